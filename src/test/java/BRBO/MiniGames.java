package BRBO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emulator.Emulator;

/**
 * Steps of the mini-game tests (PatternTest, CoinsTest, WordsTest, JumpTest, DigitsTest): from the launcher through
 * BRBO's level-mode menu, the instructions page, the countdown (the clock waits for it), answers scored by
 * Game.answer, the pause menu and the paused overlay back to the same phase, the clock running out to the results.
 */
public class MiniGames {
    static final String GAME = Brbo.GAME, SCREENS = "BRBO.GameScreens";

    static int phase(Emulator e) {
        return e.getInt(GAME, "gamePhase");
    }

    static int var(Emulator e, int index) {
        return ((int[]) e.get(GAME, "vars"))[index];
    }

    static void waitPhase(Emulator e, int p, long ms) {
        assertTrue("phase " + p + " not reached, phase " + phase(e), e.waitFor(ms, () -> phase(e) == p));
    }

    /** Menu to the game, its instructions page (phase 0), the countdown (2); returns once a round is set up. */
    static Emulator open(int category, int state) {
        Emulator e = Brbo.toMenu();
        Brbo.startGame(e, category, state);
        assertTrue("instructions page", e.waitFor(3000, () -> phase(e) == 0 && e.getInt(GAME, "quizStep") == 4));
        Brbo.pastInstructions(e);
        return countdown(e);
    }

    /** The clock waits for the countdown (phase 2), then runs. */
    static Emulator countdown(Emulator e) {
        assertTrue("countdown", e.waitFor(3000, () -> phase(e) == 2));
        assertEquals(0, e.getInt(GAME, "elapsedMs"));
        assertTrue(e.waitFor(8000, () -> phase(e) >= 3));
        assertTrue(e.waitFor(2000, () -> e.getInt(GAME, "elapsedMs") > 0));
        return e;
    }

    /** Presses key until the cursor is at target (the cursor wraps). */
    static void moveTo(Emulator e, int target, int key) {
        for (int i = 0; i < 10 && e.getInt(GAME, "cursor") != target; i++) {
            final int before = e.getInt(GAME, "cursor");
            e.key(key);
            e.waitFor(1000, () -> e.getInt(GAME, "cursor") != before);
        }
        assertEquals(target, e.getInt(GAME, "cursor"));
    }

    static void answered(Emulator e, int resultPhase, int hits, int misses) {
        waitPhase(e, resultPhase, 3000);
        assertEquals(hits, e.getInt(GAME, "hits"));
        assertEquals(misses, e.getInt(GAME, "misses"));
    }

    /** The soft key opens the pause menu (40); the clock stops; continue shows the paused phase 1, then play. */
    static void pause(Emulator e, int state, int playPhase) {
        waitPhase(e, playPhase, 10000);
        e.key(Emulator.SOFT_LEFT);
        Brbo.waitHead(e, 40, 3000);
        assertEquals("the pause menu opens on continue", 0, e.getInt(GAME, "selectIndex"));
        int elapsed = e.getInt(GAME, "elapsedMs");
        Emulator.pause(1000);
        assertEquals("the clock stops in the pause menu", elapsed, e.getInt(GAME, "elapsedMs"));
        Brbo.choose(e, 0, state, 3000);
        waitPhase(e, 1, 3000);
        waitPhase(e, playPhase, 3000);
        assertTrue(e.getInt(GAME, "elapsedMs") >= elapsed);
    }

    /**
     * The clock runs (60 s in level mode); it is moved on to its last 5 s, which run out for real: finishGame
     * adds the answers to the totals and the results show.
     */
    static void end(Emulator e) {
        int total = e.getInt(GAME, "totalAnswers");
        e.set(GAME, "elapsedMs", Integer.valueOf(55000));
        Brbo.waitHead(e, 13, 70000);
        assertTrue(e.getInt(GAME, "elapsedMs") > 60000);
        assertTrue(e.getInt(GAME, "answerCount") >= 2);
        assertEquals(total + e.getInt(GAME, "answerCount"), e.getInt(GAME, "totalAnswers"));
    }

    /** Words: waits until the shown words give way to the choices (answers count only then). */
    static void waitChoices(Emulator e) {
        waitPhase(e, 9, 10000);
        assertTrue(e.waitFor(10000, () -> (Boolean) e.get(SCREENS, "revealed")
                && e.getInt(SCREENS, "scrollOffset") == 0));
    }
}
