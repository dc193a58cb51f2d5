/**
 * Defines a pooled game object that sits in two doubly linked lists and keeps per-kind data in int
 * arrays. acquire takes a unit of a given negated type from the layers pools, reusing one whose
 * flag 134217728 is set, or builds a new one through createAndInit. Before a reused node is
 * reinitialized, recycle unlinks it from both lists and zeroes its state. Accessors for health,
 * armor, level, bounds and cooldown find their values in stats through slotIndex(kind, slot), and
 * children through wrapIndex(kind, n). Geometry helpers build rectangles in the shared tmpRect and
 * tmpRect2 buffers, so a rectangle stays valid only until the next such call.
 */
final class Unit
    implements Drawable, Updatable, ArrayLengths
{
  private static Unit[] pool = new Unit[4];
  public int owner;
  public int state;
  public int phase;
  public int timer;
  public int step;
  private static int[] sharedBuffer = new int[150];
  private static int drawCount;
  public static int tempX, tempY;
  static Unit selected;
  private static boolean initialized;
  static int cameraX, cameraY;
  static Unit unit;
  /**
   * Scratch rectangle as {left, top, right, bottom}, overwritten by isOnScreen, hitsPoint,
   * overlapsSprite and containsPoint.
   */
  private static int[] tmpRect  = new int[4];
  private static int[] tmpRect2 = new int[4];
  static Unit[] allUnits   = new Unit[96];
  private static Unit[] hazardActors  = new Unit[64];

  // Per-type pools of reusable units, indexed by the negated type.
  private static Unit[][] layers = new Unit[11][];
  /**
   * actorSeq sets the order value params[0] = -3000 - actorSeq; acquire raises both counters once
   * per call.
   */
  private static int actorCount = 0;
  private static int actorSeq = 0;

  /**
   * Result buffer returned by sinCos, so each call overwrites the result of the one before.
   */
  private static int[] coordBuf  = new int[4];

  private static short[] pathOffsets;
  private static int[] cacheTable;
  /**
   * prev/next and prevByPriority/nextByPriority are links for two separate lists, and recycle
   * splices a node out of both.
   */
  Unit prev;
  Unit next;
  private Unit prevByPriority;
  private Unit nextByPriority;
  int kind;
  int posX;
  int posY;
  private int altitude;
  int velX;
  int velY;
  int accelX;
  int accelY;
  int destX;
  int destY;
  private int animFrame;
  private int animTick;
  /**
   * recycle restores this same starting value.
   */
  int seed = -86065491;
  private int counter;
  int flags;
  int effects;
  // Per-kind values, located through slotIndex(kind, slot).
  int[] stats;
  private int[] bounds;
  Unit[] children;
  Animation anim;
  int[] params;
  boolean[] flags3 = new boolean[8];

  private static short[] shortTable;
  private static short[] clipTable;
  static int[] cosTable;
  static int zoomPercent;
  private static boolean paused2;
  static boolean debug;
  private static boolean autoRepeat;
  static boolean soundOn;
  private static boolean fireHeld;
  static boolean isAttacking;
  static boolean active;
  public static boolean debugMode2;
  static int[] costs;
  static int[] sortYs;
  static int[] sortZs;
  static int[] sortIds;

  public static int[] frameOffsets;
  public static int[] attackTypes;
  private static double scaleFactor;
  public static int[] animIndexes;
  public static byte[] spriteData;
  public static int[][] attackTable;

  // Reuses a released unit of the given type from its pool, or creates a new one.
  private static Unit acquire(int type, int x, int y, int w, int h,
                               Layer layer)
  {
    // When no unit has been acquired yet, or actorSeq has passed 1024, actorSeq is set to
    // actorCount. For example, the first call gives order -3000 and the second gives -3001.
    if (actorCount == 0 || actorSeq > 1024) {
      actorSeq = actorCount;
    }

    int order = (-3000 - actorSeq);
    int mask = 1610612736;
    Layer layer1 = layer;
    int extra = 0;

    // Types are passed negative, so type -6 uses layers[6]. Since layers has 11 entries, type must
    // lie between -10 and 0. Each pool array is created on first use with 30 slots.
    int layerIndex = -type;
    if (layers[layerIndex] == null) {
      layers[layerIndex] = new Unit[30];
    }
    Unit node = null;
    int nodeCount = 0;

    // New units go into slot nodeCount, so pools fill from the front. The scan stops at the first
    // unit with flag 134217728. If none is found, nodeCount ends as the number of filled slots,
    // which is also the next free index.
    for (int index = 0; index < 30; index++) {
      if (layers[layerIndex][index] != null) {
        nodeCount++;
        if (!layers[layerIndex][index].hasFlag(134217728)) continue;
        node = layers[layerIndex][index];
        break;
      }
    }

    // If nothing can be reused, a new unit is created. It is kept in the pool only while the pool
    // has fewer than 30 units; otherwise it is returned without being pooled, so this scan never
    // offers it again.
    if (node == null) {
      if (nodeCount < 30) {
        node = createAndInit(type, new int[] { order, x, y, w, mask, extra }, layer1);
        layers[layerIndex][nodeCount] = node;
      } else {
        node = createAndInit(type, new int[] { order, x, y, w, mask, extra }, layer1);
      }

    }
    else
    {
      // Reuse detaches and zeroes the node first, then writes the same six values a new unit gets
      // into its existing params array, then reinitializes and relinks it.
      recycle(node);
      node.params[0] = order;
      node.params[1] = x;
      node.params[2] = y;
      node.params[3] = w;
      node.params[4] = mask;
      node.params[5] = extra;
      node.initialize(type, node.params, layer1);
      insertByPriority(node, 1);
    }

    actorCount += 1;
    actorSeq += 1;

    return node;
  }

  /**
   * Joins each neighbour to the other in both lists, then clears counters, flags through reset,
   * stats and children. The arrays are kept and zeroed rather than replaced.
   */
  private static void recycle(Unit node) {
    Unit prev = node.prev;
    Unit next = node.next;
    node.prev = null;
    node.next = null;
    if (next != null) {
      next.prev = prev;
    }
    if (prev != null) {
      prev.next = next;
    }
    prev = node.prevByPriority;
    next = node.nextByPriority;
    node.prevByPriority = null;
    node.nextByPriority = null;
    if (next != null) {
      next.prevByPriority = prev;
    }
    if (prev != null) {
      prev.nextByPriority = next;
    }
    node.altitude = 0;
    node.reset();
    node.animTick = 0;
    node.animFrame = 0;
    node.step = 0;
    node.timer = 0;
    node.phase = 0;
    node.state = 0;
    node.owner = 0;
    node.seed = -86065491;
    if (node.stats != null) {
      for (int i = 0; i < node.stats.length; i++) {
        node.stats[i] = 0;
      }
    }
    if (node.children != null) {
      for (int i = 0; i < node.children.length; i++) {
        node.children[i] = null;
      }
    }
    if (node.anim != null) {
      node.anim.reset();
    }
  }

  /**
   * Child slot 8, found through wrapIndex; setChild and clearChild use the same slot.
   */
  public final Unit getChild() {
    return children[(0 + wrapIndex(this.kind, 8))];
  }

  public final void setChild(Unit Unit) {
    children[(0 + wrapIndex(this.kind, 8))] = Unit;
  }

  private void clearChild() {
    children[(0 + wrapIndex(this.kind, 8))] = null;
  }

  /**
   * Calls markAwake only when the child exists, its state is 0 and its flag 134217728 is clear.
   */
  public final void processChild()
  {
    Unit node = getChild();
    if (node != null) {
      if (node.state == 0) {
        if (!node.hasFlag(134217728))
          node.markAwake();
      }
    }
  }

  /**
   * Runs processChild, then calls isPathBlocked(1) under the same conditions and discards the
   * result. The child slot is emptied afterwards even when no child was present.
   */
  public final void processChildLate()
  {
    processChild();
    Unit node = getChild();
    if (node != null)
      if (node.state == 0)
        if (!node.hasFlag(134217728))
          node.isPathBlocked(1);
    clearChild();
  }

  /**
   * Same as processChildLate but passes 2 to isPathBlocked.
   */
  public final void processChildAlt()
  {
    processChild();
    Unit node = getChild();
    if (node != null)
      if (node.state == 0)
        if (!node.hasFlag(134217728))
          node.isPathBlocked(2);
    clearChild();
  }

  /**
   * In mode 0, dx and dy are absolute coordinates; mode 2 offsets them from sprite, and any other
   * mode offsets them from the static unit. unit is read before the mode check, so it must be
   * non-null in every mode. The point becomes an 80 by 80 box in camera space: point (500, 300)
   * with camera (100, 0) gives a box from (360, 260). The result is true only when
   * Game.debugEnabled is set and Game.rectsIntersect reports overlap.
   */
  public static boolean isHit(int mode, Unit sprite, int dx, int dy)
  {
    int x1 = Unit.unit.posX + dx;
    int y1 = Unit.unit.posY + dy;

    if (mode == 0) {
      x1 = dx;
      y1 = dy;
    } else if (mode == 2) {
      x1 = sprite.posX + dx;
      y1 = sprite.posY + dy;
    }

    if ((Game.debugEnabled) &&
      (Game.rectsIntersect(Game.mode, Game.selection, x1 - 40 - cameraX, y1 - 40 - cameraY, 80, 80))) {
      return true;
    }

    return false;
  }

  public final Unit spawnAt(int x, int owner)
  {
    return spawnChild(posX, bounds[1], x, 4, owner);
  }

  /**
   * Acquires a type -6 unit with Game.frameData[4] as its layer, sets flag 32 and owner, and puts
   * it in child slot 8, replacing any previous child. Altitude is set after acquire because
   * recycle resets it to 0.
   */
  private Unit spawnChild(int x, int y, int w, int h, int owner)
  {
    Layer layer = Game.frameData[4];

    Unit child = acquire(-6, x, y, w, 0, layer);
    child.setFlag(32);
    child.owner = owner;
    children[(0 + wrapIndex(this.kind, 8))] = child;
    child.altitude = 500;
    return child;
  }

  /**
   * Vertical vectors return angleSteps when dy >= 0, otherwise angleDefault. Otherwise the slope
   * |dy| * 256 / |dx| is binary-searched against Game.sinAt over 0..angleSteps. For dx 4 and dy 2
   * the slope is 128. The angle is then mirrored through halfTurn for negative dx, and negated and
   * shifted by angleOffset for negative dy. |dy| must stay below 2^23 so that the shift does not
   * overflow.
   */
  private static int angleOf(int dx, int dy)
  {
    boolean flag1 = false;
    boolean flag2 = false;
    if (dx == 0) {
      if (dy >= 0) return Game.angleSteps;
      return Game.angleDefault;
    }
    if (dx < 0) {
      dx = -dx;
      flag1 = true;
    }
    if (dy < 0) {
      dy = -dy;
      flag2 = true;
    }
    int base;
    int angle = (dy << 8) / dx;

    int low = 0;
    int high = Game.angleSteps;

    // Binary search of the slope in the sine table.
    while (low + 1 < high) {
      int mid = low + high >> 1;
      int sinVal = Game.sinAt(mid);
      if (angle > sinVal)
        low = mid;
      else
        high = mid;
    }

    // Takes high only when the slope reaches its table value. Each later decrement applies only
    // when the slope falls between table entries.
    if (angle >= Game.sinAt(high)) {
      base = high;
    } else {
      base = low;
    }
    int result = base;
    if (flag1)
    {
      result = Game.halfTurn - base;
      if (angle != Game.sinAt(base)) result--;
    }
    if (flag2)
    {
      result = -result;
      if (angle != Game.sinAt(base)) result--;
      result += Game.angleOffset;
    }
    return result;
  }

  /**
   * x and y are len times the cosine table at angle and at angleSteps - angle, divided by 256, and
   * both are returned in the shared coordBuf.
   */
  private static int[] sinCos(int len, int angle)
  {
    int[] res = coordBuf;
    int x = len * Game.cosAt(angle) >> 8;
    int y = len * Game.cosAt(Game.angleSteps - angle) >> 8;
    res[0] = x;
    res[1] = y;
    return res;
  }

  private static int angleBetween(int x1, int y1, int x2, int y2)
  {
    return angleOf(x2 - x1, y2 - y1);
  }

  private static int fromFixed(int fixedVal)
  {
    // Values carry 8 fractional bits: toFixed(3) is 768 and fromFixed(768) is 3. The arithmetic
    // shift rounds down, so fromFixed(-1) is -1.
    return fixedVal >> 8;
  }

  private static int toFixed(int intVal)
  {
    return intVal << 8;
  }

  // Approximate length of (a, b) using shifts only.
  private static int hypotApprox(int a, int b)
  {
    if (a < 0) a = -a;
    if (b < 0) b = -b;

    int max = a < b ? b : a;
    int min = a < b ? a : b;
    // The shifts sum to 246*max + 102*min, then divide by 256, which is about 0.96*max + 0.40*min.
    // For (3, 4): (984 + 306) >> 8 = 5.
    return (max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1) >> 8;
  }

  /**
   * Rectangles are {left, top, right, bottom} with inclusive edges, so touching edges count as
   * overlap. A null array, or a rectangle collapsed to a single point, never overlaps.
   */
  private static boolean rectsOverlap(int[] r1, int[] r2) {
    if ((r1 == null) || (r2 == null)) {
      return false;
    }
    if (r1[0] > r2[2]) return false;
    if (r1[2] < r2[0]) return false;
    if (r1[1] > r2[3]) return false;
    if (r1[3] < r2[1]) return false;
    if ((r1[0] == r1[2]) && (r1[1] == r1[3])) return false;
    if ((r2[0] == r2[2]) && (r2[1] == r2[3])) return false;
    return true;
  }

  /**
   * Inclusive on all four edges; a null rect gives false.
   */
  private static boolean pointInRect(int px, int py, int[] rect) {
    if (rect == null) return false;
    if (px < rect[0]) return false;
    if (px > rect[2]) return false;
    if (py < rect[1]) return false;
    if (py > rect[3]) return false;
    return true;
  }

  /**
   * The visible area is 40000 by 24000 divided by zoomPercent, measured from the camera corner. At
   * zoomPercent 100 that is 400 by 240. zoomPercent must not be 0.
   */
  static boolean isOnScreen(int x, int y)
  {
    tmpRect[0] = cameraX;
    tmpRect[1] = cameraY;
    tmpRect[2] = (tmpRect[0] + 40000 / zoomPercent);
    tmpRect[3] = (tmpRect[1] + 24000 / zoomPercent);

    return pointInRect(x, y, tmpRect);
  }

  /**
   * Unlike acquire, create and createAndInit never touch the pools or counters; each new unit is
   * linked with insertByPriority(node, 1).
   */
  static Unit create(int kind, int[] params)
  {
    Unit node = new Unit();
    node.initialize(kind, params, null);
    insertByPriority(node, 1);
    return node;
  }

  private static Unit createAndInit(int kind, int[] params, Layer layer)
  {
    Unit node = new Unit();
    node.initialize(kind, params, layer);
    insertByPriority(node, 1);
    return node;
  }

  public final boolean hasFlag(int flag) {
    if ((flags & flag) != 0)
      return true;
    return false;
  }

  public final int setFlag(int flag) {
    flags |= flag;

    // Flags 8 and 134217728 also call handleEvent and return its result. Every other flag
    // returns 1.
    if (flag == 8)
      return handleEvent(7, flag, 0);
    if (flag == 134217728)
      return handleEvent(7, flag, 0);
    return 1;
  }

  public final void clearFlag(int flag) {
    // flag ^ 0xFFFFFFFF is the bitwise complement, so only the given bits are cleared;
    // clearExtraFlag does the same on effects.
    flags &= (flag ^ 0xFFFFFFFF);
  }

  public final boolean hasExtraFlag(int flag) {
    if ((effects & flag) != 0)
      return true;
    return false;
  }

  public final void setExtraFlag(int flag) {
    effects |= flag;
  }

  public final void clearExtraFlag(int flag) {
    effects &= (flag ^ 0xFFFFFFFF);
  }

  public final boolean isFacingLeft() {
    return hasFlag(1);
  }

  public final void setFacingLeft(boolean value) {
    if (value)
      setFlag(1);
    else
      clearFlag(1);
  }

  /**
   * Clears flag 1 when posX <= sprite.posX and sets it otherwise, so equal x leaves flag 1 clear.
   */
  private void faceTowards(Unit sprite)
  {
    if (posX <= sprite.posX)
      setFacingLeft(false);
    else
      setFacingLeft(true);
  }

  public final void setHidden(boolean value) {
    if (value)
      setFlag(256);
    else
      clearFlag(256);
  }

  public final boolean isActive() {
    return hasFlag(134217728);
  }

  /**
   * Sets flag 134217728 first, which runs handleEvent through setFlag, and then 268435456. Flag
   * 134217728 is also what acquire looks for when reusing pooled units.
   */
  public final void markDone() {
    setFlag(134217728);
    setFlag(268435456);
  }

  public final void setBlocked() {
    setFlag(512);
  }

  public final boolean isNotBlocked() {
    if (!hasFlag(512))
      return true;
    return false;
  }

  public final void highlight() {
    setFlag(16);
  }

  private void unhighlight() {
    clearFlag(16);
  }

  /**
   * Has no effect once flag 134217728 is set.
   */
  public final void markAwake() {
    if (!hasFlag(134217728))
      setFlag(1073741824);
  }

  /**
   * Health is at offset 0 of slot 2 and max health at offset 1.
   */
  public final int getHealth()
  {
    return stats[(0 + slotIndex(this.kind, 2))];
  }

  private void setHealth(int value) {
    stats[(0 + slotIndex(this.kind, 2))] = value;
  }

  /**
   * Adds delta and clamps the result to 0..getMaxHealth(). When -delta is under 20, the static
   * unit copies its health into stats[1], while any other unit sets Game.lastShake to -delta.
   * Larger hits set lastShake to a fifth: delta -50 gives 10.
   */
  private void damage(int delta) {
    int index = 0 + slotIndex(this.kind, 2);
    stats[index] += delta;

    if (stats[index] < 0) {
      stats[index] = 0;
    }
    if (stats[index] > getMaxHealth()) {
      stats[index] = getMaxHealth();
    }
    if (-delta < 20) {
      if (this == unit)
      {
        unit.stats[1] = unit.getHealth();
      }
      else Game.lastShake = (-delta);
    }
    else Game.lastShake = (-delta / 5);
  }

  public final int getMaxHealth()
  {
    return stats[(1 + slotIndex(this.kind, 2))];
  }

  /**
   * Also sets current health to the new maximum.
   */
  private void setMaxHealth(int value) {
    stats[(1 + slotIndex(this.kind, 2))] = value;
    setHealth(value);
  }

  private int getArmor() {
    return stats[(0 + slotIndex(this.kind, 3))];
  }

  private void setArmor(int value) {
    stats[(0 + slotIndex(this.kind, 3))] = value;
  }

  private int getLevel() {
    return stats[(0 + slotIndex(this.kind, 7))];
  }

  private void clearLevel(int unused) {
    stats[(0 + slotIndex(this.kind, 7))] = 0;
  }

  private void incrementLevel(int unused) {
    stats[(0 + slotIndex(this.kind, 7))]++;
  }

  private void setBounds(int left, int top, int right, int bottom) {
    stats[(0 + slotIndex(this.kind, 9))] = left;
    stats[(1 + slotIndex(this.kind, 9))] = top;
    stats[(2 + slotIndex(this.kind, 9))] = right;
    stats[(3 + slotIndex(this.kind, 9))] = bottom;
  }

  /**
   * With flag 1 set, left and right are negated and swapped: {-10, -20, 30, 0} is stored as {-30,
   * -20, 10, 0}.
   */
  private void setBoundsMirrored(int[] rect) {
    if (hasFlag(1))
      setBounds(-rect[2], rect[1], -rect[0], rect[3]);
    else
      setBounds(rect[0], rect[1], rect[2], rect[3]);
  }

  private int getLeft()
  {
    return stats[(0 + slotIndex(this.kind, 9))];
  }

  private int getTop()
  {
    return stats[(1 + slotIndex(this.kind, 9))];
  }

  private int getRight()
  {
    return stats[(2 + slotIndex(this.kind, 9))];
  }

  private int getBottom()
  {
    return stats[(3 + slotIndex(this.kind, 9))];
  }

  /**
   * Builds a world box from the slot 9 bounds around posX, posY, mirrored horizontally when flag 1
   * is set. With kind 6 and extra flag 32, the box is cut to run from posX to the far edge. For
   * example, posX 100 with bounds -10..30 gives 90..130, which is cut to 100..130.
   */
  private boolean hitsPoint(int x, int y)
  {
    tmpRect[0] = (posX + (isFacingLeft() ? -getRight() : getLeft()));
    tmpRect[1] = (posY + getTop());
    tmpRect[2] = (posX + (isFacingLeft() ? -getLeft() : getRight()));
    tmpRect[3] = (posY + getBottom());

    if ((kind == 6) && 
      (hasExtraFlag(32))) {
      tmpRect[0] = (posX + (isFacingLeft() ? -getRight() : 0));
      tmpRect[2] = (posX + (isFacingLeft() ? 0 : getRight()));
    }

    return pointInRect(x, y, tmpRect);
  }

  private int getCooldown()
  {
    return stats[(0 + slotIndex(this.kind, 10))];
  }

  private void setCooldown(int value) {
    stats[(0 + slotIndex(this.kind, 10))] = value;
  }

  /**
   * Slot 11 holds the offsets used by the getAbs* methods; unlike slot 9, they are never mirrored.
   */
  private void setBoundsArray(int[] array) {
    stats[(0 + slotIndex(this.kind, 11))] = array[0];
    stats[(1 + slotIndex(this.kind, 11))] = array[1];
    stats[(2 + slotIndex(this.kind, 11))] = array[2];
    stats[(3 + slotIndex(this.kind, 11))] = array[3];
  }

  private int getOffsetLeft() {
    return stats[(0 + slotIndex(this.kind, 11))];
  }

  private int getOffsetTop() {
    return stats[(1 + slotIndex(this.kind, 11))];
  }

  private int getOffsetRight() {
    return stats[(2 + slotIndex(this.kind, 11))];
  }

  private int getOffsetBottom() {
    return stats[(3 + slotIndex(this.kind, 11))];
  }

  private int getAbsLeft()
  {
    return posX + getOffsetLeft();
  }

  private int getAbsTop()
  {
    return posY + getOffsetTop();
  }

  private int getAbsRight()
  {
    return posX + getOffsetRight();
  }

  private int getAbsBottom()
  {
    return posY + getOffsetBottom();
  }

  /**
   * Tests this unit's slot 11 box against the sprite's position and the box it sweeps in one step.
   * tmpRect2 runs from posX, posY to that point plus velX and velY in 8.8 fixed point, ordered low
   * to high. For example, posX 50 with velX -768 spans x 47..50. If the sprite moves under one
   * unit per axis, tmpRect2 is a single point that rectsOverlap rejects, so only the point test
   * decides.
   */
  private boolean overlapsSprite(Unit sprite)
  {
    tmpRect[0] = getAbsLeft();
    tmpRect[1] = getAbsTop();
    tmpRect[2] = getAbsRight();
    tmpRect[3] = getAbsBottom();

    if (sprite.velX >= 0) {
      tmpRect2[0] = sprite.posX;
      tmpRect2[2] = (sprite.posX + (sprite.velX >> 8));
    } else {
      tmpRect2[2] = sprite.posX;
      tmpRect2[0] = (sprite.posX + (sprite.velX >> 8));
    }

    if (sprite.velY >= 0) {
      tmpRect2[1] = sprite.posY;
      tmpRect2[3] = (sprite.posY + (sprite.velY >> 8));
    } else {
      tmpRect2[3] = sprite.posY;
      tmpRect2[1] = (sprite.posY + (sprite.velY >> 8));
    }

    if ((!pointInRect(sprite.posX, sprite.posY, tmpRect)) && (!rectsOverlap(tmpRect, tmpRect2))) return false;

    return true;
  }

  private boolean containsPoint(int x, int y)
  {
    tmpRect[0] = getAbsLeft();
    tmpRect[1] = getAbsTop();
    tmpRect[2] = getAbsRight();
    tmpRect[3] = getAbsBottom();
    return pointInRect(x, y, tmpRect);
  }

  /**
   * Reads child slot wrapIndex(kind, offset + 4), the same slot that spawnSubChild fills for that
   * offset.
   */
  private Unit getChildAt(int offset) {
    return children[(0 + wrapIndex(kind, offset + 4))];
  }

  /**
   * Acquires a type -3 unit with Game.frameData[frame] as its layer. Altitude is set to 500 only
   * after acquire, since recycle resets it to 0.
   */
  private Unit spawnSubChild(int x, int y, int frame, int width, int offset) {
    Unit child = acquire(-3, x, y, width, 0, Game.frameData[frame]);
    children[(0 + wrapIndex(kind, offset + 4))] = child;
    child.altitude = 500;
    return child;
  }

  /**
   * Acquires a type -2 unit with the caller's altitude. counter is cleared here because recycle
   * leaves it unchanged.
   */
  private static Unit acquireAt(int w, int x, int y, int altitude, Layer frame) {
    Unit node = acquire(-2, x, y, w, 0, frame);
    node.altitude = altitude;
    node.counter = 0;
    return node;
  }
}
