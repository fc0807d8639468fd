/*
 * Runs the game's frame loop on its own thread, inside a Canvas that also holds every piece of
 * game and menu state the loop reads. Each pass of the endless loop does two things. On 100 ms
 * steps it advances the wrapping counter enemyCount. On 50 ms steps, unless paused, it picks
 * soft-key images for the current screen and then runs that frame's logic, chosen by currentMode
 * and, inside modes 3 and 8, by subState. The static key flags are shared input that the branches
 * read and consume through clearKeyStates, and screens change through setMode and setScene. After
 * that logic the loop repaints and advances the frame counter pendingAction.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Used as a Runnable whose run method is the game loop, and as a Canvas that the loop repaints
 * once per frame.
 */
public  final class GameCanvas extends Canvas implements Runnable {
    private int listHeight = 128;
    /**
     * When true, subState 10 skips both advanceText and updateGame, so that state does no
     * per-frame work.
     */
    public static boolean debugMode = false;
    private String[] messageLines = null;
    private String[] dialogLines = null;
    private String[] helpLines = null;
    /**
     * Advanced by one when the second option is confirmed in the learn prompt (subState 17).
     */
    private int dialogStep = 0;
    private int scrollOffset = 0;
    private int lineIndex = 0;
    /**
     * Set true by the action key and false by the back key on the opening screens (mode 0 stage 1,
     * and mode 1). Inverted by system-menu item 4.
     */
    public boolean soundOn;
    /**
     * Cursor into descriptions in the system menu (subState 14, menuState 0); it wraps at both
     * ends.
     */
    private int selectedIndex;
    public int selection;
    private String[] optionLines;
    private int optionIndex;
    /**
     * Top-level screen selector for both switches in run. The initial value -1 matches no case, so
     * until it is set each frame only nulls both soft-key images.
     */
    static int currentMode = -1;
    /**
     * Second-level state, read by the soft-key switch for modes 3 and 8, by the mode 8 logic
     * switch, and by mode 46.
     */
    static int subState = -1;
    /**
     * Frame counter that grows by one per 50 ms frame and wraps to 0 after 999. subState 27 waits
     * for it to exceed 30 before it acts on its non-return path.
     */
    public static int pendingAction = 0;
    /**
     * Key flags shared by the whole loop. A branch that acts on a key calls clearKeyStates before
     * doing its work.
     */
    static boolean actionPressed = false;
    /**
     * Read as "back": it leaves menus and dialogs, and on the opening screens it chooses sound
     * off.
     */
    static boolean backKeyDown = false;
    /**
     * Second confirm flag. Most confirm checks accept either this or actionPressed, but the reward
     * list in subState 28 accepts only this one.
     */
    static boolean actionKey = false;
    static boolean downPressed = false;
    static boolean upPressed = false;
    /**
     * Either this flag or cancelPressed2 flips the yes/no choice in the save and load
     * confirmations.
     */
    static boolean cancelPressed = false;
    static boolean cancelPressed2 = false;
    /**
     * Any key held dismisses the save and load result messages (menuState 10 and 11).
     */
    static boolean anyKeyHeld = false;
    /**
     * Skips the scrolling text, both in mode 44 and in subState 29.
     */
    static boolean skipPressed = false;
    /**
     * subState 41 waits until this is true, then returns to scene 11.
     */
    private static boolean exitRequested = false;
    private Player player;
    public static Font font;
    private boolean cgFinished;
    private boolean waiting;
    public static boolean ready;
    /**
     * Holds the opening sequence's state in mode 0: stage, a per-frame timer, and the canvas it
     * controls.
     */
    private HudPanel animState;
    private static Image[] spriteImages;
    private Image leftSoftKey;
    private Image rightSoftKey;
    private Image menuKeyImage;
    private Image backKeyImage;
    private Image bgImage;
    /**
     * Sub-state of the system menu (subState 14): 0 list, 1 after a sound toggle, 2 save confirm,
     * 3 load confirm, 4 delegated to updateState, 10 and 11 result messages, 20 paged help text,
     * 30 exit confirm.
     */
    private int menuState;
    /**
     * Current yes/no answer in the save and load confirmations. Set true each time a dialog opens,
     * and flipped by the cancel keys.
     */
    private boolean confirmChoice;
    /**
     * Cleared on entering the learn prompt. In subState 27, script event 4 adds party member 1
     * only while this is false.
     */
    private boolean dead;
    static int stageNumber;
    /**
     * Held in 0..5 in mode 1. Up at 5 gives 6, which is clamped back to 5.
     */
    private int level;
    /**
     * Wrapped lines of the current scrolling text. A scroll is finished once overlayOffset exceeds
     * cgLines.length * 22 + 100.
     */
    private String[] cgLines;
    private int cgIndex;
    /**
     * Scroll position of the scrolling text, advanced by one per frame in mode 44 and subState 29.
     */
    private int overlayOffset;
    private Image cgImage;
    private Image panelImage;
    private Image buttonImage;
    /**
     * System menu entries. Its length sets the wrap range of selectedIndex.
     */
    private String[] descriptions;
    /**
     * While true, each frame only calls playMusic(0) before the repaint. Soft keys and game logic
     * are left untouched.
     */
    private boolean paused;
    /**
     * Set outside this method. When true, the waiting branch of subState 27 returns to scene 11
     * and starts a drag, instead of applying script events.
     */
    private boolean pendingTurn;
    /**
     * Together with pageIndex and chatPaged, this pages messageLines in menuState 20.
     */
    private int linesPerPage;
    private boolean chatPaged;
    private int pageIndex;
    /**
     * Decides whether a confirmed load restores the game or shows the failure message (menuState
     * 11).
     */
    private boolean continueAvailable;
    GameData gameData;
    private HelpView helpView;
    /**
     * Consumed, and then cleared, when mode 47 exits. While set, the exit may count the current
     * chapter as cleared.
     */
    static boolean fadeOut2;
    private static boolean cameraLocked;
    private BattleScreen battleScreen;
    private ChoiceBox choiceBox;
    /**
     * Handshake with the embedded sub-screens in subStates 30 and 42. While it is 0 the sub-screen
     * updates each frame. At 1 the loop resets it to 0, finishes the sub-screen, and drops it.
     */
    public static int activeIndex;
    private AnimPlayer animPlayer;
    static Image[] tileImages;
    /**
     * Reward list walked in subState 28. Each entries row holds an itemTypes index in [0] and a
     * count in [1], and labels.length decides when the list ends.
     */
    private RewardList animator;
    /**
     * Position in the reward list. The list ends once it passes labels.length - 1.
     */
    private int eventIndex;
    /**
     * In chapter 29, the map changes only once every flag is true. An empty array counts as all
     * cleared.
     */
    private boolean[] clearedFlags;
    /**
     * Rows of event data indexed by stepCount. Column 1 holds the event code that subState 27
     * tests.
     */
    private int[][] script;
    /**
     * Counter advanced every 100 ms and kept in 0..999, separate from the 50 ms frame gate.
     */
    private int enemyCount;
    /**
     * Chooses which subState 27 path runs: wait for a confirm key when true, or wait on the frame
     * counter when false.
     */
    private boolean cannotReturn;
    /**
     * When true, subState 27 applies party changes and advances stepCount.
     */
    private boolean active2;
    /**
     * Index of the current script row. It is advanced by subState 27 and by the choice dialog in
     * subState 40.
     */
    private int stepCount;
    /**
     * Two-option cursor in the learn prompt (subState 17). It wraps both ways over 0 and 1.
     */
    private int learnChoice;
    /**
     * Chapter number tested by subState 27 and by the exit of mode 47 to decide party changes and
     * chapter clears.
     */
    public int chapter;
    /**
     * Selects how the answer in subState 40 affects the script: type 0 can skip rows, type 1
     * spends an item or decrements animTable[5][0].
     */
    private int dialogType;
    /**
     * Cursor in subState 40, clamped rather than wrapped to 0..choiceLabels.length - 1.
     */
    private int choiceIndex;
    private String[] choiceLabels;
    private String choiceTitle;
    Actor[] actors2;
    private int[][] animTable;

