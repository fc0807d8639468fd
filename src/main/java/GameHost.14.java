import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameHost extends Canvas implements Runnable {
    private int scrollX = 0;
    private String[] dialogLines;
    public static int frameCount = 0;
    private static int tickCounter = 0;
    private boolean advanceReady;
    private boolean overlayShown;
    private boolean hideBanner;
    private int cursor;
    static int fadeAlpha = 0;
    private int battleState;
    private int startY;
    private int dragStartX;
    CommandText gameState;
    private int frame;
    private Image[] images1;
    private Image image1;
    private Image hpBar;
    private Image[] images2;

    /**
     * Transition state machine advanced one step per call: frame 0 fades to black, frame 1 waits
     * for advanceReady, frame 2 fades back out and moves to the next page.
     */
    private void playTransition(Graphics graphics) {
        if (this.frame == 0 || this.frame == 1 || this.frame == 2) {
            GameHost.drawFade(graphics, 0, 0, 0, 240, 320);
            if (this.frame == 0) {
                if (GameHost.fadeAlpha < 255) {
                    // Steps of 5 from 0 reach exactly 255 after 51 calls; the else branch clamps
                    // any other starting value.
                    GameHost.fadeAlpha += 5;
                } else {
                    GameHost.fadeAlpha = 255;
                    GameHost.frameCount = 0;
                    ++this.frame;
                }
            }
            if (this.frame == 1) {
                // In battleState 2 the banner offset startY slides in by 5 per call, up to 255,
                // before the wait ends.
                if (this.battleState == 2) {
                    this.overlayShown = true;
                    if (!this.hideBanner) {
                        this.startY += 5;
                        if (this.startY >= 255) {
                            this.startY = 255;
                            this.hideBanner = true;
                        }
                    }
                }
                if (this.advanceReady) {
                    ++this.frame;
                }
            }
            if (this.frame == 2) {
                if (this.battleState == 2) {
                    System.out.println("run in this place 11743");
                    // Returns after each 15-step so the slide-out spans several calls; 255 reaches
                    // 0 in 17 steps, and only the next call resets and continues.
                    if (this.startY > 0) {
                        this.startY -= 15;
                        return;
                    }
                    this.startY = 0;
                    this.overlayShown = false;
                    this.hideBanner = false;
                } else if (GameHost.fadeAlpha > 0) {
                    GameHost.fadeAlpha -= 15;
                    return;
                }
                // Reset runs only once the fade or slide has finished, so the next transition
                // starts at alpha 0 and frame 0.
                GameHost.fadeAlpha = 0;
                this.frame = 0;
                this.advanceReady = false;
                this.nextCgPage();
            }
        }
    }

    private static void drawFadedImage(Graphics graphics, Image image, int alpha, int x, int y) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int i = 0;
        while (i < pixels.length) {
            // Keeps RGB and replaces the alpha byte; alpha must be 0..255 or its high bits are
            // lost in the shift.
            pixels[i] = (pixels[i] & 0xFFFFFF | alpha << 24 );
            ++i;
        }
        graphics.drawRGB(pixels, 0, image.getWidth(), x, 50, image.getWidth(), image.getHeight(), true);
    }

    private void drawRoleRow(Graphics graphics, int x, int y, int slot, int role, String text) {
        GfxUtil.resetClip(graphics);
        graphics.setColor(4731974);
        graphics.fillRect(x, y, 35, 35);
        graphics.drawImage(this.images1[role], x + 17, y, 17);
        graphics.setColor(14984493);
        graphics.fillRect(x + 35 + 2, y, 110, 18);
        // b_name.png holds four stacked name strips, one per role index.
        GfxUtil.drawAnchored(graphics, this.image1, 125, y + 1, 0, role * this.image1.getHeight() / 4, this.image1.getWidth(), this.image1.getHeight() / 4, 17);
        graphics.setColor(255);
        graphics.drawString("" + this.gameState.getLevel(role) + "级", x + 110, y + 1, 0);
        GfxUtil.drawAnchored(graphics, this.hpBar, x + 35 + 4, y + 18, 0, 0, this.hpBar.getWidth(), this.hpBar.getHeight() / 5, 20);
        // hpBar rows: 0 is the empty track, 1 the HP fill, 2 the MP fill. Fill width is
        // width*current/max, e.g. 100*30/120 = 25 px. A max of 0 throws ArithmeticException.
        GfxUtil.drawAnchored(graphics, this.hpBar, x + 35 + 4, y + 18, 0, this.hpBar.getHeight() / 5, this.hpBar.getWidth() * this.gameState.getCurrentHp(this.gameState.partySlots[slot]) / this.gameState.getMaxHp(this.gameState.partySlots[slot]), this.hpBar.getHeight() / 5, 20);
        GfxUtil.drawAnchored(graphics, this.hpBar, x + 35 + 4, y + 18 + 9, 0, 0, this.hpBar.getWidth(), this.hpBar.getHeight() / 5, 20);
        GfxUtil.drawAnchored(graphics, this.hpBar, x + 35 + 4, y + 18 + 9, 0, (this.hpBar.getHeight() << 1) / 5, this.hpBar.getWidth() * this.gameState.getCurrentMp(this.gameState.partySlots[slot]) / this.gameState.getMaxMp(this.gameState.partySlots[slot]), this.hpBar.getHeight() / 5, 20);
        if (text != null) {
            graphics.setColor(0xFFFFFF);
            graphics.drawString("" + text, x + 110, y + 18, 20);
            // The selection frame is drawn only for the cursor's slot, and only when text is
            // given.
            if (this.cursor == slot) {
                GfxUtil.resetClip(graphics);
                graphics.drawImage(this.images2[1], x - 8, y - 8, 0);
                GfxUtil.drawImageTransformed(graphics, this.images2[1], (byte) 2, x - 8 + 140, y - 8);
                graphics.drawImage(this.images2[2], x - 8 + 2, y - 8 + 30, 0);
                GfxUtil.drawImageTransformed(graphics, this.images2[2], (byte) 2, x - 8 + 140 + 3, y - 8 + 30);
                graphics.drawImage(this.images2[0], 120, y - 8, 0);
            }
        }
    }

    /**
     * Loads each image only while it is null, so repeated calls reuse what is already loaded.
     */
    private void loadImages2() {
        int i;
        if (this.images1 == null) {
            this.images1 = new Image[4];
            for (i = 0; i < this.images1.length; ++i) {
                this.images1[i] = GfxUtil.loadImage("/ui/role/" + i + ".png");
            }
        }
        if (this.image1 == null) {
            this.image1 = GfxUtil.loadImage("/battle/b_name.png");
        }
        if (this.hpBar == null) {
            this.hpBar = GfxUtil.loadImage("/ui/shu_hm.png");
        }
        if (this.images2 == null) {
            this.images2 = new Image[3];
            this.images2[0] = GfxUtil.loadImage("/battle/b_sel0.png");
            this.images2[1] = GfxUtil.loadImage("/battle/b_sel1.png");
            this.images2[2] = GfxUtil.loadImage("/battle/b_sel2.png");
        }
    }
}
