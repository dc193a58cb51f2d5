/*
 * Moves game units and runs the camera that follows them. Each unit keeps an integer position
 * (posX/posY) and an 8.8 fixed-point copy (goalX/goalY). advance() steps that copy by velocity and
 * acceleration, scaled by the frame duration against a 66 ms base. State changes go through
 * tryMove, which asks handleEvent to allow the change and then reports it. A change requested
 * alongside an animation is held packed in seed until flushPending applies it once the controller
 * finishes. The static camera keeps one pending target in buffer; setViewTarget fills it by
 * priority, and updateView moves toward it or toward a focused unit, clamps to the map, adds shake
 * and then clears the target again.
 */
import javax.microedition.lcdui.Graphics;

final class Unit implements Drawable, Updatable, Constants {

    /**
     * Slot 1 heads the chain of units that updateAll walks through each unit's target field.
     */
    static Unit[] playerSlots = new Unit[4];

    private static Unit[] pool = new Unit[4];

    public int flags;

    public int state;

    public int armor;

    public int timer;

    public int deltaY;

    /**
     * Scratch array reused by every buildPath call: index 0 holds the cell count and cells follow
     * from index 1.
     */
    private static int[] pathBuffer = new int[150];

    private static int counter;

    private static int targetYMin;

    private static int shakeOffset;

    public static int scrollX;

    public static int scrollY;

    private static int dragOffset = 0;

    /**
     * Pending camera request: [0] x, [1] y, [2] x speed limit, [3] priority type. setViewTarget
     * drops requests with a lower type, and resetViewTarget restores it to the current camera with
     * type 0 after each updateView.
     */
    private static int[] buffer = new int[5];

    private static boolean focusLocked = false;

    static Unit selected = null;

    private static int focusStartTime = -1;

    private static int engageTarget;

    private static int focusOffsetY;

    private static int focusDuration;

    private static int lastMode;

    private static boolean paused;

    private static int cursorX;

    private static int cursorY;

    static int cameraX;

    static int cameraY;

    static int clockTicks;

    /**
     * 256 means 1.0 in 8.8 fixed point; any other value scales frame time in advance() and
     * replaces the zoom level in applyZoom.
     */
    private static int frameRateScale = 256;

    private static int flagBits;

    static Unit player;

    static Unit activeViewport;

    private static int[] slotX = new int[4];

    private static int[] slotY = new int[4];

    private static int[] slotZ = new int[4];

    private static Unit[] allUnits2 = new Unit[250];

    private static Unit[] enemies = new Unit[96];

    static Unit[] allUnits = new Unit[96];

    private static Unit[][] layers = new Unit[11][];

    /**
     * Shared two-int result of readCoords, so each call overwrites what the previous caller got.
     */
    private static int[] damageTable = new int[4];

    private static int[] limitWidths = new int[] { 225, 225, 225 };

    private static int[] laneOffsets = new int[] { 59, 167, 275 };

    private static int currentScreen;

    private static int[] clipBuffer;

    Unit target;

    int kind;

    int animClock;

    int posX;

    int posY;

    private int altitude;

    /**
     * Fixed-point copy of posX (posX << 8); posX is its integer part after each advance().
     */
    private int goalX;

    private int goalY;

    int velX;

    int velY;

    private int collisionMask;

    int accel;

    int accelY;

    private int angleAccum;

    int angle;

    int delay;

    private int stepX;

    private int stepY;

    // -86065491 marks "no pending move"; otherwise flags in the high bits, state in the low 16 bits
    int seed = -86065491;

    int[] stats;

    private int[] bounds;

    Unit[] children;

    Animation controller;

    boolean[] flags2 = new boolean[8];

    private static Unit cameraTarget;

    private static int[] indexList;

    static int zoomPercent;

    private static boolean cameraLocked;

    public static int activeSlot;

    static boolean running;

    private static boolean frozen;

    private static boolean suspended;

    static long lastTime;

    private static byte[] rawData;

