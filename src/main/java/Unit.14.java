// =========================================================================
//  游戏单位
// =========================================================================
final class Unit implements Drawable, Updatable, ArrayLengths {
    /**
     * Four unit slots shared across all instances; only the declaration is shown here, so what
     * fills them is not visible.
     */
    static Unit[] playerSlots = new Unit[4];
    private static Unit[] pool = new Unit[4];
    /**
     * Ten screen-relative x,y pairs. A slot whose x is 0 counts as free in updateLinked, so a
     * position recorded at screen x 0 looks empty to later scans.
     */
    private static int[][] blockerPositions = new int[10][2];
    public int flags;
    public int state;
    public int timer;
    private static int[] scratch = new int[150];
    public static int scrollX;
    public static int scrollY;
    private static int dragOffset = 0;
    /**
     * Camera request shared by all units. Entries 0 and 1 are the target view x and y, entry 2 is
     * passed through as the third argument of setViewTarget, and entry 3 is the starting axis mode
     * that applyControl widens to 1, 2 or 3.
     */
    private static int[] buffer = new int[5];
    static Unit selected = null;
    private static boolean paused;
    static int cameraX;
    static int cameraY;
    static Unit player;
    private static int[] boundsA = new int[4];
    private static int[] boundsB = new int[4];
    /**
     * Holds up to 96 units. Every loop stops at the first null, so live entries must be packed at
     * the front.
     */
    private static Unit[] enemies = new Unit[96];
    /**
     * Pairs of x,y offsets indexed by tileIndex << 1, added to the player's position when
     * updateLinked spawns a unit.
     */
    private static short[] pathOffsets;
    private static int currentScreen;
    Unit target;
    Unit owner;
    private Unit owner2;
    int kind;
    int posX;
    int posY;
    private int altitude;
    private int goalX;
    private int goalY;
    int velX;
    int velY;
    int angle;
    /**
     * Step and goal values are kept 8 bits finer than posX. Callers use (goal - step) >> 8 to get
     * the previous position in posX units when they snap a unit back.
     */
    private int stepX;
    private int stepY;
    private int animTimer;
    int ammo;
    int[] stats;
    /**
     * Rectangle stored as left, top, right, bottom, the order pointInRect and setBounds read it
     * in. Equal left and right is treated as an empty box.
     */
    private int[] bounds;
    Unit[] children;
    Animation controller;
    /**
     * Per-unit settings. In applyControl, entry 10 picks the camera mode, the low four bits of
     * entry 11 enable clamping at the left (1), top (2), right (4) and bottom (8) edges, entries
     * 12 and 13 are offsets or unit ids depending on mode, and entries 6 to 9 are the default
     * bounds.
     */
    int[] params;
    private static int eventTimer;
    private static short[] shortTable;
    /**
     * Divisor for the visible view size (40000 / zoomPercent and 24000 / zoomPercent), so it must
     * never be 0. At 100 the view is 400 by 240, and at 200 it is 200 by 120.
     */
    static int zoomPercent;
    static boolean debugMode;
    static boolean active;
    static long startTime;
    static int bonusLevel;
    static int[] bulletXs;
    static int[] angleTable;
    public static boolean debugMode2;
    static int aimAngle;
    static int[] animSteps;
    /**
     * Target world Y that updateMode steers toward in state 1. A value of -1 means there is no
     * target.
     */
    private static int menuIndex;
    public static byte[] spriteData;
    public static int[] levelStats;
    public static int baseY;
    private static int hintIndex;

    // ---- 方法 ----

