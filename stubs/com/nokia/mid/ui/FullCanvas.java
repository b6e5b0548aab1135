package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a MIDP Canvas that puts
 * itself in full-screen mode, so the game draws over the whole display.
 */
public abstract class FullCanvas extends Canvas {
    /**
     * Commands can still be added here, unlike Nokia's FullCanvas, which throws.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
