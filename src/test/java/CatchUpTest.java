/*
 * Leaves a new game, backdates its record by 212 ticks plus two seconds and continues, so the
 * replay runs behind the progress screen (state 6) or has already reached the text box. The
 * absence must leave one history entry whose time lies between 0 and the length of the absence,
 * food at 0, and dirt up by 300 a tick, capped at 100000.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Missed ticks replay in batches behind a progress bar and events enter the history. */
public class CatchUpTest {

    @Test
    public void anAbsenceIsReplayedAndRecorded() throws Exception {
        Phone.startToMenu(false);
        Phone.newGame();
        Phone.backToMenu();
        int[] saved = Phone.savedStats();
        // 212 ticks and 2 s: batches of 100, 100, 10, 1 and 1
        Phone.ageSavedGame(212 * 5637 + 2000);
        Phone.choose("Continue");
        Phone.waitFor("the catch-up", () -> Phone.state() == 6 || Phone.state() == 4);
        assertEquals(5, Phone.get("progressStepCount"));
        Phone.waitFor("the hunger text", () -> Phone.state() == 4 && Phone.text().equals("Your pet is hungry."));
        assertEquals(1, Phone.get("historySize"));
        assertEquals(60, ((short[]) Phone.get("historyValues"))[0]);
        long when = ((long[]) Phone.get("historyTimes"))[0];
        assertTrue(when > 0 && when < 212 * 5637);
        int[] stats = Phone.stats();
        assertEquals(0, stats[2]);
        assertEquals(Math.min(100000, saved[6] + 212 * 300), stats[6]);
    }
}
