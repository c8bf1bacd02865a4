/*
 * Starts a game and waits up to 8 s for lastTick to change. It then checks one tick's effect on
 * the stats and that at least 5637 ms passed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Every 5637 ms of play the script's events run once and the clock moves on. */
public class TickTest {

    private static long elapsed() throws Exception {
        return (Long) Phone.call("getElapsedTime", new Class<?>[0]);
    }

    @Test
    public void oneTickRunsTheEventsOnce() throws Exception {
        Phone.startToMenu(false);
        Phone.newGame();
        long before = (Long) Phone.get("lastTick");
        int[] start = Phone.stats();
        Phone.waitFor("a tick", () -> (Long) Phone.get("lastTick") != before, 8000);
        int[] after = Phone.stats();
        // Exact deltas mean exactly one tick ran; a second tick in the wait would double them.
        assertEquals(start[2] - 400, after[2]);
        assertEquals(start[3] - 300, after[3]);
        assertEquals(start[6] + 300, after[6]);
        assertEquals(start[8] + 200, after[8]);
        assertEquals(start[1], after[1]);
        assertTrue((Long) Phone.get("lastTick") - before >= 5637);
        assertTrue(elapsed() >= 5637);
    }
}
