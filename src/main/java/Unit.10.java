// Encompasses players and enemies.
final class Unit implements Drawable, Updatable, ArrayLengths {
	// Fixed-point shift used for velocities.
	private static final int FIXED_POINT_SHIFT = 8;

	/**
	 * Fixed pool of four Unit references; nothing in this method reads or writes it.
	 */
	private static Unit[] pool = new Unit[4];
	public int flags;
	public int state;
	public int timer;
	public int spawnTimer;
	public static int spawnCount;
	static Unit selected = null;
	private static int updateIndex;
	private static boolean paused;
	static int cameraX;
	static int cameraY;
	static int clockTicks;
	private static int frameRateScale = 256;
	static Unit player;
	private static int[] boundsA2 = new int[4];
	private static Unit[] allUnits2 = new Unit[250];
	/**
	 * Each scan of this table in updateBehavior stops at the first null entry. The live units must
	 * therefore sit packed at the front, with no gaps before the last one.
	 */
	static Unit[] allUnits = new Unit[96];
	private static Unit[][] layers = new Unit[11][];
	private static short[] pathOffsets;
	Unit target;
	Unit owner;
	private Unit linkedUnit;
	int kind;
	int elapsed;
	int posX;
	int posY;
	int velX;
	int velY;
	int depth;

	/**
	 * Indexes used by updateBehavior: 0 holds the claimed attack slot, or -1 for none. 1 and 2
	 * hold a waypoint x and y. 5 holds a clockTicks stamp, 6 is set to 1 on entry and back to 0
	 * later, 12 holds another clock stamp, and 13 holds the remaining bounce count.
	 */
	int[] stats;
	private int[] bounds;

	Unit[] children;

	Animation controller;

	/**
	 * Indexes read from this array in updateBehavior: 1 and 2 are a home x and y. Bit 0 of 4 picks
	 * the facing at home. 6 selects the entry mode, 7 is the spawn delay compared with spawnTimer,
	 * and 8 is the id passed to findById for the anchor unit.
	 */
	int[] params;

	/**
	 * Eight attack-slot availability flags per unit: flying attackers read flags2 and grounded
	 * attackers read flags3. A slot is usable while its flag is true, and a releasing attacker
	 * sets it back to true.
	 */
	boolean[] flags2 = new boolean[8];
	boolean[] flags3 = new boolean[8];
	private static short[] pathLengths;
	static int[] soundIds;
	static int[] frameOffsets;
	public static byte[] resourceData;
	public static Unit activePlayer;
	private static boolean initialized;

