/*
 * Runs one frame of a turn-based battle screen. update() first drops the current hero's
 * switched-off buff effects and advances the cursor and arrow actors. Unless frozen, it then ages
 * hit sprites, updates roles, sprites, heroes, monsters and attached effects, forces state 10 once
 * no hero has HP left, and dispatches on gameState. The cases cover hero selection, a six-slot
 * command ring, target picking, a shop, staged reward messages and a typed dialog, and they hand
 * most work to helpers such as enterState, setPanel and the findPrev/NextAvailable routines. All
 * progress lives in fields that persist between frames, so what one case leaves in menuCursor,
 * targetIndex or shopStep decides what the next frame does.
 */
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * 战斗界面
 */
public final class TransitionTask {

    /**
     * Loop bound for updating players each frame; the HP check and the final invincibility pass
     * use players.length instead.
     */
    private int playerCount = 0;
    /**
     * Loop bound for updating monsters and for enemy target navigation against isDead.
     */
    private int enemyCount = 0;
    /**
     * Slot of the hero being commanded; playerRows[currentHero] turns it into the row used with
     * byy, skillEffects and resetStateTime.
     */
    private int currentHero = 0;
    private int roundNumber = 0;
    /**
     * Enemy slot being aimed at; every time targeting starts it is reset to 0 and moved with
     * findNextAvailable over isDead.
     */
    private int targetIndex = 0;
    /**
     * Reused per state: ring position 0 to 5 in state 1, a pick/act sub-phase flag in states 2 and
     * 14, the visible shop row 0 to 2 in state 4, and the message stage 0 to 2 in state 9.
     */
    private int menuCursor = 0;
    private int frameTick = 0;
    private int animTick = 0;
    private int delayTick = 0;
    private int panelX = 0;
    private int panelY = 0;
    /**
     * Scroll offset of the shop list; the selected entry is storeDetail.entries[0][menuCursor +
     * listOffset].
     */
    private int listOffset = 0;
    /**
     * Shop sub-step: 0 browses items, 1 picks a quantity, 2 waits for the purchase result to be
     * acknowledged.
     */
    private int shopStep = 0;
    private int messageIndex = 0;
    private int actionFrame = 0;
    private int resultIndex = 0;
    private int buyCount = 0;
    /**
     * Purchase outcome set in shop step 1: 0 bought, 1 not enough rmb, 2 the bag would go over 99
     * of that item.
     */
    private byte buyResult = 0;
    private int[][] positionTable = null;
    private int rewardIndex = 0;
    private int rewardCount = 0;
    private int[][] enemyTable = null;
    private int[] enemyIds = null;
    /**
     * When true, update returns right after the cursor and arrow actors, so only those keep
     * animating.
     */
    private boolean frozen = false;
    private String message = "";
    private boolean messageShown = false;
    private Image backgroundImage = null;
    private boolean started = false;
    private boolean ended = false;
    /**
     * While set, the command ring ignores keys and waits for the cursor's animation to finish.
     */
    private boolean cursorAnimating = false;
    /**
     * Maps a command ring position to the state it enters: 0 to 2, 1 to 3, 2 to 14, 3 to 5, 4 to
     * 4, 5 to 6; for example confirming position 4 opens the shop.
     */
    private int[] ATTRIBUTE_ID = { 2, 3, 14, 5, 4, 6 };
    private int cursorOffset = 0;
    /**
     * Starts at -1, so the first frames run updateStart before any menu appears.
     */
    private int gameState = -1;
    private CommandText byy = null;
    private GameHost host = null;
    private 敌人[] enemtList = null;
    private Actor[] players = null;
    private Actor[] roles = null;
    private int[] turnOrder = null;
    private Actor[] sprites = null;
    private Actor[] monsters = null;
    /**
     * Holds Sprite objects; each live one gains 3 on index per frame and is marked dead past 15,
     * so one starting at 0 dies on its sixth frame at 18.
     */
    private Vector battleLogic = null;
    /**
     * Fixed pool of 100 slots; only the first effectCount entries are updated.
     */
    private Actor[] effects = new Actor[100];
    private int effectCount = 0;
    private Actor skillArrowH = null;
    private Actor skillArrowV = null;
    private Actor cursorEffect = null;
    private Actor cursor = null;
    private ShopData storeDetail = null;
    private int[][] dropTable = null;
    private int[] playerRows = null;
    /**
     * Passed to findPrev/NextAvailable when moving between heroes in state 0; state 6 sets the
     * acting hero's entry to false.
     */
    private boolean[] playerAlive = null;
    /**
     * Passed to findPrev/NextAvailable whenever the enemy target moves, so flagged enemies are
     * skipped.
     */
    private boolean[] isDead = null;
    private Image[] icons;
    /**
     * When false, choosing escape from the ring leads to state 13 and the menu-key shortcut does
     * nothing.
     */
    private boolean escapeAllowed = true;
    private String[] messageLines = null;
    /**
     * State that the dialog in state 16 returns to once its last page is confirmed.
     */
    private int battleMode = 0;
    /**
     * Counts frames spent in state 10; once it passes 30 the battle is flagged over.
     */
    private int waijiTimer0 = 0;
    boolean battleOver = false;
    private int columns = 3;
    /**
     * Computed once from columns at construction, giving 9; later changes to columns do not update
     * it.
     */
    private int cellCount = columns * 3;
    /**
     * Per-row arrays of buffs; each frame the current hero's row is rebuilt to hold only entries
     * whose onOff is true.
     */
    private BuffEffect[][] skillEffects = null;
    private int[] panelSizes = { 56, 60, 55, 36 };
    /**
     * Message animation clock in state 9: it rises 60 per frame, so opening takes 4 frames to
     * reach 240 and closing 4 more to reach 480.
     */
    private int messageTimer0 = 0;
    private boolean messageWaiting = false;
    private boolean messageVisible = false;
    private boolean messageClosing = false;
    private int bonusIndex = 0;
    private int bonusCount = 0;
    /**
     * Two counters of characters revealed, for messageLines[lineIndex] and messageLines[lineIndex
     * + 1].
     */
    private int[] shownChars = null;
    /**
     * Index of the first of the two dialog lines on screen; it advances in steps of 2.
     */
    private int lineIndex;

