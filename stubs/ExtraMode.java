import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the publisher's add-on screen, outside code that can't be had. It is enabled,
 * paints a plain screen with the text it was started with, and finishes on the back action (26).
 */
public final class ExtraMode {
    private static String text = "";

    public static boolean isEnabled() {
        return true;
    }

    public static void start(String message, int mode) {
        text = message;
    }

    public static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth() + g.getClipX(), g.getClipHeight() + g.getClipY());
        g.setColor(0xFFFFFF);
        g.drawString(text, 64, 80, Graphics.TOP | Graphics.HCENTER);
    }

    public static boolean handleAction(int action) {
        return action == 26;
    }
}
