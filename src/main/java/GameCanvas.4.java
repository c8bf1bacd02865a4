import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

    private static int frameCount = 0;

    private static int bonusCounter = 0;

    private static int bonusCount = 0;

    /** Widths of a value label with three or more, two and one digits. */
    private static int dayWidth = 0;

    private static int digitWidthMid = 0;

    private static int bonus = 0;

    private static int lastKey2 = -1;

    private static int activeIndex = -1;

    private static int cursorIndex = -1;

    private static boolean busy;

    private static Image backgroundImage = null;

    private static Image overlayImage = null;

    private static int lastIndex = -1;

    private static long elapsedTime;

    private static int listVisibleRows = 20;

    private static int itemLimit = 100;

    private static DataInputStream dataStream;

    private static int elapsedBlocks;

    private static byte[][] entryData;

    private static int boardX = 88;

    private static boolean hasPendingSave = false;

    private static int[] keyCodesA = {-1, 240, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253};

    private static int activeSprites;

    private static byte[] buffer;

    private static short currentSpeed;

    private static int bonusIndex;

    private static int pendingCommand;

    private static int[] textLayout;

    private static int spawnCount;

    private static char[] textBuffer;

    private static int colorIndex;

    private static int firstVisibleItem;

    private static boolean listVisible;

    private static int listHeight;

    private static boolean musicOn;

    private static boolean layoutDirty;

    private static boolean layoutRedraw;

    private static boolean inGame;

    private static boolean compactMode;

    private static int coins;

    private static int lives;

    private static int boxX;

    private static int ammo;

    private static int boxWidth;

    private static int boxHeight;

    private static boolean arrowLeft;

    private static boolean dialogVisible;

    private static int cursorX;

    private static int cursorY;

    private static int offsetY;

    private static int offsetX;

    private static int scrollStep;

    private static int hoverX;

    private static int hoverY;

    private static boolean fullRedraw;

    private static int[] normalBackColors;

    private static int[] paletteB;

    private static int[] disabledColors;

    private static int lineHeight;

    private static int maxItems;

    private static int itemPaddingX;

    private static int itemPaddingY;

    private static int leftMargin;

    private static int bottomMargin;

    private static boolean dirty2;

    private static int difficulty3;

    private static byte[] rawRecord;

    private static String[] stringTable;

    private static long highScore;

    private static long seedB;

    private static boolean[] enemyAlive;

    private static short[] iconIds;

    private static short[][][] frameX;

    private static byte[] commandCode;

    private static int commandPos;

    private static short[] speedTable;

    private static long[] channelStart;

    private static long[] channelEnd;

    private static long[] channelDuration;

    private static long[] channelElapsed;

    private static int[] channelIndex;

    private static byte channelPriority;

    private static boolean longPause;

    private static long keyHeldTime;

    private static long keyRepeatTime;

    private static long keyDownTime;

    private static long keyUpTime;

    private static int counterA;

    private static char[] titleChars;

    private static char[][] itemNames;

    private static int[] itemParams;

    private static byte[] itemTypes;

    private static short[] itemValues;

    private static int cursorItem;

    private static int itemCount;

    private static int menuState;

    private static boolean selectionMade;

    private static boolean hasResult;

    private static int selectedIndex;

    private static long inputTime;

    private static int expectedKey;

    private static RecordStore recordStore;

    private static boolean recordOpen;

    private static Graphics screenGraphics;

    private static int canvasWidth;

    private static int canvasHeight;

    /**
     * Volatile so a write from one thread is seen by reads on another.
     */
    private static volatile int keyState;

    private static void clearPendingAction(int action) {
        // Acts only while a command is pending. recordOpen copies dirty2, and track 0 plays only
        // when dirty2 is set.
        if (pendingCommand != 0) {
            pendingCommand = 0;
            recordOpen = dirty2;
            if (dirty2) {
                playTrack(0);
            }
        }

    }

    private static void setMarkerPosition(int leftIcon, int rightIcon) {
        // cursorX is always 64; only rightIcon is stored.
        cursorX = 64;
        cursorY = rightIcon;
    }

    private static void setMessageLayout(char[] text, int mode, int nextState) {
        titleChars = text;
        // titleChars always takes the new text, but textBuffer only does in modes 0 and 2.
        if (mode == 0 || mode == 2) {
            textBuffer = text;
        }

        // Null text clears the layout and leaves menuState unchanged.
        if (text == null) {
            textLayout = null;
        } else {
            // Mode 0 wraps to leftMargin+2 within half the canvas height. Mode 1 stops 25 pixels
            // above the bottom. Mode 2 fits above the compact strip chosen by cursorIndex. Mode 3
            // wraps to canvasWidth-20.
            switch (mode) {
                case 0:
                    textLayout = wrapText(text, (char) 0, leftMargin - -2, canvasHeight >> 1, 0, 2, true);
                    spawnCount = textLayout[14];
                    break;
                case 1:
                    textLayout = wrapText(text, (char) 0, leftMargin - -2, canvasHeight - 25, 0, 2,
                            true);
                    break;
                case 2:
                    int bottom = bottomMargin;
                    if (compactMode) {
                        if (cursorIndex > 0 && cursorIndex < 9) {
                            bottom -= getLineHeight() + 16 + 2;
                        } else if (cursorIndex == 9) {
                            bottom -= getLineY(2);
                        } else if (cursorIndex == 10) {
                            bottom -= getLineY(1);
                        }

                        bottom -= 2;
                    } else {
                        bottom -= 2;
                    }

                    textLayout = wrapText(text, (char) 0, leftMargin - (compactMode ? 2 : 4), bottom, 0,
                            2, true);
                    break;
                case 3:
                    textLayout = wrapText(text, (char) 0, canvasWidth - 20, canvasHeight >> 1, 0, 2,
                            true);
                    break;
                default:
                    break;
            }

            // spawnCount starts from textLayout[14], the countdown handleKeyAction uses to turn
            // pages.
            spawnCount = textLayout[14];
            menuState = nextState;
        }
    }

    private static void paintScreen() {
        // Screen 9 always draws the scene. Screen 4 outside a game shows only the background.
        // Other screens except 5 also show only the background when one is loaded. Anchor 3
        // centres it both ways.
        if (activeIndex != 9) {
            if (activeIndex == 4) {
                if (!inGame) {
                    if (backgroundImage != null) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
                        screenGraphics.drawImage(backgroundImage, canvasWidth >> 1, canvasHeight >> 1, 3);
                    }
                    return;
                }
            } else if (activeIndex != 5 && backgroundImage != null) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
                screenGraphics.drawImage(backgroundImage, canvasWidth >> 1, canvasHeight >> 1, 3);
                return;
            }
        }

        drawScene(screenGraphics);
    }

    private static void paintItemList() {
        if (!listVisible) {
            return;
        }

        Graphics g = screenGraphics;
        boolean redrawAll = false;
        int previousItem = -1;
        int currentItem = -1;
        if (fullRedraw) {
            paintScreen();
            fullRedraw = false;
            redrawAll = true;
        }

        // hoverX and hoverY remember the first row and cursor last painted. A scroll repaints
        // every row; a cursor move repaints only the old and new cursor rows.
        if (hoverX != firstVisibleItem) {
            hoverX = firstVisibleItem;
            redrawAll = true;
        }

        if (hoverY != cursorItem) {
            previousItem = hoverY;
            currentItem = cursorItem;
            hoverY = cursorItem;
        }

        int listTop = itemPaddingY + 6 + 1;
        if (titleChars != null) {
            int textHeight = textLayout[8];
            int textWidth = textLayout[5];
            int titleWidth = textWidth + 2 + 4;
            int titleHeight = textHeight + 2 + 4;
            // Free height is split in three: one gap above the title and one between title and
            // list. A gap of 0 is raised to 1, but a negative gap from an oversized list stays
            // negative. For example, canvasHeight 208, listHeight 160 and a title 24 high give gap
            // 8 and listTop 40.
            int gap = (canvasHeight - (listHeight + titleHeight)) / 3;
            if (gap == 0) {
                ++gap;
            }

            listTop = (gap << 1) + titleHeight;
            int titleX = canvasWidth - titleWidth >> 1;
            int textX = titleX + 1 + 2;
            int textY = gap + 1 + 2;
            if (redrawAll) {
                drawHighlightRect(g, true, titleX, gap, titleWidth, titleHeight);
                drawTextBlock(textX, textY, 16711935, 1, titleChars, textLayout);
            }
        }

        // Keeps cursorItem inside the window of maxItems rows that starts at firstVisibleItem.
        if (cursorItem < firstVisibleItem) {
            firstVisibleItem = cursorItem;
        }

        if (cursorItem >= firstVisibleItem + maxItems) {
            firstVisibleItem = cursorItem - maxItems + 1;
        }

        int visibleCount = itemCount;
        if (visibleCount > maxItems) {
            visibleCount = maxItems;
        }

        for (int row = 0; row < visibleCount; ++row) {
            int index = firstVisibleItem + row;
            if ((redrawAll || previousItem == index || currentItem == index || cursorItem == index)
                    && itemNames[index] != null) {
                int x = itemPaddingX;
                int icon = itemParams[index];
                String label = new String(itemNames[index]);
                boolean selected = cursorItem == index;
                short value = itemValues[index];
                int y = listTop + (row << 4);
                int clipWidth = 100;
                int width = 100;
                // With a title, each row narrows by 22 and moves right by 11, staying centred on
                // the same 100-pixel span.
                if (titleChars != null) {
                    clipWidth -= 22;
                    width -= 22;
                    x += 11;
                }

                // Type 1 rows are toggles. Value 0 shows icon 16 with text 29 appended; any other
                // value shows icon 17 with text 28.
                if (itemTypes[index] == 1) {
                    icon = value == 0 ? 16 : 17;
                    label = new StringBuffer().append(label).append(String.valueOf(
                            value == 0 ? getText(29) : getText(28))).toString();
                }

                int labelWidth = measureString(0, label);
                getImage(iconIds[icon]);
                if (selected) {
                    g.setColor(paletteB[colorIndex]);
                    g.fillRect(x, y, width, 15);
                } else {
                    g.setColor(normalBackColors[colorIndex]);
                    g.fillRect(x, y, width, 15);
                }

                g.setColor(0);
                g.drawRect(x, y, width, 15);
                g.setColor(16777215);
                g.drawLine(x, y, x + width - 1, y);
                g.drawLine(x, y, x, y + 15 - 1);
                if (selected) {
                    g.setColor(16579836);
                    g.drawRect(x, y, width - 1, 14);
                }

                if ((itemTypes[index] == 0 || itemTypes[index] == 4) && value > 0) {
                    // Values of 1000 or more lose 1000 before display, so 1005 shows as 5. The
                    // width is chosen by digit count so the number ends 4 pixels inside the
                    // 100-pixel span.
                    String number = String.valueOf(value - (value >= 1000 ? 1000 : 0));
                    int numberWidth = dayWidth;
                    if (number.length() == 2) {
                        numberWidth = digitWidthMid;
                    } else if (number.length() == 1) {
                        numberWidth = bonus;
                    }

                    clipWidth -= 5;
                    drawString(0, number, x + 100 - numberWidth - 4, y + lineHeight);
                    clipWidth -= numberWidth + 4;
                }

                clipWidth -= 10;
                int scroll = 0;
                if (selected) {
                    if (offsetY != index) {
                        resetScrollState();
                        offsetY = index;
                    }

                    // Swing a label wider than its slot back and forth.
                    int visibleWidth = clipWidth;
                    int fullWidth = labelWidth;
                    // Each frame offsetX moves one pixel and turns back 25 past either end of the
                    // scrollable range. The offset actually drawn is limited below, so the label
                    // rests at each end while offsetX covers the overshoot.
                    if ((offsetX += scrollStep) > fullWidth - visibleWidth + 25 || offsetX <= -25) {
                        scrollStep = -scrollStep;
                    }

                    scroll = clampNonNegative(minInt(offsetX, fullWidth - visibleWidth), 0);
                }

                // The clip is saved and restored so the label's clip does not cut off later
                // drawing.
                int[] clip = getClipState(g);
                restoreClipRect(g, x + 6, y + lineHeight, clipWidth, 15);
                drawString(0, label, x + 6 - scroll, y + lineHeight + 1);
                restoreClipState(g, clip);
            }
        }

        // Arrows appear only when the items do not all fit. Each uses the active colour when
        // scrolling that way is possible and the disabled colour otherwise.
        if (maxItems < itemCount) {
            int upX = (canvasWidth >> 1) - 4;
            int upY = listTop - 1 - 1;
            g.setColor(0);
            g.drawLine(upX, upY, upX + 9, upY);
            g.drawLine(upX + 9, upY - 1, upX + 5, upY - 5);
            g.setColor(16777215);
            g.drawLine(upX, upY - 1, upX + 4, upY - 5);
            g.setColor(firstVisibleItem != 0 ? paletteB[colorIndex] : disabledColors[colorIndex]);
            g.drawLine(upX + 1, upY - 1, upX + 8, upY - 1);
            g.drawLine(upX + 2, upY - 2, upX + 7, upY - 2);
            g.drawLine(upX + 3, upY - 3, upX + 6, upY - 3);
            g.drawLine(upX + 4, upY - 4, upX + 5, upY - 4);
            int downX = (canvasWidth >> 1) - 4;
            int downY = listTop + listHeight - 14 + 1;
            g.setColor(0);
            g.drawLine(downX + 9, downY + 1, downX + 5, downY + 5);
            g.setColor(16777215);
            g.drawLine(downX, downY, downX + 9, downY);
            g.drawLine(downX, downY + 1, downX + 4, downY + 5);
            g.setColor(
                    firstVisibleItem + maxItems < itemCount ? paletteB[colorIndex] : disabledColors[colorIndex]);
            g.drawLine(downX + 1, downY + 1, downX + 8, downY + 1);
            g.drawLine(downX + 2, downY + 2, downX + 7, downY + 2);
            g.drawLine(downX + 3, downY + 3, downX + 6, downY + 3);
            g.drawLine(downX + 4, downY + 4, downX + 5, downY + 4);
        }

        drawIcon(cursorX);
        drawIcon(cursorY);
    }

    private static void paintDialog() {
        if (textBuffer != null) {
            if (dialogVisible) {
                Graphics g = screenGraphics;
                if (layoutDirty || layoutRedraw) {
                    paintScreen();
                    layoutRedraw = false;
                }

                if (layoutDirty) {
                    // The arrows, and the 6 extra pixels of box width for them, appear only when
                    // textLayout[0] exceeds textLayout[2].
                    arrowLeft = textLayout[0] > textLayout[2];
                    int maxWidth = textLayout[5];
                    int textHeight = textLayout[8];

                    // Page through the whole text to find its widest page, then page back.
                    int pages = 0;
                    while (!isTextDone(textLayout)) {
                        nextPage(textBuffer, textLayout);
                        if (textLayout[5] > maxWidth) {
                            maxWidth = textLayout[5];
                        }
                        ++pages;
                    }

                    // This relies on advanceText stepping back one page per call, so after pages
                    // calls the layout is back on the page it started from.
                    while (pages > 0) {
                        advanceText(textBuffer, textLayout);
                        --pages;
                    }

                    if (!compactMode) {
                        boxWidth = maxWidth + 2 + 4;
                        if (arrowLeft) {
                            boxWidth += 6;
                        }

                        boxHeight = textHeight + 2;
                        boxX = canvasWidth - boxWidth >> 1;
                        // An odd leftover would make the right margin one pixel wider than the
                        // left, so the box grows by one. For example, canvasWidth 176 and boxWidth
                        // 101 give boxX 37 and a width of 102, leaving 37 on each side.
                        if ((canvasWidth - boxWidth) % 2 != 0) {
                            ++boxWidth;
                        }

                        ammo = canvasHeight - boxHeight >> 1;
                        coins = boxX + 2;
                        if (arrowLeft) {
                            coins += 6;
                        }

                        lives = ammo + 1 + 2;
                    } else {
                        boxWidth = maxWidth + 2 + 8;
                        boxHeight = textHeight + 2;
                        boxX = canvasWidth - boxWidth >> 1;
                        if ((canvasWidth - boxWidth) % 2 != 0) {
                            ++boxWidth;
                        }

                        // Compact boxes are placed by cursorIndex. Entries 1 to 8 go below a strip
                        // of line height plus 24. Entries 9 and 10 sit above the lines from
                        // getLineY, raised 7 more when there is room. Anything else is centred.
                        if (cursorIndex > 0 && cursorIndex < 9) {
                            ammo = getLineHeight() + 16 + 2 + 4;
                            ammo += 2;
                        } else if (cursorIndex == 9) {
                            ammo = canvasHeight - boxHeight;
                            ammo -= getLineY(2);
                            if (ammo > 7) {
                                ammo -= 7;
                            }
                        } else if (cursorIndex == 10) {
                            ammo = canvasHeight - boxHeight;
                            ammo -= getLineY(1);
                            if (ammo > 7) {
                                ammo -= 7;
                            }
                        } else {
                            ammo = canvasHeight - boxHeight >> 1;
                        }

                        coins = boxX + 1 + 4;
                        lives = ammo + 1 + 2;
                    }

                    layoutDirty = false;
                }

                if (dialogVisible) {
                    if (textLayout == null) {
                        return;
                    }

                    if (!compactMode) {
                        drawHighlightRect(g, true, boxX, ammo, boxWidth, boxHeight);
                    } else {
                        drawHighlightRect(g, false, boxX, ammo, boxWidth, boxHeight);
                    }

                    if (arrowLeft) {
                        int downX = boxX + (boxWidth >> 1) - 4;
                        int downY = ammo + boxHeight + 2;
                        g.setColor(0);
                        g.drawLine(downX + 9, downY + 1, downX + 5, downY + 5);
                        g.setColor(16777215);
                        g.drawLine(downX, downY, downX + 9, downY);
                        g.drawLine(downX, downY + 1, downX + 4, downY + 5);
                        g.setColor(
                                !isTextDone(textLayout) ? paletteB[colorIndex] : disabledColors[colorIndex]);
                        g.drawLine(downX + 1, downY + 1, downX + 8, downY + 1);
                        g.drawLine(downX + 2, downY + 2, downX + 7, downY + 2);
                        g.drawLine(downX + 3, downY + 3, downX + 6, downY + 3);
                        g.drawLine(downX + 4, downY + 4, downX + 5, downY + 4);
                    }

                    // The up arrow is active once textLayout[3] is above 0. The down arrow is
                    // active until isTextDone reports the end.
                    boolean canScrollUp = textLayout[3] > 0;
                    if (arrowLeft) {
                        int upX = boxX + (boxWidth >> 1) - 4;
                        int upY = ammo - 2;
                        g.setColor(0);
                        g.drawLine(upX, upY, upX + 9, upY);
                        g.drawLine(upX + 9, upY - 1, upX + 5, upY - 5);
                        g.setColor(16777215);
                        g.drawLine(upX, upY - 1, upX + 4, upY - 5);
                        g.setColor(canScrollUp ? paletteB[colorIndex] : disabledColors[colorIndex]);
                        g.drawLine(upX + 1, upY - 1, upX + 8, upY - 1);
                        g.drawLine(upX + 2, upY - 2, upX + 7, upY - 2);
                        g.drawLine(upX + 3, upY - 3, upX + 6, upY - 3);
                        g.drawLine(upX + 4, upY - 4, upX + 5, upY - 4);
                    }

                    drawTextBlock(coins, lives, 16711935, 0, textBuffer, textLayout);
                    drawIcon(64);
                    drawIcon(65);
                }

            }
        }
    }

    private static void showPrompt(int textId, int autoAdvance) {
        layoutDirty = true;
        inGame = false;
        // inGame and compactMode come from the screen active before activeIndex becomes 4, so
        // these checks must stay ahead of that assignment.
        compactMode = activeIndex == 8;
        dialogVisible = true;
        if (activeIndex == 3 || activeIndex == 8 || activeIndex == 10 || activeIndex == 5) {
            inGame = true;
        }

        musicOn = false;
        // -1 follows the screen default, which pages automatically only from screen 3. A value of
        // 1 always turns pages after 8000 ms, and any other value waits for keys.
        if (autoAdvance == -1) {
            if (activeIndex == 3) {
                musicOn = true;
            }
        } else if (autoAdvance == 1) {
            musicOn = true;
        }

        activeIndex = 4;
        // expectedKey is 11 only while showMessage runs and -999 afterwards.
        expectedKey = 11;
        int delay = musicOn ? 8000 : -1;
        showMessage(getText(textId), delay, 2);
        expectedKey = -999;
    }

    private static void handleKeyAction(int elapsed, int mode) {
        switch (mode) {
            case 0: {
                // spawnCount counts down by the elapsed time. At 0 the page turns and the
                // countdown restarts from textLayout[14]. In menuState 3, key 1 or 3 zeroes it for
                // an immediate turn, with key 1 going backwards.
                spawnCount -= elapsed;
                boolean forward = true;
                if (menuState == 3 && (keyState == 1 || keyState == 3)) {
                    spawnCount = 0;
                    if (keyState == 1) {
                        forward = false;
                    } else {
                        forward = true;
                    }

                    resetKeys();
                }

                if (spawnCount <= 0) {
                    if (forward) {
                        nextPage(titleChars, textLayout);
                    } else {
                        advanceText(titleChars, textLayout);
                    }

                    spawnCount = textLayout[14];
                    return;
                }
                break;
            }
            case 2:
                if (keyState == expectedKey) {
                    // cursorIndex becomes -1 when selectNext finds no next entry or keyState still
                    // equals expectedKey after it.
                    if (compactMode && (!selectNext() || keyState == expectedKey)) {
                        cursorIndex = -1;
                        selectionMade = true;
                    }

                    selectionMade = true;
                    hasResult = true;
                } else {
                    if ((keyState == 2 || keyState == 4) && compactMode) {
                        if (keyState == 4) {
                            selectPrevious();
                        }

                        if (keyState == 2 && !selectNext()) {
                            cursorIndex = -1;
                            selectionMade = true;
                        }

                        selectionMade = true;
                        return;
                    }

                    // Only keys 3, 9, 10 and 1 turn the page, unless automatic paging is on and
                    // more than selectedIndex ms have passed since inputTime. selectedIndex takes
                    // textLayout[14] at the first manual turn while it is -1.
                    if (keyState != 3 && keyState != 9 && keyState != 10 && keyState != 1
                            && (!musicOn || selectedIndex < 0
                                    || System.currentTimeMillis() - inputTime <= selectedIndex)) {
                        break;
                    }

                    boolean forward = keyState != 1;
                    // Going forward from the last page ends the message. hasResult is true for key
                    // 9, or when compact mode runs out of entries. Going back from the first page
                    // of a compact entry selects the previous entry.
                    if (forward && isTextDone(textLayout)) {
                        selectionMade = true;
                        hasResult = keyState == 9;
                        if (compactMode && !selectNext()) {
                            cursorIndex = -1;
                            hasResult = true;
                        }
                    } else if (!forward && compactMode && textLayout[3] == 0) {
                        if (selectPrevious()) {
                            selectionMade = true;
                        }
                    } else {
                        if (forward) {
                            nextPage(titleChars, textLayout);
                        } else {
                            advanceText(titleChars, textLayout);
                        }

                        inputTime = System.currentTimeMillis();
                        if (selectedIndex == -1) {
                            selectedIndex = textLayout[14];
                        }
                    }
                }

                resetKeys();
                break;
            default:
                break;
        }

    }

    private static void showMessageText(String text) {
        if (text != null) {
            layoutDirty = true;
            inGame = false;
            compactMode = activeIndex == 8;
            dialogVisible = true;
            if (activeIndex == 3 || activeIndex == 8 || activeIndex == 10 || activeIndex == 5) {
                inGame = true;
            }

            musicOn = false;
            // Unlike showPrompt, automatic paging here applies to screens 3 and 8.
            if (activeIndex == 3 || activeIndex == 8) {
                musicOn = true;
            }

            activeIndex = 4;
            expectedKey = 11;
            showMessage(text.toCharArray(), musicOn ? 8000 : -1, 2);
            expectedKey = -999;
        }
    }

    private static void resetScrollState() {
        // offsetY -1 means no row owns the scroll, so the next selected row restarts at offset 0,
        // moving one pixel per frame.
        offsetY = -1;
        offsetX = 0;
        scrollStep = 1;
    }

    private static boolean loadConfig() {
        difficulty3 = 50;
        DataInputStream stream;
        if ((stream = openRecordStream("config")) == null) {
            return false;
        } else {
            try {
                // Fields are read as boolean, byte, long, long, in the order the record was
                // written. A read error is swallowed and the method still returns true with the
                // fields read so far. difficulty3 stays 50 if the byte is never reached.
                dirty2 = stream.readBoolean();
                difficulty3 = stream.readByte();
                highScore = stream.readLong();
                seedB = stream.readLong();
                closeStore(recordStore);
                // seedB is moved onto the current clock while keeping its stored gap from
                // highScore. For example, stored highScore 10000 and seedB 12000 give a gap of
                // 2000; with now at 50000, seedB becomes 52000. A negative result is clamped to 0.
                seedB -= highScore;
                if ((seedB = System.currentTimeMillis() + seedB) < 0L) {
                    seedB = 0L;
                }

                // From here on, highScore holds the last clock reading that updatePlayTime
                // measures against.
                highScore = System.currentTimeMillis();
            } catch (Exception e) {
            }

            return true;
        }
    }

    private static void saveGame() {
        try {
            DataOutputStream stream;
            (stream = openOutputStream("game", false)).writeInt(rawRecord.length);

            for (int i = 0; i < rawRecord.length; ++i) {
                stream.write(rawRecord[i]);
            }

            flushRecord();
        } catch (Exception e) {
        }

    }

    private static boolean hasSavedGame() {
        if (recordExists("game")) {
            DataInputStream stream = openRecordStream("game");

            try {
                // True only when the game record exists and its stream yields at least one byte.
                if (stream.read() == -1) {
                    return false;
                }

                return true;
            } catch (IOException e) {
                return false;
            }
        } else {
            return false;
        }
    }

    private static long updatePlayTime() {
        // -1 means no reading has been taken yet. The first call starts both timestamps at now and
        // returns now.
        if (highScore == -1L) {
            seedB = highScore = System.currentTimeMillis();
            return highScore;
        } else {
            // The time since the previous call is added to seedB. For example, previous 1000 and
            // now 1500 add 500. A clock that went backwards adds 1 instead, so the returned total
            // never decreases.
            long delta = System.currentTimeMillis() - highScore;
            highScore = System.currentTimeMillis();
            if (delta < 0L) {
                delta = 1L;
            }

            return seedB += delta;
        }
    }

    private static void setCurrentSpeed(short speed, boolean store) {
        // speedTable[0] changes only when both longPause and store are set; currentSpeed always
        // changes.
        if (longPause && store) {
            speedTable[0] = speed;
        }

        currentSpeed = speed;
    }

    private static void saveSnapshot() {
        // Every slot below channelPriority gets the same current values. A priority of 0 or less
        // copies nothing.
        for (int i = 0; i < channelPriority; ++i) {
            channelStart[i] = keyHeldTime;
            channelEnd[i] = keyRepeatTime;
            channelDuration[i] = keyDownTime;
            channelElapsed[i] = keyUpTime;
            channelIndex[i] = counterA;
        }

    }

    private static void setInputBuffer(byte[] data) {
        commandCode = data;
        // Reading restarts at the first byte of the new buffer.
        commandPos = 0;
    }

    private static int readUnsignedByte() {
        byte value;
        // Java bytes are signed, so a negative value gets 256 added, giving 0 to 255. For example,
        // the byte -1 reads as 255. Each call advances commandPos by one, and reading past the end
        // of commandCode throws ArrayIndexOutOfBoundsException.
        return (value = commandCode[commandPos++]) < 0 ? value + 256 : value;
    }
}
