package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

// The MIDlet: creates the game canvas once and shows it.
public class Main extends MIDlet {
    public static GameCanvas canvas;

    protected void startApp() {
        // startApp runs again after every resume, so the canvas is only built the first time.
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * Called by the game thread once its loop has ended.
     */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
