/*
 * Walks through the game's start on the shared emulated host in name order: the splash and its
 * sound question, the title menu, help, settings, about, pausing when the canvas is hidden, and
 * exit. Each test expects the title menu (screen 4) left by the one before it. choose moves the
 * menu cursor, frame2, with RIGHT and then fires. The tests read host.fightStarted as whether
 * music is on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 3: from the start, through the splash and its sound question, to the title menu and its entries. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static GameHost host = Emulator.host();

	static void choose(int entry) {
		// Loops with no limit, so an entry the cursor never reaches hangs the test.
		while (Emulator.intField(host, "frame2") != entry)
			Emulator.press(RIGHT);
		Emulator.press(FIRE);
	}

	@Test
	public void a_leftSoftKeyAtTheSoundQuestionTurnsMusicOnAndReachesTheTitleMenu() {
		assertTrue(Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return ((SceneRenderer) Emulator.field(host, "helpScreen")).stage == 1;
			}
		}, 5000));
		Emulator.press(LEFT_SOFT);
		assertTrue(host.fightStarted);
		assertTrue("title menu", Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return GameHost.currentMode == 3 && GameHost.screenState == 4;
			}
		}, 15000));
	}

	@Test
	public void b_musicPlaysTheMenuTrackThroughTheMediaPlayer() {
		assertTrue("the menu track", Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return Emulator.intField(host, "currentTrack") == 0;
			}
		}, 5000));
		// bgmPlayer is a static field, so it is read from the class rather than from the host.
		Player player = (Player) Emulator.field(GameHost.class, "bgmPlayer");
		assertNotNull(player);
		assertEquals(Player.STARTED, player.getState());
	}

	@Test
	public void c_helpTurnsPagesAndGoesBack() {
		choose(2);
		assertEquals(1, GameHost.screenState);
		int page = Emulator.intField(host, "helpPageIndex");
		if (Emulator.flag(host, "hasHelpPages")) {
			Emulator.press(LEFT_SOFT);
			assertEquals(page + 1, Emulator.intField(host, "helpPageIndex"));
		}
		Emulator.press(RIGHT_SOFT);
		assertEquals(4, GameHost.screenState);
	}

	@Test
	public void d_settingsTurnMusicOffAndOnAndMoveTheVolume() {
		choose(3);
		assertEquals(3, GameHost.screenState);
		int volume = Emulator.intField(host, "volume");
		Emulator.press(LEFT);
		// The volume moves in steps of 5, kept within 0 to 100: 50 goes to 45 and then to 55.
		assertEquals(Math.max(0, volume - 5), Emulator.intField(host, "volume"));
		Emulator.press(RIGHT);
		Emulator.press(RIGHT);
		assertEquals(Math.min(100, Math.max(0, volume - 5) + 10), Emulator.intField(host, "volume"));
		// Each fire toggles the music, first off and then back on.
		Emulator.press(FIRE);
		assertFalse(host.fightStarted);
		Emulator.press(FIRE);
		assertTrue(host.fightStarted);
		Emulator.press(RIGHT_SOFT);
		assertEquals(4, GameHost.screenState);
	}

	@Test
	public void e_aboutShowsItsPagesAndGoesBack() {
		choose(5);
		assertEquals(2, GameHost.screenState);
		if (Emulator.flag(host, "hasCreditPages")) {
			Emulator.press(LEFT_SOFT);
			assertEquals(1, Emulator.intField(host, "cameraY"));
		}
		Emulator.press(RIGHT_SOFT);
		assertEquals(4, GameHost.screenState);
	}

	@Test
	public void f_hidingTheCanvasPausesUntilFire() {
		host.hideNotify();
		// Any key after hideNotify opens the pause box.
		Emulator.press(RIGHT);
		assertTrue(Emulator.flag(host, "dialogOpen2"));
		Emulator.press(FIRE);
		assertFalse(Emulator.flag(host, "dialogOpen2"));
		assertTrue("music comes back on", host.fightStarted);
	}

	@Test
	public void g_exitAsksToConfirmThenEndsTheMidlet() {
		choose(6);
		// The exit confirmation starts with its cursor at 1.
		assertEquals(1, Emulator.intField(host, "cursorY"));
		Emulator.press(RIGHT_SOFT);
		assertTrue(Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				// The MIDlet has ended once the current one is no longer iApp.instance.
				return org.microemu.MIDletBridge.getCurrentMIDlet() != iApp.instance;
			}
		}, 3000));
	}
}