    // 处理一次事件；未处理的事件返回 -1
    private int applyControl(int action, int mask) {
        // Returns 1 for actions -4, 0, 6 and 7 and -1 otherwise. On screen 16 it also returns -1,
        // before the switch, when the area from params 1, 2, 8 and 9 does not overlap, so the
        // caller treats the event as unhandled there.
        boolean inBounds;
        if (Game.screenId == 16 && !(inBounds = overlaps(params[1], params[2], params[8], params[9], true, true, 0, 0))) {
            return -1;
        }
        switch(action) {
            case -4:
                queueEffect(kind, 16);
                break;
            case 0:
                {
                    int mode = params[10] == 0 && hasExtraFlag(1) ? 0 : 1;
                    // Flag 64 replaces the mode switch entirely. While the player is inside
                    // bounds, the view is pinned at the camera plus params[12]/[13], and the
                    // player is kept inside that view.
                    if (hasExtraFlag(64)) {
                        if (pointInRect(player.posX, player.posY, bounds)) {
                            int margin;
                            // The inset from the view edges comes from hintIndex halved when the
                            // player has extra flag 16384, otherwise from baseY.
                            if (player.hasExtraFlag(16384)) {
                                margin = hintIndex >> 1;
                            } else {
                                margin = baseY;
                            }

                            int viewX = cameraX + params[12];
                            int viewY = cameraY + params[13];
                            // A zero offset on an axis means no scroll on that axis, so the view
                            // edge is fixed to the matching bounds edge instead.
                            if (params[13] == 0) {
                                viewY = bounds[1];
                            }

                            if (params[12] == 0) {
                                viewX = bounds[0];
                            }

                            setViewTarget(viewX, viewY, buffer[2], 3);
                            // In state 21 or with flag 16384, the player moves by the same offset
                            // as the view, so it rides along rather than being pushed by the clamp
                            // below.
                            if (player.hasExtraFlag(16384) || player.state == 21) {
                                player.posX += params[12];
                                player.posY += params[13];
                            }

                            // Keeps the player inside the 400-wide view, inset by margin on both
                            // sides. Example: viewX 100 and margin 20 give the range 120 to 480.
                            if (player.posX < viewX + margin) {
                                player.posX = viewX + margin;
                            } else if (player.posX > viewX + 400 - margin) {
                                player.posX = viewX + 400 - margin;
                            }

                            // Only one vertical rule applies per tick because this is an else-if
                            // chain. State 21 uses a one-margin top inset, debugMode2 doubles it,
                            // and otherwise the top is the bare view edge. The bottom inset is
                            // checked only when no top rule fired.
                            if (player.state == 21 && player.posY < viewY + margin) {
                                player.posY = viewY + margin;
                            } else if (player.posY < viewY && !debugMode2) {
                                player.posY = viewY;
                            } else if (player.posY < viewY + (margin << 1) && debugMode2) {
                                player.posY = viewY + (margin << 1);
                            } else if (player.posY + margin > viewY + 240) {
                                player.posY = viewY + 240 - margin;
                            }
                        }
                        break;
                    }
                    switch(params[10]) {
                        case 0:
                        case 2:
                            if (params[10] != 2 || hasExtraFlag(1073741824) || cameraX >= bounds[0]) {
                                int dxTarget;
                                int dyTarget;
                                // With flag 8, and only when the player's previous position was
                                // inside bounds, this shrinks the left, right and top edges by 40.
                                // A player now outside that inner box and still moving outward
                                // through an enabled edge is snapped back to its previous
                                // coordinate on that axis.
                                if (hasExtraFlag(8) && pointInRect((dxTarget = player.goalX - player.stepX) >> 8, (dyTarget = player.goalY - player.stepY) >> 8, bounds)) {
                                    bounds[0] += 40;
                                    bounds[2] -= 40;
                                    bounds[1] += 40;
                                    if (!pointInRect(player.posX, player.posY, bounds)) {
                                        // Each edge is checked against the step sign, so a player
                                        // already moving back inward is never pulled back.
                                        if (player.posX < bounds[0] && player.stepX < 0 && (params[11] & 1) != 0 || player.posX > bounds[2] && player.stepX > 0 && (params[11] & 4) != 0) {
                                            int nx;
                                            player.setMapXAndSnap((nx = player.goalX - player.stepX) >> 8);
                                        }

                                        if (player.posY < bounds[1] && (params[11] & 2) != 0 && player.stepY < 0 || player.posY > bounds[3] && (params[11] & 8) != 0 && player.stepY > 0) {
                                            int ny;
                                            player.setMapYAndSnap((ny = player.goalY - player.stepY) >> 8);
                                        }
                                    }

                                    bounds[0] -= 40;
                                    bounds[2] += 40;
                                    bounds[1] -= 40;
                                }

                                if (pointInRect(player.posX, player.posY, bounds)) {
                                    setExtraFlag(1073741824);
                                    // Bit 31 latches after the first entry, so with flag 16 the
                                    // acquireAt call with code 1011 runs only once per unit.
                                    if (hasExtraFlag(16) && !hasExtraFlag(-2147483648)) {
                                        setExtraFlag(-2147483648);
                                        acquireAt(1011, 1, params[14], 0, this);
                                    }

                                    Unit unit;
                                    // Units named by the ids in params[12] and params[13] get
                                    // flag2 bit 8 cleared each tick the player is inside. A
                                    // missing id is skipped.
                                    if ((unit = findById(params[12])) != null) {
                                        unit.clearFlag2(8);
                                    }

                                    Unit unit1;
                                    if ((unit1 = findById(params[13])) != null) {
                                        unit1.clearFlag2(8);
                                    }

                                    // isPathBlocked is called with the next phase this method
                                    // tests for: 1 on entry from state 0, 2 once state 1 has run
                                    // more than 15 ticks, and 0 when the player is outside while
                                    // state is non-zero.
                                    if (mode != 0 && state == 0) {
                                        isPathBlocked(1);
                                    }

                                    int wx;
                                    int wy;
                                    int camX = wx = buffer[0];
                                    int camY = wy = buffer[1];
                                    int zoomMode;
                                    // clampX and clampY both start at the stored mode. They become
                                    // 1 or 2 when the current camera lies outside an enabled edge.
                                    int clampX = zoomMode = buffer[3];
                                    int clampY = zoomMode;
                                    if ((params[11] & 1) != 0) {
                                        int maxX = Math.max(buffer[0], bounds[0]);
                                        if (cameraX < bounds[0]) {
                                            clampX = 1;
                                        }

                                        camX = maxX;
                                    }

                                    if ((params[11] & 4) != 0) {
                                        // The right and bottom limits subtract the zoomed view
                                        // size, so the far edge of the view, not its corner, stops
                                        // at the bound. Example: right 1000 at zoom 100 gives a
                                        // limit of 600.
                                        int minX = Math.min(camX, bounds[2] - 40000 / zoomPercent);
                                        if (cameraX > bounds[2] - 40000 / zoomPercent) {
                                            clampX = 1;
                                        }

                                        camX = minX;
                                    }

                                    // The top clamp is skipped while the player is in state 300 or
                                    // 201, leaving the camera free to rise above bounds[1].
                                    if ((params[11] & 2) != 0 && player.state != 300 && player.state != 201) {
                                        int maxY = Math.max(buffer[1], bounds[1]);
                                        if (cameraY < bounds[1]) {
                                            clampY = 2;
                                        }

                                        camY = maxY;
                                    }

                                    if ((params[11] & 8) != 0) {
                                        int minY = Math.min(camY, bounds[3] - 24000 / zoomPercent);
                                        if (cameraY > bounds[3] - 24000 / zoomPercent) {
                                            clampY = 2;
                                        }

                                        camY = minY;
                                    }

                                    // The result behaves like a two-bit OR: 1 for the X axis, 2
                                    // for Y, 3 for both. Example: stored mode 0 with only the left
                                    // edge hit gives 1, and stored mode 1 plus a Y hit gives 3. A
                                    // stored 3 with no X hit is left unchanged.
                                    if (clampX != 3) {
                                        if (clampX == 1 && clampY == 2) {
                                            zoomMode = 3;
                                        } else if (zoomMode == 1 && clampY == 2) {
                                            zoomMode = 3;
                                        } else if (zoomMode == 2 && clampX == 1) {
                                            zoomMode = 3;
                                        } else if (clampX == 1) {
                                            zoomMode = 1;
                                        } else if (clampY == 2) {
                                            zoomMode = 2;
                                        }
                                    }

                                    // Flag 2 centres the camera horizontally on the player, since
                                    // camX works out to posX - 200 (half of 400). It is clamped to
                                    // the bounds. Example: bounds 0 to 1000 with posX 150 gives
                                    // -50, clamped to 0, and posX 900 gives 700, clamped to 600.
                                    if (hasExtraFlag(2)) {
                                        zoomMode = 3;
                                        int heroX = player.posX;
                                        if ((camX = bounds[0] + (heroX - bounds[0] - 200)) < bounds[0]) {
                                            camX = bounds[0];
                                        } else if (camX > bounds[2] - 400) {
                                            camX = bounds[2] - 400;
                                        }
                                    }

                                    if (state == 1) {
                                        if (timer > 15) {
                                            isPathBlocked(2);
                                        } else {
                                            // Blends linearly from the current camera toward the
                                            // target over 15 ticks. Example: cameraX 100, target
                                            // 250 and timer 5 give 100 + 150 * 5 / 15 = 150.
                                            camX = cameraX + (camX - cameraX) * timer / 15;
                                            camY = cameraY + (camY - cameraY) * timer / 15;
                                        }
                                    }

                                    // Flag 32 stops the camera from moving left. A player left
                                    // behind the view edge is put back at its previous X.
                                    if (hasExtraFlag(32) && camX < cameraX) {
                                        camX = cameraX;
                                        if (player.posX < cameraX) {
                                            int nx;
                                            player.setMapXAndSnap((nx = player.goalX - player.stepX) >> 8);
                                        }
                                    }

                                    setViewTarget(camX, camY, buffer[2], zoomMode);
                                    break;
                                }

                                if (state != 0) {
                                    isPathBlocked(0);
                                }
                            }
                            break;
                        case 1:
                            // Mode 1 does not move the camera directly. It writes a
                            // player-relative target into buffer 0 and 1, using the fixed 400 by
                            // 240 view size rather than the zoomed one.
                            if (pointInRect(player.posX, player.posY, bounds)) {
                                if (state == 0) {
                                    isPathBlocked(1);
                                }

                                buffer[0] = player.posX + params[12];
                                buffer[1] = player.posY + params[13];
                                int viewX = buffer[0];
                                int viewY = buffer[1];
                                if ((params[11] & 1) != 0) {
                                    viewX = Math.max(buffer[0], bounds[0]);
                                }

                                if ((params[11] & 4) != 0) {
                                    viewX = Math.min(viewX, bounds[2] - 400);
                                }

                                if ((params[11] & 2) != 0) {
                                    viewY = Math.max(buffer[1], bounds[1]);
                                }

                                if ((params[11] & 8) != 0) {
                                    viewY = Math.min(viewY, bounds[3] - 240);
                                }

                                if (state == 1) {
                                    if (timer > 15) {
                                        isPathBlocked(2);
                                    } else {
                                        viewX = cameraX + (viewX - cameraX) * timer / 15;
                                        viewY = cameraY + (viewY - cameraY) * timer / 15;
                                    }
                                }

                                buffer[0] = viewX;
                                buffer[1] = viewY;
                            } else if (state != 0) {
                                isPathBlocked(0);
                            }
                    }
                    break;
                }
            case 6:
                // Restores the rectangle from the stored defaults in params 6 to 9, undoing any
                // changes made since.
                bounds[0] = params[6];
                bounds[1] = params[7];
                bounds[2] = params[8];
                bounds[3] = params[9];
                break;
            case 7:
                // Only acts when bit 8 of mask is set. The linked units are moved to their own
                // params[3] + 2, and a missing id is skipped.
                if ((mask & 8) != 0) {
                    Unit unit;
                    if ((unit = findById(params[12])) != null) {
                        unit.moveIfChanged(unit.params[3] + 2, -1);
                    }

                    Unit unit1;
                    if ((unit1 = findById(params[13])) != null) {
                        unit1.moveIfChanged(unit1.params[3] + 2, -1);
                    }
                }
                break;
            default:
                return -1;
            }

        return 1;
    }

