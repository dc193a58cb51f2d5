/*
 * Holds the behaviour handlers of a game unit, each taking an integer code and returning 1 when it
 * handles the code or -1 when it does not. In the three larger handlers, code -2/-1 initialises
 * from the params array, 0 runs per-frame work that branches on state, 1 redraws, 3 runs entry
 * actions for the current state, and -4 registers flags and a state for the unit's kind; 2 and 6
 * are accepted with no action. Units share static camera coordinates and a static player
 * reference. The handlers read and change the player's position, flags and stats directly.
 * drawShadow handles only code 1, building a pixel buffer around the player.
 */
import javax.microedition.lcdui.Graphics;

final class Unit implements Drawable, Updatable, ArrayLengths {
    private static Unit[] pool = new Unit[4];

    /**
     * Current behaviour state; handlers branch on it in code 0 for per-frame work and in code 3
     * for entry actions.
     */
    public int state;

    public int deltaY;
    private static int[] scratch = new int[150];
    public static int scrollY;
    static Unit selected = null;
    private static boolean paused;

    static int cameraX;

    static int cameraY;

    static Unit player;

    private static int[] boundsA = new int[4];
    private static int[] boundsB = new int[4];
    private static Unit[][] layers = new Unit[11][];
    private static int[] laneSizes = { 225, 225, 225 };

    private static int[] laneOffsets = { 59, 167, 275 };

    private static int[] clipBuffer;
    private static int[] pivotY;
    Unit target;
    Unit owner;
    private Unit owner2;
    private Unit lastTarget;
    int kind;

    int elapsed;

    int posX;

    int posY;
    private int altitude;
    int velY;

    int accel;

    int accelY;

    int angle;

    int delay;

    int[] stats;
    private int[] bounds;
    Unit[] children;
    /**
     * Per-unit configuration; each handler reads its own slots, and an id slot holding -1 means no
     * linked unit.
     */
    int[] params;

    boolean[] flags3 = new boolean[8];

    private static Unit cameraTarget;
    /**
     * Amount passed, negated, to damage when Game.flagArray[0] is false.
     */
    private static int ammoDelta;
    /**
     * Used by updateTarget as the slot index in player.children where a target unit registers
     * itself.
     */
    public static int screenWidth;
    static boolean debug;
    static boolean soundOn;
    static boolean debugMode;
    static boolean active;
    static int[] angleTable;
    private static double scaleFactor;

    // Darkens the unit's area, leaving a clear ellipse around the player.
    private int drawShadow(int code) {
        switch (code) {
        case 1: {
            int width = params[6];
            int height = params[7];
            // The loop fills the buffer row by row through p, width*height entries, so it must
            // hold at least params[6]*params[7] ints.
            int[] s = Layer.allocate((int[]) null);
            // dx,dy is the player's position relative to the buffer origin at posX,posY, so the
            // clear ellipse is centred on the player.
            int p = 0, dx = player.posX - posX, dy = player.posY - posY;
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++
                                ) {
                    int ex = x - dx;
                    int ey = y - dy;
                    // a2 and b2 are the squared half-axes; at ex=90, ey=0 the left side is
                    // 900*8100 = 7,290,000, equal to a2*b2, so edge pixels count as inside, while
                    // at ex=0, ey=31 it is 8100*961 = 7,784,100, outside.
                    long a2 = 8100;
                    long b2 = 900;
                    // inside the ellipse with half-axes 90 (x) and 30 (y)
                    if (b2 * (ex * ex) + a2 * (ey * ey) <= a2 * b2) {
                        s[p++] = 0;
                    } else {
                        s[p++] = -1719105400;
                    }
                }
            // Screen position is world position minus the camera; the buffer width is passed again
            // as the scan length.
            int clipX = posX - cameraX;
            int clipY = posY - cameraY;
            Graphics g = Game.graphics;
            Game.drawTiles(g, s, 0, params[6], clipX, clipY, params[6], params[7], true, true, 0, -1, true);
        }
            break;
        default:
            return -1;
        }

