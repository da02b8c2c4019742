import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the real GameMIDlet once per JVM in MicroEmulator with no window and in-memory record
 * stores, presses keys through the emulator's own key path and reads BattleCanvas's statics.
 */
class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Check {
        boolean ok();
    }

    private static boolean started;

    static synchronized void start() {
        if (!started) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
            started = true;
        }
        waitFor("title menu ready", () -> state() == 102 && BattleCanvas.splashFrame == 48);
    }

    static void press(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Presses a key, then waits until the game has handled it. */
    static void press(int keyCode, String what, Check check) {
        press(keyCode);
        waitFor(what, check);
    }

    static void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 40000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + state() + ")");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static int state() {
        return ((Integer) read("currentState")).intValue();
    }

    static Object read(String field) {
        try {
            Field f = BattleCanvas.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls one of BattleCanvas's own methods on the running canvas. */
    static Object call(String method) {
        try {
            Method m = BattleCanvas.class.getDeclaredMethod(method);
            m.setAccessible(true);
            return m.invoke(GameMIDlet.instance.screen);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
