/*
 * Opens Help, pages it forward with fire and back with up, closes it, then opens and closes About.
 * textLayout[3] is 0 on the first page and grows on later ones, and index 4 starts below index 0
 * on the help text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help and About open a paged text box that keys page through and close. */
public class HelpAboutTest {

    @Test
    public void keysTurnThePagesAndCloseTheBox() throws Exception {
        Phone.startToMenu(false);
        Phone.choose("Help");
        Phone.waitFor("the help text", () -> Phone.state() == 4 && Phone.text().startsWith("Help\\\\Left and right"));
        int[] layout = (int[]) Phone.get("textLayout");
        assertEquals(0, layout[3]);
        assertTrue(layout[4] < layout[0]);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the second page", () -> ((int[]) Phone.get("textLayout"))[3] > 0);
        Phone.press(Phone.UP);
        Phone.waitFor("the first page again", () -> ((int[]) Phone.get("textLayout"))[3] == 0);
        Phone.closeTexts(1);

        Phone.choose("About");
        Phone.waitFor("the about text", () -> Phone.state() == 4 && Phone.text().startsWith("About\\\\"));
        Phone.closeTexts(1);
        // Without a saved game the main menu lacks Continue.
        assertEquals("New game\nSound\nHelp\nAbout\nExit\n", Phone.menu());
    }
}
