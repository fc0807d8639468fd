import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameHost extends Canvas implements Runnable {

	/** 关于界面的文字内容 */
	private String[] textLines = null;
	private int frame1 = 0;
	/** 音乐开关 */
	public boolean fightStarted;
	private String[] dialogLines;
	/** 主菜单当前选项 */
	private int frame2;
	private String[] tableNames;
	static int currentMode = -1;
	static int screenState = -1;
	public static int frameCount = 0;
	private iApp ctx;
	static boolean keyLeft = false;
	static boolean keyRight = false;
	private int tickCount;
	private static int frameTimer = 0;
	private Entity[] entities;
	public static Font font;
	private boolean overlayShown;
	private boolean hideBanner;
	private SceneRenderer helpScreen;
	private static Image backgroundImage2 = null;
	private static Image cursorImage = null;
	private static Image iconImage = null;
	private Image layerA;
	private Image layerB;
	private Image bannerImage;
	private Image cgOverlay;
	private Image cenpic;
	private boolean autoWalk;
	private static int entityCount;
	static int fadeAlpha = 0;
	private int cursorY;
	private int battleState;
	private int startX;
	private Image creditImage;
	private int startY;
	/** 暂停中 */
	private boolean dialogOpen2;
	/** 关于界面每页的行数 */
	private int pageSize;
	private boolean hasCreditPages;
	/** 关于界面的当前页 */
	private int cameraY;
	private SpriteData flySprite;
	private Actor[] flyParticles;
	private int cameraX;
	private int cameraY2;
	private static int lastScreen = -1;
	/** 音量条的值(0到100) */
	private int attack;
	/** 是否存在游戏存档 */
	private boolean hasLevels;
	GameCtx gameCtx;
	private TransitionTask creditsScreen;
	private int heroVX;
	private int heroVY;

	protected final void paint(Graphics graphics) {
		graphics.setFont(font);
		// The pause screen returns early, so neither the current mode's screen nor the corner
		// layers are painted while paused.
		if (dialogOpen2) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(0xFFFFFF);
			graphics.drawString("暂停", 120, 160, 17);
			// The resume hint alternates every 5 frames between white and black; on the black
			// background it looks like a blink.
			if (frameCount % 10 > 4) {
				graphics.setColor(0xFFFFFF);
			} else {
				graphics.setColor(0);
			}
			graphics.drawString("按中心键继续", 120, 295, 17);
			return;
		}
		switch (currentMode) {
		case 0:
			helpScreen.paint(graphics);
			break;
		case 1:
			String musicPrompt = "开启音乐吗？";
			String musicNote = "（关闭音乐游戏更加流畅）";
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(0xFFFFFF);
			graphics.drawString(musicPrompt, 120, 149, 17);
			graphics.drawString(musicNote, 120, 171, 17);
			graphics.setColor(0xFFFFFF);
			// Anchor 36 pins the text to the bottom-left corner and 40 pins it to the
			// bottom-right, as soft-key labels.
			graphics.drawString("是", 0, 320, 36);
			graphics.drawString("否", 240, 320, 40);
			break;
		case 2:
		case 47:
		case 7:
		case 5:
		case 45:
		case 43:
			drawLoading(graphics);
			break;
		case 3: //主菜单界面
			if (screenState == 0) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.drawImage(backgroundImage2, 0, 0, 0);
			}
			if (screenState == 4) {
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				graphics.drawImage(backgroundImage2, 0, 0, 0);
				// 菜单背景上飞舞的粒子
				if (flySprite == null) {
					// The particles are created lazily on the first paint of this state and are
					// kept afterwards.
					flySprite = new SpriteData("/menu/fly.sprite", "/menu/fly.png");
					flyParticles = new Actor[10];
					for (int n = 0; n < 10; n++) {
						int anchor = Math.abs(GfxUtil.randomInt(0, 240));
						flyParticles[n] = new Actor(flySprite, 0, anchor, 320);
						flyParticles[n].setAction(Math.abs(GfxUtil.randomInt(0, 3)));
						flyParticles[n].moveStepX = GfxUtil.randomInt(-5, 5);
						flyParticles[n].moveStepY = 0;
					}
					// Only particle 0 starts rising. The others stay still until a neighbour
					// passes the speed on to them.
					flyParticles[0].moveStepY = Math.abs(GfxUtil.randomInt(1, 5));
				}
				for (int p = 0; p < 10; p++) {
					flyParticles[p].draw(graphics, cameraX, cameraY2);
				}
				for (int n = 0; n < 10; n++) {
					flyParticles[n].posX -= flyParticles[n].moveStepX;
					flyParticles[n].posY -= flyParticles[n].moveStepY;
					// animTicks is overwritten with a random roll every frame. When the roll
					// exceeds 15, this particle gets a new sideways drift and the next particle
					// (wrapping from 9 to 0) gets an upward speed.
					flyParticles[n].animTicks = Math.abs(GfxUtil.randomInt(0, 16));
					if (flyParticles[n].animTicks > 15) {
						flyParticles[n].moveStepX = GfxUtil.randomInt(-5, 5);
						flyParticles[n].animTicks = 0;
						if (n < 9) {
							flyParticles[n + 1].moveStepY = Math.abs(GfxUtil.randomInt(1, 5));
						} else if (n == 9) {
							flyParticles[0].moveStepY = Math.abs(GfxUtil.randomInt(1, 5));
						}
					}
					// 飞出屏幕顶部后从底部重新出现
					if (flyParticles[n].posY < 0) {
						// A wrapped particle stops moving and waits until the chain gives it a
						// speed again.
						flyParticles[n].posY = 320;
						flyParticles[n].posX = Math.abs(GfxUtil.randomInt(0, 240));
						flyParticles[n].moveStepX = 0;
						flyParticles[n].moveStepY = 0;
						flyParticles[n].animTicks = 0;
					}
					flyParticles[n].update();
				}
				graphics.drawImage(cursorImage, 120, 44, 3);
				// frameCount / 5 % 2 switches between 0 and 1 every 5 frames. The mirrored icon is
				// offset the opposite way, so the pair pulses by 1 px.
				graphics.drawImage(iconImage, 44 + frameCount / 5 % 2, 285, 0);
				GfxUtil.drawImageTransformed(graphics, iconImage, (byte) 2, 170 - frameCount / 5 % 2, 285);
				// The label is rewritten on every paint, so it always matches hasLevels.
				if (!hasLevels) {
					GameInit.mainMenuItems[1] = "没有存档";
				} else {
					GameInit.mainMenuItems[1] = "继续游戏";
				}
				GfxUtil.drawOutlinedString(graphics, GameInit.mainMenuItems[frame2], 120, 280, 0xFFFFFFFF, 0, 17);
				if (frame2 == 4) {
					GfxUtil.drawOutlinedString(graphics, GameInit.mainMenuItems[frame2], 120, 280, 0xFFFFFFFF, 0xFF0000, 17);
				}
			}
			if (screenState == 105) {
				drawExitDialog(graphics);
			}
			if (screenState == 1) {
				drawHelp(graphics);
			}
			// 关于界面，按页显示文字
			if (screenState == 2) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				drawBackground(graphics, 0, 0, 240, 320, 16098334);
				graphics.setColor(2820611);
				graphics.drawString("关于", 120, 10, 17);
				if (textLines != null) {
					// Full pages draw pageSize lines and the last page draws only the remainder.
					// For example, 23 lines at 10 per page give pages 0 and 1 with 10 lines each
					// and page 2 with 3 lines.
					if (cameraY < textLines.length / pageSize) {
						for (int n = 0 + cameraY * pageSize; n < 0 + cameraY * pageSize + pageSize; n++) {
							graphics.drawString(textLines[n], 120, 32 + (n - cameraY * pageSize) * 22, 17);
						}
					} else {
						for (int n = 0 + cameraY * pageSize; n < 0 + cameraY * pageSize + textLines.length % pageSize; n++) {
							graphics.drawString(textLines[n], 120, 32 + (n - cameraY * pageSize) * 22, 17);
						}
					}
				}
				if (hasCreditPages) {
					graphics.setColor(0xFFFFFF);
					graphics.drawString("翻页", 3, 296, 0);
				}
			}
			// 声音设置界面
			if (screenState == 3) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				drawBackground(graphics, 0, 0, 240, 320, 16772290);
				graphics.setColor(2820611);
				if (fightStarted) {
					graphics.drawString(GameInit.soundAndHelpLabels[0] + "开", 120, 60, 17);
				} else {
					graphics.drawString(GameInit.soundAndHelpLabels[0] + "关", 120, 60, 17);
				}
				graphics.setColor(2820611);
				graphics.drawString("音量", 120, 138, 17);
				graphics.drawRect(80, 160, 80, 20);
				graphics.setColor(16711680);
				// Multiplying before dividing keeps integer precision. For example, attack 50
				// gives a clip width of 78 * 50 / 100 = 39 px. The clip stays in effect until it
				// is reset after the switch.
				graphics.setClip(81, 161, (78 * attack) / 100, 18);
				graphics.fillRect(81, 161, 78, 18);
			}

			// 弹出的确认框：0 为退出确认，1 为图片提示
			if (cursorY > 0) {
				Image img3 = cenpic;
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				if (cursorY - 1 == 0) {
					graphics.setColor(-1);
					if (SceneRenderer.exitImage == null) {
						SceneRenderer.exitImage = GfxUtil.loadImage("/last.png");
					}
					graphics.drawImage(SceneRenderer.exitImage, 120, 160, 3);
					graphics.drawString("确定退出", 120, 149, 17);
					graphics.setColor(16711680);
					graphics.drawString("否", 0, 298, 0);
					graphics.setColor(65280);
					graphics.drawString("是", 220, 298, 0);
				}
				if (cursorY - 1 == 1) {
					graphics.drawImage(img3, 120, 160 - img3.getHeight() / 2, 17);
					graphics.setColor(65280);
					graphics.drawString("确定", 0, 298, 0);
					graphics.setColor(16711680);
					graphics.drawString("退出", 200, 298, 0);
				}
			}
			break;
		case 46:
			creditsScreen.paint(graphics);
			break;
		case 8:
			drawScene(graphics);
			break;
		case 44:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			if (bannerImage != null) {
				if (battleState == 2) {
					if (cgOverlay != null && !hideBanner) {
						// Each 132x29 frame of the overlay strip is chosen by fadeAlpha: the row
						// at y 0 below 235, y 29 from 235 to 244, and y 58 from 245 on.
						if (fadeAlpha < 235) {
							GfxUtil.drawAnchored(graphics, cgOverlay, 120, 90, 0, 0, 132, 29, 0x11);
						} else if (fadeAlpha >= 235 && fadeAlpha < 245) {
							GfxUtil.drawAnchored(graphics, cgOverlay, 120, 90, 0, 29, 132, 29, 0x11);
						} else if (fadeAlpha >= 245) {
							GfxUtil.drawAnchored(graphics, cgOverlay, 120, 90, 0, 58, 132, 29, 0x11);
						}
					}
					playTransition(graphics);
					if (overlayShown) {
						drawFadedImage(graphics, bannerImage, startY, 120 - bannerImage.getWidth() / 2, 50);
					}
				} else {
					graphics.drawImage(bannerImage, 120, 50, 0x11);
					playTransition(graphics);
				}
			}
			// The credit image scrolls up as startX grows and is only visible in the band from y
			// 180 to y 290.
			graphics.setClip(0, 180, 240, 110);
			if (creditImage != null) {
				graphics.drawImage(creditImage, 0, 280 - startX, 0);
			}
			GfxUtil.resetClip(graphics);
			graphics.setColor(0xFF0000);
			if (battleState == 0) {
				drawPhase(graphics, 20);
			}
			if (frameCount / 4 % 2 == 0) {
				graphics.drawString("按0键跳过", 120, 298, 17);
			}
			break;
		}

		// The clip is reset first so that clips set inside the switch cannot cut off the corner
		// layers.
		GfxUtil.resetClip(graphics);
		if (screenState != 12) {
			if (layerA != null) {
				graphics.drawImage(layerA, 4, 320 - layerA.getHeight() - 4, 0);
			}
			if (layerB != null) {
				graphics.drawImage(layerB, 240 - layerB.getWidth() - 4, 320 - layerB.getHeight() - 4, 0);
			}
		}

		// This blanking is painted last, so it covers everything drawn above. It is skipped for
		// the loading and menu modes and when screenState is 50.
		if (autoWalk && (currentMode != 7) && (currentMode != 2) && (currentMode != 3) && (currentMode != 43) && (currentMode != 45) && (currentMode != 5)) {
			if (screenState != 50) {
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
			}
		}
	}

	private void loadLevelData() {
		int i;
		// For each entry, prepare, fill and link run in that order before the next entry begins.
		// The table is built only after all entries have been processed.
		for (i = 0; i < gameCtx.entries.length; i++) {
			gameCtx.prepareEntry(gameCtx.entries[i][0]);
			gameCtx.fillEntry(gameCtx.entries[i][0]);
			gameCtx.linkEntry(gameCtx.entries[i][0]);
		}
		gameCtx.buildTable();
		LevelMap levelmap = gameCtx.levelMap;
		// The items are cleared first so that a map without tiles does not keep the previous map's
		// items. Each tile row must hold at least three values.
		levelmap.enhanceItems = null;
		if (levelmap.tiles != null) {
			levelmap.enhanceItems = new EnhanceItem[levelmap.tiles.length];
			for (i = 0; i < levelmap.enhanceItems.length; i++) {
				levelmap.enhanceItems[i] = new EnhanceItem(levelmap.tiles[i][0], levelmap.tiles[i][1], levelmap.tiles[i][2]);
			}
		}
		gameCtx.levelMap.build();
	}

	private void clearEntities() {
		for (int i = 0; i < entities.length; i++) {
			entities[i] = null;
		}
		// entityCount is static and is therefore reset for every GameHost. The array keeps its
		// length and only its slots are emptied.
		entityCount = 0;
	}

}
