package BRBO;

import static BRBO.MiniGames.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emulator.Emulator;
import org.junit.Test;

/**
 * Coins (20): pick the purse with more money.
 * From the menu: the instructions page, the countdown, a right and a wrong answer (in the last 15 s, with the
 * time warning), the pause, and the results when the clock runs out.
 */
public class CoinsTest {
    @Test
    public void plays() {
        Emulator e = open(1, 20);
        waitPhase(e, 6, 10000);
        // Cursor 0 is the left purse (money in vars 26), 1 the right (vars 27).
        moveTo(e, var(e, 26) > var(e, 27) ? 0 : 1, Emulator.RIGHT);
        e.key(Emulator.FIRE);
        answered(e, 7, 1, 0);
        waitPhase(e, 6, 10000);
        // With 10 s left the time warning is on; it does not cut off the sound of the answer (5, a miss).
        e.set(GAME, "elapsedMs", Integer.valueOf(50000));
        assertTrue(e.waitFor(2000, () -> (Boolean) e.get(GAME, "timeWarning")));
        moveTo(e, var(e, 26) > var(e, 27) ? 1 : 0, Emulator.RIGHT);
        e.key(Emulator.FIRE);
        answered(e, 8, 1, 1);
        Emulator.pause(300);
        assertEquals(5, e.getInt(GAME, "currentSound"));
        pause(e, 20, 6);
        end(e);
    }
}
