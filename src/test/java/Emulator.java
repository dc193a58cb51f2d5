/*
 * Drives the game's MIDlet inside MicroEmulator for the job tests. start builds one headless
 * emulator context and launches or relaunches the MIDlet, then waitLoader captures the class
 * loader through which every reflective helper (type, get, set, call) resolves game classes. start
 * must therefore run before any other helper, since loader is null until then. Input goes through
 * the display access as key presses with fixed sleeps, and the wait helpers poll GameCanvas
 * statics until a value appears or a deadline passes. The play loops combine these into a scripted
 * player, while savedRecord and screen read the in-memory RecordStore and the display image.
 */
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: GloftTR2M in MicroEmulator, in-process and headless, set up as its Headless
 * launcher does (128x160, in-memory RecordStore, the shipped descriptor). The game's classes are
 * loaded by MicroEmulator's MIDlet class loader, so they are reached by reflection. MicroEmulator
 * keeps its state in statics: one emulator per JVM (surefire forks one JVM per test class).
 */
final class Emulator {
    /**
     * Every URL the MIDlet hands to platformRequest, in call order. It is never cleared here, so a
     * test that counts on its contents clears it first.
     */
    static final List<String> requests = new ArrayList<String>();
    /**
     * Class loader of the running MIDlet instance, set by waitLoader and nulled on each relaunch
     * so it is taken again from the new instance.
     */
    private static ClassLoader loader;
    /**
     * Non-null once start has run, which turns later start calls into relaunches of the same
     * emulator.
     */
    private static Common emulator;

