package MACH;

import static org.junit.Assert.assertEquals;

import java.util.function.IntSupplier;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** The first run, from the loading bar to the main menu, played with keys. */
public class StartTest {
    private Emulator emu;

    @After
    public void stop() {
        if (emu != null) emu.stop();
    }

    static GameScreen game(Emulator emu) {
        return ((MACH_2) emu.midlet).canvas;
    }

    /**
     * Waits until the game stands on the screen id and takes keys: a menu once it is active
     * (screenPhase 1), a screen that never turns active (contentReady 0) after its first frames.
     */
    static void screen(Emulator emu, int id) {
        GameScreen g = game(emu);
        // All three screen fields must equal id, so a screen still being left or entered does not
        // count as reached.
        emu.waitFor("screen " + id, 20000, () -> g.currentScreen == id && g.nextScreen == id && g.enteredScreen == id
                && (g.screenPhase == 1 || g.contentReady == 0 && g.screenFrame > 2));
    }

    /** Taps RIGHT on a carousel until value reads target, waiting for each step to be taken. */
    static void moveTo(Emulator emu, IntSupplier value, int target) {
        while (value.getAsInt() != target) {
            // The value is read before the tap so the wait ends only once this tap has moved it.
            // Otherwise the loop could tap again before the step is taken and pass the target.
            int before = value.getAsInt();
            emu.tap(Emulator.RIGHT);
            emu.waitFor("the next item", 5000, () -> value.getAsInt() != before);
        }
    }

    /** Starts the game on an empty record store and answers the first-run questions. */
    static Emulator toMainMenu() {
        Emulator emu = Emulator.start(MACH_2.class);
        screen(emu, 13);
        emu.tap(Emulator.FIRE);
        screen(emu, 15);
        emu.tap(Emulator.FIRE);
        screen(emu, 2);
        emu.tap(Emulator.FIRE);
        screen(emu, 3);
        return emu;
    }

    @Test
    public void firstRunReachesTheMainMenuAndItsItemsMove() {
        // Kept in the field so stop() shuts the emulator down even when an assertion fails.
        emu = Emulator.start(MACH_2.class);
        GameScreen g = game(emu);
        screen(emu, 13);
        emu.tap(Emulator.FIRE);
        screen(emu, 15);
        emu.tap(Emulator.FIRE);
        screen(emu, 2);
        assertEquals(1, g.sound);
        // Sound on: the title music (part 0) plays on the title screen.
        emu.waitFor("title music", 5000, () -> g.activePlayer == 0 && g.getPlayerState(0) == Player.STARTED);
        emu.tap(Emulator.FIRE);
        screen(emu, 3);
        emu.tap(Emulator.RIGHT);
        emu.waitFor("second item", 5000, () -> g.cursor == 1);
        emu.tap(Emulator.LEFT);
        emu.tap(Emulator.LEFT);
        // From item 1, two LEFT taps go to 0 and then wrap to 4, the last of five items.
        emu.waitFor("wrapped to the last item", 5000, () -> g.cursor == 4);
    }
}
