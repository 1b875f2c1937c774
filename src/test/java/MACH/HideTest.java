package MACH;

import static MACH.StartTest.game;
import static MACH.StartTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Test;

/** The phone hides the game (a call) and shows it again. */
public class HideTest {
    private Emulator emu;

    @After
    public void stop() {
        if (emu != null) emu.stop();
    }

    /** Hides and shows the game, then waits until its reload has run. */
    private void hideAndShow() {
        GameScreen g = game(emu);
        Displayable game = emu.hide();
        // While hidden, everything the game loaded is released.
        assertEquals(0, g.loadedParts);
        emu.show(game);
        // GAME is the value of loadedParts once the reload has finished.
        emu.waitFor("the reload", 10000, () -> g.loadedParts == GameScreen.GAME);
    }

    @Test
    public void theMenusComeBackWhereTheyWereWithTheirImagesAndTexts() {
        emu = StartTest.toMainMenu();
        GameScreen g = game(emu);
        // Twice, so a hide after a reload is covered as well.
        for (int i = 0; i < 2; i++) {
            hideAndShow();
            // The screen starts again from its entry phase.
            screen(emu, 3);
            // Menu texts (5) and the menu images stay loaded.
            assertNotNull(g.texts[g.textSlots[5]]);
            assertNotNull(g.imageCache[g.imageSlots[24]]);
        }
        // RIGHT then FIRE opens options (5), which shows that keys still work after the reloads.
        emu.tap(Emulator.RIGHT);
        emu.tap(Emulator.FIRE);
        screen(emu, 5);
    }

    @Test
    public void aRaceComesBackToThePauseMenuAndGoesOn() {
        emu = StartTest.toMainMenu();
        GameScreen g = game(emu);
        RaceTest.toLevelChoice(emu);
        RaceTest.levelToIntro(emu, 1);
        RaceTest.start(emu, 10);
        for (int i = 0; i < 2; i++) {
            hideAndShow();
            screen(emu, 18);
            assertNotNull(g.imageCache[g.imageSlots[21]]);
            assertNotNull(g.racers);
        }
        // waitRacing waits for the race clock to pass this value, so the race must go on after the
        // resume.
        int before = g.raceTimer;
        // The right soft key on the pause menu continues the race.
        emu.tap(Emulator.SOFT_RIGHT);
        RaceTest.waitRacing(emu, before);
    }
}
