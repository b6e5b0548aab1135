import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's sprite and font data: one resource entry parsed into modules, frames and
 * animations, with the module images built for each palette layer.
 */
public final class AnimationData {
    public byte[] frameData;
    public short[] frameOffsets;
    public short[] frameCounts;
    public byte[] moduleData;
    public int moduleCount;
    public int rangeStart = -1;
    public int rangeEnd = -1;
    public int lastIndex;
    public int textHeight;
    public Image[][] target;
    public int layerIndex;
    public Image[] frames;
    public int offsetX;
    public int offsetY;

    public static AnimationData fromBytes(byte[] bytes, int id, boolean opaque) {
        return new AnimationData();
    }

    public static AnimationData fromBytes(byte[] bytes, int id, boolean opaque, int palette, int unused) {
        return new AnimationData();
    }

    public static AnimationData create(byte[] bytes, int id, boolean opaque, int palette, int[] palettes) {
        return new AnimationData();
    }

    public static void clearCache() {
    }

    public void loadPart(int part) {
    }

    public void buildPart(int part) {
    }

    public void finish() {
    }

    public void release() {
    }

    public int frameCount(int animation) {
        return 0;
    }

    public void drawFrame(Graphics g, AnimationPlayer player, int frame, int x, int y, int flags, int anchor) {
    }

    public void drawFrame(Graphics g, AnimationPlayer player, int sub, int frame, int x, int y, int flags, int anchor) {
    }
}