    /** Starts the MIDlet; a later call starts it anew, with the same RecordStore. */
    static void start() throws Exception {
        if (emulator != null) {
            // The MIDlet still current before the relaunch, passed to waitLoader so it is not
            // taken for the new instance while the relaunch is pending.
            Object old = MIDletBridge.getCurrentMIDlet();
            // Cleared so waitLoader polls again; if no new instance appears in time it stays null
            // and the next reflective call fails.
            loader = null;
            emulator.initMIDlet(true);
            waitLoader(old);
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay display = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources resolve through the current MIDlet's class, so they come from the MIDlet's
            // class loader and its jar.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                synchronized (requests) {
                    requests.add(url);
                }
                // Under MIDP, false tells the MIDlet that it need not exit for the request to be
                // served; the URL is only recorded.
                return false;
            }
        };
        emulator = new Common(context);
        // In-memory record store, a fixed 128x160 screen, properties taken from the descriptor,
        // then the MIDlet class to run.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "128", "160",
                "--propertiesjad", "GloftTR2M.jad", "GloftTR2M")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.initMIDlet(true);
        waitLoader(null);
    }

    private static void waitLoader(Object old) throws Exception {
        // At most 100 polls 50 ms apart, about 5 s; a timeout raises no error and leaves loader
        // null.
        for (int i = 0; i < 100 && loader == null; i++) {
            Thread.sleep(50);
            Object midlet = MIDletBridge.getCurrentMIDlet();
            // Matched by class name, because the class comes from the MIDlet class loader; the
            // identity check skips the old instance a relaunch has not yet replaced.
            if (midlet != null && midlet != old && midlet.getClass().getName().equals("GloftTR2M")) {
                loader = midlet.getClass().getClassLoader();
            }
        }
    }

    static Class<?> type(String name) throws Exception {
        // Passing true runs the class's static initializer if this is its first use.
        return Class.forName(name, true, loader);
    }

    static Object get(String className, String field) throws Exception {
        // Only fields declared on that class itself, static ones since they are read with a null
        // target; setAccessible reaches private ones.
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static Object get(Object target, String field) throws Exception {
        // Looks on the object's runtime class only, so a field declared in a superclass throws
        // NoSuchFieldException.
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    static void set(String className, String field, Object value) throws Exception {
        Field f = type(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    static Object call(String className, String method, Object... args) throws Exception {
        // Takes the first declared method with that name and argument count; overloads of equal
        // arity are not told apart. The method must be static, and primitive arguments arrive
        // boxed for reflection to unwrap.
        for (Method m : type(className).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    static int state() throws Exception {
        return (Integer) get("GameCanvas", "state");
    }

    /** Waits until the engine reaches the state, failing after the timeout. */
    static void waitState(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The deadline is checked only after a failing poll, and the message reads the state
        // again, so it may differ from the value just tested.
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state() + ", expected " + state);
            }
            Thread.sleep(20);
        }
    }

    static void press(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        // 150 ms after the press and again after the release give the game's loop time to see the
        // key held and then freed before the next input.
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(150);
    }

    static void hold(int key, long millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(100);
    }

    static int playState() throws Exception {
        return (Integer) get("GameCanvas", "playState");
    }

    static Object hero() throws Exception {
        return get("GameCanvas", "playerActor");
    }

    /** A game object's field that holds a value in 8.8 fixed point, in pixels. */
    static int pixels(Object actor, String field) throws Exception {
        // The arithmetic shift drops the fraction: 0x1880 (24.5 px) gives 24, and a negative such
        // as -0x80 floors to -1.
        return (Integer) get(actor, field) >> 8;
    }

    /** Moves a menu's cursor from its index field onto the item, then selects it. */
    static void choose(int[] items, String indexField, int item) throws Exception {
        int target = 0;
        // The item must be in the menu; target is its position there.
        while (items[target] != item) {
            target++;
        }
        // Counts presses locally without rereading the field, so each press must move the cursor
        // one place: -2 raises the index, -1 lowers it. From index 0 to target 2 that is two
        // presses of -2, then -5 selects.
        for (int index = (Integer) get("GameCanvas", indexField); index != target; index += index < target ? 1 : -1) {
            press(index < target ? -2 : -1);
        }
        press(-5);
    }

    static void chooseMain(int item) throws Exception {
        int[][] menus = (int[][]) get("GameCanvas", "mainMenus");
        // saveData[5] chooses which main-menu layout is shown; erasing progress sets it to 2, and
        // the crafted save in EndJobsTest uses 3.
        choose(menus[((int[]) get("GameCanvas", "saveData"))[5]], "mainMenuIndex", item);
    }

    static void choosePause(int item) throws Exception {
        int[][] menus = (int[][]) get("GameCanvas", "pauseMenus");
        choose(menus[(Integer) get("GameCanvas", "pauseMenuType")], "pauseIndex", item);
    }

    /** Answers the open Yes/No dialog (choice 1 is Yes): up or down moves the cursor. */
    static void answer(boolean yes) throws Exception {
        waitFor("dialogVisible", Boolean.TRUE, 5000);
        // With two choices one press of up always switches, so at most one press is needed.
        if ((Integer) get("GameCanvas", "dialogChoice") != (yes ? 1 : 0)) {
            press(-1);
        }
        press(-5);
    }

    static void waitFor(String field, Object value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The value must be boxed as the field is: an Integer for an int field, since equals never
        // matches across box types.
        while (!value.equals(get("GameCanvas", field))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(field + " is " + get("GameCanvas", field) + ", expected " + value);
            }
            Thread.sleep(20);
        }
    }

    /** Pauses play with the left soft key, once play stands in no cut-scene or speech. */
    static void pause() throws Exception {
        waitState(16, 15000);
        // playState 0 is free play; play shows that 1 is speech.
        waitFor("playState", 0, 5000);
        press(-6);
        waitState(12, 3000);
    }

    /** Waits until the running MIDlet is no longer the game (notifyDestroyed). */
    static boolean ended(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Returns false instead of throwing on timeout, so callers assert on the result.
        while (MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftTR2M")) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /** Record 1 of RecordStore "SM4": 24 big-endian ints. */
    static int[] savedRecord() throws Exception {
        // Opened without creating, so RMS throws RecordStoreNotFoundException if the game has not
        // written the store yet.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("SM4", false);
        byte[] bytes = store.getRecord(1);
        store.closeRecordStore();
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes));
        // Four bytes per int: a 96-byte record gives 24 values.
        int[] values = new int[bytes.length / 4];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    interface Until {
        /**
         * Polled by play between inputs; it may read game fields by reflection, hence the checked
         * exception.
         */
        boolean done() throws Exception;
    }

    /** Done once the GameCanvas field holds the value. */
    static Until until(final String field, final Object value) {
        return new Until() {
            public boolean done() throws Exception {
                return value.equals(get("GameCanvas", field));
            }
        };
    }

    static void play(final int x, long millis) throws Exception {
        play(new Until() {
            public boolean done() throws Exception {
                return pixels(hero(), "posX") >= x;
            }
        }, millis);
    }

    /**
     * Plays on as a player would until the state changes from play (16) or until is done:
     * walks right, pages speech with 5, presses the digit a quick-time event shows, and in a
     * battle zone walks up to the enemy and slashes.
     */
    static void play(Until until, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The state is tested before until, so leaving play, whether by level end or death, ends
        // the loop whatever until says.
        while (state() == 16 && !until.done()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("still playing, hero at " + pixels(hero(), "posX"));
            }
            // Looked up afresh on every pass, since the enemy can appear or vanish between inputs;
            // id 21 is the one enemy these tests fight.
            Object enemy = call("GameObject", "findById", 21);
            // Order of priority: a quick-time key, then paging speech, then fighting, then walking
            // right; otherwise it idles for 50 ms.
            if ((Boolean) get("GameCanvas", "qteActive")) {
                // Adding 48 turns the digit into its key code: qteKey 7 gives 55, the key code of
                // '7'.
                press(48 + (Integer) get("GameCanvas", "qteKey"));
            } else if (playState() == 1) {
                press(53);
            } else if ((Integer) get("GameCanvas", "battleZone") != -1 && enemy != null) {
                int dx = pixels(enemy, "posX") - pixels(hero(), "posX");
                int dy = pixels(enemy, "posY") - pixels(hero(), "posY");
                // First lines up within 6 px vertically, then takes one 60 ms step toward the
                // enemy and slashes, once per pass.
                if (Math.abs(dy) > 6) {
                    hold(dy < 0 ? -1 : -2, 60);
                }
                hold(dx < 0 ? -3 : -4, 60);
                press(-5);
            } else if (playState() == 0) {
                hold(-4, 120);
            } else {
                Thread.sleep(50);
            }
        }
    }

    static BufferedImage screen() {
        // The casts hold for the J2SE device display set up in start, whose display image is a
        // J2SEMutableImage.
        return (BufferedImage) ((J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay())
                .getDisplayImage()).getImage();
    }
}
