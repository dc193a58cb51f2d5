/*
 * Runs per-frame behaviour for a game unit through two dispatchers: onEvent answers numbered
 * events and onAction runs one AI or drawing step, chosen by action code and then by the flags
 * type. Event 0 tests the player's position against this unit's bounds rectangle, which event 6
 * fills from params, and may call broadcastState to play a sound, spawn a marker unit and write
 * player and game values into the shared byte buffers. Static fields such as the camera offsets,
 * player, allUnits, cameraLocked and attackCount are shared by all units. They also carry the
 * flags-8 wall sequence from one frame to the next.
 */
import javax.microedition.lcdui.Graphics;

// A game unit
final class Unit implements Drawable, Updatable, ArrayLengths {
    /**
     * Index 1 is the head of a list that broadcastState walks through each unit's target field.
     */
    static Unit[] playerSlots = new Unit[4];
    public int flags;                   // unit type
    public int state;                   // instance state/phase word
    public int timer;                   // elapsed frame ticks
    public int deltaY;
    private static int[] scratch = new int[150];
    private static boolean paused;
    static int cameraX;         // map scroll offset
    static int cameraY;         // map scroll offset
    static Unit player;                 // reference to the player's unit
    private static int[] slotValues = new int[4];
    private static int[] slotTotals = new int[4];
    /**
     * Every scan stops at the first null entry, so live units must sit packed from index 0 onward.
     */
    static Unit[] allUnits = new Unit[96];
    private static int actorCount = 0;
    private static short[] pathOffsets;
    private static int minOffset;         // frames before the wall starts moving
    private static int extraOffsetY;      // added to the wall's y when it turns back
    Unit target;          // next unit in the linked list
    Unit owner;
    int kind;           // unit type constant
    int elapsed;
    int posX;
    int posY;
    private int altitude;
    int velX;
    int velY;
    int angle;
    private int[] bounds = new int[4]; // {left, top, right, bottom} rectangle in world space
    Unit[] children;       // children references by slot
    int[] params;             // unit-variant parameters table

    boolean[] flags3 = new boolean[8];
    public static int screenWidth; // slot in the player's children that holds the current trigger
    static boolean debugDraw;
    static boolean debug;
    private static boolean autoRepeat; // when true, keeps sending an event while the unit is in range
    static boolean debugMode;
    static long startTime;
    private static byte mode;
    static int[] hitCooldowns;
    static int[] partTimers;
    public static int[] frameOffsets;
    public static int[] animIndexes;
    public static byte[] spriteData;
    /**
     * Set false when the flags-8 wall starts moving right and true when it turns back; the draw
     * step passes it to drawFrame as 0 or 1.
     */
    private static boolean cameraLocked;
    public static int[][] attackTable;
    /**
     * Counts the units struck when the wall passes the left edge of the camera; state 2 then uses
     * one count per sound played.
     */
    private static int attackCount;

    // handle broadcast event and return result code
    private int onEvent(int event) {
        // Events 0, 1, 6, -1 and -2 return 1 even when they do nothing; any other event returns
        // -1.
        switch (event) {
        case 0: {
            // Until event 6 has run, bounds is all zeros, so this test only passes at the point
            // (0,0).
            if (pointInRect(player.posX, player.posY, bounds)) {
                // A params[6] value of 5 makes a standing trigger: it registers itself in the
                // player's slot on every frame the player is inside and broadcasts only when
                // autoRepeat is set. Any other value broadcasts once and marks the unit done.
                if (params[6] == 5) {
                    if (autoRepeat) {
                        broadcastState();
                    }
                    // store reference
                    player.children[screenWidth] = this;
                } else {
                    broadcastState();
                    markDone();
                }
                break;
            }
            // The slot is cleared only if this unit still holds it, so a trigger that has since
            // taken the slot is not removed.
            if (player.children[screenWidth] == this) {
                player.children[screenWidth] = null;
            }
            break;
        }
        case -1:
            break;
        case -2:
            break;
        case 1: {
            // The screen is updated only when the animIndexes entry chosen by params[7] is not -1.
            if (animIndexes[params[7]] != -1) {
                updateScreen();
            }
            break;
        }
        case 6: {
            // update bounds
            bounds[0] = params[8];
            bounds[1] = params[9];
            bounds[2] = (params[8] + params[10]);
            bounds[3] = (params[9] + params[11]);
            break;
        }
        default: {
            // return unsupported event code
            return -1;
        }
        }
        // return success code
        return 1;
    }

