/*
 * Runs the game inside MicroEmulator's headless launcher in the test JVM and gives tests a small
 * key-and-wait API. Keys go through the current MIDlet's DisplayAccess. Every wait polls a Check
 * every 20 ms. Once the check holds, the wait posts a callSerially marker and waits for it too, so
 * the event thread has finished the work that made the check true. BattleCanvas's private statics
 * and methods are reached by reflection.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the real GameMIDlet once per JVM in MicroEmulator with no window and in-memory record
 * stores, presses keys through the emulator's own key path and reads BattleCanvas's statics.
 */
class Phone {
    /**
     * Arrow, fire and soft keys use these negative codes. Digit keys are sent as their character
     * codes, such as 49 for 1 and 53 for 5.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    interface Check {
        boolean ok();
    }

    /**
     * Guarded by the synchronized start, so the emulator launches once per JVM.
     */
    private static boolean started;

    static synchronized void start() {
        if (!started) {
            launch();
            started = true;
        }
        // Runs on every call, so each test class begins on a ready title menu.
        waitFor("title menu ready", () -> state() == 102 && BattleCanvas.splashFrame == 48);
    }

    /** Starts the phone with the MIDlet; the JVM is headless through the build's test settings. */
    static void launch() {
        // Record stores live in memory, so saves end with the JVM. The system class loader means
        // the BattleCanvas the tests read is the one the game runs.
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
    }

    /** Presses and releases a key on the display that has it, even if the press ends the MIDlet. */
    static void press(int keyCode) {
        // Looked up on each press, because a relaunch brings a new MIDlet access.
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
    }

    static void hold(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
    }

    static void release(int keyCode) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
    }

    /** Presses a key, then waits until the game has handled it. */
    static void press(int keyCode, String what, Check check) {
        press(keyCode);
        waitFor(what, check);
    }

    /**
     * Waits until the check holds, then, while the game runs, until the event thread has ended that
     * key or frame.
     */
    static void waitFor(String what, Check check) {
        poll(what, check, 40000);
        // The marker is posted only while GameMIDlet is current, since after Exit there is no
        // running display to post it on.
        if (MIDletBridge.getCurrentMIDlet() == GameMIDlet.instance) {
            final boolean[] done = { false };
            // callSerially runs the marker after the events and repaints already queued, so done
            // means those are handled.
            Display.getDisplay(GameMIDlet.instance).callSerially(() -> done[0] = true);
            poll("event thread", () -> done[0], 40000);
        }
    }

    /**
     * Presses a key every few seconds until the check holds: a hit on the hero or an attack in
     * progress refuses a shot.
     */
    static void pressUntil(int keyCode, String what, Check check) {
        long end = System.currentTimeMillis() + 40000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + state() + ")");
            }
            press(keyCode);
            // A negative limit waits at most 3 seconds, then the loop presses again until the 40
            // second limit fails the test.
            poll(what, check, -3000);
        }
        waitFor(what, check);
    }

    /** Polls until the check holds; a negative limit returns quietly when it runs out. */
    private static void poll(String what, Check check, long limit) {
        long end = System.currentTimeMillis() + Math.abs(limit);
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                if (limit < 0) {
                    return;
                }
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
        return readInt("currentState");
    }

    /** Reads one of BattleCanvas's private int statics. */
    static int readInt(String field) {
        try {
            Field f = BattleCanvas.class.getDeclaredField(field);
            f.setAccessible(true);
            // Passing null reads the static field; a missing or non-int field fails the test
            // through RuntimeException.
            return f.getInt(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls one of BattleCanvas's own methods on the running canvas. */
    static Object call(String method) {
        try {
            Method m = BattleCanvas.class.getDeclaredMethod(method);
            m.setAccessible(true);
            // Calls the method on the canvas the running MIDlet holds, not on a new one.
            return m.invoke(GameMIDlet.instance.screen);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
