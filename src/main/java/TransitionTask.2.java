/*
 * Draws one frame of a turn-based battle screen on a 240x320 Graphics by stacking layers in a
 * fixed order. The layers are background shake, decoration animations, full-screen flash fills,
 * target markers, every actor sorted by y, floating number and effect sprites, and a skill banner.
 * Last comes an overlay chosen by gameState, and within it by menuState or menuIndex, covering
 * command menus, skill lists, the shop, pet commands, dialog and notices. Painting changes state:
 * timers such as resultTimer, decorFrame, escapeTimer, animFrame, actionTimer, actionCounter and
 * animOffset are advanced and reset here, so each call moves every running effect one step.
 * Positions, sprite arrays, menu tables and state codes are read as set elsewhere and must be
 * consistent with the current state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TransitionTask {
   
   /**
    * Number of entries taken from enemies at the front of the depth-sorted draw list; enemies must
    * hold at least this many non-null actors because their y is read without a check.
    */
   private int unitCount = 0;
   /**
    * Number of entries taken from actors right after the enemies entries in the draw list; the
    * same non-null rule applies.
    */
   private int enemyCount = 0;
   /**
    * Index of the acting party member; it picks a row of heroPositions for the cursor and cross
    * markers and an entry of partyIds for menus and banner heads.
    */
   private int selectedIndex = 0;
   private int targetIndex = 0;
   /**
    * Index into basePositions where the single target marker or arrow is drawn when no
    * multi-target list is in use.
    */
   private int menuCursor = 0;
   /**
    * In list screens this is the highlighted row within the three visible rows (0 to 2); in
    * gameState 2, 14 and 15 it instead picks which sub-view is drawn.
    */
   private int menuIndex = 0;
   private int actionPhase = 0;
   private int activeIndex = 0;
   private int cursorIndex = 0;
   /**
    * First visible row of a list; menuIndex + scrollOffset is the index into the full item array.
    */
   private int scrollOffset = 0;
   /**
    * Sub-screen selector inside gameState 3 (skill list, target views, notices) and gameState 4
    * (shop list, quantity, result).
    */
   private int menuState = 0;
   /**
    * Target markers and arrows are drawn only while this is 0; values 1 to 5 enable the blink
    * overlay for three skill names.
    */
   private int battleMode = 0;
   private int subState = 0;
   private int gameTimer = 0;
   /**
    * Quantity being bought on the shop confirm screen; it multiplies the item price for the total
    * shown.
    */
   private int chargeLevel = 0;
   /**
    * Shop result code read on the shop result screen: 0, 1 and 2 each pick a message, and any
    * other value leaves the panel empty.
    */
   private byte battleState = (byte) 0;
   private int[][] actionQueue = null;
   private int bannerY = 0;
   private int[][] assignments = null;
   private int listLength = 0;
   /**
    * Number of valid leading entries in targetIndices; every loop over targets stops here.
    */
   private int targetCount;
   private int[] targetIndices = null;
   /**
    * While true, the skill banner sequence plays, driven by animFrame; it turns itself off after
    * 15 frames.
    */
   private boolean autoPlay = false;
   private int animFrame = 0;
   private int bannerIndex = 0;
   private String message = "";
   /**
    * While true, spriteSheet is stamped in all four corners; actionTimer ends it after six frames.
    */
   private boolean critFlag = false;
   private int actionTimer = 0;
   private Image spriteSheet = null;
   private boolean battleOver = false;
   private boolean autoTurn = false;
   /**
    * While true, the background jitters sideways; resultTimer counts the frames and ends the
    * shake.
    */
   private boolean shakeActive = false;
   private int resultTimer = 0;
   /**
    * While true, the battleOver and autoTurn fills flash instead of showing steadily; escapeTimer
    * ends the flash and clears all three flags.
    */
   private boolean attackPending = false;
   private int escapeTimer = 0;
   /**
    * Marquee offset shared by every scrolling description, so moving between lists continues from
    * the current offset.
    */
   private int animOffset = 0;
   /**
    * Top-level screen code for the final overlay switch; -1 matches no case, so only the shared
    * layers are drawn.
    */
   private int gameState = -1;
   private CommandText battle = null;
   private GameHost game = null;
   private Enemy[] enemyStats = null;
   private Actor[] enemies = null;
   private Actor[] petSprites = null;
   private Actor[] effectSprites = null;
   private Actor[] actors = null;
   private Vector effects = null;
   /**
    * Fixed pool of 100 slots, of which only the first projectileCount are added to the draw list.
    */
   private Actor[] projectiles = new Actor[100];
   private int projectileCount = 0;
   private Actor cursorSprite = null;
   private Actor crossSprite = null;
   private Actor arrowSprite = null;
   private Actor cursor = null;
   private ShopData battleUi = null;
   /**
    * heroPositions holds x,y pairs for party members and basePositions for the opposing side; both
    * are indexed by row with [0] as x and [1] as y.
    */
   private int[][] heroPositions = null;
   private int[][] basePositions = null;
   private int[] partyIds = null;
   private int[] optionIndices = null;
   private Image[] backgroundImages = null;
   private Image[] bat1Images = null;
   private Image[] bat2Images = null;
   private Actor bat2Unit = null;
   private Image[] panelImages = null;
   private Image bannerImage;
   private SpriteData bannerAnimation = null;
   private SpriteData buttonSprite = null;
   private Image[] headImages;
   private Image[] images;
   private boolean blackoutActive = false;
   private Font bannerFont;
   private String[] dialogLines = null;
   /**
    * Frame counter shared by the bat1Images and bat2Images animations; when both sets are present
    * it advances twice per paint.
    */
   private int decorFrame;
   private int actionCounter = 0;
   /**
    * blinkInterval and blinkLimit shape the blink overlay: with 3 and 9, counter values 0, 3, 6
    * and 9 are blacked out and every value above 9 stays black.
    */
   private int blinkInterval = 3;
   private int blinkLimit = 3 * 3;
   private Image[] slotIcons = null;
   private Image[] iconImages = null;
   private int loadIndex = 0;
   private int displayMode = 0;
   private String[] nameTexts = null;
   private String[] descTexts = null;
   private int animPhase = 0;
   private int[] iconWidths = { 56, 60, 55, 36 };
   private int actionFlag = 0;
   private boolean cancelled = false;
   /**
    * Two values passed to GameHost.drawColoredText with the first and second visible dialog lines.
    */
   private int[] damageOut = null;
   /**
    * Index of the first dialog line shown in gameState 16.
    */
   private int dialogLine;
   
   /**
    * Paints one complete battle frame layer by layer and advances the timer of every running
    * effect as it goes, so calling it twice per tick doubles the speed of every effect. Later
    * layers cover earlier ones.
    */
   public final void paintScene(Graphics graphics) {
      try {
         GfxUtil.resetClip(graphics);
         
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 320);
         
         // resultTimer is increased before the test, so odd counts draw the background 5 pixels
         // left and even counts draw it in place; the 11th frame ends the shake.
         if (this.shakeActive) {
            this.resultTimer++;
            if ((this.resultTimer % 2) == 0) {
               graphics.drawImage(this.backgroundImages[0], 0, 0, 0);
            }
            else {
               graphics.drawImage(this.backgroundImages[0], -5, 0, 0);
            }
            if (this.resultTimer > 10) {
               this.resultTimer = 0;
               this.shakeActive = false;
            }
         }
         else {
            // Resetting here makes the next shake always start from count 0.
            this.resultTimer = 0;
            graphics.drawImage(this.backgroundImages[0], 0, 0, 0);
         }
         
         // The counter runs 1-4, 5-9 and 10-14 through the three frames, each drawn at its own y;
         // the value 15 resets it to 0 with nothing drawn that frame.
         if (this.bat1Images[0] != null) {
            this.decorFrame++;
            if (this.decorFrame < 5) {
               graphics.drawImage(this.bat1Images[0], 0, 38, 0);
            }
            else if (this.decorFrame < 10) {
               graphics.drawImage(this.bat1Images[1], 0, 31, 0);
            }
            else if (this.decorFrame < 15) {
               graphics.drawImage(this.bat1Images[2], 0, 26, 0);
            }
            else if (this.decorFrame < 20) {
               this.decorFrame = 0;
            }
         }
         
         // This block increments the same decorFrame, so with both image sets loaded the two
         // animations step at double speed and each sees only every other count.
         if (this.bat2Images[0] != null) {
            this.decorFrame++;
            if (this.decorFrame < 5) {
               graphics.drawImage(this.bat2Images[0], 76, 0, 0);
            }
            else if (this.decorFrame < 10) {
               graphics.drawImage(this.bat2Images[1], 76, 0, 0);
            }
            else if (this.decorFrame < 15) {
               graphics.drawImage(this.bat2Images[2], 76, 0, 0);
            }
            else if (this.decorFrame < 20) {
               this.decorFrame = 0;
            }
         }
         
         // update and setAction(0) run on every paint, so this actor always plays action 0 at the
         // fixed offset 52,36 and its frame advances once per paint.
         if (this.bat2Unit != null) {
            this.bat2Unit.update();
            this.bat2Unit.setAction(0);
            this.bat2Unit.draw(graphics, 52, 36);
         }
         
         // During a flash, two of every three frames (escapeTimer not divisible by 3) are filled.
         // autoTurn's colour wins over black because it is set second. With neither flag set, the
         // fill uses the colour left current by earlier drawing.
         if (this.attackPending) {
            this.escapeTimer++;
            if ((this.escapeTimer % 3) != 0) {
               if (this.battleOver) {
                  graphics.setColor(0);
               }
               if (this.autoTurn) {
                  graphics.setColor(16711680);
               }
               graphics.fillRect(0, 0, 240, 320);
            }
            // After the 11th frame the flash stops and both colour flags are cleared, so the
            // steady fills below do not carry on afterwards.
            if (this.escapeTimer > 10) {
               this.escapeTimer = 0;
               this.attackPending = false;
               this.battleOver = false;
               this.autoTurn = false;
            }
         }
         else {
            // With no flash pending, battleOver or autoTurn cover the whole scene on every frame
            // until they are cleared elsewhere.
            this.escapeTimer = 0;
            if (this.battleOver) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 320);
            }
            if (this.autoTurn) {
               graphics.setColor(16711680);
               graphics.fillRect(0, 0, 240, 320);
            }
         }
         
         // Action 0 of crossSprite marks the acting member; action 1 marks enemy targets, one per
         // entry of targetIndices when there are several, otherwise at menuCursor.
         this.crossSprite.setAction(0);
         this.crossSprite.draw(graphics, this.heroPositions[this.selectedIndex][0], this.heroPositions[this.selectedIndex][1]);
         
         if (this.menuState == 1 && this.battleMode == 0 && this.gameState != 5) {
            if (this.targetCount > 0) {
               for (int i = 0; i < this.targetCount; i++) {
                  this.crossSprite.setAction(1);
                  this.crossSprite.draw(graphics, this.basePositions[this.targetIndices[i]][0], this.basePositions[this.targetIndices[i]][1]);
               }
            }
            else {
               this.crossSprite.setAction(1);
               this.crossSprite.draw(graphics, this.basePositions[this.menuCursor][0], this.basePositions[this.menuCursor][1]);
            }
         }
         else if (this.gameState == 3 || this.gameState == 2 || this.gameState == 15 || this.gameState == 14) {
            // In states 2, 3, 14 and 15, outside the multi-target case above, a single marker
            // follows menuCursor.
            this.crossSprite.setAction(1);
            this.crossSprite.draw(graphics, this.basePositions[this.menuCursor][0], this.basePositions[this.menuCursor][1]);
         }
         
         // blackoutActive hides the background and markers drawn so far; actors, effects and
         // overlays below still appear on top.
         if (this.blackoutActive) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
         }
         
         // The blink runs only for three named skills while battleMode is 1 to 5. actionCounter is
         // not reset here, so it has to be reset before the next such skill, or the screen stays
         // black past blinkLimit.
         if (this.battleMode > 0 && this.battleMode <= 5 && (this.message.equals("凤凰重生") || this.message.equals("灵石非玉") || this.message.equals("玄冰咒"))) {
            if (this.actionCounter % this.blinkInterval == 0 && this.actionCounter <= this.blinkLimit) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 320);
            }
            else if (this.actionCounter > this.blinkLimit) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 320);
            }
            this.actionCounter++;
         }
         
         // The combined list is laid out as enemies, actors, live projectiles, petSprites, then
         // effectSprites; num counts all of them, so each index falls in exactly one of the ranges
         // below.
         int num = this.unitCount + this.enemyCount;
         if (this.projectiles != null) {
            num += this.projectileCount;
         }
         
         if (this.petSprites != null) {
            num += this.petSprites.length;
         }
         
         if (this.effectSprites != null) {
            num += this.effectSprites.length;
         }
         
         // order starts as 0..num-1 and, after sorting, lists actor indices by rising y; actors
         // itself is never reordered.
         Actor[] actors = new Actor[num];
         int[] ys = new int[num];
         int[] order = new int[num];
         int integer;
         
         for (integer = 0; integer < num; integer++) {
            if (integer < this.unitCount) {
               actors[integer] = this.enemies[integer];
               ys[integer] = this.enemies[integer].y;
               order[integer] = integer;
            }
            else if (integer < this.unitCount + this.enemyCount) {
               actors[integer] = this.actors[integer - this.unitCount];
               ys[integer] = this.actors[integer - this.unitCount].y;
               order[integer] = integer;
            }
            else if (integer < this.unitCount + this.enemyCount + this.projectileCount) {
               actors[integer] = this.projectiles[integer - this.unitCount - this.enemyCount];
               ys[integer] = this.projectiles[integer - this.unitCount - this.enemyCount].y;
               order[integer] = integer;
            }
            else if (integer < this.unitCount + this.enemyCount + this.projectileCount + this.petSprites.length) {
               actors[integer] = this.petSprites[integer - this.unitCount - this.enemyCount - this.projectileCount];
               ys[integer] = this.petSprites[integer - this.unitCount - this.enemyCount - this.projectileCount].y;
               order[integer] = integer;
            }
            else {
               actors[integer] = this.effectSprites[integer - this.unitCount - this.enemyCount - this.projectileCount - this.petSprites.length];
               ys[integer] = this.effectSprites[integer - this.unitCount - this.enemyCount - this.projectileCount - this.petSprites.length].y;
               order[integer] = integer;
            }
         }
         
         // Sort the draw order by y so lower actors are painted on top
         for (integer = 0; integer < num; integer++) {
            // Each pass compares position integer with every later one and swaps ys and order
            // together; for example, ys {50,20,30} ends as {20,30,50} with order {1,2,0}. Equal y
            // values are never swapped.
            for (int j = integer + 1; j < num; j++) {
               if (ys[integer] > ys[j]) {
                  int temp = ys[integer];
                  ys[integer] = ys[j];
                  ys[j] = temp;
                  temp = order[integer];
                  order[integer] = order[j];
                  order[j] = temp;
               }
            }
         }
         
         // Actors hold their own coordinates, so they are drawn at offset 0,0; null or inactive
         // entries keep their place in the order but are skipped.
         for (integer = 0; integer < num; integer++) {
            if (actors[order[integer]] != null && actors[order[integer]].active) {
               actors[order[integer]].draw(graphics, 0, 0);
            }
         }
         
         Sprite sprite;
         // Only sprites flagged ready are drawn, lifted by frame pixels so they rise as frame
         // grows. selectedIndex values other than 1 and below 10 go through
         // GfxUtil.drawNumberSprites with imageName; 1, or 10 and up, are drawn as a plain image.
         for (integer = 0; integer < this.effects.size(); integer++) {
            if ((sprite = (Sprite)this.effects.elementAt(integer)).ready) {
               if (sprite.selectedIndex != 1 && sprite.selectedIndex < 10) {
                  GfxUtil.drawNumberSprites(graphics, sprite.imageName, sprite.image, sprite.posX, sprite.posY - sprite.frame);
               }
               else {
                  graphics.drawImage(sprite.image, sprite.posX, sprite.posY - sprite.frame, 0);
               }
            }
         }
         
         // animFrame is increased first. Frame 1 shows the banner entering at x 169, frames 2 to
         // 13 hold it at x 49, frames 14 and 15 show it leaving at x -71, and frame 16 ends the
         // sequence. The screen is blacked out underneath while it runs.
         if (this.autoPlay) {
            this.animFrame++;
            
            if (this.animFrame > 15) {
               this.autoPlay = false;
               this.animFrame = 0;
            }
            else {
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 320);
               
               if (this.animFrame <= 1) {
                  graphics.drawImage(this.bannerImage, 169, 80, 0);
                  GfxUtil.drawImageTransformed(graphics, this.headImages[this.partyIds[this.bannerIndex]], (byte)2, 210, 81);
                  // The banner font is swapped in only for the message and GameHost.font is
                  // restored at once, so later text keeps the normal font.
                  graphics.setFont(this.bannerFont);
                  GfxUtil.drawOutlinedString(graphics, this.message, 0, 150, 16777215, 16711680, 17);
                  graphics.setFont(GameHost.font);
               }
               else if (this.animFrame > 0 && this.animFrame < 14) {
                  graphics.drawImage(this.bannerImage, 49, 80, 0);
                  
                  // While bannerAnimation plays it is drawn and then advanced; when it finishes,
                  // the sequence jumps to frame 14, cutting the held phase short.
                  if (this.bannerAnimation.playing) {
                     this.bannerAnimation.draw(graphics, 120, 134);
                     this.bannerAnimation.update();
                     
                     if (this.bannerAnimation.finished) {
                        this.bannerAnimation.playing = false;
                        this.animFrame = 14;
                     }
                  }
                  
                  // GameHost.frameCount / 2 % 2 toggles every two frames and moves the head 2
                  // pixels left and the message 2 pixels right to make them shake; for example,
                  // frameCount 5 gives 0 and frameCount 6 gives 1.
                  GfxUtil.drawImageTransformed(graphics, this.headImages[this.partyIds[this.bannerIndex]], (byte)2, 90 - 2 * (GameHost.frameCount / 2 % 2), 81);
                  graphics.setFont(this.bannerFont);
                  GfxUtil.drawOutlinedString(graphics, this.message, 120 + 2 * (GameHost.frameCount / 2 % 2), 150, 16777215, 16711680, 17);
                  graphics.setFont(GameHost.font);
               }
               else if (this.animFrame >= 14) {
                  graphics.drawImage(this.bannerImage, -71, 80, 0);
                  GfxUtil.drawImageTransformed(graphics, this.headImages[this.partyIds[this.bannerIndex]], (byte)2, -30, 81);
                  graphics.setFont(this.bannerFont);
                  GfxUtil.drawOutlinedString(graphics, this.message, 240, 150, 16777215, 16711680, 17);
                  graphics.setFont(GameHost.font);
               }
            }
         }
         
         // The final overlay depends on gameState; each case assumes that the indices and arrays
         // it reads are valid for that state.
         switch (this.gameState) {
            case 0:
               GfxUtil.resetClip(graphics);
               this.cursorSprite.setAction(0);
               this.cursorSprite.draw(graphics, this.heroPositions[this.selectedIndex][0], this.heroPositions[this.selectedIndex][1]);
               this.drawPartyBars(graphics);
               this.drawPartySlot(graphics, this.selectedIndex);
               this.drawMemberCard(graphics, this.selectedIndex);
               break;
            case 1:
               this.cursorSprite.setAction(0);
               this.cursorSprite.draw(graphics, this.heroPositions[this.selectedIndex][0], this.heroPositions[this.selectedIndex][1]);
               this.drawPartyBars(graphics);
               this.drawMemberCard(graphics, this.selectedIndex);
               this.cursor.draw(graphics, 120, 270);
               
               // In edit mode, with menu row 2 chosen while the first enemy's name differs from
               // the fixed string, a notice panel is drawn over the menu.
               if (GameHost.editMode && this.menuIndex == 2 && !this.enemyStats[0].name.equals("鹰")) {
                  GfxUtil.resetClip(graphics);
                  GfxUtil.drawPanelColored(graphics, this.panelImages, 14984493, 40, 145, 160, 35);
                  graphics.setColor(4466728);
                  graphics.drawString("敌物不可降服", 120, 154, 17);
               }
               break;
            case 2:
            case 14:
               GfxUtil.resetClip(graphics);
               
               // menuIndex 0 shows an arrow at menuCursor plus that enemy's status; 1 shows only
               // the party bars and member card.
               if (this.menuIndex == 0) {
                  this.drawPartyBars(graphics);
                  this.drawMemberCard(graphics, this.selectedIndex);
                  this.arrowSprite.setAction(0);
                  this.arrowSprite.draw(graphics, this.basePositions[this.menuCursor][0], this.basePositions[this.menuCursor][1]);
                  this.drawHeroStatus(graphics, this.menuCursor);
               }
               else if (this.menuIndex == 1) {
                  this.drawPartyBars(graphics);
                  this.drawMemberCard(graphics, this.selectedIndex);
               }
               break;
            case 3:
               GfxUtil.resetClip(graphics);
               
               switch (this.menuState) {
                  case 0:
                     this.drawPartyBars(graphics);
                     this.drawPartySlot(graphics, this.selectedIndex);
                     graphics.drawImage(this.backgroundImages[2], 0, 0, 0);
                     GfxUtil.resetClip(graphics);
                     graphics.setColor(14984493);
                     graphics.fillRect(40, 100, 160, 123);
                     // listLength is re-read each frame from the skill table of the selected
                     // member's party id; an empty list draws only the background fill and the
                     // frame.
                     this.listLength = this.battle.menuItems[this.partyIds[this.selectedIndex]].length;
                     
                     if (this.listLength != 0) {
                        // When the list fits in three rows, names are read from index 0 while the
                        // highlight uses menuIndex + scrollOffset, so scrollOffset has to be 0 for
                        // the two to match.
                        if (this.listLength <= 3) {
                           for (int i = 0; i < this.listLength; i++) {
                              graphics.setColor(6045739);
                              graphics.drawString(this.battle.menuItems[this.partyIds[this.selectedIndex]][i].name, 120, 110 + i * 30, 17);
                           }
                           
                           graphics.setColor(14984493);
                           // The highlight box is painted over the plain row and the chosen name
                           // is redrawn with a shadow; row y is 110 + 30 * menuIndex, so row 2
                           // sits at 170 with the box starting at 167.
                           graphics.fillRect(40, 110 + 30 * this.menuIndex - 3, 160, 25);
                           GfxUtil.drawShadowText(graphics, this.battle.menuItems[this.partyIds[this.selectedIndex]][this.menuIndex + this.scrollOffset].name, 120, 110 + 30 * this.menuIndex, 0, 3138906, 17);
                           graphics.setColor(13534542);
                           graphics.fillRect(40, 197, 160, 25);
                           graphics.setColor(787094);
                           graphics.drawString(this.battle.menuItems[this.partyIds[this.selectedIndex]][this.menuIndex + this.scrollOffset].detail, 120, 198, 17);
                           // The description is clipped to the header band from x 23 to 217 and y
                           // 1 to 51, so a scrolling line cannot spill over the rest of the
                           // screen.
                           graphics.setClip(23, 1, 194, 50);
                           
                           // Scroll descriptions that are wider than the header
                           if (this.battle.menuItems[this.partyIds[this.selectedIndex]][this.menuIndex + this.scrollOffset].description.length() * GameHost.charWidth > 180) {
                              this.animOffset++;
                              
                              // Worked wrap: with charWidth 12 and a 20-character line, the text
                              // scrolls until animOffset passes 192, then restarts at -210, so it
                              // re-enters at x 230 from the right.
                              if (this.animOffset > (this.battle.menuItems[this.partyIds[this.selectedIndex]][this.menuIndex + this.scrollOffset].description.length() - 4) * GameHost.charWidth) {
                                 this.animOffset = -210;
                              }
                              graphics.setColor(16777215);
                              graphics.drawString(this.battle.menuItems[this.partyIds[this.selectedIndex]][this.menuIndex + this.scrollOffset].description, 20 - this.animOffset, 15, 20);
                           }
                           else {
                              graphics.setColor(16777215);
                              graphics.drawString(this.battle.menuItems[this.partyIds[this.selectedIndex]][this.menuIndex + this.scrollOffset].description, 120, 15, 17);
                           }
                           // The full-screen clip is restored before the frame and the later
                           // layers are drawn.
                           graphics.setClip(0, 0, 240, 320);
                        }
                        else {
                           // Longer lists show a three-row window starting at scrollOffset, so
                           // listLength must be at least scrollOffset + 3.
                           for (int i = 0; i < 3; i++) {
                              graphics.setColor(6045739);
                              graphics.drawString(this.battle.menuItems[this.partyIds[this.selectedIndex]][i + this.scrollOffset].name, 120, 110 + i * 30, 17);
                           }
                           
                           graphics.setColor(14984493);
                           graphics.fillRect(40, 110 + 30 * this.menuIndex - 3, 160, 25);
                           graphics.setColor(116001);
                           GfxUtil.drawShadowText(graphics, this.battle.menuItems[this.partyIds[this.selectedIndex]][this.menuIndex + this.scrollOffset].name, 120, 110 + 30 * this.menuIndex, 0, 3138906, 17);
                           graphics.setColor(13534542);
                           graphics.fillRect(40, 197, 160, 25);
                           graphics.setColor(787094);
                           graphics.drawString(this.battle.menuItems[this.partyIds[this.selectedIndex]][this.menuIndex + this.scrollOffset].detail, 120, 198, 17);
                           graphics.setClip(23, 1, 194, 50);
                           
                           if (this.battle.menuItems[this.partyIds[this.selectedIndex]][this.menuIndex + this.scrollOffset].description.length() * GameHost.charWidth > 180) {
                              this.animOffset++;
                              
                              if (this.animOffset > (this.battle.menuItems[this.partyIds[this.selectedIndex]][this.menuIndex + this.scrollOffset].description.length() - 4) * GameHost.charWidth) {
                                 this.animOffset = -210;
                              }
                              graphics.setColor(16777215);
                              graphics.drawString(this.battle.menuItems[this.partyIds[this.selectedIndex]][this.menuIndex + this.scrollOffset].description, 20 - this.animOffset, 15, 20);
                           }
                           else {
                              graphics.setColor(16777215);
                              graphics.drawString(this.battle.menuItems[this.partyIds[this.selectedIndex]][this.menuIndex + this.scrollOffset].description, 120, 15, 17);
                           }
                           graphics.setClip(0, 0, 240, 320);
                        }
                     }
                     
                     // The frame is drawn after the fill and text so its border sits on top of
                     // them.
                     GfxUtil.drawPanelWide(graphics, this.panelImages, 40, 100, 160, 123);
                     break;
                  case 1:
                     this.drawPartyBars(graphics);
                     this.drawPartySlot(graphics, this.selectedIndex);
                     this.drawMemberCard(graphics, this.selectedIndex);
                     
                     // Arrows are drawn only in battleMode 0, but drawHeroStatus always reads
                     // targetIndices[0], so at least one target entry must exist.
                     if (this.battleMode == 0) {
                        for (int i = 0; i < this.targetCount; i++) {
                           this.arrowSprite.setAction(0);
                           this.arrowSprite.draw(graphics, this.basePositions[this.targetIndices[i]][0], this.basePositions[this.targetIndices[i]][1]);
                        }
                     }
                     
                     this.drawHeroStatus(graphics, this.targetIndices[0]);
                     break;
                  case 2:
                     this.drawPartyBars(graphics);
                     
                     // Ally targets are marked with cursorSprite at heroPositions, each with its
                     // own party slot drawn.
                     if (this.battleMode == 0) {
                        for (int i = 0; i < this.targetCount; i++) {
                           this.cursorSprite.setAction(0);
                           this.cursorSprite.draw(graphics, this.heroPositions[this.targetIndices[i]][0], this.heroPositions[this.targetIndices[i]][1]);
                           this.drawPartySlot(graphics, this.targetIndices[i]);
                        }
                     }
                     break;
                  case 3:
                     this.drawPartyBars(graphics);
                     this.drawPartySlot(graphics, this.selectedIndex);
                     this.drawMemberCard(graphics, this.selectedIndex);
                     GfxUtil.resetClip(graphics);
                     GfxUtil.drawPanelColored(graphics, this.panelImages, 14984493, 40, 145, 160, 35);
                     graphics.setColor(4466728);
                     graphics.drawString("真气不足", 120, 154, 17);
                     break;
                  case 4:
                     this.drawPartyBars(graphics);
                     this.drawPartySlot(graphics, this.selectedIndex);
                     this.drawMemberCard(graphics, this.selectedIndex);
                     GfxUtil.resetClip(graphics);
                     GfxUtil.drawPanelColored(graphics, this.panelImages, 14984493, 40, 145, 160, 35);
                     graphics.setColor(4466728);
                     graphics.drawString("怒气不足", 120, 154, 17);
               }
               break;
            case 4:
               // Anchor 36 (BOTTOM|LEFT) at y 320 puts backgroundImages[2] along the bottom edge;
               // the same image is also drawn at the top behind the title.
               graphics.drawImage(this.backgroundImages[2], 0, 320, 36);
               graphics.drawImage(this.backgroundImages[2], 0, 0, 0);
               graphics.setColor(16777215);
               graphics.drawString("战斗商店", 120, 15, 17);
               
               switch (this.menuState) {
                  case 0:
				  	  GfxUtil.resetClip(graphics);
                     graphics.setColor(14984493);
                     graphics.fillRect(40, 100, 160, 123);
                     
                     // The shop list always draws three rows, so items[0] must hold at least
                     // scrollOffset + 3 entries.
                     for (int i = 0; i < 3; i++) {
                        graphics.setColor(6045739);
                        graphics.drawString(this.battleUi.items[0][i + this.scrollOffset].name, 120, 110 + i * 30, 17);
                     }
                     
                     graphics.setColor(14984493);
                     graphics.fillRect(40, 110 + 30 * this.menuIndex - 3, 160, 25);
                     graphics.setColor(116001);
                     graphics.drawString(this.battleUi.items[0][this.menuIndex + this.scrollOffset].name, 120, 110 + 30 * this.menuIndex, 17);
                     graphics.setColor(13534542);
                     graphics.fillRect(40, 197, 160, 25);
                     graphics.setColor(787094);
                     graphics.drawString(this.battleUi.items[0][this.menuIndex + this.scrollOffset].price + " 两", 120, 198, 17);
                     // Here the description band is at the bottom of the screen (y 270 to 320),
                     // unlike the skill list, whose description scrolls in the header.
                     graphics.setClip(23, 270, 194, 50);
                     
                     if (this.battleUi.items[0][this.menuIndex + this.scrollOffset].description.length() * GameHost.charWidth > 180) {
                        this.animOffset++;
                        
                        if (this.animOffset > (this.battleUi.items[0][this.menuIndex + this.scrollOffset].description.length() - 4) * GameHost.charWidth) {
                           this.animOffset = -210;
                        }
                        graphics.setColor(16777215);
                        graphics.drawString(this.battleUi.items[0][this.menuIndex + this.scrollOffset].description, 20 - this.animOffset, 290, 20);
                     }
                     else {
                        graphics.setColor(16777215);
                        graphics.drawString(this.battleUi.items[0][this.menuIndex + this.scrollOffset].description, 120, 290, 17);
                     }
                     
                     graphics.setClip(0, 0, 240, 320);
                     GfxUtil.drawPanelWide(graphics, this.panelImages, 40, 100, 160, 123);
                     break;
                  case 1:
				  	  GfxUtil.resetClip(graphics);
                     graphics.setColor(14984493);
                     graphics.fillRect(40, 85, 160, 153);
                     graphics.setColor(6045739);
                     graphics.drawString(this.battleUi.items[0][this.menuIndex + this.scrollOffset].name, 120, 95, 17);
                     graphics.setColor(14984493);
                     graphics.fillRect(40, 122, 160, 25);
                     graphics.setColor(4466728);
                     graphics.drawString(this.chargeLevel + "个", 120, 125, 17);
                     graphics.setColor(6045739);
                     // Multiplication binds before string concatenation, so the total is numeric:
                     // price 25 and chargeLevel 3 show 75.
                     graphics.drawString("总价：" + this.battleUi.items[0][this.menuIndex + this.scrollOffset].price * this.chargeLevel + "两", 120, 155, 17);
                     graphics.setColor(6045739);
                     graphics.drawString("金钱：" + this.battle.gold + "两", 120, 185, 17);
                     // Anchors 20 and 24 pin the two button labels to the left and right sides of
                     // the panel.
                     graphics.drawString("确定", 49, 215, 20);
                     graphics.drawString("取消", 191, 215, 24);
                     graphics.setColor(16777215);
                     graphics.drawString(this.battleUi.items[0][this.menuIndex + this.scrollOffset].description, 120, 290, 17);
                     GfxUtil.drawPanelWide(graphics, this.panelImages, 40, 85, 160, 153);
                     break;
                  case 2:
				  	  GfxUtil.resetClip(graphics);
                     GfxUtil.drawPanelColored(graphics, this.panelImages, 14984493, 40, 145, 160, 35);
                     graphics.setColor(4466728);
                     
                     if (this.battleState == 0) {
                        graphics.drawString("购买成功", 120, 153, 17);
                     }
                     else if (this.battleState == 1) {
                        graphics.drawString("金钱不够", 120, 153, 17);
                     }
                     else if (this.battleState == 2) {
                        graphics.drawString("超过最大携带数量", 120, 153, 17);
                     }
               }
               break;
            case 5:
               this.drawItemScreen(graphics);
               break;
            case 7:
               this.drawPartyBars(graphics);
               break;
            case 8:
               // Phases 0 and 1 show the active member's status; later phases fall back to the
               // party bars.
               if (this.actionPhase == 0 || this.actionPhase == 1) {
                  this.drawHeroStatus(graphics, this.activeIndex);
               }
               else {
                  this.drawPartyBars(graphics);
               }
               break;
            case 9:
               this.drawPanelByState(graphics);
               break;
            case 10:
               GfxUtil.resetClip(graphics);
               GfxUtil.drawPanelColored(graphics, this.panelImages, 14984493, 40, 40, 160, 30);
               graphics.setColor(4466728);
               graphics.drawString("战斗失败", 120, 44, 17);
               break;
            case 11:
               this.drawBattleResult(graphics);
               break;
            case 13:
               GfxUtil.resetClip(graphics);
               GfxUtil.drawPanelColored(graphics, this.panelImages, 14984493, 40, 145, 160, 35);
               graphics.setColor(4466728);
               graphics.drawString("不能使用", 120, 150, 17);
               break;
            case 15:
               GfxUtil.resetClip(graphics);
               
               if (this.menuIndex == 0) {
                  this.drawMemberCard(graphics, this.selectedIndex);
                  // Left edge of the pet command slots, by display mode
                  int[] slotX = {this.petSprites[this.targetIndex].x - 19, 180, 160, 140 };
                  
                  // slotX is indexed by displayMode - 2, so displayMode must be 2 to 5. Mode 2
                  // follows the pet's own x, so a pet at x 100 starts its slots at 81. Slots are
                  // 19 pixels apart and 55 pixels above the pet.
                  for (int j = 0; j < this.slotIcons.length; j++) {
                     if (this.slotIcons[j] != null) {
                        graphics.drawImage(this.iconImages[0], slotX[this.displayMode - 2] + j * 19, this.petSprites[this.targetIndex].y - 40 - 15, 0);
                     }
                  }
                  
                  // Draw order is slot backgrounds, then the highlight at loadIndex, then the
                  // icons inset 2 pixels, so icons stay visible over the highlight.
                  graphics.drawImage(this.iconImages[1], slotX[this.displayMode - 2] + 19 * this.loadIndex, this.petSprites[this.targetIndex].y - 40 - 15, 0);
                  
                  for (int j = 0; j < this.slotIcons.length; j++) {
                     if (this.slotIcons[j] != null) {
                        graphics.drawImage(this.slotIcons[j], slotX[this.displayMode - 2] + 2 + j * 19, this.petSprites[this.targetIndex].y - 40 - 15 + 2, 0);
                     }
                  }
                  
                  graphics.drawImage(this.backgroundImages[2], 0, 320, 36);
                  
                  // loadIndex 0 and 1 are the two fixed commands with fixed labels. Higher values
                  // read nameTexts[loadIndex - 2], drawn left-anchored at 240 - animPhase so the
                  // text slides in from the right edge.
                  if (this.loadIndex == 0) {
                     graphics.setColor(16777215);
                     graphics.drawString("宠物攻击", 120, 283, 17);
                  }
                  else if (this.loadIndex == 1) {
                     graphics.setColor(16777215);
                     graphics.drawString("宠物待机", 120, 283, 17);
                  }
                  else {
                     graphics.setColor(16777215);
                     graphics.drawString(this.nameTexts[this.loadIndex - 2], 240 - this.animPhase, 283, 0);
                  }
               }
               else if (this.menuIndex == 1) {
                  this.drawPartyBars(graphics);
                  this.drawMemberCard(graphics, this.selectedIndex);
               }
               else if (this.menuIndex == 10 || this.menuIndex == 2 || this.menuIndex == 3) {
                  this.drawPartyBars(graphics);
                  this.drawMemberCard(graphics, this.selectedIndex);
                  
                  // The target arrow and status are hidden when loadIndex is 1, the second fixed
                  // command.
                  if (this.menuIndex == 10 || this.menuIndex == 3) {
                     if (this.loadIndex != 1) {
                        this.arrowSprite.setAction(0);
                        this.arrowSprite.draw(graphics, this.basePositions[this.menuCursor][0], this.basePositions[this.menuCursor][1]);
                        this.drawHeroStatus(graphics, this.menuCursor);
                     }
                  }
               }
               else if (this.menuIndex == 4) {
                  // menuIndex 4, 5 and 6 read descTexts[loadIndex - 2], so they expect loadIndex
                  // to be 2 or more.
                  this.drawMemberCard(graphics, this.selectedIndex);
                  this.cursorSprite.setAction(0);
                  this.cursorSprite.draw(graphics, this.heroPositions[this.selectedIndex][0], this.heroPositions[this.selectedIndex][1]);
                  graphics.drawImage(this.backgroundImages[2], 0, 320, 36);
                  graphics.setColor(16777215);
                  graphics.drawString(this.descTexts[this.loadIndex - 2], 120, 283, 17);
               }
               else if (this.menuIndex == 5) {
                  this.drawMemberCard(graphics, this.selectedIndex);
                  
                  for (int i = 0; i < this.targetCount; i++) {
                     this.cursorSprite.setAction(0);
                     this.cursorSprite.draw(graphics, this.heroPositions[this.targetIndices[i]][0], this.heroPositions[this.targetIndices[i]][1]);
                  }
                  
                  graphics.drawImage(this.backgroundImages[2], 0, 320, 36);
                  graphics.setColor(16777215);
                  graphics.drawString(this.descTexts[this.loadIndex - 2], 120, 283, 17);
               }
               else if (this.menuIndex == 6) {
                  this.drawMemberCard(graphics, this.selectedIndex);
                  graphics.drawImage(this.backgroundImages[2], 0, 320, 36);
                  graphics.setColor(16777215);
                  graphics.drawString(this.descTexts[this.loadIndex - 2], 120, 283, 17);
                  
                  // In menuIndex 6 the enemy arrow and status appear only when subState is 4 and
                  // actionFlag is not 1.
                  if (this.subState == 4) {
                     if (this.actionFlag != 1) {
                        this.arrowSprite.setAction(0);
                        this.arrowSprite.draw(graphics, this.basePositions[this.menuCursor][0], this.basePositions[this.menuCursor][1]);
                        this.drawHeroStatus(graphics, this.menuCursor);
                     }
                  }
               }
               break;
            case 16:
               GfxUtil.drawDialogFrame(graphics, GameHost.buttonImages, GameHost.buttonImages[4], 0, 255, 240, 65);
               
               if (this.dialogLine < this.dialogLines.length - 1) {
                  GameHost.drawColoredText(graphics, this.dialogLines[this.dialogLine], 20, 265, 16777215, 16711680, this.damageOut[0]);
                  GameHost.drawColoredText(graphics, this.dialogLines[this.dialogLine + 1], 20, 287, 16777215, 16711680, this.damageOut[1]);
               }
               else {
                  GameHost.drawColoredText(graphics, this.dialogLines[this.dialogLine], 20, 265, 16777215, 16711680, this.damageOut[0]);
               }
               break;
            case 17:
               GfxUtil.resetClip(graphics);
               GfxUtil.drawPanelColored(graphics, this.panelImages, 14984493, 40, 145, 160, 35);
               graphics.setColor(4466728);
               graphics.drawString("真气不足 不能使用", 120, 153, 17);
               break;
            default:
               break;
         }
         
         if (this.critFlag) {
            GfxUtil.resetClip(graphics);
            // Anchor 24 (TOP|RIGHT) at x 240 puts the plain copy top-right; the other three
            // corners use transformed copies placed from the image width and height.
            graphics.drawImage(this.spriteSheet, 240, 0, 24);
            GfxUtil.drawImageTransformed(graphics, this.spriteSheet, (byte)2, 0, 0);
            GfxUtil.drawImageTransformed(graphics, this.spriteSheet, (byte)3, 0, 320 - this.spriteSheet.getHeight());
            GfxUtil.drawImageTransformed(graphics, this.spriteSheet, (byte)1, 240 - this.spriteSheet.getWidth(), 320 - this.spriteSheet.getHeight());
            // Counted after drawing, so the overlay shows on six paints before the flag is
            // cleared.
            this.actionTimer++;
            
            if (this.actionTimer > 5) {
               this.critFlag = false;
               this.actionTimer = 0;
            }
         }
         
         GfxUtil.resetClip(graphics);
         
         // While cancelled, buttonSprite advances and is drawn over a strip from y 65 to 105,
         // filled by GameHost.drawFade with fadeAlpha set to 80 just before and then outlined.
         if (this.cancelled) {
            this.buttonSprite.update();
            GameHost.fadeAlpha = 80;
            GameHost.drawFade(graphics, 5331138, 0, 65, 240, 40);
            graphics.setColor(13607193);
            graphics.drawRect(0, 65, 240, 40);
            this.buttonSprite.draw(graphics, 120, 100);
         }
      } catch (Exception ex) {
         // Any exception ends the frame early and leaves it partly drawn; counters advanced before
         // the failure keep their new values.
         ex.printStackTrace();
      }
   }
}
