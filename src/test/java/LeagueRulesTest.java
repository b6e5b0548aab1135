/*
 * Checks the league rules on hand-built state by calling GameCanvas's static members directly,
 * private ones through reflection. Before each test, emptyLeague resets the game state and swaps
 * in blank fixture and rating arrays. Each test then writes fixtures with schedule, ratings with
 * setRating and scores straight into matchScores or buffer, and calls the rule under test.
 * Fixtures, ratings and cup matches each take four bytes per entry, so an entry's offset is its
 * index shifted left by two.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * The league rules the menus rest on, on a league set up by hand (no MIDlet runs here).
 */
public class LeagueRulesTest {
    /**
     * Looks up a static method with one int parameter per argument and boxes the arguments. It
     * invokes the method with a null receiver, and setAccessible lets private methods through. The
     * result comes back boxed, so a boolean method gives a Boolean that assertEquals compares with
     * true or false.
     */
    static Object call(String name, int... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
            values[i] = args[i];
        }
        Method method = GameCanvas.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, values);
    }

    /**
     * Writes the first byte of a team's four-byte rating record; team 3 lands at index 12.
     */
    static void setRating(int team, int rating) throws Exception {
        Field field = GameCanvas.class.getDeclaredField("teamRatingData");
        field.setAccessible(true);
        ((byte[]) field.get(null))[team << 2] = (byte) rating;
    }

    /**
     * Match m takes bytes 4m and 4m+1 for home and away; match 2 uses bytes 8 and 9.
     */
    static void schedule(int match, int home, int away) {
        GameCanvas.leagueFixtures[match << 2] = (byte) home;
        GameCanvas.leagueFixtures[(match << 2) + 1] = (byte) away;
    }

    @Before
    public void emptyLeague() throws Exception {
        call("resetGameState");
        // 1024 fixture bytes hold 256 matches, and 128 rating bytes hold 32 teams.
        GameCanvas.leagueFixtures = new byte[1024];
        Field field = GameCanvas.class.getDeclaredField("teamRatingData");
        field.setAccessible(true);
        field.set(null, new byte[128]);
        GameCanvas.divisionStandings = null;
    }

    @Test
    public void standingsCountEachPlayedResultForBothTeams() {
        // divisionTeams's division 0 is teams 24, 28, 5, 3.
        schedule(0, 24, 28);
        schedule(1, 5, 24);
        schedule(2, 28, 3);
        // Each match's scores sit ten entries apart: match 0 at 0 and 1, match 1 at 10 and 11. So
        // team 24 beats 28 by 21-7, and 5 and 24 draw 10-10.
        GameCanvas.matchScores[0] = 21;
        GameCanvas.matchScores[1] = 7;
        GameCanvas.matchScores[10] = 10;
        GameCanvas.matchScores[11] = 10;
        MenuHelper.buildGroupTables();
        // A row is team, wins, losses, ties and points difference: 24 has one win, one tie and 21
        // - 7 = +14.
        assertArrayEquals(new short[] {24, 1, 0, 1, 14}, GameCanvas.divisionStandings[0][0]);
        assertArrayEquals(new short[] {28, 0, 1, 0, -14}, GameCanvas.divisionStandings[0][1]);
        assertArrayEquals(new short[] {5, 0, 0, 1, 0}, GameCanvas.divisionStandings[0][2]);
        // match 2 is not played yet
        assertArrayEquals(new short[] {3, 0, 0, 0, 0}, GameCanvas.divisionStandings[0][3]);
    }

    @Test
    public void playedOutLeagueSeedsTheBracketAndWinnersMoveOn() {
        // A score in the first slot of each of the 256 matches makes the whole league count as
        // played.
        for (int match = 0; match < 256; match++) {
            GameCanvas.matchScores[match * 10] = 0;
        }
        // Leaders win 10 + division, the runners-up 4 + 2 * division: in each half the seeds
        // are the leaders from the last division back, then the two last divisions' runners-up.
        GameCanvas.divisionStandings = new short[8][4][5];
        for (int division = 0; division < 8; division++) {
            for (int place = 0; place < 4; place++) {
                GameCanvas.divisionStandings[division][place][0] = (short) (division * 4 + place);
            }
            // Division 3's leader, team 12, has 13 wins and its runner-up, team 13, has 10. So the
            // first half's seeds run 12, 8, 4, 0, then 13, 9.
            GameCanvas.divisionStandings[division][0][1] = (short) (10 + division % 4);
            GameCanvas.divisionStandings[division][1][1] = (short) (4 + 2 * (division % 4));
        }
        // The bracket goes into buffer at four bytes per cup match: home, away, home score, away
        // score.
        MenuHelper.loadCupData();
        assertArrayEquals(new int[] {12, 8, 4, 0, 13, 9, 28, 24, 20, 16, 29, 25}, GameCanvas.cupQualifiers);
        // first round: seeds 4 v 6 and 3 v 5 per half; seeds 1 and 2 wait in round two
        assertArrayEquals(new byte[] {0, 9, 4, 13, 16, 25, 20, 29, 8, -1, 12, -1, 24, -1, 28, -1},
                new byte[] {GameCanvas.buffer[0], GameCanvas.buffer[1], GameCanvas.buffer[4], GameCanvas.buffer[5],
                        GameCanvas.buffer[8], GameCanvas.buffer[9], GameCanvas.buffer[12], GameCanvas.buffer[13],
                        GameCanvas.buffer[16], GameCanvas.buffer[17], GameCanvas.buffer[20], GameCanvas.buffer[21],
                        GameCanvas.buffer[24], GameCanvas.buffer[25], GameCanvas.buffer[28], GameCanvas.buffer[29]});
        // Cup match 0 ends 3-10, so away team 9 fills the open second slot of match 4.
        GameCanvas.buffer[2] = 3;
        GameCanvas.buffer[3] = 10;
        MenuHelper.loadCupData();
        assertEquals(9, GameCanvas.buffer[(4 << 2) + 1]);
        // Match 4 ends 7-0, so home team 8 moves into match 8's first slot.
        GameCanvas.buffer[(4 << 2) + 2] = 7;
        GameCanvas.buffer[(4 << 2) + 3] = 0;
        MenuHelper.loadCupData();
        assertEquals(8, GameCanvas.buffer[8 << 2]);
        // scores are never touched, and unplayed later rounds stay open
        assertEquals(3, GameCanvas.buffer[2]);
        assertEquals(-1, GameCanvas.buffer[(8 << 2) + 1]);
        assertEquals(-1, GameCanvas.buffer[10 << 2]);
    }

    @Test
    public void aMatchIsReachableOnlyWhenTheTeamHasNoEarlierOpenMatch() throws Exception {
        schedule(0, 1, 2);
        schedule(1, 3, 4);
        schedule(2, 1, 3);
        // Match 2 is team 1 against team 3; the first argument is the match, the second the team.
        assertEquals(true, call("leagueMatchHasTeam", 2, 3));
        assertEquals(false, call("leagueMatchHasTeam", 2, 2));
        // Team 1 still has match 0 unplayed, while team 5 has no earlier match; a score in match 0
        // clears team 1's way.
        assertEquals(false, call("noOpenLeagueMatchBefore", 2, 1));
        assertEquals(true, call("noOpenLeagueMatchBefore", 2, 5));
        GameCanvas.matchScores[0] = 7;
        assertEquals(true, call("noOpenLeagueMatchBefore", 2, 1));

        // The same checks on cup matches in buffer, whose scores sit in each entry's third and
        // fourth bytes.
        byte[] cup = {1, 2, -1, -1, 3, 4, -1, -1, 1, 5, -1, -1};
        System.arraycopy(cup, 0, GameCanvas.buffer, 0, cup.length);
        assertEquals(true, call("cupMatchHasTeam", 2, 5));
        assertEquals(false, call("cupMatchHasTeam", 2, 2));
        assertEquals(false, call("noOpenCupMatchBefore", 2, 1));
        assertEquals(true, call("noOpenCupMatchBefore", 2, 5));
        GameCanvas.buffer[2] = 7;
        GameCanvas.buffer[3] = 0;
        assertEquals(true, call("noOpenCupMatchBefore", 2, 1));
    }

    @Test
    public void cupSimulationWeighsTheCupTeamsNotTheLeagueRow() throws Exception {
        // cup match 0 is strong team 1 against weak team 2; league row 0 is the other way round
        byte[] cup = {1, 2, -1, -1};
        System.arraycopy(cup, 0, GameCanvas.buffer, 0, cup.length);
        schedule(0, 3, 4);
        setRating(1, 90);
        setRating(2, 60);
        setRating(3, 60);
        setRating(4, 90);
        // A fixed seed makes the 10000 simulations come out the same on every run.
        GloftNF11.random = new Random(1);
        int[] wins = new int[2];
        for (int run = 0; run < 10000; run++) {
            call("simulateCupMatch", 0);
            // a 0-0 is split by 3 points for the stronger side
            if (GameCanvas.buffer[2] + GameCanvas.buffer[3] == 3) {
                // Only 3-0 splits are counted; 3 in the home score means team 1 won.
                wins[GameCanvas.buffer[2] == 3 ? 0 : 1]++;
            }
            // a cup match always has a winner
            assertTrue(GameCanvas.buffer[2] != GameCanvas.buffer[3]);
        }
        // The stronger team 1 must win more than one and a half times as many split matches as
        // team 2.
        assertTrue(wins[0] > 3 * wins[1] / 2);
    }
}
