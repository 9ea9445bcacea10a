import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * TileMap – 2D scrolling tile map renderer
 *
 * Loads a tile‑map resource file, draws two tile layers (background + overlay),
 * and moves the camera view towards a point near the player.
 *
 * The map is stored as two layers of 16‑bit tile indices. Tiles are drawn
 * using DirectGraphics to support flipping/mirroring.
 */
public class TileMap {

    // ------------------------------------------------------------------------
    //  Fields
    // ------------------------------------------------------------------------
    public  GameCanvas gameCanvas;          // parent canvas
    private Graphics   graphics;             // canvas back-buffer graphics

    // Loading state
    public boolean imagesNeedLoad = true;    // tile images are loaded and released by this map
    public long startTime = 0L;
    public long endTime   = 0L;

    // Resource references
    public String[] imageNames;              // names of tile images
    public int      baseImageIndex;          // index into imageNames for background
    public int      overlayImageIndex;       // index for overlay

    // Map dimensions (in tiles)
    public int mapWidth;
    public int mapHeight;
    public int tileWidth;                    // width of one tile (pixels)
    public int tileHeight;                   // height of one tile (pixels)

    // Tile data – two layers, each containing tile indices
    private short[][] cellIndices;           // [layer][row*width+col]
    public  byte[]    cellData;              // per-cell byte data

    // Scroll limits
    public int scrollMinX, scrollMaxX;       // horizontal scroll bounds
    public int scrollStartX;
    public int pixelHeight, maxScrollY;       // vertical bounds

    // Current camera view (top‑left corner in world pixels)
    public int viewX, viewY;

    // Raw map file bytes (loaded once)
    public  byte[] mapBytes = null;
    public ByteReader reader;

    // Number of tiles per row in each tile image
    private int[] tilesPerRow = new int[2];

    // Tile images (one per layer)
    public Image[] tileImages;

    // Off‑screen buffer for rendering the visible map
    public int bufferWidth, bufferHeight;
    private Image buffer;
    private Graphics bufferGraphics;
    private DirectGraphics bufferDirect;

    // Redraw flags
    public boolean needsRedraw;              // full redraw needed
    public boolean firstFrame;               // snap the view to the target on the next update

    // Tile range currently drawn into the off-screen buffer
    public int dirtyMinX, dirtyMinY, dirtyMaxX, dirtyMaxY;

    // Scrolling animation target
    public int targetX, targetY;
    public int scrollSpeed = 8;              // pixels per frame when scrolling
    public boolean scrolling;                 // cleared once the view reaches the target

    // ------------------------------------------------------------------------
    //  Constructor
    // ------------------------------------------------------------------------
    public TileMap(GameCanvas canvas, String[] imageNames) {
        gameCanvas = canvas;
        graphics   = canvas.bufferGraphics;
        this.imageNames = imageNames;
    }

    // ------------------------------------------------------------------------
    //  Loading
    // ------------------------------------------------------------------------

