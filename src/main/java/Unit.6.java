/**
 * Unit holds per-object position, velocity, kind and child links, plus many static fields that all
 * instances share for camera, input, selection and aiming state. Per frame, updateMovement turns
 * held keys, or the aimAngle and lastLevelB that updateTarget derives from the pointer, into
 * velX/velY through sinCos, sets facing and the shared screenBottom/screenDepth offsets, then
 * calls isPathBlocked with a code. updateTargets keeps up to three remembered targets in children
 * slots, dropping stale ones and rescanning allUnits, enemies and allUnits2 with facing flipped as
 * a second try. notifyNeighbors sends one message to every unit that hitsPoint or canReach
 * selects. The static helpers dereference Unit.player, so it must be set before they run.
 */
final class Unit implements Drawable, Updatable, ArrayLengths {

	static Unit[] playerSlots = new Unit[4];
	private static Unit[] pool = new Unit[4];
	private static int[] scratch = new int[150];
	private static int frameCounter, frameLimit;
	public static int scrollX, scrollY;
	private static int dragOffset = 0;
	static Unit selected = null;
	private static int engageTarget;
	private static boolean paused;
	static int cameraX, cameraY;
	static Unit player;
	private static Unit[] allUnits2 = new Unit[250];
	private static Unit[] enemies = new Unit[96];
	/**
	 * Scans of allUnits and enemies stop at the first null, so live entries must stay contiguous
	 * from index 0.
	 */
	static Unit[] allUnits = new Unit[96];
	private static Unit[][] layers = new Unit[11][];
	/**
	 * Read as eight (dx, dy) pairs at indices 2n and 2n+1 for n from 0 to 7, so it needs at least
	 * 16 entries.
	 */
	private static short[] pathOffsets;
	private static int leftBound;

	Unit target, owner;
	private Unit owner2, lastTarget;
	int kind;
	int posX, posY;
	private int altitude;
	int velX, velY;
	int ammo;
	Unit[] children;
	Animation controller;

	private static int[] clipX;
	static int zoomPercent;
	private static int dialogState;
	private static boolean paused2;
	/**
	 * unitSlot, enemySlot and objectSlot index into children, so children must be longer than the
	 * largest of them.
	 */
	private static int unitSlot;
	private static int enemySlot;
	private static int objectSlot;
	private static int screenBottom;
	private static int screenDepth;
	static boolean debugDraw;
	static boolean debug;
	private static boolean autoRepeat;
	static boolean soundOn;
	private static boolean fireHeld;
	static boolean isAttacking;
	static boolean active;
	static long startTime;
	private static byte[] saveBuffer;
	static int[] angleTable;
	/**
	 * Bitmask of the eight offsets pickTile has already handed out; bit n set means offset n is
	 * taken.
	 */
	private static byte mode;
	static int aimAngle;
	static int lastLevelB;
	static int[] valueTable;
	static int[] offsetTable;
	static int[] indexTable;
	private static boolean locked;
	public static byte[] byteData;

