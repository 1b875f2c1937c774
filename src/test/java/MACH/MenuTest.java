/*
 * Drives the screens behind the main menu with key taps in a headless emulator and checks the
 * GameScreen fields they change: options, help pages, about, the records browser, a cheat code,
 * quit, and a damaged settings record. Each test starts at the main menu through
 * StartTest.toMainMenu, and the @After method stops whichever emulator the field holds last.
 * Persistence is checked with restart, which keeps the same in-memory RMS, by reading the fields
 * of the new GameScreen.
 */
package MACH;

import static MACH.StartTest.game;
import static MACH.StartTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The screens reached from the main menu, played with keys. */
public class MenuTest {
    private Emulator emu;

    @After
    public void stop() {
        // Null when a test failed before toMainMenu returned an emulator.
        if (emu != null) emu.stop();
    }

    /** Moves the current carousel to item and opens it. */
    private void open(int item) {
        GameScreen g = game(emu);
        // The carousel position is read through g.cursor; moveTo is given a supplier so it reads
        // the current value after each step.
        StartTest.moveTo(emu, () -> g.cursor, item);
        emu.tap(Emulator.FIRE);
    }

    private static boolean textLoaded(GameScreen g, int id) {
        // A slot of -1 marks a text group that is not loaded; any other value is where it is held.
        return g.textSlots[id] != -1;
    }

    @Test
    public void optionsChangeLanguageControlsAndSoundAndSurviveARestart() {
        emu = StartTest.toMainMenu();
        GameScreen g = game(emu);
        // Text 2 is read before the language changes so the new language can be told apart by its
        // text.
        String english = g.getText(2).toString();
        open(1);
        screen(emu, 5);
        emu.tap(Emulator.FIRE);
        screen(emu, 13);
        emu.tap(Emulator.RIGHT);
        emu.tap(Emulator.FIRE);
        screen(emu, 5);
        // RIGHT then FIRE on the language screen (13) chose language 1.
        assertEquals(1, g.language);
        String german = g.getText(2).toString();
        assertNotEquals(english, german);
        emu.tap(Emulator.RIGHT);
        emu.tap(Emulator.FIRE);
        screen(emu, 14);
        emu.tap(Emulator.RIGHT);
        emu.tap(Emulator.FIRE);
        screen(emu, 5);
        // The damaged-record test shows the default controls are 1, so RIGHT on screen 14 switched
        // them.
        assertEquals(0, g.controls);
        emu.tap(Emulator.RIGHT);
        emu.tap(Emulator.RIGHT);
        emu.tap(Emulator.FIRE);
        screen(emu, 15);
        emu.tap(Emulator.RIGHT);
        emu.tap(Emulator.FIRE);
        screen(emu, 5);
        assertEquals(0, g.sound);

        // The new MIDlet reads the record the options screens saved.
        emu = emu.restart();
        GameScreen again = game(emu);
        // A saved record skips the language question and goes straight to the sound one.
        screen(emu, 15);
        assertEquals(1, again.language);
        assertEquals(0, again.controls);
        assertEquals(0, again.sound);
        assertEquals(german, again.getText(2).toString());
    }

    @Test
    public void helpPagesLoadTheirTextAndDropItAfterwards() {
        emu = StartTest.toMainMenu();
        GameScreen g = game(emu);
        open(2);
        screen(emu, 6);
        emu.tap(Emulator.FIRE);
        screen(emu, 12);
        assertEquals(6, g.page);
        assertEquals(true, textLoaded(g, 1));
        for (int page = 7; page <= 9; page++) {
            emu.tap(Emulator.FIRE);
            // A final copy of page is needed for the lambda below.
            final int p = page;
            emu.waitFor("help page " + page, 10000, () -> g.page == p && g.screenPhase == 1);
        }
        emu.tap(Emulator.FIRE);
        screen(emu, 6);
        // Leaving the help screen releases text group 1.
        assertFalse(textLoaded(g, 1));
    }

    @Test
    public void aboutShowsTheNameAndVersion() {
        emu = StartTest.toMainMenu();
        GameScreen g = game(emu);
        open(3);
        screen(emu, 7);
        assertEquals("MACH", g.textParams[0].toString());
        assertEquals("0.5.1", g.textParams[1].toString());
        emu.tap(Emulator.FIRE);
        screen(emu, 3);
        assertFalse(textLoaded(g, 3));
    }

