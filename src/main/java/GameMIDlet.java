/*
 * Starts the game: on the first startApp call it asks TrialOnLaunches whether the trial has run
 * out, then puts the BattleCanvas on screen. The constructor stores the object in the static
 * instance field, but screen is built earlier, because field initializers run before the
 * constructor body.
 */
import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * 总主程序，在GameMIDlet中控制游戏场景流程
 * 
 */
public class GameMIDlet extends MIDlet {
    private static boolean isMasTrialStarted = false; // 试玩开关
    BattleCanvas screen = new BattleCanvas(this);
    static GameMIDlet instance; // 对象实例

    protected void startApp() throws MIDletStateChangeException {
        // 首次启动时检查试玩是否到期
        if (!isMasTrialStarted) {
            // When expired, startApp returns before the canvas is shown, and the flag stays false
            // so the check runs again on the next start.
            if (TrialOnLaunches.expirationOnLaunches(this))
                return;

            isMasTrialStarted = true;
            TrialOnLaunches.setIsCheckedExpiration();
        }
        startScreen();
    }

    public void destroyApp(boolean b) {

    }

    public void pauseApp() {

    }

    /**
     * 游戏场景显示
     * 
     */
    public void startScreen() {
        Display.getDisplay(this).setCurrent(screen);
    }

    /**
     * 构造方法，保存当前对象实例
     */
    public GameMIDlet() {
        // Assigned only after screen already exists.
        instance = this;
    }

}
