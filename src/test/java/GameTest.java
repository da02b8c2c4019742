/*
 * Plays the game as a user would. Each test presses keys through Phone, waits on BattleCanvas's
 * statics and currentState codes, and sometimes sets those statics directly to reach a case
 * quickly, such as a nearly beaten enemy, a later stage or low hp. The helpers build on each
 * other: chooseOnTitle steps the title cursor, newGame goes through the chapter text to the map,
 * and action works the action menu. moveToBattle and winBattle take a battle from start to end,
 * and quitToTitle leaves through the game menu. The game starts once for the class, and
 * backOnTitleMenu makes every test end where the next one begins.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * One short test a job, each through the real GameMIDlet driven by the phone's keys. Each test
 * starts and ends on the title menu.
 */
public class GameTest {

    /**
     * Phone.start launches the emulator only on its first call in the JVM, but every call waits
     * for the title menu to be ready.
     */
    @BeforeClass
    public static void startGame() {
        Phone.start();
    }

    @After
    public void backOnTitleMenu() {
        // Waits instead of navigating, so each test must bring the game back to the title menu
        // (state 102, gameView off) by itself; a test that does not fails here after the 40 second
        // limit.
        Phone.waitFor("title menu", () -> Phone.state() == 102 && !BattleCanvas.gameView);
    }

    /** Moves the title menu's cursor to item and chooses it with fire. */
    private static void chooseOnTitle(int item) {
        // Steps the cursor down one item per press, wrapping from 4 to 0, until it reaches item.
        // From 3 to 1 it goes 3, 4, 0, 1 in three presses. item must be 0 to 4, or the loop never
        // ends.
        while (BattleCanvas.startMenuCursor != item) {
            int next = (BattleCanvas.startMenuCursor + 1) % 5;
            Phone.press(Phone.DOWN, "title cursor", () -> BattleCanvas.startMenuCursor == next);
        }
        // No check here: each caller waits for the screen its item leads to.
        Phone.press(Phone.FIRE);
    }

    private static void newGame() {
        chooseOnTitle(0);
        Phone.waitFor("chapter text", () -> Phone.state() == 114);
        Phone.press(Phone.FIRE, "map", () -> Phone.state() == 103 && BattleCanvas.gameView);
    }

    /** Opens the action menu and chooses item with fire. */
    private static void action(int item) {
        // Waits for menuAnim to reach 4, which the tests take as fully open. The cursor then wraps
        // over four items: Move 0, Status 1, Map 2 and Save 3, as the tests use them.
        Phone.press(Phone.FIRE, "action menu open", () -> BattleCanvas.menuAnim == 4);
        while (BattleCanvas.actionCursor != item) {
            int next = (BattleCanvas.actionCursor + 1) % 4;
            Phone.press(Phone.DOWN, "action cursor", () -> BattleCanvas.actionCursor == next);
        }
        // The menu closing shows that the item was taken. Callers wait for effects that take
        // frames, such as Move's walk.
        Phone.press(Phone.FIRE, "action menu closed", () -> !BattleCanvas.menuOpen);
    }

    private static void moveToBattle() {
        action(0);
        // Move first raises stageIndex by one, walks the marker there and then starts that stage's
        // battle. The wait ends once inBattle holds and the battle timer has passed 41.
        Phone.waitFor("battle live", () -> BattleCanvas.inBattle && BattleCanvas.timer > 41);
    }

    /** Leaves a beaten enemy in the middle row, shoots it, and waits for the map again. */
    private static void winBattle() {
        // Writes the enemy arrays directly. Row 1 gets enemy 10 with 5 of 100 hp, and rows 0 and 2
        // are emptied with id 0 and hp 0, so one 5-point shot is expected to win.
        BattleCanvas.enemyMaxHp[1] = 100;
        BattleCanvas.enemyHp[1] = 5;
        BattleCanvas.enemyIds[1] = 10;
        BattleCanvas.enemyIds[0] = 0;
        BattleCanvas.enemyIds[2] = 0;
        BattleCanvas.enemyHp[0] = 0;
        BattleCanvas.enemyHp[2] = 0;
        // 49 is the 1 key, which shoots. pressUntil repeats it every 3 seconds because a shot can
        // be refused.
        Phone.pressUntil(49, "won", () -> BattleCanvas.battleWon);
        Phone.waitFor("back from the battle", () -> !BattleCanvas.inBattle && !BattleCanvas.battleWon);
    }