	/**
	 * Phase 0 sets altitude and refreshes the view, phase 1 draws; both return 1, and any other
	 * value, or the kind 503 break in phase 1, returns -1.
	 */
	private int updateState2 (int display)
	{
		switch (display)
		{
		case 0:

			// kind must be 501 or more and clipX must cover kind - 501.
			altitude = Unit.clipX[kind - 501];
			
			// For kind 504 the zoom is capped at dialogState while paused2 is set, and raised to
			// 100 while it is clear; e.g. zoomPercent 150 with dialogState 120 and paused2 set
			// becomes 120.
			if (kind == 504)
				if (Unit.zoomPercent > Unit.dialogState && Unit.paused2)
					Unit.zoomPercent = Unit.dialogState;
				else if (Unit.zoomPercent < 100 && !Unit.paused2)
					Unit.zoomPercent = 100;

			Game.refreshView();
		return 1;

		case 1:
			Game.drawEnabled = false;

			if (Unit.player.hasExtraFlag (0x800))
			{
				// With player extra flag 0x800 the whole 400x240 screen is painted black and a
				// full redraw is requested in place of drawing the animation.
				Game.setClip (Game.graphics, 0, 0, 400, 240, true);
				Game.graphics.setColor (0x000000);
				Game.fillRect (Game.graphics, 0, 0, 400, 240, true); //fill up the screen
				Game.fullRedraw = true;
				Game.drawEnabled = true;
			}
			else
			{
				// break leaves the switch, so this path returns -1 rather than 1.
				if (kind == 503) break;
				// The current clip is saved so it can be restored after drawing with a scaled
				// clip.
				int left = Game.getClipX(Game.graphics, true), top = Game.getClipY(Game.graphics, true), width = Game.getClipWidth(Game.graphics, true), height = Game.getClipHeight(Game.graphics, true);

				if (kind == 501)
				{
					Animation.cameraX = 100;
				}
				else
				{
					//zooming
					if (Unit.zoomPercent <= 100)
					{
						// View size scales inversely with zoom: at zoomPercent 50 it becomes
						// 40000/50 = 800 by 24000/50 = 480, and at 100 it is 400 by 240, the
						// defaults restored below.
						Layer.viewWidth = 4 * 10000 / Unit.zoomPercent;
						Layer.viewHeight = 3 * 8000 / Unit.zoomPercent;
					}
					Animation.cameraX = Unit.zoomPercent;
				}

				// The clip is widened by 100/cameraX so the scaled drawing fills the screen; at
				// cameraX 50 a 400-wide clip becomes 800.
				if (Unit.zoomPercent <= 100)
					Game.setClip (Game.graphics, 0, 0, (width * 100) / Animation.cameraX, (height * 100) / Animation.cameraX, true);

				Animation.prepare (kind - 501 + 0, cameraX, cameraY);
				Animation.draw (Game.graphics, 0, 0, kind - 501 + 0);

				// View size returns to the 400x240 defaults so later drawing is not affected by
				// this zoom.
				Layer.viewWidth = 400;
				Layer.viewHeight = 240;

				Game.setClip (Game.graphics, left, top, width, height, true);
			}
		return 1;
		}

	return -1;
	}

	/**
	 * Tests bit 0x1 of player.flags[13] whatever mask is passed; setFlag2 sets that same bit.
	 */
	private static boolean isFlagSet2 (int mask)
	{
		if ((Unit.player.flags[13] & 0x1) != 0) return true;
		return false;
	}

	public static void setFlag2 (int mask)
	{
		Unit.player.flags[13] |= 0x1;
	}

