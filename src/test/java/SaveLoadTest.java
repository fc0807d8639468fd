import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 10: the system menu (right soft key on the map), save and load, and the title's Continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, RIGHT = -4;

	static GameHost host = Emulator.host();

	static void until(final int mode, final int scene) {
		assertTrue("mode " + mode + " scene " + scene, Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return GameHost.currentMode == mode && GameHost.screenState == scene;
			}
		}, 20000));
	}

	static Hero hero() {
		return (Hero) Emulator.field(host, "gameState");
	}

	/** Opens the system menu and picks an entry (0 back, 1 save, 2 load, 3 help, 4 music, 5 title). */
	static void menu(int entry) {
		Emulator.press(RIGHT_SOFT);
		assertEquals(14, GameHost.screenState);
		for (int i = 0; i < entry; i++)
			Emulator.press(DOWN);
		Emulator.press(FIRE);
	}

	/** Picks a title entry (the first key after the title comes up may be dropped, so keys repeat). */
	static void choose(int entry) {
		while (Emulator.intField(host, "frame2") != entry)
			Emulator.press(DOWN);
		Emulator.press(FIRE);
	}

	static int records() throws Exception {
		RecordStore store = RecordStore.openRecordStore("wwtw", true);
		int n = store.getNumRecords();
		store.closeRecordStore();
		return n;
	}

	@Test
	public void a_continueWithNoRecordSaysSoAndDoesNothing() throws Exception {
		assertTrue(Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return ((SceneRenderer) Emulator.field(host, "helpScreen")).stage == 1;
			}
		}, 5000));
		Emulator.press(LEFT_SOFT);
		until(3, 4);
		assertEquals(0, records());
		choose(1);
		assertEquals("没有存档", GameData.mainMenuItems[1]);
		Emulator.sleep(500);
		assertEquals(3, GameHost.currentMode);
		assertEquals(4, GameHost.screenState);
	}

	@Test
	public void b_loadWithNoRecordShowsNoSave() throws Exception {
		choose(0);
		until(8, 10);
		// The opening script is ended as its own end step does, so the map is free to walk.
		java.lang.reflect.Method end = GameHost.class.getDeclaredMethod("advanceStory", int.class);
		end.setAccessible(true);
		while (GameHost.screenState != 11 || Emulator.flag(host, "autoAdvance")) {
			if (Emulator.flag(host, "autoAdvance"))
				end.invoke(host, 0);
			Emulator.press(FIRE);
		}
		menu(2);
		assertEquals(3, Emulator.intField(host, "dialogState"));
		Emulator.press(FIRE);
		assertEquals(11, Emulator.intField(host, "dialogState"));
		Emulator.press(FIRE);
		assertEquals(0, Emulator.intField(host, "dialogState"));
		Emulator.press(RIGHT_SOFT);
		assertEquals(11, GameHost.screenState);
	}

	static int gold = 1234, crystals = 7, map = 2, chapter = 2;
	static int[] party, spot;
	static int[][] drugs, quests;

	@Test
	public void c_saveAsksThenWritesTheRecord() throws Exception {
		for (int i = 0; i < 3; i++)
			Emulator.press(RIGHT);
		Hero h = hero();
		h.gold = gold;
		h.bloodCrystals = crystals;
		h.database.addItem(1, 3);
		h.addActiveId(2);
		((boolean[][]) Emulator.field(host, "hitFlags"))[0][0] = true;
		((boolean[]) Emulator.field(host, "flags"))[1] = true;
		((int[][]) Emulator.field(host, "counters"))[1][0] = 1;
		Emulator.set(host, "mapId", new Integer(map));
		Emulator.set(host, "cgIndex", new Integer(chapter));
		party = (int[]) h.activeIds.clone();
		drugs = (int[][]) h.database.primaryMap.clone();
		quests = (int[][]) ((int[][]) Emulator.field(host, "counters")).clone();
		menu(1);
		assertEquals(2, Emulator.intField(host, "dialogState"));
		Emulator.press(RIGHT); // "no"
		Emulator.press(FIRE);
		assertEquals(0, Emulator.intField(host, "dialogState"));
		assertEquals(0, records());
		Emulator.press(FIRE);
		Emulator.press(FIRE); // "yes"
		assertEquals(10, Emulator.intField(host, "dialogState"));
		assertEquals(1, records());
		assertTrue(Emulator.flag(host, "hasLevels"));
		spot = (int[]) Hero.startEquip.clone();
		Emulator.press(FIRE);
		Emulator.press(RIGHT_SOFT);
		assertEquals(11, GameHost.screenState);
	}

	static void assertSaved() {
		Hero h = hero();
		assertEquals(gold, h.gold);
		assertEquals(crystals, h.bloodCrystals);
		assertArrayEquals(party, h.activeIds);
		assertEquals(party.length, h.heroRows.length);
		assertEquals(drugs.length, h.database.items.length);
		for (int i = 0; i < drugs.length; i++)
			assertArrayEquals(drugs[i], h.database.primaryMap[i]);
		assertEquals(map, Emulator.intField(host, "mapId"));
		assertEquals(chapter, Emulator.intField(host, "cgIndex"));
		assertTrue(((boolean[][]) Emulator.field(host, "hitFlags"))[0][0]);
		assertTrue(((boolean[]) Emulator.field(host, "flags"))[1]);
		assertArrayEquals(quests[1], ((int[][]) Emulator.field(host, "counters"))[1]);
		assertEquals(1, ((ChapterScript[]) Emulator.field(host, "chapterScripts"))[1].stage);
		// The hero stands where saved (a new map places him up to 8 px on, as any map change does).
		Actor p = (Actor) Emulator.field(host, "player");
		assertTrue(p.posX - spot[0] >= 0 && p.posX - spot[0] <= 8 && p.posY - spot[1] >= 0 && p.posY - spot[1] <= 8);
	}

	@Test
	public void d_loadBringsBackTheSavedGame() {
		Emulator.press(RIGHT);
		Hero h = hero();
		h.gold = 1;
		h.database.addItem(2, 1);
		((boolean[][]) Emulator.field(host, "hitFlags"))[0][0] = false;
		((int[][]) Emulator.field(host, "counters"))[1][0] = 0;
		menu(2);
		Emulator.press(FIRE);
		until(8, 11);
		assertSaved();
	}

	@Test
	public void e_helpPagesAndMusicToggle() {
		menu(3);
		assertEquals(20, Emulator.intField(host, "dialogState"));
		if (Emulator.flag(host, "hasHelpPages")) {
			Emulator.press(LEFT_SOFT);
			assertEquals(1, Emulator.intField(host, "helpPageIndex"));
		}
		Emulator.press(RIGHT_SOFT);
		assertEquals(0, Emulator.intField(host, "dialogState"));
		boolean music = host.fightStarted;
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		assertEquals(1, Emulator.intField(host, "dialogState"));
		assertEquals(!music, host.fightStarted);
		assertEquals(music ? -1 : 1, Emulator.intField(host, "currentTrack"));
		Emulator.press(FIRE);
		Emulator.press(FIRE);
		assertEquals(music, host.fightStarted);
		assertEquals(music ? 1 : -1, Emulator.intField(host, "currentTrack"));
		Emulator.press(FIRE);
		assertEquals(0, Emulator.intField(host, "dialogState"));
	}

	@Test
	public void f_backToTitleAsksFirst() {
		Emulator.press(DOWN);
		Emulator.press(FIRE);
		assertEquals(30, Emulator.intField(host, "dialogState"));
		Emulator.press(RIGHT_SOFT);
		assertEquals(0, Emulator.intField(host, "dialogState"));
		Emulator.press(FIRE);
		Emulator.press(LEFT_SOFT);
		until(3, 4);
		assertEquals("继续游戏", GameData.mainMenuItems[1]);
	}

	@Test
	public void g_continueResumesTheSavedGame() {
		choose(1);
		until(8, 11);
		assertSaved();
	}
}
