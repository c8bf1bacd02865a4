import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

  private static int scrollX = 0;

  private static int scrollY = 0;

  private static int[] barColors = null;

  private static int cellX = 0;

  private static int cellY = 0;

  private static int cellStep = 0;

  private static int activeIndex = -1;

  private static int phaseCounter = 0;

  private static int nextState2 = -1;

  private static int cursorIndex = -1;

  private static Image backgroundImage = null;

  private static Image overlayImage = null;

  private static int backgroundId = -1;

  private static boolean firstRun = true;

  private static long elapsedTime;

  private static int listVisibleRows = 20;

  private static int itemLimit = 100;

  private static boolean paused = false;

  private static Image[] images;

  private static int boardX = 88;

  private static int boardY = 104;

  private static boolean hasPendingSave = false;

  private static boolean gameOver = false;

  private static int finishState = -1;

  private static long elapsedMillis = 0L;

  private static short cursorX;

  private static short cameraY;

  private static long frameStartMillis;

  private static short[][] currentTiles;

  private static boolean busy2;

  private static Image buffer2;

  private static int menuCount;

  private static Vector eventQueue;

  private static int activeSprites;

  private static int frameCounter3;

  private static int cameraX2;

  private static int bonusIndex;

  private static boolean dirty;

  private static int yesTextId;

  private static int noTextId;

  private static int colorIndex;

  private static int maxItems;

  private static int itemPaddingX;

  private static int leftMargin;

  private static int bottomMargin;

  private static boolean hintShown;

  private static boolean tutorialSeen;

  private static String[] stringTable;

  private static int[] stats;

  private static int checksumB;

  private static short[] channelVolume;

  private static boolean[] channelOn;

  private static byte activeCount;

  private static boolean recordOpen;

  private static Random[] randoms;

  private static GameCanvas instance;

  private static GameController controller;

  private static Display display;

  private static volatile Thread gameThread;

  private static volatile int gameState;

  private static int nextState;

  private static boolean finished;

  private static volatile int frameIndex;

  private static volatile long frameStart;

  private static volatile long frameEnd;

  private static int frameSkip;

  private static long frameDuration;

  private static int frameLag;

  private static long frameBudget;

  private static long frameLimit;

  private static volatile boolean canvasVisible;

  private static volatile boolean canvasShown;

  private static Graphics screenGraphics;

  private static int canvasWidth;

  private static int canvasHeight;

  private static Image iconImage;

  private static boolean iconVisible;

  private static volatile int lastKey;

  private static volatile int keyAction;

  private static volatile int keyEvent;

  private static volatile int keyState;

  private static volatile boolean clipped;

  private static int sleepScale;

  public final void run() {

    // Keep requesting this canvas until it is current, because paints happen only while it is
    // shown.
    while (display.getCurrent() != this) {
      display.setCurrent(this);
      try {
        Thread.sleep(20L);
      } catch (Exception exception) {}
    }

    // The layout derives from the canvas size, so poll until both dimensions are nonzero.
    while (canvasWidth == 0 || canvasHeight == 0) {
      canvasWidth = getWidth();
      canvasHeight = getHeight();
      try {
        Thread.sleep(100L);
      } catch (Exception exception) {}
    }

    repaintAndWait();

    collectGarbage();

    // measure the resolution of the system clock
    frameSkip = 0;
    // Each sample first waits for a clock tick. The second wait then spans exactly one full tick.
    // Eight samples are averaged.
    for (int j = 0; j < 8; j++) {
      long previousTime = System.currentTimeMillis();
      long startTime;
      while ((startTime = System.currentTimeMillis()) == previousTime) {
        Thread.yield();
      }
      int elapsed;
      while ((elapsed = (int) (System.currentTimeMillis() - startTime)) == 0) {
        Thread.yield();
      }
      frameSkip += elapsed;
    }
    // Dividing by 8 gives the average tick. For example, eight 10 ms ticks sum to 80, which gives
    // 10.
    frameSkip >>= 3;

    dispatchState(7);
    // The loop stops when another thread replaces gameThread or when finished is set. Only
    // finished requests application exit.
    while (Thread.currentThread() == gameThread && !finished) {
      frameDuration = System.currentTimeMillis();
      switch (gameState) {
        case 1:
          break;

        default:
          if (nextState2 != -1) {
            if (activeIndex == 1) {
              handleAction(-2);
            }
            // Leaving state 0 unloads its stage, except when going to state 2.
            if (activeIndex == 0 && nextState2 != 2) {
              loadStage(-1);
            }
            if (nextState2 == 0) {
              loadTextTable((InputStream) openResourceStream("/texts.dat", -1));
              loadFonts();
              activeIndex = nextState2;
              nextState2 = -1;
              phaseCounter = 0;
              loadStage(0);
              elapsedTime = System.currentTimeMillis();
            }
            if (nextState2 == 2) {
              loadScript(loadBytes("/main.dat", -1));
              loadLevel(0, true);
              listVisibleRows = 0;
              activeIndex = nextState2;
              nextState2 = -1;
              phaseCounter = 0;
            }
            if (nextState2 == 1) {
              int prevState = activeIndex;
              int pendingState = nextState2;
              // Going from state 3 to state 1 drops every image referenced by the tile map before
              // the menu stage loads.
              if (prevState == 3 && pendingState == 1) {
                if (currentTiles != null) {
                  for (int i3 = 0; i3 < currentTiles.length; i3++) {
                    for (int i4 = 0; i4 < currentTiles[i3].length; i4++) {
                      images[currentTiles[i3][i4]] = null;
                    }
                  }
                }
                System.gc();
              }
              setFlag(true);
              activeIndex = 1;
              nextState2 = -1;
              loadStage(1);
              if (firstRun) {
                firstRun = false;
                char[] title = getText(10);
                // activeIndex is set to 7 for the prompt only, so paint shows the item list while
                // it waits for a choice. The old value is restored afterwards.
                int prevIndex = activeIndex;
                activeIndex = 7;
                initMenu(0);
                setMessageLayout(title, 1, 0);
                addMenuItem(0, getText(yesTextId), 0x11, true);
                addMenuItem(1, getText(noTextId), 0x10, false);
                setMarkerPosition(64, -1);
                int choice = getText2(-1);
                activeIndex = prevIndex;
                // Only the first item (id 0) counts as acceptance. Any other choice clears all
                // three flags.
                boolean accepted = choice == 0;
                recordOpen = accepted;
                tutorialSeen = accepted;
                hintShown = accepted;
              }
              handleAction(-3);
              setFlag(false);
              refreshMenu();
            } else {
              if (nextState2 == 8) {
                releaseUnusedImages(activeIndex, nextState2);
                activeIndex = 8;
                nextState2 = -1;
              }
              if (nextState2 == 6) {
                releaseUnusedImages(activeIndex, nextState2);
                nextState2 = -1;
                listVisibleRows = 0;
                paused = false;
                if (resetState(true)) {
                  activeIndex = 6;
                  if (gameOver) {
                    activeIndex = -1;
                    nextState2 = 3;
                  }
                } else {
                  activeIndex = -1;
                  nextState2 = 3;
                }
              }
              if (nextState2 == 5) {
                activeIndex = 5;
                nextState2 = -1;
                int i = -1;
                int i2 = 0;
                int i3 = -5000;
                // -5999 marks "nothing stored". A stored value is consumed once and then reset.
                if (activeSprites != -5999) {
                  i = activeSprites;
                  activeSprites = -5999;
                }
                if (frameCounter3 != -5999) {
                  i2 = frameCounter3;
                  i3 = frameCounter3;
                  frameCounter3 = -5999;
                }
                int i4 = 0;
                short[] ai = null;
                do {
                  initMenu(0);
                  if (i == -2) {
                    int i5 = checksumB;
                    for (int i6 = 0; i6 < i5; i6++) {
                      addMenuItemWithValue(i6 + 2, (channelOn[i6] ? new StringBuffer().append("@ ").append(formatElapsed(i6)).toString() : formatElapsed(i6)).toCharArray(), channelOn[i6] ? 0x33 : 0x13, 0, i2 == i6);
                    }
                    if (activeCount > 0) {
                      addMenuItemWithValue(5003, getText(35), 0x13, 0, i2 == -5003);
                    }
                    addMenuItemWithValue(0, getText(32), 0x12, 0, i2 == -5000);
                    colorIndex = 1;
                    setMarkerPosition(64, 63);
                  } else {
                    short[] ai1 = getChildIds(i);
                    short[] ai2 = getChildSlots(i);
                    short[] ai3 = getChildCounts(i);
                    ai = getChildIndices(i);
                    boolean flag3 = false;
                    if (i == -1 && checksumB > 0) {
                      flag3 = i3 == -5001;
                      if (i3 == -5000) {
                        flag3 = true;
                      }
                      addMenuItemWithValue(1, getText(34), activeCount > 0 ? 0x33 : 0x13, -5001, flag3);
                    }
                    for (int j3 = 0; j3 < ai1.length; j3++) {
                      int i5;
                      // Counts 1001 to 1003 are replaced by 1000 plus stats 17 to 19.
                      if ((i5 = ai3[j3]) == 1001) {
                        i5 = 1000 + stats[17];
                      } else if (i5 == 1002) {
                        i5 = 1000 + stats[18];
                      } else if (i5 == 1003) {
                        i5 = 1000 + stats[19];
                      }
                      boolean flag2;
                      // With no previous selection, the first item is preselected unless an
                      // earlier item already is.
                      if (!(flag2 = i3 == ai[j3]) && !flag3 && i3 < 0 && j3 == 0) {
                        flag2 = true;
                      }
                      if (flag2) {
                        flag3 = true;
                      }
                      addMenuItemWithValue(j3 + 2, getText(ai1[j3]), ai2[j3], i5, flag2);
                    }
                    if (i == -1) {
                      addMenuItemWithValue(999, getText(36), 0x15, 0, i2 == -999);
                    }
                    addMenuItemWithValue(0, getText(32), 0x12, 0, !flag3);
                    colorIndex = 0;
                    setMarkerPosition(64, 63);
                  }
                  // Menu ids 0, 999, 1 and 5003 map to negative codes. Other ids are offset by 2:
                  // a slot index in the saved list, or else an entry of ai.
                  if ((i2 = getText2(0)) == 0) {
                    i2 = -5000;
                  } else if (i2 == 999) {
                    i2 = -999;
                  } else if (i2 == 1) {
                    i2 = -5001;
                  } else if (i2 == 5003) {
                    i2 = -5003;
                  } else if (i == -2) {
                    i2 -= 2;
                  } else {
                    i2 = ai[i2 - 2];
                  }
                  if (i == -1) {
                    if (i2 == -5000) {
                      i4 = 1;
                    } else if (i2 == -999) {
                      showInfo(getInfo());
                      activeIndex = 5;
                    } else if (i2 == -5001) {
                      i2 = 0;
                      i = -2;
                    } else if (i2 <= -100) {
                      i3 = i2;
                      i = -(i2 + 100);
                    } else {
                      setFlag(true);
                      advanceItem(i2);
                      setFlag(false);
                      i4 = 1;
                    }
                  } else if (i == -2) {
                    if (i2 == -5003) {
                      clearAllEntries();
                      saveState();
                    } else if (i2 == -5000) {
                      i3 = -5001;
                      i = -1;
                    } else {
                      showEventText(channelVolume[i2], i2);
                      dismissEntry(i2);
                      saveState();
                      activeIndex = 5;
                    }
                  } else if (i2 == -5000) {
                    i = -1;
                  } else {
                    setFlag(true);
                    advanceItem(i2);
                    setFlag(false);
                    i4 = 1;
                  }
                } while (i4 == 0);
                // The menu falls through to state 3 unless the chosen item requested state 10.
                if (nextState2 != 10) {
                  activeIndex = 3;
                }
              }
              if (nextState2 == 3) {
                setFlag(true);
                loadStage(2);
                frameStartMillis = System.currentTimeMillis();
                activeIndex = 3;
                nextState2 = -1;
                setFlag(false);
              }
              if (nextState2 == 4) {
                nextState2 = -1;
              }
            }
          }
          updateState();
          break;

        case 0:
          iconVisible = true;
          loadConfig();
          boardX = canvasWidth >> 1;
          boardY = canvasHeight >> 1;
          // The layout is computed only once. For example, a 208 px high canvas gives maxItems =
          // (208-20)/16 = 11. itemPaddingX centres a 100 px wide column.
          if (!hasPendingSave) {
            itemPaddingX = canvasWidth - 100 >> 1;
            maxItems = (canvasHeight - 6 - 2 - 12) / 16;
            leftMargin = canvasWidth - 12;
            bottomMargin = canvasHeight - 17;
            hasPendingSave = true;
          }

          randoms = new Random[1];
          for (int i2 = 0; i2 < 1; i2++) {
            randoms[0] = new Random();
          }
          // A fixed seed makes the random sequence the same on every run.
          long seed = 123404567L;
          randoms[0].setSeed(seed);
          nextState2 = 0;
          // nextState takes effect only at the end of this loop pass.
          nextState = 4;
          break;
      }
      repaintAndWait();
      long now = System.currentTimeMillis();
      int sleepTime;
      // Frames target 50 ms. The sleep is 50 minus the work time, plus the carried lag. For
      // example, 30 ms of work with 0 lag sleeps 20 ms. An overrun still sleeps 1 ms so other
      // threads get to run.
      if ((sleepTime = (int) (50L - now + frameDuration + (long) frameLag)) > 0) {
        sleepFrame(sleepTime);
      } else {
        sleepFrame(1);
      }
      long after;
      int frameTime = (int) ((after = System.currentTimeMillis()) - frameDuration);
      // Lag is the planned sleep minus the real sleep, carried into the next frame. It goes
      // negative after an oversleep or an overrun, which shortens the next sleep. It is capped
      // only from above.
      frameLag = (int) ((long) sleepTime - (after - now));
      if (frameLag > 1000) {
        frameLag = 1000;
      }
      adjustForPause(frameTime);
      // A requested state change is applied between frames, never partway through one.
      if (nextState >= 0) {
        gameState = nextState;
        nextState = -1;
      }
    }
    dispatchState(8);
    if (finished) {
      controller.exitRequested();
    }
  }

  private static int adjustForPause(int deltaTime) {
    int ret;
    // -1 means measure the delta from the start of the current frame.
    if (deltaTime == -1) {
      deltaTime = (int) (System.currentTimeMillis() - frameDuration);
    }
    frameLimit += deltaTime;
    frameBudget += deltaTime;
    if (gameState == 3) {
      ret = 0;
    } else if ((frameIndex & 1) != 0 || (frameIndex & 4) != 0 || (frameIndex & 8) != 0) {
      frameIndex &= ~4;
      processMenu(true);
      int oldState = gameState;
      gameState = 3;
      // stay paused until the interruption has ended and settled for a while
      while (true) {
        repaintAndWait();
        sleepFrame(200);
        long now;
        // If the clock went backwards, clamp frameStart so the 200 ms settle test below can still
        // pass.
        if ((now = System.currentTimeMillis()) < frameStart) {
          frameStart = now;
        }
        // Bit 1 clears only when bit 2 is set and the interruption start is not after its end. Bit
        // 0x10 clears bit 8.
        if ((frameIndex & 2) != 0 && frameStart <= frameEnd) {
          frameIndex &= ~1;
        }
        if ((frameIndex & 0x10) != 0) {
          frameIndex &= ~8;
        }
        if ((frameIndex & 1) == 0 && (frameIndex & 8) == 0) {
          long later = System.currentTimeMillis();
          if (frameStart + 200L < later && frameEnd + 200L < later) {
            break;
          }
        }
      }
      // Drop keys pressed during the pause so they do not act on the resumed game.
      resetKeys();
      gameState = oldState;
      processMenu(false);
      // Restart the frame timer so the next frame's sleep does not treat the pause as an overrun.
      frameDuration = System.currentTimeMillis();
      ret = 1;
    } else {
      ret = 0;
    }
    if (ret != 0) {
      // After a pause, report one nominal 50 ms frame instead of the whole pause time. frameLimit
      // and frameBudget have already taken the raw delta.
      deltaTime = 50;
    }
    return deltaTime;
  }

  private static int sleepFrame(int i) {
    long startTime = System.currentTimeMillis();
    // The request is scaled by sleepScale/1024, so 1024 sleeps exactly as asked.
    int scaled = i * sleepScale >> 10;
    try {
      Thread.sleep(scaled);
    } catch (Exception exception) {}
    int slept;
    if ((slept = (int) (System.currentTimeMillis() - startTime)) > 0) {
      // Recalibrate only when both the request and the measured sleep are well above the clock
      // resolution. Shorter sleeps are dominated by clock granularity. For example, asking for 20
      // ms and sleeping 25 ms gives a scale of 20*1024/25 = 819.
      if (scaled > frameSkip && slept > frameSkip << 1) {
        sleepScale = scaled * 1024 / slept;
      }
    } else {
      // The clock did not advance, so report the requested time rather than 0.
      slept = scaled;
    }
    return slept;
  }

  private static void setOverlay(int i) {
    if (iconVisible) {
      return;
    }
    if (i == -1) {
      iconImage = null;
      return;
    }
    iconImage = buffer2;
    repaintAndWait();
  }

  public final void paint(Graphics g) {
    if (canvasVisible) {
      return;
    }
    canvasShown = true;
    screenGraphics = g;
    saveClip(g);
    restoreClipRect(g, 0, 0, canvasWidth, canvasHeight);
    // While an icon image is set, it is centred on the screen and replaces the whole state screen.
    if (iconImage != null) {

      screenGraphics.drawImage(iconImage, (canvasWidth - iconImage.getWidth()) >> 1,
              (canvasHeight - iconImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);

    } else {

    canvasShown = true;
    g = screenGraphics;
    saveClip(g);
    switch (activeIndex) {

      case 0:
        if (overlayImage != null && phaseCounter != 1) {
          g.setColor(0xffffff);
          g.fillRect(0, 0, canvasWidth, canvasHeight);
          // The spare height is split into three equal gaps. For example, with height 208, a 100
          // px image and a 48 px overlay, sep is 20. The image goes at 20 and the overlay at
          // 20+120 = 140.
          int sep = (canvasHeight - backgroundImage.getHeight() - overlayImage.getHeight()) / 3;
          int gx = (canvasWidth - backgroundImage.getWidth()) >> 1;
          g.drawImage(backgroundImage, gx, sep, 0);
          int gy = sep + backgroundImage.getHeight();
          g.drawImage(overlayImage, (canvasWidth - overlayImage.getWidth()) >> 1, sep + gy, 0);
          break;
        }
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        g.drawImage(backgroundImage, (canvasWidth - backgroundImage.getWidth()) >> 1, (canvasHeight - backgroundImage.getHeight()) >> 1, 0);
        break;

      case 7:
        paintItemList();
        break;

      case 4:
        // Menu info is drawn only for cursor positions 1 to 8.
        if (cursorIndex > 0) {
          if (cursorIndex < 9) {
            drawMenuInfo(g);
          }

        }
        paintDialog();
        break;

      case 2:
        Graphics g1 = g;
        g.setColor(0);
        g1.fillRect(0, 0, canvasWidth, canvasHeight);
        if (backgroundImage != null) {
          g1.drawImage(backgroundImage, canvasWidth / 2, canvasHeight / 2, 3);
        }
        String s = new String(getText(0));
        // The bar is 4/5 of the screen width, widened if the caption is longer.
        int j = (canvasWidth * 4) / 5;
        int nameWidth;
        if ((nameWidth = measureString(0, s)) > j) {
          j = nameWidth;
        }
        int i = (canvasWidth - j) >> 1;
        int h = (canvasHeight * 3) / 4 - ((12 + barColors[0]) >> 1);
        drawString(0, s, i, h);
        h += 2 + barColors[0];
        g1.setColor(0xff8484);
        g1.fillRect(i, h, j, 8);
        g1.setColor(0x84ff84);
        // The itemLimit guard avoids dividing by zero. For example, j=100, 50 rows and a limit of
        // 101 fill 50 px.
        if (itemLimit > 1) {
          int w;
          if ((w = (j * listVisibleRows) / (itemLimit - 1)) > j) {
            w = j;
          }
          g1.fillRect(i, h, w, 8);
        }
        g1.setColor(0);
        g1.drawRect(i, h, j - 1, 8);
        g1.setColor(0xffffff);
        g1.drawRect(i - 1, h - 1, j + 1, 10);
        break;

      case 3:
        Graphics g2 = g;
        drawScene(g2);
        break;

      case 1:
        paintItemList();
        break;

      case 6:
        Graphics g3 = g;
        g.setColor(0);
        g3.fillRect(0, 0, canvasWidth, canvasHeight);
        if (backgroundImage != null) {
          g3.drawImage(backgroundImage, canvasWidth / 2, canvasHeight / 2, 3);
        }
        String s1 = new String(getText(1));
        int j1 = (canvasWidth * 4) / 5;
        int nameWidth1;
        if ((nameWidth1 = measureString(0, s1)) > j1) {
          j1 = nameWidth1;
        }
        int l = (canvasWidth - j1) >> 1;
        int i1 = (canvasHeight * 2) / 3;
        drawString(0, s1, l, i1);
        i1 += barColors[0];
        g3.setColor(0xff8484);
        g3.fillRect(l, i1, j1, 8);
        g3.setColor(0x84ff84);
        // With itemLimit 0 the bar is drawn full.
        if (itemLimit > 0) {
          int w;
          if ((w = (j1 * listVisibleRows) / itemLimit) > j1) {
            w = j1;
          }
          g3.fillRect(l, i1, w, 8);
        } else {
          g3.fillRect(l, i1, j1, 8);
        }
        g3.setColor(0);
        g3.drawRect(l, i1, j1 - 1, 8);
        g3.setColor(0xffffff);
        g3.drawRect(l - 1, i1 - 1, j1 + 1, 10);
        break;

      case 9:
        paintItemList();
        break;

      case 5:
        paintItemList();
        break;

      default:
        break;

    }
    canvasShown = false;
    canvasVisible = false;

    }

    screenGraphics = null;
    canvasShown = false;
  }

  /**
   * Ignored while paint is running, so paint never triggers a nested repaint.
   */
  private static void repaintAndWait() {
    if (canvasShown) {
      return;
    }
    canvasVisible = false;
    instance.repaint();
    instance.serviceRepaints();
    // paint returns at once while canvasVisible is true. Only repaints inside the window this
    // method opens reach the drawing code.
    canvasVisible = true;
  }

  public final void keyPressed(int key) {
    clipped = true;
    keyEvent = key;
    lastKey = key;

    switch (key) {
      case -7:
        keyAction = 11;
        break;
      case -6:
        keyAction = 10;
        break;
      case 35:
        keyAction = 13;
        break;
      case 42:
        keyAction = 12;
        break;
      // Keypad 2, 4, 6, 8 and 5 give the same actions as UP, LEFT, RIGHT, DOWN and FIRE below, so
      // both input paths act alike.
      case 49:
        keyAction = 5;
        break;
      case 50:
        keyAction = 1;
        break;
      case 51:
        keyAction = 6;
        break;
      case 52:
        keyAction = 4;
        break;
      case 53:
        keyAction = 9;
        break;
      case 54:
        keyAction = 2;
        break;
      case 55:
        keyAction = 7;
        break;
      case 56:
        keyAction = 3;
        break;
      case 57:
        keyAction = 8;
        break;
      default:
        // getGameAction may throw for an unmapped code. In that case keyAction keeps its previous
        // value.
        try {
          switch (((Canvas) instance).getGameAction(key)) {
            case Canvas.UP:
              keyAction = 1;
              break;

            case Canvas.LEFT:
              keyAction = 4;
              break;

            case Canvas.RIGHT:
              keyAction = 2;
              break;

            case Canvas.DOWN:
              keyAction = 3;
              break;

            case Canvas.FIRE:
              keyAction = 9;
              break;

            default:
              // 17 marks a key with no game meaning.
              keyAction = 17;
              break;
          }
        } catch (Exception e) {}

        break;
    }
    // keyState latches the last action. keyReleased leaves it set, and only resetKeys clears it.
    keyState = keyAction;
  }

  public final void keyReleased(int i) {
    keyAction = 0;

    // -99999 means no key is held.
    lastKey = -99999;
  }

  private static void resetKeys() {
    keyState = 0;
    keyAction = 0;
    keyEvent = -99999;
    lastKey = -99999;
    clipped = false;
  }
}
