import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.lcdui.Graphics;
import java.io.InputStream;
import javax.microedition.io.ConnectionNotFoundException;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * Canvas that also runs the game loop: the constructor starts a Thread on this object, so run()
 * executes apart from the UI event thread.
 */
public final class GameHost extends Canvas implements Runnable
{
    private int menuHeight = 128;
    public static boolean paused = false;
    private String[] labels = null;
    private String[] labels2 = null;
    private String[] creditEntries = null;
    private int frameCounter = 0;
    private int scrollX = 0;
    private int startY2 = 0;
    private int aboutLineCount = 0;
    public boolean fightStarted = false;
    private int cursor2 = 0;
    private String[] textLines = null;
    public int mapId = 0;
    private int frame2 = 0;
    private static int saveBaseX = 0;
    private int bgOffset;
    private String[] dialogLines = null;
    private int pendingAction = 0;
    static int currentMode = -1;
    static int screenState = -1;
    public static int frameCount = 0;
    private iApp app = null;
    private Thread gameThread = null;
    static boolean keyFire = false;
    static boolean keyBack = false;
    static boolean keySelect = false;
    static boolean keyUp = false;
    static boolean keyDown = false;
    static boolean keyLeft = false;
    static boolean keyRight = false;
    static boolean anyKeyHeld = false;
    static boolean inMenu = false;
    private static boolean key7Held = false;
    private static boolean dialogOpen = false;
    private int spriteCount;
    private static int sceneCounter;
    private static int tickCounter = 0;
    /**
     * Parallel arrays: cacheKeys[i] pairs with cacheImages[i]. Both hold at most 100 entries.
     */
    private static String[] cacheKeys = new String[100];
    private static Image[] cacheImages = new Image[100];
    private Actor player = null;
    private Actor[] sprites = new Actor[100];
    private boolean patrolLeft = false;
    private SpriteEntity[] effects = new SpriteEntity[100];
    private Stub[] entities = new Stub[200];
    public static Font font;
    public static int charWidth = 0;
    private boolean advanceReady = false;
    private boolean overlayShown = false;
    private boolean hideBanner = false;
    private byte flashCount = 0;
    private boolean showIntro = true;
    /**
     * Each entry holds three ints. In this table the third one is only ever 0 or 1.
     */
    private static int[][] spawnPoints = {new int[] {88, 43, 0}, new int[] {232, 44, 1}, new int[] {264, 76, 1}, new int[] {248, 140, 1}, new int[] {87, 140, 0}, new int[] {120, 188, 0}, new int[] {216, 204, 0}, new int[] {296, 204, 1}, new int[] {312, 268, 1}, new int[] {344, 300, 1}, new int[] {312, 396, 1}, new int[] {328, 476, 0}, new int[] {552, 332, 1}, new int[] {201, 492, 0}};
    public static boolean soundOn = true;
    private SceneRenderer helpScreen = null;
    private static Image[] hudImages = null;
    private static Image backgroundImage = null;
    private static Image[] backgrounds = null;
    private static Image backgroundImage2 = null;
    private static Image cursorImage = null;
    private static Image iconImage = null;
    private Image layerA = null;
    private Image layerB = null;
    private Image layerC = null;
    private Image backImage = null;
    private Image bannerImage = null;
    private Image cgOverlay = null;
    private SpriteData characterSprite = null;
    private Image dialogImage = null;
    /**
     * This also sets the sine table's length and step size. initSineTable writes indices 180 and
     * 270 directly, so a value of 270 or less would throw ArrayIndexOutOfBoundsException there.
     */
    private static int sceneHeight = 360;
    private static short[] sineTable = null;
    private boolean autoWalk = false;
    private int swapTemp = 0;
    private int drawOrderCount = 0;
    private int[] drawOrder = null;
    private int[] visibleKeys = null;
    private static int sceneTimer;
    private int dialogState = -1;
    private int teamState;
    private boolean blinkPhase = true;
    private int animFrame = 0;
    private int animFrame2 = 0;
    private int cursorX = 0;
    private boolean actionLocked;
    private int cursor = 0;
    static int fadeAlpha = 0;
    private int cursorY = 0;
    private Image bgImageA;
    private Image bgImageB;
    private String[] creditLines = null;
    private int cgPage = 0;
    private int cgScrollY = 0;
    private Image cgTextImage = null;
    private int startY = 0;
    private int actorId = 0;
    private Image panelImage;
    private Image confirmIcon;
    private int[] menuFrames = new int[] {0, 1, 2, 4, 6, 7, 8};
    private String[] menuLabels = new String[] {"返回游戏", "保存进度", "读取进度", "游戏帮助", "音乐开关", "返回菜单"};
    private boolean dialogOpen2 = false;
    private boolean pendingDialog = false;
    private boolean eventPending = false;
    private boolean dragging = false;
    private int dragStartX = 0;
    private int dragStartY = 0;
    private int dragSteps = 0;
    private boolean menuOpen = false;
    private boolean blocked = false;
    private Image borderTile = null;
    private Image[] flameFrames = null;
    private Image sideTab = null;
    private boolean bounceUp = true;
    private String currentText = null;
    private Vector layerNames = null;
    private Vector choiceQueue = null;
    private int pageSize = 11;
    private boolean hasHelpPages = false;
    private boolean hasCreditPages = false;
    private int cameraY = 0;
    private int helpPageIndex = 0;
    private SpriteData flySprite = null;
    private Actor[] flyParticles = null;
    private boolean needsInit = false;
    private Image lastImage;
    private int cameraX = 0;
    private int cameraY2 = 0;
    private int tileSize = 16;
    private TileMap map = null;
    private static Player bgmPlayer;
    private static int currentTrack = -1;
    private VolumeControl volumeControl = null;
    private int volume = 100;
    private boolean hasPrimaryMap = false;
    private boolean hasSecondaryMap = false;
    private boolean hasLevels = false;
    private boolean saveFailed = false;
    private int[] charProgress = null;
    Hero gameState;
    private TransitionTask creditsScreen;
    private boolean exitRequested = false;
    private boolean enemyFirst = true;
    private boolean ready = true;
    private int actionTimer = 0;
    private int[][] pendingCartoon = null;
    static boolean editMode = false;
    private static boolean exitConfirmed = false;
    private EnhanceScreen cutscene = null;
    private ShopPanel animation = null;
    public static int loadCountX = 0;
    private BattleWindow archivePanel = null;
    private static Image[] panelImages = null;
    private static Image pageBackground = null;
    static Image[] buttonImages = null;
    static Image[] backImages = null;
    private Animator dialog = null;
    private int encounterRate = 0;
    private int choiceSel = 0;
    private boolean[][] hitFlags = null;
    private boolean[] flags = null;
    private int[][] activeSteps = null;
    private int secondTick = 0;
    private boolean inCombat = false;
    private boolean cutsceneDone = false;
    private boolean showingCg = false;
    private int animTimer = -1;
    private int animTimer2 = -1;
    private boolean timerActive = false;
    private int dialogIndex2 = 0;
    private boolean actionWaiting = false;
    private int choiceMode = 0;
    private boolean isBattleActive = false;
    private boolean isShopOpen = false;
    private boolean autoAdvance = false;
    private int eventIndex = 0;
    private boolean dragging2 = false;
    private int dragTileX = 0;
    private int dragTileY = 0;
    private final String[] chapterNames = new String[] {"\u91d1\u94b0", "\u6c34\u7075\u59ec", "\u6728\u96e8\u67d4", "\u708e\u65e5", "\u5e38\u9752",
            "\u6c34\u67d4\u58f0", "\u7fb2\u548c\u5f1f\u5b50", "\u9e70", "\u5ba2\u6808\u8001\u677f",
            "\u5c0f\u4e5e\u4e10", "\u5f20\u8001\u4f2f", "\u4f17\u4eba", "\u6751\u6c11\u5973", "\u5c0f\u5973\u5b69",
            "\u9ed1\u795e", "\uff1f\uff1f\uff1f", "\u5c11\u5973", "\u9ed1\u65e0\u5e38", "\u7ea2\u8863\u5c11\u5e74",
            "\u5b5f\u5a46", "\u9b3c\u5352", "\u73b2\u73d1", "\u77f3\u5316\u5c11\u5973", "\u767d\u65e0\u5e38",
            "\u960e\u738b", "\u9b3c\u7687", "\u732e\u679c", "\u53f8\u6668", "\u732e\u679c\u53f8\u6668",
            "\u8d64\u90aa", "\u5973\u5a32", "\u953b\u9020\u5927\u5e08", "\u836f\u54c1\u8001\u677f",
            "\u9632\u5177\u8001\u677f", "\u6b66\u5668\u8001\u677f", "\u9ed1\u5e02\u5546\u4eba", "\u5987\u5973",
            "\u8001\u592a\u592a", "\u738b\u5927\u53d4", "\u5b81\u91c7\u81e3", "\u9152\u9b3c", "\u8001\u4eba",
            "\u6b66\u6797\u5b97\u5e08", "\u5e2e\u52a9", "\u725b\u5934\u9a6c\u9762", "\u5b66\u751f\u4e00\u8d77",
            "\u58eb\u5175", "\u4e66\u4fe1", "\u6751\u6c11", "???", "\u7075\u5c0a", "\u5343\u5e74\u6811\u5996"};
    private String label1 = null;
    private String label2 = null;
    private int labelTimer = 0;
    private int focusedSide = 0;
    private String[] infoLines = null;
    private String dialogText = null;
    private int frame = 0;
    private boolean dialogActive = false;
    public int cgIndex = 0;
    private Image backgroundImage3 = null;
    private int[] eventArgs = new int[] {0, 0, 0};
    private SpriteData effect = null;
    private int alphaStep = 0;
    private SpriteData fireEffect = null;
    private Actor[] particles = null;
    private Image[] cgImages = null;
    private int scrollY = 0;
    private int bannerTimer = 0;
    private int choiceKind = 0;
    private int choiceCursor = 0;
    private String[] choiceOptions = null;
    private String choiceTitle = null;
    /**
     * The "  " entries keep their slots so that every later name stays at its index.
     */
    private static final String[] placeNames = new String[] {"\u94f8\u5251\u53f0", "\u7fb2\u548c\u6d3e",
            "\u7fb2\u548c\u6d3e\u91ce\u5916\u4e00", "\u7fb2\u548c\u6d3e\u91ce\u5916\u4e8c", "\u78a7\u8377\u9547",
            "\u78a7\u8377\u9547\u91ce\u5916\u4e00", "\u78a7\u8377\u9547\u91ce\u5916\u4e8c", "\u78a7\u8377\u6d1e\u4e00",
            "\u78a7\u8377\u6d1e\u4e8c", "\u78a7\u8377\u6d1e\u4e09", "\u78a7\u8377\u9547\u5ba2\u6808",
            "\u9146\u90fd\u57ce", "  ", "\u5948\u6cb3\u6865\u91ce\u5916\u4e00", "\u5948\u6cb3\u6865\u91ce\u5916\u4e8c",
            "\u5948\u6cb3\u6865", "\u4e09\u751f\u77f3\u91ce\u5916\u4e00", "\u4e09\u751f\u77f3\u91ce\u5916\u4e8c",
            "\u4e09\u751f\u77f3", "\u960e\u738b\u6bbf\u91ce\u5916\u4e00", "\u960e\u738b\u6bbf\u91ce\u5916\u4e8c",
            "\u960e\u738b\u6bbf", "\u6789\u6b7b\u57ce\u5730\u7262\u4e8c", "\u6789\u6b7b\u57ce\u5730\u7262\u4e00",
            "\u6789\u6b7b\u57ce", "  ", "\u6789\u6b7b\u57ce\u5927\u6bbf", "\u8d64\u90aa\u5c71\u91ce\u5916\u4e00",
            "\u8d64\u90aa\u5c71\u91ce\u5916\u4e8c", "\u8d64\u90aa\u5c71", "\u8d64\u90aa\u5c71\u5927\u6bbf",
            "\u6218\u573a\u91ce\u5916", "\u5218\u90a6\u5927\u8425", "\u56db\u8c61\u70ab\u706b\u9635\u4e2d",
            "\u9635\u773c\u4e00", "\u9635\u773c\u4e8c", "\u9635\u773c\u4e09", "\u9635\u773c\u56db",
            "\u86a9\u5c24\u6d1e\u4e00", "\u86a9\u5c24\u6d1e\u4e8c", "\u86a9\u5c24\u6d1e\u4e09"};
    ChapterScript[] chapterScripts = null;
    private int[][] counters = {{0, 1, 0}, {0, 4, 0}, {0, 4, 0}, {0, 11, 0}, {0, 13, 0}, {0, 15, 0}};
    public int[][] extraData = (int[][])null;
    private Image[] glowImages = null;
    private Image[] images1 = null;
    private Image image1 = null;
    private Image hpBar = null;
    private Image[] images2 = null;
	private static final int LOADING_TASKS = 50;

    /**
     * Fields are set before the thread starts, in the order images, sine table, state, first
     * screen. Thread.start() makes all of them visible to run().
     */
    public GameHost(iApp app)
    {
      int[] textColumns = {0, 9, 24};
      int[] textColumnsWide = {0, 9, 28};
      int[] menuSteps = {0, 1, 2, 3, 4, 6};
      int[] starX = {40, 50, 30, 90, 80};
      int[] starY = {145, 110, 180, 125, 165};
      int[] optionY = {145, 155, 165, 135};
      int[] optionX = {145, 180, 215, 110};
      setFullScreenMode(true);

      this.app = app;
      // These are the MIDP font constants for system face, plain style and small size. The width
      // of one full-width glyph is kept as the width of a single character.
      charWidth = (font = Font.getFont(0, 0, 8)).charWidth('笑');
      this.layerC = GfxUtil.loadImage("/ui/k6.png");
      this.backImage = GfxUtil.loadImage("/ui/k7.png");
      // The table is static, so every new GameHost rebuilds the same shared table.
      initSineTable();
      this.actorId = 1;
      this.flags = new boolean[4];
      for (int i = 0; i < this.flags.length; i++) {
        this.flags[i] = false;
      }

      this.helpScreen = new SceneRenderer(this, 0);
      setScreen(0);
      this.gameThread = new Thread(this);
      this.gameThread.start();
    }


    /**
     * This drops references, including static ones shared by all instances, so the images can be
     * garbage collected. Code that reads these fields afterwards gets null until they are loaded
     * again.
     */
    private void clearStatics()
    {
      this.dialogImage = null;
      backgroundImage2 = null;
      cursorImage = null;
      iconImage = null;
      resetScene2();
      backgrounds = null;
      this.map = null;
      this.borderTile = null;
      this.flameFrames = null;
      this.sideTab = null;
      this.creditEntries = null;
      this.bannerImage = null;
      this.cgOverlay = null;
      hudImages = null;
      backgroundImage = null;
    }


    // Fills the sine table (amplitude 1024, one entry per degree) by stepping a discrete oscillator.
    private static void initSineTable()
    {
      // The table length follows sceneHeight, so changing that field also changes how many entries
      // make up one full turn.
      sineTable = new short[sceneHeight];
      // scale = 360*10000/2/31415 = 57, which is about 360/(2π). Each step turns the oscillator by
      // 1/57 radian, close to one degree (1/57.3).
      int scale = sceneHeight * 10000 / 2 / 31415;
      // The starting velocity is 1024 * scale = 58368. Position therefore swings between about
      // -1024*scale and +1024*scale, and value = position/scale stays near ±1024.
      int velocity = scale << 10;
      int position = 0;
      for (int angle = 0; angle < sceneHeight; angle++)
      {
        // Integer division truncates toward zero. At angle 1, position is 58368/57 = 1024, so
        // value = 1024/57 = 17, against sin(1°)*1024 ≈ 17.9.
        int value = position / scale;
        sineTable[angle] = (short)value;
        // Velocity is updated from the current value before position moves. Position then uses the
        // new velocity, and this order keeps the swing from growing over the turn. Swapping the
        // two lines changes the curve.
        velocity -= value;
        position += velocity / scale;
      }
      // Truncation errors build up over the turn, so these two entries are pinned to their exact
      // values. Other entries, including index 90, keep whatever the recurrence produced.
      sineTable[180] = 0;
      sineTable[270] = -1024;
    }


