import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 8: talk, chapter scripts, the quest hint, the prologue pages, chests, pop-ups and the choice box. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, KEY0 = 48, KEY7 = 55;

	static GameHost host = Emulator.host();

	static boolean waitFor(final int mode, final int scene, int ms) {
		return Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return GameHost.currentMode == mode && (scene < 0 || GameHost.screenState == scene);
			}
		}, ms);
	}

	static boolean waitFlag(final String name, final boolean value, int ms) {
		return Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return Emulator.flag(host, name) == value;
			}
		}, ms);
	}

	static Object call(String name, Object[] args) throws Exception {
		Method[] methods = GameHost.class.getDeclaredMethods();
		for (int i = 0; i < methods.length; i++)
			if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
				methods[i].setAccessible(true);
				return methods[i].invoke(host, args);
			}
		throw new NoSuchMethodException(name);
	}

	static Actor player() {
		return (Actor) Emulator.field(host, "player");
	}

	static Actor sprite(int kind) {
		Actor[] sprites = (Actor[]) Emulator.field(host, "sprites");
		for (int i = 0; i < sprites.length; i++)
			if (sprites[i] != null && sprites[i].kind == kind)
				return sprites[i];
		return null;
	}

	/** Holds the key until the condition holds (or 6 s pass), then lets it go. */
	static boolean hold(int key, Emulator.Condition until) {
		host.keyPressed(key);
		boolean reached = Emulator.waitUntil(until, 6000);
		host.keyReleased(key);
		Emulator.sleep(200);
		return reached;
	}

	/** Walks to the column of the sprite of this kind, then down until the hero faces it. */
	static void walkDownTo(int kind) {
		final Actor target = sprite(kind);
		final int key = player().posX < target.posX ? RIGHT : LEFT;
		assertTrue("column", hold(key, new Emulator.Condition() {
			public boolean holds() {
				return key == RIGHT ? player().posX >= target.posX : player().posX <= target.posX;
			}
		}));
		assertTrue("facing " + target.kind, hold(player().posY < target.posY ? DOWN : UP, new Emulator.Condition() {
			public boolean holds() {
				return player().hidden && player().fxFrame == target.kind;
			}
		}));
	}

	static String say(String file, int entry) {
		return GfxUtil.readResourceString("/say/" + file + ".say", entry);
	}

	@Test
	public void a_newGameRunsChapterOnesScriptFromDialogToItsEnd() {
		assertTrue(Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return ((SceneRenderer) Emulator.field(host, "helpScreen")).stage == 1;
			}
		}, 5000));
		Emulator.press(RIGHT_SOFT);
		assertTrue("title", waitFor(3, 4, 15000));
		Emulator.press(FIRE);
		assertTrue("hero's line", waitFor(8, 10, 5000));
		assertEquals(1, Emulator.intField(host, "cgIndex"));
		assertEquals(1, Emulator.intField(host, "pendingAction"));
		assertNotNull("portrait", Emulator.field(host, "characterSprite"));
		assertEquals(say("1", 0), ((String[]) Emulator.field(host, "dialogLines"))[0]);
		Emulator.press(FIRE);
		Emulator.press(FIRE);
		assertTrue("villager's line", Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return GameHost.screenState == 10 && Emulator.intField(host, "pendingAction") == 5;
			}
		}, 3000));
		assertNull("no portrait", Emulator.field(host, "characterSprite"));
		Emulator.press(FIRE);
		Emulator.press(FIRE);
		// the villager's animation, the wait, then the message that closes by itself
		assertTrue("message", waitFor(8, 27, 3000));
		assertTrue("the chapter's end opens the prologue", waitFor(43, -1, 5000));
	}

	@Test
	public void b_prologuePagesTurnOnKey0ThenChapterTwoRunsOnTheMap() {
		int page = Emulator.intField(host, "cgPage");
		assertTrue("scrolling", waitFor(44, -1, 3000));
		Emulator.press(KEY0);
		assertEquals(page + 1, Emulator.intField(host, "cgPage"));
		for (int i = 0; i < 6 && GameHost.currentMode != 8; i++) {
			waitFor(44, -1, 3000);
			Emulator.press(KEY0);
		}
		assertTrue("chapter 2's first line", waitFor(8, 10, 5000));
		assertEquals(0, Emulator.intField(host, "mapId"));
		assertEquals(80, player().posX);
		assertEquals(2, Emulator.intField(host, "cgIndex"));
		assertTrue(Emulator.flag(host, "autoAdvance"));
	}

	@Test
	public void c_afterTheStoryBattleChapterThreeShowsPictureChoiceMessagesAndScroll() {
		Emulator.press(FIRE);
		Emulator.press(FIRE);
		assertTrue("the story battle", waitFor(46, -1, 5000));
		host.setScreen(47);
		assertTrue("full-screen picture", waitFlag("showingCg", true, 5000));
		assertEquals(3, Emulator.intField(host, "cgIndex"));
		Emulator.press(RIGHT_SOFT);
		assertTrue(waitFor(8, 10, 3000));
		while (GameHost.screenState == 10)
			Emulator.press(FIRE);
		assertTrue("choice box", waitFor(8, 40, 3000));
		assertEquals(4, ((String[]) Emulator.field(host, "choiceOptions")).length);
		Emulator.press(DOWN);
		assertEquals(1, Emulator.intField(host, "choiceCursor"));
		Emulator.press(UP);
		Emulator.press(UP);
		assertEquals(0, Emulator.intField(host, "choiceCursor"));
		int step = Emulator.intField(host, "eventIndex");
		Emulator.press(FIRE);
		assertTrue("first answer: the next row's message", waitFor(8, 27, 2000));
		assertEquals(step + 1, Emulator.intField(host, "eventIndex"));
		assertTrue("story scroll", waitFor(8, 29, 8000));
		assertEquals(say("story1", 0).substring(0, 5), ((String[]) Emulator.field(host, "creditLines"))[0]);
		Emulator.press(KEY0);
		assertTrue("the script goes on after the scroll", waitFlag("autoAdvance", false, 5000));
		assertArrayEquals(new int[] { 0, 1 }, host.gameState.activeIds);
	}

	@Test
	public void d_fireFacingTheVillagerTalksTwoLinesAtATime() {
		walkDownTo(5);
		Emulator.press(FIRE);
		assertTrue(waitFor(8, 10, 2000));
		assertEquals(5, Emulator.intField(host, "pendingAction"));
		String[] lines = (String[]) Emulator.field(host, "dialogLines");
		assertEquals(say("5", 0), lines[0] + (lines.length > 1 ? lines[1] : ""));
		for (int i = 0; i < 6 && GameHost.screenState == 10; i++)
			Emulator.press(FIRE);
		assertEquals("closed", 11, GameHost.screenState);
	}

	@Test
	public void e_key7ShowsTheQuestHintAndClosesIt() {
		// Chapters 1 to 5 have an empty hint in GameData.mapHints; chapter 6 is the first with one.
		Emulator.set(host, "cgIndex", new Integer(6));
		Emulator.press(KEY7);
		assertEquals(41, GameHost.screenState);
		assertEquals(GameData.mapHints[6].substring(0, 4), ((String[]) Emulator.field(host, "dialogLines"))[0].substring(0, 4));
		Emulator.press(KEY7);
		assertEquals(11, GameHost.screenState);
		Emulator.set(host, "cgIndex", new Integer(3));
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
		for (int i = 0; i < box.descriptions.length; i++) {
			assertEquals(28, GameHost.screenState);
			Emulator.press(FIRE);
		}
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
		Emulator.press(FIRE);
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		Emulator.press(FIRE);
		assertTrue("loaded", waitFor(8, 11, 5000));
		assertEquals(gold, host.gameState.gold);
		assertEquals("still open", 1, sprite(65).actionId);
	}

	@Test
	public void h_theQuestGiverStartsItsQuestInsteadOfPlainTalk() {
		Hero.startEquip[0] = 10 << 4;
		Hero.startEquip[1] = 18 << 4;
		Emulator.set(host, "mapId", new Integer(1));
		host.setScreen(7);
		assertTrue(waitFor(8, 11, 5000));
		walkDownTo(24);
		Emulator.press(FIRE);
		assertTrue(waitFor(8, 10, 2000));
		assertTrue("quest script", Emulator.flag(host, "autoAdvance"));
		assertEquals(GameData.dialogScripts[0].length, ((int[][]) Emulator.field(host, "activeSteps")).length);
		assertEquals(say("24", 3), ((String[]) Emulator.field(host, "dialogLines"))[0]);
		while (Emulator.flag(host, "autoAdvance"))
			Emulator.press(FIRE);
		int[][] counters = (int[][]) Emulator.field(host, "counters");
		assertEquals("accepted", 1, counters[0][0]);
	}

	@Test
	public void i_aMetQuestGoalPaysItsRewardAndFinishesTheQuest() {
		ChapterScript[] quests = (ChapterScript[]) Emulator.field(host, "chapterScripts");
		assertEquals(1, quests[0].stage);
		quests[0].count = quests[0].target;
		int gold = host.gameState.gold;
		player().heading = 1;
		Emulator.press(FIRE);
		assertTrue(waitFor(8, 10, 2000));
		assertEquals(say("1", 52), ((String[]) Emulator.field(host, "dialogLines"))[0]);
		Emulator.press(FIRE);
		Emulator.press(FIRE);
		assertTrue("reward message", waitFor(8, 27, 2000));
		assertTrue(waitFlag("autoAdvance", false, 5000));
		assertEquals(gold + 300, host.gameState.gold);
		quests = (ChapterScript[]) Emulator.field(host, "chapterScripts");
		assertTrue(quests[0].finished);
	}

	@Test
	public void j_aSpriteEffectStepWaitsForItsEffectAndNotForTheTimer() {
		int[][] steps = { { 1, 24, 3, 0 }, { 3, 2, 0, 0 }, { 10, 0, 0, 0 } };
		Emulator.set(host, "activeSteps", steps);
		Emulator.set(host, "eventIndex", new Integer(0));
		Emulator.set(host, "autoAdvance", Boolean.TRUE);
		assertTrue(Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return sprite(24).moving;
			}
		}, 1000));
		assertEquals(0, Emulator.intField(host, "eventIndex"));
		assertFalse("the wait's timer is not started", Emulator.flag(host, "timerActive"));
		assertTrue("the effect ends, then the wait, then the end", waitFlag("autoAdvance", false, 5000));
		assertFalse(sprite(24).moving);
	}
}
