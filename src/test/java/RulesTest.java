/*
 * Checks single rules by calling BattleCanvas, MapView and ScoreStore code directly while the game
 * idles on its title menu. The test first sets the fields for the case, calls the code by
 * reflection where it is private, and then asserts the outcome. Records go to the emulator's
 * in-memory store, shared with the running game.
 */
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on, each through the project's own code, with the game started and
 * resting on its title menu, which reads none of the fields set here.
 */
public class RulesTest {

    @BeforeClass
    public static void startGame() {
        Phone.start();
    }

    @Test
    public void scoreStoreSavesReplacesAndKeepsValuesOnMissingRecords() {
        ScoreStore store = new ScoreStore();
        store.saveScore("hero", 4321);
        // saveScore appends a record, so the count is the new record's id.
        int id = store.getRecordCount();
        store.loadScore(id);
        assertEquals("hero", store.playerName);
        assertEquals(4321, store.score);

        store.updateScore(id, "mage", 77);
        // Updating a missing id adds no record, and loading one keeps the previous values, mage
        // and 77.
        store.updateScore(id + 5, "ghost", 99);
        assertEquals(id, store.getRecordCount());
        store.loadScore(id);
        store.loadScore(id + 5);
        assertEquals("mage", store.playerName);
        assertEquals(77, store.score);

        store.saveScore("第一名无记录", 0);
        // The update of id + 5 added nothing, so this save is id + 1. It is expected to load with
        // the name unknown.
        store.loadScore(id + 1);
        assertEquals("unknown", store.playerName);
    }

    @Test
    public void mapsLoadAtTheirSizesAndTilesDecodeTwoDigits() {
        // Each row gives a map id and the width of its rows. All maps have 24 rows, and drawMap
        // must draw each one without failing.
        int[][] sizes = { { 1, 32 }, { 2, 32 }, { 3, 16 } };
        Graphics g = Image.createImage(176, 208).getGraphics();
        for (int i = 0; i < sizes.length; i++) {
            MapView map = new MapView((byte) sizes[i][0], -80, -176);
            assertEquals(24, MapView.tiles.length);
            assertEquals(sizes[i][1], MapView.tiles[23].length);
            map.drawMap(g);
        }
        new MapView((byte) 9, 0, 0);
        assertEquals(5, MapView.tiles[0][0]);
        assertEquals(47, MapView.tiles[0][1]);
    }

    @Test
    public void enemyShotsCostFiveTenOnBossStagesAndThirtyForTheSpecial() {
        // The player at 22,135 and a shot at 27,144 overlap. The hit costs 5 on stage 1 and 10 on
        // stage 32, clears projectileX and starts an explosion.
        BattleCanvas.playerX = 22;
        BattleCanvas.playerY = 135;
        BattleCanvas.enemyIds[0] = 10;
        BattleCanvas.hp = 80;
        int[] stages = { 1, 32 };
        int[] costs = { 5, 10 };
        for (int i = 0; i < 2; i++) {
            BattleCanvas.stageIndex = stages[i];
            BattleCanvas.enemyType = 1;
            BattleCanvas.explosionActive = false;
            BattleCanvas.projectileX[0] = 27;
            BattleCanvas.projectileY[0] = 144;
            int before = BattleCanvas.hp;
            Phone.call("checkCollisions");
            assertEquals(before - costs[i], BattleCanvas.hp);
            assertEquals(0, BattleCanvas.projectileX[0]);
            assertTrue(BattleCanvas.explosionActive);
        }

        // Enemy type 2's shot at 30,20 still costs 30, taking 80 - 5 - 10 = 65 down to 35, and its
        // projectileX is kept.
        BattleCanvas.enemyType = 2;
        BattleCanvas.explosionActive = false;
        BattleCanvas.projectileX[0] = 30;
        BattleCanvas.projectileY[0] = 20;
        Phone.call("checkCollisions");
        assertEquals(35, BattleCanvas.hp);
        assertEquals(30, BattleCanvas.projectileX[0]);

        // A 5-point hit on 3 hp clamps to 0 and sets defeat. The fields are then cleared, so no
        // battle state lingers.
        BattleCanvas.hp = 3;
        BattleCanvas.stageIndex = 1;
        BattleCanvas.enemyType = 1;
        BattleCanvas.explosionActive = false;
        BattleCanvas.projectileY[0] = 144;
        Phone.call("checkCollisions");
        assertEquals(0, BattleCanvas.hp);
        assertTrue(BattleCanvas.defeatState);
        BattleCanvas.defeatState = false;
        BattleCanvas.enemyIds[0] = 0;
        BattleCanvas.projectileX[0] = 0;
    }

