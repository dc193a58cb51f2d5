/**
 * A game object whose per-frame behaviour is split across command handlers (runCommand2,
 * runAction, runTurn, runAi). Each handler switches on an integer command and returns 1 when it
 * handled it or -1 when it did not. In these handlers, -4 registers the commands the kind responds
 * to, -1/-2 initialise the unit from params, 0 advances it one frame, 1 draws it, 3 sets the
 * animation and velocity for the current state, and codes in the 1000s and 2000s are events sent
 * with sendEvent. Camera, player and the unit lists are static and shared by every instance, while
 * position, velocity, state, params and stats belong to each unit. notifyNearby sends an event to
 * the player, allUnits and enemies when this unit's hit area reaches them.
 */
final class Unit implements Drawable, Updatable, ArrayLengths
{
    static Unit[] playerSlots = new Unit[4];
    private static Unit[] pool = new Unit[4];

    /**
     * Compared as a whole against 262144 in runAction and notifyNearby, so that exact value marks
     * one particular mode of the player and other units.
     */
    public int flags;
    public int state;
    /**
     * Frame counter read with modulo to cycle animation frames and to space out random choices
     * (every 5th tick in runAi state 0).
     */
    public int timer;

    /**
     * Compared against thresholds such as 1000 in runTurn and params[7] in runAction; runAction
     * sets it back to 0 when the controller's animation finishes.
     */
    public int deltaY;
    private static int[] scratch=new int[150];
    public static int scrollX;
    public static int scrollY;
    
    static Unit selected = null;
    private static boolean paused;
    
    /**
     * World-to-screen offset: every draw path subtracts cameraX/cameraY from world coordinates
     * before scaling.
     */
    static int cameraX;
    static int cameraY;
    /**
     * The unit whose state, position, velocity and extra flags the handlers read to block, push or
     * damage it.
     */
    static Unit player;
    static Unit activeViewport;
    private static int[] boundsA = new int[4];
    private static int[] boundsB = new int[4];
    /**
     * Scanned by notifyNearby, which stops at the first null, so live entries must be packed at
     * the front.
     */
    private static Unit[] enemies = new Unit[96];
    /**
     * Scanned by notifyNearby (stopping at the first null) and by runAction case 0 (skipping
     * nulls), so both packed and gapped contents are read.
     */
    static Unit[] allUnits = new Unit[96];
 
    private static Unit[][] layers = new Unit[11][];
    private static int[] viewCenterX = {225, 225, 225};
    private static short[] pathOffsets;
    private static int minYOffset;
    private static int currentScreen;
    Unit target;
    Unit owner;
    int kind;
    int posX;
    int posY;
    private int altitude;
    /**
     * Fixed point with 8 fractional bits: velX >> 8 gives whole pixels per frame, so 1280 moves 5
     * pixels and 7680 moves 30.
     */
    int velX, velY;                // fixed point, 8 fractional bits
    int accel, accelY;
    int angle;
    int delay;
    /**
     * runAction sets it back to this same value each time it restarts its timed animation.
     */
    int seed    = -86065491;
    /**
     * In runCommand2, stats[0] is the respawn timer that counts up by Game.frameStep, and stats[1]
     * is the frame counter for the spawn icon.
     */
    int[] stats;
    private int[] bounds;
    Unit[] children;
    Animation controller;
    /**
     * Per-unit configuration whose indices mean different things in each handler; for example,
     * params[8..12] are linked unit ids in runCommand2 but a y limit and altitude in runAi and
     * runAction.
     */
    int[] params;
    boolean[] flags3 = new boolean[8];
    private static short[] shortTable;
    static int[] cosTable;
    /**
     * Used in runCommand2 as a mode selector (0 or 1 for command 1047), as the amount subtracted
     * from health on a hit, and as the x coordinate of a respawn.
     */
    private static int ammoDelta;
    private static int dragY;
    /**
     * 100 means unscaled; screen coordinates are multiplied by it and divided by 100, so 50 halves
     * the distance from the screen origin.
     */
    static int zoomPercent;
    static boolean debug;
    static boolean soundOn;
    static boolean debugMode;
    static boolean isAttacking;
    static boolean active;

