/*
 * Drives MainMidlet inside MicroEmulator and reads or writes GameCanvas's static fields by
 * reflection. start sets up the emulator with an in-memory record store, seeds records, starts the
 * MIDlet and keeps its GameCanvas class, which get, set and call use until restart clears it. Keys
 * go in through press and choose, and waitFor polls a condition, so each step that depends on the
 * game loop waits for a state rather than a fixed time. The record helpers read and rewrite the
 * "game" record, whose layout savedStats and ageSavedGame follow.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs MainMidlet in MicroEmulator without a window, as `org.microemu.app.Headless` does from the
 * command line, presses the phone's keys and reads what GameCanvas keeps in its static fields.
 * Each start loads the MIDlet's classes afresh, so a restart begins with fresh static state.
 */
public final class Phone {

    /**
     * MIDP key codes of the default device: negative codes for the soft keys, directions and fire;
     * character keys use their character codes, so STAR is '*' and press('6') sends the 6 key.
     */
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int STAR = 42;

    /**
     * GameCanvas as loaded by the running MIDlet; null before the first start and during restart,
     * when canvas() falls back to the class path.
     */
    private static Class<?> canvas;

    private Phone() {
    }

    /** Starts the MIDlet with an in-memory record store and waits until its loop runs. */
    public static void start() throws Exception {
        start(new String[0], new byte[0][]);
    }

