/*
 * Calls GameCanvas's catch-up directly, without the emulator, to pin down how missed ticks are
 * replayed. Each test starts from the shipped script and a fresh game on the catch-up screen with
 * painting switched off, moves lastTick back by whole ticks, calls catchUpTime, and reads the live
 * stats and counters.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** How missed ticks are replayed: batches, the day count, clamping and the end of the game. */
public class CatchUpRulesTest {

    /**
     * Milliseconds per tick as these tests count them; each replayed tick takes 400 from stats[2].
     */
    private static final long TICK = 5637;

    /**
     * The game's own stats array, not a copy, so the replay's changes show here without reading
     * the field again.
     */
    private int[] stats;

    private long now;

    @Before
    public void startAFreshGame() throws Exception {
        Phone.loadScript();
        // no screen here: the overlay and the repaint are skipped
        Phone.set("busyOverlaySuppressed", true);
        Phone.set("paintInProgress", true);
        Phone.set("gameOver", false);
        Phone.call("initGame", new Class<?>[] {boolean.class}, false);
        stats = (int[]) Phone.get("stats");
        Phone.set("currentScreen", 6);
        Phone.set("progressStep", 0);
        now = (Long) Phone.call("updatePlayTime", new Class<?>[0]);
    }

    private void missTicks(int ticks) throws Exception {
        // The extra 100 ms makes the gap a little more than the whole ticks, so none of them falls
        // short of its full length.
        Phone.set("lastTick", now - ticks * TICK - 100);
        Phone.call("catchUpTime", new Class<?>[0]);
    }

    @Test
    public void missedTicksRunInBatchesScaledToTheirSize() throws Exception {
        int food = stats[2];
        missTicks(23);
        // 10, 10, 1, 1 and 1
        assertEquals(5, Phone.get("progressStepCount"));
        assertEquals(5, Phone.get("progressStep"));
        assertEquals(food - 23 * 400, stats[2]);
        assertEquals(-1L, Phone.get("simulatedTickTime"));
        assertTrue((Long) Phone.get("lastTick") >= now);
    }

    @Test
    public void batchesClampTheStatsToTheirRanges() throws Exception {
        stats[2] = 1000;
        stats[8] = 99000;
        missTicks(23);
        // 1000 - 23 * 400 would be -8200; the batches clamp it to 0, and stats[8] stops at 100000
        // from 99000.
        assertEquals(0, stats[2]);
        assertEquals(100000, stats[8]);
    }

    @Test
    public void aNewDayAgesThePetOnlyWhileItIsWell() throws Exception {
        // the third of three missed ticks passes the first day
        Phone.set("startTime", now - 86400000L - TICK);
        missTicks(3);
        // After the first day stats[0] reads 1000, and one more tick on the same day leaves it
        // there.
        assertEquals(1000, stats[0]);
        assertEquals(1, Phone.get("elapsedDayCount"));
        missTicks(1);
        assertEquals(1000, stats[0]);

        // Two days back, with stats[1] lowered to 60000, the day still counts but stats[0] does
        // not grow.
        Phone.set("startTime", now - 2 * 86400000L - TICK);
        stats[1] = 60000;
        missTicks(3);
        assertEquals(1000, stats[0]);
        assertEquals(2, Phone.get("elapsedDayCount"));
    }

    @Test
    public void aSceneBeyondTheSceneTextsShowsNoText() throws Exception {
        // a script with 15 scenes: the texts cover scenes 1 to 13
        Phone.set("sceneSeen", new byte[15]);
        Phone.set("lastStartedScene", (short) 14);
        // With no tick missed, scene 14 gets no text, shown by -1, yet is still marked seen.
        missTicks(0);
        assertEquals(-1, Phone.get("pendingSceneText"));
        assertEquals(1, ((byte[]) Phone.get("sceneSeen"))[14]);
    }

    @Test
    public void theEndOfTheGameStopsTheReplay() throws Exception {
        stats[1] = 0;
        int food = stats[2];
        missTicks(50);
        assertTrue((Boolean) Phone.get("gameOver"));
        assertTrue((Boolean) Phone.get("resetRequested"));
        // the first batch of 10 ran and no other
        assertEquals(food - 10 * 400, stats[2]);
        assertEquals((Integer) Phone.get("progressStepCount") + 1, Phone.get("progressStep"));
    }
}
