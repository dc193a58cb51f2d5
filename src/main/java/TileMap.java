import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static tile-layer state only ever touches layer 1; instances hold a sprite animation position,
 * sequence, frame and loop count.
 */
final class TileMap implements Runnable
{
    private static boolean ready;
    private static int layerCount;
    private static int skipLayer;
    private static int[] dims;
    // Per layer: [0],[1] enabled, [2],[3] map size in tiles, [4],[5] map size in pixels,
    // [6],[7] buffer size, [8]-[11] cached tile range, [12],[13] scroll, [14] flags.
    private static int[][] layerState;
    private static byte[][][] layerData;
    private static Image[][] layerImages;
    private static Graphics[][] layerGraphics;
    private static TileRenderer[] layerRenderers;
    
    private int viewX;
    private int viewY;
    int offset;
    private int sequence;
    private int frame;
    private int timer;
    private int loops;
    private boolean finished;
    private TileRenderer renderer;
    private static int timeScale;
    
    static {
        TileMap.ready = false;
        // -1 matches no layer index, so paint with layer -1 draws every layer.
        TileMap.skipLayer = -1;
        TileMap.timeScale = 100;
        TileMap.layerCount = 4;
    }
    
    TileMap() {
        this.resetState();
    }
    
    TileMap(TileRenderer renderer, int x, int y) {
        this.resetState();
        this.viewX = x;
        this.viewY = y;
        this.renderer = renderer;
        this.setSequence(-1, -1);
    }
    
    private void resetState() {
        this.viewX = 0;
        this.viewY = 0;
        this.sequence = -1;
        this.frame = 0;
        this.renderer = null;
        this.offset = 0;
        this.timer = 0;
        // One loop means the sequence plays once; setSequence stores requested plays minus one.
        this.loops = 1;
        this.finished = true;
    }
    
    final void setPosition(final int viewX, final int viewY) {
        this.viewX = viewX;
        this.viewY = viewY;
    }
    
    final TileRenderer getRenderer() {
        return this.renderer;
    }
    
    final void setSequence(int sequence, int plays) {
        // Asking for the sequence already playing does nothing, so a call made every frame does
        // not restart it.
        if (!this.finished && sequence == this.sequence) {
            return;
        }
        this.sequence = sequence;
        this.setFrame(0);
        // Remaining repeats after the first pass: 2 plays leave 1, and 0 plays give -1, which
        // loops forever.
        this.loops = plays - 1;
        this.finished = false;
    }
    
    int getSequence() {
        return this.sequence;
    }
    
    int setFrame(int frame) {
        if (this.sequence < 0) {
            return -1;
        }
        int frameCount;
        if (this.sequence < 0) {
            frameCount = -1;
        }
        else {
            frameCount = this.renderer.getFrameCount(this.sequence);
        }
        // Wraps an index past the end back into range; with a count of 4, a frame of 6 becomes 2.
        while (frame >= frameCount) {
            frame -= frameCount;
        }
        this.frame = frame;
        this.timer = 0;
        return frame;
    }
    
    int getFrame() {
        return this.frame;
    }
    
    private int frameDuration() {
        if (this.sequence >= 0) {
            // The per-frame duration is scaled by timeScale, 100 by default.
            return this.renderer.getDuration(this.sequence, this.frame) * TileMap.timeScale;
        }
        return 0;
    }
    
    boolean isFinished() {
        if (this.sequence < 0) {
            return true;
        }
        // Negative loops mean endless play, so the animation never reports finished.
        if (this.loops < 0) {
            return false;
        }
        return this.finished;
    }
    
    final void draw() {
        if (this.sequence < 0) {
            return;
        }
        this.renderer.renderFrame(GameCanvas.gfx, this.sequence, this.frame, this.viewX, this.viewY, this.offset, 0, 0);
    }
    
    /**
     * elapsed is time in the same units as frameDuration; several frames may pass in one call.
     */
    final void advance(int elapsed) {
        if (this.finished || this.sequence < 0) {
            return;
        }
        this.timer += elapsed;
        int frameDuration = this.frameDuration();
        // A zero duration would never drain the timer, so frame durations must be positive.
        while (this.timer >= frameDuration) {
            this.timer -= frameDuration;
            if (this.frame < this.renderer.getFrameCount(this.sequence) - 1) {
                ++this.frame;
            }
            else {
                // On the last frame with no repeats left the animation stops on that frame rather
                // than wrapping to 0.
                if (this.loops == 0) {
                    this.finished = true;
                    return;
                }
                if (this.loops > 0) {
                    --this.loops;
                }
                this.frame = 0;
            }
            frameDuration = this.frameDuration();
        }
    }
    
