/*
 * Runs a shop as a small state machine keyed on `mode`, moving between the welcome menu, item
 * browsing, the quantity dialog and the result popup. update() reads the GameCanvas key flags once
 * per call and changes state. paint() draws the layer for the current mode, with the dialog and
 * popup drawn over the browse panel. The selected entry is always row itemIndex + itemScroll of
 * category categoryIndex, taken from drugRows or itemRows depending on shopData.kind. A purchase
 * compares price times quantity with game.gameData.gold, records the goods in the database and
 * then subtracts the cost. paint() also advances the text-scroll and popup counters, so those
 * animations run at the paint rate.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shop screen: welcome menu, categorized item list and purchase dialog.
 */
public final class ShopScreen {

    // ======================== State ========================

    private int categoryIndex = 0;    // currently selected category tab
    /**
     * Visible row from 0 to 3 inside the four-row window; the absolute entry index is always
     * itemIndex + itemScroll.
     */
    private int itemIndex     = 0;    // selected item within category
    /**
     * Index of the entry shown in the top row; update() lets it grow only while the window's last
     * row has entries after it.
     */
    private int itemScroll    = 0;    // scroll offset for item list
    /**
     * Kept from 1 up to 99 minus the count already held, as enforced by update() in mode 2.
     */
    private int quantity      = 1;    // purchase quantity
    /**
     * Shared counter: in browse mode it times the description scroll, and in mode 3 it sets the
     * popup width; item changes reset it.
     */
    private int frameCounter  = 0;    // animation counter
    /**
     * Set to itemIndex after each up or down move; drawItemRow highlights the row whose index
     * equals it.
     */
    private int selectedRow   = 0;    // highlighted row in item list

    /**
     * Clamped by update() to the range 0 through menuItems.length - 1.
     */
    private int menuSelection = 0;    // 0=Buy, 1=Exit

    /**
     * Produced by DrawUtil.splitText at width 100; paint() reads descLines[textIndex], so the
     * array must hold at least one line.
     */
    private String[] descLines   = null;  // word-wrapped description of selected item
    /**
     * These four values place only the outer frame, the title bar and the gold strip; rows, scroll
     * bar and description box use fixed coordinates.
     */
    private int      panelX      = 40;    // main shop panel x
    private int      panelY      = 80;    // main shop panel y
    private int      panelWidth  = 160;
    private int      panelHeight = 152;

    /**
     * Index of the description line shown at the top of the one-line window; it wraps back to 0
     * after the last line.
     */
    private int textIndex  = 0;   // scrolling description line index
    /**
     * Pixels the two visible description lines are shifted upward, running from 0 to -21 before
     * the next line takes over.
     */
    private int textOffset = 0;   // vertical scroll offset

    /**
     * Only the length of this array is read, for layout and clamping; the visible labels are cut
     * from shopTitleImage in 13-pixel strips.
     */
    private static final String[] menuItems = { "购买商品", "退出商店" };

    // ======================== Images ========================

    private Image[] panelImages = null;   // window / button / scrollbar pieces
    /**
     * Horizontal strip of 15-pixel-wide icon frames; drawItemRow clips out one frame at a time.
     */
    private Image   itemIcons   = null;

    private ShopData  shopData   = null;
    private GameCanvas game       = null;
    private int        mode       = 0;     // 0=welcome, 1=browse, 2=purchase, 3=result
    private int        resultCode = 0;     // 0=success, 1=fail

    private Image   welcomeImage;       // welcome.png
    private Image   shopTitleImage;     // shoptxt.png
    private Image   shopBackImage;      // shopback.png
    /**
     * Index 0 is the button background for an unselected menu entry and index 1 for the selected
     * one.
     */
    private Image[] buttonImages;       // a0–a1.png
    private Image   scrollTile;         // scrolltile.png
    /**
     * Drawn behind each item icon as its slot background.
     */
    private Image   keyIcon;            // iconk.png

    // ======================== Constructor ========================

