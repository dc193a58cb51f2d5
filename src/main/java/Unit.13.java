/**
 * Represents one scene object (the player, a companion or a trigger area) that carries a position,
 * velocity, a numbered state with a frame timer, and integer params and values read by several
 * command handlers. Each handler takes an integer command code; most return 1 for a code they
 * handle and -1 otherwise, and handleAttackCommand's code 13 returns 0 or 1 from a rectangle test.
 * Trigger areas test the player, a linked unit, the companion or units on list 1 against their
 * bounds, and when one fires it calls acquireAt with code 2011 and itself as source. In
 * handleMoveCommand, code 2011 passes params[10] to params[13] on to the chosen receivers; in
 * handleAttackCommand, it starts a scene transition. Static state is shared by all units: the
 * player and its links slots, closestDistance (which decides which unit holds the grab prompt),
 * and the camera window that restricts updates in gameState 16.
 */
final class Unit implements Drawable, Updatable, ArrayLengths {

    // --- Fields ---

    /** Heads of the unit lists; index 1 is walked by the trigger checks. */
    static Unit[] listHeads = new Unit[4];

    private static Unit[] unitBank = new Unit[4];

    /** Current action mode, compared against values such as 131072, 196608 and 262144. */
    public int actionMode;

    /** Current state of the unit's state machine. */
    public int state;

    /** Frame counter of the current state. */
    public int stateTimer;

    /** Counter compared against params[14] before a trigger fires. */
    public int tickCount;

    private static int[] scratchBuffer = new int[150];

    public static int sharedValue;

    static Unit selectedUnit = null;

    private static boolean globalFlag;

    /** Left edge of the visible screen window in world pixels. */
    static int cameraX;

    /** Top edge of the visible screen window in world pixels. */
    static int cameraY;

    /**
     * Reset to 256 each time a trigger area in mode 1 (params[3] == 1) fires in handleMoveCommand.
     */
    private static int triggerCounter = 256;

    private static int auxValue;

    /** The player's unit. */
    static Unit player;

    /**
     * Its bounds are read without a null check by trigger areas in mode 3, so it has to be set
     * before such an area updates.
     */
    static Unit companion;

    /** Rectangle tested against unit bounds; layout [left, top, right, bottom]. */
    private static int[] testRect = new int[4];

    /** Scratch rectangle for the visible screen window. */
    private static int[] screenRect = new int[4];

    /** Scratch rectangle for a unit's own area. */
    private static int[] boundsRect = new int[4];

    /** All units of the current scene. */
    static Unit[] units = new Unit[96];

    private static int auxCounter;

    /** Extra vertical margin used when testing trigger areas for visibility. */
    private static int verticalMargin;

    /** Next unit in the list. */
    Unit next;

    Unit linkedUnit;

    /** Unit type. */
    int type;

    /** Unit id. */
    int id;

    /** World X coordinate. */
    int x;

    /** World Y coordinate. */
    int y;

    /**
     * Pending command code; motion_type sets it to 70 on every scene unit and on the player, and
     * handleCommandB initialises it from params[7].
     */
    private int nextCommand;

    /** Horizontal velocity. */
    int velX;

    /** Vertical velocity. */
    int velY;

    /** Bit flags; 0x8000000 excludes a unit from trigger checks. */
    int flags;

    /**
     * Copied from params[5] when handleMoveCommand initialises a trigger area.
     */
    int triggerFlags;

    /** Per-unit working values. */
    int[] values;

    /** Bounding rectangle: [left, top, right, bottom]. */
    private int[] bounds;

    /** Linked units; slot 0 is the unit a trigger watches. */
    Unit[] links;

    /**
     * Handlers read its isFinished, speed and sprite; handleCommandA's state 1 waits for it to
     * finish before spawning anything.
     */
    Animation animation;

    /** Per-unit parameters. */
    int[] params;

    boolean[] toggles = new boolean[8];

    private static int[] tempArray;

    static int[] lookupTable;

    private static Unit cachedUnit;

    /**
     * Copied into values[1] as the first cooldown of the ramp that command 1045 starts in
     * handleCommandB.
     */
    private static int rampStart;

    /**
     * Copied into values[2] as the cooldown the ramp heads toward.
     */
    private static int rampEnd;

    /**
     * Copied into values[4] as the ramp's step count; it divides the span, so a value of 0 makes
     * command 1045 throw ArithmeticException.
     */
    private static int rampSteps;

