/*
 * Plays the game through GameHost, which finds classes, fields and methods by name, presses keys
 * and holds them for set times. Tests run in name order and share one running game. The first
 * starts a new game, and the later ones build on the units, chapter and state that earlier ones
 * leave. Most checks poll a value in a bounded sleep loop rather than wait on an event. A test
 * that changes a shared value, such as a weapon level, a drop chance or the progress variable,
 * puts it back before it ends.
 */
package game;

import static game.GameHost.call;
import static game.GameHost.field;
import static game.GameHost.hold;
import static game.GameHost.key;
import static game.GameHost.leader;
import static game.GameHost.load;
import static game.GameHost.message;
import static game.GameHost.num;
import static game.GameHost.place;
import static game.GameHost.stack;
import static game.GameHost.state;
import static game.GameHost.unit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play: HUD and camera, moving, combos, skills and the licence gate, enemies and the boss, exp
 * and loot, supplies, revive, game over; then the rules under them. Chapter 1 entries: 3
 * Diaochan, 7 and 23 melee, 24 shooter, 25 boss.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
    /**
     * Key codes of the characters 5, 2, 8, 4 and 6, used as fire and the four directions; RSK is
     * used as it stands.
     */
    private static final int FIRE = 53, UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, RSK = -7;

    /**
     * A null object means a static game value, set through GameHost.set; otherwise the named field
     * of o is set. Either way the value goes in as an Integer.
     */
    private static void set(Object o, String name, int value) throws Exception {
        if (o == null) {
            GameHost.set(name, Integer.valueOf(value));
        } else {
            GameHost.setField(o, name, Integer.valueOf(value));
        }
    }

    /**
     * Runs hold on its own thread, so the test can sample game state while the key is down. An
     * exception inside surfaces only on that thread.
     */
    private static void holdAsync(final int code, final long ms) {
        new Thread() {
            public void run() {
                try {
                    hold(code, ms);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }.start();
    }

    /**
     * Polls for at most 60 × 50 ms, about three seconds, until the leader's state is 0 or 1.
     */
    private static void waitIdle() throws Exception {
        for (int i = 0; i < 60 && num(leader(), "state") > 1; i++) {
            Thread.sleep(50);
        }
    }

    /** The RGB pixels of what the canvas method draws on a blank 320x240 image. */
    private static int[] draw(String method) throws Throwable {
        Class image = GameHost.type("javax.microedition.lcdui.Image"), g = GameHost.type("javax.microedition.lcdui.Graphics");
        Object img = image.getMethod("createImage", new Class[]{int.class, int.class}).invoke(null, new Object[]{320, 240});
        call(GameHost.canvas(), method, new Class[]{g}, image.getMethod("getGraphics").invoke(img));
        int[] px = new int[320 * 240];
        image.getMethod("getRGB", new Class[]{int[].class, int.class, int.class, int.class, int.class, int.class, int.class})
                .invoke(img, new Object[]{px, 0, 320, 0, 0, 320, 240});
        // Masking drops the alpha byte, so pixels compare as plain 0xRRGGBB colours.
        for (int i = 0; i < px.length; i++) {
            px[i] &= 0xFFFFFF;
        }
        return px;
    }

    /** Main menu → the first slot → 新游戏: chapter 0, the HUD, the camera following. */
    @Test
    public void a_newGameDrawsHudAndCameraFollows() throws Throwable {
        GameHost.toMainMenu();
        // FIRE is pressed until the screen stack is non-empty, at most 40 times; two more presses
        // then pick the slot and the entry. The later tests treat state 10 as play.
        for (int i = 0; i < 40 && stack().isEmpty(); i++) {
            key(FIRE);
        }
        key(FIRE);
        key(FIRE);
        assertTrue(GameHost.waitFor(10, 20000));
        assertEquals(0, num(null, "chapter"));
        Object canvas = GameHost.canvas();
        // Waits up to five seconds while statusBits bit 8 is set or the side panel is still
        // offset.
        for (int i = 0; i < 100 && ((num(leader(), "statusBits") & 8) != 0 || num(canvas, "sidePanelOffsetY") != 0); i++) {
            Thread.sleep(50);
        }
        set(null, "experience", num(null, "expRequired") / 2);
        // Experience is set to half the requirement just for this drawing, so the exp bar shows
        // half full, then reset to 0.
        int[] px = draw("drawSidePanel");
        set(null, "experience", 0);
        // A pixel (x, y) sits at index y × 320 + x, so top and low are the start offsets of the
        // panel's first row and of row 200.
        int left = num(canvas, "sidePanelX"), top = 320 * num(canvas, "sidePanelY"), low = 320 * 200;
        assertEquals(0xBF3C15, px[top + 15 * 320 + left + 55]);     // HP, full
        assertEquals(0x47A4B5, px[top + 24 * 320 + left + 100]);    // 战气, full
        assertEquals(0x368C11, px[low + 32 * 320 + 130]);           // exp, half
        // Counts non-white pixels across x 16 to 39 of panel row 40; any at all means the level
        // was drawn.
        int level = 0;
        for (int x = 16; x < 40; x++) {
            level += px[top + 40 * 320 + left + x] != 0xFFFFFF ? 1 : 0;
        }
        assertTrue(level > 0);
        int[] cells = {11, 34, 88, 111, 60};
        for (int i = 0; i < 5; i++) {
            assertEquals(0x70A070, px[low + (i == 4 ? 3 : 12) * 320 + 90 + cells[i]]);
        }
        // After -4 is held for 2.5 s, the camera must have moved (view > 0) and the leader must
        // still be on screen.
        hold(-4, 2500);
        int view = ((Integer) call(null, "getViewX", new Class[0])).intValue(), sx = num(leader(), "x") - view;
        assertTrue(view > 0 && sx > 0 && sx < 320);
    }

    /** Arrows and 2/4/6/8 move the leader; the wall rows and Diaochan stop him. */
    @Test
    public void b_movesAndIsBlocked() throws Throwable {
        load(1);
        Object hero = leader();
        place(hero, 100, 100);
        hold(UP, 1500);
        int y = num(hero, "y");
        // Holding UP from y 100 for 1.5 s must stop the leader between 64 and 79, below the wall
        // rows. A further -1 hold must leave y unchanged.
        assertTrue(y >= 64 && y < 80);
        hold(-1, 500);
        assertEquals(y, num(hero, "y"));
        place(hero, 180, 150);
        hold(RIGHT, 1000);
        // Moving right from x 180 must end at exactly 200, where Diaochan blocks him.
        assertEquals(200, num(hero, "x"));
        hold(LEFT, 300);
        assertTrue(num(hero, "x") < 200);
    }

    /** FIRE held with a level-5 weapon runs states 2..8 on a melee enemy with all the hit feedback. */
    @Test
    public void c_comboChainHits() throws Throwable {
        // The weapon level is restored after the loop, and the enemy's 99999 HP keeps it alive
        // through the whole combo.
        Object weapon = GameHost.get("weaponSlot"), e = unit(7), l = leader();
        int level = num(weapon, "level");
        set(weapon, "level", 5);
        set(e, "hp", 99999);
        hold(RIGHT, 60);
        place(l, num(e, "x") - 24, num(e, "y"));
        holdAsync(FIRE, 4000);
        String states = " ";
        boolean floater = false, effect = false, stagger = false, pushed = false;
        int combo = 0;
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            String s = num(l, "state") + " ";
            // A state is appended only when it differs from the last one recorded. For example,
            // states 2, 2, 3 give " 2 3 ", so the contains check proves 2 to 8 ran in order.
            states += states.endsWith(" " + s) ? "" : s;
            floater |= !((Vector) GameHost.get("floaters")).isEmpty();
            effect |= !((Vector) GameHost.get("effects")).isEmpty();
            stagger |= num(e, "state") == 6;
            pushed |= (num(e, "hitFlags") & 2) != 0;
            combo = Math.max(combo, num(null, "comboCount"));
        }
        set(weapon, "level", level);
        assertTrue(states, states.contains(" 2 3 4 5 6 7 8 "));
        assertTrue(num(e, "hp") < 99999 && floater && effect && stagger && pushed && combo > 3);
    }

    /**
     * Unpaid: 未开启 on 0, 技能未开启 in the skill menu. Past the gate (progress 40, as the paid
     * branch sets it) skill 2 is upgraded and set on 7; a press costs 战气 and starts the cooldown
     * without a 技能冷却中 of its own; then 技能冷却中, 战气不足, and 无双 on 0.
     */
    @Test
    public void d_skillsOpenOnlyPastTheGate() throws Throwable {
        // shortTable[0] is the progress value the gate reads; 0 is unpaid. The original value is
        // restored at the end.
        short[] vars = (short[]) GameHost.get("shortTable");
        short progress = vars[0];
        vars[0] = 0;
        waitIdle();
        // The skill list's cursor keeps its place across games; an earlier test class may have moved it.
        call(GameHost.get("skillListCursor"), "reset", new Class[0]);
        key(48);
        assertEquals("未开启", message());
        int[] keys = {-6, RIGHT, RIGHT, RIGHT, DOWN, DOWN, DOWN, FIRE, FIRE, FIRE};
        for (int i = 0; i < keys.length; i++) {
            key(keys[i]);
        }
        assertEquals("技能未开启", message());
        vars[0] = 40;
        keys = new int[]{FIRE, FIRE, FIRE, FIRE, DOWN, FIRE, DOWN, DOWN, FIRE};
        for (int i = 0; i < keys.length; i++) {
            key(keys[i]);
        }
        assertEquals("设置成功", message());
        // RSK is pressed, at most 20 times, until play (state 10) resumes.
        for (int i = 0; i < 20 && state() != 10; i++) {
            key(RSK);
        }
        assertEquals(2, ((int[]) GameHost.get("slotSkillIds"))[2]);
        int mp = num(null, "maxMp"), cost = ((int[]) GameHost.get("skillCost"))[2];
        set(null, "currentMp", mp);
        GameHost.set("messageText", null);
        // Key 55 (the character 7) fires slot 2. Skill 2 is the third record of the skill table,
        // the active skill that SkillTable ties to player state 9, so polling for state 9 every 10
        // ms detects the cast.
        holdAsync(55, 150);
        boolean cast = false;
        for (int i = 0; i < 40 && !cast; i++, Thread.sleep(10)) {
            cast = num(leader(), "state") == 9;
        }
        Thread.sleep(300);
        assertTrue(cast);
        assertEquals(mp - cost, num(null, "currentMp"));
        assertTrue(((int[]) GameHost.get("skillCooldowns"))[2] > 0);
        // messageText was cleared before the press, so a null message here shows the cast posted
        // none.
        assertEquals(null, message());
        Thread.sleep(1500);
        key(55);
        assertEquals("技能冷却中", message());
        set(null, "currentMp", cost - 1);
        ((boolean[]) GameHost.get("skillReady"))[2] = true;
        // skillReady[2] was forced true so the cooldown check passes and the 战气 check is the one
        // that fails.
        key(55);
        assertEquals("战气不足", message());
        set(null, "currentMp", mp);
        key(48);
        // With progress back past the gate, key 48 (the character 0) casts 无双, which must cost 160
        // and set slotCooldowns[4] to 2400.
        assertEquals(mp - 160, num(null, "currentMp"));
        assertEquals(2400, ((int[]) GameHost.get("slotCooldowns"))[4]);
        vars[0] = progress;
    }

    /**
     * The melee enemy wanders, then sees, chases and strikes; the shooter fires; the boss attacks
     * and shows his bar, and below 3/4 HP enrages and throws his rings.
     */
    @Test
    public void e_enemiesHuntAndTheBossEnrages() throws Throwable {
        load(1);
        Object hero = leader(), melee = unit(23), shooter = unit(24), boss = unit(25);
        set(hero, "hp", 99999);
        int x = num(melee, "x"), y = num(melee, "y");
        Thread.sleep(1500);
        assertTrue(num(melee, "x") != x || num(melee, "y") != y);
        // The hero starts 90 px left of the melee enemy. Chasing means state 2 with the gap under
        // 90, and striking means state 3.
        place(hero, num(melee, "x") - 90, num(melee, "y"));
        boolean chased = false, struck = false;
        for (int i = 0; i < 100 && !struck; i++, Thread.sleep(50)) {
            chased |= num(melee, "state") == 2 && num(melee, "x") - num(hero, "x") < 90;
            struck |= num(melee, "state") == 3;
        }
        assertTrue(chased && struck);
        set(melee, "statusBits", 16);
        place(hero, num(shooter, "x") - 80, num(shooter, "y"));
        int hp = num(hero, "hp");
        boolean shot = false;
        // Polls for up to 10 s until a pooled bullet owned by the shooter has been seen and the
        // hero has lost HP.
        for (int i = 0; i < 200 && (!shot || num(hero, "hp") == hp); i++, Thread.sleep(50)) {
            Vector bullets = (Vector) GameHost.get("bulletPool");
            for (int k = 0; k < bullets.size(); k++) {
                shot |= field(bullets.elementAt(k), "owner") == shooter;
            }
        }
        assertTrue(shot && num(hero, "hp") < hp);
        place(hero, num(boss, "x") - 40, num(boss, "y"));
        set(hero, "hp", 99999);
        boolean attacked = false;
        for (int i = 0; i < 100 && !attacked; i++, Thread.sleep(50)) {
            attacked = num(boss, "state") == 3;
        }
        assertTrue(attacked);
        assertEquals(boss, GameHost.get("bossUnit"));
        set(boss, "hp", num(boss, "hpMax") / 2);
        // With the boss at half HP, pixel (21, 182) of drawBossHealth must have the same HP colour
        // as the side panel.
        assertEquals(0xBF3C15, draw("drawBossHealth")[182 * 320 + 21]);
        for (int i = 0; i < 40 && !"张飞变得更勇猛了".equals(message()); i++) {
            Thread.sleep(50);
        }
        assertEquals("张飞变得更勇猛了", message());
        boolean rings = false;
        for (int i = 0; i < 200 && !rings; i++, Thread.sleep(50)) {
            rings = num(boss, "state") == 10;
        }
        assertTrue(rings);
        // More than 10 frames must pass in 1.5 s while the rings are out, so the game loop is
        // still running.
        int frame = num(null, "frameCount");
        Thread.sleep(1500);
        assertTrue(num(null, "frameCount") > frame + 10);
        // A minion with no owner, as level data places one, runs its AI and dies without one.
        Object minion = call(null, "spawnObject", new Class[]{int.class, int.class}, 14, 0);
        // One AI tick runs at full HP. After HP is set to 0, 62 more ticks must leave statusBits
        // bit 64 set.
        place(minion, -500, -500); // its loot lands out of reach
        call(minion, "updateEnemyAi", new Class[0]);
        set(minion, "hp", 0);
        for (int i = 0; i < 62; i++) {
            call(minion, "updateEnemyAi", new Class[0]);
        }
        assertTrue((num(minion, "statusBits") & 64) != 0);
    }

    /** A kill pays its exp (here a level-up) and drops its loot; walking over it gives the gold. */
    @Test
    public void f_killGivesExpAndLoot() throws Throwable {
        load(1);
        // Drop chance 100 forces loot, experience one short of the requirement makes the kill a
        // level-up, and HP 1 lets one hit kill.
        Object hero = leader(), enemy = unit(7), profile = field(enemy, "profile");
        int chance = num(profile, "dropChance1"), lv = num(hero, "level"), gold = num(null, "gold");
        set(profile, "dropChance1", 100);
        set(null, "experience", num(null, "expRequired") - 1);
        set(enemy, "hp", 1);
        for (int i = 0; i < 20 && num(enemy, "hp") > 0; i++) {
            // The hero is put back beside the enemy before each FIRE, for at most 20 presses.
            place(hero, num(enemy, "x") - 24, num(enemy, "y"));
            key(FIRE);
        }
        Object drop = null;
        boolean effect = false;
        for (int i = 0; i < 100 && drop == null; i++, Thread.sleep(50)) {
            // Scans units from entryCount up to activeCount. Type 93 counts as the effect, and
            // type 64 counts as a drop only with neither bit 16 nor bit 64 set (80 is 64 + 16).
            for (int k = num(null, "entryCount"); k < num(null, "activeCount"); k++) {
                effect |= num(unit(k), "type") == 93;
                drop = num(unit(k), "type") == 64 && (num(unit(k), "statusBits") & 80) == 0 ? unit(k) : drop;
            }
        }
        set(profile, "dropChance1", chance);
        assertEquals(lv + 1, num(hero, "level"));
        assertEquals("等级提升", message());
        assertTrue(effect && num(null, "experience") >= 0 && drop != null);
        place(hero, num(drop, "x"), num(drop, "y"));
        for (int i = 0; i < 40 && num(null, "gold") == gold; i++) {
            Thread.sleep(50);
        }
        assertTrue(num(null, "gold") > gold);
        assertTrue(GameHost.get("toastTexts").toString().contains("获得金币"));
    }

    /**
     * Low HP eats a bun by itself; a death with a token revives on the spot; without one the
     * game-over line shows and the saved game's chapter reloads with full HP.
     */
    @Test
    public void g_suppliesRevivesAndGameOver() throws Throwable {
        Object hero = leader();
        Object[] quick = (Object[]) GameHost.get("quickSlots");
        Vector bag = (Vector) GameHost.get("bagItems");
        Class[] addSig = {GameHost.type("unnamed.Item"), int.class};
        // The bag is emptied and then holds only three of quick slot 0. HP 10 must trigger an
        // automatic use within two seconds, leaving 2.
        bag.removeAllElements();
        call(null, "addItem", addSig, quick[0], 3);
        set(hero, "hp", 10);
        for (int i = 0; i < 40 && num(hero, "hp") == 10; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(100);
        assertTrue(num(hero, "hp") > 10);
        assertEquals(2, num(bag.elementAt(0), "count"));
        assertEquals("自动补给", message());
        bag.removeAllElements();
        // One item from quick slot 3 is the revive token. die at HP 0 must refill HP, grant over
        // 100 invincibility and use up the token.
        call(null, "addItem", addSig, quick[3], 1);
        set(hero, "hp", 0);
        call(hero, "die", new Class[0]);
        assertEquals(num(hero, "hpMax"), num(hero, "hp"));
        assertTrue(num(null, "Unit.invincibleTime") > 100 && bag.isEmpty());
        for (int i = 0; i < 200 && state() != 10; i++) {
            Thread.sleep(50);
        }
        assertEquals(10, state());
        assertEquals(hero, leader());
        Object slot = field(GameHost.canvas(), "activeSaveSlot");
        // Saving to the active slot first gives the game-over path a game to reload. The slot is
        // deleted once the reload is done.
        call(GameHost.canvas(), "saveGame", new Class[]{slot.getClass(), boolean.class}, slot, false);
        set(null, "Unit.invincibleTime", 0);
        ((short[]) GameHost.get("shortTable"))[0] = 0;
        set(hero, "hp", 1);
        Object boss = unit(25);
        // The hero is kept 30 px left of the boss, with 1 HP and no invincibility, until play
        // stops.
        for (int i = 0; i < 200 && state() == 10; i++, Thread.sleep(50)) {
            place(hero, num(boss, "x") - 30, num(boss, "y"));
        }
        assertEquals("难道这就是失败的滋味吗", message());
        // Waits until play resumes with a new leader object, then checks the reloaded chapter and
        // full HP.
        for (int i = 0; i < 200 && (state() != 10 || leader() == hero); i++) {
            Thread.sleep(50);
        }
        call(slot, "delete", new Class[0]);
        assertEquals(1, num(null, "chapter"));
        assertEquals(num(leader(), "hpMax"), num(leader(), "hp"));
    }

    /** takeHit: damage spread, the 5..10 floor, critical, knock-back, stagger (not bosses), miss, death. */
    @Test
    public void h_takeHitRules() throws Throwable {
        load(1);
        Object attacker = unit(23), target = unit(7), boss = unit(25);
        set(attacker, "statusBits", 16);
        set(target, "statusBits", 16);
        set(boss, "statusBits", 16);
        // The two units stand 30 px apart, and accuracy 1000 lets each hit land.
        place(attacker, 300, 150);
        place(target, 330, 150);
        set(attacker, "accuracy", 1000);
        Class[] sig = {attacker.getClass(), boolean.class};
        // Each case is {attack, armor, critical, min dealt, max dealt}. 48..72 brackets 60, attack
        // minus armor, within a fifth either way. The crit case's range is one and a half times
        // that.
        int[][] cases = {{100, 40, 0, 48, 72}, {45, 40, 0, 4, 12}, {100, 40, 101, 72, 108}};
        for (int i = 0; i < 3; i++) {
            set(attacker, "attack", cases[i][0]);
            set(target, "armor", cases[i][1]);
            set(attacker, "critical", cases[i][2]);
            set(target, "state", 1);
            set(target, "hp", 10000);
            assertTrue((Boolean) call(target, "takeHit", sig, attacker, false));
            int dealt = 10000 - num(target, "hp");
            assertTrue(i + ": " + dealt, dealt >= cases[i][3] && dealt <= cases[i][4]);
            // Every landed hit must leave an ordinary target in state 6.
            assertEquals(6, num(target, "state"));
        }
        // Knock-back bit 2 stays clear until setCombatFlag(1, true) is called on the attacker.
        assertEquals(0, num(target, "hitFlags") & 2);
        call(attacker, "setCombatFlag", new Class[]{int.class, boolean.class}, 1, true);
        set(target, "state", 1);
        call(target, "takeHit", sig, attacker, false);
        assertEquals(2, num(target, "hitFlags") & 2);
        set(boss, "state", 1);
        call(boss, "takeHit", sig, attacker, false);
        // A boss hit from state 1 must stay in state 1.
        assertEquals(1, num(boss, "state"));
        set(attacker, "accuracy", 0);
        set(target, "evasion", 100);
        boolean missed = false;
        // With accuracy 0 and evasion 100, takeHit still returns true. At least one of 30 tries
        // must leave HP untouched.
        for (int i = 0; i < 30 && !missed; i++) {
            set(target, "hp", 10000);
            assertTrue((Boolean) call(target, "takeHit", sig, attacker, false));
            missed = num(target, "hp") == 10000;
        }
        assertTrue(missed);
        set(attacker, "accuracy", 1000);
        set(target, "hp", 1);
        call(target, "takeHit", sig, attacker, false);
        assertEquals(0, num(target, "hp"));
        // A lethal hit must leave HP at 0 and the target in state 4.
        assertEquals(4, num(target, "state"));
    }

    /** One short of the requirement stays; reaching it levels up and keeps the rest; 99 is the cap. */
    @Test
    public void i_levelUpThreshold() throws Throwable {
        Object hero = leader();
        set(null, "experience", 0);
        int lv = num(hero, "level"), need = num(null, "expRequired");
        Class[] sig = {int.class};
        call(null, "addExperience", sig, need - 1);
        assertEquals(lv, num(hero, "level"));
        // need - 1 plus 6 is 5 past the requirement, so one level is gained and 5 experience
        // remains. For example, reaching level 3 requires 3 × 120 - 20 = 340.
        call(null, "addExperience", sig, 6);
        assertEquals(lv + 1, num(hero, "level"));
        assertEquals(5, num(null, "experience"));
        assertEquals((lv + 1) * 120 - 20, num(null, "expRequired"));
        assertEquals(num(hero, "hpMax"), num(hero, "hp"));
        // level is a byte field, so it is written as a Byte. At 99, 99999 experience must not
        // raise it.
        GameHost.setField(hero, "level", Byte.valueOf((byte) 99));
        call(null, "addExperience", sig, 99999);
        assertEquals(99, num(hero, "level"));
        GameHost.setField(hero, "level", Byte.valueOf((byte) lv));
        set(null, "experience", 0);
    }

    /** Formula.evaluate: precedence, parentheses, unary minus, truncation; a bad formula throws. */
    @Test
    public void j_formula() throws Throwable {
        GameHost.start();
        Class formula = GameHost.type("unnamed.Formula");
        // The first seven formulas pair with values. For example, "10-2-3" is 5 because
        // subtraction groups left, and "7/2" truncates to 3. The last three must throw
        // IllegalArgumentException.
        String[] formulas = {"3*120-20", "2+3*4", "(2+3)*4", "7/2", "-3+10", "10-2-3", " 8 / 2 / 2 ", "2+", "(1", "Lv*2"};
        int[] values = {340, 14, 20, 3, 7, 5, 2};
        for (int i = 0; i < formulas.length; i++) {
            try {
                Object r = call(formula, "evaluate", new Class[]{String.class}, formulas[i]);
                assertEquals(formulas[i], values[i], ((Integer) r).intValue());
            } catch (IllegalArgumentException expected) {
                assertTrue(formulas[i], i >= values.length);
            }
        }
    }

    /** Outside the map is solid (the bottom edge); a hostile unit does not block the leader. */
    @Test
    public void k_collision() throws Throwable {
        Object hero = leader(), enemy = unit(23);
        set(enemy, "statusBits", 16);
        place(hero, 600, 230);
        // After a one-second DOWN hold from y 230, a further hold must not move the hero, and y
        // must be at most 256.
        hold(DOWN, 1000);
        int y = num(hero, "y");
        hold(DOWN, 300);
        assertTrue(y <= 256 && y == num(hero, "y"));
        place(enemy, 700, 200);
        place(hero, 660, 200);
        // The leader stops at the screen's edges: the camera catches up first.
        call(null, "followSprite", new Class[]{hero.getClass(), boolean.class}, hero, true);
        hold(RIGHT, 1200);
        // Ending past x 720 means the hero walked through the enemy placed at x 700.
        assertTrue(num(hero, "x") > 720);
    }

    /** Removing a unit mid-range keeps the ones after it. */
    @Test
    public void l_removalKeepsTheOthers() throws Throwable {
        Object[] u = new Object[3];
        for (int i = 0; i < 3; i++) {
            // Three type-64 objects are spawned, activated and spread 20 px apart.
            u[i] = call(null, "spawnObject", new Class[]{int.class, int.class}, 64, 0);
            call(u[i], "activate", new Class[0]);
            place(u[i], 100 + 20 * i, 120);
        }
        Thread.sleep(300);
        Object first = u[0];
        for (int i = 1; i < 3; i++) {
            first = num(u[i], "index") < num(first, "index") ? u[i] : first;
        }
        // The one with the lowest index is set to state 64. Afterwards each active unit's index
        // must equal its position, and the other two must still have an animation.
        call(first, "setState", new Class[]{int.class, boolean.class}, 64, true);
        Thread.sleep(300);
        for (int i = 0; i < num(null, "activeCount"); i++) {
            assertEquals(i, num(unit(i), "index"));
        }
        for (int i = 0; i < 3; i++) {
            assertTrue(u[i] == first || field(u[i], "anim") != null);
        }
        // Returns to the main menu and resets mapMode to 0.
        GameHost.toMainMenu();
        set(null, "mapMode", 0);
    }
}
