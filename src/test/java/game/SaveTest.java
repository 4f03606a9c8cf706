package game;

import static game.GameHost.call;
import static game.GameHost.leader;
import static game.GameHost.message;
import static game.GameHost.num;
import static game.GameHost.stack;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The two save slots (Counter "GSave1"/"GSave2" in the host's record store): the slot list, new
 * game, save from the pause menu, continue, delete, the silent saves, and the reload after a
 * declined revive.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    private static final int FIRE = 53, DOWN = 56, RSK = -7;

    private static Object game() throws Throwable {
        return GameHost.canvas();
    }

    private static Object slot(int i) throws Throwable {
        return GameHost.field(game(), "saveSlot" + i);
    }

    private static boolean exists(Object slot) throws Throwable {
        return ((Boolean) call(slot, "exists", new Class[0], new Object[0])).booleanValue();
    }

    /** The options of the dialog on top of the stack. */
    private static String[] options() throws Throwable {
        return (String[]) GameHost.field(stack().peek(), "options");
    }

    private static Object quick(int id) throws Throwable {
        return ((Object[]) GameHost.get("quickSlots"))[id];
    }

    /** From the main menu: start, which lists the two slots. */
    private static void openSlots() throws Throwable {
        GameHost.toMainMenu();
        // The first presses can land while the menu panel still slides in.
        for (int i = 0; i < 40 && stack().isEmpty(); i++) {
            GameHost.key(FIRE);
        }
    }

    private static void waitPlay() throws Throwable {
        long end = System.currentTimeMillis() + 20000;
        while ((GameHost.state() != 10 || ((Boolean) GameHost.get("loading")).booleanValue())
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(10, GameHost.state());
        Thread.sleep(200);
        skipIntro();
    }

    /** Waits until the pop-ups are gone. */
    private static void waitIdle() throws Throwable {
        for (int i = 0; i < 200 && !stack().isEmpty(); i++) {
            Thread.sleep(20);
        }
    }

    /** Pages a chapter's intro (FIRE) until the leader is free again. */
    private static void skipIntro() throws Throwable {
        for (int i = 0; i < 60 && ((num(leader(), "statusBits") & 8) != 0
                || ((Boolean) GameHost.get("dialogOpen")).booleanValue()); i++) {
            GameHost.key(FIRE);
        }
        waitIdle();
    }

    /** The saved record of a slot, read back through the host's record store. */
    private static int[] record(Object slot) throws Throwable {
        call(slot, "load", new Class[0], new Object[0]);
        return (int[]) call(slot, "getValues", new Class[0], new Object[0]);
    }

    /**
     * Parks the game on the pause screen (state 51 draws only "暂停", so play stands still while
     * the test calls into it), or with false returns it to play.
     */
    private static void freeze(boolean on) throws Throwable {
        GameHost.set("state", Integer.valueOf(on ? 51 : 10));
        Thread.sleep(150);
    }

    private static void resetForNewGame() throws Throwable {
        call(GameHost.type("unnamed.GameCanvas"), "resetForNewGame", new Class[0], new Object[0]);
    }

    private static void addItem(Object item, int count) throws Throwable {
        call(GameHost.type("unnamed.GameCanvas"), "addItem", new Class[]{item.getClass(), int.class},
                new Object[]{item, Integer.valueOf(count)});
    }

    /** Sets a skill's level and puts it on a key cell (0..3; another value binds nothing). */
    private static void skill(int index, int level, int cell) throws Throwable {
        call(GameHost.type("unnamed.GameCanvas"), "setSkillLevel", new Class[]{int.class, int.class, int.class},
                new Object[]{Integer.valueOf(index), Integer.valueOf(level), Integer.valueOf(cell)});
    }

    private static void saveGame(Object slot) throws Throwable {
        call(game(), "saveGame", new Class[]{slot.getClass(), boolean.class}, new Object[]{slot, Boolean.FALSE});
    }

    /** Pause menu (right soft key in play) → 保存进度 (save progress). */
    private static void pauseSave() throws Throwable {
        GameHost.key(RSK);
        GameHost.key(DOWN);
        GameHost.key(FIRE);
    }

    /** Empty slot 1 → 新游戏; the hero gets a level, gold, a second weapon, a skill on key 3, a bag. */
    @Test
    public void a_saveThenContinue() throws Throwable {
        GameHost.toMainMenu();
        call(slot(1), "delete", new Class[0], new Object[0]);
        call(slot(2), "delete", new Class[0], new Object[0]);
        openSlots();
        assertArrayEquals(new String[]{"\u7a7a", "\u7a7a"}, options());
        GameHost.key(FIRE);
        assertArrayEquals(new String[]{"\u65b0\u6e38\u620f", "\u8fd4\u56de"}, options());
        GameHost.key(FIRE);
        waitPlay();

        freeze(true);
        GameHost.setField(leader(), "level", Byte.valueOf((byte) 7));
        GameHost.set("gold", Integer.valueOf(12345));
        // Rage is left full: with rage short, the side panel's drawRGB runs off the 240-line
        // screen while the chapter 1 intro hides the panels, which this host does not clip.
        GameHost.set("currentMp", GameHost.get("maxMp"));
        GameHost.set("experience", Integer.valueOf(55));
        // As if chapter 0's exit had been taken (cmd 22: chapter 1 in map mode 2).
        GameHost.set("chapter", Integer.valueOf(1));
        GameHost.set("mapMode", Integer.valueOf(2));
        Object sword = quick(6);
        GameHost.setField(sword, "level", Integer.valueOf(3));
        GameHost.setField(sword, "soul", Integer.valueOf(2));
        ((Vector) GameHost.get("activeSprites")).addElement(sword);
        GameHost.set("weaponSlot", sword);
        skill(1, 2, 1);
        addItem(quick(0), 4);
        freeze(false);

        pauseSave();
        assertArrayEquals(new String[]{"\u786e\u5b9a", "\u53d6\u6d88"}, options());
        GameHost.key(FIRE);
        assertEquals("\u4fdd\u5b58\u6210\u529f", message());
        assertTrue(exists(slot(1)));

        waitIdle();
        GameHost.toMainMenu();
        // Back at the title nothing is reset: wipe what the save must bring back.
        resetForNewGame();
        GameHost.set("gold", Integer.valueOf(1));
        GameHost.set("currentMp", Integer.valueOf(0));
        GameHost.set("experience", Integer.valueOf(0));
        GameHost.set("chapter", Integer.valueOf(0));
        GameHost.set("displayLevel", Integer.valueOf(1));
        openSlots();
        assertArrayEquals(new String[]{"\u7b49\u7ea77", "\u7a7a"}, options());
        GameHost.key(FIRE);
        assertArrayEquals(new String[]{"\u8fdb\u5165\u6e38\u620f", "\u5220\u9664\u5b58\u6863"}, options());
        GameHost.key(FIRE);
        waitPlay();
        assertEquals(7, num(leader(), "level"));
        assertEquals(1, num(null, "chapter"));
        assertEquals(32, num(null, "entryCount"));
        assertEquals(12345, num(null, "gold"));
        assertEquals(num(null, "maxMp"), num(null, "currentMp"));
        assertEquals(55, num(null, "experience"));
        Object weapon = GameHost.get("weaponSlot");
        assertEquals(6, num(GameHost.field(weapon, "info"), "id"));
        assertEquals(3, num(weapon, "level"));
        assertEquals(2, num(weapon, "soul"));
        assertEquals(2, num(((Vector) GameHost.get("activeSkills")).elementAt(1), "level"));
        assertArrayEquals(new int[]{-1, 1, -1, -1, -1}, (int[]) GameHost.get("slotSkillIds"));
        Vector bag = (Vector) GameHost.get("bagItems");
        assertEquals(1, bag.size());
        assertEquals(4, num(bag.elementAt(0), "count"));
    }

    /** A saved slot offers 覆盖 (overwrite) on the next save; 删除存档 (delete) empties it. */
    @Test
    public void b_overwriteThenDelete() throws Throwable {
        pauseSave();
        assertArrayEquals(new String[]{"\u8986\u76d6", "\u53d6\u6d88"}, options());
        GameHost.key(FIRE);
        assertEquals("\u4fdd\u5b58\u6210\u529f", message());
        waitIdle();
        openSlots();
        GameHost.key(FIRE);
        GameHost.key(DOWN);
        GameHost.key(FIRE);
        assertEquals("\u5220\u9664\u6210\u529f", message());
        assertFalse(exists(slot(1)));
        waitIdle();
        openSlots();
        assertArrayEquals(new String[]{"\u7a7a", "\u7a7a"}, options());
        GameHost.key(RSK);
    }

    /** New game in slot 2; in chapter 1 the quartermaster's script (cmd 35) asks "是否保存?" and saves. */
    @Test
    public void c_scriptSavePrompt() throws Throwable {
        openSlots();
        GameHost.key(DOWN);
        GameHost.key(FIRE);
        GameHost.key(FIRE);
        waitPlay();
        GameHost.set("chapter", Integer.valueOf(1));
        GameHost.set("mapMode", Integer.valueOf(2));
        call(game(), "setState", new Class[]{int.class, int.class, Object[].class}, new Object[]{Integer.valueOf(10), Integer.valueOf(7), null});
        Thread.sleep(300);
        waitPlay();
        GameHost.setField(leader(), "x", Integer.valueOf(700));
        GameHost.setField(leader(), "y", Integer.valueOf(110));
        for (int i = 0; i < 30 && (stack().isEmpty() || !stack().peek().getClass().getName().endsWith("OptionDialog")); i++) {
            GameHost.key(FIRE);
        }
        assertArrayEquals(new String[]{"\u786e\u5b9a", "\u53d6\u6d88"}, options());
        GameHost.key(FIRE);
        assertEquals("\u4fdd\u5b58\u6210\u529f", message());
        assertTrue(exists(slot(2)));
    }

    /**
     * saveGame and loadArchive walk the record in one order: saving what was loaded gives the same
     * record, with two weapons and two armours (the second of each worn), two bag stacks and
     * skill keys with gaps.
     */
    @Test
    public void d_recordRoundTrip() throws Throwable {
        freeze(true);
        resetForNewGame();
        Object w = quick(7);
        Object a = quick(19);
        GameHost.setField(w, "level", Integer.valueOf(4));
        GameHost.setField(a, "level", Integer.valueOf(2));
        GameHost.setField(a, "soul", Integer.valueOf(4));
        ((Vector) GameHost.get("activeSprites")).addElement(w);
        ((Vector) GameHost.get("armorList")).addElement(a);
        GameHost.set("weaponSlot", w);
        GameHost.set("armorSlot", a);
        addItem(quick(2), 5);
        addItem(quick(30), 2);
        skill(2, 3, 0);
        skill(0, 1, 2);
        skill(5, 4, 9);
        Object slot = slot(1);
        saveGame(slot);
        int[] first = record(slot);
        resetForNewGame();
        call(game(), "loadArchive", new Class[]{slot.getClass()}, new Object[]{slot});
        assertEquals(w, GameHost.get("weaponSlot"));
        assertEquals(a, GameHost.get("armorSlot"));
        assertEquals(2, ((Vector) GameHost.get("bagItems")).size());
        saveGame(slot);
        assertArrayEquals(first, record(slot));
        call(slot, "delete", new Class[0], new Object[0]);
        freeze(false);
    }

    /** A refine saves the slot silently: the record holds the new refine level and the spent stone. */
    @Test
    public void e_refineSavesSilently() throws Throwable {
        freeze(true);
        resetForNewGame();
        Object stone = quick(31);
        addItem(stone, 1);
        Object weapon = GameHost.get("weaponSlot");
        int level = num(weapon, "level");
        call(game(), "refineEquipment", new Class[]{weapon.getClass(), stone.getClass()}, new Object[]{weapon, stone});
        assertEquals("\u606d\u559c\u60a8,\u70bc\u5316\u6210\u529f!\u5df2\u81ea\u52a8\u4fdd\u5b58", message());
        int[] saved = record(slot(2));
        // 12 fixed fields, the weapon count, then (id, level, soul) of the first weapon.
        assertEquals(1, saved[12]);
        assertEquals(5, saved[13]);
        assertEquals(level + 1, saved[14]);
        assertEquals(0, ((Vector) GameHost.get("bagItems")).size());
        // The bag count, just before the checksum.
        assertEquals(0, saved[saved.length - 2]);
        freeze(false);
    }

    /** Past the licence gate, 否 (no) on the revive offer after a death without a token reloads the save. */
    @Test
    public void f_declinedReviveReloadsSave() throws Throwable {
        waitIdle();
        int gold = record(slot(2))[6];
        GameHost.set("gold", Integer.valueOf(gold + 777));
        ((short[]) GameHost.get("shortTable"))[0] = 33;
        call(leader(), "die", new Class[0], new Object[0]);
        assertEquals(13, GameHost.state());
        assertArrayEquals(new String[]{"\u662f", "\u5426"}, options());
        GameHost.key(DOWN);
        GameHost.key(FIRE);
        waitPlay();
        assertEquals(gold, num(null, "gold"));
        assertEquals(0, ((short[]) GameHost.get("shortTable"))[0]);
        assertTrue(num(leader(), "hp") > 0);
        GameHost.toMainMenu();
        // A new game does not reset the map mode; leave chapter 0's for the next test class.
        GameHost.set("mapMode", Integer.valueOf(0));
    }

    /** Counter keeps one int[] record per store in the host's RMS: absent, saved, replaced, deleted. */
    @Test
    public void g_counterRecordStore() throws Throwable {
        Object counter = GameHost.type("unnamed.Counter").getConstructor(new Class[]{String.class})
                .newInstance(new Object[]{"GSave1"});
        assertFalse(exists(counter));
        assertNull(record(counter));
        call(counter, "setValues", new Class[]{int[].class}, new Object[]{new int[]{7, -1, 65536}});
        call(counter, "save", new Class[0], new Object[0]);
        // The game's own slot object sees the store another instance wrote.
        assertTrue(exists(slot(1)));
        assertArrayEquals(new int[]{7, -1, 65536}, record(slot(1)));
        call(counter, "setValues", new Class[]{int[].class}, new Object[]{new int[]{3}});
        call(counter, "save", new Class[0], new Object[0]);
        assertArrayEquals(new int[]{3}, record(slot(1)));
        call(slot(1), "delete", new Class[0], new Object[0]);
        assertFalse(exists(counter));
        call(slot(1), "delete", new Class[0], new Object[0]);
        assertFalse(exists(slot(1)));
    }
}
