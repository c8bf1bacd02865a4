/*
 * Runs a whole data-driven game on one full-screen canvas, keeping all state in static fields that
 * the game thread shares with the platform's paint and key callbacks. The thread started by
 * startGame enters run, which waits for the canvas to show, measures the screen and the clock
 * step, then loops in 50 ms frames. Each frame applies any requested screen switch, calls update
 * for the current screen's logic, and paints through repaintAndWait, the only window in which
 * paint draws. Resources come from the jar: a packed text table, a bitmap font, PNG images rebuilt
 * from compact chunk data, and a byte script of stats, scenes, menu groups and events. Menu
 * choices run script groups through runGroup, and catchUpTime replays the fixed-length ticks
 * missed while the game was closed before the state goes back to a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * The single instance acts only as the displayed canvas and as the Runnable of the game thread;
 * the constructor stores it in instance so static code can repaint it. Fields written by the key
 * and visibility callbacks are volatile, so the game loop sees changes made on the callback
 * thread.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    private static int screenOffsetX = 0;
    private static int screenOffsetY = 0;
    /**
     * Line height per font, filled by loadFont for font 0 only: the font's line height plus the
     * low byte of its line-spacing word. Menu rows, tooltips, dialog placement and the timer rows
     * all derive their heights from index 0.
     */
    private static int[] fontHeights = null;
    /**
     * Pixel widths of "0 00:00", "000", "00" and "0", measured once in loadFont. The first centres
     * the game timer and the others right-align the numbers drawn in menu rows.
     */
    private static int timeTextWidth = 0;
    private static int threeDigitWidth = 0;
    private static int twoDigitWidth = 0;
    private static int digitWidth = 0;
    /**
     * Screen that was showing when setPaused switched to the paused screen 9; setPaused restores
     * it on resume and puts -1 back.
     */
    private static int previousState = -1;
    /**
     * Screen whose logic update runs and whose drawing paint selects. Values used in the code: 0
     * start-up images, 1 main menu, 2 graphics loading bar, 3 game scene, 4 message dialog, 5
     * action menu, 6 catch-up bar, 7 first-run sound question, 8 help pages and 9 paused; -1 is a
     * transient value while a switch is pending.
     */
    private static int currentScreen = -1;
    /**
     * Start-up stage within screen 0: 0 while the image pair from loadStage(0) is shown, 1 after
     * update has loaded loadStage(1). Paint shows the pair only while this is not 1.
     */
    private static int splashStep = 0;
    /**
     * Screen the run loop switches to at the start of its next pass; -1 means stay. The loop
     * performs the loading tied to each target, so most code asks for a change by setting this
     * instead of writing currentScreen.
     */
    private static int requestedScreen = -1;
    /**
     * Index into helpTextIds of the help page shown on screen 8, or -1. Values 1 to 8 also select
     * a stat indicator, and together with 9 and 10 they decide where compact dialogs are placed in
     * paintDialog and how tall their text may be in setMessageLayout.
     */
    private static int helpPageIndex = -1;
    private static boolean flagActive;
    private static Image backgroundImage = null;
    private static Image overlayImage = null;
    /**
     * Id last handled by loadStage, compared so a repeated request does not reload the same image;
     * -1 after a release. loadStage(0) leaves it unchanged.
     */
    private static int backgroundId = -1;
    private static boolean firstRun = true;
    /**
     * Time at which the current start-up stage began; update compares it with the clock to decide
     * when screen 0 moves on.
     */
    private static long stateStartTime;
    /**
     * Progress of the bars on screens 2 and 6: progressStep counts finished steps and
     * progressStepCount is the total that paint scales the bar by.
     */
    private static int progressStep = 20;
    private static int progressStepCount = 100;
    /**
     * Set once the catch-up has run on screen 6, so update calls catchUpTime only once per visit;
     * the switch to screen 6 clears it.
     */
    private static boolean catchUpStarted = false;
    /**
     * Open stream over /gfxs.dat while screen 2 rebuilds graphics; closed and cleared on the last
     * loading step.
     */
    private static DataInputStream gfxStream;
    /**
     * Number of gfxData entries filled so far; the next rebuilt image is stored at this index.
     */
    private static int loadedGfxCount;
    /**
     * Rebuilt PNG bytes per image id, kept for the whole session so getImage can decode an image
     * again after it was released from images.
     */
    private static byte[][] gfxData;
    /**
     * Decoded images by id; null means not decoded yet or released. getImage fills entries on
     * demand, while loadScene, releaseUnusedImages and the run loop null them to free memory.
     */
    private static Image[] images;
    /**
     * Point around which animation frame offsets are applied; state 0 of the run loop moves it to
     * the canvas centre.
     */
    private static int animOriginX = 88;
    private static int animOriginY = 104;
    /**
     * Guards the one-time computation of menu and message geometry in state 0 of the run loop.
     */
    private static boolean layoutInitialized = false;
    /**
     * Set by script command 5. While true, getElapsedTime stays at gameOverTime, catchUpTime
     * simulates nothing, and the scene animation and the message queue are held back.
     */
    private static boolean gameOver = false;
    /**
     * Stat bar slot highlighted on the game screen: -1 none, 0 to 7 a slot. Help pages 1 to 8 set
     * the matching slot and other pages use -2, which hides the tooltip just like -1.
     */
    private static int selectedIndicator = -1;
    /**
     * When the selection last moved; update clears the selection after 16 seconds without
     * movement.
     */
    private static long indicatorSelectTime = 0L;
    /**
     * Playback state of the current scene animation, set by loadScene: frame count, current frame,
     * loops left before switching to baseScene, the scene to switch to, and the time the current
     * frame started.
     */
    private static short animFrameCount;
    private static short animFrame;
    private static short animLoopsLeft;
    private static short baseScene;
    private static long animFrameTime;
    /**
     * Per-frame tables of the current scene, shared with the scene tables from loadFrames: image
     * ids, frame durations in ms, and x and y offsets from animOrigin, one entry per image in a
     * frame.
     */
    private static short[][] animImageIds;
    private static short[] animFrameDurations;
    private static short[][] animOffsetsX;
    private static short[][] animOffsetsY;
    /**
     * Message text id per scene number, used once per scene by catchUpTime through sceneSeen;
     * scenes at or past the table length get none, and scene 0 has -1.
     */
    private static int[] sceneTextIds = {-1, 240, 242, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253};
    /**
     * Candidates for the once-a-day pick in catchUpTime; the chosen id is stored in pendingEffect
     * for update.
     */
    private static int[] dailyEffectIds = {254, 255, 256};
    /**
     * Text ids of the help pages, one per value of helpPageIndex from 0 to 12.
     */
    private static int[] helpTextIds = {15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27};
    /**
     * True while the resume question of setPaused is open, so a nested pause or resume does not
     * open a second one.
     */
    private static boolean inConfirmDialog;
    /**
     * Image shown as the busy overlay by setOverlay; taken from icon slot 55 when graphics loading
     * ends.
     */
    private static Image loadingImage;
    /**
     * Left edge of the 128-pixel stat bar strip; -1 until drawScene first centres it.
     */
    private static int statBarsX;
    /**
     * Tooltip text scroll: scrollPos is the offset in pixels and scrollStep is +1 or -1.
     */
    private static int scrollPos;
    private static int scrollStep;
    /**
     * Strings waiting to be shown on the game screen, one per update tick; clearEvents empties it
     * after a restart.
     */
    private static Vector messageQueue;
    /**
     * Scene whose images are currently decoded; loadScene frees and loads images only when asked
     * for a different scene.
     */
    private static int loadedScene;
    /**
     * The value -5999 means unset. The game screen stores the menu level and the item to open
     * with, and the action menu reads each once and puts the sentinel back.
     */
    private static int actionMenuStartGroup;
    private static int actionMenuPreselect;
    /**
     * Last record read from the game store, header included; kept after loadGameData copies the
     * payload out.
     */
    private static byte[] savedGameRecord;
    /**
     * Work handed from the script to update: an event text id, a started scene marker, a one-time
     * scene text and a daily effect. Each is -1 when nothing is pending.
     */
    private static short pendingEvent;
    private static int startedScene;
    private static int pendingSceneText;
    private static int pendingEffect;
    /**
     * Set by script command 5 together with gameOver; update then shows the end texts and restarts
     * the game on its next tick.
     */
    private static boolean resetRequested;
    /**
     * Becomes 0 once initSound has run; handleAction(-3) and the sound toggle put it back to -1 so
     * the sound can be started again.
     */
    private static int soundInitState;
    /**
     * Track that playTrack last started, or -1; setPaused replays it on resume while sound is on.
     */
    private static int currentMusicTrack;
    /**
     * Flag word per music track, read by playTrack and loadSound.
     */
    private static int[] musicTrackFlags;
    private static final byte[] alphaChunkData;
    /**
     * Count of bytes consumed from /gfxs.dat by the PNG rebuilding in update; it starts at 2,
     * matching the short image count read first.
     */
    private static int bytesRead;
    /**
     * Layout of the current message or menu title as built by wrapText: 16 header ints followed by
     * one packed entry per line. nextPage and previousPage move its page window in place.
     */
    private static int[] textLayout;
    /**
     * Milliseconds left before the menu title turns to its next page; reloaded from the layout's
     * page time after each turn.
     */
    private static int pageTurnCountdown;
    /**
     * Text drawn by the dialog; setMessageLayout sets it in modes 0 and 2, while menu titles only
     * set titleChars.
     */
    private static char[] textBuffer;
    /**
     * Text ids for the yes and no items of the first-run sound question.
     */
    private static int promptYesTextId;
    private static int promptNoTextId;
    /**
     * Time of the last value change of an adjustable menu item, spacing the auto-repeat while a
     * key is held.
     */
    private static long lastRepeatTime;
    /**
     * Selects the entry of the button, highlight and disabled colour tables: 2 for the main menu,
     * 0 for the action menu and 1 for the history list.
     */
    private static int colorIndex;
    /**
     * First list row shown in the current menu; paintItemList moves it so the cursor stays
     * visible.
     */
    private static int firstVisibleItem;
    private static int animationTimer;
    /**
     * True while runMenu is active; paintItemList draws nothing otherwise.
     */
    private static boolean inMenu;
    /**
     * Height of the list area in pixels, computed by runMenu as 16 per shown row plus 14 when
     * there is no title or the list scrolls.
     */
    private static int menuHeight;
    /**
     * Whether the current message pages forward by itself after autoPageDelay; showPrompt and
     * showMessageText decide it from the screen and the caller.
     */
    private static boolean autoPageMessages;
    /**
     * layoutDirty asks paintDialog to measure and place the dialog box again; redrawBackground
     * asks it to repaint the screen under the box.
     */
    private static boolean layoutDirty;
    private static boolean redrawBackground;
    /**
     * inGame makes paintScreen draw the game scene under a message on screen 4; compactMode marks
     * messages opened from the help pages, which use smaller boxes placed by helpPageIndex.
     */
    private static boolean inGame;
    private static boolean compactMode;
    /**
     * Dialog geometry computed by paintDialog while layoutDirty is set, then reused on later
     * frames.
     */
    private static int dialogTextX;
    private static int dialogTextY;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    /**
     * Set when the text has more lines than fit on one page, which adds arrow space to the box;
     * dialogVisible gates all dialog drawing.
     */
    private static boolean dialogShowsArrows;
    private static boolean dialogVisible;
    /**
     * Soft key icon codes that paintItemList passes to drawSoftKeyIcon; -1 draws nothing.
     */
    private static int leftSoftKeyIcon;
    private static int rightSoftKeyIcon;
    /**
     * Which menu row owns the label scroll, its offset in pixels and its direction;
     * resetScrollState clears them.
     */
    private static int scrollingLabelItem;
    private static int labelScrollOffset;
    private static int labelScrollStep;
    /**
     * Top row and cursor as last painted, so paintItemList can repaint only rows that changed; -1
     * forces a full first paint.
     */
    private static int paintedFirstItem;
    private static int paintedCursorItem;
    /**
     * Forces paintItemList to repaint the background and every row on the next frame.
     */
    private static boolean repaintAll;
    /**
     * Three-entry colour tables indexed by colorIndex: button fill, selected fill, and the greyed
     * arrow colour.
     */
    private static int[] buttonColors;
    private static int[] highlightColors;
    private static int[] disabledColors;
    /**
     * Stat bar colours: entries 0 and 1 the frame and background, 2 and 3 the main fill, 4 and 5
     * the left column of a split bar.
     */
    private static int[] barColors;
    /**
     * Vertical offset that centres a text line in a 15-pixel menu row, computed in loadFont.
     */
    private static int rowTextOffsetY;
    /**
     * Most menu rows shown at once, and the left edge of the 100-pixel menu column; both set once
     * in state 0 of the run loop.
     */
    private static int maxItems;
    private static int menuColumnX;
    /**
     * Top of the list area, centring menuHeight on the canvas; rows start 7 pixels below it when
     * there is no title.
     */
    private static int menuTop;
    /**
     * Width and height available to message text, the canvas size minus margins, set once in state
     * 0.
     */
    private static int messageWrapWidth;
    private static int messageWrapHeight;
    /**
     * Both follow the sound choices; musicEnabled is the one stored in the config record and
     * drives the on/off menu item.
     */
    private static boolean soundOptionOn;
    private static boolean musicEnabled;
    /**
     * Byte stored in and read back from the config record alongside musicEnabled; loadConfig first
     * resets it to 50.
     */
    private static int configByte;
    /**
     * Complete game record, header and payload, prepared by saveState for saveGame.
     */
    private static byte[] rawRecord;
    private static String[] appPropertyKeys;
    /**
     * lastClockReading is the system time of the last updatePlayTime call and gameClockMillis the
     * play clock it advances; both go to the config record so the play clock continues across
     * runs.
     */
    private static long lastClockReading;
    private static long gameClockMillis;
    private static boolean timeSynced;
    /**
     * Script variables indexed by stat number. Bars treat 100000 as full, and the coin and
     * percentage displays divide by 1000.
     */
    private static int[] stats;
    /**
     * Stat values at the last load or new game; the tooltip compares against them to choose its
     * trend mark.
     */
    private static int[] previousStats;
    /**
     * Deferred stat changes from commands marked with byte 12: a value, and whether it replaces
     * the stat or adds to it. runGroup, applyUpdates and catchUpTime merge and clear them.
     */
    private static int[] pendingStatValues;
    private static boolean[] pendingStatReplace;
    /**
     * Clamp ranges read from the script: stat number, minimum and maximum, applied after script
     * code runs.
     */
    private static short[] statLimitIds;
    private static int[] statLimitMins;
    private static int[] statLimitMaxes;
    /**
     * Maps an icon slot to an image id; filled from the script and used wherever the code draws a
     * named icon.
     */
    private static short[] iconIds;
    /**
     * Per random event table: the lowest event id and how many ids above it command 3 may pick.
     */
    private static short[] randomEventBases;
    private static short[] randomEventSpans;
    /**
     * One byte per scene, set to 1 once the scene's text has been queued by catchUpTime; saved
     * with the game.
     */
    private static byte[] sceneSeen;
    /**
     * Last scene started by a script command; catchUpTime reads it for the once-per-scene text,
     * the counter rule and the daily pick, then resets it to -1.
     */
    private static short lastStartedScene;
    /**
     * Scene tables filled by loadFrames and indexed by scene id: loop count, frame count,
     * per-frame image ids, delays and offsets.
     */
    private static byte[] sceneLoopCounts;
    private static short[] sceneFrameCounts;
    private static short[][][] sceneFrameImageIds;
    private static short[][] frameDelays;
    private static short[][][] sceneFrameOffsetsX;
    private static short[][][] sceneFrameOffsetsY;
    private static Random random;
    /**
     * Number of menu groups in the script. Each group has a name, icon slot, category, menu value,
     * visibility conditions, and a list of options with their own conditions, commands and
     * alternative commands.
     */
    private static int groupCount;
    /**
     * Number shown beside a group's menu item; 1001 to 1003 are replaced by 1000 plus stats 17 to
     * 19 in the action menu.
     */
    private static short[] groupMenuValues;
    private static short[] groupNameIds;
    private static short[] groupIconSlots;
    /**
     * Category of each group: -1 lists it at the top level of the action menu, other values list
     * it under that category's entry.
     */
    private static short[] groupCategories;
    private static byte[] groupConditionCounts;
    private static byte[][] groupConditions;
    private static byte[] optionCounts;
    /**
     * Timer slot of each group and option, an index into lastRunTimes; condition 0 measures the
     * time since that slot last ran.
     */
    private static short[] groupTimerSlots;
    private static short[][] optionTimerSlots;
    private static byte[][] optionCommandCounts;
    private static byte[][] optionAltCommandCounts;
    private static byte[][] optionConditionCounts;
    /**
     * Whether running an option adds a history entry while missedSeveralTicks is set; read from
     * the script as a byte equal to 12.
     */
    private static boolean[][] optionRecordsHistory;
    private static byte[][][] optionCommands;
    private static byte[][][] optionAltCommands;
    private static byte[][][] optionConditions;
    /**
     * Distinct non-negative group categories in order of first appearance, and which of them
     * currently have a visible group.
     */
    private static short[] categoryIds;
    private static boolean[] categoryVisible;
    /**
     * Script events checked on every simulated tick by applyUpdates, with the same condition and
     * command layout as group options.
     */
    private static int eventCount;
    private static short[] eventTimerSlots;
    private static byte[] eventCommandCounts;
    private static byte[] eventAltCommandCounts;
    private static byte[] eventConditionCounts;
    private static boolean[] eventRecordsHistory;
    private static byte[][] eventCommands;
    private static byte[][] eventAltCommands;
    private static byte[][] eventConditions;
    /**
     * Running count of timer slots handed out by loadGroups; it sizes lastRunTimes.
     */
    private static short timerSlotCount;
    /**
     * Play-clock time at which each timer slot's commands last ran.
     */
    private static long[] lastRunTimes;
    /**
     * Byte block being decoded by evaluateConditions or executeCommands, and the read position in
     * it.
     */
    private static byte[] scriptBuffer;
    private static int scriptPos;
    /**
     * startTime is the play-clock origin of the game; lastTick the play-clock time up to which
     * ticks have been simulated; simulatedTickTime the clock value used while catch-up runs, -1
     * otherwise.
     */
    private static long startTime;
    private static long lastTick;
    private static long simulatedTickTime;
    /**
     * saveSlot is stored and restored with the game; saveVersion above 0 makes
     * refreshGroupVisibility hide every group.
     */
    private static byte saveSlot;
    private static int saveVersion;
    /**
     * Play-clock time between the last save and the load, or -1; catchUpTime uses a value of a day
     * or more for its once-a-day pick.
     */
    private static long timeAwayAtLoad;
    /**
     * History of recorded events, newest at index 0, up to 10 entries: play time, scene, event
     * text id, unread flag, and the durations and coins current when it was added.
     */
    private static int historySize;
    private static long[] historyTimes;
    private static short[] historyScenes;
    private static short[] historyValues;
    private static boolean[] historyUnread;
    /**
     * Number of unread history entries, shown on the game screen beside its icon.
     */
    private static byte unreadCount;
    private static long[] historyAwakeDurations;
    private static long[] historySickDurations;
    private static long[] historyDirtyDurations;
    private static long[] historyAsleepDurations;
    private static int[] historyCoinsEarned;
    /**
     * Entries added to history during the current group or tick; fillNewHistoryEntries fills that
     * many slots from index 0.
     */
    private static byte newHistoryEntryCount;
    /**
     * Set when the current catch-up replays more than one tick; only then do recorded commands add
     * history entries.
     */
    private static boolean missedSeveralTicks;
    /**
     * Visible groups plus the number of categories, used to size the getChild buffers;
     * groupVisible holds the per-group result of the visibility conditions.
     */
    private static int visibleCount;
    private static boolean[] groupVisible;
    /**
     * Length of the most recent closed interval per clock, shown in the end-of-state messages.
     */
    private static long lastAwakeDuration;
    private static long lastSickDuration;
    private static long lastDirtyDuration;
    private static long lastAsleepDuration;
    /**
     * Sum of all closed intervals per clock, shown in the stats summary.
     */
    private static long totalAwakeTime;
    private static long totalSickTime;
    private static long totalDirtyTime;
    private static long totalAsleepTime;
    /**
     * Coins of the latest payout and the running totals of coins earned and spent, all in stat
     * units where 1000 is one coin.
     */
    private static int lastCoinsEarned;
    private static int totalCoinsEarned;
    private static int totalCoinsSpent;
    /**
     * Whether each interval clock is open; its start time is in the matching Since field.
     */
    private static boolean awakeClockRunning;
    private static boolean sickClockRunning;
    private static boolean dirtyClockRunning;
    private static boolean asleepClockRunning;
    /**
     * Copy of stats[9] taken before a group or tick runs; tickTimers counts a drop since then as
     * coins spent.
     */
    private static int coinsSnapshot;
    private static long awakeSince;
    private static long sickSince;
    private static long dirtySince;
    private static long asleepSince;
    /**
     * Update ticks left before a save; runGroup sets 5, so the save happens on the fourth update
     * tick, when the count reaches 1.
     */
    private static int saveCountdown;
    /**
     * Set when command 9 writes stat 20; the next catch-up tick copies stats[14] into stats[20]
     * for tickTimers to bank.
     */
    private static boolean coinPayoutPending;
    /**
     * Play time at game over, returned by getElapsedTime from then on.
     */
    private static long gameOverTime;
    /**
     * Values 0 and 2 select the two sets of start adjustments in initGame; 1, the default, applies
     * none.
     */
    private static int difficulty;
    /**
     * Day number of the last catch-up tick, play time divided by 86400000; a change starts a new
     * day.
     */
    private static int elapsedDayCount;
    /**
     * Cleared during a day by low stats[1], stats[11] equal to 2, or running the group named by
     * text 56; a new day with it still set raises stats[0] by 1000.
     */
    private static boolean goodDay;
    private static int counterF;
    private static boolean bonusActive;
    private static int bonusCount;
    /**
     * Per-slot data saved and loaded with the game; phaseCounts and phaseTimes are variable-length
     * arrays written with their length.
     */
    private static int[] portfolioIds;
    private static long[][] phaseTimes;
    private static int[][] phaseCounts;
    private static boolean[] portfolioLocked;
    private static byte[] achievementLevels;
    private static boolean[] achievementsUnlocked;
    /**
     * Open pack file: entry offsets, stream, read position within the file and name; packPosition
     * -1 means no pack is open.
     */
    private static int[] packOffsets;
    private static DataInputStream packStream;
    private static int packPosition;
    private static String packName;
    /**
     * Text of the menu title or message being laid out; handleKeyAction pages through it.
     */
    private static char[] titleChars;
    /**
     * Menu items built by addMenuItem, 26 slots: label, id returned on selection, icon slot,
     * disabled flag, type (0 plain, 1 on/off, 2 and 3 adjustable, 4 numbered), value, packed range
     * and bound option handler.
     */
    private static char[][] itemNames;
    private static short[] itemIds;
    private static int[] itemIconSlots;
    private static boolean[] itemDisabled;
    private static byte[] itemTypes;
    private static short[] itemValues;
    private static int[] itemRanges;
    private static int[] itemHandler;
    private static int menuParam;
    /**
     * Index of the highlighted menu item and the number of items added so far.
     */
    private static int cursorItem;
    private static int itemCount;
    private static int menuItemTotal;
    /**
     * Menu paging style; 3 turns up and down into page turns of the title instead of cursor moves.
     */
    private static int menuStyle;
    /**
     * menuDone ends the loops of runMenu and showMessage; selectedId is the chosen item's id;
     * hasResult reports how the menu or message was left.
     */
    private static boolean menuDone;
    private static int selectedId;
    private static boolean hasResult;
    /**
     * Auto-paging delay of the current message in ms, and when its current page was shown.
     */
    private static int autoPageDelay;
    private static long pageShownTime;
    /**
     * Key action that dismisses a message at once: 11 while showPrompt or showMessageText is
     * showing one, -999 otherwise.
     */
    private static int messageSkipKey;
    private static int touchedItem;
    /**
     * When true, runMenu discards the item ids and values on exit; beginMenu sets it.
     */
    private static boolean clearMenuOnExit;
    /**
     * Buffer handed out by openOutputStream and written by flushRecord as one record into
     * recordStore.
     */
    private static ByteArrayOutputStream byteStream;
    private static RecordStore recordStore;
    /**
     * Gate for all music: playTrack does nothing while it is false.
     */
    private static boolean musicAllowed;
    /**
     * Sound object created by loadSound and stopped by stopSound.
     */
    private static Sound currentSound;
    /**
     * Text rows reached by getText with ids past the loaded table.
     */
    private static char[][] extraTextRows;
    /**
     * Text rows decoded by loadTextTable, indexed by text id.
     */
    private static char[][] textTableRows;
    /**
     * Text returned and emptied by getText(-2).
     */
    private static StringBuffer logBuffer;
    /**
     * Logical clip rectangle kept alongside the Graphics clip, so intersectClip can narrow from it
     * for each glyph.
     */
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int soundQueue;
    /**
     * Random source of randomScaled; state 0 of the run loop reseeds it with a fixed value, so its
     * sequence repeats on every run.
     */
    private static Random[] randoms;
    /**
     * Per-word page times for three text speeds; the middle one gives the defaults of 1500 ms per
     * page and 500 ms per counted word.
     */
    private static int[] textSpeedWordTimes;
    private static int pageBaseTime;
    private static int pageTimePerWord;
    /**
     * Character drawn right after a line that wrapText had to cut.
     */
    private static char[] dashChars;
    /**
     * Bitmap font tables per font index, of which loadFont fills index 0: glyph sheet, characters
     * in glyph order, packed source rectangles, packed metrics, line spacing, spacing word,
     * one-char-per-glyph flag and colour.
     */
    private static Image[] fontImages;
    private static String[] fontChars;
    private static int[][] fontGlyphPositions;
    private static int[][] fontGlyphMetrics;
    private static short[] fontLineSpacing;
    private static short[] fontSpacing;
    private static boolean[] fontSingleCharGlyphs;
    private static int[] fontColors;
    /**
     * The canvas created by the midlet; static code repaints it through this reference.
     */
    private static GameCanvas instance;
    /**
     * The midlet, used for resources, application properties and the exit request.
     */
    private static MainMidlet controller;
    private static Display display;
    /**
     * Thread running run; the frame loop ends when this no longer names the running thread, which
     * stopGame brings about by clearing it.
     */
    private static volatile Thread gameThread;
    /**
     * Top-level loop state: 0 does the one-time setup, 1 skips the logic, 3 marks the pause loop
     * inside adjustForPause, and other values run the normal screen logic. nextState, when not -1,
     * replaces it at the end of a frame.
     */
    private static volatile int gameState;
    private static int nextState;
    /**
     * Set by the quit choice of the main menu; ends the frame loop and asks the midlet to exit.
     */
    private static boolean finished;
    /**
     * Visibility bits: 1 hidden or paused, 2 shown again, 4 and 8 further pause triggers that
     * adjustForPause honours, 16 clears 8 while waiting. The two times bracket the interruption.
     */
    private static volatile int interruptFlags;
    private static volatile long interruptStartTime;
    private static volatile long interruptEndTime;
    /**
     * Average clock step in ms measured by run; sleepFrame ignores timings too short to measure
     * against it.
     */
    private static int clockResolution;
    /**
     * frameStartTime is when the current frame began; frameLag carries the sleep shortfall or
     * excess into the next frame, capped at 1000.
     */
    private static long frameStartTime;
    private static int frameLag;
    /**
     * Running totals of frame time added by adjustForPause.
     */
    private static long frameBudget;
    private static long frameLimit;
    /**
     * paintBlocked makes paint return at once outside repaintAndWait; paintInProgress makes a
     * nested repaintAndWait return while paint is drawing.
     */
    private static volatile boolean paintBlocked;
    private static volatile boolean paintInProgress;
    /**
     * Graphics of the paint call in progress; the static drawing code uses it and paint clears it
     * when done.
     */
    private static Graphics screenGraphics;
    /**
     * Canvas size, read by run once both are non-zero.
     */
    private static int canvasWidth;
    private static int canvasHeight;
    /**
     * Image drawn instead of the screen while set; setOverlay sets and clears it, and
     * busyOverlaySuppressed turns setOverlay off during start-up.
     */
    private static Image busyOverlayImage;
    private static boolean busyOverlaySuppressed;
    /**
     * Raw key codes of the last press (-99999 when none) and action codes: heldKeyAction while the
     * key is down, pressedKeyAction latched until consumed. Actions: 1 up, 2 right, 3 down, 4
     * left, 9 fire or 5, 10 and 11 the soft keys, 12 star, 13 pound, 5 to 8 the corner digits, 17
     * any other game action.
     */
    private static volatile int lastKey;
    private static volatile int heldKeyAction;
    private static volatile int lastKeyCode;
    private static volatile int pressedKeyAction;
    /**
     * Set by keyPressed and cleared by resetKeys.
     */
    private static volatile boolean clipped;
    /**
     * Fixed-point factor, 1024 being 1.0, applied to sleep requests and recalibrated by sleepFrame
     * from measured sleeps.
     */
    private static int sleepScale;

    static {
        int[] textIds = {262, 266, 261, 267, 264, 263, 269, 268, 265};
        int[] imageIds = {32, 36, 31, 37, 34, 33, 39, 38, 35};
        int[] extraTextIds = {271, 272, 273, 274};
        inConfirmDialog = false;
        statBarsX = -1;
        messageQueue = new Vector<>();
        // The action menu checks for exactly -5999 to tell that no start group or preselection was
        // stored.
        actionMenuStartGroup = -5999;
        actionMenuPreselect = -5999;
        pendingEvent = -1;
        startedScene = -1;
        pendingSceneText = -1;
        pendingEffect = -1;
        resetRequested = false;
        int[] allowedIds = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 19, 20, 21, 51, 53, 54, 61, 62, 56, 57, 58,
                59};
        soundInitState = -1;
        currentMusicTrack = -1;
        // The single entry has bit 31 and bit 14 set and masks to 0x4200 in loadSound, so track 0
        // reads /music whole, builds a tone-format sound and starts it right after loading.
        musicTrackFlags = new int[]{-2147466752};
        alphaChunkData = new byte[]{0};
        bytesRead = 2;
        char[] paletteChunk = {'P', 'L', 'T', 'E'};
        promptYesTextId = 28;
        promptNoTextId = 29;
        colorIndex = 2;
        firstVisibleItem = 0;
        animationTimer = 0;
        inMenu = false;
        autoPageMessages = false;
        layoutDirty = true;
        redrawBackground = true;
        inGame = false;
        compactMode = false;
        dialogShowsArrows = false;
        dialogVisible = true;
        leftSoftKeyIcon = -1;
        rightSoftKeyIcon = -1;
        paintedFirstItem = -1;
        paintedCursorItem = -1;
        repaintAll = true;
        buttonColors = new int[]{6124694, 6783860, 11301777};
        highlightColors = new int[]{10799060, 10799060, 14137053};
        int[] warmColors = {16762836, 16762836, 16758493};
        int[] mixedColors = {11851748, 16762836, 16758493};
        disabledColors = new int[]{7829367, 7829367, 7829367};
        int[] levelColors = {0, 6750512, 11731540, 7364499, 9348024, 9551593, 11141113};
        int[] stepColors = {0, 0, 6750512, 6750512, 7364499, 7364499, 9348024};
        barColors = new int[]{6198455, 8959231, 30531, 43845, 11599989, 15990784};
        rowTextOffsetY = 0;
        maxItems = 0;
        menuColumnX = 0;
        menuTop = 0;
        messageWrapWidth = 0;
        messageWrapHeight = 0;
        soundOptionOn = false;
        musicEnabled = false;
        configByte = 100;
        rawRecord = null;
        // getText(-3) reads this application property.
        appPropertyKeys = new String[]{"MIDlet-Version"};
        lastClockReading = -1L;
        timeSynced = false;
        // seconds per year, month, week, day, hour, minute and second
        int[] secondsPerUnit = {31536000, 2628000, 604800, 86400, 3600, 60, 1};
        stats = null;
        previousStats = null;
        pendingStatValues = null;
        pendingStatReplace = null;
        statLimitIds = null;
        statLimitMins = null;
        statLimitMaxes = null;
        iconIds = null;
        randomEventBases = null;
        randomEventSpans = null;
        sceneSeen = null;
        sceneLoopCounts = null;
        sceneFrameCounts = null;
        sceneFrameImageIds = null;
        frameDelays = null;
        sceneFrameOffsetsX = null;
        sceneFrameOffsetsY = null;
        random = new Random();
        groupCount = 0;
        groupMenuValues = null;
        groupNameIds = null;
        groupIconSlots = null;
        groupCategories = null;
        groupConditionCounts = null;
        groupConditions = null;
        optionCounts = null;
        groupTimerSlots = null;
        optionTimerSlots = null;
        optionCommandCounts = null;
        optionAltCommandCounts = null;
        optionConditionCounts = null;
        optionRecordsHistory = null;
        optionCommands = null;
        optionAltCommands = null;
        optionConditions = null;
        categoryIds = null;
        categoryVisible = null;
        eventCount = 0;
        eventTimerSlots = null;
        eventCommandCounts = null;
        eventAltCommandCounts = null;
        eventConditionCounts = null;
        eventRecordsHistory = null;
        eventCommands = null;
        eventAltCommands = null;
        eventConditions = null;
        timerSlotCount = 0;
        lastRunTimes = null;
        scriptBuffer = null;
        scriptPos = 0;
        startTime = System.currentTimeMillis();
        simulatedTickTime = -1L;
        saveSlot = 0;
        saveVersion = 0;
        historySize = 0;
        // History arrays hold 10 entries; executeCommands shifts them down and drops the oldest.
        historyTimes = new long[10];
        historyScenes = new short[10];
        historyValues = new short[10];
        historyUnread = new boolean[10];
        unreadCount = 0;
        historyAwakeDurations = new long[10];
        historySickDurations = new long[10];
        historyDirtyDurations = new long[10];
        historyAsleepDurations = new long[10];
        historyCoinsEarned = new int[10];
        missedSeveralTicks = false;
        visibleCount = 0;
        groupVisible = null;
        lastAwakeDuration = 0L;
        lastSickDuration = 0L;
        lastDirtyDuration = 0L;
        lastAsleepDuration = 0L;
        totalAwakeTime = 0L;
        totalSickTime = 0L;
        totalDirtyTime = 0L;
        totalAsleepTime = 0L;
        lastCoinsEarned = 0;
        totalCoinsEarned = 0;
        totalCoinsSpent = 0;
        awakeClockRunning = false;
        sickClockRunning = false;
        dirtyClockRunning = false;
        asleepClockRunning = false;
        saveCountdown = 0;
        coinPayoutPending = false;
        difficulty = 1;
        elapsedDayCount = 0;
        goodDay = true;
        bonusActive = false;
        bonusCount = 0;
        portfolioIds = new int[3];
        // Empty per-slot arrays, so saveState writes a zero length for each until data is added.
        phaseTimes = new long[3][0];
        phaseCounts = new int[3][0];
        portfolioLocked = new boolean[3];
        achievementLevels = new byte[9];
        achievementsUnlocked = new boolean[9];
        packPosition = -1;
        menuDone = false;
        selectedId = -1;
        hasResult = false;
        messageSkipKey = -999;
        musicAllowed = false;
        extraTextRows = new char[10][];
        logBuffer = new StringBuffer();
        soundQueue = 0;
        randoms = new Random[]{new Random()};
        // With the middle speed a page shows for 3 x 500 = 1500 ms plus 500 ms per counted word.
        textSpeedWordTimes = new int[]{750, 500, 250};
        pageBaseTime = 3 * textSpeedWordTimes[1];
        pageTimePerWord = textSpeedWordTimes[1];
        dashChars = new char[]{'-'};
        nextState = -1;
        finished = false;
        interruptFlags = 0;
        interruptStartTime = 0L;
        interruptEndTime = 0L;
        // Painting starts blocked; only repaintAndWait opens it.
        paintBlocked = true;
        paintInProgress = false;
        busyOverlaySuppressed = false;
        lastKey = -99999;
        heldKeyAction = 0;
        lastKeyCode = -99999;
        pressedKeyAction = 0;
        clipped = false;
        // 1024 leaves the first sleeps unscaled.
        sleepScale = 1024;
    }

    /**
     * Builds font 0 from the /font.bin pack: entry 0 is the glyph sheet and entry 1 the glyph
     * table, read as a short glyph count, a flag byte, the spacing word, the line-spacing word and
     * one record per glyph. It also sets the row offset and the digit widths, so it has to run
     * before any text is measured, since measureText reads the tables filled here.
     */
    private static void loadFont() {
        fontImages = new Image[2];
        fontChars = new String[2];
        fontGlyphPositions = new int[2][];
        fontSpacing = new short[2];
        fontSingleCharGlyphs = new boolean[2];
        fontGlyphMetrics = new int[2][];
        fontLineSpacing = new short[2];
        fontColors = new int[2];
        Image image = loadImage("/font.bin", 0, 0, 0);
        byte[] data = loadResource("/font.bin", 1);
        fontImages[0] = image;
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        try {
            short glyphCount = stream.readShort();
            byte flags = stream.readByte();
            fontSingleCharGlyphs[0] = (flags & 1) == 1;
            fontSpacing[0] = stream.readShort();
            fontLineSpacing[0] = stream.readShort();
            int[] sizes = fontGlyphMetrics[0] = new int[glyphCount];
            // each glyph maps one char, or two chars when the flag bit is clear
            int charShift = fontSingleCharGlyphs[0] ? 0 : 1;
            char[] chars = new char[glyphCount << charShift];
            int[] positions = fontGlyphPositions[0] = new int[glyphCount];
            for (int glyph = 0; glyph < glyphCount; glyph++) {
                // Each glyph record holds its character or character pair, a packed source
                // rectangle in the sheet (x, y, width, height, one byte each from high to low) and
                // packed metrics (x offset, y offset, advance, cell height).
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
        int[] heights = fontHeights = new int[2];
        // getLineHeight gives the high byte of the line-spacing word minus its low byte, and
        // adding the low byte back gives the high byte: a word of 0x0C02 gives 10 and then 12.
        int fontHeight = getLineHeight(0);
        heights[0] = fontHeight + (fontLineSpacing[0] & 0xff);
        // Subtraction binds tighter than the shift, so this is (15 - fontHeights[0]) >> 1, which
        // centres a line in a 15-pixel row. A height of 11 gives 2. A height of 16 gives -1,
        // because the arithmetic shift rounds toward negative infinity.
        rowTextOffsetY = 15 - fontHeights[0] >> 1;
        timeTextWidth = measureString(0, "0 00:00");
        threeDigitWidth = measureString(0, "000");
        twoDigitWidth = measureString(0, "00");
        digitWidth = measureString(0, "0");
    }

    /**
     * Reacts to lifecycle codes from the constructor (0), startGame (1), run (7 and 8) and
     * stopGame (3); only code 3 has an effect.
     */
    private static void handleCommand(int command) {
        switch (command) {
            case 0:
                return;
            // The game is saved only in state 3, but every command 3 stops the sound.
            case 3:
                if (currentScreen == 3) {
                    saveState();
                }
                stopSound(true);
                break;
            default:
                break;
        }
    }

    /**
     * Switches to the paused screen 9 on a pause and restores the earlier screen on resume.
     * Resuming from the game screen first shows a two-item menu over the scene whose second item
     * (id 1) asks for the main menu; music that was current is then restarted when sound is on.
     */
    private static void setPaused(boolean pause) {
        if (pause && currentScreen != 9) {
            previousState = currentScreen;
            currentScreen = 9;
            stopSound(true);
            return;
        }
        // A pause request while already paused, or a re-entrant call while a confirmation dialog is
        // open, only marks the screen for repaint. This keeps the pause, and keeps a second dialog
        // from stacking on the first.
        if (!pause && !inConfirmDialog) {
            if (previousState == 3 && !inConfirmDialog) {
                inConfirmDialog = true;
                repaintAll = true;
                // beginMenu allocates the item arrays before addMenuItem fills them; the mode 1
                // title sits above the two items.
                beginMenu(0);
                setMessageLayout(getText(237), 1, 0);
                addMenuItem(0, getText(238), 17, true);
                addMenuItem(1, getText(239), 16, false);
                setSoftKeyIcons(64, -1);
                // Only choice 1 sets requestedScreen. Any other answer leaves requestedScreen as it was,
                // and the state is restored either way.
                switch (runMenu(-1)) {
                    case 1:
                        {
                            requestedScreen = 1;
                            break;
                        }
                    default:
                        break;
                }
                inConfirmDialog = false;
            }
            currentScreen = previousState;
            previousState = -1;
            repaintAll = true;
            redrawBackground = true;
            repaintAndWait();
            int track;
            // The track stopped by the pause is played again only while sound is on
            // (musicEnabled or soundOptionOn). Otherwise it stays set for a later resume.
            if ((track = currentMusicTrack) != -1 && (musicEnabled || soundOptionOn)) {
                // The slot is cleared before playTrack runs, so its "already current" check does
                // not skip the restart.
                currentMusicTrack = -1;
                playTrack(track);
            }
            // The full-redraw flags are raised again after the track is restarted. This way the
            // first frame after resuming redraws everything.
            repaintAll = true;
            redrawBackground = true;
            return;
        }
        repaintAll = true;
    }

    /**
     * Draws a 10 by 10 square in the caller's current colour with a light top-left edge and a dark
     * bottom-right edge, as the base of each soft key icon.
     */
    private static void drawBevelBox(int x, int y, int unusedWidth, int unusedHeight) {
        screenGraphics.fillRect(x, y, 10, 10);
        screenGraphics.fillRect(x + 3, y + 3, 4, 4);
        int height = 9;
        int width = 9;
        // light top and left edges, dark bottom and right edges
        screenGraphics.setColor(16777215);
        screenGraphics.drawLine(x, y, x + width, y);
        screenGraphics.drawLine(x, y, x, y + height);
        screenGraphics.setColor(0);
        screenGraphics.drawLine(x + width, y, x + width, y + height);
        screenGraphics.drawLine(x, y + height, x + width, y + height);
    }

    // Draws the icon of a soft key in the lower corners of the screen.
    private static void drawSoftKeyIcon(int icon) {
        // Each icon sits in a 10-pixel box inset 1 pixel from a bottom corner: 61 and 64 on the
        // left, 62, 63 and 65 on the right. Other codes, including -1, draw nothing.
        screenGraphics.setColor(137, 149, 197);
        switch (icon) {
            case 61:
                drawBevelBox(1, canvasHeight - 10 - 1, 10, 10);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(5, canvasHeight - 10 - 1 + 2, 3, canvasHeight - 1 - 3);
                screenGraphics.drawLine(6, canvasHeight - 10 - 1 + 2, 8, canvasHeight - 1 - 3);
                screenGraphics.drawLine(5, canvasHeight - 10 - 1 + 3, 4, canvasHeight - 1 - 3);
                screenGraphics.drawLine(6, canvasHeight - 10 - 1 + 2, 7, canvasHeight - 1 - 3);
                break;
            case 62:
                drawBevelBox(canvasWidth - 10 - 1, canvasHeight - 10 - 1, 10, 10);
                screenGraphics.setColor(0);
                screenGraphics.fillRect(canvasWidth - 10 - 1 + 3, canvasHeight - 10 - 1 + 3, 4, 4);
                return;
            case 63:
                drawBevelBox(canvasWidth - 10 - 1, canvasHeight - 10 - 1, 10, 10);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(canvasWidth - 10 - 1 + 2, canvasHeight - 5 - 1, canvasWidth - 1 - 3, canvasHeight - 5 - 1);
                screenGraphics.drawLine(canvasWidth - 10 - 1 + 2, canvasHeight - 5 - 1 - 1, canvasWidth - 5 - 1, canvasHeight - 10 - 1 + 2);
                screenGraphics.drawLine(canvasWidth - 10 - 1 + 2, canvasHeight - 5 - 1, canvasWidth - 5 - 1, canvasHeight - 1 - 3);
                screenGraphics.drawLine(canvasWidth - 10 - 1 + 2, canvasHeight - 5 - 1 - 1, canvasWidth - 1 - 3, canvasHeight - 5 - 1 - 1);
                screenGraphics.drawLine(canvasWidth - 10 - 1 + 2, canvasHeight - 5 - 1, canvasWidth - 5 - 1 - 1, canvasHeight - 10 - 1 + 2);
                screenGraphics.drawLine(canvasWidth - 10 - 1 + 2, canvasHeight - 5 - 1, canvasWidth - 5 - 1 - 1, canvasHeight - 1 - 3);
                return;
            case 64:
                drawBevelBox(1, canvasHeight - 10 - 1, 10, 10);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(3, canvasHeight - 5 - 1, 5, canvasHeight - 1 - 3);
                screenGraphics.drawLine(8, canvasHeight - 10 - 1 + 2, 5, canvasHeight - 1 - 3);
                screenGraphics.drawLine(4, canvasHeight - 5 - 1, 5, canvasHeight - 1 - 3 - 1);
                screenGraphics.drawLine(7, canvasHeight - 10 - 1 + 2 + 1, 5, canvasHeight - 1 - 3 - 1);
                return;
            case 65:
                drawBevelBox(canvasWidth - 10 - 1, canvasHeight - 10 - 1, 10, 10);
                screenGraphics.setColor(0);
                screenGraphics.drawLine(canvasWidth - 10 - 1 + 2, canvasHeight - 5 - 1, canvasWidth - 1 - 3, canvasHeight - 5 - 1);
                screenGraphics.drawLine(canvasWidth - 1 - 3, canvasHeight - 5 - 1 - 1, canvasWidth - 5 - 1, canvasHeight - 10 - 1 + 2);
                screenGraphics.drawLine(canvasWidth - 1 - 3, canvasHeight - 5 - 1, canvasWidth - 5 - 1, canvasHeight - 1 - 3);
                screenGraphics.drawLine(canvasWidth - 10 - 1 + 2, canvasHeight - 5 - 1 - 1, canvasWidth - 1 - 3, canvasHeight - 5 - 1 - 1);
                screenGraphics.drawLine(canvasWidth - 1 - 3, canvasHeight - 5 - 1, canvasWidth - 5 - 1 - 1, canvasHeight - 10 - 1 + 2);
                screenGraphics.drawLine(canvasWidth - 1 - 3, canvasHeight - 5 - 1, canvasWidth - 5 - 1 - 1, canvasHeight - 1 - 3);
                return;
            default:
                break;
        }
    }

    /**
     * true shows the busy overlay (setOverlay(0)) and false hides it (setOverlay(-1)).
     */
    private static void setOverlayShown(boolean shown) {
        if (shown) {
            setOverlay(0);
            return;
        }
        setOverlay(-1);
    }

    /**
     * Runs one logic tick for the current screen; run calls it on every normal frame after any
     * screen switch. Each block runs only for its screen and asks for changes mostly through
     * requestedScreen, which run applies on the next frame; the prompts and messages opened here
     * block until they are closed.
     */
    private static void update() {
        if (currentScreen == 0) {
            // After two seconds any key press is turned into action 9; below, only whether a key
            // was pressed matters.
            if (System.currentTimeMillis() - stateStartTime > 2000L && pressedKeyAction != 0) {
                pressedKeyAction = 9;
            }
            long elapsed;
            // Stage 0 ends after 3 s with a key or after 5 s; stage 1 ends after 3 s, or after 0.5
            // s with a key. The key is cleared at the end of every tick, so a key 0.3 s into stage
            // 1 is lost while one at 1 s ends the stage at once.
            if ((elapsed = System.currentTimeMillis() - stateStartTime) > 3000L && pressedKeyAction != 0 || elapsed > 5000L
                    || elapsed > 3000L && splashStep == 1
                    || elapsed > 500L && splashStep == 1 && pressedKeyAction != 0) {
                // Stage 0 releases the first image pair, loads the splash image and restarts the
                // timer; stage 1 asks run for the loading screen.
                if (splashStep == 0) {
                    loadStage(-1);
                    loadStage(1);
                    stateStartTime = System.currentTimeMillis();
                    splashStep++;
                } else if (splashStep == 1) {
                    requestedScreen = 2;
                }
            }
            pressedKeyAction = 0;
        }
        if (currentScreen == 2) {
            // Step 0 opens the graphics data and sizes the tables from its leading short. A count
            // of 12 leaves steps 1 to 10 for rebuilding and step 11 for cleanup, and the bar is
            // painted as progressStep out of 11.
            if (progressStep == 0) {
                overlayImage = null;
                // The second start-up image is dropped and collected before the graphics are read.
                collectGarbage();
                gfxStream = openResourceStream("/gfxs.dat", -1);
                frameStartTime = System.currentTimeMillis();
                short count = 0;
                loadedGfxCount = 0;
                try {
                    // A failed read leaves the count at 0, giving empty tables and loading steps
                    // with nothing to do.
                    count = gfxStream.readShort();
                } catch (IOException ex) {}
                images = new Image[count];
                gfxData = new byte[count][];
                progressStep++;
                progressStepCount = 12;
            } else if (progressStep < progressStepCount - 1) {
                // spread the remaining images over the remaining loading steps
                int batch = (gfxData.length - loadedGfxCount) / (10 - (progressStep - 1));
                // Rounds the batch up so that the last loading step always takes everything left:
                // the divisor runs from 10 at progressStep 1 down to 1 at progressStep 10. With 25 images
                // the steps take 3, 3, 3, 3, 3, 2, 2, 2, 2, 2, with none left after step 10.
                if ((gfxData.length - loadedGfxCount) % (10 - (progressStep - 1)) != 0) {
                    batch++;
                }
                try {
                    for (; batch > 0; batch--) {
                        // Each image is stored as a sequence of one-byte chunk codes with trimmed
                        // fields, and is rebuilt here into a complete PNG byte stream that
                        // Image.createImage accepts.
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
                                // Width and height are stored as shorts and widened to the 4-byte
                                // fields of the header chunk; the 9 copied bytes are the other 5
                                // header bytes and the 4-byte chunk check value.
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
                                // The end chunk has no data and a fixed check value, and finishes
                                // this image.
                                case 1:
                                    // IEND
                                    out.writeInt(0);
                                    out.writeInt(1229278788);
                                    out.writeInt(-1371381630);
                                    done = true;
                                    break;
                                // Data chunk: a full int length, then that many bytes and the
                                // 4-byte check value, copied through unchanged.
                                case 2:
                                    {
                                        // IDAT
                                        int length = in.readInt();
                                        bytesRead += 4;
                                        out.writeInt(length);
                                        out.writeInt(1229209940);
                                        for (int n = 0; n < length + 4; n++) {
                                            out.writeByte(in.readByte());
                                            bytesRead++;
                                        }
                                        break;
                                    }
                                // Palette chunk: the stored byte is the entry count and each entry
                                // takes 3 bytes, so a count of 16 gives a 48-byte chunk, followed
                                // by the check value.
                                case 3:
                                    {
                                        // PLTE
                                        int length = (in.readByte() & 0xFF) * 3;
                                        bytesRead++;
                                        out.writeInt(length);
                                        out.writeInt(1347179589);
                                        for (int n = 0; n < length + 4; n++) {
                                            out.writeByte(in.readByte());
                                            bytesRead++;
                                        }
                                        break;
                                    }
                                // Transparency chunk with a one-byte length, copied with its check
                                // value.
                                case 4:
                                    {
                                        // tRNS
                                        int length = in.readByte() & 0xFF;
                                        bytesRead++;
                                        out.writeInt(length);
                                        out.writeInt(1951551059);
                                        for (int n = 0; n < length + 4; n++) {
                                            out.writeByte(in.readByte());
                                            bytesRead++;
                                        }
                                        break;
                                    }
                                // A transparency chunk whose content and check value are
                                // constants, so nothing is read from the stream.
                                case 5:
                                    // predefined tRNS chunk
                                    out.writeInt(1);
                                    out.writeInt(1951551059);
                                    out.write(alphaChunkData);
                                    out.writeInt(1088870502);
                                    break;
                                // Any other code is skipped and the next byte is read as a new
                                // chunk code.
                                default:
                                    break;
                            }
                        } while (!done);
                        byte[] png = bytes.toByteArray();
                        out.close();
                        bytes.close();
                        // Only the rebuilt bytes are kept; decoding waits until getImage needs the
                        // image.
                        gfxData[loadedGfxCount] = png;
                        loadedGfxCount++;
                    }
                    frameStartTime = System.currentTimeMillis();
                } catch (Exception ex) {}
                // A read failure ends the batch early but still counts the step; images never
                // filled stay null, and getImage returns null for them.
                progressStep++;
            } else if (progressStep == progressStepCount - 1) {
                // The stream is closed and dropped before System.gc() so its memory can be
                // reclaimed before the main image loads.
                try {
                    gfxStream.close();
                } catch (IOException ex) {}
                gfxStream = null;
                System.gc();
                // Icon slot 55 becomes the busy overlay, and setOverlay works again from here on.
                loadingImage = getImage(iconIds[55]);
                busyOverlaySuppressed = false;
                requestedScreen = 1;
            }
        }
        // In state 6 the catch-up (catchUpTime) runs only once, guarded by catchUpStarted.
        if (currentScreen == 6 && !catchUpStarted) {
            catchUpTime();
            catchUpStarted = true;
        }
        if (currentScreen == 8) {
            // Items 1..8 select indicators 0..7, and any other valid item clears the selection
            // with -2. A value of -1 or an index past helpTextIds starts the game.
            if (helpPageIndex != -1 && helpPageIndex < helpTextIds.length) {
                if (helpPageIndex > 0 && helpPageIndex < 9) {
                    resetScroll();
                    selectedIndicator = helpPageIndex - 1;
                } else {
                    selectedIndicator = -2;
                }
                // showPrompt blocks until the page is dismissed and leaves currentScreen at 4;
                // requestedScreen 8 brings the help screen back for the next page.
                showPrompt(helpTextIds[helpPageIndex], -1);
                requestedScreen = 8;
            } else {
                requestedScreen = 3;
                // Past the last page, or after the pages were left, a fresh game starts.
                resetGame();
            }
        }
        if (currentScreen == 3) {
            if (resetRequested) {
                resetRequested = false;
                flagActive = false;
                startedScene = -1;
                pendingEvent = -1;
                catchUpTime();
                gameOver = false;
                resetGame();
                // The end text is shown without automatic paging, then the summary; both calls
                // block until dismissed.
                showPrompt(225, 0);
                // currentScreen is forced back to 3 after each call, so this tick stays in the game
                // state whatever those calls set.
                currentScreen = 3;
                showMessageText(describeStats());
                currentScreen = 3;
                // Messages queued before the restart are dropped.
                clearEvents();
                return;
            }
            // The scene animation advances only while no scene start or event is waiting.
            if (startedScene == -1 && pendingEvent == -1) {
                // A frame start in the future, after the clock moved backwards, would hold the
                // frame until the clock caught up, so it is pulled back to now.
                if (animFrameTime > System.currentTimeMillis()) {
                    animFrameTime = System.currentTimeMillis();
                }
                if (animFrameTime + animFrameDurations[animFrame] < System.currentTimeMillis()) {
                    animFrameTime = System.currentTimeMillis();
                    // After the last frame the animation wraps to frame 0 and uses up one loop.
                    // When no loops remain it switches to animation baseScene.
                    if (++animFrame == animFrameCount) {
                        animFrame = 0;
                        if (--animLoopsLeft == 0) {
                            loadScene(baseScene, true);
                        }
                    }
                }
            }
            // Scene text queued by catchUpTime is shown once, with the screen put back afterwards.
            if (pendingSceneText >= 0) {
                try {
                    showEventText(pendingSceneText, -1);
                    currentScreen = 3;
                } catch (Exception ex) {}
                pendingSceneText = -1;
            }
            if (startedScene >= 0) {
                currentScreen = 3;
                startedScene = -1;
            }
            // A pending event text takes priority; queued messages wait for a tick without one and
            // are held while the game is over.
            if (pendingEvent >= 0) {
                short event = pendingEvent;
                pendingEvent = -1;
                try {
                    showEventText(event, -1);
                    currentScreen = 3;
                } catch (Exception ex) {}
            } else if (!gameOver && messageQueue.size() > 0) {
                showMessageText((String) messageQueue.firstElement());
                messageQueue.removeElementAt(0);
                currentScreen = 3;
            }
            // A daily effect picked by catchUpTime is handed to handleAction once.
            if (pendingEffect >= 0 && !gameOver) {
                handleAction(pendingEffect);
                pendingEffect = -1;
            }
            // Fire or the left soft key opens the action menu; with an indicator selected, the
            // menu opens on the item whose name matches that indicator.
            if (pressedKeyAction == 10 || pressedKeyAction == 9) {
                pressedKeyAction = 0;
                if (selectedIndicator != -1) {
                    // firstGroup and secondGroup choose which of two alternative item names
                    // matches indicators 6 and 3.
                    boolean firstGroup = stats[15] == 1 || stats[16] == 1;
                    boolean secondGroup = stats[17] > 0 || stats[18] > 0 || stats[19] > 0;
                    actionMenuStartGroup = -1;
                    short[] nameIds = getChildIds(-1);
                    short[] groupIndices = getChildIndices(-1);
                    // Indicators 0 and 1 have no action name, so for them actionMenuPreselect keeps its previous
                    // value. The first name that matches the selection wins.
                    for (int n = 0; n < nameIds.length; n++) {
                        if (selectedIndicator == 2 && nameIds[n] == 37) {
                            actionMenuPreselect = groupIndices[n];
                            break;
                        }
                        if (secondGroup && selectedIndicator == 3 && nameIds[n] == 41) {
                            actionMenuPreselect = groupIndices[n];
                            break;
                        }
                        if (!secondGroup && selectedIndicator == 3 && nameIds[n] == 42) {
                            actionMenuPreselect = groupIndices[n];
                            break;
                        }
                        if (selectedIndicator == 4 && nameIds[n] == 39) {
                            actionMenuPreselect = groupIndices[n];
                            break;
                        }
                        if (selectedIndicator == 5 && nameIds[n] == 58) {
                            actionMenuPreselect = groupIndices[n];
                            break;
                        }
                        if (firstGroup && selectedIndicator == 6 && nameIds[n] == 40) {
                            actionMenuPreselect = groupIndices[n];
                            break;
                        }
                        if (!firstGroup && selectedIndicator == 6 && nameIds[n] == 42) {
                            actionMenuPreselect = groupIndices[n];
                            break;
                        }
                        if (selectedIndicator == 7 && nameIds[n] == 57) {
                            actionMenuPreselect = groupIndices[n];
                            break;
                        }
                    }
                }
                selectedIndicator = -1;
                requestedScreen = 5;
            }
            // The right soft key stops the music, saves and returns to the main menu.
            if (pressedKeyAction == 11) {
                pressedKeyAction = 0;
                selectedIndicator = -1;
                handleAction(-2);
                saveState();
                requestedScreen = 1;
            }
            // Left and up step the selection back through -1, 7, 6 down to 0 and on to -1; right
            // and down step the other way. Each move restarts the 16-second timeout and the
            // tooltip scroll.
            if (pressedKeyAction == 4 || pressedKeyAction == 1) {
                pressedKeyAction = 0;
                selectedIndicator--;
                indicatorSelectTime = System.currentTimeMillis();
                if (selectedIndicator == -2) {
                    selectedIndicator = 7;
                }
                resetScroll();
            }
            if (pressedKeyAction == 2 || pressedKeyAction == 3) {
                pressedKeyAction = 0;
                selectedIndicator++;
                indicatorSelectTime = System.currentTimeMillis();
                if (selectedIndicator == 8) {
                    selectedIndicator = -1;
                }
                resetScroll();
            }
            // The star key shows the stats summary; lastKeyCode is cleared so it fires once per
            // press.
            if (lastKeyCode == Canvas.KEY_STAR) {
                lastKeyCode = 0;
                showMessageText(describeStats());
                currentScreen = 3;
            }
            if (System.currentTimeMillis() - indicatorSelectTime >= 16000L) {
                selectedIndicator = -1;
            }
            // Missed ticks are replayed on every game tick, so time that passed while the game ran
            // or was hidden is simulated in batches.
            catchUpTime();
            // The save happens on the tick where saveCountdown drops from 2 to 1. A delay set
            // straight to 1 counts down to 0 without a save.
            if (saveCountdown > 0) {
                saveCountdown--;
            }
            if (saveCountdown == 1) {
                saveState();
            }
        }
    }

    /**
     * Draws one 16-pixel slot of the stat strip. drawBar takes the number of empty rows at the
     * top, so the inverted form fills in proportion to the stat and the plain form in proportion
     * to 100000 minus it: 75000 gives level 4 inverted (11 filled rows) and level 12 plain (3
     * filled rows).
     */
    private static void drawStatBar(Graphics graphics, int statIndex, int slot, boolean inverted) {
        int level;
        if (inverted) {
            level = 16 * (100000 - stats[statIndex]) / 100000;
        } else {
            level = 16 * stats[statIndex] / 100000;
        }
        // Each slot is 16 pixels wide, so slot 3 starts at x = 49 plus statBarsX. The
        // outline is highlighted when the slot is the selected indicator.
        drawBar(graphics, (slot << 4) + 1 + statBarsX, 0, 12, 16, level, -1, slot == selectedIndicator, false);
    }

    /**
     * Draws a bar frame 12 pixels wide and 17 high at x, with the main fill running from row level
     * + 1 down to row 15. With split, a 5-pixel column on the left is filled from secondLevel in
     * the second colour pair, and the main fill moves right and narrows to 5 pixels.
     */
    private static void drawBar(Graphics graphics, int x, int y, int width, int height, int level, int secondLevel,
            boolean selected, boolean split) {
        // Levels from negative stats are moved one step toward zero.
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
        if (split) {
            graphics.setColor(barColors[4]);
            graphics.fillRect(x + 1, secondLevel + 1, 5, 15 - secondLevel);
            graphics.setColor(barColors[5]);
            graphics.fillRect(x + 2, secondLevel + 2, 3, 13 - secondLevel);
            x += 5;
            width = 7;
        }
        graphics.setColor(barColors[2]);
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
            // Maps the slot to the stat drawn there: slots 0, 1 and 4 show stats 0, 1 and 2, slot
            // 2 shows stat 3, slots 5 and 6 show stats 6 and 7, and slots 3 and 7 show 100000
            // minus stats 4 and 8.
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
            // A change of more than 5000 from the baseline picks the rising or falling mark
            // instead of the steady one.
            if (value - previous > 5000) {
                trendChar = 166;
            } else if (value - previous < -5000) {
                trendChar = 168;
            }
            // Rounds to the nearest percent: 67500 gives 67, and the hundreds digit 5 raises it to
            // 68.
            int percent = value / 1000;
            if (value / 100 % 10 >= 5) {
                percent++;
            }
            String text = new StringBuffer().append(new String(getText(textId))).append(" ").append(percent).append("% ")
                    .append((char) trendChar).toString();
            int textWidth = measureString(0, text);
            int visibleWidth = canvasWidth - 6;
            int tooltipWidth = textWidth + 2 + 4;
            int scrollOffset = 0;
            if (textWidth > visibleWidth) {
                tooltipWidth = canvasWidth;
                // Text wider than the box makes the tooltip span the canvas and swing back and
                // forth like the menu labels.
                if ((scrollPos += scrollStep) > textWidth - visibleWidth + 25 || scrollPos <= -25) {
                    scrollStep = -scrollStep;
                }
                scrollOffset = clampNonNegative(minInt(scrollPos, textWidth - visibleWidth), 0);
            }
            int tooltipX;
            // The tooltip starts under its slot, or ends at the slot's right edge when it would
            // leave the canvas: slot 7 with a 60-pixel tooltip on a 128-pixel canvas starts at 128
            // - 60 = 68 instead of 112.
            if ((tooltipX = selectedIndicator << 4) + tooltipWidth > canvasWidth) {
                tooltipX = (selectedIndicator + 1 << 4) - tooltipWidth;
            }
            for (; tooltipX < 0; tooltipX++) {}
            drawBox(graphics, true, tooltipX, 18, tooltipWidth, 2 + fontHeights[0]);
            int[] clip = getClipState(graphics);
            int textX = tooltipX + 1 + 2;
            // The clip keeps scrolled text inside the box; the previous clip state is restored
            // afterwards.
            storeClipRect(graphics, textX, 21, visibleWidth, fontHeights[0]);
            drawString(0, text, textX - scrollOffset, 21);
            restoreClipState(graphics, clip);
        }
    }

    /**
     * The offset starts at -25 and drawing clamps it to 0, so the text rests for 25 frames before
     * it starts to move.
     */
    private static void resetScroll() {
        scrollPos = -25;
        scrollStep = 1;
    }

    /**
     * Fills a box and outlines it, with one colour pair for highlighted boxes and another for
     * plain ones; the outline is one pixel taller than the fill.
     */
    private static void drawBox(Graphics graphics, boolean highlighted, int x, int y, int width, int height) {
        graphics.setColor(highlighted ? 16440790 : 16774317);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(highlighted ? 13986393 : 16567641);
        for (int n = 0; n < 1; n++) {
            graphics.drawRect(x, y, width - 1, height);
        }
    }

	/**
	 * Dibuja fondo, estadisticas, items de la escena y cronometros.
	 * 
	 * @param graphics
	 *            Objeto utilizado para pintar.
	 */
	private static void drawScene(Graphics graphics) {
		// The canvas is cleared to the backdrop colour and the background image centred on it.
		graphics.setColor(8272714);
		graphics.fillRect(0, 0, canvasWidth, canvasHeight);
		
		if(backgroundImage != null)
			graphics.drawImage(backgroundImage, canvasWidth - backgroundImage.getWidth() >> 1, canvasHeight - backgroundImage.getHeight() >> 1, 0);

		// statBarsX is computed only while it holds -1, and it centers a 128-pixel-wide area. A
		// width of 176 gives 24.
		if(statBarsX == -1)
			statBarsX = (canvasWidth - 128) >> 1;
		
		// Pinta estadisticas.
		drawStatBar(graphics, 0, 0, true);
		drawStatBar(graphics, 1, 1, true);
		drawStatBar(graphics, 3, 2, true);
		drawStatBar(graphics, 2, 4, true);
		
		// Stats 6, 7 and 8 use the plain form; slot 3 is the split bar drawn below.
		drawStatBar(graphics, 6, 5, false);
		drawStatBar(graphics, 7, 6, false);
		drawStatBar(graphics, 8, 7, false);

		// Slot 3 is drawn directly: its main fill shows 100000 minus stats[4] and its left column
		// shows stats[5], outlined in white when slot 3 is selected.
		drawBar(graphics, 49 + statBarsX, 0, 12, 16, (16 * stats[4] / 100000), (16 * (100000 - stats[5]) / 100000), 3 == selectedIndicator, true);
		
		// Two status icons, from icon slots 0 and 1, are placed relative to the canvas centre when
		// their stats call for them.
		if(stats[15] > 0 && stats[12] == 0 && stats[13] != 1)
			graphics.drawImage(getImage(iconIds[0]), (canvasWidth >> 1)+35, (canvasHeight >> 1)+2, Graphics.TOP | Graphics.LEFT);
    
		if(stats[16] > 0)
			graphics.drawImage(getImage(iconIds[1]), (canvasWidth >> 1)-64, (canvasHeight >> 1)-40, Graphics.TOP | Graphics.LEFT);

		// Each image of the current frame is centred at animOrigin plus its offset; images that
		// fail to decode are skipped.
		if(pendingEvent == -1 && ! gameOver) {
			for(int i = 0; i < animImageIds[animFrame].length; i++) {
				if(getImage(animImageIds[animFrame][i]) == null)
					continue;
				graphics.drawImage(getImage(animImageIds[animFrame][i]), animOriginX+animOffsetsX[animFrame][i], animOriginY+animOffsetsY[animFrame][i], Graphics.VCENTER | Graphics.HCENTER);
			}
		}

		// The tooltip is drawn on the game screen and on help pages 0 to 8; drawIndicatorTooltip
		// itself also requires a selection.
		if(currentScreen == 3 || (helpPageIndex > -1 &&
                                helpPageIndex < 9)) {
			// Cuadro de texto de opciones.
			drawIndicatorTooltip(graphics);
		}
		
		// Imprime cronometros.
		if(currentScreen == 3 || helpPageIndex > 8) {
			// The elapsed time is shown only when currentScreen is 3; otherwise the timer shows
			// zero.
			drawString(0, (currentScreen == 3) ? formatTime(getElapsedTime(), false) : formatTime(0L, false), (canvasWidth-timeTextWidth)>>1, canvasHeight-getLineY(1));
		
			// Below the timer, rows placed by getLineY hold the coin count (stats[9] / 1000 beside
			// icon slot 60) and, when there are unread history entries, their count beside icon
			// slot 51.
			Image image = getImage(iconIds[60]);
        
			int posY = canvasHeight-getLineY(2);
        
			graphics.drawImage(image, 2, posY+(fontHeights[0] >> 1), Graphics.VCENTER | Graphics.LEFT);
        
			drawString(0, String.valueOf(stats[9]/1000), 2+image.getWidth()+3, posY);
            
			byte count;
			if((count = unreadCount) > 0) {
				image = getImage(iconIds[51]);
	        
				posY = canvasHeight-getLineY(3);
				graphics.drawImage(image, 2, posY+(fontHeights[0] >> 1), Graphics.VCENTER | Graphics.LEFT);
		        
				drawString(0, String.valueOf(count), 2+image.getWidth()+3, posY);
			}
		}
			
		// Iconos de direccionales.
		drawSoftKeyIcon(61);
		drawSoftKeyIcon(62);
	}
	
	/**
	 * Limpia buffer de eventos del motor del juego.
	 */
	private static void clearEvents() {
		while(messageQueue.size() > 0)
			messageQueue.removeElementAt(0);
	}
	
	/**
	 * Muestra mensajes de evento con formato adecuado.
	 */
	private static void showEventText(int eventCode, int channel) {
		// An empty text falls back to the preceding id, and that id also picks the case below, so
		// a pair of ids can share one text.
		StringBuffer buffer = new StringBuffer();
		buffer.append(getText(eventCode));
		if(buffer.length() == 0) {
			// Usa el texto anterior cuando el actual esta vacio.
			eventCode--;
			buffer.append(getText(eventCode));
		}
		
		// These ids get an interval appended: coins and awake time, sick time, dirty time or
		// asleep time. Channel -1 uses the latest values and any other channel the history entry
		// at that index; all other ids show the plain text through showPrompt.
		switch(eventCode) {
			case 195:
			case 194:
			case 197:
			case 196:
			case 117:
			case 116:
			case 199:
			case 198:
			case 201:
			case 200: {
				buffer.append(getText(226));
				// Coins are stored in thousandths, so 5000 shows as 5.
				buffer.append((channel == -1) ? lastCoinsEarned/1000 : historyCoinsEarned[channel]/1000);
				buffer.append(getText(227));
				buffer.append(getText(228));
				buffer.append(formatTime((channel == -1) ? lastAwakeDuration : historyAwakeDurations[channel], true));
				buffer.append(getText(229));
				
				showMessageText(buffer.toString());
				break;
			}

			case 93:
			case 92:
			case 95:
			case 94:
			case 189:
			case 188:
			case 191:
			case 190:
			case 193:
			case 192: {
				buffer.append(getText(230));
				buffer.append(formatTime((channel == -1) ? lastSickDuration : historySickDurations[channel], true));
				buffer.append(getText(231));
				
				showMessageText(buffer.toString());
			break;
			}
			case 153:
			case 152:
			case 157:
			case 156:
			case 183:
			case 182:
			case 185:
			case 184:
			case 187:
			case 186: {
				buffer.append(getText(232));
				buffer.append(formatTime((channel == -1) ? lastDirtyDuration : historyDirtyDurations[channel], true));
				buffer.append(getText(233));
				
				showMessageText(buffer.toString());
			break;
			}
			case 67:
			case 68: {
				buffer.append(getText(234));
				buffer.append(formatTime((channel == -1) ? lastAsleepDuration : historyAsleepDurations[channel], true));
				buffer.append(getText(235));
				
				showMessageText(buffer.toString());
			break;
			}
			default: {
				showPrompt(eventCode, -1);
			}
		}
	}
	
	/**
	 * Formatea tiempo segun milisegundos obtenidos.
	 * 
	 * @param millis
	 *            Tiempo en milisegundos.
	 * @param compact
	 *            Indica que se muestran solo horas totales y minutos.
	 * @return Cadena segun tiempo obtenido.
	 */
	private static String formatTime(long millis, boolean compact) {
		// For 93784000 ms: 93784 s, 1563 min and 26 h, then 1 day, 4 s and 3 min after the
		// remainders. The full form wraps hours to 02 and joins "1 02" and "03" with a separator
		// that is ':' on odd seconds and another glyph on even ones; the compact form keeps all 26
		// hours and gives "26:03".
		long sec = millis / 1000;
		
		long min = sec / 60;
		long hrs = min / 60;
		int days = (int)(hrs  / 24);
		
		sec = sec % 60;
		min = min % 60;
		
		if(!compact)
			hrs = hrs % 24;

		String secText = String.valueOf(sec);
		if(secText.length() == 1)
			secText = "0"+secText;
		
		String minText = String.valueOf(min);
		if(minText.length() == 1)
			minText = "0"+minText;
		
		String hrsText = String.valueOf(hrs);
		if(hrsText.length() == 1)
			hrsText = "0"+hrsText;

		if(!compact)
			return days+" "+hrsText+((sec % 2) == 0 ? String.valueOf('\u00ac') : ":")+minText;

		return hrsText+":"+minText;
	}
	
	/**
	 * Obtiene descripcion de las estadisticas del jugador.
	 * 
	 * @return Descripcion final de las estadisticas del jugador.
	 */
	private static String describeStats() {
		// The summary uses backslashes, which wrapText treats as line breaks; the doubled one
		// after the heading leaves an empty line. Each time adds the still-open interval of its
		// clock to the total.
		StringBuffer description = new StringBuffer();
		
		description.append(getText(36));
		description.append("\\\\");
		description.append(getText(220));
		description.append("\\");
		description.append(formatTime(totalSickTime + (sickClockRunning ? getElapsedTime() - sickSince : 0L), true));
		description.append("\\");
		description.append(getText(221));
		description.append("\\");
		description.append(formatTime(totalDirtyTime + (dirtyClockRunning ? getElapsedTime() - dirtySince : 0L), true));
		description.append("\\");
		description.append(getText(222));
		description.append("\\");
		description.append(formatTime(totalAsleepTime + (asleepClockRunning ? getElapsedTime() - asleepSince : 0L), true));
		description.append("\\");
		description.append(getText(219));
		description.append("\\");
		description.append(formatTime(totalAwakeTime + (awakeClockRunning ? getElapsedTime() - awakeSince : 0L), true));
		description.append("\\");
		description.append(getText(223));
		description.append("\\");
		description.append(totalCoinsEarned / 1000);
		description.append("\\");
		description.append(getText(224));
		description.append("\\");
		description.append(totalCoinsSpent / 1000);
		
		return description.toString();
	}

  /**
   * Carga los datos del cuadro indicado y libera las imagenes que ya no se
   * usan.
   * 
   * @param scene
   *            Identificador del cuadro a cargar.
   */
  private static void loadScene(int scene, boolean setAsBase) {
  	// The old tile table must be captured before animImageIds is overwritten, because it lists the
  	// images that may now be released.
  	short[][] oldImageIds = animImageIds;

    if(setAsBase)
      baseScene = (short) scene;
		
    // update switches to baseScene when the loop count runs out.
    animLoopsLeft = (short) sceneLoopCounts[scene];
    
    animImageIds = sceneFrameImageIds[scene];
    animFrameDurations = frameDelays[scene];
    animOffsetsX = sceneFrameOffsetsX[scene];
    animOffsetsY = sceneFrameOffsetsY[scene];
    
    animFrameCount = (short) animImageIds.length;
    animFrame = 0;
    
    animFrameTime = System.currentTimeMillis();
    
    int releasedAny = 0;
    
		// Images are released only when the scene changes. An image from the old scene is kept if
		// any tile of the new scene still uses it, and all releases happen before the new scene's
		// images are loaded, so both sets are not held in memory at once.
		if(scene != loadedScene) {
		  // Libera contenedor de imagenes.
      for(int i = 0; oldImageIds != null && i < oldImageIds.length; i++) {
      	for(int j = 0; j < oldImageIds[i].length; j++) {
      		short imgId = oldImageIds[i][j];
      		
      		boolean keep = false;
      		for(int k1 = 0; ! keep && k1 < animImageIds.length; k1++) {
	      		for(int k2 = 0; ! keep && k2 < animImageIds[k1].length; k2++) {
      				keep = imgId == animImageIds[k1][k2];
	      		}
	      	}
	      	
      		if(! keep) {
	      		releasedAny = 1;
	      		images[oldImageIds[i][j]] = null;
      		}
      	}
      }

      if(releasedAny == 1)
        System.gc();
        
      for(int i = 0; i < animImageIds.length; i++) {
      	for(int j = 0; j < animImageIds[i].length; j++) {
          if(images[animImageIds[i][j]] == null)
            getImage(animImageIds[i][j]);
        }
      }

      // Recorded only after the image swap, so a repeat call for the same scene only restarts
      // playback.
      loadedScene = scene;
    }
  }
  
	/**
	 * Resetea parametros iniciales del juego.
	 */
	private static void resetGame() {
		// These fields are reset before loadScene and initGame run.
		selectedIndicator = -1;
		indicatorSelectTime = 0L;
		pendingEvent = -1;
		pendingEffect = -1;
		
		// Scene 0 becomes the base scene before initGame rebuilds the stats.
		loadScene(0, true);
		initGame(false);
	}

	/**
	 * Lleva a menu principal o tablero segun sea el caso.
	 */
	private static void runMainMenu() {
		// Rebuilds and runs one menu per pass until a choice leaves: menuType 0 is the main menu,
		// 1 the options, 2 confirms a new game over a saved one and 3 confirms quitting. Choices
		// that show a text put currentScreen back to 1, since showPrompt leaves it at 4.
		try {
			int menuType = 0;
			boolean exitMenu = false;
			int selectedItem = 0;
			boolean savedGameFound = false;
			int cancelId = 0;
			
			do {
				beginMenu(0);
				// Menu principal.
				if(menuType == 0) {
					// The continue item appears only when the game store holds a non-empty last
					// record; once seen, savedGameFound stays set for later passes.
					if(hasSavedGame()) {
						addMenuItem(0, getText(2), 23, selectedItem == 0);
						
						savedGameFound = true;
					}
					
					// The new-game item is preselected when there is no save, or when it was the
					// last choice.
					addMenuItem(1, getText(3), 24,
							! savedGameFound || selectedItem == 1);

          addMenuItem(3, getText(4), 26, selectedItem == 3);
          addMenuItem(4, getText(5), 27, selectedItem == 4);
          addMenuItem(5, getText(6), 28, selectedItem == 5);
          addMenuItem(9, getText(7), 29, selectedItem == 9);
					
					// Posicion del menu.
					setSoftKeyIcons(64, 63);
					cancelId = 9;
				}
				// Muestra opciones con sonido activado o no.
				if(menuType == 1) {
	        // The sound item is built by hand as an on/off item bound to handler 0, which runMenu
	        // toggles and keeps in step with musicEnabled.
	        char[] title = getText(30);
	        itemIds[itemCount] = 0;
	        itemIconSlots[itemCount] = (musicEnabled ? 17 : 16);
	        itemNames[itemCount] = title;
	        itemTypes[itemCount] = 1;
	        itemValues[itemCount] = 0;
	        itemHandler[itemCount] = 0;
	        itemCount++;
          clearMenuOnExit = false;
					
        	addMenuItem(-1, getText(32), 18, false);
	        cancelId = -1;
					
					// Posicion del menu.
					setSoftKeyIcons(64, 63);
				}
				if(menuType == 2) {
					addMenuItem(0, getText(8), 17, true);
				
					addMenuItem(-1, getText(32), 18, false);
					
					// Posicion del menu.
					setSoftKeyIcons(64, 63);
					cancelId = -1;
				}
				if(menuType == 3) {
					addMenuItem(0, getText(9), 17, true);

        	addMenuItem(-1, getText(32), 18, false);
					
					// Posicion del menu.
					setSoftKeyIcons(64, 63);
					cancelId = -1;
				}
				
				colorIndex = 2;
				int choice = runMenu(cancelId);
				
				switch(menuType) {
					case 0: {
						switch(choice) {
							// Continue asks run for the catch-up screen, which loads the save and
							// replays the missed time.
							case 0: {
								requestedScreen = 6;
								exitMenu = true;
								break;
							}
							case 1: {
								// With a save present a new game needs confirmation first.
								if(savedGameFound) {
									showPrompt(11, 0);
									currentScreen = 1;
									selectedItem = 1;
									menuType = 2;
									break;
								}
								selectedItem = 1;
								requestedScreen = 3;
								resetGame();
								exitMenu = true;
								break;
							}
							case 3: {
								selectedItem = 3;
								menuType = 1;
								break;
							}
							case 4: {
								selectedItem = 4;
								showPrompt(13, -1);
								currentScreen = 1;
								break;
							}
							case 5: {
								selectedItem = 5;
								showPrompt(12, -1);
								currentScreen = 1;
								break;
							}
							case 9: {
								currentScreen = 1;
								selectedItem = 1;
								menuType = 3;
								break;
							}
						}
						break;
					}
					case 1: {
						switch(choice) {
							// Leaving the options writes the config record in the order loadConfig
							// reads it: flag, byte and the two clock values.
							case -1: {
								menuType = 0;
								
								// Salva en disco nuevas opciones de juego.
								try {
									DataOutputStream out = openOutputStream("config", false);
									out.writeBoolean(musicEnabled);	// Sonido activado.
									out.writeByte(configByte);
									
									out.writeLong(lastClockReading);
									out.writeLong(gameClockMillis);
									
									flushRecord();
								}
								catch(Exception err) {
								}
		
								break;
							}
						}
						break;
					}
					case 2: {
						switch(choice) {
							case -1: {
								menuType = 0;
								break;
							}
							case 0: {
								selectedItem = 1;
								gameOver = false;
								requestedScreen = 3;
								resetGame();
								exitMenu = true;
								break;
							}
						}
						
						break;
					}
					case 3: {
						switch(choice) {
							case -1: {
								menuType = 0;
								break;
							}
							// Quitting stops the sound and sets finished, which ends the run loop.
							case 0: {
								exitMenu = true;
								stopSound(true);
								finished = true;
								break;
							}
						}
						
						break;
					}
				}
			} while(! exitMenu);
		} catch(Exception err) {
		}
	}
	
	/**
	 * Carga imagen de fondo segun el tipo especificado.
	 * 
	 * @param type
	 *            Tipo de imagen a cargar, -1 para liberarla.
	 */
	 private static void loadStage(int type) {
		// -1 drops the background; a type already shown is left alone.
		if(type == -1) {
			// Asigna variables de control.
			backgroundImage = null;
			backgroundId = type;
		} else if(type != backgroundId) {
			String imagePath = "";

			// Type 0 loads entries 0 and 1 of the /l.bin pack as the start-up pair and leaves
			// backgroundId unchanged, so a later loadStage(0) loads them again.
			if(type == 0) {
				backgroundImage = loadImage("/l.bin", 0, 0, 0);
				overlayImage = loadImage("/l.bin", 1, 0, 0);
				return;
			}

			// Imagen a cargar.
			if(type == 1)
        		imagePath = "/splash.png";
			else if(type == 2)
        		imagePath = "/scene.png";

			// The old image is released and collected before the new one loads, so both are not
			// held at once.
			backgroundImage = null;
			// Quita imagen de memoria.
			collectGarbage();
			// Carga imagen a memoria.
			backgroundImage = loadImage(imagePath, -1, 0, 0);
			
			// Asigna variables de control.
			backgroundId = type;
		}
	 }

  /**
   * Carga estados guardados del juego.
   * 
   * @return Buffer con datos del juego.
   */
	private static byte[] loadGameData() {
    // Prueba cargar informacion.
    try {
      // The game record starts with its own length as an int, followed by that many bytes.
      DataInputStream dis = openRecordStream("game");

      savedGameRecord = new byte[dis.readInt()];
      for(int i = 0; i < savedGameRecord.length; i++)
        savedGameRecord[i] = (byte)dis.read();
      
      dis.close();
    } catch(Exception readError) {
      // A missing or unreadable record gives no data, and the load fails.
      savedGameRecord = null;
      return null;
    }
    
    int size = 0;
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(savedGameRecord);
      DataInputStream dis = new DataInputStream(bais);
        
			// The saved base scene is loaded as a side effect, before the stats are read.
			loadScene(dis.readShort(), true);
      size = dis.readInt();
      
      dis.close();
      bais.close();
    	} catch(Exception err) {
      // A record too short for the header gives no data either.
      return null;
		}
    
    // Copia datos posteriores a la cabecera.
    byte[] data = new byte[size];
    // Game data starts at offset 6, after the header's short base scene (2 bytes) and int size (4
    // bytes).
    System.arraycopy(savedGameRecord, 6, data, 0, size);

    return data;
  }

	/**
	 * Mueve el cursor a la posicion anterior.
	 * 
	 * @return true si fue posible realizar el movimiento.
	 */
	private static boolean selectPrevious() {
		// Moves back one help page; from page 0 there is nowhere to go.
		if(helpPageIndex > 0) {
			helpPageIndex--;
			return true;
		}

    return false;
	}

	/**
	 * Mueve el cursor a la posicion siguiente.
	 * 
	 * @return true si fue posible realizar el movimiento.
	 */
	private static boolean selectNext() {
		// The cursor stays between 0 and helpTextIds.length - 1 (12). From -1 the first move goes to
		// 0.
		if(helpPageIndex < helpTextIds.length-1) {
			helpPageIndex++;
			return true;
		}
    
    return false;
	}
	
  /**
   * Calcula numero de pasos a realizar para lograr llegar a la
   * siguiente posicion.
   * 
   * @param distance
   *            Distancia hasta la siguiente posicion.
   */
  private static void planSteps(int distance) {
    // Counts the batches catchUpTime will run, with the same sizes 1000, 500, 100, 50, 10, 5 and
    // 1, so the bar ends full. For 1234 missed ticks: 1000, 100, 100, 10, 10, 10 and four single
    // ticks, giving 10 steps.
    if (currentScreen == 6) {
      // A zero distance finishes at once, and progressStepCount is left unchanged.
      if(distance == 0) {
        requestedScreen = 3;
        return;
      }
      int steps = 0;
      while(distance > 0) {
        if(distance > 1000)
          distance -= 1000;
        else if(distance > 500)
          distance -= 500;
        else if(distance > 100)
          distance -= 100;
        else if(distance > 50)
          distance -= 50;
        else if(distance > 10)
          distance -= 10;
        else if(distance > 5)
          distance -= 5;
        else
          distance -= 1;
        
        steps++;
      }

      progressStepCount = steps;
    }
  }

  /**
   * Marca como terminado cuando completo el numero de pasos por
   * realizar.
   */
  private static void advanceProgress() {
    // One step per catch-up batch; the repaint moves the bar during a long catch-up, and the game
    // screen is requested once the count is reached.
    if (currentScreen == 6) {
      progressStep++;
			// Refresca imagen.
			repaintAndWait();
			
      // progressStep is not reset here; the caller must start it below progressStepCount.
      if (progressStep >= progressStepCount)
        requestedScreen = 3;
    }
  }

	 /**
	  * Ejecuta la siguiente accion.
	  */
	 private static void handleAction(int id) {
		// -3 restarts music from track 0, -2 stops it and forgets the track, -1 only forgets the
		// track; any other id passes through the switch with no effect.
		switch(id) {
      case -3: {
	  		currentMusicTrack = -1;
	  		soundInitState = -1;
	  		
	  		initSound(0);
	  		playTrack(0);
	  		break;
			}
			case -2: {
				stopSound(true);
				currentMusicTrack = -1;
			  	return;
			}
			case -1: {
				currentMusicTrack = -1;
				return;
			}
		}
	}
	
  /**
   * Obtiene la imagen especificada, creandola si no esta cargada.
   * 
   * @param iconId
   *            Identificador de la imagen a obtener.
   * @return Imagen obtenida, o null si no pudo crearse.
   */
  private static Image getImage(int iconId) {
		// Images are decoded lazily from gfxData. A failed decode is not cached, so the next
		// call tries again and callers must handle null.
		if(images[iconId] == null) {
      try {
        images[iconId] = Image.createImage(gfxData[iconId], 0, gfxData[iconId].length);
      } catch(Exception err) {
      	return null;
      }
		}

		return images[iconId];
  }

	/**
	 * Obtiene altura de cada linea de un menu.
	 * 
	 * @return Altura de cada linea de un menu.
	 */
	private static int getMenuRowHeight() {
    // The menu row height is the font's line height plus 2 pixels.
    return fontHeights[0]+2;
	}
	
	/**
	 * Obtiene posicion Y para una linea en especifico.
	 * 
	 * @param line
	 *            Linea de la cual se determinara su posicion.
	 * @return Posicion Y para una linea en especifico.
	 */
	private static int getLineY(int line) {
		line--;
		return 4+fontHeights[0]+line*((fontHeights[0] > 16) ? fontHeights[0]-1 : 16-1);
	}

  /**
   * Libera imagenes no necesarias segun estado del juego.
   */
  private static void releaseUnusedImages(int oldScreen, int newScreen) {
    // When the main menu gives way to the catch-up or help screen, decoded images 23, 24 and 26 to
    // 29 are dropped and collected; getImage decodes them again from gfxData if needed.
    if((oldScreen == 1 && newScreen == 6) || (oldScreen == 1 && newScreen == 8)) {
      images[24] = null;
      images[26] = null;
      images[27] = null;
      images[28] = null;
      images[29] = null;

      images[23] = null;
      images[23] = null;
      images[23] = null;

      System.gc();
    }
  }

  /**
   * Especifica la musica a reproducir.
   * 
   * @param track
   *            Indice de la pista a reproducir.
   */
  private static void playTrack(int track) {
  	// Track 0 is not restarted if it is already current. Any other value clears currentMusicTrack, and
  	// -1 plays nothing.
  	if(track == 0) {
  		if(track == currentMusicTrack)
  			return;
  
  		currentMusicTrack = track;
  	} else
  		currentMusicTrack = -1;
  	
  	int trackFlags;
  	// Only entries with bit 31 set are played, and only while musicAllowed is true. Bit 14 decides
  	// whether playback starts once the sound is loaded.
  	if((track != -1) && ((trackFlags = musicTrackFlags[track]) != -1)) {
  		if((trackFlags & (1 << 31)) == 0)
  			return;
  		
  		try {
  			if(! musicAllowed)
  				return;
  
  			stopSound(true);
  			
  			// The whole /music resource is read each time a track starts.
  			byte f[] = ((trackFlags & (1 << 31)) != 0) ? loadResource("/music", -1) : null;
  			
  			if(f == null)
  				return;
  			
  			loadSound(trackFlags, f);
  			
  			// Bit 31 is known to be set at this point, so the play argument is 0.
  			if((trackFlags & (1 << 14)) != 0)
  				currentSound.play((trackFlags & (1 << 31)) != 0 ? 0 : 1);
  		} catch(Exception err) {
  		}
  	}
  }

    private static void initSound(int unused) {
        // Acts only until the sound is started. musicAllowed copies musicEnabled, and track 0 plays only
        // when musicEnabled is set.
        if (soundInitState != 0) {
            soundInitState = 0;
            musicAllowed = musicEnabled;
            if (musicEnabled) {
                playTrack(0);
            }
        }

    }

    private static void setSoftKeyIcons(int leftIcon, int rightIcon) {
        // leftSoftKeyIcon is always 64; only rightIcon is stored.
        leftSoftKeyIcon = 64;
        rightSoftKeyIcon = rightIcon;
    }

    /**
     * Lays out text for a menu title (mode 1) or a dialog (modes 0 and 2) into textLayout; a null
     * text clears it. Every mode sets titleChars, the text handleKeyAction pages through, and
     * modes 0 and 2 also set textBuffer, the text paintDialog draws.
     */
    private static void setMessageLayout(char[] text, int mode, int style) {
        titleChars = text;
        if (mode == 0 || mode == 2) {
            textBuffer = text;
        }

        // Null text clears the layout and leaves menuStyle unchanged.
        if (text == null) {
            textLayout = null;
        } else {
            // Mode 0 wraps to messageWrapWidth+2 within half the canvas height. Mode 1 stops 25 pixels
            // above the bottom. Mode 2 fits above the compact strip chosen by helpPageIndex. Mode 3
            // wraps to canvasWidth-20.
            switch (mode) {
                case 0:
                    // messageWrapWidth - -2 is messageWrapWidth plus 2.
                    textLayout = wrapText(text, (char) 0, messageWrapWidth - -2, canvasHeight >> 1, 0, 2, true);
                    pageTurnCountdown = textLayout[14];
                    break;
                case 1:
                    textLayout = wrapText(text, (char) 0, messageWrapWidth - -2, canvasHeight - 25, 0, 2,
                            true);
                    break;
                case 2:
                    int bottom = messageWrapHeight;
                    if (compactMode) {
                        if (helpPageIndex > 0 && helpPageIndex < 9) {
                            bottom -= getMenuRowHeight() + 16 + 2;
                        } else if (helpPageIndex == 9) {
                            bottom -= getLineY(2);
                        } else if (helpPageIndex == 10) {
                            bottom -= getLineY(1);
                        }

                        bottom -= 2;
                    } else {
                        bottom -= 2;
                    }

                    textLayout = wrapText(text, (char) 0, messageWrapWidth - (compactMode ? 2 : 4), bottom, 0,
                            2, true);
                    break;
                case 3:
                    textLayout = wrapText(text, (char) 0, canvasWidth - 20, canvasHeight >> 1, 0, 2,
                            true);
                    break;
                default:
                    break;
            }

            // pageTurnCountdown starts from textLayout[14], the countdown handleKeyAction uses to turn
            // pages.
            pageTurnCountdown = textLayout[14];
            menuStyle = style;
        }
    }

    /**
     * Draws what lies under a menu or dialog: the game scene on the paused screen, under the
     * action menu and under messages opened in game, and elsewhere the background image centred on
     * black. Screen 4 outside the game shows only the background, and other screens without a
     * background image fall through to the scene.
     */
    private static void paintScreen() {
        if (currentScreen != 9) {
            if (currentScreen == 4) {
                if (!inGame) {
                    if (backgroundImage != null) {
                        screenGraphics.setColor(0);
                        screenGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
                        screenGraphics.drawImage(backgroundImage, canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    return;
                }
            } else if (currentScreen != 5 && backgroundImage != null) {
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, canvasWidth, canvasHeight);
                screenGraphics.drawImage(backgroundImage, canvasWidth >> 1, canvasHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
        }

        drawScene(screenGraphics);
    }

    /**
     * Draws the active menu: the background on a full repaint, an optional title box, up to
     * maxItems rows of 16 pixels, scroll arrows and the soft key icons. Rows are drawn over the
     * previous frame, so only rows whose state changed are redrawn unless repaintAll or a scroll
     * asks for all.
     */
    private static void paintItemList() {
        if (!inMenu) {
            return;
        }

        Graphics g = screenGraphics;
        boolean redrawAll = false;
        int previousItem = -1;
        int currentItem = -1;
        if (repaintAll) {
            paintScreen();
            repaintAll = false;
            redrawAll = true;
        }

        // paintedFirstItem and paintedCursorItem remember the first row and cursor last painted. A scroll repaints
        // every row; a cursor move repaints only the old and new cursor rows.
        if (paintedFirstItem != firstVisibleItem) {
            paintedFirstItem = firstVisibleItem;
            redrawAll = true;
        }

        if (paintedCursorItem != cursorItem) {
            previousItem = paintedCursorItem;
            currentItem = cursorItem;
            paintedCursorItem = cursorItem;
        }

        // Without a title the list starts 7 pixels below menuTop.
        int listTop = menuTop + 6 + 1;
        if (titleChars != null) {
            int textHeight = textLayout[8];
            int textWidth = textLayout[5];
            int titleWidth = textWidth + 2 + 4;
            int titleHeight = textHeight + 2 + 4;
            // Free height is split in three: one gap above the title and one between title and
            // list. A gap of 0 is raised to 1, but a negative gap from an oversized list stays
            // negative. For example, canvasHeight 208, menuHeight 160 and a title 24 high give gap
            // 8 and listTop 40.
            int gap = (canvasHeight - (menuHeight + titleHeight)) / 3;
            if (gap == 0) {
                ++gap;
            }

            listTop = (gap << 1) + titleHeight;
            int titleX = canvasWidth - titleWidth >> 1;
            int textX = titleX + 1 + 2;
            int textY = gap + 1 + 2;
            if (redrawAll) {
                drawBox(g, true, titleX, gap, titleWidth, titleHeight);
                drawTextBlock(textX, textY, 16711935, 1, titleChars, textLayout);
            }
        }

        // The visible window follows the cursor: moving above the first row or below the last
        // shown row scrolls just enough.
        if (cursorItem < firstVisibleItem) {
            firstVisibleItem = cursorItem;
        }

        if (cursorItem >= firstVisibleItem + maxItems) {
            firstVisibleItem = cursorItem - maxItems + 1;
        }

        int visibleRows = itemCount;
        if (visibleRows > maxItems) {
            visibleRows = maxItems;
        }

        for (int row = 0; row < visibleRows; ++row) {
            int index = firstVisibleItem + row;
            // The cursor row is redrawn on every frame so its label can keep scrolling.
            if ((redrawAll || previousItem == index || currentItem == index || cursorItem == index)
                    && itemNames[index] != null) {
                int x = menuColumnX;
                int icon = itemIconSlots[index];
                String label = new String(itemNames[index]);
                boolean selected = cursorItem == index;
                short value = itemValues[index];
                int y = listTop + (row << 4);
                // Rows are 100 pixels wide, or 22 narrower and shifted 11 to the right under a
                // title.
                int clipWidth = 100;
                int width = 100;
                if (titleChars != null) {
                    clipWidth -= 22;
                    width -= 22;
                    x += 11;
                }

                // On/off items show icon slot 16 or 17 and append the text for their state.
                if (itemTypes[index] == 1) {
                    icon = value == 0 ? 16 : 17;
                    label = new StringBuffer().append(label).append(String.valueOf(
                            value == 0 ? getText(29) : getText(28))).toString();
                }

                int labelWidth = measureString(0, label);
                getImage(iconIds[icon]);
                if (selected) {
                    g.setColor(highlightColors[colorIndex]);
                    g.fillRect(x, y, width, 15);
                } else {
                    g.setColor(buttonColors[colorIndex]);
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

                // Plain and numbered items with a value show it right-aligned, with 1000 taken off
                // values of 1000 and up, so 1003 shows as 3; the label clip shrinks to keep clear
                // of the number.
                if ((itemTypes[index] == 0 || itemTypes[index] == 4) && value > 0) {
                    String number = String.valueOf(value - (value >= 1000 ? 1000 : 0));
                    int numberWidth = threeDigitWidth;
                    if (number.length() == 2) {
                        numberWidth = twoDigitWidth;
                    } else if (number.length() == 1) {
                        numberWidth = digitWidth;
                    }

                    clipWidth -= 5;
                    drawString(0, number, x + 100 - numberWidth - 4, y + rowTextOffsetY);
                    clipWidth -= numberWidth + 4;
                }

                clipWidth -= 10;
                int scroll = 0;
                if (selected) {
                    if (scrollingLabelItem != index) {
                        resetScrollState();
                        scrollingLabelItem = index;
                    }

                    // Swing a label wider than its slot back and forth.
                    int visibleWidth = clipWidth;
                    int fullWidth = labelWidth;
                    // Each frame labelScrollOffset moves one pixel and turns back 25 past either end of the
                    // scrollable range. The offset actually drawn is limited below, so the label
                    // rests at each end while labelScrollOffset covers the overshoot.
                    if ((labelScrollOffset += labelScrollStep) > fullWidth - visibleWidth + 25 || labelScrollOffset <= -25) {
                        labelScrollStep = -labelScrollStep;
                    }

                    scroll = clampNonNegative(minInt(labelScrollOffset, fullWidth - visibleWidth), 0);
                }

                int[] clip = getClipState(g);
                storeClipRect(g, x + 6, y + rowTextOffsetY, clipWidth, 15);
                drawString(0, label, x + 6 - scroll, y + rowTextOffsetY + 1);
                restoreClipState(g, clip);
            }
        }

        // Arrows above and below the list appear only when not all items fit; each is bright while
        // more items lie that way and greyed otherwise.
        if (maxItems < itemCount) {
            int upX = (canvasWidth >> 1) - 4;
            int upY = listTop - 1 - 1;
            g.setColor(0);
            g.drawLine(upX, upY, upX + 9, upY);
            g.drawLine(upX + 9, upY - 1, upX + 5, upY - 5);
            g.setColor(16777215);
            g.drawLine(upX, upY - 1, upX + 4, upY - 5);
            g.setColor(firstVisibleItem != 0 ? highlightColors[colorIndex] : disabledColors[colorIndex]);
            g.drawLine(upX + 1, upY - 1, upX + 8, upY - 1);
            g.drawLine(upX + 2, upY - 2, upX + 7, upY - 2);
            g.drawLine(upX + 3, upY - 3, upX + 6, upY - 3);
            g.drawLine(upX + 4, upY - 4, upX + 5, upY - 4);
            int downX = (canvasWidth >> 1) - 4;
            int downY = listTop + menuHeight - 14 + 1;
            g.setColor(0);
            g.drawLine(downX + 9, downY + 1, downX + 5, downY + 5);
            g.setColor(16777215);
            g.drawLine(downX, downY, downX + 9, downY);
            g.drawLine(downX, downY + 1, downX + 4, downY + 5);
            g.setColor(
                    firstVisibleItem + maxItems < itemCount ? highlightColors[colorIndex] : disabledColors[colorIndex]);
            g.drawLine(downX + 1, downY + 1, downX + 8, downY + 1);
            g.drawLine(downX + 2, downY + 2, downX + 7, downY + 2);
            g.drawLine(downX + 3, downY + 3, downX + 6, downY + 3);
            g.drawLine(downX + 4, downY + 4, downX + 5, downY + 4);
        }

        drawSoftKeyIcon(leftSoftKeyIcon);
        drawSoftKeyIcon(rightSoftKeyIcon);
    }

    /**
     * Draws the current message box over the screen, with arrows when the text spans pages, plus
     * the soft key icons. The box is measured once per layout while layoutDirty is set and sized
     * to the widest page, so it keeps its size while paging.
     */
    private static void paintDialog() {
        if (textBuffer != null) {
            if (dialogVisible) {
                Graphics g = screenGraphics;
                if (layoutDirty || redrawBackground) {
                    paintScreen();
                    redrawBackground = false;
                }

                if (layoutDirty) {
                    // More lines than fit on one page means the text pages, and room is added for
                    // the arrows.
                    dialogShowsArrows = textLayout[0] > textLayout[2];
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

                    // This relies on previousPage stepping back one page per call, so after pages
                    // calls the layout is back on the page it started from.
                    while (pages > 0) {
                        previousPage(textBuffer, textLayout);
                        --pages;
                    }

                    if (!compactMode) {
                        boxWidth = maxWidth + 2 + 4;
                        if (dialogShowsArrows) {
                            boxWidth += 6;
                        }

                        boxHeight = textHeight + 2;
                        // An odd leftover is evened by widening the box one pixel: a 101-pixel box
                        // on a 176-pixel canvas starts at 37 and becomes 102 wide.
                        boxX = canvasWidth - boxWidth >> 1;
                        if ((canvasWidth - boxWidth) % 2 != 0) {
                            ++boxWidth;
                        }

                        boxY = canvasHeight - boxHeight >> 1;
                        dialogTextX = boxX + 2;
                        if (dialogShowsArrows) {
                            dialogTextX += 6;
                        }

                        dialogTextY = boxY + 1 + 2;
                    } else {
                        boxWidth = maxWidth + 2 + 8;
                        boxHeight = textHeight + 2;
                        boxX = canvasWidth - boxWidth >> 1;
                        if ((canvasWidth - boxWidth) % 2 != 0) {
                            ++boxWidth;
                        }

                        // Compact boxes are placed by helpPageIndex. Entries 1 to 8 go below a strip
                        // of line height plus 24. Entries 9 and 10 sit above the lines from
                        // getLineY, raised 7 more when there is room. Anything else is centred.
                        if (helpPageIndex > 0 && helpPageIndex < 9) {
                            boxY = getMenuRowHeight() + 16 + 2 + 4;
                            boxY += 2;
                        } else if (helpPageIndex == 9) {
                            boxY = canvasHeight - boxHeight;
                            boxY -= getLineY(2);
                            if (boxY > 7) {
                                boxY -= 7;
                            }
                        } else if (helpPageIndex == 10) {
                            boxY = canvasHeight - boxHeight;
                            boxY -= getLineY(1);
                            if (boxY > 7) {
                                boxY -= 7;
                            }
                        } else {
                            boxY = canvasHeight - boxHeight >> 1;
                        }

                        dialogTextX = boxX + 1 + 4;
                        dialogTextY = boxY + 1 + 2;
                    }

                    layoutDirty = false;
                }

                if (dialogVisible) {
                    if (textLayout == null) {
                        return;
                    }

                    if (!compactMode) {
                        drawBox(g, true, boxX, boxY, boxWidth, boxHeight);
                    } else {
                        drawBox(g, false, boxX, boxY, boxWidth, boxHeight);
                    }

                    if (dialogShowsArrows) {
                        int downX = boxX + (boxWidth >> 1) - 4;
                        int downY = boxY + boxHeight + 2;
                        g.setColor(0);
                        g.drawLine(downX + 9, downY + 1, downX + 5, downY + 5);
                        g.setColor(16777215);
                        g.drawLine(downX, downY, downX + 9, downY);
                        g.drawLine(downX, downY + 1, downX + 4, downY + 5);
                        g.setColor(
                                !isTextDone(textLayout) ? highlightColors[colorIndex] : disabledColors[colorIndex]);
                        g.drawLine(downX + 1, downY + 1, downX + 8, downY + 1);
                        g.drawLine(downX + 2, downY + 2, downX + 7, downY + 2);
                        g.drawLine(downX + 3, downY + 3, downX + 6, downY + 3);
                        g.drawLine(downX + 4, downY + 4, downX + 5, downY + 4);
                    }

                    // The up arrow is bright once the layout shows a page after the first.
                    boolean canScrollUp = textLayout[3] > 0;
                    if (dialogShowsArrows) {
                        int upX = boxX + (boxWidth >> 1) - 4;
                        int upY = boxY - 2;
                        g.setColor(0);
                        g.drawLine(upX, upY, upX + 9, upY);
                        g.drawLine(upX + 9, upY - 1, upX + 5, upY - 5);
                        g.setColor(16777215);
                        g.drawLine(upX, upY - 1, upX + 4, upY - 5);
                        g.setColor(canScrollUp ? highlightColors[colorIndex] : disabledColors[colorIndex]);
                        g.drawLine(upX + 1, upY - 1, upX + 8, upY - 1);
                        g.drawLine(upX + 2, upY - 2, upX + 7, upY - 2);
                        g.drawLine(upX + 3, upY - 3, upX + 6, upY - 3);
                        g.drawLine(upX + 4, upY - 4, upX + 5, upY - 4);
                    }

                    drawTextBlock(dialogTextX, dialogTextY, 16711935, 0, textBuffer, textLayout);
                    drawSoftKeyIcon(64);
                    drawSoftKeyIcon(65);
                }

            }
        }
    }

    /**
     * Shows a text by id as a blocking message and returns when it is dismissed, leaving
     * currentScreen at 4 for the caller to restore. autoAdvance -1 pages by itself only on the
     * game screen, 1 always, any other value never; automatic paging waits 8000 ms per page.
     */
    private static void showPrompt(int textId, int autoAdvance) {
        layoutDirty = true;
        inGame = false;
        // inGame and compactMode come from the screen active before currentScreen becomes 4, so
        // these checks must stay ahead of that assignment.
        compactMode = currentScreen == 8;
        dialogVisible = true;
        if (currentScreen == 3 || currentScreen == 8 || currentScreen == 10 || currentScreen == 5) {
            inGame = true;
        }

        autoPageMessages = false;
        if (autoAdvance == -1) {
            if (currentScreen == 3) {
                autoPageMessages = true;
            }
        } else if (autoAdvance == 1) {
            autoPageMessages = true;
        }

        currentScreen = 4;
        // messageSkipKey is 11 only while showMessage runs and -999 afterwards.
        messageSkipKey = 11;
        showMessage(getText(textId), autoPageMessages ? 8000 : -1, 2);
        messageSkipKey = -999;
    }

    /**
     * Turns key actions and elapsed time into page turns. Mode 0 pages a menu title by timer, with
     * keys only in menuStyle 3. Mode 2 drives a message: the skip key ends it, left and right step
     * help pages in compact mode, and fire, the left soft key, down and up turn pages, ending the
     * message after its last page.
     */
    private static void handleKeyAction(int elapsed, int mode) {
        switch (mode) {
            case 0: {
                // pageTurnCountdown counts down by the elapsed time. At 0 the page turns and the
                // countdown restarts from textLayout[14]. In menuStyle 3, key 1 or 3 zeroes it for
                // an immediate turn, with key 1 going backwards.
                pageTurnCountdown -= elapsed;
                boolean forward = true;
                if (menuStyle == 3 && (pressedKeyAction == 1 || pressedKeyAction == 3)) {
                    pageTurnCountdown = 0;
                    if (pressedKeyAction == 1) {
                        forward = false;
                    } else {
                        forward = true;
                    }

                    resetKeys();
                }

                if (pageTurnCountdown <= 0) {
                    if (forward) {
                        nextPage(titleChars, textLayout);
                    } else {
                        previousPage(titleChars, textLayout);
                    }

                    pageTurnCountdown = textLayout[14];
                    return;
                }
                break;
            }
            case 2:
                if (pressedKeyAction == messageSkipKey) {
                    // helpPageIndex becomes -1 when selectNext finds no next entry or pressedKeyAction still
                    // equals messageSkipKey after it.
                    if (compactMode && (!selectNext() || pressedKeyAction == messageSkipKey)) {
                        helpPageIndex = -1;
                        menuDone = true;
                    }

                    menuDone = true;
                    hasResult = true;
                } else {
                    if ((pressedKeyAction == 2 || pressedKeyAction == 4) && compactMode) {
                        if (pressedKeyAction == 4) {
                            selectPrevious();
                        }

                        if (pressedKeyAction == 2 && !selectNext()) {
                            helpPageIndex = -1;
                            menuDone = true;
                        }

                        menuDone = true;
                        return;
                    }

                    // Only keys 3, 9, 10 and 1 turn the page, unless automatic paging is on and
                    // more than autoPageDelay ms have passed since pageShownTime. autoPageDelay takes
                    // textLayout[14] at the first manual turn while it is -1.
                    if (pressedKeyAction != 3 && pressedKeyAction != 9 && pressedKeyAction != 10 && pressedKeyAction != 1
                            && (!autoPageMessages || autoPageDelay < 0
                                    || System.currentTimeMillis() - pageShownTime <= autoPageDelay)) {
                        break;
                    }

                    boolean forward = pressedKeyAction != 1;
                    if (forward && isTextDone(textLayout)) {
                        menuDone = true;
                        // hasResult reports whether the message was closed with fire.
                        hasResult = pressedKeyAction == 9;
                        if (compactMode && !selectNext()) {
                            helpPageIndex = -1;
                            hasResult = true;
                        }
                    } else if (!forward && compactMode && textLayout[3] == 0) {
                        if (selectPrevious()) {
                            menuDone = true;
                        }
                    } else {
                        if (forward) {
                            nextPage(titleChars, textLayout);
                        } else {
                            previousPage(titleChars, textLayout);
                        }

                        pageShownTime = System.currentTimeMillis();
                        if (autoPageDelay == -1) {
                            autoPageDelay = textLayout[14];
                        }
                    }
                }

                resetKeys();
                break;
            default:
                break;
        }

    }

    /**
     * Same as showPrompt for a string, with automatic paging after 8000 ms only on the game and
     * help screens; a null text shows nothing.
     */
    private static void showMessageText(String text) {
        if (text != null) {
            layoutDirty = true;
            inGame = false;
            compactMode = currentScreen == 8;
            dialogVisible = true;
            if (currentScreen == 3 || currentScreen == 8 || currentScreen == 10 || currentScreen == 5) {
                inGame = true;
            }

            autoPageMessages = false;
            if (currentScreen == 3 || currentScreen == 8) {
                autoPageMessages = true;
            }

            currentScreen = 4;
            messageSkipKey = 11;
            showMessage(text.toCharArray(), autoPageMessages ? 8000 : -1, 2);
            messageSkipKey = -999;
        }
    }

    private static void resetScrollState() {
        // scrollingLabelItem -1 means no row owns the scroll, so the next selected row restarts at offset 0,
        // moving one pixel per frame.
        scrollingLabelItem = -1;
        labelScrollOffset = 0;
        labelScrollStep = 1;
    }

    /**
     * Reads the config record; returns false when there is none and true otherwise, even after a
     * partial read.
     */
    private static boolean loadConfig() {
        configByte = 50;
        DataInputStream stream;
        if ((stream = openRecordStream("config")) == null) {
            return false;
        } else {
            try {
                // Fields are read as boolean, byte, long, long, in the order the record was
                // written. A read error is swallowed and the method still returns true with the
                // fields read so far. configByte stays 50 if the byte is never reached.
                musicEnabled = stream.readBoolean();
                configByte = stream.readByte();
                lastClockReading = stream.readLong();
                gameClockMillis = stream.readLong();
                closeRecordStore(recordStore);
                // gameClockMillis is moved onto the current clock while keeping its stored gap from
                // lastClockReading. For example, stored lastClockReading 10000 and gameClockMillis 12000 give a gap of
                // 2000; with now at 50000, gameClockMillis becomes 52000. A negative result is clamped to 0.
                gameClockMillis -= lastClockReading;
                if ((gameClockMillis = System.currentTimeMillis() + gameClockMillis) < 0L) {
                    gameClockMillis = 0L;
                }

                // From here on, lastClockReading holds the last clock reading that updatePlayTime
                // measures against.
                lastClockReading = System.currentTimeMillis();
            } catch (Exception e) {
            }

            return true;
        }
    }

    /**
     * Writes rawRecord to the game store as its length followed by its bytes, the layout
     * loadGameData reads back; openOutputStream empties the store first, so it holds a single
     * record.
     */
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

    /**
     * Checks the game store's last record; an empty record counts as no save.
     */
    private static boolean hasSavedGame() {
        if (recordExists("game")) {
            DataInputStream stream = openRecordStream("game");

            try {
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
        if (lastClockReading == -1L) {
            gameClockMillis = lastClockReading = System.currentTimeMillis();
            return lastClockReading;
        } else {
            // The time since the previous call is added to gameClockMillis. For example, previous 1000 and
            // now 1500 add 500. A clock that went backwards adds 1 instead, so the returned total
            // never decreases.
            long delta = System.currentTimeMillis() - lastClockReading;
            lastClockReading = System.currentTimeMillis();
            if (delta < 0L) {
                delta = 1L;
            }

            return gameClockMillis += delta;
        }
    }

    private static void setPendingEvent(short eventId, boolean store) {
        // historyValues[0] changes only when both missedSeveralTicks and store are set; pendingEvent always
        // changes.
        if (missedSeveralTicks && store) {
            historyValues[0] = eventId;
        }

        pendingEvent = eventId;
    }

    private static void fillNewHistoryEntries() {
        // Every slot below newHistoryEntryCount gets the same current values. A count of 0 or less
        // copies nothing.
        for (int i = 0; i < newHistoryEntryCount; ++i) {
            historyAwakeDurations[i] = lastAwakeDuration;
            historySickDurations[i] = lastSickDuration;
            historyDirtyDurations[i] = lastDirtyDuration;
            historyAsleepDurations[i] = lastAsleepDuration;
            historyCoinsEarned[i] = lastCoinsEarned;
        }

    }

    private static void setInputBuffer(byte[] data) {
        scriptBuffer = data;
        scriptPos = 0;
    }

    private static int readUnsignedByte() {
        byte value;
        // Java bytes are signed, so a negative value gets 256 added, giving 0 to 255. For example,
        // the byte -1 reads as 255. Each call advances scriptPos by one, and reading past the end
        // of scriptBuffer throws ArrayIndexOutOfBoundsException.
        return (value = scriptBuffer[scriptPos++]) < 0 ? value + 256 : value;
    }

    // Reads a big-endian 64-bit value from the script buffer.
    private static long readDelay() {
        return (((long)(readUnsignedByte() * 0x1000000 + readUnsignedByte() * 65536 + readUnsignedByte() * 256 + readUnsignedByte())) << 32) + (readUnsignedByte() * 0x1000000 + readUnsignedByte() * 65536 + readUnsignedByte() * 256 + readUnsignedByte());
    }

    private static void loadScript(byte[] data) {
        try {
            ByteArrayInputStream bytesIn = new ByteArrayInputStream(data);
            DataInputStream dataIn = new DataInputStream(bytesIn);
            // The stream is read strictly in order: header counts, then event ranges, frames and
            // groups, so these steps cannot be reordered. One header short is read and skipped.
            stats = new int[dataIn.readShort()];
            previousStats = new int[stats.length];
            pendingStatValues = new int[stats.length];
            pendingStatReplace = new boolean[stats.length];
            dataIn.readShort();
            short frameSetCount = dataIn.readShort();
            sceneLoopCounts = new byte[frameSetCount];
            sceneSeen = new byte[frameSetCount];
            sceneFrameCounts = new short[frameSetCount];
            sceneFrameImageIds = new short[frameSetCount][][];
            frameDelays = new short[frameSetCount][];
            sceneFrameOffsetsX = new short[frameSetCount][][];
            sceneFrameOffsetsY = new short[frameSetCount][][];
            short itemCount = dataIn.readShort();
            randomEventBases = new short[itemCount];
            randomEventSpans = new short[itemCount];

            loadEventRanges(dataIn);
            loadFrames(dataIn);
            loadGroups(dataIn);
            dataIn.close();
            bytesIn.close();
        } catch(Exception ignored) {}
    }

    // Returns 0 if a condition fails, 1 if the random roll fails, 2 if all conditions hold.
    private static int evaluateConditions(byte[] conditions, int count, int timerSlot, int chanceDivisor) {
        // Each condition is an opcode byte followed by its arguments, multi-byte values
        // big-endian. 0: more than the given delay since the timer slot last ran. 1: play time
        // past the delay. 3: a stat equals a value. 4: a stat lies within a range. 5: a random
        // roll passes. Any other opcode reads no arguments.
        setInputBuffer(conditions);
        for(int i = 0; i < count; i = i + 1) {
            switch(scriptBuffer[scriptPos++]) {
                case 0: {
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
                    if(stats[(short)(readUnsignedByte() * 256 + readUnsignedByte())] != (readUnsignedByte() * 0x1000000 + readUnsignedByte() * 65536 + readUnsignedByte() * 256 + readUnsignedByte())) {
                        return 0;
                    }
                    continue;
                }
                case 4: {
                    int value = stats[(short)(readUnsignedByte() * 256 + readUnsignedByte())];
                    if(value < (readUnsignedByte() * 0x1000000 + readUnsignedByte() * 65536 + readUnsignedByte() * 256 + readUnsignedByte()) || value > (readUnsignedByte() * 0x1000000 + readUnsignedByte() * 65536 + readUnsignedByte() * 256 + readUnsignedByte())) {
                        return 0;
                    }
                    continue;
                }
                case 5: {
                    // The roll range shrinks with chanceDivisor, which catch-up passes as the
                    // batch size: for a batch of 10 the roll runs 0 to 9999, so a threshold of 50
                    // passes 50 times in 10000 instead of 50 in 100000, about ten times the
                    // single-tick chance.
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

    /**
     * Runs a command block and then stamps its timer slot with the play clock. A recorded block
     * during a multi-tick catch-up first shifts the history down one slot, dropping slot 9, and
     * gives slot 0 the time and an unread flag; its scene and event come from the commands and its
     * durations from fillNewHistoryEntries.
     */
    private static void executeCommands(byte[] commands, int count, int timerSlot, boolean record) {
        if(missedSeveralTicks && record && count > 0) {
            for(int i = 8; i >= 0; i = i - 1) {
                historyTimes[i + 1] = historyTimes[i];
                historyScenes[i + 1] = historyScenes[i];
                historyValues[i + 1] = historyValues[i];
                historyUnread[i + 1] = historyUnread[i];
                historyCoinsEarned[i + 1] = historyCoinsEarned[i];
                historyAwakeDurations[i + 1] = historyAwakeDurations[i];
                historySickDurations[i + 1] = historySickDurations[i];
                historyDirtyDurations[i + 1] = historyDirtyDurations[i];
                historyAsleepDurations[i + 1] = historyAsleepDurations[i];
            }
            if(historySize < 10) {
                historySize = historySize + 1;
            }
            historyTimes[0] = getElapsedTime();
            historyUnread[0] = true;
            newHistoryEntryCount = (byte)(newHistoryEntryCount + 1);
        }
      	setInputBuffer(commands);
      	for(int i = 0; i < count; i = i + 1) {
      	    switch(scriptBuffer[scriptPos++]) {
                // 0 plays a scene once without changing the base scene; 1 also makes it the base
                // scene.
                case 0: {
                    short scene = (short)(readUnsignedByte() * 256 + readUnsignedByte());
                    if(missedSeveralTicks && record) {
                        historyScenes[0] = scene;
                    }
                    startedScene = scene;
                    loadScene(scene, false);
                    // lastStartedScene is assigned only after loadScene returns. While the scene loads,
                    // startedScene already holds the new scene and lastStartedScene still holds the
                    // previous one.
                    lastStartedScene = scene;
                    continue;
                }
                case 1: {
                    short scene = (short)(readUnsignedByte() * 256 + readUnsignedByte());
                    startedScene = scene;
                    loadScene(scene, true);
                    lastStartedScene = scene;
                    continue;
                }
                // 2 queues an event text; 3 picks one from a random event table.
                case 2: {
                    setPendingEvent((short)(readUnsignedByte() * 256 + readUnsignedByte()), record);
                    continue;
                }
                case 3: {
                    short item = (short)(readUnsignedByte() * 256 + readUnsignedByte());
                    // Picks a value from randomEventBases to randomEventBases + randomEventSpans inclusive, so 10 and 5 give a
                    // result from 10 to 15.
                    setPendingEvent((short)(randomEventBases[item] + Math.abs(random.nextInt() % (randomEventSpans[item] + 1))), record);
                    continue;
                }
                // 5 ends the game and skips the rest of the block by pushing i to count.
                case 5: {
                    gameOverTime = getElapsedTime();
                    gameOver = true;
                    resetRequested = true;
                    i = count;
                    continue;
                }
                // 6 sets a stat. Marker byte 12 also records the value as a replacing pending
                // change, so the later merge sets the stat to it again even after other commands
                // changed it.
                case 6: {
                    short index = (short)(readUnsignedByte() * 256 + readUnsignedByte());
                    if(scriptBuffer[scriptPos++] == 12) {
                        pendingStatValues[index] = readUnsignedByte() * 0x1000000 + readUnsignedByte() * 65536 + readUnsignedByte() * 256 + readUnsignedByte();
                        pendingStatReplace[index] = true;
                        stats[index] = pendingStatValues[index];
                        continue;
                    }
                    stats[index] = readUnsignedByte() * 0x1000000 + readUnsignedByte() * 65536 + readUnsignedByte() * 256 + readUnsignedByte();
                    continue;
                }
                // 7 adds a value, and 8 adds another stat times a signed byte factor; with marker
                // 12 the amount goes into the pending register instead and makes that register
                // additive.
                case 7: {
                    short index = (short)(readUnsignedByte() * 256 + readUnsignedByte());
                    if(scriptBuffer[scriptPos++] == 12) {
                        pendingStatValues[index] = pendingStatValues[index] + (readUnsignedByte() * 0x1000000 + readUnsignedByte() * 65536 + readUnsignedByte() * 256 + readUnsignedByte());
                        pendingStatReplace[index] = false;
                        continue;
                    }
                    stats[index] = stats[index] + (readUnsignedByte() * 0x1000000 + readUnsignedByte() * 65536 + readUnsignedByte() * 256 + readUnsignedByte());
                    continue;
                }
                case 8: {
                    short index = (short)(readUnsignedByte() * 256 + readUnsignedByte());
                    if(scriptBuffer[scriptPos++] == 12) {
                        pendingStatValues[index] = pendingStatValues[index] + stats[(short)(readUnsignedByte() * 256 + readUnsignedByte())] * scriptBuffer[scriptPos++];
                        pendingStatReplace[index] = false;
                        continue;
                    }
                    stats[index] = stats[index] + stats[(short)(readUnsignedByte() * 256 + readUnsignedByte())] * scriptBuffer[scriptPos++];
                    continue;
                }
                // 9 copies another stat; writing stat 20 arms the coin payout for the next
                // catch-up tick.
                case 9: {
                    short index = (short)(readUnsignedByte() * 256 + readUnsignedByte());
                    if(index == 20) {
                        coinPayoutPending = true;
                    }
                    if(scriptBuffer[scriptPos++] == 12) {
                        pendingStatValues[index] = stats[(short)(readUnsignedByte() * 256 + readUnsignedByte())];
                        pendingStatReplace[index] = true;
                        stats[index] = pendingStatValues[index];
                        continue;
                    }
                    stats[index] = stats[(short)(readUnsignedByte() * 256 + readUnsignedByte())];
                    continue;
                }
                // 10 sets a stat to a percentage of another: 50000 with a factor of 25 gives
                // 12500.
                case 10: {
                    short index = (short)(readUnsignedByte() * 256 + readUnsignedByte());
                    if(scriptBuffer[scriptPos++] == 12) {
                        pendingStatValues[index] = stats[(short)(readUnsignedByte() * 256 + readUnsignedByte())] * (short)(readUnsignedByte() * 256 + readUnsignedByte()) / 100;
                        pendingStatReplace[index] = true;
                        stats[index] = pendingStatValues[index];
                        continue;
                    }
                    stats[index] = stats[(short)(readUnsignedByte() * 256 + readUnsignedByte())] * (short)(readUnsignedByte() * 256 + readUnsignedByte()) / 100;
                }
            }
        }
        lastRunTimes[timerSlot] = updatePlayTime();
    }

    /**
     * Copies count conditions with the argument lengths evaluateConditions reads: 8 for a long
     * delay, 6 for a stat and an int, 10 for a stat and two ints, 1 for a chance byte. Any other
     * opcode is copied without arguments.
     */
    private static byte[] readConditionBlock(DataInputStream in, int count) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for(int i = 0; i < count; i = i + 1) {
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
        byte[] block = bytes.toByteArray();
        out.close();
        bytes.close();
        return block;
    }

    /**
     * Copies count commands with the argument lengths executeCommands reads: 2 for a scene or
     * event id, 7 for a stat, marker and int (or stat, marker, source stat and percentage), 6 for
     * a stat, marker, source stat and factor, 5 for a stat, marker and source stat, and none for
     * game over.
     */
    private static byte[] readCommandBlock(DataInputStream in, int count) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for(int i = 0; i < count; i = i + 1) {
            byte opcode = in.readByte(), argLength = 0;
            out.writeByte(opcode);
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
                out.writeByte(in.readByte());
            }
        }
        byte[] block = bytes.toByteArray();
        out.close();
        bytes.close();
        return block;
    }

    /**
     * Reads the groups, then the events, then the stat limits, in that order. Timer slots are
     * handed out as read, a group's slot just before its options': with two options, group 0 gets
     * slot 0, its options 1 and 2, and group 1 slot 3; event slots follow all groups.
     */
    private static void loadGroups(DataInputStream dataIn) throws IOException {
        groupMenuValues = new short[groupCount = dataIn.readShort()];
        groupNameIds = new short[groupCount];
        groupIconSlots = new short[groupCount];
        groupCategories = new short[groupCount];
        groupTimerSlots = new short[groupCount];
        groupConditionCounts = new byte[groupCount];
        groupVisible = new boolean[groupCount];
        groupConditions = new byte[groupCount][];
        optionCounts = new byte[groupCount];
        optionCommandCounts = new byte[groupCount][];
        optionAltCommandCounts = new byte[groupCount][];
        optionConditionCounts = new byte[groupCount][];
        optionCommands = new byte[groupCount][][];
        optionAltCommands = new byte[groupCount][][];
        optionConditions = new byte[groupCount][][];
        optionRecordsHistory = new boolean[groupCount][];
        optionTimerSlots = new short[groupCount][];
        for(int i = 0; i < groupCount; i = i + 1) {
            groupTimerSlots[i] = timerSlotCount++;
            groupNameIds[i] = dataIn.readShort();
            groupIconSlots[i] = dataIn.readShort();
            groupCategories[i] = dataIn.readShort();
            groupMenuValues[i] = dataIn.readShort();
            optionCounts[i] = dataIn.readByte();
            groupConditionCounts[i] = dataIn.readByte();
            groupConditions[i] = readConditionBlock(dataIn, groupConditionCounts[i]);
            optionCommandCounts[i] = new byte[optionCounts[i]];
            optionAltCommandCounts[i] = new byte[optionCounts[i]];
            optionConditionCounts[i] = new byte[optionCounts[i]];
            optionCommands[i] = new byte[optionCounts[i]][];
            optionAltCommands[i] = new byte[optionCounts[i]][];
            optionConditions[i] = new byte[optionCounts[i]][];
            optionRecordsHistory[i] = new boolean[optionCounts[i]];
            optionTimerSlots[i] = new short[optionCounts[i]];
            for(int j = 0; j < optionCounts[i]; j = j + 1) {
                optionTimerSlots[i][j] = timerSlotCount++;
                optionCommandCounts[i][j] = dataIn.readByte();
                // A byte equal to 12 marks the option as recorded in history.
                optionRecordsHistory[i][j] = dataIn.readByte() == 12;
                optionConditionCounts[i][j] = dataIn.readByte();
                optionConditions[i][j] = readConditionBlock(dataIn, optionConditionCounts[i][j]);
                optionCommands[i][j] = readCommandBlock(dataIn, optionCommandCounts[i][j]);
                optionAltCommandCounts[i][j] = dataIn.readByte();
                optionAltCommands[i][j] = readCommandBlock(dataIn, optionAltCommandCounts[i][j]);
            }
        }
        eventCount = dataIn.readShort();
        eventCommandCounts = new byte[eventCount];
        eventAltCommandCounts = new byte[eventCount];
        eventConditionCounts = new byte[eventCount];
        eventCommands = new byte[eventCount][];
        eventAltCommands = new byte[eventCount][];
        eventConditions = new byte[eventCount][];
        eventRecordsHistory = new boolean[eventCount];
        eventTimerSlots = new short[eventCount];
        for(int i = 0; i < eventCount; i = i + 1) {
            eventTimerSlots[i] = timerSlotCount++;
            eventCommandCounts[i] = dataIn.readByte();
            eventRecordsHistory[i] = dataIn.readByte() == 12;
            eventConditionCounts[i] = dataIn.readByte();
            eventConditions[i] = readConditionBlock(dataIn, eventConditionCounts[i]);
            eventCommands[i] = readCommandBlock(dataIn, eventCommandCounts[i]);
            eventAltCommandCounts[i] = dataIn.readByte();
            eventAltCommands[i] = readCommandBlock(dataIn, eventAltCommandCounts[i]);
        }
        lastRunTimes = new long[timerSlotCount];
        // Collect the distinct group categories, ignoring -1.
        Vector categoryList = new Vector();
        for(int i = 0; i < groupCount; i = i + 1) {
            int found = 0;
            Enumeration categoryEnum = categoryList.elements();
            while(categoryEnum.hasMoreElements()) {
                if(((Integer)categoryEnum.nextElement()).intValue() == groupCategories[i]) {
                    found = 1;
                }
            }
            if(found == 0 && groupCategories[i] != -1) {
                categoryList.addElement(new Integer(groupCategories[i]));
            }
        }
        categoryIds = new short[categoryList.size()];
        categoryVisible = new boolean[categoryIds.length];
        int j = 0;
        Enumeration categoryEnum = categoryList.elements();
        while(categoryEnum.hasMoreElements()) {
            categoryIds[j++] = (short)((Integer)categoryEnum.nextElement()).intValue();
        }
        short rangeCount = dataIn.readShort();
        statLimitIds = new short[rangeCount];
        statLimitMins = new int[rangeCount];
        statLimitMaxes = new int[rangeCount];
        for(int i = 0; i < rangeCount; i = i + 1) {
            statLimitIds[i] = dataIn.readShort();
            statLimitMins[i] = dataIn.readInt();
            statLimitMaxes[i] = dataIn.readInt();
        }
    }

    /**
     * Reads the icon slot map and then each scene's frames. Frame kind 55 holds one image with its
     * offset and delay; kind 66 holds a shared offset and delay and a list of parts whose offsets
     * are added to it, each part carrying a leading byte and a trailing short that are read past.
     * Frames of any other kind stay null.
     */
    private static void loadFrames(DataInputStream dataIn) throws IOException {
        short slotCount = dataIn.readShort(), mappingCount = dataIn.readShort();
        iconIds = new short[slotCount];
        // Each pair of id and slot fills iconIds. The slot must be below slotCount, and slots
        // never named stay 0.
        for(int i = 0; i < mappingCount; i = i + 1) {
            short id = dataIn.readShort(),
                  slot = dataIn.readShort();
            iconIds[slot] = id;
        }
        short frameSetCount = dataIn.readShort();
        for(int k = 0; k < frameSetCount; k = k + 1) {
            short id = dataIn.readShort();
            // Scenes are stored by id, so they may come in any order; an id at or past the
            // header's scene count fails the whole script load.
            sceneLoopCounts[id] = dataIn.readByte();
            sceneFrameCounts[id] = dataIn.readShort();
            sceneFrameImageIds[id] = new short[sceneFrameCounts[id]][];
            frameDelays[id] = new short[sceneFrameCounts[id]];
            sceneFrameOffsetsX[id] = new short[sceneFrameCounts[id]][];
            sceneFrameOffsetsY[id] = new short[sceneFrameCounts[id]][];
            for(int i = 0; i < sceneFrameCounts[id]; i = i + 1) {
                byte kind = dataIn.readByte();
                if(kind == 55) {
                    sceneFrameImageIds[id][i] = new short[1];
                    sceneFrameOffsetsX[id][i] = new short[1];
                    sceneFrameOffsetsY[id][i] = new short[1];
                    sceneFrameImageIds[id][i][0] = dataIn.readShort();
                    sceneFrameOffsetsX[id][i][0] = dataIn.readShort();
                    sceneFrameOffsetsY[id][i][0] = dataIn.readShort();
                    frameDelays[id][i] = dataIn.readShort();
                }
                if(kind == 66) {
                    short offsetX = dataIn.readShort(), offsetY = dataIn.readShort(), delay = dataIn.readShort(), partCount = dataIn.readShort();
                    sceneFrameImageIds[id][i] = new short[partCount];
                    sceneFrameOffsetsX[id][i] = new short[partCount];
                    sceneFrameOffsetsY[id][i] = new short[partCount];
                    for(int j = 0; j < partCount; j = j + 1) {
                        dataIn.readByte();
                        sceneFrameImageIds[id][i][j] = dataIn.readShort();
                        sceneFrameOffsetsX[id][i][j] = (short)(dataIn.readShort() + offsetX);
                        sceneFrameOffsetsY[id][i][j] = (short)(dataIn.readShort() + offsetY);
                        dataIn.readShort();
                    }
                    frameDelays[id][i] = delay;
                }
            }
        }
    }

    private static void loadEventRanges(DataInputStream dataIn) throws IOException {
        // The count is a byte while the arrays were sized from the header; a count above that size
        // fails the script load.
        byte count = dataIn.readByte();
        for(int i = 0; i < count; i = i + 1) {
            randomEventBases[i] = dataIn.readShort();
            randomEventSpans[i] = dataIn.readShort();
        }
    }

    private static void refreshGroupVisibility() {
        // While busy, every group is hidden and visibleCount is 0. categoryVisible and unreadCount
        // are left as they were.
        if(saveVersion > 0) {
            visibleCount = 0;
            for(int i = 0; i < groupCount; i = i + 1) {
                groupVisible[i] = false;
            }
        }else {
            // Starting from the number of categories leaves room for the category entries that the
            // getChild methods add at the top level.
            visibleCount = categoryIds.length;
            for(int i = 0; i < categoryIds.length; i = i + 1) {
                categoryVisible[i] = false;
            }
            for(int i = 0; i < groupCount; i = i + 1) {
                // Group conditions use the full-size chance roll.
                groupVisible[i] = evaluateConditions(groupConditions[i], groupConditionCounts[i], groupTimerSlots[i], 1) == 2;
                if(groupVisible[i]) {
                    visibleCount = visibleCount + 1;
                    if(groupCategories[i] >= 0) {
                        for(int j = 0; j < categoryIds.length; j = j + 1) {
                            if(groupCategories[i] == categoryIds[j]) {
                                categoryVisible[j] = true;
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
        // Marks one history entry read and recounts the unread ones.
        historyUnread[index] = false;
        unreadCount = 0;
        for(int j = 0; j < historySize; j = j + 1) {
            if(historyUnread[j]) {
                unreadCount = (byte)(unreadCount + 1);
            }
        }
    }

    private static void clearAllEntries() {
        unreadCount = 0;
        for(int i = 0; i < historySize; i = i + 1) {
            historyUnread[i] = false;
        }
    }

    // Formats a history entry's time as "days hh:mm".
    private static String formatElapsed(int index) {
        // For 93784000 ms: 26 hours and 3 minutes give "1 02:03".
        int totalSeconds = (int)(historyTimes[index] / 1000L);
        int totalMinutes = totalSeconds / 60;
        int totalHours = totalMinutes / 60;
        int days = totalHours / 24;
        int minutes = totalMinutes % 60;
        int hours = totalHours % 24;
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

    /**
     * The four getChild methods list the same entries in the same order: done groups whose
     * groupCategories equals parent, then, for parent -1 only, every category with categoryVisible set. buffer
     * holds visibleCount entries, so the matches must not exceed that.
     */
    private static short[] getChildIds(int parent) {
        short[] buffer = new short[visibleCount];
        int count = 0;

        for (int index = 0; index < groupCount; index++) {
            if (groupVisible[index] && groupCategories[index] == parent) {
                buffer[count++] = groupNameIds[index];
            }
        }

        if (parent == -1) {
            for (int index = 0; index < categoryIds.length; index++) {
                if (categoryVisible[index]) {
                    buffer[count++] = categoryIds[index];
                }
            }
        }

        short[] result = new short[count];
        System.arraycopy(buffer, 0, result, 0, count);
        return result;
    }

    private static short[] getChildCounts(int parent) {
        short[] buffer = new short[visibleCount];
        int count = 0;

        for (int index = 0; index < groupCount; index++) {
            if (groupVisible[index] && groupCategories[index] == parent) {
                buffer[count++] = groupMenuValues[index];
            }
        }

        if (parent == -1) {
            for (int index = 0; index < categoryIds.length; index++) {
                if (categoryVisible[index]) {
                    // Categories have no child count, so 0 keeps this array aligned with the others.
                    buffer[count++] = 0;
                }
            }
        }

        short[] result = new short[count];
        System.arraycopy(buffer, 0, result, 0, count);
        return result;
    }

    private static short[] getChildSlots(int parent) {
        short[] buffer = new short[visibleCount];
        int count = 0;

        for (int index = 0; index < groupCount; index++) {
            if (groupVisible[index] && groupCategories[index] == parent) {
                buffer[count++] = groupIconSlots[index];
            }
        }

        if (parent == -1) {
            for (int index = 0; index < categoryIds.length; index++) {
                if (categoryVisible[index]) {
                    int matchCount = 0;

                    // Searches every entry of groupCategories, not only the first groupCount. If the
                    // required match is not found, no slot is added for that category.
                    for (int childIndex = 0; childIndex < groupCategories.length; childIndex++) {
                        if (groupCategories[childIndex] == categoryIds[index]) {
                            buffer[count] = groupIconSlots[childIndex];
                            // Categories 38 and 43 take their second match, 42 its fourth, others the first.
                            if (categoryIds[index] == 38) {
                                if (matchCount != 1) {
                                    matchCount++;
                                    continue;
                                }

                                count++;
                                break;
                            }

                            if (categoryIds[index] == 42) {
                                if (matchCount != 3) {
                                    matchCount++;
                                    continue;
                                }

                                count++;
                                break;
                            }

                            if (categoryIds[index] != 43) {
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
        short[] buffer = new short[visibleCount];
        int count = 0;

        for (int index = 0; index < groupCount; index++) {
            if (groupVisible[index] && groupCategories[index] == parent) {
                buffer[count++] = (short) index;
            }
        }

        if (parent == -1) {
            for (int index = 0; index < categoryIds.length; index++) {
                if (categoryVisible[index]) {
                    // Categories are encoded as -100 - categoryIds, so category 5 gives -105, which keeps
                    // them apart from the non-negative group indices.
                    buffer[count++] = (short) (-100 - categoryIds[index]);
                }
            }
        }

        short[] result = new short[count];
        System.arraycopy(buffer, 0, result, 0, count);
        return result;
    }

    /**
     * Starts an interval clock for each of stats[11], [12], [13] and [10] when it turns positive.
     * With reset, coinsSnapshot snapshots stats[9] and the flags are forced to match the stats, so an
     * open interval whose stat fell to zero is dropped without being added to a total.
     */
    private static void updateTimers(boolean reset) {
        if (reset) {
            coinsSnapshot = stats[9];
        }

        if (!awakeClockRunning && stats[11] > 0) {
            awakeSince = getElapsedTime();
            awakeClockRunning = true;
        }

        if (!sickClockRunning && stats[12] > 0) {
            sickSince = getElapsedTime();
            sickClockRunning = true;
        }

        if (!dirtyClockRunning && stats[13] > 0) {
            dirtySince = getElapsedTime();
            dirtyClockRunning = true;
        }

        if (!asleepClockRunning && stats[10] > 0) {
            asleepSince = getElapsedTime();
            asleepClockRunning = true;
        }

        if (reset) {
            awakeClockRunning = stats[11] > 0;
            sickClockRunning = stats[12] > 0;
            dirtyClockRunning = stats[13] > 0;
            asleepClockRunning = stats[10] > 0;
        }
    }

    private static int roundToThousand(int value) {
        // Rounds half up for positive values: 2499 gives 2000 and 2500 gives 3000. For negative
        // values the remainder is negative, so -1500 gives -1000.
        int remainder = value % 1000;
        int rounded = value / 1000 * 1000;
        if (remainder >= 500) {
            rounded += 1000;
        }

        return rounded;
    }

    /**
     * Settles money and interval bookkeeping after a group or tick: coins spent since the
     * snapshot, a pending payout, and every clock whose stat has gone back to 0, which closes its
     * interval into the last and total durations.
     */
    private static void tickTimers() {
        int delta;
        // Only a drop in stats[9] since the snapshot counts. A fall from 5000 to 3000 adds 2000 to
        // totalCoinsSpent.
        if ((delta = stats[9] - coinsSnapshot) != 0 && delta <= 0) {
            totalCoinsSpent -= delta;
        }

        // A positive stats[20] is banked once: it is rounded into lastCoinsEarned and added to totalCoinsEarned,
        // then stats[20] and stats[14] are cleared.
        if (stats[20] > 0) {
            stats[9] = roundToThousand(stats[9]);
            stats[20] = roundToThousand(stats[20]);
            lastCoinsEarned = stats[20];
            totalCoinsEarned += lastCoinsEarned;
            stats[14] = 0;
            stats[20] = 0;
        }

        if (awakeClockRunning && stats[11] == 0) {
            lastAwakeDuration = getElapsedTime() - awakeSince;
            totalAwakeTime += lastAwakeDuration;
            awakeClockRunning = false;
        }

        if (awakeClockRunning) {
            getElapsedTime();
        }

        if (sickClockRunning && stats[12] == 0) {
            lastSickDuration = getElapsedTime() - sickSince;
            totalSickTime += lastSickDuration;
            sickClockRunning = false;
        }

        if (dirtyClockRunning && stats[13] == 0) {
            lastDirtyDuration = getElapsedTime() - dirtySince;
            totalDirtyTime += lastDirtyDuration;
            dirtyClockRunning = false;
        }

        if (asleepClockRunning && stats[10] == 0) {
            lastAsleepDuration = getElapsedTime() - asleepSince;
            totalAsleepTime += lastAsleepDuration;
            asleepClockRunning = false;
        }
    }

    /**
     * Runs one group's items, then merges pending registers into stats, clamps, stamps the group's
     * time and settles the timers. Items run only when groupVisible is set for the group.
     */
    private static void runGroup(int group) {
        // updateTimers(true) snapshots stats[9] into coinsSnapshot before any item runs, and tickTimers
        // later compares against that snapshot.
        updateTimers(true);
        // History entries added by this group are counted from zero.
        newHistoryEntryCount = 0;
        byte optionCount = optionCounts[group];
        if (groupVisible[group]) {
            for (int item = 0; item < optionCount; item++) {
                int outcome;
                if ((outcome = evaluateConditions(optionConditions[group][item], optionConditionCounts[group][item], optionTimerSlots[group][item], 1)) == 2) {
                    executeCommands(optionCommands[group][item], optionCommandCounts[group][item], optionTimerSlots[group][item], optionRecordsHistory[group][item]);
                }

                if (outcome == 1) {
                    executeCommands(optionAltCommands[group][item], optionAltCommandCounts[group][item], optionTimerSlots[group][item], optionRecordsHistory[group][item]);
                }

                if (outcome != 0) {
                    // Each stats[statLimitIds[i]] is held between statLimitMins[i] and statLimitMaxes[i]. The
                    // upper bound is applied last, so it wins if the bounds cross.
                    for (int limit = 0; limit < statLimitIds.length; limit++) {
                        int clamped;
                        if ((clamped = stats[statLimitIds[limit]]) < statLimitMins[limit]) {
                            clamped = statLimitMins[limit];
                        }

                        if (clamped > statLimitMaxes[limit]) {
                            clamped = statLimitMaxes[limit];
                        }

                        stats[statLimitIds[limit]] = clamped;
                    }
                }
            }
        }

        // A register marked in pendingStatReplace replaces the stat, and an unmarked one adds to it. Both
        // are cleared so each change applies once.
        for (int stat = 0; stat < stats.length; stat++) {
            if (pendingStatReplace[stat]) {
                stats[stat] = pendingStatValues[stat];
            } else {
                stats[stat] += pendingStatValues[stat];
            }

            pendingStatValues[stat] = 0;
            pendingStatReplace[stat] = false;
        }

        for (int limit = 0; limit < statLimitIds.length; limit++) {
            int clamped;
            if ((clamped = stats[statLimitIds[limit]]) < statLimitMins[limit]) {
                clamped = statLimitMins[limit];
            }

            if (clamped > statLimitMaxes[limit]) {
                clamped = statLimitMaxes[limit];
            }

            stats[statLimitIds[limit]] = clamped;
        }

        // The group's own timer slot is stamped only after all its options ran.
        lastRunTimes[groupTimerSlots[group]] = updatePlayTime();
        refreshGroupVisibility();
        tickTimers();
        if (newHistoryEntryCount > 0) {
            fillNewHistoryEntries();
        }

        // The save is deferred by a few update ticks instead of done here.
        saveCountdown = 5;
        // Running the group named by text 56 spoils the current day.
        if (groupNameIds[group] == 56) {
            goodDay = false;
        }
    }

    /**
     * Milliseconds since startTime. After game over it stays at gameOverTime, and during catch-up
     * it follows simulatedTickTime.
     */
    private static long getElapsedTime() {
        if (gameOver) {
            return gameOverTime;
        } else {
            return simulatedTickTime >= 0L ? simulatedTickTime - startTime : updatePlayTime() - startTime;
        }
    }

    /**
     * Runs every event's conditions for steps simulated ticks. commit merges pending registers, and
     * clamp clamps after each firing event and again at the end. catchUpTime passes false for both
     * and does the merging and clamping itself after scaling.
     */
    private static void applyUpdates(boolean commit, int steps, boolean clamp) {
        for (int event = 0; event < eventCount; event++) {
            // frameStartTime moves to now before each event, so time spent here is not counted
            // against the next frame's sleep.
            frameStartTime = System.currentTimeMillis();
            int outcome;
            if ((outcome = evaluateConditions(eventConditions[event], eventConditionCounts[event], eventTimerSlots[event], steps)) == 2) {
                executeCommands(eventCommands[event], eventCommandCounts[event], eventTimerSlots[event], eventRecordsHistory[event]);
            }

            if (outcome == 1) {
                executeCommands(eventAltCommands[event], eventAltCommandCounts[event], eventTimerSlots[event], eventRecordsHistory[event]);
            }

            if (outcome != 0 && clamp) {
                for (int limit = 0; limit < statLimitIds.length; limit++) {
                    int clamped;
                    if ((clamped = stats[statLimitIds[limit]]) < statLimitMins[limit]) {
                        clamped = statLimitMins[limit];
                    }

                    if (clamped > statLimitMaxes[limit]) {
                        clamped = statLimitMaxes[limit];
                    }

                    stats[statLimitIds[limit]] = clamped;
                }
            }

            // An event that ends the game stops the remaining events from running.
            if (gameOver) {
                break;
            }
        }

        if (commit) {
            frameStartTime = System.currentTimeMillis();

            for (int stat = 0; stat < stats.length; stat++) {
                if (pendingStatReplace[stat]) {
                    stats[stat] = pendingStatValues[stat];
                } else {
                    stats[stat] += pendingStatValues[stat];
                }

                pendingStatValues[stat] = 0;
                pendingStatReplace[stat] = false;
            }
        }

        if (clamp) {
            frameStartTime = System.currentTimeMillis();

            for (int limit = 0; limit < statLimitIds.length; limit++) {
                int clamped;
                if ((clamped = stats[statLimitIds[limit]]) < statLimitMins[limit]) {
                    clamped = statLimitMins[limit];
                }

                if (clamped > statLimitMaxes[limit]) {
                    clamped = statLimitMaxes[limit];
                }

                stats[statLimitIds[limit]] = clamped;
            }
        }
    }

    /**
     * Replays whole 5637 ms ticks missed since lastTick in batches, both on the catch-up screen 6
     * and on every game tick. Each batch runs every event once, scales the single-step change to
     * the batch, merges pending changes, clamps, handles the day change and interval clocks, and
     * moves the progress bar. Afterwards it refreshes visibility, may save, and queues the
     * once-per-scene text and the daily pick.
     */
    private static void catchUpTime() {
        if (gameOver) {
            // After game over only stats[10] is forced to 1, and no time is simulated.
            stats[10] = 1;
        } else {
            // A play clock behind lastTick means time went backwards; moving startTime by the same
            // amount keeps the elapsed play time, and the progress completes in one step.
            if (lastTick > updatePlayTime()) {
                // The clock went backwards: shift the start time instead of simulating.
                long drift = updatePlayTime() - lastTick;
                lastTick = updatePlayTime();
                startTime += drift;
                planSteps(1);
                advanceProgress();
                return;
            }

            // One simulated tick lasts 5637 ms; missed ticks are replayed in batches.
            int pending;
            // pending counts whole 5637 ms ticks since lastTick. 12000 ms gives 2 and sets
            // missedSeveralTicks, and anything under 5637 ms gives 0 and skips the loop.
            missedSeveralTicks = (pending = (int) ((updatePlayTime() - lastTick) / 5637)) > 1;
            // While simulatedTickTime is not -1, getElapsedTime reports simulated time from it instead of
            // the live reading, so each batch sees its own moment.
            simulatedTickTime = lastTick;
            planSteps(pending);
            boolean ranSteps = false;
            boolean longGap = false;
            if (pending > 0) {
                ranSteps = true;
            }

            if (pending > 20) {
                longGap = true;
            }

            // Batch sizes step down through 1000, 500, 100, 50, 10, 5 and 1 as pending shrinks,
            // the sequence planSteps counts.
            while (pending > 0) {
                int step = 1;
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

                // Simulated time jumps to the end of the batch before the events run, so their
                // time conditions see the batch end.
                simulatedTickTime += step * 5637;
                int[] before = new int[stats.length];
                System.arraycopy(stats, 0, before, 0, stats.length);
                newHistoryEntryCount = 0;
                if (!gameOver) {
                    updateTimers(true);
                    // Events run as one step with the chance scaled to the batch, and without
                    // merging or clamping yet.
                    applyUpdates(false, step, false);
                    updateTimers(false);
                    if (gameOver) {
                        pending = 0;
                    }
                }

                // stats[21] counts down once per batch. At 1 or below, or when lastStartedScene is
                // 12 or 4, it is drawn again as 53 plus randomScaled(426).
                if (stats[21] > 1 && lastStartedScene != 12 && lastStartedScene != 4) {
                    stats[21]--;
                } else {
                    stats[21] = 53 + randomScaled(426);
                }

                int savedCounter = stats[21];
                // taken keeps the batch size while step becomes one less: a change of +200 in the
                // single step becomes 200 + 200 x 9 = 2000 over a batch of 10. Pending changes are
                // merged after this scaling, so they apply once per batch.
                int taken = step--;

                // Scale the change of one simulated step up to the whole batch.
                for (int stat = 0; stat < stats.length; stat++) {
                    stats[stat] += (stats[stat] - before[stat]) * step;
                    if (pendingStatReplace[stat]) {
                        stats[stat] = pendingStatValues[stat];
                    } else {
                        stats[stat] += pendingStatValues[stat];
                    }

                    pendingStatValues[stat] = 0;
                    pendingStatReplace[stat] = false;
                }

                int clamped;
                for (int limit = 0; limit < statLimitIds.length; limit++) {
                    if ((clamped = stats[statLimitIds[limit]]) < statLimitMins[limit]) {
                        clamped = statLimitMins[limit];
                    }

                    if (clamped > statLimitMaxes[limit]) {
                        clamped = statLimitMaxes[limit];
                    }

                    stats[statLimitIds[limit]] = clamped;
                }

                if (stats[1] <= 70000) {
                    goodDay = false;
                }

                if (stats[11] == 2) {
                    goodDay = false;
                }

                int day;
                // At each new day number a good day raises stats[0] by 1000 while it is below
                // 100000.
                if (elapsedDayCount != (day = (int) (getElapsedTime() / 86400000L)) && !gameOver) {
                    if (goodDay && stats[0] < 100000) {
                        stats[0] += 1000;
                    }

                    // A day that was not good only re-arms goodDay. It does not add to stats[0].
                    if (!goodDay) {
                        goodDay = true;
                    }
                }

                elapsedDayCount = day;
                // stats[21] is put back after scaling, so the countdown moves one per batch.
                stats[21] = savedCounter;
                // coinPayoutPending copies stats[14] into stats[20] once, so that tickTimers rounds and
                // banks it right after.
                if (coinPayoutPending) {
                    stats[20] = stats[14];
                    coinPayoutPending = false;
                }

                updateTimers(false);
                tickTimers();
                if (newHistoryEntryCount > 0) {
                    fillNewHistoryEntries();
                }

                pending -= taken;
                if (gameOver) {
                    // Game over fills the progress bar at once.
                    progressStep = progressStepCount;
                }

                advanceProgress();
                // lastTick takes the live clock after each batch.
                lastTick = updatePlayTime();
            }

            if (ranSteps) {
                refreshGroupVisibility();
                lastTick = updatePlayTime();
                // Only gaps of more than 20 ticks save here; a shorter catch-up is not saved at this
                // point.
                if (longGap) {
                    saveState();
                }
            }

            // Each lastStartedScene is acted on once. Its flags entry goes to 1 and pendingSceneText takes
            // the sceneTextIds entry at that index.
            if (lastStartedScene != -1 && !gameOver && sceneSeen[lastStartedScene] == 0) {
                sceneSeen[lastStartedScene] = 1;
                if (lastStartedScene != -1 && lastStartedScene < sceneTextIds.length) {
                    pendingSceneText = sceneTextIds[lastStartedScene];
                } else {
                    pendingSceneText = -1;
                }
            }

            // The daily check fires once, because timeAwayAtLoad drops to -1 whether or not a bonus
            // was picked. A bonus is picked only while stats[10], [11] and [12] are zero and
            // lastStartedScene is not 12.
            if (timeAwayAtLoad >= 86400000L && !gameOver) {
                if (stats[10] == 0 && stats[11] == 0 && stats[12] == 0 && lastStartedScene != 12) {
                    pendingEffect = dailyEffectIds[randomScaled(dailyEffectIds.length)];
                }

                timeAwayAtLoad = -1L;
            }

            if (lastStartedScene != -1) {
                lastStartedScene = -1;
            }

            simulatedTickTime = -1L;
        }
    }

    /**
     * Serialises the game in a fixed field order that loadSavedGame mirrors, wraps it in a header
     * of base scene and payload size, and writes it with the busy overlay shown. Errors are
     * swallowed.
     */
    private static void saveState() {
        // saveCountdown is cleared whether or not the save succeeds.
        saveCountdown = 0;

        try {
            frameStartTime = System.currentTimeMillis();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(bytes)).writeShort(stats.length);

            for (int index = 0; index < stats.length; index++) {
                out.writeInt(stats[index]);
            }

            out.writeLong(startTime);
            out.writeLong(lastTick);
            out.writeByte(saveSlot);
            out.writeInt(saveVersion);
            out.writeInt(historySize);

            for (int channel = 0; channel < 10; channel++) {
                out.writeLong(historyTimes[channel]);
                out.writeShort(historyScenes[channel]);
                out.writeShort(historyValues[channel]);
                out.writeBoolean(historyUnread[channel]);
                out.writeLong(historyAwakeDurations[channel]);
                out.writeLong(historySickDurations[channel]);
                out.writeLong(historyDirtyDurations[channel]);
                out.writeLong(historyAsleepDurations[channel]);
                out.writeInt(historyCoinsEarned[channel]);
            }

            out.writeBoolean(gameOver);
            out.writeLong(gameOverTime);
            out.writeLong(lastAwakeDuration);
            out.writeLong(lastSickDuration);
            out.writeLong(lastDirtyDuration);
            out.writeLong(lastAsleepDuration);
            out.writeLong(totalAwakeTime);
            out.writeLong(totalSickTime);
            out.writeLong(totalDirtyTime);
            out.writeLong(totalAsleepTime);
            out.writeInt(lastCoinsEarned);
            out.writeInt(totalCoinsEarned);
            out.writeInt(totalCoinsSpent);
            out.writeBoolean(awakeClockRunning);
            out.writeBoolean(sickClockRunning);
            out.writeBoolean(dirtyClockRunning);
            out.writeBoolean(asleepClockRunning);
            out.writeInt(coinsSnapshot);
            out.writeLong(awakeSince);
            out.writeLong(sickSince);
            out.writeLong(dirtySince);
            out.writeLong(asleepSince);
            out.writeBoolean(goodDay);
            out.writeInt(elapsedDayCount);

            // The byte counter limits this loop to 127 scenes, matching the reader.
            for (byte flagIndex = 0; flagIndex < sceneSeen.length; flagIndex++) {
                out.writeByte(sceneSeen[flagIndex]);
            }

            out.writeBoolean(bonusActive);
            out.writeInt(bonusCount);
            out.writeInt(counterF);

            for (int level = 0; level < 9; level++) {
                out.writeBoolean(achievementsUnlocked[level]);
                out.writeByte(achievementLevels[level]);
            }

            for (int phaseIndex = 0; phaseIndex < 3; phaseIndex++) {
                out.writeInt(portfolioIds[phaseIndex]);
                out.writeBoolean(portfolioLocked[phaseIndex]);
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

            try {
                ByteArrayOutputStream recordBytes = new ByteArrayOutputStream();
                DataOutputStream recordOut;
                (recordOut = new DataOutputStream(recordBytes)).writeShort(baseScene);
                recordOut.writeInt(payload.length);
                recordOut.write(payload);
                payload = recordBytes.toByteArray();
                // rawRecord is filled before saveGame runs, between setOverlayShown(true) and
                // setOverlayShown(false).
                setOverlayShown(true);
                rawRecord = new byte[payload.length];
                System.arraycopy(payload, 0, rawRecord, 0, payload.length);
                saveGame();
                setOverlayShown(false);
                recordOut.close();
                recordBytes.close();
            } catch (Exception ignored) {
            }

            out.close();
            bytes.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads the save in the exact field order it was written, so any change here must match the
     * writer. The slot, sceneSeen, achievement and portfolio arrays must already be allocated.
     * Fields read before an exception keep their new values, and the method still returns false.
     */
    private static boolean loadSavedGame() {
        byte[] bs = loadGameData();
        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(bs);
            DataInputStream input = new DataInputStream(stream);
            // The stat array is rebuilt with the count stored in the save, and the baseline starts
            // equal to the loaded values.
            stats = new int[input.readShort()];
            previousStats = new int[stats.length];
            for (int i = 0; i < stats.length; i++) {
                stats[i] = input.readInt();
                previousStats[i] = stats[i];
            }
            startTime = input.readLong();
            lastTick = input.readLong();
            saveSlot = input.readByte();
            saveVersion = input.readInt();
            historySize = input.readInt();
            for (int i = 0; i < 10; i++) {
                historyTimes[i] = input.readLong();
                historyScenes[i] = input.readShort();
                historyValues[i] = input.readShort();
                historyUnread[i] = input.readBoolean();
                historyAwakeDurations[i] = input.readLong();
                historySickDurations[i] = input.readLong();
                historyDirtyDurations[i] = input.readLong();
                historyAsleepDurations[i] = input.readLong();
                historyCoinsEarned[i] = input.readInt();
            }
            gameOver = input.readBoolean();
            gameOverTime = input.readLong();
            lastAwakeDuration = input.readLong();
            lastSickDuration = input.readLong();
            lastDirtyDuration = input.readLong();
            lastAsleepDuration = input.readLong();
            totalAwakeTime = input.readLong();
            totalSickTime = input.readLong();
            totalDirtyTime = input.readLong();
            totalAsleepTime = input.readLong();
            lastCoinsEarned = input.readInt();
            totalCoinsEarned = input.readInt();
            totalCoinsSpent = input.readInt();
            awakeClockRunning = input.readBoolean();
            sickClockRunning = input.readBoolean();
            dirtyClockRunning = input.readBoolean();
            asleepClockRunning = input.readBoolean();
            coinsSnapshot = input.readInt();
            awakeSince = input.readLong();
            sickSince = input.readLong();
            dirtySince = input.readLong();
            asleepSince = input.readLong();
            goodDay = input.readBoolean();
            elapsedDayCount = input.readInt();
            // The byte counter means sceneSeen may hold at most 127 entries.
            for (byte b = 0; b < sceneSeen.length; b++) {
                sceneSeen[b] = input.readByte();
            }
            bonusActive = input.readBoolean();
            bonusCount = input.readInt();
            counterF = input.readInt();
            for (int i = 0; i < 9; i++) {
                achievementsUnlocked[i] = input.readBoolean();
                achievementLevels[i] = input.readByte();
            }
            for (int i = 0; i < 3; i++) {
                portfolioIds[i] = input.readInt();
                portfolioLocked[i] = input.readBoolean();
                int amountCount = input.readInt();
                phaseCounts[i] = new int[amountCount];
                for (int j = 0; j < amountCount; j++) {
                    phaseCounts[i][j] = input.readInt();
                }
                int historyCount = input.readInt();
                phaseTimes[i] = new long[historyCount];
                for (int j = 0; j < historyCount; j++) {
                    phaseTimes[i][j] = input.readLong();
                }
            }
            // How long the game was closed, by the play clock; catchUpTime uses it for the
            // once-a-day pick.
            timeAwayAtLoad = updatePlayTime() - lastTick;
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
        // The condition reduces to tryLoad && loadSavedGame(); after a successful load only
        // visibility is refreshed.
        if (tryLoad && (!tryLoad || loadSavedGame())) {
            refreshGroupVisibility();
            return true;
        }
        // Stats are zeroed only for a new game; after a failed load they keep whatever
        // loadSavedGame read before failing.
        if (!tryLoad) {
            for (int i = 0; i < stats.length; i++) {
                stats[i] = 0;
                previousStats[i] = 0;
            }
        }
        historySize = 0;
        startTime = lastTick = updatePlayTime();
        timeAwayAtLoad = -1L;
        lastAwakeDuration = 0L;
        lastSickDuration = 0L;
        lastDirtyDuration = 0L;
        lastAsleepDuration = 0L;
        totalAwakeTime = 0L;
        totalSickTime = 0L;
        totalDirtyTime = 0L;
        totalAsleepTime = 0L;
        lastCoinsEarned = 0;
        totalCoinsEarned = 0;
        totalCoinsSpent = 0;
        awakeClockRunning = false;
        sickClockRunning = false;
        dirtyClockRunning = false;
        asleepClockRunning = false;
        coinsSnapshot = 0;
        awakeSince = 0L;
        sickSince = 0L;
        dirtySince = 0L;
        asleepSince = 0L;
        goodDay = true;
        elapsedDayCount = 0;
        // Every event runs once at the start time, with merging and clamping, to set the starting
        // stats.
        applyUpdates(true, 1, true);
        bonusActive = false;
        bonusCount = 0;
        portfolioIds = new int[3];
        phaseTimes = new long[3][0];
        phaseCounts = new int[3][0];
        portfolioLocked = new boolean[3];
        achievementLevels = new byte[9];
        achievementsUnlocked = new boolean[9];
        // The baseline is taken after applyUpdates but before the difficulty adjustments, so
        // previousStats never includes them.
        for (int i = 0; i < stats.length; i++) {
            previousStats[i] = stats[i];
        }
        for (int i = 0; i < 9; i++) {
            achievementLevels[i] = 0;
        }
        for (int i = 0; i < 3; i++) {
            portfolioLocked[i] = false;
        }
        for (byte b = 0; b < sceneSeen.length; b++) {
            sceneSeen[b] = 0;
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
        refreshGroupVisibility();
        // The new game is saved at once.
        saveState();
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
        // Reads a whole jar resource byte by byte with the busy overlay shown; a missing resource
        // gives an empty array.
        setOverlay(0);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            InputStream resourceAsStream = controller.getClass().getResourceAsStream(name);
            int read;
            while ((read = resourceAsStream.read()) != -1) {
                stream.write(read);
            }
            resourceAsStream.close();
        } catch (Exception e) {}
        setOverlay(-1);
        return stream.toByteArray();
    }

    private static DataInputStream openResourceStream(String name, int index) {
        setOverlay(0);
        setOverlay(-1);
        return new DataInputStream(controller.getClass().getResourceAsStream(name));
    }

    private static Image loadImage(String name, int index, int unusedA, int unusedB) {
        // Returns null for an empty or missing resource; data that is not an image still makes
        // createImage throw.
        byte[] bs = loadResource(name, index);
        return bs != null && bs.length != 0 ? Image.createImage(bs, 0, bs.length) : null;
    }

    /**
     * Opens a pack file and reads its offset table; a null name closes the current pack.
     */
    private static void openPackFile(String name) {
        if (name == null) {
            closePackFile();
            return;
        }
        if (name.equals(packName)) {
            return;
        }
        // A pack starts with 3 skipped bytes and a table of int offsets. The first offset equals
        // the table's end, 3 + 4n, so shifting it right by 2 gives n: a 5-entry table ends at 23
        // and 23 >> 2 = 5. After the table packPosition matches the stream position, and each
        // entry ends where the next offset begins.
        try {
            if (packStream != null) {
                packStream.close();
            }
            packName = name;
            packStream = new DataInputStream(controller.getClass().getResourceAsStream(name));
            packStream.skip(3L);
            packPosition = packStream.readInt();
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
        setOverlay(0);
        byte[] bs = null;
        try {
            boolean openedHere = false;
            String previousPack = packName;
            // The pack is opened here when none is open or another one is, and closed again after
            // the read.
            if (packStream == null || packPosition == -1 || !name.equals(previousPack)) {
                openPackFile(name);
                openedHere = true;
            }
            int start = packOffsets[index];
            int end = packOffsets[index + 1];
            // The stream only moves forward, so reopen it to read an earlier entry
            if (start < packPosition) {
                packName = null;
                openPackFile(name);
            }
            packStream.skip(start - packPosition);
            bs = new byte[end - start];
            packStream.readFully(bs);
            // The stream now sits at the entry's end, so a later entry is reached by skipping
            // forward.
            packPosition = end;
            if (openedHere) {
                closePackFile();
                if (previousPack != null) {
                    // The pack that was open before is reopened at its start.
                    openPackFile(previousPack);
                }
            }
        } catch (Exception e) {}
        System.gc();
        setOverlay(-1);
        return bs;
    }

    private static void beginMenu(int menuKind) {
        // Flashes the busy overlay, then allocates fresh item arrays with room for 26 items and
        // resets the cursor, count and style.
        setOverlay(3);
        setOverlay(-1);
        itemNames = new char[26][];
        itemIds = new short[26];
        itemIconSlots = new int[26];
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

    private static void addMenuItem(int id, char[] text, int iconSlot, boolean selected) {
        itemIds[itemCount] = (short) id;
        // The icon slot is cut to 16 bits. For example, 70000 is stored as 4464.
        itemIconSlots[itemCount] = (short) iconSlot;
        itemHandler[itemCount] = -1;
        itemNames[itemCount] = text;
        if (selected) {
            cursorItem = itemCount;
        }
        itemCount++;
    }

    private static void addMenuItemWithValue(int id, char[] text, int iconSlot, int value, boolean selected) {
        itemIds[itemCount] = (short) id;
        itemIconSlots[itemCount] = (short) iconSlot;
        itemHandler[itemCount] = -1;
        itemNames[itemCount] = text;
        // Type 4 shows its value right-aligned in the row.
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
        hasResult = false;
        resetScrollState();
        firstVisibleItem = 0;
        // menuHeight is 16 per shown row plus 14 when there is no title or the list scrolls: five
        // items without a title give 94, centred on a 208-pixel canvas at (208 - 94) >> 1 = 57.
        int shownItems = itemCount;
        if (titleChars == null) {
            menuHeight = 14;
        } else {
            menuHeight = 0;
        }
        if (shownItems > maxItems) {
            menuHeight = 14;
            shownItems = maxItems;
        }
        menuHeight += shownItems << 4;
        // The shift binds after the subtraction, so this is (canvasHeight - menuHeight) / 2.
        menuTop = canvasHeight - menuHeight >> 1;
        repaintAll = true;
        int cancelIndex = -1;
        // Scanning downward leaves cancelIndex at the first item whose id matches cancelId.
        for (int i = itemCount - 1; i >= 0; i--) {
            if (itemIds[i] == cancelId) {
                cancelIndex = i;
            }
        }
        // An empty menu returns -1 at once, before the loop starts.
        if (itemCount <= 0) {
            return -1;
        }
        menuItemTotal = itemCount;
        // Without a preselected item the cursor starts on the first enabled one, or on item 0 when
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
        resetKeys();
        touchedItem = -1;
        inMenu = true;
        int frameTime = 50;
        while (!menuDone) {
            frameStartTime = System.currentTimeMillis();
            boolean clearInput = true;
            int savedHeldKey = heldKeyAction;
            int savedPressedKey = pressedKeyAction;
            // When menuStyle is 0 and rightSoftKeyIcon is -1, key 11 is discarded, so only key 14
            // cancels.
            if ((pressedKeyAction != 0 || heldKeyAction != 0) && 11 == pressedKeyAction && menuStyle == 0 && rightSoftKeyIcon == -1) {
                pressedKeyAction = 0;
            }
            // Up and down move the cursor with wrap-around, left and right adjust types 2 and 3,
            // fire and the left soft key choose, and the right soft key and action 14 pick the
            // cancel item.
            switch (pressedKeyAction) {
                case 1:
                    if (menuStyle != 3 && --cursorItem < 0) {
                        cursorItem = itemCount - 1;
                    }
                    break;
                case 2:
                case 4:
                    // Adjustable items: change the value with auto-repeat while the key is held
                    if (menuStyle != 3 && (itemTypes[cursorItem] == 2 || itemTypes[cursorItem] == 3) && !itemDisabled[cursorItem]) {
                        if (heldKeyAction != pressedKeyAction) {
                            pressedKeyAction = 0;
                        }
                        int value = itemValues[cursorItem];
                        // The range is packed with the maximum in the high 16 bits and the signed
                        // minimum in the low 16.
                        int maximum = itemRanges[cursorItem] >> 16;
                        short minimum = (short) itemRanges[cursorItem];
                        short id = itemIds[cursorItem];
                        int change = 0;
                        int repeatDelay = 300;
                        int stepSize = 1;
                        // Item id 1 repeats every 50 ms in steps of 10; others every 300 ms in
                        // steps of 1.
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
                        if (pressedKeyAction == 4 && value > minimum && (value -= change) < minimum) {
                            value = minimum;
                        }
                        if (pressedKeyAction == 2 && value < maximum && (value += change) > maximum) {
                            value = maximum;
                        }
                        itemValues[cursorItem] = (short) value;
                        // The key state is restored while adjusting, so a held key keeps
                        // repeating.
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
                        if (type != 2 && type != 3) {
                            if (menuStyle == 3) {
                                // In style 3 fire chooses item 0 whatever the cursor.
                                if (!itemDisabled[0]) {
                                    selectedId = itemIds[0];
                                    menuDone = true;
                                }
                            } else {
                                switch (itemTypes[cursorItem]) {
                                    case 0:
                                    case 2:
                                    case 3:
                                    case 4:
                                        if (!itemDisabled[cursorItem]) {
                                            selectedId = itemIds[cursorItem];
                                            menuDone = true;
                                        }
                                        break;
                                    case 1:
                                        // On/off item: toggle and apply the bound option
                                        if (!itemDisabled[cursorItem]) {
                                            itemValues[cursorItem] = (short) (1 - itemValues[cursorItem]);
                                            if (itemHandler[cursorItem] >= 0) {
                                                int handler = itemHandler[cursorItem];
                                                boolean enabled = itemValues[cursorItem] == 1;
                                                switch (handler) {
                                                    case 0:
                                                        repaintAll = true;
                                                        musicEnabled = enabled;
                                                        soundOptionOn = enabled;
                                                        if (enabled) {
                                                            // Turning the option on forgets the current track and
                                                            // starts the sound again from track 0. Turning it
                                                            // off stops the sound instead.
                                                            currentMusicTrack = -1;
                                                            soundInitState = -1;
                                                            initSound(0);
                                                            playTrack(0);
                                                            break;
                                                        }
                                                        stopSound(true);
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
                        selectedId = itemIds[cancelIndex];
                        menuDone = true;
                        cursorItem = cancelIndex;
                        menuDone = true;
                    }
                    break;
                default:
                    break;
            }
            if (clearInput) {
                resetKeys();
            } else {
                heldKeyAction = savedHeldKey;
                pressedKeyAction = savedPressedKey;
            }
            // Keep on/off items in sync with the options they are bound to
            for (int i = 0; i < itemCount; i++) {
                if (itemHandler[i] >= 0) {
                    if (itemTypes[i] == 1) {
                        boolean optionValue;
                        switch (itemHandler[i]) {
                            case 0:
                                optionValue = musicEnabled;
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
            if (!menuDone && titleChars != null) {
                handleKeyAction(frameTime, 0);
            }
            repaintAndWait();
            // waitFrame returns the frame time, which drives title paging on the next pass.
            frameTime = waitFrame();
        }
        inMenu = true;
        itemNames = null;
        itemIconSlots = null;
        itemTypes = null;
        itemRanges = null;
        itemHandler = null;
        setMessageLayout(null, -1, -1);
        itemDisabled = null;
        // This must run before itemIds is cleared below.
        if (cancelIndex >= 0) {
            hasResult = selectedId == itemIds[cancelIndex];
        }
        // When a caller sets clearMenuOnExit to false after beginMenu, itemIds, itemValues and
        // itemCount survive, so adjusted values can be read after the menu closes.
        if (clearMenuOnExit) {
            itemIds = null;
            itemValues = null;
            itemCount = 0;
        }
        frameStartTime = System.currentTimeMillis();
        inMenu = false;
        return selectedId;
    }

    private static void showMessage(char[] text, int autoAdvanceDelay, int style) {
        // Lays the text out in mode 2 and loops until handleKeyAction ends it; a delay of -1
        // stores the first page's display time instead.
        setMessageLayout(text, 2, style);
        autoPageDelay = autoAdvanceDelay;
        if (autoAdvanceDelay == -1) {
            autoPageDelay = pageTurnCountdown;
        }
        // A skip key survives resetKeys, so holding it keeps dismissing the messages that follow.
        boolean keepKey = pressedKeyAction == messageSkipKey;
        resetKeys();
        if (keepKey) {
            pressedKeyAction = messageSkipKey;
        }
        touchedItem = -1;
        pageShownTime = System.currentTimeMillis();
        menuDone = false;
        hasResult = false;
        while (!menuDone) {
            frameStartTime = System.currentTimeMillis();
            handleKeyAction(autoAdvanceDelay, 2);
            repaintAndWait();
            waitFrame();
        }
        touchedItem = -1;
        setMessageLayout(null, -1, -1);
        frameStartTime = System.currentTimeMillis();
        boolean keepKeyAfter = pressedKeyAction == messageSkipKey;
        resetKeys();
        if (keepKeyAfter) {
            pressedKeyAction = messageSkipKey;
        }
    }

    /**
     * Sleeps for the rest of the 50 ms frame, carrying over any overrun, and returns the frame time.
     */
    private static int waitFrame() {
        long beforeSleep = System.currentTimeMillis();
        int sleepTime;
        if ((sleepTime = (int) (50L - beforeSleep + frameStartTime + frameLag)) > 0) {
            sleepFrame(sleepTime);
        } else {
            sleepFrame(1);
        }
        long afterSleep = System.currentTimeMillis();
        int elapsed = (int) (afterSleep - frameStartTime);
        // frameLag is the requested sleep minus the time actually slept, so oversleeping shortens
        // the next frame: asking for 30 ms and sleeping 45 leaves -15.
        if ((frameLag = (int) (sleepTime - (afterSleep - beforeSleep))) > 1000) {
            frameLag = 1000;
        }
        return adjustForPause(elapsed);
    }

    /**
     * Closes the store as many times as it was opened.
     */
    private static void closeRecordStore(RecordStore store) {
        if (store == null) {
            return;
        }
        boolean closed = false;
        // A store opened several times needs as many closes; the loop stops when the store reports
        // that it is not open.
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
            // A missing store is not created, and the call returns null. The store is closed again
            // on every path, since the record comes back as a copy.
            recordStore = RecordStore.openRecordStore(name, false);
            return recordStore.getRecord(recordStore.getNextRecordID() - 1);
        } catch (Exception e) {
            return null;
        } finally {
            closeRecordStore(recordStore);
        }
    }

    private static DataInputStream openRecordStream(String name) {
        byte[] bs;
        if ((bs = readLastRecord(name)) == null) {
            return null;
        }
        return new DataInputStream(new ByteArrayInputStream(bs));
    }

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
            if (recordStore.getNumRecords() > 0)
            {
                closeRecordStore(recordStore);
                RecordStore.deleteRecordStore(name);
                recordStore = RecordStore.openRecordStore(name, true);
            }
            byteStream = new ByteArrayOutputStream();
            out = new DataOutputStream(byteStream);
        }
        catch (final Exception e)
        {

        }
        return out;
    }

    /**
     * Flushes the buffered record and closes the store.
     */
    private static void flushRecord()
    {
        // Nothing is written when the buffer is empty; the store is closed either way.
        if (byteStream.size() > 0)
        {
            final byte[] recordData = byteStream.toByteArray();
            try
            {
                recordStore.addRecord(recordData, 0, recordData.length);
                byteStream.reset();
            }
            catch (final Exception e)
            {

            }
        }
        byteStream = null;
        closeRecordStore(recordStore);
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
            // Reading the last record shows that the store holds at least one.
            store.getRecord(store.getNextRecordID() - 1);
            closeRecordStore(store);
            found = true;
        }
        catch (final Exception e)
        {
            closeRecordStore(store);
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
            // Bits 8 to 23 pick the format: 0x4100 a WAV sound and 0x4200 a tone sequence; any
            // other value with bit 14 set leaves no current sound.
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
        try
        {
            // Header fields are little-endian 16-bit: the row count, then the size of the scratch
            // row buffer.
            final int lo = input.read() & 0xFF;
            final int hi = input.read() & 0xFF;
            textTableRows = new char[hi * 256 + lo][];
            final int lo2 = input.read() & 0xFF;
            final int hi2 = input.read() & 0xFF;
            final int size = hi2 * 256 + lo2;
            // each range: first code, range length, base character
            final int[] table = new int[(count = input.read() * 3)];
            for (rangeCount = 0; rangeCount < count; rangeCount += 3)
            {
                table[rangeCount] = input.read() & 0xFF;
                table[rangeCount + 1] = input.read() & 0xFF;
                final int low = input.read() & 0xFF;
                final int high = input.read() & 0xFF;
                table[rangeCount + 2] = low + high * 256;
            }
            // Two bytes, then a block of 2 x n bytes with n read as another 16-bit value, are
            // skipped.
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
            for (int j = 0; j < textTableRows.length; j++)
            {
                rangeCount = 0;
                // Each row is a run of codes ended by 255. A code c inside a range maps to base +
                // (c - first), so with first 200 and base 1000 the code 203 becomes character
                // 1003. A code outside every range throws and ends the load, leaving later rows
                // null.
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
                    temp[rangeCount] = (char)((count - table[k]) + table[k + 2]);
                    rangeCount++;
                }
                textTableRows[j] = new char[rangeCount];
                System.arraycopy(temp, 0, textTableRows[j], 0, rangeCount);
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
            // Returns the logged text and empties the log.
            ret = new char[logBuffer.length()];
            logBuffer.getChars(0, ret.length, ret, 0);
            logBuffer.setLength(0);
        }
        else if (index <= -3)
        {
            // -3 maps to appPropertyKeys[0] and -4 to appPropertyKeys[1]. A missing application property
            // yields an empty array.
            String prop = controller.getAppProperty(appPropertyKeys[-index - 3]);
            if (prop == null)
            {
                prop = "";
            }
            ret = prop.toCharArray();

        }
        else if (index >= textTableRows.length)
        {
            // Indices past the loaded rows continue into extraTextRows; for example, with 50 rows,
            // index 52 is extraTextRows[2].
            ret = extraTextRows[index - textTableRows.length];
        }
        else if ((index >= 0) && (index < textTableRows.length))
        {
            // Loaded rows are returned as the stored arrays, so wrapText's in-place change of '|'
            // into a space also changes the stored text.
            ret = textTableRows[index];
        }
        else
        {
            ret = new char[0];
        }
        return ret;
    }

    /**
     * Sets the clip rect, clamping the position and size to non-negative values.
     */
    private static void setClipRect(final Graphics g, int x, int y, int w, int h)
    {
        // A negative position shrinks the size by the overhang: x -5 with width 20 becomes x 0
        // with width 15.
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
    private static void storeClipRect(final Graphics g, final int x, final int y, final int width, final int height)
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
        // Intersects with the logical clip, not the Graphics clip, so storeClipRect must have set
        // it first.
        final int newX = (clipX > x) ? clipX : x;
        final int newY = (clipY > y) ? clipY : y;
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
        // The logical clip goes back first because storeClipRect also sets the Graphics clip,
        // which the second call then restores.
        storeClipRect(g, clip[4], clip[5], clip[6], clip[7]);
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
        // Treats the random int as unsigned, multiplies by limit and keeps the top 32 bits, giving
        // 0 to limit - 1: a raw -1 (4294967295 unsigned) with limit 426 gives 425.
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
        final int[] metrics = fontGlyphMetrics[fontIndex];
        // The spacing word holds the space width in its high byte and a signed letter spacing in
        // its low byte.
        final int space = fontSpacing[fontIndex] >>> 8;
        final byte spacing = (byte)fontSpacing[fontIndex];
        final boolean twoCharsPerGlyph = !fontSingleCharGlyphs[fontIndex];
        final int glyphShift = (twoCharsPerGlyph ? 1 : 0);

        for (int i = offset + length - 1; i >= offset; i--)
        {
            final char c = text[i];
            // The arithmetic shift keeps a missing character at -1. When two chars share a glyph,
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

        // Each character adds its advance plus spacing and one spacing is taken off at the end:
        // advances 5 and 6 with spacing 1 give 12. An empty range gives minus the spacing.
        return width - spacing;
    }

    /**
     * Measures the width of a single character.
     */
    private static int measureChar(final int fontIndex, final char c, final boolean ignored)
    {
        int width = 0;
        final String glyphs = fontChars[fontIndex];
        final int[] metrics = fontGlyphMetrics[fontIndex];
        final int space = fontSpacing[fontIndex] >>> 8;
        final byte spacing = (byte)fontSpacing[fontIndex];
        final boolean twoCharsPerGlyph = !fontSingleCharGlyphs[fontIndex];
        final int glyphShift = (twoCharsPerGlyph ? 1 : 0);

        // Unlike measureText, the spacing after the character is included.
        final int index = glyphs.indexOf(c) >> glyphShift;
        if (index >= 0)
        {
            width += spacing + (metrics[index] >>> 8 & 255);
        }
        else if (c == ' ')
        {
            width += space + spacing;
        }
        return width;
    }

    /**
     * Returns the line height for a font.
     */
    private static int getLineHeight(final int fontIndex)
    {
        return (fontLineSpacing[fontIndex] >>> 8) - (fontLineSpacing[fontIndex] & 0xFF);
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
        final int[] packedGlyphs = fontGlyphPositions[fontIndex];
        final int[] metrics = fontGlyphMetrics[fontIndex];
        final int space = fontSpacing[fontIndex] >>> 8;
        final byte spacing = (byte)fontSpacing[fontIndex];
        final Image src = fontImages[fontIndex];
        final boolean twoCharsPerGlyph = !fontSingleCharGlyphs[fontIndex];
        final int end = offset + length;
        final int glyphShift = (twoCharsPerGlyph ? 1 : 0);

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
                glyphX = row >>> 24;
                glyphY = row >>> 16 & 255;
                // The whole sheet is drawn offset so that the glyph's source rectangle lands at
                // its destination, and two clip intersections, the character cell and then the
                // glyph, hide the rest of the sheet.
                int copyX = x - (packed >>> 24) + glyphX;
                int copyY = y - (packed >>> 16 & 255) + glyphY;
                glyphW = packed >>> 8 & 255;
                glyphH = packed & 255;
                advance = row >>> 8 & 255;
                final int cellHeight = row & 255;
                final int destX = x + glyphX;
                final int destY = y + glyphY;
                intersectClip(g, x, y, advance, cellHeight);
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

        // intersectClip narrows only the Graphics clip, so each character starts again from the
        // caller's logical clip; the saved state is put back at the end.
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
        // Breaks text into lines no wider than width and pages them by height, returning the
        // layout header and one packed entry per line, start << 16 plus length, with 32768 added
        // for a cut line. A space is a soft break, a backslash a forced line break, '~' and '_'
        // page breaks, and '|' becomes a space that does not break here. At most 100 lines are
        // kept.
        setOverlay(4);
        int lineLength = text.length;
        int lineCount = 0;
        int maxWidth = 0;
        final int maxLines = 100;
        final int[] lineEntries = new int[maxLines];
        final int lineAdvance = 2;
        int charWidth;
        if ((charWidth = measureChar(fontIndex, 'i', true)) <= 0)
        {
            charWidth = 2;
        }
        // A line holds at most width divided by the width of 'i' characters, so only that many are
        // scanned per line.
        final int charCount = Math.max(width / charWidth, 1);
        int lineStart = 0;
        final int total = text.length;
        for (; (lineLength >= 0) && (lineCount < maxLines); lineCount++)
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
                    c = ' ';
                }
                lineWidth += measureChar(fontIndex, c, true);
            }
            // The break choices override each other in order: last space, then backslash, then the
            // end of the text, then '~' or '_'.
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
            if (breakPos > -1)
            {
                lineLength = breakPos;
            }
            boolean consumeSpace = true;
            if (fitPos < lineLength)
            {
                // the line is too wide: cut it and leave room for the ellipsis
                lineLength = fitPos - 3;
                consumeSpace = false;
                exceeded = true;
            }
            final int lineTextWidth = measureText(fontIndex, text, lineStart, lineLength);
            if (lineTextWidth > maxWidth)
            {
                maxWidth = lineTextWidth;
            }
            lineEntries[lineCount] = (lineStart << 16) + lineLength + (exceeded ? 32768 : 0);
            // The next line starts after this one and, except after a cut, after one separator
            // character.
            lineStart += lineLength + (consumeSpace ? 1 : 0);
        }
        final int[] result = new int[lineCount + 16];
        final int rowHeight = getLineHeight(fontIndex) + lineAdvance;
        final int visibleLines = height / rowHeight;

        // Header layout: 0 line count, 1 lines per page, 2 lines on the current page, 3 first line
        // of the current page, 4 next line, 5 widest line, 6 total height, 7 current page height,
        // 8 tallest page, 10 page counter, 11 and 12 quotient and remainder of the page height
        // over the line count, 13 font, 14 page display time in ms, 15 line gap.
        result[0] = lineCount;
        result[1] = visibleLines;
        result[2] = 0;
        result[3] = -1;
        result[4] = 0;
        result[5] = maxWidth;
        result[6] = lineCount * rowHeight;
        result[7] = 0;
        result[8] = 0;
        result[9] = 0;
        result[10] = -1;
        result[11] = 0;
        result[12] = 0;
        result[13] = fontIndex;
        result[14] = 0;
        result[15] = lineAdvance;

        if (lineCount > 0)
        {
            result[11] = visibleLines * rowHeight / lineCount;
            result[12] = visibleLines * rowHeight % lineCount;
        }
        System.arraycopy(lineEntries, 0, result, 16, lineCount);

        // Paging through once records the tallest page in result[8]; the final nextPage wraps
        // around to the first page, so the layout comes back on page 1 with that page's display
        // time.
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
     * Steps back to the previous page in a wrapped layout.
     */
    private static void previousPage(final char[] text, final int[] layout)
    {
        if (layout[3] <= 0)
        {
            return;
        }
        // Pages forward from the start until reaching the page that ends at or after the old first
        // line, which is the page before it; on the first page nothing changes.
        final int targetLine = layout[3];
        layout[3] = -1;
        layout[4] = 0;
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
        if (isTextDone(layout))
        {
            layout[3] = -1;
            layout[4] = 0;
        }
        final int startLine = layout[3] = layout[4];
        int visible;
        // A page holds up to layout[1] lines, fewer at the end of the text or when a '~' or '_'
        // follows a line and ends the page early.
        if ((visible = layout[1]) > (layout[0] - startLine))
        {
            visible = layout[0] - startLine;
        }
        int lineIndex = 0;
        int longWordCount = 0;
        layout[14] = pageBaseTime;
        int maxWidth = 0;
        while (lineIndex < visible)
        {
            final int start = layout[16 + startLine + lineIndex] >>> 16;
            final int lineLength = layout[16 + startLine + lineIndex] & 32767;
            int lastSpace = start;
            final int width = measureText(layout[13], text, start, lineLength);
            if (width > maxWidth)
            {
                maxWidth = width;
            }
            // count the words longer than three characters
            int k = start;
            while ((k < start + lineLength))
            {
                if (text[k] == ' ')
                {
                    if (k - lastSpace > 3)
                    {
                        longWordCount++;
                    }
                    lastSpace = k;
                }
                k++;
            }
            if (((start + lineLength) - lastSpace) > 3)
            {
                longWordCount++;
            }
            lineIndex++;
            if (text.length > (start + lineLength))
            {
                final char nextChar;
                // '_' also drops the word count, so such a page shows only for the base time.
                if ((nextChar = text[start + lineLength]) == '_')
                {
                    longWordCount = 0;
                }
                if ((nextChar == '~') || (nextChar == '_'))
                {
                    break;
                }
            }
        }
        layout[4] = startLine + lineIndex;
        layout[2] = lineIndex;
        // The display time is pageBaseTime plus pageTimePerWord for each counted word.
        layout[14] += longWordCount * pageTimePerWord;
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
        // Draws the current page of a layout, wrapping on the spot when none is given.
        // anchorFlags: 4 right and 8 centre horizontally, 16 bottom and 32 centre vertically, 64
        // keeps the block on screen, 1 centres and 2 right-aligns each line within the widest
        // line. Drawing stops at the page height or at a '~' or '_', and layout[4] moves past the
        // lines drawn.
        int[] activeLayout;
        if ((activeLayout = layout) == null)
        {
            activeLayout = wrapText(text, '\0', canvasWidth, 1000, 0, 2, true);
        }
        final int fontIndex = activeLayout[13];
        final int rowHeight = getLineHeight(fontIndex) + activeLayout[15];
        final int startLine = 16 + activeLayout[3];
        final int layoutWidth = activeLayout[5];
        switch (anchorFlags & 12)
        {
            case 4:
                x -= activeLayout[5];
                break;
            case 8:
                x -= activeLayout[5] >> 1;
                break;
        }
        switch (anchorFlags & 48)
        {
            case 16:
                y -= activeLayout[7];
                break;
            case 32:
                y -= activeLayout[7] >> 1;
                break;
        }
        if ((anchorFlags & 64) != 0)
        {
            if (x < 0)
            {
                x = 0;
            }
            else if ((x + activeLayout[5]) > canvasWidth)
            {
                x = canvasWidth - activeLayout[5];
            }
            if (y < 0)
            {
                y = 0;
            }
        }
        int lineIndex = startLine;
        final int maxY = y + activeLayout[7];
        while (lineIndex < activeLayout.length)
        {
            if ((y + rowHeight) > maxY)
            {
                break;
            }
            int lineOffsetX = 0;
            int lineStart = activeLayout[lineIndex] >>> 16;
            int lineLength = activeLayout[lineIndex] & 65535;
            boolean truncated = false;
            if (lineLength >>> 15 == 1)
            {
                lineLength &= 32767;
                truncated = true;
            }
            int lineW = measureText(fontIndex, text, lineStart, lineLength);
            switch (anchorFlags & 3)
            {
                case 1:
                    lineOffsetX = (layoutWidth - lineW >> 1);
                    break;
                case 2:
                    lineOffsetX = layoutWidth - lineW;
                    break;
            }
            if (lineOffsetX < 0)
            {
                lineOffsetX = 0;
            }
            drawText(fontIndex, text, lineStart, lineLength, x + lineOffsetX, y);
            if (truncated)
            {
                // A cut line gets the dash right after it.
                drawText(fontIndex, dashChars, 0, 1, x + lineOffsetX + lineW, y);
            }
            y += rowHeight;
            lineIndex++;
            activeLayout[4] = lineIndex - 16;
            if (text.length <= (lineStart + lineLength))
            {
                continue;
            }
            final char curChar;
            if ((((curChar = text[lineStart + lineLength]) == '~') || (curChar == '_')))
            {
                break;
            }
        }
    }

    public GameCanvas(final MIDlet midlet, final Display display)
    {
        // Records the singleton and the display; the game thread starts only in startGame.
        instance = this;
        controller = (MainMidlet)midlet;
        GameCanvas.display = display;
        gameState = 0;
        handleCommand(0);
    }

    public final synchronized void startGame()
    {
        // A call after setup counts as the canvas coming back, which lets a pause end; a game
        // thread is created only when none exists.
        if (gameState != 0)
        {
            interruptFlags |= 2;
            interruptEndTime = System.currentTimeMillis();
        }
        if (gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
        handleCommand(1);
    }

    public final void hideNotify()
    {
        // Raises the pause bit; adjustForPause pauses at the end of the next frame.
        interruptFlags |= 1;
        interruptStartTime = System.currentTimeMillis();
        // interruptEndTime 0 marks that the canvas has not been shown again since the pause.
        interruptEndTime = 0;
    }

    public final void showNotify()
    {
        // Marks the return; the pause ends once this time is not before the hide time and 200 ms
        // have passed since both.
        interruptFlags |= 2;
        interruptEndTime = System.currentTimeMillis();
    }

    public static final void pauseGame()
    {
        // Same as hideNotify, for callers outside the canvas.
        interruptFlags |= 1;
        interruptStartTime = System.currentTimeMillis();
        interruptEndTime = 0;
    }

    public static void stopGame()
    {
        // Clearing gameThread makes the run loop exit after the current frame; handleCommand(3)
        // saves first when the game screen is up.
        gameThread = null;
        handleCommand(3);
        stopSound(true);
    }

  public final void run() {

    // Waits until the display shows this canvas and reports a non-zero size before anything is
    // loaded.
    while (display.getCurrent() != this) {
      display.setCurrent(this);
      try {
        Thread.sleep(20L);
      } catch (Exception exception) {}
    }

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
    clockResolution = 0;
    // Eight times, waits for the clock to change and then measures how long until it changes
    // again; the average is the clock's step.
    for (int j = 0; j < 8; j++) {
      long previousTime = System.currentTimeMillis();
      long tickStart;
      while ((tickStart = System.currentTimeMillis()) == previousTime) {
        Thread.yield();
      }
      int elapsed;
      while ((elapsed = (int) (System.currentTimeMillis() - tickStart)) == 0) {
        Thread.yield();
      }
      clockResolution += elapsed;
    }
    clockResolution >>= 3;

    handleCommand(7);
    // Each frame applies a requested screen switch, runs update, repaints and sleeps out the rest
    // of 50 ms.
    while (Thread.currentThread() == gameThread && !finished) {
      frameStartTime = System.currentTimeMillis();
      switch (gameState) {
        case 1:
          break;

        default:
          // Screen switches run on the game thread, so the loading and menus they start hold the
          // frame loop until they finish.
          if (requestedScreen != -1) {
            if (currentScreen == 1) {
              handleAction(-2);
            }
            if (currentScreen == 0 && requestedScreen != 2) {
              loadStage(-1);
            }
            // Screen 0 loads the text table and font, then shows the first start-up images.
            if (requestedScreen == 0) {
              loadTextTable(openResourceStream("/texts.dat", -1));
              loadFont();
              currentScreen = requestedScreen;
              requestedScreen = -1;
              splashStep = 0;
              loadStage(0);
              stateStartTime = System.currentTimeMillis();
            }
            // The script is parsed before graphics loading, whose last step reads iconIds.
            if (requestedScreen == 2) {
              loadScript(loadResource("/main.dat", -1));
              loadScene(0, true);
              progressStep = 0;
              currentScreen = requestedScreen;
              requestedScreen = -1;
              splashStep = 0;
            }
            if (requestedScreen == 1) {
              // Leaving the game for the main menu frees the scene images.
              if (currentScreen == 3 && requestedScreen == 1) {
                if (animImageIds != null) {
                  for (int i3 = 0; i3 < animImageIds.length; i3++) {
                    for (int i4 = 0; i4 < animImageIds[i3].length; i4++) {
                      images[animImageIds[i3][i4]] = null;
                    }
                  }
                }
                System.gc();
              }
              setOverlayShown(true);
              currentScreen = 1;
              requestedScreen = -1;
              loadStage(1);
              // On the first visit the sound question runs as screen 7, and its answer sets all
              // three sound flags.
              if (firstRun) {
                firstRun = false;
                char[] title = getText(10);
                // currentScreen is set to 7 for the prompt only, so paint shows the item list while
                // it waits for a choice. The old value is restored afterwards.
                int prevIndex = currentScreen;
                currentScreen = 7;
                beginMenu(0);
                setMessageLayout(title, 1, 0);
                addMenuItem(0, getText(promptYesTextId), 0x11, true);
                addMenuItem(1, getText(promptNoTextId), 0x10, false);
                setSoftKeyIcons(64, -1);
                int choice = runMenu(-1);
                currentScreen = prevIndex;
                boolean accepted = choice == 0;
                musicAllowed = accepted;
                musicEnabled = accepted;
                soundOptionOn = accepted;
              }
              handleAction(-3);
              setOverlayShown(false);
              runMainMenu();
            } else {
              if (requestedScreen == 8) {
                releaseUnusedImages(currentScreen, requestedScreen);
                currentScreen = 8;
                requestedScreen = -1;
              }
              // A loaded game goes to the catch-up screen 6 unless it is over; then, as when
              // loading fails, the game screen is requested directly.
              if (requestedScreen == 6) {
                releaseUnusedImages(currentScreen, requestedScreen);
                requestedScreen = -1;
                progressStep = 0;
                catchUpStarted = false;
                if (initGame(true)) {
                  currentScreen = 6;
                  if (gameOver) {
                    currentScreen = -1;
                    requestedScreen = 3;
                  }
                } else {
                  currentScreen = -1;
                  requestedScreen = 3;
                }
              }
              // The action menu loop: parent -1 is the top level with groups of category -1 and
              // the category entries, a category id lists that category's groups, and -2 is the
              // history list. Choosing a group runs it and leaves; choosing a history item shows
              // its text and marks it read.
              if (requestedScreen == 5) {
                currentScreen = 5;
                requestedScreen = -1;
                int parent = -1;
                int menuCode = 0;
                int preselectCode = -5000;
                if (actionMenuStartGroup != -5999) {
                  parent = actionMenuStartGroup;
                  actionMenuStartGroup = -5999;
                }
                if (actionMenuPreselect != -5999) {
                  menuCode = actionMenuPreselect;
                  preselectCode = actionMenuPreselect;
                  actionMenuPreselect = -5999;
                }
                int leaveMenu = 0;
                short[] childIndices = null;
                do {
                  beginMenu(0);
                  if (parent == -2) {
                    for (int historyIndex = 0; historyIndex < historySize; historyIndex++) {
                      // History rows show their time, with "@ " and another icon slot while
                      // unread; their ids are the slot index plus 2.
                      addMenuItemWithValue(historyIndex + 2, (historyUnread[historyIndex] ? new StringBuffer().append("@ ").append(formatElapsed(historyIndex)).toString() : formatElapsed(historyIndex)).toCharArray(), historyUnread[historyIndex] ? 0x33 : 0x13, 0, menuCode == historyIndex);
                    }
                    if (unreadCount > 0) {
                      addMenuItemWithValue(5003, getText(35), 0x13, 0, menuCode == -5003);
                    }
                    addMenuItemWithValue(0, getText(32), 0x12, 0, menuCode == -5000);
                    colorIndex = 1;
                    setSoftKeyIcons(64, 63);
                  } else {
                    short[] childIds = getChildIds(parent);
                    short[] childSlots = getChildSlots(parent);
                    short[] childCounts = getChildCounts(parent);
                    childIndices = getChildIndices(parent);
                    boolean anyPreselected = false;
                    if (parent == -1 && historySize > 0) {
                      anyPreselected = preselectCode == -5001;
                      if (preselectCode == -5000) {
                        anyPreselected = true;
                      }
                      addMenuItemWithValue(1, getText(34), unreadCount > 0 ? 0x33 : 0x13, -5001, anyPreselected);
                    }
                    for (int child = 0; child < childIds.length; child++) {
                      int itemValue;
                      // Menu values 1001 to 1003 show stats 17 to 19, the 1000 offset being
                      // removed when drawn.
                      if ((itemValue = childCounts[child]) == 1001) {
                        itemValue = 1000 + stats[17];
                      } else if (itemValue == 1002) {
                        itemValue = 1000 + stats[18];
                      } else if (itemValue == 1003) {
                        itemValue = 1000 + stats[19];
                      }
                      boolean itemPreselected;
                      // The item whose index matches the preselect code is highlighted; when the
                      // code is negative and nothing matched yet, the first child is.
                      if (!(itemPreselected = preselectCode == childIndices[child]) && !anyPreselected && preselectCode < 0 && child == 0) {
                        itemPreselected = true;
                      }
                      if (itemPreselected) {
                        anyPreselected = true;
                      }
                      addMenuItemWithValue(child + 2, getText(childIds[child]), childSlots[child], itemValue, itemPreselected);
                    }
                    if (parent == -1) {
                      addMenuItemWithValue(999, getText(36), 0x15, 0, menuCode == -999);
                    }
                    addMenuItemWithValue(0, getText(32), 0x12, 0, !anyPreselected);
                    colorIndex = 0;
                    setSoftKeyIcons(64, 63);
                  }
                  // Menu ids 0, 999, 1 and 5003 map to negative codes. Other ids are offset by 2:
                  // a slot index in the saved list, or else an entry of childIndices.
                  if ((menuCode = runMenu(0)) == 0) {
                    menuCode = -5000;
                  } else if (menuCode == 999) {
                    menuCode = -999;
                  } else if (menuCode == 1) {
                    menuCode = -5001;
                  } else if (menuCode == 5003) {
                    menuCode = -5003;
                  } else if (parent == -2) {
                    menuCode -= 2;
                  } else {
                    menuCode = childIndices[menuCode - 2];
                  }
                  if (parent == -1) {
                    if (menuCode == -5000) {
                      leaveMenu = 1;
                    } else if (menuCode == -999) {
                      showMessageText(describeStats());
                      currentScreen = 5;
                    } else if (menuCode == -5001) {
                      menuCode = 0;
                      parent = -2;
                    } else if (menuCode <= -100) {
                      preselectCode = menuCode;
                      parent = -(menuCode + 100);
                    } else {
                      setOverlayShown(true);
                      runGroup(menuCode);
                      setOverlayShown(false);
                      leaveMenu = 1;
                    }
                  } else if (parent == -2) {
                    if (menuCode == -5003) {
                      clearAllEntries();
                      saveState();
                    } else if (menuCode == -5000) {
                      preselectCode = -5001;
                      parent = -1;
                    } else {
                      showEventText(historyValues[menuCode], menuCode);
                      dismissEntry(menuCode);
                      saveState();
                      currentScreen = 5;
                    }
                  } else if (menuCode == -5000) {
                    parent = -1;
                  } else {
                    setOverlayShown(true);
                    runGroup(menuCode);
                    setOverlayShown(false);
                    leaveMenu = 1;
                  }
                } while (leaveMenu == 0);
                if (requestedScreen != 10) {
                  currentScreen = 3;
                }
              }
              // Entering the game screen loads its background and restarts the animation clock.
              if (requestedScreen == 3) {
                setOverlayShown(true);
                loadStage(2);
                animFrameTime = System.currentTimeMillis();
                currentScreen = 3;
                requestedScreen = -1;
                setOverlayShown(false);
              }
              if (requestedScreen == 4) {
                requestedScreen = -1;
              }
            }
          }
          update();
          break;

        case 0:
          // One-time setup frame: loads the config, centres the animation origin, computes menu
          // geometry, seeds the random source and asks for screen 0; nextState then moves the loop
          // to normal frames.
          busyOverlaySuppressed = true;
          loadConfig();
          animOriginX = canvasWidth >> 1;
          animOriginY = canvasHeight >> 1;
          // The layout is computed only once. For example, a 208 px high canvas gives maxItems =
          // (208-20)/16 = 11. menuColumnX centres a 100 px wide column.
          if (!layoutInitialized) {
            menuColumnX = canvasWidth - 100 >> 1;
            maxItems = (canvasHeight - 6 - 2 - 12) / 16;
            messageWrapWidth = canvasWidth - 12;
            messageWrapHeight = canvasHeight - 17;
            layoutInitialized = true;
          }

          randoms = new Random[1];
          for (int i2 = 0; i2 < 1; i2++) {
            randoms[0] = new Random();
          }
          randoms[0].setSeed(123404567L);
          requestedScreen = 0;
          nextState = 4;
          break;
      }
      repaintAndWait();
      long now = System.currentTimeMillis();
      int sleepTime;
      if ((sleepTime = (int) (50L - now + frameStartTime + frameLag)) > 0) {
        sleepFrame(sleepTime);
      } else {
        sleepFrame(1);
      }
      long after;
      int frameTime = (int) ((after = System.currentTimeMillis()) - frameStartTime);
      frameLag = (int) (sleepTime - (after - now));
      if (frameLag > 1000) {
        frameLag = 1000;
      }
      // adjustForPause blocks here while the game is hidden or paused.
      adjustForPause(frameTime);
      if (nextState >= 0) {
        gameState = nextState;
        nextState = -1;
      }
    }
    handleCommand(8);
    if (finished) {
      controller.exitRequested();
    }
  }

  private static int adjustForPause(int deltaTime) {
    int ret;
    // -1 means measure the frame time from frameStartTime.
    if (deltaTime == -1) {
      deltaTime = (int) (System.currentTimeMillis() - frameStartTime);
    }
    frameLimit += deltaTime;
    frameBudget += deltaTime;
    // While already in the pause loop nothing more happens.
    if (gameState == 3) {
      ret = 0;
    } else if ((interruptFlags & 1) != 0 || (interruptFlags & 4) != 0 || (interruptFlags & 8) != 0) {
      interruptFlags &= ~4;
      setPaused(true);
      int oldState = gameState;
      gameState = 3;
      // stay paused until the interruption has ended and settled for a while
      while (true) {
        repaintAndWait();
        sleepFrame(200);
        long now;
        // If the clock went backwards, clamp interruptStartTime so the 200 ms settle test below can still
        // pass.
        if ((now = System.currentTimeMillis()) < interruptStartTime) {
          interruptStartTime = now;
        }
        if ((interruptFlags & 2) != 0 && interruptStartTime <= interruptEndTime) {
          interruptFlags &= ~1;
        }
        if ((interruptFlags & 0x10) != 0) {
          interruptFlags &= ~8;
        }
        if ((interruptFlags & 1) == 0 && (interruptFlags & 8) == 0) {
          long later = System.currentTimeMillis();
          if (interruptStartTime + 200L < later && interruptEndTime + 200L < later) {
            break;
          }
        }
      }
      resetKeys();
      gameState = oldState;
      setPaused(false);
      frameStartTime = System.currentTimeMillis();
      ret = 1;
    } else {
      ret = 0;
    }
    // A frame that paused reports 50 ms, so the paused time is not fed into frame timing.
    if (ret != 0) {
      deltaTime = 50;
    }
    return deltaTime;
  }

  private static int sleepFrame(int millis) {
    long sleepStart = System.currentTimeMillis();
    // Requests are scaled by sleepScale / 1024; after a sleep long enough to measure, the scale
    // becomes requested over slept: 50 ms that took 60 gives 853, so the next 50 ms request sleeps
    // 41.
    int scaled = millis * sleepScale >> 10;
    try {
      Thread.sleep(scaled);
    } catch (Exception exception) {}
    int slept;
    if ((slept = (int) (System.currentTimeMillis() - sleepStart)) > 0) {
      if (scaled > clockResolution && slept > clockResolution << 1) {
        sleepScale = scaled * 1024 / slept;
      }
    } else {
      slept = scaled;
    }
    return slept;
  }

  private static void setOverlay(int mode) {
    // During start-up the overlay is suppressed; -1 removes it and any other mode shows
    // loadingImage and paints it at once.
    if (busyOverlaySuppressed) {
      return;
    }
    if (mode == -1) {
      busyOverlayImage = null;
      return;
    }
    busyOverlayImage = loadingImage;
    repaintAndWait();
  }

  public final void paint(Graphics g) {
    // Only draws inside repaintAndWait; any other repaint returns at once.
    if (paintBlocked) {
      return;
    }
    paintInProgress = true;
    screenGraphics = g;
    saveClip(g);
    storeClipRect(g, 0, 0, canvasWidth, canvasHeight);
    // The busy overlay replaces the whole screen while it is set.
    if (busyOverlayImage != null) {

      screenGraphics.drawImage(busyOverlayImage, (canvasWidth - busyOverlayImage.getWidth()) >> 1,
              (canvasHeight - busyOverlayImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);

    } else {

    paintInProgress = true;
    g = screenGraphics;
    saveClip(g);
    switch (currentScreen) {

      case 0:
        // The first start-up pair is stacked on white with three equal gaps; afterwards the single
        // image is centred on black.
        if (overlayImage != null && splashStep != 1) {
          g.setColor(0xffffff);
          g.fillRect(0, 0, canvasWidth, canvasHeight);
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
        if (helpPageIndex > 0) {
          if (helpPageIndex < 9) {
            drawIndicatorTooltip(g);
          }

        }
        paintDialog();
        break;

      case 2:
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        if (backgroundImage != null) {
          g.drawImage(backgroundImage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        String loadCaption = new String(getText(0));
        // The bar is four fifths of the canvas, or the caption width when wider.
        int loadBarWidth = (canvasWidth * 4) / 5;
        int loadCaptionWidth;
        if ((loadCaptionWidth = measureString(0, loadCaption)) > loadBarWidth) {
          loadBarWidth = loadCaptionWidth;
        }
        int loadBarX = (canvasWidth - loadBarWidth) >> 1;
        int loadBarY = (canvasHeight * 3) / 4 - ((12 + fontHeights[0]) >> 1);
        drawString(0, loadCaption, loadBarX, loadBarY);
        loadBarY += 2 + fontHeights[0];
        g.setColor(0xff8484);
        g.fillRect(loadBarX, loadBarY, loadBarWidth, 8);
        g.setColor(0x84ff84);
        // The progressStepCount guard avoids dividing by zero. For example, a 100 px bar at step 50 of
        // a count of 101 fills 50 px.
        if (progressStepCount > 1) {
          int w;
          if ((w = (loadBarWidth * progressStep) / (progressStepCount - 1)) > loadBarWidth) {
            w = loadBarWidth;
          }
          g.fillRect(loadBarX, loadBarY, w, 8);
        }
        g.setColor(0);
        g.drawRect(loadBarX, loadBarY, loadBarWidth - 1, 8);
        g.setColor(0xffffff);
        g.drawRect(loadBarX - 1, loadBarY - 1, loadBarWidth + 1, 10);
        break;

      case 3:
        drawScene(g);
        break;

      case 1:
        paintItemList();
        break;

      case 6:
        g.setColor(0);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        if (backgroundImage != null) {
          g.drawImage(backgroundImage, canvasWidth / 2, canvasHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        String catchUpCaption = new String(getText(1));
        int catchUpBarWidth = (canvasWidth * 4) / 5;
        int catchUpCaptionWidth;
        if ((catchUpCaptionWidth = measureString(0, catchUpCaption)) > catchUpBarWidth) {
          catchUpBarWidth = catchUpCaptionWidth;
        }
        int catchUpBarX = (canvasWidth - catchUpBarWidth) >> 1;
        int catchUpBarY = (canvasHeight * 2) / 3;
        drawString(0, catchUpCaption, catchUpBarX, catchUpBarY);
        catchUpBarY += fontHeights[0];
        g.setColor(0xff8484);
        g.fillRect(catchUpBarX, catchUpBarY, catchUpBarWidth, 8);
        g.setColor(0x84ff84);
        // With progressStepCount 0 the bar is drawn full.
        if (progressStepCount > 0) {
          int w;
          if ((w = (catchUpBarWidth * progressStep) / progressStepCount) > catchUpBarWidth) {
            w = catchUpBarWidth;
          }
          g.fillRect(catchUpBarX, catchUpBarY, w, 8);
        } else {
          g.fillRect(catchUpBarX, catchUpBarY, catchUpBarWidth, 8);
        }
        g.setColor(0);
        g.drawRect(catchUpBarX, catchUpBarY, catchUpBarWidth - 1, 8);
        g.setColor(0xffffff);
        g.drawRect(catchUpBarX - 1, catchUpBarY - 1, catchUpBarWidth + 1, 10);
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
    paintInProgress = false;
    paintBlocked = false;

    }

    screenGraphics = null;
    paintInProgress = false;
  }

  private static void repaintAndWait() {
    // Returns at once when called from inside paint, for example by wrapText's overlay while paint
    // is drawing a text block.
    if (paintInProgress) {
      return;
    }
    paintBlocked = false;
    instance.repaint();
    instance.serviceRepaints();
    // paint returns at once while paintBlocked is true. Only repaints inside the window this
    // method opens reach the drawing code.
    paintBlocked = true;
  }

  public final void keyPressed(int key) {
    clipped = true;
    lastKeyCode = key;
    lastKey = key;

    // Digits and soft keys map to actions directly; other codes go through the game action
    // mapping.
    switch (key) {
      case -7:
        heldKeyAction = 11;
        break;
      case -6:
        heldKeyAction = 10;
        break;
      case Canvas.KEY_POUND:
        heldKeyAction = 13;
        break;
      case Canvas.KEY_STAR:
        heldKeyAction = 12;
        break;
      case Canvas.KEY_NUM1:
        heldKeyAction = 5;
        break;
      case Canvas.KEY_NUM2:
        heldKeyAction = 1;
        break;
      case Canvas.KEY_NUM3:
        heldKeyAction = 6;
        break;
      case Canvas.KEY_NUM4:
        heldKeyAction = 4;
        break;
      case Canvas.KEY_NUM5:
        heldKeyAction = 9;
        break;
      case Canvas.KEY_NUM6:
        heldKeyAction = 2;
        break;
      case Canvas.KEY_NUM7:
        heldKeyAction = 7;
        break;
      case Canvas.KEY_NUM8:
        heldKeyAction = 3;
        break;
      case Canvas.KEY_NUM9:
        heldKeyAction = 8;
        break;
      default:
        // getGameAction may throw for an unmapped code. In that case heldKeyAction keeps its previous
        // value.
        try {
          switch (instance.getGameAction(key)) {
            case Canvas.UP:
              heldKeyAction = 1;
              break;

            case Canvas.LEFT:
              heldKeyAction = 4;
              break;

            case Canvas.RIGHT:
              heldKeyAction = 2;
              break;

            case Canvas.DOWN:
              heldKeyAction = 3;
              break;

            case Canvas.FIRE:
              heldKeyAction = 9;
              break;

            default:
              heldKeyAction = 17;
              break;
          }
        } catch (Exception e) {}

        break;
    }
    // pressedKeyAction latches the last action. keyReleased leaves it set; resetKeys or the code that acts on it clears it.
    pressedKeyAction = heldKeyAction;
  }

  public final void keyReleased(int keyCode) {
    heldKeyAction = 0;

    lastKey = -99999;
  }

  private static void resetKeys() {
    // Clears every latched and held key, so a press handled on one screen is not seen again by the
    // next.
    pressedKeyAction = 0;
    heldKeyAction = 0;
    lastKeyCode = -99999;
    lastKey = -99999;
    clipped = false;
  }
}
