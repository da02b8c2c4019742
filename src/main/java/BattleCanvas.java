/*
 * Runs a whole handheld game on one full-screen canvas. A background thread asks for a repaint
 * every 100 ms, and paint sends each frame to one of three places: drawStateScreen for the logos,
 * splash and menus, drawGame for the map, status panel, map browser, chapter transitions and
 * battles, or a pause screen. Which one is chosen depends on gameView and paused. Key events
 * mostly change shared static fields such as currentState, cursors and flags, and the next paint
 * reads them and advances frame counters. Drawing code therefore also carries game logic, and the
 * order of calls inside a frame matters. Progress is written to and read back from ScoreStore
 * records 1 to 4.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable so the constructor can hand this canvas to gameThread, whose run loop sets
 * the frame rate. Every other entry point is a platform callback: paint, keyPressed, keyReleased
 * and hideNotify.
 */
public class BattleCanvas extends FullCanvas implements Runnable {
    /**
     * Fixed screen size used by every fill and clip. Its centre (88, 104) is the anchor point for
     * the logos, the splash art and most centred text.
     */
    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 208;
    /**
     * Values of currentState, which paint, keyPressed and keyReleased switch on, so each code must
     * stay distinct. Once gameView is true, drawGame draws STATE_GAME, STATE_STATUS, STATE_MAP,
     * STATE_TRANSITION and STATE_NEW_GAME. While gameView is false, drawStateScreen draws the
     * rest.
     */
    public static final int STATE_LOGO_MM = 99;
    public static final int STATE_LOGO_STUDIO = 100;
    public static final int STATE_SPLASH = 101;
    public static final int STATE_START_MENU = 102;
    public static final int STATE_GAME = 103;
    public static final int STATE_GAME_MENU = 104;
    public static final int STATE_HELP_MENU = 105;
    public static final int STATE_SOUND_MENU = 106;
    public static final int STATE_INFO = 107;
    public static final int STATE_STATUS = 111;
    public static final int STATE_MAP = 112;
    public static final int STATE_TRANSITION = 113;
    public static final int STATE_NEW_GAME = 114;
    public static final int STATE_STORY = 115;
    public static final int STATE_PLAY_HELP = 116;
    public static final int STATE_KEY_HELP = 117;
    public static final int STATE_SERVICE = 118;
    public static final int STATE_NO_DATA = 150;
    /**
     * Negative codes the device reports to keyPressed for the navigation pad and soft keys. The
     * digit keys are matched through the KEY_NUM constants inherited from Canvas.
     */
    private static final int KEY_UP = -1;
    private static final int KEY_DOWN = -2;
    private static final int KEY_LEFT = -3;
    private static final int KEY_RIGHT = -4;
    private static final int KEY_FIRE = -5;
    private static final int KEY_LEFT_SOFT = -6;
    private static final int KEY_RIGHT_SOFT = -7;
    /**
     * Starts on the first logo. drawStateScreen then steps through the second logo and the splash
     * on its own, and keyPressed can skip each logo.
     */
    private static int currentState = STATE_LOGO_MM;
    private MIDlet midlet;
    /**
     * Map of the current chapter, rebuilt by startNewGame, startChapter and loadSavedGame. Its
     * static offsetX and offsetY are also moved directly by drawStageMap, drawTransition and the
     * map browser.
     */
    static MapView mapView = null;
    private static boolean repaintEnabled = true;
    /**
     * Labels of the in-game menu, selected by gameMenuCursor 0 to 3 and drawn 20 pixels apart.
     */
    private static String[] gameMenuItems = { "继续游戏", "帮助", "返回主菜单", "退出游戏" };
    static boolean fromStartMenu = false;
    /**
     * Frames spent on the current logo. Each logo stays for 20 frames, about two seconds at the
     * 100 ms repaint period, and the counter then resets to 0 for the next one.
     */
    static int stateFrame = 0;
    private Image logoImage = null;
    private Image studioLogoImage;
    private Image splashImage;
    /**
     * Lazy image cache with one slot per entry of imageNames. loadImage fills a slot on first use,
     * and several methods set slots back to null to release memory between scenes, so any slot may
     * be null until loadImage is called.
     */
    private Image[] images = new Image[45];
    /**
     * The position in this list is the image id used across the class: loadImage(id) reads
     * /images/<name>.png. Reordering the names changes which picture every id draws.
     */
    static String[] imageNames = { "allman", "ground", "panel", "shadow", "swordman2", "phenix", "soldier", "menuframe",
            "arrowhead", "stateup", "statehead", "redpoint", "swordlight", "addblood", "superfire", "magician", "magic",
            "snowstorm", "arrowman", "windarrow", "whitelight", "whiteball", "cyclone", "ghost", "stateleft",
            "stateright", "deathshead", "ghosthead", "stone", "stonearrow", "wind", "dragon", "icequeen", "lightpole",
            "bigboss", "dice", "enemyghost", "manghost", "word", "whichselect", "about", "setting", "help", "waring",
            "arrow" };
    /**
     * Written only by the confirm key of the sound menu.
     */
    static boolean soundOn = true;
    /**
     * Cleared the first time the splash screen is drawn.
     */
    static boolean splashPending = true;
    static boolean tutorialSeen = true;
    static boolean stageReady = false;
    /**
     * True from the moment a stage's walk on the map ends until the win or loss sequence finishes.
     * It switches key handling from menu navigation to lane movement and attacks.
     */
    static boolean inBattle = false;
    /**
     * Whether the four-item action menu is wanted open. drawActionMenu slides the menu in or out
     * one step per frame according to this flag.
     */
    static boolean menuOpen = false;
    /**
     * Basic attack in progress. Key 1 sets it; drawPlayer clears it after five frames when the
     * shot is launched, or when the player is hit.
     */
    static boolean attacking = false;
    /**
     * Skill cast in progress. Key 3 sets it; drawPlayer clears it when the cast animation ends or
     * when the player is hit.
     */
    static boolean skillCasting = false;
    /**
     * While true, drawChargeBar keeps filling the charge bar and adding charges. It turns false
     * once the charge count reaches skillLevel and is set again when a skill is cast or a stage
     * starts.
     */
    static boolean chargeActive = true;
    /**
     * One flag per player shot: slots 0 and 1 are basic shots and slot 2 is the skill shot. A set
     * flag means that shot has already dealt its damage, so it cannot hit again until a new shot
     * is launched into the slot.
     */
    static boolean[] hitFlags = { false, false, false };
    /**
     * One flag per enemy slot; while set, the enemy shows its hurt frame, for five animation ticks
     * after taking damage.
     */
    static boolean[] hurtFlags = { false, false, false };
    /**
     * One flag per enemy slot; while set, the enemy plays its attack animation and launches a
     * projectile when the animation ends.
     */
    static boolean[] spawnFlags = { false, false, false };
    /**
     * The player was hit. drawPlayer plays a six-frame hit pose and cancels attacks, and
     * checkCollisions ignores further hits until the flag clears.
     */
    static boolean explosionActive = false;
    /**
     * All enemies are down. drawGame calls drawWinEffect every frame until that method clears this
     * flag on its final frame.
     */
    static boolean battleWon = false;
    /**
     * Status panel wanted open. drawStatusPanel slides the panel in while this is true; once the
     * right soft key clears it, the panel slides back out and the game returns to STATE_GAME.
     */
    static boolean statusOpen = false;
    /**
     * Set by the Move action and consumed once by advanceStage on the next map frame.
     */
    static boolean advanceRequested = false;
    /**
     * One flag per enemy slot; while set, a death animation plays at deathXs/deathYs.
     */
    static boolean[] deathFlags = { false, false, false };
    /**
     * Player hp reached 0. drawLoseEffect runs until it returns to the start menu and clears this.
     */
    static boolean defeatState = false;
    /**
     * Stops the action menu from reopening between choosing Move and the start of the next battle,
     * so Move cannot be chosen again while the marker walks.
     */
    static boolean canOpenMenu = true;
    /**
     * Frame counter of the current battle, advanced by drawBattle. Frames 0 to 26 are the wipe, 27
     * is setup, 28 to 38 slide the arena in, 39 to 41 are settled, and from 42 on enemies attack
     * and the player may move. It returns to 0 after each battle.
     */
    static int timer = 0;
    /**
     * Step 1 to 5 of the strip wipe that opens the map view. drawWinEffect sets it to 45 so that
     * this wipe draws nothing after a battle.
     */
    static int introStep = 0;
    /**
     * Frames into the current charge, 0 to 24. Twice its value is the charge bar width in pixels.
     */
    static int chargeFrame = 0;
    /**
     * Slide position of the action menu, from 0 (hidden) to 4 (fully shown). The menu accepts a
     * choice only at 4.
     */
    static int menuAnim = 0;
    /**
     * Progress along the current stage's row in stageData. A value of 1 starts a walk, each map
     * frame adds one, and the battle begins when it equals the row length. A value of 0 means no
     * walk, and the marker sits on the row's last point.
     */
    static int pathStep = 0;
    /**
     * Frame counter shared by the win sequence and the loss sequence; only one of them runs at a
     * time.
     */
    static int endAnim = 0;
    /**
     * Frames into the player's current attack or skill animation. Lane moves are refused while it
     * is non-zero.
     */
    static int attackFrame = 0;
    static int statusAnim = 0;
    static int transitionStep = 0;
    /**
     * Frames into the player's hit pose, up to 6.
     */
    static int explodeFrame = 0;
    static int[] deathFrames = { 0, 0, 0 };
    static int dragonFrame = 0;
    static int splashFrame = 0;
    static int chapterScroll = 0;
    /**
     * Text array currently shown on the chapter screen, chosen from chapter by drawChapterText.
     * keyPressed reads its length to limit scrolling.
     */
    static String[] currentLines = null;
    /**
     * Highlighted row of the help menu, 0 to 3, matching helpTitles.
     */
    static int pageCursor = 0;
    static int storyScroll = 0;
    static int playScroll = 0;
    static int keyScroll = 0;
    static int lastKey = 0;
    static int soundCursor = 0;
    static int startMenuCursor = 0;
    /**
     * Attack variant of the boss on stages 32, 42, 50 and 59, picked before each boss attack: 2
     * with a one-in-eight chance, otherwise 1. Variant 2 changes the projectile's speed and art,
     * and checkCollisions tests it on x distance alone.
     */
    static int enemyType = 0;
    /**
     * Highlighted action, 0 to 3, indexing actionNames: move, status, map and save.
     */
    static int actionCursor = 0;
    static int chapter = 1;
    static int skillLevel = 1;
    /**
     * Index of the current stage, 0 to 59, into stageData and stageBarWidths. Stages 0, 9, 18, 27,
     * 36, 45 and 54 are starting points with empty rows and no battle.
     */
    static int stageIndex = 0;
    /**
     * Raised together with skillLevel by applyStageSettings, from 80 at level 1 up to 160 at level
     * 5. When a save is loaded it is computed as 60 + 20 * skillLevel.
     */
    static int maxHp = 80;
    static int hp = 80;
    static int savedOffsetX = 0;
    static int savedOffsetY = 0;
    /**
     * Player cell, 0 to 17, indexing laneX/laneY. The 18 cells form three rows of six (0–5, 6–11,
     * 12–17). keyPressed keeps the player in the first three columns of a row, and cell 7 is the
     * middle of those nine cells.
     */
    static int laneIndex = 7;
    static int playerX = 0;
    static int playerY = 0;
    /**
     * Screen position, in pixels, where drawStageMap and drawTransition draw the hero marker on
     * the map.
     */
    static int targetX = 0;
    static int targetY = 0;
    /**
     * Player position captured at the moment of death; drawLoseEffect plays its animation there.
     */
    static int deathX = 0;
    static int deathY = 0;
    /**
     * Which chapter-end stage drawTransition is handling: 1 to 7 for stages 8, 17, 26, 35, 44, 53
     * and 59.
     */
    static int chapterMarker = 0;
    /**
     * Shape of the battle wipe, 0 to 2, chosen at random when Move is confirmed and read by
     * drawIntroAnimation.
     */
    static int transitionStyle = 0;
    /**
     * Cell of each of the three enemy slots as an index into laneX/laneY, or 0 for an empty or
     * defeated slot. Enemies stand in columns 3 to 5, so the values in use are 3–5, 9–11 and
     * 15–17.
     */
    static int[] enemyIds = { 0, 0, 0 };
    /**
     * Current and starting hp for each enemy slot. An empty slot has both at 0, which lets the win
     * test in applyDamage treat it as defeated.
     */
    static int[] enemyHp = { 0, 0, 0 };
    static int[] enemyMaxHp = { 0, 0, 0 };
    /**
     * Scroll direction of the map browser: 0 none, 1 up, 2 down, 3 left, 4 right. It is set while
     * a key is held and cleared on release.
     */
    static int moveDirection = 0;
    static int bonusTimer = 0;
    /**
     * Width in pixels of the blue bar at x 100 on the battle panel, read from stageBarWidths.
     */
    static int expBarWidth = 0;
    /**
     * Screen position of each slot's death animation, copied from the enemy's cell before its id
     * is cleared.
     */
    static int[] deathXs = { 0, 0, 0 };
    static int[] deathYs = { 0, 0, 0 };
    /**
     * One enemy projectile per slot. An x of 0 means nothing is in flight, so a launch sets x to a
     * non-zero value and leaving the screen resets it to 0.
     */
    static int[] projectileX = { 0, 0, 0 };
    static int[] projectileY = { 0, 0, 0 };
    // Path waypoints per stage, encoded as x * 1000 + y; a leading 0 moves the marker, a leading 1 scrolls the map.
    static int[][] stageData = { new int[0], { 0, 64192, 80192 }, { 0, 80180, 96180, 96164, 112164 },
            { 0, 112148, 112132, 112116 }, { 1, -144, -128, -102, -96, -80 },
            { 0, 96116, 80116, 64116, 48116, 48100 }, { 0, 48084, 48068, 48052, 48036, 48020 },
            { 1, -16080, -16064, -32064, -48064, -64064 }, { 1, -80064, -80048, -80032, -80016, -80000 }, new int[0],
            { 0, 160080 }, { 0, 144080, 128080, 112080, 96080 }, { 1, -320000, -304000, -288000 },
            { 1, -288016, -288032, -288048, -288064 }, { 1, -272064, -256064, -240064, -240080, -224080 },
            { 1, -208080, -192080, -192064, -192048 }, { 1, -192032, -192016, -192000 },
            { 0, 96064, 96048, 80048, 64048, 48048, 32048, 32032 }, new int[0], { 0, 112176, 96176, 80176, 64176 },
            { 1, -320160, -304160, -288160, -272160, -256160, -256144 },
            { 1, -256128, -256112, -256096, -256080 },
            { 1, -240080, -224080, -208080, -192080, -176080, -160080, -144080 },
            { 1, -144064, -144048, -144032, -144016, -144000 }, { 0, 64160, 48160, 48144 },
            { 0, 48128, 48112, 64112, 64096 }, { 0, 64080, 48080, 48064, 32064, 32048, 32032 }, new int[0],
            { 0, 80180, 80176, 80160, 80144 }, { 1, -144144, -160144, -176144, -192144 },
            { 1, -192128, -192112, -192096, -192080 }, { 1, -192064, -192048, -192032 },
            { 1, -192016, -208016, -224016, -240016, -256016, -272016, -288016, -304016, -304032, -304048, -304064,
                    -304080, -304096 },
            { 1, -304080, -304064, -304048, -304032, -304016, -288016, -272016, -256016, -240016, -208016, -192016,
                    -192000, -176000 },
            { 0, 64144, 48144, 48128 }, { 0, 48112, 48096, 48080, 48064, 48048 }, new int[0],
            { 1, -128164, -128148, -112148, -96148 }, { 1, -80148, -64148, -48148 }, { 1, -32148, -16148, -148 },
            { 0, 48204, 32204, 32188, 32172, 32156, 32140 }, { 1, -132, -116, -100, -84, -68, -52, -36, -20, 0 },
            { 0, 32128, 32112, 32096, 32080, 32064 }, { 0, 32048, 32032, 32016, 48016, 64016, 80016, 96016 },
            { 1, -16000, -32000, -48000, -64000, -80000, -96000 }, new int[0],
            { 1, -160160, -160148, -176148, -192148, -208148, -224148, -240148 },
            { 1, -256148, -272148, -288148, -304148, -320148, -336148 },
            { 0, 112204, 128204, 144204, 144188, 144172, 144156 },
            { 1, -336132, -336116, -336100, -336084, -336068, -336052, -336036, -336020, -336000 },
            { 0, 144144, 144128, 144112, 144096 }, { 0, 144080, 144064, 144048, 144032, 128032, 112032, 96032 },
            { 1, -320000, -304000, -288000, -272000, -256000, -240000 }, { 0, 80032, 80016, 64016, 48016, 32016, 16016 },
            new int[0], { 0, 80180, 80176, 80160, 80144 }, { 1, -32144, -32128, -32112, -32096, -32080 },
            { 1, -32064, -32048, -32032, -32016, -32000 }, { 0, 80128, 80112, 80096, 80080 }, { 0, 80064, 80048, 80032 } };
    /**
     * Width of the blue panel bar for each of the 60 stages. A battle first shows the entry of the
     * stage before it, and the win sequence switches to the stage's own entry when the win text
     * appears.
     */
    static int[] stageBarWidths = { 0, 12, 24, 0, 8, 16, 23, 30, 0, 0, 12, 24, 0, 8, 16, 23, 30, 0, 0, 12, 24, 0, 8, 16, 23, 30, 0, 0, 12, 24, 0, 12, 37, 37, 37, 37, 0, 9, 18, 27, 0, 12, 37, 37, 37, 0, 12, 24, 0, 12, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37 };
    /**
     * Skill in use, 1 to 5, copied from the charge count when key 3 is pressed. Skill 2 heals; the
     * others launch the skill shot in arrowX[2], and applyDamage chooses its damage from this
     * value.
     */
    static int attackType = 0;
    /**
     * Charges collected, from 0 up to skillLevel. Key 3 spends all of them at once.
     */
    static int starCount = 0;
    /**
     * Hero in play: 1, 2 or 3. As playerClass - 1 it indexes classNames, elementNames and the
     * blocks of five in skillNames. It also selects sprite sheets and sprite columns, such as 16 *
     * (playerClass - 1) on the marker sheet.
     */
    static int playerClass = 1;
    /**
     * The x at which a hero 1 skill-5 shot was launched; drawProjectiles times the shot's growth
     * stages from this value.
     */
    static int arrowStartX;
    /**
     * Player shots: slots 0 and 1 are basic shots and slot 2 is the skill shot. An x of 0 marks a
     * free slot, and a shot is freed when it reaches x 168 or hits.
     */
    static int[] arrowX = { 0, 0, 0 };
    static int[] arrowY = { 0, 0, 0 };
    /**
     * The x of each of the 18 cells. Columns 0–2 are the player's side and 3–5 the enemies', and
     * the pattern repeats every six entries, once per row.
     */
    static final int[] laneX = { -7, 22, 54, 88, 120, 152, -7, 22, 54, 88, 120, 152, -7, 22, 54, 88, 120, 152 };
    /**
     * The y of each cell: the top row is at 110, the middle row at 135 or 140 and the bottom row
     * at 165 or 170. In the two lower rows the enemy columns sit 5 pixels lower.
     */
    static final int[] laneY = { 110, 110, 110, 110, 110, 110, 135, 135, 135, 140, 140, 140, 165, 165, 165, 170, 170, 170 };
    /**
     * Titles of the four help pages, selected by pageCursor. Entries 0 to 2 also head the
     * scrolling pages.
     */
    public static final String[] helpTitles = { "游戏简介", "游戏玩法", "按键信息", "客服信息" };
    /**
     * Eight lines shown both on the about screen and on the fourth help page.
     */
    public static final String[] infoLines = { "星河无线代理发行", "发行商网站：", "http://mbox.publisher.example", "客服电话：000-00000000", "客服email：", "support@publisher.example", "ACME版权所有", "www.developer.example" };
    static final String bloodText = "血";
    static final String pauseText = "-暂停-";
    static final String winText = "战斗胜利！";
    static final String loseText = "战斗失败！";
    static final String gameOverText = "游戏结束！";
    static final String levelUpText = "等级提升！";
    /**
     * Fifteen skill names, five per hero in playerClass order. drawStatusPanel lists the first
     * skillLevel names of the hero's five.
     */
    static final String[] skillNames = { "剑气", "圣光术", "双斩", "暴炎", "炎龙突", "冰刺", "圣光术", "冰魄", "冰锥", "暴风雪", "风箭", "圣光术", "风魂", "风之奥义", "龙卷风" };
    static final String[] classNames = { "剑士", "魔法师", "弓箭手" };
    static final String[] elementNames = { "属性火", "属性冰", "属性风" };
    /**
     * Indexed by chapter - 1; entry 3 heads the ending text, which is shown as chapter 4.
     */
    static final String[] chapterTitles = { "第一章: 出发", "第二章：光之神器", "第三章：决战", "通关！" };
    static final String[] actionNames = { "移动", "状态", "地图", "保存" };
    /**
     * Scroll hint mode drawn by drawArrowHint: 3 at the first line, 2 on the last page, 1 in
     * between. The screens that lead into each scrolling page set it back to 3.
     */
    static int arrowHintMode = 3;
    /**
     * Scrolling text pages. Each view draws six lines starting at its scroll index, so every array
     * needs at least six lines, and the scroll keys stop at length - 6.
     */
    static final String[] storyLines = { "      故事讲的是哈因库斯特大", "陆上北部的暗黑皇帝为完成自", "己控制全大陆的野心，侵占了", "大陆上几乎所有的城镇和村庄，", "并且派三个部下封印了自己害", "怕的光之神器。整个大陆几乎", "陷入一片黑暗，三位少年的出", "现给大陆上的人们带来了一线", "希望，怀着对敌人的仇恨和对", "胜利的渴望，三位主角各自踏", "上了出发的道路。主角有三个，", "分别从三条不同的路前进中途", "遇到一起。然后各自分别去取", "得光之神器。接着一起到达光", "女神神殿取三种武器的神力合", "成光辉末裔并打造出光之末裔", "剑（唯一能击败暗黑皇帝的武", "器），戴上它，剑士踏上暗黑", "神殿,与暗黑皇帝决战..." };
    static final String[] playLines = { "      玩家要利用上下左右在己", "方９格范围内躲避敌人的攻击", "并给与敌人打击，积累到一定", "的经验主角会升级，得到相应", "的魔法技能，游戏中利用魔法", "技能能很好的给自己帮助和给", "敌人以打击。地图画面中５键", "呼出菜单：移动，状态，地图，", "保存。选择移动：当前控制的", "一个主角向下一个敌人处前进，", "发生战斗。选择状态：出现当", "前主角人物状态（头像，体力，", "职业，等级，属性，当前掌握", "的魔法技能）。选择地图：玩", "家可以上下左右控制屏幕浏览", "本关地图全景。选择保存：玩", "家保存当前游戏记录。在战斗", "场景中数字１键和中间键控制", "普通攻击，３键为魔法技能攻", "击键，只有等到相应魔法灯", "（右上角）亮起，才可以使用", "相当等级的魔法技能。", "      主角有三个，分别从三条", "不同的路前进中途遇到一起。", "然后各自分别去取得光之神器。", "接着一起到达光女神神殿取三", "种武器的神力合成光辉末裔并", "打造出光之末裔剑（唯一能击", "败暗黑皇帝的武器），戴上它，", "剑士踏上暗黑神殿，与暗黑皇", "帝暗黑皇帝决战。" };
    static final String[] keyLines = { "左软键：", "    确定/菜单", "右软键：", "    返回/暂停", "导航键：", "    控制上下左右移动", "确定键：", "    确定", "    呼出/确认游戏指令菜单", "数字键１：", "    普通攻击", "数字键３：", "    魔法技能攻击", "数字键５：", "    呼出/确认游戏指令菜单", "数字键2,8,4,6：", "    控制上下左右移动" };
    static final String[] chapter1Lines = { "      为梦想成为天下第一剑士", "而努力的剑士，为完成光之女", "神嘱咐的魔法修行的魔法师，", "还有为报灭族之仇誓死要杀掉", "冰女皇的弓箭手，三位少年怀", "着各自的目标和神对他们的指", "引踏上通往北方要塞的道路，", "一路上满布敌人的埋伏，只有", "战胜他们才能到达胜利的彼岸。" };
    static final String[] chapter2Lines = { "      三位少年遇到了一起，他", "们从要塞死囚口中得知了暗黑", "魔王的卑劣行为，并且知道了", "只有击败炎龙，风精灵，冰女", "皇得到光之神器后去光女神神", "殿打造出光之末裔才能与暗黑", "皇帝抗衡。于是三人在短暂的", "相聚后又各自出发了。" };
    static final String[] chapter3Lines = { "      三人拿到光之神器，汇合", "到了光女神神殿，在神的引导", "下他们成功的得到了光之末裔，", "弓箭手杀死了冰女皇完成了报", "灭族之恨的誓言，魔法师顺利", "完成了魔法的修行得到了女神", "的认可，剑士挑起了粉碎暗黑", "皇帝阴谋的重任，在和另两位", "少年告别之后带上光之末裔进", "入了暗黑皇帝最终的暗黑城堡，", "一场壮烈的战斗就要开始了。" };
    static final String[] endingLines = { "      暗黑皇帝的倒下，哈因库", "斯特大陆和平的重新出现，但", "是黑暗的势力不会一直这样沉", "默下去的，当恶势力再次到来", "的时候，一定也会出现新的英", "雄去拔出那把光辉末裔与敌人", "进行战斗!" };
    /**
     * Highlighted in-game menu entry, 0 to 3, wrapping in both directions.
     */
    private static int gameMenuCursor = 0;
    /**
     * Where the sound menu returns: 1 for the start menu, any other value for the in-game menu.
     */
    private static int returnState = 2;
    /**
     * Image for the scroll hint, loaded by drawArrowHint separately from images, so the cache
     * clears leave it in place.
     */
    static Image arrowImage = null;
    /**
     * Selects the paint path: false for drawStateScreen, true for drawGame.
     */
    static boolean gameView = false;
    /**
     * While set, paint shows the pause screen instead of the game, so no game counters advance,
     * and keyPressed ignores most game keys.
     */
    static boolean paused = false;
    static Thread gameThread;
    /**
     * Save slots. Record 1 holds hp * 100 + stageIndex, record 2 the marker position, record 3 the
     * map offset and record 4 the skill level, each packed into one int score.
     */
    static ScoreStore scoreStore = new ScoreStore();
    /**
     * Shared source for the wipe styles, the enemy lane shifts and the boss attack variants.
     */
    static Random random = new Random();
    static int frameDelay = 20;
    /**
     * Animation counter shared by the hurt and attack sequences of all enemy slots; it counts up
     * to 5.
     */
    static int animTick;

