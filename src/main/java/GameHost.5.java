import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameHost extends Canvas implements Runnable {
    public static boolean paused = false;
    private String[] infoLines = null;
    private String[] dialogSampleText = null;
    private String[] creditEntries = null;
    private int storyCount = 0;
    private int battleStage = 0;
    public boolean running;
    private int creditOffset;
    private static int saveBaseX = 0;
    private int lineIndex;
    private String[] splitText;
    private int dialogType;
    static int screenState = -1;
    static int sceneState = -1;
    public static int frameCount = 0;
    static boolean keyFire = false;
    static boolean keySelect = false;
    static boolean keyLeft = false;
    static boolean keyUp = false;
    private int spriteCount;
    private static int sceneCounter;
    private static int counter = 0;
    private Actor player;
    private Actor[] sprites;
    public static Font font;
    private ScreenLayer screenLayer;
    private static Image[] backgrounds = null;
    private Image cgImage;
    private Image cgBackImage;
    private SpriteAnim portrait;
    private int panelY;
    static int fadeAlpha = 0;
    private Image backgroundImage;
    private Image overlayImage;
    private int cameraX;
    private int cameraY;
    private String[] creditLines;
    private int cgPage;
    private int cgScrollY;
    private Image cgTextImage;
    private boolean hidden;
    private boolean resumeOnShow;
    private int offsetX;
    private int offsetY;
    private int[] charProgress;
    private static Image[] panelImages = null;
    static Image[] backImages = null;
    private int[][] activeSteps;
    private boolean isBattleActive;
    private boolean eventRunning;
    private int stepIndex;
    public int cartoonId;
    PartyMember[] party;

    private void clearImages() {
        backImages = null;
        overlayImage = null;
        backgroundImage = null;
    }

    private void resetScene2() {
        clearImages();
        portrait = null;
    }

    // Types 32-35 share /say/32.say; types below 5 wrap to a narrower width.
    private void loadScene(int sceneType, int sceneIndex, int animation) {
        // A request made while a dialog is already showing (scene 10) is ignored, so the lines in
        // progress are not replaced.
        if (sceneState != 10) {
            this.isBattleActive = true;
            this.charProgress = new int[2];
            this.charProgress[0] = 0;
            this.charProgress[1] = 0;
            clearImages();
            // The twelve panel images /ui/k0 to /ui/k11 are static and loaded only once.
            // clearImages does not release them.
            if (panelImages == null) {
                panelImages = new Image[12];
                for (int i = 0; i < panelImages.length; i++) {
                    panelImages[i] = GfxUtil.loadImage("/ui/k" + i + ".png");
                }
            }
            this.splitText = null;
            this.dialogType = sceneType;
            if (this.dialogType == 1) {
                this.portrait = new SpriteAnim("/spr/ep/jybq.sprite", "/spr/ep/jybq.png");
            } else if (this.dialogType == 4) {
                this.portrait = new SpriteAnim("/spr/ep/yrbq.sprite", "/spr/ep/yrbq.png");
            } else if (this.dialogType == 2) {
                this.portrait = new SpriteAnim("/spr/ep/sljbq.sprite", "/spr/ep/sljbq.png");
            } else if (this.dialogType == 3) {
                this.portrait = new SpriteAnim("/spr/ep/myrbq.sprite", "/spr/ep/myrbq.png");
            } else {
                this.portrait = null;
            }
            // Only these four types get a non-null portrait, so setAnimation must stay limited to
            // them.
            if (this.dialogType == 1 || this.dialogType == 4 || this.dialogType == 2 || this.dialogType == 3) {
                this.portrait.setAnimation(animation);
            }

            // Types 32-35 all read /say/32.say at entry sceneType - 32, and sceneIndex is ignored
            // for them.
            if (sceneType >= 32 && sceneType <= 35) {
                this.splitText = GfxUtil.wrapText(GfxUtil.readResourceString("/say/" + 32 + ".say", sceneType - 32), 192);
            } else if (sceneType < 5) {
                this.splitText = GfxUtil.wrapText(GfxUtil.readResourceString("/say/" + sceneType + ".say", sceneIndex), 122);
            } else {
                this.splitText = GfxUtil.wrapText(GfxUtil.readResourceString("/say/" + sceneType + ".say", sceneIndex), 192);
            }
            // The reveal restarts from the first line, and paused stays true while scene 10 shows
            // the dialog.
            frameCount = 0;
            this.lineIndex = 0;
            paused = true;
            setScene(10);
        }
    }

    private void advanceText() {
        try {
            if (this.portrait != null) {
                this.portrait.nextFrame();
            }
            // charProgress[0] counts shown characters of line lineIndex, and charProgress[1]
            // counts those of line lineIndex + 1. Each grows by one per call.
            if ((this.charProgress[0] < this.splitText[this.lineIndex].length())) {
                this.charProgress[0]++;
            } else {
                this.charProgress[0] = this.splitText[this.lineIndex].length();
                // The second line starts revealing only after the first is complete, so the two
                // lines type out in order.
                if ((this.splitText.length > this.lineIndex + 1) && (this.charProgress[0] == this.splitText[this.lineIndex].length())) {
                    if (this.charProgress[1] < this.splitText[this.lineIndex + 1].length()) {
                        this.charProgress[1]++;
                    } else {
                        this.charProgress[1] = this.splitText[this.lineIndex + 1].length();
                    }
                }
            }
            // This is the last page once lineIndex + 1 reaches length - 1. With 5 lines, pages
            // start at 0, 2 and 4, and only 4 satisfies 5 >= 4. With 4 lines, page 2 is the last.
            if ((this.lineIndex + 1) >= this.splitText.length - 1) {
                if ((!keySelect) && (!keyFire)) {
                    return;
                }
                clearKeyStates();
                // A press while either visible line is still revealing only completes the reveal.
                // The dialog closes only on a press after both lines are fully shown.
                if ((this.charProgress[0] >= this.splitText[this.lineIndex].length()) && ((this.splitText.length <= this.lineIndex + 1) || (this.charProgress[1] >= this.splitText[(this.lineIndex + 1)].length()))) {
                    frameCount = 0;
                    this.lineIndex = 0;
                    this.charProgress[0] = 0;
                    this.charProgress[1] = 0;
                    // Closing the dialog drops the portrait and cached images, and un-stuns every
                    // sprite up to spriteCount.
                    resetScene2();
                    for (int i = 0; i < this.spriteCount; i++) {
                        if (this.sprites[i] != null) {
                            this.sprites[i].stunned = false;
                        }
                    }
                    this.isBattleActive = false;
                    if (this.eventRunning) {
                        // A type 1 dialog whose current step has 117 in column 2 skips one extra
                        // step when party[0] is active. Otherwise the event moves on by one step.
                        if ((this.dialogType == 1) && (this.activeSteps[this.stepIndex][2] == 117)) {
                            if (this.party[0].active) {
                                this.stepIndex += 2;
                            } else {
                                this.stepIndex += 1;
                            }
                        } else {
                            this.stepIndex += 1;
                        }
                    }
                    // Type 32 returns to scene 42, types 33-35 return to scene 30, and every other
                    // type returns to scene 11.
                    if (this.dialogType == 32) {
                        setScene(42);
                    } else if ((this.dialogType == 33) || (this.dialogType == 34) || (this.dialogType == 35)) {
                        setScene(30);
                    } else {
                        setScene(11);
                    }
                } else {
                    this.charProgress[0] = this.splitText[this.lineIndex].length();
                    if (this.splitText.length <= this.lineIndex + 1) {
                        return;
                    }
                    this.charProgress[1] = (this.splitText[(this.lineIndex + 1)].length());
                }
            } else {
                if ((!keySelect) && (!keyFire)) {
                    return;
                }
                clearKeyStates();
                // Here a press turns the page two lines on only after both lines are complete.
                // Otherwise it jumps both counters to full length.
                if ((this.charProgress[0] >= this.splitText[this.lineIndex].length()) && ((this.splitText.length <= this.lineIndex + 1) || (this.charProgress[1] >= this.splitText[(this.lineIndex + 1)].length()))) {
                    this.lineIndex += 2;
                    this.charProgress[0] = 0;
                    this.charProgress[1] = 0;
                } else {
                    this.charProgress[0] = this.splitText[this.lineIndex].length();
                    if (this.splitText.length <= this.lineIndex + 1) {
                        return;
                    }
                    this.charProgress[1] = (this.splitText[(this.lineIndex + 1)].length());
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public final void setScreen(int nextState) {
        screenState = nextState;
        repaint();
        // serviceRepaints blocks until the new screenState has been painted, and only then are the
        // frame counter and state reset.
        serviceRepaints();
        frameCount = 0;
        saveBaseX = 0;
        switch (nextState) {
            case 0:
                return;
            case 1:
                saveBaseX = 0;
                return;
            case 2:
                this.cameraX = 0;
                this.cameraY = 0;
                this.screenLayer = null;
                fadeAlpha = 0;
                sceneState = 4;
                this.infoLines = null;
                this.dialogSampleText = null;
                repaint();
                serviceRepaints();
                this.offsetX = 0;
                this.offsetY = 0;
                saveBaseX = 0;
                this.spriteCount = 0;
                sceneCounter = 0;
                clearEntities();
                this.player = null;
                clearImageCache();
                clearStatics();
                return;
            case 3:
                this.creditEntries = null;
                this.creditOffset = 0;
                loadSavedGame();
                sceneState = 4;
                return;
            case 5:
                this.creditLines = null;
                saveBaseX = 0;
                this.player = null;
                this.spriteCount = 0;
                sceneCounter = 0;
                clearImageCache();
                clearStatics();
                repaint();
                serviceRepaints();
                return;
            case 6:
                this.creditEntries = null;
                sceneState = 0;
                return;
            case 7:
                this.screenLayer = null;
                sceneState = 0;
                this.cgTextImage = null;
                this.infoLines = null;
                this.dialogSampleText = null;
                this.creditLines = null;
                saveBaseX = 0;
                this.player = null;
                this.spriteCount = 0;
                sceneCounter = 0;
                clearEntities();
                clearImageCache();
                clearStatics();
                repaint();
                serviceRepaints();
                return;
            case 8:
                this.creditEntries = null;
                setScene(11);
                return;
            case 43:
                this.cgTextImage = null;
                sceneState = 0;
                this.creditLines = null;
                saveBaseX = 0;
                this.player = null;
                this.spriteCount = 0;
                sceneCounter = 0;
                clearImageCache();
                clearStatics();
                repaint();
                serviceRepaints();
                return;
            case 44:
                this.creditEntries = null;
                this.cgScrollY = 0;
                sceneState = 0;
                return;
            case 45:
                this.infoLines = null;
                this.dialogSampleText = null;
                this.creditLines = null;
                this.player = null;
                this.spriteCount = 0;
                sceneCounter = 0;
                clearImageCache();
                clearStatics();
                // Every sprite slot is nulled here, not just the first spriteCount of them.
                for (int i = 0; i < this.sprites.length; i++) {
                    this.sprites[i] = null;
                }
                this.spriteCount = 0;
                repaint();
                serviceRepaints();
                return;
            case 46:
                this.creditEntries = null;
                setScene(11);
                return;
            default:
                return;
        }
    }

    private void nextCgPage() {
        this.cgScrollY = 0;
        // cgPage is incremented before indexing, so pages 0-2 show storyTexts[1] to storyTexts[3].
        // Index 0 is never read here.
        if (this.cgPage == 0) {
            this.cgPage++;
            this.cgImage = GfxUtil.loadImage("/cg/cg1.png");
            this.creditLines = GfxUtil.wrapText(StoryData.storyTexts[this.cgPage], 208);
            // The text image is 22 pixels per wrapped line. For example, 7 lines give 240 x 154,
            // and the 240 x 320 fill is clipped to that.
            this.cgTextImage = Image.createImage(240, this.creditLines.length * 22);
            Graphics graphics = this.cgTextImage.getGraphics();
            graphics.setFont(font);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(5331138);
            for (int i = 0; i < this.creditLines.length; i++) {
                // Anchor 17 is HCENTER | TOP, so each line is centred on x = 120.
                graphics.drawString(this.creditLines[i], 120, 0 + (i * 22), 17);
            }
        } else if (this.cgPage == 1) {
            this.cgPage++;
            this.cgBackImage = GfxUtil.loadImage("/cg/3.png");
            this.cgImage = GfxUtil.loadImage("/cg/cg2.png");
            this.creditLines = GfxUtil.wrapText(StoryData.storyTexts[this.cgPage], 208);
            this.cgTextImage = Image.createImage(240, this.creditLines.length * 22);
            Graphics graphics = this.cgTextImage.getGraphics();
            graphics.setFont(font);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(5331138);
            for (int i = 0; i < this.creditLines.length; i++) {
                graphics.drawString(this.creditLines[i], 120, 0 + (i * 22), 17);
            }
        } else if (this.cgPage == 2) {
            this.cgPage++;
            this.cgImage = GfxUtil.loadImage("/cg/cg3.png");
            this.creditLines = GfxUtil.wrapText(StoryData.storyTexts[this.cgPage], 208);
            this.cgTextImage = Image.createImage(240, this.creditLines.length * 22);
            Graphics graphics = this.cgTextImage.getGraphics();
            graphics.setFont(font);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(5331138);
            for (int i = 0; i < this.creditLines.length; i++) {
                graphics.drawString(this.creditLines[i], 120, 0 + (i * 22), 17);
            }
        } else if (this.cgPage == 3) {
            enterMap(0, 5, 5);
            loadCartoonData(this.cartoonId);
        }
    }

    //填充背景实现
    private static void drawFrame(Graphics g, int x, int y, int row, int column) {
        int v = row;
        int v1 = column;
        // The tile extent is clamped to 32-240 wide and 32-320 tall, so the border never exceeds
        // the 240 x 320 screen.
        if (row < 32) {
            v = 32;
        } else if (row > 240) {
            v = 240;
        }

        if (column <= 32) {
            v1 = 32;
        } else if (column > 320) {
            v1 = 320;
        }

        g.setColor(4331117);
        g.fillRect(x + 1, y + 1, row - 2, column - 2);

        int v3 = 0;
        // Edges are tiled in 16-pixel steps, and v / 16 truncates. A width of 100 gives 6 tiles
        // covering 96 pixels.
        for (int i = x; v3 < v / 16; i += 16) {
            g.drawImage(backgrounds[1], i, y, 0);
            GfxUtil.drawImageTransformed(g, backgrounds[1], (byte) 1, i, y + v1 - 16);
            ++v3;
        }

        v3 = 0;
        for (int i = y; v3 < v1 / 16; i += 16) {
            g.drawImage(backgrounds[2], x, i, Graphics.TOP | Graphics.LEFT);
            GfxUtil.drawImageTransformed(g, backgrounds[2], (byte) 2, x + v - 16, i);
            ++v3;
        }

        // Corners go on last, over the edge tiles. The right and bottom corners sit 16 pixels in
        // from the clamped extent, using transforms 2, 1 and 3 of the same tile.
        g.drawImage(backgrounds[0], x, y, 0);
        GfxUtil.drawImageTransformed(g, backgrounds[0], (byte) 2, x + v - 16, y);
        GfxUtil.drawImageTransformed(g, backgrounds[0], (byte) 1, x, y + v1 - 16);
        GfxUtil.drawImageTransformed(g, backgrounds[0], (byte) 3, x + v - 16, y + v1 - 16);
    }

    /**
     * The border always covers the full 240 x 320 screen. There are 15 tiles of 16 across and 20
     * down, with the right column at 224 (240 - 16) and the bottom row at 304 (320 - 16).
     */
    private static void drawBackground(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);

        for (int i = 0; i < 15; ++i) {
            g.drawImage(backgrounds[1], 0 + i * 16, 0, 0);
            GfxUtil.drawImageTransformed(g, backgrounds[1], (byte) 1, 0 + i * 16, 304);
        }

        for (int i = 0; i < 20; ++i) {
            g.drawImage(backgrounds[2], 0, 0 + (i << 4), Graphics.TOP | Graphics.LEFT);
            GfxUtil.drawImageTransformed(g, backgrounds[2], (byte) 2, 224, 0 + (i << 4));
        }

        g.drawImage(backgrounds[0], 0, 0, 0);
        GfxUtil.drawImageTransformed(g, backgrounds[0], (byte) 2, 224, 0);
        GfxUtil.drawImageTransformed(g, backgrounds[0], (byte) 1, 0, 304);
        GfxUtil.drawImageTransformed(g, backgrounds[0], (byte) 3, 224, 304);
    }

    protected final void hideNotify() {
        this.hidden = true;
        // resumeOnShow records that the loop was running when the canvas was hidden. running is
        // then cleared whether or not the loop had been running.
        if (this.running) {
            this.resumeOnShow = true;
        }
        this.running = false;
    }

    protected final void showNotify() {
    }
}