	private void updateMovement ()
	{
		// On screens 0x21, 0xB, 0xE and 0xF during phase 0 no movement is processed.
		if ((Game.currentScreen == 0x21 || Game.currentScreen == 0xB || Game.currentScreen == 0xE || Game.currentScreen == 0xF) && Game.screenPhase == 0)
			return;

		// Any key activity while not on frame 60 resets keys, clears extra flag 32, halts and
		// resets the action before the checks below.
		if (Game.keyStates != 0 || Game.keyEvents != 0)
			if (getFrame() != 60)
			{
				Game.resetKeys (); 
				clearExtraFlag (32);
				halt ();
				resetAction ();
			}
					
		// Every branch here returns, so while debugDraw is set nothing below runs.
		if (debugDraw)
		{
			if (hasExtraFlag (0x404))
			{
				clearExtraFlag (0x404);
				return;
			}
			else if (debug)
			{
				isPathBlocked (2);
				return;
			}
			else if (soundOn && Game.keyPressed(0x40))
			{
				isPathBlocked (3);
				return;
			}
			else if (autoRepeat)
				return;

			return;
		}


		// Both timed branches act only after 200 ms since startTime; before that the code falls
		// through to key handling.
		if (isAttacking && System.currentTimeMillis () - startTime > 200)
		{
			if (!hasExtraFlag(4)) 
				if ((Game.gameMode == 0 && isFlagSet2 (0x1)) || Game.gameMode != 0)
					isPathBlocked (15);

			return;
		}

		if (active && System.currentTimeMillis () - startTime > 200)
		{
			if (!hasExtraFlag (0x400))
				isPathBlocked (16); 

			return;
		}

		if (!fireHeld && !Unit.player.hasExtraFlag (0x2))
		{
			// A straight direction wins only when no perpendicular key is held; holding 3 and 1
			// together fails the first four tests and reaches the up-left diagonal.
			if ((Game.keyHeld (1) ||
			Game.keyHeld (8)) &&
			!Game.keyHeld (3) &&
			!Game.keyHeld (10) &&
			!Game.keyHeld (4) &&
			!Game.keyHeld (12))
				aimAngle = angleOf (0, -10);
			else if ((Game.keyHeld (2) ||
			Game.keyHeld (14)) &&
			!Game.keyHeld (3) &&
			!Game.keyHeld (10) &&
			!Game.keyHeld (4) &&
			!Game.keyHeld (12))
				aimAngle = angleOf (0, 10);
			else if ((Game.keyHeld (3) ||
			Game.keyHeld (10)) &&
			!Game.keyHeld (1) &&
			!Game.keyHeld (8) &&
			!Game.keyHeld (2) &&
			!Game.keyHeld (14))
				aimAngle = angleOf (-10, 0);
			else if ((Game.keyHeld (4) ||
			Game.keyHeld (12)) &&
			!Game.keyHeld (1) &&
			!Game.keyHeld (8) &&
			!Game.keyHeld (2) &&
			!Game.keyHeld (14))
				aimAngle = angleOf (10, 0);

			//diagonals
			else if ((Game.keyHeld (7) ||
			(Game.keyHeld (3) &&
			Game.keyHeld (1)) ||
			(Game.keyHeld (10) &&
			Game.keyHeld (8))))
				aimAngle = angleOf (-10, -10);
			else if ((Game.keyHeld (9) ||
			(Game.keyHeld (4) &&
			Game.keyHeld (1)) ||
			(Game.keyHeld (12) &&
			Game.keyHeld (8))))
				aimAngle = angleOf (10, -10);
			else if ((Game.keyHeld (13) ||
			(Game.keyHeld (3) &&
			Game.keyHeld (2)) ||
			(Game.keyHeld (10) &&
			Game.keyHeld (14))))
				aimAngle = angleOf (-10, 10);
			else if ((Game.keyHeld (15) ||
			(Game.keyHeld (4) &&
			Game.keyHeld (2)) ||
			(Game.keyHeld (12) &&
			Game.keyHeld (14))))
				aimAngle = angleOf (10, 10);

			else if (Game.keyTapped (6))
				moveTo (262144, 300);
			else
			{
				// -1 means no direction, which skips the velocity block below.
				aimAngle = -1;
				// On frame 60 a unit is spawned through tryMove at this position, its facing
				// copied from flag 1, and this unit is stored as its first child.
				if (getFrame() == 60)
				{
					isPathBlocked (2); 
					setAction (2, 0);
					Unit li;
					(li = tryMove ( 2, posX, posY, 211, Game.spawnData[10])).setFacingLeft (hasFlag (1)); 
					li.children [0] = this;
				}
				else
					Unit.player.isPathBlocked (0);
			}
		}

		if (aimAngle >= 0)
		{
			int speed;
			int[] is;

			// Speed is angleTable[8] times 256; with lastLevelB under 49 and frame not 4 it is
			// halved, e.g. 4 gives 1024, then (2048)/4 = 512.
			speed = Unit.angleTable[8] << 8;
			if (Unit.lastLevelB < 49 && getFrame() != 4)
				speed = ((speed << 1) / 4);
			
			is = sinCos (speed, aimAngle);
			velX = is[0];
			velY = is[1];

			// Facing follows the sign of velX, and screenBottom/screenDepth get an offset of twice
			// the step ahead or one step behind; zero leaves them unchanged.
			if (velX > 0)
			{
				setFacingLeft (false);
				screenBottom = Game.stepX << 1;
			}
			else if (velX < 0)	
			{
				setFacingLeft (true);
				screenBottom = -Game.stepX;
			}

			if (velY < 0)
				screenDepth = -Game.stepY;
			else if (velY > 0)
				screenDepth = Game.stepY << 1;

			isPathBlocked (1);
			if (getFrame() != 60)
				startAnimation (4);
		}
	}

