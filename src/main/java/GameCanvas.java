import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * This is a full-screen canvas that runs its own loop as a Runnable. All of its state is static,
 * so every instance shares it.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static int screenOffsetX = 0;
    private static int screenOffsetY = 0;
    private static int[] fontLineHeights = null;
    private static int timeTextWidth = 0;
    private static int threeDigitWidth = 0;
    private static int twoDigitWidth = 0;
    private static int digitWidth = 0;
    private static int previousState = -1;
    private static int currentState = -1;
    private static int nextState = 0;
    private static int dialogResult = -1;
    private static int selectedItem = -1;
    private static boolean paused;
    private static Image backgroundImage = null;
    private static Image overlayImage = null;
    private static int loadedImageId = -1;
    private static boolean soundEnabled = true;
    private static long lastFrameTime;
    private static int frameDelay = 20;
    private static int volume = 100;
    private static boolean resourcesLoaded = false;
    private static DataInputStream resourceStream;
    private static int resourceOffset;
    private static byte[][] imageData;
    private static Image[] images;
    private static int boardWidth = 88;
    private static int boardHeight = 104;
    private static boolean keyPressed = false;
    private static boolean keyReleased = false;
    private static int lastKeyCode = -1;
    private static long keyPressTime = 0L;
    private static short viewX;
    private static short viewY;
    private static short viewWidth;
    private static short viewHeight;
    private static long gameStartTime;
    private static short[][] levelTiles;
    private static short[] levelHeader;
    private static short[][] levelObjects;
    private static short[][] levelLinks;
    private static int[] menuTextIds = {-1, 240, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253};
    private static int[] optionTextIds = {254, 255, 256};
    private static int[] menuImageIds = {15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27};
    private static boolean inConfirmDialog;
    private static Image bufferImage;
    private static int menuSelection;
    private static int menuScroll;
    private static int menuItemCount;
    private static Vector menuItems;
    private static int menuTop;
    private static int touchX;
    private static int touchY;
    private static byte[] menuFlags;
    private static short menuId;
    private static int highlightedItem;
    private static int scrollTarget;
    private static int dialogType;
    private static boolean dialogVisible;
    private static int queuedState;
    private static int pendingEvent;
    private static int[] paletteColors;
    private static final byte[] emptyData;
    private static int scale;
    private static int[] paletteBuffer;
    private static int paletteSize;
    private static char[] textBuffer;
    private static int leftSoftKeyTextId;
    private static int rightSoftKeyTextId;
    private static long lastTickTime;
    private static int animationSpeed;
    private static int animationFrame;
    private static int animationTimer;
    private static boolean vibrationEnabled;
    private static int animationStep;
    private static boolean lightsOn;
    private static boolean musicEnabled;
    private static boolean redrawBackground;
    private static boolean redrawMenu;
    private static boolean redrawStatus;
    private static int statusX;
    private static int statusY;
    private static int statusWidth;
    private static int statusHeight;
    private static int hudX;
    private static int hudY;
    private static boolean hudVisible;
    private static boolean firstRun;
    private static int scoreIndex;
    private static int rankIndex;
    private static int score;
    private static int bestScore;
    private static int bonus;
    private static int dragStartX;
    private static int dragStartY;
    private static boolean repaintAll;
    private static int[] buttonColors;
    private static int[] buttonHighlightColors;
    private static int[] buttonShadowColors;
    private static int[] themeColors;
    private static int textOffsetY;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    private static int scrollDelay;
    private static boolean connected;
    private static boolean online;
    private static int progress;
    private static byte[] downloadBuffer;
    private static String[] appPropertyKeys;
    private static long serverTime;
    private static long serverTimeOffset;
    private static boolean timeSynced;
    private static int[] cellValues;
    private static int[] cellColors;
    private static int[] cellFlags;
    private static boolean[] cellLocked;
    private static short[] pieceIds;
    private static int[] pieceX;
    private static int[] pieceY;
    private static short[] pieceTypes;
    private static short[] pieceRotations;
    private static short[] pieceStates;
    private static byte[] pieceOwners;
    private static short pieceCount;
    private static byte[] itemTypes;
    private static short[] itemValues;
    private static short[][][] routeTables;
    private static short[][] routeSteps;
    private static short[][][] routeCosts;
    private static short[][][] routeLinks;
    private static Random random;
    private static int randomSeed;
    private static short[] unitX;
    private static short[] unitY;
    private static short[] unitTargetX;
    private static short[] unitTargetY;
    private static byte[] unitTypes;
    private static byte[][] unitPaths;
    private static byte[] unitStates;
    private static short[] unitHealth;
    private static short[][] unitStats;
    private static byte[][] tileTypes;
    private static byte[][] tileOwners;
    private static byte[][] tileFlags;
    private static boolean[][] tileVisible;
    private static byte[][][] layerTiles;
    private static byte[][][] layerOwners;
    private static byte[][][] layerFlags;
    private static short[] questIds;
    private static boolean[] questDone;
    private static int questCount;
    private static short[] rewardIds;
    private static byte[] rewardTypes;
    private static byte[] rewardAmounts;
    private static byte[] rewardLevels;
    private static boolean[] rewardClaimed;
    private static byte[][] messageData;
    private static byte[][] messageArgs;
    private static byte[][] messageFlags;
    private static short messageCount;
    private static long[] timestamps;
    private static byte[] timestampTypes;
    private static int timestampCount;
    private static long appStartTime;
    private static long pauseStartTime;
    private static long lastSaveTime;
    private static byte saveSlot;
    private static int saveVersion;
    private static long saveTime;
    private static int timerCount;
    private static long[] timerStarts;
    private static short[] timerIds;
    private static short[] timerTypes;
    private static boolean[] timerActive;
    private static byte eventCount;
    private static long[] eventStarts;
    private static long[] eventEnds;
    private static long[] eventDurations;
    private static long[] eventRemaining;
    private static int[] eventValues;
    private static byte eventType;
    private static boolean eventsChanged;
    private static int eventIndex;
    private static boolean[] featureUnlocked;
    private static long totalPlayTime;
    private static long sessionTime;
    private static long coins;
    private static long gems;
    private static long experience;
    private static long coinsEarned;
    private static long gemsEarned;
    private static long experienceEarned;
    private static int level;
    private static int levelProgress;
    private static int levelTarget;
    private static boolean levelUp;
    private static boolean bonusActive;
    private static boolean tutorialActive;
    private static boolean tutorialDone;
    private static int tutorialStep;
    private static long lastCollectTime;
    private static long nextCollectTime;
    private static long lastBonusTime;
    private static long nextBonusTime;
    private static int bonusStreak;
    private static boolean bonusReady;
    private static long dailyResetTime;
    private static int speed;
    private static int speedTimer;
    private static boolean autoSave;
    private static int saveInterval;
    private static boolean saveRequested;
    private static int slotCount;
    private static int[] slotTypes;
    private static long[][] slotTimes;
    private static int[][] slotValues;
    private static boolean[] slotEnabled;
    private static byte[] achievementLevels;
    private static boolean[] achievementShown;
    private static int[] achievementProgress;
    private static DataInputStream textStream;
    private static int textOffset;
    private static String playerName;
    private static char[] nameChars;
    private static char[][] textLines;
    private static short[] textIndex;
    private static int[] textOffsets;
    private static boolean[] textLoaded;
    private static byte[] textFlags;
    private static short[] textLengths;
    private static int[] lineStarts;
    private static int[] lineWidths;
    private static int lineCount;
    private static int pageLine;
    private static int pageLines;
    private static int textScroll;
    private static int textWidth;
    private static boolean textWrapped;
    private static int loadedTextId;
    private static boolean recordStoreOpen;
    private static int recordId;
    private static long recordTime;
    private static int recordVersion;
    private static int recordSize;
    private static boolean recordDirty;
    private static ByteArrayOutputStream recordBuffer;
    private static RecordStore recordStore;
    private static boolean soundPlaying;
    private static Sound sound;
    private static char[][] numberStrings;
    private static char[][] formattedStrings;
    private static StringBuffer stringBuffer;
    private static int soundId;
    private static int soundPriority;
    private static int soundLoops;
    private static int soundDuration;
    private static int soundQueue;
    private static Random[] randoms;
    private static int[] repeatDelays;
    private static int keyRepeatDelay;
    private static int keyRepeatInterval;
    private static char[] dashChars;
    private static Image[] fontImages;
    private static String[] fontChars;
    private static int[][] fontGlyphPositions;
    private static int[][] fontGlyphSizes;
    private static short[] fontLineSpacing;
    private static short[] fontSpacing;
    private static boolean[] fontSingleCharGlyphs;
    private static int[] fontColors;
    private static GameCanvas instance;
    private static GameMidlet midlet;
    private static Display display;
    private static volatile Thread gameThread;
    private static volatile int threadState;
    private static int pendingKey;
    private static boolean initialized;
    private static volatile int frameCounter;
    private static volatile long frameStartTime;
    private static volatile long frameEndTime;
    private static int fps;
    private static long fpsTime;
    private static int sleepTime;
    private static long lastPaintTime;
    private static long paintDuration;
    private static volatile boolean visible;
    private static volatile boolean suspended;
    private static Graphics graphics;
    private static int graphicsWidth;
    private static int graphicsHeight;
    private static Image offscreenImage;
    private static boolean doubleBuffered;
    private static volatile int pressedX;
    private static volatile int pressedFrame;
    private static volatile int draggedX;
    private static volatile int draggedFrame;
    private static volatile boolean pointerHeld;
    private static int bufferSize;

    static {
        int[] textIds = {262, 266, 261, 267, 264, 263, 269, 268, 265};
        int[] imageIds = {32, 36, 31, 37, 34, 33, 39, 38, 35};
        int[] extraTextIds = {271, 272, 273, 274};
        inConfirmDialog = false;
        menuSelection = -1;
        menuItems = new Vector<>();
        touchX = -5999;
        touchY = -5999;
        menuId = -1;
        highlightedItem = -1;
        scrollTarget = -1;
        dialogType = -1;
        dialogVisible = false;
        int[] allowedIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 19, 20, 21, 51, 53, 54, 61, 62, 56, 57, 58,
                59};
        queuedState = -1;
        pendingEvent = -1;
        paletteColors = new int[]{-2147466752};
        emptyData = new byte[]{0};
        scale = 2;
        char[] paletteChunk = {'P', 'L', 'T', 'E'};
        leftSoftKeyTextId = 28;
        rightSoftKeyTextId = 29;
        animationSpeed = 2;
        animationFrame = 0;
        animationTimer = 0;
        vibrationEnabled = false;
        lightsOn = false;
        musicEnabled = true;
        redrawBackground = true;
        redrawMenu = false;
        redrawStatus = false;
        hudVisible = false;
        firstRun = true;
        scoreIndex = -1;
        rankIndex = -1;
        dragStartX = -1;
        dragStartY = -1;
        repaintAll = true;
        buttonColors = new int[]{6124694, 6783860, 11301777};
        buttonHighlightColors = new int[]{10799060, 10799060, 14137053};
        int[] warmColors = {16762836, 16762836, 16758493};
        int[] mixedColors = {11851748, 16762836, 16758493};
        buttonShadowColors = new int[]{7829367, 7829367, 7829367};
        int[] levelColors = {0, 6750512, 11731540, 7364499, 9348024, 9551593, 11141113};
        int[] stepColors = {0, 0, 6750512, 6750512, 7364499, 7364499, 9348024};
        themeColors = new int[]{6198455, 8959231, 30531, 43845, 11599989, 15990784};
        textOffsetY = 0;
        scrollX = 0;
        scrollY = 0;
        scrollSpeedX = 0;
        scrollSpeedY = 0;
        scrollDelay = 0;
        connected = false;
        online = false;
        progress = 100;
        downloadBuffer = null;
        appPropertyKeys = new String[]{"MIDlet-Version"};
        serverTime = -1L;
        timeSynced = false;
        // seconds per year, month, week, day, hour, minute and second
        int[] secondsPerUnit = {31536000, 2628000, 604800, 86400, 3600, 60, 1};
        cellValues = null;
        cellColors = null;
        cellFlags = null;
        cellLocked = null;
        pieceIds = null;
        pieceX = null;
        pieceY = null;
        pieceTypes = null;
        pieceRotations = null;
        pieceStates = null;
        pieceOwners = null;
        itemTypes = null;
        itemValues = null;
        routeTables = null;
        routeSteps = null;
        routeCosts = null;
        routeLinks = null;
        random = new Random();
        randomSeed = 0;
        unitX = null;
        unitY = null;
        unitTargetX = null;
        unitTargetY = null;
        unitTypes = null;
        unitPaths = null;
        unitStates = null;
        unitHealth = null;
        unitStats = null;
        tileTypes = null;
        tileOwners = null;
        tileFlags = null;
        tileVisible = null;
        layerTiles = null;
        layerOwners = null;
        layerFlags = null;
        questIds = null;
        questDone = null;
        questCount = 0;
        rewardIds = null;
        rewardTypes = null;
        rewardAmounts = null;
        rewardLevels = null;
        rewardClaimed = null;
        messageData = null;
        messageArgs = null;
        messageFlags = null;
        messageCount = 0;
        timestamps = null;
        timestampTypes = null;
        timestampCount = 0;
        appStartTime = System.currentTimeMillis();
        lastSaveTime = -1L;
        saveSlot = 0;
        saveVersion = 0;
        timerCount = 0;
        // The timer and event tables have a fixed capacity of 10 entries each.
        timerStarts = new long[10];
        timerIds = new short[10];
        timerTypes = new short[10];
        timerActive = new boolean[10];
        eventCount = 0;
        eventStarts = new long[10];
        eventEnds = new long[10];
        eventDurations = new long[10];
        eventRemaining = new long[10];
        eventValues = new int[10];
        eventsChanged = false;
        eventIndex = 0;
        featureUnlocked = null;
        totalPlayTime = 0L;
        sessionTime = 0L;
        coins = 0L;
        gems = 0L;
        experience = 0L;
        coinsEarned = 0L;
        gemsEarned = 0L;
        experienceEarned = 0L;
        level = 0;
        levelProgress = 0;
        levelTarget = 0;
        levelUp = false;
        bonusActive = false;
        tutorialActive = false;
        tutorialDone = false;
        bonusStreak = 0;
        bonusReady = false;
        speed = 1;
        speedTimer = 0;
        autoSave = true;
        saveRequested = false;
        slotCount = 0;
        // Slot tables hold 3 slots. Each slot's times and values start as empty arrays.
        slotTypes = new int[3];
        slotTimes = new long[3][0];
        slotValues = new int[3][0];
        slotEnabled = new boolean[3];
        // Achievement tables hold 9 entries.
        achievementLevels = new byte[9];
        achievementShown = new boolean[9];
        textOffset = -1;
        textWrapped = false;
        loadedTextId = -1;
        recordStoreOpen = false;
        recordVersion = -999;
        soundPlaying = false;
        numberStrings = new char[10][];
        stringBuffer = new StringBuffer();
        soundQueue = 0;
        randoms = new Random[]{new Random()};
        repeatDelays = new int[]{750, 500, 250};
        // The initial repeat delay is three times the repeat interval: 3 * 500 = 1500.
        keyRepeatDelay = 3 * repeatDelays[1];
        keyRepeatInterval = repeatDelays[1];
        dashChars = new char[]{'-'};
        pendingKey = -1;
        initialized = false;
        frameCounter = 0;
        frameStartTime = 0L;
        frameEndTime = 0L;
        visible = true;
        suspended = false;
        doubleBuffered = false;
        // This starting value is far outside any screen coordinate, so no pointer position matches
        // it until a real press is recorded.
        pressedX = -99999;
        pressedFrame = 0;
        draggedX = -99999;
        draggedFrame = 0;
        pointerHeld = false;
        bufferSize = 1024;
    }

    /**
     * Font tables are sized for two fonts, but only index 0 is filled here. Its data resource
     * holds a short glyph count, a flag byte, a short spacing and a short line spacing. Then each
     * glyph has one or two chars, an int position and an int size.
     */
    private static void loadFont() {
        int fontCount = 2;
        fontImages = new Image[2];
        fontChars = new String[2];
        fontGlyphPositions = new int[2][];
        fontSpacing = new short[2];
        fontSingleCharGlyphs = new boolean[2];
        fontGlyphSizes = new int[2][];
        fontLineSpacing = new short[2];
        fontColors = new int[2];
        Image image = loadImage("/font.bin", 0, 0, 0);
        byte[] data = loadResource("/font.bin", 1);
        Image fontImage = image;
        int fontIndex = 0;
        fontImages[0] = fontImage;
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        try {
            short glyphCount = stream.readShort();
            byte flags = stream.readByte();
            fontSingleCharGlyphs[0] = (flags & 1) == 1;
            fontSpacing[0] = stream.readShort();
            fontLineSpacing[0] = stream.readShort();
            int[] sizes = fontGlyphSizes[0] = new int[glyphCount];
            // each glyph maps one char, or two chars when the flag bit is clear
            int charShift = fontSingleCharGlyphs[0] ? 0 : 1;
            // In two-char mode glyph g owns chars[2g] and chars[2g + 1]. For example, 96 glyphs
            // give a 192-char string. fontChars[0] therefore has one or two chars per entry of
            // fontGlyphPositions[0].
            char[] chars = new char[glyphCount << charShift];
            int[] positions = fontGlyphPositions[0] = new int[glyphCount];
            for (int glyph = 0; glyph < glyphCount; glyph++) {
                chars[glyph << charShift] = stream.readChar();
                if (charShift > 0) {
                    chars[(glyph << charShift) + 1] = stream.readChar();
                }
                positions[glyph] = stream.readInt();
                sizes[glyph] = stream.readInt();
            }
            fontChars[0] = String.valueOf(chars);
            stream.close();
        } catch (Exception e1) {}
        fontColors[0] = 0;
        // Line heights are sized for both fonts, but only font 0 is computed here.
        int[] heights = fontLineHeights = new int[2];
        int fontHeight = getFontHeight(0);
        int index = 0;
        // The mask reads the line spacing as an unsigned byte from 0 to 255. Any high byte of the
        // stored short is ignored.
        heights[0] = fontHeight + (fontLineSpacing[0] & 0xff);
        // Subtraction binds tighter than the shift, so this is (15 - lineHeight) >> 1, which
        // centres a line in a 15-pixel row. A height of 11 gives 2. A height of 16 gives -1,
        // because the arithmetic shift rounds toward negative infinity.
        textOffsetY = 15 - fontLineHeights[0] >> 1;
        // These are widths of fixed sample strings in font 0. They are measured only after the
        // glyph tables and line height above are set.
        timeTextWidth = getStringWidth(0, "0 00:00");
        threeDigitWidth = getStringWidth(0, "000");
        twoDigitWidth = getStringWidth(0, "00");
        digitWidth = getStringWidth(0, "0");
    }

    private static void handleCommand(int command) {
        switch (command) {
            // Command 0 returns without any repaint. Unknown commands are ignored.
            case 0:
                return;
            // A stop only happens in state 3, but every command 3 forces a repaint.
            case 3:
                if (currentState == 3) {
                    stopGame();
                }
                requestRepaint(true);
                break;
            default:
                break;
        }
    }

    private static void togglePause(boolean pause) {
        // The saved state is written only when not already in state 9. This way previousState
        // keeps the state from before the pause.
        if (pause && currentState != 9) {
            previousState = currentState;
            currentState = 9;
            requestRepaint(true);
            return;
        }
        // When a confirmation dialog is already open, a re-entrant call only marks the screen for
        // repaint. This keeps a second dialog from stacking on the first.
        if (!inConfirmDialog) {
            // Resuming into state 3 asks for confirmation first. The flag is raised before the
            // dialog opens so that calls made while it is waiting take the branch below.
            if (previousState == 3 && !inConfirmDialog) {
                inConfirmDialog = true;
                repaintAll = true;
                resetDialog(0);
                setDialogTitle(getText(237), 1, 0);
                setDialogButton(0, getText(238), 17, true);
                setDialogButton(1, getText(239), 16, false);
                showDialog(64, -1);
                int choice;
                // Only choice 1 sets dialogResult. Any other answer leaves dialogResult as it was,
                // and the state is restored either way.
                switch (choice = waitDialogResult(-1)) {
                    case 1:
                        {
                            int confirmed = 1;
                            dialogResult = 1;
                            break;
                        }
                    default:
                        break;
                }
                // The flag must be cleared before the state is restored. Otherwise later resume
                // calls would only repaint.
                inConfirmDialog = false;
            }
            currentState = previousState;
            // This is reset so the next pause records a fresh previous state.
            previousState = -1;
            repaintAll = true;
            redrawBackground = true;
            resumeGame();
            int event;
            // The queued event is delivered only when online or connected. Otherwise it stays
            // queued for a later resume.
            if ((event = pendingEvent) != -1 && (online || connected)) {
                // The slot is cleared before the handler runs, so an event queued again inside
                // handleEvent is kept.
                pendingEvent = -1;
                handleEvent(event);
            }
            // The full-redraw flags are raised again after the event is handled. This way the
            // first frame after resuming redraws everything.
            repaintAll = true;
            redrawBackground = true;
            return;
        }
        repaintAll = true;
    }

    /**
     * The width and height arguments are ignored. The box is always 10 by 10 pixels at (x, y),
     * with a 4 by 4 inner square 3 pixels in.
     */
    private static void drawBevelBox(int x, int y, int unusedWidth, int unusedHeight) {
        // Both fills use whatever colour the caller has set.
        graphics.fillRect(x, y, 10, 10);
        graphics.fillRect(x + 3, y + 3, 4, 4);
        int height = 9;
        int width = 9;
        int top = y;
        int left = x;
        // light top and left edges, dark bottom and right edges
        graphics.setColor(16777215);
        graphics.drawLine(left, top, left + width, top);
        graphics.drawLine(left, top, left, top + height);
        // The method leaves the colour at 0. Callers must set their own colour again before
        // drawing more.
        graphics.setColor(0);
        graphics.drawLine(left + width, top, left + width, top + height);
        graphics.drawLine(left, top + height, left + width, top + height);
    }
}
