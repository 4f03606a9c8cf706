package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An entry of GameCanvas.actionStack. Every entry is painted, bottom first; only the top entry is
 * updated, once per frame.
 */
public interface Dialog {
    void paint(Graphics g);

    void update();
}
