package MACH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static MACH.StartTest.game;

import org.junit.After;
import org.junit.Test;

/**
 * A single race from the level choice to the results, name entry and records, and the pause menu.
 * Default controls are inverted (controls 1): DOWN climbs, UP dives. Holding DOWN climbs to the
 * top height and cruises there, clear of the ground, so the race runs to its finish: the duel
 * (level 0, 14 segments) takes about 54 s of race time (timer about 540 ticks of 100 ms), a time
 * trial (level 1, 6 segments) about 23 s (about 227 ticks). After the finish the race view stays
 * 50 ticks (5 s) before 27 -> 25.
 */
public class RaceTest {
    private Emulator emu;

    @After
    public void stop() {
        if (emu != null) emu.stop();
    }

    /** Main menu to the play menu; the first run shows the help pages first. */
    static void toPlayMenu(Emulator emu) {
        GameScreen g = game(emu);
        emu.tap(Emulator.FIRE);
        while (g.currentScreen != 4) {
            emu.waitFor("a help page or the play menu", 20000, () -> g.currentScreen == 4
                    || (g.currentScreen == 12 || g.currentScreen == 23) && g.enteredScreen == g.currentScreen && g.screenPhase == 1);
            if (g.currentScreen != 4) emu.tap(Emulator.FIRE);
        }
        StartTest.screen(emu, 4);
    }

    /** Main menu to the level choice of a single race. */
    static void toLevelChoice(Emulator emu) {
        GameScreen g = game(emu);
        toPlayMenu(emu);
        emu.tap(Emulator.RIGHT);
        emu.waitFor("single race", 5000, () -> g.cursor == 1);
        emu.tap(Emulator.FIRE);
    }

    /** Level choice (9) -> car choice (19) -> loading (30) -> intro, until the level is loaded. */
    static void levelToIntro(Emulator emu, int level) {
        GameScreen g = game(emu);
        StartTest.screen(emu, 9);
        StartTest.moveTo(emu, () -> g.cursor, level);
        emu.tap(Emulator.FIRE);
        StartTest.screen(emu, 19);
        emu.tap(Emulator.FIRE);
        emu.waitFor("race intro", 20000, () -> g.currentScreen == 0 && g.enteredScreen == 0 && g.raceStage == 0);
        emu.waitFor("level loaded", 20000, () -> g.loadStep >= 9 && g.screenFrame > 2);
    }

    /** Any key leaves the intro; waits until the race clock passes ticks. */
    static void start(Emulator emu, int ticks) {
        GameScreen g = game(emu);
        emu.tap(Emulator.FIRE);
        waitRacing(emu, ticks);
    }

    static void waitRacing(Emulator emu, int ticks) {
        GameScreen g = game(emu);
        emu.waitFor("racing", 20000, () -> g.currentScreen == 0 && g.enteredScreen == 0 && g.raceStage == 1 && g.raceTimer > ticks);
    }

    /** Holds key from the intro until the game has left the race; returns the finish time. */
    static int race(Emulator emu, int key) {
        GameScreen g = game(emu);
        emu.tap(Emulator.FIRE);
        emu.waitFor("race start", 5000, () -> g.raceStage == 1);
        emu.press(key);
        // Either the game has left the race (a failed race), or the finish bit is set in the first
        // racer's entry.
        emu.waitFor("finish", 120000, () -> g.currentScreen != 0 || g.racers != null && (g.racers[18] & 0x20000) != 0);
        emu.release(key);
        // Read before waiting for the screen change, while the race data still exists.
        int finish = g.finishTime;
        emu.waitFor("race left", 20000, () -> g.currentScreen != 0);
        return finish;
    }