    ShopScreen(GameCanvas game, Image[] panelImages, Image itemIcon, int shopType) {
        this.game        = game;
        this.panelImages = panelImages;
        this.itemIcons   = itemIcon;
        // ShopData decides kind and the row tables; the next lines read row [0][0], so category 0
        // of the active table must not be empty.
        this.shopData    = new ShopData(shopType);

        // set up first item description
        if (shopData.kind == 0)
            descLines = DrawUtil.splitText(shopData.drugRows[0][0].description, 100);
        else
            descLines = DrawUtil.splitText(shopData.itemRows[0][0].key, 100);
        // Starts the description scroll and the highlight at the top, matching itemIndex 0.
        textIndex = 0; textOffset = 0; frameCounter = 0; selectedRow = 0;

        // Load shop-specific images from PNG files
        welcomeImage  = DrawUtil.loadImage("/ui/welcome.png");
        shopTitleImage= DrawUtil.loadImage("/ui/shoptxt.png");
        shopBackImage = DrawUtil.loadImage("/ui/shopback.png");
        buttonImages  = new Image[2];
        // Loads a0.png and a1.png into the normal and highlighted button slots.
        for (int i = 0; i < buttonImages.length; i++)
            buttonImages[i] = DrawUtil.loadImage("/ui/a" + i + ".png");
        scrollTile    = DrawUtil.loadImage("/ui/scrolltile.png");
        keyIcon       = DrawUtil.loadImage("/ui/iconk.png");
    }

    // ======================== Painting ========================

    private void drawItemRow(Graphics g, int x, int rowY, int selRow, String name, Image icon, int iconFrame, String price) {
        // selection highlight
        DrawUtil.resetClip(g);
        // The highlight spans x 50 to 185 and 21 pixels high, starting one pixel above rowY so it
        // frames the 19-pixel row.
        if (selectedRow == selRow) {
            g.setColor(0x00F0D03F);
            g.fillRect(50, rowY - 1, 135, 21);
        }

        // icon background
        g.drawImage(keyIcon, 55, rowY, 20);

        // item icon frame
        g.setClip(57, rowY + 2, 15, 15);
        // The clip shows one 15x15 cell, and the strip is shifted left by iconFrame * 15 so that
        // frame lands in it; frame 7 puts the strip at x 57 - 105 = -48.
        g.drawImage(icon, 57 - iconFrame * 15, rowY + 2, 0);
        // Lifts the icon clip so the name and price are not cut to the 15-pixel cell.
        DrawUtil.resetClip(g);

        // item name
        g.setColor(0);
        // Centres the text in a 19-pixel row: with a 13-pixel font it is placed (19 - 13) / 2 = 3
        // pixels below rowY.
        g.drawString(name, 80, rowY + (19 - GameCanvas.font.getHeight()) / 2, 20);

        // price
        if (price != null) {
            DrawUtil.resetClip(g);
            g.setColor(0x00FFFFFF);
            g.drawString("" + price, 150, rowY + (19 - GameCanvas.font.getHeight()) / 2, 20);
            // Leaves a full 240x270 clip in place after the price.
            g.setClip(0, 0, 240, 270);
        }
    }

