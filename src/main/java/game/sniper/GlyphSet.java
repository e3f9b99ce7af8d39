package game.sniper;

import javax.microedition.lcdui.Graphics;

/**
 * The 12x12 one-bit glyph bitmaps of a BitmapFont: 12 rows of 2 bytes, top row first, and pixel x
 * of a row is bit 15 - x of its big-endian word.
 */
public final class GlyphSet {
    private static final int ROWS = 12;
    private byte[][] glyphData;

    public GlyphSet(byte[][] glyphData) {
        this.glyphData = glyphData;
    }

    /**
     * Draws glyph index with its bottom-left corner at (x, y). Set pixels are white, and the
     * caller's colour is put back afterwards.
     */
    public final void drawGlyph(int index, Graphics g, int x, int y) {
        byte[] glyph = glyphData[index];
        int color = g.getColor();
        g.setColor(0xFFFFFF);
        for (int row = 0; row < ROWS; row++) {
            int bits = ((glyph[row * 2] & 0xFF) << 8) | (glyph[row * 2 + 1] & 0xFF);
            int runStart = -1;
            for (int px = 0; px <= 16; px++) {
                boolean set = px < 16 && (bits & (0x8000 >> px)) != 0;
                if (set && runStart < 0) {
                    runStart = px;
                } else if (!set && runStart >= 0) {
                    g.fillRect(x + runStart, y - ROWS + row, px - runStart, 1);
                    runStart = -1;
                }
            }
        }
        g.setColor(color);
    }
}
