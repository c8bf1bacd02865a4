/*
 * Follows Exit from the main menu with sound on: its question's Back returns to the main menu, and
 * Exit game ends the MIDlet, after which the finished flag is set, the sound and the game thread
 * are gone and nothing plays.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit asks first; yes stops the sound and ends the MIDlet. */
public class ExitTest {

    @Test
    public void backReturnsAndYesEndsTheMidlet() throws Exception {
        Phone.startToMenu(true);
        assertTrue(Phone.soundPlaying());
        Phone.choose("Exit");
        Phone.waitFor("the question", () -> Phone.menu().equals("Exit game\nBack\n"));
        Phone.choose("Back");
        Phone.waitFor("the main menu", () -> Phone.menu().startsWith("New game\n"));

        Phone.choose("Exit");
        Phone.choose("Exit game");
        // Done once the running MIDlet is no longer MainMidlet, or there is none.
        Phone.waitFor("the MIDlet's end", () -> !"MainMidlet".equals(
                MIDletBridge.getCurrentMIDlet() == null ? null : MIDletBridge.getCurrentMIDlet().getClass().getName()));
        assertTrue((Boolean) Phone.get("finished"));
        assertNull(Phone.get("currentSound"));
        assertNull(Phone.get("gameThread"));
        assertFalse(Phone.soundPlaying());
    }
}