    public final void run() {
    }
    
    static void init() {
        // Must run before any other static call; every static entry point returns early until
        // ready is set.
        TileMap.dims = new int[8];
        TileMap.layerState = new int[TileMap.layerCount][15];
        TileMap.layerData = new byte[TileMap.layerCount][2][];
        TileMap.layerImages = new Image[TileMap.layerCount][1];
        TileMap.layerGraphics = new Graphics[TileMap.layerCount][1];
        TileMap.layerRenderers = new TileRenderer[TileMap.layerCount];
        // View is 128 by 135 pixels; tiles are 8 by 8, held in dims[2] and dims[5].
        TileMap.dims[0] = 128;
        TileMap.dims[1] = 135;
        TileMap.dims[2] = 8;
        TileMap.dims[3] = (TileMap.dims[4] = 0);
        TileMap.dims[5] = 8;
        TileMap.dims[6] = (TileMap.dims[7] = 0);
        TileMap.ready = true;
    }
    
    private static final boolean hasFlag(int layer, int flag) {
        return (TileMap.layerState[layer][14] & flag) != 0;
    }
    
    /**
     * Always changes layer 1; flag is the bit mask and on says whether to set or clear it.
     */
    private static final void setFlag(int flag, boolean on) {
        if (on) {
            TileMap.layerState[1][14] |= flag;
        }
        else {
            TileMap.layerState[1][14] &= ~flag;
        }
    }
    
    static void loadLayer(byte[] header, byte[] tiles, byte[] tileFlags, TileRenderer tileRenderer) {
        if (!TileMap.ready) {
            return;
        }
        // Keeps the old buffer image so it can be reused if the size still matches.
        allocLayer(false);
        TileMap.layerData[1][0] = tiles;
        TileMap.layerData[1][1] = tileFlags;
        // Header is two little-endian shorts: width then height in tiles.
        TileMap.layerState[1][2] = GameCanvas.readShortLE(header, 0);
        TileMap.layerState[1][3] = GameCanvas.readShortLE(header, 2);
        TileMap.layerState[1][4] = TileMap.layerState[1][2] * TileMap.dims[2];
        TileMap.layerState[1][5] = TileMap.layerState[1][3] * TileMap.dims[5];
        TileMap.layerRenderers[1] = tileRenderer;
        try {
            int remainderX = TileMap.dims[0] % TileMap.dims[2];
            // Buffer spans the view plus one extra tile, two if it is not tile-aligned; 128 wide
            // with 8-pixel tiles gives 136.
            TileMap.layerState[1][6] = TileMap.dims[0] - remainderX + (1 + ((remainderX == 0) ? 0 : 1)) * TileMap.dims[2];
            int remainderY = TileMap.dims[1] % TileMap.dims[5];
            TileMap.layerState[1][7] = TileMap.dims[1] - remainderY + (1 + ((remainderY == 0) ? 0 : 1)) * TileMap.dims[5];
            // Reallocating only on a size change avoids a new image per level load.
            if (TileMap.layerImages[1][0] == null || TileMap.layerImages[1][0].getWidth() != TileMap.layerState[1][6] || TileMap.layerImages[1][0].getHeight() != TileMap.layerState[1][7]) {
                TileMap.layerImages[1][0] = Image.createImage(TileMap.layerState[1][6], TileMap.layerState[1][7]);
                TileMap.layerGraphics[1][0] = TileMap.layerImages[1][0].getGraphics();
            }
            // Flag 4 turns on the off-screen buffer; if image creation fails it stays off and
            // tiles draw straight to the screen.
            setFlag(4, true);
        }
        catch (Exception ex) {}
        // Marking the cached tile range as -1 forces the first paint to redraw the whole buffer.
        TileMap.layerState[1][8] = -1;
        TileMap.layerState[1][9] = -1;
        TileMap.layerState[1][10] = -1;
        TileMap.layerState[1][11] = -1;
        TileMap.layerState[1][0] = 1;
        TileMap.layerState[1][1] = 1;
        TileMap.layerState[1][12] = 0;
        TileMap.layerState[1][13] = 0;
        // Flags 1 and 2 wrap horizontally and vertically, flag 8 flips the Y axis; all start
        // cleared.
        setFlag(1, false);
        setFlag(2, false);
        setFlag(8, false);
    }
    
