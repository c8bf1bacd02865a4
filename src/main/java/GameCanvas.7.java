import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Main game canvas.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static int mode = 0;
    private static int subMode = 0;
    private static int[] tableValues = null;
    private static int counter = 0;
    private static int timer = 0;
    private static int step = 0;
    private static int selectedIndex = -1;
    private static int pendingIndex = -1;
    private static int lastIndex = -1;
    private static int scale = 100;
    private static byte[][] byteTables;
    private static int limit = 104;
    private static boolean savedFlag = false;
    private static long startTime;
    private static short[][] layerData;
    private static short[] tileData;
    private static short[][] spriteData;
    private static short[][] frameData;
    private static boolean flagged;
    private static int count;
    private static Vector items;
    private static int itemIndex;
    private static byte[] buffer;
    private static int rowCount;
    private static int columnCount;
    private static boolean active;
    private static int trackedX;
    private static int trackedY;
    private static int defaultMessageParam;
    private static long lastRepeatTime;
    private static int menuScroll;
    private static boolean inMenu;
    private static int menuHeight;
    private static int touchTarget;
    private static boolean redrawAll;
    private static int maxVisibleItems;
    private static int menuTop;
    private static boolean optionActive;
    private static boolean optionEnabled;
    private static int[] stats;
    private static int[] startStats;
    private static byte[] progressFlags;
    private static long gameStartTime;
    private static long lastSaveTime;
    private static byte stage;
    private static int level;
    private static long timeSinceSave;
    private static int turn;
    private static long[] slotTimes;
    private static short[] slotCodes;
    private static short[] slotLevels;
    private static boolean[] slotUsed;
    private static long[] slotTotals;
    private static long[] slotMinimums;
    private static long[] slotMaximums;
    private static long[] slotAverages;
    private static int[] slotCounts;
    private static long totalEarned;
    private static long totalSpent;
    private static long totalBought;
    private static long totalSold;
    private static long bestGain;
    private static long worstLoss;
    private static long tradeCount;
    private static long tradeVolume;
    private static int dayCount;
    private static int weekCount;
    private static int monthCount;
    private static boolean bonusReached;
    private static boolean goalReached;
    private static boolean warningShown;
    private static boolean crashOccurred;
    private static int eventCount;
    private static long eventTime;
    private static long eventValue;
    private static long eventStart;
    private static long eventEnd;
    private static long loanAmount;
    private static int difficulty;
    private static int messageIndex;
    private static boolean firstRun;
    private static int bonusLevel;
    private static boolean bonusActive;
    private static int bonusCount;
    private static int[] portfolioIds;
    private static long[][] portfolioHistory;
    private static int[][] portfolioAmounts;
    private static boolean[] portfolioLocked;
    private static byte[] achievementLevels;
    private static boolean[] achievementsUnlocked;
    private static int[] packOffsets;
    private static DataInputStream packStream;
    private static int packPosition;
    private static String packName;
    private static char[] menuTitle;
    private static char[][] itemNames;
    private static short[] itemIds2;
    private static int[] itemParams;
    private static boolean[] itemDisabled;
    private static byte[] itemTypes;
    private static short[] itemValues;
    private static int[] itemRanges;
    private static int[] itemHandler;
    private static int menuParam;
    private static int cursorItem;
    private static int itemCount;
    private static int menuItemTotal;
    private static int menuStyle;
    private static boolean menuDone;
    private static int selectedId;
    private static boolean cancelSelected;
    private static int messageParam;
    private static long messageStartTime;
    private static int skipKey;
    private static int touchedItem;
    private static boolean clearMenuOnExit;
    private static RecordStore recordStore;
    private static GameController midlet;
    private static long frameStartTime;
    private static int frameCarry;
    private static int screenHeight;
    /**
     * Volatile because key state is shared between the input thread and the game loop.
     */
    private static volatile int heldKey;
    private static volatile int pressedKey;

    /**
     * Reads the save in the exact field order it was written, so any change here must match the
     * writer. The slot, progressFlags, achievement and portfolio arrays must already be allocated.
     * Fields read before an exception keep their new values, and the method still returns false.
     */
    private static boolean loadSavedGame() {
        byte[] bs = readSaveData();
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(bs);
            DataInputStream input = new DataInputStream(stream);
            stats = new int[input.readShort()];
            startStats = new int[stats.length];
            for (int i = 0; i < stats.length; i++) {
                stats[i] = input.readInt();
                startStats[i] = stats[i];
            }
            gameStartTime = input.readLong();
            lastSaveTime = input.readLong();
            stage = input.readByte();
            level = input.readInt();
            turn = input.readInt();
            for (int i = 0; i < 10; i++) {
                slotTimes[i] = input.readLong();
                slotCodes[i] = input.readShort();
                slotLevels[i] = input.readShort();
                slotUsed[i] = input.readBoolean();
                slotTotals[i] = input.readLong();
                slotMinimums[i] = input.readLong();
                slotMaximums[i] = input.readLong();
                slotAverages[i] = input.readLong();
                slotCounts[i] = input.readInt();
            }
            savedFlag = input.readBoolean();
            loanAmount = input.readLong();
            totalEarned = input.readLong();
            totalSpent = input.readLong();
            totalBought = input.readLong();
            totalSold = input.readLong();
            bestGain = input.readLong();
            worstLoss = input.readLong();
            tradeCount = input.readLong();
            tradeVolume = input.readLong();
            dayCount = input.readInt();
            weekCount = input.readInt();
            monthCount = input.readInt();
            bonusReached = input.readBoolean();
            goalReached = input.readBoolean();
            warningShown = input.readBoolean();
            crashOccurred = input.readBoolean();
            eventCount = input.readInt();
            eventTime = input.readLong();
            eventValue = input.readLong();
            eventStart = input.readLong();
            eventEnd = input.readLong();
            firstRun = input.readBoolean();
            messageIndex = input.readInt();
            // The byte counter means progressFlags may hold at most 127 entries.
            for (byte b = 0; b < progressFlags.length; b++) {
                progressFlags[b] = input.readByte();
            }
            bonusActive = input.readBoolean();
            bonusCount = input.readInt();
            bonusLevel = input.readInt();
            for (int i = 0; i < 9; i++) {
                achievementsUnlocked[i] = input.readBoolean();
                achievementLevels[i] = input.readByte();
            }
            for (int i = 0; i < 3; i++) {
                portfolioIds[i] = input.readInt();
                portfolioLocked[i] = input.readBoolean();
                int amountCount = input.readInt();
                portfolioAmounts[i] = new int[amountCount];
                for (int j = 0; j < amountCount; j++) {
                    portfolioAmounts[i][j] = input.readInt();
                }
                int historyCount = input.readInt();
                portfolioHistory[i] = new long[historyCount];
                for (int j = 0; j < historyCount; j++) {
                    portfolioHistory[i][j] = input.readLong();
                }
            }
            // The time since the last save is measured at load, against the current game clock.
            timeSinceSave = currentGameTime() - lastSaveTime;
            input.close();
            stream.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Loads the saved game when asked to, otherwise (or when loading fails) starts a fresh one.
     * Returns true only when a saved game was loaded.
     */
    private static boolean initGame(boolean tryLoad) {
        // This is tryLoad && loadSavedGame(): a load is attempted only when asked for. A failed
        // load falls through to a fresh game.
        if (tryLoad && (!tryLoad || loadSavedGame())) {
            updateDerivedState();
            return true;
        }
        // Stats are zeroed only when no load was attempted. After a failed load, stats keep
        // whatever loadSavedGame had already read.
        if (!tryLoad) {
            for (int i = 0; i < stats.length; i++) {
                stats[i] = 0;
                startStats[i] = 0;
            }
        }
        turn = 0;
        gameStartTime = lastSaveTime = currentGameTime();
        // -1 marks a game that has never been saved.
        timeSinceSave = -1L;
        totalEarned = 0L;
        totalSpent = 0L;
        totalBought = 0L;
        totalSold = 0L;
        bestGain = 0L;
        worstLoss = 0L;
        tradeCount = 0L;
        tradeVolume = 0L;
        dayCount = 0;
        weekCount = 0;
        monthCount = 0;
        bonusReached = false;
        goalReached = false;
        warningShown = false;
        crashOccurred = false;
        eventCount = 0;
        eventTime = 0L;
        eventValue = 0L;
        eventStart = 0L;
        eventEnd = 0L;
        firstRun = true;
        messageIndex = 0;
        initPlayer(true, 1, true);
        bonusActive = false;
        bonusCount = 0;
        portfolioIds = new int[3];
        portfolioHistory = new long[3][0];
        portfolioAmounts = new int[3][0];
        portfolioLocked = new boolean[3];
        achievementLevels = new byte[9];
        achievementsUnlocked = new boolean[9];
        // The baseline is taken after initPlayer but before the difficulty adjustments, so
        // startStats never includes them.
        for (int i = 0; i < stats.length; i++) {
            startStats[i] = stats[i];
        }
        for (int i = 0; i < 9; i++) {
            achievementLevels[i] = 0;
        }
        for (int i = 0; i < 3; i++) {
            portfolioLocked[i] = false;
        }
        for (byte b = 0; b < progressFlags.length; b++) {
            progressFlags[b] = 0;
        }
        // Difficulty-dependent starting adjustments
        if (difficulty == 0) {
            stats[9] += 50000;
            stats[3] += 20000;
            stats[6] += 10000;
            stats[2] += 25000;
            stats[7] -= 5000;
            stats[8] -= 10000;
            stats[5] -= 45000;
        }
        if (difficulty == 2) {
            stats[9] -= 50000;
            stats[1] -= 5000;
            stats[2] -= 5000;
            stats[7] += 15000;
            stats[8] += 10000;
            stats[4] += 10000;
        }
        updateDerivedState();
        initWorld();
        return false;
    }

    /**
     * Loads entry {@code index} of a pack file, or the whole resource when the index is negative.
     */
    private static byte[] loadResource(String name, int index) {
        if (index >= 0) {
            return readPackEntry(name, index);
        }
        return readResourceFully(name);
    }

    private static final byte[] readResourceFully(String name) {
        setLoadingState(0);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            InputStream resourceAsStream = midlet.getClass().getResourceAsStream(name);
            int read;
            // A missing resource makes getResourceAsStream return null. That, or any read error,
            // is swallowed, and the bytes read so far are returned, possibly none.
            while ((read = resourceAsStream.read()) != -1) {
                stream.write(read);
            }
            resourceAsStream.close();
        } catch (Exception e) {}
        setLoadingState(-1);
        return stream.toByteArray();
    }

    private static DataInputStream openResourceStream(String name, int index) {
        setLoadingState(0);
        setLoadingState(-1);
        return new DataInputStream(midlet.getClass().getResourceAsStream(name));
    }

    private static Image loadImage(String name, int index, int unusedA, int unusedB) {
        byte[] bs = loadResource(name, index);
        // An empty or null result gives a null image instead of an exception.
        Image image = bs != null && bs.length != 0 ? Image.createImage(bs, 0, bs.length) : null;
        return image;
    }

    /**
     * Opens a pack file and reads its offset table; a null name closes the current pack.
     */
    private static void openPackFile(String name) {
        if (name == null) {
            closePackFile();
            return;
        }
        // Reopening the pack that is already open is a no-op and keeps the current position.
        if (name.equals(packName)) {
            return;
        }
        try {
            if (packStream != null) {
                packStream.close();
            }
            packName = name;
            packStream = new DataInputStream(midlet.getClass().getResourceAsStream(name));
            packStream.skip(3L);
            packPosition = packStream.readInt();
            // The first offset is also the size of the offset table, so it gives the number of
            // offsets. For example, a first offset of 40 gives 10 offsets, which bound 9 entries:
            // entry i spans offsets i to i+1.
            packOffsets = new int[packPosition >> 2];
            packOffsets[0] = packPosition;
            for (int i = 1; i < packOffsets.length; i++) {
                packOffsets[i] = packStream.readInt();
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static void closePackFile() {
        try {
            if (packStream != null) {
                packStream.close();
            }
            packStream = null;
            packOffsets = null;
            packName = null;
            // -1 marks that no pack position is valid, which makes readPackEntry reopen the pack.
            packPosition = -1;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads one entry of a pack file; a pack opened only for this read is closed again
     * and the previously open pack is reopened.
     */
    private static byte[] readPackEntry(String name, int index) {
        setLoadingState(0);
        byte[] bs = null;
        try {
            boolean openedHere = false;
            String previousPack = packName;
            if (packStream == null || packPosition == -1 || !name.equals(previousPack)) {
                openPackFile(name);
                openedHere = true;
            }
            // index must be below packOffsets.length - 1, because the next offset marks where this
            // entry ends.
            int start = packOffsets[index];
            int end = packOffsets[index + 1];
            // The stream only moves forward, so reopen it to read an earlier entry
            if (start < packPosition) {
                // openPackFile returns early when the name matches, so the name is cleared to
                // force a real reopen and rewind.
                packName = null;
                openPackFile(name);
            }
            // The offsets are counted from the end of the 3-byte prefix. After the table is read,
            // the stream sits at the first offset, which is why packPosition starts there and each
            // skip is relative to it.
            packStream.skip(start - packPosition);
            bs = new byte[end - start];
            packStream.readFully(bs);
            packPosition = end;
            // The pack that was open before this call is reopened, so a caller walking another
            // pack keeps its stream. That pack then restarts at its first entry.
            if (openedHere) {
                closePackFile();
                if (previousPack != null) {
                    openPackFile(previousPack);
                }
            }
        } catch (Exception e) {}
        // Entries can be large, so memory is reclaimed right after each read.
        System.gc();
        setLoadingState(-1);
        return bs;
    }

    private static void beginMenu(int menuKind) {
        setLoadingState(3);
        setLoadingState(-1);
        // Every menu gets room for 26 items. All types start at 0 and no item starts disabled.
        itemNames = new char[26][];
        itemIds2 = new short[26];
        itemParams = new int[26];
        itemTypes = new byte[26];
        itemValues = new short[26];
        itemRanges = new int[26];
        itemHandler = new int[26];
        menuParam = -1;
        itemDisabled = new boolean[26];
        cursorItem = -1;
        itemCount = 0;
        menuStyle = 0;
        if (0 == 1) {
            menuStyle = 0;
        }
        clearMenuOnExit = true;
    }

    /**
     * The type stays 0 from the zeroed array, which makes this a plain selectable item. There is
     * room for at most 26 items per menu.
     */
    private static void addMenuItem(int id, char[] text, int param, boolean selected) {
        itemIds2[itemCount] = (short) id;
        // The param is cut to 16 bits. For example, 70000 is stored as 4464.
        itemParams[itemCount] = (short) param;
        itemHandler[itemCount] = -1;
        itemNames[itemCount] = text;
        if (selected) {
            cursorItem = itemCount;
        }
        itemCount++;
    }

    private static void addMenuItemWithValue(int id, char[] text, int param, int value, boolean selected) {
        itemIds2[itemCount] = (short) id;
        itemParams[itemCount] = (short) param;
        itemHandler[itemCount] = -1;
        itemNames[itemCount] = text;
        // Type 4 items are chosen with select like type 0 items.
        itemTypes[itemCount] = 4;
        itemValues[itemCount] = (short) value;
        if (selected) {
            cursorItem = itemCount;
        }
        itemCount++;
    }

    /**
     * Runs the menu built with beginMenu/addMenuItem until an item is chosen and returns its id.
     * {@code cancelId} is the id of the item chosen by the cancel keys.
     */
    private static int runMenu(int cancelId) {
        cancelSelected = false;
        resetScreen();
        menuScroll = 0;
        int shownItems = itemCount;
        if (menuTitle == null) {
            menuHeight = 14;
        } else {
            menuHeight = 0;
        }
        if (shownItems > maxVisibleItems) {
            menuHeight = 14;
            shownItems = maxVisibleItems;
        }
        // Each visible item is 16 pixels tall. A 14-pixel header is added when there is no title
        // or when the list scrolls. For example, 5 items with no title give 14 + 80 = 94.
        menuHeight += shownItems << 4;
        // The shift binds after the subtraction, so this is (screenHeight - menuHeight) / 2.
        menuTop = screenHeight - menuHeight >> 1;
        redrawAll = true;
        int cancelIndex = -1;
        // The loop walks backwards, so the lowest index carrying cancelId wins.
        for (int i = itemCount - 1; i >= 0; i--) {
            if (itemIds2[i] == cancelId) {
                cancelIndex = i;
            }
        }
        // An empty menu returns -1 without entering the loop.
        if (itemCount <= 0) {
            return -1;
        }
        menuItemTotal = itemCount;
        // With no preselected item, the cursor starts on the first enabled item, or on item 0 if
        // all are disabled.
        if (cursorItem < 0) {
            for (int i = 0; i < itemCount; i++) {
                if (!itemDisabled[i]) {
                    cursorItem = i;
                    break;
                }
            }
            if (cursorItem < 0) {
                cursorItem = 0;
            }
        }
        menuDone = false;
        selectedId = -1;
        clearKeys();
        touchedItem = -1;
        inMenu = true;
        int frameTime = 50;
        while (!menuDone) {
            frameStartTime = System.currentTimeMillis();
            boolean clearInput = true;
            int savedHeldKey = heldKey;
            int savedPressedKey = pressedKey;
            // When menuStyle is 0 and touchTarget is -1, key 11 is discarded, so only key 14
            // cancels.
            if ((pressedKey != 0 || heldKey != 0) && 11 == pressedKey && menuStyle == 0 && touchTarget == -1) {
                pressedKey = 0;
            }
            switch (pressedKey) {
                case 1:
                    if (menuStyle != 3 && --cursorItem < 0) {
                        cursorItem = itemCount - 1;
                    }
                    break;
                case 2:
                case 4:
                    // Adjustable items: change the value with auto-repeat while the key is held
                    if (menuStyle != 3 && (itemTypes[cursorItem] == 2 || itemTypes[cursorItem] == 3) && !itemDisabled[cursorItem]) {
                        // A key that is pressed but not held is dropped here, so values change
                        // only while the key stays down.
                        if (heldKey != pressedKey) {
                            pressedKey = 0;
                        }
                        int value = itemValues[cursorItem];
                        // The range is packed as the maximum in the high 16 bits and the signed
                        // minimum in the low 16 bits. For example, 0x00640000 gives a maximum of
                        // 100 and a minimum of 0.
                        int maximum = itemRanges[cursorItem] >> 16;
                        short minimum = (short) itemRanges[cursorItem];
                        short id = itemIds2[cursorItem];
                        int change = 0;
                        int repeatDelay = 300;
                        int stepSize = 1;
                        // Item id 1 steps by 10 every 50 ms. Every other item steps by 1 every 300
                        // ms.
                        switch (id) {
                            case 1:
                                repeatDelay = 50;
                                stepSize = 10;
                                break;
                            default:
                                break;
                        }
                        if (System.currentTimeMillis() - lastRepeatTime > repeatDelay && (itemTypes[cursorItem] == 2 || itemTypes[cursorItem] == 3)) {
                            lastRepeatTime = System.currentTimeMillis();
                            change = stepSize;
                        }
                        int delta = change;
                        // The value moves only if it is not already at the bound, and it is then
                        // clamped. For example, a value of 5 with a step of 10 and a minimum of 0
                        // ends at 0.
                        if (pressedKey == 4 && value > minimum && (value -= delta) < minimum) {
                            value = minimum;
                        }
                        if (pressedKey == 2 && value < maximum && (value += delta) > maximum) {
                            value = maximum;
                        }
                        itemValues[cursorItem] = (short) value;
                        // The keys are restored after this frame instead of cleared, so holding
                        // the key keeps repeating.
                        clearInput = false;
                    }
                    break;
                case 3:
                    if (menuStyle != 3 && ++cursorItem >= itemCount) {
                        cursorItem = 0;
                    }
                    break;
                case 9:
                case 10:
                    {
                        byte type = itemTypes[cursorItem];
                        // Items of type 2 and 3 are adjusted with left/right only and cannot be
                        // chosen with select.
                        if (type != 2 && type != 3) {
                            // In style 3, select always chooses item 0, whatever the cursor is on.
                            if (menuStyle == 3) {
                                if (!itemDisabled[0]) {
                                    selectedId = itemIds2[0];
                                    menuDone = true;
                                }
                            } else {
                                switch (itemTypes[cursorItem]) {
                                    case 0:
                                    case 2:
                                    case 3:
                                    case 4:
                                        if (!itemDisabled[cursorItem]) {
                                            selectedId = itemIds2[cursorItem];
                                            menuDone = true;
                                        }
                                        break;
                                    case 1:
                                        // On/off item: toggle and apply the bound option
                                        if (!itemDisabled[cursorItem]) {
                                            // This flips between 0 and 1.
                                            itemValues[cursorItem] = (short) (1 - itemValues[cursorItem]);
                                            if (itemHandler[cursorItem] >= 0) {
                                                int handler = itemHandler[cursorItem];
                                                boolean enabled = itemValues[cursorItem] == 1;
                                                switch (handler) {
                                                    case 0:
                                                        redrawAll = true;
                                                        optionEnabled = enabled;
                                                        optionActive = enabled;
                                                        if (enabled) {
                                                            // Turning the option on resets the tracked position
                                                            // and scrolls the view to row and column 0. Turning
                                                            // it off refreshes the view instead.
                                                            trackedY = -1;
                                                            trackedX = -1;
                                                            setViewRow(0);
                                                            setViewColumn(0);
                                                            break;
                                                        }
                                                        refreshView(true);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (menuDone) {}
                        }
                        break;
                    }
                case 11:
                case 14:
                    if (cancelIndex >= 0) {
                        selectedId = itemIds2[cancelIndex];
                        menuDone = true;
                        cursorItem = cancelIndex;
                        menuDone = true;
                    }
                    break;
                default:
                    break;
            }
            if (clearInput) {
                clearKeys();
            } else {
                heldKey = savedHeldKey;
                pressedKey = savedPressedKey;
            }
            // Keep on/off items in sync with the options they are bound to
            for (int i = 0; i < itemCount; i++) {
                if (itemHandler[i] >= 0) {
                    if (itemTypes[i] == 1) {
                        boolean optionValue;
                        switch (itemHandler[i]) {
                            case 0:
                                optionValue = optionEnabled;
                                break;
                            default:
                                optionValue = false;
                                break;
                        }
                        itemValues[i] = (short) (optionValue ? 1 : 0);
                    } else {
                        itemValues[i] = 0;
                    }
                }
            }
            if (!menuDone && menuTitle != null) {
                renderFrame(frameTime, 0);
            }
            repaintAndWait();
            frameTime = waitFrame();
        }
        inMenu = true;
        itemNames = null;
        itemParams = null;
        itemTypes = null;
        itemRanges = null;
        itemHandler = null;
        setMessage(null, -1, -1);
        itemDisabled = null;
        // This must run before itemIds2 is cleared below.
        if (cancelIndex >= 0) {
            cancelSelected = selectedId == itemIds2[cancelIndex];
        }
        // When a caller sets clearMenuOnExit to false after beginMenu, itemIds2, itemValues and
        // itemCount survive, so adjusted values can be read after the menu closes.
        if (clearMenuOnExit) {
            itemIds2 = null;
            itemValues = null;
            itemCount = 0;
        }
        frameStartTime = System.currentTimeMillis();
        inMenu = false;
        return selectedId;
    }

    private static void showMessage(char[] text, int param, int unused) {
        setMessage(text, 2, unused);
        messageParam = param;
        if (param == -1) {
            messageParam = defaultMessageParam;
        }
        // A skip key survives clearKeys, so holding it keeps dismissing the messages that follow.
        boolean keepKey = pressedKey == skipKey;
        clearKeys();
        if (keepKey) {
            pressedKey = skipKey;
        }
        touchedItem = -1;
        messageStartTime = System.currentTimeMillis();
        menuDone = false;
        cancelSelected = false;
        // Loops until menuDone becomes true; this method itself only sets it false.
        while (!menuDone) {
            frameStartTime = System.currentTimeMillis();
            renderFrame(param, 2);
            repaintAndWait();
            waitFrame();
        }
        touchedItem = -1;
        setMessage(null, -1, -1);
        frameStartTime = System.currentTimeMillis();
        boolean keepKeyAfter = pressedKey == skipKey;
        clearKeys();
        if (keepKeyAfter) {
            pressedKey = skipKey;
        }
    }

    /**
     * Sleeps for the rest of the 50 ms frame, carrying over any overrun, and returns the frame time.
     */
    private static int waitFrame() {
        long beforeSleep = System.currentTimeMillis();
        int sleepTime;
        // Sleeps for what is left of the 50 ms frame, plus the carry. For example, if the frame
        // started at 0, the time is now 30 and the carry is 0, the sleep is 20 ms.
        if ((sleepTime = (int) (50L - beforeSleep + frameStartTime + frameCarry)) > 0) {
            sleepMillis(sleepTime);
        } else {
            sleepMillis(1);
        }
        long afterSleep = System.currentTimeMillis();
        int elapsed = (int) (afterSleep - frameStartTime);
        // The carry is what was asked minus what was actually slept. Oversleeping by 5 ms makes
        // the next frame 5 ms shorter, and a frame that overran keeps pushing the carry negative.
        // Only the positive side is capped, at 1000.
        if ((frameCarry = (int) (sleepTime - (afterSleep - beforeSleep))) > 1000) {
            frameCarry = 1000;
        }
        return updateFrameTime(elapsed);
    }

    /**
     * Closes the store as many times as it was opened.
     */
    private static void closeRecordStore(RecordStore store) {
        if (store == null) {
            return;
        }
        boolean closed = false;
        while (!closed) {
            try {
                store.closeRecordStore();
            } catch (RecordStoreNotOpenException e) {
                closed = true;
            } catch (Exception e) {}
        }
    }

    private static byte[] readLastRecord(String name) {
        try {
            // A missing store is not created, and the call returns null. Each successful call adds
            // one more open to recordStore.
            recordStore = RecordStore.openRecordStore(name, false);
            // The last record is taken to have the id one below the next id. If that record is
            // missing, getRecord throws and null is returned.
            return recordStore.getRecord(recordStore.getNextRecordID() - 1);
        } catch (Exception e) {
            return null;
        }
    }

    private static DataInputStream openRecordStream(String name) {
        byte[] bs;
        // A null stream means the store or its last record could not be read.
        if ((bs = readLastRecord(name)) == null) {
            return null;
        }
        return new DataInputStream(new ByteArrayInputStream(bs));
    }
}
