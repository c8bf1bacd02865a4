/*
 * Plays a new game to the game screen, calls the MIDlet's destroyApp, then takes the live stats,
 * start time, last tick, coin total and "game" record. That record must already hold the live
 * stats. A restart with only that record stored must bring back the same values through Continue,
 * with a last tick no earlier than before.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Leaving the MIDlet during a game saves it, and the next start's Continue loads it. */
public class SaveOnExitTest {

    @Test
    public void destroyAppSavesAndTheNextStartRestores() throws Exception {
        Phone.startToMenu(false);
        Phone.newGame();
        Phone.press(Phone.FIRE);
        Phone.choose("Care");
        Phone.choose("Medicine");
        Phone.waitFor("the game screen", () -> Phone.state() == 3);
        Phone.set("saveCountdown", 0);
        // A one-byte record here means the later savedStats comparison can only pass if destroyApp
        // wrote a new one.
        Phone.putRecord("game", new byte[] {0});
        MIDletBridge.getMIDletAccess().destroyApp(true);
        int[] stats = Phone.stats();
        long start = (Long) Phone.get("startTime");
        long tick = (Long) Phone.get("lastTick");
        int coins = (Integer) Phone.get("totalCoinsEarned");
        byte[] game = Phone.record("game");
        assertArrayEquals(stats, Phone.savedStats());

        Phone.restart(new String[] {"game"}, new byte[][] {game});
        Phone.toMenu(false);
        Phone.choose("Continue");
        Phone.waitFor("the game screen", () -> Phone.state() == 3);
        assertArrayEquals(stats, (int[]) Phone.get("previousStats"));
        assertEquals(start, Phone.get("startTime"));
        assertEquals(coins, Phone.get("totalCoinsEarned"));
        // Only a lower bound is possible, because the restarted game may advance lastTick.
        assertEquals(true, (Long) Phone.get("lastTick") >= tick);
    }
}
