/*
 * Shows a message popup through GameCanvas, then clears it and pops GameCanvas.actionStack once
 * the shared messageAge passes duration.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TimedPopup implements Dialog {
    public int duration;

    public TimedPopup(String msg) {
        this.duration = 20;
        GameCanvas.showPopup(msg, 280, 2, 0, true);
    }


    public TimedPopup(String msg, int dur) {
        this.duration = dur;
        GameCanvas.showPopup(msg, 280, 2, 0, true);
    }


    public final void paint(Graphics g) {
        GameCanvas.drawMessage(g);
    }

    public final void update() {
        GameCanvas.messageTimer = GameCanvas.revealTarget + 1;
        // Compares before incrementing, so with the default duration of 20 the popup closes on the
        // update that finds messageAge at 21.
        if (GameCanvas.messageAge++ > this.duration) {
            GameCanvas.messageVisible = false;
            GameCanvas.actionStack.pop();
        }
    }
}
