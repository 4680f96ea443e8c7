import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Displayable;

import com.intel.bluetooth.EmulatorTestsHelper;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MobilePet in MicroEmulator's headless emulator, in this JVM, and works its keys.
 */
final class Phone {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static boolean airStarted;

    final MobilePet midlet;

    private Phone(MobilePet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet on the large device, with memory RMS, and waits for the sound prompt. */
    static Phone start() throws Exception {
        if (!airStarted) {
            EmulatorTestsHelper.startInProcessServer();
            airStarted = true;
        }
        Headless.main(new String[] {"--device", "org/microemu/device/large/device.xml",
                "--appclassloader", "system", "MobilePet"});
        Phone phone = new Phone((MobilePet) MIDletBridge.getCurrentMIDlet());
        phone.waitFor(SoundPromptCanvas.class);
        return phone;
    }

    /** Answers the sound prompt, dismisses the splash and waits for the soldier screen. */
    static Phone startToSoldier() throws Exception {
        Phone phone = start();
        phone.press(LEFT_SOFT);
        phone.waitFor(ImageCanvas.class);
        phone.press('5');
        phone.waitFor(PetCanvas.class);
        return phone;
    }

    /**
     * Presses the key that returns to the main menu. Going there may bring a random attack on the
     * base, whose message would turn the next key into HQ Assault; it is waved away here.
     */
    PetMenuCanvas toMenu(int key) throws Exception {
        press(key);
        PetMenuCanvas menu = waitFor(PetMenuCanvas.class);
        until(() -> menu.thread != null);
        pause(300);
        if ((Boolean) field(menu, "underAttack")) {
            set(menu, "underAttack", false);
            set(menu, "showingMessage", false);
        }
        return menu;
    }

    static void set(Object owner, String name, Object value) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /**
     * Writes the text to a file of that name in a new folder of the test classpath, and returns the
     * folder's resource path.
     */
    static String resourceFolder(String file, String text) throws Exception {
        File dir = File.createTempFile("res", "", new File(Phone.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        dir.delete();
        dir.mkdir();
        dir.deleteOnExit();
        File written = new File(dir, file);
        written.deleteOnExit();
        FileOutputStream out = new FileOutputStream(written);
        out.write(text.getBytes("ISO-8859-1"));
        out.close();
        return "/" + dir.getName();
    }

    /** Starts to the soldier screen and names him as a player would: 'pavoc'. */
    static Phone startNamed() throws Exception {
        Phone phone = startToSoldier();
        PetCanvas soldier = phone.waitFor(PetCanvas.class);
        phone.until(() -> (Boolean) field(soldier, "nameEntryActive"));
        phone.press('7');
        phone.press(DOWN);
        phone.press(FIRE);
        return phone;
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable current() {
        return display().getCurrent();
    }

    /** The release goes to the display that took the press, even if that key ended the MIDlet. */
    void press(int keyCode) {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        pause(100);
    }

    /** Waits up to ten seconds for a screen of the given class to be current, and returns it. */
    <T> T waitFor(Class<T> type) {
        for (int i = 0; i < 200; i++) {
            Displayable d = current();
            if (type.isInstance(d)) {
                return type.cast(d);
            }
            pause(50);
        }
        throw new AssertionError("expected " + type.getName() + " but " + current() + " is shown");
    }

    /** Waits up to ten seconds for the condition. */
    void until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            pause(50);
        }
        if (!condition.call()) {
            throw new AssertionError("condition not met");
        }
    }

    /** Reads a field, private or not, of the game's own objects. */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
