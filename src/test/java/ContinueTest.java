/*
 * Checks Continue against the saved record: it is missing before any game, and after Play and a
 * save it reloads the saved stats, which the game keeps in previousStats. A record cut to one byte
 * does not load, and Continue then starts a fresh game, recognised by stats[14] being 1 as in
 * newGame.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Continue is listed while a game is saved and opens the game with its stats. */
public class ContinueTest {

    @Test
    public void continueLoadsTheSavedGame() throws Exception {
        Phone.startToMenu(false);
        assertFalse(Phone.menu().contains("Continue"));
        Phone.newGame();
        Phone.press(Phone.FIRE);
        Phone.choose("Play");
        Phone.waitFor("the game screen", () -> Phone.state() == 3);
        Phone.backToMenu();
        int[] saved = Phone.savedStats();
        // Zeroed stats in memory mean the values after Continue can only come from the record.
        Phone.set("stats", new int[saved.length]);
        Phone.choose("Continue");
        Phone.waitFor("the game screen", () -> Phone.state() == 3);
        assertArrayEquals(saved, (int[]) Phone.get("previousStats"));
    }

    @Test
    public void continueWithACutSaveStartsAFreshGame() throws Exception {
        // a save cut short after its first byte
        Phone.restart(new String[] {"game"}, new byte[][] {{0}});
        Phone.toMenu(false);
        Phone.choose("Continue");
        Phone.waitFor("a fresh game", () -> Phone.state() == 3 && Phone.stats()[14] == 1);
    }
}
