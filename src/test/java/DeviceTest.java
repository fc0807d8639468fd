/*
 * Starts the game in the headless emulator and checks that the loaded device reports a 240x320
 * display.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

public class DeviceTest {
	@Test
	public void theStartGivesTheGameA240x320Screen() {
		// Returns at once if this JVM has already started the emulator.
		Emulator.start("iApp");
		assertEquals(240, DeviceFactory.getDevice().getDeviceDisplay().getFullWidth());
		assertEquals(320, DeviceFactory.getDevice().getDeviceDisplay().getFullHeight());
	}
}
