import java.util.Vector;
import javax.microedition.lcdui.Canvas;

public final class GameHost extends Canvas implements Runnable {
	public static boolean paused = false;

	private String[] labels = null;

	private String[] labels2 = null;

	private int aboutLineCount = 0;

	private int startY2 = 0;

	public boolean fightStarted;

	private int cursor2;

	public int mapId;

	private int frame2;

	private static int loadCount = 0;

	private int bgOffset;

	static int currentMode = -1;
	private iApp app;
	private Thread gameThread;

	static boolean keyFire = false;
	static boolean keyBack = false;
	static boolean keySelect = false;
	static boolean keyLeft = false;
	static boolean keyRight = false;
	static boolean keyUp = false;
	static boolean keyDown = false;
	static boolean inMenu = false;

	private static boolean key7Held = false;
	private static boolean dialogOpen = false;
	private int spriteCount;
	private static int sceneCounter;
	private static int tickCounter = 0;
	private Actor player;
	private Actor[] sprites;
	private SpriteEntity[] effects;
	public static boolean soundOn = true;

	private boolean autoWalk;

	private int drawOrderCount;
	private static int entityCount;

	private int dialogIndex;

	private int cursorX2;

	private int cursorY;

	private int battleState;

	private int startX;

	private int startY;

	private int actorId;

	private boolean dragging;

	private int dragStartX;

	private int dragStartY;

	private int dragSteps;

	private boolean menuOpen;

	private boolean blocked;

	private Vector layerNames;

	private Vector choiceQueue;

	private int pageSize;

	private int cameraY;

	private int tileSize;

	private int volume;

	CommandText gameState;

	private int actionFrames;

	private Encounter dialog;

	private int encounterRate;

	private int choiceSel;

	private boolean[][] hitFlags;

	private int[][] activeSteps;

	private int highlightId;

	private int animTimer;

	private int dialogIndex2;

	private boolean isShopOpen;

	private boolean autoAdvance;

	private int eventIndex;

	private int dragTileX;

	private int dragTileY;

	private int dropZ;

	private String dialogText;
	public int cgIndex;

	ChapterScript[] chapterScripts;
	private int[][] counters;

	/**
	 * Counts a tick only while no sprite is still moving, so a script step waits until every
	 * started move has finished. Unlike the other loops there is no null check, so every slot
	 * below spriteCount must hold an actor.
	 */
	private void tickIdleCounter() {
		int anyBurning = 0;
		for (int idx = 0; idx < spriteCount; idx++) {
			if (sprites[idx].burning) {
				anyBurning = 1;
			}
		}
		if (anyBurning == 0) {
			eventIndex++;
		}
	}

	/**
	 * Records the hero's position and action so spawnSceneObjects can rebuild the hero from
	 * CommandText.heroSnapshot after a scene change.
	 */
	private void saveHeroState() {
		CommandText.heroSnapshot[0] = sprites[0].posX;
		CommandText.heroSnapshot[1] = sprites[0].posY;
		CommandText.heroSnapshot[2] = sprites[0].actionId;
	}

	private void resetDrag() {
		dragging = false;
		dragStartX = 0;
		dragStartY = 0;
		dragSteps = 0;
	}

	/**
	 * Directions 0 to 3 press left, right, up and down. Any other value starts a drag with no key
	 * held. The drag runs until updateHero sees one tile of travel.
	 */
	private void beginDrag(int dir, int extra) {
		dragStartX = player.posX;
		dragStartY = player.posY;
		dragSteps = 1;
		paused = true;
		dragging = true;
		if (dir == 0) {
			keyLeft = true;
		}
		if (dir == 1) {
			keyRight = true;
		}
		if (dir == 2) {
			keyUp = true;
		}
		if (dir == 3) {
			keyDown = true;
		}
	}