    /**
     * Creates the save slots on first run, loads the startup art and starts the repaint thread.
     * The MIDlet reference is kept for the exit entries of the two menus.
     */
    public BattleCanvas(GameMIDlet midlet) {
        // When the store is empty, four placeholder records with an empty name and score 0 are
        // written. The save and continue code later updates and reads records 1 to 4, and a score
        // of 0 in record 1 reads as no saved game.
        if (scoreStore.getRecordCount() < 1) {
            scoreStore.saveScore("", 0);
            scoreStore.saveScore("", 0);
            scoreStore.saveScore("", 0);
            scoreStore.saveScore("", 0);
        }
        try {
            // A missing image does not stop startup; the matching field just stays null.
            loadSplashImages();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        gameThread = new Thread(this);
        gameThread.start();
        this.midlet = midlet;
    }

    /**
     * Loads the two logos and the splash picture. Any failure is swallowed, so a field can remain
     * null.
     */
    private void loadSplashImages() throws Exception {
        try {
            this.logoImage = Image.createImage("/images/mm.png");
            this.studioLogoImage = Image.createImage("/images/bbmf.png");
            this.splashImage = Image.createImage("/images/splash.png");
        } catch (Exception e) {
        }
    }

    /**
     * Loads image id on first request and caches it in images. The id must be a valid index into
     * imageNames (0 to 44). Failures are swallowed, which leaves the slot null.
     */
    private void loadImage(int id) {
        if (this.images[id] == null) {
            try {
                this.images[id] = Image.createImage(new StringBuffer().append("/images/").append(imageNames[id])
                        .append(".png").toString());
                if (this.images[id] == null) {
                    loadImage(id);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Draws one frame of whichever non-game screen currentState names and advances that screen's
     * counters, so the logo and splash sequences move on by themselves at the repaint rate.
     */
    private void drawStateScreen(Graphics g) {
        switch (currentState) {
        // The first logo is shown for 20 frames; then its image is dropped and the studio logo
        // follows.
        case STATE_LOGO_MM:
            g.drawImage(this.logoImage, 88, 104, 3);
            stateFrame++;
            if (stateFrame >= 20) {
                this.logoImage = null;
                currentState = STATE_LOGO_STUDIO;
                stateFrame = 0;
                return;
            }
            return;
        case STATE_LOGO_STUDIO:
            g.drawImage(this.studioLogoImage, 88, 104, 3);
            stateFrame++;
            if (stateFrame >= 20) {
                currentState = STATE_SPLASH;
                this.studioLogoImage = null;
                stateFrame = 0;
                return;
            }
            return;
        // Splash timeline in splashFrame. Frames 1 to 10 show only the splash. From 11 to 28 the
        // title image drops 10 pixels per frame, from 29 to 31 it slows to 5, and at 32 it lands
        // with its bottom at y 203, after which the start menu takes over with the counter reset.
        case STATE_SPLASH:
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.drawImage(this.splashImage, 88, 104, 3);
            if (splashPending) {
                splashPending = false;
            }
            // Post-increment: the first ten frames return here with only the splash drawn.
            if (splashFrame++ < 10) {
                return;
            }
            if (splashFrame < 29) {
                loadImage(38);
                // Anchor 17 is top-centre, and the image's top starts one image height above the
                // screen. At frame 11 only its lowest 10 pixels show; at frame 28 its bottom is at
                // y 180.
                g.drawImage(this.images[38], 88,
                        -this.images[38].getHeight() + 10 * (splashFrame - 10), 17);
                return;
            } else if (splashFrame < 32) {
                loadImage(38);
                g.drawImage(this.images[38], 88,
                        -this.images[38].getHeight() + 190 + 5 * (splashFrame - 29), 17);
                return;
            } else {
                loadImage(38);
                g.drawImage(this.images[38], 88, 203 - this.images[38].getHeight(), 17);
                currentState = STATE_START_MENU;
                splashFrame = 0;
                return;
            }
        // Start menu timeline, with splashFrame counting again from 0 to 48. The title rises 5
        // pixels per frame to a full 120 pixels from frame 24, and the menu frame first widens
        // from the centre and then grows downward. At 48 the menu is drawn in full and keys take
        // effect.
        case STATE_START_MENU:
            if (splashFrame < 48) {
                splashFrame++;
            }
            // Starting a new game frees the splash image, so coming back here reloads it.
            if (this.splashImage == null) {
                try {
                    this.splashImage = Image.createImage("/images/splash.png");
                } catch (Exception e2) {
                }
            }
            g.drawImage(this.splashImage, 88, 104, 3);
            loadImage(38);
            if (splashFrame < 24) {
                g.drawImage(this.images[38], 88, 203 - this.images[38].getHeight() - 5 * splashFrame, 17);
            } else {
                g.drawImage(this.images[38], 88, 203 - this.images[38].getHeight() - 120, 17);
            }
            // Horizontal growth. At frame 30 the outer box is at x 59 and 58 wide; at 34 it is at
            // x 39 and 98 wide, just short of the 102-pixel box drawn from frame 35.
            if (splashFrame < 35) {
                g.setColor(255, 255, 255);
                g.drawRect(79 - 5 * (splashFrame - 26), 154, 18 + 10 * (splashFrame - 26), 4);
                g.drawRect(80 - 5 * (splashFrame - 26), 155, 16 + 10 * (splashFrame - 26), 2);
                return;
            } else if (splashFrame < 48) {
                g.setColor(255, 255, 255);
                g.drawRect(34, 154 - 3 * (splashFrame - 35), 102, 4 + 5 * (splashFrame - 35));
                g.drawRect(35, 155 - 3 * (splashFrame - 35), 100, 2 + 5 * (splashFrame - 35));
                g.setColor(6050426);
                g.fillRect(36, 156 - 3 * (splashFrame - 35), 99, 1 + 5 * (splashFrame - 35));
                return;
            } else {
                if (splashFrame == 48) {
                    g.setColor(255, 255, 255);
                    g.drawRect(34, 111, 102, 75);
                    g.drawRect(35, 112, 100, 73);
                    g.setColor(6050426);
                    g.fillRect(36, 113, 99, 72);
                    g.setColor(0, 0, 255);
                    // The highlight is 14 pixels tall per item, for startMenuCursor 0–4.
                    g.fillRect(37, 114 + 14 * startMenuCursor, 97, 14);
                    loadImage(39);
                    g.drawImage(this.images[39], 0, 112, 20);
                    drawKeyHint(g, 1);
                    return;
                }
                return;
            }
        // Entering STATE_GAME from a screen drawn here only paints black and sets gameView, so
        // drawGame takes over from the next frame.
        case STATE_GAME:
            fillBackground(g, 0);
            gameView = true;
            return;
        case STATE_GAME_MENU:
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.setColor(34, 170, 238);
            g.drawRect(44, 5, 88, 18);
            g.setColor(255, 255, 255);
            g.drawString("游戏菜单", 88, 9, 17);
            g.setColor(255, 255, 255);
            g.drawRect(47, 67, 81, 85);
            g.drawRect(48, 68, 79, 83);
            g.setColor(6050426);
            g.fillRect(50, 70, 76, 80);
            g.setColor(0, 0, 255);
            // The highlight moves 20 pixels per entry, matching the label rows.
            g.fillRect(52, 71 + 20 * gameMenuCursor, 72, 18);
            g.setColor(255, 255, 255);
            for (int i = 0; i < 4; i++) {
                g.drawString(gameMenuItems[i], 88, 73 + 20 * i, 17);
            }
            drawKeyHint(g, 3);
            return;
        case STATE_HELP_MENU:
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            loadImage(42);
            g.drawImage(this.images[42], 88, 10, 17);
            g.setColor(255, 255, 255);
            g.drawRect(47, 67, 81, 85);
            g.drawRect(48, 68, 79, 83);
            g.setColor(6050426);
            g.fillRect(50, 70, 76, 80);
            g.setColor(0, 0, 255);
            g.fillRect(52, 71 + 20 * pageCursor, 72, 18);
            g.setColor(255, 255, 255);
            for (int i = 0; i < 4; i++) {
                g.drawString(helpTitles[i], 88, 73 + 20 * i, 17);
            }
            drawKeyHint(g, 3);
            return;
        case STATE_SOUND_MENU:
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            loadImage(41);
            g.drawImage(this.images[41], 88, 10, 17);
            g.setColor(255, 255, 255);
            g.drawRect(47, 85, 81, 50);
            g.drawRect(48, 86, 79, 48);
            g.setColor(6050426);
            g.fillRect(50, 88, 76, 45);
            // The highlight shows the pending choice; soundOn changes only when the choice is
            // confirmed.
            if (soundCursor == 0) {
                g.setColor(0, 0, 255);
                g.fillRect(52, 90, 72, 20);
            } else {
                g.setColor(0, 0, 255);
                g.fillRect(52, 111, 72, 20);
            }
            g.setColor(255, 255, 255);
            g.drawString("声音    开", 88, 93, 17);
            g.drawString("声音    关", 88, 115, 17);
            drawKeyHint(g, 3);
            return;
        case STATE_INFO:
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            loadImage(40);
            g.drawImage(this.images[40], 88, 10, 17);
            g.setColor(255, 255, 255);
            for (int i = 0; i < 8; i++) {
                g.drawString(infoLines[i], 88, 43 + 18 * i, 17);
            }
            drawKeyHint(g, 6);
            return;
        case STATE_STORY:
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            loadImage(42);
            g.drawImage(this.images[42], 88, 10, 17);
            g.setColor(34, 170, 238);
            g.drawRect(44, 40, 88, 18);
            g.setColor(255, 255, 255);
            g.drawString(helpTitles[0], 88, 43, 17);
            // Draws six lines starting at storyScroll; keyPressed keeps storyScroll + 6 within the
            // array.
            for (int i = storyScroll; i < 6 + storyScroll; i++) {
                g.drawString(storyLines[i], 11, 63 + 20 * (i - storyScroll), 20);
            }
            drawKeyHint(g, 6);
            drawArrowHint(g, arrowHintMode);
            return;
        case STATE_PLAY_HELP:
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            loadImage(42);
            g.drawImage(this.images[42], 88, 10, 17);
            g.setColor(34, 170, 238);
            g.drawRect(44, 40, 88, 18);
            g.setColor(255, 255, 255);
            g.drawString(helpTitles[1], 88, 43, 17);
            for (int i = playScroll; i < 6 + playScroll; i++) {
                g.drawString(playLines[i], 11, 63 + 20 * (i - playScroll), 20);
            }
            drawKeyHint(g, 6);
            drawArrowHint(g, arrowHintMode);
            return;
        case STATE_KEY_HELP:
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            loadImage(42);
            g.drawImage(this.images[42], 88, 10, 17);
            g.setColor(34, 170, 238);
            g.drawRect(44, 40, 88, 18);
            g.setColor(255, 255, 255);
            g.drawString(helpTitles[2], 88, 43, 17);
            for (int i = keyScroll; i < 6 + keyScroll; i++) {
                g.drawString(keyLines[i], 11, 63 + 20 * (i - keyScroll), 20);
            }
            drawKeyHint(g, 6);
            drawArrowHint(g, arrowHintMode);
            return;
        case STATE_SERVICE:
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.setColor(34, 170, 238);
            g.drawRect(44, 5, 88, 18);
            g.setColor(255, 255, 255);
            g.drawString(helpTitles[3], 88, 8, 17);
            g.setColor(255, 255, 255);
            for (int i = 0; i < 8; i++) {
                g.drawString(infoLines[i], 88, 33 + 20 * i, 17);
            }
            drawKeyHint(g, 6);
            return;
        case STATE_NO_DATA:
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            loadImage(43);
            g.drawImage(this.images[43], 88, 10, 17);
            g.setColor(255, 255, 255);
            g.drawString("没有数据!", 88, 80, 17);
            g.drawString("你不能继续玩游戏!", 88, 110, 17);
            drawKeyHint(g, 6);
            return;
        default:
            return;
        }
    }

    /**
     * Fills the screen black for type 0 and white for any other type.
     */
    private static void fillBackground(Graphics g, int type) {
        if (type == 0) {
            g.setColor(0, 0, 0);
        } else {
            g.setColor(255, 255, 255);
        }
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Called when the canvas leaves the screen. Only the game and the map browser are paused, and
     * the right soft key leaves the pause. Menu screens keep their state unchanged.
     */
    protected void hideNotify() {
        if (currentState == STATE_GAME || currentState == STATE_MAP) {
            paused = true;
        }
    }

    /**
     * Menu screens ignore paused. Once gameView is set, a paused game shows only the pause text
     * and a right-soft hint, and drawGame, with all its counters, is not called.
     */
    public void paint(Graphics g) {
        if (!gameView) {
            drawStateScreen(g);
        } else if (!paused) {
            drawGame(g);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.setColor(255, 0, 0);
            g.drawString(pauseText, 88, 99, 17);
            drawKeyHint(g, 5);
        }
    }

    /**
     * KEY_NUM2, KEY_NUM8, KEY_NUM4 and KEY_NUM6 duplicate up, down, left and right, and KEY_NUM5
     * duplicates fire.
     */
    public void keyPressed(int keyCode) {
        // The right soft key leaves pause in any state, before the state's own handling.
        if (paused && keyCode == KEY_RIGHT_SOFT) {
            paused = false;
            return;
        }
        // Each state reads only its own keys; any other key is ignored.
        switch (currentState) {
        // Any key skips the current logo.
        case STATE_LOGO_MM:
            currentState = STATE_LOGO_STUDIO;
            this.logoImage = null;
            repaint();
            return;
        case STATE_LOGO_STUDIO:
            currentState = STATE_SPLASH;
            this.studioLogoImage = null;
            repaint();
            return;
        case STATE_START_MENU:
            // Keys do nothing until the menu has finished growing at frame 48.
            if (splashFrame >= 48) {
                if (keyCode == KEY_UP || keyCode == KEY_NUM2) {
                    startMenuCursor--;
                    if (startMenuCursor == -1) {
                        startMenuCursor = 4;
                    }
                } else if (keyCode == KEY_DOWN || keyCode == KEY_NUM8) {
                    startMenuCursor++;
                    if (startMenuCursor == 5) {
                        startMenuCursor = 0;
                    }
                } else if (keyCode == KEY_LEFT_SOFT || keyCode == KEY_FIRE || keyCode == KEY_NUM5) {
                    switch (startMenuCursor) {
                    // Resets all progress for chapter 1, then shows the chapter text. startChapter
                    // runs when that text is confirmed.
                    case 0:
                        arrowHintMode = 3;
                        startNewGame();
                        currentState = STATE_NEW_GAME;
                        gameView = true;
                        introStep = 0;
                        repaint();
                        break;
                    case 1:
                        // Record 1 holds hp * 100 + stage, so score / 100 is the saved hp. A save
                        // with hp 80 at stage 5 reads 8005, giving 80. The placeholder score 0
                        // gives hp 0, which means there is no save.
                        scoreStore.loadScore(1);
                        if (scoreStore.score / 100 == 0) {
                            stageReady = false;
                        } else {
                            stageReady = true;
                        }
                        if (!stageReady) {
                            currentState = STATE_NO_DATA;
                        } else {
                            gameView = true;
                            currentState = STATE_GAME;
                            loadSavedGame();
                        }
                        repaint();
                        break;
                    case 2:
                        arrowHintMode = 3;
                        fromStartMenu = true;
                        currentState = STATE_HELP_MENU;
                        break;
                    case 3:
                        currentState = STATE_INFO;
                        break;
                    case 4:
                        // Ends the application through its MIDlet.
                        this.midlet.notifyDestroyed();
                        break;
                    default:
                        break;
                    }
                }
            }
            return;
        case STATE_GAME:
            switch (keyCode) {
            // Closes the action menu if it is open; otherwise pauses.
            case KEY_RIGHT_SOFT:
                if (menuOpen) {
                    menuOpen = false;
                    return;
                } else if (!paused) {
                    paused = true;
                    return;
                } else {
                    paused = false;
                    return;
                }
            // With the action menu closed, this opens the in-game menu. With the menu open and
            // fully slid in, it confirms the highlighted action just like the fire key. A paused
            // game ignores it.
            case KEY_LEFT_SOFT:
                if (!paused) {
                    if (!menuOpen) {
                        gameView = false;
                        currentState = STATE_GAME_MENU;
                        gameMenuCursor = 0;
                        repaint();
                        return;
                    } else if (menuAnim == 4) {
                        switch (actionCursor) {
                        case 0:
                            // The battle wipe style is fixed now, before the walk.
                            // advanceRequested makes the next map frame move to the following
                            // stage and start the walk.
                            transitionStyle = Math.abs(random.nextInt()) % 3;
                            advanceRequested = true;
                            menuOpen = false;
                            canOpenMenu = false;
                            return;
                        case 1:
                            // The status panel slides in over the map from the next frame.
                            currentState = STATE_STATUS;
                            statusOpen = true;
                            menuOpen = false;
                            menuAnim = 0;
                            return;
                        case 2:
                            // The offsets are saved so that leaving the map browser restores the
                            // view in use before browsing.
                            currentState = STATE_MAP;
                            savedOffsetX = MapView.offsetX;
                            savedOffsetY = MapView.offsetY;
                            menuOpen = false;
                            menuAnim = 0;
                            return;
                        case 3:
                            // Records: 1 = hp * 100 + stage, 2 = marker position, 3 = map offset, 4 = skill level
                            scoreStore.updateScore(1, "", (hp * 100) + stageIndex);
                            scoreStore.updateScore(2, "", (targetX * 1000) + targetY);
                            scoreStore.updateScore(3, "", (MapView.offsetX * 1000) + MapView.offsetY);
                            scoreStore.updateScore(4, "", skillLevel);
                            menuOpen = false;
                            return;
                        default:
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            case KEY_FIRE:
            case KEY_NUM5:
                // The action menu only opens on the map: not while paused, not during a battle and
                // not during a walk.
                if (!paused && !inBattle && canOpenMenu) {
                    if (!menuOpen) {
                        menuOpen = true;
                        actionCursor = 0;
                        return;
                    } else if (menuAnim == 4) {
                        switch (actionCursor) {
                        case 0:
                            transitionStyle = Math.abs(random.nextInt()) % 3;
                            advanceRequested = true;
                            menuOpen = false;
                            // drawStageMap sets it again when the battle begins.
                            canOpenMenu = false;
                            return;
                        case 1:
                            currentState = STATE_STATUS;
                            statusOpen = true;
                            menuOpen = false;
                            menuAnim = 0;
                            return;
                        case 2:
                            currentState = STATE_MAP;
                            savedOffsetX = MapView.offsetX;
                            savedOffsetY = MapView.offsetY;
                            menuOpen = false;
                            menuAnim = 0;
                            return;
                        case 3:
                            // Same four-record save as the left soft key path.
                            scoreStore.updateScore(1, "", (hp * 100) + stageIndex);
                            scoreStore.updateScore(2, "", (targetX * 1000) + targetY);
                            scoreStore.updateScore(3, "", (MapView.offsetX * 1000) + MapView.offsetY);
                            scoreStore.updateScore(4, "", skillLevel);
                            menuOpen = false;
                            return;
                        default:
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            // A lane move needs a running battle past its intro (timer 42), no attack animation in
            // progress, and a cell outside the rightmost player column (2, 8 or 14).
            case KEY_RIGHT:
            case KEY_NUM6:
                if (paused || !inBattle || timer < 42 || attackFrame != 0 || laneIndex == 2 || laneIndex == 8
                        || laneIndex == 14) {
                    return;
                } else {
                    laneIndex++;
                    return;
                }
            case KEY_LEFT:
            case KEY_NUM4:
                // Cells 0, 6 and 12 form the leftmost column and cannot move left.
                if (paused || !inBattle || timer < 42 || attackFrame != 0 || laneIndex == 0 || laneIndex == 6
                        || laneIndex == 12) {
                    return;
                } else {
                    laneIndex--;
                    return;
                }
            case KEY_DOWN:
            case KEY_NUM8:
                if (paused) {
                    return;
                }
                // Outside a battle, up and down move the action cursor, wrapping around 0 to 3.
                if (!inBattle) {
                    if (actionCursor < 3) {
                        actionCursor++;
                        return;
                    } else if (actionCursor == 3) {
                        actionCursor = 0;
                        return;
                    } else {
                        return;
                    }
                } else if (!inBattle || timer < 42 || attackFrame != 0 || laneIndex >= 12) {
                    return;
                } else {
                    laneIndex += 6;
                    return;
                }
            case KEY_UP:
            case KEY_NUM2:
                if (paused) {
                    return;
                }
                if (!inBattle) {
                    if (actionCursor > 0) {
                        actionCursor--;
                        return;
                    } else if (actionCursor == 0) {
                        actionCursor = 3;
                        return;
                    } else {
                        return;
                    }
                } else if (!inBattle || timer < 42 || attackFrame != 0 || laneIndex <= 2) {
                    return;
                } else {
                    laneIndex -= 6;
                    return;
                }
            case KEY_NUM1:
                // Refused while a hit, attack or skill is in progress, or while both basic shot
                // slots are in flight. drawPlayer launches the shot into a free slot at the end of
                // the animation.
                if (paused || !inBattle || explosionActive || attacking || skillCasting
                        || (arrowX[0] != 0 && arrowX[1] != 0)) {
                    return;
                } else {
                    attacking = true;
                    return;
                }
            case KEY_NUM3:
                // A skill needs at least one charge. The charge count becomes the skill number, so
                // the number of charges picks the skill, and charging starts over.
                if (paused || !inBattle || attacking || skillCasting || starCount <= 0 || starCount > 5) {
                    return;
                } else {
                    // Clearing hitFlags[2] lets the new skill shot deal damage.
                    attackFrame = 0;
                    attackType = starCount;
                    starCount = 0;
                    chargeFrame = 0;
                    chargeActive = true;
                    skillCasting = true;
                    hitFlags[2] = false;
                    return;
                }
            default:
                return;
            }
        case STATE_GAME_MENU:
            if (keyCode == KEY_UP || keyCode == KEY_NUM2) {
                gameMenuCursor--;
                if (gameMenuCursor < 0) {
                    gameMenuCursor = 3;
                }
            } else if (keyCode == KEY_DOWN || keyCode == KEY_NUM8) {
                gameMenuCursor++;
                if (gameMenuCursor > 3) {
                    gameMenuCursor = 0;
                }
            } else if (keyCode == KEY_LEFT_SOFT || keyCode == KEY_FIRE || keyCode == KEY_NUM5) {
                // The in-game menu entries map to resume, help, start menu and exit.
                switch (gameMenuCursor) {
                case 0:
                    currentState = STATE_GAME;
                    arrowHintMode = 3;
                    repaint();
                    break;
                case 1:
                    fromStartMenu = false;
                    currentState = STATE_HELP_MENU;
                    repaint();
                    break;
                // Leaving for the start menu drops every cached image. The static game state stays
                // until a new game or a continue overwrites it.
                case 2:
                    currentState = STATE_START_MENU;
                    repaint();
                    for (int i = 0; i < 45; i++) {
                        this.images[i] = null;
                    }
                    break;
                case 3:
                    this.midlet.notifyDestroyed();
                    break;
                default:
                    break;
                }
            } else if (keyCode == KEY_RIGHT_SOFT) {
                currentState = STATE_GAME;
                repaint();
            }
            return;
        case STATE_HELP_MENU:
            if (keyCode == KEY_UP || keyCode == KEY_NUM2) {
                pageCursor--;
                if (pageCursor == -1) {
                    pageCursor = 3;
                }
            } else if (keyCode == KEY_DOWN || keyCode == KEY_NUM8) {
                pageCursor++;
                if (pageCursor == 4) {
                    pageCursor = 0;
                }
            }
            // Each help page is entered with the first-page hint.
            if (keyCode == KEY_LEFT_SOFT || keyCode == KEY_FIRE || keyCode == KEY_NUM5) {
                arrowHintMode = 3;
                switch (pageCursor) {
                case 0:
                    currentState = STATE_STORY;
                    break;
                case 1:
                    currentState = STATE_PLAY_HELP;
                    break;
                case 2:
                    currentState = STATE_KEY_HELP;
                    break;
                case 3:
                    currentState = STATE_SERVICE;
                    break;
                default:
                    break;
                }
            }
            // Goes back to whichever menu opened help, according to fromStartMenu, and resets the
            // highlight.
            if (keyCode == KEY_RIGHT_SOFT) {
                if (fromStartMenu) {
                    currentState = STATE_START_MENU;
                } else {
                    currentState = STATE_GAME_MENU;
                }
                pageCursor = 0;
                return;
            }
            return;
        case STATE_SOUND_MENU:
            // Either vertical key toggles between the two rows.
            if (keyCode == KEY_UP || keyCode == KEY_DOWN || keyCode == KEY_NUM2 || keyCode == KEY_NUM8) {
                if (soundCursor == 0) {
                    soundCursor = 1;
                } else if (soundCursor == 1) {
                    soundCursor = 0;
                }
            } else if (keyCode == KEY_LEFT_SOFT || keyCode == KEY_FIRE || keyCode == KEY_NUM5) {
                if (soundCursor == 0) {
                    soundOn = true;
                } else if (soundCursor == 1) {
                    soundOn = false;
                }
                if (returnState == 1) {
                    currentState = STATE_START_MENU;
                } else {
                    currentState = STATE_GAME_MENU;
                }
            } else if (keyCode == KEY_RIGHT_SOFT) {
                if (returnState == 1) {
                    currentState = STATE_START_MENU;
                } else {
                    currentState = STATE_GAME_MENU;
                }
                // Discard the unconfirmed selection
                if (soundOn) {
                    soundCursor = 0;
                } else {
                    soundCursor = 1;
                }
            }
            return;
        case STATE_INFO:
            if (keyCode == KEY_RIGHT_SOFT) {
                currentState = STATE_START_MENU;
                return;
            }
            return;
        case STATE_STATUS:
            if (keyCode == KEY_RIGHT_SOFT) {
                statusOpen = false;
                return;
            }
            return;
        // Holding a direction sets moveDirection, and drawGame scrolls 4 pixels per frame until
        // keyReleased clears it.
        case STATE_MAP:
            switch (keyCode) {
            case KEY_RIGHT_SOFT:
                currentState = STATE_GAME;
                // Restores the view saved on entering the map.
                MapView.offsetX = savedOffsetX;
                MapView.offsetY = savedOffsetY;
                return;
            case KEY_RIGHT:
            case KEY_NUM6:
                moveDirection = 4;
                return;
            case KEY_LEFT:
            case KEY_NUM4:
                moveDirection = 3;
                return;
            case KEY_DOWN:
            case KEY_NUM8:
                moveDirection = 2;
                return;
            case KEY_UP:
            case KEY_NUM2:
                moveDirection = 1;
                return;
            default:
                return;
            }
        case STATE_NEW_GAME:
            // Confirm keys start the chapter through startChapter and rewind the text for the next
            // time it is shown.
            if (keyCode == KEY_LEFT_SOFT || keyCode == KEY_FIRE || keyCode == KEY_NUM5) {
                startChapter();
                chapterScroll = 0;
            }
            switch (keyCode) {
            case KEY_DOWN:
            case KEY_NUM8:
                arrowHintMode = 1;
                // Keeps chapterScroll + 6 within the text, so all six drawn lines exist. Hint mode
                // 2 marks the last page.
                if (chapterScroll + 6 < currentLines.length) {
                    chapterScroll++;
                }
                // Example: chapter2Lines has 8 lines, so scrolling stops at 2 and the hint
                // switches to mode 2 there.
                if (chapterScroll + 6 == currentLines.length) {
                    arrowHintMode = 2;
                }
                return;
            case KEY_UP:
            case KEY_NUM2:
                arrowHintMode = 1;
                if (chapterScroll > 0) {
                    chapterScroll--;
                }
                if (chapterScroll == 0) {
                    arrowHintMode = 3;
                }
                return;
            default:
                return;
            }
        // Scroll limits work as on the chapter screen, and the hint mode is recomputed after any
        // key. storyLines has 19 lines, so storyScroll runs from 0 to 13, and 13 gives mode 2.
        case STATE_STORY:
            if (keyCode == KEY_UP || keyCode == KEY_NUM2) {
                if (storyScroll > 0) {
                    storyScroll--;
                }
            } else if (keyCode == KEY_DOWN || keyCode == KEY_NUM8) {
                if (storyScroll + 6 < storyLines.length) {
                    storyScroll++;
                }
            } else if (keyCode == KEY_RIGHT_SOFT) {
                currentState = STATE_HELP_MENU;
                storyScroll = 0;
            }
            if (storyScroll == 0) {
                arrowHintMode = 3;
            } else if (storyScroll > 0 && storyScroll + 6 < storyLines.length) {
                arrowHintMode = 1;
            } else {
                arrowHintMode = 2;
            }
            return;
        case STATE_PLAY_HELP:
            if (keyCode == KEY_UP || keyCode == KEY_NUM2) {
                if (playScroll > 0) {
                    playScroll--;
                }
            } else if (keyCode == KEY_DOWN || keyCode == KEY_NUM8) {
                if (playScroll + 6 < playLines.length) {
                    playScroll++;
                }
            } else if (keyCode == KEY_RIGHT_SOFT) {
                currentState = STATE_HELP_MENU;
                playScroll = 0;
            }
            if (playScroll == 0) {
                arrowHintMode = 3;
            } else if (playScroll > 0 && playScroll + 6 < playLines.length) {
                arrowHintMode = 1;
            } else {
                arrowHintMode = 2;
            }
            return;
        case STATE_KEY_HELP:
            if (keyCode == KEY_UP || keyCode == KEY_NUM2) {
                if (keyScroll > 0) {
                    keyScroll--;
                }
            } else if (keyCode == KEY_DOWN || keyCode == KEY_NUM8) {
                if (keyScroll + 6 < keyLines.length) {
                    keyScroll++;
                }
            } else if (keyCode == KEY_RIGHT_SOFT) {
                currentState = STATE_HELP_MENU;
                keyScroll = 0;
            }
            if (keyScroll == 0) {
                arrowHintMode = 3;
            } else if (keyScroll > 0 && keyScroll + 6 < keyLines.length) {
                arrowHintMode = 1;
            } else {
                arrowHintMode = 2;
            }
            return;
        case STATE_SERVICE:
            if (keyCode == KEY_RIGHT_SOFT) {
                currentState = STATE_HELP_MENU;
                return;
            }
            return;
        case STATE_NO_DATA:
            if (keyCode == KEY_RIGHT_SOFT) {
                currentState = STATE_START_MENU;
                return;
            }
            return;
        default:
            return;
        }
    }

    /**
     * Only the map browser reacts to key releases: scrolling stops when the key is let go.
     */
    protected void keyReleased(int keyCode) {
        switch (currentState) {
        case STATE_MAP:
            moveDirection = 0;
            return;
        default:
            return;
        }
    }

    /**
     * Draws one frame of the game-side states. In STATE_GAME the map scene runs while timer is
     * below 27, so during a battle's opening wipe the map is still drawn underneath, and
     * drawBattle then covers it.
     */
    private void drawGame(Graphics g) {
        switch (currentState) {
        case STATE_GAME:
            // introStep climbs to 5 and stops there; once it is 5 the strips below have zero
            // width.
            if (introStep < 5) {
                introStep++;
            }
            if (timer < 27) {
                g.setColor(16777215);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                mapView.drawMap(g);
                // The order matters. drawStageMap moves the marker and may start a battle, the
                // menu draws over the map, and advanceStage consumes a Move request after this
                // frame's walk step, so the walk begins on the next frame.
                drawStageMap(g);
                drawActionMenu(g);
                advanceStage(g);
                for (int j = 0; j < 11; j++) {
                    g.setColor(0);
                    // Eleven 16-pixel columns cover the 176-pixel width, and each strip narrows by
                    // 4 pixels per step: 16 wide at step 1 and gone at step 5. After a battle
                    // introStep is 45, so the width is negative and nothing is drawn.
                    g.fillRect(0 + (16 * j), 0, 16 - (4 * (introStep - 1)), 208);
                    if (!menuOpen) {
                        drawKeyHint(g, 2);
                        drawKeyHint(g, 4);
                    } else {
                        drawKeyHint(g, 3);
                    }
                }
            }
            // Battle frames are drawn first, then the win or loss sequence on top of them.
            if (inBattle) {
                drawBattle(g);
                drawKeyHint(g, 2);
                drawKeyHint(g, 4);
            }
            if (battleWon) {
                drawWinEffect(g);
            }
            if (defeatState) {
                drawLoseEffect(g);
                return;
            }
            return;
        case STATE_STATUS:
            // The map and marker stay visible under the sliding status panel.
            mapView.drawMap(g);
            drawStageMap(g);
            drawStatusPanel(g);
            return;
        case STATE_MAP:
            g.setColor(16777215);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // Browser scroll limits: offsetY stays between -176 and 0. offsetX stays between -336
            // and 0 in chapters 1 and 2, and between -80 and 0 in chapter 3. From offsetY -174,
            // one step down would give -178 and is clamped to -176.
            switch (moveDirection) {
            case 1:
                if (MapView.offsetY + 4 < 0) {
                    MapView.offsetY += 4;
                    break;
                } else {
                    MapView.offsetY = 0;
                    break;
                }
            case 2:
                if (MapView.offsetY - 4 > -176) {
                    MapView.offsetY -= 4;
                    break;
                } else {
                    MapView.offsetY = -176;
                    break;
                }
            case 3:
                if (MapView.offsetX + 4 < 0) {
                    MapView.offsetX += 4;
                    break;
                } else {
                    MapView.offsetX = 0;
                    break;
                }
            case 4:
                if (chapter < 3) {
                    if (MapView.offsetX - 4 > -336) {
                        MapView.offsetX -= 4;
                    } else {
                        MapView.offsetX = -336;
                    }
                } else if (chapter == 3) {
                    if (MapView.offsetX - 4 > -80) {
                        MapView.offsetX -= 4;
                    } else {
                        MapView.offsetX = -80;
                    }
                }
                break;
            default:
                break;
            }
            mapView.drawMap(g);
            drawKeyHint(g, 6);
            return;
        case STATE_TRANSITION:
            // The map stays visible under the transition strips until step 7 fills the screen.
            mapView.drawMap(g);
            drawTransition(g);
            return;
        // Once the chapter text is on screen, the splash and the title-screen images 38 to 43 are
        // released.
        case STATE_NEW_GAME:
            drawChapterText(g);
            if (this.splashImage != null) {
                this.splashImage = null;
            }
            if (this.images[38] != null) {
                for (int i = 38; i <= 43; i++) {
                    this.images[i] = null;
                }
                return;
            }
            return;
        default:
            return;
        }
    }

    /**
     * Fills the three enemy slots with cells and full hp; a cell of 0 with hp 0 leaves a slot
     * empty.
     */
    private static void setEnemySlots(int id0, int id1, int id2, int maxHp0, int maxHp1, int maxHp2) {
        enemyIds[0] = id0;
        enemyIds[1] = id1;
        enemyIds[2] = id2;
        enemyMaxHp[0] = maxHp0;
        enemyMaxHp[1] = maxHp1;
        enemyMaxHp[2] = maxHp2;
        enemyHp[0] = enemyMaxHp[0];
        enemyHp[1] = enemyMaxHp[1];
        enemyHp[2] = enemyMaxHp[2];
    }

    /**
     * Status panel animation. statusAnim runs from 0 to 11 and slides three images in by 8 pixels
     * per frame: the header ends at y 16 and the side panels at x 11 and 88. The text only appears
     * at 11. After statusOpen clears, the panel slides back out, and at 0 it returns to the map
     * and frees its images.
     */
    private void drawStatusPanel(Graphics g) {
        loadImage(9);
        g.drawImage(this.images[9], 88, -72 + (statusAnim * 8), 17);
        loadImage(24);
        g.drawImage(this.images[24], -77 + (statusAnim * 8), 69, 20);
        loadImage(25);
        g.drawImage(this.images[25], 176 - (statusAnim * 8), 69, 20);
        if (statusAnim == 11) {
            // Portrait cell on sheet 10 for each hero, each 27 pixels wide: hero 1 at x 27, hero 2
            // at 0, hero 3 at 54.
            switch (playerClass) {
            case 1:
                loadImage(10);
                drawImageClip(g, 16, 28, this.images[10], 27, 0, 27, 25, 0);
                break;
            case 2:
                loadImage(10);
                drawImageClip(g, 16, 28, this.images[10], 0, 0, 27, 25, 0);
                break;
            case 3:
                loadImage(10);
                drawImageClip(g, 16, 28, this.images[10], 54, 0, 27, 25, 0);
                break;
            default:
                break;
            }
            g.setColor(255, 255, 255);
            g.drawString(bloodText, 60, 25, 20);
            g.drawString(new StringBuffer().append(hp).append(" / ").append(maxHp).toString(), 122, 43, 17);
            g.setColor(12582912);
            // Hp bar scaled to 64 pixels: hp 60 of 80 gives a bar 48 pixels wide.
            g.fillRect(87, 29, (hp * 64) / maxHp, 5);
            g.setColor(16469805);
            g.fillRect(87, 30, (hp * 64) / maxHp, 3);
            g.setColor(16761909);
            g.fillRect(87, 31, (hp * 64) / maxHp, 1);
            drawText(g, 44, 98, classNames[playerClass - 1], 255, 16776960, 17);
            g.drawString(new StringBuffer().append("等级 ").append(skillLevel).toString(), 44, 122, 17);
            g.drawString(elementNames[playerClass - 1], 44, 143, 17);
            // Lists the first skillLevel skills of the hero's block of five. A level-3 hero 2
            // shows skillNames 5, 6 and 7.
            for (int i = 0; i < skillLevel; i++) {
                drawText(g, 122, 95 + (17 * i),
                        skillNames[(5 * (playerClass - 1)) + i], 255, 16776960, 17);
            }
            g.setColor(255, 0, 0);
            g.drawString("魔法特技", 126, 80, 17);
        }
        if (statusOpen) {
            if (statusAnim < 11) {
                statusAnim++;
            }
            drawKeyHint(g, 6);
        } else if (statusAnim <= 11 && statusAnim > 0) {
            statusAnim--;
        } else if (statusAnim == 0) {
            currentState = STATE_GAME;
            this.images[9] = null;
            this.images[10] = null;
            this.images[24] = null;
            this.images[25] = null;
        }
    }

    /**
     * Grants a level and full hp at set stages: level 1 (80 hp) at stages 0, 9 and 18, then level
     * 2 (100), 3 (120), 4 (140) and 5 (160). Any other stage leaves level and hp alone. Called
     * after each win with the stage just finished, and again at the end of chapter transitions.
     */
    private static void applyStageSettings() {
        switch (stageIndex) {
        case 0:
        case 9:
        case 18:
            skillLevel = 1;
            maxHp = 80;
            hp = 80;
            return;
        case 3:
        case 12:
        case 21:
            skillLevel = 2;
            maxHp = 100;
            hp = 100;
            return;
        case 8:
        case 17:
        case 26:
        case 27:
        case 36:
        case 45:
            skillLevel = 3;
            maxHp = 120;
            hp = 120;
            return;
        case 30:
        case 40:
        case 48:
            skillLevel = 4;
            maxHp = 140;
            hp = 140;
            return;
        case 32:
        case 42:
        case 50:
            skillLevel = 5;
            maxHp = 160;
            hp = 160;
            return;
        default:
            return;
        }
    }

    /**
     * Each death plays seven frames. Frames 0 to 3 rise 4 pixels per frame using the first cell of
     * sheet 36, frames 4 to 6 hold the second cell 16 pixels up, and then the slot's flag clears.
     */
    private void drawDeathEffects(Graphics g) {
        for (int i = 0; i < 3; i++) {
            if (deathFlags[i]) {
                if (deathFrames[i] < 4) {
                    loadImage(36);
                    drawImageClip(g, deathXs[i], (deathYs[i] - 30) - (4 * deathFrames[i]), this.images[36], 0, 0, 21,
                            30, 0);
                } else {
                    loadImage(36);
                    drawImageClip(g, deathXs[i], (deathYs[i] - 30) - 16, this.images[36], 21, 0, 21, 30, 0);
                }
                if (deathFrames[i] < 6) {
                    deathFrames[i]++;
                } else {
                    deathFrames[i] = 0;
                    deathFlags[i] = false;
                }
            }
        }
    }

    /**
     * menuAnim follows menuOpen one step per frame. The frame image is drawn at x 184 - 16 *
     * menuAnim, so four steps bring it from off-screen to x 120. Choices are accepted only at
     * menuAnim 4.
     */
    private void drawActionMenu(Graphics g) {
        if (menuOpen) {
            if (menuAnim < 4) {
                menuAnim++;
            }
        } else if (menuAnim <= 7 && menuAnim > 0) {
            menuAnim--;
        }
        if (menuAnim != 0) {
            loadImage(7);
            g.drawImage(this.images[7], 184 - (16 * menuAnim), 0, 20);
            for (int i = 0; i < 4; i++) {
                drawText(g, 201 - (16 * menuAnim), 22 + (20 * i), actionNames[i], 255, 16316608, 20);
            }
            // The highlighted entry is drawn a second time, in yellow, over its normal label.
            drawText(g, 201 - (16 * menuAnim), 22 + (20 * actionCursor), actionNames[actionCursor], 255, 16776960,
                    20);
            loadImage(8);
            g.drawImage(this.images[8], 188 - (16 * menuAnim), 24 + (20 * actionCursor), 20);
            drawKeyHint(g, 1);
            return;
        }
        // The menu images are released once the menu has fully slid away.
        this.images[7] = null;
        this.images[8] = null;
    }

    /**
     * Shows six lines of the current chapter's text from chapterScroll. Every text array must hold
     * at least six lines.
     */
    private void drawChapterText(Graphics g) {
        // Chapter 4 shows the ending text; any other value keeps the previous lines.
        switch (chapter) {
        case 1:
            currentLines = chapter1Lines;
            break;
        case 2:
            currentLines = chapter2Lines;
            break;
        case 3:
            currentLines = chapter3Lines;
            break;
        case 4:
            currentLines = endingLines;
            break;
        default:
            break;
        }
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
        g.setColor(255, 0, 0);
        g.drawRect(24, 20, 128, 30);
        g.setColor(0, 255, 0);
        g.drawString(chapterTitles[chapter - 1], 88, 30, 17);
        g.setColor(255, 255, 255);
        for (int i = chapterScroll; i < chapterScroll + 6; i++) {
            g.drawString(currentLines[i], 11, 60 + ((i - chapterScroll) * 20), 20);
        }
        drawKeyHint(g, 1);
        drawArrowHint(g, arrowHintMode);
    }

    /**
     * Leaves the chapter text. Chapter 1 keeps the map built by startNewGame. Chapters 2 and 3
     * build their own map and start hero 1 at stage 27 or 54, whose empty rows place the marker
     * without a battle. After chapter 4 the game returns to the start menu.
     */
    private static void startChapter() {
        if (chapter == 1) {
            currentState = STATE_GAME;
            introStep = 0;
        } else if (chapter == 2) {
            currentState = STATE_GAME;
            mapView = new MapView((byte) 2, -145, -161);
            introStep = 0;
            targetX = 80;
            targetY = 192;
            playerClass = 1;
            stageIndex = 27;
        } else if (chapter == 3) {
            currentState = STATE_GAME;
            mapView = new MapView((byte) 3, -33, -170);
            introStep = 0;
            targetX = 80;
            targetY = 192;
            playerClass = 1;
            stageIndex = 54;
        } else if (chapter == 4) {
            gameView = false;
            currentState = STATE_START_MENU;
        }
    }

    /**
     * Each map frame advances the walk along the stage's row in stageData and places the marker;
     * when the walk ends, it starts the battle with that stage's enemies. Entry 0 of a row says
     * what moves: 0 moves the marker, 1 moves the map offset. The other entries are points packed
     * as x * 1000 + y.
     */
    private void drawStageMap(Graphics g) {
        if (stageIndex != 0 && stageIndex != 9 && stageIndex != 18 && stageIndex != 27 && stageIndex != 36
                && stageIndex != 45 && stageIndex != 54) {
            // The increment runs before the read, so after advanceStage sets pathStep to 1 the
            // first read is entry 1, and the mode entry is never read as a point. For stage 1, row
            // {0, 64192, 80192}: frame one reads (64, 192), frame two reads (80, 192) and reaches
            // length 3.
            if (stageData[stageIndex][0] == 0) {
                if (pathStep < stageData[stageIndex].length && pathStep != 0) {
                    pathStep++;
                }
                if (pathStep == 0) {
                    targetX = stageData[stageIndex][stageData[stageIndex].length - 1] / 1000;
                    targetY = stageData[stageIndex][stageData[stageIndex].length - 1] % 1000;
                } else {
                    targetX = stageData[stageIndex][pathStep - 1] / 1000;
                    targetY = stageData[stageIndex][pathStep - 1] % 1000;
                }
            } else {
                if (pathStep < stageData[stageIndex].length && pathStep != 0) {
                    pathStep++;
                }
                // Negative points unpack through Java's truncating division: -80064 gives offsetX
                // -80 and offsetY -64, and -144 gives 0 and -144.
                if (pathStep == 0) {
                    MapView.offsetX = stageData[stageIndex][stageData[stageIndex].length - 1] / 1000;
                    MapView.offsetY = stageData[stageIndex][stageData[stageIndex].length - 1] % 1000;
                } else {
                    MapView.offsetX = stageData[stageIndex][pathStep - 1] / 1000;
                    MapView.offsetY = stageData[stageIndex][pathStep - 1] % 1000;
                }
            }
        }
        // This block repeats on every map frame while the walk stays complete, which includes the
        // battle's first 27 frames. The enemies are reset each time, but none of them act before
        // timer 42.
        if (pathStep == stageData[stageIndex].length && stageIndex != 0 && stageIndex != 9 && stageIndex != 18
                && stageIndex != 27 && stageIndex != 36 && stageIndex != 45 && stageIndex != 54) {
            inBattle = true;
            canOpenMenu = true;
            switch (stageIndex) {
            case 1:
            case 10:
            case 19:
                // Three enemies in column 4 of each row (cells 4, 10 and 16) with hp 60, none and
                // 80; a cell of 0 leaves the middle slot empty.
                setEnemySlots(4, 0, 16, 60, 0, 80);
                break;
            case 2:
            case 11:
            case 20:
            case 21:
                setEnemySlots(4, 11, 17, 70, 60, 80);
                break;
            case 3:
            case 12:
            case 23:
                setEnemySlots(4, 10, 16, 70, 80, 60);
                break;
            case 4:
            case 22:
            case 24:
                setEnemySlots(4, 10, 16, 70, 90, 70);
                break;
            case 5:
            case 14:
                setEnemySlots(4, 10, 16, 70, 90, 80);
                break;
            case 6:
            case 13:
            case 16:
                setEnemySlots(4, 10, 16, 90, 70, 60);
                break;
            case 7:
            case 15:
            case 25:
                setEnemySlots(4, 0, 16, 90, 0, 80);
                break;
            case 8:
            case 17:
            case 26:
            case 30:
            case 39:
            case 40:
            case 48:
            case 49:
                setEnemySlots(4, 0, 16, 130, 0, 150);
                break;
            case 28:
            case 33:
            case 37:
            case 46:
                setEnemySlots(4, 0, 16, 100, 0, 110);
                break;
            case 29:
            case 31:
            case 34:
            case 38:
            case 41:
            case 43:
            case 47:
            case 51:
                setEnemySlots(4, 10, 16, 100, 110, 120);
                break;
            // Boss stages place a single enemy, in the middle slot only.
            case 32:
                setEnemySlots(0, 11, 0, 0, 250, 0);
                break;
            case 35:
            case 44:
            case 52:
            case 53:
            case 55:
            case 56:
                setEnemySlots(4, 10, 16, 130, 140, 150);
                break;
            case 42:
            case 50:
                setEnemySlots(0, 10, 0, 0, 300, 0);
                break;
            case 57:
                setEnemySlots(4, 10, 16, 160, 180, 170);
                break;
            case 58:
                setEnemySlots(4, 10, 16, 200, 210, 220);
                break;
            case 59:
                setEnemySlots(0, 10, 0, 0, 500, 0);
                break;
            default:
                break;
            }
        }
        // Starting stages fix the marker; stages 9 and 18 also set the map offset, because their
        // empty rows give no point.
        switch (stageIndex) {
        case 0:
            targetX = 48;
            targetY = 192;
            break;
        case 9:
            targetX = 160;
            targetY = 96;
            MapView.offsetX = -336;
            MapView.offsetY = 0;
            break;
        case 18:
            targetX = 128;
            targetY = 164;
            MapView.offsetX = -336;
            MapView.offsetY = -160;
            break;
        case 54:
            targetX = 80;
            targetY = 192;
            break;
        default:
            break;
        }
        loadImage(0);
        // The marker sheet has one 16-pixel cell per hero.
        drawImageClip(g, targetX, targetY, this.images[0], 16 * (playerClass - 1), 0, 16, 16, 0);
    }

    /**
     * Runs one battle frame. The timer wraps from 60000 to 50, which keeps it above 41 so the
     * fight continues.
     */
    private void drawBattle(Graphics g) {
        if (timer < 60000) {
            if (!paused) {
                timer++;
            }
        } else {
            timer = 50;
        }
        if (!paused) {
            // Steps in order: player position, intro art, hits on the player, boss effect, hero,
            // enemies, enemy attack timing, player shots, death animations. Drawing the enemies
            // also applies the player's shots to them and moves them between rows.
            syncPlayerPosition();
            drawIntroAnimation(g);
            checkCollisions();
            // On stage 59, a variant-2 boss projectile in flight adds this effect, which is driven
            // by dragonFrame and reset when the projectile leaves.
            if (projectileX[1] != 0 && stageIndex == 59 && enemyType == 2) {
                loadImage(22);
                drawImageClip(g, 5, 150, this.images[22], 166, 0, 75, 39, 0);
                // Four columns from sheet 33 rise 8 pixels per frame; further pieces join after
                // frame 4 and after frame 8.
                if (dragonFrame < 8) {
                    loadImage(33);
                    drawImageClip(g, 5, 120 - (8 * dragonFrame), this.images[33], 0, 0, 5, 48, 0);
                    loadImage(33);
                    drawImageClip(g, 20, 110 - (8 * dragonFrame), this.images[33], 0, 0, 5, 48, 0);
                    loadImage(33);
                    drawImageClip(g, 60, 110 - (8 * dragonFrame), this.images[33], 0, 0, 5, 48, 0);
                    loadImage(33);
                    drawImageClip(g, 75, 120 - (8 * dragonFrame), this.images[33], 0, 0, 5, 48, 0);
                }
                if (dragonFrame > 4) {
                    loadImage(33);
                    drawImageClip(g, 15, 120 - (8 * (dragonFrame - 8)), this.images[33], 5, 0, 3, 22, 0);
                    loadImage(33);
                    drawImageClip(g, 30, 110 - (8 * (dragonFrame - 8)), this.images[33], 5, 0, 3, 22, 0);
                    loadImage(33);
                    drawImageClip(g, 50, 110 - (8 * (dragonFrame - 8)), this.images[33], 5, 0, 3, 22, 0);
                    loadImage(33);
                    drawImageClip(g, 65, 120 - (8 * (dragonFrame - 8)), this.images[33], 5, 0, 3, 22, 0);
                }
                if (dragonFrame > 8) {
                    loadImage(33);
                    drawImageClip(g, 5, 120 - (8 * (dragonFrame - 14)), this.images[33], 0, 0, 5, 8 * (dragonFrame - 8),
                            0);
                    loadImage(33);
                    drawImageClip(g, 20, 110 - (8 * (dragonFrame - 14)), this.images[33], 0, 0, 5, 8 * (dragonFrame - 8),
                            0);
                    loadImage(33);
                    drawImageClip(g, 60, 110 - (8 * (dragonFrame - 14)), this.images[33], 0, 0, 5, 8 * (dragonFrame - 8),
                            0);
                    loadImage(33);
                    drawImageClip(g, 75, 120 - (8 * (dragonFrame - 14)), this.images[33], 0, 0, 5, 8 * (dragonFrame - 8),
                            0);
                }
                dragonFrame++;
            }
            // The hero disappears once defeated; drawLoseEffect draws the ghost instead.
            if (!defeatState) {
                drawPlayer(g);
            }
            drawStageSprites(g);
            spawnEnemies(g);
            // Player shots stop moving once the battle is won.
            if (!battleWon) {
                drawProjectiles(g);
            }
            drawDeathEffects(g);
        }
    }

    /**
     * Picks each stage's enemy sprite sheet and frame layout, then draws each occupied slot. The
     * arguments are the sheet id, the frame width and height, the sheet columns for the idle,
     * hurt, attack and strike frames, and the slot. Boss stages draw only slot 1.
     */
    private void drawStageSprites(Graphics g) {
        if (timer > 41) {
            switch (stageIndex) {
            case 1:
            case 2:
            case 10:
            case 11:
            case 19:
            case 20:
            case 55:
                drawCharacter(g, 23, 23, 42, 0, 2, 1, 3, 0);
                drawCharacter(g, 23, 23, 42, 0, 2, 1, 3, 1);
                drawCharacter(g, 23, 23, 42, 0, 2, 1, 3, 2);
                break;
            case 3:
                drawCharacter(g, 23, 23, 42, 0, 2, 1, 3, 0);
                drawCharacter(g, 26, 26, 38, 1, 3, 2, 0, 1);
                drawCharacter(g, 23, 23, 42, 0, 2, 1, 3, 2);
                break;
            case 4:
            case 13:
            case 22:
            case 28:
            case 29:
            case 31:
            case 37:
            case 38:
            case 41:
            case 46:
            case 47:
            case 51:
            case 56:
                drawCharacter(g, 26, 26, 38, 1, 3, 2, 0, 0);
                drawCharacter(g, 26, 26, 38, 1, 3, 2, 0, 1);
                drawCharacter(g, 26, 26, 38, 1, 3, 2, 0, 2);
                break;
            case 5:
            case 14:
            case 24:
                drawCharacter(g, 26, 26, 38, 1, 3, 2, 0, 0);
                drawCharacter(g, 28, 39, 30, 0, 1, 2, 3, 1);
                drawCharacter(g, 26, 26, 38, 1, 3, 2, 0, 2);
                break;
            case 6:
            case 16:
                drawCharacter(g, 28, 39, 30, 0, 1, 2, 3, 0);
                drawCharacter(g, 26, 26, 38, 1, 3, 2, 0, 1);
                drawCharacter(g, 23, 23, 42, 0, 2, 1, 3, 2);
                break;
            case 7:
            case 15:
            case 25:
            case 33:
            case 34:
            case 39:
            case 43:
            case 48:
            case 52:
            case 57:
                drawCharacter(g, 28, 39, 30, 0, 1, 2, 3, 0);
                drawCharacter(g, 28, 39, 30, 0, 1, 2, 3, 1);
                drawCharacter(g, 28, 39, 30, 0, 1, 2, 3, 2);
                break;
            case 8:
            case 17:
            case 26:
            case 30:
            case 35:
            case 40:
            case 44:
            case 49:
            case 53:
            case 58:
                drawCharacter(g, 6, 40, 36, 1, 2, 3, 0, 0);
                drawCharacter(g, 6, 40, 36, 1, 2, 3, 0, 1);
                drawCharacter(g, 6, 40, 36, 1, 2, 3, 0, 2);
                break;
            case 12:
            case 21:
                drawCharacter(g, 26, 26, 38, 1, 3, 2, 0, 0);
                drawCharacter(g, 23, 23, 42, 0, 2, 1, 3, 1);
                drawCharacter(g, 26, 26, 38, 1, 3, 2, 0, 2);
                break;
            case 23:
                drawCharacter(g, 23, 23, 42, 0, 2, 1, 3, 0);
                drawCharacter(g, 28, 39, 30, 0, 1, 2, 3, 1);
                drawCharacter(g, 23, 23, 42, 0, 2, 1, 3, 2);
                break;
            case 32:
                drawCharacter(g, 30, 27, 32, 0, 2, 1, 1, 1);
                break;
            case 42:
                drawCharacter(g, 31, 97, 90, 0, 3, 1, 2, 1);
                break;
            case 50:
                drawCharacter(g, 32, 50, 49, 0, 3, 1, 2, 1);
                break;
            case 59:
                drawCharacter(g, 34, 56, 87, 0, 3, 1, 2, 1);
                break;
            default:
                break;
            }
            // Enemy hp bars are drawn only from timer 42, together with the enemies.
            drawEnemyHpBars(g);
        }
    }

    /**
     * Sets the blue bar to this stage's entry in stageBarWidths.
     */
    private static void loadStageBarWidth() {
        expBarWidth = stageBarWidths[stageIndex];
    }

    /**
     * Draws one enemy slot and its projectile. It first applies player hits and lane shifts, so
     * those run once per call: three times a frame on normal stages and once on boss stages. An
     * enemy is drawn hurt, attacking or idle. An attack spends ticks 1–2 on the attack column and
     * 3–4 on the strike column, and launches at 5.
     */
    private void drawCharacter(Graphics g, int spriteId, int frameWidth, int frameHeight, int idleColumn,
            int hurtColumn, int attackColumn, int strikeColumn, int slot) {
        applyDamage();
        shiftEnemyLanes();
        int yOffset;
        // Tall boss sheets are drawn higher so that their feet sit on the cell.
        if (spriteId == 31) {
            yOffset = -60;
        } else if (spriteId == 34) {
            yOffset = -50;
        } else if (spriteId == 32) {
            yOffset = -10;
        } else {
            yOffset = 0;
        }
        if (enemyIds[slot] != 0) {
            if (hurtFlags[slot]) {
                loadImage(spriteId);
                drawImageClip(g, laneX[enemyIds[slot]], laneY[enemyIds[slot]] + yOffset, this.images[spriteId],
                        hurtColumn * frameWidth, 0, frameWidth, frameHeight, 0);
                // animTick is shared by all slots, so hurt and attack sequences overlapping in
                // different slots count together.
                animTick++;
                if (animTick > 4) {
                    animTick = 0;
                    hurtFlags[slot] = false;
                }
            } else if (spawnFlags[slot]) {
                animTick++;
                if (animTick < 3) {
                    loadImage(spriteId);
                    drawImageClip(g, laneX[enemyIds[slot]], laneY[enemyIds[slot]] + yOffset, this.images[spriteId],
                            attackColumn * frameWidth, 0, frameWidth, frameHeight, 0);
                    if (spriteId == 34) {
                        loadImage(22);
                        drawImageClip(g, laneX[enemyIds[slot]] - 14, laneY[enemyIds[slot]] + 22 + yOffset,
                                this.images[22], 50, 0, 27, 22, 0);
                    }
                } else if (animTick < 5) {
                    loadImage(spriteId);
                    drawImageClip(g, laneX[enemyIds[slot]], laneY[enemyIds[slot]] + yOffset, this.images[spriteId],
                            strikeColumn * frameWidth, 0, frameWidth, frameHeight, 0);
                } else if (animTick == 5) {
                    // Launch the enemy's projectile just in front of it
                    projectileX[slot] = laneX[enemyIds[slot]] - 29;
                    projectileY[slot] = laneY[enemyIds[slot]] + 4;
                    animTick = 0;
                    spawnFlags[slot] = false;
                    loadImage(spriteId);
                    drawImageClip(g, laneX[enemyIds[slot]], laneY[enemyIds[slot]] + yOffset, this.images[spriteId],
                            strikeColumn * frameWidth, 0, frameWidth, frameHeight, 0);
                    if (spriteId == 23) {
                        loadImage(19);
                        drawImageClip(g, laneX[enemyIds[slot]] - 16, laneY[enemyIds[slot]] + 4, this.images[19], 70, 0,
                                15, 9, 0);
                    }
                }
            } else {
                loadImage(spriteId);
                drawImageClip(g, laneX[enemyIds[slot]], laneY[enemyIds[slot]] + yOffset, this.images[spriteId],
                        idleColumn * frameWidth, 0, frameWidth, frameHeight, 0);
            }
        }
        // Projectiles fly left 8 pixels per frame; sheet 31 and variant-1 sheet 34 move 16, and
        // variant-2 sheet 34 moves 6. From x 91 at 8 per frame, a projectile reaches -29 after 15
        // frames and is removed, since its 29-pixel width is then off screen.
        if (projectileX[slot] != 0) {
            if (spriteId == 31) {
                projectileX[slot] -= 16;
            } else if (spriteId == 34) {
                if (enemyType == 1) {
                    projectileX[slot] -= 16;
                } else if (enemyType == 2) {
                    projectileX[slot] -= 6;
                }
            } else {
                projectileX[slot] -= 8;
            }
            if (spriteId == 23) {
                loadImage(19);
                drawImageClip(g, projectileX[slot], projectileY[slot], this.images[19], 85, 0, 29, 16, 0);
            } else if (spriteId == 26) {
                loadImage(27);
                g.drawImage(this.images[27], projectileX[slot], projectileY[slot], 20);
            } else if (spriteId == 28) {
                // x % 16 < 8 alternates between the two frames as x changes by 8.
                if (projectileX[slot] % 16 < 8) {
                    loadImage(29);
                    drawImageClip(g, projectileX[slot], projectileY[slot], this.images[29], 21, 0, 29, 27, 0);
                } else {
                    loadImage(29);
                    drawImageClip(g, projectileX[slot], projectileY[slot], this.images[29], 50, 0, 28, 27, 0);
                }
            } else if (spriteId == 6) {
                loadImage(29);
                drawImageClip(g, projectileX[slot], projectileY[slot], this.images[29], 78, 0, 34, 7, 0);
            } else if (spriteId == 30) {
                if (enemyType == 1) {
                    if (projectileX[slot] % 16 < 8) {
                        loadImage(29);
                        drawImageClip(g, projectileX[slot], projectileY[slot], this.images[29], 0, 0, 21, 12, 0);
                    } else {
                        loadImage(29);
                        drawImageClip(g, projectileX[slot], projectileY[slot], this.images[29], 0, 12, 21, 12, 0);
                    }
                } else if (enemyType == 2) {
                    if (projectileX[slot] % 16 < 8) {
                        loadImage(22);
                        drawImageClip(g, projectileX[slot], projectileY[slot] - 8, this.images[22], 102, 0, 32, 39, 0);
                    } else {
                        loadImage(22);
                        drawImageClip(g, projectileX[slot], projectileY[slot] - 8, this.images[22], 134, 0, 32, 39, 0);
                    }
                }
            } else if (spriteId == 31) {
                if (enemyType == 1) {
                    loadImage(14);
                    drawImageClip(g, projectileX[slot], projectileY[slot] - 10, this.images[14], 0, 0, 39, 20, 0);
                } else if (enemyType == 2) {
                    loadImage(14);
                    // Variant-2 fire from sheet 31 is drawn on a diagonal, at half its x and
                    // rising as it travels: at projectile x 100 it is drawn at (50, 60).
                    drawImageClip(g, projectileX[slot] / 2, (160 - (projectileX[slot] / 2)) - 50,
                            this.images[14], 87, 0, 69, 50, 0);
                }
            } else if (spriteId == 32) {
                if (enemyType == 1) {
                    loadImage(20);
                    drawImageClip(g, projectileX[slot], projectileY[slot], this.images[20], 191, 0, 60, 15, 0);
                } else if (enemyType == 2) {
                    loadImage(16);
                    // This variant is drawn in all three rows at once, matching the x-only hit
                    // test checkCollisions uses for variant 2 on boss stages.
                    drawImageClip(g, projectileX[slot], laneY[0] + 20, this.images[16], 109, 0, 29, 17, 0);
                    loadImage(16);
                    drawImageClip(g, projectileX[slot], laneY[6] + 20, this.images[16], 109, 0, 29, 17, 0);
                    loadImage(16);
                    drawImageClip(g, projectileX[slot], laneY[12] + 20, this.images[16], 109, 0, 29, 17, 0);
                }
            } else if (spriteId == 34) {
                if (enemyType == 1) {
                    loadImage(22);
                    drawImageClip(g, projectileX[slot], projectileY[slot] - 20, this.images[22], 0, 0, 50, 18, 0);
                } else if (enemyType == 2) {
                    if (dragonFrame < 8) {
                        loadImage(33);
                        drawImageClip(g, 40, 140 - (8 * dragonFrame), this.images[33], 0, 0, 5, 48, 0);
                    }
                    if (dragonFrame > 4) {
                        loadImage(33);
                        drawImageClip(g, 40, 140 - (8 * (dragonFrame - 8)), this.images[33], 5, 0, 3, 22, 0);
                    }
                    if (dragonFrame > 8) {
                        loadImage(33);
                        drawImageClip(g, 40, 140 - (8 * (dragonFrame - 14)), this.images[33], 0, 0, 5,
                                8 * (dragonFrame - 8), 0);
                    }
                }
            }
            // Clearing dragonFrame restarts the stage-59 effect for the next projectile.
            if (projectileX[slot] + 29 <= 0) {
                projectileX[slot] = 0;
                dragonFrame = 0;
            }
        }
    }

    /**
     * Times enemy attacks from timer 42 on. On normal stages each occupied slot gets a turn every
     * 30 frames: slot 0 when timer % 30 is 0, slot 1 at 10 and slot 2 at 20. On boss stages only
     * slot 1 attacks, every 30 frames, and the variant is picked first.
     */
    private static void spawnEnemies(Graphics g) {
        if (timer > 41) {
            if (stageIndex == 32 || stageIndex == 42 || stageIndex == 50 || stageIndex == 59) {
                if (timer % 30 == 0 && enemyIds[1] != 0) {
                    if (Math.abs(random.nextInt()) % 8 == 1) {
                        enemyType = 2;
                    } else {
                        enemyType = 1;
                    }
                    spawnFlags[1] = true;
                    return;
                }
                return;
            } else if (timer % 30 == 0 && enemyIds[0] != 0) {
                spawnFlags[0] = true;
            } else if (timer % 30 == 10 && enemyIds[1] != 0) {
                spawnFlags[1] = true;
            } else if (timer % 30 == 20 && enemyIds[2] != 0) {
                spawnFlags[2] = true;
            }
        }
    }

    /**
     * Moves enemies between rows toward the player's row on every eighth timer value, with an even
     * chance per call. drawCharacter calls this once per slot, so there are up to three chances
     * per frame. Each move changes a cell by 6, which is one row. Nothing moves when all three
     * slots are occupied.
     */
    private static void shiftEnemyLanes() {
        if (timer % 8 == 0 && Math.abs(random.nextInt()) % 2 == 1) {
            // Slots 0 and 2 occupied: slot 0 climbs to the top row when the player is there and
            // drops back to the middle row when the player is lower. For example, cell 10 becomes
            // 4 while laneIndex is 1.
            if (enemyIds[0] != 0 && enemyIds[1] == 0 && enemyIds[2] != 0) {
                if (enemyIds[0] > 8 && laneIndex < 3) {
                    if (enemyIds[0] == 9) {
                        enemyIds[0] = 3;
                    } else if (enemyIds[0] == 10) {
                        enemyIds[0] = 4;
                    } else if (enemyIds[0] == 11) {
                        enemyIds[0] = 5;
                    }
                } else if (enemyIds[0] < 6 && laneIndex > 5) {
                    if (enemyIds[0] == 3) {
                        enemyIds[0] = 9;
                    } else if (enemyIds[0] == 4) {
                        enemyIds[0] = 10;
                    } else if (enemyIds[0] == 5) {
                        enemyIds[0] = 11;
                    }
                }
            } else if (enemyIds[0] == 0 && enemyIds[1] != 0 && enemyIds[2] != 0) {
                if (enemyIds[1] > 8 && laneIndex < 3) {
                    if (enemyIds[1] == 9) {
                        enemyIds[1] = 3;
                    } else if (enemyIds[1] == 10) {
                        enemyIds[1] = 4;
                    } else if (enemyIds[1] == 11) {
                        enemyIds[1] = 5;
                    }
                } else if (enemyIds[1] < 6 && laneIndex > 5) {
                    if (enemyIds[1] == 3) {
                        enemyIds[1] = 9;
                    } else if (enemyIds[1] == 4) {
                        enemyIds[1] = 10;
                    } else if (enemyIds[1] == 5) {
                        enemyIds[1] = 11;
                    }
                }
            } else if (enemyIds[0] != 0 && enemyIds[1] != 0 && enemyIds[2] == 0) {
                if (enemyIds[1] < 12 && laneIndex > 11) {
                    if (enemyIds[1] == 9) {
                        enemyIds[1] = 15;
                    } else if (enemyIds[1] == 10) {
                        enemyIds[1] = 16;
                    } else if (enemyIds[1] == 11) {
                        enemyIds[1] = 17;
                    }
                } else if (enemyIds[1] > 14 && laneIndex < 9) {
                    if (enemyIds[1] == 15) {
                        enemyIds[1] = 9;
                    } else if (enemyIds[1] == 16) {
                        enemyIds[1] = 10;
                    } else if (enemyIds[1] == 17) {
                        enemyIds[1] = 11;
                    }
                }
            } else if (enemyIds[0] == 0 && enemyIds[1] == 0 && enemyIds[2] != 0) {
                if (laneIndex < 3) {
                    if (enemyIds[2] == 9) {
                        enemyIds[2] = 3;
                    } else if (enemyIds[2] == 10) {
                        enemyIds[2] = 4;
                    } else if (enemyIds[2] == 11) {
                        enemyIds[2] = 5;
                    } else if (enemyIds[2] == 15) {
                        enemyIds[2] = 9;
                    } else if (enemyIds[2] == 16) {
                        enemyIds[2] = 10;
                    } else if (enemyIds[2] == 17) {
                        enemyIds[2] = 11;
                    }
                } else if (laneIndex < 9 && laneIndex > 5) {
                    if (enemyIds[2] == 3) {
                        enemyIds[2] = 9;
                    } else if (enemyIds[2] == 4) {
                        enemyIds[2] = 10;
                    } else if (enemyIds[2] == 5) {
                        enemyIds[2] = 11;
                    } else if (enemyIds[2] == 15) {
                        enemyIds[2] = 9;
                    } else if (enemyIds[2] == 16) {
                        enemyIds[2] = 10;
                    } else if (enemyIds[2] == 17) {
                        enemyIds[2] = 11;
                    }
                } else if (laneIndex > 11) {
                    // The two checks run in sequence, but a cell changed by the first no longer
                    // matches the second, so an enemy moves only one row per call: cell 3 goes to
                    // 9, not 15.
                    if (enemyIds[2] == 9) {
                        enemyIds[2] = 15;
                    } else if (enemyIds[2] == 10) {
                        enemyIds[2] = 16;
                    } else if (enemyIds[2] == 11) {
                        enemyIds[2] = 17;
                    }
                    if (enemyIds[2] == 3) {
                        enemyIds[2] = 9;
                    } else if (enemyIds[2] == 4) {
                        enemyIds[2] = 10;
                    } else if (enemyIds[2] == 5) {
                        enemyIds[2] = 11;
                    }
                }
            } else if (enemyIds[0] != 0 && enemyIds[1] == 0 && enemyIds[2] == 0) {
                // Only slot 0 is occupied, and in the next branch only slot 1: the same
                // one-row-at-a-time pursuit.
                if (laneIndex < 3) {
                    if (enemyIds[0] == 9) {
                        enemyIds[0] = 3;
                    } else if (enemyIds[0] == 10) {
                        enemyIds[0] = 4;
                    } else if (enemyIds[0] == 11) {
                        enemyIds[0] = 5;
                    } else if (enemyIds[0] == 15) {
                        enemyIds[0] = 9;
                    } else if (enemyIds[0] == 16) {
                        enemyIds[0] = 10;
                    } else if (enemyIds[0] == 17) {
                        enemyIds[0] = 11;
                    }
                } else if (laneIndex < 9 && laneIndex > 5) {
                    if (enemyIds[0] == 3) {
                        enemyIds[0] = 9;
                    } else if (enemyIds[0] == 4) {
                        enemyIds[0] = 10;
                    } else if (enemyIds[0] == 5) {
                        enemyIds[0] = 11;
                    } else if (enemyIds[0] == 15) {
                        enemyIds[0] = 9;
                    } else if (enemyIds[0] == 16) {
                        enemyIds[0] = 10;
                    } else if (enemyIds[0] == 17) {
                        enemyIds[0] = 11;
                    }
                } else if (laneIndex > 11) {
                    if (enemyIds[0] == 9) {
                        enemyIds[0] = 15;
                    } else if (enemyIds[0] == 10) {
                        enemyIds[0] = 16;
                    } else if (enemyIds[0] == 11) {
                        enemyIds[0] = 17;
                    }
                    if (enemyIds[0] == 3) {
                        enemyIds[0] = 9;
                    } else if (enemyIds[0] == 4) {
                        enemyIds[0] = 10;
                    } else if (enemyIds[0] == 5) {
                        enemyIds[0] = 11;
                    }
                }
            } else if (enemyIds[0] == 0 && enemyIds[1] != 0 && enemyIds[2] == 0) {
                if (laneIndex < 3) {
                    if (enemyIds[1] == 9) {
                        enemyIds[1] = 3;
                    } else if (enemyIds[1] == 10) {
                        enemyIds[1] = 4;
                    } else if (enemyIds[1] == 11) {
                        enemyIds[1] = 5;
                    } else if (enemyIds[1] == 15) {
                        enemyIds[1] = 9;
                    } else if (enemyIds[1] == 16) {
                        enemyIds[1] = 10;
                    } else if (enemyIds[1] == 17) {
                        enemyIds[1] = 11;
                    }
                } else if (laneIndex < 9 && laneIndex > 5) {
                    if (enemyIds[1] == 3) {
                        enemyIds[1] = 9;
                    } else if (enemyIds[1] == 4) {
                        enemyIds[1] = 10;
                    } else if (enemyIds[1] == 5) {
                        enemyIds[1] = 11;
                    } else if (enemyIds[1] == 15) {
                        enemyIds[1] = 9;
                    } else if (enemyIds[1] == 16) {
                        enemyIds[1] = 10;
                    } else if (enemyIds[1] == 17) {
                        enemyIds[1] = 11;
                    }
                } else if (laneIndex > 11) {
                    if (enemyIds[1] == 9) {
                        enemyIds[1] = 15;
                    } else if (enemyIds[1] == 10) {
                        enemyIds[1] = 16;
                    } else if (enemyIds[1] == 11) {
                        enemyIds[1] = 17;
                    }
                    if (enemyIds[1] == 3) {
                        enemyIds[1] = 9;
                    } else if (enemyIds[1] == 4) {
                        enemyIds[1] = 10;
                    } else if (enemyIds[1] == 5) {
                        enemyIds[1] = 11;
                    }
                }
            }
        }
    }

    /**
     * Tests each enemy projectile against the player. A variant-2 boss attack hits on x distance
     * alone, regardless of row, for 30 damage. Other projectiles need centres within 16 pixels
     * across and 18 down; they do 5 damage (10 on boss stages) and are consumed. explosionActive
     * blocks further hits until the hit pose ends.
     */
    private static void checkCollisions() {
        for (int j = 0; j < 3; j++) {
            if (Math.abs(projectileX[j] - playerX) < 16 && enemyType == 2 && !explosionActive && enemyIds[j] != 0
                    && projectileX[j] != 0 && (stageIndex == 32 || stageIndex == 42 || stageIndex == 50 || stageIndex == 59)) {
                explosionActive = true;
                hp -= 30;
            }
            // The centres compared are the projectile's, offset (+15, +8), and the player's,
            // offset (+16, +18). With the player in cell 7 at (22, 135) and a projectile at (20,
            // 139), the differences are 3 and 6, which is a hit.
            if (Math.abs((projectileX[j] + 15) - (playerX + 16)) < 16
                    && Math.abs((projectileY[j] + 8) - (playerY + 18)) < 18 && !explosionActive && enemyIds[j] != 0
                    && projectileX[j] != 0) {
                explosionActive = true;
                if (stageIndex != 32 && stageIndex != 42 && stageIndex != 50 && stageIndex != 59) {
                    hp -= 5;
                } else {
                    hp -= 10;
                }
                projectileX[j] = 0;
            }
        }
        // Hp is clamped at 0, and the death spot is recorded for drawLoseEffect.
        if (hp <= 0) {
            hp = 0;
            defeatState = true;
            deathX = playerX;
            deathY = playerY;
        }
    }

    /**
     * Applies player shots to enemies, then skill damage according to attackType, and declares the
     * win once all three enemy hp values are 0 and the player is not defeated. A basic shot deals
     * 5 to the first overlapping enemy in slot order and is consumed.
     */
    private static void applyDamage() {
        for (int j = 0; j < 2; j++) {
            for (int i = 0; i < 3; i++) {
                // The overlap test compares the shot centre, offset (+10, +4), with the enemy
                // centre, offset (+12, +21): within 12 pixels across and 21 down.
                if (enemyIds[i] != 0 && Math.abs((arrowX[j] + 10) - (laneX[enemyIds[i]] + 12)) < 12
                        && Math.abs((arrowY[j] + 4) - (laneY[enemyIds[i]] + 21)) < 21 && !hitFlags[j]) {
                    enemyHp[i] -= 5;
                    hurtFlags[i] = true;
                    if (enemyHp[i] <= 0) {
                        enemyHp[i] = 0;
                        deathXs[i] = laneX[enemyIds[i]];
                        deathYs[i] = laneY[enemyIds[i]];
                        enemyIds[i] = 0;
                        deathFlags[i] = true;
                    }
                    hitFlags[j] = true;
                    arrowX[j] = 0;
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            // This loop runs per slot. Any death check below applies to slot i only, even when
            // the damage was dealt to all three slots at once.
            if (attackType != 1 && attackType != 3) {
                // Skill 4 damages a band of enemies once per cast. When the player is in the top
                // row it hits enemies with cell ids below 12; otherwise it hits ids above 9. Hero
                // 3's version applies at once; the others wait until the skill shot is within 12
                // pixels of the enemy's x.
                if (attackType == 4) {
                    if (playerClass == 3) {
                        // The archer's volley hits a whole row regardless of the projectile position
                        if (laneIndex < 3) {
                            if (!hitFlags[2]) {
                                if (enemyIds[0] < 12 && enemyHp[0] != 0) {
                                    enemyHp[0] -= 30;
                                    hurtFlags[0] = true;
                                }
                                if (enemyIds[1] < 12 && enemyHp[1] != 0) {
                                    enemyHp[1] -= 30;
                                    hurtFlags[1] = true;
                                }
                                if (enemyIds[2] < 12 && enemyHp[2] != 0) {
                                    enemyHp[2] -= 30;
                                    hurtFlags[2] = true;
                                }
                                hitFlags[2] = true;
                            }
                            if (enemyHp[i] <= 0) {
                                // Negative hp always means a death from this hit. Hp of exactly 0
                                // counts only while the slot is still occupied, so an enemy
                                // already removed is not animated again. A 20-hp enemy taking 30
                                // reaches -10, dies, and is set to hp 0 with cell 0.
                                if (enemyHp[i] < 0 || (enemyHp[i] == 0 && enemyIds[i] != 0)) {
                                    deathXs[i] = laneX[enemyIds[i]];
                                    deathYs[i] = laneY[enemyIds[i]];
                                    deathFlags[i] = true;
                                }
                                enemyHp[i] = 0;
                                enemyIds[i] = 0;
                            }
                        } else {
                            if (!hitFlags[2]) {
                                if (enemyIds[0] > 9 && enemyHp[0] != 0) {
                                    enemyHp[0] -= 30;
                                    hurtFlags[0] = true;
                                }
                                if (enemyIds[1] > 9 && enemyHp[1] != 0) {
                                    enemyHp[1] -= 30;
                                    hurtFlags[1] = true;
                                }
                                if (enemyIds[2] > 9 && enemyHp[2] != 0) {
                                    enemyHp[2] -= 30;
                                    hurtFlags[2] = true;
                                }
                                hitFlags[2] = true;
                            }
                            if (enemyHp[i] <= 0) {
                                if (enemyHp[i] < 0 || (enemyHp[i] == 0 && enemyIds[i] != 0)) {
                                    deathXs[i] = laneX[enemyIds[i]];
                                    deathYs[i] = laneY[enemyIds[i]];
                                    deathFlags[i] = true;
                                }
                                enemyHp[i] = 0;
                                enemyIds[i] = 0;
                            }
                        }
                    } else if (laneIndex < 3) {
                        if (Math.abs((arrowX[2] + 12) - (laneX[enemyIds[i]] + 12)) < 12 && !hitFlags[2]) {
                            if (enemyIds[0] < 12 && enemyHp[0] != 0) {
                                enemyHp[0] -= 30;
                                hurtFlags[0] = true;
                            }
                            if (enemyIds[1] < 12 && enemyHp[1] != 0) {
                                enemyHp[1] -= 30;
                                hurtFlags[1] = true;
                            }
                            if (enemyIds[2] < 12 && enemyHp[2] != 0) {
                                enemyHp[2] -= 30;
                                hurtFlags[2] = true;
                            }
                            hitFlags[2] = true;
                        }
                        if (enemyHp[i] <= 0) {
                            if (enemyHp[i] < 0 || (enemyHp[i] == 0 && enemyIds[i] != 0)) {
                                deathXs[i] = laneX[enemyIds[i]];
                                deathYs[i] = laneY[enemyIds[i]];
                                deathFlags[i] = true;
                            }
                            enemyHp[i] = 0;
                            enemyIds[i] = 0;
                        }
                    } else {
                        if (Math.abs((arrowX[2] + 12) - (laneX[enemyIds[i]] + 12)) < 12 && !hitFlags[2]) {
                            if (enemyIds[0] > 9 && enemyHp[0] != 0) {
                                enemyHp[0] -= 30;
                                hurtFlags[0] = true;
                            }
                            if (enemyIds[1] > 9 && enemyHp[1] != 0) {
                                enemyHp[1] -= 30;
                                hurtFlags[1] = true;
                            }
                            if (enemyIds[2] > 9 && enemyHp[2] != 0) {
                                enemyHp[2] -= 30;
                                hurtFlags[2] = true;
                            }
                            hitFlags[2] = true;
                        }
                        if (enemyHp[i] <= 0) {
                            if (enemyHp[i] < 0 || (enemyHp[i] == 0 && enemyIds[i] != 0)) {
                                deathXs[i] = laneX[enemyIds[i]];
                                deathYs[i] = laneY[enemyIds[i]];
                                deathFlags[i] = true;
                            }
                            enemyHp[i] = 0;
                            enemyIds[i] = 0;
                        }
                    }
                } else if (attackType == 5) {
                    // Skill 5 deals 50 to every living enemy once the skill shot passes x 88.
                    if (88 - arrowX[2] < 0 && !hitFlags[2]) {
                        if (enemyHp[0] != 0) {
                            enemyHp[0] -= 50;
                            hurtFlags[0] = true;
                        }
                        if (enemyHp[1] != 0) {
                            enemyHp[1] -= 50;
                            hurtFlags[1] = true;
                        }
                        if (enemyHp[2] != 0) {
                            enemyHp[2] -= 50;
                            hurtFlags[2] = true;
                        }
                        hitFlags[2] = true;
                    }
                    if (enemyHp[i] <= 0) {
                        if (enemyHp[i] < 0 || (enemyHp[i] == 0 && enemyIds[i] != 0)) {
                            deathXs[i] = laneX[enemyIds[i]];
                            deathYs[i] = laneY[enemyIds[i]];
                            deathFlags[i] = true;
                        }
                        enemyHp[i] = 0;
                        enemyIds[i] = 0;
                    }
                }
            } else if (Math.abs((arrowX[2] + 12) - (laneX[enemyIds[i]] + 12)) < 12
                    && Math.abs((arrowY[2] + 12) - (laneY[enemyIds[i]] + 21)) < 21 && !hitFlags[2] && arrowX[2] > 60) {
                if (attackType == 1) {
                    enemyHp[i] -= 10;
                } else if (attackType == 3) {
                    enemyHp[i] -= 20;
                }
                hurtFlags[i] = true;
                if (enemyHp[i] <= 0) {
                    enemyHp[i] = 0;
                    deathXs[i] = laneX[enemyIds[i]];
                    deathYs[i] = laneY[enemyIds[i]];
                    deathFlags[i] = true;
                    enemyIds[i] = 0;
                }
                hitFlags[2] = true;
            }
        }
        // Empty slots carry hp 0 from setEnemySlots, so they count as defeated here.
        if (enemyHp[0] == 0 && enemyHp[1] == 0 && enemyHp[2] == 0 && !defeatState) {
            battleWon = true;
        }
    }

    /**
     * Win sequence over endAnim 1 to 28. The text rises 10 pixels per frame until frame 9 and
     * holds until 15, then bars close from top and bottom over 16 to 22. Frame 23 leaves the
     * battle and resets for the map, 24 to 27 reopen with strips, and 28 ends the sequence,
     * starting a chapter transition after a chapter-end stage.
     */
    private void drawWinEffect(Graphics g) {
        if (endAnim < 28) {
            endAnim++;
        }
        if (endAnim < 10) {
            // The first frame stops every player shot and animation, so nothing keeps moving
            // behind the text.
            if (endAnim == 1) {
                for (int i = 0; i < 3; i++) {
                    arrowX[i] = 0;
                    arrowY[i] = 0;
                }
                attackType = 0;
                attackFrame = 0;
            }
            loadStageBarWidth();
            g.setColor(16766580);
            g.drawString(winText, 88, 180 - (endAnim * 10), 17);
            // Stages where applyStageSettings raises the level also show the level-up text and a
            // full red hp bar, matching the refill applied at frame 23.
            switch (stageIndex) {
            case 3:
            case 8:
            case 12:
            case 17:
            case 21:
            case 26:
            case 30:
            case 32:
            case 36:
            case 40:
            case 42:
            case 45:
            case 48:
            case 50:
                g.setColor(16766580);
                g.drawString(levelUpText, 88, 200 - (endAnim * 10), 17);
                g.setColor(255, 0, 0);
                g.fillRect(25, 5, 48, 6);
                break;
            default:
                break;
            }
        } else if (endAnim <= 15) {
            g.setColor(16766580);
            g.drawString(winText, 88, 90, 17);
            switch (stageIndex) {
            case 3:
            case 8:
            case 12:
            case 17:
            case 21:
            case 26:
            case 30:
            case 32:
            case 36:
            case 40:
            case 42:
            case 45:
            case 48:
            case 50:
                g.setColor(16766580);
                g.drawString(levelUpText, 88, 110, 17);
                g.setColor(255, 0, 0);
                g.fillRect(25, 5, 48, 6);
                break;
            default:
                break;
            }
        } else if (endAnim > 15 && endAnim < 23) {
            g.setColor(0);
            // At frame 16 both bars are empty; at 22 the top bar is 96 pixels tall and the bottom
            // one starts at y 112.
            g.fillRect(0, 0, 176, 16 * (endAnim - 16));
            g.fillRect(0, 208 - (16 * (endAnim - 16)), 176, 16 * (endAnim - 11));
        } else if (endAnim == 23) {
            // Frame 23 frees all battle images, calls mapView.loadImages, and sets pathStep to 0
            // so the marker sits at the stage's end point. It also sets introStep to 45, which
            // keeps drawGame's own strip wipe off.
            for (int i = 0; i < 45; i++) {
                this.images[i] = null;
            }
            inBattle = false;
            mapView.loadImages();
            applyStageSettings();
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            introStep = 45;
            timer = 0;
            pathStep = 0;
        } else if (endAnim > 15 && endAnim < 28) {
            for (int j = 0; j < 11; j++) {
                g.setColor(0);
                g.fillRect(0 + (16 * j), 0, 16 - (4 * (endAnim - 23)), 208);
            }
        } else if (endAnim == 28) {
            battleWon = false;
            // The chapter-end stages are 8, 17, 26, 35, 44, 53 and 59.
            if (stageIndex == 8 || stageIndex == 17 || stageIndex == 26 || stageIndex == 35 || stageIndex == 44
                    || stageIndex == 53 || stageIndex == 59) {
                currentState = STATE_TRANSITION;
                transitionStep = 0;
                applyStageSettings();
            }
            endAnim = 0;
        }
    }

    /**
     * Loss sequence over endAnim 1 to 35. The player's ghost rises while the loss text climbs, the
     * text holds, and bars close. The bold game-over screen then shows for frames 23 to 34, and
     * frame 35 returns to the start menu with the cache cleared.
     */
    private void drawLoseEffect(Graphics g) {
        if (endAnim < 35) {
            endAnim++;
        }
        if (endAnim < 10) {
            if (endAnim < 8) {
                loadImage(37);
                drawImageClip(g, deathX, (deathY - 30) - (4 * endAnim), this.images[37], 0, 0, 23, 34, 0);
            } else if (endAnim < 10) {
                loadImage(37);
                drawImageClip(g, deathX, (deathY - 30) - 32, this.images[37], 23, 0, 23, 34, 0);
            }
            // The text rises 8 pixels per frame, starting from y 172 at frame 1.
            drawText(g, 88, 180 - (8 * endAnim), loseText, 16776960, 16711680, 17);
        } else if (endAnim < 15) {
            drawText(g, 88, 108, loseText, 16776960, 16711680, 17);
        } else if (endAnim < 23) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 16 * (endAnim - 16));
            g.fillRect(0, 208 - (16 * (endAnim - 16)), 176, 16 * (endAnim - 11));
        } else if (endAnim < 35) {
            Font currentFont = Font.getDefaultFont();
            // The default font is restored before the frame ends.
            g.setFont(Font.getFont(currentFont.getFace(), Font.STYLE_BOLD, currentFont.getSize()));
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            drawText(g, 88, 108, gameOverText, 16776960, 16711680, 17);
            g.setFont(Font.getDefaultFont());
        } else if (endAnim == 35) {
            g.setColor(0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            for (int i = 0; i < 45; i++) {
                this.images[i] = null;
            }
            // Returning to the start menu leaves stageIndex and hp as they were; the start menu
            // choices rebuild them.
            defeatState = false;
            inBattle = false;
            gameView = false;
            currentState = STATE_START_MENU;
            timer = 0;
            pathStep = 0;
        }
    }

    /**
     * Chapter-end sequence over transitionStep 1 to 12. Steps 1–2 show only the map, and 3–6 close
     * it with widening black strips. Step 7 switches the hero or opens the next chapter's text,
     * 8–11 reopen on the new marker, and 12 returns to the map and calls applyStageSettings for
     * the new stage.
     */
    private void drawTransition(Graphics g) {
        if (stageIndex == 8) {
            chapterMarker = 1;
        } else if (stageIndex == 17) {
            chapterMarker = 2;
        } else if (stageIndex == 26) {
            chapterMarker = 3;
        } else if (stageIndex == 35) {
            chapterMarker = 4;
        } else if (stageIndex == 44) {
            chapterMarker = 5;
        } else if (stageIndex == 53) {
            chapterMarker = 6;
        } else if (stageIndex == 59) {
            chapterMarker = 7;
        }
        // Markers 1, 2, 4 and 5 hand over to the next hero on the same map at a starting stage.
        // Markers 3, 6 and 7 go to the text of chapter 2, chapter 3 or the ending.
        switch (chapterMarker) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
            if (transitionStep < 12) {
                transitionStep++;
            }
            if (transitionStep >= 3) {
                if (transitionStep < 7) {
                    for (int i = 0; i < 11; i++) {
                        g.setColor(0);
                        g.fillRect(0 + (16 * i), 0, 4 * (transitionStep - 3), 208);
                    }
                    return;
                } else if (transitionStep == 7) {
                    g.setColor(0);
                    g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                    if (chapterMarker == 1) {
                        // After stage 8, hero 2 starts at stage 9; applyStageSettings at step 12
                        // gives it level 1 and 80 hp.
                        playerClass = 2;
                        targetX = 160;
                        targetY = 96;
                        MapView.offsetX = -336;
                        MapView.offsetY = 0;
                        stageIndex = 9;
                        return;
                    } else if (chapterMarker == 2) {
                        playerClass = 3;
                        targetX = 128;
                        targetY = 164;
                        MapView.offsetX = -336;
                        MapView.offsetY = -160;
                        stageIndex = 18;
                        return;
                    } else if (chapterMarker == 3) {
                        currentState = STATE_NEW_GAME;
                        chapter = 2;
                        introStep = 0;
                        return;
                    } else if (chapterMarker == 4) {
                        MapView.offsetX = -144;
                        MapView.offsetY = -160;
                        targetX = 64;
                        targetY = 192;
                        playerClass = 2;
                        stageIndex = 36;
                        return;
                    } else if (chapterMarker == 5) {
                        MapView.offsetX = -144;
                        MapView.offsetY = -160;
                        targetX = 96;
                        targetY = 192;
                        playerClass = 3;
                        stageIndex = 45;
                        return;
                    } else if (chapterMarker == 6) {
                        currentState = STATE_NEW_GAME;
                        chapter = 3;
                        introStep = 0;
                        return;
                    } else if (chapterMarker == 7) {
                        currentState = STATE_NEW_GAME;
                        chapter = 4;
                        introStep = 0;
                        return;
                    } else {
                        return;
                    }
                } else if (transitionStep < 12) {
                    loadImage(0);
                    drawImageClip(g, targetX, targetY, this.images[0], 16 * (playerClass - 1), 0, 16, 16, 0);
                    for (int j = 0; j < 11; j++) {
                        g.setColor(0);
                        g.fillRect(0 + (16 * j), 0, 16 - (4 * (transitionStep - 7)), 208);
                    }
                    return;
                } else if (transitionStep == 12) {
                    loadImage(0);
                    drawImageClip(g, targetX, targetY, this.images[0], 16 * (playerClass - 1), 0, 16, 16, 0);
                    currentState = STATE_GAME;
                    applyStageSettings();
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        default:
            return;
        }
    }

    /**
     * Draws the hero for one frame and runs its attack timing, in priority order: hit pose, basic
     * attack, skill cast, idle. A basic attack launches a shot at frame 5. A skill either launches
     * the skill shot, heals, or (hero 3's skill 4) only animates. Nothing is drawn before timer
     * 42.
     */
    private void drawPlayer(Graphics g) {
        if (timer > 41) {
            if (playerClass == 1) {
                loadImage(4);
                // A hit cancels any attack or skill in progress; the hit pose lasts six frames.
                if (explosionActive) {
                    explodeFrame++;
                    attackFrame = 0;
                    attacking = false;
                    skillCasting = false;
                    if (explodeFrame < 6) {
                        loadImage(4);
                        drawImageClip(g, playerX, playerY, this.images[4], 0, 0, 36, 38, 20);
                    } else if (explodeFrame == 6) {
                        explodeFrame = 0;
                        explosionActive = false;
                        loadImage(4);
                        drawImageClip(g, playerX, playerY, this.images[4], 36, 0, 36, 38, 20);
                    }
                } else if (attacking && !battleWon) {
                    attackFrame++;
                    if (attackFrame < 3) {
                        loadImage(4);
                        drawImageClip(g, playerX, playerY, this.images[4], 72, 0, 36, 38, 20);
                    } else if (attackFrame < 5) {
                        loadImage(4);
                        drawImageClip(g, playerX, playerY, this.images[4], 108, 0, 36, 38, 20);
                    } else if (attackFrame == 5) {
                        attacking = false;
                        attackFrame = 0;
                        // The shot goes into the first free basic slot, starting 36 pixels right
                        // of and 24 below the cell's corner.
                        if (arrowX[0] == 0) {
                            arrowX[0] = laneX[laneIndex] + 36;
                            arrowY[0] = laneY[laneIndex] + 24;
                            hitFlags[0] = false;
                        } else if (arrowX[0] != 0 && arrowX[1] == 0) {
                            arrowX[1] = laneX[laneIndex] + 36;
                            arrowY[1] = laneY[laneIndex] + 24;
                            hitFlags[1] = false;
                        }
                        loadImage(4);
                        drawImageClip(g, playerX, playerY, this.images[4], 36, 0, 36, 38, 20);
                    }
                } else if (skillCasting && !battleWon) {
                    attackFrame++;
                    if (attackType == 2) {
                        if (attackFrame < 9) {
                            loadImage(4);
                            drawImageClip(g, playerX, playerY, this.images[4], 72, 0, 36, 38, 0);
                        }
                        if (attackFrame < 3) {
                            loadImage(13);
                            drawImageClip(g, playerX + 16, playerY - 8, this.images[13], 0, 0, 7, 7, 0);
                        } else if (attackFrame < 5) {
                            loadImage(13);
                            drawImageClip(g, playerX + 11, playerY - 12, this.images[13], 7, 0, 16, 11, 0);
                        } else if (attackFrame < 9) {
                            loadImage(13);
                            drawImageClip(g, playerX + 8, playerY - 28, this.images[13], 0, 11, 23, 23, 0);
                        } else if (attackFrame == 9) {
                            skillCasting = false;
                            attackFrame = 0;
                            // The heal of 20 is capped at maxHp: 50 of 80 becomes 70, and 70 of 80
                            // becomes 80.
                            if (hp < maxHp - 20) {
                                hp += 20;
                            } else {
                                hp = maxHp;
                            }
                            loadImage(4);
                            drawImageClip(g, playerX, playerY, this.images[4], 36, 0, 36, 38, 0);
                        }
                    } else if (attackType == 5) {
                        if (attackFrame < 6) {
                            loadImage(4);
                            drawImageClip(g, playerX, playerY, this.images[4], 72, 0, 36, 38, 0);
                            loadImage(5);
                            drawImageClip(g, playerX + 30, (playerY + 20) - (4 * (attackFrame - 1)), this.images[5], 8, 8,
                                    12, 12, 20);
                        } else if (attackFrame == 6) {
                            skillCasting = false;
                            attackFrame = 0;
                            // Records the start position so drawProjectiles can time the shot's
                            // growth.
                            if (arrowX[2] == 0) {
                                arrowX[2] = laneX[laneIndex] + 27;
                                arrowStartX = arrowX[2];
                                arrowY[2] = laneY[laneIndex] + 11;
                            }
                        }
                    } else if (attackFrame < 3) {
                        loadImage(4);
                        drawImageClip(g, playerX, playerY, this.images[4], 72, 0, 36, 38, 20);
                    } else if (attackFrame < 5) {
                        loadImage(4);
                        drawImageClip(g, playerX, playerY, this.images[4], 108, 0, 36, 38, 0);
                        if (attackType == 1 || attackType == 3) {
                            loadImage(12);
                            drawImageClip(g, playerX + 36, playerY, this.images[12], 0, 0, 17, 24, 0);
                        }
                    } else if (attackFrame == 5) {
                        skillCasting = false;
                        attackFrame = 0;
                        // Hero 1's skill 4 always starts at (58, 40) and falls diagonally instead
                        // of leaving from the player's cell.
                        if (attackType == 4) {
                            if (arrowX[2] == 0) {
                                arrowX[2] = 58;
                                arrowY[2] = 40;
                            }
                        } else if (arrowX[2] == 0) {
                            arrowX[2] = laneX[laneIndex] + 27;
                            arrowY[2] = laneY[laneIndex] + 11;
                        }
                        loadImage(4);
                        drawImageClip(g, playerX, playerY, this.images[4], 36, 0, 36, 38, 0);
                    }
                } else {
                    loadImage(4);
                    drawImageClip(g, playerX, playerY, this.images[4], 36, 0, 36, 38, 0);
                }
            } else if (playerClass == 2) {
                if (explosionActive) {
                    explodeFrame++;
                    attackFrame = 0;
                    attacking = false;
                    skillCasting = false;
                    if (explodeFrame < 6) {
                        loadImage(15);
                        drawImageClip(g, playerX, playerY, this.images[15], 0, 0, 27, 36, 0);
                    } else if (explodeFrame == 6) {
                        explodeFrame = 0;
                        explosionActive = false;
                        loadImage(15);
                        drawImageClip(g, playerX, playerY, this.images[15], 27, 0, 27, 36, 0);
                    }
                } else if (attacking && !battleWon) {
                    attackFrame++;
                    if (attackFrame < 3) {
                        loadImage(15);
                        drawImageClip(g, playerX, playerY, this.images[15], 54, 0, 27, 36, 0);
                    } else if (attackFrame < 5) {
                        loadImage(15);
                        drawImageClip(g, playerX, playerY, this.images[15], 81, 0, 27, 36, 0);
                    } else if (attackFrame == 5) {
                        attacking = false;
                        attackFrame = 0;
                        if (arrowX[0] == 0) {
                            arrowX[0] = laneX[laneIndex] + 20;
                            arrowY[0] = laneY[laneIndex] + 13;
                            hitFlags[0] = false;
                        } else if (arrowX[0] != 0 && arrowX[1] == 0) {
                            arrowX[1] = laneX[laneIndex] + 20;
                            arrowY[1] = laneY[laneIndex] + 13;
                            hitFlags[1] = false;
                        }
                        loadImage(15);
                        drawImageClip(g, playerX, playerY, this.images[15], 27, 0, 27, 36, 0);
                    }
                } else if (skillCasting && !battleWon) {
                    attackFrame++;
                    if (attackType == 2) {
                        if (attackFrame < 9) {
                            loadImage(15);
                            drawImageClip(g, playerX, playerY, this.images[15], 54, 0, 27, 36, 0);
                        }
                        if (attackFrame < 3) {
                            loadImage(13);
                            drawImageClip(g, playerX + 13, playerY - 8, this.images[13], 0, 0, 7, 7, 0);
                        } else if (attackFrame < 5) {
                            loadImage(13);
                            drawImageClip(g, playerX + 8, playerY - 12, this.images[13], 7, 0, 16, 11, 0);
                        } else if (attackFrame < 9) {
                            loadImage(13);
                            drawImageClip(g, playerX + 5, playerY - 28, this.images[13], 0, 11, 23, 23, 0);
                        } else if (attackFrame == 9) {
                            skillCasting = false;
                            attackFrame = 0;
                            if (hp < maxHp - 20) {
                                hp += 20;
                            } else {
                                hp = maxHp;
                            }
                            loadImage(15);
                            drawImageClip(g, playerX, playerY, this.images[15], 27, 0, 27, 36, 0);
                        }
                    } else if (attackFrame < 3) {
                        loadImage(15);
                        drawImageClip(g, playerX, playerY, this.images[15], 54, 0, 27, 36, 0);
                    } else if (attackFrame < 5) {
                        loadImage(15);
                        drawImageClip(g, playerX, playerY, this.images[15], 81, 0, 27, 36, 0);
                    } else if (attackFrame == 5) {
                        skillCasting = false;
                        attackFrame = 0;
                        // Hero 2's skill 5 starts at (68, 40) and falls as a storm.
                        if (attackType == 5) {
                            if (arrowX[2] == 0) {
                                arrowX[2] = 68;
                                arrowY[2] = 40;
                            }
                        } else if (arrowX[2] == 0) {
                            arrowX[2] = laneX[laneIndex] + 27;
                            arrowY[2] = laneY[laneIndex] + 11;
                        }
                        loadImage(15);
                        drawImageClip(g, playerX, playerY, this.images[15], 27, 0, 27, 36, 0);
                    }
                } else {
                    loadImage(15);
                    drawImageClip(g, playerX, playerY, this.images[15], 27, 0, 27, 36, 0);
                }
            } else if (playerClass == 3) {
                if (explosionActive) {
                    explodeFrame++;
                    attackFrame = 0;
                    attacking = false;
                    skillCasting = false;
                    if (explodeFrame < 6) {
                        loadImage(18);
                        drawImageClip(g, playerX, playerY, this.images[18], 0, 0, 33, 36, 20);
                    } else if (explodeFrame == 6) {
                        explodeFrame = 0;
                        explosionActive = false;
                        loadImage(18);
                        drawImageClip(g, playerX, playerY, this.images[18], 33, 0, 33, 36, 20);
                    }
                } else if (attacking && !battleWon) {
                    attackFrame++;
                    if (attackFrame < 3) {
                        loadImage(18);
                        drawImageClip(g, playerX, playerY, this.images[18], 66, 0, 33, 36, 0);
                    } else if (attackFrame < 5) {
                        loadImage(18);
                        drawImageClip(g, playerX, playerY, this.images[18], 99, 0, 33, 36, 0);
                    } else if (attackFrame == 5) {
                        attacking = false;
                        attackFrame = 0;
                        if (arrowX[0] == 0) {
                            arrowX[0] = laneX[laneIndex] + 20;
                            arrowY[0] = laneY[laneIndex] + 13;
                            hitFlags[0] = false;
                        } else if (arrowX[0] != 0 && arrowX[1] == 0) {
                            arrowX[1] = laneX[laneIndex] + 20;
                            arrowY[1] = laneY[laneIndex] + 13;
                            hitFlags[1] = false;
                        }
                        loadImage(18);
                        drawImageClip(g, playerX, playerY, this.images[18], 33, 0, 33, 36, 0);
                    }
                } else if (skillCasting && !battleWon) {
                    attackFrame++;
                    if (attackType == 2) {
                        if (attackFrame < 9) {
                            loadImage(18);
                            drawImageClip(g, playerX, playerY, this.images[18], 66, 0, 33, 36, 0);
                        }
                        if (attackFrame < 3) {
                            loadImage(13);
                            drawImageClip(g, playerX + 13, playerY - 8, this.images[13], 0, 0, 7, 7, 0);
                        } else if (attackFrame < 5) {
                            loadImage(13);
                            drawImageClip(g, playerX + 8, playerY - 12, this.images[13], 7, 0, 16, 11, 0);
                        } else if (attackFrame < 9) {
                            loadImage(13);
                            drawImageClip(g, playerX + 5, playerY - 28, this.images[13], 0, 11, 23, 23, 0);
                        } else if (attackFrame == 9) {
                            skillCasting = false;
                            attackFrame = 0;
                            if (hp < maxHp - 20) {
                                hp += 20;
                            } else {
                                hp = maxHp;
                            }
                            loadImage(18);
                            drawImageClip(g, playerX, playerY, this.images[18], 33, 0, 33, 36, 0);
                        }
                    } else if (attackType == 4) {
                        if (attackFrame < 3) {
                            loadImage(18);
                            drawImageClip(g, playerX, playerY, this.images[18], 66, 0, 33, 36, 0);
                            loadImage(21);
                            drawImageClip(g, playerX + 10, playerY + 4, this.images[21], 47, 0, 25, 17, 0);
                        } else if (attackFrame < 5) {
                            loadImage(3);
                            g.drawImage(this.images[3], playerX + 32, playerY, 20);
                        } else if (attackFrame < 7) {
                            loadImage(20);
                            drawImageClip(g, 94, playerY + 3, this.images[20], 119, 0, 71, 12, 0);
                        } else if (attackFrame < 9) {
                            loadImage(20);
                            drawImageClip(g, 70, playerY, this.images[20], 0, 0, 119, 18, 0);
                        } else if (attackFrame < 11) {
                            loadImage(20);
                            drawImageClip(g, 94, playerY + 3, this.images[20], 119, 0, 71, 12, 0);
                        } else if (attackFrame < 13) {
                            g.drawImage(this.images[3], playerX + 32, playerY, 20);
                        } else if (attackFrame == 13) {
                            skillCasting = false;
                            attackFrame = 0;
                            loadImage(18);
                            drawImageClip(g, playerX, playerY, this.images[18], 33, 0, 33, 36, 0);
                        }
                    } else if (attackFrame < 3) {
                        loadImage(18);
                        drawImageClip(g, playerX, playerY, this.images[18], 66, 0, 33, 36, 0);
                    } else if (attackFrame < 5) {
                        loadImage(18);
                        drawImageClip(g, playerX, playerY, this.images[18], 99, 0, 33, 36, 0);
                    } else if (attackFrame == 5) {
                        skillCasting = false;
                        attackFrame = 0;
                        if (arrowX[2] == 0) {
                            arrowX[2] = laneX[laneIndex] + 27;
                            arrowY[2] = laneY[laneIndex] + 9;
                        }
                        loadImage(18);
                        drawImageClip(g, playerX, playerY, this.images[18], 33, 0, 33, 36, 0);
                    }
                } else {
                    loadImage(18);
                    drawImageClip(g, playerX, playerY, this.images[18], 33, 0, 33, 36, 0);
                }
            }
        }
    }

    /**
     * Moves and draws the player's shots for one frame. Basic shots move 8 pixels per frame and
     * are freed at x 168. The skill shot's path and art depend on the hero and on attackType.
     */
    private void drawProjectiles(Graphics g) {
        switch (playerClass) {
        case 1:
            for (int i = 0; i < 2; i++) {
                if (arrowX[i] != 0) {
                    if (arrowX[i] < 168) {
                        arrowX[i] = arrowX[i] + 8;
                        loadImage(4);
                        drawImageClip(g, arrowX[i], arrowY[i], this.images[4], 144, 27, 16, 11, 0);
                    } else if (arrowX[i] >= 168) {
                        arrowX[i] = 0;
                    }
                }
            }
            if (attackType == 1) {
                if (arrowX[2] != 0) {
                    if (arrowX[2] < 168) {
                        arrowX[2] = arrowX[2] + 8;
                        loadImage(12);
                        drawImageClip(g, arrowX[2], arrowY[2], this.images[12], 18, 0, 25, 24, 0);
                        return;
                    } else if (arrowX[2] >= 168) {
                        arrowX[2] = 0;
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else if (attackType == 2) {
                return;
            } else {
                if (attackType == 3) {
                    if (arrowX[2] != 0) {
                        if (arrowX[2] < 168) {
                            arrowX[2] = arrowX[2] + 8;
                            loadImage(12);
                            drawImageClip(g, arrowX[2], arrowY[2], this.images[12], 18, 0, 25, 24, 0);
                            loadImage(12);
                            drawImageClip(g, arrowX[2] + 17, arrowY[2], this.images[12], 18, 0, 25, 24, 0);
                            return;
                        } else if (arrowX[2] >= 168) {
                            arrowX[2] = 0;
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (attackType == 4) {
                    if (arrowX[2] != 0) {
                        // The shot moves 5 right and 8 down per frame, switches to a second sprite
                        // after y 84, and is freed at y 148. From (58, 40) it is at (88, 88) after
                        // six frames.
                        if (arrowY[2] <= 84) {
                            arrowX[2] = arrowX[2] + 5;
                            arrowY[2] = arrowY[2] + 8;
                            loadImage(14);
                            drawImageClip(g, arrowX[2], arrowY[2], this.images[14], 156, 0, 38, 31, 0);
                            return;
                        } else if (arrowY[2] < 148) {
                            arrowX[2] = arrowX[2] + 5;
                            arrowY[2] = arrowY[2] + 8;
                            loadImage(14);
                            drawImageClip(g, arrowX[2], arrowY[2], this.images[14], 194, 0, 45, 42, 0);
                            return;
                        } else if (arrowY[2] >= 148) {
                            arrowX[2] = 0;
                            arrowY[2] = 0;
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (attackType == 5 && arrowX[2] != 0) {
                    // Only the first frame passes these tests, because after it the shot has moved
                    // 18 pixels and the later +16 steps leave both windows behind. With a start of
                    // 49 (cell 7), the shot is at 67, 83, 99 and so on. applyDamage triggers skill
                    // 5 once it is past 88, on the third frame.
                    if (arrowX[2] < arrowStartX + 6) {
                        arrowX[2] = arrowX[2] + 2;
                        loadImage(5);
                        drawImageClip(g, arrowX[2], arrowY[2], this.images[5], 8, 8, 12, 12, 0);
                    } else if (arrowX[2] < arrowStartX + 12) {
                        arrowX[2] = arrowX[2] + 2;
                        loadImage(5);
                        drawImageClip(g, arrowX[2], arrowY[2], this.images[5], 0, 0, 28, 28, 0);
                    }
                    if (arrowX[2] < 168) {
                        arrowX[2] = arrowX[2] + 16;
                        loadImage(5);
                        drawImageClip(g, arrowX[2] - 20, arrowY[2] - 10, this.images[5], 72, 0, 88, 48, 0);
                        if (arrowX[2] < arrowStartX + 44) {
                            loadImage(5);
                            drawImageClip(g, arrowX[2] + 15, arrowY[2] - 15, this.images[5], 28, 0, 44, 48, 0);
                        }
                    } else if (arrowX[2] >= 168) {
                        arrowX[2] = 0;
                    }
                }
            }
            return;
        case 2:
            for (int j = 0; j < 2; j++) {
                if (arrowX[j] != 0) {
                    if (arrowX[j] < 168) {
                        arrowX[j] = arrowX[j] + 8;
                        loadImage(15);
                        drawImageClip(g, arrowX[j], arrowY[j], this.images[15], 108, 27, 19, 9, 0);
                    } else if (arrowX[j] >= 168) {
                        arrowX[j] = 0;
                    }
                }
            }
            if (attackType == 1) {
                if (arrowX[2] != 0) {
                    if (arrowX[2] < 168) {
                        arrowX[2] = arrowX[2] + 8;
                        loadImage(16);
                        drawImageClip(g, arrowX[2], arrowY[2], this.images[16], 74, 0, 35, 16, 0);
                        return;
                    } else if (arrowX[2] >= 168) {
                        arrowX[2] = 0;
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else if (attackType == 2) {
                return;
            } else {
                if (attackType == 3) {
                    if (arrowX[2] != 0) {
                        if (arrowX[2] < 168) {
                            arrowX[2] = arrowX[2] + 8;
                            loadImage(16);
                            drawImageClip(g, arrowX[2], arrowY[2] + 10, this.images[16], 0, 0, 27, 14, 0);
                            return;
                        } else if (arrowX[2] >= 168) {
                            arrowX[2] = 0;
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (attackType == 4) {
                    if (arrowX[2] != 0) {
                        if (arrowX[2] < 168) {
                            arrowX[2] = arrowX[2] + 8;
                            loadImage(16);
                            drawImageClip(g, arrowX[2], arrowY[2] + 7, this.images[16], 109, 0, 29, 17, 0);
                            return;
                        } else if (arrowX[2] >= 168) {
                            arrowX[2] = 0;
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (attackType == 5 && arrowX[2] != 0) {
                    // The storm falls 4 right and 8 down per frame inside a clip from y 40 to 188.
                    // Starting from y 40, it is freed after 31 frames at y 288.
                    if (arrowY[2] < 288) {
                        arrowX[2] = arrowX[2] + 4;
                        arrowY[2] = arrowY[2] + 8;
                        g.setClip(0, 40, 176, 148);
                        loadImage(17);
                        g.drawImage(this.images[17], arrowX[2], arrowY[2], 0);
                        g.drawImage(this.images[17], arrowX[2] + 12, arrowY[2] - 48, 0);
                        g.drawImage(this.images[17], arrowX[2] - 42, arrowY[2] - 59, 0);
                        g.drawImage(this.images[17], arrowX[2] - 22, arrowY[2] - 108, 0);
                        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                        return;
                    } else if (arrowY[2] >= 288) {
                        arrowX[2] = 0;
                        arrowY[2] = 0;
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
        case 3:
            for (int j = 0; j < 2; j++) {
                if (arrowX[j] != 0) {
                    if (arrowX[j] < 168) {
                        arrowX[j] = arrowX[j] + 8;
                        loadImage(18);
                        drawImageClip(g, arrowX[j], arrowY[j], this.images[18], 132, 29, 27, 7, 0);
                    } else if (arrowX[j] >= 168) {
                        arrowX[j] = 0;
                    }
                }
            }
            if (attackType == 1) {
                if (arrowX[2] != 0) {
                    if (arrowX[2] < 168) {
                        arrowX[2] = arrowX[2] + 8;
                        if (arrowX[2] % 16 < 8) {
                            loadImage(19);
                            drawImageClip(g, arrowX[2], arrowY[2], this.images[19], 0, 0, 32, 16, 0);
                            return;
                        }
                        loadImage(19);
                        drawImageClip(g, arrowX[2], arrowY[2], this.images[19], 32, 0, 38, 16, 0);
                        return;
                    } else if (arrowX[2] >= 168) {
                        arrowX[2] = 0;
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else if (attackType == 2) {
                return;
            } else {
                if (attackType == 3) {
                    if (arrowX[2] != 0) {
                        if (arrowX[2] < 168) {
                            arrowX[2] = arrowX[2] + 8;
                            if (arrowX[2] % 16 < 8) {
                                loadImage(19);
                                drawImageClip(g, arrowX[2], arrowY[2], this.images[19], 0, 0, 32, 16, 0);
                                loadImage(19);
                                drawImageClip(g, arrowX[2] + 32, arrowY[2], this.images[19], 0, 0, 32, 16, 0);
                                return;
                            }
                            loadImage(19);
                            drawImageClip(g, arrowX[2], arrowY[2], this.images[19], 32, 0, 38, 16, 0);
                            loadImage(19);
                            drawImageClip(g, arrowX[2] + 32, arrowY[2], this.images[19], 32, 0, 38, 16, 0);
                            return;
                        } else if (arrowX[2] >= 168) {
                            arrowX[2] = 0;
                            return;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (attackType == 4) {
                    // Draws the beam again while the cast runs, matching drawPlayer's frames.
                    if (skillCasting) {
                        if (attackFrame < 3) {
                            loadImage(18);
                            drawImageClip(g, playerX, playerY, this.images[18], 66, 0, 33, 36, 0);
                            loadImage(21);
                            drawImageClip(g, playerX + 10, playerY + 4, this.images[21], 47, 0, 25, 17, 0);
                        } else if (attackFrame < 5) {
                            loadImage(3);
                            g.drawImage(this.images[3], playerX + 32, playerY, 20);
                        } else if (attackFrame < 7) {
                            loadImage(20);
                            drawImageClip(g, 94, playerY + 3, this.images[20], 119, 0, 71, 12, 0);
                        } else if (attackFrame < 9) {
                            loadImage(20);
                            drawImageClip(g, 70, playerY, this.images[20], 0, 0, 119, 18, 0);
                        } else if (attackFrame < 11) {
                            loadImage(20);
                            drawImageClip(g, 94, playerY + 3, this.images[20], 119, 0, 71, 12, 0);
                        } else if (attackFrame < 13) {
                            loadImage(3);
                            g.drawImage(this.images[3], playerX + 32, playerY, 20);
                        }
                    }
                    return;
                } else if (attackType == 5 && arrowX[2] != 0) {
                    if (arrowX[2] < 168) {
                        arrowX[2] = arrowX[2] + 8;
                        if (arrowX[2] % 16 < 8) {
                            loadImage(22);
                            drawImageClip(g, arrowX[2], arrowY[2] - 10, this.images[22], 102, 0, 32, 39, 0);
                            return;
                        }
                        loadImage(22);
                        drawImageClip(g, arrowX[2], arrowY[2] - 10, this.images[22], 134, 0, 32, 39, 0);
                        return;
                    } else if (arrowX[2] >= 168) {
                        arrowX[2] = 0;
                        return;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
        default:
            return;
        }
    }

    /**
     * Battle intro, driven by timer. Below 27, a black wipe in transitionStyle's shape covers the
     * map. Frame 27 prepares the arena, and 28 to 38 slide the ground and panel into place. From
     * 39 on, the arena is drawn in its final place with the hp, charge and blue bars.
     */
    private void drawIntroAnimation(Graphics g) {
        if (timer < 27) {
            g.setColor(0, 0, 0);
            switch (transitionStyle) {
            case 0:
                // Style 0: nine pairs of 10-pixel columns, one growing from the top and one from
                // the bottom, 8 pixels per frame. They cover the 208-pixel height by frame 26.
                for (int i = 0; i < 9; i++) {
                    g.fillRect(0 + (20 * i), 0, 10, 8 * timer);
                    g.fillRect(10 + (20 * i), 208 - (8 * timer), 10, 8 * timer);
                }
                return;
            case 1:
                // Style 1 uses rows growing from both sides. The width is covered by frame 22, so
                // frame 23 fills the screen and skips the timer ahead to 26.
                if (timer < 23) {
                    for (int i = 0; i < 11; i++) {
                        g.fillRect(0, 0 + (20 * i), 8 * timer, 10);
                        g.fillRect(176 - (8 * timer), 10 + (20 * i), 8 * timer, 10);
                    }
                    return;
                }
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                timer = 26;
                return;
            case 2:
                if (timer < 23) {
                    g.setColor(0, 0, 0);
                    // Style 2 grows a box from the centre by 8 by 10 pixels per frame; at frame 10
                    // it is 80 by 100 at (48, 60).
                    g.fillRect(88 - (4 * timer), 110 - (5 * timer), 8 * timer, 10 * timer);
                    return;
                }
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                timer = 26;
                return;
            default:
                return;
            }
        } else if (timer == 27) {
            if (stageIndex != 0) {
                expBarWidth = stageBarWidths[stageIndex - 1];
            }
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            timer++;
            mapView.clearImages();
            laneIndex = 7;
        } else {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            if (timer < 39) {
                loadImage(1);
                // Ground tiles converge 8 pixels per frame and the panel drops 3. From timer 39
                // they are drawn at their final places, such as the tile at 56, the value -32 + 8
                // * 11 the slide would give.
                g.drawImage(this.images[1], -32 + (8 * (timer - 28)), 130, 20);
                g.drawImage(this.images[1], -64 + (8 * (timer - 28)), 130, 20);
                g.drawImage(this.images[1], -96 + (8 * (timer - 28)), 130, 20);
                g.drawImage(this.images[1], 176 - (8 * (timer - 28)), 130, 20);
                g.drawImage(this.images[1], 208 - (8 * (timer - 28)), 130, 20);
                g.drawImage(this.images[1], 240 - (8 * (timer - 28)), 130, 20);
                loadImage(2);
                g.drawImage(this.images[2], 0, -35 + (3 * (timer - 28)), 20);
                g.setColor(255, 255, 255);
                g.fillRect(25, -30 + (3 * (timer - 28)), 48, 6);
                g.setColor(255, 0, 0);
                // Hp bar scaled to 48 pixels: hp 40 of 80 gives a bar 24 pixels wide.
                g.fillRect(25, -30 + (3 * (timer - 28)), (hp * 48) / maxHp, 6);
                g.setColor(0, 0, 255);
                g.fillRect(100, -30 + (3 * (timer - 28)), expBarWidth, 6);
                return;
            }
            loadImage(1);
            g.drawImage(this.images[1], 56, 130, 20);
            g.drawImage(this.images[1], 24, 130, 20);
            g.drawImage(this.images[1], -8, 130, 20);
            g.drawImage(this.images[1], 88, 130, 20);
            g.drawImage(this.images[1], 120, 130, 20);
            g.drawImage(this.images[1], 152, 130, 20);
            loadImage(2);
            g.drawImage(this.images[2], 0, 0, 20);
            g.setColor(255, 255, 255);
            g.fillRect(25, 5, 48, 6);
            g.setColor(255, 0, 0);
            g.fillRect(25, 5, (hp * 48) / maxHp, 6);
            drawChargeBar(g);
            g.setColor(0, 0, 255);
            g.fillRect(100, 5, expBarWidth, 6);
            // These extra sprites show for the two frames just before fighting starts.
            if (timer == 40 || timer == 41) {
                loadImage(3);
                g.drawImage(this.images[3], 5, 130, 20);
                g.drawImage(this.images[3], 147, 110, 20);
                g.drawImage(this.images[3], 147, 130, 20);
                g.drawImage(this.images[3], 147, 150, 20);
            }
        }
    }

    /**
     * Adds a charge every 25 frames while chargeActive is set. chargeFrame climbs from 0 to 24,
     * the next frame adds a charge and restarts it, and reaching skillLevel stops charging with
     * the bar full. Red dots, plus an extra image at five, show the count.
     */
    private void drawChargeBar(Graphics g) {
        if (chargeActive) {
            if (chargeFrame < 24) {
                chargeFrame++;
            } else if (chargeFrame == 24) {
                starCount++;
                if (starCount == skillLevel) {
                    chargeActive = false;
                    chargeFrame = 24;
                } else {
                    chargeFrame = 0;
                }
            }
        }
        g.setColor(2935543);
        g.fillRect(25, 14, chargeFrame * 2, 6);
        if (starCount == 1) {
            g.setColor(255, 0, 0);
            g.fillRect(149, 3, 3, 3);
        } else if (starCount == 2) {
            g.setColor(255, 0, 0);
            g.fillRect(149, 3, 3, 3);
            g.fillRect(153, 12, 3, 3);
        } else if (starCount == 3) {
            g.setColor(255, 0, 0);
            g.fillRect(149, 3, 3, 3);
            g.fillRect(153, 12, 3, 3);
            g.fillRect(160, 20, 3, 3);
        } else if (starCount == 4) {
            g.setColor(255, 0, 0);
            g.fillRect(149, 3, 3, 3);
            g.fillRect(153, 12, 3, 3);
            g.fillRect(160, 20, 3, 3);
            g.fillRect(170, 25, 3, 3);
        } else if (starCount == 5) {
            g.setColor(255, 0, 0);
            g.fillRect(149, 3, 3, 3);
            g.fillRect(153, 12, 3, 3);
            g.fillRect(160, 20, 3, 3);
            g.fillRect(170, 25, 3, 3);
            loadImage(11);
            g.drawImage(this.images[11], 163, 0, 20);
        }
    }

    /**
     * Draws one 50-pixel bar per living enemy, 12 pixels apart; 45 of 90 hp gives 25 pixels. Slots
     * with hp 0 are skipped, so an empty slot's 0 maximum is never used as a divisor.
     */
    private static void drawEnemyHpBars(Graphics g) {
        for (int i = 0; i < 3; i++) {
            if (enemyHp[i] != 0) {
                g.setColor(255, 255, 255);
                g.drawRect(119, 50 + (12 * i), 51, 3);
                g.setColor(255, 0, 0);
                g.fillRect(120, 51 + (12 * i), 50, 2);
                g.setColor(255, 255, 0);
                g.fillRect(120, 51 + (12 * i), (enemyHp[i] * 50) / enemyMaxHp[i], 2);
            }
        }
    }

    /**
     * The player always stands exactly on a cell.
     */
    private static void syncPlayerPosition() {
        playerX = laneX[laneIndex];
        playerY = laneY[laneIndex];
    }

    /**
     * Handles a confirmed Move. It moves to the next stage and sets pathStep so drawStageMap walks
     * the new row from the next frame. It also clears all battle flags and charges for the coming
     * fight.
     */
    private void advanceStage(Graphics g) {
        if (advanceRequested) {
            this.images[35] = null;
            stageIndex++;
            pathStep = 1;
            advanceRequested = false;
            bonusTimer = 0;
            attacking = false;
            skillCasting = false;
            chargeActive = true;
            for (int i = 0; i < 3; i++) {
                hitFlags[i] = false;
                hurtFlags[i] = false;
                spawnFlags[i] = false;
                deathFlags[i] = false;
                deathFrames[i] = 0;
                projectileX[i] = 0;
            }
            explosionActive = false;
            battleWon = false;
            defeatState = false;
            stageReady = true;
            starCount = 0;
            chargeFrame = 0;
            return;
        }
    }

    /**
     * Draws the soft-key hints from sheet 44 in the bottom corners: modes 1 and 2 at the left (x
     * 2), modes 4, 5 and 6 at the right (x 165), and mode 3 at both.
     */
    private void drawKeyHint(Graphics g, int mode) {
        switch (mode) {
        case 1:
            loadImage(44);
            drawImageClip(g, 2, 197, this.images[44], 0, 0, 8, 9, 0);
            return;
        case 2:
            loadImage(44);
            drawImageClip(g, 2, 197, this.images[44], 8, 0, 9, 9, 0);
            return;
        case 3:
            loadImage(44);
            drawImageClip(g, 2, 197, this.images[44], 0, 0, 8, 9, 0);
            loadImage(44);
            drawImageClip(g, 165, 197, this.images[44], 8, 0, 9, 9, 0);
            return;
        case 4:
            loadImage(44);
            drawImageClip(g, 165, 197, this.images[44], 19, 1, 7, 8, 0);
            return;
        case 5:
            loadImage(44);
            drawImageClip(g, 165, 197, this.images[44], 26, 1, 6, 8, 0);
            return;
        case 6:
            loadImage(44);
            drawImageClip(g, 165, 197, this.images[44], 8, 0, 9, 9, 0);
            return;
        default:
            return;
        }
    }

    private static void drawText(Graphics g, int x, int y, String s, int colorA, int colorB, int anchor) {
        g.setColor(colorB);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Draws one cell of a sprite sheet. The clip is set to the destination cell and the whole
     * sheet is offset so (srcX, srcY) lands at (dstX, dstY); anchors 0 and 20 both mean top-left.
     * The clip is restored to the full screen afterwards, so callers never inherit it. Hero 2's
     * marker uses srcX 16, so the sheet is drawn 16 pixels left of targetX and only its second
     * cell shows.
     */
    private static void drawImageClip(Graphics g, int dstX, int dstY, Image src, int srcX, int srcY, int width,
            int height, int anchor) {
        g.setClip(dstX, dstY, width, height);
        g.drawImage(src, dstX - srcX, dstY - srcY, anchor);
        g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Clears every per-stage counter and flag before play resumes. It reads stageIndex for the
     * blue bar, so callers must set the stage first, and it releases the splash and images 38 to
     * 44.
     */
    private void resetStageState() {
        this.studioLogoImage = null;
        this.splashImage = null;
        for (int i = 38; i < 45; i++) {
            this.images[i] = null;
        }
        introStep = 0;
        pathStep = 0;
        timer = 0;
        introStep = 0;
        chargeFrame = 0;
        menuAnim = 0;
        endAnim = 0;
        attackFrame = 0;
        statusAnim = 0;
        transitionStep = 0;
        explodeFrame = 0;
        loadStageBarWidth();
        attackType = 0;
        starCount = 0;
        chargeFrame = 0;
        stageReady = false;
        inBattle = false;
        menuOpen = false;
        attacking = false;
        skillCasting = false;
        chargeActive = true;
        for (int i = 0; i < 3; i++) {
            hitFlags[i] = false;
            hurtFlags[i] = false;
            spawnFlags[i] = false;
            deathFlags[i] = false;
            deathFrames[i] = 0;
            projectileX[i] = 0;
        }
        explosionActive = false;
        battleWon = false;
        statusOpen = false;
        advanceRequested = false;
        defeatState = false;
        stageReady = true;
    }

    /**
     * Starts chapter 1 from scratch: map 1, stage 0, and hero 1 at level 1 with 80 hp.
     */
    private void startNewGame() {
        mapView = new MapView((byte) 1, 0, -176);
        stageIndex = 0;
        skillLevel = 1;
        maxHp = 80;
        hp = 80;
        playerClass = 1;
        chapter = 1;
        laneIndex = 7;
        playerX = 0;
        playerY = 0;
        enemyIds[0] = 0;
        enemyIds[1] = 0;
        enemyIds[2] = 0;
        resetStageState();
        System.gc();
    }

    /**
     * Rebuilds a saved game from records 1 to 4. A record 1 of 10030 gives stage 30 and hp 100. A
     * record 2 of 64192 places the marker at (64, 192). A record 3 of -144160 gives map offsets
     * -144 and -160.
     */
    private void loadSavedGame() {
        scoreStore.loadScore(1);
        stageIndex = scoreStore.score % 100;
        hp = scoreStore.score / 100;
        inBattle = false;
        // Stages 0-8, 27-35 and 53+ belong to the swordsman, the rest to the mage or archer
        if (stageIndex >= 9 && (stageIndex < 27 || stageIndex >= 36) && stageIndex <= 52) {
            if (stageIndex >= 18 && (stageIndex < 36 || stageIndex >= 45)) {
                if (stageIndex < 27 || stageIndex >= 45 && stageIndex <= 52) {
                    playerClass = 3;
                }
            } else {
                playerClass = 2;
            }
        } else {
            playerClass = 1;
        }
        // Stages up to 26 are chapter 1 and stages up to 53 are chapter 2. The map is built with a
        // default offset, which record 3 then replaces.
        if (stageIndex <= 26) {
            chapter = 1;
            mapView = new MapView((byte) 1, 0, -160);
        } else if (stageIndex <= 53) {
            chapter = 2;
            mapView = new MapView((byte) 2, -144, -160);
        } else {
            chapter = 3;
            mapView = new MapView((byte) 3, -32, -160);
        }
        scoreStore.loadScore(2);
        targetX = scoreStore.score / 1000;
        targetY = scoreStore.score % 1000;
        scoreStore.loadScore(3);
        MapView.offsetX = scoreStore.score / 1000;
        MapView.offsetY = scoreStore.score % 1000;
        scoreStore.loadScore(4);
        skillLevel = scoreStore.score;
        resetStageState();
        // maxHp follows the table in applyStageSettings: level 1 gives 80 and level 5 gives 160.
        maxHp = 60 + (20 * skillLevel);
        System.gc();
    }

    /**
     * Requests a repaint every 100 ms for as long as the thread runs. An exception leaves the
     * inner loop, and the outer loop starts it again.
     */
    public void run() {
        while (true) {
            try {
                while (true) {
                    Thread.sleep(100L);
                    if (repaintEnabled) {
                        repaint();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Draws the scroll hint at the bottom centre. Mode 1 draws the whole image; modes 2 and 3 each
     * draw one 9-pixel cell, taken from the top of the image or from y 11.
     */
    private static void drawArrowHint(Graphics g, int mode) {
        if (arrowImage == null) {
            try {
                arrowImage = Image.createImage("/images/arrow1.png");
            } catch (Exception ex) {
            }
        }
        switch (mode) {
        case 1:
            g.drawImage(arrowImage, 88, 188, 17);
            return;
        case 2:
            drawImageClip(g, 83, 199, arrowImage, 0, 0, 9, 9, 20);
            return;
        case 3:
            drawImageClip(g, 83, 199, arrowImage, 0, 11, 9, 9, 20);
            return;
        default:
            return;
        }
    }
}
