/**
 * Holds game entities in two doubly linked lists per slot, an update list ordered by kind priority
 * and a render list ordered by a depth key, and drives both each frame. updateActors filters slot
 * 1's update list into null-terminated arrays, places an edge indicator child for qualifying
 * off-view units on boss levels, then ticks or unlinks the units of all four slots by their ammo
 * bit flags. rebuildRenderLists refills slot 1's render list with units inside a visibility box,
 * then sends each render-listed unit its draw event. Unlinking takes a unit out of both lists at
 * once and sets its removed bit; initialize sets a new unit's position, tables and sprite from a
 * values array.
 */
final class Unit implements Drawable, Updatable, ArrayLengths {
	static Unit[] playerSlots = new Unit[4]; // update lists
	private static Unit[] pool = new Unit[4]; // render lists, sorted by depth
	private static int[][] blockerPositions = new int[10][2];
	public int flags;
	public int state;
	public int phase;
	public int timer;
	public int counter;
	private static int[] scratch = new int[150];
	private static int enemyCount;
	private static int spawnCursor;
	private static int spawnTotal;
	public static int scrollX;
	public static int scrollY;
	private static int dragOffset = 0;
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
	static int shakeOffset;
	private static int frameRateScale = 256;
	private static int frameTime;
	static Unit player;
	static Unit activeViewport;
	private static int[] boundsA = new int[4];
	private static int[] boundsA2 = new int[4];
	private static int[] boundsB = new int[4];
	/**
	 * Rebuilt by updateActors from slot 1's update list and ended by a null, so it holds at most
	 * 249 units; allUnits, enemies and hazardActors follow the same rule with 95, 95 and 63.
	 */
	private static Unit[] allUnits2 = new Unit[250];
	private static Unit[] enemies = new Unit[96];
	static Unit[] allUnits = new Unit[96];
	private static Unit[] hazardActors = new Unit[64];
	private static Unit[][] layers = new Unit[11][];
	private static int actorCount = 0;
	private static int actorSeq = 0;
	private static int[] damageTable = new int[4];
	private static int[] limitWidths = {225, 225, 225};
	private static int[] laneOffsets = {59, 167, 275};
	private static short[] pathOffsets = {-95, 0, 170, 0, -37, 66, -93, -89, 181, -52, 300, 46, -230, 57, 166, 55};
	private static int minYOffset = -20;
	private static int currentScreen = -100;
	private static int[] rowWidths = {225, 225};
	private static int[] offsetsA = {80, 240};
	private static int leftBound = 170;
	private static int topBound = 60;
	private static int gutter = 30;
	private static int margin = 20;
	private static int rightBound = 160;
	private static int stepSize = 5;
	private static int minOffset = -30;
	private static int halfWidth = 150;
	private static int halfHeight = 40;
	Unit target; // next unit in the update list
	Unit owner; // previous unit in the update list
	private Unit owner2; // next unit in the render list
	private Unit lastTarget; // previous unit in the render list
	int kind;
	int levelId;
	int x;
	int y;
	private int altitude;
	/**
	 * Position in fixed point with 8 fractional bits: x = 10 gives subX = 2560.
	 */
	private int subX;
	private int subY;
	int velX;
	int velY;
	private int goalX;
	int accel;
	int accelY;
	private int goalY;
	int prevX;
	int prevY;
	private int angleAccum;
	private int stepX;
	int seed = -86065491;
	private int stepY;
	int ammo;
	int attrBits;
	int[] stats;
	private int[] bounds;
	Unit[] children;
	Animation controller;
	int[] params;
	boolean[] flags2 = new boolean[8];
	boolean[] flags3 = new boolean[8];
	private static int tickCount = 0;
	private static int frameTick = 0;
	private static int[] pendingEvents = null;
	private static int lastSpawn = 0;
	private static int[] triggerList = null;
	static int[] cosTable = null;
	private static Unit cameraTarget = null;
	private static int ammoDelta;
	private static int dragY;
	private static int joyAction;
	private static int targetYMin;
	private static int[] clipX = {20, 30, 40, 35, 36, 10};
	static int zoomPercent = 100;
	private static int spawnTimer;
	private static boolean autoRepeat;
	private static int comboCounter = 1;
	private static int comboTimer = 1 + 1;
	/**
	 * Each field in this chain reads the one declared just above it, which static initialization
	 * in text order has already set: comboTimer 2, livesLeft 3, baseY 4 and so on up to
	 * screenDepth 10.
	 */
	private static int livesLeft = comboTimer + 1;
	private static int baseY = livesLeft + 1;
	private static int bonus = baseY + 1;
	public static int baseY2 = bonus + 1;
	public static int screenWidth3 = baseY2 + 1;
	private static int screenLeft = screenWidth3 + 1;
	private static int screenBottom = screenLeft + 1;
	private static int screenDepth = screenBottom + 1;
	private static int dialogState;
	private static int gameMode;
	static boolean debugDraw;
	static boolean debug;
	private static boolean fireHeld;
	static boolean isAttacking;
	static boolean active;
	private static boolean cameraLocked;
	static boolean paused2;
	static boolean autoFire;
	static long startTime;
	private static byte[] saveBuffer = new byte[3];
	private static int commandCount;
	static int damageBonus;
	static int bonusLevel;
	static int[] bulletXs;
	static int[] angleTable;
	/**
	 * margin is 20 here, so the limit is 20 << 8 = 5120.
	 */
	private static int angleLimit = margin << 8;
	private static byte mode;
	public static boolean debugMode2 = false;
	static int aimAngle = -1;
	static int lastLevelB = -1;
	static int[] soundIds;
	static int[] animSteps;
	static int[] enemyDamage;
	static int[] hitCooldowns;
	static int[] delayTable;
	static int[] hitTable;
	static int[] costs;
	static int[] sortYs;
	static int[] sortZs;
	static int[] sortIds;
	private static int activeBullet = 0;
	private static int[] rawBuffer = new int[3];
	public static final int[] frameOffsets = {5, 7, 23, 25};
	private static int initialHeight;
	/**
	 * These copy fields declared earlier: initialX 60, initialY 30, initialWidth 170.
	 */
	private static int initialX = topBound;
	private static int initialY = gutter;
	private static int initialWidth = leftBound;
	public static final int[] attackTypes = {-1, 8, -1, -1, 10, -1, 15, -1, -1, 7, 17, 9, -1, -1, 14, 18, 20, 12, -1, -1, -1, -1, 27, -1, -1};
	private static int menuTop;
	private static int menuBottom;
	/**
	 * With halfHeight 40 and halfWidth 150 this gives boxX -20, boxY 150 and boxW 20.
	 */
	private static int boxX = -(halfHeight >> 1);
	private static int boxY = halfWidth;
	private static int boxW = halfHeight >> 1;
	private static int menuIndex = -1;
	private static double scaleFactor = -5.0;
	private static boolean drawEnabled = false;
	public static final int[] animIndexes = {-1};
	public static byte[] spriteData = new byte[64];
	public static Unit focusUnit = null;
	private static boolean hintShown;
	public static int[][] attackTable;
	private static int attackCount = 0;
	public static int[] levelStats;
	private static int[] upgradeCosts = {1, 50, 75, 125};
	private static int[] upgradeLimits = {1, 75, 100, 125};
	public static int activeSlot;
	private static int hintIndex;
	private static int spawnRangeX = 37;
	private static int spawnRangeY = 50;
	public static final int[] sheetIndexes = {-1, -1, -1, -1, 18, 23, -1, 24, -1, 25, 7, 6, -1, 5, 20, -1, -1, -1};

