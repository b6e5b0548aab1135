import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game's own loading of its data files, and the drawing of what it loaded.
 */
public class DataTest {
    /**
     * All tests in this class share one running game, started once; the wait of up to 30 s means
     * each test begins with the menu's data loaded.
     */
    @BeforeClass
    public static void start() throws Exception {
        GameStartTest.startGame();
        GameStartTest.waitFor(() -> GameCanvas.currentStateValue == GameCanvas.menuGameHash, 30000);
    }

    /**
     * Reads a static field of GameCanvas, private ones included, which is why access is forced;
     * the null argument works only because the field is static.
     */
    static Object field(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void loadingReachesTheMenuWithItsData() throws Exception {
        assertEquals(GameCanvas.menuGameHash, GameCanvas.currentStateValue);
        short[][] table = (short[][]) field("resourceTable");
        // Entries per resource group; the table holds two shorts per entry, so group 7 with 69
        // entries has 138 shorts, and group 9 has an empty row.
        int[] counts = {5, 4, 1, 3, 3, 1, 1, 69, 8, 0, 5};
        for (int group = 0; group < 11; group++) {
            assertEquals(counts[group] * 2, table[group].length);
        }
        for (String name : new String[] {"regularFont", "backdropModel", "symbolFont", "activeWidget", "menuModel"}) {
            assertNotNull(name, ((AnimationPlayer) field(name)).data.frames[0]);
        }
        for (String name : new String[] {"loadingImage", "backgroundImage", "mainMenuImage", "leagueBackgroundImage", "altStringTable", "teamRatingData", "leagueFixtures"}) {
            assertNotNull(name, field(name));
        }
        // the menu text: a label at each id, and the team list's title followed by the team names
        assertEquals("T2548 %00", GameCanvas.getStringById(2548));
        // The string after the title starts at the title's id plus its length, so this reads the
        // first name after the title and expects it to match the text at id 1553.
        assertEquals(GameCanvas.getStringById(1553), GameCanvas.getStringById(1538 + GameCanvas.stringLength(1538)));
    }

    /** Draws text with the game's font and returns the columns of row y that it coloured. */
    static int[] inkedColumns(String text, int mode, int y) {
        // Any pixel that is not black counts as ink, so the background must be filled with exactly
        // 0 first.
        Image image = Image.createImage(128, 20);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 20);
        GameCanvas.drawText(g, text, 64, 12, 12, mode);
        int[] row = new int[128];
        image.getRGB(row, 0, 128, 0, y, 128, 1);
        int first = -1;
        int last = -1;
        for (int x = 0; x < 128; x++) {
            // The mask drops the alpha byte, since getRGB returns ARGB and opaque black reads
            // 0xFF000000.
            if ((row[x] & 0xFFFFFF) != 0) {
                last = x;
                if (first < 0) {
                    first = x;
                }
            }
        }
        // {-1, -1} when the row has no ink at all.
        return new int[] {first, last};
    }

    @Test
    public void fontMeasuresTextFromTheFileWidths() throws Exception {
        // Two bytes per glyph with the width first, hence the shift: glyph 45's width is byte 90.
        byte[] widths = GameCanvas.regularFont.data.moduleData;
        // 'M' is glyph 45 and 'I' glyph 41, each followed by one pixel
        int width = widths[45 << 1] + 1 + widths[41 << 1];
        int[] centred = inkedColumns("MI", 1, 8);
        // textWidth holds the width measured for the text just drawn, so it is checked only after
        // drawing.
        assertEquals(width, GameCanvas.regularFont.data.textWidth);
        // Centred text starts half its width left of x: with a width of 13 it covers columns 58 to
        // 70.
        assertEquals(64 - width / 2, centred[0]);
        assertEquals(64 - width / 2 + width - 1, centred[1]);
        // right-aligned text ends at x, and glyphs stand on the baseline
        assertEquals(63, inkedColumns("MI", 8, 11)[1]);
        // Row 12 is the y passed in and stays blank, while row 11 has ink.
        assertEquals(-1, inkedColumns("MI", 8, 12)[1]);
    }

