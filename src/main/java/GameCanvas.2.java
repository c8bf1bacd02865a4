import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose state is kept in static fields. update() advances a state machine per
 * tick: state 0 shows two splash images in turn, state 2 loads the graphics in steps, and state 3
 * runs the game.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static int miscValue = 0;
    private static int auxValue = 0;
    private static int[] fontHeights = null;
    private static int auxCounter = 0;
    private static int auxIndex = 0;
    private static int auxOffset = 0;
    private static int auxState = 0;
    private static int lastState = -1;
    private static int state = -1;
    private static int splashStep = 0;
    private static int nextState = -1;
    private static int selectedItem = -1;
    private static boolean flagActive;
    private static Image splashImage = null;
    private static Image logoImage = null;
    private static long stateStartTime;
    private static int loadStep = 20;
    private static int loadStepCount = 100;
    private static boolean menuInitialized = false;
    private static DataInputStream gfxStream;
    private static int loadedGfxCount;
    private static byte[][] gfxData;
    private static Image[] gfxImages;
    private static int reservedValue = 104;
    private static boolean messageShowing = false;
    private static int selectedIndicator = -1;
    private static long indicatorSelectTime = 0L;
    private static short animFrameCount;
    private static short animFrame;
    private static short animLoopsLeft;
    private static short animNextId;
    private static long animFrameTime;
    private static short[] animFrameDurations;
    private static int[] codeTable = {-1, 240, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253};
    /**
     * Indexed by selectedItem in state 8 to choose the screen to open.
     */
    private static int[] menuTargets = {15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27};
    private static Image mainImage;
    private static int indicatorOffsetX;
    private static int scrollPos;
    private static int scrollStep;
    private static Vector messageQueue;
    private static int pendingIndex;
    private static int targetValue;
    private static short pendingEvent;
    private static int pendingAction;
    private static int pendingScene;
    private static int pendingEffect;
    private static boolean resetRequested;
    /**
     * Written verbatim after the fixed tRNS length and type when building chunk type 5.
     */
    private static final byte[] alphaChunkData;
    private static int bytesRead;
    private static int[] barColors;
    private static String[] texts;
    private static int[] stats;
    private static int[] previousStats;
    private static boolean[] statFlags;
    private static short[] imageIds;
    private static short[][][] animationData;
    private static int hideDelay;
    private static long lastLoadTime;
    private static Graphics screenGraphics;
    private static int screenWidth;
    private static int screenHeight;
    private static boolean loadingShown;
    private static volatile int lastKeyCode;
    private static volatile int lastGameAction;

    // Draws the icon of a soft key in the lower corners of the screen.
    private static void drawSoftKeyIcon(int icon) {
        screenGraphics.setColor(137, 149, 197);
        switch (icon) {
            case 61:
                drawSoftKeyFrame(1, screenHeight - 10 - 1, 10, 10);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(5, screenHeight - 10 - 1 + 2, 3, screenHeight - 1 - 3);
                screenGraphics.drawLine(6, screenHeight - 10 - 1 + 2, 8, screenHeight - 1 - 3);
                screenGraphics.drawLine(5, screenHeight - 10 - 1 + 3, 4, screenHeight - 1 - 3);
                screenGraphics.drawLine(6, screenHeight - 10 - 1 + 2, 7, screenHeight - 1 - 3);
                break;
            case 62:
                drawSoftKeyFrame(screenWidth - 10 - 1, screenHeight - 10 - 1, 10, 10);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(screenWidth - 10 - 1 + 3, screenHeight - 10 - 1 + 3, 4, 4);
                return;
            case 63:
                drawSoftKeyFrame(screenWidth - 10 - 1, screenHeight - 10 - 1, 10, 10);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(screenWidth - 10 - 1 + 2, screenHeight - 5 - 1, screenWidth - 1 - 3, screenHeight - 5 - 1);
                screenGraphics.drawLine(screenWidth - 10 - 1 + 2, screenHeight - 5 - 1 - 1, screenWidth - 5 - 1, screenHeight - 10 - 1 + 2);
                screenGraphics.drawLine(screenWidth - 10 - 1 + 2, screenHeight - 5 - 1, screenWidth - 5 - 1, screenHeight - 1 - 3);
                screenGraphics.drawLine(screenWidth - 10 - 1 + 2, screenHeight - 5 - 1 - 1, screenWidth - 1 - 3, screenHeight - 5 - 1 - 1);
                screenGraphics.drawLine(screenWidth - 10 - 1 + 2, screenHeight - 5 - 1, screenWidth - 5 - 1 - 1, screenHeight - 10 - 1 + 2);
                screenGraphics.drawLine(screenWidth - 10 - 1 + 2, screenHeight - 5 - 1, screenWidth - 5 - 1 - 1, screenHeight - 1 - 3);
                return;
            case 64:
                drawSoftKeyFrame(1, screenHeight - 10 - 1, 10, 10);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(3, screenHeight - 5 - 1, 5, screenHeight - 1 - 3);
                screenGraphics.drawLine(8, screenHeight - 10 - 1 + 2, 5, screenHeight - 1 - 3);
                screenGraphics.drawLine(4, screenHeight - 5 - 1, 5, screenHeight - 1 - 3 - 1);
                screenGraphics.drawLine(7, screenHeight - 10 - 1 + 2 + 1, 5, screenHeight - 1 - 3 - 1);
                return;
            case 65:
                drawSoftKeyFrame(screenWidth - 10 - 1, screenHeight - 10 - 1, 10, 10);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(screenWidth - 10 - 1 + 2, screenHeight - 5 - 1, screenWidth - 1 - 3, screenHeight - 5 - 1);
                screenGraphics.drawLine(screenWidth - 1 - 3, screenHeight - 5 - 1 - 1, screenWidth - 5 - 1, screenHeight - 10 - 1 + 2);
                screenGraphics.drawLine(screenWidth - 1 - 3, screenHeight - 5 - 1, screenWidth - 5 - 1, screenHeight - 1 - 3);
                screenGraphics.drawLine(screenWidth - 10 - 1 + 2, screenHeight - 5 - 1 - 1, screenWidth - 1 - 3, screenHeight - 5 - 1 - 1);
                screenGraphics.drawLine(screenWidth - 1 - 3, screenHeight - 5 - 1, screenWidth - 5 - 1 - 1, screenHeight - 10 - 1 + 2);
                screenGraphics.drawLine(screenWidth - 1 - 3, screenHeight - 5 - 1, screenWidth - 5 - 1 - 1, screenHeight - 1 - 3);
                return;
            default:
                break;
        }
    }

    /**
     * true selects mode 0 and false selects mode -1.
     */
    private static void setModeEnabled(boolean enabled) {
        if (enabled) {
            setMode(0);
            return;
        }
        setMode(-1);
    }

    private static void update() {
        if (state == 0) {
            // After 2 s on the splash, any pending action is treated as action 9.
            if (System.currentTimeMillis() - stateStartTime > 2000L && lastGameAction != 0) {
                lastGameAction = 9;
            }
            long elapsed;
            // The first splash advances after 3 s once an action is pending, or after 5 s without
            // one. The second advances after 3 s, or after 0.5 s once an action is pending.
            if ((elapsed = System.currentTimeMillis() - stateStartTime) > 3000L && lastGameAction != 0 || elapsed > 5000L
                    || elapsed > 3000L && splashStep == 1
                    || elapsed > 500L && splashStep == 1 && lastGameAction != 0) {
                if (splashStep == 0) {
                    setSplash(-1);
                    setSplash(1);
                    stateStartTime = System.currentTimeMillis();
                    splashStep++;
                } else if (splashStep == 1) {
                    nextState = 2;
                }
            }
            // Cleared on every splash tick so that actions pressed here do not carry over into
            // later states.
            lastGameAction = 0;
        }
        if (state == 2) {
            if (loadStep == 0) {
                logoImage = null;
                releaseSplash();
                gfxStream = openResource("/gfxs.dat", -1);
                lastLoadTime = System.currentTimeMillis();
                short count = 0;
                loadedGfxCount = 0;
                try {
                    // If the count cannot be read it stays 0 and both arrays are created empty.
                    count = gfxStream.readShort();
                } catch (IOException ex) {}
                gfxImages = new Image[count];
                gfxData = new byte[count][];
                loadStep++;
                loadStepCount = 12;
            } else if (loadStep < loadStepCount - 1) {
                // spread the remaining images over the remaining loading steps
                int batch = (gfxData.length - loadedGfxCount) / (10 - (loadStep - 1));
                // Rounds the batch up so that the last loading step always takes everything left:
                // the divisor runs from 10 at loadStep 1 down to 1 at loadStep 10. With 25 images
                // the steps take 3, 3, 3, 2, and so on, with none left after step 10.
                if ((gfxData.length - loadedGfxCount) % (10 - (loadStep - 1)) != 0) {
                    batch++;
                }
                try {
                    for (; batch > 0; batch--) {
                        DataInputStream in = gfxStream;
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        DataOutputStream out = new DataOutputStream(bytes);
                        // rebuild a PNG file from the packed chunk data, starting with the PNG signature
                        out.writeInt(-1991225785);
                        out.writeInt(218765834);
                        boolean done = false;
                        do {
                            byte chunkType = in.readByte();
                            bytesRead++;
                            switch (chunkType) {
                                case 0:
                                    // IHDR
                                    out.writeInt(13);
                                    out.writeInt(1229472850);
                                    out.writeInt(in.readShort());
                                    out.writeInt(in.readShort());
                                    bytesRead += 4;
                                    for (int n = 0; n < 9; n++) {
                                        out.writeByte(in.readByte());
                                        bytesRead++;
                                    }
                                    break;
                                case 1:
                                    // IEND
                                    out.writeInt(0);
                                    out.writeInt(1229278788);
                                    // The last int is the CRC, which is fixed for an IEND chunk
                                    // with no data.
                                    out.writeInt(-1371381630);
                                    done = true;
                                    break;
                                case 2:
                                    {
                                        // IDAT
                                        int length = in.readInt();
                                        bytesRead += 4;
                                        out.writeInt(length);
                                        out.writeInt(1229209940);
                                        // The 4 extra bytes are the chunk's CRC, copied from the
                                        // stream as they are and not computed here.
                                        for (int n = 0; n < length + 4; n++) {
                                            out.writeByte(in.readByte());
                                            bytesRead++;
                                        }
                                        break;
                                    }
                                case 3:
                                    {
                                        // PLTE
                                        int length = in.readByte() * 3;
                                        bytesRead++;
                                        out.writeInt(length);
                                        out.writeInt(1347179589);
                                        for (int n = 0; n < length + 4; n++) {
                                            out.writeByte(in.readByte());
                                            bytesRead++;
                                        }
                                        break;
                                    }
                                case 4:
                                    {
                                        // tRNS
                                        byte length = in.readByte();
                                        bytesRead++;
                                        out.writeInt(length);
                                        out.writeInt(1951551059);
                                        for (int n = 0; n < length + 4; n++) {
                                            out.writeByte(in.readByte());
                                            bytesRead++;
                                        }
                                        break;
                                    }
                                case 5:
                                    // predefined tRNS chunk
                                    out.writeInt(1);
                                    out.writeInt(1951551059);
                                    out.write(alphaChunkData);
                                    out.writeInt(1088870502);
                                    break;
                                default:
                                    break;
                            }
                        } while (!done);
                        byte[] png = bytes.toByteArray();
                        out.close();
                        bytes.close();
                        gfxData[loadedGfxCount] = png;
                        loadedGfxCount++;
                    }
                    lastLoadTime = System.currentTimeMillis();
                } catch (Exception ex) {}
                loadStep++;
            } else if (loadStep == loadStepCount - 1) {
                // The stream reference is dropped before System.gc() so its memory can be
                // reclaimed before the main image loads.
                gfxStream = null;
                System.gc();
                mainImage = loadImage(imageIds[55]);
                loadingShown = false;
                nextState = 1;
            }
        }
        // In state 6 the repaint is requested only once, guarded by menuInitialized.
        if (state == 6 && !menuInitialized) {
            requestRepaint();
            menuInitialized = true;
        }
        if (state == 8) {
            // Items 1..8 select indicators 0..7, and any other valid item clears the selection
            // with -2. A value of -1 or an index past menuTargets starts the game.
            if (selectedItem != -1 && selectedItem < menuTargets.length) {
                if (selectedItem > 0 && selectedItem < 9) {
                    resetScroll();
                    selectedIndicator = selectedItem - 1;
                } else {
                    selectedIndicator = -2;
                }
                openScreen(menuTargets[selectedItem], -1);
                nextState = 8;
            } else {
                nextState = 3;
                startGame();
            }
        }
        if (state == 3) {
            if (resetRequested) {
                resetRequested = false;
                flagActive = false;
                pendingAction = -1;
                pendingEvent = -1;
                requestRepaint();
                resetGame();
                openScreen(225, 0);
                // state is forced back to 3 after each call, so this tick stays in the game state
                // whatever those calls set.
                state = 3;
                showScene(getSceneId());
                state = 3;
                updateLayout();
                return;
            }
            if (pendingAction == -1 && pendingEvent == -1) {
                // If the clock reads earlier than the last frame time, the timer is pulled back to
                // now so the frame can still advance.
                if (animFrameTime > System.currentTimeMillis()) {
                    animFrameTime = System.currentTimeMillis();
                }
                if (animFrameTime + animFrameDurations[animFrame] < System.currentTimeMillis()) {
                    animFrameTime = System.currentTimeMillis();
                    // After the last frame the animation wraps to frame 0 and uses up one loop.
                    // When no loops remain it switches to animation animNextId.
                    if (++animFrame == animFrameCount) {
                        animFrame = 0;
                        if (--animLoopsLeft == 0) {
                            playAnimation((int) animNextId, true);
                        }
                    }
                }
            }
            if (pendingScene >= 0) {
                try {
                    triggerEvent(pendingScene, -1);
                    state = 3;
                } catch (Exception ex) {}
                pendingScene = -1;
            }
            if (pendingAction >= 0) {
                state = 3;
                pendingAction = -1;
            }
            if (pendingEvent >= 0) {
                short event = pendingEvent;
                pendingEvent = -1;
                try {
                    triggerEvent(event, -1);
                    state = 3;
                } catch (Exception ex) {}
            } else if (!messageShowing && messageQueue.size() > 0) {
                showMessage((String) messageQueue.firstElement());
                messageQueue.removeElementAt(0);
                state = 3;
            }
            // A pending effect waits until no message is showing.
            if (pendingEffect >= 0 && !messageShowing) {
                applyEffect(pendingEffect);
                pendingEffect = -1;
            }
            if (lastGameAction == 10 || lastGameAction == 9) {
                lastGameAction = 0;
                if (selectedIndicator != -1) {
                    boolean firstGroup = stats[15] == 1 || stats[16] == 1;
                    boolean secondGroup = stats[17] > 0 || stats[18] > 0 || stats[19] > 0;
                    pendingIndex = -1;
                    short[] keys = getEventKeys(-1);
                    short[] values = getEventValues(-1);
                    // Indicators 0 and 1 have no key, so for them targetValue keeps its previous
                    // value. The first key that matches the selection wins.
                    for (int n = 0; n < keys.length; n++) {
                        if (selectedIndicator == 2 && keys[n] == 37) {
                            targetValue = values[n];
                            break;
                        }
                        if (secondGroup && selectedIndicator == 3 && keys[n] == 41) {
                            targetValue = values[n];
                            break;
                        }
                        if (!secondGroup && selectedIndicator == 3 && keys[n] == 42) {
                            targetValue = values[n];
                            break;
                        }
                        if (selectedIndicator == 4 && keys[n] == 39) {
                            targetValue = values[n];
                            break;
                        }
                        if (selectedIndicator == 5 && keys[n] == 58) {
                            targetValue = values[n];
                            break;
                        }
                        if (firstGroup && selectedIndicator == 6 && keys[n] == 40) {
                            targetValue = values[n];
                            break;
                        }
                        if (!firstGroup && selectedIndicator == 6 && keys[n] == 42) {
                            targetValue = values[n];
                            break;
                        }
                        if (selectedIndicator == 7 && keys[n] == 57) {
                            targetValue = values[n];
                            break;
                        }
                    }
                }
                selectedIndicator = -1;
                nextState = 5;
            }
            if (lastGameAction == 11) {
                lastGameAction = 0;
                selectedIndicator = -1;
                applyEffect(-2);
                redrawAll();
                nextState = 1;
            }
            if (lastGameAction == 4 || lastGameAction == 1) {
                lastGameAction = 0;
                // selectedIndicator cycles through -1 (none) and 0..7. Stepping down from -1 gives
                // -2 and wraps to 7, and stepping up from 7 gives 8 and wraps to -1.
                selectedIndicator--;
                indicatorSelectTime = System.currentTimeMillis();
                if (selectedIndicator == -2) {
                    selectedIndicator = 7;
                }
                resetScroll();
            }
            if (lastGameAction == 2 || lastGameAction == 3) {
                lastGameAction = 0;
                selectedIndicator++;
                indicatorSelectTime = System.currentTimeMillis();
                if (selectedIndicator == 8) {
                    selectedIndicator = -1;
                }
                resetScroll();
            }
            // 42 is the MIDP key code of the star key.
            if (lastKeyCode == 42) {
                lastKeyCode = 0;
                showScene(getSceneId());
                state = 3;
            }
            // The selection is dropped 16 s after the last move.
            if (System.currentTimeMillis() - indicatorSelectTime >= 16000L) {
                selectedIndicator = -1;
            }
            requestRepaint();
            // The redraw happens on the tick where hideDelay drops from 2 to 1. A delay set
            // straight to 1 counts down to 0 without a redraw.
            if (hideDelay > 0) {
                hideDelay--;
            }
            if (hideDelay == 1) {
                redrawAll();
            }
        }
    }

    private static void drawStatBar(Graphics graphics, int statIndex, int slot, boolean inverted) {
        int unused = 0;
        int level;
        if (inverted) {
            // stats range over 0..100000 and map onto 16 pixel rows, so 50000 gives 8. Inverted,
            // 25000 gives 12.
            level = 16 * (100000 - stats[statIndex]) / 100000;
        } else {
            level = 16 * stats[statIndex] / 100000;
        }
        // Each slot is 16 pixels wide, so slot 3 starts at x = 49 plus indicatorOffsetX. The
        // outline is highlighted when the slot is the selected indicator.
        drawBar(graphics, (slot << 4) + 1 + indicatorOffsetX, 0, 12, 16, level, -1, slot == selectedIndicator, false);
    }

    private static void drawBar(Graphics graphics, int x, int y, int width, int height, int level, int secondLevel,
            boolean selected, boolean split) {
        // Only -1 is lifted to 0 here, and lower values stay negative. drawStatBar passes -1 as
        // secondLevel, which becomes 0.
        if (level < 0) {
            level++;
        }
        if (secondLevel < 0) {
            secondLevel++;
        }
        graphics.setColor(barColors[0]);
        graphics.fillRect(x + 1, 1, 10, 15);
        graphics.setColor(barColors[1]);
        graphics.fillRect(x + 2, 3, 8, 12);
        if (selected) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(0);
        }
        graphics.drawLine(x + 1, 0, x + 12 - 2, 0);
        graphics.drawLine(x + 1, 16, x + 12 - 2, 16);
        graphics.drawLine(x, 1, x, 15);
        graphics.drawLine(x + 12 - 1, 1, x + 12 - 1, 15);
        // In split mode the second level fills the left 5 pixels, and the main bar is moved right
        // by 5 and narrowed to 7.
        if (split) {
            graphics.setColor(barColors[4]);
            graphics.fillRect(x + 1, secondLevel + 1, 5, 15 - secondLevel);
            graphics.setColor(barColors[5]);
            graphics.fillRect(x + 2, secondLevel + 2, 3, 13 - secondLevel);
            x += 5;
            width = 7;
        }
        graphics.setColor(barColors[2]);
        // level is the number of rows left unfilled at the top: 0 fills all 15 rows and 15 leaves
        // none.
        graphics.fillRect(x + 1, level + 1, width - 2, 15 - level);
        graphics.setColor(barColors[3]);
        graphics.fillRect(x + 2, level + 2, width - 4, 13 - level);
    }

    // Draws the scrolling tooltip with name, percentage and trend of the selected indicator.
    private static void drawIndicatorTooltip(Graphics graphics) {
        if (selectedIndicator > -1) {
            int textId = 210;
            int value = stats[0];
            int previous = previousStats[0];
            // The indicator order differs from the stats order: indicator 2 shows stats[3] and
            // indicator 4 shows stats[2]. Indicators 3 and 7 show the inverted value.
            switch (selectedIndicator) {
                case 1:
                    textId = 211;
                    value = stats[1];
                    previous = previousStats[1];
                    break;
                case 2:
                    textId = 212;
                    value = stats[3];
                    previous = previousStats[3];
                    break;
                case 3:
                    textId = 213;
                    value = 100000 - stats[4];
                    previous = 100000 - previousStats[4];
                    break;
                case 4:
                    textId = 214;
                    value = stats[2];
                    previous = previousStats[2];
                    break;
                case 5:
                    textId = 215;
                    value = stats[6];
                    previous = previousStats[6];
                    break;
                case 6:
                    textId = 216;
                    value = stats[7];
                    previous = previousStats[7];
                    break;
                case 7:
                    textId = 217;
                    value = 100000 - stats[8];
                    previous = 100000 - previousStats[8];
                    break;
                default:
                    break;
            }
            int trendChar = 167;
            // A change of more than 5000, i.e. 5 percentage points, picks the rising or falling
            // trend character. Anything smaller shows the neutral one.
            if (value - previous > 5000) {
                trendChar = 166;
            } else if (value - previous < -5000) {
                trendChar = 168;
            }
            // Rounds to whole percent by the tenths digit: 56789 gives 56 with tenths 7, so 57 is
            // shown.
            int percent = value / 1000;
            int tenths;
            if ((tenths = value / 100 % 10) >= 5) {
                percent++;
            }
            String text = new StringBuffer().append(new String(getText(textId))).append(" ").append(percent).append("% ")
                    .append((char) trendChar).toString();
            int textWidth = stringWidth(0, text);
            int visibleWidth = screenWidth - 6;
            int boxWidth = textWidth + 2 + 4;
            int scrollOffset = 0;
            if (textWidth > visibleWidth) {
                boxWidth = screenWidth;
                // scrollPos bounces between -25 and the overflow plus 25, one scrollStep per draw.
                // The offset is clamped to 0..overflow, so the text rests about 25 draws at each
                // end.
                if ((scrollPos += scrollStep) > textWidth - visibleWidth + 25 || scrollPos <= -25) {
                    scrollStep = -scrollStep;
                }
                scrollOffset = max(min(scrollPos, textWidth - visibleWidth), 0);
            }
            int boxX;
            // Boxes start at the slot's left edge. A box that would run off the right edge is
            // right-aligned to the slot's right edge instead, and the loop below then pushes a
            // negative x up to 0.
            if ((boxX = selectedIndicator << 4) + boxWidth > screenWidth) {
                boxX = (selectedIndicator + 1 << 4) - boxWidth;
            }
            for (; boxX < 0; boxX++) {}
            drawBox(graphics, true, boxX, 18, boxWidth, 2 + fontHeights[0]);
            int[] clip = saveClip(graphics);
            int textX = boxX + 1 + 2;
            // The clip keeps scrolled text inside the box. The previous clip is restored
            // afterwards so later drawing is unaffected.
            clipRect(graphics, textX, 21, visibleWidth, fontHeights[0]);
            drawString(0, text, textX - scrollOffset, 21);
            restoreClip(graphics, clip);
        }
    }

    private static void resetScroll() {
        // Starting at -25 holds the tooltip text still for 25 draws before it scrolls.
        scrollPos = -25;
        scrollStep = 1;
    }

    private static void drawBox(Graphics graphics, boolean highlighted, int x, int y, int width, int height) {
        graphics.setColor(highlighted ? 16440790 : 16774317);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(highlighted ? 13986393 : 16567641);
        for (int n = 0; n < 1; n++) {
            graphics.drawRect(x, y, width - 1, height);
        }
    }
}
