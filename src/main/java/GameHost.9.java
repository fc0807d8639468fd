import javax.microedition.lcdui.Canvas;

/**
 * Map screen canvas. The sprites array holds NPCs and exits, effects holds the doors on map 70,
 * and player is the controlled Actor.
 */
public final class GameHost extends Canvas implements Runnable {

	private String[] labels2 = null;
	private int aboutLineCount = 0;
	public boolean fightStarted;
	private String[] textLines;
	public int mapId;
	private String[] dialogLines;
	static int screenState = -1;
	public static int frameCount = 0;
	private Thread gameThread;
	static boolean keySelect = false;
	static boolean keyLeft = false;
	static boolean keyUp = false;

	private int spriteCount;
	private static int sceneCounter;
	private static int tickCounter = 0;
	private Actor player;
	private Actor[] sprites;
	private SpriteEntity[] effects;

	private int drawOrderCount;

	private int actorId;
	private boolean eventPending;
	private int tileSize;
	private TileMap map;

	private int[][] pendingCartoon;

	private int encounterCount;

	public int cgIndex;

	/**
	 * Kinds 8, 53 and 54 use battle sprite sheets instead of the name-based NPC sheet. When
	 * cgIndex is 4 or 5, "srsxz" is swapped for "sljxz". An NPC is active only when flag is 0.
	 */
	private void addNpc(String npcName, int x, int y, int action, int kind, int flag) {
		SpriteData spriteData;
		if (kind == 8) {
			spriteData = new SpriteData("/battle/act/niao.sprite", "/battle/act/niao.png");
		} else if (kind == 53) {
			spriteData = new SpriteData("/battle/act/baishe.sprite", "/battle/act/baishe.png");
		} else if (kind == 54) {
			spriteData = new SpriteData("/battle/act/xuanshe.sprite", "/battle/act/xuanshe.png");
		} else if ((cgIndex == 4 || cgIndex == 5) && npcName.equals("srsxz")) {
			spriteData = new SpriteData("/npc/sljxz.sprite", "/npc/sljxz.png");
		} else {
			spriteData = new SpriteData("/npc/" + npcName + ".sprite", "/npc/" + npcName + ".png");
		}
		Actor npc = new Actor(kind, spriteData);
		npc.posX = x;
		npc.posY = y;
		npc.hitOffsetX = x;
		npc.hitOffsetY = y;
		npc.setAction(action);
		if (flag == 0) {
			npc.active = true;
		} else {
			npc.active = false;
		}
		// stepX records the slot index. The collision loops compare it with player.stepX to skip
		// the player's own entry.
		npc.stepX = this.spriteCount;
		sprites[this.spriteCount++] = npc;
	}

	/**
	 * Scrolls pixel by pixel until cols*tileSize and rows*tileSize are covered. moveStepX and
	 * moveStepY must be positive or the loops never end. For example, with cols 2, tileSize 16 and
	 * step 4, paintScroll(3) runs 8 times.
	 */
	private void fillBounds(int cols, int rows) {
		for (int i = 0; i < cols * tileSize; i += player.moveStepX) {
			paintScroll(3);
		}
		for (int i = 0; i < rows * tileSize; i += player.moveStepY) {
			paintScroll(1);
		}
	}

	/**
	 * Same as fillBounds but goes 8 pixels further. With cols 2, tileSize 16 and step 4,
	 * paintScroll(3) runs 10 times.
	 */
	private void fillBoundsPadded(int cols, int rows) {
		for (int i = 0; i < cols * tileSize + 8; i += player.moveStepX) {
			paintScroll(3);
		}
		for (int i = 0; i < rows * tileSize + 8; i += player.moveStepY) {
			paintScroll(1);
		}
	}

	/**
	 * Counts passes per cell, not per pixel, so it makes exactly cols + rows calls.
	 */
	private void fillCells(int cols, int rows) {
		for (int i = 0; i < cols; i++) {
			paintMapPass(3);
		}
		for (int i = 0; i < rows; i++) {
			paintMapPass(1);
		}
	}

