/*
 * Tests the battle shop, the three town shops and the forge by sending keys to one shared host.
 * The static block starts a new game and runs the story up to the story battle, where a_ buys. a_
 * then finishes the story and moves to town, so the later tests find the hero on map 0, where
 * talkTo walks him to each keeper. num reads shop, forge and battle state from the host's
 * animation, cutscene and creditsScreen objects. press paces itself by the game's frame counter
 * rather than by sleeps. g_ checks the shop tables alone, with no game running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 11: the battle shop in a new game's story battle; the town shops and the forge, by talking to their keepers on map 0. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
	static final int SELECT = -5, BACK = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static GameHost host = Emulator.host();

	static {
		Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return ((SceneRenderer) Emulator.field(host, "helpScreen")).stage == 1;
			}
		}, 5000);
		press(BACK);
		Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return GameHost.currentMode == 3 && GameHost.screenState == 4;
			}
		}, 15000);
		press(SELECT); // New game
		story(true);
	}

	/** The new game's story as MapTest goes through it; it stops at the story battle, or hands it back as won. */
	static void story(boolean toBattle) {
		// Polls every 100 ms, at most 300 times. With toBattle false, it ends after 10 calm polls
		// in a row on the free map.
		for (int calm = 0, i = 0; calm < 10 && i < 300; i++) {
			Emulator.sleep(100);
			int mode = GameHost.currentMode, scene = GameHost.screenState;
			// With toBattle set, the first sight of mode 46 returns at once and leaves the battle
			// running. Otherwise mode 46 is ended with setScreen(47).
			if (mode == 46 && toBattle)
				return;
			if (mode == 46)
				host.setScreen(47);
			else if (mode == 8 && scene == 11 && !Emulator.flag(host, "autoAdvance") && !toBattle)
				calm++;
			else {
				calm = 0;
				press(mode == 43 || mode == 44 || scene == 29 ? 48 : Emulator.flag(host, "showingCg") ? BACK : SELECT);
			}
		}
	}

	/** A press held for two frames of the run loop, then two frames released (a loaded machine delays frames). */
	static void press(int key) {
		host.keyPressed(key);
		frames();
		host.keyReleased(key);
		frames();
	}

	/**
	 * Waits for frameCount to change, twice, up to 3 seconds each time. A wait that times out
	 * simply moves on.
	 */
	static void frames() {
		for (int i = 0; i < 2; i++) {
			final int frame = GameHost.frameCount;
			Emulator.waitUntil(new Emulator.Condition() {
				public boolean holds() {
					return GameHost.frameCount != frame;
				}
			}, 3000);
		}
	}

	static Actor hero() {
		return (Actor) Emulator.field(host, "player");
	}

	static void walk(int key, final boolean x, final int to) {
		host.keyPressed(key);
		Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return Math.abs((x ? hero().posX : hero().posY) - to) < 6;
			}
		}, 10000);
		host.keyReleased(key);
		Emulator.sleep(150);
	}

	/** Walks below the keeper (tile x, row 14), steps up to it, talks and reads the greeting. */
	static void talkTo(final int kind, int tileX) {
		// The keepers stand on row 14. y 248 is 15 * 16 + 8, the centre of the tile below them,
		// and tileX * 16 + 8 is the keeper's column centre, for example 200 for tile 12.
		walk(hero().posY < 248 ? DOWN : UP, false, 248);
		walk(hero().posX < tileX * 16 + 8 ? RIGHT : LEFT, true, tileX * 16 + 8);
		// Taps UP until the hero is hidden with fxFrame equal to kind, giving up after 8 taps.
		for (int i = 0; i < 8 && !(hero().hidden && hero().fxFrame == kind); i++) {
			host.keyPressed(UP);
			Emulator.sleep(60);
			host.keyReleased(UP);
			Emulator.sleep(60);
		}
		// Kind 32 opens scene 42 and the shop kinds open scene 30. SELECT is pressed until the
		// scene shows, at most 10 times.
		int scene = kind == 32 ? 42 : 30;
		for (int i = 0; i < 10 && GameHost.screenState != scene; i++)
			press(SELECT);
		assertEquals(scene, GameHost.screenState);
	}

	/** A number of the shop (animation), the forge (cutscene) or the battle (creditsScreen) GameHost holds. */
	static int num(String screen, String name) {
		return Emulator.intField(Emulator.field(host, screen), name);
	}

	static int heldEquip(int id, int level) {
		int i = host.gameState.database.indexOf(id, level);
		// Column 2 of the row is its count. A piece with no row counts as 0.
		return i < 0 ? 0 : host.gameState.database.secondaryMap[i][2];
	}

	static void leave() {
		press(BACK);
		press(BACK);
		assertEquals(11, GameHost.screenState);
	}

	/** Presses the key, reading away the battle's tips (state 16) before and after. */
	static void battlePress(int key) {
		// Reads away tips both before and after the key, at most 20 SELECTs each time. The key
		// itself is sent only on the first pass.
		for (int k = 0; k < 2; k++) {
			for (int i = 0; i < 20 && num("creditsScreen", "gameState") == 16; i++)
				press(SELECT);
			if (k == 0)
				press(key);
		}
	}

	@Test
	public void a_theBattleShopSellsItsDrugsDuringTheStoryBattle() {
		try {
			// The finally block finishes the story and moves to town even when the shop checks
			// fail, so the later tests still start on map 0.
			battleShop();
		} finally {
			story(false);
			Emulator.toTown();
		}
	}

	static void battleShop() {
		assertTrue(Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return num("creditsScreen", "gameState") % 16 == 0; // choosing the acting hero, or a tip
			}
		}, 10000));
		battlePress(SELECT);
		for (int i = 0; i < 10 && num("creditsScreen", "menuIndex") != 4; i++)
			battlePress(LEFT); // to slot 4 of the ring, once it has turned in
		battlePress(SELECT);
		assertEquals(4, num("creditsScreen", "gameState"));
		ShopData.Goods goods = ((ShopData) Emulator.field(Emulator.field(host, "creditsScreen"), "battleUi")).items[0][0];
		int gold = host.gameState.gold, held = Emulator.held(goods.id);
		battlePress(SELECT);
		battlePress(SELECT); // one
		assertEquals("购买成功", 0, num("creditsScreen", "buyResult"));
		assertEquals(gold - goods.price, host.gameState.gold);
		assertEquals(held + 1, Emulator.held(goods.id));
		battlePress(SELECT);
		host.gameState.gold = goods.price - 1;
		battlePress(SELECT);
		battlePress(SELECT);
		assertEquals("金钱不够", 1, num("creditsScreen", "buyResult"));
		battlePress(SELECT);
		host.gameState.gold = gold;
		// After the purchase, held + 1 are carried, and adding 98 - held brings the stack to 99.
		// One more buy is then refused with buyResult 2, and the count stays at 99.
		host.gameState.database.addItem(goods.id, 98 - held);
		battlePress(SELECT);
		battlePress(SELECT);
		assertEquals("超过最大携带数量", 2, num("creditsScreen", "buyResult"));
		assertEquals(99, Emulator.held(goods.id));
		battlePress(SELECT);
		battlePress(BACK);
		assertEquals(1, num("creditsScreen", "gameState")); // the ring
	}

	@Test
	public void b_eachTownShopSellsFromItsListForGold() {
		for (int kind = 33; kind <= 35; kind++) {
			talkTo(kind, 12 + (kind - 33) * 6);
			ShopData stock = (ShopData) Emulator.field(Emulator.field(host, "animation"), "shop");
			assertEquals(0, num("animation", "state")); // welcome
			press(SELECT);
			// Two DOWNs reach the third row. RIGHT to the next, shorter category must reset cursor
			// plus scroll to 0 rather than keep the row.
			if (stock.categories.length > 1) {
				press(DOWN);
				press(DOWN); // the third row, then a shorter category: its first row
				press(RIGHT);
				assertEquals(0, num("animation", "cursor") + num("animation", "scroll"));
			}
			int c = num("animation", "category");
			assertEquals(stock.categories.length > 1 ? 1 : 0, c);
			press(SELECT);
			assertEquals(2, num("animation", "state")); // quantity 1
			int gold = host.gameState.gold, id = kind == 33 ? stock.items[c][0].id : stock.equips[c][0].id;
			int before = kind == 33 ? Emulator.held(id) : heldEquip(id, 0);
			press(SELECT);
			assertEquals("购买成功", 0, num("animation", "result"));
			assertEquals(gold - (kind == 33 ? stock.items[c][0].price : stock.equips[c][0].price), host.gameState.gold);
			assertEquals(before + 1, kind == 33 ? Emulator.held(id) : heldEquip(id, 0));
			press(SELECT);
			leave();
			assertNull(Emulator.field(host, "animation"));
		}
	}

	@Test
	public void c_shortOfGoldTheShopSaysSoAndSellsNothing() {
		talkTo(35, 24);
		press(SELECT);
		for (int i = 0; i < 8; i++)
			press(DOWN); // 天罡剑, 3000
		press(SELECT);
		int gold = host.gameState.gold;
		press(SELECT);
		assertEquals("金钱不足", 1, num("animation", "result"));
		assertEquals(gold, host.gameState.gold);
		assertEquals(0, heldEquip(16, 0));
		press(SELECT);
		leave();
	}

	@Test
	public void d_quantityRunsFrom1To99LessWhatIsHeld() {
		talkTo(33, 12);
		press(SELECT);
		press(SELECT);
		// cap is 99 less the drug-0 items already held. From cap - 1, DOWN brings the quantity to
		// cap, and UP from 2 brings it down to 1.
		int cap = 99 - Emulator.held(0);
		Emulator.set(Emulator.field(host, "animation"), "quantity", Integer.valueOf(cap - 1));
		press(DOWN);
		assertEquals(cap, num("animation", "quantity"));
		Emulator.set(Emulator.field(host, "animation"), "quantity", Integer.valueOf(2));
		press(UP);
		assertEquals(1, num("animation", "quantity"));
		press(BACK);
		leave();
	}

	@Test
	public void e_theForgeStrengthensAWeaponForGoldAndABloodCrystal() {
		host.gameState.gold = 10000;
		talkTo(32, 30);
		press(SELECT);
		assertEquals(1, num("cutscene", "screenState")); // the weapons held: 青钢剑
		press(SELECT);
		assertEquals(40, num("cutscene", "baseRate"));
		press(DOWN); // extra chance, a point a press
		int extra = num("cutscene", "extraLevel"), gold = host.gameState.gold, crystals = host.gameState.bloodCrystals;
		assertEquals(1, extra);
		press(SELECT);
		int result = num("cutscene", "resultCode"); // 0 强化成功, 1 强化失败
		assertTrue(result == 0 || result == 1);
		// The cost is 80% of 100 plus 100 per extra point. With one extra point that is 80 + 100 =
		// 180 gold, and one crystal whether the attempt succeeds or fails.
		assertEquals(gold - 100 * 80 / 100 - 100 * extra, host.gameState.gold);
		assertEquals(crystals - 1, host.gameState.bloodCrystals);
		assertEquals(result == 0 ? 1 : 0, heldEquip(0, 1));
		press(SELECT);
		leave();
	}

	/**
	 * Moves down row rows, selects the weapon, confirms, then reads resultCode and dismisses it.
	 * The forge goes back to row 0 afterwards, so each call counts from the top.
	 */
	static int forgeRow(int row) {
		for (int i = 0; i < row; i++)
			press(DOWN);
		press(SELECT);
		press(SELECT);
		int result = num("cutscene", "resultCode");
		press(SELECT);
		return result;
	}

	@Test
	public void f_theForgeRefusesAtLevel70OrShortOfGoldOrCrystalsAndFailsAtRate0() {
		host.gameState.database.addEquip(16, 0, 1); // 天罡剑, level 70
		host.gameState.database.addEquip(1, 8, 1); // 柳叶剑 +8: rate 0, cost 0
		talkTo(32, 30);
		press(SELECT);
		int gold = host.gameState.gold, crystals = host.gameState.bloodCrystals;
		// Refusals leave gold unchanged. Row 1 gives code 4, row 0 with no gold gives 2, and row 0
		// with no crystals gives 3.
		assertEquals("达到最大等级", 4, forgeRow(1));
		host.gameState.gold = 0;
		assertEquals("金钱不足", 2, forgeRow(0));
		host.gameState.gold = gold;
		host.gameState.bloodCrystals = 0;
		assertEquals("血精石不够", 3, forgeRow(0));
		assertEquals(gold, host.gameState.gold);
		host.gameState.bloodCrystals = crystals;
		// Row 2 has rate 0, so it fails with code 1. It still takes one crystal, and the piece
		// stays at level 8.
		assertEquals("强化失败", 1, forgeRow(2));
		Object forge = Emulator.field(host, "cutscene");
		String first = ((Equipment[]) Emulator.field(forge, "weaponList"))[0].description;
		assertEquals("back on row 0, its text", GfxUtil.wrapText(first, 100)[0], ((String[]) Emulator.field(forge, "descLines"))[0]);
		assertEquals(crystals - 1, host.gameState.bloodCrystals);
		assertEquals(1, heldEquip(1, 8));
		leave();
	}

	@Test
	public void g_eachShopStocksTheTableRowsWithAPriceAtThatPrice() {
		ShopData drugs = new ShopData(0), battle = new ShopData(3), armour = new ShopData(1), weapons = new ShopData(2);
		// For each drug id from 0 to 24, special 1 places it only in shop 3 and any other value
		// only in shop 0. Its price there must equal valueE, and an id listed nowhere gets price
		// 0.
		for (int id = 0; id < 25; id++) {
			DrugInfo d = new DrugInfo(id, 0);
			ShopData.Goods[] in = (d.special == 1 ? battle : drugs).items[0], out = (d.special == 1 ? drugs : battle).items[0];
			int price = 0;
			for (int i = 0; i < in.length; i++)
				price = in[i].id == id ? in[i].price : price;
			for (int i = 0; i < out.length; i++)
				assertTrue(out[i].id != id);
			assertEquals(d.valueE, price);
		}
		// sold counts pieces 0 to 16 that have a price. Each listed armour or weapon row takes one
		// off, so ending at 0 means the two shops list as many rows as there are priced pieces.
		int sold = 0;
		for (int id = 0; id < 17; id++)
			sold += new Equipment(id, 0, 1).price > 0 ? 1 : 0;
		for (int c = 0; c < armour.equips.length; c++)
			for (int i = 0; i < armour.equips[c].length; i++, sold--)
				assertTrue(armour.equips[c][i].category == armour.equips[c][0].category && armour.equips[c][i].category != 0);
		assertEquals(1, weapons.equips.length);
		for (int i = 0; i < weapons.equips[0].length; i++, sold--)
			assertEquals(0, weapons.equips[0][i].category);
		assertEquals(0, sold);
	}
}
