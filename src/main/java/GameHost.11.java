import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas that holds the current session state, saves it to the "wwtw" record store, and sets
 * up each level's recruit event.
 */
public final class GameHost extends Canvas implements Runnable {
    private String[] labels = null;
    private int numBlocks;
    private String[] dialogLines;
    public int mapId;
    private String[] textLines;
    private static int tickCounter = 0;
    private Effect[] effects;
    /**
     * drawColoredText reads this font for both rendering and column spacing.
     */
    public static Font font;
    public static boolean soundOn = true;
    private int offsetX;
    private int offsetY;
    private int blockIndex;
    private boolean blocked;
    private Vector layerNames;
    private boolean hasPrimaryMap;
    private boolean hasSecondaryMap;
    private boolean hasLevels;
    CommandText gameState;
    private TransitionTask creditsScreen;
    private boolean recruitMode;
    private boolean enemyFirst;
    private boolean aiReady;
    private int routineIndex;
    static boolean editMode = false;
    /**
     * Saved row by row without sizes, so its shape must stay the same between save and load.
     */
    private boolean[][] hitFlags;
    private boolean[] flags;
    private int objectPage;
    public int cgIndex;
    ChapterScript[] chapterScripts;
    /**
     * Saved row by row without sizes, like hitFlags.
     */
    private int[][] counters;
    /**
     * May be null. The save writes a count of 0 in that case.
     */
    public int[][] extraData;

