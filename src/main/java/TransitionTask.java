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
import javax.microedition.lcdui.Graphics;

public final class TransitionTask {
   /**
    * Number of entries taken from enemies at the front of the depth-sorted draw list; enemies must
    * hold at least this many non-null actors because their y is read without a check.
    */
	/**
	 * Number of slots drawn by drawPartyStatus and by the all-target loop of the item menu; it
	 * must not exceed the length of memberIds or memberPositions.
	 */
    /**
     * Loop bound for updating players each frame; the HP check and the final invincibility pass
     * use players.length instead.
     */
    /**
     * Bounds the loops over partyIds, enemies and unitAlive, which are all indexed by the same
     * party position.
     */
    /**
     * Upper bound for loops over partyIds, enemies and unitAlive; the party-side arrays are
     * indexed by slot 0 to partyCount-1, not by party id.
     */
	/**
	 * Divisor for shared experience and the bound for random melee targets, so it must be at least
	 * 1 when rewards or AI steps run.
	 */
    private int unitCount = 0;
   /**
    * Number of entries taken from actors right after the enemies entries in the draw list; the
    * same non-null rule applies.
    */
    /**
     * Loop bound for updating monsters and for enemy target navigation against isDead.
     */
    /**
     * Upper bound passed to RandomUtil.randomInt when updateActorTurn picks another entry of
     * actors as a target in actionPhase 1.
     */
	/**
	 * Bound for the random enemyStats index chosen for AI magic; must be at least 1.
	 */
    private int enemyCount = 0;
   /**
    * Index of the acting party member; it picks a row of heroPositions for the cursor and cross
    * markers and an entry of partyIds for menus and banner heads.
    */
    /**
     * Slot of the hero being commanded; playerRows[currentHero] turns it into the row used with
     * battle, skillEffects and resetEffect.
     */
    //Team arrangement position being controlled
    private int selectedIndex = 0;
    private int targetIndex = 0;
   /**
    * Index into basePositions where the single target marker or arrow is drawn when no
    * multi-target list is in use.
    */
    /**
     * Enemy slot being aimed at; every time targeting starts it is reset to 0 and moved with
     * findNextAvailable over isDead.
     */
    private int menuCursor = 0;
   /**
    * In list screens this is the highlighted row within the three visible rows (0 to 2); in
    * gameState 2, 14 and 15 it instead picks which sub-view is drawn.
    */
	/**
	 * Page of the reward panel (0 drops, 1 one levelUps row, 2 level-up summary), and in the item
	 * menu the highlighted on-screen row, 0 to 2.
	 */
    /**
     * Reused per state: ring position 0 to 5 in state 1, a pick/act sub-phase flag in states 2 and
     * 14, the visible shop row 0 to 2 in state 4, and the message stage 0 to 2 in state 9.
     */
	/**
	 * Visible slot of the skill cursor, kept in 0..2 when the list is longer than three; the real
	 * skill index is menuIndex + scrollOffset.
	 */
    private int menuIndex = 0;
    /**
     * Top-level step of updateActorTurn: 0 finds the next ready actor, 1 picks a target, 2 attacks
     * a party slot, 3 attacks another actor, 4 and 5 delegate to runAttackPhase.
     */
    private int actionPhase = 0;
    /**
     * Index into actors, enemyStats, basePositions and actorReady of the unit taking its turn in
     * updateActorTurn.
     */
    private int activeIndex = 0;
    /**
     * Target index chosen in actionPhase 1; it indexes the party-side arrays (enemies, partyIds,
     * heroPositions) in actionPhase 2 but actors and enemyStats in actionPhase 3.
     */
    private int cursorIndex = 0;
    /**
     * Sub-step counter inside actionPhase 2 and 3; the values are states (0 approach, 1 intercept
     * check, 2 or 5 strike, 3 or 6 damage, 4 or 7 return, 10 wait), not a damage amount.
     */
    private int damageShown = 0;
    /**
     * Outcome code passed to addMenuItem with each damage number: the shown code sets 0 for skill
     * hits, takes rollOutcome's value for melee hits (1 zeroes damage, 2 doubles it), and passes 3
     * directly for heal and restore numbers.
     */
	/**
	 * Rolled once per skill by rollOutcome: 1 zeroes every target's damage and 2 doubles it and
	 * starts the shake flags.
	 */
    /**
     * Result of rollOutcome for the current strike: 1 makes the damage 0, 2 doubles it and sets
     * the shake flags; it is also passed to addMenuItem with the number shown.
     */
    // 1 = no damage, 2 = critical (double damage)
    private int hitResult = 0;
   /**
    * First visible row of a list; menuIndex + scrollOffset is the index into the full item array.
    */
	/**
	 * Index of the first item in the visible item window; the selected item is always subIndex +
	 * scrollOffset.
	 */
    /**
     * Scroll offset of the shop list; the selected entry is storeDetail.entries[0][menuCursor +
     * listOffset].
     */
	/**
	 * Index of the first skill shown; it changes only when the cursor is pushed past slot 0 or
	 * slot 2.
	 */
    private int scrollOffset = 0;
   /**
    * Sub-screen selector inside gameState 3 (skill list, target views, notices) and gameState 4
    * (shop list, quantity, result).
    */
	/**
	 * Item-menu screen: 0 is the item list, 1 the target choice, 4 and 5 a one-line panel; other
	 * values draw only the frame.
	 */
    /**
     * Shop sub-step: 0 browses items, 1 picks a quantity, 2 waits for the purchase result to be
     * acknowledged.
     */
    //State 0 means hovering in the skill menu; 1 means choosing enemy targets; 2 means choosing ally targets; 3 and 4 mean not enough points for the skill
    private int menuState = 0;
   /**
    * Target markers and arrows are drawn only while this is 0; values 1 to 5 enable the blink
    * overlay for three skill names.
    */
    /**
     * Mode fields below are shared between update3 and the methods it calls, so changing one
     * value's meaning means checking every state that reads it.
     */
    //State 0 means choosing targets; 1 means casting the spell; 2 means waiting for the effect; 3 means applying damage; 4 means restoring position; 5 ends the turn
    private int battleMode = 0;
    //State 0 means starting the cast; 1 means waiting for the cast animation; 2 means staged spell effect; 3, 4 mean extra effect release
    private int attackCount = 0;
	/**
	 * Current AI phase, always one of the AI_ constants.
	 */
    private int actionPhase2 = 0;
	/**
	 * Step inside AI_ATTACK: 0 approach, 1 strike, 2 settle, 3 finish; it is reset to 0 when
	 * entering AI_MAGIC or AI_ATTACK.
	 */
    private int subState = 0;
	/**
	 * Actor slot currently acting under AI control.
	 */
    private int activeIndex2 = 0;
	/**
	 * Holds the AI's chosen target index: a party slot for AI_ATTACK, or an enemyStats index for
	 * AI_MAGIC.
	 */
    private int gameTimer = 0;
   /**
    * Quantity being bought on the shop confirm screen; it multiplies the item price for the total
    * shown.
    */
    private int chargeLevel = 0;
   /**
    * Shop result code read on the shop result screen: 0, 1 and 2 each pick a message, and any
    * other value leaves the panel empty.
    */
    /**
     * Purchase outcome set in shop step 1: 0 bought, 1 not enough rmb, 2 the bag would go over 99
     * of that item.
     */
    private byte buyResult = 0;
	// Each row: item id, amount
    /**
     * Per-enemy tables; cursorCells, actors and actorReady are indexed by the same enemy slot that
     * menuCursor walks over.
     */
	/**
	 * Loot rows of {itemId, count}; unfilled rows hold -1 in both columns.
	 */
    private int[][] actionQueue = null;
	/**
	 * Number of droppedItems rows drawn; the drop panel grows 22 pixels per row.
	 */
    private int queueSize = 0;
    private int goldEarned = 0;
	/**
	 * Row of levelUps shown on reward page 1.
	 */
    private int levelUpIndex = 0;
    private int assignCount = 0;
	// Each row: party slot, kind (0 = skill learned, 1 = skill improved), skill index
	/**
	 * Rows of {actorSlot, spriteId0, spriteId1} for actors whose level changed; sized for three
	 * actors.
	 */
    private int[][] assignments = null;
    private int listLength = 0;
   /**
    * Number of valid leading entries in targetIndices; every loop over targets stops here.
    */
	/**
	 * Copied from the chosen skill; for ally-side skills it is clamped to unitCount.
	 */
    private int targetCount;
    /**
     * Slots chosen for multi-target skill kinds, kept as a window of consecutive slots that menu 5
     * shifts together.
     */
    /**
     * Slot indices of the skill's targets; each one indexes both sprites and characterIds, so
     * these arrays share one slot numbering.
     */
	/**
	 * Slots into actors, actorReady, basePositions and enemyStats. Enemy targeting keeps the
	 * entries distinct by re-stepping any that match an earlier entry.
	 */
    /**
     * Unit indices (into enemies/partyIds) hit by the current action; only the first targetCount
     * entries are read in the damage and heal loops.
     */
    private int[] targetIndices = null;
   /**
    * While true, the skill banner sequence plays, driven by animFrame; it turns itself off after
    * 15 frames.
    */
    /**
     * When true, update returns right after the cursor and arrow actors, so only those keep
     * animating.
     */
	/**
	 * Set when a cast is confirmed; cast step 0 does nothing until this reads false again.
	 */
    private boolean autoPlay = false;
    private int animFrame = 0;
    private int bannerIndex = 0;
	/**
	 * Name of the confirmed skill; cast steps compare it with fixed strings to choose an extra
	 * effect release.
	 */
    private String message = "";
   /**
    * While true, spriteSheet is stamped in all four corners; actionTimer ends it after six frames.
    */
    private boolean critFlag = false;
    private int actionTimer = 0;
    private Image spriteSheet = null;
    private boolean battleOver = false;
    private boolean autoTurn = false;
   /**
    * While true, the background jitters sideways; resultTimer counts the frames and ends the
    * shake.
    */
    private boolean shakeActive = false;
    private int resultTimer = 0;
   /**
    * While true, the battleOver and autoTurn fills flash instead of showing steadily; escapeTimer
    * ends the flash and clears all three flags.
    */
    private boolean attackPending = false;
    private int escapeTimer = 0;
    /**
     * While set, the command ring ignores keys and waits for the cursor's animation to finish.
     */
    private boolean cursorAnimating = false;
    /**
     * Six fixed ids, stored in this order.
     */
    /**
     * Maps a command ring position to the state it enters: 0 to 2, 1 to 3, 2 to 14, 3 to 5, 4 to
     * 4, 5 to 6; for example confirming position 4 opens the shop.
     */
    private int[] actionIds = {2, 3, 14, 5, 4, 6};
   /**
    * Marquee offset shared by every scrolling description, so moving between lists continues from
    * the current offset.
    */
	/**
	 * Horizontal offset of a long item description, advanced one pixel on each drawItemMenu call.
	 */
	/**
	 * Set to -120 whenever the skill cursor moves left or right.
	 */
    private int animOffset = 0;
   /**
    * Top-level screen code for the final overlay switch; -1 matches no case, so only the shared
    * layers are drawn.
    */
    /**
     * Starts at -1, so the first frames run updateStart before any menu appears.
     */
	/**
	 * Set to 9 once the post-battle fade has fully run out.
	 */
    private int gameState = -1;
    private Hero battle = null;
    private GameHost game = null;
	/**
	 * Each entry's maxHp is lowered by every hit and read as remaining HP; at 0 or below the
	 * target falls in battleMode 4.
	 */
    /**
     * Per-actor stats; maxHp works as remaining hit points, since it is reduced by damage and a
     * value of 0 or less means that actor is defeated.
     */
    private Enemy[] enemyStats = null;
    /**
     * Each entry is the sprite of the party member at the same index in partyIds.
     */
	/**
	 * Indexed by selectedIndex; the acting member's cast, hurt and fallen poses are played through
	 * it, and its hp feeds the damage formula.
	 */
    /**
     * Party-side sprites, indexed by party slot in step with partyIds and unitAlive.
     */
    private Actor[] enemies = null;
    /**
     * Indexed by the cell from cursorCells; a frozen entry can no longer intercept attacks and
     * blocks the check at the end of advanceTurn.
     */
    private Actor[] petSprites = null;
    /**
     * Maps a party id to the cell index shared by petSprites and effectSprites.
     */
    private int[] cursorCells = null;
    private Actor[] effectSprites = null;
	/**
	 * Target sprites indexed by targetIndices; state carries the damage number for the current
	 * hit.
	 */
    private Actor[] actors = null;
	/**
	 * Holds FloatingText entries; addFloatingText keeps at most one not-yet-shown entry per type.
	 */
    /**
     * Holds Sprite objects; each live one gains 3 on index per frame and is marked dead past 15,
     * so one starting at 0 dies on its sixth frame at 18.
     */
    private Vector effects = null;
    /**
     * Fixed pool of 100 projectile slots; loadSprites nulls every slot and resets projectileCount,
     * so the pool is empty at the start of each battle.
     */
   /**
    * Fixed pool of 100 slots, of which only the first projectileCount are added to the draw list.
    */
    /**
     * Fixed pool of 100 slots; only the first effectCount entries are updated.
     */
    /**
     * Pool of live effect sprites that spawnEffect fills; only the first projectileCount slots are
     * scanned by isAnimationDone, so the count must match the entries in use.
     */
	/**
	 * Fixed pool of 100; projectileCount marks how many leading slots are in use, and some of
	 * those may be null.
	 */
    /**
     * Shared pool of effect actors. Searches scan only indices below projectileCount, and
     * spawnEffect reuses inactive entries there before it raises the count.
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
    private ShopData battleUi = null;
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
	/**
	 * Item id pools by enemy level band: level / 30 of 0 picks the first row, 1 the second, and 2
	 * or more the last.
	 */
    private static final int[][] skillGroups =
            {{0, 1, 3, 4, 5}, {6, 7, 8, 9, 10}, {11, 12, 13}};
	/**
	 * Six fixed points that the staged effect in cast step 2 walks through, one every two frames.
	 */
    private static final int[][] hitPositions =
            {{29, 160}, {29, 206}, {76, 122}, {76, 235}, {125, 160}, {125, 209}};
   /**
    * heroPositions holds x,y pairs for party members and basePositions for the opposing side; both
    * are indexed by row with [0] as x and [1] as y.
    */
	/**
	 * Per party slot, the x and y where the target marker is drawn.
	 */
    /**
     * Per-unit base screen x at index 0; runAttackPhase pushes a hit target 5 px right of it and
     * later restores it from here.
     */
    /**
     * Per party slot {x, y}; used to size the approach steps and to put a hit unit back in place.
     */
    // Home screen positions of the party actors
    private int[][] heroPositions = null;
	/**
	 * Home coordinates; each hit shifts a target 5 pixels left of its x and battleMode 4 puts it
	 * back.
	 */
    /**
     * Per actor {x, y} home position; an actor is always snapped back here when its action ends.
     */
    private int[][] basePositions = null;
    private int[][] attackPositions = null;
	/**
	 * Maps an arrangement position to the member id that battle queries (getMp, getSp, getHp,
	 * getLuck, attack range) expect.
	 */
	/**
	 * Maps each actor slot to the id passed to the battle getters and setters.
	 */
    private int[] partyIds = null;
    /**
     * Per-slot pending action; updateSkill writes -1 for the acting unit once its skill finishes.
     */
    private int[] optionIndices = null;
    /**
     * Passed to findPrev/NextAvailable when moving between heroes in state 0; state 6 sets the
     * acting hero's entry to false.
     */
    //Cleared once the member at this position has fallen or finished acting this turn
    /**
     * Per-unit flag cleared when a party unit is knocked out and also after it finishes a skill or
     * item; enemy targeting passes it to findNextAvailable.
     */
    /**
     * One flag per party slot; it is cleared when that slot's hp reaches 0, and advanceTurn picks
     * only slots still set.
     */
	/**
	 * Per-slot flag meaning the actor still has to act this round; it is cleared when the AI picks
	 * the slot or the actor dies.
	 */
    private boolean[] unitAlive = null;
    /**
     * Passed to findPrev/NextAvailable whenever the enemy target moves, so flagged enemies are
     * skipped.
     */
    /**
     * Per enemy slot, false once that enemy's stats reach zero, so findNextAvailable and
     * findPrevAvailable skip it when the cursor moves.
     */
	/**
	 * True while an enemy slot can be targeted; cleared when its HP reaches 0, and the ready count
	 * in battleMode 3 is taken from it.
	 */
    /**
     * One flag per actor; set means that actor still has to act this round, and it is cleared when
     * the actor's action finishes or it is defeated.
     */
    private boolean[] actorReady = null;
    private boolean battleReady = false;
    private int[] cooldowns = null;
    private int[] damageTotals = null;
    private Image[] backgroundImages;
    private Image[] bat1Images = null;
    private Image[] bat2Images = null;
    private SpriteData bat2Sprite = null;
    private Actor bat2Unit = null;
    private Image[] platformImages;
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
    // global frame counter
    //Acts as a frame counter during actions
    /**
     * Frame counter reused by several waits, such as the pause before an actor acts and the
     * intercept prompt; each state resets it on entry.
     */
    private int stateTimer;
    private boolean autoBattle = false;
    /**
     * When false, choosing escape from the ring leads to state 13 and the menu-key shortcut does
     * nothing.
     */
    private boolean hasSavedGame = true;
    private boolean blackoutActive = false;
    private Font bannerFont;
    private String[] dialogLines = null;
    /**
     * State that the dialog in state 16 returns to once its last page is confirmed.
     */
    private int bannerX = 0;
    /**
     * Static and package-visible, so every instance and other classes in the package share one
     * copy.
     */
    /**
     * Static, so it is shared by every instance. A 1 marks a tutorial that has already been shown,
     * and unlockSkill never sets index 8 to 1.
     */
    static int[] flagsTable = {0, 0, 0, 0, 0, 0, 0, 0, 1, 0};
    private DrugInfo[] petUnits;
    /**
     * Random 0 to 10 added to the charge threshold of 20, so the interception test in damageShown
     * 1 varies from attack to attack.
     */
    private int approachOffset;
    private Image[] itemIcons = null;
   /**
    * Frame counter shared by the bat1Images and bat2Images animations; when both sets are present
    * it advances twice per paint.
    */
    private int decorFrame;
    /**
     * Counts frames spent in state 10; once it passes 30 the battle is flagged over.
     */
    private int waijiTimer0 = 0;
    boolean idleTimeout = false;
    private int actionCounter = 0;
   /**
    * blinkInterval and blinkLimit shape the blink overlay: with 3 and 9, counter values 0, 3, 6
    * and 9 are blacked out and every value above 9 stays black.
    */
    private int blinkInterval = 3;
    /**
     * Computed once, when the field is initialised: 3 * 3 = 9. Assigning blinkInterval later does
     * not change it.
     */
    /**
     * Computed once from columns at construction, giving 9; later changes to columns do not update
     * it.
     */
    /**
     * Three blink intervals, which is 9 with the initial interval of 3.
     */
	/**
	 * Three blink intervals, 9 with the default interval of 3.
	 */
    /**
     * Computed once at construction from the initial interval, so with the default of 3 it is 9;
     * changing blinkInterval later does not update it.
     */
    /**
     * Computed once from the initial blinkInterval (3 * 3 = 9); later changes to blinkInterval do
     * not update it.
     */
	/**
	 * Computed once at construction as 9; later changes to blinkInterval do not update it.
	 */
    private int blinkLimit = blinkInterval * 3;
    // [0] and [1] are fixed icons, [2+] are the selected hero's skill icons
    private Image[] slotIcons = null;
    private Image[] iconImages = null;
    // dialog options
    private int loadIndex = 0;
    private int imageCount = 0;
    private String[] nameTexts = null;
    private String[] descTexts = null;
    /**
     * These three arrays run in parallel, one entry per skill row, so they must all hold at least
     * optionCount - 2 entries.
     */
    //kinds of actions
    private int[] actionKinds = null;
    //power of actions
    /**
     * Restore percentages and MP costs, both indexed by selectedSkill - 2, so selectedSkill 2
     * reads entry 0 and selectedSkill must be at least 2.
     */
    private int[] actionPower = null;
    //costs of actions
    private int[] actionCosts = null;
    /**
     * Counter that rises by 2 each frame and wraps, restarted whenever the highlighted option
     * changes.
     */
    private int animPhase = 0;
	/**
	 * Indexed by member id, then by buff slot; a slot's icon position comes from buffIconX and
	 * buffIconY at the same index.
	 */
    /**
     * Per-row arrays of buffs; each frame the current hero's row is rebuilt to hold only entries
     * whose onOff is true.
     */
    /**
     * One effect array per unit, rebuilt whole by addEffect.
     */
    private BuffEffect[][] skillEffects = null;
    /**
     * Working list of StatusEffect objects edited by addEffect; it is refilled from the unit's own
     * array first, so each rebuilt unit array holds only that unit's effects.
     */
    private Vector effectsList = new Vector<>();
	/**
	 * Pixel x of each of the four buff icon slots on the status bar, paired by index with
	 * iconWidths.
	 */
    private int[] menuCols = {3, 24, 46, 60};
    private int[] iconWidths = {56, 60, 55, 36};
    // attack bonus multiplier
    /**
     * Output of findEffect: the value of the last matching active effect, left unchanged when
     * nothing matches.
     */
    private int bonusPercent = 0;
    /**
     * Step counters for the act-2 follow-up: actionFlag 0 means a target is being picked and 1
     * means the strike is playing; subPhase sequences the strike and is also reused as a two-step
     * counter in subState 5.
     */
    /**
     * Sub-step inside skillState 5: 0 applies the result, 1 hands over to state 3 on the next
     * call.
     */
    private int subPhase = 0;
    private int actionFlag = 0;
	/**
	 * Added to a negative base x so result panels slide in from the left; the victory panel at
	 * -205 reaches x 35 when this is 240, centring its 170-pixel width on the 240-pixel screen.
	 */
    /**
     * Message animation clock in state 9: it rises 60 per frame, so opening takes 4 frames to
     * reach 240 and closing 4 more to reach 480.
     */
	/**
	 * Fade progress, advanced 60 per frame: 240 marks the end of the first ramp and 480 ends the
	 * screen.
	 */
    private int messageTimer0 = 0;
	/**
	 * While false, result panels draw only their frame and no text.
	 */
    private boolean messageWaiting = false;
    private boolean fadeActive = false;
	/**
	 * One-shot trigger: while true, the next updateBattleRound computes all rewards and then
	 * clears it.
	 */
    private boolean isRetreating = false;
    private boolean messageClosing = false;
    private int expEarned = 0;
    private int listY = 0;
    private boolean confirmed = false;
    /**
     * Sub-step of the interception sequence in damageShown 1 of actionPhase 2; it goes back to 0
     * whenever that sequence ends.
     */
    private int attackPhase = 0;
    /**
     * Set while the intercept prompt waits for a key, and cleared when a key is pressed, the wait
     * times out or a hit drops hp to 1.
     */
    private boolean cancelled = false;
	/**
	 * Counter rebuilt on every drawLevelUpPanel call to place each entry in its own 44-pixel row.
	 */
    private int levelUpLine = 0;
	/**
	 * Number of level-up entries; sets the summary panel height to 8 plus 44 per entry.
	 */
	/**
	 * Number of active pets that gained at least one level in this payout.
	 */
    private int bonusCount = 0;
   /**
    * Two values passed to GameHost.drawColoredText with the first and second visible dialog lines.
    */
    /**
     * Two counters of characters revealed, for dialogLines[dialogLine] and dialogLines[dialogLine
     * + 1].
     */
    private int[] damageOut = null;
   /**
    * Index of the first dialog line shown in gameState 16.
    */
    /**
     * Index of the first of the two dialog lines on screen; it advances in steps of 2.
     */
    private int dialogLine;
	// AI turn phases
	private static final int AI_PICK_TARGET = 0;
	private static final int AI_PICK_SKILL = 1;
	private static final int AI_MAGIC = 2;
	private static final int AI_ATTACK = 3;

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
        this.waijiTimer0 = 0;
        this.idleTimeout = false;
        this.enterState(-1);
    }


    /**
     * Precondition: attackPositions has at least enemyCount rows, otherwise building enemyStats
     * throws. This call also replaces every per-unit array, so data from an earlier battle does
     * not carry over.
     */
    public final void setupBattle(Hero battle, int unitCount, int enemyCount) {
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
        this.skillEffects = new BuffEffect[4][];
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
        this.platformImages = new Image[3];
        this.platformImages[0] = GfxUtil.loadImage("/battle/b_sel0.png");
        this.platformImages[1] = GfxUtil.loadImage("/battle/b_sel1.png");
        this.platformImages[2] = GfxUtil.loadImage("/battle/b_sel2.png");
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


/*
 * Draws one frame of a turn-based battle screen on a 240x320 Graphics by stacking layers in a
 * fixed order. The layers are background shake, decoration animations, full-screen flash fills,
 * target markers, every actor sorted by y, floating number and effect sprites, and a skill banner.
 * Last comes an overlay chosen by gameState, and within it by menuState or menuIndex, covering
 * command menus, skill lists, the shop, pet commands, dialog and notices. Painting changes state:
 * timers such as resultTimer, decorFrame, escapeTimer, animFrame, actionTimer, actionCounter and
 * animOffset are advanced and reset here, so each call moves every running effect one step.
 * Positions, sprite arrays, menu tables and state codes are read as set elsewhere and must be
 * consistent with the current state.
 */
   /**
    * Paints one complete battle frame layer by layer and advances the timer of every running
    * effect as it goes, so calling it twice per tick doubles the speed of every effect. Later
    * layers cover earlier ones.
    */
   public final void paintScene(Graphics graphics) {
      try {
         GfxUtil.resetClip(graphics);
         
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         
         // resultTimer is increased before the test, so odd counts draw the background 5 pixels
         // left and even counts draw it in place; the 11th frame ends the shake.
         if (this.shakeActive) {
            this.resultTimer++;
            if ((this.resultTimer % 2) == 0) {
               graphics.drawImage(this.backgroundImages[0], 0, 0, 0);
            }
            else {
               graphics.drawImage(this.backgroundImages[0], -5, 0, 0);
            }
            if (this.resultTimer > 10) {
               this.resultTimer = 0;
               this.shakeActive = false;
            }
         }
         else {
            // Resetting here makes the next shake always start from count 0.
            this.resultTimer = 0;
            graphics.drawImage(this.backgroundImages[0], 0, 0, 0);
         }
         
         // The counter runs 1-4, 5-9 and 10-14 through the three frames, each drawn at its own y;
         // the value 15 resets it to 0 with nothing drawn that frame.
         if (this.bat1Images[0] != null) {
            this.decorFrame++;
            if (this.decorFrame < 5) {
               graphics.drawImage(this.bat1Images[0], 0, 38, 0);
            }
            else if (this.decorFrame < 10) {
               graphics.drawImage(this.bat1Images[1], 0, 31, 0);
            }
            else if (this.decorFrame < 15) {
               graphics.drawImage(this.bat1Images[2], 0, 26, 0);
            }
            else if (this.decorFrame < 20) {
               this.decorFrame = 0;
            }
         }
         
         // This block increments the same decorFrame, so with both image sets loaded the two
         // animations step at double speed and each sees only every other count.
         if (this.bat2Images[0] != null) {
            this.decorFrame++;
            if (this.decorFrame < 5) {
               graphics.drawImage(this.bat2Images[0], 76, 0, 0);
            }
            else if (this.decorFrame < 10) {
               graphics.drawImage(this.bat2Images[1], 76, 0, 0);
            }
            else if (this.decorFrame < 15) {
               graphics.drawImage(this.bat2Images[2], 76, 0, 0);
            }
            else if (this.decorFrame < 20) {
               this.decorFrame = 0;
            }
         }
         
         // update and setAction(0) run on every paint, so this actor always plays action 0 at the
         // fixed offset 52,36 and its frame advances once per paint.
         if (this.bat2Unit != null) {
            this.bat2Unit.update();
            this.bat2Unit.setAction(0);
            this.bat2Unit.draw(graphics, 52, 36);
         }
         
         // During a flash, two of every three frames (escapeTimer not divisible by 3) are filled.
         // autoTurn's colour wins over black because it is set second. With neither flag set, the
         // fill uses the colour left current by earlier drawing.
         if (this.attackPending) {
            this.escapeTimer++;
            if ((this.escapeTimer % 3) != 0) {
               if (this.battleOver) {
                  graphics.setColor(0);
               }
               if (this.autoTurn) {
                  graphics.setColor(16711680);
               }
               graphics.fillRect(0, 0, 240, 320);
            }
            // After the 11th frame the flash stops and both colour flags are cleared, so the
            // steady fills below do not carry on afterwards.
            if (this.escapeTimer > 10) {
               this.escapeTimer = 0;
               this.attackPending = false;
               this.battleOver = false;
               this.autoTurn = false;
            }
         }
         else {
            // With no flash pending, battleOver or autoTurn cover the whole scene on every frame
            // until they are cleared elsewhere.
            this.escapeTimer = 0;
            if (this.battleOver) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 320);
            }
            if (this.autoTurn) {
               graphics.setColor(16711680);
               graphics.fillRect(0, 0, 240, 320);
            }
         }
         
         // Action 0 of crossSprite marks the acting member; action 1 marks enemy targets, one per
         // entry of targetIndices when there are several, otherwise at menuCursor.
         this.crossSprite.setAction(0);
         this.crossSprite.draw(graphics, this.heroPositions[this.selectedIndex][0], this.heroPositions[this.selectedIndex][1]);
         
         if (this.menuState == 1 && this.battleMode == 0 && this.gameState != 5) {
            if (this.targetCount > 0) {
               for (int i = 0; i < this.targetCount; i++) {
                  this.crossSprite.setAction(1);
                  this.crossSprite.draw(graphics, this.basePositions[this.targetIndices[i]][0], this.basePositions[this.targetIndices[i]][1]);
               }
            }
            else {
               this.crossSprite.setAction(1);
               this.crossSprite.draw(graphics, this.basePositions[this.menuCursor][0], this.basePositions[this.menuCursor][1]);
            }
         }
         else if (this.gameState == 3 || this.gameState == 2 || this.gameState == 15 || this.gameState == 14) {
            // In states 2, 3, 14 and 15, outside the multi-target case above, a single marker
            // follows menuCursor.
            this.crossSprite.setAction(1);
            this.crossSprite.draw(graphics, this.basePositions[this.menuCursor][0], this.basePositions[this.menuCursor][1]);
         }
         
         // blackoutActive hides the background and markers drawn so far; actors, effects and
         // overlays below still appear on top.
         if (this.blackoutActive) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
         }
         
         // The blink runs only for three named skills while battleMode is 1 to 5. actionCounter is
         // not reset here, so it has to be reset before the next such skill, or the screen stays
         // black past blinkLimit.
         if (this.battleMode > 0 && this.battleMode <= 5 && (this.message.equals("凤凰重生") || this.message.equals("灵石非玉") || this.message.equals("玄冰咒"))) {
            if (this.actionCounter % this.blinkInterval == 0 && this.actionCounter <= this.blinkLimit) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 320);
            }
            else if (this.actionCounter > this.blinkLimit) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 320);
            }
            this.actionCounter++;
         }
         
         // The combined list is laid out as enemies, actors, live projectiles, petSprites, then
         // effectSprites; num counts all of them, so each index falls in exactly one of the ranges
         // below.
         int num = this.unitCount + this.enemyCount;
         if (this.projectiles != null) {
            num += this.projectileCount;
         }
         
         if (this.petSprites != null) {
            num += this.petSprites.length;
         }
         
         if (this.effectSprites != null) {
            num += this.effectSprites.length;
         }
         
         // order starts as 0..num-1 and, after sorting, lists actor indices by rising y; actors
         // itself is never reordered.
         Actor[] actors = new Actor[num];
         int[] ys = new int[num];
         int[] order = new int[num];
         int integer;
         
         for (integer = 0; integer < num; integer++) {
            if (integer < this.unitCount) {
               actors[integer] = this.enemies[integer];
               ys[integer] = this.enemies[integer].posY;
               order[integer] = integer;
            }
            else if (integer < this.unitCount + this.enemyCount) {
               actors[integer] = this.actors[integer - this.unitCount];
               ys[integer] = this.actors[integer - this.unitCount].posY;
               order[integer] = integer;
            }
            else if (integer < this.unitCount + this.enemyCount + this.projectileCount) {
               actors[integer] = this.projectiles[integer - this.unitCount - this.enemyCount];
               ys[integer] = this.projectiles[integer - this.unitCount - this.enemyCount].posY;
               order[integer] = integer;
            }
            else if (integer < this.unitCount + this.enemyCount + this.projectileCount + this.petSprites.length) {
               actors[integer] = this.petSprites[integer - this.unitCount - this.enemyCount - this.projectileCount];
               ys[integer] = this.petSprites[integer - this.unitCount - this.enemyCount - this.projectileCount].posY;
               order[integer] = integer;
            }
            else {
               actors[integer] = this.effectSprites[integer - this.unitCount - this.enemyCount - this.projectileCount - this.petSprites.length];
               ys[integer] = this.effectSprites[integer - this.unitCount - this.enemyCount - this.projectileCount - this.petSprites.length].posY;
               order[integer] = integer;
            }
         }
         
         // Sort the draw order by y so lower actors are painted on top
         for (integer = 0; integer < num; integer++) {
            // Each pass compares position integer with every later one and swaps ys and order
            // together; for example, ys {50,20,30} ends as {20,30,50} with order {1,2,0}. Equal y
            // values are never swapped.
            for (int j = integer + 1; j < num; j++) {
               if (ys[integer] > ys[j]) {
                  int temp = ys[integer];
                  ys[integer] = ys[j];
                  ys[j] = temp;
                  temp = order[integer];
                  order[integer] = order[j];
                  order[j] = temp;
               }
            }
         }
         
         // Actors hold their own coordinates, so they are drawn at offset 0,0; null or inactive
         // entries keep their place in the order but are skipped.
         for (integer = 0; integer < num; integer++) {
            if (actors[order[integer]] != null && actors[order[integer]].active) {
               actors[order[integer]].draw(graphics, 0, 0);
            }
         }
         
         Sprite sprite;
         // Only sprites flagged ready are drawn, lifted by frame pixels so they rise as frame
         // grows. selectedIndex values other than 1 and below 10 go through
         // GfxUtil.drawNumberSprites with imageName; 1, or 10 and up, are drawn as a plain image.
         for (integer = 0; integer < this.effects.size(); integer++) {
            if ((sprite = (Sprite)this.effects.elementAt(integer)).on) {
               if (sprite.page != 1 && sprite.page < 10) {
                  GfxUtil.drawNumberSprites(graphics, sprite.image_n, sprite.image, sprite.px, sprite.py - sprite.image_row);
               }
               else {
                  graphics.drawImage(sprite.image, sprite.px, sprite.py - sprite.image_row, 0);
               }
            }
         }
         
         // animFrame is increased first. Frame 1 shows the banner entering at x 169, frames 2 to
         // 13 hold it at x 49, frames 14 and 15 show it leaving at x -71, and frame 16 ends the
         // sequence. The screen is blacked out underneath while it runs.
         if (this.autoPlay) {
            this.animFrame++;
            
            if (this.animFrame > 15) {
               this.autoPlay = false;
               this.animFrame = 0;
            }
            else {
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 320);
               
               if (this.animFrame <= 1) {
                  graphics.drawImage(this.bannerImage, 169, 80, 0);
                  GfxUtil.drawImageTransformed(graphics, this.headImages[this.partyIds[this.bannerIndex]], (byte)2, 210, 81);
                  // The banner font is swapped in only for the message and GameHost.font is
                  // restored at once, so later text keeps the normal font.
                  graphics.setFont(this.bannerFont);
                  GfxUtil.drawOutlinedString(graphics, this.message, 0, 150, 16777215, 16711680, 17);
                  graphics.setFont(GameHost.font);
               }
               else if (this.animFrame > 0 && this.animFrame < 14) {
                  graphics.drawImage(this.bannerImage, 49, 80, 0);
                  
                  // While bannerAnimation plays it is drawn and then advanced; when it finishes,
                  // the sequence jumps to frame 14, cutting the held phase short.
                  if (this.bannerAnimation.playing) {
                     this.bannerAnimation.draw(graphics, 120, 134);
                     this.bannerAnimation.update();
                     
                     if (this.bannerAnimation.finished) {
                        this.bannerAnimation.playing = false;
                        this.animFrame = 14;
                     }
                  }
                  
                  // GameHost.frameCount / 2 % 2 toggles every two frames and moves the head 2
                  // pixels left and the message 2 pixels right to make them shake; for example,
                  // frameCount 5 gives 0 and frameCount 6 gives 1.
                  GfxUtil.drawImageTransformed(graphics, this.headImages[this.partyIds[this.bannerIndex]], (byte)2, 90 - 2 * (GameHost.frameCount / 2 % 2), 81);
                  graphics.setFont(this.bannerFont);
                  GfxUtil.drawOutlinedString(graphics, this.message, 120 + 2 * (GameHost.frameCount / 2 % 2), 150, 16777215, 16711680, 17);
                  graphics.setFont(GameHost.font);
               }
               else if (this.animFrame >= 14) {
                  graphics.drawImage(this.bannerImage, -71, 80, 0);
                  GfxUtil.drawImageTransformed(graphics, this.headImages[this.partyIds[this.bannerIndex]], (byte)2, -30, 81);
                  graphics.setFont(this.bannerFont);
                  GfxUtil.drawOutlinedString(graphics, this.message, 240, 150, 16777215, 16711680, 17);
                  graphics.setFont(GameHost.font);
               }
            }
         }
         
         // The final overlay depends on gameState; each case assumes that the indices and arrays
         // it reads are valid for that state.
         switch (this.gameState) {
            case 0:
               GfxUtil.resetClip(graphics);
               this.cursorSprite.setAction(0);
               this.cursorSprite.draw(graphics, this.heroPositions[this.selectedIndex][0], this.heroPositions[this.selectedIndex][1]);
               this.drawPartyBars(graphics);
               this.drawPartySlot(graphics, this.selectedIndex);
               this.drawMemberCard(graphics, this.selectedIndex);
               break;
            case 1:
               this.cursorSprite.setAction(0);
               this.cursorSprite.draw(graphics, this.heroPositions[this.selectedIndex][0], this.heroPositions[this.selectedIndex][1]);
               this.drawPartyBars(graphics);
               this.drawMemberCard(graphics, this.selectedIndex);
               this.cursor.draw(graphics, 120, 270);
               
               // In edit mode, with menu row 2 chosen while the first enemy's name differs from
               // the fixed string, a notice panel is drawn over the menu.
               if (GameHost.editMode && this.menuIndex == 2 && !this.enemyStats[0].name.equals("鹰")) {
                  GfxUtil.resetClip(graphics);
                  GfxUtil.drawPanelColored(graphics, this.panelImages, 14984493, 40, 145, 160, 35);
                  graphics.setColor(4466728);
                  graphics.drawString("敌物不可降服", 120, 154, 17);
               }
               break;
            case 2:
            case 14:
               GfxUtil.resetClip(graphics);
               
               // menuIndex 0 shows an arrow at menuCursor plus that enemy's status; 1 shows only
               // the party bars and member card.
               if (this.menuIndex == 0) {
                  this.drawPartyBars(graphics);
                  this.drawMemberCard(graphics, this.selectedIndex);
                  this.arrowSprite.setAction(0);
                  this.arrowSprite.draw(graphics, this.basePositions[this.menuCursor][0], this.basePositions[this.menuCursor][1]);
                  this.drawHeroStatus(graphics, this.menuCursor);
               }
               else if (this.menuIndex == 1) {
                  this.drawPartyBars(graphics);
                  this.drawMemberCard(graphics, this.selectedIndex);
               }
               break;
            case 3:
               GfxUtil.resetClip(graphics);
               
               switch (this.menuState) {
                  case 0:
                     this.drawPartyBars(graphics);
                     this.drawPartySlot(graphics, this.selectedIndex);
                     graphics.drawImage(this.backgroundImages[2], 0, 0, 0);
                     GfxUtil.resetClip(graphics);
                     graphics.setColor(14984493);
                     graphics.fillRect(40, 100, 160, 123);
                     // listLength is re-read each frame from the skill table of the selected
                     // member's party id; an empty list draws only the background fill and the
                     // frame.
                     this.listLength = this.battle.slotStats[this.partyIds[this.selectedIndex]].length;
                     
                     if (this.listLength != 0) {
                        // When the list fits in three rows, names are read from index 0 while the
                        // highlight uses menuIndex + scrollOffset, so scrollOffset has to be 0 for
                        // the two to match.
                        if (this.listLength <= 3) {
                           for (int i = 0; i < this.listLength; i++) {
                              graphics.setColor(6045739);
                              graphics.drawString(this.battle.slotStats[this.partyIds[this.selectedIndex]][i].displayName, 120, 110 + i * 30, 17);
                           }
                           
                           graphics.setColor(14984493);
                           // The highlight box is painted over the plain row and the chosen name
                           // is redrawn with a shadow; row y is 110 + 30 * menuIndex, so row 2
                           // sits at 170 with the box starting at 167.
                           graphics.fillRect(40, 110 + 30 * this.menuIndex - 3, 160, 25);
                           GfxUtil.drawShadowText(graphics, this.battle.slotStats[this.partyIds[this.selectedIndex]][this.menuIndex + this.scrollOffset].displayName, 120, 110 + 30 * this.menuIndex, 0, 3138906, 17);
                           graphics.setColor(13534542);
                           graphics.fillRect(40, 197, 160, 25);
                           graphics.setColor(787094);
                           graphics.drawString(this.battle.slotStats[this.partyIds[this.selectedIndex]][this.menuIndex + this.scrollOffset].costText, 120, 198, 17);
                           // The description is clipped to the header band from x 23 to 217 and y
                           // 1 to 51, so a scrolling line cannot spill over the rest of the
                           // screen.
                           graphics.setClip(23, 1, 194, 50);
                           
                           // Scroll descriptions that are wider than the header
                           if (this.battle.slotStats[this.partyIds[this.selectedIndex]][this.menuIndex + this.scrollOffset].description.length() * GameHost.charWidth > 180) {
                              this.animOffset++;
                              
                              // Worked wrap: with charWidth 12 and a 20-character line, the text
                              // scrolls until animOffset passes 192, then restarts at -210, so it
                              // re-enters at x 230 from the right.
                              if (this.animOffset > (this.battle.slotStats[this.partyIds[this.selectedIndex]][this.menuIndex + this.scrollOffset].description.length() - 4) * GameHost.charWidth) {
                                 this.animOffset = -210;
                              }
                              graphics.setColor(16777215);
                              graphics.drawString(this.battle.slotStats[this.partyIds[this.selectedIndex]][this.menuIndex + this.scrollOffset].description, 20 - this.animOffset, 15, 20);
                           }
                           else {
                              graphics.setColor(16777215);
                              graphics.drawString(this.battle.slotStats[this.partyIds[this.selectedIndex]][this.menuIndex + this.scrollOffset].description, 120, 15, 17);
                           }
                           // The full-screen clip is restored before the frame and the later
                           // layers are drawn.
                           graphics.setClip(0, 0, 240, 320);
                        }
                        else {
                           // Longer lists show a three-row window starting at scrollOffset, so
                           // listLength must be at least scrollOffset + 3.
                           for (int i = 0; i < 3; i++) {
                              graphics.setColor(6045739);
                              graphics.drawString(this.battle.slotStats[this.partyIds[this.selectedIndex]][i + this.scrollOffset].displayName, 120, 110 + i * 30, 17);
                           }
                           
                           graphics.setColor(14984493);
                           graphics.fillRect(40, 110 + 30 * this.menuIndex - 3, 160, 25);
                           graphics.setColor(116001);
                           GfxUtil.drawShadowText(graphics, this.battle.slotStats[this.partyIds[this.selectedIndex]][this.menuIndex + this.scrollOffset].displayName, 120, 110 + 30 * this.menuIndex, 0, 3138906, 17);
                           graphics.setColor(13534542);
                           graphics.fillRect(40, 197, 160, 25);
                           graphics.setColor(787094);
                           graphics.drawString(this.battle.slotStats[this.partyIds[this.selectedIndex]][this.menuIndex + this.scrollOffset].costText, 120, 198, 17);
                           graphics.setClip(23, 1, 194, 50);
                           
                           if (this.battle.slotStats[this.partyIds[this.selectedIndex]][this.menuIndex + this.scrollOffset].description.length() * GameHost.charWidth > 180) {
                              this.animOffset++;
                              
                              if (this.animOffset > (this.battle.slotStats[this.partyIds[this.selectedIndex]][this.menuIndex + this.scrollOffset].description.length() - 4) * GameHost.charWidth) {
                                 this.animOffset = -210;
                              }
                              graphics.setColor(16777215);
                              graphics.drawString(this.battle.slotStats[this.partyIds[this.selectedIndex]][this.menuIndex + this.scrollOffset].description, 20 - this.animOffset, 15, 20);
                           }
                           else {
                              graphics.setColor(16777215);
                              graphics.drawString(this.battle.slotStats[this.partyIds[this.selectedIndex]][this.menuIndex + this.scrollOffset].description, 120, 15, 17);
                           }
                           graphics.setClip(0, 0, 240, 320);
                        }
                     }
                     
                     // The frame is drawn after the fill and text so its border sits on top of
                     // them.
                     GfxUtil.drawPanelWide(graphics, this.panelImages, 40, 100, 160, 123);
                     break;
                  case 1:
                     this.drawPartyBars(graphics);
                     this.drawPartySlot(graphics, this.selectedIndex);
                     this.drawMemberCard(graphics, this.selectedIndex);
                     
                     // Arrows are drawn only in battleMode 0, but drawHeroStatus always reads
                     // targetIndices[0], so at least one target entry must exist.
                     if (this.battleMode == 0) {
                        for (int i = 0; i < this.targetCount; i++) {
                           this.arrowSprite.setAction(0);
                           this.arrowSprite.draw(graphics, this.basePositions[this.targetIndices[i]][0], this.basePositions[this.targetIndices[i]][1]);
                        }
                     }
                     
                     this.drawHeroStatus(graphics, this.targetIndices[0]);
                     break;
                  case 2:
                     this.drawPartyBars(graphics);
                     
                     // Ally targets are marked with cursorSprite at heroPositions, each with its
                     // own party slot drawn.
                     if (this.battleMode == 0) {
                        for (int i = 0; i < this.targetCount; i++) {
                           this.cursorSprite.setAction(0);
                           this.cursorSprite.draw(graphics, this.heroPositions[this.targetIndices[i]][0], this.heroPositions[this.targetIndices[i]][1]);
                           this.drawPartySlot(graphics, this.targetIndices[i]);
                        }
                     }
                     break;
                  case 3:
                     this.drawPartyBars(graphics);
                     this.drawPartySlot(graphics, this.selectedIndex);
                     this.drawMemberCard(graphics, this.selectedIndex);
                     GfxUtil.resetClip(graphics);
                     GfxUtil.drawPanelColored(graphics, this.panelImages, 14984493, 40, 145, 160, 35);
                     graphics.setColor(4466728);
                     graphics.drawString("真气不足", 120, 154, 17);
                     break;
                  case 4:
                     this.drawPartyBars(graphics);
                     this.drawPartySlot(graphics, this.selectedIndex);
                     this.drawMemberCard(graphics, this.selectedIndex);
                     GfxUtil.resetClip(graphics);
                     GfxUtil.drawPanelColored(graphics, this.panelImages, 14984493, 40, 145, 160, 35);
                     graphics.setColor(4466728);
                     graphics.drawString("怒气不足", 120, 154, 17);
               }
               break;
            case 4:
               // Anchor 36 (BOTTOM|LEFT) at y 320 puts backgroundImages[2] along the bottom edge;
               // the same image is also drawn at the top behind the title.
               graphics.drawImage(this.backgroundImages[2], 0, 320, 36);
               graphics.drawImage(this.backgroundImages[2], 0, 0, 0);
               graphics.setColor(16777215);
               graphics.drawString("战斗商店", 120, 15, 17);
               
               switch (this.menuState) {
                  case 0:
				  	  GfxUtil.resetClip(graphics);
                     graphics.setColor(14984493);
                     graphics.fillRect(40, 100, 160, 123);
                     
                     // The shop list always draws three rows, so items[0] must hold at least
                     // scrollOffset + 3 entries.
                     for (int i = 0; i < 3; i++) {
                        graphics.setColor(6045739);
                        graphics.drawString(this.battleUi.items[0][i + this.scrollOffset].name, 120, 110 + i * 30, 17);
                     }
                     
                     graphics.setColor(14984493);
                     graphics.fillRect(40, 110 + 30 * this.menuIndex - 3, 160, 25);
                     graphics.setColor(116001);
                     graphics.drawString(this.battleUi.items[0][this.menuIndex + this.scrollOffset].name, 120, 110 + 30 * this.menuIndex, 17);
                     graphics.setColor(13534542);
                     graphics.fillRect(40, 197, 160, 25);
                     graphics.setColor(787094);
                     graphics.drawString(this.battleUi.items[0][this.menuIndex + this.scrollOffset].price + " 两", 120, 198, 17);
                     // Here the description band is at the bottom of the screen (y 270 to 320),
                     // unlike the skill list, whose description scrolls in the header.
                     graphics.setClip(23, 270, 194, 50);
                     
                     if (this.battleUi.items[0][this.menuIndex + this.scrollOffset].description.length() * GameHost.charWidth > 180) {
                        this.animOffset++;
                        
                        if (this.animOffset > (this.battleUi.items[0][this.menuIndex + this.scrollOffset].description.length() - 4) * GameHost.charWidth) {
                           this.animOffset = -210;
                        }
                        graphics.setColor(16777215);
                        graphics.drawString(this.battleUi.items[0][this.menuIndex + this.scrollOffset].description, 20 - this.animOffset, 290, 20);
                     }
                     else {
                        graphics.setColor(16777215);
                        graphics.drawString(this.battleUi.items[0][this.menuIndex + this.scrollOffset].description, 120, 290, 17);
                     }
                     
                     graphics.setClip(0, 0, 240, 320);
                     GfxUtil.drawPanelWide(graphics, this.panelImages, 40, 100, 160, 123);
                     break;
                  case 1:
				  	  GfxUtil.resetClip(graphics);
                     graphics.setColor(14984493);
                     graphics.fillRect(40, 85, 160, 153);
                     graphics.setColor(6045739);
                     graphics.drawString(this.battleUi.items[0][this.menuIndex + this.scrollOffset].name, 120, 95, 17);
                     graphics.setColor(14984493);
                     graphics.fillRect(40, 122, 160, 25);
                     graphics.setColor(4466728);
                     graphics.drawString(this.chargeLevel + "个", 120, 125, 17);
                     graphics.setColor(6045739);
                     // Multiplication binds before string concatenation, so the total is numeric:
                     // price 25 and chargeLevel 3 show 75.
                     graphics.drawString("总价：" + this.battleUi.items[0][this.menuIndex + this.scrollOffset].price * this.chargeLevel + "两", 120, 155, 17);
                     graphics.setColor(6045739);
                     graphics.drawString("金钱：" + this.battle.gold + "两", 120, 185, 17);
                     // Anchors 20 and 24 pin the two button labels to the left and right sides of
                     // the panel.
                     graphics.drawString("确定", 49, 215, 20);
                     graphics.drawString("取消", 191, 215, 24);
                     graphics.setColor(16777215);
                     graphics.drawString(this.battleUi.items[0][this.menuIndex + this.scrollOffset].description, 120, 290, 17);
                     GfxUtil.drawPanelWide(graphics, this.panelImages, 40, 85, 160, 153);
                     break;
                  case 2:
				  	  GfxUtil.resetClip(graphics);
                     GfxUtil.drawPanelColored(graphics, this.panelImages, 14984493, 40, 145, 160, 35);
                     graphics.setColor(4466728);
                     
                     if (this.buyResult == 0) {
                        graphics.drawString("购买成功", 120, 153, 17);
                     }
                     else if (this.buyResult == 1) {
                        graphics.drawString("金钱不够", 120, 153, 17);
                     }
                     else if (this.buyResult == 2) {
                        graphics.drawString("超过最大携带数量", 120, 153, 17);
                     }
               }
               break;
            case 5:
               this.drawItemMenu(graphics);
               break;
            case 7:
               this.drawPartyBars(graphics);
               break;
            case 8:
               // Phases 0 and 1 show the active member's status; later phases fall back to the
               // party bars.
               if (this.actionPhase == 0 || this.actionPhase == 1) {
                  this.drawHeroStatus(graphics, this.activeIndex);
               }
               else {
                  this.drawPartyBars(graphics);
               }
               break;
            case 9:
               this.drawRewardPanel(graphics);
               break;
            case 10:
               GfxUtil.resetClip(graphics);
               GfxUtil.drawPanelColored(graphics, this.panelImages, 14984493, 40, 40, 160, 30);
               graphics.setColor(4466728);
               graphics.drawString("战斗失败", 120, 44, 17);
               break;
            case 11:
               this.drawVictoryPanel(graphics);
               break;
            case 13:
               GfxUtil.resetClip(graphics);
               GfxUtil.drawPanelColored(graphics, this.panelImages, 14984493, 40, 145, 160, 35);
               graphics.setColor(4466728);
               graphics.drawString("不能使用", 120, 150, 17);
               break;
            case 15:
               GfxUtil.resetClip(graphics);
               
               if (this.menuIndex == 0) {
                  this.drawMemberCard(graphics, this.selectedIndex);
                  // Left edge of the pet command slots, by display mode
                  int[] slotX = {this.petSprites[this.targetIndex].posX - 19, 180, 160, 140 };
                  
                  // slotX is indexed by displayMode - 2, so displayMode must be 2 to 5. Mode 2
                  // follows the pet's own x, so a pet at x 100 starts its slots at 81. Slots are
                  // 19 pixels apart and 55 pixels above the pet.
                  for (int j = 0; j < this.slotIcons.length; j++) {
                     if (this.slotIcons[j] != null) {
                        graphics.drawImage(this.iconImages[0], slotX[this.imageCount - 2] + j * 19, this.petSprites[this.targetIndex].posY - 40 - 15, 0);
                     }
                  }
                  
                  // Draw order is slot backgrounds, then the highlight at loadIndex, then the
                  // icons inset 2 pixels, so icons stay visible over the highlight.
                  graphics.drawImage(this.iconImages[1], slotX[this.imageCount - 2] + 19 * this.loadIndex, this.petSprites[this.targetIndex].posY - 40 - 15, 0);
                  
                  for (int j = 0; j < this.slotIcons.length; j++) {
                     if (this.slotIcons[j] != null) {
                        graphics.drawImage(this.slotIcons[j], slotX[this.imageCount - 2] + 2 + j * 19, this.petSprites[this.targetIndex].posY - 40 - 15 + 2, 0);
                     }
                  }
                  
                  graphics.drawImage(this.backgroundImages[2], 0, 320, 36);
                  
                  // loadIndex 0 and 1 are the two fixed commands with fixed labels. Higher values
                  // read nameTexts[loadIndex - 2], drawn left-anchored at 240 - animPhase so the
                  // text slides in from the right edge.
                  if (this.loadIndex == 0) {
                     graphics.setColor(16777215);
                     graphics.drawString("宠物攻击", 120, 283, 17);
                  }
                  else if (this.loadIndex == 1) {
                     graphics.setColor(16777215);
                     graphics.drawString("宠物待机", 120, 283, 17);
                  }
                  else {
                     graphics.setColor(16777215);
                     graphics.drawString(this.nameTexts[this.loadIndex - 2], 240 - this.animPhase, 283, 0);
                  }
               }
               else if (this.menuIndex == 1) {
                  this.drawPartyBars(graphics);
                  this.drawMemberCard(graphics, this.selectedIndex);
               }
               else if (this.menuIndex == 10 || this.menuIndex == 2 || this.menuIndex == 3) {
                  this.drawPartyBars(graphics);
                  this.drawMemberCard(graphics, this.selectedIndex);
                  
                  // The target arrow and status are hidden when loadIndex is 1, the second fixed
                  // command.
                  if (this.menuIndex == 10 || this.menuIndex == 3) {
                     if (this.loadIndex != 1) {
                        this.arrowSprite.setAction(0);
                        this.arrowSprite.draw(graphics, this.basePositions[this.menuCursor][0], this.basePositions[this.menuCursor][1]);
                        this.drawHeroStatus(graphics, this.menuCursor);
                     }
                  }
               }
               else if (this.menuIndex == 4) {
                  // menuIndex 4, 5 and 6 read descTexts[loadIndex - 2], so they expect loadIndex
                  // to be 2 or more.
                  this.drawMemberCard(graphics, this.selectedIndex);
                  this.cursorSprite.setAction(0);
                  this.cursorSprite.draw(graphics, this.heroPositions[this.selectedIndex][0], this.heroPositions[this.selectedIndex][1]);
                  graphics.drawImage(this.backgroundImages[2], 0, 320, 36);
                  graphics.setColor(16777215);
                  graphics.drawString(this.descTexts[this.loadIndex - 2], 120, 283, 17);
               }
               else if (this.menuIndex == 5) {
                  this.drawMemberCard(graphics, this.selectedIndex);
                  
                  for (int i = 0; i < this.targetCount; i++) {
                     this.cursorSprite.setAction(0);
                     this.cursorSprite.draw(graphics, this.heroPositions[this.targetIndices[i]][0], this.heroPositions[this.targetIndices[i]][1]);
                  }
                  
                  graphics.drawImage(this.backgroundImages[2], 0, 320, 36);
                  graphics.setColor(16777215);
                  graphics.drawString(this.descTexts[this.loadIndex - 2], 120, 283, 17);
               }
               else if (this.menuIndex == 6) {
                  this.drawMemberCard(graphics, this.selectedIndex);
                  graphics.drawImage(this.backgroundImages[2], 0, 320, 36);
                  graphics.setColor(16777215);
                  graphics.drawString(this.descTexts[this.loadIndex - 2], 120, 283, 17);
                  
                  // In menuIndex 6 the enemy arrow and status appear only when subState is 4 and
                  // actionFlag is not 1.
                  if (this.subState == 4) {
                     if (this.actionFlag != 1) {
                        this.arrowSprite.setAction(0);
                        this.arrowSprite.draw(graphics, this.basePositions[this.menuCursor][0], this.basePositions[this.menuCursor][1]);
                        this.drawHeroStatus(graphics, this.menuCursor);
                     }
                  }
               }
               break;
            case 16:
               GfxUtil.drawDialogFrame(graphics, GameHost.buttonImages, GameHost.buttonImages[4], 0, 255, 240, 65);
               
               if (this.dialogLine < this.dialogLines.length - 1) {
                  GameHost.drawColoredText(graphics, this.dialogLines[this.dialogLine], 20, 265, 16777215, 16711680, this.damageOut[0]);
                  GameHost.drawColoredText(graphics, this.dialogLines[this.dialogLine + 1], 20, 287, 16777215, 16711680, this.damageOut[1]);
               }
               else {
                  GameHost.drawColoredText(graphics, this.dialogLines[this.dialogLine], 20, 265, 16777215, 16711680, this.damageOut[0]);
               }
               break;
            case 17:
               GfxUtil.resetClip(graphics);
               GfxUtil.drawPanelColored(graphics, this.panelImages, 14984493, 40, 145, 160, 35);
               graphics.setColor(4466728);
               graphics.drawString("真气不足 不能使用", 120, 153, 17);
               break;
            default:
               break;
         }
         
         if (this.critFlag) {
            GfxUtil.resetClip(graphics);
            // Anchor 24 (TOP|RIGHT) at x 240 puts the plain copy top-right; the other three
            // corners use transformed copies placed from the image width and height.
            graphics.drawImage(this.spriteSheet, 240, 0, 24);
            GfxUtil.drawImageTransformed(graphics, this.spriteSheet, (byte)2, 0, 0);
            GfxUtil.drawImageTransformed(graphics, this.spriteSheet, (byte)3, 0, 320 - this.spriteSheet.getHeight());
            GfxUtil.drawImageTransformed(graphics, this.spriteSheet, (byte)1, 240 - this.spriteSheet.getWidth(), 320 - this.spriteSheet.getHeight());
            // Counted after drawing, so the overlay shows on six paints before the flag is
            // cleared.
            this.actionTimer++;
            
            if (this.actionTimer > 5) {
               this.critFlag = false;
               this.actionTimer = 0;
            }
         }
         
         GfxUtil.resetClip(graphics);
         
         // While cancelled, buttonSprite advances and is drawn over a strip from y 65 to 105,
         // filled by GameHost.drawFade with fadeAlpha set to 80 just before and then outlined.
         if (this.cancelled) {
            this.buttonSprite.update();
            GameHost.fadeAlpha = 80;
            GameHost.drawFade(graphics, 5331138, 0, 65, 240, 40);
            graphics.setColor(13607193);
            graphics.drawRect(0, 65, 240, 40);
            this.buttonSprite.draw(graphics, 120, 100);
         }
      } catch (Exception ex) {
         // Any exception ends the frame early and leaves it partly drawn; counters advanced before
         // the failure keep their new values.
         ex.printStackTrace();
      }
   }

