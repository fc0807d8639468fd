import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameHost extends Canvas implements Runnable {
    public static boolean paused = false;
    private String[] labels2 = null;
    private int frameCounter = 0;
    public boolean fightStarted;
    private String[] textLines;
    public int mapId;
    private String[] dialogLines;
    static int screenState = -1;
    static boolean keyFire = false;
    static boolean keyBack = false;
    static boolean keySelect = false;
    static boolean keyUp = false;
    static boolean keyDown = false;
    static boolean keyLeft = false;
    static boolean keyRight = false;
    static boolean anyKeyHeld = false;
    static boolean inMenu = false;
    private static boolean key7Held = false;
    private static boolean dialogOpen = false;
    private int spriteCount;
    private static int sceneCounter;
    private static int tickCounter = 0;
    private Actor player;
    private Actor[] sprites;
    private SpriteEntity[] effects;
    private static int entityCount;
    private int actorId;
    private boolean dialogOpen2;
    private boolean pendingDialog;
    private boolean blocked;
    private int cameraX;
    private int cameraY2;
    private int tileSize;
    private TileMap map;
    private static Player bgmPlayer;
    private static int currentTrack = -1;
    private VolumeControl volumeControl;
    private int volume;
    private boolean hasPrimaryMap;
    private boolean hasSecondaryMap;
    CommandText gameState;
    private boolean[][] hitFlags;
    private boolean[] flags;
    private int animTimer;

    private boolean isBattleActive;
    private boolean isShopOpen;
    private boolean autoAdvance;
    private int eventIndex;
    public int cgIndex;
    private int bannerTimer;
    ChapterScript[] chapterScripts;
    private int[][] counters;
    public int[][] extraData;

    /**
     * The screen is 240 by 320 and camera offsets are zero or negative. With cameraX -100, a unit
     * counts as visible between x 100 and 340, widened by half its bodyW. The bottom edge allows
     * an extra bodyH.
     */
    private boolean isOnScreen(Actor unit) {
        if (unit != null
                && unit.posX + unit.bodyW / 2 > -this.cameraX
                && unit.posY + unit.hitHeight / 2 > -this.cameraY2
                && unit.posX - unit.bodyW / 2 < -this.cameraX + 240
                && unit.posY - unit.hitHeight / 2 < -this.cameraY2 + 320 + unit.bodyH) {
            return true;
        }
        return false;
    }

    /**
     * Also requires the cell to be inside the map. A zero tileIndex counts as blocked.
     */
    private boolean isWalkable(int x, int y) {
        if (x >= 0
                && x < this.map.viewX
                && y >= 0
                && y < this.map.viewY
                && this.map.tileIndex[x][y] != 0
                && this.map.tileIndex[x][y] != 0) {
            return true;
        }
        return false;
    }

    /**
     * The camera and player are reset first. If several sprites share the kind, the last one in
     * the array wins. If none match, 0,0 is used. Clearing paused lets keyPressed accept input
     * again.
     */
    private void centerOnUnit(int unitKind) {
        int foundX = 0;
        int foundY = 0;
        this.cameraY2 = 0;
        this.cameraX = 0;
        this.player.posX = 0;
        this.player.posY = 0;
        this.player.stepY = 0;
        this.player.stepCount = 0;

        for (int idx = 0; idx < this.spriteCount; ++idx) {
            if (this.sprites[idx] != null
                    && this.sprites[idx].kind == unitKind) {
                foundX = this.sprites[idx].posX;
                foundY = this.sprites[idx].posY;
            }
        }

        fillCells(foundX, foundY);
        paused = false;
        this.player.heading = 1;
    }

    /**
     * Same as centerOnUnit, but it also forces a map redraw. It advances the event index only in
     * auto-advance mode.
     */
    private void focusOnUnitFirstTurn(int unitKind) {
        int foundX = 0;
        int foundY = 0;
        this.cameraY2 = 0;
        this.cameraX = 0;
        this.player.posX = 0;
        this.player.posY = 0;
        this.player.stepY = 0;
        this.player.stepCount = 0;
        this.map.mapDirty = true;

        for (int idx = 0; idx < this.spriteCount; ++idx) {
            if (this.sprites[idx] != null
                    && this.sprites[idx].kind == unitKind) {
                foundX = this.sprites[idx].posX;
                foundY = this.sprites[idx].posY;
            }
        }

        fillCells(foundX, foundY);
        paused = false;
        this.player.heading = 1;

        if (this.autoAdvance) {
            ++this.eventIndex;
        }
    }

    /**
     * Scroll by one pixel if the player is centred and the camera can still move. Otherwise the
     * player walks within the 240x320 screen.
     */
    private void paintMapPass(int direction) {
        if (this.isDirectionClear(direction)) {
            if (this.scrollCamera(direction, 1, 1)) {
                this.player.nudge(direction);
            } else {
                this.player.moveStepOne(direction, 0, 0, 240, 320);
            }
        } else {
            this.player.moveStepOne(direction, 0, 0, 240, 320);
        }
    }

    /**
     * Same as paintMapPass, but it uses the player's own step sizes.
     */
    private void paintScroll(int direction) {
        if (this.isDirectionClear(direction)) {
            if (this.scrollCamera(direction, this.player.moveStepX, this.player.moveStepY)) {
                this.player.shiftPosition(direction);
            } else {
                this.player.moveIncrement(direction, 0, 0, 240, 320);
            }
        } else {
            this.player.moveIncrement(direction, 0, 0, 240, 320);
        }
    }

    /**
     * The camera scrolls only once the player has reached screen centre on that axis. For sides 2
     * and 3, stepY is compared with 120 (half of 240). For 0 and 1, stepCount minus 30 is compared
     * with 160 (half of 320). Any other direction counts as clear.
     */
    private boolean isDirectionClear(int direction) {
        int halfY = this.player.stepY;
        int halfX = this.player.stepCount - 30;
        if (direction == 3) {
            if (halfY < 120) {
                return false;
            }
            return true;
        } else if (direction == 2) {
            if (halfY > 120) {
                return false;
            }
            return true;
        } else if (direction == 1) {
            if (halfX < 160) {
                return false;
            }
            return true;
        } else if (direction == 0) {
            if (halfX > 160) {
                return false;
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * Camera offsets stay between 240 (or 320) minus the map size in pixels and 0. With viewX 30
     * and tileSize 16 the map is 480 wide, so cameraX runs from -240 to 0. Returns true only when
     * the camera moved, and callers then shift the player instead of walking it across the screen.
     * Unknown sides return true.
     */
    private boolean scrollCamera(int side, int stepX, int stepY) {
        switch (side) {
            case 0: {
                if (this.cameraY2 < 0) {
                    this.cameraY2 += stepY;
                    if (this.cameraY2 > 0) {
                        this.cameraY2 = 0;
                    }
                    return true;
                }
                return false;
            }
            case 1: {
                // This test is the same as cameraY2 being above its lower limit. The clamp below
                // stops an oversized step from scrolling past the map's bottom edge.
                if (this.cameraY2 - stepY > 320 - this.map.viewY * this.tileSize - stepY) {
                    this.cameraY2 -= stepY;
                    if (this.cameraY2 < 320 - this.map.viewY * this.tileSize) {
                        this.cameraY2 = 320 - this.map.viewY * this.tileSize;
                    }
                    return true;
                }
                return false;
            }
            case 2: {
                if (this.cameraX < 0) {
                    this.cameraX += stepX;
                    if (this.cameraX > 0) {
                        this.cameraX = 0;
                    }
                    return true;
                }
                return false;
            }
            case 3: {
                if (this.cameraX - stepX > 240 - this.map.viewX * this.tileSize - stepX) {
                    this.cameraX -= stepX;
                    if (this.cameraX < 240 - this.map.viewX * this.tileSize) {
                        this.cameraX = 240 - this.map.viewX * this.tileSize;
                    }
                    return true;
                }
                return false;
            }
            default: {
                return true;
            }
        }
    }

    private void loadMap(String mapPath) {
        int layerIndex;
        this.map = new TileMap();
        int li = 0;
        this.map.mapDirty = true;
        try {
            StringBuffer buffer = new StringBuffer();
            byte[] tmpBuff = new byte[1];
            String[] layerNames = new String[6];
            int inName = 0;
            InputStream is = this.map.getClass().getResourceAsStream(mapPath);
            int len = is.available() / 2;
            // Layer names are written between '$' and '#'; '^' ends the header.
            for (int k = 0; k < len; ++k) {
                is.read(tmpBuff);
                if (new String(tmpBuff).equals("^")) {
                    break;
                }
                if (new String(tmpBuff).equals("#")) {
                    inName = 0;
                    layerNames[li++] = buffer.toString();
                    buffer = new StringBuffer();
                }
                if (inName != 0) {
                    buffer.append(new String(tmpBuff));
                }
                if (new String(tmpBuff).equals("$")) {
                    inName = 1;
                    buffer = new StringBuffer();
                }
            }
            // Every named layer but the last is a drawing layer. The last one's data becomes
            // tileIndex, so a map needs at least one name.
            String[] lname = new String[li - 1];
            for (int k = 0; k < lname.length; ++k) {
                lname[k] = layerNames[k];
            }
            // Four single bytes follow the header: the map size in tiles, then the tileCount
            // values used below to fit the 240x320 screen.
            this.map.viewX = is.read();
            this.map.viewY = is.read();
            this.map.tileCountX = is.read();
            this.map.tileCountY = is.read();
            // Layers are stored row by row, viewX bytes per row. The loops below transpose them
            // into [x][y] order.
            byte[][] layersData = new byte[li][this.map.viewX * this.map.viewY];
            for (int i = 0; i < layersData.length; ++i) {
                is.read(layersData[i]);
            }
            // There is one collision layer per drawing layer. These follow the tile layers in the
            // stream, so the read order must not change.
            byte[][] collData = new byte[li - 1][this.map.viewX * this.map.viewY];
            for (layerIndex = 0; layerIndex < collData.length; ++layerIndex) {
                is.read(collData[layerIndex]);
            }
            is.close();
            this.map.tileLayers = new byte[li - 1][this.map.viewX][this.map.viewY];
            this.map.collisionLayers = new byte[li - 1][this.map.viewX][this.map.viewY];
            this.map.tileIndex = new int[this.map.viewX][this.map.viewY];
            for (layerIndex = 0; layerIndex < this.map.tileLayers.length; ++layerIndex) {
                int k = 0;
                for (int j = 0; j < this.map.viewY; ++j) {
                    for (int i = 0; i < this.map.viewX; ++i) {
                        this.map.tileLayers[layerIndex][i][j] = layersData[layerIndex][k++];
                    }
                }
            }
            layerIndex = 0;
            while (layerIndex < this.map.collisionLayers.length) {
                int k = 0;
                for (int j = 0; j < this.map.viewY; ++j) {
                    for (int i = 0; i < this.map.viewX; ++i) {
                        this.map.collisionLayers[layerIndex][i][j] = collData[layerIndex][k++];
                    }
                }
                ++layerIndex;
            }
            int k = 0;
            for (int j = 0; j < this.map.viewY; ++j) {
                for (int i = 0; i < this.map.viewX; ++i) {
                    // Bytes above 127 become negative here. isWalkable only tests for nonzero, so
                    // they still count as walkable.
                    this.map.tileIndex[i][j] = layersData[li - 1][k++];
                }
            }
            if (240 / this.map.tileCountX == 0) {
                this.map.mapWidth = 240 / this.map.tileCountX;
            } else {
                // Adds one cell for a partly visible tile at the edge. With tileCountX 16: 240 /
                // 16 = 15, so mapWidth is 16.
                this.map.mapWidth = 240 / this.map.tileCountX + 1;
            }
            if (320 / this.map.tileCountY == 0) {
                this.map.mapHeight = 320 / this.map.tileCountY;
            } else {
                this.map.mapHeight = 320 / this.map.tileCountY + 1;
            }
            if (this.map.overlayImage == null) {
                // + binds tighter than <<, so this is (mapWidth + 1) * 16. With mapWidth 16 that
                // is 272 pixels.
                this.map.overlayImage = Image.createImage(this.map.mapWidth + 1 << 4, this.map.mapHeight + 1 << 4);
            }
            if (this.map.shadowImage == null) {
                this.map.shadowImage = Image.createImage(this.map.mapWidth + 1 << 4, this.map.tileCountY);
            }
            this.map.frontGraphics = this.map.overlayImage.getGraphics();
            this.map.backGraphics = this.map.shadowImage.getGraphics();
            String[] temp = lname;
            this.map.mapState = temp.length;
            this.map.mapImage = GfxUtil.loadImage(new StringBuffer().append("/map/").append(temp[0]).append(".png").toString());
            System.gc();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.cameraX = 0;
        this.cameraY2 = 0;
    }

    public final void keyPressed(int keyCode) {
        // While dialogOpen2 is set, every key is swallowed except 5 and centre select, which close
        // it. If a dialog was pending, closing also sets fightStarted.
        if (this.dialogOpen2) {
            if (53 == keyCode || -5 == keyCode) {
                this.dialogOpen2 = false;
                if (this.pendingDialog) {
                    this.fightStarted = true;
                    this.pendingDialog = false;
                }
            }
            return;
        }
        // Keys pressed while paused are dropped, not queued.
        if (paused) {
            return;
        }
        anyKeyHeld = true;
        // Positive codes are the characters of the keypad keys ('0'-'9' are 48-57, '*' 42, '#'
        // 35). Negative codes are device soft and arrow keys.
        switch (keyCode) {
            case -22:
            case -11:
            case -7:
            case 22: {
                keyBack = true;
                return;
            }
            case -21:
            case -6:
            case 21: {
                keyFire = true;
                return;
            }
            case -5:
            case 53: {
                keySelect = true;
                return;
            }
            case -4:
            case 54: {
                // Left and right are ignored during auto-advance, shop or battle, except on screen
                // state 40. Up and down also pass on state 50.
                if (!this.autoAdvance && !this.isShopOpen && !this.isBattleActive
                        || screenState == 40) {
                    keyRight = true;
                }
                return;
            }
            case -3:
            case 52: {
                if (!this.autoAdvance && !this.isShopOpen && !this.isBattleActive
                        || screenState == 40) {
                    keyLeft = true;
                }
                return;
            }
            case -2:
            case 56: {
                if (!this.autoAdvance && !this.isShopOpen && !this.isBattleActive
                        || screenState == 40
                        || screenState == 50) {
                    keyDown = true;
                }
                return;
            }
            case -1:
            case 50: {
                if (!this.autoAdvance && !this.isShopOpen && !this.isBattleActive
                        || screenState == 40
                        || screenState == 50) {
                    keyUp = true;
                }
                return;
            }
            case 35: {
                return;
            }
            case 42: {
                return;
            }
            case 48: {
                inMenu = true;
                return;
            }
            case 49: {
                return;
            }
            case 51: {
                return;
            }
            case 55: {
                key7Held = true;
                return;
            }
            case 57: {
                // Falls through into default, which only returns.
                dialogOpen = true;
            }
            default: {
                return;
            }
        }
    }

    public final void keyReleased(int keyCode) {
        // Any release clears anyKeyHeld, even while other keys are still down.
        anyKeyHeld = false;
        // Releases ignore the gates in keyPressed, so a flag set earlier can always be cleared.
        switch (keyCode) {
            case -22:
            case -11:
            case -7:
            case 22: {
                keyBack = false;
                return;
            }
            case -21:
            case -6:
            case 21: {
                keyFire = false;
                return;
            }
            case -5:
            case 53: {
                keySelect = false;
                return;
            }
            case -4:
            case 54: {
                keyRight = false;
                return;
            }
            case -3:
            case 52: {
                keyLeft = false;
                return;
            }
            case -2:
            case 56: {
                keyDown = false;
                return;
            }
            case -1:
            case 50: {
                keyUp = false;
                return;
            }
            case 35: {
                return;
            }
            case 42: {
                return;
            }
            case 48: {
                inMenu = false;
                return;
            }
            case 49: {
                return;
            }
            case 51: {
                return;
            }
            case 55: {
                key7Held = false;
                return;
            }
            case 57: {
                dialogOpen = false;
            }
            default: {
                return;
            }
        }
    }

    /**
     * After this no key counts as held until the next keyPressed.
     */
    public static void clearKeyStates() {
        keyFire = false;
        keyBack = false;
        keySelect = false;
        keyUp = false;
        keyDown = false;
        keyLeft = false;
        keyRight = false;
        anyKeyHeld = false;
        inMenu = false;
        key7Held = false;
        dialogOpen = false;
    }

    private void playMusic(int track) {
        this.volumeControl = null;
        // fightStarted acts as the music switch. When it is false, any player is stopped and
        // dropped and currentTrack returns to -1.
        if (this.fightStarted) {
            try {
                // Track 111 means stop the music. 400 and 300 are the Player STARTED and
                // PREFETCHED states.
                if (track == 111 && bgmPlayer != null) {
                    if (bgmPlayer.getState() == 400) {
                        bgmPlayer.stop();
                        bgmPlayer.close();
                    }
                    if (bgmPlayer.getState() == 300) {
                        bgmPlayer.deallocate();
                    }
                    currentTrack = -1;
                    return;
                }
                // Volume is reapplied on every call, even when the requested track is already
                // playing.
                if (bgmPlayer != null) {
                    if (this.volumeControl == null) {
                        this.volumeControl = (VolumeControl) ((Controllable) bgmPlayer).getControl("VolumeControl");
                    }
                    if (this.volumeControl != null) {
                        this.volumeControl.setLevel(this.volume);
                    }
                }
            } catch (Exception ex) {
                System.out.println("e");
                ex.printStackTrace();
            }
            // Asking for the track already playing does not restart it.
            if (currentTrack == track) {
                return;
            }
            try {
                if (bgmPlayer != null && currentTrack != -1) {
                    if (bgmPlayer.getState() == 400) {
                        bgmPlayer.stop();
                        bgmPlayer.close();
                    }
                    if (bgmPlayer.getState() == 300) {
                        bgmPlayer.deallocate();
                        bgmPlayer.close();
                    }
                }
                String filename = "";
                switch (track) {
                    case 0: {
                        filename = "/music/menu.mid";
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(filename), "audio/midi");
                        break;
                    }
                    case 1: {
                        filename = "/music/game.mid";
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(filename), "audio/midi");
                        break;
                    }
                    case 2: {
                        filename = "/music/battle.mid";
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(filename), "audio/midi");
                        break;
                    }
                    case 3: {
                        filename = "/logo.mid";
                        bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(filename), "audio/midi");
                        break;
                    }
                }
                if (bgmPlayer != null) {
                    bgmPlayer.realize();
                    bgmPlayer.prefetch();
                    // Track 3 plays once. All other tracks loop forever (-1).
                    if (track == 3) {
                        bgmPlayer.setLoopCount(1);
                    } else {
                        bgmPlayer.setLoopCount(-1);
                    }
                    bgmPlayer.start();
                }
                currentTrack = track;
                return;
            } catch (Exception ex) {
                System.out.println("@@eeee@@");
                ex.printStackTrace();
                // Resetting to -1 means the next call with any track tries to start it again.
                currentTrack = -1;
                return;
            }
        }
        try {
            if (bgmPlayer != null) {
                if (bgmPlayer.getState() == 400) {
                    bgmPlayer.stop();
                    bgmPlayer.close();
                }
                if (bgmPlayer.getState() == 300) {
                    bgmPlayer.deallocate();
                }
                currentTrack = -1;
                bgmPlayer = null;
            }
        } catch (Exception ex) {
            System.out.println("@@eee2@@");
            ex.printStackTrace();
        }
    }

    private void loadGame() {
        try {
            // Loading reads fields in a fixed order with no tags. Every read must match the order
            // the save was written in. Arrays are prefixed by their int length.
            RecordStore our = RecordStore.openRecordStore("wwtw", true);
            if (our.getNumRecords() > 0) {
                Object byteDataIn = new ByteArrayInputStream(our.getRecord(1));
                DataInputStream dataIn = new DataInputStream((InputStream) byteDataIn);
                this.gameState.teamMembers = new int[dataIn.readInt()];
                for (int i = 0; i < this.gameState.teamMembers.length; ++i) {
                    this.gameState.teamMembers[i] = dataIn.readInt();
                    System.out.println(new StringBuffer().append("our.r_team[").append(i).append("]").append(this.gameState.teamMembers[i]).toString());
                }
                this.gameState.teamExtra = new int[dataIn.readInt()];
                for (int i = 0; i <= this.gameState.teamExtra.length - 1; ++i) {
                    this.gameState.teamExtra[i] = dataIn.readInt();
                }
                CommandText.commandCounts = new int[3];
                for (int i = 0; i <= CommandText.commandCounts.length - 1; ++i) {
                    CommandText.commandCounts[i] = dataIn.readInt();
                }
                this.gameState.gridA = new int[dataIn.readInt()][];
                for (int i = 0; i <= this.gameState.gridA.length - 1; ++i) {
                    this.gameState.gridA[i] = new int[dataIn.readInt()];
                    for (int j = 0; j <= this.gameState.gridA[i].length - 1; ++j) {
                        this.gameState.gridA[i][j] = dataIn.readInt();
                    }
                }
                this.gameState.gridB = new int[dataIn.readInt()][];
                for (int i = 0; i <= this.gameState.gridB.length - 1; ++i) {
                    this.gameState.gridB[i] = new int[dataIn.readInt()];
                    for (int j = 0; j <= this.gameState.gridB[i].length - 1; ++j) {
                        this.gameState.gridB[i][j] = dataIn.readInt();
                    }
                }
                this.hasPrimaryMap = dataIn.readBoolean();
                this.hasSecondaryMap = dataIn.readBoolean();
                // A map block is stored only when its flag is false. A true flag means the stream
                // continues with the next field.
                if (!this.hasPrimaryMap) {
                    this.gameState.mapData.primary = new int[dataIn.readInt()][];
                    for (int i = 0; i <= this.gameState.mapData.primary.length - 1; ++i) {
                        this.gameState.mapData.primary[i] = new int[dataIn.readInt()];
                        for (int j = 0; j <= this.gameState.mapData.primary[i].length - 1; ++j) {
                            this.gameState.mapData.primary[i][j] = dataIn.readInt();
                        }
                    }
                }
                if (!this.hasSecondaryMap) {
                    this.gameState.mapData.secondary = new int[dataIn.readInt()][];
                    for (int i = 0; i <= this.gameState.mapData.secondary.length - 1; ++i) {
                        this.gameState.mapData.secondary[i] = new int[dataIn.readInt()];
                        for (int j = 0; j <= this.gameState.mapData.secondary[i].length - 1; ++j) {
                            this.gameState.mapData.secondary[i][j] = dataIn.readInt();
                        }
                    }
                }
                // hitFlags is always 41 by 14 with no length prefix, the same size resetGame
                // builds.
                this.hitFlags = new boolean[41][14];
                for (int i = 0; i <= this.hitFlags.length - 1; ++i) {
                    for (int j = 0; j <= this.hitFlags[i].length - 1; ++j) {
                        this.hitFlags[i][j] = dataIn.readBoolean();
                    }
                }
                for (int i = 0; i <= this.gameState.itemLists.length - 1; ++i) {
                    // A count of 100 or more means no entries follow for that list. Otherwise an
                    // entry count follows, each entry holding 11 ints. Entries are appended to
                    // what the list already holds.
                    int anr_count = dataIn.readInt();
                    if (anr_count < 100) {
                        int a2_len = dataIn.readInt();
                        for (int j = 0; j <= a2_len - 1; ++j) {
                            int[] tmp_a = new int[11];
                            tmp_a[0] = dataIn.readInt();
                            tmp_a[1] = dataIn.readInt();
                            tmp_a[2] = dataIn.readInt();
                            tmp_a[3] = dataIn.readInt();
                            tmp_a[4] = dataIn.readInt();
                            tmp_a[5] = dataIn.readInt();
                            tmp_a[6] = dataIn.readInt();
                            tmp_a[7] = dataIn.readInt();
                            tmp_a[8] = dataIn.readInt();
                            tmp_a[9] = dataIn.readInt();
                            tmp_a[10] = dataIn.readInt();
                            this.gameState.itemLists[i].addElement(tmp_a);
                        }
                    }
                }
                this.mapId = dataIn.readInt();
                this.gameState.stepIndex = dataIn.readInt();
                this.gameState.gold = dataIn.readInt();
                this.gameState.turnCount = dataIn.readInt();
                this.gameState.selectedUnit = dataIn.readInt();
                this.gameState.phaseCount = dataIn.readInt();
                this.gameState.roundCount = dataIn.readInt();
                this.cgIndex = dataIn.readInt();
                this.blocked = dataIn.readBoolean();
                // flags and counters take their sizes from the existing arrays, not from the
                // stream. Changing those sizes breaks older saves.
                for (int i = 0; i <= this.flags.length - 1; ++i) {
                    this.flags[i] = dataIn.readBoolean();
                }
                for (int i = 0; i <= this.counters.length - 1; ++i) {
                    for (int j = 0; j <= this.counters[i].length - 1; ++j) {
                        this.counters[i][j] = dataIn.readInt();
                    }
                }
                int anr_count = dataIn.readInt();
                // A stored count of 0 restores extraData as null, not as an empty array.
                if (anr_count == 0) {
                    this.extraData = null;
                } else {
                    this.extraData = new int[anr_count][];
                    for (int i = 0; i <= this.extraData.length - 1; ++i) {
                        this.extraData[i] = new int[dataIn.readInt()];
                        for (int j = 0; j <= this.extraData[i].length - 1; ++j) {
                            this.extraData[i][j] = dataIn.readInt();
                        }
                    }
                }
                this.rebuildEffects();
                if (this.chapterScripts != null) {
                    for (int i = 0; i <= this.chapterScripts.length - 1; ++i) {
                        if (this.chapterScripts[i] == null) continue;
                        ChapterScript script = this.chapterScripts[i];
                        // A read failure here is printed and the loop goes on to the next script.
                        // Scripts that are null are not read at all.
                        try {
                            script.stage = dataIn.readInt();
                            script.completed = dataIn.readBoolean();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                dataIn.close();
                ((InputStream) byteDataIn).close();
            }
            our.closeRecordStore();
            System.out.println("Load Success");
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * actorId restarts at 1, not 0. hitFlags must keep the 41 by 14 size that loadGame reads.
     */
    private void resetGame() {
        this.frameCounter = 0;
        this.actorId = 1;
        this.cgIndex = 0;
        this.bannerTimer = 0;
        this.mapId = 0;
        this.hitFlags = new boolean[41][14];
        for (int i = 0; i <= this.hitFlags.length - 1; ++i) {
            for (int j = 0; j <= this.hitFlags[i].length - 1; ++j) {
                this.hitFlags[i][j] = false;
            }
        }
        this.gameState = new CommandText();
        System.gc();
    }
}
