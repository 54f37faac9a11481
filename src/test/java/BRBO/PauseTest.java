/*
 * Starts game 31 in category 4 and opens the pause menu with the left soft key once the clock
 * runs, checking that the clock holds while paused. Continuing passes through phase 1 and back,
 * and the same vars array object shows the round was resumed rather than set up again.
 */
package BRBO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import emulator.Emulator;
import org.junit.Test;

/** Job 8: the pause menu (40) from the soft key; continue resumes the same game without restarting it. */
public class PauseTest {
    @Test
    public void resumesWhereItWas() {
        Emulator e = Brbo.toMenu();
        Brbo.startGame(e, 4, 31);
        Brbo.pastInstructions(e);
        e.waitFor(10000, () -> e.getInt(Brbo.GAME, "gamePhase") >= 3);
        Object vars = e.get(Brbo.GAME, "vars");
        e.key(Emulator.SOFT_LEFT);
        Brbo.waitHead(e, 40, 3000);
        int elapsed = e.getInt(Brbo.GAME, "elapsedMs");
        Emulator.pause(1000);
        assertEquals(elapsed, e.getInt(Brbo.GAME, "elapsedMs"));
        Brbo.choose(e, 0, 31, 3000);
        e.waitFor(3000, () -> e.getInt(Brbo.GAME, "gamePhase") == 1);
        e.waitFor(3000, () -> e.getInt(Brbo.GAME, "gamePhase") != 1);
        assertSame("the game was not entered again", vars, e.get(Brbo.GAME, "vars"));
        assertEquals("the pause label is back", -1, e.getInt(Brbo.GAME, "leftSoftKey"));
    }
}