	/**
	 * Tests the player's box one step ahead along heading (0 up, 1 down, 2 left, 3 right). moveY
	 * serves as the box height. For example, posX 40 and hitboxW 16 give left 32; posY 50 and
	 * moveY 20 give top 40, and heading 0 with step 4 gives top 36.
	 */
	private boolean isStepClear() {
		int left = player.posX - (player.hitboxW >> 1);
		int top = player.posY - (player.moveY >> 1);
		switch (player.heading) {
		case 0:
			top -= player.moveStepY;
			break;
		case 1:
			top += player.moveStepY;
			break;
		case 2:
			left -= player.moveStepX;
			break;
		case 3:
			left += player.moveStepX;
			break;
		default:
			break;
		}
		// top must be at least 16, so the top 16 pixels can never be entered. The right and bottom
		// edges are exclusive.
		if (left >= 0 && top >= 16 && left + player.hitboxW < map.viewX * tileSize
				&& top + player.moveY < map.viewY * tileSize) {
			// Nine probes cover the corners, the edge midpoints and the centre. Any unwalkable
			// tile blocks the move.
			if (!isWalkable((left + (player.hitboxW >> 1)) / tileSize, top / tileSize)) {
				return false;
			}
			if (!isWalkable((left + (player.hitboxW >> 1)) / tileSize, (top + player.moveY) / tileSize)) {
				return false;
			}
			if (!isWalkable(left / tileSize, (top + (player.moveY >> 1)) / tileSize)) {
				return false;
			}
			if (!isWalkable((left + player.hitboxW) / tileSize, (top + (player.moveY >> 1)) / tileSize)) {
				return false;
			}
			if (!isWalkable(left / tileSize, top / tileSize)) {
				return false;
			}
			if (!isWalkable((left + player.hitboxW) / tileSize, top / tileSize)) {
				return false;
			}
			if (!isWalkable((left + player.hitboxW) / tileSize, (top + player.moveY) / tileSize)) {
				return false;
			}
			if (!isWalkable(left / tileSize, (top + player.moveY) / tileSize)) {
				return false;
			}
			if (!isWalkable((left + (player.hitboxW >> 1)) / tileSize, (top + (player.moveY >> 1)) / tileSize)) {
				return false;
			}
			int clear = 1;
			// Kinds 2, 3, 4 and 88 never block here, and sprites 20 or more tiles away on either
			// axis are skipped.
			for (int i = 0; i < spriteCount; i++) {
				if (sprites[i] != null && sprites[i].active && isOnScreen(sprites[i]) && sprites[i].kind != 2
						&& sprites[i].kind != 3 && sprites[i].kind != 4 && sprites[i].kind != 88) {
					int dx = Math.abs(sprites[i].posX - player.posX) / tileSize;
					int dy = Math.abs(sprites[i].posY - player.posY) / tileSize;
					if (sprites[i].stepX != player.stepX && dx < 20 && dy < 20) {
						if (sprites[i].collidesWith(left, top, player, 0)
								|| sprites[i].collidesWith(left, top, player, 2)) {
							clear = 0;
						}
						if (clear == 0) {
							// A colliding sprite of kind 4 or less stops the move. Kind 65 allows
							// the step at once and skips the remaining sprites.
							if (sprites[i].kind <= 4) {
								return false;
							}
							if (sprites[i].kind == 65) {
								return true;
							}
						}
					}
				}
			}
			// Kind 88 sprites never block. Touching one on map 18 at cgIndex 21 only starts that
			// cartoon.
			int flag = 1;
			for (int i = 0; i < spriteCount; i++) {
				if (sprites[i] != null && sprites[i].active && isOnScreen(sprites[i]) && sprites[i].kind == 88) {
					Math.abs(sprites[i].posX - player.posX);
					Math.abs(sprites[i].posY - player.posY);
					if (sprites[i].stepX != player.stepX) {
						if (sprites[i].collidesWith(left, top, player, 0)) {
							flag = 0;
						}
						if (flag == 0 && sprites[i].kind == 88 && cgIndex == 21 && mapId == 18) {
							loadCartoonData(cgIndex);
							return true;
						}
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Tile probes run only on map 70. Other maps check just the bounds and the kind-88 cartoon
	 * trigger.
	 */
	private boolean isForwardClear() {
		int left = player.posX - (player.hitboxW >> 1);
		int top = player.posY - (player.moveY >> 1);
		switch (player.heading) {
		case 0:
			top -= player.moveStepY;
			break;
		case 1:
			top += player.moveStepY;
			break;
		case 2:
			left -= player.moveStepX;
			break;
		case 3:
			left += player.moveStepX;
			break;
		default:
			break;
		}
		if (left >= 0 && top >= 16 && left + player.hitboxW < map.viewX * tileSize
				&& top + player.moveY < map.viewY * tileSize) {
			if (mapId == 70) {
				if (!isWalkable((left + (player.hitboxW >> 1)) / tileSize, top / tileSize)) {
					return false;
				}
				if (!isWalkable((left + (player.hitboxW >> 1)) / tileSize, (top + player.moveY) / tileSize)) {
					return false;
				}
				if (!isWalkable(left / tileSize, (top + (player.moveY >> 1)) / tileSize)) {
					return false;
				}
				if (!isWalkable((left + player.hitboxW) / tileSize, (top + (player.moveY >> 1)) / tileSize)) {
					return false;
				}
				if (!isWalkable(left / tileSize, top / tileSize)) {
					return false;
				}
				if (!isWalkable((left + player.hitboxW) / tileSize, top / tileSize)) {
					return false;
				}
				if (!isWalkable((left + player.hitboxW) / tileSize, (top + player.moveY) / tileSize)) {
					return false;
				}
				if (!isWalkable(left / tileSize, (top + player.moveY) / tileSize)) {
					return false;
				}
				if (!isWalkable((left + (player.hitboxW >> 1)) / tileSize, (top + (player.moveY >> 1)) / tileSize)) {
					return false;
				}
			}
			int clear = 1;
			for (int i = 0; i < spriteCount; i++) {
				if (sprites[i] != null && sprites[i].active && isOnScreen(sprites[i]) && sprites[i].kind == 88
						&& sprites[i].stepX != player.stepX) {
					if (sprites[i].collidesWith(left, top, player, 0)) {
						clear = 0;
					}
					if (clear == 0 && sprites[i].kind == 88 && cgIndex == 21 && mapId == 18) {
						loadCartoonData(cgIndex);
						return true;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Runs only on map 70. Each effect zone (0, 2 to 8) shows its own frame while the player
	 * stands in it, and frame 0 shows otherwise. Select enters the linked map.
	 */
	private void checkTriggers() {
		int probeX = 0;
		int probeY = 0;
		if (mapId == 70) {
			if (player != null) {
				probeX = player.posX - (player.hitboxW >> 1);
				probeY = player.posY - (player.moveY >> 1);
			}
			for (int i = 0; i < sceneCounter; i++) {
				if (effects[i].active) {
					if (effects[i].collidesWith(probeX, probeY, player, 0)) {
						effects[i].setFrame(1);
						if (keySelect) {
							// Key state is cleared first so a single press cannot fire a second
							// time.
							clearKeyStates();
							// actorId is set before the cgIndex gate, so a refused entry still
							// changes it.
							actorId = 0;
							// The cartoon plays only at exactly cgIndex 17. Later values enter
							// without it.
							if (cgIndex >= 17) {
								if (cgIndex == 17) {
									loadCartoonData(cgIndex);
								}
								enterMap(11, 20, 37);
							} else {
								showDialog("现在不是进去的时候");
							}
						}
					} else if (effects[i].collidesWith(probeX, probeY, player, 2)) {
						effects[i].setFrame(2);
						if (keySelect) {
							clearKeyStates();
							actorId = 0;
							enterMap(5, 3, 18);
						}
					} else if (effects[i].collidesWith(probeX, probeY, player, 3)) {
						effects[i].setFrame(8);
						if (keySelect) {
							clearKeyStates();
							actorId = 2;
							enterMap(15, 27, 8);
						}
					} else if (effects[i].collidesWith(probeX, probeY, player, 4)) {
						effects[i].setFrame(6);
						if (keySelect) {
							clearKeyStates();
							actorId = 1;
							if (cgIndex > 37) {
								enterMap(27, 26, 3);
							} else {
								showDialog("现在不是进去的时候");
							}
						}
					} else if (effects[i].collidesWith(probeX, probeY, player, 5)) {
						effects[i].setFrame(7);
						if (keySelect) {
							clearKeyStates();
							actorId = 0;
							enterMap(3, 9, 27);
						}
					} else if (effects[i].collidesWith(probeX, probeY, player, 6)) {
						effects[i].setFrame(5);
						if (keySelect) {
							clearKeyStates();
							actorId = 3;
							enterMap(16, 3, 22);
						}
					} else if (effects[i].collidesWith(probeX, probeY, player, 7)) {
						effects[i].setFrame(3);
						if (keySelect) {
							clearKeyStates();
							actorId = 3;
							if (cgIndex >= 23) {
								if (cgIndex == 23) {
									loadCartoonData(cgIndex);
								}
								enterMap(19, 3, 27);
							} else {
								showDialog("现在不是进去的时候");
							}
						}
					} else if (effects[i].collidesWith(probeX, probeY, player, 8)) {
						effects[i].setFrame(4);
						if (keySelect) {
							clearKeyStates();
							actorId = 3;
							if (cgIndex > 30) {
								enterMap(24, 3, 19);
							} else {
								showDialog("现在不是进去的时候");
							}
						}
					} else {
						effects[i].setFrame(0);
					}
				}
			}
		}
	}

	/**
	 * Returns false only when the step hits a sprite of kind 0 or less. A kind-64 exit is handled
	 * and returns true, and no contact also returns true.
	 */
	private boolean handleSpriteCollision() {
		int left = player.posX - (player.hitboxW >> 1);
		int top = player.posY - (player.moveY >> 1);
		switch (player.heading) {
		case 0:
			top -= player.moveStepY;
			break;
		case 1:
			top += player.moveStepY;
			break;
		case 2:
			left -= player.moveStepX;
			break;
		case 3:
			left += player.moveStepX;
			break;
		default:
			break;
		}
		int clear = 1;
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i] != null && sprites[i].active && isOnScreen(sprites[i]) && sprites[i].kind != 2
					&& sprites[i].kind != 3 && sprites[i].kind != 4) {
				int dx = Math.abs(sprites[i].posX - player.posX) / tileSize;
				int dy = Math.abs(sprites[i].posY - player.posY) / tileSize;
				if (sprites[i].stepX != player.stepX && dx < 20 && dy < 20) {
					if (sprites[i].collidesWith(left, top, player, 0)
							|| sprites[i].collidesWith(left, top, player, 2)) {
						clear = 0;
					}
					if (clear == 0) {
						if (sprites[i].kind > 0) {
							if (sprites[i].kind == 64) { //碰撞后,进行地图切换
								if (mapId == 6) {
									// On these maps, an exit to the given destination also sets
									// actorId.
									if (sprites[i].skillTicks == 7) {
										actorId = 1;
									}
								}
								if (mapId == 7) {
									if (sprites[i].skillTicks == 6) {
										actorId = 1;
									}
								}
								if (mapId == 11) {
									if (sprites[i].skillTicks == 13) {
										actorId = 1;
									}
								}
								if (mapId == 13) {
									if (sprites[i].skillTicks == 11) {
										actorId = 1;
									}
								}
								if (mapId == 16) {
									if (sprites[i].skillTicks == 17) {
										actorId = 3;
									}
								}
								if (mapId == 17) {
									if (sprites[i].skillTicks == 16) {
										actorId = 1;
									}
								}
								// pauseTicks is the minimum cgIndex needed to use the exit. Below
								// it, a dialog is shown and eventPending is set instead of moving.
								if (sprites[i].pauseTicks <= cgIndex) {
									System.out.println("cartoon_Id1:" + cgIndex);
									if (cgIndex == 6 && mapId == 5 && sprites[i].skillTicks == 4) {
										loadCartoonData(cgIndex);
									}
									if (cgIndex == 7 && mapId == 4 && sprites[i].skillTicks == 10) {
										loadCartoonData(cgIndex);
									}
									if (cgIndex == 9 && mapId == 10 && sprites[i].skillTicks == 4) {
										loadCartoonData(cgIndex);
									}
									if (cgIndex == 12 && mapId == 8 && sprites[i].skillTicks == 9) {
										loadCartoonData(cgIndex);
									}
									if (cgIndex == 14 && mapId == 6 && sprites[i].skillTicks == 4) {
										loadCartoonData(cgIndex);
									}
									// These two exits are refused even when progress allows them,
									// and the method returns before enterMap.
									if (cgIndex >= 17 && mapId == 5 && sprites[i].skillTicks == 4) {
										eventPending = true;
										showDialog("暂时还是先别回去！");
										return true;
									} else if (cgIndex == 50 && mapId == 2 && sprites[i].skillTicks == 1) {
										eventPending = true;
										showDialog("暂时还是先别回去！");
										return true;
									} else {
										if (cgIndex == 19 && mapId == 14 && sprites[i].skillTicks == 15) {
											loadCartoonData(cgIndex);
										}
										if (cgIndex == 24 && mapId == 20 && sprites[i].skillTicks == 21) {
											loadCartoonData(cgIndex);
										}
										if (cgIndex == 28 && mapId == 23 && sprites[i].skillTicks == 24) {
											loadCartoonData(cgIndex);
										}
										if (cgIndex == 29 && mapId == 24 && sprites[i].skillTicks == 26) {
											loadCartoonData(cgIndex);
										}
										if (cgIndex == 33 && mapId == 13 && sprites[i].skillTicks == 11) {
											loadCartoonData(cgIndex);
										}
										if (cgIndex == 34 && mapId == 2 && sprites[i].skillTicks == 1) {
											loadCartoonData(cgIndex);
										}
										if (cgIndex == 36 && mapId == 1 && sprites[i].skillTicks == 0) {
											loadCartoonData(cgIndex);
										}
										if (cgIndex == 38 && mapId == 28 && sprites[i].skillTicks == 29) {
											loadCartoonData(cgIndex);
										}
										if (cgIndex == 39 && mapId == 29 && sprites[i].skillTicks == 30) {
											loadCartoonData(cgIndex);
										}
										// This exit sends the player to map 0 instead of 70,
										// because skillTicks is zeroed before enterMap reads it.
										if (cgIndex == 50 && mapId == 3 && sprites[i].skillTicks == 70) {
											sprites[i].skillTicks = 0;
											loadCartoonData(cgIndex);
										}
										// skillTicks, buffTicks and debuffTicks fill the same
										// three enterMap arguments as the literal calls in
										// checkTriggers.
										enterMap(sprites[i].skillTicks, sprites[i].buffTicks, sprites[i].debuffTicks);
									}
								} else {
									eventPending = true;
									if (mapId == 2 && sprites[i].skillTicks == 1) {
										showDialog("暂时还是先别回去！");
									} else if (mapId == 4 && sprites[i].skillTicks == 6) {
										showDialog("现在不应该去这里！");
									} else {
										showDialog("还有任务未完成！");
									}
								}
								pendingCartoon = null;
							}
							return true;
						}
						return false;
					}
				}
			}
		}
		return true;
	}

	//记录主角前方接触到的可交互对象
	private boolean handleEncounter() {
		// Uses the same look-ahead box as isStepClear but checks only sprite contact. Kinds 1 to 4
		// and 88 are ignored.
		int left = player.posX - (player.hitboxW >> 1);
		int top = player.posY - (player.moveY >> 1);
		switch (player.heading) {
		case 0:
			top -= player.moveStepY;
			break;
		case 1:
			top += player.moveStepY;
			break;
		case 2:
			left -= player.moveStepX;
			break;
		case 3:
			left += player.moveStepX;
			break;
		default:
			break;
		}
		int clear = 1;
		for (int i = 0; i < spriteCount; i++) {
			if (sprites[i] != null && sprites[i].active && isOnScreen(sprites[i]) && sprites[i].kind != 88
					&& sprites[i].kind != 1 && sprites[i].kind != 2 && sprites[i].kind != 3 && sprites[i].kind != 4) {
				int dx = Math.abs(sprites[i].posX - player.posX) / tileSize;
				int dy = Math.abs(sprites[i].posY - player.posY) / tileSize;
				if (sprites[i].stepX != player.stepX && dx < 20 && dy < 20) {
					if (sprites[i].collidesWith(left, top, player, 0)) {
						clear = 0;
					}
					if (clear == 0) {
						if (sprites[i].kind == 65) {
							// Kind 65 reacts only while its actionId is 0. fxTicks stores the
							// sprite's slot index, and encounterCount takes its spawnCount.
							if (sprites[i].actionId == 0) {
								player.hidden = true;
								player.fxFrame = sprites[i].kind;
								player.fxTicks = i;
								encounterCount = sprites[i].spawnCount;
								sprites[i].hidden = true;
								sprites[i].setEffect(0);
							}
						} else if (sprites[i].kind == 33 || sprites[i].kind == 34 || sprites[i].kind == 35) {
							player.hidden = true;
							player.fxFrame = sprites[i].kind;
							// Kinds 33, 34 and 35 map to fxTicks 0, 1 and 2.
							player.fxTicks = sprites[i].kind - 32 - 1;
							sprites[i].hidden = true;
							sprites[i].setEffect(0);
						} else if (sprites[i].kind == 32) {
							player.hidden = true;
							player.fxFrame = sprites[i].kind;
							player.fxTicks = 0;
							sprites[i].hidden = true;
							sprites[i].setEffect(0);
						} else if (sprites[i].kind != 60 && sprites[i].kind != 64 && sprites[i].kind != 68
								&& sprites[i].kind != 1 && sprites[i].kind != 2 && sprites[i].kind != 3
								&& sprites[i].kind != 4 && sprites[i].kind != 22 && sprites[i].kind > 0
								&& sprites[i].kind <= 52) {
							player.hidden = true;
							player.fxFrame = sprites[i].kind;
							sprites[i].hidden = true;
							sprites[i].setEffect(0);
						}
						// Any contact returns false, even when no branch above matched the kind.
						return false;
					}
					// Each nearby sprite without contact resets the hidden flags and fx state. A
					// contact returns before any later sprite can reset it.
					player.hidden = false;
					sprites[i].hidden = false;
					player.fxTicks = 0;
					player.fxFrame = 0;
				}
			}
		}
		return true;
	}

	/**
	 * Works for any actor. Unlike isStepClear, top may go down to 0, and sprites are not checked.
	 */
	private boolean isPositionFree(Actor actor) {
		int left = actor.posX - (actor.hitboxW >> 1);
		int top = actor.posY - (actor.moveY >> 1);
		int width = actor.hitboxW;
		int height = actor.moveY;
		switch (actor.heading) {
		case 0:
			top -= actor.moveStepY;
			break;
		case 1:
			top += actor.moveStepY;
			break;
		case 2:
			left -= actor.moveStepX;
			break;
		case 3:
			left += actor.moveStepX;
			break;
		default:
			break;
		}
		if (left >= 0 && top >= 0 && left + width < map.viewX * tileSize && top + height < map.viewY * tileSize) {
			if (!isWalkable((left + (width >> 1)) / tileSize, top / tileSize)) {
				return false;
			}
			if (!isWalkable((left + (width >> 1)) / tileSize, (top + height) / tileSize)) {
				return false;
			}
			if (!isWalkable(left / tileSize, (top + (height >> 1)) / tileSize)) {
				return false;
			}
			if (!isWalkable((left + width) / tileSize, (top + (height >> 1)) / tileSize)) {
				return false;
			}
			if (!isWalkable(left / tileSize, top / tileSize)) {
				return false;
			}
			if (!isWalkable((left + width) / tileSize, top / tileSize)) {
				return false;
			}
			if (!isWalkable((left + width) / tileSize, (top + height) / tileSize)) {
				return false;
			}
			if (!isWalkable(left / tileSize, (top + height) / tileSize)) {
				return false;
			}
			if (!isWalkable((left + (width >> 1)) / tileSize, (top + (height >> 1)) / tileSize)) {
				return false;
			}
			return true;
		}
		return false;
	}

}
