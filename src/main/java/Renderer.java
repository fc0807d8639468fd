import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 地图渲染器
// 图像渲染器类
public final class Renderer {
	// 图像管理：
	Image image = null;        // 图像
	int state = 0;             // 渲染状态
	boolean dirty = false;     // 脏标记
	Image bufferImage = null;  // 缓冲图像
	Image cacheImage = null;   // 缓存图像
	Graphics graphics;     // 图形引用
	Graphics bufferGraphics; // 缓冲区图形
	int offsetX = 0;           // X轴偏移
	int offsetY = 0;           // Y轴偏移
	int width = 0;             // 宽度
	int height = 0;            // 高度
	
	// 拼图块渲染：
	byte[][][] tilesA; // 图格A
	byte[][][] tilesB; // 图格B
	int[][] map;       // 地图
	int mapWidth, mapHeight; // 地图尺寸
	int tileSize = 16;         // 图格尺寸
	public int viewX, viewY;               // 视口坐标
	
	/**
	 * Only image, state and dirty are reset here. The other fields keep their declared defaults,
	 * such as a tile size of 16.
	 */
	public Renderer() {
		image = null;
		state = 0;
		dirty = false;
	}
}