	static {
		int[] panelX = {277, 553, 553, 187, 187, 400, 603};
		int[] panelY = {375, 435, 435, 150, 150, 150, 355};
		int[] panelFlags = {1, 0, 0, 1, 1, 1, 0};
		int[] clipBuffer = {205, 205, 205};
		int[] pivotY = {95, 200, 315};
		int[] offsetsB = {80, 240};
		String[] labels = {"MAIN MENU", "LEVEL SELECT"};
		int[] upgradeStats = {1, 25, 25, 25};
	}

	static void updateActors() {
		int sc = 0;
		int scE = 0;
		int scE2 = 0;
		int scE3 = 0;
		if (isBossLevel()) {
			// This pass reads allUnits2 as built by the previous call, before the lists below are
			// rebuilt.
			// The list ends at its first null; entries past it are stale.
			for (int st = 0; st < allUnits2.length && allUnits2[st] != null; ++st) {
				// Kind 21 qualifies when mobile, without status 4 and outside the camera view
				// padded by 20, or by 100 below; the view is 40000/zoomPercent by
				// 24000/zoomPercent, 400 by 240 at zoom 100. By operator precedence kind 28
				// qualifies with status 1 and state 7, or with state 0 on its own.
				if (allUnits2[st] != null && ((allUnits2[st].kind == 21 && allUnits2[st].isMobile() && !allUnits2[st].hasStatus(4) && (allUnits2[st].x > cameraX + 40000 / zoomPercent + 20 || allUnits2[st].x < cameraX - 20 || allUnits2[st].y < cameraY - 20 || allUnits2[st].y > cameraY + 24000 / zoomPercent + 100)) ||
						(allUnits2[st].kind == 28 && (allUnits2[st].hasStatus(1) && allUnits2[st].state == 7 || allUnits2[st].state == 0)))) {
					Unit e = allUnits2[st];
					Unit U = player;
					int pX = U.x;
					int pY = U.y;
					int radius = 5;
					int loopCount = 4;
					int bx = e.x, by = e.y;

					// screen area, inset by the spawn margins
					int[] zone = boundsB;
					// At zoom 100 the zone starts 37 right of cameraX plus Game.halfTurn and 50
					// below cameraY, and ends 37 plus Game.quarterTurn short of the view's right
					// edge and 50 short of its bottom.
					zone[0] = cameraX + spawnRangeX * 100 / zoomPercent + Game.halfTurn;
					zone[1] = cameraY + spawnRangeY * 100 / zoomPercent;
					zone[2] = cameraX + 40000 / zoomPercent - spawnRangeX * 100 / zoomPercent - Game.quarterTurn;
					zone[3] = cameraY + 24000 / zoomPercent - spawnRangeY * 100 / zoomPercent;

					// bx and by become a point one unit inside the zone past the edge the unit
					// lies beyond; a coordinate already inside keeps its value.
					if (e.x < zone[0]) {
						bx = zone[0] + 1;
					} else if (e.x > zone[2]) {
						bx = zone[2] - 1;
					}
					if (e.y < zone[1]) {
						by = zone[1] + 1;
					} else if (e.y > zone[3]) {
						by = zone[3] - 1;
					}

					// boundsA2 serves as scratch for the segment here; rebuildRenderLists later
					// overwrites it with its visibility box.
					int[] line = boundsA2;
					line[0] = e.x;
					line[1] = e.y;
					line[2] = bx;
					line[3] = by;

					// does the line from the unit to its clamped position cross an edge of the zone?
					if (Game.segmentsIntersect(line[0], line[1], line[2], line[3], zone[0], zone[1], zone[0], zone[3]) == 1 ||
							Game.segmentsIntersect(line[0], line[1], line[2], line[3], zone[2], zone[1], zone[2], zone[3]) == 1 ||
							Game.segmentsIntersect(line[0], line[1], line[2], line[3], zone[0], zone[1], zone[2], zone[1]) == 1 ||
							Game.segmentsIntersect(line[0], line[1], line[2], line[3], zone[0], zone[3], zone[2], zone[3]) == 1) {

						// The indicator starts at Game.anchorX/anchorY and is shifted along x by
						// the angle to the unit: angle 0 adds halfTurn and a half turn subtracts
						// it; within each quarter-turn range the shift uses twice the angle's
						// offset in that range, and an angle of exactly a quarter or three-quarter
						// turn matches no branch and leaves bx2 unchanged.
						int bx2 = Game.anchorX;
						int by2 = Game.anchorY;
						int fAn = angleBetween(bx2, by2, e.x, e.y);
						if (fAn == 0) {
							bx2 += Game.halfTurn;
						} else if (fAn == Game.halfTurn) {
							bx2 -= Game.halfTurn;
						} else if (fAn > 0 && fAn < Game.quarterTurn) {
							bx2 += Game.halfTurn - (fAn << 1);
						} else if (fAn > Game.quarterTurn && fAn < Game.halfTurn) {
							bx2 -= fAn - Game.quarterTurn << 1;
						} else if (fAn > Game.halfTurn && fAn < Game.threeQuarterTurn) {
							bx2 += (fAn - Game.halfTurn << 1) - Game.halfTurn;
						} else if (fAn > Game.threeQuarterTurn && fAn < Game.fullTurn) {
							bx2 += fAn - Game.threeQuarterTurn << 1;
						}
						Unit eE;
						// Child slot 2 is reused, moved and woken when present without flag
						// 134217728; otherwise a new sub-child is spawned. Either way the angle is
						// kept in its stats[0].
						if ((eE = e.getChildAt(2)) != null && !eE.hasFlag(134217728)) {
							eE.setPosition(bx2, by2);
							eE.markAwake();
							eE.stats[0] = fAn;
						} else {
							eE = e.spawnSubChild(bx2, by2, 4, 5, 2);
							eE.stats[0] = fAn;
						}
					}
				}
			}
		}

		// A unit enters allUnits2 when its ammo has none of bits 0x8, 0x8000000 and 0x20000000 and
		// its kind is below 500 and not 3, 7, 8, 9, 14 or 22; allUnits further needs canAct,
		// enemies kind 16 and hazardActors kind 24.
		for (Unit e = playerSlots[1]; e != null; e = e.target) {
			if ((e.ammo & 0x8) == 0 && (e.ammo & 0x8000000) == 0 && (e.ammo & 0x20000000) == 0) {
				if (e.kind < 500 && e.kind != 22 && e.kind != 14 && e.kind != 7 && e.kind != 8 && e.kind != 9 && e.kind != 3) {
					allUnits2[sc++] = e;
					if (e.canAct()) {
						allUnits[scE++] = e;
					}
					if (e.kind == 16) {
						enemies[scE2++] = e;
					}
					if (e.kind == 24) {
						hazardActors[scE3++] = e;
					}
				}
			}
			// prevX and prevY are copied for every unit in the list, filtered or not, before the
			// ticks further down in this method.
			e.prevX = e.x;
			e.prevY = e.y;
		}
		allUnits2[sc] = null;
		allUnits[scE] = null;
		enemies[scE2] = null;
		hazardActors[scE3] = null;

		// Unlike the filter pass above, all four slots are ticked here.
		for (int i = 0; i < 4; ++i) {
			Unit e = playerSlots[i];
			while (e != null) {
				// Units with a removed bit are not ticked; those also carrying 0x1000000 are
				// unlinked through the slot 1 lists.
				if ((e.ammo & 0x8) != 0 || (e.ammo & 0x8000000) != 0) {
					// The next unit is saved first, as unlinking clears the link.
					Unit next = e.target;
					if ((e.ammo & 0x1000000) != 0) {
						e.unlinkFromLists(1);
					}
					e = next;
				} else {
					// The successor is read before ticking, so the walk can go on even when this
					// unit is unlinked below.
					Unit u = e.target;
					// Bit 0x100 makes the unit visible and sends event 11 in place of the normal
					// refresh.
					if ((e.ammo & 0x100) != 0) {
						e.setHidden(false);
						e.handleEvent(11, -1, -1);
					} else {
						e.refresh();
					}
					// With bit 0x20000000, a set 0x40000000 is cleared; otherwise
					// setFlag(134217728) is called and a nonzero result unlinks the unit.
					if ((e.ammo & 0x20000000) != 0) {
						if ((e.ammo & 0x40000000) != 0) {
							e.clearFlag(1073741824);
						} else if (0 != e.setFlag(134217728)) {
							e.unlinkFromLists(1);
						}
					}
					e = u;
				}
			}
		}
		// Event 12 goes to the active viewport only when the player's flags equal 262144 exactly.
		if (activeViewport != null && player.flags == 262144) {
			activeViewport.handleEvent(12, -1, -1);
		}
	}

