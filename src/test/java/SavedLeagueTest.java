import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Quit from the main menu ends the game loop, saves the league in "FootBall2D" and destroys the
 * MIDlet; loading the record gives the same league back.
 */
public class SavedLeagueTest {
    @Test
    public void quitSavesTheLeagueAndItLoadsBack() throws Exception {
        GameStartTest.startGame();
        MenuTest.startToMainMenu();
        // a league for team 3 with its first league option stepped, played out
        MenuTest.keys(MenuTest.DOWN, MenuTest.FIVE);
        MenuTest.on(23);
        MenuTest.keys(MenuTest.DOWN, MenuTest.DOWN, MenuTest.DOWN, MenuTest.FIVE);
        MenuTest.on(63);
        MenuTest.keys(MenuTest.RIGHT, MenuTest.FIVE);
        MenuTest.on(20);
        MenuTest.keys(MenuTest.DOWN, MenuTest.DOWN, MenuTest.FIVE);
        MenuTest.on(1);
        MenuTest.keys(MenuTest.UP, MenuTest.FIVE);
        MenuTest.on(56);
        MenuTest.keys(MenuTest.BACK);
        MenuTest.on(20);
        // leave the league (yes), then quit (yes)
        MenuTest.keys(MenuTest.UP, MenuTest.FIVE);
        MenuTest.on(1);
        MenuTest.keys(MenuTest.UP, MenuTest.FIVE);
        MenuTest.on(4);
        MenuTest.keys(MenuTest.UP, MenuTest.FIVE);
        MenuTest.on(1);
        // Copied because matchScores is set to null below before the league is loaded back.
        byte[] league = GameCanvas.matchScores.clone();
        MenuTest.keys(MenuTest.UP, MenuTest.FIVE);
        // The canvas is gone only once the MIDlet is destroyed, which comes after the save.
        assertTrue(GameStartTest.waitFor(() -> GameStartTest.canvas() == null, 5000));

        // Clearing these makes the asserts below prove that persistState(false) read them from the
        // record, not that they were left in memory.
        GameCanvas.matchScores = null;
        GameCanvas.leagueDifficulty = 0;
        // leagueUserTeam is set and read only through reflection.
        java.lang.reflect.Field team = GameCanvas.class.getDeclaredField("leagueUserTeam");
        team.setAccessible(true);
        team.set(null, 0);
        assertTrue(GameCanvas.persistState(false));
        assertArrayEquals(league, GameCanvas.matchScores);
        assertEquals(256, GameCanvas.findNextLeagueMatch());
        assertEquals(1, GameCanvas.leagueDifficulty);
        assertEquals(3, team.get(null));
    }
}
