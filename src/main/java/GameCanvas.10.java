/*
 * Turns packed resources and saved progress into live objects, and turns device key events into
 * flags. loadMap parses a tile-map resource into a new Renderer held in dialogBox. keyPressed and
 * keyReleased raise and drop static key flags, and clearKeyStates wipes all of them in one step.
 * playMusic swaps one shared MIDI player. saveGame and loadGame write and read a single RMS record
 * whose field order must match exactly, and checkSaveExists only probes whether that store holds a
 * record. drawHighlightedText draws a prefix of a string in fixed-width cells, tinting characters
 * marked with '@'.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   public static boolean debugMode = false;
   private String[] labels = null;
   private String[] descriptions = null;
   private int cameraTileX = 0;
   private int scrollOffset = 0;

   public boolean soundOn;
   public int stage;
   private int choiceIndex;

   static int currentMode = -1;
   /**
    * subState values 40 and 50 are checked by keyPressed to let some keys through while movement
    * is locked.
    */
   static int subState = -1;
   /**
    * Each of these key flags is set by keyPressed, cleared by keyReleased, and reset together by
    * clearKeyStates, which drops any key still counted as held.
    */
   static boolean actionPressed = false;
   static boolean backKeyDown = false;
   static boolean actionKey = false;
   static boolean downPressed = false;
   static boolean key8Held = false;
   static boolean cancelPressed = false;
   static boolean cancelPressed2 = false;
   static boolean anyKeyHeld = false;
   static boolean audioReady = false;
   private static boolean exitRequested = false;
   private static boolean key9Held = false;
   private Actor[] actors;

   public static Font font;

   private int lastMode;
   private boolean paused;
   private boolean confirmPending;
   private boolean progressFlag;
   private Vector sceneNames;
   private int offsetX;
   private int offsetY;
   private Renderer dialogBox;
   /**
    * Static, so every canvas instance shares one player; currentBgm is -1 whenever no track is
    * counted as loaded.
    */
   private static Player bgmPlayer;
   private static int currentBgm;
   private VolumeControl volumeControl;
   private int volume;
   /**
    * saveGame and loadGame use these two as "tableA absent" and "tableB absent" flags: true means
    * the table was null and has no data in the record.
    */
   private boolean fadeOut;
   private boolean fadeIn;
   /**
    * Only checkSaveExists sets this, and only to true when the store holds at least one record.
    */
   private boolean continueAvailable;
   Hero gameData;
   static boolean cameraLocked;
   public static int activeIndex;
   /**
    * Always 41 by 14 in the shown code; it is stored with no length prefix, so changing its size
    * makes older records load misaligned.
    */
   private boolean[][] visited;
   /**
    * Like animTable, saved without a length, so loadGame fills it by its current in-memory size,
    * which must equal the size at save time.
    */
   private boolean[] clearedFlags;
   private boolean cannotMove;
   private boolean inputLocked;
   private boolean active2;
   public int chapter;
   private int lastTileRow;
   Button[] actors2;
   private int[][] animTable;
   public int[][] collisionGrid;

   /**
    * Builds a fresh Renderer from a map resource laid out as a text header of '$name#' entries
    * ended by '^', then four size bytes, then raw tile blocks. Example: header '$grass#$rock#^'
    * gives mapIndex 2, keeps only "grass", reads two blocks into the first set and one into the
    * second, then uses block 2 of the first set as the map.
    */
   private void loadMap(String mapPath) {
      this.dialogBox = new Renderer();
      Renderer mapRenderer = this.dialogBox;
      String fileName = mapPath;
      Renderer renderer = mapRenderer;
      int mapIndex = 0;
      // Marked dirty up front, so even a renderer left half-built by a failed load is flagged for
      // redraw.
      renderer.dirty = true;

      try {
         StringBuffer buffer = new StringBuffer();
         byte[] readBuf = new byte[1];
         // Room for six names only; a seventh '#' throws an index exception, which the catch below
         // absorbs.
         String[] names = new String[6];
         int inName = 0;
         InputStream in;
         // The header scan stops at '^' or after half of available() bytes, whichever comes first;
         // available() is taken here as the length of the whole resource.
         int count = (in = renderer.getClass().getResourceAsStream(fileName)).available() / 2;

         // Layer names are written as '$name#' and the list ends with '^'
         for (int i = 0; i < count; i++) {
            // Every step reads one byte as a one-character string. The '#' test runs before the
            // append and the '$' test after it, so neither marker character ends up inside a name.
            in.read(readBuf);
            if ((new String(readBuf)).equals("^")) {
               break;
            }

            if ((new String(readBuf)).equals("#")) {
               inName = 0;
               names[mapIndex++] = buffer.toString();
               buffer = new StringBuffer();
            }

            if (inName != 0) {
               buffer.append(new String(readBuf));
            }

            if ((new String(readBuf)).equals("$")) {
               inName = 1;
               buffer = new StringBuffer();
            }
         }

         // The final name is dropped; with N names the data holds N blocks in the first set and N
         // - 1 in the second.
         String[] layerNames = new String[mapIndex - 1];
         
         for (int i = 0; i < layerNames.length; i++) {
            layerNames[i] = names[i];
         }

         // Four single bytes, each 0 to 255. offsetX times offsetY is the size of every block, and
         // width and height later divide the 240 by 270 view area.
         renderer.offsetX = in.read();
         renderer.offsetY = in.read();
         renderer.width = in.read();
         renderer.height = in.read();
         byte[][] layerBytesA = new byte[mapIndex][renderer.offsetX * renderer.offsetY];

         for (int i = 0; i < layerBytesA.length; i++) {
            // readFully blocks until the block is full, or throws EOFException on a short
            // resource, which ends loading through the catch.
            new DataInputStream(in).readFully(layerBytesA[i]);
         }

         byte[][] layerBytesB = new byte[mapIndex - 1][renderer.offsetX * renderer.offsetY];

         for (int i = 0; i < layerBytesB.length; i++) {
            new DataInputStream(in).readFully(layerBytesB[i]);
         }

         in.close();
         renderer.tilesA = new byte[mapIndex - 1][renderer.offsetX][renderer.offsetY];
         renderer.tilesB = new byte[mapIndex - 1][renderer.offsetX][renderer.offsetY];
         renderer.map = new int[renderer.offsetX][renderer.offsetY];

         // Blocks are stored row by row, with y outer and x inner, and transposed into [x][y]
         // indexing. With offsetX 3, byte k = 4 lands at [1][1].
         for (int i = 0; i < renderer.tilesA.length; i++) {
            int k = 0;

            for (int j = 0; j < renderer.offsetY; j++) {
               for (int m = 0; m < renderer.offsetX; m++) {
                  renderer.tilesA[i][m][j] = layerBytesA[i][k++];
               }
            }
         }

         for (int i = 0; i < renderer.tilesB.length; i++) {
            int k = 0;

            for (int j = 0; j < renderer.offsetY; j++) {
               for (int m = 0; m < renderer.offsetX; m++) {
                  renderer.tilesB[i][m][j] = layerBytesB[i][k++];
               }
            }
         }

         // The last block of the first layer set is the map itself
         int cell = 0;

         for (int j = 0; j < renderer.offsetY; j++) {
            for (int m = 0; m < renderer.offsetX; m++) {
               renderer.map[m][j] = layerBytesA[mapIndex - 1][cell++];
            }
         }

         // Counts visible columns. With width 16, 240 / 16 = 15, so mapWidth is 16; a width above
         // 240 makes the quotient 0 and leaves mapWidth at 0. Rows work the same way: height 16
         // gives 270 / 16 = 16, so mapHeight is 17.
         if (240 / renderer.width == 0) {
            renderer.mapWidth = 240 / renderer.width;
         } else {
            renderer.mapWidth = 240 / renderer.width + 1;
         }

         if (270 / renderer.height == 0) {
            renderer.mapHeight = 270 / renderer.height;
         } else {
            renderer.mapHeight = 270 / renderer.height + 1;
         }

         if (renderer.bufferImage == null) {
            // Addition binds tighter than shift, so the size is (mapWidth + 1) * 16; mapWidth 16
            // gives 272 pixels. The image is only created if the new Renderer still has it null.
            renderer.bufferImage = Image.createImage(renderer.mapWidth + 1 << 4, renderer.mapHeight + 1 << 4);
         }

         if (renderer.cacheImage == null) {
            renderer.cacheImage = Image.createImage(renderer.mapWidth + 1 << 4, renderer.height);
         }

         renderer.graphics = renderer.bufferImage.getGraphics();
         renderer.bufferGraphics = renderer.cacheImage.getGraphics();
         String[] tileNames = layerNames;
         Renderer renderer1 = renderer;
         // state counts the kept tile-set names, but only the first name's PNG under /map/ is
         // loaded.
         renderer.state = tileNames.length;
         renderer1.image = ResourceLoader.loadImage(new StringBuffer("/map/").append(tileNames[0]).append(".png").toString());
         System.gc();
      } catch (Exception e1) {
         Exception e2 = e1;
         e1.printStackTrace();
      }

      // These canvas offsets are zeroed even when loading failed.
      this.offsetX = 0;
      this.offsetY = 0;
   }

   public final void keyPressed(int keyCode) {
      // While paused, only 53 (KEY_NUM5) or -5 have an effect, and all they do is unpause; if a
      // confirmation was pending, sound is also switched back on. After that, debugMode discards
      // every key.
      if (this.paused) {
         if (53 == keyCode || -5 == keyCode) {
            this.paused = false;
            if (this.confirmPending) {
               this.soundOn = true;
               this.confirmPending = false;
            }
         }
         return;
      }

      if (debugMode) return;

      // Set for every key, including keys the switch ignores.
      anyKeyHeld = true;
      switch (keyCode) {
         case -7: case -11: case -22: case 22:
            backKeyDown = true; return;
         case -6: case -21: case 21:
            actionPressed = true; return;
         case -5: case 53:
            actionKey = true; return;
         case -4: case 54:
            // When active2, inputLocked or cannotMove is set, break leaves the switch without
            // raising the flag, so the key is dropped; subState 40 lets it through anyway.
            if (this.active2 || this.inputLocked || this.cannotMove) {
               if (GameCanvas.subState != 40) break;
            }
            cancelPressed2 = true; return;
         case -3: case 52:
            if (this.active2 || this.inputLocked || this.cannotMove) {
               if (GameCanvas.subState != 40) break;
            }
            cancelPressed = true; return;
         case -2: case 56:
            if (this.active2 || this.inputLocked || this.cannotMove) {
               // Keys 56 and 50 also pass in subState 50, while 54 and 52 pass only in 40.
               if (GameCanvas.subState != 40 && GameCanvas.subState != 50) break;
            }
            key8Held = true; return;
         case -1: case 50:
            if (this.active2 || this.inputLocked || this.cannotMove) {
               if (GameCanvas.subState != 40 && GameCanvas.subState != 50) break;
            }
            downPressed = true; return;
         case 35: return;
         case 42: return;
         case 48:
            audioReady = true; return;
         case 49: return;
         case 51: return;
         case 55:
            exitRequested = true; return;
         case 57:
            key9Held = true; break;
         default: break;
      }
   }

   public final void keyReleased(int keyCode) {
      // Flags are cleared no matter the pause, debug or lock state, so a key pressed before a lock
      // still gets released. anyKeyHeld drops on any release, even while another key is still
      // down.
      anyKeyHeld = false;
      switch (keyCode) {
         case -7: case -11: case -22: case 22:
            backKeyDown = false; return;
         case -6: case -21: case 21:
            actionPressed = false; return;
         case -5: case 53:
            actionKey = false; return;
         case -4: case 54:
            cancelPressed2 = false; return;
         case -3: case 52:
            cancelPressed = false; return;
         case -2: case 56:
            key8Held = false; return;
         case -1: case 50:
            downPressed = false; return;
         case 35: return;
         case 42: return;
         case 48:
            audioReady = false; return;
         case 49: return;
         case 51: return;
         case 55:
            exitRequested = false; return;
         case 57:
            key9Held = false; break;
         default: break;
      }
   }

   public static void clearKeyStates() {
      actionPressed = false;
      backKeyDown = false;
      actionKey = false;
      downPressed = false;
      key8Held = false;
      cancelPressed = false;
      cancelPressed2 = false;
      anyKeyHeld = false;
      audioReady = false;
      exitRequested = false;
      key9Held = false;
   }

   /**
    * Ids 0 to 3 choose a MIDI track and 111 stops playback. With soundOn false, any id tears the
    * player down.
    */
   private void playMusic(int musicId) {
      // Cleared first, so the control is fetched again from the current player on every call, and
      // the stored volume is reapplied even when the requested track is already playing.
      this.volumeControl = null;
      if (this.soundOn) {
         try {
            // 111 stops the current track
            if (musicId == 111 && bgmPlayer != null) {
               // 400 and 300 are Player.STARTED and Player.PREFETCHED. A started player is stopped
               // and closed; a prefetched one is deallocated.
               if (bgmPlayer.getState() == 400) {
                  bgmPlayer.stop();
                  bgmPlayer.close();
               }

               if (bgmPlayer.getState() == 300) {
                  bgmPlayer.deallocate();
               }

               currentBgm = -1;
               return;
            }

            if (bgmPlayer != null) {
               if (this.volumeControl == null) {
                  this.volumeControl = (VolumeControl)((Controllable)bgmPlayer).getControl("VolumeControl");
               }

               if (this.volumeControl != null) {
                  this.volumeControl.setLevel(this.volume);
               }
            }
         } catch (Exception e1) {
            System.out.println("e");
            e1.printStackTrace();
         }

         // Requesting the current id keeps the track running without a restart.
         if (currentBgm == musicId) {
            return;
         }

         try {
            if (bgmPlayer != null && currentBgm != -1) {
               if (bgmPlayer.getState() == 400) {
                  bgmPlayer.stop();
                  bgmPlayer.close();
               }

               if (bgmPlayer.getState() == 300) {
                  bgmPlayer.deallocate();
                  bgmPlayer.close();
               }
            }

            if (bgmPlayer != null) bgmPlayer.close();
            switch (musicId) {
               case 0:  bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/menu.mid"), "audio/midi"); break;
               case 1:  bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/game.mid"), "audio/midi"); break;
               case 2:  bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/music/battle.mid"), "audio/midi"); break;
               case 3:  bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/logo.mid"), "audio/midi"); break;
               default: break;
            }

            if (bgmPlayer != null) {
               bgmPlayer.realize();
               bgmPlayer.prefetch();
               // Track 3 plays once; the others get loop count -1, which repeats them
               // indefinitely.
               if (musicId == 3) {
                  bgmPlayer.setLoopCount(1);
               } else {
                  bgmPlayer.setLoopCount(-1);
               }

               bgmPlayer.start();
            }

            currentBgm = musicId;
         } catch (Exception e1) {
            System.out.println("@@eeee@@");
            e1.printStackTrace();
            // Resetting to -1 means the next request, even for the same id, tries to build a
            // player again.
            currentBgm = -1;
         }
      } else {
         try {
            if (bgmPlayer == null) {
               return;
            }

            if (bgmPlayer.getState() == 400) {
               bgmPlayer.stop();
               bgmPlayer.close();
            }

            if (bgmPlayer.getState() == 300) {
               bgmPlayer.deallocate();
            }

            bgmPlayer.close();
            // With both cleared, turning sound back on recreates the player even for the track
            // that was playing before.
            currentBgm = -1;
            bgmPlayer = null;
         } catch (Exception e1) {
            System.out.println("@@eee2@@");
            e1.printStackTrace();
         }
      }
   }

   /**
    * Reads record 1 of the "wwtw" store in exactly the order saveGame writes it. With no records,
    * no state changes. On any exception the store is closed and nothing is reported, and fields
    * already read keep their new values.
    */
   private void loadGame() {
      RecordStore store = null;
      try {
         if ((store = RecordStore.openRecordStore("wwtw", true)).getNumRecords() > 0) {
            ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream stream1 = new DataInputStream(stream);
            int i = 0;

            this.gameData.activeIds = new int[stream1.readInt()];

            for (i = 0; i < this.gameData.activeIds.length; i++) {
               this.gameData.activeIds[i] = stream1.readInt();
               System.out.println(new StringBuffer("our.r_team[").append(i).append("]").append(this.gameData.activeIds[i]).toString());
            }

            this.gameData.slotIds = new int[stream1.readInt()];
            for (i = 0; i < this.gameData.slotIds.length; i++) {
               this.gameData.slotIds[i] = stream1.readInt();
            }

            // Static and saved without a length, so exactly three ints are read back.
            Hero.startEquip = new int[3];
            for (i = 0; i < Hero.startEquip.length; i++) {
               Hero.startEquip[i] = stream1.readInt();
            }

            this.gameData.skillLevels = new int[stream1.readInt()][];

            for (i = 0; i < this.gameData.skillLevels.length; i++) {
               this.gameData.skillLevels[i] = new int[stream1.readInt()];
               for (int j = 0; j < this.gameData.skillLevels[i].length; j++) {
                  this.gameData.skillLevels[i][j] = stream1.readInt();
               }
            }

            this.gameData.heroRows = new int[stream1.readInt()][];

            for (i = 0; i < this.gameData.heroRows.length; i++) {
               this.gameData.heroRows[i] = new int[stream1.readInt()];
               for (int j = 0; j < this.gameData.heroRows[i].length; j++) {
                  this.gameData.heroRows[i][j] = stream1.readInt();
               }
            }

            this.fadeOut = stream1.readBoolean();
            this.fadeIn = stream1.readBoolean();

            // A true flag means the table had no data in the record, so the current table is left
            // as it is.
            if (!this.fadeOut) {
               this.gameData.database.tableA = new int[stream1.readInt()][];
               for (i = 0; i < this.gameData.database.tableA.length; i++) {
                  this.gameData.database.tableA[i] = new int[stream1.readInt()];
                  for (int j = 0; j < this.gameData.database.tableA[i].length; j++) {
                     this.gameData.database.tableA[i][j] = stream1.readInt();
                  }
               }
            }

            if (!this.fadeIn) {
               this.gameData.database.tableB = new int[stream1.readInt()][];
               for (i = 0; i < this.gameData.database.tableB.length; i++) {
                  this.gameData.database.tableB[i] = new int[stream1.readInt()];
                  for (int j = 0; j < this.gameData.database.tableB[i].length; j++) {
                     this.gameData.database.tableB[i][j] = stream1.readInt();
                  }
               }
            }

            this.visited = new boolean[41][14];
            for (i = 0; i < this.visited.length; i++) {
               for (int j = 0; j < this.visited[i].length; j++) {
                  this.visited[i][j] = stream1.readBoolean();
               }
            }

            // An empty bag was saved as its index plus 100
            for (i = 0; i < this.gameData.bagItems.length; i++) {
               int rowCount;
               // A marker below 100 is followed by an entry count. The marker is never compared
               // with i, so bags are matched by position; for example, an empty bag 2 was saved as
               // 102 and is skipped.
               if ((rowCount = stream1.readInt()) >= 100) continue;

               int entries = stream1.readInt();
               for (int j = 0; j < entries; j++) {
                  int[] slot;
                  (slot = new int[11])[0] = stream1.readInt();
                  slot[1] = stream1.readInt();
                  slot[2] = stream1.readInt();
                  slot[3] = stream1.readInt();
                  slot[4] = stream1.readInt();
                  slot[5] = stream1.readInt();
                  slot[6] = stream1.readInt();
                  slot[7] = stream1.readInt();
                  slot[8] = stream1.readInt();
                  slot[9] = stream1.readInt();
                  slot[10] = stream1.readInt();
                  // Entries are appended, so anything bagItems already holds stays ahead of the
                  // loaded slots; each slot is a fresh 11-int array.
                  this.gameData.bagItems[i].addElement(slot);
               }
            }

            this.stage = stream1.readInt();
            this.gameData.bonusAttack = stream1.readInt();
            this.gameData.bonusDefense = stream1.readInt();
            this.gameData.bonusSpeed = stream1.readInt();
            this.gameData.bonusLuck = stream1.readInt();
            this.gameData.gold = stream1.readInt();
            this.gameData.maxLevel = stream1.readInt();
            this.chapter = stream1.readInt();
            this.progressFlag = stream1.readBoolean();

            for (i = 0; i < this.clearedFlags.length; i++) {
               this.clearedFlags[i] = stream1.readBoolean();
            }

            for (i = 0; i < this.animTable.length; i++) {
               for (int j = 0; j < this.animTable[i].length; j++) {
                  this.animTable[i][j] = stream1.readInt();
               }
            }

            int readInt;
            // A count of 0 stands for a null grid, so a saved non-null grid with zero rows comes
            // back as null.
            if ((readInt = stream1.readInt()) != 0) {
               this.collisionGrid = new int[readInt][];
               for (i = 0; i < this.collisionGrid.length; i++) {
                  this.collisionGrid[i] = new int[stream1.readInt()];
                  for (int j = 0; j < this.collisionGrid[i].length; j++) {
                     this.collisionGrid[i][j] = stream1.readInt();
                  }
               }
            } else {
               this.collisionGrid = null;
            }

            // Runs before the button data is read. Button values are read in actors2 order for
            // non-null entries only, so actors2 must end up with the same non-null layout it had
            // at save time.
            this.rebuildUnits();

            if (this.actors2 != null) {
               for (i = 0; i < this.actors2.length; i++) {
                  if (this.actors2[i] != null) {
                     Button button = this.actors2[i];
                     DataInputStream stream2 = stream1;
                     Button button1 = button;

                     try {
                        button1.progress = stream2.readInt();
                        button1.enabled = stream2.readBoolean();
                     } catch (IOException e1) {
                        IOException e2 = e1;
                        e1.printStackTrace();
                     }
                  }
               }
            }

            stream1.close();
            stream.close();
         }

         store.closeRecordStore();
         System.out.println("Load Success");
      } catch (Exception e1) {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e2) {
            }
         }
      }
   }

   /**
    * Starts new progress: camera, chapter, row and stage counters go to zero, lastMode to 1, an
    * all-false visited grid replaces the old one, and a new Hero replaces gameData.
    */
   private void resetGame() {
      this.cameraTileX = 0;
      this.lastMode = 1;
      this.chapter = 0;
      this.lastTileRow = 0;
      this.stage = 0;
      this.visited = new boolean[41][14];

      for (int i = 0; i < this.visited.length; i++) {
         for (int j = 0; j < this.visited[i].length; j++) {
            this.visited[i][j] = false;
         }
      }

      this.gameData = new Hero();
      System.gc();
   }

   /**
    * Serializes everything loadGame reads, with storePosition run before any field is written. The
    * record is built in memory and stored only at the end, so an exception before setRecord leaves
    * the previous save untouched. Exceptions are swallowed after the store is closed.
    */
   private void saveGame() {
      RecordStore store = null;
      try {
         this.storePosition();
         // A null table is recorded as a true flag and no data is written for it; loadGame checks
         // the same flags to decide whether to read.
         if (this.gameData.database.tableA == null) {
            this.fadeOut = true;
         } else {
            this.fadeOut = false;
         }

         if (this.gameData.database.tableB == null) {
            this.fadeIn = true;
         } else {
            this.fadeIn = false;
         }

         store = RecordStore.openRecordStore("wwtw", true);
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         DataOutputStream stream1;
         (stream1 = new DataOutputStream(stream)).writeInt(this.gameData.activeIds.length);

         int i;
         int j;
         for (i = 0; i < this.gameData.activeIds.length; i++) {
            stream1.writeInt(this.gameData.activeIds[i]);
            System.out.println(new StringBuffer("our.r_team[").append(i).append("]").append(this.gameData.activeIds[i]).toString());
         }

         System.out.println(new StringBuffer("our.r_team.length:").append(this.gameData.activeIds.length).toString());

         stream1.writeInt(this.gameData.slotIds.length);
         for (i = 0; i < this.gameData.slotIds.length; i++) {
            stream1.writeInt(this.gameData.slotIds[i]);
         }

         // Written without a length, matching the fixed three ints loadGame reads.
         for (i = 0; i < Hero.startEquip.length; i++) {
            stream1.writeInt(Hero.startEquip[i]);
         }

         stream1.writeInt(this.gameData.skillLevels.length);

         for (i = 0; i < this.gameData.skillLevels.length; i++) {
            stream1.writeInt(this.gameData.skillLevels[i].length);

            for (j = 0; j < this.gameData.skillLevels[i].length; j++) {
               stream1.writeInt(this.gameData.skillLevels[i][j]);
            }
         }

         stream1.writeInt(this.gameData.heroRows.length);
         for (i = 0; i < this.gameData.heroRows.length; i++) {
            stream1.writeInt(this.gameData.heroRows[i].length);

            for (j = 0; j < this.gameData.heroRows[i].length; j++) {
               stream1.writeInt(this.gameData.heroRows[i][j]);
            }
         }

         stream1.writeBoolean(this.fadeOut);
         stream1.writeBoolean(this.fadeIn);
         if (!this.fadeOut) {
            stream1.writeInt(this.gameData.database.tableA.length);

            for (i = 0; i < this.gameData.database.tableA.length; i++) {
               stream1.writeInt(this.gameData.database.tableA[i].length);

               for (j = 0; j < this.gameData.database.tableA[i].length; j++) {
                  stream1.writeInt(this.gameData.database.tableA[i][j]);
               }
            }
         }

         if (!this.fadeIn) {
            stream1.writeInt(this.gameData.database.tableB.length);

            for (i = 0; i < this.gameData.database.tableB.length; i++) {
               stream1.writeInt(this.gameData.database.tableB[i].length);

               for (j = 0; j < this.gameData.database.tableB[i].length; j++) {
                  stream1.writeInt(this.gameData.database.tableB[i][j]);
               }
            }
         }

         for (i = 0; i < this.visited.length; i++) {
            for (j = 0; j < this.visited[i].length; j++) {
               stream1.writeBoolean(this.visited[i][j]);
            }
         }

         for (i = 0; i < this.gameData.bagItems.length; i++) {
            if (this.gameData.bagItems[i].size() > 0) {
               stream1.writeInt(i);
               stream1.writeInt(this.gameData.bagItems[i].size());

               for (j = 0; j < this.gameData.bagItems[i].size(); j++) {
                  int[] slot = (int[])this.gameData.bagItems[i].elementAt(j);
                  System.out.println(new StringBuffer("temp:").append(slot.length).toString());
                  stream1.writeInt(slot[0]);
                  stream1.writeInt(slot[1]);
                  stream1.writeInt(slot[2]);
                  stream1.writeInt(slot[3]);
                  stream1.writeInt(slot[4]);
                  stream1.writeInt(slot[5]);
                  stream1.writeInt(slot[6]);
                  stream1.writeInt(slot[7]);
                  stream1.writeInt(slot[8]);
                  stream1.writeInt(slot[9]);
                  stream1.writeInt(slot[10]);
               }
            } else {
               // An empty bag is written as i + 100 with no count. A non-empty bag is written as
               // i, its size, then 11 ints per slot, so every slot needs at least 11 elements.
               stream1.writeInt(i + 100);
            }
         }

         stream1.writeInt(this.stage);
         stream1.writeInt(this.gameData.bonusAttack);
         stream1.writeInt(this.gameData.bonusDefense);
         stream1.writeInt(this.gameData.bonusSpeed);
         stream1.writeInt(this.gameData.bonusLuck);
         stream1.writeInt(this.gameData.gold);
         stream1.writeInt(this.gameData.maxLevel);
         stream1.writeInt(this.chapter);
         stream1.writeBoolean(this.progressFlag);

         for (i = 0; i < this.clearedFlags.length; i++) {
            stream1.writeBoolean(this.clearedFlags[i]);
         }

         for (i = 0; i < this.animTable.length; i++) {
            for (j = 0; j < this.animTable[i].length; j++) {
               stream1.writeInt(this.animTable[i][j]);
            }
         }

         if (this.collisionGrid != null) {
            stream1.writeInt(this.collisionGrid.length);
            for (i = 0; i < this.collisionGrid.length; i++) {
               stream1.writeInt(this.collisionGrid[i].length);

               for (j = 0; j < this.collisionGrid[i].length; j++) {
                  stream1.writeInt(this.collisionGrid[i][j]);
               }
            }
         } else {
            // loadGame reads this 0 as a null grid.
            stream1.writeInt(0);
         }

         if (this.actors2 != null) {
            for (i = 0; i < this.actors2.length; i++) {
               if (this.actors2[i] != null) {
                  Button button = this.actors2[i];
                  DataOutputStream stream2 = stream1;
                  Button button1 = button;

                  try {
                     stream2.writeInt(button1.progress);
                     stream2.writeBoolean(button1.enabled);
                  } catch (IOException e1) {
                     IOException e2 = e1;
                     e1.printStackTrace();
                  }
               }
            }
         }

         byte[] bs = stream.toByteArray();
         // In a new store, addRecord creates record ID 1, the ID that loadGame and later saves
         // address directly.
         if (store.getNumRecords() > 0) {
            store.setRecord(1, bs, 0, bs.length);
         } else {
            store.addRecord(bs, 0, bs.length);
         }

         stream1.close();
         stream.close();
         store.closeRecordStore();
         System.out.println("Save Success");
      } catch (Exception e1) {
         if (store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e2) {
            }
         }
      }
   }

   /**
    * Opening with create set to true makes an empty store when none exists, so continueAvailable
    * ends up false instead of failing. An exception leaves the flag as it was.
    */
   private void checkSaveExists() {
      try {
         RecordStore store;
         if ((store = RecordStore.openRecordStore("wwtw", true)).getNumRecords() > 0) {
            this.continueAvailable = true;
         } else {
            this.continueAvailable = false;
         }

         store.closeRecordStore();
      } catch (Exception e1) {
      }
   }

   // A '@' marks the next character to be drawn again in red
   public static void drawHighlightedText(Graphics graphics, String text, int x, int y, int maxWidth, int lineHeight, int charCount) {
      // Clamped so a counter past the end draws the whole string and a negative one draws nothing.
      if (charCount < 0) {
         charCount = 0;
      }

      if (charCount > text.length()) {
         charCount = text.length();
      }

      graphics.setFont(font);
      // The caller's color is restored at the end; text is drawn in 16777215, which is white
      // (0xFFFFFF).
      int color = graphics.getColor();
      graphics.setColor(16777215);
      String shown = "";
      int highlight = 0;

      for (int i = 0; i < charCount; i++) {
         String ch;
         // '@' only arms the highlight and takes no cell; if it is the last character within
         // charCount, nothing is tinted.
         if ((ch = text.substring(i, i + 1)).equals("@")) {
            highlight = 1;
         } else {
            // Each glyph sits at x plus one fixed character's width times the count of characters
            // already shown, so cells are uniform whatever each glyph's own width. With a cell
            // width of 12, "a@bc" puts a at x, b at x + 12 (white, then red over it) and c at x +
            // 24. Anchor 0 means top-left.
            graphics.drawString(ch, font.charWidth('\u9676') * shown.length() + x, y, 0);
            if (highlight != 0) {
               graphics.setColor(16711680);
               graphics.drawString(ch, font.charWidth('\u9676') * shown.length() + x, y, 0);
               graphics.setColor(16777215);
               highlight = 0;
            }

            shown = new StringBuffer(String.valueOf(shown)).append(ch).toString();
         }
      }

      graphics.setColor(color);
   }
}
