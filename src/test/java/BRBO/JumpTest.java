package BRBO;

import static BRBO.MiniGames.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emulator.Emulator;
import org.junit.Test;

/**
 * Jump (27): press the digit of the jumper asked for.
 * From the menu: the instructions page, the countdown, a right answer (the others vanish, the answer stays) and
 * a wrong one, the pause, and the results when the clock runs out.
 */
public class JumpTest {
    @Test
    public void plays() {
        Emulator e = open(3, 27);
        waitPhase(e, 4, 10000);
        // Jumper i carries the digit key vars[102 + i] + 1; answerJumper is the one asked for.
        int answer = e.getInt(SCREENS, "answerJumper");
        e.key('1' + var(e, 102 + answer));
        answered(e, 5, 1, 0);
        // The others vanish one by one as vanishIndex counts on; the one asked for keeps its base height.
        final int asked = answer;
        assertTrue(e.waitFor(2000, () -> e.getInt(SCREENS, "vanishIndex") >= 9 + asked));
        assertEquals(5, phase(e));
        assertEquals(132 << 16, var(e, 57 + answer));
        waitPhase(e, 4, 10000);
        answer = e.getInt(SCREENS, "answerJumper");
        e.key('1' + var(e, 102 + (answer + 1) % var(e, 2)));
        answered(e, 6, 1, 1);
        pause(e, 27, 4);
        end(e);
    }
}
