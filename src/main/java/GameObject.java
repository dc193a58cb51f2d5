final class GameObject {
	int facing = 0;
	int health;
	int maxHealth;
	private int state;
	int energy = 0;
	GameObject nextObject;
	private GameObject prevObject;
	int id;
	boolean inactive = false;
	boolean disabled = false;
	boolean animationPaused = false;
	int height = 0;
	int velocityBonus = 0;
	int type;
	private int mode = 0;
	int posX;
	int posY;
	private int layer;
	private int screenX;
	private int screenY;
	private int lastX = -1;
	private int lastY = -1;
	int flags;
	int[] params;
	int[] bounds;
	private int[] pathPoints;
	TileMap animation;
	int animKind = -1;
	private int animationId = 0;
	int frame = 0;
	int spawnSlot = -1;
	int talkTextId = -1;
	private static int score;
	private static TileRenderer[] sprites;
	private static boolean[] spritesLoaded;
	private static boolean[] spritesFailed;
	private static boolean[] spritesLoading;
	static TileRenderer[] levelImages;
	static boolean[] levelImagesLoaded;
	static boolean[] levelImagesFailed;
	static int hitFlashTimer;
	static GameObject[] objectLists;
	private int listIndex = -1;
	private static int nearestGap;
	private static int idleTimer;
	private static GameObject target;
	private static int targetX;
	private static int targetY;
	static int moveX;
	static int moveY;
	static int pathTimer;
	private static int fuseTimer;
	static int recoverTimer;
	private static int pendingState;
	private static int direction;
	private static int lastDirection;
	private static int secondDirection;
	private static int pendingTurn;
	private static int velX;
	private static int velY;
	private static boolean stunned;
	private static int stunTimer;
	static GameObject lastHit;
	private static int attackIndex;
	private static int hitDamage;
	public static int attackPower;
	private static int[] dirDx;
	private static int[] dirDy;
	private static boolean jumpPressed;
	private int pendingDir1;
	private int pendingDir2;
	private static int[] dirMasks;
	private static boolean bossFlag;
	private int accelX;
	private int accelY;
	private boolean defeated;
	private int stepTimer;
	private int waitTimer;
	private static int attackCount;
	private static int chaseTimer;
	private static int globalTimer;
	private int lifeTimer;

	static {
		new GameObject();
		sprites = null;
		spritesLoaded = null;
		spritesFailed = null;
		spritesLoading = null;
		levelImages = null;
		levelImagesLoaded = null;
		levelImagesFailed = null;
		hitFlashTimer = 0;
		objectLists = new GameObject[11];
		nearestGap = 0;
		stunned = false;
		attackPower = 5;
		dirDx = new int[] { 0, 0, -1, 1 };
		dirDy = new int[] { -1, 1, 0, 0 };
		jumpPressed = false;
		dirMasks = new int[] { 0x404, 0x900, 0x1010, 0x2040 };
		bossFlag = false;
		int[] order = { 0, 5, 3, 7, 1, 6, 2, 4 };
		int[] empty = { -1, -1, -1 };
		attackCount = 0;
		chaseTimer = 0;
		globalTimer = 0;
	}

	GameObject() {
		this.animation = null;
	}

	/**
	 * Type 29 goes to list 9, and type 7 to list 4, where battle zones are looked up. All others
	 * go to list 1.
	 */
	static GameObject create(int[] params) {
		GameObject obj = new GameObject();
		obj.init(params);
		if (obj.type == 29) {
			addToList(obj, 9);
		} else if (obj.type == 7) {
			addToList(obj, 4);
		} else {
			addToList(obj, 1);
		}
		return obj;
	}

	/**
	 * The effect appears 40 units above the head, on list 2. As type -4 it becomes -1 when its
	 * animation ends and is then unlinked.
	 */
	private GameObject spawnEffect(int index) {
		GameObject obj = new GameObject();
		obj.posX = this.posX;
		obj.posY = this.posY - GameCanvas.toFixed(40) - this.height;
		obj.updateScreenPos();
		obj.type = -4;
		obj.animKind = 4;
		obj.animation = new TileMap(GameCanvas.sprites[4], screenX, screenY);
		obj.animation.setSequence(0, 1);
		addToList(obj, 2);
		return obj;
	}

	static void initArrays() {
		sprites = new TileRenderer[5];
		spritesLoaded = new boolean[5];
		spritesFailed = new boolean[5];
		spritesLoading = new boolean[5];
		levelImages = new TileRenderer[3];
		levelImagesLoaded = new boolean[3];
		levelImagesFailed = new boolean[3];
	}

	/**
	 * Builds a requested sprite sheet once: spritesFailed is set after the load, so later calls
	 * return early. Index 1 is never built here. spritesLoading picks the loadSprite arguments.
	 */
	static void loadObjectSprites(int index) {
		if (index == 1) {
			return;
		}
		if (!spritesLoaded[index] || spritesFailed[index]) {
			return;
		}
		if (spritesLoading[index]) {
			sprites[index] = GameCanvas.loadSprite(index, 3, false);
		} else {
			sprites[index] = GameCanvas.loadSprite(index, 1, true);
		}
		spritesFailed[index] = true;
	}

	/**
	 * Same build-once rule for level images.
	 */
	static void loadCharSprites(int index) {
		if (!levelImagesLoaded[index] || levelImagesFailed[index]) {
			return;
		}
		levelImages[index] = new TileRenderer();
		levelImages[index].load(GameCanvas.readEntry(index), 0);
		levelImages[index].buildPalette(0, 0, -1, -1);
		levelImages[index].prepare();
		levelImagesFailed[index] = true;
	}

	/**
	 * The flag arrays become null, so initArrays must run again before init or the loaders are
	 * used.
	 */
	static void releaseImages() {
		if (levelImages != null) {
			for (int i = 0; i < 3; i++) {
				if (levelImages[i] != null) {
					levelImages[i].release();
				}
				levelImages[i] = null;
			}
		}
		levelImagesLoaded = null;
		levelImagesFailed = null;
		if (sprites != null) {
			for (int i = 0; i < 5; i++) {
				if (sprites[i] != null) {
					sprites[i].release();
				}
				sprites[i] = null;
			}
		}
		spritesLoaded = null;
		spritesFailed = null;
		spritesLoading = null;
	}

	final void resetCounter() {
		this.state = 0;
	}

	private int[] getAttackBox() {
		int pixelX = GameCanvas.fixedToPixel(this.posX);
		int pixelY = GameCanvas.fixedToPixel(this.posY);
		return computeBox(pixelX, pixelY, 1);
	}

	private int[] getBodyBox() {
		int pixelX = GameCanvas.fixedToPixel(this.posX);
		int pixelY = GameCanvas.fixedToPixel(this.posY);
		return computeBox(pixelX, pixelY, 0);
	}

	private int[] getFootBox() {
		int pixelX = GameCanvas.fixedToPixel(this.posX);
		int pixelY = GameCanvas.fixedToPixel(this.posY);
		return computeBox(pixelX, pixelY, 2);
	}

	/**
	 * Returns [x1, y1, x2, y2] in world pixels, raised by the object's height. Kind 1 uses a fixed
	 * 16 by 8 box for types 5 and 6, and an empty box at the point otherwise. Other kinds take the
	 * frame box from the renderer as x, y, width and height. An empty frame box gets x1 = -id and
	 * x2 = -2·id before the offset; for id 7 that is -7 and -14, which hasArea rejects.
	 */
	private int[] computeBox(int px, int py, int boxKind) {
		int[] box = new int[4];
		py -= GameCanvas.fixedToPixel(this.height);
		if (boxKind == 1) {
			switch (this.type) {
				case 6:
					box[0] = -8;
					box[1] = -4;
					box[2] = 8;
					box[3] = 4;
					break;
				case 5:
					box[0] = -8;
					box[1] = -4;
					box[2] = 8;
					box[3] = 4;
					break;
			}
		} else if (this.animation != null) {
			this.animation.getRenderer().getFrameBox(this.animation.getSequence(),
					this.animation.getFrame(), boxKind, box, this.flags);
			if (box[2] + box[3] <= 0) {
				box[0] = -this.id;
				box[2] = -this.id;
			}
			box[2] = box[0] + box[2];
			box[3] = box[1] + box[3];
		}
		box[0] += px;
		box[1] += py;
		box[2] += px;
		box[3] += py;
		return box;
	}

	private void triggerAction() {
		// Bit 0x4000 is a fire latch. Once it is set, the action does not run again until the
		// latch is cleared: by leaving the area, by sendEvent, or by the re-arming cases 0 and 2
		// below. With 0x2000 set, the trigger also drops its enable bit 0x1000 and so fires once.
		// These bits come from params[3] << 12 in init: params[3] = 3 gives 0x3000, enabled and
		// one-shot.
		if ((this.flags & 0x4000) != 0) {
			return;
		}
		this.flags |= 0x4000;
		if ((this.flags & 0x2000) != 0) {
			this.flags &= ~0x1000;
		}
		// Kinds 0 and 2 only re-arm. Kinds 1, 5, 6 and 7 send a command: to an actor when
		// params[5] is positive, as a cinematic otherwise. Kind 9 damages the player by params[7].
		switch (this.params[0]) {
			case 0:
				this.flags &= ~0x4000;
				return;
			case 1:
			case 2:
			case 5:
			case 6:
			case 7:
				boolean proceed = true;
				switch (this.params[0]) {
					case 1:
						break;
					case 2:
						proceed = false;
						this.flags &= ~0x4000;
						break;
				}
				if (!proceed) {
					break;
				}
				if (this.params[5] > 0) {
					GameCanvas.sendActorEvent(this.params[5], this.params[6], this.params[7]);
				} else {
					GameCanvas.executeCommand(this.params[6], this.params[7], this.params[8], this.params[9]);
				}
				break;
			case 9:
				GameCanvas.playerActor.damage(this.params[7]);
				break;
		}
	}

	static void updateAll() {
		for (int layerIdx = 0; layerIdx < 11; layerIdx++) {
			for (GameObject obj = objectLists[layerIdx]; obj != null; obj = obj.nextObject) {
				obj.updateAnimation();
			}
		}
	}

	static void refreshView() {
		for (int layerIdx = 0; layerIdx < 11; layerIdx++) {
			// List 5 holds the stat records that enemies read in updateAnimation. They are never
			// updated here, and clearAll keeps them.
			if (layerIdx == 5) {
				continue;
			}
			GameObject next;
			for (GameObject obj = objectLists[layerIdx]; obj != null; obj = next) {
				// Saved before the update because case -1 unlinks obj, which clears its
				// nextObject.
				next = obj.nextObject;
				int px = obj.posX >> 8;
				int py = obj.posY >> 8;
				int camX = GameCanvas.fixedToPixel(GameCanvas.camera.posX);
				int camY = GameCanvas.fixedToPixel(GameCanvas.camera.posY);
				// Objects outside a pixel window around the camera are skipped. Types 5, 4 and 19
				// are exempt, and so is everything while the camera sits at pixel X 0. With the
				// camera at (200, 100) the window is X 127–337 and Y 61–299. Shift binds looser
				// than minus, so the type 8 bound is (camX - 128) >> 1.
				if (!(obj.type == 5 || GameCanvas.fixedToPixel(GameCanvas.camera.posX) == 0 || obj.type == 4
						|| px > camX - 64 - 10 && px < camX + 128 + 10 && py > camY - 40 && py < camY + 160 + 40
						|| obj.type == 8 && px > camX - 128 >> 1 && px < camX + 128 || obj.type == 19)) {
					continue;
				}
				GameCanvas.playerActor.getClass();
				switch (obj.type) {
					case -4:
						if (!obj.animationPaused) {
							obj.animation.advance(GameCanvas.frameDelta);
						}
						if (obj.animation.isFinished()) {
							obj.type = -1;
						}
						break;
					case -1:
						obj.unlink();
						break;
					case 2:
						if (!obj.animationPaused && obj.animation != null) {
							obj.animation.advance(GameCanvas.frameDelta);
						}
						break;
					case 4:
						// Type 4 triggers are checked only while enabled (0x1000) and not
						// disabled. Kinds 6, 7 and 8 are never checked here.
						if (!obj.disabled && obj.params[0] != 6 && obj.params[0] != 7 && obj.params[0] != 8
								&& (obj.flags & 0x1000) != 0) {
							int checkX = 0;
							int checkY = 0;
							GameObject anchor = findById(obj.params[13]);
							if (anchor != null) {
								// An anchored trigger follows its anchor, centred on it, with an
								// area of params[1] by params[2] pixels. A polygon area is shifted
								// by the same delta as its first point, so its shape is kept.
								obj.posX = anchor.posX - GameCanvas.toFixed(obj.params[1] >> 1);
								obj.posY = anchor.posY - GameCanvas.toFixed(obj.params[2] >> 1);
								if (obj.params[11] > 0) {
									GameObject polygon = findById(obj.params[11]);
									int xDiff = obj.posX - polygon.pathPoints[0];
									int yDiff = obj.posY - polygon.pathPoints[1];
									int pathLen = polygon.pathPoints.length;
									for (int i = 0; i < pathLen; i += 2) {
										polygon.pathPoints[i] = polygon.pathPoints[i] + xDiff;
										polygon.pathPoints[i + 1] = polygon.pathPoints[i + 1] + yDiff;
									}
								} else {
									obj.bounds[0] = anchor.posX - GameCanvas.toFixed(obj.params[1] >> 1);
									obj.bounds[1] = anchor.posY - GameCanvas.toFixed(obj.params[2] >> 1);
									obj.bounds[2] = anchor.posX + GameCanvas.toFixed(obj.params[1] >> 1);
									obj.bounds[3] = anchor.posY + GameCanvas.toFixed(obj.params[2] >> 1);
								}
							}
							// params[4] names the object to watch; zero or less watches the
							// player. With params[12] equal to 1, a watched object above the
							// ground does not set the trigger off.
							if (obj.params[4] > 0) {
								GameObject watched = findById(obj.params[4]);
								if (watched != null) {
									checkX = watched.posX;
									checkY = watched.posY;
									if (obj.params[12] == 1 && watched.height > 0) {
										break;
									}
								}
							} else {
								checkX = GameCanvas.playerActor.posX;
								checkY = GameCanvas.playerActor.posY;
								if (obj.params[12] == 1 && GameCanvas.playerActor.height > 0) {
									break;
								}
							}
							if (obj.params[11] > 0) {
								GameObject polygon = findById(obj.params[11]);
								if (polygon.listIndex != 5 && !insidePolygon(checkX, checkY, polygon.pathPoints)) {
									// Clearing the latch whenever the point is outside makes the
									// trigger fire once per entry, not on every frame inside.
									obj.flags &= ~0x4000;
									break;
								}
								if (obj.params[12] == 1 && obj.params[4] <= 0 && GameCanvas.playerActor.height > 0) {
									obj.flags &= ~0x4000;
									break;
								}
							} else if (checkX < obj.bounds[0] || checkX > obj.bounds[2] || checkY < obj.bounds[1]
									|| checkY > obj.bounds[3]) {
								obj.flags &= ~0x4000;
								break;
							}
							// Nothing fires in game states 1 and 2. Player-watching triggers stop
							// once the player's health is 0.
							if (GameCanvas.playState != 2 && GameCanvas.playState != 1
									&& (obj.params[4] > 0 || GameCanvas.playerActor.health > 0)) {
								obj.triggerAction();
							}
						}
						break;
					case 5: {
						if (!obj.animationPaused) {
							obj.animation.advance(GameCanvas.frameDelta);
						}
						GameObject highest = null;
						int highestLevel = 0;
						// Among non-disabled kind-13 triggers that contain the player, this picks
						// the one with the largest params[7]. nearestGap takes that level only
						// when the player's pixel height plus 25 reaches it: with params[7] at 30,
						// the player must be at least 5 pixels up. canMoveTo and the slide code
						// compare heights against nearestGap.
						GameObject trigger = objectLists[1];
						while (trigger != null) {
							if (trigger.type == 4 && !trigger.disabled && trigger.params[0] == 13) {
								GameObject anchor = findById(trigger.params[13]);
								if (anchor != null) {
									trigger.posX = anchor.posX - GameCanvas.toFixed(trigger.params[1] >> 1);
									trigger.posY = anchor.posY - GameCanvas.toFixed(trigger.params[2] >> 1);
									if (trigger.params[11] > 0) {
										GameObject polygon = findById(trigger.params[11]);
										int xDiff = trigger.posX - polygon.pathPoints[0];
										int yDiff = trigger.posY - polygon.pathPoints[1];
										int pathLen = polygon.pathPoints.length;
										for (int i = 0; i < pathLen; i += 2) {
											polygon.pathPoints[i] = polygon.pathPoints[i] + xDiff;
											polygon.pathPoints[i + 1] = polygon.pathPoints[i + 1] + yDiff;
										}
									} else {
										trigger.bounds[0] = anchor.posX - GameCanvas.toFixed(trigger.params[1] >> 1);
										trigger.bounds[1] = anchor.posY - GameCanvas.toFixed(trigger.params[2] >> 1);
										trigger.bounds[2] = anchor.posX + GameCanvas.toFixed(trigger.params[1] >> 1);
										trigger.bounds[3] = anchor.posY + GameCanvas.toFixed(trigger.params[2] >> 1);
									}
								}
								int playerX = GameCanvas.playerActor.posX;
								int playerY = GameCanvas.playerActor.posY;
								if (trigger.params[11] > 0) {
									if (!insidePolygon(playerX, playerY, findById(trigger.params[11]).pathPoints)) {
										trigger = trigger.nextObject;
										continue;
									}
								} else if (playerX < trigger.bounds[0] || playerX > trigger.bounds[2]
										|| playerY < trigger.bounds[1] || playerY > trigger.bounds[3]) {
									trigger = trigger.nextObject;
									continue;
								}
								if (GameCanvas.toFixed(trigger.params[7]) > highestLevel) {
									highest = trigger;
									highestLevel = GameCanvas.toFixed(trigger.params[7]);
								}
							}
							trigger = trigger.nextObject;
						}
						if (highest != null
								&& GameCanvas.fixedToPixel(GameCanvas.playerActor.height) + 25 >= highest.params[7]) {
							nearestGap = GameCanvas.toFixed(highest.params[7]);
						} else {
							nearestGap = 0;
						}
						// moveX and moveY keep the last spot where the player stood on the ground,
						// unblocked, in walk sequence 1–4.
						if ((obj.state == 0 || obj.state == 1) && obj.height == 0 && obj.canMoveTo(obj.posX, obj.posY)
								&& (obj.animation.getSequence() == 1 || obj.animation.getSequence() == 2
										|| obj.animation.getSequence() == 3 || obj.animation.getSequence() == 4)) {
							moveX = obj.posX;
							moveY = obj.posY;
						}
						if (GameCanvas.battleZone != -1) {
							GameObject enemy = objectLists[1];
							// While a battle zone is set, it ends once no active, enabled type 6
							// enemy of that zone has been inside the camera span for more than 500
							// frameDelta units. Any such enemy resets pathTimer to 0.
							while (true) {
								if (enemy == null) {
									if ((pathTimer += GameCanvas.frameDelta) > 500) {
										GameObject zone = findInList(GameCanvas.battleZone, 4);
										if (zone != null) {
											if (zone.params[0] != -1 && zone.params[0] != 65535) {
												GameCanvas.executeCommand(100, zone.params[1], zone.params[0], -1);
											}
											// Unlinking the zone from list 4 means it can never be
											// entered again.
											zone.unlink();
											GameCanvas.showDirectionArrow = true;
										}
										pathTimer = 0;
										GameCanvas.battleZone = -1;
									}
									break;
								}
								if (enemy.type == 6 && !enemy.inactive && !enemy.disabled
										&& enemy.posX >= GameCanvas.cameraLeft && enemy.posX <= GameCanvas.cameraRight
										&& enemy.params[21] == GameCanvas.battleZone) {
									pathTimer = 0;
									break;
								}
								enemy = enemy.nextObject;
							}
						}
						if (!obj.inactive && !obj.disabled) {
							if (recoverTimer > 0) {
								recoverTimer -= GameCanvas.frameDelta;
							}
							if (stunned && (stunTimer -= GameCanvas.frameDelta) <= 0) {
								stunned = false;
							}
							if (GameCanvas.battleZone == -1) {
								// Entering a zone (strictly inside its bounds) starts the battle.
								// The zone's left edge moves 32 units left and becomes the
								// camera's left limit. The zone's living type 6 enemies are woken
								// with a 2000 wait, and its type 8 objects are activated.
								for (GameObject zone = objectLists[4]; zone != null; zone = zone.nextObject) {
									if (obj.posX <= zone.bounds[0] || obj.posX >= zone.bounds[2]
											|| obj.posY <= zone.bounds[1] || obj.posY >= zone.bounds[3]) {
										continue;
									}
									GameCanvas.battleZone = zone.id;
									zone.bounds[0] -= GameCanvas.toFixed(32);
									GameCanvas.cameraLeft = zone.bounds[0];
									GameCanvas.cameraRight = zone.bounds[2];
									break;
								}
								if (GameCanvas.battleZone != -1) {
									for (GameObject other = objectLists[1]; other != null; other = other.nextObject) {
										if (other.type != 6 && other.type != 8) {
											continue;
										}
										if (other.type == 6) {
											if (other.health <= 0) {
												continue;
											}
											if (other.params[21] == GameCanvas.battleZone) {
												other.disabled = false;
												other.state = 0;
												other.waitTimer = 2000;
											}
										} else if (other.type == 8 && other.params[0] == GameCanvas.battleZone) {
											other.inactive = false;
											other.disabled = false;
										}
									}
								}
							}
							boolean finished = obj.animation.isFinished();
							int stepX = obj.posX + velX + (GameCanvas.toFixed(0) * GameCanvas.frameDelta >> 10);
							int stepY = obj.posY + velY;
							if (obj.canMoveTo(stepX, stepY)) {
								obj.posX = stepX;
								obj.posY = stepY;
							}
							// Keeps the player one unit inside the camera span on the side it
							// faces.
							if (obj.posX <= GameCanvas.cameraLeft && GameCanvas.scrollRight) {
								obj.posX = GameCanvas.cameraLeft + GameCanvas.toFixed(1);
							} else if (obj.posX >= GameCanvas.cameraRight && !GameCanvas.scrollRight) {
								obj.posX = GameCanvas.cameraRight - GameCanvas.toFixed(1);
							}
							switch (obj.state) {
								case 2:
									// In the death state, once the animation ends, fuseTimer
									// counts down and the game moves to screen 22 when it runs
									// out.
									if (finished) {
										velX = 0;
										velY = 0;
										if (obj.state != 2) {
											obj.velocityBonus = 0;
										}
										if (fuseTimer <= 0) {
											GameCanvas.pendingState = 16;
											GameCanvas.loadType = 3;
											GameCanvas.setGameMode(22);
											break;
										}
										fuseTimer -= GameCanvas.frameDelta;
									}
									break;
								case 4:
									if (finished) {
										obj.setState(0);
										GameCanvas.playMusic(11);
									}
									break;
								case 63:
								case 64:
								case 65:
								case 98:
								case 111:
									if (0 != obj.animation.getFrame()) {
										obj.attack(true, true);
									}
									obj.idle(finished);
									break;
								case 108: {
									obj.attack(true, true);
									// Dash toward the target: each axis snaps onto it once within
									// 14 (Y) or 15 (X) units, otherwise moves 8 per frame toward
									// it.
									if ((targetY - obj.posY < 0 ? -(targetY - obj.posY) : targetY - obj.posY) < GameCanvas.toFixed(14)) {
										velY = 0;
										obj.posY = targetY;
									} else {
										velY = GameCanvas.toFixed(8) * (targetY > obj.posY ? 1 : -1);
									}
									if ((targetX - obj.posX < 0 ? -(targetX - obj.posX) : targetX - obj.posX) < GameCanvas.toFixed(15)) {
										velX = 0;
										obj.posX = targetX;
									} else {
										velX = GameCanvas.toFixed(8) * (targetX > obj.posX ? 1 : -1);
									}
									obj.idle(finished);
									break;
								}
								case 116:
									if (!GameCanvas.isActionKey(1)) {
										idleTimer = 0;
										obj.setState(117);
									}
									GameCanvas.playMusic(12);
									break;
								case 117:
									if (obj.animation.isFinished()) {
										obj.setState(0);
									}
									break;
								default: {
									// A direction key that matches the current direction goes to
									// pendingDir1; any other key goes to pendingDir2, and the last
									// one wins. Diagonal keys set one vertical and one horizontal
									// direction. Index 0 is -Y, 1 is +Y, 2 is -X and 3 is +X,
									// matching dirDx and dirDy.
									obj.pendingDir1 = -1;
									obj.pendingDir2 = -1;
									for (int dir = 0; dir < 4; dir++) {
										if (GameCanvas.isActionKey(dirMasks[dir])) {
											obj.setDir(dir);
										}
									}
									if (GameCanvas.isActionKey(2)) {
										obj.setDir(0);
										obj.setDir(2);
									} else if (GameCanvas.isActionKey(8)) {
										obj.setDir(0);
										obj.setDir(3);
									} else if (GameCanvas.isActionKey(128)) {
										obj.setDir(1);
										obj.setDir(2);
									} else if (GameCanvas.isActionKey(512)) {
										obj.setDir(1);
										obj.setDir(3);
									}
									int oldDir = direction;
									// With no key held, the player queues idle. A new direction
									// alone becomes the move direction. Holding the current
									// direction keeps it and adds the other key as the diagonal.
									if (obj.pendingDir1 == -1) {
										if (obj.pendingDir2 == -1) {
											obj.queueState(0);
										} else {
											secondDirection = -1;
											if (obj.state == 0) {
												obj.setMove(obj.pendingDir2, 0);
											} else {
												obj.setMove(obj.pendingDir2, 1);
											}
										}
									} else {
										secondDirection = obj.pendingDir2;
										obj.setMove(obj.pendingDir1, 1);
									}
									if (obj.state == 0) {
										velX = 0;
										velY = 0;
									}
									if (direction != oldDir) {
										lastDirection = oldDir;
									}
									if (secondDirection != -1) {
										lastDirection = secondDirection;
									}
									actions: {
										if (obj.state == 0 || obj.state == 1) {
											// On the ground, keys 5 and 11 attack. If no enemy is
											// near but one is farther ahead, the player dashes
											// (108) to 10 units short on its own side. Otherwise
											// the plain attack (63) starts. Key 19 spends 60
											// energy on the special (98) and needs at least 60.
											// Only walking (state 1) goes on to the movement code.
											if (!GameCanvas.isKeyJustPressed(5) && !GameCanvas.isKeyJustPressed(11)) {
												if (GameCanvas.isKeyJustPressed(19)) {
													if (GameCanvas.playerActor.energy >= 60) {
														GameCanvas.playMusic(14);
														GameCanvas.playerActor.energy -= 60;
														if (GameCanvas.playerActor.energy < 0) {
															GameCanvas.playerActor.energy = 0;
														}
														bossFlag = true;
														obj.setState(98);
													}
													GameCanvas.hudRefresh = 1;
												}
											} else if (!obj.findTarget(true) && obj.findTarget(false)) {
												targetX = target.posX + GameCanvas.toFixed(target.posX > obj.posX ? -10 : 10);
												targetY = target.posY;
												obj.setState(108);
											} else {
												obj.setState(63);
											}
											if (obj.state != 1) {
												break actions;
											}
										}
										int speed = 0;
										switch (obj.state) {
											case 1:
											case 23:
												speed = 5;
												break;
											default:
												break;
										}
										int nextX = obj.posX + dirDx[direction] * GameCanvas.toFixed(speed);
										int nextY = obj.posY + dirDy[direction] * GameCanvas.toFixed(speed);
										int cornerX = nextX;
										int cornerY = nextY;
										boolean canMove = obj.canMoveTo(nextX, nextY);
										// When the current spot is already blocked, moving ahead
										// is allowed so the player can get out.
										if (!obj.canMoveTo(obj.posX, obj.posY)) {
											canMove = true;
										}
										boolean canMove2 = canMove;
										boolean canMove3 = canMove;
										if (secondDirection != -1) {
											int sideX = obj.posX + dirDx[secondDirection] * GameCanvas.toFixed(speed);
											int sideY = obj.posY + dirDy[secondDirection] * GameCanvas.toFixed(speed);
											int diagonalX = cornerX + dirDx[secondDirection] * GameCanvas.toFixed(speed);
											int diagonalY = cornerY + dirDy[secondDirection] * GameCanvas.toFixed(speed);
											canMove2 = obj.canMoveTo(sideX, sideY);
											canMove3 = obj.canMoveTo(diagonalX, diagonalY);
										}
										// Any blocked probe stops velocity on that axis before a
										// slide is tried: ahead, the second direction, or the
										// diagonal corner.
										if (!canMove || !canMove2 || !canMove3) {
											if (!canMove) {
												if (direction <= 1) {
													velY = 0;
												} else {
													velX = 0;
												}
											}
											if (secondDirection != -1) {
												if (secondDirection <= 1) {
													velY = 0;
												} else {
													velX = 0;
												}
											}
											// slide sideways along the blocking edge
											if (!canMove && obj.height <= nearestGap) {
												// direction ^ 1 is the opposite direction, and
												// direction ^ 2 is a perpendicular one (0↔2, 1↔3). A
												// last direction that is unset or opposite is
												// swapped for a perpendicular, so a slide never
												// reverses.
												if (lastDirection == -1 || lastDirection == (direction ^ 1)) {
													lastDirection = direction ^ 2;
												}
												// Slide step in fixed units: speed 5 gives 5 << 7 =
												// 640 on the moving axis.
												int lastDirXSpeed = speed * dirDx[lastDirection] << 7;
												int lastDirYSpeed = speed * dirDy[lastDirection] << 7;
												// If that perpendicular is blocked too, a random one
												// of the two perpendiculars is tried.
												if (!obj.canMoveTo(obj.posX + lastDirXSpeed, obj.posY + lastDirYSpeed)) {
													if (direction != 2 && direction != 3) {
														lastDirection = 2 + GameCanvas.randomRange(0, 2);
													} else {
														lastDirection = 0 + GameCanvas.randomRange(0, 2);
													}
													lastDirXSpeed = speed * dirDx[lastDirection] << 7;
													lastDirYSpeed = speed * dirDy[lastDirection] << 7;
												}
												if (obj.canMoveTo(obj.posX + lastDirXSpeed, obj.posY + lastDirYSpeed)) {
													if (lastDirXSpeed > velX) {
														obj.setFacing(3);
														pendingTurn = 3;
													} else if (lastDirXSpeed < velX) {
														obj.setFacing(2);
														pendingTurn = 2;
													}
													velX = lastDirXSpeed;
													velY = lastDirYSpeed;
												}
											}
										}
										// pendingTurn and pendingState are used here and then
										// cleared. A queued state takes priority over idle.
										if (pendingTurn != -1) {
											obj.setFacing(pendingTurn);
										}
										if (pendingState == -1) {
											obj.setState(0);
										} else {
											obj.setState(pendingState);
										}
										pendingState = -1;
										pendingTurn = -1;
									}
									// Holding key 1 for 1000 frameDelta units starts the charge
									// (116). Releasing it fires the charged attack (117).
									if (!GameCanvas.isActionKey(1)) {
										idleTimer = 0;
									} else if (GameCanvas.isActionKey(1)) {
										idleTimer += GameCanvas.frameDelta;
									}
									if (idleTimer >= 1000) {
										obj.setState(116);
									}
									break;
								}
							}
						}
						if (GameCanvas.showDirectionArrow && obj.posX > GameCanvas.cameraRight) {
							GameCanvas.showDirectionArrow = false;
						}
						break;
					}
					case 6:
						if (!obj.animationPaused) {
							obj.animation.advance(GameCanvas.frameDelta);
						}
						if (!obj.disabled && !obj.inactive) {
							int oldX = obj.posX;
							int oldY = obj.posY;
							int clear = 1;
							if (!obj.canMoveTo(oldX, oldY) || obj.collides(obj.posX, obj.posY)) {
								clear = 0;
							}
							boolean animFinished = obj.animation.isFinished();
							obj.posX += obj.accelX * GameCanvas.frameDelta >> 10;
							obj.posY += obj.accelY * GameCanvas.frameDelta >> 10;
							if (obj.state == 0) {
								obj.state = 1;
							}
							// Only an enemy that started the frame unblocked, is not in state 3,
							// and is inside the camera during a battle has a blocked move undone,
							// axis by axis.
							if (clear != 0 && obj.state != 3 && GameCanvas.battleZone != -1
									&& obj.posX > GameCanvas.cameraLeft && obj.posX < GameCanvas.cameraRight
									&& (!obj.canMoveTo(obj.posX, obj.posY) || obj.collides(obj.posX, obj.posY))) {
								if (!obj.canMoveTo(obj.posX, oldY) || obj.collides(obj.posX, oldY)) {
									obj.posX = oldX;
								}
								if (!obj.canMoveTo(oldX, obj.posY) || obj.collides(oldX, obj.posY)) {
									obj.posY = oldY;
								}
							}
							switch (obj.state) {
								case 1: {
									obj.chase(false);
									int facing = -1;
									// Keeps a 30-unit horizontal and 5-unit vertical dead zone
									// around the player. params[26] is the walking speed taken
									// from the stat record.
									if (obj.posX < GameCanvas.playerActor.posX - GameCanvas.toFixed(30)) {
										facing = 3;
										obj.accelX = obj.params[26];
									} else if (obj.posX > GameCanvas.playerActor.posX + GameCanvas.toFixed(30)) {
										facing = 2;
										obj.accelX = -obj.params[26];
									} else {
										obj.accelX = 0;
									}
									if (chaseTimer > 0) {
										chaseTimer--;
										if (obj.posX < GameCanvas.playerActor.posX) {
											obj.accelX = -obj.params[26];
										} else {
											obj.accelX = obj.params[26];
										}
										if (obj.posX < GameCanvas.cameraLeft + obj.params[26]
												|| obj.posX > GameCanvas.cameraRight - obj.params[26]) {
											obj.accelX = 0;
										}
									}
									if (facing == 3) {
										obj.facing = 1;
									}
									if (facing == 2) {
										obj.facing = 0;
									}
									obj.params[3] = facing;
									if (obj.posY > GameCanvas.playerActor.posY + GameCanvas.toFixed(5)) {
										obj.accelY = -obj.params[26];
									} else if (obj.posY < GameCanvas.playerActor.posY - GameCanvas.toFixed(5)) {
										obj.accelY = obj.params[26];
									} else {
										obj.accelY = 0;
									}
									// With no movement needed, the enemy stands (state 5) and then
									// attacks. globalTimer counts stands for id 79 on level 1 and
									// id 38 on level 4. Above 20, state 5 goes through 42 and 87,
									// a 30-tick pause, before starting over.
									if (obj.accelY == 0 && obj.accelX == 0) {
										if (obj.id == 79 && GameCanvas.level == 1
												|| obj.id == 38 && GameCanvas.level == 4) {
											globalTimer++;
										}
										obj.state = 5;
										break;
									}
									if (obj.mode == 1) {
										obj.playAnim(19);
										break;
									}
									obj.playAnim(3);
									break;
								}
								case 2: {
									boolean done = obj.chase(animFinished);
									obj.stepTimer += GameCanvas.frameDelta;
									if (!done && obj.stepTimer <= 120) {
										break;
									}
									obj.stepTimer = 0;
									obj.state = 0;
									obj.waitTimer += 120;
									GameCanvas.playMusic(10);
									break;
								}
								case 3:
									if (obj.id == 79 && GameCanvas.level == 1
											|| obj.id == 38 && GameCanvas.level == 4) {
										GameCanvas.playMusic(7);
									}
									globalTimer = 0;
									obj.accelX = 0;
									obj.accelY = 0;
									obj.setAnim(10, 1);
									obj.state = 4;
									break;
								case 4: {
									// A zone is cleared once no other undefeated type 6 or 8 of
									// the same params[21] zone remains. A group (params[22]) fires
									// its cinematic once all its members are defeated. -1 and
									// 65535 mean none. Level 18 never clears its zone here. The
									// object counts as defeated at once and is unlinked when its
									// animation ends.
									boolean triggerCleared = true;
									boolean zoneCleared = true;
									if (GameCanvas.level == 18) {
										zoneCleared = false;
									}
									GameObject other = objectLists[1];
									while (other != null) {
										if (other.type != 6 && other.type != 8 || other.defeated || other == obj) {
											other = other.nextObject;
											continue;
										}
										if (obj.type == 6) {
											if (other.type == 6 && other.params[21] == obj.params[21]
													|| other.type == 8 && other.params[0] == obj.params[21]) {
												zoneCleared = false;
											}
											if (other.type == 6 && other.params[22] == obj.params[22]
													|| other.type == 8 && other.params[10] == obj.params[22]) {
												triggerCleared = false;
											}
										}
										other = other.nextObject;
									}
									if (obj.type == 6) {
										if (zoneCleared && obj.params[21] != 65535 && GameCanvas.battleZone != -1) {
											GameObject zone = findInList(GameCanvas.battleZone, 4);
											if (zone != null) {
												if (zone.params[0] != -1 && zone.params[0] != 65535) {
													GameCanvas.executeCommand(100, zone.params[1], zone.params[0], -1);
												}
												zone.unlink();
												GameCanvas.showDirectionArrow = true;
											}
											GameCanvas.battleZone = -1;
											pathTimer = 0;
										}
										if (triggerCleared && obj.params[22] != -1 && obj.params[22] != 65535) {
											GameCanvas.executeCommand(100, obj.params[27], obj.params[22], -1);
										}
									}
									obj.defeated = true;
									if (animFinished) {
										obj.unlink();
									}
									break;
								}
								case 5:
									if (GameCanvas.playerActor.health > 0) {
										obj.chase(false);
										int animId;
										if (obj.mode == 1) {
											animId = 21;
										} else {
											animId = 6;
										}
										if (obj.id == 79 && GameCanvas.level == 1
												|| obj.id == 48 && GameCanvas.level == 5) {
											animId += 8;
										}
										obj.playAnim(animId);
										obj.state = 6;
									} else if (obj.mode == 1) {
										obj.playAnim(17);
									} else {
										obj.playAnim(1);
									}
									if (globalTimer > 20) {
										obj.state = 42;
									}
									break;
								case 6: {
									int distX = obj.posX - GameCanvas.playerActor.posX;
									int distY = obj.posY - GameCanvas.playerActor.posY;
									if (distX < 0) {
										distX = -distX;
									}
									if (distY < 0) {
										distY = -distY;
									}
									// approximate distance without a square root
									int distance = distY >= distX
											? (distY == 0 ? 0 : distY + (int) ((long) distX * distX * 110 / distY >> 8))
											: (distX == 0 ? 0 : distX + (int) ((long) distY * distY * 110 / distX >> 8));
									// With distX 768 and distY 1024, the estimate is 1024 +
									// (768·768·110/1024 >> 8) = 1271, against 1280 exact. The
									// squared term is taken in a long, so far distances do not
									// overflow. Beyond 15 units the enemy walks again.
									if (distance > GameCanvas.toFixed(15)) {
										obj.state = 1;
									}
									obj.chase(animFinished);
									// Contact damage is params[7], doubled when params[25] is 2 or
									// 3. attackCount resets on every hit, so each contact sends
									// the enemy back to walking with chaseTimer at 10. During that
									// time it backs away from the player, except near the camera
									// edges.
									if (intersects(obj.getFootBox(), GameCanvas.playerActor.getBodyBox())) {
										obj.damage(obj.params[7] * (obj.params[25] != 2 && obj.params[25] != 3 ? 1 : 2));
										if (++attackCount == 1) {
											attackCount = 0;
											chaseTimer = 10;
											obj.state = 1;
										}
									}
									if (obj.id == 79 && GameCanvas.level == 1
											|| obj.id == 38 && GameCanvas.level == 4) {
										GameCanvas.playMusic(14);
									}
									break;
								}
								case 42:
									globalTimer = 0;
									obj.setAnim(18, 1);
									obj.state = 87;
									break;
								case 87:
									globalTimer++;
									obj.setAnim(16, 1);
									if (globalTimer > 30) {
										globalTimer = 0;
										obj.state = 0;
									}
									break;
								default:
									break;
							}
							// push overlapping actors apart vertically
							int prevX = obj.posX;
							int prevY = obj.posY;
							GameObject other = objectLists[1];
							while (other != null) {
								if (other.isSolid() && other != obj && !other.inactive && (other.type == 6 || other.type == 5)) {
									// Only the first overlapping pair is pushed each frame, 2
									// units each on Y. Either side is put back if the push leaves
									// it blocked.
									if (intersects(obj.getAttackBox(), other.getAttackBox())) {
										int otherX = other.posX;
										int otherY = other.posY;
										if (obj.posY < other.posY) {
											obj.posY -= GameCanvas.toFixed(2);
											other.posY += GameCanvas.toFixed(2);
										} else {
											obj.posY += GameCanvas.toFixed(2);
											other.posY -= GameCanvas.toFixed(2);
										}
										if (!obj.canMoveTo(obj.posX, obj.posY)) {
											obj.posX = prevX;
											obj.posY = prevY;
										}
										if (!other.canMoveTo(other.posX, other.posY)) {
											other.posX = otherX;
											other.posY = otherY;
										}
										break;
									}
								}
								other = other.nextObject;
							}
						}
						break;
					case 24: {
						if (!obj.animationPaused) {
							obj.animation.advance(GameCanvas.frameDelta);
						}
						pickup: {
							switch (obj.state) {
								case 0:
									if (intersects(obj.getBodyBox(), GameCanvas.playerActor.getAttackBox())) {
										obj.inactive = true;
										// Kind 0 heals 5, capped at maxHealth. Kind 3 adds score,
										// a heart and 10 energy, capped at 60.
										switch (obj.params[1]) {
											case 0:
												GameCanvas.playMusic(9);
												GameCanvas.playerActor.health += 5;
												if (GameCanvas.playerActor.health > GameCanvas.playerActor.maxHealth) {
													GameCanvas.playerActor.health = GameCanvas.playerActor.maxHealth;
												}
												GameCanvas.hudRefresh = 3;
												break;
											case 3:
												GameCanvas.playMusic(8);
												score += 5;
												GameCanvas.lives++;
												GameCanvas.hudRefresh = 3;
												GameCanvas.playerActor.energy += 10;
												if (GameCanvas.playerActor.energy > 60) {
													GameCanvas.playerActor.energy = 60;
												}
												break;
											default:
												break;
										}
										// Once picked up, the item is set to give nothing and
										// leaves the list at once.
										obj.params[1] = 6;
										obj.type = -1;
										obj.unlink();
									}
									if (obj.lifeTimer > 0 && GameCanvas.playState == 0) {
										obj.lifeTimer -= GameCanvas.frameDelta;
										if (obj.lifeTimer <= 0) {
											obj.type = -1;
										}
									}
									break;
								case 2:
									obj.type = -1;
									break pickup;
								default:
									break;
							}
							// Pickup bounce: height grows by velocityBonus while gravity lowers
							// velocityBonus until the item lands. Landing starts a 6000-unit
							// lifetime that runs down only in game state 0.
							if (obj.height > 0 && obj.params[2] == 0) {
								obj.height += (obj.velocityBonus << 2) * GameCanvas.frameDelta >> 10;
								if (obj.height > 0) {
									obj.velocityBonus -= (GameCanvas.toFixed(6) << 4) * GameCanvas.frameDelta >> 10;
								} else {
									obj.lifeTimer = 6000;
									obj.velocityBonus = 0;
									obj.height = 0;
								}
							}
						}
						obj.updateBox();
						break;
					}
					case 35: {
						if (!obj.animationPaused) {
							obj.animation.advance(GameCanvas.frameDelta);
						}
						int[] box = obj.getBodyBox();
						for (GameObject victim = objectLists[1]; victim != null; victim = victim.nextObject) {
							if (!obj.isTarget(victim)) {
								continue;
							}
							int hDist = victim.posX - obj.posX;
							int vDist = victim.posY - obj.posY;
							// The distance must be within reach and the boxes must also overlap.
							// Reach is 26 units in state 0 and 64 in state 1.
							int dist = GameCanvas.sqrt(hDist * hDist + vDist * vDist);
							if (intersects(victim.getBodyBox(), box)
									&& (dist <= GameCanvas.toFixed(26) && obj.state == 0
											|| dist <= GameCanvas.toFixed(64) && obj.state == 1)) {
								// attackPower is set by the state that spawned the projectile: 7,
								// 15 or 40, and 5 at start.
								victim.takeHit(attackPower);
								lastHit = victim;
							}
						}
						obj.updateBox();
						break;
					}
					default:
						break;
				}
				obj.updateScreenPos();
			}
		}
		// hitFlashTimer drops once per refreshView pass, not by frameDelta.
		if (hitFlashTimer > 0) {
			hitFlashTimer--;
		}
	}

	static void drawAll() {
		// Objects draw only below the top 25 rows, and the full clip is restored afterwards. Lists
		// 0–2 draw always; all eleven draw only in state 16.
		GameCanvas.gfx.setClip(0, 25, 128, 135);
		for (int l = 0; l <= 2; l++) {
			drawList(l);
		}
		if (GameCanvas.state == 16) {
			for (int l = 0; l <= 10; l++) {
				drawList(l);
			}
		}
		GameCanvas.gfx.setClip(0, 0, 128, 128);
	}

	private static void drawList(int layer) {
		for (GameObject obj = objectLists[layer]; obj != null; obj = obj.nextObject) {
			int px = obj.posX >> 8;
			int py = obj.posY >> 8;
			int camX = GameCanvas.fixedToPixel(GameCanvas.camera.posX);
			int camY = GameCanvas.fixedToPixel(GameCanvas.camera.posY);
			if (!(obj.type == 5 || GameCanvas.fixedToPixel(GameCanvas.camera.posX) == 0 || obj.type == 4
					|| obj.type == 3
					|| px > camX && px < camX + 128 + 10 && py > camY - 40 && py < camY + 160 + 40
					|| obj.type == 8 && px > camX - 128 >> 1 && px < camX + 128 || obj.type == 19)) {
				continue;
			}
			// Objects within 120 pixels of the view draw. animKind 0x10000000 skips the screen
			// test, and types 3, 4 and -11 draw regardless.
			boolean onScreen = !obj.inactive && (obj.animKind == 0x10000000
					|| !(obj.screenY + 120 - GameCanvas.fixedToPixel(obj.height) < 0
							|| obj.screenY - 120 - GameCanvas.fixedToPixel(obj.height) > GameCanvas.viewHeight
							|| obj.screenX + 120 < 0
							|| obj.screenX - 120 > GameCanvas.viewWidth));
			if (!onScreen && obj.type != 3 && obj.type != 4 && obj.type != -11) {
				continue;
			}
			switch (obj.type) {
				case -4:
					obj.animation.setPosition(obj.screenX, obj.screenY);
					obj.animation.draw();
					if (obj.animation.isFinished()) {
						obj.type = -1;
					}
					break;
				case 2:
					if (obj.animation != null) {
						obj.animation.setPosition(obj.screenX, obj.screenY);
						obj.animation.draw();
					}
					break;
				case 3:
					TileMap.paint(GameCanvas.gfx, 0, 25, 1);
					break;
				case 5:
					levelImages[obj.animKind].setPalette(obj.frame % 10);
					if (obj.animation == null) {
						obj.animation = new TileMap(levelImages[obj.animKind], obj.screenX, obj.screenY);
						obj.animation.setSequence(obj.animationId, -1);
					}
					obj.animation.offset = obj.flags;
					obj.animation.setPosition(obj.screenX, obj.screenY - GameCanvas.fixedToPixel(obj.height));
					obj.animation.draw();
					break;
				case 6:
					if (obj.animation == null) {
						obj.animation = new TileMap(levelImages[obj.animKind], obj.screenX, obj.screenY);
						obj.animation.setSequence(obj.animationId, -1);
					}
					obj.animation.offset = obj.flags;
					if (obj.type == 6 && obj.animKind != 2) {
						obj.animation.getRenderer().setPalette(obj.frame);
					}
					obj.animation.setPosition(obj.screenX, obj.screenY - GameCanvas.fixedToPixel(obj.height));
					obj.animation.draw();
					break;
				case 24:
					obj.animation.setPosition(obj.screenX, obj.screenY - GameCanvas.fixedToPixel(obj.height));
					obj.animation.draw();
					break;
				case 35:
					if (obj.animation != null) {
						obj.animation.setPosition(obj.screenX, obj.screenY - GameCanvas.fixedToPixel(obj.height));
						obj.animation.draw();
					}
					break;
				default:
					break;
			}
		}
	}

	static void clearAll() {
		for (int layer = 0; layer < 11; layer++) {
			if (layer != 5) {
				removeAll(layer);
			}
		}
	}

	/**
	 * unlink moves the head forward, so this loop empties the list.
	 */
	private static void removeAll(int layer) {
		while (objectLists[layer] != null) {
			objectLists[layer].unlink();
		}
	}

	/**
	 * Inserts obj before the first node whose key is not smaller, so each list stays in ascending
	 * sortKey order and drawList paints lower layers and higher rows first. An equal key puts the
	 * new object ahead of the old ones. The key is read only here, so a later change of layer or
	 * position leaves the order stale until the object is re-added.
	 */
	static void addToList(GameObject obj, int index) {
		obj.listIndex = index;
		GameObject prev = null;
		GameObject next = objectLists[index];
		while (next != null) {
			if (obj.sortKey() > next.sortKey()) {
				prev = next;
				next = next.nextObject;
			} else {
				break;
			}
		}
		obj.prevObject = prev;
		obj.nextObject = next;
		if (prev == null) {
			objectLists[index] = obj;
		} else {
			prev.nextObject = obj;
		}
		if (next != null) {
			next.prevObject = obj;
		}
	}

	/**
	 * Lists are searched 0 to 10, so if the same id is in two lists, the lower list wins.
	 */
	static GameObject findById(int id) {
		for (int list = 0; list < 11; list++) {
			GameObject found = findInList(id, list);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static GameObject findInList(int id, int list) {
		for (GameObject obj = objectLists[list]; obj != null; obj = obj.nextObject) {
			if (obj.id == id) {
				return obj;
			}
		}
		return null;
	}

	/**
	 * Re-sorts list 1 after movement. Moved objects are unlinked and pushed onto a local chain
	 * threaded through nextObject, then re-inserted one by one. lastX and lastY start at -1, so
	 * every object is re-sorted on its first pass. Type 3 never is.
	 */
	static void updateMoved(int delta) {
		GameObject obj = objectLists[1];
		GameObject head = null;
		while (obj != null) {
			// unlink clears nextObject, so the successor has to be read before it.
			GameObject next = obj.nextObject;
			if ((obj.lastX != obj.posX || obj.lastY != obj.posY) && obj.type != 3) {
				obj.lastX = obj.posX;
				obj.lastY = obj.posY;
				obj.unlink();
				if (head == null) {
					head = obj;
				} else {
					// After unlink this object's nextObject is null, so the first object pushed
					// ends the chain.
					obj.nextObject = head;
					head = obj;
				}
			}
			obj = next;
		}
		GameObject next = head;
		while (next != null) {
			// addToList overwrites nextObject, so the chain link is saved first.
			GameObject nextHead = next.nextObject;
			addToList(next, 1);
			next = nextHead;
		}
	}

	/**
	 * Call only on a linked object, since a head node rewrites objectLists[listIndex]. Afterwards
	 * listIndex is -1 and both links are null.
	 */
	final void unlink() {
		if (prevObject != null) {
			prevObject.nextObject = nextObject;
		} else {
			objectLists[listIndex] = nextObject;
		}
		if (nextObject != null) {
			nextObject.prevObject = prevObject;
		}
		listIndex = -1;
		nextObject = prevObject = null;
	}

	/**
	 * data[0] is the type, data[1] the id and data[2..3] the position in pixels; type fields
	 * follow from data[5]. Unknown types become -1, which refreshView unlinks.
	 */
	final void init(int[] data) {
		type = data[0];
		posX = GameCanvas.toFixed(data[2]);
		posY = GameCanvas.toFixed(data[3]);
		animKind = -1;
		id = data[1];
		switch (type) {
			case 2:
				if (data[5] == 1) {
					animKind = -1000;
				}
				break;
			case 3:
				layer = -1;
				break;
			case 6: {
				animKind = 1 + data[13];
				layer = 10 + data[8];
				if (data[7] == 0) {
					inactive = true;
				}
				animationId = data[6];
				frame = data[5];
				// The enemy palette frame is 0 or 1; animKind 2 always uses 0.
				if (frame >= 2) {
					frame = 1;
				}
				if (animKind == 2) {
					frame = 0;
				}
				params = new int[31];
				disabled = data[9] == 0;
				params[21] = data[11];
				params[22] = data[12];
				params[14] = -1;
				params[2] = data[10];
				params[27] = data[14];
				mode = data[17];
				// params[24] is the id of the list-5 stat record: 13 when params[2] is 2,
				// otherwise 8.
				params[24] = params[2] == 2 ? 13 : 8;
				params[16] = 100;
				params[28] = data[15];
				params[29] = data[16];
				state = 0;
				break;
			}
			case 8:
				disabled = true;
				params = new int[16];
				params[0] = data[5];
				params[1] = data[6];
				params[2] = data[7];
				params[3] = data[8];
				params[4] = data[9];
				params[5] = data[10];
				params[6] = data[11];
				params[7] = data[12];
				params[8] = data[13];
				params[9] = data[14];
				params[10] = data[15];
				params[12] = data[17];
				params[11] = data[16];
				params[13] = params[2];
				params[15] = data[18];
				// Keeps params[11] as the larger of the two.
				if (params[12] > params[11]) {
					int doorHigh = params[11];
					params[11] = params[12];
					params[12] = doorHigh;
				}
				params[14] = GameCanvas.randomRange(1, params[8] + 1);
				state = 1;
				break;
			case 5:
				animKind = 0;
				GameCanvas.scrollRight = true;
				if (GameCanvas.replayMode) {
					// The player restarts from the save only when the saved level index is under 6
					// and equals the current level. It is placed 32 units ahead of the saved point
					// in the saved facing, with the camera restored.
					if (GameCanvas.saveData[15] < 6
							&& GameCanvas.saveData[15] == GameCanvas.level) {
						GameCanvas.scrollRight = GameCanvas.saveData[22] == 1;
						if (GameCanvas.scrollRight) {
							posX = GameCanvas.saveData[19] + GameCanvas.toFixed(32);
						} else {
							posX = GameCanvas.saveData[19] - GameCanvas.toFixed(32);
						}
						posY = GameCanvas.saveData[20];
						GameCanvas.camera.posX = GameCanvas.saveData[17];
						GameCanvas.camera.posY = GameCanvas.saveData[18];
					}
				} else {
					if (GameCanvas.saveData[6] < 6
							&& GameCanvas.saveData[6] == GameCanvas.level) {
						GameCanvas.scrollRight = GameCanvas.saveData[13] == 1;
						if (GameCanvas.scrollRight) {
							posX = GameCanvas.saveData[10] + GameCanvas.toFixed(32);
						} else {
							posX = GameCanvas.saveData[10] - GameCanvas.toFixed(32);
						}
						posY = GameCanvas.saveData[11];
						GameCanvas.camera.posX = GameCanvas.saveData[8];
						GameCanvas.camera.posY = GameCanvas.saveData[9];
					}
				}
				layer = 10 + data[8];
				if (data[7] == 0) {
					inactive = true;
				}
				animationId = data[6];
				if (data[9] == 0) {
					disabled = true;
				} else {
					health = 60;
					maxHealth = 60;
					energy = 0;
					GameCanvas.lives = 0;
					GameCanvas.playerActor = this;
				}
				params = new int[0];
				break;
			case 24:
				GameCanvas.objectCounter++;
				animKind = data[5];
				layer = 10 + data[8];
				if (data[7] == 0) {
					inactive = true;
				}
				animationId = GameCanvas.capAtSix(data[6]);
				params = new int[6];
				params[0] = animationId;
				if (data[9] == 0) {
					disabled = true;
				}
				switch (animationId) {
					case 3:
						params[1] = 3;
						break;
					case 0:
					case 1:
						params[1] = 0;
						break;
					default:
						params[1] = 6;
						break;
				}
				params[2] = data[10];
				params[3] = data[11];
				params[4] = data[12];
				params[5] = data[13];
				height = GameCanvas.toFixed(params[2]);
				break;
			case 26:
				pathPoints = new int[8];
				for (int i = 0; i < 4; i++) {
					pathPoints[i << 1] = GameCanvas.toFixed(data[5 + (i << 1)]) + posX;
					pathPoints[(i << 1) + 1] = GameCanvas.toFixed(data[5 + (i << 1) + 1]) + posY;
				}
				break;
			case 19:
				bounds = new int[4];
				bounds[0] = posX;
				bounds[1] = posY;
				bounds[2] = posX + GameCanvas.toFixed(data[5]);
				bounds[3] = posY + GameCanvas.toFixed(data[6]);
				inactive = data[7] == 1;
				disabled = data[8] == 1;
				break;
			case 29:
				bounds = new int[4];
				bounds[0] = posX;
				bounds[1] = posY;
				bounds[2] = posX + GameCanvas.toFixed(data[5]);
				bounds[3] = posY + GameCanvas.toFixed(data[6]);
				break;
			case 7:
				bounds = new int[4];
				bounds[0] = posX;
				bounds[1] = posY;
				bounds[2] = posX + GameCanvas.toFixed(data[5]);
				bounds[3] = posY + GameCanvas.toFixed(data[6]);
				params = new int[2];
				params[0] = data[7];
				params[1] = data[8];
				break;
			case 35:
				animKind = 4;
				layer = 10 + data[7];
				if (data[6] == 0) {
					inactive = true;
				}
				animationId = data[5];
				params = new int[4];
				params[0] = animationId;
				if (data[8] == 0) {
					disabled = true;
				}
				params[1] = data[9];
				params[2] = data[10];
				params[3] = data[11];
				height = GameCanvas.toFixed(params[1]);
				break;
			case 15:
				params = new int[14];
				params[0] = data[5];
				params[1] = data[6];
				params[2] = data[7];
				params[3] = data[8];
				params[4] = data[9];
				params[5] = data[10];
				params[6] = data[11];
				params[7] = data[12];
				params[8] = data[13];
				params[9] = data[14];
				params[10] = data[15];
				params[11] = data[16];
				params[12] = data[17];
				params[13] = data[18];
				break;
			case 4: {
				int paramCount = data[4];
				if (paramCount > 0) {
					params = new int[15];
					for (int i = 0; i < paramCount; i++) {
						params[i] = data[i + 5];
					}
				}
				layer = 0;
				// params[3] bits become flags 0x1000 (enabled), 0x2000 (one-shot) and 0x4000
				// (latched).
				flags |= params[3] << 12;
				if (bounds == null) {
					bounds = new int[4];
				}
				bounds[0] = GameCanvas.toFixed(data[2]);
				bounds[1] = GameCanvas.toFixed(data[3]);
				bounds[2] = GameCanvas.toFixed(data[2] + params[1]);
				bounds[3] = GameCanvas.toFixed(data[3] + params[2]);
				params[13] = -20;
				break;
			}
			default:
				type = -1;
				break;
		}
		// Marks the image an object needs, so the loaders build it. The player and enemies use
		// levelImages; others use sprites when the index is under 5.
		if (animKind > -1) {
			if (type != 5 && type != 6) {
				if ((animKind & 0xFFFFFFF) < 5) {
					spritesLoaded[animKind & 0xFFFFFFF] = true;
				}
			} else {
				levelImagesLoaded[animKind & 0xFFFFFFF] = true;
			}
		}
	}

	private void updateAnimation() {
		switch (type) {
			case 2:
				if (animation == null && animKind != -1) {
					if (animKind == -1000) {
						animation = new TileMap(levelImages[1], screenX, screenY);
						animKind = 1;
					} else {
						// the top four bits select the image source
						int source = (animKind & 0xF0000000) >>> 28;
						// The low 28 bits are the index, so 0x10000000 is source 1, index 0.
						int index = animKind & 0xFFFFFFF;
						if (source == 0) {
							animation = new TileMap(levelImages[1], screenX, screenY);
						} else if (source == 1) {
							animation = new TileMap(GameCanvas.sprites[index], screenX, screenY);
						}
					}
					animation.setSequence(animationId, -1);
					updateBox();
					return;
				}
				break;
			case 3:
				GameCanvas.battleZone = -1;
				return;
			case 5:
				if (animation == null) {
					animation = new TileMap(levelImages[animKind], screenX, screenY);
					animation.setSequence(animationId, -1);
				}
				updateBox();
				return;
			case 6: {
				if (animation == null) {
					animation = new TileMap(levelImages[animKind], screenX, screenY);
				}
				// Copies stats from the list-5 record, which must exist before the enemy's first
				// update. Id 79 on level 1 starts with 350 less health.
				GameObject stats = findInList(params[24], 5);
				params[3] = posX < GameCanvas.playerActor.screenX ? facing : 0;
				params[4] = stats.params[0];
				params[6] = stats.params[1];
				params[7] = stats.params[2];
				params[8] = stats.params[3];
				params[9] = stats.params[4];
				params[10] = GameCanvas.toFixed(stats.params[5] + 6);
				params[11] = GameCanvas.toFixed(stats.params[6]);
				params[12] = 0;
				params[26] = GameCanvas.toFixed(stats.params[8]);
				setAnim(animationId, -1);
				if (id == 79 && GameCanvas.level == 1) {
					maxHealth = health = params[6] - 350;
				} else {
					maxHealth = health = params[6];
				}
				updateBox();
				state = 0;
				waitTimer = 100;
				return;
			}
			case 24:
				if (animation == null) {
					int source = (animKind & 0xF0000000) >>> 28;
					int index = animKind & 0xFFFFFFF;
					if (source == 0) {
						animation = new TileMap(sprites[index], screenX, screenY);
					} else if (source == 1) {
						animation = new TileMap(GameCanvas.sprites[index], screenX, screenY);
					}
					animation.setSequence(animationId, -1);
					state = 0;
					updateBox();
					return;
				}
				break;
			case 35: {
				int source = (animKind & 0xF0000000) >>> 28;
				int index = animKind & 0xFFFFFFF;
				if (source == 0) {
					animation = new TileMap(sprites[index], screenX, screenY);
					animation.setSequence(animationId, -1);
				}
				updateBox();
				break;
			}
			default:
				break;
		}
	}

	final void moveToward(int targetX, int targetY, int speed) {
		int distX = targetX - posX;
		int distY = targetY - posY;
		// The step is speed × frameDelta >> 10, halved while hitFlashTimer runs: speed 1024 with
		// frameDelta 40 gives 40, or 20 when halved. Each axis is clamped on its own.
		int moveAmount = speed * (GameCanvas.frameDelta >> (hitFlashTimer > 0 ? 1 : 0)) >> 10;
		if (GameCanvas.abs(distX) > moveAmount) {
			distX = (distX < 0 ? -1 : 1) * moveAmount;
		}
		if (GameCanvas.abs(distY) > moveAmount) {
			distY = (distY < 0 ? -1 : 1) * moveAmount;
		}
		posX += distX;
		posY += distY;
	}

	/**
	 * Boxes are [x1, y1, x2, y2] with inclusive edges, so boxes that only touch count as
	 * overlapping.
	 */
	private static boolean intersects(int[] boxA, int[] boxB) {
		if (boxA[0] > boxB[2]) {
			return false;
		}
		if (boxA[2] < boxB[0]) {
			return false;
		}
		if (boxA[1] > boxB[3]) {
			return false;
		}
		if (boxA[3] < boxB[1]) {
			return false;
		}
		return true;
	}

	/**
	 * Screen Y is shifted by 25 rows, matching the clip in drawAll that keeps the top 25 rows free
	 * of objects.
	 */
	final void updateScreenPos() {
		screenX = GameCanvas.fixedToPixel(posX) - TileMap.cameraX();
		screenY = GameCanvas.fixedToPixel(posY) - TileMap.cameraY() + 25;
	}

	/**
	 * The sort key packs layer, pixel Y and pixel X into one int. Layer 10 at pixel (30, 50) gives
	 * 10<<20 + 50<<10 + 30 = 10536990. Y and X stay in their own fields only while they are
	 * 0–1023; larger or negative values carry into the field above.
	 */
	private int sortKey() {
		return (layer << 20) + (GameCanvas.fixedToPixel(posY) << 10)
				+ GameCanvas.fixedToPixel(posX);
	}

	/**
	 * Same conversion as computeBox, but for frame 0: a box in world pixels, which collides tests
	 * against, so it holds wherever the view has scrolled.
	 */
	private int[] updateBox() {
		if (bounds == null) {
			bounds = new int[4];
		}
		if (animKind == -1) {
			return bounds;
		}
		switch (type) {
			case 35:
			case 24:
			case 2:
				updateScreenPos();
				animation.getRenderer().getFrameBox(animation.getSequence(), 0, 0, bounds, flags);
				if (bounds[2] + bounds[3] <= 0) {
					bounds[0] = -id;
					bounds[2] = -id;
				}
				bounds[2] = bounds[0] + bounds[2];
				bounds[3] = bounds[1] + bounds[3];
				bounds[0] += GameCanvas.fixedToPixel(posX);
				bounds[1] += GameCanvas.fixedToPixel(posY);
				bounds[2] += GameCanvas.fixedToPixel(posX);
				bounds[3] += GameCanvas.fixedToPixel(posY);
				break;
		}
		return bounds;
	}

	/**
	 * True when the point is on the inner side of every edge, or on it, taking the points in order
	 * and wrapping from the last to the first. This fits only convex outlines with one winding.
	 * Type 26 gives four corners as offsets from its position.
	 */
	private static boolean insidePolygon(int px, int py, int[] poly) {
		px = GameCanvas.fixedToPixel(px);
		py = GameCanvas.fixedToPixel(py);
		for (int i = 0; i < poly.length; i += 2) {
			int x1 = GameCanvas.fixedToPixel(poly[i]);
			int y1 = GameCanvas.fixedToPixel(poly[i + 1]);
			int x2 = GameCanvas.fixedToPixel(poly[(i + 2) % poly.length]);
			int y2 = GameCanvas.fixedToPixel(poly[(i + 3) % poly.length]);
			if ((py - y1) * (x2 - x1) - (y2 - y1) * (px - x1) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Message 10 fires the trigger even if it is latched, 11 enables and re-arms it, and 12
	 * disables it. Message 25 changes the layer, but list order follows only when the object is
	 * re-added.
	 */
	final void sendEvent(int message, int value) {
		if (type == 4) {
			switch (message) {
				case 10: {
					new StringBuffer().append("trigger #").append(id).append(" activated");
					flags &= ~0x4000;
					triggerAction();
					return;
				}
				case 11: {
					new StringBuffer().append("trigger #").append(id).append(" enabled");
					flags |= 0x1000;
					flags &= ~0x4000;
					return;
				}
				case 12: {
					new StringBuffer().append("trigger #").append(id).append(" disabled");
					flags &= ~0x1000;
					return;
				}
			}
		}
		switch (message) {
			case 20:
				inactive = false;
				return;
			case 21:
				inactive = true;
				return;
			case 22:
				disabled = true;
				return;
			case 23:
				disabled = false;
				return;
			case 24:
				type = -1;
				return;
			case 25:
				layer = value;
				break;
			case 26:
				return;
		}
	}

	private static boolean hasArea(int[] box) {
		if (box[2] - box[0] <= 0) {
			return false;
		}
		if (box[3] - box[1] <= 0) {
			return false;
		}
		return true;
	}

	private boolean collides(int px, int py) {
		int pixX = GameCanvas.fixedToPixel(px);
		int pixY = GameCanvas.fixedToPixel(py);
		GameObject obj = objectLists[1];
		while (obj != null) {
			// Only solid, active objects of another type at exactly the same height are tested.
			if (!obj.isSolid() || obj == this || type == obj.type || obj.inactive) {
			} else if (obj.height != height) {
			} else if (obj.type == 2) {
				if (obj.bounds != null) {
					int[] box = computeBox(pixX, pixY, 1);
					if (intersects(box, obj.bounds) && !obj.inactive) {
						return true;
					}
				}
			} else if (intersects(getAttackBox(), obj.getAttackBox())) {
				return true;
			}
			obj = obj.nextObject;
		}
		return false;
	}

	/**
	 * Enemies stop being solid when params[29] is 1 or while dying (state 4). The player is never
	 * solid.
	 */
	private boolean isSolid() {
		switch (type) {
			case 6:
				if (params[29] == 1) {
					return false;
				}
				switch (state) {
					case 4:
						return false;
					default:
						return true;
				}
			case 2:
				return true;
			case 5:
				return false;
		}
		return false;
	}

	public static void resetGlobals() {
		GameCanvas.cameraLeft = 0;
		lastHit = null;
		GameCanvas.showDirectionArrow = false;
		GameCanvas.playerActor.inactive = false;
	}

	public static boolean isEnemyType(int type) {
		switch (type) {
			case 6:
				return true;
		}
		return false;
	}

	/**
	 * Called on the enemy that hits; the damage goes to the player. The player is immune while
	 * dying (2), hurt (4) or attacking (63, 64, 65, 98, 111). An empty body box blocks the hit
	 * unless amount is 1000. While stunned, only hits above 100 land, and each landed hit stuns
	 * for 500.
	 */
	private void damage(int amount) {
		if (GameCanvas.playerActor.state == 2 || amount <= 0) {
			return;
		}
		if (GameCanvas.playerActor.state == 4) {
			return;
		}
		if (!hasArea(GameCanvas.playerActor.getBodyBox()) && amount != 1000) {
			return;
		}
		switch (GameCanvas.playerActor.state) {
			case 63:
			case 64:
			case 65:
			case 98:
			case 111:
				return;
		}
		// outputFlags is raised before the stun check, so it is set even for a hit the stun
		// absorbs.
		GameCanvas.levelMarker |= 0x20;
		if (stunned && amount <= 100) {
			return;
		}
		GameCanvas.playerActor.spawnEffect(0);
		GameObject player = GameCanvas.playerActor;
		player.velocityBonus = player.velocityBonus;
		GameCanvas.playerActor.health -= amount;
		GameCanvas.hudRefresh = 1;
		stunned = true;
		stunTimer = 500;
		// At 0 health the player turns toward the attacker. fuseTimer gives 3000 units before the
		// death state switches screens.
		if (GameCanvas.playerActor.health <= 0) {
			GameCanvas.playerActor.health = 0;
			fuseTimer = 3000;
			if (posX < GameCanvas.playerActor.posX) {
				GameCanvas.playerActor.facing = 0;
			} else {
				GameCanvas.playerActor.facing = 1;
			}
			GameCanvas.playerActor.setState(2);
			GameCanvas.stopMusic();
			GameCanvas.playMusic(2);
			return;
		}
		GameCanvas.playerActor.setState(4);
	}

	/**
	 * attackIndex picks the tileData row whose column 4 becomes hitDamage for the player's melee.
	 * Velocity is kept only for walking (1), 60 and the dash (108). States 0, 2 and 117 empty list
	 * 10, which holds the projectiles from spawnProjectile.
	 */
	final void setState(int state) {
		int animId = -1;
		boolean loop = false;
		this.state = state;
		attackIndex = -1;
		switch (state) {
			case 111:
				animId = 0;
				loop = true;
				attackIndex = 0;
				break;
			case 35:
				animId = 22 + facing;
				loop = true;
				break;
			case 108:
				velocityBonus = GameCanvas.toFixed(5);
				animId = 7 + facing;
				attackIndex = 0;
				loop = true;
				break;
			case 116:
				animId = 26 + facing;
				spawnProjectile(2 + facing, 1);
				break;
			case 4:
				animId = 22 + facing;
				loop = true;
				waitTimer = 999999;
				break;
			case 2:
				animId = 20 + facing;
				loop = true;
				removeAll(10);
				break;
			case 117:
				removeAll(10);
				animId = 28 + facing;
				loop = true;
				attackPower = 15;
				spawnProjectile(6 + facing, 1);
				spawnProjectile(8 + facing, 1);
				break;
			case 98:
				animId = 34;
				loop = true;
				attackIndex = 0;
				attackPower = 40;
				spawnProjectile(1, 1);
				break;
			case 60:
				if (height > GameCanvas.toFixed(140)) {
					animId = 13 + facing;
				}
				break;
			case 63:
				animId = 5 + facing;
				loop = true;
				attackIndex = 0;
				break;
			case 64:
				animId = 7 + facing;
				loop = true;
				attackIndex = 1;
				break;
			case 65:
				animId = 35 + facing;
				loop = true;
				attackIndex = 1;
				attackPower = 7;
				spawnProjectile(10, 0);
				break;
			case 0:
				animId = 1 + facing;
				removeAll(10);
				break;
			case 1:
				animId = 3 + facing;
				break;
		}
		if (attackIndex != -1) {
			hitDamage = GameCanvas.enemyParams[attackIndex][4];
			GameCanvas.randomRange(0, 100);
		}
		if (state != 1 && state != 60 && state != 108) {
			velX = 0;
			velY = 0;
		}
		// Sequence ids are a base plus facing (0 or 1), so each state needs a left and a right
		// sequence.
		if (animId != -1) {
			if (loop) {
				animation.setSequence(animId, 1);
			} else {
				animation.setSequence(animId, -1);
			}
		}
	}

	/**
	 * A state change applies at once only from idle (0) or 22. Otherwise it waits in pendingState
	 * until the movement code applies it.
	 */
	private void queueState(int targetState) {
		if (state == 0 || state == 22) {
			setState(targetState);
			pendingState = -1;
			return;
		}
		pendingState = targetState;
	}

	private void setMove(int dir, int moveState) {
		setFacing(dir);
		setState(moveState);
		pendingTurn = dir;
		queueState(moveState);
		int speed = GameCanvas.toFixed(5);
		if (secondDirection != -1) {
			// 71/100 is about 1/√2. Each axis gets 0.71 of the speed, so a diagonal move is about
			// as fast as a straight one.
			speed = speed * 71 / 100;
		}
		velX = dirDx[direction] * speed;
		velY = dirDy[direction] * speed;
		if (secondDirection != -1) {
			velX += dirDx[secondDirection] * speed;
			velY += dirDy[secondDirection] * speed;
		}
	}

	/**
	 * The player may not pass the camera edge behind the side it faces. Enabled triggers of kind 0
	 * or 12 block everyone. Kind 13 blocks players and enemies only when its level
	 * toFixed(params[7]) exceeds height + 25. With params[12] at 1, a mover above nearestGap
	 * passes, and the scan ends there, so later triggers are not checked for this point.
	 */
	private boolean canMoveTo(int x, int y) {
		if ((x < GameCanvas.cameraLeft && GameCanvas.scrollRight
				|| x > GameCanvas.cameraRight && !GameCanvas.scrollRight) && type == 5) {
			return false;
		}
		for (GameObject obj = objectLists[1]; obj != null; obj = obj.nextObject) {
			if (obj.type == 4 && (obj.params[0] == 0 || obj.params[0] == 12
					|| obj.params[0] == 13 && (type == 6 || type == 5)
							&& GameCanvas.toFixed(obj.params[7]) > height + 25)
					&& (obj.flags & 0x1000) != 0) {
				if (obj.params[11] > 0) {
					GameObject other = findById(obj.params[11]);
					if (other.listIndex != 5 && insidePolygon(x, y, other.pathPoints)) {
						if (obj.params[12] == 1 && height > nearestGap) {
							break;
						}
						return false;
					}
				} else {
					int[] bounds = obj.bounds;
					if (x >= bounds[0] && x <= bounds[2] && y >= bounds[1] && y <= bounds[3]) {
						if (obj.params[12] == 1 && height > nearestGap) {
							break;
						}
						return false;
					}
				}
			}
		}
		// Y must lie between 0 and the map height times 8 pixels. During a battle the player is
		// also held inside the zone bounds.
		if (y < 0) {
			return false;
		}
		if (y >= GameCanvas.toFixed(TileMap.getMapHeight() << 3)) {
			return false;
		}
		GameObject zone;
		if (GameCanvas.battleZone != -1 && type == 5
				&& (zone = findInList(GameCanvas.battleZone, 4)) != null) {
			if (x < zone.bounds[0]) {
				return false;
			}
			if (y < zone.bounds[1]) {
				return false;
			}
			if (x > zone.bounds[2]) {
				return false;
			}
			if (y > zone.bounds[3]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Directions 2 and 3 set facing 0 and 1. Vertical directions keep the current facing.
	 */
	private void setFacing(int dir) {
		direction = dir;
		if (dir == 3) {
			facing = 1;
		}
		if (direction == 2) {
			facing = 0;
		}
	}

	private void setDir(int dir) {
		if (dir == direction) {
			pendingDir1 = dir;
			return;
		}
		pendingDir2 = dir;
	}

	private boolean attack(boolean targeting, boolean attacking) {
		int[] box = getFootBox();
		boolean hit = false;
		if (hasArea(box)) {
			GameObject obj = objectLists[1];
			while (obj != null) {
				if (!isTarget(obj)) {
					obj = obj.nextObject;
					continue;
				}
				// Targets more than 5888 fixed units away in Y are skipped.
				if ((posY - obj.posY < 0 ? -(posY - obj.posY) : posY - obj.posY) > 5888) {
					obj = obj.nextObject;
					continue;
				}
				if (intersects(box, obj.getBodyBox())) {
					obj.takeHit(hitDamage);
					lastHit = obj;
					hit = true;
				}
				obj = obj.nextObject;
			}
			// The special attack (98), or energy under 60, clears bossFlag after any swing that
			// has a box.
			if (state == 98 || GameCanvas.playerActor.energy < 60) {
				bossFlag = false;
				if (state == 98) {
					GameCanvas.playMusic(12);
				}
			}
		}
		if (hit) {
			return true;
		}
		return false;
	}

	private boolean isTarget(GameObject obj) {
		if (obj.type == 6 && obj != this && !obj.inactive) {
			return true;
		}
		return false;
	}

	/**
	 * The near search (flag true) covers 29 by 13 units and the far search 80 by 43, both only in
	 * front of the facing. The first match in list order becomes the target.
	 */
	private boolean findTarget(boolean near) {
		int width = 80;
		int height = 43;
		if (near) {
			width = 29;
			height = 13;
		}
		GameObject obj = objectLists[1];
		while (obj != null) {
			if (obj == null || !isEnemyType(obj.type) || obj.inactive
					|| obj.disabled || obj.health <= 0) {
				obj = obj.nextObject;
				continue;
			}
			if (obj.posX > posX && facing == 0 || obj.posX <= posX
					&& facing == 1) {
				obj = obj.nextObject;
				continue;
			}
			if ((obj.posX - posX < 0 ? -(obj.posX - posX) : obj.posX - posX) > GameCanvas.toFixed(width)) {
				obj = obj.nextObject;
				continue;
			}
			if ((obj.posY - posY < 0 ? -(obj.posY - posY) : obj.posY - posY) > GameCanvas.toFixed(height)) {
				obj = obj.nextObject;
				continue;
			}
			target = obj;
			return true;
		}
		return false;
	}

	private void idle(boolean finished) {
		// Frame 4 starts a 5-pass hitFlashTimer. An attack key pressed during the swing chains 63
		// → 64 → 65 when the animation ends; without one, the player goes idle.
		if (animation.getFrame() == 4 && hitFlashTimer == 0) {
			hitFlashTimer = 5;
		} else if (GameCanvas.isKeyJustPressed(5) || GameCanvas.isKeyJustPressed(11)) {
			jumpPressed = true;
		}
		if (finished) {
			if (state == 108) {
				height = 0;
			}
			if (jumpPressed) {
				jumpPressed = false;
				if (state == 63) {
					setState(64);
					return;
				}
				if (state == 64) {
					setState(65);
					return;
				}
				if (state == 98) {
				} else {
					return;
				}
			} else {
				setState(0);
			}
		}
	}

	/**
	 * During the special attack (bossFlag), every hit does 50 and enemies in the hurt state 2 can
	 * be hit again. Otherwise states 2, 3 and 4 ignore hits.
	 */
	private void takeHit(int damage) {
		if (bossFlag) {
			if (state == 3 || state == 4) {
				return;
			}
		} else if (state == 3 || state == 4 || state == 2) {
			return;
		}
		if (bossFlag) {
			health -= 50;
		} else {
			health -= damage;
		}
		spawnEffect(0);
		if (health <= 0) {
			state = 3;
			GameCanvas.killCount++;
			if (id == 79 && GameCanvas.level == 1) {
				GameCanvas.startCinematic(86, false);
				return;
			}
			// Each drop is a heal item (animation 0) with a 15 in 100 chance and an energy item
			// (3) otherwise. Ids come from cameraLimit++, so every drop gets a fresh one. Drops
			// start at least 15 units up with an upward velocityBonus and fall under case 24.
			int count = GameCanvas.randomRange(1, 4);
			for (int i = 0; i < count; i++) {
				int rand = GameCanvas.randomRange(0, 100);
				int animIdx = 3;
				int x = posX + GameCanvas.randomRange(-5120, 5120);
				int y = posY + GameCanvas.randomRange(0, 2000);
				if (rand < 15) {
					animIdx = 0;
				}
				GameObject obj = new GameObject();
				obj.type = 24;
				obj.animKind = 2;
				obj.layer = 10;
				obj.inactive = false;
				obj.animationId = animIdx;
				obj.params = new int[6];
				obj.params[0] = obj.animationId;
				obj.params[2] = 0;
				obj.disabled = false;
				obj.params[1] = animIdx;
				obj.id = GameCanvas.minCoordinate++;
				obj.posX = x;
				obj.posY = y;
				obj.height = GameCanvas.max(height, GameCanvas.toFixed(15));
				obj.updateAnimation();
				obj.velocityBonus = GameCanvas.toFixed(20);
				addToList(obj, 1);
			}
			return;
		}
		if (state != 87) {
			state = 2;
			playAnim(8);
		}
	}

	/**
	 * Turns to face the player before picking base + facing. Acceleration survives only for walk
	 * sequences 3, 4, 19 and 20.
	 */
	private void playAnim(int animId) {
		if (posX > GameCanvas.playerActor.posX && facing == 1
				|| posX < GameCanvas.playerActor.posX && facing == 0) {
			facing = 1 - facing;
		}
		animation.setSequence(animId + facing, -1);
		if (animId == 8) {
			animation.setFrame(0);
		}
		int seq;
		if ((seq = animation.getSequence()) != 3 && seq != 4 && seq != 19 && seq != 20) {
			accelY = 0;
			accelX = 0;
		}
	}

	private void setAnim(int animId, int loop) {
		animation.setSequence(animId + (facing == 1 ? 1 : 0), loop);
	}

	/**
	 * During a battle, an enemy outside the camera span is held within 30 units of it, waits 3000
	 * and counts as done.
	 */
	private boolean chase(boolean finished) {
		if (GameCanvas.battleZone != -1 && (posX < GameCanvas.cameraLeft || posX > GameCanvas.cameraRight)) {
			if (posX > GameCanvas.cameraRight + GameCanvas.toFixed(30)) {
				posX = GameCanvas.cameraRight + GameCanvas.toFixed(30);
			} else if (posX < GameCanvas.cameraLeft - GameCanvas.toFixed(30)) {
				posX = GameCanvas.cameraLeft - GameCanvas.toFixed(30);
			}
			params[20] = 0;
			waitTimer = 3000;
			return true;
		}
		return finished;
	}

	/**
	 * Projectiles go to list 10 with their state set to loop, which case 35 uses to choose the hit
	 * reach.
	 */
	private void spawnProjectile(int animIdx, int loop) {
		int x = this.posX;
		int y = posY;
		GameObject obj = new GameObject();
		obj.type = 35;
		obj.animKind = 4;
		obj.layer = 9;
		obj.inactive = false;
		obj.state = loop;
		obj.animationId = animIdx;
		obj.params = new int[4];
		obj.params[0] = obj.animationId;
		obj.params[1] = 0;
		obj.disabled = false;
		obj.posX = x;
		obj.posY = y;
		obj.height = GameCanvas.max(height, GameCanvas.toFixed(2));
		obj.updateAnimation();
		obj.updateScreenPos();
		addToList(obj, 10);
	}
}
