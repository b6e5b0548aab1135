import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static long currentTime;
    public static int gameState;
    public static int gameSubState;
    private static int dataSource;
    public static int scrollX;
    public static int scrollY;
    public static int selectedIndex;
    public static int itemCount;
    public static byte[] byteData;
    public static int[] intData;
    static int frameCounter;
    private static short[][] mapCells;
    private static InputStream resourceStream;
    private static byte[] resourceBuffer;
    private static int resourceLength;
    private static int currentResource;

    /**
     * Returns entry id of a resource group as a new array, or null if reading fails. Whole-file
     * reads stay cached in resourceBuffer, so consecutive loads from one group read the file once.
     */
    private static byte[] loadBytes(int id, boolean readExact, int group) {
        // Table rows are (offset, size) pairs, so entry id sits at index 2*id. Entry 3 reads cells
        // 6 and 7.
        short offset = mapCells[group][id << 1];
        int size = mapCells[group][(id << 1) + 1];
        if (group == 6) {
            size = 42599;
        }
        int mapSize = mapCells[group].length;
        // This is the end of the last entry, which is the byte length of the whole file including
        // its size header.
        int totalSize = mapCells[group][mapSize - 2] + mapCells[group][mapSize - 1];
        // Switching group discards the cached file of the previous one, so only one group is ever
        // buffered.
        if (currentResource != group) {
            resourceBuffer = null;
            currentResource = group;
        }
        // Set before reading so loadImage can pass the entry length on to Image.createImage.
        resourceLength = size;
        try {
            if (resourceBuffer == null) {
                resourceStream = openResourceStream(getResourceName(currentResource));
                // These reads go straight from the stream and never fill the cache.
                if (readExact || totalSize == size) {
                    byte[] result = new byte[size];
                    resourceStream.skip(offset);
                    resourceStream.read(result);
                    closeResource();
                    return result;
                }
                resourceBuffer = new byte[totalSize];
                resourceStream.read(resourceBuffer);
                closeResource();
            }
        } catch (Exception e) {
            return null;
        }
        byte[] result = new byte[size];
        // Offsets count from the start of the file, header included, so they index the cached
        // buffer directly.
        System.arraycopy(resourceBuffer, offset, result, 0, size);
        // readExact also releases a buffer that was already cached, so the next load reopens the
        // file.
        if (readExact) {
            resourceBuffer = null;
        }
        return result;
    }

    private static void closeResource() {
        try {
            resourceStream.close();
        } catch (Exception e) {
        }
        resourceStream = null;
    }

    private static void initResourceTable() {
        // This runs once. If a file fails to open, the catch leaves the later groups without a
        // table and there is no second attempt.
        if (mapCells != null) {
            return;
        }
        try {
            mapCells = new short[11][];
            for (int i = 0; i < 11; i++) {
                int count;
                switch (i) {
                    case 0: count = 5; break;
                    case 1: count = 4; break;
                    case 2: count = 1; break;
                    case 3: count = 3; break;
                    case 4: count = 3; break;
                    case 5: count = 1; break;
                    case 6: count = 1; break;
                    case 7: count = 69; break;
                    case 8: count = 8; break;
                    // Group 9 gets an empty table.
                    case 9: count = 0; break;
                    case 10: count = 5; break;
                    default: count = -1; break;
                }
                // each resource file starts with a table of 4-byte big-endian entry sizes
                resourceStream = openResourceStream(getResourceName(i));
                // Data starts right after the header of count 4-byte sizes. With count 3 the first
                // entry begins at byte 12 and the second at 12 plus the first size.
                short offset = (short) (count << 2);
                mapCells[i] = new short[count << 1];
                for (int j = 0; j < count << 1; j += 2) {
                    mapCells[i][j] = offset;
                    // Only the low 16 bits of each size are kept, and offsets are summed in a
                    // short, so table values are exact only up to 32767.
                    mapCells[i][j + 1] = (short) ((resourceStream.read() & 0xff) << 24 | (resourceStream.read() & 0xff) << 16 | (resourceStream.read() & 0xff) << 8 | resourceStream.read() & 0xff);
                    offset = (short) (offset + mapCells[i][j + 1]);
                }
                resourceStream.close();
                resourceStream = null;
            }
        } catch (Exception e) {
        }
    }

    private static AnimationPlayer loadFont(int id, int group, boolean isOpaque, boolean readExact) {
        AnimationPlayer result = null;
        try {
            result = new AnimationPlayer(loadBytes(id, readExact, group), lookupAnimationId(group, id), isOpaque);
        } catch (Exception e) {
        }
        return result;
    }

    private static AnimationPlayer loadClippedFont(int id, int group, boolean isOpaque, int clipX, int clipY, boolean clipLeft) {
        AnimationPlayer result = null;
        try {
            result = new AnimationPlayer(loadBytes(id, false, group), lookupAnimationId(group, id), false, clipX, clipY);
        } catch (Exception e) {
        }
        return result;
    }

    private static Image loadImage(int id, boolean readExact, int group) {
        Image result = null;
        try {
            result = createImageFromBytes(loadBytes(id, readExact, group), resourceLength);
        } catch (Exception e) {
        }
        return result;
    }

    private static Image createImageFromBytes(byte[] data, int length) {
        try {
            return Image.createImage(data, 0, length);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] altStringTable;

    /**
     * Reads a zero-terminated byte string starting at offset id. It reads from altStringTable when
     * dataSource is 1 and from cacheBytes otherwise, and returns "" when that table is null.
     */
    public static String getStringById(int id) {
        int index = id;
        int count = 0;
        String result = "";
        byte[] source = (dataSource == 1) ? altStringTable : cacheBytes;
        if (source != null) {
            while (source[index] != 0) {
                index++;
                count++;
            }
            for (int i = 0; i < count; i++) {
                result = result + (char) source[id + i];
            }
        }
        return result;
    }

    /**
     * The count includes the terminator, so an empty string gives 1. This always measures
     * cacheBytes, whatever dataSource is.
     */
    public static int stringLength(int id) {
        int index = id;
        int count = 0;
        if (cacheBytes != null) {
            while (cacheBytes[index] != 0) {
                index++;
                count++;
            }
        }
        return count + 1;
    }

    private static Object[] cachedObjects;
    public static int mapIndex;
    public static byte[] cacheBytes;
    private static boolean[] lockFlags;
    private static int currentSound;
    private static long lastStopTime;
    public static int currentMusic;
    private static int firstSound;
    private static Player player;

    /**
     * The sound always plays once, whatever repeat is.
     */
    public static boolean playSound(int groupId, boolean repeat) {
        playSoundOn(groupId, false, 2);
        return true;
    }

    public static boolean playSoundOn(int id, boolean repeat, int index) {
        // With mapIndex 1 nothing plays, yet callers are told it succeeded.
        if (mapIndex == 1) {
            return true;
        }
        // Replaying the current sound is refused while a player exists and its stop time is still
        // ahead of currentTime.
        if (id == (currentSound != -1 && player != null && lastStopTime > currentTime ? currentSound : -1)) {
            return false;
        }
        // Sound bytes from group 8 are cached per id on first use and reused for every later
        // player.
        if (cachedObjects[id] == null) {
            try {
                byte[] bytes = loadBytes(id, false, 8);
                if (bytes != null) {
                    cachedObjects[id] = bytes;
                }
            } catch (Exception e) {
            }
        }
        // A different previous track is stopped and closed first, which also clears player so a
        // new one can be built below.
        if (currentMusic != id) {
            setState(currentMusic);
        }
        if (player == null && cachedObjects[id] != null) {
            // This is always 2, so every sound is created as MIDI.
            int audioType = 2;
            if (currentMusic != id && cachedObjects[id] != null) {
                try {
                    String mime = "";
                    switch (audioType) {
                        case 0: mime = "audio/x-wav"; break;
                        case 1: mime = "audio/amr"; break;
                        case 2: mime = "audio/midi"; break;
                        default: mime = "audio/midi"; break;
                    }
                    InputStream stream = new ByteArrayInputStream((byte[]) cachedObjects[id]);
                    player = Manager.createPlayer(stream, mime);
                    if (repeat) {
                        // A loop count of -1 repeats until stopped.
                        player.setLoopCount(-1);
                    }
                    player.realize();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (MediaException e) {
                    e.printStackTrace();
                }
            }
        }
        currentMusic = id;
        // A sound flagged in lockFlags, or one still within its stop time, is not interrupted by
        // another id.
        if (currentSound != -1 && currentSound != id && player != null && (lockFlags[currentSound] || lastStopTime > currentTime)) {
            return false;
        }
        try {
            player.start();
            currentSound = id;
            if (firstSound == -1) {
                firstSound = currentSound;
            }
            return true;
        } catch (MediaException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stops and releases the shared player. A negative id, or no player, leaves everything as it
     * is.
     */
    public static void setState(int groupId) {
        if (groupId < 0) {
            return;
        }
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (MediaException e) {
            e.printStackTrace();
        }
        // The player is closed even when stop threw, so it is never left half released.
        player.close();
        player = null;
        currentMusic = -1;
        // Stop time is recorded only for the sound that was last started.
        if (groupId == currentSound) {
            lastStopTime = currentTime;
        }
    }

    public static Image alternateImage;
    public static Image backImage;

    public static int currentScreen;

    public static AnimationPlayer regularFont;

    public static AnimationPlayer backdropModel;

    private static AnimationPlayer symbolFont;

    public static AnimationPlayer activeFont;

    /**
     * Both fonts below come from entry 1 of group 0 and differ only in their clip values.
     * activeFont is reset to the regular font on every call.
     */
    private static void initFonts() {
        if (regularFont == null) {
            regularFont = loadClippedFont(1, 0, false, 0, 0, false);
        }
        if (backdropModel == null) {
            backdropModel = loadClippedFont(1, 0, false, 1, 1, false);
        }
        if (symbolFont == null) {
            symbolFont = loadFont(2, 0, false, false);
        }
        activeFont = regularFont;
    }

    /**
     * In mode, 0x8 right-aligns and 0x1 centres on x, while 0x20 bottom-aligns and 0x2 centres on
     * y. 0x2b is their union, so only those modes pay for measuring first.
     */
    public static void drawText(Graphics g, String text, int x, int y, int align, int mode) {
        y -= activeFont.data.frameData[2];
        if ((mode & 0x2b) != 0) {
            activeFont.data.lastIndex = 0;
            activeFont.data.textHeight = activeFont.data.moduleData[5] & 0xFF;
            int w = 0;
            // A negative rangeStart or rangeEnd means the start or end of the text.
            int start = (activeFont.data.rangeStart >= 0) ? activeFont.data.rangeStart : 0;
            int end = (activeFont.data.rangeEnd >= 0) ? activeFont.data.rangeEnd : text.length();
            int i = start;
            // This measuring loop must treat control codes exactly like the drawing loop below, or
            // aligned text shifts.
            for (int j = start; j < end; j++) {
                int c = text.charAt(i++) & 0xFF;
                if (c == 32) {
                    w += (activeFont.data.moduleData[0] & 0xFF) - 1 + activeFont.data.frameData[1];
                } else if (c == 10) {
                    if (w > activeFont.data.lastIndex) {
                        activeFont.data.lastIndex = w;
                    }
                    w = 0;
                } else {
                    int d;
                    if (c < 32) {
                        // control code 1 skips the next char, code 2 takes the next char as a raw glyph index
                        if (c == 1) {
                            j++;
                            i++;
                            continue;
                        }
                        if (c != 2) {
                            continue;
                        }
                        j++;
                        d = text.charAt(i) & 0xFF;
                        i++;
                    } else {
                        d = charToGlyph(c);
                    }
                    // Glyphs beyond the font, and module indices beyond moduleCount, fall back to
                    // index 0 instead of reading past the tables.
                    if (d >= activeFont.data.frameCount(0)) {
                        d = 0;
                    }
                    int k;
                    if ((k = (activeFont.data.frameData[d << 2] & 0xFF) << 1) >= activeFont.data.moduleCount << 1) {
                        k = 0;
                    }
                    // This reduces to module width minus the glyph's frameData offset plus
                    // frameData[4]. A 10-pixel module with offset 1 and frameData[4] of 2 advances
                    // 11.
                    w += (activeFont.data.moduleData[k] & 0xFF) - 2 - (activeFont.data.frameData[(d << 2) + 1] - 2) + (activeFont.data.frameData[4] - 2) + 2;
                }
            }
            if (w > activeFont.data.lastIndex) {
                activeFont.data.lastIndex = w;
            }
            if (activeFont.data.lastIndex > 0) {
                // lastIndex holds the widest line, and the trailing gap after its last glyph is
                // taken off.
                activeFont.data.lastIndex -= activeFont.data.frameData[1] - 2;
            }
            if ((0x8 & mode) != 0) {
                x -= activeFont.data.lastIndex;
            } else if ((0x1 & mode) != 0) {
                x -= activeFont.data.lastIndex >> 1;
            }
            if ((0x20 & mode) != 0) {
                y -= activeFont.data.textHeight;
            } else if ((0x2 & mode) != 0) {
                y -= activeFont.data.textHeight >> 1;
            }
        }
        int xStart = x;
        int j = 0;
        int start = (activeFont.data.rangeStart >= 0) ? activeFont.data.rangeStart : 0;
        int end = (activeFont.data.rangeEnd >= 0) ? activeFont.data.rangeEnd : text.length();
        int i = start;
        for (int baseLine = start; baseLine < end; baseLine++) {
            char ch = text.charAt(i++);
            if (ch == 32) {
                x += (activeFont.data.moduleData[0] & 0xFF) - 1 + activeFont.data.frameData[1];
            } else if (ch == 10) {
                x = xStart;
                // Line spacing comes from moduleData[1].
                j += (activeFont.data.moduleData[1] & 0xFF);
            } else {
                int glyph;
                if (ch < 32) {
                    if (ch == 1) {
                        baseLine++;
                        text.charAt(i);
                        i++;
                        continue;
                    }
                    if (ch != 2) {
                        continue;
                    }
                    baseLine++;
                    glyph = (byte) text.charAt(i) & 0xFF;
                    i++;
                    // Raw glyph 255 draws glyph 0.
                    if (glyph == 255) {
                        glyph = 0;
                    }
                } else if ((glyph = charToGlyph(ch)) >= activeFont.data.frameCount(0)) {
                    glyph = 0;
                }
                int off = ((activeFont.data.frameData[glyph << 2] & 0xFF) << 1);
                activeFont.data.drawFrame(g, activeFont, 0, glyph, x, y + j, 0, 0);
                // The drawing advance is module width minus the frameData offset plus 1.
                x += (activeFont.data.moduleData[off] & 0xFF) - activeFont.data.frameData[(glyph << 2) + 1] + 1;
            }
        }
    }

    /**
     * Word-wraps text into lines of at most w pixels, each centred on x 64, from top down until
     * top + textHeight is reached. It returns the index where drawing stopped so the next page can
     * start there, or -1 when everything fit.
     */
    public static int drawWrappedText(Graphics g, String text, int iStrIndex, int top, int w, int textHeight, int x0, int defaultWrapX) {
        int strlen = text.length();
        int align = 1;
        int maxWidth = w;
        int drawX = 64;
        int iStrEnd = strlen;
        String str = text;
        Graphics graphics = g;
        int lineHeight;
        // Screen 18 uses tighter 7-pixel lines.
        if (currentScreen == 18) {
            lineHeight = 7;
        } else {
            lineHeight = 9;
        }
        int textLen = str.length() < iStrEnd ? str.length() : iStrEnd;
        int lineStart = 0;
        int lineEnd = 0;
        int lineWidth = 0;
        int wordWidth = 0;
        int nLines = 0;
        int rem = top + textHeight;
        boolean compute = (align & 0x10000) != 0;
        int y = top + lineHeight;
        for (int i = 0; i < textLen; i++) {
            char ch = str.charAt(i);
            boolean line = false;
            boolean word = (align & 0x4 & 0x8) != 0;
            switch (ch) {
                // A space adds the pending word to the line width, counts 5 pixels for itself, and
                // marks a possible break point.
                case ' ':
                    lineWidth += wordWidth + 4 + 1;
                    lineEnd = i;
                    wordWidth = 0;
                    break;
                // These markup characters take no width.
                case '%':
                case '+':
                case '\\':
                case '^':
                    break;
                // '/' forces a line break.
                case '/':
                    line = true;
                    lineEnd = i;
                    wordWidth = 0;
                    word = false;
                    break;
                case '_':
                default:
                    wordWidth += charWidth(ch) + 1 + 2;
                    break;
            }
            // On overflow the line ends at the last space seen, so the word being measured moves
            // to the next line.
            if (lineWidth + wordWidth > maxWidth) {
                line = true;
            }
            // The last character always flushes the remaining line.
            if (i == textLen - 1) {
                lineEnd = i + 1;
                line = true;
                word = false;
            }
            if (line) {
                nLines++;
                if (!word && lineEnd - lineStart > 0 && !compute) {
                    int flag = align | 0x20000;
                    int lengthAdjusted = lineEnd - lineStart;
                    if (lengthAdjusted != 0) {
                        int end = lineStart + lengthAdjusted;
                        if (end >= str.length()) {
                            end = str.length();
                        }
                        int xStart = drawX;
                        int lineW = textWidth(str, lineStart, lengthAdjusted);
                        if ((flag & 8) != 0) {
                            xStart -= lineW;
                        } else if ((flag & 1) != 0) {
                            xStart -= lineW >> 1;
                        }
                        for (int iCh = lineStart; iCh < end; iCh++) {
                            char c = str.charAt(iCh);
                            if (c != '\\') {
                                // '|' re-aligns the rest of the line as if it started a new
                                // segment.
                                if (c == '|') {
                                    int nPixels = textWidth(str, iCh + 1, end);
                                    if ((flag & 8) != 0) {
                                        xStart = drawX - nPixels;
                                    } else if ((flag & 1) != 0) {
                                        xStart = drawX - (nPixels >> 1);
                                    } else {
                                        xStart = drawX;
                                    }
                                } else if (c == ' ') {
                                    xStart += 4 + 1;
                                } else {
                                    int currentChar;
                                    if ((currentChar = charToGlyph(c)) < activeFont.data.frameCount(0)) {
                                        int advance = charWidth(c) + 2;
                                        activeFont.data.drawFrame(graphics, activeFont, 0, currentChar, xStart, y, 0, 0);
                                        xStart += advance + 1;
                                    } else {
                                        xStart += 4 + 1;
                                    }
                                }
                            }
                        }
                    }
                }
                // Skips the space or '/' that ended the line.
                lineStart = lineEnd + 1;
                lineWidth = 0;
                y += lineHeight;
                if (y >= rem) {
                    if (compute) {
                        return nLines;
                    }
                    if (lineStart >= textLen) {
                        return -1;
                    }
                    return lineStart;
                }
            }
        }
        if (compute) {
            return nLines;
        }
        return -1;
    }

    /**
     * Glyph n is taken to be drawn with module n, and 2 pixels of padding are removed.
     */
    private static int charWidth(int ch) {
        int idx = charToGlyph(ch);
        return (activeFont.data.moduleData[idx << 1] & 0xFF) - 2;
    }

    /**
     * Measures up to nLen characters from iStrIndex, stopping early at '|' or at the end of the
     * text. Spaces count 5 pixels and other characters their width plus 3, the same as in
     * drawWrappedText.
     */
    private static int textWidth(String text, int iStrIndex, int nLen) {
        int nWidth = 0;
        int end = iStrIndex + nLen;
        if (text.length() < end) {
            end = text.length();
        }
        for (int i = iStrIndex; i < end; i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case ' ':
                    nWidth += 4 + 1;
                    continue;
                case '_':
                default:
                    nWidth += charWidth(ch) + 1 + 2;
                    continue;
                case '|':
                    break;
            }
            break;
        }
        return nWidth;
    }

    /**
     * Maps a character code to a glyph index, with glyph 0 for the space, so 'A' (65) gives 33.
     * Callers filter codes below 32 first, since those would come out negative.
     */
    private static int charToGlyph(int ch) {
        // '~' is drawn with the '/' glyph and '$' with the '"' glyph.
        if (ch == 126) {
            ch = 47;
        }
        if (ch == 36) {
            ch = 34;
        }
        if (ch >= 127) {
            // Latin-1 capitals 192 to 221 fold onto their lower-case forms 224 to 253, so both
            // cases share one glyph. For example, 201 becomes 233 and maps to 136 before the final
            // shift.
            if (ch >= 192 && ch <= 221) {
                ch += 32;
            }
            switch (ch) {
                case 127:
                    ch = 159;
                    break;
                case 156:
                    ch = 153;
                    break;
                case 158:
                    ch = 158;
                    break;
                case 161:
                    ch = 156;
                    break;
                case 169:
                    ch = 159;
                    break;
                case 188:
                    ch = 133;
                    break;
                case 189:
                    ch = 148;
                    break;
                case 190:
                    ch = 149;
                    break;
                case 191:
                    ch = 157;
                    break;
                case 192:
                    ch = 130;
                    break;
                case 193:
                    ch = 129;
                    break;
                case 194:
                    ch = 131;
                    break;
                case 195:
                    ch = 132;
                    break;
                case 196:
                    ch = 128;
                    break;
                case 199:
                    ch = 135;
                    break;
                case 200:
                    ch = 137;
                    break;
                case 201:
                    ch = 136;
                    break;
                case 202:
                    ch = 138;
                    break;
                case 204:
                    ch = 140;
                    break;
                case 205:
                    ch = 139;
                    break;
                case 206:
                    ch = 141;
                    break;
                case 209:
                    ch = 142;
                    break;
                case 210:
                    ch = 145;
                    break;
                case 211:
                    ch = 144;
                    break;
                case 212:
                    ch = 147;
                    break;
                case 213:
                    ch = 146;
                    break;
                case 214:
                    ch = 143;
                    break;
                case 217:
                    ch = 152;
                    break;
                case 218:
                    ch = 151;
                    break;
                case 220:
                    ch = 150;
                    break;
                case 223:
                    ch = 134;
                    break;
                case 224:
                    ch = 130;
                    break;
                case 225:
                    ch = 129;
                    break;
                case 226:
                    ch = 131;
                    break;
                case 227:
                    ch = 132;
                    break;
                case 228:
                    ch = 128;
                    break;
                case 231:
                    ch = 135;
                    break;
                case 232:
                    ch = 137;
                    break;
                case 233:
                    ch = 136;
                    break;
                case 234:
                    ch = 138;
                    break;
                case 236:
                    ch = 140;
                    break;
                case 237:
                    ch = 139;
                    break;
                case 238:
                    ch = 141;
                    break;
                case 241:
                    ch = 142;
                    break;
                case 242:
                    ch = 145;
                    break;
                case 243:
                    ch = 144;
                    break;
                case 244:
                    ch = 147;
                    break;
                case 245:
                    ch = 146;
                    break;
                case 246:
                    ch = 143;
                    break;
                case 247:
                    ch = 158;
                    break;
                case 249:
                    ch = 152;
                    break;
                case 250:
                    ch = 151;
                    break;
                case 252:
                    ch = 150;
                    break;
                // Any other code at or above 127 is drawn as '?'.
                default:
                    ch = 63;
                    break;
            }
        }
        return ch - 32;
    }

}
