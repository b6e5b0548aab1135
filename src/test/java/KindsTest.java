import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The unit kinds of the play templates give each player the plan of his role, as initSlot and
 * the per-unit update make them: on defence kind 6 rushes (14), 5 blitzes (16), 4 covers a man
 * (18) and 7 a zone (13, with its radius); on a pass the ball goes only to a player who may catch.
 */
public class KindsTest {
    @BeforeClass
    public static void loadMatch() throws Exception {
        PlayTest.loadMatch();
    }

    @Test
    public void eachDefenderStartsThePlanOfHisRole() {
        // The defence plays: 32..59, then 62, 63 and 66, 31 in all.
        int[] plays = new int[31];
        for (int i = 0; i < 28; i++) {
            plays[i] = 32 + i;
        }
        plays[28] = 62;
        plays[29] = 63;
        plays[30] = 66;
        // Indexed by kind. Kinds 1 to 3 are expected to have no plan (-1), and kind 0 is not
        // checked.
        int[] plans = {-1, -1, -1, -1, 18, 16, 14, 13};
        for (int play : plays) {
            // Plays 62 and 63 are built against play 60 and the rest against play 2.
            PlayTest.build(play >= 62 && play < 66 ? 60 : 2, play, 1);
            for (int unit = 0; unit < 8; unit++) {
                int kind = GameCanvas.unitKind[unit];
                String at = "play " + play + " unit " + unit;
                // A unit at position code 13 must be a rusher, kind 6.
                if (GameCanvas.positionCodes[unit] == 13) {
                    assertEquals(at, 6, kind);
                }
                if (kind != 0) {
                    assertEquals(at, plans[kind], PlayTest.kind(unit));
                    // Only zone cover, kind 7, has a radius.
                    assertEquals(at, kind == 7, GameCanvas.zoneRadii[unit] > 0);
                }
            }
        }
    }

    @Test
    public void passTargetsMayCatchAndCoverStaysWithThePass() {
        // Offence plays 2..16, built against defence play 46; units 8..15 are the offence, and
        // only position code 3 may be a kind 9 catcher.
        for (int play = 2; play < 17; play++) {
            PlayTest.build(play, 46, 1);
            for (int unit = 8; unit < 16; unit++) {
                if (GameCanvas.unitKind[unit] == 9) {
                    assertEquals("play " + play, 3, GameCanvas.positionCodes[unit]);
                }
            }
        }
        // on play 11 the back runs the play's route; while the ball is in the air the linemen
        // stop rushing and the cover keeps to its men and zones
        PlayTest.build(11, 46, 1);
        // The row is fetched once, so the loop sees changes made to it in place; the loop gives up
        // after 60 frames.
        int[] qb = GameCanvas.actions[11][GameCanvas.chosenAction[11]];
        for (int i = 0; i < 60 && qb[3] == 0; i++) {
            PlayTest.frames(1);
        }
        assertEquals(1, qb[3]);
        // One more frame puts the ball in the air.
        PlayTest.frames(1);
        assertTrue(GameCanvas.ballMoving);
        for (int unit = 0; unit < 8; unit++) {
            int plan = PlayTest.kind(unit);
            if (GameCanvas.unitKind[unit] == 4 || GameCanvas.unitKind[unit] == 7) {
                assertTrue("unit " + unit, plan == 13 || plan == 18);
            } else {
                assertTrue("unit " + unit, plan != 14 && plan != 16);
            }
        }
    }
}
