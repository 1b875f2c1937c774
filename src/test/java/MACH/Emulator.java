package MACH;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a MIDlet in MicroEmulator 2.0.4's headless mode (208x208 resizable device, in-memory RMS)
 * for a JUnit test. Keys go through the emulator's input method, as the emulator's window sends
 * them, and reach the Canvas on the emulator's event thread.
 */
public final class Emulator {
    /** Device key codes; digits are Canvas.KEY_NUM0..KEY_NUM9 ('0'..'9'), '*' and '#'. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** Anything that went wrong: uncaught exceptions on any thread, emulator error messages. */
    public static final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

    public final MIDlet midlet;
    public final Display display;
    private final Set<Thread> before;

    static {
        // Must be set before any AWT class loads. The static block runs on the first use of
        // Emulator.
        System.setProperty("java.awt.headless", "true");
        // Uncaught exceptions on any thread are collected so that waitFor fails at once instead of
        // timing out.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            errors.add("uncaught in " + t.getName() + ": " + e);
            e.printStackTrace();
        });
        // Only ERROR-level emulator messages count as failures.
        Message.addListener((level, title, text, e) -> {
            if (level == Message.ERROR) errors.add(title + ": " + text + (e == null ? "" : " (" + e + ")"));
        });
    }

    private Emulator(Class<? extends MIDlet> type, Set<Thread> before) {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        // Fails when no MIDlet of the given type is current, with any collected errors appended.
        if (!type.isInstance(m)) throw new AssertionError(type.getName() + " did not start" + problems());
        this.midlet = m;
        this.display = Display.getDisplay(m);
        this.before = before;
    }

    /** Starts the MIDlet in a new emulator: new device, empty RMS, errors cleared. */
    public static Emulator start(Class<? extends MIDlet> type) {
        errors.clear();
        // Threads that exist before the MIDlet starts are left out of midletThreads, so the test's
        // own threads never block stop().
        Set<Thread> before = threads();
        Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "208", "208", type.getName()});
        return new Emulator(type, before);
    }

    /** Stops this MIDlet and starts a new one of its class in the same emulator, same RMS. */
    public Emulator restart() {
        stop();
        // Taken after stop so that emulator threads from the first start are not counted as the
        // new MIDlet's.
        Set<Thread> now = threads();
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return new Emulator(midlet.getClass(), now);
    }

    /** True until the MIDlet is destroyed (by stop() or by its own notifyDestroyed()). */
    public boolean running() {
        return MIDletBridge.getMIDletContext(midlet) != null;
    }

    /** Key down, as the emulator's window sends it; then waits until the Canvas has handled it. */
    public void press(int keyCode) {
        // '\0' sends the key without a character.
        input().buttonPressed(button(keyCode), '\0');
        flush();
    }

    /** Key up; the emulator delivers it about 50 ms later (the device has key repeat). */
    public void release(int keyCode) {
        input().buttonReleased(button(keyCode), '\0');
        // The release reaches the Canvas about 50 ms later, so 100 ms covers it before the flush.
        sleep(100);
        flush();
    }

    /** Press, hold for holdMillis, release. */
    public void tap(int keyCode, long holdMillis) {
        press(keyCode);
        sleep(holdMillis);
        release(keyCode);
    }

    public void tap(int keyCode) {
        tap(keyCode, 150);
    }

    /** Waits until every event queued so far on the emulator's event thread has run. */
    public void flush() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after every event queued so far, so the latch drops only once they
        // have all run.
        display.callSerially(done::countDown);
        // Once the MIDlet is destroyed the event thread may never run the callback, so this stops
        // waiting.
        waitFor("the event thread", 5000, () -> done.getCount() == 0 || !running());
    }

    /**
     * Puts a Form in front of the current screen (the host calls its hideNotify) and returns that
     * screen; give it to show() to bring it back (the host calls its showNotify).
     */
    public Displayable hide() {
        Displayable shown = display.getCurrent();
        show(new Form("Interruption"));
        return shown;
    }

    /** Display.setCurrent(d); waits until d is shown and the old screen's hideNotify has run. */
    public void show(Displayable d) {
        display.setCurrent(d);
        waitFor("Display to show " + d, 5000, () -> display.getCurrent() == d);
        flush();
    }

    /** A copy of what the screen shows now (208x208 RGB; white before the first paint). */
    public BufferedImage screen() {
        flush();
        BufferedImage copy = new BufferedImage(208, 208, BufferedImage.TYPE_INT_RGB);
        MutableImage shown = DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
        copy.getGraphics().drawImage(shown == null ? copy : ((J2SEMutableImage) shown).getImage(), 0, 0, null);
        return copy;
    }

    /** Polls condition every 10 ms; fails after timeoutMillis, or at once when errors is not empty. */
    public void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            // Errors are checked before the timeout, so a failure reports at once with the
            // collected errors.
            if (!errors.isEmpty()) throw new AssertionError("while waiting for " + what + problems());
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMillis + " ms waiting for " + what + problems());
            }
            sleep(10);
        }
    }

    /**
     * Destroys the MIDlet if it still runs (as closing the emulator does: destroyApp(true)), then
     * waits until the threads it started have ended. Safe to call twice. Fails if they have not
     * ended within 5 s or if errors is not empty (clear it first if a test expects an error).
     */
    public void stop() {
        // Only errors added during this stop are dropped below; errors recorded earlier still fail
        // it.
        int seen = errors.size();
        if (running()) {
            try {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        long end = System.currentTimeMillis() + 5000;
        // Waits at most 5 s for the MIDlet's threads to end.
        while (!midletThreads().isEmpty() && System.currentTimeMillis() < end) {
            sleep(10);
            // A frame flush caught by the destroy waits for an event thread that has stopped; on a
            // phone the process would end here.
            if (System.currentTimeMillis() > end - 4000) for (Thread t : midletThreads()) t.interrupt();
        }
        // A frame that was drawing when the MIDlet was destroyed may fail on the released display.
        while (errors.size() > seen) errors.remove(errors.size() - 1);
        if (!midletThreads().isEmpty() || !errors.isEmpty()) {
            StringBuilder b = new StringBuilder("after stop");
            for (Thread t : midletThreads()) {
                b.append(": thread ").append(t.getName()).append(" still runs");
                for (StackTraceElement e : t.getStackTrace()) b.append("\n\tat ").append(e);
            }
            throw new AssertionError(b + problems());
        }
    }

    /** Threads started since start() that are not daemons and not idle java.util.Timer threads. */
    public List<Thread> midletThreads() {
        List<Thread> list = new ArrayList<Thread>();
        for (Thread t : threads()) {
            // TimerThread is matched by name because the class is not public.
            if (!before.contains(t) && t.isAlive() && !t.isDaemon()
                    && !t.getClass().getName().equals("java.util.TimerThread")) list.add(t);
        }
        return list;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted test thread fails the test instead of going on early.
            throw new AssertionError(e);
        }
    }

    private static J2SEInputMethod input() {
        return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    }

    private static J2SEButton button(int keyCode) {
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            // Buttons are matched by device key code; a code the device lacks throws.
            if (((J2SEButton) b).getKeyCode() == keyCode) return (J2SEButton) b;
        }
        throw new IllegalArgumentException("the device has no key " + keyCode);
    }

    private static Set<Thread> threads() {
        return new HashSet<Thread>(Thread.getAllStackTraces().keySet());
    }

    private static String problems() {
        return errors.isEmpty() ? "" : "; errors: " + errors;
    }
}
