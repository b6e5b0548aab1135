import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The rules between plays in a quick match of the real MIDlet, played with its keys; where a
 * rule needs the ball at a given spot, the test puts the offence's carrier (or the kicked ball)
 * there during the live play, between two frames. Then the clock ends the match, and a short
 * league match, played with the keys from the menus, lands in the league's fixtures and
 * standings. The tests run in name order, the user's side having a first and ten at the start of
 * each.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    /**
     * Key codes passed to MenuTest.keys: 53 is the character '5'.
     */
    static final int FIVE = 53, UP = -1;
    /** The messages of the last play's end, in the order shown (messageCaptions indices). */
    static List<Integer> messages = new ArrayList<>();
    /** The user's groupKind when the last wait saw a kickoff set up (0: the user kicks), or -1. */
    static int kicker = -1;

    @BeforeClass
    public static void startQuickMatch() throws Exception {
        GameStartTest.startGame();
        MenuTest.startToMainMenu();
        // The user receives the kickoff.
        GameCanvas.kickoffSide = 1;
        MenuTest.keys(FIVE);
        MenuTest.on(11);
        MenuTest.keys(FIVE);
        MenuTest.on(73);
        MenuTest.keys(FIVE);
        // The wait is long because it covers the kickoff and the whole return.
        assertTrue(choice(120000));
        // The return may have gone all the way.
        regain();
    }

    /** Runs a move of the test on the thread that runs the frames, so that it lands between two. */
    static void betweenFrames(Runnable move) {
        // callSerially runs the move on the display's event thread, between two frames of the
        // match.
        Display.getDisplay(GloftNF11.instance).callSerially(move);
    }

    /**
     * Waits for the next play choice (26 offence, 27 defence) or the menus, noting the messages
     * of the plays' ends on the way.
     */
    static boolean next(long millis) throws Exception {
        return GameStartTest.waitFor(() -> {
            int message = GameCanvas.captionId;
            // Only the first kickoff seen after choice() cleared it is recorded.
            if (GameCanvas.stage == 2 && kicker < 0) {
                kicker = GameCanvas.groupKind[0];
            }
            // The waiter polls many times during one play end, so a caption equal to the last one
            // noted is counted once.
            if (GameCanvas.matchState == 9 && message >= 0 && (messages.isEmpty() || messages.get(messages.size() - 1) != message)) {
                messages.add(message);
            }
            return GameCanvas.matchState == 26 || GameCanvas.matchState == 27 || GameCanvas.currentStateValue == GameCanvas.menuGameHash;
        }, millis);
    }

    static boolean choice(long millis) throws Exception {
        messages.clear();
        kicker = -1;
        // False when the menus came back instead of a choice, meaning the match is over.
        return next(millis) && GameCanvas.currentStateValue != GameCanvas.menuGameHash;
    }

    /** Takes the play the choice points at and snaps the ball (the user's centre with 5). */
    static void snap() throws Exception {
        MenuTest.keys(FIVE);
        // && binds tighter than ||, so this reads 16, or 15 in phase 2 with a carrier whose 0x8000
        // flag is clear.
        assertTrue(GameStartTest.waitFor(() -> GameCanvas.matchState == 16 || GameCanvas.matchState == 15 && GameCanvas.phase == 2
                && GameCanvas.getBallCarrier() >= 0 && (GameCanvas.unitFlags[GameCanvas.getBallCarrier()] & 0x8000) == 0, 30000));
        // In state 15 a second 5 is needed before the play goes live.
        if (GameCanvas.matchState == 15) {
            MenuTest.keys(FIVE);
        }
        assertTrue(GameStartTest.waitFor(() -> GameCanvas.matchState == 16, 10000));
    }

    /**
     * A play (on offence a pass play, whose passer keeps the ball until he throws): snapped, the
     * offence's carrier put at y with the ball (out of bounds when out is set); then the next
     * choice.
     */
    static void play(int y, boolean out) throws Exception {
        // With the cursor on playKind 1, UP moves it so that a pass play is snapped.
        if (GameCanvas.matchState == 26 && GameCanvas.playKind == 1) {
            MenuTest.keys(UP);
        }
        snap();
        assertTrue(GameStartTest.waitFor(() -> {
            // Posted on every poll, so the carrier is held at y until the play ends.
            betweenFrames(() -> {
                int holder = GameCanvas.getBallCarrier();
                // Only a holder of the offence is moved, so a ball taken by the defence is left
                // alone.
                if (holder >= 0 && GameCanvas.matchState == 16 && GameCanvas.groupKind[GameCanvas.unitGroup[holder]] == 0) {
                    GameCanvas.posY[holder] = y;
                    if (out) {
                        // x 900 puts him over the sideline, which ends the play on the spot.
                        GameCanvas.posX[holder] = 900;
                    }
                    // The ball moves with the holder so the spot follows him.
                    GameCanvas.ballX = GameCanvas.posX[holder];
                    GameCanvas.ballY = y;
                }
            });
            return GameCanvas.matchState == 9;
        }, 10000));
        assertTrue(choice(60000));
    }

    /**
     * Until the user has a first and ten: the CPU, given the ball by a score, a turnover or a
     * kickoff's return, goes for it on a fourth down and is stopped, and a try after a return that
     * went all the way is played out.
     */
    static void regain() throws Exception {
        // Repeats while the user is not on offence or a try (stage 4) is still to be played.
        while (GameCanvas.groupKind[0] != 0 || GameCanvas.stage == 4) {
            // Setting fourth down and stopping the carrier at the line turns the ball over on
            // downs.
            GameCanvas.currentDown = 4;
            play(GameCanvas.scrimmageLine, true);
        }
        assertEquals(1, GameCanvas.currentDown);
    }

    /** Plays with the keys until the match is over and the menus are back; the clock of a half is cut to 1.5 s. */
    static void playOut() throws Exception {
        messages.clear();
        while (next(60000) && GameCanvas.currentStateValue != GameCanvas.menuGameHash) {
            GameCanvas.gameClock = Math.min(GameCanvas.gameClock, 1500);
            snap();
            // The passer throws.
            MenuTest.keys(FIVE);
            assertTrue(GameStartTest.waitFor(() -> GameCanvas.matchState != 16, 30000));
        }
        assertEquals(GameCanvas.menuGameHash, GameCanvas.currentStateValue);
    }

    @Test
    public void a_firstDownResetsToTenYards() throws Exception {
        int line = GameCanvas.scrimmageLine;
        play(line, true);
        assertEquals("[3]", messages.toString());
        assertEquals(2, GameCanvas.currentDown);
        // 232 is a full ten yards to go; the tolerance allows for where the ball is spotted.
        assertTrue(Math.abs(GameCanvas.distanceToGo - 232) < 40);
        // To the opponent's 24.
        play(600, true);
        assertEquals("[3, 1]", messages.toString());
        assertEquals(1, GameCanvas.currentDown);
        // A new first down resets the distance to exactly 232.
        assertEquals(232, GameCanvas.distanceToGo);
        assertTrue(Math.abs(GameCanvas.scrimmageLine - 600) < 40);
    }

    @Test
    public void b_fourthDownOffersTheKickAndAFieldGoalScoresThree() throws Exception {
        // A return that went all the way may have scored already.
        int score = GameCanvas.teamScores[0];
        play(GameCanvas.scrimmageLine, true);
        play(GameCanvas.scrimmageLine, true);
        // Three plays without a gain bring up fourth down, caption 11.
        play(GameCanvas.scrimmageLine, true);
        assertEquals("[3, 11]", messages.toString());
        // Within the opponent's 30 the kick offered is the field goal.
        assertEquals(2, GameCanvas.playKind);
        assertEquals(1, GameCanvas.playColumn);
        snap();
        assertEquals(4, GameCanvas.stage);
        // The kick is sent straight over the end line.
        assertTrue(GameStartTest.waitFor(() -> {
            betweenFrames(() -> {
                if (GameCanvas.ballKicked && GameCanvas.getBallCarrier() < 0) {
                    GameCanvas.ballX = 0;
                    // y 1400 is past the end line, which ends the kick there.
                    GameCanvas.ballY = 1400;
                }
            });
            return GameCanvas.matchState == 9;
        }, 20000));
        assertTrue(choice(60000));
        assertEquals(10, (int) messages.get(0));
        assertEquals(score + 3, GameCanvas.teamScores[0]);
        // The user kicked off.
        assertEquals(0, kicker);
        regain();
    }

    @Test
    public void c_fourDownsShortTurnTheBallOver() throws Exception {
        for (int down = 1; down < 4; down++) {
            play(GameCanvas.scrimmageLine, true);
            assertEquals(down + 1, GameCanvas.currentDown);
        }
        // On the fourth down the user goes for it instead of the kick offered.
        assertEquals(2, GameCanvas.playKind);
        MenuTest.keys(UP);
        // 50 short of the line leaves the fourth down short.
        play(GameCanvas.scrimmageLine - 50, true);
        assertEquals("[3, 13]", messages.toString());
        assertEquals(1, GameCanvas.groupKind[0]);
        assertEquals(1, GameCanvas.currentDown);
        regain();
    }

    @Test
    public void d_touchdownScoresSixAndSetsUpTheTry() throws Exception {
        int score = GameCanvas.teamScores[0];
        // 1250 lies inside the opponent's end zone; out stays false so the carrier is still in
        // bounds.
        play(1250, false);
        assertEquals(0, (int) messages.get(0));
        assertEquals(score + 6, GameCanvas.teamScores[0]);
        assertEquals(4, GameCanvas.stage);
        assertEquals(4, GameCanvas.currentDown);
        assertEquals(GameCanvas.yardLineY(1, 2), GameCanvas.scrimmageLine);
        // The try offers the kick first; a play from scrimmage that scores is worth 2.
        assertEquals(2, GameCanvas.playKind);
        MenuTest.keys(UP);
        // Scoring from scrimmage on the try adds 2, 8 in all with the touchdown.
        play(1250, false);
        assertEquals(23, (int) messages.get(0));
        assertEquals(score + 8, GameCanvas.teamScores[0]);
        // The user kicked off after the try.
        assertEquals(0, kicker);
        regain();
    }

    @Test
    public void e_safetyScoresTwo() throws Exception {
        int score = GameCanvas.teamScores[1];
        // -1250 puts the user's carrier in his own end zone, a safety for the opponent.
        play(-1250, true);
        assertEquals(12, (int) messages.get(0));
        assertEquals(score + 2, GameCanvas.teamScores[1]);
        // The user, scored against, kicked off.
        assertEquals(0, kicker);
    }

    @Test
    public void f_clockEndsTheMatch() throws Exception {
        // The second half's clock runs out; the play is still played, then the match ends.
        GameCanvas.currentHalf = 2;
        // One millisecond left in the second half, so the next play is the last.
        GameCanvas.gameClock = 1;
        playOut();
        // 18 when the user leads, 19 otherwise, a tie included.
        assertTrue(messages.toString(), messages.contains(GameCanvas.teamScores[0] > GameCanvas.teamScores[1] ? 18 : 19));
        MenuTest.on(4);
    }

    @Test
    public void g_leagueMatchLandsInTheFixturesAndStandings() throws Exception {
        // A new league for the last team, which is the away side of league match 0.
        MenuTest.keys(MenuTest.DOWN, FIVE);
        MenuTest.on(23);
        MenuTest.keys(UP, FIVE);
        MenuTest.on(63);
        MenuTest.keys(FIVE);
        MenuTest.on(20);
        MenuTest.keys(FIVE);
        MenuTest.on(35);
        MenuTest.keys(FIVE);
        MenuTest.on(39);
        MenuTest.keys(FIVE);
        // A short match, both halves played with the keys.
        assertTrue(GameStartTest.waitFor(() -> GameCanvas.currentStateValue == "InGame".hashCode(), 30000));
        playOut();
        assertEquals(2, GameCanvas.currentHalf);
        MenuTest.on(35);
        assertEquals(0, GameCanvas.selectedLeagueMatch);
        // The user is away, so the home score, matchScores[0], is the opponent's teamScores[1].
        assertEquals(false, GameCanvas.userPlaysHome);
        assertEquals(GameCanvas.teamScores[1], GameCanvas.matchScores[0]);
        assertEquals(GameCanvas.teamScores[0], GameCanvas.matchScores[1]);
        assertEquals(1, GameCanvas.findNextLeagueMatch());
        // The standings count the match for the user's team.
        MenuTest.keys(MenuTest.BACK);
        MenuTest.on(20);
        MenuTest.keys(MenuTest.DOWN, FIVE);
        MenuTest.on(50);
        int diff = GameCanvas.teamScores[0] - GameCanvas.teamScores[1];
        for (short[][] division : GameCanvas.divisionStandings) {
            for (short[] row : division) {
                // Team 31's row holds wins, losses, ties and the points difference, in that order.
                if (row[0] == 31) {
                    assertEquals(diff > 0 ? 1 : 0, row[1]);
                    assertEquals(diff < 0 ? 1 : 0, row[2]);
                    assertEquals(diff == 0 ? 1 : 0, row[3]);
                    assertEquals(diff, row[4]);
                }
            }
        }
    }
}
