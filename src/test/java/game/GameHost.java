package game;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Stack;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet game.Main once per test JVM in MicroEmulator's windowless host, as the phone
 * loads it: the game's classes come from the host's MIDlet class loader, so the tests reach them
 * by reflection through that loader.
 */
public final class GameHost {
    private static ClassLoader loader;

    public static synchronized void start() throws Exception {
        if (loader != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[]{"--rms", "memory", "game.Main"});
        long end = System.currentTimeMillis() + 20000;
        MIDlet midlet;
        while ((midlet = MIDletBridge.getCurrentMIDlet()) == null || declaredField(midlet.getClass(), "canvas").get(null) == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("game.Main did not start");
            }
            Thread.sleep(20);
        }
        loader = midlet.getClass().getClassLoader();
    }

    public static Class type(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    private static Field declaredField(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of unnamed.GameCanvas (or of the class named before a dot). */
    public static Object get(String name) throws Exception {
        int dot = name.lastIndexOf('.');
        Class c = type(dot < 0 ? "unnamed.GameCanvas" : "unnamed." + name.substring(0, dot));
        return declaredField(c, name.substring(dot + 1)).get(null);
    }

    public static void set(String name, Object value) throws Exception {
        int dot = name.lastIndexOf('.');
        Class c = type(dot < 0 ? "unnamed.GameCanvas" : "unnamed." + name.substring(0, dot));
        declaredField(c, name.substring(dot + 1)).set(null, value);
    }

    public static Object canvas() throws Exception {
        return declaredField(type("game.Main"), "canvas").get(null);
    }

    public static int state() throws Exception {
        return ((Integer) get("state")).intValue();
    }

    /** Presses and releases one key the way the phone reports it to the canvas. */
    public static void key(int code) throws Exception {
        hold(code, 120);
    }

    /** Holds one key down for millis, then releases it. */
    public static void hold(int code, long millis) throws Exception {
        Object canvas = canvas();
        Method pressed = type("javax.microedition.lcdui.Canvas").getDeclaredMethod("keyPressed", new Class[]{int.class});
        Method released = type("javax.microedition.lcdui.Canvas").getDeclaredMethod("keyReleased", new Class[]{int.class});
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(canvas, new Object[]{Integer.valueOf(code)});
        Thread.sleep(millis);
        released.invoke(canvas, new Object[]{Integer.valueOf(code)});
        Thread.sleep(120);
    }

    /** An instance field of o, declared in its class or a superclass (Unit, Sprite). */
    public static Object field(Object o, String name) throws Exception {
        return instanceField(o.getClass(), name).get(o);
    }

    public static void setField(Object o, String name, Object value) throws Exception {
        instanceField(o.getClass(), name).set(o, value);
    }

    private static Field instanceField(Class c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                return declaredField(c, name);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * A method of target's class or a superclass (static in GameCanvas when target is null, in
     * the class when it is a Class), through a method handle: Method.invoke fails after ~15 calls
     * here.
     */
    public static Object call(Object target, String name, Class[] types, Object... args) throws Throwable {
        Class c = target == null ? type("unnamed.GameCanvas") : target instanceof Class ? (Class) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                MethodHandle h = MethodHandles.lookup().unreflect(m);
                return (Modifier.isStatic(m.getModifiers()) ? h : h.bindTo(target)).invokeWithArguments(args);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A number field of o, or of GameCanvas when o is null; a boolean counts as 0 or 1. */
    public static int num(Object o, String name) throws Exception {
        Object v = o == null ? get(name) : field(o, name);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    public static Object leader() throws Exception {
        return get("Unit.leader");
    }

    public static Object unit(int index) throws Exception {
        return ((Object[]) get("allSprites"))[index];
    }

    public static void place(Object u, int x, int y) throws Exception {
        setField(u, "x", Integer.valueOf(x));
        setField(u, "y", Integer.valueOf(y));
    }

    public static Stack stack() throws Exception {
        return (Stack) get("actionStack");
    }

    public static String message() throws Exception {
        return (String) get("messageText");
    }

    public static boolean waitFor(int wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != wanted) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Reloads chapter c in mapMode 2 (as chapter 0's exit does) and pages its opening script. */
    public static void load(int chapter) throws Throwable {
        set("chapter", Integer.valueOf(chapter));
        set("mapMode", Integer.valueOf(2));
        set("spawnX", Integer.valueOf(-1));
        set("spawnY", Integer.valueOf(-1));
        Object old = leader();
        call(canvas(), "setState", new Class[]{int.class, int.class, Object[].class}, 10, 7, null);
        for (int i = 0; i < 200 && (leader() == old || state() != 10 || (Boolean) get("loading")); i++) {
            Thread.sleep(50);
        }
        for (int i = 0; i < 60 && ((num(leader(), "statusBits") & 8) != 0 || (Boolean) get("dialogOpen")); i++) {
            key(53);
        }
    }

    /**
     * From wherever the game stands after start, or from play (state 10): declines sound, or
     * takes the pause menu's 返回主菜单 (back to main menu) and 确定, then opens the main menu.
     */
    public static void toMainMenu() throws Exception {
        start();
        if (state() == 4) {
            return;
        }
        if (state() == 10) {
            key(-7);
            for (int i = 0; i < 4; i++) {
                key(56);
            }
            key(53);
            key(53);
        } else {
            if (!waitFor(2, 20000)) {
                throw new IllegalStateException("no sound prompt, state " + state());
            }
            key(-7);
        }
        if (!waitFor(50, 20000)) {
            throw new IllegalStateException("no title, state " + state());
        }
        long end = System.currentTimeMillis() + 20000;
        while (state() != 4 && System.currentTimeMillis() < end) {
            key(53);
        }
    }
}
