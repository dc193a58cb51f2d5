/*
 * Routes every event for a game actor through handleEvent, which first advances the actor's own
 * timer on tick events and then branches on the actor's kind. Kind 0, the player, is handled
 * inline, and the other kinds are passed to per-kind handlers. For the player, setup events load
 * health and profile values, and the tick event reads tutorial scripts, touch, swipe and key
 * input. The tick then pushes the player back out of blocked ground and runs the behaviour for the
 * current mode. Event 1 draws the player. Event 3 chooses animations, velocities and spawned
 * effects from the current pair of flags (mode) and state. Events in the thousands change mode,
 * position or health. Camera, player, input flags and tuning tables are static, so every instance
 * reads and writes the same copies.
 */
import javax.microedition.lcdui.Graphics;

final class Unit implements Drawable, Updatable, ArrayLengths {
	/**
	 * Four shared unit references.
	 */
	static Unit[] playerSlots = new Unit[4];
	private static Unit[] pool = new Unit[4];
	public int flags;
	public int state;
	public int armor;
	public int timer;
	public int deltaY;
	private static int[] scratch = new int[150];
	private static int counter;
	public static int scrollX;
	public static int scrollY;
	private static int dragOffset = 0;
	private static int[] buffer = new int[5];
	static Unit selected = null;
	private static int focusStartTime = -1;
	private static int focusOffsetY;
	private static int focusDuration;
	private static boolean paused;
	static int cameraX;
	static int cameraY;
	static int clockTicks;
	/**
	 * Timer rate in 256ths: 256 advances the per-unit timer on every tick, and smaller values
	 * advance it on every (256 / value)-th tick.
	 */
	private static int frameRateScale = 256;
	static Unit player;
	static Unit activeViewport;
	private static int[] boundsA = new int[4];
	private static int[] boundsA2 = new int[4];
	private static int[] boundsB = new int[4];
	static Unit[] allUnits = new Unit[96];
	/**
	 * Scanned up to the first null entry during the player's tick; each entry's bounds mark an
	 * area the player may stand in.
	 */
	private static Unit[] hazardActors = new Unit[64];
	private static Unit[][] layers = new Unit[11][];
	private static int[] damageTable = new int[4];
	private static int[] limitWidths = {225, 225, 225};
	private static int[] laneOffsets = {59, 167, 275};
	private static int currentScreen;
	private static int[] clipBuffer;
	private static int[] pivotY;
	private static int leftBound;
	Unit owner;
	private Unit owner2;
	private Unit lastTarget;
	int kind;
	int elapsed;
	int posX;
	int posY;
	private int altitude;
	private int goalX;
	private int goalY;
	int velX;
	int velY;
	int accel;
	int accelY;
	int angle;
	private int stepX;
	private int stepY;
	int seed = -86065491;
	int ammo;
	int attrBits;
	int[] stats;
	private int[] bounds;
	Unit[] children;
	Animation controller;
	int[] params;
	/**
	 * Eight booleans, all set to true by player setup and by the state 300 entry.
	 */
	boolean[] flags2 = new boolean[8];
	boolean[] flags3 = new boolean[8];
	private static short[] shortTable;
	private static Unit cameraTarget;
	private static int levelId;
	/**
	 * Read as an event argument: damage taken on hit events, a mode switch for events 1017, 1018,
	 * 1023 and 1050, and an x coordinate for 1035.
	 */
	private static int ammoDelta;
	/**
	 * Read as an event argument: the drag direction for 1017, the flag bits for 1050 and the y
	 * coordinate for 1035.
	 */
	private static int dragY;
	/**
	 * Selects the starting angle stored in stats[2] on event 1050.
	 */
	private static int joyAction;
	/**
	 * Percentage that scales screen offsets in the player's draw code; player setup sets it to
	 * 100.
	 */
	static int zoomPercent;
	private static int dialogState;
	private static boolean paused2;
	private static int gameMode;
	/**
	 * Index into children, used for a tutorial effect.
	 */
	private static int comboCounter;
	public static int screenWidth;
	/**
	 * Index into children where the current attached effect or marker is kept, on both the player
	 * and other units.
	 */
	public static int activeSlot;
	private static int overlaySlot;
	private static int markerSlot;
	static boolean debugDraw;
	static boolean debug;
	private static boolean autoRepeat;
	static boolean soundOn;
	static boolean debugMode;
	private static boolean fireHeld;
	static boolean isAttacking;
	static boolean active;
	static long startTime;
	private static byte[] saveBuffer;
	private static int commandCount;
	/**
	 * Scales the player's maximum health at setup, with divisor 4 in the restore path and divisor
	 * 10 in the first setup.
	 */
	static int damageBonus;
	/**
	 * Scales the state 3 attack damage in tenths.
	 */
	static int bonusLevel;
	/**
	 * Tuning values: index 0 is base health and index 8 is base attack damage.
	 */
	static int[] bulletXs;
	/**
	 * Tuning values: indexes 0–3 and 10–13 are hit boxes, 14 is the hit cooldown, and 15–16 are
	 * knockback speeds.
	 */
	static int[] angleTable;
	private static int angleLimit;
	private static byte mode;
	public static boolean debugMode2;
	/**
	 * Passed with angleLimit to velocityFor when the player enters state 302.
	 */
	static int aimAngle;
	static int lastLevelB;
	static int[] soundIds;
	static int[] enemyDamage;
	static int[] hitTable;
	static int[] costs;
	private static int activeBullet;
	public static int[] frameOffsets;
	public static byte[] spriteData;
	public static int[][] attackTable;
	private static int[] upgradeCosts;
	private static int[] upgradeLevels;
	/**
	 * Frame height read at player setup, added to y as a foot offset when probing tiles below the
	 * unit.
	 */
	public static int baseY;
	private static int hintIndex;

