/*
 * Builds two history entries by going away half an hour twice, feeding the pet in between, and
 * then works the History submenu. Unread entries carry a leading "@ ", opening one shows its text
 * and marks it read, and Clear history marks all read while keeping them listed. Each step is
 * checked in the menu and in the saved record through savedUnread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import org.junit.Test;

/** Events recorded while away are listed, read and cleared in the action menu. */
public class HistoryTest {

    /** The unread flag of a history entry in the "game" record. */
    private static boolean savedUnread(int entry) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Phone.record("game")));
        in.skipBytes(4 + 2 + 4);
        // Skips the stats (a count of ints), two longs, 1 + 4 + 4 further bytes, whole 49-byte
        // entries before the wanted one, and 8 + 2 + 2 bytes into it, where the flag sits.
        in.skipBytes(in.readShort() * 4 + 8 + 8 + 1 + 4 + 4 + entry * 49 + 8 + 2 + 2);
        return in.readBoolean();
    }

    /** Leaves the game for half an hour and comes back through Continue. */
    private static void awayHalfAnHour() throws Exception {
        Phone.backToMenu();
        Phone.ageSavedGame(30 * 60000L);
        Phone.choose("Continue");
        Phone.waitFor("the hunger text", () -> Phone.state() == 4 && Phone.text().equals("Your pet is hungry."));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the game screen", () -> Phone.state() == 3);
    }

    @Test
    public void historyListsReadsAndClearsTheEventsOfTheAbsence() throws Exception {
        Phone.startToMenu(false);
        Phone.newGame();
        awayHalfAnHour();
        Phone.press(Phone.FIRE);
        Phone.choose("Feed");
        Phone.waitFor("the pet fed", () -> Phone.stats()[18] == 0, 8000);
        awayHalfAnHour();

        Phone.press(Phone.FIRE);
        Phone.waitFor("the action menu", () -> Phone.menu().startsWith("History\n"));
        assertEquals(0x33, ((int[]) Phone.get("itemIconSlots"))[0]);
        Phone.choose("History");
        String entries = "(@ )?0 00:[0-5][0-9]\n(@ )?0 00:[0-5][0-9]\n";
        Phone.waitFor("two unread entries", () -> Phone.menu().matches("@ .*\n@ .*\nClear history\nBack\n")
                && Phone.menu().matches(entries + "Clear history\nBack\n"));
        String first = Phone.menu().split("\n")[0];
        Phone.choose(first);
        Phone.waitFor("the entry's text", () -> Phone.state() == 4 && Phone.text().equals("Your pet is hungry."));
        Phone.press(Phone.FIRE);
        // The read entry loses its "@ " prefix while the second stays unread.
        Phone.waitFor("the first entry read", () -> Phone.menu().startsWith(first.substring(2) + "\n@ "));
        assertFalse(savedUnread(0));
        assertTrue(savedUnread(1));

        Phone.choose("Clear history");
        // Clear history itself drops out of the list.
        Phone.waitFor("no unread entry", () -> Phone.menu().matches("0 00:.*\n0 00:.*\nBack\n"));
        assertFalse(savedUnread(1));
        Phone.choose("Back");
        Phone.waitFor("the action menu", () -> Phone.menu().startsWith("History\n"));
        // itemIconSlots[0] changes from 0x33 to 0x13 once no entry is unread.
        assertEquals(0x13, ((int[]) Phone.get("itemIconSlots"))[0]);
    }
}
