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
        super();
        this.resetState();
    }
    
    TileMap(final TileRenderer value, final int n, final int n2) {
        super();
        this.resetState();
        this.viewX = n;
        this.viewY = n2;
        this.renderer = value;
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
    
    final void setSequence(final int sequence, final int n) {
        // Asking for the sequence already playing does nothing, so a call made every frame does
        // not restart it.
        if (!this.finished && sequence == this.sequence) {
            return;
        }
        this.sequence = sequence;
        this.setFrame(0);
        // Remaining repeats after the first pass: n of 2 plays twice, and n of 0 gives -1, which
        // loops forever.
        this.loops = n - 1;
        this.finished = false;
    }
    
    final int getSequence() {
        return this.sequence;
    }
    
    final int setFrame(int frame) {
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
    
    final int getFrame() {
        return this.frame;
    }
    
    private int frameDuration() {
        if (this.sequence >= 0) {
            // The per-frame duration is scaled by timeScale, 100 by default.
            return this.renderer.getDuration(this.sequence, this.frame) * TileMap.timeScale;
        }
        return 0;
    }
    
    final boolean isFinished() {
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
     * n is elapsed time in the same units as frameDuration; several frames may pass in one call.
     */
    final void advance(final int n) {
        if (this.finished || this.sequence < 0) {
            return;
        }
        this.timer += n;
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
    
    private static final boolean hasFlag(final int n, final int n2) {
        return (TileMap.layerState[n][14] & n2) != 0x0;
    }
    
    /**
     * Always changes layer 1; n is the bit mask and b says whether to set or clear it.
     */
    private static final void setFlag(final int n, final boolean b) {
        if (b) {
            final int[] array = TileMap.layerState[1];
            final int n2 = 14;
            array[n2] |= n;
        }
        else {
            final int[] array2 = TileMap.layerState[1];
            final int n3 = 14;
            array2[n3] &= ~n;
        }
    }
    
    static void loadLayer(final byte[] array, final byte[] array2, final byte[] array3, final TileRenderer tileRenderer) {
        if (!TileMap.ready) {
            return;
        }
        // Keeps the old buffer image so it can be reused if the size still matches.
        allocLayer(false);
        TileMap.layerData[1][0] = array2;
        TileMap.layerData[1][1] = array3;
        // Header is two little-endian shorts: width then height in tiles.
        TileMap.layerState[1][2] = GameCanvas.readShortLE(array, 0);
        TileMap.layerState[1][3] = GameCanvas.readShortLE(array, 2);
        TileMap.layerState[1][4] = TileMap.layerState[1][2] * TileMap.dims[2];
        TileMap.layerState[1][5] = TileMap.layerState[1][3] * TileMap.dims[5];
        TileMap.layerRenderers[1] = tileRenderer;
        try {
            final int n = TileMap.dims[0] % TileMap.dims[2];
            // Buffer spans the view plus one extra tile, two if it is not tile-aligned; 128 wide
            // with 8-pixel tiles gives 136.
            TileMap.layerState[1][6] = TileMap.dims[0] - n + (1 + ((n == 0) ? 0 : 1)) * TileMap.dims[2];
            final int n2 = TileMap.dims[1] % TileMap.dims[5];
            TileMap.layerState[1][7] = TileMap.dims[1] - n2 + (1 + ((n2 == 0) ? 0 : 1)) * TileMap.dims[5];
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
    
    private static void allocLayer(final boolean b) {
        if (!TileMap.ready) {
            return;
        }
        TileMap.layerState[1] = new int[15];
        if (b) {
            TileMap.layerImages[1] = new Image[1];
            TileMap.layerGraphics[1] = new Graphics[1];
        }
        TileMap.layerData[1] = new byte[2][];
        TileMap.layerRenderers[1] = null;
    }
    
    static void paint(final Graphics graphics, final int n, final int n2, final int n3) {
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
        final int n4 = TileMap.dims[0];
        final int n5 = TileMap.dims[1];
        // Layer -1 draws every layer; n and n2 are ignored for those inner calls.
        if (n3 == -1) {
            for (int i = 0; i < TileMap.layerCount; ++i) {
                if (i != TileMap.skipLayer) {
                    paint(graphics, 0, 0, i);
                }
            }
            return;
        }
        if (TileMap.layerState[n3][0] != 1 || TileMap.layerState[n3][1] != 1) {
            return;
        }
        int n6 = TileMap.layerState[n3][12];
        int n7 = TileMap.layerState[n3][13];
        if (hasFlag(n3, 4)) {
            int value = n6;
            int value2 = n7;
            // Shifts negative scroll down one tile so integer division rounds toward minus
            // infinity; -3 gives column -1, not 0.
            if (value < 0) {
                value -= TileMap.dims[2];
            }
            if (value2 < 0) {
                value2 -= TileMap.dims[5];
            }
            final int n8 = value / TileMap.dims[2];
            final int n9 = value2 / TileMap.dims[5];
            final int n10 = n8 + TileMap.layerState[n3][6] / TileMap.dims[2] - 1;
            final int n11 = n9 + TileMap.layerState[n3][7] / TileMap.dims[5] - 1;
            // Only columns newly scrolled into view are drawn into the buffer; a jump past the old
            // range redraws them all.
            if (TileMap.layerState[n3][8] != n8 || TileMap.layerState[n3][10] != n10) {
                int n12;
                int n13;
                if (TileMap.layerState[n3][8] < n8 || TileMap.layerState[n3][10] < n10) {
                    if (TileMap.layerState[n3][10] < n8) {
                        n12 = n8;
                        n13 = n10;
                    }
                    else {
                        n12 = TileMap.layerState[n3][10] + 1;
                        n13 = n10;
                    }
                }
                else if (TileMap.layerState[n3][8] > n10) {
                    n12 = n8;
                    n13 = n10;
                }
                else {
                    n12 = n8;
                    n13 = TileMap.layerState[n3][8] - 1;
                }
                drawTiles(TileMap.layerGraphics[n3][0], n3, n12, n9, n13 - n12, n11 - n9, 0, 0);
                TileMap.layerState[n3][8] = n8;
                TileMap.layerState[n3][10] = n10;
            }
            if (TileMap.layerState[n3][9] != n9 || TileMap.layerState[n3][11] != n11) {
                int n14;
                int n15;
                if (TileMap.layerState[n3][9] < n9 || TileMap.layerState[n3][11] < n11) {
                    if (TileMap.layerState[n3][11] < n9) {
                        n14 = n9;
                        n15 = n11;
                    }
                    else {
                        n14 = TileMap.layerState[n3][11] + 1;
                        n15 = n11;
                    }
                }
                else if (TileMap.layerState[n3][9] > n11) {
                    n14 = n9;
                    n15 = n11;
                }
                else {
                    n14 = n9;
                    n15 = TileMap.layerState[n3][9] - 1;
                }
                drawTiles(TileMap.layerGraphics[n3][0], n3, n8, n14, n10 - n8, n15 - n14, 0, 0);
                TileMap.layerState[n3][9] = n9;
                TileMap.layerState[n3][11] = n11;
            }
            if (graphics != null) {
                // Brings scroll into the buffer's positive range so the modulo below gives a valid
                // offset.
                while (n6 < 0) {
                    n6 += TileMap.layerState[n3][6];
                }
                while (n7 < 0) {
                    n7 += TileMap.layerState[n3][7];
                }
                final int n16 = n6 % TileMap.layerState[n3][6];
                final int n17 = n7 % TileMap.layerState[n3][7];
                final int n18 = (n6 + n4) % TileMap.layerState[n3][6];
                final int n19 = (n7 + n5) % TileMap.layerState[n3][7];
                // When the view crosses the buffer's wrap edge it is copied in two or four clipped
                // pieces.
                if (n18 > n16) {
                    if (n19 > n17) {
                        drawClipped(graphics, n3, n16, n17, n4, n5, 0, n2);
                    }
                    else {
                        drawClipped(graphics, n3, n16, n17, n4, n5 - n19, 0, n2);
                        drawClipped(graphics, n3, n16, 0, n4, n19, 0, n5 - n19 + n2);
                    }
                }
                else if (n19 > n17) {
                    drawClipped(graphics, n3, n16, n17, n4 - n18, n5, 0, n2);
                    drawClipped(graphics, n3, 0, n17, n18, n5, n4 - n18, n2);
                }
                else {
                    drawClipped(graphics, n3, n16, n17, n4 - n18, n5 - n19, 0, n2);
                    drawClipped(graphics, n3, n16, 0, n4 - n18, n19, 0, n5 - n19 + n2);
                    drawClipped(graphics, n3, 0, n17, n18, n5 - n19, n4 - n18, n2);
                    drawClipped(graphics, n3, 0, 0, n18, n19, n4 - n18, n5 - n19 + n2);
                }
            }
        }
        else {
            int value3 = n6;
            int value4 = n7;
            if (value3 < 0) {
                value3 -= TileMap.dims[2];
            }
            if (value4 < 0) {
                value4 -= TileMap.dims[5];
            }
            final int n20 = value3 / TileMap.dims[2];
            final int n21 = value4 / TileMap.dims[5];
            int n22 = n4 / TileMap.dims[2];
            if (n22 * TileMap.dims[2] < n4) {
                ++n22;
            }
            int n23 = n5 / TileMap.dims[5];
            if (n23 * TileMap.dims[5] < n5) {
                ++n23;
            }
            // Unbuffered path: draws every visible tile each frame, starting at the pixel where
            // the first partial tile begins.
            drawTiles(graphics, n3, n20, n21, n22, n23, n20 * TileMap.dims[2] - n6, n21 * TileMap.dims[5] - n7 + n2);
        }
        if (graphics != null) {
            // Restores the caller's clip, which the clipped buffer copies changed.
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }
    
    private static void drawClipped(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
        graphics.setClip(n6, n7, n4, n5);
        graphics.drawImage(TileMap.layerImages[n][0], n6 - n2, n7 - n3, 0);
    }
    
    /**
     * i and n2 are the first tile column and row, n3 and n4 the counts less one, and n5 and n6 the
     * pixel origin.
     */
    private static void drawTiles(Graphics graphics, final int n, int i, int n2, int n3, int n4, int n5, int n6) {
        final boolean hasFlag = hasFlag(n, 4);
        final boolean hasFlag2 = hasFlag(n, 1);
        final boolean hasFlag3 = hasFlag(n, 2);
        final int n7 = TileMap.layerState[n][2];
        final int n8 = TileMap.layerState[n][3];
        final byte[] array = TileMap.layerData[n][0];
        final byte[] array2 = TileMap.layerData[n][1];
        final int n9 = TileMap.dims[2];
        final int n10 = TileMap.dims[5];
        if (hasFlag) {
            // Buffered layers wrap around inside the off-screen image.
            n5 = i * TileMap.dims[2] % TileMap.layerState[n][6] + n5;
            n6 = n2 * TileMap.dims[5] % TileMap.layerState[n][7] + n6;
            if (n5 < 0) {
                n5 += TileMap.layerState[n][6];
            }
            if (n6 < 0) {
                n6 += TileMap.layerState[n][7];
            }
        }
        if (hasFlag2) {
            while (i < 0) {
                i += n7;
            }
            while (i >= n7) {
                i -= n7;
            }
        }
        else {
            // Without wrapping, the range is cut to the map edges.
            if (i < 0) {
                n3 += i;
                i = 0;
            }
            if (i + n3 >= n7) {
                n3 = n7 - i;
            }
        }
        if (hasFlag3) {
            while (n2 < 0) {
                n2 += n8;
            }
            while (n2 >= n8) {
                n2 -= n8;
            }
        }
        else {
            if (n2 < 0) {
                n4 += n2;
                n2 = 0;
            }
            if (n2 + n4 >= n8 && (n4 = n8 - n2) == 0) {
                return;
            }
        }
        // Post-decrement runs n4 + 1 rows, so counts are inclusive.
        while (n4-- >= 0) {
            int n18 = n5;
            int n19 = n3;
            int n20 = i;
            while (n19-- >= 0) {
                final int offset = n20 + n2 * n7;
                final int value;
                // Tile entries are little-endian shorts; 0xFFFF is an empty cell and is skipped.
                if (offset << 1 < array.length && (value = GameCanvas.readShortLE(array, offset << 1) & 0xFFFF) != 0xFFFF) {
                    int n21;
                    if (array2 == null) {
                        n21 = 0;
                    }
                    else {
                        n21 = (array2[offset] & 0xFF);
                    }
                    if (TileMap.layerRenderers[n].getMode() == 0) {
                        TileMap.layerRenderers[n].drawTile(graphics, value, n18, n6, n21);
                    }
                    else {
                        int n22 = n18;
                        int n23 = n6;
                        // Bit 1 flips horizontally and bit 2 vertically; the draw point moves one
                        // tile over to the far edge.
                        if ((0x1 & n21) != 0x0) {
                            n22 += TileMap.dims[2];
                        }
                        if ((n21 & 0x2) != 0x0) {
                            n23 += TileMap.dims[5];
                        }
                        TileMap.layerRenderers[n].drawTileFlipped(graphics, value, n22, n23, n21);
                    }
                }
                if (++n20 >= n7) {
                    if (!hasFlag2) {
                        break;
                    }
                    n20 = 0;
                }
                n18 += n9;
                if (hasFlag && n18 >= TileMap.layerState[n][6]) {
                    n18 = 0;
                }
            }
            ++n2;
            if (n2 >= n8) {
                if (!hasFlag3) {
                    break;
                }
                n2 = 0;
            }
            n6 += n10;
            if (hasFlag && n6 >= TileMap.layerState[n][7]) {
                n6 = 0;
            }
        }
    }
    
    static final void setCamera(final int n, final int n2) {
        TileMap.layerState[1][12] = n;
        // With flag 8, Y counts from the bottom of the map.
        TileMap.layerState[1][13] = (hasFlag(1, 8) ? (TileMap.layerState[1][5] - TileMap.dims[1] - n2) : n2);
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
