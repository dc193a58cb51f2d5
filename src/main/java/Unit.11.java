/**
 * Models one game actor and, through static fields, the shared scene: the player, the camera whose
 * 400 by 240 pixel view bounds most on-screen tests, and lists of units. Positions are whole
 * pixels while velocities are 8.8 fixed point, so velY >> 8 is the pixel step and goalX holds posX
 * << 8. The state code and kind drive each actor: fireAtTarget spawns shots or lands a melee hit
 * through notifyTarget, chooseDirection and setVelocity steer toward a point that
 * computeTargetPoint, canReachFrom and isAttackInRange derive from another unit and a direction
 * code 0 to 7, and clampPosition and updatePhysics settle positions and advance states as
 * animations finish. Many checks dereference Unit.player, so it must be set before any actor is
 * updated.
 */
final class Unit implements GameConstants, UnitConstants, ArrayLengths {

    static Unit[] playerSlots = new Unit[4];
    private static Unit[] pool = new Unit[4];

    public int flags;
    public int state;
    public int deltaY;
    public static int scrollX;
    public static int scrollY;
    private static int[] buffer = new int[5];
    static Unit selected = null;
    private static boolean paused;
    private static int cursorX;
    private static int cursorY;
    /**
     * Top-left corner of the view; on-screen tests take it as a 400 by 240 pixel area, with edge
     * margins from table[11] of selectTableB.
     */
    static int cameraX;
    static int cameraY;
    static int clockTicks;
    private static int frameRateScale = 256;
    static Unit player;
    private static Unit[] allUnits2 = new Unit[250];
    private static Unit[] enemies = new Unit[96];
    private static Unit[][] layers = new Unit[11][];
    /**
     * Reused by computeTargetPoint for its x,y result in slots 0 and 1.
     */
    private static int[] damageTable = new int[4];
    Unit target;
    Unit owner;
    int kind;
    int posX;
    int posY;
    private int goalX;
    int velX;
    int velY;
    int angle;
    private int stepX;
    /**
     * Read by index: slot 0 serves both as a direction code and as an index into the player's
     * flags2, slots 1 and 2 are the point state 203 heads for, slot 5 holds a clockTicks stamp.
     */
    int[] stats;
    /**
     * Hit box set through setBounds; slots 0 and 2 are the horizontal extents, swapped and negated
     * when facing left, and equal values mean zero width, which fireAtTarget treats as nothing to
     * fire.
     */
    private int[] bounds;
    Unit[] children;
    Animation controller;
    int[] params;
    boolean[] flags2 = new boolean[8];
    /**
     * Divides 40000 in updatePhysics to give the visible width, so it must not be zero; 100 gives
     * 400 pixels.
     */
    static int zoomPercent;
    private static boolean paused2;
    public static int activeSlot;
    static boolean debugDraw;
    private static boolean autoRepeat;
    private static boolean fireHeld;
    static boolean active;
    static int bonusLevel;
    static int[] bulletXs;
    static int[] soundIds;
    static int[] animSteps;
    static int[] hitCooldowns;
    private static int activeBullet;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    public static byte[] spriteData;
    private static boolean cameraLocked;