    private static byte phase;

    public static boolean enabled;

    static int[] indexTable;

    static int[] valueTable;

    private static int[] orderTable;

    public static int[] lookupTable;

    private static boolean dirty;

    private void setVelX(int velX) {
        this.velX = velX;
    }

    private void setVelY(int velY) {
        this.velY = velY;
    }

    /**
     * After this, advance() takes its no-motion branch and zeroes the step unless flag bit
     * 33554432 adds a velocity offset.
     */
    public final void reset() {
        collisionMask = 0;
        velY = 0;
        velX = 0;
        angleAccum = 0;
        accelY = 0;
        accel = 0;
    }

    /**
     * posX and goalX are set together so the next advance() starts from the new cell with no
     * fractional drift; angle mirrors posX. An unchanged value returns early and skips the bounds
     * refresh.
     */
    final void setMapXAndSnap(int mapX) {
        if (mapX == posX) return;
        posX = mapX;
        angle = mapX;
        goalX = mapX << 8;
        refreshBounds();
    }

    final void setMapYAndSnap(int mapY) {
        if (mapY == posY) return;
        posY = mapY;
        delay = mapY;
        goalY = mapY << 8;
        refreshBounds();
    }

    final void setPosition(int mapX, int mapY) {
        if (mapX == posX && mapY == posY) return;
        setMapXAndSnap(mapX);
        setMapYAndSnap(mapY);
    }

    private void refreshBounds() {
        if (bounds != null) encodeBuffer();
    }

    public final void setFraction(int value) {
        altitude = value;
    }

    private void advance() {
        // Resyncs the integer part of goalX with posX when posX was changed directly, keeping the
        // fraction. Example: goalX 0x1280 (18 and a half), posX set to 20, gives 0x1480.
        goalX += (posX - (goalX >> 8)) << 8;
        goalY += (posY - (goalY >> 8)) << 8;
        int frameScale;
        // Flag 33554432 adds the stored offset from readCoords to velocity for this one step only.
        if (hasFlag(33554432)) {
            int[] offset = readCoords();
            velX += offset[0];
            velY += offset[1];
        }
        if ((velX != 0 || velY != 0) || accel != 0 || accelY != 0) {
            // Frame time is capped at 264 ms, and anything within 16 ms of 66 counts as exactly
            // 66, so small jitter gives the base step.
            if ((frameScale = Game.frameDuration) > 264) {
                frameScale = 264;
            } else if (Math.abs(frameScale - 66) <= 16) {
                frameScale = 66;
            }
            if (frameRateScale != 256) {
                frameScale = (frameRateScale * frameScale) >> 8;
            }
            int totalAccelX = accel * frameScale / 66;
            int totalAccelY = accelY * frameScale / 66;
            int totalAccelZ = frameScale * 0 / 66;
            // Kinematic step v*t + a*t*t/2, with t measured in 66 ms units. Example: velX 256 (one
            // pixel per base frame), no acceleration, 132 ms frame: stepX = 512, so the unit moves
            // 2 pixels.
            stepX = ((((velX * frameScale / 66) << 1) + ((totalAccelX * frameScale) / 66)) >> 1);
            stepY = ((((velY * frameScale / 66) << 1) + ((totalAccelY * frameScale) / 66)) >> 1);
            goalX += stepX;
            goalY += stepY;
            velX += totalAccelX;
            velY += totalAccelY;
            collisionMask += totalAccelZ;
            posX = goalX >> 8;
            posY = goalY >> 8;
            // The temporary offset is taken back out of velocity, and the flag is cleared so the
            // next frame does not add it again.
            if (hasFlag(33554432)) {
                int[] offset_1 = readCoords();
                velX -= offset_1[0];
                velY -= offset_1[1];
                clearFlag2(33554432);
            }
        } else {
            stepY = 0;
            stepX = 0;
        }
    }