    /** Multi-tap: a different key moves on at once, the same key after 15 idle frames. */
    static void typeName(Emulator emu, String name) {
        // Keypad letters by digit; keys 0 and 1 are never used, and a character found on no key is
        // skipped.
        String[] pad = {"0", "1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
        for (char c : name.toCharArray()) {
            for (int d = 2; d < 10; d++) {
                int k = pad[d].indexOf(c);
                // A letter at index k takes k + 1 taps: for example, 'C' is three taps on key 2.
                // '0' + d is the Canvas.KEY_NUMd code.
                for (int i = 0; k >= 0 && i <= k; i++) emu.tap('0' + d, 60);
            }
            // One second is longer than 15 idle frames, so a following letter on the same key
            // starts a new character.
            Emulator.sleep(1000);
        }
    }

    /** Opens the pause menu with the right soft key and picks item (list 22: 12 13 16 17 14 1). */
    static void pauseItem(Emulator emu, int item) {
        GameScreen g = game(emu);
        emu.tap(Emulator.SOFT_RIGHT);
        StartTest.screen(emu, 18);
        StartTest.moveTo(emu, () -> g.cursor, item);
        emu.tap(Emulator.FIRE);
    }

    @Test
    public void aDuelAndATimeTrialEndInResultsNameEntryAndRecords() {
        emu = StartTest.toMainMenu();
        GameScreen g = game(emu);
        toLevelChoice(emu);

        // Duel: a new record (default 5400) goes 25 -> 20, the name is saved, then results 21.
        levelToIntro(emu, 0);
        // D28 holds the tracks back to back: the duel has 7 sections of 2 segments.
        assertEquals(14 << 16, g.trackLength);
        int time = race(emu, Emulator.DOWN);
        StartTest.screen(emu, 20);
        assertEquals(25, g.previousScreen);
        assertEquals(time, g.resultTime);
        typeName(emu, "RUN");
        assertEquals("RUN", g.inputText.toString());
        emu.tap(Emulator.FIRE);
        StartTest.screen(emu, 21);
        assertEquals("RUN", new String(g.recordNames[0]));
        assertEquals(time, g.records[0]);
        // The default record was beaten, so records[1] is expected to be 0.
        assertEquals(0, g.records[1]);
        emu.tap(Emulator.FIRE);

        // Time trial: a new record goes 25 -> 20 -> records 10, and FIRE goes back to 9.
        levelToIntro(emu, 1);
        // Track 1 is found by skipping track 0: 3 sections of 2 segments.
        assertEquals(6 << 16, g.trackLength);
        time = race(emu, Emulator.DOWN);
        StartTest.screen(emu, 20);
        typeName(emu, "CAR");
        emu.tap(Emulator.FIRE);
        StartTest.screen(emu, 10);
        // The records screen opens on the level just raced.
        assertEquals(1, g.cursor);
        assertEquals("CAR", String.valueOf(g.textParams[1]));
        assertEquals(time, g.records[3]);
        emu.tap(Emulator.FIRE);
        StartTest.screen(emu, 9);

        // Both records survive a restart.
        emu = emu.restart();
        GameScreen again = game(emu);
        StartTest.screen(emu, 15);
        assertEquals("RUN", new String(again.recordNames[0]));
        assertEquals("CAR", new String(again.recordNames[1]));
        assertEquals(time, again.records[3]);
    }

    @Test
    public void thePauseMenuResumesRestartsSetsControlsAndSoundAndQuits() {
        emu = StartTest.toMainMenu();
        GameScreen g = game(emu);
        toLevelChoice(emu);
        levelToIntro(emu, 0);
        start(emu, 20);
        // Continue keeps the race.
        int before = g.raceTimer;
        pauseItem(emu, 0);
        waitRacing(emu, before);
        // Back on the pause menu also continues.
        emu.tap(Emulator.SOFT_RIGHT);
        StartTest.screen(emu, 18);
        emu.tap(Emulator.SOFT_RIGHT);
        waitRacing(emu, before);
        // Restart reloads the level and shows the intro again.
        pauseItem(emu, 1);
        emu.waitFor("restarted", 20000, () -> g.currentScreen == 0 && g.enteredScreen == 0 && g.raceStage == 0
                && g.loadStep >= 9 && g.raceTimer == -16);
        start(emu, 5);
        // Controls: 14 and back to 18.
        pauseItem(emu, 2);
        StartTest.screen(emu, 14);
        emu.tap(Emulator.RIGHT);
        emu.tap(Emulator.FIRE);
        StartTest.screen(emu, 18);
        assertEquals(0, g.controls);
        // Sound: 15 and back to 18.
        emu.tap(Emulator.LEFT);
        // Back on 18 the cursor starts on item 0; LEFT wraps to 5.
        emu.waitFor("sound item", 5000, () -> g.cursor == 5);
        emu.tap(Emulator.LEFT);
        emu.tap(Emulator.LEFT);
        // Two more LEFTs reach item 3, the sound item.
        emu.waitFor("sound item", 5000, () -> g.cursor == 3);
        emu.tap(Emulator.FIRE);
        StartTest.screen(emu, 15);
        emu.tap(Emulator.RIGHT);
        emu.tap(Emulator.FIRE);
        StartTest.screen(emu, 18);
        assertEquals(0, g.sound);
        // FIRE on item 0 continues the race.
        emu.tap(Emulator.FIRE);
        waitRacing(emu, 0);
        // Quit race: no (back) returns to 18, yes goes to the main menu.
        pauseItem(emu, 4);
        StartTest.screen(emu, 16);
        emu.tap(Emulator.SOFT_RIGHT);
        StartTest.screen(emu, 18);
        emu.tap(Emulator.SOFT_RIGHT);
        waitRacing(emu, 0);
        pauseItem(emu, 4);
        StartTest.screen(emu, 16);
        emu.tap(Emulator.FIRE);
        StartTest.screen(emu, 3);
        // Quitting a race drops the racer array.
        assertTrue(g.racers == null);
        // Quit game from a race: 16 -> 29, then back ends the MIDlet.
        toLevelChoice(emu);
        levelToIntro(emu, 1);
        start(emu, 5);
        pauseItem(emu, 5);
        StartTest.screen(emu, 16);
        emu.tap(Emulator.FIRE);
        StartTest.screen(emu, 29);
        Emulator.sleep(2500);
        emu.tap(Emulator.SOFT_RIGHT);
        emu.waitFor("the MIDlet to end", 10000, () -> !emu.running());
    }

    @Test
    public void holdingUpWithTheDefaultControlsDivesIntoTheGroundAndFailsTheRace() {
        emu = StartTest.toMainMenu();
        GameScreen g = game(emu);
        toLevelChoice(emu);
        levelToIntro(emu, 0);
        race(emu, Emulator.UP);
        // A failed race (flag 0x20) skips results and records.
        StartTest.screen(emu, 9);
    }

    @Test
    public void aTimeTrialSlowerThanTheRecordSkipsNameEntry() {
        emu = StartTest.toMainMenu();
        GameScreen g = game(emu);
        toLevelChoice(emu);
        levelToIntro(emu, 1);
        // A record of 0.1 s: lower times win on time trials (rule bit 0x4).
        g.records[3] = 1;
        race(emu, Emulator.DOWN);
        StartTest.screen(emu, 9);
        assertEquals(1, g.records[3]);
        // The level's default name stays, so no name entry took place.
        assertEquals("RUN", new String(g.recordNames[1]));
    }

    @Test
    public void aRivalsThreeUseItemWaitsMoreThanTwentyTicksBetweenUses() {
        emu = StartTest.toMainMenu();
        GameScreen g = game(emu);
        toLevelChoice(emu);
        levelToIntro(emu, 0);
        emu.tap(Emulator.FIRE);
        emu.waitFor("race start", 5000, () -> g.raceStage == 1);
        emu.press(Emulator.DOWN);
        // The duel's rival is record rival + 1, one per section. Once the player has passed the
        // first ones, the third rival gets a value of 7 (three uses on the player) as a pick-up
        // gives it, with its tick count set back to 0.
        emu.waitFor("the third rival", 60000, () -> g.rival == 2);
        // 27 ints per racer; entry 3 is the third rival.
        int rival = 3 * 27;
        // Offset 19 counts the remaining uses and offset 12 the ticks since the last use.
        g.racers[rival + 19] = 7;
        g.racers[rival + 12] = 0;
        emu.waitFor("the first use", 10000, () -> g.racers[rival + 19] != 7);
        int first = g.raceTimer;
        // Five ticks after the first use the next one has not come, so 6 uses are left.
        emu.waitFor("five more ticks", 5000, () -> g.raceTimer >= first + 5);
        emu.release(Emulator.DOWN);
        // The next use waits more than 20 ticks.
        assertEquals(6, g.racers[rival + 19]);
    }
}