    public final void paint(Graphics g) {
        // Mode 0 draws only the welcome menu and returns, so the browse panel and dialogs are
        // skipped.
        if (mode == 0) {
            // Welcome menu
            DrawUtil.drawPanel(g, panelImages, 54, 135 - (25 * (menuItems.length + 2)) / 2,
                    132, 25 * (menuItems.length + 2), 0x00FCE7BF);
            g.drawImage(shopBackImage, 54, 135 - (25 * (menuItems.length + 2)) / 2, 20);
            g.drawImage(welcomeImage, 120, 135 - (25 * (menuItems.length + 2)) / 2 + 7, 17);
            // The panel is 25 * (2 + 2) = 100 high with its top at 135 - 50 = 85; button i is
            // drawn at 85 + 37 + i * 25, giving 122 and 147, each centred on x 120 (anchor 17).
            for (int i = 0; i < menuItems.length; i++) {
                if (menuSelection != i) {
                    // Unselected entries take label column 0 of shopTitleImage and selected ones
                    // column 49; row i * 13 picks the label.
                    g.drawImage(buttonImages[0], 120,
                            135 - (25 * (menuItems.length + 2)) / 2 + 10 + 25 + i * 25 + 2, 17);
                    DrawUtil.drawRegion(g, shopTitleImage, 120,
                            135 - (25 * (menuItems.length + 2)) / 2 + 10 + 25 + i * 25 + 5,
                            0, i * 13, 49, 13, 17);
                } else {
                    g.drawImage(buttonImages[1], 120,
                            135 - (25 * (menuItems.length + 2)) / 2 + 10 + 25 + i * 25 + 2, 17);
                    DrawUtil.drawRegion(g, shopTitleImage, 120,
                            135 - (25 * (menuItems.length + 2)) / 2 + 10 + 25 + i * 25 + 5,
                            49, i * 13, 49, 13, 17);
                }
            }
            // Returning here keeps the welcome menu free of dialog drawing.
            return;
        } else {
            // Main shop UI panel

            DrawUtil.drawPanel(g, panelImages, panelX - 10, panelY - 35, panelWidth + 20, panelHeight + 60, 0x008D8689);

            // Title bar
            drawTitleBar(g, panelX, panelY - 25, panelWidth);
            // Centred on x 120, which is the middle of the default panel (40 + 160 / 2).
            DrawUtil.drawShadowText(g, "商店", 120, panelY - 25 + 2, 0x00732712, 0x00FFFFFF, 17);

            // Gold display at bottom
            g.drawImage(panelImages[6], panelX - 10 + 5, panelY - 35 + panelHeight + 60 - 2, 36);
            // With the defaults the frame's bottom is 80 - 35 + 152 + 60 = 257; anchors 36 and 40
            // hang the strip pieces from that edge at left and right.
            g.drawImage(panelImages[7], panelX - 10 + 5 + panelWidth + 15, panelY - 35 + panelHeight + 60 - 2, 40);
            g.drawImage(panelImages[8], panelX - 10 + 5 + panelImages[6].getWidth(), panelY - 35 + panelHeight + 60 - 8, 36);
            g.setColor(0x00ECECE1);
            // The gold amount is drawn 4 pixels above the frame bottom, just after the left strip
            // piece.
            g.drawString(game.gameData.gold + "", panelX - 10 + 5 + panelImages[6].getWidth() + 15,
                    panelY - 35 + panelHeight + 60 - 4, 36);

            // Content area
            g.setColor(0);
            // Divider drawn 3 pixels above the content box.
            g.drawLine(panelX, panelY - 3, panelX + panelWidth, panelY - 3);
            DrawUtil.drawBox(g, panelX, panelY, panelWidth, panelHeight, 0x00A97F3E, 0x00A97F3E, 0, 0);

            // Description box frame
            drawButtons(g, 42, 190, 156, 40, 0x00FDE7C0);

            // Scroll bar
            g.setColor(0x00614037);
            // Scroll track from y 94 to 179 (85 pixels); the top half of panelImages[5] is drawn
            // above it and the bottom half below it.
            g.fillRect(185, 94, 8, 85);
            g.setColor(0x00705015);
            g.drawRect(185, 94, 8, 85);
            DrawUtil.drawRegion(g, panelImages[5], 185, 94, 0, 0, panelImages[5].getWidth(), panelImages[5].getHeight() >> 1, 36);
            DrawUtil.drawRegion(g, panelImages[5], 185, 179, 0, panelImages[5].getHeight() >> 1,
                    panelImages[5].getWidth(), panelImages[5].getHeight() >> 1, 20);

            // Draw item rows
            if (shopData.kind == 0) {
                // Draws up to four entries from itemScroll at y 95, 117, 139 and 161; update()
                // keeps itemScroll + i inside the category.
                for (int i = 0; i < 4 && i < shopData.drugRows[categoryIndex].length; i++) {
                    // determine icon frame based on drug type
                    int iconFrame = (shopData.drugRows[categoryIndex][itemScroll + i].category == 1) ? 14
                                  : (shopData.drugRows[categoryIndex][itemScroll + i].category == 2) ? 15
                                  : (shopData.drugRows[categoryIndex][itemScroll + i].category == 6) ? 13 : 7;
                    drawItemRow(g, 55, 95 + i * 22, i,
                            shopData.drugRows[categoryIndex][itemScroll + i].name,
                            itemIcons, iconFrame,
                            shopData.drugRows[categoryIndex][itemScroll + i].price + "");
                }
            } else {
                for (int i = 0; i < 4 && i < shopData.itemRows[categoryIndex].length; i++) {
                    // Equipment rows use iconSlot + iconOffset as the frame in the same icon
                    // strip.
                    drawItemRow(g, 55, 95 + i * 22, i,
                            shopData.itemRows[categoryIndex][itemScroll + i].name,
                            itemIcons,
                            shopData.itemRows[categoryIndex][itemScroll + i].iconSlot +
                                   shopData.itemRows[categoryIndex][itemScroll + i].iconOffset,
                            shopData.itemRows[categoryIndex][itemScroll + i].price + "");
                }
            }

            // Description text (scrolling)
            g.setClip(34, 202, panelWidth + 5, 20);
            // The 20-pixel clip shows one line; the current line and the next one slide up
            // together as textOffset falls.
            g.setColor(0);
            g.drawString(descLines[textIndex], 120, 202 + textOffset, 17);
            if (textIndex < descLines.length - 1)
                g.drawString(descLines[textIndex + 1], 120, 222 + textOffset, 17);
            else if (textIndex == descLines.length - 1)
                g.drawString(descLines[0], 120, 222 + textOffset, 17);
            DrawUtil.resetClip(g);

            // Thumb y is 94 + absolute * (85 - thumb height) / (count - 1); with 9 entries and a
            // 13-pixel thumb, entry 8 gives 94 + 8 * 72 / 8 = 166, so it ends at 179.
            if (shopData.kind == 0)
                g.drawImage(scrollTile, 185,
                        94 + (selectedRow + itemScroll) * (85 - scrollTile.getHeight()) / (shopData.drugRows[categoryIndex].length - 1),
                        20);
            else
                g.drawImage(scrollTile, 185,
                        94 + (selectedRow + itemScroll) * (85 - scrollTile.getHeight()) / (shopData.itemRows[categoryIndex].length - 1),
                        20);

            // Scroll text animation
            if (mode == 1) {
                // Only browse mode animates, so the text stops while the dialog is open.
                frameCounter++;
                // Each line rests for about 21 paints, then moves up one pixel per paint until it
                // passes -20.
                if (frameCounter > 20) {
                    textOffset--;
                    if (textOffset < -20) {
                        textIndex++;
                        frameCounter = 0;
                        textOffset   = 0;
                        // Wraps to the first line after the last one.
                        if (textIndex > descLines.length - 1) textIndex = 0;
                    }
                }
            }
        }
        // Clears the description clip before any dialog is drawn.
        DrawUtil.resetClip(g);
        // quantity selection dialog
        if (mode == 2 || mode == 3) {
            // Both kinds share one layout; only the row table and the held-count lookup differ.
            Graphics canvas = g;
            DrawUtil.resetClip(canvas);
            DrawUtil.drawPanel(canvas, panelImages, 60, 68, 120, 125, 0x00FCE7BF);
            if (shopData.kind == 0) {
                DrawUtil.drawBox(canvas, 70, 85, 100, 27, 0x0064432B, 0x0064432B, 0x00FCC04A, 0x009E5100);
                DrawUtil.drawShadowText(canvas, shopData.drugRows[categoryIndex][itemIndex + itemScroll].name, 120, 88, 0x00732712, 0x00FFFFFF, 17);
                DrawUtil.drawBox(canvas, 70, 112, 100, 27, 0x0064432B, 0x0064432B, 0x00FCC04A, 0x009E5100);
                // Shows quantity over its ceiling, 99 minus the count already held, which is the
                // same limit update() enforces.
                DrawUtil.drawShadowText(canvas, quantity + "/" + (99 - getStockCount(categoryIndex, itemIndex + itemScroll)), 117, 115, 0x00732712, 0x00FFFFFF, 24);
                // The top-half arrow is drawn only while quantity can still decrease; the
                // bottom-half arrow is always drawn.
                if (quantity > 1)
                    DrawUtil.drawRegion(canvas, panelImages[5], 77, 118, 0, 0, panelImages[5].getWidth(), panelImages[5].getHeight() >> 1, 20);
                DrawUtil.drawRegion(canvas, panelImages[5], 120, 118, 0, panelImages[5].getHeight() >> 1, panelImages[5].getWidth(), panelImages[5].getHeight() >> 1, 20);
                DrawUtil.drawBox(canvas, 130, 115, 35, 20, 0x00ECECE1, 0x0064432B, 0x00FCC04A, 0x009E5100);
                DrawUtil.drawShadowText(canvas, shopData.drugRows[categoryIndex][itemIndex + itemScroll].price + "", 160, 117, 0x00732712, 0x00FFFFFF, 24);
                DrawUtil.drawBox(canvas, 70, 139, 100, 27, 0x0064432B, 0x0064432B, 0x00FCC04A, 0x009E5100);
                DrawUtil.drawShadowText(canvas, "总价：", 77, 142, 0x00732712, 0x00FFFFFF, 20);
                // The total is the same price * quantity product that update() compares with gold.
                DrawUtil.drawShadowText(canvas, shopData.drugRows[categoryIndex][itemIndex + itemScroll].price * quantity + "", 165, 142, 0x00732712, 0x00FFFFFF, 24);
                // The labels read confirm on the left and cancel on the right.
                DrawUtil.drawShadowText(canvas, "确定", 70, 170, 0x00732712, 0x00FFFFFF, 20);
                DrawUtil.drawShadowText(canvas, "取消", 170, 170, 0x00732712, 0x00FFFFFF, 24);
            } else {
                DrawUtil.drawBox(canvas, 70, 85, 100, 27, 0x0064432B, 0x0064432B, 0x00FCC04A, 0x009E5100);
                DrawUtil.drawShadowText(canvas, shopData.itemRows[categoryIndex][itemIndex + itemScroll].name, 120, 88, 0x00732712, 0x00FFFFFF, 17);
                DrawUtil.drawBox(canvas, 70, 112, 100, 27, 0x0064432B, 0x0064432B, 0x00FCC04A, 0x009E5100);
                // For equipment the ceiling uses the matching gear entry, keyed by statId and
                // statLevel.
                DrawUtil.drawShadowText(canvas, quantity + "/" + (99 - getOwnedCount(categoryIndex, itemIndex + itemScroll)), 117, 115, 0x00732712, 0x00FFFFFF, 24);
                if (quantity > 1)
                    DrawUtil.drawRegion(canvas, panelImages[5], 77, 118, 0, 0, panelImages[5].getWidth(), panelImages[5].getHeight() >> 1, 20);
                DrawUtil.drawRegion(canvas, panelImages[5], 120, 118, 0, panelImages[5].getHeight() >> 1, panelImages[5].getWidth(), panelImages[5].getHeight() >> 1, 20);
                DrawUtil.drawBox(canvas, 130, 115, 35, 20, 0x00ECECE1, 0x0064432B, 0x00FCC04A, 0x009E5100);
                DrawUtil.drawShadowText(canvas, shopData.itemRows[categoryIndex][itemIndex + itemScroll].price + "", 160, 117, 0x00732712, 0x00FFFFFF, 24);
                DrawUtil.drawBox(canvas, 70, 139, 100, 27, 0x0064432B, 0x0064432B, 0x00FCC04A, 0x009E5100);
                DrawUtil.drawShadowText(canvas, "总价：", 77, 142, 0x00732712, 0x00FFFFFF, 20);
                DrawUtil.drawShadowText(canvas, shopData.itemRows[categoryIndex][itemIndex + itemScroll].price * quantity + "", 165, 142, 0x00732712, 0x00FFFFFF, 24);
                DrawUtil.drawShadowText(canvas, "确定", 70, 170, 0x00732712, 0x00FFFFFF, 20);
                DrawUtil.drawShadowText(canvas, "取消", 170, 170, 0x00732712, 0x00FFFFFF, 24);
            }
        }
        // The result popup is drawn over the dialog; mode 2 does not change frameCounter, so the
        // popup starts from the browse counter value.
        if (mode == 3) {
            switch (resultCode) {
                case 0: // successful purchase
                    // The width is frameCounter + 40, growing 10 per paint and pulled back to 136
                    // once it reaches that value; it settles at 176 wide with its left edge at 120
                    // - 88 = 32.
                    if (frameCounter >= 136) frameCounter = 136;
                    else frameCounter += 10;
                    DrawUtil.drawPanel(g, panelImages, 120 - (frameCounter + 40) / 2, 120, frameCounter + 40, 30, 0x00FDE7C0);
                    g.setColor(0);
                    g.drawString("购买成功", 120, 128, 17);
                    break;
                // Shown when price * quantity exceeded gold; nothing was bought.
                case 1: // insufficient gold
                    if (frameCounter >= 136) frameCounter = 136;
                    else frameCounter += 10;
                    DrawUtil.drawPanel(g, panelImages, 120 - (frameCounter + 40) / 2, 120, frameCounter + 40, 30, 0x00FDE7C0);
                    g.setColor(0);
                    g.drawString("金钱不足", 120, 125, 17);
                    break;
            }
        }
    }