        return 1;
    }

    private int handleCommand(int code) {
        switch (code) {
        case -2:
        case -1:
            // params[6] is the maximum health and params[7] the id of a linked unit; with -1
            // children[0] is left as it was.
            setMaxHealth(params[6]);
            moveTo(0, 0);
            if (params[7] != -1) {
                children[0] = findById(params[7]);
            }
            break;
        case 0:
            resolveMovement(player);

            switch (state) {
            case 0:
                if (hasExtraFlag(2) && params[6] > 0) {
                    // deltaY is scaled down by 1000 with integer division and capped by params[6]:
                    // deltaY 5500 gives 5, and with params[6] at 4 both Game values become -1 and
                    // the linked unit's flag 8 is cleared.
                    Game.dropChances = deltaY / 1000;
                    Game.clipX = params[6];
                    if (Game.dropChances > Game.clipX) {
                        Game.clipX = Game.dropChances = -1;
                        if (children[0] != null) {
                            children[0].clearFlag2(8);
                        }
                    }
                }
                break;
            }
            flushPending();
            break;
        case 1:
            updateScreen();
            break;
        case 2:
        case 6:
            break;
        case 3:
            switch (state) {
            case 0:
                activate(0);
                setBoundsArray(bounds);
                break;
            case 3:
                if (children[0] != null) {
                    children[0].clearFlag2(8);
                }
                break;
            }
            break;
        case 2001:
        case 2002:
        case 2003:
        case 2004:
        case 2005:
        case 2006:
        case 2018:
        case 2022:
        case 2023:
        case 2024:
        case 2025:
        case 2031:
            // The guard reduces to skipping when extra flag 1 is set and the code is not 2031, or
            // when state is not 0, so flag 1 leaves the unit open only to code 2031.
            if ((hasExtraFlag(1) && (!hasExtraFlag(1) || code != 2031)) || state != 0) {
                break;
            }
            // With Game.flagArray[0] set the hit equals the full maximum health, otherwise
            // ammoDelta is used; either value is negated before damage gets it.
            if (!Game.flagArray[0]) {
                damage(-ammoDelta);
            } else {
                damage(-getMaxHealth());
            }

            if (getHealth() <= 0) {
                isPathBlocked(3);
            }
            break;

        // Code -4 only registers flags and a state entry for this unit's kind; the other handlers
        // do the same with other flag numbers.
        case -4:
            applyFlag(kind, 2);
            applyFlag(kind, 11);
            applyState(kind, 0, 1);
            break;
        default:
            return -1;
        }
        return 1;
    }

    private int updateState(int code) {
        switch (code) {
        case -2:
        case -1:
            moveTo(0, 0);
            activate(0);
            // The stored bounds array is unpacked in x1, y1, x2, y2 order and must hold four ints.
            setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
            break;
        case 0:
            advance();
            switch (state) {
            case 0:
                // Once the unit is more than 40 above the camera top, a unit is placed 40 below
                // it: child 0 is reused when present and free of flag 0x08000000, otherwise a new
                // kind 18 child is spawned with altitude 1000.
                if (posY < cameraY - 40) {
                    Unit child = getChildAt(0);
                    if (child != null && !child.hasFlag(0x08000000)) {
                        child.setPosition(posX, cameraY + 40);
                        child.markAwake();
                    } else {
                        Unit c = spawnSubChild(posX, cameraY + 40, 18, 0, 0);
                        c.altitude = 1000;
                    }

                }
                if (hitsPoint(player.posX, player.posY)) {
                    // Code 2018 is one of the codes handleCommand treats as a hit.
                    player.acquire(2018, 100, 0, 0, this);

                    isPathBlocked(1);
                }
                // The lower limit is 240 plus 40 below cameraY, so with cameraY 100 the unit exits
                // past y 380.
                if (posY > cameraY + 240 + 40) {
                    isPathBlocked(2);
                }
                break;
            default:
                break;
            }
            flushPending();
            break;
        case 1:
            updateScreen();
            break;
        case 3:
            switch (state) {
            case 0:
                // Entry actions: state 0 starts with velY 3840, state 1 zeroes it, and state 2
                // ends the unit via markDone.
                stopAt(5);
                velY = 3840;
                break;
            case 1:
                moveIfChanged(6, 2);
                velY = 0;
                break;
            case 2:
                markDone();
                break;
            }
            break;
        case -4:
            applyFlag(kind, 9);
            applyFlag(kind, 4);

            break;
        case 2:
        case 6:
            break;
        default:
            return -1;
        }
        return 1;
    }

    private int updateTarget(int code) {
        switch (code) {
        case -4:
            applyFlag(kind, 8);
            applyFlag(kind, 9);
            applyFlag(kind, 11);
            applyFlag(kind, 10);
            applyState(kind, 0, 1);
            break;
        case -2:
        case -1:

            // params[6..9] are x, y, width and height, so 10, 20, 30, 40 give bounds from 10,20 to
            // 40,60; params[13] is the linked unit's id, -1 for none.
            setBounds(params[6], params[7], params[6] + params[8],
                    params[7] + params[9]);

            if (params[13] != -1) {
                children[0] = findById(params[13]);
            }
            moveTo(0, 0);
            setCooldown(150);
            break;
        case 0:
            switch (state) {
            case 0:
                // State 0: when the player is inside the bounds, the child is free of flag
                // 0x08000000, and Game.inBounds accepts an 80-by-80 box centred on the child's
                // screen position, this unit registers in the player's children, sends the player
                // toward the offset point params[10], params[11], and sets the player's extra flag
                // 2.
                if (hitsPoint(player.posX, player.posY)) {
                    Unit tmp = getChild();
                    if (tmp != null && !tmp.hasFlag(0x08000000)) {
                        processChild();
                        if (Game.canPlace && Game.inBounds(Game.mapW, Game.mapH, tmp.posX - cameraX - 40, tmp.posY - cameraY - 40, 80,
                                80)) {
                            player.children[screenWidth] = this;
                            player.setTarget(posX + params[10], posY + params[11]);
                            player.setExtraFlag(2);
                            isPathBlocked(1);
                        }
                    }
                }
                break;

            case 1:
                // State 1: within 20 of the offset point the player loses extra flag 2; otherwise
                // leaving the bounds, or staying inside while the player is not in state 1, calls
                // isPathBlocked(0).
                if (hypotApprox(player.posX - (posX + params[10]),
                        player.posY - (posY + params[11])) < 20) {
                    player.clearExtraFlag(2);
                    Unit tmp = getChild();
                    if (tmp != null && !tmp.hasFlag(0x08000000)) {
                        processChild();
                        getChild().setPosition(posX, posY - 200);
                        if (Game.canDrop && Game.inBounds(Game.mapW, Game.mapH, tmp.posX - cameraX - 40, tmp.posY - cameraY - 40, 80,
                                80) && player.state == 0
                                ) {

                            // Clearing Game.canDrop keeps later frames from dropping again until
                            // it is set elsewhere; each drop lowers player.stats[9] by one.
                            Game.canDrop = false;
                            player.stats[9]--;

                            player.clearLevel(0);
                            player.stopAt(93);

                            player.faceTowards(this);
                        }

                        // This check runs each frame the child is available, whether or not a drop
                        // happened; at zero the player's stats[10] is reset, isPathBlocked(2) is
                        // called and the linked unit loses flag 8.
                        if (player.stats[9] == 0) {
                            player.stats[10] = 0;
                            player.stopAt(96);
                            processChildLate();
                            isPathBlocked(2);

                            if (children[0] != null) {
                                children[0].clearFlag2(8);
                            }
                        }
                    }
                    break;
                } else if (hitsPoint(player.posX, player.posY)) {
                    if (player.state != 1) {
                        isPathBlocked(0);
                    }
                } else {
                    isPathBlocked(0);
                }
                break;
            default:
                break;
            }
            break;
        case 1:

            updateScreen();
            break;
        case 2:
        case 6:
            break;
        case 3:
            if (state == 1) {
                // Entering state 1 loads params[12] into both player counters, so 3 allows three
                // drops before the zero branch runs.
                player.stats[9] =
                        player.stats[10] = params[12];
            }
            break;

        default:
            return -1;
        }
        return 1;
    }

}