	/**
	 * Keeps the render list at pool[1] ascending by key; the unit goes before the first unit whose
	 * key is not smaller, so among equal keys the newest comes first. Example: altitude 70, y 100,
	 * x 50 gives 73400320 + 102400 + 50 = 73502770. With x and y from 0 to 1023 the key orders by
	 * altitude, then y, then x; larger or negative values carry into the higher fields.
	 */
	private static void insertSorted(Unit unit, int index) {
		int fKind = (unit.altitude << 20) + (unit.y << 10) + unit.x;
		Unit prev = null, next = pool[1];
		while (next != null && fKind > (next.altitude << 20) + (next.y << 10) + next.x) {
			prev = next;
			next = next.owner2;
		}
		unit.lastTarget = prev;
		unit.owner2 = next;
		if (prev == null) {
			pool[1] = unit;
		} else {
			prev.owner2 = unit;
		}
		if (next != null) {
			next.lastTarget = unit;
		}
	}

	static void rebuildRenderLists() {
		int i = 1;
		// This drops slot 1's old render list without resetting its units' links; insertSorted
		// overwrites owner2 and lastTarget for each unit put back.
		pool[i] = null;
		for (Unit e = playerSlots[i]; e != null; e = e.target) {
			// Units with 0x10000000 or a removed bit stay out of the render list, and
			// clearFlag(0x10000000) is called on them.
			if ((e.ammo & 0x10000000) != 0 || (e.ammo & 0x8) != 0 || (e.ammo & 0x8000000) != 0) {
				e.clearFlag(0x10000000);
			} else {
				// By precedence the last group reads (kind -4 and flags 8) or flags 11 or kind 501
				// and up or kind -2. Bit 0x10 always hides; while the player's attrBits has 0x800,
				// only grounded units and that group stay drawable.
				if ((e.ammo & 0x10) == 0 && ((player.attrBits & 0x800) == 0 || e.isGrounded() || (e.kind == -4 && e.flags == 8 || e.flags == 11 || e.kind >= 501 || e.kind == -2))) {
					// These kind and param combinations are inserted with no visibility box test.
					if (e.kind == 21 && e.params[6] == 0 && e.params[3] == 0) {
						insertSorted(e, i);
					} else {
						if (e.kind == 14 && e.params[6] == 15 && e.params[3] == 4) {
							insertSorted(e, i);
						} else {
							if (e.kind == 22 && e.params[6] == 9 && e.params[3] == 34) {
								insertSorted(e, i);
							} else if (e.kind == 44 && (e.levelId == 2021 || e.levelId == 2027) && Game.currentLevel == 7) {
								insertSorted(e, i);
							} else {

								// visible area the unit must lie in to be drawn
								if (e.altitude > 20 && e.kind != 502 && e.kind != 504 && e.kind != 503) {
									if (e.altitude < 30) {
										if (e.controller.source == Game.spriteLayers[25]) {
											boundsA2[0] = cameraX - 40000 / zoomPercent * 3 / 2;
											boundsA2[1] = cameraY - 24000 / zoomPercent / 4;
											boundsA2[2] = cameraX + 40000 / zoomPercent + 40000 / zoomPercent * 3 / 2;
											boundsA2[3] = cameraY + 24000 / zoomPercent * 9 / 4;
										} else {
											// Otherwise the box is the first viewport's 400 by 240
											// area, from column 13 and viewportY(0), widened by
											// 100 on each side and 60 above and below.
											boundsA2[0] = Animation.viewports[0][13] - 100;
											boundsA2[1] = Animation.viewportY(0) - 60;
											boundsA2[2] = Animation.viewports[0][13] + 400 + 100;
											boundsA2[3] = Animation.viewportY(0) + 240 + 60;
										}
									} else {
										// From altitude 30 up, kinds 24 and 42 get half a screen
										// of margin sideways and a quarter vertically; other kinds
										// a quarter on every side.
										if (e.kind == 24 || e.kind == 42) {
											boundsA2[0] = cameraX - 40000 / zoomPercent / 2;
											boundsA2[1] = cameraY - 24000 / zoomPercent / 4;
											boundsA2[2] = cameraX + 40000 / zoomPercent + 40000 / zoomPercent / 2;
											boundsA2[3] = cameraY + 24000 / zoomPercent + 24000 / zoomPercent / 4;
										} else {
											boundsA2[0] = cameraX - 40000 / zoomPercent / 4;
											boundsA2[1] = cameraY - 24000 / zoomPercent / 4;
											boundsA2[2] = cameraX + 40000 / zoomPercent + 40000 / zoomPercent / 4;
											boundsA2[3] = cameraY + 24000 / zoomPercent + 24000 / zoomPercent / 4;
										}
									}
								} else {
									// Units at altitude 20 or lower, and kinds 502 to 504, are
									// tested against a fixed 0 to 400 by 0 to 240 box that ignores
									// the camera.
									boundsA2[0] = 0;
									boundsA2[1] = 0;
									boundsA2[2] = 400;
									boundsA2[3] = 240;
								}

								// Edges count as inside; units outside the box get markHidden(e,
								// 256) instead of insertion.
								boolean jK = boundsA2 != null && (e.x >= boundsA2[0] && e.x <= boundsA2[2] && e.y >= boundsA2[1] && e.y <= boundsA2[3]);
								if (jK) {
									e.lastTarget = null;
									e.owner2 = null;
									insertSorted(e, i);
								} else {
									markHidden(e, 256);
								}
							}
						}
					}
				} else {
					markHidden(e, 256);
				}
			}
		}
		// Every slot's render list is walked, though only slot 1's is rebuilt above.
		for (int slot = 0; slot < 4; ++slot) {
			for (Unit e = pool[slot]; e != null; e = e.owner2) {
				if (e.controller != null) {
					// The low three bits of ammo pick the draw layer, 0 to 7.
					e.controller.drawLayer = e.ammo & 7;
				}
				// A return of -1 from event 1 makes fallbackUpdate run.
				if (-1 == e.handleEvent(1, -1, -1)) {
					e.fallbackUpdate();
				}
				// Each drawn kind 505 unit lowers the player's stats[15] by 10 while status
				// 1048576 is set; at zero or below the status is cleared and the value clamped to
				// 0. Example: 25 goes to 15, 5, then -5, stored as 0. Without the status a
				// positive value stays as is.
				if (e.kind == 505 && player.stats[15] != 0) {
					int charge = player.stats[15];
					if (player.hasStatus(1048576)) {
						charge -= 10;
					}
					if (charge <= 0) {
						player.clearStatus(1048576);
						charge = 0;
					}
					player.stats[15] = charge;
				}
			}
		}
	}

