/*
 * Draws and drives a party-selection screen, plus help and loading screens, on a 240 by 270
 * canvas. updateState reads static key flags, moves cursor over gameData.activeIds and toggles
 * members into gameData.slotIds, storing any refusal in promptState. drawPartyMenu then renders
 * the roster with each member's status and, for promptState 1, 2 or 10, a message box framed by
 * drawPanel from the buttonFrames tiles. drawHelp pages messageLines by linesPerPage and
 * pageIndex, drawLoading shows frameCounter as a progress bar with a random tip, and
 * drawTranslucentRows shades a horizontal band whose alpha comes from fadeLevel.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    // 对话与文本展示
    private String[] messageLines = null; // 帮助文本行
    private String[] descriptions = null; // 加载时的提示行
    public boolean soundOn;
    private static int frameCounter = 0; // 加载进度（0~10）

    // 按键状态
    static int currentMode = -1;
    /**
     * Read by updateState: downPressed lowers cursor, flagK raises it, actionKey or actionPressed
     * confirms or closes a prompt, and backKeyDown sets menuSelection to 0.
     */
    static boolean actionPressed = false;
    static boolean backKeyDown = false;
    static boolean actionKey = false;
    static boolean downPressed = false;
    static boolean flagK = false;

    public static Font font;
    public static int flagQ = 0;
    public static boolean bgmPlaying;

    private int menuSelection;
    private int stateValue;
    private int promptState; // 0 为正常，1/2/10 为提示框
    /**
     * Grows each frame in drawPartyMenu, by 30 for prompt 1 and by 10 otherwise, and is pinned at
     * 136; only prompt 1's box width follows it.
     */
    private int animationFrame; // 提示框展开宽度
    private int cursor;
    /**
     * drawTranslucentRows turns this into alpha 255 - fadeLevel, so 0 gives fully opaque rows.
     */
    static int fadeLevel;
    private int linesPerPage; // 每页行数
    private boolean chatPaged; // 是否有分页
    private int pageIndex; // 页索引
    /**
     * activeIds lists selectable members in cursor order; slotIds holds deployed ids, negative
     * entries being free, and slot 0 holds the member that cannot leave.
     */
    Hero gameData;
    public static int activeIndex;

    // 静态素材
    private static Image[] buttonFrames; // 面板边框图块

    public int chapter;

    /**
     * Rows start at (x+50, y+95), 42 pixels apart, labelled by whether the id appears in slotIds;
     * the prompt box is drawn afterwards over an overlay so it covers the list.
     */
    public final void drawPartyMenu(Graphics graphics, int x, int y) {
        int rowX = x + 50;
        int rowY = y + 95;
        for (int i = 0; i < gameData.activeIds.length; i++) {
            if (findSlot(gameData.activeIds[i]) != -1) {
                drawUnitRow(graphics, rowX, rowY + i * 42, i, gameData.activeIds[i + 0], "战斗");
            } else {
                drawUnitRow(graphics, rowX, rowY + i * 42, i, gameData.activeIds[i + 0], "待命");
            }
        }
        // From 0 the value reads 30, 60, 90, 120, 150, then is pinned to 136, so the width settles
        // at 176 centred on x 120, the same box as the fixed ones of states 2 and 10.
        if (promptState == 1) {
            if (animationFrame >= 136) {
                animationFrame = 136;
            } else {
                animationFrame += 30;
            }
            int boxWidth = animationFrame + 40;
            DrawUtil.drawOverlay(graphics);
            drawPanel(graphics, buttonFrames, 120 - boxWidth / 2, 115, boxWidth, 40, 16639936);
            graphics.setColor(6573098);
            graphics.drawString("队伍不能超过三人", 120, 123, 17);
            return;
        }
        if (promptState == 2) {
            if (animationFrame >= 136) {
                animationFrame = 136;
            } else {
                animationFrame += 10;
            }
            DrawUtil.drawOverlay(graphics);
            drawPanel(graphics, buttonFrames, 32, 115, 176, 40, 16639936);
            graphics.setColor(6573098);
            graphics.drawString("主角不能离队", 120, 123, 17);
            return;
        }
        if (promptState == 10) {
            if (animationFrame >= 136) {
                animationFrame = 136;
            } else {
                animationFrame += 10;
            }
            DrawUtil.drawOverlay(graphics);
            drawPanel(graphics, buttonFrames, 32, 120, 176, 30, 16639936);
            graphics.setColor(6573098);
            graphics.drawString("无法出战", 120, 125, 17);
        }
    }

    private void resetAnimation() {
        this.animationFrame = 0;
        this.stateValue = 0;
    }

    /**
     * Width is clamped to 32..240 and height to 32..270 for the frame, while the inner fill uses
     * the raw width and height inset by 2; the last argument is not read and the fill colour is
     * fixed.
     */
    private static void drawPanel(Graphics graphics, Image[] images, int x, int y, int width, int height, int unused5) {
        int drawWidth = width;
        int drawHeight = height;

        if (width < 32) {
            drawWidth = 32;
        } else if (width > 240) {
            drawWidth = 240;
        }

        if (height <= 32) {
            drawHeight = 32;
        } else if (height > 270) {
            drawHeight = 270;
        }

        graphics.setColor(16639936);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);

        int i2;
        // Edges fill every 16-pixel column after the first: a width of 176 gives 11 columns, so k4
        // runs 1 to 10 and the right corner later covers x+160.
        for (int k4 = 1; k4 < drawWidth / 16; ++k4) {
            graphics.drawImage(images[1], x + k4 * 16, y, 0);
            if (drawHeight == 16) {
                DrawUtil.drawTransformed(graphics, images[1], (byte) 1, x + k4 * 16, y + 8);
                continue;
            }
            i2 = y + drawHeight - 16;
            DrawUtil.drawTransformed(graphics, images[1], (byte) 1, x + k4 * 16, i2);
        }

        for (int l4 = 1; l4 < drawHeight / 16; ++l4) {
            graphics.drawImage(images[2], x, y + (l4 << 4), 20);
            i2 = x + drawWidth - 16;
            DrawUtil.drawTransformed(graphics, images[2], (byte) 2, i2, y + (l4 << 4));
        }

        // Corners go last so they sit over the ends of the edge runs; all four use the same tile
        // with different DrawUtil transform codes.
        graphics.drawImage(images[0], x, y, 20);
        DrawUtil.drawTransformed(graphics, images[0], (byte) 2, x + drawWidth - 16, y);
        if (drawHeight == 16) {
            DrawUtil.drawTransformed(graphics, images[0], (byte) 1, x, y + 8);
            DrawUtil.drawTransformed(graphics, images[0], (byte) 3, x + drawWidth - 16, y + 8);
            return;
        }

        DrawUtil.drawTransformed(graphics, images[0], (byte) 1, x, y + drawHeight - 16);
        DrawUtil.drawTransformed(graphics, images[0], (byte) 3, x + drawWidth - 16, y + drawHeight - 16);
    }

    /**
     * A confirm in state 0 either changes slotIds and leaves promptState 0, or sets 1, 2 or 10 to
     * show a refusal, which the next confirm dismisses.
     */
    public final void updateState() {
        switch (promptState) {
            case 0:
                // Cursor moves are clamped to 0..activeIds.length-1 and restart the box animation.
                if (downPressed) {
                    clearKeyStates();
                    --cursor;
                    if ((cursor) < 0) {
                        cursor = 0;
                    }

                    resetAnimation();
                }

                if (flagK) {
                    clearKeyStates();
                    ++cursor;
                    if ((cursor) > (gameData.activeIds.length - 1)) {
                        cursor = gameData.activeIds.length - 1;
                    }

                    resetAnimation();
                }

                if (actionKey || actionPressed) {
                    clearKeyStates();
                    int index = cursor;
                    int result = -1;
                    int slot = -1;
                    if (findSlot(gameData.activeIds[index]) != -1) {
                        slot = findSlot(gameData.activeIds[index]);
                    }

                    // 统计已上阵人数
                    int count = 0;
                    for (int i = 0; i < gameData.slotIds.length; ++i) {
                        if (gameData.slotIds[i] >= 0) {
                            ++count;
                        }
                    }

                    // Adding needs a free slot and fewer than three deployed, and the member at
                    // index 1 is refused in chapter 18. E.g. with slotIds {0, 4, -1} count is 2,
                    // so the id fills slot 2.
                    if (slot == -1) {
                        if (count >= 3) {
                            result = 1;
                        } else if (index != 1 || chapter != 18) {
                            for (int i = 0; i < gameData.slotIds.length; ++i) {
                                if (gameData.slotIds[i] < 0) {
                                    gameData.slotIds[i] = gameData.activeIds[index];
                                    result = 0;
                                    break;
                                }
                            }
                        } else {
                            result = 10;
                        }
                    } else if (slot == 0) {
                        // 第一个位置的主角不能离队
                        result = 2;
                    } else {
                        // Any other deployed member is removed by marking its slot negative.
                        gameData.slotIds[slot] = -1;
                        result = 0;
                    }

                    promptState = result;
                }

                if (backKeyDown) {
                    clearKeyStates();
                    menuSelection = 0;
                }

                return;

            case 1:
            case 2:
            case 10:
                if (actionKey || actionPressed) {
                    clearKeyStates();
                    promptState = 0;
                }
                return;
        }
    }

    /**
     * Returns the first slot index holding value, or -1, which callers read as not deployed.
     */
    private int findSlot(int value) {
        for (int i = 0; i < gameData.slotIds.length; ++i) {
            if (gameData.slotIds[i] == value) {
                return i;
            }
        }

        return -1;
    }

    private void drawHelp(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 270);
        drawBackground(graphics, 0, 0, 240, 270, 16098334);
        graphics.setColor(2820611);
        graphics.drawString("帮助", 120, 10, 17);
        if (messageLines != null) {
            int k2;
            if (pageIndex < messageLines.length / linesPerPage) {
                for (int p = 0 + pageIndex * linesPerPage; p < 0 + pageIndex * linesPerPage + linesPerPage; ++p) {
                    k2 = 32 + (p - pageIndex * linesPerPage) * 22;
                    graphics.drawString(messageLines[p], 120, k2, 17);
                }
            } else {
                for (int k3 = 0 + pageIndex * linesPerPage; k3 < 0 + pageIndex * linesPerPage + messageLines.length % linesPerPage; ++k3) {
                    k2 = 32 + (k3 - pageIndex * linesPerPage) * 22;
                    graphics.drawString(messageLines[k3], 120, k2, 17);
                }
            }
        }

        // Anchor 0 positions the hint by its top-left corner near the bottom-left of the screen.
        if (chatPaged) {
            graphics.setColor(16777215);
            graphics.drawString("翻页", 3, 246, 0);
        }
    }

    /**
     * Draws height one-pixel rows from row y, always across the full 240-pixel width from column
     * 0, reusing one row of pixels with processAlpha set so the colour blends with what is
     * beneath.
     */
    public static final void drawTranslucentRows(Graphics graphics, int color, int x, int y, int width, int height) {
        int rowWidth = 240;
        int rgb = color;
        int[] pixels = new int[rowWidth << 2];
        for (int i = 0; i < rowWidth; i++) {
            // 透明度由 fadeLevel 决定
            int argb = rgb | 128 - (-127 + fadeLevel) << 24;
            pixels[i] = argb;
        }
        for (int row = y; row < y + height; row++) {
            int rowHeight = y + height - (row - y);
            graphics.drawRGB(pixels, 0, 240, 0, row, 240, rowHeight > 1 ? 1 : rowHeight, true);
        }
    }

    private void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 270);
        graphics.setColor(11910600);
        graphics.fillRect(0, 230, 240, 3);
        graphics.setColor(27903);
        // The bar scales frameCounter over 10: a value of 5 fills 120 of 240 pixels.
        graphics.fillRect(0, 230, 240 * frameCounter / 10, 2);
        graphics.setColor(17827);
        graphics.fillRect(0, 232, 240 * frameCounter / 10, 1);
        graphics.setColor(-1);
        graphics.drawString("加载中", 120, 10, 17);
        // The first call only picks and wraps a tip, returning before any tip text is drawn, so
        // tips appear from the next repaint; later calls reuse these lines while descriptions
        // stays set.
        if (descriptions == null) {
            // 随机挑选一条提示并按宽度折行
            int tipIndex = Math.abs(DrawUtil.randomInt(0, GameData.tipTexts.length - 1));
            descriptions = DrawUtil.wrapText(GameData.tipTexts[tipIndex], 160);
            return;
        }
        graphics.setFont(font);
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 240, 270);
        graphics.drawString("小提示：", 120, 135, 17);

        // Wrapped tip lines are stacked 22 pixels apart below the label.
        for (int i = 0; i < descriptions.length; ++i) {
            graphics.drawString(descriptions[i], 120, 165 + i * 22, 17);
        }
    }
}