    /** Moves on from stageBefore and wins that battle. */
    private static void winNextStage(int stageBefore) {
        // Setting stageIndex to stageBefore makes the next Move go to stageBefore + 1, so
        // winNextStage(7) fights and wins stage 8.
        BattleCanvas.stageIndex = stageBefore;
        moveToBattle();
        winBattle();
    }

    private static void gameMenuItem(int item) {
        // Same stepping as chooseOnTitle, over the game menu's four items: Continue 0, Help 1,
        // title 2 and Exit 3. The cursor is read by reflection, and item must be 0 to 3.
        while (Phone.readInt("gameMenuCursor") != item) {
            int next = (Phone.readInt("gameMenuCursor") + 1) % 4;
            Phone.press(Phone.DOWN, "game menu cursor", () -> Phone.readInt("gameMenuCursor") == next);
        }
        Phone.press(Phone.FIRE);
    }

    private static void quitToTitle() {
        Phone.press(Phone.LEFT_SOFT, "game menu", () -> Phone.state() == 104);
        gameMenuItem(2);
    }

    @Test
    public void startReachesTitleMenuThatTakesKeys() {
        // Starts from whatever cursor the title menu shows, which need not be 0. DOWN and UP must
        // return to it, wrapping past 4 if needed.
        int before = BattleCanvas.startMenuCursor;
        Phone.press(Phone.DOWN, "cursor down", () -> BattleCanvas.startMenuCursor == (before + 1) % 5);
        Phone.press(Phone.UP, "cursor back", () -> BattleCanvas.startMenuCursor == before);
        assertEquals(102, Phone.state());
    }