    // 处理一次事件；未处理的事件返回 -1
    private int updateMode(int action) {
        // Returns 1 for actions -4, -2, -1, 0, 1 and 6, and -1 otherwise. Action 0 first advances,
        // then runs per-state hit and movement logic.
        switch(action) {
            case -4:
                sendEffectPair(kind, 10);
                sendEffectPair(kind, 9);
                sendCommand(kind, 1, 1);
                break;
            case -2:
            case -1:
                {
                    // Resetting sets altitude to 1001 and makes the current Y the steering target.
                    // In state 1 that target is within 10 of posY, so it is cleared immediately
                    // and the unit holds still vertically.
                    int altitudeVal = 1001;
                    Unit self = this;
                    altitude = altitudeVal;
                    menuIndex = posY;
                    break;
                }
            case 0:
                advance();
                switch(state) {
                    case 0:
                        {
                            boolean hitChild = false;
                            if (isPlaying()) {
                                int offsetX = 0;
                                // When the player shows frame 83, the test point is shifted 60
                                // toward the side given by the player's flag 1: -60 when set, +60
                                // otherwise.
                                if (player.getFrame() == 83) {
                                    Unit hero;
                                    offsetX = (hero = player).hasFlag(1) ? -60 : 60;
                                }

                                // The break after a hit leaves the state switch, so markAwake is
                                // skipped on the tick that hits.
                                if (hitsPoint(player.posX + offsetX, player.posY)) {
                                    player.acquireAt(2010, 50, 0, 0, this);
                                    break;
                                }
                            }

                            // children[0] must be non-null here. Only its fifth child is optional.
                            if (children[0].children[4] != null && hitsPoint(children[0].children[4].posX, children[0].children[4].posY)) {
                                children[0].children[4].acquireAt(2010, 50, 0, 0, this);
                                hitChild = true;
                            }

                            if (!hitChild && isOnScreen(posX, posY)) {
                                markAwake();
                            }
                            break;
                        }
                    case 1:
                        {
                            // The sign of dragOffset picks the side. Negative faces left and keeps
                            // the unit in the right part of the view.
                            setFacingLeft(dragOffset < 0);
                            if (timer <= 15) {
                                if (timer <= 1) {
                                    cameraX += 90;
                                }

                                if (timer < 15) {
                                    // Cooldown rises by 4 per tick toward 100. Example: timer 0
                                    // gives 40, timer 10 gives 80, and from 15 it is held at 100.
                                    setCooldown(100 - 4 * (15 - timer));
                                } else {
                                    setCooldown(100);
                                }
                            }

                            // Keeps posX inside a band measured from cameraX: 266 to 350 when
                            // dragOffset is negative, 50 to 133 otherwise.
                            if (posX < (dragOffset < 0 ? cameraX + 266 : cameraX + 50)) {
                                setMapXAndSnap(dragOffset < 0 ? cameraX + 266 : cameraX + 50);
                            } else if (posX > (dragOffset < 0 ? cameraX + 350 : cameraX + 133)) {
                                setMapXAndSnap(dragOffset < 0 ? cameraX + 350 : cameraX + 133);
                            }

                            // A non-zero tile 50 below the unit snaps it back to its previous Y.
                            if (Game.tileAt(posX, posY + 50) != 0) {
                                Game.tileAt(posX, posY + 50 - (stepY >> 8));
                                int ny;
                                setMapYAndSnap((ny = goalY - stepY) >> 8);
                            }

                            notifyNeighbors(2001, 1000000);
                            // A new steering target is taken only while aiming, with none of keys
                            // 0 to 4, 6 or 7 held and neither block 11 nor 16 active. Game.targetY
                            // is in screen space, so cameraY is added to convert it to world Y.
                            if (Game.isAiming && !Game.isKeyDown(6) && !Game.isKeyDown(7) && !Game.isKeyDown(0) && !Game.isKeyDown(1) && !Game.isKeyDown(2) && !Game.isKeyDown(3) && !Game.isKeyDown(4) && !Game.isBlocked(11) && !Game.isBlocked(16) && Game.targetY != posY - cameraY) {
                                menuIndex = Game.targetY + cameraY;
                            }

                            int distance;
                            // A target within 10 units counts as reached and is cleared to -1.
                            if (Math.abs(distance = posY - menuIndex) <= 10) {
                                menuIndex = -1;
                            }

                            if (menuIndex >= 0) {
                                // Only the second element of computePath, halved, is used as
                                // vertical speed.
                                int[] path = computePath(angleTable[8] << 8, posX, menuIndex);
                                velX = 0;
                                velY = path[1];
                                velY >>= 1;
                            } else {
                                velX = 0;
                                velY = 0;
                            }

                            // Horizontal speed comes from dragOffset shifted into the 8-bit finer
                            // step units.
                            velX = dragOffset << 8;
                            break;
                        }
                    case 2:
                        {
                            boolean hitEnemy = false;
                            if (isPlaying() && hitsPoint(player.posX, player.posY)) {
                                Unit hero = player;
                                int amount;
                                // Extra flag 8 on children[0] makes the amount 0. Otherwise it is
                                // levelStats[14].
                                if (children[0].hasExtraFlag(8)) {
                                    int levelVal = levelStats[14];
                                    amount = 0;
                                } else {
                                    amount = levelStats[14];
                                }

                                hero.acquireAt(2010, amount, 0, 0, this);
                                break;
                            }

                            int index = 0;

                            // Checks enemies in order and stops after the first one that is in
                            // state 0, 3 or 6 and reachable, so one tick affects at most one
                            // enemy. It is skipped entirely if the player was hit.
                            while (index < enemies.length && enemies[index] != null) {
                                if (enemies[index].isStateZeroThreeSix() && canReach(enemies[index])) {
                                    Unit enemy = enemies[index];
                                    int enemyAmount;
                                    if (children[0].hasExtraFlag(8)) {
                                        int levelVal = levelStats[14];
                                        enemyAmount = 0;
                                    } else {
                                        enemyAmount = levelStats[14];
                                    }

                                    enemy.acquireAt(2012, enemyAmount, 0, 0, this);
                                    hitEnemy = true;
                                    break;
                                }

                                ++index;
                            }

                            if (!hitEnemy && isOnScreen(posX, posY)) {
                                markAwake();
                            }
                            break;
                        }
                    case 3:
                        {
                            // Frames are checked in order 0 or 3, then 2, then 1. Frames 0 and 3
                            // restart the unit on animation 1 once the current one finishes.
                            if (getFrame() == 0 || getFrame() == 3) {
                                markAwake();
                                Unit self = this;
                                if (controller.isFinished()) {
                                    reset();
                                    controller.play(1, 1);
                                }
                                break;
                            }

                            if (getFrame() != 1) {
                                if (getFrame() == 2) {
                                    Unit self = this;
                                    setActive(0);
                                    // Equal left and right means no hit box, so both the box and
                                    // the notifyTarget call are skipped.
                                    if (bounds[0] != bounds[2]) {
                                        if (player.flags == 262144 && !player.hasExtraFlag(16384)) {
                                            // These adjustments write to the stored rectangle, so
                                            // they accumulate on every tick that reaches here.
                                            bounds[1] -= 20;
                                            bounds[2] += 20;
                                        }

                                        setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
                                        notifyTarget(2012, 100);
                                    }

                                    Unit current = this;
                                    if (!controller.isFinished()) {
                                        markAwake();
                                    }

                                    // Sub-frame 1 plays sound 14 and starts an effect. Sub-frames
                                    // 2 and 4 each spawn a kind 2 unit at a random offset above
                                    // this one, linked back through its children[0].
                                    if (getFrameIndex() == 1) {
                                        Game.playSound(14);
                                        startEffect(10, 5, false);
                                    } else if (getFrameIndex() == 2) {
                                        Unit spawned;
                                        (spawned = spawn(2, posX + Game.randomRange(-10, 10), posY - Game.randomRange(10, 20), player.altitude + 20, Game.spriteIds[17])).animTimer = 0;
                                        spawned.children[0] = this;
                                    } else if (getFrameIndex() == 4) {
                                        Unit spawned;
                                        (spawned = spawn(2, posX + Game.randomRange(-10, 10), posY - Game.randomRange(20, 30), player.altitude + 20, Game.spriteIds[17])).animTimer = 0;
                                        spawned.children[0] = this;
                                    }
                                }
                                break;
                            }

                            // Frame 1 resets, then moves to animation 2 drawn 20 above the player
                            // once the current animation ends.
                            reset();
                            markAwake();
                            Unit self = this;
                            if (controller.isFinished()) {
                                altitude = player.altitude + 20;
                                controller.play(2, 1);
                            }
                            break;
                        }
                    case 5:
                        {
                            // Before frame 13 the unit falls until posY passes stats[0], then
                            // lands exactly at stats[0] and switches to frame 13.
                            if (getFrame() != 13) {
                                if (posY > stats[0]) {
                                    controller.play(13, 1);
                                    markAwake();
                                    setMapYAndSnap(stats[0]);
                                    reset();
                                } else if (isOnScreen(posX, posY)) {
                                    markAwake();
                                }
                                break;
                            }

                            // Frame 13 uses levelStats[15] and checks the player first, then at
                            // most one enemy, in the same way as state 2.
                            if (isPlaying() && hitsPoint(player.posX, player.posY)) {
                                player.acquireAt(2010, levelStats[15], 0, 0, this);
                                break;
                            }

                            for(int index = 0; index < enemies.length && enemies[index] != null; ++index) {
                                if (enemies[index].isStateZeroThreeSix() && canReach(enemies[index])) {
                                    enemies[index].acquireAt(2012, levelStats[15], 0, 0, this);
                                    break;
                                }
                            }

                            Unit self = this;
                            if (!controller.isFinished()) {
                                markAwake();
                            }
                            break;
                        }
                    case 8:
                        if (isPlaying()) {
                            int offsetX = 0;
                            if (player.getFrame() == 83) {
                                Unit hero;
                                offsetX = (hero = player).hasFlag(1) ? -60 : 60;
                            }

                            if (hitsPoint(player.posX + offsetX, player.posY)) {
                                player.acquireAt(2010, 200, 0, 0, this);
                                break;
                            }
                        }

                        // There is no break, so this falls into the default case, which just
                        // breaks.
                        markAwake();
                    default:
                        break;
                }
                break;
            case 1:
                // Falls through into case 6, which only breaks, so both actions return 1.
                updateScreen();
            case 6:
                break;
            default:
                return -1;
            }

        return 1;
    }

