import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The players' play plans: both sides are built from the game's play templates (initSlot), the
 * play is made live (lineUpForSnap), and each unit is then run frame after frame through the per-unit
 * update, which scores its plans, starts the best (applyPlay) and runs it (stepUnit).
 */
public class PlayTest {
    @BeforeClass
    public static void loadMatch() throws Exception {
        GameStartTest.startGame();
        assertTrue(GameStartTest.waitFor(() -> GameCanvas.currentStateValue == GameCanvas.menuGameHash, 30000));
        GameCanvas.homeTeam = 3;
        GameCanvas.awayTeam = 7;
        Field loadGame = GameCanvas.class.getDeclaredField("loadGameId");
        loadGame.setAccessible(true);
        GameCanvas.postEvent(loadGame.getInt(null));
        // Side 68's template being loaded is taken as the sign that all the play templates are
        // there.
        assertTrue(GameStartTest.waitFor(() -> GameCanvas.currentStateValue == "InGame".hashCode() && GameCanvas.playData[68] != null, 30000));
        // the game thread stops painting (as while the canvas is hidden), so only the test moves the players
        Field flip = GameCanvas.class.getDeclaredField("runFlags");
        flip.setAccessible(true);
        flip.setInt(null, flip.getInt(null) | 2);
        // Gives the game thread time to see the flag before the test starts driving frames itself.
        Thread.sleep(200);
    }

    /**
     * Builds side 1 (groupKind 0, with the ball) and side 0 from two templates at the line -464,
     * ball on the spot, and makes the play live. Side 0 is the player's: its offence may only
     * throw on a key, so the computer's plays are run by side 1.
     */
    static void build(int withBall, int without, int stage) {
        // A seed made from the template pair (2 and 46 give 246) makes each build's choices repeat
        // from run to run.
        GloftNF11.random.setSeed(withBall * 100 + without);
        GameCanvas.stage = stage;
        GameCanvas.firstUpdateSlot = 0;
        GameCanvas.updateSlotCount = 8;
        for (int side = 0; side < 2; side++) {
            GameCanvas.initSide(side);
            GameCanvas.initSlotTables(side, side);
        }
        // Side 1 gets groupKind 0, the side with the ball, and side 0 defends.
        GameCanvas.groupKind[0] = 1;
        GameCanvas.groupKind[1] = 0;
        GameCanvas.resetBall();
        // The ball sits on the same line, -464, that both templates are placed from.
        GameCanvas.ballY = -464;
        GameCanvas.passReceiver = -1;
        GameCanvas.initSlot(1, withBall, 0, -464);
        GameCanvas.initSlot(0, without, 0, -464);
        GameCanvas.lineUpForSnap();
    }

