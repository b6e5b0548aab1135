import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the publisher's edition settings, outside code that can't be had. There is
 * nothing to set up here, and this edition has no back image.
 */
public final class Edition {
    public static void init(MIDlet midlet, Canvas canvas, int width, int height) {
    }

    public static boolean hasBackImage() {
        return false;
    }
}
