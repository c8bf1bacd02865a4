/*
 * Pauses and resumes the MIDlet through MicroEmulator's access to its lifecycle, first in the main
 * menu, where the track stops and then plays again, then twice in a game. Resuming a game shows a
 * question; Resume continues with the coins unchanged, and Main menu leaves the game, which the
 * menu then offers to Continue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The host's pause stops the loop and the track; resuming a game asks first. */
public class PauseResumeTest {

    private static void pause() {
        MIDletBridge.getMIDletAccess().pauseApp();
        // State 9 is the paused screen.
        Phone.waitFor("the pause", () -> Phone.state() == 9);
    }

    private static void resume() throws Exception {
        // Returns at once; callers wait for the screen they expect.
        MIDletBridge.getMIDletAccess().startApp();
    }

    @Test
    public void pauseAndResumeInTheMenuAndInTheGame() throws Exception {
        Phone.startToMenu(true);
        Phone.waitFor("the menu's track", Phone::soundPlaying);
        pause();
        assertFalse(Phone.soundPlaying());
        resume();
        Phone.waitFor("the menu again", () -> Phone.state() == 1);
        Phone.waitFor("the track again", Phone::soundPlaying);

        Phone.newGame();
        pause();
        int[] stats = Phone.stats();
        resume();
        Phone.waitFor("the question", () -> Phone.text().equals("Continue the game?")
                && Phone.menu().equals("Resume\nMain menu\n"));
        Phone.choose("Resume");
        Phone.waitFor("the game", () -> Phone.state() == 3);
        assertEquals(stats[9], Phone.stats()[9]);

        pause();
        resume();
        Phone.waitFor("the question", () -> Phone.menu().equals("Resume\nMain menu\n"));
        Phone.choose("Main menu");
        Phone.waitFor("the main menu", () -> Phone.state() == 1 && Phone.menu().startsWith("Continue\n"));
    }
}