    static long startTime;
    private static byte[] saveBuffer;
    static int[] bulletXs;
    private static byte mode;
    public static boolean debugMode2;
    static int[] animSteps;

    static int[] delayTable;
    static int[] costs;
    public static byte[] spriteData;
    public static int baseY;

   
    /**
     * Handles a spawner that revives up to five linked units, takes hits, and draws its icon and a
     * health bar.
     */
    private int runCommand2(int command) {
         boolean jettyStarted = true;
        // On screen 16, every command except draw (1) first needs the overlap test to pass; if it
        // fails, the command is reported as not handled.
        if (Game.screen == 16 && command != 1) {
            jettyStarted = this.overlaps(this.params[1], this.params[2], 0, 0, true, true, 0, 0);
            if (!jettyStarted) {
                return -1;
            }
        }
        switch(command) {
            case -4:
                pushCommand(this.kind, 6);
                pushCommand(this.kind, 2);
                pushCommandArg(this.kind, 2, 1);
                break;
            // Per-frame update, skipped entirely while extra flag 1 is set (command 1046 clears
            // it).
            case 0:
                if (hasExtraFlag(1)) {
                    break;
                } else {
                switch (state) {
                    case 0:
                    case 1:
                        if (!player.hasExtraFlag(0x00000800))
                            stats[0]+=Game.frameStep;
                        // When the hit animation ends, the unit goes back to idle, or moves on to
                        // dying (2) if its health is gone.
                        if (state==1 && controller.finished()) {
                            if (getHealth()<=0)
                                setState(2);
                            else
                                setState(0);
                        }
                        if (hasExtraFlag(2) && getHealth()>0) {
                                Unit sprite=null;
                            int linkNum=0;
                            int linkCount=0;
                            // params[8] to params[12] hold the ids of up to five linked units; ids
                            // that resolve to null are not counted.
                            for (int j=0;j<5;j++) {
                                sprite=findById(params[j+8]);
                                if (sprite!=null) linkCount++;
                                if (sprite!=null && !sprite.hasFlag(134217728) && !sprite.hasFlag(8))
                                    linkNum++;
                            }
                            // nobody linked is down: keep the respawn timer at zero
                            if (linkCount==linkNum)
                                stats[0]=0;
                        }
                        // When the timer reaches params[7], the first linked unit that is down
                        // (flag 134217728 or 8) is revived. It is placed at (params[14],
                        // params[15]) when both are non-negative, or else at this unit's position
                        // offset by (65, 1), and it gets full table health and a back-link in
                        // children[2]. The break leaves the loop, so at most one unit is revived
                        // per timeout.
                        if (stats[0]>=params[7]) {
                            for (int j=0;j<5;j++) {
                                Unit sprite=findById(params[j+8]);
                                if (sprite!=null && 
                                        (sprite.hasFlag(134217728) || sprite.hasFlag(8))
                                        && getHealth()>0) {
                                    stats[0]=0;
                                    sprite.clearFlag2(8);
                                    sprite.clearFlag2(134217728);
                                    if (params[14]>=0 && params[15]>=0)
                                        sprite.setPosition(params[14], params[15]);
                                    else
                                        sprite.setPosition(posX+65,posY+1);
                                    Game.playSound(24);
                                    sprite.moveTo(65536,0);
                                    int k[]=sprite.selectTableB();
                                    sprite.setMaxHealth(k[0]);
                                    sprite.setHealth(k[0]);
                                    sprite.children[2]=this;
                                    break;
                                }
                            }
                        }
                        break;
                    case 2:
                        setState(3);
                        break;
                }
                }
                break;
            case 1:
                // stats[1] only advances while the spawner is not dead, and the icon frame only
                // cycles on screen 16.
                if (!Game.drawingSuppressed) {
                    if (state != 3) {
                        stats[1]++;
                        if (params[14] >= 0 && params[15] >= 0)
                            Game.sprites[20].draw(Game.graphics, 4, Game.screen == 16 ? stats[1] % Game.sprites[20].getFrameCount(4) : 0,
                                    params[14] - cameraX, params[15] - cameraY, 0);
                        else
                            drawIcon(20, 4, posX + 65, posY - 35, stats[1]);
                    }
                    updateScreen();
                    // The health bar is drawn only in states 0 and 1.
                    if (isMobile()) {
                        int x = posX - cameraX + minYOffset;
                        int y = posY - cameraY + currentScreen;
                        Game.sprites[4].setEnabled(1);
                        Game.sprites[4].draw(Game.graphics, 14, timer % Game.sprites[4].getFrameCount(14), x, y, 0);
                        int barWidth = Game.sprites[4].getFrameWidth(7);
                        // Example: barWidth 40 and max 200 give step 5, so health 10 gives fill 2.
                        // That is raised to 3 because 10 is below 15, which keeps a sliver visible
                        // until health reaches 0.
                        int fill = getHealth() * barWidth / getMaxHealth();
                        int step = getMaxHealth() / barWidth;
                        if (getHealth() < step * 3 && getHealth() > 0)
                            fill = 3;
                        // health bar: clip the full bar to the filled width
                        Game.setClip(Game.graphics, x, y, fill, 10, true);
                        Game.sprites[4].drawModule(Game.graphics, 8, x, y, 0);
                        Game.sprites[4].setEnabled(0);
                        // Restores the clip to the full 400x240 screen so later drawing is not cut
                        // to the bar.
                        Game.setClip(Game.graphics, 0, 0, 400, 240, true);
                    }
                }
                break;
            case -1:
            case -2:
                setMaxHealth(params[13]);
                setHealth(params[13]);
                // In linked mode the timer starts at 0; otherwise it starts 500 short of
                // params[7], so with params[7] = 2000 the first spawn needs only 500 more.
                stats[0]=hasExtraFlag(2)?0:params[7]-500;
                stats[1]=0;
                setState(0);
                break;
            case 1046:
                if (hasExtraFlag(1))
                    clearExtraFlag(1);
                break;
                
            case 1047:
                // Mode 0 sends a 2030 event to this unit itself, which the hit cases below treat
                // as a hit; mode 1 marks every living linked unit with flag 8, and the spawn loop
                // then counts them as down.
                if (ammoDelta==0) 
                    sendEvent(2030,11111, 0, 0, this);
                else if (ammoDelta==1) {
                    for (int j=0;j<5;j++) {
                        Unit sprite=findById(params[j+8]);
                        if (sprite!=null && !sprite.hasFlag(134217728) && !sprite.hasFlag(8) && sprite.getHealth()>0) {
                            sprite.setFlag(8);
                        }
                    }
                }
                break;
            case 2005:
            case 2006:
            case 2002:
            case 2024:
            case 2001:
            case 2004:
            case 2003:
            case 2030:
            case 2025:
            case 2027:
            case 2022: 
            case 2023:
                // Hits only count in idle state 0, so no further damage lands during the hit
                // reaction. Holding key 0 removes the full max health before ammoDelta is
                // subtracted.
                if (state == 0) {
                    if (Game.keyHeld[0])
                        changeHealth(-this.getMaxHealth());
                    changeHealth(-ammoDelta);
                    setState(1);
                }
                break;
                
            // Revives children[0] at (ammoDelta, dragY + 25) and resets it the same way as a timed
            // spawn.
            case 2015:
                if (children[0] != null) {
                    Unit child=children[0];
                    child.clearFlag2(8);
                    child.clearFlag2(134217728);
                    child.setPosition(ammoDelta,dragY+25);
                    child.moveTo(65536,1);
                    int k[]=child.selectTableB();
                    child.setMaxHealth(k[0]);
                    child.setHealth(k[0]);
                    child.children[2]=this;
                }
                break;
            case 3:
                switch (state)
                {
                case 0:
                    stopAt(0);
                    break;
                case 1:
                    if (player.state!=15) Game.playSound(8);
                    // On death, every living linked unit gets event 2033 with 9999, and the
                    // handler returns right after scheduling command 2, so no other hit-reaction
                    // setup runs.
                    if (getHealth()<=0) {
                        for (int j=0;j<5;j++) {
                            Unit k=findById(params[j+8]);
                            if (k!=null && !k.hasFlag(134217728) && !k.hasFlag(8)
                            && k.getHealth()>0){
                                k.sendEvent(2033, 9999, 0, 0, this);
                            }
                        }
                        Game.playSound(9);
                        scheduleCommand(2, 2);
                        return 1;
                    }
                    Game.randInt(-5, 5);
                    Game.randInt(-55, -40);
                    scheduleCommand(1, 0);
                    break;
                case 2:
                case 3:
                    stopAt(3);
                    break;
                }
                break;
            default:
                return -1;
        }
        return 1;
    }
    /**
     * Converts a world position to screen space and scales it by zoomPercent; for example, an
     * offset of 200 from the camera at 50 percent draws at 100.
     */
    private static void drawIcon(int kind, int frame, int x, int y, int timer)
    {
        x = (x - cameraX) * zoomPercent / 100;
        y = (y - cameraY) * zoomPercent / 100;
        Game.sprites[20].draw(Game.graphics, 4, Game.screen==16?timer%Game.sprites[20].getFrameCount(4):0, x, y, 0);
    }
    private boolean isMobile()
    {
        // Dying (2) and dead (3) are the only states reported as not mobile; isFrozen below
        // returns the exact opposite.
        if (state==3||state==2) return false;
        return true;
    }
    private boolean isFrozen()
    {
        if (state==3||state==2) return true;
        return false;
    }
    /**
     * Handles a scenery unit that can be drawn with parallax and zoom, act as a solid block or
     * push out other units, scroll sideways, and replay a timed animation.
     */
    private int runAction(int command) {
        switch (command)
        {
        case 1: {
            {
            boolean debug1 = hasDebugFlag(10);
            if (controller != null) {
                int x = posX - cameraX;
                int y = posY - cameraY;
                // Extra flag 1 draws at the raw position with no camera offset; extra flag 2
                // anchors the sprite to the frame table and the frame height.
                if (hasExtraFlag(1)) {
                    x = posX;
                    y = posY;
                }
                else if (hasExtraFlag(2)) {
                    x = posX - Animation.frameTable[0][13];
                    y = posY - Animation.frameHeight(0);
                }
                else {
                    // parallax position; only used when the view is scaled
                    int scaledX = x;
                    // params[10] is a parallax factor in tenths, and 0 or 10 mean none. With an
                    // offset of 100 from the screen centre (cameraX + 200) and params[10] = 5,
                    // scaledX becomes 100 - 50 + 200 = 250.
                    if (params[10] != 0 && params[10] != 10) {
                        scaledX = posX - (cameraX + 200);
                        scaledX = scaledX - (scaledX * params[10]) / 10;
                        scaledX += 200;
                    }
                    if (debug1 || zoomPercent != 100){
                        // In debug mode the cooldown acts as an extra percentage: with zoom 80 and
                        // a cooldown of 50, layer 13 is scaled to 40.
                        int percent = debug1 ? getCooldown() : 100;
                        int test = zoomPercent;
                        if (percent > 0 && percent != 100)
                            test = test * percent / 100;

                        if (test != 100) {
                            Game.showLayer(13, true);
                            Game.zoomTable[13][1] = test;
                        }
                        x=scaledX*zoomPercent/100;
                        y=y*zoomPercent/100;
                    }
                }
                
                
                controller.drawX = x;
                controller.drawY = y;
                controller.applyPosition();
            }
            // Layer 13 is hidden again after applyPosition, so the zoom set above only applies
            // while this unit is placed.
            if (debug1 || zoomPercent != 100)
                Game.hideLayer(13, true);
            updateZoomFocus();
            break;
        }
        }
        case -1:
        case -2:
            if (hasExtraFlag(1)) {
                // Altitude is fixed at 11 for screen-space units and 21 for frame-anchored ones;
                // otherwise it comes from params[9].
                altitude=11;
            }
            else if (hasExtraFlag(2)) {
                altitude=21;
            }
            else
                altitude=params[9];
            setCooldown(params[8]);
            if (params[7]>0)
                this.scheduleCommand(getFrame(), -1);
            // Units that block or push (extra flags 4 or 8) are switched inactive and register
            // their bounds array instead.
            if (hasExtraFlag(4) || hasExtraFlag(8)) {
                setActive(0);
                setBoundsArray(bounds);
            }
            // Sprite sheets 7 and 25 are enabled only on their own stages (6–7 and 0).
            if (this.controller.sprite ==Game.sprites[7]) {
                if (Game.stage==6||Game.stage==7)
                    this.controller.sprite.setEnabled(1);
            }
            else if ((this.controller.sprite ==Game.sprites[25])) {
                if (Game.stage==0)
                    this.controller.sprite.setEnabled(1);
            }
            break;
        case 0:
            {
                // Solid block: for an on-screen unit while the player is in state 302, the
                // player's next position (pos + vel >> 8) is tested. Only the blocked axis has its
                // velocity zeroed, and baseY extends the test point while falling.
                if (hasExtraFlag(4))
                    if (player.state == 302 && isOnScreen(posX, posY))
                    {
                        int y = player.posY;
                        if (player.velY>0) y+=baseY;
                        if (containsPoint(player.posX + (player.velX >> 8), y + (player.velY >> 8))) {
                            if (containsPoint(player.posX + (player.velX >> 8), player.posY))
                                player.velX = 0;
                            if (containsPoint(player.posX, y + (player.velY >> 8)))
                                player.velY = 0;
                            player.stopAt(40);
                        }
                        else if (player.velY <= 0 && containsPoint(player.posX + (player.velX >> 8), y + baseY + (player.velY >> 8))) {
                            if (containsPoint(player.posX + (player.velX >> 8), player.posY))
                                player.velX = 0;
                            else if (containsPoint(player.posX, y + (player.velY >> 8)))
                                player.velY = 0;
                            else
                                player.reset();
                            player.stopAt(40);
                        }
                        else
                            player.stopAt(40);
                    }
                // Push-out: the player and every non-null unit that is not in mode 262144 and not
                // in state 6 or 0 are separated from this unit.
                if (hasExtraFlag(8)) {
                    resolveMovement(player);
                    for (int i = 0; i < allUnits.length; i++)
                        if (allUnits[i] != null && allUnits[i].flags!=262144 && allUnits[i].state!=6 && allUnits[i].state!=0) {
                            resolveMovement(allUnits[i]);
                        }
                }
                // A scrolling unit starts moving at params[11] pixels per frame once it is on
                // screen and stopped; for example, params[11] = 3 gives velX 768.
                if (hasExtraFlag(16)) {
                    this.advance();
                    if (this.velX==0 && isOnScreen(posX, posY)) {
                         this.velX = (params[11] << 8);
                    }
                }
                // Frame -1 is the waiting phase: once deltaY passes params[7], animation params[3]
                // is scheduled. When that animation finishes, deltaY is cleared and the unit
                // returns to -1, so the two phases alternate.
                if (getFrame() == -1) {
                    if (this.deltaY > this.params[7]) {
                        this.seed = -86065491;
                        this.stopAt(-1);
                        this.scheduleCommand(params[3], -1);
                    }
                }
                else {
                    if (this.controller.finished()) {
                        this.deltaY = 0;
                        this.stopAt(-1);
                    }
                }
                break;
            }
        case 3:  {
            break;
        }
        case -4:
            pushCommand(this.kind, 10);
            pushAction(this.kind, 16);
            pushCommand(this.kind, 11);
            break;
        default:
            return -1;
        }
        return 1;
    }
    /**
     * A three-phase sequence: wait, shake sideways, then fall until the unit leaves the screen,
     * where it is removed.
     */
    private int runTurn(int command)
    {
        switch (command)
        {
        case 1:
            updateScreen();
            break;
        case 0:
        {
            // prepareBuffer runs before advance on every frame update.
            this.prepareBuffer();
            this.advance();
            switch (state)
            {
            case 1:
                if (deltaY > 1000)
                {
                    setState(2);
                    // 1280 is 5 pixels per frame; state 2 flips its sign every frame, so the unit
                    // shakes in place rather than moving off.
                    this.velX=1280;
                }
                break;
            case 2:
                this.velX = -this.velX;
                if (deltaY > 1000)
                {
                    setState(3);
                    this.velX=0;
                    // 8960 is a 35 pixel per frame fall.
                    this.velY=8960;
                }
                break;
            case 3:
                // bounds[1] is compared with the bottom of the 240-pixel-high view, so the unit is
                // removed only once it is below the screen.
                if (bounds[1]>cameraY+240) {
                    markDone();
                }
                break;
            }
            break;
        }
        case 6:
            setActive(0);
            break;
        case -1:
        case -2:
            this.altitude=params[6];
            setState(0);
            reset();
            break;
        case -4:
            break;
        default:
            return -1;
        }
        return 1;
    }
    /**
     * Handles a unit that drifts down, rises, falls away and respawns, or in a second cycle
     * crosses the screen towards params[6] while a marker shows where it is coming from.
     */
    private  int runAi(int command)
    {
        switch (command)
        {
        case -4:
            pushCommand(this.kind,10);
            pushCommand(this.kind,9);
            pushCommand(this.kind,4);
            pushCommand(this.kind,7);
            pushAction(this.kind,62);
            break;
        case -1:
        case -2:
            // Extra flag 0x40000000 records that the spawn x (params[1]) lies left of the goal x
            // (params[6]), which makes the crossing run rightwards.
            if (params[1]<params[6]) setExtraFlag(0x40000000);
            moveTo(0,5);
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
             // Any listed hit moves the unit to state 7 and rolls for a drop at its position.
             setState(7);
             rollDrop(posX,posY);
             break; 
         case 1044:
             // Sets bit 31, the same bit that state 6 tests as 0x80000000 before setting flag 8.
             this.setExtraFlag(1<<31);
             break;   
         case 0:
            // While the player has extra flag 0x800, an on-screen unit is marked done but still
            // updated this frame; an off-screen unit skips the frame.
            if (player.hasExtraFlag(0x00000800))
                {
                if (isOnScreen(posX, posY))
                    markDone();
                else
                    break;      
                }
            advance();
            this.setAbsent(1);
            switch (state)
            {
            case 0:
                // Every 5th tick the unit picks a horizontal speed of up to ±10 pixels per frame
                // and faces left when it is negative; on other ticks it stops horizontally.
                if (timer%5==0) {
                    int angle=Game.randInt(-2560, 2560);
                    this.setFacingLeft(angle<0);
                    velX=angle;
                }
                else
                    velX = 0;
                // The unit pauses vertically when randInt(0, 10) returns 0 or 1; otherwise it
                // sinks at 3–5 pixels per frame (768–1280).
                velY = Game.randInt(0, 10) < 2 ? 0: Game.randInt(768, 1280);
                if (posY>params[8]) setState(1);
                // The cooldown grows with depth on screen and is at least 1: at 150 pixels below
                // the camera it is 15.
                this.setCooldown(Math.max((posY-cameraY)/10,1));
                break;
            case 1:
                setState(2);
                break;
            case 2:
                if (posY < params[9]) setState(3);
                this.setCooldown(this.getCooldown()+2);
                break;
            case 3:
                // The unit falls until it is 150 pixels below the bottom of the view, then waits
                // in state 4 for 5 ticks before returning to its spawn point.
                if (posY>cameraY+240+150) setState(4);
                this.setCooldown(this.getCooldown()+7);
                setActive(0);
                // If the bounds are not empty, they are re-registered and nearby units receive
                // event 2018 with a strength of 30.
                if (this.bounds[0]!=this.bounds[2]) {
                    setBounds(this.bounds[0],this.bounds[1],this.bounds[2],this.bounds[3]);
                    notifyNearby(2018, 30);
                }
                break;
            case 4:
                if (timer>5) {
                    this.setPosition(params[1], params[2]);
                    setState(0);
                }
                break;
            case 6:
                if (hasExtraFlag(0x80000000)) this.setFlag(8);
                if (this.getLevel()>params[7]) {
                    setState(5);
                }
                break;
            case 5:
                if (timer==1) setShake(6,10,false);
                setActive(0);
                if (this.bounds[0]!=this.bounds[2]) {
                    setBounds(this.bounds[0],this.bounds[1],this.bounds[2],this.bounds[3]);
                    notifyNearby(2018, 30);
                }
                // just outside the visible area on the side it moves towards
                if ((hasExtraFlag(0x40000000) && posX>cameraX-400 && posX<cameraX) ||
                    (!hasExtraFlag(0x40000000) && posX>cameraX+400 && posX<cameraX+400+400)) {
                    Unit sprite;
                    // The marker in child slot 0 is reused and woken unless it is missing or
                    // flagged 134217728, in which case a new one is spawned at altitude 1000.
                    if ((sprite=findByIdSlot(0))==null || sprite.hasFlag(134217728)) {
                        sprite=this.spawnSubChild(posX<cameraX?cameraX+60:cameraX+400-60,posY-(this.hasExtraFlag(1)?40:50),18,0,0);
                        sprite.setFacingLeft(this.posX>cameraX);
                        sprite.altitude=1000;
                    }
                    else {
                        sprite.setPosition(posX<cameraX?cameraX+60:cameraX+400-60,posY-(this.hasExtraFlag(1)?40:50));
                        sprite.setFacingLeft(this.posX>cameraX);
                        sprite.markAwake();
                    }
                }
                // Reaching params[6] in the direction of travel ends the crossing (state 6); state
                // 6 starts it again once the level exceeds params[7].
                if ((hasExtraFlag(0x40000000) && posX>params[6]) || 
                    (!hasExtraFlag(0x40000000) && posX<params[6])) {
                    setState(6);
                }
                break;
            }
            updateAll();
            break;
        case 3:
            switch (state)
            {
            case 0:
                stopAt(18);
                altitude=33;
                break;
            case 1:
                reset();
                this.setFlag(16);
                break;
            case 2:
                stopAt(0);
                // -7680 is a 30 pixel per frame climb, the rising phase of state 2.
                velY=-7680;
                this.clearFlag2(16);
                break;
            case 3:
                stopAt(18);
                velX=1280;
                velY=7680;
                altitude=70;
                break;
            case 4:
                reset();
                break;
            case 5:
                stopAt(18);
                // The crossing speed is 30 pixels per frame, and its sign comes from the direction
                // flag set during initialisation.
                velX=(hasExtraFlag(0x40000000)?7680:-7680);
                this.clearFlag2(16);
                setDelay(0);
                break;
            case 6:
                // State 6 snaps the unit back to the spawn x before it waits for the next
                // crossing.
                setMapXAndSnap(params[1]);
                reset();
                this.setFlag(16);
                break;
            case 7:
                reset();
                scheduleCommand(33,6);
                setFacingLeft(this.posX<player.posX);
                break;
            }
            break;
        case 1:
            updateScreen();
            break;
        case 2:
        case 6:
            break;
        default:
            return -1;
        }
        return 1;
    }
   
