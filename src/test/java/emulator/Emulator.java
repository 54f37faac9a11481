package emulator;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the packaged MIDlet (jar and JAD named by the midlet.jar and midlet.jad properties) in MicroEmulator
 * without a window, on the 240x320 device, as the README's start command does with a window. The MIDlet runs
 * under MicroEmulator's MIDlet class loader; the program's own state is read through that loader.
 */
public class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final NoUiDisplayComponent display = new NoUiDisplayComponent();
    final DeviceDisplay deviceDisplay;
    final Common common;
    /** The URLs the MIDlet asked the device to open (platformRequest), in order. */
    public final List<String> requests = new ArrayList<String>();

    /** Starts the MIDlet, with the record stores of a previous run when given (null: a first run). */
    public static Emulator start(RecordStoreManager records) {
        return new Emulator(records);
    }

    public static Emulator start() {
        return new Emulator(null);
    }

    Emulator(RecordStoreManager records) {
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public java.io.InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) {
                synchronized (requests) { requests.add(url); }
                return false;
            }
        };
        deviceDisplay = new J2SEDeviceDisplay(context);
        common = new Common(context);
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        args.add("--device");
        args.add("org/microemu/device/large/device.xml");
        args.add("--appclasspath");
        args.add(System.getProperty("midlet.jar"));
        args.add("jukebox.CMIDlet");
        args.add("--propertiesjad");
        args.add(System.getProperty("midlet.jad"));
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        if (records != null) common.setRecordStoreManager(records);
        common.initMIDlet(true);
    }

    /** The record stores, to hand to the next start. */
    public RecordStoreManager records() {
        return common.getRecordStoreManager();
    }

    DisplayAccess displayAccess() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key on the current displayable, as the device's keypad does. */
    public void key(int code) {
        displayAccess().keyPressed(code);
        pause(120);
        displayAccess().keyReleased(code);
        pause(120);
    }

    public void keys(int... codes) {
        for (int c : codes) key(c);
    }

    /** What the device shows now. */
    public BufferedImage screen() {
        J2SEMutableImage image = (J2SEMutableImage) display.getDisplayImage();
        return image == null ? null : (BufferedImage) image.getImage();
    }

    /** The current displayable's class name (the MIDlet's screens are its Canvases). */
    public String current() {
        Object d = displayAccess().getCurrent();
        return d == null ? null : d.getClass().getName();
    }

    /** A static field of the MIDlet's class, read through the MIDlet's class loader. */
    public Object get(String className, String field) {
        try {
            return field(className, field).get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int getInt(String className, String field) {
        return ((Number) get(className, field)).intValue();
    }

    public void set(String className, String field, Object value) {
        try {
            field(className, field).set(null, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    Field field(String className, String name) throws Exception {
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        Field f = Class.forName(className, true, loader).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Waits up to ms milliseconds for the condition; true when it held. */
    public boolean waitFor(long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                if (condition.getAsBoolean()) return true;
            } catch (RuntimeException e) {
                // not there yet
            }
            pause(50);
        }
        return condition.getAsBoolean();
    }

    /** The number of screen pixels of the colour (0xRRGGBB). */
    public int count(int rgb) {
        BufferedImage s = screen();
        int n = 0;
        for (int y = 0; y < s.getHeight(); y++)
            for (int x = 0; x < s.getWidth(); x++)
                if ((s.getRGB(x, y) & 0xFFFFFF) == rgb) n++;
        return n;
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