	/**
	 * Each unlink removes the current head and moves its successor up, so each loop ends once that
	 * list is empty; every unit removed is sent event 9 and gets the removed bit.
	 */
	static void clearLists() {
		for (int i = 0; i < 4; ++i) {
			int index = i;
			while (playerSlots[index] != null) {
				Unit temp = playerSlots[index];
				temp.unlinkFromLists(index);
			}
			while (pool[index] != null) {
				Unit temp = pool[index];
				temp.unlinkFromLists(index);
			}
		}
	}

	/**
	 * Keeps the update list ascending by getPriority, with a new unit placed before units of equal
	 * priority. Example: kind 0 (100) inserted into kinds 500, 7, 12 (10, 20, 200) lands between
	 * kind 7 and kind 12.
	 */
	private static void insertByPriority(Unit unit, int index) {
		Unit prev = null, next = playerSlots[index];
		while (next != null && unit.getPriority() > next.getPriority()) {
			prev = next;
			next = next.target;
		}
		unit.owner = prev;
		unit.target = next;
		if (prev == null) playerSlots[index] = unit; else prev.target = unit;
		if (next != null) next.owner = unit;
	}

	/**
	 * Lower values tick earlier: kind 500 first, then 503 and 504, then 7, the player kind 0,
	 * other kinds at 200, and kind 8 last at 899.
	 */
	private int getPriority() {
		switch (kind) {
			case 500: return 10;
			case 7:  return 20;
			case 503:
			case 504: return 15;
			case 0:   return 100;
			case 8:   return 899;
			default:  return 200;
		}
	}