    // 处理一次事件；未处理的事件返回 -1
    private int updateLinked(int action) {
        // Returns 1 for actions -4, 0 and 1, and -1 otherwise. Action 0 may first return early
        // depending on children[0].
        switch(action) {
            case -4:
                sendEffectPair(kind, 9);
                sendEffectPair(kind, 10);
                sendCommand(kind, 0, 2);
                break;
            case 0:
                {
                    if (children[0] != null) {
                        // While the linked unit is in any state this unit does not react to, the
                        // whole tick is skipped: kind 0 outside states 2, 3, 5 and 6, kind 6
                        // outside 5 and 11, or kind 27 outside 5.
                        if (children[0].kind == 0 && children[0].state != 2 && children[0].state != 3 && children[0].state != 5 && children[0].state != 6
                                || children[0].kind == 6 && children[0].state != 5 && children[0].state != 11
                                || children[0].kind == 27 && children[0].state != 5) {
                            break;
                        }

                        // A kind 31 parent is followed only while in state 6. In any other state
                        // this unit finishes.
                        if (children[0].kind == 31) {
                            if (children[0].state == 6) {
                                this.posX = children[0].posX;
                                this.posY = children[0].posY;
                            } else {
                                markDone();
                            }
                        }
                    }

                    // On layer spriteIds[16] frame 0, the unit sits on the player. When the
                    // player's flags are exactly 262144 it is offset: by -7 or 5 horizontally and
                    // 70 down on player frame 40, otherwise 55 units back along the aim.
                    if (controller.layer == Game.spriteIds[16] && getFrame() == 0) {
                        int followX = player.posX;
                        int followY = player.posY;
                        if (player.flags == 262144) {
                            if (player.getFrame() == 40) {
                                int bx = player.posX;
                                Unit unit = this;
                                followX = bx + (hasFlag(1) ? -7 : 5);
                                followY = player.posY + 70;
                            } else {
                                // Both offsets are 55 scaled by lookupTrig / trigScale, using
                                // aimAngle for X and Game.aimBase - aimAngle for Y, and both are
                                // subtracted from the player's position.
                                followX = player.posX - 55 * Game.lookupTrig(aimAngle) / Game.trigScale;
                                int ny0 = player.posY;
                                int aim = aimAngle;
                                followY = ny0 - 55 * Game.lookupTrig(Game.aimBase - aim) / Game.trigScale;
                            }
                        }

                        this.posX = followX;
                        this.posY = followY;
                    }

                    Animation anim;
                    if ((anim = this.controller).layer == Game.spriteIds[10]) {
                        Unit unit = this;
                        setActive(0);
                        if (bounds[0] != bounds[2]) {
                            setBoundsMirrored(bounds);
                            if (getFrame() == 10) {
                                // The value is the base bulletXs entry raised by bonusLevel
                                // tenths. Example: base 50 and bonusLevel 3 give 50 + 15 = 65.
                                // Entry 12 is used on frame 10 and entry 11 otherwise.
                                notifyNeighbors(2027, bulletXs[12] + bulletXs[12] * bonusLevel / 10);
                            } else {
                                notifyNeighbors(2027, bulletXs[11] + bulletXs[11] * bonusLevel / 10);
                            }
                        }

                        if (getFrame() == 10) {
                            int spawnCount = player.stats[7];
                            // At most one spawn per unit (bit 31 latch), from sub-frame 2 onward,
                            // and only while the player's stats[7] count is below 6.
                            if (getFrameIndex() >= 2 && !hasExtraFlag(-2147483648) && spawnCount < 6) {
                                setExtraFlag(-2147483648);
                                int tileIndex;
                                if ((tileIndex = pickTile()) >= 0) {
                                    Unit spawned;
                                    (spawned = spawn(10, player.posX + pathOffsets[tileIndex << 1], player.posY + pathOffsets[(tileIndex << 1) + 1], player.altitude, Game.spriteIds[10])).children[0] = null;
                                    player.stats[7]++;
                                    int slot = 0;

                                    // The spawn's screen position goes into the first slot whose x
                                    // is 0. If all ten slots are taken, it is not recorded.
                                    while (slot < blockerPositions.length) {
                                        if (blockerPositions[slot][0] == 0) {
                                            blockerPositions[slot][0] = player.posX + pathOffsets[tileIndex << 1] - cameraX;
                                            blockerPositions[slot][1] = player.posY + pathOffsets[(tileIndex << 1) + 1] - cameraY;
                                            break;
                                        }

                                        ++slot;
                                    }
                                } else {
                                    // With no tile available, the count is set to 5, so later
                                    // units may still try while it stays below 6.
                                    player.stats[7] = 5;
                                }
                            }
                        }
                    }

                    if (getFrame() == 30) {
                        setActive(1);
                        if (bounds[0] != bounds[2]) {
                            // Slot 0 is overwritten unconditionally, so it always holds this
                            // unit's latest frame-30 position, not a free-slot entry.
                            blockerPositions[0][0] = this.posX + bounds[0] + 32 - cameraX;
                            blockerPositions[0][1] = this.posY - cameraY;
                        }
                    }

                    if (this.controller.layer == Game.spriteIds[20] && getFrame() == 4) {
                        // On frame 4 the unit stays awake for timer values up to 20, and at
                        // exactly timer 10 it calls acquireAt on children[0] with its own
                        // position.
                        if (timer <= 20) {
                            markAwake();
                        }

                        if (timer == 10) {
                            children[0].acquireAt(2015, this.posX, this.posY, 0, this);
                        }
                        break;
                    }

                    if (this.controller.layer == Game.spriteIds[20] && getFrame() == 6) {
                        // Touching the player clears flag2 bit 8 on children[1] and skips
                        // markAwake. Otherwise the unit waits for the animation, then stops at
                        // frame 6.
                        if (hitsPoint(player.posX, player.posY)) {
                            children[1].clearFlag2(8);
                            break;
                        }

                        markAwake();
                        Unit unit = this;
                        if (this.controller.isFinished()) {
                            stopAt(6);
                        }
                        break;
                    }

                    // Any other frame keeps the unit awake until its animation finishes, or until
                    // the game is over.
                    if (!this.controller.isFinished() && !Game.isGameOver()) {
                        markAwake();
                    }
                    break;
                }
            case 1:
                Animation anim1;
                if ((anim1 = this.controller).layer == Game.spriteIds[20] && getFrame() == 4) {
                    updateScreen();
                } else {
                    // 绘制时临时换用本单位的帧序号
                    int savedIndex = anim1.layer.getIndex();
                    anim1.layer.setIndex(animTimer);
                    updateScreen();
                    // Units spawned with animTimer 0 therefore draw index 0. Restoring the saved
                    // index leaves the layer as it was for the next reader.
                    anim1.layer.setIndex(savedIndex);
                }
                break;
            default:
                return -1;
        }

        return 1;
    }

}
