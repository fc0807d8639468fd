/*
 * Holds map state for drawing: images, front and back graphics, view and scroll offsets, and byte
 * tile and collision layers with a tile size of 16. The constructor resets only the image, state
 * and dirty flag.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    Image mapImage = null;
    int mapState = 0;
    boolean mapDirty = false;
    Image overlayImage = null;
    Image shadowImage = null;
    Graphics frontGraphics;
    Graphics backGraphics;
    int viewX = 0;
    int viewY = 0;
    int tileCountX = 0;
    int tileCountY = 0;
    byte[][][] tileLayers;
    byte[][][] collisionLayers;
    int[][] tileIndex;
    int mapWidth;
    int mapHeight;
    int tileSize = 16;
    public int scrollX;
    public int scrollY;

    public TileMap() {
        mapImage = null;
        mapState = 0;
        mapDirty = false;
    }
}
