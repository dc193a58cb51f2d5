// State handlers for the unit's action and movement cycles, plus small helpers
// that answer what the unit can do.
final class Unit implements Drawable, Updatable, ArrayLengths {

    private static Unit[] pool = new Unit[4];
    public static int scrollX;
    public static int scrollY;
    static Unit selected = null;
    static int cameraX;
    static int cameraY;
    static Unit player;
    Unit target;
    Unit owner;
    int kind;
    int posX;
    int posY;
    int angle;
    int[] stats;
    private int[] bounds;
    Unit[] children;
    Animation controller;
    int[] params;
    boolean[] flags3 = new boolean[8];
    public static int heldSlot;
    public static int activeSlot;
    static boolean active;
    public static int baseY;
    private static int engageTarget;
    private static int focusOffsetY;
    private static int focusDuration;
    private static boolean paused;
    private static Unit cameraTarget;
    private static boolean paused2;
    private static int screenLeft;
    static boolean debugDraw;
    private static boolean autoRepeat;
    static int[] angleTable;
    private static int angleLimit;
    public static boolean debugMode2;
    static int aimAngle;
    private static double scaleFactor;
    public int flags;
    public int state;
    public int timer;
    public int deltaY;
    private static int[] scratch = new int[150];
    public static Unit activePlayer;
    private static Unit[][] layers = new Unit[11][];
    int velX;
    int velY;
    int accel;
    private int goalY;
    private int stepY;
    static int[] soundIds;
    static int[] animSteps;
    static int[] enemyDamage;
    static int[] hitCooldowns;
    static int[] delayTable;
    static int[] hitTable;
    static int[] costs;
    static int[] sortYs;
    static int[] sortZs;
    static int[] sortIds;

    /**
     * Works only through the static player, never through this unit's own fields. If the player's
     * active child exists and extra flag 2 is set, the player turns toward that child, and
     * isPathBlocked(8) runs only for a child of kind 10. If there is no child or the flag is
     * clear, isPathBlocked(0) runs instead. A child of any other kind leads to no call at all.
     */
    private void updateEngage() {
        if (player.children[activeSlot] != null && player.hasExtraFlag(2)) {
            player.faceTowards(player.children[activeSlot]);
            if (player.children[activeSlot].kind == 10) {
                isPathBlocked(8);
            }
        } else {
            isPathBlocked(0);
        }
    }

    /**
     * Runs once per tick for states 100 to 103. Any other state does nothing here.
     */
    private void updateAction() {
        switch (state) {
            case 101:
                // Input stays locked on every tick spent in state 101, not just on the first one.
                Game.lockInput(1, false);
                if (controller.atEnd()) {
                    Game.playSound(33);
                }
                break;
            case 103:
                // State 103 keeps the held child awake and calls damage(-1) on every tick, before
                // it looks at the child.
                children[heldSlot].markAwake();
                damage(-1);

                Unit child = getChild();
                if (child == null || child.hasFlag(0x08000000)) {
                    // The local stats and player.stats are the same array, so both writes set the
                    // player's entries 9 and 10 to 10.
                    int[] stats = player.stats;
                    player.stats[10] = (10);
                    stats[9] = (10);
                    if (child != null) {
                        child.setExtraFlag((0x80000000));
                    }
                } else {
                    // Otherwise the child is processed and then placed 200 units above this unit.
                    // Because this happens each tick, the child follows the unit.
                    processChild();
                    getChild().setPosition(posX, posY - 200);
                }
                break;
            case 100:
                // The unit leaves frame 57 only after that animation has finished. It then resets
                // and calls moveTowardCell.
                if (getFrame() == (57)) {
                    if (controller.atEnd()) {
                        reset();
                        moveTowardCell(58, 0x20000, 0);
                    }
                }
                break;
            case 102:
                // This fires once the top, posY minus baseY, passes 240 below cameraY. For
                // example, with cameraY 100 and baseY 16 it needs posY greater than 356. The timer
                // is then set to 29.
                if (posY - baseY > cameraY + 240) {
                    isPathBlocked(101);
                    timer = (29);
                }
                break;
        }
    }