    /**
     * Reads the offset pair from stats at the index that tableIndex gives for this kind and 12.
     */
    private int[] readCoords() {
        int[] temp = damageTable;
        int kind = this.kind;
        int base = 0 + tableIndex(kind, 12);
        temp[0] = stats[base];
        temp[1] = stats[base + 1];
        return temp;
    }

    /**
     * With the flag already set, the new offset is added to the stored one. Example: stored (3,0)
     * plus write (2,1) gives (5,1). The flag is then set so advance() applies the pair on its next
     * step.
     */
    private void writeCoords(int x, int y) {
        if (hasFlag(33554432)) {
            x += readCoords()[0];
            y += readCoords()[1];
        }
        int kind = this.kind;
        int base = 0 + tableIndex(kind, 12);
        stats[base] = x;
        stats[base + 1] = y;
        setFlag(33554432);
    }

    private void clearCoords() {
        int kind = this.kind;
        int base = 0 + tableIndex(kind, 12);
        stats[base] = 0;
        stats[base + 1] = 0;
    }

    /**
     * Keeps the current flags and asks tryMove to change only the state to the given value.
     */
    final boolean isPathBlocked(int flag) {
        return tryMove(flags, flag, -1, -86065491, -86065491);
    }

    final boolean moveTo(int newFlags, int newState) {
        return tryMove(newFlags, newState, -1, -86065491, -86065491);
    }

    private boolean tryMove(int newFlags, int newState, int eventA, int pendingFlags, int pendingState) {
        // Returns false with nothing changed when the target equals the current flags and state,
        // or when handleEvent(2, …) returns 0 and so vetoes the move.
        if (flags == newFlags && state == newState || 0 == handleEvent(2, newFlags, newState)) return false;
        // The event 3 handler gets -1 for any part that did not change, so it can tell a flags
        // change from a state-only change.
        int changedFlags = flags != newFlags ? newFlags : -1;
        int changedState = state != newState ? newState : -1;
        // Keeps the previous flags plus state. With flags held in bits above 16, packedCount's low
        // 16 bits give the previous state.
        armor = flags + state;
        flags = newFlags;
        state = newState;
        // Any pending transition is dropped so flushPending cannot replay an old request over this
        // one.
        seed = -86065491;
        int result = handleEvent(3, changedFlags, changedState);
        timer = 0;
        deltaY = 0;
        if (result == 0) return false;
        return true;
    }

    private int packedCount() {
        return armor & 0xffff;
    }

    /**
     * Applies the transition stored in seed only after the controller reports the animation
     * finished; it does nothing without a controller or a pending value.
     */
    final void flushPending() {
        if (controller == null || seed == -86065491) return;
        if (!controller.isFinished()) return;
        int pending = seed;
        // If the pending value equals the current one, state is lowered by one so tryMove does not
        // reject the request as unchanged and its events still run. Example: flags 131072 state 3
        // pending the same, state becomes 2, then moveTo(131072, 3) goes through.
        if ((seed & ~0xffff) == flags && (seed & 0xffff) == state) {
            state--;
        }
        seed = -86065491;
        moveTo(pending & ~0xffff, pending & 0xffff);
    }

    public static boolean updateAll(int mode) {
        Unit next;
        for (Unit unit = playerSlots[1]; unit != null; unit = next) {
            // next is read before the handler runs, so the walk follows the link as it was even if
            // handleEvent changes target.
            next = unit.target;
            // Units with flag 134217728 are skipped; an exception from one unit's handler is
            // swallowed so the remaining units still update.
            if (!unit.hasFlag(134217728)) {
                try {
                    unit.handleEvent(-1, 0, 0);
                } catch (Exception e) {
                }
            }
        }
        return true;
    }

    final int getFrame() {
        return controller.currentFrame;
    }

    private int getFrameIndex() {
        return controller.frameCount;
    }

    public final boolean isAnimating() {
        return controller.isFinished();
    }

    final void stopAt(int frame) {
        moveTowardCell(frame, -86065491, -86065491);
    }

