/*
 * Sets up the assets and layout for a turn-based battle screen. The constructor stores the host,
 * the party ids, the enemy descriptor rows and two flags. setupBattle sizes the per-unit arrays,
 * places party members and monsters from fixed coordinate tables according to their counts, and
 * loads portrait and banner art. loadSprites then builds Actor objects for pets, party members,
 * monsters and on-screen markers, reading heroPositions, basePositions, battle and unitAlive, so
 * it must run after setupBattle. loadBattleImages is independent of both and loads the background
 * and interface images for a given background type.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class TransitionTask {
    private int unitCount = 0;
    private int enemyCount = 0;
    private int selectedIndex = 0;
    private int targetIndex = 0;
    private int menuCursor = 0;
    private int menuIndex = 0;
    private int actionPhase = 0;
    private int activeIndex = 0;
    private int cursorIndex = 0;
    private int damageShown = 0;
    private int hitResult = 0;
    private int scrollOffset = 0;
    private int menuState = 0;
    private int battleMode = 0;
    private int attackCount = 0;
    private int actionPhase2 = 0;
    private int subState = 0;
    private int activeIndex2 = 0;
    private int gameTimer = 0;
    private int chargeLevel = 0;
    private byte battleState = 0;
    private int[][] actionQueue = null;
    private int queueSize = 0;
    private int goldEarned = 0;
    private int bannerY = 0;
    private int assignCount = 0;
    private int[][] assignments = null;
    private int listLength = 0;
    private int targetCount;
    private int[] targetIndices = null;
    private boolean autoPlay = false;
    private int animFrame = 0;
    private int bannerIndex = 0;
    private String message = "";
    private boolean critFlag = false;
    private int actionTimer = 0;
    private Image spriteSheet = null;
    private boolean battleOver = false;
    private boolean autoTurn = false;
    private boolean shakeActive = false;
    private int resultTimer = 0;
    private boolean attackPending = false;
    private int escapeTimer = 0;
    private boolean resetPending = false;
    /**
     * Six fixed ids, stored in this order.
     */
    private int[] actionIds = {2, 3, 14, 5, 4, 6};
    private int animOffset = 0;
    private int gameState = -1;
    private CommandText battle = null;
    private GameHost game = null;
    private Enemy[] enemyStats = null;
    private Actor[] enemies = null;
    private Actor[] petSprites = null;
    private int[] cursorCells = null;
    private Actor[] effectSprites = null;
    private Actor[] actors = null;
    private Vector effects = null;
    /**
     * Fixed pool of 100 projectile slots; loadSprites nulls every slot and resets projectileCount,
     * so the pool is empty at the start of each battle.
     */
    private Actor[] projectiles = new Actor[100];
    private int projectileCount = 0;
    private SpriteData hitEffectSprite = null;
    private SpriteData deadEffectSprite = null;
    private SpriteData effect12Sprite = null;
    private Actor cursorSprite = null;
    private Actor crossSprite = null;
    private Actor arrowSprite = null;
    private Actor cursor = null;
    private ShopData shopData = null;
    /**
     * Party slot coordinates, read by setupBattle. One member takes the middle row, two take rows
     * 0 and 2, and three take all rows in order.
     */
    private static final int[][] effectPositions =
            {{180, 160}, {170, 195}, {180, 240}};
    /**
     * Monster slot coordinates. One monster takes entry 1 and two take entries 0 and 2. Three or
     * more take entries by index, so enemyCount must not exceed five.
     */
    private static final int[][] monsterPositions =
            {{50, 155}, {40, 200}, {30, 245}, {80, 180}, {65, 220}};
    private static final int[][] skillGroups =
            {{0, 1, 3, 4, 5}, {6, 7, 8, 9, 10}, {11, 12, 13}};
    private static final int[][] hitPositions =
            {{29, 160}, {29, 206}, {76, 122}, {76, 235}, {125, 160}, {125, 209}};
    private int[][] heroPositions = null;
    private int[][] basePositions = null;
    private int[][] attackPositions = null;
    private int[] partyIds = null;
    private int[] optionIndices = null;
    private boolean[] unitAlive = null;
    private boolean[] actorReady = null;
    private boolean battleReady = false;
    private int[] cooldowns = null;
    private int[] damageTotals = null;
    private Image[] backgroundImages;
    private Image[] bat1Images = null;
    private Image[] bat2Images = null;
    private SpriteData bat2Sprite = null;
    private Actor bat2Unit = null;
    private Image[] selectImages;
    private Image menuIcon;
    private Image[] catchImages;
    private Image healthBarSheet;
    private Image[] numImages;
    private Image[] panelImages;
    private Image bannerImage;
    private SpriteData bannerAnimation = null;
    private SpriteData buttonSprite = null;
    private Image[] headImages;
    private Image[] classIcons;
    private Image[] frameImages;
    private Image[] images;
    private int stateTimer;
    private boolean autoBattle = false;
    private boolean hasSavedGame = true;
    private boolean blackoutActive = false;
    private Font bannerFont;
    private String[] dialogLines = null;
    private int bannerX = 0;
    /**
     * Static and package-visible, so every instance and other classes in the package share one
     * copy.
     */
    static int[] flagsTable = {0, 0, 0, 0, 0, 0, 0, 0, 1, 0};
    private DrugItem[] petUnits;
    private int approachOffset;
    private Image[] itemIcons = null;
    private int decorFrame;
    private int battleFrame = 0;
    boolean idleTimeout = false;
    private int actionCounter = 0;
    private int blinkInterval = 3;
    /**
     * Computed once, when the field is initialised: 3 * 3 = 9. Assigning blinkInterval later does
     * not change it.
     */
    private int blinkLimit = blinkInterval * 3;
    private Image[] slotIcons = null;
    private Image[] iconImages = null;
    private int loadIndex = 0;
    private int loadStep = 0;
    private String[] nameTexts = null;
    private String[] descTexts = null;
    private int[] actionKinds = null;
    private int[] actionPower = null;
    private int[] actionCosts = null;
    private int animPhase = 0;
    private BuffEffect[][] effectLists = null;
    private Vector effectsList = new Vector<>();
    private int[] menuCols = {3, 24, 46, 60};
    private int[] iconWidths = {56, 60, 55, 36};
    private int bonusPercent = 0;
    private int subPhase = 0;
    private int actionFlag = 0;
    private int auxCounter = 0;
    private boolean endPending = false;
    private boolean fadeActive = false;
    private boolean isRetreating = false;
    private boolean fadeDone = false;
    private int expEarned = 0;
    private int listY = 0;
    private boolean confirmed = false;
    private int attackPhase = 0;
    private boolean cancelled = false;
    private int rowIndex = 0;
    private int bonusCount = 0;
    private int[] damageOut = null;
    private int dialogLine;

    TransitionTask(GameHost game, int[] partyIds, int[][] attackPositions, boolean autoBattle, boolean hasSavedGame) {
        // The MIDP constants 32, 1 and 16 are FACE_MONOSPACE, STYLE_BOLD and SIZE_LARGE.
        this.bannerFont = Font.getFont(32, 1, 16);
        this.effects = new Vector();
        this.game = game;
        // Each row is an enemy descriptor. Column 0 selects the monster sprite in loadSprites, and
        // columns 0 and 1 go to the Enemy constructor in setupBattle.
        this.attackPositions = attackPositions;
        // Party ids index battle.pets, itemIcons and cursorCells and select the actor sprite, so
        // they must lie in 0..3.
        this.partyIds = partyIds;
        this.autoBattle = autoBattle;
        this.hasSavedGame = hasSavedGame;
        this.battleFrame = 0;
        this.idleTimeout = false;
        this.enterState(-1);
    }


    /**
     * Precondition: attackPositions has at least enemyCount rows, otherwise building enemyStats
     * throws. This call also replaces every per-unit array, so data from an earlier battle does
     * not carry over.
     */
    public final void setupBattle(CommandText battle, int unitCount, int enemyCount) {
        this.unitCount = unitCount;
        this.enemyCount = enemyCount;
        this.battle = battle;
        this.enemyStats = new Enemy[enemyCount];
        this.heroPositions = new int[unitCount][2];
        this.basePositions = new int[enemyCount][2];
        this.unitAlive = new boolean[unitCount];
        this.actorReady = new boolean[enemyCount];
        this.cooldowns = new int[unitCount];
        this.damageTotals = new int[enemyCount];
        // Set before any sprite work, marking that the per-unit arrays now exist.
        this.battleReady = true;
        this.stateTimer = 0;
        for (int idx = 0; idx < this.cooldowns.length; idx++)
            this.cooldowns[idx] = 0;
        for (int idx = 0; idx < this.damageTotals.length; idx++)
            this.damageTotals[idx] = 0;
        for (int idx = 0; idx < this.enemyStats.length; idx++)
            this.enemyStats[idx] = new Enemy(this.attackPositions[idx][0],
                    this.attackPositions[idx][1]);

        // Place party members depending on how many take part
        switch (unitCount) {
            // A lone member takes the middle slot, (170, 195).
            case 1:
                this.heroPositions[0][0] = effectPositions[1][0];
                this.heroPositions[0][1] = effectPositions[1][1];
                break;
            case 2:
                for (int idx = 0; idx < this.heroPositions.length; idx++) {
                    // idx << 1 maps 0 to 0 and 1 to 2, so two members get the outer slots (180,
                    // 160) and (180, 240) and leave the middle free.
                    this.heroPositions[idx][0] = effectPositions[(idx << 1)][0];
                    this.heroPositions[idx][1] = effectPositions[(idx << 1)][1];
                }
                break;
            case 3:
                for (int idx = 0; idx < this.heroPositions.length; idx++) {
                    this.heroPositions[idx][0] = effectPositions[idx][0];
                    this.heroPositions[idx][1] = effectPositions[idx][1];
                }
                break;
            // For any unitCount outside 1..3, heroPositions stays at (0, 0) for every member.
            default:
        }

        // Place monsters depending on how many take part
        if (enemyCount == 1) {
            // A lone monster takes entry 1, (40, 200).
            this.basePositions[0][0] = monsterPositions[1][0];
            this.basePositions[0][1] = monsterPositions[1][1];
        } else if (enemyCount == 2) {
            for (int idx = 0; idx < this.basePositions.length; idx++) {
                // As with the party, idx << 1 places two monsters at (50, 155) and (30, 245).
                this.basePositions[idx][0] = monsterPositions[(idx << 1)][0];
                this.basePositions[idx][1] = monsterPositions[(idx << 1)][1];
            }
        } else if (enemyCount >= 3) {
            // With four or five monsters, entries 3 and 4, (80, 180) and (65, 220), fill the gaps
            // between the first three.
            for (int idx = 0; idx < this.basePositions.length; idx++) {
                this.basePositions[idx][0] = monsterPositions[idx][0];
                this.basePositions[idx][1] = monsterPositions[idx][1];
            }
        }
        // Four portrait images and four matching _ex variants, one per party id 0..3.
        this.headImages = new Image[4];
        for (int idx = 0; idx < this.headImages.length; idx++)
            this.headImages[idx] = GfxUtil.loadImage("/battle/head/tx" + idx + ".png");
        this.classIcons = new Image[4];
        for (int idx = 0; idx < this.classIcons.length; idx++)
            this.classIcons[idx] = GfxUtil.loadImage("/battle/head/tx" + idx + "_ex.png");
        this.spriteSheet = GfxUtil.loadImage("/battle/s_eff/22.png");
        this.bannerImage = GfxUtil.loadImage("/battle/hh.png");
        this.bannerAnimation = new SpriteData("/battle/2b.sprite", "/battle/2b.png");
        this.buttonSprite = new SpriteData("/spr/button.sprite", "/spr/button.png");
        new SpriteData("/spr/qm.sprite", "/spr/qm.png");
    }


    /**
     * Builds every battle Actor. The pet, party and monster lists are built in that order, and the
     * pet Actors read slot positions that setupBattle must already have filled.
     */
    public final void loadSprites() {
        this.effectLists = new BuffEffect[4][];
        SpriteData[] unitSprites = new SpriteData[this.unitCount];
        SpriteData[] enemySprites = new SpriteData[this.enemyCount];
        // Indexed by party id. For each owner that has a pet, it holds the position of that pet in
        // petSprites.
        this.cursorCells = new int[4];
        Vector petList = new Vector();
        Vector petAltList = new Vector();
        // Sized to the whole pet table rather than the party, because it is indexed by party id.
        this.itemIcons = new Image[this.battle.pets.length];

        int idx;
        SpriteData petSprite;
        for (idx = 0; idx < this.unitCount; ++idx) {
            // Only members whose pet entry is non-null get a pet. The petType chooses the sprite,
            // e.g. type 4 gives suffix "/2", so the sprite is "/pet/2.sprite" with "/pet/2.png".
            if (this.battle.pets[this.partyIds[idx]] != null) {
                this.itemIcons[this.partyIds[idx]] = GfxUtil.loadImage("/pet/pethead/" + getPetSuffix(this.battle.pets[this.partyIds[idx]].petType) + ".png");
                petSprite = new SpriteData("/pet" + getPetSuffix(this.battle.pets[this.partyIds[idx]].petType) + ".sprite", "/pet" + getPetSuffix(this.battle.pets[this.partyIds[idx]].petType) + ".png");
                petSprite.partyId = this.partyIds[idx];
                petSprite.slot = idx;
                petList.addElement(petSprite);
                // The second sprite for the same pet is taken from the monster table, so a pet of
                // type 4 uses the same art as monster index 4.
                SpriteData petAltSprite = new SpriteData(getMonsterSpritePaths(this.battle.pets[this.partyIds[idx]].petType)[0], getMonsterSpritePaths(this.battle.pets[this.partyIds[idx]].petType)[1]);
                petAltSprite.partyId = this.partyIds[idx];
                petAltList.addElement(petAltSprite);
            }
        }

        // Reset first, so that with no pets these stay null; refreshPetSlots tests petSprites for
        // null before using it.
        this.petSprites = null;
        this.effectSprites = null;
        this.optionIndices = null;
        if (petList.size() > 0) {
            this.petSprites = new Actor[petList.size()];
            this.effectSprites = new Actor[petList.size()];
            this.optionIndices = new int[petList.size()];
            for (int idx2 = 0; idx2 < this.petSprites.length; ++idx2) {
                petSprite = (SpriteData) petList.elementAt(idx2);
                this.optionIndices[idx2] = -1;
                // targetX and targetY are used here to hold the owner's party id and slot index.
                // They do not hold screen coordinates.
                this.petSprites[idx2] = new Actor(petSprite, 0, 0, 0);
                this.petSprites[idx2].targetX = petSprite.partyId;
                this.petSprites[idx2].targetY = petSprite.slot;
                // Each pet sits 35 pixels right of and 2 pixels below its owner. With one member
                // at (170, 195), the pet lands at (205, 197).
                this.petSprites[idx2].posX = this.heroPositions[this.petSprites[idx2].targetY][0] + 35;
                this.petSprites[idx2].posY = this.heroPositions[this.petSprites[idx2].targetY][1] + 2;
                this.cursorCells[this.petSprites[idx2].targetX] = idx2;
                this.optionIndices[idx2] = this.petSprites[idx2].targetX;
                this.petSprites[idx2].setAction(0);
                // Pets start hidden. refreshPetSlots acts only on pets whose active flag is set.
                this.petSprites[idx2].active = false;
            }

            // Both vectors are filled in the same loop, so effectSprites[i] belongs to the same
            // owner as petSprites[i].
            for (int idx2 = 0; idx2 < this.effectSprites.length; ++idx2) {
                SpriteData altSprite = (SpriteData) petAltList.elementAt(idx2);
                this.effectSprites[idx2] = new Actor(altSprite, 0, 0, 0);
                this.effectSprites[idx2].targetX = altSprite.partyId;
                this.effectSprites[idx2].setAction(0);
                this.effectSprites[idx2].active = false;
            }
        }

        // Holds one Actor per party member, in party order.
        this.enemies = new Actor[this.unitCount];

        int unitIdx;
        for (unitIdx = 0; unitIdx < this.unitCount; ++unitIdx) {
            unitSprites[unitIdx] = new SpriteData(getActorSpritePaths(this.partyIds[unitIdx])[0], getActorSpritePaths(this.partyIds[unitIdx])[1]);
            if (this.battle.getHp(this.partyIds[unitIdx]) <= 0) {
                // Each member is created 100 pixels right of its slot, e.g. x = 180 + 100 = 280
                // for slot 0 of a three-member party.
                this.enemies[unitIdx] = new Actor(unitSprites[unitIdx], 0, this.heroPositions[unitIdx][0] + 100, this.heroPositions[unitIdx][1]);
            } else {
                this.enemies[unitIdx] = new Actor(unitSprites[unitIdx], 0, this.heroPositions[unitIdx][0] + 100, this.heroPositions[unitIdx][1]);
            }

            // A member at 0 HP or below gets action 4 and is marked not alive. One at or below 30%
            // of max HP gets action 3. The threshold uses integer division: with max HP 95, 95 * 3
            // / 10 = 28, so 28 HP gets action 3 and 29 does not.
            if (this.battle.getHp(this.partyIds[unitIdx]) <= 0) {
                this.enemies[unitIdx].setAction(4);
                this.unitAlive[unitIdx] = false;
            } else if (this.battle.getHp(this.partyIds[unitIdx]) <= this.battle.getMaxHp(this.partyIds[unitIdx]) * 3 / 10) {
                this.enemies[unitIdx].setAction(3);
            }
        }

        this.actors = new Actor[this.enemyCount];

        // One Actor per monster. Its sprite comes from descriptor column 0, and it starts at the
        // slot setupBattle assigned. It is built with side value 1, where party members use 0 and
        // markers use -1.
        for (unitIdx = 0; unitIdx < this.enemyCount; ++unitIdx) {
            enemySprites[unitIdx] = new SpriteData(getMonsterSpritePaths(this.attackPositions[unitIdx][0])[0], getMonsterSpritePaths(this.attackPositions[unitIdx][0])[1]);
            this.actors[unitIdx] = new Actor(enemySprites[unitIdx], 1, this.basePositions[unitIdx][0], this.basePositions[unitIdx][1]);
        }

        this.deadEffectSprite = new SpriteData("/battle/effect/dead.sprite", "/battle/effect/dead.png");
        this.effect12Sprite = new SpriteData("/battle/effect/12.sprite", "/battle/effect/12.png");
        this.hitEffectSprite = new SpriteData("/battle/effect/1.sprite", "/battle/effect/1.png");
        SpriteData pointerData = new SpriteData("/battle/shouzhi.sprite", "/battle/shouzhi.png");
        this.cursorSprite = new Actor(pointerData, -1, 0, 0);
        SpriteData crossData = new SpriteData("/battle/x.sprite", "/battle/x.png");
        this.crossSprite = new Actor(crossData, -1, 0, 0);
        SpriteData arrowData = new SpriteData("/battle/jiantou.sprite", "/battle/jiantou.png");
        this.arrowSprite = new Actor(arrowData, -1, 0, 0);
        SpriteData markerData = new SpriteData("/battle/jz.sprite", "/battle/jz.png");
        this.cursor = new Actor(markerData, -1, 0, 0);
        // Unlike the other markers, this one starts on action 7.
        this.cursor.setAction(7);
        for (int idx2 = 0; idx2 < this.projectiles.length; idx2++)
            this.projectiles[idx2] = null;
        this.projectileCount = 0;
    }

    /**
     * For every active pet, copies the owner party id stored in targetX back into optionIndices.
     * Pets that are inactive keep their current entry.
     */
    private void refreshPetSlots() {
        if (this.petSprites != null) {
            for (int idx = 0; idx < this.petSprites.length; ++idx) {
                if (this.petSprites[idx].active) {
                    this.optionIndices[idx] = -1;
                    this.optionIndices[idx] = this.petSprites[idx].targetX;
                }
            }

        }
    }

    /**
     * Maps a pet type to a sprite folder suffix. Types come in pairs three apart, with 0 and 3
     * sharing "/1", 1 and 4 sharing "/2", and so on, repeating every six types up to 17. Any other
     * type returns an empty suffix.
     */
    private static String getPetSuffix(int index) {
        String suffix = "";
        switch (index) {
            case 0:
            case 3:
                suffix = "/1";
                break;
            case 1:
            case 4:
                suffix = "/2";
                break;
            case 2:
            case 5:
                suffix = "/3";
                break;
            case 6:
            case 9:
                suffix = "/4";
                break;
            case 7:
            case 10:
                suffix = "/5";
                break;
            case 8:
            case 11:
                suffix = "/6";
                break;
            case 12:
            case 15:
                suffix = "/7";
                break;
            case 13:
            case 16:
                suffix = "/8";
                break;
            case 14:
            case 17:
                suffix = "/9";
        }

        return suffix;
    }

    /**
     * Only party ids 0..3 have sprites. Any other id returns two empty paths, which the SpriteData
     * constructor then receives.
     */
    private static String[] getActorSpritePaths(int index) {
        String[] paths = new String[]{"", ""};
        switch (index) {
            case 0:
                paths[0] = "/battle/act/nan1.sprite";
                paths[1] = "/battle/act/nan1.png";
                break;
            case 1:
                paths[0] = "/battle/act/nv1.sprite";
                paths[1] = "/battle/act/nv1.png";
                break;
            case 2:
                paths[0] = "/battle/act/nan2.sprite";
                paths[1] = "/battle/act/nan2.png";
                break;
            case 3:
                paths[0] = "/battle/act/nv2.sprite";
                paths[1] = "/battle/act/nv2.png";
        }

        return paths;
    }

    /**
     * Indices 0..17 use the same pairing as getPetSuffix, so a pet type and the matching monster
     * index share art. Indices 18..31 are the larger monsters, and 21/23, 22/28 and 26/27 share
     * sprites. Indices outside 0..31 return empty paths.
     */
    private static String[] getMonsterSpritePaths(int index) {
        String[] paths = new String[]{"", ""};
        switch (index) {
            case 0:
            case 3:
                paths[0] = "/battle/act/niao.sprite";
                paths[1] = "/battle/act/niao.png";
                break;
            case 1:
            case 4:
                paths[0] = "/battle/act/lang.sprite";
                paths[1] = "/battle/act/lang.png";
                break;
            case 2:
            case 5:
                paths[0] = "/battle/act/zhu.sprite";
                paths[1] = "/battle/act/zhu.png";
                break;
            case 6:
            case 9:
                paths[0] = "/battle/act/kulou.sprite";
                paths[1] = "/battle/act/kulou.png";
                break;
            case 7:
            case 10:
                paths[0] = "/battle/act/jiangshi.sprite";
                paths[1] = "/battle/act/jiangshi.png";
                break;
            case 8:
            case 11:
                paths[0] = "/battle/act/xiaoyao.sprite";
                paths[1] = "/battle/act/xiaoyao.png";
                break;
            case 12:
            case 15:
                paths[0] = "/battle/act/qingfu.sprite";
                paths[1] = "/battle/act/qingfu.png";
                break;
            case 13:
            case 16:
                paths[0] = "/battle/act/qingmo.sprite";
                paths[1] = "/battle/act/qingmo.png";
                break;
            case 14:
            case 17:
                paths[0] = "/battle/act/lieyan.sprite";
                paths[1] = "/battle/act/lieyan.png";
                break;
            case 18:
                paths[0] = "/battle/act/yihe.sprite";
                paths[1] = "/battle/act/yihe.png";
                break;
            case 19:
                paths[0] = "/battle/act/boss0.sprite";
                paths[1] = "/battle/act/boss0.png";
                break;
            case 20:
                paths[0] = "/battle/act/boss1.sprite";
                paths[1] = "/battle/act/boss1.png";
                break;
            case 21:
            case 23:
                paths[0] = "/battle/act/boss2.sprite";
                paths[1] = "/battle/act/boss2.png";
                break;
            case 22:
            case 28:
                paths[0] = "/battle/act/boss3.sprite";
                paths[1] = "/battle/act/boss3.png";
                break;
            case 24:
                paths[0] = "/battle/act/boss4.sprite";
                paths[1] = "/battle/act/boss4.png";
                break;
            case 25:
                paths[0] = "/battle/act/boss5.sprite";
                paths[1] = "/battle/act/boss5.png";
                break;
            case 26:
            case 27:
                paths[0] = "/battle/act/boss6.sprite";
                paths[1] = "/battle/act/boss6.png";
                break;
            case 29:
                paths[0] = "/battle/act/boss7.sprite";
                paths[1] = "/battle/act/boss7.png";
                break;
            case 30:
                paths[0] = "/battle/act/boss8.sprite";
                paths[1] = "/battle/act/boss8.png";
                break;
            case 31:
                paths[0] = "/battle/act/boss9.sprite";
                paths[1] = "/battle/act/boss9.png";
        }

        return paths;
    }

    /**
     * batType chooses the base background "/battle/b_bat/<batType>.png". Type 1 adds three extra
     * images, type 2 adds a sprite-driven Actor plus three images, and other types load only the
     * base. Calling it again replaces all arrays.
     */
    public final void loadBattleImages(int batType) {
        this.images = new Image[2];
        this.images[0] = GfxUtil.loadImage("/battle/b_ui.png");
        this.images[1] = GfxUtil.loadImage("/battle/b_ui_ex.png");
        this.frameImages = new Image[2];
        this.frameImages[0] = GfxUtil.loadImage("/battle/b_num_lv0.png");
        this.frameImages[1] = GfxUtil.loadImage("/battle/b_num_lv1.png");
        this.selectImages = new Image[3];
        this.selectImages[0] = GfxUtil.loadImage("/battle/b_sel0.png");
        this.selectImages[1] = GfxUtil.loadImage("/battle/b_sel1.png");
        this.selectImages[2] = GfxUtil.loadImage("/battle/b_sel2.png");
        // Twelve frame pieces, loaded from "/ui/k0.png" to "/ui/k11.png".
        this.panelImages = new Image[12];

        int idx2;
        for (idx2 = 0; idx2 < this.panelImages.length; ++idx2) {
            this.panelImages[idx2] = GfxUtil.loadImage("/ui/k" + idx2 + ".png");
        }

        // Twelve slots, but only 0, 1, 2, 6, 7, 8, 9 and 11 are filled below. Slots 3, 4, 5 and 10
        // stay null.
        this.backgroundImages = new Image[12];
        this.bat1Images = new Image[3];
        this.bat2Images = new Image[3];
        this.backgroundImages[0] = GfxUtil.loadImage("/battle/b_bat/" + batType + ".png");
        if (batType == 1) {
            // If a load throws, the stack trace is printed and the remaining entries of bat1Images
            // stay null; loading then continues with the shared images.
            try {
                this.bat1Images[0] = GfxUtil.loadImage("/battle/b_bat/1_0.png");
                this.bat1Images[1] = GfxUtil.loadImage("/battle/b_bat/1_1.png");
                this.bat1Images[2] = GfxUtil.loadImage("/battle/b_bat/1_2.png");
            } catch (Exception e) {
                Exception copy = e;
                e.printStackTrace();
            }
        } else if (batType == 2) {
            // The type-2 Actor is built outside the try block, so a failure here propagates to the
            // caller.
            this.bat2Sprite = new SpriteData("/battle/b_bat/2_0.sprite", "/battle/b_bat/2_0.png");
            this.bat2Unit = new Actor(this.bat2Sprite, -1, 0, 0);

            // Failures here are ignored without output, and any bat2Images entry not yet loaded
            // stays null.
            try {
                this.bat2Images[0] = GfxUtil.loadImage("/battle/b_bat/2_1.png");
                this.bat2Images[1] = GfxUtil.loadImage("/battle/b_bat/2_2.png");
                this.bat2Images[2] = GfxUtil.loadImage("/battle/b_bat/2_3.png");
            } catch (Exception ignored) {
            }
        }

        this.backgroundImages[1] = GfxUtil.loadImage("/ui/b_num.png");
        this.backgroundImages[2] = GfxUtil.loadImage("/battle/bottom_back.png");
        this.backgroundImages[6] = GfxUtil.loadImage("/battle/b_num.png");
        this.backgroundImages[7] = GfxUtil.loadImage("/ui/ui_lv.png");
        this.backgroundImages[8] = GfxUtil.loadImage("/battle/zi_mie.png");
        this.backgroundImages[9] = GfxUtil.loadImage("/battle/mie_back.png");
        this.backgroundImages[11] = GfxUtil.loadImage("/battle/hm_cao.png");
        this.healthBarSheet = GfxUtil.loadImage("/battle/b_name.png");
        this.menuIcon = GfxUtil.loadImage("/battle/sanb.png");
        this.catchImages = new Image[2];
        this.catchImages[0] = GfxUtil.loadImage("/battle/catch0.png");
        this.catchImages[1] = GfxUtil.loadImage("/battle/catch1.png");
        // Three digit strips for numbers, loaded into indices 0 to 2.
        this.numImages = new Image[3];
        this.numImages[0] = GfxUtil.loadImage("/battle/h_num.png");
        this.numImages[1] = GfxUtil.loadImage("/battle/bo_num.png");
        this.numImages[2] = GfxUtil.loadImage("/battle/add_num.png");
    }

}
