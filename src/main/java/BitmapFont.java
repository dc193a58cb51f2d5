import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

    private static char[] separators = new char[]{' ', '&', ',', '-', '.', '/', ':', '?', '@', 65533};
    private static byte[] glyphData = null;
    private static int[] glyphOffsets = null;
    private static short[] charCodes = null;
    private static int glyphDataLength = 0;
    private static int glyphCount = 0;
    public static boolean loaded = false;
    private static int[] palette = new int[]{16777215, 15320133, 16711680, 29073, 16776960, 7896192};
    private static int colorIndex = 0;
    private static int savedColorIndex = 0;
    private static int pageColorIndex = 0;
    private static int savedPageColorIndex = 0;
    public static int lineCount = 0;
    private static int maxLineWidth = 0;
    public static int pageCount = 0;
    public static int linesPerPage = 0;
    private static short[][] lineRanges = new short[200][2];
    public static String pagedText = null;

    public static void loadGlyphs() {
        GameCanvas.openPack("/2");
        byte[] raw = GameCanvas.readEntry(1);
        GameCanvas.closePack();
        glyphDataLength = raw.length;
        int src = 0;
        // The first two bytes are a big-endian glyph count; the glyph records follow directly.
        glyphCount = ((raw[src++] & 255) << 8) | (raw[src++] & 255);
        glyphData = new byte[glyphDataLength];
        glyphOffsets = new int[glyphCount];
        int idx = 0;
        // Each glyph: width, y offset, box count, then 4 bytes (x, y, w, h) per box
        for (int g = 0; g < glyphCount; g++) {
            glyphOffsets[g] = idx;
            glyphData[idx++] = raw[src++];
            glyphData[idx++] = raw[src++];
            glyphData[idx++] = raw[src++];
            // The box count byte is signed, so a value above 127 reads negative and the inner loop
            // adds no boxes.
            int boxCount = glyphData[idx - 1];
            for (int b = 0; b < boxCount; b++) {
                for (int v = 0; v < 4; v++) {
                    glyphData[idx++] = raw[src++];
                }
            }
        }
        System.gc();
        loaded = true;
    }

    public static void loadCharCodes() {
        GameCanvas.openPack("/2");
        byte[] raw = GameCanvas.readEntry(2);
        GameCanvas.closePack();
        // Each code is two big-endian bytes; an odd trailing byte is ignored.
        charCodes = new short[raw.length >> 1];
        int idx = 0;
        for (int i = 0; i < charCodes.length; i++) {
            charCodes[i] = (short) (((raw[idx++] & 255) << 8) | (raw[idx++] & 255));
        }
        System.gc();
    }

    /**
     * Binary search, so charCodes must be sorted ascending as signed shorts; returns -1 when
     * absent.
     */
    private static short findGlyphIndex(char ch) {
        int lo = 0;
        int hi = charCodes.length - 1;
        // An empty table still probes index zero before the loop test, so charCodes needs at least
        // one entry.
        do {
            int mid = (lo + hi) >> 1;
            // Characters above 32767 become negative here and only match codes stored as that same
            // signed value.
            if ((short) ch == charCodes[mid]) {
                return (short) mid;
            }
            if ((short) ch > charCodes[mid]) {
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        } while (lo <= hi);
        return -1;
    }

    private static void fillBox(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void setFont(int index) {
        colorIndex = index;
    }

    public static int measureWidth(String text) {
        if (text == null) {
            return 0;
        }
        // Uppercased because the glyph table is looked up by uppercase codes; drawString
        // uppercases too, so widths agree.
        text = text.toUpperCase();
        int width = 0;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            // '~' is a line break, '\' starts a two-character color escape
            while ((ch == '\\') || (ch == '~')) {
                if (ch == '~') i++;
                else i += 2;
                if (i >= len) break;
                ch = text.charAt(i);
            }
            short glyphIdx = findGlyphIndex(ch);
            // Each glyph advances by its width plus one pixel of spacing, so "AB" with widths 5
            // and 6 measures 13.
            if (glyphIdx != -1) width += glyphData[glyphOffsets[glyphIdx]] + 1;
        }
        return width;
    }

    public static void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (text == null) return;
        if (!loaded) return;
        text = text.toUpperCase();
        int drawX = x;
        int drawY = y;
        int len = text.length();
        // 0x8 and 0x1 match Graphics.RIGHT and HCENTER; any other horizontal anchor draws from x.
        if ((anchor & 0x9) != 0) {
            int strWidth = measureWidth(text);
            if ((anchor & 0x8) != 0) {
                drawX = x - strWidth;
            } else if ((anchor & 0x1) != 0) {
                drawX = x - (strWidth >> 1);
            }
        }
        // 0x20 and 0x2 match BOTTOM and VCENTER, shifting up by the 8-pixel or 4-pixel half line.
        if ((anchor & 0x20) != 0) {
            drawY = y - 8;
        } else if ((anchor & 0x2) != 0) {
            drawY = y - 4;
        }
        g.setColor(palette[colorIndex]);
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            if (ch == '\\') {
                i++;
                // The digit after "\" selects a palette entry. "0" restores the color saved when
                // the last nonzero digit was applied.
                int newColor = text.charAt(i) - '0';
                if (newColor > 0) {
                    savedColorIndex = colorIndex;
                    colorIndex = newColor;
                    g.setColor(palette[colorIndex]);
                } else {
                    colorIndex = savedColorIndex;
                    g.setColor(palette[colorIndex]);
                }
            } else if (ch != '~') {
                short glyphIdx = findGlyphIndex(ch);
                if (glyphIdx == -1) {
                    // The message is built but never output, so a missing glyph is skipped and no
                    // advance is added.
                    new StringBuffer().append("!!!Character not found: [").append(ch).append("] = ").append((int) ch);
                } else {
                    int offset = glyphOffsets[glyphIdx];
                    int glyphWidth = glyphData[offset++];
                    int yOffset = glyphData[offset++];
                    int boxCount = glyphData[offset++];
                    for (int l = 0; l < boxCount; l++) {
                        int lx = glyphData[offset++];
                        int ly = glyphData[offset++];
                        int lw = glyphData[offset++];
                        int lh = glyphData[offset++];
                        fillBox(g, drawX + lx, drawY + yOffset + ly, lw, lh);
                    }
                    drawX += glyphWidth + 1;
                }
            }
        }
    }

    private static boolean isSeparator(char ch) {
        for (int i = 0; i < separators.length; i++) {
            if (separators[i] == ch) return true;
        }
        return false;
    }

    /**
     * Splits text into lines no wider than maxWidth, storing start and end indices in lineRanges.
     * At most 200 lines are stored.
     */
    public static void wrap(String text, int maxWidth) {
        if (text == null) return;
        if (!loaded) return;
        text = text.toUpperCase();
        lineCount = 0;
        maxLineWidth = 0;
        pageCount = 0;
        linesPerPage = 0;
        pageCount = 1;
        maxLineWidth = maxWidth;
        int len = text.length();
        int lineWidth = 0;
        short lastSep = -1;
        // The index is a short, so text longer than 32767 characters cannot be indexed.
        for (short i = 0; i < len; i++) {
            char ch = text.charAt(i);
            if (isSeparator(ch)) lastSep = i;
            // A zero width means a new line is starting, so its start index is recorded here.
            if (lineWidth == 0) lineRanges[lineCount][0] = i;
            while (ch == '~' || ch == '\\') {
                // An escape is skipped whole, backslash and digit, so it adds no width and a wrap
                // never splits it; one that ends the text closes the line.
                if (ch == '\\') {
                    i += 2;
                    if (i >= len) {
                        lineRanges[lineCount++][1] = (short) len;
                        return;
                    }
                    ch = text.charAt(i);
                    if (isSeparator(ch)) lastSep = i;
                    continue;
                }
                lineRanges[lineCount][1] = i;
                // Stops once the table is full, leaving the current line without an end index.
                if (lineCount + 1 >= 200) return;
                lineCount++;
                i++;
                if (i >= len) return;
                lineRanges[lineCount][0] = i;
                lineWidth = 0;
                ch = text.charAt(i);
                if (isSeparator(ch)) lastSep = i;
            }
            short glyphIdx = findGlyphIndex(ch);
            if (glyphIdx > -1) lineWidth += glyphData[glyphOffsets[glyphIdx]] + 1;
            if (lineWidth > maxLineWidth) {
                // Break after the last separator on this line when there is one
                if (lastSep >= lineRanges[lineCount][0]) i = (short) (lastSep + 1);
                lineRanges[lineCount][1] = i;
                // Stops once the table is full, as a line break does.
                if (lineCount + 1 >= 200) return;
                i--;
                lineCount++;
                lineWidth = 0;
                lastSep = -1;
            } else if (i == len - 1) {
                lineRanges[lineCount][1] = (short) (i + 1);
                lineCount++;
                // The count is capped so later indexing stays within the 200 rows.
                if (lineCount >= 200) lineCount = 199;
            }
        }
    }

    public static int getTotalHeight() {
        // 11 pixels per line, minus 3 because the last line needs no trailing gap; 4 lines give
        // 41.
        return 11 * lineCount - 3;
    }

    public static void drawWrapped(Graphics g, String text, int x, int y, int anchor) {
        if (text == null) return;
        int drawX = x;
        int drawY = y;
        if ((anchor & 0x22) != 0) {
            int totalHeight = getTotalHeight();
            if ((anchor & 0x20) != 0) {
                drawY = y - totalHeight;
            } else if ((anchor & 0x2) != 0) {
                drawY = y - (totalHeight >> 1);
            }
        }
        for (int i = 0; i < lineCount; i++) {
            // The block is already placed vertically, so each line is drawn from its top.
            drawString(g, text.substring(lineRanges[i][0], lineRanges[i][1]), drawX, drawY, anchor & ~0x22);
            drawY += 11;
        }
    }

    public static void paginate(String text, int maxWidth, int pageHeight) {
        if (text == null) return;
        if (!loaded) return;
        wrap(text.toUpperCase(), maxWidth);
        int lineSpacing = 11;
        int pageSpacing = 3;
        // Rounds the page height plus the dropped gap down to whole lines. For a height of 80,
        // (83/11)*11 gives 77.
        int rowHeight = ((pageHeight + pageSpacing) / lineSpacing) * lineSpacing;
        int totalHeight = 11 * lineCount - 3;
        // Ceiling division: 41 pixels at 77 per page gives one page. Zero lines would divide
        // lineCount by zero below.
        pageCount = totalHeight / rowHeight;
        if (totalHeight % rowHeight != 0) pageCount++;
        linesPerPage = lineCount / pageCount;
        if (lineCount % pageCount != 0) linesPerPage++;
    }

    public static void drawPageText(Graphics g, int pageIndex, int fontSize, int colorIdx) {
        if (pagedText == null) return;
        // Pages take consecutive blocks of linesPerPage lines; the last block may be shorter.
        int firstLine = pageIndex * linesPerPage;
        if (firstLine < lineCount) {
            int lastLine = firstLine + linesPerPage;
            if (lastLine >= lineCount) lastLine = lineCount;
            int drawY = 4;
            for (int i = firstLine; i < lastLine; i++) {
                // Anchor 17 is HCENTER|TOP, centering each line on x 64.
                drawString(g, pagedText.substring(lineRanges[i][0], lineRanges[i][1]), 64, drawY, 17);
                drawY += 11;
            }
        }
    }

    public static void drawPageLines(Graphics g, int pageIndex, int mode, int lineSpacing, int colorIdx) {
        if (pagedText == null) return;
        int firstLine = pageIndex * linesPerPage;
        if (firstLine < lineCount) {
            int lastLine = firstLine + linesPerPage;
            if (lastLine >= lineCount) lastLine = lineCount;
            int lineHeight = 11;
            int totalHeight = lineHeight * linesPerPage - 3;
            // Centers a full page's block of lines vertically around y 90, even when the last
            // page has fewer lines.
            int drawY = 90 - (totalHeight >> 1);
            for (int i = firstLine; i < lastLine; i++) {
                // A line that follows an explicit break is drawn in color 1
                if (lineRanges[i][0] > 0 && pagedText.charAt(lineRanges[i][0] - 1) == '~') pageColorIndex = 1;
                String segment = pagedText.substring(lineRanges[i][0], lineRanges[i][1]);
                int drawX = 65;
                renderText(g, segment, drawX, drawY);
                drawY += lineHeight;
            }
        }
    }

    /**
     * Like drawString, but always centered and using the separate page color state, which persists
     * between calls.
     */
    private static void renderText(Graphics g, String text, int x, int y) {
        if (text == null) return;
        if (!loaded) return;
        text = text.toUpperCase();
        int len = text.length();
        int strWidth = measureWidth(text);
        x -= strWidth >> 1;
        y -= 4;
        g.setColor(palette[pageColorIndex]);
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            if (ch == '\\') {
                i++;
                int newColor = text.charAt(i) - '0';
                if (newColor > 0) {
                    savedPageColorIndex = pageColorIndex;
                    pageColorIndex = newColor;
                    g.setColor(palette[pageColorIndex]);
                } else {
                    pageColorIndex = savedPageColorIndex;
                    g.setColor(palette[pageColorIndex]);
                }
            } else if (ch != '~') {
                short glyphIdx = findGlyphIndex(ch);
                if (glyphIdx == -1) {
                    new StringBuffer().append("!!!Character not found: [").append(ch).append("] = ").append((int) ch);
                } else {
                    int offset = glyphOffsets[glyphIdx];
                    int glyphWidth = glyphData[offset++];
                    int yOffset = glyphData[offset++];
                    int boxCount = glyphData[offset++];
                    for (int l = 0; l < boxCount; l++) {
                        int lx = glyphData[offset++];
                        int ly = glyphData[offset++];
                        int lw = glyphData[offset++];
                        int lh = glyphData[offset++];
                        fillBox(g, x + lx, y + yOffset + ly, lw, lh);
                    }
                    x += glyphWidth + 1;
                }
            }
        }
    }
}
