/*
 * Handles the MIDlet lifecycle. The first start creates one GameCanvas, shows it and runs it on
 * its own thread. Later starts call showNotify and show it again, and pause forwards hideNotify.
 * The statics share the instance, the display and one Random.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftNF11 extends MIDlet {
    public static GloftNF11 instance;
    private static GameCanvas gameCanvas;
    private static Display display;
    public static Random random;
    private boolean started;

    public GloftNF11() {
        this.started = false;

        System.gc();

        // Published so other code can reach the MIDlet statically.
        GloftNF11.instance = this;
    }

    public final void pauseApp() {
        gameCanvas.hideNotify();
        return;
    }

    public final void startApp() {
        if(this.started) {
            // On resume the canvas is notified before it is made current again.
            gameCanvas.showNotify();
        }

        if(GloftNF11.display == null) {
            GloftNF11.display = Display.getDisplay(this);
        }

        if(GloftNF11.gameCanvas == null) {
            GloftNF11.gameCanvas = new GameCanvas();
        }

        if(this.started) {
            GloftNF11.display.setCurrent(GloftNF11.gameCanvas);
        }
        else {
            GloftNF11.display.setCurrent(GloftNF11.gameCanvas);
            // The started flag keeps the game thread from being started more than once.
            new Thread(GloftNF11.gameCanvas).start();
            this.started = true;
        }
    }

    public final void destroyApp(boolean unconditional) {
        if(GloftNF11.gameCanvas != null) {
            GloftNF11.gameCanvas = null;
        }

        // Tells the platform the MIDlet has finished.
        this.notifyDestroyed();
    }

    static {
        GloftNF11.gameCanvas = null;
        GloftNF11.display = null;
        GloftNF11.random = new Random();
    }
}