    /**
     * Loads a tile map from a resource file.
     * @param resourcePath path to the binary map file
     * @param mapIndex     index of the map within the file
     */
    public void load(String resourcePath, int mapIndex) throws Exception {
        // Read the whole file into memory if not already done
        if (mapBytes == null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The path needs a leading '/' to be found from the archive root. The stream is read
            // one byte at a time until it returns -1.
            InputStream is = getClass().getResourceAsStream(resourcePath);
            int b;
            while ((b = is.read()) > -1) baos.write(b);
            mapBytes = baos.toByteArray();
            is.close(); is = null;
            baos.close(); baos = null;
        }

        reader = new ByteReader(mapBytes);

        // Read the table of map offsets
        int mapCount = reader.readUnsignedShort();
        // One 32-bit offset is read per map. Map 0 starts right after this table.
        int[] mapOffsets = new int[mapCount];
        for (int i = 0; i < mapCount; i++) {
            mapOffsets[i] = reader.readInt();
        }

        // Seek to the requested map
        if (mapIndex > 0) {
            // Map n starts at offset entry n-1, so entry 0 points at map 1.
            reader.seek(mapOffsets[mapIndex - 1]);
        }

        // Read map header
        startTime       = reader.readLong();
        endTime         = reader.readLong();
        baseImageIndex  = reader.readUnsignedByte();     // background tile image
        overlayImageIndex = reader.readUnsignedByte();   // overlay tile image
        mapWidth        = reader.readUnsignedShort();
        mapHeight       = reader.readUnsignedShort();
        tileWidth       = reader.readUnsignedByte();
        tileHeight      = reader.readUnsignedByte();

        // Read tile indices for both layers
        cellIndices = new short[2][mapWidth * mapHeight];
        for (int i = 0; i < cellIndices[0].length; i++) {
            cellIndices[0][i] = reader.readShort();
        }
        for (int i = 0; i < cellIndices[1].length; i++) {
            cellIndices[1][i] = reader.readShort();
        }

        // Read per-cell data
        cellData = new byte[mapWidth * mapHeight];
        for (int i = 0; i < cellData.length; i++) {
            cellData[i] = reader.readByte();
        }

        // Set scroll limits
        scrollMinX = 0;
        // This is the map width in pixels; paint keeps targetX at most this minus the 176-pixel
        // screen width minus 1.
        scrollMaxX = mapWidth * tileWidth;
        scrollStartX = scrollMaxX;
        maxScrollY = 0;
        pixelHeight = mapHeight * tileHeight;
        // 208 is the screen height. A 20-row map of 16-pixel tiles gives 320 - 208 - 1 = 111. A
        // map shorter than the screen clamps to 0 below.
        maxScrollY = pixelHeight - 208 - 1;
        maxScrollY = Math.max(0, maxScrollY);

        // Release the reader
        reader.close();
        reader = null;
    }

    // ------------------------------------------------------------------------
    //  Buffer setup
    // ------------------------------------------------------------------------

    /**
     * Prepares tile images and, if requested, allocates the off‑screen buffer.
     * Always forces a full redraw.
     * @param firstTime  if true, also allocates the off-screen buffer
     */
    public void init(boolean firstTime) {
        // Load tile images if this map manages them
        try {
            if (imagesNeedLoad) {
                tileImages = new Image[2];
                tileImages[0] = Image.createImage("/" + imageNames[baseImageIndex]);
                // Both layers use the same sheet, so one image is decoded and shared.
                if (overlayImageIndex == baseImageIndex) {
                    tileImages[1] = tileImages[0]; // share same image
                } else {
                    tileImages[1] = Image.createImage("/" + imageNames[overlayImageIndex]);
                }
            }
            // The flag is set again every time, so clearing it skips loading for the next call
            // only.
            imagesNeedLoad = true;

            // Number of tiles per row in each image (used for source clipping)
            tilesPerRow[0] = tileImages[0].getWidth() / tileWidth;
            tilesPerRow[1] = tileImages[1].getWidth() / tileWidth;

        } catch (Exception ex) {
            // A failed image load is only printed; buffer setup and the redraw request below still
            // run.
            ex.printStackTrace();
        }

        if (firstTime) {
            // Buffer size is a whole number of tiles, at least one tile larger than the screen.
            bufferWidth  = (176 + (tileWidth  << 1) - 1) / tileWidth  * tileWidth;
            bufferHeight = (208 + (tileHeight << 1) - 1) / tileHeight * tileHeight;
            buffer      = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = buffer.getGraphics();
            bufferDirect   = DirectUtils.getDirectGraphics(bufferGraphics);
        }

        needsRedraw = true;
        firstFrame  = true;
    }

    // ------------------------------------------------------------------------
    //  Rendering
    // ------------------------------------------------------------------------