    /**
     * Main loop; it never returns. Two clocks run side by side: a 100 ms tick that only advances
     * secondTick, and a 50 ms frame (about 20 per second) that runs all screen logic and the
     * repaint.
     */
    public final void run() {
        long lastFrame = 0L;
        long lastTick = 0L;
        while (true) {
            // The loop polls the clock without sleeping, so yielding here is what lets the event
            // and paint threads run between checks.
            Thread.yield();

            // Any exception from one frame is printed and the loop simply tries again on the next
            // pass, so a screen that keeps throwing stays on screen instead of stopping the
            // thread.
            try {
                // Both clock checks use elapsed time rather than a counter, so a slow frame is not
                // made up for with extra ticks later.
                if (System.currentTimeMillis() - lastTick >= 100L) {
                    lastTick = System.currentTimeMillis();
                    secondTick++;
                    if (secondTick > 999) {
                        secondTick = 0;
                    }
                }

                // lastFrame is only set after the frame's work is done, so the real interval is 50
                // ms plus however long the update and repaint request took.
                if (System.currentTimeMillis() - lastFrame >= 50L) {
                    // While paused (dialogOpen2) no screen logic runs, but repaint() and the frame
                    // counter below still advance every frame.
                    if (dialogOpen2) {
                        playMusic(0);
                    } else {
                        // soft key images for the current screen
                        switch (currentMode) {
                            // Mode 3 screens: substates 1 to 3 show the back key, substate 3 also
                            // shows the menu key, and 0 and 4 show neither. Any other substate
                            // keeps whatever images the previous frame set.
                            case 3:
                                if (screenState == 4) {
                                    layerA = null;
                                    layerB = null;
                                }
                                if (screenState == 0) {
                                    layerA = null;
                                    layerB = null;
                                }
                                if (screenState == 1) {
                                    layerA = null;
                                    layerB = backImage;
                                }
                                if (screenState == 2) {
                                    layerA = null;
                                    layerB = backImage;
                                }
                                if (screenState == 3) {
                                    layerA = layerC;
                                    layerB = backImage;
                                }
                                break;
                            // Only the substates listed here change the soft keys in mode 8. Every
                            // other substate keeps the images from the previous frame.
                            case 8:
                                switch (screenState) {
                                    case 11:
                                        layerA = null;
                                        layerB = null;
                                        break;
                                    case 12:
                                        layerA = null;
                                        layerB = null;
                                        break;
                                    case 13:
                                        layerA = null;
                                        layerB = backImage;
                                        break;
                                    case 14:
                                        layerA = null;
                                        layerB = null;
                                        break;
                                    case 17:
                                        layerA = null;
                                        layerB = null;
                                        break;
                                    case 27:
                                        layerA = null;
                                        layerB = null;
                                        break;
                                    case 28:
                                        layerA = null;
                                        layerB = null;
                                        break;
                                    case 40:
                                        layerA = null;
                                        layerB = null;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // Every other mode shows no soft keys.
                            default:
                                layerA = null;
                                layerB = null;
                                break;
                        }

                        switch (currentMode) {
                            // Splash sequence: each stage waits a number of frames and then moves
                            // on. For example, "frame > 10" passes on the 11th frame, about 550
                            // ms. Stage 1 instead waits for a key, and stage 6 hands over to mode
                            // 2. From stage 7 on, nothing more happens here.
                            case 0: {
                                SceneRenderer splash = helpScreen;
                                splash.frame++;
                                switch (splash.stage) {
                                    case 0:
                                        if (splash.frame > 10) {
                                            splash.stage++;
                                            splash.frame = 0;
                                        }
                                        break;
                                    // The sound choice is made here. The action key turns sound on
                                    // and the back key turns it off, and either one moves on to
                                    // the next stage.
                                    case 1:
                                        if (keyFire) {
                                            clearKeyStates();
                                            splash.owner.fightStarted = true;
                                            splash.stage++;
                                            splash.frame = 0;
                                        }

                                        if (keyBack) {
                                            clearKeyStates();
                                            splash.owner.fightStarted = false;
                                            splash.stage++;
                                            splash.frame = 0;
                                        }
                                        break;
                                    case 2:
                                        if (splash.frame > 10) {
                                            splash.stage++;
                                            splash.frame = 0;
                                        }
                                        break;
                                    case 3:
                                        if (splash.frame > 20) {
                                            splash.stage++;
                                            splash.frame = 0;
                                        }
                                        break;
                                    case 4:
                                        if (splash.frame > 7) {
                                            splash.stage++;
                                            splash.frame = 0;
                                        }
                                        break;
                                    case 5:
                                        if (splash.frame > 7) {
                                            splash.stage++;
                                            splash.frame = 0;
                                        }
                                        break;
                                    case 6:
                                        if (splash.frame > 20) {
                                            splash.stage++;
                                            splash.frame = 0;
                                            splash.owner.setScreen(2);
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                // Called every frame the splash is shown, not only once.
                                playMusic(3);
                                break;
                            }
                            // Same sound choice as in the splash, but it jumps straight to mode 2.
                            case 1:
                                if (keyFire) {
                                    clearKeyStates();
                                    fightStarted = true;
                                    setScreen(2);
                                }

                                if (keyBack) {
                                    clearKeyStates();
                                    fightStarted = false;
                                    setScreen(2);
                                }

                                // cursorY is clamped to 0..5 and does not wrap. Pressing down at 5
                                // leaves it at 5.
                                if (keyDown) {
                                    clearKeyStates();
                                    cursorY++;
                                    if (cursorY > 5) {
                                        cursorY = 5;
                                    }
                                }

                                if (keyUp) {
                                    clearKeyStates();
                                    cursorY--;
                                    if (cursorY < 0) {
                                        cursorY = 0;
                                    }
                                }
                                break;
                            case 2:
                                loadMenuAssets();
                                break;
                            case 3:
                                handleInput();
                                break;
                            case 7:
                                initLevel();
                                break;
                            case 8:
                                playMusic(1);
                                switch (screenState) {
                                    // With paused set, this substate does nothing at all, and
                                    // text and game updates stay frozen.
                                    case 10:
                                        if (!paused) {
                                            advanceText();
                                            updateGame();
                                        }
                                        break;
                                    case 11:
                                        updateGame();
                                        break;
                                    case 12:
                                        if (archivePanel != null) {
                                            archivePanel.update();
                                        }
                                        break;
                                    case 13:
                                        if ((((Object[]) null).length - 1) * 22 > menuHeight - 20) {
                                            scrollX -= 3;
                                            if (scrollX < -((((Object[]) null).length - 2) * 22)) {
                                                scrollX = -((((Object[]) null).length - 2) * 22);
                                            }
                                        }
                                        break;
                                    // In-game system menu. dialogState chooses the panel: 0 is the
                                    // list, 1 is the sound notice, 2 and 3 confirm a save or a
                                    // load, 4 calls update, 10 and 11 show a result, 20 is
                                    // paged help text, and 30 confirms a return to mode 2.
                                    case 14:
                                        if (dialogState == 0) {
                                            // Up moves to the previous entry and down to the next
                                            // one, and both wrap around. The list size comes from
                                            // menuLabels.length, so it must not be empty.
                                            if (keyUp) {
                                                clearKeyStates();
                                                cursor2--;
                                                if (cursor2 < 0) {
                                                    cursor2 = menuLabels.length - 1;
                                                }
                                            }

                                            if (keyDown) {
                                                clearKeyStates();
                                                cursor2++;
                                                if (cursor2 > menuLabels.length - 1) {
                                                    cursor2 = 0;
                                                }
                                            }

                                            // Back releases the images first and then returns to
                                            // substate 11. The action check below still runs in
                                            // the same frame.
                                            if (keyBack) {
                                                clearKeyStates();
                                                clearImages();
                                                setScene(11);
                                            }

                                            if (keyFire || keySelect) {
                                                clearKeyStates();
                                                switch (cursor2) {
                                                    case 0:
                                                        setScene(11);
                                                        break;
                                                    // Save and load share the same confirm panel images.
                                                    // They are loaded only if missing, and they are
                                                    // dropped again whenever the confirm panel closes.
                                                    case 1:
                                                        dialogState = 2;
                                                        blinkPhase = true;
                                                        if (panelImage == null) {
                                                            panelImage = GfxUtil.loadImage("/ui/recordback.png");
                                                        }

                                                        if (confirmIcon == null) {
                                                            confirmIcon = GfxUtil.loadImage("/ui/confirm.png");
                                                        }
                                                        break;
                                                    case 2:
                                                        dialogState = 3;
                                                        blinkPhase = true;
                                                        if (panelImage == null) {
                                                            panelImage = GfxUtil.loadImage("/ui/recordback.png");
                                                        }

                                                        if (confirmIcon == null) {
                                                            confirmIcon = GfxUtil.loadImage("/ui/confirm.png");
                                                        }
                                                        break;
                                                    // The help text is wrapped to 220 px and its paging
                                                    // is set up before the panel is shown.
                                                    case 3:
                                                        labels = GfxUtil.wrapText("\u6570\u5b575\u952e\u6216\u4e2d\u952e\u5bf9\u8bdd\uff0c\u5de6\u8f6f\u952e\u6e38\u620f\u83dc\u5355\uff0c\u53f3\u8f6f\u952e\u7cfb\u7edf\u83dc\u5355\u3002\u6570\u5b57\u952e2\u30018\u30014\u30016\u6216\u4e0a\u4e0b\u5de6\u53f3\u5bfc\u822a\u952e\u5206\u522b\u4e3a\u5411\u4e0a\u3001\u4e0b\u3001\u5de6\u3001\u53f3\u79fb\u52a8\u3002", 220);
                                                        initHelpPaging();
                                                        dialogState = 20;
                                                        break;
                                                    // Flips fightStarted, then shows panel 1 until the next
                                                    // action press.
                                                    case 4:
                                                        if (fightStarted) {
                                                            fightStarted = false;
                                                        } else {
                                                            fightStarted = true;
                                                        }

                                                        dialogState = 1;
                                                        break;
                                                    case 5:
                                                        dialogState = 30;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        } else if (dialogState == 30) {
                                            // Confirming leaves for mode 2, and back returns to
                                            // the list.
                                            if (keyFire) {
                                                clearKeyStates();
                                                setScreen(2);
                                            }

                                            if (keyBack) {
                                                clearKeyStates();
                                                dialogState = 0;
                                            }
                                        } else if (dialogState == 20) {
                                            if (hasHelpPages && keyFire) {
                                                clearKeyStates();
                                                helpPageIndex++;
                                                // Pages wrap around. The last page index is (lines -
                                                // 1) / pageSize; for example, 10 lines at 4 per
                                                // page gives pages 0..2, and the next press goes
                                                // back to page 0. pageSize must be nonzero.
                                                if (helpPageIndex > (labels.length - 1) / pageSize) {
                                                    helpPageIndex = 0;
                                                }
                                            }

                                            if (keyBack) {
                                                clearKeyStates();
                                                dialogState = 0;
                                            }
                                        } else if (dialogState == 1) {
                                            // Both flags are always read here (non-short-circuit
                                            // |). With plain booleans the result is the same as
                                            // ||.
                                            if (keySelect | keyFire) {
                                                clearKeyStates();
                                                dialogState = 0;
                                            }
                                        } else if (dialogState == 2) {
                                            // Either cancel key flips the highlighted answer
                                            // between yes and no.
                                            if (keyLeft || keyRight) {
                                                clearKeyStates();
                                                blinkPhase = !blinkPhase;
                                            }

                                            if (keyFire || keySelect) {
                                                if (blinkPhase) {
                                                    clearKeyStates();
                                                    // The save is written first and checkSavedGame()
                                                    // runs after it, so the existence check sees the
                                                    // record just written. Panel 10, or 12 on failure, shows the
                                                    // result.
                                                    saveProgress();
                                                    checkSavedGame();
                                                    dialogState = saveFailed ? 12 : 10;
                                                    panelImage = null;
                                                    confirmIcon = null;
                                                } else {
                                                    clearKeyStates();
                                                    dialogState = 0;
                                                    panelImage = null;
                                                    confirmIcon = null;
                                                }
                                            }
                                        } else if (dialogState == 3) {
                                            if (keyLeft || keyRight) {
                                                clearKeyStates();
                                                blinkPhase = !blinkPhase;
                                            }

                                            if (keyFire || keySelect) {
                                                if (blinkPhase) {
                                                    clearKeyStates();
                                                    // A load runs only when hasLevels is set. It
                                                    // resets, loads, rebuilds the units and initialises
                                                    // the data, in that order, and only then switches to
                                                    // mode 7. Without a save, panel 11 is shown instead.
                                                    if (hasLevels) {
                                                        resetGame();
                                                        loadGame();
                                                        rebuildEffects();
                                                        loadLevelData();
                                                        setScreen(7);
                                                    } else {
                                                        dialogState = 11;
                                                    }

                                                    panelImage = null;
                                                    confirmIcon = null;
                                                } else {
                                                    clearKeyStates();
                                                    dialogState = 0;
                                                    panelImage = null;
                                                    confirmIcon = null;
                                                }
                                            }
                                        } else if (dialogState == 4) {
                                            update();
                                        } else if (dialogState == 10 || dialogState == 11 || dialogState == 12) {
                                            // Result panels stay until any key is held, then
                                            // return to the list.
                                            if (anyKeyHeld) {
                                                clearKeyStates();
                                                dialogState = 0;
                                            }
                                        }
                                        break;
                                    case 17:
                                        // actionLocked is cleared on every frame of this screen, so the
                                        // check on activeSteps[..][1] == 4 in substate 27 later sees it
                                        // as false.
                                        actionLocked = false;
                                        if (keyUp) {
                                            clearKeyStates();
                                            // focusedSide only ever holds 0 or 1, and both keys
                                            // wrap between them.
                                            focusedSide--;
                                            if (focusedSide < 0) {
                                                focusedSide = 1;
                                            }
                                        }

                                        if (keyDown) {
                                            clearKeyStates();
                                            focusedSide++;
                                            if (focusedSide > 1) {
                                                focusedSide = 0;
                                            }
                                        }

                                        if (keySelect || keyFire) {
                                            clearKeyStates();
                                            if (focusedSide == 0) {
                                                showDialog("\u4e60\u5f97\u9a6d\u5251\u98de\u884c\uff0c\u63099\u91ca\u653e");
                                            }

                                            // Declining moves the dialog forward one step and goes
                                            // back to substate 11 without running a script.
                                            if (focusedSide == 1) {
                                                frameCounter++;
                                                screenState = 11;
                                            }
                                        }
                                        break;
                                    case 27:
                                        // In the key-wait form, the party changes for the current
                                        // chapter are applied only when autoAdvance is set, and they
                                        // consume one script step. The screen then always returns
                                        // to substate 11, even if autoAdvance is false.
                                        if (inCombat) {
                                            if (keySelect || keyFire) {
                                                clearKeyStates();
                                                if (autoAdvance) {
                                                    if (cgIndex == 24) {
                                                        gameState.removeActiveId(3);
                                                    }

                                                    if (cgIndex == 30) {
                                                        gameState.removeActiveId(2);
                                                    }

                                                    if (cgIndex == 31) {
                                                        gameState.addActiveId(2);
                                                        gameState.addActiveId(3);
                                                    }

                                                    if (cgIndex == 35) {
                                                        gameState.removeActiveId(1);
                                                        gameState.removeActiveId(3);
                                                    }

                                                    if (cgIndex == 41) {
                                                        gameState.addActiveId(1);
                                                    }

                                                    if (cgIndex == 44) {
                                                        gameState.addActiveId(3);
                                                    }

                                                    if (cgIndex == 47) {
                                                        gameState.addActiveId(3);
                                                        // The member added in chapter 47 starts at the level
                                                        // of member 0.
                                                        gameState.applyLevel(3, gameState.getLevel(0));
                                                    }

                                                    eventIndex++;
                                                }

                                                setScene(11);
                                            }
                                        } else if (frameCount > 30) {
                                            // Timed form: it runs once frameCount passes 30. If
                                            // eventPending is set, the player turns to the fixed
                                            // paired direction (2 and 3 swap, 0 and 1 swap)
                                            // instead of running the script checks below.
                                            if (eventPending) {
                                                eventPending = false;
                                                setScene(11);
                                                if (player.heading == 2) {
                                                    beginDrag(3, 1);
                                                } else if (player.heading == 3) {
                                                    beginDrag(2, 1);
                                                } else if (player.heading == 0) {
                                                    beginDrag(1, 1);
                                                } else if (player.heading == 1) {
                                                    beginDrag(0, 1);
                                                }
                                            } else {
                                                if (autoAdvance) {
                                                    // Script codes in column 1 add or remove party
                                                    // members. A member that joins is brought to member
                                                    // 0's level, and its HP and MP are refilled to
                                                    // their maximums. eventIndex must index a row that
                                                    // exists in activeSteps.
                                                    if (activeSteps[eventIndex][1] == 4 && !actionLocked) {
                                                        gameState.addActiveId(1);
                                                        gameState.setLevel(1, gameState.getLevel(0));
                                                        gameState.setHp(1, gameState.getMaxHp(1));
                                                        gameState.setMp(1, gameState.getMaxMp(1));
                                                    }

                                                    if (activeSteps[eventIndex][1] == 40) {
                                                        gameState.addActiveId(3);
                                                        gameState.setLevel(3, gameState.getLevel(0));
                                                        gameState.setHp(3, gameState.getMaxHp(3));
                                                        gameState.setMp(3, gameState.getMaxMp(3));
                                                    }

                                                    if (activeSteps[eventIndex][1] == 48) {
                                                        gameState.addActiveId(2);
                                                        gameState.setLevel(2, gameState.getLevel(0));
                                                        gameState.setHp(2, gameState.getMaxHp(2));
                                                        gameState.setMp(2, gameState.getMaxMp(2));
                                                    }

                                                    if (activeSteps[eventIndex][1] == 78) {
                                                        gameState.removeActiveId(2);
                                                    }

                                                    if (activeSteps[eventIndex][1] == 105) {
                                                        gameState.removeActiveId(3);
                                                    }

                                                    if (activeSteps[eventIndex][1] == 117) {
                                                        gameState.addActiveId(2);
                                                        gameState.setLevel(2, gameState.getLevel(0));
                                                        gameState.setHp(2, gameState.getMaxHp(2));
                                                        gameState.setMp(2, gameState.getMaxMp(2));
                                                    }

                                                    if (activeSteps[eventIndex][1] == 211) {
                                                        gameState.removeActiveId(2);
                                                        gameState.removeActiveId(3);
                                                    }

                                                    eventIndex++;
                                                }

                                                // Chapter 29 ends only after every entry in
                                                // flags is true. An empty array counts as all
                                                // cleared.
                                                if (cgIndex == 29 && !autoAdvance) {
                                                    int allCleared = 1;

                                                    for (int i = 0; i < flags.length; i++) {
                                                        if (!flags[i]) {
                                                            allCleared = 0;
                                                        }
                                                    }

                                                    // The chapter's cartoon script is loaded before the
                                                    // map changes.
                                                    if (allCleared != 0) {
                                                        loadCartoonData(cgIndex);
                                                        enterMap(26, 10, 11);
                                                    }
                                                }

                                                setScene(11);
                                            }
                                        }
                                        break;
                                    case 28:
                                        // Reward list: only keySelect moves on here, keyFire
                                        // does not. Each press pays out entry choiceSel and moves
                                        // to the next one.
                                        if (keySelect) {
                                            clearKeyStates();
                                            // levelTable[slot][0] is the category and
                                            // levelTable[slot][1] is the subtype. drops[i][1] is
                                            // the count.
                                            if (Hero.levelTable[dialog.drops[choiceSel][0]][0] == 0) {
                                                if (Hero.levelTable[dialog.drops[choiceSel][0]][1] == 0) {
                                                    // Gold paid per unit depends on the subtype: 50, 150
                                                    // or 200. For example, a count of 3 with subtype 1
                                                    // gives 3 * 150 = 450 gold. Any other subtype in
                                                    // category 0 pays nothing.
                                                    gameState.gold += dialog.drops[choiceSel][1] * 50;
                                                } else if (Hero.levelTable[dialog.drops[choiceSel][0]][1] == 1) {
                                                    gameState.gold += dialog.drops[choiceSel][1] * 150;
                                                } else if (Hero.levelTable[dialog.drops[choiceSel][0]][1] == 2) {
                                                    gameState.gold += dialog.drops[choiceSel][1] * 200;
                                                }
                                            } else if (Hero.levelTable[dialog.drops[choiceSel][0]][0] == 1) {
                                                // Subtype 15 in category 1, and all of category 3,
                                                // raise bloodCrystals by the count instead of adding an
                                                // item.
                                                if (Hero.levelTable[dialog.drops[choiceSel][0]][1] == 15) {
                                                    gameState.bloodCrystals += dialog.drops[choiceSel][1];
                                                } else {
                                                    gameState.database.addItem(Hero.levelTable[dialog.drops[choiceSel][0]][1], dialog.drops[choiceSel][1]);
                                                }
                                            } else if (Hero.levelTable[dialog.drops[choiceSel][0]][0] == 2) {
                                                gameState.database.addEquip(Hero.levelTable[dialog.drops[choiceSel][0]][1], 0, dialog.drops[choiceSel][1]);
                                            } else if (Hero.levelTable[dialog.drops[choiceSel][0]][0] == 3) {
                                                gameState.bloodCrystals += dialog.drops[choiceSel][1];
                                            }

                                            // The end is checked against descriptions.length, so drops
                                            // must have at least as many rows as descriptions.
                                            choiceSel++;
                                            if (choiceSel > dialog.descriptions.length - 1) {
                                                setScene(11);
                                            }
                                        }
                                        break;
                                    case 29:
                                        cgScrollY++;
                                        // The text scrolls one pixel per frame. For example, 5
                                        // lines gives 5 * 22 + 100 = 210, so advanceMode() runs on
                                        // the 211th frame, about 10.5 s. Skip runs it at once.
                                        if (cgScrollY > creditLines.length * 22 + 100) {
                                            cgScrollY = 0;
                                            advanceMode();
                                        }

                                        if (inMenu) {
                                            clearKeyStates();
                                            advanceMode();
                                        }
                                        break;
                                    case 30:
                                        // loadCountX is the completion flag of the embedded
                                        // screen: 0 means still running and 1 means done. It is
                                        // put back to 0 before release() so the next embedded
                                        // screen starts as running.
                                        if (loadCountX == 0) {
                                            animation.update();
                                        } else if (loadCountX == 1) {
                                            loadCountX = 0;
                                            animation.release();
                                            animation = null;
                                            screenState = 11;
                                        }
                                        break;
                                    case 40:
                                        if (keyUp) {
                                            clearKeyStates();
                                            choiceCursor--;
                                            // Unlike the other lists, the choice index is clamped
                                            // here, not wrapped.
                                            if (choiceCursor < 0) {
                                                choiceCursor = 0;
                                            }
                                        }

                                        if (keyDown) {
                                            clearKeyStates();
                                            choiceCursor++;
                                            if (choiceCursor > choiceOptions.length - 1) {
                                                choiceCursor = choiceOptions.length - 1;
                                            }
                                        }

                                        if (keySelect || keyFire) {
                                            clearKeyStates();
                                            // Choice kind 0: any answer but the first skips 3
                                            // extra steps, 4 in all with the step below. Kind 1:
                                            // the first answer removes one of chapterScripts[5]'s target item
                                            // and advances 2 steps in all, and the second lowers
                                            // counters[5][0].
                                            switch (choiceKind) {
                                                case 0:
                                                    if (choiceCursor != 0) {
                                                        eventIndex += 3;
                                                    }
                                                    break;
                                                case 1:
                                                    if (choiceCursor == 0) {
                                                        gameState.database.consumeItem(gameState.database.indexOf(chapterScripts[5].gateMap), 1);
                                                        eventIndex++;
                                                        break;
                                                    }

                                                    if (choiceCursor == 1) {
                                                        counters[5][0]--;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }

                                            // The choice data is cleared and the script always
                                            // moves at least one step before going back to
                                            // substate 11.
                                            choiceOptions = null;
                                            choiceTitle = null;
                                            eventIndex++;
                                            screenState = 11;
                                        }
                                        break;
                                    case 41:
                                        if (key7Held) {
                                            clearKeyStates();
                                            setScene(11);
                                        }
                                        break;
                                    case 42:
                                        if (loadCountX == 0) {
                                            cutscene.update();
                                        } else if (loadCountX == 1) {
                                            // Same completion protocol as substate 30. The forge
                                            // screen is finished and released before the return to
                                            // substate 11.
                                            loadCountX = 0;
                                            cutscene.releaseResources();
                                            cutscene = null;
                                            setScene(11);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // Builds the cutscene text image in one frame and then switches to the
                            // scrolling mode 44. The background is loaded only for the first
                            // cutscene.
                            case 43: {
                                tickRepaint();
                                if (cgPage == 0) {
                                    bannerImage = GfxUtil.loadImage("/cg/cg0.png");
                                }

                                tickRepaint();
                                // Wrapped to 208 px inside a 240 px image, which leaves 16 px on
                                // each side.
                                creditLines = GfxUtil.wrapText(GameData.storyTexts[cgPage], 208);
                                tickRepaint();
                                // One 22 px row per line. creditLines must not be empty, because
                                // Image.createImage rejects a height of 0.
                                cgTextImage = Image.createImage(240, creditLines.length * 22);
                                tickRepaint();
                                Graphics graphics = cgTextImage.getGraphics();
                                tickRepaint();
                                graphics.setFont(font);
                                graphics.setColor(0);
                                // The fill is clipped to the image bounds, so a fixed 320 covers
                                // any image up to that height.
                                graphics.fillRect(0, 0, 240, 320);
                                graphics.setColor(5331138);

                                for (int i = 0; i < creditLines.length; i++) {
                                    // Anchor 17 is HCENTER | TOP, so each line is centred on x =
                                    // 120, the middle of the 240 px image.
                                    graphics.drawString(creditLines[i], 120, 0 + i * 22, 17);
                                }

                                tickRepaint();
                                tickRepaint();
                                tickRepaint();
                                tickRepaint();
                                tickRepaint();
                                tickRepaint();
                                tickRepaint();

                                for (int i = 0; i < 50; i++) {
                                    tickRepaint();
                                }

                                setScreen(44);
                                break;
                            }
                            case 44:
                                cgScrollY++;
                                // Same scroll length as substate 29. Here reaching the end only
                                // sets advanceReady, and the offset keeps growing.
                                if (cgScrollY > creditLines.length * 22 + 100) {
                                    advanceReady = true;
                                }

                                // Skip moves on right away, whatever the scroll position.
                                if (inMenu) {
                                    clearKeyStates();
                                    nextCgPage();
                                }
                                break;
                            case 45:
                                setupLevel();
                                break;
                            case 46:
                                playMusic(2);
                                if (screenState == 11) {
                                    // The battle screen is updated only while screenState is 11. Its
                                    // music keeps playing in any substate.
                                    creditsScreen.update();
                                }
                                break;
                            // Closing the battle screen: every active member with a pet grid has its
                            // cache refreshed, each slot is written back, and the cache is rebuilt,
                            // in that order.
                            case 47: {
                                // Read before creditsScreen is cleared below, because the branch
                                // depends on it afterwards.
                                boolean backToMenu = creditsScreen.idleTimeout;

                                for (int i = 0; i < gameState.activeIds.length; i++) {
                                    if (gameState.itemGrid[gameState.activeIds[i]] != null) {
                                        gameState.refreshItemCache(gameState.activeIds[i]);

                                        for (int slot = 0; slot < gameState.itemGrid[gameState.activeIds[i]].length; slot++) {
                                            gameState.setBagItemAt(gameState.activeIds[i], gameState.itemGrid[gameState.activeIds[i]][slot], slot);
                                        }

                                        gameState.rebuildItemCache(gameState.activeIds[i]);
                                    }
                                }

                                // The battle screen's images and text are released before any mode
                                // change.
                                backgrounds = null;
                                creditsScreen = null;
                                creditEntries = null;
                                if (backToMenu) {
                                    // editMode is used once. It is cleared together with
                                    // exitConfirmed so the follow-up runs only a single time.
                                    if (editMode) {
                                        editMode = false;
                                        exitConfirmed = false;
                                        // In chapter 26 the chapter's cartoon script is loaded, the
                                        // game moves to mode 7, and the HP of each active member
                                        // that has a slot is refilled to its maximum.
                                        if (cgIndex == 26) {
                                            loadCartoonData(cgIndex);
                                            setScreen(7);

                                            for (int i = 0; i < gameState.activeIds.length; i++) {
                                                int slot;
                                                if ((slot = indexOfUnit(gameState.activeIds[i])) != -1) {
                                                    gameState.setHp(slot, gameState.getMaxHp(slot));
                                                }
                                            }
                                            break;
                                        }
                                        setScreen(2);
                                        break;
                                    }
                                    setScreen(2);
                                    break;
                                }

                                // Returning to play: only the chapters listed here load their
                                // cartoon script. Every path ends in mode 7, with or without editMode.
                                if (editMode) {
                                    editMode = false;
                                    exitConfirmed = false;
                                    if (cgIndex == 3) {
                                        loadCartoonData(cgIndex);
                                    } else if (cgIndex == 5) {
                                        loadCartoonData(cgIndex);
                                    } else if (cgIndex == 13) {
                                        loadCartoonData(cgIndex);
                                    } else if (cgIndex == 16) {
                                        loadCartoonData(cgIndex);
                                    } else if (cgIndex == 18) {
                                        loadCartoonData(cgIndex);
                                    } else if (cgIndex == 20) {
                                        loadCartoonData(cgIndex);
                                    } else if (cgIndex == 22) {
                                        loadCartoonData(cgIndex);
                                    } else if (cgIndex == 25) {
                                        loadCartoonData(cgIndex);
                                    } else if (cgIndex == 30) {
                                        loadCartoonData(cgIndex);
                                    } else if (cgIndex == 35) {
                                        loadCartoonData(cgIndex);
                                    } else {
                                        if (cgIndex != 40) {
                                            setScreen(7);
                                            break;
                                        }

                                        loadCartoonData(cgIndex);
                                    }
                                }

                                setScreen(7);
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    // A repaint is requested every frame, even while paused or when the mode has
                    // no update.
                    repaint();
                    // The frame counter wraps from 999 back to 0. That restarts any "> 30" wait
                    // that was measured from an earlier value.
                    if (++frameCount > 999) {
                        frameCount = 0;
                    }

                    lastFrame = System.currentTimeMillis();
                }
            } catch (Exception ex) {
                // The error is only printed. The state it left behind carries into the next frame.
                ex.printStackTrace();
            }
        }
    }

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
					GameData.mainMenuItems[1] = "没有存档";
				} else {
					GameData.mainMenuItems[1] = "继续游戏";
				}
				GfxUtil.drawOutlinedString(graphics, GameData.mainMenuItems[frame2], 120, 280, 0xFFFFFFFF, 0, 17);
				if (frame2 == 4) {
					GfxUtil.drawOutlinedString(graphics, GameData.mainMenuItems[frame2], 120, 280, 0xFFFFFFFF, 0xFF0000, 17);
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
				if (labels2 != null) {
					// Full pages draw pageSize lines and the last page draws only the remainder.
					// For example, 23 lines at 10 per page give pages 0 and 1 with 10 lines each
					// and page 2 with 3 lines.
					if (cameraY < labels2.length / pageSize) {
						for (int n = 0 + cameraY * pageSize; n < 0 + cameraY * pageSize + pageSize; n++) {
							graphics.drawString(labels2[n], 120, 32 + (n - cameraY * pageSize) * 22, 17);
						}
					} else {
						for (int n = 0 + cameraY * pageSize; n < 0 + cameraY * pageSize + labels2.length % pageSize; n++) {
							graphics.drawString(labels2[n], 120, 32 + (n - cameraY * pageSize) * 22, 17);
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
					graphics.drawString(GameData.soundAndHelpLabels[0] + "开", 120, 60, 17);
				} else {
					graphics.drawString(GameData.soundAndHelpLabels[0] + "关", 120, 60, 17);
				}
				graphics.setColor(2820611);
				graphics.drawString("音量", 120, 138, 17);
				graphics.drawRect(80, 160, 80, 20);
				graphics.setColor(16711680);
				// Multiplying before dividing keeps integer precision. For example, attack 50
				// gives a clip width of 78 * 50 / 100 = 39 px. The clip stays in effect until it
				// is reset after the switch.
				graphics.setClip(81, 161, (78 * volume) / 100, 18);
				graphics.fillRect(81, 161, 78, 18);
			}

			// 弹出的确认框：0 为退出确认，1 为图片提示
			if (cursorY > 0) {
				Image img3 = dialogImage;
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				if (cursorY - 1 == 0) {
					graphics.setColor(-1);
					if (SceneRenderer.sharedImage == null) {
						SceneRenderer.sharedImage = GfxUtil.loadImage("/last.png");
					}
					graphics.drawImage(SceneRenderer.sharedImage, 120, 160, 3);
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
			creditsScreen.paintScene(graphics);
			break;
		case 8:
			drawScene(graphics);
			break;
		case 44:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			if (bannerImage != null) {
				if (cgPage == 2) {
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
			// The credit image scrolls up as cgScrollY grows and is only visible in the band from y
			// 180 to y 290.
			graphics.setClip(0, 180, 240, 110);
			if (cgTextImage != null) {
				graphics.drawImage(cgTextImage, 0, 280 - cgScrollY, 0);
			}
			GfxUtil.resetClip(graphics);
			graphics.setColor(0xFF0000);
			if (cgPage == 0) {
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
		for (i = 0; i < gameState.heroRows.length; i++) {
			gameState.loadTables(gameState.heroRows[i][0]);
			gameState.rebuildSkillList(gameState.heroRows[i][0]);
			gameState.rebuildItemCache(gameState.heroRows[i][0]);
		}
		gameState.resetGearGrid();
		Database levelmap = gameState.database;
		// The items are cleared first so that a map without tiles does not keep the previous map's
		// items. Each tile row must hold at least three values.
		levelmap.equips = null;
		if (levelmap.secondaryMap != null) {
			levelmap.equips = new Equipment[levelmap.secondaryMap.length];
			for (i = 0; i < levelmap.equips.length; i++) {
				levelmap.equips[i] = new Equipment(levelmap.secondaryMap[i][0], levelmap.secondaryMap[i][1], levelmap.secondaryMap[i][2]);
			}
		}
		gameState.database.build();
	}


	private void clearEntities() {
		for (int i = 0; i < entities.length; i++) {
			entities[i] = null;
		}
		// entityCount is static and is therefore reset for every GameHost. The array keeps its
		// length and only its slots are emptied.
		sceneTimer = 0;
	}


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
			for (int i9 = 0; i9 < sceneCounter; i9++) {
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
			if (sideTab != null) {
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
				g.drawImage(sideTab, 280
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
						&& sprites[drawOrder[i9]].active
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
											.setEffect(6);
								} else {
									sprites[drawOrder[i9]]
											.setEffect(7);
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
							&& sprites[drawOrder[i9]].active) {
						if (animTimer > 0
								&& sprites[drawOrder[i9]].kind == animTimer) {
							sprites[drawOrder[i9]].draw(
									g, cameraX,
									cameraY2);
						}
						if (animTimer2 > 0
								&& sprites[drawOrder[i9]].kind == animTimer2) {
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
				if (loadCountX == 0) {
					cutscene.paint(g);
				}
			}

			if (screenState == 30) {
				if (loadCountX == 0) {
					animation.paint(g);
				}
			}
			if (screenState == 28) {
				String s = dialog.descriptions[choiceSel];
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
							g.drawImage(backImages[3], 120,
									i9 + i10 * 31 - 3, 17);
							// menuFrames[i] picks a 13 px row of menuTextImage. Column 50 is the
							// highlighted variant and column 0 the plain one.
							GfxUtil.drawAnchored(g, bgImageB, 95, i9
									+ i10 * 31, 50, menuFrames[i10]
									* 13, 49, 13, 20);
						} else {
							g.drawImage(backImages[2], 120,
									i9 + i10 * 31 - 3, 17);
							GfxUtil.drawAnchored(g, bgImageB, 95, i9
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
					int i10 = 240 - panelImage.getWidth() >> 1;
					int i11 = 320 - panelImage.getHeight() >> 1;
					g.drawImage(panelImage, i10, i11, 20);
					for (int i12 = 0; i12 < 2; i12++) {

						// blinkPhase swaps the icon frames (0/60 versus 20/40) so the soft-key
						// icons flash.
						if (blinkPhase) {
							GfxUtil.drawAnchored(g, confirmIcon,
									i10 + 10, i11
											+ panelImage.getHeight() - 10, 0, 0, 20,
									20, 36);
							GfxUtil.drawAnchored(
									g,
									confirmIcon,
									i10
											+ panelImage.getWidth() - 10,
									i11
											+ panelImage.getHeight() - 10, 60,
									0, 20, 20, 40);
						} else {
							GfxUtil.drawAnchored(g, confirmIcon,
									i10 + 10, i11
											+ panelImage.getHeight() - 10, 20, 0, 20,
									20, 36);
							GfxUtil.drawAnchored(
									g,
									confirmIcon,
									i10
											+ panelImage.getWidth() - 10,
									i11
											+ panelImage.getHeight() - 10, 40,
									0, 20, 20, 40);
						}
					}
					g.setColor(0x0);
					g.drawString("是否存档？", 120, 160 - font.getHeight(),
							17);
					g.drawLine(i10 + 10, 162, i10
							+ panelImage.getWidth() - 20, 162);
				} else if (dialogState == 3) {
					int i10 = 240 - panelImage.getWidth() >> 1;
					int i11 = 320 - panelImage.getHeight() >> 1;
					g.drawImage(panelImage, i10, i11, 20);
					for (int i12 = 0; i12 < 2; i12++) {
						if (blinkPhase) {
							GfxUtil.drawAnchored(g, confirmIcon,
									i10 + 10, i11
											+ panelImage.getHeight() - 10, 0, 0, 20,
									20, 36);
							GfxUtil.drawAnchored(
									g,
									confirmIcon,
									i10
											+ panelImage.getWidth() - 10,
									i11
											+ panelImage.getHeight() - 10, 60,
									0, 20, 20, 40);
						} else {
							GfxUtil.drawAnchored(g, confirmIcon,
									i10 + 10, i11
											+ panelImage.getHeight() - 10, 20, 0, 20,
									20, 36);
							GfxUtil.drawAnchored(
									g,
									confirmIcon,
									i10
											+ panelImage.getWidth() - 10,
									i11
											+ panelImage.getHeight() - 10, 40,
									0, 20, 20, 40);
						}
					}
					g.setColor(0x0);
					g.drawString("是否读档？", 120, 160 - font.getHeight(),
							17);
					g.drawLine(i10 + 10, 162, i10
							+ panelImage.getWidth() - 20, 162);
				} else if (dialogState == 4) {
					drawTeam(g, 0, 0);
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
				} else if (dialogState == 12) {
					drawFramedPanel(g, panelImages, 20, 140, 200, 40,
							16639936);
					g.setColor(6573098);
					g.drawString("存档失败", 120, 151, 17);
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
				// Line i scrolls up as cgScrollY grows. It starts at y 260 + 22*i and is clipped
				// above y 260 so the skip prompt stays clear.
				for (int i9 = 0; i9 < creditLines.length; i9++) {
					graphics5.drawString(creditLines[i9],
							120, 260 + i9
									* 22 - cgScrollY, 17);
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
				GfxUtil.drawPanelColored(g, buttonImages, 4331117,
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
				GfxUtil.drawDialogFrame(graphics3, buttonImages,
						buttonImages[4], i14, i11, i12,
						i13);
				if (pendingAction != 127) {
					if (pendingAction != 1 && pendingAction != 4) {
						GfxUtil.resetClip(graphics3);
						graphics3.drawImage(buttonImages[3],
								2, 225, 0);
					} else {
						GfxUtil.resetClip(graphics3);
						graphics3.drawImage(buttonImages[3],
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
				// Transition.play returns whether the intro effect is still running, so
				// showIntro turns false when it finishes.
				if (showIntro) {
					showIntro = Transition.play(graphics3, showIntro, true, is[0],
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
				// White on odd actionTimer and black on even ones, so the screen flashes while
				// exit is pending.
				if (actionTimer % 2 == 0) {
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


    public final void drawTeam(Graphics g, int px, int py) {
        int cx = px + 50;      // icon x
        int cy = py + 95;      // row 1 y
        int sep = 42;          // row spacing

        // Members already in the party are labelled as fighting, and the others as standing by.
        for (int i = 0; i < this.gameState.activeIds.length; i++) {
            if (this.indexOfUnit(this.gameState.activeIds[i]) != -1) {
                drawRoleRow(g, cx, cy + i * sep, i, this.gameState.activeIds[i + 0], new StringBuffer().append("战斗").toString());
            } else {
                drawRoleRow(g, cx, cy + i * sep, i, this.gameState.activeIds[i + 0], new StringBuffer().append("待命").toString());
            }
        }

        int barW, barH, barSrcY;

        if (this.teamState == 1) {
            if (this.animFrame >= 136) {
                this.animFrame = 136;
            } else {
                this.animFrame += 30;
            }
            // The panel is animX + 40 wide and centred on x 120. At animX 136 it is 176 wide at x
            // 32, matching the fixed panels of states 2 and 10.
            barW = this.animFrame + 40;
            barH = 40;
            barSrcY = 140;
            GfxUtil.resetClip(g);
            drawFramedPanel(g, panelImages, 120 - barW / 2, barSrcY, barW, barH, 16639936);
            g.setColor(6573098);
            g.drawString(new StringBuffer().append("队伍不能超过三人").toString(), 120, barSrcY + 8, 0x11);

        } else if (this.teamState == 2) {
            if (this.animFrame >= 136) {
                this.animFrame = 136;
            } else {
                this.animFrame += 10;
            }
            barW = 176;
            barH = 40;
            barSrcY = 140;
            GfxUtil.resetClip(g);
            drawFramedPanel(g, panelImages, 32, barSrcY, 176, barH, 16639936);
            g.setColor(6573098);
            g.drawString(new StringBuffer().append("主角不能离队").toString(), 120, barSrcY + 8, 0x11);

        } else if (this.teamState == 10) {
            if (this.animFrame >= 136) {
                this.animFrame = 136;
            } else {
                this.animFrame += 10;
            }
            barW = 176;
            barH = 30;
            barSrcY = 145;
            GfxUtil.resetClip(g);
            drawFramedPanel(g, panelImages, 32, barSrcY, 176, barH, 16639936);
            g.setColor(6573098);
            g.drawString(new StringBuffer().append("无法出战").toString(), 120, barSrcY + 5, 0x11);
        }
    }


    private void resetAnimation() {
        this.animFrame = 0;
        this.drawOrderCount = 0;
    }


    // Frame made of corner (0), horizontal edge (1) and vertical edge (2) tiles, 16px each
    private static void drawFramedPanel(Graphics g, Image[] tiles, int x, int y, int width, int height, int fillColor) {
        // The clamped frameW and frameH set only the tile layout; the fill below still uses the
        // raw width and height. With a width of 176, edge tiles go at x+16..x+160 and the right
        // corners at x+160.
        int frameW = width;
        int frameH = height;
        if (width < 32) {
            frameW = 32;
        } else if (width > 240) {
            frameW = 240;
        }
        if (height <= 32) {
            frameH = 32;
        } else if (height > 320) {
            frameH = 320;
        }
        g.setColor(16639936);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        for (int k = 1; k < frameW / 16; k++) {
            g.drawImage(tiles[1], x + k * 16, y, 0);
            if (frameH == 16) {
                GfxUtil.drawImageTransformed(g, tiles[1], (byte) 1, x + k * 16, y + 8);
            } else {
                GfxUtil.drawImageTransformed(g, tiles[1], (byte) 1, x + k * 16, y + frameH - 16);
            }
        }
        for (int k = 1; k < frameH / 16; k++) {
            g.drawImage(tiles[2], x, y + (k << 4), 20);
            GfxUtil.drawImageTransformed(g, tiles[2], (byte) 2, x + frameW - 16, y + (k << 4));
        }
        // Corners are drawn after the edges so they cover the ends of the edge tiles.
        g.drawImage(tiles[0], x, y, 20);
        GfxUtil.drawImageTransformed(g, tiles[0], (byte) 2, x + frameW - 16, y);
        if (frameH == 16) {
            GfxUtil.drawImageTransformed(g, tiles[0], (byte) 1, x, y + 8);
            GfxUtil.drawImageTransformed(g, tiles[0], (byte) 3, x + frameW - 16, y + 8);
            return;
        }
        GfxUtil.drawImageTransformed(g, tiles[0], (byte) 1, x, y + frameH - 16);
        GfxUtil.drawImageTransformed(g, tiles[0], (byte) 3, x + frameW - 16, y + frameH - 16);
    }


    public final void update() {
        switch (this.teamState) {
            case 0:
                // keyReset runs before each action so one press is handled only once.
                if (keyUp) {
                    clearKeyStates();
                    this.cursor--;
                    if (this.cursor < 0) {
                        this.cursor = 0;
                    }
                    // Moving the cursor restarts the panel animation.
                    resetAnimation();
                }

                if (keyDown) {
                    clearKeyStates();
                    this.cursor++;
                    if (this.cursor > this.gameState.activeIds.length - 1) {
                        this.cursor = this.gameState.activeIds.length - 1;
                    }
                    resetAnimation();
                }

                // A negative party slot means the slot is empty. Choosing a member outside the
                // party fills the first empty slot, unless three or more slots are already taken
                // (state 1). Choosing the member at cursor 1 while cgIndex is 18 gives state 10.
                // Choosing a member inside the party clears its slot, but slot 0 is never cleared
                // (state 2).
                if (keySelect || keyFire) {
                    clearKeyStates();
                    int result = -1;
                    int visibleCount = 0;

                    int pos = -1;
                    if (this.indexOfUnit(this.gameState.activeIds[this.cursor]) != -1) {
                        pos = this.indexOfUnit(this.gameState.activeIds[this.cursor]);
                    }

                    for (int i = 0; i < this.gameState.slotIds.length; i++) {
                        if (this.gameState.slotIds[i] >= 0) {
                            visibleCount++;
                        }
                    }

                    if (pos == -1) {
                        if (visibleCount >= 3) {
                            result = 1;
                        } else {
                            if (this.cursor == 1 && this.cgIndex == 18) {
                                result = 10;
                            } else {
                                for (int j = 0; j < this.gameState.slotIds.length; j++) {
                                    if (this.gameState.slotIds[j] < 0) {
                                        this.gameState.slotIds[j] = this.gameState.activeIds[this.cursor];
                                        result = 0;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        if (pos == 0) {
                            result = 2;
                        } else {
                            this.gameState.slotIds[pos] = -1;
                            result = 0;
                        }
                    }
                    this.teamState = result;
                }

                // Setting dialogState to 0 leaves the team screen; this returns before any other
                // handling.
                if (keyBack) {
                    clearKeyStates();
                    this.dialogState = 0;
                    return;
                }
                break;
            // Message states 1, 2 and 10 wait for select or fire and then go back to browsing
            // (state 0).
            case 1:
            case 2:
                if (keySelect || keyFire) {
                    clearKeyStates();
                    this.teamState = 0;
                    return;
                }
                break;
            case 10:
                if (keySelect || keyFire) {
                    clearKeyStates();
                    this.teamState = 0;
                    return;
                }
                break;
        }
    }


    /**
     * Returns the first party slot holding unitId, or -1 if it is in none.
     */
    private int indexOfUnit(int unitId) {
        for (int i = 0; i < this.gameState.slotIds.length; i++) {
            if (this.gameState.slotIds[i] == unitId) {
                return i;
            }
        }
        return -1;
    }


    private void drawHelp(Graphics g) {
        int screenW = 240;
        int screenH = 320;
        int lineH = 22;
        int topY = 32;

        g.setColor(0);
        g.fillRect(0, 0, screenW, screenH);
        drawBackground(g, 0, 0, screenW, screenH, 16098334);

        g.setColor(2820611);
        g.drawString("帮助", 120, 10, 0x11);

        int itemsPerPage = this.pageSize;

        if (this.labels != null) {
            // Full pages number labels.length / itemsPerPage, and only the page after them shows
            // the remainder. With 7 labels and 3 per page, pages 0 and 1 show 3 labels each and
            // page 2 shows only index 6. itemsPerPage must be non-zero or this integer division
            // throws ArithmeticException.
            if (this.helpPageIndex < this.labels.length / itemsPerPage) {
                for (int k = 0 + this.helpPageIndex * itemsPerPage; k < 0 + this.helpPageIndex * itemsPerPage + itemsPerPage; k++) {
                    // Rows are 22px apart, starting at y 32 for the first label on the page.
                    g.drawString(this.labels[k], 120, topY + (k - this.helpPageIndex * itemsPerPage) * lineH, 0x11);
                }
            } else {
                for (int k = 0 + this.helpPageIndex * itemsPerPage; k < 0 + this.helpPageIndex * itemsPerPage + this.labels.length % itemsPerPage; k++) {
                    g.drawString(this.labels[k], 120, topY + (k - this.helpPageIndex * itemsPerPage) * lineH, 0x11);
                }
            }
        }

        if (this.hasHelpPages) {
            g.setColor(0xFFFFFF);
            g.drawString("翻页", 3, 296, 0);
        }
    }


    public static final void drawFade(Graphics g, int rgb, int x, int startY, int width, int height) {
        int lineWidth = 240;
        int[] rgbLine = new int[lineWidth << 2];

        for (int k = 0; k < lineWidth; k++) {
            // alpha is 255 - fadeAlpha
            int argb = rgb | ((128 - (-127 + fadeAlpha)) << 24);
            rgbLine[k] = argb;
            rgbLine[k] = argb;
            rgbLine[k] = argb;
            rgbLine[k] = argb;
        }
        // Each pass draws a single 240-pixel row at y from the same buffer at offset 0, so every
        // row of the band is identical.
        for (int y = startY; y < startY + height; y++) {
            int lineHeight = startY + height - (y - startY);
            g.drawRGB(rgbLine, 0, 240, 0, y, 240, lineHeight > 1 ? 1 : lineHeight, true);
        }
    }


    private void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(11910600);
        g.fillRect(0, 280, 240, 3);
        g.setColor(27903);
        // loadProgress runs over 0..10, and multiplying before dividing keeps the width exact: a
        // progress of 5 gives 120px.
        g.fillRect(0, 280, 240 * saveBaseX / 10, 2);
        g.setColor(17827);
        g.fillRect(0, 282, 240 * saveBaseX / 10, 1);
        g.setColor(-1);
        g.drawString("加载中", 120, 10, 17);
        // On the first frame the tip is only chosen and wrapped to 160px, and the method returns
        // early. The tip text is drawn from the second frame on.
        if (this.creditEntries == null) {
            // pick a random tip and wrap it on the first frame
            int index = Math.abs(GfxUtil.randomInt(0, GameData.petTips.length - 1));
            this.creditEntries = GfxUtil.wrapText(GameData.petTips[index], 160);
            return;
        }
        g.setFont(font);
        g.setColor(16777215);
        g.setClip(0, 0, 240, 320);
        g.drawString("小提示：", 120, 160, 17);
        for (int i = 0; i < this.creditEntries.length; i++) {
            g.drawString(this.creditEntries[i], 120, 190 + i * 22, 17);
        }
    }


    private void clearImages() {
        backImages = null;
        bgImageB = null;
        bgImageA = null;
    }


    private void resetScene2() {
        clearImages();
        characterSprite = null;
    }


    // Types 32-35 share /say/32.say; types below 5 wrap to a narrower width.
    private void loadScene(int sceneType, int sceneIndex, int animation) {
        // A request made while a dialog is already showing (scene 10) is ignored, so the lines in
        // progress are not replaced.
        if (screenState != 10) {
            this.isBattleActive = true;
            this.charProgress = new int[2];
            this.charProgress[0] = 0;
            this.charProgress[1] = 0;
            clearImages();
            // The twelve panel images /ui/k0 to /ui/k11 are static and loaded only once.
            // clearImages does not release them.
            if (panelImages == null) {
                panelImages = new Image[12];
                for (int i = 0; i < panelImages.length; i++) {
                    panelImages[i] = GfxUtil.loadImage("/ui/k" + i + ".png");
                }
            }
            this.dialogLines = null;
            this.pendingAction = sceneType;
            if (this.pendingAction == 1) {
                this.characterSprite = new SpriteData("/spr/ep/jybq.sprite", "/spr/ep/jybq.png");
            } else if (this.pendingAction == 4) {
                this.characterSprite = new SpriteData("/spr/ep/yrbq.sprite", "/spr/ep/yrbq.png");
            } else if (this.pendingAction == 2) {
                this.characterSprite = new SpriteData("/spr/ep/sljbq.sprite", "/spr/ep/sljbq.png");
            } else if (this.pendingAction == 3) {
                this.characterSprite = new SpriteData("/spr/ep/myrbq.sprite", "/spr/ep/myrbq.png");
            } else {
                this.characterSprite = null;
            }
            // Only these four types get a non-null portrait, so setAnimation must stay limited to
            // them.
            if (this.pendingAction == 1 || this.pendingAction == 4 || this.pendingAction == 2 || this.pendingAction == 3) {
                this.characterSprite.setAnimation(animation);
            }

            // Types 32-35 all read /say/32.say at entry sceneType - 32, and sceneIndex is ignored
            // for them.
            if (sceneType >= 32 && sceneType <= 35) {
                this.dialogLines = GfxUtil.wrapText(GfxUtil.readResourceString("/say/" + 32 + ".say", sceneType - 32), 192);
            } else if (sceneType < 5) {
                this.dialogLines = GfxUtil.wrapText(GfxUtil.readResourceString("/say/" + sceneType + ".say", sceneIndex), 122);
            } else {
                this.dialogLines = GfxUtil.wrapText(GfxUtil.readResourceString("/say/" + sceneType + ".say", sceneIndex), 192);
            }
            // The reveal restarts from the first line, and paused stays true while scene 10 shows
            // the dialog.
            frameCount = 0;
            this.bgOffset = 0;
            paused = true;
            setScene(10);
        }
    }


    private void advanceText() {
        try {
            if (this.characterSprite != null) {
                this.characterSprite.update();
            }
            // charProgress[0] counts shown characters of line lineIndex, and charProgress[1]
            // counts those of line lineIndex + 1. Each grows by one per call.
            if ((this.charProgress[0] < this.dialogLines[this.bgOffset].length())) {
                this.charProgress[0]++;
            } else {
                this.charProgress[0] = this.dialogLines[this.bgOffset].length();
                // The second line starts revealing only after the first is complete, so the two
                // lines type out in order.
                if ((this.dialogLines.length > this.bgOffset + 1) && (this.charProgress[0] == this.dialogLines[this.bgOffset].length())) {
                    if (this.charProgress[1] < this.dialogLines[this.bgOffset + 1].length()) {
                        this.charProgress[1]++;
                    } else {
                        this.charProgress[1] = this.dialogLines[this.bgOffset + 1].length();
                    }
                }
            }
            // This is the last page once lineIndex + 1 reaches length - 1. With 5 lines, pages
            // start at 0, 2 and 4, and only 4 satisfies 5 >= 4. With 4 lines, page 2 is the last.
            if ((this.bgOffset + 1) >= this.dialogLines.length - 1) {
                if ((!keySelect) && (!keyFire)) {
                    return;
                }
                clearKeyStates();
                // A press while either visible line is still revealing only completes the reveal.
                // The dialog closes only on a press after both lines are fully shown.
                if ((this.charProgress[0] >= this.dialogLines[this.bgOffset].length()) && ((this.dialogLines.length <= this.bgOffset + 1) || (this.charProgress[1] >= this.dialogLines[(this.bgOffset + 1)].length()))) {
                    frameCount = 0;
                    this.bgOffset = 0;
                    this.charProgress[0] = 0;
                    this.charProgress[1] = 0;
                    // Closing the dialog drops the portrait and cached images, and un-stuns every
                    // sprite up to spriteCount.
                    resetScene2();
                    for (int i = 0; i < this.spriteCount; i++) {
                        if (this.sprites[i] != null) {
                            this.sprites[i].stunned = false;
                        }
                    }
                    this.isBattleActive = false;
                    if (this.autoAdvance) {
                        // A type 1 dialog whose current step has 117 in column 2 skips one extra
                        // step when party[0] is active. Otherwise the event moves on by one step.
                        if ((this.pendingAction == 1) && (this.activeSteps[this.eventIndex][2] == 117)) {
                            if (this.chapterScripts[0].finished) {
                                this.eventIndex += 2;
                            } else {
                                this.eventIndex += 1;
                            }
                        } else {
                            this.eventIndex += 1;
                        }
                    }
                    // Type 32 returns to scene 42, types 33-35 return to scene 30, and every other
                    // type returns to scene 11.
                    if (this.pendingAction == 32) {
                        setScene(42);
                    } else if ((this.pendingAction == 33) || (this.pendingAction == 34) || (this.pendingAction == 35)) {
                        setScene(30);
                    } else {
                        setScene(11);
                    }
                } else {
                    this.charProgress[0] = this.dialogLines[this.bgOffset].length();
                    if (this.dialogLines.length <= this.bgOffset + 1) {
                        return;
                    }
                    this.charProgress[1] = (this.dialogLines[(this.bgOffset + 1)].length());
                }
            } else {
                if ((!keySelect) && (!keyFire)) {
                    return;
                }
                clearKeyStates();
                // Here a press turns the page two lines on only after both lines are complete.
                // Otherwise it jumps both counters to full length.
                if ((this.charProgress[0] >= this.dialogLines[this.bgOffset].length()) && ((this.dialogLines.length <= this.bgOffset + 1) || (this.charProgress[1] >= this.dialogLines[(this.bgOffset + 1)].length()))) {
                    this.bgOffset += 2;
                    this.charProgress[0] = 0;
                    this.charProgress[1] = 0;
                } else {
                    this.charProgress[0] = this.dialogLines[this.bgOffset].length();
                    if (this.dialogLines.length <= this.bgOffset + 1) {
                        return;
                    }
                    this.charProgress[1] = (this.dialogLines[(this.bgOffset + 1)].length());
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }


    public final void setScreen(int nextState) {
        currentMode = nextState;
        repaint();
        // serviceRepaints blocks until the new screenState has been painted, and only then are the
        // frame counter and state reset.
        serviceRepaints();
        frameCount = 0;
        saveBaseX = 0;
        switch (nextState) {
            case 0:
                return;
            case 1:
                saveBaseX = 0;
                return;
            case 2:
                this.cgPage = 0;
                this.cgScrollY = 0;
                this.helpScreen = null;
                fadeAlpha = 0;
                screenState = 4;
                this.labels = null;
                this.labels2 = null;
                repaint();
                serviceRepaints();
                this.dragStartX = 0;
                this.dragStartY = 0;
                saveBaseX = 0;
                this.spriteCount = 0;
                sceneCounter = 0;
                clearEntities();
                this.player = null;
                clearImageCache();
                clearStatics();
                return;
            case 3:
                this.creditEntries = null;
                this.cursor2 = 0;
                checkSavedGame();
                screenState = 4;
                return;
            case 5:
                this.creditLines = null;
                saveBaseX = 0;
                this.player = null;
                this.spriteCount = 0;
                sceneCounter = 0;
                clearImageCache();
                clearStatics();
                repaint();
                serviceRepaints();
                return;
            case 6:
                this.creditEntries = null;
                screenState = 0;
                return;
            case 7:
                this.helpScreen = null;
                screenState = 0;
                this.cgTextImage = null;
                this.labels = null;
                this.labels2 = null;
                this.creditLines = null;
                saveBaseX = 0;
                this.player = null;
                this.spriteCount = 0;
                sceneCounter = 0;
                clearEntities();
                clearImageCache();
                clearStatics();
                repaint();
                serviceRepaints();
                return;
            case 8:
                this.creditEntries = null;
                setScene(11);
                return;
            case 43:
                this.cgTextImage = null;
                screenState = 0;
                this.creditLines = null;
                saveBaseX = 0;
                this.player = null;
                this.spriteCount = 0;
                sceneCounter = 0;
                clearImageCache();
                clearStatics();
                repaint();
                serviceRepaints();
                return;
            case 44:
                this.creditEntries = null;
                this.cgScrollY = 0;
                screenState = 0;
                return;
            case 45:
                this.labels = null;
                this.labels2 = null;
                this.creditLines = null;
                this.player = null;
                this.spriteCount = 0;
                sceneCounter = 0;
                clearImageCache();
                clearStatics();
                // Every sprite slot is nulled here, not just the first spriteCount of them.
                for (int i = 0; i < this.sprites.length; i++) {
                    this.sprites[i] = null;
                }
                this.spriteCount = 0;
                repaint();
                serviceRepaints();
                return;
            case 46:
                this.creditEntries = null;
                setScene(11);
                return;
            // After the ending text the game goes back to the title, as a lost battle does.
            case 48:
                setScreen(2);
                return;
            default:
                return;
        }
    }


    private void nextCgPage() {
        this.cgScrollY = 0;
        // cgPage is incremented before indexing, so pages 0-2 show storyTexts[1] to storyTexts[3].
        // Index 0 is never read here.
        if (this.cgPage == 0) {
            this.cgPage++;
            this.bannerImage = GfxUtil.loadImage("/cg/cg1.png");
            this.creditLines = GfxUtil.wrapText(GameData.storyTexts[this.cgPage], 208);
            // The text image is 22 pixels per wrapped line. For example, 7 lines give 240 x 154,
            // and the 240 x 320 fill is clipped to that.
            this.cgTextImage = Image.createImage(240, this.creditLines.length * 22);
            Graphics graphics = this.cgTextImage.getGraphics();
            graphics.setFont(font);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(5331138);
            for (int i = 0; i < this.creditLines.length; i++) {
                // Anchor 17 is HCENTER | TOP, so each line is centred on x = 120.
                graphics.drawString(this.creditLines[i], 120, 0 + (i * 22), 17);
            }
        } else if (this.cgPage == 1) {
            this.cgPage++;
            this.cgOverlay = GfxUtil.loadImage("/cg/3.png");
            this.bannerImage = GfxUtil.loadImage("/cg/cg2.png");
            this.creditLines = GfxUtil.wrapText(GameData.storyTexts[this.cgPage], 208);
            this.cgTextImage = Image.createImage(240, this.creditLines.length * 22);
            Graphics graphics = this.cgTextImage.getGraphics();
            graphics.setFont(font);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(5331138);
            for (int i = 0; i < this.creditLines.length; i++) {
                graphics.drawString(this.creditLines[i], 120, 0 + (i * 22), 17);
            }
        } else if (this.cgPage == 2) {
            this.cgPage++;
            this.bannerImage = GfxUtil.loadImage("/cg/cg3.png");
            this.creditLines = GfxUtil.wrapText(GameData.storyTexts[this.cgPage], 208);
            this.cgTextImage = Image.createImage(240, this.creditLines.length * 22);
            Graphics graphics = this.cgTextImage.getGraphics();
            graphics.setFont(font);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(5331138);
            for (int i = 0; i < this.creditLines.length; i++) {
                graphics.drawString(this.creditLines[i], 120, 0 + (i * 22), 17);
            }
        } else if (this.cgPage == 3) {
            enterMap(0, 5, 5);
            loadCartoonData(this.cgIndex);
        }
    }


    //填充背景实现
    private static void drawInfoBox(Graphics g, int x, int y, int row, int column) {
        int v = row;
        int v1 = column;
        // The tile extent is clamped to 32-240 wide and 32-320 tall, so the border never exceeds
        // the 240 x 320 screen.
        if (row < 32) {
            v = 32;
        } else if (row > 240) {
            v = 240;
        }

        if (column <= 32) {
            v1 = 32;
        } else if (column > 320) {
            v1 = 320;
        }

        g.setColor(4331117);
        g.fillRect(x + 1, y + 1, row - 2, column - 2);

        int v3 = 0;
        // Edges are tiled in 16-pixel steps, and v / 16 truncates. A width of 100 gives 6 tiles
        // covering 96 pixels.
        for (int i = x; v3 < v / 16; i += 16) {
            g.drawImage(backgrounds[1], i, y, 0);
            GfxUtil.drawImageTransformed(g, backgrounds[1], (byte) 1, i, y + v1 - 16);
            ++v3;
        }

        v3 = 0;
        for (int i = y; v3 < v1 / 16; i += 16) {
            g.drawImage(backgrounds[2], x, i, Graphics.TOP | Graphics.LEFT);
            GfxUtil.drawImageTransformed(g, backgrounds[2], (byte) 2, x + v - 16, i);
            ++v3;
        }

        // Corners go on last, over the edge tiles. The right and bottom corners sit 16 pixels in
        // from the clamped extent, using transforms 2, 1 and 3 of the same tile.
        g.drawImage(backgrounds[0], x, y, 0);
        GfxUtil.drawImageTransformed(g, backgrounds[0], (byte) 2, x + v - 16, y);
        GfxUtil.drawImageTransformed(g, backgrounds[0], (byte) 1, x, y + v1 - 16);
        GfxUtil.drawImageTransformed(g, backgrounds[0], (byte) 3, x + v - 16, y + v1 - 16);
    }


    /**
     * The border always covers the full 240 x 320 screen. There are 15 tiles of 16 across and 20
     * down, with the right column at 224 (240 - 16) and the bottom row at 304 (320 - 16).
     */
    private static void drawBackground(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);

        for (int i = 0; i < 15; ++i) {
            g.drawImage(backgrounds[1], 0 + i * 16, 0, 0);
            GfxUtil.drawImageTransformed(g, backgrounds[1], (byte) 1, 0 + i * 16, 304);
        }

        for (int i = 0; i < 20; ++i) {
            g.drawImage(backgrounds[2], 0, 0 + (i << 4), Graphics.TOP | Graphics.LEFT);
            GfxUtil.drawImageTransformed(g, backgrounds[2], (byte) 2, 224, 0 + (i << 4));
        }

        g.drawImage(backgrounds[0], 0, 0, 0);
        GfxUtil.drawImageTransformed(g, backgrounds[0], (byte) 2, 224, 0);
        GfxUtil.drawImageTransformed(g, backgrounds[0], (byte) 1, 0, 304);
        GfxUtil.drawImageTransformed(g, backgrounds[0], (byte) 3, 224, 304);
    }


    protected final void hideNotify() {
        this.dialogOpen2 = true;
        // resumeOnShow records that the loop was running when the canvas was hidden. running is
        // then cleared whether or not the loop had been running.
        if (this.fightStarted) {
            this.pendingDialog = true;
        }
        this.fightStarted = false;
    }


    protected final void showNotify() {
    }


	private void updateGame() {
		// Per-frame update: sprite movement and AI, the scripted event steps, and the walk to a target tile.
		try {
			int ny;

			if(exitRequested)
			{
				// The screen changes exactly once, on the 11th consecutive frame with
				// exitRequested set; later frames keep counting but never equal 11 again. Clearing
				// exitRequested resets the count.
				actionTimer ++;
				if(actionTimer == 11)
				{
					setScreen(45);
				}
			}
			else
			{
				actionTimer=0;
			}	

			// Only entries that are non-null and active are advanced.
			for (int i = 0; i < sceneCounter; i++) {
				SpriteEntity spriteEntity = this.effects[i];
				if (spriteEntity != null && spriteEntity.active) {
					spriteEntity.sprite.update();
				} 
			} 

			// Sort the visible sprites by their y position for drawing.
			this.swapTemp = 0;
			this.drawOrderCount = 0;
			// Both arrays are rebuilt each frame at spriteCount length; only the first
			// drawOrderCount entries are meaningful.
			this.drawOrder = new int[this.spriteCount];
			this.visibleKeys = new int[this.spriteCount];
			for (int i = 0; i < this.visibleKeys.length; i++) {
				if (isOnScreen(this.sprites[i])) {
					this.visibleKeys[this.drawOrderCount] = this.sprites[i].posY;
					this.drawOrder[this.drawOrderCount] = i;
					this.drawOrderCount++;
				} 
			} 
			// Exchange sort on posY that swaps key and sprite index together, leaving drawOrder in
			// ascending posY. Equal keys may not keep their original order.
			for (int j = 0; j < this.drawOrderCount; j++) {
				for (int k = j + 1; k < this.drawOrderCount; k++) {
					if (this.visibleKeys[j] > this.visibleKeys[k]) {
						this.swapTemp = this.visibleKeys[j];
						this.visibleKeys[j] = this.visibleKeys[k];
						this.visibleKeys[k] = this.swapTemp;
						this.swapTemp = this.drawOrder[j];
						this.drawOrder[j] = this.drawOrder[k];
						this.drawOrder[k] = this.swapTemp;
					}
				}
			}

			for (int k = 0; k < this.spriteCount; k++) {
				if (this.sprites[k] != null) {
					if (this.sprites[k].active) {
						
						// Moving sprites are left to the scripted-scene loop below, which updates
						// every active sprite.
						if (!this.sprites[k].moving)
							this.sprites[k].update();
							
							
						// burning marks a scripted move: moveY is the direction (0 and 1 change
						// posY by -4 and +4, 2 and 3 change posX by -4 and +4), offsetX/offsetY
						// the start point and moveX the distance. The distance is tested before
						// moving, so a move of 32 from y 100 takes eight steps to y 68 and ends on
						// the ninth frame.
						if (this.sprites[k].burning) {
							if (!this.sprites[k].poisoned) {
								if (this.sprites[k].moveY == 0)
									if (Math.abs(this.sprites[k].posY - this.sprites[k].offsetY) >= this.sprites[k].moveX) {
										this.sprites[k].burning = false;
										// Ending any scripted move clears the shared static paused
										// flag, whichever sprite set it.
										paused = false;
										this.sprites[k].offsetX = 0;
										this.sprites[k].offsetY = 0;
										this.sprites[k].moveX = 0;
										if (!this.menuOpen) {
											this.sprites[k].setAction(Actor.STATE_ATTACK);
										}
									} else {
										this.sprites[k].posY -= 4;
										if (!this.menuOpen)
											this.sprites[k].setAction(0);
										// While the sprite is attacking, the hero is passed the
										// same direction on each step.
										if (this.sprites[k].attacking)
											applySpriteState(this.player, 0);
									}  
								if (this.sprites[k].moveY == 1) {

									if (Math.abs(this.sprites[k].posY - this.sprites[k].offsetY) >= this.sprites[k].moveX) {
										this.sprites[k].burning = false;
										paused = false;
										this.sprites[k].offsetX = 0;
										this.sprites[k].offsetY = 0;
										this.sprites[k].moveX = 0;
										if (!this.menuOpen) {
											this.sprites[k].setAction(Actor.STATE_HURT);
										}
									} else {

										this.sprites[k].posY += 4;
										if (!this.menuOpen) {
											this.sprites[k].setAction(Actor.DIR_DOWN);

										}
										if (this.sprites[k].attacking)
										
											applySpriteState(this.player, 1);
									}
								}
								if (this.sprites[k].moveY == 2)
									if (Math.abs(this.sprites[k].posX - this.sprites[k].offsetX) >= this.sprites[k].moveX) {
										this.sprites[k].burning = false;
										paused = false;
										this.sprites[k].offsetX = 0;
										this.sprites[k].offsetY = 0;
										this.sprites[k].moveX = 0;
										if (!this.menuOpen) {
											this.sprites[k].setAction(Actor.STATE_DEAD);
										}
									} else {
										this.sprites[k].posX -= 4;
										if (!this.menuOpen)
											this.sprites[k].setAction(Actor.DIR_LEFT);
										if (this.sprites[k].attacking)
											applySpriteState(this.player, 2);
									} 
								if (this.sprites[k].moveY == 3)
									if (Math.abs(this.sprites[k].posX - this.sprites[k].offsetX) >= this.sprites[k].moveX) {
										this.sprites[k].burning = false;
										paused = false;
										this.sprites[k].offsetX = 0;
										this.sprites[k].offsetY = 0;
										this.sprites[k].moveX = 0;
										if (!this.menuOpen) {
											this.sprites[k].setAction(Actor.STATE_IDLE);
										}
									} else {
										this.sprites[k].posX += 4;
										if (!this.menuOpen)
											this.sprites[k].setAction(Actor.DIR_RIGHT);
										if (this.sprites[k].attacking)
											applySpriteState(this.player, 3);
									}  
							}
							else {
								// A poisoned sprite moves the same way but its action is not
								// changed.
								if (this.sprites[k].moveY == 0)
									if (Math.abs(this.sprites[k].posY - this.sprites[k].offsetY) >= this.sprites[k].moveX) {
										this.sprites[k].burning = false;
										paused = false;
										this.sprites[k].offsetX = 0;
										this.sprites[k].offsetY = 0;
										this.sprites[k].moveX = 0;
									} else {
										this.sprites[k].posY -= 4;
										if (this.sprites[k].attacking)
											applySpriteState(this.player, 0);
									}  
								if (this.sprites[k].moveY == 1) {

									if (Math.abs(this.sprites[k].posY - this.sprites[k].offsetY) >= this.sprites[k].moveX) {
										this.sprites[k].burning = false;
										paused = false;
										this.sprites[k].offsetX = 0;
										this.sprites[k].offsetY = 0;
										this.sprites[k].moveX = 0;
									} else {

										this.sprites[k].posY += 4;
										if (this.sprites[k].attacking)
										
											applySpriteState(this.player, 1);
									}
								}
								if (this.sprites[k].moveY == 2)
									if (Math.abs(this.sprites[k].posX - this.sprites[k].offsetX) >= this.sprites[k].moveX) {
										this.sprites[k].burning = false;
										paused = false;
										this.sprites[k].offsetX = 0;
										this.sprites[k].offsetY = 0;
										this.sprites[k].moveX = 0;
									} else {
										this.sprites[k].posX -= 4;
										if (this.sprites[k].attacking)
											applySpriteState(this.player, 2);
									} 
								if (this.sprites[k].moveY == 3)
									if (Math.abs(this.sprites[k].posX - this.sprites[k].offsetX) >= this.sprites[k].moveX) {
										this.sprites[k].burning = false;
										paused = false;
										this.sprites[k].offsetX = 0;
										this.sprites[k].offsetY = 0;
										this.sprites[k].moveX = 0;
									} else {
										this.sprites[k].posX += 4;
										if (this.sprites[k].attacking)
											applySpriteState(this.player, 3);
									}  
								}
							} 
						if (this.mapId == 0) {
							// On map 0 kinds 69 and 70 cross the screen in turn at 6 pixels a
							// frame, and patrolLeft selects which one moves. When the mover leaves
							// the 0..400 range it goes back to its starting edge and the next
							// mover is picked at random, so the same one may go again.
							if (this.sprites[k].kind == 69 && this.patrolLeft) {
								this.sprites[k].posX -= 6;
								if (this.sprites[k].posX < 0) {
									this.patrolLeft = (GfxUtil.randomInt(0, 1) == 0);
									this.sprites[k].posX = 400;
								} 
							}
							if (this.sprites[k].kind == 70 && !this.patrolLeft) {
								this.sprites[k].posX += 6;
								if (this.sprites[k].posX > 400) {
									this.patrolLeft = (GfxUtil.randomInt(0, 1) == 0);
									this.sprites[k].posX = -62;
								} 
							}

						}
						
						// On map 4 kind 100 paces between x 112 and 400 at 3 pixels a frame,
						// turning by switching between actions 2 and 3.
						if (this.mapId == 4 && this.sprites[k].kind == 100) {
							if (this.sprites[k].actionId == 2) {
								this.sprites[k].posX -= 3;
								if (this.sprites[k].posX < 112)
									this.sprites[k].setAction(3);
							}
							if (this.sprites[k].actionId == 3) {
								this.sprites[k].posX += 3;
								if (this.sprites[k].posX > 400)
									this.sprites[k].setAction(2);
							}
						}
			
					}
					// Kind-60 sprites are handled even while inactive: an active one can be caught
					// by touching the hero, and an inactive one counts frames until it returns.
					// The whole block is frozen while an exit is pending or a scripted scene runs,
					// so neither the chase nor the return timer moves then.
					if(this.sprites[k].kind == 60 && !exitRequested&& !autoAdvance) {
					    Actor actor = this.sprites[k];
					    
					    int hx = actor.posX - player.posX;
					    int hy = actor.posY - player.posY;
					    int distSq = hx * hx + hy * hy;

					   if(actor.kind == 60)
					   {
					    
					    if(actor.active)
					    {
					    	
						    // The point tested is the hero's position minus half its hitbox. A
						    // catch records the sprite, hides it, starts the exit countdown and
						    // saves the hero, all in the same frame.
						    if(actor.collidesWith( player.posX - (player.hitboxW >> 1), player.posY - (player.hitboxH >> 1),player,0) && !this.blocked) {
						    
						     
						    	int chnIdag =  actor.stepX;
						    	int ladvs = actor.frameIndex;
						    	
						    // pendingCartoon grows by exactly one row per catch: the rows are
						    // copied out and back into an array one longer. A row is appended
						    // without checking for an existing row with the same id.
						    if(this.pendingCartoon == null)
						    {
						    	this.pendingCartoon = new int[1][2];
						    	pendingCartoon[0][0] = chnIdag;
						    	pendingCartoon[0][1] = ladvs;
						    	
						    }
						    else
						    {
						    	
						    	int len = pendingCartoon.length;
						    	
						    	int it[][] = new int[len][2];
						    	
						    	for(int i = 0;i < it.length;i++)
						    	{
						    		System.arraycopy(pendingCartoon[i], 0, it[i], 0, 2);
						    	}
						    	
						  
						    	this.pendingCartoon = null;
						    	
						    	this.pendingCartoon = new int[len + 1][2];
						    	
						    	for(int i = 0;i < it.length;i++)
						    	{
						    		System.arraycopy(it[i], 0, pendingCartoon[i], 0, 2);
						    	}
						    	
						    	
						    	this.pendingCartoon[len][0] = chnIdag;
						    	this.pendingCartoon[len][1] = ladvs;
						    	
						    }
						    	
						    	actor.active = false;
						        this.exitRequested = true;
						       
						        this.saveHeroState();

						    }
						    // Within 50 pixels (distance squared under 2500) the sprite chases the
						    // hero at 5 pixels a step, moving only if the next position is free.
						    if (distSq <  50 * 50 && !this.blocked) {
					
		                        {
		                        	
		                        actor.moveStepX = 5;
		                        actor.moveStepY = 5;
		                        }
				                actor.faceTarget(player);
				                if (isPositionFree(actor)) {
				                    actor.applyHeading();
				                }
						    } else {
						        // wander
						     
						    	actor.moveStepX = 2;
						    	actor.moveStepY = 2;
						    	
						        if(actor.spawnDelay == 2)
						        {
						        	
						        	// The start heading is applied only while frameCount is 1;
						        	// steps 16, 23 and 32 reset frameCount to 0.
						        	if(frameCount == 1)
					        	   	{
						        		
						        		actor.heading= 2;
						            	actor.setAction(2);
					        	   	}
						        	
		        	        		      	        	
				                    if (isPositionFree(actor)) {
				                        actor.applyHeading();
				                    } else {
				                    	
				                    	if (actor.heading == 2) {
				                    		
				                        actor.heading = 3;
				                        actor.setAction(3);
				                    	}
				                    	else if(actor.heading == 3)
				                    	{
				                    		actor.heading = 2;
				                            actor.setAction(2);
				                    	}
				                    }
		                        }
		                        
		           
		                        else if(actor.spawnDelay == 1)
		                        {
		                        	
		                        	if(frameCount == 1)
					        	   	{
						        		
		                        		actor.heading = 0;
						            	actor.setAction(0);
					        	   	}
					        	
		        	        		      	        	
				                    if (isPositionFree(actor)) {
				                        actor.applyHeading();
				                    } else {
				                    	
				                    	if (actor.heading == 0) {
				                    		
				                        actor.heading = 1;
				                        actor.setAction(1);
				                    	} else if(actor.heading == 1)
				                    	{
				                    		actor.heading = 0;
				                            actor.setAction(0);
				                    	}
				                    }
		                        
		                        }   
		                        
		                        // Keep the sprite within 30 pixels of its home position.
		                        if (actor.posX > actor.hitOffsetX+30) {
		                            actor.heading = 2;
		                            actor.setAction(2);
		                        }
		                        if (actor.posX < actor.hitOffsetX-30) {
		                            actor.heading = 3;
		                            actor.setAction(3);
		                        }
		                        if (actor.posY > actor.hitOffsetY+30) {
		                            actor.heading = 0;
		                            actor.setAction(0);
		                        }
		                        if (actor.posY < actor.hitOffsetY-30) {
		                            actor.heading = 1;
		                            actor.setAction(1);
		                        }
		                        
						    }
					    }
					    else
					    {
					    	
					    	
					    	// frameIndex counts frames since the catch, and the first row with the
					    	// same id is kept equal to it.
					    	actor.frameIndex++;
					    	
					    
					    	
					    	int chnIdag =  actor.stepX;
					    	int ladvs = actor.frameIndex;
					    	
					    	if(pendingCartoon != null)
					    	{
					    		
					    		for(int w = 0;w < pendingCartoon.length;w++)
					    		{
					    			if(pendingCartoon[w][0] == chnIdag)
					    			{
					    				pendingCartoon[w][1] = ladvs;
					    				break;
					    			}
					    		}
					    		
				
					    	}
					    	
					    	// A caught sprite comes back at its home position after 300 frames.
					    	if(actor.frameIndex > 300)
					    	{
					    		
					    	  actor.frameIndex = 0;	
					    	  actor.active = true;
					    	  actor.posX = actor.hitOffsetX;
					    	  actor.posY = actor.hitOffsetY;
					    	  
					    	  chnIdag = actor.stepX;
					          
					    	  if(pendingCartoon != null)
					    	  {
					    		  
					    		  int j = 0;
					    		  boolean exists = false;
					    		  
					    		  for(j = 0;j < pendingCartoon.length;j++)
					    		  {
					    			  
					    			  if(pendingCartoon[j][0] == chnIdag)
					    			  {
					    				  exists = true;
					    				  break;
					    			  }
					    			  
					    		  }
					    		  
					    		  // Only the first row with a matching id is removed. Rows before
					    		  // j are copied as they are and rows after it shift down by one,
					    		  // so rows A, B, C with j = 1 become A, C. A list that would
					    		  // become empty is set to null, which makes the next catch start
					    		  // a new one-row array.
					    		  if(exists)
					    		  {
					    			  
					    			  if(pendingCartoon.length == 1)
					    			  {
					    				  
					    				  pendingCartoon = null;
					    				  
					    			  }
					    			  else
					    			  {
					    			  
						    			  
						    			  int it[][] = new int[pendingCartoon.length - 1][2];
						    			  
						    			  for(int i = 0;i < it.length;i++)
						    			  {
						    				  
						    				  if(i < j)
						    				  {
						    					  System.arraycopy(pendingCartoon[i], 0, it[i], 0, 2);
						    				  }
						    				  else if(i >= j)
						    				  {
						    					  System.arraycopy(pendingCartoon[i+1], 0, it[i], 0, 2);
						    				  }
						    			
						    			  }
						    			  
						    		
								    	
						    			  pendingCartoon = null;
						    	    	
						    			  pendingCartoon = new int[it.length][2];
								    	
						    			  for(int i = 0;i < pendingCartoon.length;i++)
						    			  {
						    				System.arraycopy(it[i], 0, pendingCartoon[i], 0, 2);
						    			  }
						    			  
					    			  }
					    		  }
					    	  }
					    	  
					    	}
					    	
					    }
					   }
					}
				} 
			}
			
			// In a scripted scene the arrow keys only turn the hero and scroll the view; triggers,
			// hero movement and encounters run only in the else branch.
			if (this.autoAdvance) {
				if (keyUp) {
					this.player.setDirection((byte) 0);
					paintScroll(0);
				} else if (keyDown) {
					this.player.setDirection((byte) 1);
					paintScroll(1);
				} else if (keyLeft) {
					this.player.setDirection((byte) 2);
					paintScroll(2);
				} else if (keyRight) {
					this.player.setDirection((byte) 3);
					paintScroll(3);
				}
			
				// Only the row at eventIndex runs, and nothing runs while dialogActive is set.
				// Each row is {opcode, arg1, arg2, arg3}. A row that does not advance eventIndex
				// here is executed again every frame until something else does; cases 2 and 3 use
				// dragging2 and timedWaiting so their setup runs once.
				if (!this.dialogActive)
					for (int k = 0; k < this.activeSteps.length; k++) {
						if (this.eventIndex == k) {
							switch (this.activeSteps[k][0]) {
							case 0:
								for (int m = 0; m < this.spriteCount; m++) {
									if (this.sprites[m] != null && this.sprites[m].kind == this.activeSteps[k][1]) {
										this.sprites[m].frozen = true;
										this.sprites[m].setEffect(0);
									}
								}
								loadScene(this.activeSteps[k][1], this.activeSteps[k][2], this.activeSteps[k][3]);
								break;
							case 1:
								setExtraSprite(this.activeSteps[k][1], this.activeSteps[k][2], true);
								break;
							case 2:
								// Walk the hero to the given position, one tile at a time.
								if (!this.dragging2) {
									this.dragging2 = true;
									this.dragTileX = this.activeSteps[k][1] / 16;
									this.dragTileY = this.activeSteps[k][2] / 16;
									if (this.mapId != 0) {
										this.player.moveStepX = 16;
										this.player.moveStepY = 16;
									} else {
										this.player.moveStepX = 4;
										this.player.moveStepY = 4;
									}
									paused = true;
								}
								break;
							case 3:
								// The step advances once secondTick is greater than the stored
								// length, so an argument of 3 advances when secondTick reaches 4.
								if (!this.timerActive) {
									this.timerActive = true;
									this.dialogIndex2 = this.activeSteps[k][1];
									this.secondTick = 0;
								}
								break;
							case 4:
								{
									int width = this.activeSteps[k][1];
									int height = this.activeSteps[k][2];
									// View and hero are reset to the origin and then scrolled; the
									// number of scroll calls is width / moveStepX rounded up, e.g.
									// width 100 with step 16 gives 7. moveStepX and moveStepY must
									// be positive or these loops never end.
									this.cameraY2 = 0;
									this.cameraX = 0;
									this.player.posX = 0;
									this.player.posY = 0;
									this.player.stepY = 0;
									this.player.stepCount = 0;
									this.map.mapDirty = true;
									for (int n = 0; n < width; n += this.player.moveStepX)
										paintScroll(3);
									for (int m = 0; m < height; m += this.player.moveStepY)
										paintScroll(1);
									paused = false;
									this.player.heading = 1;
									if (this.autoAdvance)
										this.eventIndex++;
									break;
								}
							case 5:
								for (int m = 0; m < this.spriteCount; m++) {
									if (this.sprites[m] != null && this.sprites[m].kind == this.activeSteps[k][1]) {
										this.sprites[m].setAction(this.activeSteps[k][2]);
									}
								}
								if (this.autoAdvance)
									this.eventIndex++;
								break;
							case 6:
								{
									this.inCombat = false;
									// Argument -2 selects a reward from
									// chapterScripts[group].entries[entry], laid out as {type, id,
									// amount}; any other value is the index read from ts.say.
									if (this.activeSteps[k][1] != -2) {
										showDialog(GfxUtil.readResourceString("/say/ts.say", this.activeSteps[k][1]));
										break;
									}
									int group = this.activeSteps[k][2];
									int entry = this.activeSteps[k][3];
									if (this.chapterScripts[group].entries[entry][0] == 0) {
										// Type 0 adds money, types 2 and 3 add to the bag, types 1
										// and 5 only show a message, and type 4 shows nothing.
										this.gameState.gold += this.chapterScripts[group].entries[entry][2];
										showDialog("\u5f97\u5230" + this.chapterScripts[group].entries[entry][2] + "\u94b1");
										break;
									}
									if (this.chapterScripts[group].entries[entry][0] == 1) {
										showDialog("\u5f97\u5230" + this.chapterScripts[group].entries[entry][2] + "\u7ecf\u9a8c");
										break;
									}
									if (this.chapterScripts[group].entries[entry][0] == 2) {
										DrugInfo item = new DrugInfo(this.chapterScripts[group].entries[entry][1],
												this.chapterScripts[group].entries[entry][2]);
										this.gameState.database.addItem(item.id, item.count);
										showDialog("\u5f97\u5230" + item.count + "\u4e2a" + item.name);
										break;
									}
									if (this.chapterScripts[group].entries[entry][0] == 3) {
										Equipment equipment = new Equipment(this.chapterScripts[group].entries[entry][1], 0,
												this.chapterScripts[group].entries[entry][2]);
										this.gameState.database.addEquip(equipment.id, 0, equipment.count);
										showDialog("\u5f97\u5230" + equipment.count + "\u4e2a" + equipment.name);
										break;
									}
									if (this.chapterScripts[group].entries[entry][0] != 4
											&& this.chapterScripts[group].entries[entry][0] == 5) {
										// chapterNames is indexed by amount - 1, so the amount
										// here starts at 1.
										showDialog("\u627e\u5230"
												+ this.chapterNames[this.chapterScripts[group].entries[entry][2] - 1]);
									}
									break;
								}
							case 7:
								moveSpritesTo(this.activeSteps[k][1], this.activeSteps[k][2], this.activeSteps[k][3], true);
								break;
							case 8:
								setSpriteFlag(this.activeSteps[k][1], this.activeSteps[k][2]);
								break;
							case 9:
								startWalkTo(this.activeSteps[k][1]);
								break;
							case 10:
								advanceStory(this.activeSteps[k][1]);
								break;
							case 11:
								setSpritePosition(this.activeSteps[k][1], this.activeSteps[k][2], this.activeSteps[k][3]);
								break;
							case 12:
								// dialogActive stops further steps until it is cleared elsewhere;
								// eventArgs keeps the three arguments for that phase.
								if (this.activeSteps[k][1] == 10 || this.activeSteps[k][1] == 16) {
									fadeAlpha = 255;
								}
								if (this.activeSteps[k][1] == 13) {
									fadeAlpha = 0;
								}
								this.dialogActive = true;
								this.eventArgs[0] = this.activeSteps[k][1];
								this.eventArgs[1] = this.activeSteps[k][2];
								this.eventArgs[2] = this.activeSteps[k][3];
								this.effect = null;
								this.autoWalk = false;
								break;
							case 13:
								this.choiceKind = this.activeSteps[k][1];
								this.choiceCursor = 0;
								this.choiceOptions = null;
								this.choiceTitle = null;
								// Kinds other than 0 and 1 open menu 40 with choiceTitle and
								// choiceOptions left null.
								switch (this.choiceKind) {
								case 0:
									this.choiceTitle = "\u9009\u62e9";
									this.choiceOptions = new String[4];
									this.choiceOptions[0] = "\u4e00\u5757\u94b1";
									this.choiceOptions[1] = "\u4e00\u5757\u4e00\u89d2\u94b1";
									this.choiceOptions[2] = "\u4e00\u5757\u4e8c\u89d2\u94b1";
									this.choiceOptions[3] = "\u4e8c\u5757\u94b1";
									break;
								case 1:
									this.choiceTitle = "\u662f\u5426\u5e2e\u9152\u9b3c\u9192\u9152\uff1f";
									this.choiceOptions = new String[2];
									this.choiceOptions[0] = "\u662f";
									this.choiceOptions[1] = "\u5426";
									break;
								default:
									break;
								}
								setScene(40);
								break;
							case 15:
								this.bannerTimer = this.activeSteps[k][1];
								this.dialogActive = true;
								this.eventArgs[0] = this.activeSteps[k][2];
								this.eventArgs[1] = 0;
								this.eventArgs[2] = 0;
								setScene(29);
								break;
							case 16:
								this.cutsceneDone = true;
								if (this.autoAdvance) {
									this.eventIndex++;
									frameCount = 0;
								}
								break;
							case 17:
								resetActionA();
								break;
							case 18:
								centerOnUnit(1);
								this.inCombat = true;
								showDialog(GfxUtil.readResourceString("/say/help.say", this.activeSteps[k][1]));
								break;
							case 19:
								centerOnUnit(this.activeSteps[k][1]);
								focusOnUnitFirstTurn(this.activeSteps[k][1]);
								break;
							case 20:
								jumpSpritesTo(this.activeSteps[k][1], this.activeSteps[k][2], this.activeSteps[k][3]);
								break;
							case 21:
								slideSpritesTo(this.activeSteps[k][1], this.activeSteps[k][2], this.activeSteps[k][3], false);
								break;
							case 22:
								// Only cgIndex 3 and 9 load a new image; other values keep the
								// previous cgImage.
								if (this.cgIndex == 3) {
									fadeAlpha = 255;
									this.backgroundImage3 = GfxUtil.loadImage("/cg/cg4.png");
								}
								if (this.cgIndex == 9) {
									fadeAlpha = 255;
									this.backgroundImage3 = GfxUtil.loadImage("/cg/cg5.png");
								}
								this.showingCg = true;
								break;
							case 23:
								this.showingCg = false;
								if (this.autoAdvance) {
									this.eventIndex++;
									frameCount = 0;
								}
								break;
							case 24:
								loadScene(this.activeSteps[k][1], this.activeSteps[k][2], this.activeSteps[k][3]);
								break;
							case 25:
								tickIdleCounter();
								break;
							case 30:
								moveSpritesTo(this.activeSteps[k][1], this.activeSteps[k][2], this.activeSteps[k][3], false);
								break;
							case 31:
								setExtraSprite(this.activeSteps[k][1], this.activeSteps[k][2], false);
								break;
							case 32:
								this.cutsceneDone = true;
								this.animTimer = this.activeSteps[k][1];
								this.animTimer2 = this.activeSteps[k][2];
								if (this.autoAdvance) {
									this.eventIndex++;
									frameCount = 0;
								}
								break;
							case 33:
								resetActionA();
								break;
							case 34:
								this.inCombat = true;
								System.out.println("eAA[i][1]: " + this.activeSteps[k][1]);
								System.out.println("str: "
										+ GfxUtil.readResourceString("/say/rw.say", this.activeSteps[k][1]).length());
								showDialog(GfxUtil.readResourceString("/say/rw.say", this.activeSteps[k][1]));
								break;
							default:
								break;
							}
						}
					}
			
				for (int i = 0; i < this.spriteCount; i++) {
					if (this.sprites[i] != null && this.sprites[i].active) {

						// When a sprite's effect finishes the waiting state is cleared, but the
						// scene moves on only if that sprite is dead.
						if (this.sprites[i].moving && this.sprites[i].effectSprite != null) {
							if (this.sprites[i].effectSprite.finished) {
								this.sprites[i].moving = false;
								this.actionWaiting = false;
								this.choiceMode = 0;
								if (this.sprites[i].dead && this.autoAdvance)
									this.eventIndex++;
								this.sprites[i].effectSprite = null;
							}
						}
						this.sprites[i].update();
					}
				}
			} else {
				checkTriggers();
				
				if (this.player != null && !this.exitRequested) {
					updateHero();
					handleEncounter();
					handleSpriteCollision();
				}
			}

			if (this.dragging2) {
				// The column is matched before the row; when both match the keys are released, the
				// walk finishes and the step advances.
				ny = this.dragTileX;
				int gli = this.dragTileY;

				if (ny > this.player.posX / this.tileSize) {
					keyRight = true;
				} else if (ny < this.player.posX / this.tileSize) {
					keyLeft = true;
				} else {
					keyRight = false;
					keyLeft = false;
					if (gli > this.player.posY / this.tileSize) {
						keyDown = true;
					} else if (gli < this.player.posY / this.tileSize) {
						keyUp = true;
					} else {
						clearKeyStates();
						resetWalk();
						if (this.autoAdvance)
							this.eventIndex++;
					}
				}
			}

			if (this.timerActive)
				if (this.secondTick > this.dialogIndex2) {
					if (this.autoAdvance)
						this.eventIndex++;
					this.secondTick = 0;
					this.timerActive = false;
					this.dialogIndex2 = 0;
				}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}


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
	 * Hero.startEquip after a scene change.
	 */
	private void saveHeroState() {
		Hero.startEquip[0] = sprites[0].posX;
		Hero.startEquip[1] = sprites[0].posY;
		Hero.startEquip[2] = sprites[0].actionId;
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
			keyUp = true;
		}
		if (dir == 1) {
			keyDown = true;
		}
		if (dir == 2) {
			keyLeft = true;
		}
		if (dir == 3) {
			keyRight = true;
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
		} else if (keyUp) {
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
		} else if (keyDown) {
			player.setDirection((byte) 1);
			if (!blocked) {
				sprites[0].setAction(Actor.DIR_DOWN);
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
		} else if (keyLeft) {
			player.setDirection((byte) 2);
			if (!blocked) {
				sprites[0].setAction(Actor.DIR_LEFT);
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
		} else if (keyRight) {
			player.setDirection((byte) 3);
			if (!blocked) {
				sprites[0].setAction(Actor.DIR_RIGHT);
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
						dialog = new Animator(encounterRate);
						if (dialog.baseGold == 0) {
							sprites[player.fxTicks].setAction(1);
							markClickable(mapId, player.fxTicks);
							setScene(28);
						} else if (dialog.baseGold == 2 || dialog.baseGold == 1
								|| dialog.baseGold == 3) {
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
						if (!chapterScripts[effectIdx].finished) {
							// A nonzero counter becomes 2 once the script's target is met and 1
							// otherwise. Case 3 also adds one unit of the subject item to the bag.
							if (counters[effectIdx][0] != 0) {
								switch (effectIdx) {
								case 0:
									if (chapterScripts[effectIdx].count >= chapterScripts[effectIdx].target) {
										counters[effectIdx][0] = 2;
									} else {
										counters[effectIdx][0] = 1;
									}
									break;
								case 1:
								default:
									break;
								case 2:
									if (chapterScripts[effectIdx].gateMap == mapId
											&& chapterScripts[effectIdx].target == player.fxFrame) {
										counters[effectIdx][0] = 2;
									} else {
										counters[effectIdx][0] = 1;
									}
									break;
								case 3:
									if (chapterScripts[effectIdx].count >= chapterScripts[effectIdx].target) {
										gameState.database
												.consumeItem(
														gameState.database
																.indexOf(chapterScripts[effectIdx].gateMap),
														1);
										counters[effectIdx][0] = 2;
									} else {
										counters[effectIdx][0] = 1;
									}
									break;
								case 4:
									break;
								case 5:
									if (chapterScripts[effectIdx].count >= chapterScripts[effectIdx].target) {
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
		int actionId = Hero.startEquip[2];
		int spawnX = Hero.startEquip[0];
		int spawnY = Hero.startEquip[1];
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
		scrollX = Hero.startEquip[0] / 16;
		startY2 = Hero.startEquip[1] / 16;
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
				Hero.startEquip[0] = startGoX;
				Hero.startEquip[1] = startY;
				Hero.startEquip[2] = actorId;
				// 加载地图动画数据
				loadCartoonData(game.cgIndex);
				// 初始化游戏状态
				game.gameState = new Hero();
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
			spawnSceneObjects();
			tickRepaint();


			// 设置角色位置
			int npcY = startY2;
			int npcX = scrollX;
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
					new DataInputStream(is).readFully(by5);
					i = i + 5;
					layerNames.addElement(new String(by5));
					first = false;
					buffer = new StringBuffer();
					new DataInputStream(is).readFully(by47);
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
		Hero.startEquip[0] = x << 4;
		Hero.startEquip[1] = y << 4;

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
			if (keyLeft || keyUp) {
				clearKeyStates();
				flashCount = 0;
				frame2--;
				// Selection wraps at both ends of mainMenuItems.
				if (frame2 < 0) {
					frame2 = GameData.mainMenuItems.length - 1;
				}
			}

			if (keyRight || keyDown) {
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
					cgPage = 0;
					needsInit = true;
					setScreen(7);
					break;
				}
				case 1: {// 续关
					if (hasLevels) {
						scrollX = 0;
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
								+ "?cpId=CP_ID&contentId=CONTENT_ID");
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
			if (keyRight) {
				clearKeyStates();
				if (volume < 100) {
					volume += 5;
				} else {
					volume = 100;
				}
			}
			if (keyLeft) {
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
						+ "?cpId=CP_ID&contentId=CONTENT_ID");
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
	 * steps. Each call bumps saveBaseX by one.
	 */
	private int tickRepaint() {
		++saveBaseX;
		repaint();
		serviceRepaints();

		return saveBaseX;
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


	/**
	 * Kinds 8, 53 and 54 use battle sprite sheets instead of the name-based NPC sheet. When
	 * cgIndex is 4 or 5, "srsxz" is swapped for "sljxz". An NPC is active only when flag is 0.
	 */
	private void addSprite(String npcName, int x, int y, int action, int kind, int flag) {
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
					clear = 1;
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
								encounterRate = sprites[i].spawnCount;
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


    /**
     * The screen is 240 by 320 and camera offsets are zero or negative. With cameraX -100, a unit
     * counts as visible between x 100 and 340, widened by half its bodyW. The bottom edge allows
     * an extra bodyH.
     */
    private boolean isOnScreen(Actor unit) {
        if (unit != null
                && unit.posX + unit.bodyW / 2 > -this.cameraX
                && unit.posY + unit.hitboxH / 2 > -this.cameraY2
                && unit.posX - unit.bodyW / 2 < -this.cameraX + 240
                && unit.posY - unit.hitboxH / 2 < -this.cameraY2 + 320 + unit.bodyH) {
            return true;
        }
        return false;
    }


    /**
     * Also requires the cell to be inside the map. A zero tileIndex counts as blocked.
     */
    private boolean isWalkable(int x, int y) {
        if (x >= 0
                && x < this.map.viewX
                && y >= 0
                && y < this.map.viewY
                && this.map.tileIndex[x][y] != 0
                && this.map.tileIndex[x][y] != 0) {
            return true;
        }
        return false;
    }


    /**
     * The camera and player are reset first. If several sprites share the kind, the last one in
     * the array wins. If none match, 0,0 is used. Clearing paused lets keyPressed accept input
     * again.
     */
    private void centerOnUnit(int unitKind) {
        int foundX = 0;
        int foundY = 0;
        this.cameraY2 = 0;
        this.cameraX = 0;
        this.player.posX = 0;
        this.player.posY = 0;
        this.player.stepY = 0;
        this.player.stepCount = 0;

        for (int idx = 0; idx < this.spriteCount; ++idx) {
            if (this.sprites[idx] != null
                    && this.sprites[idx].kind == unitKind) {
                foundX = this.sprites[idx].posX;
                foundY = this.sprites[idx].posY;
            }
        }

        fillCells(foundX, foundY);
        paused = false;
        this.player.heading = 1;
    }


    /**
     * Same as centerOnUnit, but it also forces a map redraw. It advances the event index only in
     * auto-advance mode.
     */
    private void focusOnUnitFirstTurn(int unitKind) {
        int foundX = 0;
        int foundY = 0;
        this.cameraY2 = 0;
        this.cameraX = 0;
        this.player.posX = 0;
        this.player.posY = 0;
        this.player.stepY = 0;
        this.player.stepCount = 0;
        this.map.mapDirty = true;

        for (int idx = 0; idx < this.spriteCount; ++idx) {
            if (this.sprites[idx] != null
                    && this.sprites[idx].kind == unitKind) {
                foundX = this.sprites[idx].posX;
                foundY = this.sprites[idx].posY;
            }
        }

        fillCells(foundX, foundY);
        paused = false;
        this.player.heading = 1;

        if (this.autoAdvance) {
            ++this.eventIndex;
        }
    }


    /**
     * Scroll by one pixel if the player is centred and the camera can still move. Otherwise the
     * player walks within the 240x320 screen.
     */
    private void paintMapPass(int direction) {
        if (this.isDirectionClear(direction)) {
            if (this.scrollCamera(direction, 1, 1)) {
                this.player.nudge(direction);
            } else {
                this.player.moveStepOne(direction, 0, 0, 240, 320);
            }
        } else {
            this.player.moveStepOne(direction, 0, 0, 240, 320);
        }
    }


    /**
     * Same as paintMapPass, but it uses the player's own step sizes.
     */
    private void paintScroll(int direction) {
        if (this.isDirectionClear(direction)) {
            if (this.scrollCamera(direction, this.player.moveStepX, this.player.moveStepY)) {
                this.player.shiftPosition(direction);
            } else {
                this.player.moveIncrement(direction, 0, 0, 240, 320);
            }
        } else {
            this.player.moveIncrement(direction, 0, 0, 240, 320);
        }
    }


    /**
     * The camera scrolls only once the player has reached screen centre on that axis. For sides 2
     * and 3, stepY is compared with 120 (half of 240). For 0 and 1, stepCount minus 30 is compared
     * with 160 (half of 320). Any other direction counts as clear.
     */
    private boolean isDirectionClear(int direction) {
        int halfY = this.player.stepY;
        int halfX = this.player.stepCount - 30;
        if (direction == 3) {
            if (halfY < 120) {
                return false;
            }
            return true;
        } else if (direction == 2) {
            if (halfY > 120) {
                return false;
            }
            return true;
        } else if (direction == 1) {
            if (halfX < 160) {
                return false;
            }
            return true;
        } else if (direction == 0) {
            if (halfX > 160) {
                return false;
            }
            return true;
        } else {
            return true;
        }
    }


    /**
     * Camera offsets stay between 240 (or 320) minus the map size in pixels and 0. With viewX 30
     * and tileSize 16 the map is 480 wide, so cameraX runs from -240 to 0. Returns true only when
     * the camera moved, and callers then shift the player instead of walking it across the screen.
     * Unknown sides return true.
     */
    private boolean scrollCamera(int side, int stepX, int stepY) {
        switch (side) {
            case 0: {
                if (this.cameraY2 < 0) {
                    this.cameraY2 += stepY;
                    if (this.cameraY2 > 0) {
                        this.cameraY2 = 0;
                    }
                    return true;
                }
                return false;
            }
            case 1: {
                // This test is the same as cameraY2 being above its lower limit. The clamp below
                // stops an oversized step from scrolling past the map's bottom edge.
                if (this.cameraY2 - stepY > 320 - this.map.viewY * this.tileSize - stepY) {
                    this.cameraY2 -= stepY;
                    if (this.cameraY2 < 320 - this.map.viewY * this.tileSize) {
                        this.cameraY2 = 320 - this.map.viewY * this.tileSize;
                    }
                    return true;
                }
                return false;
            }
            case 2: {
                if (this.cameraX < 0) {
                    this.cameraX += stepX;
                    if (this.cameraX > 0) {
                        this.cameraX = 0;
                    }
                    return true;
                }
                return false;
            }
            case 3: {
                if (this.cameraX - stepX > 240 - this.map.viewX * this.tileSize - stepX) {
                    this.cameraX -= stepX;
                    if (this.cameraX < 240 - this.map.viewX * this.tileSize) {
                        this.cameraX = 240 - this.map.viewX * this.tileSize;
                    }
                    return true;
                }
                return false;
            }
            default: {
                return true;
            }
        }
    }


    private void loadMap(String mapPath) {
        int layerIndex;
        this.map = new TileMap();
        int li = 0;
        this.map.mapDirty = true;
        try {
            StringBuffer buffer = new StringBuffer();
            byte[] tmpBuff = new byte[1];
            String[] layerNames = new String[6];
            int inName = 0;
            InputStream is = this.map.getClass().getResourceAsStream(mapPath);
            int len = is.available() / 2;
            // Layer names are written between '$' and '#'; '^' ends the header.
            for (int k = 0; k < len; ++k) {
                is.read(tmpBuff);
                if (new String(tmpBuff).equals("^")) {
                    break;
                }
                if (new String(tmpBuff).equals("#")) {
                    inName = 0;
                    layerNames[li++] = buffer.toString();
                    buffer = new StringBuffer();
                }
                if (inName != 0) {
                    buffer.append(new String(tmpBuff));
                }
                if (new String(tmpBuff).equals("$")) {
                    inName = 1;
                    buffer = new StringBuffer();
                }
            }
            // Every named layer but the last is a drawing layer. The last one's data becomes
            // tileIndex, so a map needs at least one name.
            String[] lname = new String[li - 1];
            for (int k = 0; k < lname.length; ++k) {
                lname[k] = layerNames[k];
            }
            // Four single bytes follow the header: the map size in tiles, then the tileCount
            // values used below to fit the 240x320 screen.
            this.map.viewX = is.read();
            this.map.viewY = is.read();
            this.map.tileCountX = is.read();
            this.map.tileCountY = is.read();
            // Layers are stored row by row, viewX bytes per row. The loops below transpose them
            // into [x][y] order.
            byte[][] layersData = new byte[li][this.map.viewX * this.map.viewY];
            for (int i = 0; i < layersData.length; ++i) {
                new DataInputStream(is).readFully(layersData[i]);
            }
            // There is one collision layer per drawing layer. These follow the tile layers in the
            // stream, so the read order must not change.
            byte[][] collData = new byte[li - 1][this.map.viewX * this.map.viewY];
            for (layerIndex = 0; layerIndex < collData.length; ++layerIndex) {
                new DataInputStream(is).readFully(collData[layerIndex]);
            }
            is.close();
            this.map.tileLayers = new byte[li - 1][this.map.viewX][this.map.viewY];
            this.map.collisionLayers = new byte[li - 1][this.map.viewX][this.map.viewY];
            this.map.tileIndex = new int[this.map.viewX][this.map.viewY];
            for (layerIndex = 0; layerIndex < this.map.tileLayers.length; ++layerIndex) {
                int k = 0;
                for (int j = 0; j < this.map.viewY; ++j) {
                    for (int i = 0; i < this.map.viewX; ++i) {
                        this.map.tileLayers[layerIndex][i][j] = layersData[layerIndex][k++];
                    }
                }
            }
            layerIndex = 0;
            while (layerIndex < this.map.collisionLayers.length) {
                int k = 0;
                for (int j = 0; j < this.map.viewY; ++j) {
                    for (int i = 0; i < this.map.viewX; ++i) {
                        this.map.collisionLayers[layerIndex][i][j] = collData[layerIndex][k++];
                    }
                }
                ++layerIndex;
            }
            int k = 0;
            for (int j = 0; j < this.map.viewY; ++j) {
                for (int i = 0; i < this.map.viewX; ++i) {
                    // Bytes above 127 become negative here. isWalkable only tests for nonzero, so
                    // they still count as walkable.
                    this.map.tileIndex[i][j] = layersData[li - 1][k++];
                }
            }
            if (240 / this.map.tileCountX == 0) {
                this.map.mapWidth = 240 / this.map.tileCountX;
            } else {
                // Adds one cell for a partly visible tile at the edge. With tileCountX 16: 240 /
                // 16 = 15, so mapWidth is 16.
                this.map.mapWidth = 240 / this.map.tileCountX + 1;
            }
            if (320 / this.map.tileCountY == 0) {
                this.map.mapHeight = 320 / this.map.tileCountY;
            } else {
                this.map.mapHeight = 320 / this.map.tileCountY + 1;
            }
            if (this.map.overlayImage == null) {
                // + binds tighter than <<, so this is (mapWidth + 1) * 16. With mapWidth 16 that
                // is 272 pixels.
                this.map.overlayImage = Image.createImage(this.map.mapWidth + 1 << 4, this.map.mapHeight + 1 << 4);
            }
            if (this.map.shadowImage == null) {
                this.map.shadowImage = Image.createImage(this.map.mapWidth + 1 << 4, this.map.tileCountY);
            }
            this.map.frontGraphics = this.map.overlayImage.getGraphics();
            this.map.backGraphics = this.map.shadowImage.getGraphics();
            // drawScene takes tileCountY as the number of rows and mapHeight as the tile height
            // (the X pair is 16 either way), so the two Y values change places here.
            int rows = this.map.mapHeight;
            this.map.mapHeight = this.map.tileCountY;
            this.map.tileCountY = rows;
            String[] temp = lname;
            this.map.mapState = temp.length;
            this.map.mapImage = GfxUtil.loadImage(new StringBuffer().append("/map/").append(temp[0]).append(".png").toString());
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.cameraX = 0;
        this.cameraY2 = 0;
    }


    public final void keyPressed(int keyCode) {
        // While dialogOpen2 is set, every key is swallowed except 5 and centre select, which close
        // it. If a dialog was pending, closing also sets fightStarted.
        if (this.dialogOpen2) {
            if (53 == keyCode || -5 == keyCode) {
                this.dialogOpen2 = false;
                if (this.pendingDialog) {
                    this.fightStarted = true;
                    this.pendingDialog = false;
                }
            }
            return;
        }
        // Keys pressed while paused are dropped, not queued.
        if (paused) {
            return;
        }
        anyKeyHeld = true;
        // Positive codes are the characters of the keypad keys ('0'-'9' are 48-57, '*' 42, '#'
        // 35). Negative codes are device soft and arrow keys.
        switch (keyCode) {
            case -22:
            case -11:
            case -7:
            case 22: {
                keyBack = true;
                return;
            }
            case -21:
            case -6:
            case 21: {
                keyFire = true;
                return;
            }
            case -5:
            case 53: {
                keySelect = true;
                return;
            }
            case -4:
            case 54: {
                // Left and right are ignored during auto-advance, shop or battle, except on screen
                // state 40. Up and down also pass on state 50.
                if (!this.autoAdvance && !this.isShopOpen && !this.isBattleActive
                        || screenState == 40) {
                    keyRight = true;
                }
                return;
            }
            case -3:
            case 52: {
                if (!this.autoAdvance && !this.isShopOpen && !this.isBattleActive
                        || screenState == 40) {
                    keyLeft = true;
                }
                return;
            }
            case -2:
            case 56: {
                if (!this.autoAdvance && !this.isShopOpen && !this.isBattleActive
                        || screenState == 40
                        || screenState == 50) {
                    keyDown = true;
                }
                return;
            }
            case -1:
            case 50: {
                if (!this.autoAdvance && !this.isShopOpen && !this.isBattleActive
                        || screenState == 40
                        || screenState == 50) {
                    keyUp = true;
                }
                return;
            }
            case 35: {
                return;
            }
            case 42: {
                return;
            }
            case 48: {
                inMenu = true;
                return;
            }
            case 49: {
                return;
            }
            case 51: {
                return;
            }
            case 55: {
                key7Held = true;
                return;
            }
            case 57: {
                // Falls through into default, which only returns.
                dialogOpen = true;
            }
            default: {
                return;
            }
        }
    }


    public final void keyReleased(int keyCode) {
        // Any release clears anyKeyHeld, even while other keys are still down.
        anyKeyHeld = false;
        // Releases ignore the gates in keyPressed, so a flag set earlier can always be cleared.
        switch (keyCode) {
            case -22:
            case -11:
            case -7:
            case 22: {
                keyBack = false;
                return;
            }
            case -21:
            case -6:
            case 21: {
                keyFire = false;
                return;
            }
            case -5:
            case 53: {
                keySelect = false;
                return;
            }
            case -4:
            case 54: {
                keyRight = false;
                return;
            }
            case -3:
            case 52: {
                keyLeft = false;
                return;
            }
            case -2:
            case 56: {
                keyDown = false;
                return;
            }
            case -1:
            case 50: {
                keyUp = false;
                return;
            }
            case 35: {
                return;
            }
            case 42: {
                return;
            }
            case 48: {
                inMenu = false;
                return;
            }
            case 49: {
                return;
            }
            case 51: {
                return;
            }
            case 55: {
                key7Held = false;
                return;
            }
            case 57: {
                dialogOpen = false;
            }
            default: {
                return;
            }
        }
    }


    /**
     * After this no key counts as held until the next keyPressed.
     */
    public static void clearKeyStates() {
        keyFire = false;
        keyBack = false;
        keySelect = false;
        keyUp = false;
        keyDown = false;
        keyLeft = false;
        keyRight = false;
        anyKeyHeld = false;
        inMenu = false;
        key7Held = false;
        dialogOpen = false;
    }


    private void playMusic(int track) {
        this.volumeControl = null;
        // fightStarted acts as the music switch. When it is false, any player is stopped and
        // dropped and currentTrack returns to -1.
        if (this.fightStarted) {
            try {
                // Track 111 means stop the music. 400 and 300 are the Player STARTED and
                // PREFETCHED states.
                if (track == 111 && bgmPlayer != null) {
                    if (bgmPlayer.getState() == 400) {
                        bgmPlayer.stop();
                        bgmPlayer.close();
                    }
                    if (bgmPlayer.getState() == 300) {
                        bgmPlayer.deallocate();
                    }
                    currentTrack = -1;
                    return;
                }
                // Volume is reapplied on every call, even when the requested track is already
                // playing.
                if (bgmPlayer != null) {
                    if (this.volumeControl == null) {
                        this.volumeControl = (VolumeControl) ((Controllable) bgmPlayer).getControl("VolumeControl");
                    }
                    if (this.volumeControl != null) {
                        this.volumeControl.setLevel(this.volume);
                    }
                }
            } catch (Exception ex) {
                System.out.println("e");
                ex.printStackTrace();
            }
            // Asking for the track already playing does not restart it.
            if (currentTrack == track) {
                return;
            }
            try {
                if (bgmPlayer != null && currentTrack != -1) {
                    if (bgmPlayer.getState() == 400) {
                        bgmPlayer.stop();
                        bgmPlayer.close();
                    }
                    if (bgmPlayer.getState() == 300) {
                        bgmPlayer.deallocate();
                        bgmPlayer.close();
                    }
                }
                if (bgmPlayer != null) bgmPlayer.close();
                String filename = "";
                switch (track) {
                    case 0: {
                        filename = "/music/menu.mid";
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(filename), "audio/midi");
                        break;
                    }
                    case 1: {
                        filename = "/music/game.mid";
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(filename), "audio/midi");
                        break;
                    }
                    case 2: {
                        filename = "/music/battle.mid";
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(filename), "audio/midi");
                        break;
                    }
                    case 3: {
                        filename = "/logo.mid";
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(filename), "audio/midi");
                        break;
                    }
                }
                if (bgmPlayer != null) {
                    bgmPlayer.realize();
                    bgmPlayer.prefetch();
                    // Track 3 plays once. All other tracks loop forever (-1).
                    if (track == 3) {
                        bgmPlayer.setLoopCount(1);
                    } else {
                        bgmPlayer.setLoopCount(-1);
                    }
                    bgmPlayer.start();
                }
                currentTrack = track;
                return;
            } catch (Exception ex) {
                System.out.println("@@eeee@@");
                ex.printStackTrace();
                // Resetting to -1 means the next call with any track tries to start it again.
                currentTrack = -1;
                return;
            }
        }
        try {
            if (bgmPlayer != null) {
                if (bgmPlayer.getState() == 400) {
                    bgmPlayer.stop();
                    bgmPlayer.close();
                }
                if (bgmPlayer.getState() == 300) {
                    bgmPlayer.deallocate();
                }
                bgmPlayer.close();
                currentTrack = -1;
                bgmPlayer = null;
            }
        } catch (Exception ex) {
            System.out.println("@@eee2@@");
            ex.printStackTrace();
        }
    }


    private void loadGame() {
        RecordStore our = null;
        try {
            // Loading reads fields in a fixed order with no tags. Every read must match the order
            // the save was written in. Arrays are prefixed by their int length.
            our = RecordStore.openRecordStore("wwtw", true);
            if (our.getNumRecords() > 0) {
                Object byteDataIn = new ByteArrayInputStream(our.getRecord(1));
                DataInputStream dataIn = new DataInputStream((InputStream) byteDataIn);
                this.gameState.activeIds = new int[dataIn.readInt()];
                for (int i = 0; i < this.gameState.activeIds.length; ++i) {
                    this.gameState.activeIds[i] = dataIn.readInt();
                    System.out.println(new StringBuffer().append("our.r_team[").append(i).append("]").append(this.gameState.activeIds[i]).toString());
                }
                this.gameState.slotIds = new int[dataIn.readInt()];
                for (int i = 0; i <= this.gameState.slotIds.length - 1; ++i) {
                    this.gameState.slotIds[i] = dataIn.readInt();
                }
                Hero.startEquip = new int[3];
                for (int i = 0; i <= Hero.startEquip.length - 1; ++i) {
                    Hero.startEquip[i] = dataIn.readInt();
                }
                this.gameState.skillLevels = new int[dataIn.readInt()][];
                for (int i = 0; i <= this.gameState.skillLevels.length - 1; ++i) {
                    this.gameState.skillLevels[i] = new int[dataIn.readInt()];
                    for (int j = 0; j <= this.gameState.skillLevels[i].length - 1; ++j) {
                        this.gameState.skillLevels[i][j] = dataIn.readInt();
                    }
                }
                this.gameState.heroRows = new int[dataIn.readInt()][];
                for (int i = 0; i <= this.gameState.heroRows.length - 1; ++i) {
                    this.gameState.heroRows[i] = new int[dataIn.readInt()];
                    for (int j = 0; j <= this.gameState.heroRows[i].length - 1; ++j) {
                        this.gameState.heroRows[i][j] = dataIn.readInt();
                    }
                }
                this.hasPrimaryMap = dataIn.readBoolean();
                this.hasSecondaryMap = dataIn.readBoolean();
                // A map block is stored only when its flag is false. A true flag means the stream
                // continues with the next field.
                if (!this.hasPrimaryMap) {
                    this.gameState.database.primaryMap = new int[dataIn.readInt()][];
                    for (int i = 0; i <= this.gameState.database.primaryMap.length - 1; ++i) {
                        this.gameState.database.primaryMap[i] = new int[dataIn.readInt()];
                        for (int j = 0; j <= this.gameState.database.primaryMap[i].length - 1; ++j) {
                            this.gameState.database.primaryMap[i][j] = dataIn.readInt();
                        }
                    }
                }
                if (!this.hasSecondaryMap) {
                    this.gameState.database.secondaryMap = new int[dataIn.readInt()][];
                    for (int i = 0; i <= this.gameState.database.secondaryMap.length - 1; ++i) {
                        this.gameState.database.secondaryMap[i] = new int[dataIn.readInt()];
                        for (int j = 0; j <= this.gameState.database.secondaryMap[i].length - 1; ++j) {
                            this.gameState.database.secondaryMap[i][j] = dataIn.readInt();
                        }
                    }
                }
                // hitFlags is always 41 by 14 with no length prefix, the same size resetGame
                // builds.
                this.hitFlags = new boolean[41][14];
                for (int i = 0; i <= this.hitFlags.length - 1; ++i) {
                    for (int j = 0; j <= this.hitFlags[i].length - 1; ++j) {
                        this.hitFlags[i][j] = dataIn.readBoolean();
                    }
                }
                for (int i = 0; i <= this.gameState.bagItems.length - 1; ++i) {
                    // A count of 100 or more means no entries follow for that list. Otherwise an
                    // entry count follows, each entry holding 11 ints. Entries are appended to
                    // what the list already holds.
                    int anr_count = dataIn.readInt();
                    if (anr_count < 100) {
                        int a2_len = dataIn.readInt();
                        for (int j = 0; j <= a2_len - 1; ++j) {
                            int[] tmp_a = new int[11];
                            tmp_a[0] = dataIn.readInt();
                            tmp_a[1] = dataIn.readInt();
                            tmp_a[2] = dataIn.readInt();
                            tmp_a[3] = dataIn.readInt();
                            tmp_a[4] = dataIn.readInt();
                            tmp_a[5] = dataIn.readInt();
                            tmp_a[6] = dataIn.readInt();
                            tmp_a[7] = dataIn.readInt();
                            tmp_a[8] = dataIn.readInt();
                            tmp_a[9] = dataIn.readInt();
                            tmp_a[10] = dataIn.readInt();
                            this.gameState.bagItems[i].addElement(tmp_a);
                        }
                    }
                }
                this.mapId = dataIn.readInt();
                this.gameState.bonusAttack = dataIn.readInt();
                this.gameState.bonusDefense = dataIn.readInt();
                this.gameState.bonusSpeed = dataIn.readInt();
                this.gameState.bonusLuck = dataIn.readInt();
                this.gameState.gold = dataIn.readInt();
                this.gameState.bloodCrystals = dataIn.readInt();
                this.cgIndex = dataIn.readInt();
                this.blocked = dataIn.readBoolean();
                // flags and counters take their sizes from the existing arrays, not from the
                // stream. Changing those sizes breaks older saves.
                for (int i = 0; i <= this.flags.length - 1; ++i) {
                    this.flags[i] = dataIn.readBoolean();
                }
                for (int i = 0; i <= this.counters.length - 1; ++i) {
                    for (int j = 0; j <= this.counters[i].length - 1; ++j) {
                        this.counters[i][j] = dataIn.readInt();
                    }
                }
                int anr_count = dataIn.readInt();
                // A stored count of 0 restores extraData as null, not as an empty array.
                if (anr_count == 0) {
                    this.extraData = null;
                } else {
                    this.extraData = new int[anr_count][];
                    for (int i = 0; i <= this.extraData.length - 1; ++i) {
                        this.extraData[i] = new int[dataIn.readInt()];
                        for (int j = 0; j <= this.extraData[i].length - 1; ++j) {
                            this.extraData[i][j] = dataIn.readInt();
                        }
                    }
                }
                // The quest texts that rebuildEffects builds read the bag through items.
                this.gameState.database.build();
                this.rebuildEffects();
                if (this.chapterScripts != null) {
                    for (int i = 0; i <= this.chapterScripts.length - 1; ++i) {
                        if (this.chapterScripts[i] == null) continue;
                        ChapterScript script = this.chapterScripts[i];
                        // A read failure here is printed and the loop goes on to the next script.
                        // Scripts that are null are not read at all.
                        try {
                            script.count = dataIn.readInt();
                            script.finished = dataIn.readBoolean();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                dataIn.close();
                ((InputStream) byteDataIn).close();
            }
            our.closeRecordStore();
            our = null;
            System.out.println("Load Success");
        } catch (Exception ex) {
            return;
        } finally {
            if (our != null) {
                try {
                    our.closeRecordStore();
                } catch (Exception ex) {
                }
            }
        }
    }


    /**
     * actorId restarts at 1, not 0. hitFlags must keep the 41 by 14 size that loadGame reads.
     */
    private void resetGame() {
        this.frameCounter = 0;
        this.actorId = 1;
        this.cgIndex = 0;
        this.bannerTimer = 0;
        this.mapId = 0;
        this.hitFlags = new boolean[41][14];
        for (int i = 0; i <= this.hitFlags.length - 1; ++i) {
            for (int j = 0; j <= this.hitFlags[i].length - 1; ++j) {
                this.hitFlags[i][j] = false;
            }
        }
        this.gameState = new Hero();
        System.gc();
    }


    private void saveProgress() {
        RecordStore ourRs = null;
        saveFailed = false;
        try {
            saveHeroState();
            //================================================================
            //Check for new assets and set flags appropriately
            //================================================================
            if (gameState.database.primaryMap == null) { hasPrimaryMap = true; } else { hasPrimaryMap = false; }
            if (gameState.database.secondaryMap == null) { hasSecondaryMap = true; } else { hasSecondaryMap = false; }
            //Open up slot
            ourRs = RecordStore.openRecordStore("wwtw", true);
            //Write out data
            ByteArrayOutputStream baOS = new ByteArrayOutputStream();
            DataOutputStream dOS = new DataOutputStream(baOS);
            //================================================================
            //Save the player
            //================================================================
            //Write out the number of party members.
            dOS.writeInt(gameState.activeIds.length);
            //Write out their information
            for (int i = 0; i < gameState.activeIds.length; i++) {
                dOS.writeInt(gameState.activeIds[i]);
                System.out.println("our.r_team[" + i + "]" + gameState.activeIds[i]);
            }
            System.out.println("our.r_team.length:" + gameState.activeIds.length);
            dOS.writeInt(gameState.slotIds.length);
            for (int i = 0; i < gameState.slotIds.length; i++) {
                dOS.writeInt(gameState.slotIds[i]);
            }
            //================================================================
            //Save the game state
            //================================================================
            for (int i = 0; i < Hero.startEquip.length; i++) {
                dOS.writeInt(Hero.startEquip[i]);
            }
            // Each row's length is written before its values, so rows of different lengths
            // round-trip.
            dOS.writeInt(gameState.skillLevels.length);
            for (int yy = 0; yy < gameState.skillLevels.length; yy++) {
                dOS.writeInt(gameState.skillLevels[yy].length);
                for (int xx = 0; xx < gameState.skillLevels[yy].length; xx++) {
                    dOS.writeInt(gameState.skillLevels[yy][xx]);
                }
            }
            dOS.writeInt(gameState.heroRows.length);
            for (int yy = 0; yy < gameState.heroRows.length; yy++) {
                dOS.writeInt(gameState.heroRows[yy].length);
                for (int xx = 0; xx < gameState.heroRows[yy].length; xx++) {
                    dOS.writeInt(gameState.heroRows[yy][xx]);
                }
            }
            //================================================================
            //Save the map
            //================================================================
            dOS.writeBoolean(hasPrimaryMap);
            dOS.writeBoolean(hasSecondaryMap);
            // Only present when the player has a primary map. Each row is length-prefixed.
            if (hasPrimaryMap == false) {
                dOS.writeInt(gameState.database.primaryMap.length);
                for (int i = 0; i < gameState.database.primaryMap.length; i++) {
                    dOS.writeInt(gameState.database.primaryMap[i].length);
                    for (int j = 0; j < gameState.database.primaryMap[i].length; j++) {
                        dOS.writeInt(gameState.database.primaryMap[i][j]);
                    }
                }

            }
            // Only present when the player has a secondary map. Same layout as the primary map.
            if (hasSecondaryMap == false) {
                dOS.writeInt(gameState.database.secondaryMap.length);
                for (int i = 0; i < gameState.database.secondaryMap.length; i++) {
                    dOS.writeInt(gameState.database.secondaryMap[i].length);
                    for (int j = 0; j < gameState.database.secondaryMap[i].length; j++) {
                        dOS.writeInt(gameState.database.secondaryMap[i][j]);
                    }
                }

            }
            //================================================================
            //Save hit flags
            //================================================================
            for (int i = 0; i < hitFlags.length; i++) {
                for (int j = 0; j < hitFlags[i].length; j++) {
                    dOS.writeBoolean(hitFlags[i][j]);
                }
            }
            //================================================================
            //Save events.
            //================================================================
            for (int i = 0; i < gameState.bagItems.length; i++) {
                // An empty list writes only the marker i + 100 (list 3 writes 103); a non-empty
                // one writes its index, its size, then 11 ints per entry. The two cases stay
                // distinct only while there are fewer than 100 lists.
                if (gameState.bagItems[i].size() > 0) {
                    dOS.writeInt(i);
                    dOS.writeInt(gameState.bagItems[i].size());
                    for (int p = 0; p < gameState.bagItems[i].size(); p++) {
                        int[] temp = (int[]) gameState.bagItems[i].elementAt(p);
                        System.out.println("temp:" + temp.length);
                        // Every entry must hold at least 11 ints. A shorter array throws here, the
                        // outer catch flags it as a failure, and nothing is stored.
                        dOS.writeInt(temp[0]);
                        dOS.writeInt(temp[1]);
                        dOS.writeInt(temp[2]);
                        dOS.writeInt(temp[3]);
                        dOS.writeInt(temp[4]);
                        dOS.writeInt(temp[5]);
                        dOS.writeInt(temp[6]);
                        dOS.writeInt(temp[7]);
                        dOS.writeInt(temp[8]);
                        dOS.writeInt(temp[9]);
                        dOS.writeInt(temp[10]);
                    }
                } else {
                    dOS.writeInt(i + 100);
                }
            }

            //================================================================
            //Save environmental information
            //================================================================
            dOS.writeInt(mapId);
            dOS.writeInt(gameState.bonusAttack);
            dOS.writeInt(gameState.bonusDefense);
            dOS.writeInt(gameState.bonusSpeed);
            dOS.writeInt(gameState.bonusLuck);
            dOS.writeInt(gameState.gold);
            dOS.writeInt(gameState.bloodCrystals);
            dOS.writeInt(cgIndex);
            dOS.writeBoolean(blocked);
            //================================================================
            //Save flags
            //================================================================
            for (int i = 0; i < flags.length; i++) {
                dOS.writeBoolean(flags[i]);
            }
            for (int i = 0; i < counters.length; i++) {
                for (int j = 0; j < counters[i].length; j++) {
                    dOS.writeInt(counters[i][j]);
                }
            }
            //================================================================
            //Save extra information
            //================================================================
            if (extraData == null) {
                dOS.writeInt(0);
            } else {
                dOS.writeInt(extraData.length);
                for (int i = 0; i < extraData.length; i++) {
                    dOS.writeInt(extraData[i].length);
                    for (int j = 0; j < extraData[i].length; j++) {
                        dOS.writeInt(extraData[i][j]);
                    }
                }
            }

            if (chapterScripts != null) {
                for (int i = 0; i < chapterScripts.length; i++) {
                    // Null slots are skipped without a marker, so the number of values written
                    // here depends on which slots are filled, not on the array length.
                    if (chapterScripts[i] != null) {
                        ChapterScript script = chapterScripts[i];
                        // A write failure for one script is printed and the loop moves on. The
                        // buffer may then hold only part of that script's fields.
                        try {
                            dOS.writeInt(script.count);
                            dOS.writeBoolean(script.finished);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // The record is built fully in memory before the store is touched. A failure anywhere
            // above leaves the previously saved record unchanged.
            byte[] b = baOS.toByteArray();
            // Add the record
            if (ourRs.getNumRecords() > 0) {
                ourRs.setRecord(1, b, 0, b.length);
            } else {
                ourRs.addRecord(b, 0, b.length);
            }
            // Close the recordstore
            dOS.close();
            baOS.close();
            ourRs.closeRecordStore();
            ourRs = null;
            System.out.println("Save Success");
        } catch (Exception e) {
            saveFailed = true;
            e.printStackTrace();
        } finally {
            if (ourRs != null) {
                try {
                    ourRs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }


    /**
     * Sets hasLevels to whether a saved record exists, creating the store if needed.
     */
    private void checkSavedGame() {
        try {
            // Open up the RecordStore and see if it opened
            RecordStore ourRs = RecordStore.openRecordStore("wwtw", true);
            // If record doesn't exist then the game has never been saved
            if (ourRs.getNumRecords() > 0) {
                hasLevels = true;
            } else {
                hasLevels = false;
            }
            ourRs.closeRecordStore();

        } catch (Exception e) {
        }
    }


    /**
     * Draws up to stop characters on a fixed-width grid. An '@' is not drawn and takes no column,
     * but it still counts toward stop. The character after it is drawn white and then overdrawn
     * red. Example: "a@bc" with stop 4 puts a at x, b at x + w in red and c at x + 2w, where w is
     * the width of the measuring character.
     */
    public static void drawColoredText(Graphics g, String str, int x, int y, int size, int color, int stop) {
        // stop is clamped to 0..length, so a negative value draws nothing and a large one draws
        // the whole string.
        if (stop < 0) {
            stop = 0;
        }
        if (stop > str.length()) {
            stop = str.length();
        }
        // Relies on the static font having been set. A null font fails at charWidth below.
        g.setFont(font);
        int tempColor = g.getColor();
        g.setColor(16777215);
        String currentString = "";
        boolean action = false;
        for (int i = 0; i < stop; i++) {
            String temp = str.substring(i, i + 1);
            // '@' marks the next character to be drawn highlighted
            if (temp.equals("@")) {
                action = true;
            } else {
                // The offset uses one fixed character width times the number of characters already
                // drawn, not the real width of each glyph.
                g.drawString(temp, x + (currentString.length() * font.charWidth('\u9676')), y, 0);
                if (action == true) {
                    g.setColor(16711680);
                    g.drawString(temp, x + (currentString.length() * font.charWidth('\u9676')), y, 0);
                    g.setColor(16777215);
                    action = false;
                }
                currentString += temp;
            }

        }
        // The caller's colour is restored, so drawing text does not leak white or red into later
        // drawing.
        g.setColor(tempColor);
    }


    /**
     * Builds the recruit event from the roster and a map-dependent enemy group, configures its
     * speed, and runs it before switching screen. Any exception is printed and ends setup early.
     */
    private void setupLevel() {
        try {
            int i = 0;
            int j = 0;
            tickRepaint();
            loadMenuImages();
            tickRepaint();
            // Normal game mode
            if (editMode == false) {
                // Negative roster entries count as empty slots. Only entries of zero or more are
                // recruited.
                for (i = 0; i < gameState.slotIds.length; i++) {
                    if (gameState.slotIds[i] >= 0) {
                        j++;
                    }
                }
            } // Edit mode
            else {
                for (i = 0; i < gameState.slotIds.length; i++) {
                    if (gameState.slotIds[i] >= 0) {
                        j++;
                    }
                }
            }

            // Sized by the count above. The copy below uses the same test, so every slot is filled
            // in roster order.
            int[] recruitEvent = new int[j];
            // Normal game mode
            if (editMode == false) {
                // Recruit who we can.
                int o = 0;
                for (i = 0; i < gameState.slotIds.length; i++) {
                    if (gameState.slotIds[i] >= 0) {
                        recruitEvent[o] = gameState.slotIds[i];
                        o++;
                    }
                }
            } // Edit mode
            else {
                // Recruit who we can.
                int o = 0;
                for (i = 0; i < gameState.slotIds.length; i++) {
                    if (gameState.slotIds[i] >= 0) {
                        recruitEvent[o] = gameState.slotIds[i];
                        o++;
                    }
                }
            }
            tickRepaint();
            // Generate recruitable enemies
            int[][] recruitEnemies = null;
            if (editMode == false) {
                switch (mapId) {
                    case 2:
                        if (cgIndex >= 34 && cgIndex < 50) {
                            recruitEnemies = new int[Math.abs(GfxUtil.randomInt(5, 5))][2];
                            int[] choice = new int[]{14, 16};
                            for (int k = 0; k < recruitEnemies.length; k++) {
                                recruitEnemies[k][0] = choice[Math.abs(GfxUtil.randomInt(0, 1))]; // Type
                                recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(56, 59)); // Level
                            }
                        } else {
                            recruitEnemies = new int[Math.abs(GfxUtil.randomInt(2, 3))][2];
                            for (int k = 0; k < recruitEnemies.length; k++) {
                                recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(0, 1));
                                if (recruitEnemies[k][0] == 1) {
                                    recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(2, 4)); // Level
                                } else if (recruitEnemies[k][0] == 0) {
                                    recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(2, 4)); // Level
                                }
                            }
                        }
                        break;
                    case 3:
                        if (cgIndex >= 34 && cgIndex < 50) {
                            recruitEnemies = new int[Math.abs(GfxUtil.randomInt(5, 5))][2];
                            int[] choice = new int[]{15, 16};
                            for (int k = 0; k < recruitEnemies.length; k++) {
                                recruitEnemies[k][0] = choice[Math.abs(GfxUtil.randomInt(0, 1))]; // Type
                                recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(56, 59)); // Level
                            }
                        } else {
                            recruitEnemies = new int[Math.abs(GfxUtil.randomInt(2, 3))][2];
                            for (int k = 0; k < recruitEnemies.length; k++) {
                                recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(0, 1));
                                recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(4, 6)); // Level
                            }
                        }
                        break;
                    case 5:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(2, 3))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(1, 2));
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(6, 9));
                        }
                        break;
                    case 6:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(2, 3))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(3, 4));
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(9, 11));
                        }
                        break;
                    case 7:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(2, 3))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(4, 5));
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(11, 13));
                        }
                        break;
                    case 8:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(2, 4))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(3, 5));
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(12, 15));
                        }
                        break;
                    case 13:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(5, 5))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(6, 7));
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(17, 19));
                        }
                        break;
                    case 14:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(5, 5))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(7, 8));
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(19, 21));
                        }
                        break;
                    case 16:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(5, 5))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(7, 8));
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(23, 25));
                        }
                        break;
                    case 17:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(5, 5))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(9, 10));
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(25, 28));
                        }
                        break;
                    case 19:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(4, 5))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(10, 11));
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(31, 34));
                        }
                        break;
                    case 20:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(5, 5))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(9, 11));
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(34, 37));
                        }
                        break;
                    case 22:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(5, 5))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(12, 13));
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(42, 45));
                        }
                        break;
                    case 23:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(5, 5))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            int[] cType = new int[]{13, 15};
                            recruitEnemies[k][0] = cType[Math.abs(GfxUtil.randomInt(0, 1))]; // Type
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(45, 48));     // Level
                        }
                        break;
                    case 27:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(5, 5))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            int[] cType = new int[]{16, 17};
                            recruitEnemies[k][0] = cType[Math.abs(GfxUtil.randomInt(0, 1))]; // Type
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(63, 66));     // Level
                        }
                        break;
                    case 28:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(5, 5))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            int[] cType = new int[]{16, 17};
                            recruitEnemies[k][0] = cType[Math.abs(GfxUtil.randomInt(0, 1))]; // Type
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(66, 69));     // Level
                        }
                        break;
                }
            } // Edit mode: fixed enemies per CG index.
            else {
                // Edit mode ignores the map and picks a fixed group by CG index.
                switch (cgIndex) {
                    case 3:
                        recruitEnemies = new int[2][2];
                        recruitEnemies[0][0] = 18;
                        recruitEnemies[0][1] = 1;
                        recruitEnemies[1][0] = 18;
                        recruitEnemies[1][1] = 1;
                        break;
                    case 18:
                        recruitEnemies = new int[1][2];
                        for (i = 0; i <= 0; i++) {
                            recruitEnemies[i][0] = 21;
                            recruitEnemies[i][1] = 19;
                        }
                        break;
                    case 5:
                        recruitEnemies = new int[1][2];
                        for (i = 0; i <= 0; i++) {
                            recruitEnemies[i][0] = 0;
                            recruitEnemies[i][1] = 2;
                        }
                        break;
                    case 13:
                        recruitEnemies = new int[1][2];
                        for (i = 0; i <= 0; i++) {
                            recruitEnemies[i][0] = 19;
                            recruitEnemies[i][1] = 16;
                        }
                        break;
                    case 26:
                        recruitEnemies = new int[1][2];
                        for (i = 0; i <= 0; i++) {
                            recruitEnemies[i][0] = 26;
                            recruitEnemies[i][1] = 80;
                        }
                        break;
                    case 16:
                        recruitEnemies = new int[1][2];
                        for (i = 0; i <= 0; i++) {
                            recruitEnemies[i][0] = 20;
                            recruitEnemies[i][1] = 18;
                        }
                        break;
                    // Position in the array, not the order of assignment, decides which entry is
                    // which. The entry at index 1 sits between the other two.
                    case 20:
                        recruitEnemies = new int[3][2];
                        recruitEnemies[1][0] = 22;
                        recruitEnemies[1][1] = 23;
                        recruitEnemies[0][0] = 7;
                        recruitEnemies[0][1] = 20;
                        recruitEnemies[2][0] = 8;
                        recruitEnemies[2][1] = 20;
                        break;
                    case 22:
                        recruitEnemies = new int[2][2];
                        recruitEnemies[0][0] = 23;
                        recruitEnemies[0][1] = 30;
                        recruitEnemies[1][0] = 24;
                        recruitEnemies[1][1] = 30;
                        break;
                    case 25:
                        recruitEnemies = new int[3][2];
                        recruitEnemies[1][0] = 25;
                        recruitEnemies[1][1] = 42;
                        recruitEnemies[0][0] = 9;
                        recruitEnemies[0][1] = 35;
                        recruitEnemies[2][0] = 11;
                        recruitEnemies[2][1] = 35;
                        break;
                    case 30:
                        recruitEnemies = new int[3][2];
                        recruitEnemies[1][0] = 27;
                        recruitEnemies[1][1] = 50;
                        recruitEnemies[0][0] = 10;
                        recruitEnemies[0][1] = 40;
                        recruitEnemies[2][0] = 11;
                        recruitEnemies[2][1] = 40;
                        break;
                    case 35:
                        recruitEnemies = new int[2][2];
                        for (i = 0; i < 2; i++) {
                            recruitEnemies[0][0] = 29;
                            recruitEnemies[0][1] = 63;
                            recruitEnemies[1][0] = 30;
                            recruitEnemies[1][1] = 63;
                        }
                        break;
                    case 40:
                        recruitEnemies = new int[1][2];
                        for (i = 0; i <= 0; i++) {
                            recruitEnemies[i][0] = 31;
                            recruitEnemies[i][1] = 72;
                        }
                        break;
                }

            }

            tickRepaint();
            // Enemies act first only outside edit mode.
            if (editMode == true) {
                enemyFirst = false;
            } else {
                enemyFirst = true;
            }
            ready = true;
            creditsScreen = new TransitionTask(this, recruitEvent, recruitEnemies, enemyFirst, ready);
            exitRequested = false;
            actionTimer = 0;
            tickRepaint();
            // If no case above matched, recruitEnemies is null and this throws. The catch prints
            // it, and speed, start and the switch to screen 46 are all skipped.
            creditsScreen.setupBattle(gameState, recruitEvent.length, recruitEnemies.length);
            tickRepaint();
            // Speed depends on the map
            int speed = 1;
            GfxUtil.randomInt(0, 100);

            // Maps 7 to 9 run at speed 3, maps 12 to 26 at speed 2, and every other map at 1.
            if (mapId == 7 || mapId == 8 || mapId == 9) {
                speed = 3;
            } else if (mapId > 11 && mapId < 27) {
                speed = 2;
            }
            tickRepaint();
            creditsScreen.loadBattleImages(speed);
            // Start it up.
            tickRepaint();
            creditsScreen.loadSprites();
            tickRepaint();
            creditsScreen.updateCanAct();
            creditsScreen.updateAlive();
            tickRepaint();
            // soundOn is static, so this turns sound off for the whole game, and nothing here
            // turns it back on.
            if (cgIndex > 5) {
                soundOn = false;
            }
            if (cgIndex == 5) {
                // Replaces the static pattern shared by every TransitionTask, not just this one.
                TransitionTask.flagsTable = new int[]{1, 1, 1, 1, 1, 1, 1, 0, 0, 1};
            }

            for (i = 0; i < 50; i++) {
                tickRepaint();
            }
            setScreen(46);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Each static image set is loaded once and kept until set back to null. For example,
     * panelImages holds "/ui/k0.png" through "/ui/k11.png".
     */
    private static void loadImages() {
        if (GameHost.panelImages == null) {
            GameHost.panelImages = new Image[12];
            for (int i = 0; i < GameHost.panelImages.length; ++i) {
                GameHost.panelImages[i] = GfxUtil.loadImage("/ui/k" + i + ".png");
            }
        }
        if (GameHost.buttonImages == null) {
            GameHost.buttonImages = new Image[4];
            for (int i = 0; i < GameHost.buttonImages.length; ++i) {
                GameHost.buttonImages[i] = GfxUtil.loadImage("/ui/kkk" + i + ".png");
            }
        }
        if (GameHost.backImages == null) {
            GameHost.backImages = new Image[2];
            for (int i = 0; i < GameHost.backImages.length; ++i) {
                GameHost.backImages[i] = GfxUtil.loadImage("/ui/back" + i + ".png");
            }
        }
    }


    /**
     * Counts kind-65 sprites among indices 0 to lastIndex inclusive and flags that ordinal in the
     * given row. For example, kind 65 at indices 1 and 4 with lastIndex 4 gives count 2, so
     * hitFlags[row][1] is set. At least one such sprite must be in range or index -1 throws; a
     * null row is skipped.
     */
    private void markClickable(final int row, final int lastIndex) {
        int count = 0;
        for (int i = 0; i < lastIndex + 1; ++i) {
            if (this.sprites[i] != null && this.sprites[i].kind == 65) {
                ++count;
            }
        }
        if (this.hitFlags[row] != null) {
            this.hitFlags[row][count - 1] = true;
        }
    }


    /**
     * In scripted mode, finishing the cutscene moves to the next step and restarts the shared
     * static frameCount.
     */
    private void resetActionA() {
        this.cutsceneDone = false;
        if (this.autoAdvance) {
            ++this.eventIndex;
            GameHost.frameCount = 0;
        }
    }


    /**
     * Same as resetActionA for dialog, but restarts the instance frame counter instead.
     */
    private void resetActionB() {
        this.dialogActive = false;
        if (this.autoAdvance) {
            ++this.eventIndex;
            this.frame = 0;
        }
    }


    /**
     * Starts every idle sprite of the kind and leaves sprites that are already moving alone. In
     * scripted mode each living sprite started advances eventIndex by one, so two matches advance
     * two steps; dead ones advance nothing. choiceMode changes only when some sprite matched.
     */
    private void setExtraSprite(final int kind, final int effect, final boolean dead) {
        if (!this.actionWaiting) {
            this.actionWaiting = true;
        }
        for (int i = 0; i < this.spriteCount; ++i) {
            if (this.sprites[i] != null && this.sprites[i].kind == kind && !this.sprites[i].moving) {
                this.sprites[i].moving = true;
                this.choiceMode = kind;
                this.sprites[i].dead = dead;
                this.sprites[i].setEffect(effect);
                if (!dead && this.autoAdvance) {
                    ++this.eventIndex;
                }
            }
        }
    }


    private void resetState() {
        this.autoAdvance = false;
        this.eventIndex = 0;
    }


    /**
     * Loads "/cartoon/cartoon<index>_data.data" into activeSteps and starts scripted playback. For
     * example, index 7 reads "/cartoon/cartoon7_data.data".
     */
    private void loadCartoonData(int index) {
        // Clears every sprite's motion and status flags so the cutscene starts from standing
        // poses.
        this.autoWalk = true;
        this.resetDrag();
        this.blocked = false;
        for (int i = 0; i < this.spriteCount; ++i) {
            if (this.sprites[i] != null) {
                this.sprites[i].offsetX = 0;
                this.sprites[i].offsetY = 0;
                this.sprites[i].attacking = false;
                this.sprites[i].moveY = 0;
                this.sprites[i].moveX = 0;
                this.sprites[i].burning = false;
                this.sprites[i].poisoned = false;
            }
        }
        this.resetState();
        try {
            StringBuffer sb = new StringBuffer();
            byte[] array = new byte[1];
            int readingCount = 0;
            int readingValues = 0;
            int inBody = 0;
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/cartoon/cartoon" + index + "_data.data");
            final int available = resourceAsStream.available();
            int row = 0;
            int column = 0;
            int stepCount = 0;
            // Format: <count> followed by rows written as ~a,b,c,d|
            for (int i = 0; i < available; ++i) {
                resourceAsStream.read(array);
                // every stored byte is shifted by 10
                array[0] -= 10;
                // Markers are compared after the shift, so '>' (code 62) is stored in the file as
                // byte 72. On '>', the digits gathered since '<' become the row count, and the
                // step table is sized to that many rows of four values.
                if (new String(array).equals(">")) {
                    readingCount = 0;
                    inBody = 1;
                    try {
                        stepCount = Integer.parseInt(sb.toString());
                    }
                    catch (Exception ex) {}
                    this.activeSteps = new int[stepCount][4];
                    sb = new StringBuffer();
                    // A fresh one-byte buffer matches none of the markers, so the checks below
                    // skip the byte already handled here. The same reset follows every byte that
                    // is consumed.
                    array = new byte[1];
                }
                if (readingCount != 0) {
                    sb.append(new String(array));
                    array = new byte[1];
                }
                // '<' is tested after the append, so the opening marker never becomes part of the
                // count digits.
                if (new String(array).equals("<")) {
                    readingCount = 1;
                    sb = new StringBuffer();
                    array = new byte[1];
                }
                if (inBody != 0) {
                    // '|' closes a row and stores its last value in the current column. Reading
                    // stops once stepCount rows are filled, so bytes after the last row are never
                    // examined.
                    if (new String(array).equals("|")) {
                        readingValues = 0;
                        this.activeSteps[row][column] = Integer.parseInt(sb.toString());
                        sb = new StringBuffer();
                        column = 0;
                        if (row >= stepCount - 1) {
                            break;
                        }
                        ++row;
                    }
                    // Values are comma-separated integers. A fifth value in a row runs past the
                    // four columns and ends reading through the catch, the same as a malformed
                    // number.
                    if (readingValues != 0) {
                        if (new String(array).equals(",")) {
                            this.activeSteps[row][column++] = Integer.parseInt(sb.toString());
                            sb = new StringBuffer();
                        }
                        else {
                            sb.append(new String(array));
                        }
                    }
                    // '~' is checked after the value handling, so the marker itself is never
                    // appended to a value.
                    if (new String(array).equals("~")) {
                        readingValues = 1;
                        column = 0;
                        sb = new StringBuffer();
                    }
                    array = new byte[1];
                }
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Playback starts from step 0 of the table just loaded.
        this.autoAdvance = true;
        this.isShopOpen = false;
        this.eventIndex = 0;
    }


    /**
     * Outcome 0 ends the script. Outcome 1 saves and opens screen 7, 2 requests exit, 3 moves to
     * the next story map by cgIndex, and 4 updates a chapter counter from the current step. Any
     * other value only clears the combat and shop flags.
     */
    private void advanceStory(final int outcome) {
        this.inCombat = false;
        this.resetScene();
        for (int i = 0; i < this.spriteCount; ++i) {
            if (this.sprites[i] != null && this.sprites[i].kind == 88) {
                this.sprites[i].active = false;
            }
        }
        if (outcome == 0) {
            this.autoAdvance = false;
            GameHost.paused = false;
            this.eventIndex = 0;
        }
        else if (outcome == 1) {
            this.saveHeroState();
            this.cutsceneDone = false;
            this.blocked = false;
            this.autoAdvance = false;
            GameHost.paused = false;
            this.eventIndex = 0;
            // While the shop flag is set, the chapter index does not advance.
            if (!this.isShopOpen) {
                ++this.cgIndex;
            }
            this.setScreen(7);
        }
        else if (outcome == 2) {
            this.cutsceneDone = false;
            this.autoAdvance = false;
            GameHost.paused = false;
            this.eventIndex = 0;
            GameHost.exitConfirmed = false;
            GameHost.editMode = true;
            if (!this.isShopOpen) {
                ++this.cgIndex;
            }
            this.exitRequested = true;
        }
        else if (outcome == 3) {
            for (int i = 0; i < this.spriteCount; ++i) {
                if (this.sprites[i] != null && this.sprites[i].kind == 88) {
                    this.sprites[i].active = false;
                }
            }
            this.blocked = false;
            this.autoAdvance = false;
            GameHost.paused = false;
            this.eventIndex = 0;
            // The early returns below are reached only while isShopOpen is false, so skipping the
            // reset at the end of the method changes nothing.
            if (!this.isShopOpen) {
                // Each listed cgIndex moves to the next index and enters a map; indexes not listed
                // leave cgIndex and the map unchanged. Index 5 goes to 50, 50 goes on to 6, and 30
                // jumps to 33.
                if (this.cgIndex == 1) {
                    ++this.cgIndex;
                    this.cutsceneDone = false;
                    this.actorId = 1;
                    this.setScreen(43);
                    return;
                }
                if (this.cgIndex == 3) {
                    ++this.cgIndex;
                    this.cutsceneDone = false;
                    this.actorId = 1;
                    // loadCartoonData switches autoAdvance back on, so branches that call it
                    // resume scripted playback instead of ending it.
                    this.loadCartoonData(this.cgIndex);
                    this.enterMap(2, 5, 19);
                    return;
                }
                if (this.cgIndex == 5) {
                    this.cgIndex = 50;
                    this.cutsceneDone = false;
                    this.actorId = 1;
                    this.enterMap(2, 19, 5);
                    return;
                }
                if (this.cgIndex == 6) {
                    ++this.cgIndex;
                    this.cutsceneDone = false;
                    this.actorId = 0;
                    this.enterMap(4, 30, 37);
                    return;
                }
                if (this.cgIndex == 7) {
                    ++this.cgIndex;
                    this.cutsceneDone = false;
                    this.actorId = 0;
                    this.loadCartoonData(this.cgIndex);
                    return;
                }
                if (this.cgIndex == 8) {
                    ++this.cgIndex;
                    this.cutsceneDone = false;
                    this.actorId = 0;
                    this.loadCartoonData(this.cgIndex);
                    this.enterMap(4, 33, 22);
                    return;
                }
                if (this.cgIndex == 9) {
                    ++this.cgIndex;
                    this.cutsceneDone = false;
                    this.actorId = 0;
                    this.loadCartoonData(this.cgIndex);
                    this.enterMap(4, 10, 10);
                    return;
                }
                if (this.cgIndex == 10) {
                    ++this.cgIndex;
                    this.cutsceneDone = false;
                    this.actorId = 0;
                    this.loadCartoonData(this.cgIndex);
                    this.enterMap(4, 10, 10);
                    return;
                }
                if (this.cgIndex == 11) {
                    ++this.cgIndex;
                    this.cutsceneDone = false;
                    this.actorId = 3;
                    this.enterMap(4, 10, 10);
                    return;
                }
                if (this.cgIndex == 13) {
                    ++this.cgIndex;
                    this.cutsceneDone = false;
                    this.actorId = 0;
                    this.enterMap(6, 26, 30);
                    return;
                }
                if (this.cgIndex == 14) {
                    ++this.cgIndex;
                    this.cutsceneDone = false;
                    this.actorId = 0;
                    this.loadCartoonData(this.cgIndex);
                    this.enterMap(5, 15, 4);
                    return;
                }
                if (this.cgIndex == 16) {
                    ++this.cgIndex;
                    this.cutsceneDone = false;
                    this.actorId = 1;
                    this.enterMap(5, 15, 4);
                    return;
                }
                if (this.cgIndex == 18) {
                    ++this.cgIndex;
                    this.cutsceneDone = false;
                    this.actorId = 0;
                    this.enterMap(11, 8, 15);
                    return;
                }
                if (this.cgIndex == 20) {
                    ++this.cgIndex;
                    this.cutsceneDone = false;
                    this.actorId = 0;
                    this.enterMap(15, 10, 19);
                    return;
                }
                if (this.cgIndex == 22) {
                    ++this.cgIndex;
                    this.cutsceneDone = false;
                    this.actorId = 1;
                    this.enterMap(18, 12, 12);
                    return;
                }
                if (this.cgIndex == 23) {
                    ++this.cgIndex;
                    this.cutsceneDone = false;
                    this.actorId = 0;
                    this.enterMap(19, 5, 25);
                    return;
                }
                if (this.cgIndex == 26) {
                    ++this.cgIndex;
                    this.cutsceneDone = false;
                    this.actorId = 1;
                    this.loadCartoonData(this.cgIndex);
                    this.enterMap(22, 8, 15);
                    return;
                }
                if (this.cgIndex == 27) {
                    ++this.cgIndex;
                    this.cutsceneDone = false;
                    this.actorId = 1;
                    this.enterMap(22, 8, 15);
                    return;
                }
                if (this.cgIndex == 28) {
                    ++this.cgIndex;
                    this.cutsceneDone = false;
                    this.actorId = 0;
                    this.enterMap(24, 15, 23);
                    return;
                }
                if (this.cgIndex == 30) {
                    this.cgIndex += 3;
                    this.cutsceneDone = false;
                    this.actorId = 1;
                    this.enterMap(26, 10, 10);
                    return;
                }
                if (this.cgIndex == 33) {
                    ++this.cgIndex;
                    this.cutsceneDone = false;
                    this.actorId = 1;
                    this.enterMap(11, 22, 9);
                    return;
                }
                if (this.cgIndex == 35) {
                    ++this.cgIndex;
                    this.cutsceneDone = false;
                    this.actorId = 0;
                    this.enterMap(1, 10, 25);
                    return;
                }
                if (this.cgIndex == 36) {
                    ++this.cgIndex;
                    this.cutsceneDone = false;
                    this.actorId = 0;
                    this.loadCartoonData(this.cgIndex);
                    this.enterMap(0, 10, 25);
                    return;
                }
                if (this.cgIndex == 37) {
                    ++this.cgIndex;
                    this.cutsceneDone = false;
                    this.actorId = 1;
                    this.enterMap(0, 15, 33);
                    return;
                }
                if (this.cgIndex == 38) {
                    ++this.cgIndex;
                    this.cutsceneDone = false;
                    this.actorId = 0;
                    this.enterMap(29, 15, 22);
                    return;
                }
                if (this.cgIndex == 40) {
                    ++this.cgIndex;
                    this.cutsceneDone = false;
                    this.actorId = 0;
                    this.loadCartoonData(this.cgIndex);
                    this.enterMap(27, 15, 22);
                    return;
                }
                if (this.cgIndex == 41) {
                    ++this.cgIndex;
                    this.cutsceneDone = false;
                    this.actorId = 0;
                    this.loadCartoonData(this.cgIndex);
                    this.enterMap(3, 15, 22);
                    return;
                }
                if (this.cgIndex == 50) {
                    this.cgIndex = 6;
                    this.cutsceneDone = false;
                    this.actorId = 1;
                    this.enterMap(70, 11, 6);
                    return;
                }
            }
        }
        else if (outcome == 4) {
            // Column 2 of the current step picks the chapter and column 3 picks the action. Action
            // 0 adds one to that chapter's counter, 2 sets it to the script's finalStep, and any
            // other value changes no counter. eventIndex must still point at this step, so it is
            // reset only afterwards.
            System.out.println("run in this place: " + this.activeSteps[this.eventIndex][3]);
            if (this.activeSteps[this.eventIndex][3] == 0) {
                ++this.counters[this.activeSteps[this.eventIndex][2]][0];
                this.setTableEntry(this.activeSteps[this.eventIndex][2], this.counters[this.activeSteps[this.eventIndex][2]][0]);
            }
            else if (this.activeSteps[this.eventIndex][3] == 2) {
                this.counters[this.activeSteps[this.eventIndex][2]][0] = this.chapterScripts[this.activeSteps[this.eventIndex][2]].finalStep;
                this.setTableEntry(this.activeSteps[this.eventIndex][2], this.counters[this.activeSteps[this.eventIndex][2]][0]);
            }
            this.rebuildEffects();
            this.saveHeroState();
            this.cutsceneDone = false;
            this.blocked = false;
            this.autoAdvance = false;
            GameHost.paused = false;
            this.eventIndex = 0;
        }
        this.isShopOpen = false;
    }


    private void resetWalk() {
        this.dragging2 = false;
        this.dragTileX = 0;
        this.dragTileY = 0;
        this.player.moveStepX = 4;
        this.player.moveStepY = 4;
    }


    /**
     * Targets the tile of the first sprite of the kind; for example, posX 100 with tileSize 16
     * gives tile 6. With no match, the target keeps its previous value. Calls while already
     * walking are ignored, so the target does not change mid-walk.
     */
    private void startWalkTo(final int kind) {
        if (!this.dragging2) {
            for (int i = 0; i < this.spriteCount; ++i) {
                if (this.sprites[i] != null && this.sprites[i].kind == kind) {
                    this.dragTileX = this.sprites[i].posX / this.tileSize;
                    this.dragTileY = this.sprites[i].posY / this.tileSize;
                    break;
                }
            }
            // Walking runs at speed 16 with the game paused; resetWalk restores speed 4 and unsets
            // the target.
            this.dragging2 = true;
            this.player.moveStepX = 16;
            this.player.moveStepY = 16;
            GameHost.paused = true;
        }
    }


    /**
     * frameCount restarts for every scene. screenState is assigned only after the switch, so code
     * run from the cases still sees the previous state.
     */
    public final void setScene(final int state) {
        GameHost.frameCount = 0;
        switch (state) {
            // Cases 27 and 31 both wrap pending dialogText into infoLines and consume it; only 27
            // unpauses.
            case 27:
                this.infoLines = null;
                if (this.dialogText != null) {
                    this.infoLines = GfxUtil.wrapText(this.dialogText, 144);
                }
                this.dialogText = null;
                GameHost.paused = false;
                break;
            case 31:
                this.infoLines = null;
                if (this.dialogText != null) {
                    this.infoLines = GfxUtil.wrapText(this.dialogText, 144);
                }
                this.dialogText = null;
                break;
            case 40:
                loadImages();
                GameHost.paused = false;
                break;
            case 30:
                loadImages();
                if (GameHost.pageBackground == null) {
                    GameHost.pageBackground = GfxUtil.loadImage("/u_0.png");
                }
                this.animation = new ShopPanel(this, GameHost.panelImages, GameHost.pageBackground, this.player.fxTicks);
                break;
            case 42:
                loadImages();
                if (GameHost.pageBackground == null) {
                    GameHost.pageBackground = GfxUtil.loadImage("/u_0.png");
                }
                this.cutscene = new EnhanceScreen(this, GameHost.panelImages, GameHost.pageBackground);
                break;
            case 17:
                this.focusedSide = 0;
                this.label1 = "我想学习";
                this.label2 = "暂不学习";
                break;
            case 28:
                loadImages();
                this.choiceSel = 0;
                this.dialog = null;
                this.dialog = new Animator(this.encounterRate);
                break;
            case 41:
                // cgIndex must be a valid index into GameData.mapHints here.
                this.dialogLines = GfxUtil.wrapText(GameData.mapHints[this.cgIndex], 280);
                break;
            case 14:
                this.checkSavedGame();
                this.dialogState = 0;
                this.cursor2 = 0;
                this.clearImages();
                if (this.bgImageB == null) {
                    this.bgImageB = GfxUtil.loadImage("/ui/menutxt.png");
                }
                if (this.bgImageA == null) {
                    this.bgImageA = GfxUtil.loadImage("/ui/menuback.png");
                }
                if (GameHost.backImages == null) {
                    GameHost.backImages = new Image[4];
                    GameHost.backImages[2] = GfxUtil.loadImage("/ui/a0.png");
                    GameHost.backImages[3] = GfxUtil.loadImage("/ui/a1.png");
                }
                break;
            case 12:
                this.clearImages();
                loadImages();
                this.loadImages2();
                if (GameHost.pageBackground == null) {
                    GameHost.pageBackground = GfxUtil.loadImage("/u_0.png");
                }
                this.archivePanel = new BattleWindow(this, GameHost.panelImages, GameHost.pageBackground);
                break;
            case 29:
                this.cgScrollY = 0;
                this.creditLines = null;
                // The story file is numbered from 1: bannerTimer 0 reads "/say/story1.say".
                this.creditLines = GfxUtil.wrapText(GfxUtil.readResourceString("/say/story" + (this.bannerTimer + 1) + ".say", 0), 220);
                break;
            case 13:
                this.scrollX = 0;
                this.textLines = null;
                break;
            case 11:
                GameHost.paused = false;
                this.archivePanel = null;
                this.dialogState = 0;
                this.cursor2 = 0;
                this.bgImageB = null;
                this.bgImageA = null;
                // Dropping the shared back images lets the next loadImages call or case 14 load
                // them again.
                GameHost.backImages = null;
                this.images1 = null;
                this.images2 = null;
                this.image1 = null;
                this.hpBar = null;
                break;
            default:
                break;
        }
        GameHost.screenState = state;
    }


    /**
     * Moves every sprite of the kind, then advances the script once even if none matched.
     */
    private void setSpritePosition(final int kind, final int posX, final int posY) {
        for (int i = 0; i < this.spriteCount; ++i) {
            if (this.sprites[i] != null && this.sprites[i].kind == kind) {
                this.sprites[i].posX = posX;
                this.sprites[i].posY = posY;
            }
        }
        if (this.autoAdvance) {
            ++this.eventIndex;
        }
    }


    /**
     * This draws one frame of the current screen effect and steps its state. Phases assume a 240 ×
     * 320 screen and call resetActionB when they finish. Phase 0 draws nothing.
     */
    private void drawPhase(Graphics graphics, int phase) {
        GfxUtil.resetClip(graphics);


        switch (phase) {
            case 0:
                return;
            case 5: // 闪烁特效
            {
                // This starts on black and alternates every call; 11 fills (frame 0 to 10) are
                // drawn before the phase ends.
                if (frame % 2 == 0) {
                    graphics.setColor(0);
                } else {
                    graphics.setColor(0xFFFFFF);
                }
                graphics.fillRect(0, 0, 240, 320);
                frame++;
                if (frame > 10) {
                    resetActionB();
                }
                break;
            }
            case 4: // 渐变特效（根据模式切换变亮/变暗）
            {
                // Cases 4 and 9 step alphaStep in opposite directions. Here, with mapId 0,
                // dropping from 168 to 108 by 4 takes 15 calls. With a nonzero mapId, rising from
                // 0 to 50 by 5 takes 10 calls.
                if (mapId != 0) {
                    alphaStep += 5;
                    if (alphaStep >= 50) {
                        resetActionB();
                    }
                } else {
                    alphaStep -= 4;
                    if (alphaStep <= 108) {
                        resetActionB();
                    }
                }
                break;
            }
            case 6: // heixf 特效
            {
                // Every sprite phase shares effect. It is created on the first call and set back
                // to null once its animation finishes, so the next sprite phase loads its own
                // files.
                if (effect == null) {
                    effect = new SpriteData("/spr/heixf.sprite", "/spr/heixf.png");
                    effect.setAnimation(0);
                }
                // eventArgs[1] and eventArgs[2] give the effect position relative to the current
                // draw offsets.
                effect.draw(graphics, cameraX + eventArgs[1], cameraY2 + eventArgs[2]);
                effect.update();
                if (effect.finished) {
                    resetActionB();
                    effect = null;
                }
                break;
            }
            case 15: // 黑底战斗特效
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                if (effect == null) {
                    effect = new SpriteData("/battle/act/effect.sprite", "/battle/act/effect.png");
                    effect.setAnimation(1);
                }
                // Unlike the other sprite phases, this one ignores shakeOffset and cameraY and
                // draws at the raw event coordinates over a black screen.
                effect.draw(graphics, eventArgs[1], eventArgs[2]);
                effect.update();
                if (effect.finished) {
                    resetActionB();
                    effect = null;
                }
                break;
            }
            case 7: // 闪光特效
            {
                if (effect == null) {
                    effect = new SpriteData("/spr/flash.sprite", "/spr/flash.png");
                }
                effect.draw(graphics, cameraX + eventArgs[1], cameraY2 + eventArgs[2]);
                effect.update();
                if (effect.finished) {
                    resetActionB();
                    effect = null;
                }
                break;
            }
            case 11: // 战斗特效 11
            {
                if (effect == null) {
                    effect = new SpriteData("/battle/effect/11.sprite", "/battle/effect/11.png");
                    effect.setAnimation(2);
                }
                effect.draw(graphics, cameraX + eventArgs[1], cameraY2 + eventArgs[2]);
                effect.update();
                if (effect.finished) {
                    resetActionB();
                    effect = null;
                }
                break;
            }
            case 8: // jg 特效
            {
                if (effect == null) {
                    effect = new SpriteData("/spr/jg.sprite", "/spr/jg.png");
                    effect.setAnimation(0);
                }
                effect.draw(graphics, cameraX + eventArgs[1], cameraY2 + eventArgs[2]);
                effect.update();
                if (effect.finished) {
                    resetActionB();
                    effect = null;
                }
                break;
            }
            case 22: // shengqi 特效
            {
                if (effect == null) {
                    effect = new SpriteData("/spr/shengqi.sprite", "/spr/shengqi.png");
                    effect.setAnimation(0);
                }
                effect.draw(graphics, cameraX + eventArgs[1], cameraY2 + eventArgs[2]);
                effect.update();
                if (effect.finished) {
                    resetActionB();
                    effect = null;
                }
                break;
            }
            case 12: // 战斗特效动画 22
            {
                if (effect == null) {
                    effect = new SpriteData("/battle/act/effect.sprite", "/battle/act/effect.png");
                    effect.setAnimation(22);
                }
                effect.draw(graphics, cameraX + eventArgs[1], cameraY2 + eventArgs[2]);
                effect.update();
                if (effect.finished) {
                    resetActionB();
                    effect = null;
                }
                break;
            }
            case 1: // 黑屏显示
            {
                GfxUtil.resetClip(graphics);
                graphics.setColor(0);
                graphics.fillRect(0, 0, 240, 320);
                resetActionB();
                break;
            }
            case 2: // 白屏
            {

                // This phase never calls resetActionB, so it keeps filling white on every call.
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, 240, 320);
                break;
            }
            case 3: // 屏幕震荡
            {
                if (frame % 2 == 0) {
                    // Even frames move left 2 and odd frames move right 2. The phase ends after 12
                    // steps (frame 0 to 11), six each way, so shakeOffset ends where it began.
                    cameraX -= 2;
                } else {
                    cameraX += 2;
                }
                frame++;
                if (frame > 11) {
                    resetActionB();
                }
                break;
            }
            case 9: // 渐变（根据模式切换方向）
            {
                // With a nonzero mapId, 10 steps of 5 take alphaStep from 50 to 0. With mapId 0 it
                // climbs by 4 until it reaches 168.
                if (mapId != 0) {
                    alphaStep -= 5;
                    if (alphaStep <= 0) {
                        resetActionB();
                    }
                } else {
                    alphaStep += 4;
                    if (alphaStep >= 168) {
                        resetActionB();
                    }
                }
                break;
            }
            case 10: // 黑屏淡出
                // The fade is drawn with the current value before it is stepped. From 255, steps
                // of 10 end the phase on the 26th call with fadeAlpha at -5.
                drawFade(graphics, 0, 0, 0, 240, 320);
                fadeAlpha -= 10;
                if (fadeAlpha <= 0) {
                    resetActionB();
                }
                break;
            case 13: // 黑屏淡入
                // From 0, steps of 10 end this phase on the 26th call with fadeAlpha at 260.
                drawFade(graphics, 0, 0, 0, 240, 320);
                fadeAlpha += 10;
                if (fadeAlpha >= 255) {
                    resetActionB();
                }
                break;
            case 14: // CG演出
            {
                // 结局字幕
                if (cgIndex == 41) {
                    if (frame == 0 || frame == 1 || frame == 2) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setColor(0xFFFFFF);
                        graphics.drawString("《魔剑仙侠传》终!", 240 / 2, 138, Graphics.TOP | Graphics.HCENTER);
                        drawFade(graphics, 0, 0, 0, 240, 320);
                        if (frame == 0) {
                            // From 0, steps of 15 reach 255 exactly in 17 calls (17 × 15 = 255),
                            // so the fade-out below also lands on 0 with no remainder.
                            if (fadeAlpha < 255) {
                                fadeAlpha += 15;
                            } else {
                                fadeAlpha = 255;
                                frameCount = 0;
                                frame++;
                            }
                        }
                        if (frame == 1) {
                            if (frameCount > 20) {
                                frame++;
                            }
                        }
                        if (frame == 2) {
                            if (fadeAlpha > 0) {
                                fadeAlpha -= 15;
                            } else {
                                fadeAlpha = 0;
                                dialogActive = false;
                                // Unlike the other captions, the ending caption clears
                                // dialogActive and switches to screen 2 instead of calling
                                // resetActionB.
                                setScreen(2);
                            }
                        }
                    }

                }
                // 过场字幕
                if (cgIndex == 50 || cgIndex == 11) {
                    if (frame == 0 || frame == 1 || frame == 2) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setColor(0xFFFFFF);
                        if (cgIndex == 50) {
                            graphics.drawString("此时，羲和派内...", 240 / 2, 138, Graphics.TOP | Graphics.HCENTER);
                        } else if (cgIndex == 11) {
                            graphics.drawString("天渐渐黑了下来...", 240 / 2, 138, Graphics.TOP | Graphics.HCENTER);
                        }
                        drawFade(graphics, 0, 0, 0, 240, 320);
                        if (frame == 0) {
                            if (fadeAlpha < 255) {
                                fadeAlpha += 15;
                            } else {
                                fadeAlpha = 255;
                                frameCount = 0;
                                frame++;
                            }
                        }
                        if (frame == 1) {
                            if (frameCount > 20) {
                                frame++;
                            }
                        }
                        if (frame == 2) {
                            if (fadeAlpha > 0) {
                                fadeAlpha -= 15;
                            } else {
                                resetActionB();
                            }
                        }
                    }

                }
                // 开场CG
                if (cgIndex == 1) {
                    // 加载两张图片
                    if (frame == 0) {
                        // Loading happens only in stage 0, so the two images are read once per
                        // play.
                        cgImages = new Image[2];
                        cgImages[0] = GfxUtil.loadImage("/cg/ccc0.png");
                        cgImages[1] = GfxUtil.loadImage("/cg/ccc1.png");
                        scrollY = 0;
                        frame++;
                        frameCount = 0;
                    }
                    // 第1张图片逐步下移
                    if (frame == 1) {
                        // The black bars leave only rows 112 to 207 visible, a 96-pixel band. The
                        // image top starts at -112 and moves 4 pixels a call until scrollY hits
                        // 224, 56 calls later, which puts it at 112.
                        graphics.drawImage(cgImages[0], 0, scrollY - 112, 0);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 112);
                        graphics.fillRect(0, 112 + 96, 240, 112);
                        scrollY += 4;
                        if (scrollY >= 224) {
                            scrollY = 224;
                            frameCount = 0;
                            frame++;
                        }
                    }
                    if (frame == 2) {
                        graphics.drawImage(cgImages[0], 0, scrollY - 112, 0);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 112);
                        graphics.fillRect(0, 112 + 96, 240, 112);
                        if (frameCount > 10) {
                            frameCount = 0;
                            frame++;
                        }

                    }
                    if (frame == 3) {
                        GfxUtil.drawBlurred(cgImages[0], graphics, 0, 0, cgImages[0].getWidth(), 96, 90 + 21, 0, 3);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 112);
                        graphics.fillRect(0, 112 + 96, 240, 112);
                        if (frameCount > 3) {
                            frameCount = 0;
                            frame++;
                        }
                    }
                    // 在第1张之上叠加第2张图片
                    if (frame == 4) {
                        GfxUtil.drawBlurred(cgImages[0], graphics, 0, 0, cgImages[0].getWidth(), 96, 90 + 21, 0, 3);
                        graphics.drawImage(cgImages[1], 0, scrollY - 112, 0);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 112);
                        graphics.fillRect(0, 112 + 96, 240, 112);
                        if (frameCount > 3) {
                            frameCount = 0;
                            frame++;
                        }
                    }
                    // 释放资源
                    if (frame == 5) {
                        // The images are dropped and a collection is requested once the opening CG
                        // is over.
                        resetActionB();
                        cgImages = null;
                        System.gc();
                    }

                    // 闪回剧情
                    if (frame == 9 || frame == 10 || frame == 11) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setColor(0xFFFFFF);
                        graphics.drawString("他自己倒是无所谓，", 240 / 2, 138, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("反正也总是一个人，", 240 / 2, 160, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("自由自在惯了。", 240 / 2, 182, Graphics.TOP | Graphics.HCENTER);
                        drawFade(graphics, 0, 0, 0, 240, 320);
                        if (frame == 9) {
                            if (fadeAlpha < 255) {
                                fadeAlpha += 15;
                            } else {
                                fadeAlpha = 255;
                                frameCount = 0;
                                frame++;
                            }

                        }
                        if (frame == 10) {
                            if (frameCount > 20) {
                                frame++;
                            }
                        }
                        if (frame == 11) {
                            if (fadeAlpha > 0) {
                                fadeAlpha -= 15;
                            } else {
                                fadeAlpha = 0;
                                frame++;
                            }
                        }
                    }
                    // 话说
                    if (frame == 12 || frame == 13 || frame == 14) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 240, 320);
                        graphics.setColor(0xFFFFFF);
                        graphics.drawString("话说这天是他一个", 240 / 2, 138, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("月来第一次来上学", 240 / 2, 160, Graphics.TOP | Graphics.HCENTER);
                        graphics.drawString("......", 240 / 2, 182, Graphics.TOP | Graphics.HCENTER);
                        drawFade(graphics, 0, 0, 0, 240, 320);
                        if (frame == 12) {
                            if (fadeAlpha < 255) {
                                fadeAlpha += 15;
                            } else {
                                fadeAlpha = 255;
                                frame++;
                                frameCount = 0;
                            }

                        }
                        if (frame == 13) {
                            if (frameCount > 20) {
                                frame++;
                            }
                        }
                        if (frame == 14) {
                            if (fadeAlpha > 0) {
                                fadeAlpha -= 15;
                            } else {
                                fadeAlpha = 0;
                                resetActionB();
                            }
                        }
                    }

                }
                break;
            }
            case 16: // 闪白渐变
                drawFade(graphics, 0xFFFFFF, 0, 0, 240, 320);
                fadeAlpha -= 10;
                if (fadeAlpha <= 0) {
                    resetActionB();
                }
                break;
            case 17: // 过渡动画
                // This is set on every call while the transition plays. A false return from
                // Transition.play ends the phase.
                alphaStep = 30;
                if (!Transition.play(graphics, true, true, 3, 0, 0, 320, 320, 0, 3, 20)) {
                    resetActionB();
                }
                break;
            case 18: // 过渡动画（第二种）
                if (!Transition.play(graphics, true, false, 3, 0, 0, 320, 320, 0, 3, 20)) {
                    resetActionB();
                }
                break;
            case 19: // 设置 alphaStep 后结束
                alphaStep = 30;
                resetActionB();
                break;
            case 20: // 火花飘落粒子
            {
                if (fireEffect == null) {
                    fireEffect = new SpriteData("/spr/fire.sprite", "/spr/fire.png");
                    particles = new Actor[30];
                    int cx = 0;
                    for (int i = 0; i < particles.length; i++) {
                        cx = Math.abs(GfxUtil.randomInt(0, 240));
                        particles[i] = new Actor(fireEffect, 0, cx, 200);
                        particles[i].setAction(Math.abs(GfxUtil.randomInt(0, 3)));
                        particles[i].moveStepX = GfxUtil.randomInt(-5, 5);
                        particles[i].moveStepY = 0;
                    }
                    // Only particle 0 starts with a downward speed. The rest fall only after the
                    // previous particle's roll hands them one.
                    particles[0].moveStepY = Math.abs(GfxUtil.randomInt(1, 5));
                }
                // 画
                for (int i = 0; i < particles.length; i++) {
                    particles[i].draw(graphics, cameraX, cameraY2);
                }
                // 动
                for (int i = 0; i < particles.length; i++) {
                    particles[i].posX += particles[i].moveStepX;
                    particles[i].posY += particles[i].moveStepY;
                    particles[i].animTicks = Math.abs(GfxUtil.randomInt(0, 16));
                    // When a particle's roll exceeds 15 it gets a new sideways step. It also gives
                    // the next particle a fall speed from randomInt(1, 5), with the last particle
                    // handing it to particle 0.
                    if (particles[i].animTicks > 15) {
                        particles[i].moveStepX = GfxUtil.randomInt(-5, 5);
                        particles[i].animTicks = 0;
                        if (i < particles.length - 1) {
                            particles[i + 1].moveStepY = Math.abs(GfxUtil.randomInt(1, 5));
                        } else if (i == particles.length - 1) {
                            particles[0].moveStepY = Math.abs(GfxUtil.randomInt(1, 5));
                        }
                    }
                    // Particles that pass y 520 (240 * 2 + 40) restart at the top with zero speed.
                    // They wait for a neighbour's roll to start them falling again.
                    if (particles[i].posY > 240 * 2 + 40) {
                        particles[i].posY = 0;
                        particles[i].posX = Math.abs(GfxUtil.randomInt(0, 240));
                        particles[i].moveStepX = 0;
                        particles[i].moveStepY = 0;
                        particles[i].animTicks = 0;
                    }
                    particles[i].update();
                }
                break;
            }
            case 21: // 光芒闪切
            {
                if (glowImages == null) {
                    glowImages = new Image[4];
                    for (int i = 0; i < glowImages.length; i++) {
                        glowImages[i] = GfxUtil.loadImage("/spr/guang"
                                + i + ".png");
                    }
                }
                // flashCount is bumped before the tests. Calls 1–2 only dim the screen, calls 3–4
                // draw glow images 2 then 0, and calls 5–6 draw 3 then 1. Calls 7–8 fill white,
                // and call 9 resets the count and drops the images.
                flashCount++;
                // This is forced to 100 on every call, so any earlier fade level is overwritten
                // while this phase runs.
                fadeAlpha = 100;
                drawFade(graphics, 0, 0, 0, 240, 320);
                if (flashCount >= 2) {
                    if (flashCount >= 3 && flashCount < 5) {
                        graphics.drawImage(glowImages[2], cameraX + eventArgs[1],
                                cameraY2 + eventArgs[2], Graphics.HCENTER | Graphics.VCENTER);
                        graphics.drawImage(glowImages[0], cameraX + eventArgs[1],
                                cameraY2 + eventArgs[2], Graphics.HCENTER | Graphics.VCENTER);
                    } else if (flashCount >= 5 && flashCount < 7) {
                        graphics.drawImage(glowImages[3], cameraX + eventArgs[1],
                                cameraY2 + eventArgs[2], Graphics.HCENTER | Graphics.VCENTER);
                        graphics.drawImage(glowImages[1], cameraX + eventArgs[1],
                                cameraY2 + eventArgs[2], Graphics.HCENTER | Graphics.VCENTER);
                    } else if (flashCount >= 7 && flashCount < 9) {
                        graphics.setColor(0xFFFFFF);
                        graphics.fillRect(0, 0, 240, 320);
                    } else if (flashCount >= 9) {
                        flashCount = 0;
                        resetActionB();
                        glowImages = null;
                    }
                }
                break;
            }
        }
    }


    private void resetScene() {
        backgroundImage3 = null;
        frame = 0;
        dialogActive = false;
    }


    /**
     * Resets the scene and moves on according to {@code bannerTimer}.
     *
     */
    private void advanceMode() {

        // Only values 0 and 1 are handled; any other bannerTimer leaves the scene untouched.
        switch (bannerTimer) {
            // 场景转换

            case 0:
                resetScene();
                eventIndex++;
                screenState = 11;
                break;
            case 1:
                frameCounter = 0;
                actorId = 1;
                resetScene();
                setScreen(48);
        }
    }


    /**
     * Finds the unfinished chapter script on the current map whose target matches the given value.
     *
     * @param index the target value to search for
     * @return the index of the matching chapter script, or -1 if not found
     */
    private int findEffectIndex(int index) {
        if (chapterScripts == null) {
            return -1;
        }
        // The first match in array order is returned. Kind-5 scripts that are not fixed match on
        // gateMap and gateValue. All others, including fixed kind 5, match on spawnMap and spawnX.
        // A script whose step has reached the length of its event table row never matches.
        for (int i = 0; i < chapterScripts.length; i++) {
            if (!chapterScripts[i].finished) {
                if (!chapterScripts[i].fixed && chapterScripts[i].kind == 5) {
                    if (chapterScripts[i].gateMap == mapId
                            && chapterScripts[i].target == index
                            && chapterScripts[i].step < GameData.eventTable[chapterScripts[i].eventId].length) {
                        return i;
                    }
                } else if (chapterScripts[i].spawnMap == mapId && chapterScripts[i].spawnX == index
                        && chapterScripts[i].step < GameData.eventTable[chapterScripts[i].eventId].length) {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Resets chapter script entries from the counters array, carrying over the current count.
     */
    private void rebuildEffects() {
        // Each live script's count is saved into column 2 before the array is replaced, so the
        // rebuilt scripts start from the old counts. If chapterScripts is present it must have at
        // least counters.length entries.
        for (int i = 0; i < counters.length; i++) {
            if (chapterScripts != null && chapterScripts[i] != null) {
                counters[i][2] = chapterScripts[i].count;
            }
        }
        chapterScripts = new ChapterScript[counters.length];
        for (int i = 0; i < counters.length; i++) {
            chapterScripts[i] = new ChapterScript(i, counters[i][0], counters[i][2]);
            // The returned lines are dropped. The call is made because it also refreshes count for
            // item and pet scripts.
            buildStatusText(i);
        }
    }


    /**
     * Adds or updates a map entry in the extraData table.
     *
     * @param key   the key identifier
     * @param value the value to store
     */
    private void setTableEntry(int key, int value) {
        // The first entry creates a one-row table.
        if (extraData == null) {
            extraData = new int[1][2];
            extraData[0][0] = key;
            extraData[0][1] = value;
            return;
        }
        boolean updated = false;
        // Keys stay unique, because an existing key has its value overwritten rather than getting
        // a second row.
        for (int row = 0; row < extraData.length; row++) {
            if (extraData[row][0] == key) {
                extraData[row][1] = value;
                updated = true;
                break;
            }
        }
        if (!updated) {
            // A new key grows the table by one row through a temporary copy, keeping the existing
            // order. For example, three rows plus a new key give four rows with the new key at
            // index 3.
            int[][] table = new int[extraData.length][2];
            for (int row = 0; row < table.length; row++) {
                System.arraycopy(extraData[row], 0, table[row], 0, extraData[row].length);
            }
            extraData = new int[table.length + 1][2];
            for (int row = 0; row < table.length; row++) {
                System.arraycopy(table[row], 0, extraData[row], 0, table[row].length);
            }
            extraData[table.length][0] = key;
            extraData[table.length][1] = value;
        }
    }


    /**
     * Builds the status display text for a chapter script based on its kind.
     *
     * @param scriptIndex the index of the chapter script
     * @return the formatted status text lines, or null for an unhandled kind
     */
    public final String[] buildStatusText(int scriptIndex) {
        String[] statusLines = null;
        // Finished scripts always read 已完成 whatever their kind. Unfinished scripts of a kind other
        // than 0, 1, 2, 3 or 5 return null.
        if (!chapterScripts[scriptIndex].finished) {
            switch (chapterScripts[scriptIndex].kind) {
                case 1:
                    // 击杀数
                    statusLines = GfxUtil.wrapText("已杀" + chapterScripts[scriptIndex].count + "个", 80);
                    break;
                case 0:
                    // 银两数
                    statusLines = GfxUtil.wrapText("已有" + gameState.gold + "钱", 80);
                    break;
                case 5:
                    // 寻找
                    statusLines = GfxUtil.wrapText("未找到", 80);
                    break;
                case 3:
                    // 道具数
                    if (gameState.database.equips != null) {
                        if (gameState.database.indexOf(chapterScripts[scriptIndex].gateMap, 0) >= 0) {
                            chapterScripts[scriptIndex].count = gameState.database.equips[gameState.database.indexOf(chapterScripts[scriptIndex].gateMap, 0)].count;
                        } else {
                            chapterScripts[scriptIndex].count = 0;
                        }
                    } else {
                        chapterScripts[scriptIndex].count = 0;
                    }
                    statusLines = GfxUtil.wrapText("已有" + chapterScripts[scriptIndex].count + "个", 80);
                    break;
                case 2:
                    // 宠物数
                    if (gameState.database.items != null) {
                        if (gameState.database.indexOf(chapterScripts[scriptIndex].gateMap) >= 0) {
                            chapterScripts[scriptIndex].count = gameState.database.items[gameState.database.indexOf(chapterScripts[scriptIndex].gateMap)].count;
                        } else {
                            chapterScripts[scriptIndex].count = 0;
                        }
                    } else {
                        chapterScripts[scriptIndex].count = 0;
                    }
                    statusLines = GfxUtil.wrapText("已有" + chapterScripts[scriptIndex].count + "个", 80);
                    break;
            }
        } else {
            statusLines = GfxUtil.wrapText("已完成", 80);
        }
        return statusLines;
    }


    /**
     * Transition state machine advanced one step per call: frame 0 fades to black, frame 1 waits
     * for advanceReady, frame 2 fades back out and moves to the next page.
     */
    private void playTransition(Graphics graphics) {
        if (this.frame == 0 || this.frame == 1 || this.frame == 2) {
            GameHost.drawFade(graphics, 0, 0, 0, 240, 320);
            if (this.frame == 0) {
                if (GameHost.fadeAlpha < 255) {
                    // Steps of 5 from 0 reach exactly 255 after 51 calls; the else branch clamps
                    // any other starting value.
                    GameHost.fadeAlpha += 5;
                } else {
                    GameHost.fadeAlpha = 255;
                    GameHost.frameCount = 0;
                    ++this.frame;
                }
            }
            if (this.frame == 1) {
                // In cgPage 2 the banner offset startY slides in by 5 per call, up to 255,
                // before the wait ends.
                if (this.cgPage == 2) {
                    this.overlayShown = true;
                    if (!this.hideBanner) {
                        this.startY += 5;
                        if (this.startY >= 255) {
                            this.startY = 255;
                            this.hideBanner = true;
                        }
                    }
                }
                if (this.advanceReady) {
                    ++this.frame;
                }
            }
            if (this.frame == 2) {
                if (this.cgPage == 2) {
                    System.out.println("run in this place 11743");
                    // Returns after each 15-step so the slide-out spans several calls; 255 reaches
                    // 0 in 17 steps, and only the next call resets and continues.
                    if (this.startY > 0) {
                        this.startY -= 15;
                        return;
                    }
                    this.startY = 0;
                    this.overlayShown = false;
                    this.hideBanner = false;
                } else if (GameHost.fadeAlpha > 0) {
                    GameHost.fadeAlpha -= 15;
                    return;
                }
                // Reset runs only once the fade or slide has finished, so the next transition
                // starts at alpha 0 and frame 0.
                GameHost.fadeAlpha = 0;
                this.frame = 0;
                this.advanceReady = false;
                this.nextCgPage();
            }
        }
    }


    private static void drawFadedImage(Graphics graphics, Image image, int alpha, int x, int y) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int i = 0;
        while (i < pixels.length) {
            // Keeps RGB and replaces the alpha byte; alpha must be 0..255 or its high bits are
            // lost in the shift.
            pixels[i] = (pixels[i] & 0xFFFFFF | alpha << 24 );
            ++i;
        }
        graphics.drawRGB(pixels, 0, image.getWidth(), x, 50, image.getWidth(), image.getHeight(), true);
    }


    private void drawRoleRow(Graphics graphics, int x, int y, int slot, int role, String text) {
        GfxUtil.resetClip(graphics);
        graphics.setColor(4731974);
        graphics.fillRect(x, y, 35, 35);
        graphics.drawImage(this.images1[role], x + 17, y, 17);
        graphics.setColor(14984493);
        graphics.fillRect(x + 35 + 2, y, 110, 18);
        // b_name.png holds four stacked name strips, one per role index.
        GfxUtil.drawAnchored(graphics, this.image1, 125, y + 1, 0, role * this.image1.getHeight() / 4, this.image1.getWidth(), this.image1.getHeight() / 4, 17);
        graphics.setColor(255);
        graphics.drawString("" + this.gameState.getLevel(role) + "级", x + 110, y + 1, 0);
        GfxUtil.drawAnchored(graphics, this.hpBar, x + 35 + 4, y + 18, 0, 0, this.hpBar.getWidth(), this.hpBar.getHeight() / 5, 20);
        // hpBar rows: 0 is the empty track, 1 the HP fill, 2 the MP fill. Fill width is
        // width*current/max, e.g. 100*30/120 = 25 px. A max of 0 throws ArithmeticException.
        GfxUtil.drawAnchored(graphics, this.hpBar, x + 35 + 4, y + 18, 0, this.hpBar.getHeight() / 5, this.hpBar.getWidth() * this.gameState.getHp(this.gameState.activeIds[slot]) / this.gameState.getMaxHp(this.gameState.activeIds[slot]), this.hpBar.getHeight() / 5, 20);
        GfxUtil.drawAnchored(graphics, this.hpBar, x + 35 + 4, y + 18 + 9, 0, 0, this.hpBar.getWidth(), this.hpBar.getHeight() / 5, 20);
        GfxUtil.drawAnchored(graphics, this.hpBar, x + 35 + 4, y + 18 + 9, 0, (this.hpBar.getHeight() << 1) / 5, this.hpBar.getWidth() * this.gameState.getMp(this.gameState.activeIds[slot]) / this.gameState.getMaxMp(this.gameState.activeIds[slot]), this.hpBar.getHeight() / 5, 20);
        if (text != null) {
            graphics.setColor(0xFFFFFF);
            graphics.drawString("" + text, x + 110, y + 18, 20);
            // The selection frame is drawn only for the cursor's slot, and only when text is
            // given.
            if (this.cursor == slot) {
                GfxUtil.resetClip(graphics);
                graphics.drawImage(this.images2[1], x - 8, y - 8, 0);
                GfxUtil.drawImageTransformed(graphics, this.images2[1], (byte) 2, x - 8 + 140, y - 8);
                graphics.drawImage(this.images2[2], x - 8 + 2, y - 8 + 30, 0);
                GfxUtil.drawImageTransformed(graphics, this.images2[2], (byte) 2, x - 8 + 140 + 3, y - 8 + 30);
                graphics.drawImage(this.images2[0], 120, y - 8, 0);
            }
        }
    }


    /**
     * Loads each image only while it is null, so repeated calls reuse what is already loaded.
     */
    private void loadImages2() {
        int i;
        if (this.images1 == null) {
            this.images1 = new Image[4];
            for (i = 0; i < this.images1.length; ++i) {
                this.images1[i] = GfxUtil.loadImage("/ui/role/" + i + ".png");
            }
        }
        if (this.image1 == null) {
            this.image1 = GfxUtil.loadImage("/battle/b_name.png");
        }
        if (this.hpBar == null) {
            this.hpBar = GfxUtil.loadImage("/ui/shu_hm.png");
        }
        if (this.images2 == null) {
            this.images2 = new Image[3];
            this.images2[0] = GfxUtil.loadImage("/battle/b_sel0.png");
            this.images2[1] = GfxUtil.loadImage("/battle/b_sel1.png");
            this.images2[2] = GfxUtil.loadImage("/battle/b_sel2.png");
        }
    }

}
