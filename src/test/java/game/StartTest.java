package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    /** The phone starts game.Main: splash, sound prompt, title, then the main menu (state 4). */
    @Test
    public void startReachesMainMenu() throws Exception {
        GameHost.toMainMenu();
        assertEquals(4, GameHost.state());
    }
}