    /**
     * Renders the visible part of the map to the screen.
     * Uses an off‑screen buffer to minimise tile drawing.
     */
    public void paintOverlay() {
        // Compute tile range visible in the current view
        int startCol = viewX >> 4;
        int startRow = viewY >> 4;
        // End columns and rows are inclusive and computed as pixel / 16. With viewX 40, the
        // columns are 40 >> 4 = 2 through 216 >> 4 = 13, which is 12 columns and fills a 192-pixel
        // buffer.
        int endCol   = (viewX + 176) >> 4;
        int endRow   = (viewY + 208) >> 4;

        // Clamp to map bounds
        if (endCol >= mapWidth) {
            endCol = mapWidth - 1;
            needsRedraw = true;
        }
        if (endRow >= mapHeight) {
            endRow = mapHeight - 1;
            needsRedraw = true;
        }
        if (startCol < 0) {
            startCol = 0;
            needsRedraw = true;
        }
        if (startRow < 0) {
            startRow = 0;
            needsRedraw = true;
        }

        // Draw changed tiles into the off‑screen buffer
        if (needsRedraw) {
            // Remember which tile range the buffer now holds, so the next frames draw only the
            // newly exposed strips.
            needsRedraw = false;
            drawTiles(startCol, startRow, endCol, endRow);
            dirtyMinX = startCol;
            dirtyMinY = startRow;
            dirtyMaxX = endCol;
            dirtyMaxY = endRow;
        } else {
            // Check if the visible range has changed (partial redraw)
            if (dirtyMinX != startCol || dirtyMaxX != endCol) {
                // Both bounds moving down means the view went left, so only columns
                // startCol..dirtyMinX-1 are drawn. Otherwise the view went right: moving from
                // 2..13 to 3..14 draws only column 14. Its buffer slot (14 * 16) % 192 = 32 is the
                // slot column 2 used before.
                if (dirtyMinX >= startCol && dirtyMaxX >= endCol) {
                    drawTiles(startCol, startRow, dirtyMinX - 1, endRow);
                } else {
                    drawTiles(dirtyMaxX + 1, startRow, endCol, endRow);
                }
                dirtyMinX = startCol;
                dirtyMaxX = endCol;
            }
            if (dirtyMinY != startRow || dirtyMaxY != endRow) {
                if (dirtyMinY >= startRow && dirtyMaxY >= endRow) {
                    drawTiles(startCol, startRow, endCol, dirtyMinY - 1);
                } else {
                    drawTiles(startCol, dirtyMaxY + 1, endCol, endRow);
                }
                dirtyMinY = startRow;
                dirtyMaxY = endRow;
            }
        }

        // Compute where to draw the buffer on screen (handles wrap‑around)
        int bufStartX = viewX % bufferWidth;
        // The buffer is a ring, so screen positions are taken modulo its size. With viewX 40 and a
        // 192-pixel-wide buffer, the start is 40 and the end is 216 % 192 = 24. Because the end is
        // less than the start, the view wraps and is drawn in two pieces.
        int bufStartY = viewY % bufferHeight;
        int bufEndX   = (viewX + 176) % bufferWidth;
        int bufEndY   = (viewY + 208) % bufferHeight;

        // Draw the buffer in up to four pieces
        if (bufEndX > bufStartX) {
            // In the wrapping case, the first piece is 176 - 24 = 152 pixels from buffer x 40. The
            // second piece is 24 pixels from buffer x 0 and lands at screen x 152.
            if (bufEndY > bufStartY) {
                drawTileRegion(bufStartX, bufStartY, 176, 208, 0, 0);
            } else {
                drawTileRegion(bufStartX, bufStartY, 176, 208 - bufEndY, 0, 0);
                drawTileRegion(bufStartX, 0, 176, bufEndY, 0, 208 - bufEndY);
            }
        } else {
            if (bufEndY > bufStartY) {
                drawTileRegion(bufStartX, bufStartY, 176 - bufEndX, 208, 0, 0);
                drawTileRegion(0, bufStartY, bufEndX, 208, 176 - bufEndX, 0);
            } else {
                drawTileRegion(bufStartX, bufStartY, 176 - bufEndX, 208 - bufEndY, 0, 0);
                drawTileRegion(bufStartX, 0, 176 - bufEndX, bufEndY, 0, 208 - bufEndY);
                drawTileRegion(0, bufStartY, bufEndX, 208 - bufEndY, 176 - bufEndX, 0);
                drawTileRegion(0, 0, bufEndX, bufEndY, 176 - bufEndX, 208 - bufEndY);
            }
        }

        // Reset clip to full screen
        graphics.setClip(0, 0, 176, 208);
        // Leave the screen clip at full size for whatever is drawn after the map.
        graphics.clipRect(0, 0, 176, 208);
    }

