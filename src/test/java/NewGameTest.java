/*
 * Starts a first game with no record, checks its opening stats and spends 2000 coins on Feed, then
 * tries New game again with that game saved. The question and its Back leave the record at 48000
 * coins; Start new game resets the coins to 50000 both in memory and in the record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** New game starts a fresh game, asking first when a game is saved. */
public class NewGameTest {

    @Test
    public void freshGameFromTheScriptAndAQuestionWhenAGameIsSaved() throws Exception {
        Phone.startToMenu(false);
        assertNull(Phone.record("game"));
        Phone.newGame();
        // A second with state 3 shows a fresh game opens without any text box.
        Phone.sleep(1000);
        assertEquals("no text box", 3, Phone.state());
        int[] stats = Phone.stats();
        assertEquals(100000, stats[1]);
        assertEquals(50000, stats[9]);
        Phone.press(Phone.FIRE);
        Phone.choose("Feed");
        Phone.waitFor("the coins spent on food", () -> Phone.stats()[9] == 48000);
        Phone.backToMenu();

        // back keeps the saved game
        Phone.choose("New game");
        Phone.waitFor("the question", () -> Phone.state() == 4
                && Phone.text().equals("A saved game exists. A new game replaces it."));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the confirmation menu", () -> Phone.menu().equals("Start new game\nBack\n"));
        Phone.choose("Back");
        Phone.waitFor("the main menu", () -> Phone.menu().startsWith("Continue\nNew game\n"));
        // The saved coins still show the spend from the first game.
        assertEquals(48000, Phone.savedStats()[9]);

        // yes starts a fresh game
        Phone.choose("New game");
        Phone.waitFor("the question", () -> Phone.state() == 4);
        Phone.press(Phone.FIRE);
        Phone.choose("Start new game");
        Phone.waitFor("the game screen", () -> Phone.state() == 3 && Phone.stats()[9] == 50000);
        assertEquals(50000, Phone.stats()[9]);
        assertEquals(50000, Phone.savedStats()[9]);
    }
}
