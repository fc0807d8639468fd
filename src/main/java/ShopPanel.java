/*
 * Runs an in-game shop as a four-state screen: a two-button welcome menu, a scrolling list of the
 * shop's goods, a quantity dialog, and a purchase-result popup. update() reads the GameHost key
 * flags and moves between states, changing the selection, quantity and the player's gold and
 * inventory in host.gameState. paint() draws whichever state is current, and it also advances the
 * timed animations (the scrolling description text and the growing result box), so it changes
 * fields as well as drawing. The shop's kind picks which table both methods read: items when kind
 * is 0, equips otherwise.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopPanel {
   /**
    * Index of the goods group being browsed; it selects a row of shop.items or shop.equips and an
    * entry of shop.categories, and left and right wrap it around.
    */
   private int category = 0;
   /**
    * Row of the highlighted entry inside the visible window of at most four rows; the entry
    * actually chosen is cursor + scroll.
    */
   private int cursor = 0;
   /**
    * Index of the first entry shown in the list window; it grows when the cursor is held on the
    * last visible row and there are more entries below.
    */
   private int scroll = 0;
   /**
    * Number of units in the quantity dialog; it starts at 1 and is kept between 1 and 99 minus the
    * count the player already owns.
    */
   private int quantity = 1;
   /**
    * Frame counter shared by two animations: in state 1 it times the description scroll, and in
    * state 3 it is the growing width of the result box, capped at 136.
    */
   private int ticks = 0;
   /**
    * Visible row that paint fills with the highlight colour; update sets it to cursor after each
    * move, and it also feeds the scroll thumb position.
    */
   private int highlight = 0;
   /**
    * Selected welcome-menu button, clamped to 0 and 1; 0 opens the list and 1 leaves the shop.
    */
   private int menuIndex = 0;
   /**
    * Description of the selected entry, wrapped to a width of 100 by GfxUtil.wrapText; paint shows
    * two consecutive lines of it.
    */
   private String[] descLines = null;
   /**
    * Geometry of the list panel in screen pixels; paint derives the outer frame, title bar and
    * gold line from these four values.
    */
   private int panelX = 40;
   private int panelY = 80;
   private int panelWidth = 160;
   private int panelHeight = 152;
   /**
    * descLine is the description line at the top of the text window, and descOffset is how many
    * pixels it has scrolled up, from 0 down to -21.
    */
   private int descLine = 0;
   private int descOffset = 0;
   /**
    * Only the length of this array is used; the button labels are drawn from the menuTextImage
    * sprite sheet, one 13-pixel row per entry.
    */
   private static final String[] MENU_ITEMS = new String[]{"购买商品", "退出商店"};
   private Image[] frameImages = null;
   private Image iconImage = null;
   private ShopData shop = null;
   private GameHost host = null;
   // 0 = main menu, 1 = item list, 2 = quantity dialog, 3 = purchase result
   private int state = 0;
   // 0 = purchase done, 1 = not enough money
   private int result = 0;
   private Image welcomeImage;
   private Image menuTextImage;
   private Image backImage;
   private Image[] buttonImages;
   private Image scrollThumb;
   private Image iconFrame;

   /**
    * Builds the shop data from shopId, wraps the description of entry 0 in category 0 so the list
    * can draw text as soon as it opens, and loads the menu, button, scroll-thumb and icon-frame
    * images.
    */
   ShopPanel(GameHost host, Image[] frameImages, Image iconImage, int shopId) {
      this.host = host;
      this.frameImages = frameImages;
      this.iconImage = iconImage;
      this.shop = new ShopData(shopId);
      // Category 0 of the chosen table must hold at least one entry, because its first description
      // is read here without a length check.
      if (this.shop.kind == 0) {
         this.descLines = GfxUtil.wrapText(this.shop.items[0][0].description, 100);
      } else {
         this.descLines = GfxUtil.wrapText(this.shop.equips[0][0].description, 100);
      }

      this.descLine = 0;
      this.descOffset = 0;
      this.ticks = 0;
      this.highlight = 0;
      this.welcomeImage = GfxUtil.loadImage("/ui/welcome.png");
      this.menuTextImage = GfxUtil.loadImage("/ui/shoptxt.png");
      this.backImage = GfxUtil.loadImage("/ui/shopback.png");
      this.buttonImages = new Image[2];

      // Loads /ui/a0.png and /ui/a1.png; paint uses index 0 for an unselected menu button and
      // index 1 for the selected one.
      for(int i = 0; i < this.buttonImages.length; ++i) {
         this.buttonImages[i] = GfxUtil.loadImage(new StringBuffer().append("/ui/a").append(i).append(".png").toString());
      }

      this.scrollThumb = GfxUtil.loadImage("/ui/scrolltile.png");
      this.iconFrame = GfxUtil.loadImage("/ui/iconk.png");
   }

   /**
    * Draws one list row: a highlight bar when row equals highlight, the icon inside its frame, the
    * name, and the price in white; the x parameter is not read, so every row is placed at the
    * fixed x positions below.
    */
   private void drawRow(Graphics graphics, int x, int y, int row, String name, Image icons, int iconIndex, String price) {
      GfxUtil.resetClip(graphics);
      if (this.highlight == row) {
         graphics.setColor(15781951);
         graphics.fillRect(50, y - 1, 135, 21);
      }

      graphics.drawImage(this.iconFrame, 55, y, 20);
      // The icon strip is moved left by iconIndex * 15 pixels and clipped to a 15 by 15 window, so
      // only that cell shows; for example, iconIndex 7 draws the strip at x 57 - 105 = -48.
      graphics.setClip(57, y + 2, 15, 15);
      graphics.drawImage(icons, 57 - iconIndex * 15, y + 2, 0);
      GfxUtil.resetClip(graphics);
      graphics.setColor(0);
      // Centres the text inside the 19-pixel row: with a 15-pixel font the baseline box starts at
      // y + 2.
      graphics.drawString(name, 80, y + (19 - GameHost.font.getHeight()) / 2, 20);
      if (price != null) {
         GfxUtil.resetClip(graphics);
         graphics.setColor(16777215);
         graphics.drawString(new StringBuffer().append("").append(price).toString(), 150, y + (19 - GameHost.font.getHeight()) / 2, 20);
         // Opens the clip to the whole 240 by 320 screen, so later drawing is not limited to the
         // row.
         graphics.setClip(0, 0, 240, 320);
      }

   }

   /**
    * Anchor values follow MIDP Graphics: 20 is TOP|LEFT, 17 is TOP|HCENTER, 24 is TOP|RIGHT, 36 is
    * BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
    */
   public final void paint(Graphics graphics) {
      if (this.state == 0) {
         int count = MENU_ITEMS.length;
         int selected = this.menuIndex;
         // With two menu entries the panel is 25 * 4 = 100 pixels high and centred on y 160, so it
         // starts at 110, top is 120, and the buttons land at y 147 and 172.
         int height = 25 * (count + 2);
         int top = 160 - height / 2 + 10;
         GfxUtil.drawPanel(graphics, this.frameImages, 54, 160 - height / 2, 132, height, 16574399);
         graphics.drawImage(this.backImage, 54, 160 - height / 2, 20);
         graphics.drawImage(this.welcomeImage, 120, 160 - height / 2 + 7, 17);

         for(int i = 0; i < count; ++i) {
            if (selected != i) {
               graphics.drawImage(this.buttonImages[0], 120, top + 25 + i * 25 + 2, 17);
               // The text sheet holds both looks side by side: column x 0 is the normal label and
               // x 49 the selected one, and row i * 13 picks the label.
               GfxUtil.drawAnchored(graphics, this.menuTextImage, 120, top + 25 + i * 25 + 5, 0, i * 13, 49, 13, 17);
            } else {
               graphics.drawImage(this.buttonImages[1], 120, top + 25 + i * 25 + 2, 17);
               GfxUtil.drawAnchored(graphics, this.menuTextImage, 120, top + 25 + i * 25 + 5, 49, i * 13, 49, 13, 17);
            }
         }

      } else {
         // States 1 to 3 all draw the list screen first; the dialog and the result popup are then
         // painted on top of it.
         GfxUtil.drawPanel(graphics, this.frameImages, this.panelX - 10, this.panelY - 35, this.panelWidth + 20, this.panelHeight + 60, 9275017);
         int titleY = this.panelY - 25;
         int titleWidth = this.panelWidth;
         GfxUtil.resetClip(graphics);
         // Integer division, so the title bar is covered only by whole tiles and any remainder of
         // panelWidth is left bare.
         int tileCount = titleWidth / this.frameImages[4].getWidth();

         int i;
         for(i = 0; i < tileCount; ++i) {
            graphics.drawImage(this.frameImages[4], this.panelX + this.frameImages[4].getWidth() * i, titleY, 0);
         }

         graphics.drawImage(this.frameImages[3], this.panelX, titleY + 3, 0);
         GfxUtil.drawImageTransformed(graphics, this.frameImages[3], (byte)2, this.panelX + titleWidth - this.frameImages[3].getWidth(), titleY + 3);
         GfxUtil.resetClip(graphics);
         GfxUtil.drawShadowText(graphics, "商店", 120, this.panelY - 25 + 2, 7546642, 16777215, 17);
         graphics.drawImage(this.frameImages[6], this.panelX - 10 + 5, this.panelY - 35 + this.panelHeight + 60 - 2, 36);
         graphics.drawImage(this.frameImages[7], this.panelX - 10 + 5 + this.panelWidth + 15, this.panelY - 35 + this.panelHeight + 60 - 2, 40);
         graphics.drawImage(this.frameImages[8], this.panelX - 10 + 5 + this.frameImages[6].getWidth(), this.panelY - 35 + this.panelHeight + 60 - 8, 36);
         graphics.setColor(15527137);
         // Shows the player's current gold on the bottom edge of the frame, so a purchase is
         // visible on the next paint.
         graphics.drawString(new StringBuffer().append("").append(this.host.gameState.gold).toString(), this.panelX - 10 + 5 + this.frameImages[6].getWidth() + 15, this.panelY - 35 + this.panelHeight + 60 - 4, 36);
         graphics.setColor(0);
         graphics.drawLine(this.panelX, this.panelY - 3, this.panelX + this.panelWidth, this.panelY - 3);
         GfxUtil.drawBox(graphics, this.panelX, this.panelY, this.panelWidth, this.panelHeight, 11108158, 11108158, 0, 0);
         this.drawDescriptionFrame(graphics, 42, 190, 156, 40, 16639936);
         graphics.setColor(6373431);
         graphics.fillRect(185, 94, 8, 85);
         graphics.setColor(7360533);
         graphics.drawRect(185, 94, 8, 85);
         // frameImages[5] holds two arrows stacked vertically; the top half is drawn above the
         // scroll track at y 94 and the bottom half below it at y 179.
         GfxUtil.drawAnchored(graphics, this.frameImages[5], 185, 94, 0, 0, this.frameImages[5].getWidth(), this.frameImages[5].getHeight() >> 1, 36);
         GfxUtil.drawAnchored(graphics, this.frameImages[5], 185, 179, 0, this.frameImages[5].getHeight() >> 1, this.frameImages[5].getWidth(), this.frameImages[5].getHeight() >> 1, 20);
         int iconIndex;
         // Items choose their icon from iconType (1 gives cell 14, 2 gives 15, 6 gives 13, any
         // other value gives 7), while equips use iconBase + iconOffset.
         if (this.shop.kind == 0) {
            // At most four rows are drawn, 22 pixels apart from y 95, and each reads entry scroll
            // + i.
            for(i = 0; i < 4 && i < this.shop.items[this.category].length; ++i) {
               if (this.shop.items[this.category][this.scroll + i].iconType == 1) {
                  iconIndex = 14;
               } else if (this.shop.items[this.category][this.scroll + i].iconType == 2) {
                  iconIndex = 15;
               } else if (this.shop.items[this.category][this.scroll + i].iconType == 6) {
                  iconIndex = 13;
               } else {
                  iconIndex = 7;
               }

               this.drawRow(graphics, 55, 95 + i * 22, i, this.shop.items[this.category][this.scroll + i].name, this.iconImage, iconIndex, new StringBuffer().append("").append(this.shop.items[this.category][this.scroll + i].price).toString());
            }
         } else {
            for(i = 0; i < 4 && i < this.shop.equips[this.category].length; ++i) {
               this.drawRow(graphics, 55, 95 + i * 22, i, this.shop.equips[this.category][this.scroll + i].name, this.iconImage, this.shop.equips[this.category][this.scroll + i].iconBase + this.shop.equips[this.category][this.scroll + i].iconOffset, new StringBuffer().append("").append(this.shop.equips[this.category][this.scroll + i].price).toString());
            }
         }

         // The text window is 20 pixels high from y 202; the current line and the next one are
         // drawn 20 pixels apart and moved up by descOffset, so one line slides out as the next
         // slides in.
         graphics.setClip(34, 202, this.panelWidth + 5, 20);
         graphics.setColor(0);
         graphics.drawString(this.descLines[this.descLine], 120, 202 + this.descOffset, 17);
         if (this.descLine < this.descLines.length - 1) {
            graphics.drawString(this.descLines[this.descLine + 1], 120, 222 + this.descOffset, 17);
         } else if (this.descLine == this.descLines.length - 1) {
            graphics.drawString(this.descLines[0], 120, 222 + this.descOffset, 17);
         }

         GfxUtil.resetClip(graphics);
         if (this.shop.kind == 0) {
            // The thumb moves along the 85-pixel track in proportion to the selected index; for
            // example with 5 entries, a 13-pixel thumb and index 4, it sits at 94 + 4 * 72 / 4 =
            // 166.
            graphics.drawImage(this.scrollThumb, 185, 94 + (this.highlight + this.scroll) * (85 - this.scrollThumb.getHeight()) / (this.shop.items[this.category].length - 1), 20);
         } else {
            graphics.drawImage(this.scrollThumb, 185, 94 + (this.highlight + this.scroll) * (85 - this.scrollThumb.getHeight()) / (this.shop.equips[this.category].length - 1), 20);
         }

         // scroll the description text one line at a time
         if (this.state == 1) {
            ++this.ticks;
            // The text holds still for 20 frames, then rises one pixel per paint; after 21 pixels
            // the next line takes the top and the counter starts again.
            if (this.ticks > 20) {
               --this.descOffset;
               if (this.descOffset < -20) {
                  ++this.descLine;
                  this.ticks = 0;
                  this.descOffset = 0;
                  if (this.descLine > this.descLines.length - 1) {
                     this.descLine = 0;
                  }
               }
            }
         }

         GfxUtil.resetClip(graphics);
         // The quantity dialog is also drawn under the result popup, so the goods and total stay
         // visible behind the message.
         if (this.state == 2 || this.state == 3) {
            GfxUtil.resetClip(graphics);
            GfxUtil.drawPanel(graphics, this.frameImages, 60, 93, 120, 125, 16574399);
            int total;
            String text;
            if (this.shop.kind == 0) {
               GfxUtil.drawBox(graphics, 70, 110, 100, 27, 6570795, 6570795, 16564298, 10375424);
               text = this.shop.items[this.category][this.cursor + this.scroll].name;
               GfxUtil.drawShadowText(graphics, text, 120, 113, 7546642, 16777215, 17);
               GfxUtil.drawBox(graphics, 70, 137, 100, 27, 6570795, 6570795, 16564298, 10375424);
               // Shows the quantity over the most that can still be bought: 99 minus the count
               // already in the inventory, so owning 95 shows 1/4.
               text = new StringBuffer().append("").append(this.quantity).append("/").append(99 - this.getLimit(this.category, this.cursor + this.scroll)).toString();
               GfxUtil.drawShadowText(graphics, text, 117, 140, 7546642, 16777215, 24);
               // The upper arrow is drawn only when the quantity can still go down; the lower
               // arrow is always drawn.
               if (this.quantity > 1) {
                  GfxUtil.drawAnchored(graphics, this.frameImages[5], 77, 143, 0, 0, this.frameImages[5].getWidth(), this.frameImages[5].getHeight() >> 1, 20);
               }

               GfxUtil.drawAnchored(graphics, this.frameImages[5], 120, 143, 0, this.frameImages[5].getHeight() >> 1, this.frameImages[5].getWidth(), this.frameImages[5].getHeight() >> 1, 20);
               GfxUtil.drawBox(graphics, 120 + 10, 140, 35, 20, 15527137, 6570795, 16564298, 10375424);
               GfxUtil.drawShadowText(graphics, new StringBuffer().append("").append(this.shop.items[this.category][this.cursor + this.scroll].price).toString(), 160, 142, 7546642, 16777215, 24);
               GfxUtil.drawBox(graphics, 70, 164, 100, 27, 6570795, 6570795, 16564298, 10375424);
               text = "总价：";
               GfxUtil.drawShadowText(graphics, text, 77, 167, 7546642, 16777215, 20);
               // The total is recomputed on each paint from the unit price and quantity, the same
               // product that update checks against gold.
               total = this.shop.items[this.category][this.cursor + this.scroll].price * this.quantity;
               text = new StringBuffer().append("").append(total).toString();
               GfxUtil.drawShadowText(graphics, text, 165, 167, 7546642, 16777215, 24);
               text = "确定";
               GfxUtil.drawShadowText(graphics, text, 70, 195, 7546642, 16777215, 20);
               text = "取消";
               GfxUtil.drawShadowText(graphics, text, 170, 195, 7546642, 16777215, 24);
            } else {
               GfxUtil.drawBox(graphics, 70, 110, 100, 27, 6570795, 6570795, 16564298, 10375424);
               text = this.shop.equips[this.category][this.cursor + this.scroll].name;
               GfxUtil.drawShadowText(graphics, text, 120, 113, 7546642, 16777215, 17);
               GfxUtil.drawBox(graphics, 70, 137, 100, 27, 6570795, 6570795, 16564298, 10375424);
               text = new StringBuffer().append("").append(this.quantity).append("/").append(99 - this.getOwnedCount(this.category, this.cursor + this.scroll)).toString();
               GfxUtil.drawShadowText(graphics, text, 117, 140, 7546642, 16777215, 24);
               if (this.quantity > 1) {
                  GfxUtil.drawAnchored(graphics, this.frameImages[5], 77, 143, 0, 0, this.frameImages[5].getWidth(), this.frameImages[5].getHeight() >> 1, 20);
               }

               GfxUtil.drawAnchored(graphics, this.frameImages[5], 120, 143, 0, this.frameImages[5].getHeight() >> 1, this.frameImages[5].getWidth(), this.frameImages[5].getHeight() >> 1, 20);
               GfxUtil.drawBox(graphics, 120 + 10, 140, 35, 20, 15527137, 6570795, 16564298, 10375424);
               GfxUtil.drawShadowText(graphics, new StringBuffer().append("").append(this.shop.equips[this.category][this.cursor + this.scroll].price).toString(), 160, 142, 7546642, 16777215, 24);
               GfxUtil.drawBox(graphics, 70, 164, 100, 27, 6570795, 6570795, 16564298, 10375424);
               text = "总价：";
               GfxUtil.drawShadowText(graphics, text, 77, 167, 7546642, 16777215, 20);
               total = this.shop.equips[this.category][this.cursor + this.scroll].price * this.quantity;
               text = new StringBuffer().append("").append(total).toString();
               GfxUtil.drawShadowText(graphics, text, 165, 167, 7546642, 16777215, 24);
               text = "确定";
               GfxUtil.drawShadowText(graphics, text, 70, 195, 7546642, 16777215, 20);
               text = "取消";
               GfxUtil.drawShadowText(graphics, text, 170, 195, 7546642, 16777215, 24);
            }
         }

         if (this.state == 3) {
            int boxWidth;
            switch(this.result) {
            case 0:
               // The box widens by 10 each paint until ticks reaches 136; ticks is not reset when
               // this state starts, so it grows from wherever the description timer stopped.
               if (this.ticks >= 136) {
                  this.ticks = 136;
               } else {
                  this.ticks += 10;
               }

               // Width is ticks + 40, centred on x 120; at ticks 10 the box is 50 wide from x 95,
               // and at most it is 176 wide.
               boxWidth = this.ticks + 10 + 30;
               GfxUtil.drawPanel(graphics, this.frameImages, 120 - boxWidth / 2, 155 - 10, boxWidth, 30, 16639936);
               graphics.setColor(0);
               graphics.drawString("购买成功", 120, 155 - 2, 17);
               break;
            case 1:
               if (this.ticks >= 136) {
                  this.ticks = 136;
               } else {
                  this.ticks += 10;
               }

               boxWidth = this.ticks + 10 + 30;
               GfxUtil.drawPanel(graphics, this.frameImages, 120 - boxWidth / 2, 155 - 10, boxWidth, 30, 16639936);
               graphics.setColor(0);
               String message = "金钱不足";
               graphics.drawString(message, 120, 155 - 5, 17);
               break;
            default:
               break;
            }
         }

      }
   }

   // The parameters are not used; the frame is drawn at a fixed position.
   private void drawDescriptionFrame(Graphics graphics, int x, int y, int width, int height, int color) {
      // Fills the inside of the description box, then draws the edges from frame tiles: the top
      // edge every 10 pixels, the bottom edge every 16, the two sides, and the four corners.
      graphics.setColor(16639936);
      graphics.fillRect(44, 192, 152, 36);

      int i;
      for(i = 1; i < 15; ++i) {
         graphics.drawImage(this.frameImages[11], 42 + i * 10, 190, 0);
      }

      for(i = 1; i < 9; ++i) {
         GfxUtil.drawImageTransformed(graphics, this.frameImages[1], (byte)1, 42 + i * 16, 214);
      }

      // This loop runs once, drawing the left and right side pieces a single time.
      for(i = 1; i < 2; ++i) {
         graphics.drawImage(this.frameImages[2], 42, 206, 20);
         GfxUtil.drawImageTransformed(graphics, this.frameImages[2], (byte)2, 182, 206);
      }

      graphics.drawImage(this.frameImages[10], 42, 190, 20);
      GfxUtil.drawImageTransformed(graphics, this.frameImages[10], (byte)2, 174, 190);
      GfxUtil.drawImageTransformed(graphics, this.frameImages[0], (byte)1, 42, 214);
      GfxUtil.drawImageTransformed(graphics, this.frameImages[0], (byte)3, 182, 214);
   }

   /**
    * Looks up how many of an equip the player owns, matching both id and enhanceLevel; returns 0
    * when the inventory has no equips or no match, and stops at the first match.
    */
   private int getOwnedCount(int list, int index) {
      int typeId = this.shop.equips[list][index].id;
      int subId = this.shop.equips[list][index].enhanceLevel;
      int count = 0;
      if (this.host.gameState.database.equips != null) {
         for(int i = 0; i < this.host.gameState.database.equips.length; ++i) {
            if (this.host.gameState.database.equips[i].id == typeId && this.host.gameState.database.equips[i].enhanceLevel == subId) {
               count = this.host.gameState.database.equips[i].count;
               break;
            }
         }
      }

      return count;
   }

   /**
    * Returns the owned count of an item by id alone, or 0 when the inventory has no items or no
    * match; the result caps the quantity at 99 minus this count.
    */
   private int getLimit(int list, int index) {
      int id = this.shop.items[list][index].id;
      int count = 0;
      if (this.host.gameState.database.items != null) {
         for(int i = 0; i < this.host.gameState.database.items.length; ++i) {
            if (this.host.gameState.database.items[i].id == id) {
               count = this.host.gameState.database.items[i].count;
               break;
            }
         }
      }

      return count;
   }

   /** Shows the first entry of the current category from its first description line. */
   private void describeFirstItem() {
      // Restarting the timer and offset makes the new text begin still, at its first line, rather
      // than partway through a slide.
      this.descLine = this.descOffset = this.ticks = 0;
      if (this.shop.kind == 0) {
         this.descLines = GfxUtil.wrapText(this.shop.items[this.category][0].description, 100);
      } else {
         this.descLines = GfxUtil.wrapText(this.shop.equips[this.category][0].description, 100);
      }
   }

   /**
    * Handles at most one state per call; each branch clears the key flags before acting, and paint
    * draws the state chosen here.
    */
   public final void update() {
      switch(this.state) {
      case 0:
         if (GameHost.keyUp) {
            GameHost.clearKeyStates();
            --this.menuIndex;
            // Clamped rather than wrapped, so pressing up on the first button keeps it selected.
            if (this.menuIndex <= 0) {
               this.menuIndex = 0;
            }
         }

         if (GameHost.keyDown) {
            GameHost.clearKeyStates();
            ++this.menuIndex;
            if (this.menuIndex >= MENU_ITEMS.length - 1) {
               this.menuIndex = MENU_ITEMS.length - 1;
            }
         }

         if (GameHost.keyBack) {
            GameHost.clearKeyStates();
            // Leaving the shop resets the selection so the next visit starts at the top. loadCountX
            // 1 hands control back to the host.
            this.category = this.cursor = this.scroll = 0;
            this.quantity = 1;
            // Leaving by back resets the list state but not the menu button, so the next visit
            // opens with the same menu choice.
            GameHost.loadCountX = 1;
         }

         if (GameHost.keyFire || GameHost.keySelect) {
            GameHost.clearKeyStates();
            // Opening the list starts at the top of the current category and rewraps that entry's
            // description, since the text from the last visit may belong to another entry.
            if (this.menuIndex == 0) {
               this.state = 1;
               this.cursor = this.scroll = this.highlight = 0;
               this.quantity = 1;
               this.describeFirstItem();
            } else if (this.menuIndex == 1) {
               this.cursor = this.scroll = 0;
               this.quantity = 1;
               GameHost.loadCountX = 1;
            }
         }
         break;
      case 1:
         if (GameHost.keyFire || GameHost.keySelect) {
            GameHost.clearKeyStates();
            int kind = this.shop.kind;
            // Every dialog opens at quantity 1, whatever was chosen the last time.
            this.quantity = 1;
            this.state = 2;
         }

         if (GameHost.keyUp) {
            GameHost.clearKeyStates();
            // Moving up from the first visible row scrolls the window back instead, and at entry 0
            // nothing changes; the description is rewrapped either way.
            if (this.cursor == 0) {
               if (this.scroll == 0) {
                  this.cursor = 0;
               } else {
                  --this.scroll;
               }
            } else {
               --this.cursor;
            }

            this.descLine = this.descOffset = this.ticks = 0;
            if (this.shop.kind == 0) {
               this.descLines = GfxUtil.wrapText(this.shop.items[this.category][this.cursor + this.scroll].description, 100);
            } else {
               this.descLines = GfxUtil.wrapText(this.shop.equips[this.category][this.cursor + this.scroll].description, 100);
            }

            this.highlight = this.cursor;
         }

         if (GameHost.keyDown) {
            GameHost.clearKeyStates();
            // Moving down stops the cursor on the last visible row and then scrolls; with 6
            // entries the cursor stays at 3 while scroll rises to 2, reaching entry 5.
            int visibleRows = this.shop.categories[this.category].length > 4 ? 4 : this.shop.categories[this.category].length;
            if (this.cursor >= visibleRows - 1) {
               this.cursor = visibleRows - 1;
               if (this.cursor + this.scroll < this.shop.categories[this.category].length - 1) {
                  ++this.scroll;
               }
            } else {
               ++this.cursor;
            }

            this.descLine = this.descOffset = this.ticks = 0;
            if (this.shop.kind == 0) {
               this.descLines = GfxUtil.wrapText(this.shop.items[this.category][this.cursor + this.scroll].description, 100);
            } else {
               this.descLines = GfxUtil.wrapText(this.shop.equips[this.category][this.cursor + this.scroll].description, 100);
            }

            this.highlight = this.cursor;
         }

         if (GameHost.keyLeft) {
            GameHost.clearKeyStates();
            // Changing category wraps at both ends and returns the selection to the first entry,
            // since the old index may not exist in the new category.
            --this.category;
            if (this.category < 0) {
               this.category = this.shop.categories.length - 1;
            }
            this.cursor = this.scroll = this.highlight = 0;
            this.describeFirstItem();
         }

         if (GameHost.keyRight) {
            GameHost.clearKeyStates();
            ++this.category;
            if (this.category > this.shop.categories.length - 1) {
               this.category = 0;
            }
            this.cursor = this.scroll = this.highlight = 0;
            this.describeFirstItem();
         }

         if (GameHost.keyBack) {
            GameHost.clearKeyStates();
            // Back from the list returns to the welcome menu and forgets the scroll position.
            this.cursor = this.scroll = 0;
            this.quantity = 1;
            this.state = 0;
         }
         break;
      case 2:
         if (GameHost.keyFire || GameHost.keySelect) {
            GameHost.clearKeyStates();
            if (this.shop.kind == 0) {
               // The purchase goes through only if gold covers price times quantity; for example 3
               // units at 30 cost 90, so gold 100 becomes 10, and the inventory gains 3.
               if (this.shop.items[this.category][this.cursor + this.scroll].price * this.quantity <= this.host.gameState.gold) {
                  this.host.gameState.database.addItem(this.shop.items[this.category][this.cursor + this.scroll].id, this.quantity);
                  this.host.gameState.gold -= this.shop.items[this.category][this.cursor + this.scroll].price * this.quantity;
                  this.result = 0;
               } else {
                  this.result = 1;
               }
            } else if (this.shop.equips[this.category][this.cursor + this.scroll].price * this.quantity <= this.host.gameState.gold) {
               this.host.gameState.database.addEquip(this.shop.equips[this.category][this.cursor + this.scroll].id, this.shop.equips[this.category][this.cursor + this.scroll].enhanceLevel, this.quantity);
               this.host.gameState.gold -= this.shop.equips[this.category][this.cursor + this.scroll].price * this.quantity;
               this.result = 0;
            } else {
               this.result = 1;
            }

            // Both outcomes move to the result popup; result tells paint which message to show.
            this.state = 3;
         }

         if (GameHost.keyUp) {
            GameHost.clearKeyStates();
            if (this.shop.kind == 0) {
               if (this.quantity > 1) {
                  --this.quantity;
               }
            } else if (this.quantity > 1) {
               --this.quantity;
            }
         }

         if (GameHost.keyDown) {
            GameHost.clearKeyStates();
            if (this.shop.kind == 0) {
               // Down raises the quantity by one while it stays below 99 minus the owned count;
               // when the player owns 98 or more it stays at 1.
               if (this.quantity < 99 - this.getLimit(this.category, this.cursor + this.scroll)) {
                  ++this.quantity;
               }
            } else if (this.quantity < 99 - this.getOwnedCount(this.category, this.cursor + this.scroll)) {
               ++this.quantity;
            }
         }

         if (GameHost.keyBack) {
            GameHost.clearKeyStates();
            // Back from the dialog returns to the list with the selection unchanged and buys
            // nothing.
            this.state = 1;
         }
         break;
      case 3:
         // Confirming the message returns to the list, so more can be bought without reopening the
         // shop.
         if (GameHost.keyFire || GameHost.keySelect) {
            GameHost.clearKeyStates();
            this.state = 1;
            if (this.result == 1) {
               this.result = 0;
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Drops the shared frame images, icons, text and shop data and asks the VM to collect; paint
    * and update read shop and descLines, so neither may be called after this.
    */
   public final void release() {
      this.frameImages = null;
      this.iconImage = null;
      this.descLines = null;
      this.shop = null;
      System.gc();
   }

   static {
      String[] labels = new String[]{"装备使用", "淘汰出售", "神兵鉴赏"};
   }
}
