/*
 * Draws one frame of the game screen and, while doing so, advances a few animation counters and
 * script flags. The tile map lives in an off-screen buffer. That buffer is either rebuilt in full
 * or shifted by one tile, with only the newly exposed column or row redrawn, and it is then
 * blitted using the sub-tile remainder of the scroll offset. Actors, sprites with their overhead
 * markers, clouds, banners and decor are drawn over it, followed by the overlay chosen by the
 * static subState (dialogue, menus, credits, subtitles, choices). Cut-scene, effect and flash
 * layers come last. Static fields such as subState, pendingAction, timer and backKeyDown are
 * shared class-wide and read here on each frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Canvas whose paintScene reads both its own fields and class-wide static flags, so every
 * instance sees the same overlay state and counters.
 */
public final class GameCanvas extends Canvas implements Runnable {
   private int textBlockHeight = 128;
   public static boolean debugMode = false;
   private int scrollOffset = 0;
   public boolean soundOn;
   private int menuCursor;
   public int stage;
   private int lineIndex;
   private String[] dialogLines;
   /**
    * Current speaker index, 1-based into characterNames. The value 127 suppresses the name tab; 1
    * and 4 put the tab on the right side of the box, and any other value puts it on the left.
    */
   private int choiceIndex;
   static int currentMode = -1;
   /**
    * Selects which overlay paintScene draws. Only 10, 12, 13, 14, 17, 27, 28, 29, 30, 40, 41 and
    * 42 have branches, so the starting value -1 draws no overlay.
    */
   static int subState = -1;
   /**
    * Painting uses this as a running counter. It shifts the stage-24 clouds and is reset to 0 once
    * above 500. It also picks a decor frame with % 3, sets the growth phase of the subState 27 box
    * and blinks the subtitle hint.
    */
   public static int pendingAction = 0;
   static boolean actionPressed = false;
   /**
    * When seen during a cut-scene frame, paintScene clears the key states and skips ahead one
    * script step.
    */
   static boolean backKeyDown = false;
   static boolean flagK = false;
   static boolean cancelPressed = false;
   static boolean anyKeyHeld = false;
   static boolean audioReady = false;
   private static int actorCount;
   private static Image[] images = new Image[100];
   private Sprite player;
   private Sprite[] sprites;
   private Actor[] actors;
   public static Font font;
   public static int flagQ = 0;
   private boolean flagAf;
   private boolean facingFlip;
   /**
    * Rows of {x, y, side}. Side 1 draws the decor frame normally, side 0 draws it mirrored, and
    * any other value is skipped.
    */
   private static int[][] decorPositions;
   public static boolean flagR;
   private EventController eventController;
   private static Image cloudImage;
   private static Image backdropImage;
   private Image frameImage;
   private Portrait portrait;
   private int activeCount;
   /**
    * The first activeCount entries give sprite slots in drawing order; slot 0 is treated as the
    * player.
    */
   private int[] activeIndices;
   private int menuState;
   private boolean confirmChoice;
   private int sceneTimer;
   private boolean dead;
   /**
    * Shared vertical offset of the hanging card, kept between 0 and 60 by the bounce in
    * paintScene.
    */
   static int timer;
   private Image menuBackground;
   private Image bodyImage;
   private String[] cgLines;
   private int overlayOffset;
   private Image panelImage;
   private Image buttonImage;
   private int[] iconRows;
   private String[] activeRow;
   /**
    * When true, the player sprite is left out of the main pass and drawn after all others, so it
    * appears on top.
    */
   private boolean drawPlayerLast;
   private Image bannerImage;
   /**
    * Decor animation frames, indexed by pendingAction % 3, so at least three are needed.
    */
   private Image[] slotFrames;
   private Image cardImage;
   /**
    * Direction of the card bounce: true while timer climbs toward 60, false while it falls toward
    * 0.
    */
   private boolean firstRun;
   /**
    * World-to-screen translation: a point at world x appears at x + offsetX. The value is
    * therefore negative once the view has scrolled right.
    */
   private int offsetX;
   private int offsetY;
   private TileMap tileMap;
   /**
    * Typing progress for the upper and lower visible dialogue lines, passed to drawTypingLine.
    */
   private int[] lineProgress;
   private boolean flashing;
   /**
    * During a flash, the parity of this value decides whether the frame ends white or black.
    */
   private int flashTimer;
   static boolean flagU;
   private BattleScreen battleScreen;
   private ChoiceBox choiceBox;
   /**
    * The battle screen and the choice box are painted only while this is 0.
    */
   public static int overlayPhase;
   private AnimPlayer animPlayer;
   private static Image[] buttonFrames;
   static Image[] dialogFrames;
   static Image[] menuButtons;
   private Animator animator;
   private int eventIndex;
   /**
    * Script rows indexed by stepCount. After a skip, a row whose column 1 equals 4 triggers the
    * message at the end of paintScene.
    */
   private int[][] script;
   private boolean bossPhase;
   private boolean cgVisible;
   /**
    * Sprite types still drawn over the black screen in boss phase; a value of 0 or less disables
    * the slot.
    */
   private int highlightA;
   private int highlightB;
   private boolean showPlayerMarker;
   private int lastSpriteType;
   private boolean cinematic;
   private int stepCount;
   /**
    * Indexed with a 1-based character number minus one, so entry 0 belongs to character 1.
    */
   private final String[] characterNames;
   private String captionA;
   private String captionB;
   /**
    * 0 or 1, marking which of captionA and captionB is redrawn in red in the subState 17 box.
    */
   private int choice;
   private String[] creditLines;
   private boolean cuePending;
   public int status;
   private Image background;
   private int[] cueValues;
   private int dialogSelection;
   private String[] choiceLabels;
   private String choiceTitle;
   /**
    * Indexed directly by stage. It needs an entry for every stage that is drawn outside cinematic
    * mode, stage 70 excepted.
    */
   private static final String[] locationNames;
   /**
    * Looked up by sprite type through findUnitIndex. A locked unit suppresses the overhead marker
    * of its sprite.
    */
   Unit[] units;