    final void stopAndSet(int frame) {
        controller.play(-1, -1);
        stopAt(frame);
    }

    private void moveIfChanged(int frame, int flags) {
        if (flags != -86065491) moveTowardCell(frame, this.flags, flags); else stopAt(frame);
    }

    /**
     * With both newFlags and newState given, the packed transition goes into seed for flushPending
     * and the frame plays with loop argument 1. If that same frame is already showing, its
     * savedLoop and frameCount are saved and restored so progress continues. Otherwise flag 128 is
     * set, and the frame restarts only when it is already current and flag 128 was clear.
     */
    public final void moveTowardCell(int frame, int newFlags, int newState) {
        int curFrame = controller.currentFrame;
        int pendingValue = -1;
        int saved0 = 0;
        int saved1 = 0;
        boolean finished = controller.isFinished();
        if (newFlags != -86065491 && newState != -86065491) {
            if (curFrame == frame) {
                controller.play(-1, -1);
                saved0 = controller.savedLoop;
                saved1 = controller.frameCount;
            }
            seed = newFlags | (newState & 0xffff);
            pendingValue = 1;
        }
        if (curFrame == frame && !hasFlag(128) && pendingValue == -1) {
            controller.play(-1, -1);
        }
        if (pendingValue == -1) {
            setFlag(128);
        } else {
            clearFlag2(128);
        }
        controller.play(frame, pendingValue);
        if (curFrame == frame && pendingValue == 1) {
            controller.restore(saved1);
            controller.savedLoop = saved0;
        }
        // A new frame, or replaying one that had finished, resets the frame duration to 66 and
        // refreshes the encoded bounds.
        if (frame != -1 && (finished || curFrame != frame)) {
            controller.setDuration(66);
            refreshBounds();
        }
    }

    /**
     * Clears any pending transition and stops on frame -1 first, so the new animation starts fresh
     * rather than continuing the current one.
     */
    private void forceMove(int frame, int newFlags, int newState) {
        seed = -86065491;
        stopAt(-1);
        moveTowardCell(frame, newFlags, newState);
    }

    private void resetCoordsAndLayers() {
        updateCameraPosition();
        updateZoomFocus();
    }

    private void updateCameraPosition() {
        if (controller != null) {
            // Screen offset is world distance from the camera scaled by zoomPercent. Example: posX
            // 500, cameraX 300, zoom 50 gives 100.
            int cameraRelX = (posX - cameraX) * zoomPercent / 100;
            int cameraRelY = (posY - cameraY) * zoomPercent / 100;
            controller.offsetX = cameraRelX;
            controller.offsetY = cameraRelY;
            controller.applyOffset();
        }
        Graphics g = Game.graphics;
        if (Game.debugOverlay == 1) {
            if (kind == 7 || kind == 13) {
                g.setColor(0xff0000ff);
            } else if (kind == 8) {
                g.setColor(0xff00ff00);
            } else {
                g.setColor(0xff00ffff);
            }
            // Debug boxes are drawn rotated: screen x is 240 minus the world y offset and screen y
            // is the world x offset. In bounds, [0] and [2] are the x extents and [1] and [3] the
            // y extents.
            int px = 240 - (bounds[1] - cameraY);
            int py = bounds[0] - cameraX;
            int pw = bounds[3] - bounds[1];
            int ph = bounds[2] - bounds[0];
            px -= pw;
            g.drawRect(px, py, pw, ph);
        }
        if (Game.debugPaths == 1 && debugFlagSet(9) && getLeft() != getRight()) {
            g.setColor(0xffff0000);
            int px = 240 - ((posY - cameraY) + getBottom());
            int py = posX - cameraX;
            // Flag 1 mirrors the box horizontally, using -getRight() as the leading edge instead
            // of getLeft().
            if (hasFlag(1)) {
                py += -getRight();
            } else {
                py += getLeft();
            }
            int pw = getBottom() - getTop();
            int ph = getRight() - getLeft();
            g.drawRect(px, py, pw, ph);
        }
    }

