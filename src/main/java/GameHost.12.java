import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameHost extends Canvas implements Runnable {
    public static boolean paused = false;
    private String[] messageLines = null;
    private String[] promptLines = null;
    private int startX = 0;
    private int menuOffset;
    private String[] textLines;
    private int dialogState;
    private static int loadCount = 0;
    private int animTimer;
    private String[] dialogLines;
    private int animFrame;
    static int screenState = -1;
    public static int frameCount = 0;
    static boolean keyLeft = false;
    static boolean keyRight = false;
    static boolean keyUp = false;
    private int spriteCount;
    private static int tickCounter = 0;
    private static String[] keyCache = new String[100];
    private Actor player;
    private Actor[] sprites;
    private Image backImage;
    private boolean autoWalk;
    private int cursor2;
    private int cursorX;
    private int cursorY;
    private int bgOffset;
    private Image bgImageA;
    private Image bgImageB;
    private int pendingAction;
    private int battleState;
    private String[] creditLines;
    private int highlightId;
    private int scrollX;
    private int actorId;
    private int dragStartX;
    private boolean blocked;
    private int tileSize;
    private boolean exitRequested;
    static boolean editModeSet = false;
    private static boolean editMode = false;
    private EnhanceScreen cutscene;
    private ShopPanel animation;
    private BattleWindow archivePanel;
    private static Image[] panelImages = null;
    private static Image pageBackground = null;
    static Image[] buttonImages = null;
    static Image[] backImages = null;
    private Encounter dialog;
    private int encounterRate;
    private int choiceSel;
    private boolean[][] hitFlags;
    /**
     * One row of four ints per script step, filled by loadCartoonData. eventIndex selects the
     * current row, and columns 2 and 3 drive outcome 4 of advanceStory.
     */
    private int[][] activeSteps;
    private boolean inCombat;
    private boolean cutsceneDone;
    private int scrollY;
    private int scrollStep;
    private boolean actionWaiting;
    private int choiceMode;
    private boolean isShopOpen;
    private boolean autoAdvance;
    /**
     * Current row in activeSteps; step handlers advance it only while autoAdvance is set.
     */
    private int eventIndex;
    private boolean walking;
    private int dragTileX;
    private int dragTileY;
    private String label1;
    private String label2;
    private int focusedSide;
    private String[] infoLines;
    private String dialogText;
    private int frame;
    private boolean dialogActive;
    public int cgIndex;
    private int bannerTimer;
    ChapterScript[] chapterScripts;
    private int[][] counters;
    private Image[] images1;
    private Image image1;
    private Image hpBar;
    private Image[] images2;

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
    private void activateSprites(final int kind, final int effect, final boolean dead) {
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
            GameHost.editMode = false;
            GameHost.editModeSet = true;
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
        this.walking = false;
        this.dragTileX = 0;
        this.dragTileY = 0;
        this.player.speedX = 4;
        this.player.speedY = 4;
    }

    /**
     * Targets the tile of the first sprite of the kind; for example, posX 100 with tileSize 16
     * gives tile 6. With no match, the target keeps its previous value. Calls while already
     * walking are ignored, so the target does not change mid-walk.
     */
    private void startWalkTo(final int kind) {
        if (!this.walking) {
            for (int i = 0; i < this.spriteCount; ++i) {
                if (this.sprites[i] != null && this.sprites[i].kind == kind) {
                    this.dragTileX = this.sprites[i].posX / this.tileSize;
                    this.dragTileY = this.sprites[i].posY / this.tileSize;
                    break;
                }
            }
            // Walking runs at speed 16 with the game paused; resetWalk restores speed 4 and unsets
            // the target.
            this.walking = true;
            this.player.speedX = 16;
            this.player.speedY = 16;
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
                this.dialog = new Encounter(this.encounterRate);
                break;
            case 41:
                // cgIndex must be a valid index into GameData.mapHints here.
                this.dialogLines = GfxUtil.wrapText(GameData.mapHints[this.cgIndex], 280);
                break;
            case 14:
                this.checkSavedGame();
                this.cursor2 = 0;
                this.menuOffset = 0;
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
                this.scrollX = 0;
                this.creditLines = null;
                // The story file is numbered from 1: bannerTimer 0 reads "/say/story1.say".
                this.creditLines = GfxUtil.wrapText(GfxUtil.readResourceString("/say/story" + (this.bannerTimer + 1) + ".say", 0), 220);
                break;
            case 13:
                this.startX = 0;
                this.textLines = null;
                break;
            case 11:
                GameHost.paused = false;
                this.archivePanel = null;
                this.cursor2 = 0;
                this.menuOffset = 0;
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

}
