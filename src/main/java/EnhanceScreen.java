/*
 * Runs an item-enhancement shop screen: a two-row menu, then a scrolling item list with a ticker
 * showing the selected item's description, a settings panel for buying extra success chance, and a
 * popup with the outcome. The host calls update to apply key input and paint to draw. screenState
 * picks the menu (0), the weapon flow (1) or the equipment flow (2), and subState picks the list
 * (0), the settings (1) or the result (2) inside a flow. update takes gold and blood crystals from
 * gameContext.gameState, calls the database's upgradeEquip on success, and reloads the list once
 * the result is dismissed. paint changes state too: it advances the ticker and the popup growth
 * through the shared tickCount field.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EnhanceScreen {
    /**
     * Cursor row inside the visible window, 0 to 3. The selected item is always read as
     * list[selIndex + scrollOffset].
     */
    private int selIndex = 0;
    /**
     * Index of the first visible list item. The down-key handling raises it only while selIndex +
     * scrollOffset is below length - 1, so it never exceeds length - 4 and the four drawn rows
     * stay inside the list.
     */
    private int scrollOffset = 0;
    /**
     * Frame counter shared by two animations. It times the description ticker while browsing
     * (subState 0) or adjusting (subState 1), and it is the growth value of the result popup in
     * subState 2.
     */
    private int tickCount = 0;
    /**
     * Wrapped description line shown at the top of the ticker window. textOffset is its upward
     * pixel shift and runs from 0 down to -21, at which point this index moves on.
     */
    private int textIndex = 0;
    private int textOffset = 0;
    /**
     * Frame pieces supplied by the caller. Indices 0 to 8, 10 and 11 are read by the drawing
     * methods, so the array needs at least 12 entries.
     */
    private Image[] panelImages = null;
    /**
     * Horizontal strip of 15-px-wide item icons. Callers show one cell at a time by clipping to 15
     * px and shifting the strip left.
     */
    private Image itemIcons = null;
    /**
     * Row that gets the highlight bar in drawWeaponRow. Each list move copies selIndex into it.
     */
    private int focusRow = 0;
    /**
     * 0 shows the menu, 1 the weapon flow and 2 the equipment flow. paint and update both switch
     * on this value; any other value draws and does nothing.
     */
    private int screenState = 0;
    private int menuCursor = 0;
    /**
     * Stage within a flow: 0 is list browsing, 1 is the cost and rate settings, 2 is the result
     * popup.
     */
    private int subState = 0;
    /**
     * Index into the messages array of drawResultMessage: 0 success, 1 failed roll, 2 not enough
     * gold, 3 no blood crystals, 4 level cap reached.
     */
    private int resultCode = 0;
    /**
     * Success percent for the selected item's current enhance level. It is set from getBaseRate
     * when the list's fire key opens subState 1.
     */
    private int baseRate = 0;
    /**
     * Extra success points bought on the settings panel. It is kept between 0 and 100 - baseRate,
     * and each point adds 100 gold to the charge.
     */
    private int extraLevel = 0;
    /**
     * Description of the selected item, wrapped by GfxUtil.wrapText with width 100. The ticker
     * code indexes it without a null check, so it must be set whenever a list is non-null.
     */
    private String[] descLines = null;
    /**
     * Rebuilt from database category 0 by loadWeapons. It stays null until the weapon flow is
     * entered.
     */
    private Equipment[] weaponList = null;
    /**
     * Rebuilt from database category 4 by loadEquipments.
     */
    private Equipment[] equipList = null;
    /**
     * Layout of the settings panel within the 240x320 screen. The list frame also uses panelX,
     * panelY, panelWidth and panelHeight, and the settings ticker uses descY.
     */
    private int rowSpacing = 24;
    private int panelX = 40;
    private int panelY = 80;
    private int descY = 208;
    private int leftX = 50;
    private int topY = 100;
    private int panelWidth = 160;
    private int panelHeight = 152;
    /**
     * Only the length of this array is read. It sets the number of menu rows and the cursor clamp,
     * while the row text itself comes from shoptxt.png.
     */
    private static final String[] menuLabels = { "武器强化", "退出商店" };
    // row index of each menu label inside shoptxt.png
    private static final int[] menuIds = { 2, 1 };
    /**
     * Source of the gold, bloodCrystals and database fields that the enhance logic reads and
     * changes.
     */
    private GameHost gameContext;
    private Image welcomeImage;
    private Image shopTextImage;
    private Image shopBackImage;
    private Image[] buttonImages;
    private Image scrollTileImage;
    private Image keyIconImage;

    /**
     * Keeps the caller's frame pieces and icon strip, and loads this screen's own images from
     * resources. Both item lists stay null until loadWeapons or loadEquipments runs.
     */
    public EnhanceScreen(GameHost gameContext, Image[] panelImages, Image itemIcons) {
        this.gameContext = gameContext;
        this.panelImages = panelImages;
        this.itemIcons = itemIcons;
        this.textIndex = 0;
        this.textOffset = 0;
        this.tickCount = 0;
        this.focusRow = 0;
        this.welcomeImage = GfxUtil.loadImage("/ui/welcome.png");
        this.shopTextImage = GfxUtil.loadImage("/ui/shoptxt.png");
        this.shopBackImage = GfxUtil.loadImage("/ui/shopback.png");
        this.buttonImages = new Image[2];
        for (int i = 0; i < this.buttonImages.length; i++) {
            // Loads /ui/a0.png and /ui/a1.png. Index 0 is drawn behind unselected menu rows and
            // index 1 behind the cursor row.
            this.buttonImages[i] = GfxUtil.loadImage(new StringBuffer().append("/ui/a").append(i).append(".png").toString());
        }
        this.scrollTileImage = GfxUtil.loadImage("/ui/scrolltile.png");
        this.keyIconImage = GfxUtil.loadImage("/ui/iconk.png");
    }

    /**
     * Draws the current state in each frame. In states 1 and 2 it also advances the description
     * ticker, and in subState 2 the popup growth, so the speed of these animations follows the
     * paint rate.
     */
    public final void paint(Graphics graphics) {
        switch (screenState) {
            case 0: {
                Graphics canvas = graphics;
                EnhanceScreen self = this;
                int count = menuLabels.length;
                int cursor = self.menuCursor;
                int i = count;
                Graphics canvas2 = canvas;
                EnhanceScreen self2 = this;
                // With 2 labels, height = 25 * 4 = 100. The panel top is then 160 - 50 = 110 and
                // startY is 120, so the menu stays vertically centered on y = 160.
                int height = 25 * (i + 2);
                int startY = 160 - height / 2 + 10;
                GfxUtil.drawPanel(canvas2, self2.panelImages, 54, 160 - height / 2, 132, height, 16574399);
                canvas2.drawImage(self2.shopBackImage, 54, 160 - height / 2, 20);
                canvas2.drawImage(self2.welcomeImage, 120, 160 - height / 2 + 7, 17);
                // Row y = startY + 25 + row * 25 + 2, giving 147 and 172 for the two rows. Anchor
                // 17 (HCENTER | TOP) centers each button on x = 120.
                for (int row = 0; row < i; row++) {
                    if (cursor != row) {
                        canvas2.drawImage(self2.buttonImages[0], 120, startY + 25 + row * 25 + 2, 17);
                        // shoptxt.png holds 13-px-tall label rows, selected by menuIds[row] * 13.
                        // Unselected rows copy from source x 0 and the cursor row from x 49, the
                        // second 49-px column.
                        GfxUtil.drawAnchored(canvas2, self2.shopTextImage, 120, startY + 25 + row * 25 + 5, 0, menuIds[row] * 13, 49, 13, 17);
                    } else {
                        canvas2.drawImage(self2.buttonImages[1], 120, startY + 25 + row * 25 + 2, 17);
                        GfxUtil.drawAnchored(canvas2, self2.shopTextImage, 120, startY + 25 + row * 25 + 5, 49, menuIds[row] * 13, 49, 13, 17);
                    }
                }
                return;
            }
            case 1: {
                Graphics canvas3 = graphics;
                EnhanceScreen self3 = this;
                // List view. It draws a frame, a header, the gold amount, up to four item rows,
                // the description ticker and a scroll track.
                if (this.subState == 0) {
                    GfxUtil.drawPanel(canvas3, self3.panelImages, self3.panelX - 10, self3.panelY - 35, self3.panelWidth + 20, self3.panelHeight + 60, 9275017);
                    self3.drawProgressBar(canvas3, self3.panelX, self3.panelY - 25, self3.panelWidth);
                    GfxUtil.drawShadowText(canvas3, "强化武器", 120, self3.panelY - 25 + 2, 7546642, 16777215, 17);
                    // Anchor 36 (BOTTOM | LEFT) and anchor 40 (BOTTOM | RIGHT) pin these pieces to
                    // the bottom edge of the frame, at panelY - 35 + panelHeight + 60.
                    canvas3.drawImage(self3.panelImages[6], self3.panelX - 10 + 5, self3.panelY - 35 + self3.panelHeight + 60 - 2, 36);
                    canvas3.drawImage(self3.panelImages[7], self3.panelX - 10 + 5 + self3.panelWidth + 15, self3.panelY - 35 + self3.panelHeight + 60 - 2, 40);
                    canvas3.drawImage(self3.panelImages[8], self3.panelX - 10 + 5 + self3.panelImages[6].getWidth(), self3.panelY - 35 + self3.panelHeight + 60 - 8, 36);
                    canvas3.setColor(15527137);
                    // Gold is drawn bottom-left anchored, 15 px right of the panelImages[6] piece.
                    canvas3.drawString(new StringBuffer().append("").append(self3.gameContext.gameState.gold).toString(), self3.panelX - 10 + 5 + self3.panelImages[6].getWidth() + 15, self3.panelY - 35 + self3.panelHeight + 60 - 3, 36);
                    canvas3.setColor(0);
                    canvas3.drawLine(self3.panelX, self3.panelY - 3, self3.panelX + self3.panelWidth, self3.panelY - 3);
                    GfxUtil.drawBox(canvas3, self3.panelX, self3.panelY, self3.panelWidth, self3.panelHeight, 11108158, 11108158, 0, 0);
                    self3.drawBottomBar(canvas3, 42, 190, 156, 40, 16639936);
                    canvas3.setColor(6373431);
                    // Scroll track, 8 x 85 px at (185, 94). panelImages[5] is split in half by
                    // height: the top half sits above the track (anchor 36 puts its bottom at y
                    // 94), and the bottom half sits below it from y 179.
                    canvas3.fillRect(185, 94, 8, 85);
                    canvas3.setColor(7360533);
                    canvas3.drawRect(185, 94, 8, 85);
                    GfxUtil.drawAnchored(canvas3, self3.panelImages[5], 185, 94, 0, 0, self3.panelImages[5].getWidth(), self3.panelImages[5].getHeight() >> 1, 36);
                    GfxUtil.drawAnchored(canvas3, self3.panelImages[5], 185, 179, 0, self3.panelImages[5].getHeight() >> 1, self3.panelImages[5].getWidth(), self3.panelImages[5].getHeight() >> 1, 20);
                    if (self3.weaponList != null) {
                        // Draws at most four rows, 22 px apart from y 95. Row i shows item
                        // scrollOffset + i, and the bound on scrollOffset keeps this index inside
                        // the list.
                        for (int i = 0; i < 4 && i < self3.weaponList.length; i++) {
                            self3.drawWeaponRow(canvas3, 55, 95 + i * 22, i, self3.weaponList[self3.scrollOffset + i].name, self3.itemIcons, self3.weaponList[self3.scrollOffset + i].iconBase + self3.weaponList[self3.scrollOffset + i].iconOffset, new StringBuffer().append("").append(self3.weaponList[self3.scrollOffset + i].count).toString());
                        }
                        // The 20-px-tall clip at y 202 lets only one line show fully. The next
                        // line, drawn 20 px lower, slides in as textOffset goes negative.
                        canvas3.setClip(34, 202, self3.panelWidth, 20);
                        canvas3.setColor(0);
                        canvas3.drawString(self3.descLines[self3.textIndex], 120, 202 + self3.textOffset, 17);
                        if (self3.textIndex < self3.descLines.length - 1) {
                            canvas3.drawString(self3.descLines[self3.textIndex + 1], 120, 222 + self3.textOffset, 17);
                        } else if (self3.textIndex == self3.descLines.length - 1) {
                            canvas3.drawString(self3.descLines[0], 120, 222 + self3.textOffset, 17);
                        }
                        GfxUtil.resetClip(canvas3);
                        // The thumb position maps the absolute index onto 85 - thumbHeight px of
                        // travel. Example: 10 items, a 15-px thumb and index 9 give 94 + 9 * 70 /
                        // 9 = 164, which ends the thumb at y 179. Multiplying before dividing
                        // keeps the integer result accurate, and the length > 4 guard keeps the
                        // divisor above zero.
                        if (self3.weaponList.length > 4) {
                            canvas3.drawImage(self3.scrollTileImage, 185, 94 + (self3.focusRow + self3.scrollOffset) * (85 - self3.scrollTileImage.getHeight()) / (self3.weaponList.length - 1), 20);
                        }
                        // Each line rests for 21 paints (until tickCount passes 20), then moves up
                        // 1 px per paint. On reaching -21 the index advances and both counters
                        // reset, so one line takes 42 paints. The index wraps to 0 after the last
                        // line.
                        self3.tickCount++;
                        if (self3.tickCount > 20) {
                            self3.textOffset--;
                            if (self3.textOffset < -20) {
                                self3.textIndex++;
                                self3.tickCount = 0;
                                self3.textOffset = 0;
                                if (self3.textIndex > self3.descLines.length - 1) {
                                    self3.textIndex = 0;
                                }
                            }
                        }
                    }
                }
                // These are separate ifs rather than else-ifs. The list branch never changes
                // subState during paint, so at most one of them draws.
                if (self3.subState == 1) {
                    self3.drawEnhancePanel(canvas3);
                }
                if (self3.subState == 2) {
                    self3.drawEnhancePanel(canvas3);
                    self3.drawResultMessage(canvas3, self3.resultCode);
                }
                return;
            }
            case 2:
                drawEquipPanel(graphics);
                break;
            default:
                return;
        }
    }

    /**
     * Draws one list row at y. The x parameter is not read: the positions are fixed at 50 to 185
     * px, so rows line up with the track at x 185.
     */
    private void drawWeaponRow(Graphics graphics, int x, int y, int rowIndex, String name, Image icon, int iconIndex, String countText) {
        GfxUtil.resetClip(graphics);
        // Highlight bar 135 x 21 px, starting 1 px above the row, drawn only for the focused row.
        if (focusRow == rowIndex) {
            graphics.setColor(15781951);
            graphics.fillRect(50, y - 1, 135, 21);
        }
        graphics.drawImage(keyIconImage, 55, y, 20);
        // Shows icon cell iconIndex by clipping to 15 x 15 px and shifting the strip left. For
        // example, iconIndex 3 draws the strip at x 12, so cell 45..60 lands on 57..72.
        graphics.setClip(57, y + 2, 15, 15);
        graphics.drawImage(icon, 57 - iconIndex * 15, y + 2, 0);
        GfxUtil.resetClip(graphics);
        graphics.setColor(0);
        // Centers the text vertically in a 19-px row using the font height. Example: a 13-px font
        // gives an offset of (19 - 13) / 2 = 3.
        graphics.drawString(name, 80, y + (19 - GameHost.font.getHeight()) / 2, 20);
        if (countText != null) {
            GfxUtil.resetClip(graphics);
            graphics.setColor(16777215);
            graphics.drawString(new StringBuffer().append("").append(countText).toString(), 150, y + (19 - GameHost.font.getHeight()) / 2, 20);
            // Restores a full-screen 240 x 320 clip after the count text.
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Draws the description box frame. It always uses the fixed rectangle (42, 190, 156, 40), the
     * same values both callers pass.
     */
    private void drawBottomBar(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(16639936);
        graphics.fillRect(44, 192, 152, 36);
        // The top edge repeats panelImages[11] every 10 px (14 pieces from x 52), and the bottom
        // edge repeats panelImages[1] every 16 px (8 pieces from x 58).
        for (int i = 1; i < 15; i++) {
            graphics.drawImage(panelImages[11], 42 + i * 10, 190, 0);
        }
        for (int i = 1; i < 9; i++) {
            GfxUtil.drawImageTransformed(graphics, panelImages[1], (byte) 1, 42 + i * 16, 214);
        }
        // This loop body runs once. It places the side pieces at x 42 and, through transform 2, at
        // x 182.
        for (int i = 1; i < 2; i++) {
            graphics.drawImage(panelImages[2], 42, 206, 20);
            GfxUtil.drawImageTransformed(graphics, panelImages[2], (byte) 2, 182, 206);
        }
        // Corners go on last so they cover the ends of the edge runs.
        graphics.drawImage(panelImages[10], 42, 190, 20);
        GfxUtil.drawImageTransformed(graphics, panelImages[10], (byte) 2, 174, 190);
        GfxUtil.drawImageTransformed(graphics, panelImages[0], (byte) 1, 42, 214);
        GfxUtil.drawImageTransformed(graphics, panelImages[0], (byte) 3, 182, 214);
    }

    /**
     * Equipment version of the list view, drawn from equipList. It differs from the weapon view
     * only in its title, the offsets of the gold icon and amount, and the panel box colors.
     */
    private void drawEquipPanel(Graphics graphics) {
        if (this.subState == 0) {
            GfxUtil.drawPanel(graphics, panelImages, panelX - 10, panelY - 35, panelWidth + 20, panelHeight + 60, 9275017);
            drawProgressBar(graphics, panelX, panelY - 25, panelWidth);
            GfxUtil.drawShadowText(graphics, "强化装备", 120, panelY - 25 + 2, 7546642, 16777215, 17);
            graphics.drawImage(panelImages[6], panelX - 10 + 5, panelY - 35 + panelHeight + 60 - 2, 36);
            graphics.drawImage(panelImages[7], panelX - 10 + 5 + panelWidth + 15, panelY - 35 + panelHeight + 60 - 2, 40);
            graphics.drawImage(panelImages[8], panelX - 10 + 5 + panelImages[6].getWidth() + 5, panelY - 35 + panelHeight + 60 - 5, 36);
            graphics.setColor(15527137);
            // Gold here is right-aligned (anchor 40) against the left edge of panelImages[7], not
            // left-aligned after the icon.
            graphics.drawString(new StringBuffer().append("").append(gameContext.gameState.gold).toString(), panelX + 15 + panelWidth - panelImages[7].getWidth() - 15, panelY - 35 + panelHeight + 60, 40);
            graphics.setColor(0);
            graphics.drawLine(panelX, panelY - 3, panelX + panelWidth, panelY - 3);
            GfxUtil.drawBox(graphics, panelX, panelY, panelWidth, panelHeight, 15527137, 15527137, 0, 0);
            drawBottomBar(graphics, 42, 190, 156, 40, 16639936);
            graphics.setColor(6373431);
            graphics.fillRect(185, 94, 8, 85);
            graphics.setColor(7360533);
            graphics.drawRect(185, 94, 8, 85);
            GfxUtil.drawAnchored(graphics, panelImages[5], 185, 94, 0, 0, panelImages[5].getWidth(), panelImages[5].getHeight() >> 1, 36);
            GfxUtil.drawAnchored(graphics, panelImages[5], 185, 179, 0, panelImages[5].getHeight() >> 1, panelImages[5].getWidth(), panelImages[5].getHeight() >> 1, 20);
            // The row, ticker and scroll-thumb rules are the same as in the weapon list of paint.
            if (equipList != null) {
                for (int i = 0; i < 4 && i < equipList.length; i++) {
                    drawWeaponRow(graphics, 55, 95 + i * 22, i, equipList[scrollOffset + i].name, itemIcons, equipList[scrollOffset + i].iconBase + equipList[scrollOffset + i].iconOffset, new StringBuffer().append("").append(equipList[scrollOffset + i].count).toString());
                }
                graphics.setClip(34, 202, panelWidth, 20);
                graphics.setColor(0);
                graphics.drawString(descLines[textIndex], 120, 202 + textOffset, 17);
                if (textIndex < descLines.length - 1) {
                    graphics.drawString(descLines[textIndex + 1], 120, 222 + textOffset, 17);
                } else if (textIndex == descLines.length - 1) {
                    graphics.drawString(descLines[0], 120, 222 + textOffset, 17);
                }
                GfxUtil.resetClip(graphics);
                if (equipList.length > 4) {
                    graphics.drawImage(scrollTileImage, 185, 94 + (focusRow + scrollOffset) * (85 - scrollTileImage.getHeight()) / (equipList.length - 1), 20);
                }
                tickCount++;
                if (tickCount > 20) {
                    textOffset--;
                    if (textOffset < -20) {
                        textIndex++;
                        tickCount = 0;
                        textOffset = 0;
                        if (textIndex > descLines.length - 1) {
                            textIndex = 0;
                        }
                    }
                }
            }
        }
        // subState 1 shows the settings; subState 2 shows the settings with the result popup on
        // top.
        if (this.subState == 1) {
            drawEnhancePanel(graphics);
        }
        if (this.subState == 2) {
            drawEnhancePanel(graphics);
            drawResultMessage(graphics, resultCode);
        }
    }

    /**
     * Settings panel shared by both flows. screenState decides which list the selected item comes
     * from. The ticker here advances only in subState 1; in subState 2 tickCount is left to
     * drawResultMessage.
     */
    private void drawEnhancePanel(Graphics graphics) {
        GfxUtil.drawPanel(graphics, panelImages, panelX - 10, panelY - 35, panelWidth + 20, panelHeight + 60, 9275017);
        drawProgressBar(graphics, panelX, panelY - 25, panelWidth);
        GfxUtil.drawShadowText(graphics, "强化", 120, panelY - 25 + 2, 7546642, 16777215, 17);
        graphics.drawImage(panelImages[6], panelX - 10 + 5, panelY - 35 + panelHeight + 60 - 2, 36);
        graphics.drawImage(panelImages[7], panelX - 10 + 5 + panelWidth + 15, panelY - 35 + panelHeight + 60 - 2, 40);
        graphics.drawImage(panelImages[8], panelX - 10 + 5 + panelImages[6].getWidth() + 5, panelY - 35 + panelHeight + 60 - 5, 36);
        graphics.setColor(15527137);
        graphics.drawString(new StringBuffer().append("").append(gameContext.gameState.gold).toString(), panelX + 15 + panelWidth - panelImages[7].getWidth() - 15, panelY - 35 + panelHeight + 60, 40);
        graphics.setColor(0);
        graphics.drawLine(panelX, panelY - 3, panelX + panelWidth, panelY - 3);
        GfxUtil.drawBox(graphics, panelX, panelY, panelWidth, panelHeight, 15527137, 15527137, 0, 0);
        // Four rows of boxes with leftX 50, topY 100 and rowSpacing 24. Row 0 (y 90) holds the
        // cost and rate labels, row 1 (y 124) their values, row 2 (y 158) the item icon and name,
        // and row 3 (y 182) the crystal icon and count.
        GfxUtil.drawBox(graphics, leftX, topY + 0 * rowSpacing - 10, 85, 20, 6570795, 6570795, 16564298, 10375424);
        GfxUtil.drawBox(graphics, leftX + 85 + 2, topY + 0 * rowSpacing - 10, 56, 20, 6570795, 6570795, 16564298, 10375424);
        GfxUtil.drawBox(graphics, leftX, topY + 1 * rowSpacing, 85, 20, 6570795, 6570795, 16564298, 10375424);
        GfxUtil.drawBox(graphics, leftX + 85 + 2, topY + 1 * rowSpacing, 56, 20, 6570795, 6570795, 16564298, 10375424);
        GfxUtil.drawBox(graphics, leftX, topY + 2 * rowSpacing + 10, 20, 20, 3756386, 6570795, 16564298, 10375424);
        GfxUtil.drawBox(graphics, leftX + 20 + 2, topY + 2 * rowSpacing + 10, 113, 20, 6570795, 6570795, 16564298, 10375424);
        GfxUtil.drawBox(graphics, leftX, topY + 3 * rowSpacing + 10, 20, 20, 3756386, 6570795, 16564298, 10375424);
        GfxUtil.drawBox(graphics, leftX + 20 + 2, topY + 3 * rowSpacing + 10, 113, 20, 6570795, 6570795, 16564298, 10375424);
        graphics.setColor(16173168);
        if (screenState == 1) {
            graphics.drawString("强化金钱", leftX + 42, topY + 0 * rowSpacing + 2 - 10, 17);
            graphics.drawString("几率", leftX + 85 + 2 + 28, topY + 0 * rowSpacing + 2 - 10, 17);
            // Displayed cost is calcCost of the base cost at the item's current enhance level,
            // plus 100 per extra level.
            graphics.drawString(new StringBuffer().append("").append(calcCost(weaponList[selIndex + scrollOffset].baseCost, weaponList[selIndex + scrollOffset].enhanceLevel) + extraLevel * 100).toString(), leftX + 42, topY + 1 * rowSpacing + 2, 17);
            // Shown rate is baseRate plus the bought points. For example, baseRate 40 with 5 extra
            // points shows 45%.
            graphics.drawString(new StringBuffer().append(baseRate + extraLevel).append("%").toString(), leftX + 85 + 2 + 28, topY + 1 * rowSpacing + 2, 17);
            // Arrow halves of panelImages[5]. The top half appears while the up key can still
            // lower extraLevel, and the bottom half while the down key can still raise the rate
            // below 100.
            if (extraLevel > 0) {
                GfxUtil.drawAnchored(graphics, panelImages[5], 120, topY + 0 * rowSpacing + 12, 0, 0, panelImages[5].getWidth(), panelImages[5].getHeight() >> 1, 20);
            }
            if (baseRate + extraLevel < 100) {
                GfxUtil.drawAnchored(graphics, panelImages[5], 120, topY + 1 * rowSpacing + 22, 0, panelImages[5].getHeight() >> 1, panelImages[5].getWidth(), panelImages[5].getHeight() >> 1, 20);
            }
            // Same clip-and-shift as drawWeaponRow, but 16 px tall, showing the cell at iconBase +
            // iconOffset.
            graphics.setClip(leftX + 2, topY + 2 * rowSpacing + 10 + 2, 15, 16);
            graphics.drawImage(itemIcons, leftX + 2 - (weaponList[selIndex + scrollOffset].iconBase + weaponList[selIndex + scrollOffset].iconOffset) * 15, topY + 2 * rowSpacing + 10 + 2, 0);
            GfxUtil.resetClip(graphics);
            graphics.drawString(weaponList[selIndex + scrollOffset].name, leftX + 20 + 2 + 56, topY + 2 * rowSpacing + 10 + 2, 17);
            graphics.setClip(leftX + 2, topY + 3 * rowSpacing + 10 + 2, 15, 16);
            // The fixed shift of 180 px shows cell 12 of the strip (180 / 15) as the crystal icon.
            graphics.drawImage(itemIcons, leftX + 2 - 180, topY + 3 * rowSpacing + 10 + 2, 0);
            GfxUtil.resetClip(graphics);
            graphics.drawString(new StringBuffer().append("血晶石X").append(gameContext.gameState.bloodCrystals).toString(), leftX + 20 + 2 + 56, topY + 3 * rowSpacing + 10 + 2, 17);
            graphics.setColor(12169909);
            // Clears the description area first, because the ticker below draws on it without a
            // background.
            graphics.fillRect(panelX + 2, descY - 2, panelWidth - 4, 24);
            // This clip is not reset before the method returns. drawResultMessage starts with
            // resetClip so that its popup is not cut off.
            graphics.setClip(panelX, descY, panelWidth, 20);
            graphics.setColor(0);
            graphics.drawString(descLines[textIndex], 120, descY + textOffset, 17);
            if (textIndex < descLines.length - 1) {
                graphics.drawString(descLines[textIndex + 1], 120, descY + 20 + textOffset, 17);
            } else if (textIndex == descLines.length - 1) {
                graphics.drawString(descLines[0], 120, descY + 20 + textOffset, 17);
            }
            // All the nested returns only end the method. The advance itself follows the same
            // 21-paint rest and 21-px scroll as the list ticker.
            if (this.subState == 1) {
                tickCount++;
                if (tickCount > 20) {
                    textOffset--;
                    if (textOffset < -20) {
                        textIndex++;
                        tickCount = 0;
                        textOffset = 0;
                        if (textIndex > descLines.length - 1) {
                            textIndex = 0;
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        } else if (screenState == 2) {
            graphics.drawString("强化金钱", leftX + 42, topY + 0 * rowSpacing + 2 - 10, 17);
            graphics.drawString("几率", leftX + 85 + 2 + 28, topY + 0 * rowSpacing + 2 - 10, 17);
            // Here the 100-per-point amount is added to baseCost before calcCost scales it.
            // Example: base 200, 3 extra points and level 1 give (200 + 300) * 2 * 80 / 100 = 800.
            graphics.drawString(new StringBuffer().append("").append(calcCost(equipList[selIndex + scrollOffset].baseCost + extraLevel * 100, equipList[selIndex + scrollOffset].enhanceLevel)).toString(), leftX + 42, topY + 1 * rowSpacing + 2, 17);
            graphics.drawString(new StringBuffer().append(baseRate + extraLevel).append("%").toString(), leftX + 85 + 2 + 28, topY + 1 * rowSpacing + 2, 17);
            if (extraLevel > 0) {
                GfxUtil.drawAnchored(graphics, panelImages[5], 120, topY + 0 * rowSpacing + 12, 0, 0, panelImages[5].getWidth(), panelImages[5].getHeight() >> 1, 20);
            }
            if (baseRate + extraLevel < 100) {
                GfxUtil.drawAnchored(graphics, panelImages[5], 120, topY + 1 * rowSpacing + 22, 0, panelImages[5].getHeight() >> 1, panelImages[5].getWidth(), panelImages[5].getHeight() >> 1, 20);
            }
            graphics.setClip(leftX + 2, topY + 2 * rowSpacing + 10 + 2, 15, 16);
            graphics.drawImage(itemIcons, leftX + 2 - (equipList[selIndex + scrollOffset].iconBase + equipList[selIndex + scrollOffset].iconOffset) * 15, topY + 2 * rowSpacing + 10 + 2, 0);
            GfxUtil.resetClip(graphics);
            // The equipment name is followed by + and its current enhance level, for example "+2".
            graphics.drawString(new StringBuffer().append(equipList[selIndex + scrollOffset].name).append("+").append(equipList[selIndex + scrollOffset].enhanceLevel).toString(), leftX + 20 + 2 + 56, topY + 2 * rowSpacing + 10 + 2, 17);
            graphics.setClip(leftX + 2, topY + 3 * rowSpacing + 10 + 2, 15, 16);
            graphics.drawImage(itemIcons, leftX + 2 - 180, topY + 3 * rowSpacing + 10 + 2, 0);
            GfxUtil.resetClip(graphics);
            graphics.drawString(new StringBuffer().append("血晶石X").append(gameContext.gameState.bloodCrystals).toString(), leftX + 20 + 2 + 56, topY + 3 * rowSpacing + 10 + 2, 17);
            graphics.setColor(12169909);
            graphics.fillRect(panelX + 2, descY - 2, panelWidth - 4, 24);
            graphics.setClip(panelX, descY, panelWidth, 20);
            graphics.setColor(0);
            graphics.drawString(descLines[textIndex], 120, descY + textOffset, 17);
            if (textIndex < descLines.length - 1) {
                graphics.drawString(descLines[textIndex + 1], 120, descY + 20 + textOffset, 17);
            } else if (textIndex == descLines.length - 1) {
                graphics.drawString(descLines[0], 120, descY + 20 + textOffset, 17);
            }
            // Same ticker advance as the weapon branch, again only in subState 1.
            if (this.subState == 1) {
                tickCount++;
                if (tickCount > 20) {
                    textOffset--;
                    if (textOffset < -20) {
                        textIndex++;
                        tickCount = 0;
                        textOffset = 0;
                        if (textIndex > descLines.length - 1) {
                            textIndex = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the outcome popup over the settings panel. Its growth uses the shared tickCount, which
     * the settings ticker stops changing in subState 2.
     */
    private void drawResultMessage(Graphics graphics, int code) {
        GfxUtil.resetClip(graphics);
        String[] messages = { "强化成功", "强化失败", "金钱不足", "血精石不够", "达到最大等级" };
        // the message panel widens each frame until it reaches full size
        if (tickCount >= 136) {
            tickCount = 136;
        } else {
            tickCount += 10;
        }
        int width = tickCount + 40;
        // The left edge 120 - width / 2 keeps the growing panel centered on x 120, 30 px tall from
        // y 145.
        GfxUtil.drawPanel(graphics, panelImages, 120 - width / 2, 145, width, 30, 16639936);
        graphics.setColor(0);
        // code must be 0 to 4, because anything else is outside messages.
        graphics.drawString(messages[code], 120, 150, 17);
    }

    /**
     * Draws the title strip used by every panel header. It tiles panelImages[4] across the width
     * and caps both ends with panelImages[3], the right cap through transform 2.
     */
    private void drawProgressBar(Graphics graphics, int x, int y, int width) {
        GfxUtil.resetClip(graphics);
        // Whole tiles only: for example, a 16-px tile over width 160 gives 10 tiles, and any
        // remainder is left to the end caps.
        int count = width / panelImages[4].getWidth();
        for (int i = 0; i < count; i++) {
            graphics.drawImage(panelImages[4], x + panelImages[4].getWidth() * i, y, 0);
        }
        graphics.drawImage(panelImages[3], x, y + 3, 0);
        GfxUtil.drawImageTransformed(graphics, panelImages[3], (byte) 2, x + width - panelImages[3].getWidth(), y + 3);
        GfxUtil.resetClip(graphics);
    }

    // enhancement cost as a percentage of the base cost, depending on the current level
    private static int calcCost(int baseCost, int level) {
        int cost = 0;
        if (level <= 3) {
            cost = baseCost * (level + 1) * 80 / 100;
        } else if (level == 4 || level == 5) {
            cost = baseCost * (level + 1) * 40 / 100;
        } else if (level == 6) {
            cost = baseCost * (level + 1) * 60 / 100;
        }
        return cost;
    }

    /**
     * Applies key input for the current state. Each handled key calls GameHost.clearKeyStates
     * before acting.
     */
    public final void update() {
        switch (this.screenState) {
            case 0:
                EnhanceScreen self = this;
                if (GameHost.keyUp) {
                    GameHost.clearKeyStates();
                    // The cursor is clamped rather than wrapped, so up on row 0 and down on the
                    // last row do nothing.
                    self.menuCursor--;
                    if (self.menuCursor < 0) {
                        self.menuCursor = 0;
                    }
                }
                if (GameHost.keyDown) {
                    GameHost.clearKeyStates();
                    self.menuCursor++;
                    if (self.menuCursor > menuLabels.length - 1) {
                        self.menuCursor = menuLabels.length - 1;
                    }
                }
                if (GameHost.keyFire || GameHost.keySelect) {
                    GameHost.clearKeyStates();
                    switch (self.menuCursor) {
                        case 0:
                            self.screenState = 1;
                            // loadWeapons wraps the description of item selIndex + scrollOffset
                            // before these resets. That index is 0 here, because leaving the list
                            // and dismissing a result both zero the two fields.
                            self.loadWeapons();
                            self.selIndex = 0;
                            self.scrollOffset = 0;
                            self.menuCursor = 0;
                            self.focusRow = 0;
                            break;
                        case 1:
                            // loadCountX 1 hands control back to the host. Back on this menu does
                            // the same.
                            GameHost.loadCountX = 1;
                            break;
                    }
                }
                if (GameHost.keyBack) {
                    GameHost.clearKeyStates();
                    GameHost.loadCountX = 1;
                }
                return;
            case 1:
                EnhanceScreen self2 = this;
                // List browsing. The key handling runs only once a list exists, but back to the
                // menu works even when it is null.
                if (this.subState == 0) {
                    if (self2.weaponList != null) {
                        if (GameHost.keyFire || GameHost.keySelect) {
                            GameHost.clearKeyStates();
                            self2.subState = 1;
                            // Fixes the success rate from the item's enhance level at the moment
                            // the settings open.
                            self2.baseRate = getBaseRate(self2.weaponList[self2.selIndex + self2.scrollOffset].enhanceLevel);
                        }
                        if (GameHost.keyUp) {
                            GameHost.clearKeyStates();
                            // At the top of the window, up scrolls the list instead of moving the
                            // cursor. At item 0 it stays put.
                            if (self2.selIndex == 0) {
                                if (self2.scrollOffset == 0) {
                                    self2.selIndex = 0;
                                } else {
                                    self2.scrollOffset--;
                                }
                            } else {
                                self2.selIndex--;
                            }
                            // Each move restarts the ticker on the newly selected item's
                            // description.
                            self2.textIndex = 0;
                            self2.textOffset = 0;
                            self2.tickCount = 0;
                            self2.descLines = GfxUtil.wrapText(self2.weaponList[self2.selIndex + self2.scrollOffset].description, 100);
                            self2.focusRow = self2.selIndex;
                        }
                        if (GameHost.keyDown) {
                            GameHost.clearKeyStates();
                            // visibleRows = min(4, length). Example: with 6 items, the cursor goes
                            // down to row 3, then scrollOffset rises to 2 (3 + 2 = 5 = length - 1)
                            // and stops.
                            int visibleRows = self2.weaponList.length > 4 ? 4 : self2.weaponList.length;
                            if (self2.selIndex >= visibleRows - 1) {
                                self2.selIndex = visibleRows - 1;
                                if (self2.selIndex + self2.scrollOffset < self2.weaponList.length - 1) {
                                    self2.scrollOffset++;
                                }
                            } else {
                                self2.selIndex++;
                            }
                            self2.textIndex = 0;
                            self2.textOffset = 0;
                            self2.tickCount = 0;
                            self2.descLines = GfxUtil.wrapText(self2.weaponList[self2.selIndex + self2.scrollOffset].description, 100);
                            self2.focusRow = self2.selIndex;
                        }
                    }
                    if (GameHost.keyBack) {
                        GameHost.clearKeyStates();
                        self2.selIndex = 0;
                        self2.scrollOffset = 0;
                        self2.screenState = 0;
                        return;
                    }
                } else if (self2.subState == 1) {
                    // Settings keys: back returns to the list, up removes a bought point, down
                    // adds one, and fire attempts the enhancement.
                    if (GameHost.keyBack) {
                        GameHost.clearKeyStates();
                        self2.subState = 0;
                    }
                    if (GameHost.keyUp) {
                        GameHost.clearKeyStates();
                        self2.extraLevel--;
                        if (self2.extraLevel <= 0) {
                            self2.extraLevel = 0;
                        }
                    }
                    if (GameHost.keyDown) {
                        GameHost.clearKeyStates();
                        self2.extraLevel++;
                        // Caps the total at 100%. For example, baseRate 40 allows at most 60 extra
                        // points.
                        if (self2.baseRate + self2.extraLevel >= 100) {
                            self2.extraLevel = 100 - self2.baseRate;
                        }
                    }
                    if (GameHost.keyFire || GameHost.keySelect) {
                        GameHost.clearKeyStates();
                        // Weapons are refused once their item level reaches 70. The checks run in order:
                        // cap, then gold, then crystals. The first check that fails sets the
                        // result code, with no charge.
                        if (self2.weaponList[self2.selIndex + self2.scrollOffset].level >= 70) {
                            self2.resultCode = 4;
                            self2.extraLevel = 0;
                            self2.subState = 2;
                            return;
                        } else if (self2.gameContext.gameState.gold < calcCost(self2.weaponList[self2.selIndex + self2.scrollOffset].baseCost, self2.weaponList[self2.selIndex + self2.scrollOffset].enhanceLevel) + 100 * self2.extraLevel) {
                            self2.resultCode = 2;
                            self2.extraLevel = 0;
                            self2.subState = 2;
                            return;
                        } else if (self2.gameContext.gameState.bloodCrystals <= 0) {
                            self2.resultCode = 3;
                            self2.extraLevel = 0;
                            self2.subState = 2;
                            return;
                        } else {
                            // Gold and one crystal are spent before the roll, so a failed roll
                            // still costs both.
                            self2.gameContext.gameState.gold -= calcCost(self2.weaponList[self2.selIndex + self2.scrollOffset].baseCost, self2.weaponList[self2.selIndex + self2.scrollOffset].enhanceLevel) + 100 * self2.extraLevel;
                            self2.gameContext.gameState.bloodCrystals--;
                            // GfxUtil.chance decides the roll from the combined rate out of 100.
                            if (!GfxUtil.chance(self2.baseRate + self2.extraLevel, 100)) {
                                self2.resultCode = 1;
                                self2.subState = 2;
                                return;
                            }
                            Database itemStore = self2.gameContext.gameState.database;
                            // The database upgrade uses the item's id and its current enhance
                            // level.
                            int indexToUpgrade = self2.weaponList[self2.selIndex + self2.scrollOffset].id;
                            int level = self2.weaponList[self2.selIndex + self2.scrollOffset].enhanceLevel;
                            itemStore.upgradeEquip(indexToUpgrade, level);
                            self2.subState = 2;
                            self2.resultCode = 0;
                        }
                    }
                } else if (self2.subState == 2 && (GameHost.keyFire || GameHost.keySelect)) {
                    // Dismissing the popup resets the selection and reloads weaponList from the
                    // database, so the list and its enhance levels are read again.
                    GameHost.clearKeyStates();
                    self2.subState = 0;
                    self2.resultCode = 0;
                    self2.extraLevel = 0;
                    self2.selIndex = 0;
                    self2.scrollOffset = 0;
                    self2.loadWeapons();
                    self2.menuCursor = 0;
                    self2.focusRow = 0;
                }
                return;
            case 2:
                EnhanceScreen self3 = this;
                // Equipment flow, with the same stages as the weapon flow.
                if (this.subState != 0) {
                    if (self3.subState == 1) {
                        if (GameHost.keyBack) {
                            GameHost.clearKeyStates();
                            self3.subState = 0;
                        }
                        if (GameHost.keyUp) {
                            GameHost.clearKeyStates();
                            self3.extraLevel--;
                            if (self3.extraLevel <= 0) {
                                self3.extraLevel = 0;
                            }
                        }
                        if (GameHost.keyDown) {
                            GameHost.clearKeyStates();
                            self3.extraLevel++;
                            if (self3.baseRate + self3.extraLevel >= 100) {
                                self3.extraLevel = 100 - self3.baseRate;
                            }
                        }
                        // Without fire, only the arrow and back keys act in this frame.
                        if (!GameHost.keyFire && !GameHost.keySelect) {
                            return;
                        }
                        GameHost.clearKeyStates();
                        // Equipment may be enhanced while its enhance level is below its item level / 10.
                        // For example, item level 70 allows enhance levels up to 6 to be enhanced.
                        if (self3.equipList[self3.selIndex + self3.scrollOffset].enhanceLevel < self3.equipList[self3.selIndex + self3.scrollOffset].level / 10) {
                            // The gold check comes after the level check and before the crystal
                            // check. Unlike the weapon flow, a failed check leaves extraLevel as
                            // it is until the popup is dismissed.
                            if (self3.gameContext.gameState.gold >= calcCost(self3.equipList[self3.selIndex + self3.scrollOffset].baseCost, self3.equipList[self3.selIndex + self3.scrollOffset].enhanceLevel) + 100 * self3.extraLevel) {
                                if (self3.gameContext.gameState.bloodCrystals > 0) {
                                    self3.gameContext.gameState.gold -= calcCost(self3.equipList[self3.selIndex + self3.scrollOffset].baseCost, self3.equipList[self3.selIndex + self3.scrollOffset].enhanceLevel) + 100 * self3.extraLevel;
                                    self3.gameContext.gameState.bloodCrystals--;
                                    // As in the weapon flow, the charge happens before the roll.
                                    if (GfxUtil.chance(self3.baseRate + self3.extraLevel, 100)) {
                                        Database itemStore2 = self3.gameContext.gameState.database;
                                        int indexToUpgrade2 = self3.equipList[self3.selIndex + self3.scrollOffset].id;
                                        int equipLevel = self3.equipList[self3.selIndex + self3.scrollOffset].enhanceLevel;
                                        itemStore2.upgradeEquip(indexToUpgrade2, equipLevel);
                                        self3.resultCode = 0;
                                        self3.subState = 2;
                                        return;
                                    }
                                    self3.resultCode = 1;
                                    self3.subState = 2;
                                    return;
                                }
                                self3.resultCode = 3;
                                self3.subState = 2;
                                return;
                            }
                            self3.resultCode = 2;
                            self3.subState = 2;
                            return;
                        }
                        self3.resultCode = 4;
                        self3.subState = 2;
                        return;
                    } else if (self3.subState == 2 && (GameHost.keyFire || GameHost.keySelect)) {
                        GameHost.clearKeyStates();
                        self3.subState = 0;
                        self3.resultCode = 0;
                        self3.extraLevel = 0;
                        // loadEquipments runs before selIndex and scrollOffset are reset, so it
                        // wraps the description at the index left from before the popup.
                        self3.loadEquipments();
                        self3.selIndex = 0;
                        self3.scrollOffset = 0;
                        self3.menuCursor = 0;
                        self3.focusRow = 0;
                        return;
                    } else {
                        return;
                    }
                } else {
                    if (self3.equipList != null) {
                        // The list keys and the back key behave exactly as in the weapon list.
                        if (GameHost.keyFire || GameHost.keySelect) {
                            GameHost.clearKeyStates();
                            self3.subState = 1;
                            self3.baseRate = getBaseRate(self3.equipList[self3.selIndex + self3.scrollOffset].enhanceLevel);
                        }
                        if (GameHost.keyUp) {
                            GameHost.clearKeyStates();
                            if (self3.selIndex == 0) {
                                if (self3.scrollOffset == 0) {
                                    self3.selIndex = 0;
                                } else {
                                    self3.scrollOffset--;
                                }
                            } else {
                                self3.selIndex--;
                            }
                            self3.textIndex = 0;
                            self3.textOffset = 0;
                            self3.tickCount = 0;
                            self3.descLines = GfxUtil.wrapText(self3.equipList[self3.selIndex + self3.scrollOffset].description, 100);
                            self3.focusRow = self3.selIndex;
                        }
                        if (GameHost.keyDown) {
                            GameHost.clearKeyStates();
                            int visibleRows = self3.equipList.length > 4 ? 4 : self3.equipList.length;
                            if (self3.selIndex >= visibleRows - 1) {
                                self3.selIndex = visibleRows - 1;
                                if (self3.selIndex + self3.scrollOffset < self3.equipList.length - 1) {
                                    self3.scrollOffset++;
                                }
                            } else {
                                self3.selIndex++;
                            }
                            self3.textIndex = 0;
                            self3.textOffset = 0;
                            self3.tickCount = 0;
                            self3.descLines = GfxUtil.wrapText(self3.equipList[self3.selIndex + self3.scrollOffset].description, 100);
                            self3.focusRow = self3.selIndex;
                        }
                    }
                    if (GameHost.keyBack) {
                        GameHost.clearKeyStates();
                        self3.selIndex = 0;
                        self3.scrollOffset = 0;
                        self3.screenState = 0;
                        return;
                    }
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Rebuilds weaponList from category 0. database.entries is read right after loadCategory, and
     * each row's values 0 to 2 build one Equipment. The ticker then restarts on the selected
     * item's description.
     */
    private void loadWeapons() {
        try {
            this.gameContext.gameState.database.loadCategory(0);
            // The list is cleared first, so if entries is null it stays null and the paint and
            // update branches skip the list.
            this.weaponList = null;
            if (this.gameContext.gameState.database.entries != null) {
                this.weaponList = new Equipment[this.gameContext.gameState.database.entries.length];
                for (int i = 0; i < this.gameContext.gameState.database.entries.length; i++) {
                    this.weaponList[i] = new Equipment(this.gameContext.gameState.database.entries[i][0], this.gameContext.gameState.database.entries[i][1], this.gameContext.gameState.database.entries[i][2]);
                }
                this.descLines = null;
                this.textIndex = 0;
                this.textOffset = 0;
                this.tickCount = 0;
                // Needs at least one entry, and selIndex + scrollOffset must be inside the new
                // list.
                this.descLines = GfxUtil.wrapText(this.weaponList[this.selIndex + this.scrollOffset].description, 100);
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("创建所有武器出错").append(e).toString());
        }
    }

    /**
     * Same rebuild as loadWeapons, for category 4 into equipList.
     */
    private void loadEquipments() {
        try {
            this.gameContext.gameState.database.loadCategory(4);
            this.equipList = null;
            if (this.gameContext.gameState.database.entries != null) {
                this.equipList = new Equipment[this.gameContext.gameState.database.entries.length];
                for (int i = 0; i < this.gameContext.gameState.database.entries.length; i++) {
                    this.equipList[i] = new Equipment(this.gameContext.gameState.database.entries[i][0], this.gameContext.gameState.database.entries[i][1], this.gameContext.gameState.database.entries[i][2]);
                }
                this.descLines = null;
                this.textIndex = 0;
                this.textOffset = 0;
                this.tickCount = 0;
                this.descLines = GfxUtil.wrapText(this.equipList[this.selIndex + this.scrollOffset].description, 100);
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("创建所有装备出错").append(e).toString());
        }
    }

    // base success rate in percent for the given enhancement level
    private static int getBaseRate(int level) {
        int rate = 0;
        if (level <= 4) {
            rate = 40;
        } else if (level == 5) {
            rate = 80;
        } else if (level == 6) {
            rate = 70;
        } else if (level == 7) {
            rate = 60;
        }
        return rate;
    }

    /**
     * Drops the item lists, the frame pieces and the icon strip, then requests garbage collection.
     * paint and update read these fields, so call this only once the screen is no longer used.
     */
    public final void releaseResources() {
        this.weaponList = null;
        this.equipList = null;
        this.panelImages = null;
        this.itemIcons = null;
        this.descLines = null;
        System.gc();
    }
}
