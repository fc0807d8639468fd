import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameHost extends Canvas implements Runnable {
	private int menuHeight = 128;
	public static boolean paused = false;
	private String[] labels = null;
	private String[] labels2 = null;
	private int scrollX = 0;
	public boolean fightStarted;
	private int cursor2;
	private String[] textLines;
	public int mapId;
	private int bgOffset;
	private String[] dialogLines;
	private int pendingAction;
	/**
	 * -1 means no mode or screen selected.
	 */
	static int currentMode = -1;
	static int screenState = -1;
	public static int frameCount = 0;
	private iApp app;
	private Thread gameThread;
	static boolean keyBack = false;
	static boolean keySelect = false;
	static boolean keyLeft = false;
	static boolean keyRight = false;
	static boolean keyUp = false;
	static boolean inMenu = false;
	private int spriteCount;
	private static int effectCount;
	private static int tickCounter = 0;
	private Actor player;
	private Actor[] sprites;
	private SpriteEntity[] effects;
	public static Font font;
	private boolean showIntro;
	public static boolean enabled = true;
	private static Image backgroundImage = null;
	private Image backImage;
	private SpriteData characterSprite;
	private int drawOrderCount;
	private int[] drawOrder;
	private int dialogState;
	private boolean blinkPhase;
	private int cursorX;
	private boolean actionLocked;
	/**
	 * Static, so the swing offset carries over between maps.
	 */
	static int fadeAlpha = 0;
	private Image bgImageA;
	private Image menuTextImage;
	private String[] creditLines;
	private int startX;
	private Image dialogBox;
	private Image confirmIcon;
	private int[] menuFrames;
	private String[] menuLabels;
	private boolean blocked;
	private Image borderTile;
	private Image[] flameFrames;
	private Image bgImageB;
	private boolean bounceUp;
	private int pageSize;
	private int cameraY;
	private int cameraX;
	private int cameraY2;
	private TileMap map;
	private int txtOffset;
	private int[] charProgress;
	private boolean exitRequested;
	private int actionFrames;
	private Cutscene cutscene;
	private Animation animation;
	public static int cutsceneStep = 0;
	private BattleWindow archivePanel;
	private static Image[] panelImages = null;
	static Image[] dialogImages = null;
	static Image[] buttonImages = null;
	private Encounter dialog;
	private int choiceSel;
	private int[][] activeSteps;
	private boolean cutsceneDone;
	private boolean showingCg;
	private int highlightId;
	private int animTimer;
	private int scrollY;
	private boolean actionWaiting;
	private int choiceMode;
	private boolean autoAdvance;
	private int eventIndex;
	private final String[] chapterNames;
	private String label1;
	private String label2;
	private int focusedSide;
	private String[] infoLines;
	private boolean dialogActive;
	private Image backgroundImage3;
	private int[] eventArgs;
	private int choiceCursor;
	private String[] choiceOptions;
	private String choiceTitle;
	ChapterScript[] chapterScripts;

	/**
	 * Paints one whole 240x320 frame. The layers go in this order: the map buffer, effects, the
	 * swinging image, sprites in drawOrder, the blocked player on top, the spotlight pass, map
	 * decorations, the place name, then the overlay for screenState, the CG, the phase, the flash
	 * and the locked-step message. Later layers cover earlier ones, so moving a block changes what
	 * sits on top.
	 */
	private void drawScene(Graphics g) {
		try {
			g.setColor(0x000000);
			g.fillRect(0, 0, 240, 320);
			TileMap tm = map;
			int tx = cameraX, ty = this.cameraY2;

			if (tm.mapDirty) {
				// redraw the whole visible tile buffer
				for (int layer = 0; layer < tm.mapState; layer++) {
					Image sheetImage = tm.mapImage;
					// Camera offsets are negative world offsets. With cameraX = -50 and tileSize
					// 16, col0 = 3. A positive offset gives col0 <= 0, and those columns are
					// skipped by the bounds checks.
					int col0 = -tx / tm.tileSize;
					int row0 = -ty / tm.tileSize;
					// One extra column and row are covered so a partly scrolled edge tile still
					// has content.
					int col1 = col0 + tm.tileCountX + 1;
					int row1 = row0 + tm.tileCountY + 1;
					// Tile index to sheet position. For example, a 128 px sheet with 16 px tiles
					// has 8 columns, so tile 19 is read from sx = 3*16 = 48, sy = 2*16 = 32.
					int sheetCols = tm.mapImage.getWidth() / tm.tileSize;
					for (int row = row0; row < row1; row++) {
						int py = (row - row0) * tm.tileSize;
						if (row < 0 || row >= tm.viewY)
							continue;
						for (int col = col0; col < col1; col++) {
							if (col < 0 || col >= tm.viewX)
								continue;
							int px = (col - col0) * tm.tileSize;
							byte tile = tm.tileLayers[layer][col][row];
							byte flip = tm.collisionLayers[layer][col][row];
							// A negative tile byte is an empty cell and leaves the buffer
							// untouched there.
							if (tile < 0)
								continue;
							// Clipping to the target cell lets the whole sheet be drawn offset by
							// (-sx, -sy) so that only the selected tile shows through.
							tm.frontGraphics.setClip(px, py, tm.mapWidth,
									tm.mapHeight);
							int sx = (tile % sheetCols) * tm.tileSize;
							int sy = (tile / sheetCols) * tm.tileSize;
							// Transforms 1, 2 and 3 mirror the sheet. On a mirrored axis the
							// tile's position is counted from the sheet's far edge, e.g. y uses
							// height - sy - tileSize instead of sy. Any other flip value draws the
							// tile untransformed.
							if (flip == 1)
								GfxUtil.drawImageTransformed(
										tm.frontGraphics, sheetImage,
										(byte) 1, px
												- sx,
										py
												- (sheetImage
														.getHeight()
														- sy - tm.tileSize));
							else if (flip == 2)
								GfxUtil.drawImageTransformed(
										tm.frontGraphics, sheetImage,
										(byte) 2, px
												- (sheetImage
														.getWidth()
														- sx - tm.tileSize),
										py - sy);
							else if (flip == 3)
								GfxUtil.drawImageTransformed(
										tm.frontGraphics, sheetImage,
										(byte) 3, px
												- (sheetImage
														.getWidth()
														- sx - tm.tileSize),
										py
												- (sheetImage
														.getHeight()
														- sy - tm.tileSize));
							else
								tm.frontGraphics.drawImage(sheetImage,
										px - sx,
										py - sy, 0);
						}
					}
					// Records the buffer's top-left tile. The incremental path compares against
					// this to detect which way the camera moved.
					tm.scrollX = col0;
					tm.scrollY = row0;
				}
				// Clearing the flag sends later frames down the incremental path. Setting it again
				// forces a full rebuild.
				tm.mapDirty = false;
			} else {
				// shift the cached buffer by one tile and draw only the newly exposed column or row
				int row0;
				int row1;
				int col0 = -tx / tm.tileSize;
				row0 = -ty / tm.tileSize;
				int cols = tm.tileCountX + 1;
				int rows = tm.tileCountY + 1;
				row1 = row0 + rows - 1;
				int col1 = col0 + cols - 1;
				int sheetCols = tm.mapImage.getWidth() / tm.tileSize;
				// Clears the per-cell clip left by the previous frame. Without this the strip
				// copies below would be cropped to a single tile.
				tm.frontGraphics.setClip(0, 0,
						tm.overlayImage.getWidth(),
						tm.overlayImage.getHeight());
				// The buffer holds columns scrollX..scrollX+tileCountX. When col0 has grown, the
				// camera moved right, so each row strip is shifted left by mapWidth. The strips go
				// through shadowImage instead of copying the buffer onto itself.
				if (tm.scrollX < col0) {
					for (int g1 = tm.tileCountY; g1 >= 0; g1--) {
						int shift = g1 * tm.mapWidth;
						tm.backGraphics
								.fillRect(
										0,
										0,
										tm.shadowImage
												.getWidth(),
										tm.shadowImage
												.getHeight());
						tm.backGraphics.drawImage(
								tm.overlayImage, -tm.mapWidth,
								-shift, 0);
						tm.frontGraphics.drawImage(
								tm.shadowImage, 0, shift, 0);
					}
					for (int layer = 0; layer < tm.mapState; layer++) {
						if (col1 < 0 || col1 >= tm.viewX)
							continue;
						for (int row = row0; row < row0 + rows; row++) {
							if (row < 0 || row >= tm.viewY)
								continue;
							int py = (row - row0) * tm.tileSize;
							int px = (col1 - col0) * tm.tileSize;
							byte tile = tm.tileLayers[layer][col1][row];
							byte flip = tm.collisionLayers[layer][col1][row];
							if (tile < 0)
								continue;
							tm.frontGraphics.setClip(px, py,
									tm.mapWidth,
									tm.mapHeight);
							int sx = (tile % sheetCols)
									* tm.tileSize;
							int sy = (tile / sheetCols)
									* tm.tileSize;
							if (flip == 1)
								GfxUtil.drawImageTransformed(
										tm.frontGraphics, tm.mapImage,
										(byte) 1, px
												- sx,
										py
												- (tm.mapImage
														.getHeight()
														- sy - tm.tileSize));
							else if (flip == 2)
								GfxUtil.drawImageTransformed(
										tm.frontGraphics, tm.mapImage,
										(byte) 2, px
												- (tm.mapImage
														.getWidth()
														- sx - tm.tileSize),
										py - sy);
							else if (flip == 3)
								GfxUtil.drawImageTransformed(
										tm.frontGraphics, tm.mapImage,
										(byte) 3, px
												- (tm.mapImage
														.getWidth()
														- sx - tm.tileSize),
										py
												- (tm.mapImage
														.getHeight()
														- sy - tm.tileSize));
							else
								tm.frontGraphics.drawImage(
										tm.mapImage, px - sx, py - sy,
										0);
						}
					}
					tm.scrollX = col0;
				} else if (tm.scrollX > col0) {
					for (int g1 = tm.tileCountY; g1 >= 0; g1--) {
						tm.backGraphics.drawImage(tm.overlayImage,
								0, -(g1 * tm.tileSize),
								0);
						tm.frontGraphics.drawImage(tm.shadowImage,
								tm.mapWidth, g1 * tm.tileSize,
								0);
					}
					for (int layer = 0; layer < tm.mapState; layer++) {
						if (col0 < 0 || col0 >= tm.viewX)
							continue;
						for (int row = row0; row < row0 + rows; row++) {
							if (row < 0 || row >= tm.viewY)
								continue;
							int py = (row - row0) * tm.tileSize;
							int px = 0;
							byte tile = tm.tileLayers[layer][col0][row];
							byte flip = tm.collisionLayers[layer][col0][row];
							if (tile < 0)
								continue;
							tm.frontGraphics.setClip(0, py,
									tm.mapWidth,
									tm.mapHeight);
							int sx = (tile % sheetCols)
									* tm.tileSize;
							int sy = (tile / sheetCols)
									* tm.tileSize;
							if (flip == 1)
								GfxUtil.drawImageTransformed(
										tm.frontGraphics, tm.mapImage,
										(byte) 1, px - sx, py
												- (tm.mapImage
														.getHeight()
														- sy - tm.tileSize));
							else if (flip == 2)
								GfxUtil.drawImageTransformed(
										tm.frontGraphics, tm.mapImage,
										(byte) 2,
										px
												- (tm.mapImage
														.getWidth()
														- sx - tm.tileSize),
										py - sy);
							else if (flip == 3)
								GfxUtil.drawImageTransformed(
										tm.frontGraphics,
										tm.mapImage,
										(byte) 3,
										px
												- (tm.mapImage
														.getWidth()
														- sx - tm.tileSize),
										py
												- (tm.mapImage
														.getHeight()
														- sy - tm.tileSize));
							else
								tm.frontGraphics.drawImage(
										tm.mapImage, px - sx, py - sy,
										0);
						}
					}
					tm.scrollX = col0;
				} else if (tm.scrollY < row0) {
					// Strip k moves up to k-1. Ascending order reads each strip before it is
					// overwritten, and row 0 scrolls out.
					for (int layer = 1; layer <= tm.tileCountY; layer++) {
						tm.backGraphics.fillRect(0, 0,
								tm.shadowImage
										.getWidth(),
								tm.shadowImage
										.getHeight());
						tm.backGraphics.drawImage(
								tm.overlayImage, 0,
								-layer * tm.mapHeight, 0);
						tm.frontGraphics.drawImage(
								tm.shadowImage, 0, (layer - 1)
										* tm.mapHeight, 0);
					}
					for (int layer = 0; layer < tm.mapState; layer++) {
						if (row1 < 0 || row1 >= tm.viewY)
							continue;
						for (int col = col0; col < col0 + cols; col++) {
							if (col < 0 || col >= tm.viewX)
								continue;
							int py = (row1 - row0) * tm.tileSize;
							int px = (col - col0) * tm.tileSize;
							byte tile = tm.tileLayers[layer][col][row1];
							byte flip = tm.collisionLayers[layer][col][row1];
							if (tile < 0)
								continue;
							tm.frontGraphics.setClip(px, py,
									tm.mapWidth,
									tm.mapHeight);
							int sx = (tile % sheetCols)
									* tm.tileSize;
							int sy = (tile / sheetCols)
									* tm.tileSize;
							if (flip == 1)
								GfxUtil.drawImageTransformed(
										tm.frontGraphics, tm.mapImage,
										(byte) 1, px
												- sx,
										py
												- (tm.mapImage
														.getHeight()
														- sy - tm.tileSize));
							else if (flip == 2)
								GfxUtil.drawImageTransformed(
										tm.frontGraphics, tm.mapImage,
										(byte) 2, px
												- (tm.mapImage
														.getWidth()
														- sx - tm.tileSize),
										py - sy);
							else if (flip == 3)
								GfxUtil.drawImageTransformed(
										tm.frontGraphics, tm.mapImage,
										(byte) 3, px
												- (tm.mapImage
														.getWidth()
														- sx - tm.tileSize),
										py
												- (tm.mapImage
														.getHeight()
														- sy - tm.tileSize));
							else
								tm.frontGraphics.drawImage(
										tm.mapImage, px - sx, py - sy,
										0);
						}
					}
					tm.scrollY = row0;
				} else if (tm.scrollY > row0) {
					// Strips are copied bottom-up because strip g1 lands where g1+1 was. Going
					// top-down would overwrite a strip before it had been copied.
					for (int g1 = tm.tileCountY; g1 >= 0; g1--) {
						tm.backGraphics
								.fillRect(
										0,
										0,
										tm.shadowImage
												.getWidth(),
										tm.shadowImage
												.getHeight());
						tm.backGraphics.drawImage(
								tm.overlayImage, 0,
								-(g1 * tm.tileSize),
								0);
						tm.frontGraphics.drawImage(
								tm.shadowImage, 0,
								(g1 + 1) * tm.tileSize, 0);
					}
					for (int layer = 0; layer < tm.mapState; layer++) {
						if (row0 < 0 || row0 >= tm.viewY)
							continue;
						for (int col = col0; col < col0 + cols; col++) {
							if (col < 0 || col >= tm.viewX)
								continue;
							int py = (col - col0) * tm.tileSize;
							byte tile = tm.tileLayers[layer][col][row0];
							byte flip = tm.collisionLayers[layer][col][row0];
							if (tile < 0)
								continue;
							tm.frontGraphics.setClip(py, 0,
									tm.mapWidth,
									tm.mapHeight);
							int sx = (tile % sheetCols)
									* tm.tileSize;
							int sy = (tile / sheetCols)
									* tm.tileSize;
							if (flip == 1)
								GfxUtil.drawImageTransformed(
										tm.frontGraphics, tm.mapImage,
										(byte) 1, py
												- sx, 0
												- (tm.mapImage
														.getHeight()
														- sy - tm.tileSize));
							else if (flip == 2)
								GfxUtil.drawImageTransformed(
										tm.frontGraphics, tm.mapImage,
										(byte) 2, py
												- (tm.mapImage
														.getWidth()
														- sx - tm.tileSize),
										0 - sy);
							else if (flip == 3)
								GfxUtil.drawImageTransformed(
										tm.frontGraphics, tm.mapImage,
										(byte) 3, py
												- (tm.mapImage
														.getWidth()
														- sx - tm.tileSize),
										0
												- (tm.mapImage
														.getHeight()
														- sy - tm.tileSize));
							else
								tm.frontGraphics.drawImage(
										tm.mapImage, py - sx, 0 - sy,
										0);
						}
					}
					tm.scrollY = row0;
				}
			}

			TileMap mt = map;
			int ox = cameraX;
			int oy = cameraY2;
			// Sub-tile remainder of the camera. With cameraX = -50 and tile 16, ox1 = -50 + 48 =
			// -2, so the buffer, whose origin is tile col0, is drawn 2 px to the left.
			int ox1 = ox + (-ox / mt.tileSize) * mt.tileSize;
			int oy1 = oy + (-oy / mt.tileSize) * mt.tileSize;
			Graphics graphics = g;
			graphics.drawImage(mt.overlayImage,
					ox1, oy1, 0);

			GfxUtil.resetClip(g);
			for (int i9 = 0; i9 < effectCount; i9++) {
				if (effects[i9] != null) {
					SpriteEntity ent = effects[i9];
					// on map 70 every effect is drawn, elsewhere only those on screen
					if ((mapId == 70
							|| (ent.offsetX + ent.width / 2 > -this.cameraX
									&& ent.offsetY + ent.height / 2 > -this.cameraY2
									&& ent.offsetX - ent.width / 2 < -this.cameraX + 240 && ent.offsetY
									- ent.height / 2 < -this.cameraY2 + 320))
							&& effects[i9].active) {
						SpriteEntity ent1 = effects[i9];
						int ox2 = this.cameraX;
						int oy2 = this.cameraY2;
						Graphics graphics1 = g;
						SpriteEntity ent2 = ent1;
						if (ent1.active) {
							ent2.sprite.draw(graphics1, ent2.offsetX
									+ ox2, ent2.offsetY
									+ oy2);
						}
					}
				}
			}
			if (bgImageB != null) {
				// fadeAlpha swings between 0 and 60 in steps of 2, about 30 frames each way. It
				// sets the image's vertical offset, and the white line runs from the top of the
				// screen down to the image.
				if (bounceUp) {
					fadeAlpha += 2;
					if (fadeAlpha > 60) {
						fadeAlpha = 60;
						bounceUp = false;
					}
				} else {
					fadeAlpha -= 2;
					if (fadeAlpha < 0) {
						fadeAlpha = 0;
						bounceUp = true;
					}
				}
				g.drawImage(bgImageB, 280
						+ cameraX, fadeAlpha
						+ cameraY2,
						Graphics.TOP | Graphics.HCENTER);
				g.setColor(0xffffff);
				g.drawLine(280
						+ cameraX, 0,
						280 + cameraX, fadeAlpha
								+ cameraY2 + 12);
			}
			for (int i9 = 0; i9 < drawOrderCount; i9++) {
				// drawOrder holds indices into sprites. Kind 60 is hidden while autoAdvance is
				// set, and kind 0x58 is never drawn by this loop.
				if (sprites[drawOrder[i9]] != null
						&& sprites[drawOrder[i9]].visible
						&& !(autoAdvance && sprites[drawOrder[i9]].kind == 60)) {
					// When blocked, sprite 0 is skipped here and drawn after the loop so it ends
					// up above every other sprite.
					if (drawOrder[i9] == 0) {
						if (!blocked) {
							sprites[drawOrder[i9]].draw(
									g, cameraX, cameraY2);
						}
					} else if (sprites[drawOrder[i9]].kind != 0x58) {
						sprites[drawOrder[i9]].draw(g, cameraX,
								cameraY2);
					}
					// Hidden sprites of kinds 5..0x3f, minus the listed kinds, get a marker 35 px
					// above them. They also get a title panel with chapterNames[fxFrame - 1], so
					// fxFrame must be 1..chapterNames.length when it is nonzero.
					if (sprites[drawOrder[i9]].kind != 0x3c
							&& sprites[drawOrder[i9]].kind != 0x40
							&& sprites[drawOrder[i9]].kind != 0x44
							&& sprites[drawOrder[i9]].kind != 1
							&& sprites[drawOrder[i9]].kind != 2
							&& sprites[drawOrder[i9]].kind != 3
							&& sprites[drawOrder[i9]].kind != 4
							&& sprites[drawOrder[i9]].kind != 0x41
							&& sprites[drawOrder[i9]].kind != 0x7f
							&& sprites[drawOrder[i9]].kind > 0
							&& sprites[drawOrder[i9]].kind <= 0x3f
							&& sprites[drawOrder[i9]].hidden) {
						int bossIndex;
						// bossIndex is only looked up when fxFrame is nonzero. A kind with no
						// script (-1) still gets the marker.
						if (player.fxFrame != 0
								&& ((bossIndex = findEffectIndex(sprites[drawOrder[i9]].kind)) == -1
										|| !chapterScripts[bossIndex].finished)) {
							sprites[drawOrder[i9]].drawMarker(
									g, sprites[drawOrder[i9]].posX
											+ cameraX,
									sprites[drawOrder[i9]].posY
											+ cameraY2
											- 35);
							GfxUtil.drawPanelColored(g, panelImages, 16639936,
									75, 0, 90, 30);
							GfxUtil.drawOutlinedString(
									g, chapterNames[player.fxFrame - 1],
									120, 3, 5265275, 0xffffff, 17);
						}
					} else {
						int bossIndex;
						// Idle sprites that have an unfinished script get marker 6 when bossFlag
						// is set and 7 otherwise. Moving or stunned sprites are marked further
						// down instead.
						if (!sprites[drawOrder[i9]].moving
								&& !sprites[drawOrder[i9]].stunned
								&& (bossIndex = findEffectIndex(sprites[drawOrder[i9]].kind)) != -1) {
							if (!chapterScripts[bossIndex].finished) {
								if (chapterScripts[bossIndex].bossFlag) {
									sprites[drawOrder[i9]]
											.setMarker(6);
								} else {
									sprites[drawOrder[i9]]
											.setMarker(7);
								}
								sprites[drawOrder[i9]].drawMarker(g,
										sprites[drawOrder[i9]].posX
												+ cameraX,
										sprites[drawOrder[i9]].posY
												+ cameraY2
												- 35);
							}
						}
					}
					if (sprites[drawOrder[i9]].kind == 0x41
							&& sprites[drawOrder[i9]].hidden) {
						sprites[drawOrder[i9]].drawMarker(
								g,
								sprites[drawOrder[i9]].posX
										+ cameraX,
								sprites[drawOrder[i9]].posY
										+ cameraY2
										- 15);
					}
					if (sprites[drawOrder[i9]].moving
							|| sprites[drawOrder[i9]].stunned) {
						sprites[drawOrder[i9]].drawMarker(g,
								sprites[drawOrder[i9]].posX
										+ cameraX,
								sprites[drawOrder[i9]].posY
										+ cameraY2
										- 35);
					}
				}
			}
			if (blocked) {
				sprites[0].draw(g, cameraX,
						cameraY2);
				if (actionWaiting
						&& choiceMode == sprites[0].kind) {
					// Raised 16 px above the usual 35 so it clears the player sprite.
					sprites[0].drawMarker(g, sprites[0].posX
							+ cameraX, sprites[0].posY
							+ cameraY2 - 35 - 16);
				}
			}
			// Blacks out everything drawn so far and redraws only sprites whose kind equals
			// highlightId or animTimer. A value of 0 or less disables that match.
			if (cutsceneDone) {
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				for (int i9 = 0; i9 < drawOrderCount; i9++) {
					if (sprites[drawOrder[i9]] != null
							&& sprites[drawOrder[i9]].visible) {
						if (highlightId > 0
								&& sprites[drawOrder[i9]].kind == highlightId) {
							sprites[drawOrder[i9]].draw(
									g, cameraX,
									cameraY2);
						}
						if (animTimer > 0
								&& sprites[drawOrder[i9]].kind == animTimer) {
							sprites[drawOrder[i9]].draw(
									g, cameraX,
									cameraY2);
						}
						if (sprites[drawOrder[i9]].moving) {
							sprites[drawOrder[i9]].drawMarker(g,
									sprites[drawOrder[i9]].posX
											+ cameraX,
									sprites[drawOrder[i9]].posY
											+ cameraY2
											- 35);
						}
					}
				}
			}
			if (mapId == 24) {
				g.drawImage(backgroundImage, cameraX + frameCount, cameraY2 + 100, 0);
				g.drawImage(backgroundImage, cameraX + frameCount + 30, cameraY2 + 140, 0);
				g.drawImage(backgroundImage, cameraX + frameCount - 70, cameraY2 + 120, 0);
				// frameCount is the shared static animation counter. Resetting it here also
				// restarts the flame cycle, the credits blink and the info box widening.
				if (frameCount > 500) {
					frameCount = 0;
				}
			}

			// Lays out a 2x3 grid of borderTile, using the width for both steps, so the tile is
			// treated as square.
			if (borderTile != null) {
				for (int i9 = 0; i9 < 6; i9++) {
					g.drawImage(borderTile,
							i9 % 2 * borderTile.getWidth(),
							i9 / 2 * borderTile.getWidth(),
							0);
				}
			}

			if (flameFrames != null) {
				int baseX = cameraX;
				int baseY = cameraY2;
				int px0 = baseX;
				Graphics graphics2 = g;
				// Each spawnPoints row is {x, y, side}. Side 1 is drawn centred, side 0 is drawn
				// with transform 2 and shifted 15 px left, and other values are not drawn.
				// frameCount % 3 needs at least three flame frames.
				for (int i12 = 0; i12 < spawnPoints.length; i12++) {

					if (spawnPoints[i12][2] == 1) {
						graphics2.drawImage(
								flameFrames[frameCount % 3],
								px0 + spawnPoints[i12][0] + 2,
								baseY + spawnPoints[i12][1] - 40,
								Graphics.TOP | Graphics.HCENTER);
					} else if (spawnPoints[i12][2] == 0) {
						GfxUtil.drawImageTransformed(
								graphics2, flameFrames[frameCount % 3],
								(byte) 2, px0
										+ spawnPoints[i12][0]
										- 15,
								baseY + spawnPoints[i12][1] - 40);
					}
				}
			}
			GfxUtil.resetClip(g);
			if (!autoAdvance) {
				Graphics graphics3 = g;
				GfxUtil.resetClip(graphics3);
				graphics3.setColor(0xffffff);
				// placeNames is indexed by mapId. Map 0x46 shows no name.
				if (mapId != 0x46) {
					GfxUtil.drawOutlinedString(graphics3,
							placeNames[mapId], 2, 2, 0x0,
							0xffffff, 0);
				}
			}
			if (screenState == 17) {
				g.setClip(0, 0, 240, 320);

				Graphics graphics3 = g;
				int i11 = 65;
				int i12 = 240;
				int i13 = 256;
				int i14 = 0;
				Graphics graphics4 = graphics3;
				if (panelImages != null) {
					GfxUtil.drawPanelColored(graphics4, panelImages, 4331117,
							i14, i13, i12, i11);
					// pendingAction 127 means no name tab. Speakers 1 and 4 put the tab on the
					// right at x 160, and all others put it on the left.
					if (pendingAction != 127) {
						if (pendingAction != 1 && pendingAction != 4) {
							GfxUtil.resetClip(graphics4);
							graphics4.setColor(4331117);
							graphics4.fillRoundRect(i14, i13 - 30, 80, 28, 4, 4);
							graphics4.setColor(10178304);
							graphics4.drawRoundRect(i14, i13 - 30, 80, 28, 6, 6);
						} else {
							GfxUtil.resetClip(graphics4);
							graphics4.setColor(4331117);
							graphics4.fillRoundRect(160, i13 - 30, 80, 28, 4, 4);
							graphics4.setColor(10178304);
							graphics4.drawRoundRect(160, i13 - 30, 80, 28, 6, 6);
						}
					}
				}
				Graphics graphics5 = g;
				graphics5.setColor(0);
				graphics5.drawString(label1, 60, 266, 0);
				graphics5.drawString(label2, 60, 288, 0);
				// Both labels are drawn in black first, then the focused one is redrawn in red
				// over it.
				if (focusedSide == 0) {
					graphics5.setColor(0xff0000);
					graphics5.drawString(label1, 60, 266, 0);
				}
				if (focusedSide == 1) {
					graphics5.setColor(0xff0000);
					graphics5.drawString(label2, 60, 288, 0);
				}
			}
			Graphics graphics5;
			if (screenState == 27) {
				GfxUtil.resetClip(g);
				// Box height is 22 px per line plus 10, e.g. 3 lines give 76. Over frames 0..3 the
				// width grows 60, 120, 180, 200, always centred on x 120, and text appears only at
				// full width.
				int i11 = this.infoLines.length * 22 + 10;
				graphics5 = g;
				// the box widens over the first frames before the text appears
				if (frameCount <= 0) {
					drawInfoBox(graphics5, 90, 126, 60, i11);
				} else if (frameCount < 2) {
					drawInfoBox(graphics5, 60, 126, 120, i11);
				} else if (frameCount < 3) {
					drawInfoBox(graphics5, 30, 126, 180, i11);
				} else {
					drawInfoBox(graphics5, 20, 126, 200, i11);
					graphics5.setColor(0xffffff);
					for (int i9 = 0; i9 < this.infoLines.length; i9++) {
						graphics5.drawString(this.infoLines[i9],
								120, 131 + i9 * 22, 17);
					}
				}
			}
			if (screenState == 13) {
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setClip(0, 22, 240, 276);
				for (int i9 = 0; i9 < ((Object[]) null).length; i9++) {
					g.setColor(0xffffff);
					g.drawString(
							null,
							0,
							(320 - menuHeight) / 2 + 10
									+ i9 * 22
									+ scrollX,
							0);
				}
				GfxUtil.resetClip(g);
			}

			if (screenState == 12) {
				if (archivePanel != null) {
					archivePanel.paint(g);
				}
			}
			if (screenState == 42) {
				if (cutsceneStep == 0) {
					cutscene.paint(g);
				}
			}

			if (screenState == 30) {
				if (cutsceneStep == 0) {
					animation.paint(g);
				}
			}
			if (screenState == 28) {
				String s = dialog.options[choiceSel];
				Graphics g2 = g;
				GfxUtil.resetClip(g2);
				GfxUtil.drawPanel(g2, panelImages, 5, 145,
						230, 35, 16639936);
				g2.setColor(0);
				g2.drawString(s, 120, 153, 17);
			}
			if (screenState == 14) {
				if (dialogState == 0) {
					// Subtraction binds tighter than >>, so the whole gap is halved. For example,
					// 4 labels span 4*31 - 18 = 106 px, and the first button sits at (320 - 106)
					// >> 1 = 107.
					int i9 = 320 - (menuLabels.length * 31 - 18) >> 1;
					g.drawImage(bgImageA, 120, 160,
							3);
					for (int i10 = 0; i10 < menuLabels.length; i10++) {
						if (cursor2 == i10) {
							g.drawImage(buttonImages[3], 120,
									i9 + i10 * 31 - 3, 17);
							// menuFrames[i] picks a 13 px row of menuTextImage. Column 50 is the
							// highlighted variant and column 0 the plain one.
							GfxUtil.drawAnchored(g, menuTextImage, 95, i9
									+ i10 * 31, 50, menuFrames[i10]
									* 13, 49, 13, 20);
						} else {
							g.drawImage(buttonImages[2], 120,
									i9 + i10 * 31 - 3, 17);
							GfxUtil.drawAnchored(g, menuTextImage, 95, i9
									+ i10 * 31, 0, menuFrames[i10]
									* 13, 49, 13, 20);
						}
					}
				}
				if (dialogState == 1) {
					drawFramedPanel(g, panelImages, 20, 133, 200, 54,
							16639936);
					g.setColor(6573098);
					if (fightStarted) {
						g.drawString("音乐开启", 120, 144, 17);
					} else {
						g.drawString("音乐关闭", 120, 144, 17);
					}
				} else if (dialogState == 2) {
					// Centres dialogBox on the 240x320 screen.
					int i10 = 240 - dialogBox.getWidth() >> 1;
					int i11 = 320 - dialogBox.getHeight() >> 1;
					g.drawImage(dialogBox, i10, i11, 20);
					for (int i12 = 0; i12 < 2; i12++) {

						// blinkPhase swaps the icon frames (0/60 versus 20/40) so the soft-key
						// icons flash.
						if (blinkPhase) {
							GfxUtil.drawAnchored(g, confirmIcon,
									i10 + 10, i11
											+ dialogBox.getWidth() - 10, 0, 0, 20,
									20, 36);
							GfxUtil.drawAnchored(
									g,
									confirmIcon,
									i10
											+ dialogBox.getWidth() - 10,
									i11
											+ dialogBox.getWidth() - 10, 60,
									0, 20, 20, 40);
						} else {
							GfxUtil.drawAnchored(g, confirmIcon,
									i10 + 10, i11
											+ dialogBox.getWidth() - 10, 20, 0, 20,
									20, 36);
							GfxUtil.drawAnchored(
									g,
									confirmIcon,
									i10
											+ dialogBox.getWidth() - 10,
									i11
											+ dialogBox.getWidth() - 10, 40,
									0, 20, 20, 40);
						}
					}
					g.setColor(0x0);
					g.drawString("是否存档？", 120, 160 - font.getHeight(),
							17);
					g.drawLine(i10 + 10, 162, i10
							+ dialogBox.getWidth() - 20, 162);
				} else if (dialogState == 3) {
					int i10 = 240 - dialogBox.getWidth() >> 1;
					int i11 = 320 - dialogBox.getHeight() >> 1;
					g.drawImage(dialogBox, i10, i11, 20);
					for (int i12 = 0; i12 < 2; i12++) {
						if (blinkPhase) {
							GfxUtil.drawAnchored(g, confirmIcon,
									i10 + 10, i11
											+ dialogBox.getWidth() - 10, 0, 0, 20,
									20, 36);
							GfxUtil.drawAnchored(
									g,
									confirmIcon,
									i10
											+ dialogBox.getWidth() - 10,
									i11
											+ dialogBox.getWidth() - 10, 60,
									0, 20, 20, 40);
						} else {
							GfxUtil.drawAnchored(g, confirmIcon,
									i10 + 10, i11
											+ dialogBox.getWidth() - 10, 20, 0, 20,
									20, 36);
							GfxUtil.drawAnchored(
									g,
									confirmIcon,
									i10
											+ dialogBox.getWidth() - 10,
									i11
											+ dialogBox.getWidth() - 10, 40,
									0, 20, 20, 40);
						}
					}
					g.setColor(0x0);
					g.drawString("是否读档？", 120, 160 - font.getHeight(),
							17);
					g.drawLine(i10 + 10, 162, i10
							+ dialogBox.getWidth() - 20, 162);
				} else if (dialogState == 4) {
					drawSubMenu(g, 0, 0);
				} else if (dialogState == 10) {
					drawFramedPanel(g, panelImages, 20, 140, 200, 40,
							16639936);
					g.setColor(6573098);
					g.drawString("存档成功", 120, 151, 17);
				} else if (dialogState == 11) {
					drawFramedPanel(g, panelImages, 20, 140, 200, 40,
							16639936);
					g.setColor(6573098);
					g.drawString("没有存档！", 120, 151, 17);
				} else if (dialogState == 20) {
					GfxUtil.resetClip(g);
					drawHelp(g);
					g.drawImage(backImage, 240,
							320, 40);
				} else if (dialogState == 30) {
					GfxUtil.resetClip(g);
					g.setColor(0);
					g.fillRect(0, 0, 240, 320);
					g.setColor(-1);
					g.drawString("返回主菜单？", 120, 138, 17);
					g.drawString("是", 0, 320, 36);
					g.drawString("否", 240, 320, 40);
				}
			}
			if (screenState == 40) { // 显示选项列表
				graphics5 = g;
				int count = choiceOptions.length;
				int ao = choiceCursor; // 选中
				String[] k_5 = choiceOptions;
				// Panel height is 25 px per option plus a title row and padding. For example, 3
				// options give 115 px, with the top at 103 and the title at 113. choiceCursor must
				// stay in 0..count-1.
				int i11 = count * 25 + 15 + 25;
				int i12 = 160 - i11 / 2 + 5;
				drawFramedPanel(graphics5,
						panelImages, 20, 160 - i11 / 2,
						200, i11, 16639936);
				GfxUtil.drawBox(graphics5, 54,
						i12 + 25 * ao + 25, 133, 25, 12419421,
						12419421, 12342546, 9126164);
				GfxUtil.drawShadowText(graphics5,
						k_5[ao], 120, i12 + 25 * ao + 5 + 25,
						7546642, 0xffffff, 17);
				graphics5.setColor(6573098);
				graphics5.drawString(choiceTitle, 120, i12 + 5, 17);
				for (int i13 = 0; i13 < count; i13++) { // 绘制其余选项
					// The selected option was already drawn in its highlight box, so it is skipped
					// here.
					if (ao != i13) {
						graphics5.setColor(6573098);
						graphics5.drawString(k_5[i13], 120, i12
								+ 25 * i13 + 5 + 25, 17);
					}
				}
			}

			if (screenState == 29) {
				graphics5 = g;
				if (creditLines == null) {
					throw new NullPointerException("字幕没有加载进来");
				}
				graphics5.setColor(0);
				graphics5.fillRect(0, 0, 240, 320);
				graphics5.setClip(0, 0, 240, 260);
				graphics5.setColor(0xffffff);
				// Line i scrolls up as startX grows. It starts at y 260 + 22*i and is clipped
				// above y 260 so the skip prompt stays clear.
				for (int i9 = 0; i9 < creditLines.length; i9++) {
					graphics5.drawString(creditLines[i9],
							120, 260 + i9
									* 22 - startX, 17);
				}
				GfxUtil.resetClip(graphics5);
				graphics5.setColor(0xff0000);
				// The skip prompt toggles every 4 frames.
				if (frameCount / 4 % 2 == 0) {
					graphics5.drawString("按0键跳过", 120, 298, 17);
				}
			}
			if (autoAdvance) {
				GfxUtil.resetClip(g);
				g.setColor(0);
			}
			Graphics graphics4;
			if (screenState == 41) {
				g.setClip(0, 0, 240, 320);
				GfxUtil.drawPanelColored(g, dialogImages, 4331117,
						0, 255, 240, 65);
				graphics4 = g;
				graphics4.setColor(0xffffff);
				for (int i9 = 0; i9 < dialogLines.length; i9++) {
					graphics4.drawString(dialogLines[i9], 20, 265 + i9
							* 25, 0);
				}
			}

			if (screenState == 10) {
				g.setClip(0, 0, 240, 320);
				int i11 = 255;
				int i12 = 240;
				int i13 = 65;
				int i14 = 0;
				Graphics graphics3 = g;
				GfxUtil.resetClip(graphics3);
				GfxUtil.drawDialogFrame(graphics3, dialogImages,
						dialogImages[4], i14, i11, i12,
						i13);
				if (pendingAction != 127) {
					if (pendingAction != 1 && pendingAction != 4) {
						GfxUtil.resetClip(graphics3);
						graphics3.drawImage(dialogImages[3],
								2, 225, 0);
					} else {
						GfxUtil.resetClip(graphics3);
						graphics3.drawImage(dialogImages[3],
								160, 225, 0);
					}
					if (pendingAction != 1 && pendingAction != 4) {
						GfxUtil.drawOutlinedString(graphics3,
								chapterNames[pendingAction - 1], 15, 228,
								0, 11198984, 0);
					} else {
						GfxUtil.drawOutlinedString(graphics3,
								chapterNames[pendingAction - 1], 173, 228,
								0, 11198984, 0);
					}
				}
				// Text x depends on the portrait: 15 when the portrait sits at the right edge
				// (speakers 2 and 3), and 100 when it sits at the left. With no portrait it stays
				// 20.
				int i15 = 20;
				if (characterSprite != null) {
					if (pendingAction == 2 || pendingAction == 3) {
						i15 = 15;

						characterSprite.draw(graphics3, 240, 315);
					} else if (pendingAction == 4) {
						i15 = 100;
						characterSprite.draw(graphics3, -20, 315);
					} else {
						i15 = 100;
						characterSprite.draw(graphics3, 0, 315);
					}
				}
				// Shows lines bgOffset and bgOffset + 1, or only the last line once bgOffset
				// reaches it. charProgress holds each shown line's reveal count.
				if (bgOffset < dialogLines.length - 1) {
					drawColoredText(graphics3,
							dialogLines[bgOffset], i15 + 0,
							265,
							0xffffff, 0xff0000,
							charProgress[0]);
					drawColoredText(graphics3,
							dialogLines[bgOffset + 1],
							i15 + 0,
							287,
							0xffffff, 0xff0000,
							charProgress[1]);
				} else {
					drawColoredText(graphics3,
							dialogLines[bgOffset], i15 + 0,
							265,
							0xffffff, 0xff0000,
							charProgress[0]);
				}
				// Cleared on every frame this window is painted.
				paused = false;
			}

			if (showingCg) {
				GfxUtil.resetClip(g);
				Graphics graphics3 = g;
				graphics3.setColor(0);
				graphics3.fillRect(0, 0, 240, 320);
				graphics3.drawImage(backgroundImage3,
						120, 160,
						Graphics.VCENTER | Graphics.HCENTER);
				int[] is = { 5, 0, 0, 320, 320, 0, 3, 20 };
				// ScreenEffect.update returns whether the intro effect is still running, so
				// showIntro turns false when it finishes.
				if (showIntro) {
					showIntro = ScreenEffect.update(graphics3, showIntro, true, is[0],
							is[1], is[2], is[3], is[4], is[5], is[6], is[7]);
				}
				GfxUtil.drawOutlinedString(graphics3, "按右软键跳过", 235, 315, 14125633, 0xffffff, 40);

				paused = false;
				if (keyBack) {
					clearKeyStates();
					// The back key advances past the CG only while autoAdvance is set. Otherwise
					// the key is just consumed.
					if (autoAdvance) {
						backgroundImage3 = null;
						paused = true;
						actionLocked = true;
						eventIndex++;
						cursorX = 0;
					}
				}
			}
			if (dialogActive) {
				Graphics graphics3 = g;
				drawPhase(graphics3, eventArgs[0]);
			}
			Graphics graphics3 = g;
			GfxUtil.resetClip(graphics3);
			if (exitRequested) {

				graphics3.setColor(0xffffff);
				graphics3.fillRect(0, 0, 240, 320);
				// White on odd actionFrames and black on even ones, so the screen flashes while
				// exit is pending.
				if (actionFrames % 2 == 0) {
					graphics3.setColor(0);
					graphics3.fillRect(0, 0, 240, 320);
				}
			}
			// eventIndex must index activeSteps. Clearing actionLocked makes this message appear
			// once, even when eventIndex was just advanced above in the same frame.
			if (actionLocked && activeSteps[eventIndex][1] == 4) {
				clearKeyStates();
				showDialog("习得驭剑飞行，按9释放");
				actionLocked = false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