    @Test
    public void recordsBrowseTheOpenLevelsAndTotalTimeOpens() {
        emu = StartTest.toMainMenu();
        GameScreen g = game(emu);
        open(0);
        // The first run shows the help pages before the play menu.
        screen(emu, 12);
        // Taps through the first-run help pages; each 300 ms pause gives the next page time to
        // appear before the loop checks for screen 4.
        while (g.currentScreen != 4) {
            emu.tap(Emulator.FIRE);
            Emulator.sleep(300);
        }
        screen(emu, 4);
        // Two RIGHT taps move from item 0 to item 2, the records screen (10).
        emu.tap(Emulator.RIGHT);
        emu.tap(Emulator.RIGHT);
        emu.tap(Emulator.FIRE);
        screen(emu, 10);
        assertEquals("SPI", g.textParams[1].toString());
        // Left and right are taken 750 ms after the last change.
        Emulator.sleep(800);
        emu.tap(Emulator.RIGHT);
        emu.waitFor("level 1", 5000, () -> g.cursor == 1 && "RUN".equals(String.valueOf(g.textParams[1])));
        Emulator.sleep(800);
        emu.tap(Emulator.LEFT);
        Emulator.sleep(800);
        emu.tap(Emulator.LEFT);
        // Only the four levels of the first cup are open: the browser wraps to the fourth.
        emu.waitFor("level 3", 5000, () -> g.cursor == 3 && "VIP".equals(String.valueOf(g.textParams[1])));
        emu.tap(Emulator.SOFT_RIGHT);
        screen(emu, 4);
        open(3);
        screen(emu, 11);
    }

    @Test
    public void cheatCodeOpensEverythingAndAWrongKeyStartsTheMatchOver() {
        emu = StartTest.toMainMenu();
        GameScreen g = game(emu);
        int[] code = {8, 4, 8, 3, 6, 3, 1, 6};
        for (int i = 0; i < 7; i++) emu.tap(Canvas.KEY_NUM0 + code[i]);
        // NUM2 where the code expects NUM1 breaks the match, and the NUM6 after it does not
        // complete it, so nothing opens.
        emu.tap(Canvas.KEY_NUM2);
        emu.tap(Canvas.KEY_NUM6);
        assertEquals(0, g.topDifficulty);
        for (int k : code) emu.tap(Canvas.KEY_NUM0 + k);
        // After the full code, topDifficulty 2 and difficultiesWon 3 open every difficulty.
        emu.waitFor("cheat", 5000, () -> g.topDifficulty == 2 && g.difficultiesWon == 3);
        emu = emu.restart();
        GameScreen again = game(emu);
        screen(emu, 15);
        assertEquals(2, again.topDifficulty);
        assertEquals(3, again.difficultiesWon);
    }

    @Test
    public void quitAsksFirstThenSaysGoodbyeAndEnds() {
        emu = StartTest.toMainMenu();
        open(4);
        screen(emu, 16);
        emu.tap(Emulator.SOFT_RIGHT);
        screen(emu, 3);
        open(4);
        screen(emu, 16);
        emu.tap(Emulator.FIRE);
        screen(emu, 29);
        // Waits 2.5 s on the goodbye screen before the back key.
        Emulator.sleep(2500);
        emu.tap(Emulator.SOFT_RIGHT);
        emu.waitFor("the MIDlet to end", 10000, () -> !emu.running());
    }

    @Test
    public void aDamagedSettingsRecordGivesTheDefaultsAndTheFirstRunQuestions() throws Exception {
        emu = StartTest.toMainMenu();
        // Opens the existing settings store without creating it; record 1 holds the settings.
        RecordStore store = RecordStore.openRecordStore("S0", false);
        // The zero length that saveSettings writes when a save fails.
        store.setRecord(1, new byte[4], 0, 4);
        store.closeRecordStore();
        emu = emu.restart();
        GameScreen g = game(emu);
        screen(emu, 13);
        assertEquals(1, g.firstRun);
        assertEquals(1, g.sound);
        assertEquals(1, g.controls);
        // After the damaged record, the defaults give records[0] 5400, the default record time,
        // and records[6] 0.
        assertEquals(5400, g.records[0]);
        assertEquals(0, g.records[6]);
    }
}
