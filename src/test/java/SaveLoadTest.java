/*
 * Checks the title's Continue, the system menu opened by the right soft key on the map, and save
 * and load against the record store the game writes. The tests must run in name order on one host.
 * a_ finds no record, and b_ starts a new game and reaches the free map. c_ changes the game,
 * saves it and keeps the expected values in static fields. d_ spoils those values and loads. e_
 * covers help and music, and f_ returns to the title so that g_ can continue; d_ and g_ both
 * compare against assertSaved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 10: the system menu (right soft key on the map), save and load, and the title's Continue. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, DOWN = -2, RIGHT = -4;

	static GameHost host = Emulator.host();

	static void until(final int mode, final int scene) {
		assertTrue("mode " + mode + " scene " + scene, Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return GameHost.currentMode == mode && GameHost.screenState == scene;
			}
		}, 20000));
	}

	/** Presses a key until the host's int field shows its effect (a press can fall between two frames). */
	static void key(int code, final String field, final int value) {
		// At most 8 presses, stopping as soon as the field holds the value, even with no press at
		// all. For example, cursor2 going from 0 to entry 5 takes five DOWNs.
		for (int i = 0; i < 8 && Emulator.intField(host, field) != value; i++)
			Emulator.press(code);
		assertEquals(field, value, Emulator.intField(host, field));
	}

	/** Presses a key until the host's int field changes. */
	static void change(int code, String field) {
		int was = Emulator.intField(host, field);
		for (int i = 0; i < 5 && Emulator.intField(host, field) == was; i++)
			Emulator.press(code);
		assertTrue(field, Emulator.intField(host, field) != was);
	}

	/** Opens the system menu and moves to an entry (0 back, 1 save, 2 load, 3 help, 4 music, 5 title). */
	static void menu(int entry) {
		key(RIGHT_SOFT, "screenState", 14);
		key(DOWN, "cursor2", entry);
	}

	static Hero hero() {
		return (Hero) Emulator.field(host, "gameState");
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
		// With no record, row 1 of the title shows the label asserted below. FIRE on it leaves the
		// mode and scene as they were.
		key(DOWN, "frame2", 1);
		Emulator.press(FIRE);
		Emulator.sleep(500);
		assertEquals("没有存档", GameData.mainMenuItems[1]);
		assertEquals(3, GameHost.currentMode);
		assertEquals(4, GameHost.screenState);
	}

	@Test
	public void b_loadWithNoRecordShowsNoSave() throws Exception {
		key(DOWN, "frame2", 0);
		change(FIRE, "currentMode");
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
		key(FIRE, "dialogState", 3);
		key(FIRE, "dialogState", 11);
		key(FIRE, "dialogState", 0);
		key(RIGHT_SOFT, "screenState", 11);
	}

	/**
	 * Expected values for both loads. party, spot, drugs and quests are filled only by c_, so d_
	 * and g_ rely on c_ having run before them.
	 */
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
		// Save asks first. Dialog state 2 is the question, RIGHT moves to the refusal, and FIRE
		// there returns to state 0 with still no record.
		menu(1);
		key(FIRE, "dialogState", 2);
		Emulator.press(RIGHT); // "no"
		key(FIRE, "dialogState", 0);
		assertEquals(0, records());
		key(FIRE, "dialogState", 2);
		key(FIRE, "dialogState", 10); // "yes"
		assertEquals(1, records());
		assertTrue(Emulator.flag(host, "hasLevels"));
		spot = (int[]) Hero.startEquip.clone();
		key(FIRE, "dialogState", 0);
		key(RIGHT_SOFT, "screenState", 11);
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
		// The hero stands on the saved tile (a map start puts him in the middle of his tile).
		Actor p = (Actor) Emulator.field(host, "player");
		// Positions are compared by 16-pixel tile, because loading centres the hero in his tile.
		// For example, a saved x of 35 and a loaded x of 40 both fall on tile 2.
		assertArrayEquals(new int[] { spot[0] / 16, spot[1] / 16 }, new int[] { p.posX / 16, p.posY / 16 });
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
		key(FIRE, "dialogState", 3);
		change(FIRE, "dialogState");
		until(8, 11);
		assertSaved();
	}

	@Test
	public void e_helpPagesAndMusicToggle() {
		menu(3);
		key(FIRE, "dialogState", 20);
		if (Emulator.flag(host, "hasHelpPages"))
			key(LEFT_SOFT, "helpPageIndex", 1);
		key(RIGHT_SOFT, "dialogState", 0);
		// fightStarted follows the music setting. A toggle flips it, and sets currentTrack to -1
		// when music goes off and 1 when it comes on, so two toggles restore both values.
		boolean music = host.fightStarted;
		key(DOWN, "cursor2", 4);
		key(FIRE, "dialogState", 1);
		assertEquals(!music, host.fightStarted);
		assertEquals(music ? -1 : 1, Emulator.intField(host, "currentTrack"));
		key(FIRE, "dialogState", 0);
		key(FIRE, "dialogState", 1);
		assertEquals(music, host.fightStarted);
		assertEquals(music ? 1 : -1, Emulator.intField(host, "currentTrack"));
		key(FIRE, "dialogState", 0);
	}

	@Test
	public void f_backToTitleAsksFirst() {
		// Starts from the system menu e_ left open. Entry 5 asks with dialog 30, the right soft
		// key declines, and the left soft key accepts and changes the mode to the title.
		key(DOWN, "cursor2", 5);
		key(FIRE, "dialogState", 30);
		key(RIGHT_SOFT, "dialogState", 0);
		key(FIRE, "dialogState", 30);
		change(LEFT_SOFT, "currentMode");
		until(3, 4);
		assertEquals("继续游戏", GameData.mainMenuItems[1]);
	}

	@Test
	public void g_continueResumesTheSavedGame() {
		key(DOWN, "frame2", 1);
		change(FIRE, "currentMode");
		until(8, 11);
		assertSaved();
	}
}
