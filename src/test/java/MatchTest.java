import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A quick match through the real MIDlet and its keys: a play from its choice to its end, then
 * the pause menu's resume and quit. The tests run in name order on one match.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
    /**
     * 53 is the MIDP key code for '5' (Canvas.KEY_NUM5).
     */
    static final int FIVE = 53;
    static final int SOFT = -7;

    @BeforeClass
    public static void startQuickMatch() throws Exception {
        GameStartTest.startGame();
        // The first question of a new game, then the title screen.
        assertTrue(GameStartTest.waitFor(() -> GameCanvas.currentScreen == 1, 30000));
        GameStartTest.press(FIVE);
        assertTrue(GameStartTest.waitFor(() -> GameCanvas.currentScreen == 2, 10000));
        GameStartTest.press(FIVE);
        assertTrue(GameStartTest.waitFor(() -> GameCanvas.currentScreen == 4, 10000));
        // The user receives the kickoff, so that his side has the ball after it.
        GameCanvas.kickoffSide = 1;
        GameStartTest.press(FIVE);
        assertTrue(GameStartTest.waitFor(() -> GameCanvas.currentScreen == 11, 10000));
        GameStartTest.press(FIVE);
        assertTrue(GameStartTest.waitFor(() -> GameCanvas.currentScreen == 73, 10000));
        GameStartTest.press(FIVE);
        assertTrue(GameStartTest.waitFor(() -> GameCanvas.currentStateValue == "InGame".hashCode(), 30000));
    }

    static boolean waitForState(int matchState) throws Exception {
        return GameStartTest.waitFor(() -> GameCanvas.matchState == matchState, 60000);
    }

    /**
     * 26 is the choice on offence and 27 the choice on defence, as waitForOffence treats them.
     */
    static boolean waitForChoice() throws Exception {
        return GameStartTest.waitFor(() -> GameCanvas.matchState == 26 || GameCanvas.matchState == 27, 60000);
    }

    /**
     * Waits for the user's choice of play on offence. The ball can change sides by chance (a lost
     * return, an interception); the user then chooses his defence until it comes back.
     */
    static boolean waitForOffence() throws Exception {
        // The whole wait is bounded at five minutes; each pass accepts the shown defence play with
        // 5.
        long end = System.currentTimeMillis() + 300000;
        // waitForChoice runs first, so the state is checked only once a choice is on screen.
        while (waitForChoice() && GameCanvas.matchState == 27 && System.currentTimeMillis() < end) {
            GameStartTest.press(FIVE);
            GameStartTest.waitFor(() -> GameCanvas.matchState != 27, 5000);
        }
        return GameCanvas.matchState == 26;
    }

    /**
     * The first of units 0..7 that the user controls, or -1 if there is none.
     */
    static int userUnit() {
        for (int unit = 0; unit < 8; unit++) {
            if (GameCanvas.unitIsPlayer[unit] == 1) {
                return unit;
            }
        }
        return -1;
    }

    @Test
    public void a_playRunsFromItsChoiceToItsEnd() throws Exception {
        // After the kickoff the user chooses his play on offence.
        assertTrue(waitForOffence());
        // Plays are numbered 5 * row + column, 15 in all. Key -4 moves to the next one, wrapping
        // from 14 back to 0.
        int play = 5 * GameCanvas.playRow + GameCanvas.playColumn;
        GameStartTest.press(-4);
        assertEquals((play + 1) % 15, 5 * GameCanvas.playRow + GameCanvas.playColumn);
        GameStartTest.press(FIVE);
        // The teams walk to their spots; the user's centre waits for the snap.
        assertTrue(GameStartTest.waitFor(() -> GameCanvas.matchState == 15 && GameCanvas.phase == 2, 30000));
        int centre = GameCanvas.getBallCarrier();
        // The snap is pressed only once the centre's 0x8000 flag has cleared.
        assertTrue(GameStartTest.waitFor(() -> (GameCanvas.unitFlags[centre] & 0x8000) == 0, 5000));
        GameStartTest.press(FIVE);
        assertTrue(waitForState(16));
        assertTrue(GameCanvas.getBallCarrier() != centre);
        // Once the user has the ball carrier, 5 throws (on a run play the runner takes the pitch).
        GameStartTest.waitFor(() -> userUnit() >= 0 && (GameCanvas.unitFlags[userUnit()] & 0x8000) == 0, 5000);
        GameStartTest.press(FIVE);
        assertTrue(waitForState(9));
        assertEquals(3, GameCanvas.phase);
        // The next play is chosen, on offence or, after a turnover, on defence.
        assertTrue(waitForChoice());
    }

    @Test
    public void b_pauseMenuResumesAndQuits() throws Exception {
        assertTrue(waitForChoice());
        // Records whether the choice was on offence or defence, to compare after resuming.
        int choice = GameCanvas.matchState;
        GameStartTest.press(-4);
        int play = 5 * GameCanvas.playRow + GameCanvas.playColumn;
        // Hidden and shown again, the game pauses on the play choice and resumes it unchanged.
        GloftNF11.instance.pauseApp();
        GloftNF11.instance.startApp();
        assertEquals(14, GameCanvas.matchState);
        GameStartTest.press(FIVE);
        assertEquals(choice, GameCanvas.matchState);
        assertEquals(play, 5 * GameCanvas.playRow + GameCanvas.playColumn);
        // The soft key pauses; "quit match" asks first, then goes back to the main menu.
        GameStartTest.press(SOFT);
        assertEquals(14, GameCanvas.matchState);
        for (int i = 0; i < 3; i++) {
            GameStartTest.press(-2);
        }
        GameStartTest.press(FIVE);
        // Two items here are the quit question's answers.
        assertEquals(2, GameCanvas.menuItemCount);
        GameStartTest.press(-1);
        GameStartTest.press(FIVE);
        assertTrue(GameStartTest.waitFor(() -> GameCanvas.currentStateValue == GameCanvas.menuGameHash && GameCanvas.currentScreen == 4, 30000));
    }
}
