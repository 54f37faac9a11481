package BRBO;

import static BRBO.MiniGames.*;

import emulator.Emulator;
import org.junit.Test;

/**
 * Digits (31): pick the row with exactly the digits that flashed.
 * From the menu: the instructions page, the countdown, a right and a wrong answer, the pause, and the
 * results when the clock runs out.
 */
public class DigitsTest {
    @Test
    public void plays() {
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
