/*
 * Feeds GameCanvas's loading step a hand-built packed stream of two images and checks the PNG
 * files it rebuilds. Each packed image is a header, then chunks tagged 3 and 4 with a one-byte
 * entry count, closed by a 1. The first image has 200 entries, a count above 127 that keeps the
 * reader in step only when taken unsigned; the second has neither chunk.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.Test;

/** The loading screen's rebuild of PNG files from the packed graphics, without the emulator. */
public class PackedGraphicsTest {

    /**
     * A packed image header as built here: a zero byte, the size twice as shorts, and nine zero
     * bytes.
     */
    private static void header(DataOutputStream out, int size) throws Exception {
        out.writeByte(0);
        out.writeShort(size);
        out.writeShort(size);
        out.write(new byte[9]);
    }

    /**
     * Reads the big-endian int at a byte offset, as PNG stores chunk lengths and the image width.
     */
    private static int intAt(byte[] png, int offset) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(png));
        in.skipBytes(offset);
        return in.readInt();
    }

    @Test
    public void paletteAndTransparencyChunksOfOver127EntriesKeepTheStreamInStep() throws Exception {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(packed);
        // an image of 200 colours, each with its transparency, then an image with neither
        header(out, 16);
        out.writeByte(3);
        out.writeByte(200);
        out.write(new byte[200 * 3 + 4]);
        out.writeByte(4);
        out.writeByte(200);
        out.write(new byte[200 + 4]);
        out.writeByte(1);
        header(out, 8);
        out.writeByte(1);
        Phone.set("gfxStream", new DataInputStream(new ByteArrayInputStream(packed.toByteArray())));
        Phone.set("gfxData", new byte[2][]);
        Phone.set("loadedGfxCount", 0);
        Phone.set("currentScreen", 2);
        Phone.set("progressStepCount", 12);
        // the last batch of the loading steps takes both images
        Phone.set("progressStep", 10);
        Phone.call("update", new Class<?>[0]);

        byte[][] pngs = (byte[][]) Phone.get("gfxData");
        // signature 8, IHDR 25, PLTE 612, tRNS 212, IEND 12
        assertEquals(869, pngs[0].length);
        // Offset 33 = 8 + 25 is the PLTE length field, 200 * 3 = 600; 645 = 33 + 612 is the tRNS
        // length field.
        assertEquals(600, intAt(pngs[0], 33));
        assertEquals(200, intAt(pngs[0], 645));
        // The second file is signature, IHDR and IEND only, 8 + 25 + 12 = 45, with the width at 8
        // + 4 + 4 = 16.
        assertEquals(45, pngs[1].length);
        assertEquals(8, intAt(pngs[1], 16));
    }
}