    public final void run() {
        // Both timestamps start at zero, so the first pass runs both the tick step and a frame at
        // once.
        long lastFrame = 0L;
        long lastTick = 0L;
        // No condition ends this loop, so the thread runs for as long as the canvas exists.
        while (true) {
            // Yields on every pass, including passes where neither interval has elapsed, so the
            // busy wait gives up the processor between checks.
            Thread.yield();

            try {
                if (System.currentTimeMillis() - lastTick >= 100L) {
                    lastTick = System.currentTimeMillis();
                    // The counter wraps from 1000 back to 0, so its values stay in 0..999.
                    enemyCount++;
                    if (enemyCount > 999) {
                        enemyCount = 0;
                    }
                }

                // Frame gate of at least 50 ms, which is at most about 20 frames a second.
                // lastFrame is only set after the frame's work, so the gap is counted from the end
                // of the previous frame.
                if (System.currentTimeMillis() - lastFrame >= 50L) {
                    // When paused, only the pause music runs. The repaint and the frame counter
                    // below still advance.
                    if (paused) {
                        playMusic(0);
                    } else {
                        // soft key images for the current screen
                        switch (currentMode) {
                            // Mode 3: subStates 0 and 4 show no keys, 1 and 2 show only back, and
                            // 3 shows menu and back. Other values keep the previous images.
                            case 3:
                                if (subState == 4) {
                                    leftSoftKey = null;
                                    rightSoftKey = null;
                                }
                                if (subState == 0) {
                                    leftSoftKey = null;
                                    rightSoftKey = null;
                                }
                                if (subState == 1) {
                                    leftSoftKey = null;
                                    rightSoftKey = backKeyImage;
                                }
                                if (subState == 2) {
                                    leftSoftKey = null;
                                    rightSoftKey = backKeyImage;
                                }
                                if (subState == 3) {
                                    leftSoftKey = menuKeyImage;
                                    rightSoftKey = backKeyImage;
                                }
                                break;
                            // Only subState 13 shows the back key. The other listed subStates
                            // clear both images.
                            case 8:
                                switch (subState) {
                                    case 11:
                                        leftSoftKey = null;
                                        rightSoftKey = null;
                                        break;
                                    case 12:
                                        leftSoftKey = null;
                                        rightSoftKey = null;
                                        break;
                                    case 13:
                                        leftSoftKey = null;
                                        rightSoftKey = backKeyImage;
                                        break;
                                    case 14:
                                        leftSoftKey = null;
                                        rightSoftKey = null;
                                        break;
                                    case 17:
                                        leftSoftKey = null;
                                        rightSoftKey = null;
                                        break;
                                    case 27:
                                        leftSoftKey = null;
                                        rightSoftKey = null;
                                        break;
                                    case 28:
                                        leftSoftKey = null;
                                        rightSoftKey = null;
                                        break;
                                    case 40:
                                        leftSoftKey = null;
                                        rightSoftKey = null;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                leftSoftKey = null;
                                rightSoftKey = null;
                                break;
                        }

                        // Per-frame logic for the current screen. Most branches act on one key at
                        // a time and call clearKeyStates before changing state.
                        switch (currentMode) {
                            case 0: {
                                // Opening sequence. The timer is bumped before the stage test, so
                                // stage 0 advances when the timer reaches 11, about 550 ms at 50
                                // ms frames. Stage 1 waits for a key, and stage 6 ends with
                                // setMode(2).
                                HudPanel splash = animState;
                                splash.timer++;
                                switch (splash.stage) {
                                    case 0:
                                        if (splash.timer > 10) {
                                            splash.stage++;
                                            splash.timer = 0;
                                        }
                                        break;
                                    case 1:
                                        // Stage 1 is the sound prompt: the action key turns sound
                                        // on, the back key turns it off, and both advance the
                                        // stage.
                                        if (actionPressed) {
                                            clearKeyStates();
                                            splash.canvas.soundOn = true;
                                            splash.stage++;
                                            splash.timer = 0;
                                        }

                                        if (backKeyDown) {
                                            clearKeyStates();
                                            splash.canvas.soundOn = false;
                                            splash.stage++;
                                            splash.timer = 0;
                                        }
                                        break;
                                    case 2:
                                        // Stages 2 to 6 are timed pauses of 11, 21, 8, 8 and 21
                                        // frames, because each threshold is passed only once the
                                        // timer exceeds it.
                                        if (splash.timer > 10) {
                                            splash.stage++;
                                            splash.timer = 0;
                                        }
                                        break;
                                    case 3:
                                        if (splash.timer > 20) {
                                            splash.stage++;
                                            splash.timer = 0;
                                        }
                                        break;
                                    case 4:
                                        if (splash.timer > 7) {
                                            splash.stage++;
                                            splash.timer = 0;
                                        }
                                        break;
                                    case 5:
                                        if (splash.timer > 7) {
                                            splash.stage++;
                                            splash.timer = 0;
                                        }
                                        break;
                                    case 6:
                                        if (splash.timer > 20) {
                                            splash.stage++;
                                            splash.timer = 0;
                                            splash.canvas.setMode(2);
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                // Runs every frame of mode 0, whatever the stage.
                                playMusic(3);
                                break;
                            }
                            // Sound prompt as a separate screen. Either answer goes to mode 2,
                            // while up and down only move level inside 0..5.
                            case 1:
                                if (actionPressed) {
                                    clearKeyStates();
                                    soundOn = true;
                                    setMode(2);
                                }

                                if (backKeyDown) {
                                    clearKeyStates();
                                    soundOn = false;
                                    setMode(2);
                                }

                                if (upPressed) {
                                    clearKeyStates();
                                    level++;
                                    if (level > 5) {
                                        level = 5;
                                    }
                                }

                                if (downPressed) {
                                    clearKeyStates();
                                    level--;
                                    // Down at 0 gives -1, which is clamped back to 0.
                                    if (level < 0) {
                                        level = 0;
                                    }
                                }
                                break;
                            case 2:
                                // Mode 2 calls loadMenu on every frame it stays active.
                                loadMenu();
                                break;
                            case 3:
                                handleInput();
                                break;
                            case 7:
                                resetGame2();
                                break;
                            case 8:
                                // Called at the start of every mode 8 frame, before the subState
                                // logic.
                                playMusic(1);
                                switch (subState) {
                                    case 10:
                                        if (!debugMode) {
                                            advanceText();
                                            updateGame();
                                        }
                                        break;
                                    case 11:
                                        updateGame();
                                        break;
                                    case 12:
                                        // Guarded because this subState can run with no animation
                                        // player set.
                                        if (animPlayer != null) {
                                            animPlayer.update();
                                        }
                                        break;
                                    case 13:
                                        if ((((Object[]) null).length - 1) * 22 > listHeight - 20) {
                                            scrollOffset -= 3;
                                            if (scrollOffset < -((((Object[]) null).length - 2) * 22)) {
                                                scrollOffset = -((((Object[]) null).length - 2) * 22);
                                            }
                                        }
                                        break;
                                    // System menu. In menuState 0 the list cursor wraps: with 6
                                    // descriptions, down from 0 goes to 5, and up from 5 goes to
                                    // 0.
                                    case 14:
                                        if (menuState == 0) {
                                            if (downPressed) {
                                                clearKeyStates();
                                                selectedIndex--;
                                                if (selectedIndex < 0) {
                                                    selectedIndex = descriptions.length - 1;
                                                }
                                            }

                                            if (upPressed) {
                                                clearKeyStates();
                                                selectedIndex++;
                                                if (selectedIndex > descriptions.length - 1) {
                                                    selectedIndex = 0;
                                                }
                                            }

                                            // Back releases the images and returns to scene 11
                                            // without choosing an entry.
                                            if (backKeyDown) {
                                                clearKeyStates();
                                                releaseImages();
                                                setScene(11);
                                            }

                                            if (actionPressed || actionKey) {
                                                clearKeyStates();
                                                // Item 0 resumes, 1 and 2 open the save and load
                                                // confirmations, 3 shows paged help text, 4 toggles
                                                // sound, and 5 asks before leaving to mode 2.
                                                switch (selectedIndex) {
                                                    case 0:
                                                        setScene(11);
                                                        break;
                                                    case 1:
                                                        menuState = 2;
                                                        confirmChoice = true;
                                                        // The save and load dialogs share these images. They
                                                        // are loaded only when missing and dropped again
                                                        // when the dialog closes.
                                                        if (panelImage == null) {
                                                            panelImage = Resources.loadImage("/ui/recordback.png");
                                                        }

                                                        if (buttonImage == null) {
                                                            buttonImage = Resources.loadImage("/ui/confirm.png");
                                                        }
                                                        break;
                                                    case 2:
                                                        menuState = 3;
                                                        confirmChoice = true;
                                                        if (panelImage == null) {
                                                            panelImage = Resources.loadImage("/ui/recordback.png");
                                                        }

                                                        if (buttonImage == null) {
                                                            buttonImage = Resources.loadImage("/ui/confirm.png");
                                                        }
                                                        break;
                                                    case 3:
                                                        // The fixed text is wrapped to a width of 220, and
                                                        // initChatPaging then sets up the paging fields for
                                                        // menuState 20.
                                                        messageLines = Resources.wrapText("\u6570\u5b575\u952e\u6216\u4e2d\u952e\u5bf9\u8bdd\uff0c\u5de6\u8f6f\u952e\u6e38\u620f\u83dc\u5355\uff0c\u53f3\u8f6f\u952e\u7cfb\u7edf\u83dc\u5355\u3002\u6570\u5b57\u952e2\u30018\u30014\u30016\u6216\u4e0a\u4e0b\u5de6\u53f3\u5bfc\u822a\u952e\u5206\u522b\u4e3a\u5411\u4e0a\u3001\u4e0b\u3001\u5de6\u3001\u53f3\u79fb\u52a8\u3002", 220);
                                                        initChatPaging();
                                                        menuState = 20;
                                                        break;
                                                    case 4:
                                                        if (soundOn) {
                                                            soundOn = false;
                                                        } else {
                                                            soundOn = true;
                                                        }

                                                        // menuState 1 waits for a confirm key before
                                                        // returning to the list.
                                                        menuState = 1;
                                                        break;
                                                    case 5:
                                                        menuState = 30;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        } else if (menuState == 30) {
                                            // Exit confirmation: action goes to mode 2, back
                                            // returns to the list.
                                            if (actionPressed) {
                                                clearKeyStates();
                                                setMode(2);
                                            }

                                            if (backKeyDown) {
                                                clearKeyStates();
                                                menuState = 0;
                                            }
                                        } else if (menuState == 20) {
                                            // Paging applies only when chatPaged is set. The last
                                            // page index is (messageLines.length - 1) /
                                            // linesPerPage. For example, 7 lines at 3 per page
                                            // gives pages 0, 1 and 2, and the next press returns
                                            // to 0.
                                            if (chatPaged && actionPressed) {
                                                clearKeyStates();
                                                pageIndex++;
                                                if (pageIndex > (messageLines.length - 1) / linesPerPage) {
                                                    pageIndex = 0;
                                                }
                                            }

                                            if (backKeyDown) {
                                                clearKeyStates();
                                                menuState = 0;
                                            }
                                        } else if (menuState == 1) {
                                            if (actionKey | actionPressed) {
                                                clearKeyStates();
                                                menuState = 0;
                                            }
                                        } else if (menuState == 2) {
                                            // Either cancel key flips the answer, so with two
                                            // answers each press moves to the other one.
                                            if (cancelPressed || cancelPressed2) {
                                                clearKeyStates();
                                                confirmChoice = !confirmChoice;
                                            }

                                            if (actionPressed || actionKey) {
                                                // Yes saves, runs checkSaveExists, and shows the
                                                // result message (menuState 10). No returns to the
                                                // list. Both paths drop the dialog images.
                                                if (confirmChoice) {
                                                    clearKeyStates();
                                                    saveGame();
                                                    checkSaveExists();
                                                    menuState = 10;
                                                    panelImage = null;
                                                    buttonImage = null;
                                                } else {
                                                    clearKeyStates();
                                                    menuState = 0;
                                                    panelImage = null;
                                                    buttonImage = null;
                                                }
                                            }
                                        } else if (menuState == 3) {
                                            if (cancelPressed || cancelPressed2) {
                                                clearKeyStates();
                                                confirmChoice = !confirmChoice;
                                            }

                                            if (actionPressed || actionKey) {
                                                if (confirmChoice) {
                                                    clearKeyStates();
                                                    // A confirmed load runs loadGame, resetGame,
                                                    // rebuildUnits and initData in that order, and only
                                                    // then switches to mode 7. With nothing to continue
                                                    // it shows menuState 11 instead.
                                                    if (continueAvailable) {
                                                        loadGame();
                                                        resetGame();
                                                        rebuildUnits();
                                                        initData();
                                                        setMode(7);
                                                    } else {
                                                        menuState = 11;
                                                    }

                                                    panelImage = null;
                                                    buttonImage = null;
                                                } else {
                                                    clearKeyStates();
                                                    menuState = 0;
                                                    panelImage = null;
                                                    buttonImage = null;
                                                }
                                            }
                                        } else if (menuState == 4) {
                                            // menuState 4 is handed entirely to updateState each
                                            // frame.
                                            updateState();
                                        } else if (menuState == 10 || menuState == 11) {
                                            // Both result messages close on any held key and
                                            // return to the list.
                                            if (anyKeyHeld) {
                                                clearKeyStates();
                                                menuState = 0;
                                            }
                                        }
                                        break;
                                    // Learn prompt. Option 0 calls setPendingScript with a fixed
                                    // text and leaves subState as it is. Option 1 advances
                                    // dialogStep and returns to subState 11.
                                    case 17:
                                        dead = false;
                                        if (downPressed) {
                                            clearKeyStates();
                                            learnChoice--;
                                            if (learnChoice < 0) {
                                                learnChoice = 1;
                                            }
                                        }

                                        if (upPressed) {
                                            clearKeyStates();
                                            learnChoice++;
                                            if (learnChoice > 1) {
                                                learnChoice = 0;
                                            }
                                        }

                                        if (actionKey || actionPressed) {
                                            clearKeyStates();
                                            if (learnChoice == 0) {
                                                setPendingScript("\u4e60\u5f97\u9a6d\u5251\u98de\u884c\uff0c\u63099\u91ca\u653e");
                                            }

                                            if (learnChoice == 1) {
                                                dialogStep++;
                                                subState = 11;
                                            }
                                        }
                                        break;
                                    case 27:
                                        // Confirm-key path. When active2 is set, the chapter
                                        // decides party changes (ids 1 to 3). Chapter 47 also sets
                                        // member 3's start level from member 0's level. stepCount
                                        // then advances one row.
                                        if (cannotReturn) {
                                            if (actionKey || actionPressed) {
                                                clearKeyStates();
                                                if (active2) {
                                                    if (chapter == 24) {
                                                        gameData.removeActiveId(3);
                                                    }

                                                    if (chapter == 30) {
                                                        gameData.removeActiveId(2);
                                                    }

                                                    if (chapter == 31) {
                                                        gameData.addActiveId(2);
                                                        gameData.addActiveId(3);
                                                    }

                                                    if (chapter == 35) {
                                                        gameData.removeActiveId(1);
                                                        gameData.removeActiveId(3);
                                                    }

                                                    if (chapter == 41) {
                                                        gameData.addActiveId(1);
                                                    }

                                                    if (chapter == 44) {
                                                        gameData.addActiveId(3);
                                                    }

                                                    if (chapter == 47) {
                                                        gameData.addActiveId(3);
                                                        gameData.setStartLevel(3, gameData.getLevel(0));
                                                    }

                                                    stepCount++;
                                                }

                                                setScene(11);
                                            }
                                        } else if (pendingAction > 30) {
                                            // Direction is mapped in pairs, 2 to 3, 3 to 2, 0 to 1
                                            // and 1 to 0, for startDrag. setScene(11) runs first.
                                            if (pendingTurn) {
                                                pendingTurn = false;
                                                setScene(11);
                                                if (player.direction == 2) {
                                                    startDrag(3, 1);
                                                } else if (player.direction == 3) {
                                                    startDrag(2, 1);
                                                } else if (player.direction == 0) {
                                                    startDrag(1, 1);
                                                } else if (player.direction == 1) {
                                                    startDrag(0, 1);
                                                }
                                            } else {
                                                if (active2) {
                                                    // The event code in script[stepCount][1] decides the
                                                    // change. Codes 4, 40, 48 and 117 add a member with
                                                    // member 0's level and recomputed attack and
                                                    // defense. Codes 78, 105 and 211 remove members.
                                                    // Code 4 also needs dead to be false.
                                                    if (script[stepCount][1] == 4 && !dead) {
                                                        gameData.addActiveId(1);
                                                        gameData.setLevel(1, gameData.getLevel(0));
                                                        gameData.setAttack(1, gameData.getTotalAttack(1));
                                                        gameData.setDefense(1, gameData.getTotalDefense(1));
                                                    }

                                                    if (script[stepCount][1] == 40) {
                                                        gameData.addActiveId(3);
                                                        gameData.setLevel(3, gameData.getLevel(0));
                                                        gameData.setAttack(3, gameData.getTotalAttack(3));
                                                        gameData.setDefense(3, gameData.getTotalDefense(3));
                                                    }

                                                    if (script[stepCount][1] == 48) {
                                                        gameData.addActiveId(2);
                                                        gameData.setLevel(2, gameData.getLevel(0));
                                                        gameData.setAttack(2, gameData.getTotalAttack(2));
                                                        gameData.setDefense(2, gameData.getTotalDefense(2));
                                                    }

                                                    if (script[stepCount][1] == 78) {
                                                        gameData.removeActiveId(2);
                                                    }

                                                    if (script[stepCount][1] == 105) {
                                                        gameData.removeActiveId(3);
                                                    }

                                                    if (script[stepCount][1] == 117) {
                                                        gameData.addActiveId(2);
                                                        gameData.setLevel(2, gameData.getLevel(0));
                                                        gameData.setAttack(2, gameData.getTotalAttack(2));
                                                        gameData.setDefense(2, gameData.getTotalDefense(2));
                                                    }

                                                    if (script[stepCount][1] == 211) {
                                                        gameData.removeActiveId(2);
                                                        gameData.removeActiveId(3);
                                                    }

                                                    // The script moves one row forward whatever code was
                                                    // found, as long as active2 is set.
                                                    stepCount++;
                                                }

                                                if (chapter == 29 && !active2) {
                                                    // An int flag that any uncleared entry sets to 0.
                                                    // For example, flags {true, false} give 0, so the
                                                    // map does not change.
                                                    int allCleared = 1;

                                                    for (int i = 0; i < clearedFlags.length; i++) {
                                                        if (!clearedFlags[i]) {
                                                            allCleared = 0;
                                                        }
                                                    }

                                                    if (allCleared != 0) {
                                                        // The chapter is recorded as cleared before
                                                        // changeMap(26, 10, 11), and setScene(11) below
                                                        // still runs afterwards.
                                                        onChapterCleared(chapter);
                                                        changeMap(26, 10, 11);
                                                    }
                                                }

                                                setScene(11);
                                            }
                                        }
                                        break;
                                    case 28:
                                        if (actionKey) {
                                            clearKeyStates();
                                            // Each confirm claims one reward. itemTypes[type][0]
                                            // is the category and [1] the subtype. In category 0,
                                            // subtypes 0, 1 and 2 give 50, 150 and 200 gold per
                                            // unit, so a count of 3 of subtype 1 gives 450, and
                                            // other subtypes give nothing.
                                            if (GameData.itemTypes[animator.entries[eventIndex][0]][0] == 0) {
                                                if (GameData.itemTypes[animator.entries[eventIndex][0]][1] == 0) {
                                                    gameData.gold += animator.entries[eventIndex][1] * 50;
                                                } else if (GameData.itemTypes[animator.entries[eventIndex][0]][1] == 1) {
                                                    gameData.gold += animator.entries[eventIndex][1] * 150;
                                                } else if (GameData.itemTypes[animator.entries[eventIndex][0]][1] == 2) {
                                                    gameData.gold += animator.entries[eventIndex][1] * 200;
                                                }
                                            } else if (GameData.itemTypes[animator.entries[eventIndex][0]][0] == 1) {
                                                // Category 1 subtype 15, and all of category 3,
                                                // raise maxLevel by the count. Other category 1
                                                // subtypes add items, and category 2 adds equipment
                                                // with 0 as its second argument.
                                                if (GameData.itemTypes[animator.entries[eventIndex][0]][1] == 15) {
                                                    gameData.maxLevel += animator.entries[eventIndex][1];
                                                } else {
                                                    gameData.database.addItem(GameData.itemTypes[animator.entries[eventIndex][0]][1], animator.entries[eventIndex][1]);
                                                }
                                            } else if (GameData.itemTypes[animator.entries[eventIndex][0]][0] == 2) {
                                                gameData.database.addEquipment(GameData.itemTypes[animator.entries[eventIndex][0]][1], 0, animator.entries[eventIndex][1]);
                                            } else if (GameData.itemTypes[animator.entries[eventIndex][0]][0] == 3) {
                                                gameData.maxLevel += animator.entries[eventIndex][1];
                                            }

                                            eventIndex++;
                                            // The end is measured against labels.length, so labels
                                            // and entries are expected to line up row for row.
                                            if (eventIndex > animator.labels.length - 1) {
                                                setScene(11);
                                            }
                                        }
                                        break;
                                    case 29:
                                        // Scroll for the in-game text. With 5 lines the limit is 5
                                        // * 22 + 100 = 210, so at 211 the offset resets and
                                        // updateStage runs. A skip calls updateStage at once
                                        // without resetting the offset.
                                        overlayOffset++;
                                        if (overlayOffset > cgLines.length * 22 + 100) {
                                            overlayOffset = 0;
                                            updateStage();
                                        }

                                        if (skipPressed) {
                                            clearKeyStates();
                                            updateStage();
                                        }
                                        break;
                                    case 30:
                                        // Choice box handshake: it updates while activeIndex is 0.
                                        // Once activeIndex is 1 it is finished and dropped, and
                                        // play returns to subState 11.
                                        if (activeIndex == 0) {
                                            choiceBox.update();
                                        } else if (activeIndex == 1) {
                                            activeIndex = 0;
                                            choiceBox.finish();
                                            choiceBox = null;
                                            subState = 11;
                                        }
                                        break;
                                    case 40:
                                        // Clamped, not wrapped: down at 0 stays at 0, and up at
                                        // the last label stays there.
                                        if (downPressed) {
                                            clearKeyStates();
                                            choiceIndex--;
                                            if (choiceIndex < 0) {
                                                choiceIndex = 0;
                                            }
                                        }

                                        if (upPressed) {
                                            clearKeyStates();
                                            choiceIndex++;
                                            if (choiceIndex > choiceLabels.length - 1) {
                                                choiceIndex = choiceLabels.length - 1;
                                            }
                                        }

                                        if (actionKey || actionPressed) {
                                            clearKeyStates();
                                            switch (dialogType) {
                                                case 0:
                                                    // Type 0: any answer but the first skips 3 extra
                                                    // script rows, for 4 in all once the common step
                                                    // below is added.
                                                    if (choiceIndex != 0) {
                                                        stepCount += 3;
                                                    }
                                                    break;
                                                case 1:
                                                    // Type 1: answer 0 removes one unit of the item held
                                                    // in actors2[5] and takes one extra step. The break
                                                    // leaves only the inner switch, so the common
                                                    // cleanup below still runs, for 2 steps in all.
                                                    if (choiceIndex == 0) {
                                                        gameData.database.removeItem(gameData.database.findIndex(actors2[5].itemId), 1);
                                                        stepCount++;
                                                        break;
                                                    }

                                                    if (choiceIndex == 1) {
                                                        animTable[5][0]--;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }

                                            // Common cleanup: the labels and title are dropped,
                                            // the script advances one row, and control returns to
                                            // subState 11.
                                            choiceLabels = null;
                                            choiceTitle = null;
                                            stepCount++;
                                            subState = 11;
                                        }
                                        break;
                                    case 41:
                                        if (exitRequested) {
                                            clearKeyStates();
                                            setScene(11);
                                        }
                                        break;
                                    case 42:
                                        // Same handshake as the choice box, but the finished
                                        // battle screen leads to scene 11 through setScene.
                                        if (activeIndex == 0) {
                                            battleScreen.update();
                                        } else if (activeIndex == 1) {
                                            activeIndex = 0;
                                            battleScreen.finish();
                                            battleScreen = null;
                                            setScene(11);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 43: {
                                tick();
                                // Builds the whole text image in a single frame: the background is
                                // loaded only for cgIndex 0, the text is wrapped to width 208, and
                                // a 240 by (lines * 22) image is drawn, with the tick calls, 62 in
                                // all, placed between the steps.
                                if (cgIndex == 0) {
                                    bgImage = Resources.loadImage("/cg/cg0.png");
                                }

                                tick();
                                cgLines = Resources.wrapText(TextData.cgTexts[cgIndex], 208);
                                tick();
                                cgImage = Image.createImage(240, cgLines.length * 22);
                                tick();
                                Graphics graphics = cgImage.getGraphics();
                                tick();
                                graphics.setFont(font);
                                graphics.setColor(0);
                                // Fills in black at a fixed 240 by 270 size. Drawing is limited to
                                // the image, so a shorter image is fully covered and a taller one
                                // keeps its default fill below 270.
                                graphics.fillRect(0, 0, 240, 270);
                                graphics.setColor(5331138);

                                for (int i = 0; i < cgLines.length; i++) {
                                    // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so each line
                                    // is centred on x 120 with its top at 22 pixels per line.
                                    graphics.drawString(cgLines[i], 120, 0 + i * 22, 17);
                                }

                                tick();
                                tick();
                                tick();
                                tick();
                                tick();
                                tick();
                                tick();

                                for (int i = 0; i < 50; i++) {
                                    tick();
                                }

                                // Mode 44 scrolls the text this branch has just built.
                                setMode(44);
                                break;
                            }
                            case 44:
                                // Past the end of the text, only cgFinished is set. This branch
                                // does not change mode on its own, while a skip calls showCg.
                                overlayOffset++;
                                if (overlayOffset > cgLines.length * 22 + 100) {
                                    cgFinished = true;
                                }

                                if (skipPressed) {
                                    clearKeyStates();
                                    showCg();
                                }
                                break;
                            case 45:
                                runStageMode();
                                break;
                            case 46:
                                playMusic(2);
                                // The help view updates only in subState 11, but music 2 plays on
                                // every frame of mode 46.
                                if (subState == 11) {
                                    helpView.update();
                                }
                                break;
                            case 47: {
                                // Read before helpView is set to null below, because the exit
                                // route depends on it.
                                boolean backToMenu = helpView.paused;

                                // For each active member with an item row: the item cache is
                                // refreshed, applyUseItem runs for each slot with that slot's item
                                // and index, and the cache is rebuilt.
                                for (int i = 0; i < gameData.activeIds.length; i++) {
                                    if (gameData.itemGrid[gameData.activeIds[i]] != null) {
                                        gameData.refreshItemCache(gameData.activeIds[i]);

                                        for (int slot = 0; slot < gameData.itemGrid[gameData.activeIds[i]].length; slot++) {
                                            gameData.applyUseItem(gameData.activeIds[i], gameData.itemGrid[gameData.activeIds[i]][slot], slot);
                                        }

                                        gameData.rebuildItemCache(gameData.activeIds[i]);
                                    }
                                }

                                // The view's images, object and text are released whichever exit
                                // is taken.
                                spriteImages = null;
                                helpView = null;
                                helpLines = null;
                                // Exit to the menu. With fadeOut2 in chapter 26, the chapter is
                                // cleared, mode 7 is set, and attack is recomputed for every
                                // active member whose findSlot is not -1. Every other case goes to
                                // mode 2.
                                if (backToMenu) {
                                    if (fadeOut2) {
                                        fadeOut2 = false;
                                        cameraLocked = false;
                                        if (chapter == 26) {
                                            onChapterCleared(chapter);
                                            setMode(7);

                                            for (int i = 0; i < gameData.activeIds.length; i++) {
                                                int slot;
                                                if ((slot = findSlot(gameData.activeIds[i])) != -1) {
                                                    gameData.setAttack(slot, gameData.getTotalAttack(slot));
                                                }
                                            }
                                            break;
                                        }
                                        setMode(2);
                                        break;
                                    }
                                    setMode(2);
                                    break;
                                }

                                // Exit back to play. With fadeOut2, only chapters 3, 5, 13, 16,
                                // 18, 20, 22, 25, 30, 35 and 40 are recorded as cleared, and every
                                // route ends in mode 7.
                                if (fadeOut2) {
                                    fadeOut2 = false;
                                    cameraLocked = false;
                                    if (chapter == 3) {
                                        onChapterCleared(chapter);
                                    } else if (chapter == 5) {
                                        onChapterCleared(chapter);
                                    } else if (chapter == 13) {
                                        onChapterCleared(chapter);
                                    } else if (chapter == 16) {
                                        onChapterCleared(chapter);
                                    } else if (chapter == 18) {
                                        onChapterCleared(chapter);
                                    } else if (chapter == 20) {
                                        onChapterCleared(chapter);
                                    } else if (chapter == 22) {
                                        onChapterCleared(chapter);
                                    } else if (chapter == 25) {
                                        onChapterCleared(chapter);
                                    } else if (chapter == 30) {
                                        onChapterCleared(chapter);
                                    } else if (chapter == 35) {
                                        onChapterCleared(chapter);
                                    } else {
                                        if (chapter != 40) {
                                            setMode(7);
                                            break;
                                        }

                                        onChapterCleared(chapter);
                                    }
                                }

                                setMode(7);
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    // The repaint happens on every frame, paused or not.
                    repaint();
                    // Wraps after 999, so the waits in subState 27 see values from 0 to 999.
                    if (++pendingAction > 999) {
                        pendingAction = 0;
                    }

                    lastFrame = System.currentTimeMillis();
                }
            } catch (Exception ex) {
                // An exception ends only the current pass and the loop keeps running. When the
                // exception comes before lastFrame is set, the next pass retries the frame at
                // once.
                ex.printStackTrace();
            }
        }
    }
}
