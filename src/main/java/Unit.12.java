/**
 * Runs game units through numbered events; two handlers are shown here, one for collectible
 * pickups and one for units that take hits and drop pickups when their health runs out. Each
 * handler returns -1 if screen type 16 fails an overlap test or the event is not listed, and
 * otherwise returns 1. Event 0 advances the current state using timer, event 1 draws, and event 3
 * switches on state to pick frames through stopAt or moveIfChanged, play sounds, credit the player
 * or call markDone. Drops flow from spawnBurst, rollDrop and spawnWave into spawnPickup; the
 * pickup it sets up then flies to the player or the camera point and pays out on arrival. The
 * handlers share static state through player, allUnits, cameraX/cameraY and dropChances, and
 * resolveMovement pushes other units out of a blocking unit's box.
 */
final class Unit implements Drawable, Updatable, ArrayLengths
{
    static Unit[] playerSlots = new Unit[4];
    private static Unit[] pool = new Unit[4];
    public int flags;
    public int state;
    /**
     * Compared against tick counts such as 2 to 8, 45 and 75 in the state logic below, so it is
     * expected to count ticks spent in the current state.
     */
    public int timer;
    public static int scrollX;
    public static int scrollY;
    static Unit selected = null;
    private static boolean paused;
    static int cameraX;
    static int cameraY;
    static Unit player;
    private static int[] boundsA = new int[4];
    private static int[] boundsB = new int[4];
    /**
     * Scanned in full by handleSpecial on event 0, which skips null entries, so the 96 slots need
     * not all be filled.
     */
    static Unit[] allUnits = new Unit[96];
    private static int currentScreen;
    Unit target;
    Unit owner;
    int kind;
    int posX;
    int posY;
    /**
     * Set to 69, 70 or 71 by the two handlers: pickups start at 71 and drop to 70 on entering
     * state 2, and the 2048 type in handleSpecial switches between 69 and 71 by the player's
     * position.
     */
    private int altitude;
    /**
     * Fixed point with 8 fractional bits relative to posX and posY: resolveMovement adds velY >> 8
     * to posY to look one step ahead, so 256 equals one position unit.
     */
    int velX;
    int velY;
    int accel;
    int accelY;
    int angle;
    int delay;
    int seed = -86065491;
    /**
     * For a bouncing pickup, stats[0] holds the ground y recorded at setup, where the bounce
     * lands; heal pickups raise the player's stats[1] by the same amount as its health.
     */
    int[] stats;
    private int[] bounds;
    Animation controller;
    /**
     * Indices read here: [1] and [2] feed the screen-type-16 overlap test, [3] is a pickup's state
     * 1 resting frame, [6] is the heal marker for pickups and the frameOffsets index in
     * handleSpecial, [7] is starting health, [8] is the spawnBurst count and [9] the spawnWave
     * amount.
     */
    int[] params;
    boolean[] flags3 = new boolean[8];
    private static short[] shortTable;
    private static short[] clipTable;
    /**
     * Amount passed, negated, to damage on a hit while Game.enabled[0] is false.
     */
    private static int ammoDelta;
    static boolean soundOn;
    static boolean debugMode;
    static boolean active;
    static int[] bulletXs;
    static int[] soundIds;
    /**
     * Written by rollDrop: [1] and [0] are the lower and upper bounds of the drop amount in tens,
     * and [2] is the percent threshold for the roll; all three are zero when no drop may happen.
     */
    private static int[] dropChances;
    /**
     * An entry of -1 at a unit's params[6] stops handleSpecial from drawing that unit.
     */
    public static int[] frameOffsets;
    public static int[] attackTypes;
    public static int[] animIndexes;
    public static byte[] spriteData;