    private void updateCombat() {
        // Before any state is handled, the held child is woken and pinned to this unit's position
        // and facing on every tick. Each state below therefore sees it already in place.
        children[heldSlot].markAwake();

        children[heldSlot].posX = (posX);
        children[heldSlot].posY = (posY);
        children[heldSlot].setFacingLeft(hasFlag(0x01));

        switch (state) {
            case 303:
                resetMotion(0);
                // Mirroring and the 2003 notice happen only while bounds[0] and bounds[2] differ.
                if (bounds[0] != bounds[2]) {
                    setBoundsMirrored(bounds);
                    notifyNeighbors(2003, 10);
                }
                acquireAt(1013, 1, 0, (127), this);
                break;
            case 300:
                if (getFrame() == (53)) {
                    if (controller.atEnd()) {
                        stopAt(54);
                        // Shifting by 10 gives four times the << 8 scale used by the sinCos speed
                        // further down. For example, angleTable[8] of 3 gives velY of -3072, which
                        // is -12 whole units once shifted right by 8.
                        velY = -(angleTable[(8)] << (10));
                        timer = (0);
                    }
                } else {
                    // stepY is fixed-point with 8 fraction bits, so >> 8 turns it into whole
                    // units. Here, as in the rest of this method, any tile value other than 0xFFFF
                    // counts as a hit.
                    int h = Game.tileAt(posX, posY - baseY + (stepY >> 8));
                    if (h != 0xFFFF) {
                        player.setMapYAndSnap((player.goalY - player.stepY) >> 8);
                        reset();
                    }

                    // After more than two ticks, motion stops and the unit snaps to its lower edge
                    // before isPathBlocked(301).
                    if (timer > (2)) {
                        resetMotion(0);
                        setMapYAndSnap(posY + bounds[(1)]);
                        isPathBlocked(301);
                    }
                }
                break;
            case 301:
            case 302:
                // Pending A or B input cancels the move through reset(). Processing still
                // continues for the rest of this tick.
                if ((Game.pendingA != 0) || (Game.pendingB != 0)) {
                    Game.clearInput();
                    clearExtraFlag((32));
                    reset();
                }

                if (Game.touchA != 0 || Game.touchB != 0) {
                    updateTarget();
                } else if (Game.isPressedKey(11)) {
                    // key 11 keeps the current input
                } else {
                    Game.clearInput();
                }

                // Pick the aim direction from the held direction keys.
                if ((Game.isKeyDown(1) || Game.isKeyDown(8))
                        && !(Game.isKeyDown(3) || Game.isKeyDown(10) || Game.isKeyDown(4) || Game.isKeyDown(12))) {
                    // Only a pure vertical input gets here: key 1 or 8 with no horizontal key
                    // held. Holding 3 together with 1 falls through to the diagonal at 187. If no
                    // branch matches, aimAngle keeps its earlier value.
                    aimAngle = angleOf(0, -10);
                } else if ((Game.isKeyDown(2) || Game.isKeyDown(14))
                        && !(Game.isKeyDown(3) || Game.isKeyDown(10) || Game.isKeyDown(4) || Game.isKeyDown(12))) {
                    aimAngle = angleOf(0, (10));
                } else if ((Game.isKeyDown(3) || Game.isKeyDown(10))
                        && !(Game.isKeyDown(1) || Game.isKeyDown(8) || Game.isKeyDown(2) || Game.isKeyDown(14))) {
                    aimAngle = angleOf(-(10), 0);
                } else if ((Game.isKeyDown(4) || Game.isKeyDown(12))
                        && !(Game.isKeyDown(1) || Game.isKeyDown(8) || Game.isKeyDown(2) || Game.isKeyDown(14))) {
                    aimAngle = angleOf((10), 0);
                } else if (Game.isKeyDown(7) || (Game.isKeyDown(3) && Game.isKeyDown(1))
                        || (Game.isKeyDown(10) && Game.isKeyDown(8))) {
                    aimAngle = angleOf(-(10), -(10));
                } else if (Game.isKeyDown(9) || (Game.isKeyDown(4) && Game.isKeyDown(1))
                        || (Game.isKeyDown(12) && Game.isKeyDown(8))) {
                    aimAngle = angleOf((10), -(10));
                } else if (Game.isKeyDown(13) || (Game.isKeyDown(3) && Game.isKeyDown(2))
                        || (Game.isKeyDown(10) && Game.isKeyDown(14))) {
                    aimAngle = angleOf(-(10), (10));
                } else if (Game.isKeyDown(15) || (Game.isKeyDown(4) && Game.isKeyDown(2))
                        || (Game.isKeyDown(12) && Game.isKeyDown(14))) {
                    aimAngle = angleOf((10), (10));
                }

                // While extra flag 16384 is set, this free-move branch runs and then returns. The
                // walking logic further down is never reached in that case.
                if (hasExtraFlag((16384))) {
                    // Frame 100 must finish before the switch to frame 109 or 99. Any other frame
                    // switches at once.
                    if (getFrame() == (100)) {
                        if (controller.atEnd()) {
                            stopAt((debugMode2 ? (109) : (99)));
                        }
                    } else {
                        stopAt((debugMode2 ? (109) : (99)));
                    }

                    // The flags below then override the aimed velocity.
                    if (aimAngle >= (0)) {
                        // The speed is angleTable[8] << 8, so the velocities are fixed-point and
                        // get >> 8 wherever they are added to positions.
                        int[] coords = sinCos(angleTable[(8)] << (8), aimAngle);

                        velX = (coords[(0)]);
                        velY = (coords[(1)]);
                    } else {
                        // A negative aimAngle means no aim, and the unit stays still.
                        velY = (velX = (0));
                    }
                    if ((hasExtraFlag((0x00400000))) || (hasExtraFlag((0x00800000)))) {
                        if (hasExtraFlag(0x00400000)) {
                            velX = (0);
                        }
                        if (hasExtraFlag((0x00800000))) {
                            // This replaces the aimed vertical speed with half of angleTable[8],
                            // scaled and negated. For example, 6 gives -(3) << 8, which is -768.
                            velY = -((angleTable[(8)] / 2)) << (8);
                        }
                    }
                    resetMotion(0);

                    int y = posY;
                    int x = posX;
                    boolean flag = false;
                    // stats[2] holds the unit's angle. At exactly 270 degrees (in angleUnits) the
                    // probe runs down the body along y; otherwise it runs along x. In both cases
                    // it starts at 80 percent of bounds[0].
                    if (stats[(2)] == 270 * Game.angleUnits / 360) {
                        y = posY + bounds[(0)] * 80 / 100;
                        flag = true;
                    } else {
                        x = posX + bounds[(0)] * 80 / 100;
                    }
                    // Probe along the body with growing steps for a tile of type 4.
                    int i = 0;
                    do {
                        if (flag) {
                            // The step grows by 20 * i after each probe. The first probe adds 0,
                            // so the starting point itself is tested. The offsets are then 0, 20,
                            // 60, 120 and so on, until they pass 80 percent of bounds[2].
                            y += 20 * i;
                            if (y > posY + bounds[(2)] * 80 / 100) {
                                break;
                            }
                        } else {
                            x += 20 * i;
                            if (x > posX + bounds[(2)] * 80 / 100) {
                                break;
                            }
                        }

                        // Finding a type 4 tile ahead triggers acquireAt(2035, ...) once and ends
                        // the probe.
                        if (Game.tileAt((x + (velX >> 8)), (y + (velY >> 8))) != 0xFFFF && Game.tileAt((x + (velX >> 8)), (y + (velY >> 8))) == (4)) {
                            acquireAt(2035, 50, 0, 0, this);
                            break;
                        }

                        i++;
                    } while (true);

                    // On the y-axis path, y still holds the last value the probe loop gave it, so
                    // this check uses that probed row rather than posY.
                    if (Game.tileAt((posX + (velX >> 8)), (y + (velY >> 8))) != 0xFFFF && Game.tileAt((posX + (velX >> 8)), (y + (velY >> 8))) != (4)) {
                        // Moving down into the bounds of children[screenLeft] goes to state 303
                        // instead of stopping.
                        if (velY > (0) && children[(screenLeft)] != null && pointInRect(posX, y, children[(screenLeft)].bounds)) {
                            moveTo((0x00040000), 303);
                        } else {
                            // Each axis is tested on its own, so a wall stops only the axis that
                            // runs into it. This lets the unit slide along it.
                            if (Game.tileAt((posX + (velX >> 8)), posY) != 0xFFFF) {
                                velX = (0);
                            }
                            if (Game.tileAt(posX, (y + (velY >> 8))) != 0xFFFF) {
                                velY = (0);
                            }
                        }
                    }

                    if (getHealth() <= (0)) {
                        isPathBlocked(306);
                    }
                    return;
                }

                // Walking mode. With an aim set, state 301 first changes to 302 and returns
                // without moving on that tick.
                if (aimAngle >= (0)) {
                    if (state == (301)) {
                        isPathBlocked(302);
                        return;
                    }
                    int[] coords = sinCos(angleLimit, aimAngle);
                    // deltaY resets only for turns of more than 20 degrees that are not near the
                    // wraparound. For example, going from 0 to 90 resets it, while going from 10
                    // to 350 (a difference of 340) keeps it.
                    if (Math.abs(stats[(2)] - aimAngle) > 20 * Game.angleUnits / 360
                            && Math.abs(stats[(2)] - aimAngle) < 330 * Game.angleUnits / 360) {
                        deltaY = (0);
                    }
                    stats[(2)] = aimAngle;

                    velX = (coords[(0)]);
                    velY = (coords[(1)]);

                    // Frame 55 keeps the unit facing left even when it moves right.
                    if (velX < (0)) {
                        setFacingLeft(true);
                    } else if (getFrame() != (55)) {
                        setFacingLeft(false);
                    }

                    int y = posY;
                    // A downward move is probed from the base at y plus baseY rather than from the
                    // top.
                    if (velY > 0) {
                        y += baseY;
                    }

                    // A solid tile ahead is handled here. A type 4 tile costs 50 through
                    // damage(-50). Moving down onto children[screenLeft] leads to state 303.
                    // Anything else cancels the blocked axes and switches to frame 40.
                    if (Game.tileAt((posX + (velX >> 8)), (y + (velY >> 8))) != 0xFFFF) {
                        if (Game.tileAt((posX + (velX >> 8)), (y + (velY >> 8))) == (4)) {
                            damage(-(50));
                        }

                        if (velY > (0) && children[(screenLeft)] != null && pointInRect(posX, y, children[(screenLeft)].bounds)) {
                            moveTo((0x00040000), 303);
                        } else {
                            if (Game.tileAt((posX + (velX >> 8)), posY) != 0xFFFF) {
                                velX = (0);
                            }
                            if (Game.tileAt(posX, (y + (velY >> 8))) != 0xFFFF) {
                                velY = (0);
                            }
                            stopAt(40);
                            deltaY = (0);
                        }
                    } else if (velY <= (0) && Game.tileAt((posX + (velX >> 8)), (y + (baseY) + (velY >> 8))) != 0xFFFF) {
                        if (Game.tileAt((posX + (velX >> 8)), (y + (velY >> 8))) == (4)) {
                            damage(-(50));
                        }

                        if (Game.tileAt((posX + (velX >> 8)), posY) != 0xFFFF) {
                            velX = (0);
                        } else if (Game.tileAt(posX, (y + (velY >> 8))) != 0xFFFF) {
                            velY = (0);
                        } else {
                            reset();
                        }

                        stopAt(40);
                        deltaY = (0);
                    } else {
                        stopAt(40);
                    }
                    // Flag2 16 on the held child is cleared after every aimed step, whichever
                    // branch ran.
                    children[(heldSlot)].clearFlag2((16));
                    return;
                }

                // With no aim, the unit waits for frame 45 to finish before going to 301. State
                // 302 returns straight to 301.
                if (getFrame() == (45)) {
                    if (controller.atEnd()) {
                        isPathBlocked(301);
                    }
                } else if (state == (302)) {
                    isPathBlocked(301);
                }
                // Key 11 goes to state 303 even when there is no aim.
                if (Game.isKeyDown(11)) {
                    moveTo(0x00040000, 303);
                    return;
                }
                break;
            case 305:
                // Falling 240 below the camera calls acquireAt(1008, ...). Otherwise, a positive
                // stats[3] acts as a floor, and reaching it leads to isPathBlocked(306).
                if (posY > cameraY + 240) {
                    acquireAt(1008, 0, 0, 0, this);
                } else if (stats[3] > (0) && posY >= stats[3]) {
                    isPathBlocked(306);
                }
                break;
        }
    }

