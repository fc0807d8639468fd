/*
 * Runs the game's full-screen MIDP canvas on its own thread and turns touch input into key events.
 * A press goes to the TouchKeypad overlay, and a release maps the overlay's pressedKey back to a
 * keypad code passed to keyReleased. The constructor gives most instance fields their start
 * values, loads two UI images, measures the system font, fills the shared sine table, creates the
 * HUD panel and calls setMode(0), and only after all of that starts a thread running this object.
 * Much of the state is static and shared by every instance (input flags, the image cache, the sine
 * table, location names and decor positions), and the static initializer gives it start values
 * when the class loads. releaseResources drops image and panel references so the garbage collector
 * can reclaim them.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas
extends Canvas
implements Runnable {
    /**
     * Set to 128 by the constructor before anything else runs.
     */
    private int boxHeight;
    public static boolean debugMode;
    private String[] messageLines;
    private String[] labels;
    private String[] descriptions;
    private int tileRow;
    private int cameraTileX;
    private int cameraY;
    private int scrollOffset;
    public boolean soundOn;
    private int selectedIndex;
    private String[] pendingLines;
    public int stage;
    private int chapterIndex;
    /**
     * Static, so one count is shared by every canvas instance; it starts at 0 in the static
     * initializer.
     */
    private static int frameCounter;
    private int lineIndex;
    private String[] menuLabels;
    private int choiceIndex;
    /**
     * Both start at -1 in the static initializer, which differs from the mode number 0 that the
     * constructor passes to setMode.
     */
    static int currentMode;
    static int subState;
    public static int pendingAction;
    private iApp app;
    private Thread thread;
    /**
     * These input flags are static, so every instance reads and writes the same values; the static
     * initializer sets each of them to false.
     */
    static boolean actionPressed;
    static boolean backKeyDown;
    static boolean actionKey;
    static boolean downPressed;
    static boolean keyLocked;
    static boolean cancelPressed;
    static boolean cancelPressed2;
    static boolean anyKeyHeld;
    static boolean audioReady;
    private static boolean exitRequested;
    private static boolean key9Held;
    private int spriteCount;
    private static int actorCount;
    private static int dialogCount;
    /**
     * Allocated together in the static initializer with the same length of 100, so an index is
     * valid in both arrays.
     */
    private static String[] imageCacheKeys;
    private static Image[] images;
    /**
     * player stays null after construction; sprites and actors get room for 100 entries and
     * actorList for 200, and these sizes are fixed once allocated.
     */
    private Sprite player;
    private Sprite[] sprites;
    private boolean active;
    private Actor[] actors;
    private Actor2[] actorList;
    /**
     * Static, yet assigned in the constructor, so each new canvas overwrites the font and width
     * that every other instance sees.
     */
    public static Font font;
    public static int fontCharWidth;
    private boolean sceneLoaded;
    private boolean mapLoaded;
    private boolean eventLoaded;
    private byte phase;
    private boolean facingFlip;
    /**
     * Fourteen rows of three ints, filled in the static initializer; the third value in each row
     * is 0 or 1.
     */
    private static int[][] decorPositions;
    public static boolean bgmPlaying;
    private HudPanel animState;
    private TouchKeypad overlay;
    /**
     * These static images are shared across instances, and releaseResources sets each of them to
     * null.
     */
    private static Image[] sprites2;
    private static Image cloudImage;
    private static Image[] bigImages;
    private static Image backgroundImage;
    private static Image logoImage;
    private static Image borderImage;
    private Image cursorImage;
    private Image backImage;
    private Image hudImage;
    private Image frameImage;
    private Image bgImage;
    private Image endImage;
    private Animation dialogSprite;
    private Image dialogImage;
    /**
     * angleCount is 360, so sineTable holds one short per degree, scaled so that 1024 stands for
     * 1.0.
     */
    private static int angleCount;
    private static short[] sineTable;
    private boolean dialogActive;
    private int swapTemp;
    private int activeCount;
    private int[] activeIndices;
    private int[] activeKeys;
    private static int lastSoundId;
    /**
     * Starts at -1, while most other counters here start at 0.
     */
    private int menuState;
    private boolean confirmChoice;
    private int frameCounter2;
    private int gold;
    private int hp;
    private boolean dead;
    private int cursor;
    static int screenIndex;
    private int level;
    private Image cachedImage;
    private Image bodyImage;
    private int attackPower;
    private int defensePower;
    private String[] cgLines;
    private int cgIndex;
    private int overlayOffset;
    private Image cgImage;
    private int alpha;
    private int lastMode;
    private Image panelImage;
    private Image buttonImage;
    /**
     * Seven fixed values assigned in the constructor.
     */
    private int[] iconRows;
    /**
     * Six fixed menu labels assigned in the constructor.
     */
    private String[] commandNames;
    private boolean paused;
    private boolean confirmPending;
    private boolean cannotReturn;
    private boolean autoMode;
    private int dragStartX;
    private int dragStartY;
    private int dragSteps;
    private boolean cutsceneActive;
    private boolean cutsceneDone;
    private Image bannerImage;
    private Image[] slotFrames;
    private Image cardImage;
    private boolean firstRun;
    private String mapSuffix;
    private Vector sceneNames;
    private Vector sceneData;
    /**
     * Starts at 9; tileSize below starts at 16 and volume at 100.
     */
    private int linesPerPage;
    private boolean chatPaged;
    private boolean creditPaged;
    private int creditPage;
    private int pageIndex;
    private boolean mapDirty;
    private Image exitDialogImage;
    private int offsetX;
    private int offsetY;
    private int tileSize;
    private Renderer dialogBox;
    /**
     * Static, so one player and one track id serve all instances; currentBgm starts at -1.
     */
    private static Player bgmPlayer;
    private static int currentBgm;
    private VolumeControl volumeControl;
    private int volume;
    private boolean fadeOut;
    private boolean fadeIn;
    private boolean continueAvailable;
    private int[] optionColors;
    ScriptRunner script;
    private BattleScreen helpView;
    private boolean battleActive;
    private boolean playerTurn;
    private boolean cameraFollow;
    private int combatTimer;
    private int[][] enemyPositions;
    static boolean fadeOut2;
    private static boolean fadeLocked;
    private BattleScreen2 battleScreen;
    private ShopScreen choiceBox;
    public static int activeIndex;
    private PetMenuPanel animPlayer;
    private static Image[] buttonFrames;
    private static Image fontImage;
    static Image[] iconImages;
    static Image[] effectImages;
    private Animator animator;
    private int mapWidth;
    private int mapStartRow;
    private boolean[][] visitedTiles;
    /**
     * The constructor allocates four entries, each starting false.
     */
    private boolean[] clearedFlags;
    private int[][] activeSpawns;
    private int activeSpawnCount;
    private boolean playerMoving;
    private boolean scriptRunning;
    private boolean inputLocked;
    /**
     * Both start at -1, unlike the other scroll and offset fields, which start at 0.
     */
    private int camScrollX;
    private int camScrollY;
    private boolean targetReached;
    private int moveTimer;
    private boolean shaking;
    private int velY;
    private boolean fadingIn;
    private boolean fadingOut;
    private boolean flashing;
    private int flashPhase;
    private boolean waiting;
    private int glowVer;
    private int glowAlpha;
    /**
     * Final, so this table of speaker names is fixed once the constructor assigns it.
     */
    private final String[] speakerNames;
    private String speakerName;
    private String mapName;
    private int statsTimer;
    private int choice;
    private String[] creditLines;
    private String eventTitle;
    private int eventCount;
    private boolean cuePending;
    public int playerFacing;
    private Image background;
    /**
     * The constructor allocates three ints, all starting at zero.
     */
    private int[] cueValues;
    private Animation pendingEvent;
    private int cameraOffsetY;
    private Animation fireSprite;
    private Sprite[] fireParticles;
    private Image[] cgImages;
    private int cgOffset;
    private int lastTileRow;
    private int pendingX;
    private int pendingY;
    private String[] choiceLabels;
    private String choiceTitle;
    /**
     * Static and final: the one table of location names, built once in the static initializer and
     * shared by every instance.
     */
    private static final String[] locationNames;
    Button[] actors2;
    /**
     * Six rows of three ints, built in the constructor; in each row the first and last values are
     * 0 and only the middle value differs.
     */
    private int[][] animTable;
    /**
     * Public and left null by the constructor, so code that reads it must run after something
     * assigns it.
     */
    public int[][] collisionGrid;
    private Image[] glowImages;
    private Image[] cachedFrames;
    private Image cachedBack;
    private Image cachedFront;
    private Image[] cachedTiles;

    /**
     * Forwards the touch coordinates unchanged to the overlay's press method; no key event is sent
     * from here, because the matching key code is sent only when the pointer is released.
     */
    @Override
    public final void pointerPressed(int n2, int n3) {
        this.overlay.press(n2, n3);
    }

    /**
     * Turns the overlay's pressedKey index back into a key code and reports it through the
     * keypad's canvas reference, so touch releases take the same keyReleased path as hardware
     * keys. The pointer coordinates are ignored. Any index outside 0 to 18 falls out of the switch
     * and sends nothing.
     */
    @Override
    public final void pointerReleased(int n2, int n3) {
        TouchKeypad touchKeypad = this.overlay;
        switch (touchKeypad.pressedKey) {
            // Indices 0 to 9 map to codes 48 to 57, the MIDP KEY_NUM0 to KEY_NUM9 values, so index
            // n sends 48 + n; for example, index 3 sends 51.
            case 0: {
                touchKeypad.canvas.keyReleased(48);
                return;
            }
            case 1: {
                touchKeypad.canvas.keyReleased(49);
                return;
            }
            case 2: {
                touchKeypad.canvas.keyReleased(50);
                return;
            }
            case 3: {
                touchKeypad.canvas.keyReleased(51);
                return;
            }
            case 4: {
                touchKeypad.canvas.keyReleased(52);
                return;
            }
            case 5: {
                touchKeypad.canvas.keyReleased(53);
                return;
            }
            case 6: {
                touchKeypad.canvas.keyReleased(54);
                return;
            }
            case 7: {
                touchKeypad.canvas.keyReleased(55);
                return;
            }
            case 8: {
                touchKeypad.canvas.keyReleased(56);
                return;
            }
            case 9: {
                touchKeypad.canvas.keyReleased(57);
                return;
            }
            // Indices 10 and 11 map to 42 and 35, the MIDP KEY_STAR and KEY_POUND values.
            case 10: {
                touchKeypad.canvas.keyReleased(42);
                return;
            }
            case 11: {
                touchKeypad.canvas.keyReleased(35);
                return;
            }
            // Indices 12 to 18 map to negative codes, which MIDP leaves to each device to define.
            case 12: {
                touchKeypad.canvas.keyReleased(-6);
                return;
            }
            case 13: {
                touchKeypad.canvas.keyReleased(-7);
                return;
            }
            case 14: {
                touchKeypad.canvas.keyReleased(-1);
                return;
            }
            case 15: {
                touchKeypad.canvas.keyReleased(-2);
                return;
            }
            case 16: {
                touchKeypad.canvas.keyReleased(-3);
                return;
            }
            case 17: {
                touchKeypad.canvas.keyReleased(-4);
                return;
            }
            case 18: {
                touchKeypad.canvas.keyReleased(-5);
                return;
            }
        }
    }

    /**
     * The field assignments run first, then display setup, image loading, font measurement, the
     * sine table and the HUD panel, then setMode(0), and the thread starts last of all.
     */
    public GameCanvas(iApp iApp2) {
        this.boxHeight = 128;
        this.soundOn = false;
        this.selectedIndex = 0;
        this.pendingLines = null;
        this.stage = 0;
        this.chapterIndex = 0;
        this.menuLabels = null;
        this.choiceIndex = 0;
        this.app = null;
        this.thread = null;
        this.player = null;
        this.sprites = new Sprite[100];
        this.active = false;
        this.actors = new Actor[100];
        this.actorList = new Actor2[200];
        this.sceneLoaded = false;
        this.mapLoaded = false;
        this.eventLoaded = false;
        this.phase = 0;
        this.facingFlip = true;
        this.animState = null;
        this.overlay = null;
        this.cursorImage = null;
        this.backImage = null;
        this.hudImage = null;
        this.frameImage = null;
        this.bgImage = null;
        this.endImage = null;
        this.dialogSprite = null;
        this.dialogImage = null;
        this.dialogActive = false;
        this.swapTemp = 0;
        this.activeCount = 0;
        this.activeIndices = null;
        this.activeKeys = null;
        this.menuState = -1;
        this.confirmChoice = true;
        this.frameCounter2 = 0;
        this.gold = 0;
        this.hp = 0;
        this.cursor = 0;
        this.level = 0;
        this.attackPower = 0;
        this.defensePower = 0;
        this.cgLines = null;
        this.cgIndex = 0;
        this.overlayOffset = 0;
        this.cgImage = null;
        this.alpha = 0;
        this.lastMode = 0;
        this.iconRows = new int[]{0, 1, 2, 4, 6, 7, 8};
        this.commandNames = new String[]{"\u8fd4\u56de\u6e38\u620f", "\u4fdd\u5b58\u8fdb\u5ea6", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u5e2e\u52a9", "\u97f3\u4e50\u5f00\u5173", "\u9000\u51fa\u6e38\u620f"};
        this.paused = false;
        this.confirmPending = false;
        this.cannotReturn = false;
        this.autoMode = false;
        this.dragStartX = 0;
        this.dragStartY = 0;
        this.dragSteps = 0;
        this.cutsceneActive = false;
        this.cutsceneDone = false;
        this.bannerImage = null;
        this.slotFrames = null;
        this.cardImage = null;
        this.firstRun = true;
        this.mapSuffix = null;
        this.sceneNames = null;
        this.sceneData = null;
        this.linesPerPage = 9;
        this.chatPaged = false;
        this.creditPaged = false;
        this.creditPage = 0;
        this.pageIndex = 0;
        this.mapDirty = false;
        this.offsetX = 0;
        this.offsetY = 0;
        this.tileSize = 16;
        this.dialogBox = null;
        this.volumeControl = null;
        this.volume = 100;
        this.fadeOut = false;
        this.fadeIn = false;
        this.continueAvailable = false;
        this.optionColors = null;
        this.battleActive = false;
        this.playerTurn = true;
        this.cameraFollow = true;
        this.combatTimer = 0;
        this.enemyPositions = null;
        this.battleScreen = null;
        this.choiceBox = null;
        this.animPlayer = null;
        this.animator = null;
        this.mapWidth = 0;
        this.mapStartRow = 0;
        this.visitedTiles = null;
        this.clearedFlags = null;
        this.activeSpawns = null;
        this.activeSpawnCount = 0;
        this.playerMoving = false;
        this.scriptRunning = false;
        this.inputLocked = false;
        this.camScrollX = -1;
        this.camScrollY = -1;
        this.targetReached = false;
        this.moveTimer = 0;
        this.shaking = false;
        this.velY = 0;
        this.fadingIn = false;
        this.fadingOut = false;
        this.flashing = false;
        this.flashPhase = 0;
        this.waiting = false;
        this.glowVer = 0;
        this.glowAlpha = 0;
        this.speakerNames = new String[]{"\u91d1\u94b0", "\u6c34\u7075\u59ec", "\u6728\u96e8\u67d4", "\u708e\u65e5", "\u5e38\u9752", "\u6c34\u67d4\u58f0", "\u7fb2\u548c\u5f1f\u5b50", "\u9e70", "\u5ba2\u6808\u8001\u677f", "\u5c0f\u4e5e\u4e10", "\u5f20\u8001\u4f2f", "\u4f17\u4eba", "\u6751\u6c11\u5973", "\u5c0f\u5973\u5b69", "\u9ed1\u795e", "\uff1f\uff1f\uff1f", "\u5c11\u5973", "\u9ed1\u65e0\u5e38", "\u7ea2\u8863\u5c11\u5e74", "\u5b5f\u5a46", "\u9b3c\u5352", "\u73b2\u73d1", "\u77f3\u5316\u5c11\u5973", "\u767d\u65e0\u5e38", "\u960e\u738b", "\u9b3c\u7687", "\u732e\u679c", "\u53f8\u6668", "\u732e\u679c\u53f8\u6668", "\u8d64\u90aa", "\u5973\u5a32", "\u953b\u9020\u5927\u5e08", "\u836f\u54c1\u8001\u677f", "\u9632\u5177\u8001\u677f", "\u6b66\u5668\u8001\u677f", "\u9ed1\u5e02\u5546\u4eba", "\u5987\u5973", "\u8001\u592a\u592a", "\u738b\u5927\u53d4", "\u5b81\u91c7\u81e3", "\u9152\u9b3c", "\u8001\u4eba", "\u6b66\u6797\u5b97\u5e08", "\u5e2e\u52a9", "\u725b\u5934\u9a6c\u9762", "\u5b66\u751f\u4e00\u8d77", "\u58eb\u5175", "\u4e66\u4fe1", "\u6751\u6c11", "???", "\u7075\u5c0a", "\u5343\u5e74\u6811\u5996"};
        this.speakerName = null;
        this.mapName = null;
        this.statsTimer = 0;
        this.choice = 0;
        this.creditLines = null;
        this.eventTitle = null;
        this.eventCount = 0;
        this.cuePending = false;
        this.playerFacing = 0;
        this.background = null;
        this.cueValues = new int[3];
        this.pendingEvent = null;
        this.cameraOffsetY = 0;
        this.fireSprite = null;
        this.fireParticles = null;
        this.cgImages = null;
        this.cgOffset = 0;
        this.lastTileRow = 0;
        this.pendingX = 0;
        this.pendingY = 0;
        this.choiceLabels = null;
        this.choiceTitle = null;
        this.actors2 = null;
        int[][] arrn = new int[6][];
        arrn[0] = new int[]{0, 1, 0};
        arrn[1] = new int[]{0, 4, 0};
        arrn[2] = new int[]{0, 4, 0};
        arrn[3] = new int[]{0, 11, 0};
        arrn[4] = new int[]{0, 13, 0};
        arrn[5] = new int[]{0, 15, 0};
        this.animTable = arrn;
        this.collisionGrid = null;
        this.glowImages = null;
        this.cachedFrames = null;
        this.cachedBack = null;
        this.cachedFront = null;
        this.cachedTiles = null;
        // Full-screen mode is requested before any drawing resources are created, so the canvas is
        // set to use the whole display from the start.
        this.setFullScreenMode(true);
        this.app = iApp2;
        // The overlay receives this canvas as one of its constructor arguments.
        this.overlay = new TouchKeypad(240, 50, this);
        // Face 0, style 0 and size 8 are the MIDP FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL
        // constants; the width of one fixed character is stored for the code to use as a
        // per-character layout unit.
        fontCharWidth = (font = Font.getFont(0, 0, 8)).charWidth('\u7b11');
        // Both images load through DrawUtil.loadImage from resource paths inside the application
        // package.
        this.hudImage = DrawUtil.loadImage("/ui/k6.png");
        this.frameImage = DrawUtil.loadImage("/ui/k7.png");
        // Rebuilt on every construction. It depends on angleCount, which the static initializer
        // has already set to 360 because class initialization finishes before any constructor body
        // runs.
        GameCanvas.initSineTable();
        // Replaces the 0 assigned earlier in this constructor.
        this.lastMode = 1;
        this.clearedFlags = new boolean[4];
        for (int i2 = 0; i2 < this.clearedFlags.length; ++i2) {
            this.clearedFlags[i2] = false;
        }
        // The HUD panel is created before setMode(0), so it already exists when the first mode is
        // entered.
        this.animState = new HudPanel(this, 0);
        this.setMode(0);
        // The thread runs this object's run method. Starting it last means it begins only after
        // every assignment above has been made.
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Nulls references to dialog, background, banner, card and cloud images, panels and the
     * description text so the garbage collector can reclaim them once nothing else holds them;
     * releaseAll is called partway through. Several of these fields are static, so clearing them
     * affects every instance, and later drawing code has to reload them or cope with null.
     */
    private void releaseResources() {
        this.dialogImage = null;
        backgroundImage = null;
        logoImage = null;
        borderImage = null;
        this.releaseAll();
        bigImages = null;
        this.dialogBox = null;
        this.bannerImage = null;
        this.slotFrames = null;
        this.cardImage = null;
        this.descriptions = null;
        this.bgImage = null;
        this.endImage = null;
        sprites2 = null;
        cloudImage = null;
    }

    // Builds a sine table with one entry per degree, scaled by 1024, by incremental approximation.
    private static void initSineTable() {
        // angleCount must be at least 271, because indices 180 and 270 are written after the loop.
        sineTable = new short[angleCount];
        // With angleCount 360 this is 3600000 / 31415 = 57 in integer division, close to 180/π, so
        // one array step equals one degree.
        int n2 = angleCount * 10000 / 2 / 31415;
        // The cosine term starts at 57 × 1024 = 58368, which is cos 0 scaled by both n2 and 1024.
        int n3 = n2 * 1024;
        int n4 = 0;
        int n5 = 0;
        // Each step stores n4/n2 as the sine, lowers the cosine term by that sine, then raises n4
        // by cosine/n2, which rotates the pair by one degree. Trace: step 0 stores 0 and adds
        // 58368/57 = 1024 to n4; step 1 stores 1024/57 = 17, near 1024 × sin 1° ≈ 17.9, and the
        // cosine term drops to 58351.
        while (n5 < angleCount) {
            int n6 = n4 / n2;
            GameCanvas.sineTable[n5] = (short)n6;
            n3 -= n6;
            n4 += n3 / n2;
            ++n5;
        }
        // Integer truncation drifts over 180 or more steps, so two entries with known exact values
        // are overwritten directly: 0 at 180 degrees and -1024 at 270. Index 90 is left as the
        // loop computed it.
        GameCanvas.sineTable[180] = 0;
        GameCanvas.sineTable[270] = -1024;
    }

    static {
        // Runs once, when the class is loaded and before any constructor, giving the shared static
        // state its start values.
        debugMode = false;
        frameCounter = 0;
        currentMode = -1;
        subState = -1;
        pendingAction = 0;
        actionPressed = false;
        backKeyDown = false;
        actionKey = false;
        downPressed = false;
        keyLocked = false;
        cancelPressed = false;
        cancelPressed2 = false;
        anyKeyHeld = false;
        audioReady = false;
        exitRequested = false;
        key9Held = false;
        dialogCount = 0;
        // Both cache arrays get 100 entries.
        imageCacheKeys = new String[100];
        images = new Image[100];
        // The third value of each row is 0 or 1; the first two values are fixed here and never
        // recomputed.
        int[][] arrn = new int[14][];
        arrn[0] = new int[]{88, 43, 0};
        arrn[1] = new int[]{232, 44, 1};
        arrn[2] = new int[]{264, 76, 1};
        arrn[3] = new int[]{248, 140, 1};
        arrn[4] = new int[]{87, 140, 0};
        arrn[5] = new int[]{120, 188, 0};
        arrn[6] = new int[]{216, 204, 0};
        arrn[7] = new int[]{296, 204, 1};
        arrn[8] = new int[]{312, 268, 1};
        arrn[9] = new int[]{344, 300, 1};
        arrn[10] = new int[]{312, 396, 1};
        arrn[11] = new int[]{328, 476, 0};
        arrn[12] = new int[]{552, 332, 1};
        arrn[13] = new int[]{201, 492, 0};
        decorPositions = arrn;
        bgmPlaying = true;
        sprites2 = null;
        cloudImage = null;
        bigImages = null;
        backgroundImage = null;
        logoImage = null;
        borderImage = null;
        // Must be set here, before any constructor calls initSineTable, because that method sizes
        // the table from this value.
        angleCount = 360;
        sineTable = null;
        screenIndex = 0;
        // Starts at -1, which differs from any valid array index.
        currentBgm = -1;
        fadeOut2 = false;
        fadeLocked = false;
        activeIndex = 0;
        buttonFrames = null;
        fontImage = null;
        iconImages = null;
        effectImages = null;
        // Some entries are only two spaces; the table is static and final, so it stays fixed and
        // shared.
        locationNames = new String[]{"\u94f8\u5251\u53f0", "\u7fb2\u548c\u6d3e", "\u7fb2\u548c\u6d3e\u91ce\u5916\u4e00", "\u7fb2\u548c\u6d3e\u91ce\u5916\u4e8c", "\u78a7\u8377\u9547", "\u78a7\u8377\u9547\u91ce\u5916\u4e00", "\u78a7\u8377\u9547\u91ce\u5916\u4e8c", "\u78a7\u8377\u6d1e\u4e00", "\u78a7\u8377\u6d1e\u4e8c", "\u78a7\u8377\u6d1e\u4e09", "\u78a7\u8377\u9547\u5ba2\u6808", "\u9146\u90fd\u57ce", "  ", "\u5948\u6cb3\u6865\u91ce\u5916\u4e00", "\u5948\u6cb3\u6865\u91ce\u5916\u4e8c", "\u5948\u6cb3\u6865", "\u4e09\u751f\u77f3\u91ce\u5916\u4e00", "\u4e09\u751f\u77f3\u91ce\u5916\u4e8c", "\u4e09\u751f\u77f3", "\u960e\u738b\u6bbf\u91ce\u5916\u4e00", "\u960e\u738b\u6bbf\u91ce\u5916\u4e8c", "\u960e\u738b\u6bbf", "\u6789\u6b7b\u57ce\u5730\u7262\u4e8c", "\u6789\u6b7b\u57ce\u5730\u7262\u4e00", "\u6789\u6b7b\u57ce", "  ", "\u6789\u6b7b\u57ce\u5927\u6bbf", "\u8d64\u90aa\u5c71\u91ce\u5916\u4e00", "\u8d64\u90aa\u5c71\u91ce\u5916\u4e8c", "\u8d64\u90aa\u5c71", "\u8d64\u90aa\u5c71\u5927\u6bbf", "\u6218\u573a\u91ce\u5916", "\u5218\u90a6\u5927\u8425", "\u56db\u8c61\u70ab\u706b\u9635\u4e2d", "\u9635\u773c\u4e00", "\u9635\u773c\u4e8c", "\u9635\u773c\u4e09", "\u9635\u773c\u56db", "\u86a9\u5c24\u6d1e\u4e00", "\u86a9\u5c24\u6d1e\u4e8c", "\u86a9\u5c24\u6d1e\u4e09"};
    }
}
