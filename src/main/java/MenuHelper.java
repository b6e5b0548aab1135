import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The menus' list and dialog drawing, option stepping, and the league's standings and bracket.
 */
public final class MenuHelper {
    public static Image creditsImage;
    public static Graphics creditsGraphics;

    public static void drawDialog(Graphics g, int titleId, int messageId) {
    }

    public static void drawMenu(Graphics g, int rows, int listId) {
    }

    public static void updateCursor(int rows) {
    }

    public static void changeOption(int delta, int optionId) {
    }

    public static void buildGroupTables() {
    }

    public static void loadCupData() {
    }
}
