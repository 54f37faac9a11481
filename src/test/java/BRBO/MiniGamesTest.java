package BRBO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emulator.Emulator;
import org.junit.Test;

/**
 * Each mini-game from the launcher through BRBO's level-mode menu: the instructions page, the countdown (the
 * clock waits for it), one right and one wrong answer scored by Game.answer, the pause menu and the paused
 * overlay back to the same phase, then the round clock runs out and the results (state 13) show.
 */
public class MiniGamesTest {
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
        waitPhase(e, resultPhase, 2000);
        assertEquals(hits, e.getInt(GAME, "hits"));
        assertEquals(misses, e.getInt(GAME, "misses"));
    }

    /** The soft key opens the pause menu (40); the clock stops; continue shows the paused phase 1, then play. */
    static void pause(Emulator e, int state, int playPhase) {
        waitPhase(e, playPhase, 10000);
        e.key(Emulator.SOFT_LEFT);
        Brbo.waitHead(e, 40, 3000);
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

    @Test
    public void pattern() {
        Emulator e = open(0, 17);
        waitPhase(e, 9, 10000);
        moveTo(e, e.getInt(SCREENS, "answerIndex"), Emulator.RIGHT);
        e.key(Emulator.FIRE);
        answered(e, 7, 1, 0);
        waitPhase(e, 9, 10000);
        moveTo(e, (e.getInt(SCREENS, "answerIndex") + 1) % e.getInt(SCREENS, "optionCount"), Emulator.RIGHT);
        e.key(Emulator.FIRE);
        answered(e, 8, 1, 1);
        pause(e, 17, 9);
        end(e);
    }

    @Test
    public void coins() {
        Emulator e = open(1, 20);
        waitPhase(e, 6, 10000);
        // Cursor 0 is the left purse (money in vars 26), 1 the right (vars 27).
        moveTo(e, var(e, 26) > var(e, 27) ? 0 : 1, Emulator.RIGHT);
        e.key(Emulator.FIRE);
        answered(e, 7, 1, 0);
        waitPhase(e, 6, 10000);
        moveTo(e, var(e, 26) > var(e, 27) ? 1 : 0, Emulator.RIGHT);
        e.key(Emulator.FIRE);
        answered(e, 8, 1, 1);
        pause(e, 20, 6);
        end(e);
    }

    static void waitChoices(Emulator e) {
        waitPhase(e, 9, 10000);
        assertTrue(e.waitFor(10000, () -> (Boolean) e.get(SCREENS, "revealed") && e.getInt(SCREENS, "scrollOffset") == 0));
    }

    @Test
    public void words() {
        // With the pre-game page switched off in the options (save byte 732), the game starts at the countdown.
        Emulator e = Brbo.toMenu();
        Brbo.choose(e, 4, 60, 3000);
        Brbo.choose(e, 2, 60, 3000);
        assertTrue(e.waitFor(3000, () -> Brbo.save(e)[732] == 1));
        Brbo.choose(e, 4, 6, 3000);
        Brbo.startGame(e, 2, 26);
        countdown(e);
        waitChoices(e);
        moveTo(e, e.getInt(SCREENS, "correctChoice"), Emulator.DOWN);
        e.key(Emulator.FIRE);
        answered(e, 7, 1, 0);
        waitChoices(e);
        moveTo(e, (e.getInt(SCREENS, "correctChoice") + 1) % ((String[]) e.get(SCREENS, "choiceWords")).length, Emulator.DOWN);
        e.key(Emulator.FIRE);
        answered(e, 8, 1, 1);
        pause(e, 26, 9);
        end(e);
    }

    @Test
    public void jump() {
        Emulator e = open(3, 27);
        waitPhase(e, 4, 10000);
        // Jumper i carries the digit key vars[102 + i] + 1; frontIndex is the one asked for.
        int front = e.getInt(SCREENS, "frontIndex");
        e.key('1' + var(e, 102 + front));
        answered(e, 5, 1, 0);
        waitPhase(e, 4, 10000);
        front = e.getInt(SCREENS, "frontIndex");
        e.key('1' + var(e, 102 + (front + 1) % var(e, 2)));
        answered(e, 6, 1, 1);
        pause(e, 27, 4);
        end(e);
    }

    @Test
    public void digits() {
        Emulator e = open(4, 31);
        waitPhase(e, 9, 10000);
        moveTo(e, e.getInt(SCREENS, "answerRow"), Emulator.DOWN);
        e.key(Emulator.FIRE);
        answered(e, 7, 1, 0);
        waitPhase(e, 9, 10000);
        moveTo(e, (e.getInt(SCREENS, "answerRow") + 1) % 3, Emulator.DOWN);
        e.key(Emulator.FIRE);
        answered(e, 8, 1, 1);
        pause(e, 31, 9);
        end(e);
    }
}