	/**
	 * Removes the unit from the slot 1 lists only.
	 */
	final void detach() { unlinkFromLists(1); }

	/**
	 * Event 9 is sent while the unit is still linked. Units with flag 536870912 and levelId below
	 * -3000 lower actorCount. A unit without a predecessor is treated as the head of the lists at
	 * index and replaced there by its successor, so index must match the unit's slot. Both link
	 * pairs are cleared after splicing.
	 */
	private void unlinkFromLists(int index) {
		handleEvent(9, 0, 0);
		if (hasFlag(536870912) && levelId < -3000) --actorCount;
		ammo |= 0x8000000;
		if (owner != null) owner.target = target; else playerSlots[index] = target;
		if (target != null) target.owner = owner;
		target = null;
		owner = null;
		if (lastTarget != null) lastTarget.owner2 = owner2; else pool[index] = owner2;
		if (owner2 != null) owner2.lastTarget = lastTarget;
		owner2 = null;
		lastTarget = null;
	}

	/**
	 * Negative ids never match; only slot 1's update list is searched, and the first match in
	 * priority order is returned.
	 */
	public static Unit findById(int levelId) {
		if (levelId < 0)
			return null;
		for (Unit unit = playerSlots[1]; unit != null; unit = unit.target) {
			if (unit.levelId == levelId)
				return unit;
		}
		return null;
	}