    /**
     * Draws a bar header of whole background tiles plus an end cap at each side.
     */
    private void drawTitleBar(Graphics g, int x, int y, int width) {
        DrawUtil.resetClip(g);
        // tile the bar background across the width
        int tiles = width / panelImages[4].getWidth();
        for (int i = 0; i < tiles; i++)
            g.drawImage(panelImages[4], x + panelImages[4].getWidth() * i, y, 0);
        // end caps
        g.drawImage(panelImages[3], x, y + 3, 0);
        // The same cap image is placed flush with the right edge through DrawUtil.drawAligned mode
        // 2.
        DrawUtil.drawAligned(g, panelImages[3], (byte)2, x + width - panelImages[3].getWidth(), y + 3);
        DrawUtil.resetClip(g);
    }

    /**
     * Draws the description box frame at fixed screen positions: fill, top and bottom edge tiles,
     * side pieces, then corners last so they overlap the edges.
     */
    private void drawButtons(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(0x00FDE7C0);
        g.fillRect(44, 192, 152, 36);
        // Top edge pieces at x 52 through 182, 10 pixels apart.
        for (int i = 1; i < 15; i++)
            g.drawImage(panelImages[11], 42 + i * 10, 190, 0);
        // Bottom edge pieces at x 58 through 170, 16 pixels apart.
        for (int i = 1; i < 9; i++)
            DrawUtil.drawAligned(g, panelImages[1], (byte)1, 42 + i * 16, 214);
        // This loop body runs once and draws the left and right side pieces at y 206.
        for (int i = 1; i < 2; i++) {
            g.drawImage(panelImages[2], 42, 206, 20);
            DrawUtil.drawAligned(g, panelImages[2], (byte)2, 182, 206);
        }
        // Top corners at each end, then bottom corners, drawn over the edge pieces.
        g.drawImage(panelImages[10], 42, 190, 20);
        DrawUtil.drawAligned(g, panelImages[10], (byte)2, 174, 190);
        DrawUtil.drawAligned(g, panelImages[0], (byte)1, 42, 214);
        DrawUtil.drawAligned(g, panelImages[0], (byte)3, 182, 214);
    }

