import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Starts the real MainMidlet inside MicroEmulator without a window and lets a test press keys as
 * a player would and read the game's own state. Each test class runs in a JVM of its own, so each
 * one starts from the MIDlet's launch.
 */
public class GameHarness {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final long TIMEOUT = 60000L;

    public interface Condition {
        boolean holds() throws Exception;
    }

    private static boolean started;

    public static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "MainMidlet"});
        }
        waitFor("the game loop", new Condition() {
            public boolean holds() {
                return GameCanvas.instance != null && GameController.frameCount > 0;
            }
        });
    }

    /** Polls the condition until it holds; fails after TIMEOUT. */
    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Waits until the game's top-level state is the one given. */
    public static void waitForState(final int state) throws Exception {
        waitFor("menuState " + state, new Condition() {
            public boolean holds() {
                return GameController.menuState == state;
            }
        });
    }

    /** Lets the given number of game frames pass (frameCount changes that many times). */
    public static void frames(int count) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        int last = GameController.frameCount;
        while (count > 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for frames");
            }
            Thread.sleep(5);
            if (GameController.frameCount != last) {
                last = GameController.frameCount;
                count--;
            }
        }
    }

    /** Taps a key: pressed and released; the canvas latches it until a frame reads it. */
    public static void press(int keyCode) throws Exception {
        GameCanvas.instance.keyPressed(keyCode);
        GameCanvas.instance.keyReleased(keyCode);
        waitFor("the key to be read", new Condition() {
            public boolean holds() {
                return GameCanvas.keysHeld == 0;
            }
        });
        frames(2);
    }

    /** Holds a key down for the given number of frames. */
    public static void hold(int keyCode, int count) throws Exception {
        GameCanvas.instance.keyPressed(keyCode);
        frames(count);
        GameCanvas.instance.keyReleased(keyCode);
        frames(2);
    }

    /** Reads a field, private or not, of a class or object. */
    public static Object get(Object target, String name) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    public static int getInt(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }
}