/*
 * Draws the pieces of a 240 by 320 battle screen and queues floating numbers for it: enemy health,
 * party platforms, portraits and bars, the victory, reward and level-up panels, and the item menu.
 * The methods take little beyond a Graphics and an index and read shared fields instead. memberIds
 * maps a party slot to a member id that indexes portraits, faces, nameplates, side icons and
 * playerData. slideOffset moves result panels in from the left, and panelOpen decides whether
 * their text is drawn. subIndex picks the reward page or the item cursor row. Images and
 * playerData must be set before any drawing method runs.
 */
	/**
	 * Builds a text at x j, y k in the font chosen by type i. Types 0 and 2 get a minus sign, 3 a
	 * plus sign, 1 uses specialNumberFont unchanged, and 10 and 11 use statusFonts; any other type
	 * leaves the image null.
	 */
	private void addMenuItem(String s, int i, int j, int k) {
		Image img = null;
		if (i == 0) {
			s = "-" + s;
			img = this.numImages[0];
		}
		if (i == 1) {
			img = this.menuIcon;
		}
		if (i == 2) {
			s = "-" + s;
			img = this.numImages[1];
		}
		if (i == 3) {
			s = "+" + s;
			img = this.numImages[2];
		}
		if (i == 10) {
			img = this.catchImages[0];
		}
		if (i == 11) {
			img = this.catchImages[1];
		}

		Sprite k1 = new Sprite(s, img, j, k);
		k1.page = i;
		// A text of the same type that is not shown yet is replaced, otherwise the new one is appended
		boolean flag = false;
		// Only the first matching entry is replaced, so two type 0 hits before the first is shown
		// leave only the second in the list.
		for (int l = 0; l < this.effects.size(); l++) {
			Sprite k2 = (Sprite) this.effects.elementAt(l);
			if (k2.page == i && !k2.on) {
				this.effects.setElementAt(k1, l);
				flag = true;
				break;
			}
		}

		if (!flag) {
			this.effects.addElement(k1);
		}
	}

	/**
	 * Draws enemy i's name and level right-aligned at x 238 (anchor 24 is TOP|RIGHT), hp/maxHp one
	 * font line below, and a 40-pixel health bar under that.
	 */
	private void drawHeroStatus(Graphics g, int i) {
		GfxUtil.resetClip(g);
		GfxUtil.drawShadowText(g, new StringBuffer().append(
				new StringBuffer()
						.append(this.enemyStats[i].name)
						.append(" ")
						.append(this.enemyStats[i].level)
						.append("\u7ea7")
						.toString()).toString(), 238, 2, 0x0, 0xffffff, 24);

		GfxUtil.drawAlignedNumbers(g, new StringBuffer().append(
				new StringBuffer().append(this.enemyStats[i].maxHp).append("/").append(
						this.enemyStats[i].hp).toString()).toString(), this.backgroundImages[6],
				238, 2 + GameHost.font.getHeight() + 1, 24);

		g.setColor(0xffffff);
		// The frame spans x 198 to 238, and the red fill starts one pixel in and scales to 38
		// pixels; hp 50 of 200 gives 38*50/200 = 9. Multiplying before dividing keeps integer
		// division from rounding small ratios to zero.
		g.fillRect(198, 2 + GameHost.font.getHeight() + 1 + 7, 40, 5);
		g.setColor(0xff0000);
		g.fillRect(199, 2 + GameHost.font.getHeight() + 1 + 7 + 1, 38
				* this.enemyStats[i].maxHp / this.enemyStats[i].hp, 3);
	}

	/**
	 * Each slot owns an 80-pixel column starting at i*80. Both platform pieces are drawn plain on
	 * the left and through drawImageTransformed with mode 2 on the right.
	 */
	private void drawPartySlot(Graphics g, int i) {
		GfxUtil.resetClip(g);
		g.drawImage(this.platformImages[1], i * 80 - 2, 265, 0);
		GfxUtil.drawImageTransformed(g, this.platformImages[1], (byte) 2, 80 * (i + 1)
				- 20, 265);
		g.drawImage(this.platformImages[2], i * 80, 303, 0);
		GfxUtil.drawImageTransformed(g, this.platformImages[2], (byte) 2, 80 * (i + 1)
				- 17, 303);
		g.drawImage(this.platformImages[0], i * 80 - 8 + 40, 256, 0);
		// Nameplates is a vertical strip of four equal rows picked by member id; for an
		// 80-pixel-high image, id 2 takes source rows 40 to 60.
		GfxUtil.drawAnchored(g, this.healthBarSheet, i * 80 - 22 + 40, 242, 0,
				this.partyIds[i] * this.healthBarSheet.getHeight() / 4, this.healthBarSheet.getWidth(),
				this.healthBarSheet.getHeight() / 4, 20);
	}

	/**
	 * Draws the top-left bar for slot i: background and face, then, only when the member has a
	 * side icon, an extra piece plus HP and MP bars; active buff icons come last.
	 */
	private void drawMemberCard(Graphics g, int i) {
		GfxUtil.resetClip(g);
		g.drawImage(this.images[0], 0, 0, 0);
		if (this.itemIcons[this.partyIds[i]] != null) {
			g.drawImage(this.images[1], 41, 0, 0);
		}
		g.drawImage(this.classIcons[this.partyIds[i]], 3, 4, 0);
		if (this.itemIcons[this.partyIds[i]] != null) {
			GfxUtil.drawImageTransformed(g, this.itemIcons[this.partyIds[i]],
					(byte) 2, 57, 6);
			// Both bars scale to 58 pixels; hp 30 of 120 gives 58*30/120 = 14.
			g.setColor(0xff0000);
			g
					.fillRect(
							80,
							4,
							58
									* this.battle.pets[this.partyIds[i]].hp
									/ this.battle.pets[this.partyIds[i]].maxHp,
							3);
			// 255 in 0xRRGGBB is pure blue, used for the MP bar.
			g.setColor(255);
			g
					.fillRect(
							80,
							10,
							58
									* this.battle.pets[this.partyIds[i]].attack
									/ this.battle.pets[this.partyIds[i]].defense,
							3);
		}

		int memberId = this.partyIds[i];
		// A member with no buff array draws no icons.
		if (skillEffects[memberId] != null) {
			for (int slot = 0; slot < skillEffects[memberId].length; slot++) {
				if (skillEffects[memberId][slot].loaded) {
					BuffEffect k5 = skillEffects[memberId][slot];
					int l5 = menuCols[slot];
					int i6 = iconWidths[slot];

					BuffEffect mEffects = k5;
					int x = l5;
					if (k5.loaded) {
						g.drawImage(mEffects.icon, x, i6, 0);
					}
				}
			}
		}

	}

	/**
	 * Draws the bottom strip: the frame image anchored BOTTOM|LEFT (36) at y 320, then per slot a
	 * clipped portrait, and right-aligned level, HP, MP and rage numbers, each with a 38-pixel
	 * bar.
	 */
	private void drawPartyBars(Graphics g) {
		GfxUtil.resetClip(g);
		g.drawImage(this.backgroundImages[2], 0, 320, 36);
		for (int j = 0; j < unitCount; j++) {
			// The clip keeps a portrait drawn 13 pixels left of its column from spilling into the
			// neighbouring 80 by 52 column.
			g.setClip(j * 80, 268, 80, 52);
			g.drawImage(this.headImages[this.partyIds[j]], j * 80 - 13, 268, 0);
		}

		// The clip must be reset after the portrait loop, or every number and bar would be cut to
		// the last column.
		GfxUtil.resetClip(g);
		for (int l = 0; l < unitCount; l++) {
			g.drawImage(this.frameImages[1], 80 * (l + 1) - 2, 270, 24);
			GfxUtil
					.drawSmallAlignedNumbers(g, new StringBuffer()
							.append("").append(battle.getLevel(partyIds[l])).toString(),
							frameImages[0], 80 * (l + 1) - 2 - 13 - 5, 272, 24);

			GfxUtil
					.drawAlignedNumbers(g, new StringBuffer().append(
							new StringBuffer().append(
									battle.getHp(this.partyIds[l])).append("/").append(
									battle.getMaxHp(this.partyIds[l])).toString()).toString(),
							this.backgroundImages[6], 80 * (l + 1) - 1, 284, 24);

			g.setColor(0);
			g.fillRect(80 * (l + 1) - 1 - 40, 291, 40, 5);
			g.setColor(65283);
			g.fillRect(80 * (l + 1) - 1 - 40 + 1, 292, 38
					* battle.getHp(this.partyIds[l])
					/ battle.getMaxHp(this.partyIds[l]), 3);

			GfxUtil.drawAlignedNumbers(g, new StringBuffer().append(
					new StringBuffer().append(battle.getMp(this.partyIds[l])).append("/")
							.append(battle.getMaxMp(this.partyIds[l])).toString()).toString(),
					this.backgroundImages[6], 80 * (l + 1) - 1, 296, 24);

			g.setColor(0);
			g.fillRect(80 * (l + 1) - 1 - 40, 303, 40, 5);
			g.setColor(4430845);
			g.fillRect(80 * (l + 1) - 1 - 40 + 1, 304, 38
					* battle.getMp(this.partyIds[l])
					/ battle.getMaxMp(this.partyIds[l]), 3);

			// Rage is shown and scaled against a fixed maximum of 100; rage 25 fills 38*25/100 = 9
			// pixels.
			GfxUtil.drawAlignedNumbers(g, new StringBuffer().append(
					new StringBuffer().append(
							battle.getRage(this.partyIds[l])).append("/").append(100)
							.toString()).toString(), this.backgroundImages[6], 80
							* (l + 1) - 1, 308, 24);

			g.setColor(0);
			g.fillRect(80 * (l + 1) - 1 - 40, 315, 40, 5);
			g.setColor(16729536);
			g.fillRect(80 * (l + 1) - 1 - 40 + 1, 316, 38
					* battle.getRage(this.partyIds[l]) / 100, 3);
		}

	}

	/**
	 * Panel height starts at 74 and grows 22 per result actor that gained experience, and the
	 * panel is vertically centred. Two such actors give height 118 and top (320-118)/2 = 101.
	 */
	private void drawVictoryPanel(Graphics g) {
		int i = -205 + messageTimer0;
		int j = 74;
		if (petSprites != null) {
			for (int n = 0; n < petSprites.length; n++) {
				if (petSprites[n].active) {
					j += 22;
				}
			}
		}
		int k = (320 - j) / 2;
		if (fadeActive) {
			GfxUtil.resetClip(g);
			GfxUtil.drawPanelColored(g, panelImages, 14984493, i, k, 170, j);
			if (messageWaiting) {
				g.setColor(4466728);
				// Anchor 0x11 is HCENTER|TOP, so every line is centred at x 120.
				g.drawString("\u6218\u6597\u80dc\u5229", 240 / 2, k + 8, 0x11);
				g.drawString(new StringBuffer().append("\u83b7\u5f97").append(
						goldEarned).append("\u91d1\u94b1").toString(), 240 / 2, k + 22
						+ 4, 0x11);
				g.drawString(new StringBuffer().append("\u4eba\u7269\u83b7\u5f97")
						.append(expEarned).append("\u7ecf\u9a8c").toString(),
						240 / 2, k + 22 + 22 + 4, 0x11);
				if (petSprites != null) {
					// Rows are placed by array index n, not by a count of drawn rows, so an actor
					// that gained nothing leaves a gap.
					for (int n = 0; n < petSprites.length; n++) {
						if (petSprites[n].active) {
							String s = battle.pets[petSprites[n].targetX].petName;
							g
									.drawString(
											new StringBuffer().append(s).append(
													"\u83b7\u5f97").append(
													petSprites[n].fxTicks).append("\u7ecf\u9a8c")
													.toString(), 240 / 2, k + 22
													+ 22 + 22 + n * 22
													+ 4, 0x11);
						}
					}

				}
			}
		}
	}

	/**
	 * Draws the page chosen by subIndex: 0 lists dropped items, 1 details one levelUps row, and 2
	 * hands off to drawLevelUpPanel.
	 */
	private void drawRewardPanel(Graphics g) {
		int i = -200 + messageTimer0;
		switch (menuIndex) {
		case 0: // '\0'
			int j = 80;
			// 获得物品
			GfxUtil.drawPanelColored(g, panelImages, 14984493, i, j, 160, 52
					+ queueSize * 22);
			if (messageWaiting) {
				g.setColor(4466728);
				g.drawString("\u83b7\u5f97\u7269\u54c1", 240 / 2, j + 8, 0x11);
				g.drawLine(i + 12, j + 27, (i + 160) - 12, j + 27);
				// With no drops a single line is drawn and the switch is left before the item
				// loop.
				if (queueSize == 0) {
					g.drawString("\u65e0", 240 / 2, j + 28, 0x11);
					break;
				}
				for (int row = 0; row < queueSize; row++) {
					DrugInfo item = new DrugInfo(actionQueue[row][0], 0);
					g.setColor(2189293);
					// Item id 15 gets its own fixed label instead of a DrugItem name, and its
					// amount is added to host.player.bloodStones.
					if (actionQueue[row][0] == 15) {
						game.gameState.bloodCrystals += actionQueue[row][1];
						g.drawString(new StringBuffer().append("\u8840\u6676\u77f3x")
								.append(actionQueue[row][1]).toString(), 240 / 2, j
								+ 28 + row * 22, 0x11);
					} else {
						g.drawString(new StringBuffer().append("").append(
								item.name).append("x").append(actionQueue[row][1])
								.toString(), 240 / 2, j + 28 + row * 22, 0x11);
					}
				}

				break;
			}
			break;

		case 1: // '\001'
			// Column 0 of the levelUps row is a party slot; it goes through memberIds for player
			// data but indexes heroActors directly.
			int k1 = levelUpIndex;
			GfxUtil.drawPanelColored(g, panelImages, 14984493, i, 78, 160, 164);
			if (messageWaiting) {
				g.setColor(4466728);
				g.drawString(new StringBuffer().append(
						battle.titles[partyIds[assignments[k1][0]]]).append("\u5347\u7ea7")
						.toString(), 240 / 2, 88, 0x11);

				GfxUtil.drawShadowText(g, new StringBuffer().append(
						new StringBuffer().append(
								enemies[assignments[k1][0]].level)
								.append("\u7ea7->").append(
										battle.getLevel(partyIds[assignments[k1][0]])).append(
										"\u7ea7").toString()).toString(), 240 / 2,
						110, 0, 3138906, 17);

				// Each stat line multiplies the levels gained by a per-member growth column; going
				// from level 5 to 7 with growth 3 shows +6.
				int gain = battle.getLevel(partyIds[assignments[k1][0]])
						- enemies[assignments[k1][0]].level;
				GfxUtil.drawShadowText(g, new StringBuffer().append(
						new StringBuffer().append("\u653b\u51fb+").append(
								gain * battle.baseStats[partyIds[assignments[k1][0]]][13]).toString())
						.toString(), 240 / 2, 128, 7546642, 0xffffff,
						17);
				GfxUtil.drawShadowText(g, new StringBuffer().append(
						new StringBuffer().append("\u751f\u547d+").append(
								gain * battle.baseStats[partyIds[assignments[k1][0]]][15]).toString())
						.toString(), 240 / 2, 150, 7546642, 0xffffff,
						17);
				GfxUtil.drawShadowText(g, new StringBuffer().append(
						new StringBuffer().append("\u771f\u6c14+").append(
								gain * battle.baseStats[partyIds[assignments[k1][0]]][16]).toString())
						.toString(), 240 / 2, 172, 7546642, 0xffffff,
						17);

				GfxUtil.drawShadowText(g, new StringBuffer().append(
						new StringBuffer().append("\u9632\u5fa1+").append(
								gain * battle.baseStats[partyIds[assignments[k1][0]]][14]).toString())
						.toString(), 240 / 2, 194, 7546642, 0xffffff,
						17);

				// Kind 0 names a newly learned technique and kind 1 an improved one; any other
				// kind shows no skill line.
				if (assignments[k1][1] == 0) {
					Skill learned = new Skill(
							Hero.growthTable[partyIds[assignments[k1][0]]][assignments[k1][2]],
							battle.skillLevels[partyIds[assignments[k1][0]]][assignments[k1][2]]);
					g.setColor(4466728);
					g.drawString(new StringBuffer().append("\u4e60\u5f97").append(
							learned.displayName).toString(), 240 / 2, 216,
							0x11);
					break;
				}
				if (assignments[k1][1] != 1) {
					break;
				}
				Skill improved = new Skill(
						Hero.growthTable[partyIds[assignments[k1][0]]][assignments[k1][2]],
						battle.skillLevels[partyIds[assignments[k1][0]]][assignments[k1][2]]);
				g.setColor(4466728);
				g.drawString(new StringBuffer().append(improved.displayName).append(
						"\u7b49\u7ea7\u63d0\u5347").toString(), 240 / 2, 216, 0x11);
			}
			break;

		case 2: // '\002'
			drawLevelUpPanel(g, 160);
			break;

		default:
			break;
		}
	}

	private void drawLevelUpPanel(Graphics g, int i) {
		// Height is 8 plus 44 per levelUpCount, since each entry takes two 22-pixel lines; 2
		// entries give 96.
		int j = -200 + messageTimer0;
		// 提示升级
		GfxUtil.drawPanelColored(g, panelImages, 14984493, j, 80, 160, 8 + (22 * bonusCount << 1));
		if (messageWaiting) {
			g.setColor(4466728);
			levelUpLine = 0;
			if (petSprites != null) {
				for (int l = 0; l < petSprites.length; l++) {
					if (petSprites[l].active && petSprites[l].flipped) {
						g.drawString(new StringBuffer().append(
								battle.pets[petSprites[l].targetX].petName).append("\u5347\u7ea7").toString(),
								240 / 2, 88 + 44 * levelUpLine, 0x11);
						g.drawString(new StringBuffer()
										.append(petSprites[l].level).append("\u7ea7->")
										.append(
												battle.pets[petSprites[l].targetX].level).append(
												"\u7ea7").toString(), 240 / 2,
								106 + 44 * levelUpLine, 0x11);
						levelUpLine++;
					}
				}

			}
		}
	}

	/**
	 * Draws the frame image at the top and bottom of the screen, then the screen chosen by
	 * menuState.
	 */
	private void drawItemMenu(Graphics g) {
		GfxUtil.resetClip(g);
		g.drawImage(backgroundImages[2], 0, 320, 36);
		g.drawImage(backgroundImages[2], 0, 0, 0);
		switch (menuState) {
		default:
			break;

		case 0: // '\0'
			g.setColor(0xffffff);
			g.drawString("\u4f7f\u7528\u836f\u54c1", 240 / 2, 15, 0x11);
			GfxUtil.resetClip(g);
			g.setColor(14984493);
			g.fillRect(40, 100, 160, 123);

			// The usable list is rebuilt from the inventory on every draw, so it follows inventory
			// changes between frames.
			if (battle.database.items != null) {
				// Items of kind 7 are not offered here
				int count = 0;
				for (int n = 0; n < battle.database.items.length; n++) {
					if (battle.database.items[n].category == 7) {
						continue;
					}
					count++;
				}

				petUnits = new DrugInfo[count];
				int filled = 0;
				for (int y = 0; y < battle.database.items.length; y++) {
					if (battle.database.items[y].category == 7) {
						continue;
					}
					petUnits[filled] = battle.database.items[y];
					filled++;
				}

				// An inventory of only kind 7 items leaves usableItems null and draws just the
				// empty frame.
				if (filled == 0) {
					petUnits = null;
				} else if (petUnits.length <= 3) {
					for (int x = 0; x < petUnits.length; x++) {
						g.setColor(6045739);
						g.drawString(petUnits[x].name, 240 / 2, 110 + x * 30, 0x11);
					}

					g.setColor(14984493);
					// The selected row is repainted as a 30-pixel band at y 107 + 30*subIndex,
					// with its name in another colour and its count below.
					g.fillRect(40, 110 + menuIndex * 30 - 3, 160, 30);
					g.setColor(116001);
					g.drawString(petUnits[menuIndex + scrollOffset].name, 240 / 2, 110 + menuIndex * 30,
							0x11);
					g.setColor(13534542);
					g.fillRect(40, 192, 160, 30);
					g.setColor(787094);
					g.drawString(new StringBuffer().append(petUnits[menuIndex + scrollOffset].count)
							.append("\u4e2a").toString(), 240 / 2,
							195, 0x11);
					g.setClip(23, 270, 194, 50);
					// Long descriptions scroll horizontally
					if (petUnits[menuIndex + scrollOffset].description.length() * GameHost.charWidth > 180) {
						// Moves one pixel per frame; past the text width minus four characters it
						// jumps to -210, so the text re-enters from x 230. A 20-character
						// description with charWidth 12 is 240 wide, exceeds 180, and wraps once
						// scrollX passes 192.
						animOffset++;
						if (animOffset > (petUnits[menuIndex + scrollOffset].description.length() - 4)
								* GameHost.charWidth) {
							animOffset = -210;
						}
						g.setColor(0xffffff);
						g.drawString(petUnits[menuIndex + scrollOffset].description, 20 - animOffset, 290, 20);
					} else {
						g.setColor(0xffffff);
						g.drawString(petUnits[menuIndex + scrollOffset].description, 240 / 2, 290, 0x11);
					}
					// Restores the full 240 by 320 clip for the frame drawn after it.
					g.setClip(0, 0, 240, 320);
				} else {
					for (int i1 = 0; i1 < 3; i1++) {
						g.setColor(6045739);
						g.drawString(petUnits[i1 + scrollOffset].name, 240 / 2, 110 + i1 * 30, 0x11);
					}

					g.setColor(14984493);
					g.fillRect(40, 110 + menuIndex * 30 - 3, 160, 30);
					g.setColor(116001);
					g.drawString(petUnits[menuIndex + scrollOffset].name, 240 / 2, 110 + menuIndex * 30,
							0x11);
					g.setColor(13534542);
					g.fillRect(40, 192, 160, 30);
					g.setColor(787094);
					g.drawString(new StringBuffer().append(petUnits[menuIndex + scrollOffset].count)
							.append("\u4e2a").toString(), 240 / 2,
							195, 0x11);
					g.setClip(23, 270, 194, 50);
					if (petUnits[menuIndex + scrollOffset].description.length() * GameHost.charWidth > 180) {
						animOffset++;
						if (animOffset > (petUnits[menuIndex + scrollOffset].description.length() - 4)
								* GameHost.charWidth) {
							animOffset = -210;
						}
						g.setColor(0xffffff);
						g.drawString(petUnits[menuIndex + scrollOffset].description, 20 - animOffset, 290, 20);
					} else {
						g.setColor(0xffffff);
						g.drawString(petUnits[menuIndex + scrollOffset].description, 240 / 2, 290, 0x11);
					}
					g.setClip(0, 0, 240, 320);
				}
			}
			// The frame is drawn last so it sits over the fill and the list.
			GfxUtil.drawPanelWide(g, panelImages, 40, 100, 160, 123);
			break;

		case 1: // '\001'
			// Target type 0 marks only the member at selectedMember; any other type marks every
			// party slot.
			if (battle.database.items[menuIndex + scrollOffset].mode == 0) {
				cursorSprite.setAction(0);
				cursorSprite.draw(g, heroPositions[menuCursor][0],
						heroPositions[menuCursor][1]);
				drawPartySlot(g, menuCursor);
				drawPartyBars(g);
			} else {
				for (int j = 0; j < unitCount; j++) {
					cursorSprite.setAction(0);
					cursorSprite.draw(g, heroPositions[j][0], heroPositions[j][1]);
					drawPartySlot(g, j);
				}

				drawPartyBars(g);
			}
			break;

		// Screens 4 and 5 each draw one fixed line in a small centred panel at y 145.
		case 4: // '\004'
			GfxUtil.resetClip(g);
			GfxUtil.drawPanelColored(g, panelImages, 14984493, 40, 145, 160, 33);
			g.setColor(4466728);
			g.drawString("\u9003\u8dd1\u6210\u529f", 120, 150, 0x11);
			break;

		case 5: // '\005'
			GfxUtil.resetClip(g);
			GfxUtil.drawPanelColored(g, panelImages, 14984493, 40, 145, 160, 35);
			g.setColor(4466728);
			g.drawString("\u4e0d\u80fd\u4f7f\u7528", 120, 150, 0x11);
			break;
		}
	}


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