    // ======================== Helpers ========================

    private int getOwnedCount(int category, int slot) {
        // Returns the count of the first gear entry whose itemId and level both match the row, or
        // 0 when none match or the list is null.
        int itemId = shopData.itemRows[category][slot].statId;
        int level  = shopData.itemRows[category][slot].statLevel;
        if (game.gameData.database.gearEntries != null)
            for (int i = 0; i < game.gameData.database.gearEntries.length; i++)
                if (game.gameData.database.gearEntries[i].itemId == itemId &&
                    game.gameData.database.gearEntries[i].level == level)
                    return game.gameData.database.gearEntries[i].count;
        return 0;
    }

    private int getStockCount(int category, int slot) {
        // Drug stock is matched on index alone; it returns 0 when nothing matches or the list is
        // null.
        int drugId = shopData.drugRows[category][slot].index;
        if (game.gameData.database.drugEntries != null)
            for (int i = 0; i < game.gameData.database.drugEntries.length; i++)
                if (game.gameData.database.drugEntries[i].index == drugId)
                    return game.gameData.database.drugEntries[i].count;
        return 0;
    }

    /**
     * Restarts the scroll and re-wraps the description of the entry at itemIndex + itemScroll; it
     * is called after entering browse mode and after category changes.
     */
    private void refreshDescription() {
        textIndex = 0; textOffset = 0; frameCounter = 0;
        if (shopData.kind == 0)
            descLines = DrawUtil.splitText(shopData.drugRows[categoryIndex][itemIndex + itemScroll].description, 100);
        else
            descLines = DrawUtil.splitText(shopData.itemRows[categoryIndex][itemIndex + itemScroll].key, 100);
    }

