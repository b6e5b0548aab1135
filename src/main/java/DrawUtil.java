import javax.microedition.lcdui.Graphics;

/**
 * Drawing helpers for the soft-key bar at the bottom of the menu screens.
 */
public final class DrawUtil {
    /**
     * A bar whose fill runs from topColor down to bottomColor, with a lineColor line along its
     * top and an edgeColor line along its bottom.
     */
    public static void drawColorBar(Graphics graphics, int x, int y, int width, int height, int topColor, int lineColor, int bottomColor, int edgeColor) {
        // One horizontal line per row, in a colour blended for that row.
        for (int row = 0; row < height; row++) {
            graphics.setColor(blend(topColor, bottomColor, row, height));
            graphics.drawLine(x, y + row, x + width - 1, y + row);
        }
        // The edge lines are drawn after the fill, over its first and last rows.
        graphics.setColor(lineColor);
        graphics.drawLine(x, y, x + width - 1, y);
        graphics.setColor(edgeColor);
        graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
    }

    /**
     * A bevelled button: an outer border, an inner ring, the fill, a light top-left edge, a
     * shaded bottom-right edge and a dark centre mark.
     */
    public static void drawButton(Graphics graphics, int x, int y, int width, int height, int borderColor, int ringColor, int fillColor, int lightColor, int shadeColor, int markColor) {
        graphics.setColor(borderColor);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.setColor(ringColor);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
        graphics.setColor(fillColor);
        graphics.fillRect(x + 2, y + 2, width - 4, height - 4);
        graphics.setColor(lightColor);
        graphics.drawLine(x + 2, y + 2, x + width - 3, y + 2);
        graphics.drawLine(x + 2, y + 2, x + 2, y + height - 3);
        graphics.setColor(shadeColor);
        graphics.drawLine(x + 3, y + height - 3, x + width - 3, y + height - 3);
        graphics.drawLine(x + width - 3, y + 3, x + width - 3, y + height - 3);
        graphics.setColor(markColor);
        // A 4x3 mark near the centre. For a 40x20 button it covers x+18..x+21 and y+9..y+11.
        graphics.fillRect(x + width / 2 - 2, y + height / 2 - 1, 4, 3);
    }

    private static int blend(int from, int to, int step, int steps) {
        int color = 0;
        // Shifts 0, 8 and 16 give blue, green and red. Alpha is left at 0, which setColor does not
        // read.
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = from >> shift & 255;
            int b = to >> shift & 255;
            // Dividing by steps-1 makes the last row exactly `to`, and max(1, ...) keeps a height
            // of 1 from dividing by zero. For height 5, row 2 is halfway.
            color |= (a + (b - a) * step / Math.max(1, steps - 1)) << shift;
        }
        return color;
    }
}
