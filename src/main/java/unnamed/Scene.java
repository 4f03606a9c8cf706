package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The help and about text viewer (states 6 and 5). UP and DOWN scroll a line; the right soft key
 * goes back to GameCanvas.previousScreen.
 */
public final class Scene {
    private String[] lines = new String[0];
    private Font font;
    private int x;
    private int y;
    private int width;
    private int height;
    private int color;
    private boolean scrollBar;
    private int step;
    private int rows;
    private int top;

    public Scene() {
    }

    /**
     * wrap breaks lines at the box width as well as at '\n', "\r\n" and '^'; scrollBar draws a
     * bar at the right edge when the text is taller than the box.
     */
    public void setup(int x, int y, int w, int h, Font font, String text, int color, boolean wrap, boolean scrollBar) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.font = font;
        this.color = color;
        this.scrollBar = scrollBar;
        step = font.getHeight() + 2;
        rows = (h - 4) / step;
        if (rows < 1) {
            rows = 1;
        }
        lines = TextRenderer.wrap(text == null ? "" : text, font, wrap ? w - 8 : Integer.MAX_VALUE);
        top = 0;
    }

    public void paint(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, width, height);
        for (int i = 0; i < rows && top + i < lines.length; i++) {
            TextRenderer.draw(g, font, lines[top + i], x + 2, y + 2 + i * step, 0, color, 0xFF0000);
        }
        if (scrollBar && lines.length > rows) {
            int bar = height * rows / lines.length;
            g.setColor(color);
            g.fillRect(x + width - 3, y + (height - bar) * top / (lines.length - rows), 3, bar);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public void update() {
        if (GameCanvas.isPressed(4)) {
            if (top > 0) {
                top--;
            }
        } else if (GameCanvas.isPressed(8)) {
            if (top < lines.length - rows) {
                top++;
            }
        } else if (GameCanvas.isPressed(64)) {
            GameCanvas.state = GameCanvas.getGame().previousScreen;
        }
    }
}
