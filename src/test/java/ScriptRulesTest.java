/*
 * Loads the script without the emulator and calls the engine's private methods through Phone.call
 * on hand-built byte blocks: evaluateConditions, executeCommands, refreshGroupVisibility and
 * runGroup. Each test writes into the engine's stats array and reads its fields back to check
 * comparisons, stat arithmetic, pending registers, game over, history recording and action groups.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.Before;
import org.junit.Test;

/** The script engine's rules, run on the shipped script without the emulator. */
public class ScriptRulesTest {

    /**
     * The tests write into this array and expect the engine to see the change.
     */
    private int[] stats;

    /**
     * Clears the flags later checks depend on: with missedSeveralTicks false no event enters the
     * history, and the history starts empty.
     */
    @Before
    public void loadTheScript() throws Exception {
        Phone.loadScript();
        stats = (int[]) Phone.get("stats");
        Phone.set("missedSeveralTicks", false);
        Phone.set("historySize", 0);
        Phone.set("gameOver", false);
    }

    /**
     * Evaluates count conditions from offset 0; the tests expect 2 when all pass, 0 when a
     * comparison fails and 1 when a roll fails.
     */
    private static int conditions(byte[] block, int count) throws Exception {
        return (Integer) Phone.call("evaluateConditions", new Class<?>[] {byte[].class, int.class, int.class, int.class},
                block, count, 0, 1);
    }

    private static void commands(byte[] block, int count, boolean record) throws Exception {
        Phone.call("executeCommands", new Class<?>[] {byte[].class, int.class, int.class, boolean.class},
                block, count, 0, record);
    }

