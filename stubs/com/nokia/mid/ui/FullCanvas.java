/*
 * Stand-in for the Nokia UI API class, which no registry serves: an abstract Canvas that sets
 * itself to full-screen mode, the only part of it that BattleCanvas uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub lets addCommand pass instead of throwing
 * IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