    private void saveProgress() {
        try {
            saveHeroState();
            //================================================================
            //Check for new assets and set flags appropriately
            //================================================================
            if (gameState.player.primaryMap == null) { hasPrimaryMap = true; } else { hasPrimaryMap = false; }
            if (gameState.player.secondaryMap == null) { hasSecondaryMap = true; } else { hasSecondaryMap = false; }
            //Open up slot
            RecordStore ourRs = RecordStore.openRecordStore("wwtw", true);
            //Write out data
            ByteArrayOutputStream baOS = new ByteArrayOutputStream();
            DataOutputStream dOS = new DataOutputStream(baOS);
            //================================================================
            //Save the player
            //================================================================
            //Write out the number of party members.
            dOS.writeInt(gameState.team.length);
            //Write out their information
            for (int i = 0; i < gameState.team.length; i++) {
                dOS.writeInt(gameState.team[i]);
                System.out.println("our.r_team[" + i + "]" + gameState.team[i]);
            }
            System.out.println("our.r_team.length:" + gameState.team.length);
            dOS.writeInt(gameState.roster.length);
            for (int i = 0; i < gameState.roster.length; i++) {
                dOS.writeInt(gameState.roster[i]);
            }
            //================================================================
            //Save the game state
            //================================================================
            for (int i = 0; i < CommandText.defaultValues.length; i++) {
                dOS.writeInt(CommandText.defaultValues[i]);
            }
            // Each row's length is written before its values, so rows of different lengths
            // round-trip.
            dOS.writeInt(gameState.tiles.length);
            for (int yy = 0; yy < gameState.tiles.length; yy++) {
                dOS.writeInt(gameState.tiles[yy].length);
                for (int xx = 0; xx < gameState.tiles[yy].length; xx++) {
                    dOS.writeInt(gameState.tiles[yy][xx]);
                }
            }
            dOS.writeInt(gameState.objects.length);
            for (int yy = 0; yy < gameState.objects.length; yy++) {
                dOS.writeInt(gameState.objects[yy].length);
                for (int xx = 0; xx < gameState.objects[yy].length; xx++) {
                    dOS.writeInt(gameState.objects[yy][xx]);
                }
            }
            //================================================================
            //Save the map
            //================================================================
            dOS.writeBoolean(hasPrimaryMap);
            dOS.writeBoolean(hasSecondaryMap);
            // Only present when the player has a primary map. Each row is length-prefixed.
            if (hasPrimaryMap == false) {
                dOS.writeInt(gameState.player.primaryMap.length);
                for (int i = 0; i < gameState.player.primaryMap.length; i++) {
                    dOS.writeInt(gameState.player.primaryMap[i].length);
                    for (int j = 0; j < gameState.player.primaryMap[i].length; j++) {
                        dOS.writeInt(gameState.player.primaryMap[i][j]);
                    }
                }

            }
            // Only present when the player has a secondary map. Same layout as the primary map.
            if (hasSecondaryMap == false) {
                dOS.writeInt(gameState.player.secondaryMap.length);
                for (int i = 0; i < gameState.player.secondaryMap.length; i++) {
                    dOS.writeInt(gameState.player.secondaryMap[i].length);
                    for (int j = 0; j < gameState.player.secondaryMap[i].length; j++) {
                        dOS.writeInt(gameState.player.secondaryMap[i][j]);
                    }
                }

            }
            //================================================================
            //Save hit flags
            //================================================================
            for (int i = 0; i < hitFlags.length; i++) {
                for (int j = 0; j < hitFlags[i].length; j++) {
                    dOS.writeBoolean(hitFlags[i][j]);
                }
            }
            //================================================================
            //Save events.
            //================================================================
            for (int i = 0; i < gameState.eventLists.length; i++) {
                // An empty list writes only the marker i + 100 (list 3 writes 103); a non-empty
                // one writes its index, its size, then 11 ints per entry. The two cases stay
                // distinct only while there are fewer than 100 lists.
                if (gameState.eventLists[i].size() > 0) {
                    dOS.writeInt(i);
                    dOS.writeInt(gameState.eventLists[i].size());
                    for (int p = 0; p < gameState.eventLists[i].size(); p++) {
                        int[] temp = (int[]) gameState.eventLists[i].elementAt(p);
                        System.out.println("temp:" + temp.length);
                        // Every entry must hold at least 11 ints. A shorter array throws here, the
                        // outer catch swallows it, and nothing is stored.
                        dOS.writeInt(temp[0]);
                        dOS.writeInt(temp[1]);
                        dOS.writeInt(temp[2]);
                        dOS.writeInt(temp[3]);
                        dOS.writeInt(temp[4]);
                        dOS.writeInt(temp[5]);
                        dOS.writeInt(temp[6]);
                        dOS.writeInt(temp[7]);
                        dOS.writeInt(temp[8]);
                        dOS.writeInt(temp[9]);
                        dOS.writeInt(temp[10]);
                    }
                } else {
                    dOS.writeInt(i + 100);
                }
            }

            //================================================================
            //Save environmental information
            //================================================================
            dOS.writeInt(mapId);
            dOS.writeInt(gameState.weather);
            dOS.writeInt(gameState.timeOfDay);
            dOS.writeInt(gameState.locationId);
            dOS.writeInt(gameState.music);
            dOS.writeInt(gameState.background);
            dOS.writeInt(gameState.theme);
            dOS.writeInt(cgIndex);
            dOS.writeBoolean(blocked);
            //================================================================
            //Save flags
            //================================================================
            for (int i = 0; i < flags.length; i++) {
                dOS.writeBoolean(flags[i]);
            }
            for (int i = 0; i < counters.length; i++) {
                for (int j = 0; j < counters[i].length; j++) {
                    dOS.writeInt(counters[i][j]);
                }
            }
            //================================================================
            //Save extra information
            //================================================================
            if (extraData == null) {
                dOS.writeInt(0);
            } else {
                dOS.writeInt(extraData.length);
                for (int i = 0; i < extraData.length; i++) {
                    dOS.writeInt(extraData[i].length);
                    for (int j = 0; j < extraData[i].length; j++) {
                        dOS.writeInt(extraData[i][j]);
                    }
                }
            }

            if (chapterScripts != null) {
                for (int i = 0; i < chapterScripts.length; i++) {
                    // Null slots are skipped without a marker, so the number of values written
                    // here depends on which slots are filled, not on the array length.
                    if (chapterScripts[i] != null) {
                        ChapterScript script = chapterScripts[i];
                        // A write failure for one script is printed and the loop moves on. The
                        // buffer may then hold only part of that script's fields.
                        try {
                            dOS.writeInt(script.progress);
                            dOS.writeBoolean(script.completed);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // The record is built fully in memory before the store is touched. A failure anywhere
            // above leaves the previously saved record unchanged.
            byte[] b = baOS.toByteArray();
            // Add the record
            if (ourRs.getNumRecords() > 0) {
                ourRs.setRecord(1, b, 0, b.length);
            } else {
                ourRs.addRecord(b, 0, b.length);
            }
            // Close the recordstore
            dOS.close();
            baOS.close();
            ourRs.closeRecordStore();
            System.out.println("Save Success");
        } catch (Exception e) {
        }
    }

    /**
     * Sets hasLevels to whether a saved record exists, creating the store if needed.
     */
    private void checkSavedGame() {
        try {
            // Open up the RecordStore and see if it opened
            RecordStore ourRs = RecordStore.openRecordStore("wwtw", true);
            // If record doesn't exist then the game has never been saved
            if (ourRs.getNumRecords() > 0) {
                hasLevels = true;
            } else {
                hasLevels = false;
            }
            ourRs.closeRecordStore();

        } catch (Exception e) {
        }
    }

    /**
     * Draws up to stop characters on a fixed-width grid. An '@' is not drawn and takes no column,
     * but it still counts toward stop. The character after it is drawn white and then overdrawn
     * red. Example: "a@bc" with stop 4 puts a at x, b at x + w in red and c at x + 2w, where w is
     * the width of the measuring character.
     */
    public static void drawColoredText(Graphics g, String str, int x, int y, int size, int color, int stop) {
        // stop is clamped to 0..length, so a negative value draws nothing and a large one draws
        // the whole string.
        if (stop < 0) {
            stop = 0;
        }
        if (stop > str.length()) {
            stop = str.length();
        }
        // Relies on the static font having been set. A null font fails at charWidth below.
        g.setFont(font);
        int tempColor = g.getColor();
        g.setColor(16777215);
        String currentString = "";
        boolean action = false;
        for (int i = 0; i < stop; i++) {
            String temp = str.substring(i, i + 1);
            // '@' marks the next character to be drawn highlighted
            if (temp.equals("@")) {
                action = true;
            } else {
                // The offset uses one fixed character width times the number of characters already
                // drawn, not the real width of each glyph.
                g.drawString(temp, x + (currentString.length() * font.charWidth('\u9676')), y, 0);
                if (action == true) {
                    g.setColor(16711680);
                    g.drawString(temp, x + (currentString.length() * font.charWidth('\u9676')), y, 0);
                    g.setColor(16777215);
                    action = false;
                }
                currentString += temp;
            }

        }
        // The caller's colour is restored, so drawing text does not leak white or red into later
        // drawing.
        g.setColor(tempColor);
    }

    /**
     * Builds the recruit event from the roster and a map-dependent enemy group, configures its
     * speed, and runs it before switching screen. Any exception is printed and ends setup early.
     */
    private void setupLevel() {
        try {
            int i = 0;
            int j = 0;
            tickRepaint();
            loadMenuImages();
            tickRepaint();
            // Normal game mode
            if (editMode == false) {
                // Negative roster entries count as empty slots. Only entries of zero or more are
                // recruited.
                for (i = 0; i < gameState.roster.length; i++) {
                    if (gameState.roster[i] >= 0) {
                        j++;
                    }
                }
            } // Edit mode
            else {
                for (i = 0; i < gameState.roster.length; i++) {
                    if (gameState.roster[i] >= 0) {
                        j++;
                    }
                }
            }

            // Sized by the count above. The copy below uses the same test, so every slot is filled
            // in roster order.
            int[] recruitEvent = new int[j];
            // Normal game mode
            if (editMode == false) {
                // Recruit who we can.
                int o = 0;
                for (i = 0; i < gameState.roster.length; i++) {
                    if (gameState.roster[i] >= 0) {
                        recruitEvent[o] = gameState.roster[i];
                        o++;
                    }
                }
            } // Edit mode
            else {
                // Recruit who we can.
                int o = 0;
                for (i = 0; i < gameState.roster.length; i++) {
                    if (gameState.roster[i] >= 0) {
                        recruitEvent[o] = gameState.roster[i];
                        o++;
                    }
                }
            }
            tickRepaint();
            // Generate recruitable enemies
            int[][] recruitEnemies = null;
            if (editMode == false) {
                switch (mapId) {
                    case 2:
                        if (cgIndex >= 34 && cgIndex < 50) {
                            recruitEnemies = new int[Math.abs(GfxUtil.randomInt(5, 5))][2];
                            int[] choice = new int[]{14, 16};
                            for (int k = 0; k < recruitEnemies.length; k++) {
                                recruitEnemies[k][0] = choice[Math.abs(GfxUtil.randomInt(0, 1))]; // Type
                                recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(56, 59)); // Level
                            }
                        } else {
                            recruitEnemies = new int[Math.abs(GfxUtil.randomInt(2, 3))][2];
                            for (int k = 0; k < recruitEnemies.length; k++) {
                                // Rows whose type comes out as anything other than 1 or 2 keep the
                                // array default level of 0.
                                recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(0, 1));
                                if (recruitEnemies[k][0] == 1) {
                                    recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(2, 4)); // Level
                                } else if (recruitEnemies[k][0] == 2) {
                                    recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(2, 4)); // Level
                                }
                            }
                        }
                        break;
                    case 3:
                        if (cgIndex >= 34 && cgIndex < 50) {
                            recruitEnemies = new int[Math.abs(GfxUtil.randomInt(5, 5))][2];
                            int[] choice = new int[]{15, 16};
                            for (int k = 0; k < recruitEnemies.length; k++) {
                                recruitEnemies[k][0] = choice[Math.abs(GfxUtil.randomInt(0, 1))]; // Type
                                recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(56, 59)); // Level
                            }
                        } else {
                            recruitEnemies = new int[Math.abs(GfxUtil.randomInt(2, 3))][2];
                            for (int k = 0; k < recruitEnemies.length; k++) {
                                recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(0, 1));
                                recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(4, 6)); // Level
                            }
                        }
                        break;
                    case 5:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(2, 3))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(1, 2));
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(6, 9));
                        }
                        break;
                    case 6:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(2, 3))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(3, 4));
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(9, 11));
                        }
                        break;
                    case 7:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(2, 3))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(4, 5));
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(11, 13));
                        }
                        break;
                    case 8:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(2, 4))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(3, 5));
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(12, 15));
                        }
                        break;
                    case 13:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(5, 5))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(6, 7));
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(17, 19));
                        }
                        break;
                    case 14:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(5, 5))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(7, 8));
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(19, 21));
                        }
                        break;
                    case 16:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(5, 5))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(7, 8));
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(23, 25));
                        }
                        break;
                    case 17:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(5, 5))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(9, 10));
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(25, 28));
                        }
                        break;
                    case 19:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(4, 5))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(10, 11));
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(31, 34));
                        }
                        break;
                    case 20:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(5, 5))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(9, 11));
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(34, 37));
                        }
                        break;
                    case 22:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(5, 5))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            recruitEnemies[k][0] = Math.abs(GfxUtil.randomInt(12, 13));
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(42, 45));
                        }
                        break;
                    case 23:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(5, 5))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            int[] cType = new int[]{13, 15};
                            recruitEnemies[k][0] = cType[Math.abs(GfxUtil.randomInt(0, 1))]; // Type
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(45, 48));     // Level
                        }
                        break;
                    case 27:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(5, 5))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            int[] cType = new int[]{16, 17};
                            recruitEnemies[k][0] = cType[Math.abs(GfxUtil.randomInt(0, 1))]; // Type
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(63, 66));     // Level
                        }
                        break;
                    case 28:
                        recruitEnemies = new int[Math.abs(GfxUtil.randomInt(5, 5))][2];
                        for (int k = 0; k < recruitEnemies.length; k++) {
                            int[] cType = new int[]{16, 17};
                            recruitEnemies[k][0] = cType[Math.abs(GfxUtil.randomInt(0, 1))]; // Type
                            recruitEnemies[k][1] = Math.abs(GfxUtil.randomInt(66, 69));     // Level
                        }
                        break;
                }
            } // Edit mode: fixed enemies per CG index.
            else {
                // Edit mode ignores the map and picks a fixed group by CG index.
                switch (cgIndex) {
                    case 3:
                        recruitEnemies = new int[2][2];
                        recruitEnemies[0][0] = 18;
                        recruitEnemies[0][1] = 1;
                        recruitEnemies[1][0] = 18;
                        recruitEnemies[1][1] = 1;
                        break;
                    case 18:
                        recruitEnemies = new int[1][2];
                        for (i = 0; i <= 0; i++) {
                            recruitEnemies[i][0] = 21;
                            recruitEnemies[i][1] = 19;
                        }
                        break;
                    case 5:
                        recruitEnemies = new int[1][2];
                        for (i = 0; i <= 0; i++) {
                            recruitEnemies[i][0] = 0;
                            recruitEnemies[i][1] = 2;
                        }
                        break;
                    case 13:
                        recruitEnemies = new int[1][2];
                        for (i = 0; i <= 0; i++) {
                            recruitEnemies[i][0] = 19;
                            recruitEnemies[i][1] = 16;
                        }
                        break;
                    case 26:
                        recruitEnemies = new int[1][2];
                        for (i = 0; i <= 0; i++) {
                            recruitEnemies[i][0] = 26;
                            recruitEnemies[i][1] = 80;
                        }
                        break;
                    case 16:
                        recruitEnemies = new int[1][2];
                        for (i = 0; i <= 0; i++) {
                            recruitEnemies[i][0] = 20;
                            recruitEnemies[i][1] = 18;
                        }
                        break;
                    // Position in the array, not the order of assignment, decides which entry is
                    // which. The entry at index 1 sits between the other two.
                    case 20:
                        recruitEnemies = new int[3][2];
                        recruitEnemies[1][0] = 22;
                        recruitEnemies[1][1] = 23;
                        recruitEnemies[0][0] = 7;
                        recruitEnemies[0][1] = 20;
                        recruitEnemies[2][0] = 8;
                        recruitEnemies[2][1] = 20;
                        break;
                    case 22:
                        recruitEnemies = new int[2][2];
                        recruitEnemies[0][0] = 23;
                        recruitEnemies[0][1] = 30;
                        recruitEnemies[1][0] = 24;
                        recruitEnemies[1][1] = 30;
                        break;
                    case 25:
                        recruitEnemies = new int[3][2];
                        recruitEnemies[1][0] = 25;
                        recruitEnemies[1][1] = 42;
                        recruitEnemies[0][0] = 9;
                        recruitEnemies[0][1] = 35;
                        recruitEnemies[2][0] = 11;
                        recruitEnemies[2][1] = 35;
                        break;
                    case 30:
                        recruitEnemies = new int[3][2];
                        recruitEnemies[1][0] = 27;
                        recruitEnemies[1][1] = 50;
                        recruitEnemies[0][0] = 10;
                        recruitEnemies[0][1] = 40;
                        recruitEnemies[2][0] = 11;
                        recruitEnemies[2][1] = 40;
                        break;
                    case 35:
                        recruitEnemies = new int[2][2];
                        for (i = 0; i < 2; i++) {
                            recruitEnemies[0][0] = 29;
                            recruitEnemies[0][1] = 63;
                            recruitEnemies[1][0] = 30;
                            recruitEnemies[1][1] = 63;
                        }
                        break;
                    case 40:
                        recruitEnemies = new int[1][2];
                        for (i = 0; i <= 0; i++) {
                            recruitEnemies[i][0] = 31;
                            recruitEnemies[i][1] = 72;
                        }
                        break;
                }

            }

            tickRepaint();
            // Enemies act first only outside edit mode.
            if (editMode == true) {
                enemyFirst = false;
            } else {
                enemyFirst = true;
            }
            aiReady = true;
            creditsScreen = new TransitionTask(this, recruitEvent, recruitEnemies, enemyFirst, aiReady);
            recruitMode = false;
            routineIndex = 0;
            tickRepaint();
            // If no case above matched, recruitEnemies is null and this throws. The catch prints
            // it, and speed, start and the switch to screen 46 are all skipped.
            creditsScreen.setup(gameState, recruitEvent.length, recruitEnemies.length);
            tickRepaint();
            // Speed depends on the map
            int speed = 1;
            GfxUtil.randomInt(0, 100);

            // Maps 7 to 9 run at speed 3, maps 12 to 26 at speed 2, and every other map at 1.
            if (mapId == 7 || mapId == 8 || mapId == 9) {
                speed = 3;
            } else if (mapId > 11 && mapId < 27) {
                speed = 2;
            }
            tickRepaint();
            creditsScreen.setSpeed(speed);
            // Start it up.
            tickRepaint();
            creditsScreen.start();
            tickRepaint();
            creditsScreen.prepare();
            creditsScreen.finish();
            tickRepaint();
            // soundOn is static, so this turns sound off for the whole game, and nothing here
            // turns it back on.
            if (cgIndex > 5) {
                soundOn = false;
            }
            if (cgIndex == 5) {
                // Replaces the static pattern shared by every TransitionTask, not just this one.
                TransitionTask.pattern = new int[]{1, 1, 1, 1, 1, 1, 1, 0, 0, 1};
            }

            for (i = 0; i < 50; i++) {
                tickRepaint();
            }
            setScreen(46);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