    /** Slot in the player's links that holds the unit the player may grab. */
    public static int targetSlot;

    /** Slot in the player's links that holds the unit the player currently carries. */
    public static int activeSlot;

    /**
     * Player links slot holding the zone area (params[10] == 1024) that currently sets
     * player.values[3].
     */
    private static int zoneSlot;

    /**
     * Player links slot that a mode-1 trigger area with extra flag 32 writes itself into each
     * frame.
     */
    private static int triggerSlot;

    /**
     * When true, the unit in the player's target slot moves an idle player (state 0 or 1) toward
     * itself in handleCommandA.
     */
    private static boolean snapToTarget;

    static boolean featureEnabled;

    static boolean overlayEnabled;

    static boolean extraEnabled;

    static int[] sortedIndices;

    static int[] sortedDepths;

    static int[] spriteX;

    static int[] spriteY;

    static int[] spriteFrames;

    static int[] spriteFlags;

    public static int[] typeTable;

    /** Distance of the unit currently in the player's target slot; 0 when none. */
    private static int closestDistance;

    /**
     * A unit within this distance of the player is always in range; a farther unit is still in
     * range only if both its vertical gap is within verticalRange and its distance is within
     * maxRange.
     */
    private static int grabRange;

    private static int verticalRange;

    private static int maxRange;

    /**
     * Indexed by params[6] in handleCommandB; an entry of -1 stops command 1 from calling
     * updateScreen.
     */
    public static int[] attackTypes;

    /**
     * Left x of the last area that handleBoundsCommand found overlapping the screen.
     */
    private static int visibleLeft;

    /**
     * Right x of that same area, its x plus params[6].
     */
    private static int visibleRight;

    public static byte[] byteData;

    /**
     * Keeps the player from passing through this unit: when the player touches it,
     * the player is pushed back to the unit's edge and stops moving on that axis.
     */
    private void clampToPlayer() {
        // Only acts while the player's point lies inside this unit, and a side is handled only
        // when the tile just past that edge is empty (tileAt returns 0); the position changed is
        // this unit's own x or y, and the player loses velocity on that axis.
        if (contains_point(player.x, player.y)) {
            // Right-hand case: this unit lies to the right of the player and the two are closing
            // in, with the player moving right or this unit moving left.
            if ((player.velX > 0 || velX < 0) && x > player.x) {
                if (Game.tileAt(x + get_nextpathstop_b(), player.y) == 0) {
                    // Snaps only when the player's previous x was short of the edge, so the edge
                    // was crossed this frame; e.g. x 100 with an offset of -10 puts the edge at
                    // 90, and with lastX 88 and player.x 95, x becomes 95 - (-10) = 105, which
                    // puts the edge on the player.
                    if (player.lastX < x + get_nextpathstop_b()) {
                        x = player.x - get_nextpathstop_b();
                    }

                    // velX is zeroed whenever the edge tile is empty, even when no snap was
                    // needed.
                    player.velX = 0;
                }
            } else if ((player.velX < 0 || velX > 0) && x < player.x && Game.tileAt(x + getOffsetRight(), player.y) == 0) {
                if (player.lastX < x + getOffsetRight()) {
                    x = player.x - getOffsetRight();
                }

                player.velX = 0;
            }

            // Vertical cases follow the same pattern: below the player with reloadspeed_b, above
            // with bullet_fire_interval_b, each checked against lastY.
            if ((player.velY > 0 || velY < 0) && y > player.y) {
                if (Game.tileAt(player.x, y + reloadspeed_b()) == 0) {
                    if (player.lastY < y + reloadspeed_b()) {
                        y = player.y - reloadspeed_b();
                    }

                    player.velY = 0;
                }
            } else if ((player.velY < 0 || velY > 0) && y < player.y && Game.tileAt(player.x, y + bullet_fire_interval_b()) == 0) {
                if (player.lastY < y + bullet_fire_interval_b()) {
                    y = player.y - bullet_fire_interval_b();
                }

                player.velY = 0;
            }
        }
    }

    /**
     * Returns true if this Unit is in state 3, 0 or 6.
     */
    private boolean doesn_thit_enemies() {
        return state == 3 || state == 0 || state == 6;
    }

    /**
     * Returns true if this Unit is in state 2, 5 or 8, or has flag 134217728 set.
     */
    private boolean canAct2() {
        return state == 2 || state == 5 || state == 8 || hasFlag(134217728);
    }