    /**
     * 每帧更新逻辑
     * 核心战斗循环，处理所有游戏状态和输入
     */
    public final void update() {
        // Any exception in the frame is caught below and printed, and the rest of that frame's
        // steps are skipped.
        try {
            // Clean invalid skill effects
            int currentRole = playerRows[currentHero];
            // Keeps only active buffs by copying them into a Vector and rebuilding an array of
            // exactly that size; with three buffs of which only the middle is on, the row ends up
            // with length 1. Only the current hero's row is pruned, so other rows keep inactive
            // entries until their hero becomes current.
            Vector temp = new Vector();
            if (skillEffects[currentRole] != null) {
                for (int i = 0; i < skillEffects[currentRole].length; i++) {
                    if (skillEffects[currentRole][i].onOff) {
                        temp.addElement(skillEffects[currentRole][i]);
                    }
                }
                skillEffects[currentRole] = null;
                skillEffects[currentRole] = new BuffEffect[temp.size()];
                for (int i = 0; i < skillEffects[currentRole].length; i++) {
                    skillEffects[currentRole][i] = (BuffEffect) temp.elementAt(i);
                }
            }

            // These updates come before the frozen check so the selection visuals keep moving even
            // when the battle is frozen.
            if (cursor != null) cursor.update();
            if (skillArrowH != null) skillArrowH.update();
            if (skillArrowV != null) skillArrowV.update();
            if (cursorEffect != null) cursorEffect.update();

            if (frozen) return;

            for (int i = 0; i < battleLogic.size(); i++) {
                Sprite s;
                if ((s = (Sprite) battleLogic.elementAt(i)).isAlive) {
                    s.index += 3;
                    if (s.index > 15) {
                        s.isAlive = false;
                    }
                }
            }

            if (roles != null) {
                for (int i = 0; i < roles.length; i++) {
                    roles[i].update();
                }
            }
            if (sprites != null) {
                for (int i = 0; i < sprites.length; i++) {
                    if (sprites[i].visible) sprites[i].update();
                }
            }

            for (int i = 0; i < playerCount; i++) {
                players[i].update();
            }
            for (int i = 0; i < enemyCount; i++) {
                monsters[i].update();
            }

            // Effects with identifier 4 are moved onto their actor before update, so they draw at
            // that actor's position this frame: nowAI picks players[ID], otherwise monsters[ID].
            if (effects != null) {
                for (int i = 0; i < effectCount; i++) {
                    if (effects[i].visible) {
                        // Effects of type 4 follow the actor they are attached to
                        if ((effects[i].identifier == 4) && effects[i].nowAI) {
                            effects[i].x = players[effects[i].ID].x;
                            effects[i].y = players[effects[i].ID].y;
                        } else if ((effects[i].identifier == 4) && !effects[i].nowAI) {
                            effects[i].x = monsters[effects[i].ID].x;
                            effects[i].y = monsters[effects[i].ID].y;
                        }
                    }
                    effects[i].update();
                }
            }

            // Battle is lost when no hero has HP left
            boolean anyAlive = false;
            // Runs before the state switch, so once every hero row has HP 0 each frame resets all
            // heroes to action 4 and overrides whatever state was active with 10.
            for (int i = 0; i < players.length; i++) {
                if (byy.getHp(playerRows[i]) > 0) anyAlive = true;
            }
            if (!anyAlive) {
                for (int i = 0; i < playerCount; i++) {
                    players[i].setAction(4);
                }
                gameState = 10;
            }

            switch (gameState) {
                case -1:
                    updateStart();
                    break;
                // Hero selection: up and down move across available heroes, and fire opens the
                // command ring at position 0.
                case 0:
                    setPanel(0);
                    if (GameHost.keyUp) {
                        GameHost.resetKeyStates();
                        currentHero--;
                        currentHero = findPrevAvailable(playerAlive, currentHero, playerCount);
                    }
                    if (GameHost.keyDown) {
                        GameHost.resetKeyStates();
                        currentHero++;
                        currentHero = findNextAvailable(playerAlive, currentHero, playerCount);
                    }
                    if (GameHost.keyFire) {
                        GameHost.resetKeyStates();
                        menuCursor = 0;
                        enterState(1);
                    }
                    break;
                case 1:
                    setPanel(1);
                    // Keys are read only when the cursor is idle; otherwise the frame just waits
                    // for its animation to finish and then restores the action for the current
                    // position.
                    if (!cursorAnimating) {
                        if (GameHost.keyBack) {
                            GameHost.resetKeyStates();
                            enterState(0);
                        }
                        if (GameHost.keyLeft) {
                            GameHost.resetKeyStates();
                            // The ring wraps across 0 to 5, and the cursor action is position + 2,
                            // so positions 0 to 5 show actions 2 to 7.
                            menuCursor--;
                            if (menuCursor < 0) {
                                menuCursor = 5;
                            }
                            cursor.setAction(menuCursor + 2);
                        }
                        if (GameHost.keyRight) {
                            GameHost.resetKeyStates();
                            menuCursor++;
                            if (menuCursor > 5) {
                                menuCursor = 0;
                            }
                            cursor.setAction(menuCursor + 2);
                        }
                        if (GameHost.keyFire) {
                            GameHost.resetKeyStates();
                            // With GameHost.isJy set, position 2 (state 14) is refused unless the
                            // first enemy's name equals the given literal; the break leaves the
                            // switch with no state change.
                            if (GameHost.isJy && menuCursor == 2 && !enemtList[0].name.equals("\u9e70")) {
                                break;
                            }
                            if (menuCursor >= 0) {
                                enterState(ATTRIBUTE_ID[menuCursor]);
                            }
                            // Follow-up after entering the chosen state: the shop builds
                            // ShopData(3), a blocked escape is redirected to 13, and state 6 sets
                            // the host to mode 47.
                            if (gameState == 4) {
                                storeDetail = new ShopData(3);
                            } else if (gameState == 7) {
                                if (!escapeAllowed) {
                                    gameState = 13;
                                }
                            } else if (gameState == 6) {
                                menuCursor = 0;
                                host.setMode(47);
                            }
                            // Each chosen state except 13 starts with cleared cursors and shop
                            // step, and with the first enemy that isDead does not exclude.
                            if (gameState != 13) {
                                menuCursor = 0;
                                targetIndex = 0;
                                shopStep = 0;
                                cursorOffset = 0;
                                targetIndex = findNextAvailable(isDead, targetIndex, enemyCount);
                            }
                        }
                        // The menu key jumps straight to escape handling in state 7 without
                        // enterState, resetting the same selection fields.
                        if (GameHost.keyMenu) {
                            GameHost.resetKeyStates();
                            if (escapeAllowed) {
                                gameState = 7;
                                menuCursor = 0;
                                targetIndex = 0;
                                shopStep = 0;
                                cursorOffset = 0;
                                targetIndex = findNextAvailable(isDead, targetIndex, enemyCount);
                            }
                        }
                        break;
                    }
                    if (cursor.animation.finished) {
                        cursorAnimating = false;
                        cursor.setAction(menuCursor + 2);
                    }
                    break;
                // Magic attack: with menuCursor 0 the player picks an enemy; fire switches to
                // sub-phase 1, where updateMagicAttack runs every frame for this hero and target.
                case 2:
                    setPanel(2);
                    if (menuCursor == 0) {
                        if (GameHost.keyUp) {
                            GameHost.resetKeyStates();
                            targetIndex--;
                            targetIndex = findPrevAvailable(isDead, targetIndex, enemyCount);
                        }
                        if (GameHost.keyDown) {
                            GameHost.resetKeyStates();
                            targetIndex++;
                            targetIndex = findNextAvailable(isDead, targetIndex, enemyCount);
                        }
                        if (GameHost.keyFire) {
                            GameHost.resetKeyStates();
                            // Starting the act resets actionFrame, clears invincible, calls
                            // resetStateTime(8) for the hero's row and plays action 5.
                            menuCursor = 1;
                            actionFrame = 0;
                            players[currentHero].invincible = false;
                            resetStateTime(8, playerRows[currentHero]);
                            players[currentHero].setAction(5);
                        }
                        if (GameHost.keyBack) {
                            GameHost.resetKeyStates();
                            enterState(1);
                        }
                        break;
                    }
                    if (menuCursor == 1) {
                        updateMagicAttack(currentHero, targetIndex);
                    }
                    break;
                case 3:
                    setPanel(3);
                    handleInput();
                    break;
                // Shop on panel 5, driven by shopStep.
                case 4:
                    setPanel(5);
                    switch (shopStep) {
                        case 0:
                            if (GameHost.keyUp) {
                                GameHost.resetKeyStates();
                                // Only three rows are visible, so moving past either edge scrolls
                                // listOffset instead. With five items, cursor 2 and offset 1 (row
                                // 3), down scrolls to offset 2 (row 4); a further down fails 3 + 2
                                // < 5 and stays put.
                                menuCursor--;
                                if (menuCursor < 0) {
                                    if (listOffset > 0) {
                                        listOffset--;
                                    }
                                    menuCursor = 0;
                                }
                                cursorOffset = -120;
                            }
                            if (GameHost.keyDown) {
                                GameHost.resetKeyStates();
                                menuCursor++;
                                if (menuCursor > 2) {
                                    if (menuCursor + listOffset < storeDetail.entries[0].length) {
                                        listOffset++;
                                    }
                                    menuCursor = 2;
                                }
                                cursorOffset = -120;
                            }
                            // Left and right are consumed here with no other effect.
                            if (GameHost.keyLeft) {
                                GameHost.resetKeyStates();
                            }
                            if (GameHost.keyRight) {
                                GameHost.resetKeyStates();
                            }
                            if (GameHost.keyFire) {
                                GameHost.resetKeyStates();
                                shopStep = 1;
                                buyCount = 1;
                            }
                            if (GameHost.keyBack) {
                                GameHost.resetKeyStates();
                                enterState(1);
                            }
                            break;
                        case 1:
                            // Quantity stays at least 1. Its maximum is 99 minus the quantity
                            // already held when the item is in the bag, otherwise 99; holding 95
                            // caps it at 4.
                            if (GameHost.keyUp) {
                                buyCount--;
                                if (buyCount <= 0) {
                                    buyCount = 1;
                                }
                            }
                            if (GameHost.keyDown) {
                                buyCount++;
                                if (byy.bag.indexOf(storeDetail.entries[0][menuCursor + listOffset].index) != -1) {
                                    if (buyCount > 99
                                            - byy.bag.items[byy.bag.indexOf(storeDetail.entries[0][menuCursor + listOffset].index)].quantity) {
                                        buyCount = 99 - byy.bag.items[byy.bag.indexOf(storeDetail.entries[0][menuCursor + listOffset].index)].quantity;
                                    }
                                } else if (buyCount > 99) {
                                    buyCount = 99;
                                }
                            }
                            if (GameHost.keyLeft) {
                                GameHost.resetKeyStates();
                            }
                            if (GameHost.keyRight) {
                                GameHost.resetKeyStates();
                            }
                            // Confirming checks the 99 limit for items already held, then charges
                            // price times buyCount. For example price 30 and quantity 3 with rmb
                            // 100 leaves 10 and adds 3 to the bag. The shop always moves on to the
                            // result step.
                            if (GameHost.keyFire || GameHost.keyOk) {
                                GameHost.resetKeyStates();
                                if (byy.bag.indexOf(storeDetail.entries[0][menuCursor + listOffset].index) != -1) {
                                    if (buyCount + byy.bag.items[byy.bag.indexOf(storeDetail.entries[0][menuCursor + listOffset].index)].quantity
                                            > 99) {
                                        buyResult = 2;
                                    } else if (byy.rmb >= storeDetail.entries[0][menuCursor + listOffset].price * buyCount) {
                                        byy.rmb -= storeDetail.entries[0][menuCursor + listOffset].price * buyCount;
                                        byy.bag.add(storeDetail.entries[0][menuCursor + listOffset].index, buyCount);
                                        buyResult = 0;
                                    } else {
                                        buyResult = 1;
                                    }
                                } else if (byy.rmb >= storeDetail.entries[0][menuCursor + listOffset].price * buyCount) {
                                    byy.rmb -= storeDetail.entries[0][menuCursor + listOffset].price * buyCount;
                                    byy.bag.add(storeDetail.entries[0][menuCursor + listOffset].index, buyCount);
                                    buyResult = 0;
                                } else {
                                    buyResult = 1;
                                }
                                shopStep = 2;
                            }
                            if (GameHost.keyBack) {
                                GameHost.resetKeyStates();
                                shopStep = 0;
                            }
                            break;
                        // Waits for fire or ok on the result, clears result 1, then returns to
                        // browsing with buyCount reset to 0.
                        case 2:
                            if (!GameHost.keyFire && !GameHost.keyOk) {
                                break;
                            }
                            GameHost.resetKeyStates();
                            if (buyResult == 1) {
                                buyResult = 0;
                            }
                            shopStep = 0;
                            buyCount = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    setPanel(4);
                    handleMenuInput();
                    break;
                // Sets the hero's mp to half its max by integer division (75 gives 37) and sp to
                // 2, spawns a type 5 effect on the hero, marks it unavailable for selection and
                // hands the turn on through advanceTurn.
                case 6:
                    players[currentHero].mp = getMaxMp(playerRows[currentHero]) / 2;
                    players[currentHero].sp = 2;
                    spawnEffect(currentHero, 5, 14, 0, players[currentHero].x, players[currentHero].y, true);
                    playerAlive[currentHero] = false;
                    advanceTurn(currentHero, true);
                    setPanel(6);
                    break;
                case 7:
                    runCounterPhase();
                    break;
                case 8:
                    updateActorTurn();
                    break;
                // End-of-battle messages in up to three stages held in menuCursor: 0 the main
                // message, 1 one message per reward, 2 the bonus. Each stage opens over 4 frames
                // with input locked, waits for fire or ok, then closes over 4 frames.
                case 9:
                    if (menuCursor == 0) {
                        if (!messageClosing) {
                            GameHost.inputLocked = true;
                            messageTimer0 += 60;
                            if (messageTimer0 >= 240) {
                                messageTimer0 = 240;
                                messageWaiting = true;
                                GameHost.inputLocked = false;
                            }
                        }
                        if (messageWaiting && (GameHost.keyFire || GameHost.keyOk)) {
                            GameHost.resetKeyStates();
                            messageClosing = true;
                            messageWaiting = false;
                            GameHost.inputLocked = true;
                        }
                        if (messageClosing) {
                            messageTimer0 += 60;
                            if (messageTimer0 >= 480) {
                                messageTimer0 = 0;
                                messageVisible = false;
                                messageClosing = false;
                                messageTimer0 = 0;
                                // After the main message the flow goes to rewards, then bonus,
                                // then mode 47. With rewardCount 2 and bonusCount 0, stage 1 runs
                                // for rewardIndex 0 and 1 before switching to mode 47.
                                if (rewardCount > 0) {
                                    menuCursor = 1;
                                    break;
                                }
                                if (bonusCount > 0) {
                                    menuCursor = 2;
                                    break;
                                }
                                menuCursor = 0;
                                GameHost.currentMode = 47;
                            }
                        }
                        break;
                    }
                    if (menuCursor == 1) {
                        if (!messageClosing) {
                            GameHost.inputLocked = true;
                            messageTimer0 += 60;
                            if (messageTimer0 >= 240) {
                                messageTimer0 = 240;
                                messageWaiting = true;
                                GameHost.inputLocked = false;
                            }
                        }
                        if (messageWaiting && (GameHost.keyFire || GameHost.keyOk)) {
                            GameHost.resetKeyStates();
                            messageClosing = true;
                            messageWaiting = false;
                            GameHost.inputLocked = true;
                        }
                        if (messageClosing) {
                            messageTimer0 += 60;
                            if (messageTimer0 >= 480) {
                                messageTimer0 = 0;
                                messageVisible = false;
                                messageClosing = false;
                                messageTimer0 = 0;
                                // Each closed reward message moves to the next; once all are shown
                                // the stage passes to the bonus or ends the battle screen.
                                rewardIndex++;
                                if (rewardIndex >= rewardCount) {
                                    menuCursor = 0;
                                    rewardIndex = 0;
                                    if (bonusCount > 0) {
                                        menuCursor = 2;
                                    } else {
                                        menuCursor = 0;
                                        GameHost.currentMode = 47;
                                    }
                                }
                                GameHost.inputLocked = false;
                            }
                        }
                        break;
                    }
                    if (menuCursor == 2) {
                        if (!messageClosing) {
                            GameHost.inputLocked = true;
                            messageTimer0 += 60;
                            if (messageTimer0 >= 240) {
                                messageTimer0 = 240;
                                messageWaiting = true;
                                GameHost.inputLocked = false;
                            }
                        }
                        if (messageWaiting && (GameHost.keyFire || GameHost.keyOk)) {
                            GameHost.resetKeyStates();
                            messageClosing = true;
                            messageWaiting = false;
                            GameHost.inputLocked = true;
                        }
                        if (messageClosing) {
                            messageTimer0 += 60;
                            if (messageTimer0 >= 480) {
                                messageTimer0 = 0;
                                messageVisible = false;
                                messageClosing = false;
                                messageTimer0 = 0;
                                menuCursor = 0;
                                bonusIndex = 0;
                                GameHost.currentMode = 47;
                                GameHost.inputLocked = false;
                            }
                        }
                    }
                    break;
                // Defeat wait: the timer must reach 31, which takes 31 frames, before battleOver
                // is set and the host goes to mode 47.
                case 10:
                    waijiTimer0++;
                    if (waijiTimer0 > 30) {
                        waijiTimer0 = 0;
                        battleOver = true;
                        GameHost.currentMode = 47;
                    }
                    break;
                case 11:
                    updateExtraPhase();
                    break;
                case 12:
                    runAiStep();
                    break;
                // Shown after a blocked escape; fire returns to the command ring.
                case 13:
                    if (GameHost.keyFire) {
                        GameHost.resetKeyStates();
                        menuCursor = 0;
                        enterState(1);
                    }
                    break;
                // Same flow as state 2 but on panel 7, and sub-phase 1 runs updatePhysicalAttack.
                case 14:
                    setPanel(7);
                    if (menuCursor == 0) {
                        if (GameHost.keyUp) {
                            GameHost.resetKeyStates();
                            targetIndex--;
                            targetIndex = findPrevAvailable(isDead, targetIndex, enemyCount);
                        }
                        if (GameHost.keyDown) {
                            GameHost.resetKeyStates();
                            targetIndex++;
                            targetIndex = findNextAvailable(isDead, targetIndex, enemyCount);
                        }
                        if (GameHost.keyFire) {
                            GameHost.resetKeyStates();
                            menuCursor = 1;
                            actionFrame = 0;
                            players[currentHero].invincible = false;
                            resetStateTime(8, playerRows[currentHero]);
                            players[currentHero].setAction(5);
                        }
                        if (GameHost.keyBack) {
                            GameHost.resetKeyStates();
                            enterState(1);
                        }
                        break;
                    }
                    if (menuCursor == 1) {
                        updatePhysicalAttack(currentHero, targetIndex);
                    }
                    break;
                case 15:
                    updateBattleRound();
                    break;
                // Reveals one character per frame of the first line, then of the second; lines of
                // length 3 and 2 are fully shown after 5 frames.
                case 16:
                    // Dialog text is typed out two lines at a time
                    try {
                        if (shownChars[0] < messageLines[lineIndex].length()) {
                            shownChars[0]++;
                        } else {
                            shownChars[0] = messageLines[lineIndex].length();
                            if (messageLines.length > lineIndex + 1 && shownChars[0] == messageLines[lineIndex].length()) {
                                if (shownChars[1] < messageLines[lineIndex + 1].length()) {
                                    shownChars[1]++;
                                } else {
                                    shownChars[1] = messageLines[lineIndex + 1].length();
                                }
                            }
                        }
                        // True on the last page, the pair that holds the final line. With 5 lines
                        // that is lineIndex 4 (5 >= 4); with 4 lines it is lineIndex 2 (3 >= 3).
                        if (lineIndex + 1 >= messageLines.length - 1) {
                            if (!GameHost.keyFire && !GameHost.keyOk) {
                                break;
                            }
                            GameHost.resetKeyStates();
                            // On the last page, fire while both lines are complete resets the
                            // dialog and returns to battleMode; fire during the reveal just
                            // completes both lines.
                            if (shownChars[0] >= messageLines[lineIndex].length() && (messageLines.length <= lineIndex + 1
                                    || shownChars[1] >= messageLines[lineIndex + 1].length())) {
                                GameHost.frameCount = 0;
                                lineIndex = 0;
                                shownChars[0] = 0;
                                shownChars[1] = 0;
                                gameState = battleMode;
                                break;
                            }
                            shownChars[0] = messageLines[lineIndex].length();
                            if (messageLines.length > lineIndex + 1) {
                                shownChars[1] = messageLines[lineIndex + 1].length();
                            }
                            break;
                        }
                        if (!GameHost.keyFire && !GameHost.keyOk) {
                            break;
                        }
                        GameHost.resetKeyStates();
                        // On earlier pages, fire on a fully shown pair moves two lines on; fire
                        // during the reveal completes the pair first.
                        if (shownChars[0] >= messageLines[lineIndex].length()
                                && (messageLines.length <= lineIndex + 1 || shownChars[1] >= messageLines[lineIndex + 1].length())) {
                            lineIndex += 2;
                            shownChars[0] = 0;
                            shownChars[1] = 0;
                            break;
                        }
                        shownChars[0] = messageLines[lineIndex].length();
                        if (messageLines.length > lineIndex + 1) {
                            shownChars[1] = messageLines[lineIndex + 1].length();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Fire returns to state 15 with the cursor at 0.
                case 17:
                    if (GameHost.keyFire) {
                        GameHost.resetKeyStates();
                        menuCursor = 0;
                        enterState(15);
                    }
                    break;
                default:
                    break;
            }

            // Runs after the switch, so its result wins this frame: any hero whose row has effect
            // 8 is made invincible and set to action 8, and every other hero loses invincibility.
            for (int i = 0; i < players.length; i++) {
                if (findEffect(8, playerRows[i])) {
                    players[i].invincible = true;
                    players[i].setAction(8);
                } else {
                    players[i].invincible = false;
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            System.out.println("逻辑出错1" + e2);
        }
    }

}
