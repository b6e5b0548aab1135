import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's sprite and font data: one resource entry parsed into modules, frames and
 * animations, with the module images built for each palette layer.
 *
 * An entry is big-endian: module count and (width, height) per module; frame-module count and
 * (module, x, y, flags) per frame module; frame count and (first frame module, count) per frame;
 * animation count and (first animation frame, count) per animation; animation-frame count and
 * (frame bits 0-7, duration, x, y, flags with frame bits 8-9 in bits 6-7) per animation frame;
 * offsetX and offsetY; colours per palette, palette count and r, g, b per colour; then one byte
 * per module pixel, row by row, 0 for transparent and k for colour k-1 of the palette.
 */
public final class AnimationData {
    /** Drawing flags: bit 0 flips left to right, bit 1 upside down, both turn half round. */
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};

    /**
     * The frame modules, 4 bytes each, then the animation frames, 5 bytes each. The animation
     * frames start on a 5-byte boundary, and frameOffsets counts in 5-byte steps from byte 0.
     */
    public byte[] frameData;
    /**
     * Start of each animation, counted in 5-byte steps from byte 0 of frameData; for example 3
     * means byte 15.
     */
    public short[] frameOffsets;
    public short[] frameCounts;
    public byte[] moduleData;
    public int moduleCount;
    public int rangeStart = -1;
    public int rangeEnd = -1;
    public int textWidth;
    public int textHeight;
    /**
     * Module images indexed [layer][module], one layer per entry of the palettes array given to
     * create; release and fromBytes set it to null.
     */
    public Image[][] target;
    public int layerIndex;
    /**
     * Aliases target[0], so the first layer's images stay reachable after target is dropped.
     */
    public Image[] frames;
    public int offsetX;
    public int offsetY;

    /**
     * Per frame: the index of its first frame module (frameFirst) and how many it has (frameSizes,
     * read unsigned).
     */
    private short[] frameFirst;
    private byte[] frameSizes;
    private int[][] palettes;
    private int[] layers;
    private byte[] pixels;
    /**
     * Offsets into pixels, which is the whole entry array rather than a copy.
     */
    private int[] pixelStarts;
    /**
     * Decoded ARGB colours [layer][module]; buildPart frees each one once its image is made.
     */
    private int[][][] colours;

    public static AnimationData fromBytes(byte[] bytes, int id, boolean opaque) {
        return fromBytes(bytes, id, opaque, 0, 0);
    }

    /** Builds one image set, in the given palette. */
    public static AnimationData fromBytes(byte[] bytes, int id, boolean opaque, int palette, int unused) {
        AnimationData data = create(bytes, id, opaque, 0, new int[] {palette});
        data.finish();
        // drawFrame then falls back to frames, which still holds this single layer's images.
        data.target = null;
        return data;
    }

    /**
     * Parses the entry and sets up one image set per palette in palettes; the images are made by
     * loadPart and buildPart (or finish).
     */
    public static AnimationData create(byte[] bytes, int id, boolean opaque, int palette, int[] palettes) {
        AnimationData data = new AnimationData();
        int pos = 0;
        data.moduleCount = readShort(bytes, pos);
        data.moduleData = new byte[data.moduleCount << 1];
        System.arraycopy(bytes, pos + 2, data.moduleData, 0, data.moduleCount << 1);
        pos += 2 + (data.moduleCount << 1);
        int fmodules = readShort(bytes, pos);
        // The frame modules are copied later, because frameData's size depends on the
        // animation-frame count read further on.
        byte[] fmoduleBytes = bytes;
        int fmoduleStart = pos + 2;
        pos += 2 + (fmodules << 2);
        int count = readShort(bytes, pos);
        data.frameFirst = new short[count];
        data.frameSizes = new byte[count];
        pos += 2;
        for (int i = 0; i < count; i++, pos += 3) {
            data.frameFirst[i] = (short) readShort(bytes, pos);
            data.frameSizes[i] = bytes[pos + 2];
        }
        count = readShort(bytes, pos);
        // The animation frames follow the frame modules in frameData, from this 5-byte step on.
        int base = ((fmodules << 2) + 4) / 5;
        // For example, 3 frame modules take 12 bytes, so base is (12+4)/5 = 3 and the animation
        // frames start at byte 15.
        data.frameOffsets = new short[count];
        data.frameCounts = new short[count];
        pos += 2;
        for (int i = 0; i < count; i++, pos += 3) {
            // The cast wraps any step past 32767 to a negative value.
            data.frameOffsets[i] = (short) (base + readShort(bytes, pos));
            // Masked, so counts of 128..255 do not turn negative.
            data.frameCounts[i] = (short) (bytes[pos + 2] & 0xFF);
        }
        int aframes = readShort(bytes, pos);
        pos += 2;
        data.frameData = new byte[(base + aframes) * 5];
        System.arraycopy(fmoduleBytes, fmoduleStart, data.frameData, 0, fmodules << 2);
        System.arraycopy(bytes, pos, data.frameData, base * 5, aframes * 5);
        pos += aframes * 5;
        // The offsets are signed 16-bit values, unlike the other shorts in the entry.
        data.offsetX = (short) readShort(bytes, pos);
        data.offsetY = (short) readShort(bytes, pos + 2);
        int colourCount = bytes[pos + 4] & 0xFF;
        data.palettes = new int[bytes[pos + 5] & 0xFF][colourCount];
        pos += 6;
        for (int p = 0; p < data.palettes.length; p++) {
            for (int c = 0; c < colourCount; c++, pos += 3) {
                // Every palette colour is fully opaque. Transparency comes only from pixel index
                // 0.
                data.palettes[p][c] = 0xFF000000 | (bytes[pos] & 0xFF) << 16 | (bytes[pos + 1] & 0xFF) << 8 | bytes[pos + 2] & 0xFF;
            }
        }
        data.pixelStarts = new int[data.moduleCount];
        for (int m = 0; m < data.moduleCount; m++) {
            data.pixelStarts[m] = pos;
            pos += (data.moduleData[m << 1] & 0xFF) * (data.moduleData[(m << 1) + 1] & 0xFF);
        }
        data.pixels = bytes;
        data.layers = palettes;
        // The palette indices in layers must each be below the palette count, or loadPart throws.
        data.colours = new int[palettes.length][data.moduleCount][];
        data.target = new Image[palettes.length][data.moduleCount];
        data.frames = data.target[0];
        return data;
    }

    private static int readShort(byte[] bytes, int pos) {
        // Unsigned big-endian, 0..65535; callers cast to short where they want a signed value.
        return (bytes[pos] & 0xFF) << 8 | bytes[pos + 1] & 0xFF;
    }

    /** Nothing is cached between entries, so there is nothing to drop. */
    public static void clearCache() {
    }

    /** Decodes the pixels of part 0..9 of the modules into colours, for every layer. */
    public void loadPart(int part) {
        // The modules are split into tenths by integer division. With 25 modules, part 0 is 0..1
        // and part 1 is 2..4. Part 9 always ends at moduleCount, and with fewer than 10 modules
        // some parts are empty.
        for (int m = part * this.moduleCount / 10; m < (part + 1) * this.moduleCount / 10; m++) {
            int size = (this.moduleData[m << 1] & 0xFF) * (this.moduleData[(m << 1) + 1] & 0xFF);
            for (int l = 0; l < this.layers.length; l++) {
                int[] palette = this.palettes[this.layers[l]];
                int[] argb = new int[size];
                for (int i = 0; i < size; i++) {
                    int index = this.pixels[this.pixelStarts[m] + i] & 0xFF;
                    // A pixel byte above the colour count throws ArrayIndexOutOfBoundsException.
                    argb[i] = (index == 0) ? 0 : palette[index - 1];
                }
                this.colours[l][m] = argb;
            }
        }
    }

    /** Makes the images of part 0..9 of the modules from the colours loadPart decoded. */
    public void buildPart(int part) {
        for (int m = part * this.moduleCount / 10; m < (part + 1) * this.moduleCount / 10; m++) {
            for (int l = 0; l < this.layers.length; l++) {
                // A module of width or height 0 makes createRGBImage throw. The same part must
                // have gone through loadPart first, or its colours are null.
                this.target[l][m] = Image.createRGBImage(this.colours[l][m], this.moduleData[m << 1] & 0xFF, this.moduleData[(m << 1) + 1] & 0xFF, true);
                this.colours[l][m] = null;
            }
        }
        // The entry array is released after part 9, so loadPart cannot run again after that.
        if (part == 9) {
            this.pixels = null;
        }
    }

    /**
     * Decoding and building each tenth in turn keeps at most one tenth of the decoded colours
     * alive.
     */
    public void finish() {
        for (int part = 0; part < 10; part++) {
            this.loadPart(part);
            this.buildPart(part);
        }
    }

    public void release() {
        this.frames = null;
        this.target = null;
    }

    /** The number of frames. */
    public int frameCount(int animation) {
        return this.frameFirst.length;
    }

    /**
     * Draws the frame's modules with its origin at (x, y). Bits 0 and 1 of flags mirror the whole
     * frame across x and y, on top of each module's own flags; modules whose image was dropped
     * are skipped.
     */
    public void drawFrame(Graphics g, AnimationPlayer player, int frame, int x, int y, int flags, int anchor) {
        Image[] images = (this.target != null) ? this.target[this.layerIndex] : this.frames;
        // One past the frame's last frame module.
        int end = this.frameFirst[frame] + (this.frameSizes[frame] & 0xFF);
        // f walks frameData in bytes, 4 per frame module: module, x, y, flags.
        for (int f = this.frameFirst[frame] << 2; f < end << 2; f += 4) {
            int m = this.frameData[f] & 0xFF;
            if (images == null || images[m] == null) {
                continue;
            }
            int w = this.moduleData[m << 1] & 0xFF;
            int h = this.moduleData[(m << 1) + 1] & 0xFF;
            // The offsets are signed bytes. When mirrored, offset 10 with w 16 draws from x-26, so
            // the module's far edge lands at x-10.
            int dx = ((flags & 1) != 0) ? x - this.frameData[f + 1] - w : x + this.frameData[f + 1];
            int dy = ((flags & 2) != 0) ? y - this.frameData[f + 2] - h : y + this.frameData[f + 2];
            // XOR cancels matching flips: a mirrored module in a mirrored frame draws unmirrored.
            g.drawRegion(images[m], 0, 0, w, h, TRANSFORMS[(this.frameData[f + 3] ^ flags) & 3], dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawFrame(Graphics g, AnimationPlayer player, int sub, int frame, int x, int y, int flags, int anchor) {
        this.drawFrame(g, player, frame, x, y, flags, anchor);
    }
}