    /**
     * Returns true if this Unit hits the other unit's position; units with extra flag 2048
     * are also hit at their position shifted 40 pixels right and down.
     */
    private boolean canReach(Unit other) {
        return other.hasExtraFlag(2048) ? this.hitsPoint(other.x, other.y) || this.hitsPoint(other.x - -40, other.y - -40) : this.hitsPoint(other.x, other.y);
    }

    /**
     * Drives a unit that can become the player's grab target: -4 loads animation 11, -2/-1 reset
     * it, 0 runs range checks and per-state timing, 1 draws, and 3 stops it according to its
     * state. Codes 2 and 6 are accepted as no-ops.
     */
    private int handleCommandA(int cmd) {
        switch (cmd) {
            case -4 -> Unit.loadAnimation(this.type, 11);
            case -2, -1 -> {
                // The reset drops the shared closestDistance to 0, so the next in-range unit can
                // claim the target slot as though it were free.
                this.nextCommand = 70;
                closestDistance = 0;
                this.setActive(0);
                this.setBoundsArray(this.bounds);
                this.isPathBlocked(0);
            }
            case 0 -> {
                // trackUnit is skipped while the player has extra flag 2, which this method sets
                // when it snaps the player toward a target.
                if (!player.hasExtraFlag(2)) {
                    this.trackUnit(player);
                }

                switch (this.state) {
                    case 0 -> {
                        int dist;
                        // Out of range means dist > grabRange and either the vertical gap >
                        // verticalRange or dist > maxRange; e.g. with 20, 10 and 40, a unit at
                        // distance 30 with a vertical gap of 5 still counts as in range.
                        if ((dist = distance(this.x - player.x, this.y - player.y)) > grabRange && (Math.abs(this.y - player.y) > verticalRange || dist > maxRange)) {
                            // Only the unit that holds the slot releases it, so leaving range
                            // never clears another unit's claim.
                            if (player.links[targetSlot] == this) {
                                player.links[targetSlot] = null;
                                closestDistance = 0;
                                Game.hidePrompt();
                                this.motion_type(false);
                            }
                        } else {
                            // While the player is in state 22 the prompt is hidden and the slot is
                            // left as it is.
                            if (player.state == 22) {
                                Game.hidePrompt();
                            } else if (closestDistance == 0 && player.links[targetSlot] == null || closestDistance != 0 && player.links[targetSlot] != null && dist < closestDistance || Game.activePrompt == -1) {
                                player.links[targetSlot] = this;
                                closestDistance = dist;
                                Game.showPrompt(0, 0, 0);
                            }

                            // The snap applies only to the current target and only while the
                            // player is in state 0 or 1; the extra flag 2 it sets then suppresses
                            // trackUnit on later frames.
                            if (snapToTarget && player.links[targetSlot] == this && (player.state == 1 || player.state == 0)) {
                                int targetX = this.x;
                                if (Game.tileAt(this.x, this.y + 1) != 0) {
                                    targetX = this.x;
                                }

                                player.setTarget(targetX, this.y + 1);
                                player.setExtraFlag(2);
                                // params[8] is a unit id with -1 meaning none; any other value is
                                // dereferenced straight away, so it is expected to resolve.
                                if (this.params[8] != -1) {
                                    Unit.findById(this.params[8]).clearFlag2(8);
                                }
                            }
                        }
                    }
                    case 1 -> {
                        // State 1 waits for the animation to end, then spawns params[6] as an
                        // effect under extra flag 1 and params[7] as a wave under extra flag 2,
                        // both at the unit's position.
                        if (this.animation.isFinished()) {
                            if (this.hasExtraFlag(1)) {
                                spawnEffect(this.params[6], this.x, this.y, false);
                            }

                            if (this.hasExtraFlag(2)) {
                                spawnWave(this.params[7], this.x, this.y);
                            }

                            this.isPathBlocked(2);
                        }
                    }
                    case 2 -> {
                        // State 2 lasts until stateTimer passes 15; state 4 lasts until it passes
                        // 5.
                        if (this.stateTimer > 15) {
                            this.isPathBlocked(3);
                        }
                    }
                    case 4 -> {
                        if (this.stateTimer > 5) {
                            this.isPathBlocked(0);
                        }
                    }
                    case 5 -> {
                        this.motion_type(false);
                    }
                }
            }
            case 1 -> {
                // In state 2, updateScreen runs on every frame for timer values up to 8 and
                // afterwards only on even values, e.g. 10 and 12 but not 11; state 5 is never
                // drawn here.
                if (this.state == 2) {
                    if (this.stateTimer <= 8) {
                        this.updateScreen();
                    } else if (this.stateTimer > 8 && this.stateTimer % 2 == 0) {
                        this.updateScreen();
                    }
                } else if (this.state != 5) {
                    this.updateScreen();
                }
            }
            case 2, 6 -> {
            }
            case 3 -> {
                switch (this.state) {
                    case 0 -> this.stopAt(0);
                    case 1 -> {
                        Game.playEffect(18);
                        this.moveIfChanged(1, 2);
                    }
                    case 2 -> this.stopAt(2);
                    // State 3 finishes the unit, and if it holds the player's target slot it frees
                    // the slot and hides the prompt so another unit can take it.
                    case 3 -> {
                        this.motion_type(false);
                        this.markDone();
                        if (player.links[targetSlot] == this) {
                            Game.hidePrompt();
                            player.links[targetSlot] = null;
                            closestDistance = 0;
                        }
                    }
                    case 4 -> this.stopAt(0);
                    // State 5 also gets flag 8 after stopping.
                    case 5 -> {
                        this.motion_type(false);
                        this.stopAt(0);
                        this.setFlag(8);
                    }
                }
            }
            default -> {
                return -1;
            }
        }

        return 1;
    }

