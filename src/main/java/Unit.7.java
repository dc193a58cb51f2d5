/**
 * Runs one unit's per-update behaviour as a state machine: updateState switches on state, and
 * within a state the current frame from getFrame, the controller's isDone and timer decide what
 * happens next. Attack states call computeBounds and test the resulting box against three static
 * lists (allUnits, enemies, allUnits2), each scanned from index 0 up to its first null. Each unit
 * hit gets a code and a damage value through acquireAt. Static fields are shared by every Unit, so
 * values written in one state, such as screenBottom, screenDepth, saveBuffer and blockerPositions,
 * are read later by other states or other units.
 */
final class Unit implements Drawable, Updatable, ArrayLengths {

    /**
     * Bit passed to hasFlag; when set, horizontal speeds below are negated and spawned children
     * are turned the same way through setFacingLeft.
     */
    private static final int FACE_LEFT = 0x01;

    private static Unit[] pool = new Unit[4];
    /**
     * Ten x,y rows; case 7 writes row 0 as a camera-relative position (world position minus
     * cameraX and cameraY), and the frame-1 chain of case 2 zeroes every row.
     */
    private static int[][] blockerPositions = new int[10][2];
    public int flags;
    public int state;
    public int timer;
    private static int[] scratch = new int[150];
    private static int targetYMin;
    private static int shakeOffset;
    public static int scrollX;
    public static int scrollY;
    static Unit selected = null;
    private static int focusStartTime = -1;
    private static int engageTarget;
    private static boolean paused;
    static int cameraX;
    static int cameraY;
    /**
     * Starts at 256; the frame-1 chain in case 2 sets it to 128, and frame 63 puts it back to 256
     * once getFrameIndex passes 3.
     */
    private static int frameRateScale = 256;
    /**
     * Dereferenced by states 1, 8, 14 and the case 2 hit loop through its children, flags and
     * stats, so it must be set before those paths run.
     */
    static Unit player;
    /**
     * allUnits2, enemies and allUnits are each scanned from index 0 and every scan stops at the
     * first null, so live entries must be packed at the front; allUnits2 entries are hit only when
     * their kind is 21, 23, 34, 39 or 42.
     */
    private static Unit allUnits2[] = new Unit[250];
    private static Unit enemies[] = new Unit[96];
    static Unit allUnits[] = new Unit[96];
    /**
     * Flat x,y pairs: pair n sits at indexes 2n and 2n+1, read by case 7.
     */
    private static short[] pathOffsets;
    private static int currentScreen;
    Unit target;
    Unit owner;
    private Unit lastTarget;
    int kind;
    int posX;
    int posY;
    private int altitude;
    int velX;
    int velY;
    int angle;
    int ammo;
    /**
     * stats[7] counts the case 7 spawn and stats[11] holds the time credited to the timed frame-1
     * follow-up in case 2.
     */
    int[] stats;
    /**
     * Filled by computeBounds; callers treat bounds[0] equal to bounds[2] as no box and skip the
     * hit work.
     */
    private int[] bounds;
    /**
     * Indexed by the static activeSlot, comboCounter, comboTimer, screenWidth and overlaySlot;
     * several spawns store this unit in the child's own children[0].
     */
    Unit[] children;
    Animation controller;
    int[] params;
    private static short[] shortTable;
    private static boolean paused2;
    private static int comboCounter;
    private static int comboTimer;
    public static int screenWidth;
    public static int activeSlot;
    private static int overlaySlot;
    /**
     * screenBottom and screenDepth form a stop point written by case 16 from the direction of
     * travel and read by states 1 and 17, which stop engaging within 20 of it.
     */
    private static int screenBottom;
    private static int screenDepth;
    static boolean debug;
    private static boolean autoRepeat;
    static boolean soundOn;
    /**
     * When true, case 16 keeps the previous aimAngle instead of reading direction keys.
     */
    private static boolean fireHeld;
    static boolean isAttacking;
    static boolean active;
    /**
     * Compared with System.currentTimeMillis in cases 2, 15 and 16; elapsed milliseconds are
     * checked against 100, 500, 600 and 1200.
     */
    static long startTime;
    /**
     * Up to three queued inputs, filled by case 2 through commandCount: 1 is stored in debug mode,
     * 2 when sound is on and key 64 was pressed; entries 0, 1 and 2 are read at frames 0, 1 and 63
     * to choose the next step.
     */
    private static byte[] saveBuffer;
    private static int commandCount;
    static int bonusLevel;
    /**
     * Base damage per attack; every hit adds bonusLevel tenths of it with integer division, so
     * base 30 and bonusLevel 3 give 30 + 90/10 = 39, while base 7 and bonusLevel 1 give 7 + 0 = 7.
     */
    static int bulletXs[];
    /**
     * Entries 17 and 18 give the lunge speed in case 2 and entry 8 the speed passed to sinCos;
     * each is shifted left by 8 before use, so 3 becomes 768.
     */
    static int angleTable[];
    private static byte mode;
    /**
     * -1 means no direction; cases 16 and 21 set a velocity from it only when it is 0 or more.
     */
    static int aimAngle;
    static int delayTable[];
    static int hitTable[];
    private static int menuIndex;
    public static byte[] spriteData;