    /** The first line of wrapped, centred text: '|' centres the rest of its own line. */
    static int[] firstWrappedLine(String text) {
        // Returns the raw pixels of the top 11 rows, so two drawings can be compared pixel for
        // pixel.
        Image image = Image.createImage(128, 40);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 40);
        GameCanvas.drawWrappedText(g, text, 0, 0, 120, 40, 0, 0);
        int[] rows = new int[128 * 11];
        image.getRGB(rows, 0, 128, 0, 0, 128, 11);
        return rows;
    }

    @Test
    public void wrappedTextRealignsAfterTheMarkerByItsOwnLine() {
        int[] alone = firstWrappedLine("MM|I");
        assertTrue(java.util.Arrays.stream(alone).anyMatch(pixel -> (pixel & 0xFFFFFF) != 0));
        // Adding "/MMMM" must leave the first line's pixels unchanged, so the later text does not
        // shift how the first line is centred.
        assertTrue(java.util.Arrays.equals(alone, firstWrappedLine("MM|I/MMMM")));
    }

    @Test
    public void frameDrawsItsModulesWhereTheFlagsPutThem() throws Exception {
        AnimationPlayer title = GameCanvas.menuModel;
        Image image = Image.createImage(128, 60);
        int[] pixels = new int[128 * 60];
        int[][] rects = new int[5][];
        for (int flags = 0; flags < 5; flags++) {
            Graphics g = image.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 128, 60);
            // frame 0 is module 0 alone, 20 x 12 at (0, 2) from the origin; animation 0 shows it
            if (flags < 4) {
                title.data.drawFrame(g, title, 0, 64, 30, flags, 0);
            } else {
                AnimationPlayer player = new AnimationPlayer(title.data, 0);
                player.setOffset(64, 30);
                player.draw(g);
            }
            image.getRGB(pixels, 0, 128, 0, 0, 128, 60);
            // The box starts inverted (minimum at 128 and 60, maximum at -1), so the first inked
            // pixel sets all four sides.
            int[] rect = {128, 60, -1, -1};
            for (int i = 0; i < pixels.length; i++) {
                if ((pixels[i] & 0xFFFFFF) != 0) {
                    rect[0] = Math.min(rect[0], i % 128);
                    rect[1] = Math.min(rect[1], i / 128);
                    rect[2] = Math.max(rect[2], i % 128);
                    rect[3] = Math.max(rect[3], i / 128);
                }
            }
            rects[flags] = rect;
        }
        // With origin (64, 30), module 0 at (0, 2), 20 by 12, covers x 64..83 and y 32..43. Flag 1
        // mirrors it to x 44..63, flag 2 flips it to y 16..27, and 3 does both. The player's
        // animation 0 draws it like flags 0.
        assertEquals("[64, 32, 83, 43]", java.util.Arrays.toString(rects[0]));
        assertEquals("[44, 32, 63, 43]", java.util.Arrays.toString(rects[1]));
        assertEquals("[64, 16, 83, 27]", java.util.Arrays.toString(rects[2]));
        assertEquals("[44, 16, 63, 27]", java.util.Arrays.toString(rects[3]));
        assertEquals("[64, 32, 83, 43]", java.util.Arrays.toString(rects[4]));
    }

    @Test
    public void matchLoadingRunsItsStepsAndTheTablesMakeSides() throws Exception {
        // The teams must be set before LoadGame is posted, because the loader reads them.
        GameCanvas.homeTeam = 3;
        GameCanvas.awayTeam = 7;
        GameCanvas.postEvent("LoadGame".hashCode());
        assertTrue(GameStartTest.waitFor(() -> GameCanvas.currentStateValue == "InGame".hashCode(), 30000));
        for (int unit = 0; unit < 16; unit++) {
            // unit / 8 is the side: 0 for units 0..7 and 1 for 8..15.
            assertNotNull(GameCanvas.animations[unit].data.target[unit / 8][0]);
        }
        for (String name : new String[] {"ballSprite", "leftModel", "rightModel", "bottomModel", "upperHud", "lowerHud", "overlayModel", "statsModel"}) {
            assertNotNull(name, field(name));
        }
        assertEquals("T61", GameCanvas.getStringById(61));
        // back on the menu, where nothing else moves the players, each play template builds the
        // side it is for (0..31, 60, 61 the side with the ball) with a starting plan for all 8
        GameCanvas.postEvent(GameCanvas.loadMenuId);
        assertTrue(GameStartTest.waitFor(() -> GameCanvas.currentStateValue == GameCanvas.menuGameHash, 30000));
        // Each side is initialised and given its slot tables before any initSlot call builds a
        // play on it.
        for (int side = 0; side < 2; side++) {
            GameCanvas.initSide(side);
            GameCanvas.initSlotTables(side, side);
        }
        for (int play = 0; play < 67; play++) {
            int side = play % 2;
            boolean withBall = play < 32 || play == 60 || play == 61;
            GameCanvas.groupKind[side] = withBall ? 0 : 1;
            GameCanvas.stage = (play < 2 || play > 63) ? 2 : 1;
            GameCanvas.initSlot(side, play, 0, -464);
            for (int unit = side * 8; unit < side * 8 + 8; unit++) {
                assertTrue("play " + play, GameCanvas.chosenAction[unit] >= 0);
            }
            // a play from scrimmage, a punt or a field goal hands the ball to its centre
            assertEquals("play " + play, withBall && play > 1, GameCanvas.ballCarriers[side] >= 0);
        }
        // the computer picks its plays from tables 67 (with the ball) and 68
        GameCanvas.stage = 1;
        // Fifty picks alternating between with and without the ball: picks with the ball must fall
        // in 2..31, the others in 32..59.
        for (int i = 0; i < 50; i++) {
            GameCanvas.groupKind[1] = i % 2;
            int play = GameCanvas.pickPlay(1);
            assertTrue(String.valueOf(play), i % 2 == 0 ? play >= 2 && play < 32 : play >= 32 && play < 60);
        }
    }
}
