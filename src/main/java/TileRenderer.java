import javax.microedition.lcdui.Graphics;

/**
 * The sprite of a pack entry: frames, animation sequences and 8x8 tiles. Placeholder art only:
 * each frame is one flat-coloured box. Entry layout, all bytes: frame count, then per frame
 * x, y (signed, relative to the origin), width, height, red, green, blue; sequence count, then
 * per sequence its frame count and per frame a frame index and a duration in 100 ms units.
 * A frame of width or height 0 draws nothing and has no box. Tile t is frame t's colour as an
 * 8x8 square.
 */
final class TileRenderer {

    private byte[] frames;
    private int frameCount;
    private byte[][] sequences;

    void load(byte[] data, int offset) {
        frameCount = data[offset++] & 255;
        frames = new byte[frameCount * 7];
        System.arraycopy(data, offset, frames, 0, frames.length);
        offset += frames.length;
        sequences = new byte[data[offset++] & 255][];
        for (int s = 0; s < sequences.length; s++) {
            sequences[s] = new byte[(data[offset++] & 255) * 2];
            System.arraycopy(data, offset, sequences[s], 0, sequences[s].length);
            offset += sequences[s].length;
        }
    }

    // Flat frames carry their colour themselves: there are no palettes to build, no modules to
    // remap and nothing left to finish or prepare, so these calls find the sprite ready.
    void buildPalette(int palette, int from, int to, int color) {
    }

    void completeLoad() {
    }

    void prepare() {
    }

    void setModuleMap(int index, byte[] data) {
    }

    void setPalette(int palette) {
    }

    void release() {
        frames = null;
        sequences = null;
    }

    int getMode() {
        return 0;
    }

    int frameHeight() {
        return frames[3] & 255;
    }

    int getFrameCount(int seq) {
        return sequences[seq].length >> 1;
    }

    int getDuration(int seq, int frame) {
        return sequences[seq][frame * 2 + 1] & 255;
    }

    /** Writes x, y, w, h of the shown frame relative to the origin; bit 1 of flags mirrors it. */
    void getFrameBox(int seq, int frame, int kind, int[] out, int flags) {
        int f = (sequences[seq][frame * 2] & 255) * 7;
        out[2] = frames[f + 2] & 255;
        out[3] = frames[f + 3] & 255;
        out[0] = (flags & 1) != 0 ? -frames[f] - out[2] : frames[f];
        out[1] = frames[f + 1];
    }

    void renderFrame(Graphics g, int seq, int frame, int x, int y, int flags, int dx, int dy) {
        paintFrame(g, sequences[seq][frame * 2] & 255, x + dx, y + dy, flags);
    }

    void paintFrame(Graphics g, int frame, int x, int y, int flags) {
        int f = frame * 7;
        int w = frames[f + 2] & 255;
        int h = frames[f + 3] & 255;
        if (w > 0 && h > 0) {
            g.setColor(frames[f + 4] & 255, frames[f + 5] & 255, frames[f + 6] & 255);
            g.fillRect((flags & 1) != 0 ? x - frames[f] - w : x + frames[f], y + frames[f + 1], w, h);
        }
    }

    void drawTile(Graphics g, int tile, int x, int y, int flags) {
        int f = tile % frameCount * 7;
        g.setColor(frames[f + 4] & 255, frames[f + 5] & 255, frames[f + 6] & 255);
        g.fillRect(x, y, 8, 8);
    }

    /** The draw point stands one tile over on each flipped axis; a flat tile looks the same. */
    void drawTileFlipped(Graphics g, int tile, int x, int y, int flags) {
        drawTile(g, tile, (flags & 1) != 0 ? x - 8 : x, (flags & 2) != 0 ? y - 8 : y, flags);
    }
}
