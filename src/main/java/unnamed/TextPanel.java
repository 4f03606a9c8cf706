/*
 * Holds text that TextRenderer.wrap has split to the box width, and draws, clipped to the box,
 * only the lines that reach into it. update, called once per tick, leaves short text at the top.
 * Text taller than the box waits PAUSE ticks, scrolls up one pixel per tick, waits PAUSE ticks at
 * the end, then jumps back to the top. setText must come before any drawing, since draw and update
 * read the font it stores.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A wrapped description in a fixed box. Text taller than the box scrolls up by itself, rests at
 * the end, then starts over.
 */
public final class TextPanel {
    /**
     * Ticks to wait at the top before scrolling and again at the bottom before jumping back.
     */
    private static final int PAUSE = 20;
    private String[] lines = new String[0];
    private Font font;
    private int x;
    private int y;
    private int width;
    private int height;
    private int scroll;
    private int wait;

    public TextPanel() {
    }

    public void setText(String text, int x, int y, int w, int h, Font font) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.font = font;
        lines = TextRenderer.wrap(text == null ? "" : text, font, w);
        scroll = 0;
        wait = PAUSE;
    }

    public void clear() {
        lines = new String[0];
        scroll = 0;
    }

    public void draw(Graphics g, int color) {
        if (lines.length == 0) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The caller's clip is saved first and restored after the loop, so narrowing it here does
        // not leak into later drawing.
        g.clipRect(x, y, width, height);
        int step = font.getHeight();
        for (int i = 0; i < lines.length; i++) {
            int ly = y + i * step - scroll;
            if (ly + step > y && ly < y + height) {
                TextRenderer.draw(g, font, lines[i], x, ly, 0, color, 0xFF0000);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public void update() {
        if (lines.length == 0) {
            return;
        }
        // Example: 5 lines of 12 pixels in a 40-pixel box give overflow 20. The panel waits 20
        // ticks, scrolls for 20 ticks, waits 20 more, then returns to 0.
        int overflow = lines.length * font.getHeight() - height;
        if (overflow <= 0) {
            scroll = 0;
        } else if (wait > 0) {
            wait--;
        } else if (scroll < overflow) {
            scroll++;
            if (scroll == overflow) {
                wait = PAUSE;
            }
        } else {
            scroll = 0;
            wait = PAUSE;
        }
    }
}
