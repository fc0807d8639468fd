/*
 * Holds one image with its position, frame and name; construction marks it visible with frame 0
 * and index -1.
 */
import javax.microedition.lcdui.Image;

// 图像槽位
public final class ImageSlot {
	Image image = null;    // 图像
	int x = 0, y = 0;      // 图像坐标
	int frame = 0;         // 当前帧
	String name = null;    // 图像名称
	int index = -1;        // 图像索引
	boolean visible = false; // 可见性
	
	public ImageSlot(String fileName, Image img, int xx, int yy) {
		image = img;
		x = xx;
		y = yy;
		name = fileName;
		frame = 0;
		visible = true;
		index = -1;
	}
}
