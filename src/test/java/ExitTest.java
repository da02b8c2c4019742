/*
 * Ends the MIDlet twice through the emulated keys and checks after each Exit that GameMIDlet is no
 * longer MIDletBridge's current MIDlet, which is all gameRuns tests. The first Exit comes straight
 * from the title menu. Phone.launch then starts the MIDlet again, and the second Exit is reached
 * through new game, the chapter text, the map and the game menu.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;

/**
 * Exit ends the MIDlet, so it runs in a JVM of its own: once from the title menu, then, after a
 * new start of the phone, from the game menu.
 */
public class ExitTest {

    private static boolean gameRuns() {
        return MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet;
    }

    @Test
    public void titleMenuAndGameMenuExitEndTheMidlet() {
        Phone.start();
        Phone.press(Phone.UP, "Exit", () -> BattleCanvas.startMenuCursor == 4);
        Phone.press(Phone.FIRE, "ended from the title menu", () -> !gameRuns());

        Phone.launch();
        Phone.waitFor("started again", () -> gameRuns());
        Phone.press(Phone.DOWN, "New game", () -> BattleCanvas.startMenuCursor == 0);
        Phone.press(Phone.FIRE, "chapter text", () -> Phone.state() == 114);
        Phone.press(Phone.FIRE, "map", () -> Phone.state() == 103);
        Phone.press(Phone.LEFT_SOFT, "game menu", () -> Phone.state() == 104);
        Phone.press(Phone.UP, "Exit", () -> Phone.readInt("gameMenuCursor") == 3);
        Phone.press(Phone.FIRE, "ended from the game menu", () -> !gameRuns());
        // The private currentState can still be read after the MIDlet ends, and it keeps the game
        // menu's 104.
        assertEquals(104, Phone.state());
    }
}
