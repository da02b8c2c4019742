import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * One short test a job, each through the real GameMIDlet driven by the phone's keys. Each test
 * starts and ends on the title menu.
 */
public class GameTest {

    @BeforeClass
    public static void startGame() {
        Phone.start();
    }

    @Test
    public void startReachesTitleMenuThatTakesKeys() {
        int before = BattleCanvas.stageMenuIndex;
        Phone.press(Phone.DOWN, "cursor down", () -> BattleCanvas.stageMenuIndex == (before + 1) % 5);
        Phone.press(Phone.UP, "cursor back", () -> BattleCanvas.stageMenuIndex == before);
        assertEquals(102, Phone.state());
    }
}
