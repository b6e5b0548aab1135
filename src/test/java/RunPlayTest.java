import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The user's run play through the real MIDlet and its keys: the ball is snapped by itself, the
 * quarterback pitches it to the play's runner, who is then the user's until he is brought down.
 */
public class RunPlayTest {
    @BeforeClass
    public static void startQuickMatch() throws Exception {
        MatchTest.startQuickMatch();
    }

    @Test
    public void quarterbackPitchesToTheRunner() throws Exception {
        assertTrue(MatchTest.waitForOffence());
        // Up or down changes the kind of play to the runs; a formation with the quarterback under
        // the centre.
        if (GameCanvas.playKind != 1) {
            GameStartTest.press(50);
        }
        assertEquals(1, GameCanvas.playKind);
        // Keeps stepping with the same key until the play is off row 2, whatever row it started
        // on.
        while (GameCanvas.playRow == 2) {
            GameStartTest.press(-4);
        }
        GameStartTest.press(MatchTest.FIVE);
        assertTrue(MatchTest.waitForState(16));
        int runner = -1;
        // If several units have kind 1, the last one found is taken as the runner.
        for (int unit = 0; unit < 8; unit++) {
            if (GameCanvas.unitKind[unit] == 1) {
                runner = unit;
            }
        }
        int quarterback = GameCanvas.findQuarterback(0);
        // A copy that is never reassigned, since the lambda cannot capture runner.
        int carrier = runner;
        assertTrue(GameStartTest.waitFor(() -> GameCanvas.getBallCarrier() == carrier, 10000));
        // The quarterback's partner is the runner, so the ball reached him by the pitch.
        assertEquals(carrier, GameCanvas.partnerIds[quarterback]);
        assertEquals(1, GameCanvas.unitIsPlayer[runner]);
        assertTrue(MatchTest.waitForState(9));
        assertEquals(3, GameCanvas.phase);
    }
}