    final boolean canAct() {
        // Seven kinds share this rule: 1, 6, 20, 27, 31, 32 and 35. Every other kind answers only
        // through isDestroyed().
        if (kind == (1) || kind == (6) || kind == (20) || kind == (27) || kind == (31) || kind == (32) || kind == (35)) {
            return (state > (0)) || (hasExtraFlag(1));
        } else {
            return isDestroyed();
        }
    }

    private boolean isGrounded() {
        // This is true for the same seven kinds whatever their state. Any other kind depends on
        // isDestroyed().
        return (((kind == (1) || kind == (6) || kind == (20) || kind == (27) || kind == (31) || kind == (32) || kind == (35))) || isDestroyed());
    }

    private boolean isFlying() {
        // The list leaves out kinds 6 and 27 from the seven-kind group.
        return (kind == 1) || (kind == 20) || (kind == 31) || (kind == 32) || (kind == 35);
    }

    private boolean canMove() {
        if (kind == (1) || kind == (6) || kind == (20) || kind == (27) || kind == (31) || kind == (32) || kind == (35)) {
            // A listed kind may move unless flags equals exactly 0x30000. Even then, state 105
            // still allows it.
            return (flags != 0x30000) || (state == (105));
        } else {
            return isDestroyed();
        }
    }

    private boolean canAttack() {
        // A destroyed unit can attack only once isFinished() is true. A live unit can attack in
        // state 101 or 102, or when flag 0x08000000 is set.
        if (isDestroyed()) {
            if (isFinished()) {
                return true;
            } else {
                return false;
            }
        } else {
            return ((state == (101)) || (state == (102)) || (hasFlag(0x08000000)));
        }
    }

    private int[] selectTableA() {
        // Kinds 1, 27, 31 and 35 each get their own table, and every other kind shares costs.
        // selectTableB makes the same split by kind, so the two results for a kind form a pair.
        if (kind == (1)) {
            return hitCooldowns;
        }
        if (kind == (27)) {
            return sortIds;
        }
        if (kind == (31)) {
            return delayTable;
        }
        if (kind == (35)) {
            return hitTable;
        }
        return costs;
    }

    private int[] selectTableB() {
        // Uses the same kind split as selectTableA. Every kind not listed falls back to sortYs.
        if (kind == (1)) {
            return soundIds;
        }
        if (kind == (27)) {
            return sortZs;
        }
        if (kind == (31)) {
            return animSteps;
        }
        if (kind == (35)) {
            return enemyDamage;
        }
        return sortYs;
    }
}
