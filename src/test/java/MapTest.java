import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 7: a new game and the map (level load, walking, exits, world map, flight) on the shipped maps. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, KEY0 = 48, KEY9 = 57;

	static GameHost host = Emulator.host();

	static Actor hero() {
		return ((Actor[]) Emulator.field(host, "sprites"))[0];
	}

	/** The pop-up message (scene 27) shown. */
	static String message() {
		return GameHost.screenState == 27 ? ((String[]) Emulator.field(host, "infoLines"))[0] : null;
	}

	static boolean inPlay() {
		return GameHost.currentMode == 8 && GameHost.screenState == 11 && !Emulator.flag(host, "autoAdvance");
	}

	/** Holds a direction key until the hero's x (or y) reaches target or stops, or the map or screen changes. */
	static void walk(int key, int target) {
		boolean x = key == LEFT || key == RIGHT;
		int map = host.mapId, last = -1;
		host.keyPressed(key);
		for (int i = 1; i < 2000; i++) {
			Emulator.sleep(5);
			int at = x ? hero().posX : hero().posY;
			if (Math.abs(at - target) < 4 || host.mapId != map || !inPlay() || i % 60 == 0 && at == last)
				break;
			if (i % 60 == 0)
				last = at;
		}
		host.keyReleased(key);
		Emulator.sleep(150);
		if (host.mapId != map)
			waitForPlay();
	}

	static void waitForPlay() {
		Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return inPlay();
			}
		}, 5000);
		Emulator.sleep(100);
	}

	/** enterMap is the level change that exits and the world map's places call. */
	static void enterMap(int map, int tileX, int tileY) throws Exception {
		java.lang.reflect.Method m = GameHost.class.getDeclaredMethod("enterMap", new Class[] { int.class, int.class, int.class });
		m.setAccessible(true);
		m.invoke(host, new Object[] { new Integer(map), new Integer(tileX), new Integer(tileY) });
		waitForPlay();
	}

	@Test
	public void a_newGameLoadsMap0AtTheStartTileAndTheOpeningScriptHandsControlBack() {
		Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return ((SceneRenderer) Emulator.field(host, "helpScreen")).stage == 1;
			}
		}, 5000);
		Emulator.press(RIGHT_SOFT);
		Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return GameHost.currentMode == 3 && GameHost.screenState == 4;
			}
		}, 15000);
		Emulator.press(FIRE); // New game is the first entry
		assertTrue(Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return GameHost.currentMode == 8;
			}
		}, 5000));
		assertEquals(0, host.mapId);
		assertEquals(20 * 16, hero().posX);
		assertEquals(5 * 16, hero().posY);
		assertEquals(1, host.cgIndex);
		assertEquals(500, ((Hero) Emulator.field(host, "gameState")).gold);
		assertTrue("chapter 1's script runs", Emulator.flag(host, "autoAdvance"));
		// Lines, prologue pages (key 0), the story battle (won: the battle hands back with mode 47),
		// the picture (right soft key), the choice and the scroll, until the player has control.
		for (int calm = 0, i = 0; calm < 5 && i < 300; i++) {
			Emulator.sleep(100);
			if (GameHost.currentMode == 46)
				host.setScreen(47);
			else if (inPlay())
				calm++;
			else {
				calm = 0;
				int mode = GameHost.currentMode, scene = GameHost.screenState;
				Emulator.press(mode == 43 || mode == 44 || scene == 29 ? KEY0 : Emulator.flag(host, "showingCg") ? RIGHT_SOFT : FIRE);
			}
		}
		assertTrue("control is back", inPlay());
		assertEquals("chapter 5 leaves the player on the field map", 2, host.mapId);
		assertEquals(50, host.cgIndex);
		Emulator.toTown();
		assertEquals(0, host.mapId);
	}

	@Test
	public void b_walkingMoves4PxAFrameAnimatedStopsAtBlockedTilesAndSpritesTheCameraFollows() {
		// down from (80,80): 4 px each frame, the walking-down animation plays, the camera follows
		host.keyPressed(DOWN);
		int y = hero().posY, steps = 0;
		boolean frame0 = false, frame1 = false;
		while (steps < 30) {
			Emulator.sleep(5);
			if (hero().posY != y) {
				assertEquals(4, hero().posY - y);
				y = hero().posY;
				steps++;
				assertEquals(Actor.DIR_DOWN, hero().actionId);
				frame0 |= hero().sprite.frameIndex == 0;
				frame1 |= hero().sprite.frameIndex == 1;
			}
		}
		assertTrue("the walk animation steps", frame0 && frame1);
		assertTrue(Emulator.intField(host, "cameraY2") < 0);
		assertEquals("past the centre the camera scrolls", 192, hero().posY + Emulator.intField(host, "cameraY2"));
		// the wall block of map 0 covers tiles (3..6, 30..33): the hero stops above it
		walk(DOWN, 600);
		assertTrue(hero().posY < 30 * 16 && hero().posY > 28 * 16);
		// the camera stops at the map's right and bottom edges (40 x 40 tiles of 16 px), the edge walls stop the hero
		walk(RIGHT, 640);
		assertEquals(240 - 640, Emulator.intField(host, "cameraX"));
		walk(DOWN, 640);
		assertEquals(320 - 640, Emulator.intField(host, "cameraY2"));
		assertTrue(hero().posX < 39 * 16 && hero().posY < 39 * 16);
		// and at the top-left edge; in between the hero stays at the screen's centre
		walk(UP, 80);
		assertEquals(0, Emulator.intField(host, "cameraY2"));
		walk(LEFT, 136);
		assertEquals(120 - 136, Emulator.intField(host, "cameraX"));
		// the well at tile (8,12), a scenery sprite, stops the hero walking down onto it
		walk(DOWN, 260);
		assertTrue(hero().posY < 12 * 16);
		assertEquals(0, host.mapId);
	}

	@Test
	public void c_anExitLoadsItsTargetMapAtItsTargetTileUnlessItsChapterIsNotReached() {
		walk(RIGHT, 328);
		walk(DOWN, 620); // the exit at tile (20,36) leads to map 2, tile (20,5)
		assertEquals(2, host.mapId);
		assertEquals(20 * 16 + 8, hero().posX);
		assertEquals(5 * 16 + 8, hero().posY);
		// map 2's north exit, needing a chapter not yet reached, refuses and pushes the hero back
		Actor[] sprites = (Actor[]) Emulator.field(host, "sprites");
		for (int i = 0; i < sprites.length; i++)
			if (sprites[i] != null && sprites[i].kind == 64)
				Emulator.set(sprites[i], "pauseTicks", new Integer(99));
		walk(UP, 16);
		assertEquals(2, host.mapId);
		assertEquals("\u8fd8\u6709\u4efb\u52a1\u672a\u5b8c\u6210\uff01", message());
		int stopped = hero().posY;
		waitForPlay();
		Emulator.sleep(500);
		assertTrue("pushed back", hero().posY > stopped);
	}

	@Test
	public void d_worldMapPlacesEnterOnFireOrRefuse() throws Exception {
		host.cgIndex = 6; // the chapter in which the story first opens the world map
		enterMap(70, 10, 10);
		assertEquals(70, host.mapId);
		walk(DOWN, 232);
		walk(LEFT, 80); // zone 0: refused before chapter 17
		Emulator.press(FIRE);
		assertEquals("\u73b0\u5728\u4e0d\u662f\u8fdb\u53bb\u7684\u65f6\u5019", message());
		assertEquals(70, host.mapId);
		waitForPlay();
		walk(RIGHT, 176); // zone 2: map 5 at tile (3,18)
		Emulator.press(FIRE);
		assertTrue(Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return host.mapId == 5 && inPlay();
			}
		}, 5000));
		assertEquals(3 * 16 + 8, hero().posX);
		assertEquals(18 * 16 + 8, hero().posY);
	}

	@Test
	public void e_key9FliesAt8PxOverWallsLandsOnlyOnAFreeSpotAndNotOnStage10() throws Exception {
		Emulator.press(KEY9);
		assertTrue(Emulator.flag(host, "blocked"));
		walk(RIGHT, 120); // away from map 5's exit at tile (3,24)
		assertEquals(120, hero().posX);
		int y = hero().posY;
		walk(DOWN, 624); // onto the border wall (tile row 39), which stops the hero on foot
		assertEquals(0, (hero().posY - y) % 8);
		assertEquals(Actor.STATE_SKILL, hero().actionId);
		assertEquals(39 * 16, hero().posY);
		Emulator.press(KEY9); // no landing on a wall
		assertTrue(Emulator.flag(host, "blocked"));
		walk(UP, 600);
		Emulator.press(KEY9);
		assertFalse(Emulator.flag(host, "blocked"));
		enterMap(10, 5, 5);
		Emulator.press(KEY9);
		assertFalse("no flight on stage 10", Emulator.flag(host, "blocked"));
	}
}