	private static void writeCommand (int b1, int b2, int b3)
	{
		// saveBuffer must hold at least three bytes; b1 and b2 are truncated to their low eight
		// bits.
		Unit.saveBuffer[0] = (byte)b1;
		Unit.saveBuffer[1] = (byte)b2;
		Unit.saveBuffer[2] = 0;
	}

	public static void updateTarget ()
	{
		// Player states 10 and 103, or no active pointer, leave aim untouched.
		if (Unit.player.state == 10 || Unit.player.state == 103) return;

		if (!Game.pointerActive) return;

		//calculate deviation
		aimAngle = Unit.angleBetween (Game.originX, Game.originY, Game.pointerX, Game.pointerY);

		// While the pointer stays within 50 of the press point, the target follows it.
		if (Unit.distance (Game.pointerX - Game.pressX, Game.pointerY - Game.pressY) <= 50)
		{
			Game.targetX = Game.pointerX;
			Game.targetY = Game.pointerY;
		}
		
		if (!(Game.targetX == Game.pressX && Game.targetY == Game.pressY))
		{
			//calculate deviation
			aimAngle = Unit.angleBetween (Game.originX, Game.originY, Game.pointerX, Game.pointerY);

			// lastLevelB becomes the drag length from press to target, which updateMovement
			// compares against 49 to halve speed.
			lastLevelB = distance (Game.targetX - Game.pressX, Game.targetY - Game.pressY);
		}
	}

	private static boolean isWalkable (int x, int y)
	{
		boolean z = false;

		// Tiles are 20 units square; x - (x/20)*20 is x's offset in its tile, e.g. x=45, y=22
		// gives 5 and 2, so tile 3 (5 > 2) is walkable.
		if (Game.tileAt (x, y) == 3)
		{
			if (x - (x / 20) * 20 > y - (y / 20) * 20) z = true;
		}
		else if (Game.tileAt (x, y) == 2)
		{
			if (x - (x / 20) * 20 < y - (y / 20) * 20) z = true;
		}
		else if (Game.tileAt (x, y) == 6)
		{
			if (x - (x / 20) * 20 > (y / 20) * 20 + 20 - y) z = true;
		}
		else if (Game.tileAt (x, y) == 5)
		{
			if (x - (x / 20) * 20 < (y / 20) * 20 + 20 - y) z = true;
		}
		else if (Game.tileAt (x, y) == 0) z = true;

		return z;
	}

	public static boolean isBossLevel ()
	{
		// States 300 through 303 inclusive count.
		if (Unit.player.state >= 300 && Unit.player.state <= 303) return true;
		return false;
	}

	private void recomputePath ()
	{
		// Velocity points at the static screenBottom/screenDepth point at speed angleTable[8]
		// times 256.
		int[] is = computePath (Unit.angleTable[8] << 8, screenBottom, screenDepth);
		velX = is[0];
		velY = is[1];	
	}

	private void setTarget (int x, int y)
	{
		// These statics are shared by every Unit, so the last caller's target wins.
		screenBottom = x;
		screenDepth = y;

		//calculate speed
		recomputePath ();

		// Facing is left unchanged when x equals posX.
		if (screenBottom < posX)
			setFacingLeft (true);
		else if (screenBottom > posX)
			setFacingLeft (false);

		moveTo (131072, 1);
	}

	private int[] computePath (int speed, int tx, int ty)
	{
		//calculate angle to the target point
		int angle = Unit.angleBetween (posX, posY, tx, ty);

		//return computed speed
		return Unit.sinCos (speed, angle);
	}