	/**
	 * Sprites already burning are skipped, so a sprite in motion keeps its current target. Each
	 * sprite that starts moving advances eventIndex once when a script is running.
	 */
	private void moveSpritesTo(int kind, int moveY, int moveX, boolean attacking) {
		menuOpen = false;
		blocked = false;
		for (int idx = 0; idx < spriteCount; idx++) {
			if (sprites[idx] != null && sprites[idx].kind == kind
					&& !sprites[idx].burning) {
				sprites[idx].poisoned = false;
				sprites[idx].offsetX = sprites[idx].posX;
				sprites[idx].offsetY = sprites[idx].posY;
				sprites[idx].attacking = attacking;
				paused = true;
				sprites[idx].moveY = moveY;
				sprites[idx].moveX = moveX;
				sprites[idx].burning = true;
				if (autoAdvance) {
					eventIndex++;
				}
			}
		}
	}

	/**
	 * Like moveSpritesTo, but this sets menuOpen and blocked and centres on the unit once for
	 * every sprite it starts.
	 */
	private void jumpSpritesTo(int kind, int moveY, int moveX) {
		menuOpen = true;
		blocked = true;
		for (int idx = 0; idx < spriteCount; idx++) {
			if (sprites[idx] != null && sprites[idx].kind == kind
					&& !sprites[idx].burning) {
				sprites[idx].poisoned = false;
				sprites[idx].offsetX = sprites[idx].posX;
				sprites[idx].offsetY = sprites[idx].posY;
				centerOnUnit(kind);
				sprites[idx].moveY = moveY;
				sprites[idx].moveX = moveX;
				sprites[idx].attacking = true;
				paused = true;
				sprites[idx].burning = true;
				if (autoAdvance) {
					eventIndex++;
				}
			}
		}
	}

	private void slideSpritesTo(int kind, int moveY, int moveX, boolean flag) {
		menuOpen = false;
		blocked = false;
		for (int idx = 0; idx < spriteCount; idx++) {
			if (sprites[idx] != null && sprites[idx].kind == kind
					&& !sprites[idx].burning) {
				sprites[idx].poisoned = true;
				sprites[idx].offsetX = sprites[idx].posX;
				sprites[idx].offsetY = sprites[idx].posY;
				sprites[idx].attacking = false;
				sprites[idx].moveY = moveY;
				sprites[idx].moveX = moveX;
				paused = true;
				sprites[idx].burning = true;
				if (autoAdvance) {
					eventIndex++;
				}
			}
		}
	}

	/**
	 * A value of 1 deactivates and 0 activates. Other values change nothing, yet eventIndex still
	 * advances once.
	 */
	private void setSpriteFlag(int kind, int value) {
		for (int idx = 0; idx < spriteCount; idx++) {
			if (sprites[idx] != null && sprites[idx].kind == kind) {
				if (value == 1) {
					sprites[idx].active = false;
				}
				if (value == 0) {
					sprites[idx].active = true;
				}
			}
		}
		if (autoAdvance) {
			eventIndex++;
		}
	}

	private void applySpriteState(Actor sprite, int dir) {
		int dir2 = dir;
		Actor sprite2 = sprite;
		GameHost host = this;
		boolean canScrollHit = false;
		sprite2.moveStepX = 4;
		sprite2.moveStepY = 4;
		int offsetStepY = sprite2.stepY;
		// Example: a stepCount of 190 gives 160, exactly the horizontal threshold.
		int adjustedCount = sprite2.stepCount - 30;
		// the camera only scrolls once the sprite has passed the middle of the 240x320 screen
		if (dir2 == 3) {
			canScrollHit = offsetStepY >= 120;
		} else if (dir2 == 2) {
			canScrollHit = offsetStepY <= 120;
		} else if (dir2 == 1) {
			canScrollHit = adjustedCount >= 160;
		} else if (dir2 == 0) {
			canScrollHit = adjustedCount <= 160;
		} else {
			canScrollHit = true;
		}
		// When scrolling is not allowed or fails, the sprite moves itself, clamped to the 240x320
		// screen.
		if (!canScrollHit || !host.scrollCamera(dir2, sprite2.moveStepX, sprite2.moveStepY)) {
			sprite2.moveIncrement(dir2, 0, 0, 240, 320);
		} else {
			sprite2.shiftPosition(dir2);
		}
	}

