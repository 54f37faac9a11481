package BRBO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emulator.Emulator;
import emulator.Launcher;
import org.junit.Test;

/**
 * Each mini-game from the launcher through BRBO's level-mode menu: instructions page, countdown, one right and
 * one wrong answer, the pause menu and its paused overlay, then the round clock runs out and the results show.
 */
public class MiniGamesTest {
    static final String GAME = "BRBO.Game", SCREENS = "BRBO.GameScreens";

    static int head(Emulator e) {
        return ((int[]) e.get(GAME, "stateQueue"))[e.getInt(GAME, "stateHead")];
    }

    static int phase(Emulator e) {
        return e.getInt(GAME, "gamePhase");
    }

    static void waitHead(Emulator e, int state, long ms) {
        assertTrue("state " + state + " not shown, state " + head(e), e.waitFor(ms, () -> head(e) == state));
    }

    static void waitPhase(Emulator e, int p, long ms) {
        assertTrue("phase " + p + " not reached, phase " + phase(e), e.waitFor(ms, () -> phase(e) == p));
    }

    /** Launcher -> BRBO -> level mode -> category -> its playable game; returns on the instructions page. */
    static Emulator open(int category, int state) {
        Emulator e = Launcher.toCarousel(false);
        Launcher.launch(e, 1);
        waitHead(e, 6, 60000);
        e.key(Emulator.FIRE);
        waitHead(e, 7, 5000);
        for (int i = 0; i < category; i++) {
            final int index = i + 1;
            e.key(Emulator.DOWN);
            e.waitFor(2000, () -> e.getInt(GAME, "selectIndex") == index);
        }
        e.key(Emulator.FIRE);
        waitHead(e, 12, 5000);
        e.key(Emulator.FIRE);
        waitHead(e, state, 30000);
        waitPhase(e, 0, 5000);
        // The instructions page, then the 3D countdown, then the rounds.
        Emulator.pause(500);
        e.key(Emulator.FIRE);
        waitPhase(e, 2, 3000);
        return e;
    }

    /** Presses key until the cursor is at target (the cursor wraps). */
    static void moveTo(Emulator e, int target, int key) {
        for (int i = 0; i < 10 && e.getInt(GAME, "cursor") != target; i++) {
            e.key(key);
        }
        assertEquals(target, e.getInt(GAME, "cursor"));
    }

    /** The pause menu from the left soft key, continue, the paused overlay, and back to the same phase. */
    static void pause(Emulator e, int state, int playPhase) {
        waitPhase(e, playPhase, 10000);
        e.key(Emulator.SOFT_LEFT);
        waitHead(e, 40, 3000);
        int left = e.getInt(GAME, "elapsedMs");
        Emulator.pause(1000);
        assertEquals("the clock stops in the pause menu", left, e.getInt(GAME, "elapsedMs"));
        e.key(Emulator.FIRE);
        waitHead(e, state, 3000);
        waitPhase(e, 1, 3000);
        waitPhase(e, playPhase, 3000);
    }

    /** The clock (60 s in level mode) runs out: finishGame counts the answers and the results (13) show. */
    static void end(Emulator e) {
        assertTrue("hits", e.getInt(GAME, "hits") >= 1);
        assertTrue("misses", e.getInt(GAME, "misses") >= 1);
        int total = e.getInt(GAME, "totalAnswers");
        waitHead(e, 13, 75000);
        assertTrue(e.getInt(GAME, "elapsedMs") > 60000);
        assertEquals(total + e.getInt(GAME, "answerCount"), e.getInt(GAME, "totalAnswers"));
    }

    @Test
    public void pattern() {
        Emulator e = open(0, 17);
        waitPhase(e, 9, 10000);
        int n = e.getInt(SCREENS, "optionCount");
        moveTo(e, e.getInt(SCREENS, "answerIndex"), Emulator.RIGHT);
        e.key(Emulator.FIRE);
        waitPhase(e, 7, 2000);
        assertEquals(1, e.getInt(GAME, "hits"));
        waitPhase(e, 9, 10000);
        moveTo(e, (e.getInt(SCREENS, "answerIndex") + 1) % n, Emulator.RIGHT);
        e.key(Emulator.FIRE);
        waitPhase(e, 8, 2000);
        assertEquals(1, e.getInt(GAME, "misses"));
        pause(e, 17, 9);
        end(e);
    }
}
