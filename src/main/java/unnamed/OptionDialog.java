package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A modal option box centred on x,y, with an optional title or message lines above the options.
 * UP/DOWN move the cursor; FIRE or the left soft key hands the choice to
 * GameCanvas.handleMenu(menuId, cursor), which pops the box itself where it should. The right
 * soft key pops the box.
 */
public final class OptionDialog implements Dialog {
    private static final int TEXT = 0x503F35;
    private static final int FILL = 0xFFDE8C;
    private static final int MARK = 0x908D36;
    private final Cursor cursor;
    private final String[] options;
    private final String[] header;
    private final int x;
    private final int y;
    private final int width;
    private final int padX;
    private final int gap;
    private final int menuId;

    public OptionDialog(Cursor c, String[] options, int x, int y, int width, int padX, int gap, int menuId, int unused) {
        this(c, options, (String[]) null, x, y, width, padX, gap, menuId, unused);
    }

    public OptionDialog(Cursor c, String[] options, String title, int x, int y, int width, int padX, int gap, int menuId, int unused) {
        this(c, options, new String[]{title}, x, y, width, padX, gap, menuId, unused);
    }

    public OptionDialog(Cursor c, String[] options, String title, int x, int y, int width, int padX, int gap, int menuId) {
        this(c, options, new String[]{title}, x, y, width, padX, gap, menuId, 0);
    }

    /**
     * padX is the inset of the row highlight on each side, gap the space between rows. The last
     * argument is not used.
     */
    public OptionDialog(Cursor c, String[] options, String[] lines, int x, int y, int width, int padX, int gap, int menuId, int unused) {
        this.cursor = c;
        this.options = options;
        this.header = lines;
        this.x = x;
        this.y = y;
        this.width = width;
        this.padX = padX;
        this.gap = gap;
        this.menuId = menuId;
    }

    public void paint(Graphics g) {
        int step = TextRenderer.lineHeight + gap;
        int head = header == null ? 0 : header.length;
        int rows = Math.min(options.length, cursor.rows);
        int h = (head + rows) * step + gap;
        int left = x - width / 2;
        int top = y - h / 2;
        g.setClip(0, 0, 320, 240);
        g.setColor(TEXT);
        g.fillRect(left - 2, top - 2, width + 4, h + 4);
        g.setColor(FILL);
        g.fillRect(left, top, width, h);

        int ty = top + gap;
        for (int i = 0; i < head; i++) {
            TextRenderer.drawString(g, header[i], x, ty, 1, 0, TEXT);
            ty += step;
        }
        if (head > 0) {
            g.setColor(TEXT);
            g.drawLine(left + 4, ty - (gap + 1) / 2, left + width - 5, ty - (gap + 1) / 2);
        }
        for (int i = 0; i < rows; i++) {
            int index = cursor.top + i;
            boolean selected = index == cursor.getIndex();
            if (selected) {
                g.setColor(MARK);
                g.fillRect(left + padX / 2, ty - gap / 2, width - padX / 2 * 2, TextRenderer.lineHeight + gap);
            }
            TextRenderer.drawString(g, options[index], x, ty, 1, 0, selected ? 0xFFFFFF : TEXT);
            ty += step;
        }
        cursor.drawScrollBar(g, left + width - 4, top + gap + head * step, 3, rows * step - gap, TEXT);
    }

    public void update() {
        if (GameCanvas.isPressed(4)) {
            cursor.move(-1);
        } else if (GameCanvas.isPressed(8)) {
            cursor.move(1);
        } else if (GameCanvas.isPressed(16 | 32)) {
            GameCanvas.getGame().handleMenu(menuId, cursor);
        } else if (GameCanvas.isPressed(64)) {
            if (menuId == 17) {
                // The revive offer backs out as its second option, which reloads the save. A bare
                // pop would leave the dead leader waiting in state 13 for good.
                cursor.move(1 - cursor.getIndex());
                GameCanvas.getGame().handleMenu(menuId, cursor);
            } else {
                GameCanvas.actionStack.pop();
            }
        }
    }
}
