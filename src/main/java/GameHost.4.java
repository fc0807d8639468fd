import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameHost extends Canvas implements Runnable {

    // ----- Help text -----
    private String[] labels = null;
    private String[] messageLines = null;
    private String[] tipLines = null;

    public boolean isWonderMenu;

    private static int loadProgress = 0;

    // ----- Key flags -----
    static boolean keyFire = false;
    static boolean keyMenuToggle = false;
    static boolean keySelect = false;
    static boolean keyLeft = false;
    static boolean keyRight = false;

    private static int tickCounter = 0;

    private SpriteEntity[] effects;

    public static Font tipFont;

    private int dialogState;
    private int animFrame;
    private int teamState;
    private int animX;
    private int cursor;

    static int fadeAlpha = 0;

    private int itemsPerPage;

    // ----- Help flags -----
    private boolean hasHelpPages;

    private int pageIndex;

    CommandText gameState;

    private static Image[] imgFrame = null;

    public int cgIndex;

    public final void drawTeam(Graphics g, int px, int py) {
        int cx = px + 50;      // icon x
        int cy = py + 95;      // row 1 y
        int sep = 42;          // row spacing

        // Members already in the party are labelled as fighting, and the others as standing by.
        for (int i = 0; i < this.gameState.members.length; i++) {
            if (this.indexOfUnit(this.gameState.members[i]) != -1) {
                drawRoleRow(g, cx, cy + i * sep, i, this.gameState.members[i + 0], new StringBuffer().append("战斗").toString());
            } else {
                drawRoleRow(g, cx, cy + i * sep, i, this.gameState.members[i + 0], new StringBuffer().append("待命").toString());
            }
        }

        int barW, barH, barSrcY;

        if (this.teamState == 1) {
            if (this.animX >= 136) {
                this.animX = 136;
            } else {
                this.animX += 30;
            }
            // The panel is animX + 40 wide and centred on x 120. At animX 136 it is 176 wide at x
            // 32, matching the fixed panels of states 2 and 10.
            barW = this.animX + 40;
            barH = 40;
            barSrcY = 140;
            GfxUtil.resetClip(g);
            drawFramedPanel(g, imgFrame, 120 - barW / 2, barSrcY, barW, barH, 16639936);
            g.setColor(6573098);
            g.drawString(new StringBuffer().append("队伍不能超过三人").toString(), 120, barSrcY + 8, 0x11);

        } else if (this.teamState == 2) {
            if (this.animX >= 136) {
                this.animX = 136;
            } else {
                this.animX += 10;
            }
            barW = 176;
            barH = 40;
            barSrcY = 140;
            GfxUtil.resetClip(g);
            drawFramedPanel(g, imgFrame, 32, barSrcY, 176, barH, 16639936);
            g.setColor(6573098);
            g.drawString(new StringBuffer().append("主角不能离队").toString(), 120, barSrcY + 8, 0x11);

        } else if (this.teamState == 10) {
            if (this.animX >= 136) {
                this.animX = 136;
            } else {
                this.animX += 10;
            }
            barW = 176;
            barH = 30;
            barSrcY = 145;
            GfxUtil.resetClip(g);
            drawFramedPanel(g, imgFrame, 32, barSrcY, 176, barH, 16639936);
            g.setColor(6573098);
            g.drawString(new StringBuffer().append("无法出战").toString(), 120, barSrcY + 5, 0x11);
        }
    }

    private void resetAnimation() {
        this.animX = 0;
        this.animFrame = 0;
    }

    // Frame made of corner (0), horizontal edge (1) and vertical edge (2) tiles, 16px each
    private static void drawFramedPanel(Graphics g, Image[] tiles, int x, int y, int width, int height, int fillColor) {
        // The clamped frameW and frameH set only the tile layout; the fill below still uses the
        // raw width and height. With a width of 176, edge tiles go at x+16..x+160 and the right
        // corners at x+160.
        int frameW = width;
        int frameH = height;
        if (width < 32) {
            frameW = 32;
        } else if (width > 240) {
            frameW = 240;
        }
        if (height <= 32) {
            frameH = 32;
        } else if (height > 320) {
            frameH = 320;
        }
        g.setColor(16639936);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);
        for (int k = 1; k < frameW / 16; k++) {
            g.drawImage(tiles[1], x + k * 16, y, 0);
            if (frameH == 16) {
                GfxUtil.drawTransformed(g, tiles[1], (byte) 1, x + k * 16, y + 8);
            } else {
                GfxUtil.drawTransformed(g, tiles[1], (byte) 1, x + k * 16, y + frameH - 16);
            }
        }
        for (int k = 1; k < frameH / 16; k++) {
            g.drawImage(tiles[2], x, y + (k << 4), 20);
            GfxUtil.drawTransformed(g, tiles[2], (byte) 2, x + frameW - 16, y + (k << 4));
        }
        // Corners are drawn after the edges so they cover the ends of the edge tiles.
        g.drawImage(tiles[0], x, y, 20);
        GfxUtil.drawTransformed(g, tiles[0], (byte) 2, x + frameW - 16, y);
        if (frameH == 16) {
            GfxUtil.drawTransformed(g, tiles[0], (byte) 1, x, y + 8);
            GfxUtil.drawTransformed(g, tiles[0], (byte) 3, x + frameW - 16, y + 8);
            return;
        }
        GfxUtil.drawTransformed(g, tiles[0], (byte) 1, x, y + frameH - 16);
        GfxUtil.drawTransformed(g, tiles[0], (byte) 3, x + frameW - 16, y + frameH - 16);
    }

    public final void update() {
        switch (this.teamState) {
            case 0:
                // keyReset runs before each action so one press is handled only once.
                if (keyLeft) {
                    keyReset();
                    this.cursor--;
                    if (this.cursor < 0) {
                        this.cursor = 0;
                    }
                    // Moving the cursor restarts the panel animation.
                    resetAnimation();
                }

                if (keyRight) {
                    keyReset();
                    this.cursor++;
                    if (this.cursor > this.gameState.members.length - 1) {
                        this.cursor = this.gameState.members.length - 1;
                    }
                    resetAnimation();
                }

                // A negative party slot means the slot is empty. Choosing a member outside the
                // party fills the first empty slot, unless three or more slots are already taken
                // (state 1). Choosing the member at cursor 1 while cgIndex is 18 gives state 10.
                // Choosing a member inside the party clears its slot, but slot 0 is never cleared
                // (state 2).
                if (keySelect || keyFire) {
                    keyReset();
                    int result = -1;
                    int visibleCount = 0;

                    int pos = -1;
                    if (this.indexOfUnit(this.gameState.members[this.cursor]) != -1) {
                        pos = this.indexOfUnit(this.gameState.members[this.cursor]);
                    }

                    for (int i = 0; i < this.gameState.party.length; i++) {
                        if (this.gameState.party[i] >= 0) {
                            visibleCount++;
                        }
                    }

                    if (pos == -1) {
                        if (visibleCount >= 3) {
                            result = 1;
                        } else {
                            if (this.cursor == 1 && this.cgIndex == 18) {
                                result = 10;
                            } else {
                                for (int j = 0; j < this.gameState.party.length; j++) {
                                    if (this.gameState.party[j] < 0) {
                                        this.gameState.party[j] = this.gameState.members[this.cursor];
                                        result = 0;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        if (pos == 0) {
                            result = 2;
                        } else {
                            this.gameState.party[pos] = -1;
                            result = 0;
                        }
                    }
                    this.teamState = result;
                }

                // Setting dialogState to 0 leaves the team screen; this returns before any other
                // handling.
                if (keyMenuToggle) {
                    keyReset();
                    this.dialogState = 0;
                    return;
                }
                break;
            // Message states 1, 2 and 10 wait for select or fire and then go back to browsing
            // (state 0).
            case 1:
            case 2:
                if (keySelect || keyFire) {
                    keyReset();
                    this.teamState = 0;
                    return;
                }
                break;
            case 10:
                if (keySelect || keyFire) {
                    keyReset();
                    this.teamState = 0;
                    return;
                }
                break;
        }
    }

    /**
     * Returns the first party slot holding unitId, or -1 if it is in none.
     */
    private int indexOfUnit(int unitId) {
        for (int i = 0; i < this.gameState.party.length; i++) {
            if (this.gameState.party[i] == unitId) {
                return i;
            }
        }
        return -1;
    }

    private void drawHelp(Graphics g) {
        int screenW = 240;
        int screenH = 320;
        int lineH = 22;
        int topY = 32;

        g.setColor(0);
        g.fillRect(0, 0, screenW, screenH);
        drawBackground(g, 0, 0, screenW, screenH, 16098334);

        g.setColor(2820611);
        g.drawString("帮助", 120, 10, 0x11);

        int itemsPerPage = this.itemsPerPage;

        if (this.labels != null) {
            // Full pages number labels.length / itemsPerPage, and only the page after them shows
            // the remainder. With 7 labels and 3 per page, pages 0 and 1 show 3 labels each and
            // page 2 shows only index 6. itemsPerPage must be non-zero or this integer division
            // throws ArithmeticException.
            if (this.pageIndex < this.labels.length / itemsPerPage) {
                for (int k = 0 + this.pageIndex * itemsPerPage; k < 0 + this.pageIndex * itemsPerPage + itemsPerPage; k++) {
                    // Rows are 22px apart, starting at y 32 for the first label on the page.
                    g.drawString(this.labels[k], 120, topY + (k - this.pageIndex * itemsPerPage) * lineH, 0x11);
                }
            } else {
                for (int k = 0 + this.pageIndex * itemsPerPage; k < 0 + this.pageIndex * itemsPerPage + this.labels.length % itemsPerPage; k++) {
                    g.drawString(this.labels[k], 120, topY + (k - this.pageIndex * itemsPerPage) * lineH, 0x11);
                }
            }
        }

        if (this.hasHelpPages) {
            g.setColor(0xFFFFFF);
            g.drawString("翻页", 3, 296, 0);
        }
    }

    public static final void drawFade(Graphics g, int rgb, int x, int startY, int width, int height) {
        int lineWidth = 240;
        int[] rgbLine = new int[lineWidth << 2];

        for (int k = 0; k < lineWidth; k++) {
            // alpha is 255 - fadeAlpha
            int argb = rgb | ((128 - (-127 + fadeAlpha)) << 24);
            rgbLine[k] = argb;
            rgbLine[k] = argb;
            rgbLine[k] = argb;
            rgbLine[k] = argb;
        }
        // Each pass draws a single 240-pixel row at y from the same buffer at offset 0, so every
        // row of the band is identical.
        for (int y = startY; y < startY + height; y++) {
            int lineHeight = startY + height - (y - startY);
            g.drawRGB(rgbLine, 0, 240, 0, y, 240, lineHeight > 1 ? 1 : lineHeight, true);
        }
    }

    private void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(11910600);
        g.fillRect(0, 280, 240, 3);
        g.setColor(27903);
        // loadProgress runs over 0..10, and multiplying before dividing keeps the width exact: a
        // progress of 5 gives 120px.
        g.fillRect(0, 280, 240 * loadProgress / 10, 2);
        g.setColor(17827);
        g.fillRect(0, 282, 240 * loadProgress / 10, 1);
        g.setColor(-1);
        g.drawString("加载中", 120, 10, 17);
        // On the first frame the tip is only chosen and wrapped to 160px, and the method returns
        // early. The tip text is drawn from the second frame on.
        if (this.tipLines == null) {
            // pick a random tip and wrap it on the first frame
            int index = Math.abs(GfxUtil.randomInt(0, Tips.hints.length - 1));
            this.tipLines = GfxUtil.wrapText(Tips.hints[index], 160);
            return;
        }
        g.setFont(tipFont);
        g.setColor(16777215);
        g.setClip(0, 0, 240, 320);
        g.drawString("小提示：", 120, 160, 17);
        for (int i = 0; i < this.tipLines.length; i++) {
            g.drawString(this.tipLines[i], 120, 190 + i * 22, 17);
        }
    }
}
