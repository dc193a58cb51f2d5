/*
 * Runs one game actor through integer command codes and holds the static state that all actors
 * share: the player, the camera, the clock, hit amounts and the current hit code. Code -1 sets up
 * hit box, health and links from params, and stores kind in stats[9], which code -2 later reads
 * back. Code 0 is the per-tick update: movement, pushing out of solid map cells, releasing an
 * attack slot, then one routine chosen by the flags group. Code 3 sets up a new state, chosen by
 * the flags group (0x10000 to 0x40000) and the state number. Code 1 draws the overlays, and codes
 * from 1035 to 2033 apply hits and scripted events.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A game actor: position, state, animation controller and the handling of
 * the command codes that drive it.
 */
final class Unit implements Drawable, Updatable, ArrayLengths {

    static Unit[] slotUnits = new Unit[4];
    private static Unit[] spareUnits = new Unit[4];
    /**
     * Behaviour group. In the shown switches it is 0x10000, 0x20000, 0x30000 or 0x40000. It picks
     * the per-tick routine in command 0 and the table of state entries in command 3.
     */
    public int flags;
    /**
     * State number within the group. Most hit handling calls moveTo with a group and a state that
     * command 3 then handles, such as (0x30000, 101) for death.
     */
    public int state;
    /**
     * Counts up during state 23. Command 1 uses it for the fade-in alpha and the effect frame, and
     * draws nothing more until it reaches 20.
     */
    public int timer;
    public static int sceneWidth;
    public static int sceneHeight;
    private static int dragOffset = 0;
    static Unit selectedUnit = null;
    private static int waveCount;
    private static boolean paused;
    private static int waveIndex;
    private static int waveTimer;
    static int cameraX;
    static int cameraY;
    /**
     * Global tick count. It is stored in stats[5] and stats[7] and compared with them and with
     * stats[12], so every wait here is counted in ticks.
     */
    static int clockTicks;
    /**
     * Set back to 256 when a unit whose packedCount() is 6 is hit or dies.
     */
    private static int frameRateScale = 256;
    private static int spawnTimer;
    /**
     * The player unit. Every command that reads its position or state expects it to be non-null.
     */
    static Unit player;
    private static int[] boundsBuffer = new int[4];
    /**
     * Shared scratch array for box corners. Command -1 fills it with -35, -10, 35, 10 right before
     * it calls setCollisionBox.
     */
    private static int[] boxBuffer = new int[4];
    private static int[] offsetBuffer = new int[4];
    private static Unit[] unitPool = new Unit[250];
    static Unit[] activeUnits = new Unit[96];
    private static Unit[][] unitGroups = new Unit[11][];
    private static int poolCursor = 0;
    private static int poolSize = 0;
    private static short[] frameTable;
    private static int viewOffsetX;
    private static int viewOffsetY;
    /**
     * Neighbour links in a unit list.
     */
    Unit next;
    Unit previous;
    private Unit owner;
    private Unit linked;
    /**
     * Type id. Kinds 6, 20, 27, 31, 32 and 35 get their own branches below. Most other kinds share
     * the default animation numbers.
     */
    int kind;
    int tag;
    /**
     * Map position in whole units. Map cells are 20 units square, so posX / 20 is the column.
     */
    int posX;
    int posY;
    private int altitude;
    /**
     * goalX, goalY and stepX, stepY are fixed-point with 8 fraction bits. The push-out code
     * converts goalX - stepX back to a map coordinate to undo the last step.
     */
    private int goalX;
    private int goalY;
    /**
     * Velocity with 8 fraction bits: 768 is 3 units per tick and 7680 is 30.
     */
    int velX;
    int velY;
    int forceX;
    int forceY;
    private int stepX;
    private int stepY;
    /**
     * When a unit already in state 100 is hit again, its bits above and below bit 16 are passed to
     * placeAt as two separate values.
     */
    int seed = -86065491;
    private int animTimer;
    /**
     * Per-unit scratch slots: [0] held attack slot (-1 none), [1]/[2] target point, [5] tick of
     * first hit, [6] nonzero blocks hits, [7]/[8] retreat window start and count, [9] saved kind,
     * [10] kind-20 pending mark, [12] tick reference for kind 20.
     */
    int[] stats;
    /**
     * Linked units: [0] attack target or effect owner, [3] attached effect unit, [4] reference
     * unit resolved from params[12].
     */
    Unit[] children;
    Animator controller;
    /**
     * Level parameters: [6] == 4 makes any hit fatal and speeds up some animations, [8] gate chain
     * id, [10] burst type, [11] linked unit id, [12] reference id, [13] health override; -1 means
     * unset.
     */
    int[] params;
    /**
     * Eight slot flags each. A flying attacker that gives up slot stats[0] sets it in flags2 of
     * its target, and any other attacker sets it in flags3. So stats[0] must be 0 to 7.
     */
    boolean[] flags2 = new boolean[8];
    boolean[] flags3 = new boolean[8];
    private static short[] offsetTable;
    /**
     * Its posX decides which way knockback pushes a unit. Hit reactions assume it is non-null.
     */
    private static Unit cameraTarget;
    /**
     * Holds the current hit code (2001 to 2027) that the state-100 entry switches on. A kind-35
     * special hit overwrites it with 2006.
     */
    private static int levelId;
    /**
     * Amount for hit commands (damage is -ammoDelta). Commands 1035 and 2013 also use it as an x
     * impulse.
     */
    private static int ammoDelta;
    /**
     * Y counterpart of ammoDelta for commands 1035 and 2013.
     */
    private static int dragY;
    /**
     * Copied into stats[2] by command 2013. State 203 later uses stats[2] as the path target y.
     */
    private static int joyAction;
    /**
     * Screen scale in percent. Each overlay coordinate is scaled as (map - camera) * zoomPercent /
     * 100.
     */
    static int zoomPercent;
    /**
     * Used as an index into player.children. A dying unit clears that entry if it points to
     * itself.
     */
    private static int comboTimer;
    public static int activeSlot;
    static boolean inputLocked;
    static boolean cutsceneActive;
    static boolean bossActive;
    static int[] scoreTable;
    static int[] comboTable;
    /**
     * Optional extra limits on wander targets. They apply only when both are nonzero.
     */
    private static int clipMinX;
    private static int clipMaxX;
    private static boolean frozen;
    public static byte[] levelData;

