/**
 * Holds one game object's position, velocity, timer, state and per-kind params, alongside static
 * data that every instance shares: the allUnits list, the player reference, camera offsets, zoom
 * and scratch rectangles. The shown methods are event dispatchers for four kinds of object. Each
 * takes an integer event code and returns 1 if one of its cases takes it, or -1 otherwise. Codes
 * -4, -2 and -1 set the object up, 0 runs the per-tick logic (mostly a nested switch on state), 1
 * draws, and 3 picks a follow-up step for the current state. Codes above 1000 are messages that
 * objects pass to one another through sendEvent.
 */
final class Unit implements Drawable, Updatable, ArrayLengths {

    static Unit[] playerSlots = new Unit[4];
    private static Unit[] pool = new Unit[4];

    public int flags;
    public int state;
    public int timer;
    public int deltaY;
    public static int scrollX;
    public static int scrollY;
    private static int[] buffer = new int[5];
    static Unit selected = null;
    private static boolean paused;
    static int cameraX;
    static int cameraY;
    static Unit player;
    /**
     * Four-slot scratch arrays shared by every instance, so their contents are only valid inside
     * the call that fills them.
     */
    private static int[] boundsA = new int[4];
    private static int[] boundsA2 = new int[4];
    /**
     * Filled by dispatchMoveEvent as left, top, right and bottom before each pointInRect scan.
     */
    private static int[] boundsB = new int[4];
    private static Unit[] allUnits2 = new Unit[250];
    /**
     * The scans in the move and attack dispatchers stop at the first null entry, so live units
     * need to sit contiguously from index 0.
     */
    static Unit[] allUnits = new Unit[96];
    private static Unit[][] layers = new Unit[11][];
    private static int[] damageTable = new int[4];
    private static short[] pathOffsets;
    private static int currentScreen;
    Unit target;
    Unit owner;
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
    private int[] bounds;
    Unit[] children;
    Animation controller;
    /**
     * Per-kind slots whose meaning differs by dispatcher, e.g. params[6] is a ground line for the
     * attack kind but a child id for the worker and defend kinds.
     */
    int[] params;
    boolean[] flags3 = new boolean[8];
    private static short[] shortTable;
    private static int ammoDelta;
    private static int[] clipX;
    static int zoomPercent;
    public static int screenWidth;
    private static boolean autoRepeat;
    static boolean soundOn;
    static boolean debugMode;
    static boolean active;
    static int[] bulletXs;
    static int[] angleTable;
    static int[] animSteps;
    static int[] delayTable;
    private static int[] dropChances;
    public static int[] attackTypes;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    public static int[] animIndexes;
    public static byte[] spriteData;
    public static Unit activePlayer;
    public static int baseY;

