/*
 * Answers the first-run sound prompt with no and checks that music and the sound option are off
 * and nothing plays, then returns to the menu from a game to show the prompt is not asked again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The first-run question sets the three sound flags to the answer, once a run. */
public class FirstRunPromptTest {

    @Test
    public void answerOffClearsTheSoundFlagsAndTheQuestionDoesNotComeBack() throws Exception {
        Phone.startToMenu(false);
        assertFalse((Boolean) Phone.get("musicAllowed"));
        assertFalse((Boolean) Phone.get("musicEnabled"));
        assertFalse((Boolean) Phone.get("soundOptionOn"));
        assertFalse(Phone.soundPlaying());
        // back in the menu later in the same run, the question is not asked again
        Phone.newGame();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.state() == 1);
        // Time for a second prompt to replace the main menu, had it come.
        Phone.sleep(500);
        assertEquals(1, Phone.state());
        assertEquals("Continue\nNew game\nSound\nHelp\nAbout\nExit\n", Phone.menu());
    }
}