	/**
	 * Runs one tick of behaviour by dispatching on state. Most branches end by calling moveTo,
	 * switchMode, reset or markDone, or by setting velocities. Waypoints live in stats[1] and
	 * stats[2], and the claimed slot lives in stats[0].
	 */
	private void updateBehavior() {
		switch(state) {
			case 0: {
				// With extra flag 1 the unit waits until extra flag 2 appears; with extra flag 8
				// it waits until isVisibleAt reports its position visible.
				if(hasExtraFlag(1)) {
					if(hasExtraFlag(2))
						moveTo(9);
				} else if(hasExtraFlag(8)) {
					if(isVisibleAt(posX, posY))
						moveTo(1);
				} else if(spawnTimer > params[7]) {
					if(params[6] == 0) {
						// Flag 1 puts the unit at the right edge (cameraX + 400) and makes it scan
						// leftward; otherwise it starts at cameraX and scans rightward.
						posX = hasFlag(1) ? cameraX + 400 : cameraX;
						final Unit t = findById(params[8]);
						if(t != null)
							posY = t.posY;

						// Move to the first free cell along the entry direction.
						for(int i = 0; i <= 200; i += 20) {
							// Probes 11 offsets (0, 20, …, 200) one cell apart and keeps the first
							// free one. For example, if the cells at 0 and 20 are solid but 40 is
							// free, posX moves by 40 toward the screen. If all eleven are solid,
							// posX stays at the edge.
							if(Game.cellAt(posX + (hasFlag(1) ? -i : i), posY) == 0) {
								posX += hasFlag(1) ? -i : i;
								break;
							}
						}

						stats[6] = 1;

						final int[] path = selectTableB();

						// Aims 60 units inward from the entry point, and case 18 later ends the
						// walk once posX passes this mark.
						stats[1] = hasFlag(1) ? posX - 60 : posX + 60;
						// Speeds are stored shifted left by 8 bits, so a table speed of 3 becomes
						// 768, and 768 >> 8 gives back 3 units per tick.
						final int vel = path[2] << FIXED_POINT_SHIFT;
						setVelocityX(posX < stats[1] ? vel : -vel);
						moveTo(18);
					} else if(params[6] == 1) {
						moveTo(1);
					} else if(params[6] == 2) {
						final Unit t = findById(params[8]);
						if(t != null) {
							posX = isFacingLeft() ? cameraX + 400 : cameraX;
							posY = t.posY;
							for(int i = 0; i <= 200; i += 20) {
								if(Game.cellAt(posX + (isFacingLeft() ? -i : i), posY) == 0) {
									posX += isFacingLeft() ? -i : i;
									break;
								}
							}

							stats[6] = 1;

							moveTo(12);

							final int[] path = selectTableB();
							final int vel = path[2] << FIXED_POINT_SHIFT;

							setVelocityX(posX < t.posX ? vel : -vel);
						} else {
							// Unlike modes 0 and 2, this branch multiplies the offset by 20 again,
							// then overwrites posX with the screen edge right after.
							final int len = 200;
							for(int i = 0; i <= len; i += 20) {
								if(Game.cellAt(posX + (isFacingLeft() ? -i * 20 : i * 20), posY) == 0) {
									posX += isFacingLeft() ? -i * 20 : i * 20;
									break;
								}
							}
							posX = isFacingLeft() ? cameraX + 400 : cameraX;
							moveTo(1);
						}
					} else if(params[6] == 3) {
						final Unit t = findById(params[8]);
						if(t != null) {
							stats[6] = 1;
							// Mode 3 drops the unit in from the top edge (cameraY) at 40 << 8
							// vertical speed, keeping the anchor's y in stats[2] as the stop
							// height.
							switchMode(262144, 200);
							posY = cameraY;
							setVelocityX(0);
							setVelocityY(40 << FIXED_POINT_SHIFT);
							stats[2] = t.posY;
						}
					} else if(params[6] == 4) {
						final Unit t = findById(params[8]);
						if(t != null) {
							stats[6] = 1;
							posX = isFacingLeft() ? cameraX + 400 : cameraX;
							posY = t.posY;
							moveTo(12);
							final int[] path = selectTableB();
							final int vel = path[2] << FIXED_POINT_SHIFT;

							setVelocityX(posX < t.posX ? vel : -vel);
						} else {
							posX = isFacingLeft() ? cameraX + 400 : cameraX;
							moveTo(1);
						}
					} else if(params[6] == 5) {
						final Unit t = findById(params[8]);
						if(t != null) {
							stats[6] = 1;
							stats[1] = t.posX;
							stats[2] = t.posY;

							switchMode(262144, 202);
						} else {
							posX = isFacingLeft() ? cameraX + 400 : cameraX;
							moveTo(1);
						}
					} else if(params[6] == 6) {
						final Unit t = findById(params[8]);
						if(t != null) {
							stats[6] = 1;
							posX = t.posX;
							posY = t.posY;

							// Scatter around the anchor later in the stage.
							if(elapsed >= 5_000) {
								// Once elapsed reaches 5000, the spawn point is shifted from the
								// anchor in 20-unit steps. For example, a random value of 5 gives
								// (5 - 3) * 20 = +40.
								posX = t.posX + (Game.randomInt(0, 6) - 3) * 20;
								posY = t.posY + (Game.randomInt(0, 6) - 3) * 20;
							}

							moveTo(23);
						} else {
							posX = isFacingLeft() ? cameraX + 400 : cameraX;
							moveTo(1);
						}
					} else if(params[6] == 7) {
						final Unit t = findById(params[8]);
						if(t != null) {
							stats[6] = 1;
							posX = t.posX;
							posY = t.posY;

							moveTo(24);
						} else {
							posX = isFacingLeft() ? cameraX + 400 : cameraX;
							moveTo(1);
						}
					}
				}
				break;
			}
			case 1: { // Move and dodge
				stats[6] = 0;
				// The local params shadows the field, so inside this case this.params means the
				// unit's own setup values and params means the table row from selectTableB.
				final int[] params = selectTableB();

				// Certain packedCount values hold the unit in place until timer reaches params[4].
				// For 11 the wait is halved (30 becomes 15), and for 100 a new random limit
				// between params[10] / 2 and params[10] is drawn every tick.
				if(packedCount() == 5
					|| packedCount() == 6
					|| packedCount() == 13
					|| packedCount() == 15
					|| packedCount() == 19
					|| packedCount() == 2
					|| packedCount() == 22
				) {
					if(timer < params[4]) return;
				} else if(packedCount() == 11) {
					if(timer < params[4] / 2) return;
				} else if(packedCount() == 100) {
					if(timer < Game.randomInt(params[10] / 2, params[10])) return;
				} else if(packedCount() == 7) {
					if(params.length > 12 && timer < params[12])
						break;
				}

				// While the player's flags equal 262144, the unit stops chasing and either heads
				// back to its home position (params[1], params[2]) or follows its anchor.
				if(player.flags == 262144) {
					if(!isFlying()) {
						if(this.params[1] == posX && this.params[2] == posY) {
							if((this.params[4] & 1) != 0)
								setFacingLeft(true);
							else
								setFacingLeft(false);

							if(kind == 27) {
								// Only react while the player is close enough.
								if(Math.abs(posX - player.posX) < 400
									&& (Math.abs(posY - player.posY) < 120
									|| player.hasExtraFlag(16384)
									&& Math.abs(posY - player.posY) < 200)
								) switchMode(131072, 11);
								break;
							}

							switchMode(131072, 11);
							return;
						}
						// Within an approximate distance of 40 from home, the unit snaps onto the
						// exact home point instead of walking, so it cannot overshoot and
						// oscillate around it.
						if(hypotApprox(posX - this.params[1], posY - this.params[2]) < 40) {
							posX = this.params[1];
							posY = this.params[2];
							return;
						}
						moveTo(10);
						return;
					}

					final Unit t = findById(this.params[8]);

					if(hasExtraFlag(16) && t != null) {
						int targetX;
						if((targetX = t.posX) != posX || t.posY != posY) {
							if(hypotApprox(posX - t.posX, posY - t.posY) < 40) {
								posX = t.posX;
								posY = t.posY;
								break;
							}
							moveTo(10);
						}
						return;
					}
					break;
				}

				// Attacks children[1] when it is within reach, but drops the reference once that
				// unit has flag 8.
				if(children[1] != null && isWithinReach(children[1].posX, children[1].posY)) {
					if(!children[1].hasFlag(8)) {
						switchMode(131072, 5);
						return;
					}
					children[1] = null;
				}

				// Kind 20 branches off only in a ring 100 to 200 units from the player; closer or
				// farther it keeps the normal chase.
				if(kind == 20 && hypotApprox(posX - player.posX, posY - player.posY) >= 100
					&& hypotApprox(posX - player.posX, posY - player.posY) <= 200
				) {
					moveTo(13);
					break;
				}

				// Positions map to 20-unit cells, so a player at x = 125 is in cell 6.
				int playerCellX = player.posX / 20;
				int playerCellY = player.posY / 20;

				// Aim next to the player when the player's tile is not free.
				int destX, destY;
				// If the player's own tile is type 2, 3, 5 or 6, the aim point moves to a
				// neighbouring type-0 tile. The order tried is right, left, below, then above, and
				// it falls back to the player's position when none is free.
				if((Game.tileAt(playerCellX, playerCellY) == 2
					|| Game.tileAt(playerCellX, playerCellY) == 3
					|| Game.tileAt(playerCellX, playerCellY) == 5
					|| Game.tileAt(playerCellX, playerCellY) == 6
				)) {
					if(Game.tileAt(playerCellX + 1, playerCellY) == 0) {
						destX = player.posX + 20;
						destY = player.posY;
					} else if(Game.tileAt(playerCellX - 1, playerCellY) == 0) {
						destX = player.posX - 20;
						destY = player.posY;
					} else if(Game.tileAt(playerCellX, playerCellY + 1) == 0) {
						destX = player.posX;
						destY = player.posY + 20;
					} else if(Game.tileAt(playerCellX, playerCellY - 1) == 0) {
						destX = player.posX;
						destY = player.posY - 20;
					} else {
						destX = player.posX;
						destY = player.posY;
					}
				} else {
					destX = player.posX;
					destY = player.posY;
				}

				// Grounded units with extra flag 32 turn to face the player only when the path
				// built toward the aim point has no blocking cell.
				if(!isFlying() && hasExtraFlag(32)
					&& !hasBlockingCell(buildPath(posX, posY, destX, destY))
				) {
					if(posX < player.posX) {
						setFacingLeft(false);
					} else {
						setFacingLeft(true);
					}
				}

				// Note the argument order: table columns 6, 8, 7, 9 go to setBounds.
				setBounds(params[6], params[8], params[7], params[9]);

				// When children[4] is set, it is attacked first, then the player if in reach;
				// otherwise moveTo(22) is called and this tick ends.
				if(children[4] != null) {
					if(isWithinReach(children[4].posX, children[4].posY)) {
						if(children[4].posX < posX) setFacingLeft(true);
						else if(children[4].posX > posX) setFacingLeft(false);
						switchMode(131072, 5);
					} else if(isWithinReach(player.posX, player.posY)) {
						if(player.posX < posX) setFacingLeft(true);
						else if(player.posX > posX) setFacingLeft(false);
						switchMode(131072, 5);
					} else moveTo(22);
					break;
				}

				if(((!isFlying() && hasExtraFlag(32)) || stats[0] != -1)
					&& canAttackTarget()
				) {
					if(player.posX < posX)
						setFacingLeft(true);
					else if(player.posX > posX)
						setFacingLeft(false);

					switchMode(131072, 5);
					break;
				}

				// Escape from a solid cell only while the player is not in the 262144 state. Rings
				// 20, 40 and 60 units away are probed in order, each checking right, left, down
				// and up, so the nearest free cell wins. Directions 5, 4, 7 and 6 are passed to
				// moveInDirection for those four sides.
				boolean canMove = Game.cellAt(posX, posY) == 0;

				// Stuck inside a solid cell: step toward the nearest free one.
				if(!canMove && player.flags != 262144) {
					final int vel = params[3] << FIXED_POINT_SHIFT;

					if(Game.cellAt(posX + 20, posY) == 0) {
						moveInDirection(vel, 5);
						break;
					} else if(Game.cellAt(posX - 20, posY) == 0) {
						moveInDirection(vel, 4);
						break;
					} else if(Game.cellAt(posX, posY + 20) == 0) {
						moveInDirection(vel, 7);
						break;
					} else if(Game.cellAt(posX, posY - 20) == 0) {
						moveInDirection(vel, 6);
						break;
					}

					if(Game.cellAt(posX + 40, posY) == 0) {
						moveInDirection(vel, 5);
						break;
					} else if(Game.cellAt(posX - 40, posY) == 0) {
						moveInDirection(vel, 4);
						break;
					} else if(Game.cellAt(posX, posY + 40) == 0) {
						moveInDirection(vel, 7);
						break;
					} else if(Game.cellAt(posX, posY - 40) == 0) {
						moveInDirection(vel, 6);
						break;
					}

					if(Game.cellAt(posX + 60, posY) == 0) {
						moveInDirection(vel, 5);
						break;
					} else if(Game.cellAt(posX - 60, posY) == 0) {
						moveInDirection(vel, 4);
						break;
					} else if(Game.cellAt(posX, posY + 60) == 0) {
						moveInDirection(vel, 7);
						break;
					} else if(Game.cellAt(posX, posY - 60) == 0) {
						moveInDirection(vel, 6);
						break;
					}
				}

				// Player in range and in sight.
				if(player.flags != 262144
					&& hypotApprox(posX - player.posX, posY - player.posY) <= 800
					&& !hasBlockingCell(buildPath(posX, posY, destX, destY))
				) {
					if(hasExtraFlag(8)) {
						final Unit t = findById(this.params[8]);

						// When the anchor is in state 3, the unit falls at 35 << 8. It calls
						// markDone once it is over 240 below cameraY after a 75 offset: with
						// cameraY 0, posY 316 gives 241, which passes.
						if(t != null && t.state == 3) {
							velY = 35 << FIXED_POINT_SHIFT;
							stopAt(13);

							if(posY - 75 > cameraY + 240)
								markDone();
						} else if(player.posX >= posX) {
							setFacingLeft(false);
						} else {
							setFacingLeft(true);
						}
					} else {
						children[0] = player;
						moveTo(2);
					}
				}
				break;
			}
			case 2:
			case 3:
			case 4: {
				// Chase states give up after 20 ticks and face the player again.
				if(timer > 20) {
					moveTo(1);

					if(player.posX < posX)
						setFacingLeft(true);
					else
						setFacingLeft(false);
					return;
				}

				final int[] params = selectTableB();

				if(stats[0] != -1 && canAttackTarget()) {
					reset();

					if(player.posX < posX)
						setFacingLeft(true);
					else if(player.posX > posX)
						setFacingLeft(false);

					if(kind == 27) {
						if(hypotApprox(player.posX - posX, player.posY - posY) < 50)
							moveTo(15);
						else
							switchMode(131072, 5);
					} else
						switchMode(131072, 5);
					return;
				}

				// Check if moving and limits were reached.
				if(!isFlying() && stats[1] != 0 && stats[2] != 0) {
					if(velX < 0 && posX < stats[1]) {
						velX = 0;
						if(Game.cellAt(stats[1], posY) == 0) posX = stats[1];
					} else if(velX > 0 && posX > stats[1]) {
						velX = 0;
						if(Game.cellAt(stats[1], posY) == 0) posX = stats[1];
					}
					if(velY < 0 && (posY < stats[2] || Game.cellAt(posX, posY - 20) != 0)) {
						velY = 0;
						if(Game.cellAt(posX, stats[2]) == 0) posY = stats[2];
					} else if(velY > 0 && (posY > stats[2] || Game.cellAt(posX, posY + 20) != 0)) {
						velY = 0;
						if(Game.cellAt(posX, stats[2]) == 0) posY = stats[2];
					}

					if(velX > 0) setFacingLeft(false);
					else setFacingLeft(true);

					// Arrival clears the waypoint and gives the claimed slot back by setting its
					// flag to true, so another attacker can take it.
					if(velX == 0 && velY == 0) {
						posX = stats[1];
						posY = stats[2];
						stats[1] = 0;
						stats[2] = 0;
						if(stats[0] != -1) {
							children[0].flags3[stats[0]] = true;
							stats[0] = -1;
						}
					} else if(hypotApprox(posX - player.posX, posY - player.posY) > 20) {
						break;
					} else {
						stats[1] = 0;
						stats[2] = 0;
						if(stats[0] != -1) {
							children[0].flags3[stats[0]] = true;
							stats[0] = -1;
						}
					}
				}

				Unit attackAgainst = null;
				// Has a previous slot that is still in range, so keep it.
				if(stats[0] != -1 && isAttackInRange(stats[0], children[0])) attackAgainst = children[0];
				else {
					// Release the previous slot and look for a free one.
					if(stats[0] != -1) {
						if(isFlying())
							children[0].flags2[stats[0]] = true;
						else
							children[0].flags3[stats[0]] = true;
						stats[0] = -1;
					}
					int target = -1;
					final Unit thisSprite = this;
					int playerCellX = player.posX / 20;
					int playerCellY = player.posY / 20;

					int destX, destY;
					if((Game.tileAt(playerCellX, playerCellY) == 2
						|| Game.tileAt(playerCellX, playerCellY) == 3
						|| Game.tileAt(playerCellX, playerCellY) == 5
						|| Game.tileAt(playerCellX, playerCellY) == 6
					)) {
						if(Game.tileAt(playerCellX + 1, playerCellY) == 0) {
							destX = player.posX + 20;
							destY = player.posY;
						} else if(Game.tileAt(playerCellX - 1, playerCellY) == 0) {
							destX = player.posX - 20;
							destY = player.posY;
						} else if(Game.tileAt(playerCellX, playerCellY + 1) == 0) {
							destX = player.posX;
							destY = player.posY + 20;
						} else if(Game.tileAt(playerCellX, playerCellY - 1) == 0) {
							destX = player.posX;
							destY = player.posY - 20;
						} else {
							destX = player.posX;
							destY = player.posY;
						}
					} else {
						destX = player.posX;
						destY = player.posY;
					}

					if(hypotApprox(thisSprite.posX - player.posX, thisSprite.posY - player.posY) > 800
						|| hasBlockingCell(buildPath(thisSprite.posX, thisSprite.posY, destX, destY))
					) attackAgainst = null;
					else {
						final boolean[] indexRef = thisSprite.isFlying() ? player.flags2 : player.flags3;

						boolean found = false;
						// Slot order depends on side: a unit at or left of the player tries slot 0
						// before 1, otherwise 1 before 0. Then, by vertical side, it tries the
						// pair 2/3 (above or level) or 4/5 (below). Flying units take 2 or 3 only
						// if slot 4 or 5 below is also free, and vice versa.
						if(thisSprite.posX <= player.posX) {
							if(indexRef[0] && thisSprite.canReachFrom(0, player)) {
								target = 0;
								found = true;
							} else if(indexRef[1] && thisSprite.canReachFrom(1, player)) {
								target = 1;
								found = true;
							} else if(thisSprite.posY <= player.posY) {
								if(indexRef[2] && (indexRef[4] || !thisSprite.isFlying())
									&& thisSprite.canReachFrom(2, player)
								) {
									target = 2;
									found = true;
								} else if(indexRef[3] && thisSprite.canReachFrom(3, player)) {
									target = 3;
									found = true;
								}
							} else if(indexRef[4] && (indexRef[2] || !thisSprite.isFlying())
								&& thisSprite.canReachFrom(4, player)
							) {
								target = 4;
								found = true;
							} else if(indexRef[5] && thisSprite.canReachFrom(5, player)) {
								target = 5;
								found = true;
							}
						} else {
							if(indexRef[1] && thisSprite.canReachFrom(1, player)) {
								target = 1;
								found = true;
							} else if(indexRef[0] && thisSprite.canReachFrom(0, player)) {
								target = 0;
								found = true;
							} else if(thisSprite.posY <= player.posY) {
								if(indexRef[3] && (indexRef[5] || !thisSprite.isFlying())
									&& thisSprite.canReachFrom(3, player)
								) {
									target = 3;
									found = true;
								} else if(indexRef[2] && thisSprite.canReachFrom(2, player)) {
									target = 2;
									found = true;
								}
							} else if(indexRef[5] && (indexRef[3] || !thisSprite.isFlying())
								&& thisSprite.canReachFrom(5, player)
							) {
								target = 5;
								found = true;
							} else if(indexRef[4] && thisSprite.canReachFrom(4, player)) {
								target = 4;
								found = true;
							}
						}

						if(found) {
							attackAgainst = player;
							thisSprite.stats[0] = target;
						}
					}
				}

				// With no slot, or a target carrying flag 8, the target is dropped: grounded units
				// call switchMode and flying units call moveTo(1).
				if(attackAgainst == null || attackAgainst.hasFlag(8)) {
					children[0] = null;
					if(!isFlying()) switchMode(131072, 5);
					else moveTo(1);
					break;
				}

				children[0] = attackAgainst;

				if(player.flags == 262144) {
					velX = 0;
					velY = 0;
					moveTo(1);
					break;
				}

				int attackFlags = stats[0];

				final int[] targetPos = computeTargetPoint(attackFlags, attackAgainst);

				final int vel = params[3] << FIXED_POINT_SHIFT;
				int vX = vel, vY = vel;

				if(attackFlags == -1) {
					moveTo(7);
					break;
				}

				int dir;
				// The slot point is rejected when it lies within params[11] of either screen edge
				// (cameraX or cameraX + 400). Flying units call moveTo(7), and grounded units aim
				// at the opposite side of the player instead.
				if(targetPos[0] < cameraX + params[11]) {
					// Slot too close to the left screen edge: go to the other side.
					if(isFlying()) {
						moveTo(7);
						break;
					}

					// Mirrors across the player by twice getLeft(), and sits 40 units above or
					// below the player on the unit's own side.
					targetPos[0] = player.posX + (getLeft() << 1);

					if(posY < player.posY)
						targetPos[1] = player.posY - 40;
					else
						targetPos[1] = player.posY + 40;

					// A solid cell there flips the point to the other vertical side. For example,
					// with player.posY 200 and a target of 160, the new target is 400 - 160 = 240.
					if(Game.cellAt(targetPos[0], targetPos[1]) != 0)
						targetPos[1] = (player.posY << 1) - targetPos[1];

					stats[1] = targetPos[0]; // x
					stats[2] = targetPos[1]; // y

					// Velocity on each axis is set only when the unit is not already level with
					// the target on that axis, so an aligned axis keeps its old velocity.
					if(posX < targetPos[0]) velX = vX;
					else if(posX > targetPos[0]) velX = -vX;

					if(posY < targetPos[1]) velY = vY;
					else if(posY > targetPos[1]) velY = -vY;
					break;
				} else if(targetPos[0] > cameraX + 400 - params[11]) {
					// Same for the right screen edge.
					if(isFlying()) {
						moveTo(7);
						break;
					}

					targetPos[0] = player.posX - (getLeft() << 1);

					if(posY < player.posY)
						targetPos[1] = player.posY - 40;
					else
						targetPos[1] = player.posY + 40;

					if(Game.cellAt(targetPos[0], targetPos[1]) != 0)
						targetPos[1] = (player.posY << 1) - targetPos[1];

					stats[1] = targetPos[0]; // x
					stats[2] = targetPos[1]; // y

					if(posX < targetPos[0]) velX = vX;
					else if(posX > targetPos[0]) velX = -vX;

					if(posY < targetPos[1]) velY = vY;
					else if(posY > targetPos[1]) velY = -vY;
					break;
				} else dir = chooseDirection(targetPos[0], targetPos[1]);

				// Directions 4 and 5 are the horizontal ones passed to moveInDirection. A
				// horizontal approach from 100 to 250 units away can become a jump for units with
				// extra flag 4, kind 31, or kind 35 without extra flag 64.
				if(dir == 4 || dir == 5) {
					if((hasExtraFlag(4)
						&& hypotApprox(posX - targetPos[0], posY - targetPos[1]) >= 100
						&& hypotApprox(posX - targetPos[0], posY - targetPos[1]) <= 250) ||
						(kind == 31 && hypotApprox(posX - targetPos[0], posY - targetPos[1]) >= 100
						&& hypotApprox(posX - targetPos[0], posY - targetPos[1]) <= 250) ||
						(kind == 35 && !hasExtraFlag(64)
						&& hypotApprox(posX - targetPos[0], posY - targetPos[1]) >= 100
						&& hypotApprox(posX - targetPos[0], posY - targetPos[1]) <= 250)
					) {
						// Only one flying unit jumps at a time.
						boolean oneJumping = true;
						for(int i = 0; i < allUnits.length; ++i) {
							final Unit s = allUnits[i];
							if(s == null || !isFlying()) break;
							if(s.canAct() && s.state == 6) {
								oneJumping = false;
								break;
							}
						}

						if(oneJumping) {
							// The jump lands 40 units past the target in the facing direction.
							stats[1] = targetPos[0] + (isFacingLeft() ? -40 : 40);
							stats[2] = targetPos[1];
							moveTo(6);
							return;
						}
					}
				}

				moveInDirection(vel, dir);

				// Slot not free: take it away from another unit holding it.
				if(isFlying() && stats[0] != -1 && !children[0].flags2[stats[0]]) {
					for(int i = 0; i < allUnits.length; ++i) {
						final Unit obj = allUnits[i];
						if(obj == null) break;
						if(!obj.canAct()
							|| obj.elapsed == elapsed
							|| !obj.isFlying()
						) continue;

						if(obj.stats[0] == stats[0]) {
							obj.stats[0] = -1;
							break;
						}
					}
				}
				if(!isFlying() && stats[0] != -1 && !children[0].flags3[stats[0]]) {
					for(int i = 0; i < allUnits.length; ++i) {
						final Unit obj = allUnits[i];
						if(obj == null) break;
						if(!obj.canAct()
							|| obj.elapsed == elapsed
							|| obj.isFlying()
						) continue;

						if(obj.stats[0] == stats[0]) {
							obj.stats[0] = -1;
							break;
						}
					}
				}
				break;
			}
			case 6: {
				// Builds a 100 by 60 box around the landing point, trimmed at posX on the side the
				// unit is leaving.
				boundsA2[0] = stats[1] - 50; // left
				boundsA2[1] = stats[2] - 30; // top
				boundsA2[2] = stats[1] + 50; // right
				boundsA2[3] = stats[2] + 30; // bottom
				if(isFacingLeft()) boundsA2[2] = posX;
				else boundsA2[0] = posX;

				if(getFrame() == 13 || getFrame() == 31 || getFrame() == 58)
					frameRateScale = 256;
				else frameRateScale = 256;

				if(getFrame() == 34) {
					resetOwner();

					// Equal left and right bounds mean an empty box, so the mirrored bounds and
					// the notification with soundIds[13] are only issued for a box with width.
					if(bounds[0] != bounds[2]) {
						setBoundsMirrored(bounds);
						notifyTarget(2012, soundIds[13]);
						frameRateScale = 256;
					}

					break;
				}

				if(isAnimating()) {
					frameRateScale = 256;

					final int[] params = selectTableB();

					// The jump moves at four times the table speed: params[2] << 2 << 8, so a
					// speed of 3 gives 3072.
					int[] vel = computePath(params[2] << 2 << FIXED_POINT_SHIFT,
						stats[1], stats[2]);

					velX = vel[0];
					velY = vel[1];

					if(velX < 0) setFacingLeft(true);
					else setFacingLeft(false);

					if(kind == 31) {
						if(getFrame() == 30)
							stopAt(31);
					} else if(kind == 35) {
						stopAt(58);
					} else {
						int delay = stats[9];
						stopAt(13);
					}
					break;
				}

				if(getFrame() != 13 && getFrame() != 31 && getFrame() != 58)
					break;

				resetOwner();

				if(bounds[0] != bounds[2]) {
					setBoundsMirrored(bounds);
					notifyTarget(2012, soundIds[13]);
				}

				// Kind 32 reverses on passing 80 units beyond either screen edge (cameraX - 80 or
				// cameraX + 480), spending one stats[13] bounce each time.
				if(kind == 32 && stats[13] > 0) {
					// Bounce back beyond the screen edges while bounces remain.
					if(velX < 0 && posX <= cameraX - 80) {
						setFacingLeft(false);
						velX = -velX;
						stats[13]--;
					} else if(velX > 0 && posX >= cameraX + 400 + 80) {
						setFacingLeft(true);
						velX = -velX;
						stats[13]--;
					}
					break;
				}

				// The jump ends once the unit passes the landing x. Frame 31 leads to switchMode,
				// stamping clockTicks into stats[5] unless packedCount is 12; any other frame
				// calls moveTo(1). Purely vertical jumps check the landing y instead.
				if(velX < 0 && posX <= stats[1]) {
					frameRateScale = 256;

					if(getFrame() == 31) {
						if(packedCount() == 12)
							switchMode(65536, 1);
						else {
							stats[5] = clockTicks;
							switchMode(65536, 8);
						}
					} else moveTo(1);
					break;
				} else if(velX > 0 && posX >= stats[1]) {
					frameRateScale = 256;

					if(getFrame() == 31) {
						if(packedCount() == 12)
							switchMode(65536, 1);
						else {
							stats[5] = clockTicks;
							switchMode(65536, 8);
						}
					} else moveTo(1);
					break;
				} else if(velX == 0) {
					if(velY < 0 && posY <= stats[2]) {
						frameRateScale = 256;

						if(getFrame() == 31) {
							if(packedCount() == 12)
								switchMode(65536, 1);
							else {
								stats[5] = clockTicks;
								switchMode(65536, 8);
							}
						} else moveTo(1);
					} else if(velY > 0 && posY >= stats[2]) {
						frameRateScale = 256;

						if(getFrame() == 31) {
							if(packedCount() == 12)
								switchMode(65536, 1);
							else {
								stats[5] = clockTicks;
								switchMode(65536, 8);
							}
						} else moveTo(1);
					}
					break;
				}
				break;
			}
			case 7: {
				// Ends the retreat once the unit passes stats[1] or has no horizontal speed.
				if((velX > 0 && posX >= stats[1])
					|| (velX < 0 && posX <= stats[1])
				) {
					moveTo(1);
					break;
				} else if(velX == 0) {
					moveTo(1);
					break;
				}

				break;
			}
			case 8: {
				if(kind == 31) {
					// Waits more than 90 ticks after the stamp in stats[5]: stamped at 1000, it
					// leaves on tick 1091.
					if(clockTicks - stats[5] > 90) {
						stats[5] = 0;
						moveTo(1);
					}

					break;
				} else if(kind == 35) {
					if(clockTicks - stats[5] > 90) {
						stats[5] = 0;
						moveTo(1);
					}

					break;
				}

				if(clockTicks - stats[5] > 90) {
					stats[5] = 0;
					moveTo(1);
				}
				break;
			}
			case 9: {
				// Removed once the player is in state 10 and the unit is more than 25 units left
				// of the view.
				if(player.state == 10 && posX < cameraX - 25) {
					markDone();
					return;
				}
				break;
			}
			case 10: { // Move into position
				int targetX = params[1];
				int targetY = params[2];

				int[] path = selectTableB();

				final int vel = path[2] << FIXED_POINT_SHIFT;

				// Flying units head for their anchor (params[8]) instead of the home point.
				if(isFlying()) {
					final Unit fe = findById(params[8]);
					targetX = fe.posX;
					targetY = fe.posY;
				}

				path = computePath(vel, targetX, targetY);

				velX = path[0];
				velY = path[1];

				boolean x = false, y = false;
				if(posX <= targetX) {
					setFacingLeft(false);

					// Snaps to the target when the next step would reach or pass it. For example,
					// posX 100, target 102 and velX 768 give 100 + 3 = 103, which passes, so velX
					// is zeroed and posX becomes 102.
					if(posX + (velX >> FIXED_POINT_SHIFT) >= targetX) x = true;
				} else if(posX > targetX) {
					setFacingLeft(true);

					if(posX + (velX >> FIXED_POINT_SHIFT) <= targetX) x = true;
				}
				if(x) {
					velX = 0;
					posX = targetX;
				}

				if(posY <= targetY) {
					if(posY + (velY >> FIXED_POINT_SHIFT) >= targetY) y = true;
				} else if(posY > targetY) {
					if(posY + (velY >> FIXED_POINT_SHIFT) <= targetY) y = true;
				}
				if(y) {
					velY = 0;
					posY = targetY;
				}

				// Only when both axes have snapped is the unit placed exactly and moveTo(1)
				// called.
				if(x && y) {
					posX = targetX;
					posY = targetY;
					moveTo(1);
				}
				break;
			}
			case 12: {
				// Ends the run once the unit reaches or passes stats[1]; kind 20, flying and
				// grounded units then each go a different way.
				if(velX > 0 && posX >= stats[1] || velX < 0 && posX <= stats[1]) {
					reset();
					if(kind == 20)
						moveTo(13);
					else {
						if(isFlying())
							moveTo(6);
						else
							switchMode(131072, 5);
					}
					break;
				}

				break;
			}
			case 13: {
				// Without children[3], resetOwner is called on this unit. Otherwise it is called
				// on children[3], which also gets a notification with table column 14 if its
				// bounds have width.
				if(children[3] == null) {
					resetOwner();
				} else {
					final int[] params = selectTableB();

					children[3].resetOwner();

					if(children[3].bounds[0] != children[3].bounds[2]) {
						children[3].setBounds(children[3].bounds[0], children[3].bounds[1],
							children[3].bounds[2], children[3].bounds[3]);
						children[3].notifyTarget(2017, params[14]);
					}
				}

				if(isAnimating()) {
					moveTo(1);
					break;
				}
				break;
			}
			case 14: {
				if(!isVisibleAt(posX, posY)) {
					markDone();
					return;
				}
				break;
			}
			case 15: {
				resetOwner();

				// Only kind 27 spawns a shot, and only while its bounds have width. The new unit
				// copies this unit's facing.
				if(bounds[0] != bounds[2] && kind == 27) {
					Unit bullet;
					(bullet = acquire(-8,
						posX, posY, 2, 0, Game.spriteData[17])).moveTo(3);

					bullet.controller.setFrameRange(0, 1);
					bullet.setFacingLeft(this.isFacingLeft());
					bullet.markAwake();
				}

				// Calls reset when the cell 20 units ahead in the facing direction is solid.
				final int cellPost = posX + (isFacingLeft() ? -20 : 20);
				if(Game.cellAt(cellPost, posY) != 0) {
					reset();
					break;
				}
				break;
			}
			case 18: {
				// Strictly past the inward mark set at entry mode 0, the unit clears stats[6] and
				// calls moveTo(1).
				if(velX > 0 && posX > stats[1] || velX < 0 && posX < stats[1]) {
					reset();
					stats[6] = 0;
					moveTo(1);
					break;
				}
				break;
			}
			case 19: {
				// reset runs on every tick after timer passes 1, while event 12 fires once,
				// exactly at timer 3.
				if(timer > 1) reset();
				if(timer == 3) Game.triggerEvent(12);

				break;
			}
			case 21: {
				// At timer 10, the clock is stamped into stats[12] and extra flag 2048 is set.
				if(timer == 10) {
					stats[12] = clockTicks;
					setExtraFlag(2048);
					break;
				}
				break;
			}
			case 22: {
				final int[] params = selectTableB();

				setBounds(params[6], params[8], params[7], params[9]);

				// Same reach checks as case 1: children[4] first, then the player; otherwise it
				// keeps steering toward the stats waypoint.
				if(isWithinReach(children[4].posX, children[4].posY)) {
					if(children[4].posX < posX) setFacingLeft(true);
					else if(children[4].posX > posX) setFacingLeft(false);
					switchMode(131072, 5);
					break;
				} else if(isWithinReach(player.posX, player.posY)) {
					if(player.posX < posX) setFacingLeft(true);
					else if(player.posX > posX) setFacingLeft(false);
					switchMode(131072, 5);
					break;
				}

				int[] path = computePath(toFixed(params[2]), stats[1], stats[2]);
				velX = path[0];
				velY = path[1];

				if(velX > 0) setFacingLeft(false);
				else if(velX < 0) setFacingLeft(true);
				break;
			}
			case 23: {
				// After 30 ticks, stats[6] is cleared and moveTo(1) is called.
				if(timer > 30) {
					stats[6] = 0;
					moveTo(1);
					break;
				}
				break;
			}
			case 24: {
				// Ends as soon as either axis reaches or passes its waypoint in the direction of
				// travel.
				if(velX > 0 && posX >= stats[1]
					|| velX < 0 && posX <= stats[1]
					|| velY > 0 && posY >= stats[2]
					|| velY < 0 && posY <= stats[2]
				) moveTo(1);
				break;
			}
			default:
				break;
		}
	}

}
