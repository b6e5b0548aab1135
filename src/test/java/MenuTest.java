import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Every menu job driven with the phone's keys in the real MIDlet, one after the other: each test
 * starts and ends on the main menu, and the quick match, which leaves the menus, comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * MIDP key codes for keys 2, 8, 4, 6 and 5; BACK is the same code MatchTest uses as its soft
     * key.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIVE = 53, BACK = -7;

    static void keys(int... codes) throws Exception {
        for (int code : codes) {
            GameStartTest.press(code);
        }
    }

    /**
     * The message shows the screen actually reached if the 5 s wait fails.
     */
    static void on(int screen) throws Exception {
        assertTrue("screen " + screen + " (is " + GameCanvas.currentScreen + ")",
                GameStartTest.waitFor(() -> GameCanvas.currentScreen == screen, 5000));
    }

    static Object field(String name) throws Exception {
        java.lang.reflect.Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** From the startup dialog to the main menu, answering with the dialog's default. */
    static void startToMainMenu() throws Exception {
        // The dialog must be on screen with contentDirty clear before the first key is pressed.
        assertTrue(GameStartTest.waitFor(() -> GameCanvas.currentScreen == 1 && !GameCanvas.contentDirty, 30000));
        keys(FIVE);
        on(2);
        keys(FIVE);
        on(4);
    }

    /** Plays the cup up to and including a match: yes to each dialog, SIMULATE for the user's own match. */
    static void simulateCupThrough(int match) throws Exception {
        // findNextCupMatch is read again on each pass; the loop ends once the next open match is
        // past the one given.
        while ((Integer) LeagueRulesTest.call("findNextCupMatch") <= match) {
            if (GameCanvas.currentScreen == 56) {
                keys(FIVE);
            }
            assertTrue(GameStartTest.waitFor(() -> GameCanvas.currentScreen == 1 || GameCanvas.currentScreen == 58, 5000));
            keys(GameCanvas.currentScreen == 1 ? UP : DOWN, FIVE);
            assertTrue(GameStartTest.waitFor(() -> GameCanvas.currentScreen == 56 || GameCanvas.currentScreen == 58, 5000));
        }
        on(56);
    }

    @BeforeClass
    public static void start() {
        GameStartTest.startGame();
    }

    @Test
    public void a1StartupDialogSplashAndMainMenuStartAnEmptyLeague() throws Exception {
        startToMainMenu();
        // the dialog's default answer (choice 1) is kept, and a first run has an empty league
        assertEquals(1, GameCanvas.soundOff);
        // 2560 score slots are 256 league matches of ten.
        assertEquals(2560, GameCanvas.matchScores.length);
        assertEquals(0, GameCanvas.findNextLeagueMatch());
        assertEquals(-1, GameCanvas.buffer[44]);
    }

    @Test
    public void a2HelpPagesWrap() throws Exception {
        // Help has pages 0..11: one step right gives 1, then two steps left wrap round to 11.
        keys(DOWN, DOWN, FIVE);
        on(54);
        keys(RIGHT);
        assertEquals(1, GameCanvas.helpPageIndex);
        keys(LEFT, LEFT);
        assertEquals(11, GameCanvas.helpPageIndex);
        keys(BACK);
        on(4);
    }

    @Test
    public void a3OptionsStepAndWrap() throws Exception {
        keys(DOWN, DOWN, DOWN, DOWN, FIVE);
        on(63);
        keys(RIGHT);
        // Difficulty wraps within 0..2, and sound switches between 0 and 1.
        assertEquals(1, GameCanvas.quickDifficulty);
        keys(LEFT, LEFT);
        assertEquals(2, GameCanvas.quickDifficulty);
        keys(DOWN, LEFT);
        assertEquals(2, GameCanvas.quickMatchLength);
        keys(DOWN, RIGHT);
        assertEquals(0, GameCanvas.soundOff);
        keys(RIGHT);
        assertEquals(1, GameCanvas.soundOff);
        keys(BACK);
        on(4);
    }

    @Test
    public void a4CreditsScrollFasterWith5HeldAndShowTheVersion() throws Exception {
        keys(UP, UP, FIVE);
        on(18);
        assertTrue(GameCanvas.creditsText.contains("1.0.0"));
        // scrollY falls as the credits move. The drop over the second with 5 held must exceed 1.5
        // times the drop over the plain second.
        int start = GameCanvas.scrollY;
        Thread.sleep(1000);
        int plain = start - GameCanvas.scrollY;
        GameStartTest.canvas().keyPressed(FIVE);
        Thread.sleep(1000);
        int held = start - plain - GameCanvas.scrollY;
        GameStartTest.canvas().keyReleased(FIVE);
        assertTrue(plain + " " + held, plain > 0 && held > plain * 3 / 2);
        keys(BACK);
        on(4);
        // Leaving the credits drops their image.
        assertNull(MenuHelper.creditsImage);
    }

    @Test
    public void a5LeagueFixturesStandingsAndPlayoffsThroughTheFinal() throws Exception {
        keys(DOWN, FIVE);
        on(23);
        keys(DOWN, DOWN, FIVE);
        on(63);
        keys(FIVE);
        on(20);
        assertEquals(2, field("leagueUserTeam"));
        assertEquals(1, field("leagueSaved"));

        // fixtures: the user's first match, simulating the league up to it if needed, then itself
        keys(FIVE);
        on(35);
        keys(FIVE);
        // Screen 1 appears only when earlier league matches must be simulated first; UP then 5
        // accepts.
        assertTrue(GameStartTest.waitFor(() -> GameCanvas.currentScreen == 1 || GameCanvas.currentScreen == 39, 5000));
        if (GameCanvas.currentScreen == 1) {
            keys(UP, FIVE);
            on(39);
        }
        int match = GameCanvas.selectedLeagueMatch;
        assertEquals(match, GameCanvas.findNextLeagueMatch());
        keys(DOWN, FIVE);
        on(35);
        assertEquals(match + 1, GameCanvas.findNextLeagueMatch());
        keys(BACK);
        on(20);

        // standings of the played matches, then the playoffs simulate the rest of the league
        keys(DOWN, FIVE);
        on(50);
        int games = 0;
        for (short[][] division : GameCanvas.divisionStandings) {
            for (short[] row : division) {
                games += row[1] + row[2] + row[3];
            }
        }
        // Matches 0 to match are played, and each adds a result to both teams' rows, so the
        // results total 2 * (match + 1).
        assertEquals(2 * (match + 1), games);
        keys(RIGHT);
        assertEquals(1, GameCanvas.pageIndex);
        keys(BACK);
        on(20);
        keys(DOWN, DOWN, FIVE);
        on(1);
        keys(UP, FIVE);
        on(56);
        // 256 means every league match has been played.
        assertEquals(256, GameCanvas.findNextLeagueMatch());
        // the wild-card matches have both teams, the divisional ones their seeds
        for (int cupMatch = 0; cupMatch < 8; cupMatch++) {
            // Wild cards 0..3 have both teams; divisional matches 4..7 have only their seeded home
            // side so far.
            assertTrue(GameCanvas.buffer[cupMatch << 2] >= 0 && (cupMatch > 3 || GameCanvas.buffer[(cupMatch << 2) + 1] >= 0));
        }

        // the bracket pages: wild cards on page 6, then divisional, conference and the final
        keys(LEFT, DOWN);
        simulateCupThrough(3);
        keys(LEFT);
        simulateCupThrough(7);
        keys(LEFT);
        simulateCupThrough(9);
        keys(LEFT);
        simulateCupThrough(10);
        // The final is cup match 10, so bytes 40..42 hold both teams and the home score.
        assertTrue(GameCanvas.buffer[40] >= 0 && GameCanvas.buffer[41] >= 0 && GameCanvas.buffer[42] >= 0);

        // leaving the finished playoffs offers the extras once
        keys(BACK);
        on(1);
        keys(FIVE);
        on(70);
        assertEquals(1, GameCanvas.licenseState);
        keys(BACK);
        on(4);
    }

    /** The glyphs (image, x, y) that a paint draws, the paint run between the game's own frames. */
    static List<List<Object>> glyphs(Runnable paint) throws Exception {
        // Each drawRegion call is recorded as (image, x, y) instead of drawn. The paint runs
        // through callSerially, so it cannot overlap a game frame.
        List<List<Object>> drawn = new ArrayList<>();
        J2SEMutableImage image = new J2SEMutableImage(128, 160);
        java.awt.Graphics2D canvas = (java.awt.Graphics2D) image.getImage().getGraphics();
        canvas.setClip(0, 0, 128, 160);
        Graphics recorder = new J2SEDisplayGraphics(canvas, image) {
            public void drawRegion(Image glyph, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
                drawn.add(Arrays.asList(glyph, x, y));
            }
        };
        FutureTask<Void> task = new FutureTask<>(() -> {
            Graphics screen = GameCanvas.screenGraphics;
            GameCanvas.screenGraphics = recorder;
            paint.run();
            GameCanvas.screenGraphics = screen;
        }, null);
        Display.getDisplay(GloftNF11.instance).callSerially(task);
        // An exception in the paint comes back from get as an ExecutionException, and the wait is
        // capped at 5 s.
        task.get(5, TimeUnit.SECONDS);
        return drawn;
    }

    /** Whether the standings page of a division draws the leader's row as mark + a team's name. */
    static boolean leaderRow(int division, String mark) throws Exception {
        GameCanvas.pageIndex = division;
        List<List<Object>> page = glyphs(() -> {
            try {
                GameCanvas.contentDirty = true;
                LeagueRulesTest.call("handleMenu", 2);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        int[] names = (int[]) field("shortNameIds");
        for (short[] row : GameCanvas.divisionStandings[division]) {
            String text = mark + GameCanvas.getStringById(names[row[0]]);
            // The candidate text is drawn the same way and its glyph list looked for within the
            // page's. Matching needs the same images at the same positions.
            if (Collections.indexOfSubList(page, glyphs(() -> GameCanvas.drawText(GameCanvas.screenGraphics, text, 31, 75, 12, 4))) >= 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a5StandingsMarkTheLeaderWhoPlayedTheSeasonOrCannotBeReached() throws Exception {
        // the league played out by the playoffs: each leader has played his 16 games
        keys(DOWN, FIVE);
        on(16);
        keys(FIVE);
        on(20);
        keys(DOWN, FIVE);
        on(50);
        // After the playoffs every division's leader is drawn with the "Z-" mark.
        for (int division = 0; division < 8; division++) {
            assertTrue("division " + division, leaderRow(division, "Z-"));
        }

        // mid-season: 9-0 against 2-5 with 9 to play is open, 12-0 against 2-11 with 3 to play is not
        short[][] rows = GameCanvas.divisionStandings[0];
        short[][] open = {{rows[0][0], 9, 0, 0, 90}, {rows[1][0], 2, 5, 0, 0}, {rows[2][0], 1, 6, 0, 0}, {rows[3][0], 0, 7, 0, 0}};
        GameCanvas.divisionStandings[0] = open;
        assertTrue(leaderRow(0, ""));
        open[0][1] = 12;
        open[1][2] = 11;
        assertTrue(leaderRow(0, "X-"));
        keys(BACK);
        on(20);
        keys(DOWN, DOWN, DOWN, FIVE);
        on(1);
        keys(UP, FIVE);
        on(4);
    }

    @Test
    public void a6ExtrasOpenAndGoBack() throws Exception {
        keys(DOWN, DOWN, DOWN, FIVE);
        on(70);
        keys(UP);
        assertEquals(70, GameCanvas.currentScreen);
        keys(BACK);
        on(4);
    }

    @Test
    public void a7QuickMatchPicksTeamsAndPlayLoadsTheMatch() throws Exception {
        keys(FIVE);
        on(11);
        // each side skips the team the other side holds
        keys(DOWN, RIGHT, DOWN);
        assertEquals(2, GameCanvas.homeTeam);
        assertEquals(3, GameCanvas.awayTeam);
        keys(FIVE);
        on(73);
        keys(DOWN, FIVE);
        on(63);
        keys(BACK);
        on(73);
        keys(DOWN, DOWN, FIVE);
        on(54);
        keys(BACK);
        on(73);
        keys(FIVE);
        // Play on screen 73 posts LoadGame; the team name is set once loading has begun.
        assertTrue(GameStartTest.waitFor(() -> GameCanvas.currentStateValue == "LoadGame".hashCode(), 5000));
        assertNotNull(GameCanvas.homeTeamName);
    }
}
