/*
 * Opens the statistics of a fresh game twice, once by the star key and once through the action
 * menu reached with fire. Both times the text must be the same, and the action menu must be shown
 * again afterwards.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The star key and the action menu's item show the statistics. */
public class StatisticsTest {

    /**
     * For a fresh game every time is 00:00 and both coin counts are 0; the text is compared
     * verbatim, backslashes included.
     */
    private static final String STATISTICS = "Statistics\\\\Time sick\\00:00\\Time dirty\\00:00\\Time asleep\\00:00"
            + "\\Time awake\\00:00\\Coins earned\\0\\Coins spent\\0";

    @Test
    public void starAndMenuItemShowTheStatistics() throws Exception {
        Phone.startToMenu(false);
        Phone.newGame();
        Phone.press(Phone.STAR);
        Phone.waitFor("the statistics", () -> Phone.state() == 4 && Phone.text().equals(STATISTICS));
        Phone.closeTexts(3);

        Phone.press(Phone.FIRE);
        Phone.choose("Statistics");
        Phone.waitFor("the statistics", () -> Phone.state() == 4 && Phone.text().equals(STATISTICS));
        Phone.closeTexts(5);
        assertTrue(Phone.menu().endsWith("Statistics\nBack\n"));
    }
}