    /**
     * Draws a rectangular region of the off‑screen buffer to the screen.
     */
    private void drawTileRegion(int srcX, int srcY, int width, int height, int destX, int destY) {
        // The whole buffer is drawn shifted so that buffer point (srcX, srcY) lands at (destX,
        // destY). The clip keeps only the requested rectangle.
        graphics.setClip(destX, destY, width, height);
        graphics.clipRect(destX, destY, width, height);
        graphics.drawImage(buffer, destX - srcX, destY - srcY, 0);
    }

    /**
     * Draws tiles from the current layers into the off‑screen buffer.
     * @param startCol first visible column
     * @param startRow first visible row
     * @param endCol   last visible column
     * @param endRow   last visible row
     */
    private void drawTiles(int startCol, int startRow, int endCol, int endRow) {
        // Start x position of the buffer (pixel)
        int bufStartX = (startCol << 4) % bufferWidth;

        // Loop over layers (base then overlay)
        for (int layer = 0; layer < cellIndices.length; layer++) {
            // y position of the current row (in buffer pixels)
            for (int row = startRow; row <= endRow; row++) {
                // Rows past the last map row are never drawn.
                if (row >= mapHeight) break;

                int bufY = (row << 4) % bufferHeight;
                if (bufY >= bufferHeight) bufY -= bufferHeight;

                int bufX = bufStartX;   // x position of current tile

                // A cell of -1 has every bit set, including both flag bits. It marks an empty cell
                // and is tested before the flags are decoded.
                for (int col = startCol; col <= endCol; col++) {
                    // Tile index at this position
                    short tileIndex = cellIndices[layer][row * mapWidth + col];

                    // Skip empty tiles
                    if (tileIndex != -1) {
                        // Transform flags (flip/mirror)
                        int transform = ImageSet.transform((tileIndex & 0x8000) != 0, (tileIndex & 0x4000) != 0);
                        // Actual tile number (without transform bits)
                        int tileNumber = tileIndex & 0x3FF;

                        // Compute source position in the tile image
                        int srcX = (tileNumber % tilesPerRow[layer]) << 4;
                        // Bit 15 and bit 14 are the flip flags and the low 10 bits are the tile
                        // number, so bits 10 to 13 are ignored. Tile 23 in a sheet 10 tiles wide
                        // comes from (48, 32).
                        int srcY = (tileNumber / tilesPerRow[layer]) << 4;

                        // Adjust for flip/mirror
                        if ((transform & ImageSet.FLIP_H) != 0 || transform == ImageSet.ROTATE_180) {
                            // 0x2000 and 0x4000 are the DirectGraphics horizontal and vertical
                            // flips, and 180 is its half turn. These transform the whole sheet, so
                            // the source cell is mirrored inside the sheet: x 32 in a 160-pixel
                            // sheet with 16-pixel tiles becomes 112.
                            srcX = tileImages[layer].getWidth() - srcX - tileWidth;
                        }
                        if ((transform & ImageSet.FLIP_V) != 0 || transform == ImageSet.ROTATE_180) {
                            srcY = tileImages[layer].getHeight() - srcY - tileHeight;
                        }

                        // Set clip for this tile in the buffer
                        bufferGraphics.setClip(bufX, bufY, tileWidth, tileHeight);
                        // The whole sheet is drawn offset; this one-cell clip lets only the chosen
                        // tile show.
                        bufferGraphics.clipRect(bufX, bufY, tileWidth, tileHeight);

                        // Draw the tile (with transform if needed)
                        if (transform == 0) {
                            // Untransformed tiles use plain Graphics. DirectGraphics is used only
                            // when a flip is needed.
                            bufferGraphics.drawImage(tileImages[layer],
                                bufX - srcX, bufY - srcY,
                                Graphics.TOP | Graphics.LEFT);
                        } else {
                            bufferDirect.drawImage(tileImages[layer],
                                bufX - srcX, bufY - srcY,
                                Graphics.TOP | Graphics.LEFT, transform);
                        }
                    }

                    // Advance to next tile position in buffer
                    bufX += tileWidth;
                    // Wraps to the buffer's left edge, matching the ring layout used by render.
                    if (bufX >= bufferWidth) bufX -= bufferWidth;
                }
            }
        }
    }

