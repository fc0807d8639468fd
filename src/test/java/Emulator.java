import org.microemu.app.Headless;

/**
 * Starts the game the way the README's start does, in MicroEmulator's headless host (memory RMS,
 * the 240x320 device), once per test run.
 */
final class Emulator {
	private static boolean started = false;

	static synchronized void start(String midlet) {
		if (started)
			return;
		started = true;
		Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--device",
				"device240x320/device.xml", midlet });
	}
}