    /**
     * Handles events for the pickups that spawnPickup spawns. Extra flag 2048 makes the
     * pickup heal the player instead of adding resources, and flag 1024 marks the large variant.
     * The isPathBlocked arguments used here match the state cases under event 0.
     */
    private int handleCommand2(final int event) {
        // Stays true unless screen type 16 calls for the overlap test with params[1] and
        // params[2]; a false result skips the event entirely and returns -1.
        boolean overlaps = true;
        if (Game.screenType == 16) {
            overlaps = this.overlaps(this.params[1], this.params[2], 0, 0, true, true, 0, 0);
        }
        if (!overlaps) {
            return -1;
        }
        switch (event) {
            case -4: {
                this.sendCommand(this.kind, 1, 0);
                this.queueCommand(this.kind, 9);
                break;
            }
            case -2:
            // Setup: with extra flag 1, params[6] == 1 marks a heal pickup and frame 0 marks a
            // large one, and the pickup starts with isPathBlocked(1); without the flag it records
            // its current y in stats[0] as the ground to land on and starts with isPathBlocked(0),
            // the bounce case.
            case -1: {
                if (this.hasExtraFlag(1)) {
                    if (this.params[6] == 1) {
                        this.controller.direction = 1;
                        this.setExtraFlag(2048);
                    }
                    if (this.getFrame() == 0) {
                        this.setExtraFlag(1024);
                    }
                    this.isPathBlocked(1);
                }
                else {
                    this.stats[0] = this.posY;
                    this.isPathBlocked(0);
                }
                // Each pickup starts at altitude 71, which the state 2 branch of event 3 lowers to
                // 70.
                this.altitude = 71;
                break;
            }
            case 0: {
                // Heal pickups are made to face direction 1 on every tick, the same value
                // spawnPickup gives them.
                if (this.hasExtraFlag(2048)) {
                    this.controller.direction = 1;
                }
                switch (this.state) {
                    case 0: {
                        // During the bounce, a player in state 10 moves the pickup to the state 3
                        // flight from timer 1 on.
                        if (this.timer >= 1 && Unit.player.state == 10) {
                            this.isPathBlocked(3);
                        }
                        // Timers 2 to 6 script the bounce: velY becomes -5632, -4608, 0, 3584 and
                        // 4608 (-22, -18, 0, 14 and 18 times 256), so the pickup rises and then
                        // falls; between those ticks the last value set is kept.
                        if (this.timer == 2) {
                            this.velY = -22 << 8;
                        }
                        if (this.timer == 3) {
                            this.velY = -18 << 8;
                        }
                        if (this.timer == 4) {
                            this.velY = 0;
                        }
                        if (this.timer == 5) {
                            this.velY = 14 << 8;
                        }
                        if (this.timer == 6) {
                            this.velY = 18 << 8;
                        }
                        this.advance();
                        if (this.hasFlag(536870912)) {
                            this.markAwake();
                        }
                        // The bounce goes on while timer is below 8 and posY is still above the
                        // ground y in stats[0]. From timer 8 it lands wherever it is: y snaps back
                        // to stats[0] and the pickup moves on with isPathBlocked(2).
                        if (this.timer < 8 && this.posY < this.stats[0]) {
                            break;
                        }
                        this.setMapYAndSnap(this.stats[0]);
                        this.isPathBlocked(2);
                        break;
                    }
                    case 1: {
                        // The box runs from -75 to 75 in x and from -190 to 25 in y and is set
                        // again on each tick. When it holds the player's position, heal pickups go
                        // on with 4 and resource pickups with 3.
                        this.setBounds(-75, -190, 75, 25);
                        if (this.hitsPoint(Unit.player.posX, Unit.player.posY)) {
                            if (this.hasExtraFlag(2048)) {
                                this.isPathBlocked(4);
                            }
                            else {
                                this.isPathBlocked(3);
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (this.hasFlag(536870912)) {
                            this.markAwake();
                        }
                        // A player within 100 by hypotApprox starts the flight (3). Otherwise a
                        // heal pickup waits until timer 75 and leaves with 5, while a resource
                        // pickup starts its flight anyway at timer 45.
                        if (this.hypotApprox(this.posX - Unit.player.posX, this.posY - Unit.player.posY) <= 100) {
                            this.isPathBlocked(3);
                        }
                        if (this.hasExtraFlag(2048)) {
                            if (this.timer >= 75) {
                                this.isPathBlocked(5);
                            }
                            break;
                        }
                        if (this.timer >= 45) {
                            this.isPathBlocked(3);
                        }
                        break;
                    }
                    case 3: {
                        if (this.hasFlag(536870912)) {
                            this.markAwake();
                        }
                        // The speed passed to computePath is 11520 (45 × 256), or 20480 (80 × 256)
                        // for pickups with extra flag 1.
                        int velX = 11520;
                        if (this.hasExtraFlag(1)) {
                            velX = 20480;
                        }
                        int[] array;
                        // Heal pickups home on the player, resource pickups on cameraX +
                        // viewOffsetX, cameraY + viewOffsetY; computePath's result is taken as
                        // velocity, with x in [0] and y in [1].
                        if (this.hasExtraFlag(2048)) {
                            array = this.computePath(velX, Unit.player.posX, Unit.player.posY);
                        }
                        else {
                            array = this.computePath(velX, Unit.cameraX + Game.viewOffsetX, Unit.cameraY + Game.viewOffsetY);
                        }
                        this.velX = array[0];
                        this.velY = array[1];
                        this.advance();
                        // Arrival uses the same target as the flight and a strict distance below
                        // 100, then isPathBlocked(4).
                        if (this.hasExtraFlag(2048)) {
                            if (this.hypotApprox(this.posX - Unit.player.posX, this.posY - Unit.player.posY) < 100) {
                                this.isPathBlocked(4);
                            }
                            break;
                        }
                        if (this.hypotApprox(this.posX - (Unit.cameraX + Game.viewOffsetX), this.posY - (Unit.cameraY + Game.viewOffsetY)) < 100) {
                            this.isPathBlocked(4);
                        }
                        break;
                    }
                    case 4: {
                        // A pickup with extra flag 1 is finished by markDone from timer 1; the
                        // others wait for the animation to finish and go on with 5.
                        if (this.hasExtraFlag(1) && this.timer >= 1) {
                            this.markDone();
                        }
                        if (this.controller.isFinished()) {
                            this.isPathBlocked(5);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 1: {
                // Only heal pickups idling in state 2 from timer 45, before they leave at 75, skip
                // drawing on odd timers; every other case draws on each call.
                if (this.state == 2 && this.hasExtraFlag(2048) && this.timer >= 45) {
                    // Fast-moving pickups only redraw every other tick
                    if (this.timer % 2 == 0) {
                        this.updateScreen();
                    }
                    break;
                }
                this.updateScreen();
                break;
            }
            case 2:
            case 6: {
                break;
            }
            case 3: {
                switch (this.state) {
                    case 0: {
                        // The resting frame follows the size: frame 0 for large pickups and 4 for
                        // small, the same frames spawnPickup spawns them with.
                        if (this.hasExtraFlag(1024)) {
                            this.stopAt(0);
                            break;
                        }
                        this.stopAt(4);
                        break;
                    }
                    case 1: {
                        // State 1 rests on the frame given in params[3] rather than on the
                        // size-based frame.
                        this.stopAt(this.params[3]);
                        break;
                    }
                    case 2: {
                        // Entering state 2 resets the unit and lowers altitude from the setup
                        // value 71 to 70.
                        this.reset();
                        this.altitude = 70;
                        if (this.hasExtraFlag(1024)) {
                            this.stopAt(0);
                            break;
                        }
                        this.stopAt(4);
                        break;
                    }
                    case 3: {
                        this.hasExtraFlag(2048);
                        // Sound 11 marks the start of the flight; frames 1 and 5 are the large and
                        // small counterparts of resting frames 0 and 4.
                        Game.playSound(11);
                        if (this.hasExtraFlag(1024)) {
                            this.stopAt(1);
                            break;
                        }
                        this.stopAt(5);
                        break;
                    }
                    case 4: {
                        if (this.hasExtraFlag(2048)) {
                            // Extra flag 16 is set on the player by any heal pickup, large or
                            // small.
                            Unit.player.setExtraFlag(16);
                        }
                        if (this.hasExtraFlag(1024)) {
                            // Large pickups give 50 health or 10 resources and small ones 10
                            // health or 1 resource; resource gains go both through addResources
                            // and directly into Game.resources.
                            if (this.hasExtraFlag(2048)) {
                                Unit.player.setHealth(Unit.player.getHealth() + 50);
                                Unit.player.stats[1] += 50;
                            }
                            else {
                                Game.addResources(10);
                                Game.resources += 10;
                            }
                            this.moveIfChanged(0, 5);
                        }
                        else {
                            if (this.hasExtraFlag(2048)) {
                                Unit.player.setHealth(Unit.player.getHealth() + 10);
                                Unit.player.stats[1] += 10;
                            }
                            else {
                                Game.addResources(1);
                                Game.resources++;
                            }
                            this.moveIfChanged(4, 5);
                        }
                        // The clamp runs after the gain, so at 95 of 100 a small heal first gives
                        // 105, which is then cut back to 100.
                        if (Unit.player.getHealth() > Unit.player.getMaxHealth()) {
                            Unit.player.setHealth(Unit.player.getMaxHealth());
                        }
                        this.reset();
                        break;
                    }
                    case 5: {
                        this.markDone();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            default: {
                return -1;
            }
        }
        return 1;
    }
    
    /**
     * count encodes the pickup count in base 10. count % 10 small ones and count / 10 large ones
     * are spawned, so 23 gives 3 small and 2 large resource pickups. When rollHeal is set and no
     * boss is active, a chance of a heal drop is rolled first.
     */
    private void spawnBurst(final int count, final int x, final int y, final boolean rollHeal) {
        // The heal roll comes before the resource pickups; handleSpecial always passes false, so
        // its drops never roll.
        if (rollHeal && !Game.isBossActive()) {
            this.rollDrop(x, y);
        }
        // A count of 0 spawns nothing. Every pickup starts at the same x with y offset by
        // randomInt(0, 30), and spawnPickup's random velX spreads them apart.
        for (int i = 0; i < count % 10; ++i) {
            Game.randomInt(-50, 50);
            spawnPickup(x, y + Game.randomInt(0, 30), false, false);
        }
        for (int j = 0; j < count / 10; ++j) {
            Game.randomInt(-50, 50);
            spawnPickup(x, y + Game.randomInt(0, 30), true, false);
        }
    }
    
    /**
     * Chooses a heal drop from the player's health in tenths: health * 100 / maxHealth / 10, so 45
     * of 100 gives 4. Max health is the divisor and must not be zero.
     */
    private void rollDrop(final int x, final int y) {
        switch (Unit.player.getHealth() * 100 / Unit.player.getMaxHealth() / 10) {
            case 5:
            case 6: {
                Unit.dropChances[0] = 10;
                Unit.dropChances[1] = 5;
                Unit.dropChances[2] = 30;
                break;
            }
            case 3:
            case 4: {
                Unit.dropChances[0] = 15;
                Unit.dropChances[1] = 10;
                Unit.dropChances[2] = 50;
                break;
            }
            case 1:
            case 2: {
                Unit.dropChances[0] = 20;
                Unit.dropChances[1] = 15;
                Unit.dropChances[2] = 60;
                break;
            }
            // Buckets 0 and 7 and up (below 10 percent, 70 percent or more, or above max) and
            // negative results zero the chances, so the roll below cannot pass.
            default: {
                for (int i = 0; i < Unit.dropChances.length; ++i) {
                    Unit.dropChances[i] = 0;
                }
                break;
            }
        }
        // The roll passes when randomInt(0, 100) + 1 is at most dropChances[2] (30, 50 or 60).
        // spawnWave then gets randomInt(dropChances[1], dropChances[0]) times 10; in bucket 3 or 4
        // a draw of 13 gives 130, which means 3 small and 2 large heal pickups.
        if (Unit.dropChances[2] > 0 && Game.randomInt(0, 100) + 1 <= Unit.dropChances[2]) {
            this.spawnWave(Game.randomInt(Unit.dropChances[1], Unit.dropChances[0]) * 10, x, y);
        }
    }
    
    /**
     * amount encodes the heal pickup count in units of 10 and 50. amount % 50 / 10 small ones and
     * amount / 50 large ones are spawned, so 120 gives 2 small and 2 large, and units below 10 are
     * ignored.
     */
    private void spawnWave(final int amount, final int x, final int y) {
        // Amounts below 10 spawn nothing, and 45 gives 4 small pickups and no large one.
        for (int i = 0; i < amount % 50 / 10; ++i) {
            Game.randomInt(-50, 50);
            spawnPickup(x, y + Game.randomInt(0, 30), false, true);
        }
        for (int j = 0; j < amount / 50; ++j) {
            Game.randomInt(-50, 50);
            spawnPickup(x, y + Game.randomInt(0, 30), true, true);
        }
    }
    
    /**
     * Spawns one pickup at (x, y) from layer 11. large picks the large variant (start frame 0,
     * flag 1024), otherwise the small one (frame 4). heal makes it a heal pickup (flag 2048)
     * facing direction 1.
     */
    private static void spawnPickup(final int x, final int y, final boolean large, final boolean heal) {
        // Type -9 from layer 11, starting on frame 0 or 4; the returned unit is used directly, so
        // acquire has to return one.
        final Unit pickup = acquire(-9, x, y, large ? 0 : 4, 0, Game.layers[11]);
        // Setup through handleEvent(-1) runs before the heal and size flags and the launch
        // velocity are applied.
        pickup.handleEvent(-1, 0, 0);
        // Launch with a random velX within ±1024 (±4 position units after the >> 8 scaling) and
        // velY -6656 (-26 × 256).
        pickup.velX = Game.randomInt(-1024, 1024);
        pickup.velY = -6656;
        if (heal) {
            pickup.setExtraFlag(2048);
            pickup.controller.direction = 1;
        }
        if (large) {
            pickup.setExtraFlag(1024);
        }
    }
    
    /**
     * Handles events for units that have health, can block others and drop pickups when destroyed.
     * Setup gives each unit one type flag: 1024 or 512 uses states 0 to 2, 2048 uses states 3 to
     * 5, and 4096 or 256 uses states 6 to 8, each as rest, hit and finished. The type follows from
     * the sprite sheet and frame.
     */
    private int handleSpecial(final int event) {
        // Same screen-type-16 overlap gate as in handleCommand2.
        boolean overlaps = true;
        if (Game.screenType == 16) {
            overlaps = this.overlaps(this.params[1], this.params[2], 0, 0, true, true, 0, 0);
        }
        if (!overlaps) {
            return -1;
        }
        switch (event) {
            case -4: {
                this.queueCommand(this.kind, 2);
                this.queueCommand(this.kind, 11);
                this.postCommand(this.kind, 16);
                break;
            }
            case -2:
            case -1: {
                // Both max and current health come from params[7].
                this.setMaxHealth(this.params[7]);
                this.setHealth(this.params[7]);
                // Units with extra flag 1 call checkState(0) and apply their stored bounds box.
                if (this.hasExtraFlag(1)) {
                    this.checkState(0);
                    this.applyBounds(this.bounds);
                }
                // Game modes 4 and 5 face direction 1 and use variant 1 of layer 7, while other
                // modes use 0 for both; the variant changes only when this unit draws from layer
                // 7.
                if (Game.gameMode != 4 && Game.gameMode != 5) {
                    this.controller.direction = 0;
                    if (this.controller.sheet == Game.layers[7]) {
                        Game.layers[7].setVariant(0);
                    }
                }
                else {
                    this.controller.direction = 1;
                    if (this.controller.sheet == Game.layers[7]) {
                        Game.layers[7].setVariant(1);
                    }
                }
                // The first matching sheet and frame pair sets the type flag, altitude and start:
                // layer 5 frame 0 gives 1024 and 0, layer 7 frame 20 gives 512 and 0, layer 5
                // frame 7 gives 2048 at altitude 69 and 3, layer 5 frame 15 gives 4096 and 6, and
                // layer 23 frame 24 gives 256 and 6. Any other pair gets no type flag.
                if (this.controller.sheet == Game.layers[5] && this.getFrame() == 0) {
                    this.setExtraFlag(1024);
                    this.altitude = 70;
                    this.isPathBlocked(0);
                    break;
                }
                if (this.controller.sheet == Game.layers[7] && this.getFrame() == 20) {
                    this.setExtraFlag(512);
                    this.altitude = 70;
                    this.isPathBlocked(0);
                    break;
                }
                if (this.controller.sheet == Game.layers[5] && this.getFrame() == 7) {
                    this.setExtraFlag(2048);
                    this.altitude = 69;
                    this.isPathBlocked(3);
                    break;
                }
                if (this.controller.sheet == Game.layers[5] && this.getFrame() == 15) {
                    this.setExtraFlag(4096);
                    this.altitude = 70;
                    this.isPathBlocked(6);
                    break;
                }
                if (this.controller.sheet == Game.layers[23] && this.getFrame() == 24) {
                    this.setExtraFlag(256);
                    this.altitude = 70;
                    this.isPathBlocked(6);
                }
                break;
            }
            case 0: {
                // Units with extra flag 1 push others out of their box, except in states 5, 7 and
                // 8. The player is pushed first, then each non-null entry of allUnits whose flags
                // is not exactly 262144 and whose state is neither 0 nor 6; a 4096 unit pushes
                // only the player.
                if (this.hasExtraFlag(1) && this.state != 5 && this.state != 7 && this.state != 8) {
                    this.resolveMovement(Unit.player);
                    for (int i = 0; i < Unit.allUnits.length; ++i) {
                        if (!this.hasExtraFlag(4096) && Unit.allUnits[i] != null && Unit.allUnits[i].flags != 262144 && Unit.allUnits[i].state != 6 && Unit.allUnits[i].state != 0) {
                            this.resolveMovement(Unit.allUnits[i]);
                        }
                    }
                    if (this.hasExtraFlag(2048)) {
                        // The 2048 type gets altitude 71 while the player is right of the box's
                        // centre and above its bottom, and 69 otherwise; + binds tighter than >>,
                        // so left + right >> 1 is the midpoint.
                        if (Unit.player.posX > this.getAbsLeft() + this.getAbsRight() >> 1 && Unit.player.posY < this.getAbsBottom()) {
                            this.altitude = 71;
                        }
                        else {
                            this.altitude = 69;
                        }
                    }
                }
                switch (this.state) {
                    // States 1, 4 and 7 wait for the animation to end. A unit with health left
                    // goes back with 0, 3 or 6; one without drops params[8] through spawnBurst
                    // with no heal roll and params[9] through spawnWave, then goes on with 2, 5 or
                    // 8.
                    case 1: {
                        if (this.controller.isFinished()) {
                            if (this.getHealth() > 0) {
                                this.isPathBlocked(0);
                                break;
                            }
                            if (this.params[8] > 0) {
                                this.spawnBurst(this.params[8], this.posX, this.posY, false);
                            }
                            if (this.params[9] > 0) {
                                this.spawnWave(this.params[9], this.posX, this.posY);
                            }
                            this.isPathBlocked(2);
                            break;
                        }
                        break;
                    }
                    case 4: {
                        if (this.controller.isFinished()) {
                            if (this.getHealth() > 0) {
                                this.isPathBlocked(3);
                                break;
                            }
                            if (this.params[8] > 0) {
                                this.spawnBurst(this.params[8], this.posX, this.posY, false);
                            }
                            if (this.params[9] > 0) {
                                this.spawnWave(this.params[9], this.posX, this.posY);
                            }
                            this.isPathBlocked(5);
                            break;
                        }
                        break;
                    }
                    case 7: {
                        // State 7 drops its pickups at timer 6 instead of at the animation's end,
                        // and then moves on with 8 once the animation finishes.
                        if (this.timer == 6 && this.getHealth() <= 0) {
                            if (this.params[8] > 0) {
                                this.spawnBurst(this.params[8], this.posX, this.posY, false);
                            }
                            if (this.params[9] > 0) {
                                this.spawnWave(this.params[9], this.posX, this.posY);
                            }
                        }
                        if (this.controller.isFinished()) {
                            if (this.getHealth() > 0) {
                                this.isPathBlocked(6);
                                break;
                            }
                            this.isPathBlocked(8);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 1: {
                if (this.hasExtraFlag(1)) {
                    Game.canvas.setColor(0);
                }
                // A -1 entry in frameOffsets at params[6] suppresses drawing.
                if (Unit.frameOffsets[this.params[6]] != -1) {
                    this.updateScreen();
                    break;
                }
                break;
            }
            case 2:
            case 6: {
                break;
            }
            case 3: {
                switch (this.state) {
                    case 0: {
                        // The resting frame shows damage: the 1024 type uses frames 0, 2 and 4 for
                        // health above 40, above 20, and 20 or less, while the 512 type stays on
                        // frame 20 at any health.
                        if (this.getHealth() > 40) {
                            if (this.hasExtraFlag(1024)) {
                                this.stopAt(0);
                                break;
                            }
                            if (this.hasExtraFlag(512)) {
                                this.stopAt(20);
                            }
                            break;
                        }
                        else if (this.getHealth() > 20) {
                            if (this.hasExtraFlag(1024)) {
                                this.stopAt(2);
                                break;
                            }
                            if (this.hasExtraFlag(512)) {
                                this.stopAt(20);
                            }
                            break;
                        }
                        else {
                            if (this.hasExtraFlag(1024)) {
                                this.stopAt(4);
                                break;
                            }
                            if (this.hasExtraFlag(512)) {
                                this.stopAt(20);
                            }
                            break;
                        }
                    }
                    case 1: {
                        // Sound 23 plays on each hit, and frames follow the same health thresholds
                        // with an extra case at zero health, where the unit first faces left if
                        // the player is to its right.
                        Game.playSound(23);
                        Game.randomInt(-15, 15);
                        Game.randomInt(-60, -50);
                        if (this.getHealth() > 40) {
                            if (this.hasExtraFlag(1024)) {
                                this.moveIfChanged(0, 0);
                                break;
                            }
                            if (this.hasExtraFlag(512)) {
                                this.moveIfChanged(20, 0);
                                break;
                            }
                            break;
                        }
                        else if (this.getHealth() > 20) {
                            if (this.hasExtraFlag(1024)) {
                                this.moveIfChanged(1, 0);
                                break;
                            }
                            if (this.hasExtraFlag(512)) {
                                this.moveIfChanged(21, 0);
                                break;
                            }
                            break;
                        }
                        else if (this.getHealth() > 0) {
                            if (this.hasExtraFlag(1024)) {
                                this.moveIfChanged(3, 0);
                                break;
                            }
                            if (this.hasExtraFlag(512)) {
                                this.moveIfChanged(21, 0);
                                break;
                            }
                            break;
                        }
                        else {
                            if (Unit.player.posX > this.posX) {
                                this.setFacingLeft(true);
                            }
                            if (this.hasExtraFlag(1024)) {
                                this.moveIfChanged(5, 0);
                                break;
                            }
                            if (this.hasExtraFlag(512)) {
                                this.moveIfChanged(22, 0);
                                break;
                            }
                            break;
                        }
                    }
                    case 2: {
                        this.markDone();
                        break;
                    }
                    case 3: {
                        // The 2048 type rests on frame 7, 9 or 11 for health above 30, above 10,
                        // or 10 and less.
                        if (this.getHealth() > 30) {
                            this.stopAt(7);
                            break;
                        }
                        else if (this.getHealth() > 10) {
                            this.stopAt(9);
                            break;
                        }
                        else {
                            this.stopAt(11);
                            break;
                        }
                    }
                    case 4: {
                        Game.playSound(23);
                        Game.randomInt(-45, 5);
                        Game.randomInt(-70, -20);
                        // Hit frames 8, 10 and 12 go with 3 while health remains, and frame 13
                        // goes with 5 once health is gone.
                        if (this.getHealth() > 30) {
                            this.moveIfChanged(8, 3);
                            break;
                        }
                        else if (this.getHealth() > 10) {
                            this.moveIfChanged(10, 3);
                            break;
                        }
                        else if (this.getHealth() > 0) {
                            this.moveIfChanged(12, 3);
                            break;
                        }
                        else {
                            this.moveIfChanged(13, 5);
                            break;
                        }
                    }
                    case 5: {
                        this.markDone();
                        break;
                    }
                    case 6: {
                        // State 6 sets a resting frame only while health remains: 15 for 4096 and
                        // 24 for 256.
                        if (this.getHealth() > 0) {
                            if (this.hasExtraFlag(4096)) {
                                this.stopAt(15);
                                break;
                            }
                            if (this.hasExtraFlag(256)) {
                                this.stopAt(24);
                                break;
                            }
                            break;
                        }
                        break;
                    }
                    case 7: {
                        Game.playSound(23);
                        Game.randomInt(-35, 5);
                        Game.randomInt(-40, -10);
                        // Live hits use frame 15 or 24; at zero health the unit faces the player
                        // as in state 1 and uses frame 16, 34 or 21 by type.
                        if (this.getHealth() > 0) {
                            if (this.hasExtraFlag(4096)) {
                                this.moveIfChanged(15, 6);
                                break;
                            }
                            if (this.hasExtraFlag(256)) {
                                this.moveIfChanged(24, 6);
                                break;
                            }
                            break;
                        }
                        else {
                            if (Unit.player.posX > this.posX) {
                                this.setFacingLeft(true);
                            }
                            if (this.hasExtraFlag(4096)) {
                                this.moveIfChanged(16, 8);
                                break;
                            }
                            if (this.hasExtraFlag(256)) {
                                this.moveIfChanged(34, 8);
                                break;
                            }
                            if (this.hasExtraFlag(512)) {
                                this.moveIfChanged(21, 8);
                                break;
                            }
                            break;
                        }
                    }
                    case 8: {
                        this.markDone();
                        break;
                    }
                }
                break;
            }
            case 2001:
            case 2002:
            case 2003:
            case 2004:
            case 2005:
            case 2006:
            case 2012:
            case 2014:
            case 2018:
            case 2019:
            case 2022:
            case 2023:
            case 2024:
            case 2025:
            case 2027: {
                // The listed events in the 2001 to 2027 range are hits. With Game.enabled[0] off,
                // damage gets -ammoDelta; with it on, it gets minus the full max health.
                if (!Game.enabled[0]) {
                    this.damage(-Unit.ammoDelta);
                }
                else {
                    this.damage(-this.getMaxHealth());
                }
                // Each type then goes to its hit step: 1024 or 512 with 1, 2048 with 4, and 4096,
                // 256, 128, 64 or 32 with 7. A unit with none of these flags only takes the
                // damage.
                if (!this.hasExtraFlag(1024) && !this.hasExtraFlag(512)) {
                    if (this.hasExtraFlag(2048)) {
                        this.isPathBlocked(4);
                        break;
                    }
                    if (this.hasExtraFlag(4096) || this.hasExtraFlag(256) || this.hasExtraFlag(128) || this.hasExtraFlag(64) || this.hasExtraFlag(32)) {
                        this.isPathBlocked(7);
                        break;
                    }
                    break;
                }
                else {
                    this.isPathBlocked(1);
                    break;
                }
            }
            default: {
                return -1;
            }
        }
        return 1;
    }
    
    // Pushes an overlapping unit back out of this unit's box, along the axis it moves fastest on
    private void resolveMovement(final Unit unit) {
        if (unit == null) {
            return;
        }
        // The player is tested with a boosted velX of ±58880 (230 × 256): positive when this unit
        // is to the player's right and player flag 1 is clear, negative when flag 1 is set, and
        // unchanged otherwise. An overlap at that speed gives the player extra flag 33554432, and
        // the real velocity is restored before the push below, which applies to the player too.
        if (unit == Unit.player) {
            // Nudge the player's horizontal velocity for the overlap test, then restore it
            final int velX = Unit.player.velX;
            if (this.posX > Unit.player.posX && !Unit.player.hasFlag(1)) {
                Unit.player.velX = 230 << 8;
            }
            else if (Unit.player.hasFlag(1)) {
                Unit.player.velX = -(230 << 8);
            }
            if (this.overlapsSprite(unit)) {
                Unit.player.setExtraFlag(33554432);
            }
            Unit.player.velX = velX;
        }
        if (this.overlapsSprite(unit)) {
            boolean flag = false;
            // The vertical push is chosen when the unit moves faster in y than in x and the spot
            // one step ahead, posY + (velY >> 8), is walkable; equal speeds go to the horizontal
            // branch.
            if (Math.abs(unit.velX) < Math.abs(unit.velY)
                    && this.isWalkable(unit.posX, unit.posY + (unit.velY >> 8))) {
                // Compared with the box's vertical midpoint: a unit in the upper half that is
                // falling or still is stopped and placed at top - 1, and one in the lower half
                // that is rising or still at bottom + 1. velY is zeroed even when the target spot
                // is not walkable and the move is skipped.
                if (unit.posY < this.getAbsTop() + this.getAbsBottom() >> 1) {
                    if (unit.velY >= 0) {
                        unit.velY = 0;
                        if (this.isWalkable(unit.posX, this.getAbsTop() - 1)) {
                            unit.setMapYAndSnap(this.getAbsTop() - 1);
                            flag = true;
                        }
                    }
                }
                else if (unit.posY > this.getAbsTop() + this.getAbsBottom() >> 1) {
                    if (unit.velY <= 0) {
                        unit.velY = 0;
                        if (this.isWalkable(unit.posX, this.getAbsBottom() + 1)) {
                            unit.setMapYAndSnap(this.getAbsBottom() + 1);
                            flag = true;
                        }
                    }
                }
                else if (unit.velY >= 0) {
                    unit.velY = 0;
                    if (this.isWalkable(unit.posX, this.getAbsTop() - 1)) {
                        unit.setMapYAndSnap(this.getAbsTop() - 1);
                        flag = true;
                    }
                }
                else if (unit.velY <= 0) {
                    unit.velY = 0;
                    if (this.isWalkable(unit.posX, this.getAbsBottom() + 1)) {
                        unit.setMapYAndSnap(this.getAbsBottom() + 1);
                        flag = true;
                    }
                }
                // With no vertical snap, the unit is pushed out sideways only when it moves toward
                // the centre. For a box from x 100 to 200 with midpoint 150, a unit at 120 with
                // positive velX stops and goes to 99 with no walkable check.
                if (!flag) {
                    if (unit.velX > 0 && unit.posX < this.getAbsLeft() + this.getAbsRight() >> 1) {
                        unit.velX = 0;
                        unit.setMapXAndSnap(this.getAbsLeft() - 1);
                        return;
                    }
                    if (unit.velX < 0 && unit.posX > this.getAbsLeft() + this.getAbsRight() >> 1) {
                        unit.velX = 0;
                        unit.setMapXAndSnap(this.getAbsRight() + 1);
                    }
                }
            }
            else {
                // Horizontal push: a unit left of the midpoint goes to left - 1 and one right of
                // it to right + 1 when that spot is walkable. velX is zeroed only if it pointed
                // inward or was zero, so a unit already moving away keeps its speed.
                if (unit.posX < this.getAbsLeft() + this.getAbsRight() >> 1) {
                    if (unit.velX >= 0) {
                        unit.velX = 0;
                        if (this.isWalkable(this.getAbsLeft() - 1, unit.posY)) {
                            unit.setMapXAndSnap(this.getAbsLeft() - 1);
                            flag = true;
                        }
                    }
                    else if (this.isWalkable(this.getAbsLeft() - 1, unit.posY)) {
                        unit.setMapXAndSnap(this.getAbsLeft() - 1);
                        flag = true;
                    }
                }
                else if (unit.posX > this.getAbsLeft() + this.getAbsRight() >> 1) {
                    if (unit.velX <= 0) {
                        unit.velX = 0;
                        if (this.isWalkable(this.getAbsRight() + 1, unit.posY)) {
                            unit.setMapXAndSnap(this.getAbsRight() + 1);
                            flag = true;
                        }
                    }
                    else if (this.isWalkable(this.getAbsRight() + 1, unit.posY)) {
                        unit.setMapXAndSnap(this.getAbsRight() + 1);
                        flag = true;
                    }
                }
                else if (unit.velX >= 0) {
                    unit.velX = 0;
                    if (this.isWalkable(this.getAbsLeft() - 1, unit.posY)) {
                        unit.setMapXAndSnap(this.getAbsLeft() - 1);
                        flag = true;
                    }
                }
                else if (unit.velX <= 0) {
                    unit.velX = 0;
                    if (this.isWalkable(this.getAbsRight() + 1, unit.posY)) {
                        unit.setMapXAndSnap(this.getAbsRight() + 1);
                        flag = true;
                    }
                }
                // With no horizontal snap, a unit moving inward in y falls back to being placed at
                // the nearer top or bottom edge.
                if (!flag) {
                    if (unit.velY > 0 && unit.posY < this.getAbsTop() + this.getAbsBottom() >> 1) {
                        unit.velY = 0;
                        unit.setMapYAndSnap(this.getAbsTop() - 1);
                        return;
                    }
                    if (unit.velY < 0 && unit.posY > this.getAbsTop() + this.getAbsBottom() >> 1) {
                        unit.velY = 0;
                        unit.setMapYAndSnap(this.getAbsBottom() + 1);
                        return;
                    }
                }
            }
        }
    }
}