    // ------------------------------------------------------------------------
    //  Scrolling logic
    // ------------------------------------------------------------------------

    /**
     * Updates the camera position.
     * @param forceUpdate if true, calculate target position based on cursor
     */
    public void paint(boolean forceUpdate) {
        // While a script pans the camera (GameController.cameraMoving) the target stays.
        if (forceUpdate && !GameController.cameraMoving) {

            GameData gd = GameData.player;
            // The target leads the cursor by 30 pixels in the facing direction, to the left when
            // flipped.
            int cursorX = gd.posX + (gd.flipped ? -1 : 1) * 30;
            int cursorY = gd.posY;
            targetX = cursorX - 88;   // half the screen width
            targetY = cursorY - 104;  // half the screen height

            // Clamp target to scroll limits
            targetX = MathUtil.clamp(targetX, scrollMinX, scrollMaxX - 176 - 1);
            // A 50-tile map with 16-pixel tiles limits targetX to 800 - 176 - 1 = 623.
            targetY = MathUtil.clamp(targetY, 0, maxScrollY);
        }

        // Horizontal scrolling towards target
        if (viewX < targetX) {
            // Each axis moves at most scrollSpeed pixels per call and stops exactly on the target
            // instead of overshooting.
            viewX += scrollSpeed;
            if (viewX > targetX) viewX = targetX;
        }
        if (viewX > targetX) {
            viewX -= scrollSpeed;
            if (viewX < targetX) viewX = targetX;
        }

        // Vertical scrolling
        if (viewY < targetY) {
            viewY += scrollSpeed;
            if (viewY > targetY) viewY = targetY;
        }
        if (viewY > targetY) {
            viewY -= scrollSpeed;
            if (viewY < targetY) viewY = targetY;
        }

        // If both axes have reached target, scrolling stops
        if (viewX == targetX && viewY == targetY) {
            // This class only ever clears scrolling; it is never set here.
            scrolling = false;
        }

        // After init, jump directly to the target (no animation)
        if (firstFrame) {
            // This runs after the step above so that the first paint after init lands
            // exactly on the target.
            viewX = targetX;
            viewY = targetY;
            firstFrame = false;
        }
    }

    // ------------------------------------------------------------------------
    //  Resource release
    // ------------------------------------------------------------------------
    /** Frees map data; fullRelease also drops the off-screen buffer. */
    public void release(boolean fullRelease) {
        // Without a full release the off-screen buffer is kept, so init(false) can draw
        // into it again.
        if (fullRelease) {
            bufferGraphics = null;
            bufferDirect   = null;
            buffer         = null;
        }
        if (cellIndices != null) {
            for (int i = 0; i < cellIndices.length; i++) {
                cellIndices[i] = null;
            }
            cellIndices = null;
        }
        cellData = null;
        // Tile images are dropped only while this map is the one that loads them.
        if (imagesNeedLoad && tileImages != null) {
            tileImages[0] = null;
            tileImages[1] = null;
            tileImages = null;
        }
    }
}
