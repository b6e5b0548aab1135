import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's Headless launcher; with --usesystemclassloader it
 * shares this class loader, so GameCanvas's static state is the running game's. Records are
 * kept in memory, so a test starts with no saved league.
 */
public class GameStartTest {
    /**
     * The emulator runs on its own thread, so the test thread stays free to poll. It is a daemon
     * so the JVM can exit when the tests end.
     */
    static void startGame() {
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--rms", "memory", "--usesystemclassloader", "GloftNF11", "--propertiesjad", "target/GloftNF11.jad"});
            }
        });
        host.setDaemon(true);
        host.start();
    }

    /**
     * Polls every 20 ms and returns false on timeout rather than failing, so each caller decides
     * whether to assert. Exceptions from the condition propagate.
     */
    static boolean waitFor(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    static GameCanvas canvas() throws Exception {
        java.lang.reflect.Field field = GloftNF11.class.getDeclaredField("gameCanvas");
        field.setAccessible(true);
        return (GameCanvas) field.get(null);
    }

    /** Presses and releases a phone key (a MIDP key code such as Canvas.KEY_NUM5) as a player would. */
    static void press(int keyCode) throws Exception {
        // Each key state is held 150 ms so the game thread sees the key down before it goes up.
        GameCanvas canvas = canvas();
        canvas.keyPressed(keyCode);
        Thread.sleep(150);
        canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }

    @Test
    public void gameThreadRunsItsFirstState() throws Exception {
        startGame();
        boolean reached = waitFor(() -> GameCanvas.currentStateValue == "LoadMenu".hashCode(), 20000);
        // StartGame ran its steps and handed on to the menu loader.
        assertEquals(true, reached);
    }
}