    // ======================== Update logic ========================

    public final void update() {
        // Each handled key calls GameCanvas.clearKeyStates() before acting.
        switch (mode) {
            case 0: // main menu
            // downPressed decrements and nextKeyPressed increments the selection; both are clamped
            // to the two menu entries.
            if (GameCanvas.downPressed) {
                GameCanvas.clearKeyStates();
                menuSelection--;
                if (menuSelection <= 0) menuSelection = 0;
            }
            if (GameCanvas.nextKeyPressed) {
                GameCanvas.clearKeyStates();
                menuSelection++;
                if (menuSelection >= menuItems.length - 1) menuSelection = menuItems.length - 1;
            }
            // Back resets the browse position, including the category, and sets
            // GameCanvas.activeIndex to 1, the same value the exit entry sets.
            if (GameCanvas.backKeyDown) {
                GameCanvas.clearKeyStates();
                itemIndex = 0; itemScroll = 0; categoryIndex = 0; quantity = 1;
                GameCanvas.activeIndex = 1;
            }
            if (GameCanvas.actionKey || GameCanvas.actionPressed) {
                GameCanvas.clearKeyStates();
                // Entering the shop starts at the first row but keeps categoryIndex from the
                // previous visit.
                if (menuSelection == 0) {
                    // Enter shop
                    mode = 1; itemIndex = 0; itemScroll = 0; selectedRow = 0; quantity = 1;
                    refreshDescription();
                } else if (menuSelection == 1) {
                    // Exit
                    itemIndex = 0; itemScroll = 0; quantity = 1;
                    GameCanvas.activeIndex = 1;
                }
            }
            break;

            case 1: // browse category / item
            // Opens the quantity dialog for the highlighted entry, always starting at quantity 1.
            if (GameCanvas.actionKey || GameCanvas.actionPressed) {
                GameCanvas.clearKeyStates();
                int kind = shopData.kind;
                quantity = 1;
                mode = 2;
            }
            if (GameCanvas.downPressed) {
                GameCanvas.clearKeyStates();
                // At the top row this scrolls back one entry if possible; otherwise it stays on
                // entry 0.
                if (itemIndex == 0) {
                    if (itemScroll == 0) itemIndex = 0;
                    else itemScroll--;
                } else itemIndex--;
                textIndex = 0; textOffset = 0; frameCounter = 0;
                if (shopData.kind == 0)
                    descLines = DrawUtil.splitText(shopData.drugRows[categoryIndex][itemIndex + itemScroll].description, 100);
                else
                    descLines = DrawUtil.splitText(shopData.itemRows[categoryIndex][itemIndex + itemScroll].key, 100);
                selectedRow = itemIndex;
            }
            if (GameCanvas.nextKeyPressed) {
                GameCanvas.clearKeyStates();
                // The window holds at most four rows; with 6 entries, repeated presses keep
                // itemIndex at 3 and raise itemScroll to 1, then 2, stopping once 3 + 2 = 5.
                int itemCount = (shopData.groups[categoryIndex].length > 4) ? 4 : shopData.groups[categoryIndex].length;
                if (itemIndex >= itemCount - 1) {
                    itemIndex = itemCount - 1;
                    if (itemIndex + itemScroll < shopData.groups[categoryIndex].length - 1)
                        itemScroll++;
                } else itemIndex++;
                textIndex = 0; textOffset = 0; frameCounter = 0;
                if (shopData.kind == 0)
                    descLines = DrawUtil.splitText(shopData.drugRows[categoryIndex][itemIndex + itemScroll].description, 100);
                else
                    descLines = DrawUtil.splitText(shopData.itemRows[categoryIndex][itemIndex + itemScroll].key, 100);
                selectedRow = itemIndex;
            }
            // cancelPressed moves to the previous category and wraps to the last one; the handler
            // below moves forward and wraps to 0. Both return to the first row.
            if (GameCanvas.cancelPressed) {
                GameCanvas.clearKeyStates();
                categoryIndex--;
                if (categoryIndex < 0) categoryIndex = shopData.groups.length - 1;
                itemIndex = 0; itemScroll = 0; selectedRow = 0;
                refreshDescription();
            }
            if (GameCanvas.cancelPressed2) {
                GameCanvas.clearKeyStates();
                categoryIndex++;
                if (categoryIndex > shopData.groups.length - 1) categoryIndex = 0;
                itemIndex = 0; itemScroll = 0; selectedRow = 0;
                refreshDescription();
            }
            // Returns to the welcome menu and keeps categoryIndex.
            if (GameCanvas.backKeyDown) {
                GameCanvas.clearKeyStates();
                itemIndex = 0; itemScroll = 0; quantity = 1;
                mode = 0;
            }
            break;

            case 2: // purchase confirmation
            if (GameCanvas.actionKey || GameCanvas.actionPressed) {
                GameCanvas.clearKeyStates();
                if (shopData.kind == 0) {
                    // Price 30 with quantity 4 costs 120; with 100 gold resultCode becomes 1 and
                    // neither stock nor gold changes.
                    if (shopData.drugRows[categoryIndex][itemIndex + itemScroll].price * quantity <= game.gameData.gold) {
                        // Stock is added before the gold is deducted, both inside the same
                        // affordability branch.
                        game.gameData.database.addDrug(shopData.drugRows[categoryIndex][itemIndex + itemScroll].index, quantity);
                        game.gameData.gold -= shopData.drugRows[categoryIndex][itemIndex + itemScroll].price * quantity;
                        resultCode = 0;
                    } else resultCode = 1;
                } else {
                    if (shopData.itemRows[categoryIndex][itemIndex + itemScroll].price * quantity <= game.gameData.gold) {
                        game.gameData.database.addGear(
                            shopData.itemRows[categoryIndex][itemIndex + itemScroll].statId,
                            shopData.itemRows[categoryIndex][itemIndex + itemScroll].statLevel,
                            quantity);
                        game.gameData.gold -= shopData.itemRows[categoryIndex][itemIndex + itemScroll].price * quantity;
                        resultCode = 0;
                    } else resultCode = 1;
                }
                // Both outcomes go to the result popup.
                mode = 3;
            }
            // Both kinds decrement quantity down to a floor of 1.
            if (GameCanvas.downPressed) {
                GameCanvas.clearKeyStates();
                if (shopData.kind == 0) {
                    if (quantity > 1) { quantity--; }
                } else {
                    if (quantity > 1) quantity--;
                }
            }
            if (GameCanvas.nextKeyPressed) {
                GameCanvas.clearKeyStates();
                if (shopData.kind == 0) {
                    // Holding 95 allows a quantity up to 4; at 98 or more held, quantity stays at
                    // 1.
                    if (quantity < 99 - getStockCount(categoryIndex, itemIndex + itemScroll)) quantity++;
                } else {
                    if (quantity < 99 - getOwnedCount(categoryIndex, itemIndex + itemScroll)) quantity++;
                }
            }
            // Closes the dialog without buying; the next action press resets quantity to 1.
            if (GameCanvas.backKeyDown) {
                GameCanvas.clearKeyStates();
                mode = 1;
            }
            break;

            case 3: // purchase result
            // Dismissing the popup returns to browsing the same entry.
            if (GameCanvas.actionKey || GameCanvas.actionPressed) {
                GameCanvas.clearKeyStates();
                mode = 1;
                if (resultCode == 1) { resultCode = 0; }
            }
            break;
        }
    }

    // ======================== Release ========================

    public final void release() {
        // Drops the panel pieces, icons, text and shop data, then asks the VM to collect; paint()
        // needs these references, so it cannot run afterwards.
        panelImages  = null;
        itemIcons    = null;
        descLines    = null;
        shopData     = null;
        System.gc();
    }
}