    /**
     * Acts only in states 5, 11 and 16 and picks the attack by kind: 6 fires a straight shot, 27 a
     * shot aimed at the player, any other kind strikes with its own hit box. Each branch calls
     * setMode(0) first and then stops if the box has zero width.
     */
    private void fireAtTarget() {
        switch (this.state) {
            case 5:
            case 11:
            case 16:
                if (this.kind == 6) {
                    this.setMode(0);
                    if (this.bounds[0] != this.bounds[2]) {
                        // The sound plays only when the shooter is inside the view, while the shot
                        // is spawned either way.
                        if (this.posX > Unit.cameraX && this.posX < Unit.cameraX + 400 && this.posY > Unit.cameraY && this.posY < Unit.cameraY + 240) {
                            Game.playSound(13);
                        }
                        // The shot starts at the front edge of the shooter's hit box.
                        Unit bullet = acquire(-8, this.posX + this.bounds[0], this.posY, 1, 0, Game.spawnTables[8]);
                        bullet.isPathBlocked(0);
                        bullet.setFacingLeft(hasFlag(1));
                        // 5120 in 8.8 fixed point is 20 pixels per step, with the sign taken from
                        // the facing.
                        bullet.velX = hasFlag(1) ? -5120 : 5120;
                        // Links the shot back to its shooter.
                        bullet.children[0] = this;
                        // When the player's flags equal exactly 262144, a fixed box replaces the
                        // shared boxX, boxY and boxW values.
                        if (Unit.player.flags == 262144) {
                            bullet.setBounds(0, -220, Unit.boxY, -100);
                        } else {
                            bullet.setBounds(0, Unit.boxX, Unit.boxY, Unit.boxW);
                        }
                        bullet.markAwake();
                        return;
                    }

                    return;
                } else if (this.kind == 27) {
                    this.setMode(0);
                    if (this.bounds[0] != this.bounds[2]) {
                        Unit bullet = acquire(-8, this.posX + this.bounds[0], this.posY, 2, 0, Game.spawnTables[17]);
                        bullet.isPathBlocked(3);
                        bullet.controller.setSequence(0, 1);
                        bullet.setFacingLeft(hasFlag(1));
                        // The animation length sets the flight time, so the shot reaches the
                        // player's position as the sequence ends; it must not be zero.
                        int divisor = bullet.controller.getDuration(false);
                        // The shift binds looser than the subtraction, so the whole gap is shifted
                        // before dividing: a 100-pixel gap over a duration of 20 gives 25600 / 20
                        // = 1280, or 5 pixels per step.
                        int dx = (Unit.player.posX - bullet.posX << 8) / divisor;
                        int dy = (Unit.player.posY - bullet.posY + 2 << 8) / divisor;
                        // With both player conditions the shot flies twice as fast, aims 80 pixels
                        // above the player and uses sequence 3; with only the flags match it aims
                        // 20 pixels lower.
                        if (Unit.player.hasExtraFlag(16384) && Unit.player.flags == 262144) {
                            dx <<= 1;
                            dy = (Unit.player.posY - bullet.posY - 80 << 8) / divisor << 1;
                            bullet.controller.setSequence(3, 1);
                        } else if (Unit.player.flags == 262144) {
                            dy = (Unit.player.posY + 20 - bullet.posY + 2 << 8) / divisor;
                        }

                        bullet.velX = dx;
                        bullet.velY = dy;
                        bullet.markAwake();
                        return;
                    }

                    return;
                } else {
                    this.setMode(0);
                    if (this.bounds[0] != this.bounds[2]) {
                        // Melee kinds hit with their own box, mirrored for facing, and spawn
                        // nothing.
                        this.setBoundsMirrored(this.bounds);
                        // State 16 uses event 2012, which notifyTarget also forwards to reachable
                        // enemies; states 5 and 11 use 2007.
                        if (this.state == 16) {
                            this.notifyTarget(2012, Unit.soundIds[1]);
                        } else {
                            this.notifyTarget(2007, Unit.soundIds[1]);
                        }

                        // A unit held in children[4] is hit as well when its position falls inside
                        // the box.
                        if (this.children[4] != null && this.hitsPoint(this.children[4].posX, this.children[4].posY)) {
                            this.children[4].notifyUnit(2007, Unit.soundIds[1], 0, 0, this);
                        }

                        return;
                    }
                }
            default:
        }
    }

