/*
 * Static drawing and resource helpers for an lcdui game: random draws, outlined and shadowed text,
 * word wrapping measured with GameHost.font, image and string loading, transformed blits, digit
 * strips shown through a one-cell clip, tiled panel and dialog frames, and a blur of an image
 * band. The only shared state is one Random, used by randomInt and chance, and one pixel buffer
 * used by drawBlurred. Many methods end by calling resetClip, which leaves the clip at the fixed
 * 0,0,240,320 rectangle, so a caller that needs its own clip must set it again afterward. The
 * panel drawers draw blocks[0] at the four corners, blocks[1] along the top and bottom, and
 * blocks[2] down the sides, using drawImageTransformed to flip them for the far sides.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GfxUtil {

	private static Random random = new Random();
	/**
	 * Working buffer for drawBlurred; its length limits how many rows fit in one stripe, 50000 /
	 * width.
	 */
	private static int[] pixelBuffer = new int[50000];

	public GfxUtil() {
		Font.getFont(0, 0, Font.SIZE_SMALL);
	}

	public static int randomInt(int min, int max) {
		// Shifting right by one without sign clears the sign bit, so the remainder is never
		// negative; with min 0 and max 99 the result is 0..99. max must be at least min, and max =
		// min - 1 divides by zero.
		int i = (random.nextInt() >>> 1) % (max - min + 1) + min;
		return i;
	}

	/**
	 * The string is drawn eight times in boutercolor, offset one pixel in each direction including
	 * the diagonals, then once in nr on top, which gives a one-pixel outline; the colour is left
	 * at nr.
	 */
	public static void drawOutlinedString(Graphics g, String str, int x, int y, int boutercolor, int nr, int anchor) {
		g.setColor(boutercolor);
		g.drawString(str, x - 1, y, anchor);
		g.drawString(str, x + 1, y, anchor);
		g.drawString(str, x, y - 1, anchor);
		g.drawString(str, x, y + 1, anchor);
		g.drawString(str, x + 1, y + 1, anchor);
		g.drawString(str, x + 1, y - 1, anchor);
		g.drawString(str, x - 1, y + 1, anchor);
		g.drawString(str, x - 1, y - 1, anchor);

		g.setColor(nr);
		g.drawString(str, x, y, anchor);
	}

	public static void resetClip(Graphics g) {
		g.setClip(0, 0, 240, 320);
	}

	/*--将一段话按给定宽度分割成多行的数组 */
	public static String[] wrapText(String s, int width) {
        int k = 0;                                        //本行开始位置
        // i starts at minus the reference width, so the first line breaks only once its summed
        // widths reach width plus that amount. After each break i becomes 0, even though the
        // breaking character has already been counted and starts the next line.
        int i = -GameHost.font.charWidth('\u9676');       //当前行宽度
        Vector vector = new Vector();
        int x = 0;                                        //字符宽度
        // The appended newline makes the last segment go through the break branch; an empty s
        // returns one empty string. With width 24 and every character 12 wide, "abcd" reaches 0,
        // 12, 24 and breaks before 'c', giving "ab"; then the newline closes "cd".
        String per = s + '\n';
        for(int j=0; j < per.length(); j++)
        {
            if(per.charAt(j) != '*' && per.charAt(j) != '#')
                x = GameHost.font.charWidth(per.charAt(j));
            if(per.charAt(j) == '0')
            	x = GameHost.font.charWidth('\u9676');
            if(per.charAt(j) == '1')
            	x = GameHost.font.charWidth('\u9676');
            if(per.charAt(j) == '2')
            	x = GameHost.font.charWidth('\u9676');
            if(per.charAt(j) == '3')
            	x = GameHost.font.charWidth('\u9676');
            if(per.charAt(j) == '4')
            	x = GameHost.font.charWidth('\u9676');
            if(per.charAt(j) == '5')
            	x = GameHost.font.charWidth('\u9676');
            if(per.charAt(j) == '6')
            	x = GameHost.font.charWidth('\u9676');
            if(per.charAt(j) == '7')
            	x = GameHost.font.charWidth('\u9676');
            if(per.charAt(j) == '8')
            	x = GameHost.font.charWidth('\u9676');
            if(per.charAt(j) == '9')
            	x = GameHost.font.charWidth('\u9676');
            if(per.charAt(j) == '*')
            	x = GameHost.font.charWidth('\u9676');
            if(per.charAt(j) == '#')
            	x = GameHost.font.charWidth('\u9676');
            if(per.charAt(j) == '\u2026')
            	x = GameHost.font.charWidth('\u9676');
            if(per.charAt(j) == '@')                      //"@"号不占宽度
            	x=0;
            i += x;
            // The character at j is not part of the line being emitted; it opens the next line
            // unless it is the newline, which k++ skips.
            if(i >= width|| per.charAt(j) == '\n')
            {
                // When the break comes right after an '@', the '@' is moved to the start of the
                // next line rather than ending this one. A break at j = 0 has no character before it.
                if(j > 0 && per.charAt(j-1) == '@')
                {
                	String s1 = per.substring(k, j-1);
                    String s2 = new String(s1);
                    vector.addElement(s2);
                    // Starting the next line at j - 1 carries the '@' over to it.
                    k = j-1;
                    if(per.charAt(j) == '\n')
                     k++;
                } else
                {   String s3 = per.substring(k, j);
                    String s4 = new String(s3);
                    vector.addElement(s4);
                    k = j;
                    if(per.charAt(j) == '\n')
                     k++;
                }
                i= 0;
            }
            
        }

        // The Vector is copied into a String array in the same order.
        String[] temp = new String[vector.size()];
        for(int j=0; j < vector.size(); j++)
        	temp[j] = (String)vector.elementAt(j);

		return temp;

	}

	/**
	 * On IOException the path is printed and null is returned, so callers must handle a null
	 * image.
	 */
	public static Image loadImage(String s) {
		Image image = null;
		try {
			image = Image.createImage(s);
		} catch (IOException e) {
			System.out.println("加不到   " + s);
			e.printStackTrace();
		}
		return image;
	}

	/**
	 * byte0 from 0 to 7 goes unchanged to drawRegion as the Sprite transform: 1 is
	 * TRANS_MIRROR_ROT180, which flips vertically; 2 is TRANS_MIRROR, which flips horizontally; 3
	 * is TRANS_ROT180. Any other value draws untransformed. Anchor 0 puts the transformed image's
	 * top-left at (x, y).
	 */
	public static void drawImageTransformed(Graphics g, Image image, byte byte0, int x, int y) {
		int i = image.getWidth();
		int j = image.getHeight();
		switch (byte0) {
		case 0:
		default:
			g.drawRegion(image, 0, 0, i, j, 0, x, y, 0);
			break;

		case 2:
			g.drawRegion(image, 0, 0, i, j, 2, x, y, 0);
			break;

		case 4:
			g.drawRegion(image, 0, 0, i, j, 4, x, y, 0);
			break;

		case 1:
			g.drawRegion(image, 0, 0, i, j, 1, x, y, 0);
			break;

		case 3:
			g.drawRegion(image, 0, 0, i, j, 3, x, y, 0);
			break;

		case 5:
			g.drawRegion(image, 0, 0, i, j, 5, x, y, 0);
			break;

		case 6:
			g.drawRegion(image, 0, 0, i, j, 6, x, y, 0);
			break;

		case 7:
			g.drawRegion(image, 0, 0, i, j, 7, x, y, 0);
			break;
		}
	}

	/**
	 * The resource holds an int count followed by that many UTF strings; every string is read
	 * before the one at id is returned. A missing resource, a short stream or an id outside
	 * 0..count-1 ends in the catch, which prints the trace and returns null.
	 */
	public static String readResourceString(String s, int id) {
		String str = null;
		try {
			InputStream inputstream = iApp.instance.getClass().getResourceAsStream(s);
			DataInputStream datainputstream = new DataInputStream(inputstream);
			String as[] = new String[datainputstream.readInt()];
			for (int i = 0; i < as.length; i++)
				as[i] = datainputstream.readUTF();

			datainputstream.close();
			str = as[id];
		} catch (Exception e) {

			e.printStackTrace();

		}
		return str;
	}

	public static boolean chance(int i, int j) {
		// Integer percentage of i out of j. For i = 1 and j = 3, k = 33 and the draw succeeds when
		// the roll is 0..32, that is 33 of the 100 values from 0 to 99. A j of zero throws.
		int k = 100 * i / j;
		int l = randomInt(0, 99);
		if (l < k)
			return true;
		else
			return false;
	}

	/**
	 * The image is a strip of 13 equal cells: digits 0 to 9, then '/', '+' and '-' in cells 10, 11
	 * and 12; other characters use their code minus 48 with no check.
	 */
	public static void drawNumberSprites(Graphics g, String num, Image img, int x, int y) {
		// num 为要画的数字字符串(可含 / + - 号), (x, y) 为起始点坐标
		int height = img.getHeight();
		int width = img.getWidth() / 13;

		for (int i = 0; i < num.length(); i++) {
			int index = 0;
			if (num.charAt(i) == '/')
				index = 10;
			else if (num.charAt(i) == '+')
				index = 11;
			else if (num.charAt(i) == '-')
				index = 12;
			else
				index = num.charAt(i) - 48;

			// With x 10, cell width 8 and "5", the clip is 10..17 and the strip is drawn at 10 -
			// 40 = -30, so cell 5 (strip pixels 40..47) shows through the clip.
			g.setClip(x + i * width, y, width, height);
			g.drawImage(img, (x + (i - index) * width), y, 0);
			GfxUtil.resetClip(g);
		}
	}

	/**
	 * align 20 is TOP|LEFT and 24 is TOP|RIGHT. For 24 every cell moves left by the string length
	 * times the cell width, so the last character ends at x. Any other align draws nothing but
	 * still resets the clip.
	 */
	public static void drawAlignedNumbers(Graphics g, String num, Image img, int x, int y, int align) {
		
		int height = img.getHeight();
		int width = img.getWidth() / 13;

		for (int i = 0; i < num.length(); i++) {
			int index;
			if (num.charAt(i) == '/')
				index = 10;
			else if (num.charAt(i) == '+')
				index = 11;
			else if (num.charAt(i) == '-')
				index = 12;
			else
				index = num.charAt(i) - 48;

			switch (align) {
			case 20:
				g.setClip(x + i * width, y, width, height);
				g.drawImage(img, (x + (i - index) * width), y, 0);
				break;

			case 24:
				g.setClip(x + i * width - num.length() * width, y, width, height);
				g.drawImage(img, (x + (i - index) * width - num.length() * width), y, 0);
				break;
			}
			GfxUtil.resetClip(g);
		}
	}

	/**
	 * Same as drawAlignedNumbers, with the same character-to-cell mapping, but the cell width is
	 * the image width divided by 10.
	 */
	public static void drawSmallAlignedNumbers(Graphics g, String num, Image img, int x, int y, int align) {
		
		int height = img.getHeight();
		int width = img.getWidth() / 10;

		for (int i = 0; i < num.length(); i++) {
			int index;
			if (num.charAt(i) == '/')
				index = 10;
			else if (num.charAt(i) == '+')
				index = 11;
			else if (num.charAt(i) == '-')
				index = 12;
			else
				index = num.charAt(i) - 48;

			switch (align) {
			case 20:
				g.setClip(x + i * width, y, width, height);
				g.drawImage(img, (x + (i - index) * width), y, 0);
				break;

			case 24:
				g.setClip(x + i * width - num.length() * width, y, width, height);
				g.drawImage(img, (x + (i - index) * width - num.length() * width), y, 0);
				break;
			}
			GfxUtil.resetClip(g);
		}
	}

	/**
	 * The eight handled anchors are TOP, VCENTER or BOTTOM combined with LEFT, HCENTER or RIGHT. A
	 * clip of size right by bottom is placed at (x, y) by that anchor, and the image is drawn with
	 * the same anchor but shifted so that source pixel (left, top) lands at the clip's top-left.
	 * For 24, the image is drawn at x + W - right - left, so its left edge sits at x - right -
	 * left while the clip starts at x - right.
	 */
	public static void drawAnchored(Graphics g, Image img, int x, int y, int left, int top, int right, int bottom,
			int anchor) {
		// 画出image以anchor为锚点,点为(x,y),裁減得到的Rect为从输入的左上顶点及长宽确定的Rect
		switch (anchor) {
		case 3:
		case 10:
		case 17:
		case 20:
		case 24:
		case 33:
		case 36:
		case 40:
			switch (anchor) {
			case 3:
				g.setClip(x - right / 2, y - bottom / 2, right, bottom);
				g.drawImage(img, (x + img.getWidth() / 2 - right / 2) - left, (y + img.getHeight() / 2 - bottom / 2) - top, anchor);
				break;

			case 10:
				g.setClip(x - right, y - bottom / 2, right, bottom);
				g.drawImage(img, (x + img.getWidth() - right) - left, (y + img.getHeight() / 2 - bottom / 2) - top, anchor);
				break;

			case 17:
				g.setClip(x - right / 2, y, right, bottom);
				g.drawImage(img, (x + img.getWidth() / 2 - right / 2) - left, y - top, anchor);
				break;

			case 20:
				g.setClip(x, y, right, bottom);
				g.drawImage(img, x - left, y - top, anchor);
				break;

			case 24:
				g.setClip(x - right, y, right, bottom);
				g.drawImage(img, (x + img.getWidth() - right) - left, y - top, anchor);
				break;

			case 33:
				g.setClip(x - right / 2, y - bottom, right, bottom);
				g.drawImage(img, (x + img.getWidth() / 2 - right / 2) - left,
						(y + img.getHeight()) - top - bottom, anchor);
				break;

			case 36:
				g.setClip(x, y - bottom, right, bottom);
				g.drawImage(img, x - left, (y + img.getHeight()) - top - bottom, anchor);
				break;

			case 40:
				g.setClip(x - right, y - bottom, right, bottom);
				g.drawImage(img, (x + img.getWidth() - right) - left,
						(y + img.getHeight()) - top - bottom, anchor);
				break;
			}
			g.setClip(0, 0, 240, 320);
			break;

		// Any other anchor prints a message and throws IllegalArgumentException before anything is
		// drawn or clipped.
		case 0:
		case 1:
		case 2:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 18:
		case 19:
		case 21:
		case 22:
		case 23:
		case 25:
		case 26:
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 34:
		case 35:
		case 37:
		case 38:
		case 39:
		default:
			System.out.println("此函数未支持其他对齐方式");
			throw new IllegalArgumentException();
		}
	}

	/**
	 * x0 and y0 are the clamped size used for the tiles; the fill uses the unclamped width and
	 * height, inset by 5. Edges are laid as 16-pixel tiles, x0 / 16 across and y0 / 16 down, so
	 * with width 100 six tiles cover 96 pixels and the right edge sits at x + 84. The corners are
	 * drawn last, over the ends of the edges.
	 */
	public static void drawPanel(Graphics g, Image[] blocks, int x, int y, int width, int height, int color) {
		int x0 = width;
		int y0 = height;
		if (width < 32)
			x0 = 32;
		else if (width > 240)
			x0 = 240;
		if (height <= 32)
			y0 = 32;
		else if (height > 320)
			y0 = 320;
		g.setColor(color);
		g.fillRect(x + 5, y + 5, width - 10, height - 10);
		for (int i = 0; i < x0 / 16; i++) {
			g.drawImage(blocks[1], x + i * 16, y, 0);
			drawImageTransformed(g, blocks[1], (byte) 1, x + i * 16, (y + y0) - 16);
		}

		for (int j = 0; j < y0 / 16; j++) {
			g.drawImage(blocks[2], x, y + (j << 4), 20);
			drawImageTransformed(g, blocks[2], (byte) 2, x + x0 - 16, y + (j << 4));
		}

		g.drawImage(blocks[0], x, y, 0);
		drawImageTransformed(g, blocks[0], (byte) 2, x + x0 - 16, y);
		drawImageTransformed(g, blocks[0], (byte) 1, x, (y + y0) - 16);
		drawImageTransformed(g, blocks[0], (byte) 3, x + x0 - 16, (y + y0) - 16);
	}

	/**
	 * The horizontal span is fixed: ten 16-pixel tiles from 40 to 200, whatever x and width are.
	 * The height of blocks[1] serves as the edge thickness for placing the bottom and right edges.
	 */
	public static void drawPanelWide(Graphics g, Image[] blocks, int x, int y, int width, int height) {
		int x0 = blocks[0].getWidth();
		int y0 = blocks[0].getHeight();
		int x1 = blocks[1].getHeight();
		int y2 = height;
		if (height <= 32)
			y2 = 32;
		else if (height > 320)
			y2 = 320;
		for (int j = 0; j < 10; j++) {
			g.drawImage(blocks[1], 40 + j * 16, y, 0);
			drawImageTransformed(g, blocks[1], (byte) 1, 40 + j * 16, (y + y2) - x1);
		}

		for (int k = 0; k < y2 / 16; k++) {
			g.drawImage(blocks[2], 40, y + (k << 4), 20);
			drawImageTransformed(g, blocks[2], (byte) 2, 200 - x1, y + (k << 4));
		}

		// When the height is not a multiple of 16, one more side tile is placed to end flush at y
		// + y2; with y2 40, two tiles cover 0..32 and the extra one starts at 24.
		if (y2 % 16 != 0) {
			g.drawImage(blocks[2], 40, (y + (y2 / 16 << 4)) - (16 - y2 % 16), 20);
			drawImageTransformed(g, blocks[2], (byte) 2, 200 - x1, (y + (y2 / 16 << 4))
					- (16 - y2 % 16));
		}
		g.drawImage(blocks[0], 40, y, 0);
		drawImageTransformed(g, blocks[0], (byte) 2, 200 - x0, y);
		drawImageTransformed(g, blocks[0], (byte) 1, 40, (y + y2) - y0);
		drawImageTransformed(g, blocks[0], (byte) 3, 200 - x0, (y + y2) - y0);
	}

	/**
	 * Like drawPanel, but the tile sizes come from the images, partial runs get a flush closing
	 * tile on both axes, the fill covers the unclamped size minus one row top and bottom, and the
	 * clip is reset at the end.
	 */
	public static void drawPanelColored(Graphics g, Image blocks[], int color, int x, int y, int width, int height) {
		int x0 = blocks[0].getWidth();
		int y0 = blocks[0].getHeight();
		int x1 = blocks[1].getHeight();
		int x2 = width;
		int y2 = height;
		// Widths under 32 become 32, as with the height clamp.
		if (x2 < 32)
			x2 = 32;
		else if (x2 > 240)
			x2 = 240;
		if (y2 <= 32)
			y2 = 32;
		else if (y2 > 320)
			y2 = 320;
		g.setColor(color);
		g.fillRect(x, y + 1, width, height - 2);
		for (int i = 0; i < x2 / 16; i++) {
			g.drawImage(blocks[1], x + i * 16, y, 0);
			drawImageTransformed(g, blocks[1], (byte) 1, x + i * 16, (y + y2) - x1);
		}

		// The closing top and bottom tile starts 16 pixels before the right end, so with x2 40 it
		// covers 24..40 and overlaps the second tile.
		if (x2 % 16 != 0) {
			g.drawImage(blocks[1], (x + 16 * (x2 / 16)) - (16 - x2 % 16), y, 0);
			drawImageTransformed(g, blocks[1], (byte) 1, (x + 16 * (x2 / 16)) - (16 - x2 % 16),
					(y + y2) - x1);
		}
		for (int j = 0; j < y2 / 16; j++) {
			g.drawImage(blocks[2], x, y + (j << 4), 20);
			drawImageTransformed(g, blocks[2], (byte) 2, x + x2 - x1, y + (j << 4));
		}

		if (y2 % 16 != 0) {
			g.drawImage(blocks[2], x, (y + (y2 / 16 << 4)) - (16 - y2 % 16), 20);
			drawImageTransformed(g, blocks[2], (byte) 2, x + x2 - x1, (y + (y2 / 16 << 4))
					- (16 - y2 % 16));
		}

		g.drawImage(blocks[0], x, y, 0);
		drawImageTransformed(g, blocks[0], (byte) 2, x + x2 - x0, y);
		drawImageTransformed(g, blocks[0], (byte) 1, x, (y + y2) - y0);
		drawImageTransformed(g, blocks[0], (byte) 3, x + x2 - x0, (y + y2) - y0);
		GfxUtil.resetClip(g);
	}

	/**
	 * Draws a frame 240 wide and 65 high at (x, y): 15 tiles of 16 pixels across and four down,
	 * plus one tile at y + 49 that reaches the bottom. The logo is anchored BOTTOM|HCENTER at
	 * (120, 318), independent of x and y.
	 */
	public static void drawDialogFrame(Graphics g, Image[] blocks, Image logo, int x, int y, int width, int height) {
		int x0 = blocks[0].getWidth();
		int y0 = blocks[0].getHeight();
		int x1 = blocks[1].getHeight();

		g.drawImage(logo, 120, 318, 33);

		for (int i = 0; i < 15; i++) {
			g.drawImage(blocks[1], x + i * 16, y, 0);
			drawImageTransformed(g, blocks[1], (byte) 1, x + i * 16, (y + 65) - x1);
		}

		for (int j = 0; j < 4; j++) {
			g.drawImage(blocks[2], x, y + (j << 4), 20);
			drawImageTransformed(g, blocks[2], (byte) 2, x + 240 - x1, y + (j << 4));
		}

		g.drawImage(blocks[2], x, (y + 64) - 15, 20);
		drawImageTransformed(g, blocks[2], (byte) 2, x + 240 - x1, (y + 64) - 15);
		g.drawImage(blocks[0], x, y, 0);
		drawImageTransformed(g, blocks[0], (byte) 2, x + 240 - x0, y);
		drawImageTransformed(g, blocks[0], (byte) 1, x, (y + 65) - y0);
		drawImageTransformed(g, blocks[0], (byte) 3, x + 240 - x0, (y + 65) - y0);
		GfxUtil.resetClip(g);
	}

	/**
	 * Unlike drawOutlinedString, only the four straight neighbours are drawn in bo, so diagonal
	 * gaps remain; the clip is reset afterward.
	 */
	public static void drawShadowText(Graphics g, String s, int x, int y, int bo, int text, int anchor) {
		g.setColor(bo);
		g.drawString(s, x, y - 1, anchor);
		g.setColor(bo);
		g.drawString(s, x, y + 1, anchor);
		g.setColor(bo);
		g.drawString(s, x - 1, y, anchor);
		g.setColor(bo);
		g.drawString(s, x + 1, y, anchor);
		g.setColor(text);
		g.drawString(s, x, y, anchor);
		GfxUtil.resetClip(g);
	}

	/**
	 * Draws a one-pixel rectangle outline whose edges start one pixel in from the top-left corner,
	 * then sets one pixel just inside each corner.
	 */
	private static void drawBorder(Graphics g, int x, int y, int width, int height, int color) {
		g.setColor(color);
		g.drawLine(x + 1, y, (x + width) - 1, y);
		g.drawLine(x + 1, (y + height) - 1, (x + width) - 1, (y + height) - 1);
		g.drawLine(x, y + 1, x, (y + height) - 1);
		g.drawLine((x + width) - 1, y + 1, (x + width) - 1, (y + height) - 1);
		g.fillRect(x + 1, y + 1, 1, 1);
		g.fillRect(x + 1, (y + height) - 2, 1, 1);
		g.fillRect((x + width) - 2, y + 1, 1, 1);
		g.fillRect((x + width) - 2, (y + height) - 2, 1, 1);
	}

	/**
	 * The clip is reset first so an earlier clip cannot cut the box. Three nested outlines are
	 * drawn over the inset fill: color_bottom outermost, color_middle one pixel in, and color_top
	 * two pixels in along the fill's edge.
	 */
	public static void drawBox(Graphics g, int x, int y, int width, int height, int color_bg, int color_top,
			int color_middle, int color_bottom) {
		GfxUtil.resetClip(g);
		g.setColor(color_bg);
		g.fillRect(x + 2, y + 2, width - 4, height - 4);
		drawBorder(g, x + 2, y + 2, width - 4, height - 4, color_top);
		drawBorder(g, x + 1, y + 1, width - 2, height - 2, color_middle);
		drawBorder(g, x, y, width, height, color_bottom);
	}

	/**
	 * Rows 0..95 of src are copied in stripes into pixelBuffer, blurred, and drawn at x 0 starting
	 * at y 112. With width 240 a stripe holds 208 rows, so the 96 rows go in one pass. A zero
	 * width, or any exception such as src being too small, ends the method silently after the
	 * stripes already drawn.
	 */
	public static void drawBlurred(Image src, Graphics gfx, int x, int y, int width, int fx, int fy, int fwidth,
			int fheight) {
		try {
			int[] pixels = pixelBuffer;
			int stripeheight = pixelBuffer.length / width;
			int currentstripeheight;
			int offsety = 0;
			boolean done = false;
			do {
				if (done)
					break;
				// 分条处理源图顶部 96 像素高的区域, 画到屏幕 y = 112 处
				currentstripeheight = 96 - offsety;
				// When more rows remain than fit in a stripe, a stripe takes stripeheight - 1 rows
				// and the loop continues; otherwise this stripe is the last.
				if (currentstripeheight > stripeheight)
					currentstripeheight = stripeheight - 1;
				else
					done = true;
				int length = width * currentstripeheight;
				src.getRGB(pixels, 0 * width, width, 0, offsety + 0, width, currentstripeheight);
				int flags = 3;

				// flags 3 turns on both passes, reverse first and then forward.
				boolean reversePass = (flags & 1) == 1;
				boolean forwardPass = (flags & 2) == 2;
				int strength = 111;
				int skewpower = 0;
				int r1 = 0;
				int b1 = 0;
				int rb1 = 0;
				int g1 = 0;

				if (reversePass) {
					// The buffer is filtered as one sequence that runs across row ends. Each value
					// becomes cur + (prev - cur) * 111 / 128, so about 87 percent of the previous
					// filtered value carries over. Red and blue share one int, masked with
					// 0xff00ff, and alpha is dropped, which does not matter because drawRGB
					// ignores alpha here.
					for (int i = length - 1; i >= 0; i--) {
						int pixel = pixels[i];
						int rb = pixel & 0xff00ff;
						int g = pixel & 0xff00;
						rb1 = rb + ((rb1 - rb) * strength >> 7) & 0xff00ff;
						g1 = g + ((g1 - g) * strength >> 7) & 0xff00;
						pixels[i] = rb1 | g1;
					}
				}
				if (forwardPass) {
					for (int i = 0; i < length; i++) {
						int pixel = pixels[i];
						int r = pixel & 0xff0000;
						int g = pixel & 0xff00;
						int b = pixel & 0xff;
						r1 = r + ((r1 - r) * strength >> 7);
						g1 = g + ((g1 - g) * strength >> 7);
						b1 = b + ((b1 - b) * strength >> 7);
						// Since + binds tighter than & and & tighter than |, each channel is
						// masked after its own sum. With skewpower 0 the gray term adds nothing,
						// so each pixel is just r1, g1 and b1.
						int gray = (r1 >> 16) + (g1 >> 8) + b1 + 16 >> 2;
						pixels[i] = r1 + (((gray << 16) - r1) * skewpower >> 7) & 0xff0000
								| g1 + (((gray << 8) - g1) * skewpower >> 7) & 0xff00
								| b1 + ((gray - b1) * skewpower >> 7);
					}
				}
				// The stripe is drawn with scan length width at 112 plus its source row, with
				// processAlpha false.
				gfx.drawRGB(pixels, 0 * width, width, 0, offsety + 0 + 112, width, currentstripeheight, false);
				offsety += currentstripeheight;
			} while (true);
		} catch (Exception e) {

		}

	}

}
