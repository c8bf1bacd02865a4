/*
 * Opens the Sound item with sound off and presses fire to turn it on, then checks the item value,
 * the flags and the playing track. Leaving with Back must write a "config" record whose first
 * boolean is true, and a restart with only that record must read music back as enabled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;

/** The sound item switches the sound and the track; back writes "config". */
public class SoundOptionTest {

    @Test
    public void toggleSwitchesTheSoundAndTheNextStartReadsIt() throws Exception {
        Phone.startToMenu(false);
        Phone.choose("Sound");
        Phone.waitFor("the sound menu", () -> Phone.menu().equals("Sound: \nBack\n"));
        // The test keeps this array and expects the press to change it in place.
        short[] values = (short[]) Phone.get("itemValues");
        assertEquals(0, values[0]);
        assertFalse(Phone.soundPlaying());

        Phone.press(Phone.FIRE);
        Phone.waitFor("the sound on", () -> (Boolean) Phone.get("musicEnabled"));
        assertEquals(1, values[0]);
        assertTrue((Boolean) Phone.get("soundOptionOn"));
        assertTrue(Phone.soundPlaying());

        Phone.choose("Back");
        Phone.waitFor("the main menu", () -> Phone.menu().startsWith("New game\n"));
        byte[] config = Phone.record("config");
        assertTrue(new DataInputStream(new ByteArrayInputStream(config)).readBoolean());

        Phone.restart(new String[] {"config"}, new byte[][] {config});
        // The restart runs the whole start-up first, hence the 20 s wait.
        Phone.waitFor("the loaded setting", () -> (Boolean) Phone.get("musicEnabled"), 20000);
    }
}
