package game;

import static game.GameHost.leader;
import static game.GameHost.message;
import static game.GameHost.num;
import static game.GameHost.stack;
import static game.GameHost.unit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus through the keys (main, pause, character menu, paid shop, pause on hide, music), then
 * the rules under them. Purchases go to MenusBoard, which answers unpaid unless a test says paid.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = 53, LSK = -6, RSK = -7;

    /** Calls o's method (o a class: GameCanvas's) by handle; Method.invoke fails after ~15 calls here. */
    private static Object call(Object o, String name, Object... args) throws Throwable {
        for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    if (!Modifier.isStatic(m.getModifiers())) {
                        h = h.bindTo(o instanceof Class ? GameHost.canvas() : o);
                    }
                    return h.invokeWithArguments(args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Object gc(String name, Object... args) throws Throwable {
        return call(GameHost.type("unnamed.GameCanvas"), name, args);
    }

    private static Object make(String type, Object... args) throws Throwable {
        Class[] types = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = args[i] instanceof Integer ? int.class : boolean.class;
        }
        java.lang.reflect.Constructor k = GameHost.type(type).getDeclaredConstructor(types);
        k.setAccessible(true);
        return MethodHandles.lookup().unreflectConstructor(k).invokeWithArguments(args);
    }

    private static void put(String name, Object value) throws Throwable {
        GameHost.set(name, value);
    }

    private static Object slot(int id) throws Throwable {
        return ((Object[]) GameHost.get("quickSlots"))[id];
    }

    private static boolean has(String list, int id) throws Throwable {
        return ((Vector) GameHost.get(list)).contains(slot(id));
    }

    /** The bag's count of item id. */
    private static int owned(int id) throws Throwable {
        Object o = gc("findOwnedSkill", slot(id));
        return o == null ? 0 : num(o, "count");
    }

    private static void give(int id, int n) throws Throwable {
        gc("addItem", slot(id), n);
    }

    /** The first line of the description box (TextPanel). */
    private static String panelLine() throws Throwable {
        return ((String[]) GameHost.field(GameHost.get("renderer"), "lines"))[0];
    }

    private static int topMenu() throws Throwable {
        return stack().isEmpty() || stack().peek() == null ? -1 : num(stack().peek(), "menuId");
    }

    private static Object cursor(int index) throws Throwable {
        Object c = make("unnamed.Cursor", 8, 5, true);
        call(c, "move", index);
        return c;
    }

    /** Answers choice dialog menuId with index, as OptionDialog does; null stands for the dialog. */
    private static void choose(int menuId, int index) throws Throwable {
        stack().push(null);
        gc("handleMenu", menuId, cursor(index));
    }

    private static void keys(int... codes) throws Throwable {
        for (int c : codes) {
            GameHost.key(c);
        }
    }

    private static void waitState(int s) throws Throwable {
        assertTrue("state " + GameHost.state(), GameHost.waitFor(s, 5000));
    }

    private static void waitIdle() throws Throwable {
        for (int i = 0; i < 100 && !stack().isEmpty(); i++) {
            Thread.sleep(50);
        }
    }

    private static void level(Object o, Object v) throws Throwable {
        GameHost.setField(o, "level", v);
    }

    private static void progress(int v) throws Throwable {
        ((short[]) GameHost.get("shortTable"))[0] = (short) v;
    }

    /** A new game in chapter 0 through setState(10, 7), waited out until the leader may act. */
    private static void toPlay() throws Throwable {
        GameHost.start();
        int s = GameHost.state();
        if (s == 1 || s == 2 || s == 7 || num(null, "loading") != 0) {
            GameHost.toMainMenu();
        } else if (s != 4 && s != 50) {
            put("state", 10); // so the transition unloads the level first
        }
        GameHost.setField(GameHost.canvas(), "activeSaveSlot", GameHost.field(GameHost.canvas(), "saveSlot2"));
        put("newGame", true);
        put("awaitingInput", false);
        gc("setState", 10, 7, null);
        // The chapter's first script fades in (fading marks a fade), then unfreezes the leader.
        for (int i = 0; i < 400 && (GameHost.state() != 10 || num(null, "loading") + num(null, "fading")
                + num(null, "dialogOpen") != 0 || (num(leader(), "statusBits") & 8) != 0 || !stack().isEmpty()); i++) {
            Thread.sleep(50);
        }
        assertEquals(0, num(leader(), "statusBits") & 8);
    }

    /** Play parked in state 14, which draws and updates nothing, so rules can be called directly. */
    private static void park() throws Throwable {
        toPlay();
        put("state", 14);
        Thread.sleep(100);
        stack().clear();
    }

    /** Puts a MenusBoard in place of the billing stand-in; the caller puts the old one back. */
    private static Object board(boolean paid) throws Throwable {
        Object b = make("game.MenusBoard");
        GameHost.setField(b, "paid", paid);
        put("dialog", b);
        put("busy2", false);
        return b;
    }

    private static void mainMenuPick(int index) throws Throwable {
        while (((Integer) call(GameHost.field(GameHost.canvas(), "menuCursor"), "getIndex")).intValue() != index) {
            GameHost.key(DOWN);
        }
        GameHost.key(FIRE);
    }

    /** Main menu: help and about scroll and go back, options toggle the sound, exit asks first. */
    @Test
    public void a_mainMenuHelpAboutOptionsExit() throws Throwable {
        GameHost.toMainMenu();
        for (int i = 0; i < 100 && num(GameHost.canvas(), "menuSlide") < 217; i++) {
            Thread.sleep(50);
        }
        // The help text fits one page here; more lines make it scroll.
        String[] text = (String[]) GameHost.field(GameHost.canvas(), "helpText");
        String help = text[0];
        text[0] = help + "\n1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13\n14\n15\n16\n17\n18\n19\n20";
        mainMenuPick(2);
        text[0] = help;
        waitState(6);
        Object scene = GameHost.field(GameHost.canvas(), "sceneHandler");
        assertEquals("操作说明", ((String[]) GameHost.field(scene, "lines"))[0]);
        keys(DOWN, DOWN, UP);
        assertEquals(1, num(scene, "top"));
        GameHost.key(RSK);
        waitState(4);
        mainMenuPick(3);
        waitState(5);
        assertEquals("关于", ((String[]) GameHost.field(scene, "lines"))[0]);
        GameHost.key(RSK);
        waitState(4);

        mainMenuPick(1);
        waitState(46);
        int sound = num(null, "soundOn");
        GameHost.key(FIRE);
        assertEquals(1 - sound, num(null, "soundOn"));
        keys(FIRE, RSK);
        assertEquals(sound, num(null, "soundOn"));
        waitState(4);

        mainMenuPick(4);
        waitState(56);
        GameHost.key(RSK);
        waitState(4);
    }

    private static void pauseMenuPick(int index) throws Throwable {
        GameHost.key(RSK);
        assertEquals(16, topMenu());
        for (int i = 0; i < index; i++) {
            GameHost.key(DOWN);
        }
        GameHost.key(FIRE);
    }

    /** Pause menu (RSK in play): shop, save confirm, map hint, options, back to the title. */
    @Test
    public void b_pauseMenuEntries() throws Throwable {
        toPlay();
        pauseMenuPick(0);
        assertEquals(21, topMenu());
        GameHost.key(RSK);
        pauseMenuPick(1);
        assertEquals(15, topMenu());
        GameHost.key(RSK);
        assertTrue(stack().isEmpty());

        // Region 0's grid is a little wider and taller than the board: it pans 8 pixels either way.
        GameHost.setField(GameHost.canvas(), "boardScrollX", 0);
        pauseMenuPick(2);
        waitState(8);
        GameHost.hold(RIGHT, 300);
        assertEquals(-8, num(GameHost.canvas(), "boardScrollX"));
        GameHost.hold(LEFT, 300);
        assertEquals(8, num(GameHost.canvas(), "boardScrollX"));
        GameHost.key(35);
        waitState(10);

        pauseMenuPick(3);
        waitState(46);
        GameHost.key(RSK);
        waitState(10);
        pauseMenuPick(4);
        assertEquals(18, topMenu());
        GameHost.key(FIRE);
        waitState(50);
    }

    /**
     * Character menu (LSK in play), stats and weapon tabs: a super stone refines the weapon and
     * saves, a soul costs its gold, equipping the worn weapon says so.
     */
    @Test
    public void c_characterMenuWeapons() throws Throwable {
        toPlay();
        Thread.sleep(200);
        int attack = num(leader(), "attack");
        give(31, 1);
        GameHost.key(LSK);
        waitState(41);
        Thread.sleep(200);
        assertEquals(attack, num(leader(), "attack"));

        Object weapon = GameHost.get("weaponSlot");
        keys(RIGHT, DOWN, FIRE);
        assertEquals(0, topMenu());
        keys(FIRE, FIRE);
        assertTrue(num(null, "confirmVisible") != 0);
        GameHost.key(FIRE);
        assertEquals(1, num(weapon, "level"));
        assertEquals(0, owned(31));
        assertEquals("恭喜您,炼化成功!已自动保存", message());
        assertTrue(((Boolean) call(GameHost.field(GameHost.canvas(), "saveSlot2"), "exists")).booleanValue());
        waitIdle();

        int gold = num(null, "gold");
        keys(FIRE, DOWN, FIRE, FIRE);
        assertEquals(9, topMenu());
        GameHost.key(FIRE);
        assertEquals("注魂成功", message());
        assertEquals(0, num(weapon, "soul"));
        assertEquals(gold - 2000, num(null, "gold"));
        waitIdle();

        keys(FIRE, DOWN, DOWN, FIRE);
        assertEquals("已装备", message());
        keys(RSK, RSK);
        waitState(10);
    }

    /**
     * Character menu, skills tab: 升级 is locked until the story passes 32, then costs gold; 设置
     * puts the skill on key 1. Bag tab: buy buns with the quantity panel, then use one at full HP.
     * The selected skill's or good's description shows in the text panel.
     */
    @Test
    public void d_characterMenuSkillsAndBag() throws Throwable {
        toPlay();
        GameHost.key(LSK);
        waitState(41);
        keys(LEFT, LEFT, DOWN);
        assertEquals("突袭斩 Lv0", panelLine());
        GameHost.key(FIRE);
        assertEquals(2, topMenu());
        keys(FIRE, FIRE);
        assertEquals("技能未开启", message());
        Object skill = ((Vector) GameHost.get("activeSkills")).elementAt(0);
        progress(33);
        int gold = num(null, "gold");
        keys(FIRE, FIRE, FIRE);
        assertEquals("升级成功", message());
        assertEquals(1, num(skill, "level"));
        assertEquals(gold - 1000, num(null, "gold"));
        keys(FIRE, DOWN, FIRE);
        assertEquals(4, topMenu());
        GameHost.key(FIRE);
        assertEquals("设置成功", message());
        assertEquals(0, ((int[]) GameHost.get("slotSkillIds"))[0]);

        // Bag: cell 0 is the VIP good, cell 1 the buns (50 gold each).
        keys(RSK, RIGHT, DOWN, RIGHT);
        assertTrue(panelLine().startsWith("热腾腾的包子"));
        GameHost.key(FIRE);
        assertTrue(num(null, "amountSelecting") != 0);
        GameHost.hold(RIGHT, 200);
        int n = num(null, "buyCount");
        assertTrue(n > 1);
        gold = num(null, "gold");
        GameHost.key(FIRE);
        assertEquals("购买成功", message());
        assertEquals(gold - 50 * n, num(null, "gold"));
        assertEquals(n, owned(0));
        waitIdle();
        keys(DOWN, DOWN, DOWN, LEFT, FIRE);
        assertEquals(5, topMenu());
        GameHost.key(FIRE);
        assertEquals("生命值已满", message());
        assertEquals(n, owned(0));
    }

    /** Paid shop (pause menu, 道具商店): each entry reaches the billing service; unpaid, nothing comes. */
    @Test
    public void e_paidShopEndsUnpaid() throws Throwable {
        toPlay();
        Object saved = GameHost.get("dialog");
        try {
            Object b = board(false);
            int gold = num(null, "gold");
            pauseMenuPick(0);
            for (int i = 1; i <= 5; i++) {
                GameHost.key(FIRE);
                assertEquals(i, num(b, "asked"));
                assertEquals(21, topMenu());
                GameHost.key(DOWN);
            }
            assertEquals(gold, num(null, "gold"));
            assertEquals(1, num(leader(), "level"));
            assertFalse(has("activeSprites", 10));
            assertEquals(0, owned(31) + owned(3) + num(null, "boughtPass") + num(null, "busy2"));
        } finally {
            put("dialog", saved);
        }
    }

    /** hideNotify (the phone hides the game) pauses it in state 51; RSK resumes where it was. */
    @Test
    public void f_hideNotifyPauses() throws Throwable {
        toPlay();
        Object hero = leader();
        gc("hideNotify");
        assertEquals(51, GameHost.state());
        assertEquals(-1, num(null, "Audio.track"));
        Thread.sleep(200);
        gc("showNotify");
        // The game thread draws again, still paused.
        int frame = num(null, "frameCount");
        Thread.sleep(300);
        assertTrue(num(null, "frameCount") > frame);
        assertEquals(51, GameHost.state());
        GameHost.key(RSK);
        waitState(10);
        assertSame(hero, leader());
    }

    private static void waitTrack(int track) throws Throwable {
        for (int i = 0; i < 40 && num(null, "musicTrack") != track; i++) {
            Thread.sleep(50);
        }
        assertEquals(track, num(null, "musicTrack"));
    }

    /**
     * Music: the track a state asks for (musicTrack) — play the chapter's, which script command 16
     * changes; options keep it and turn the sound off; the title asks for 1. The host has no sound
     * line, so Audio itself stays silent here.
     */
    @Test
    public void g_musicFollowsStateAndSound() throws Throwable {
        put("soundOn", true);
        toPlay();
        waitTrack(num(null, "chapterTrack"));
        put("state", 14);
        put("pendingSoundAction", true);
        waitTrack(-1);

        Object scripts = GameHost.get("scripts");
        put("scripts", new short[][][]{{{16, 3, 0}, {-1}}});
        put("scriptIndex", 0);
        put("commandIndex", 0);
        put("dialogOpen", true);
        gc("runScript");
        put("scripts", scripts);
        assertEquals(3, num(null, "chapterTrack"));
        put("pendingSoundAction", true);
        put("state", 10);
        waitTrack(3);

        pauseMenuPick(3);
        waitState(46);
        Thread.sleep(100);
        assertEquals(3, num(null, "musicTrack"));
        keys(FIRE, RSK);
        assertEquals(0, num(null, "soundOn"));
        put("chapterTrack", 1);
        pauseMenuPick(4);
        GameHost.key(FIRE);
        waitState(50);
        waitTrack(1);
    }

    private static void skillLevel(int index, int v) throws Throwable {
        Object skill = ((Vector) GameHost.get("activeSkills")).elementAt(index);
        level(skill, v);
        call(skill, "refresh");
    }

    /** recalculateStats: gear at its refine level, passives in %, 白虎 soul +10 evasion, buff +50%. */
    @Test
    public void h_recalculateStats() throws Throwable {
        park();
        Object hero = leader();
        put("weaponSlot", slot(7));
        level(slot(7), 2);
        GameHost.setField(slot(7), "soul", 1);
        skillLevel(5, 2);
        skillLevel(4, 1);
        skillLevel(7, 3);
        put("auraTimer", 0);
        gc("recalculateStats");
        int attack = num(hero, "baseAttack") * 110 / 100 + 80 + 2 * 14;
        assertEquals(attack, num(hero, "attack"));
        assertEquals(num(hero, "baseHpMax") * 105 / 100, num(hero, "hpMax"));
        assertEquals(num(hero, "baseCritical") + 6, num(hero, "critical"));
        assertEquals(num(hero, "baseEvasion") + 10, num(hero, "evasion"));
        put("auraTimer", 1);
        gc("recalculateStats");
        assertEquals(attack + attack / 2, num(hero, "attack"));
    }

    /** buyItem: too little gold is refused, gear is bought once only, SMS goods ask to pay. */
    @Test
    public void i_buyItemChecksGold() throws Throwable {
        park();
        Object saved = GameHost.get("dialog");
        try {
            Object b = board(false);
            put("gold", 99);
            assertFalse(((Boolean) gc("buyItem", slot(0), 2)).booleanValue());
            assertEquals("金币不足", message());
            assertEquals(99, num(null, "gold"));
            assertEquals(0, owned(0) + num(null, "insufficientGold"));
            progress(32);
            gc("buyItem", slot(0), 2);
            assertEquals(1, num(null, "insufficientGold"));

            put("gold", 6000);
            assertTrue(((Boolean) gc("buyItem", slot(6), 1)).booleanValue());
            assertTrue(has("activeSprites", 6));
            gc("buyItem", slot(6), 1);
            assertEquals("无需购买", message());
            assertEquals(3000, num(null, "gold"));

            gc("buyItem", slot(31), 1);
            assertEquals(4, num(b, "asked"));
            assertEquals(0, owned(31));
        } finally {
            put("dialog", saved);
        }
    }

    /**
     * Refine, soul and equip rules: a failed roll still uses the stone; level 5 stops refining; a
     * missing stone is bought with gold on 是; a soul needs its gold and is not put in twice;
     * gear below the leader's level is refused, else the slot and the weapon art change.
     */
    @Test
    public void j_refineSoulAndEquipRules() throws Throwable {
        park();
        Object weapon = GameHost.get("weaponSlot");
        Object info = GameHost.field(slot(29), "info");
        give(29, 1);
        GameHost.setField(info, "value", (short) -1); // the roll cannot succeed
        try {
            gc("refineEquipment", weapon, gc("findOwnedSkill", slot(29)));
        } finally {
            GameHost.setField(info, "value", (short) 30);
        }
        assertEquals("很遗憾!炼化失败!已自动保存", message());
        assertEquals(0, num(weapon, "level") + owned(29));
        level(weapon, 5);
        choose(0, 0);
        assertEquals("已到顶级,无法炼化", message());
        level(weapon, 0);

        put("gold", 1000);
        choose(0, 0);
        choose(6, 2);
        assertEquals(7, topMenu());
        choose(7, 0);
        assertEquals(1, owned(29));
        assertEquals(0, num(null, "gold"));

        put("gold", 1999);
        choose(0, 1);
        choose(8, 0);
        choose(9, 0);
        assertEquals("金币不足", message());
        assertEquals(-1, num(weapon, "soul"));
        assertEquals(1999, num(null, "gold"));
        GameHost.setField(weapon, "soul", 0);
        choose(8, 0);
        assertEquals("已注入此魂", message());

        Object hero = leader();
        Object art = ((Object[]) GameHost.field(hero, "images"))[1];
        gc("equipItem", slot(6), weapon);
        assertEquals("需要人物等级[5]级", message());
        assertSame(weapon, GameHost.get("weaponSlot"));
        level(hero, (byte) 5);
        gc("equipItem", slot(6), weapon);
        assertEquals("装备成功", message());
        assertSame(slot(6), GameHost.get("weaponSlot"));
        assertNotSame(art, ((Object[]) GameHost.field(hero, "images"))[1]);
        gc("equipItem", slot(18), GameHost.get("armorSlot"));
        assertSame(slot(18), GameHost.get("armorSlot"));
    }

    /** Skill and item rules: level 5 cannot rise, gold is checked, only learnt actives take a key;
     * potions only when not full, the revive token only after death. */
    @Test
    public void k_skillAndItemRules() throws Throwable {
        park();
        progress(33);
        put("skillListCursor", cursor(0));
        skillLevel(0, 5);
        choose(2, 0);
        assertEquals("无法升级", message());
        skillLevel(0, 0);
        put("gold", 999);
        gc("upgradeSkill", ((Vector) GameHost.get("activeSkills")).elementAt(0));
        assertEquals("金币不足", message());
        assertEquals(999, num(null, "gold"));
        choose(2, 1);
        assertEquals("请先升级此技能", message());
        put("skillListCursor", cursor(4));
        choose(2, 1);
        assertEquals("被动技能无法设置按键", message());

        Object hero = leader();
        give(0, 2);
        give(1, 2);
        give(3, 1);
        GameHost.setField(hero, "hp", 10);
        gc("useItem", gc("findOwnedSkill", slot(0)));
        assertEquals(Math.min(210, num(hero, "hpMax")), num(hero, "hp"));
        assertEquals(1, owned(0));
        put("currentMp", num(null, "maxMp"));
        gc("useItem", gc("findOwnedSkill", slot(1)));
        assertEquals("战气值已满", message());
        put("currentMp", 0);
        gc("useItem", gc("findOwnedSkill", slot(1)));
        assertEquals(1, owned(1));
        gc("useItem", gc("findOwnedSkill", slot(3)));
        assertEquals("该物品在死亡状态自动使用", message());
        assertEquals(1, owned(3));
    }

    /**
     * The code's own refusals come before the billing service: an owned set or pass, level 99,
     * 99 stones. Quest markers and the revive offer reach it; unpaid, nothing is granted.
     */
    @Test
    public void n_purchaseRefusalsAndUnpaidOffers() throws Throwable {
        park();
        Object saved = GameHost.get("dialog");
        try {
            Object b = board(false);
            ((Vector) GameHost.get("activeSprites")).addElement(slot(10));
            gc("tryPurchase", 2);
            assertEquals("已购买", message());
            put("boughtPass", true);
            gc("tryPurchase", 5);
            put("boughtPass", false);
            assertEquals("已购买", message());
            level(leader(), (byte) 99);
            gc("tryPurchase", 3);
            assertEquals("等级已达上限", message());
            give(31, 99);
            gc("tryPurchase", 4);
            assertEquals("已达上限", message());
            assertEquals(0, num(b, "asked") + num(null, "busy2"));

            // Walking into chapter 1's quest marker for item 11 (unit type 97) asks for product 10
            // once; standing on it asks no more.
            put("state", 10);
            GameHost.load(1);
            Object marker = unit(0);
            for (int i = 1; num(marker, "type") != 97; i++) {
                marker = unit(i);
            }
            GameHost.place(leader(), num(marker, "x") - 40, num(marker, "y"));
            for (int i = 0; i < 20 && num(b, "asked") != 10; i++) {
                GameHost.key(RIGHT);
            }
            assertEquals(10, num(b, "asked"));
            assertFalse(has("activeSprites", 11));
            GameHost.place(leader(), num(marker, "x"), num(marker, "y"));
            GameHost.setField(b, "asked", 0);
            Thread.sleep(300);
            assertEquals(0, num(b, "asked"));
            // A new game keeps the map mode; leave chapter 0's.
            put("mapMode", 0);
            put("state", 14);
            Thread.sleep(100);

            progress(33);
            GameHost.setField(leader(), "hp", 0);
            stack().clear();
            gc("useReviveItem");
            assertEquals(17, topMenu());
            gc("handleMenu", 17, cursor(0));
            assertEquals(8, num(b, "asked"));
            assertEquals(0, num(leader(), "hp"));
            assertEquals(17, topMenu());
        } finally {
            put("dialog", saved);
        }
    }

    /** Paid (a test's billing stand-in only): handleEvent grants what each product says. */
    @Test
    public void o_paidPurchasesGrant() throws Throwable {
        park();
        Object saved = GameHost.get("dialog");
        try {
            board(true);
            int gold = num(null, "gold");
            gc("tryPurchase", 1);
            assertEquals(gold + 20000, num(null, "gold"));
            assertEquals(1, owned(3));
            gc("tryPurchase", 2);
            assertTrue(has("activeSprites", 10) && has("armorList", 22));
            gc("tryPurchase", 3);
            assertEquals(6, num(leader(), "level"));
            gc("tryPurchase", 4);
            assertEquals(3, owned(31));
            assertEquals(3, owned(3));
            gc("tryPurchase", 9);
            assertSame(slot(9), GameHost.get("weaponSlot"));
            gc("tryPurchase", 5);
            assertEquals(1, num(null, "boughtPass"));

            GameHost.setField(leader(), "hp", 0);
            stack().push(null);
            gc("tryPurchase", 8);
            assertEquals(num(leader(), "hpMax"), num(leader(), "hp"));
            assertEquals(9, num(leader(), "level"));
            assertEquals(10, GameHost.state());
        } finally {
            put("boughtPass", false);
            put("dialog", saved);
        }
    }
}

/** The billing stand-in of these tests: records the request, answers paid only when told. */
class MenusBoard extends unnamed.Board {
    public int asked;
    public boolean paid;

    MenusBoard() {
        super(null, null, null, 0, 0);
    }

    public boolean request(int productId, String name, byte priceCode, unnamed.GameCanvas canvas) {
        asked = productId;
        kind = paid ? 1 : 0;
        code = productId;
        canvas.handleEvent(this);
        return paid;
    }
}
