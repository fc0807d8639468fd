/*
 * Holds an image with its position, a name, a row index and a page of -1, switched on at creation.
 */
import javax.microedition.lcdui.Image;

public final class Sprite
{
	public Sprite(String name, Image pimage, int x, int y)
	{
		image = pimage;
		px = x;
		py = y;
		image_n = name;
		image_row = 0;
		on = true;
		page = -1;
	}
	Image image = null;
	int px = 0;
	int py = 0;
	int image_row = 0;
	String image_n = null;
	int page = -1;
	boolean on = false;
}
