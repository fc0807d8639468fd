import javax.microedition.lcdui.Graphics;

/*
 * 屏幕过渡特效：每调用一次画一帧。矩形 (x, y, width, height) 分成边长 size 的格子，
 * 每格中用 color 遮住的部分每帧变化 speed 像素。reveal 为 true 时遮挡由满到无（显出画面），
 * 为 false 时由无到满（盖住画面）。type 5 为方块，其余为横条百叶窗。
 * 返回是否仍在播放；最后一帧返回 false，并把帧数清零供下次使用。
 */
public final class Transition {
	private static int frame = 0;

	static boolean play(Graphics g, boolean running, boolean reveal, int type, int x, int y, int width, int height,
			int color, int speed, int size) {
		if (!running) {
			frame = 0;
			return false;
		}
		int cover = frame * speed;
		if (cover > size) {
			cover = size;
		}
		if (reveal) {
			cover = size - cover;
		}
		g.setClip(x, y, width, height);
		g.setColor(color);
		for (int j = 0; j < height; j += size) {
			if (type == 5) {
				// 方块从格子中心长大或缩小
				for (int i = 0; i < width; i += size) {
					g.fillRect(x + i + (size - cover) / 2, y + j + (size - cover) / 2, cover, cover);
				}
			} else {
				g.fillRect(x, y + j, width, cover);
			}
		}
		GfxUtil.resetClip(g);
		frame++;
		if ((frame - 1) * speed >= size) {
			frame = 0;
			return false;
		}
		return true;
	}
}
