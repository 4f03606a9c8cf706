package game;

import static game.GameHost.call;
import static game.GameHost.leader;
import static game.GameHost.message;
import static game.GameHost.num;
import static game.GameHost.place;
import static game.GameHost.stack;
import static game.GameHost.unit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Stack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Chapter scripts in play (chapter 1 of c.bin; unitId = entry index): talk and touch triggers,
 * dialogue, a cutscene, the script commands, the licence gate's paid branch into chapter 11, the
 * chapter select, the save prompt and a menu unit; then executeCommand's rules.
 */
public class StoryTest {
    private static final int FIRE = 53;
    private static final int DOWN = 56;
    private static final int RSK = -7;
    private int mapMode;

    /** A new game keeps the mapMode a chapter change set; LevelTest expects the first one's 0. */
    @Before
    public void keepMapMode() throws Throwable {
        GameHost.start();
        mapMode = num(null, "mapMode");
    }

    @After
    public void restoreMapMode() throws Throwable {
        GameHost.set("mapMode", Integer.valueOf(mapMode));
    }

    private static boolean flag(String name) throws Throwable {
        return ((Boolean) GameHost.get(name)).booleanValue();
    }

    private static short[] vars() throws Throwable {
        return (short[]) GameHost.get("shortTable");
    }

    private static boolean frozen() throws Throwable {
        return (num(leader(), "statusBits") & 8) != 0;
    }

    private static String text(int id) throws Throwable {
        return (String) call(null, "getString", new Class[]{int.class}, new Object[]{Integer.valueOf(id)});
    }

    /**
     * Returns the top of actionStack, or null when the stack is empty.
     */
    private static Object topDialog() throws Throwable {
        Stack s = stack();
        return s.isEmpty() ? null : s.peek();
    }

    /**
     * Loads chapter c at its spawn point from play, starting a game first if none is in play, in
     * the mapMode (2) that chapter 0's exit gives.
     */
    private static void play(int chapter) throws Throwable {
        GameHost.start();
        if (GameHost.state() != 10) {
            GameHost.toMainMenu();
            for (int i = 0; i < 40 && topDialog() == null; i++) {
                GameHost.key(FIRE);
            }
            GameHost.key(FIRE);
            GameHost.key(FIRE);
            assertTrue(GameHost.waitFor(10, 20000));
        }
        GameHost.set("busy2", Boolean.FALSE);
        GameHost.set("mapMode", Integer.valueOf(2));
        GameHost.set("chapter", Integer.valueOf(chapter));
        GameHost.set("spawnX", Integer.valueOf(-1));
        GameHost.set("spawnY", Integer.valueOf(-1));
        // A frozen leader slides the HUD off screen, where MicroEmulator's drawRGB throws unless
        // the 战气 bar is full (another test may have spent it).
        GameHost.set("currentMp", GameHost.get("maxMp"));
        call(GameHost.canvas(), "setState", new Class[]{int.class, int.class, Object[].class}, new Object[]{Integer.valueOf(10), Integer.valueOf(7), null});
        waitLoaded();
        assertEquals(chapter, num(null, "chapter"));
    }

    /**
     * Waits for a chapter load, then pages its opening script until the leader is free. Returns
     * the leader's x as loaded (FIRE may step him on).
     */
    private static int waitLoaded() throws Throwable {
        Thread.sleep(300);
        for (int i = 0; i < 100 && (GameHost.state() != 10 || flag("loading")); i++) {
            Thread.sleep(100);
        }
        int x = num(leader(), "x");
        for (int i = 0; i < 60 && (frozen() || flag("dialogOpen")); i++) {
            GameHost.key(FIRE);
        }
        return x;
    }

    /** Stands the leader at the feet of the NPC with entry index npc and presses FIRE. */
    private static void talk(int npc) throws Throwable {
        Object n = unit(npc);
        place(leader(), num(n, "x") - 20, num(n, "y") + 26);
        GameHost.key(FIRE);
    }

    /** Presses FIRE while a script runs, at most n times. */
    private static void pageScript(int n) throws Throwable {
        for (int i = 0; i < n && flag("dialogOpen"); i++) {
            GameHost.key(FIRE);
        }
    }