/**
 * 战斗界面
 */
    /**
     * 每帧更新逻辑
     * 核心战斗循环，处理所有游戏状态和输入
     */
    public final void update() {
        // Any exception in the frame is caught below and printed, and the rest of that frame's
        // steps are skipped.
        try {
            // Clean invalid skill effects
            int currentRole = partyIds[selectedIndex];
            // Keeps only active buffs by copying them into a Vector and rebuilding an array of
            // exactly that size; with three buffs of which only the middle is on, the row ends up
            // with length 1. Only the current hero's row is pruned, so other rows keep inactive
            // entries until their hero becomes current.
            Vector temp = new Vector();
            if (skillEffects[currentRole] != null) {
                for (int i = 0; i < skillEffects[currentRole].length; i++) {
                    if (skillEffects[currentRole][i].loaded) {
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
            if (cursorSprite != null) cursorSprite.update();
            if (crossSprite != null) crossSprite.update();
            if (arrowSprite != null) arrowSprite.update();

            if (autoPlay) return;

            for (int i = 0; i < effects.size(); i++) {
                Sprite s;
                if ((s = (Sprite) effects.elementAt(i)).on) {
                    s.image_row += 3;
                    if (s.image_row > 15) {
                        s.on = false;
                    }
                }
            }

            if (petSprites != null) {
                for (int i = 0; i < petSprites.length; i++) {
                    petSprites[i].update();
                }
            }
            if (effectSprites != null) {
                for (int i = 0; i < effectSprites.length; i++) {
                    if (effectSprites[i].active) effectSprites[i].update();
                }
            }

            for (int i = 0; i < unitCount; i++) {
                enemies[i].update();
            }
            for (int i = 0; i < enemyCount; i++) {
                actors[i].update();
            }

            // Effects with identifier 4 are moved onto their actor before update, so they draw at
            // that actor's position this frame: visible picks enemies[gridRow], otherwise actors[gridRow].
            if (projectiles != null) {
                for (int i = 0; i < projectileCount; i++) {
                    if (projectiles[i].active) {
                        // Effects of type 4 follow the actor they are attached to
                        if ((projectiles[i].type == 4) && projectiles[i].visible) {
                            projectiles[i].posX = enemies[projectiles[i].gridRow].posX;
                            projectiles[i].posY = enemies[projectiles[i].gridRow].posY;
                        } else if ((projectiles[i].type == 4) && !projectiles[i].visible) {
                            projectiles[i].posX = actors[projectiles[i].gridRow].posX;
                            projectiles[i].posY = actors[projectiles[i].gridRow].posY;
                        }
                    }
                    projectiles[i].update();
                }
            }

            // Battle is lost when no hero has HP left
            boolean anyAlive = false;
            // Runs before the state switch, so once every hero row has HP 0 each frame resets all
            // heroes to action 4 and overrides whatever state was active with 10.
            for (int i = 0; i < enemies.length; i++) {
                if (battle.getHp(partyIds[i]) > 0) anyAlive = true;
            }
            if (!anyAlive) {
                for (int i = 0; i < unitCount; i++) {
                    enemies[i].setAction(4);
                }
                gameState = 10;
            }

            switch (gameState) {
                case -1:
                    updateUnitStatus();
                    break;
                // Hero selection: up and down move across available heroes, and fire opens the
                // command ring at position 0.
                case 0:
                    setPanel(0);
                    if (GameHost.keyUp) {
                        GameHost.clearKeyStates();
                        selectedIndex--;
                        selectedIndex = findPrevAvailable(unitAlive, selectedIndex, unitCount);
                    }
                    if (GameHost.keyDown) {
                        GameHost.clearKeyStates();
                        selectedIndex++;
                        selectedIndex = findNextAvailable(unitAlive, selectedIndex, unitCount);
                    }
                    if (GameHost.keySelect) {
                        GameHost.clearKeyStates();
                        menuIndex = 0;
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
                            GameHost.clearKeyStates();
                            enterState(0);
                        }
                        if (GameHost.keyLeft) {
                            GameHost.clearKeyStates();
                            // The ring wraps across 0 to 5, and the cursor action is position + 2,
                            // so positions 0 to 5 show actions 2 to 7.
                            menuIndex--;
                            if (menuIndex < 0) {
                                menuIndex = 5;
                            }
                            cursor.setAction(menuIndex + 2);
                        }
                        if (GameHost.keyRight) {
                            GameHost.clearKeyStates();
                            menuIndex++;
                            if (menuIndex > 5) {
                                menuIndex = 0;
                            }
                            cursor.setAction(menuIndex + 2);
                        }
                        if (GameHost.keySelect) {
                            GameHost.clearKeyStates();
                            // With GameHost.isJy set, position 2 (state 14) is refused unless the
                            // first enemy's name equals the given literal; the break leaves the
                            // switch with no state change.
                            if (GameHost.editMode && menuIndex == 2 && !enemyStats[0].name.equals("\u9e70")) {
                                break;
                            }
                            if (menuIndex >= 0) {
                                enterState(actionIds[menuIndex]);
                            }
                            // Follow-up after entering the chosen state: the shop builds
                            // ShopData(3), a blocked escape is redirected to 13, and defend (state
                            // 6) resets the ring position.
                            if (gameState == 4) {
                                battleUi = new ShopData(3);
                            } else if (gameState == 7) {
                                if (!hasSavedGame) {
                                    gameState = 13;
                                }
                            } else if (gameState == 6) {
                                menuIndex = 0;
                            }
                            // Each chosen state except 13 starts with cleared cursors and shop
                            // step, and with the first enemy that isDead does not exclude.
                            if (gameState != 13) {
                                menuIndex = 0;
                                menuCursor = 0;
                                menuState = 0;
                                animOffset = 0;
                                menuCursor = findNextAvailable(actorReady, menuCursor, enemyCount);
                            }
                        }
                        // The menu key jumps straight to escape handling in state 7 without
                        // enterState, resetting the same selection fields.
                        if (GameHost.inMenu) {
                            GameHost.clearKeyStates();
                            if (hasSavedGame) {
                                gameState = 7;
                                menuIndex = 0;
                                menuCursor = 0;
                                menuState = 0;
                                animOffset = 0;
                                menuCursor = findNextAvailable(actorReady, menuCursor, enemyCount);
                            }
                        }
                        break;
                    }
                    if (cursor.sprite.finished) {
                        cursorAnimating = false;
                        cursor.setAction(menuIndex + 2);
                    }
                    break;
                // Magic attack: with menuCursor 0 the player picks an enemy; fire switches to
                // sub-phase 1, where updateMagicAttack runs every frame for this hero and target.
                case 2:
                    setPanel(2);
                    if (menuIndex == 0) {
                        if (GameHost.keyUp) {
                            GameHost.clearKeyStates();
                            menuCursor--;
                            menuCursor = findPrevAvailable(actorReady, menuCursor, enemyCount);
                        }
                        if (GameHost.keyDown) {
                            GameHost.clearKeyStates();
                            menuCursor++;
                            menuCursor = findNextAvailable(actorReady, menuCursor, enemyCount);
                        }
                        if (GameHost.keySelect) {
                            GameHost.clearKeyStates();
                            // Starting the act resets actionFrame, clears invincible, calls
                            // resetStateTime(8) for the hero's row and plays action 5.
                            menuIndex = 1;
                            subState = 0;
                            enemies[selectedIndex].invincible = false;
                            resetEffect(8, partyIds[selectedIndex]);
                            enemies[selectedIndex].setAction(5);
                        }
                        if (GameHost.keyBack) {
                            GameHost.clearKeyStates();
                            enterState(1);
                        }
                        break;
                    }
                    if (menuIndex == 1) {
                        updateMagicAttack(selectedIndex, menuCursor);
                    }
                    break;
                case 3:
                    setPanel(3);
                    handleInput();
                    break;
                // Shop on panel 5, driven by shopStep.
                case 4:
                    setPanel(5);
                    switch (menuState) {
                        case 0:
                            if (GameHost.keyUp) {
                                GameHost.clearKeyStates();
                                // Only three rows are visible, so moving past either edge scrolls
                                // listOffset instead. With five items, cursor 2 and offset 1 (row
                                // 3), down scrolls to offset 2 (row 4); a further down fails 3 + 2
                                // < 5 and stays put.
                                menuIndex--;
                                if (menuIndex < 0) {
                                    if (scrollOffset > 0) {
                                        scrollOffset--;
                                    }
                                    menuIndex = 0;
                                }
                                animOffset = -120;
                            }
                            if (GameHost.keyDown) {
                                GameHost.clearKeyStates();
                                menuIndex++;
                                if (menuIndex > 2) {
                                    if (menuIndex + scrollOffset < battleUi.items[0].length) {
                                        scrollOffset++;
                                    }
                                    menuIndex = 2;
                                }
                                animOffset = -120;
                            }
                            // Left and right are consumed here with no other effect.
                            if (GameHost.keyLeft) {
                                GameHost.clearKeyStates();
                            }
                            if (GameHost.keyRight) {
                                GameHost.clearKeyStates();
                            }
                            if (GameHost.keySelect) {
                                GameHost.clearKeyStates();
                                menuState = 1;
                                chargeLevel = 1;
                            }
                            if (GameHost.keyBack) {
                                GameHost.clearKeyStates();
                                enterState(1);
                            }
                            break;
                        case 1:
                            // Quantity stays at least 1. Its maximum is 99 minus the quantity
                            // already held when the item is in the bag, otherwise 99; holding 95
                            // caps it at 4.
                            if (GameHost.keyUp) {
                                GameHost.clearKeyStates();
                                chargeLevel--;
                                if (chargeLevel <= 0) {
                                    chargeLevel = 1;
                                }
                            }
                            if (GameHost.keyDown) {
                                GameHost.clearKeyStates();
                                chargeLevel++;
                                if (battle.database.indexOf(battleUi.items[0][menuIndex + scrollOffset].id) != -1) {
                                    if (chargeLevel > 99
                                            - battle.database.items[battle.database.indexOf(battleUi.items[0][menuIndex + scrollOffset].id)].count) {
                                        chargeLevel = 99 - battle.database.items[battle.database.indexOf(battleUi.items[0][menuIndex + scrollOffset].id)].count;
                                    }
                                } else if (chargeLevel > 99) {
                                    chargeLevel = 99;
                                }
                            }
                            if (GameHost.keyLeft) {
                                GameHost.clearKeyStates();
                            }
                            if (GameHost.keyRight) {
                                GameHost.clearKeyStates();
                            }
                            // Confirming checks the 99 limit for items already held, then charges
                            // price times buyCount. For example price 30 and quantity 3 with rmb
                            // 100 leaves 10 and adds 3 to the bag. The shop always moves on to the
                            // result step.
                            if (GameHost.keySelect || GameHost.keyFire) {
                                GameHost.clearKeyStates();
                                if (battle.database.indexOf(battleUi.items[0][menuIndex + scrollOffset].id) != -1) {
                                    if (chargeLevel + battle.database.items[battle.database.indexOf(battleUi.items[0][menuIndex + scrollOffset].id)].count
                                            > 99) {
                                        buyResult = 2;
                                    } else if (battle.gold >= battleUi.items[0][menuIndex + scrollOffset].price * chargeLevel) {
                                        battle.gold -= battleUi.items[0][menuIndex + scrollOffset].price * chargeLevel;
                                        battle.database.addItem(battleUi.items[0][menuIndex + scrollOffset].id, chargeLevel);
                                        buyResult = 0;
                                    } else {
                                        buyResult = 1;
                                    }
                                } else if (battle.gold >= battleUi.items[0][menuIndex + scrollOffset].price * chargeLevel) {
                                    battle.gold -= battleUi.items[0][menuIndex + scrollOffset].price * chargeLevel;
                                    battle.database.addItem(battleUi.items[0][menuIndex + scrollOffset].id, chargeLevel);
                                    buyResult = 0;
                                } else {
                                    buyResult = 1;
                                }
                                menuState = 2;
                            }
                            if (GameHost.keyBack) {
                                GameHost.clearKeyStates();
                                menuState = 0;
                            }
                            break;
                        // Waits for fire or ok on the result, clears result 1, then returns to
                        // browsing with buyCount reset to 0.
                        case 2:
                            if (!GameHost.keySelect && !GameHost.keyFire) {
                                break;
                            }
                            GameHost.clearKeyStates();
                            if (buyResult == 1) {
                                buyResult = 0;
                            }
                            menuState = 0;
                            chargeLevel = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                case 5:
                    setPanel(4);
                    handleMenuInput();
                    break;
                // Sets the hero's guard bonus (maxHp) to half its defence by integer division (75
                // gives 37) and its guard counter (mp) to 2 turns, spawns a type 5 effect on the hero, marks it unavailable for selection and
                // hands the turn on through advanceTurn.
                case 6:
                    enemies[selectedIndex].maxHp = getAttackPower(partyIds[selectedIndex]) / 2;
                    enemies[selectedIndex].mp = 2;
                    spawnEffect(selectedIndex, 5, 14, 0, enemies[selectedIndex].posX, enemies[selectedIndex].posY, true);
                    unitAlive[selectedIndex] = false;
                    advanceTurn(selectedIndex, true);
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
                    if (menuIndex == 0) {
                        if (!messageClosing) {
                            GameHost.paused = true;
                            messageTimer0 += 60;
                            if (messageTimer0 >= 240) {
                                messageTimer0 = 240;
                                messageWaiting = true;
                                GameHost.paused = false;
                            }
                        }
                        if (messageWaiting && (GameHost.keySelect || GameHost.keyFire)) {
                            GameHost.clearKeyStates();
                            messageClosing = true;
                            messageWaiting = false;
                            GameHost.paused = true;
                        }
                        if (messageClosing) {
                            messageTimer0 += 60;
                            if (messageTimer0 >= 480) {
                                messageTimer0 = 0;
                                fadeActive = false;
                                messageClosing = false;
                                messageTimer0 = 0;
                                // After the main message the flow goes to rewards, then bonus,
                                // then mode 47. With rewardCount 2 and bonusCount 0, stage 1 runs
                                // for rewardIndex 0 and 1 before switching to mode 47.
                                if (assignCount > 0) {
                                    menuIndex = 1;
                                    break;
                                }
                                if (bonusCount > 0) {
                                    menuIndex = 2;
                                    break;
                                }
                                menuIndex = 0;
                                GameHost.currentMode = 47;
                            }
                        }
                        break;
                    }
                    if (menuIndex == 1) {
                        if (!messageClosing) {
                            GameHost.paused = true;
                            messageTimer0 += 60;
                            if (messageTimer0 >= 240) {
                                messageTimer0 = 240;
                                messageWaiting = true;
                                GameHost.paused = false;
                            }
                        }
                        if (messageWaiting && (GameHost.keySelect || GameHost.keyFire)) {
                            GameHost.clearKeyStates();
                            messageClosing = true;
                            messageWaiting = false;
                            GameHost.paused = true;
                        }
                        if (messageClosing) {
                            messageTimer0 += 60;
                            if (messageTimer0 >= 480) {
                                messageTimer0 = 0;
                                fadeActive = false;
                                messageClosing = false;
                                messageTimer0 = 0;
                                // Each closed reward message moves to the next; once all are shown
                                // the stage passes to the bonus or ends the battle screen.
                                levelUpIndex++;
                                if (levelUpIndex >= assignCount) {
                                    menuIndex = 0;
                                    levelUpIndex = 0;
                                    if (bonusCount > 0) {
                                        menuIndex = 2;
                                    } else {
                                        menuIndex = 0;
                                        GameHost.currentMode = 47;
                                    }
                                }
                                GameHost.paused = false;
                            }
                        }
                        break;
                    }
                    if (menuIndex == 2) {
                        if (!messageClosing) {
                            GameHost.paused = true;
                            messageTimer0 += 60;
                            if (messageTimer0 >= 240) {
                                messageTimer0 = 240;
                                messageWaiting = true;
                                GameHost.paused = false;
                            }
                        }
                        if (messageWaiting && (GameHost.keySelect || GameHost.keyFire)) {
                            GameHost.clearKeyStates();
                            messageClosing = true;
                            messageWaiting = false;
                            GameHost.paused = true;
                        }
                        if (messageClosing) {
                            messageTimer0 += 60;
                            if (messageTimer0 >= 480) {
                                messageTimer0 = 0;
                                fadeActive = false;
                                messageClosing = false;
                                messageTimer0 = 0;
                                menuIndex = 0;
                                levelUpLine = 0;
                                GameHost.currentMode = 47;
                                GameHost.paused = false;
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
                        idleTimeout = true;
                        GameHost.currentMode = 47;
                    }
                    break;
                case 11:
                    updateBattleRound();
                    break;
                case 12:
                    runAiStep();
                    break;
                // Shown after a blocked escape; fire returns to the command ring.
                case 13:
                    if (GameHost.keySelect) {
                        GameHost.clearKeyStates();
                        menuIndex = 0;
                        enterState(1);
                    }
                    break;
                // Same flow as state 2 but on panel 7, and sub-phase 1 runs updatePhysicalAttack.
                case 14:
                    setPanel(7);
                    if (menuIndex == 0) {
                        if (GameHost.keyUp) {
                            GameHost.clearKeyStates();
                            menuCursor--;
                            menuCursor = findPrevAvailable(actorReady, menuCursor, enemyCount);
                        }
                        if (GameHost.keyDown) {
                            GameHost.clearKeyStates();
                            menuCursor++;
                            menuCursor = findNextAvailable(actorReady, menuCursor, enemyCount);
                        }
                        if (GameHost.keySelect) {
                            GameHost.clearKeyStates();
                            menuIndex = 1;
                            subState = 0;
                            enemies[selectedIndex].invincible = false;
                            resetEffect(8, partyIds[selectedIndex]);
                            enemies[selectedIndex].setAction(5);
                        }
                        if (GameHost.keyBack) {
                            GameHost.clearKeyStates();
                            enterState(1);
                        }
                        break;
                    }
                    if (menuIndex == 1) {
                        updatePhysicalAttack(selectedIndex, menuCursor);
                    }
                    break;
                case 15:
                    update3();
                    break;
                // Reveals one character per frame of the first line, then of the second; lines of
                // length 3 and 2 are fully shown after 5 frames.
                case 16:
                    // Dialog text is typed out two lines at a time
                    try {
                        if (damageOut[0] < dialogLines[dialogLine].length()) {
                            damageOut[0]++;
                        } else {
                            damageOut[0] = dialogLines[dialogLine].length();
                            if (dialogLines.length > dialogLine + 1 && damageOut[0] == dialogLines[dialogLine].length()) {
                                if (damageOut[1] < dialogLines[dialogLine + 1].length()) {
                                    damageOut[1]++;
                                } else {
                                    damageOut[1] = dialogLines[dialogLine + 1].length();
                                }
                            }
                        }
                        // True on the last page, the pair that holds the final line. With 5 lines
                        // that is lineIndex 4 (5 >= 4); with 4 lines it is lineIndex 2 (3 >= 3).
                        if (dialogLine + 1 >= dialogLines.length - 1) {
                            if (!GameHost.keySelect && !GameHost.keyFire) {
                                break;
                            }
                            GameHost.clearKeyStates();
                            // On the last page, fire while both lines are complete resets the
                            // dialog and returns to battleMode; fire during the reveal just
                            // completes both lines.
                            if (damageOut[0] >= dialogLines[dialogLine].length() && (dialogLines.length <= dialogLine + 1
                                    || damageOut[1] >= dialogLines[dialogLine + 1].length())) {
                                GameHost.frameCount = 0;
                                dialogLine = 0;
                                damageOut[0] = 0;
                                damageOut[1] = 0;
                                gameState = bannerX;
                                break;
                            }
                            damageOut[0] = dialogLines[dialogLine].length();
                            if (dialogLines.length > dialogLine + 1) {
                                damageOut[1] = dialogLines[dialogLine + 1].length();
                            }
                            break;
                        }
                        if (!GameHost.keySelect && !GameHost.keyFire) {
                            break;
                        }
                        GameHost.clearKeyStates();
                        // On earlier pages, fire on a fully shown pair moves two lines on; fire
                        // during the reveal completes the pair first.
                        if (damageOut[0] >= dialogLines[dialogLine].length()
                                && (dialogLines.length <= dialogLine + 1 || damageOut[1] >= dialogLines[dialogLine + 1].length())) {
                            dialogLine += 2;
                            damageOut[0] = 0;
                            damageOut[1] = 0;
                            break;
                        }
                        damageOut[0] = dialogLines[dialogLine].length();
                        if (dialogLines.length > dialogLine + 1) {
                            damageOut[1] = dialogLines[dialogLine + 1].length();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Fire returns to state 15 with the cursor at 0.
                case 17:
                    if (GameHost.keySelect) {
                        GameHost.clearKeyStates();
                        menuIndex = 0;
                        enterState(15);
                    }
                    break;
                default:
                    break;
            }

            // Runs after the switch, so its result wins this frame: any hero whose row has effect
            // 8 is made invincible and set to action 8, and every other hero loses invincibility.
            for (int i = 0; i < enemies.length; i++) {
                if (findEffect(8, partyIds[i])) {
                    enemies[i].invincible = true;
                    enemies[i].setAction(8);
                } else {
                    enemies[i].invincible = false;
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
            System.out.println("逻辑出错1" + e2);
        }
    }


/*
 * Runs a state machine for a party screen. enterState resets the fields each state needs, always
 * zeroes stateTimer, and then records gameState. updateUnitStatus advances that timer every frame
 * and, after more than ten ticks, records which units are alive and returns to state 0. State 15
 * loads icons and copies the selected hero's skills into parallel arrays. The two methods share
 * all fields, so battle, cursor, partyIds, enemies and unitAlive must be set before either runs.
 */
    /**
     * The timer reset at the end applies to every state, including ones without a case.
     */
    private void enterState(int state) {
        switch (state) {
            case 0:
                cursor.setAction(7);
                break;

            case 1:
                subState = 0;
                menuState = 0;
                scrollOffset = 0;
                battleMode = 0;
                cursorAnimating = true;
                menuIndex = 0;
                cursor.setAction(0);

                break;

            case 8:
                approachOffset = 0;
                break;

            case 15:
                loadIndex = 0;
                iconImages = new Image[2];
                iconImages[0] = GfxUtil.loadImage("/ui/iconk0.png");
                iconImages[1] = GfxUtil.loadImage("/ui/iconk1.png");
                // Slots 0 and 1 hold fixed icons, so skills start at slot 2 and there is room for
                // three of them.
                slotIcons = new Image[5];
                slotIcons[0] = GfxUtil.loadImage("/ps/ps_a.png");
                slotIcons[1] = GfxUtil.loadImage("/ps/ps_w.png");
                menuIndex = 0;
                if(battle.pets[partyIds[selectedIndex]].skills.size()>0){
                for(int z = 0 ;z<battle.pets[partyIds[selectedIndex]].skills.size();z++){
			SkillInfo k = (SkillInfo)battle.pets[partyIds[selectedIndex]].skills.elementAt(z);
        slotIcons[z+2] = GfxUtil.loadImage("/ps/ps" + k.skillId + ".png");
			}
                }
                // With both fixed icons and two skill icons loaded, this counts 4, and the text
                // arrays below get 4 - 2 = 2 entries.
                imageCount = 0;
                for (int i = 0; i < slotIcons.length; i++) {
                    if (slotIcons[i] != null) imageCount++;
                } 
                                            // Cleared first so that a hero with no skills leaves
                                            // all five arrays null.
                                            nameTexts = null;
                        descTexts = null;
                        actionKinds = null;
                        actionPower = null;
                        actionCosts = null;
                
                if(battle.pets[partyIds[selectedIndex]].skills.size()>0){
					// The arrays are sized from the loaded icon count, which matches the skill
					// count only when every skill icon loaded.
					nameTexts = new String[imageCount-2];
					descTexts = new String[imageCount-2];
					actionKinds = new int[imageCount-2];
					actionPower = new int[imageCount-2];
					actionCosts = new int[imageCount-2];
					for(int z = 0 ;z<battle.pets[partyIds[selectedIndex]].skills.size();z++){
						SkillInfo k = (SkillInfo)battle.pets[partyIds[selectedIndex]].skills.elementAt(z);
						// nameTexts pairs each name with its description, while descTexts keeps
						// the bare name.
						nameTexts[z] = k.name+"："+k.description;
						descTexts[z] = k.name;
						actionKinds[z] = k.skillId;
						actionPower[z] = k.value;
						actionCosts[z] = k.chance;
					}
                }
                animPhase = 0;
                break;

            default:
                break;
        }
        stateTimer = 0;
        gameState = state;
    }


    private void updateUnitStatus() {

        stateTimer++;
        // Each frame shows pose 4 for units at or below zero hp and pose 5 for the others.
        for (int i = 0; i < unitCount; i++) {
            if (battle.getHp(partyIds[i]) <= 0) {
                enemies[i].setAction(4);
            } else {
                enemies[i].setAction(5);
            }
            // This shift happens on exactly the fifth tick, and the timer resets after ten, so it
            // runs once per cycle.
            if (stateTimer == 5) {
                enemies[i].posX = enemies[i].posX - 100;
            }
        }

        // after 10 frames, refresh each unit's pose and alive flag
        if (stateTimer > 10) {
            stateTimer = 0;

            for (int i = 0; i < unitCount; i++) {
                if (battle.getHp(partyIds[i]) <= 0) {
                    enemies[i].setAction(4);
                    unitAlive[i] = false;
                } else {
                    // The threshold is 30% by integer division. With max 95, 95*3/10 = 28, so hp
                    // 28 gets pose 3 and hp 29 gets pose 0.
                    if (battle.getHp(partyIds[i]) <= (battle.getMaxHp(partyIds[i]) * 3 / 10)) {
                        enemies[i].setAction(3);
                    } else {
                        enemies[i].setAction(0);
                    }
                    unitAlive[i] = true;
                }
            }
            // The replacement is chosen from the flags that were just refreshed, so the selection
            // follows deaths.
            selectedIndex = findNextAvailable(unitAlive, selectedIndex, unitCount);
            if (petSprites != null) {
                for (int i = 0; i < petSprites.length; i++) {
                    petSprites[i].active = true;
                }
            }

            // Also sets the cursor to action 7 and zeroes stateTimer again.
            enterState(0);
        }
    }


/*
 * Runs one frame of a turn-based battle command menu and of the animations that resolve the chosen
 * command. update3 is a state machine on menuIndex. It moves from option selection (0) through
 * target picking (10, 3, 4, 5) to the animated resolution states (2 and 6), and each of those ends
 * by setting menuIndex back to 0 and calling advanceTurn. Inside the animated states, subState
 * (plus subPhase and actionFlag for the melee follow-up) steps through spawned effects, sprite
 * animations and hit events, so update3 must be called every frame while the sprites advance.
 * Skill data lives in actionKinds, actionPower and actionCosts, all indexed by loadIndex - 2. Key
 * flags from GameHost are cleared after each handled press, so one press acts only once.
 */
    /**
     * Advances the battle menu by one frame; it reads and writes only fields, so the call order is
     * simply once per game tick.
     */
    private void update3()
    {
        this.animPhase += 2;

        // A value above 480 wraps to 0, so with steps of 2 the counter runs 0, 2, ..., 480, 0.
        if (this.animPhase > 480) {
            this.animPhase = 0;
        }

        switch (this.menuIndex) {
        case 0: //xu ly selectbox
            if (GameHost.keyUp) {
                GameHost.clearKeyStates();
                this.animPhase = 0;
                // Up and down wrap around the list: with optionCount 5, pressing up at row 0 lands
                // on row 4 and pressing down at row 4 lands on row 0.
                this.loadIndex--;
                if (this.loadIndex < 0) {
                    this.loadIndex = this.imageCount - 1;
                }
            }
            if (GameHost.keyDown) {
                GameHost.clearKeyStates();
                this.animPhase = 0;
                this.loadIndex++;
                if (this.loadIndex > this.imageCount - 1) {
                    this.loadIndex = 0;
                }
            }
            if (GameHost.keySelect) {
                GameHost.clearKeyStates();
                if (this.loadIndex == 0) {
                    this.menuIndex = 10;
                } else if (this.loadIndex == 1) {
                    // Row 1 marks the current turn slot's option as used (-1) and passes the turn
                    // straight on, with no animation.
                    this.optionIndices[this.targetIndex] = -1;
                    this.advanceTurn(this.selectedIndex, false);
                }
                else {
                    // The party member's attack field is used as the resource pool for skills; the
                    // cost is only checked here and is deducted later, at the hit or effect frame
                    // in menu 6.
                    if (battle.pets[partyIds[selectedIndex]].attack < actionCosts[(this.loadIndex - 2)]) {
                        gameState = 17;
                    }
                    else
                    {
                        int[] flags = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
                        // Routes each skill kind to a way of choosing targets: menu 5 for a window
                        // of enemy slots, menu 3 for one selectable enemy, and menu 4 for a plain
                        // confirm with no target choice.
                        switch (actionKinds[(this.loadIndex - 2)])
                        {
                            case 17:
                            case 15:
                            case 9:
                                this.menuIndex = 5;
                                // A single-slot window starts at slot 0; the clamp below keeps the
                                // window no larger than the number of units.
                                int numTargets = 1;
                                this.targetCount = numTargets;
                                this.targetIndices = null;
                                if (this.targetCount > this.unitCount) {
                                    this.targetCount = this.unitCount;
                                }
                                this.targetIndices = new int[this.targetCount];
                                for (int i = 0; i < this.targetIndices.length; ++i) {
                                    this.targetIndices[i] = i;
                                }
                            break;
                            case 0:
                            case 3:
                            case 6:
                            case 13:
                                this.menuIndex = 3;
                            break;
                            case 16:
                                this.menuIndex = 5;
                                // Kind 16 asks for three consecutive slots; with unitCount 2 the
                                // count clamps to 2 and the window is {0, 1}.
                                int numTargets2 = 3;
                                this.targetCount = numTargets2;
                                this.targetIndices = null;
                                if (this.targetCount > this.unitCount) {
                                    this.targetCount = this.unitCount;
                                }
                                this.targetIndices = new int[this.targetCount];
                                for (int i = 0; i < this.targetIndices.length; ++i) {
                                    this.targetIndices[i] = i;
                                }
                            break;
                            case 1: this.menuIndex = 4; break;
                            case 2: this.menuIndex = 4; break;

                            case 5: this.menuIndex = 4; break;
                            case 7: this.menuIndex = 4; break;
                            case 10: this.menuIndex = 4; break;
                            case 11: this.menuIndex = 4; break;
                            case 12: this.menuIndex = 4; break;
                            case 4: this.menuIndex = 4; break;
                            case 14: this.menuIndex = 4; break;
                            case 8: this.menuIndex = 4; break;
                            default: break;
                        }
                    }
                }
                // The enemy cursor restarts from slot 0 and jumps to the first ready enemy. This
                // also runs on the cost-failure and skip branches, so the cursor is always valid
                // when a target menu opens.
                this.menuCursor = 0;
                this.menuCursor = this.findNextAvailable(this.actorReady, this.menuCursor, this.enemyCount);
            }
            break;
        case 10:
        {
            // Plain-hit target pick: left and right move only among ready enemies, select starts
            // the hit animation in menu 2, and back returns to the option box.
            if (GameHost.keyLeft) {
                GameHost.clearKeyStates();
                this.menuCursor--;
                this.menuCursor = this.findPrevAvailable(this.actorReady, this.menuCursor, this.enemyCount);
            }
            if (GameHost.keyRight) {
                GameHost.clearKeyStates();
                this.menuCursor++;
                this.menuCursor = this.findNextAvailable(this.actorReady, this.menuCursor, this.enemyCount);
            }
            if (GameHost.keySelect) {
                GameHost.clearKeyStates();
                this.menuIndex = 2;
                this.subState = 0;
            }

            if (GameHost.keyBack) {
                GameHost.clearKeyStates();
                this.menuIndex = 0;
                return;
            }
        } break;

        case 2:
        {
            // Copied once per frame so the whole step uses the same acting slot and target even if
            // the fields change during it.
            final int targetIdx = this.targetIndex;
            final int cursorIdx = this.menuCursor;

            switch (this.subState) {
            // The pet sprite is hidden and the effect sprite takes its place, drawn 28 pixels to
            // the right of the target and one pixel below the target's base row, with action 3
            // forced from its start.
            case 0: //bat dau
                this.petSprites[targetIdx].active = false;
                this.effectSprites[targetIdx].posX = this.actors[cursorIdx].posX + 28;
                this.effectSprites[targetIdx].posY = this.basePositions[cursorIdx][1] + 1;
                this.stateTimer = 0;
                this.subState = 2;
                this.effectSprites[targetIdx].setActionForce(3);
                this.effectSprites[targetIdx].active = true;
                break;
            case 1:
                break;
            case 2:
                // Damage is applied only on frame 1 while hitEvent is set; clearing hitEvent right
                // away stops the same frame from hitting twice on later ticks.
                if (this.effectSprites[targetIdx].sprite.frameIndex == 1 && this.effectSprites[targetIdx].sprite.hitEvent) {
                    this.effectSprites[targetIdx].sprite.hitEvent = false;
                    this.hitResult = 0;
                    // A plain hit uses the party member's speed as raw power, reduced by the
                    // target's defense through subtractClamped. The result is kept in the target's
                    // state field and is both shown as a number and taken from the enemy's maxHp,
                    // which serves as its remaining health.
                    int minAttack = this.battle.pets[this.partyIds[this.selectedIndex]].speed;
                    this.actors[cursorIdx].state = subtractClamped(minAttack, this.enemyStats[cursorIdx].defence);
                    this.actors[cursorIdx].setAction(2);
                    this.enemyStats[cursorIdx].maxHp = subtractClamped(this.enemyStats[cursorIdx].maxHp, this.actors[cursorIdx].state);

                    this.addMenuItem(new StringBuffer().append("").append(this.actors[cursorIdx].state).toString(), this.hitResult, this.actors[cursorIdx].posX, this.actors[cursorIdx].posY - 50);
                    this.spawnEffect(cursorIdx, 5, 10, 0, this.actors[cursorIdx].posX, this.actors[cursorIdx].posY, false);
                }
                // Once the effect finishes, the pet sprite comes back and the step waits for the
                // target's hit reaction to end; stateTimer is held at 0 during this step.
                if (this.effectSprites[targetIdx].sprite.finished) {
                    this.effectSprites[targetIdx].active = false;
                    this.petSprites[targetIdx].active = true;
                    this.subState = 3;
                }
                if (this.actors[cursorIdx].sprite.finished) {
                    this.actors[cursorIdx].setAction(0);
                }
                this.stateTimer = 0;
                break;
            case 3:
                if (this.actors[cursorIdx].sprite.finished) {
                    this.actors[cursorIdx].setAction(0);
                    // Only after the hit reaction ends is the knockout checked. A knocked-out
                    // enemy loses its status, plays the defeat effect, and is marked inactive and
                    // not ready, so target cursors skip it from then on.
                    if (this.enemyStats[cursorIdx].maxHp <= 0) {
                        this.clearEnemyStatus(cursorIdx);
                        this.spawnEffect(cursorIdx, 2, 7, 0, this.actors[cursorIdx].posX, this.actors[cursorIdx].posY, false);
                        this.actors[cursorIdx].active = false;
                        this.actorReady[cursorIdx] = false;
                    }
                    this.stateTimer = 0;
                    this.subState = 4;
                    break;
                }
                break;
            // Ends the action: menus reset and the turn moves on from targetIdx, the same slot
            // whose option is marked used.
            case 4:
                this.menuIndex = 0;
                this.subState = 0;
                this.actionPhase2 = 0x0000;
                this.optionIndices[targetIdx] = -1;
                this.advanceTurn(targetIdx, false);
                break;
            default:
                return;
            }
        }
            break;
        // Single-target skill pick for kinds 0, 3, 6 and 13; select enters menu 6 with subState
        // reset so the skill animation starts from step 0.
        case 3:
        {
            if (GameHost.keyLeft) {
                GameHost.clearKeyStates();
                this.menuCursor--;
                this.menuCursor = this.findPrevAvailable(this.actorReady, this.menuCursor, this.enemyCount);
            }
            if (GameHost.keyRight) {
                GameHost.clearKeyStates();
                this.menuCursor++;
                this.menuCursor = this.findNextAvailable(this.actorReady, this.menuCursor, this.enemyCount);
            }

            if (GameHost.keySelect) {
                GameHost.clearKeyStates();
                this.menuIndex = 6;
                this.subState = 0;
            }

            if (GameHost.keyBack) {
                GameHost.clearKeyStates();
                this.menuIndex = 0;
                return;
            }
        } break;
        // Confirm screen for skills without a target choice. Unlike menus 3 and 10, subState is
        // not reset here before menu 6 starts.
        case 4:
        {
            if (GameHost.keySelect || GameHost.keyFire) {
                GameHost.clearKeyStates();
                this.menuIndex = 6;
            }
            if (GameHost.keyBack) {
                GameHost.clearKeyStates();
                this.menuIndex = 0;
                return;
            }
            break;
        }
        case 5:
        {
            // Left and right shift every index in the window together, wrapping within unitCount.
            // With 4 units, {2, 3} moves right to {3, 0} and {0, 1} moves left to {3, 0}.
            if (GameHost.keyLeft) {
                GameHost.clearKeyStates();
                for (int i = 0; i < this.targetIndices.length; i++)
                {
                    this.targetIndices[i]--;
                    if (this.targetIndices[i] < 0) {
                        this.targetIndices[i] = this.unitCount - 1;
                    }
                }
            }
            if (GameHost.keyRight) {
                GameHost.clearKeyStates();
                for (int i = 0; i < this.targetIndices.length; i++)
                {
                    this.targetIndices[i]++;
                    if (this.targetIndices[i] > this.unitCount - 1) {
                        this.targetIndices[i] = 0;
                    }
                }
            }
            if (GameHost.keySelect || GameHost.keyFire) {
                GameHost.clearKeyStates();
                this.menuIndex = 6;
            }
            if (GameHost.keyBack) {
                GameHost.clearKeyStates();
                this.menuIndex = 0;
                return;
            }
            break;
        }
        case 6:
        {
            //xu ly cac hieu ung
            int action = this.actionKinds[(this.loadIndex - 2)];
            switch (action)
            {
            case 0:
            case 3:
            case 6:
            case 13:
            {
                final int targetIdx = this.targetIndex;
                final int cursorIdx = this.menuCursor;
                switch (this.subState) {
                case 0:
                    // Step 0 spawns cast effect 20 at the pet, and step 1 waits for it to finish
                    // before the strike effect is placed on the target, the same way as in menu 2.
                    this.spawnEffect(0, 6, 20, 0, this.petSprites[targetIdx].posX, this.petSprites[targetIdx].posY + 5, false);
                    this.subState = 1;
                    break;
                case 1:
                    if (this.isAnimationDone(20, 0)) {
                        this.petSprites[targetIdx].active = false;
                        this.effectSprites[targetIdx].posX = this.actors[cursorIdx].posX + 28;
                        this.effectSprites[targetIdx].posY = this.basePositions[cursorIdx][1] + 1;
                        this.stateTimer = 0;
                        this.subState = 2;
                        this.effectSprites[targetIdx].setActionForce(3);
                        this.effectSprites[targetIdx].active = true;
                    }
                    break;
                case 2: //xu ly khi animation dang chay
                    if (this.effectSprites[targetIdx].sprite.frameIndex == 1 && this.effectSprites[targetIdx].sprite.hitEvent) {
                        this.effectSprites[targetIdx].sprite.hitEvent = false;
                        this.hitResult = 0;
                        // Kind 0 scales speed by power as a percentage before defense is taken
                        // off. With speed 40 and power 150 the raw value is 60, so a defense of 20
                        // gives 40 when no clamp applies. The cost is taken from the attack pool
                        // at this hit frame.
                        if (action == 0) {
                            int attack = (this.battle.pets[this.partyIds[this.selectedIndex]].speed * this.actionPower[(this.loadIndex - 2)] / 100);
                            this.battle.pets[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            this.actors[cursorIdx].state = subtractClamped(attack, this.enemyStats[cursorIdx].defence);
                            this.actors[cursorIdx].setAction(2);
                            this.enemyStats[cursorIdx].maxHp = subtractClamped(this.enemyStats[cursorIdx].maxHp, this.actors[cursorIdx].state);
                        }

                        // Kind 3 deals a plain speed hit, then uses power as a percent chance: on
                        // a roll from randomInt(0, 99) below power, the target's status is reset
                        // and its level field is set to 1, with effect variant 0 shown.
                        if (action == 3) {
                            int minAttack = this.battle.pets[this.partyIds[this.selectedIndex]].speed;
                            this.battle.pets[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            this.actors[cursorIdx].state = subtractClamped(minAttack, this.enemyStats[cursorIdx].defence);
                            this.actors[cursorIdx].setAction(2);
                            this.enemyStats[cursorIdx].maxHp = subtractClamped(this.enemyStats[cursorIdx].maxHp, this.actors[cursorIdx].state);
                            int rand = GfxUtil.randomInt(0, 99);
                            if (rand < this.actionPower[(this.loadIndex - 2)]) {
                                this.clearEnemyStatus(cursorIdx);
                                this.actors[cursorIdx].level = 1;
                                this.spawnEffect(cursorIdx, 4, 12, 0, this.actors[cursorIdx].posX, this.actors[cursorIdx].posY + 1, false);
                            }
                        }

                        // Kind 6 always resets the target's status, sets its speed field to power,
                        // and sets its defense field to half the damage just dealt (integer
                        // division, so 31 damage gives 15). Effect variant 1 is shown.
                        if (action == 6) {
                            int minAttack = this.battle.pets[this.partyIds[this.selectedIndex]].speed;
                            this.battle.pets[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            this.actors[cursorIdx].state = subtractClamped(minAttack, this.enemyStats[cursorIdx].defence);
                            this.actors[cursorIdx].setAction(2);
                            this.enemyStats[cursorIdx].maxHp = subtractClamped(this.enemyStats[cursorIdx].maxHp, this.actors[cursorIdx].state);
                            this.clearEnemyStatus(cursorIdx);
                            this.actors[cursorIdx].speed = this.actionPower[(this.loadIndex - 2)];
                            this.actors[cursorIdx].defense = this.actors[cursorIdx].state * 50 / 100;
                            this.spawnEffect(cursorIdx, 4, 12, 1, this.actors[cursorIdx].posX, this.actors[cursorIdx].posY + 1, false);
                        }
                        // Kind 13 works like kind 3 but rolls randomInt(20, 100) against power,
                        // and on success sets the target's attack field to 1, with effect variant
                        // 2 shown.
                        if (action == 13) {
                            int minAttack = this.battle.pets[this.partyIds[this.selectedIndex]].speed;
                            this.battle.pets[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            this.actors[cursorIdx].state = subtractClamped(minAttack, this.enemyStats[cursorIdx].defence);
                            this.actors[cursorIdx].setAction(2);
                            this.enemyStats[cursorIdx].maxHp = subtractClamped(this.enemyStats[cursorIdx].maxHp, this.actors[cursorIdx].state);

                            int rand = GfxUtil.randomInt(20, 100);
                            if (rand < this.actionPower[(this.loadIndex - 2)]) {
                                this.clearEnemyStatus(cursorIdx);
                                this.actors[cursorIdx].attack = 1;
                                this.spawnEffect(cursorIdx, 4, 12, 2, this.actors[cursorIdx].posX, this.actors[cursorIdx].posY + 1, false);
                            }
                        }

                        // Every kind in this group shows its damage number and the impact effect
                        // on the same hit frame, after the kind-specific changes above.
                        this.addMenuItem(new StringBuffer().append("").append(this.actors[cursorIdx].state).toString(), this.hitResult, this.actors[cursorIdx].posX, this.actors[cursorIdx].posY - 50);
                        this.spawnEffect(cursorIdx, 5, 10, 0, this.actors[cursorIdx].posX, this.actors[cursorIdx].posY, false);
                    }
                    if (this.effectSprites[targetIdx].sprite.finished) {
                        this.effectSprites[targetIdx].active = false;
                        this.petSprites[targetIdx].active = true;
                        this.subState = 3;
                    }
                    if (this.actors[cursorIdx].sprite.finished) {
                        this.actors[cursorIdx].setAction(0);
                    }
                    this.stateTimer = 0;
                    break;
                case 3:
                    if (this.actors[cursorIdx].sprite.finished) {
                        this.actors[cursorIdx].setAction(0);
                        if (this.enemyStats[cursorIdx].maxHp <= 0) {
                            this.clearEnemyStatus(cursorIdx);
                            this.spawnEffect(cursorIdx, 2, 7, 0, this.actors[cursorIdx].posX, this.actors[cursorIdx].posY, false);
                            this.actors[cursorIdx].active = false;
                            this.actorReady[cursorIdx] = false;
                        }
                        this.stateTimer = 0;
                        this.subState = 4;
                        break;
                    }
                    break;
                case 4:
                    this.menuIndex = 0x0000;
                    this.subState = 0;
                    this.actionPhase2 = 0x0000;
                    this.optionIndices[targetIdx] = -1;
                    this.advanceTurn(targetIdx, false);
                    break;
                default:
                    return;
                }
            }
            break;
            case 1:
            case 2:
            case 4:
            case 5:
            case 7:
            case 8:
            case 10:
            case 11:
            case 12:
            case 14:
            {
                final int targetIdx = this.targetIndex;
                final int selectIdx = this.selectedIndex;
                final int act = action;
                switch (this.subState) {
                case 0:
                    this.spawnEffect(0, 6, 20, 0, this.petSprites[targetIdx].posX, this.petSprites[targetIdx].posY + 5, false);
                    this.subState = 1;
                    break;
                case 1:
                    if (this.isAnimationDone(20, 0)) {
                        this.spawnEffect(0, 6, 21, 0, this.enemies[selectIdx].posX, this.enemies[selectIdx].posY + 14, false);
                        this.stateTimer = 0;
                        this.subState = 2;
                    }
                    break;
                case 2:
                    if (this.isAnimationDone(21, 0)) {
                        // Each kind maps to an addEffect type (1→1, 2→2, 4→3, 5→4, 7→5, 8→8, 10→6,
                        // 11→7). Kind 8 passes 3 as the second argument, and kinds 10 and 11 pass
                        // power for both of the last two numeric arguments. Each branch deducts
                        // its cost exactly once.
                        if (act == 1)
                        {
                            this.addEffect(1, 1, this.actionPower[(this.loadIndex - 2)], this.partyIds[this.selectedIndex]);
                            this.battle.pets[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            this.subState = 3;
                        }
                        if (act == 2)
                        {
                            this.addEffect(2, 1, this.actionPower[(this.loadIndex - 2)], this.partyIds[this.selectedIndex]);
                            this.battle.pets[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            // Kind 2 applies its effect and then, instead of ending the turn,
                            // opens the melee target pick in step 4; the value returned by
                            // findEffect is not used here.
                            this.subPhase = 0;
                            this.actionFlag = 0;
                            this.subState = 4;
                            this.findEffect(2, this.partyIds[this.selectedIndex]);
                        }
                        if (act == 4)
                        {
                            this.addEffect(3, 1, this.actionPower[(this.loadIndex - 2)], this.partyIds[this.selectedIndex]);
                            this.battle.pets[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            this.subState = 3;
                        }
                        if (act == 5)
                        {
                            this.addEffect(4, 1, this.actionPower[(this.loadIndex - 2)], this.partyIds[this.selectedIndex]);
                            this.battle.pets[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            this.subState = 3;
                        }
                        if (act == 7)
                        {
                            this.addEffect(5, 1, this.actionPower[(this.loadIndex - 2)], this.partyIds[this.selectedIndex]);
                            this.battle.pets[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            this.subState = 3;
                        }
                        if (act == 8)
                        {
                            this.addEffect(8, 3, this.actionPower[(this.loadIndex - 2)], this.partyIds[this.selectedIndex]);
                            this.battle.pets[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            this.subState = 3;
                        }
                        if (act == 10)
                        {
                            this.addEffect(6, this.actionPower[(this.loadIndex - 2)], this.actionPower[(this.loadIndex - 2)], this.partyIds[this.selectedIndex]);
                            this.battle.pets[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            this.subState = 3;
                        }
                        if (act == 11)
                        {
                            this.addEffect(7, this.actionPower[(this.loadIndex - 2)], this.actionPower[(this.loadIndex - 2)], this.partyIds[this.selectedIndex]);
                            this.battle.pets[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            this.subState = 3;
                        }
                        // Kinds 12 and 14 pay their cost here but take their heal or restore
                        // amount in step 5, one frame later.
                        if (act == 12)
                        {
                            this.battle.pets[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];

                            this.subState = 5;
                            this.subPhase = 0;
                        }
                        if (act == 14)
                        {
                            this.battle.pets[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[(this.loadIndex - 2)];
                            this.subState = 5;
                            this.subPhase = 0;
                        }
                    }
                    break;
                case 3:
                    this.menuIndex = 0;
                    this.subState = 0;
                    this.actionPhase2 = 0;
                    this.optionIndices[targetIdx] = -1;
                    this.advanceTurn(targetIdx, false);
                    break;
                case 4:
                    // Picks an enemy among ready slots. Select starts action 5 on the acting
                    // hero's sprite, and that action must finish before the strike begins.
                    if (this.actionFlag == 0)
                    {
                        if (GameHost.keyLeft) {
                            GameHost.clearKeyStates();
                            this.menuCursor--;
                            this.menuCursor = this.findPrevAvailable(this.actorReady, this.menuCursor, this.enemyCount);
                        }
                        if (GameHost.keyRight) {
                            GameHost.clearKeyStates();
                            this.menuCursor++;
                            this.menuCursor = this.findNextAvailable(this.actorReady, this.menuCursor, this.enemyCount);
                        }

                        if (GameHost.keySelect) {
                            GameHost.clearKeyStates();
                            //attack handle
                            this.actionFlag = 1;
                            this.subPhase = 0;
                            this.enemies[this.selectedIndex].setAction(5);
                        }
                    }
                    else if (this.actionFlag == 1)
                    {
                        final int cursorIdx = this.menuCursor;
                        final int pplayer = this.selectedIndex;
                        switch (this.subPhase)
                        {
                        case 0: //khi move den vi tri cua stand
                            int moveDistance = Math.abs(this.heroPositions[pplayer][1] - (this.basePositions[cursorIdx][1] + 1));
                            // When the first action-5 run ends, the hero is moved to 28 pixels
                            // right of the target and one pixel below its base row, and action 5
                            // is forced to play again from the start.
                            if ((this.enemies[pplayer].sprite.currentAnimation == 5 && this.enemies[pplayer].sprite.finished)) {
                                this.enemies[pplayer].posX = this.actors[cursorIdx].posX + 28;
                                this.enemies[pplayer].posY = this.basePositions[cursorIdx][1] + 1;
                                this.stateTimer = 0;
                                this.subPhase = 1;
                                this.enemies[pplayer].setActionForce(5);
                            }
                            break;
                        case 1:
                            // After the second run, the target is drawn 5 pixels left of its base
                            // x and the hero switches to action 1, the attack animation whose hit
                            // frames are checked next.
                            if ((this.enemies[pplayer].sprite.currentAnimation == 5 && this.enemies[pplayer].sprite.finished)) {
                                this.actors[cursorIdx].posX = this.basePositions[cursorIdx][0] - 5;
                                this.enemies[pplayer].setAction(1);
                                this.stateTimer = 0;
                                this.subPhase = 2;
                                break;
                            }
                            break;
                        case 2:
                            // Two hit frame numbers per party id; row partyIds[pplayer] is read,
                            // so party ids must lie from 0 to 3. A hit counts on either frame only
                            // while hitEvent is set.
                            final int[][] golemHitFrames = { { 1, 6 }, { 1, 4 }, { 2, 5 }, { 1, 4 } };
                            if ((this.enemies[pplayer].sprite.frameIndex == golemHitFrames[this.partyIds[pplayer]][0] || this.enemies[pplayer].sprite.frameIndex == golemHitFrames[this.partyIds[pplayer]][1]) && this.enemies[pplayer].sprite.hitEvent) {
                                this.enemies[pplayer].sprite.hitEvent = false;
                                // rollOutcome compares the target's evasion with the hero's
                                // attack. A result of 1 zeroes the damage and skips the target's
                                // hit reaction, and a result of 2 sets the flash, shake and crit
                                // flags and doubles the damage.
                                this.hitResult = rollOutcome(this.enemyStats[cursorIdx].luck, this.battle.getLuck(this.partyIds[pplayer]));

                                // Damage is a random roll between the hero's min and max attack,
                                // raised by the hero sprite's own bonusPercent, reduced by
                                // defense, then scaled by this task's bonusPercent. Example: roll
                                // 15 with a 20 bonus gives 18; defense 8 gives 10 when no clamp
                                // applies; a task bonus of 150 gives 15; a crit gives 30.
                                int minAttack = GfxUtil.randomInt(this.battle.getMinAttack(this.partyIds[pplayer]), this.battle.getMaxAttack(this.partyIds[pplayer]));
                                this.actors[cursorIdx].state = subtractClamped(minAttack * (100 + this.enemies[pplayer].hp) / 100, this.enemyStats[cursorIdx].defence);
                                this.actors[cursorIdx].state = this.actors[cursorIdx].state * this.bonusPercent / 100;
                                if (this.hitResult == 1)//miss
                                {
                                    this.actors[cursorIdx].state = 0;
                                }
                                else if (this.hitResult == 2)
                                {
                                    this.attackPending = true;
                                    this.shakeActive = true;
                                    this.critFlag = true;
                                    this.actionTimer = 0;
                                    this.actors[cursorIdx].state = this.actors[cursorIdx].state + this.actors[cursorIdx].state;
                                }
                                if (this.hitResult != 1)
                                {
                                    this.actors[cursorIdx].setAction(2);
                                }
                                this.enemyStats[cursorIdx].maxHp = subtractClamped(this.enemyStats[cursorIdx].maxHp, this.actors[cursorIdx].state);
                                this.addMenuItem(new StringBuffer().append("").append(this.actors[cursorIdx].state).toString(), this.hitResult, this.actors[cursorIdx].posX, this.actors[cursorIdx].posY - 50);
                                this.spawnEffect(cursorIdx, 5, 10, 0, this.actors[cursorIdx].posX, this.actors[cursorIdx].posY, false);
                            }

                            if (this.enemies[pplayer].sprite.finished) {
                                // The hero returns to its home spot in pose 3 when HP is at or
                                // below 30% of max, using integer math (max 95 gives a threshold
                                // of 28), or in pose 0 otherwise.
                                if ((this.battle.getHp(this.partyIds[pplayer]) <= (this.battle.getMaxHp(this.partyIds[pplayer]) * 3 / 10)))
                                {
                                    this.enemies[pplayer].setAction(3);
                                }
                                else
                                {
                                    this.enemies[pplayer].setAction(0);
                                }
                                this.enemies[pplayer].posX = this.heroPositions[pplayer][0];
                                this.enemies[pplayer].posY = this.heroPositions[pplayer][1];
                                this.subPhase = 3;
                            }
                            if (this.actors[cursorIdx].sprite.finished) {
                                this.actors[cursorIdx].setAction(0);
                            }
                            this.stateTimer = 0;
                            break;
                        case 3: //when actors animdone
                            // Same knockout check as in menu 2, done only after the target's
                            // reaction animation ends.
                            if (this.actors[cursorIdx].sprite.finished) {
                                this.actors[cursorIdx].setAction(0);
                                if (this.enemyStats[cursorIdx].maxHp <= 0) {
                                    this.clearEnemyStatus(cursorIdx);
                                    this.spawnEffect(cursorIdx, 2, 7, 0, this.actors[cursorIdx].posX, this.actors[cursorIdx].posY, false);
                                    this.actors[cursorIdx].active = false;
                                    this.actorReady[cursorIdx] = false;
                                }
                                this.stateTimer = 0;
                                this.subPhase = 4;
                            }
                            break;
                        case 4:
                            // Clears the follow-up counters so the next kind-2 use starts at the
                            // target pick, then finishes through step 3.
                            this.actionFlag = 0;
                            this.subPhase = 0;
                            this.subState = 3;
                            break;
                        default:
                            break;
                        }
                    }
                    break;
                case 5:
                    if (act == 12) {
                        if (this.subPhase == 0) {
                            // A hero whose condition is 4 gets no heal, although the cost was
                            // already paid in step 2. Otherwise healed = maxHp × power / 100, so
                            // maxHp 200 and power 25 give 50, and addCapped with maxHp as the
                            // limit gives the new HP.
                            if (this.enemies[this.selectedIndex].actionId != 4) {
                                int healed = this.battle.getMaxHp(this.partyIds[this.selectedIndex]) * this.actionPower[(this.loadIndex - 2)] / 100;
                                int hp = clampSum(this.battle.getHp(this.partyIds[this.selectedIndex]), healed,
                                        this.battle.getMaxHp(this.partyIds[this.selectedIndex]));
                                this.battle.setHp(this.partyIds[this.selectedIndex], hp);
                                // The pose is set from HP after the heal: above 30% of max gives
                                // pose 0, and from 1 up to that threshold gives pose 3. HP of 0
                                // leaves the pose unchanged.
                                if (this.battle.getHp(this.partyIds[this.selectedIndex])
                                        > this.battle.getMaxHp(this.partyIds[this.selectedIndex]) * 3 / 10) {
                                    this.enemies[this.selectedIndex].setAction(0);
                                } else if (this.battle.getHp(this.partyIds[this.selectedIndex])
                                        <= this.battle.getMaxHp(this.partyIds[this.selectedIndex]) * 3 / 10
                                        && this.battle.getHp(this.partyIds[this.selectedIndex]) > 0) {
                                    this.enemies[this.selectedIndex].setAction(3);
                                }
                                // The popup shows the computed healed amount, not the change in
                                // HP, so it can be larger than what was actually gained near max.
                                this.addMenuItem(new StringBuffer().append("").append(healed).toString(), 3,
                                        this.enemies[this.selectedIndex].posX - 10, this.enemies[this.selectedIndex].posY - 50);
                            }
                            this.subPhase = 1;
                        } else if (this.subPhase == 1) {
                            this.subPhase = 0;
                            this.subState = 3;
                        }
                    }
                    if (act == 14) {
                        if (this.subPhase == 0) {
                            // Restores maxMp × power / 100 MP, capped through addCapped against
                            // max MP. Unlike the heal, there is no condition check, and the popup
                            // shows the computed amount.
                            int restored = this.battle.getMaxMp(this.partyIds[this.selectedIndex]) * this.actionPower[(this.loadIndex - 2)] / 100;
                            int mp = clampSum(this.battle.getMp(this.partyIds[this.selectedIndex]), restored,
                                    this.battle.getMaxMp(this.partyIds[this.selectedIndex]));
                            this.battle.setMp(this.partyIds[this.selectedIndex], mp);
                            this.addMenuItem(new StringBuffer().append("").append(restored).toString(), 3,
                                    this.enemies[this.selectedIndex].posX - 10, this.enemies[this.selectedIndex].posY - 50);
                            this.subPhase = 1;
                        } else if (this.subPhase == 1) {
                            this.subPhase = 0;
                            this.subState = 3;
                        }
                    }
                    break;
                default:
                    break;
                }
            }
            break;
            case 9:
            case 15:
            case 16:
            case 17:
            {
                // Window-target kinds are handed to advanceState every frame with the acting slot
                // and kind; the shown code does not reset menuIndex for them here.
                this.updateSkill(this.targetIndex, action);
            }
            break;
            default:
                break;
            }
        }
            break;
        default:
            break;
        }
    }

/*
 * Drives one skill through a state machine that advances on each call, and keeps per-unit status
 * effects. updateSkill is called repeatedly with the acting unit and the skill type, and
 * skillState moves 0 → 1 → 2 → 5 → 3. Along the way it waits on animation checks, charges the
 * caster's MP, and applies HP or MP restoration or timer resets to each slot in targetSlots. It
 * then clears the queued action and hands off to advanceTurn. The status helpers share
 * effectBuffer and statusEffects: addEffect builds the per-unit lists that findEffect and
 * resetEffect later read. targetSlots, selectedSkill, casterSlot and the lookup tables must be set
 * before updateSkill runs.
 */
    // Replaces an effect of the same type in the shared buffer or appends a new one,
    // then copies the buffer into the given unit's effect list.
    private void addEffect(int type, int turns, int value, int unit) {
        boolean replaced;
        int index;
        BuffEffect effect = new BuffEffect(type, turns, value);
        replaced = false;
        BuffEffect existing;
        this.effectsList.removeAllElements();
        if (this.skillEffects[unit] != null) {
            for (index = 0; index < this.skillEffects[unit].length; ++index) {
                this.effectsList.addElement(this.skillEffects[unit][index]);
            }
        }
        if (this.effectsList.size() > 0) {
            // The loop does not stop at the first match, so every entry of the same type is
            // replaced; a buffer of types [3, 8] given type 8 becomes [3, new 8] and stays two
            // long.
            for(index = 0; index < this.effectsList.size(); ++index) {
                if ((existing = (BuffEffect)this.effectsList.elementAt(index)).buffType == effect.buffType) {
                    this.effectsList.setElementAt(effect, index);
                    replaced = true;
                }
            }
        }

        if (!replaced) {
            this.effectsList.addElement(effect);
        }

        // The unit's array is a separate copy of the buffer, so later replacements or additions in
        // the buffer reach it only when addEffect runs again for that unit.
        this.skillEffects[unit] = null;
        this.skillEffects[unit] = new BuffEffect[this.effectsList.size()];

        for(index = 0; index < this.skillEffects[unit].length; ++index) {
            this.skillEffects[unit][index] = (BuffEffect)this.effectsList.elementAt(index);
        }

    }

    // Looks for an active effect of the given type on the unit and stores its value.
    private boolean findEffect(int type, int unit) {
        int found = 0;
        // A unit with no effect array yet reports false without touching effectValue.
        if (this.skillEffects[unit] != null) {
            for(int index = 0; index < this.skillEffects[unit].length; ++index) {
                // Inactive entries are skipped, which is how an effect cleared by resetEffect
                // stops being found.
                if (this.skillEffects[unit][index].loaded && this.skillEffects[unit][index].buffType == type) {
                    this.bonusPercent = this.skillEffects[unit][index].duration;
                    found = 1;
                }
            }
        }

        return found != 0;
    }

    // Clears any active effect of type 8 on the unit.
    private void resetEffect(int type, int unit) {
        if (this.skillEffects[unit] != null) {
            for(int index = 0; index < this.skillEffects[unit].length; ++index) {
                if (this.skillEffects[unit][index].loaded && this.skillEffects[unit][index].buffType == 8) {
                    // Zeroing turns and clearing active together makes findEffect skip the entry
                    // while it stays in the array.
                    this.skillEffects[unit][index].amount = 0;
                    this.skillEffects[unit][index].loaded = false;
                }
            }
        }

    }

    // Steps through the casting, hit and result phases of a skill.
    private void updateSkill(int unitIndex, int skillType) {
        switch(subState) {
            case 0:
                // State 0 starts animation 20 at the caster, 5 pixels lower, and moves on at once.
                spawnEffect(0, 6, 20, 0, this.petSprites[unitIndex].posX, this.petSprites[unitIndex].posY + 5, false);
                subState = 1;
                return;
            case 1:
                // Until animation 20 is reported done, each call falls through and skillState
                // stays 1.
                if (isAnimationDone(20, 0)) {
                    for(int target = 0; target < this.targetIndices.length; ++target) {
                        spawnEffect(0, 6, 21, 0, this.enemies[this.targetIndices[target]].posX, this.enemies[this.targetIndices[target]].posY + 14, false);
                    }

                    // Resets the frame counter before the hit animations are waited on in state 2.
                    this.stateTimer = 0;
                    subState = 2;
                    return;
                }
                break;
            case 2:
                if (isAnimationDone(21, 0)) {
                    // Each handled type charges the caster skillCosts[selectedSkill - 2] MP once
                    // and moves to the result phase; any other skillType leaves skillState at 2.
                    if (skillType == 9) {
                        this.battle.pets[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[this.loadIndex - 2];
                        subState = 5;
                        this.subPhase = 0;
                    }

                    if (skillType == 16) {
                        this.battle.pets[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[this.loadIndex - 2];
                        subState = 5;
                        this.subPhase = 0;
                    }

                    if (skillType == 15) {
                        this.battle.pets[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[this.loadIndex - 2];
                        subState = 5;
                        this.subPhase = 0;
                    }

                    if (skillType == 17) {
                        this.battle.pets[this.partyIds[this.selectedIndex]].attack -= this.actionCosts[this.loadIndex - 2];
                        subState = 5;
                        this.subPhase = 0;
                        return;
                    }
                }
                break;
            case 3:
                // Final state: clear the timer and the queued action, rearm skillState 0 for the
                // next skill, then pass control on through advanceTurn.
                this.menuIndex = 0;
                subState = 0;
                this.actionPhase2 = 0;
                optionIndices[unitIndex] = -1;
                advanceTurn(unitIndex, false);
                return;
            case 5:
                // Type 17 restores HP only to targets whose sprite state is 4; type 16 below does
                // the same for every other state, drawing its number 20 pixels further left.
                if (skillType == 17) {
                    if (this.subPhase == 0) {
                        for(int target = 0; target < this.targetIndices.length; ++target) {
                            if (this.enemies[this.targetIndices[target]].actionId == 4) {
                                // Multiplying before dividing keeps small percentages from
                                // rounding to zero: max HP 250 at 30% gives 7500 / 100 = 75.
                                int amount = this.battle.getMaxHp(this.partyIds[this.targetIndices[target]]) * this.actionPower[this.loadIndex - 2] / 100;
                                int restored = clampSum(this.battle.getHp(this.partyIds[this.targetIndices[target]]), amount, this.battle.getMaxHp(this.partyIds[this.targetIndices[target]]));
                                this.battle.setHp(this.partyIds[this.targetIndices[target]], restored);
                                // Picks the sprite animation from the new HP against 30% of max:
                                // with max 250 the line is 75, so HP 80 selects animation 0 and 75
                                // selects 3, while HP 0 changes nothing.
                                if (this.battle.getHp(this.partyIds[this.targetIndices[target]]) > this.battle.getMaxHp(this.partyIds[this.targetIndices[target]]) * 3 / 10) {
                                    this.enemies[this.targetIndices[target]].setAction(0);
                                } else if (this.battle.getHp(this.partyIds[this.targetIndices[target]]) <= this.battle.getMaxHp(this.partyIds[this.targetIndices[target]]) * 3 / 10 && this.battle.getHp(this.partyIds[this.targetIndices[target]]) > 0) {
                                    this.enemies[this.targetIndices[target]].setAction(3);
                                }

                                // The number shown is the computed amount, not the HP actually
                                // gained after clampSum.
                                addMenuItem("" + amount, 3, this.enemies[this.targetIndices[target]].posX - 10, this.enemies[this.targetIndices[target]].posY - 50);
                            }
                        }

                        // The result is applied only once; the following call moves to state 3, so
                        // the shown numbers stay up for one more call before the turn ends.
                        this.subPhase = 1;
                    } else if (this.subPhase == 1) {
                        this.subPhase = 0;
                        subState = 3;
                    }
                }

                if (skillType == 16) {
                    if (this.subPhase == 0) {
                        for(int target = 0; target < this.targetIndices.length; ++target) {
                            if (this.enemies[this.targetIndices[target]].actionId != 4) {
                                int amount = this.battle.getMaxHp(this.partyIds[this.targetIndices[target]]) * this.actionPower[this.loadIndex - 2] / 100;
                                int restored = clampSum(this.battle.getHp(this.partyIds[this.targetIndices[target]]), amount, this.battle.getMaxHp(this.partyIds[this.targetIndices[target]]));
                                this.battle.setHp(this.partyIds[this.targetIndices[target]], restored);
                                if (this.battle.getHp(this.partyIds[this.targetIndices[target]]) > this.battle.getMaxHp(this.partyIds[this.targetIndices[target]]) * 3 / 10) {
                                    this.enemies[this.targetIndices[target]].setAction(0);
                                } else if (this.battle.getHp(this.partyIds[this.targetIndices[target]]) <= this.battle.getMaxHp(this.partyIds[this.targetIndices[target]]) * 3 / 10 && this.battle.getHp(this.partyIds[this.targetIndices[target]]) > 0) {
                                    this.enemies[this.targetIndices[target]].setAction(3);
                                }

                                addMenuItem("" + amount, 3, this.enemies[this.targetIndices[target]].posX - 30, this.enemies[this.targetIndices[target]].posY - 50);
                            }
                        }

                        this.subPhase = 1;
                    } else if (this.subPhase == 1) {
                        this.subPhase = 0;
                        subState = 3;
                    }
                }

                // Type 9 restores MP by the same percent rule, to every target whatever its sprite
                // state.
                if (skillType == 9) {
                    if (this.subPhase == 0) {
                        for(int target = 0; target < this.targetIndices.length; ++target) {
                            int amount = this.battle.getMaxMp(this.partyIds[this.targetIndices[target]]) * this.actionPower[this.loadIndex - 2] / 100;
                            int restored = clampSum(this.battle.getMp(this.partyIds[this.targetIndices[target]]), amount, this.battle.getMaxMp(this.partyIds[this.targetIndices[target]]));
                            this.battle.setMp(this.partyIds[this.targetIndices[target]], restored);
                            addMenuItem("" + amount, 3, this.enemies[this.targetIndices[target]].posX - 10, this.enemies[this.targetIndices[target]].posY - 50);
                        }

                        this.subPhase = 1;
                    } else if (this.subPhase == 1) {
                        this.subPhase = 0;
                        subState = 3;
                    }
                }

                if (skillType == 15) {
                    if (this.subPhase == 0) {
                        for(int target = 0; target < this.targetIndices.length; ++target) {
                            // Type 15 shows no numbers; it only calls resetUnitTimers on each
                            // target slot.
                            this.resetUnitTimers(this.targetIndices[target]);
                        }

                        this.subPhase = 1;
                        return;
                    }

                    if (this.subPhase == 1) {
                        this.subPhase = 0;
                        subState = 3;
                    }
                }
                break;
            default:
                break;
        }
    }

/*
 * Runs one frame of the player's skill turn in battle as a nested state machine. menuState picks
 * between browsing the skill list, choosing enemy targets and playing the whole cast, choosing
 * ally targets through handleMoveInput, and acknowledging a skill the member cannot pay for.
 * Inside enemy targeting, battleMode steps from choosing targets to the cast, waiting for the
 * effect, applying damage and statuses, waiting for hit reactions, and ending the turn, with
 * attackCount as the cast's sub-step. The skill is always
 * battle.enemies[partyIds[selectedIndex]][menuIndex + scrollOffset], so those three fields must
 * stay unchanged from confirmation until advanceTurn. Each key flag is cleared as soon as it is
 * read, so one press acts only once.
 */

// This class draws and updates the battle HUD, selection menu, hit numbers, effects, and scripted battle sequences.
	private void handleInput(){
	  	switch(menuState){
	  		case 0:
	  	// Left moves the cursor one slot; at slot 0 the list scrolls up one skill if it can, and
	  	// the cursor stays at 0.
	  	if(GameHost.keyLeft){GameHost.clearKeyStates();
		  		menuIndex--;
		  		if(menuIndex < 0){if(scrollOffset > 0)scrollOffset--;menuIndex = 0;}
		  		animOffset = -120;
		  	}
	  	if(GameHost.keyRight){GameHost.clearKeyStates();
		  		menuIndex++;
		  		// With more than three skills the cursor stays on slot 2 and the list scrolls
		  		// instead. With listLength 5: slot 2 at offset 0 gives 3+0<5, so offset becomes 1
		  		// (skill 3); next gives 3+1<5, offset 2 (skill 4); next gives 3+2=5, so nothing
		  		// scrolls.
		  		if(listLength > 2){
		  		if(menuIndex > 2){
		  			if((menuIndex + scrollOffset) < listLength){scrollOffset++;menuIndex = 2;}
		  			else{menuIndex = 2;}
		  		}
		  		}else{
		  			if(menuIndex > listLength - 1){menuIndex = listLength - 1;}
		  		}
		  		animOffset = -120;
		  	}
	  	if(GameHost.keyUp){GameHost.clearKeyStates();

		  	}
	  	if(GameHost.keyDown){GameHost.clearKeyStates();

		  	}
	  	if(GameHost.keySelect){GameHost.clearKeyStates();
	  	// Read before the cost check so both cost branches build targetIndices with the same
	  	// count.
	  	targetCount = battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].targets;
	  	// costType 0 charges MP and costType 1 charges SP; a short balance sends the menu to state
	  	// 3 or 4 instead of targeting.
	  	if(battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].mode == 0){
	  		if(battle.getMp(partyIds[selectedIndex]) >= battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].cost){
	  		if(battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].kind == 0){
	  			menuState = 1;
	  			// Each entry starts at its own index and goes through findNextAvailable with
	  			// actorReady and enemyCount. If it equals an earlier entry it is bumped by one and
	  			// passed through again, so several targets cover different enemies.
	  			targetIndices = null;targetIndices = new int[targetCount];
	  			for(int a=0;a < targetIndices.length;a++){
	  				targetIndices[a] = a;
	  				targetIndices[a] = findNextAvailable(actorReady,targetIndices[a], enemyCount);
	  				for(int b=0;b < a;b++){
		  				if(targetIndices[a] == targetIndices[b]){
		  					targetIndices[a]++;
		  					targetIndices[a] = findNextAvailable(actorReady, targetIndices[a], enemyCount);
		  				}
	  				}
	  				}
	  		}else{
	  			// Ally targets are not filtered by actorReady; they simply take positions
	  			// 0..targetCount-1.
	  			menuState = 2;targetIndices = null;if(targetCount > unitCount){targetCount = unitCount;}
	  			targetIndices = new int[targetCount];
	  			for(int a=0;a < targetIndices.length;a++){targetIndices[a] = a;}
	  		}
	  		battleMode = 0;
	  		}else{
	  			menuState = 3;
	  			battleMode = 0;
	  		}
	  	}else if(battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].mode == 1){
	  		if(battle.getRage(partyIds[selectedIndex]) < battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].cost){
	  			menuState = 4;
	  		}else{
	  			if(battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].kind == 0){
	  			menuState = 1;
	  			targetIndices = null;targetIndices = new int[targetCount];
	  			for(int a=0;a < targetIndices.length;a++){
	  				targetIndices[a] = a;
	  				targetIndices[a] = findNextAvailable(actorReady,targetIndices[a], enemyCount);
	  				for(int b=0;b < a;b++){
		  				if(targetIndices[a] == targetIndices[b]){
		  					targetIndices[a]++;
		  					targetIndices[a] = findNextAvailable(actorReady, targetIndices[a], enemyCount);
		  				}
	  				}
	  				}
	  			}else{
	  			menuState = 2;targetIndices = null;if(targetCount > unitCount){targetCount = unitCount;}
	  			targetIndices = new int[targetCount];
	  			for(int a=0;a < targetIndices.length;a++){targetIndices[a] = a;}
	  		}
	  		}
	  		battleMode = 0;
	  	}
	  	}
	  	// Leaves the skill list through enterState(1) with the cursor reset; the return skips the
	  	// rest of this frame.
	  	if(GameHost.keyBack){
	  		GameHost.clearKeyStates();
	  		menuIndex = 0;
	  		enterState(1);

	  		return;
	  	}
	  	break;
	  		case 1:
	  			// A shorthand for this; the targeting code below reads fields through it.
	  			TransitionTask t = this;
	  			switch(battleMode){
	  				case 0:
	  				// Every target steps back together and is passed through findPrevAvailable.
	  				// Any entry that lands on an earlier one steps again, so a group keeps its
	  				// spacing instead of merging.
	  				if(GameHost.keyLeft){GameHost.clearKeyStates();
					  	for(int a=0;a < t.targetIndices.length;a++){
						  	t.targetIndices[a]--;
						  	t.targetIndices[a] = t.findPrevAvailable(t.actorReady,t.targetIndices[a], t.enemyCount);
						  	for(int b=0;b < a;b++){
								if(t.targetIndices[a] == t.targetIndices[b]){
									t.targetIndices[a]--;
									t.targetIndices[a] = t.findPrevAvailable(t.actorReady, t.targetIndices[a], t.enemyCount);
								}
						  	}
					  	}
  					}
  					if(GameHost.keyRight){GameHost.clearKeyStates();
					  	for(int a=0;a < t.targetIndices.length;a++){
						  	t.targetIndices[a]++;
						  	t.targetIndices[a] = t.findNextAvailable(t.actorReady,t.targetIndices[a], t.enemyCount);
						  	for(int b=0;b < a;b++){
								if(t.targetIndices[a] == t.targetIndices[b]){
									t.targetIndices[a]++;
									t.targetIndices[a] = t.findNextAvailable(t.actorReady, t.targetIndices[a], t.enemyCount);
								}
						  	}
					  	}
  					}
  					// Confirms the targets. The banner animation restarts with the skill name, and
  					// the cast begins at step 0 of battleMode 1.
  					if(GameHost.keySelect || GameHost.keyFire){GameHost.clearKeyStates();
  						applyStatusDelta();
  						autoPlay = true;
  						bannerAnimation.playing = true;
						bannerAnimation.setAnimation(0);
						animFrame = 0;
						bannerIndex = selectedIndex;
						message = battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].displayName;
  						battleMode = 1;
  						attackCount = 0;
  					}
  					// Goes back to the skill list with the same skill still highlighted; the
  					// targets are rebuilt on the next confirm.
  					if(GameHost.keyBack){GameHost.clearKeyStates();
				   	  	menuState = 0;
				   	  	battleMode = 0;
				   	  	menuCursor = 0;
				   	  	return;
				   	  	}
		  					break;
	  				case 1:
	  					switch(attackCount){
	  						case 0:
	  							// The caster plays action 2 and resetEffect starts its cast effect
	  							// only once autoPlay is false again.
	  							if(autoPlay == false){
	  								enemies[selectedIndex].setAction(2);
	  								enemies[selectedIndex].invincible = false;
	  								resetEffect(8,partyIds[selectedIndex]);
	  								battleMode = 1;
	  								attackCount = 1;
	  							}
		  					break;
	  						case 1:
	  							// When the cast pose ends, the caster's pose follows its HP. At 0
	  							// or below it shows the fallen pose and loses its turn slot. At or
	  							// below 30 percent (maxHp 200 gives 60) it shows action 3,
	  							// otherwise idle.
	  							if(enemies[selectedIndex].sprite.finished){
	  								if(battle.getHp(partyIds[selectedIndex]) <= 0){
	  									enemies[selectedIndex].setAction(4);
	  									unitAlive[selectedIndex] = false;
	  								}else if(battle.getHp(partyIds[selectedIndex]) <= battle.getMaxHp(partyIds[selectedIndex])*3/10){enemies[selectedIndex].setAction(3);}else{enemies[selectedIndex].setAction(0);}
	  								if(battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].targets > 1){battleOver = true;}
	  								// Five-target skills are drawn at fixed screen points; the
	  								// others get one effect on each target's own position.
	  								if(battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].targets == 5){//Five-target skills play their effect at fixed positions
	  									if(message.equals("\u51e4\u51f0\u91cd\u751f")){for(int a=0;a < targetIndices.length;a++){spawnEffect(targetIndices[a], 3, battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusA,battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusB, effectPositions[0][0],effectPositions[0][1],false);}
				   	  					}else{
				   	  	  				spawnEffect(0, 3, battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusA,battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusB, hitPositions[0][0],hitPositions[0][1],false);
				   	  	  				stateTimer = 0;
				   	  	  				attackCount = 2;}
	  								}else{
	  									for(int a=0;a < targetIndices.length;a++){
	  										spawnEffect(targetIndices[a], 3, battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusA,battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusB, actors[targetIndices[a]].posX,actors[targetIndices[a]].posY,false);
	  									}
	  								}
	  								// The three named skills stay in the cast for further releases
	  								// through step 3. Every other skill goes straight to waiting
	  								// for the effect, unless the staged step was set just above.
	  								if(message.equals("\u51e4\u51f0\u91cd\u751f") || message.equals("\u7075\u77f3\u975e\u7389") || message.equals("\u7384\u51b0\u5492")){actionCounter = 0;attackCount = 3;}else if(attackCount != 2){stateTimer = 0;attackCount = 0;
	  								battleMode = 2;}
	  							}
	  							//falls through to release the effect on the targets
	  						case 3:
	  							if(enemies[selectedIndex].sprite.finished){
	  								for(int a=0;a < targetIndices.length;a++){spawnEffect(targetIndices[a], 3, battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusA,battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusB, actors[targetIndices[a]].posX,actors[targetIndices[a]].posY,false);}
	  								// Only the member at position 0 gets the fourth release for
	  								// the three named skills.
	  								if((message.equals("\u51e4\u51f0\u91cd\u751f") || message.equals("\u7075\u77f3\u975e\u7389") || message.equals("\u7384\u51b0\u5492")) && selectedIndex == 0){attackCount = 4;}else{stateTimer = 0;battleMode = 2;attackCount = 0;}
	  							}
		  					break;
	  						case 2:
	  							// Frames 2, 4, 6 and 8 spawn the effect at hitPositions 1 to 4;
	  							// from frame 10 the last point is used and the cast moves on.
	  							stateTimer++;
	  							if(stateTimer == 2){
	  								spawnEffect(0, 3, battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusA,battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusB, hitPositions[1][0],hitPositions[1][1],false);
	  							}else if(stateTimer == 4){
	  								spawnEffect(0, 3, battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusA,battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusB, hitPositions[2][0],hitPositions[2][1],false);
	  							}else if(stateTimer == 6){
	  								spawnEffect(0, 3, battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusA,battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusB, hitPositions[3][0],hitPositions[3][1],false);
	  							}else if(stateTimer == 8){
	  								spawnEffect(0, 3, battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusA,battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusB, hitPositions[4][0],hitPositions[4][1],false);
	  							}else if(stateTimer >= 10){
	  								spawnEffect(0, 3, battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusA,battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusB, hitPositions[5][0],hitPositions[5][1],false);
	  								attackCount = 0;
	  								battleMode = 2;
	  								stateTimer = 0;
	  							}
		  					break;
	  						case 4:
	  							// Last release on every target before waiting for the effect
	  							// animation.
	  							if(enemies[selectedIndex].sprite.finished){
	  								for(int a=0;a < targetIndices.length;a++){spawnEffect(targetIndices[a], 3, battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusA,battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusB, actors[targetIndices[a]].posX,actors[targetIndices[a]].posY,false);}
	  								stateTimer = 0;
	  								attackCount = 0;
	  								battleMode = 2;
	  							}
		  					break;
	  					}
	  					break;
	  				case 2:
	  					// Waits until the skill's effect animation is done. Then each target plays
	  					// its hurt action with effect 10 one pixel lower, and multi-target skills
	  					// set the shake flags (the camera shake only for SP skills).
	  					if(isAnimationDone(battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusA,battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusB)){
	  						for(int a=0;a < targetIndices.length;a++){
	  						actors[targetIndices[a]].setAction(2);
	  						spawnEffect(targetIndices[a], 5, 10, 0, actors[targetIndices[a]].posX, actors[targetIndices[a]].posY + 1,false);
	  						}
	  						if(battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].targets > 1){if(battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].mode == 1){shakeActive = true;}attackPending = true;critFlag=true;actionTimer = 0;}
	  						hitResult = rollOutcome(0,battle.getLuck(partyIds[selectedIndex]));
	  						battleMode = 3;
	  					}
		  					break;
	  				case 3:
	  					// b counts enemies still ready. Target entries at a position of b or
	  					// higher are skipped, so with 2 enemies left a 3-target skill hits only
	  					// its first two entries.
	  					int b = 0;
	  					for(int a=0;a < actorReady.length;a++){if(actorReady[a])b++;}
	  					for(int a=0;a < targetCount;a++){
	  						if(a >= b)continue;//Do not apply if there is no such person
	  						actors[targetIndices[a]].posX = basePositions[targetIndices[a]][0] - 5;
	  						// Damage is c times (100 + caster hp) times power, divided by 100
	  						// twice; for example c=50, hp=20, power=150 gives 90 before defence.
	  						// d, the target's magic, is the defence passed to subtractClamped;
	  						// statusType 4 lowers it by statusValue percent.
	  						int c = GfxUtil.randomInt(battle.getMinAttack(partyIds[selectedIndex]), battle.getMaxAttack(partyIds[selectedIndex]));
	  						int d = 0;
	  						if(battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].status == 4){d = enemyStats[targetIndices[a]].defence*(100 - battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].rate)/100;}else{d = enemyStats[targetIndices[a]].defence;}
	  						actors[targetIndices[a]].state = subtractClamped(c*(100 + enemies[selectedIndex].hp)*battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].value/100/100,d);
	  						// Status types 1 to 3 each pass the matching resistance and 1000 to
	  						// RandomUtil.chance. When it returns false, the status lands: old
	  						// status cleared, statusValue stored in attack, speed or level, and
	  						// effect 12 played.
	  						if(battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].status == 1){
	  							if(!GfxUtil.chance(enemyStats[targetIndices[a]].defence2[0],1000)){clearEnemyStatus(targetIndices[a]);actors[targetIndices[a]].attack = battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].rate;spawnEffect(targetIndices[a], 4, 12, 2, actors[targetIndices[a]].posX, actors[targetIndices[a]].posY + 1,false);}
	  						}else if(battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].status == 2){
	  							// Defence is set to 30 percent of this hit's damage (60 gives 18),
	  							// taken before any doubling below.
	  							if(!GfxUtil.chance(enemyStats[targetIndices[a]].defence2[1],1000)){clearEnemyStatus(targetIndices[a]);actors[targetIndices[a]].speed = battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].rate;actors[targetIndices[a]].defense = actors[targetIndices[a]].state*30/100;spawnEffect(targetIndices[a], 4, 12, 1, actors[targetIndices[a]].posX, actors[targetIndices[a]].posY + 1,false);}
	  						}else if(battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].status == 3){
	  							if(!GfxUtil.chance(enemyStats[targetIndices[a]].defence2[2],1000)){clearEnemyStatus(targetIndices[a]);actors[targetIndices[a]].level = battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].rate;spawnEffect(targetIndices[a], 4, 12, 0, actors[targetIndices[a]].posX, actors[targetIndices[a]].posY + 1,false);}
	  						}
	  						// Outcome 1 cancels the damage and 2 doubles it after the status step,
	  						// so a zero hit still shows "0".
	  						if(hitResult == 1){actors[targetIndices[a]].state = 0;}else if(hitResult == 2){attackPending = true;shakeActive = true;critFlag=true;actionTimer = 0;actors[targetIndices[a]].state+=actors[targetIndices[a]].state;}
	  						// The final number comes off the target's HP and floats 50 pixels
	  						// above it, and hitResult is passed along for its display.
	  						enemyStats[targetIndices[a]].maxHp = subtractClamped(enemyStats[targetIndices[a]].maxHp, actors[targetIndices[a]].state);
	  						addMenuItem(actors[targetIndices[a]].state + "", hitResult, actors[targetIndices[a]].posX, actors[targetIndices[a]].posY - 50);
	  					}
	  					// Any visible target whose hurt action has already finished goes back to
	  					// idle; hidden or idle targets are left alone.
	  					for(int a=0;a < targetCount;a++){
	  						if(actors[targetIndices[a]].actionId == 0 || actors[targetIndices[a]].active == false)continue;
	  						if(actors[targetIndices[a]].sprite.finished){
	  						actors[targetIndices[a]].setAction(0);
	  					}
	  					}
	  					battleMode = 4;
		  					break;
	  				case 4:
	  					// pend stays 0 only when every visible target's hurt animation has
	  					// finished. Until then this mode repeats each frame and positions are not
	  					// restored.
	  					int pend = 0;
	  					for(int a=0;a < targetCount;a++){
	  						if(actors[targetIndices[a]].actionId == 0 || actors[targetIndices[a]].active == false)continue;
	  						if(actors[targetIndices[a]].sprite.finished){
	  						actors[targetIndices[a]].setAction(0);
	  						}else{pend = 1;}
	  					}
	  					if(pend == 0){
	  						for(int a=0;a < targetCount;a++){
	  							actors[targetIndices[a]].posX = basePositions[targetIndices[a]][0];
	  						}
	  						for(int a=0;a < targetCount;a++){
	  					   	// While game.cgIndex is 5 a target at 0 HP is raised back to 1, so it
	  					   	// cannot fall.
	  					   	if(enemyStats[targetIndices[a]].maxHp <= 0 && game.cgIndex == 5){enemyStats[targetIndices[a]].maxHp = 1;}
		  					   	// A fallen target plays effect 7, is hidden and leaves actorReady,
		  					   	// so later targeting and ready counts skip it.
		  					   	if(enemyStats[targetIndices[a]].maxHp <= 0){
		  					   		clearEnemyStatus(targetIndices[a]);
		  					   	spawnEffect(targetIndices[a], 2, 7, 0, actors[targetIndices[a]].posX, actors[targetIndices[a]].posY,false);
		  					   	actors[targetIndices[a]].active = false;
		  					   	actorReady[targetIndices[a]] = false;
		  					   	}
	  					   }
	  					stateTimer = 0;
	  					battleMode = 5;
	  					}
		  					break;
	  				case 5:
	  					// Marks this member as done for the turn, hands control to advanceTurn and
	  					// reopens the skill list for the next member.
	  					unitAlive[selectedIndex] = false;
	  					advanceTurn(selectedIndex, true);
	  			  	    menuState = 0;
	  			  	    battleMode = 0;
		  					break;
	  			}

	  		break;
	  		case 2:handleMoveInput();break;
	  		case 3:
	  			// Up and Down are consumed without effect; confirming goes back to the skill list.
	  			if(GameHost.keyUp){GameHost.clearKeyStates();
			  	}if(GameHost.keyDown){GameHost.clearKeyStates();
			  	}if(GameHost.keySelect || GameHost.keyFire){GameHost.clearKeyStates();
			  		menuState = 0;
			  		battleMode = 0;
			  		return;
			  	}
	  		break;
	  		case 4:
	  			// Same acknowledgement for a skill short on SP; confirming returns to the skill
	  			// list.
	  			if(GameHost.keyUp){GameHost.clearKeyStates();
			  	}if(GameHost.keyDown){GameHost.clearKeyStates();
			  	}if(GameHost.keySelect || GameHost.keyFire){GameHost.clearKeyStates();
			  		menuState = 0;
			  		battleMode = 0;
			  	}
	  		break;
	  	}
	}

/*
 * Runs a turn-based battle one frame at a time, as small state machines that advance one step per
 * call and wait on animation effects between steps. runAttackPhase steps through an enemy skill
 * (pick targets, play effects, apply damage and statuses, set poses). handleMoveInput plays a
 * party skill the player aims, and handleMenuInput runs the item menu and applies the chosen item.
 * runCounterPhase clears out every living enemy. All of them share battleMode or menuState,
 * stateTimer, targetIndices/targetCount and hitResult. The `enemies` array holds the party-side
 * actors: it is indexed in step with partyIds, unitAlive and heroPositions, up to unitCount.
 */
    /**
     * Enemy skill sequence for enemy activeIndex using its skill slot actorIdx, advanced one
     * battleMode step per call: 0 pick targets and spawn effects, 1 wait and roll the hit outcome,
     * 2 apply damage, statuses and gauges, 3 hold three frames then set poses, 4 wait for hit
     * animations and reset to idle.
     */
    private void runAttackPhase(int actorIdx) {
        switch (battleMode) {
            case 0:
                Skill skill = new Skill(enemyStats[activeIndex].skills[actorIdx], 0);
                // The skill may name more targets than there are party units, so the count is
                // capped at unitCount.
                targetCount = skill.targets;
                if (targetCount > unitCount) {
                    targetCount = unitCount;
                }
                if (skill.kind == 0) {
                    targetIndices = null;
                    targetIndices = new int[targetCount];
                    for (int n = 0; n < targetIndices.length; n++) {
                        // A random unit is moved to an available one by findNextAvailable over
                        // unitAlive; if it matches an earlier pick it is bumped by one and
                        // searched again.
                        targetIndices[n] = GfxUtil.randomInt(0, unitCount - 1);
                        targetIndices[n] = findNextAvailable(unitAlive, targetIndices[n], unitCount);
                        for (int q = 0; q < n; q++) {
                            if (targetIndices[n] == targetIndices[q]) {
                                targetIndices[n]++;
                                targetIndices[n] = findNextAvailable(unitAlive, targetIndices[n], unitCount);
                            }
                        }
                    }
                    // With three or more targets the effect is drawn as a fixed 3 by 3 grid rather
                    // than on each unit: x is 40, 110, 180 and y is 100, 170, 240, so r=2, q=1
                    // spawns at (180, 170).
                    if (targetCount >= 3) {
                        for (int r = 0; r < 3; r++) {
                            for (int q = 0; q < 3; q++) {
                                spawnEffect(0, 3, skill.bonusA, skill.bonusB, 40 + r * 70, 100 + q * 70, false);
                            }
                        }
                    } else {
                        for (int n = 0; n < targetIndices.length; n++) {
                            spawnEffect(targetIndices[n], 3, skill.bonusA, skill.bonusB, enemies[targetIndices[n]].posX, enemies[targetIndices[n]].posY, false);
                        }
                    }
                    if (targetCount > 1) {
                        battleOver = true;
                    }
                }
                battleMode = 1;
                break;
            case 1:
                skill = new Skill(enemyStats[activeIndex].skills[actorIdx], 0);
                // Waits until no effect with the skill's animation id and step is still active.
                if (isAnimationDone(skill.bonusA, skill.bonusB)) {
                    battleMode = 2;
                    if (targetCount > 1) {
                        attackPending = true;
                        critFlag = true;
                        actionTimer = 0;
                    }
                    // The result is kept in hitResult for step 2: 1 turns every target's damage to
                    // zero and 2 doubles it and starts the shake.
                    int enemyHit = rollOutcome(0, enemyStats[activeIndex].speed);
                    hitResult = enemyHit;
                }
                break;
            case 2:
                skill = new Skill(enemyStats[activeIndex].skills[actorIdx], 0);
                // Each target is put in its hit pose (action 7), given a hit effect, and nudged 5
                // px right of its base position until step 3 puts it back.
                for (int n = 0; n < targetCount; n++) {
                    enemies[targetIndices[n]].setAction(7);
                    spawnEffect(targetIndices[n], 5, 10, 1, enemies[targetIndices[n]].posX, enemies[targetIndices[n]].posY + 1, true);
                    enemies[targetIndices[n]].posX = heroPositions[targetIndices[n]][0] + 5;
                    int baseEnemy = enemyStats[activeIndex].attack;
                    int heroDef;
                    // Category 4 pierces the target's guard by skill.power percent: guard 40 with
                    // power 25 gives 40 * 75 / 100 = 30.
                    if (skill.status == 4) {
                        heroDef = (getAttackPower(partyIds[targetIndices[n]]) + enemies[targetIndices[n]].maxHp) * (100 - skill.rate) / 100;
                    } else {
                        heroDef = getAttackPower(partyIds[targetIndices[n]]) + enemies[targetIndices[n]].maxHp;
                    }
                    // Categories 1 to 3 try to inflict a status: only when the unit lacks effect 6
                    // and GfxUtil.chance with that unit's roll (slots 0, 1, 2) out of 1000 comes
                    // out false, then the matching field is set to skill.power.
                    if (skill.status == 1) {
                        if (!findEffect(6, partyIds[targetIndices[n]]) && !GfxUtil.chance(
                                battle.getRoll(partyIds[targetIndices[n]], 0), 1000)) {
                            resetUnitTimers(targetIndices[n]);
                            enemies[targetIndices[n]].attack = skill.rate;
                            spawnEffect(targetIndices[n], 4, 12, 2, enemies[targetIndices[n]].posX, enemies[targetIndices[n]].posY + 1, true);
                        }
                    } else if (skill.status == 2) {
                        if (!findEffect(6, partyIds[targetIndices[n]]) && !GfxUtil.chance(
                                battle.getRoll(partyIds[targetIndices[n]], 1), 1000)) {
                            resetUnitTimers(targetIndices[n]);
                            enemies[targetIndices[n]].speed = skill.rate;
                            // This reads state before it is overwritten with the new damage below,
                            // so it uses the value left from the unit's previous hit; moving this
                            // after the damage line would change the result.
                            enemies[targetIndices[n]].defense = enemies[targetIndices[n]].state * 30 / 100;
                            spawnEffect(targetIndices[n], 4, 12, 1, enemies[targetIndices[n]].posX, enemies[targetIndices[n]].posY + 1, true);
                        }
                    } else if (skill.status == 3) {
                        if (!findEffect(6, partyIds[targetIndices[n]]) && !GfxUtil.chance(
                                battle.getRoll(partyIds[targetIndices[n]], 2), 1000)) {
                            resetUnitTimers(targetIndices[n]);
                            enemies[targetIndices[n]].level = skill.rate;
                            spawnEffect(targetIndices[n], 4, 12, 0, enemies[targetIndices[n]].posX, enemies[targetIndices[n]].posY + 1, true);
                        }
                    }
                    // Raw damage is the enemy's defense field scaled by (100 + actor hp) percent
                    // and by the skill multiplier percent: 50 * 120 * 150 / 100 / 100 = 90, which
                    // is then passed with the target's guard to subtractClamped.
                    enemies[targetIndices[n]].state = subtractClamped(
                            baseEnemy * (100 + actors[activeIndex].hp) * skill.value / 100 / 100, heroDef);
                    // Effect 5 turns bonusPercent of the damage into energy for the target, capped
                    // at its max energy: 80 damage at 25 percent gives 20; this runs before the
                    // miss and crit adjustments below, so it uses the unadjusted damage.
                    if (findEffect(5, partyIds[targetIndices[n]])) {
                        int stolen = enemies[targetIndices[n]].state * bonusPercent / 100;
                        int newGauge = clampSum(battle.getMp(partyIds[targetIndices[n]]), stolen, battle.getMaxMp(partyIds[targetIndices[n]]));
                        battle.setMp(partyIds[targetIndices[n]], newGauge);
                        addMenuItem("" + stolen, 3, enemies[targetIndices[n]].posX, enemies[targetIndices[n]].posY - 60);
                    }
                    if (hitResult == 1) {
                        enemies[targetIndices[n]].state = 0;
                    } else if (hitResult == 2) {
                        attackPending = true;
                        shakeActive = true;
                        critFlag = true;
                        actionTimer = 0;
                        // A critical doubles the damage already stored in state, e.g. 45 becomes
                        // 90; a miss (1) shows and deals 0.
                        enemies[targetIndices[n]].state = enemies[targetIndices[n]].state + enemies[targetIndices[n]].state;
                    }
                    // The damage stays in state after this so it can be shown as the floating
                    // number below.
                    battle.setHp(partyIds[targetIndices[n]],
                            subtractClamped(battle.getHp(partyIds[targetIndices[n]]), enemies[targetIndices[n]].state));
                    // Taking a hit raises the charge gauge by 10, or by 20 with effect 7, capped
                    // at 100 through clampSum.
                    if (findEffect(7, partyIds[targetIndices[n]])) {
                        battle.setRage(partyIds[targetIndices[n]],
                                clampSum(battle.getRage(partyIds[targetIndices[n]]), 20, 100));
                    } else {
                        battle.setRage(partyIds[targetIndices[n]],
                                clampSum(battle.getRage(partyIds[targetIndices[n]]), 10, 100));
                    }
                    addMenuItem("" + enemies[targetIndices[n]].state, hitResult,
                            enemies[targetIndices[n]].posX, enemies[targetIndices[n]].posY - 50);
                }
                // Hit poses whose sprite has already finished go back to idle right away; the same
                // sweep repeats in the next two steps.
                for (int n = 0; n < unitCount; n++) {
                    if (enemies[n].actionId == 7) {
                        if (enemies[n].sprite.finished) {
                            enemies[n].setAction(0);
                        }
                    }
                }
                battleMode = 3;
                break;
            case 3:
                for (int n = 0; n < unitCount; n++) {
                    if (enemies[n].actionId == 7) {
                        if (enemies[n].sprite.finished) {
                            enemies[n].setAction(0);
                        }
                    }
                }
                stateTimer++;
                // stateTimer goes 1, 2, 3, so the hold lasts three calls before targets move back
                // and get their final pose.
                if (stateTimer > 2) {
                    for (int n = 0; n < targetCount; n++) {
                        enemies[targetIndices[n]].posX = heroPositions[targetIndices[n]][0];
                    }
                    for (int n = 0; n < targetCount; n++) {
                        // HP at or below zero puts the unit in the down pose and clears its
                        // unitAlive flag; HP at or below 30 percent of max gives the low pose,
                        // e.g. max 95 gives 95 * 3 / 10 = 28.
                        if (battle.getHp(partyIds[targetIndices[n]]) <= 0) {
                            enemies[targetIndices[n]].setAction(4);
                            unitAlive[targetIndices[n]] = false;
                        } else if (battle.getHp(partyIds[targetIndices[n]]) <=
                                battle.getMaxHp(partyIds[targetIndices[n]]) * 3 / 10) {
                            enemies[targetIndices[n]].setAction(3);
                        }
                    }
                    stateTimer = 0;
                    actorReady[activeIndex] = false;
                    battleMode = 4;
                }
                break;
            case 4:
                // Stays in this step while any hit pose is still running, then returns all three
                // counters to 0 so the next actor can start; it falls into default, which does
                // nothing.
                boolean stillActive = false;
                for (int n = 0; n < unitCount; n++) {
                    if (enemies[n].actionId == 7) {
                        if (enemies[n].sprite.finished) {
                            enemies[n].setAction(0);
                        } else {
                            stillActive = true;
                        }
                    }
                }
                if (!stillActive) {
                    actionPhase = 0;
                    menuState = 0;
                    battleMode = 0;
                }
            default:
                break;
        }
    }

    /**
     * With effect 3 the base attack is multiplied by 1 + bonusPercent / 100 in integer math, so 50
     * percent gives a factor of 1 and 100 percent gives 2.
     */
    private int getAttackPower(int heroId) {
        if (findEffect(3, heroId)) {
            return battle.getBaseAttack(heroId) * (1 + bonusPercent / 100);
        }
        return battle.getBaseAttack(heroId);
    }

    /**
     * With effect 4 the base defense is scaled by 100 + bonusPercent percent in integer math, so 30
     * percent gives 1.3 times the base.
     */
    private int getDefense(int heroId) {
        if (findEffect(4, heroId)) {
            return battle.getBaseDefense(heroId) * (100 + bonusPercent) / 100;
        }
        return battle.getBaseDefense(heroId);
    }

    /**
     * Party skill sequence for unit selectedIndex using skill row menuIndex + scrollOffset, one
     * battleMode step per call: 0 aim, 1 wait for the banner, 2 caster pose and target effects, 3
     * wait for them, 4 apply the skill kind, 5 hold three frames, 6 end the unit's turn.
     */
    private void handleMoveInput() {
        switch (battleMode) {
            case 0:
                // Up and down shift every target together and wrap, so with unitCount 3 index 0
                // moves to 2 and index 2 moves to 0.
                if (GameHost.keyUp) {
                    GameHost.clearKeyStates();
                    for (int n = 0; n < targetIndices.length; n++) {
                        targetIndices[n]--;
                        if (targetIndices[n] < 0) {
                            targetIndices[n] = unitCount - 1;
                        }
                    }
                }
                if (GameHost.keyDown) {
                    GameHost.clearKeyStates();
                    for (int n = 0; n < targetIndices.length; n++) {
                        targetIndices[n]++;
                        if (targetIndices[n] > unitCount - 1) {
                            targetIndices[n] = 0;
                        }
                    }
                }
                // Confirming applies the status change, starts the skill-name banner with the
                // skill's name in message, and sets autoPlay, which step 1 waits on.
                if (GameHost.keySelect || GameHost.keyFire) {
                    GameHost.clearKeyStates();
                    applyStatusDelta();
                    autoPlay = true;
                    bannerAnimation.playing = true;
                    bannerAnimation.setAnimation(0);
                    animFrame = 0;
                    bannerIndex = selectedIndex;
                    message = battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].displayName;
                    battleMode = 1;
                }
                // Cancel returns to the skill menu (menuState 0) and resets the cursor without
                // spending the turn.
                if (GameHost.keyBack) {
                    GameHost.clearKeyStates();
                    menuState = 0;
                    battleMode = 0;
                    menuCursor = 0;
                    return;
                }
                break;
            case 1:
                // Nothing happens until autoPlay is false again; then the caster gets its casting
                // effect and pose, loses invincible, and effect 8 is reset for its party id.
                if (!autoPlay) {
                    spawnEffect(selectedIndex, 5, 13, 0, enemies[selectedIndex].posX, enemies[selectedIndex].posY, true);
                    enemies[selectedIndex].setAction(2);
                    enemies[selectedIndex].invincible = false;
                    resetEffect(8, partyIds[selectedIndex]);
                    battleMode = 2;
                }
                break;
            case 2:
                // Once the casting pose finishes, the caster takes the pose that matches its HP
                // (down, low at 30 percent or less, or idle).
                if (enemies[selectedIndex].sprite.finished) {
                    if (battle.getHp(partyIds[selectedIndex]) <= 0) {
                        enemies[selectedIndex].setAction(4);
                        unitAlive[selectedIndex] = false;
                    } else if (battle.getHp(partyIds[selectedIndex]) <=
                            battle.getMaxHp(partyIds[selectedIndex]) * 3 / 10) {
                        enemies[selectedIndex].setAction(3);
                    } else {
                        enemies[selectedIndex].setAction(0);
                    }
                    for (int n = 0; n < targetIndices.length; n++) {
                        spawnEffect(targetIndices[n], 5,
                                battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusA,
                                battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusB,
                                enemies[targetIndices[n]].posX, enemies[targetIndices[n]].posY, true);
                    }
                    battleMode = 3;
                }
                break;
            case 3:
                if (isAnimationDone(battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusA,
                        battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].bonusB)) {
                    battleMode = 4;
                }
                break;
            case 4:
                int skillKind;
                // Kind 1 heals only targets not in the down pose (action 4); kind 4 runs the same
                // heal with no such check, so it also reaches downed units.
                if ((skillKind = battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].kind) == 1) {
                    for (int n = 0; n < targetCount; n++) {
                        if (enemies[targetIndices[n]].actionId != 4) {
                            hitResult = 3;
                            // New HP is current HP plus multiplier percent of max HP, capped at
                            // max through clampSum, and state keeps the gain for display: HP 30 of
                            // 100 with multiplier 50 gives 80 and shows 50.
                            int curHp = clampSum(battle.getHp(partyIds[targetIndices[n]]), battle.getMaxHp(partyIds[targetIndices[n]]) *
                                    battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].value / 100, battle.getMaxHp(partyIds[targetIndices[n]]));
                            enemies[targetIndices[n]].state = curHp - battle.getHp(partyIds[targetIndices[n]]);
                            battle.setHp(partyIds[targetIndices[n]], curHp);
                            if (battle.getHp(partyIds[targetIndices[n]]) > battle.getMaxHp(partyIds[targetIndices[n]]) * 3 / 10) {
                                enemies[targetIndices[n]].setAction(0);
                            } else if (battle.getHp(partyIds[targetIndices[n]]) <=
                                    battle.getMaxHp(partyIds[targetIndices[n]]) * 3 / 10 && battle.getHp(partyIds[targetIndices[n]]) > 0) {
                                enemies[targetIndices[n]].setAction(3);
                            }
                            addMenuItem("" + enemies[targetIndices[n]].state, hitResult,
                                    enemies[targetIndices[n]].posX, enemies[targetIndices[n]].posY - 50);
                        }
                    }
                } else if (skillKind == 2) {
                    // Kinds 2 and 5 use the loop index itself, so they reach units 0 to
                    // targetCount - 1 rather than the entries of targetIndices; kind 2 also sets
                    // hp to the skill multiplier.
                    for (int n = 0; n < targetCount; n++) {
                        resetUnitTimers(n);
                        enemies[n].hp = battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].value;
                    }
                } else if (skillKind == 3) {
                    // this kind has no effect here
                } else if (skillKind == 4) {
                    for (int n = 0; n < targetCount; n++) {
                        hitResult = 3;
                        int curHp = clampSum(battle.getHp(partyIds[targetIndices[n]]), battle.getMaxHp(partyIds[targetIndices[n]]) *
                                battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].value / 100, battle.getMaxHp(partyIds[targetIndices[n]]));
                        enemies[targetIndices[n]].state = curHp - battle.getHp(partyIds[targetIndices[n]]);
                        battle.setHp(partyIds[targetIndices[n]], curHp);
                        if (battle.getHp(partyIds[targetIndices[n]]) > battle.getMaxHp(partyIds[targetIndices[n]]) * 3 / 10) {
                            enemies[targetIndices[n]].setAction(0);
                        } else if (battle.getHp(partyIds[targetIndices[n]]) <=
                                battle.getMaxHp(partyIds[targetIndices[n]]) * 3 / 10 && battle.getHp(partyIds[targetIndices[n]]) > 0) {
                            enemies[targetIndices[n]].setAction(3);
                        }
                        addMenuItem("" + enemies[targetIndices[n]].state, hitResult,
                                enemies[targetIndices[n]].posX, enemies[targetIndices[n]].posY - 50);
                    }
                } else if (skillKind == 5) {
                    for (int n = 0; n < targetCount; n++) {
                        resetUnitTimers(n);
                    }
                }
                battleMode = 5;
                break;
            case 5:
                stateTimer++;
                // Three-call pause, as in runAttackPhase step 3, so the healing numbers stay on
                // screen before the turn ends.
                if (stateTimer > 2) {
                    stateTimer = 0;
                    battleMode = 6;
                }
                break;
            case 6:
                menuIndex = 0;
                subState = 0;
                actionPhase2 = 0;
                // Clearing the caster's flag and calling advanceTurn ends its turn; the counters
                // are reset so the next skill use starts at step 0 with the first row selected.
                unitAlive[selectedIndex] = false;
                advanceTurn(selectedIndex, true);
                menuState = 0;
                battleMode = 0;
            default:
                break;
        }
    }

    /**
     * Item menu driven by menuState: 0 scrolls the list, 1 picks a target and applies the item, 2
     * waits for the item effect and shows numbers, 3 consumes the item and ends the turn, 4 and 5
     * wait for confirmation.
     */
    private void handleMenuInput() {
        switch (menuState) {
            case 0:
                // Cancel leaves the item menu through enterState(1), and it is checked before the
                // null check so it works even with no list.
                if (GameHost.keyBack) {
                    GameHost.clearKeyStates();
                    menuState = 0;
                    scrollOffset = 0;
                    enterState(1);
                }
                if (petUnits == null) {
                    return;
                }
                // menuIndex is the visible row (0 to 2) and scrollOffset the first item shown; the
                // item used is always menuIndex + scrollOffset.
                if (GameHost.keyUp) {
                    GameHost.clearKeyStates();
                    menuIndex--;
                    if (menuIndex < 0) {
                        if (scrollOffset > 0) {
                            scrollOffset--;
                        }
                        menuIndex = 0;
                    }
                    // Each move resets animOffset to -120, which restarts the slide of the list.
                    animOffset = -120;
                }
                if (GameHost.keyDown) {
                    GameHost.clearKeyStates();
                    menuIndex++;
                    // With more than two items the list is a three-row window: with 5 items, Down
                    // from row 2 at offset 0 gives 3 + 0 < 5, so the offset becomes 1 and the row
                    // stays 2; at offset 2, 3 + 2 is not below 5, so nothing scrolls.
                    if (petUnits.length > 2) {
                        if (menuIndex > 2) {
                            if (menuIndex + scrollOffset < petUnits.length) {
                                scrollOffset++;
                                menuIndex = 2;
                            } else {
                                menuIndex = 2;
                            }
                        }
                    } else {
                        if (menuIndex > petUnits.length - 1) {
                            menuIndex = petUnits.length - 1;
                        }
                    }
                    animOffset = -120;
                }
                if (GameHost.keyLeft) {
                    GameHost.clearKeyStates();
                }
                if (GameHost.keyRight) {
                    GameHost.clearKeyStates();
                }
                if (GameHost.keySelect) {
                    GameHost.clearKeyStates();
                    // Items with effectType 10 cannot be chosen; any other type moves on to target
                    // selection with the cursor on unit 0.
                    if (petUnits[menuIndex + scrollOffset].category != 10) {
                        // While a target is picked, menuIndex + scrollOffset indexes the whole
                        // inventory.
                        scrollOffset = battle.database.indexOf(petUnits[menuIndex + scrollOffset].id) - menuIndex;
                        menuState = 1;
                        chargeLevel = 1;
                        menuCursor = 0;
                    }
                }
                break;
            case 1:
                if (GameHost.keyUp) {
                    GameHost.clearKeyStates();
                    // The target cursor wraps over the party units, like the aim keys in
                    // handleMoveInput.
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = unitCount - 1;
                    }
                }
                if (GameHost.keyDown) {
                    GameHost.clearKeyStates();
                    menuCursor++;
                    if (menuCursor > unitCount - 1) {
                        menuCursor = 0;
                    }
                }
                if (GameHost.keySelect || GameHost.keyFire) {
                    GameHost.clearKeyStates();
                    // effectType 3 is consumed at once and goes to state 4 only when autoBattle is
                    // set; otherwise state 5 shows a prompt and returns to target selection.
                    if (battle.database.items[menuIndex + scrollOffset].category == 3) {
                        if (autoBattle) {
                            battle.database.consumeItem(menuIndex + scrollOffset, 1);
                            menuState = 4;
                        } else {
                            menuState = 5;
                        }
                    } else if (battle.database.items[menuIndex + scrollOffset].category == 2) {
                        if (battle.database.items[menuIndex + scrollOffset].mode == 0) {
                            switch (battle.database.items[menuIndex + scrollOffset].statusType) {
                                case 1:
                                    enemies[menuCursor].attack = 0;
                                    break;
                                case 2:
                                    enemies[menuCursor].defense = 0;
                                    enemies[menuCursor].speed = 0;
                                    break;
                                case 3:
                                    enemies[menuCursor].level = 0;
                                    break;
                                case 4:
                                    resetUnitTimers(menuCursor);
                                default:
                                    break;
                            }
                            clearStatusIfIdle(menuCursor);
                            menuState = 3;
                        } else {
                            for (int n = 0; n < unitCount; n++) {
                                switch (battle.database.items[menuIndex + scrollOffset].statusType) {
                                    case 1:
                                        enemies[n].attack = 0;
                                        break;
                                    case 2:
                                        enemies[n].defense = 0;
                                        enemies[n].speed = 0;
                                        break;
                                    case 3:
                                        enemies[n].level = 0;
                                        break;
                                    case 4:
                                        resetUnitTimers(n);
                                    default:
                                        break;
                                }
                                clearStatusIfIdle(n);
                            }
                            menuState = 3;
                        }
                    } else {
                        if (battle.database.items[menuIndex + scrollOffset].mode == 0) {
                            hitResult = 3;
                            // Other items apply through applyActionEffect; on a unit with HP at
                            // zero or below only effectType 6 goes on to the effect step, others
                            // go to state 5 and keep the item.
                            applyActionEffect(menuCursor);
                            if (battle.getHp(partyIds[menuCursor]) > 0) {
                                spawnEffect(menuCursor, 5, 11, 0, enemies[menuCursor].posX, enemies[menuCursor].posY, true);
                                menuState = 2;
                            } else {
                                if (battle.database.items[menuIndex + scrollOffset].category != 6) {
                                    menuState = 5;
                                } else {
                                    spawnEffect(menuCursor, 5, 11, 0, enemies[menuCursor].posX, enemies[menuCursor].posY, true);
                                    menuState = 2;
                                }
                            }
                        } else {
                            // For a party-wide item every unit gets the effect, but the visual
                            // effect spawns only on units left with HP above zero.
                            for (int n = 0; n < unitCount; n++) {
                                hitResult = 3;
                                applyActionEffect(n);
                                if (battle.getHp(partyIds[n]) > 0) {
                                    spawnEffect(n, 5, 11, 0, enemies[n].posX, enemies[n].posY, true);
                                }
                            }
                            menuState = 2;
                        }
                    }
                }
                if (GameHost.keyBack) {
                    GameHost.clearKeyStates();
                    menuState = 0;
                    scrollOffset = listSlotOf(menuIndex + scrollOffset) - menuIndex;
                    menuCursor = 0;
                    return;
                }
                break;
            case 2:
                // Waits for the item effect (id 11, step 0) before showing the amount stored in
                // each living target's state.
                if (isAnimationDone(11, 0)) {
                    if (battle.database.items[menuIndex + scrollOffset].mode == 0) {
                        hitResult = 3;
                        if (battle.getHp(partyIds[menuCursor]) > 0) {
                            addMenuItem("" + enemies[menuCursor].state, hitResult,
                                    enemies[menuCursor].posX, enemies[menuCursor].posY - 50);
                        }
                    } else {
                        for (int n = 0; n < unitCount; n++) {
                            hitResult = 3;
                            if (battle.getHp(partyIds[n]) > 0) {
                                addMenuItem("" + enemies[n].state, hitResult,
                                        enemies[n].posX, enemies[n].posY - 50);
                            }
                        }
                    }
                    menuState = 3;
                }
                break;
            case 3:
                // A nonzero specialFlag leaves the user's unitAlive flag set; in every case one
                // item is consumed before advanceTurn.
                if (battle.database.items[menuIndex + scrollOffset].special == 0) {
                    unitAlive[selectedIndex] = false;
                }
                battle.database.consumeItem(menuIndex + scrollOffset, 1);
                advanceTurn(selectedIndex, true);
                break;
            case 4:
                if (GameHost.keySelect || GameHost.keyFire) {
                    GameHost.clearKeyStates();
                    // Confirming here switches the canvas to mode 47; until then the menu stays in
                    // this state.
                    GameHost.currentMode = 47;
                    return;
                } else {
                    return;
                }
            case 5:
                if (GameHost.keySelect || GameHost.keyFire) {
                    GameHost.clearKeyStates();
                    menuState = 1;
                    break;
                } else {
                    return;
                }
        }
    }

    private int listSlotOf(int slot) {
        int n = 0;
        for (int k = 0; k < slot; k++) {
            if (battle.database.items[k].category != 7) {
                n++;
            }
        }
        return n;
    }

    /**
     * Clears every enemy in steps held in menuIndex: 0 raises autoTurn, attackPending and
     * shakeActive; 1 waits until all three are false again; 2 waits for the defeat effect; 3
     * resets the step and ends the turn.
     */
    private void runCounterPhase() {
        switch (menuIndex) {
            case 0:
                autoTurn = true;
                attackPending = true;
                shakeActive = true;
                menuIndex = 1;
                break;
            case 1:
                if (!shakeActive && !attackPending && !autoTurn) {
                    // Only enemies with maxHp above zero are handled: their maxHp is set to 0,
                    // their status cleared, the actor hidden, and defeat effect 7 spawned at its
                    // position.
                    for (int n = 0; n < enemyStats.length; n++) {
                        if (enemyStats[n].maxHp > 0) {
                            enemyStats[n].maxHp = 0;
                            clearEnemyStatus(n);
                            actors[n].active = false;
                            spawnEffect(n, 2, 7, 0, actors[n].posX, actors[n].posY, false);
                        }
                    }
                    menuIndex = 2;
                }
                break;
            case 2:
                if (isAnimationDone(7, 0)) {
                    menuIndex = 3;
                }
                break;
            case 3:
                menuIndex = 0;
                advanceTurn(selectedIndex, true);
                break;
        }
    }

    // true once no effect with this id and step is still active
    private boolean isAnimationDone(int effectId, int step) {
        boolean stillActive = false;
        // An entry matches when gridCol equals the effect id and actionId equals the step; both
        // branches test active, so any matching active entry counts, whatever its type, and an
        // empty pool reports done.
        for (int n = 0; n < projectileCount; n++) {
            if (projectiles[n].gridCol == effectId && projectiles[n].actionId == step) {
                if (projectiles[n].type == 2 || projectiles[n].type == 5) {
                    if (projectiles[n].active) {
                        stillActive = true;
                        break;
                    }
                } else if (projectiles[n].active) {
                    stillActive = true;
                    break;
                }
            }
        }
        if (!stillActive) {
            return true;
        }
        return false;
    }