    /**
     * Starts the MIDlet as `org.microemu.app.Headless --rms memory MainMidlet` does, with these
     * records already in its record store, and waits until its loop runs.
     */
    public static void start(String[] names, byte[][] records) throws Exception {
        Headless headless = new Headless();
        // Headless's emulator sits in a private field, read by reflection so the setup can run
        // from a test.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(headless);
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "MainMidlet")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // Records go in between initParams, which receives --rms memory, and initMIDlet, so the
        // MIDlet's first read finds them.
        for (int i = 0; i < names.length; i++) {
            putRecord(names[i], records[i]);
        }
        emulator.initMIDlet(true);
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMidlet"));
        // The MIDlet's own class loader is needed: the statics the running game uses belong to its
        // copy of GameCanvas.
        canvas = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameCanvas");
        waitFor("the game thread", () -> get("gameThread") != null);
    }

    /** Starts the MIDlet, answers the first-run sound prompt and waits for the main menu. */
    public static void startToMenu(boolean sound) throws Exception {
        start();
        toMenu(sound);
    }

    /** Skips the splash screens, answers the first-run sound prompt and waits for the main menu. */
    public static void toMenu(boolean sound) {
        // The prompt's cursor starts on the first answer, sound on; down moves it to the second.
        waitForPrompt();
        if (!sound) {
            press(DOWN);
        }
        press(FIRE);
        waitFor("the main menu", () -> state() == 1);
    }

    /** Skips the splash screens with the fire key and waits for the first-run sound prompt. */
    public static void waitForPrompt() {
        waitFor("the sound prompt", () -> {
            // only on a splash screen, which drops the key, so that no press can answer the prompt
            if (state() == 0) {
                press(FIRE);
            }
            return state() == 7;
        }, 30000);
    }

    /** Ends the MIDlet as the host does, unless it has ended, and starts it again with the given records. */
    public static void restart(String[] names, byte[][] records) throws Exception {
        // Skipped when no MIDlet is running, as after Exit.
        if (MIDletBridge.getMIDletAccess() != null) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
        }
        // Cleared so nothing reaches the old MIDlet's GameCanvas before start loads the new one.
        canvas = null;
        start(names, records);
    }

    /** From the main menu without a saved game: New game, which opens on the game screen. */
    public static void newGame() {
        choose("New game");
        // stats[14] being 1 is what the tests take as a freshly started game.
        waitFor("the game screen", () -> state() == 3 && stats()[14] == 1);
    }

    /** Closes message boxes with the fire key until the given screen stays up. */
    public static void closeTexts(int screen) {
        waitFor("screen " + screen, () -> {
            if (state() == 4) {
                press(FIRE);
                return false;
            }
            if (state() != screen) {
                return false;
            }
            // The screen counts only if it is still up 700 ms later, so a message box that opens
            // late is closed too.
            sleep(700);
            return state() == screen;
        }, 40000);
    }

    /** Leaves the game with the right soft key and waits for the main menu, which lists Continue. */
    public static void backToMenu() {
        press(RIGHT_SOFT);
        waitFor("the main menu with Continue", () -> state() == 1 && menu().startsWith("Continue\n"));
    }

    /** Reads the shipped game script into GameCanvas, as the loading screen does. */
    public static void loadScript() throws Exception {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream in = Phone.class.getResourceAsStream("/main.dat")) {
            // Copies the whole resource byte by byte; main.dat must be on the test class path.
            for (int b; (b = in.read()) != -1;) {
                data.write(b);
            }
        }
        call("loadScript", new Class<?>[] {byte[].class}, (Object) data.toByteArray());
    }

    /** Presses and releases a key, then gives the game loop time to read it. */
    public static void press(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        // 250 ms lets the game loop handle the key before the next step.
        sleep(250);
    }

    /** Moves the cursor of the open menu down to the item with this label and chooses it. */
    public static void choose(String label) {
        waitFor("the menu item " + label, () -> menu().contains(label + "\n"));
        // Menus wrap, so moving down reaches any item; 26 presses bound the search, and fire is
        // pressed on whatever is then under the cursor.
        for (int i = 0; i < 26 && !label.equals(cursorLabel()); i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    private static String cursorLabel() {
        char[][] names = (char[][]) get("itemNames");
        int cursor = (Integer) get("cursorItem");
        // null when no menu is open or the cursor is on no item.
        return names == null || cursor < 0 || names[cursor] == null ? null : new String(names[cursor]);
    }

    public static int state() {
        // Screens as the tests use them: 0 splash, 1 main menu, 2 loading, 3 game, 4 message box,
        // 5 action menu, 6 catch-up, 7 first-run prompt, 9 paused.
        return (Integer) get("currentScreen");
    }

    /** The text of the open message box or menu title, or "" when there is none. */
    public static String text() {
        char[] text = (char[]) get("titleChars");
        return text == null ? "" : new String(text);
    }

    /** The labels of the menu that is open now, one a line. */
    public static String menu() {
        char[][] names = (char[][]) get("itemNames");
        StringBuilder labels = new StringBuilder();
        int count = (Integer) get("itemCount");
        // Stops at itemCount or the array's length, whichever is less, and shows a missing label
        // as an empty line.
        for (int i = 0; names != null && i < count && i < names.length; i++) {
            labels.append(names[i] == null ? "" : new String(names[i])).append('\n');
        }
        return labels.toString();
    }

    public static int[] stats() {
        // A copy, so later ticks do not change the values a test compares; get("stats") gives the
        // live array.
        return ((int[]) get("stats")).clone();
    }

    /** Whether the game's current sound exists and was told to play. */
    public static boolean soundPlaying() throws Exception {
        Object sound = get("currentSound");
        if (sound == null) {
            return false;
        }
        // playing is a private field of the sound object's class.
        Field playing = sound.getClass().getDeclaredField("playing");
        playing.setAccessible(true);
        return playing.getBoolean(sound);
    }

    /** The colour of a pixel of the phone's screen, 0xRRGGBB. */
    public static int pixel(int x, int y) {
        MutableImage screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB; the mask drops the alpha byte so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    public static Object get(String name) {
        try {
            // Static fields only, hence the null receiver; any reflective failure is rethrown
            // naming the field.
            return field(name).get(null);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    public static void set(String name, Object value) {
        try {
            field(name).set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(name, e);
        }
    }

    /** Calls one of GameCanvas's static methods. */
    public static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        // The parameter types must match the declaration exactly; exceptions thrown inside the
        // method arrive wrapped in InvocationTargetException.
        Method method = canvas().getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    private static Field field(String name) throws Exception {
        Field field = canvas().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** GameCanvas as the running MIDlet loaded it, or, with no MIDlet, as the tests' class path has it. */
    private static Class<?> canvas() throws ClassNotFoundException {
        return canvas != null ? canvas : Class.forName("GameCanvas");
    }

    /** The last record of a record store, as GameCanvas reads it, or null. */
    public static byte[] record(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // The newest record has the highest ID, one below getNextRecordID(). A missing store,
            // or any other failure, gives null, which tells a test nothing is saved.
            byte[] data = store.getRecord(store.getNextRecordID() - 1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Replaces a record store's content with one record. */
    public static void putRecord(String name, byte[] data) throws Exception {
        try {
            // Deleting first leaves exactly one record, so record() reads back this one.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // there was none
        }
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    /** The stats kept in the "game" record. */
    public static int[] savedStats() throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("game")));
        // The "game" record opens with an int, a short and an int, then a short count of stats and
        // that many ints.
        in.readInt();
        in.readShort();
        in.readInt();
        int[] stats = new int[in.readShort()];
        for (int i = 0; i < stats.length; i++) {
            stats[i] = in.readInt();
        }
        return stats;
    }

    /**
     * Makes the saved game's last tick lie the given time in the past, moving its start time by the
     * same amount, as if the player had been away that long since the save.
     */
    public static void ageSavedGame(long millis) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record("game")));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(in.readInt());
        out.writeShort(in.readShort());
        out.writeInt(in.readInt());
        short count = in.readShort();
        out.writeShort(count);
        for (int i = 0; i < count; i++) {
            out.writeInt(in.readInt());
        }
        long start = in.readLong();
        long tick = in.readLong();
        // shift makes the new last tick now - millis, and moving the start by the same shift keeps
        // tick - start, the game's length of play; for a save at T and 30 minutes, shift is T -
        // now + 30 min.
        long shift = tick - (System.currentTimeMillis() - millis);
        out.writeLong(start - shift);
        out.writeLong(tick - shift);
        // available() on a byte array stream is the count of bytes left, so the tail of the record
        // is copied whole.
        byte[] rest = new byte[in.available()];
        in.readFully(rest);
        out.write(rest);
        putRecord("game", bytes.toByteArray());
    }

    /**
     * A wait condition that may throw; waitFor turns such an exception into a failed assertion.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) {
        // 15 s unless a test asks for more or less.
        waitFor(what, condition, 15000);
    }

    public static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    // The failure message shows the screen, text and menu at that moment, with
                    // newlines as bars.
                    throw new AssertionError("timed out waiting for " + what + " (state " + state() + ", text \""
                            + text() + "\", menu \"" + menu().replace('\n', '|') + "\")");
                }
                sleep(50);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