    /** The loaded script of the type-1 unit with that unitId (c.bin's order). */
    private static short[][] script(int runner) throws Throwable {
        short[] ids = (short[]) GameHost.get("dialogIds");
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == runner) {
                return ((short[][][]) GameHost.get("scripts"))[i];
            }
        }
        throw new IllegalArgumentException("no script for " + runner);
    }

    /** Waits until the running script shows command cell's text box. */
    private static boolean waitForText(int cell, long millis) throws Throwable {
        long end = System.currentTimeMillis() + millis;
        while (!flag("dialogOpen") || num(null, "commandIndex") != cell || !flag("speechActive") || flag("bubbleOnly")) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * FIRE beside Diaochan starts her script. Its first line is made bubble-only here (c.bin has
     * no such line): only the bubble over her shows, and the script goes on by itself when the
     * bubble ends. The next line is a dialogue box with name, s.bin text and portrait; FIRE shows
     * the whole page, then turns it.
     */
    @Test
    public void talkTriggerRunsDialogueAndABubbleOnlyLine() throws Throwable {
        play(1);
        vars()[3] = 0;
        script(5)[2][6] = 0;
        Object diaochan = unit(3);
        talk(3);
        assertTrue(flag("dialogOpen"));
        Object bubble = GameHost.field(diaochan, "bubble");
        assertNotNull(bubble);
        assertEquals(num(diaochan, "y") - 55, num(bubble, "y"));
        assertTrue(flag("bubbleOnly"));
        assertTrue("the line ends with its bubble", waitForText(3, 5000));
        assertEquals("吕布", GameHost.get("title"));
        assertEquals(text(12), message());
        assertEquals(67, num(null, "portraitId"));
        GameHost.key(FIRE);
        GameHost.key(FIRE);
        assertTrue("past the line", num(null, "commandIndex") > 3);
        pageScript(40);
    }

    /**
     * The leader walks into the touch trigger: the type-0 cutscene walks the herald in, here on a
     * track whose first keyframe is moved to step 10; the right soft key skips to its end, and the
     * cutscene's link starts the herald's script.
     */
    @Test
    public void touchTriggerPlaysCutsceneAndRightSoftKeySkipsIt() throws Throwable {
        play(1);
        ((byte[][][]) GameHost.get("groupTracks"))[0][1][1] = 10;
        Object herald = unit(10);
        place(leader(), 560, 176);
        for (int i = 0; i < 100 && num(herald, "x") == 760; i++) {
            Thread.sleep(20);
        }
        assertTrue(flag("cutsceneActive"));
        assertTrue(num(herald, "x") < 760);
        GameHost.key(RSK);
        assertFalse(flag("cutsceneActive"));
        assertEquals(640, num(herald, "x"));
        assertTrue(waitForText(0, 2000));
        assertEquals("传令兵", GameHost.get("title"));
        pageScript(20);
        assertFalse(flag("dialogOpen"));
        assertEquals(leader(), GameHost.get("cameraTarget"));
    }

    private static int buns() throws Throwable {
        Object bun = ((Object[]) GameHost.get("quickSlots"))[0];
        Object owned = call(null, "findOwnedSkill", new Class[]{GameHost.type("unnamed.Item")}, new Object[]{bun});
        return owned == null ? 0 : num(owned, "count");
    }

    /**
     * Diaochan's first talk runs the commands one after the other: a conditional jump on var 3,
     * music cue, dialogue, weather, shake, flash, fade out, a unit moved, a unit woken, fade in,
     * camera to the guard and back, an animation, a wait, items, weapon and skill levels, HP and
     * 战气 (checked with the menu unit), a new region (its timers reset), toast, message, var 3
     * set, unfreeze and a jump past the repeat line.
     */
    @Test
    public void firstTalkRunsTheScriptCommands() throws Throwable {
        play(1);
        vars()[3] = 0;
        GameHost.set("currentLevel", Integer.valueOf(5));
        ((int[]) GameHost.get("skillCooldowns"))[1] = 30000;
        Object weapon = ((Object[]) GameHost.get("quickSlots"))[5];
        GameHost.setField(weapon, "level", Integer.valueOf(0));
        int bunsBefore = buns();
        Object guard = unit(6);
        boolean snow = false, shake = false, flash = false, fadeOut = false, guardCam = false, guardWalks = false,
                toast = false, message = false;
        String food = text(16);
        String farewell = text(34);
        talk(3);
        for (int i = 0; i < 400 && flag("dialogOpen"); i++) {
            snow |= flag("effectActive") && num(null, "effectMode") == 0;
            shake |= num(null, "shakeRepeats") != 0;
            flash |= flag("screenFlashActive");
            fadeOut |= num(null, "fadeMode") == 1;
            guardCam |= GameHost.get("cameraTarget") == guard;
            guardWalks |= num(guard, "action") == 5;
            toast |= flag("messageVisible") && food.equals(message());
            String[] lines = (String[]) GameHost.get("msgLines");
            message |= flag("inMessageScreen") && lines != null && farewell.startsWith(lines[0]);
            if (flag("speechActive")) {
                GameHost.key(FIRE);
            } else {
                Thread.sleep(20);
            }
        }
        assertFalse(flag("dialogOpen"));
        assertEquals(3, num(null, "chapterTrack"));
        assertTrue(snow && shake && flash && fadeOut && guardCam && guardWalks && toast && message);
        assertFalse(flag("effectActive"));
        assertEquals(236, num(unit(3), "x"));
        assertEquals(0, num(guard, "statusBits") & 16);
        assertEquals(leader(), GameHost.get("cameraTarget"));
        assertEquals(bunsBefore + 3, buns());
        assertEquals(1, num(weapon, "level"));
        assertEquals(0, num(null, "currentLevel"));
        assertEquals(0, ((int[]) GameHost.get("skillCooldowns"))[1]);
        assertEquals(1, vars()[3]);
        assertFalse(frozen());
        assertFalse("the repeat line is jumped over", text(18).equals(message()));
    }

    /**
     * Paid, the licence gate takes its paid branch: story progress past 32, then command 22 ends
     * the level and loads chapter 11 at its spawn point, whose script unfreezes the leader.
     */
    @Test
    public void paidLicenceGateLoadsChapter11() throws Throwable {
        play(1);
        short progress = vars()[0];
        short result = vars()[1];
        Object board = GameHost.get("dialog");
        Constructor paid = GameHost.type("game.StoryPaidBoard").getDeclaredConstructors()[0];
        paid.setAccessible(true);
        GameHost.set("dialog", paid.newInstance(new Object[]{
                null, GameHost.canvas(), "GSsms", Integer.valueOf(23), Integer.valueOf(82)}));
        int spawnX;
        try {
            GameHost.setField(unit(25), "hp", Integer.valueOf(0));
            for (int i = 0; i < 200 && (num(unit(27), "statusBits") & 8) != 0; i++) {
                Thread.sleep(100);
            }
            Object old = leader();
            place(old, 1250, 176);
            for (int i = 0; i < 200 && leader() == old; i++) {
                Thread.sleep(100);
            }
            spawnX = waitLoaded();
            assertEquals(0x82, vars()[1]);
            assertEquals(40, vars()[0]);
            // Only the paid branch gives the first skill and binds it to key 1.
            Object skill = ((java.util.Vector) GameHost.get("activeSkills")).elementAt(0);
            assertEquals(1, num(skill, "level"));
            assertEquals(num(skill, "id"), ((int[]) GameHost.get("slotSkillIds"))[0]);
        } finally {
            GameHost.set("dialog", board);
            vars()[0] = progress;
            vars()[1] = result;
        }
        assertEquals(11, num(null, "chapter"));
        assertEquals(48, spawnX);
        assertFalse(frozen());
    }

    /**
     * Command 34 lists the chapters story progress unlocks (all four at 100); the pick loads
     * chapter 32 at its spawn point.
     */
    @Test
    public void chapterSelectLoadsThePickedChapter() throws Throwable {
        play(1);
        short progress = vars()[0];
        vars()[0] = 100;
        try {
            talk(15);
            pageScript(10);
            Object select = topDialog();
            assertEquals("选择章节", ((String[]) GameHost.field(select, "header"))[0]);
            assertEquals(4, ((String[]) GameHost.field(select, "options")).length);
            GameHost.key(DOWN);
            GameHost.key(DOWN);
            GameHost.key(DOWN);
            GameHost.key(FIRE);
            assertEquals(48, waitLoaded());
        } finally {
            vars()[0] = progress;
        }
        assertEquals(32, num(null, "chapter"));
        assertFalse(frozen());
    }

    /** Command 35 opens the save dialog; the right soft key closes it unsaved. */
    @Test
    public void savePromptOpensSaveDialog() throws Throwable {
        play(1);
        talk(12);
        pageScript(10);
        Object save = topDialog();
        assertEquals("是否保存?", ((String[]) GameHost.field(save, "header"))[0]);
        assertEquals(15, num(save, "menuId"));
        GameHost.key(RSK);
        assertNull(topDialog());
        assertFalse(flag("dialogOpen"));
    }

    /** FIRE beside the quartermaster opens the menu unit's choices (state 44); 恢复体力 fires its runner. */
    @Test
    public void menuUnitChoiceFiresItsRunner() throws Throwable {
        play(1);
        GameHost.setField(leader(), "hp", Integer.valueOf(num(leader(), "hpMax") / 2));
        String healed = text(30);
        talk(18);
        assertEquals(44, GameHost.state());
        // Spent 战气 only now: while the HUD still slides in after the load, its cells would be
        // drawn below the screen, where MicroEmulator's drawRGB throws.
        GameHost.set("currentMp", Integer.valueOf(0));
        Object menu = topDialog();
        assertEquals(text(25), ((String[]) GameHost.field(menu, "header"))[0]);
        assertEquals(text(26), ((String[]) GameHost.field(menu, "options"))[0]);
        GameHost.key(FIRE);
        assertTrue(GameHost.waitFor(10, 2000));
        assertEquals(healed, message());
        assertEquals(num(leader(), "hpMax"), num(leader(), "hp"));
        assertEquals(num(null, "maxMp"), num(null, "currentMp"));
        pageScript(40);
    }

    private static Object ints(String method, int a, int b, int c) throws Throwable {
        Class intType = int.class;
        return call(null, method, new Class[]{intType, intType, intType}, new Object[]{Integer.valueOf(a), Integer.valueOf(b), Integer.valueOf(c)});
    }

    private static int compute(int value, int op, int operand) throws Throwable {
        return ((Short) ints("computeValue", value, op, operand)).intValue();
    }

    private static boolean compare(int value, int op, int operand) throws Throwable {
        return ((Boolean) ints("compareValues", value, op, operand)).booleanValue();
    }

    /** Ops 0..5 are <, <=, >, >=, ==, !=; any other op is false, so a conditional jump is taken. */
    @Test
    public void compareValuesOps() throws Throwable {
        assertTrue(compare(1, 0, 2) && !compare(2, 0, 2));
        assertTrue(compare(2, 1, 2) && !compare(3, 1, 2));
        assertTrue(compare(3, 2, 2) && !compare(2, 2, 2));
        assertTrue(compare(2, 3, 2) && !compare(1, 3, 2));
        assertTrue(compare(2, 4, 2) && !compare(1, 4, 2));
        assertTrue(compare(1, 5, 2) && !compare(2, 5, 2));
        assertFalse(compare(2, 6, 2));
    }

    /** Each op of computeValue; a result above 32767 throws 数据溢出, one below -32768 wraps. */
    @Test
    public void computeValueOpsAndOverflow() throws Throwable {
        int[][] cases = {
            {0, 9, 7, 7}, {1, 9, 7, 16}, {2, 9, 7, 2}, {3, 9, 7, 63}, {4, 9, 7, 1}, {5, 9, 7, 2},
            {6, 9, 7, 16}, {7, 9, -7, 7}, {8, 12, 10, 8}, {9, 12, 10, 14}, {10, 12, 10, 6},
            {11, 9, 7, -8}, {12, 3, 2, 12}, {13, -12, 2, -3}, {14, 9, 7, 9}};
        for (int k = 0; k < cases.length; k++) {
            int[] c = cases[k];
            assertEquals("op " + c[0], c[3], compute(c[1], c[0], c[2]));
        }
        assertEquals(32767, compute(32766, 1, 1));
        try {
            compute(32767, 1, 1);
            fail("no overflow");
        } catch (NumberFormatException e) {
            assertEquals("数据溢出", e.getMessage());
        }
        assertEquals(32767, compute(-32768, 2, 1));
    }

    /** Runs cmds as a script on this thread, the units held still (unitsFrozen) while it is swapped in. */
    private static void runCommands(short[][] cmds) throws Throwable {
        Object grid = GameHost.get("scripts");
        Object frozenUnits = GameHost.get("unitsFrozen");
        GameHost.set("unitsFrozen", Boolean.TRUE);
        Thread.sleep(100);
        try {
            GameHost.set("scripts", new short[][][]{cmds});
            call(null, "startScript", new Class[]{int.class, int.class}, new Object[]{Integer.valueOf(0), Integer.valueOf(0)});
            call(null, "runScript", new Class[0], new Object[0]);
            assertFalse(flag("dialogOpen"));
        } finally {
            GameHost.set("scripts", grid);
            GameHost.set("unitsFrozen", frozenUnits);
        }
    }

    /**
     * A script of variable sets (literal and variable operands), conditional jumps that pass and
     * fail (a failed one resumes one past its target), a plain jump, and the last command.
     */
    @Test
    public void scriptJumpsAndVariables() throws Throwable {
        short[] v = vars();
        short[] kept = {v[10], v[11], v[12], v[13]};
        try {
            v[11] = 2;
            v[12] = 0;
            v[13] = 0;
            runCommands(new short[][]{
                {0, 10, 0, 0, 5},           // 0 var10 = 5
                {0, 11, 1, 1, 0, 10},       // 1 var11 += var10
                {1, 10, 4, 0, 5, 4},        // 2 var10 == 5: on to 3
                {0, 12, 0, 0, 1},           // 3 var12 = 1
                {1, 10, 5, 1, 0, 10, 6},    // 4 var10 != var10 fails: resume at 7
                {0, 13, 0, 0, 99},          // 5 skipped
                {0, 13, 0, 0, 98},          // 6 skipped
                {2, 8},                     // 7 resume at 9
                {0, 13, 0, 0, 97},          // 8 skipped
                {0, 13, 1, 0, 1},           // 9 var13 += 1
                {0, 12, 1, 0, 1}});         // 10 the last command: var12 += 1
            assertEquals(5, v[10]);
            assertEquals(7, v[11]);
            assertEquals(2, v[12]);
            assertEquals(1, v[13]);
        } finally {
            v[10] = kept[0];
            v[11] = kept[1];
            v[12] = kept[2];
            v[13] = kept[3];
        }
    }

    /**
     * Branches c.bin does not use: command 8's rain (1) and light (2) draw in play until its stop;
     * command 10 with 0 freezes the leader and the hostile units.
     */
    @Test
    public void rainLightAndFreeze() throws Throwable {
        play(1);
        for (short mode = 1; mode <= 2; mode++) {
            runCommands(new short[][]{{8, 0, mode}, {3}});
            int frames = num(null, "frameCount");
            Thread.sleep(300);
            assertTrue("drawn", num(null, "frameCount") > frames + 2);
            assertTrue(flag("effectActive") && num(null, "effectMode") == mode);
        }
        // Parked (state 14), rain that falls out of a view scrolled down respawns above that view.
        GameHost.set("state", Integer.valueOf(14));
        try {
            Thread.sleep(100);
            runCommands(new short[][]{{8, 0, 1}, {3}});
            GameHost.set("cameraY", Integer.valueOf(200));
            int view = ((Integer) call(null, "getViewY", new Class[0])).intValue();
            int[] y = (int[]) GameHost.get("particleY");
            Arrays.fill(y, view + 241);
            call(null, "updateEffectMode", new Class[0]);
            for (int i = 0; i < y.length; i++) {
                assertTrue(y[i] <= view && y[i] >= view - 70);
            }
        } finally {
            GameHost.set("state", Integer.valueOf(10));
        }
        runCommands(new short[][]{{8, 1, 0}, {10, 0}, {3}});
        assertFalse(flag("effectActive"));
        assertTrue(frozen());
        assertTrue((num(unit(7), "statusBits") & 8) != 0);
        runCommands(new short[][]{{10, 1}, {3}});
        assertFalse(frozen());
        assertEquals(0, num(unit(7), "statusBits") & 8);
    }

    /** The chapter select lists one chapter, and one more at progress 36, 70 and 100. */
    @Test
    public void chapterSelectUnlocksByProgress() throws Throwable {
        short progress = vars()[0];
        int[][] cases = {{-1, 1}, {35, 1}, {36, 2}, {69, 2}, {70, 3}, {99, 3}, {100, 4}};
        try {
            for (int k = 0; k < cases.length; k++) {
                vars()[0] = (short) cases[k][0];
                call(null, "showChapterSelect", new Class[0], new Object[0]);
                Object select = stack().pop();
                assertEquals("progress " + cases[k][0], cases[k][1], ((String[]) GameHost.field(select, "options")).length);
            }
        } finally {
            vars()[0] = progress;
        }
    }
}

/**
 * A billing stand-in that answers every request paid, for StoryTest only. It is loaded through the
 * MIDlet class loader, so it extends the game's own Board (a nested class would not load there).
 */
class StoryPaidBoard extends unnamed.Board {
    StoryPaidBoard(Main midlet, unnamed.GameCanvas canvas, String store, int game, int channel) {
        super(midlet, canvas, store, game, channel);
    }

    public boolean request(int productId, String name, byte priceCode, unnamed.GameCanvas canvas) {
        kind = 1;
        code = productId;
        canvas.handleEvent(this);
        return true;
    }
}