    // Returns 1 when the event was handled, -1 otherwise.
    private int dispatchMoveEvent(int event) {
        // On screen 16, the object handles no event at all, setup and drawing included, unless the
        // box at (params[1]+params[6], params[2]+params[7]) with size params[8] by params[9]
        // passes overlaps.
        if (Game.screen == 16 && !this.overlaps(this.params[1] + this.params[6], this.params[2] + this.params[7],
                this.params[8], this.params[9], true, true, 0, 0)) {
            return -1;
        }
        switch (event) {
            case -4: {
                Unit.setKindFlag(this.kind, 16);
                break;
            }
            // These codes take no action but still return 1, so the caller treats them as handled
            // and does not fall back.
            case -2:
            case -1:
            case 2:
            case 3: {
                break;
            }
            case 0: {
                // The box is offset from the current position. With posX 100, params[10] 5 and
                // params[12] 30, it spans x 105 to 135.
                Unit.boundsB[0] = this.posX + this.params[10];
                Unit.boundsB[1] = this.posY + this.params[11];
                Unit.boundsB[2] = this.posX + this.params[10] + this.params[12];
                Unit.boundsB[3] = this.posY + this.params[11] + this.params[13];
                // Bit 30 is rebuilt every tick: it is cleared and then set again only if some unit
                // in allUnits stands inside boundsB.
                this.clearExtraFlag(1073741824);
                for (int i = 0; i < Unit.allUnits.length && Unit.allUnits[i] != null; ++i) {
                    if (pointInRect(Unit.allUnits[i].posX, Unit.allUnits[i].posY, Unit.boundsB)) {
                        this.setExtraFlag(1073741824);
                        break;
                    }
                }
                // While any unit occupies boundsB, the player test is skipped entirely, so bit 31
                // can neither be set nor cleared on that tick.
                if (!this.hasExtraFlag(1073741824)) {
                    // Bit 31 latches the player's entry. The 1050 and 1013 messages go out once
                    // per entry, and the latch is released only after the player leaves bounds.
                    if (this.hasExtraFlag(Integer.MIN_VALUE)) {
                        // A player whose flags equal exactly 262144 is ignored by both the leave
                        // test and the enter test.
                        if (Unit.player.flags != 262144 && !pointInRect(Unit.player.posX, Unit.player.posY, this.bounds)) {
                            this.clearExtraFlag(Integer.MIN_VALUE);
                        }
                    } else if (Unit.player.flags != 262144 && pointInRect(Unit.player.posX, Unit.player.posY, this.bounds)) {
                        // Extra flag 1 only selects the first argument, 1 or 0, of the 1050
                        // message sent to the player.
                        if (this.hasExtraFlag(1)) {
                            Unit.player.sendEvent(1050, 1, 0, 0, this);
                        }
                        else {
                            Unit.player.sendEvent(1050, 0, 0, 0, this);
                        }
                        this.sendEvent(1013, 1, 0, 181, this);
                        this.setExtraFlag(Integer.MIN_VALUE);
                    }
                }
                break;
            }
            case 1: {
                // The body is drawn only while the box is empty, the entry latch is off and the
                // player's flags are not 262144.
                if (!this.hasExtraFlag(1073741824) && !this.hasExtraFlag(Integer.MIN_VALUE) && Unit.player.flags != 262144) {
                    this.drawBody();
                    break;
                }
                break;
            }
            case 6: {
                // Unlike boundsB, bounds is a raw copy of params[6..9] that does not depend on the
                // current position.
                this.bounds[0] = this.params[6];
                this.bounds[1] = this.params[7];
                this.bounds[2] = this.params[8];
                this.bounds[3] = this.params[9];
                break;
            }
            default: {
                return -1;
            }
        }
        return 1;
    }