    private void updateZoomFocus() {
        if (Game.screen == 16 || Game.screen == 29) {
            applyZoom(this, 256);
        }
    }

    /**
     * When frameRateScale is not 256 it overrides zoomLevel. Frame times outside 43..98 ms are
     * scaled as they are; times inside that range use the base 66. Example: zoomLevel 128 in range
     * gives a duration of 33.
     */
    private static void applyZoom(Unit unit, int zoomLevel) {
        int effectiveDuration;
        if (frameRateScale != 256) {
            zoomLevel = frameRateScale;
        }
        if (unit.controller == null) return;
        if (Game.frameDuration >= 99 || Game.frameDuration <= 42) {
            effectiveDuration = zoomLevel == 256 ? Game.frameDuration : (Game.frameDuration * zoomLevel) >> 8;
            unit.controller.setDuration(effectiveDuration);
            return;
        }
        effectiveDuration = zoomLevel == 256 ? 66 : (zoomLevel * 66) >> 8;
        unit.controller.setDuration(effectiveDuration);
    }

    // Collects the 20-unit grid cells crossed by the line, each packed as (row << 16) + col;
    // buf[0] holds the number of cells stored from buf[1] on.
    private static int[] buildPath(int row1, int col1, int row2, int col2) {
        int[] buf = pathBuffer;
        buf[0] = 0;
        int idx = 0 + 1;
        // Transposes the coordinates so row is always the longer axis and the loop advances one
        // grid row of 20 at a time.
        boolean transposed = Math.abs(col2 - col1) > Math.abs(row2 - row1);
        if (transposed) {
            int tmp;
            tmp = row1;
            row1 = col1;
            col1 = tmp;
            tmp = row2;
            row2 = col2;
            col2 = tmp;
        }
        // Orders the end points so rows increase; the list is reversed at the end so it still
        // starts at the original first point.
        boolean swapped = row1 > row2;
        if (swapped) {
            int tmp;
            tmp = row1;
            row1 = row2;
            row2 = tmp;
            tmp = col1;
            col1 = col2;
            col2 = tmp;
        }
        int dRow = row2 - row1;
        int dCol = Math.abs(col2 - col1);
        int fwdRow = row1;
        int fwdCol = col1;
        int cell = transposed ? (fwdCol / 20 << 16) + fwdRow / 20 : (fwdRow / 20 << 16) + fwdCol / 20;
        idx++;
        buf[idx - 1] = cell;
        buf[0] = 1;
        if (dRow == 0) return buf;
        // Distance to the next row boundary. err and sub give the column where the line crosses
        // it. Example: (0,0) to (40,10) gives remainder 20, err -180, sub 5, prevCol 5.
        int remainder = 20 - fwdRow % 20;
        int nextRow = fwdRow + remainder;
        int err = dRow / 2 - dCol * remainder;
        int sub = Math.abs(err / dRow);
        if (err % dRow != 0 && dCol != 0) sub++;
        int prevCol = col1 + (col1 < col2 ? sub : -sub);
        int rem = err % dRow;
        int lastCellRow = prevCol / 20;
        int startCol = prevCol;
        while (nextRow <= row2) {
            int nextCol;
            if (transposed) {
                nextCol = (prevCol / 20 << 16) + nextRow / 20;
            } else {
                nextCol = (nextRow / 20 << 16) + prevCol / 20;
            }
            buf[idx++] = nextCol;
            buf[0] = idx - 1;
            rem -= dCol * 20;
            int diff = rem - (dRow - 1);
            int delta = Math.abs(diff / dRow);
            int newCol = startCol + (col1 < col2 ? delta : -delta);
            int newCellRow = newCol / 20;
            // A second cell is recorded only when the column moves into a new 20-wide cell within
            // the segment's range and does not sit exactly on that cell's edge. In the (0,0) to
            // (40,10) example no column change happens, and the result is three cells: rows 0, 1
            // and 2 of column 0.
            if (newCellRow != lastCellRow && newCol >= Math.min(col1, col2) && newCol <= Math.max(col1, col2)) {
                boolean landsOnBoundary = col1 < col2 ? newCol % 20 != 0 : Math.abs(newCol % 20) != 19;
                if (landsOnBoundary) {
                    if (transposed) {
                        nextCol = (newCol / 20 << 16) + nextRow / 20;
                    } else {
                        nextCol = (nextRow / 20 << 16) + newCol / 20;
                    }
                    buf[idx++] = nextCol;
                    buf[0] = idx - 1;
                }
                lastCellRow = newCellRow;
            }
            prevCol = newCol;
            nextRow += 20;
        }
        if (swapped) {
            int last = buf[0];
            int half = buf[0];
            for (int j = 1; j < 1 + half / 2; j++) {
                int tmp;
                tmp = buf[j];
                buf[j] = buf[(last + 1) - j];
                buf[(last + 1) - j] = tmp;
            }
        }
        return buf;
    }

