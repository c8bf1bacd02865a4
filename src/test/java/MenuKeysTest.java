/*
 * Works the menu keys from the first-run prompt on. On the prompt, which has no cancel item, the
 * right soft key changes nothing; in the five-item main menu, up from the first item wraps to the
 * last and down wraps back; the right soft key then follows each menu's cancel item.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** How menus take keys: the cursor wraps, and the right soft key picks the cancel item if there is one. */
public class MenuKeysTest {

    @Test
    public void cursorWrapsAndTheRightSoftKeyCancels() throws Exception {
        Phone.start();
        Phone.waitForPrompt();
        // the yes/no question has no cancel item: the right soft key does nothing
        Phone.press(Phone.RIGHT_SOFT);
        Phone.sleep(300);
        assertEquals(7, Phone.state());
        assertEquals(0, Phone.get("cursorItem"));
        Phone.press(Phone.FIRE);
        // Fire takes the prompt's first answer.
        Phone.waitFor("the main menu", () -> Phone.state() == 1);

        assertEquals(0, Phone.get("cursorItem"));
        Phone.press(Phone.UP);
        assertEquals(4, Phone.get("cursorItem"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.get("cursorItem"));
        // the main menu's cancel item is Exit, whose question's cancel item is Back
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the exit question", () -> Phone.menu().equals("Exit game\nBack\n"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> Phone.menu().equals("New game\nSound\nHelp\nAbout\nExit\n"));
    }
}
