/*
 * Game canvas state and story control: it hides and moves sprites, advances the chapter and map
 * through a fixed table, and swaps screen resources by scene number. handleAction ends a scripted
 * sequence according to its type, and setScene loads or drops images and panels before recording
 * the new scene in subState. startDragOn and resetDrag switch the player between coarse steps of
 * 16 and fine steps of 4. moveSprite repositions sprites and, while active2 is set, advances
 * stepCount, the row index into script that handleAction type 4 reads. Many flags are static, so
 * every instance shares them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * 游戏的主画布和核心循环。
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Static, so shared across instances; startDragOn sets it, and handleAction and scenes 11, 27
     * and 40 clear it.
     */
    public static boolean debugMode = false;
    private int scrollOffset = 0;
    private int cursorSlot = 0;
    public boolean soundOn;
    private int selectedIndex;
    private String[] pageTexts;
    private static int frameCounter = 0;
    private int lineIndex;
    private String[] labels2;
    private int choiceIndex;
    static int currentMode = -1;
    /**
     * Holds the last scene number passed to setScene, written even when that number has no case of
     * its own.
     */
    static int subState = -1;
    /**
     * Cleared to 0 at the start of every setScene call, before any scene-specific work.
     */
    public static int pendingAction = 0;
    private iApp app;
    static boolean actionPressed = false;
    static boolean cancelPressed = false;
    static boolean backKeyDown = false;
    static boolean anyKeyHeld = false;
    static boolean inputLocked = false;
    private int spriteCount;
    private Sprite player;
    /**
     * Only the first spriteCount slots are scanned, and null slots are skipped, so the array may
     * be larger than the live count.
     */
    private Sprite[] sprites;
    private boolean active;
    public static int globalTimer = 0;
    private static Image[] buttonImages;
    private int menuState;
    private Image cacheImageA;
    private Image bodyImage;
    private String[] cgLines;
    private int overlayOffset;
    private int lastMode;
    private boolean scriptBusy;
    /**
     * Pixel-to-tile divisor in startDragOn; a zero value there would make the integer division
     * throw ArithmeticException.
     */
    private int tileSize;
    private boolean refreshPending;
    static boolean cameraLocked;
    private static boolean sceneFrozen;
    private BattleScreen2 battleScreen;
    private ShopScreen choiceBox;
    public static int activeIndex;
    private PetMenuPanel animPlayer;
    private static Image[] unitImages;
    private static Image fontImage;
    static Image[] backgrounds;
    private Animator animator;
    private int encounterSeed;
    private int eventIndex;
    /**
     * Rows are indexed by stepCount; column 2 selects an entry of animTable and actors2, and
     * column 3 is the mode code that handleAction type 4 tests for 0 or 2.
     */
    private int[][] script;
    private boolean pendingQuit;
    private boolean bossPhase;
    /**
     * Stops types 1, 2 and 3 of handleAction from advancing chapter for one call. It is cleared at
     * the end of handleAction; the early returns in type 3 only happen when it was already false.
     */
    private boolean skipChapterAdvance;
    private boolean active2;
    /**
     * Row cursor into script. moveSprite increments it while active2 is set, and handleAction
     * resets it to 0.
     */
    private int stepCount;
    private boolean dragging;
    private int cursorX;
    private int cursorY;
    private String captionA;
    private String captionB;
    private int choice;
    private String[] creditLines;
    private String eventTitle;
    public int chapter;
    private int lastTileRow;
    Button[] actors2;
    private int[][] animTable;
    private Image[] cachedTiles;
    private Image cachedBack;
    private Image cachedFront;
    private Image[] cachedFrames;

    /**
     * Ends the current scripted sequence. Every type first clears pendingQuit, resets animation
     * and hides sprites with typeId 88, then applies its own resets. Types 1 to 3 may advance
     * chapter, and type 4 applies one script row.
     */
    private void handleAction(int type) {
        pendingQuit = false;
        resetAnim();
        int i;
        for (i = 0; i < spriteCount; i++) {
            if (sprites[i] != null && sprites[i].typeId == 88) {
                sprites[i].visible = false;
            }
        }
        // Type 0 only clears the sequence flags and rewinds stepCount; chapter and map stay
        // unchanged.
        if (type == 0) {
            active2 = false;
            debugMode = false;
            stepCount = 0;
        } else if (type == 1) {
            // Stores the position before leaving, then bumps chapter unless suppressed, and
            // switches to mode 7.
            storePosition();
            bossPhase = false;
            scriptBusy = false;
            active2 = false;
            debugMode = false;
            stepCount = 0;
            if (!skipChapterAdvance)
                chapter++;
            setMode(7);
        } else if (type == 2) {
            bossPhase = false;
            active2 = false;
            debugMode = false;
            stepCount = 0;
            // Unlike type 1, this unfreezes the scene, locks the camera and marks a refresh
            // instead of calling setMode.
            sceneFrozen = false;
            cameraLocked = true;
            if (!skipChapterAdvance)
                chapter++;
            refreshPending = true;
        } else if (type == 3) {
            for (i = 0; i < spriteCount; i++) {
                if (sprites[i] != null && sprites[i].typeId == 88) {
                    sprites[i].visible = false;
                }
            }
            scriptBusy = false;
            active2 = false;
            debugMode = false;
            stepCount = 0;
            // 按当前章节推进剧情并切换地图
            if (!skipChapterAdvance)
                if (chapter == 1) {
                    chapter++;
                    bossPhase = false;
                    lastMode = 1;
                    // Chapter 1 becomes 2 and goes to mode 43 instead of changing the map.
                    setMode(43);
                    return;
                } else if (chapter == 3) {
                    chapter++;
                    bossPhase = false;
                    lastMode = 1;
                    loadCartoon(chapter);
                    changeMap(2, 5, 19);
                    return;
                } else if (chapter == 5) {
                    // Chapter 5 detours through 50. The next type 3 call then sets chapter back to
                    // 6 on map 70, and the call after that moves 6 to 7.
                    chapter = 50;
                    bossPhase = false;
                    lastMode = 1;
                    changeMap(2, 19, 5);
                    return;
                } else if (chapter == 6) {
                    chapter++;
                    bossPhase = false;
                    lastMode = 0;
                    changeMap(4, 30, 37);
                    return;
                } else if (chapter == 7) {
                    chapter++;
                    bossPhase = false;
                    lastMode = 0;
                    loadCartoon(chapter);
                    return;
                } else if (chapter == 8) {
                    chapter++;
                    bossPhase = false;
                    lastMode = 0;
                    loadCartoon(chapter);
                    changeMap(4, 33, 22);
                    return;
                } else if (chapter == 9) {
                    chapter++;
                    bossPhase = false;
                    lastMode = 0;
                    loadCartoon(chapter);
                    changeMap(4, 10, 10);
                    return;
                } else if (chapter == 10) {
                    chapter++;
                    bossPhase = false;
                    lastMode = 0;
                    loadCartoon(chapter);
                    changeMap(4, 10, 10);
                    return;
                } else if (chapter == 11) {
                    chapter++;
                    bossPhase = false;
                    lastMode = 3;
                    changeMap(4, 10, 10);
                    return;
                } else if (chapter == 13) {
                    chapter++;
                    bossPhase = false;
                    lastMode = 0;
                    changeMap(6, 26, 30);
                    return;
                } else if (chapter == 14) {
                    chapter++;
                    bossPhase = false;
                    lastMode = 0;
                    loadCartoon(chapter);
                    changeMap(5, 15, 4);
                    return;
                } else if (chapter == 16) {
                    chapter++;
                    bossPhase = false;
                    lastMode = 1;
                    changeMap(5, 15, 4);
                    return;
                } else if (chapter == 18) {
                    chapter++;
                    bossPhase = false;
                    lastMode = 0;
                    changeMap(11, 8, 15);
                    return;
                } else if (chapter == 20) {
                    chapter++;
                    bossPhase = false;
                    lastMode = 0;
                    changeMap(15, 10, 19);
                    return;
                } else if (chapter == 22) {
                    chapter++;
                    bossPhase = false;
                    lastMode = 1;
                    changeMap(18, 12, 12);
                    return;
                } else if (chapter == 23) {
                    chapter++;
                    bossPhase = false;
                    lastMode = 0;
                    changeMap(19, 5, 25);
                    return;
                } else if (chapter == 26) {
                    chapter++;
                    bossPhase = false;
                    lastMode = 1;
                    loadCartoon(chapter);
                    changeMap(22, 8, 15);
                    return;
                } else if (chapter == 27) {
                    chapter++;
                    bossPhase = false;
                    lastMode = 1;
                    changeMap(22, 8, 15);
                    return;
                } else if (chapter == 28) {
                    chapter++;
                    bossPhase = false;
                    lastMode = 0;
                    changeMap(24, 15, 23);
                    return;
                } else if (chapter == 30) {
                    // Jumps three chapters, so 30 goes straight to 33, whose branch handles the
                    // following call.
                    chapter += 3;
                    bossPhase = false;
                    lastMode = 1;
                    changeMap(26, 10, 10);
                    return;
                } else if (chapter == 33) {
                    chapter++;
                    bossPhase = false;
                    lastMode = 1;
                    changeMap(11, 22, 9);
                    return;
                } else if (chapter == 35) {
                    chapter++;
                    bossPhase = false;
                    lastMode = 0;
                    changeMap(1, 10, 25);
                    return;
                } else if (chapter == 36) {
                    chapter++;
                    bossPhase = false;
                    lastMode = 0;
                    loadCartoon(chapter);
                    changeMap(0, 10, 25);
                    return;
                } else if (chapter == 37) {
                    chapter++;
                    bossPhase = false;
                    lastMode = 1;
                    changeMap(0, 15, 33);
                    return;
                } else if (chapter == 38) {
                    chapter++;
                    bossPhase = false;
                    lastMode = 0;
                    changeMap(29, 15, 22);
                    return;
                } else if (chapter == 40) {
                    chapter++;
                    bossPhase = false;
                    lastMode = 0;
                    loadCartoon(chapter);
                    changeMap(27, 15, 22);
                    return;
                } else if (chapter == 41) {
                    chapter++;
                    bossPhase = false;
                    lastMode = 0;
                    loadCartoon(chapter);
                    changeMap(3, 15, 22);
                    return;
                } else if (chapter == 50) {
                    chapter = 6;
                    bossPhase = false;
                    lastMode = 1;
                    changeMap(70, 11, 6);
                    return;
                }
        } else if (type == 4) {
            // Reads the script row at the current stepCount, so this must run before stepCount is
            // reset to 0 further down.
            System.out.println(new StringBuffer("run in this place: ").append(script[stepCount][3]).toString());
            if (script[stepCount][3] == 0) {
                // Mode 0 advances the selected entry's counter by one, for example from 2 to 3,
                // and passes the new value to setPair.
                animTable[script[stepCount][2]][0]++;
                setPair(script[stepCount][2], animTable[script[stepCount][2]][0]);
            } else if (script[stepCount][3] == 2) {
                // Mode 2 jumps the counter straight to that actor's frameTotal; any other mode
                // code leaves animTable untouched.
                animTable[script[stepCount][2]][0] = actors2[script[stepCount][2]].frameTotal;
                setPair(script[stepCount][2], animTable[script[stepCount][2]][0]);
            }
            // Units are rebuilt only after animTable and setPair reflect the new counter.
            rebuildUnits();
            storePosition();
            bossPhase = false;
            scriptBusy = false;
            active2 = false;
            debugMode = false;
            stepCount = 0;
        }
        skipChapterAdvance = false;
    }

    /**
     * Ends dragging: the cursor returns to tile (0,0) and the player's step size drops back from
     * 16 to 4.
     */
    private void resetDrag() {
        dragging = false;
        cursorX = 0;
        cursorY = 0;
        player.stepX = 4;
        player.stepY = 4;
    }

    /**
     * Only the first call while not dragging takes effect. It copies the tile of the first sprite
     * whose typeId equals index into the cursor. For example, posX 48 with tileSize 16 gives
     * cursorX 3. If no sprite matches, the cursor keeps its old value, but dragging still starts.
     */
    private void startDragOn(int index) {
        int i;
        if (!this.dragging) {
            for (i = 0; i < spriteCount; i++)
                if (sprites[i] != null && sprites[i].typeId == index) {
                    cursorX = sprites[i].posX / tileSize;
                    cursorY = sprites[i].posY / tileSize;
                    break;
                }
            dragging = true;
            player.stepX = 16;
            player.stepY = 16;
            debugMode = true;
        }
    }

    /**
     * Releases or builds the resources of the given scene, then records it in subState. Numbers
     * without a case only reset pendingAction and update subState.
     */
    public final void setScene(int scene) {
        pendingAction = 0;
        switch (scene) {
            case 11:
                debugMode = false;
                animPlayer = null;
                menuState = 0;
                selectedIndex = 0;
                bodyImage = null;
                cacheImageA = null;

                // backgrounds is static, so clearing it here also affects any other code that
                // reads it until scene 14 reloads it.
                backgrounds = null;
                cachedTiles = null;
                cachedFrames = null;
                cachedBack = null;
                cachedFront = null;
                break;

            case 12:
                // The order matters: old images and screens are dropped before loadImages refills
                // unitImages, which the new panel receives.
                releaseImages();
                resetScreens();
                loadImages();
                // fontImage is static and loaded lazily, so scenes 12, 30 and 42 share one copy
                // after the first load.
                if (fontImage == null) {
                    fontImage = DrawUtil.loadImage("/u_0.png");
                }
                animPlayer = new PetMenuPanel(this, unitImages, fontImage);
                break;

            case 13:
                scrollOffset = 0;
                pageTexts = null;
                break;

            case 14:
                checkSaveExists();
                menuState = 0;
                selectedIndex = 0;
                releaseImages();
                if (bodyImage == null) {
                    bodyImage = DrawUtil.loadImage("/ui/menutxt.png");
                }
                if (cacheImageA == null) {
                    cacheImageA = DrawUtil.loadImage("/ui/menuback.png");
                }
                // Only slots 2 and 3 are filled here; slots 0 and 1 stay null when this scene
                // creates the array.
                if (backgrounds == null) {
                    backgrounds = new Image[4];
                    backgrounds[2] = DrawUtil.loadImage("/ui/a0.png");
                    backgrounds[3] = DrawUtil.loadImage("/ui/a1.png");
                }
                break;

            case 17:
                choice = 0;
                captionA = "我想学习";
                captionB = "暂不学习";
                break;

            case 27:
                creditLines = null;
                if (eventTitle != null) {
                    // The title is wrapped at width 144 and then cleared, so a second entry into
                    // this scene without a new title leaves creditLines null.
                    creditLines = DrawUtil.wrapText(eventTitle, 144);
                }
                eventTitle = null;
                debugMode = false;
                break;

            case 28:
                resetScreens();
                eventIndex = 0;
                animator = null;
                // A fresh Animator is built from encounterSeed on each entry, and eventIndex
                // restarts at 0.
                animator = new Animator(encounterSeed);
                break;

            case 29:
                overlayOffset = 0;
                cgLines = null;
                // The story file number is lastTileRow plus one, so row 0 reads /say/story1.say;
                // the text is wrapped at width 220.
                cgLines = DrawUtil.wrapText(DrawUtil.readText(
                        new StringBuffer("/say/story").append(lastTileRow + 1).append(".say").toString(), 0), 220);
                break;

            case 30:
                resetScreens();
                if (fontImage == null) {
                    fontImage = DrawUtil.loadImage("/u_0.png");
                }
                // The shop receives the player's items array together with the shared unit and
                // font images.
                choiceBox = new ShopScreen(this, unitImages, fontImage, player.items);
                break;

            case 31:
                creditLines = null;
                if (eventTitle != null) {
                    creditLines = DrawUtil.wrapText(eventTitle, 144);
                }
                eventTitle = null;
                break;

            case 40:
                resetScreens();
                debugMode = false;
                break;

            case 41:
                // chapterTips is indexed directly by chapter, so chapter must lie within that
                // array; after the detour it can be 50.
                labels2 = DrawUtil.wrapText(GameData.chapterTips[chapter], 230);
                break;

            case 42:
                resetScreens();
                if (fontImage == null) {
                    fontImage = DrawUtil.loadImage("/u_0.png");
                }
                battleScreen = new BattleScreen2(this, unitImages, fontImage);
                break;
        }
        subState = scene;
    }

    /**
     * Moves every sprite with a matching typeId, unlike startDragOn, which stops at the first
     * match. stepCount advances once per call, no matter how many sprites moved.
     */
    private void moveSprite(int idx, int x, int y) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null && sprites[i].typeId == idx) {
                sprites[i].posX = x;
                sprites[i].posY = y;
            }
        }
        if (active2) {
            stepCount++;
        }
    }
}
