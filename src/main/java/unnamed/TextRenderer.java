package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * UI text on the system font. '^' starts a new line and text between '[' and ']' is red.
 * /fonts.bin holds two bytes: the width of one CJK character and the line height. The real font's
 * metrics win when they are larger.
 */
public final class TextRenderer {
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static final int RED = 0xFF0000;
    public static int charWidth = font.charWidth('\u6c49');
    public static int lineHeight = font.getHeight();

    public static void load(String path) {
        InputStream in = null;
        try {
            in = "".getClass().getResourceAsStream(path);
            if (in != null) {
                int w = in.read();
                int h = in.read();
                if (w > charWidth) {
                    charWidth = w;
                }
                if (h > lineHeight) {
                    lineHeight = h;
                }
            }
        } catch (Exception e) {
            // The font metrics stay.
        } finally {
            GameCanvas.closeResource(in);
        }
    }

    /**
     * align 0 puts the left edge at x, 1 centres each line on x; y is the top. The sixth argument
     * is not used. Returns the width of the widest line.
     */
    public static int drawString(Graphics g, String s, int x, int y, int align, int unused, int color) {
        return draw(g, font, s, x, y, align, color, RED);
    }

    /**
     * drawString with a one-pixel outline in the outline colour.
     */
    public static int drawText(Graphics g, String s, int x, int y, int align, int unused, int color, int outline) {
        draw(g, font, s, x - 1, y, align, outline, outline);
        draw(g, font, s, x + 1, y, align, outline, outline);
        draw(g, font, s, x, y - 1, align, outline, outline);
        draw(g, font, s, x, y + 1, align, outline, outline);
        return draw(g, font, s, x, y, align, color, RED);
    }

    static int draw(Graphics g, Font f, String s, int x, int y, int align, int color, int red) {
        if (s == null) {
            return 0;
        }
        g.setFont(f);
        int widest = 0;
        boolean marked = false;
        int start = 0;
        while (true) {
            int end = s.indexOf('^', start);
            if (end < 0) {
                end = s.length();
            }
            int w = width(f, s, start, end);
            int dx = align == 1 ? x - w / 2 : x;
            int run = start;
            for (int i = start; i <= end; i++) {
                char ch = i < end ? s.charAt(i) : '^';
                if (ch == '^' || ch == '[' || ch == ']') {
                    if (i > run) {
                        g.setColor(marked ? red : color);
                        g.drawSubstring(s, run, i - run, dx, y, Graphics.TOP | Graphics.LEFT);
                        dx += f.substringWidth(s, run, i - run);
                    }
                    if (ch == '[') {
                        marked = true;
                    } else if (ch == ']') {
                        marked = false;
                    }
                    run = i + 1;
                }
            }
            if (w > widest) {
                widest = w;
            }
            if (end >= s.length()) {
                return widest;
            }
            start = end + 1;
            y += lineHeight;
        }
    }

    private static int width(Font f, String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            char ch = s.charAt(i);
            if (ch != '[' && ch != ']') {
                w += f.charWidth(ch);
            }
        }
        return w;
    }

    /**
     * Splits text into lines no wider than width. '\n' and '^' break a line and '\r' is dropped.
     * A red part cut by a break is closed and reopened, so each line draws on its own.
     */
    static String[] wrap(String text, Font f, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int w = 0;
        boolean marked = false;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '\r') {
                continue;
            }
            if (ch == '\n' || ch == '^') {
                line = breakLine(lines, line, marked);
                w = 0;
                continue;
            }
            if (ch == '[' || ch == ']') {
                marked = ch == '[';
                line.append(ch);
                continue;
            }
            int cw = f.charWidth(ch);
            if (w > 0 && w + cw > width) {
                line = breakLine(lines, line, marked);
                w = 0;
            }
            line.append(ch);
            w += cw;
        }
        lines.addElement(line.toString());
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private static StringBuffer breakLine(Vector lines, StringBuffer line, boolean marked) {
        if (marked) {
            line.append(']');
        }
        lines.addElement(line.toString());
        StringBuffer next = new StringBuffer();
        if (marked) {
            next.append('[');
        }
        return next;
    }
}