/*
 * Runs the turn logic of a battle: deciding whose turn comes next and animating, frame by frame,
 * the moves of the units held in actors and enemyStats. advanceTurn runs after a turn ends. It
 * ends the battle when every enemyStats entry has maxHp at or below zero. Otherwise it ticks buff
 * counters and per-turn damage for one party slot, then hands control to the next living party
 * unit or to the enemy phase by setting gameState. updateActorTurn is called once per frame while
 * that phase runs and moves through actionPhase, damageShown and attackPhase. The methods share
 * activeIndex, cursorIndex, actorReady, unitAlive and stateTimer, and only behave correctly when
 * each step reads the values the previous step left.
 */
    /**
     * Ends the turn of party slot index. It first checks for victory: when every enemyStats maxHp
     * is at or below 0, the party enters action 0 and gameState becomes 11. Otherwise, when
     * tickEffects is set, it counts down that slot's buffs and applies its per-turn damage. It
     * then sends control to a linked option, to the first living party slot, or, when none is
     * left, back to the actor round with gameState 8.
     */
    private void advanceTurn(int index, boolean tickEffects)
    {
        // Cleared first so the final block can tell whether any branch below picked a next unit.
        battleReady = false;
        int allDefeated = 1;
        for (int idx = 0; idx < enemyStats.length; idx++)
            if (enemyStats[idx].maxHp > 0)
                allDefeated = 0;

        if (allDefeated != 0)
        {
            menuIndex = 0;
            fadeActive = false;
            messageTimer0 = 0;
            messageWaiting = false;
            isRetreating = true;
            // Only living party members are set back to action 0; defeated ones keep their current
            // action.
            for (int idx = 0; idx < unitCount; idx++)
                if (battle.getHp(partyIds[idx]) > 0)
                    enemies[idx].setAction(0);
            gameState = 11;
            return;
        }
        if (tickEffects)
        {
            // Buffs are stored per party id, not per slot, so the id is looked up through
            // partyIds.
            int partyId = partyIds[index];
            TransitionTask li = this;
            if (skillEffects[partyId] != null)
                for (int slot = 0; slot < li.skillEffects[partyId].length; slot++)
                {
                    BuffEffect effect;
                    if ((effect = li.skillEffects[partyId][slot]).loaded)
                    {
                        // Each turn takes one from a positive amount, and the effect is unloaded
                        // once amount reaches 0; a loaded effect that already has amount 0 is
                        // unloaded without being decremented.
                        if (effect.amount > 0)
                            effect.amount--;
                        if (effect.amount <= 0)
                            effect.loaded = false;
                    }
                }

            // A positive speed on the party sprite turns on per-turn damage of tickDamage; state
            // keeps the amount so it can be shown.
            if (enemies[index].speed > 0)
            {
                hitResult = 0;
                enemies[index].state = enemies[index].defense;
                // subtractClamped is used so hp is set from the reduced value, and the zero test
                // below decides defeat.
                battle.setHp(partyIds[index], subtractClamped(battle.getHp(partyIds[index]), enemies[index].state));
                if (battle.getHp(partyIds[index]) <= 0)
                {
                    enemies[index].setAction(4);
                    unitAlive[index] = false;
                } else
                if (battle.getHp(partyIds[index]) <= battle.getMaxHp(partyIds[index]) * 3 / 10)
                    enemies[index].setAction(3);
                // Shows the tick damage 50 pixels above the sprite, with hitResult forced to 0
                // just above.
                addMenuItem((new StringBuffer()).append("").append(enemies[index].state).toString(), hitResult, enemies[index].posX, enemies[index].posY - 50);
            }
        }
        int found = 0;
        // Looks for an option entry tied to the party id of selectedIndex; negative entries are
        // skipped and the first match sets targetIndex.
        if (optionIndices != null)
        {
            for (int opt = 0; opt < optionIndices.length; opt++)
            {
                if (optionIndices[opt] < 0 || optionIndices[opt] != partyIds[selectedIndex])
                    continue;
                targetIndex = opt;
                found = 1;
                break;
            }

        }
        // A match whose petSprites entry is not frozen goes to state 15 instead of picking the
        // next unit.
        if (found != 0 && !petSprites[targetIndex].frozen)
        {
            enterState(15);
            return;
        }
        int slot = 0;
        // Stops at the first living party slot: a positive level on its sprite sends control to
        // gameState 12, otherwise that slot becomes selectedIndex and enterState(0) starts its
        // command input.
        do
        {
            if (slot >= unitAlive.length)
                break;
            if (!unitAlive[slot])
            {
                slot++;
                continue;
            }
            if (enemies[slot].level > 0)
            {
                battleReady = true;
                actionPhase2 = 0;
                gameState = 12;
            } else
            {
                battleReady = true;
                selectedIndex = slot;
                enterState(0);
            }
            break;
        } while (true);
        // No living slot was found, so counters are reset, the helper updates run, and actionPhase
        // 0 with gameState 8 starts the actor round.
        if (!battleReady)
        {
            menuIndex = 0;
            selectedIndex = 0;
            updateUnitTimers();
            updateCanAct();
            refreshPetSlots();
            updateAlive();
            actionPhase = 0;
            gameState = 8;
        }
    }

    /**
     * Runs one frame of the current actor's turn. Each branch either moves the actor, waits for an
     * animation, or applies damage and then sets the next actionPhase or damageShown. Actions end
     * the same way: the actor snaps back to basePositions, its actorReady flag clears, and the
     * timers reset to 0, so the next call in phase 0 picks the next ready actor.
     */
    private void updateActorTurn()
    {
        stateSwitch: switch (actionPhase)
        {
        case 0: // '\0'
            int found = 0;
            // Picks the lowest-indexed actor still flagged ready, so actors act in array order.
            for (int idx = 0; idx < actorReady.length; idx++)
                if (actorReady[idx])
                {
                    found = 1;
                    activeIndex = idx;
                    break;
                }

            // Every actor has acted: the round is reset, and if any party slot is still alive
            // while some actor has maxHp above 0, control goes to gameState 12 with the first
            // available slot selected.
            if (found == 0)
            {
                battleReady = true;
                menuIndex = 0;
                updateEnemyTimers();
                updateCanAct();
                updateAlive();
                int enemyAlive = 1;
                for (int idx = 0; idx < enemyStats.length; idx++)
                    if (enemyStats[idx].maxHp > 0)
                    {
                        enemyAlive = 0;
                        break;
                    }

                if (enemyAlive == 0)
                {
                    int partyAlive = 0;
                    for (int slot = 0; slot < unitAlive.length; slot++)
                        if (unitAlive[slot])
                        {
                            partyAlive = 1;
                            break;
                        }

                    if (partyAlive != 0)
                    {
                        selectedIndex = 0;
                        selectedIndex = findNextAvailable(unitAlive, 0, unitCount);
                        actionPhase2 = 0;
                        gameState = 12;
                        break;
                    }
                }
                // Reached when all actors are defeated or no party slot is alive; advanceTurn(0,
                // true) then performs the victory check or hands off the turn.
                menuIndex = 0;
                subState = 0;
                actionPhase2 = 0;
                advanceTurn(0, true);
                menuState = 0;
                battleMode = 0;
                return;
            }
            // The actor waits 11 frames before acting, since stateTimer must go above 10.
            stateTimer++;
            if (stateTimer > 10)
            {
                stateTimer = 0;
                // Per-turn damage happens before the actor acts; if it defeats the actor, the
                // actor is removed and skipped without acting.
                if (actors[activeIndex].speed > 0)
                {
                    hitResult = 0;
                    actors[activeIndex].state = actors[activeIndex].defense;
                    enemyStats[activeIndex].maxHp = subtractClamped(enemyStats[activeIndex].maxHp, actors[activeIndex].defense);
                    addMenuItem((new StringBuffer()).append("").append(actors[activeIndex].state).toString(), hitResult, actors[activeIndex].posX, actors[activeIndex].posY - 50);
                    if (enemyStats[activeIndex].maxHp <= 0)
                    {
                        clearEnemyStatus(activeIndex);
                        spawnEffect(activeIndex, 2, 7, 0, actors[activeIndex].posX, actors[activeIndex].posY, false);
                        actors[activeIndex].active = false;
                        actorReady[activeIndex] = false;
                        break;
                    }
                    actionPhase = 1;
                    break;
                }
                // A positive attack value makes the actor lose this turn: the flag clears and
                // phase 0 moves on to the next actor.
                if (actors[activeIndex].attack > 0)
                {
                    actorReady[activeIndex] = false;
                    break;
                }
                actionPhase = 1;
                break;
            }
            break;

        case 1: // '\001'
            int anyActive;
            // Actors with a positive level use a roll of 0 from randomInt(0, 5) to attack a party
            // slot and any other roll to strike another living actor.
            if (actors[activeIndex].level > 0)
            {
                int roll;
                if ((roll = GfxUtil.randomInt(0, 5)) == 0)
                {
                    anyActive = 0;
                    for (int idx = 0; idx < unitCount; idx++)
                        if (!enemies[idx].invincible)
                            anyActive = 1;

                    // Every party sprite is invincible, so the turn ends at once with the usual
                    // reset.
                    if (anyActive == 0)
                    {
                        actionPhase = 0;
                        actors[activeIndex].posX = basePositions[activeIndex][0];
                        actors[activeIndex].posY = basePositions[activeIndex][1];
                        actorReady[activeIndex] = false;
                        stateTimer = 0;
                        damageShown = 0;
                        attackPhase = 0;
                    } else
                    {
                        // The pick is only kept when that slot is alive and attackable; otherwise
                        // actionPhase stays 1 and a new roll happens next frame.
                        cursorIndex = GfxUtil.randomInt(0, unitCount - 1);
                        if (unitAlive[cursorIndex] && !enemies[cursorIndex].invincible)
                            actionPhase = 2;
                    }
                } else
                {
                    // Needs a target other than itself with maxHp above 0; a failed pick is
                    // retried on the next frame.
                    cursorIndex = GfxUtil.randomInt(0, enemyCount - 1);
                    if (enemyStats[cursorIndex].maxHp > 0 && cursorIndex != activeIndex)
                        actionPhase = 3;
                    int anyFlag = 0;
                    for (int idx = 0; idx < actors.length; idx++)
                        if (actors[idx].active)
                            anyFlag++;

                    // With one active actor left there is no other actor to hit, so its turn is
                    // dropped to avoid retrying without end.
                    if (anyFlag == 1)
                        actorReady[activeIndex] = false;
                }
            } else
            {
                int roll;
                if ((roll = GfxUtil.randomInt(0, 5)) == 0)
                {
                    // On a roll of 0, an actor with skills[0] set uses a skill: a coin flip picks
                    // runAttackPhase(0) or (1) when both skills are set. With no skill it falls
                    // back to a normal attack on a party slot.
                    if (enemyStats[activeIndex].skills[0] >= 0)
                        if (enemyStats[activeIndex].skills[1] >= 0)
                        {
                            int coin;
                            if ((coin = GfxUtil.randomInt(0, 1)) == 0)
                                actionPhase = 4;
                            else
                                actionPhase = 5;
                        } else
                        {
                            actionPhase = 4;
                        }
                    else
                    {
                        anyActive = 0;
                        for (int idx = 0; idx < unitCount; idx++)
                            if (!enemies[idx].invincible)
                                anyActive = 1;

                        if (anyActive == 0)
                        {
                            actionPhase = 0;
                            actors[activeIndex].posX = basePositions[activeIndex][0];
                            actors[activeIndex].posY = basePositions[activeIndex][1];
                            actorReady[activeIndex] = false;
                            stateTimer = 0;
                            damageShown = 0;
                            attackPhase = 0;
                        } else
                        {
                            cursorIndex = GfxUtil.randomInt(0, unitCount - 1);
                            if (unitAlive[cursorIndex] && !enemies[cursorIndex].invincible)
                            {
                                actionPhase = 2;
                                damageShown = 0;
                            }
                        }
                    }
                } else
                {
                    anyActive = 0;
                    for (int idx = 0; idx < unitCount; idx++)
                        if (!enemies[idx].invincible)
                            anyActive = 1;

                    if (anyActive == 0)
                    {
                        actionPhase = 0;
                        actors[activeIndex].posX = basePositions[activeIndex][0];
                        actors[activeIndex].posY = basePositions[activeIndex][1];
                        actorReady[activeIndex] = false;
                        stateTimer = 0;
                        damageShown = 0;
                        attackPhase = 0;
                    } else
                    {
                        cursorIndex = GfxUtil.randomInt(0, unitCount - 1);
                        if (unitAlive[cursorIndex] && !enemies[cursorIndex].invincible)
                            actionPhase = 2;
                    }
                }
            }
            // damageShown is reset on every exit so the phase chosen here starts at its first
            // sub-step.
            damageShown = 0;
            return;

        case 2: // '\002'
            switch (damageShown)
            {
            case 0: // '\0'
                boolean moved = false;
                boolean reached = false;
                // The approach point is 20 px right of the actor's base, and each frame moves a
                // fifth of the gap; for example hero x 170 and base x 30 give cx 50 and stepX 24.
                int cx = basePositions[activeIndex][0] + 20;
                int cy = basePositions[activeIndex][1] + 1;
                int stepX = (heroPositions[cursorIndex][0] - cx) / 5;
                int stepY = Math.abs(heroPositions[cursorIndex][1] - cy) / 5;
                // Horizontal movement stops 40 px short of the target sprite, and vertical
                // movement stops inside a band of about one step around it; both must hold before
                // the strike starts.
                if (actors[activeIndex].posX + 40 < enemies[cursorIndex].posX)
                    actors[activeIndex].posX += stepX;
                else
                    moved = true;
                if (actors[activeIndex].posY + 1 > enemies[cursorIndex].posY + stepY)
                    actors[activeIndex].posY -= stepY;
                else
                if (actors[activeIndex].posY + 5 < enemies[cursorIndex].posY - stepY)
                    actors[activeIndex].posY += stepY;
                else
                    reached = true;
                if (moved && reached)
                {
                    actors[activeIndex].setAction(0);
                    damageShown = 1;
                    // A random offset is drawn here so each attack sets its own charge threshold
                    // for interception.
                    approachOffset = GfxUtil.randomInt(0, 10);
                }
                break;

            case 1: // '\001'
                // No interception happens when the target has no battle unit, its charge is not
                // above 20 + approachOffset, or its pet cell is frozen; damageShown 5 then strikes
                // the party member directly.
                if (battle.pets[partyIds[cursorIndex]] == null || battle.pets[partyIds[cursorIndex]].maxEnergy <= 20 + approachOffset || petSprites[cursorCells[partyIds[cursorIndex]]].frozen)
                {
                    damageShown = 5;
                    break;
                }
                int cell = cursorCells[partyIds[cursorIndex]];
                int cursor = cursorIndex;
                switch (attackPhase)
                {
                case 0: // '\0'
                    // Shows the intercept effect at the pet sprite and starts the prompt timer.
                    spawnEffect(cursorIndex, 7, 0, 0, petSprites[cell].posX, petSprites[cell].posY, true);
                    stateTimer = 0;
                    attackPhase = 1;
                    break;

                case 1: // '\001'
                    stateTimer++;
                    cancelled = true;
                    // Pressing select in time accepts the interception; after more than 10 frames
                    // without it, attackPhase 4 lets the attack go to the party member.
                    if (GameHost.keySelect)
                    {
                        GameHost.clearKeyStates();
                        attackPhase = 2;
                        cancelled = false;
                    }
                    if (stateTimer > 10)
                    {
                        attackPhase = 4;
                        cancelled = false;
                    }
                    break;

                case 2: // '\002'
                    // The pet takes the hit in place of its owner: its effect sprite is moved to
                    // the owner's spot and the owner steps 30 px right. damageShown 4 later moves
                    // the owner back.
                    petSprites[cell].active = false;
                    effectSprites[cell].posX = enemies[cursor].posX;
                    effectSprites[cell].posY = enemies[cursor].posY;
                    enemies[cursor].posX = enemies[cursor].posX + 30;
                    stateTimer = 0;
                    effectSprites[cell].setAction(4);
                    effectSprites[cell].active = true;
                    attackPhase = 3;
                    break;

                case 3: // '\003'
                    attackPhase = 0;
                    damageShown = 2;
                    break;

                case 4: // '\004'
                    attackPhase = 0;
                    damageShown = 5;
                    break;
                }
                break;

            case 10: // '\n'
                stateTimer++;
                if (stateTimer > 10)
                    damageShown = 4;
                break;

            case 2: // '\002'
                if (actors[activeIndex].sprite.finished)
                {
                    spawnEffect(cursorIndex, 5, 10, 1, effectSprites[cursorCells[partyIds[cursorIndex]]].posX, effectSprites[cursorCells[partyIds[cursorIndex]]].posY, true);
                    actors[activeIndex].setAction(0);
                    // The pet's dodge roll uses getDefense of the owner's party id against the
                    // attacker's speed.
                    hitResult = rollOutcome(getDefense(partyIds[cursorIndex]), enemyStats[activeIndex].speed);
                    damageShown = 3;
                }
                break;

            case 3: // '\003'
            {
                // Damage to the pet is the attacker's defense minus the battle unit's attack,
                // clamped by subtractClamped; a hitResult of 2 doubles it, for example 12 becomes
                // 24.
                int damage = subtractClamped(enemyStats[activeIndex].attack, battle.pets[partyIds[cursorIndex]].attack);
                if (hitResult == 1)
                    damage = 0;
                else
                if (hitResult == 2)
                {
                    attackPending = true;
                    shakeActive = true;
                    critFlag = true;
                    actionTimer = 0;
                    damage += damage;
                }
                addMenuItem((new StringBuffer()).append("").append(damage).toString(), hitResult, effectSprites[cursorCells[partyIds[cursorIndex]]].posX, effectSprites[cursorCells[partyIds[cursorIndex]]].posY - 50);
                battle.pets[partyIds[cursorIndex]].hp -= damage;
                // A hit never leaves the pet's battle unit below 1 hp.
                if (battle.pets[partyIds[cursorIndex]].hp <= 0)
                {
                    battle.pets[partyIds[cursorIndex]].hp = 1;
                    cancelled = false;
                }
                // damageShown 10 holds the damage number on screen for 11 frames before the
                // cleanup in damageShown 4.
                damageShown = 10;
                stateTimer = 0;
                break;
            }

            case 4: // '\004'
                effectSprites[cursorCells[partyIds[cursorIndex]]].active = false;
                if (battle.pets[partyIds[cursorIndex]].hp <= 0)
                {
                    petSprites[cursorCells[partyIds[cursorIndex]]].frozen = true;
                    petSprites[cursorCells[partyIds[cursorIndex]]].active = false;
                } else
                {
                    petSprites[cursorCells[partyIds[cursorIndex]]].active = true;
                }
                // Undoes the 30 px shift made when the pet stepped in.
                enemies[cursorIndex].posX = enemies[cursorIndex].posX - 30;
                actionPhase = 0;
                actors[activeIndex].posX = basePositions[activeIndex][0];
                actors[activeIndex].posY = basePositions[activeIndex][1];
                actorReady[activeIndex] = false;
                stateTimer = 0;
                damageShown = 0;
                attackPhase = 0;
                break;

            case 5: // '\005'
                if (actors[activeIndex].sprite.finished)
                {
                    enemies[cursorIndex].setAction(7);
                    spawnEffect(cursorIndex, 5, 10, 1, enemies[cursorIndex].posX, enemies[cursorIndex].posY, true);
                    actors[activeIndex].setAction(0);
                    hitResult = rollOutcome(getDefense(partyIds[cursorIndex]), enemyStats[activeIndex].speed);
                    damageShown = 6;
                }
                break;

            case 6: // '\006'
                // Being hit raises the target's fury by 10, or by 20 while effect 7 is active;
                // clampSum caps the total at 100.
                if (findEffect(7, partyIds[cursorIndex]))
                    battle.setRage(partyIds[cursorIndex], clampSum(battle.getRage(partyIds[cursorIndex]), 20, 100));
                else
                    battle.setRage(partyIds[cursorIndex], clampSum(battle.getRage(partyIds[cursorIndex]), 10, 100));
                // Places the hit sprite 5 px right of its home position, giving a recoil.
                enemies[cursorIndex].posX = heroPositions[cursorIndex][0] + 5;
                // Damage is the attacker's defense minus the target's attack power plus its sprite
                // defense, clamped by subtractClamped.
                enemies[cursorIndex].state = subtractClamped(enemyStats[activeIndex].attack, getAttackPower(partyIds[cursorIndex]) + enemies[cursorIndex].maxHp);
                // With effect 5 active, bonusPercent of the damage is added to rage (capped at
                // getMaxRage) and shown with style 3, 10 px above the damage number; this uses the
                // damage before the dodge or crit change.
                if (findEffect(5, partyIds[cursorIndex]))
                {
                    int damage = enemies[cursorIndex].state * bonusPercent / 100;
                    int rage = clampSum(battle.getRage(partyIds[cursorIndex]), damage, battle.getMaxRage(partyIds[cursorIndex]));
                    battle.setRage(partyIds[cursorIndex], rage);
                    addMenuItem((new StringBuffer()).append("").append(damage).toString(), 3, enemies[cursorIndex].posX, enemies[cursorIndex].posY - 60);
                }
                if (hitResult == 1)
                    enemies[cursorIndex].state = 0;
                else
                if (hitResult == 2)
                {
                    attackPending = true;
                    shakeActive = true;
                    critFlag = true;
                    actionTimer = 0;
                    enemies[cursorIndex].state += enemies[cursorIndex].state;
                }
                addMenuItem((new StringBuffer()).append("").append(enemies[cursorIndex].state).toString(), hitResult, enemies[cursorIndex].posX, enemies[cursorIndex].posY - 50);
                battle.setHp(partyIds[cursorIndex], subtractClamped(battle.getHp(partyIds[cursorIndex]), enemies[cursorIndex].state));
                damageShown = 7;
                break;

            // Waits until the hit animation (action 7) has ended before choosing the pose that
            // follows.
            case 7: // '\007'
                if (enemies[cursorIndex].actionId == 7 && enemies[cursorIndex].sprite.finished)
                {
                    if (battle.getHp(partyIds[cursorIndex]) <= 0)
                    {
                        enemies[cursorIndex].setAction(4);
                        unitAlive[cursorIndex] = false;
                    } else
                    if (battle.getHp(partyIds[cursorIndex]) * 10 / 3 <= battle.getMaxHp(partyIds[cursorIndex]))
                        enemies[cursorIndex].setAction(3);
                    else
                        enemies[cursorIndex].setAction(0);
                    actionPhase = 0;
                    actors[activeIndex].posX = basePositions[activeIndex][0];
                    actors[activeIndex].posY = basePositions[activeIndex][1];
                    actorReady[activeIndex] = false;
                    stateTimer = 0;
                    damageShown = 0;
                    attackPhase = 0;
                    // Called after every completed attack on a party member.
                    setPanel(8);
                }
                break;
            }
            return;

        case 3: // '\003'
            switch (damageShown)
            {
            case 0: // '\0'
                boolean moved = false;
                boolean reached = false;
                // The same approach as actionPhase 2, but aimed at another actor's home position;
                // when stepX is 0 the horizontal part counts as done at once.
                int x1 = basePositions[cursorIndex][0];
                int y1 = basePositions[cursorIndex][1];
                int cx = basePositions[activeIndex][0] + 20;
                int cy = basePositions[activeIndex][1];
                int stepX = (x1 - cx) / 5;
                int stepY = Math.abs(y1 - cy) / 5;
                if (stepX == 0)
                    moved = true;
                System.out.println((new StringBuffer()).append("------------------------").append(stepX).toString());
                System.out.println(basePositions[cursorIndex][0]);
                System.out.println(basePositions[activeIndex][0]);
                System.out.println();
                System.out.println(actors[activeIndex].posX);
                System.out.println(actors[cursorIndex].posX);
                System.out.println("**************************");
                // Stops 20 px short of the target actor, and vertically within one step of it.
                if (actors[activeIndex].posX + 20 < actors[cursorIndex].posX)
                    actors[activeIndex].posX += stepX;
                else
                    moved = true;
                if (actors[activeIndex].posY > actors[cursorIndex].posY + stepY)
                    actors[activeIndex].posY -= stepY;
                else
                if (actors[activeIndex].posY < actors[cursorIndex].posY - stepY)
                    actors[activeIndex].posY += stepY;
                else
                    reached = true;
                if (moved && reached)
                {
                    actors[activeIndex].setAction(1);
                    damageShown = 1;
                }
                break;

            case 1: // '\001'
                if (actors[activeIndex].actionId == 1 && actors[activeIndex].sprite.finished)
                {
                    actors[activeIndex].setAction(0);
                    actors[cursorIndex].setAction(2);
                    // The target actor's dodge roll uses its enemyStats evasion against the
                    // attacker's speed.
                    hitResult = rollOutcome(enemyStats[cursorIndex].luck, enemyStats[activeIndex].speed);
                    damageShown = 2;
                }
                break;

            case 2: // '\002'
                spawnEffect(cursorIndex, 5, 10, 1, actors[cursorIndex].posX, actors[cursorIndex].posY, false);
                actors[cursorIndex].posX = basePositions[cursorIndex][0] + 5;
                // Damage between actors is the attacker's defense minus the target's magic,
                // clamped by subtractClamped, and is then zeroed or doubled by hitResult like the
                // other strikes.
                actors[cursorIndex].state = subtractClamped(enemyStats[activeIndex].attack, enemyStats[cursorIndex].defence);
                if (hitResult == 1)
                    actors[cursorIndex].state = 0;
                else
                if (hitResult == 2)
                {
                    attackPending = true;
                    shakeActive = true;
                    critFlag = true;
                    actionTimer = 0;
                    actors[cursorIndex].state += actors[cursorIndex].state;
                }
                addMenuItem((new StringBuffer()).append("").append(actors[cursorIndex].state).toString(), hitResult, actors[cursorIndex].posX, actors[cursorIndex].posY - 50);
                // A defeated target is removed here and loses its pending turn, so phase 0 never
                // picks it.
                enemyStats[cursorIndex].maxHp = subtractClamped(enemyStats[cursorIndex].maxHp, actors[cursorIndex].state);
                if (enemyStats[cursorIndex].maxHp <= 0)
                {
                    clearEnemyStatus(cursorIndex);
                    spawnEffect(cursorIndex, 2, 7, 0, actors[cursorIndex].posX, actors[cursorIndex].posY, false);
                    actors[cursorIndex].active = false;
                    actorReady[cursorIndex] = false;
                }
                System.out.println(actors[cursorIndex].actionId);
                System.out.println(actors[cursorIndex].sprite.finished);
                if (actors[cursorIndex].actionId == 2 && actors[cursorIndex].sprite.finished)
                    actors[cursorIndex].setAction(0);
                damageShown = 3;
                break;

            case 3: // '\003'
                System.out.println(actors[cursorIndex].actionId);
                // The turn ends when the target is defeated or has returned to action 0; until
                // then its hit animation is allowed to finish frame by frame.
                if (enemyStats[cursorIndex].maxHp <= 0)
                {
                    actors[activeIndex].posX = basePositions[activeIndex][0];
                    actors[activeIndex].posY = basePositions[activeIndex][1];
                    actorReady[activeIndex] = false;
                    stateTimer = 0;
                    actionPhase = 0;
                    damageShown = 0;
                    break;
                }
                if (actors[cursorIndex].actionId == 0)
                {
                    actors[activeIndex].posX = basePositions[activeIndex][0];
                    actors[activeIndex].posY = basePositions[activeIndex][1];
                    actorReady[activeIndex] = false;
                    stateTimer = 0;
                    actionPhase = 0;
                    damageShown = 0;
                    break;
                }
                if (actors[cursorIndex].actionId == 2 && actors[cursorIndex].sprite.finished)
                    actors[cursorIndex].setAction(0);
                break;
            }
            return;

        case 4: // '\004'
            // Skill branches hand the whole turn to runAttackPhase, which must update actionPhase
            // itself when it is done.
            runAttackPhase(0);
            return;

        case 5: // '\005'
            runAttackPhase(1);
            break;
        }
    }

