/**
 * Represents a positioned game object with a sprite animator, stats, flags and child links, and
 * holds static per-kind tables and global command state that every instance shares. Its bounding
 * box comes from the sprite's current animation frame: computeBounds and computeModuleRect build a
 * rectangle relative to the object, and getBounds moves it to the object's position and orders its
 * corners. markCell records state bits per kind and addTrigger appends (kind, size, clip)
 * triplets; buildTables turns both into per-state start offsets in shortTable and clipTable, which
 * getShort and getClip read back. runCommand dispatches numbered commands, first storing its
 * arguments in static fields and passing unlisted ids of 1000 or more on to handleEvent.
 */
final class Unit implements Drawable, Updatable, WindowLayout {
    private static Unit[] fixedUnits = new Unit[4];
    public int flags;
    public int state;
    public int deltaY;
    private static int[] workBuffer = new int[150];
    private static int tileH;
    private static int worldX;
    public static int globalValue;
    private static int dialogOffsetY = 0;
    private static boolean globalFlag;
    static int cameraX;
    static int cameraY;
    static Unit player;
    private static Unit[] unitPool = new Unit[96];
    private static Unit[] effectPool = new Unit[64];
    private static Unit[][] unitGroups = new Unit[11][];
    private static int poolCursor = 0;
    Unit nextUnit;
    Unit prevUnit;
    private Unit ownerUnit;
    int kind;
    int posX;
    int posY;
    private int altitude;
    int targetX;
    int targetY;
    int depth;
    int savedX;
    int savedY;
    int orientation;
    int[] stats;
    private int[] bounds;
    Unit[] children;
    Animator controller;
    int[] params;
    boolean[] switches = new boolean[8];
    /**
     * One bit mask per kind address, indexed the same way as isMarked computes it; bit n set by
     * markCell means state n is marked for that kind.
     */
    private static int[] pendingEvents;
    /**
     * Filled by buildTables: for each kind address, one entry per state plus a final total, stride
     * entries apart.
     */
    private static short[] shortTable;
    private static short[] clipTable;
    private static int numTriggers;
    /**
     * Flat list of (kind, size, clip) triplets appended by addTrigger; buildTables uses the first
     * triplet whose kind matches as a base offset.
     */
    private static int[] triggerList;
    /**
     * One entry per non-negative kind; created by setCosValue with every entry at 256+128 until
     * set.
     */
    static int[] cosTable;
    /**
     * Holds the unit passed as src to the most recent runCommand call, alongside cmdId, cmdArg,
     * rows and cols, which hold its other arguments.
     */
    private static Unit del;
    private static int cmdId;
    private static int cmdArg;
    private static int rows;
    private static int cols;
    private static int[] auxTable;
    private static int dx;
    private static boolean paused2;
    public static int activeSlot;
    private static int lastX;
    private static int lastY;
    static boolean loaded;
    static boolean ready;
    static boolean dirty;
    private static boolean locked;
    static boolean visible;
    static boolean frozen;
    static long lastTime;
    private static byte[] rawData;
    static int[] valueTable;
    static int[] angleTable;
    private static byte mode;
    public static boolean cheatsOn;
    static int[] frameTable;
    static int[] speedTable;
    static int[] rangeTable;
    static int[] damageTable;
    static int[] scoreTable;
    private static int[] extraTable;
    private static double scale;
    public static byte[] saveData;
    public static Unit activePlayer;
    private static boolean initialized;
    public static int[][] levelData;
    public static int[] tileIndex;
    public static final int[] baseValues;