   /**
    * Paints one frame back to front, so later layers cover earlier ones. Any exception ends the
    * frame at the failing layer after its stack trace is printed, and the layers after it are not
    * drawn.
    */
   private void paintScene(Graphics graphics) {
      try {
         // Clears the 240 x 270 screen to black, so any area the map buffer does not cover stays
         // dark.
         graphics.setColor(0);
         graphics.fillRect(0, 0, 240, 270);
         TileMap map = this.tileMap;
         int mapX = this.offsetX;
         int mapY = this.offsetY;
         if (map.fullRedraw) {
            // rebuild the whole map buffer, layer by layer
            for (int layer = 0; layer < map.layerCount; layer++) {
               Image tiles = map.tileset;
               // First map cell under the view. Integer division truncates, so offsetX -70 with
               // 16-pixel tiles gives column 4.
               int firstCol = -mapX / map.tileSize;
               int firstRow = -mapY / map.tileSize;
               // One column and one row beyond the view are drawn because the buffer is later
               // shifted by the sub-tile remainder and would otherwise leave a gap at the far
               // edge.
               int endCol = firstCol + map.viewColumns + 1;
               int endRow = firstRow + map.viewRows + 1;
               int tilesPerRow = map.tileset.getWidth() / map.tileSize;
               for (int row = firstRow; row < endRow; row++) {
                  int y = (row - firstRow) * map.tileSize;
                  if (row >= 0 && row < map.rows) {
                     for (int col = firstCol; col < endCol; col++) {
                        if (col >= 0 && col < map.columns) {
                           int x = (col - firstCol) * map.tileSize;
                           // Cells are indexed [layer][column][row]; a negative tile byte marks an
                           // empty cell.
                           byte tile = map.tiles[layer][col][row];
                           byte transform = map.tileTransforms[layer][col][row];
                           if (tile >= 0) {
                              // Clipping to a single cell lets the whole tileset be drawn at an
                              // offset so that only the wanted tile lands in the cell.
                              map.bufferGraphics.setClip(x, y, map.tileWidth, map.tileHeight);
                              // Converts the tile index to a source position. A 128-pixel-wide
                              // tileset with 16-pixel tiles holds 8 tiles per row, so tile 19 sits
                              // at srcX 48, srcY 32.
                              int srcX = tile % tilesPerRow * map.tileSize;
                              int srcY = tile / tilesPerRow * map.tileSize;
                              // Transform 1 measures the vertical source offset from the tileset's
                              // bottom edge (height - srcY - tileSize), 2 does the same
                              // horizontally, and 3 does both. For example, height 64, srcY 32 and
                              // tile size 16 give 16.
                              if (transform == 1) {
                                 DrawUtil.drawFlipped(map.bufferGraphics, tiles, (byte) 1, x - srcX,
                                       y - (tiles.getHeight() - srcY - map.tileSize));
                              }
                              else if (transform == 2) {
                                 DrawUtil.drawFlipped(map.bufferGraphics, tiles, (byte) 2, x - (tiles.getWidth() - srcX - map.tileSize),
                                       y - srcY);
                              }
                              else if (transform == 3) {
                                 DrawUtil.drawFlipped(map.bufferGraphics, tiles, (byte) 3, x - (tiles.getWidth() - srcX - map.tileSize),
                                       y - (tiles.getHeight() - srcY - map.tileSize));
                              }
                              else {
                                 // No transform: the tileset is placed so that its cell at (srcX,
                                 // srcY) falls onto (x, y).
                                 map.bufferGraphics.drawImage(tiles, x - srcX, y - srcY, 0);
                              }
                           }
                        }
                     }
                  }
               }
               // Records which map cell now sits at the buffer's top-left; the scroll path
               // compares against it to detect a one-tile move.
               map.originColumn = firstCol;
               map.originRow = firstRow;
            }
            // Later frames take the incremental path until fullRedraw is set again.
            map.fullRedraw = false;
         }
         else {
            // scroll the buffer by one tile and draw only the newly exposed column or row
            int firstCol = -mapX / map.tileSize;
            // Only one direction is handled per frame. After a diagonal move the column shift runs
            // first and the row shift follows on a later frame, because only the matching origin
            // is updated.
            int firstRow = -mapY / map.tileSize;
            int visibleCols = map.viewColumns + 1;
            int visibleRows = map.viewRows + 1;
            // The last visible row and column are the ones newly exposed when scrolling down or
            // right.
            int lastRow = firstRow + visibleRows - 1;
            int lastCol = firstCol + visibleCols - 1;
            int tilesPerRow = map.tileset.getWidth() / map.tileSize;
            // Drops the per-tile clip left over from earlier drawing so the strip copies reach the
            // whole buffer.
            map.bufferGraphics.setClip(0, 0, map.buffer.getWidth(), map.buffer.getHeight());
            // View moved right: each tile band is copied through stripImage one tile to the left,
            // then the new right-hand column is drawn.
            if (map.originColumn < firstCol) {
               for (int strip = map.viewRows; strip >= 0; strip--) {
                  int stripY = strip * map.tileWidth;
                  // The strip image is cleared and used as a go-between, so the buffer is never
                  // drawn directly onto itself.
                  map.stripGraphics.fillRect(0, 0, map.stripImage.getWidth(), map.stripImage.getHeight());
                  map.stripGraphics.drawImage(map.buffer, -map.tileWidth, -stripY, 0);
                  map.bufferGraphics.drawImage(map.stripImage, 0, stripY, 0);
               }
               for (int layer = 0; layer < map.layerCount; layer++) {
                  // The new column is filled only when it lies inside the map.
                  if (lastCol >= 0 && lastCol < map.columns) {
                     for (int row = firstRow; row < firstRow + visibleRows; row++) {
                        if (row >= 0 && row < map.rows) {
                           int y = (row - firstRow) * map.tileSize;
                           int x = (lastCol - firstCol) * map.tileSize;
                           byte tile = map.tiles[layer][lastCol][row];
                           byte transform = map.tileTransforms[layer][lastCol][row];
                           if (tile >= 0) {
                              map.bufferGraphics.setClip(x, y, map.tileWidth, map.tileHeight);
                              int srcX = tile % tilesPerRow * map.tileSize;
                              int srcY = tile / tilesPerRow * map.tileSize;
                              if (transform == 1) {
                                 DrawUtil.drawFlipped(map.bufferGraphics, map.tileset, (byte) 1, x - srcX,
                                       y - (map.tileset.getHeight() - srcY - map.tileSize));
                              }
                              else if (transform == 2) {
                                 DrawUtil.drawFlipped(map.bufferGraphics, map.tileset, (byte) 2,
                                       x - (map.tileset.getWidth() - srcX - map.tileSize), y - srcY);
                              }
                              else if (transform == 3) {
                                 DrawUtil.drawFlipped(map.bufferGraphics, map.tileset, (byte) 3,
                                       x - (map.tileset.getWidth() - srcX - map.tileSize),
                                       y - (map.tileset.getHeight() - srcY - map.tileSize));
                              }
                              else {
                                 map.bufferGraphics.drawImage(map.tileset, x - srcX, y - srcY, 0);
                              }
                           }
                        }
                     }
                  }
               }
               map.originColumn = firstCol;
            }
            else if (map.originColumn > firstCol) {
               for (int strip = map.viewRows; strip >= 0; strip--) {
                  map.stripGraphics.drawImage(map.buffer, 0, -(strip * map.tileSize), 0);
                  map.bufferGraphics.drawImage(map.stripImage, map.tileWidth, strip * map.tileSize, 0);
               }
               for (int layer = 0; layer < map.layerCount; layer++) {
                  if (firstCol >= 0 && firstCol < map.columns) {
                     for (int row = firstRow; row < firstRow + visibleRows; row++) {
                        if (row >= 0 && row < map.rows) {
                           int y = (row - firstRow) * map.tileSize;
                           byte tile = map.tiles[layer][firstCol][row];
                           byte transform = map.tileTransforms[layer][firstCol][row];
                           if (tile >= 0) {
                              map.bufferGraphics.setClip(0, y, map.tileWidth, map.tileHeight);
                              int srcX = tile % tilesPerRow * map.tileSize;
                              int srcY = tile / tilesPerRow * map.tileSize;
                              if (transform == 1) {
                                 DrawUtil.drawFlipped(map.bufferGraphics, map.tileset, (byte) 1, 0 - srcX,
                                       y - (map.tileset.getHeight() - srcY - map.tileSize));
                              }
                              else if (transform == 2) {
                                 DrawUtil.drawFlipped(map.bufferGraphics, map.tileset, (byte) 2,
                                       0 - (map.tileset.getWidth() - srcX - map.tileSize), y - srcY);
                              }
                              else if (transform == 3) {
                                 DrawUtil.drawFlipped(map.bufferGraphics, map.tileset, (byte) 3,
                                       0 - (map.tileset.getWidth() - srcX - map.tileSize),
                                       y - (map.tileset.getHeight() - srcY - map.tileSize));
                              }
                              else {
                                 map.bufferGraphics.drawImage(map.tileset, 0 - srcX, y - srcY, 0);
                              }
                           }
                        }
                     }
                  }
               }
               map.originColumn = firstCol;
            }
            else if (map.originRow < firstRow) {
               for (int strip = 1; strip <= map.viewRows; strip++) {
                  map.stripGraphics.fillRect(0, 0, map.stripImage.getWidth(), map.stripImage.getHeight());
                  map.stripGraphics.drawImage(map.buffer, 0, -strip * map.tileHeight, 0);
                  map.bufferGraphics.drawImage(map.stripImage, 0, (strip - 1) * map.tileHeight, 0);
               }
               for (int layer = 0; layer < map.layerCount; layer++) {
                  if (lastRow >= 0 && lastRow < map.rows) {
                     for (int col = firstCol; col < firstCol + visibleCols; col++) {
                        if (col >= 0 && col < map.columns) {
                           int y = (lastRow - firstRow) * map.tileSize;
                           int x = (col - firstCol) * map.tileSize;
                           byte tile = map.tiles[layer][col][lastRow];
                           byte transform = map.tileTransforms[layer][col][lastRow];
                           if (tile >= 0) {
                              map.bufferGraphics.setClip(x, y, map.tileWidth, map.tileHeight);
                              int srcX = tile % tilesPerRow * map.tileSize;
                              int srcY = tile / tilesPerRow * map.tileSize;
                              if (transform == 1) {
                                 DrawUtil.drawFlipped(map.bufferGraphics, map.tileset, (byte) 1, x - srcX,
                                       y - (map.tileset.getHeight() - srcY - map.tileSize));
                              }
                              else if (transform == 2) {
                                 DrawUtil.drawFlipped(map.bufferGraphics, map.tileset, (byte) 2,
                                       x - (map.tileset.getWidth() - srcX - map.tileSize), y - srcY);
                              }
                              else if (transform == 3) {
                                 DrawUtil.drawFlipped(map.bufferGraphics, map.tileset, (byte) 3,
                                       x - (map.tileset.getWidth() - srcX - map.tileSize),
                                       y - (map.tileset.getHeight() - srcY - map.tileSize));
                              }
                              else {
                                 map.bufferGraphics.drawImage(map.tileset, x - srcX, y - srcY, 0);
                              }
                           }
                        }
                     }
                  }
               }
               map.originRow = firstRow;
            }
            else if (map.originRow > firstRow) {
               // View moved up: bands move down one tile, processed bottom to top so each band is
               // copied before the band above lands on it. The new top row is then drawn at buffer
               // y 0.
               for (int strip = map.viewRows; strip >= 0; strip--) {
                  map.stripGraphics.fillRect(0, 0, map.stripImage.getWidth(), map.stripImage.getHeight());
                  map.stripGraphics.drawImage(map.buffer, 0, -(strip * map.tileSize), 0);
                  map.bufferGraphics.drawImage(map.stripImage, 0, (strip + 1) * map.tileSize, 0);
               }
               for (int layer = 0; layer < map.layerCount; layer++) {
                  if (firstRow >= 0 && firstRow < map.rows) {
                     for (int col = firstCol; col < firstCol + visibleCols; col++) {
                        if (col >= 0 && col < map.columns) {
                           int x = (col - firstCol) * map.tileSize;
                           byte tile = map.tiles[layer][col][firstRow];
                           byte transform = map.tileTransforms[layer][col][firstRow];
                           if (tile >= 0) {
                              map.bufferGraphics.setClip(x, 0, map.tileWidth, map.tileHeight);
                              int srcX = tile % tilesPerRow * map.tileSize;
                              int srcY = tile / tilesPerRow * map.tileSize;
                              if (transform == 1) {
                                 DrawUtil.drawFlipped(map.bufferGraphics, map.tileset, (byte) 1, x - srcX,
                                       0 - (map.tileset.getHeight() - srcY - map.tileSize));
                              }
                              else if (transform == 2) {
                                 DrawUtil.drawFlipped(map.bufferGraphics, map.tileset, (byte) 2,
                                       x - (map.tileset.getWidth() - srcX - map.tileSize), 0 - srcY);
                              }
                              else if (transform == 3) {
                                 DrawUtil.drawFlipped(map.bufferGraphics, map.tileset, (byte) 3,
                                       x - (map.tileset.getWidth() - srcX - map.tileSize),
                                       0 - (map.tileset.getHeight() - srcY - map.tileSize));
                              }
                              else {
                                 map.bufferGraphics.drawImage(map.tileset, x - srcX, 0 - srcY, 0);
                              }
                           }
                        }
                     }
                  }
               }
               map.originRow = firstRow;
            }
         }
         map = this.tileMap;
         // The buffer is aligned to whole tiles, so only the remainder of the offset is applied.
         // offsetX -70 with 16-pixel tiles gives 4 whole tiles (64 px) and a bufferX of -6.
         int bufferX = this.offsetX + -this.offsetX / map.tileSize * map.tileSize;
         int bufferY = this.offsetY + -this.offsetY / map.tileSize * map.tileSize;
         graphics.drawImage(map.buffer, bufferX, bufferY, 0);
         DrawUtil.resetClip(graphics);
         for (int index = 0; index < actorCount; index++) {
            if (this.actors[index] != null) {
               Actor actor = this.actors[index];
               // Stage 70 draws every actor. Otherwise an actor is skipped when its box, centred
               // on posX/posY with half its width and height each way, lies wholly outside the 240
               // x 270 view in world coordinates. With offsetX -100 the view spans x 100 to 340,
               // so an actor at x 90 with width 16 (right edge 98) is culled.
               boolean inView = this.stage == 70
                     || !(actor.posX + actor.width / 2 <= -this.offsetX || actor.posY + actor.height / 2 <= -this.offsetY
                     || actor.posX - actor.width / 2 >= -this.offsetX + 240
                     || actor.posY - actor.height / 2 >= -this.offsetY + 270);
               if (inView && this.actors[index].visible) {
                  Actor shown = this.actors[index];
                  if (shown.visible) {
                     // Actor positions are in world units, so adding the offset gives screen
                     // coordinates.
                     shown.figure.draw(graphics, shown.posX + this.offsetX, shown.posY + this.offsetY);
                  }
               }
            }
         }
         // The card bobs between 0 and 60 in steps of 2, about 60 frames for a full down-and-up
         // cycle. Because timer is static, the position carries over between calls.
         if (this.cardImage != null) {
            if (this.firstRun) {
               if ((timer += 2) > 60) {
                  timer = 60;
                  this.firstRun = false;
               }
            }
            else if ((timer -= 2) < 0) {
               timer = 0;
               this.firstRun = true;
            }
            // Anchor 17 (HCENTER|TOP) hangs the card from world x 280. The white line runs from
            // the top of the screen down to 12 px below the card's top edge.
            graphics.drawImage(this.cardImage, 280 + this.offsetX, timer + this.offsetY, 17);
            graphics.setColor(16777215);
            graphics.drawLine(280 + this.offsetX, 0, 280 + this.offsetX, timer + this.offsetY + 12);
         }
         for (int index = 0; index < this.activeCount; index++) {
            int slot = this.activeIndices[index];
            // Type 60 sprites are hidden during cinematic mode.
            if (this.sprites[slot] != null && this.sprites[slot].visibleFlag
                  && (!this.cinematic || this.sprites[slot].spriteType != 60)) {
               // Slot 0 is skipped here when drawPlayerLast is set. Type 88 sprites are never
               // drawn by this pass, though the marker checks below still apply to them.
               if (slot == 0) {
                  if (!this.drawPlayerLast) {
                     this.sprites[slot].draw(graphics, this.offsetX, this.offsetY);
                  }
               }
               else if (this.sprites[slot].spriteType != 88) {
                  this.sprites[slot].draw(graphics, this.offsetX, this.offsetY);
               }
               // Among the types listed, only 60 matters beyond the range test, so this branch
               // covers types 5 to 63 other than 60 whose showBadge is set.
               if (this.sprites[slot].spriteType != 60 && this.sprites[slot].spriteType != 64 && this.sprites[slot].spriteType != 68
                     && this.sprites[slot].spriteType != 1 && this.sprites[slot].spriteType != 2
                     && this.sprites[slot].spriteType != 3 && this.sprites[slot].spriteType != 4
                     && this.sprites[slot].spriteType != 65 && this.sprites[slot].spriteType != 127
                     && this.sprites[slot].spriteType > 0 && this.sprites[slot].spriteType <= 63 && this.sprites[slot].showBadge) {
                  // Requires a non-zero player character index, which also selects the name shown
                  // in the top box. A matching locked unit hides the marker and name; a sprite
                  // with no matching unit still shows them.
                  if (this.player.characterIndex != 0) {
                     int unitIndex;
                     if ((unitIndex = this.findUnitIndex(this.sprites[slot].spriteType)) != -1) {
                        if (!this.units[unitIndex].locked) {
                           this.sprites[slot].drawOverhead(graphics, this.sprites[slot].drawX + this.offsetX,
                                 this.sprites[slot].drawY + this.offsetY - 35);
                           DrawUtil.drawFramedBox(graphics, buttonFrames, 16639936, 75, 0, 90, 30);
                           DrawUtil.drawText(graphics, this.characterNames[this.player.characterIndex - 1], 120, 3, 5265275, 16777215, 17);
                        }
                     }
                     else {
                        this.sprites[slot].drawOverhead(graphics, this.sprites[slot].drawX + this.offsetX,
                              this.sprites[slot].drawY + this.offsetY - 35);
                        DrawUtil.drawFramedBox(graphics, buttonFrames, 16639936, 75, 0, 90, 30);
                        DrawUtil.drawText(graphics, this.characterNames[this.player.characterIndex - 1], 120, 3, 5265275, 16777215, 17);
                     }
                  }
               }
               else {
                  // All other sprites: an unhurt, unfrozen sprite whose unit exists and is
                  // unlocked is set to frame 6 when the unit is highlighted and frame 7 otherwise,
                  // then gets its marker.
                  int unitIndex;
                  if (!this.sprites[slot].hurt && !this.sprites[slot].frozen
                        && (unitIndex = this.findUnitIndex(this.sprites[slot].spriteType)) != -1 && !this.units[unitIndex].locked) {
                     if (this.units[unitIndex].highlighted) {
                        this.sprites[slot].setFrame(6);
                     }
                     else {
                        this.sprites[slot].setFrame(7);
                     }
                     this.sprites[slot].drawOverhead(graphics, this.sprites[slot].drawX + this.offsetX,
                           this.sprites[slot].drawY + this.offsetY - 35);
                  }
               }
               // Type 65 markers sit 15 px above the sprite instead of 35.
               if (this.sprites[slot].spriteType == 65 && this.sprites[slot].showBadge) {
                  this.sprites[slot].drawOverhead(graphics, this.sprites[slot].drawX + this.offsetX,
                        this.sprites[slot].drawY + this.offsetY - 15);
               }
               // Hurt or frozen sprites get a marker regardless of the checks above.
               if (this.sprites[slot].hurt || this.sprites[slot].frozen) {
                  this.sprites[slot].drawOverhead(graphics, this.sprites[slot].drawX + this.offsetX,
                        this.sprites[slot].drawY + this.offsetY - 35);
               }
            }
         }
         // Drawn after every other sprite so it covers them. The extra marker sits 16 px above the
         // usual 35.
         if (this.drawPlayerLast) {
            this.sprites[0].draw(graphics, this.offsetX, this.offsetY);
            if (this.showPlayerMarker && this.lastSpriteType == this.sprites[0].spriteType) {
               this.sprites[0].drawOverhead(graphics, this.sprites[0].drawX + this.offsetX, this.sprites[0].drawY + this.offsetY - 35 - 16);
            }
         }
         // Boss phase blacks out everything drawn so far and redraws only sprites of type
         // highlightA or highlightB, plus hurt markers. A sprite matching both types is drawn
         // twice.
         if (this.bossPhase) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 270);
            for (int index = 0; index < this.activeCount; index++) {
               int slot = this.activeIndices[index];
               if (this.sprites[slot] != null && this.sprites[slot].visibleFlag) {
                  if (this.highlightA > 0 && this.sprites[slot].spriteType == this.highlightA) {
                     this.sprites[slot].draw(graphics, this.offsetX, this.offsetY);
                  }
                  if (this.highlightB > 0 && this.sprites[slot].spriteType == this.highlightB) {
                     this.sprites[slot].draw(graphics, this.offsetX, this.offsetY);
                  }
                  if (this.sprites[slot].hurt) {
                     this.sprites[slot].drawOverhead(graphics, this.sprites[slot].drawX + this.offsetX,
                           this.sprites[slot].drawY + this.offsetY - 35);
                  }
               }
            }
         }
         if (this.stage == 24) {
            // Clouds drift with pendingAction in world coordinates; resetting the counter once it
            // passes 500 restarts the drift.
            graphics.drawImage(cloudImage, this.offsetX + pendingAction, this.offsetY + 100, 0);
            graphics.drawImage(cloudImage, this.offsetX + pendingAction + 30, this.offsetY + 140, 0);
            graphics.drawImage(cloudImage, this.offsetX + pendingAction - 70, this.offsetY + 120, 0);
            if (pendingAction > 500) {
               pendingAction = 0;
            }
         }
         if (this.bannerImage != null) {
            // Six copies in a 2 x 3 grid, stepping by the image width on both axes and fixed to
            // the screen. A width of 120 puts tops at 0, 120 and 240 in the columns at x 0 and
            // 120.
            for (int row = 0; row < 6; row++) {
               graphics.drawImage(this.bannerImage, this.bannerImage.getWidth() * (row % 2), this.bannerImage.getWidth() * (row / 2), 0);
            }
         }
         if (this.slotFrames != null) {
            for (int index = 0; index < decorPositions.length; index++) {
               if (decorPositions[index][2] == 1) {
                  graphics.drawImage(this.slotFrames[pendingAction % 3], this.offsetX + decorPositions[index][0] + 2,
                        this.offsetY + decorPositions[index][1] - 40, 17);
               }
               else if (decorPositions[index][2] == 0) {
                  // The mirrored frame uses a -15 horizontal shift rather than the +2 used with
                  // centred anchor 17 for side 1.
                  DrawUtil.drawFlipped(graphics, this.slotFrames[pendingAction % 3], (byte) 2,
                        this.offsetX + decorPositions[index][0] - 15, this.offsetY + decorPositions[index][1] - 40);
               }
            }
         }
         DrawUtil.resetClip(graphics);
         // The stage's location name goes at the top-left unless a cinematic is running or the
         // stage is 70.
         if (!this.cinematic) {
            DrawUtil.resetClip(graphics);
            graphics.setColor(16777215);
            if (this.stage != 70) {
               DrawUtil.drawText(graphics, locationNames[this.stage], 2, 2, 0, 16777215, 0);
            }
         }
         // Two-option box: both captions are drawn in black, then the chosen one is overdrawn in
         // red.
         if (subState == 17) {
            graphics.setClip(0, 0, 240, 270);
            if (buttonFrames != null) {
               DrawUtil.drawFramedBox(graphics, buttonFrames, 4331117, 0, 206, 240, 65);
               if (this.choiceIndex != 127) {
                  if (this.choiceIndex != 1 && this.choiceIndex != 4) {
                     DrawUtil.resetClip(graphics);
                     graphics.setColor(4331117);
                     graphics.fillRoundRect(0, 206 - 30, 80, 28, 4, 4);
                     graphics.setColor(10178304);
                     graphics.drawRoundRect(0, 206 - 30, 80, 28, 6, 6);
                  }
                  else {
                     DrawUtil.resetClip(graphics);
                     graphics.setColor(4331117);
                     graphics.fillRoundRect(160, 206 - 30, 80, 28, 4, 4);
                     graphics.setColor(10178304);
                     graphics.drawRoundRect(160, 206 - 30, 80, 28, 6, 6);
                  }
               }
            }
            graphics.setColor(0);
            graphics.drawString(this.captionA, 60, 216, 0);
            graphics.drawString(this.captionB, 60, 238, 0);
            if (this.choice == 0) {
               graphics.setColor(16711680);
               graphics.drawString(this.captionA, 60, 216, 0);
            }
            if (this.choice == 1) {
               graphics.setColor(16711680);
               graphics.drawString(this.captionB, 60, 238, 0);
            }
         }
         if (subState == 27) {
            DrawUtil.resetClip(graphics);
            // Height grows with the number of lines: three lines give 3 * 22 + 10 = 76.
            int boxHeight = this.creditLines.length * 22 + 10;
            // The box widens in phases of pendingAction: 60, 120, 180, then 200 pixels, each
            // centred on x 120 (for example 30 + 180 / 2 = 120). Text appears only from phase 3.
            if (pendingAction <= 0) {
               drawFrame(graphics, 90, 101, 60, boxHeight);
            }
            else if (pendingAction < 2) {
               drawFrame(graphics, 60, 101, 120, boxHeight);
            }
            else if (pendingAction >= 3) {
               drawFrame(graphics, 20, 101, 200, boxHeight);
               graphics.setColor(16777215);
               for (int row = 0; row < this.creditLines.length; row++) {
                  graphics.drawString(this.creditLines[row], 120, 106 + row * 22, 17);
               }
            }
            else {
               drawFrame(graphics, 30, 101, 180, boxHeight);
            }
         }
         if (subState == 13) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 270);
            graphics.setClip(0, 22, 240, 226);
            for (int row = 0; row < ((Object[]) null).length; row++) {
               graphics.setColor(16777215);
               graphics.drawString(null, 0, (270 - this.textBlockHeight) / 2 + 10 + row * 22 + this.scrollOffset, 0);
            }
            DrawUtil.resetClip(graphics);
         }
         if (subState == 12 && this.animPlayer != null) {
            this.animPlayer.draw(graphics);
         }
         // The battle screen and the choice box draw only at overlayPhase 0.
         if (subState == 42) {
            if (overlayPhase == 0) {
               this.battleScreen.drawScreen(graphics);
            }
         }
         if (subState == 30) {
            if (overlayPhase == 0) {
               this.choiceBox.paint(graphics);
            }
         }
         if (subState == 28) {
            // The event name comes from the animator's list at eventIndex and is centred in a
            // banner at mid-screen.
            String eventName = this.animator.animNames[this.eventIndex];
            DrawUtil.resetClip(graphics);
            DrawUtil.drawBannerBox(graphics, buttonFrames, 5, 120, 230, 35, 16639936);
            graphics.setColor(0);
            graphics.drawString(eventName, 120, 128, 17);
         }
         if (subState == 14) {
            if (this.menuState == 0) {
               // >> binds after the subtraction, so this is (270 - (n * 31 - 18)) / 2. Four rows
               // give (270 - 106) / 2 = 82, placing rows at 82, 113, 144 and 175.
               int startY = 270 - (this.activeRow.length * 31 - 18) >> 1;
               graphics.drawImage(this.menuBackground, 120, 135, 3);
               for (int row = 0; row < this.activeRow.length; row++) {
                  // The cursor row differs from the others only in the button image (3 instead of
                  // 2) and the fifth drawRegion argument (50 instead of 0).
                  if (this.menuCursor == row) {
                     graphics.drawImage(menuButtons[3], 120, startY + row * 31 - 3, 17);
                     DrawUtil.drawRegion(graphics, this.bodyImage, 95, startY + row * 31, 50, this.iconRows[row] * 13, 49, 13, 20);
                  }
                  else {
                     graphics.drawImage(menuButtons[2], 120, startY + row * 31 - 3, 17);
                     DrawUtil.drawRegion(graphics, this.bodyImage, 95, startY + row * 31, 0, this.iconRows[row] * 13, 49, 13, 20);
                  }
               }
            }
            if (this.menuState == 1) {
               drawPanel(graphics, buttonFrames, 20, 108, 200, 54, 16639936);
               graphics.setColor(6573098);
               // The shown string depends only on soundOn.
               if (this.soundOn) {
                  graphics.drawString("音乐开启", 120, 119, 17);
               }
               else {
                  graphics.drawString("音乐关闭", 120, 119, 17);
               }
            }
            else if (this.menuState == 2) {
               // Centres the panel: a 200-pixel-wide image gives (240 - 200) >> 1 = 20.
               int alertX = 240 - this.panelImage.getWidth() >> 1;
               int alertY = 270 - this.panelImage.getHeight() >> 1;
               graphics.drawImage(this.panelImage, alertX, alertY, 20);
               for (int pass = 0; pass < 2; pass++) {
                  // confirmChoice picks which button graphics sit at the panel's lower corners.
                  // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT.
                  if (this.confirmChoice) {
                     DrawUtil.drawRegion(graphics, this.buttonImage, alertX + 10, alertY + this.panelImage.getHeight() - 10, 0, 0, 20, 20, 36);
                     DrawUtil.drawRegion(graphics, this.buttonImage, alertX + this.panelImage.getWidth() - 10,
                           alertY + this.panelImage.getHeight() - 10, 60, 0, 20, 20, 40);
                  }
                  else {
                     DrawUtil.drawRegion(graphics, this.buttonImage, alertX + 10, alertY + this.panelImage.getHeight() - 10, 20, 0, 20, 20, 36);
                     DrawUtil.drawRegion(graphics, this.buttonImage, alertX + this.panelImage.getWidth() - 10,
                           alertY + this.panelImage.getHeight() - 10, 40, 0, 20, 20, 40);
                  }
               }
               graphics.setColor(0);
               // The prompt sits one font height above screen centre, with a rule drawn just below
               // it at y 137.
               graphics.drawString("是否存档？", 120, 135 - font.getHeight(), 17);
               graphics.drawLine(alertX + 10, 137, alertX + this.panelImage.getWidth() - 20, 137);
            }
            else if (this.menuState == 3) {
               int alertX = 240 - this.panelImage.getWidth() >> 1;
               int alertY = 270 - this.panelImage.getHeight() >> 1;
               graphics.drawImage(this.panelImage, alertX, alertY, 20);
               for (int pass = 0; pass < 2; pass++) {
                  if (this.confirmChoice) {
                     DrawUtil.drawRegion(graphics, this.buttonImage, alertX + 10, alertY + this.panelImage.getHeight() - 10, 0, 0, 20, 20, 36);
                     DrawUtil.drawRegion(graphics, this.buttonImage, alertX + this.panelImage.getWidth() - 10,
                           alertY + this.panelImage.getHeight() - 10, 60, 0, 20, 20, 40);
                  }
                  else {
                     DrawUtil.drawRegion(graphics, this.buttonImage, alertX + 10, alertY + this.panelImage.getHeight() - 10, 20, 0, 20, 20, 36);
                     DrawUtil.drawRegion(graphics, this.buttonImage, alertX + this.panelImage.getWidth() - 10,
                           alertY + this.panelImage.getHeight() - 10, 40, 0, 20, 20, 40);
                  }
               }
               graphics.setColor(0);
               graphics.drawString("是否读档？", 120, 135 - font.getHeight(), 17);
               graphics.drawLine(alertX + 10, 137, alertX + this.panelImage.getWidth() - 20, 137);
            }
            else if (this.menuState == 4) {
               this.paintTeam(graphics, 0, 0);
            }
            else if (this.menuState == 10) {
               drawPanel(graphics, buttonFrames, 20, 115, 200, 40, 16639936);
               graphics.setColor(6573098);
               graphics.drawString("存档成功", 120, 126, 17);
            }
            else if (this.menuState == 11) {
               drawPanel(graphics, buttonFrames, 20, 115, 200, 40, 16639936);
               graphics.setColor(6573098);
               graphics.drawString("没有存档！", 120, 126, 17);
            }
            else if (this.menuState == 20) {
               DrawUtil.resetClip(graphics);
               this.drawHelp(graphics);
               // Anchor 40 pins the frame image to the bottom-right corner of the screen.
               graphics.drawImage(this.frameImage, 240, 270, 40);
            }
            else if (this.menuState == 30) {
               DrawUtil.resetClip(graphics);
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 270);
               graphics.setColor(-1);
               graphics.drawString("返回主菜单？", 120, 113, 17);
               // Two labels at the bottom-left and bottom-right corners, using anchors 36 and 40.
               graphics.drawString("是", 0, 270, 36);
               graphics.drawString("否", 240, 270, 40);
            }
         }
         if (subState == 40) {
            int itemCount = this.choiceLabels.length;
            int highlightIndex = this.dialogSelection;
            String[] labels = this.choiceLabels;
            // Each item takes 25 px, plus 40 for title and margins. Three items give a height of
            // 115, a panel top of 135 - 57 = 78, and text starting at panelTop 83.
            int panelHeight = itemCount * 25 + 15 + 25;
            int panelTop = 135 - panelHeight / 2 + 5;
            drawPanel(graphics, buttonFrames, 20, 135 - panelHeight / 2, 200, panelHeight, 16639936);
            // The highlighted item gets a bar and centred text, and the loop below skips it so it
            // is not drawn twice. dialogSelection must be a valid index into choiceLabels.
            DrawUtil.drawSelectBar(graphics, 54, panelTop + 25 * highlightIndex + 25, 133, 25, 12419421, 12419421, 12342546, 9126164);
            DrawUtil.drawTextCentered(graphics, labels[highlightIndex], 120, panelTop + 25 * highlightIndex + 5 + 25, 7546642, 16777215, 17);
            graphics.setColor(6573098);
            graphics.drawString(this.choiceTitle, 120, panelTop + 5, 17);
            for (int row = 0; row < itemCount; row++) {
               if (highlightIndex != row) {
                  graphics.setColor(6573098);
                  graphics.drawString(labels[row], 120, panelTop + 25 * row + 5 + 25, 17);
               }
            }
         }
         if (subState == 29) {
            // A null subtitle list throws; the catch at the end prints it and the rest of the
            // frame is skipped.
            if (this.cgLines == null) {
               throw new NullPointerException("字幕没有加载进来");
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 270);
            // Clipping at 260 px keeps scrolled lines out of the bottom strip where the skip hint
            // blinks.
            graphics.setClip(0, 0, 240, 260);
            graphics.setColor(16777215);
            for (int index = 0; index < this.cgLines.length; index++) {
               // Lines start just below the clip at y 260 and rise as overlayOffset grows, 22 px
               // apart.
               graphics.drawString(this.cgLines[index], 120, 260 + index * 22 - this.overlayOffset, 17);
            }
            DrawUtil.resetClip(graphics);
            graphics.setColor(16711680);
            // The hint is visible for 4 counts of pendingAction, then hidden for the next 4.
            if (pendingAction / 4 % 2 == 0) {
               graphics.drawString("按0键跳过", 120, 248, 17);
            }
         }
         if (this.cinematic) {
            DrawUtil.resetClip(graphics);
            graphics.setColor(0);
         }
         if (subState == 41) {
            graphics.setClip(0, 0, 240, 270);
            DrawUtil.drawFramedBox(graphics, dialogFrames, 4331117, 0, 205, 240, 65);
            graphics.setColor(16777215);
            // All lines are shown at once, 25 px apart inside the box.
            for (int index = 0; index < this.dialogLines.length; index++) {
               graphics.drawString(this.dialogLines[index], 20, 215 + index * 25, 0);
            }
         }
         if (subState == 10) {
            graphics.setClip(0, 0, 240, 270);
            DrawUtil.resetClip(graphics);
            DrawUtil.drawSkinnedBox(graphics, dialogFrames, dialogFrames[4], 0, 205, 240, 65);
            // choiceIndex 1 and 4 put the tab and name on the right, other values on the left. The
            // name is looked up at choiceIndex - 1.
            if (this.choiceIndex != 127) {
               if (this.choiceIndex != 1 && this.choiceIndex != 4) {
                  DrawUtil.resetClip(graphics);
                  graphics.drawImage(dialogFrames[3], 2, 175, 0);
               }
               else {
                  DrawUtil.resetClip(graphics);
                  graphics.drawImage(dialogFrames[3], 160, 175, 0);
               }
               if (this.choiceIndex != 1 && this.choiceIndex != 4) {
                  DrawUtil.drawText(graphics, this.characterNames[this.choiceIndex - 1], 15, 178, 0, 11198984, 0);
               }
               else {
                  DrawUtil.drawText(graphics, this.characterNames[this.choiceIndex - 1], 173, 178, 0, 11198984, 0);
               }
            }
            int textX = 20;
            // Speakers 2 and 3 place the portrait at the right edge with text from x 15. Speaker 4
            // shifts it 20 px past the left edge, and the rest draw it at x 0; both of those start
            // text at x 100.
            if (this.portrait != null) {
               if (this.choiceIndex != 2 && this.choiceIndex != 3) {
                  if (this.choiceIndex == 4) {
                     textX = 100;
                     this.portrait.draw(graphics, -20, 265);
                  }
                  else {
                     textX = 100;
                     this.portrait.draw(graphics, 0, 265);
                  }
               }
               else {
                  textX = 15;
                  this.portrait.draw(graphics, 240, 265);
               }
            }
            // Two lines are shown unless lineIndex is the last line, which is then shown alone.
            if (this.lineIndex < this.dialogLines.length - 1) {
               drawTypingLine(graphics, this.dialogLines[this.lineIndex], textX + 0, 215, 16777215, 16711680, this.lineProgress[0]);
               drawTypingLine(graphics, this.dialogLines[this.lineIndex + 1], textX + 0, 237, 16777215, 16711680, this.lineProgress[1]);
            }
            else {
               drawTypingLine(graphics, this.dialogLines[this.lineIndex], textX + 0, 215, 16777215, 16711680, this.lineProgress[0]);
            }
            debugMode = false;
         }
         if (this.cgVisible) {
            DrawUtil.resetClip(graphics);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 270);
            graphics.drawImage(this.background, 120, 135, 3);
            int[] params = new int[8];
            params[0] = 5;
            params[3] = 320;
            params[4] = 320;
            params[6] = 3;
            params[7] = 20;
            // The transition runs while facingFlip is true. Its return value is stored back, so it
            // stops once Transition.play returns false.
            if (this.facingFlip) {
               this.facingFlip = Transition.play(graphics, this.facingFlip, true, params[0], params[1], params[2], params[3],
                     params[4], params[5], params[6], params[7]);
            }
            DrawUtil.drawText(graphics, "按右软键跳过", 235, 265, 14125633, 16777215, 40);
            debugMode = false;
            // Key states are cleared whenever the back key is seen here. Only during a cinematic
            // does it also drop the background, set dead, reset sceneTimer and advance stepCount
            // by one, which the check at the end of this method then reads.
            if (backKeyDown) {
               clearKeyStates();
               if (this.cinematic) {
                  this.background = null;
                  debugMode = true;
                  this.dead = true;
                  this.stepCount++;
                  this.sceneTimer = 0;
               }
            }
         }
         if (this.cuePending) {
            // Only the first cue value selects the effect.
            this.drawEffect(graphics, this.cueValues[0]);
         }
         DrawUtil.resetClip(graphics);
         if (this.flashing) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 240, 270);
            // A white fill comes first, then a black fill on even flashTimer values, so the screen
            // alternates as flashTimer counts. Either way everything beneath is covered.
            if (this.flashTimer % 2 == 0) {
               graphics.setColor(0);
               graphics.fillRect(0, 0, 240, 270);
            }
         }
         // Runs after a skip. If the script row now at stepCount has column 1 equal to 4, keys are
         // cleared, a fixed message is queued with setPendingScript and dead is reset; otherwise
         // dead stays set.
         if (this.dead && this.script[this.stepCount][1] == 4) {
            clearKeyStates();
            setPendingScript("习得驭剑飞行，按9释放");
            this.dead = false;
            return;
         }
         return;
      }
      catch (Exception ex) {
         // Nothing is rethrown: the frame simply ends at the failing layer.
         ex.printStackTrace();
         return;
      }
   }
}
