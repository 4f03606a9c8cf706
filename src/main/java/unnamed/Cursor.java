package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A selection index over count entries, with a window of visible rows. top is the first visible
 * index and row the position of the selection inside the window (index - top).
 */
public final class Cursor {
    public int top;
    public int row;
    int rows;
    private int index;
    private int count;
    private boolean wrap;

    public Cursor(int count, int visibleRows, boolean wrap) {
        this.count = count;
        this.rows = visibleRows < 1 ? 1 : visibleRows;
        this.wrap = wrap;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns true when the move is blocked, i.e. the index did not change. A wrapping cursor
     * wraps around both ends; any other cursor stops at them.
     */
    public boolean move(int delta) {
        int next = index + delta;
        if (wrap && count > 0) {
            next = ((next % count) + count) % count;
        } else if (next < 0 || next >= count) {
            return true;
        }
        if (next == index) {
            return true;
        }
        index = next;
        if (index < top) {
            top = index;
        } else if (index >= top + rows) {
            top = index - rows + 1;
        }
        row = index - top;
        return false;
    }

    public void reset() {
        index = 0;
        top = 0;
        row = 0;
    }

    /**
     * A track with a thumb for the visible window; nothing when every entry fits.
     */
    public void drawScrollBar(Graphics g, int x, int y, int w, int h, int color) {
        if (count <= rows) {
            return;
        }
        int bar = h * rows / count;
        if (bar < 4) {
            bar = 4;
        }
        g.setColor(color);
        g.drawRect(x, y, w - 1, h - 1);
        g.fillRect(x, y + (h - bar) * top / (count - rows), w, bar);
    }
}