	/**
	 * Copies the player position into sprites[0] before and after input, so the drawn hero matches
	 * the player even on an early return.
	 */
	private void updateHero() {
		sprites[0].posX = player.posX;
		sprites[0].posY = player.posY;
		GameHost host = this;
		// A drag ends after dragSteps * tileSize pixels of travel. With a tileSize of 16 and one
		// step, that is 16 pixels. Ending it releases the pause and the held keys.
		if (host.dragging) {
			if (host.player.heading == 0
					&& Math
					.abs(host.player.posY - host.dragStartY) >= host.dragSteps
					* host.tileSize) {
				host.dragging = false;
				paused = false;
				host.dragStartX = 0;
				host.dragStartY = 0;
				host.dragSteps = 0;
				clearKeyStates();
			}
			if (host.player.heading == 1
					&& Math
					.abs(host.player.posY - host.dragStartY) >= host.dragSteps
					* host.tileSize) {
				host.dragging = false;
				paused = false;
				host.dragStartX = 0;
				host.dragStartY = 0;
				host.dragSteps = 0;
				clearKeyStates();
			}
			if (host.player.heading == 2
					&& Math
					.abs(host.player.posX - host.dragStartX) >= host.dragSteps
					* host.tileSize) {
				host.dragging = false;
				paused = false;
				host.dragStartX = 0;
				host.dragStartY = 0;
				host.dragSteps = 0;
				clearKeyStates();
			}
			if (host.player.heading == 3
					&& Math
					.abs(host.player.posX - host.dragStartX) >= host.dragSteps
					* host.tileSize) {
				host.dragging = false;
				paused = false;
				host.dragStartX = 0;
				host.dragStartY = 0;
				host.dragSteps = 0;
				clearKeyStates();
			}
		}
		actorId = player.heading;
		// Keys are handled in a fixed priority: fire, back, dialog, key 7, the four directions,
		// then select. Only one key acts per call.
		if (keyFire) {
			clearKeyStates();
			setScene(12);
		} else if (keyBack) {
			clearKeyStates();
			setScene(14);
		} else if (dialogOpen) {
			clearKeyStates();
			// The dialog key toggles blocked, except on map 10. Leaving the blocked state also
			// needs isStepClear.
			if (mapId != 10) {
				if (blocked && isStepClear()) {
					blocked = false;
					return;
				}
				if (!blocked) {
					blocked = true;
					return;
				}
			}
		} else if (key7Held) {
			clearKeyStates();
			setScene(41);
		} else if (keyLeft) {
			player.setDirection((byte) 0);
			// When unblocked the hero walks 4 pixels and records the position in valueTable and
			// timerTable. When blocked it moves 8 pixels after checking isForwardClear.
			if (!blocked) {
				sprites[0].setAction(0);
				if (isStepClear()) {
					player.moveStepX = 4;
					player.moveStepY = 4;
					paintScroll(0);
					player.valueTable[0] = player.posX;
					player.timerTable[0] = player.posY;
				}
			} else {
				sprites[0].setAction(Actor.STATE_WALK);
				if (isForwardClear()) {
					player.moveStepX = 8;
					player.moveStepY = 8;
					paintScroll(0);
				}
			}
		} else if (keyRight) {
			player.setDirection((byte) 1);
			if (!blocked) {
				sprites[0].setAction(Actor.WALK_RIGHT);
				if (isStepClear()) {
					player.moveStepX = 4;
					player.moveStepY = 4;
					paintScroll(1);
					player.valueTable[0] = player.posX;
					player.timerTable[0] = player.posY;
				}
			} else {
				sprites[0].setAction(Actor.STATE_SKILL);
				if (isForwardClear()) {
					player.moveStepX = 8;
					player.moveStepY = 8;
					paintScroll(1);
				}
			}
		} else if (keyUp) {
			player.setDirection((byte) 2);
			if (!blocked) {
				sprites[0].setAction(Actor.WALK_UP);
				if (isStepClear()) {
					player.moveStepX = 4;
					player.moveStepY = 4;
					paintScroll(2);
					player.valueTable[0] = player.posX;
					player.timerTable[0] = player.posY;
				}
			} else {
				sprites[0].setAction(Actor.STATE_CAST);
				if (isForwardClear()) {
					player.moveStepX = 8;
					player.moveStepY = 8;
					paintScroll(2);
				}
			}
		} else if (keyDown) {
			player.setDirection((byte) 3);
			if (!blocked) {
				sprites[0].setAction(Actor.WALK_DOWN);
				if (isStepClear()) {
					player.moveStepX = 4;
					player.moveStepY = 4;
					paintScroll(3);
					player.valueTable[0] = player.posX;
					player.timerTable[0] = player.posY;
				}
			} else {
				sprites[0].setAction(Actor.STATE_ITEM);
				if (isForwardClear()) {
					player.moveStepX = 8;
					player.moveStepY = 8;
					paintScroll(3);
				}
			}
		} else if (keySelect) {
			clearKeyStates();
			if (player.hidden) {
				if (player.fxFrame == 65) {
					// An actor already in action 1 is ignored, so the same encounter cannot start
					// twice. Outcomes 0 to 3 all lead to scene 28. Any other outcome does nothing.
					if (sprites[player.fxTicks].actionId != 1) {
						dialog = null;
						dialog = new Encounter(encounterRate);
						if (dialog.outcome == 0) {
							sprites[player.fxTicks].setAction(1);
							markClickable(mapId, player.fxTicks);
							setScene(28);
						} else if (dialog.outcome == 2 || dialog.outcome == 1
								|| dialog.outcome == 3) {
							sprites[player.fxTicks].setAction(1);
							markClickable(mapId, player.fxTicks);
							setScene(28);
						}
					}
				} else if (player.fxFrame == 60 || player.fxFrame == 64
						|| player.fxFrame == 68 || player.fxFrame == 1
						|| player.fxFrame == 2 || player.fxFrame == 3
						|| player.fxFrame == 4) {
				} else if (player.fxFrame > 0 && player.fxFrame <= 52) {
					int effectIdx = findEffectIndex(player.fxFrame);
					if (effectIdx != -1) {
						rebuildEffects();
						if (!chapterScripts[effectIdx].done) {
							// A nonzero counter becomes 2 once the script's target is met and 1
							// otherwise. Case 3 also adds one unit of the subject item to the bag.
							if (counters[effectIdx][0] != 0) {
								switch (effectIdx) {
								case 0:
									if (chapterScripts[effectIdx].progress >= chapterScripts[effectIdx].target) {
										counters[effectIdx][0] = 2;
									} else {
										counters[effectIdx][0] = 1;
									}
									break;
								case 1:
								default:
									break;
								case 2:
									if (chapterScripts[effectIdx].subject == mapId
											&& chapterScripts[effectIdx].target == player.fxFrame) {
										counters[effectIdx][0] = 2;
									} else {
										counters[effectIdx][0] = 1;
									}
									break;
								case 3:
									if (chapterScripts[effectIdx].progress >= chapterScripts[effectIdx].target) {
										gameState.bag
												.addAmount(
														gameState.bag
																.findSlot(chapterScripts[effectIdx].subject),
														1);
										counters[effectIdx][0] = 2;
									} else {
										counters[effectIdx][0] = 1;
									}
									break;
								case 4:
									break;
								case 5:
									if (chapterScripts[effectIdx].progress >= chapterScripts[effectIdx].target) {
										counters[effectIdx][0] = 2;
									} else {
										counters[effectIdx][0] = 1;
									}
									break;
								}
							}
							rebuildEffects();
							int[][] sourceSteps = chapterScripts[effectIdx].steps;
							GameHost host1 = this;
							autoWalk = false;
							host1.resetDrag();
							host1.blocked = false;
							host1.isShopOpen = true;
							host1.resetState();
							int[][] src = sourceSteps;
							GameHost host2 = host1;
							// The steps are copied so running the script leaves chapterScripts
							// untouched. Only four columns per row are copied, so every source row
							// needs at least four values.
							host1.activeSteps = new int[src.length][4];
							for (int row = 0; row < host2.activeSteps.length; row++) {
								for (int col = 0; col < host2.activeSteps[row].length; col++) {
									host2.activeSteps[row][col] = src[row][col];
								}
							}
							host1.autoAdvance = true;
							host1.eventIndex = 0;
							for (int row = 0; row < chapterScripts[effectIdx].steps.length; row++) {
								for (int col = 0; col < chapterScripts[effectIdx].steps[row].length; col++) {
									System.out
											.print(chapterScripts[effectIdx].steps[row][col]
													+ ", ");
								}
								System.out.println();
							}
						}
					} else {
						loadScene(player.fxFrame, 0, 0);
					}
				}
			}
		} else if (!blocked) {
			// With no key held the idle action is heading + 4, or heading + 8 while blocked.
			sprites[0].setAction(player.heading + 4);
		} else {
			sprites[0].setAction(player.heading + 8);
		}
		sprites[0].posX = player.posX;
		sprites[0].posY = player.posY;
	}

