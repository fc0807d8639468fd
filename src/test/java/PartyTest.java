/*
 * Checks the Hero a new game creates: its starting gold, crystals and bag, how the Database stacks
 * and drops drug and equipment rows, what drugs and worn pieces do to member 0's totals, and how
 * pets join. The tests act on the Hero's methods directly rather than through menus. They share
 * that one Hero in name order, so each starts from the bag the previous test left; for example, e_
 * wears the level-0 piece c_ kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 5: the party and its inventory, on Hero as a new game creates it and the shipped tables. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyTest {
	static final GameHost host = Emulator.host();
	static final Hero hero = newGame();

	static Hero newGame() {
		Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return ((SceneRenderer) Emulator.field(host, "helpScreen")).stage == 1;
			}
		}, 8000);
		Emulator.press(-7);
		Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return GameHost.currentMode == 3 && GameHost.screenState == 4;
			}
		}, 15000);
		Emulator.press(-5);
		// Returns as soon as gameState is set; the opening scripts are left running.
		Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return host.gameState != null;
			}
		}, 15000);
		return host.gameState;
	}

	static int count(int drugId) {
		return hero.database.items[hero.database.indexOf(drugId)].count;
	}

	@Test
	public void a_aNewGameStartsWithTheStartingGoldAndBag() {
		assertEquals(500, hero.gold);
		assertEquals(10, hero.bloodCrystals);
		int[] ids = { 0, 5, 20, 15 }, counts = { 5, 5, 2, 1 };
		assertEquals(4, hero.database.items.length);
		for (int i = 0; i < ids.length; i++) {
			assertEquals(ids[i], hero.database.items[i].id);
			assertEquals(counts[i], hero.database.items[i].count);
		}
		assertEquals("金创药", hero.database.items[0].name);
		assertNull(hero.database.equips);
		assertEquals(hero.getMaxHp(0), hero.getHp(0));
	}

	@Test
	public void b_drugsStackOnTheirRowAndTheRowGoesAtZero() {
		Database bag = hero.database;
		// Adding 2 to id 5 stacks on its existing row, 5 + 2 = 7, instead of opening a new row.
		bag.addItem(5, 2);
		assertEquals(7, count(5));
		assertEquals(-1, bag.indexOf(13));
		bag.addItem(13, 1);
		assertEquals(4, bag.indexOf(13));
		// Consuming all 7 removes row 1, so id 13 moves up from index 4 to 3 and the bag is back
		// to four rows.
		bag.consumeItem(bag.indexOf(5), 7);
		assertEquals(-1, bag.indexOf(5));
		assertEquals("later rows move down", 3, bag.indexOf(13));
		assertEquals(4, bag.items.length);
	}

	@Test
	public void c_equipmentRowsAreKeyedByPieceAndEnhanceLevel() {
		Database bag = hero.database;
		bag.addEquip(0, 0, 2);
		bag.addEquip(4, 0, 1);
		assertEquals(0, bag.indexOf(0, 0));
		assertEquals(-1, bag.indexOf(0, 1));
		// Moves one piece from level 0 to level 1. The level-0 row drops from 2 to 1, and a new
		// level-1 row holds 1, since rows are keyed by the id and level pair.
		bag.upgradeEquip(0, 0);
		assertEquals(1, bag.equips[bag.indexOf(0, 0)].count);
		assertEquals(1, bag.equips[bag.indexOf(0, 1)].count);
		bag.loadCategory(0);
		assertEquals(2, bag.entries.length);
		bag.loadCategory(4);
		assertEquals(1, bag.entries.length);
		assertEquals(4, bag.entries[0][0]);
		bag.consumeEquip(bag.indexOf(0, 1), 1);
		bag.consumeEquip(bag.indexOf(4, 0), 1);
		assertEquals(1, bag.equips.length);
	}

	@Test
	public void d_aDrugHealsAsItsRowSays() {
		int max = hero.getMaxHp(0);
		hero.setHp(0, 100);
		hero.applyUseItem(0, hero.database.indexOf(0), 0);
		assertEquals("金创药 +150", 250, hero.getHp(0));
		hero.database.addItem(1, 1);
		hero.setHp(0, 100);
		hero.applyUseItem(0, hero.database.indexOf(1), 0);
		// Id 1 heals 100 plus 30% of the total. With a total of 500, from 100 hp that gives 100 +
		// 100 + 150 = 350, which is 200 + 500 * 30 / 100.
		assertEquals("续命丸 30% +100", 200 + max * 30 / 100, hero.getHp(0));
		hero.setHp(0, max - 10);
		hero.applyUseItem(0, hero.database.indexOf(0), 0);
		assertEquals("capped at the total", max, hero.getHp(0));
		// At 0 hp the first drug heals nothing. Only id 13 then brings the member back, to 30% of
		// the total: 150 of 500.
		hero.setHp(0, 0);
		hero.applyUseItem(0, hero.database.indexOf(0), 0);
		assertEquals("no healing of the fallen", 0, hero.getHp(0));
		hero.database.addItem(13, 1);
		hero.applyUseItem(0, hero.database.indexOf(13), 0);
		assertEquals("还魂丹 revives at 30%", max * 30 / 100, hero.getHp(0));
		hero.database.addItem(11, 1);
		hero.setRage(0, 90);
		hero.applyUseItem(0, hero.database.indexOf(11), 0);
		assertEquals("怒气丹 +30, capped at 100", 100, hero.getRage(0));
	}

	@Test
	public void e_equipmentPutOnChangesTheTotals() {
		int min = hero.getMinAttack(0), max = hero.getMaxAttack(0), crit = hero.getLuck(0);
		hero.applyEffects(0, 0);
		assertEquals("only 青钢剑 fits hero 0's class", 1, hero.activeGear.length);
		assertEquals(hero.getMinAttack(0) + 20, hero.previewHp(0, 0, 0, 0));
		// Wears the piece in slot 0. It was the bag's only equipment row, so removing it leaves
		// equips null.
		hero.equipGear(0, 0, 0, 0);
		assertEquals(min + 20, hero.getMinAttack(0));
		assertEquals(max + 30, hero.getMaxAttack(0));
		assertEquals(crit + 2, hero.getLuck(0));
		assertNull("the worn piece leaves the bag", hero.database.equips);
		hero.database.addEquip(7, 0, 1);
		hero.applyEffects(1, 0);
		assertNull("皮甲 needs level 10", hero.activeGear);
		// A slot argument of -1, -1 takes the worn piece off. Attack returns to the earlier value,
		// and the piece gets a bag row again.
		hero.equipGear(0, 0, -1, -1);
		assertEquals(min, hero.getMinAttack(0));
		assertTrue("and back to the bag", hero.database.indexOf(0, 0) >= 0);
	}

	@Test
	public void f_aPetJoinsThePartyAndTheFirstFights() {
		hero.addBagItem(0, 3, 2, host);
		hero.addBagItem(0, 5, 1, host);
		assertEquals(2, hero.itemGrid[0].length);
		assertEquals("秃鹫", hero.itemGrid[0][0].petName);
		assertEquals(2, hero.itemGrid[0][0].level);
		assertTrue(hero.itemGrid[0][0].maxHp > 0);
		assertSame(hero.itemGrid[0][0], hero.pets[0]);
		assertEquals(0, hero.itemGrid[0][1].experience);
	}
}
