/*
 * Draws one of seven scene stages, numbered 0 to 6, from fourteen preloaded PNG images on a fixed
 * 240 by 320 area. The constructor loads the images once; paint clears to black and picks a
 * drawing by the layout, stage and frame fields. stage and frame are package-visible, so the code
 * driving the scene sets them between paints. Stages 0 and 1 compose a static screen, stage 2
 * shows three images in a row, stage 3 cycles them, and stages 4 to 6 fix the centre, left and
 * right slot in turn.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 按阶段和帧绘制场景图片
public final class SceneRenderer {
    GameHost owner = null;
    /**
     * Fourteen slots filled by the constructor; slot i comes from file j followed by i and .png,
     * and stays null if its file failed to load.
     */
    private Image[] images = null;
    /**
     * Picks which of the seven cases paint draws; values outside 0 to 6 draw only the black
     * background.
     */
    int stage = 0;
    /**
     * Animation counter read by paint: stage 2 compares it with 9, and stages 3 to 6 use frame % 3
     * and frame <= 0.
     */
    int frame = 0;
    private int width = 0;
    private int height = 0;
    /**
     * Selects one of three position sets in paint; in the constructor 0 loads images from /j and
     * any other value from /jx.
     */
    private int layout = 0;
    static Image sharedImage;

    public SceneRenderer(GameHost host, int screenWidth) {
        layout = 0;
        owner = host;
        // Size must cover index 13, the highest one paint uses.
        images = new Image[14];
        // layout was just set to 0, so this branch runs.
        if (layout == 0) {
            for (int i = 0; i < images.length; ++i) {
                images[i] = loadImage(new StringBuffer().append("/j/j").append(i).append(".png").toString());
            }
        } else {
            for (int i = 0; i < images.length; ++i) {
                images[i] = loadImage(new StringBuffer().append("/jx/j").append(i).append(".png").toString());
            }
        }

        stage = 0;
        frame = 0;
        // Fixed dimensions; every position in paint is measured against these.
        width = 240;
        height = 320;
    }

    public final void paint(Graphics g) {
        // Colour 0 is black; the full 240 by 320 area is cleared before each stage draws over it.
        g.setColor(0);
        g.fillRect(0, 0, 240, height);

        // Layout 0 places the three-image row at x 50, 120 and 190, 70 pixels apart on the
        // 240-wide area.
        if (layout == 0) {
            switch (stage) {
                case 0:
                    // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so x is the image centre and y
                    // its top edge. With heights 60 and 40, image 0 spans 160 to 220 and image 1
                    // lands at 160 - 30 - 40 - 10 = 80, spanning 80 to 120.
                    g.drawImage(images[0], width / 2, height / 2, 17);
                    g.drawImage(images[1], width / 2, height / 2 - images[0].getHeight() / 2 - images[1].getHeight() - 10, 17);
                    break;
                // Repeats stage 0 and adds three bottom-aligned images: image 2 centred, image 3
                // at the left edge and image 4 flush right.
                case 1:
                    g.drawImage(images[0], width / 2, height / 2, 17);
                    g.drawImage(images[1], width / 2, height / 2 - images[0].getHeight() / 2 - images[1].getHeight() - 10, 17);
                    g.drawImage(images[2], width / 2, height - images[2].getHeight(), 17);
                    // Anchor 0 is treated as TOP | LEFT, so y = height minus image height puts the
                    // bottom edge on the screen bottom, and x = width minus image width puts the
                    // right edge on the screen edge.
                    g.drawImage(images[3], 0, height - images[3].getHeight(), 0);
                    g.drawImage(images[4], width - images[4].getWidth(), height - images[4].getHeight(), 0);
                    break;
                case 2:
                    // height / 2 - h / 2 with a TOP anchor centres an image vertically; image 5 is
                    // the backdrop behind the row in stages 2 to 6.
                    g.drawImage(images[5], width / 2, height / 2 - images[5].getHeight() / 2, 17);
                    // Frames below 9 draw the row centred, with images 6 and 7 raised 4 pixels;
                    // from frame 9 on all three drop 15 pixels.
                    if (frame < 9) {
                        g.drawImage(images[0], 50, height / 2 - images[0].getHeight() / 2, 17);
                        g.drawImage(images[6], 120, height / 2 - images[6].getHeight() / 2 - 4, 17);
                        g.drawImage(images[7], 190, height / 2 - images[7].getHeight() / 2 - 4, 17);
                    } else {
                        g.drawImage(images[0], 50, height / 2 - images[0].getHeight() / 2 + 15, 17);
                        g.drawImage(images[6], 120, height / 2 - images[6].getHeight() / 2 - 4 + 15, 17);
                        g.drawImage(images[7], 190, height / 2 - images[7].getHeight() / 2 - 4 + 15, 17);
                    }
                    break;
                case 3:
                    g.drawImage(images[5], width / 2, height / 2 - images[5].getHeight() / 2, 17);
                    // frame % 3 steps the three slots together through images 8, 9 and 10: frame 7
                    // gives 7 % 3 = 1, so image 9.
                    g.drawImage(images[8 + frame % 3], 50, height / 2 - images[8 + frame % 3].getHeight() / 2, 17);
                    g.drawImage(images[8 + frame % 3], 120, height / 2 - images[8 + frame % 3].getHeight() / 2, 17);
                    g.drawImage(images[8 + frame % 3], 190, height / 2 - images[8 + frame % 3].getHeight() / 2, 17);
                    break;
                case 4:
                    // The centre slot shows image 0 while the outer slots keep cycling; at frame 0
                    // or below it sits 15 pixels low, then rises to centre.
                    g.drawImage(images[5], width / 2, height / 2 - images[5].getHeight() / 2, 17);
                    g.drawImage(images[8 + frame % 3], 50, height / 2 - images[8 + frame % 3].getHeight() / 2, 17);
                    if (frame <= 0) {
                        g.drawImage(images[0], 120, height / 2 - images[0].getHeight() / 2 + 15, 17);
                    } else {
                        g.drawImage(images[0], 120, height / 2 - images[0].getHeight() / 2, 17);
                    }
                    g.drawImage(images[8 + frame % 3], 190, height / 2 - images[8 + frame % 3].getHeight() / 2, 17);
                    break;
                case 5:
                    // The left slot now shows image 12, 15 pixels low at frame 0 or below; the
                    // centre keeps image 0 and only the right slot still cycles.
                    g.drawImage(images[5], width / 2, height / 2 - images[5].getHeight() / 2, 17);
                    if (frame <= 0) {
                        g.drawImage(images[12], 50, height / 2 - images[12].getHeight() / 2 + 15, 17);
                    } else {
                        g.drawImage(images[12], 50, height / 2 - images[12].getHeight() / 2, 17);
                    }
                    g.drawImage(images[0], 120, height / 2 - images[0].getHeight() / 2, 17);
                    g.drawImage(images[8 + frame % 3], 190, height / 2 - images[8 + frame % 3].getHeight() / 2, 17);
                    break;
                case 6:
                    // All three slots hold fixed images 12, 0 and 13; only image 13 on the right
                    // takes the 15-pixel drop at frame 0 or below.
                    g.drawImage(images[5], width / 2, height / 2 - images[5].getHeight() / 2, 17);
                    g.drawImage(images[12], 50, height / 2 - images[12].getHeight() / 2, 17);
                    g.drawImage(images[0], 120, height / 2 - images[0].getHeight() / 2, 17);
                    if (frame <= 0) {
                        g.drawImage(images[13], 190, height / 2 - images[13].getHeight() / 2 + 15, 17);
                    } else {
                        g.drawImage(images[13], 190, height / 2 - images[13].getHeight() / 2, 17);
                    }
                    break;
            }
        }

        // Layout 1 keeps the same stages with the row at x 107, 160 and 211; in stages 0 and 1
        // image 1 sits on the top edge and image 0 starts 23 pixels above the centre line.
        if (layout == 1) {
            switch (stage) {
                case 0:
                    g.drawImage(images[0], width / 2, height / 2 - 23, 17);
                    g.drawImage(images[1], width / 2, 0, 17);
                    break;
                case 1:
                    g.drawImage(images[0], width / 2, height / 2 - 23, 17);
                    g.drawImage(images[1], width / 2, 0, 17);
                    g.drawImage(images[2], width / 2, height - images[2].getHeight(), 17);
                    g.drawImage(images[3], 0, height - images[3].getHeight(), 0);
                    g.drawImage(images[4], width - images[4].getWidth(), height - images[4].getHeight(), 0);
                    break;
                case 2:
                    g.drawImage(images[5], width / 2, height / 2 - images[5].getHeight() / 2, 17);
                    // Same timing as layout 0: the row rests until frame 9, then drops 15 pixels.
                    if (frame < 9) {
                        g.drawImage(images[0], 107, height / 2 - images[0].getHeight() / 2, 17);
                        g.drawImage(images[6], 160, height / 2 - images[6].getHeight() / 2 - 4, 17);
                        g.drawImage(images[7], 211, height / 2 - images[7].getHeight() / 2 - 4, 17);
                    } else {
                        g.drawImage(images[0], 107, height / 2 - images[0].getHeight() / 2 + 15, 17);
                        g.drawImage(images[6], 160, height / 2 - images[6].getHeight() / 2 - 4 + 15, 17);
                        g.drawImage(images[7], 211, height / 2 - images[7].getHeight() / 2 - 4 + 15, 17);
                    }
                    break;
                case 3:
                    g.drawImage(images[5], width / 2, height / 2 - images[5].getHeight() / 2, 17);
                    g.drawImage(images[8 + frame % 3], 107, height / 2 - images[8 + frame % 3].getHeight() / 2, 17);
                    g.drawImage(images[8 + frame % 3], 160, height / 2 - images[8 + frame % 3].getHeight() / 2, 17);
                    g.drawImage(images[8 + frame % 3], 211, height / 2 - images[8 + frame % 3].getHeight() / 2, 17);
                    break;
                case 4:
                    g.drawImage(images[5], width / 2, height / 2 - images[5].getHeight() / 2, 17);
                    g.drawImage(images[8 + frame % 3], 107, height / 2 - images[8 + frame % 3].getHeight() / 2, 17);
                    if (frame <= 0) {
                        g.drawImage(images[0], 160, height / 2 - images[0].getHeight() / 2 + 15, 17);
                    } else {
                        g.drawImage(images[0], 160, height / 2 - images[0].getHeight() / 2, 17);
                    }
                    g.drawImage(images[8 + frame % 3], 211, height / 2 - images[8 + frame % 3].getHeight() / 2, 17);
                    break;
                case 5:
                    g.drawImage(images[5], width / 2, height / 2 - images[5].getHeight() / 2, 17);
                    if (frame <= 0) {
                        g.drawImage(images[12], 107, height / 2 - images[12].getHeight() / 2 + 15, 17);
                    } else {
                        g.drawImage(images[12], 107, height / 2 - images[12].getHeight() / 2, 17);
                    }
                    g.drawImage(images[0], 160, height / 2 - images[0].getHeight() / 2, 17);
                    g.drawImage(images[8 + frame % 3], 211, height / 2 - images[8 + frame % 3].getHeight() / 2, 17);
                    break;
                case 6:
                    g.drawImage(images[5], width / 2, height / 2 - images[5].getHeight() / 2, 17);
                    g.drawImage(images[12], 107, height / 2 - images[12].getHeight() / 2, 17);
                    g.drawImage(images[0], 160, height / 2 - images[0].getHeight() / 2, 17);
                    if (frame <= 0) {
                        g.drawImage(images[13], 211, height / 2 - images[13].getHeight() / 2 + 15, 17);
                    } else {
                        g.drawImage(images[13], 211, height / 2 - images[13].getHeight() / 2, 17);
                    }
                    break;
            }
        }

        // Layout 2 matches layout 1 except the row sits at x 35, 88 and 139, left of centre.
        if (layout == 2) {
            switch (stage) {
                case 0:
                    g.drawImage(images[0], width / 2, height / 2 - 23, 17);
                    g.drawImage(images[1], width / 2, 0, 17);
                    break;
                case 1:
                    g.drawImage(images[0], width / 2, height / 2 - 23, 17);
                    g.drawImage(images[1], width / 2, 0, 17);
                    g.drawImage(images[2], width / 2, height - images[2].getHeight(), 17);
                    g.drawImage(images[3], 0, height - images[3].getHeight(), 0);
                    g.drawImage(images[4], width - images[4].getWidth(), height - images[4].getHeight(), 0);
                    break;
                case 2:
                    g.drawImage(images[5], width / 2, height / 2 - images[5].getHeight() / 2, 17);
                    // Same frame-9 drop as the other layouts, shifted to the left-hand positions.
                    if (frame < 9) {
                        g.drawImage(images[0], 35, height / 2 - images[0].getHeight() / 2, 17);
                        g.drawImage(images[6], 88, height / 2 - images[6].getHeight() / 2 - 4, 17);
                        g.drawImage(images[7], 139, height / 2 - images[7].getHeight() / 2 - 4, 17);
                    } else {
                        g.drawImage(images[0], 35, height / 2 - images[0].getHeight() / 2 + 15, 17);
                        g.drawImage(images[6], 88, height / 2 - images[6].getHeight() / 2 - 4 + 15, 17);
                        g.drawImage(images[7], 139, height / 2 - images[7].getHeight() / 2 - 4 + 15, 17);
                    }
                    break;
                case 3:
                    g.drawImage(images[5], width / 2, height / 2 - images[5].getHeight() / 2, 17);
                    g.drawImage(images[8 + frame % 3], 35, height / 2 - images[8 + frame % 3].getHeight() / 2, 17);
                    g.drawImage(images[8 + frame % 3], 88, height / 2 - images[8 + frame % 3].getHeight() / 2, 17);
                    g.drawImage(images[8 + frame % 3], 139, height / 2 - images[8 + frame % 3].getHeight() / 2, 17);
                    break;
                case 4:
                    g.drawImage(images[5], width / 2, height / 2 - images[5].getHeight() / 2, 17);
                    g.drawImage(images[8 + frame % 3], 35, height / 2 - images[8 + frame % 3].getHeight() / 2, 17);
                    if (frame <= 0) {
                        g.drawImage(images[0], 88, height / 2 - images[0].getHeight() / 2 + 15, 17);
                    } else {
                        g.drawImage(images[0], 88, height / 2 - images[0].getHeight() / 2, 17);
                    }
                    g.drawImage(images[8 + frame % 3], 139, height / 2 - images[8 + frame % 3].getHeight() / 2, 17);
                    break;
                case 5:
                    g.drawImage(images[5], width / 2, height / 2 - images[5].getHeight() / 2, 17);
                    if (frame <= 0) {
                        g.drawImage(images[12], 35, height / 2 - images[12].getHeight() / 2 + 15, 17);
                    } else {
                        g.drawImage(images[12], 35, height / 2 - images[12].getHeight() / 2, 17);
                    }
                    g.drawImage(images[0], 88, height / 2 - images[0].getHeight() / 2, 17);
                    g.drawImage(images[8 + frame % 3], 139, height / 2 - images[8 + frame % 3].getHeight() / 2, 17);
                    break;
                case 6:
                    g.drawImage(images[5], width / 2, height / 2 - images[5].getHeight() / 2, 17);
                    g.drawImage(images[12], 35, height / 2 - images[12].getHeight() / 2, 17);
                    g.drawImage(images[0], 88, height / 2 - images[0].getHeight() / 2, 17);
                    if (frame <= 0) {
                        g.drawImage(images[13], 139, height / 2 - images[13].getHeight() / 2 + 15, 17);
                    } else {
                        g.drawImage(images[13], 139, height / 2 - images[13].getHeight() / 2, 17);
                    }
                    break;
            }
        }
    }

    /**
     * Returns null when Image.createImage throws IOException, after printing the path; paint calls
     * getHeight or drawImage on each image its stage uses, so every slot a stage draws must have
     * loaded.
     */
    private static Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(path);
        } catch (IOException e) {
            System.out.println(new StringBuffer().append("createImage is failed!").append(path).toString());
        }
        return img;
    }
}