	/**
	 * Returns 1 when an event is handled. Some unhandled codes return -1, and a few special cases
	 * return 0. Argument a0 is read only by kind -6's event 7 and kind 8.
	 */
	public final int handleEvent(int event, int a0, int a1) {
		if (event == 0) {
			// the timer advances every tick at 256, less often for smaller scales
			if (frameRateScale != 256) {
				if (frameRateScale == 0) {
					frameRateScale = 1;
				}
				// Worked example: a scale of 64 gives mod 4, so the timer advances when clockTicks
				// is 0, 4, 8 and so on. A scale of 0 is clamped to 1 first, which gives mod 256
				// and avoids dividing by zero. The scale must stay at 256 or below, or mod becomes
				// 0.
				int mod = 256 / frameRateScale;
				if (clockTicks % mod == 0) {
					this.timer++;
					// deltaY builds up Game.frameDelta on exactly the ticks where the timer
					// advances.
					this.deltaY += Game.frameDelta;
				}
			} else {
				this.timer++;
				this.deltaY += Game.frameDelta;
			}
		}
		// Kinds -9 and 3 share onKind3Event. Negative kinds below 0 and kind 0 are handled here or
		// in their own helpers, and unlisted kinds fall into the default branch.
		switch (this.kind) {
		case -9:
			return onKind3Event(event);
		case -8:
			return onKindMinus8Event(event);
		case -6:
			switch (event) {
			case 0:
				switch (this.state) {
				case 1:
				case 2:
					// States 1 and 2 return to awake once the current animation has finished.
					if (!this.isAnimating()) {
						this.markAwake();
					}
					break;
				default:
					break;
				}
				break;
			case 1:
				// The bar is drawn only while stats[9] differs from stats[10] on the player.
				if (player.stats[9] != player.stats[10]) {
					int barX = this.posX - cameraX - 60;
					// The bar sits 50 px above the unit unless the top extra flag is set, and that
					// same flag also skips updateScreen.
					int barY = this.posY - cameraY - (this.hasExtraFlag(Integer.MIN_VALUE) ? 0 : 50);
					Game.sprites[4].drawFrame(Game.graphics, 18, 0, barX, barY, 0);
					// Fill width in pixels. Example: stats[10]=100, stats[9]=40, level 0 gives
					// 130/100=1, then (100-40)*1=60, then 10*60/10=60. Integer division makes
					// 130/stats[10] zero once stats[10] exceeds 130, and level 10 gives zero
					// width.
					int length = (10 - player.getLevel()) * ((player.stats[10] - player.stats[9]) * (130 / player.stats[10])) / 10;
					int clipY = barY + 3;
					int clipX = barX + 8;
					// The clip limits the fill frame drawn next to `length` pixels. The full
					// 400×240 clip is restored right after, so later drawing is not cut off.
					Game.setClip(Game.graphics, clipX, clipY, length, 8, true);
					Game.sprites[4].drawFrame(Game.graphics, 19, 0, barX, barY, 0);
					Game.setClip(Game.graphics, 0, 0, 400, 240, true);
				}
				if (!this.hasExtraFlag(Integer.MIN_VALUE)) {
					this.updateScreen();
				}
				break;
			case 3:
				switch (this.state) {
				case 1:
					this.isPathBlocked(3);
					break;
				case 2:
					this.isPathBlocked(3);
					break;
				default:
					break;
				}
				break;
			case 7:
				// Only a unit in state 0 reacts to bit 0x8000000 of a0. It clears that bit and the
				// bit above it, wakes, and moves on through isPathBlocked(2). It returns 0 instead
				// of 1.
				if ((a0 & 0x8000000) != 0 && this.state == 0) {
					this.clearFlag2(134217728);
					this.clearFlag2(268435456);
					this.markAwake();
					this.isPathBlocked(2);
					return 0;
				}
				break;
			default:
				return -1;
			}
			return 1;
		case -4:
			return onKindMinus4Event(event);
		case -3:
			switch (event) {
			case -4:
				scheduleAction(this.kind, 1, 0);
				break;
			case -2:
			case -1:
			case 0:
			case 2:
			case 3:
			case 6:
				break;
			case 1:
				if (!Game.paused && Game.state == 16) {
					// The overlay path runs only when the controller uses sprite sheet 4 on
					// animation 5. It passes stats[0] to overlay 16 and draws inside
					// begin/endOverlay, and these two calls must stay paired. Other cases only
					// call updateScreen.
					if (this.controller.sprite == Game.sprites[4] && this.getAnimation() == 5) {
						Game.beginOverlay(16, true);
						int value = this.stats[0];
						Game.overlayParams[16][0] = value;
						int drawX = this.posX - cameraX;
						int drawY = this.posY - cameraY;
						// The low three bits of ammo choose the sprite transform.
						this.controller.transform = this.ammo & 7;
						this.controller.x = drawX;
						this.controller.y = drawY;
						this.controller.draw();
						Game.endOverlay(16, true);
						this.finishAnimation();
						break;
					}
					this.updateScreen();
				}
				break;
			default:
				return -1;
			}
			return 1;
		case -2:
			return onKindMinus2Event(event);
		case 0:
			switch (event) {
			case -4:
				// Event -4 preloads the parts and group the player uses before play starts.
				preloadPart(this.kind, 2);
				preloadPart(this.kind, 9);
				preloadPart(this.kind, 3);
				preloadPart(this.kind, 8);
				preloadPart(this.kind, 12);
				preloadPart(this.kind, 7);
				preloadPart(this.kind, 10);
				scheduleAction(this.kind, 16, markerSlot);
				preloadGroup(this.kind, 62);
				break;
			case -2: {
				// Restores profile values from save bytes at offsets 0, 4, 7, 11, 15, 19 and 27.
				// Offset 23 is read only when stage 14 is active.
				boolean bonusStage = Game.stage == 14;
				Game.profileScore = Game.readInt(Game.saveData, 0);
				Game.profileHealth = Game.readShort(Game.saveData, 4);
				Game.profileLevel = Game.readShort(Game.saveData, 7);
				Game.profileGold = Game.readInt(Game.saveData, 11);
				Game.profileItems = Game.readInt(Game.saveData, 15);
				Game.profileKills = Game.readInt(Game.saveData, 19);
				if (bonusStage) {
					Game.profileBonus = Game.readInt(Game.saveData, 23);
				}
				Game.profileTotal = Game.readInt(Game.saveData, 27);
				this.setModeState(131072, 0);
				for (int n = 0; n < this.flags2.length; n++) {
					this.flags2[n] = true;
				}
				for (int n = 0; n < this.flags3.length; n++) {
					this.flags3[n] = true;
				}
				followParent(3);
				// Outside stage 14, health is rebuilt. Example: bulletXs[0]=100 and damageBonus=2
				// give 100 + 200/4 = 150. In stage 14 the existing health is kept, and stats[1]
				// records it either way.
				if (Game.stage != 14) {
					this.setMaxHealth(bulletXs[0] + bulletXs[0] * damageBonus / 4);
					this.setHealth(bulletXs[0] + bulletXs[0] * damageBonus / 4);
				}
				this.stats[1] = this.getHealth();
				player.stats[15] = 0;
				debugDraw = true;
				this.setFacingLeft(false);
				break;
			}
			case -1: {
				// First setup: makes this unit the shared player, so later code that uses `player`
				// refers to it.
				player = this;
				this.setModeState(131072, 0);
				for (int n = 0; n < this.flags2.length; n++) {
					this.flags2[n] = true;
				}
				for (int n = 0; n < this.flags3.length; n++) {
					this.flags3[n] = true;
				}
				followParent(3);
				// Same health formula as the restore path, but with divisor 10. Example: 100 +
				// 100*2/10 = 120.
				this.setMaxHealth(bulletXs[0] + bulletXs[0] * damageBonus / 10);
				this.setHealth(bulletXs[0] + bulletXs[0] * damageBonus / 10);
				this.stats[0] = 0;
				this.stats[1] = this.getHealth();
				player.stats[15] = 0;
				debugDraw = true;
				zoomPercent = 100;
				initCamera();
				baseY = Game.sprites[2].getFrameHeight(2);
				hintIndex = Game.sprites[2].getFrameWidth(61);
				break;
			}
			case 0:
				// State 9 skips the whole tick, including input, collision, the cooldown countdown
				// and mode behaviour.
				if (this.state != 9) {
					if (player.stats[10] > 0) {
						// While the player's stats[10] is positive, the level rises by one each
						// tick. Once it passes 10, stats[9] is filled to stats[10]. In state 0 the
						// player also calls stopAt(96) and expires its attached effect.
						this.addLevel(1);
						if (this.getLevel() > 10) {
							this.stats[9] = player.stats[10];
							if (this.state == 0) {
								player.stopAt(96);
								if (player.children[activeSlot] != null) {
									player.children[activeSlot].expire();
								}
							}
						}
					}
					if ((this.attrBits & 0x10) != 0) {
						spawnEffect(0, player.posX, player.posY, 211, Game.sprites[16]);
						this.clearExtraFlag(16);
					}
					// Leaving this block with `break input` skips the rest of input reading only;
					// applyInput and everything after the block still run.
					input: {
						// tutorial stage: scripted steps replace the regular input handling
						if (Game.stage == 29 && Game.tick <= 1) {
							boolean handled = false;
							// Scripted steps run only on the first two ticks of a tutorial stage.
							// Lessons 1 and 8 set up the same input per step; lesson 2 and lesson
							// 6 step 1 spawn effects; lessons 3 and 4 show or hide help; lesson 7
							// swallows input. Other lesson numbers fall through to normal
							// handling.
							switch (Game.lesson) {
							case 1: {
								switch (Game.lessonStep) {
								case 0:
									commandCount = 0;
									configureInput(0, 0, 0);
									break;
								case 1:
									commandCount = 0;
									configureInput(1, 0, 0);
									break;
								case 2:
									commandCount = 1;
									configureInput(1, 1, 0);
									break;
								default:
									break;
								}
								this.isPathBlocked(2);
								handled = true;
								break;
							}
							case 2: {
								player.controller.setAnimation(71, 1);
								Unit effect = spawnUnit(-3, this.posX, this.posY, 4, 0, Game.sprites[10]);
								// The spawned effect is stored in the player's active slot and
								// drawn one depth above the unit.
								player.children[activeSlot] = effect;
								player.children[activeSlot].setDepth(this.altitude + 1);
								handled = true;
								break;
							}
							case 3:
								Game.toggleHelp(true, 0);
								handled = true;
								break;
							case 4:
								Game.toggleHelp(false, 0);
								handled = true;
								break;
							case 6:
								switch (Game.lessonStep) {
								case 1:
									player.playAnimation(75, 0);
									player.children[activeSlot] = spawnUnit(-3, this.posX, this.posY, 28, 0, Game.sprites[10]);
									player.children[activeSlot].setDepth(this.altitude + 1);
									this.children[comboCounter] = spawnUnit(-3, this.posX, this.posY, 37, 0, Game.sprites[10]);
									this.children[comboCounter].setFacingLeft(this.isFacingLeft());
									this.children[comboCounter].setDepth(209);
									break;
								default:
									break;
								}
								handled = true;
								break;
							case 7:
								handled = true;
								break;
							case 8: {
								switch (Game.lessonStep) {
								case 0:
									commandCount = 0;
									configureInput(0, 0, 0);
									break;
								case 1:
									commandCount = 0;
									configureInput(1, 0, 0);
									break;
								case 2:
									commandCount = 1;
									configureInput(1, 1, 0);
									break;
								default:
									break;
								}
								this.isPathBlocked(2);
								handled = true;
								break;
							}
							default:
								break;
							}
							if (handled) {
								break input;
							}
						}
						// In lessons 1 and 8, steps 1 to 3 replace normal input with waiting for
						// the player's animation to reach its second-to-last frame. Steps 1 and 2
						// then enter state 29. Step 3 of lesson 8 advances only in phase 7 and
						// clears flag 8 on unit 2463.
						if (Game.stage == 29 && (Game.lesson == 1 || Game.lesson == 8) && Game.lessonStep <= 3
								&& Game.lessonStep > 0) {
							if (player.controller.frame == player.controller.getFrameCount() - 2) {
								if (Game.lessonStep <= 2) {
									Game.enterState(29);
								} else if (Game.lesson == 8 && Game.lessonPhase == 7) {
									Game.lessonStep++;
									findUnit(2463).clearFlag2(8);
								}
							}
						} else {
							// Action flags are cleared every tick and set again below from touch
							// or keys, so each flag lasts only while its input lasts.
							debug = false;
							soundOn = false;
							autoRepeat = false;
							debugDraw = false;
							// With no movement, movement is cleared unless key 11 was just
							// released; any nonzero movement is applied.
							if (Game.moveX == 0 && Game.moveY == 0) {
								if (!Game.keyReleased(11)) {
									Game.clearMovement();
								}
							} else {
								applyMovement();
							}
							// fireHeld becomes true only on the tick where movement starts from
							// rest, and that tick also sets extra flag 32. Any tick that follows
							// movement clears it.
							if (Game.lastMoveX == 0 && Game.lastMoveY == 0) {
								if (Game.moveX != 0 || Game.moveY != 0) {
									fireHeld = true;
									this.setExtraFlag(32);
								}
							} else {
								fireHeld = false;
							}
							if (Game.touchPending) {
								Game.consumeTouch();
								debugDraw = true;
								isAttacking = false;
								active = false;
								debugMode = false;
								// A touch first clears extra flags 1028 if they are set, which
								// uses up the touch. Otherwise touch keys 6, 7 and 10 turn on
								// their matching action flags.
								if (this.hasExtraFlag(1028)) {
									this.clearExtraFlag(1028);
								} else if (Game.touchKeyHit(6)) {
									debug = true;
								} else if (Game.touchKeyHit(7)) {
									soundOn = true;
								} else if (Game.touchKeyHit(10)) {
									autoRepeat = true;
								} else if (Game.touchKeyHit(9)) {}
							} else {
								int swipeDistance;
								// A swipe locks in once the pointer has moved at least 15 px, at
								// least one tick after the swipe began, and only while no
								// direction is set yet. Example: start 100, pointer 80 gives
								// distance 20 and direction 1; pointer 120 gives direction 2.
								if (Game.swipeEnabled && Game.swipeDirection == 0 && Game.tick - Game.swipeStartTick >= 1
										&& Math.abs(swipeDistance = Game.swipeStartX - Game.pointerX) >= 15) {
									if (Game.pointerX - Game.swipeStartX > 0) {
										Game.swipeDirection = 2;
									} else {
										Game.swipeDirection = 1;
									}
								}
								if (Game.keyPressed(6)) {
									// While extra flag 4 is set, pressing key 6 cancels the attack
									// and leaves the block at once, skipping the held and released
									// checks below. Key 7 works the same way with flag 1024.
									if (this.hasExtraFlag(4)) {
										isAttacking = false;
										break input;
									}
									isAttacking = true;
									// startTime records when the attack or active action began.
									startTime = System.currentTimeMillis();
								} else if (Game.keyPressed(7)) {
									if (this.hasExtraFlag(1024)) {
										active = false;
										break input;
									}
									active = true;
									startTime = System.currentTimeMillis();
								} else if (this.getAnimation() == 1) {
									active = false;
								} else if (Game.keyPressed(10)) {
									debugMode = true;
								} else if (!Game.keyPressed(1) && !Game.keyPressed(2) && !Game.keyPressed(3)) {
									Game.keyPressed(9);
								}
								// Each action flag drops on the first tick its key is no longer
								// held.
								if (!Game.keyHeld(6)) {
									isAttacking = false;
								}
								if (!Game.keyHeld(7)) {
									active = false;
								}
								if (!Game.keyHeld(10)) {
									debugMode = false;
								}
								Game.keyHeld(1);
								Game.keyHeld(2);
								Game.keyHeld(3);
								// This check comes after the held check, so debugMode is true on
								// the tick key 10 is released.
								if (Game.keyReleased(10)) {
									debugMode = true;
								}
								Game.keyReleased(1);
								Game.keyReleased(2);
								Game.keyReleased(3);
							}
						}
					}
					// Runs on every tick outside state 9, whichever input path was taken.
					this.applyInput();
					// Debug flag 2 turns off all ground-area checks.
					if (!Game.debugFlags[2]) {
						if (!isBlocked(this.posX, this.posY) && this.flags != 196608 && this.flags != 262144
								&& this.state != 17 && this.state != 102) {
							boolean onPlatform = false;
							Unit hazard;
							// Among the areas that contain the player, the remembered one in
							// children[gameMode] is replaced when it is missing, dead, no longer
							// contains the player, or lies further right. Example: areas at x 300
							// then x 200 both contain the player; 300 is stored first, then 200
							// replaces it.
							for (int n = 0; n < hazardActors.length && (hazard = hazardActors[n]) != null; n++) {
								if (isInside(this.posX, this.posY, hazard.bounds)) {
									onPlatform = true;
									if (this.children[gameMode] == null || this.children[gameMode].isDead()
											|| !isInside(this.posX, this.posY, this.children[gameMode].bounds)
											|| this.children[gameMode] != null && this.children[gameMode].posX > hazard.posX) {
										this.children[gameMode] = hazard;
									}
								}
							}
							if (!onPlatform) {
								// step back out of the blocked area
								if (this.children[gameMode] != null) {
									// If the remembered area is dead, the player falls into mode
									// 65536 state 102 and forgets it. Otherwise the position goes
									// back by one step: goal minus step in 8.8 fixed point.
									if (this.children[gameMode].isDead()) {
										this.setModeState(65536, 102);
										this.children[gameMode] = null;
									} else {
										player.setX(fromFixed(player.goalX - player.stepX));
										player.setY(fromFixed(player.goalY - player.stepY));
									}
								} else if (isBlocked(this.posX - (this.stepX >> 8), this.posY)) {
									if (this.velX < 0) {
										if (isBlocked(this.posX - (this.stepX / 2 >> 8),
												fromFixed(player.goalY - player.stepY) + (this.stepX / 2 >> 8))) {
											player.setX(fromFixed(player.goalX - player.stepX / 2));
											player.setY(fromFixed(player.goalY - player.stepY) + (this.stepX / 2 >> 8));
										} else {
											player.setX(fromFixed(player.goalX - player.stepX));
										}
									} else if (this.velX > 0) {
										if (isBlocked(this.posX - (this.stepX / 2 >> 8),
												fromFixed(player.goalY - player.stepY) + (this.stepX / 2 >> 8))) {
											player.setX(fromFixed(player.goalX - player.stepX / 2));
											player.setY(fromFixed(player.goalY - player.stepY) + (this.stepX / 2 >> 8));
										} else {
											player.setX(fromFixed(player.goalX - player.stepX));
										}
									} else {
										player.setX(fromFixed(player.goalX - player.stepX));
									}
								} else if (isBlocked(this.posX, this.posY - (this.stepY >> 8))) {
									player.setY(fromFixed(player.goalY - player.stepY));
								} else {
									// When neither single axis explains the block, both axes
									// revert.
									player.setX(fromFixed(player.goalX - player.stepX));
									player.setY(fromFixed(player.goalY - player.stepY));
								}
							}
						} else {
							// Blocked positions, modes 196608 and 262144, and states 17 and 102
							// drop the remembered area.
							this.children[gameMode] = null;
						}
					}
					int cooldown;
					// The hit cooldown counts down one per tick and stops at zero.
					if ((cooldown = this.getHitCooldown()) > 0) {
						this.setHitCooldown(cooldown - 1);
					}
					// Per-mode behaviour runs every tick after movement and collision.
					switch (this.flags) {
					case 65536:
						this.assignAIO();
						break;
					case 131072:
						this.patrol();
						break;
					case 262144:
						this.flee();
						break;
					default:
						break;
					}
					if (this.state != 305) {
						followParent(0);
					}
					// The overlay slot is emptied every tick, so anything stored there lasts for a
					// single tick.
					player.children[overlaySlot] = null;
					this.resetPath();
				}
				break;
			case 1: {
				// In tutorial state 29, lesson 2, while attacking during player animation 70,
				// frames 3 and 38 of sheet 10 are drawn and cycle with Game.tick.
				if (Game.state == 29 && Game.lesson == 2 && isAttacking && player.getAnimation() == 70) {
					Game.sprites[10].drawFrame(Game.graphics, 3, Game.tick % Game.sprites[10].frameCount(3),
							player.posX - cameraX, player.posY - cameraY, 0);
					Game.sprites[10].drawFrame(Game.graphics, 38, Game.tick % Game.sprites[10].frameCount(38),
							player.posX - cameraX, player.posY - cameraY, 0);
				}
				// Animations 42, 99 and 100 skip the shadow and the zoom. They use the plain
				// camera-relative path after this branch instead.
				if (this.getAnimation() != 42 && this.getAnimation() != 99 && this.getAnimation() != 100) {
					if (!this.hasExtraFlag(4096)) {
						// shadow under the unit
						if (this.flags == 262144) {
							// In mode 262144 the shadow is drawn at the ground height in stats[3],
							// and only when that height is positive and the tile there is 0.
							if (this.stats[3] > 0 && Game.tileAt(this.posX, this.stats[3]) == 0) {
								Game.graphics.setColor(0);
								// A 50×15 ellipse centred under the point. Example: a screen x of
								// 200 at zoom 80 gives 160 - 25 = 135.
								int shadowX = (this.posX - cameraX) * zoomPercent / 100 - 25;
								int shadowY = (this.stats[3] - cameraY) * zoomPercent / 100 - 7;
								Game.drawArc(Game.graphics, shadowX, shadowY, 50, 15, 0, 360, true);
							}
						} else if (this.getAnimation() == 83) {
							this.computeBounds(1);
							// The shadow under animation 83 follows the foot edge of the hit box:
							// bounds[2] when facing left, bounds[0] otherwise.
							int footX = this.posX + (this.isFacingLeft() ? this.bounds[2] : this.bounds[0]) - cameraX;
							Game.graphics.setColor(0);
							int shadowX = footX * zoomPercent / 100 - 25;
							int shadowY = (this.posY - cameraY) * zoomPercent / 100 - 7;
							Game.drawArc(Game.graphics, shadowX, shadowY, 50, 15, 0, 360, true);
						} else if (this.state != 201) {
							Game.graphics.setColor(0);
							int shadowX = (this.posX - cameraX) * zoomPercent / 100 - 25;
							int shadowY = (this.posY - cameraY) * zoomPercent / 100 - 7;
							Game.drawArc(Game.graphics, shadowX, shadowY, 50, 15, 0, 360, true);
						}
					}
					this.drawBody();
					// This condition comes down to Game.state 16 or 29; state 17 is excluded.
					if ((Game.state == 16 || Game.state == 17 || Game.state == 29) && Game.state != 17) {
						renderEffects(this, 256);
					}
					if (this.getAnimation() == 40 && Game.state == 16) {
						// The timer's low bit switches between two frames each tick.
						Game.sprites[10].drawFrame(Game.graphics, 18, this.timer % 2,
								(this.posX - cameraX) * zoomPercent / 100, (this.posY - cameraY) * zoomPercent / 100,
								this.ammo);
					}
					break;
				}
				int drawX = this.posX - cameraX;
				int drawY = this.posY - cameraY;
				// In state 16, frame 21 is drawn behind the body and frame 19 in front of it,
				// except during animation 100.
				if (Game.state == 16 && this.getAnimation() != 100) {
					Game.sprites[10].drawFrame(Game.graphics, 21, this.timer % 2, drawX, drawY, this.ammo);
				}
				this.controller.transform = this.ammo & 7;
				Animation anim = this.controller;
				anim.x = drawX;
				anim.y = drawY;
				this.controller.draw();
				if (Game.state == 16 && this.getAnimation() != 100) {
					Game.sprites[10].drawFrame(Game.graphics, 19, this.timer % Game.sprites[10].frameCount(19), drawX,
							drawY, this.ammo);
				}
				this.finishAnimation();
				break;
			}
			case 2:
				// Returns 0 only while the unit is in state 101.
				if (this.state == 101) {
					return 0;
				}
				break;
			case 3:
				switch (this.flags) {
				case 65536: {
					// The lock counters reset unless the camera target is kind 35 with extra flag
					// 64.
					if (cameraTarget == null || cameraTarget.kind != 35 || !cameraTarget.hasExtraFlag(64)) {
						this.stats[11] = 0;
						Game.lockTimer = 0;
					}
					switch (this.state) {
					case 100: {
						this.reset();
						// levelId chooses the hurt reaction. 2026 changes to state 18. 2017, 2012
						// and 2018 knock the unit back. Any other value calls moveToward(7, ...).
						if (levelId != 2017 && levelId != 2012 && levelId != 2018) {
							if (levelId == 2026) {
								this.setModeState(131072, 18);
							} else {
								this.moveToward(7, 131072, 0);
							}
						} else {
							// 2012 and 2018 use animation 57 with speed angleTable[16]; 2017 uses
							// speed angleTable[15].
							int speed = angleTable[15];
							if (levelId != 2012 && levelId != 2018) {
								this.moveToward(19, 131072, 0);
							} else {
								this.controller.setAnimation(57, 1);
								speed = angleTable[16];
							}
							// The push goes away from the camera target. Example: target at x 100,
							// unit at x 200 gives +speed, a push to the right, and facing left
							// toward the target. The <<8 shifts pixels into fixed point.
							int vel = cameraTarget.posX < this.posX ? speed : -speed;
							this.setVelocityX(vel << 8);
							if (this.flags != 262144) {
								if (vel < 0) {
									this.setFacingLeft(false);
								} else {
									this.setFacingLeft(true);
								}
							}
						}
						this.updateFacing();
						break;
					}
					case 101:
						this.reset();
						this.controller.setAnimation(8, 1);
						break;
					case 102:
						this.reset();
						// 8960 in 8.8 fixed point is 35 px per tick.
						this.velY = 8960;
						this.stopAt(50);
						break;
					default:
						break;
					}
					break;
				}
				case 131072: {
					switch (this.state) {
					case 0:
					case 9: {
						// Compares armor's upper 16 bits, after masking the low 16, with 0x40000.
						if ((this.armor & ~0xffff) == 262144) {
							paused2 = false;
							this.setScalePercent(100);
						}
						this.reset();
						this.stopAt(96);
						break;
					}
					case 1:
					case 17:
						if (lastLevelB < 49 && this.getAnimation() != 4) {
							this.stopAt(4);
							break;
						}
						this.stopAt(4);
						break;
					case 2:
					case 3: {
						// Starting an attack clears the three command bytes and the command count,
						// then loads the hit box from angleTable 0–3.
						saveBuffer[2] = 0;
						saveBuffer[1] = 0;
						saveBuffer[0] = 0;
						commandCount = 0;
						this.reset();
						this.setBounds(angleTable[0], angleTable[1], angleTable[2], angleTable[3]);
						this.applyBounds();
						if (this.state == 3) {
							this.playAnimation(73, 0);
							Unit slash;
							(slash = spawnEffect(26, this.posX, this.posY, 210, Game.sprites[10])).setFacingLeft(this.isFacingLeft());
							slash.children[0] = this;
							Unit trail;
							(trail = spawnEffect(35, this.posX, this.posY, 210, Game.sprites[10])).setFacingLeft(this.isFacingLeft());
							trail.children[0] = this;
							this.updateFacing();
							// The attack is made only when the hit box has nonzero width. Example
							// damage: bulletXs[8]=40 and bonusLevel=5 give 40 + 200/10 = 60.
							if (this.bounds[0] != this.bounds[2]) {
								this.setHitArea(this.bounds);
								this.attack(2024, bulletXs[8] + bulletXs[8] * bonusLevel / 10);
							}
							break;
						}
						this.playAnimation(0, 0);
						Unit swing;
						(swing = spawnEffect(0, this.posX, this.posY, 211, Game.sprites[10])).setFacingLeft(this.isFacingLeft());
						swing.children[0] = this;
						break;
					}
					case 5: {
						this.reset();
						this.playAnimation(5, 0);
						Unit front;
						(front = spawnEffect(3, this.posX, this.posY, this.altitude - 1, Game.sprites[10])).children[0] = this;
						Unit back;
						(back = spawnEffect(4, this.posX, this.posY, 211, Game.sprites[10])).children[0] = this;
						break;
					}
					case 6: {
						this.reset();
						this.setBounds(angleTable[10], angleTable[11], angleTable[12], angleTable[13]);
						this.applyBounds();
						this.playAnimation(16, 0);
						Unit effect;
						(effect = spawnEffect(30, this.posX, this.posY, 209, Game.sprites[10])).setFacingLeft(this.isFacingLeft());
						break;
					}
					case 7:
						this.stats[7] = 0;
						this.reset();
						this.stopAt(76);
						break;
					case 8:
						this.reset();
						player.clearExtraFlag(2);
						this.controller.setAnimation(11, 1);
						break;
					case 10:
						this.children[activeSlot] = null;
						this.reset();
						this.controller.setAnimation(30, 1);
						// Entering state 10 drops the active effect and resets activeBullet to 0.
						activeBullet = 0;
						break;
					case 11:
						this.playAnimation(37, 12);
						break;
					case 12:
						this.stopAt(44);
						break;
					case 13:
						this.playAnimation(38, 0);
						break;
					case 14:
						this.reset();
						player.clearExtraFlag(2);
						this.controller.setAnimation(61, 1);
						break;
					case 15:
						this.reset();
						Game.playSound(7);
						this.controller.setAnimation(68, 1);
						break;
					case 16:
						Game.playSound(7);
						// The effect exists only in Game.state 16. That is why the child's
						// stopAt(6) is also guarded by state 16.
						if (Game.state == 16) {
							Unit effect;
							(effect = spawnUnit(-3, this.posX, this.posY, 6, 0, Game.sprites[10])).setFacingLeft(this.isFacingLeft());
							effect.setDepth(210);
							this.children[activeSlot] = effect;
						}
						if (this.velX == 0 && this.velY == 0) {
							this.stopAt(13);
							if (Game.state == 16) {
								this.children[activeSlot].stopAt(6);
							}
							break;
						}
						// A moving unit is halted before it calls stopAt(13).
						this.velX = 0;
						this.velY = 0;
						this.stopAt(13);
						break;
					case 18:
						this.stopAt(78);
						break;
					default:
						break;
					}
					break;
				}
				case 196608: {
					switch (this.state) {
					case 200:
						this.reset();
						this.playAnimation(24, 201);
						break;
					case 201: {
						int targetX = cameraTarget.params[11];
						int targetY = cameraTarget.params[12];
						this.playAnimation(25, 202);
						int duration = this.controller.getDuration(false);
						// Velocity that reaches the target point by the end of the animation.
						// Example: target 300, x 100, duration 20 gives (200<<8)/20 = 2560, which
						// is 10 px per tick. The duration must be nonzero.
						int vx = (targetX - this.posX << 8) / duration;
						int vy = (targetY - this.posY << 8) / duration;
						this.setVelocityX(vx);
						this.setVelocityY(vy);
						if (vx < 0) {
							this.setFacingLeft(true);
							break;
						}
						this.setFacingLeft(false);
						break;
					}
					case 202:
						this.reset();
						this.moveToward(26, 131072, 0);
						break;
					default:
						break;
					}
					break;
				}
				case 262144: {
					switch (this.state) {
					case 300:
						this.clearExtraFlag(16384);
						this.reset();
						// A marker from sheet 2 is kept in the active slot and highlighted. The
						// player's ground height in stats[3] is reset.
						this.children[activeSlot] = spawnUnit(-3, this.posX, this.posY, 39, 0, Game.sprites[2]);
						this.children[activeSlot].highlight();
						player.stats[3] = 0;
						for (int n = 0; n < this.flags2.length; n++) {
							this.flags2[n] = true;
						}
						for (int n = 0; n < this.flags3.length; n++) {
							this.flags3[n] = true;
						}
						// Extra flag 131072 skips the setup animation and goes straight on with
						// isPathBlocked(301).
						if (this.hasExtraFlag(131072)) {
							this.isPathBlocked(301);
							break;
						}
						if (player.hasExtraFlag(8)) {
							player.clearExtraFlag(8);
						}
						this.controller.setAnimation(53, 1);
						break;
					case 301: {
						if (Game.state == 16 && !this.hasExtraFlag(16384) && !this.hasExtraFlag(131072)) {
							this.children[activeSlot].unhighlight();
						}
						if (!this.hasExtraFlag(147456)) {
							dialogState = 100;
							paused2 = true;
							this.stopAt(40);
						} else {
							this.stopAt(42);
							this.clearExtraFlag(131072);
						}
						this.reset();
						// move up until a free tile is found, at most twice
						int landY = this.posY;
						if (Game.tileAt(this.posX, landY + baseY) != 65535) {
							// Example: each try lifts landY by 20 px, so the unit rises at most 40
							// px even if no free tile is found.
							int tries = 0;
							do {
								landY -= 20;
							} while (++tries <= 1 && Game.tileAt(this.posX, landY + baseY) != 65535);
						}
						this.setY(landY);
						break;
					}
					case 302: {
						int[] velocity = velocityFor(angleLimit, aimAngle);
						this.velX = velocity[0];
						this.velY = velocity[1];
						if (this.velX < 0) {
							this.setFacingLeft(true);
						} else {
							this.setFacingLeft(false);
						}
						// When moving down, the probe is taken at the feet, baseY below y.
						int probeY = this.posY;
						if (this.velY > 0) {
							probeY += baseY;
						}
						// When the diagonal target is blocked, each axis is tested alone and only
						// the blocked one is zeroed. The x test uses the current y, without the
						// foot offset.
						if (Game.tileAt(this.posX + fromFixed(this.velX), probeY + fromFixed(this.velY)) != 65535) {
							if (Game.tileAt(this.posX + fromFixed(this.velX), this.posY) != 65535) {
								this.velX = 0;
							}
							if (Game.tileAt(this.posX, probeY + fromFixed(this.velY)) != 65535) {
								this.velY = 0;
							}
						}
						this.stopAt(40);
						break;
					}
					case 303:
						Game.playSound(8);
						paused2 = false;
						if (this.hasExtraFlag(16384)) {
							this.setScalePercent(100);
						}
						this.reset();
						// Lands on the ground height saved in stats[3] and shakes the screen.
						this.posY = this.stats[3];
						this.moveToward(52, 131072, 0);
						setShake(20, 5, false);
						this.stats[2] = 0;
						break;
					case 304: {
						this.reset();
						this.playAnimation(46, 301);
						this.updateFacing();
						break;
					}
					case 305:
						// With extra flag 16384 the unit finishes at once through event 1008.
						// Otherwise it falls with one pixel per tick² of gravity in fixed point.
						if (this.hasExtraFlag(16384)) {
							this.postEvent(1008, 0, 0, 0, this);
							break;
						}
						this.setVelocityY(0);
						this.accelY = toFixed(1);
						this.stopAt(48);
						break;
					case 306:
						this.reset();
						this.playAnimation(47, 307);
						break;
					case 307: {
						this.postEvent(1008, 0, 0, 0, this);
						break;
					}
					default:
						break;
					}
					break;
				}
				default:
					break;
				}
				break;
			case 1015:
				// Entering mode 196608 is ignored if the unit is already in it, so the jump
				// sequence is not restarted.
				if (this.flags != 196608) {
					this.setModeState(196608, 200);
				}
				break;
			case 1017: {
				if (ammoDelta == 1) {
					this.setModeState(131072, 10);
					// dragOffset is +30 when dragY is 0 and -30 otherwise.
					dragOffset = dragY == 0 ? 30 : -30;
					break;
				}
				this.setModeState(131072, 0);
				this.children[activeSlot] = null;
				break;
			}
			case 1018: {
				this.setFacingLeft(false);
				if (ammoDelta == 1) {
					this.setModeState(131072, 9);
					break;
				}
				this.setModeState(131072, 0);
				break;
			}
			case 1023:
				// Only while the player is in state 10 with an active effect: a nonzero ammoDelta
				// removes the highlight, zero adds it.
				if (player.state == 10 && player.children[activeSlot] != null) {
					if (ammoDelta != 0) {
						player.children[activeSlot].unhighlight();
						break;
					}
					player.children[activeSlot].highlight();
				}
				break;
			case 1024:
				if (!this.hasExtraFlag(128)) {
					if (player.flags == 131072 && player.state == 0) {}
					break;
				}
				// The hint animation follows the unit 180 px above it while the player is idle in
				// mode 131072 state 0. Otherwise flag 128 is cleared and the hint is dismissed.
				if (player.flags == 131072 && player.state == 0) {
					Animation hint = Game.animations[20];
					int hintX = (this.posX - cameraX) * zoomPercent / 100;
					int hintY = (this.posY - 180 - cameraY) * zoomPercent / 100;
					hint.x = hintX;
					hint.y = hintY;
					break;
				}
				this.clearExtraFlag(128);
				Game.dismissHint();
				break;
			case 1035:
				if (player.state != 103 && player.state != 15) {
					// Moves the unit to (ammoDelta, dragY) in fixed point, except while the player
					// is in state 103 or 15.
					this.setPosition(toFixed(ammoDelta), toFixed(dragY));
				}
				break;
			case 1040:
				this.setExtraFlag(4096);
				break;
			case 1041:
				this.clearExtraFlag(4096);
				break;
			case 1050:
				// Bits 1, 2 and 4 of dragY set three extra flags. The player, not this unit,
				// enters mode 262144 state 300. An ammoDelta of 1 also sets flag 16384 and scale
				// 80.
				if (this.flags != 262144) {
					if ((dragY & 1) != 0) {
						this.setExtraFlag(131072);
					}
					if ((dragY & 2) != 0) {
						this.setExtraFlag(4194304);
					}
					if ((dragY & 4) != 0) {
						this.setExtraFlag(8388608);
					}
					player.setModeState(262144, 300);
					if (ammoDelta == 1) {
						this.setExtraFlag(16384);
						this.setScalePercent(80);
					}
				}
				if (joyAction == 1) {
					// Turns the direction into angle units. Example: with Game.fullCircle 1024,
					// joyAction 1 gives 270*1024/360 = 768.
					this.stats[2] = 270 * Game.fullCircle / 360;
					break;
				}
				if (joyAction == 3) {
					this.stats[2] = 90 * Game.fullCircle / 360;
					break;
				}
				if (joyAction == 2) {
					this.stats[2] = 180 * Game.fullCircle / 360;
					break;
				}
				this.stats[2] = 0 * Game.fullCircle / 360;
				break;
			case 2007:
			case 2010:
			case 2012:
			case 2017:
			case 2018:
			case 2026:
			case 2035:
				// hit by an attack
				if (this.state != 5 && this.state != 7 && this.state != 303 && this.state != 8 && this.state != 6
						&& this.state != 14 && this.state != 19 && (this.state != 1 || !player.hasExtraFlag(2))
						&& !Game.isBusy() && (this.getHitCooldown() <= 0 || levelId == 2012 || levelId == 2017)) {
					// Damage is applied only when the cooldown has run out and debug flag 1 is
					// off. Levels 2012 and 2017 can still react while the cooldown is running.
					if (!Game.debugFlags[1] && this.getHitCooldown() <= 0) {
						this.addHealth(-ammoDelta);
					}
					if (event == 2012) {
						// Event 2012 doubles the cooldown. Example: angleTable[14]=30 gives 60
						// ticks.
						this.setHitCooldown(angleTable[14] << 1);
					} else {
						this.setHitCooldown(angleTable[14]);
					}
					// States 2, 3 and 103 ignore the hit reaction, unless the event is 2012.
					if (this.state != 2 && this.state != 3 && this.state != 103 || event == 2012) {
						if (this.state != 15 && this.state != 16) {
							// In mode 262144 the unit either finishes (state 305), plays the flag
							// 16384 hurt animation, or moves from state 301/302 to 304 facing the
							// target. The first two leave before the sound below plays.
							if (this.flags == 262144) {
								if (event == 2035 || event == 2018) {
									Game.playSound(21);
								}
								if (this.getHealth() <= 0) {
									this.isPathBlocked(305);
									break;
								}
								if (this.hasExtraFlag(16384)) {
									this.controller.setAnimation(debugMode2 ? 109 : 100, 1);
									break;
								}
								if (this.state == 302 || this.state == 301) {
									this.isPathBlocked(304);
									if (cameraTarget.kind != 43) {
										this.setFacingLeft(this.posX > cameraTarget.posX);
									}
								}
							} else if (this.getHealth() <= 0) {
								this.setModeState(65536, 101);
							} else if (this.state == 21) {
								this.controller.setAnimation(80, 1);
							} else {
								this.setModeState(65536, 100);
							}
							if (event == 2010) {
								Game.playSound(22);
							} else {
								Game.playSound(21);
							}
							// A kind 28 effect in the player's slot at screenWidth that is still
							// in state 1 is cancelled with isPathBlocked(0).
							if (player.children[screenWidth] != null && player.children[screenWidth].kind == 28
									&& player.children[screenWidth].state == 1) {
								player.children[screenWidth].isPathBlocked(0);
							}
							break;
						}
						// States 15 and 16 always switch to hurt or dead and clear every action
						// flag, so held input does not carry over.
						if (event == 2010) {
							Game.playSound(22);
						} else {
							Game.playSound(21);
						}
						if (this.getHealth() <= 0) {
							this.setModeState(65536, 101);
							break;
						}
						this.setModeState(65536, 100);
						debug = false;
						soundOn = false;
						isAttacking = false;
						active = false;
					}
				}
				break;
			case 2032: {
				this.setModeState(65536, 103);
				break;
			}
			default:
				break;
			}
			return 1;
		case 1:
		case 6:
		case 20:
		case 27:
		case 31:
		case 32:
		case 35:
			return onGenericUnitEvent(event);
		case 3:
			return onKind3Event(event);
		case 5:
			return runCommand(event);
		case 7:
		case 13:
			return updateMode(event);
		case 8:
			return applyControl(event, a0);
		case 9:
			return test(event);
		case 10:
			return runTurn(event);
		case 12:
			return onKind12Event(event);
		case 14:
			return onKind14Event(event);
		case 15:
			return onKind15Event(event);
		case 16:
			return onAction(event);
		case 19:
			return handleCommand(event);
		case 21:
			return onKind21Event(event);
		case 22:
			return onKind22Event(event);
		case 23:
			return onKind23Event(event);
		case 24:
			return onKind24Event(event);
		case 26:
			return onKind26Event(event);
		case 28:
			return onKind28Event(event);
		case 29:
			return onKind29Event(event);
		case 30:
			return onKind30Event(event);
		case 34:
			return onKind34Event(event);
		case 37:
			return onKind37Event(event);
		case 39:
			return onKind39Event(event);
		case 43:
			return onKind43Event(event);
		case 46:
			return onKind46Event(event);
		default:
			switch (this.kind) {
			case 500:
				// Kind 500 handles only events 0, -1 and 12, and always returns -1.
				if (event != 0 && event != -1 && event != 12) {
					break;
				}
				updateView(event);
				break;
			case 503:
			case 504:
				if (event != 0 && event != 1) {
					break;
				}
				return updateState2(event);
			default:
				if (event == 0) {
					// Any other kind only moves its controller on tick events, by a fixed offset
					// from its position, and returns -1.
					int drawX = this.posX - Animation.offsets[2][13];
					int drawY = this.posY - Animation.offsetY(2);
					if (this.controller != null) {
						Animation anim;
						(anim = this.controller).x = drawX;
						anim.y = drawY;
					}
					return -1;
				}
				break;
			}
			return -1;
		}
	}
}