    /** One match frame per step: the ball, both sides' units, their animations. */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            GameCanvas.updateMotion();
            // the side with the ball first: the match holds the defence until the snap
            for (int side = 1; side >= 0; side--) {
                GameCanvas.updateGroup(side, 60);
            }
            // Units 0 to 7 are side 0 and 8 to 15 side 1.
            for (int unit = 0; unit < 16; unit++) {
                GameCanvas.updateAnimation(unit);
                GameCanvas.animations[unit].advance();
            }
            GameCanvas.saveUnitState(0);
            GameCanvas.saveUnitState(1);
        }
    }

    /** Gives the unit a table of one plan; the update starts it on the next frame. */
    static int[] give(int unit, int kind) {
        int[] plan = GameLoop.createPlay(kind, GameCanvas.unitKind[unit]);
        GameCanvas.actions[unit] = new int[][] {plan};
        GameCanvas.actionCount[unit] = 1;
        // With -1 no plan is chosen, so the next update scores the table and starts its one plan.
        GameCanvas.chosenAction[unit] = -1;
        return plan;
    }

    static int kind(int unit) {
        // Only valid once the unit has chosen a plan; with chosenAction still -1 the index is out
        // of bounds.
        return GameCanvas.actions[unit][GameCanvas.chosenAction[unit]][0];
    }

    static int distance(int a, int b) {
        return (int) Math.sqrt(GameCanvas.distanceSquared(GameCanvas.posX[a], GameCanvas.posY[a], GameCanvas.posX[b], GameCanvas.posY[b]));
    }

    @Test
    public void receiversRunTheirRoutes() {
        build(2, 46, 1);
        // the quarterback keeps the ball, so nothing is thrown
        give(11, 1);
        // Copied before the frames so the start positions stay fixed for the comparison.
        int[] startY = GameCanvas.posY.clone();
        frames(15);
        for (int unit = 13; unit < 16; unit++) {
            // each heads for the next point of his route and has run a good way upfield
            assertEquals(5, kind(unit));
            // Route points are held relative to the line, so the target is -464 plus the y of the
            // point after the last one reached.
            assertEquals(-464 + GameCanvas.pathY[unit][GameCanvas.reachedPoints[unit] + 1], GameCanvas.moveTargetY[unit]);
            assertTrue(GameCanvas.posY[unit] > startY[unit] + 150);
        }
        frames(25);
        for (int unit = 13; unit < 16; unit++) {
            // After 40 frames every receiver has reached the last point of his route.
            assertEquals(GameCanvas.pathLengths[unit] - 1, GameCanvas.reachedPoints[unit]);
        }
    }

    @Test
    public void blockersEngageTheNearestFreeRusher() {
        build(2, 46, 1);
        boolean engaged = false;
        for (int i = 0; i < 30 && !engaged; i++) {
            frames(1);
            for (int unit = 9; unit < 11; unit++) {
                int rusher = GameCanvas.partnerIds[unit];
                assertEquals(4, kind(unit));
                // It counts only when the partner is a rusher of side 0 and both units are in
                // state 13 at once.
                engaged |= rusher >= 0 && GameCanvas.unitGroup[rusher] == 0 && GameCanvas.unitStates[unit] == 13 && GameCanvas.unitStates[rusher] == 13;
            }
        }
        assertTrue(engaged);
    }

    @Test
    public void quarterbackThrowsToAReceiver() {
        build(2, 46, 1);
        int[] plan = GameCanvas.actions[11][GameCanvas.chosenAction[11]];
        // plan[3] stays 0 until the throw is made; the wait gives up after 60 frames.
        for (int i = 0; i < 60 && plan[3] == 0; i++) {
            frames(1);
        }
        // the snap reached him; he threw to a receiver, who runs for where the ball comes down
        assertEquals(8, plan[0]);
        assertEquals(1, plan[3]);
        int receiver = GameCanvas.partnerIds[11];
        assertEquals(receiver, GameCanvas.passReceiver);
        assertEquals(9, GameCanvas.unitKind[receiver]);
        // While the ball is in flight nobody carries it.
        assertEquals(-1, GameCanvas.getBallCarrier());
        assertEquals(GameCanvas.ballTargetX, GameCanvas.moveTargetX[receiver]);
        assertEquals(GameCanvas.ballTargetY, GameCanvas.moveTargetY[receiver]);
        assertTrue(GameCanvas.ballMoving);
    }

    @Test
    public void passWithNoReceiverGoesOutOfBoundsAheadOfThePasser() {
        build(2, 46, 1);
        GameCanvas.setPartner(11, -1);
        GameCanvas.moveTargetY[11] = 600;
        GameCanvas.throwPass(11, 8);
        assertEquals(1140, Math.abs(GameCanvas.ballTargetX));
        // With no receiver the target is 1140 to one side, and 464 past the passer's y (a passer
        // at -500 gives -36).
        assertEquals(GameCanvas.posY[11] + 464, GameCanvas.ballTargetY);
    }

    @Test
    public void ballInFlightTakesTheAnimationOfItsDirection() throws Exception {
        // ballVelX is private, so it is set through reflection.
        Field across = GameCanvas.class.getDeclaredField("ballVelX");
        across.setAccessible(true);
        Graphics g = Image.createImage(128, 160).getGraphics();
        GameCanvas.ballHeight = 36;
        // {across, along, animation}: mostly across is 2, a diagonal with unlike signs 6
        int[][] throwsAndAnimations = {{-30, 10, 2}, {10, -9, 6}};
        for (int[] ball : throwsAndAnimations) {
            across.setInt(null, ball[0]);
            GameCanvas.ballVelY = ball[1];
            GameCanvas.drawBall(g);
            assertEquals(ball[2], GameCanvas.ballSprite.animIndex);
        }
    }

    @Test
    public void aRowIsInPlaceOnlyWhenEachUnitStandsOnHisSpot() {
        build(2, 46, 1);
        for (int unit = 0; unit < 8; unit++) {
            GameCanvas.posX[unit] = GameCanvas.moveTargetX[unit];
            GameCanvas.posY[unit] = GameCanvas.moveTargetY[unit];
            GameCanvas.unitStates[unit] = 0;
        }
        assertTrue(GameCanvas.isSideOnSpots(0));
        // One unit 10 off his spot is enough for the whole row to count as not in place.
        GameCanvas.posY[3] += 10;
        assertFalse(GameCanvas.isSideOnSpots(0));
    }

    @Test
    public void runPlayPitchesToTheRunnerWhoRunsHisPath() {
        build(17, 32, 1);
        int runner = 12;
        for (int i = 0; i < 30 && GameCanvas.getBallCarrier() != runner; i++) {
            frames(1);
        }
        assertEquals(7, kind(11));
        assertEquals(runner, GameCanvas.partnerIds[11]);
        assertEquals(runner, GameCanvas.getBallCarrier());
        assertEquals(2, kind(runner));
        int y = GameCanvas.posY[runner];
        frames(3);
        // he follows his path toward the gap, upfield
        assertTrue(GameCanvas.posY[runner] > y);
        assertEquals(-464 + GameCanvas.pathY[runner][GameCanvas.reachedPoints[runner] + 1], GameCanvas.moveTargetY[runner]);
    }

    @Test
    public void defenceChasesAndTacklesTheCarrier() {
        build(17, 32, 1);
        int chasing = 0;
        int downed = -1;
        for (int i = 0; i < 80 && downed < 0; i++) {
            frames(1);
            int carrier = GameCanvas.getBallCarrier();
            // Only a carrier of side 1, the offence, is counted.
            if (carrier >= 8) {
                int count = 0;
                for (int unit = 0; unit < 8; unit++) {
                    int plan = kind(unit);
                    // Plans 14, 15 and 16 each count as a chase when aimed at the carrier.
                    if (GameCanvas.partnerIds[unit] == carrier && (plan == 14 || plan == 15 || plan == 16)) {
                        count++;
                    }
                }
                chasing = Math.max(chasing, count);
                // State 11 or 42 counts as the carrier having been brought down.
                if (GameCanvas.unitStates[carrier] == 11 || GameCanvas.unitStates[carrier] == 42) {
                    downed = carrier;
                }
            }
        }
        assertTrue(chasing >= 3);
        assertTrue(downed >= 8);
    }

    @Test
    public void coverTakesAReceiverAndStaysWithHim() {
        build(2, 46, 1);
        // a man defender (18) takes the nearest receiver and runs with him; a zone defender (13)
        // drops to his spot and takes the first receiver who comes within his zone
        give(6, 18);
        int[] zone = give(7, 13);
        GameCanvas.zoneRadii[7] = 200;
        frames(1);
        int man = GameCanvas.partnerIds[6];
        // After one frame the man defender has taken unit 14 as the nearest receiver.
        assertEquals(14, man);
        for (int i = 0; i < 25; i++) {
            frames(1);
            assertEquals(man, GameCanvas.partnerIds[6]);
            assertTrue(distance(6, man) < 200);
        }
        // The zone plan's field 4 turns 1 once a receiver inside the 200 radius has been taken.
        assertEquals(1, zone[4]);
        assertEquals(13, GameCanvas.partnerIds[7]);
    }

    @Test
    public void kickoffLeavesTheTeeAndIsReturned() {
        build(0, 64, 2);
        int[] kick = GameCanvas.actions[8][GameCanvas.chosenAction[8]];
        frames(1);
        assertEquals(10, kick[0]);
        assertEquals(1, kick[3]);
        // Flag 0x10 is set once the ball has left the tee.
        assertTrue((GameCanvas.flags & 0x10) != 0);
        assertTrue(GameCanvas.ballTargetY > 500);
        // the coverage runs at the ball; a returner fields it and runs it back
        frames(15);
        assertEquals(6, kind(10));
        assertTrue(GameCanvas.posY[10] > -400);
        int returner = -1;
        for (int i = 0; i < 80 && returner < 0; i++) {
            frames(1);
            // The wait ends as soon as a unit of side 0 holds the ball, which is the return.
            returner = GameCanvas.ballCarriers[0];
        }
        assertTrue(returner == 0 || returner == 1);
        int y = GameCanvas.posY[returner];
        frames(3);
        assertEquals(3, kind(returner));
        // The return runs toward smaller y, back against the kicking side.
        assertTrue(GameCanvas.posY[returner] < y);
    }

    @Test
    public void fieldGoalIsSnappedHeldAndKicked() {
        build(61, 63, 4);
        int[] snap = GameCanvas.actions[8][GameCanvas.chosenAction[8]];
        int[] kick = GameCanvas.actions[15][GameCanvas.chosenAction[15]];
        // Before the snap the snapper, unit 8, holds the ball.
        assertEquals(8, GameCanvas.getBallCarrier());
        for (int i = 0; i < 20 && kick[3] == 0; i++) {
            frames(1);
        }
        assertEquals(12, snap[0]);
        assertEquals(1, snap[3]);
        assertEquals(11, kind(14));
        assertEquals(10, kick[0]);
        assertEquals(1, kick[3]);
        // from the kicker, toward the goal ahead
        assertEquals(GameCanvas.posX[15], GameCanvas.ballX);
        // The ball leaves 23 ahead of the kicker's y.
        assertEquals(GameCanvas.posY[15] + 23, GameCanvas.ballY);
        assertTrue(GameCanvas.ballTargetY > GameCanvas.posY[15] + 900);
    }

    @Test
    public void startingPlansFollowTheScoresAndTheTemplateStaysWithItsSide() {
        // a play of the side with the ball, as template 26: QB (root, clip 0), centre, players of
        // kinds the start choice lists (clip 2 and 13 kind 0, clip 3 kind 8) and one it does not
        // (clip 1 kind 10); field A 1, so the root's flags, event and sound (5, 6, 7) follow
        int[][] clips = {{0, 0}, {6, 10}, {2, 0}, {3, 8}, {12, 0}, {1, 10}, {7, 11}, {7, 11}};
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(1);
        out.write(0);
        // Eight unit records follow, each a clip, a 1, x and y as two big-endian 16-bit values,
        // then a kind.
        out.write(8);
        for (int i = 0; i < 8; i++) {
            int y = clips[i][0] == 0 ? -90 : -25;
            out.write(clips[i][0]);
            out.write(1);
            // y is split into high and low byte, so -90 goes out as 0xFF 0xA6.
            out.write(new byte[] {0, (byte) (i * 40), (byte) (y >> 8), (byte) y}, 0, 4);
            out.write(clips[i][1]);
        }
        out.write(new byte[] {1, 5, 6, 7}, 0, 4);
        byte[] saved = GameCanvas.playData[26];
        // The shared template is swapped in and put back in finally, so later tests still see the
        // game's own play 26.
        GameCanvas.playData[26] = out.toByteArray();
        try {
            // loading side 1 leaves side 0's root values alone
            GameCanvas.loadUnitTemplate(0, 26);
            GameCanvas.loadUnitTemplate(1, 46);
            assertEquals(5, GameCanvas.clipFlags[0]);
            assertEquals(7, GameCanvas.soundIds[0]);
            build(26, 46, 1);
            assertEquals(1, kind(10));
            assertEquals(9, kind(11));
            assertEquals(1, kind(12));
            // Unit 13's kind is not in the start choice, so he has no plan until the first update
            // picks one.
            assertEquals(-1, GameCanvas.chosenAction[13]);
            frames(1);
            assertTrue(GameCanvas.chosenAction[13] >= 0);
            // on play 26 the quarterback who holds the snap runs with it
            for (int i = 0; i < 10 && GameCanvas.getBallCarrier() != 8; i++) {
                frames(1);
            }
            frames(1);
            assertEquals(3, kind(8));
        } finally {
            GameCanvas.playData[26] = saved;
        }
    }

    @Test
    public void routeLinesTakeTheUnitsColours() {
        build(17, 33, 1);
        GameCanvas.playKind = 0;
        GameCanvas.playColumn = 0;
        // the player's side (0) on defence: a defender without a zone (the blitzer) is blue, one
        // with a zone yellow
        assertEquals(0, GameCanvas.zoneRadii[2]);
        assertTrue(drawsIn(2, 0x3046BB));
        GameCanvas.zoneRadii[2] = 400;
        assertTrue(drawsIn(2, 0xFFFF80));
        // on offence: a receiver, the one the play cursor points at, the run play's runner
        GameCanvas.groupKind[0] = 0;
        assertTrue(drawsIn(15, 0x8080C0));
        assertTrue(drawsIn(14, 0x40C040));
        assertTrue(drawsIn(12, 0xFFC8B4));
    }

    /** Whether the highlighted route line of the unit is drawn in the colour. */
    static boolean drawsIn(int unit, int colour) {
        // A fresh image for each call, so lines drawn by an earlier check are not counted.
        Image image = Image.createImage(128, 160);
        GameCanvas.screenGraphics = image.getGraphics();
        GameCanvas.drawTrailHighlight(GameCanvas.screenGraphics, unit, false);
        int[] pixels = new int[128 * 160];
        image.getRGB(pixels, 0, 128, 0, 0, 128, 160);
        for (int pixel : pixels) {
            // Alpha is masked off; only the RGB part is compared.
            if ((pixel & 0xFFFFFF) == colour) {
                return true;
            }
        }
        return false;
    }
}