	// picks a walkable offset around the player that is not yet marked in mode, and marks it
	private static int pickTile ()
	{
		int n = Game.random (0, 8);
		
		// The random offset is used at once if walkable and not yet marked.
		if (isWalkable (Unit.player.posX + Unit.pathOffsets[n << 1], Unit.player.posY + Unit.pathOffsets[(n << 1) + 1]))
			if ((mode & (0x1 << n)) == 0)
				{
					mode |= (0x1 << n);
					return n;
				}
		
		int pick = -1;
		boolean found = false;
		// The fallback searches the offsets below n, then those above it; -1 comes back only when
		// none of the 8 is free and walkable.
		if (n > 3)
		{
			// For n above 3 the lower search runs upward from 0; for n of 3 or less it runs
			// downward from n - 1.
			for (int i = 0; i < n; i ++)
			{
				if (isWalkable (Unit.player.posX + Unit.pathOffsets[i << 1], Unit.player.posY + Unit.pathOffsets[(i << 1) + 1]))
					if ((mode & (0x1 << i)) == 0)
					{
						pick = i;
						found = true;
						break;
					}
			}

			if (!found)
			for (int i = 7; i > n; i --)
			{
				if (isWalkable (Unit.player.posX + Unit.pathOffsets[i << 1], Unit.player.posY + Unit.pathOffsets[(i << 1) + 1]))
					if ((mode & (0x1 << i)) == 0)
					{
						pick = i;
						break;
					}
			}
		}
		else
		{
			for (int i = n - 1; i >= 0; i --)
			{
				if (isWalkable (Unit.player.posX + Unit.pathOffsets[i << 1], Unit.player.posY + Unit.pathOffsets[(i << 1) + 1]))
					if ((mode & (0x1 << i)) == 0)
					{
						pick = i;
						found = true;
						break;
					}
			}
	
			if (!found)
			for (int i = n + 1; i < 8; i ++)
			{
				if (isWalkable (Unit.player.posX + Unit.pathOffsets[i << 1], Unit.player.posY + Unit.pathOffsets[(i << 1) + 1]))
					if ((mode & (0x1 << i)) == 0)
					{
						pick = i;
						break;
					}
			}
		}

		// The pick is marked so later calls skip it; nothing here clears mode, so once all eight
		// bits are set every call returns -1.
		if (pick != -1)
		{
			mode |= (0x1 << pick);
			return pick;
		}

		return -1;
	}

	private void updateTargets ()
	{
		//must be with highest priority
		if (children[unitSlot] != null && 
		(!hitsPoint (children[unitSlot].posX, children[unitSlot].posY) || children[unitSlot].canAttack ()))
			children[unitSlot] = null;

		// Only an empty slot is rescanned, so a valid earlier target keeps priority over new ones.
		if (children[unitSlot] == null)
		{
			for (int i = 0; i < allUnits.length && allUnits[i] != null; i ++)
				if (!allUnits[i].canAttack () && hitsPoint (allUnits[i].posX, allUnits[i].posY))
				{
					children[unitSlot] = allUnits[i];
					break;
				}

			if (children[unitSlot] == null)
			{
				// The retry runs with facing inverted; the matching call after the loop inverts it
				// back, so facing ends unchanged either way.
				setFacingLeft (!hasFlag (1));

				for (int i = 0; i < allUnits.length && allUnits[i] != null; i ++)
					if (!allUnits[i].canAttack () && hitsPoint (allUnits[i].posX, allUnits[i].posY))
					{
						children[unitSlot] = allUnits[i];
						break;
					}

				setFacingLeft (!hasFlag (1)); //undo change
			}
		}

		// aimAt runs for whichever target was found; the enemy and object searches run only while
		// higher slots are empty.
		if (children[unitSlot] != null) aimAt (children[unitSlot]);

		if (children[unitSlot] == null)
		{

		// Enemies with extra flag 0x800 also count if the point 40 up and left of them is hit, and
		// are dropped only when neither point is.
		if (children[enemySlot] != null &&
		((children[enemySlot].hasExtraFlag (0x800) ? 
		//check both the point and the point 40 up and left of it
		(!hitsPoint (children[enemySlot].posX, children[enemySlot].posY) &&
		!hitsPoint (children[enemySlot].posX - 40, children[enemySlot].posY - 40)) : 
		!hitsPoint (children[enemySlot].posX, children[enemySlot].posY)) || children[enemySlot].canAct2 ()))
		{
			children[enemySlot] = null;
		}

		if (children[enemySlot] == null)
		{
			for (int i = 0; i < enemies.length && enemies[i] != null; i ++)
				if (!enemies[i].canAct2 () && 
				(enemies[i].hasExtraFlag (0x800) ? 
				hitsPoint (enemies[i].posX, enemies[i].posY) || hitsPoint (enemies[i].posX - 40, enemies[i].posY - 40) : 
				hitsPoint (enemies[i].posX, enemies[i].posY)))
				{
					children[enemySlot] = enemies[i];
					break;
				}

			if (children[enemySlot] == null)
			{
				setFacingLeft (!hasFlag (1));

				for (int i = 0; i < enemies.length && enemies[i] != null; i ++)
					if (!enemies[i].canAct2 ())
						if (enemies[i].hasExtraFlag (0x800) ? 
						hitsPoint (enemies[i].posX, enemies[i].posY) || hitsPoint (enemies[i].posX - 40, enemies[i].posY - 40) : 
						hitsPoint (enemies[i].posX, enemies[i].posY))
						{
							children[enemySlot] = enemies[i];
							break;
						}

				setFacingLeft (!hasFlag (1));
			}
		}

		if (children[enemySlot] != null) aimAt (children[enemySlot]);

		if (children[enemySlot] == null && children[unitSlot] == null)
		{
		
		if (children[objectSlot] != null && 
		(!hitsPoint (children[objectSlot].posX, children[objectSlot].posY) || children[objectSlot].isFrozen ()))
			children[objectSlot] = null;

		if (children[objectSlot] == null)
		{
			// allUnits2 is scanned to full length with null checks, so gaps are allowed here; only
			// kind 21 is picked.
			for (int i = 0; i < allUnits2.length; i ++)
				if (allUnits2[i] != null && allUnits2[i].kind == 21 && !allUnits2[i].isFrozen () && hitsPoint (allUnits2[i].posX, allUnits2[i].posY))
				{
					children[objectSlot] = allUnits2[i];
					break;
				}

			if (children[objectSlot] == null)
			{
				setFacingLeft (!hasFlag (1));

				for (int i = 0; i < allUnits2.length; i ++)
					if (allUnits2[i] != null && allUnits2[i].kind == 21 && !allUnits2[i].isFrozen () && hitsPoint (allUnits2[i].posX, allUnits2[i].posY))
					{
						children[objectSlot] = allUnits2[i];
						break;
					}

				setFacingLeft (!hasFlag (1));
			}
		}

		if (children[objectSlot] != null) aimAt (children[objectSlot]);

		}
		}
	}

