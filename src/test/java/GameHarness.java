import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/**
 * Starts the real MIDlet inside the test JVM through MicroEmulator's Headless mode and drives it
 * with the phone's key codes. Each test class runs in a JVM of its own (surefire reuseForks=false).
 */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static synchronized void startGame() throws Exception {
        if (GameMidlet.gameCanvas != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Thread t = new Thread(() -> org.microemu.app.Headless.main(new String[] {"--rms", "memory",
                "--appclassloader", "system", "--propertiesjad", "src/main/jad/game.jad", "GameMidlet"}));
        t.setDaemon(true);
        t.start();
        waitFor("the canvas", () -> GameMidlet.gameCanvas != null && (Boolean) get("initialized"), 20000);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (c.ok()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what + " (scene " + get("currentScene") + " step "
                + get("sceneStep") + " mode " + get("gameMode") + ")");
    }

    /** Runs on the event thread, between two frames of the game loop. */
    static void onEventThread(Runnable r) throws Exception {
        final boolean[] done = {false};
        Display.getDisplay(GameMidlet.instance).callSerially(() -> {
            try {
                r.run();
            } finally {
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 5000;
            while (!done[0] && System.currentTimeMillis() < end) {
                done.wait(100);
            }
        }
    }

    /** A press held for a few frames, then released. */
    static void press(int key) throws Exception {
        onEventThread(() -> GameMidlet.gameCanvas.keyPressed(key));
        Thread.sleep(200);
        onEventThread(() -> GameMidlet.gameCanvas.keyReleased(key));
        Thread.sleep(200);
    }

    static void frames(int n) throws InterruptedException {
        Thread.sleep(70L * n);
    }

    static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(name).get(GameMidlet.gameCanvas);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(GameMidlet.gameCanvas, value);
    }

    static String string(int id) throws Exception {
        java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod("getString", int.class);
        m.setAccessible(true);
        return (String) m.invoke(null, id);
    }

    /** Calls a GameCanvas method by its name and number of arguments. */
    static Object call(String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(GameMidlet.gameCanvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** From the main menu: the career, level 1, and the game menu's entry for the game type. */
    static void careerTable(int game) throws Exception {
        press(RIGHT);
        press(FIRE);
        waitFor("the level carousel", () -> at(3, 4), 15000);
        press(FIRE);
        waitFor("the level page", () -> at(3, 9), 15000);
        press(FIRE);
        waitFor("the game menu", () -> at(3, 11), 15000);
        for (int i = 0; i < game; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static boolean at(int scene, int step) throws Exception {
        return num("currentScene") == scene && num("sceneStep") == step;
    }

    /** From the start to the main menu: the sound question answered, the title passed. */
    static void toMainMenu(boolean sound) throws Exception {
        startGame();
        waitFor("the sound question", () -> at(2, 9), 20000);
        press(sound ? SOFT_LEFT : SOFT_RIGHT);
        waitFor("the title", () -> at(2, 3), 10000);
        press(FIRE);
        waitFor("the main menu", () -> at(2, 2), 10000);
        frames(3);
    }
}