    static void resetLayer() {
        allocLayer(true);
    }
    
    private static void allocLayer(boolean releaseImages) {
        if (!TileMap.ready) {
            return;
        }
        TileMap.layerState[1] = new int[15];
        if (releaseImages) {
            TileMap.layerImages[1] = new Image[1];
            TileMap.layerGraphics[1] = new Graphics[1];
        }
        TileMap.layerData[1] = new byte[2][];
        TileMap.layerRenderers[1] = null;
    }
    
    static void paint(Graphics graphics, int x, int y, int layer) {
        if (!TileMap.ready) {
            return;
        }
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        if (graphics != null) {
            clipX = graphics.getClipX();
            clipY = graphics.getClipY();
            clipWidth = graphics.getClipWidth();
            clipHeight = graphics.getClipHeight();
        }
        int viewWidth = TileMap.dims[0];
        int viewHeight = TileMap.dims[1];
        // Layer -1 draws every layer; x and y are ignored for those inner calls.
        if (layer == -1) {
            for (int i = 0; i < TileMap.layerCount; ++i) {
                if (i != TileMap.skipLayer) {
                    paint(graphics, 0, 0, i);
                }
            }
            return;
        }
        if (TileMap.layerState[layer][0] != 1 || TileMap.layerState[layer][1] != 1) {
            return;
        }
        int scrollX = TileMap.layerState[layer][12];
        int scrollY = TileMap.layerState[layer][13];
        if (hasFlag(layer, 4)) {
            int flooredX = scrollX;
            int flooredY = scrollY;
            // Shifts negative scroll down one tile so integer division rounds toward minus
            // infinity; -3 gives column -1, not 0.
            if (flooredX < 0) {
                flooredX -= TileMap.dims[2];
            }
            if (flooredY < 0) {
                flooredY -= TileMap.dims[5];
            }
            int firstColumn = flooredX / TileMap.dims[2];
            int firstRow = flooredY / TileMap.dims[5];
            int lastColumn = firstColumn + TileMap.layerState[layer][6] / TileMap.dims[2] - 1;
            int lastRow = firstRow + TileMap.layerState[layer][7] / TileMap.dims[5] - 1;
            // Only columns newly scrolled into view are drawn into the buffer; a jump past the old
            // range redraws them all.
            if (TileMap.layerState[layer][8] != firstColumn || TileMap.layerState[layer][10] != lastColumn) {
                int fromColumn;
                int toColumn;
                if (TileMap.layerState[layer][8] < firstColumn || TileMap.layerState[layer][10] < lastColumn) {
                    if (TileMap.layerState[layer][10] < firstColumn) {
                        fromColumn = firstColumn;
                        toColumn = lastColumn;
                    }
                    else {
                        fromColumn = TileMap.layerState[layer][10] + 1;
                        toColumn = lastColumn;
                    }
                }
                else if (TileMap.layerState[layer][8] > lastColumn) {
                    fromColumn = firstColumn;
                    toColumn = lastColumn;
                }
                else {
                    fromColumn = firstColumn;
                    toColumn = TileMap.layerState[layer][8] - 1;
                }
                drawTiles(TileMap.layerGraphics[layer][0], layer, fromColumn, firstRow, toColumn - fromColumn, lastRow - firstRow, 0, 0);
                TileMap.layerState[layer][8] = firstColumn;
                TileMap.layerState[layer][10] = lastColumn;
            }
            if (TileMap.layerState[layer][9] != firstRow || TileMap.layerState[layer][11] != lastRow) {
                int fromRow;
                int toRow;
                if (TileMap.layerState[layer][9] < firstRow || TileMap.layerState[layer][11] < lastRow) {
                    if (TileMap.layerState[layer][11] < firstRow) {
                        fromRow = firstRow;
                        toRow = lastRow;
                    }
                    else {
                        fromRow = TileMap.layerState[layer][11] + 1;
                        toRow = lastRow;
                    }
                }
                else if (TileMap.layerState[layer][9] > lastRow) {
                    fromRow = firstRow;
                    toRow = lastRow;
                }
                else {
                    fromRow = firstRow;
                    toRow = TileMap.layerState[layer][9] - 1;
                }
                drawTiles(TileMap.layerGraphics[layer][0], layer, firstColumn, fromRow, lastColumn - firstColumn, toRow - fromRow, 0, 0);
                TileMap.layerState[layer][9] = firstRow;
                TileMap.layerState[layer][11] = lastRow;
            }
            if (graphics != null) {
                // Brings scroll into the buffer's positive range so the modulo below gives a valid
                // offset.
                while (scrollX < 0) {
                    scrollX += TileMap.layerState[layer][6];
                }
                while (scrollY < 0) {
                    scrollY += TileMap.layerState[layer][7];
                }
                int bufferX = scrollX % TileMap.layerState[layer][6];
                int bufferY = scrollY % TileMap.layerState[layer][7];
                int bufferEndX = (scrollX + viewWidth) % TileMap.layerState[layer][6];
                int bufferEndY = (scrollY + viewHeight) % TileMap.layerState[layer][7];
                // When the view crosses the buffer's wrap edge it is copied in two or four clipped
                // pieces.
                if (bufferEndX > bufferX) {
                    if (bufferEndY > bufferY) {
                        drawClipped(graphics, layer, bufferX, bufferY, viewWidth, viewHeight, 0, y);
                    }
                    else {
                        drawClipped(graphics, layer, bufferX, bufferY, viewWidth, viewHeight - bufferEndY, 0, y);
                        drawClipped(graphics, layer, bufferX, 0, viewWidth, bufferEndY, 0, viewHeight - bufferEndY + y);
                    }
                }
                else if (bufferEndY > bufferY) {
                    drawClipped(graphics, layer, bufferX, bufferY, viewWidth - bufferEndX, viewHeight, 0, y);
                    drawClipped(graphics, layer, 0, bufferY, bufferEndX, viewHeight, viewWidth - bufferEndX, y);
                }
                else {
                    drawClipped(graphics, layer, bufferX, bufferY, viewWidth - bufferEndX, viewHeight - bufferEndY, 0, y);
                    drawClipped(graphics, layer, bufferX, 0, viewWidth - bufferEndX, bufferEndY, 0, viewHeight - bufferEndY + y);
                    drawClipped(graphics, layer, 0, bufferY, bufferEndX, viewHeight - bufferEndY, viewWidth - bufferEndX, y);
                    drawClipped(graphics, layer, 0, 0, bufferEndX, bufferEndY, viewWidth - bufferEndX, viewHeight - bufferEndY + y);
                }
            }
        }
        else {
            int flooredX = scrollX;
            int flooredY = scrollY;
            if (flooredX < 0) {
                flooredX -= TileMap.dims[2];
            }
            if (flooredY < 0) {
                flooredY -= TileMap.dims[5];
            }
            int firstColumn = flooredX / TileMap.dims[2];
            int firstRow = flooredY / TileMap.dims[5];
            int columns = viewWidth / TileMap.dims[2];
            if (columns * TileMap.dims[2] < viewWidth) {
                ++columns;
            }
            int rows = viewHeight / TileMap.dims[5];
            if (rows * TileMap.dims[5] < viewHeight) {
                ++rows;
            }
            // Unbuffered path: draws every visible tile each frame, starting at the pixel where
            // the first partial tile begins.
            drawTiles(graphics, layer, firstColumn, firstRow, columns, rows, firstColumn * TileMap.dims[2] - scrollX, firstRow * TileMap.dims[5] - scrollY + y);
        }
        if (graphics != null) {
            // Restores the caller's clip, which the clipped buffer copies changed.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
    
    private static void drawClipped(Graphics graphics, int layer, int srcX, int srcY, int width, int height, int destX, int destY) {
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(TileMap.layerImages[layer][0], destX - srcX, destY - srcY, 0);
    }
    
    /**
     * column and row are the first tile column and row, columns and rows the counts less one, and x
     * and y the pixel origin.
     */
    private static void drawTiles(Graphics graphics, int layer, int column, int row, int columns, int rows, int x, int y) {
        boolean buffered = hasFlag(layer, 4);
        boolean wrapX = hasFlag(layer, 1);
        boolean wrapY = hasFlag(layer, 2);
        int mapColumns = TileMap.layerState[layer][2];
        int mapRows = TileMap.layerState[layer][3];
        byte[] tiles = TileMap.layerData[layer][0];
        byte[] tileFlags = TileMap.layerData[layer][1];
        int tileWidth = TileMap.dims[2];
        int tileHeight = TileMap.dims[5];
        if (buffered) {
            // Buffered layers wrap around inside the off-screen image.
            x = column * TileMap.dims[2] % TileMap.layerState[layer][6] + x;
            y = row * TileMap.dims[5] % TileMap.layerState[layer][7] + y;
            if (x < 0) {
                x += TileMap.layerState[layer][6];
            }
            if (y < 0) {
                y += TileMap.layerState[layer][7];
            }
        }
        if (wrapX) {
            while (column < 0) {
                column += mapColumns;
            }
            while (column >= mapColumns) {
                column -= mapColumns;
            }
        }
        else {
            // Without wrapping, the range is cut to the map edges.
            if (column < 0) {
                columns += column;
                column = 0;
            }
            if (column + columns >= mapColumns) {
                columns = mapColumns - column;
            }
        }
        if (wrapY) {
            while (row < 0) {
                row += mapRows;
            }
            while (row >= mapRows) {
                row -= mapRows;
            }
        }
        else {
            if (row < 0) {
                rows += row;
                row = 0;
            }
            if (row + rows >= mapRows && (rows = mapRows - row) == 0) {
                return;
            }
        }
        // Post-decrement runs rows + 1 rows, so counts are inclusive.
        while (rows-- >= 0) {
            int drawX = x;
            int remaining = columns;
            int cell = column;
            while (remaining-- >= 0) {
                int index = cell + row * mapColumns;
                int tile;
                // Tile entries are little-endian shorts; 0xFFFF is an empty cell and is skipped.
                if (index << 1 < tiles.length && (tile = GameCanvas.readShortLE(tiles, index << 1) & 0xFFFF) != 0xFFFF) {
                    int flags;
                    if (tileFlags == null) {
                        flags = 0;
                    }
                    else {
                        flags = (tileFlags[index] & 0xFF);
                    }
                    if (TileMap.layerRenderers[layer].getMode() == 0) {
                        TileMap.layerRenderers[layer].drawTile(graphics, tile, drawX, y, flags);
                    }
                    else {
                        int tileX = drawX;
                        int tileY = y;
                        // Bit 1 flips horizontally and bit 2 vertically; the draw point moves one
                        // tile over to the far edge.
                        if ((0x1 & flags) != 0) {
                            tileX += TileMap.dims[2];
                        }
                        if ((flags & 0x2) != 0) {
                            tileY += TileMap.dims[5];
                        }
                        TileMap.layerRenderers[layer].drawTileFlipped(graphics, tile, tileX, tileY, flags);
                    }
                }
                if (++cell >= mapColumns) {
                    if (!wrapX) {
                        break;
                    }
                    cell = 0;
                }
                drawX += tileWidth;
                if (buffered && drawX >= TileMap.layerState[layer][6]) {
                    drawX = 0;
                }
            }
            ++row;
            if (row >= mapRows) {
                if (!wrapY) {
                    break;
                }
                row = 0;
            }
            y += tileHeight;
            if (buffered && y >= TileMap.layerState[layer][7]) {
                y = 0;
            }
        }
    }
    
    static final void setCamera(int x, int y) {
        TileMap.layerState[1][12] = x;
        // With flag 8, Y counts from the bottom of the map.
        TileMap.layerState[1][13] = (hasFlag(1, 8) ? (TileMap.layerState[1][5] - TileMap.dims[1] - y) : y);
        // Without wrapping, scroll is clamped so the view stays inside the map.
        if (!hasFlag(1, 1)) {
            if (TileMap.layerState[1][12] < 0) {
                TileMap.layerState[1][12] = 0;
            }
            else if (TileMap.layerState[1][12] + TileMap.dims[0] > TileMap.layerState[1][4]) {
                TileMap.layerState[1][12] = TileMap.layerState[1][4] - TileMap.dims[0];
            }
        }
        if (!hasFlag(1, 2)) {
            if (TileMap.layerState[1][13] < 0) {
                TileMap.layerState[1][13] = 0;
            }
            else if (TileMap.layerState[1][13] + TileMap.dims[1] > TileMap.layerState[1][5]) {
                TileMap.layerState[1][13] = TileMap.layerState[1][5] - TileMap.dims[1];
            }
        }
    }
    
    static final int cameraX() {
        return TileMap.layerState[1][12];
    }
    
    static final int cameraY() {
        if (hasFlag(1, 8)) {
            return TileMap.layerState[1][5] - TileMap.dims[1] - TileMap.layerState[1][13];
        }
        return TileMap.layerState[1][13];
    }
    
    static final int getMapWidth() {
        return TileMap.layerState[1][2];
    }
    
    static final int getMapHeight() {
        return TileMap.layerState[1][3];
    }
}
