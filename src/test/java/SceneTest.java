/*
 * Starts a new game, waits 300 ms for drawing, then compares canvas pixels with fixed colours: the
 * background, the eight indicator slots, the centre pixel over 2.5 s of animation, and two icons
 * at the bottom left. Probe positions come from the game's own fields and methods (statBarsX,
 * fontHeights, getLineY), so layout changes there move the probes with them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import javax.microedition.lcdui.Image;
import org.junit.Test;

/** The game screen shows its background, indicator bars, the running animation, counters and soft keys. */
public class SceneTest {

    @Test
    public void theGameScreenIsDrawnAndThePetAnimates() throws Exception {
        Phone.startToMenu(false);
        Phone.newGame();
        Phone.sleep(300);
        int width = (Integer) Phone.get("canvasWidth");
        int height = (Integer) Phone.get("canvasHeight");
        // the background of /scene.png
        assertEquals(0xc8dcc8, Phone.pixel(8, height / 2));
        // eight indicator slots, each filled or empty in the bar colours
        int left = (Integer) Phone.get("statBarsX");
        for (int slot = 0; slot < 8; slot++) {
            // Slots are 16 pixels apart, so slot 3 is probed at statBarsX + 57 on row 14.
            int colour = Phone.pixel((slot << 4) + left + 9, 14);
            assertTrue("bar " + slot + ": " + Integer.toHexString(colour), colour == 0x00ab45 || colour == 0x88b4ff);
        }
        // the pet steps through the three frames of animation 0 in the middle of the screen
        Set<Integer> frames = new HashSet<>();
        Set<Integer> colours = new HashSet<>();
        // Sampling every 40 ms for 2.5 s must catch all three frames and the three colours they
        // put at the centre.
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end) {
            frames.add((int) (Short) Phone.get("animFrame"));
            colours.add(Phone.pixel(width / 2, height / 2));
            Phone.sleep(40);
        }
        assertEquals(3, frames.size());
        assertTrue(colours.containsAll(java.util.Arrays.asList(0xc08040, 0xc0a040, 0xc06040)));
        // the coin counter's icon at the bottom left and the soft-key icon below it
        int fontHeight = ((int[]) Phone.get("fontHeights"))[0];
        int line = (Integer) Phone.call("getLineY", new Class<?>[] {int.class}, 2);
        Image icon = (Image) Phone.call("getImage", new Class<?>[] {int.class}, ((short[]) Phone.get("iconIds"))[60]);
        int[] rgb = new int[1];
        icon.getRGB(rgb, 0, 1, 5, 5, 1, 1);
        // Icon pixel (5, 5) is expected at x 7, y = height − getLineY(2) + fontHeight / 2; only
        // the low 24 bits are compared, since getRGB gives alpha too.
        assertEquals(rgb[0] & 0xffffff, Phone.pixel(7, height - line + (fontHeight >> 1)));
        assertEquals(0x8995c5, Phone.pixel(2, height - 10));
    }
}
