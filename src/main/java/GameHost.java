import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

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
    private String[] itemNames = null;
    private int frameCounter = 0;
    private int scrollX = 0;
    private int area = 0;
    private int aboutLineCount = 0;
    public boolean fightStarted = false;
    private int cursor2 = 0;
    private String[] textLines = null;
    public int mapId = 0;
    private int frame2 = 0;
    private static int loadCount = 0;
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
    static boolean keyLeft = false;
    static boolean keyRight = false;
    static boolean keyUp = false;
    static boolean keyDown = false;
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
    private VisualEffect[] effects = new VisualEffect[100];
    private Entity[] entities = new Entity[200];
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
    private HelpScreen helpScreen = null;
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
    private boolean blinkPhase = true;
    private int animFrame = 0;
    private int animFrame2 = 0;
    private int cursorX = 0;
    private boolean actionLocked;
    private int cursor = 0;
    static int fadeAlpha = 0;
    private int dialogIndex = 0;
    private Image bgImageA;
    private Image bgImageB;
    private int battleState = 0;
    private int startX = 0;
    private String[] creditLines = null;
    private int startY = 0;
    private int actorId = 0;
    private Image creditImage = null;
    private int creditScroll = 0;
    private int saveSlot = 0;
    private Image panelImage;
    private Image panelImage2;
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
    private int pageIndex = 0;
    private int cameraY2 = 0;
    private int tileSize = 16;
    private GameMap map = null;
    private static Player bgmPlayer;
    private static int currentTrack = -1;
    private VolumeControl volumeControl = null;
    private int volume = 100;
    private boolean hasPrimaryMap = false;
    private boolean hasSecondaryMap = false;
    private boolean hasLevels = false;
    private int[] charProgress = null;
    GameState gameState;
    private CreditsScreen creditsScreen;
    private boolean exitRequested = false;
    private boolean homeSide = true;
    private boolean ready = true;
    private int actionFrames = 0;
    private int[][] pendingCartoon = null;
    static boolean editMode = false;
    private static boolean exitConfirmed = false;
    private Cutscene cutscene = null;
    private Animation animation = null;
    public static int loadCountX = 0;
    private ArchivePanel archivePanel = null;
    private static Image[] buttonImages = null;
    private static Image lastImageStatic = null;
    static Image[] buttonImages2 = null;
    static Image[] buttonImages3 = null;
    private DialogBox dialog = null;
    private int dragTileX = 0;
    private int dragTileY = 0;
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
    private boolean escapePending = false;
    private int selectedChoice = 0;
    private boolean isBattleActive = false;
    private boolean isShopOpen = false;
    private boolean autoAdvance = false;
    private int eventIndex = 0;
    private boolean dragging2 = false;
    private int eventStep = 0;
    private int eventDelay = 0;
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
      this.saveSlot = 1;
      this.flags = new boolean[4];
      for (int i = 0; i < this.flags.length; i++) {
        this.flags[i] = false;
      }

      this.helpScreen = new HelpScreen(this, 0);
      setScreen(0);
      this.gameThread = new Thread(this);
      this.gameThread.start();
    }

    /**
     * This drops references, including static ones shared by all instances, so the images can be
     * garbage collected. Code that reads these fields afterwards gets null until they are loaded
     * again.
     */
    private void releaseResources()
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
      this.itemNames = null;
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

}