    // Returns 1 when the event was handled, -1 otherwise.
    private int dispatchAttackEvent(final int event) {
        switch (event) {
         case -4: {
             // Setup registers kind values 9, 11 and 7 and the kind table entry (0, 2).
             this.setKindValue(this.kind, 9);
             this.setKindValue(this.kind, 11);
             this.setKindValue(this.kind, 7);
             this.setKindTable(this.kind, 0, 2);
             break;
         }
         case -2:
         case -1: {
             // Ids of -1 in params[7] and params[8] mean no link and leave that children slot
             // unchanged, so children must already have at least two slots.
             this.moveTo(0, 0);
             if (this.params[7] != -1) {
                 this.children[0] = Unit.findById(this.params[7]);
             }
             if (this.params[8] != -1) {
                 this.children[1] = Unit.findById(this.params[8]);
                 break;
             }
             break;
         }
         case 0: {
             this.advance();
             // The check runs on every tick, so children[1] receives 1030 again on each tick while
             // the level stays above a positive params[9], not just once.
             if (this.params[9] > 0 && this.getLevel() > this.params[9] && this.children[1] != null) {
                 this.children[1].sendEvent(1030, 0, 0, 0, this);
             }
             switch (this.state) {
                 case 0: {
                     // Extra flag 2 is set by the 1030 handler below. Once 30 ticks have passed
                     // with it set, the object calls isPathBlocked(1) and relays 1030 to
                     // children[0].
                     if (this.timer > 30 && this.hasExtraFlag(2)) {
                         this.isPathBlocked(1);
                         if (this.children[0] != null) {
                             this.children[0].sendEvent(1030, 0, 0, 0, this);
                             break;
                         }
                         break;
                     }
                     break;
                 }
                 case 1: {
                     // The level rises by one each tick in this state, and after 15 ticks
                     // isPathBlocked(2) is called.
                     this.incrementLevel(1);
                     if (this.timer > 15) {
                         this.isPathBlocked(2);
                         break;
                     }
                     break;
                 }
                 case 2: {
                     this.incrementLevel(1);
                     this.setAnim(0);
                     this.setBounds(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
                     final Unit player = Unit.player;
                     if (Unit.isPlaying()) {
                         int offsetX = 0;
                         int offsetY = 0;
                         // The player's test point is moved 60 to one side when its frame is 83
                         // (to -60 when the player has flag 1), and down by baseY when its flags
                         // are 262144 and its frame is 40.
                         if (player == Unit.player && Unit.player.getFrame() == 83) {
                             offsetX = (Unit.player.hasFlag(1) ? -60 : 60);
                         }
                         if (player == Unit.player && Unit.player.flags == 262144 && player.getFrame() == 40) {
                             offsetY = Unit.baseY;
                         }
                         // A hit needs hitsPoint plus a hypotApprox distance under 20 from (posX,
                         // params[6]). The distance limit is dropped when the player's flags are
                         // 262144.
                         if (this.hitsPoint(player.posX + offsetX, player.posY + offsetY) && (Unit.hypotApprox(player.posX - this.posX, player.posY - this.params[6]) < 20 || Unit.player.flags == 262144)) {
                             player.sendEvent(2018, 100, 0, 0, this);
                         }
                     }
                     for (int i = 0; i < Unit.allUnits.length && Unit.allUnits[i] != null; ++i) {
                         // Other movable units are tested the same way, with no offsets and
                         // excluding this object, and each one hit gets a 2018 message with value
                         // 100.
                         if (Unit.allUnits[i].canMove() && Unit.allUnits[i] != this && this.hitsPoint(Unit.allUnits[i].posX, Unit.allUnits[i].posY) && Unit.hypotApprox(Unit.allUnits[i].posX - this.posX, Unit.allUnits[i].posY - this.params[6]) < 20) {
                             Unit.allUnits[i].sendEvent(2018, 100, 0, 0, this);
                         }
                     }
                     // Once posY passes params[6], the object picks isPathBlocked(3) or (8) by
                     // extra flag 1, then resets and snaps its map y back to params[6].
                     if (this.posY > this.params[6]) {
                         if (this.hasExtraFlag(1)) {
                             this.isPathBlocked(3);
                         }
                         else {
                             this.isPathBlocked(8);
                         }
                         this.reset();
                         this.setMapYAndSnap(this.params[6]);
                         break;
                     }
                     break;
                 }
                 case 3: {
                     this.incrementLevel(1);
                     break;
                 }
                 case 4: {
                     this.incrementLevel(1);
                     this.setAnim(0);
                     this.setBoundsArray(this.bounds);
                     this.resolveMovement(Unit.player);
                     break;
                 }
                 case 6: {
                     // This runs only on timer 1 and only when bit 30 was set by a hit message.
                     // The spawn starts 60 ahead of the player's facing side and 60 up, with velX
                     // of 12800 in that direction. Clearing bit 30 afterwards stops a second
                     // spawn.
                     if (this.timer == 1 && this.hasExtraFlag(1073741824)) {
                         final Unit acquire = acquire(-8, this.posX + (Unit.player.hasFlag(1) ? -60 : 60), this.posY - 60, 16, 0, Game.sprites[7]);
                         acquire.isPathBlocked(4);
                         acquire.setFacingLeft(Unit.player.hasFlag(1));
                         acquire.velX = Unit.player.hasFlag(1) ? -12800 : 12800;
                         acquire.setBounds(0, Unit.boxX, Unit.boxY, Unit.boxW);
                         acquire.markAwake();
                         this.clearExtraFlag(1073741824);
                         break;
                     }
                     break;
                 }
                 case 7: {
                     this.incrementLevel(1);
                     // After 30 ticks, extra flag 1 calls isPathBlocked(10) and skips the relay.
                     // Otherwise the object calls 10 or 9 by flag 4, and only a negative params[9]
                     // passes 1030 on to children[1].
                     if (this.timer > 30) {
                         if (this.hasExtraFlag(1)) {
                             this.isPathBlocked(10);
                             break;
                         }
                         if (this.hasExtraFlag(4)) {
                             this.isPathBlocked(10);
                         }
                         else {
                             this.isPathBlocked(9);
                         }
                         if (this.params[9] < 0 && this.children[1] != null) {
                             this.children[1].sendEvent(1030, 0, 0, 0, this);
                         }
                         break;
                     }
                     break;
                 }
             }
             // Runs after every state branch of the tick, including states with no case.
             this.flushPending();
             break;
         }
         case 1: {
             this.drawBody();
             // The shadow ellipse is drawn in states 0, 1, 2 and 9 and left out in the rest.
             if (this.state != 0 && this.state != 2 && this.state != 9) {
                 if (this.state == 1) {
                     Game.graphics.setColor(0);
                     // Only x is scaled by zoomPercent, and -25 centres the 50-wide ellipse.
                     // Example: posX 300, cameraX 100 and zoom 100 give x 175. The y value is
                     // params[6]-cameraY, unscaled.
                     final int ellipseX = (this.posX - Unit.cameraX) * this.zoomPercent / 100 - 25;
                     final int ellipseY = this.params[6] - Unit.cameraY;
                     Game.drawArc(Game.graphics, ellipseX, ellipseY, 50, 15, 0, 360, true);
                     break;
                 }
                 break;
             }
             else {
                 Game.graphics.setColor(0);
                 final int ellipseX = (this.posX - Unit.cameraX) * this.zoomPercent / 100 - 25;
                 final int ellipseY = this.params[6] - Unit.cameraY;
                 Game.drawArc(Game.graphics, ellipseX, ellipseY, 50, 15, 0, 360, true);
                 break;
             }
         }
         case 2:
         case 6: {
             break;
         }
         case 3: {
             // States form a cycle. 3, 5, 6 and 8 move on through changeState, 9 returns to
             // (params[1], params[2]) and state 0, and 10 marks the object done.
             switch (this.state) {
                 case 0: {
                     this.stopAt(7);
                     break;
                 }
                 case 1: {
                     this.stopAt(8);
                     this.clearLevel(0);
                     break;
                 }
                 case 2: {
                     this.stopAt(7);
                     // Leaving state 2 also sets velY to 10240.
                     this.velY = 10240;
                     break;
                 }
                 case 3: {
                     this.changeState(9, 4);
                     break;
                 }
                 case 4: {
                     this.stopAt(10);
                     break;
                 }
                 case 5: {
                     this.changeState(11, 6);
                     break;
                 }
                 case 6: {
                     this.changeState(12, 7);
                     // The shake strength is random from 1 to 20 and is centred on posX and
                     // params[8].
                     setShake(Game.randomBetween(1, 20), this.posX, this.params[8], false);
                     break;
                 }
                 case 7: {
                     this.stopAt(13);
                     break;
                 }
                 case 8: {
                     Game.playSound(23);
                     this.changeState(14, 7);
                     break;
                 }
                 case 9: {
                     this.setPosition(this.params[1], this.params[2]);
                     this.changeState(15, 0);
                     break;
                 }
                 case 10: {
                     this.markDone();
                     break;
                 }
             }
             break;
         }
         case 1030: {
             // Extra flag 2 makes 1030 one-shot, so repeated messages do not call isPathBlocked(1)
             // again or relay again down the children[0] chain.
             if (!this.hasExtraFlag(2)) {
                 this.setExtraFlag(2);
                 this.isPathBlocked(1);
                 if (this.children[0] != null) {
                     this.children[0].sendEvent(1030, 0, 0, 0, this);
                     break;
                 }
                 break;
             }
             break;
         }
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
         case 2025: {
             // Any hit in state 4 calls isPathBlocked(5). Every hit code except 2018 also sets bit
             // 30, which state 6 reads on timer 1.
             if (this.state == 4) {
                 this.isPathBlocked(5);
             }
             if (event != 2018) {
                 this.setExtraFlag(1073741824);
                 break;
             }
             break;
         }
         default: {
             return -1;
         }
     }
        return 1;
    }

    // Returns 1 when the event was handled, -1 otherwise.
    private int dispatchIdleEvent(final int event) {
        switch (event) {
         case -4: {
             // Setup registers kind values 9 and 11 only, with no kind table.
             this.setKindValue(this.kind, 9);
             this.setKindValue(this.kind, 11);
             break;
         }
         case -2:
         case -1: {
             this.moveTo(0, 0);
             break;
         }
         case 0: {
             switch (this.state) {
                 case 0: {
                     this.setAnim(0);
                     // The box is refreshed from bounds on every tick before any collision is
                     // resolved.
                     this.setBoundsArray(this.bounds);
                     if (!this.hasExtraFlag(1)) {
                         this.resolveMovement(Unit.player);
                     }
                     // Units whose flags are 262144 or whose state is 0 or 6 are skipped. Extra
                     // flag 4096 turns off resolution against other units entirely.
                     for (int i = 0; i < Unit.allUnits.length; ++i) {
                         if (!this.hasExtraFlag(4096) && Unit.allUnits[i] != null && Unit.allUnits[i].flags != 262144 && Unit.allUnits[i].state != 6 && Unit.allUnits[i].state != 0) {
                             this.resolveMovement(Unit.allUnits[i]);
                         }
                     }
                     if (this.hasExtraFlag(1)) {
                         // Extra flag 1 both skips player collision above and makes the object
                         // send 2012 with 100 to nearby units.
                         this.notifyNearby(2012, 100);
                     }
                     // With no active player, its flag 8 clear, its flag 16 set, or this object
                     // off screen, the animation stops at params[3] and no highlight happens.
                     if (Unit.activePlayer == null || !Unit.activePlayer.hasExtraFlag(8) || Unit.activePlayer.hasExtraFlag(16) || !Unit.isOnScreen(this.posX, this.posY)) {
                         this.stopAt(this.params[3]);
                         break;
                     }
                     // stats[0] picks the side: -1 tests the player left of the box and 1 right of
                     // it, both with y strictly between top and bottom. Any other value highlights
                     // nothing.
                     if (Unit.activePlayer.stats[0] == -1) {
                         if (Unit.player.posX < this.getAbsLeft() && Unit.player.posY > this.getAbsTop() && Unit.player.posY < this.getAbsBottom()) {
                             Unit.player.heavyHighlight();
                         }
                     }
                     else if (Unit.activePlayer.stats[0] == 1 && Unit.player.posX > this.getAbsRight() && Unit.player.posY > this.getAbsTop() && Unit.player.posY < this.getAbsBottom()) {
                         Unit.player.heavyHighlight();
                     }
                     // Without flag 1, an on-screen object stops one animation past the off-screen
                     // one. With params[3] 4, that gives 5 rather than 4.
                     if (!this.hasExtraFlag(1)) {
                         this.stopAt(this.params[3] + 1);
                         break;
                     }
                     break;
                 }
             }
             break;
         }
         case 1: {
             this.drawBody();
             break;
         }
         case 2:
         case 6: {
             break;
         }
         case 3: {
             switch (this.state) {
                 case 0: {
                     // With flag 1, event 3 also switches to animation 2 and restores bounds.
                     this.stopAt(this.params[3]);
                     if (this.hasExtraFlag(1)) {
                         this.setAnim(2);
                         this.setBounds(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3]);
                         break;
                     }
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

    // Returns 1 when the event was handled, -1 otherwise.
    private int dispatchWorkerEvent(final int event) {
        switch (event) {
         case -4: {
             // Setup registers kind values 2, 11 and 6 and the kind table entry (0, 3).
             this.setKindValue(this.kind, 2);
             this.setKindValue(this.kind, 11);
             this.setKindValue(this.kind, 6);
             this.setKindTable(this.kind, 0, 3);
             break;
         }
         case -2:
         case -1: {
             if (this.hasExtraFlag(1)) {
                 // Flag 1 starts the object on animation 5 instead of 0. The three links from
                 // params[6..8] need children to have at least three slots.
                 this.moveTo(0, 5);
             }
             else {
                 this.moveTo(0, 0);
             }
             if (this.params[6] != -1) {
                 this.children[0] = Unit.findById(this.params[6]);
             }
             if (this.params[7] != -1) {
                 this.children[1] = Unit.findById(this.params[7]);
             }
             if (this.params[8] != -1) {
                 this.children[2] = Unit.findById(this.params[8]);
             }
             if (Game.mode == 6) {
                 this.controller.layer.setEnabled(1);
                 break;
             }
             break;
         }
         case 0: {
             switch (this.state) {
                 case 0: {
                     this.resolveMovement(Unit.player);
                     // Within a hypotApprox distance of 80, the object claims the player's
                     // children slot at index screenWidth only if it is empty, and spawns effect 5
                     // at screen offset (+20, -280) once per claim.
                     if (Unit.hypotApprox(Unit.player.posX - this.posX, Unit.player.posY - this.posY) < 80) {
                         if (Unit.player.children[Unit.screenWidth] == null) {
                             Game.spawnEffect(5, this.posX - Unit.cameraX + 20, this.posY - Unit.cameraY - 280);
                             Unit.player.children[Unit.screenWidth] = this;
                         }
                     }
                     else if (Unit.player.children[Unit.screenWidth] != null && Unit.player.children[Unit.screenWidth] == this) {
                         Game.clearHighlight();
                     }
                     // With autoRepeat on, the claiming object sends the player to its own x and
                     // to y+1 and sets the player's extra flag 2.
                     if (Unit.autoRepeat && Unit.player.children[Unit.screenWidth] == this) {
                         Unit.player.setTarget(this.posX, this.posY + 1);
                         Unit.player.setExtraFlag(2);
                         break;
                     }
                     break;
                 }
                 case 1:
                 case 2:
                 case 3: {
                     this.resolveMovement(Unit.player);
                     break;
                 }
                 case 5: {
                     this.resolveMovement(Unit.player);
                     break;
                 }
                 case 6: {
                     this.resolveMovement(Unit.player);
                     // States 6 and 8 are timed steps: after 10 ticks, 6 calls isPathBlocked(7)
                     // and 8 calls isPathBlocked(5).
                     if (this.timer > 10) {
                         this.isPathBlocked(7);
                         break;
                     }
                     break;
                 }
                 case 7: {
                     if (this.params[10] > 0) {
                         // The HUD shows deltaY/1000 against params[10]. The division truncates,
                         // so deltaY 10999 still counts as 10 and stays within a limit of 10.
                         Game.hudSeconds = this.deltaY / 1000;
                         Game.hudMax = this.params[10];
                         // The state holds while within time and while the player is at most 40
                         // past posX. Otherwise the HUD resets to -1 and isPathBlocked(8) is
                         // called. When params[10] is 0 or less, nothing happens here.
                         if (this.deltaY / 1000 <= this.params[10] && Unit.player.posX <= this.posX + 40) {
                             break;
                         }
                         Game.hudMax = -1;
                         Game.hudSeconds = -1;
                         this.isPathBlocked(8);
                         break;
                     }
                     break;
                 }
                 case 8: {
                     this.resolveMovement(Unit.player);
                     if (this.timer > 10) {
                         this.isPathBlocked(5);
                         break;
                     }
                     break;
                 }
             }
             this.flushPending();
             break;
         }
         case 1: {
             this.drawBody();
             if (this.state == 5 || this.state == 6 || this.state == 8) {
                 // Sprite 20 is enabled only around this icon call and disabled again right after.
                 Game.sprites[20].setEnabled(1);
                 this.drawIcon(20, 4, this.posX, this.posY - 70, this.timer);
                 Game.sprites[20].setEnabled(0);
             }
             if (this.state == 0) {
                 // The frame advances every second tick: timer 7 with 3 frames gives (7>>1)%3,
                 // which is 0.
                 Game.sprites[24].draw(Game.graphics, 5, (this.timer >> 1) % Game.sprites[24].frameCount(5), (this.posX - Unit.cameraX) * this.zoomPercent / 100, (this.posY - Unit.cameraY) * this.zoomPercent / 100, 0);
             }
             if (this.state == 3) {
                 // Scaling starts only when zoom is not 100, but endScale runs either way.
                 if (this.zoomPercent != 100) {
                     Game.beginScale(13, true);
                     Game.spriteScale[13][1] = this.zoomPercent;
                 }
                 Game.sprites[24].draw(Game.graphics, 3, (this.timer >> 1) % Game.sprites[24].frameCount(3), (this.posX - Unit.cameraX + 20) * this.zoomPercent / 100, (this.posY - Unit.cameraY - 140) * this.zoomPercent / 100, 0);
                 Game.endScale(13, false);
             }
             // This covers states 4 and below. The animation number is the current frame plus 42,
             // and the frame comes from controller.index.
             if (this.state <= 4) {
                 if (this.zoomPercent != 100) {
                     Game.beginScale(13, true);
                     Game.spriteScale[13][1] = this.zoomPercent;
                 }
                 Game.sprites[23].draw(Game.graphics, this.getFrame() + 42,
                 this.controller.index, (this.posX - Unit.cameraX) * this.zoomPercent / 100, (this.posY - Unit.cameraY) * this.zoomPercent / 100, 0);
                 Game.endScale(13, false);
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
                 case 1: {
                     this.changeState(2, 2);
                     break;
                 }
                 case 2: {
                     this.changeState(3, 3);
                     break;
                 }
                 // Finishing state 3 sends 2020 to children[0] and clears flag 8 on children[2],
                 // if each is present.
                 case 3: {
                     this.stopAt(4);
                     if (this.children[0] != null) {
                         this.children[0].sendEvent(2020, 0, 0, 0, this);
                     }
                     if (this.children[2] != null) {
                         this.children[2].clearFlag2(8);
                         break;
                     }
                     break;
                 }
                 case 4: {
                     this.changeState(7, 0);
                     break;
                 }
                 case 5: {
                     this.stopAt(5);
                     this.setAnim(0);
                     this.setBoundsArray(this.bounds);
                     // Health is reset to params[9] here, and both first children get 2021.
                     this.setMaxHealth(this.params[9]);
                     if (this.children[0] != null) {
                         this.children[0].sendEvent(2021, 0, 0, 0, this);
                     }
                     if (this.children[1] != null) {
                         this.children[1].sendEvent(2021, 0, 0, 0, this);
                         break;
                     }
                     break;
                 }
                 case 0: {
                     this.stopAt(1);
                     this.setAnim(0);
                     this.setBoundsArray(this.bounds);
                     break;
                 }
             }
             break;
         }
         case 1051:
         case 1058:
         case 1059: {
             // Each of these messages maps to a single isPathBlocked call: 1051 to 7, 1058 to 2
             // and 1059 to 3.
             switch (event) {
                 case 1051: {
                     this.isPathBlocked(7);
                     break;
                 }
                 case 1058: {
                     this.isPathBlocked(2);
                     break;
                 }
                 case 1059: {
                     this.isPathBlocked(3);
                     break;
                 }
             }
             break;
         }
         case 2020: {
             // Each 2020 applies damage(-1). Once health drops to 0 or below, isPathBlocked(6) is
             // called and children[2] loses flag 8.
             this.damage(-1);
             if (this.getHealth() <= 0) {
                 this.isPathBlocked(6);
                 if (this.children[2] != null) {
                     this.children[2].clearFlag2(8);
                     break;
                 }
                 break;
             }
             break;
         }
         case 2021: {
             this.isPathBlocked(4);
             break;
         }
         case 2022:
         case 2024: {
             // These hits count only in state 0 with extra flag 2 set, where they play sound 8 and
             // call isPathBlocked(1).
             if (this.hasExtraFlag(2) && this.state == 0) {
                 Game.playSound(8);
                 this.isPathBlocked(1);
                 break;
             }
             break;
         }
         default: {
             return -1;
         }
     }
        return 1;
    }

    // Returns 1 when the event was handled, -1 otherwise.
    private int dispatchDefendEvent(final int event) {
        switch (event) {
         case -4: {
             // Setup registers kind value 2 and the kind table entry (0, 3).
             this.setKindValue(this.kind, 2);
             this.setKindTable(this.kind, 0, 3);
             break;
         }
         case -2:
         case -1: {
             if (Game.mode == 3) {
                 Game.sprites[25].setEnabled(0);
             }
             // Health starts at params[9]. children[1] is not assigned here, yet states 2 and 3
             // use it with no null check, so it must be set before those states run.
             this.setMaxHealth(this.params[9]);
             this.moveTo(0, 0);
             this.altitude = 29;
             if (this.params[6] != -1) {
                 this.children[0] = Unit.findById(this.params[6]);
             }
             if (this.params[8] != -1) {
                 this.children[2] = Unit.findById(this.params[8]);
                 break;
             }
             break;
         }
         case 0: {
             switch (this.state) {
                 case 0: {
                     // Once the object is back at full health after 20 ticks, and flag 1 is clear,
                     // isPathBlocked(4) is called.
                     if (this.getHealth() == this.getMaxHealth() && this.timer > 20 && !this.hasExtraFlag(1)) {
                         this.isPathBlocked(4);
                         break;
                     }
                     break;
                 }
                 case 2: {
                     // While children[1] is above params[7] in y, it is woken and advanced once
                     // per tick. When it gets there, isPathBlocked(3) is called.
                     if (this.children[1].posY < this.params[7]) {
                         this.children[1].markAwake();
                         this.children[1].advance();
                         break;
                     }
                     this.isPathBlocked(3);
                     break;
                 }
                 case 3: {
                     // children[1] is kept awake for timer values under 23. On ticks 14 to 22,
                     // flag 16 is set on even ticks and cleared on odd ones.
                     if (this.timer < 23) {
                         this.children[1].markAwake();
                         if (this.timer > 13) {
                             if (this.timer % 2 == 0) {
                                 this.children[1].setFlag(16);
                                 break;
                             }
                             this.children[1].clearFlag2(16);
                             break;
                         }
                         break;
                     }
                     break;
                 }
             }
             this.flushPending();
             break;
         }
         case 1: {
             this.drawBody();
             break;
         }
         case 2:
         case 6: {
             break;
         }
         case 3: {
             switch (this.state) {
                 case 0: {
                     // The shift binds looser than the subtraction. With params[9] 9, health 9
                     // gives params[3]+0, health 5 gives params[3]+4 and health 2 gives
                     // params[3]+6. params[9] must be at least 3, or the divisor is 0.
                     this.stopAt(this.params[3] + (3 - this.getHealth() / (
                     this.params[9] / 3) << 1));
                     break;
                 }
                 case 4: {
                     this.changeState(this.params[3] - 1, 0);
                     break;
                 }
                 case 1: {
                     // After animation 4 the next animation skips one frame. Health of 0 or below
                     // sends the object to state 2 rather than 0.
                     this.changeState((this.currentAnimation() == 4) ? (this.getFrame() + 2) : (this.getFrame() + 1), (this.getHealth() <= 0) ? 2 : 0);
                     break;
                 }
                 case 2: {
                     this.stopAt(this.params[3] + 8);
                     if (this.children[0] != null) {
                         // Defeat sends 2030 with value 11111 to children[0], clears flag 8 on
                         // children[2] and sets children[1].velY to 10240.
                         this.children[0].sendEvent(2030, 11111, 0, 0, this);
                     }
                     if (this.children[2] != null) {
                         this.children[2].clearFlag2(8);
                     }
                     this.children[1].velY = 10240;
                     break;
                 }
                 case 3: {
                     shakeScreen(5, 10, false);
                     this.children[1].reset();
                     this.children[1].markAwake();
                     break;
                 }
             }
             break;
         }
         case 1046: {
             // Flag 1 blocks both the full-health step in state 0 and all damage below, and 1046
             // is what clears it.
             this.clearExtraFlag(1);
             break;
         }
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
         case 2025: {
             // Hits count only in states 0 and 4. Game.facing[0] turns a normal ammoDelta hit into
             // one equal to the full max health. Both paths then call isPathBlocked(1).
             if (!this.hasExtraFlag(1) && (this.state == 0 || this.state == 4)) {
                 if (!Game.facing[0]) {
                     this.damage(-Unit.ammoDelta);
                 }
                 else {
                     this.damage(-this.getMaxHealth());
                 }
                 this.isPathBlocked(1);
                 break;
             }
             break;
         }
         default: {
             return -1;
         }
     }
        return 1;
    }

}
