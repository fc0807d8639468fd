import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 6: the map's animated sprites, read from their .sprite files, as GameHost makes them on a new game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SpriteDataTest {
	static GameHost host = Emulator.host();

	static Actor hero() {
		return ((Actor[]) Emulator.field(host, "sprites"))[0];
	}

	@Test
	public void a_theMarkerOverTheSpeakingHeroPlaysToItsEndAndStaysThere() {
		Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return ((SceneRenderer) Emulator.field(host, "helpScreen")).stage == 1;
			}
		}, 5000);
		Emulator.press(-7);
		Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return GameHost.currentMode == 3 && GameHost.screenState == 4;
			}
		}, 15000);
		// New game: map 0; chapter 1's script opens the hero's line, freezes the hero and gives it
		// marker 0 of /spr/bq.sprite, which does not loop
		host.keyPressed(-5);
		Emulator.sleep(200);
		host.keyReleased(-5);
		assertTrue(Emulator.waitUntil(new Emulator.Condition() {
			public boolean holds() {
				return GameHost.currentMode == 8 && hero() != null && hero().effectSprite != null;
			}
		}, 5000));
		SpriteData marker = hero().effectSprite;
		assertEquals(0, marker.currentAnimation);
		int last = marker.stepFrames[0].length - 1;
		boolean[] seen = new boolean[last + 1];
		for (int i = 0; i < 1000 && !marker.finished; i++) {
			seen[marker.frameIndex] = true;
			Emulator.sleep(2);
		}
		assertTrue(marker.finished);
		assertTrue("it steps on to its last step", seen[last - 2] && seen[last - 1]);
		assertEquals(last, marker.frameIndex);
		Emulator.sleep(300);
		assertEquals("it stays on its last step", last, marker.frameIndex);
		assertTrue(marker.finished);
	}

	@Test
	public void b_theHeroReadsItsSpriteFileLoopsItsAnimationAndDrawsItsFrame() {
		// /npc/jyxzt.sprite: rect 0 (feet, 14 x 8) is the hitbox, rect 1 (24 x 32) the body; 12 animations
		Actor hero = hero();
		assertEquals(14, hero.hitboxW);
		assertEquals(8, hero.hitboxH);
		assertEquals(24, hero.bodyW);
		assertEquals(32, hero.bodyH);
		assertEquals(12, hero.sprite.stepFrames.length);
		// the standing animation loops: both of its steps show, and it never finishes
		boolean step0 = false, step1 = false;
		for (int i = 0; i < 100; i++) {
			Emulator.sleep(10);
			step0 |= hero.sprite.frameIndex == 0;
			step1 |= hero.sprite.frameIndex == 1;
		}
		assertTrue(step0 && step1);
		assertFalse(hero.sprite.finished);
		// drawn at a point, its frame sits at the frame's offset (-12, -28) from that point
		Image image = Image.createImage(48, 48);
		hero.sprite.setFrame(0);
		hero.sprite.draw(image.getGraphics(), 24, 40);
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 24, 24, 1, 1);
		assertTrue("the frame's pixels", (pixel[0] & 0xffffff) != 0xffffff);
		image.getRGB(pixel, 0, 1, 24 - 14, 24, 1, 1);
		assertEquals("left of the frame", 0xffffff, pixel[0] & 0xffffff);
	}

}