	private void showDialog(String text) {
		this.dialogText = text;
		setScene(27);
	}

	private void spawnSceneObjects() {
		// This local shadows the field and is always 1. It serves as the index of the first packed
		// coordinate, the effect type id and the hero kind.
		int spriteCount = 1;
		int actionId = CommandText.heroSnapshot[2];
		int spawnX = CommandText.heroSnapshot[0];
		int spawnY = CommandText.heroSnapshot[1];
		int px = spawnX;
		int act = actionId;
		int kind = spriteCount;
		GameHost host = this;
		Object unused = null;
		SpriteData data = new SpriteData("/npc/jyxzt.sprite",
				"/npc/jyxzt.png");
		Actor sprite;
		sprite = new Actor(kind, data);
		sprite.posX = px;
		sprite.posY = spawnY;
		sprite.hitOffsetX = px;
		sprite.hitOffsetY = spawnY;
		sprite.setAction(act);
		sprite.active = true;
		int placed = 0;
		// reuse an inactive slot of the same kind before appending a new one
		for (int slot = 0; slot < host.spriteCount; slot++) {
			if (host.sprites[slot].kind == kind
					&& !host.sprites[slot].active) {
				host.sprites[slot] = sprite;
				host.sprites[slot].stepX = host.spriteCount;
				placed = 1;
				break;
			}
		}
		if (placed == 0) {
			sprite.stepX = host.spriteCount;
			host.sprites[host.spriteCount++] = sprite;
		}
		// Converts pixels to tiles of 16. For example, a pixel x of 100 gives tile 6.
		aboutLineCount = CommandText.heroSnapshot[0] / 16;
		startY2 = CommandText.heroSnapshot[1] / 16;
		int hitIndex = 0;
		// each entry: type, then coordinates packed as (high << 7) + low
		for (int ev = 0; ev < layerNames.size(); ev++) {
			String layer = (String) layerNames.elementAt(ev);
			int[] entry;
			entry = (int[]) choiceQueue.elementAt(ev);
			if (entry[0] == 0) {
				int x = (entry[spriteCount] << 7) + entry[2];
				int y = (entry[3] << 7) + entry[4];
				int dir = entry[5];
				int py = y;
				int pxx = x;
				String name = layer;
				GameHost host1 = this;
				SpriteData data1 = new SpriteData(
						new StringBuffer().append("/scene/")
								.append(name).append(".sprite")
								.toString(),
						new StringBuffer().append("/scene/")
								.append(name).append(".png")
								.toString());
				Actor sprite1;
				sprite1 = new Actor(data1);
				sprite1.posX = pxx;
				sprite1.posY = py;
				sprite1.setAction(dir);
				sprite1.active = true;
				sprite1.stepX = host1.spriteCount;
				host1.sprites[host1.spriteCount++] = sprite1;
			}
			// Effects go into effects at the static sceneCounter, which this method never resets.
			if (entry[0] == spriteCount) {
				int dir = entry[5];
				int sx = (entry[spriteCount] << 7) + entry[2];
				int sy = (entry[3] << 7) + entry[4];
				int py = sx;
				int pxx = dir;
				String name = layer;
				GameHost host1 = this;
				SpriteData data1 = new SpriteData(
						new StringBuffer().append("/scene/")
								.append(name).append(".sprite")
								.toString(),
						new StringBuffer().append("/scene/")
								.append(name).append(".png")
								.toString());
				SpriteEntity effect;
				effect = new SpriteEntity(data1, pxx);
				effect.offsetX = py;
				effect.offsetY = sy;
				effect.setFrame(pxx);
				effect.active = true;
				host1.effects[sceneCounter++] = effect;
			}
			// hitIndex counts only type 2 entries, so their order must match the hitFlags row for
			// the map.
			if (entry[0] == 2) {
				if (hitFlags[mapId][hitIndex]) {
					addSceneObject(layer,
							(entry[spriteCount] << 7) + entry[2],
							(entry[3] << 7) + entry[4], spriteCount,
							entry[6]);
				} else {
					addSceneObject(layer,
							(entry[spriteCount] << 7) + entry[2],
							(entry[3] << 7) + entry[4], 0, entry[6]);
				}
				hitIndex++;
			}
			if (entry[0] == 3) {
				int x = (entry[spriteCount] << 7) + entry[2];
				int y = (entry[3] << 7) + entry[4];
				int dir = entry[5];
				int skillTicks = entry[7];
				int buffTicks = (entry[8] << 7) + entry[9];
				int debuffTicks = (entry[10] << 7) + entry[11];
				int pauseTicks = entry[6];
				int dDebuff = debuffTicks;
				int dBuff = buffTicks;
				int dSkill = skillTicks;
				int dAct = dir;
				int dY = y;
				int dX = x;
				String name = layer;
				GameHost host1 = this;
				SpriteData data1 = new SpriteData(
						new StringBuffer().append("/scene/")
								.append(name).append(".sprite")
								.toString(),
						new StringBuffer().append("/scene/")
								.append(name).append(".png")
								.toString());
				Actor sprite1;
				sprite1 = new Actor(data1);
				// Kind 64 marks these actors. The buff and debuff tick values are packed the same
				// way as coordinates.
				sprite1.kind = 64;
				sprite1.posX = dX;
				sprite1.posY = dY;
				sprite1.skillTicks = dSkill;
				sprite1.buffTicks = dBuff;
				sprite1.debuffTicks = dDebuff;
				sprite1.setAction(dAct);
				sprite1.active = true;
				sprite1.pauseTicks = pauseTicks;
				sprite1.stepX = host1.spriteCount;
				host1.sprites[host1.spriteCount++] = sprite1;
			}
			if (entry[0] == 4) {
				// A value of 60 in entry[6] makes an NPC, and a value of 1 adds nothing.
				if (entry[6] == 60) {
					addNpc(layer, (entry[spriteCount] << 7) + entry[2],
							(entry[3] << 7) + entry[4], entry[5], entry[6],
							entry[7]);
				} else if (entry[6] != spriteCount) {
					addSprite(layer, (entry[spriteCount] << 7) + entry[2],
							(entry[3] << 7) + entry[4], entry[5], entry[6],
							entry[7]);
				}
			}
		}
		// On map 70, cgIndex selects one extra fixed sprite.
		if (mapId == 70) {
			if (cgIndex == 6) {
				addSprite("wh000", 90, 133, 0, 68, 0);
			}
			if (cgIndex == 17 || cgIndex == 33) {
				addSprite("wh000", 55, 189, 0, 68, 0);
			}
			if (cgIndex == 21) {
				addSprite("wh000", 281, 225, 0, 68, 0);
			}
			if (cgIndex == 23) {
				addSprite("wh000", 239, 278, 0, 68, 0);
			}
			if (cgIndex == 31) {
				addSprite("wh000", 96, 253, 0, 68, 0);
			}
			if (cgIndex == 34) {
				addSprite("wh000", 205, 136, 0, 68, 0);
			}
			if (cgIndex == 38) {
				addSprite("wh000", 271, 105, 0, 68, 0);
			}
		}
	}

}
