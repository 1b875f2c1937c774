package MACH;

import static MACH.StartTest.game;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * Championships of the first difficulty played with keys: four races, the points and standings
 * after each, then the win or lose message.
 */
public class ChampionshipTest {
    private Emulator emu;
    private int[] startOrder;

    @After
    public void stop() {
        if (emu != null) emu.stop();
    }

    /** Waits for a screen that is active (screenPhase 1). */
    private void active(int id) {
        GameScreen g = game(emu);
        // The three screen ids agree only once the change of screen has finished.
        emu.waitFor("screen " + id, 30000, () -> g.currentScreen == id && g.nextScreen == id && g.enteredScreen == id
                && g.screenPhase == 1);
    }

    /** Play menu -> championship -> first difficulty -> car -> name; ends on the first intro. */
    private void begin(int car) {
        GameScreen g = game(emu);
        RaceTest.toPlayMenu(emu);
        emu.tap(Emulator.FIRE);
        active(8);
        // Only the first difficulty is open.
        assertEquals(1, g.optionCount);
        emu.tap(Emulator.FIRE);
        StartTest.screen(emu, 19);
        StartTest.moveTo(emu, () -> g.playerRow, car);
        emu.tap(Emulator.FIRE);
        StartTest.screen(emu, 20);
        emu.tap(Emulator.FIRE);
    }

    /**
     * Intro (24), race with key held (0: none), results (21) and standings (22). Checks the points
     * 10, 8, 6, 4, 2, 1 by place, the stable sort and the player first on a tie with the leader.
     */
    private void race(int key, int level, int[] scores, int[] order) {
        GameScreen g = game(emu);
        active(24);
        assertEquals(level, g.currentLevel);
        emu.tap(Emulator.FIRE);
        emu.waitFor("level loaded", 30000, () -> g.currentScreen == 0 && g.enteredScreen == 0 && g.raceStage == 0
                && g.loadStep >= 9 && g.screenFrame > 2);
        // The starting order is drawn before the first race only.
        if (startOrder == null) startOrder = g.startingOrder.clone();
        assertEquals(Arrays.toString(startOrder), Arrays.toString(g.startingOrder));
        emu.tap(Emulator.FIRE);
        emu.waitFor("race start", 5000, () -> g.raceStage == 1);
        if (key != 0) emu.press(key);
        emu.waitFor("race end", 300000, () -> g.currentScreen != 0);
        if (key != 0) emu.release(key);
        // A snapshot taken before the game moves on from the results.
        int[] slots = g.results.clone();
        // The points go 10, 8, 6, 4, 2, 1 and then -1, -3. The points > 0 test gives nothing to
        // the seventh and eighth places.
        int points = 10;
        for (int place = 0; place < 8; place++) {
            // Places without the crash mark score, the player's car counted as 0.
            if (slots[place * 3 + 2] == 0 && points > 0) scores[(slots[place * 3] - g.playerCar + 8) % 8] += points;
            points = points == 2 ? 1 : points - 2;
        }
        Integer[] expected = new Integer[8];
        for (int i = 0; i < 8; i++) expected[i] = order[i];
        // Arrays.sort on an Integer[] is stable, so equal scores keep the order of the previous
        // standings. The comparator sorts by points, highest first.
        Arrays.sort(expected, (a, b) -> scores[b] - scores[a]);
        // When the player ties with a different leader, the player and the leader swap places. The
        // leader takes the player's old place rather than every car moving down one, and g.order
        // must match this.
        if (scores[0] == scores[expected[0]] && expected[0] != 0) {
            int player = Arrays.asList(expected).indexOf(0);
            expected[player] = expected[0];
            expected[0] = 0;
        }
        for (int i = 0; i < 8; i++) order[i] = expected[i];
        active(21);
        emu.tap(Emulator.FIRE);
        active(22);
        assertEquals(Arrays.toString(scores), Arrays.toString(g.championshipPoints));
        assertEquals(Arrays.toString(order), Arrays.toString(g.order));
        emu.tap(Emulator.FIRE);
    }

    /** Four races of the first difficulty, keys[r] held in race r; ends on the message (23). */
    private int[] play(int car, int... keys) {
        begin(car);
        int[] scores = new int[8];
        int[] order = {0, 1, 2, 3, 4, 5, 6, 7};
        // keys needs at least four entries; 0 means no key is held in that race.
        for (int r = 0; r < 4; r++) race(keys[r], r, scores, order);
        active(23);
        return order;
    }

    /** Duel and time trials held DOWN, the gates race left alone: the player ends first. */
    @Test
    public void winningOpensTheNextDifficultyAndSavesIt() {
        emu = StartTest.toMainMenu();
        GameScreen g = game(emu);
        int[] order = play(0, Emulator.DOWN, Emulator.DOWN, 0, Emulator.DOWN);
        assertEquals(0, order[0]);
        // Page 20 is the win message; 19 is the loss message.
        assertEquals(20, g.page);
        emu.tap(Emulator.FIRE);
        // Screen 28 opens the next difficulty and shows the unlock message.
        emu.waitFor("unlock message", 30000, () -> g.currentScreen == 23 && g.page == 24 && g.screenPhase == 1);
        emu.tap(Emulator.FIRE);
        StartTest.screen(emu, 3);
        assertEquals(1, g.topDifficulty);
        // restart keeps the RMS, so these values must come from the saved record.
        emu = emu.restart();
        GameScreen again = game(emu);
        // A saved record starts on the sound question (15).
        StartTest.screen(emu, 15);
        assertEquals(1, again.topDifficulty);
        assertEquals(1, again.difficultiesWon);
    }

    /** UP held with the default controls dives into the ground: the player is never first. */
    @Test
    public void losingKeepsTheDifficultiesAndGoesBackToTheMainMenu() {
        emu = StartTest.toMainMenu();
        GameScreen g = game(emu);
        int[] order = play(1, Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP);
        assertNotEquals(0, order[0]);
        assertEquals(19, g.page);
        emu.tap(Emulator.FIRE);
        StartTest.screen(emu, 3);
        assertEquals(0, g.topDifficulty);
        assertEquals(0, g.difficultiesWon);
    }
}
