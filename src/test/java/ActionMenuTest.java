/*
 * Plays a new game through the action menu with emulated keys and checks GameCanvas's fields and
 * the saved record. With no highlight at first, three right presses move it to indicator 0, 1 and
 * then 2, so the left soft key opens the menu with Play under the cursor. Care then opens a
 * submenu whose Wash sets the dirt stat to 0 in memory and, within five seconds, in the record.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The action menu lists the actions of the script and runs the chosen one. */
public class ActionMenuTest {

    @Test
    public void actionsRunTheirCommandsAndTheGameIsSaved() throws Exception {
        Phone.startToMenu(false);
        Phone.newGame();
        // the highlighted indicator 2 (happiness) preselects its action, Play
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the action menu", () -> Phone.state() == 5
                && Phone.menu().equals("Feed\nPlay\nSleep\nCare\nStatistics\nBack\n"));
        assertEquals(1, Phone.get("cursorItem"));

        // a category opens its own menu; Wash brings the dirt down to its lower bound 0
        Phone.choose("Care");
        Phone.waitFor("the category", () -> Phone.menu().equals("Wash\nMedicine\nBack\n"));
        Phone.choose("Wash");
        Phone.waitFor("the game screen", () -> Phone.state() == 3);
        assertEquals(0, Phone.stats()[6]);
        Phone.waitFor("the save", () -> Phone.savedStats()[6] == 0, 5000);

        // Fire on the game screen reopens the action menu; Back leaves it without running an
        // action.
        Phone.press(Phone.FIRE);
        Phone.choose("Back");
        Phone.waitFor("the game screen", () -> Phone.state() == 3);
    }
}
