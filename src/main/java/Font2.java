import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text font that carries its own colour. The key's low 32 bits name a data resource (type 0x03)
 * holding a system font face, style and size (one byte each) and an RGB colour (an int). A key
 * whose low half names no such resource gives the default system font in white. Font2 draws only
 * through Painter.graphics, read on each call, and puts the colour and font back afterwards.
 */
public final class Font2 {

    private static final int WHITE = 0xFFFFFF;

    /** The game's texts write '\\' for the times sign of a star count ("\\3" = 3 stars). */
    private static final char TIMES = '\u00D7';

    private Font font;
    private int color;

    public Font2(long key) {
        int id = (int) key;
        font = null;
        color = WHITE;
        // Only type 0x03 ids are data resources; the boot key -65536L has 0xFF there.
        if ((id >>> 24) == 0x03) {
            DataInputStream in = null;
            try {
                in = Resources.openStream(id);
                int face = in.readUnsignedByte();
                int style = in.readUnsignedByte();
                int size = in.readUnsignedByte();
                int rgb = in.readInt();
                font = Font.getFont(face, style, size);
                color = rgb & 0xFFFFFF;
            } catch (Exception e) {
                font = null;
                color = WHITE;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        if (font == null) {
            font = Font.getDefaultFont();
        }
    }

    /** The step from one line of text to the next. */
    public int getHeight() {
        return font.getHeight();
    }

    public int stringWidth(String s) {
        return s == null ? 0 : font.stringWidth(s.replace('\\', TIMES));
    }

    public int charWidth(char c) {
        return font.charWidth(c);
    }

    /** Width of the whole array; chars equal to 0 are blanks of no width. */
    public int charsWidth(char[] d) {
        return charsWidth(d, 0, d.length);
    }

    private int charsWidth(char[] d, int off, int len) {
        int w = 0;
        int runStart = off;
        int end = off + len;
        for (int i = off; i <= end; i++) {
            if (i == end || d[i] == 0) {
                if (i > runStart) {
                    w += font.charsWidth(d, runStart, i - runStart);
                }
                runStart = i + 1;
            }
        }
        return w;
    }

    public void drawString(String s, int x, int y) {
        drawString(s, x, y, 20);
    }

    public void drawString(String s, int x, int y, int anchor) {
        if (s == null) {
            return;
        }
        s = s.replace('\\', TIMES);
        Graphics g = Painter.graphics;
        Font oldFont = g.getFont();
        int oldColor = Painter.getColor();
        Painter.setFont(font);
        Painter.setColor(color);
        x = anchorX(x, font.stringWidth(s), anchor);
        y = anchorY(y, anchor);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        Painter.setColor(oldColor);
        Painter.setFont(oldFont);
    }

    /** Draws all of d anchored; chars equal to 0 are not drawn and take no width. */
    public void drawChars(char[] d, int x, int y, int anchor) {
        drawRun(d, 0, d.length, x, y, anchor);
    }

    /** Draws d[off .. off+len) anchored, clipped to the given rectangle, then restores the clip. */
    public void drawChars(char[] d, int off, int len, int x, int y, int clipX, int clipY, int clipW,
            int clipH, int anchor) {
        int oldX = Painter.getClipX();
        int oldY = Painter.getClipY();
        int oldW = Painter.getClipWidth();
        int oldH = Painter.getClipHeight();
        Painter.setClip(clipX, clipY, clipW, clipH);
        drawRun(d, off, len, x, y, anchor);
        Painter.setClip(oldX, oldY, oldW, oldH);
    }

    private void drawRun(char[] d, int off, int len, int x, int y, int anchor) {
        if (d == null || len <= 0) {
            return;
        }
        Graphics g = Painter.graphics;
        Font oldFont = g.getFont();
        int oldColor = Painter.getColor();
        Painter.setFont(font);
        Painter.setColor(color);
        int drawX = anchorX(x, charsWidth(d, off, len), anchor);
        int drawY = anchorY(y, anchor);
        int runStart = off;
        int end = off + len;
        // Each run between blank (0) chars is drawn on its own, so blanks take no room.
        for (int i = off; i <= end; i++) {
            if (i == end || d[i] == 0) {
                if (i > runStart) {
                    int n = i - runStart;
                    g.drawChars(d, runStart, n, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                    drawX += font.charsWidth(d, runStart, n);
                }
                runStart = i + 1;
            }
        }
        Painter.setColor(oldColor);
        Painter.setFont(oldFont);
    }

    private static int anchorX(int x, int w, int anchor) {
        if (anchor < 0) {
            // MapView's unset mode (-1): its caller already passes the centre x.
            return x - w / 2;
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - w / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            return x - w;
        }
        return x;
    }

    private int anchorY(int y, int anchor) {
        if (anchor < 0) {
            return y;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - font.getHeight() / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - font.getHeight();
        }
        if ((anchor & Graphics.BASELINE) != 0) {
            return y - font.getBaselinePosition();
        }
        return y;
    }

    /**
     * Breaks text into lines no wider than width. Returns {chars, starts, lengths}: the whole text,
     * then for each line the index of its first char and its length (both stored as chars). Every
     * '\n' ends a line; inside a paragraph lines break at the last space that fits, and a word
     * wider than width is cut at the last char that fits (at least one char per line).
     */
    public char[][] wrap(String text, int width) {
        if (text == null) {
            text = "";
        }
        char[] chars = text.toCharArray();
        int n = chars.length;
        // A line needs at least one char (or one '\n'), so n + 1 lines is the most possible.
        char[] starts = new char[n + 1];
        char[] lengths = new char[n + 1];
        int count = 0;
        int paraStart = 0;
        while (paraStart <= n) {
            int paraEnd = paraStart;
            while (paraEnd < n && chars[paraEnd] != '\n') {
                paraEnd++;
            }
            int lineStart = paraStart;
            if (lineStart == paraEnd) {
                starts[count] = (char) lineStart;
                lengths[count] = 0;
                count++;
            }
            while (lineStart < paraEnd) {
                // Grow the line one char at a time while it fits.
                int fitEnd = lineStart + 1;
                int lineWidth = font.charWidth(chars[lineStart]);
                while (fitEnd < paraEnd && lineWidth + font.charWidth(chars[fitEnd]) <= width) {
                    lineWidth += font.charWidth(chars[fitEnd]);
                    fitEnd++;
                }
                int lineEnd = fitEnd;
                int next = fitEnd;
                if (fitEnd < paraEnd) {
                    if (chars[fitEnd] == ' ') {
                        // The break falls on a space: it belongs to neither line.
                        next = fitEnd + 1;
                    } else {
                        int space = fitEnd - 1;
                        while (space > lineStart && chars[space] != ' ') {
                            space--;
                        }
                        if (space > lineStart) {
                            lineEnd = space;
                            next = space + 1;
                        }
                    }
                }
                starts[count] = (char) lineStart;
                lengths[count] = (char) (lineEnd - lineStart);
                count++;
                lineStart = next;
            }
            paraStart = paraEnd + 1;
        }
        char[] lineStarts = new char[count];
        char[] lineLengths = new char[count];
        System.arraycopy(starts, 0, lineStarts, 0, count);
        System.arraycopy(lengths, 0, lineLengths, 0, count);
        return new char[][] { chars, lineStarts, lineLengths };
    }
}