	/**
	 * values holds levelId, x, y, the starting frame, ammo bits and attrBits at indexes 0 to 5,
	 * and is kept as params, so later reads of params[3], [6] and [7] see the same array.
	 */
	private void initialize(int kind, int[] values, Layer layer) {
		Layer layer2;

		this.kind = kind;
		levelId = values[0];
		x = values[1];
		prevX = x;
		y = values[2];
		prevY = y;
		subX = x << 8;
		subY = y << 8;
		// ammo and attrBits are assigned after reset, so reset cannot overwrite them.
		reset();
		ammo = values[4];
		attrBits = values[5];
		altitude = 70;
		params = values;
		bounds = new int[4];
		// Arrays are allocated only for positive counts, so children and stats stay null for kinds
		// without slots.
		int childCount = childSlots(kind, 13);
		int statCount = statSlots(kind, 13);
		if (childCount > 0) {
			children = new Unit[childCount];
		}
		if (statCount > 0) {
			stats = new int[statCount];
		}
		layer2 = layer;
		// Without a given layer, kinds 0 to 499 take a sprite from KIND_SPRITES, which kinds 12,
		// 14, 16 and 22 replace from a table indexed by params. Example: kind 14 with params[6] =
		// 1 gives attackTypes[1] = 8, while a -1 entry keeps the default. animIndexes holds only
		// -1, so kind 12 needs params[7] = 0 and gets no sprite.
		if (layer2 == null && kind > -1 && kind < 500) {
			int spriteId = Drawable.KIND_SPRITES[kind];

			switch (kind) {
				case 12: {
					spriteId = animIndexes[params[7]];
					break;
				}
				case 14: {
					if (attackTypes[params[6]] != -1)
						spriteId = attackTypes[params[6]];
					break;
				}
				case 16: {
					// frameOffsets has four entries, so params[6] must be 0 to 3.
					spriteId = frameOffsets[params[6]];
					break;
				}
				case 22: {
					spriteId = sheetIndexes[params[6]];
					break;
				}
			}
			// A sprite id of -1 leaves layer2 null, and the unit gets no Animation controller.
			if (spriteId != -1) {
				layer2 = Game.spriteLayers[spriteId];
			}
		}
		if (layer2 != null) {
			controller = new Animation(layer2, x, y);
			if (controller != null) {
				stopAt(values[3]);
				// Kind -2 starting at frame 4 switches playback to mode 1.
				if (kind == -2 && values[3] == 4) {
					controller.playMode = 1;
				}
			}
		}
		encodeSave();

		switch (kind) {
			case -2: {
				applyZoom(getFrame(), -1);
				break;
			}
			case 0: {
				// The most recently initialized kind 0 unit becomes the shared player.
				player = this;
				break;
			}
		}
		if (kind > -1 && kind < 500) {
			moveTo(-1, -1);
		}
	}

	/**
	 * While Game.modeFlags[2] is set only kind 0 and kind 500 get event 0; otherwise every
	 * refreshed unit does.
	 */
	final void refresh() {
		if (Game.modeFlags[2]) {
			if (kind == 0 || kind == 500) {
				handleEvent(0, -1, -1);
			}
		} else {
			handleEvent(0, -1, -1);
		}
	}

}
