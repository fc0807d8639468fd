/*
 * Drives the running game through the emulator to a new game's free map, then exercises the
 * in-game menu the left soft key opens, one tab per test. Every test shares the one static host
 * and the Hero reached while the class loads, and the name order runs them a_ to g_, so each
 * starts from the bag, party and pets the previous test left. Each test enters through open or
 * page, acts with press, which waits until the game has consumed the key, and leaves through
 * close, back on the map in scene 11.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 9: the in-game menu (scene 12, BattleWindow) opened by the left soft key on the map of a new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	static final GameHost host = Emulator.host();
	/**
	 * Built once as the class loads, before any test. If the map is never reached, the assertion
	 * at the end of toTheMap fails the class initialisation, and every test fails with it.
	 */
	static final Hero hero = toTheMap();

	/**
	 * All three must hold on the same poll: mode 8, scene 11, and no script auto-advancing.
	 * toTheMap counts how many polls in a row this holds.
	 */
	static boolean free() {
		return GameHost.currentMode == 8 && GameHost.screenState == 11 && !Emulator.flag(host, "autoAdvance");
	}

	/** New game, then through the opening scripts until the player walks the map. */
	static Hero toTheMap() {
		Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return ((SceneRenderer) Emulator.field(host, "helpScreen")).stage == 1;
			}
		}, 8000);
		Emulator.press(RIGHT_SOFT);
		Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return GameHost.currentMode == 3 && GameHost.screenState == 4;
			}
		}, 15000);
		Emulator.press(FIRE);
		// Lines, prologue pages (key 0), the story battle (won: it hands back with mode 47, as MapTest),
		// the picture (right soft key), the choice and the scroll, until the player walks the map.
		for (int calm = 0, i = 0; calm < 5 && i < 300; i++) {
			// The loop polls every 100 ms, at most 300 times, about 30 seconds. It stops once
			// free() has held for 5 polls in a row, and any busy poll resets calm to 0, so a short
			// pause between two scripts does not count as arrival.
			Emulator.sleep(100);
			if (GameHost.currentMode == 46)
				host.setScreen(47);
			else if (free())
				calm++;
			else {
				calm = 0;
				int mode = GameHost.currentMode;
				// The key depends on the state. Modes 43 and 44, or scene 29, get 48, the
				// character code of the digit 0. A picture on screen gets the right soft key, and
				// anything else gets FIRE. For example, mode 44 gets 48 whatever the scene.
				Emulator.press(mode == 43 || mode == 44 || GameHost.screenState == 29 ? 48
						: Emulator.flag(host, "showingCg") ? RIGHT_SOFT : FIRE);
			}
		}
		assertTrue("a new game reaches the map", free());
		return host.gameState;
	}

	/** Holds a key until the game has taken it (the game clears the key flags when it acts on one). */
	static void press(int key) {
		// keyPressed sets one of the seven key flags. The wait ends when all of them are clear
		// again, or after one second. The release and a 60 ms pause then separate this press from
		// the next.
		host.keyPressed(key);
		Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return !(GameHost.keyFire || GameHost.keyBack || GameHost.keySelect || GameHost.keyUp || GameHost.keyDown
						|| GameHost.keyLeft || GameHost.keyRight);
			}
		}, 1000);
		host.keyReleased(key);
		Emulator.sleep(60);
	}

	static boolean scene(final int scene) {
		return Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return GameHost.screenState == scene;
			}
		}, 3000);
	}

	static BattleWindow open() {
		press(LEFT_SOFT);
		assertTrue(scene(12));
		Emulator.sleep(100); // the rest of the map's frame
		return (BattleWindow) Emulator.field(host, "archivePanel");
	}

	/** Opens the menu on tab t and enters the page. */
	static BattleWindow page(int t) {
		BattleWindow menu = open();
		// Steps right along the tab bar until tab equals t, with at most 12 presses, then asserts
		// it arrived. From tab 0, page(3) takes three presses.
		for (int i = 0; i < 12 && Emulator.intField(menu, "tab") != t; i++)
			press(RIGHT);
		assertEquals(t, Emulator.intField(menu, "tab"));
		press(FIRE);
		return menu;
	}

	static void close() {
		BattleWindow menu = (BattleWindow) Emulator.field(host, "archivePanel");
		// A non-zero state means a page or sub-list is open, and each right soft key backs out one
		// level. The final press from state 0 closes the menu itself.
		while (Emulator.intField(menu, "state") != 0)
			press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		assertTrue(scene(11));
	}

	static void paint(BattleWindow menu) {
		menu.paint(Image.createImage(240, 320).getGraphics());
	}

	@Test
	public void a_theLeftSoftKeyOpensTheMenuOnTheMapAndTheRightSoftKeyClosesIt() {
		BattleWindow menu = open();
		assertNotNull(menu);
		assertEquals(0, Emulator.intField(menu, "tab"));
		press(RIGHT_SOFT);
		assertTrue(scene(11));
		assertNull(Emulator.field(host, "archivePanel"));
	}

	@Test
	public void b_theStatusPageShowsEachMember() {
		BattleWindow menu = page(0);
		for (int i = 0; i < hero.activeIds.length; i++) {
			assertEquals(i, Emulator.intField(menu, "member"));
			paint(menu);
			press(RIGHT);
		}
		assertEquals(0, Emulator.intField(menu, "member"));
		close();
	}

	@Test
	public void c_aDrugUsedOnAMemberHealsItAsItsRowSays() {
		// At 100 hp the heal shows clearly: 100 plus the row's 150 gives the 250 asserted below.
		hero.setHp(0, 100);
		int count = hero.database.items[0].count;
		BattleWindow menu = page(1);
		press(FIRE);
		assertEquals("choose the member", 2, Emulator.intField(menu, "state"));
		paint(menu);
		press(FIRE);
		assertEquals("金创药 +150", 250, hero.getHp(0));
		assertEquals(count - 1, hero.database.items[0].count);
		// Two rows down is bag row 2. Choosing it puts the menu in state 9, and its count stays 2,
		// so a refused item is not consumed.
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals("土遁符: 不能使用", 9, Emulator.intField(menu, "state"));
		press(FIRE);
		assertEquals(2, hero.database.items[2].count);
		close();
	}

	@Test
	public void d_equipmentPutOnChangesTheTotals() {
		hero.database.addEquip(0, 0, 1);
		int min = hero.getMinAttack(0), max = hero.getMaxAttack(0);
		BattleWindow menu = page(2);
		press(FIRE);
		assertEquals("the pieces that fit slot 0", 1, hero.activeGear.length);
		paint(menu);
		press(FIRE);
		assertEquals(min + 20, hero.getMinAttack(0));
		assertEquals(max + 30, hero.getMaxAttack(0));
		assertEquals("青钢剑", hero.gearGrid[hero.indexOfId(0)][0].name);
		close();
	}

	@Test
	public void e_theSkillPageListsTheLearnedSkills() {
		BattleWindow menu = page(3);
		assertTrue(hero.slotStats[0].length > 0);
		// One press more than there are skills, so the row must stop on the last skill rather than
		// wrap to the first.
		for (int i = 0; i <= hero.slotStats[0].length; i++)
			press(DOWN);
		assertEquals(hero.slotStats[0].length - 1, Emulator.intField(menu, "row"));
		paint(menu);
		close();
	}

	/**
	 * Five UPs reach the top of the pet list from the rows used here. Then pet DOWNs pick the pet,
	 * FIRE opens its actions, action DOWNs pick one and FIRE applies it. For example, petAction(1,
	 * 2) applies the third action to the second pet.
	 */
	static void petAction(int pet, int action) {
		for (int i = 0; i < 5; i++)
			press(UP);
		for (int i = 0; i < pet; i++)
			press(DOWN);
		press(FIRE);
		for (int i = 0; i < action; i++)
			press(DOWN);
		press(FIRE);
	}

	@Test
	public void f_eachPetAction() {
		// No pet is reachable from a new game but by capture in battle: its call adds them here.
		hero.addBagItem(0, 3, 2, host);
		hero.addBagItem(0, 5, 1, host);
		hero.database.addItem(21, 1);
		BattleWindow menu = page(4);
		petAction(0, 0);
		assertEquals("技能", 3, Emulator.intField(menu, "state"));
		paint(menu);
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		int energy = hero.itemGrid[0][0].maxEnergy;
		petAction(0, 1);
		press(FIRE);
		assertEquals("喂养 宠物口粮", energy + 5, hero.itemGrid[0][0].maxEnergy);
		assertEquals(-1, hero.database.indexOf(21));
		press(RIGHT_SOFT);
		press(RIGHT_SOFT);
		petAction(1, 2);
		assertSame("出战", hero.itemGrid[0][1], hero.pets[0]);
		assertEquals(0, hero.itemGrid[0][0].experience);
		petAction(1, 3);
		assertEquals("休息", 0, hero.itemGrid[0][1].experience);
		// Action 4 removes the first pet and leaves one, now at index 0. Making that one fight and
		// then removing it empties pets[0].
		petAction(0, 4);
		assertEquals("放生", 1, hero.itemGrid[0].length);
		petAction(0, 2);
		petAction(0, 4);
		assertNull("the last pet, released, fights no more", hero.pets[0]);
		close();
	}

	@Test
	public void g_formationWithTheCodesRefusals() {
		BattleWindow menu = page(5);
		for (int i = 0; i < 4; i++)
			press(UP);
		press(FIRE);
		assertEquals("主角不能离队", 2, Emulator.intField(host, "teamState"));
		press(FIRE);
		assertEquals(0, Emulator.intField(host, "teamState"));
		assertEquals("member 1 joined in chapter 3", 2, hero.activeIds.length);
		press(DOWN);
		press(FIRE);
		assertEquals("member 1 stands by", -1, hero.slotIds[1]);
		press(FIRE);
		assertEquals(1, hero.slotIds[1]);
		hero.addActiveId(2);
		hero.addActiveId(3);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		assertEquals("队伍不能超过三人", 1, Emulator.intField(host, "teamState"));
		paint(menu);
		press(FIRE);
		press(RIGHT_SOFT);
		assertEquals("back on the tab bar", 0, Emulator.intField(menu, "state"));
		close();
	}
}
