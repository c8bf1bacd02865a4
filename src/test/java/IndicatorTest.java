/*
 * Moves the indicator highlight with the direction keys and the 4 and 6 keys, then checks the
 * tooltip's pixel and the highlight's timeout. The highlight runs from -1 (none) through 0 to 7
 * and wraps back through -1 in both directions.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Left and right move the highlight over the eight indicators, with a tooltip. */
public class IndicatorTest {

    private static int selected() {
        return (Integer) Phone.get("selectedIndicator");
    }

    @Test
    public void highlightMovesWrapsShowsTheTooltipAndDrops() throws Exception {
        Phone.startToMenu(false);
        Phone.newGame();
        Phone.press(Phone.RIGHT);
        assertEquals(0, selected());
        Phone.press(Phone.RIGHT);
        assertEquals(1, selected());
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals(-1, selected());
        Phone.press(Phone.LEFT);
        assertEquals(7, selected());
        Phone.press(Phone.RIGHT);
        assertEquals(-1, selected());
        // 6 steps like the right key: five presses from -1 reach 4, and 4 steps back to 3.
        Phone.press('6');
        Phone.press('6');
        Phone.press('6');
        Phone.press('6');
        Phone.press('6');
        Phone.press('4');
        assertEquals(3, selected());
        // the tooltip box below the bars, left-aligned under the highlighted slot
        Phone.sleep(200);
        // Slot 3 starts at x = 3 << 4 = 48, so x 50 lies inside it.
        assertEquals(0xfaddd6, Phone.pixel((3 << 4) + 2, 19));
        // After 16.5 s idle the highlight is dropped and the tooltip's pixel is gone.
        Phone.sleep(16500);
        assertEquals(-1, selected());
        assertEquals(0xc8dcc8, Phone.pixel((3 << 4) + 2, 19));
    }
}
