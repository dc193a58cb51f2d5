/**
 * Drives one kind of game unit through two handlers that share static globals such as the player,
 * camera position, zoomPercent and the per-level levelStats table. runCommand dispatches on a
 * command code: -1 and -2 set the unit up, 0 runs one tick of a numbered state machine, 1 draws a
 * shadow and health bar, 2 and 3 do per-state cleanup and setup, and the 2000-range codes apply
 * hits. runState handles a trigger-zone unit that counts player.stats[12] down, moves the player
 * onto the unit named by params[8], then counts it back up. Both return 1 for a handled code and
 * -1 otherwise.
 */
final class Unit implements Drawable, Updatable, ArrayLengths {
    static Unit[] playerSlots = new Unit[4];
    private static Unit[] pool = new Unit[4];
    public int flags;
    public int state;
    public int timer;
    public int deltaY;
    private static int[] scratch = new int[150];
    public static int scrollX;
    public static int scrollY;
    private static int[] buffer = new int[5];
    static Unit selected = null;
    private static int lastMode;
    private static boolean paused;
    static int cameraX;
    static int cameraY;
    static Unit player;
    static Unit activeViewport;
    private static int[] boundsA = new int[4];
    private static int[] boundsB = new int[4];
    private static Unit[] allUnits2 = new Unit[250];
    private static Unit[][] layers = new Unit[11][];
    private static int[] laneOffsets = {59, 167, 275};
    Unit target;
    Unit owner;
    private Unit lastTarget;
    int kind;
    int posX;
    int posY;
    private int altitude;
    int velX;
    int velY;
    int accel;
    int accelY;
    int angle;
    int delay;
    int seed = -86065491;
    /**
     * Slots used here: stats[0] counts missiles fired since the last state 4 or 5 setup, stats[1]
     * is a tick counter started by state 13, stats[3] is the cooldown value moved in steps of 25,
     * stats[4] is refilled from levelStats[21] and drained by hits, and stats[5] counts down once
     * per draw.
     */
    int[] stats;
    /**
     * Box as {left, top, right, bottom}; wherever runCommand tests it, equal left and right edges
     * mean no active box, and runState fills it from params[6] and params[7].
     */
    private int[] bounds;
    Unit[] children;
    Animation controller;
    /**
     * Read but not written here: params[7] and params[8] are ids passed to findById, and params[6]
     * is the spawnBurst argument in runCommand and the box width in runState.
     */
    int[] params;
    boolean[] flags3 = new boolean[8];
    private static short[] shortTable;
    /**
     * Base hit amount; runCommand deals a quarter of it at level 100, half of it otherwise, and
     * eight times it for command 2029.
     */
    private static int ammoDelta;
    /**
     * World-to-screen scale in percent; the draw code maps a world offset d to d * zoomPercent /
     * 100 pixels.
     */
    static int zoomPercent;
    static boolean soundOn;
    static boolean debugMode;
    static boolean active;
    static int[] bulletXs;
    private static byte mode;
    static int[] costs;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    public static byte[] spriteData;
    /**
     * Per-level tuning read by index, for example [7] idle ticks, [9] chase ticks, [10] move speed
     * before the << 8 shift, [21] the stats[4] refill and [6] and [22] chase distances.
     */
    public static int[] levelStats;