	private static boolean isNotState9 ()
	{
		if (Unit.player.state != 9) return true;
		return false;
	}

	private void notifyNeighbors (int msg, int param)
	{
		// Receivers get msg and param with two zeros and this unit as sender; the sender is
		// excluded.
		for (int i = 0; i < allUnits.length && allUnits[i] != null; i ++)
			if (allUnits[i].canReceive() && allUnits[i] != this && hitsPoint (allUnits[i].posX, allUnits[i].posY))
				allUnits[i].handleMessage (msg, param, 0, 0, this);

		// Enemies are chosen by canReach, not hitsPoint.
		for (int i = 0; i < enemies.length && enemies[i] != null; i ++)
			if (enemies[i].isVulnerable() && canReach (enemies[i]))
			{
				enemies[i].handleMessage (msg, param, 0, 0, this);
				// Effect 8 plays once per delivery, so several receivers of 2024 play it several
				// times.
				if (msg == 2024) Game.playEffect (8);
			}

		// Unlike updateTargets, this scan of allUnits2 stops at its first null.
		for (int i = 0; i < allUnits2.length && allUnits2[i] != null; i ++)
			if ((allUnits2[i].kind == 21 || 
			allUnits2[i].kind == 23 || 
			allUnits2[i].kind == 34 || 
			allUnits2[i].kind == 39) &&
			hitsPoint (allUnits2[i].posX, allUnits2[i].posY))
			{
				allUnits2[i].handleMessage (msg, param, 0, 0, this);
				if (msg == 2024) Game.playEffect (8);
			}

			// Kind 28 units receive only messages 2022 and 2024.
			if (2022 == msg || 2024 == msg)
			for (int i = 0; i < allUnits2.length && allUnits2[i] != null; i ++)
				if (allUnits2[i].kind == 28 && hitsPoint (allUnits2[i].posX, allUnits2[i].posY))
				{
					allUnits2[i].handleMessage (msg, param, 0, 0, this);
					if (msg == 2024) Game.playEffect (8);
				}
	}

}
