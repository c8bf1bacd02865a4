import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameCanvas extends FullCanvas implements Runnable {
    private static int frameCounter = 0;
    private static int bonusCounter = 0;
    private static int bonusCount = 0;
    private static int dayWidth = 0;
    private static int phaseCounter = 0;
    private static int nextState2 = -1;
    private static int listVisibleRows = 20;
    private static int itemLimit = 100;
    private static boolean paused = false;
    private static int elapsedBlocks;
    private static byte[][] entryData;
    private static int boardX = 88;
    private static int boardY = 104;
    private static boolean gameOver = false;
    private static long elapsedMillis = 0;
    private static short cursorX;
    private static short currentRow;
    private static short cameraX;
    private static short cameraY;
    private static int[] keyCodesA = {-1, 240, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253};
    private static int[] keyCodesB = {254, 255, 256};
    private static int[] keyCodesC = {15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27};
    private static int centerX;
    private static int frameCounter2;
    private static int menuCount;
    private static int cameraX2;
    private static int bonusIndex;
    private static byte[] rawRecord;
    private static int[] stats;
    private static int[] defaultRegisters;
    private static boolean[] enemyAlive;
    private static short[] bulletX;
    private static int[] bulletY;
    private static int[] bulletType;
    private static byte[] flags;
    private static short lastStoredValue;
    private static int groupCount;
    private static short[] childCounts;
    private static short[] childValues;
    private static short[] childSlots;
    private static short[] childParents;
    private static byte[] groupItemCounts;
    private static short[] groupIds;
    private static short[][] itemIds;
    private static byte[][] itemDataA;
    private static byte[][] itemDataB;
    private static byte[][] itemLengths;
    private static boolean[][] itemFlags;
    private static byte[][][] itemBlocksA;
    private static byte[][][] itemBlocksB;
    private static byte[][][] itemBlocksC;
    private static short[] noteIndex;
    private static boolean[] noteOn;
    private static int noteCount;
    private static short[] noteLength;
    private static byte[] noteVelocity;
    private static byte[] noteTimbre;
    private static byte[] noteDecay;
    private static boolean[] noteMuted;
    private static byte[][] sectionFramesA;
    private static byte[][] sectionFramesB;
    private static byte[][] sectionFrames;
    private static long[] itemTimestamps;
    private static long startTime;
    private static long lastTick;
    private static long lastTick2;
    private static byte difficulty2;
    private static int checksumA;
    private static long dailyTimer;
    private static int checksumB;
    private static long[] channelTimes;
    private static short[] channelPitch;
    private static short[] channelVolume;
    private static boolean[] channelOn;
    private static long[] channelStart;
    private static long[] channelEnd;
    private static long[] channelDuration;
    private static long[] channelElapsed;
    private static int[] channelIndex;
    private static byte channelPriority;
    private static boolean longPause;
    private static int musicPosition;
    private static boolean[] groupDone;
    private static long keyHeldTime;
    private static long keyRepeatTime;
    private static long keyDownTime;
    private static long keyUpTime;
    private static long playTimeA;
    private static long dragTime;
    private static long lastDragTime;
    private static long playTimeD;
    private static int counterA;
    private static int counterB;
    private static int counterC;
    private static boolean flagA2;
    private static boolean flagB;
    private static boolean flagC;
    private static boolean flagD;
    private static int counterD;
    private static long gestureStart;
    private static long gestureEnd;
    private static long gestureDelta;
    private static long gestureSpeed;
    private static int hintTimer;
    private static boolean resetPending;
    private static long lastStartTime;
    private static int counterE;
    private static boolean active;
    private static int counterF;
    private static boolean flagA;
    private static int counterG;
    private static int[] phase;
    private static long[][] phaseTimes;
    private static int[][] phaseCounts;
    private static boolean[] phaseDone;
    private static byte[] phaseLevel;
    private static boolean[] phaseOpen;
    private static long frameDuration;

    /**
     * The four getChild methods list the same entries in the same order: done groups whose
     * childParents equals parent, then, for parent -1 only, every note with noteOn set. buffer
     * holds musicPosition entries, so the matches must not exceed that.
     */
    private static short[] getChildIds(int parent) {
        short[] buffer = new short[musicPosition];
        int count = 0;

        for (int index = 0; index < groupCount; index++) {
            if (groupDone[index] && childParents[index] == parent) {
                buffer[count++] = childValues[index];
            }
        }

        if (parent == -1) {
            for (int index = 0; index < noteIndex.length; index++) {
                if (noteOn[index]) {
                    buffer[count++] = noteIndex[index];
                }
            }
        }

        short[] result = new short[count];
        System.arraycopy(buffer, 0, result, 0, count);
        return result;
    }

    private static short[] getChildCounts(int parent) {
        short[] buffer = new short[musicPosition];
        int count = 0;

        for (int index = 0; index < groupCount; index++) {
            if (groupDone[index] && childParents[index] == parent) {
                buffer[count++] = childCounts[index];
            }
        }

        if (parent == -1) {
            for (int index = 0; index < noteIndex.length; index++) {
                if (noteOn[index]) {
                    // Notes have no child count, so 0 keeps this array aligned with the others.
                    buffer[count++] = 0;
                }
            }
        }

        short[] result = new short[count];
        System.arraycopy(buffer, 0, result, 0, count);
        return result;
    }

    private static short[] getChildSlots(int parent) {
        short[] buffer = new short[musicPosition];
        int count = 0;

        for (int index = 0; index < groupCount; index++) {
            if (groupDone[index] && childParents[index] == parent) {
                buffer[count++] = childSlots[index];
            }
        }

        if (parent == -1) {
            for (int index = 0; index < noteIndex.length; index++) {
                if (noteOn[index]) {
                    int matchCount = 0;

                    // Searches every entry of childParents, not only the first groupCount. If the
                    // required match is not found, no slot is added for that note.
                    for (int childIndex = 0; childIndex < childParents.length; childIndex++) {
                        if (childParents[childIndex] == noteIndex[index]) {
                            buffer[count] = childSlots[childIndex];
                            // Notes 38 and 43 take their second match, 42 its fourth, others the first.
                            if (noteIndex[index] == 38) {
                                if (matchCount != 1) {
                                    matchCount++;
                                    continue;
                                }

                                count++;
                                break;
                            }

                            if (noteIndex[index] == 42) {
                                if (matchCount != 3) {
                                    matchCount++;
                                    continue;
                                }

                                count++;
                                break;
                            }

                            if (noteIndex[index] != 43) {
                                count++;
                                break;
                            }

                            if (matchCount != 1) {
                                matchCount++;
                                continue;
                            }

                            count++;
                            break;
                        }
                    }
                }
            }
        }

        short[] result = new short[count];
        System.arraycopy(buffer, 0, result, 0, count);
        return result;
    }

    private static short[] getChildIndices(int parent) {
        short[] buffer = new short[musicPosition];
        int count = 0;

        for (int index = 0; index < groupCount; index++) {
            if (groupDone[index] && childParents[index] == parent) {
                buffer[count++] = (short) index;
            }
        }

        if (parent == -1) {
            for (int index = 0; index < noteIndex.length; index++) {
                if (noteOn[index]) {
                    // Notes are encoded as -100 - noteIndex, so note 5 gives -105, which keeps
                    // them apart from the non-negative group indices.
                    buffer[count++] = (short) (-100 - noteIndex[index]);
                }
            }
        }

        short[] result = new short[count];
        System.arraycopy(buffer, 0, result, 0, count);
        return result;
    }

    /**
     * Starts an interval clock for each of stats[11], [12], [13] and [10] when it turns positive.
     * With reset, counterD snapshots stats[9] and the flags are forced to match the stats, so an
     * open interval whose stat fell to zero is dropped without being added to a total.
     */
    private static void updateTimers(boolean reset) {
        if (reset) {
            counterD = stats[9];
        }

        if (!flagA2 && stats[11] > 0) {
            gestureStart = getElapsedTime();
            flagA2 = true;
        }

        if (!flagB && stats[12] > 0) {
            gestureEnd = getElapsedTime();
            flagB = true;
        }

        if (!flagC && stats[13] > 0) {
            gestureDelta = getElapsedTime();
            flagC = true;
        }

        if (!flagD && stats[10] > 0) {
            gestureSpeed = getElapsedTime();
            flagD = true;
        }

        if (reset) {
            flagA2 = stats[11] > 0;
            flagB = stats[12] > 0;
            flagC = stats[13] > 0;
            flagD = stats[10] > 0;
        }
    }

    /**
     * Rounds half up to the nearest thousand, so 1499 gives 1000 and 1500 gives 2000. Negative
     * values move toward zero because remainder is then never positive, so -1700 gives -1000.
     */
    private static int roundToThousand(int value) {
        int remainder = value % 1000;
        int rounded = value / 1000 * 1000;
        if (remainder >= 500) {
            rounded += 1000;
        }

        return rounded;
    }

    private static void tickTimers() {
        int delta;
        // Only a drop in stats[9] since the snapshot counts. A fall from 5000 to 3000 adds 2000 to
        // counterC.
        if ((delta = stats[9] - counterD) != 0 && delta <= 0) {
            counterC -= delta;
        }

        // A positive stats[20] is banked once: it is rounded into counterA and added to counterB,
        // then stats[20] and stats[14] are cleared.
        if (stats[20] > 0) {
            stats[9] = roundToThousand(stats[9]);
            stats[20] = roundToThousand(stats[20]);
            counterA = stats[20];
            counterB += counterA;
            stats[14] = 0;
            stats[20] = 0;
        }

        // When a stat returns to zero, its interval length is stored and added to its running
        // total. The flag is closed so the interval is counted once.
        if (flagA2 && stats[11] == 0) {
            keyHeldTime = getElapsedTime() - gestureStart;
            playTimeA += keyHeldTime;
            flagA2 = false;
        }

        if (flagA2) {
            getElapsedTime();
        }

        if (flagB && stats[12] == 0) {
            keyRepeatTime = getElapsedTime() - gestureEnd;
            dragTime += keyRepeatTime;
            flagB = false;
        }

        if (flagC && stats[13] == 0) {
            keyDownTime = getElapsedTime() - gestureDelta;
            lastDragTime += keyDownTime;
            flagC = false;
        }

        if (flagD && stats[10] == 0) {
            keyUpTime = getElapsedTime() - gestureSpeed;
            playTimeD += keyUpTime;
            flagD = false;
        }
    }

    /**
     * Runs one group's items, then merges pending registers into stats, clamps, stamps the group's
     * time and settles the timers. Items run only when groupDone is set for the group.
     */
    private static void advanceItem(int group) {
        // updateTimers(true) snapshots stats[9] into counterD before any item runs, and tickTimers
        // later compares against that snapshot.
        updateTimers(true);
        channelPriority = 0;
        byte itemCount = groupItemCounts[group];
        if (groupDone[group]) {
            for (int item = 0; item < itemCount; item++) {
                int outcome;
                // evaluateConditions returns 2 to run block A, 1 to run block B, and 0 to run
                // neither and skip the clamp.
                if ((outcome = evaluateConditions(itemBlocksC[group][item], itemLengths[group][item], itemIds[group][item], 1)) == 2) {
                    executeCommands(itemBlocksA[group][item], itemDataA[group][item], itemIds[group][item], itemFlags[group][item]);
                }

                if (outcome == 1) {
                    executeCommands(itemBlocksB[group][item], itemDataB[group][item], itemIds[group][item], itemFlags[group][item]);
                }

                if (outcome != 0) {
                    // Each stats[bulletX[i]] is held between bulletY[i] and bulletType[i]. The
                    // upper bound is applied last, so it wins if the bounds cross.
                    for (int limit = 0; limit < bulletX.length; limit++) {
                        int clamped;
                        if ((clamped = stats[bulletX[limit]]) < bulletY[limit]) {
                            clamped = bulletY[limit];
                        }

                        if (clamped > bulletType[limit]) {
                            clamped = bulletType[limit];
                        }

                        stats[bulletX[limit]] = clamped;
                    }
                }
            }
        }

        // A register marked in enemyAlive replaces the stat, and an unmarked one adds to it. Both
        // are cleared so each change applies once.
        for (int stat = 0; stat < stats.length; stat++) {
            if (enemyAlive[stat]) {
                stats[stat] = defaultRegisters[stat];
            } else {
                stats[stat] += defaultRegisters[stat];
            }

            defaultRegisters[stat] = 0;
            enemyAlive[stat] = false;
        }

        // Clamped again because the merge above can push values out of range.
        for (int limit = 0; limit < bulletX.length; limit++) {
            int clamped;
            if ((clamped = stats[bulletX[limit]]) < bulletY[limit]) {
                clamped = bulletY[limit];
            }

            if (clamped > bulletType[limit]) {
                clamped = bulletType[limit];
            }

            stats[bulletX[limit]] = clamped;
        }

        itemTimestamps[groupIds[group]] = updatePlayTime();
        refreshProgress();
        // tickTimers runs after the merge, so interval ends and the banking of stats[20] see the
        // merged values.
        tickTimers();
        if (channelPriority > 0) {
            saveSnapshot();
        }

        hintTimer = 5;
        if (childValues[group] == 56) {
            active = false;
        }
    }

    /**
     * Milliseconds since startTime. After game over it stays at lastStartTime, and during catch-up
     * it follows lastTick2.
     */
    private static long getElapsedTime() {
        if (gameOver) {
            return lastStartTime;
        } else {
            return lastTick2 >= 0L ? lastTick2 - startTime : updatePlayTime() - startTime;
        }
    }

    /**
     * Runs every note's conditions for steps simulated ticks. commit merges pending registers, and
     * clamp clamps after each firing note and again at the end. catchUpTime passes false for both
     * and does the merging and clamping itself after scaling.
     */
    private static void applyUpdates(boolean commit, int steps, boolean clamp) {
        for (int note = 0; note < noteCount; note++) {
            frameDuration = System.currentTimeMillis();
            int outcome;
            if ((outcome = evaluateConditions(sectionFrames[note], noteDecay[note], noteLength[note], steps)) == 2) {
                executeCommands(sectionFramesA[note], noteVelocity[note], noteLength[note], noteMuted[note]);
            }

            if (outcome == 1) {
                executeCommands(sectionFramesB[note], noteTimbre[note], noteLength[note], noteMuted[note]);
            }

            if (outcome != 0 && clamp) {
                for (int limit = 0; limit < bulletX.length; limit++) {
                    int clamped;
                    if ((clamped = stats[bulletX[limit]]) < bulletY[limit]) {
                        clamped = bulletY[limit];
                    }

                    if (clamped > bulletType[limit]) {
                        clamped = bulletType[limit];
                    }

                    stats[bulletX[limit]] = clamped;
                }
            }

            // A note that ends the game stops the remaining notes from running.
            if (gameOver) {
                break;
            }
        }

        if (commit) {
            frameDuration = System.currentTimeMillis();

            for (int stat = 0; stat < stats.length; stat++) {
                if (enemyAlive[stat]) {
                    stats[stat] = defaultRegisters[stat];
                } else {
                    stats[stat] += defaultRegisters[stat];
                }

                defaultRegisters[stat] = 0;
                enemyAlive[stat] = false;
            }
        }

        if (clamp) {
            frameDuration = System.currentTimeMillis();

            for (int limit = 0; limit < bulletX.length; limit++) {
                int clamped;
                if ((clamped = stats[bulletX[limit]]) < bulletY[limit]) {
                    clamped = bulletY[limit];
                }

                if (clamped > bulletType[limit]) {
                    clamped = bulletType[limit];
                }

                stats[bulletX[limit]] = clamped;
            }
        }
    }

    private static void catchUpTime() {
        if (gameOver) {
            // Once the game is over no time is simulated, and only stats[10] is set.
            stats[10] = 1;
        } else {
            if (lastTick > updatePlayTime()) {
                // The clock went backwards: shift the start time instead of simulating.
                long drift = updatePlayTime() - lastTick;
                lastTick = updatePlayTime();
                startTime += drift;
                planSteps(1);
                tickCounter();
                return;
            }

            // One simulated tick lasts 5637 ms; missed ticks are replayed in batches.
            int pending;
            // pending counts whole 5637 ms ticks since lastTick. 12000 ms gives 2 and sets
            // longPause, and anything under 5637 ms gives 0 and skips the loop.
            longPause = (pending = (int) ((updatePlayTime() - lastTick) / 5637)) > 1;
            // While lastTick2 is not -1, getElapsedTime reports simulated time from it instead of
            // the live reading, so each batch sees its own moment.
            lastTick2 = lastTick;
            planSteps(pending);
            boolean ranSteps = false;
            boolean longGap = false;
            if (pending > 0) {
                ranSteps = true;
            }

            if (pending > 20) {
                longGap = true;
            }

            while (pending > 0) {
                int step = 1;
                Object unusedRef = null;
                // Batch size is the largest of 1000, 500, 100, 50, 10 and 5 that pending exceeds,
                // else 1. For example, 23 missed ticks run as 10, 10, 1, 1, 1.
                if (pending > 5) {
                    step = 5;
                }

                if (pending > 10) {
                    step = 10;
                }

                if (pending > 50) {
                    step = 50;
                }

                if (pending > 100) {
                    step = 100;
                }

                if (pending > 500) {
                    step = 500;
                }

                if (pending > 1000) {
                    step = 1000;
                }

                // Simulated time moves by the whole batch, so a step of 10 adds 56370 ms.
                lastTick2 += step * 5637;
                int[] before = new int[stats.length];
                System.arraycopy(stats, 0, before, 0, stats.length);
                channelPriority = 0;
                if (!gameOver) {
                    updateTimers(true);
                    applyUpdates(false, step, false);
                    updateTimers(false);
                    if (gameOver) {
                        pending = 0;
                    }
                }

                // stats[21] counts down once per batch. At 1 or below, or when lastStoredValue is
                // 12 or 4, it is drawn again as 53 plus randomScaled(426).
                if (stats[21] > 1 && lastStoredValue != 12 && lastStoredValue != 4) {
                    stats[21]--;
                } else {
                    stats[21] = 53 + randomScaled(426);
                }

                // stats[21] is saved here and restored after scaling and merging, so its countdown
                // moves by one per batch, not by the batch size.
                int savedCounter = stats[21];
                // taken keeps the full batch size for the countdown at the end, while step becomes
                // the number of extra repeats to extrapolate.
                int taken = step--;

                // Scale the change of one simulated step up to the whole batch.
                for (int stat = 0; stat < stats.length; stat++) {
                    // With step 10, a stat that rose by 3 in the single simulated step gains 3 * 9
                    // = 27 more, 30 in all. Pending registers are merged only after this, so they
                    // are not multiplied.
                    stats[stat] += (stats[stat] - before[stat]) * step;
                    if (enemyAlive[stat]) {
                        stats[stat] = defaultRegisters[stat];
                    } else {
                        stats[stat] += defaultRegisters[stat];
                    }

                    defaultRegisters[stat] = 0;
                    enemyAlive[stat] = false;
                }

                int clamped;
                for (int limit = 0; limit < bulletX.length; limit++) {
                    if ((clamped = stats[bulletX[limit]]) < bulletY[limit]) {
                        clamped = bulletY[limit];
                    }

                    if (clamped > bulletType[limit]) {
                        clamped = bulletType[limit];
                    }

                    stats[bulletX[limit]] = clamped;
                }

                if (stats[1] <= 70000) {
                    active = false;
                }

                if (stats[11] == 2) {
                    active = false;
                }

                int day;
                // A new day is detected when the whole-day count of elapsed time changes, and that
                // count uses simulated time during catch-up.
                if (counterE != (day = (int) (getElapsedTime() / 86400000L)) && !gameOver) {
                    if (active && stats[0] < 100000) {
                        stats[0] += 1000;
                    }

                    // An inactive day only re-arms active. It does not add to stats[0].
                    if (!active) {
                        active = true;
                    }
                }

                counterE = day;
                stats[21] = savedCounter;
                // resetPending copies stats[14] into stats[20] once, so that tickTimers rounds and
                // banks it right after.
                if (resetPending) {
                    stats[20] = stats[14];
                    resetPending = false;
                }

                updateTimers(false);
                tickTimers();
                if (channelPriority > 0) {
                    saveSnapshot();
                }

                pending -= taken;
                if (gameOver) {
                    listVisibleRows = itemLimit;
                }

                tickCounter();
                // lastTick follows each finished batch, so a later call counts missed ticks from
                // here.
                lastTick = updatePlayTime();
            }

            if (ranSteps) {
                refreshProgress();
                lastTick = updatePlayTime();
                // Only gaps of more than 20 ticks save here. Shorter gaps save only through
                // saveSnapshot, when a step raised channelPriority.
                if (longGap) {
                    saveState();
                }
            }

            short key;
            // Each lastStoredValue is acted on once. Its flags entry goes to 1 and cameraX2 takes
            // the keyCodesA entry at that index.
            if (lastStoredValue != -1 && !gameOver && flags[lastStoredValue] == 0) {
                flags[lastStoredValue] = 1;
                if ((key = lastStoredValue) != -1 && key <= keyCodesA.length) {
                    cameraX2 = keyCodesA[key];
                } else {
                    cameraX2 = -1;
                }
            }

            // The daily check fires once, because dailyTimer drops to -1 whether or not a bonus
            // was picked. A bonus is picked only while stats[10], [11] and [12] are zero and
            // lastStoredValue is not 12.
            if (dailyTimer >= 86400000L && !gameOver) {
                if (stats[10] == 0 && stats[11] == 0 && stats[12] == 0 && lastStoredValue != 12) {
                    bonusIndex = keyCodesB[randomScaled(keyCodesB.length)];
                }

                dailyTimer = -1L;
            }

            if (lastStoredValue != -1) {
                lastStoredValue = -1;
            }

            // Setting -1 switches getElapsedTime back to live time. It comes after the loop and
            // every check that relies on simulated time.
            lastTick2 = -1L;
        }
    }

    /**
     * Writes a fixed-order binary snapshot. Any reader must consume fields in exactly this order
     * and width, so new fields belong at the end, changed together with the reader.
     */
    private static void saveState() {
        // hintTimer is cleared whether or not the save succeeds.
        hintTimer = 0;

        try {
            frameDuration = System.currentTimeMillis();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeShort(stats.length);

            for (int index = 0; index < stats.length; index++) {
                out.writeInt(stats[index]);
            }

            out.writeLong(startTime);
            out.writeLong(lastTick);
            out.writeByte(difficulty2);
            out.writeInt(checksumA);
            out.writeInt(checksumB);

            // Exactly 10 channels, 9 phase levels and 3 phases are written whatever the array
            // lengths, so these arrays must hold at least that many entries.
            for (int channel = 0; channel < 10; channel++) {
                out.writeLong(channelTimes[channel]);
                out.writeShort(channelPitch[channel]);
                out.writeShort(channelVolume[channel]);
                out.writeBoolean(channelOn[channel]);
                out.writeLong(channelStart[channel]);
                out.writeLong(channelEnd[channel]);
                out.writeLong(channelDuration[channel]);
                out.writeLong(channelElapsed[channel]);
                out.writeInt(channelIndex[channel]);
            }

            out.writeBoolean(gameOver);
            out.writeLong(lastStartTime);
            out.writeLong(keyHeldTime);
            out.writeLong(keyRepeatTime);
            out.writeLong(keyDownTime);
            out.writeLong(keyUpTime);
            out.writeLong(playTimeA);
            out.writeLong(dragTime);
            out.writeLong(lastDragTime);
            out.writeLong(playTimeD);
            out.writeInt(counterA);
            out.writeInt(counterB);
            out.writeInt(counterC);
            out.writeBoolean(flagA2);
            out.writeBoolean(flagB);
            out.writeBoolean(flagC);
            out.writeBoolean(flagD);
            out.writeInt(counterD);
            out.writeLong(gestureStart);
            out.writeLong(gestureEnd);
            out.writeLong(gestureDelta);
            out.writeLong(gestureSpeed);
            out.writeBoolean(active);
            out.writeInt(counterE);

            for (byte flagIndex = 0; flagIndex < flags.length; flagIndex++) {
                out.writeByte(flags[flagIndex]);
            }

            out.writeBoolean(flagA);
            out.writeInt(counterG);
            out.writeInt(counterF);

            for (int level = 0; level < 9; level++) {
                out.writeBoolean(phaseOpen[level]);
                out.writeByte(phaseLevel[level]);
            }

            for (int phaseIndex = 0; phaseIndex < 3; phaseIndex++) {
                out.writeInt(phase[phaseIndex]);
                out.writeBoolean(phaseDone[phaseIndex]);
                // A null array is written as length 0, the same as an empty one, so a reader
                // cannot tell them apart.
                if (phaseCounts[phaseIndex] == null) {
                    out.writeInt(0);
                } else {
                    out.writeInt(phaseCounts[phaseIndex].length);

                    for (int entry = 0; entry < phaseCounts[phaseIndex].length; entry++) {
                        out.writeInt(phaseCounts[phaseIndex][entry]);
                    }
                }

                if (phaseTimes[phaseIndex] == null) {
                    out.writeInt(0);
                } else {
                    out.writeInt(phaseTimes[phaseIndex].length);

                    for (int entry = 0; entry < phaseTimes[phaseIndex].length; entry++) {
                        out.writeLong(phaseTimes[phaseIndex][entry]);
                    }
                }
            }

            byte[] payload = bytes.toByteArray();

            // Any exception while building the record or saving is swallowed, and the game carries
            // on.
            try {
                ByteArrayOutputStream recordBytes = new ByteArrayOutputStream();
                DataOutputStream recordOut;
                (recordOut = new DataOutputStream(recordBytes)).writeShort(cameraY);
                recordOut.writeInt(payload.length);
                recordOut.write(payload);
                byte[] record;
                payload = record = recordBytes.toByteArray();
                // rawRecord is filled before saveGame runs, between setFlag(true) and
                // setFlag(false).
                setFlag(true);
                record = payload;
                rawRecord = new byte[payload.length];
                System.arraycopy(record, 0, rawRecord, 0, record.length);
                saveGame();
                setFlag(false);
                recordOut.close();
                recordBytes.close();
            } catch (Exception ignored) {
            }

            out.close();
            bytes.close();
        } catch (IOException ignored) {
        }
    }

}
