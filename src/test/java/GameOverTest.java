import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Time job 3: when the script ends the game, a fresh game starts with its intro text and runs. */
public class GameOverTest {

    @Test
    public void theGameEndsAndStartsAgain() throws Exception {
        Phone.startToMenu(false);
        Phone.newGame();
        Phone.backToMenu();
        Phone.ageSavedGame(3 * 3600000L);
        Phone.choose("Continue");
        Phone.waitFor("the intro text", () -> Phone.state() == 4
                && Phone.text().equals("Your pet has hatched. Look after it!"));
        assertFalse((Boolean) Phone.get("gameOver"));
        assertEquals(100000, Phone.stats()[1]);
        Phone.closeTexts(3);
        long before = (Long) Phone.get("lastTick");
        int food = Phone.stats()[2];
        Phone.waitFor("a tick of the new game", () -> (Long) Phone.get("lastTick") != before, 8000);
        assertEquals(food - 400, Phone.stats()[2]);
    }
}