    private static boolean hasBlockingCell(int[] path) {
        // Starts at index 2, so the first cell (the starting point after buildPath's reordering)
        // is never tested; any nonzero value from Game.getCell counts as blocking.
        int i = 2;
        while (i <= path[0]) {
            int cell;
            if ((cell = Game.getCell(path[i] >> 16, path[i] & 0xffff)) != 0) return true;
            i++;
        }
        return false;
    }

    public static void clearFocus() {
        selected = null;
    }

    /**
     * A new focus is ignored while the current one is still within its smoothing window. The
     * cameraX and cameraY parameters are offsets from the focused unit, not the static camera. A
     * zero x offset defaults to -300 with flag 1 set and -100 without it.
     */
    public static void setFocus(Unit newFocus, int cameraX, int cameraY, int smoothFrames) {
        if (selected != null && focusStartTime + focusDuration >= clockTicks) return;
        focusStartTime = clockTicks;
        selected = newFocus;
        engageTarget = cameraX;
        focusOffsetY = cameraY;
        focusDuration = smoothFrames;
        if (engageTarget == 0) {
            engageTarget = selected.hasFlag(1) ? -300 : -100;
        }
    }

    /**
     * Limits value to the range -limit..limit; limit is expected to be non-negative.
     */
    private static int clampValue(int value, int limit) {
        if (value > limit) value = limit; else if (value < -limit) value = -limit;
        return value;
    }

    private static void resetCameraToCenter() {
        setViewTarget(cameraX, cameraY, 0, 4);
    }

    /**
     * intensity becomes the countdown in frames and direction/2 the amplitude (direction 20 gives
     * 10). randomOffset selects the steady alternating mode.
     */
    static void setShake(int intensity, int direction, boolean randomOffset) {
        paused = randomOffset;
        lastMode = Math.abs(intensity);
        cursorX = direction * 240 / 480;
        cursorY = lastMode;
    }

    /**
     * In steady mode the offset flips sign every frame and the countdown never drops. Otherwise it
     * shrinks in step with the countdown and flips sign on odd counts. Example: amplitude 10 over
     * 4 frames gives +10, -7, +5, -2.
     */
    public static void applyShake() {
        if (lastMode > 0) {
            if (paused) {
                int shake = Game.frameCounter % 2 == 1 ? cursorX : -cursorX;
                cameraY += shake;
                return;
            }
            int shake = cursorY == 0 ? cursorX : (cursorX * lastMode) / cursorY;
            if ((lastMode & 1) != 0) {
                shake = -shake;
            }
            cameraY += shake;
            lastMode--;
        }
    }