    /**
     * Handles one command code: set-up codes (-4, -2, -1), the per-tick
     * update (0), drawing (1), state entry (3) and hit or script events.
     * Always returns 1.
     */
        private int dispatchCommand(final int command) {

                // Every branch falls through to return 1. The result never says which case ran or
                // whether it did anything.
                switch (command) {
                // Set-up code -4 only asks the frame cache for animation frames of this unit's
                // kind. No unit field changes.
                case -4:
                        cacheFrame(this.kind, 2);
                        cacheFrame(this.kind, 9);
                        cacheFrame(this.kind, 11);
                        cacheFrame(this.kind, 12);
                        cacheFrames(this.kind, 14, 5);
                        cacheFrameRange(this.kind, 62);
                        break;

                case -2:
                        // Reads back the kind that code -1 stored in stats[9], so -2 relies on -1
                        // having run first. Kind 20 gets its pending mark (stats[10]) set again.
                        this.kind = this.stats[9];
                        if(this.kind == 20)
                            this.stats[10] = 1;
                        // Clears the link in children[1] and resets the scratch slots. stats[7] =
                        // -1 means no retreat window is open.
                        this.children[1] = null;
                        this.stats[5] = 0;
                        this.stats[7] = -1;
                        this.stats[8] = 0;
                        this.stats[11] = 0;
                        this.stats[13] = 0;
                        this.moveTo(0x10000, 0);
                        break;

                case -1:
                    {
                        this.moveTo(0x10000, 0);
                        // tableB supplies the hit box ([6] to [9]), default health ([0]), speeds
                        // ([2], [3]) and the edge margin ([11]). Note the argument order 6, 8, 7,
                        // 9.
                        int tableB[] = this.selectTableB();
                        this.setHitBox(tableB[6], tableB[8], tableB[7], tableB[9]);
                        // A params[13] of -1 means no override, so the table default sets the
                        // maximum.
                        if(this.params[13] != -1)
                            this.setMaxHealth(this.params[13]);
                        else
                            this.setMaxHealth(tableB[0]);
                        // Health starts full. The health bar divides by getMaxHealth, so it must
                        // not be zero.
                        this.setHealth(this.getMaxHealth());
                        // -1 means no attack slot is held. Storing kind in stats[9] lets code -2
                        // restore it.
                        this.stats[0] = -1;
                        this.stats[9] = this.kind;
                        // The length test keeps shorter param arrays safe. Only a real id (not -1)
                        // is looked up for children[4], which state 22 reads.
                        if(this.params.length > 12 && this.params[12] != -1)
                            this.children[4] = findById(this.params[12]);
                        if(this.kind == 20)
                            this.stats[10] = 1;
                        int tableA[] = this.selectTableA();
                        byte packed[] = {(byte) tableA[0], (byte) tableA[1], (byte) tableA[2], (byte) tableA[3]};
                        // Collision box of 70 by 20 centred on the unit: x from -35 to 35 and y
                        // from -10 to 10.
                        Unit.boxBuffer[0] = -35;
                        Unit.boxBuffer[1] = -10;
                        Unit.boxBuffer[2] = 35;
                        Unit.boxBuffer[3] = 10;
                        this.setCollisionBox(Unit.boxBuffer);
                        this.stats[5] = 0;
                        this.stats[7] = -1;
                        this.stats[8] = 0;
                        this.stats[11] = 0;
                        this.stats[13] = 0;
                        break;
                    }

                case 0:
                        // Skipped for the dead state 101. While this unit has extra flag 64, every
                        // tick sets the three Game player slots to 15, clears player stats[11] and
                        // sets playerSlot to 1.
                        if(this.hasExtraFlag(64) && this.state != 101)
                        {
                            Game.playerSlotA = 15;
                            Game.playerSlotB = 15;
                            Game.playerSlotC = 15;
                            Unit.player.stats[11] = 0;
                            Game.playerSlot = 1;
                        }
                        // No movement update for group 0x40000, state 6, state 101 or a unit whose
                        // stats[6] is 1.
                        if(this.flags != 0x40000 && this.state != 6 && this.state != 101 && this.stats[6] != 1)
                        {
                            // Kind 20 with flag 2048 waits for the player. Within 0x50 (80) units
                            // the player takes it through acquireAt. Otherwise it expires once
                            // more than 0x4b (75) ticks have passed since stats[12]. Example:
                            // stats[12] = 1000, so at tick 1076 the difference is 76 and the flag
                            // and stats[10] are cleared.
                            if(this.kind == 20 && this.hasExtraFlag(2048))
                            {
                                int leverDx = this.posX - Unit.player.posX;
                                int leverDy = this.posY - Unit.player.posY;
                                if(distance(leverDx, leverDy) <= 0x50)
                                {
                                    Unit.player.acquireAt(2032, 0, 0, 0, this);
                                    this.clearExtraFlag(2048);
                                    this.stats[10] = 0;
                                } else
                                if(Unit.clockTicks - this.stats[12] > 0x4b)
                                {
                                    this.clearExtraFlag(2048);
                                    this.stats[10] = 0;
                                }
                            }
                            this.updateMovement();
                        }
                        // The rest of the tick is skipped in either of two cases. The first is
                        // when extra flags 1 and 2 are both set and either the player is not in
                        // state 10 or the unit is past cameraX + 425 (view width 400 plus 25).
                        // Example: cameraX 100, posX 530 > 525. The second is when the player has
                        // flag 2048 and this unit is off screen.
                        if(this.bothStatesSet() && (Unit.player.state != 10 || Unit.cameraX + 400 + 25 < this.posX) || Unit.player.hasExtraFlag(2048) && !this.isOnScreen(this.posX, this.posY))
                            break;
                        // Collision is resolved only after advance has moved the unit, so it
                        // corrects this tick's move.
                        this.advance();
                        // Push the unit out of a blocked map cell, or step back along the last move
                        if(this.flags != 0x40000 && Game.blockAt(this.posX, this.posY) != 0)
                        {
                            // hOffset and vOffset are 1 when the position lies in the far half of
                            // its 20-unit cell. Example: posX 137 gives 137 % 20 = 17 > 10, so
                            // hOffset is 1, ucol is 6 and the probe column is 7.
                            int hOffset = this.posX % 20 <= 10 ? 0 : 1;
                            int vOffset = this.posY % 20 <= 10 ? 0 : 1;
                            int ucol = this.posX / 20;
                            int urow = this.posY / 20;
                            // When the unit's own cell is solid, the code probes the neighbours of
                            // the rounded cell in order right, left, down, up. It moves the unit a
                            // whole cell (20 units) toward the first open one. If all four are
                            // solid, the position stays.
                            if(Game.cellAt(ucol, urow) != 0)
                            {
                                int hOff = ucol + hOffset;
                                int vOff = urow + vOffset;
                                if(Game.cellAt(hOff + 1, vOff) == 0)
                                    this.posX += 20;
                                else
                                if(Game.cellAt(hOff - 1, vOff) == 0)
                                    this.posX -= 20;
                                else
                                if(Game.cellAt(hOff, vOff + 1) == 0)
                                    this.posY += 20;
                                else
                                if(Game.cellAt(hOff, vOff - 1) == 0)
                                    this.posY -= 20;
                            } else
                            if(Game.blockAt(this.posX - (this.stepX >> 8), this.posY) == 0)
                                this.setMapXAndSnap(fromFixed(this.goalX - this.stepX));
                            else
                            if(Game.blockAt(this.posX, this.posY - (this.stepY >> 8)) == 0)
                                this.setMapYAndSnap(fromFixed(this.goalY - this.stepY));
                            else
                            {
                                // Neither single-axis undo clears the block, so both axes go back
                                // by their last fixed-point step.
                                this.setMapXAndSnap(fromFixed(this.goalX - this.stepX));
                                this.setMapYAndSnap(fromFixed(this.goalY - this.stepY));
                            }
                            // After a push-out, units not in state 0, not in state 203 and not in
                            // group 0x30000 get moveTo(0x10000, 1).
                            if(this.state != 0 && this.state != 203 && this.flags != 0x30000)
                                this.moveTo(0x10000, 1);
                        }
                        // An attack slot is given up when a target exists, does not cover the
                        // unit's point, a slot is held and the attack is out of range. The freed
                        // index is marked on the target, so stats[0] must be a valid slot 0 to 7.
                        if(this.children[0] != null && !hitsPoint(this.children[0].posX, this.children[0].posY) && this.stats[0] != -1 && !isAttackInRange(this.stats[0], this.children[0]))
                        {
                            if(this.isFlying())
                                this.children[0].flags2[this.stats[0]] = true;
                            else
                                this.children[0].flags3[this.stats[0]] = true;
                            this.stats[0] = -1;
                            this.children[0] = null;
                        }
                        // Group routine for this tick. Any other flags value runs none, but
                        // flushPending still follows.
                        switch(this.flags)
                        {
                        case 0x10000: 
                            this.fireAtTarget();
                            break;
                        case 0x20000: 
                            this.clampPosition();
                            break;

                        case 0x30000: 
                            this.updatePhysics();
                            break;

                        case 0x40000: 
                            this.updateBehavior();
                            break;
                        }
                        // Last step of every tick that got past the early break above.
                        this.flushPending();
                        break;

                // Command 3 sets up the state just entered. Many branches pick a stop or cell
                // number by kind: 31, 35, or every other kind.
                case 3:
                    int olddir;
                    switch(this.flags)
                    {
                    case 0x10000: 
                        switch(this.state)
                        {
                        // Faces along velX. The stop number then depends on kind: 23 for kind 31,
                        // 50 for kind 35, 5 for the rest.
                        case 18:
                            if(this.velX < 0)
                                this.setFacingLeft(true);
                            else
                                this.setFacingLeft(false);
                            if(this.kind == 31)
                            {
                                this.stopAt(23);
                                break;
                            }
                            if(this.kind != 35)
                            {
                                if(this.stats[9] == 35)
                                    this.stopAt(5);
                                else
                                    this.stopAt(5);
                            } else
                            {
                                this.stopAt(50);
                            }
                            break;
                        case 9:
                            // Walks left at 3 units per tick (768 with 8 fraction bits) with
                            // target x 100 in stats[1].
                            this.velX = -768;
                            this.stats[1] = 100;
                            this.setFacingLeft(true);
                            if(this.kind == 31)
                            {
                                this.stopAt(23);
                                break;
                            }
                            if(this.kind != 35)
                            {
                                if(this.stats[9] == 35)
                                    this.stopAt(5);
                                else
                                    this.stopAt(5);
                            } else
                            {
                                this.stopAt(50);
                            }
                            break;
                        case 2:
                        case 10:
                        case 12:
                            if(this.kind == 31)
                            {
                                this.stopAt(23);
                                break;
                            }
                            if(this.kind != 35)
                            {
                                if(this.stats[9] == 35)
                                    this.stopAt(5);
                                else
                                    this.stopAt(5);
                            } else
                            {
                                this.stopAt(50);
                            }
                            break;

                        // Sets a target 200 ahead of the facing when packedCount() is 12. Example:
                        // posX 500 facing left gives stats[1] = 300. Otherwise the unit turns to
                        // face the player.
                        case 6:
                            this.stats[11] = 0;
                            this.reset();
                            if(this.packedCount() == 12)
                            {
                                int addX = this.isFacingLeft() ? -200 : 200;
                                this.stats[1] = this.posX + addX;
                                this.stats[2] = this.posY;
                            } else
                            {
                                if(this.posX < Unit.player.posX)
                                    this.setFacingLeft(false);
                                else
                                    this.setFacingLeft(true);
                                if(this.kind == 32)
                                    this.stats[13] = 2;
                            }
                            if(this.kind == 31)
                            {
                                // Kind 31 with extra flag 4 and packedCount not 12 moves its
                                // target 40 further in its facing direction and plays animation 32
                                // instead of 30.
                                if(!this.hasExtraFlag(4) || this.packedCount() == 12)
                                {
                                    this.controller.play(30, 1);
                                } else
                                {
                                    this.stats[1] += this.isFacingLeft() ? -40 : 40;
                                    this.controller.play(32, 1);
                                }
                            } else if(this.kind == 35)
                                this.controller.play(57, 1);
                            else
                            if(this.stats[9] == 35)
                                this.controller.play(12, 1);
                            else
                                this.controller.play(12, 1);
                            break;

                        // These states and any state without a case here need nothing set up in
                        // group 0x10000.
                        case 4:
                        case 5:
                        case 11:
                        case 16:
                        default:
                            break;

                        // Stop 25 for kinds 31 and 35, 7 for the rest.
                        case 8:
                            this.reset();
                            if(this.kind == 31)
                            {
                                this.stopAt(25);
                                break;
                            }
                            if(this.kind != 35)
                            {
                                if(this.stats[9] == 35)
                                    this.stopAt(7);
                                else
                                    this.stopAt(7);
                            } else
                            {
                                this.stopAt(25);
                            }
                            break;
                        // Velocity is set against the current facing, and then facing is set from
                        // velocity, so the unit turns round. Example: tableB[2] = 3 gives 768. A
                        // unit facing left gets velX 768 and ends up facing right.
                        case 14:
                        {
                            this.stopAt(5);
                            int maxspeed = selectTableB()[2] << 8;
                            if(this.isFacingLeft())
                                this.velX = maxspeed;
                            else
                                this.velX = -maxspeed;
                            this.velY = 0;
                            if(this.velX < 0)
                                this.setFacingLeft(true);
                            else
                                this.setFacingLeft(false);
                            break;
                        }
                        // Kinds other than 31 and 35 only reset.
                        case 20:
                            this.reset();
                            if(this.kind == 31)
                            {
                                this.stopAt(47);
                                break;
                            }
                            if(this.kind == 35)
                                this.stopAt(53);
                            break;

                        // Retreat. Kind 31 counts entries that come within 120 ticks of the window
                        // start in stats[7]. The first entry opens the window at count 0, and the
                        // next four raise it to 4. The sixth quick entry closes the window
                        // (stats[7] = -1) and sends the unit to group 0x20000 state 16 through
                        // cell 45.
                        case 19:
                        {
                            this.releaseTarget();
                            if(this.kind == 31)
                            {
                                if(Unit.clockTicks - this.stats[7] < 120 && this.stats[7] != -1)
                                {
                                    if(this.stats[8] < 4)
                                    {
                                        this.moveTowardCell(45, 0x10000, 1);
                                        this.stats[8]++;
                                    } else
                                    {
                                        this.stats[7] = -1;
                                        this.stats[8] = -1;
                                        this.moveTowardCell(45, 0x20000, 16);
                                    }
                                } else
                                {
                                    this.stats[7] = Unit.clockTicks;
                                    this.stats[8] = 0;
                                    this.moveTowardCell(45, 0x10000, 1);
                                }
                            } else if(this.kind == 35)
                            {
                                // Kind 35 without flag 64, after hit codes 2001 to 2004 or 2025,
                                // goes to group 0x20000 state 16. Any other case uses cell 52 in
                                // group 0x10000.
                                if(!this.hasExtraFlag(64) && (Unit.levelId == 2001 || Unit.levelId == 2002 || Unit.levelId == 2003 || Unit.levelId == 2004 || Unit.levelId == 2025))
                                    this.moveTowardCell(54, 0x20000, 16);
                                else
                                    this.moveTowardCell(52, 0x10000, 1);
                            }
                            int tableB[] = selectTableB();
                            // Speed is tableB[3] * 512. Example: 2 gives 1024. The unit moves away
                            // from the player's side, and since velX > 0 sets facing left, it
                            // keeps facing the player while it backs off.
                            int maxspeed = tableB[3] << 1 << 8;
                            if(this.posX < Unit.player.posX)
                                this.velX = -maxspeed;
                            else
                                this.velX = maxspeed;
                            if(this.velX > 0)
                                this.setFacingLeft(true);
                            else
                                this.setFacingLeft(false);
                            // The retreat ends through reset when the unit is closer than
                            // tableB[11] to either edge of the 400-wide view. It also ends when a
                            // solid cell lies 20 units out on the side given by the sign of velX.
                            if(this.posX < Unit.cameraX + tableB[11] || this.posX > Unit.cameraX + 400 - tableB[11])
                                this.reset();
                            else
                            if(this.velX < 0 && Game.blockAt(this.posX - 20, this.posY) != 0 || this.velX > 0 && Game.blockAt(this.posX + 20, this.posY) != 0)
                                this.reset();
                            break;
                        }
                        // Kind 31 stops at 23, kind 35 at 50 and other kinds at 5. The target is
                        // 40 units behind children[4]'s facing, or in front of it when children[4]
                        // has flag 1. children[4] must have been resolved by code -1.
                        case 22:
                            if(this.kind == 31)
                                this.stopAt(23);
                            else if(this.kind != 35)
                            {
                                olddir = this.stats[9];
                                this.stopAt(5);
                            } else
                            {
                                this.stopAt(50);
                            }
                            this.stats[1] = this.children[4].posX + (this.children[4].isFacingLeft() ? 40 : -40);
                            this.stats[2] = this.children[4].posY;
                            if(this.children[4].hasExtraFlag(1))
                                this.stats[1] = this.children[4].posX + (this.children[4].isFacingLeft() ? -40 : 40);
                            break;

                        // Speed is tableB[2] * 512. The unit moves left only while facing left
                        // inside the left half of the view (posX < cameraX + 200). Otherwise it
                        // moves right and faces right.
                        case 15:
                        {
                            this.moveTowardCell(18, 0x10000, 1);
                            int maxspeed = selectTableB()[2] << 1 << 8;
                            if(this.isFacingLeft() && this.posX < Unit.cameraX + 200)
                                this.velX = -maxspeed;
                            else
                                this.velX = maxspeed;
                            if(this.velX > 0)
                                this.setFacingLeft(false);
                            this.velY = 0;
                            break;
                        }
                        // Wander target within 50 units of posX, kept tableB[11] inside the view
                        // edges and inside the clip range when one is set. Example: posX 130,
                        // cameraX 100, margin 40 gives 140 to 180. An empty range stops at 0.
                        case 7:
                        {
                            int max_x = this.posX + 50;
                            int min_x = this.posX - 50;
                            int tableB[] = selectTableB();
                            if(min_x < Unit.cameraX + tableB[11])
                                min_x = Unit.cameraX + tableB[11];
                            if(max_x > Unit.cameraX + 400 - tableB[11])
                                max_x = Unit.cameraX + 400 - tableB[11];
                            if(Unit.clipMinX != 0 && Unit.clipMaxX != 0)
                            {
                                if(min_x < Unit.clipMinX)
                                    min_x = Unit.clipMinX;
                                if(max_x > Unit.clipMaxX)
                                    max_x = Unit.clipMaxX;
                            }
                            if(min_x >= max_x)
                            {
                                this.stopAt(0);
                            } else
                            {
                                this.stats[1] = Game.clampToRange(min_x, max_x);
                                this.stats[2] = this.posY;
                                // Walks toward the chosen x at 3 units per tick.
                                if(this.stats[1] > this.posX)
                                    this.velX = 768;
                                else
                                    this.velX = -768;
                                if(this.kind == 31)
                                    this.stopAt(23);
                                else if(this.kind != 35)
                                {
                                    if(this.kind == 32 || this.stats[9] == 35)
                                        this.stopAt(5);
                                    else
                                        this.stopAt(5);
                                } else
                                {
                                    this.stopAt(50);
                                }
                            }
                            break;
                        }
                        // Idle entry. The effect in children[3] is told markDone, and the target
                        // point is cleared.
                        case 17:
                            if(this.children[3] != null)
                                this.children[3].markDone();
                            this.stats[1] = 0;
                            this.stats[2] = 0;
                            this.reset();
                            if(this.kind == 31)
                            {
                                this.stopAt(22);
                                break;
                            }
                            if(this.kind != 35)
                            {
                                if(this.stats[9] == 35)
                                    this.stopAt(0);
                                else
                                    this.stopAt(0);
                            } else
                            {
                                this.stopAt(49);
                            }
                            break;
                        case 1:
                            // A kind-20 unit still marked in stats[10] and without flag 2048 goes
                            // through isPathBlocked(21) instead of idling.
                            if(this.kind == 20 && this.stats[10] == 1 && !this.hasExtraFlag(2048))
                            {
                                this.isPathBlocked(21);
                                break;
                            }
                            this.stats[1] = 0;
                            this.stats[2] = 0;
                            this.reset();
                            if(this.kind == 31)
                            {
                                this.stopAt(22);
                                break;
                            }
                            if(this.kind != 35)
                            {
                                if(this.stats[9] == 35)
                                    this.stopAt(0);
                                else
                                    this.stopAt(0);
                            } else
                            {
                                this.stopAt(49);
                            }
                            break;
                        // Drops the effect link before playing animation 16. Command 2 clears it
                        // the same way on leaving state 13.
                        case 13:
                            this.children[3] = null;
                            this.controller.play(16, 1);
                            break;
                        case 23:
                            this.reset();
                            if(this.kind == 31)
                            {
                                this.stopAt(22);
                                break;
                            }
                            if(this.kind != 35)
                            {
                                if(this.stats[9] == 35)
                                    this.stopAt(0);
                                else
                                    this.stopAt(0);
                            } else
                            {
                                this.stopAt(49);
                            }
                            break;
                        // Two-hop gate lookup: params[8] names a unit whose own params[8] names
                        // the target. The first lookup must find a unit. If the final one is
                        // missing, the unit goes through isPathBlocked(1).
                        case 24:
                        {
                            int neargate = this.params[8];
                            Unit unit = findById(neargate);
                            int gate = unit.params[8];
                            Unit target = findById(gate);
                            if(target == null)
                            {
                                this.isPathBlocked(1);
                                break;
                            }
                            this.stats[1] = target.posX;
                            this.stats[2] = target.posY;
                            // The path velocity uses the table speed converted to fixed point.
                            // When velX is 0, the facing stays as it was.
                            int velocity = toFixed(this.selectTableB()[2]);
                            int result[] = this.computePath(velocity, this.stats[1], this.stats[2]);
                            this.velX = result[0];
                            this.velY = result[1];
                            if(this.velX > 0)
                                this.setFacingLeft(false);
                            else
                            if(this.velX < 0)
                                this.setFacingLeft(true);
                            if(this.kind == 31)
                                this.stopAt(23);
                            else if(this.kind != 35)
                            {
                                olddir = this.stats[9];
                                this.stopAt(5);
                            } else
                            {
                                this.stopAt(50);
                            }
                            break;
                        }
                        }
                        break;

                    // Group 0x20000 sets up only states 16, 5 and 11. Any other state needs
                    // nothing here.
                    case 0x20000: 
                        switch(this.state)
                        {
                        
                        case 16:
                        case 5:
                        case 11:
                            this.reset();
                            // The third moveTowardCell argument is 1, or 14 when params[6] is 4.
                            // Kinds 6 and 27 create an effect unit one layer above the player and
                            // link both ways: effect.children[0] = this and this.children[3] =
                            // effect.
                            int sp = 1;
                            if(this.kind == 6)
                            {
                                if(this.params[6] == 4)
                                    sp = 14;
                                this.moveTowardCell(11, 0x10000, sp);
                                Unit u;
                                (u = Unit.initAt(0, this.posX, this.posY, Unit.player.altitude + 1, Game.spriteData[8])).setFacingLeft(this.isFacingLeft());
                                u.children[0] = this;
                                this.children[3] = u;
                            } else
                            if(this.kind == 27)
                            {
                                if(this.params[6] == 4)
                                    sp = 14;
                                this.moveTowardCell(17, 0x10000, sp);
                                Unit u;
                                (u = Unit.initAt(4, this.posX, this.posY, Unit.player.altitude + 1, Game.spriteData[8])).setFacingLeft(this.isFacingLeft());
                                u.animTimer = 1;
                                u.children[0] = this;
                                this.children[3] = u;
                            } else
                            if(this.kind == 31)
                                this.moveTowardCell(29, 0x10000, 1);
                            else
                            if(this.kind == 35)
                            {
                                if(this.state == 16)
                                {
                                    // In state 16, kind 35 moves in its facing direction at
                                    // tableB[3] * 256.
                                    int speed = selectTableB()[3] << 8;
                                    if(this.isFacingLeft())
                                        this.velX = -speed;
                                    else
                                        this.velX = speed;
                                    this.moveTowardCell(55, 0x10000, 1);
                                } else
                                {
                                    this.moveTowardCell(56, 0x10000, 1);
                                }
                            } else 
                            if(this.kind != 32 && this.stats[9] != 35)
                                this.moveTowardCell(11, 0x10000, 1);
                            else
                                this.moveTowardCell(11, 0x10000, 1);
                            break;
                        }
                        break;

                    case 0x30000: 
                        // Every 0x30000 entry calls reset first: hit reaction 100, death 101,
                        // burst 102, and the reactions 103 to 105.
                        this.reset();
                        switch(this.state)
                        {
                        case 100:
                            // Sound 8 plays only while the player is in state 2, 3 or 16.
                            if(Unit.player.state == 2 || Unit.player.state == 16 || Unit.player.state == 3)
                                Game.playSound(8);
                            if(this.packedCount() == 6)
                                Unit.frameRateScale = 256;
                            if(this.posX > Unit.player.posX)
                                this.setFacingLeft(true);
                            else
                                this.setFacingLeft(false);
                            // A kind-20 unit whose packedCount() is 13 gives up its attached
                            // effect when hit.
                            if(this.kind == 20 && this.packedCount() == 13 && this.children[3] != null)
                            {
                                this.children[3].markDone();
                                this.children[3] = null;
                            }
                            // The reaction animation depends on the hit code in levelId. Codes
                            // without a case play nothing here.
                            switch(Unit.levelId)
                            {
                            case 2001: 
                            case 2004: 
                                if(this.stats[9] == 35)
                                    this.moveTowardCell(3, 0x10000, 1);
                                else
                                    this.moveTowardCell(3, 0x10000, 1);
                                break;
                            case 2002: 
                                if(this.kind != 32 && this.stats[9] != 35)
                                    this.moveTowardCell(4, 0x10000, 1);
                                else
                                    this.moveTowardCell(4, 0x10000, 1);
                                break;
                            case 2003: 
                            case 2006: 
                            case 2012: 
                            case 2018: 
                            case 2023: 
                            case 2024: 
                            case 2027: 
                                if(this.kind == 31)
                                    this.controller.play(41, 1);
                                else
                                if(this.kind == 35)
                                {
                                    // Kind 35 plays 62 when the player is in state 10 holding
                                    // something in the active slot, and 51 otherwise.
                                    if(Unit.player.state == 10 && Unit.player.children[Unit.activeSlot] != null)
                                        this.controller.play(62, 1);
                                    else
                                        this.controller.play(51, 1);
                                } else
                                if(this.stats[9] == 35)
                                    this.controller.play(9, 1);
                                else
                                    this.controller.play(9, 1);
                                break;

                            case 2005: 
                            case 2025: 
                                if(this.kind == 31)
                                    this.controller.play(44, 1);
                                else if(this.kind == 35)
                                    this.controller.play(51, 1);
                                else
                                if(this.stats[9] == 35)
                                    this.controller.play(15, 1);
                                else
                                    this.controller.play(15, 1);
                                break;

                            case 2016: 
                            case 2022: 
                                if(this.kind == 31)
                                    this.moveTowardCell(46, 0x10000, 1);
                                else
                                if(this.stats[9] == 35)
                                    this.moveTowardCell(8, 0x10000, 1);
                                else
                                    this.moveTowardCell(8, 0x10000, 1);
                                break;
                            case 2019:
                                 if(this.kind == 31)
                                        this.controller.play(36, 1);
                                    else if(this.kind == 35)
                                        this.controller.play(51, 1);
                                    else
                                    {
                                        olddir = this.stats[9];
                                        this.controller.play(1, 1);
                                }
                                break;
                            }
                            int delta;
                            // For code 2004, a unit within 230 units of cameraTarget is put 230
                            // units out on cameraTarget's facing side. Example: target at 600
                            // facing right, unit at 700 (|-100| < 230), so the unit moves to 830.
                            if(Unit.levelId == 2004 && Math.abs(delta = Unit.cameraTarget.posX - this.posX) < 230)
                                if(Unit.cameraTarget.isFacingLeft())
                                    this.setMapXAndSnap(Unit.cameraTarget.posX - 230);
                                else
                                    this.setMapXAndSnap(Unit.cameraTarget.posX + 230);
                            this.releaseTarget();
                            break;
                        // Death: a sound (except for code 2023), then the held attack slot is
                        // freed on the target and flag bit 8 is cleared on the params[11] unit.
                        // shotCount goes up and any player link at index comboTimer is dropped.
                        case 101:
                            if(Unit.levelId != 2023)
                                Game.playSound(19);
                            if(this.packedCount() == 6)
                                Unit.frameRateScale = 256;
                            if(this.stats[0] != -1 && this.children[0] != null)
                            {
                                if(this.isFlying())
                                    this.children[0].flags2[this.stats[0]] = true;
                                else
                                    this.children[0].flags3[this.stats[0]] = true;
                                this.stats[0] = -1;
                                this.children[0] = null;
                            }
                            if(this.params[11] != -1 && findById(this.params[11]) != null)
                                findById(this.params[11]).clearFlag2(8);
                            Game.shotCount++;
                            if(Unit.player.children[Unit.comboTimer] == this)
                                Unit.player.children[Unit.comboTimer] = null;
                            if(Unit.levelId == 2001 || Unit.levelId == 2002 || Unit.levelId == 2019)
                            {
                                if(this.kind != 32 && this.stats[9] != 35)
                                {
                                    this.controller.play(14, 1);                      
                                } else
                                {
                                    this.controller.play(14, 1);
                                }
                                // Knockback away from cameraTarget: 3840 (15 units) for codes
                                // 2001, 2002 and 2019, and 7680 (30 units) for 2005 and all other
                                // codes.
                                this.pushX(Unit.cameraTarget.posX > this.posX ? -3840 : 3840);
                            } else if(Unit.levelId == 2005)
                            {
                                olddir = this.stats[9];
                                this.controller.play(15, 1);
                                this.pushX(Unit.cameraTarget.posX > this.posX ? -7680 : 7680);
                            } else
                            {
                                if(this.kind != 32 && this.stats[9] != 35)
                                    this.controller.play(9, 1);                      
                                else
                                    this.controller.play(9, 1);
                                this.pushX(Unit.cameraTarget.posX > this.posX ? -7680 : 7680);
                            }
                            break;
                        case 102:
                            // Counts the hit and spawns a burst of type params[10] at the unit's
                            // position.
                            Game.hitCount++;
                            this.spawnBurst(this.params[10], this.posX, this.posY, true);
                            break;

                        case 103:
                            this.reset();
                            if(this.kind == 31)
                            {
                                this.stopAt(38);
                                break;
                            }
                            if(this.kind != 35)
                            {
                                if(this.stats[9] == 35)
                                    this.stopAt(3);
                                else
                                    this.stopAt(3);
                            } else
                            {
                                this.stopAt(38);
                            }
                            break;

                        // Like 103, but goes through cell 3 or 38 with third argument 17.
                        case 104:
                            this.reset();
                            if(this.kind == 31)
                            {
                                this.moveTowardCell(38, 0x10000, 17);
                                break;
                            }
                            if(this.kind != 35)
                            {
                                if(this.stats[9] == 35)
                                    this.moveTowardCell(3, 0x10000, 17);
                                else
                                    this.moveTowardCell(3, 0x10000, 17);
                            } else
                            {
                                this.moveTowardCell(38, 0x10000, 17);
                            }
                            break;
                        case 105:
                            this.reset();
                            if(this.kind == 31)
                            {
                                this.stopAt(39);
                                break;
                            }
                            if(this.kind != 35)
                            {
                                olddir = this.stats[9];
                                this.stopAt(4);
                            } else
                            {
                                this.stopAt(39);
                            }
                            break;
                        }
                        break;

                    // Group 0x40000 covers states 200 to 203. 202 leads to 203 through
                    // moveTowardCell, and 203 flies to stats[1], stats[2].
                    case 0x40000: 
                        switch(this.state)
                        {
                        case 201:
                            this.reset();
                            // Grounded units use cell 16. Flying kinds 31 and 35 use 28, and other
                            // flying kinds use 18.
                            if(!this.isFlying())
                                this.moveTowardCell(16, 0x10000, 1);
                            else
                            if(this.kind == 31)
                                this.moveTowardCell(28, 0x10000, 1);
                            else if(this.kind == 35)
                                this.moveTowardCell(28, 0x10000, 1);
                            else
                            if(this.stats[9] == 35)
                                this.moveTowardCell(18, 0x10000, 1);
                            else
                                this.moveTowardCell(18, 0x10000, 1);
                            break;

                        case 203:
                        {
                            this.reset();
                            // Fixed speed 20480 (80 units with 8 fraction bits) toward the stored
                            // target.
                            int maxspeed = 20480;
                            int er[] = this.computePath(maxspeed, this.stats[1], this.stats[2]);
                            this.velX = er[0];
                            this.velY = er[1];
                            if(this.velX > 0)
                                this.setFacingLeft(false);
                            else
                                this.setFacingLeft(true);
                            if(!this.isFlying())
                            {
                                this.stopAt(13);
                                break;
                            }
                            if(this.kind == 31)
                                this.stopAt(27);
                            else if(this.kind != 35)
                            {
                                olddir = this.stats[9];
                                this.stopAt(17);
                            } else
                            {
                                this.stopAt(27);
                            }
                            break;
                        }
                        case 200:
                            if(!this.isFlying())
                                this.stopAt(13);
                            else if(this.kind != 35)
                            {
                                olddir = this.stats[9];
                                this.stopAt(17);
                            } else
                            {
                                this.stopAt(17);
                            }
                            break;

                        case 202:
                            if(this.posX < this.stats[1])
                                this.setFacingLeft(true);
                            else
                                this.setFacingLeft(false);
                            if(!this.isFlying())
                            {
                                this.moveTowardCell(12, 0x40000, 203);
                            }else if(this.kind == 31)
                                this.moveTowardCell(26, 0x40000, 203);
                            else if(this.kind != 35)
                            {
                                olddir = this.stats[9];
                                this.moveTowardCell(16, 0x40000, 203);
                            } else
                            {
                                this.moveTowardCell(26, 0x40000, 203);
                            }
                            break;
                        }
                        break;
                    }

                    break;

                // Overlays are drawn only when the state is not 0 or one of these holds: Game
                // busy, screen 17 or 29, player flag 64, own flag 1.
                case 1:
                    if(this.state != 0 || Game.isBusy() || Game.screenId == 17 || Game.screenId == 29 || Unit.player.hasExtraFlag(64) || this.hasExtraFlag(1))
                    {
                        if(this.state == 23)
                        {
                            // Fade-in percent: timer 0 to 9 gives 0 to 90, and after that 100. The
                            // effect frame cycles with timer and is drawn 40 units above the unit.
                            // Before timer 20 nothing else is drawn.
                            int ta = 100;
                            if(this.timer < 10)
                                ta = this.timer * 10;
                            Game.spriteData[20].drawFaded(Game.screenGraphics, 4, ((this.timer % Game.spriteData[20].frameCount(4))), this.posX - Unit.cameraX, (this.posY - Unit.cameraY) - 40, 0, ta);
                            if(this.timer < 20)
                                break;
                        }
                        int tableA[] = this.selectTableA();
                        
                        // Health bar
                        if(this.state != 101 && this.state != 102 && !Game.isBusy() && Unit.player.state != 10)
                        {
                            // Bar anchor: tableA[6] or tableA[7] left of posX depending on facing,
                            // tableA[8] above, then scaled. Example: posX 300, cameraX 100,
                            // tableA[7] 20, zoom 50 gives (300 - 20 - 100) * 50 / 100 = 90.
                            int hx = ((this.posX - (this.isFacingLeft() ? tableA[6] : tableA[7])) - Unit.cameraX) * Unit.zoomPercent / 100;
                            int hy = (this.posY - tableA[8] - Unit.cameraY) * Unit.zoomPercent / 100;
                            Game.spriteData[4].draw(Game.screenGraphics, 0, 0, hx, hy, 0);
                            int len = Game.spriteData[4].frameWidth(1);
                            // Fill is proportional to health. Example: 5 of 20 with a 40-wide
                            // frame gives 10. A fill that rounds to 0 is drawn 2 wide so a living
                            // unit always shows some bar.
                            int health = this.getHealth() * len / this.getMaxHealth();
                            if(health == 0 && this.state != 101 && this.state != 102)
                                health = 2;
                            Game.drawRect(Game.screenGraphics, hx + 2, hy, health, Game.activeTimer, true);
                            Game.spriteData[4].draw(Game.screenGraphics, 1, 0, hx, hy, 0);
                            Game.drawRect(Game.screenGraphics, 0, 0, 400, 240, true);
                        }
                        // Shadow
                        if(this.state != 102 && this.flags != 0x40000 && !this.hasExtraFlag(1024))
                        {
                            int hx = ((this.posX - Unit.cameraX)) * Unit.zoomPercent / 100;
                            int hy = (this.stats[2] - Unit.cameraY) * Unit.zoomPercent / 100;
                            // Kind 32's shadow is shifted 10 units against its facing.
                            if(this.kind == 32)
                                hx += this.isFacingLeft() ? 10 : -10;
                            if(this.flags == 0x40000)
                            {
                                Game.screenGraphics.setColor(0);
                                Game.drawArc(Game.screenGraphics, hx - 25, hy - 7, 50, 15, 0, 360, true);
                            } else
                            {
                                Game.screenGraphics.setColor(0);
                                Game.drawArc(Game.screenGraphics, hx - 25, (((this.posY - Unit.cameraY)) * Unit.zoomPercent / 100) - 7, 50, 15, 0, 360, true);
                            }
                        }
                        // Kinds 32 and 27 draw their sprite even in state 102, and kind 27 sets
                        // loopMode 2 first. Every other kind skips the sprite in state 102.
                        if(this.kind == 32)
                        {
                            this.updateScreen();
                            break;
                        }
                        if(this.kind == 27)
                        {
                            this.controller.loopMode = 2;
                            this.updateScreen();

                            break;
                        }
                        if(this.state != 102)
                        {
                            this.updateScreen();
                        }
                    }
                    break;

                case 2:

                    // Leaving state 13 drops the effect link.
                    switch(this.state)
                    {
                    case 13:
                        this.children[3] = null;
                        break;
                    }
                    break;
                case 1035:
                    // Scripted nudge: it applies only when the cell 20 units ahead in ammoDelta's
                    // direction is open (an ammoDelta of 0 probes to the right) and stats[6] is
                    // not 1.
                    if(Game.blockAt(this.posX + (this.ammoDelta < 0 ? -1 : 1) * 20, this.posY) == 0 && this.stats[6] != 1)
                        this.setVelocity(toFixed(this.ammoDelta), toFixed(this.dragY));
                    break;
            case 1039:
                this.moveTo(0x10000, 1);
                break;
            case 1040:
                this.setExtraFlag(1024);
                break;

            case 1041:
                this.clearExtraFlag(1024);
                break;
            case 1042:
                this.isPathBlocked(20);
                break;
            // Damage without the usual reaction. At zero health the unit dies. State 103 records
            // the hit tick and goes to state 8, and states 104 and 17 return to state 1.
            case 2029:
                this.damage(-this.ammoDelta);
                if(this.getHealth() == 0)
                    this.moveTo(0x30000, 101);
                else
                if(this.state == 103)
                {
                    this.stats[5] = Unit.clockTicks;
                    this.moveTo(0x10000, 8);
                } else
                if(this.state == 104 || this.state == 17)
                    this.moveTo(0x10000, 1);
                break;

            // Kill outright: a group-0x20000 unit first retires its effect, then loses its full
            // maximum health.
            case 2033: 

                if(this.flags == 0x20000 && this.children[3] != null)
                {
                    this.children[3].markDone();
                    this.children[3] = null;
                }
                this.damage(-this.getMaxHealth());
                this.moveTo(0x30000, 101);
                break;
            case 2028:
                this.moveTo(0x10000, 17);
                break;
            case 2008:
                this.moveTo(0x30000, 103);
                break;
            case 2009:
                this.moveTo(0x30000, 104);
                break;
            // Shared hit path for all hit codes. Units with stats[6] nonzero and units in state
            // 105 ignore the hit.
            case 2027:
            case 2025:
            case 2024:
            case 2023:
            case 2022:
            case 2019:
            case 2018:
            case 2016:
            case 2012:
            case 2006:
            case 2005:
            case 2004:
            case 2003:
            case 2002:               
            case 2001:
                if(this.stats[6] != 0 || this.state == 105)
                    break;
                if(this.kind == 31)
                {
                    // Kind 31 in state 16, or in state 8 hit by 2001, 2002 or 2004, only takes
                    // damage (its full maximum when Game.blockedFlags[0] is set) and dies at zero,
                    // with no knockback.
                    if(this.state == 16 || this.state == 8 && (command == 2001 || command == 2002 || command == 2004))
                    {
                        if(!Game.blockedFlags[0])
                            this.damage(-this.ammoDelta);
                        else
                            this.damage(-this.getMaxHealth());
                        if(this.getHealth() == 0)
                            this.moveTo(0x30000, 101);
                        break;
                    }
                    // In state 8, or for a code outside 2001 to 2004 and 2025, only the first hit
                    // tick is recorded before the shared damage. The listed codes in any other
                    // state make kind 31 retreat (state 19) without damage.
                    if(this.state == 8 || command != 2001 && command != 2002 && command != 2003 && command != 2004 && command != 2025)
                    {
                        if(this.stats[5] == 0)
                            this.stats[5] = Unit.clockTicks;
                    } else
                    {
                        if(this.flags == 0x20000 && this.children[3] != null)
                        {
                            this.children[3].markDone();
                            this.children[3] = null;
                        }
                        if(this.state != 6)
                            this.moveTo(0x10000, 19);
                        break;
                    }
                } else if(this.kind == 35)
                {
                    if(command == 2001 && Unit.player.state == 10 && Unit.player.children[Unit.activeSlot] != null)
                    {
                        // setFlagBit2(1) runs only when dragOffset is nonzero. A positive
                        // dragOffset with a true result, or a negative one with a false result,
                        // blocks the hit with sound 12. Otherwise the code becomes 2006 and the
                        // unit enters its reaction.
                        if(Unit.dragOffset > 0 && this.setFlagBit2(1) || Unit.dragOffset < 0 && !this.setFlagBit2(1))
                        {
                            Game.playSound(12);
                            break;
                        }
                        Game.notifyEvent(command);
                        Unit.levelId = 2006;
                        
                        this.moveTo(0x30000, 100);
                        break;
                    }
                    // Kind 35 in state 16 ignores every other hit.
                    if(this.state == 16)
                        break;
                    // Kind 35 retreats on a wider list of codes (adding 2016, 2019, 2022 and 2024)
                    // unless it is in state 8. In that case, like the other codes, it records the
                    // hit tick and takes the shared damage.
                    if(!(this.state == 8 || command != 2001 && command != 2002 && command != 2003 && command != 2004 && command != 2025 && command != 2022 && command != 2024 && command != 2019 && command != 2016))
                    {
                        if(this.children[3] != null)
                        {
                            this.children[3].markDone();
                            this.children[3] = null;
                        }
                        if(this.state != 6)
                            this.moveTo(0x10000, 19);
                        break;
                    }
                    if(this.stats[5] == 0)
                        this.stats[5] = Unit.clockTicks;
                }
                // From here on, all kinds share the damage path: the effect is retired first, then
                // health falls.
                if(this.flags == 0x20000 && this.children[3] != null)
                {
                    this.children[3].markDone();
                    this.children[3] = null;
                }
                if(!Game.blockedFlags[0])
                {
                    // Kind 20 in state 13 hit by 2001, 2002 or 2004 takes an extra tenth:
                    // ammoDelta 50 costs 5 + 50 = 55. Such a hit also skips the reaction below.
                    if(this.kind == 20 && this.state == 13)
                    {
                        if(command == 2001 || command == 2002 || command == 2004)
                            this.damage(-this.ammoDelta / 10);
                        this.damage(-this.ammoDelta);
                    } else
                    {
                        this.damage(-this.ammoDelta);
                    }
                } else
                {
                    this.damage(-this.getMaxHealth());
                }
                // Game is notified unless cameraTarget is kind 38 or grounded.
                if(Unit.cameraTarget.kind != 38 && !Unit.cameraTarget.isGrounded())
                    Game.notifyEvent(command);
                if(command == 2005)
                    this.setShake(4, 20, false);
                // A params[6] of 4 makes any hit fatal, whatever health is left.
                if(this.getHealth() == 0 || this.params[6] == 4)
                {
                    this.moveTo(0x30000, 101);
                    this.releaseTarget();
                    
                } else if(this.kind != 20 || this.state != 13 || command != 2001 && command != 2002 && command != 2004)
                {	
                    // A unit already reacting is not sent to state 100 again. placeAt gets the
                    // current frame and the two halves of seed, and the target is released.
                    if (state == 100) {
                        this.placeAt(this.getFrame(), this.seed & ~0xffff, this.seed & 0xffff);
                        this.releaseTarget();
                    }
                    else
                    {
                        this.moveTo(0x30000, 100);
                    }                    
                    // Knockback strength by code: 7680 for 2003, 2005 and 2006, 2560 for 2019, and
                    // 512 for the rest. Kind 35 gets none.
                    if(this.kind != 35)
                        if(command == 2003 || command == 2006 || command == 2005)
                            this.pushX(Unit.cameraTarget.posX > this.posX ? -7680 : 7680);
                        else if(command == 2019)
                            this.pushX(Unit.cameraTarget.posX > this.posX ? -2560 : 2560);
                        else
                            this.pushX(Unit.cameraTarget.posX > this.posX ? -512 : 512);
                }
                break;   
                
             // Launch: group 0x40000 state 200 with the impulse converted to fixed point, facing
             // along velX. stats[2] keeps joyAction for state 203's path target.
             case 2013:                 
                this.moveTo(0x40000, 200);
                this.pushX(this.ammoDelta << 8);
                this.pushY(this.dragY << 8);
                if(this.velX < 0)
                    this.setFacingLeft(true);
                else
                    this.setFacingLeft(false);
                this.stats[2] = Unit.joyAction;
                break;

            case 2014:
                // Like a plain hit but with no reaction state or knockback: the effect is retired,
                // damage is applied, and the unit dies at zero health.
                if(this.flags == 0x20000 && this.children[3] != null)
                {
                    this.children[3].markDone();
                    this.children[3] = null;
                }
                if(!Game.blockedFlags[0])
                    this.damage(-this.ammoDelta);
                else
                    this.damage(-this.getMaxHealth());
                if(this.getHealth() == 0)
                    this.moveTo(0x30000, 101);
                break;
        }
        return 1;
    }

    /**
     * True only when extra flags 1 and 2 are both set. Command 0 uses it in the test that decides
     * whether to skip the rest of the tick.
     */
    private boolean bothStatesSet() {
        if(this.hasExtraFlag(0x1) && this.hasExtraFlag(0x2))
            return true;
        else
            return false;
    }
}