    /**
     * Called once per update; each case reads the frame and timers and may chain onward through
     * controller.setState, stopAt or moveIfChanged, spawn children with tryMove or acquire, and
     * apply hits. States with no case do nothing.
     */
    private void updateState() {
        switch (state) {
            case 1:
            case 17:
            {
                // State 17 shares this branch but does not move itself.
                if (state != 17) updateMovement();
                // Frame 60 keeps the activeSlot child on this unit's position and facing, applies
                // hit 2019 while the box exists, and calls stopAt(4) once the animation ends.
                if (getFrame() == 60) {
                    children[activeSlot].setPosition(posX, posY);
                    children[activeSlot].setFacingLeft(hasFlag(FACE_LEFT));
                    computeBounds(0);
                    if (bounds[0] != bounds[2]) {
                        setBoundsMirrored(bounds);
                        notifyNeighbors(2019, bulletXs[1] + (bulletXs[1] * bonusLevel / 10));
                    }
                    if (controller.isDone()) {
                        stopAt(4);
                    }
                }
                // Stop checks apply in state 17, or when the player's screenWidth child exists,
                // the player has extra flag 2 and that child's kind is 10, 28 or 46.
                if (state == 17
                        || (player.children[screenWidth] != null
                        && player.hasExtraFlag(2)
                        && (player.children[screenWidth].kind == 10
                        || player.children[screenWidth].kind == 28
                        || player.children[screenWidth].kind == 46))) {
                    // Moving left, posX must lie from screenBottom - 20 to screenBottom; then
                    // vertical motion that has reached or passed screenDepth, or a level path
                    // within 20 of it, ends the engagement. With screenBottom -160, posX from -180
                    // to -160 qualifies.
                    if (velX < 0 && posX <= screenBottom && posX >= screenBottom - 20) {
                        if (velY < 0 && posY <= screenDepth) {
                            stopEngaging();
                            return;
                        }
                        if (velY > 0 && posY >= screenDepth) {
                            stopEngaging();
                            return;
                        }
                        if (velY == 0) {
                            int dy = posY - screenDepth;
                            if ((java.lang.Math.abs(dy) <= 20)) {
                                stopEngaging();
                                return;
                            }
                        }
                    } else if (velX > 0 && posX >= screenBottom && posX <= screenBottom + 20) {
                        // Moving right mirrors the left case, with posX from screenBottom to
                        // screenBottom + 20.
                        if (velY < 0 && posY <= screenDepth) {
                            stopEngaging();
                            return;
                        }
                        if (velY > 0 && posY >= screenDepth) {
                            stopEngaging();
                            return;
                        }
                        if (velY == 0) {
                            int dy = posY - screenDepth;
                            if ((java.lang.Math.abs(dy) <= 20)) {
                                stopEngaging();
                                return;
                            }
                        }
                    } else if (velX == 0 && java.lang.Math.abs(posX - screenBottom) <= 20) {
                        // With no horizontal motion the window is 20 either side of screenBottom,
                        // and only a nonzero velY can end the engagement here.
                        if (velY < 0 && posY <= screenDepth) {
                            stopEngaging();
                            return;
                        }
                        if (velY > 0 && posY >= screenDepth) {
                            stopEngaging();
                            return;
                        }
                    } else if ((state == 1) && (!hasExtraFlag(32))) {
                        // Outside every stop window, a state-1 unit without extra flag 32
                        // recomputes its path and returns.
                        recomputePath();
                        return;
                    }
                }
            }
            return;
            case 0:
                // Without extra flag 8, Game.unlock(5) is called on every update once timer
                // reaches 450, not just the first time.
                if (!hasExtraFlag(8)) {
                    if (timer >= 450) {
                        Game.unlock(5);
                    }
                }
                updateMovement();
                return;
            case 2:
                // Each update here queues one entry while commandCount is below 3, so in debug
                // mode the buffer fills within three updates.
                if (debug) {
                    if (commandCount < 3) {
                        saveBuffer[commandCount++] = 1;
                    }
                } else if (soundOn) {
                    if (Game.wasPressed(64) && commandCount < 3) {
                        saveBuffer[commandCount++] = 2;
                    }
                }
                // Frames 0 and 1 push forward at angleTable[17]; a hit later in this same call can
                // replace this with angleTable[18].
                if (getFrame() == 0 || getFrame() == 1) {
                    if (hasFlag(FACE_LEFT)) {
                        velX = (-angleTable[17]) << 8;
                    } else {
                        velX = (angleTable[17]) << 8;
                    }
                }
                if (getFrame() == 63) {
                    if (hasExtraFlag(0x40000) && getFrameIndex() > 3) {
                        frameRateScale = 256;
                    }
                }
                // The follow-up choice runs when the animation finishes, or early at frame 63 past
                // index 7; whichever branch runs, reset is called and extra flag 0x200 cleared
                // afterwards.
                if (controller.isDone() || (getFrame() == 63 && getFrameIndex() > 7)) {
                    if (getFrame() == 0) {
                        // Frame 0 chains to frame 1 when the first queued entry is 1 or extra flag
                        // 0x40000 is set, spawning kind 1 at altitude 210 linked back to this
                        // unit; otherwise an attacking unit chains to frame 2 depending on
                        // Game.menuMode and flag2 1.
                        if ((saveBuffer[0] == 1) || (hasExtraFlag(0x40000))) {
                            controller.setState(1, 1);
                            Unit spawned = tryMove(1, posX, posY, 210, Game.sprites[10]);
                            spawned.setFacingLeft(hasFlag(FACE_LEFT));
                            spawned.children[0] = this;
                        } else if (isAttacking
                                && ((Game.menuMode == 0 && hasFlag2(1))
                                || (Game.menuMode != 0))) {
                            controller.setState(2, 1);
                        }
                    } else if (getFrame() == 1) {
                        // The 0x40000 path halves frameRateScale to 128, sets the player's
                        // stats[15] to 230, clears every blocker row and goes to frame 63.
                        if (hasExtraFlag(0x40000)) {
                            frameRateScale = 128;
                            player.stats[15] = 230;
                            for (int i = 0; i < blockerPositions.length; i++) {
                                blockerPositions[i][0] = 0;
                                blockerPositions[i][1] = 0;
                            }
                            Game.randomInt(0, 10);
                            controller.setState(63,1);
                        } else if (active && (System.currentTimeMillis() - startTime) > 100) {
                            // Otherwise, while active, holding past 100 ms since startTime goes to
                            // frame 63 and sets extra flag 1024.
                            controller.setState(63, 1);
                            setExtraFlag(1024);
                        } else if (saveBuffer[1] == 1) {
                            clearExtraFlag(32768);
                            // stats[11] advances by 15 rather than jumping to the current time, so
                            // if currentTime stays at 160 with stats[11] at 100, four updates in a
                            // row pass (crediting 115, 130, 145, 160) before the frame-62 branch
                            // is taken.
                            if ((Game.currentTime - stats[11]) >= 15) {
                                controller.setState(63, 1);
                                setExtraFlag(32768);
                                stats[11] = stats[11] + 15;
                            } else {
                                // Too soon: frame 62 instead, spawning kind 33 linked back to this
                                // unit.
                                controller.setState(62, 1);
                                Unit spawned = tryMove(33, posX, posY, 210, Game.sprites[10]);
                                spawned.setFacingLeft(hasFlag(FACE_LEFT));
                                spawned.children[0] = this;
                            }
                        } else if ((saveBuffer[1] == 2) && (Game.wasPressed(64))) {
                            controller.setState(63, 1);
                        }
                    } else if (getFrame() == 63) {
                        // The frame-63 finisher turns flag 0x40000 into 0x100000, then a roll
                        // below 5 from randomInt(0, 10) plays frame 65 with a kind 30 spawn,
                        // otherwise calls isPathBlocked(7); both shake by 5, 5.
                        if (hasExtraFlag(0x40000)) {
                            clearExtraFlag(0x40000);
                            setExtraFlag(0x100000);
                            if ((Game.randomInt(0, 10)) < 5) {
                                controller.setState(65, 1);
                                tryMove(30, posX, posY, 210, Game.sprites[10]).setFacingLeft(
                                        hasFlag(FACE_LEFT));
                                setShake(5, 5, false);
                            } else {
                                isPathBlocked(7);
                                setShake(5, 5, false);
                            }
                        } else if (hasExtraFlag(0x8000)) {
                            // 0x8000 is the flag set by the timed frame-1 branch, so that path
                            // ends here through isPathBlocked(7).
                            isPathBlocked(7);
                            setShake(5, 5, false);
                        } else if (saveBuffer[2] == 1) {
                            Game.playSound(9);
                            controller.setState(65, 1);
                            tryMove(30, posX, posY, 210, Game.sprites[10]).setFacingLeft(
                                    hasFlag(FACE_LEFT));
                            setShake(5, 5, false);
                        } else if (saveBuffer[2] == 2 && Game.wasPressed(64)) {
                            Game.playSound(9);
                            isPathBlocked(7);
                            setShake(5, 5, false);
                        }
                    } else if (getFrame() == 15) {
                        // Frame 15 chains to frame 2 only while extra flag 0x200 is set and key 64
                        // is pressed.
                        if (hasExtraFlag(0x200) && Game.wasPressed(64)) {
                            controller.setState(2, 1);
                            Unit spawned = tryMove(2, posX, posY, 211, Game.sprites[10]);
                            spawned.setFacingLeft(hasFlag(FACE_LEFT));
                            spawned.children[0] = this;
                        }
                    } else {
                        // Any other finished frame ends the attack through isPathBlocked(0).
                        isPathBlocked(0);
                    }
                    reset();
                    clearExtraFlag(0x200);
                }
                // Frame 2 shakes by the size of the box from computeBounds(1): bounds {10, 20, 40,
                // 60} gives 30 by 40.
                if (getFrame() == 2) {
                    computeBounds(1);
                    if (bounds[0] != bounds[2]) {
                        setShake(bounds[2] - bounds[0], bounds[3] - bounds[1], false);
                    }
                } else if (getFrame() == 62) {
                    computeBounds(1);
                    if (bounds[0] != bounds[2]) {
                        setShake(5, 5, false);
                    }
                }
                // Hit phase: computeBounds(0) must run before bounds is read, and all three lists
                // are tested against this one box in this update.
                computeBounds(0);
                if (bounds[0] != bounds[2]) {
                    setBoundsMirrored(bounds);
                    for (int i = 0; i < allUnits.length; i++) {
                        if (allUnits[i] == null) {
                            break;
                        }
                        // allUnits candidates are those that canMove, plus, at frame 83, those
                        // that cannot attack.
                        if (allUnits[i].canMove()
                                || (getFrame() == 83 && !allUnits[i].canAttack())) {
                            // bot widens reach for units where isDestroyed is true: horizontally
                            // from the getLeft offset out to 7/5 of getRight on the facing side
                            // (getRight 50 reaches 70), and vertically strictly between the getTop
                            // and getBottom offsets.
                            boolean bot =
                                    allUnits[i].isDestroyed()
                                            && ((hasFlag(FACE_LEFT)
                                            && allUnits[i].posX > posX - getRight() * 7 / 5
                                            && allUnits[i].posX < posX - getLeft())
                                            || (!hasFlag(FACE_LEFT)
                                            && allUnits[i].posX > posX + getLeft()
                                            && allUnits[i].posX < posX + getRight() * 7 / 5))
                                            && allUnits[i].posY > posY + getTop()
                                            && allUnits[i].posY < posY + getBottom();
                            if (bot || hitsPoint(allUnits[i].posX, allUnits[i].posY)) {
                                // The frame picks the hit code and bulletXs entry; frames 0 and 1
                                // also test the player's overlaySlot child and, when
                                // shouldAttackLeader holds for its children[0], clear its flag 32
                                // and set the player's extra flag 0x40000, which the follow-up
                                // logic reads.
                                if (getFrame() == 0) {
                                    allUnits[i].acquireAt(2001, (bulletXs[1]
                                            + (bulletXs[1] * bonusLevel / 10)), 0, 0, this);
                                    if (player.children[overlaySlot] != null
                                            && player.children[overlaySlot].shouldAttackLeader(
                                            player.children[overlaySlot].children[0])) {
                                        player.children[overlaySlot].clearExtraFlag(32);
                                        player.setExtraFlag(0x40000);
                                    }
                                } else if (getFrame() == 1) {
                                    allUnits[i].acquireAt(2002, (bulletXs[2]
                                            + (bulletXs[2] * bonusLevel / 10)), 0, 0, this);
                                    if (player.children[overlaySlot] != null
                                            && player.children[overlaySlot].shouldAttackLeader(
                                            player.children[overlaySlot].children[0])) {
                                        player.children[overlaySlot].clearExtraFlag(32);
                                        player.setExtraFlag(0x40000);
                                    }
                                } else if (getFrame() == 83) {
                                    allUnits[i].acquireAt(2004, (bulletXs[5]
                                            + (bulletXs[5] * bonusLevel / 10)), 0, 0, this);
                                } else if (getFrame() == 73) {
                                    allUnits[i].acquireAt(2022, (bulletXs[8]
                                            + (bulletXs[8] * bonusLevel / 10)), 0, 0, this);
                                } else if (getFrame() == 2) {
                                    allUnits[i].acquireAt(2003, (bulletXs[10]
                                            + (bulletXs[10] * bonusLevel / 10)), 0, 0, this);
                                } else if (getFrame() == 63) {
                                    allUnits[i].acquireAt(2025, (bulletXs[4]
                                            + (bulletXs[4] * bonusLevel / 10)), 0, 0, this);
                                } else if (getFrame() == 62) {
                                    // Frame 62 and the fallback turn 0x40000 into 0x100000 before
                                    // dealing damage, as the case 7 hit does.
                                    if (hasExtraFlag(0x40000)) {
                                        clearExtraFlag(0x40000);
                                        setExtraFlag(0x100000);
                                    }
                                    allUnits[i].acquireAt(2003, (bulletXs[3]
                                            + (bulletXs[3] * bonusLevel / 10)), 0, 0, this);
                                } else if (getFrame() == 15) {
                                    allUnits[i].acquireAt(2003, (bulletXs[7]
                                            + (bulletXs[7] * bonusLevel / 10)), 0, 0, this);
                                } else {
                                    if (hasExtraFlag(0x40000)) {
                                        clearExtraFlag(0x40000);
                                        setExtraFlag(0x100000);
                                    }
                                    allUnits[i].acquireAt(2001, (bulletXs[1]
                                            + (bulletXs[1] * bonusLevel / 10)), 0, 0, this);
                                }
                                // children[comboTimer] ends up holding the last allUnits entry hit
                                // in this pass.
                                children[comboTimer] = allUnits[i];
                                // Connecting on frame 0 or 1 replaces the lunge speed with
                                // angleTable[18], signed by facing.
                                if (getFrame() == 0 || getFrame() == 1) {
                                    if (hasFlag(FACE_LEFT)) {
                                        velX = (-angleTable[18]) << 8;
                                    } else {
                                        velX = angleTable[18] << 8;
                                    }
                                }
                            }
                        }
                    }
                    // Enemies need isHittable and canReach instead of the box test; frame 2 deals
                    // 2022 here but 2003 to allUnits, and every other frame falls to 2004 with
                    // bulletXs[5].
                    for (int u = 0; u < enemies.length; u++) {
                        if (enemies[u] == null) {
                            break;
                        }
                        if (enemies[u].isHittable() && canReach(enemies[u])) {
                            if (getFrame() == 0) {
                                enemies[u].acquireAt(2001, (bulletXs[1]
                                        + (bulletXs[1] * bonusLevel / 10)), 0, 0, this);
                            } else if (getFrame() == 1) {
                                enemies[u].acquireAt(2002, (bulletXs[2]
                                        + (bulletXs[2] * bonusLevel / 10)), 0, 0, this);
                            } else if (getFrame() == 2) {
                                enemies[u].acquireAt(2022, (bulletXs[10]
                                        + (bulletXs[10] * bonusLevel / 10)), 0, 0, this);
                            } else {
                                enemies[u].acquireAt(2004, (bulletXs[5]
                                        + (bulletXs[5] * bonusLevel / 10)), 0, 0, this);
                            }
                        }
                    }
                    // allUnits2 uses only hitsPoint, with the same code mapping as enemies.
                    for (int b = 0; b < allUnits2.length; b++) {
                        if (allUnits2[b] == null) {
                            break;
                        }
                        if ((allUnits2[b].kind == 21 || allUnits2[b].kind == 23
                                || allUnits2[b].kind == 34
                                || allUnits2[b].kind == 39 ||
                                allUnits2[b].kind == 42)
                                && hitsPoint(allUnits2[b].posX, allUnits2[b].posY)) {
                            if (getFrame() == 0) {
                                allUnits2[b].acquireAt(2001, (bulletXs[1]
                                        + (bulletXs[1] * bonusLevel / 10)), 0, 0, this);
                            } else if (getFrame() == 1) {
                                allUnits2[b].acquireAt(2002, (bulletXs[2]
                                        + bulletXs[2] * bonusLevel / 10), 0, 0, this);
                            } else if (getFrame() == 2) {
                                allUnits2[b].acquireAt(2022, (bulletXs[10]
                                        + (bulletXs[10] * bonusLevel / 10)), 0, 0, this);
                            } else {
                                allUnits2[b].acquireAt(2004, (bulletXs[5]
                                        + (bulletXs[5] * bonusLevel / 10)), 0, 0, this);
                            }
                        }
                    }
                }
                // At frame 2, index 5, music 9 plays and kind 2 spawns at altitude 211 linked back
                // to this unit, on every update that sees that index.
                if (getFrame() == 2 && getFrameIndex() == 5) {
                    Game.playMusic(9);
                    Unit spawned = tryMove(2, posX, posY, 211, Game.sprites[10]);
                    spawned.setFacingLeft(hasFlag(FACE_LEFT));
                    spawned.children[0] = this;
                }
                break;
            case 3:
                // Applies hit 2022 with bulletXs[8] on every update while the box exists.
                computeBounds(0);
                if (bounds[0] != bounds[2]) {
                    setBoundsMirrored(bounds);
                    notifyNeighbors(2022, bulletXs[8] + (bulletXs[8] * bonusLevel / 10));
                }
                break;
            case 7:
                // Repeats while stats[7] is 0; once a box exists the hit, spawn and blocker write
                // happen and stats[7]++ stops further repeats.
                if (stats[7] == 0) {
                    computeBounds(0);
                    mode = 0;
                    if (bounds[0] != bounds[2]) {
                        setBoundsMirrored(bounds);
                        notifyNeighbors(2027, bulletXs[11]
                                + (bulletXs[11] * bonusLevel / 10));
                        if (hasExtraFlag(0x40000)) {
                            clearExtraFlag(0x40000);
                            setExtraFlag(0x100000);
                        }
                        // A negative pickTile result falls back to pair 0; pair n is read at
                        // indexes 2n and 2n+1, so n = 3 reads 6 and 7.
                        int n = pickTile();
                        if (n < 0) {
                            n = 0;
                        }
                        // The spawned kind 10 child gets a null children[0], unlike the links set
                        // in case 2.
                        tryMove(10, posX + pathOffsets[n << 1],
                                posY + pathOffsets[(n << 1) + 1], altitude,
                                Game.sprites[10]).children[0] = null;
                        // Row 0 stores the spawn point relative to the camera: world x 500 with
                        // cameraX 320 stores 180.
                        blockerPositions[0][0] = posX + pathOffsets[n << 1] - cameraX;
                        blockerPositions[0][1] = posY + pathOffsets[(n << 1) + 1] - cameraY;
                        stats[7]++;
                    }
                }
                // Leaves through moveIfChanged(77, 0) when stats[7] reaches 5 or timer passes 10.
                if (stats[7] == 5 || timer > 10) {
                    moveIfChanged(77, 0);
                }
                break;
            case 8:
                // The player's screenWidth child is dereferenced at timer 2 without a check, so it
                // must exist whenever this state runs.
                if (timer == 2) {
                    player.children[screenWidth].isPathBlocked(1);
                }
                if (controller.isDone()) {
                    isPathBlocked(0);
                }
                break;
            case 10:
                // Frame 30 waits for its animation, then moves to 32 and creates the activeSlot
                // child at offset (+70, -84) with cooldown 40, matching facing, bounds (0, 4, 150,
                // 124), and menuIndex reset to -1.
                if (getFrame() == 30) {
                    computeBounds(0);
                    if (controller.isDone()) {
                        stopAt(32);
                        children[activeSlot] =
                                acquire(-8, posX + 70, posY - 84,
                                        13, 0, Game.sprites[10]);
                        children[activeSlot].isPathBlocked(1);
                        children[activeSlot].setCooldown(40);
                        children[activeSlot].setFacingLeft(hasFlag(FACE_LEFT));
                        children[activeSlot].setBounds(0, 4, 150, 124);
                        menuIndex = -1;
                    }
                }
                // The child is marked awake on every update for as long as it exists.
                if (children[activeSlot] != null) {
                    children[activeSlot].markAwake();
                }
            break;
            case 14:
                // Same timer-2 step as case 8 but checked for null; on finish it also calls the
                // child's isPathBlocked(2) and Game.resetState.
                if (timer == 2 && player.children[screenWidth] != null) {
                    player.children[screenWidth].isPathBlocked(1);
                }
                if (controller.isDone()) {
                    isPathBlocked(0);
                    if (player.children[screenWidth] != null) {
                        player.children[screenWidth].isPathBlocked(2);
                    }
                    Game.resetState();
                }
            break;
            case 15:
                // Frame 70 keeps both effect children awake each update.
                if (getFrame() == 70) {
                    children[activeSlot].markAwake();
                    children[comboCounter].markAwake();
                }
                // Frame 71 is checked before isAttacking, so the release plays out even if attack
                // is held again; hit 2023 uses the box unmirrored through setBounds.
                if (getFrame() == 71) {
                    children[activeSlot].markAwake();
                    computeBounds(0);
                    if (bounds[0] != bounds[2]) {
                        setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
                        notifyNeighbors(2023, bulletXs[7] + (bulletXs[7] * bonusLevel / 10));
                    }
                    if (controller.isDone()) {
                        isPathBlocked(0);
                    }
                } else if (isAttacking) {
                    // Charging: a finished frame 68 holds at 69, and after 500 ms since startTime
                    // moves to 70 and spawns two children, activeSlot one altitude below this unit
                    // and comboCounter at altitude 210.
                    if (getFrame() == 68 && controller.isDone()) {
                        stopAt(69);
                    } else if (getFrame() == 69 && (System.currentTimeMillis() - startTime) > 500) {
                        stopAt(70);

                        Unit u = acquire(-3, posX, posY, 3, 0, Game.sprites[10]);
                        u.altitude = altitude - 1;
                        children[activeSlot] = u;

                        children[comboCounter] = acquire(-3, posX, posY, 38, 0, Game.sprites[10]);
                        children[comboCounter].setFacingLeft(hasFlag(FACE_LEFT));
                        children[comboCounter].altitude = 210;
                    }
                } else if (getFrame() == 70) {
                    // Released at frame 70: sound 9 plays, this unit goes to 71, the activeSlot
                    // child's controller goes to state 4 and it sits one altitude above this unit.
                    Game.playSound(9);
                    controller.setState(71, 1);
                    children[activeSlot].controller.setState(4, 1);
                    children[activeSlot].altitude = altitude + 1;
                } else {
                    // Not attacking at any other frame ends the move.
                    isPathBlocked(0);
                }
            break;
            case 16:
                // Frames 73 to 75 are the release: the activeSlot child follows this unit, and hit
                // 2024 uses bulletXs[9] at every tier.
                if (getFrame() == 75 || getFrame() == 74 || getFrame() == 73) {
                    children[activeSlot].markAwake();

                    children[activeSlot].setPosition(posX, posY);
                    children[activeSlot].setFacingLeft(hasFlag(FACE_LEFT));

                    children[comboCounter].markAwake();

                    computeBounds(0);
                    if (bounds[0] != bounds[2]) {
                        setBoundsMirrored(bounds);
                        notifyNeighbors(2024, bulletXs[9] + (bulletXs[9] * bonusLevel / 10));
                    }
                } else {
                    if (getFrame() == 13) {
                        // Outside screen 16, frame 13 stops this update, skipping the input
                        // handling below.
                        if (Game.screenId != 16) {
                            break;
                        }
                        children[activeSlot].markAwake();
                        children[activeSlot].setPosition(posX, posY);
                        children[activeSlot].setFacingLeft(hasFlag(FACE_LEFT));
                    }
                    if (active) {
                        // Key pairs 1/8, 2/14, 3/10 and 4/12 map to the vectors (0,-10), (0,10),
                        // (-10,0) and (10,0); with none held aimAngle becomes -1 and reset runs.
                        if (!fireHeld) {
                            if (Game.isHeld(1) || Game.isHeld(8)) {
                                aimAngle = angleOf(0, -10);
                            } else if (Game.isHeld(2) || Game.isHeld(14)) {
                                aimAngle = angleOf(0, 10);
                            } else if (Game.isHeld(3) || Game.isHeld(10)) {
                                aimAngle = angleOf(-10, 0);
                            } else if (Game.isHeld(4) || Game.isHeld(12)) {
                                aimAngle = angleOf(10, 0);
                            } else {
                                aimAngle = -1;
                                reset();
                            }
                        }
                        // A direction counts only when hypotApprox puts the pointer at least 2
                        // from the origin; the sinCos velocity sets facing and places screenBottom
                        // at -halfWidth or 2 * halfWidth and screenDepth at -halfHeight or 2 *
                        // halfHeight on the side of travel, so halfWidth 120 going right gives
                        // 240.
                        if (aimAngle >= 0
                                && hypotApprox(Game.inputX - Game.originX,
                                        Game.inputY - Game.originY) >= 2) {
                            int[] con = sinCos(angleTable[8] << 8, aimAngle);
                            velX = con[0];
                            velY = con[1];
                            if (velX > 0) {
                                setFacingLeft(false);
                                screenBottom = Game.halfWidth << 1;
                            } else if (velX < 0) {
                                setFacingLeft(true);
                                screenBottom = -Game.halfWidth;
                            }
                            if (velY < 0) {
                                screenDepth = -Game.halfHeight;
                            } else if (velY > 0) {
                                screenDepth = Game.halfHeight << 1;
                            }
                        }
                        // A velocity just set is zeroed in this same call and only stopAt(13)
                        // runs; with none, the activeSlot child is sent to 29 after 1200 ms held,
                        // else to 6.
                        if (velX != 0 || velY != 0) {
                            velX = 0;
                            velY = 0;
                            stopAt(13);
                        } else {
                            stopAt(13);
                            if ((System.currentTimeMillis() - startTime) > 1200) {
                                children[activeSlot].stopAt(29);
                            } else {
                                children[activeSlot].stopAt(6);
                            }
                        }
                    } else {
                        // On release the comboCounter child spawns at altitude 209 and hold time
                        // picks the tier: over 1200 ms gives 75, 28, 37; over 600 ms gives 74, 27,
                        // 36; otherwise 73, 26, 35. Holding 800 ms selects the middle tier.
                        reset();

                        children[comboCounter] = acquire(-3, posX, posY, 6, 0, Game.sprites[10]);
                        children[comboCounter].setFacingLeft(hasFlag(FACE_LEFT));
                        children[comboCounter].altitude = 209;

                        if ((System.currentTimeMillis() - startTime) > 1200) {
                            moveIfChanged(75, 0);
                            children[activeSlot].stopAt(28);
                            children[comboCounter].stopAt(37);
                        } else if ((System.currentTimeMillis() - startTime) > 600) {
                            moveIfChanged(74, 0);
                            children[activeSlot].stopAt(27);
                            children[comboCounter].stopAt(36);
                        } else {
                            moveIfChanged(73, 0);
                            children[activeSlot].stopAt(26);
                            children[comboCounter].stopAt(35);
                        }
                        // Frame 75 deals bulletXs[9] and the other tiers bulletXs[8], all as code
                        // 2024.
                        computeBounds(0);
                        if (bounds[0] != bounds[2]) {
                            setBoundsMirrored(bounds);
                            if (getFrame() == 75) {
                                notifyNeighbors(2024, bulletXs[9]
                                        + (bulletXs[9] * bonusLevel / 10));
                            } else {
                                notifyNeighbors(2024, bulletXs[8]
                                        + (bulletXs[8] * bonusLevel / 10));
                            }
                        }
                    }
                }
            break;
            case 21:
                // Any pointer movement cancels: input is cleared, extra flag 32 dropped and reset
                // called.
                if (Game.pointerDx != 0 || Game.pointerDy != 0) {
                    Game.clearInput();
                    clearExtraFlag(32);
                    reset();
                }
                // Nonzero input retargets; with none, input is cleared unless Game flag 11 is set.
                if (Game.inputX != 0 || Game.inputY != 0) {
                    updateTarget();
                } else if (!Game.isSet(11)) {
                    Game.clearInput();
                }
                // Same key mapping as case 16, but with no key held aimAngle keeps its previous
                // value instead of becoming -1.
                if (Game.isHeld(1) || Game.isHeld(8)) { aimAngle = angleOf(0, -10); }
                else if (Game.isHeld(2) || Game.isHeld(14)) { aimAngle = angleOf(0, 10); }
                else if (Game.isHeld(3) || Game.isHeld(10)) { aimAngle = angleOf(-10, 0); }
                else if (Game.isHeld(4) || Game.isHeld(12)) { aimAngle = angleOf(10, 0); }
                // Keeps the animation at frame 79 unless frame 80 is still playing.
                if (getFrame() != 80 || controller.isDone()) {
                    stopAt(79);
                }
                // A non-negative aimAngle moves at angleTable[8] << 8 in that direction; -1 stops
                // the unit.
                if (aimAngle >= 0) {
                    int[] con = sinCos(angleTable[8] << 8, aimAngle);
                    velX = con[0];
                    velY = con[1];
                } else { velY = 0; velX = 0; }
            break;
            case 18:
                // Ends through isPathBlocked(0) once timer passes 15.
                if (timer > 15) { isPathBlocked(0); }
            break;
        }
    }
}