    /** Bytes written by DataOutputStream: each int as its width says, given as {value, width}. */
    private static byte[] bytes(int... valuesAndWidths) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Pairs are read in order, and any width other than 1 or 2 writes four bytes, so bytes(3,
        // 1, 3, 2, 5, 4) gives the seven bytes 03 0003 00000005.
        for (int i = 0; i < valuesAndWidths.length; i += 2) {
            int value = valuesAndWidths[i];
            switch (valuesAndWidths[i + 1]) {
                case 1:
                    out.writeByte(value);
                    break;
                case 2:
                    out.writeShort(value);
                    break;
                default:
                    out.writeInt(value);
                    break;
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void conditionsCompareStatsInclusiveRangesAndStopAtTheFirstFailure() throws Exception {
        stats[3] = 5;
        // Opcode 3 compares stat 3 with 5: it passes with stats[3] = 5 and fails against 6.
        assertEquals(2, conditions(bytes(3, 1, 3, 2, 5, 4), 1));
        assertEquals(0, conditions(bytes(3, 1, 3, 2, 6, 4), 1));
        // Opcode 4 takes a lower and an upper bound, 5 and 10; both ends pass and 11 fails.
        assertEquals(2, conditions(bytes(4, 1, 3, 2, 5, 4, 10, 4), 1));
        stats[3] = 10;
        assertEquals(2, conditions(bytes(4, 1, 3, 2, 5, 4, 10, 4), 1));
        stats[3] = 11;
        assertEquals(0, conditions(bytes(4, 1, 3, 2, 5, 4, 10, 4), 1));
        // a roll against threshold 0 never passes: 1 picks the alternate commands
        assertEquals(1, conditions(bytes(5, 1, 0, 1), 1));
        // the failing comparison ends the check before the roll
        assertEquals(0, conditions(bytes(3, 1, 3, 2, 0, 4, 5, 1, 0, 1), 2));
    }

    @Test
    public void commandsSetAddScaleCopyOrPendStats() throws Exception {
        stats[3] = 250;
        // Each command here is an opcode byte, a stat short, a mode byte and operands: a set to
        // 1234, an add of −234 to 1000, opcode 8 with stat 3 and −2 taking 1000 to 500, opcode 10
        // with stat 3 (250) and 40 giving 100, and opcode 9 copying stat 3.
        commands(bytes(6, 1, 2, 2, 0, 1, 1234, 4), 1, false);
        assertEquals(1234, stats[2]);
        commands(bytes(7, 1, 2, 2, 0, 1, -234, 4), 1, false);
        assertEquals(1000, stats[2]);
        commands(bytes(8, 1, 2, 2, 0, 1, 3, 2, -2, 1), 1, false);
        assertEquals(500, stats[2]);
        commands(bytes(10, 1, 2, 2, 0, 1, 3, 2, 40, 2), 1, false);
        assertEquals(100, stats[2]);
        commands(bytes(9, 1, 2, 2, 0, 1, 3, 2), 1, false);
        assertEquals(250, stats[2]);
        // mode 12 adds to the pending register and leaves the stat for the merge
        commands(bytes(7, 1, 2, 2, 12, 1, 30, 4), 1, false);
        assertEquals(250, stats[2]);
        assertEquals(30, ((int[]) Phone.get("pendingStatValues"))[2]);
        assertFalse(((boolean[]) Phone.get("pendingStatReplace"))[2]);
        // With mode 12 a set writes the stat at once and marks the register as a replacement.
        commands(bytes(6, 1, 2, 2, 12, 1, 7, 4), 1, false);
        assertEquals(7, stats[2]);
        assertTrue(((boolean[]) Phone.get("pendingStatReplace"))[2]);
        // game over ends the block: the add after it does not run
        commands(bytes(5, 1, 7, 1, 2, 2, 0, 1, 1, 4), 2, false);
        assertTrue((Boolean) Phone.get("gameOver"));
        assertTrue((Boolean) Phone.get("resetRequested"));
        assertEquals(7, stats[2]);
    }

    @Test
    public void onlyMarkedCommandsRunDuringACatchUpEnterTheHistory() throws Exception {
        // Opcode 2 with event 60.
        byte[] hungry = bytes(2, 1, 60, 2);
        commands(hungry, 1, true);
        assertEquals(0, Phone.get("historySize"));
        // The history grows only when missedSeveralTicks and the record argument are both true.
        Phone.set("missedSeveralTicks", true);
        commands(hungry, 1, false);
        assertEquals(0, Phone.get("historySize"));
        commands(hungry, 1, true);
        assertEquals(1, Phone.get("historySize"));
        assertTrue(((boolean[]) Phone.get("historyUnread"))[0]);
        assertEquals(60, ((short[]) Phone.get("historyValues"))[0]);
        assertEquals(60, (short) (Short) Phone.get("pendingEvent"));
    }

    @Test
    public void anActionMergesItsRegistersClampsAndIsShownOnlyWhileItsConditionsHold() throws Exception {
        // Running group 0 takes stat 2 from 90000 to the 100000 ceiling and stat 9 down by 2000.
        // It also empties the pending registers and sets saveCountdown to 5.
        stats[2] = 90000;
        stats[9] = 50000;
        Phone.call("refreshGroupVisibility", new Class<?>[0]);
        Phone.call("runGroup", new Class<?>[] {int.class}, 0);
        assertEquals(100000, stats[2]);
        assertEquals(48000, stats[9]);
        assertArrayEquals(new int[stats.length], (int[]) Phone.get("pendingStatValues"));
        assertEquals(5, Phone.get("saveCountdown"));

        // With stat 9 at 1000, group 0 is hidden and group 1 shown, and running group 0 then
        // changes neither stat.
        stats[9] = 1000;
        Phone.call("refreshGroupVisibility", new Class<?>[0]);
        assertFalse(((boolean[]) Phone.get("groupVisible"))[0]);
        assertTrue(((boolean[]) Phone.get("groupVisible"))[1]);
        stats[2] = 50000;
        Phone.call("runGroup", new Class<?>[] {int.class}, 0);
        assertEquals(50000, stats[2]);
        assertEquals(1000, stats[9]);
    }
}
