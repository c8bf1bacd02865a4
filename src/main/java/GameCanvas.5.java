import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * All game state lives in static fields shared by every instance.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static int gameState = 0;
    private static int nextState = 0;
    private static int stateTimer = 0;
    private static int selectedIndex = -1;
    private static Image backBuffer = null;
    private static boolean firstRun = true;
    private static byte[][] resourceData;
    private static Image[] images;
    private static int viewHeight = 104;
    private static boolean gameOver = false;
    private static int lastKey = -1;
    private static short currentId;
    private static int currentScene;
    private static boolean sessionEnded;
    private static int[] stats;
    private static int[] savedStats;
    private static int[] defaultRegisters;
    private static boolean[] enemyAlive;
    private static short[] rangeIds;
    private static int[] rangeMins;
    private static int[] rangeMaxs;
    private static short[] slotIds;
    private static short[] itemY;
    private static short[] itemType;
    private static byte[] flags;
    private static short lastScene;
    private static byte[] kindCodes;
    private static short[] subCounts;
    private static short[][][] frameX;
    private static short[][] frameDelays;
    private static short[][][] animFrames;
    private static short[][][] animTable;
    private static Random random;
    private static int groupCount;
    private static short[] groupImageIds;
    private static short[] groupNameIds;
    private static short[] groupInfoIds;
    private static short[] groupCategories;
    private static byte[] groupConditionCounts;
    private static byte[][] groupConditions;
    private static byte[] optionCounts;
    private static short[] groupTimerSlots;
    private static short[][] optionTimerSlots;
    private static byte[][] optionCommandCounts;
    private static byte[][] optionAltCommandCounts;
    private static byte[][] optionConditionCounts;
    private static boolean[][] optionFlags;
    private static byte[][][] optionCommands;
    private static byte[][][] optionAltCommands;
    private static byte[][][] optionConditions;
    private static short[] categories;
    private static boolean[] categoryActive;
    private static int eventCount;
    private static short[] eventTimerSlots;
    private static byte[] eventCommandCounts;
    private static byte[] eventAltCommandCounts;
    private static byte[] eventConditionCounts;
    private static boolean[] eventFlags;
    private static byte[][] eventCommands;
    private static byte[][] eventAltCommands;
    private static byte[][] eventConditions;
    private static short timerSlotCount;
    private static long[] lastRunTimes;
    private static byte[] scriptBuffer;
    private static int scriptPos;
    private static int busyCount;
    private static int historySize;
    private static long[] historyTimes;
    private static short[] historyScenes;
    private static short[] historyValues;
    private static boolean[] historyUnread;
    private static byte unreadCount;
    private static long[] historyStamps;
    private static long[] historyDurations;
    private static long[] historyDeadlines;
    private static long[] historyDelays;
    private static int[] historyCodes;
    private static byte newEntryCount;
    private static boolean historyEnabled;
    private static int visibleCount;
    private static boolean[] onDrawable;
    private static boolean specialStatChanged;
    private static long endTime;

    // Reads a big-endian 64-bit value from the script buffer.
    private static long readDelay() {
        // The high and low 32-bit words are built byte by byte, so the bytes 00 00 00 00 00 00 27
        // 10 give 10000.
        return (((long)(readUnsignedByte() * 0x1000000 + readUnsignedByte() * 65536 + readUnsignedByte() * 256 + readUnsignedByte())) << 32) + (readUnsignedByte() * 0x1000000 + readUnsignedByte() * 65536 + readUnsignedByte() * 256 + readUnsignedByte());
    }

    private static void loadScript(byte[] data) {
        // Any exception, including running out of data, is swallowed and leaves whatever was
        // loaded so far in place.
        try {
            ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(localByteArrayInputStream);
            // The stream is read strictly in order: header counts, then palette, frames and
            // groups, so these steps cannot be reordered. One header short is read and skipped.
            stats = new int[dataIn.readShort()];
            savedStats = new int[stats.length];
            defaultRegisters = new int[stats.length];
            // All four per-stat arrays share the length given by the first header short.
            enemyAlive = new boolean[stats.length];
            dataIn.readShort();
            short frameSetCount = dataIn.readShort();
            kindCodes = new byte[frameSetCount];
            flags = new byte[frameSetCount];
            subCounts = new short[frameSetCount];
            frameX = new short[frameSetCount][][];
            frameDelays = new short[frameSetCount][];
            animFrames = new short[frameSetCount][][];
            animTable = new short[frameSetCount][][];
            short itemCount = dataIn.readShort();
            itemY = new short[itemCount];
            itemType = new short[itemCount];

            loadPalette(dataIn);
            loadFrames(dataIn);
            loadGroups(dataIn);
            dataIn.close();
            localByteArrayInputStream.close();
        } catch(Exception ignored) {}
    }

    // Returns 0 if a condition fails, 1 if the random roll fails, 2 if all conditions hold.
    private static int evaluateConditions(byte[] conditions, int count, int timerSlot, int chanceDivisor) {
        setInputBuffer(conditions);
        // Conditions are checked in order, and the first failure returns at once, leaving later
        // operands unread. An opcode without a case, such as 2, reads nothing and passes.
        for(int i = 0; i < count; i = i + 1) {
            byte cond = scriptBuffer[scriptPos++];
            switch(cond) {
                case 0: {
                    // Passes only once more than the delay has passed since this slot was last
                    // stamped; an equal time counts as a failure.
                    if(System.currentTimeMillis() - lastRunTimes[timerSlot] <= readDelay()) {
                        return 0;
                    }
                    continue;
                }
                case 1: {
                    long delay = readDelay();
                    if(getElapsedTime() <= delay) {
                        return 0;
                    }
                    continue;
                }
                case 3: {
                    // The index is read as a signed short, so two bytes above 0x7FFF give a
                    // negative index.
                    if(stats[(short)(readUnsignedByte() * 256 + readUnsignedByte())] != (readUnsignedByte() * 0x1000000 + readUnsignedByte() * 65536 + readUnsignedByte() * 256 + readUnsignedByte())) {
                        return 0;
                    }
                    continue;
                }
                case 4: {
                    int value = stats[(short)(readUnsignedByte() * 256 + readUnsignedByte())];
                    // Passes only when the stat lies in min to max inclusive.
                    if(value < (readUnsignedByte() * 0x1000000 + readUnsignedByte() * 65536 + readUnsignedByte() * 256 + readUnsignedByte()) || value > (readUnsignedByte() * 0x1000000 + readUnsignedByte() * 65536 + readUnsignedByte() * 256 + readUnsignedByte())) {
                        return 0;
                    }
                    continue;
                }
                case 5: {
                    // The roll is in 0 to 100000/chanceDivisor - 1 and the threshold is a signed
                    // byte. With a divisor of 1, a threshold of 50 passes 50 times in 100000, and
                    // a zero or negative threshold never passes.
                    int roll = Math.abs(random.nextInt() % (100000 / chanceDivisor));
                    byte threshold = scriptBuffer[scriptPos++];
                    if(roll < threshold) {
                        continue;
                    }
                    return 1;
                }
            }
        }
        return 2;
    }

    private static void executeCommands(byte[] commands, int count, int timerSlot, boolean record) {
        if(historyEnabled && record && count > 0) {
            // Shifts the ten history slots down by one, so the entry in slot 9 is dropped and slot
            // 0 is freed for this run. Only the time and unread flag of slot 0 are set here. Its
            // other fields keep the values just copied from slot 1 until a command overwrites
            // them.
            for(int i = 8; i >= 0; i = i - 1) {
                historyTimes[i + 1] = historyTimes[i];
                historyScenes[i + 1] = historyScenes[i];
                historyValues[i + 1] = historyValues[i];
                historyUnread[i + 1] = historyUnread[i];
                historyCodes[i + 1] = historyCodes[i];
                historyStamps[i + 1] = historyStamps[i];
                historyDurations[i + 1] = historyDurations[i];
                historyDeadlines[i + 1] = historyDeadlines[i];
                historyDelays[i + 1] = historyDelays[i];
            }
            if(historySize < 10) {
                historySize = historySize + 1;
            }
            historyTimes[0] = getElapsedTime();
            historyUnread[0] = true;
            newEntryCount = (byte)(newEntryCount + 1);
        }
      	setInputBuffer(commands);
      	for(int i = 0; i < count; i = i + 1) {
      	    switch(scriptBuffer[scriptPos++]) {
                case 0: {
                    short scene = (short)(readUnsignedByte() * 256 + readUnsignedByte());
                    // Only this opcode records the scene in history; opcode 1 changes the scene
                    // without it.
                    if(historyEnabled && record) {
                        historyScenes[0] = scene;
                    }
                    currentScene = scene;
                    loadLevel(scene, false);
                    // lastScene is assigned only after loadLevel returns. While the level loads,
                    // currentScene already holds the new scene and lastScene still holds the
                    // previous one.
                    lastScene = scene;
                    continue;
                }
                case 1: {
                    short scene = (short)(readUnsignedByte() * 256 + readUnsignedByte());
                    currentScene = scene;
                    loadLevel(scene, true);
                    lastScene = scene;
                    continue;
                }
                case 2: {
                    setCurrentSpeed((short)(readUnsignedByte() * 256 + readUnsignedByte()), record);
                    continue;
                }
                case 3: {
                    short item = (short)(readUnsignedByte() * 256 + readUnsignedByte());
                    // Picks a value from itemY to itemY + itemType inclusive, so 10 and 5 give a
                    // result from 10 to 15.
                    setCurrentSpeed((short)(itemY[item] + Math.abs(random.nextInt() % (itemType[item] + 1))), record);
                    continue;
                }
                case 5: {
                    endTime = getElapsedTime();
                    gameOver = true;
                    sessionEnded = true;
                    // Forcing i to count stops any later commands in this block, but the timer
                    // slot below is still stamped.
                    i = count;
                    continue;
                }
                case 6: {
                    short index = (short)(readUnsignedByte() * 256 + readUnsignedByte());
                    // Mode byte 12 sets both the default register and the stat and marks the slot
                    // true. Any other mode writes the stat alone.
                    if(scriptBuffer[scriptPos++] == 12) {
                        defaultRegisters[index] = readUnsignedByte() * 0x1000000 + readUnsignedByte() * 65536 + readUnsignedByte() * 256 + readUnsignedByte();
                        enemyAlive[index] = true;
                        stats[index] = defaultRegisters[index];
                        continue;
                    }
                    stats[index] = readUnsignedByte() * 0x1000000 + readUnsignedByte() * 65536 + readUnsignedByte() * 256 + readUnsignedByte();
                    continue;
                }
                case 7: {
                    short index = (short)(readUnsignedByte() * 256 + readUnsignedByte());
                    // With mode 12 the amount is added to the default register only and the slot
                    // is marked false. The stat keeps its current value.
                    if(scriptBuffer[scriptPos++] == 12) {
                        defaultRegisters[index] = defaultRegisters[index] + (readUnsignedByte() * 0x1000000 + readUnsignedByte() * 65536 + readUnsignedByte() * 256 + readUnsignedByte());
                        enemyAlive[index] = false;
                        continue;
                    }
                    stats[index] = stats[index] + (readUnsignedByte() * 0x1000000 + readUnsignedByte() * 65536 + readUnsignedByte() * 256 + readUnsignedByte());
                    continue;
                }
                case 8: {
                    short index = (short)(readUnsignedByte() * 256 + readUnsignedByte());
                    // With mode 12 the product is added to the default register only and the slot
                    // is marked false. The stat is left as it was.
                    if(scriptBuffer[scriptPos++] == 12) {
                        defaultRegisters[index] = defaultRegisters[index] + stats[(short)(readUnsignedByte() * 256 + readUnsignedByte())] * scriptBuffer[scriptPos++];
                        enemyAlive[index] = false;
                        continue;
                    }
                    stats[index] = stats[index] + stats[(short)(readUnsignedByte() * 256 + readUnsignedByte())] * scriptBuffer[scriptPos++];
                    continue;
                }
                case 9: {
                    short index = (short)(readUnsignedByte() * 256 + readUnsignedByte());
                    if(index == 20) {
                        specialStatChanged = true;
                    }
                    if(scriptBuffer[scriptPos++] == 12) {
                        defaultRegisters[index] = stats[(short)(readUnsignedByte() * 256 + readUnsignedByte())];
                        enemyAlive[index] = true;
                        stats[index] = defaultRegisters[index];
                        continue;
                    }
                    stats[index] = stats[(short)(readUnsignedByte() * 256 + readUnsignedByte())];
                    continue;
                }
                case 10: {
                    short index = (short)(readUnsignedByte() * 256 + readUnsignedByte());
                    if(scriptBuffer[scriptPos++] == 12) {
                        // Takes a percentage of another stat with integer division: a source of
                        // 250 at 40 gives 100, and 199 at 50 gives 99.
                        defaultRegisters[index] = stats[(short)(readUnsignedByte() * 256 + readUnsignedByte())] * (short)(readUnsignedByte() * 256 + readUnsignedByte()) / 100;
                        enemyAlive[index] = true;
                        stats[index] = defaultRegisters[index];
                        continue;
                    }
                    stats[index] = stats[(short)(readUnsignedByte() * 256 + readUnsignedByte())] * (short)(readUnsignedByte() * 256 + readUnsignedByte()) / 100;
                }
            }
        }
        // Stamped even when count is zero or the block ended early.
        lastRunTimes[timerSlot] = updatePlayTime();
    }

    private static byte[] readCommandBlock(DataInputStream in, int count) throws IOException {
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(localByteArrayOutputStream);
        for(int i = 0; i < count; i = i + 1) {
            // Operand sizes must match what evaluateConditions consumes: 8 delay bytes for 0 and
            // 1, an index plus a value for 3, an index plus min and max for 4, and one threshold
            // byte for 5. Any other opcode is copied with no operands.
            byte opcode = in.readByte(), argLength = 0;
            out.writeByte(opcode);
            switch(opcode) {
                case 0: case 1:
                    argLength = 8;
                    break;
                case 3:
                    argLength = 6;
                    break;
                case 4:
                    argLength = 10;
                    break;
                case 5:
                    argLength = 1;
            }
            for(int j = 0; j < argLength; j = j + 1) {
                out.writeByte(in.readByte());
            }
        }
        byte[] localArrayOfByte = localByteArrayOutputStream.toByteArray();
        out.close();
        localByteArrayOutputStream.close();
        return localArrayOfByte;
    }

    private static byte[] readTriggerBlock(DataInputStream in, int count) throws IOException {
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);
        for(int i = 0; i < count; i = i + 1) {
            // Operand sizes must match what executeCommands consumes. Opcodes 0 to 3 take a
            // two-byte id and 5 takes none. 6 and 7 take an index, a mode byte and a four-byte
            // value. 8 takes an index, a mode byte, a source index and a signed factor byte. 9
            // takes an index, a mode byte and a source index, and 10 adds a two-byte percentage to
            // that.
            byte opcode = in.readByte(), argLength = 0;
            localDataOutputStream.writeByte(opcode);
            switch(opcode) {
                case 0: case 1: case 2: case 3:
                    argLength = 2;
                    break;
                case 5:
                    argLength = 0;
                    break;
                case 6: case 7: case 10:
                    argLength = 7;
                    break;
                case 8:
                    argLength = 6;
                    break;
                case 9:
                    argLength = 5;
            }
            for(int j = 0; j < argLength; j = j + 1) {
                localDataOutputStream.writeByte(in.readByte());
            }
        }
        byte[] localArrayOfByte = localByteArrayOutputStream.toByteArray();
        localDataOutputStream.close();
        localByteArrayOutputStream.close();
        return localArrayOfByte;
    }

    private static void loadGroups(DataInputStream dataIn) throws IOException {
        groupImageIds = new short[groupCount = dataIn.readShort()];
        groupNameIds = new short[groupCount];
        groupInfoIds = new short[groupCount];
        groupCategories = new short[groupCount];
        groupTimerSlots = new short[groupCount];
        groupConditionCounts = new byte[groupCount];
        onDrawable = new boolean[groupCount];
        groupConditions = new byte[groupCount][];
        optionCounts = new byte[groupCount];
        optionCommandCounts = new byte[groupCount][];
        optionAltCommandCounts = new byte[groupCount][];
        optionConditionCounts = new byte[groupCount][];
        optionCommands = new byte[groupCount][][];
        optionAltCommands = new byte[groupCount][][];
        optionConditions = new byte[groupCount][][];
        optionFlags = new boolean[groupCount][];
        optionTimerSlots = new short[groupCount][];
        for(int i = 0; i < groupCount; i = i + 1) {
            // Timer slots are handed out in file order, starting from the current timerSlotCount:
            // each group, then each of its options, then every event. Starting at 0, two groups
            // with 3 and 1 options plus 4 events use slots 0 to 9.
            groupTimerSlots[i] = timerSlotCount++;
            groupNameIds[i] = dataIn.readShort();
            groupInfoIds[i] = dataIn.readShort();
            groupCategories[i] = dataIn.readShort();
            groupImageIds[i] = dataIn.readShort();
            optionCounts[i] = dataIn.readByte();
            groupConditionCounts[i] = dataIn.readByte();
            groupConditions[i] = readCommandBlock(dataIn, groupConditionCounts[i]);
            optionCommandCounts[i] = new byte[optionCounts[i]];
            optionAltCommandCounts[i] = new byte[optionCounts[i]];
            optionConditionCounts[i] = new byte[optionCounts[i]];
            optionCommands[i] = new byte[optionCounts[i]][];
            optionAltCommands[i] = new byte[optionCounts[i]][];
            optionConditions[i] = new byte[optionCounts[i]][];
            optionFlags[i] = new boolean[optionCounts[i]];
            optionTimerSlots[i] = new short[optionCounts[i]];
            for(int j = 0; j < optionCounts[i]; j = j + 1) {
                optionTimerSlots[i][j] = timerSlotCount++;
                // The command count is read before the flag and the condition block, but the
                // commands themselves follow the conditions. The alternate count sits right before
                // its own block.
                optionCommandCounts[i][j] = dataIn.readByte();
                optionFlags[i][j] = dataIn.readByte() == 12;
                optionConditionCounts[i][j] = dataIn.readByte();
                optionConditions[i][j] = readCommandBlock(dataIn, optionConditionCounts[i][j]);
                optionCommands[i][j] = readTriggerBlock(dataIn, optionCommandCounts[i][j]);
                optionAltCommandCounts[i][j] = dataIn.readByte();
                optionAltCommands[i][j] = readTriggerBlock(dataIn, optionAltCommandCounts[i][j]);
            }
        }
        eventCount = dataIn.readShort();
        eventCommandCounts = new byte[eventCount];
        eventAltCommandCounts = new byte[eventCount];
        eventConditionCounts = new byte[eventCount];
        eventCommands = new byte[eventCount][];
        eventAltCommands = new byte[eventCount][];
        eventConditions = new byte[eventCount][];
        eventFlags = new boolean[eventCount];
        eventTimerSlots = new short[eventCount];
        for(int i = 0; i < eventCount; i = i + 1) {
            eventTimerSlots[i] = timerSlotCount++;
            eventCommandCounts[i] = dataIn.readByte();
            eventFlags[i] = dataIn.readByte() == 12;
            eventConditionCounts[i] = dataIn.readByte();
            eventConditions[i] = readCommandBlock(dataIn, eventConditionCounts[i]);
            eventCommands[i] = readTriggerBlock(dataIn, eventCommandCounts[i]);
            eventAltCommandCounts[i] = dataIn.readByte();
            eventAltCommands[i] = readTriggerBlock(dataIn, eventAltCommandCounts[i]);
        }
        // Sized only after every group, option and event has taken its slot.
        lastRunTimes = new long[timerSlotCount];
        // Collect the distinct group categories, ignoring -1.
        Vector localVector = new Vector();
        // Keeps each category once, in order of first appearance. A category of -1 marks a group
        // with none.
        for(int i = 0; i < groupCount; i = i + 1) {
            int found = 0;
            Enumeration localEnumeration = localVector.elements();
            while(localEnumeration.hasMoreElements()) {
                if(((Integer)localEnumeration.nextElement()).intValue() == groupCategories[i]) {
                    found = 1;
                }
            }
            if(found == 0 && groupCategories[i] != -1) {
                localVector.addElement(new Integer(groupCategories[i]));
            }
        }
        categories = new short[localVector.size()];
        categoryActive = new boolean[categories.length];
        int j = 0;
        Enumeration localEnumeration = localVector.elements();
        while(localEnumeration.hasMoreElements()) {
            categories[j++] = (short)((Integer)localEnumeration.nextElement()).intValue();
        }
        // Each range is a short id followed by an int min and an int max.
        short rangeCount = dataIn.readShort();
        rangeIds = new short[rangeCount];
        rangeMins = new int[rangeCount];
        rangeMaxs = new int[rangeCount];
        for(int i = 0; i < rangeCount; i = i + 1) {
            rangeIds[i] = dataIn.readShort();
            rangeMins[i] = dataIn.readInt();
            rangeMaxs[i] = dataIn.readInt();
        }
    }

    private static void loadFrames(DataInputStream dataIn) throws IOException {
        short slotCount = dataIn.readShort(), mappingCount = dataIn.readShort();
        slotIds = new short[slotCount];
        // Each pair of id and slot fills slotIds. The slot must be below slotCount, and slots
        // never named stay 0.
        for(int i = 0; i < mappingCount; i = i + 1) {
            short id = dataIn.readShort(),
                  slot = dataIn.readShort();
            slotIds[slot] = id;
        }
        short frameSetCount = dataIn.readShort();
        // Frame set ids index arrays sized by the header count, so each id must be below it. Sets
        // not listed keep null entries.
        for(int k = 0; k < frameSetCount; k = k + 1) {
            short id = dataIn.readShort();
            kindCodes[id] = dataIn.readByte();
            subCounts[id] = dataIn.readShort();
            frameX[id] = new short[subCounts[id]][];
            frameDelays[id] = new short[subCounts[id]];
            animFrames[id] = new short[subCounts[id]][];
            animTable[id] = new short[subCounts[id]][];
            for(int i = 0; i < subCounts[id]; i = i + 1) {
                byte kind = dataIn.readByte();
                // Kind 55 is a single part, read as x, frame, table value and delay.
                if(kind == 55) {
                    frameX[id][i] = new short[1];
                    animFrames[id][i] = new short[1];
                    animTable[id][i] = new short[1];
                    frameX[id][i][0] = dataIn.readShort();
                    animFrames[id][i][0] = dataIn.readShort();
                    animTable[id][i][0] = dataIn.readShort();
                    frameDelays[id][i] = dataIn.readShort();
                }
                // Kind 66 carries shared offsets that are added to each part's second and third
                // values. A leading byte and a trailing short per part are skipped. Any other kind
                // reads nothing.
                if(kind == 66) {
                    short offsetX = dataIn.readShort(), offsetY = dataIn.readShort(), delay = dataIn.readShort(), partCount = dataIn.readShort();
                    frameX[id][i] = new short[partCount];
                    animFrames[id][i] = new short[partCount];
                    animTable[id][i] = new short[partCount];
                    for(int j = 0; j < partCount; j = j + 1) {
                        dataIn.readByte();
                        frameX[id][i][j] = dataIn.readShort();
                        animFrames[id][i][j] = (short)(dataIn.readShort() + offsetX);
                        animTable[id][i][j] = (short)(dataIn.readShort() + offsetY);
                        dataIn.readShort();
                    }
                    frameDelays[id][i] = delay;
                }
            }
        }
    }

    private static void loadPalette(DataInputStream dataIn) throws IOException {
        byte count = dataIn.readByte();
        // The count is a signed byte, so there are at most 127 entries, and it must not exceed the
        // header item count.
        for(int i = 0; i < count; i = i + 1) {
            itemY[i] = dataIn.readShort();
            itemType[i] = dataIn.readShort();
        }
    }

    private static void refreshProgress() {
        // While busy, every group is hidden and visibleCount is 0. categoryActive and unreadCount
        // are left as they were.
        if(busyCount > 0) {
            visibleCount = 0;
            for(int i = 0; i < groupCount; i = i + 1) {
                onDrawable[i] = false;
            }
        }else {
            // visibleCount counts every category plus each visible group, whether or not that
            // category has a visible group.
            visibleCount = categories.length;
            for(int i = 0; i < categories.length; i = i + 1) {
                categoryActive[i] = false;
            }
            for(int i = 0; i < groupCount; i = i + 1) {
                // Only a full pass shows the group; a failed random roll hides it just like a
                // failed condition.
                onDrawable[i] = evaluateConditions(groupConditions[i], groupConditionCounts[i], groupTimerSlots[i], 1) == 2;
                if(onDrawable[i]) {
                    visibleCount = visibleCount + 1;
                    if(groupCategories[i] >= 0) {
                        for(int j = 0; j < categories.length; j = j + 1) {
                            if(groupCategories[i] == categories[j]) {
                                categoryActive[j] = true;
                            }
                        }
                    }
                }
            }
            unreadCount = 0;
            for(int i = 0; i < historySize; i = i + 1) {
                if(historyUnread[i]) {
                    unreadCount = (byte)(unreadCount + 1);
                }
            }
        }
    }

    private static void dismissEntry(int index) {
        historyUnread[index] = false;
        unreadCount = 0;
        // Recounts rather than decrementing, so dismissing an entry that was already read leaves
        // the count right.
        for(int j = 0; j < historySize; j = j + 1) {
            if(historyUnread[j]) {
                unreadCount = (byte)(unreadCount + 1);
            }
        }
    }

    private static void clearAllEntries() {
        unreadCount = 0;
        // Only the first historySize entries are cleared.
        for(int i = 0; i < historySize; i = i + 1) {
            historyUnread[i] = false;
        }
    }

    // Formats a history entry's time as "days hh:mm".
    private static String formatElapsed(int index) {
        // For example, 93784000 ms is 93784 s, 1563 min and 26 h, which gives "1 02:03". Days are
        // not padded.
        int totalSeconds = (int)(historyTimes[index] / 1000L);
        int totalMinutes = totalSeconds / 60;
        int totalHours = totalMinutes / 60;
        int days = totalHours / 24;
        int seconds = totalSeconds % 60;
        int minutes = totalMinutes % 60;
        int hours = totalHours % 24;
        String secondsText = String.valueOf(seconds);
        if(secondsText.length() == 1) {
            new StringBuffer().append("0").append(secondsText).toString();
        }
        String minutesText = String.valueOf(minutes);
        if(minutesText.length() == 1) {
            minutesText = new StringBuffer().append("0").append(minutesText).toString();
        }
        String hoursText = String.valueOf(hours);
        if(hoursText.length() == 1) {
            hoursText = new StringBuffer().append("0").append(hoursText).toString();
        }
        return new StringBuffer().append(days).append(" ").append(hoursText).append(":").append(minutesText).toString();
    }
}
