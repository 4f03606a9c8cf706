package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Random numbers, string replace, integer square root, bitmap digits and outlined text.
 */
public final class Util {
    /**
     * Cell order of a digit strip. A strip holds the first n of these, each imgWidth / n wide.
     */
    private static final String GLYPHS = "0123456789/+-";
    private static final Random rnd = new Random();

    /**
     * A random number from lo to hi, both included.
     */
    public static int random(int lo, int hi) {
        if (hi < lo) {
            int t = lo;
            lo = hi;
            hi = t;
        }
        return lo + rnd.nextInt(hi - lo + 1);
    }

    /**
     * Replaces every occurrence of find in src.
     */
    public static String replace(String find, String with, String src) {
        if (src == null || find == null || find.length() == 0) {
            return src;
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int i;
        while ((i = src.indexOf(find, start)) >= 0) {
            sb.append(src.substring(start, i)).append(with);
            start = i + find.length();
        }
        sb.append(src.substring(start));
        return sb.toString();
    }

    public static int sqrt(int n) {
        return n <= 0 ? 0 : (int) Math.sqrt(n);
    }

    /**
     * Draws num from a strip of 11 cells, "0123456789/".
     */
    public static void drawNumber(Graphics g, int x, int y, int anchor, Image digits, String num) {
        drawNumber(g, x, y, anchor, digits, num, 11);
    }

    /**
     * Draws num from a strip of glyphs cells (10 = "0123456789"). anchor is a Graphics anchor for
     * the whole number; characters the strip lacks are skipped.
     */
    public static void drawNumber(Graphics g, int x, int y, int anchor, Image digits, String num, int glyphs) {
        if (digits == null || num == null || glyphs < 1) {
            return;
        }
        int cw = digits.getWidth() / glyphs;
        int ch = digits.getHeight();
        if (cw < 1) {
            return;
        }
        int w = 0;
        for (int i = 0; i < num.length(); i++) {
            int k = GLYPHS.indexOf(num.charAt(i));
            if (k >= 0 && k < glyphs) {
                w += cw;
            }
        }
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= ch / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= ch;
        }
        for (int i = 0; i < num.length(); i++) {
            int k = GLYPHS.indexOf(num.charAt(i));
            if (k >= 0 && k < glyphs) {
                g.drawRegion(digits, k * cw, 0, cw, ch, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                x += cw;
            }
        }
    }

    /**
     * lcdui text in the Graphics' current font, with a one-pixel outline.
     */
    public static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int color, int outline) {
        g.setColor(outline);
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
}