    /**
     * Returns the world-space rectangle as left, top, right, bottom, reusing the bounds array, or
     * null when handleEvent(6) gives -1 and there is no animator or sprite to measure.
     */
    private int[] getBounds() {
        int shape = handleEvent(6, -1, -1);
        // Any result other than -1 mirrors the rectangle already held in bounds around the
        // object's origin: horizontally only for shape 1 with flag 1 set, vertically for any such
        // shape with flag 2 set.
        if (-1 != shape) {
            if (1 == shape) {
                if (hasFlag(1)) {
                    int left = bounds[0];
                    bounds[0] = -bounds[2];
                    bounds[2] = -left;
                }
            }
            // Example: bounds {-5,-10,5,0} with flag 2 becomes {-5,0,5,10}, since the old bottom 0
            // becomes the new top and the old top -10 becomes bottom 10.
            if (hasFlag(2)) {
                int top = bounds[1];
                bounds[1] = -bounds[3];
                bounds[3] = -top;
            }
        } else if (!computeBounds(0)) {
            return null;
        }
        // Moves the local rectangle to world space; with posX 100 and posY 200 the example above
        // becomes {95,200,105,210}.
        bounds[0] += posX;
        bounds[1] += posY;
        bounds[2] += posX;
        bounds[3] += posY;
        int[] rect = bounds;
        // Flipping can leave left greater than right or top greater than bottom, so each pair is
        // swapped back into order.
        if (rect[0] > rect[2]) {
            int tmp = rect[0];
            rect[0] = rect[2];
            rect[2] = tmp;
        }
        if (rect[1] > rect[3]) {
            int tmp = rect[1];
            rect[1] = rect[3];
            rect[3] = tmp;
        }
        // The returned array is the object's own bounds field, so the next call overwrites it;
        // callers must copy values they want to keep.
        return bounds;
    }

    private boolean refreshBounds() {
        return computeBounds(0);
    }

    /**
     * Returns true whenever an animator with a sprite exists, even if the rectangle ends up all
     * zeros.
     */
    private boolean computeBounds(int module) {
        if (this.controller != null && this.controller.sprite != null) {
            Sprite sprite = this.controller.sprite;
            int animation = this.controller.animation;
            int row = this.controller.row;
            // A frame with no modules is passed module 1, which computeModuleRect treats as out of
            // range, so bounds becomes {0,0,0,0}.
            if (sprite.moduleCount(sprite.frameIndex(animation, row)) <= 0) {
                computeModuleRect(sprite, bounds, animation, row, 1, orientation & 7);
            } else {
                computeModuleRect(sprite, bounds, animation, row, module, orientation & 7);
            }
            return true;
        }
        return false;
    }

    /**
     * Writes left, top, right, bottom into rect for one module of the given animation frame, or
     * the whole frame when module is -1.
     */
    private void computeModuleRect(Sprite sprite, int[] rect, int animation, int frame, int module, int transform) {
        // A module index at or beyond the frame's module count yields an empty rectangle at the
        // origin.
        if (sprite.moduleCount(sprite.frameIndex(animation, frame)) <= module) {
            for (int n = 0; n < 4; n++) {
                rect[n] = 0;
            }
            return;
        }
        if (module != -1) {
            // getModuleRect leaves x, y, width and height in rect, which the code below rewrites
            // as corner coordinates.
            sprite.getModuleRect(animation, frame, module, rect, transform, false);
            int x = rect[0];
            int y = rect[1];
            int w = rect[2];
            int h = rect[3];
            int frameFlags = sprite.frameFlags(animation, frame);
            int offX = sprite.frameOffsetX(animation, frame);
            int offY = sprite.frameOffsetY(animation, frame);
            // The frame's offset is mirrored with the object's flip flags so that it lands on the
            // same side as the flipped image.
            if (hasFlag(1)) {
                offX = -offX;
            }
            if (hasFlag(2)) {
                offY = -offY;
            }
            // bit 4 marks a frame rotated by 90 degrees
            if ((frameFlags & 4) != 0) {
                // Rotation maps left, top, right, bottom to -(y+h), x, -y, x+w; for x=2, y=3, w=4,
                // h=5 the rectangle becomes {-8,2,-3,6}.
                rect[0] = x;
                rect[2] = x + w;
                rect[1] = y;
                rect[3] = y + h;
                int bottom = rect[3];
                rect[3] = rect[2];
                rect[2] = -rect[1];
                rect[1] = rect[0];
                rect[0] = -bottom;
                // Each expression reduces to negating the opposite edge, so flag 1 turns the
                // example's -8 and -3 into 3 and 8.
                if (hasFlag(1)) {
                    int left = rect[0];
                    rect[0] = -(rect[2] - x) - x;
                    rect[2] = -(left - x) - x;
                }
                if (hasFlag(2)) {
                    int top = rect[1];
                    rect[1] = -(rect[3] - y) - y;
                    rect[3] = -(top - y) - y;
                }
                rect[0] += offX;
                rect[2] += offX;
                rect[1] += offY;
                rect[3] += offY;
                return;
            }
            // Without rotation the flip flags affect only the offset, not the module's own x and
            // y.
            rect[0] = x + offX;
            rect[2] = x + w + offX;
            rect[1] = y + offY;
            rect[3] = y + h + offY;
            return;
        }
        // Module -1 asks the sprite for the whole frame's box with the same transform.
        sprite.getFrameBounds(rect, animation, frame, 0, 0, transform);
    }