    /**
     * True when this actor, inside the horizontal screen margin, has the player's point in its hit
     * box; ground actors need nothing more, while flyers must also sit on the side and height
     * their code stats[0] asks for, or be close to the player. Success for a flyer frees its
     * flags2 slot and stores the player in children[1].
     */
    private boolean canAttackTarget() {
        int[] table = this.selectTableB();
        if (this.posX < Unit.cameraX + table[11]) {
            return false;
        } else if (this.posX > Unit.cameraX + 400 - table[11]) {
            return false;
        } else {
            int offset = 0;
            // In player frame 83 the tested point moves 60 pixels ahead of the player in its
            // facing direction.
            if (Unit.player.getFrame() == 83) {
                offset = Unit.player.hasFlag(1) ? -60 : 60;
            }

            if (this.hitsPoint(Unit.player.posX + offset, Unit.player.posY)) {
                if (!this.isFlying()) {
                    return true;
                }

                Unit t = Unit.player;
                Unit actor = this;
                int type = actor.stats[0];
                int tX = t.posX;
                int tY = t.posY;
                int xCheck = 0;
                int yCheck = 0;
                // Codes 2 and 3 need posY at most tY - getBottom()/3, codes 4 and 5 at least tY -
                // getTop()/3, and the other codes between those two limits.
                if (type != 2 && type != 3) {
                    if (type != 4 && type != 5) {
                        if (actor.posY >= tY - actor.getBottom() / 3 && actor.posY <= tY - actor.getTop() / 3) {
                            yCheck = 1;
                        }
                    } else if (actor.posY >= tY - actor.getTop() / 3) {
                        yCheck = 1;
                    }
                } else if (actor.posY <= tY - actor.getBottom() / 3) {
                    yCheck = 1;
                }

                // Even codes need the actor at least a third of getRight() left of the player, odd
                // codes that far to the right.
                if (type % 2 == 0) {
                    if (actor.posX <= tX - actor.getRight() / 3) {
                        xCheck = 1;
                    }
                } else if (actor.posX >= tX + actor.getRight() / 3) {
                    xCheck = 1;
                }

                // A flyer whose approximate distance from the player is under 50 pixels passes
                // even when the side and height tests fail.
                if ((xCheck & yCheck) != 0 || this.hypotApprox(Unit.player.posX - this.posX, Unit.player.posY - this.posY) < 50) {
                    // stats[0] of -1 means there is no slot to free.
                    if (this.stats[0] != -1) {
                        Unit.player.flags2[this.stats[0]] = false;
                    }
                    this.children[1] = Unit.player;
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Builds the same point as computeTargetPoint without touching the shared buffer and reports
     * whether that cell is free of collision. Flyers are also refused when the point falls outside
     * the horizontal screen margin; for ground actors the margin test has no effect.
     */
    private boolean canReachFrom(int dir, Unit from) {
        int tX = from.posX;
        int tY = from.posY;
        int[] table = this.selectTableB();
        if (this.isFlying()) {
            // Even codes put the point left of from, odd codes right; flyers use getRight() as the
            // gap and ground actors 1.5 times getLeft(), so a getLeft() of 20 gives 30.
            if (dir % 2 == 0) {
                tX -= this.getRight();
            } else {
                tX += this.getRight();
            }
        } else if (dir % 2 == 0) {
            tX -= this.getLeft() * 3 / 2;
        } else {
            tX += this.getLeft() * 3 / 2;
        }

        // Codes 2 and 3 subtract getBottom() from y, 4 and 5 subtract getTop(), 6 and 7 place the
        // point directly over from.posX with twice those amounts, and 0 and 1 keep from's y.
        if (dir != 2 && dir != 3) {
            if (dir != 4 && dir != 5) {
                if (dir == 6) {
                    tX = from.posX;
                    tY -= this.getBottom() << 1;
                } else if (dir == 7) {
                    tX = from.posX;
                    tY -= this.getTop() << 1;
                }
            } else {
                tY -= this.getTop();
            }
        } else {
            tY -= this.getBottom();
        }

        if (tX < Unit.cameraX + table[11]) {
            if (this.isFlying()) {
                return false;
            }
        } else if (tX > Unit.cameraX + 400 - table[11] && this.isFlying()) {
            return false;
        }

        if (Game.collisionAt(tX, tY) == 0) {
            return true;
        } else {
            return false;
        }
    }

    // Fills and returns a shared buffer, so the result is only valid until the next call.
    private int[] computeTargetPoint(int dir, Unit from) {
        int[] point = Unit.damageTable;
        point[0] = from.posX;
        point[1] = from.posY;
        // Matches the offsets in canReachFrom step for step, so both must change together.
        if (this.isFlying()) {
            if (dir % 2 == 0) {
                point[0] -= this.getRight();
            } else {
                point[0] += this.getRight();
            }
        } else if (dir % 2 == 0) {
            point[0] -= this.getLeft() * 3 / 2;
        } else {
            point[0] += this.getLeft() * 3 / 2;
        }

        if (dir != 2 && dir != 3) {
            if (dir != 4 && dir != 5) {
                if (dir == 6) {
                    point[0] = from.posX;
                    point[1] -= this.getBottom() << 1;
                } else if (dir == 7) {
                    point[0] = from.posX;
                    point[1] -= this.getTop() << 1;
                }
            } else {
                point[1] -= this.getTop();
            }
        } else {
            point[1] -= this.getBottom();
        }

        return point;
    }

    /**
     * Tests whether this actor already stands where code dir places it relative to from, after the
     * same screen margin check. Codes 0 to 5 need an exact y match, which holds once
     * chooseDirection has snapped posY onto the target; code 6 only needs y below from.posY -
     * 2*getBottom() and code 7 above from.posY - 2*getTop(). The x position is not compared.
     */
    private boolean isAttackInRange(int dir, Unit from) {
        int[] table = this.selectTableB();
        if (this.posX < Unit.cameraX + table[11]) {
            return false;
        } else if (this.posX > Unit.cameraX + 400 - table[11]) {
            return false;
        } else if (dir == 6 && this.posY < from.posY - (this.getBottom() << 1)) {
            return true;
        } else if ((dir == 2 || dir == 3) && this.posY == from.posY - this.getBottom()) {
            return true;
        } else if ((dir == 0 || dir == 1) && this.posY == from.posY) {
            return true;
        } else if ((dir == 4 || dir == 5) && this.posY == from.posY - this.getTop()) {
            return true;
        } else {
            return dir == 7 && this.posY > from.posY - (this.getTop() << 1);
        }
    }

    // Picks the next movement direction toward (targetX, targetY); returns -1 once the unit has arrived.
    private int chooseDirection(int targetX, int targetY) {
        int deltaX;
        // Codes follow setVelocity: 0 is -x-y, 1 is -x+y, 2 is +x-y, 3 is +x+y, 4 left and 5
        // right. The first branch covers an actor left of the player, the second one right of it,
        // the last one level with it.
        if (this.posX < Unit.player.posX) {
            // More than 5 pixels off the target height, a diagonal is chosen from which gap is
            // larger and on which side of the target the player stands.
            if (this.posY < targetY - 5) {
                if (targetY - this.posY > targetX - this.posX) {
                    return Unit.player.posX < targetX ? 2 : 1;
                } else {
                    return Unit.player.posX < targetX ? 2 : 3;
                }
            } else if (this.posY > targetY + 5) {
                if (this.posY - targetY > targetX - this.posX) {
                    return Unit.player.posX < targetX ? 3 : 0;
                } else {
                    return Unit.player.posX < targetX ? 3 : 2;
                }
            } else if (Unit.player.posX < targetX) {
                if (Game.collisionAt(Unit.player.posX, Unit.player.posY - 20) == 0) {
                    return 2;
                } else {
                    return 3;
                }
            } else {
                // Otherwise the actor is snapped onto the target height, which the exact y tests
                // of isAttackInRange rely on, and its reserved slot on the player is released.
                this.posY = targetY;
                if (this.isFlying()) {
                    if (this.stats[0] != -1) {
                        Unit.player.flags2[this.stats[0]] = false;
                    }
                } else {
                    if (this.stats[0] != -1) {
                        Unit.player.flags3[this.stats[0]] = false;
                    }

                    // Ground actors within 20 pixels of targetX face the player, call
                    // moveTo(131072, 5) and report arrival; further off they head for targetX, so
                    // posX 150 with targetX 100 returns 4, leftward.
                    if (Math.abs(deltaX = targetX - this.posX) < 20) {
                        if (Unit.player.posX < this.posX) {
                            this.setFacingLeft(true);
                        } else {
                            this.setFacingLeft(false);
                        }

                        this.moveTo(131072, 5);
                        return -1;
                    }

                    if (this.posX >= targetX - 20) {
                        return 4;
                    }
                }

                // Flyers get 5 here, moving right toward the player, without an arrival check.
                return 5;
            }
        } else if (this.posX > Unit.player.posX) {
            if (this.posY < targetY - 5) {
                if (targetY - this.posY > this.posX - targetX) {
                    return Unit.player.posX > targetX ? 1 : 3;
                } else {
                    return Unit.player.posX > targetX ? 0 : 1;
                }
            } else if (this.posY > targetY + 5) {
                if (this.posY - targetY > this.posX - targetX) {
                    return Unit.player.posX > targetX ? 0 : 2;
                } else {
                    return Unit.player.posX > targetX ? 1 : 0;
                }
            } else if (Unit.player.posX > targetX) {
                if (Game.collisionAt(Unit.player.posX, Unit.player.posY - 20) == 0) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                // Mirror of the branch above for an actor right of the player; flyers get 4 at its
                // end.
                this.posY = targetY;
                if (this.isFlying()) {
                    if (this.stats[0] != -1) {
                        Unit.player.flags2[this.stats[0]] = false;
                    }
                } else {
                    if (this.stats[0] != -1) {
                        Unit.player.flags3[this.stats[0]] = false;
                    }

                    if (Math.abs(deltaX = targetX - this.posX) < 20) {
                        if (Unit.player.posX < this.posX) {
                            this.setFacingLeft(true);
                        } else {
                            this.setFacingLeft(false);
                        }

                        this.moveTo(131072, 5);
                        return -1;
                    }

                    if (this.posX <= targetX + 20) {
                        return 5;
                    }
                }

                return 4;
            }
        } else if (this.posX > targetX) {
            return this.posY < targetY ? 1 : 0;
        } else {
            return this.posY < targetY ? 3 : 2;
        }
    }

    /**
     * Sets velocity for code dir at speed in 8.8 fixed point, scaling diagonal parts by
     * Game.factorAt(factorIndex - 32) / 256; speed 1024 with a factor of 128 gives 512 per part.
     * The actor then faces the player unless they share an x.
     */
    private void setVelocity(int speed, int dir) {
        int frac = Game.factorAt(Game.factorIndex - 32);
        if (dir == 0) {
            this.velX = -speed * frac / 256;
            this.velY = -speed * frac / 256;
        } else if (dir == 1) {
            this.velX = -speed * frac / 256;
            this.velY = speed * frac / 256;
        } else if (dir == 2) {
            this.velX = speed * frac / 256;
            this.velY = -speed * frac / 256;
        } else if (dir == 3) {
            this.velX = speed * frac / 256;
            this.velY = speed * frac / 256;
        } else if (dir == 4) {
            this.velX = -speed;
            this.velY = 0;
        } else if (dir == 5) {
            this.velX = speed;
            this.velY = 0;
        } else if (dir == 6) {
            this.velX = 0;
            this.velY = -speed;
        } else if (dir == 7) {
            this.velX = 0;
            this.velY = speed;
        }

        if (Unit.player.posX < this.posX) {
            this.setFacingLeft(true);
        } else if (Unit.player.posX > this.posX) {
            this.setFacingLeft(false);
        }

        // When the actor's own cell is free, vertical motion stops if the next step of velY >> 8
        // pixels would enter a collision cell or the actor is already more than 40 pixels above or
        // below the player; velX is kept.
        boolean blocked = Game.collisionAt(this.posX, this.posY) == 0;
        if (blocked) {
            if (this.velY < 0 && (Game.collisionAt(this.posX, this.posY + (this.velY >> 8)) != 0 || Unit.player.posY - this.posY > 40)) {
                this.velY = 0;
                return;
            }

            if (this.velY > 0 && (Game.collisionAt(this.posX, this.posY + (this.velY >> 8)) != 0 || this.posY - Unit.player.posY > 40)) {
                this.velY = 0;
                return;
            }
        }

    }

    /**
     * Stops scripted moves at their end point: state 200 travels until posY reaches stats[2],
     * state 203 toward (stats[1], stats[2]); 201 and 202 are left as they are.
     */
    private void clampPosition() {
        switch (this.state) {
            case 200:
                // An overshoot is snapped back onto stats[2] before 201 is passed to
                // isPathBlocked.
                if (this.posY >= this.stats[2]) {
                    this.posY = this.stats[2];
                    this.isPathBlocked(201);
                }
                break;
            case 201:
            case 202:
                break;
            case 203:
                // Passing the point on either axis in the direction of travel snaps both
                // coordinates onto it and calls moveTo(65536, 1); velX > 0, posX 105 and stats[1]
                // 100 leave the actor at x 100. Both axis tests can fire in one call.
                if (this.velX > 0) {
                    if (this.posX > this.stats[1]) {
                        this.posX = this.stats[1];
                        this.posY = this.stats[2];
                        this.moveTo(65536, 1);
                    }
                } else if (this.velX < 0 && this.posX < this.stats[1]) {
                    this.posX = this.stats[1];
                    this.posY = this.stats[2];
                    this.moveTo(65536, 1);
                }

                if (this.velY > 0) {
                    if (this.posY > this.stats[2]) {
                        this.posX = this.stats[1];
                        this.posY = this.stats[2];
                        this.moveTo(65536, 1);
                    }
                } else if (this.velY < 0 && this.posY < this.stats[2]) {
                    this.posX = this.stats[1];
                    this.posY = this.stats[2];
                    this.moveTo(65536, 1);
                }
        }

    }

    /**
     * One step for this actor: bounce off the visible edges and collision, apply the hit box while
     * the frame is 9, then advance states 100 to 105 as animations finish.
     */
    private void updatePhysics() {
        if (this.velX != 0) {
            int toX;
            // The visible width is 40000 / zoomPercent, 400 pixels at 100; leaving it moves the
            // actor back by stepX and reverses velX at a quarter, so 1024 becomes -256.
            if (this.posX < Unit.cameraX || this.posX > Unit.cameraX + 40000 / Unit.zoomPercent) {
                toX = this.goalX - this.stepX;
                this.setMapXAndSnap(toX >> 8);
                this.velX = -(this.velX >> 2);
            }

            // A collision at the next vertical position also steps x back and reverses velX at a
            // quarter; if the step back lands on the same pixel the method returns at once,
            // skipping the frame and state handling for this call.
            if (Game.collisionAt(this.posX, this.posY + (this.velY >> 8)) != 0) {
                toX = this.goalX - this.stepX;
                int nX = toX >> 8;
                if (nX == this.posX) {
                    return;
                }

                this.posX = nX;
                this.angle = nX;
                // goalX is kept as posX << 8 here.
                this.goalX = nX << 8;
                this.refreshBounds();
                this.velX = -(this.velX >> 2);
            }
        }

        // While the frame is 9, the box from selectTableA, mirrored under flag 1, is applied, 2016
        // goes to the neighbours and mode 1 is set, on every call that sees that frame.
        if (this.getFrame() == 9) {
            int[] table = this.selectTableA();
            if (this.hasFlag(1)) {
                this.setBounds(-table[2], table[1], -table[0], table[3]);
            } else {
                this.setBounds(table[0], table[1], table[2], table[3]);
            }

            this.notifyNeighbors(2016, Unit.bulletXs[1]);
            this.setMode(1);
        }

        switch (this.state) {
            case 100:
                // After reset(), the listed frames pick the next cell and mode by kind; kind 31
                // takes mode 1 when packedCount() is 8, else stamps clockTicks into stats[5] and
                // takes mode 8.
                if (this.controller.isFinished()) {
                    this.reset();
                    if (this.getFrame() == 9 || this.getFrame() == 15 || this.getFrame() == 1 || this.getFrame() == 41 || this.getFrame() == 44 || this.getFrame() == 36 || this.getFrame() == 51 || this.getFrame() == 62) {
                        if (this.kind == 31) {
                            if (this.packedCount() == 8) {
                                this.moveTowardCell(42, 65536, 1);
                            } else {
                                this.stats[5] = Unit.clockTicks;
                                this.moveTowardCell(42, 65536, 8);
                            }

                            return;
                        }

                        if (this.kind == 35) {
                            if (Unit.player.state == 10 && Unit.player.children[Unit.activeSlot] != null) {
                                this.moveTowardCell(61, 65536, 1);
                            } else {
                                this.moveTowardCell(10, 65536, 1);
                            }

                            // Kind 35 becomes kind 1, so later finishes take the general branches.
                            this.kind = 1;
                            return;
                        }

                        if (this.kind == 20) {
                            this.stats[10] = 1;
                            this.moveTowardCell(10, 65536, 7);
                            return;
                        }

                        if (this.stats[9] == 35) {
                            this.moveTowardCell(10, 65536, 1);
                            return;
                        }

                        this.moveTowardCell(10, 65536, 7);
                        return;
                    }
                }
                break;
            case 101:
                // While the player holds extra flag 262144 the actor halts and 105 is passed to
                // isPathBlocked; case 105 resumes it once the flag clears.
                if (Unit.player.hasExtraFlag(262144)) {
                    this.stopAndSet(1);
                    this.isPathBlocked(105);
                    return;
                }

                // A finished animation while the player is in state 10 counts a kill, spawns the
                // burst named in params[10] and retires the actor.
                if (Unit.player.state == 10 && this.controller.isFinished()) {
                    ++Game.killCount;
                    this.spawnBurst(this.params[10], this.posX, this.posY, true);
                    this.markDone();
                    ++Unit.activeBullet;
                    return;
                }
                // Otherwise a finished animation on frames 9, 41 or 51 restarts at sequence 2, and
                // on any other frame hands on to 102.
                if (this.controller.isFinished()) {
                    if (this.getFrame() == 9 || this.getFrame() == 41 || this.getFrame() == 51) {
                        this.reset();
                        if (this.kind == 31) {
                            this.controller.setSequence(2, 1);
                        } else if (this.stats[9] == 35) {
                            this.controller.setSequence(2, 1);
                        } else {
                            this.controller.setSequence(2, 1);
                        }
                        return;
                    }

                    this.isPathBlocked(102);
                }
                break;
            case 102:
                if (this.controller.isFinished()) {
                    // On retiring, the unit in children[2] has its deltaY cleared.
                    if (this.children[2] != null) {
                        this.children[2].deltaY = 0;
                    }

                    this.markDone();
                }
                break;
            case 103:
                this.setMode(0);
                break;
            case 104:
                this.setMode(0);
                break;
            case 105:
                if (!Unit.player.hasExtraFlag(262144)) {
                    this.moveTo(65536, 1);
                    // The amount grows by a tenth per bonusLevel with integer division:
                    // bulletXs[3] of 50 and bonusLevel 3 give 50 + 15 = 65.
                    this.notifyUnit(2003, Unit.bulletXs[3] + Unit.bulletXs[3] * Unit.bonusLevel / 10, 0, 0, Unit.player);
                }
        }

    }

    /**
     * Sends a hit event to the player when isPlaying() holds and the player's point lies in this
     * actor's box, lets some kinds react, then forwards 2012 events to reachable enemies.
     */
    private void notifyTarget(int eventId, int sound) {
        Unit t = Unit.player;

        if (isPlaying()) {
            int offset = 0;
            if (t == Unit.player && Unit.player.getFrame() == 83) {
                offset = Unit.player.hasFlag(1) ? -60 : 60;
            }

            if (this.hitsPoint(t.posX + offset, t.posY)) {
                if (this.kind == 32) {
                    // Kind 32 overrides the event: 2026 for frame index up to 7 outside state 6,
                    // else 2012.
                    if (this.getFrameIndex() <= 7 && this.state != 6) {
                        t.notifyUnit(2026, sound, 0, 0, this);
                    } else {
                        t.notifyUnit(2012, sound, 0, 0, this);
                    }
                } else {
                    t.notifyUnit(eventId, sound, 0, 0, this);
                }

                // Unless packedCount() is 12, kinds 31, 35 and 1 on their listed frames switch
                // mode after landing the hit; kind 31 also stamps clockTicks into stats[5].
                if (this.packedCount() != 12) {
                    if (this.kind == 31 && this.getFrame() == 31) {
                        this.stats[5] = Unit.clockTicks;
                        this.moveTo(65536, 8);
                    } else if (this.kind == 35 && this.getFrame() == 58) {
                        this.moveTo(65536, 1);
                    } else if (this.kind == 1 && this.getFrame() == 13) {
                        this.moveTo(65536, 1);
                    }
                }
            }
        }

        // The list is read up to its first null, so enemies after a gap are skipped; only 2012
        // events pass, and only to enemies that pass isStateZeroThreeSix and canReach.
        for (int i = 0; i < Unit.enemies.length && Unit.enemies[i] != null; ++i) {
            if (Unit.enemies[i].isStateZeroThreeSix() && eventId == 2012 && this.canReach(Unit.enemies[i])) {
                Unit.enemies[i].notifyUnit(eventId, sound, 0, 0, this);
            }
        }

    }

}