    /**
     * Sets the pending command of every unit in the scene and of the player to 70.
     */
    private void motion_type(boolean unused) {
        int index = 0;

        while (index < units.length) {
            if (units[index] != null) {
                units[index].nextCommand = 70;
            }

            ++index;
        }

        // Set separately, so the player gets 70 whether or not it appears in units.
        player.nextCommand = 70;
    }

    /**
     * Drives a unit whose cooldown and animation speed come from params and from an optional
     * linear ramp. Codes 0, 2, 3 and 6 are accepted as no-ops, and unknown codes return -1.
     */
    private int handleCommandB(int cmd) {
        switch (cmd) {
            case -4 -> {
                Unit.loadResources(this.type, 6, 0);
                Unit.loadAnimation(this.type, 10);
            }
            case -2, -1 -> {
                // On init, params[8] becomes the base cooldown, kept in values[0] and applied, and
                // params[7] becomes the pending command.
                this.values[0] = this.params[8];
                this.setCooldown(this.values[0]);
                this.nextCommand = this.params[7];
                // In stages 6 and 7, a unit drawn with sprites[7] starts at animation speed 1.
                if ((Game.stage == 6 || Game.stage == 7) && this.animation.sprite == Game.sprites[7]) {
                    this.animation.speed = 1;
                }
            }
            case 0, 2, 3, 6 -> {
            }
            case 1 -> {
                // A positive params[9] sets the animation speed every frame; 0 or less leaves it
                // unchanged.
                if (this.params[9] > 0) {
                    this.animation.speed = this.params[9];
                }

                // While the ramp runs, each frame increments values[5] and sets the cooldown to
                // values[1] + values[5] * values[3]; e.g. start 10, end 30 and 4 steps give a step
                // of 5 and cooldowns 15, 20, 25 and 30, and the fifth frame clears flag 1024.
                if (this.hasExtraFlag(1024)) {
                    this.values[5]++;
                    if (this.values[5] <= this.values[4]) {
                        this.setCooldown(this.values[1] + this.values[5] * this.values[3]);
                    } else {
                        this.clearExtraFlag(1024);
                    }
                }

                if (Unit.attackTypes[this.params[6]] != -1) {
                    this.updateScreen();
                }
            }
            // A ramp already in progress is not restarted. The step uses integer division, so 10
            // to 20 over 3 steps gives a step of 3 and ends at 19.
            case 1045 -> {
                if (!this.hasExtraFlag(1024)) {
                    this.setExtraFlag(1024);
                    this.values[5] = 0;
                    this.values[1] = rampStart;
                    this.values[2] = rampEnd;
                    this.values[4] = rampSteps;

                    this.values[3] = (this.values[2] - this.values[1]) / this.values[4];
                }
            }
            default -> {
                return -1;
            }
        }

        return 1;
    }

