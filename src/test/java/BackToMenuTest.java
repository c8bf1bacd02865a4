/*
 * Runs Sleep in a new game with sound on, then leaves with the right soft key and checks that the
 * record holds exactly the stats in memory and that the main menu's track plays again.
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The right soft key saves the game and returns to the main menu. */
public class BackToMenuTest {

    @Test
    public void rightSoftKeySavesAndListsContinue() throws Exception {
        Phone.startToMenu(true);
        Phone.newGame();
        Phone.press(Phone.FIRE);
        Phone.choose("Sleep");
        Phone.waitFor("the game screen", () -> Phone.state() == 3);
        Phone.backToMenu();
        assertArrayEquals(Phone.stats(), Phone.savedStats());
        Phone.waitFor("the menu's track", Phone::soundPlaying);
    }
}
