import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: text layout, font drawing, clipping, sound and record storage helpers.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    private static short   currentSpeed;
    private static int     bonusCounter = 0;
    private static int     dayWidth = 0;
    private static int     frameCounter3 = 0;
    private static int     frameCounter = 0;
    private static int     bonusCount = -1;
    private static int     activeSprites;
    private static int[]   keyCodesA = {-1, 240, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253};
    private static int[]   keyCodesB = {254, 255, 256};
    private static int[]   keyCodesC = {15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27};
    private static int     cursorIndex;
    private static short[][][]  frameX;
    private static Random  random;
    private static String[] stringTable;
    private static boolean[] enemyAlive;
    private static char[][] lineRows;
    private static char[]   textBuffer;
    private static final byte[] fixedBytes;
    private static char[][] extraText;
    private static Sound    currentSound;
    private static ByteArrayOutputStream byteStream;
    private static RecordStore recordStore;
    private static int      lineCounter;
    private static int      lineSpacing;
    private static Random[] randoms;
    private static StringBuffer logBuffer;
    private static int      clipX;
    private static int      clipY;
    private static int      clipWidth;
    private static int      clipHeight;
    private static char[]    ellipsisChars;
    private static Image[]   fontImages;
    private static String[]  fontChars;
    private static int[][]   fontGlyphs;
    private static int[][]   fontWidths;
    private static short[]  fontAdvances;
    private static short[] fontAdvance;
    private static boolean[] fontBold;

    private static GameController controller;

    private static GameCanvas instance;

    private static volatile Thread gameThread;

    private static Display display;

    private static volatile int gameState;
    private static volatile int frameIndex;
    private static volatile long frameStart;
    private static volatile long frameEnd;

    private static Graphics screenGraphics;
    private static int canvasWidth;

    /**
     * Opens a record store, deletes and recreates it when it already holds records,
     * and returns a writer to a fresh buffer.
     *
     * @param name store name
     * @param unused unused flag
     * @return writer or null
     */
    private static DataOutputStream openOutputStream(final String name, final boolean unused)
    {
        DataOutputStream out = null;
        try
        {
            recordStore = RecordStore.openRecordStore(name, true);
            // The store is closed before deletion, since RMS does not delete an open store.
            // Recreating it leaves only what flushRecord adds.
            if (recordStore.getNumRecords() > 0)
            {
                closeStore(recordStore);
                RecordStore.deleteRecordStore(name);
                recordStore = RecordStore.openRecordStore(name, true);
            }
            byteStream = new ByteArrayOutputStream();
            out = new DataOutputStream(byteStream);
        }
        catch (final Exception e)
        {

        }
        // The result is null on any RMS failure.
        return out;
    }

    /**
     * Flushes the buffered record and closes the store.
     */
    private static void flushRecord()
    {
        // Nothing is added when nothing was written.
        if (byteStream.size() > 0)
        {
            final byte[] buffer = byteStream.toByteArray();
            try
            {
                recordStore.addRecord(buffer, 0, buffer.length);
                byteStream.reset();
            }
            catch (final Exception e)
            {

            }
        }
        // Clearing the stream means each openOutputStream allows one flush.
        byteStream = null;
        closeStore(recordStore);
    }

    /**
     * Checks whether a record store exists and holds a readable last record.
     *
     * @param name store name
     * @return true when found
     */
    private static boolean recordExists(final String name)
    {
        boolean found = false;
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(name, false);
            // The id one below the next id is taken as the last record. An empty store or a
            // deleted last record throws, which yields false.
            store.getRecord(store.getNextRecordID() - 1);
            closeStore(store);
            found = true;
        }
        catch (final Exception e)
        {
            closeStore(store);
        }
        return found;
    }

    /**
     * Creates the current sound from the given data when the id marks a WAV or tone sound.
     *
     * @param soundId sound id
     * @param data sound data
     */
    private static void loadSound(final int soundId, final byte[] data)
    {
        if ((soundId == -1) || (data == null))
        {
            return;
        }
        try
        {
            // The low byte is dropped before matching: 0x4105 gives 0x4100 (WAV) and 0x4203 gives
            // 0x4200 (tone).
            final int flags = soundId & 0xFFFF00;

            if ((flags & 0x4000) != 0)
            {
                Sound sound = null;
                if (flags == 0x4100)
                {
                    sound = new Sound(data, Sound.FORMAT_WAV);
                }
                else if (flags == 0x4200)
                {
                    sound = new Sound(data, Sound.FORMAT_TONE);
                }
                // Any other id with bit 0x4000 set clears the current sound. The previous sound is
                // replaced without being stopped.
                currentSound = sound;
            }
        }
        catch (final Exception e)
        {

        }
    }

    /**
     * Stops the current sound and forgets it.
     */
    private static void stopSound(final boolean unused)
    {
        final Sound sound = currentSound;
        // The field is cleared first, so a failing stop() still leaves no current sound.
        currentSound = null;
        if (sound != null)
        {
            try
            {
                sound.stop();
            }
            catch (final Exception e)
            {

            }
        }
    }

    /**
     * Reads the packed text table and fills the string cache.
     */
    private static void loadTextTable(final InputStream input)
    {
        int count;
        int rangeCount;
        // Any read error is swallowed, and rows not yet read stay null.
        try
        {
            // Header values are little-endian 16-bit: the row count, then the longest row length,
            // which sizes the scratch buffer.
            final int lo = input.read() & 0xFF;
            final int hi = input.read() & 0xFF;
            lineRows = new char[hi * 256 + lo][];
            final int lo2 = input.read() & 0xFF;
            final int hi2 = input.read() & 0xFF;
            final int size = hi2 * 256 + lo2;
            // each range: first code, range length, base character
            final int[] table = new int[(count = input.read() * 3)];
            for (rangeCount = 0; rangeCount < count; rangeCount += 3)
            {
                // Each range entry is 4 bytes: first code, length, and the base character as a
                // little-endian 16-bit value.
                table[rangeCount] = input.read() & 0xFF;
                table[rangeCount + 1] = input.read() & 0xFF;
                final int low = input.read() & 0xFF;
                final int high = input.read() & 0xFF;
                table[rangeCount + 2] = low + high * 256;
            }
            // Two bytes are ignored, then a 16-bit count of 2-byte entries to skip.
            input.read();
            input.read();
            int lo3 = input.read() & 0xFF;
            final int hi3 = input.read() & 0xFF;
            lo3 |= hi3 * 256;
            rangeCount = lo3 * 2;
            // skip the following block
            for (int i = 0; i < rangeCount; i++)
            {
                input.read();
            }
            final char[] temp = new char[size];
            for (int j = 0; j < lineRows.length; j++)
            {
                rangeCount = 0;
                // A row ends at code 255. read() returns -1 at end of stream, and the mask turns
                // that into 255, so a short stream ends the current row.
                while ((count = input.read() & 0xFF) != 255)
                {
                    int k = 0;
                    while (k < table.length)
                    {
                        if ((count >= table[k]) && (count < table[k] + table[k + 1]))
                        {
                            break;
                        }
                        k += 3;
                    }
                    // A code in [first, first+length) maps to base + (code - first). For example,
                    // range (32, 95, 32) maps code 65 to char 65.
                    temp[rangeCount] = (char)((count - table[k]) + table[k + 2]);
                    rangeCount++;
                }
                lineRows[j] = new char[rangeCount];
                System.arraycopy(temp, 0, lineRows[j], 0, rangeCount);
            }
            input.close();
        }
        catch (final Exception e)
        {

        }
    }

    /**
     * Returns a text block by index: -2 drains the log buffer, -3 and below read an
     * application property, other indices select a loaded or extra text row.
     */
    private static char[] getText(final int index)
    {
        char[] ret;
        if (index == -2)
        {
            // The buffer is copied and then emptied, so each -2 call returns only text appended
            // since the previous call.
            ret = new char[logBuffer.length()];
            logBuffer.getChars(0, ret.length, ret, 0);
            logBuffer.setLength(0);
        }
        else if (index <= -3)
        {
            // -3 maps to stringTable[0] and -4 to stringTable[1]. A missing application property
            // yields an empty array.
            final String tempKey = stringTable[-index - 3];
            String prop = ((MIDlet)controller).getAppProperty(tempKey);
            if (prop == null)
            {
                prop = "";
            }
            ret = prop.toCharArray();

        }
        else if (index >= lineRows.length)
        {
            // Indices past the loaded rows continue into extraText; for example, with 50 rows,
            // index 52 is extraText[2].
            ret = extraText[index - lineRows.length];
        }
        else if ((index >= 0) && (index < lineRows.length))
        {
            ret = lineRows[index];
        }
        else
        {
            // Only -1 reaches this branch.
            ret = new char[0];
        }
        return ret;
    }

    /**
     * Sets the clip rect, clamping the position and size to non-negative values.
     */
    private static void setClipRect(final Graphics g, int x, int y, int w, int h)
    {
        // A rect starting left of 0 loses the overshoot from its width; for example, x -5 with w
        // 20 becomes x 0 with w 15.
        if (x < 0)
        {
            w += x;
            x = 0;
        }
        if (y < 0)
        {
            h += y;
            y = 0;
        }
        if (w < 0)
        {
            w = 0;
        }
        if (h < 0)
        {
            h = 0;
        }
        g.setClip(x, y, w, h);
    }

    /**
     * Saves the current clip rect.
     */
    private static void saveClip(final Graphics g)
    {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    /**
     * Stores the clip rect in state fields and applies it.
     */
    private static void restoreClipRect(final Graphics g, final int x, final int y, final int width, final int height)
    {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        setClipRect(g, x, y, width, height);
    }

    /**
     * Intersects the stored clip rect with the provided bounds.
     */
    private static void intersectClip(final Graphics g, final int x, final int y, final int width, final int height)
    {
        final int newX = (clipX > x) ? clipX : x;
        final int newY = (clipY > y) ? clipY : y;
        // Each edge is the smaller of the two. An empty overlap gives a negative size, which
        // setClipRect turns into 0.
        final int newRight = (clipX + clipWidth < x + width) ? (clipX + clipWidth) : (x + width);
        final int newBottom = (clipY + clipHeight < y + height) ? (clipY + clipHeight) : (y + height);
        setClipRect(g, newX, newY, newRight - newX, newBottom - newY);
    }

    /**
     * Returns a packed clip state.
     */
    private static int[] getClipState(final Graphics g)
    {
        final int[] clip = new int[8];
        clip[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();
        clip[4] = clipX;
        clip[5] = clipY;
        clip[6] = clipWidth;
        clip[7] = clipHeight;
        return clip;
    }

    /**
     * Restores a packed clip state.
     */
    private static void restoreClipState(final Graphics g, final int[] clip)
    {
        // The stored fields are restored first, and setClipRect then puts back the live clip,
        // which may differ from them. This order leaves the device clip as it was saved.
        restoreClipRect(g, clip[4], clip[5], clip[6], clip[7]);
        setClipRect(g, clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Returns value when non-negative, otherwise 0.
     */
    private static int clampNonNegative(final int value, final int ignored)
    {
        return (value >= 0) ? value : 0;
    }

    /**
     * Returns the smaller of the two values.
     */
    private static int minInt(final int a, final int b)
    {
        return (a <= b) ? a : b;
    }

    /**
     * Returns a pseudo-random int in [0, limit).
     */
    private static int randomScaled(final int limit)
    {
        final int raw = randoms[0].nextInt();
        // The raw int is read as unsigned, multiplied by limit, and only the top 32 bits of the
        // product are kept. For example, raw 0x80000000 with limit 10 gives 2147483648*10 >> 32 =
        // 5. For a positive limit the result stays in [0, limit).
        return (int)((((long)raw) & 0xFFFFFFFFL) * limit >> 32);
    }

    /**
     * Runs a few GC passes.
     */
    private static void collectGarbage()
    {
        for (int i = 0; i < 4; i++)
        {
            System.gc();
        }
    }

    /**
     * Measures the width of a text block.
     */
    private static int measureText(final int fontIndex, final char[] text, final int offset, final int length)
    {
        int width = 0;
        final String glyphs = fontChars[fontIndex];
        final int[] metrics = fontWidths[fontIndex];
        // The high byte holds the space width and the low byte a signed per-glyph spacing; the
        // byte cast keeps negative spacing.
        final int space = fontAdvance[fontIndex] >>> 8;
        final byte spacing = (byte)fontAdvance[fontIndex];
        final boolean hasDoubleWidth = !fontBold[fontIndex];
        final int glyphShift = (hasDoubleWidth ? 1 : 0);

        for (int i = offset + length - 1; i >= offset; i--)
        {
            final char c = text[i];
            // The arithmetic shift keeps a missing character at -1. When the font is not bold,
            // positions 2k and 2k+1 in the character string both map to glyph k.
            final int index = glyphs.indexOf(c) >> glyphShift;
            if (index >= 0)
            {
                width += spacing + (metrics[index] >>> 8 & 255);
            }
            else if (c == ' ')
            {
                width += space + spacing;
            }
        }

        // The spacing after the last glyph is dropped. For example, advances 5 and 6 with spacing
        // 1 give (1+5)+(1+6)-1 = 12. Empty text returns -spacing.
        return width - spacing;
    }

    /**
     * Measures the width of a single character.
     */
    private static int measureChar(final int fontIndex, final char c, final boolean ignored)
    {
        int width = 0;
        final String glyphs = fontChars[fontIndex];
        final int[] metrics = fontWidths[fontIndex];
        final int space = fontAdvance[fontIndex] >>> 8;
        final byte spacing = (byte)fontAdvance[fontIndex];
        final boolean hasDoubleWidth = !fontBold[fontIndex];
        final int glyphShift = (hasDoubleWidth ? 1 : 0);

        final int index = glyphs.indexOf(c) >> glyphShift;
        if (index >= 0)
        {
            width += spacing + (metrics[index] >>> 8 & 255);
        }
        else if (c == ' ')
        {
            width += space + spacing;
        }
        // Unlike measureText, the result keeps the trailing spacing.
        return width;
    }

    /**
     * Returns the line height for a font.
     */
    private static int getLineHeight(final int fontIndex)
    {
        // The result is the high byte minus the low byte; for example, 0x0C02 gives 12 - 2 = 10.
        return (fontAdvances[fontIndex] >>> 8) - (fontAdvances[fontIndex] & 0xFF);
    }

    /**
     * Draws a block of text from the packed font tables.
     */
    private static void drawText(final int fontIndex, final char[] text, final int offset, final int length, int x, int y)
    {
        if (length <= 0)
        {
            return;
        }

        final Graphics g = screenGraphics;
        final String glyphs = fontChars[fontIndex];
        final int[] packedGlyphs = fontGlyphs[fontIndex];
        final int[] metrics = fontWidths[fontIndex];
        final int space = fontAdvance[fontIndex] >>> 8;
        final byte spacing = (byte)fontAdvance[fontIndex];
        final Image src = fontImages[fontIndex];
        final boolean hasDoubleWidth = !fontBold[fontIndex];
        final int end = offset + length;
        final int glyphShift = (hasDoubleWidth ? 1 : 0);

        // This is saved so the caller's clip comes back after per-glyph clipping.
        final int[] saved = getClipState(g);

        for (int i = offset; i < end; i++)
        {
            final char c = text[i];
            final int index = glyphs.indexOf(c) >> glyphShift;
            int glyphW = 0;
            int glyphH;
            int glyphX;
            int glyphY;
            int advance;
            if (index >= 0)
            {
                final int packed = packedGlyphs[index];
                final int row = metrics[index];
                // Metrics words hold the x offset (bits 24-31), y offset (16-23), advance (8-15)
                // and cell height (0-7). Glyph words hold the source x and y in the font image,
                // then the glyph width and height.
                glyphX = row >>> 24;
                glyphY = row >>> 16 & 255;
                // The whole font image is drawn shifted so that the glyph's source rectangle lands
                // at (destX, destY), and the clip hides the rest. For example, source x 40, pen x
                // 10 and offset 1 give copyX -29, so image column 40 lands at 11.
                int copyX = x - (packed >>> 24) + glyphX;
                int copyY = y - (packed >>> 16 & 255) + glyphY;
                glyphW = packed >>> 8 & 255;
                glyphH = packed & 255;
                advance = row >>> 8 & 255;
                final int advY = row & 255;
                final int destX = x + glyphX;
                final int destY = y + glyphY;
                // intersectClip intersects with the stored clip fields, not the current Graphics
                // clip, so each call replaces the previous clip instead of narrowing it.
                intersectClip(g, x, y, advance, advY);
                if (glyphW > 0 && glyphH > 0)
                {
                    intersectClip(g, destX, destY, glyphW, glyphH);
                    g.drawImage(src, copyX, copyY, 0);
                }

                x += advance + spacing;
            }
            else if (c == ' ')
            {
                x += space + spacing;
            }
        }

        restoreClipState(g, saved);
    }

    /**
     * Measures a string using the font table.
     */
    private static int measureString(final int fontIndex, final String text)
    {
        final char[] chars = text.toCharArray();
        return measureText(fontIndex, chars, 0, chars.length);
    }

    /**
     * Draws a string at the given position.
     */
    private static void drawString(final int fontIndex, final String text, final int x, final int y)
    {
        final char[] chars = text.toCharArray();
        drawText(fontIndex, chars, 0, chars.length, x, y);
    }

    /**
     * Wraps text into lines for a fixed width and returns the layout.
     * The layout holds a 16 value header followed by one packed (start, length) entry per line.
     */
    private static int[] wrapText(final char[] text, final char ignoredChar, final int width, final int height, final int fontIndex, final int lineHeight, final boolean centerVert)
    {
        setOverlay(4);
        int lineLength = text.length;
        int pageIndex = 0;
        int maxWidth = 0;
        // At most 100 lines are kept; text beyond them is dropped.
        final int maxLines = 100;
        final int[] pageStarts = new int[maxLines];
        final int lineAdvance = 2;
        int charWidth;
        if ((charWidth = measureChar(fontIndex, 'i', true)) <= 0)
        {
            charWidth = 2;
        }
        // The number of characters scanned per line is the width divided by the width of 'i', with
        // a minimum of 1. For example, width 120 and an 'i' 4 wide give 30.
        final int charCount = Math.max(width / charWidth, 1);
        int lineStart = 0;
        final int total = text.length;
        for (; (lineLength >= 0) && (pageIndex < maxLines); pageIndex++)
        {
            int lineWidth = 0;
            lineLength = Math.min(charCount, total - lineStart);
            int fitPos = -1;
            int cutPos = -1;
            int breakPos = -1;
            int backslashPos = -1;
            int spacePos = -1;
            boolean exceeded = false;
            if (lineLength <= 0)
            {
                break;
            }
            // Scanning stops at the end of the chunk, at a backslash, at the end-of-text cut, or
            // once the width is exceeded after a space was seen.
            for (int j = 0; j < lineLength && cutPos == -1 && backslashPos == -1; j++)
            {
                if (lineWidth <= width)
                {
                    fitPos = j + 1;
                }
                else if (spacePos >= 0)
                {
                    break;
                }
                char c;
                if ((c = text[lineStart + j]) == ' ')
                {
                    spacePos = j;
                }
                else if (backslashPos == -1 && c == '\\')
                {
                    backslashPos = j;
                }
                else if (breakPos == -1 && c == '~')
                {
                    breakPos = j;
                }
                else if (breakPos == -1 && c == '_')
                {
                    breakPos = j;
                }
                else if (cutPos == -1 && j == (lineLength - 1) && (lineStart + lineLength) == text.length)
                {
                    cutPos = j + 1;
                }
                else if (c == '|')
                {
                    // '|' is a non-breaking space
                    text[lineStart + j] = ' ';
                    // The caller's array is changed in place, so later measuring and drawing see a
                    // space.
                    c = ' ';
                }
                lineWidth += measureChar(fontIndex, c, true);
            }
            if (spacePos > -1)
            {
                lineLength = spacePos;
            }
            if (backslashPos > -1)
            {
                lineLength = backslashPos;
            }
            if (cutPos > -1)
            {
                lineLength = cutPos;
            }
            // Later checks win: a '~' or '_' overrides the end-of-text cut, which overrides a
            // backslash, which overrides the last space.
            if (breakPos > -1)
            {
                lineLength = breakPos;
            }
            boolean consumeSpace = true;
            if (fitPos < lineLength)
            {
                // the line is too wide: cut it and leave room for the ellipsis
                lineLength = fitPos - 3;
                // Bit 15 marks the line for an ellipsis. For example, fitPos 20 keeps 17
                // characters, and the next line starts right after them.
                consumeSpace = false;
                exceeded = true;
            }
            final int pageWidth = measureText(fontIndex, text, lineStart, lineLength);
            if (pageWidth > maxWidth)
            {
                maxWidth = pageWidth;
            }
            // Each entry packs the start into the high 16 bits and the length into the low 15. For
            // example, start 30 and length 12 give 30*65536+12.
            pageStarts[pageIndex] = (lineStart << 16) + lineLength + (exceeded ? 32768 : 0);
            // The space, backslash or marker that ended the line is skipped.
            lineStart += lineLength + (consumeSpace ? 1 : 0);
        }
        final int[] result = new int[pageIndex + 16];
        final int rowHeight = getLineHeight(fontIndex) + lineAdvance;
        // For example, height 60 with line height 10 plus gap 2 gives 5 lines per page.
        final int visibleLines = height / rowHeight;

        // Header layout: 0 line count, 1 lines per page, 2 lines on the current page, 3 first line
        // of the current page, 4 next line, 5 widest line, 6 total height, 7 current page height,
        // 8 tallest page, 10 page counter, 11 and 12 quotient and remainder of the page height
        // over the line count, 13 font, 14 padding, 15 line gap.
        result[0] = pageIndex;
        result[1] = visibleLines;
        result[2] = 0;
        result[3] = -1;
        result[4] = 0;
        result[5] = maxWidth;
        result[6] = pageIndex * rowHeight;
        result[7] = 0;
        result[8] = 0;
        result[9] = 0;
        result[10] = -1;
        result[11] = 0;
        result[12] = 0;
        result[13] = fontIndex;
        result[14] = 0;
        result[15] = lineAdvance;

        if (pageIndex > 0)
        {
            result[11] = visibleLines * rowHeight / pageIndex;
            result[12] = visibleLines * rowHeight % pageIndex;
        }
        System.arraycopy(pageStarts, 0, result, 16, pageIndex);

        // Every page is visited once to record the tallest page height. The final nextPage wraps
        // back to the first page because the layout is then done.
        while (!isTextDone(result))
        {
            nextPage(text, result);
            if (result[8] < result[7])
            {
                result[8] = result[7];
            }
        }
        nextPage(text, result);
        setOverlay(-1);
        return result;
    }

    /**
     * Skips to a target line start in a text layout.
     */
    private static void advanceText(final char[] text, final int[] layout)
    {
        // A target of 0 or -1 means the first page is already current.
        if (layout[3] <= 0)
        {
            return;
        }
        final int targetLine = layout[3];
        layout[3] = -1;
        layout[4] = 0;
        // Pages are replayed from the start until one ends at or past the target line. Resetting
        // index 3 to -1 forces at least one step.
        while ((layout[4] < targetLine) || (layout[3] == -1))
        {
            nextPage(text, layout);
        }
    }

    /**
     * Advances to the next page in a wrapped layout.
     */
    private static void nextPage(final char[] text, final int[] layout)
    {
        // A finished layout wraps around to its first line.
        if (isTextDone(layout))
        {
            layout[3] = -1;
            layout[4] = 0;
        }
        final int startLine = layout[3] = layout[4];
        int visible;
        // The last page shows only the remaining lines.
        if ((visible = layout[1]) > (layout[0] - startLine))
        {
            visible = layout[0] - startLine;
        }
        int lineIndex = 0;
        int paddingFlags = 0;
        layout[14] = lineCounter;
        int maxWidth = 0;
        while (lineIndex < visible)
        {
            final int start = layout[16 + startLine + lineIndex] >>> 16;
            // The mask drops the ellipsis flag; the value is a length, not an end index.
            final int end = layout[16 + startLine + lineIndex] & 32767;
            int lastSpace = start;
            final int width = measureText(layout[13], text, start, end);
            if (width > maxWidth)
            {
                maxWidth = width;
            }
            // count the words longer than three characters
            int k = start;
            while ((k < start + end))
            {
                if (text[k] == ' ')
                {
                    if (k - lastSpace > 3)
                    {
                        paddingFlags++;
                    }
                    lastSpace = k;
                }
                k++;
            }
            if (((start + end) - lastSpace) > 3)
            {
                paddingFlags++;
            }
            lineIndex++;
            // A '~' after the line ends the page early; a '_' also ends it and discards the word
            // count.
            if (text.length > (start + end))
            {
                final char nextChar;
                if ((nextChar = text[start + end]) == '_')
                {
                    paddingFlags = 0;
                }
                if ((nextChar == '~') || (nextChar == '_'))
                {
                    break;
                }
            }
        }
        layout[4] = startLine + lineIndex;
        layout[2] = lineIndex;
        // The padding is lineCounter plus lineSpacing for each counted word.
        layout[14] += paddingFlags * lineSpacing;
        layout[7] = layout[2] * (getLineHeight(layout[13]) + layout[15]);
        layout[5] = maxWidth;
        layout[10]++;
    }

    /**
     * Returns true if the layout has consumed all lines.
     */
    private static boolean isTextDone(final int[] layout)
    {
        if (layout == null)
        {
            return true;
        }
        if (layout[4] >= layout[0])
        {
            return true;
        }
        return false;
    }

    /**
     * Draws a wrapped text block.
     */
    private static void drawTextBlock(int x, int y, final int width, final int anchorFlags, final char[] text, final int[] layout)
    {
        int[] active;
        if ((active = layout) == null)
        {
            // Without a layout, the text is wrapped to the canvas width in font 0.
            active = wrapText(text, '\0', canvasWidth, 1000, 0, 2, true);
        }
        final int fontIndex = active[13];
        final int lineHeight = getLineHeight(fontIndex) + active[15];
        final int startLine = 16 + active[3];
        final int layoutWidth = active[5];
        // Bits 2-3 place the block horizontally: 4 treats x as the right edge, 8 as the centre.
        switch (anchorFlags & 12)
        {
            case 4:
                x -= active[5];
                break;
            case 8:
                x -= active[5] >> 1;
                break;
        }
        // Bits 4-5 place the block vertically against the page height: 16 bottom, 32 middle.
        switch (anchorFlags & 48)
        {
            case 16:
                y -= active[7];
                break;
            case 32:
                y -= active[7] >> 1;
                break;
        }
        // Bit 64 keeps the block on screen horizontally and below the top; the bottom is not
        // clamped.
        if ((anchorFlags & 64) != 0)
        {
            final int screenWidth = canvasWidth;
            if (x < 0)
            {
                x = 0;
            }
            else if ((x + active[5]) > screenWidth)
            {
                x = screenWidth - active[5];
            }
            if (y < 0)
            {
                y = 0;
            }
        }
        int lineIndex = startLine;
        final int maxY = y + active[7];
        while (lineIndex < active.length)
        {
            if ((y + lineHeight) > maxY)
            {
                break;
            }
            int offsetX = 0;
            int pageW = active[lineIndex] >>> 16;
            int lineShift = active[lineIndex] & 65535;
            boolean flag = false;
            if (lineShift >>> 15 == 1)
            {
                lineShift &= 32767;
                flag = true;
            }
            int lineW = measureText(fontIndex, text, pageW, lineShift);
            // Bits 0-1 align each line within the widest line: 1 centre, 2 right. For example,
            // block width 80 and line width 60, centred, shift the line by 10.
            switch (anchorFlags & 3)
            {
                case 1:
                    offsetX = (layoutWidth - lineW >> 1);
                    break;
                case 2:
                    offsetX = layoutWidth - lineW;
                    break;
            }
            if (offsetX < 0)
            {
                offsetX = 0;
            }
            drawText(fontIndex, text, pageW, lineShift, x + offsetX, y);
            if (flag)
            {
                // A truncated line gets the first ellipsis character right after it.
                drawText(fontIndex, ellipsisChars, 0, 1, x + offsetX + lineW, y);
            }
            y += lineHeight;
            lineIndex++;
            // This records the line after the one just drawn.
            active[4] = lineIndex - 16;
            if (text.length <= (pageW + lineShift))
            {
                continue;
            }
            final char curChar;
            // A '~' or '_' right after the line ends this page.
            if ((((curChar = text[pageW + lineShift]) == '~') || (curChar == '_')))
            {
                break;
            }
        }
    }

    public GameCanvas(final MIDlet midlet, final Display display)
    {
        instance = this;
        controller = (GameController)midlet;
        GameCanvas.display = display;
        gameState = 0;
        dispatchState(0);
    }

    public final synchronized void startGame()
    {
        if (gameState != 0)
        {
            // Flag 2 records a return to view with its time; hideNotify and pauseGame set flag 1
            // instead.
            frameIndex |= 2;
            frameEnd = System.currentTimeMillis();
        }
        // Together with synchronized, this check keeps a second call from starting a second
        // thread.
        if (gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
        dispatchState(1);
    }

    public final void hideNotify()
    {
        frameIndex |= 1;
        frameStart = System.currentTimeMillis();
        // frameEnd 0 marks that the canvas has not been shown again since the pause.
        frameEnd = 0;
    }

    public final void showNotify()
    {
        frameIndex |= 2;
        frameEnd = System.currentTimeMillis();
    }

    public static final void pauseGame()
    {
        frameIndex |= 1;
        frameStart = System.currentTimeMillis();
        frameEnd = 0;
    }

    public static void stopGame()
    {
        // Clearing the field lets a later startGame create a new thread.
        gameThread = null;
        dispatchState(3);
        stopSound(true);
    }
}