    /**
     * The player is tested first, then allUnits, then enemies. Each list stops at its first null
     * entry.
     */
    private void notifyNearby(int command, int param)
    {
        Unit target=player;

        if (canHitPlayer())
        {
            int offsetX=0,offsetY=0;
            // In player frame 83 the test point moves 60 pixels to the side the player faces (flag
            // 1 means left); in mode 262144 frame 40 it moves down by baseY.
            if (target==player && player.getFrame()==83)
                offsetX=player.hasFlag(1)?-60:60;
            if (target==player && player.flags==262144 && target.getFrame()==40)
                offsetY=baseY;
            if (hitsPoint(target.posX + offsetX, target.posY + offsetY)) {
                // Units of kind 23 always send a strength of 100 to the player.
                if (this.kind==23)
                    param=100;
                target.sendEvent(command, param,0,0,this);
            }
        }

        for (int i = 0; i < allUnits.length; i++)
        {
            if (allUnits[i]==null) break;
            // Only units that can move, other than this one, whose position lies in this unit's
            // hit area receive the event.
            if (allUnits[i].canMove() && allUnits[i]!=this && this.hitsPoint(allUnits[i].posX, allUnits[i].posY)) {
                allUnits[i].sendEvent(command,param,0,0,this);
            }
        }
        for (int j = 0; j < enemies.length; j++)
        {
            if (enemies[j]==null) break;
            // Enemies only receive commands up to 2006, and only when they are in the states
            // isStateZeroThreeSix accepts and within canReach.
            if (enemies[j].isStateZeroThreeSix() && command<=2006 && this.canReach(enemies[j])) {
                enemies[j].sendEvent(command,param,0,0,this);
            }
        }
    
    }

   
}
