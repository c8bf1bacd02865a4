/*
 * Starts with sound on and waits for the menu's track. It then turns sound off from the Sound item
 * and checks that currentSound is cleared and that nothing plays back at the main menu.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With sound on the menu's track plays through the Sound device; off, nothing plays. */
public class SoundTest {

    @Test
    public void theTrackFollowsTheSoundSetting() throws Exception {
        Phone.startToMenu(true);
        Phone.waitFor("the menu's track", Phone::soundPlaying);
        assertTrue((Boolean) Phone.get("musicAllowed"));
        assertNotNull("the track's file", Phone.class.getResourceAsStream("/music"));
        Phone.choose("Sound");
        Phone.waitFor("the sound menu", () -> Phone.menu().equals("Sound: \nBack\n"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the sound off", () -> !(Boolean) Phone.get("musicEnabled"));
        assertNull(Phone.get("currentSound"));
        Phone.choose("Back");
        Phone.waitFor("the main menu", () -> Phone.state() == 1);
        // Half a second lets a track restarted by the menu show up.
        Phone.sleep(500);
        assertFalse(Phone.soundPlaying());
    }
}
