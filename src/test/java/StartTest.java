/*
 * Starts the MIDlet, checks that its game thread runs, and follows start-up by polling fields: the
 * first splash with its overlay image, the second with background 1, the loading bar, then the
 * sound prompt. At the prompt it checks the loaded script (22 stats, 5 groups), all 64 images, the
 * font's glyphs and a measured width. Pressing fire then reaches the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.Test;

/** MainMidlet starts in MicroEmulator and reaches the main menu through the real loading path. */
public class StartTest {

    @Test
    public void splashesLoadingBarAndMenuComeFromTheShippedFiles() throws Exception {
        Phone.start();
        assertTrue(((Thread) Phone.get("gameThread")).isAlive());
        // first splash: both images of /l.bin
        Phone.waitFor("the first splash", () -> Phone.state() == 0 && Phone.get("overlayImage") != null);
        // second splash: /splash.png
        Phone.waitFor("the second splash", () -> (Integer) Phone.get("splashStep") == 1
                && (Integer) Phone.get("backgroundId") == 1, 8000);
        assertNotNull(Phone.get("backgroundImage"));
        // loading bar over /gfxs.dat, after /main.dat was read
        Phone.waitFor("the loading bar", () -> Phone.state() == 2, 8000);
        assertEquals(22, Phone.stats().length);
        assertEquals(5, Phone.get("groupCount"));
        Phone.waitFor("the sound prompt", () -> Phone.state() == 7);
        assertEquals("Play with sound?", Phone.text());
        assertEquals("On\nOff\n", Phone.menu());
        Image[] images = (Image[]) Phone.get("images");
        assertEquals(64, images.length);
        for (int i = 0; i < images.length; i++) {
            assertNotNull("image " + i, Phone.call("getImage", new Class<?>[] {int.class}, i));
        }
        // the font: every character the code draws has a glyph of its own
        String glyphs = ((String[]) Phone.get("fontChars"))[0];
        // The non-ASCII characters must be in font 0's character string too; an indexOf of −1
        // means a missing glyph.
        for (char c : "AZaz09:@%\u00ac\u00a6\u00a7\u00a8".toCharArray()) {
            assertTrue("glyph " + c, glyphs.indexOf(c) >= 0);
        }
        // Only a lower bound is checked, so any glyph widths totalling over 30 pixels pass.
        int width = (Integer) Phone.call("measureString", new Class<?>[] {int.class, String.class}, 0, "New game");
        assertTrue(width > 30);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> Phone.state() == 1);
        assertEquals("New game\nSound\nHelp\nAbout\nExit\n", Phone.menu());
    }
}