    // plays a sound, spawns a marker unit and writes the player and game state out
    private void broadcastState() {
        Game.playSound(16);
        // The marker gets flags 1, so its own onAction keeps it near the camera and draws blinking
        // text.
        Unit u = createViewport(-4, 0, 0);
        u.flags = 1;
        u.state = 15;
        u.altitude = 1000;
        // The values written are elapsed, player x, y and altitude, and player flag 1 as 0 or 1,
        // each cut to a short, at offsets 0, 2, 4, 6 and 10. Offset 8 is not written here.
        Game.writeShort(spriteData, 0, (short) elapsed);
        Game.writeShort(spriteData, 2, (short) player.posX);
        Game.writeShort(spriteData, 4, (short) player.posY);
        Game.writeShort(spriteData, 6, (short) player.altitude);
        Game.writeShort(spriteData, 10, (short) ((player.hasFlag(1)) ? 1 : 0));

        u = playerSlots[1];
        Game.saveAll();
        // The byte layout is an int at 0, bytes at 4 and 7, then ints every 4 bytes from 11 to 27;
        // bytes 5, 6 and 8 to 10 are left as they were.
        Game.writeInt(Game.saveData, 0, Game.scoreTable);
        Game.writeByte(Game.saveData, 4, (byte) Game.lives);
        Game.writeByte(Game.saveData, 7, (byte) Game.level);
        Game.writeInt(Game.saveData, 11, Game.coins);
        Game.writeInt(Game.saveData, 15, Game.keys);
        Game.writeInt(Game.saveData, 19, Game.gems);
        Game.writeInt(Game.saveData, 23, Game.score);
        Game.writeInt(Game.saveData, 27, Game.timeLeft);
        // Only units with elapsed above zero and without flag 1024 are drawn.
        while (u != null) {
            if (u.elapsed > 0 && !u.hasFlag(1024)) {
                Game.drawUnit(u);
            }
            u = u.target;
        }
    }