    /**
     * Instance form of isMarked for this object's own kind.
     */
    private boolean hasMark(int subType) {
        int addr = kind >= 0 ? kind : -kind + WindowLayout.KIND_COUNT - 1;
        if (addr < WindowLayout.KIND_COUNT + 10) {
            return (pendingEvents[addr] & (1 << subType)) != 0;
        }
        return false;
    }

    /**
     * Kinds whose address falls at or beyond KIND_COUNT+10 count as unmarked; pendingEvents must
     * already exist, which markCell creates on first use.
     */
    private static boolean isMarked(int type, int subType) {
        // negative kinds are stored after the positive ones
        int addr = type >= 0 ? type : -type + WindowLayout.KIND_COUNT - 1;
        if (addr < WindowLayout.KIND_COUNT + 10) {
            return (pendingEvents[addr] & (1 << subType)) != 0;
        }
        return false;
    }

    /**
     * Example: tileSizes {4,1,6,2} gives two states and stride 3; a kind marked in both states
     * with triplet (kind,10,3) gets shortTable {10,14,20} and clipTable {3,4,6}.
     */
    public static void buildTables() {
        // per kind: start offset of each marked state, the kind's total in the last slot
        int stride = (Updatable.tileSizes.length + 1) / 2 + 1;
        shortTable = new short[(WindowLayout.KIND_COUNT + 10) * stride];
        clipTable = new short[(WindowLayout.KIND_COUNT + 10) * stride];
        // Covers kinds -10 through KIND_COUNT-1, which map onto all KIND_COUNT+10 addresses;
        // pendingEvents and triggerList must already be allocated.
        for (int idx = -10; idx < WindowLayout.KIND_COUNT; idx++) {
            int addr = idx >= 0 ? idx : -idx + WindowLayout.KIND_COUNT - 1;
            int ofs = 0;
            int stt = 0;
            // The size from the kind's first matching triplet is the base; a kind without a
            // triplet starts at 0.
            for (int q = 0; q < triggerList.length; q += 3) {
                if (idx == triggerList[q]) {
                    stt = triggerList[q + 1];
                    break;
                }
            }
            int numStates = (Updatable.tileSizes.length + 1) / 2;
            for (int st = 0; st < numStates; st++) {
                if (isMarked(idx, st)) {
                    // Even positions in tileSizes hold the per-state sizes for shortTable, odd
                    // positions the clip sizes for clipTable.
                    stt += Updatable.tileSizes[st << 1];
                }
            }
            for (int q = 0; q < triggerList.length; q += 3) {
                if (idx == triggerList[q]) {
                    ofs = triggerList[q + 1];
                    break;
                }
            }
            int rofs = 0;
            for (int st = 0; st < numStates; st++) {
                if (isMarked(idx, st)) {
                    // Marked states get consecutive start offsets after the base; the cast to
                    // short wraps values above 32767.
                    shortTable[addr * stride + st] = (short) (ofs + rofs);
                    rofs += Updatable.tileSizes[st << 1];
                } else {
                    // -1 marks a state the kind does not use.
                    shortTable[addr * stride + st] = -1;
                }
            }
            // The final slot of each kind holds base plus all marked sizes, the end of its block.
            shortTable[addr * stride + stride - 1] = (short) stt;
        }
        // Same pass as above, but using the triplet's clip field and the odd tileSizes entries to
        // fill clipTable.
        for (int idx = -10; idx < WindowLayout.KIND_COUNT; idx++) {
            int addr = idx >= 0 ? idx : -idx + WindowLayout.KIND_COUNT - 1;
            int ofs = 0;
            int stt = 0;
            for (int q = 0; q < triggerList.length; q += 3) {
                if (idx == triggerList[q]) {
                    stt = triggerList[q + 2];
                    break;
                }
            }
            int numStates = (Updatable.tileSizes.length + 1) / 2;
            for (int st = 0; st < numStates; st++) {
                if (isMarked(idx, st)) {
                    stt += Updatable.tileSizes[(st << 1) + 1];
                }
            }
            for (int q = 0; q < triggerList.length; q += 3) {
                if (idx == triggerList[q]) {
                    ofs = triggerList[q + 2];
                    break;
                }
            }
            int rofs = 0;
            for (int st = 0; st < numStates; st++) {
                if (isMarked(idx, st)) {
                    clipTable[addr * stride + st] = (short) (ofs + rofs);
                    rofs += Updatable.tileSizes[(st << 1) + 1];
                } else {
                    clipTable[addr * stride + st] = -1;
                }
            }
            clipTable[addr * stride + stride - 1] = (short) stt;
        }
    }

