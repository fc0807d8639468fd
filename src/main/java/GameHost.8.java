import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameHost extends Canvas implements Runnable {

	private static final int LOADING_TASKS = 50;

	public static boolean paused = false;
	private String[] labels = null;
	private String[] labels2 = null;
	private int frameCounter = 0;
	private int aboutLineCount = 0;
	private int startY2 = 0;
	public boolean fightStarted; // 是否设置音量
	private String[] textLines;
	public int mapId;
	private int frame2;
	// Loading-progress tick.
	private static int loadCount = 0;
	private int bgOffset;
	private String[] dialogLines;
	private int pendingAction;

	static int screenState = -1;
	private iApp app;
	// Key flags.
	static boolean keyFire = false;
	static boolean keyBack = false;

	static boolean keySelect = false;
	static boolean keyLeft = false;
	static boolean keyRight = false;

	static boolean keyUp = false;

	static boolean keyDown = false;
	// Current count of loaded actors.
	private int spriteCount;
	private static int sceneCounter;
	private static int tickCounter = 0;

	private static String[] cacheKeys = new String[100];

	private static Image[] cacheImages = new Image[100];

	private Actor player;
	private Actor[] sprites;
	private SpriteEntity[] effects;
	private byte flashCount;
	private static Image[] hudImages = null;
	private static Image backgroundImage = null;
	private static Image[] backgrounds = null;
	private static Image backgroundImage2 = null;
	private static Image cursorImage = null;
	private static Image iconImage = null;
	private Image dialogImage;
	private static int sceneHeight = 360;
	private static int entityCount;
	private int dialogState;
	private int cursor;
	static int fadeAlpha = 0;
	private int cursorY;
	private int battleState;
	private int startX;
	private int actorId;

	private boolean blocked;

	private Image borderTile;
	private Image[] flameFrames;
	private Image sideTab;
	private String currentText;
	private Vector layerNames;
	private Vector choiceQueue;
	private int pageSize;
	private boolean hasHelpPages;
	private boolean hasCreditPages;
	private int cameraY;
	private int helpPageIndex;
	private boolean needsInit;

	private Image lastImage;
	private int tileSize;
	// Background music player.
	private static Player bgmPlayer;
	private int volume;
	private boolean hasLevels;
	CommandText gameState;
	private int[][] pendingCartoon;
	private static Image[] panelImages = null;
	static Image[] buttonImages = null;
	private int choiceSel;

	private boolean[][] hitFlags;
	private boolean autoAdvance;
	public int cgIndex;
	private int alphaStep;
	private int bannerTimer;
	ChapterScript[] chapterScripts;
	private int[][] counters;
	public int[][] extraData;

	private void initLevel() {
		try {
			fadeAlpha = 0;
			dialogState = 0;
			screenState = 11;
			for (int i = 0; i < sprites.length; i++)
				sprites[i] = null;
			spriteCount = 0;
			for (int i = 0; i < effects.length; i++)
				effects[i] = null;
			sceneCounter = 0;
			tickRepaint();
			// The full reset runs only when needsInit is set, as "start" in the menu does. Loading
			// a saved game keeps the existing state.
			if (needsInit) {
				needsInit = false;
				frameCounter = 0;
				GameHost game = this;
				game.cgIndex = 1;
				game.bannerTimer = 0;
				game.hitFlags = new boolean[41][14];

				for (int i = 0; i < game.hitFlags.length; i++) {
					for (int j = 0; j < game.hitFlags[i].length; j++)
						game.hitFlags[i][j] = false;
				}
				// 重置场景对象数据
				resetScene();
				blocked = false;
				int startGoX = game.tileSize * 20;
				int startY = game.tileSize * 5;
				// 重置玩家地址
				int startDirection = Actor.STATE_IDLE;
				int srcIndex = 0;
				game.mapId = srcIndex;
				actorId = startDirection;
				// positions holds x, y and action. The start is tile (20, 5) scaled by tileSize.
				CommandText.positions[0] = startGoX;
				CommandText.positions[1] = startY;
				CommandText.positions[2] = actorId;
				// 加载地图动画数据
				loadCartoonData(game.cgIndex);
				// 初始化游戏状态
				game.gameState = new CommandText();
				game.chapterScripts = null;
				game.extraData = null;
				game.counters =new int[][] { { 0, 1, 0 },
					{ 0, 4, 0 },
					{ 0, 4, 0 },{ 0, 11, 0},{ 0, 13, 0}, { 0, 15, 0 }
			};
				rebuildEffects();
			}
			hudImages = new Image[3];
			if (hudImages[0] == null) {
				hudImages[0] = GfxUtil.loadImage("/ui/b0.png");
			}
			if (hudImages[1] == null) {
				hudImages[1] = GfxUtil.loadImage("/ui/b1.png");
			}
			if (hudImages[2] == null) {
				hudImages[2] = GfxUtil.loadImage("/ui/bn.png");
			}
			loadMenuImages();
			tickRepaint();

			String path = "/map/";
			GameHost game = this;
			game.currentText = null;
			tickRepaint();
			// Fresh Vectors are needed before loadScene, which only appends to them. Otherwise
			// entries from the previous map would remain.
			layerNames = new Vector();
			choiceQueue = new Vector();
			if (mapId == 7 || mapId == 8) {
				sideTab = GfxUtil.loadImage("/scene/spider.png");
			}
			if (mapId == 24) {
				if (backgroundImage == null) {
					backgroundImage = GfxUtil.loadImage("/scene/cloud.png");
				}
			}
			if (mapId == 70) {
				loadScene(path + "world.scene");
			} else if (mapId > 9) {
				loadScene(path + "map" + mapId + ".scene");
			} else {
				if (cgIndex >= 11 && cgIndex < 14) {
					if (mapId < 7) {
						borderTile = GfxUtil.loadImage("/cg/hhh.png");
					}
				}
				if (cgIndex >= 11 && cgIndex < 14) {
					if (mapId == 4) {
						flameFrames = new Image[3];
						for (int i = 0; i < flameFrames.length; i++) {
							flameFrames[i] = GfxUtil.loadImage("/spr/torch" + i + ".png");
						}
					}
				}
				// Maps 0–9 use a variant file chosen by cgIndex. For example, mapId 4 with cgIndex
				// 11 loads "/map/map04xx.scene".
				if (cgIndex == 10 && mapId == 4) {
					loadScene(path + "map0" + mapId + "x.scene");
				} else if (cgIndex == 11 && mapId == 4) {
					loadScene(path + "map0" + mapId + "xx.scene");
				} else if (cgIndex == 14 && mapId == 4) {
					loadScene(path + "map0" + mapId + "xxx.scene");
				} else if (cgIndex == 36 && mapId == 0) {
					loadScene(path + "map0" + mapId + "x.scene");
				} else if (cgIndex == 37 && mapId == 0) {
					loadScene(path + "map0" + mapId + "xx.scene");
				} else if (cgIndex > 37 && cgIndex < 50 && mapId == 0) {
					loadScene(path + "map0" + mapId + "xxx.scene");
				} else {
					loadScene(path + "map0" + mapId + ".scene");
				}
			}
			// These arrays are static and loaded only once, so they stay in memory across level
			// loads.
			if (panelImages == null) {
				panelImages = new Image[12];
				for (int i = 0; i < panelImages.length; i++) {
					panelImages[i] = GfxUtil.loadImage("/ui/k" + i + ".png");
				}
			}
			if (buttonImages == null) {
				buttonImages = new Image[5];
				for (int i = 0; i < buttonImages.length; i++) {
					buttonImages[i] = GfxUtil.loadImage("/ui/kkk" + i + ".png");
				}
			}
			// 读取地图
			tickRepaint();
			if (mapId == 70) {
				loadMap(path + "world.map");
			} else {
				// This relies on loadScene having set currentText just above, so the scene must be
				// loaded before the map.
				loadMap(path + currentText + ".map");
			}

			tickRepaint();
			loadSceneObjects();
			tickRepaint();


			// 设置角色位置
			int npcY = startY2;
			int npcX = aboutLineCount;
			player = new Actor(0);
			if (autoAdvance) {
				game.fillBounds(npcX, npcY);
			} else {
				game.fillBoundsPadded(npcX, npcY);
			}
			// sprites[0] must already exist after loadSceneObjects. It is given the player's
			// position and action.
			sprites[0].posX = player.posX;
			sprites[0].posY = player.posY;
			sprites[0].setAction(actorId);
			player.heading = actorId;
			// Actions above 3 fold back to a heading of 0–3, for example 5 becomes 1.
			if (player.heading > 3) {
				player.heading -= 4;
			}

			tickRepaint();
			// Every history slot starts at the spawn point. timerTable must be at least as long as
			// valueTable.
			for (int i = 0; i < player.valueTable.length; i++) {
				player.valueTable[i] = player.posX;
				player.timerTable[i] = player.posY;
			}
			if (mapId != 0) {
				alphaStep = 000;
			} else {
				alphaStep = 0xA0;
			}
			GameHost game2 = this;
			game2.currentText = null;
			tickRepaint();

			resetWalk();
			tickRepaint();

			System.out.println("mapIndex:" + mapId);
			tickRepaint();
			// Adds LOADING_TASKS (50) more progress ticks after the work is done.
			for (int j = 0; j < LOADING_TASKS; j++) {
				tickRepaint();
			}
			paused = false;
			setScreen(8);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// The text before the first '<' names the map ('*' restarts it); each '<' is
	// followed by a 5-byte name and 12 bytes of data.
	private void loadScene(String line) {
		// Parses a scene file. Its length is taken from available(), and i counts every byte
		// consumed, so each '<' entry advances i by 1 + 5 + 12 = 18 bytes.
		StringBuffer buffer = new StringBuffer();
		byte[] bE = new byte[1];
		byte[] by5 = new byte[5];
		byte[] by47 = new byte[12];
		int[] by4 = new int[12];
		try {
			InputStream is = this.getClass().getResourceAsStream(line);
			boolean first = true;
			int k = is.available();
			buffer = new StringBuffer();
			for (int i = 0; i < k; i++) {
				is.read(bE);
				if (new String(bE).equals("<")) {
					if (first) {
						// currentText is set only at the first '<'. A file with no '<' leaves it
						// as it was, and text after the first '<' that is not part of an entry is
						// dropped.
						currentText = buffer.toString();
					}
					is.read(by5);
					i = i + 5;
					layerNames.addElement(new String(by5));
					first = false;
					buffer = new StringBuffer();
					is.read(by47);
					for (int j = 0; j < by47.length; j++) {
						// Bytes are signed, so each stored value lies in -128..127.
						by4[j] = by47[j];
					}
					i = i + 12;
					// New arrays are made after each entry because the Vectors keep references.
					// Reusing by5, by47 or by4 would make every entry share the last one's data.
					choiceQueue.addElement(by4);
					by5 = new byte[5];
					by47 = new byte[12];
					by4 = new int[12];
				}
				// Once first is false, nothing is appended to buffer, so the '<' itself never
				// becomes part of the name.
				if (first) {
					if (new String(bE).equals("*")) {
						buffer = new StringBuffer();
					} else {
						buffer.append(new String(bE));
					}
				}
			}
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void enterMap(int m, int x, int y) {
		setScreen(7);
		mapId = m;
		// Tile coordinates become pixels through a shift by 4 (times 16), for example tile 3
		// becomes 48.
		CommandText.positions[0] = x << 4;
		CommandText.positions[1] = y << 4;

	}

	private void handleInput() {
		playMusic(0);

		if (screenState == 4) { // " 菜单"

			if (keyBack) {
				clearKeyStates();
				if (cursorY == 2) {
					try {
						// The player is stopped and released only when the music flag is on.
						if (fightStarted) {
							bgmPlayer.stop();
							bgmPlayer.deallocate();
							bgmPlayer.close();
						}
						app.destroyApp(false);
					} catch (Exception localException1) {
					}
				}
				if (cursorY == 1) {
					try {
						app.destroyApp(false);
					} catch (Exception localException) {
					}
				}
			}
			if (keyUp || keyLeft) {
				clearKeyStates();
				flashCount = 0;
				frame2--;
				// Selection wraps at both ends of mainMenuItems.
				if (frame2 < 0) {
					frame2 = GameData.mainMenuItems.length - 1;
				}
			}

			if (keyDown || keyRight) {
				clearKeyStates();
				flashCount = 0;
				frame2++;
				if (frame2 > GameData.mainMenuItems.length - 1) {
					frame2 = 0;
				}
			}

			if (keyBack) {
				clearKeyStates();
			}

			if (keySelect || keyFire) {
				clearKeyStates();
				// 用户选择菜单处理
				switch (frame2) {
				case 0: {// 开始
					battleState = 0;
					needsInit = true;
					setScreen(7);
					break;
				}
				case 1: {// 续关
					if (hasLevels) {
						aboutLineCount = 0;
						startY2 = 0;
						resetGame();
						loadGame();

						loadLevelData();
						setScreen(7);
					}
					break;
				}
				case 2: {// 游戏帮助

					initHelpPaging();
					screenState = 1;
				}
				break;
				case 3: {// 音量设置
					screenState = 3;
					break;
				}
				case 4: {// 更多游戏
					try {
						app.platformRequest("http://g.10086.cn/gamecms/go/jpgd"
								+ "cpId=CP_ID&contentId=CONTENT_ID");
					} catch (Exception e) {
					}
					break;
				}
				case 5: {// 游戏关于
					hasCreditPages = false;
					if (((labels2.length - 1) / pageSize) > 0) {
						hasCreditPages = true;
						cameraY = 0;
					} else {
						hasCreditPages = false;
						cameraY = 0;
					}
					screenState = 2;
					break;
				}
				case 6: {// 退出游戏
					// Exit toggles cursorY between 0 and 1. At 2 it leaves the game.
					if (cursorY == 0) {
						cursorY = 1;
					} else if (cursorY == 1) {
						cursorY = 0;
					} else if (cursorY == 2) {
						try {
							if (fightStarted) {
								bgmPlayer.stop();
								bgmPlayer.deallocate();
								bgmPlayer.close();
							}
							app.platformRequest("http://games.portal.example/gamecms/go/jpgd");
							app.destroyApp(false);
						} catch (Exception localException2) {
						}
					}

					break;
				}
				default:
					break;
				}
			}
		}
		if (screenState == 1) { // 游戏帮助
			if (hasHelpPages && keyFire) {
				clearKeyStates();
				helpPageIndex += 1;
				// The page index wraps to the first page after the last one.
				if (helpPageIndex > (labels.length - 1) / pageSize) {
					helpPageIndex = 0;
				}
			}
			if (keyBack) {
				clearKeyStates();
				screenState = 4;
			}
		}
		if (screenState == 2) { // 游戏关于
			if (hasCreditPages && keyFire) {
				clearKeyStates();
				cameraY += 1;
				if (cameraY > (labels2.length - 1) / pageSize) {
					cameraY = 0;
				}
			}
			if (keyBack) {
				clearKeyStates();
				screenState = 4;
			}
		}
		if (screenState == 3) { // 音量设置

			playMusic(0);
			if (keyBack) {
				clearKeyStates();
				screenState = 4;
			}
			if (keyFire || keySelect) {
				clearKeyStates();
				if (fightStarted) {
					fightStarted = false;
				} else {
					fightStarted = true;
				}
			}
			// Volume moves in steps of 5 within 0..100. 95 goes up to 100, and 5 goes down to 0.
			if (keyDown) {
				clearKeyStates();
				if (volume < 100) {
					volume += 5;
				} else {
					volume = 100;
				}
			}
			if (keyUp) {
				clearKeyStates();
				if (volume >= 10) {
					volume -= 5;
				} else {
					volume = 0;
				}
			}
		}
	}

	private void drawExitDialog(Graphics g) {

		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xffffffff);
		if (lastImage == null) {
			lastImage = GfxUtil.loadImage("/last.png");
		}
		g.drawImage(lastImage, 120, 160, g.VCENTER | g.HCENTER);
		g.drawString("确定要访问游戏频道", 120, 160, g.TOP | g.HCENTER);
		g.setColor(0x00ff00);
		g.drawString("确定", 1, 320, g.BOTTOM | g.LEFT);
		g.setColor(0xff0000);
		g.drawString("返回", 240, 320, g.BOTTOM | g.RIGHT);

		// Keys are handled inside this draw method, so the dialog reacts only while it is being
		// painted.
		if (keyFire) {
			clearKeyStates();
			lastImage = null;
			try {
				app.platformRequest("http://g.10086.cn/gamecms/go/jpgd"
						+ "cpId=CP_ID&contentId=CONTENT_ID");
			} catch (ConnectionNotFoundException e) {
				e.printStackTrace();
			}
		}

		if (keyBack) {
			clearKeyStates();
			screenState = 4;
		}
	}

	/**
	 * serviceRepaints blocks until the paint is done, so the loading progress shows between load
	 * steps. Each call bumps loadCount by one.
	 */
	private int tickRepaint() {
		++loadCount;
		repaint();
		serviceRepaints();

		return loadCount;
	}

	private void initHelpPaging() {
		hasHelpPages = false;
		helpPageIndex = 0;
		// There is more than one page when (lines - 1) / pageSize > 0. For example, 7 lines with
		// pageSize 3 give pages 0 to 2. pageSize must not be zero.
		if (((labels.length - 1) / pageSize) > 0) {
			hasHelpPages = true;
		} else {
			hasHelpPages = false;
		}
	}

	private static void loadMenuImages() {
		backgrounds = new Image[3];
		for (int i = 0; i < backgrounds.length; i++) {
			if (backgrounds[i] == null) {
				backgrounds[i] = GfxUtil.loadImage("/ui/kkk" + i + ".png");
			}
		}
	}

	private void loadMenuAssets() {
		tickRepaint();
		// Actors and effects are cleared before menu assets load so level data is not kept.
		for (int i = 0; i < effects.length; i++) {
			effects[i] = null;
		}
		sceneCounter = 0;
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = null;
		}
		spriteCount = 0;

		tickRepaint();
		try {
			backgroundImage2 = GfxUtil.loadImage("/menu/bg.png");
			cursorImage = GfxUtil.loadImage("/menu/logo.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		tickRepaint();
		try {
			iconImage = GfxUtil.loadImage("/menu/j0.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
		tickRepaint();

		tickRepaint();
		if (dialogImage == null) {
			dialogImage = GfxUtil.loadImage("/j11.png");
		}
		tickRepaint();

		tickRepaint();
		labels = GfxUtil.wrapText("数字5键或中键对话，左软键游戏菜单，右软键系统菜单。数字键2、8、4、6或上下左右导航键分别为向上、下、左、右移动。",
				220);
		labels2 = GfxUtil.wrapText("开发商\n：示例互动娱乐\n电话:\n+86-000-00000000\n邮箱:\nsupport@studio.example\n"
				+ "样例数码工作室为《魔神-血战轩辕》游戏的软件著作权人。"
				+ "样例数码工作室授权示例互动娱乐在中国大陆从事本游戏的商业运营。"
				+ "示例互动娱乐同时负责处理本游戏运营的相关客户服务及技术支持。", 220);

		tickRepaint();

		loadMenuImages();
		tickRepaint();

		tickRepaint();
		for (int i = 0; i < LOADING_TASKS; i++) {
			tickRepaint();
		}
		setScreen(3);
	}

	/**
	 * The arrays are dropped before gc so the cached images can be collected, then empty ones are
	 * made again.
	 */
	private static void clearImageCache() {
		cacheKeys = null;
		cacheImages = null;
		System.gc();
		cacheKeys = new String[100];
		cacheImages = new Image[100];
		tickCounter = 0;
	}

	/**
	 * Linear lookup over the first tickCounter entries. A miss loads the image and stores it in
	 * the next slot, so up to 100 distinct paths fit between clears.
	 */
	public static Image getCachedImage(String path) {
		int key = -1;
		for (int j = 0; j < tickCounter; j++) {
			if (path.compareTo(cacheKeys[j]) == 0) {
				key = j;
				break;
			}
		}
		if (key == -1) {
			cacheKeys[tickCounter] = path;
			cacheImages[tickCounter] = GfxUtil.loadImage(path);
			tickCounter++;
			return cacheImages[tickCounter - 1];
		}
		return cacheImages[key];
	}

	private void addNpc(String name, int xStart, int yStart, int action, int tid, int roamArea) {
		SpriteData sprite = new SpriteData("/npc/" + name + ".sprite", "/npc/" + name + ".png");
		Actor actor = new Actor(sprite);
		actor.kind = tid;
		actor.posX = xStart;
		actor.posY = yStart;
		// The spawn point is also kept in the hit offsets.
		actor.hitOffsetX = xStart;
		actor.hitOffsetY = yStart;
		actor.spawnDelay = roamArea;
		actor.setAction(action);
		// stepX records the actor's slot in sprites. pendingCartoon rows are matched on it as
		// {slot, frame}.
		actor.stepX = this.spriteCount;
		sprites[this.spriteCount++] = actor;
		actor.active = true;
		actor.frameIndex = 0;
		if (pendingCartoon != null) {
			for (int i = 0; i < pendingCartoon.length; i++) {
				// A matching row starts the actor inactive at that row's frame. Only the first
				// match counts.
				if (pendingCartoon[i][0] == actor.stepX) {
					actor.active = false;
					actor.frameIndex = pendingCartoon[i][1];
					break;
				}
			}
		}
	}

	private void addSceneObject(String name, int xStart, int yStart, int action, int tid) {

		SpriteData sprite = new SpriteData("/scene/" + name + ".sprite", "/scene/" + name + ".png");
		Actor actor = new Actor(sprite);
		// Kind 65 marks scene objects. Unlike NPCs, they never consult pendingCartoon.
		actor.kind = 65;
		actor.posX = xStart;
		actor.posY = yStart;
		actor.spawnCount = tid;
		actor.setAction(action);
		actor.active = true;
		actor.stepX = this.spriteCount;
		sprites[this.spriteCount++] = actor;

	}
}