    @Test
    public void titleMenuWrapsAndChoosesWithFiveAndLeftSoftKey() {
        // Walks the cursor up to 0 without wrapping, so the next UP tests the wrap from New game
        // to Exit.
        while (BattleCanvas.startMenuCursor != 0) {
            int previous = BattleCanvas.startMenuCursor - 1;
            Phone.press(Phone.UP, "cursor up", () -> BattleCanvas.startMenuCursor == previous);
        }
        Phone.press(Phone.UP, "wrap to Exit", () -> BattleCanvas.startMenuCursor == 4);
        Phone.press(Phone.DOWN, "wrap to New game", () -> BattleCanvas.startMenuCursor == 0);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN, "Help", () -> BattleCanvas.startMenuCursor == 2);
        // 53 is the 5 key, which chooses like FIRE; on Help (2) it opens state 105. LEFT_SOFT
        // chooses too, and RIGHT_SOFT leads back.
        Phone.press(53, "help by 5", () -> Phone.state() == 105);
        Phone.press(Phone.RIGHT_SOFT, "title", () -> Phone.state() == 102);
        Phone.press(Phone.LEFT_SOFT, "help by left soft key", () -> Phone.state() == 105);
        Phone.press(Phone.RIGHT_SOFT, "title", () -> Phone.state() == 102);
    }

    @Test
    public void newGameScrollsChapterTextThenShowsSwordsmanOnMap() {
        chooseOnTitle(0);
        Phone.waitFor("chapter text", () -> Phone.state() == 114);
        // The chapter text opens at the top with arrowHintMode 3. The checks expect 1 in the
        // middle and 2 at the last position, 3, where the extra DOWN presses change nothing.
        assertEquals(1, BattleCanvas.chapter);
        assertEquals(3, BattleCanvas.arrowHintMode);
        Phone.press(Phone.DOWN, "middle", () -> BattleCanvas.chapterScroll == 1 && BattleCanvas.arrowHintMode == 1);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP, "one back from the end", () -> BattleCanvas.chapterScroll == 2);
        Phone.press(Phone.DOWN, "end", () -> BattleCanvas.chapterScroll == 3 && BattleCanvas.arrowHintMode == 2);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP, "top", () -> BattleCanvas.chapterScroll == 0 && BattleCanvas.arrowHintMode == 3);
        Phone.press(Phone.FIRE, "map", () -> Phone.state() == 103 && BattleCanvas.gameView);
        // A new game starts at stage 0 with the marker at 48,192, hero class 1 and map 1.
        Phone.waitFor("marker at the start", () -> BattleCanvas.targetX == 48 && BattleCanvas.targetY == 192);
        assertEquals(0, BattleCanvas.stageIndex);
        assertEquals(1, BattleCanvas.playerClass);
        assertEquals(1, MapView.mapId);
        quitToTitle();
    }

    @Test
    public void actionMenuSlidesInWrapsAndCloses() {
        newGame();
        Phone.press(53, "open", () -> BattleCanvas.menuAnim == 4);
        assertEquals(0, BattleCanvas.actionCursor);
        Phone.press(Phone.UP, "wrap to Save", () -> BattleCanvas.actionCursor == 3);
        Phone.press(Phone.DOWN, "wrap to Move", () -> BattleCanvas.actionCursor == 0);
        // RIGHT_SOFT closes the action menu without acting: the stage stays 0 and nothing is
        // paused, although the same key pauses a battle.
        Phone.press(Phone.RIGHT_SOFT, "closed", () -> !BattleCanvas.menuOpen && BattleCanvas.menuAnim == 0);
        assertEquals(0, BattleCanvas.stageIndex);
        assertFalse(BattleCanvas.paused);
        quitToTitle();
    }

    @Test
    public void moveWalksTheNextPathIntoThatStagesBattle() {
        newGame();
        action(0);
        // Move raises stageIndex to 1 first, then walks the marker from 48 to 80 on the same row,
        // and only then starts the battle.
        Phone.waitFor("next stage", () -> BattleCanvas.stageIndex == 1);
        Phone.waitFor("walk ends", () -> BattleCanvas.targetX == 80 && BattleCanvas.targetY == 192);
        Phone.waitFor("battle live", () -> BattleCanvas.inBattle && BattleCanvas.timer > 41);
        // Stage 1's battle puts enemy 4 with 60 max hp in row 0, leaves row 1 empty and gives row
        // 2 an enemy with 80 max hp. The hero starts on lane 7.
        assertEquals(4, BattleCanvas.enemyIds[0]);
        assertEquals(0, BattleCanvas.enemyIds[1]);
        assertEquals(60, BattleCanvas.enemyMaxHp[0]);
        assertEquals(80, BattleCanvas.enemyMaxHp[2]);
        assertEquals(7, BattleCanvas.laneIndex);
        quitToTitle();
    }

    @Test
    public void battleMovesShootsCastsAndTakesEnemyShots() {
        newGame();
        moveToBattle();
        // Only some presses carry a check, and each check gives the lane expected after all the
        // presses since the previous one: LEFT, LEFT, UP from 7 must end on 0.
        Phone.press(Phone.LEFT, "left", () -> BattleCanvas.laneIndex == 6);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP, "up from the left column", () -> BattleCanvas.laneIndex == 0);
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT, "right from the top row", () -> BattleCanvas.laneIndex == 1);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN, "down from the third column", () -> BattleCanvas.laneIndex == 8);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        // UP from 8 is expected to leave the lane at 8; after LEFT, UP must reach 1 in the top
        // row.
        Phone.press(Phone.UP, "up from the bottom row", () -> BattleCanvas.laneIndex == 8);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP, "top row", () -> BattleCanvas.laneIndex == 1);

        // The enemy in the top row stays there while the hero is in it.
        BattleCanvas.enemyIds[0] = 4;
        // A shot costs 5 and the skill 10 more, so the asserts expect enemyHp - 5 and then enemyHp
        // - 15.
        int enemyHp = BattleCanvas.enemyHp[0];
        Phone.pressUntil(49, "shot lands", () -> BattleCanvas.enemyHp[0] < enemyHp);
        assertEquals(enemyHp - 5, BattleCanvas.enemyHp[0]);

        // A full star with the charge stopped is what 51, the 3 key, needs. The skill is expected
        // to set attackType 1.
        Phone.waitFor("a star", () -> BattleCanvas.starCount == 1 && !BattleCanvas.chargeActive);
        Phone.pressUntil(51, "skill lands", () -> BattleCanvas.enemyHp[0] < enemyHp - 5);
        assertEquals(1, BattleCanvas.attackType);
        assertEquals(enemyHp - 15, BattleCanvas.enemyHp[0]);

        // In the top row the row-0 enemy's shots reach the hero, costing 5 on this stage.
        int hp = BattleCanvas.hp;
        Phone.waitFor("enemy shot lands", () -> BattleCanvas.hp < hp);
        assertEquals(hp - 5, BattleCanvas.hp);
        quitToTitle();
    }

    @Test
    public void wonBattleLevelsUpAndTheNextMoveGoesOn() {
        newGame();
        // With stageIndex 2, Move goes to stage 3, which raises the level. The win is expected to
        // bring level 2 and a full 100 of 100 hp.
        BattleCanvas.stageIndex = 2;
        moveToBattle();
        assertEquals(3, BattleCanvas.stageIndex);
        winBattle();
        assertEquals(103, Phone.state());
        assertEquals(2, BattleCanvas.skillLevel);
        assertEquals(100, BattleCanvas.maxHp);
        assertEquals(100, BattleCanvas.hp);
        // The next Move is made only after endAnim is back to 0, and it must lead on to stage 4's
        // battle.
        Phone.waitFor("end of the win", () -> BattleCanvas.endAnim == 0);
        action(0);
        Phone.waitFor("next battle", () -> BattleCanvas.stageIndex == 4 && BattleCanvas.inBattle);
        quitToTitle();
    }

    @Test
    public void lostBattleEndsTheGameOnTheTitleMenu() {
        newGame();
        moveToBattle();
        Phone.press(Phone.UP, "top row", () -> BattleCanvas.laneIndex == 1);
        // With 5 hp left, one 5-point shot in the top row brings hp to 0 and defeat.
        BattleCanvas.hp = 5;
        Phone.waitFor("defeat", () -> BattleCanvas.defeatState);
        assertEquals(0, BattleCanvas.hp);
        // Defeat returns to the title menu by itself and clears inBattle and defeatState, so no
        // quitToTitle follows.
        Phone.waitFor("title menu", () -> Phone.state() == 102 && !BattleCanvas.gameView);
        assertFalse(BattleCanvas.inBattle);
        assertFalse(BattleCanvas.defeatState);
    }

    @Test
    public void routeEndsHandOverToTheNextHeroChapterAndEnding() {
        newGame();
        // Winning stage 8 ends the first hero's route, and play goes on at stage 9 with hero class
        // 2 at level 1 and 80 hp.
        winNextStage(7);
        Phone.waitFor("next hero", () -> Phone.state() == 103 && BattleCanvas.stageIndex == 9);
        assertEquals(2, BattleCanvas.playerClass);
        assertEquals(1, BattleCanvas.skillLevel);
        assertEquals(80, BattleCanvas.hp);

        // Winning stage 26 shows chapter 2's text (state 114), and FIRE leads to map 2 at stage 27
        // with hero class 1.
        winNextStage(25);
        Phone.waitFor("chapter 2 text", () -> Phone.state() == 114 && BattleCanvas.chapter == 2);
        Phone.press(Phone.FIRE, "chapter 2 map", () -> Phone.state() == 103);
        assertEquals(27, BattleCanvas.stageIndex);
        assertEquals(1, BattleCanvas.playerClass);
        assertEquals(2, MapView.mapId);

        winNextStage(58);
        // After stage 59 the ending text shows as chapter 4, and FIRE is expected to leave the
        // game on the title menu.
        Phone.waitFor("ending text", () -> Phone.state() == 114 && BattleCanvas.chapter == 4);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void statusSlidesInAndOut() {
        newGame();
        Phone.press(Phone.FIRE, "action menu open", () -> BattleCanvas.menuAnim == 4);
        Phone.press(Phone.DOWN, "Status", () -> BattleCanvas.actionCursor == 1);
        // LEFT_SOFT chooses Status like FIRE. State 111 slides in until statusAnim is 11, and
        // statusAnim is back to 0 after leaving.
        Phone.press(Phone.LEFT_SOFT, "status", () -> Phone.state() == 111);
        Phone.waitFor("slid in", () -> BattleCanvas.statusAnim == 11);
        Phone.press(Phone.RIGHT_SOFT, "slid out", () -> Phone.state() == 103);
        assertEquals(0, BattleCanvas.statusAnim);
        quitToTitle();
    }

    @Test
    public void mapScrollsWhileHeldWithinItsEdgesAndRestoresTheView() {
        newGame();
        action(2);
        Phone.waitFor("map", () -> Phone.state() == 112);
        // On the map screen (112) a held RIGHT keeps scrolling, with moveDirection 4 until release
        // sets it to 0.
        Phone.hold(Phone.RIGHT);
        Phone.waitFor("scrolled right", () -> MapView.offsetX <= -8);
        Phone.release(Phone.RIGHT);
        Phone.waitFor("stopped", () -> BattleCanvas.moveDirection == 0);
        // -334 is two pixels short of the right edge, -336, where scrolling stops although the key
        // is still held.
        MapView.offsetX = -334;
        Phone.hold(Phone.RIGHT);
        Phone.waitFor("held at the right edge", () -> MapView.offsetX == -336 && BattleCanvas.moveDirection == 4);
        Phone.release(Phone.RIGHT);
        Phone.press(Phone.RIGHT_SOFT, "back", () -> Phone.state() == 103);
        // Leaving the map restores 0,-176, the view of the game's start.
        assertEquals(0, MapView.offsetX);
        assertEquals(-176, MapView.offsetY);
        quitToTitle();
    }

    @Test
    public void saveWritesRecordsOneToFour() {
        newGame();
        Phone.waitFor("marker at the start", () -> BattleCanvas.targetX == 48);
        action(3);
        // The expected numbers show the packing. 8000 is hp 80 * 100 + stage 0, and 48192 is x 48
        // * 1000 + y 192. -176 is offsetX 0 * 1000 + offsetY -176, and record 4 holds skill level
        // 1.
        ScoreStore store = new ScoreStore();
        store.loadScore(1);
        assertEquals(8000, store.score);
        store.loadScore(2);
        assertEquals(48192, store.score);
        store.loadScore(3);
        assertEquals(-176, store.score);
        store.loadScore(4);
        assertEquals(1, store.score);
        quitToTitle();
    }

    @Test
    public void continueResumesTheSavedGameOrShowsNoData() {
        ScoreStore store = new ScoreStore();
        // Same packing for Continue. 5012 is hp 50 at stage 12, 96080 is the marker at 96,80, and
        // -288000 is the view at -288,0. 2 is skill level 2, which brings max hp 100.
        store.updateScore(1, "", 5012);
        store.updateScore(2, "", 96080);
        store.updateScore(3, "", -288000);
        store.updateScore(4, "", 2);
        chooseOnTitle(1);
        Phone.waitFor("map", () -> Phone.state() == 103 && BattleCanvas.gameView);
        assertEquals(12, BattleCanvas.stageIndex);
        assertEquals(50, BattleCanvas.hp);
        assertEquals(100, BattleCanvas.maxHp);
        assertEquals(2, BattleCanvas.skillLevel);
        assertEquals(2, BattleCanvas.playerClass);
        assertEquals(96, BattleCanvas.targetX);
        assertEquals(80, BattleCanvas.targetY);
        assertEquals(-288, MapView.offsetX);
        quitToTitle();

        // Record 1 of 12 packs hp 0 with stage 12, and Continue must then show the no-data screen,
        // state 150.
        store.updateScore(1, "", 12);
        chooseOnTitle(1);
        Phone.waitFor("no data", () -> Phone.state() == 150);
        Phone.press(Phone.RIGHT_SOFT, "title", () -> Phone.state() == 102);
    }

    @Test
    public void helpPagesScrollAndGoBackWhereTheyCameFrom() {
        chooseOnTitle(2);
        Phone.waitFor("help", () -> Phone.state() == 105);
        Phone.press(Phone.FIRE, "story", () -> Phone.state() == 115);
        Phone.press(Phone.DOWN, "story scrolls", () -> BattleCanvas.storyScroll == 1 && BattleCanvas.arrowHintMode == 1);
        // Leaving the story page resets storyScroll to 0.
        Phone.press(Phone.RIGHT_SOFT, "help", () -> Phone.state() == 105 && BattleCanvas.storyScroll == 0);
        Phone.press(Phone.DOWN, "how to play", () -> BattleCanvas.pageCursor == 1);
        Phone.press(Phone.FIRE, "how to play", () -> Phone.state() == 116);
        Phone.press(Phone.DOWN, "play scrolls", () -> BattleCanvas.playScroll == 1);
        Phone.press(Phone.RIGHT_SOFT, "help", () -> Phone.state() == 105);
        Phone.press(Phone.DOWN, "keys", () -> BattleCanvas.pageCursor == 2);
        Phone.press(Phone.FIRE, "keys", () -> Phone.state() == 117);
        // Twelve presses go past the end: keyScroll must stop at 11, with arrowHintMode 2.
        for (int i = 0; i < 12; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.waitFor("end of the keys", () -> BattleCanvas.keyScroll == 11 && BattleCanvas.arrowHintMode == 2);
        Phone.press(Phone.RIGHT_SOFT, "help", () -> Phone.state() == 105);
        // pageCursor wraps over four pages: UP from 2 reaches 1, then 0, then 3, which opens state
        // 118.
        Phone.press(Phone.UP, "service", () -> BattleCanvas.pageCursor == 1);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP, "service", () -> BattleCanvas.pageCursor == 3);
        Phone.press(Phone.FIRE, "service", () -> Phone.state() == 118);
        Phone.press(Phone.RIGHT_SOFT, "help", () -> Phone.state() == 105);
        // Leaving help for the title menu resets pageCursor to 0.
        Phone.press(Phone.RIGHT_SOFT, "title", () -> Phone.state() == 102 && BattleCanvas.pageCursor == 0);
    }

    @Test
    public void aboutShowsAndGoesBack() {
        chooseOnTitle(3);
        Phone.waitFor("about", () -> Phone.state() == 107);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT, "title", () -> Phone.state() == 102);
    }

    @Test
    public void gameMenuContinuesShowsHelpAndReturnsToTitle() {
        newGame();
        Phone.press(Phone.LEFT_SOFT, "game menu", () -> Phone.state() == 104 && !BattleCanvas.gameView);
        Phone.press(Phone.UP, "wrap to Exit", () -> Phone.readInt("gameMenuCursor") == 3);
        Phone.press(Phone.DOWN, "wrap to Continue", () -> Phone.readInt("gameMenuCursor") == 0);
        Phone.press(Phone.FIRE, "map again", () -> Phone.state() == 103 && BattleCanvas.gameView);
        Phone.press(Phone.LEFT_SOFT, "game menu", () -> Phone.state() == 104);
        gameMenuItem(1);
        Phone.waitFor("help", () -> Phone.state() == 105);
        // Help opened from the game menu leads back to the game menu (104), not to the title menu.
        Phone.press(Phone.RIGHT_SOFT, "back to the game menu", () -> Phone.state() == 104);
        gameMenuItem(2);
    }

    @Test
    public void pauseStopsTheBattleAndHidingThePhonePauses() throws InterruptedException {
        newGame();
        moveToBattle();
        // While paused, the 1 key's shot and LEFT_SOFT's game menu must both be ignored.
        Phone.press(Phone.RIGHT_SOFT, "paused", () -> BattleCanvas.paused);
        int timer = BattleCanvas.timer;
        Phone.press(49);
        Phone.press(Phone.LEFT_SOFT);
        // A few frames' time, to see that nothing moves.
        Thread.sleep(500);
        // The timer must not have moved during the half second.
        assertEquals(timer, BattleCanvas.timer);
        assertFalse(BattleCanvas.attacking);
        assertEquals(103, Phone.state());
        Phone.press(Phone.RIGHT_SOFT, "battle goes on", () -> BattleCanvas.timer > timer);

        Display display = Display.getDisplay(GameMIDlet.instance);
        // Making another Displayable current hides the canvas, and that alone must pause the game.
        display.setCurrent(new Form("call"));
        Phone.waitFor("paused when hidden", () -> BattleCanvas.paused);
        // The canvas comes back still paused, until RIGHT_SOFT resumes it.
        GameMIDlet.instance.startScreen();
        Phone.waitFor("shown again", () -> display.getCurrent() == GameMIDlet.instance.screen);
        Phone.press(Phone.RIGHT_SOFT, "resumed", () -> !BattleCanvas.paused);
        quitToTitle();
    }
}