    // carry out ai for single cycle
    private int onAction(int action) {
        switch (action) {
        case 0: {
            switch (flags) {
            case 1: {
                // The marker follows the camera at offset (200, 120) for timer values up to 15.
                // After that it returns 1 early and skips markAwake.
                if (timer <= 15) {
                    // set to camera position
                    setPosition((cameraX + 200), (cameraY + (240 >> 1)));
                } else {
                    return 1;
                }
                break;
            }
            case 4: {
                // three durations packed into state
                int r1 = (state >> 16) & 0xff;
                int g1 = (state >> 8) & 0xff;
                int b1 = (state) & 0xff;
                if (timer < r1 + g1 + b1) {
                } else {
                    return 1;
                }
                break;
            }
            case 8: {
                // Flags 8 is a wall that moves through states 0, 1 and 2. It then sets -1, which
                // matches no branch, so later calls only return 1.
                advance();
                if (state == 0) {
                    markAwake();
                    int x = (cameraX + 10);
                    int y = (cameraY + (240 >> 1));
                    setMapXAndSnap(x);
                    setMapYAndSnap(y);
                    // On the first tick the player gets extra flag 0x800 and event 0x3fa with
                    // value 1. Every movable on-screen unit except this one gets event 0x7ec.
                    if (timer == 1) {
                        player.setExtraFlag(0x800);
                        player.sendEvent(0x3fa, 1, 0, 0, this);
                        for (int i = 0; i < allUnits.length; i++) {
                            if (allUnits[i] == null) {
                                break;
                            } else if (allUnits[i].canMove()
                                    && allUnits[i] != this
                                    && Unit.isOnScreen(allUnits[i].posX, allUnits[i].posY)) {
                                allUnits[i].sendEvent(
                                        0x7ec, attackTable[0][4], 0, 0, this);
                            }
                        }
                    }
                    // Once timer passes minOffset, the wall starts moving right with velX 60 << 8,
                    // which is 15360, and the camera lock is released.
                    if (timer > minOffset) {
                        state = 1;
                        timer = 0;
                        velX = 60 << 8;
                        cameraLocked = false;
                    }
                } else if (state == 1) {
                    markAwake();
                    // The threshold is cameraX + 800. For example, cameraX 100 gives 900. Crossing
                    // it reverses velX and moves the wall down to cameraY + 240 + extraOffsetY.
                    if (posX > cameraX + (400 << 1)) {
                        velX = -(60 << 8);
                        setMapYAndSnap(cameraY + 240 + extraOffsetY);
                        cameraLocked = true;
                    } else if (posX < cameraX) {
                        for (int i = 0; i < allUnits.length; i++) {
                            if (allUnits[i] == null) {
                                break;
                            } else if (allUnits[i].canMove()
                                    && allUnits[i] != this
                                    && Unit.isOnScreen(allUnits[i].posX, allUnits[i].posY)) {
                                attackCount++;
                                allUnits[i].sendEvent(
                                        0x7d8, 0, 0, 0, this);
                            }
                        }
                        // If no unit was hit, the count is forced to 1 so at least one sound still
                        // plays.
                        attackCount = ((attackCount == 0) ? 1 : attackCount);
                        state = 2;
                        timer = 0;
                    }
                } else if (state == 2) {
                    if (!Game.isLoaded()) {
                        markAwake();
                    }
                    if (attackCount != 0
                            && (timer & 1) == 1) {
                        Game.playSound(20);
                        attackCount--;
                    }
                    // This fires at timer 1, 7, 13 and so on.
                    if ((timer % 6) == 1) {
                        player.setExtraFlag(0x10000);
                    }
                    // The wall ends after four times the frame count of animation 3 on layer 3.
                    // Units are chosen here by nonzero health and being on screen, not by canMove,
                    // and they get event 0x7ed.
                    if (timer > (4 * Game.layers[3].frameCount(3))) {
                        state = -1;
                        player.clearExtraFlag(0x800);
                        player.sendEvent(0x3fa, 0, 0, 0, this);
                        for (int i = 0; i < allUnits.length; i++) {
                            if (allUnits[i] == null) {
                                break;
                            } else if (allUnits[i].getHealth() != 0
                                    && Unit.isOnScreen(allUnits[i].posX, allUnits[i].posY)) {
                                allUnits[i].sendEvent(
                                        0x7ed, attackTable[0][4], 0, 0, this);
                            }
                        }
                        return 1;
                    }
                }
                return 1;
            }
            case 3: {
                Game.trackingEnabled = false;
                // Flags 3 turns tracking off and changes to screen 33 once timer passes 30.
                if (timer > 30) {
                    Game.setScreen(33);
                    return 1;
                }
                break;
            }
            case 2: {
                Game.trackingEnabled = true;
                // The cooldown drops by 100 per tick from 700 at timer 0 to 100 at timer 6, so
                // timer 3 gives 400. It then stays at 100 through timer 30.
                if (timer <= 30) {
                    if (timer < 7) {
                        setCooldown(((7 - timer) * 100));
                    } else {
                        setCooldown((1 * 100));
                    }
                    markAwake();
                } else if (children[0] != null && hasExtraFlag(1)) {
                    children[0].setFlag(8);
                    broadcastState();
                }
                if (!hasExtraFlag(1)
                        && timer > 30) {
                    Game.cameraLock = true;
                }
                return 1;
            }
            case 9: {
                // Flags 9 finishes only when extra flag 0x20 is set and deltaY has reached 2000.
                if (hasExtraFlag(0x20) && deltaY >= 1000 * 2) {
                    return 1;
                }
                break;
            }

            default: {
                return 1;
            }
            }
            // Types that break out of the inner switch (1, 4, 3 and 9) reach here and stay awake
            // for this tick.
            markAwake();
            return 1;
        }
        case -4: {
            applyDepth(kind, 10);
            applyLayer(kind, 4, 1);
            break;
        }
        case 1: {
            Layer layer;
            int y = 0;
            switch (flags) {
            case 1: {
                // The text blinks: it is drawn when timer % 5 is 0 to 3 and hidden on every fifth
                // tick.
                if ((timer % 5) < 4) {
                    Game.layers[13].drawAt(
                            Game.graphics, 8, 200, 60, 0);
                    String s;
                    Game.font.drawString(Game.graphics,
                            s = Game.textOf(201), 200, 60, 3);
                }
                break;
            }
            case 4: {
                // extract the three packed durations
                int r1 = (state >> 16) & 0xff;
                int g1 = (state >> 8) & 0xff;
                int b1 = (state) & 0xff;
                if (timer > r1
                        && timer > r1 + g1
                        && timer > r1 + g1 + b1) {
                    return 1;
                }
                break;
            }
            case 8: {
                if (state == 0) {
                    layer = Game.layers[12];
                    // In state 0, y is still 0, so frame set 0 and a last argument of 0 are used.
                    // The frame index cycles with timer, and the screen position is the world
                    // position minus the camera.
                    layer.drawFrame(
                            Game.graphics, y,
                            timer % Game.layers[12].frameCount(0),
                            posX - cameraX, posY - cameraY, y);
                } else if (state == 1) {
                    y = (cameraLocked) ? 1 : 0;
                    layer = Game.layers[12];
                    layer.drawFrame(
                            Game.graphics, 0,
                            timer % Game.layers[12].frameCount(0),
                            posX - cameraX, posY - cameraY, y);
                } else if (state == 2) {
                    // nothing drawn in this state
                }
                break;
            }
            case 9: {
                // Frame set 0 is used while extra flag 0x80 is set, otherwise set 1.
                y = ((hasExtraFlag(0x80)) ? 0 : 1);
                layer = Game.layers[27];
                layer.drawFrame(Game.graphics, y,
                        timer % layer.frameCount(y),
                        posX - cameraX, posY - cameraY, 0);
                break;
            }
            default: {
                break;
            }
            }
            return 1;
        }
        default: {
            // return unsupported event code
            return -1;
        }
        }
        // Only action -4 reaches here after its break, so it returns -1 even though it was
        // handled.
        return -1;
    }

    /**
     * Only kind 15 counts as destroyed.
     */
    private boolean isDestroyed() {
        return (kind == 15) ? true : false;
    }

    private boolean isFinished() {
        return (state == 10) ? true : false;
    }

}