    /**
     * Records the horizontal extent of this unit's area while it is on screen.
     */
    private int handleBoundsCommand(int cmd) {
        switch (cmd) {
            case 0 -> {
                boundsRect[0] = this.x;
                boundsRect[1] = this.y;
                // The area spans params[6] by params[7] pixels from the unit's position.
                boundsRect[2] = this.x + this.params[6];
                boundsRect[3] = this.y + this.params[7];
                int[] rect;
                boolean visible;
                if ((rect = boundsRect) == null) {
                    visible = false;
                } else {
                    // The screen window is a fixed 400 by 240 pixels from the camera; e.g. camera
                    // (100, 50) gives [100, 50, 500, 290].
                    screenRect[0] = cameraX;
                    screenRect[1] = cameraY;
                    screenRect[2] = screenRect[0] + 400;
                    screenRect[3] = screenRect[1] + 240;
                    visible = Unit.rectsOverlap(screenRect, rect);
                }

                // An off-screen area leaves visibleLeft and visibleRight at their previous values.
                if (visible) {
                    visibleLeft = this.x;
                    visibleRight = this.x + this.params[6];
                }

                return 1;
            }
            default -> {
                return -1;
            }
        }
    }

    /**
     * Drives a trigger area that starts a scene transition when it fires. While gameState is 16,
     * every code, -4 included, returns -1 unless the area at (params[1], params[2]) with size
     * params[6] by params[7] overlaps the screen.
     */
    private int handleAttackCommand(int cmd) {
        if (Game.gameState == 16 && !Unit.overlaps(this.params[1], this.params[2], this.params[6], this.params[7], true, true, 0, 0)) {
            return -1;
        } else if (cmd == -4) {
            Unit.loadResources(this.type, 0, 1);
            Unit.loadImages(this.type, 16);
            // -4 loads resources and images but still reports -1.
            return -1;
        } else {
            if (cmd == 2011) {
                // For id 356 in stage 0 or id 1876 in stage 3, a unit the player carries while in
                // state 10 gets flag 16 before the transition.
                if ((this.id == 356 && Game.stage == 0 || this.id == 1876 && Game.stage == 3) && player.state == 10 && player.links[Unit.activeSlot] != null) {
                    player.links[Unit.activeSlot].setFlag(16);
                }

                // Extra flags set up the transition: 1 runs prepareTransition first, 2 and 4 are
                // passed as the fade-out and fade-in arguments, a clear 8 requests a restart, and
                // 64 is copied into Game.pauseFlag.
                boolean prepare = this.hasExtraFlag(1);
                boolean fadeOut = this.hasExtraFlag(2);
                Game.pauseFlag = this.hasExtraFlag(64);
                if (prepare) {
                    Game.prepareTransition();
                }

                boolean fadeIn = this.hasExtraFlag(4);
                boolean restart = !this.hasExtraFlag(8);
                // params[9] is the id of the scene to look up.
                Game.startTransition(Game.findScene(this.params[9]), fadeOut, fadeIn, restart);
                boolean stayActive = false;
                // Extra flag 16 keeps the area alive through isPathBlocked(2); without it the area
                // is marked done.
                if (stayActive = this.hasExtraFlag(16)) {
                    this.isPathBlocked(2);
                } else {
                    this.markDone();
                }

                return 1;
            } else {
                if (cmd == -1) {
                    this.setFlag(16);
                    // The watched unit is bound once: the unit with id params[8] when it is
                    // positive, otherwise the player; a link that is already set is kept.
                    if (this.links[0] == null) {
                        if (this.params[8] > 0) {
                            this.links[0] = Unit.findById(this.params[8]);
                        } else {
                            this.links[0] = player;
                        }
                    }

                    this.setFlag(16);
                    // Units with flag 134217728 skip isPathBlocked(0) here.
                    if (!this.hasFlag(134217728)) {
                        this.isPathBlocked(0);
                    }

                    return 1;
                } else if (cmd == 6) {
                    this.bounds[0] = 0;
                    this.bounds[1] = 0;
                    this.bounds[2] = this.params[6];
                    this.bounds[3] = this.params[7];
                    return 1;
                } else if (cmd == 13) {
                    // Returns 1 when testRect overlaps this area's bounds or, if one is linked,
                    // the watched unit's bounds, and 0 otherwise.
                    return !Unit.rectsOverlap(testRect, this.bounds) && (this.links[0] == null || !Unit.rectsOverlap(testRect, this.links[0].bounds)) ? 0 : 1;
                } else if (cmd == 0) {
                    Unit target = this.links[0];
                    // params[8] <= 0 always watches the player, even when links[0] was set to
                    // something else.
                    if (this.params[8] <= 0) {
                        target = player;
                    }

                    switch (this.state) {
                        case 0 -> {
                            boolean triggered = false;
                            // No trigger mode is checked while Game.isBusy() is true.
                            if (!Game.isBusy()) {
                                // params[3] picks the mode: 0 overlaps the target's bounds, 1 runs
                                // shouldAttack every 5 frames, 2 tests the target's point
                                // (switched to the carried unit while the player is in state 10),
                                // and 3 overlaps the companion's bounds.
                                switch (this.params[3]) {
                                    case 0 -> {
                                        if (Unit.rectsOverlap(target.bounds, this.bounds)) {
                                            triggered = true;
                                        }
                                    }
                                    case 1 -> {
                                        if (this.stateTimer >= 5) {
                                            triggered = this.shouldAttack(target);
                                            this.stateTimer = 0;
                                        }
                                    }
                                    case 2 -> {
                                        if (target == player && player.state == 10 && player.links[Unit.activeSlot] != null) {
                                            target = player.links[Unit.activeSlot];
                                        }

                                        triggered = pointInRect(target.x, target.y, this.bounds);
                                        // Extra flag 32 limits mode 2 to player action mode
                                        // 131072.
                                        if (this.hasExtraFlag(32) && player.actionMode != 131072) {
                                            triggered = false;
                                        }
                                    }
                                    case 3 -> {
                                        if (Unit.rectsOverlap(companion.bounds, this.bounds)) {
                                            triggered = true;
                                        }
                                    }
                                }

                                if (triggered) {
                                    // Firing calls acquireAt with code 2011 and this unit as
                                    // source; 2011 is the code this handler answers by starting
                                    // the transition.
                                    this.acquireAt(2011, 0, 0, 0, this);
                                }
                            }
                        }
                        // State 2 goes back to isPathBlocked(0) once the target's bounds no longer
                        // overlap the area.
                        case 2 -> {
                            if (!Unit.rectsOverlap(target.bounds, this.bounds)) {
                                this.isPathBlocked(0);
                            }
                        }
                    }

                    return 1;
                } else {
                    return -1;
                }
            }
        }
    }

