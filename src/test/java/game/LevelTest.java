package game;

import static game.GameHost.leader;
import static game.GameHost.num;
import static game.GameHost.place;
import static game.GameHost.stack;
import static game.GameHost.unit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The level data in play, one step after the other: a new game in chapter 0, its exit into
 * chapter 1, and chapter 1's licence gate. Units are entries of c.bin (unitId = entry index).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    private static boolean scriptRuns() throws Exception {
        return ((Boolean) GameHost.get("dialogOpen")).booleanValue();
    }

    private static short var(int i) throws Exception {
        return ((short[]) GameHost.get("shortTable"))[i];
    }

    private static void pause() throws Exception {
        Thread.sleep(100);
    }

    /** Main menu: start, the empty first slot, 新游戏 (new game) → chapter 0; walk; hit an enemy. */
    @Test
    public void a_newGameWalksAndHits() throws Exception {
        GameHost.toMainMenu();
        // The first presses can land while the menu panel still slides in.
        for (int i = 0; i < 40 && stack().isEmpty(); i++) {
            GameHost.key(53);
        }
        GameHost.key(53);
        GameHost.key(53);
        assertTrue(GameHost.waitFor(10, 20000));
        assertEquals(0, num(null, "chapter"));
        assertEquals(0, num(null, "mapMode"));
        int x = num(leader(), "x");
        GameHost.hold(54, 600);
        assertTrue("x " + x + " -> " + num(leader(), "x"), num(leader(), "x") > x);
        Object enemy = unit(1);
        int hp = num(enemy, "hp");
        for (int i = 0; i < 20 && num(enemy, "hp") == hp; i++) {
            place(leader(), num(enemy, "x") - 24, num(enemy, "y"));
            GameHost.key(53);
        }
        assertTrue("enemy hp " + hp, num(enemy, "hp") < hp);
    }

    /** The touch trigger at the far right fires the runner whose cmd 22 loads chapter 1. */
    @Test
    public void b_exitLoadsChapter1() throws Throwable {
        Object old = leader();
        place(old, 930, 176);
        long end = System.currentTimeMillis() + 20000;
        while ((leader() == old || GameHost.state() != 10 || ((Boolean) GameHost.get("loading")).booleanValue())
                && System.currentTimeMillis() < end) {
            pause();
        }
        assertEquals(1, num(null, "chapter"));
        assertEquals(32, num(null, "entryCount"));
        assertEquals(2, num(null, "mapMode"));
        // The intro pages on FIRE, then cmd 10 unfreezes the leader.
        for (int i = 0; i < 60 && ((num(leader(), "statusBits") & 8) != 0 || scriptRuns()); i++) {
            GameHost.key(53);
        }
        assertEquals(0, num(leader(), "statusBits") & 8);
        // The size of an entry after one without data of its own (-1), and of an aliased entry.
        GameHost.set("indexBuffer", new byte[]{0, 0, 0, 10, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 25, -1, -1});
        assertEquals(15, GameHost.call(null, "entrySize", new Class[]{int.class}, 2));
        assertEquals(10, GameHost.call(null, "entrySize", new Class[]{int.class}, 1));
        GameHost.set("indexBuffer", null);
    }

    /** The boss falls, his script opens the gate, and the licence gate ends unpaid. */
    @Test
    public void c_licenceGateStaysClosed() throws Exception {
        GameHost.setField(unit(25), "hp", Integer.valueOf(0));
        for (int i = 0; i < 200 && (num(unit(27), "statusBits") & 8) != 0; i++) {
            pause();
        }
        place(leader(), 1250, 176);
        for (int i = 0; i < 200 && (var(1) != 0x84 || scriptRuns()); i++) {
            pause();
        }
        assertEquals(0x84, var(1));
        assertEquals(32, var(0));
    }
}