    /**
     * Gives the start offset of state subType for a kind, -1 for an unmarked state, or the kind's
     * total when subType is the last slot; out-of-range kinds give 0.
     */
    private static int getClip(int type, int subType) {
        int addr = type >= 0 ? type : -type + WindowLayout.KIND_COUNT - 1;
        int stride = (Updatable.tileSizes.length + 1) / 2 + 1;
        if (addr < WindowLayout.KIND_COUNT + 10) {
            return clipTable[addr * stride + subType];
        }
        return 0;
    }

    /**
     * Same lookup as getClip, reading the size-based offsets in shortTable.
     */
    public static int getShort(int type, int subType) {
        int addr = type >= 0 ? type : -type + WindowLayout.KIND_COUNT - 1;
        int stride = (Updatable.tileSizes.length + 1) / 2 + 1;
        if (addr < WindowLayout.KIND_COUNT + 10) {
            return shortTable[addr * stride + subType];
        }
        return 0;
    }

    /**
     * Appends one triplet; address is compared with kind numbers in buildTables.
     */
    private static void addTrigger(int address, int size, int clip) {
        if (null == triggerList) {
            // Starts with room for 32 triplets, with a fixed marker in each kind field so empty
            // slots do not read as kind 0.
            triggerList = new int[3 << 5];
            for (int i = 0; i < triggerList.length; i += 3) {
                triggerList[i] = -86065491;
            }
        }
        triggerList[numTriggers * 3 + 0] = address;
        triggerList[numTriggers * 3 + 1] = size;
        triggerList[numTriggers * 3 + 2] = clip;
        ++numTriggers;
        // Once the last triplet is filled, the array doubles, so there is always at least one free
        // triplet for the next append.
        if (numTriggers * 3 == triggerList.length) {
            int[] temp = new int[triggerList.length << 1];
            for (int i = 0; i < triggerList.length; i += 3) {
                temp[i] = -86065491;
            }
            System.arraycopy(triggerList, 0, temp, 0, triggerList.length);
            triggerList = temp;
        }
    }

    /**
     * Creates pendingEvents on first use and sets bit subType for the kind, mapping negative kinds
     * after the positive ones.
     */
    private static void markCell(int type, int subType) {
        if (null == pendingEvents) {
            pendingEvents = new int[WindowLayout.KIND_COUNT + 10];
        }
        type = type >= 0 ? type : -type + WindowLayout.KIND_COUNT - 1;
        pendingEvents[type] |= (1 << subType);
    }

    /**
     * Creates cosTable on first use; type must lie between 0 and KIND_COUNT-1.
     */
    private static void setCosValue(int type, int value) {
        if (null == cosTable) {
            cosTable = new int[WindowLayout.KIND_COUNT];
            for (int i = 0; i < cosTable.length; i++) {
                cosTable[i] = 256 + 128;
            }
        }
        cosTable[type] = value;
    }