    /**
     * Decides whether a trigger fires. With extra flag 4 set, it fires only when no
     * relevant unit from list 1 stands inside this unit's bounds; otherwise it fires
     * when the given unit has flag 134217728 set.
     */
    private boolean shouldAttack(Unit target) {
        // Player state 101 blocks every trigger.
        if (player.state != 101) {
            if (this.hasExtraFlag(4)) {
                for (Unit other = listHeads[1]; other != null; other = other.next) {
                    // With extra flag 16, only enabled type-21 units block. Without it, units of
                    // the listed types block when their 0x8000000 flag is clear, and any other
                    // unit blocks only if it is an enabled type 21. The point tested is params[1],
                    // params[2], not x, y.
                    if (this.hasExtraFlag(16)) {
                        if (other.type == 21 && !other.isDisabled() && pointInRect(other.params[1], other.params[2], this.bounds)) {
                            return false;
                        }
                    } else if (other.type != 1 && other.type != 6 && other.type != 20 && other.type != 27 && other.type != 31 && other.type != 32 && other.type != 35 && other.type != 15) {
                        if (other.type == 21 && !other.isDisabled() && pointInRect(other.params[1], other.params[2], this.bounds)) {
                            return false;
                        }
                    } else if ((other.flags & 0x8000000) == 0 && pointInRect(other.params[1], other.params[2], this.bounds)) {
                        return false;
                    }
                }

                return true;
            } else {
                return target.hasFlag(134217728);
            }
        } else {
            return false;
        }
    }

    /**
     * Same check as shouldAttack, except that without extra flag 16 a grounded unit blocks when it
     * lacks flag 134217728 and has non-zero health, and any other unit blocks only if it is an
     * enabled type 21.
     */
    private boolean shouldAttackLeader(Unit target) {
        if (player.state != 101) {
            if (this.hasExtraFlag(4)) {
                for (Unit other = listHeads[1]; other != null; other = other.next) {
                    if (this.hasExtraFlag(16)) {
                        if (other.type == 21 && !other.isDisabled() && pointInRect(other.params[1], other.params[2], this.bounds)) {
                            return false;
                        }
                    } else if (other.isGrounded()) {
                        if (!other.hasFlag(134217728) && other.getHealth() != 0 && pointInRect(other.params[1], other.params[2], this.bounds)) {
                            return false;
                        }
                    } else if (other.type == 21 && !other.isDisabled() && pointInRect(other.params[1], other.params[2], this.bounds)) {
                        return false;
                    }
                }

                return true;
            } else {
                return target.hasFlag(134217728);
            }
        } else {
            return false;
        }
    }

