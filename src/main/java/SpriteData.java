import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 动画精灵：一个 .sprite 文件加一张 .png。
 *
 * The .sprite file, read with DataInputStream (big-endian; short = 2 bytes, byte = 1 byte):
 * <pre>
 * short frameCount
 *   frameCount times: short x, y, w, h   the frame's rectangle in the png
 *                     short dx, dy       where the rectangle's top-left corner is drawn, relative to the draw point
 * short rectCount
 *   rectCount times:  short x, y, w, h   rect i for getRectX/Y/Width/Height(i), relative to the draw point
 *                                        (rect 0 = hitbox, rect 1 = body; more rects are zones, e.g. the world map)
 * short animationCount
 *   animationCount times: byte loop      1 = starts again after its last step, 0 = ends there
 *                         short stepCount
 *                         stepCount times: short frame   index into the frames
 *                                          byte ticks    updates the step stays shown (at least 1)
 * </pre>
 * An animation that does not loop stays on its last step once it has shown it, and sets finished.
 * hitEvent is set each time a step begins; a caller waiting for a step (frameIndex) clears it.
 */
public final class SpriteData {
	Image image = null;
	short[][] frames = null;     // {x, y, w, h, dx, dy}
	short[][] rects = null;      // {x, y, w, h}
	boolean[] loops = null;
	short[][] stepFrames = null; // [animation][step] -> frame
	byte[][] stepTicks = null;   // [animation][step] -> ticks

	int x = 0;
	int y = 0;
	public int currentAnimation = 0;
	public int frameIndex = 0;   // 当前动画的第几步
	public int frameTimer = 0;   // 这一步已显示的更新次数
	public boolean finished = false;
	public boolean hitEvent = false;
	public boolean playing = false;  // 由调用者设置：是否显示
	public int partyId = 0;
	public int slot = 0;

	public SpriteData(String spritePath, String pngPath) {
		try {
			InputStream in = getClass().getResourceAsStream(spritePath);
			DataInputStream data = new DataInputStream(in);
			int count = data.readShort();
			frames = new short[count][6];
			for (int i = 0; i < count; i++) {
				for (int k = 0; k < 6; k++) {
					frames[i][k] = data.readShort();
				}
			}
			count = data.readShort();
			rects = new short[count][4];
			for (int i = 0; i < count; i++) {
				for (int k = 0; k < 4; k++) {
					rects[i][k] = data.readShort();
				}
			}
			count = data.readShort();
			loops = new boolean[count];
			stepFrames = new short[count][];
			stepTicks = new byte[count][];
			for (int i = 0; i < count; i++) {
				loops[i] = data.readByte() != 0;
				int steps = data.readShort();
				stepFrames[i] = new short[steps];
				stepTicks[i] = new byte[steps];
				for (int k = 0; k < steps; k++) {
					stepFrames[i][k] = data.readShort();
					stepTicks[i][k] = data.readByte();
				}
			}
			data.close();
		} catch (Exception e) {
			System.out.println("加不到   " + spritePath);
			frames = new short[0][];
			rects = new short[0][];
			loops = new boolean[0];
			stepFrames = new short[0][];
			stepTicks = new byte[0][];
		}
		image = GfxUtil.loadImage(pngPath);
		setAnimation(0);
	}

	/** Shares the other sprite's image and tables; the playing state is its own. */
	public SpriteData(SpriteData other) {
		image = other.image;
		frames = other.frames;
		rects = other.rects;
		loops = other.loops;
		stepFrames = other.stepFrames;
		stepTicks = other.stepTicks;
		x = other.x;
		y = other.y;
		setAnimation(other.currentAnimation);
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** Starts the animation from its first step. */
	public void setAnimation(int animation) {
		currentAnimation = animation;
		finished = false;
		setFrame(0);
	}

	public void setFrame(int step) {
		frameIndex = step;
		frameTimer = 0;
		hitEvent = true;
	}

	/** Advances one update. An animation the file lacks counts as finished. */
	public void update() {
		if (currentAnimation >= stepFrames.length) {
			finished = true;
		}
		if (finished) {
			return;
		}
		frameTimer++;
		if (frameTimer >= stepTicks[currentAnimation][frameIndex]) {
			if (frameIndex + 1 < stepFrames[currentAnimation].length) {
				setFrame(frameIndex + 1);
			} else if (loops[currentAnimation]) {
				setFrame(0);
			} else {
				finished = true;
			}
		}
	}

	public void draw(Graphics g, int px, int py) {
		if (image == null || currentAnimation >= stepFrames.length) {
			return;
		}
		short[] f = frames[stepFrames[currentAnimation][frameIndex]];
		g.drawRegion(image, f[0], f[1], f[2], f[3], 0, px + x + f[4], py + y + f[5], Graphics.TOP | Graphics.LEFT);
	}

	public int getRectX(int i) {
		return rects[i][0];
	}

	public int getRectY(int i) {
		return rects[i][1];
	}

	public int getRectWidth(int i) {
		return rects[i][2];
	}

	public int getRectHeight(int i) {
		return rects[i][3];
	}
}