/*
 * Runs a turn-based battle screen and is stepped once per frame by its owner. updateBattleRound
 * pays out the battle's rewards once: gold, random item drops, quest kill counts, experience,
 * level-ups and pet growth. It then runs a timed fade that waits for a key and sets gameState to
 * 9. applyActionEffect applies the selected inventory item to one actor slot. runAiStep drives
 * automatic turns: it picks an actor, then a magic or melee action, then animates the strike. All
 * methods share partyIds, enemies and unitAlive, which are parallel arrays indexed by actor slot.
 */
	/**
	 * The reward block runs only on the frame isRetreating is set; every call, including that one,
	 * then checks projectiles and advances the fade.
	 */
	private void updateBattleRound() {
		if (isRetreating) {
			int i = 0;
			goldEarned = 0;
			actionQueue = null;
			actionQueue = new int[10][2];
			queueSize = 0;

			for (i = 0; i < actionQueue.length; i++) {
				actionQueue[i][0] = -1;
				actionQueue[i][1] = -1;
			}

			// Gold is the plain sum of every enemy's goldDrop, with no sharing between actors.
			for (i = 0; i < enemyStats.length; i++) {
				goldEarned += (enemyStats[i].goldDrop);
			}

			battle.gold += goldEarned;

			// Random item drops, picked from the group matching the enemy's level band
			for (i = 0; i < enemyStats.length; i++) {
				// Each enemy rolls separately, so several drops can come from one battle.
				if (GfxUtil.chance(20, 100)) {
					int k = 0, l = 0;

					// The band is enemy level / 30. For example, level 45 gives 1 and uses group
					// 1, while level 95 gives 3 and falls to group 2. l is then reused as a random
					// index within that group.
					l = (enemyStats[i].level / 30);

					if ((enemyStats[i].level / 30) == 0) {
						k = 0;
						l = GfxUtil.randomInt(0, (skillGroups[0].length) - 1);
					} else if (l == 1) {
						k = 1;
						l = GfxUtil.randomInt(0, (skillGroups[1].length) - 1);
					} else {
						k = 2;
						l = GfxUtil.randomInt(0, (skillGroups[2].length) - 1);
					}

					boolean isNew = true;

					// A repeat of an item already queued raises its count instead of taking a new
					// row.
					for (int j1 = 0; j1 < queueSize; j1++) {
						if (actionQueue[j1][0] == skillGroups[k][l]) {
							actionQueue[j1][1] = (actionQueue[j1][1] + 1);
							isNew = false;
							break;
						}
					}

					if (isNew) {
						actionQueue[queueSize][0] = skillGroups[k][l];
						actionQueue[queueSize][1] = 1;
						queueSize++;
					}
				}
			}

			if (queueSize > 0) {
				for (i = 0; i < actionQueue.length; i++) {
					// Only the first row can be replaced. On cgIndex 27 and mapId 17, if
					// randomInt(0, 60) exceeds 10, that row becomes item 17 with a count of 1.
					if ((i == 0)
							&& (GfxUtil.randomInt(0, 60) > 10)
							&& ((game.cgIndex) == 27)
							&& ((game.mapId) == 17)) {
						actionQueue[0][0] = 17;
						actionQueue[0][1] = 1;
					}
					// All ten rows are handed to inventory.addItem, so unfilled rows pass their -1
					// values.
					battle.database.addItem(actionQueue[i][0],
							actionQueue[i][1]);
				}

			}

			// Quest tracking: each referenced chapter script at stage 1 and not yet done counts
			// every defeated enemy whose typeId matches, stopping at its target.
			if (game.extraData != null) {
				for (i = 0; i < game.extraData.length; i++) {
					if ((((game.chapterScripts[game.extraData[i][0]]).stage) == 1)
							&& (!(game.chapterScripts[game.extraData[i][0]]).finished)) {
						for (int i1 = 0; i1 < enemyStats.length; i1++) {

							if (((((game.chapterScripts[game.extraData[i][0]].gateMap)) == enemyStats[i1].index) && (((game.chapterScripts[game.extraData[i][0]].count)) < ((game.chapterScripts[game.extraData[i][0]].target))))) {

								game.chapterScripts[game.extraData[i][0]].count++;
							}
						}
					}
				}

			}

			for (i = 0; i < enemies.length; i++) {
				// Stores the level before any level-up, so the check at 326 can tell which actors
				// leveled.
				enemies[i].level = (battle.getLevel(partyIds[i]));

				// Only living actors get MP regeneration and experience.
				if ((battle.getHp(partyIds[i])) > 0) {
					int i2 = 0;
					// Restores 20% of max MP, capped at the maximum. For example, max 50 and
					// current 45 give 45 + 10 = 55, which is capped to 50.
					i2 = (battle.getMaxMp(partyIds[i]) * 20) / 100;
					i2 = (battle.getMp(partyIds[i]) + i2);
					i2 = (i2 > (battle.getMaxMp(partyIds[i]))) ? (battle.getMaxMp(partyIds[i]))
							: i2;
					battle.setMp(partyIds[i], i2);

					enemies[i].fxTicks = 0;
					expEarned = 0;

					for (int k1 = 0; k1 < enemyStats.length; k1++) {
						// An enemy at or above the actor's level gives base plus 10% of base per
						// level of difference: base 40, enemy level 12 and actor level 10 give 8 +
						// 40 = 48. More than 7 levels below gives 5% (2), and 1 to 7 below gives
						// 10% (4).
						if ((enemyStats[k1].level) >= (battle.getLevel(partyIds[i]))) {
							enemies[i].fxTicks += ((10) * ((enemyStats[k1].level) - (battle.getLevel(partyIds[i]))) * ((enemyStats[k1].baseExp)) / 100)
									+ ((enemyStats[k1].baseExp));

							expEarned += ((10) * ((enemyStats[k1].level) - (battle.getLevel(partyIds[i]))) * ((enemyStats[k1].baseExp)) / 100)
									+ ((enemyStats[k1].baseExp));
						} else if (((battle.getLevel(partyIds[i]))
								- (enemyStats[k1].level) > 7)) {
							enemies[i].fxTicks += (5 * ((enemyStats[k1].baseExp)) / 100);

							expEarned += (5 * ((enemyStats[k1].baseExp)) / 100);
						} else if ((((battle.getLevel(partyIds[i]))
								- (enemyStats[k1].level) <= 7) && ((battle
								.getLevel(partyIds[i])) > (enemyStats[k1].level)))) {
							enemies[i].fxTicks += (10 * ((enemyStats[k1].baseExp)) / 100);

							expEarned += (10 * ((enemyStats[k1].baseExp)) / 100);
						}
					}

					// The sum is split by integer division over unitCount, dropping any remainder.
					enemies[i].fxTicks = ((enemies[i].fxTicks) / unitCount);
					expEarned = (expEarned / unitCount);
					enemies[i].fxFrame = (enemies[i].fxTicks);
					// Level up as long as the gained experience fills the bar
					for (int level = battle.getLevel(partyIds[i]); (((battle
							.getExp(partyIds[i])) + ((enemies[i].fxFrame)) >= (battle
							.getExpNeeded(partyIds[i])))); level++) {
						enemies[i].fxFrame = ((enemies[i].fxFrame) - ((battle
								.getExpNeeded(partyIds[i])) - ((battle
								.getExp(partyIds[i])))));
						battle.setLevel(partyIds[i], level + 1);
						battle.setHp(partyIds[i],
								(battle.getMaxHp(partyIds[i])));
						battle.setMp(partyIds[i],
								(battle.getMaxMp(partyIds[i])));
						battle.setExp(partyIds[i], 0);
					}

					battle.setExp(partyIds[i],
							((battle.getExp(partyIds[i])) + ((enemies[i].fxFrame))));
				}
			}

			if (petSprites != null) {
				for (i = 0; i < petSprites.length; i++) {
					if (petSprites[i].active) {
						// Pets use the same per-enemy formula and the same unitCount split, but
						// the gain is stored in mood.
						petSprites[i].fxTicks = 0;

						for (int j = 0; j < enemyStats.length; j++) {
							if ((enemyStats[j].level) >= ((battle.pets[petSprites[i].targetX].level))) {
								petSprites[i].fxTicks += ((10)
										* ((enemyStats[j].level) - ((battle.pets[petSprites[i].targetX].level)))
										* ((enemyStats[j].baseExp)) / 100)
										+ ((enemyStats[j].baseExp));
							} else if (((battle.pets[petSprites[i].targetX].level))
									- (enemyStats[j].level) > 7) {
								petSprites[i].fxTicks += (5 * ((enemyStats[j].baseExp)) / 100);
							} else if ((((battle.pets[petSprites[i].targetX].level))
									- (enemyStats[j].level) <= 7)
									&& (((battle.pets[petSprites[i].targetX].level)) > (enemyStats[j].level))) {
								petSprites[i].fxTicks += (10 * ((enemyStats[j].baseExp)) / 100);
							}

						}

						petSprites[i].fxTicks = ((petSprites[i].fxTicks) / unitCount);
						battle.pets[petSprites[i].targetX].mood += (petSprites[i].fxTicks);
						// Recorded before the loop so the old level stays available after any
						// level-ups.
						petSprites[i].level = (battle.pets[petSprites[i].targetX].level);
						// Several levels can be gained at once; each step subtracts that level's
						// expForNextLevel and recomputes stats through the calc methods.
						while (((battle.pets[petSprites[i].targetX].mood) >= (battle.pets[petSprites[i].targetX]
								.expForNextLevel()))) {
							petSprites[i].flipped = true;
							battle.pets[petSprites[i].targetX].mood -= (battle.pets[petSprites[i].targetX]
									.expForNextLevel());
							battle.pets[petSprites[i].targetX].level++;
							battle.pets[petSprites[i].targetX].maxHp = (battle.pets[petSprites[i].targetX]
									.calcHp());
							battle.pets[petSprites[i].targetX].attack = (battle.pets[petSprites[i].targetX]
									.calcDefense());
							battle.pets[petSprites[i].targetX].speed = (battle.pets[petSprites[i].targetX]
									.calcSpeed());
							battle.pets[petSprites[i].targetX].luck = (battle.pets[petSprites[i].targetX]
									.calcLuck());
						}
					}
				}

			}

			assignCount = (bonusCount = (levelUpLine = 0));
			assignments = new int[3][3];
			int k = 0;

			// Compares the stored pre-reward level with the current one to queue actors that
			// leveled, together with their two sprite ids.
			for (k = 0; k < enemies.length; k++) {
				if ((enemies[k].level) != (battle.getLevel(partyIds[k]))) {
					assignments[assignCount][0] = k;
					int[] spriteIds = battle.applyExperience(partyIds[k]);
					assignments[assignCount][1] = spriteIds[0];
					assignments[assignCount][2] = spriteIds[1];
					assignCount++;
				}
			}

			if (petSprites != null) {
				for (int l = 0; l < petSprites.length; l++) {
					if ((petSprites[l].active) && (petSprites[l].flipped))
						bonusCount++;
				}
			}

			menuIndex = 0;
			// Cleared so the payout is never repeated on later frames.
			isRetreating = false;
		}

		boolean allDone = true;

		// Type 4 projectiles are switched off outright; any other active projectile holds back the
		// fade.
		for (int k1 = 0; k1 < projectileCount; k1++)
			if (projectiles[k1] != null)
				if ((projectiles[k1].type) == 4) {
					projectiles[k1].active = false;
				} else {
					if (projectiles[k1].active)
						allDone = false;
				}

		if (allDone) {
			fadeActive = true;
			// The first ramp takes 4 frames (4 × 60 = 240). At 240 it unpauses and waits for
			// select or fire, staying clamped at 240 on later frames.
			if (!messageClosing) {
				GameHost.paused = true;
				messageTimer0 += 60;
				if (messageTimer0 >= 240) {
					messageTimer0 = 240;
					messageWaiting = true;
					GameHost.paused = false;
				}
			}

			// The key press starts the second ramp and pauses the host again.
			if ((messageWaiting) && ((GameHost.keySelect) || (GameHost.keyFire))) {
				GameHost.clearKeyStates();
				messageClosing = true;
				messageWaiting = false;
				GameHost.paused = true;
			}

			// The second ramp goes from 240 to 480 in 4 more frames, then resets the fade flags
			// and moves to state 9.
			if (messageClosing) {
				messageTimer0 += 60;
				if (messageTimer0 >= 480) {
					messageTimer0 = 0;
					fadeActive = false;
					messageClosing = false;
					messageTimer0 = 0;
					gameState = 9;
				}
			}
		}
	}

	/**
	 * The parameter is used as the actor slot, and the item is inventory.drugs[menuIndex +
	 * scrollOffset]. Effect types other than 0, 1, 2 and 6 do nothing.
	 */
	private void applyActionEffect(int cost) {
		if (battle.database.items[(menuIndex + scrollOffset)].category == 0) {
			if ((battle.getHp(partyIds[cost])) > 0) {
				// The amount is max × percent / 100 + flat, passed through clampSum with max HP as
				// the limit. damage records the new HP minus the old, so it shows the gain that
				// took effect. For example, max 200, 25% and +10 give 60.
				enemies[cost].state = (clampSum((battle.getHp(partyIds[cost])),
						(((battle.getMaxHp(partyIds[cost]))
								* ((battle.database.items[(menuIndex + scrollOffset)].healPercent))
								/ 100 + ((battle.database.items[(menuIndex + scrollOffset)].healFlat)))),
						(battle.getMaxHp(partyIds[cost]))))
						- (battle.getHp(partyIds[cost]));

				battle.setHp(
						partyIds[cost],
						(clampSum((battle.getHp(partyIds[cost])),
								(((battle.getMaxHp(partyIds[cost]))
										* ((battle.database.items[(menuIndex + scrollOffset)].healPercent))
										/ 100 + ((battle.database.items[(menuIndex + scrollOffset)].healFlat)))),
								(battle.getMaxHp(partyIds[cost])))));

				battle.setMp(
						partyIds[cost],
						(clampSum((battle.getMp(partyIds[cost])),
								(((battle.getMaxMp(partyIds[cost]))
										* ((battle.database.items[(menuIndex + scrollOffset)].curePercent))
										/ 100 + ((battle.database.items[(menuIndex + scrollOffset)].cureFlat)))),
								(battle.getMaxMp(partyIds[cost])))));

				// The pose uses 30% of max HP with integer math: max 200 gives a threshold of 60,
				// and HP above it chooses action 0, otherwise action 3.
				if ((battle.getHp(partyIds[cost])) > (battle
						.getMaxHp(partyIds[cost])) * 3 / 10)
					enemies[cost].setAction(0);
				else
					enemies[cost].setAction(3);
			}
		} else if ((battle.database.items[(menuIndex + scrollOffset)].category) == 1) {
			// Rage is on a 0 to 100 scale, so the percent is taken of 100 and the limit passed to
			// clampSum is 100.
			enemies[cost].state = (clampSum((battle.getRage(partyIds[cost])),
					(100
							* ((battle.database.items[(menuIndex + scrollOffset)].anger)) / 100 + ((battle.database.items[(menuIndex + scrollOffset)].angerFlat))),
					100)) - (battle.getRage(partyIds[cost]));

			battle.setRage(
					partyIds[cost],
					(clampSum((battle.getRage(partyIds[cost])),
							(100
									* ((battle.database.items[(menuIndex + scrollOffset)].anger))
									/ 100 + ((battle.database.items[(menuIndex + scrollOffset)].angerFlat))),
							100)));
		} else if ((battle.database.items[(menuIndex + scrollOffset)].category) == 2) {
			// Here hpPercent acts as a selector: the slot's cooldown is zeroed only when it equals
			// hpPercent + 1.
			if ((cooldowns[cost]) == ((battle.database.items[(menuIndex + scrollOffset)].healPercent + 1))) {
				cooldowns[cost] = 0;
			}
		} else if ((battle.database.items[(menuIndex + scrollOffset)].category) == 6) {
			// Same HP and MP formula as type 0 but without the HP > 0 guard, so it also applies to
			// a slot at zero HP.
			enemies[cost].state = (clampSum((battle.getHp(partyIds[cost])),
					(((battle.getMaxHp(partyIds[cost]))
							* ((battle.database.items[(menuIndex + scrollOffset)].healPercent))
							/ 100 + ((battle.database.items[(menuIndex + scrollOffset)].healFlat)))),
					(battle.getMaxHp(partyIds[cost])))) - (battle
					.getHp(partyIds[cost]));

			battle.setHp(
					partyIds[cost],
					(clampSum((battle.getHp(partyIds[cost])),
							(((battle.getMaxHp(partyIds[cost]))
									* ((battle.database.items[(menuIndex + scrollOffset)].healPercent))
									/ 100 + ((battle.database.items[(menuIndex + scrollOffset)].healFlat)))),
							(battle.getMaxHp(partyIds[cost])))));

			battle.setMp(
					partyIds[cost],
					(clampSum((battle.getMp(partyIds[cost])),
							(((battle.getMaxMp(partyIds[cost]))
									* ((battle.database.items[(menuIndex + scrollOffset)].curePercent))
									/ 100 + ((battle.database.items[(menuIndex + scrollOffset)].cureFlat)))),
							(battle.getMaxMp(partyIds[cost])))));

			if ((battle.getHp(partyIds[cost])) > (battle
					.getMaxHp(partyIds[cost])) * 3 / 10)
				enemies[cost].setAction(0);
			else
				enemies[cost].setAction(3);
		}
	}

	/**
	 * Called once per frame. Each phase does a small piece of work and returns, so one actor's
	 * automatic turn spans many frames.
	 */
	private void runAiStep() {
		int choice = 0;

		switch (actionPhase2) {
		case AI_PICK_TARGET:
			boolean found = false;

			// Takes the first slot still flagged and alive, and clears its flag right away so it
			// cannot be picked twice this round.
			for (choice = 0; choice < enemies.length; choice++)
				if ((unitAlive[choice])
						&& ((enemies[choice].level) > 0)) {
					activeIndex2 = choice;
					unitAlive[choice] = false;
					found = true;
					break;
				}

			if (found)
				actionPhase2 = AI_PICK_SKILL;
			else {
				// Nobody is left to act: the AI fields are reset and enterState(0) leaves the
				// automatic round.
				activeIndex2 = 0;
				gameTimer = 0;
				actionPhase2 = AI_PICK_TARGET;
				enterState(0);
				return;
			}
			break;

		case AI_PICK_SKILL:
			// A roll of 0 out of 0..5 tries magic with a random enemyStats entry. Any other roll
			// tries a melee target. An unusable pick leaves the phase unchanged, so it is retried
			// next frame.
			choice = GfxUtil.randomInt(0, 5);

			if (choice == 0) {
				gameTimer = GfxUtil.randomInt(0, (enemyCount) - 1);

				if ((enemyStats[gameTimer].maxHp) > 0) {
					actionPhase2 = AI_MAGIC;
					subState = 0;
					// The caster plays action 5, as the player's magic command starts it:
					// updateMagicAttack waits for it to finish.
					enemies[activeIndex2].setAction(5);
				}
			} else {
				gameTimer = GfxUtil.randomInt(0, (unitCount) - 1);

				// A melee target must be alive and must not be the acting slot.
				if (((battle.getHp(partyIds[gameTimer])) > 0)
						&& (gameTimer != activeIndex2)) {
					actionPhase2 = AI_ATTACK;
					subState = 0;
				}

				int i = 0;
				for (int j = 0; j < enemies.length; j++)
					if ((battle.getHp(partyIds[j])) > 0)
						i++;

				// With only one living slot there is nothing valid to strike, so this overrides
				// any pick and returns to target selection.
				if (i == 1) {
					unitAlive[activeIndex2] = false;
					actionPhase2 = AI_PICK_TARGET;
				}

			}

			break;

		case AI_MAGIC:
			updateMagicAttack(activeIndex2, gameTimer);
			break;

		case AI_ATTACK:
			int step = (subState);
			int attacker = (activeIndex2);
			int target = gameTimer;

			switch (step) {

			case 0:
				// Walk the attacker up to the target
				boolean reachedX = false;
				boolean reachedY = false;
				int stepX = 0;
				int stepY = 0;

				// Each step is one fifth of the distance, aimed at 20 px right of the target. For
				// example, attacker x 200 and target x 100 give (200 - 120) / 5 = 16.
				stepX = (heroPositions[attacker][0] - (heroPositions[target][0] + 20)) / 5;

				stepY = Math.abs((heroPositions[attacker][1]) - (heroPositions[target][1]))
						/ 5;

				if ((enemies[attacker].posX) > ((enemies[target].posX) + 20))
					enemies[attacker].posX -= stepX;
				else
					reachedX = true;

				if ((enemies[attacker].posY) > ((heroPositions[target][1]) + stepY))
					enemies[attacker].posY -= stepY;
				else {
					if ((enemies[attacker].posY) < ((heroPositions[target][1]) - stepY))
						enemies[attacker].posY += stepY;
					else
						reachedY = true;
				}

				// The movement check runs a second time against the target's live position, so the
				// attacker can move two steps per frame.
				if (((enemies[attacker].posX) > (enemies[target].posX + 20)))
					enemies[attacker].posX -= stepX;
				else
					reachedX = true;

				if (((enemies[attacker].posY) > (enemies[target].posY + stepY)))
					enemies[attacker].posY -= stepY;
				else if ((enemies[attacker].posY) < ((enemies[target].posY) - stepY))
					enemies[attacker].posY += stepY;
				else
					reachedY = true;

				// Once both axes are reached, it waits 6 frames, then snaps the target, starts
				// attack animation 1 and rolls the hit outcome from target defense against
				// attacker luck.
				if ((reachedX) && (reachedY)) {
					stateTimer++;
					if (stateTimer > 5) {
						enemies[target].posX = (heroPositions[target][0] - 5);
						enemies[attacker].setAction(1);
						subState = 1;
						hitResult = 0;
						stateTimer = 0;
						hitResult = rollOutcome((getDefense(partyIds[target])),
								(battle.getLuck(partyIds[attacker])));
					}
				}
				break;

			case 1:
				// Party id 0 strikes when its sprite's attacking value is 2, and can strike again
				// on effectSprite with a fresh outcome roll. Other actors strike only on
				// effectSprite.
				if ((partyIds[attacker]) == 0) {
					if ((enemies[attacker].sprite.frameIndex) == 2) {
						enemies[target].setAction(7);
						spawnEffect(target, 5, 10, 1, enemies[target].posX,
								enemies[target].posY,  true);
						int roll = GfxUtil.randomInt(
								battle.getMinAttack(partyIds[attacker]),
								battle.getMaxAttack(partyIds[attacker]));
						// The roll is scaled by attackBonus percent, then reduced by the target's
						// getAttackPower plus defenseBonus. For example, roll 50 with bonus 20
						// gives 60; minus 15 gives 45, and a critical doubles it to 90.
						enemies[target].state = (subtractClamped(
								(roll * (100 + (enemies[attacker].hp))) / 100,
								(getAttackPower((partyIds[target]))
										+ (enemies[target].maxHp))));

						if (((hitResult == 1)))
							enemies[target].state = 0;
						else if (hitResult == 2) {
							shakeActive = true;
							attackPending = true;
							critFlag = true;
							actionTimer = 0;
							enemies[target].state += (enemies[target].state);
						}

						// Shows the damage number 50 px above the target.
						addMenuItem((new StringBuffer().append("")
								.append((enemies[target].state)).toString()),
								(hitResult), (enemies[target].posX),
								(enemies[target].posY - 50));

						battle.setHp(
								partyIds[target],
								(subtractClamped((battle.getHp(partyIds[target])),
										(enemies[target].state))));
					}

					// A miss skips to settling. Otherwise the step stays at 1 until effectSprite
					// is set.
					if (((hitResult == 1)))
						subState = 2;
					else {
						if ((enemies[attacker].sprite.hitEvent)) {
							enemies[target].setAction(7);
							spawnEffect(target, 5, 10, 1, enemies[target].posX,
									enemies[target].posY,  true);
							hitResult = rollOutcome((getDefense(partyIds[target])),
									(battle.getLuck(partyIds[attacker])));

							int roll = GfxUtil
									.randomInt(battle
											.getMinAttack(partyIds[attacker]),
											(battle.getMaxAttack(partyIds[attacker])));
							enemies[target].state = (subtractClamped(
									(roll * (100 + (enemies[attacker].hp))) / 100,
									(getAttackPower((partyIds[target]))
											+ (enemies[target].maxHp))));

							if (((hitResult == 1)))
								enemies[target].state = 0;
							else if (hitResult == 2) {
								shakeActive = true;
								attackPending = true;
								critFlag = true;
								actionTimer = 0;
								enemies[target].state += (enemies[target].state);
							}

							addMenuItem((new StringBuffer().append("")
									.append((enemies[target].state)).toString()),
									(hitResult), (enemies[target].posX),
									(enemies[target].posY - 50));

							battle.setHp(
									partyIds[target],
									(subtractClamped(
											(battle.getHp(partyIds[target])),
											(enemies[target].state))));

							subState = 2;
						}
					}
				} else if ((enemies[attacker].sprite.hitEvent)) {
					enemies[target].setAction(7);
					spawnEffect(target, 5, 10, 1, enemies[target].posX,
							enemies[target].posY,  true);

					int roll = GfxUtil.randomInt(battle.getMinAttack(partyIds[attacker]),
							battle.getMaxAttack(partyIds[attacker]));
					enemies[target].state = (subtractClamped(
							(roll * (100 + (enemies[attacker].hp))) / 100,
							(getAttackPower((partyIds[target]))
									+ (enemies[target].maxHp))));

					if (((hitResult == 1)))
						enemies[target].state = 0;
					else if (hitResult == 2) {
						shakeActive = true;
						attackPending = true;
						critFlag = true;
						actionTimer = 0;
						enemies[target].state += (enemies[target].state);
					}

					addMenuItem((new StringBuffer().append("")
							.append((enemies[target].state)).toString()),
							(hitResult), (enemies[target].posX),
							(enemies[target].posY - 50));

					battle.setHp(
							partyIds[target],
							(subtractClamped((battle.getHp(partyIds[target])),
									(enemies[target].state))));

					subState = 2;
				}
				break;

			case 2:
				stateTimer++;
				// Waits 3 frames. Then a dead target gets the down pose and loses its turn, and an
				// actor at or below 30% HP gets pose 3. The attacker returns home.
				if (stateTimer > 2) {
					if ((battle.getHp(partyIds[target])) <= 0) {
						enemies[target].setAction(4);
						unitAlive[target] = false;
					} else if ((battle.getHp(partyIds[target])) <= (battle
							.getMaxHp(partyIds[target])) * 3 / 10)
						enemies[target].setAction(3);

					if ((battle.getHp(partyIds[attacker])) <= (battle
							.getMaxHp(partyIds[attacker])) * 3 / 10)
						enemies[attacker].setAction(3);
					else
						enemies[attacker].setAction(0);

					enemies[attacker].posX = (heroPositions[attacker][0]);
					enemies[attacker].posY = (heroPositions[attacker][1]);

					stateTimer = 0;
					subState = 3;
				}
				break;

			case 3:
				menuIndex = 0;
				subState = 0;
				actionPhase2 = AI_PICK_TARGET;
				// The attacker is marked as having acted, and advanceTurn runs before the next
				// frame picks a new actor.
				unitAlive[attacker] = false;
				advanceTurn(attacker, true);
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
	}


/**
 * Runs battle attack animations and their bookkeeping one tick at a time, with each action handler
 * advancing a shared subState from 0 to 4. The array named enemies is indexed by party slot i,
 * together with heroPositions and partyIds, and actors and enemyStats are indexed by target j. A
 * handler moves the party sprite beside its target and waits on sprite animation flags. It
 * resolves the outcome on a set frame, returns the sprite to heroPositions and ends with
 * advanceTurn. Per-tick status counters on both sides count down and switch off matching type-4
 * effects in the shared projectiles pool, which spawnEffect fills by reusing inactive slots before
 * appending.
 */
    /**
     * Advances a capture-style action one tick for party slot i against target j. Success zeroes
     * the target's maxHp, which case 3 then treats as removal from battle.
     */
    private void updatePhysicalAttack(int i, int j) {
        switch (subState) {
            case 0:
                Math.abs(heroPositions[i][1] - (basePositions[j][1] + 1));
                // Breaking here leaves subState at 0, so later ticks keep waiting until animation
                // 5 has finished.
                if (enemies[i].sprite.currentAnimation != 5 || !enemies[i].sprite.finished) {
                    break;
                }
                // Places the attacker 24 pixels right of the target and one pixel below the
                // target's base row.
                enemies[i].posX = actors[j].posX + 24;
                enemies[i].posY = basePositions[j][1] + 1;
                stateTimer = 0;
                subState = 1;
                // Forcing action 5 again gives case 1 a fresh completion of that animation to wait
                // for.
                enemies[i].setActionForce(5);
                break;

            case 1:
                if (enemies[i].sprite.currentAnimation == 5 && enemies[i].sprite.finished) {
                    // Nudges the target 5 pixels left of its base x for the reaction.
                    actors[j].posX = basePositions[j][0] - 5;
                    enemies[i].setAction(2);
                    stateTimer = 0;
                    subState = 2;
                    // Clears the roll and the success flag so a result from an earlier action
                    // cannot carry into this one.
                    listY = 0;
                    confirmed = false;
                }
                break;

            case 2:
                int[][] ai = {
                    {1, 6},
                    {1, 4},
                    {2, 5},
                    {1, 4}
                };
                // The outcome is decided once, on the frame in column 0 of ai for this party id,
                // and clearing hitPending stops a second roll on the same frame. partyIds[i] must
                // be 0 to 3 to index ai.
                if (enemies[i].sprite.frameIndex == ai[partyIds[i]][0]
                        && enemies[i].sprite.hitEvent) {
                    enemies[i].sprite.hitEvent = false;
                    // succeeds when the roll beats the target's remaining percentage
                    int heal = enemyStats[j].maxHp * 100 / enemyStats[j].hp;
                    listY = GfxUtil.randomInt(0, 50);
                    if (listY > heal) {
                        confirmed = true;
                    }
                    if (confirmed) {
                        actors[j].setAction(2);
                        enemyStats[j].maxHp = 0;
                    }
                }
                if (enemies[i].sprite.finished) {
                    // Picks the low-health pose when HP is at or below 30 percent of max, using
                    // integer math: max 200 gives a threshold of 60.
                    if (battle.getHp(partyIds[i]) <= battle.getMaxHp(partyIds[i]) * 3 / 10) {
                        enemies[i].setAction(3);
                    } else {
                        enemies[i].setAction(0);
                    }
                    if (confirmed) {
                        addMenuItem(" ", 10, actors[j].posX - 10, actors[j].posY - 50);
                        // On success, every active unit's effects are reset and then reapplied in
                        // array order, and each effect is passed its position k1.
                        for (int index = 0; index < battle.activeIds.length; index++) {
                            if (battle.itemGrid[battle.activeIds[index]] != null) {
                                battle.refreshItemCache(battle.activeIds[index]);
                                for (int k1 = 0;
                                     k1 < battle.itemGrid[battle.activeIds[index]].length;
                                     k1++) {
                                    battle.setBagItemAt(
                                        battle.activeIds[index],
                                        battle.itemGrid[battle.activeIds[index]][k1],
                                        k1);
                                }
                            }
                        }
                        int b1 = enemyStats[j].index;
                        // Integer half of the target's level, so level 7 gives 3.
                        int b2 = enemyStats[j].level / 2;
                        battle.addBagItem(partyIds[i], b1, b2, game);
                    } else {
                        // Menu code 10 marks success and 11 marks failure, both drawn 10 pixels
                        // left of and 50 above the target.
                        addMenuItem(" ", 11, actors[j].posX - 10, actors[j].posY - 50);
                    }
                    enemies[i].posX = heroPositions[i][0];
                    enemies[i].posY = heroPositions[i][1];
                    subState = 3;
                }
                if (actors[j].sprite.finished) {
                    actors[j].setAction(0);
                }
                // Reset on every tick spent in this state, so stateTimer never builds up while the
                // animation plays.
                stateTimer = 0;
                break;

            case 3:
                if (actors[j].sprite.finished) {
                    actors[j].setAction(0);
                    // A target left at zero or below loses its status and effect, is deactivated
                    // and stops being ready.
                    if (enemyStats[j].maxHp <= 0) {
                        clearEnemyStatus(j);
                        actors[j].active = false;
                        actorReady[j] = false;
                    }
                    stateTimer = 0;
                    subState = 4;
                }
                break;

            case 4:
                // Clears the per-action state and marks the unit as having acted before
                // advanceTurn picks the next actor.
                menuIndex = 0;
                subState = 0;
                actionPhase2 = 0;
                unitAlive[i] = false;
                advanceTurn(i, true);
                break;
        }
    }

    /**
     * Same five-state flow as updatePhysicalAttack but deals damage instead of rolling a capture.
     * It stands 48 pixels from the target and uses action 1, and it can strike on either frame
     * listed in ai.
     */
    private void updateMagicAttack(int i, int j) {
        switch (subState) {
            case 0:
                Math.abs(heroPositions[i][1] - (basePositions[j][1] + 1));
                if (enemies[i].sprite.currentAnimation != 5 || !enemies[i].sprite.finished) {
                    break;
                }
                enemies[i].posX = actors[j].posX + 48;
                enemies[i].posY = basePositions[j][1] + 1;
                stateTimer = 0;
                subState = 1;
                enemies[i].setActionForce(5);
                break;

            case 1:
                if (enemies[i].sprite.currentAnimation == 5 && enemies[i].sprite.finished) {
                    actors[j].posX = basePositions[j][0] - 5;
                    enemies[i].setAction(1);
                    stateTimer = 0;
                    subState = 2;
                }
                break;

            case 2:
                int[][] ai = {
                    {1, 6},
                    {1, 4},
                    {2, 5},
                    {1, 4}
                };
                // A match on either column's frame can trigger a strike, so one animation can hit
                // twice when both frames come with hitPending.
                if ((enemies[i].sprite.frameIndex == ai[partyIds[i]][0]
                        || enemies[i].sprite.frameIndex == ai[partyIds[i]][1])
                        && enemies[i].sprite.hitEvent) {
                    enemies[i].sprite.hitEvent = false;
                    hitResult = rollOutcome(enemyStats[j].luck, battle.getLuck(partyIds[i]));
                    // Raw damage is drawn between the attack and defense stats, scaled by (100 +
                    // enemies[i].hp) percent, and then reduced by the target's magic with a floor
                    // of 0. Example: 40 raw with hp 25 gives 50, magic 12 leaves 38, and a
                    // critical doubles it to 76.
                    int damage = GfxUtil.randomInt(battle.getMinAttack(partyIds[i]),
                                             battle.getMaxAttack(partyIds[i]));
                    damage = subtractClamped(damage * (100 + enemies[i].hp) / 100,
                                              enemyStats[j].defence);
                    actors[j].state = damage;
                    // 1 = miss, 2 = critical (double damage)
                    if (hitResult == 1) {
                        actors[j].state = 0;
                    } else if (hitResult == 2) {
                        attackPending = true;
                        shakeActive = true;
                        critFlag = true;
                        actionTimer = 0;
                        actors[j].state += actors[j].state;
                    }
                    // The target plays its reaction only when the strike did not miss.
                    if (hitResult != 1) {
                        actors[j].setAction(2);
                    }
                    // Removes the dealt amount from the target's maxHp with a floor of 0. A miss
                    // dealt 0, so nothing changes.
                    enemyStats[j].maxHp =
                        subtractClamped(enemyStats[j].maxHp, actors[j].state);
                    addMenuItem("" + actors[j].state, hitResult,
                               actors[j].posX, actors[j].posY - 50);
                    spawnEffect(j, 5, 10, 0, actors[j].posX, actors[j].posY, false);
                    // Drain: when effect 1 is found for this party id, the attacker heals
                    // bonusPercent of the damage, capped at max HP. Example: 76 dealt at 20
                    // percent heals 15, and 190 of 200 becomes 200.
                    if (findEffect(1, partyIds[i])) {
                        int heal = actors[j].state * bonusPercent / 100;
                        int hp = clampSum(battle.getHp(partyIds[i]), heal,
                                            battle.getMaxHp(partyIds[i]));
                        enemies[i].state = heal;
                        battle.setHp(partyIds[i], hp);
                        addMenuItem("" + enemies[i].state, 3,
                                   enemies[i].posX, enemies[i].posY - 60);
                    }
                }
                // After the animation there is a random chance of action 6 with the blackout flag,
                // which case 3 clears on the next tick.
                if (enemies[i].sprite.finished && GfxUtil.randomInt(0, 10) > 7) {
                    enemies[i].setAction(6);
                    blackoutActive = true;
                }
                if (enemies[i].sprite.finished) {
                    if (battle.getHp(partyIds[i]) <= battle.getMaxHp(partyIds[i]) * 3 / 10) {
                        enemies[i].setAction(3);
                    } else {
                        enemies[i].setAction(0);
                    }
                    enemies[i].posX = heroPositions[i][0];
                    enemies[i].posY = heroPositions[i][1];
                    subState = 3;
                }
                if (actors[j].sprite.finished) {
                    actors[j].setAction(0);
                }
                stateTimer = 0;
                break;

            case 3:
                blackoutActive = false;
                if (actors[j].sprite.finished) {
                    actors[j].setAction(0);
                    // in this battle kind the target cannot be defeated
                    if (enemyStats[j].maxHp <= 0 && game.cgIndex == 5) {
                        enemyStats[j].maxHp = 1;
                    }
                    if (enemyStats[j].maxHp <= 0) {
                        clearEnemyStatus(j);
                        // Type-2 effects use the preloaded deadEffectSprite.
                        spawnEffect(j, 2, 7, 0, actors[j].posX, actors[j].posY, false);
                        actors[j].active = false;
                        actorReady[j] = false;
                    }
                    stateTimer = 0;
                    subState = 4;
                }
                break;

            case 4:
                menuIndex = 0;
                subState = 0;
                actionPhase2 = 0;
                unitAlive[i] = false;
                advanceTurn(i, true);
                break;
        }
    }

    /**
     * Counts down each party unit's mp, attack, speed and level counters once per tick. When one
     * hits zero, it switches off the first visible type-4 effect owned by that unit, but only when
     * that effect's gridCol and actionId match the counter.
     */
    private void updateUnitTimers() {
        for (int i = 0; i < unitCount; i++) {
            if (enemies[i].mp > 0) {
                enemies[i].mp--;
                if (enemies[i].mp == 0) {
                    // When the mp counter expires, the unit's maxHp is zeroed.
                    enemies[i].maxHp = 0;
                    if (findActiveEffectFor(i) >= 0
                            && projectiles[findActiveEffectFor(i)].type == 4
                            && projectiles[findActiveEffectFor(i)].visible
                            && projectiles[findActiveEffectFor(i)].gridCol == 14
                            && projectiles[findActiveEffectFor(i)].actionId == 0) {
                        projectiles[findActiveEffectFor(i)].active = false;
                    }
                }
            }
            if (enemies[i].attack > 0) {
                enemies[i].attack--;
                if (enemies[i].attack == 0
                        && findActiveEffectFor(i) >= 0
                        && projectiles[findActiveEffectFor(i)].type == 4
                        && projectiles[findActiveEffectFor(i)].visible
                        && projectiles[findActiveEffectFor(i)].gridCol == 12
                        && projectiles[findActiveEffectFor(i)].actionId == 2) {
                    projectiles[findActiveEffectFor(i)].active = false;
                }
            }
            if (enemies[i].speed > 0) {
                enemies[i].speed--;
                // Defense decays to two thirds, rounded down, each tick while speed runs: 30, then
                // 20, then 13, and it is zeroed when speed reaches 0.
                enemies[i].defense = (enemies[i].defense << 1) / 3;
                if (enemies[i].speed == 0) {
                    enemies[i].defense = 0;
                    if (findActiveEffectFor(i) >= 0
                            && projectiles[findActiveEffectFor(i)].type == 4
                            && projectiles[findActiveEffectFor(i)].visible
                            && projectiles[findActiveEffectFor(i)].gridCol == 12
                            && projectiles[findActiveEffectFor(i)].actionId == 1) {
                        projectiles[findActiveEffectFor(i)].active = false;
                    }
                }
            }
            if (enemies[i].level > 0) {
                enemies[i].level--;
                if (enemies[i].level == 0
                        && findActiveEffectFor(i) >= 0
                        && projectiles[findActiveEffectFor(i)].type == 4
                        && projectiles[findActiveEffectFor(i)].visible
                        && projectiles[findActiveEffectFor(i)].gridCol == 12
                        && projectiles[findActiveEffectFor(i)].actionId == 0) {
                    projectiles[findActiveEffectFor(i)].active = false;
                }
            }
            clearStatusIfIdle(i);
        }
    }

    /**
     * Once attack, speed and level are all zero, defense is cleared and the unit's visible type-4
     * effect is dropped whatever its gridCol. The mp counter is not part of this check.
     */
    private void clearStatusIfIdle(int i) {
        if (enemies[i].attack == 0 && enemies[i].speed == 0 && enemies[i].level == 0) {
            enemies[i].defense = 0;
            if (findActiveEffectFor(i) >= 0
                    && projectiles[findActiveEffectFor(i)].type == 4
                    && projectiles[findActiveEffectFor(i)].visible) {
                projectiles[findActiveEffectFor(i)].active = false;
            }
        }
    }

    /**
     * Returns the first active, visible type-4 effect whose gridRow equals the party slot, or -1.
     * Visible effects belong to party units and invisible ones to targets. Any exception is
     * printed and also gives -1.
     */
    private int findActiveEffectFor(int i) {
        try {
            for (int i1 = 0; i1 < projectileCount; i1++) {
                if (projectiles[i1].active
                        && projectiles[i1].visible
                        && projectiles[i1].type == 4
                        && projectiles[i1].gridRow == i) {
                    return i1;
                }
            }
        } catch (Exception exception) {
            System.out.println("roleskilld" + exception);
        }
        return -1;
    }

    /**
     * Mirror of findActiveEffectFor for invisible effects, which belong to target actors.
     */
    private int findEnemyEffectFor(int i) {
        try {
            for (int i1 = 0; i1 < projectileCount; i1++) {
                if (projectiles[i1].active
                        && !projectiles[i1].visible
                        && projectiles[i1].type == 4
                        && projectiles[i1].gridRow == i) {
                    return i1;
                }
            }
        } catch (Exception exception) {
            System.out.println("enemykilld" + exception);
        }
        return -1;
    }

    /**
     * Zeros the counters only. Any effect actor still showing is left for clearStatusIfIdle to
     * remove.
     */
    private void resetUnitTimers(int i) {
        enemies[i].attack = 0;
        enemies[i].defense = 0;
        enemies[i].speed = 0;
        enemies[i].level = 0;
    }

    /**
     * Same countdown as updateUnitTimers for target actors, matched against invisible effects.
     * Each lookup is done once and reused through an assignment inside the condition.
     */
    private void updateEnemyTimers() {
        for (int i = 0; i < enemyCount; i++) {
            if (actors[i].mp > 0) {
                actors[i].mp--;
                if (actors[i].mp == 0) {
                    actors[i].maxHp = 0;
                    int j;
                    if ((j = findEnemyEffectFor(i)) >= 0
                            && projectiles[j].type == 4
                            && !projectiles[j].visible
                            && projectiles[j].gridCol == 14
                            && projectiles[j].actionId == 0) {
                        projectiles[j].active = false;
                    }
                }
            }
            if (actors[i].attack > 0) {
                actors[i].attack--;
                int k;
                if (actors[i].attack == 0
                        && (k = findEnemyEffectFor(i)) >= 0
                        && projectiles[k].type == 4
                        && !projectiles[k].visible
                        && projectiles[k].gridCol == 12
                        && projectiles[k].actionId == 2) {
                    projectiles[k].active = false;
                }
            }
            if (actors[i].speed > 0) {
                actors[i].speed--;
                actors[i].defense = (actors[i].defense << 1) / 3;
                if (actors[i].speed == 0) {
                    actors[i].defense = 0;
                    int l;
                    if ((l = findEnemyEffectFor(i)) >= 0
                            && projectiles[l].type == 4
                            && !projectiles[l].visible
                            && projectiles[l].gridCol == 12
                            && projectiles[l].actionId == 1) {
                        projectiles[l].active = false;
                    }
                }
            }
            if (actors[i].level > 0) {
                actors[i].level--;
                int i1;
                if (actors[i].level == 0
                        && (i1 = findEnemyEffectFor(i)) >= 0
                        && projectiles[i1].type == 4
                        && !projectiles[i1].visible
                        && projectiles[i1].gridCol == 12
                        && projectiles[i1].actionId == 0) {
                    projectiles[i1].active = false;
                }
            }
        }
    }

    /**
     * Used on defeat: clears all counters and switches off the first invisible effect found for
     * that target.
     */
    private void clearEnemyStatus(int i) {
        actors[i].attack = 0;
        actors[i].defense = 0;
        actors[i].speed = 0;
        actors[i].level = 0;
        int j;
        if ((j = findEnemyEffectFor(i)) >= 0) {
            projectiles[j].active = false;
        }
    }

    /**
     * Walks backward with wraparound to the nearest true entry at or before i in ba, where j is
     * the length. Example: ba = {T, F, F} with i = 2 steps to 1 and then to 0, and returns 0. At
     * least one entry must be true for the recursion to stop.
     */
    private int findPrevAvailable(boolean[] ba, int i, int j) {
        int k = i;
        if (i < 0) {
            k = j - 1;
        }
        if (!ba[k]) {
            k--;
            if (k < 0) {
                k = j - 1;
            }
            k = findPrevAvailable(ba, k, j);
        }
        return k;
    }

    /**
     * Charges the cost of the highlighted action, found by the selected unit's party id and
     * menuIndex + scrollOffset. Kind 0 takes the amount from MP, kind 1 takes it from rage, and
     * other kinds cost nothing.
     */
    private void applyStatusDelta() {
        int i;
        if ((i = battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].mode) == 0) {
            int j = battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].cost;
            battle.setMp(partyIds[selectedIndex], battle.getMp(partyIds[selectedIndex]) - j);
            return;
        }
        if (i == 1) {
            int k = battle.slotStats[partyIds[selectedIndex]][menuIndex + scrollOffset].cost;
            battle.setRage(partyIds[selectedIndex], battle.getRage(partyIds[selectedIndex]) - k);
        }
    }

    /**
     * Forward counterpart of findPrevAvailable: an index past j - 1 wraps to 0, and it also needs
     * at least one true entry.
     */
    private int findNextAvailable(boolean[] ba, int i, int j) {
        int k = i;
        if (i > j - 1) {
            k = 0;
        }
        if (!ba[k]) {
            k++;
            if (k > j - 1) {
                k = 0;
            }
            k = findNextAvailable(ba, k, j);
        }
        return k;
    }

    /**
     * The critical check with the second argument comes first, so it wins over a miss. The miss
     * check uses the first argument, which callers pass as the target's luck.
     */
    private static int rollOutcome(int luci, int luck1) {
        if (GfxUtil.chance(luck1, 100)) {
            return 2;
        }
        if (GfxUtil.chance(luci, 100)) {
            return 1;
        }
        return 0;
    }

    /**
     * Floors the difference at zero: 5 minus 8 gives 0.
     */
    private static int subtractClamped(int i, int attack) {
        int j = 0;
        if (i - attack >= 0) {
            j = i - attack;
        }
        return j;
    }

    /**
     * Caps the sum at maxHp: 190 plus 15 with a max of 200 gives 200.
     */
    private static int clampSum(int i, int j, int maxHp) {
        if (i + j >= maxHp) {
            return maxHp;
        } else {
            return i + j;
        }
    }

    /**
     * A unit can act only while its HP is positive and its attack counter has run out, so a
     * running attack counter keeps it from acting.
     */
    public final void updateCanAct() {
        for (int i = 0; i < unitAlive.length; i++) {
            if (battle.getHp(partyIds[i]) > 0 && enemies[i].attack <= 0) {
                unitAlive[i] = true;
            } else {
                unitAlive[i] = false;
            }
        }
    }

    public final void updateAlive() {
        for (int i = 0; i < actorReady.length; i++) {
            if (!actors[i].active) {
                actorReady[i] = false;
            } else {
                actorReady[i] = true;
            }
        }
    }

    /**
     * Builds an effect actor, where k is the owner index stored in gridRow, i1 is the type and
     * actor is the sheet number stored in gridCol. Types 2 and 4 reuse preloaded sheets and type 7
     * loads a fixed one. The three message-specific branches need battleMode 1 and a given
     * selectedIndex, and they override actionId from attackCount. Any other case loads the sheet
     * numbered by actor.
     */
    private void spawnEffect(int k, int i1, int actor, int actionId, int posX, int posY, boolean visible) {
        Actor sprite = null;
        if (i1 == 2) {
            sprite = new Actor(deadEffectSprite, k, i1, posX, posY);
        } else if (i1 == 4) {
            sprite = new Actor(effect12Sprite, k, i1, posX, posY);
        } else if (i1 == 7) {
            hitEffectSprite = null;
            hitEffectSprite = new SpriteData("/spr/qm.sprite", "/spr/qm.png");
            sprite = new Actor(hitEffectSprite, k, i1, posX, posY);
        } else if (message.equals("灵石非玉") && selectedIndex == 0 && battleMode == 1) {
            hitEffectSprite = null;
            hitEffectSprite = new SpriteData("/battle/effect/3.sprite", "/battle/effect/3.png");
            sprite = new Actor(hitEffectSprite, k, i1, posX, posY);
            if (attackCount == 1) {
                actionId = 0;
            } else if (attackCount == 3) {
                actionId = 1;
            }
        } else if (message.equals("凤凰重生") && selectedIndex == 0 && battleMode == 1) {
            hitEffectSprite = null;
            hitEffectSprite = new SpriteData("/battle/effect/4.sprite", "/battle/effect/4.png");
            sprite = new Actor(hitEffectSprite, k, i1, posX, posY);
            if (attackCount == 1) {
                actionId = 0;
            } else if (attackCount == 3) {
                actionId = 1;
            } else if (attackCount == 4) {
                actionId = 2;
            }
        } else if (message.equals("玄冰咒") && selectedIndex == 1 && battleMode == 1) {
            hitEffectSprite = null;
            hitEffectSprite = new SpriteData("/battle/effect/6.sprite", "/battle/effect/6.png");
            sprite = new Actor(hitEffectSprite, k, i1, posX, posY);
            if (attackCount == 1) {
                actionId = 0;
            } else if (attackCount == 3) {
                actionId = 1;
            }
        } else {
            hitEffectSprite = null;
            hitEffectSprite = new SpriteData(
                "/battle/effect/" + actor + ".sprite",
                "/battle/effect/" + actor + ".png");
            sprite = new Actor(hitEffectSprite, k, i1, posX, posY);
        }
        sprite.gridCol = actor;
        sprite.gridRow = k;
        sprite.type = i1;
        sprite.posX = posX;
        // The stored y sits 2 pixels below the requested position.
        sprite.posY = posY + 2;
        sprite.visible = visible;
        sprite.setAction(actionId);
        sprite.active = true;
        // reuse a free slot, otherwise append
        boolean flag = false;
        // Scans only indices below projectileCount for an inactive slot and appends only when none
        // is free.
        for (int i2 = 0; i2 < projectileCount; i2++) {
            if (projectiles[i2].active) {
                continue;
            }
            projectiles[i2] = sprite;
            flag = true;
            break;
        }
        if (!flag) {
            projectiles[projectileCount++] = sprite;
        }
    }

    /**
     * Shows a battle tutorial once per index, and only while its flag is 0 and GameHost.soundOn is
     * set. Index 8 stays 0, so it can appear again. The current gameState is saved in bannerX
     * before entering state 16.
     */
    private void setPanel(int index) {
        if (flagsTable[index] == 0 && GameHost.soundOn) {
            if (index != 8) {
                flagsTable[index] = 1;
            } else {
                flagsTable[index] = 0;
            }
            damageOut = new int[2];
            damageOut[0] = 0;
            damageOut[1] = 0;
            // Wraps the tutorial text to a width of 192 for the dialog.
            dialogLines = GfxUtil.wrapText(GameData.battleTutorial[index], 192);
            bannerX = gameState;
            enterState(16);
        }
    }
}