    /**
     * Drives a general trigger area: -1/-2 bind the watched unit, 0 updates zone tracking and
     * checks the trigger mode, 6 resets the bounds, and 2011 passes params[10] to params[13]
     * through acquireAt to one or more receivers.
     */
    private int handleMoveCommand(int cmd) {
        if (Game.gameState == 16) {
            boolean visible;
            // Modes 1 and 4 test visibility with verticalMargin added, so they keep running a
            // little above and below the screen.
            if (this.params[3] != 4 && this.params[3] != 1) {
                visible = Unit.overlaps(this.params[1], this.params[2], this.params[6], this.params[7], true, true, 0, 0);
            } else {
                visible = Unit.overlaps(this.params[1], this.params[2], this.params[6], this.params[7], true, true, 0, verticalMargin);
            }

            if (!visible) {
                return -1;
            }
        }

        switch (cmd) {
            case -4 -> {
                Unit.loadResources(this.type, 0, 1);
            }
            case -2, -1 -> {
                this.triggerFlags = this.params[5];
                if (this.links[0] == null) {
                    if (this.params[8] > 0) {
                        this.links[0] = Unit.findById(this.params[8]);
                    } else {
                        this.links[0] = player;
                    }
                }

                if (!this.hasFlag(134217728)) {
                    this.isPathBlocked(0);
                }
            }
            case 0 -> {
                // Zone mode: while the player's point lies strictly inside the bounds in action
                // mode 262144, the area takes zoneSlot and writes params[12] into player.values[3]
                // if that holds 0 or a value not smaller; e.g. with 5 stored, a zone with 3
                // replaces it but one with 8 does not. Leaving the zone clears both, but only for
                // the area that holds the slot.
                if (this.params[10] == 1024) {
                    if (player.x < this.bounds[2] && player.x > this.bounds[0] && player.y < this.bounds[3] && player.y > this.bounds[1] && (player.values[3] >= this.params[12] || player.values[3] == 0) && player.actionMode == 262144) {
                        player.values[3] = this.params[12];
                        player.links[zoneSlot] = this;
                    } else if (player.links[zoneSlot] == this) {
                        player.values[3] = 0;
                        player.links[zoneSlot] = null;
                    }
                }

                switch (this.state) {
                    case 0 -> {
                        Unit target = this.links[0];
                        if (this.params[8] <= 0) {
                            target = player;
                        }

                        boolean triggered = false;
                        switch (this.params[3]) {
                            case 0, 2 -> {
                                if (target == player && player.state == 10 && player.links[Unit.activeSlot] != null) {
                                    target = player.links[Unit.activeSlot];
                                }

                                triggered = pointInRect(target.x, target.y, this.bounds);
                                // Action mode 196608 suppresses modes 0 and 2.
                                if (player.actionMode == 196608) {
                                    triggered = false;
                                }

                                // If the area does not fire but is the player's grab target, the
                                // player's extra flag 128 is cleared and the prompt hidden.
                                if (!triggered && player.links[targetSlot] == this) {
                                    player.clearExtraFlag(128);
                                    Game.hidePrompt();
                                }
                            }
                            case 1 -> {
                                // With extra flag 32, mode 1 writes itself into the player's
                                // triggerSlot every frame, whether or not it fires.
                                if (this.hasExtraFlag(32)) {
                                    player.links[triggerSlot] = this;
                                }

                                if (this.stateTimer >= 5) {
                                    triggered = this.shouldAttack(target);
                                    this.stateTimer = 0;
                                }
                            }
                            case 3 -> {
                                if (Unit.rectsOverlap(companion.bounds, this.bounds)) {
                                    triggered = true;
                                }
                            }
                            case 4 -> {
                                // Mode 4 counts list-1 units of the listed types without flag
                                // 134217728 whose (params[1], params[2]) lies inside the bounds,
                                // edges included, and fires when the count is at most params[11];
                                // e.g. params[11] of 0 fires only once the area is empty.
                                int count = 0;

                                for (Unit other = listHeads[1]; other != null; other = other.next) {
                                    if ((other.flags & 134217728) == 0 && (other.type == 1 || other.type == 6 || other.type == 20 || other.type == 27 || other.type == 31 || other.type == 32 || other.type == 35 || other.type == 15)) {
                                        boolean inside = this.bounds != null && other.params[1] >= this.bounds[0] && other.params[1] <= this.bounds[2] && other.params[2] >= this.bounds[1] && other.params[2] <= this.bounds[3];
                                        if (inside) {
                                            ++count;
                                        }
                                    }
                                }

                                if (count <= this.params[11]) {
                                    triggered = true;
                                }
                            }
                        }

                        if (triggered) {
                            // A type-7 area with a positive params[14] and params[10] other than
                            // 1036 and 1028 goes to isPathBlocked(1) instead; state 1 then waits
                            // for tickCount to reach params[14] before sending 2011.
                            if (this.type == 7 && this.params[10] != 1036 && this.params[10] != 1028 && this.params[14] > 0) {
                                this.isPathBlocked(1);
                            } else {
                                this.acquireAt(2011, 0, 0, 0, this);
                            }

                            if (this.params[3] == 1) {
                                triggerCounter = 256;
                            }
                        }
                    }
                    case 1 -> {
                        if (this.tickCount >= this.params[14]) {
                            this.acquireAt(2011, 0, 0, 0, this);
                        }
                    }
                }
            }
            case 6 -> {
                this.bounds[0] = 0;
                this.bounds[1] = 0;
                this.bounds[2] = this.params[6];
                this.bounds[3] = this.params[7];
            }
            case 2011 -> {
                boolean stayActive;
                // Extra flag 1 keeps the area active through isPathBlocked(0); otherwise it is
                // marked done before the receivers are notified.
                if (stayActive = this.hasExtraFlag(1)) {
                    this.isPathBlocked(0);
                } else {
                    this.markDone();
                }

                Unit receiver = null;
                // Type 7 notifies the unit with id params[9], or the player when params[9] <= 0,
                // and falls back to links[0] when the lookup returns null.
                if (this.type == 7) {
                    if (this.params[9] <= 0) {
                        receiver = player;
                    } else {
                        receiver = Unit.findById(this.params[9]);
                    }

                    if (receiver == null) {
                        receiver = this.links[0];
                    }
                }

                // Type 13 looks up params[9] with no fallback; other types have no single
                // receiver.
                if (this.type == 13) {
                    receiver = Unit.findById(this.params[9]);
                }

                // Extra flag 8 replaces all receivers with every list-1 unit that lacks flag
                // 134217728 and whose x, y lies inside the bounds.
                if (this.hasExtraFlag(8)) {
                    for (Unit other = listHeads[1]; other != null; other = other.next) {
                        if (!other.hasFlag(134217728) && Unit.pointInRect(other.x, other.y, this.bounds)) {
                            other.acquireAt(this.params[10], this.params[11], this.params[12], this.params[13], this);
                        }
                    }
                } else {
                    if (receiver != null) {
                        receiver.acquireAt(this.params[10], this.params[11], this.params[12], this.params[13], this);
                    }

                    if (this.type == 13) {
                        // Type 13 also notifies up to four more units whose ids are in params[14]
                        // to params[17], skipping lookups that return null.
                        for (int slot = 0; slot < 4; ++slot) {
                            Unit extra;
                            if ((extra = Unit.findById(this.params[slot + 14])) != null) {
                                extra.acquireAt(this.params[10], this.params[11], this.params[12], this.params[13], this);
                            }
                        }
                    }
                }
            }
            default -> {
                return -1;
            }
        }

        return 1;
    }

    /**
     * Returns true if the 400x240 screen window at (cameraX, cameraY), widened vertically by
     * marginY, overlaps the rectangle at (left, top) of the given width and height.
     */
    private static boolean overlaps(int left, int top, int width, int height, boolean checkX, boolean checkY, int marginX, int marginY) {
        checkX = Unit.cameraX <= left + width && Unit.cameraX + 400 >= left;
        // Half of marginY widens the window upward and all of it downward, edges inclusive; e.g.
        // cameraY 100 and marginY 40 accept areas whose vertical span reaches anywhere from 80 to
        // 380.
        checkY = Unit.cameraY - (marginY >> 1) <= top + height && Unit.cameraY + 240 + marginY >= top;
        return checkX && checkY;
    }
}
