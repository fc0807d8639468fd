/*
 * Plays the game through one shared emulated host as a player would, from a new game through the
 * story's chapters back to the title. Along the way it checks talk, chapter scripts, the quest
 * hint, the prologue pages, chests, save and load, quests and the battle handback. The tests run
 * in name order and each starts where the previous one left the game, so they only pass as a
 * sequence. Helpers read the host's fields by name, press or hold keys and poll conditions with
 * timeouts. playOn records chapters, starting parties, battles and the last scroll line in static
 * fields that the final test checks, while takeTheWayOn uses ROUTE to reach each chapter's
 * trigger.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 8: talk, chapter scripts, the quest hint, the prologue pages, chests, pop-ups and the choice box. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
	/**
	 * Key codes as the host's keyPressed receives them; KEY0 and KEY7 are the character codes of
	 * '0' and '7'.
	 */
	static final int RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, KEY0 = 48, KEY7 = 55;

	/**
	 * A single host for every test, so game state carries over from one test to the next.
	 */
	static GameHost host = Emulator.host();

	/**
	 * A negative scene accepts any screenState: waitFor(44, -1, 3000) waits on the mode alone.
	 */
	static boolean waitFor(int mode, int scene, int ms) {
		return Emulator.waitUntil(() -> GameHost.currentMode == mode && (scene < 0 || GameHost.screenState == scene), ms);
	}

	static boolean waitFlag(String name, boolean value, int ms) {
		return Emulator.waitUntil(() -> Emulator.flag(host, name) == value, ms);
	}

	static int field(String name) {
		return Emulator.intField(host, name);
	}

	static String[] lines(String name) {
		return (String[]) Emulator.field(host, name);
	}

	static Actor player() {
		return (Actor) Emulator.field(host, "player");
	}

	/**
	 * Returns the first non-null sprite of that kind, or null; callers such as walkDownTo use the
	 * result without a null check.
	 */
	static Actor sprite(int kind) {
		for (Actor a : (Actor[]) Emulator.field(host, "sprites"))
			if (a != null && a.kind == kind)
				return a;
		return null;
	}

	/** Holds the key until the condition holds (at most 6 s). */
	static boolean hold(int key, Emulator.Condition until) {
		// The key stays down for the whole wait and is released whether or not the condition was
		// reached.
		host.keyPressed(key);
		boolean reached = Emulator.waitUntil(until, 6000);
		host.keyReleased(key);
		// The pause lets the game handle the release before the next input arrives.
		Emulator.sleep(200);
		return reached;
	}

	/** Presses fire (a dialog's first press may only finish its typing) until the condition holds. */
	static boolean fireUntil(Emulator.Condition condition) {
		// The condition is checked before each press, so nothing is pressed if it already holds,
		// and there are at most four presses.
		for (int i = 0; i < 4 && !condition.holds(); i++)
			Emulator.press(FIRE);
		return condition.holds();
	}

	/** Walks to the column of the sprite of this kind, then down until the hero faces it. */
	static void walkDownTo(int kind) {
		Actor target = sprite(kind);
		// The direction is fixed from the start position, and the walk stops once the hero reaches
		// or passes the target's column.
		boolean right = player().posX < target.posX;
		assertTrue(hold(right ? RIGHT : LEFT, () -> right ? player().posX >= target.posX : player().posX <= target.posX));
		// The hero counts as facing the sprite when the player is hidden and its fxFrame equals
		// the sprite's kind.
		assertTrue("facing " + kind, hold(DOWN, () -> player().hidden && player().fxFrame == kind));
	}

	static String say(String file, int entry) {
		return GfxUtil.readResourceString("/say/" + file + ".say", entry);
	}

	/**
	 * Plays the story on as a player does until the player walks the map again (or the title shows):
	 * fire through lines and messages, key 0 through the story scroll, the right soft key past a
	 * picture; a story battle is won the quickest way, as the battle hands back with mode 47, and
	 * chapter 26's is lost, as the story has it.
	 */
	static void playOn() {
		// Ends after five calm polls in a row (the map is free), after 400 polls of at least 50 ms
		// each, or as soon as mode 3, the title, is reached.
		for (int calm = 0, i = 0; calm < 5 && i < 400 && GameHost.currentMode != 3; i++) {
			Emulator.sleep(50);
			int mode = GameHost.currentMode;
			// Each chapter seen is added; the TreeSet keeps them sorted, so its toString lists
			// them in ascending order.
			chapters.add(field("cgIndex"));
			if (!parties.containsKey(field("cgIndex"))) // the party as the chapter begins
				parties.put(field("cgIndex"), java.util.Arrays.toString(host.gameState.activeIds));
			// The scroll line is overwritten on every poll while the scroll shows, so scroll ends
			// up holding the last scroll's first line.
			if (GameHost.screenState == 29 && lines("creditLines") != null)
				scroll = lines("creditLines")[0];
			if (mode == 46) {
				// For chapter 26 the credits screen's idleTimeout flag is set before the handback.
				if (field("cgIndex") == 26)
					Emulator.set(Emulator.field(host, "creditsScreen"), "idleTimeout", true);
				battles++;
				host.setScreen(47);
			} else if (mode != 8)
				calm = 0;
			else if (GameHost.screenState == 11 && !Emulator.flag(host, "autoAdvance") && !Emulator.flag(host, "exitRequested"))
				calm++; // exitRequested: a story battle is about to start
			else {
				calm = 0;
				// Key 0 on the scroll (screen 29), the right soft key while a picture shows, and
				// fire otherwise.
				Emulator.press(GameHost.screenState == 29 ? KEY0 : Emulator.flag(host, "showingCg") ? RIGHT_SOFT : FIRE);
			}
		}
	}

	/**
	 * Results that outlive one call: the last test clears chapters and battles, but parties keeps
	 * the first party seen for each chapter across the whole run.
	 */
	static int battles = 0;
	static java.util.Set<Integer> chapters = new java.util.TreeSet<Integer>();
	static java.util.Map<Integer, String> parties = new java.util.HashMap<Integer, String>();
	static String scroll;

	/**
	 * From chapter 5's end on, the way a player takes to each chapter's trigger: {chapter, map, what}: an exit
	 * to that map, 88 the kind-88 sprite, -1 - n the world map's place n.
	 */
	static final int[][] ROUTE = { { 50, 2, 70 }, { 50, 70, -6 }, { 50, 3, 70 }, { 6, 70, -3 }, { 6, 5, 4 }, { 7, 4, 10 },
			{ 12, 4, 8 }, { 12, 8, 9 }, { 14, 6, 4 }, { 17, 5, 70 }, { 17, 70, -1 }, { 19, 11, 14 }, { 19, 14, 15 },
			{ 21, 15, 18 }, { 21, 18, 88 }, { 23, 18, 70 }, { 23, 70, -8 }, { 24, 19, 20 }, { 24, 20, 21 },
			{ 28, 22, 23 }, { 28, 23, 24 }, { 29, 24, 26 }, { 33, 26, 13 }, { 33, 13, 11 }, { 34, 11, 2 },
			{ 34, 2, 1 }, { 36, 1, 0 }, { 38, 0, 70 }, { 38, 70, -5 }, { 38, 27, 28 }, { 38, 28, 29 }, { 39, 29, 30 } };

	/** Puts the hero next to the chapter's next exit, sprite or place and walks into it, or selects the place. */
	static void takeTheWayOn() {
		// Scans ROUTE for the first row matching both chapter and map. A chapter may take several
		// rows, one per map: chapter 50 goes from map 2 to exit 70, selects place 5 on map 70,
		// then goes from map 3 to 70.
		int chapter = field("cgIndex"), map = field("mapId");
		for (int[] way : ROUTE)
			if (way[0] == chapter && way[1] == map) {
				if (way[2] < 0) {
					// The first effect's sprite data holds the world map's place rectangles.
					SpriteData places = ((SpriteEntity[]) Emulator.field(host, "effects"))[0].sprite;
					// way[2] = -6 gives place index -1 - (-6) = 5; the hero is put 16 pixels into
					// that place's rectangle before fire selects it.
					Emulator.place(places.getRectX(-1 - way[2]) + 16, places.getRectY(-1 - way[2]) + 16);
					Emulator.press(FIRE);
				} else {
					Actor to = null;
					// Exits are kind-64 sprites whose skillTicks holds the target map; if more
					// than one matches, the last match is kept.
					for (Actor a : (Actor[]) Emulator.field(host, "sprites"))
						if (a != null && (way[2] == 88 ? a.kind == 88 : a.kind == 64 && a.skillTicks == way[2]))
							to = a;
					// An exit right of x 320 is approached from 24 pixels to its left and walked
					// right into; other exits from 24 to the right, walking left. The kind-88
					// sprite is approached from 24 below, walking up.
					boolean left = way[2] != 88 && to.posX > 320;
					Emulator.place(to.posX + (way[2] == 88 ? 0 : left ? -24 : 24), to.posY + (way[2] == 88 ? 24 : 0));
					hold(way[2] == 88 ? UP : left ? RIGHT : LEFT, () -> field("mapId") != map || Emulator.flag(host, "autoAdvance"));
				}
				// The walk or the selection ends when the map changes or a script starts.
				Emulator.waitUntil(() -> field("mapId") != map || Emulator.flag(host, "autoAdvance"), 3000);
				return;
			}
		// Reaching a chapter and map with no row fails the test.
		throw new AssertionError("no way on in chapter " + chapter + " on map " + map);
	}

	@Test
	public void a_newGameRunsChapterOnesScriptFromDialogToItsEnd() {
		// Stage 1 of the help screen is the point where the splash waits for its sound question.
		assertTrue(Emulator.waitUntil(() -> ((SceneRenderer) Emulator.field(host, "helpScreen")).stage == 1, 5000));
		Emulator.press(RIGHT_SOFT);
		// The title is mode 3 with screen 4.
		assertTrue("title", waitFor(3, 4, 15000));
		Emulator.press(FIRE);
		// Mode 8 with screen 10 is a dialog line on the map.
		assertTrue("hero's line", waitFor(8, 10, 5000));
		assertEquals(1, field("cgIndex"));
		assertEquals(1, field("pendingAction"));
		assertNotNull("portrait", Emulator.field(host, "characterSprite"));
		assertEquals(say("1", 0), lines("dialogLines")[0]);
		// fireUntil is needed because the first fire press may only finish typing the line.
		assertTrue("villager's line", fireUntil(() -> GameHost.screenState == 10 && field("pendingAction") == 5));
		assertNull("no portrait", Emulator.field(host, "characterSprite"));
		Emulator.press(FIRE);
		Emulator.press(FIRE);
		// the villager's animation, the wait, a message that closes by itself, then the chapter's end
		assertTrue("the prologue", waitFor(43, -1, 6000));
	}

	@Test
	public void b_prologuePagesTurnOnKey0ThenChapterTwoRunsOnTheMap() {
		// The page is read before the scroll is waited for, so a single key 0 must move cgPage on
		// by exactly one.
		int page = field("cgPage");
		assertTrue("scrolling", waitFor(44, -1, 3000));
		Emulator.press(KEY0);
		assertEquals(page + 1, field("cgPage"));
		// At most six more pages, each one waiting for the scroll mode before key 0 is pressed;
		// the loop stops once the map mode shows.
		for (int i = 0; i < 6 && GameHost.currentMode != 8; i++) {
			waitFor(44, -1, 3000);
			Emulator.press(KEY0);
		}
		assertTrue("chapter 2's first line", waitFor(8, 10, 5000));
		assertEquals(0, field("mapId"));
		assertEquals(80, player().posX);
		assertEquals(2, field("cgIndex"));
		assertTrue(Emulator.flag(host, "autoAdvance"));
	}

	@Test
	public void c_afterTheStoryBattleChapterThreeShowsPictureChoiceMessagesAndScroll() {
		Emulator.press(FIRE);
		Emulator.press(FIRE);
		assertTrue("the story battle", waitFor(46, -1, 5000));
		// Setting screen 47 hands the battle back as a win without playing it.
		host.setScreen(47);
		assertTrue("full-screen picture", waitFlag("showingCg", true, 5000));
		Emulator.press(RIGHT_SOFT);
		assertTrue(waitFor(8, 10, 3000));
		assertTrue("choice box", fireUntil(() -> GameHost.screenState == 40));
		assertEquals(4, lines("choiceOptions").length);
		Emulator.press(DOWN);
		assertEquals(1, field("choiceCursor"));
		// Two UPs from cursor 1 give 0, so the cursor stays at the first option instead of
		// wrapping round.
		Emulator.press(UP);
		Emulator.press(UP);
		assertEquals(0, field("choiceCursor"));
		int step = field("eventIndex");
		Emulator.press(FIRE);
		// Choosing the first answer moves the script on by one step, to a message (screen 27).
		assertTrue("first answer: the next row's message", waitFor(8, 27, 2000));
		assertEquals(step + 1, field("eventIndex"));
		assertTrue("story scroll", waitFor(8, 29, 8000));
		// Only the first five characters are compared.
		assertEquals(say("story1", 0).substring(0, 5), lines("creditLines")[0]);
		Emulator.press(KEY0);
		assertTrue("chapter 3 ends in chapter 4's script on the field map",
				Emulator.waitUntil(() -> field("cgIndex") == 4 && field("mapId") == 2 && Emulator.flag(host, "autoAdvance"), 8000));
		assertArrayEquals(new int[] { 0, 1 }, host.gameState.activeIds);
		// Leaves the player free on map 2 in chapter 50, where the next tests start.
		playOn(); // chapter 4, its battle (won), chapter 5: the player is free on the field map in chapter 50
		assertEquals(2, field("mapId"));
		assertEquals(50, field("cgIndex"));
		Emulator.toTown();
	}

	@Test
	public void d_fireFacingTheVillagerTalksTwoLinesAtATime() {
		walkDownTo(5);
		Emulator.press(FIRE);
		assertTrue(waitFor(8, 10, 2000));
		assertEquals(5, field("pendingAction"));
		assertTrue(say("5", 0).startsWith(lines("dialogLines")[0]));
		// Screen 11 is the map with no box open.
		assertTrue("closed", fireUntil(() -> GameHost.screenState == 11));
	}

	@Test
	public void e_key7ShowsTheQuestHintAndClosesIt() {
		// Chapters 1 to 5 have an empty hint in GameData.mapHints; chapter 6 is the first with one.
		Emulator.set(host, "cgIndex", 6);
		assertTrue(hold(KEY7, () -> GameHost.screenState == 41));
		assertEquals(GameData.mapHints[6].substring(0, 4), lines("dialogLines")[0].substring(0, 4));
		assertTrue("closed", hold(KEY7, () -> GameHost.screenState == 11));
		Emulator.set(host, "cgIndex", 5);
		assertTrue("an empty hint", hold(KEY7, () -> GameHost.screenState == 41));
		assertEquals("", lines("dialogLines")[0]);
		assertTrue("closed", hold(KEY7, () -> GameHost.screenState == 11));
		// Chapter 50 is restored, because the later route rows depend on it.
		Emulator.set(host, "cgIndex", 50);
	}

	@Test
	public void f_fireFacingTheChestListsItsRewardsAndEachFireCollectsOne() {
		walkDownTo(65);
		int gold = host.gameState.gold;
		// The item with id 0, found through the database's index lookup.
		int drugs = host.gameState.database.items[host.gameState.database.indexOf(0)].count;
		Emulator.press(FIRE);
		assertTrue(waitFor(8, 28, 2000));
		Animator box = (Animator) Emulator.field(host, "dialog");
		assertEquals("得到金钱：100", box.descriptions[0]);
		// One fire for each reward line, each press collecting one reward.
		for (int i = 0; i < box.descriptions.length; i++)
			Emulator.press(FIRE);
		assertEquals(11, GameHost.screenState);
		assertEquals(gold + 100, host.gameState.gold);
		assertEquals(drugs + 3, host.gameState.database.items[host.gameState.database.indexOf(0)].count);
		// actionId 1 marks the chest as opened.
		assertEquals("open", 1, sprite(65).actionId);
		Emulator.press(FIRE);
		assertEquals("an open chest gives nothing more", 11, GameHost.screenState);
	}

	@Test
	public void g_theOpenChestAndItsRewardsSurviveSaveAndLoad() {
		int gold = host.gameState.gold;
		// The right soft key opens the menu (screen 14); DOWN and two fires save the game.
		Emulator.press(RIGHT_SOFT);
		assertEquals(14, GameHost.screenState);
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		Emulator.press(FIRE);
		// the result panel closes on any held key, which may still be the saving press
		for (int i = 0; i < 3 && field("dialogState") != 0; i++)
			Emulator.press(FIRE);
		// Gold is zeroed after saving, so getting the saved amount back proves the load restored
		// it.
		host.gameState.gold = 0;
		Actor chest = sprite(65);
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		Emulator.press(FIRE);
		assertTrue("loaded", waitFor(8, 11, 5000));
		assertEquals(gold, host.gameState.gold);
		// Loading rebuilds the sprites, so the chest is a new object but still open.
		assertTrue(chest != sprite(65));
		assertEquals("still open", 1, sprite(65).actionId);
	}

	@Test
	public void h_theQuestGiverStartsItsQuestInsteadOfPlainTalk() {
		Emulator.set(host, "mapId", 1);
		// A shift by 4 multiplies by 16: tile (10, 18) is pixel (160, 288).
		Emulator.place(10 << 4, 18 << 4);
		assertTrue(waitFor(8, 11, 5000));
		walkDownTo(24);
		Emulator.press(FIRE);
		assertTrue(waitFor(8, 10, 2000));
		assertTrue("quest script", Emulator.flag(host, "autoAdvance"));
		// The running steps are the quest's script, dialogScripts[0].
		assertEquals(GameData.dialogScripts[0].length, ((int[][]) Emulator.field(host, "activeSteps")).length);
		assertEquals(say("24", 3), lines("dialogLines")[0]);
		// Fire is pressed up to 30 times, until the script has ended.
		for (int i = 0; i < 30 && Emulator.flag(host, "autoAdvance"); i++)
			Emulator.press(FIRE);
		assertEquals("accepted", 1, ((int[][]) Emulator.field(host, "counters"))[0][0]);
	}

	@Test
	public void i_aMetQuestGoalPaysItsRewardAndFinishesTheQuest() {
		ChapterScript[] quests = (ChapterScript[]) Emulator.field(host, "chapterScripts");
		assertEquals(1, quests[0].stage);
		// Setting the count to the target marks the quest's goal as met without playing it.
		quests[0].count = quests[0].target;
		int gold = host.gameState.gold;
		Emulator.press(FIRE);
		assertTrue(waitFor(8, 10, 2000));
		assertEquals(say("1", 52), lines("dialogLines")[0]);
		assertTrue("reward message", fireUntil(() -> GameHost.screenState == 27));
		assertTrue(waitFlag("autoAdvance", false, 5000));
		assertEquals(gold + 300, host.gameState.gold);
		assertTrue(((ChapterScript[]) Emulator.field(host, "chapterScripts"))[0].finished);
	}

	@Test
	public void j_aSpriteEffectStepWaitsForItsEffectAndNotForTheTimer() {
		// A custom three-step script: a sprite effect on kind 24, a wait and an end.
		Emulator.set(host, "activeSteps", new int[][] { { 1, 24, 3, 0 }, { 3, 2, 0, 0 }, { 10, 0, 0, 0 } });
		Emulator.set(host, "eventIndex", 0);
		Emulator.set(host, "autoAdvance", true);
		assertTrue(Emulator.waitUntil(() -> sprite(24).moving, 1000));
		// The step index stays at 0 while the sprite moves, and the wait's timer does not start
		// until the effect is over.
		assertEquals(0, field("eventIndex"));
		assertFalse("the wait's timer is not started", Emulator.flag(host, "timerActive"));
		assertTrue("the effect ends, then the wait, then the end", waitFlag("autoAdvance", false, 5000));
		assertFalse(sprite(24).moving);
	}

	@Test
	public void k_fromChapterFiveTheStoryGoesThroughItsBattlesToTheEndingAndBackToTheTitle() {
		Emulator.set(host, "mapId", 2);
		// Tile (19, 5) in pixels.
		Emulator.place(19 << 4, 5 << 4); // where chapter 5 leaves the player
		chapters.clear();
		battles = 0;
		// Up to 60 rounds of walking to a trigger and playing the scenes that follow, ending at
		// the title.
		for (int i = 0; i < 60 && GameHost.currentMode != 3; i++) {
			takeTheWayOn();
			playOn();
		}
		assertTrue("the title", waitFor(3, 4, 10000));
		assertEquals("chapters 6 to 42 but 31 and 32 (30 goes on to 33), and 50", "[6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, "
				+ "21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 50]", chapters.toString());
		assertEquals("the story battles of chapters 13 to 40", 10, battles);
		String changes = ""; // the party right after each chapter that changes it: as the next chapter begins
		// Each pair is a chapter and the next one seen; the next chapter's recorded starting party
		// is the party right after the change.
		for (int[] next : new int[][] { { 7, 8 }, { 9, 10 }, { 14, 15 }, { 16, 17 }, { 18, 19 }, { 20, 21 }, { 24, 25 },
				{ 29, 30 }, { 30, 33 }, { 33, 34 }, { 35, 36 }, { 37, 38 }, { 40, 41 }, { 41, 42 } })
			changes += next[0] + ":" + parties.get(next[1]) + " ";
		assertEquals("7:[0, 1, 3] 9:[0, 1, 3, 2] 14:[0, 1, 3] 16:[0, 1, 3, 2] 18:[0, 1, 2] 20:[0, 1, 2, 3] 24:[0, 1, 2] "
				+ "29:[0, 1, 2, 3] 30:[0, 1, 3] 33:[0, 1, 3, 2] 35:[0, 2] 37:[0, 2, 3] 40:[0] 41:[0, 1] ", changes);
		assertEquals("the ending text", say("story2", 0).split("\n")[0], scroll);
	}
}
