package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music, one track at a time. Track n is the resource /m<n>.wav. A missing file or a
 * player that fails only leaves the game silent.
 */
public final class Audio {
    public static boolean muted;
    private static Player player;
    private static int track = -1;

    /**
     * loops -1 repeats without end. Asking for the track already playing changes nothing.
     */
    public static void play(int t, int loops) {
        if (muted || (player != null && t == track)) {
            return;
        }
        stop();
        InputStream in = "".getClass().getResourceAsStream("/m" + t + ".wav");
        if (in == null) {
            return;
        }
        Player p = null;
        try {
            p = Manager.createPlayer(in, "audio/x-wav");
            if (p == null) {
                in.close();
                return;
            }
            p.realize();
            p.prefetch();
            if (loops < 0 || loops > 1) {
                p.setLoopCount(loops);
            }
            p.start();
            player = p;
            track = t;
        } catch (Throwable e) {
            close(p);
        }
    }

    public static void stop() {
        close(player);
        player = null;
        track = -1;
    }

    public static void stopAll() {
        stop();
    }

    public static void pauseAll() {
        stop();
    }

    public static void reset() {
        stop();
    }

    private static void close(Player p) {
        if (p == null) {
            return;
        }
        try {
            p.stop();
        } catch (Throwable e) {
        }
        try {
            p.close();
        } catch (Throwable e) {
        }
    }
}