    private void updateView(int tick) {
        int dx, dy;
        // Tick -1 makes this unit the active viewport and snaps the camera and pending target to
        // its position. Only ticks 0 and 12 go on to move the camera.
        if (tick == -1) {
            focusLocked = false;
            activeViewport = this;
            if (bounds == null) bounds = new int[4];
            cameraY = posY;
            cameraX = posX;
            dx = cameraX;
            buffer[0] = dx;
            activeViewport.posX = dx;
            counter = dx;
            dy = cameraY;
            buffer[1] = dy;
            activeViewport.posY = dy;
            targetYMin = dy;
        }
        if (!(tick == 0 || tick == 12)) return;
        // While the player is in state 10 holding a child in the active slot, the camera only
        // drifts by dragOffset.
        if (!(player.state == 10 && player.children[activeSlot] != null)) {
            if (selected != null) {
                int targetX = selected.posX + engageTarget;
                int targetY = selected.posY + focusOffsetY;
                if (focusDuration <= 0 || focusStartTime + focusDuration < clockTicks) {
                    cameraX = targetX;
                    cameraY = targetY;
                } else {
                    int t = clockTicks - focusStartTime;
                    // Each tick moves the camera a fraction t/duration of the remaining distance,
                    // not along a fixed line. Example: duration 10, t 5 covers half of what is
                    // left.
                    cameraX += ((targetX - cameraX) * t) / focusDuration;
                    cameraY += ((targetY - cameraY) * t) / focusDuration;
                }
            } else {
                counter = buffer[0];
                targetYMin = buffer[1];
                shakeOffset = buffer[2];
                int interpType = buffer[3];
                // Types 0 to 2 approach the target with x speed capped by buffer[2] and y speed by
                // 80, both scaled by frame time. Type 1 then snaps x and type 2 snaps y; types 3
                // and 4 snap both.
                switch (interpType) {
                    case 0:
                    case 1:
                    case 2:
                        int sp = Game.frameDuration;
                        if (sp > 264) {
                            sp = 264;
                        } else if (Math.abs(sp - 66) <= 16) {
                            sp = 66;
                        }
                        shakeOffset = (shakeOffset * sp) / 66;
                        int ySpeed = (sp * 80) / 66;
                        dx = clampValue(counter - cameraX, shakeOffset);
                        dy = clampValue(targetYMin - cameraY, ySpeed);
                        scrollX = dx;
                        scrollY = dy;
                        cameraX += dx;
                        cameraY += dy;
                        if (interpType == 1) {
                            cameraX = counter;
                        } else if (interpType == 2) {
                            cameraY = targetYMin;
                        }
                        break;
                    case 3:
                    case 4:
                        cameraX = counter;
                        cameraY = targetYMin;
                        break;
                }
            }
            if (player.flags == 196608 || player.flags == 262144) {
                cameraX = counter;
                cameraY = targetYMin;
            }
        } else {
            cameraX += dragOffset;
        }
        int MW = Animation.mapSizes[3][5];
        int MH = Animation.mapSizes[3][6];
        // The visible area is 40000/zoomPercent by 24000/zoomPercent (400 by 240 at 100%), so the
        // camera stops where that area meets the map edge; scroll speed is zeroed at the clamp.
        if (cameraX < 0) {
            cameraX = 0;
            scrollX = 0;
        } else if (cameraX > MW - 40000 / zoomPercent) {
            cameraX = MW - 40000 / zoomPercent;
            scrollX = 0;
        }
        if (cameraY < 0) {
            cameraY = 0;
            scrollY = 0;
        } else if (cameraY > MH - 24000 / zoomPercent) {
            cameraY = MH - 24000 / zoomPercent;
            scrollY = 0;
        }
        applyShake();
        bounds[0] = cameraX;
        bounds[1] = cameraY;
        bounds[2] = cameraX + 40000 / zoomPercent;
        bounds[3] = cameraY + 24000 / zoomPercent;
        posX = cameraX;
        posY = cameraY;
        // Each request lasts one update: callers must call setViewTarget again every tick to keep
        // steering.
        resetViewTarget();
    }

    public static void setViewTarget(int x, int y, int speed, int type) {
        if (type < buffer[3]) return;
        buffer[0] = x;
        buffer[1] = y;
        buffer[2] = speed;
        buffer[3] = type;
    }