    /**
     * Returns 1 when cmd is one of the handled codes, even if nothing changes, and -1 for anything
     * else so the caller can tell the command was not recognised.
     */
    private int runCommand(int cmd) {
        switch (cmd) {
            // Sets up sibling units of the same kind: child flags 2, 7, 9 and 10 are cleared, flag
            // 62 is set and child state 6 is given the value 2.
            case -4:
                clearChildFlag(this.kind, 2);
                clearChildFlag(this.kind, 9);
                clearChildFlag(this.kind, 7);
                clearChildFlag(this.kind, 10);
                setChildFlag(this.kind, 62);
                setChildState(this.kind, 6, 2);
                return 1;
            // Setup: extra flag 67108864 is set so that the first state 4 or 5 setup consumes it
            // instead of toggling flag 33554432, and stats[3] starts at 175, the top of its range.
            case -2:
            case -1:
                setExtraFlag(67108864);
                setExtraFlag(536870912);
                setMaxHealth(levelStats[4]);
                // Extra flag 8 also makes every markTarget call below pass 0 instead of a
                // levelStats value and skips the cooldown growth in state 3.
                if (hasExtraFlag(8)) {
                    moveTo(0, 1);
                } else {
                    moveTo(0, 0);
                }
                this.stats[3] = 175;
                setCooldown(this.stats[3]);
                // A param of -1 means there is no linked unit, so that children slot is left as it
                // was.
                if (this.params[7] != -1) {
                    this.children[0] = findById(this.params[7]);
                }
                if (this.params[8] != -1) {
                    this.children[1] = findById(this.params[8]);
                }
                return 1;
            case 0:
                // Per-tick update: physics and the timer advance before the state switch, so every
                // state sees the timer already counting this tick.
                applyPhysics();
                incrementTimer(1);
                switch (this.state) {
                    case 0:
                        // Idle until getTimer() passes levelStats[7], then start chasing.
                        if (getTimer() > levelStats[7]) {
                            changeState(1);
                        }
                        break;
                    case 1: {
                        faceUser(0);
                        // The shake fires only on frames with a non-empty box and only while
                        // lastMode is zero or below.
                        if (this.bounds[0] != this.bounds[2] && lastMode <= 0) {
                            shake(2, 5, false);
                        }
                        // Heads straight for the player at levelStats[10] << 8 per tick; a speed
                        // entry of 3 gives 768.
                        int[] velocity = velocityTowards(levelStats[10] << 8, player.posX, player.posY);
                        this.velX = velocity[0];
                        this.velY = velocity[1];
                        faceTarget(player);
                        int dist = distance(this.posX - player.posX, this.posY - player.posY);
                        // Keeps chasing while the chase time has not run out and the player is
                        // still at least levelStats[22] away; either condition ending stops the
                        // unit and picks the next attack.
                        if (getTimer() <= levelStats[9] && dist >= levelStats[22]) {
                            break;
                        }
                        reset();
                        // Close range picks state 4; otherwise state 2 lines up vertically before
                        // firing.
                        if (dist < levelStats[6]) {
                            changeState(4);
                            break;
                        }
                        changeState(2);
                        break;
                    }
                    case 2: {
                        // The target x is the unit's own posX, so it moves only vertically toward
                        // the player's row.
                        int[] velocity = velocityTowards(levelStats[10] << 8, this.posX, player.posY);
                        this.velX = velocity[0];
                        this.velY = velocity[1];
                        faceTarget(player);
                        int dz = this.posY - player.posY;
                        // Within 20 units vertically counts as lined up: posY 300 against a player
                        // at 285 gives 15, so the unit stops and enters state 5.
                        if (Math.abs(dz) < 20) {
                            reset();
                            changeState(5);
                        }
                        break;
                    }
                    case 3:
                        faceUser(0);
                        // A live box is applied as a hit box and marked with the levelStats[11]
                        // amount; an empty box is reset to all zeros.
                        if (this.bounds[0] != this.bounds[2]) {
                            applyHitBox(this.bounds);
                            if (hasExtraFlag(8)) {
                                markTarget(2012, 0);
                            } else {
                                markTarget(2012, levelStats[11]);
                            }
                        } else {
                            setBounds(0, 0, 0, 0);
                        }
                        // On timer values 1 to 5 stats[3] grows by 25 each tick, so 175 becomes
                        // 300 after those five ticks.
                        if (this.timer >= 1 && this.timer <= 5 && !hasExtraFlag(8)) {
                            this.stats[3] = this.stats[3] + 25;
                            setCooldown(this.stats[3]);
                        }
                        break;
                    case 4:
                        // The shake and sound fire on the single tick where the timer equals
                        // levelStats[16].
                        if (this.timer == levelStats[16]) {
                            shake(levelStats[17], 15, false);
                            Game.playSound(9);
                        }
                        // With extra flag 1 the attack instead opens a repeated hit window: each
                        // live box restarts the timer and sets 16777216, and while getTimer()
                        // stays below 5 the hit is reapplied every tick.
                        if (hasExtraFlag(1)) {
                            faceUser(0);
                            if (this.bounds[0] != this.bounds[2]) {
                                applyHitBox(this.bounds);
                                markTarget(2012, levelStats[12]);
                                acquireAt(2, this.posX, this.posY, 70, Game.sprites[15]);
                                setExtraFlag(16777216);
                                resetTimer(0);
                            }
                            if (hasExtraFlag(16777216)) {
                                if (getTimer() < 5) {
                                    faceUser(0);
                                    if (this.bounds[0] != this.bounds[2]) {
                                        applyHitBox(this.bounds);
                                    }
                                    markTarget(2012, levelStats[12]);
                                    break;
                                }
                                clearExtraFlag(16777216);
                            }
                            break;
                        }
                        faceUser(0);
                        if (this.bounds[0] != this.bounds[2]) {
                            applyHitBox(this.bounds);
                            if (hasExtraFlag(8)) {
                                markTarget(2012, 0);
                            } else {
                                markTarget(2012, levelStats[12]);
                            }
                        }
                        // Ticks 12 to 14 each spawn an effect at a random point inside the current
                        // box.
                        if (this.timer >= 12 && this.timer <= 14) {
                            acquireAt(2, this.posX + Game.random(this.bounds[0], this.bounds[2]), this.posY + Game.random(this.bounds[1], this.bounds[3]), 70, Game.sprites[15]);
                        }
                        break;
                    case 5:
                        if (this.timer == levelStats[18]) {
                            shake(levelStats[19], 15, false);
                            Game.playSound(9);
                        }
                        if (hasExtraFlag(1)) {
                            faceUser(0);
                            if (this.bounds[0] != this.bounds[2]) {
                                // The x spread is 40000 / zoomPercent, which is 400 screen pixels
                                // turned back into world units by the draw scaling: zoomPercent
                                // 100 gives 0 to 400, and 200 gives 0 to 200.
                                Unit lightning = acquire(-8, cameraX + Game.random(0, 40000 / zoomPercent), cameraY, 18, 0, Game.sprites[5]);
                                lightning.setAnim(18);
                                lightning.changeState(5);
                                // 10240 is 40 << 8, the same fixed shift applied to the
                                // levelStats[10] speed.
                                lightning.velY = 10240;
                                lightning.setBounds(0, boxX, boxY, boxW);
                                // stats[0] of the strike is set to a random value from 2440 to
                                // 2600, or to the player's y for the first strike.
                                lightning.stats[0] = Game.random(2440, 2600);
                                lightning.markAwake();
                                // the first strike lands on the player
                                if (!hasExtraFlag(Integer.MIN_VALUE)) {
                                    setExtraFlag(Integer.MIN_VALUE);
                                    lightning.setPosX(player.posX);
                                    lightning.stats[0] = player.posY;
                                }
                            }
                            break;
                        }
                        faceUser(0);
                        if (this.bounds[0] != this.bounds[2]) {
                            applyHitBox(this.bounds);
                            if (hasExtraFlag(8)) {
                                markTarget(2012, 0);
                            } else {
                                markTarget(2012, levelStats[13]);
                            }
                        }
                        faceUser(1);
                        if (this.bounds[0] != this.bounds[2]) {
                            // Fires three pellets from the box's left edge, offset one unit above,
                            // level with and below posY, each linked back to this unit through
                            // children[0].
                            for (int i = -1; i < 2; i++) {
                                Unit pellet = acquire(-8, this.posX + this.bounds[0], this.posY + i, 1, 0, Game.sprites[15]);
                                pellet.changeState(2);
                                pellet.setMirror(hasFlag(1));
                                // 7680 is 30 << 8; a mirrored unit (flag 1) fires toward negative
                                // x.
                                int spd = hasFlag(1) ? -7680 : 7680;
                                pellet.velX = spd;
                                pellet.setBounds(0, boxX, boxY, boxW);
                                pellet.markAwake();
                                pellet.children[0] = this;
                            }
                        }
                        break;
                    case 6:
                        if (getTimer() > levelStats[8]) {
                            changeState(7);
                        }
                        break;
                    case 9:
                        // Acts only on the last animation frame: it returns to state 6 if
                        // getTimer() is still within levelStats[8], otherwise it marks 1073741824
                        // so state 11 is forced into state 3.
                        if (this.controller.frame == this.controller.frameCount() - 1) {
                            if (getTimer() <= levelStats[8]) {
                                changeState(6);
                            } else {
                                setExtraFlag(1073741824);
                                changeState(11);
                            }
                        }
                        faceUser(0);
                        break;
                    case 11:
                        // After levelStats[20] ticks the marked case goes to state 3 and clears
                        // the mark; unmarked, a random draw chooses between 4 and 3.
                        if (this.timer > levelStats[20]) {
                            if (hasExtraFlag(1073741824)) {
                                changeState(3);
                                clearExtraFlag(1073741824);
                            } else {
                                changeState(Game.random(0, 2) == 0 ? 4 : 3);
                            }
                        }
                        faceTarget(player);
                        break;
                    case 14:
                        if (this.timer < 30) {
                            if (this.timer % 4 == 2) {
                                acquireAt(2, this.posX, this.posY, 70, Game.sprites[15]);
                                setExtraFlag(16777216);
                                resetTimer(0);
                            }
                            if (hasExtraFlag(16777216)) {
                                if (getTimer() < 5) {
                                    faceUser(0);
                                    if (this.bounds[0] != this.bounds[2]) {
                                        applyHitBox(this.bounds);
                                    }
                                    markTarget(2012, levelStats[12]);
                                    break;
                                }
                                clearExtraFlag(16777216);
                            }
                            break;
                        }
                        changeState(0);
                        break;
                    default:
                        break;
                }
                // Counter move at level 100 only: when the unit is idle, chasing, lining up or in
                // state 7, and the player is in states 2, 3, 5, 6 or 7 and facing it, the unit
                // jumps to state 11.
                if ((this.state == 0 || this.state == 1 || this.state == 2 || this.state == 7) && getLevel() == 100
                        && (player.state == 2 || player.state == 3 || player.state == 5 || player.state == 6 || player.state == 7)
                        && player.facesPoint(this.posX, this.posY)) {
                    changeState(11);
                }
                // A negative stats[1] keeps this counter stopped; state 13 setup restarts it from
                // 0.
                if (this.stats[1] >= 0) {
                    this.stats[1]++;
                }
                // Runs every tick, after any shake requested by the states above.
                clearShake();
                return 1;
            case 1:
                // Draw: after command 1021, stats[3] climbs back by 25 per draw until it reaches
                // 175, and the flag is cleared on the next draw that finds it there.
                if (hasExtraFlag(268435456)) {
                    if (this.stats[3] < 175) {
                        this.stats[3] = this.stats[3] + 25;
                        setCooldown(this.stats[3]);
                    } else {
                        clearExtraFlag(268435456);
                    }
                }
                Game.graphics.setColor(0);
                // Shadow ellipse: a world offset of 200 at zoomPercent 150 maps to 300, and
                // subtracting 25 and 7 centres the 50 by 15 ellipse on that point.
                int drawX = (this.posX - cameraX) * zoomPercent / 100;
                int drawY = (this.posY - cameraY) * zoomPercent / 100;
                drawX -= 25;
                drawY -= 7;
                Game.fillArc(Game.graphics, drawX, drawY, 50, 15, 0, 360, true);
                if (this.stats[5] > 0) {
                    this.stats[5]--;
                }
                updateScreen();
                // The health bar is skipped in state 10 and once the game reports it is over.
                if (this.state != 10 && !Game.isOver()) {
                    drawX = (this.posX - cameraX) * zoomPercent / 100;
                    hasFlag(1);
                    drawX -= 40;
                    drawY = (this.posY - cameraY) * zoomPercent / 100;
                    drawY -= 100;
                    int fy = Game.sprites[4].sizeOf(8);
                    // Bar width scales health against max health: health 30 of 120 with sizeOf(8)
                    // returning 80 gives 20, and the filled rect is sx + 5 = 25 wide.
                    int sx = getHealth() * fy / getMaxHealth();
                    Game.sprites[4].paint(Game.graphics, 10, 0, drawX, drawY, 0);
                    if (this.stats[3] > 100) {
                        Game.sprites[4].setFrame(0);
                    }
                    Game.fillRect(Game.graphics, drawX, drawY, sx + 5, 10, true);
                    Game.sprites[4].paint(Game.graphics, 11, 0, drawX, drawY, 0);
                    Game.fillRect(Game.graphics, 0, 0, 400, 240, true);
                    Game.sprites[4].setFrame(0);
                }
                return 1;
            case 2:
                // Per-state cleanup: leaving state 5 clears the first-strike mark so the next
                // visit aims at the player again, and leaving state 14 closes any open hit window.
                switch (this.state) {
                    case 5:
                        clearExtraFlag(Integer.MIN_VALUE);
                        break;
                    case 14:
                        clearExtraFlag(16777216);
                        break;
                    default:
                        break;
                }
                return 1;
            case 3:
                // Per-state setup of animations, sounds, spawns and counters.
                switch (this.state) {
                    case 0:
                        setAnim(0);
                        if (hasExtraFlag(8)) {
                            resetTimer(0);
                        } else if (packedCount() == 3) {
                            this.stats[3] = 175;
                            setCooldown(this.stats[3]);
                            this.stats[4] = levelStats[21];
                        } else if (packedCount() == 8) {
                            this.stats[3] = this.stats[3] - 25;
                            setCooldown(this.stats[3]);
                            // Reaching exactly 100, for example after three steps down from 175,
                            // sets the controller's loops to 0.
                            if (this.stats[3] == 100) {
                                this.controller.loops = 0;
                            }
                            this.stats[4] = levelStats[21];
                            this.stats[5] = 10;
                        } else {
                            resetTimer(0);
                        }
                        break;
                    case 1:
                        setAnim(3);
                        if (packedCount() != 3) {
                            resetTimer(0);
                        }
                        break;
                    case 2:
                        setAnim(3);
                        break;
                    case 3:
                        Game.playSound(9);
                        playAnim(9, 0);
                        break;
                    case 4: {
                        Game.playSound(9);
                        // At level 100 flag 33554432 toggles on each entry, except that the flag
                        // set at startup is consumed first: the first entry leaves it off, the
                        // second turns it on, the third turns it off.
                        if (hasExtraFlag(67108864)) {
                            clearExtraFlag(67108864);
                        } else if (getLevel() == 100) {
                            if (hasExtraFlag(33554432)) {
                                clearExtraFlag(33554432);
                            } else {
                                setExtraFlag(33554432);
                            }
                        }
                        int ns = 0;
                        if (hasExtraFlag(33554432) && getLevel() == 100) {
                            ns = 13;
                        } else if (hasExtraFlag(1)) {
                            ns = 14;
                        }
                        // Chooses animation 7 when the random value is even and 6 when odd; ns
                        // picks the second animation argument.
                        int pas = Game.random(0, 5) % 2 == 0 ? 7 : 6;
                        playAnim(pas, ns);
                        // Restarts the per-attack missile count that state 11 setup increments.
                        this.stats[0] = 0;
                        break;
                    }
                    case 5: {
                        Game.playSound(9);
                        if (hasExtraFlag(67108864)) {
                            clearExtraFlag(67108864);
                        } else if (getLevel() == 100) {
                            if (hasExtraFlag(33554432)) {
                                clearExtraFlag(33554432);
                            } else {
                                setExtraFlag(33554432);
                            }
                        }
                        int ns = 0;
                        if (hasExtraFlag(33554432) && getLevel() == 100) {
                            ns = 13;
                        }
                        playAnim(6, ns);
                        this.stats[0] = 0;
                        break;
                    }
                    case 6:
                        setAnim(4);
                        // The 8388608 mark makes this run once per unit; unless flag 16 is set it
                        // clears flag 8 on children[0] when that child is of a different kind.
                        if (!hasExtraFlag(8388608)) {
                            setExtraFlag(8388608);
                            if (!hasExtraFlag(16)) {
                                if (this.children[0] != null && this.children[0].kind != this.kind) {
                                    this.children[0].clearFlag(8);
                                }
                            }
                        }
                        break;
                    case 7:
                        playAnim(10, 11);
                        setExtraFlag(1073741824);
                        break;
                    case 8:
                        Game.playSound(10);
                        playAnim(2, 0);
                        reset();
                        break;
                    case 9:
                        Game.playSound(10);
                        setAnim(5);
                        break;
                    case 10:
                        Game.playSound(10);
                        playAnim(1, 12);
                        // When the unit is finished, all units are cleared and the next level
                        // starts.
                        if (isFinished()) {
                            Game.clearAll();
                            Game.nextLevel();
                        }
                        break;
                    case 11: {
                        Game.playSound(9);
                        setAnim(8);
                        faceTarget(player);
                        // The missile keeps a back link in children[0] and copies the unit's
                        // mirroring; stats[0] counts how many were fired.
                        Unit missile = acquireAt(0, this.posX, this.posY, 209, Game.sprites[15]);
                        missile.children[0] = this;
                        missile.setMirror(hasFlag(1));
                        reset();
                        this.stats[0]++;
                        break;
                    }
                    case 12:
                        if (hasExtraFlag(2)) {
                            // With extra flag 2 a viewport unit is created at this position; flags
                            // 4 and 32 on this unit carry over as 32 and 128 on it.
                            Unit gib = createViewport(-4, 0, 0);
                            gib.flags = 9;
                            gib.setPosition(this.posX, this.posY);
                            gib.altitude = 70;
                            if (hasExtraFlag(4)) {
                                gib.setExtraFlag(32);
                            }
                            if (hasExtraFlag(32)) {
                                gib.setExtraFlag(128);
                            }
                        }
                        // With flag 16 a new unit takes over children[0] as its children[1];
                        // otherwise the linked children of the same kind get flag 8 cleared, the
                        // opposite kind test to state 6.
                        if (hasExtraFlag(16)) {
                            Unit splitNeighbors = acquireAt(6, this.posX, this.posY, 70, Game.sprites[20]);
                            splitNeighbors.children[1] = this.children[0];
                            splitNeighbors.setBounds(-75, -190, 75, 25);
                            splitNeighbors.setCooldown(50);
                        } else {
                            if (this.children[0] != null && this.children[0].kind == this.kind) {
                                this.children[0].clearFlag(8);
                            }
                            if (this.children[1] != null && this.children[1].kind == this.kind) {
                                this.children[1].clearFlag(8);
                            }
                        }
                        spawnBurst(this.params[6], this.posX, this.posY, true);
                        markDone();
                        break;
                    case 13:
                        playAnim(11, 6);
                        // Restarts the stats[1] tick counter that the per-tick update advances
                        // while it is non-negative.
                        this.stats[1] = 0;
                        resetTimer(0);
                        break;
                    case 14:
                        setAnim(0);
                        break;
                    default:
                        break;
                }
                return 1;
            // Accepted with no action so the caller sees 1 instead of -1.
            case 6:
                return 1;
            // Sets the mark that lets each draw raise stats[3] back toward 175, and refills
            // stats[4].
            case 1021:
                setExtraFlag(268435456);
                this.controller.loops = 0;
                this.stats[4] = levelStats[21];
                return 1;
            case 2001:
            case 2002:
            case 2003:
            case 2004:
            case 2005:
            case 2006:
            case 2008:
            case 2009:
            case 2022:
            case 2023:
            case 2024:
            case 2025:
            case 2027:
                // hit events; which states take the hit depends on the level
                if (getLevel() == 100 ? this.state == 13 || this.state == 6 || this.state == 9 : this.state != 8 && this.state != 4 && this.state != 5) {
                    // 2006 is ignored in states 8 and 9, and it clears the 134217728 latch just as
                    // the general hit branch does.
                    if (cmd == 2006) {
                        if (this.state != 9 && this.state != 8) {
                            // While Game.shaking[0] is set, any accepted hit first deals the
                            // unit's whole max health.
                            if (Game.shaking[0]) {
                                damage(-getMaxHealth());
                            }
                            Game.logEvent(cmd);
                            clearExtraFlag(134217728);
                            if (getLevel() == 100) {
                                // With ammoDelta 40 this deals 10 here; the other branch deals 20
                                // and takes the full 40 off stats[4], entering state 8 once
                                // stats[4] reaches zero or below.
                                damage(-(ammoDelta >> 2));
                                changeState(9);
                                Unit missile = acquireAt(3, this.posX, this.posY, 209, Game.sprites[15]);
                                missile.setMirror(hasFlag(1));
                            } else {
                                this.stats[4] -= ammoDelta;
                                damage(-(ammoDelta >> 1));
                                if (this.stats[4] <= 0) {
                                    changeState(8);
                                }
                            }
                        }
                    } else if (cmd == 2003) {
                        // 2003 counts once and then sets the latch, so repeated 2003 hits do
                        // nothing until another hit code clears it.
                        if (!hasExtraFlag(134217728)) {
                            if (Game.shaking[0]) {
                                damage(-getMaxHealth());
                            }
                            Game.logEvent(cmd);
                            setExtraFlag(134217728);
                            if (getLevel() == 100) {
                                damage(-(ammoDelta >> 2));
                                if (this.state != 9) {
                                    changeState(9);
                                }
                                Unit missile = acquireAt(3, this.posX, this.posY, 209, Game.sprites[15]);
                                missile.setMirror(hasFlag(1));
                            } else {
                                this.stats[4] -= ammoDelta;
                                damage(-(ammoDelta >> 1));
                                if (this.stats[4] <= 0) {
                                    changeState(8);
                                }
                            }
                        }
                    } else {
                        if (Game.shaking[0]) {
                            damage(-getMaxHealth());
                        }
                        Game.logEvent(cmd);
                        clearExtraFlag(134217728);
                        if (getLevel() == 100) {
                            damage(-(ammoDelta >> 2));
                            if (this.state != 9) {
                                changeState(9);
                            }
                            Unit missile = acquireAt(3, this.posX, this.posY, 209, Game.sprites[15]);
                            missile.setMirror(hasFlag(1));
                        } else {
                            this.stats[4] -= ammoDelta;
                            damage(-(ammoDelta >> 1));
                            if (this.stats[4] <= 0) {
                                changeState(8);
                            }
                        }
                    }
                    // Any accepted hit that takes health to zero or below ends in state 10.
                    if (getHealth() <= 0) {
                        changeState(10);
                    }
                }
                return 1;
            case 2029:
                // Eight times ammoDelta: 40 gives 320, and it applies in any state.
                damage(-(ammoDelta << 3));
                return 1;
            default:
                return -1;
        }
    }

