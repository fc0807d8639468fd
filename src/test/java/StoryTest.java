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
	static final int RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, KEY0 = 48, KEY7 = 55;

	static GameHost host = Emulator.host();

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

	static Actor sprite(int kind) {
		for (Actor a : (Actor[]) Emulator.field(host, "sprites"))
			if (a != null && a.kind == kind)
				return a;
		return null;
	}

	/** Holds the key until the condition holds (at most 6 s). */
	static boolean hold(int key, Emulator.Condition until) {
		host.keyPressed(key);
		boolean reached = Emulator.waitUntil(until, 6000);
		host.keyReleased(key);
		Emulator.sleep(200);
		return reached;
	}

	/** Presses fire (a dialog's first press may only finish its typing) until the condition holds. */
	static boolean fireUntil(Emulator.Condition condition) {
		for (int i = 0; i < 4 && !condition.holds(); i++)
			Emulator.press(FIRE);
		return condition.holds();
	}

	/** Walks to the column of the sprite of this kind, then down until the hero faces it. */
	static void walkDownTo(int kind) {
		Actor target = sprite(kind);
		boolean right = player().posX < target.posX;
		assertTrue(hold(right ? RIGHT : LEFT, () -> right ? player().posX >= target.posX : player().posX <= target.posX));
		assertTrue("facing " + kind, hold(DOWN, () -> player().hidden && player().fxFrame == kind));
	}

	static String say(String file, int entry) {
		return GfxUtil.readResourceString("/say/" + file + ".say", entry);
	}

	@Test
	public void a_newGameRunsChapterOnesScriptFromDialogToItsEnd() {
		assertTrue(Emulator.waitUntil(() -> ((SceneRenderer) Emulator.field(host, "helpScreen")).stage == 1, 5000));
		Emulator.press(RIGHT_SOFT);
		assertTrue("title", waitFor(3, 4, 15000));
		Emulator.press(FIRE);
		assertTrue("hero's line", waitFor(8, 10, 5000));
		assertEquals(1, field("cgIndex"));
		assertEquals(1, field("pendingAction"));
		assertNotNull("portrait", Emulator.field(host, "characterSprite"));
		assertEquals(say("1", 0), lines("dialogLines")[0]);
		assertTrue("villager's line", fireUntil(() -> GameHost.screenState == 10 && field("pendingAction") == 5));
		assertNull("no portrait", Emulator.field(host, "characterSprite"));
		Emulator.press(FIRE);
		Emulator.press(FIRE);
		// the villager's animation, the wait, a message that closes by itself, then the chapter's end
		assertTrue("the prologue", waitFor(43, -1, 6000));
	}

	@Test
	public void b_prologuePagesTurnOnKey0ThenChapterTwoRunsOnTheMap() {
		int page = field("cgPage");
		assertTrue("scrolling", waitFor(44, -1, 3000));
		Emulator.press(KEY0);
		assertEquals(page + 1, field("cgPage"));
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
		host.setScreen(47);
		assertTrue("full-screen picture", waitFlag("showingCg", true, 5000));
		Emulator.press(RIGHT_SOFT);
		assertTrue(waitFor(8, 10, 3000));
		assertTrue("choice box", fireUntil(() -> GameHost.screenState == 40));
		assertEquals(4, lines("choiceOptions").length);
		Emulator.press(DOWN);
		assertEquals(1, field("choiceCursor"));
		Emulator.press(UP);
		Emulator.press(UP);
		assertEquals(0, field("choiceCursor"));
		int step = field("eventIndex");
		Emulator.press(FIRE);
		assertTrue("first answer: the next row's message", waitFor(8, 27, 2000));
		assertEquals(step + 1, field("eventIndex"));
		assertTrue("story scroll", waitFor(8, 29, 8000));
		assertEquals(say("story1", 0).substring(0, 5), lines("creditLines")[0]);
		Emulator.press(KEY0);
		assertTrue("the script goes on after the scroll", waitFlag("autoAdvance", false, 5000));
		assertArrayEquals(new int[] { 0, 1 }, host.gameState.activeIds);
	}

	@Test
	public void d_fireFacingTheVillagerTalksTwoLinesAtATime() {
		walkDownTo(5);
		Emulator.press(FIRE);
		assertTrue(waitFor(8, 10, 2000));
		assertEquals(5, field("pendingAction"));
		assertTrue(say("5", 0).startsWith(lines("dialogLines")[0]));
		assertTrue("closed", fireUntil(() -> GameHost.screenState == 11));
	}

	@Test
	public void e_key7ShowsTheQuestHintAndClosesIt() {
		// Chapters 1 to 5 have an empty hint in GameData.mapHints; chapter 6 is the first with one.
		Emulator.set(host, "cgIndex", 6);
		assertTrue(hold(KEY7, () -> GameHost.screenState == 41));
		assertEquals(GameData.mapHints[6].substring(0, 4), lines("dialogLines")[0].substring(0, 4));
		assertTrue("closed", hold(KEY7, () -> GameHost.screenState == 11));
		Emulator.set(host, "cgIndex", 3);
	}

	@Test
	public void f_fireFacingTheChestListsItsRewardsAndEachFireCollectsOne() {
		walkDownTo(65);
		int gold = host.gameState.gold;
		int drugs = host.gameState.database.items[host.gameState.database.indexOf(0)].count;
		Emulator.press(FIRE);
		assertTrue(waitFor(8, 28, 2000));
		Animator box = (Animator) Emulator.field(host, "dialog");
		assertEquals("得到金钱：100", box.descriptions[0]);
		for (int i = 0; i < box.descriptions.length; i++)
			Emulator.press(FIRE);
		assertEquals(11, GameHost.screenState);
		assertEquals(gold + 100, host.gameState.gold);
		assertEquals(drugs + 3, host.gameState.database.items[host.gameState.database.indexOf(0)].count);
		assertEquals("open", 1, sprite(65).actionId);
		Emulator.press(FIRE);
		assertEquals("an open chest gives nothing more", 11, GameHost.screenState);
	}

	@Test
	public void g_theOpenChestAndItsRewardsSurviveSaveAndLoad() {
		int gold = host.gameState.gold;
		Emulator.press(RIGHT_SOFT);
		assertEquals(14, GameHost.screenState);
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		Emulator.press(FIRE);
		// the result panel closes on any held key, which may still be the saving press
		for (int i = 0; i < 3 && field("dialogState") != 0; i++)
			Emulator.press(FIRE);
		host.gameState.gold = 0;
		Actor chest = sprite(65);
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		Emulator.press(FIRE);
		assertTrue("loaded", waitFor(8, 11, 5000));
		assertEquals(gold, host.gameState.gold);
		assertTrue(chest != sprite(65));
		assertEquals("still open", 1, sprite(65).actionId);
	}

	@Test
	public void h_theQuestGiverStartsItsQuestInsteadOfPlainTalk() {
		Hero.startEquip[0] = 10 << 4;
		Hero.startEquip[1] = 18 << 4;
		Emulator.set(host, "mapId", 1);
		host.setScreen(7);
		assertTrue(waitFor(8, 11, 5000));
		walkDownTo(24);
		Emulator.press(FIRE);
		assertTrue(waitFor(8, 10, 2000));
		assertTrue("quest script", Emulator.flag(host, "autoAdvance"));
		assertEquals(GameData.dialogScripts[0].length, ((int[][]) Emulator.field(host, "activeSteps")).length);
		assertEquals(say("24", 3), lines("dialogLines")[0]);
		for (int i = 0; i < 30 && Emulator.flag(host, "autoAdvance"); i++)
			Emulator.press(FIRE);
		assertEquals("accepted", 1, ((int[][]) Emulator.field(host, "counters"))[0][0]);
	}

	@Test
	public void i_aMetQuestGoalPaysItsRewardAndFinishesTheQuest() {
		ChapterScript[] quests = (ChapterScript[]) Emulator.field(host, "chapterScripts");
		assertEquals(1, quests[0].stage);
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
		Emulator.set(host, "activeSteps", new int[][] { { 1, 24, 3, 0 }, { 3, 2, 0, 0 }, { 10, 0, 0, 0 } });
		Emulator.set(host, "eventIndex", 0);
		Emulator.set(host, "autoAdvance", true);
		assertTrue(Emulator.waitUntil(() -> sprite(24).moving, 1000));
		assertEquals(0, field("eventIndex"));
		assertFalse("the wait's timer is not started", Emulator.flag(host, "timerActive"));
		assertTrue("the effect ends, then the wait, then the end", waitFlag("autoAdvance", false, 5000));
		assertFalse(sprite(24).moving);
	}
}
