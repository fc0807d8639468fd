import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Starts the game the way the README's start does, in MicroEmulator's headless host (memory RMS,
 * the 240x320 device), once per test class (each class runs in its own JVM), and presses keys on
 * it as the device would.
 */
final class Emulator {
	interface Condition {
		boolean holds();
	}

	private static boolean started = false;

	static synchronized void start(String midlet) {
		if (started)
			return;
		started = true;
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--device",
				"device240x320/device.xml", midlet });
	}

	/** The game's main Canvas, as iApp shows it. */
	static GameHost host() {
		start("iApp");
		waitUntil(new Condition() {
			public boolean holds() {
				return iApp.instance != null && Display.getDisplay(iApp.instance).getCurrent() instanceof GameHost;
			}
		}, 10000);
		return (GameHost) Display.getDisplay(iApp.instance).getCurrent();
	}

	/** Puts the hero at pixel (x, y) of the map mapId names, as a loaded game places it. */
	static void place(int x, int y) {
		Hero.startEquip[0] = x;
		Hero.startEquip[1] = y;
		host().setScreen(7);
		waitUntil(new Condition() {
			public boolean holds() {
				return GameHost.currentMode == 8 && GameHost.screenState == 11;
			}
		}, 5000);
	}

	/**
	 * A new game's story first leaves the player free on the field map in chapter 50; this puts the
	 * hero in town at tile (5, 5) for the jobs that start there.
	 */
	static void toTown() {
		set(host(), "mapId", Integer.valueOf(0));
		place(5 << 4, 5 << 4);
	}

	/** How many of the drug the party holds. */
	static int held(int drugId) {
		int i = host().gameState.database.indexOf(drugId);
		return i < 0 ? 0 : host().gameState.database.primaryMap[i][1];
	}

	/** Presses and releases a key, leaving the run loop three frames for each (a loaded machine delays frames). */
	static void press(int keyCode) {
		GameHost host = host();
		host.keyPressed(keyCode);
		frames(3);
		host.keyReleased(keyCode);
		frames(3);
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			final int frame = GameHost.frameCount;
			waitUntil(new Condition() {
				public boolean holds() {
					return GameHost.frameCount != frame;
				}
			}, 3000);
		}
	}

	/** Waits up to ms milliseconds for the condition; true if it came. */
	static boolean waitUntil(Condition condition, int ms) {
		long end = System.currentTimeMillis() + ms;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end)
				return false;
			sleep(20);
		}
		return true;
	}

	/** A field of the game's own classes, private ones included, as the code holds it. */
	static Object field(Object owner, String name) {
		try {
			Class c = owner instanceof Class ? (Class) owner : owner.getClass();
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner instanceof Class ? null : owner);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static int intField(Object owner, String name) {
		return ((Number) field(owner, name)).intValue();
	}

	static boolean flag(Object owner, String name) {
		return ((Boolean) field(owner, name)).booleanValue();
	}

	static void set(Object owner, String name, Object value) {
		try {
			Class c = owner instanceof Class ? (Class) owner : owner.getClass();
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			f.set(owner instanceof Class ? null : owner, value);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