    /**
     * Handler for the trigger-zone unit; it returns 1 for codes -2, -1, 0 and 6 and -1 for all
     * others.
     */
    private int runState(int state) {
        switch (state) {
            case -2:
            case -1:
                // Setup clears the in-progress mark and starts in state 0.
                clearExtraFlag(Integer.MIN_VALUE);
                changeState(0);
                return 1;
            case 0:
                // The destination unit is looked up by id every tick.
                Unit event = findById(this.params[8]);
                switch (this.state) {
                    case 0:
                        // The trigger needs the destination to exist, the player inside the box,
                        // no transfer in progress, and player.flags equal to 131072.
                        if (event != null && pointInRect(player.posX, player.posY, this.bounds) && !hasExtraFlag(Integer.MIN_VALUE) && player.flags == 131072) {
                            setExtraFlag(Integer.MIN_VALUE);
                            player.moveTo(131072, 20);
                            player.stats[12] = 255;
                            break;
                        }
                        // Each later tick takes 50 off player.stats[12]: 255, 205, 155, 105, 55,
                        // 5, then -45 is clamped to 0 and the unit enters state 1.
                        if (hasExtraFlag(Integer.MIN_VALUE)) {
                            player.stats[12] -= 50;
                            if (player.stats[12] < 0) {
                                player.stats[12] = 0;
                                changeState(1);
                                player.reset();
                                player.setAnim(96);
                                // A viewport unit is created with flags 4 and a fixed state value,
                                // and the camera is recentred before the move.
                                Unit gate = createViewport(-4, 0, 0);
                                gate.flags = 4;
                                gate.state = 459781;
                                resetCameraToCenter();
                                clearExtraFlag(Integer.MIN_VALUE);
                            }
                        }
                        break;
                    case 1:
                        // The sound plays on timer 1, and for ticks below 7 only the camera is
                        // recentred.
                        if (this.timer == 1) {
                            Game.playSound(24);
                        }
                        int nx = event.posX;
                        int ny = event.posY;
                        if (this.timer < 7) {
                            resetCameraToCenter();
                            break;
                        }
                        // Places the player on the destination, copies its mirroring and snaps the
                        // camera before refreshing the active viewport.
                        player.setPosX(nx);
                        player.setPosY(ny);
                        player.setMirror(event.hasFlag(1));
                        buffer[3] = 0;
                        setCameraSnap(3);
                        activeViewport.refresh();
                        changeState(0);
                        // State 2, in this method, is the branch that counts player.stats[12] back
                        // up.
                        event.changeState(2);
                        player.reset();
                        changeState(0);
                        break;
                    case 2:
                        // Counts up by 50: 0, 50, 100, 150, 200, 250, then 300 clamps to 255; the
                        // next tick finds 255 and releases the player.
                        if (player.stats[12] < 255) {
                            player.stats[12] += 50;
                            if (player.stats[12] > 255) {
                                player.stats[12] = 255;
                            }
                            break;
                        }
                        player.reset();
                        player.moveTo(131072, 0);
                        changeState(0);
                        break;
                    default:
                        break;
                }
                return 1;
            case 6:
                // The trigger box starts at 0, 0 and spans params[6] by params[7].
                this.bounds[0] = 0;
                this.bounds[1] = 0;
                this.bounds[2] = this.params[6];
                this.bounds[3] = this.params[7];
                return 1;
            default:
                // Unhandled codes return -1, as in runCommand.
                return -1;
        }
    }
}