    private static void resetViewTarget() {
        buffer[0] = cameraX;
        buffer[1] = cameraY;
        buffer[2] = 12;
        buffer[3] = 0;
    }

    /**
     * activeViewport must already be set, since its flag is changed unconditionally.
     */
    public static void resetAll() {
        int i = 0;
        cameraY = i;
        cameraX = i;
        targetYMin = i;
        counter = i;
        scrollY = i;
        scrollX = i;
        shakeOffset = i;
        activeViewport.setExtraFlag(Integer.MIN_VALUE);
        resetViewTarget();
    }

    private static void followTarget(int tick) {
        if (activeViewport == null) return;
        if (player.state == 102 || player.state == 101) return;
        int extra = 0;
        if (player.flags == 196608) {
            extra = 50;
        }
        // Targets the player at the view centre, using half the visible size (200 by 120 at 100%),
        // plus 50 in x when the player's flags are 196608.
        int x = (player.posX - ((20000 / zoomPercent))) + extra;
        int y = player.posY - (12000 / zoomPercent);
        // Speed ramps up by 3 each call until it reaches 80; on frames shorter than 66 ms the
        // unscaled speed is used. tick is passed as the request's priority type.
        int speed = shakeOffset < 80 ? shakeOffset += 3 : 80;
        int sp = Game.frameDuration;
        if (sp > 264) {
            sp = 264;
        }
        int scaledSpeed = (speed * sp) / 66;
        if (sp < 66) scaledSpeed = speed;
        setViewTarget(x, y, scaledSpeed, tick);
    }

    /**
     * Reads bit 0 of flagBits.
     */
    public static boolean isFlagSet(int flag) {
        return (flagBits & 0x1) != 0;
    }

    public static void clearFlag(int flag) {
        flagBits &= ~0x1;
    }

    /**
     * Marks every unit in layers done and resets the camera, shake, zoom and focus state. The
     * player returns to flags 131072 state 0 with its active-slot child cleared, so player must be
     * set.
     */
    static void resetLevel() {
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] == null) continue;
            for (int j = 0; j < layers[i].length; j++) {
                if (layers[i][j] == null) continue;
                layers[i][j].markDone();
            }
        }
        Game.worldReady = true;
        Game.reset();
        Game.clearFocus();
        clockTicks = 0;
        lastMode = 0;
        cursorY = 0;
        cursorX = 0;
        paused = false;
        frameRateScale = 256;
        selected = null;
        Game.cameraLocked = false;
        cameraLocked = false;
        zoomPercent = 100;
        Game.clipOffsetX = 0;
        Game.clipOffsetY = 0;
        Game.selectedHint = -1;
        Game.resetAll();
        Game.applyShake();
        Game.modeA = 0;
        Game.modeB = 0;
        Game.lastCost = 0;
        player.moveTo(131072, 0);
        player.children[activeSlot] = null;
    }

    /**
     * Unlike resetLevel, this also recycles each layered unit and clears the unit tables and
     * player; resetLevel must not run afterwards until player is assigned again.
     */
    static void clearLevel() {
        for (int i = 0; i < layers.length; i++) {
            if (layers[i] == null) continue;
            for (int j = 0; j < layers[i].length; j++) {
                if (layers[i][j] == null) continue;
                layers[i][j].markDone();
                recycle(layers[i][j]);
            }
        }
        for (int i = 0; i < allUnits2.length; i++) {
            allUnits2[i] = null;
        }
        for (int i = 0; i < allUnits.length; i++) {
            allUnits[i] = null;
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = null;
        }
        cameraTarget = null;
        player = null;
        Game.clearExtra();
    }

    /**
     * Delegates to create with zeros for the two remaining numbers and null for the last argument.
     */
    public static Unit createViewport(int stats, int cx, int cy) {
        return create(stats, cx, cy, 0, 0, null);
    }
}
