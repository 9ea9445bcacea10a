/*
 * Launches MainMidlet headless in MicroEmulator and lets tests act only as a player would, by key
 * press and release on GameCanvas, while reading the game's fields by reflection. Every wait polls
 * a Condition until it holds or TIMEOUT passes. Frames are counted through
 * GameController.frameCount, and keys are synchronised with the canvas's latch through
 * keysHeldPrev. The higher helpers build on these in order: launch, start, toCoverMenu and newGame
 * take the game to a known state. From there, press, steps, talkToChoice, fireUntil and playOut
 * drive it.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;

/**
 * Starts the real MainMidlet inside MicroEmulator without a window and lets a test press keys as
 * a player would and read the game's own state. Each test class runs in a JVM of its own, so each
 * one starts from the MIDlet's launch.
 */
public class GameHarness {

    /**
     * Key codes as GameCanvas receives them in keyPressed.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * One minute per wait, so a game stuck in an unexpected state fails the test instead of
     * hanging it.
     */
    public static final long TIMEOUT = 60000L;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Guarded by the synchronized launch, so two callers still start the MIDlet only once.
     */
    private static boolean started;

    /** Launches MainMidlet once and returns at once, while its logo may still be playing. */
    public static synchronized void launch() throws Exception {
        if (!started) {
            started = true;
            // Record stores are kept in memory, so each JVM starts with no saved data; the MIDlet
            // loads through the system class loader.
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "MainMidlet"});
        }
    }

    /** Launches MainMidlet once and waits until its game loop has run a frame. */
    public static void start() throws Exception {
        launch();
        waitFor("the game loop", new Condition() {
            // Both the canvas and one frame of the loop must exist before any key can be sent.
            public boolean holds() {
                return GameCanvas.instance != null && GameController.frameCount > 0;
            }
        });
    }

    /** Polls the condition until it holds; fails after TIMEOUT. */
    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        // The condition is tested before the deadline, so one that holds at the last moment still
        // passes.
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
        // Changes of frameCount are counted, not its increments; a jump of several frames between
        // polls counts as one, so at least count frames pass.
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

    /**
     * Taps a key as a player does: held until a frame has latched it as pressed, then released.
     * A key released before a frame latched it could be cleared unseen.
     */
    public static void press(int keyCode) throws Exception {
        final int mask = latch(keyCode);
        waitFor("the key to be read", new Condition() {
            public boolean holds() {
                // The canvas clears a key from keysHeld once it has read it; two more frames then
                // let the game act on it.
                return (GameCanvas.keysHeld & mask) == 0;
            }
        });
        frames(2);
    }

    /**
     * Holds a key until a frame has latched it, then releases it and returns at once, without
     * waiting for frames: for a key that starts a cut-scene playing inside one frame.
     */
    public static int latch(int keyCode) throws Exception {
        Method flag = GameCanvas.class.getDeclaredMethod("mapKeyToFlag", new Class[]{int.class});
        flag.setAccessible(true);
        // Uses the canvas's own private mapping, so the mask is the same bit the canvas sets.
        final int mask = ((Integer) flag.invoke(null, new Object[]{new Integer(keyCode)})).intValue();
        // A frame must first see the key up: the last tap of a fight can leave it in keysHeldPrev,
        // and this tap would then pass the wait below unseen.
        waitFor("the key to be up", new Condition() {
            public boolean holds() throws Exception {
                return (getInt(GameCanvas.class, "keysHeldPrev") & mask) == 0;
            }
        });
        // Pressed only once the key is known to be up, so the latch below cannot be met by a press
        // left over from before.
        GameCanvas.instance.keyPressed(keyCode);
        // Once a frame's latch has seen the key held, it is in keysHeldPrev.
        waitFor("the key to be latched", new Condition() {
            public boolean holds() throws Exception {
                return (getInt(GameCanvas.class, "keysHeldPrev") & mask) != 0;
            }
        });
        GameCanvas.instance.keyReleased(keyCode);
        return mask;
    }

    /** Holds a key down for the given number of frames. */
    public static void hold(int keyCode, int count) throws Exception {
        // A held key is seen on every frame of the hold, as for repeated movement.
        GameCanvas.instance.keyPressed(keyCode);
        frames(count);
        GameCanvas.instance.keyReleased(keyCode);
        frames(2);
    }

    /**
     * From the launch to the cover menu: answers the music prompt (action key for music, right
     * soft key without), waits through the loading to the title and taps past the cover. Call it
     * once, first thing after the launch.
     */
    public static void toCoverMenu(boolean music) throws Exception {
        start();
        // State 14 is the music prompt and state 13 the title; titleState 0 marks the cover menu.
        waitForState(14);
        press(music ? FIRE : SOFT_RIGHT);
        waitForState(13);
        press(FIRE);
        waitFor("the cover menu", new Condition() {
            public boolean holds() throws Exception {
                return getInt(GameController.class, "titleState") == 0;
            }
        });
    }

    /** From the launch, New game (cover menu entry 0, music off); waits for map loading or the map. */
    public static void newGame() throws Exception {
        toCoverMenu(false);
        // The cover menu's cursor starts on New game, so FIRE alone picks it.
        press(FIRE);
        waitFor("map loading", new Condition() {
            public boolean holds() {
                return GameController.menuState == 2 || GameController.menuState == 3;
            }
        });
    }

    /** Waits until the team stands on the given map in state 3. */
    public static void onMap(final int map) throws Exception {
        waitFor("map " + map, new Condition() {
            public boolean holds() {
                return MapActors.mapId == map && GameController.menuState == 3;
            }
        });
    }

    /**
     * Takes that many steps: each time holds a direction key until the leader's step has started,
     * or over two frames where a wall only turns it, then waits until it stands on a cell again.
     * A step takes four frames, two with 御剑飞行, so each hold starts one step.
     */
    public static void steps(int key, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            // Two frames is the longest wait for a step to start; where a wall only turns the
            // leader, the wait ends there and no step is counted.
            final int end = GameController.frameCount + 2;
            GameCanvas.instance.keyPressed(key);
            waitFor("the step to start", new Condition() {
                public boolean holds() {
                    return walking() || GameController.frameCount >= end;
                }
            });
            // Released as soon as the step starts, so only one step begins for each hold.
            GameCanvas.instance.keyReleased(key);
            waitFor("the step", new Condition() {
                public boolean holds() {
                    return !walking();
                }
            });
        }
    }

    static boolean walking() {
        // The leader is between cells while either velocity is not zero.
        return GameData.player.velocityX != 0 || GameData.player.velocityY != 0;
    }

    static boolean choosing() {
        // State 9 with subState 7 is a script's yes/no choice.
        return GameController.menuState == 9 && GameController.subState == 7;
    }

    /** Talks to the actor faced and pages on to its (next) yes/no choice. */
    public static void talkToChoice() throws Exception {
        press(FIRE);
        waitForState(9);
        fireUntil("a choice", new Condition() {
            public boolean holds() {
                return choosing();
            }
        });
    }

    /** Starts a fight with the stage's foes, as a random encounter does, and returns it once it runs. */
    public static Battle encounter(int stage) throws Exception {
        // These fields ask the game loop to start a fight with the stage's foes; -1 means no actor
        // on the map began it.
        GameController.instance.stageIndex = stage;
        GameData.encounterActor = -1;
        GameData.battlePending = true;
        waitFor("a fight", new Condition() {
            public boolean holds() {
                return Battle.current != null;
            }
        });
        return Battle.current;
    }

    /** Attacks the first target on every hero's turn until the game has left the fight. */
    public static void playOut() throws Exception {
        waitFor("the fight's end", new Condition() {
            public boolean holds() throws Exception {
                Battle battle = Battle.current;
                if (battle != null) {
                    int phase = getInt(battle, "phase");
                    // Presses are made inside the poll, and each waits until it is read, so each
                    // poll takes one action. Away from the attack command, UP moves the cursor
                    // toward it; otherwise FIRE confirms the command, target or end screen.
                    if (phase == Battle.COMMAND && ((ItemPanel[]) get(battle, "panels"))[3].cursor[0] != Battle.ATTACK) {
                        press(UP);
                    } else if (phase == Battle.COMMAND || phase == Battle.TARGET || phase == Battle.END) {
                        press(FIRE);
                    }
                }
                return Battle.current == null;
            }
        });
    }

    /**
     * Pages script dialogs on with the action key until the condition holds; anything else (tips,
     * fades, moves) is left to end by itself, so that no key press falls on a choice.
     */
    public static void fireUntil(String what, final Condition condition) throws Exception {
        waitFor(what, new Condition() {
            public boolean holds() throws Exception {
                // Tested before pressing, so no FIRE falls on the state the caller waits for, such
                // as a choice.
                if (!condition.holds() && GameController.menuState == 9 && GameController.subState == 4) {
                    press(FIRE);
                }
                return condition.holds();
            }
        });
    }

    /** Reads a field, private or not, of a class or object. */
    public static Object get(Object target, String name) throws Exception {
        // A Class argument reads a static field; any other object reads that instance's field.
        Class c = target instanceof Class ? (Class) target : target.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // getDeclaredField sees only the class's own fields, so the search goes up the
                // superclasses and rethrows when none has the name.
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    public static int getInt(Object target, String name) throws Exception {
        // Casting to Number reads byte, short and int fields alike.
        return ((Number) get(target, name)).intValue();
    }
}
