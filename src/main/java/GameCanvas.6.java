/*
 * Runs the in-game dialog box, mode switching and the story-picture sequence for a 240 by 270
 * canvas, and draws tiled frames. startDialog loads a speaker portrait and wrapped text, then
 * calls setScene(10). After that, sayDialog is meant to be called once per tick to reveal text and
 * to react to the static key flags. When the last page is dismissed, sayDialog may advance the
 * script step and picks the next scene from the speaker number. setMode resets the fields that
 * each mode depends on. showCg steps a counter through three pictures with text before changing
 * map, and drawFrame and drawBackground build borders from the three tiles in bigImages.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Records in confirmPending that sound was on at the moment the canvas was hidden, then turns
     * sound off and sets paused.
     */
    protected final void hideNotify() {
        paused = true;
        if (soundOn) confirmPending = true;
        soundOn = false;
    }

    /**
     * Does nothing, so paused, soundOn and confirmPending keep the values hideNotify left.
     */
    protected final void showNotify() {
    }

    public static boolean dialogActive = false;
    private String[] messageLines = null;
    private String[] labels = null;
    private String[] descriptions = null;
    private int selectedOption = 0;
    public boolean soundOn;
    private int saveSlot;
    /**
     * Reset to zero by every setMode call.
     */
    private static int pauseFrames = 0;
    private int dialogLineIndex;
    private String[] dialogLines;
    private int dialogSpeakerType;
    /**
     * Holds the last value passed to setMode, and -1 before the first call.
     */
    static int currentMode = -1;
    static int subState = -1;
    public static int frameTick = 0;
    /**
     * Key flags shared by all instances. sayDialog reads them and calls resetKeys once it has
     * acted on a press.
     */
    static boolean leftSoftKey = false;
    static boolean rightSoftKey = false;
    static boolean fireKey = false;
    static boolean upKey = false;
    static boolean downKey = false;
    private int spriteCount;
    private static int actorCount;
    private Sprite player;
    private Sprite[] sprites;
    public static Font font;
    private GameScreen gameScreen;
    private static Image[] bigImages;
    private Image bgImage;
    private Image endImage;
    private Animation dialogSprite;
    static int bounceOffset;
    private Image cacheImageA;
    private Image cacheImageB;
    private int atkMaxIndex;
    private int defMaxIndex;
    private String[] cgLines;
    private int cg;
    private int tempOffsetY;
    private Image bigImage;
    private boolean paused;
    private boolean confirmPending;
    private int scrollX;
    private int scrollY;
    /**
     * startDialog allocates this array. Element 0 counts the characters shown of
     * dialogLines[dialogLineIndex], and element 1 counts those of the following line.
     */
    private int[] messageColors;
    public static int backStack;
    private static Image[] buttonFrames;
    static Image[] backgrounds;
    /**
     * Rows are indexed by stepCount. sayDialog compares column 2 with 117 when deciding how far to
     * advance.
     */
    private int[][] script;
    private boolean cannotMove;
    private boolean active2;
    private int stepCount;
    public int chapter;
    Button[] actors;

    /**
     * Drops the backgrounds and both cache images. buttonFrames and bigImages are static and are
     * not touched here.
     */
    private void releaseImages() {
        backgrounds = null;
        cacheImageB = null;
        cacheImageA = null;
    }

    private void releaseAll() {
        releaseImages();
        dialogSprite = null;
    }

    /**
     * Does nothing while subState is already 10, the value this method passes to setScene at its
     * end, so an open dialog is not restarted.
     */
    private void startDialog(int speaker, int line, int action) {
        if (subState != 10) {
            cannotMove = true;
            messageColors = new int[2];
            messageColors[0] = 0;
            messageColors[1] = 0;
            releaseImages();
            // The twelve button images /ui/k0.png to /ui/k11.png are loaded on the first dialog
            // only, and releaseImages never clears them.
            if (buttonFrames == null) {
                buttonFrames = new Image[12];
                for (int i = 0; i < buttonFrames.length; i++) {
                    buttonFrames[i] = DrawUtil.loadImage(new StringBuffer("/ui/k").append(i).append(".png").toString());
                }
            }
            dialogLines = null;
            dialogSpeakerType = speaker;
            // Only speakers 1 to 4 get a portrait animation. For any other speaker dialogSprite is
            // null, which sayDialog checks before updating it.
            if (dialogSpeakerType == 1) {
                dialogSprite = new Animation("/spr/ep/jybq.sprite", "/spr/ep/jybq.png");
            } else if (dialogSpeakerType == 4) {
                dialogSprite = new Animation("/spr/ep/yrbq.sprite", "/spr/ep/yrbq.png");
            } else if (dialogSpeakerType == 2) {
                dialogSprite = new Animation("/spr/ep/sljbq.sprite", "/spr/ep/sljbq.png");
            } else if (dialogSpeakerType == 3) {
                dialogSprite = new Animation("/spr/ep/myrbq.sprite", "/spr/ep/myrbq.png");
            } else {
                dialogSprite = null;
            }
            // This repeats the four speaker tests so that setAnimation is only called on the
            // non-null sprite, with action choosing which animation plays.
            if (dialogSpeakerType == 1 || dialogSpeakerType == 4 || dialogSpeakerType == 2 || dialogSpeakerType == 3) {
                dialogSprite.setAnimation(action);
            }
            // speakers 32..35 share one say file; speakers below 5 use a narrower text box
            if (speaker >= 32 && speaker <= 35) {
                // The entry index here is speaker - 32 and the line argument is ignored, so
                // speaker 34 reads entry 2 of /say/32.say, wrapped at 192.
                dialogLines = DrawUtil.wrapText(DrawUtil.readText(new StringBuffer("/say/").append(32).append(".say").toString(), speaker - 32), 192);
            } else if (speaker < 5) {
                dialogLines = DrawUtil.wrapText(DrawUtil.readText(new StringBuffer("/say/").append(speaker).append(".say").toString(), line), 122);
            } else {
                dialogLines = DrawUtil.wrapText(DrawUtil.readText(new StringBuffer("/say/").append(speaker).append(".say").toString(), line), 192);
            }
            // Starting at line index 0 matters because sayDialog indexes dialogLines from
            // dialogLineIndex.
            frameTick = 0;
            dialogLineIndex = 0;
            dialogActive = true;
            setScene(10);
        }
    }

    // Reveals the two visible lines one character per tick; a confirm key completes them or advances.
    private void sayDialog() {
        try {
            if (dialogSprite != null) {
                dialogSprite.update();
            }
            // The second counter only starts once the first line is complete. With lines "abc" and
            // "de", element 0 goes 1, 2, 3 over three ticks, then element 1 goes 1, 2.
            if (messageColors[0] < dialogLines[dialogLineIndex].length()) {
                messageColors[0]++;
            } else {
                messageColors[0] = dialogLines[dialogLineIndex].length();
                if (dialogLines.length > dialogLineIndex + 1 && messageColors[0] == dialogLines[dialogLineIndex].length()) {
                    if (messageColors[1] < dialogLines[dialogLineIndex + 1].length()) {
                        messageColors[1]++;
                    } else {
                        messageColors[1] = dialogLines[dialogLineIndex + 1].length();
                    }
                }
            }
            // This is true when the visible pair reaches the end of the text. With 4 lines and
            // index 2, 3 >= 3 holds; with 5 lines and index 2, 3 >= 4 fails, so the other branch
            // runs.
            if (dialogLineIndex + 1 >= dialogLines.length - 1) {
                if (!fireKey && !leftSoftKey) {
                    return;
                }
                resetKeys();
                // On the last page, a press closes the dialog only if both lines are fully shown.
                // An earlier press just completes them, as the code after this block does.
                if (messageColors[0] >= dialogLines[dialogLineIndex].length() && (dialogLines.length <= dialogLineIndex + 1 || messageColors[1] >= dialogLines[dialogLineIndex + 1].length())) {
                    frameTick = 0;
                    dialogLineIndex = 0;
                    messageColors[0] = 0;
                    messageColors[1] = 0;
                    releaseAll();
                    // Every sprite is deactivated when the dialog closes, not only those the
                    // dialog used.
                    for (int k = 0; k < spriteCount; k++) {
                        if (sprites[k] != null) {
                            sprites[k].active = false;
                        }
                    }
                    cannotMove = false;
                    // When active2 is set, the script moves one step. For speaker 1 on a step
                    // whose column 2 is 117, it moves two steps if actors[0] is moving.
                    if (active2) {
                        if (dialogSpeakerType == 1 && script[stepCount][2] == 117) {
                            if (actors[0].moving) {
                                stepCount += 2;
                            } else {
                                stepCount++;
                            }
                        } else {
                            stepCount++;
                        }
                    }
                    // The next scene depends on the speaker: 32 goes to 42, 33 to 35 go to 30, and
                    // every other speaker goes to 11.
                    if (dialogSpeakerType == 32) {
                        setScene(42);
                        return;
                    }
                    if (dialogSpeakerType != 33 && dialogSpeakerType != 34 && dialogSpeakerType != 35) {
                        setScene(11);
                        return;
                    }
                    setScene(30);
                    return;
                }
                messageColors[0] = dialogLines[dialogLineIndex].length();
                if (dialogLines.length > dialogLineIndex + 1) {
                    messageColors[1] = dialogLines[dialogLineIndex + 1].length();
                }
                return;
            }
            if (!fireKey && !leftSoftKey) {
                return;
            }
            resetKeys();
            // A press on an earlier page first completes any partly shown line. Only a press on a
            // fully shown pair moves two lines on and restarts both counters.
            if (messageColors[0] < dialogLines[dialogLineIndex].length() || dialogLines.length > dialogLineIndex + 1 && messageColors[1] < dialogLines[dialogLineIndex + 1].length()) {
                messageColors[0] = dialogLines[dialogLineIndex].length();
                if (dialogLines.length > dialogLineIndex + 1) {
                    messageColors[1] = dialogLines[dialogLineIndex + 1].length();
                }
                return;
            }
            dialogLineIndex += 2;
            messageColors[0] = 0;
            messageColors[1] = 0;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * serviceRepaints blocks until the repaint is done, so one frame is painted in the new mode
     * before the resets below run.
     */
    public final void setMode(int i) {
        currentMode = i;
        repaint();
        serviceRepaints();
        frameTick = 0;
        pauseFrames = 0;
        switch (i) {
            case 0:
            default:
                break;

            // pauseFrames is already zeroed above, so this case adds nothing beyond the common
            // reset.
            case 1:
                pauseFrames = 0;
                break;

            case 2:
                atkMaxIndex = 0;
                defMaxIndex = 0;
                gameScreen = null;
                bounceOffset = 0;
                // The extra repaint in this case runs after subState becomes 4 and the text arrays
                // are cleared, but before the sprites and resources are released.
                subState = 4;
                messageLines = null;
                labels = null;
                repaint();
                serviceRepaints();
                scrollX = 0;
                scrollY = 0;
                pauseFrames = 0;
                spriteCount = 0;
                actorCount = 0;
                clearSprites();
                player = null;
                releaseResources();
                clearImageCache();
                break;

            case 3:
                descriptions = null;
                saveSlot = 0;
                // saveSlot is reset to 0 before checkSaveExists runs.
                checkSaveExists();
                subState = 4;
                break;

            case 5:
                cgLines = null;
                pauseFrames = 0;
                player = null;
                spriteCount = 0;
                actorCount = 0;
                releaseResources();
                clearImageCache();
                repaint();
                serviceRepaints();
                break;

            case 6:
                descriptions = null;
                subState = 0;
                break;

            case 7:
                gameScreen = null;
                subState = 0;
                bigImage = null;
                messageLines = null;
                labels = null;
                cgLines = null;
                pauseFrames = 0;
                player = null;
                spriteCount = 0;
                actorCount = 0;
                clearSprites();
                releaseResources();
                clearImageCache();
                repaint();
                serviceRepaints();
                break;

            case 8:
            // Modes 8 and 46 differ from the others only by going straight to scene 11 after
            // dropping descriptions.
            case 46:
                descriptions = null;
                setScene(11);
                break;

            case 43:
                bigImage = null;
                subState = 0;
                cgLines = null;
                pauseFrames = 0;
                player = null;
                spriteCount = 0;
                actorCount = 0;
                releaseResources();
                clearImageCache();
                repaint();
                serviceRepaints();
                break;

            case 44:
                descriptions = null;
                tempOffsetY = 0;
                subState = 0;
                break;

            case 45:
                messageLines = null;
                labels = null;
                cgLines = null;
                player = null;
                spriteCount = 0;
                actorCount = 0;
                releaseResources();
                clearImageCache();
                // Unlike modes 2 and 7, this mode nulls each slot of sprites directly instead of
                // calling clearSprites.
                for (int j = 0; j < sprites.length; j++)
                    sprites[j] = null;

                spriteCount = 0;
                repaint();
                serviceRepaints();
                break;
        }
    }

    /**
     * Each call shows the next step, with cg going from 0 to 1, 2 and then 3. Text for the step is
     * read from loreTexts at the incremented cg, so entries 1 to 3 are used.
     */
    private void showCg() {
        tempOffsetY = 0;
        if (cg == 0) {
            cg++;
            bgImage = DrawUtil.loadImage("/cg/cg1.png");
            cgLines = DrawUtil.wrapText(GameData.loreTexts[cg], 208);
            // The text image is 22 pixels per wrapped line, so 5 lines give a 240 by 110 image.
            // The 270-high fill below is clipped to that height.
            bigImage = Image.createImage(240, cgLines.length * 22);
            Graphics graphics;
            (graphics = bigImage.getGraphics()).setFont(font);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 270);
            graphics.setColor(5331138);
            for (int i = 0; i < cgLines.length; i++)
                graphics.drawString(cgLines[i], 120, 0 + i * 22, 17);

            return;
        }
        if (cg == 1) {
            cg++;
            // Only the second step also loads endImage.
            endImage = DrawUtil.loadImage("/cg/3.png");
            bgImage = DrawUtil.loadImage("/cg/cg2.png");
            cgLines = DrawUtil.wrapText(GameData.loreTexts[cg], 208);
            bigImage = Image.createImage(240, cgLines.length * 22);
            Graphics graphics;
            (graphics = bigImage.getGraphics()).setFont(font);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 270);
            graphics.setColor(5331138);
            for (int j = 0; j < cgLines.length; j++)
                graphics.drawString(cgLines[j], 120, 0 + j * 22, 17);

            return;
        }
        if (cg == 2) {
            cg++;
            bgImage = DrawUtil.loadImage("/cg/cg3.png");
            cgLines = DrawUtil.wrapText(GameData.loreTexts[cg], 208);
            bigImage = Image.createImage(240, cgLines.length * 22);
            Graphics graphics;
            (graphics = bigImage.getGraphics()).setFont(font);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 270);
            graphics.setColor(5331138);
            for (int k = 0; k < cgLines.length; k++)
                graphics.drawString(cgLines[k], 120, 0 + k * 22, 17);

            return;
        }
        // At cg 3 the counter is not advanced, so calling again repeats the map change and cartoon
        // load for chapter.
        if (cg == 3) {
            changeMap(0, 5, 5);
            loadCartoon(chapter);
        }
    }

    /**
     * The arguments i and j are the top-left corner and k and l the requested size. The border
     * uses 16-pixel tiles from bigImages: index 1 for the top and bottom edges, 2 for the sides
     * and 0 for the corners, with variants drawn through DrawUtil.drawTransformed.
     */
    private static void drawFrame(Graphics graphics, int i, int j, int k, int l) {
        // the border is drawn at a clamped size, the fill at the requested one
        int width = k;
        int height = l;
        if (k < 32)
            width = 32;
        else if (k > 240)
            width = 240;
        if (l <= 32)
            height = 32;
        else if (l > 270)
            height = 270;
        graphics.setColor(4331117);
        // The fill is inset by one pixel. A request 20 wide fills 18 pixels, while the border is
        // clamped to 32 wide, that is two tiles.
        graphics.fillRect(i + 1, j + 1, k - 2, l - 2);
        // Integer division drops any remainder, so a width of 40 draws only 2 edge tiles, covering
        // 32 pixels.
        for (int i1 = 0; i1 < width / 16; i1++) {
            graphics.drawImage(bigImages[1], i + i1 * 16, j, 0);
            DrawUtil.drawTransformed(graphics, bigImages[1], (byte) 1, i + i1 * 16, j + height - 16);
        }

        for (int j1 = 0; j1 < height / 16; j1++) {
            graphics.drawImage(bigImages[2], i, j + (j1 << 4), 20);
            DrawUtil.drawTransformed(graphics, bigImages[2], (byte) 2, i + width - 16, j + (j1 << 4));
        }

        graphics.drawImage(bigImages[0], i, j, 0);
        DrawUtil.drawTransformed(graphics, bigImages[0], (byte) 2, i + width - 16, j);
        DrawUtil.drawTransformed(graphics, bigImages[0], (byte) 1, i, j + height - 16);
        DrawUtil.drawTransformed(graphics, bigImages[0], (byte) 3, i + width - 16, j + height - 16);
    }

    /**
     * Fills the whole 240 by 270 screen with colour i1 and draws the border along the screen
     * edges.
     */
    private static void drawBackground(Graphics graphics, int i, int j, int k, int l, int i1) {
        graphics.setColor(i1);
        graphics.fillRect(0, 0, 240, 270);
        // 15 tiles of 16 pixels span the 240-pixel width. The bottom row sits at 254, which is 270
        // minus 16.
        for (int j1 = 0; j1 < 15; j1++) {
            graphics.drawImage(bigImages[1], 0 + j1 * 16, 0, 0);
            DrawUtil.drawTransformed(graphics, bigImages[1], (byte) 1, 0 + j1 * 16, 254);
        }

        // 16 side tiles cover 256 rows, and the right column sits at 224, which is 240 minus 16.
        for (int k1 = 0; k1 < 16; k1++) {
            graphics.drawImage(bigImages[2], 0, 0 + (k1 << 4), 20);
            DrawUtil.drawTransformed(graphics, bigImages[2], (byte) 2, 224, 0 + (k1 << 4));
        }

        graphics.drawImage(bigImages[0], 0, 0, 0);
        DrawUtil.drawTransformed(graphics, bigImages[0], (byte) 2, 224, 0);
        DrawUtil.drawTransformed(graphics, bigImages[0], (byte) 1, 0, 254);
        DrawUtil.drawTransformed(graphics, bigImages[0], (byte) 3, 224, 254);
    }
}
