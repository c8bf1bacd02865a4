/*
 * Backdates a saved game by three hours so the catch-up ends the game, then checks the game-over
 * text, the statistics box and the fresh game that follows. The gameOver flag is already cleared
 * while the text shows, the new game starts with stats[1] at 100000, and its first tick takes 400
 * from food as usual.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** When the script ends the game, its text and the statistics show once and a fresh game runs. */
public class GameOverTest {

    @Test
    public void theGameEndsAndStartsAgain() throws Exception {
        Phone.startToMenu(false);
        Phone.newGame();
        Phone.backToMenu();
        Phone.ageSavedGame(3 * 3600000L);
        Phone.choose("Continue");
        Phone.waitFor("the game over text", () -> Phone.state() == 4
                && Phone.text().equals("Your pet has died. A new pet has hatched."));
        assertFalse((Boolean) Phone.get("gameOver"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the statistics", () -> Phone.state() == 4 && Phone.text().startsWith("Statistics\\"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the game screen", () -> Phone.state() == 3);
        // 1.5 s with no further text box shows the end was reported once.
        Phone.sleep(1500);
        assertEquals("no second text", 3, Phone.state());
        assertEquals(100000, Phone.stats()[1]);
        long before = (Long) Phone.get("lastTick");
        int food = Phone.stats()[2];
        Phone.waitFor("a tick of the new game", () -> (Long) Phone.get("lastTick") != before, 8000);
        assertEquals(food - 400, Phone.stats()[2]);
    }
}