    /**
     * Runs event -4 through handleEvent once for a single probe object set to each kind from -10
     * to KIND_COUNT-1, then to kinds 500 to 505.
     */
    static void initCells() {
        Unit probe = new Unit();
        int idx = 0;
        for (idx = -10; idx < WindowLayout.KIND_COUNT; idx++) {
            probe.kind = idx;
            probe.handleEvent(-4, -1, -1);
        }
        for (idx = 500; idx < 506; idx++) {
            probe.kind = idx;
            probe.handleEvent(-4, -1, -1);
        }
    }

    /**
     * Returns -1 except in the default branch, where ids of 1000 or more return handleEvent's
     * result; lower unlisted ids do nothing beyond storing the arguments.
     */
    public final int runCommand(int id, int arg1, int arg2, int arg3, Unit src) {
        int aiState = -1;
        // The arguments stay in static fields after the call, so a nested runCommand replaces
        // them.
        cmdId = id;
        cmdArg = arg1;
        rows = arg2;
        cols = arg3;
        del = src;
        switch (id) {
            case 1025: {
                player.moveTo(131072, 0);
                player.setCooldown(100);
                break;
            }

            case 1026: {
                break;
            }

            case 1027: {
                break;
            }

            case 1028: {
                // params[14] of 2 picks a direction of -1 or 1 at random and sets extra flag 4;
                // any other value is copied into stats[0] directly.
                if (del.params[14] == 2) {
                    activePlayer.stats[0] = (Game.randomInt(0, 2) == 0 ? -1 : 1);
                    activePlayer.setExtraFlag(4);
                } else {
                    activePlayer.stats[0] = del.params[14];
                    activePlayer.clearExtraFlag(4);
                }
                activePlayer.stats[1] = cmdArg;
                activePlayer.stats[2] = rows;
                activePlayer.stats[3] = cols;
                activePlayer.setExtraFlag(8);
                activePlayer.deltaY = 0;
                break;
            }

            case 1029: {
                activePlayer.clearExtraFlag(8);
                activePlayer.stats[0] = 0;
                break;
            }

            case 1031: {
                if (cmdArg == 0) {
                    Game.setLevelFlag(rows);
                } else {
                    Game.clearLevelFlag(rows);
                }
                break;
            }

            case 1032: {
                break;
            }

            case 1033: {
                lastX = cmdArg;
                lastY = rows;
                // The path's first two entries become the player's target; facing changes only
                // when the target x differs from the player's x.
                int[] path = computePath(angleTable[8] << 8, lastX, lastY);
                player.targetX = path[0];
                player.targetY = path[1];
                if (lastX < player.posX) {
                    player.setFacingLeft(true);
                } else if (lastX > player.posX) {
                    player.setFacingLeft(false);
                }
                player.moveTo(131072, 17);
                break;
            }

            case 1034: {
                damage(cmdArg);
                // 2007 has no case of its own, so it goes to the default branch and on to
                // handleEvent.
                if (this == player && player.getHealth() <= 0) {
                    player.runCommand(2007, 0, 0, 0, this);
                }
                break;
            }

            case 1036: {
                // Extra flag 8192 makes stats[9] and stats[10] start from cols only once per run
                // of this command.
                if (!player.hasExtraFlag(8192)) {
                    player.stats[9] = player.stats[10] = cols;
                    player.setExtraFlag(8192);
                }
                // cx and cy are the centre of the src unit, taking params[6] and params[7] as its
                // width and height.
                int cx = del.posX + del.params[6] / 2, cy = del.posY + del.params[7] / 2;
                Unit trail;
                // A child without flag 134217728 is updated and moved to the centre; otherwise a
                // new child is spawned there.
                if ((trail = getChild()) != null && !trail.hasFlag(134217728)) {
                    processChild();
                    getChild().setPosition(cx, cy);
                    // Each respawn overlap while the player's state is 0 uses up one of stats[9];
                    // with cols 3, the third such overlap ends the sequence below.
                    if (Game.pendingRespawn && Game.overlapsPlayer(Game.spawnX, Game.spawnY, del.posX - cameraX, del.posY - cameraY, del.params[6], del.params[7]) && player.state == 0) {
                        Game.pendingRespawn = false;
                        --player.stats[9];
                        player.clearLevel(0);
                        player.stopAt(del.params[14]);
                    }
                    Unit home;
                    if (del.params[14] == 2 && player.getFrame() == 2 && player.controller.row == 0) {
                        home = handleSpawn(2, player.posX, player.posY, 211, Game.spriteSheets[10]);
                        home.setFacingLeft(player.hasFlag(1));
                        player.children[activeSlot] = home;
                    }
                    // At zero the counter flag is cleared, unit rows loses flag 8 and the src unit
                    // is marked done.
                    if (player.stats[9] == 0) {
                        player.clearExtraFlag(8192);
                        player.stats[10] = 0;
                        processChildLate();
                        getUnit(rows).clearFlag2(8);
                        del.markDone();
                    }
                } else {
                    spawnChild(cx, cy, cmdArg, 4, -1);
                }
                break;
            }

            case 1038: {
                activePlayer = createViewport(-4, 0, 0);
                // 2|4|1 sets the three lowest flag bits, 7.
                activePlayer.flags = 2 | 4 | 1;
                activePlayer.stats[3] = cols;
                activePlayer.stats[0] = 0;
                activePlayer.setExtraFlag(2);
                if (cmdArg != 0) {
                    activePlayer.setExtraFlag(64);
                }
                break;
            }

            case 1043: {
                // Converts the world point (cmdArg, rows) to screen coordinates by subtracting the
                // camera position.
                Game.mouseX = cmdArg - cameraX;
                Game.mouseY = rows - cameraY;
                Game.setCursor(2);
                break;
            }

            case 1048: {
                break;
            }

            case 1049: {
                markDone();
                break;
            }

            case 1052: {
                // With cols 3, calls leave stats[14] at 2, 1 and 0, so the third call marks src
                // done; the shift below still runs on that call, and cols of 0 or less never
                // counts.
                if (cols > 0) {
                    if (!player.hasExtraFlag(524288)) {
                        player.stats[14] = cols;
                        player.setExtraFlag(524288);
                    }
                    --player.stats[14];
                    if (player.stats[14] <= 0) {
                        del.markDone();
                        player.clearExtraFlag(524288);
                    }
                }
                // Player, saved position, camera, tileH and worldX all move by the same step so
                // they stay aligned before the view target is set.
                player.posX += cmdArg;
                player.posY += rows;
                player.savedX = player.posX;
                player.savedY = player.posY;
                cameraX += cmdArg;
                cameraY += rows;
                tileH += cmdArg;
                worldX += rows;
                setViewTarget(tileH, worldX, 0, 3);
                break;
            }

            case 1053: {
                // Starts a tone only when no save, load or input lock is in progress; command 1056
                // clears saving again.
                if (!Game.saving && !Game.loading && !Game.lockedInput) {
                    Game.saving = true;
                    Game.playTone(cmdArg, 2 + Game.soundOn, rows, cols);
                }
                break;
            }

            case 1054: {
                if (cmdArg >= 0 && cmdArg <= 3) {
                    Game.theme = cmdArg;
                }
                break;
            }

            case 1055: {
                followTarget(3);
                break;
            }

            case 1056: {
                Game.keyDown[0] = 0;
                Game.keyHeld[0] = 0;
                Game.saving = false;
                Game.keyCount = 0;
                break;
            }

            case 1057: {
                Game.lastKey = 1;
                break;
            }

            case 1060: {
                player.moveTo(131072, 21);
                player.stopAt(79);
                break;
            }

            case 1061: {
                // Values 0 to 6 set a toggle that is on when rows is 0, values 7 to 24 go to
                // setMusic, and others are ignored.
                if (cmdArg >= 0 && cmdArg < 25) {
                    if (cmdArg <= 6) {
                        Game.setToggle(cmdArg, rows == 0);
                    } else {
                        Game.setMusic(cmdArg);
                    }
                }
                break;
            }

            case 1062: {
                dialogOffsetY = cmdArg == 0 ? 30 : -30;
                break;
            }

            case 1063: {
                Game.clipX = 0;
                Game.clipY = 0;
                break;
            }

            case 1064: {
                player.stats[15] = 220;
                break;
            }

            case 1006: {
                // handleEvent returning -1 for this id marks the object done; the command itself
                // still returns -1.
                if (-1 == handleEvent(id, -1, -1)) {
                    markDone();
                }
                break;
            }

            case 1002: {
                clearFlag2(8);
                break;
            }

            case 1003: {
                setFlag(8);
                break;
            }

            case 1001: {
                setFacingLeft(!hasFlag(1));
                break;
            }

            case 1007: {
                Game.setMusic(15);
                if (Game.spriteSheets[0] == null) {
                    Game.loadSheet("/6");
                    Game.spriteSheets[0] = Game.createSheet(0, 3, true, true);
                    Game.finishSheet();
                }
                Game.queueSound(34);
                if (Game.sheetCount < 5) {
                    ++Game.sheetCount;
                }
                Game.flushAudio();
                Game.setVolume(100);
                break;
            }

            case 1008: {
                Game.queueSound(33);
                break;
            }

            case 1009: {
                broadcastState();
                break;
            }

            case 1073: {
                Game.cheatsOn = true;
                // Only cmdArg 2 also sets this class's cheatsOn, and command 1074 clears only the
                // Game field, so this one stays set.
                if (cmdArg == 2) {
                    cheatsOn = true;
                }
                break;
            }

            case 1074: {
                Game.cheatsOn = false;
                break;
            }

            case 1010: {
                player.stats[5] = 0;
                Game.setLevelFlag(5);
                if (player.hasExtraFlag(8)) {
                    player.clearExtraFlag(8);
                }
                Unit hud = createViewport(-4, 0, 0);
                hud.flags = 2;
                hud.state = 30;
                hud.altitude = 1000;
                hud.setExtraFlag(1);
                hud.children[0] = this;
                player.stats[11] = 0;
                Game.pendingScore = 0;
                Game.inMenu = false;
                break;
            }

            case 1011: {
                // The nested call replaces the stored arguments with rows, 0, 0 and this.
                if (cmdArg == 1) {
                    runCommand(1012, rows, 0, 0, this);
                }
                break;
            }

            case 1012: {
                player.stats[5] = 1;
                Unit hud = createViewport(-4, 0, 0);
                hud.flags = 2;
                hud.state = 30;
                hud.altitude = 1000;
                if (!player.hasExtraFlag(8)) {
                    player.setExtraFlag(8);
                }
                Game.showDialog = true;
                player.stats[11] = 0;
                Game.pendingScore = 0;
                Game.deathCount = 0;
                break;
            }

            case 1013: {
                if (cmdArg == 1) {
                    Game.showDialog = true;
                    player.stats[6] = cols;
                } else if (cmdArg == 0) {
                    Game.showDialog = false;
                }
                break;
            }

            case 1014: {
                Game.fadeTimer = cmdArg;
                Game.fadeStart = rows;
                Game.fadeEnd = cols;
                // fadeStep resets to 0 only for timer values 1, 6 and 7; other values keep the
                // current step.
                if (Game.fadeTimer == 1) {
                    Game.fadeStep = 0;
                } else if (Game.fadeTimer == 6) {
                    Game.fadeStep = 0;
                } else if (Game.fadeTimer == 7) {
                    Game.fadeStep = 0;
                }
                Game.queueSound(29);
                break;
            }

            case 1020: {
                if (cmdArg == 1) {
                    paused2 = true;
                    dx = 100;
                } else {
                    paused2 = false;
                }
                break;
            }

            default: {
                // Ids of 1000 or more without a case are left to handleEvent, whose result becomes
                // the return value.
                if (id >= 1000) {
                    aiState = handleEvent(id, -1, -1);
                }
                break;
            }
        }
        return aiState;
    }
}