    @Test
    public void chargeBarAddsStarsUpToTheSkillLevelAndNoFurther() throws Exception {
        Method drawChargeBar = BattleCanvas.class.getDeclaredMethod("drawChargeBar", new Class[] { Graphics.class });
        drawChargeBar.setAccessible(true);
        Graphics g = Image.createImage(176, 208).getGraphics();
        BattleCanvas.skillLevel = 2;
        BattleCanvas.starCount = 0;
        BattleCanvas.chargeFrame = 0;
        BattleCanvas.chargeActive = true;
        // One call is one frame. With skill level 2 the first star is there by frame 25, and
        // charging stops at two stars with chargeFrame at 24.
        for (int frame = 1; frame <= 100; frame++) {
            drawChargeBar.invoke(GameMIDlet.instance.screen, new Object[] { g });
            if (frame == 25) {
                assertEquals(1, BattleCanvas.starCount);
            }
        }
        assertEquals(2, BattleCanvas.starCount);
        assertFalse(BattleCanvas.chargeActive);
        assertEquals(24, BattleCanvas.chargeFrame);
    }

    @Test
    public void stageSettingsLevelUpOnTheirStagesOnly() {
        // Each case starts from level 4, max hp 140 and hp 33. Level stages set the level, set max
        // hp and fill hp; stage 8 gives 3, 120 and 120. Stage 9 goes back to level 1 and 80, and
        // stage 5 changes nothing, so hp stays 33.
        int[][] cases = { // stage, level, max hp, with level 4, 140 and hp 33 before
                { 3, 2, 100 }, { 8, 3, 120 }, { 30, 4, 140 }, { 32, 5, 160 }, { 9, 1, 80 }, { 5, 4, 140 } };
        for (int i = 0; i < cases.length; i++) {
            BattleCanvas.stageIndex = cases[i][0];
            BattleCanvas.skillLevel = 4;
            BattleCanvas.maxHp = 140;
            BattleCanvas.hp = 33;
            Phone.call("applyStageSettings");
            assertEquals("level after stage " + cases[i][0], cases[i][1], BattleCanvas.skillLevel);
            assertEquals("max hp after stage " + cases[i][0], cases[i][2], BattleCanvas.maxHp);
            assertEquals("hp after stage " + cases[i][0], cases[i][0] == 5 ? 33 : cases[i][2], BattleCanvas.hp);
        }
    }

    @Test
    public void continuePicksTheHeroChapterAndMapOfTheSavedStage() {
        int[][] cases = { // stage, hero, chapter and map
                { 5, 1, 1 }, { 12, 2, 1 }, { 20, 3, 1 }, { 30, 1, 2 }, { 40, 2, 2 }, { 50, 3, 2 }, { 56, 1, 3 } };
        ScoreStore store = new ScoreStore();
        // Records 2 to 4 stay fixed, and record 1 is 7000 + stage, which packs hp 70. 64160 gives
        // targetX 64, -144160 gives the view -144,-160, and level 3 gives max hp 120. Map id
        // equals the chapter.
        store.updateScore(2, "", 64160);
        store.updateScore(3, "", -144160);
        store.updateScore(4, "", 3);
        for (int i = 0; i < cases.length; i++) {
            store.updateScore(1, "", 7000 + cases[i][0]);
            Phone.call("loadSavedGame");
            assertEquals("stage " + cases[i][0], cases[i][0], BattleCanvas.stageIndex);
            assertEquals("hero of stage " + cases[i][0], cases[i][1], BattleCanvas.playerClass);
            assertEquals("chapter of stage " + cases[i][0], cases[i][2], BattleCanvas.chapter);
            assertEquals("map of stage " + cases[i][0], cases[i][2], MapView.mapId);
        }
        assertEquals(70, BattleCanvas.hp);
        assertEquals(120, BattleCanvas.maxHp);
        assertEquals(-144, MapView.offsetX);
        assertEquals(-160, MapView.offsetY);
        assertEquals(64, BattleCanvas.targetX);
    }
}
