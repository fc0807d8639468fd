import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 4: the battle screen (TransitionTask) as GameHost's modes 45/46/47 run it, from a new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
	static final int RIGHT_SOFT = -7, FIRE = -5, DOWN = -2, RIGHT = -4, KEY0 = 48;
	static GameHost host = Emulator.host();

	static { // a device paints after each repaint(), the headless host does not; the skill banner, the drug list
		// and the result panels advance in paint
		Thread painter = new Thread(() -> {
			javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(240, 320).getGraphics();
			while (true) {
				try {
					host.paint(g);
				} catch (Throwable e) { // a frame painted while the run loop swaps screens
				}
				Emulator.sleep(30);
			}
		});
		painter.setDaemon(true);
		painter.start();
	}

	static TransitionTask tt() {
		return (TransitionTask) Emulator.field(host, "creditsScreen");
	}

	static int state() {
		return tt() == null ? -99 : Emulator.intField(tt(), "gameState");
	}

	static int get(String field) {
		return Emulator.intField(tt(), field);
	}

	static Hero party() {
		return (Hero) Emulator.field(host, "gameState");
	}

	static Enemy[] foes() {
		return (Enemy[]) Emulator.field(tt(), "enemyStats");
	}

	static Actor[] heroes() {
		return (Actor[]) Emulator.field(tt(), "enemies");
	}

	static int acting() {
		return ((int[]) Emulator.field(tt(), "partyIds"))[get("selectedIndex")];
	}

	static boolean inPlay() {
		return GameHost.currentMode == 8 && GameHost.screenState == 11 && !Emulator.flag(host, "autoAdvance");
	}

	static void until(Emulator.Condition c) {
		assertTrue("stuck in state " + state(), Emulator.waitUntil(c, 15000));
	}

	static void waitState(int s) {
		until(() -> state() == s);
	}

	/** Hands on turns that are not the player's hero's: a pet stands by (宠物待机). */
	static void turnOver() {
		until(() -> state() == 0 || state() == 11 || state() == 15 || tt() == null);
		while (state() == 15) {
			Emulator.press(DOWN);
			Emulator.press(FIRE);
			until(() -> state() != 15);
		}
	}

	static void ring() {
		waitState(0);
		Emulator.press(FIRE);
		until(() -> state() == 1 && !Emulator.flag(tt(), "cursorAnimating"));
	}

	/** Opens the acting hero's command ring and confirms ring position pos. */
	static void command(int pos) {
		ring();
		for (int i = 0; i < pos; i++)
			Emulator.press(RIGHT);
		Emulator.press(FIRE);
	}

	/** Presses fire through the result messages until the player walks the map again. */
	static void backToTheMap() {
		for (int i = 0; i < 60 && tt() != null; i++)
			Emulator.press(FIRE);
		until(() -> inPlay());
	}

	/** What a roaming monster's touch does: exitRequested, and on its 11th frame mode 45. */
	static void encounter() {
		Emulator.set(host, "exitRequested", Boolean.TRUE);
		waitState(0);
		assertFalse(Emulator.flag(host, "editMode"));
	}

	/** Gives the game dice that roll the lowest inside the named method; returns the game's own. */
	static java.util.Random lowestIn(String method) {
		java.util.Random dice = (java.util.Random) Emulator.field(GfxUtil.class, "random");
		Emulator.set(GfxUtil.class, "random", new java.util.Random() {
			public int nextInt() {
				for (StackTraceElement e : new Throwable().getStackTrace())
					if (e.getMethodName().equals(method))
						return 0;
				return super.nextInt();
			}
		});
		return dice;
	}

	static Object call(String name, int... args) throws Exception {
		Class[] types = new Class[args.length];
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = int.class;
			values[i] = new Integer(args[i]);
		}
		java.lang.reflect.Method m = TransitionTask.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(tt(), values);
	}

	@Test
	public void a_theChapterScriptBattleStartsWithThePartyAndMonstersPlaced() {
		TransitionTask.flagsTable = new int[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 }; // no tutorial pages
		Emulator.waitUntil(() -> ((SceneRenderer) Emulator.field(host, "helpScreen")).stage == 1, 5000);
		Emulator.press(RIGHT_SOFT);
		Emulator.waitUntil(() -> GameHost.currentMode == 3 && GameHost.screenState == 4, 15000);
		Emulator.press(FIRE); // new game: chapter 1, the prologue, chapter 2 ends in its story battle
		for (int i = 0; i < 200 && GameHost.currentMode != 46; i++) {
			Emulator.sleep(100);
			if (GameHost.currentMode != 45)
				Emulator.press(GameHost.currentMode == 43 || GameHost.currentMode == 44 || GameHost.screenState == 29 ? KEY0 : FIRE);
		}
		assertEquals(46, GameHost.currentMode);
		assertEquals(3, host.cgIndex);
		assertTrue("a story battle", Emulator.flag(host, "editMode"));
		assertEquals(1, get("unitCount"));
		assertEquals(2, get("enemyCount"));
		assertEquals(18, foes()[0].index);
		waitState(0); // the hero has walked in: the middle row; two monsters take rows 0 and 2
		assertEquals(170, heroes()[0].posX);
		assertEquals(195, heroes()[0].posY);
		Actor[] monsters = (Actor[]) Emulator.field(tt(), "actors");
		assertEquals(50 + 155 * 1000, monsters[0].posX + monsters[0].posY * 1000);
		assertEquals(30 + 245 * 1000, monsters[1].posX + monsters[1].posY * 1000);
	}

	@Test
	public void b_attackStrikesThePickedEnemyThenTheEnemiesStrikeBack() {
		Enemy[] foes = foes();
		int hp = party().getHp(0), before = foes[1].maxHp;
		command(0);
		assertEquals(2, state());
		Emulator.press(DOWN); // the second monster
		assertEquals(1, get("menuCursor"));
		foes[1].luck = 0; // it never dodges
		Emulator.press(FIRE);
		waitState(8); // the monsters' turns
		assertTrue(foes[1].maxHp < before);
		waitState(0);
		assertTrue("the monsters struck the hero", party().getHp(0) < hp);
	}

	@Test
	public void c_defendRaisesTheGuardAndPassesTheTurn() {
		command(5);
		waitState(8);
		assertEquals("half the defence the blows meet", party().getBaseAttack(0) / 2, heroes()[0].maxHp);
		assertTrue(heroes()[0].mp > 0);
	}

	@Test
	public void d_theStoryBattleIsWonWithAttacksAloneAndPaysGoldExperienceAndDrops() {
		Enemy[] foes = foes();
		int gold = party().gold, level = party().getLevel(0), exp = party().getExp(0);
		java.util.Random dice = lowestIn("updateBattleRound"); // each monster drops the first item of its level band
		int drop = ((int[][]) Emulator.field(TransitionTask.class, "skillGroups"))[0][0], dropped = Emulator.held(drop);
		for (int turn = 0; state() != 11; turn++) { // 攻击 alone, on the first living monster
			assertTrue("won within 40 turns", turn < 40);
			command(0);
			Emulator.press(FIRE);
			until(() -> state() == 0 || state() == 11);
		}
		until(() -> Emulator.flag(tt(), "messageWaiting"));
		Emulator.set(GfxUtil.class, "random", dice);
		assertEquals(dropped + 2, Emulator.held(drop));
		for (int[] row : party().database.primaryMap)
			assertTrue("no empty slot filed as a drug", row[0] >= 0);
		assertEquals(gold + foes[0].goldDrop + foes[1].goldDrop, party().gold);
		int gain = 0, at = heroes()[0].level; // the level before the payout
		for (int i = 0; i < foes.length; i++) {
			int base = foes[i].baseExp;
			gain += foes[i].level >= at ? 10 * (foes[i].level - at) * base / 100 + base : at - foes[i].level > 7 ? 5 * base / 100 : base / 10;
		}
		assertEquals("EXP split over the one hero", gain, heroes()[0].fxTicks);
		assertTrue(party().getLevel(0) > level || party().getExp(0) > exp);
		for (int i = 0; i < 60 && tt() != null; i++)
			Emulator.press(FIRE);
		until(() -> GameHost.currentMode == 7 || GameHost.currentMode == 8);
	}

	@Test
	public void e_touchingARoamingMonsterOnTheFieldMapStartsARandomBattle() throws Exception {
		for (int calm = 0, i = 0; calm < 5 && i < 300; i++) { // chapters 3 to 5, until the player has control
			Emulator.sleep(100);
			calm = inPlay() ? calm + 1 : 0;
			if (GameHost.currentMode == 46)
				host.setScreen(47); // chapter 5's battle, won as it hands back
			else if (calm == 0)
				Emulator.press(GameHost.screenState == 29 ? KEY0 : Emulator.flag(host, "showingCg") ? RIGHT_SOFT : FIRE);
		}
		java.lang.reflect.Method enterMap = GameHost.class.getDeclaredMethod("enterMap", new Class[] { int.class, int.class, int.class });
		enterMap.setAccessible(true);
		java.util.Random dice = lowestIn("setupLevel"); // monsters of type 0
		enterMap.invoke(host, new Object[] { new Integer(2), new Integer(12), new Integer(13) }); // 2 tiles above a monster
		until(() -> GameHost.currentMode == 46 && state() == 0);
		Emulator.set(GfxUtil.class, "random", dice);
		assertEquals(2, host.mapId);
		assertFalse("a random battle", Emulator.flag(host, "editMode"));
		int n = get("enemyCount");
		assertTrue(n == 2 || n == 3);
		for (int i = 0; i < n; i++)
			assertTrue(foes()[i].index < 2 && foes()[i].level >= 2);
		assertEquals("chapter 3 brought a second hero", 2, get("unitCount"));
	}

	@Test
	public void f_aSkillNeedsItsCostThenTakesTargetsAndChargesIt() {
		int id = acting(), slot = get("selectedIndex");
		Skill skill = party().slotStats[id][0];
		if (skill.mode == 0)
			party().setMp(id, skill.cost - 1);
		else
			party().setRage(id, skill.cost - 1);
		command(1);
		assertEquals(3, state());
		Emulator.press(FIRE);
		assertEquals("真气不足 (3) / 怒气不足 (4)", skill.mode == 0 ? 3 : 4, get("menuState"));
		Emulator.press(FIRE);
		if (skill.mode == 0)
			party().setMp(id, skill.cost + 5);
		else
			party().setRage(id, skill.cost + 5);
		Emulator.press(FIRE);
		assertEquals("targets: monsters (1), party (2)", skill.kind == 0 ? 1 : 2, get("menuState"));
		Emulator.press(FIRE);
		assertEquals(5, skill.mode == 0 ? party().getMp(id) : party().getRage(id));
		until(() -> !((boolean[]) Emulator.field(tt(), "unitAlive"))[slot] && state() != 3);
	}

	@Test
	public void fa_theDrugUsedIsTheOneTheBattleListShows() {
		turnOver();
		int id = ((int[]) Emulator.field(tt(), "partyIds"))[0];
		Database bag = party().database;
		int[][] rows = bag.primaryMap;
		bag.primaryMap = new int[rows.length + 1][];
		bag.primaryMap[0] = new int[] { 21, 1 }; // pet food, which the battle's list leaves out
		System.arraycopy(rows, 0, bag.primaryMap, 1, rows.length);
		bag.build();
		party().setHp(id, 10);
		command(3);
		Emulator.press(FIRE); // the first drug listed
		Emulator.press(FIRE); // on the first ally
		until(() -> state() != 5);
		assertTrue(party().getHp(id) > 10);
		assertEquals("the pet food is left", 21, bag.primaryMap[0][0]);
		bag.consumeItem(0, 1);
	}

	@Test
	public void g_aDrugHealsAnAllyAndTheEscapeDrugEndsTheRandomBattle() {
		turnOver();
		int id = ((int[]) Emulator.field(tt(), "partyIds"))[0];
		Database bag = party().database;
		party().setHp(id, 10);
		int count = bag.items[0].count; // 金创药
		command(3);
		assertEquals(5, state());
		Emulator.press(FIRE); // the first drug
		Emulator.press(FIRE); // on the first ally
		until(() -> state() != 5);
		assertTrue(party().getHp(id) > 10);
		assertEquals(count - 1, bag.items[0].count);
		int at = bag.indexOf(20), escapes = bag.items[at].count; // 土遁符
		turnOver();
		command(3);
		for (int i = 0; i < at; i++)
			Emulator.press(DOWN);
		Emulator.press(FIRE);
		Emulator.press(FIRE);
		assertEquals(escapes - 1, bag.items[at].count);
		assertEquals(4, get("menuState"));
		backToTheMap();
		assertEquals(2, host.mapId);
	}

	@Test
	public void h_captureTurnsAWeakenedMonsterIntoAPet() {
		encounter();
		int id = acting(), pets = party().bagItems[id].size();
		for (int i = 0; i < 5 && !Emulator.flag(tt(), "confirmed"); i++) {
			while (acting() != id) { // the other hero defends
				command(5);
				turnOver();
			}
			foes()[0].maxHp = 1; // nearly beaten: the roll almost always wins
			command(2);
			assertEquals(14, state());
			Emulator.press(FIRE); // the first monster
			turnOver();
		}
		assertEquals(0, foes()[0].maxHp);
		assertEquals(pets + 1, party().bagItems[id].size());
		assertEquals("the first pet fights", foes()[0].index, party().pets[id].petType);
	}

	@Test
	public void i_theInstantKillKeyEndsARandomBattleWithAVictory() {
		turnOver();
		ring();
		Emulator.press(KEY0);
		assertEquals(7, state());
		waitState(11);
		for (int i = 0; i < foes().length; i++)
			assertEquals(0, foes()[i].maxHp);
		backToTheMap();
	}

	@Test
	public void j_thePetTakesItsTurnAfterItsHero() {
		encounter();
		int owner = party().pets[0] != null ? 0 : 1;
		while (acting() != owner) {
			command(5);
			turnOver();
		}
		command(5); // the owner defends, then its pet (state 15: 宠物攻击 / 宠物待机 / skills)
		waitState(15);
		int target = get("menuCursor"), hp = foes()[target].maxHp;
		Emulator.press(FIRE); // 宠物攻击
		Emulator.press(FIRE); // at the marked monster
		until(() -> state() != 15);
		int blow = Math.max(0, party().pets[owner].speed - foes()[target].defence);
		assertEquals("the pet's speed less the monster's defence", hp - blow, foes()[target].maxHp);
	}

	@Test
	public void k_ringSlot4OpensTheBattleShop() {
		turnOver();
		command(4);
		assertEquals(4, state());
		assertTrue(Emulator.field(tt(), "battleUi") instanceof ShopData);
		Emulator.press(RIGHT_SOFT);
		until(() -> state() == 1 && !Emulator.flag(tt(), "cursorAnimating"));
		Emulator.press(RIGHT_SOFT);
		assertEquals(0, state());
	}

	@Test
	public void l_anAttackUnderTheDrainEffectHealsHalfTheDamage() throws Exception {
		int id = acting();
		call("addEffect", 1, 3, 50, id); // drain 50% for 3 turns
		party().setHp(id, 1);
		command(0);
		int target = get("menuCursor");
		foes()[target].luck = 0; // no miss
		foes()[target].maxHp = 100000; // the battle goes on
		Emulator.press(FIRE);
		until(() -> get("subState") == 3);
		int dealt = 100000 - foes()[target].maxHp; // one blow, or two on the combo frame
		assertTrue(dealt > 0);
		assertTrue(Math.abs(party().getHp(id) - 1 - dealt / 2) <= 1 || party().getHp(id) == party().getMaxHp(id));
	}

	@Test
	public void m_aVictoryGivesThePetItsShareOfExperience() {
		Pet pet = party().pets[party().pets[0] != null ? 0 : 1];
		int mood = pet.mood, level = pet.level;
		turnOver();
		ring();
		Emulator.press(KEY0);
		waitState(11);
		until(() -> Emulator.flag(tt(), "messageWaiting"));
		assertTrue(pet.level > level || pet.mood > mood);
		backToTheMap();
	}

	@Test
	public void n_theDamageRules() throws Exception {
		encounter();
		assertEquals("a sure critical wins over a sure miss", 2, call("rollOutcome", 101, 101));
		assertEquals("miss", 1, call("rollOutcome", 101, 0));
		assertEquals("hit", 0, call("rollOutcome", 0, 0));
		assertEquals("damage less defence", 28, call("subtractClamped", 40, 12));
		assertEquals("never below 0", 0, call("subtractClamped", 5, 8));
		assertEquals("a heal stops at max hp", 200, call("clampSum", 190, 15, 200));
		assertEquals(115, call("clampSum", 100, 15, 200));
		int[] ids = (int[]) Emulator.field(tt(), "partyIds");
		call("addEffect", 1, 3, 50, ids[0]); // drain 50% for 3 turns
		call("addEffect", 4, 1, 30, ids[1]); // dodge 30% for a turn
		assertFalse("each hero's effects are its own", (Boolean) call("findEffect", 1, ids[1]));
		assertEquals(party().getBaseDefense(ids[1]) * 130 / 100, call("getDefense", ids[1]));
	}

	@Test
	public void o_aConfusedHerosMagicTurnEndsAndTheBattleGoesOn() {
		java.util.Random dice = lowestIn("runAiStep"); // the automatic turn rolls magic, on the first monster
		turnOver();
		int confused = 1 - get("selectedIndex");
		heroes()[confused].level = 3; // 混乱: the other hero acts by itself
		foes()[0].maxHp = 100000; // the battle goes on
		command(5);
		until(() -> state() == 12 || state() == 15);
		if (state() == 15) { // the pet stands by
			Emulator.press(DOWN);
			Emulator.press(FIRE);
		}
		until(() -> state() == 12 && get("actionPhase2") == 2);
		turnOver(); // state 12 reads no key: the turn ends by itself
		Emulator.set(GfxUtil.class, "random", dice);
	}

	@Test
	public void p_defeatShowsBattleLostThenTheTitle() {
		int[] ids = (int[]) Emulator.field(tt(), "partyIds");
		for (int i = 0; i < ids.length; i++)
			party().setHp(ids[i], 0);
		waitState(10); // "战斗失败"
		until(() -> GameHost.currentMode == 3);
	}
}
