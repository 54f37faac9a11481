package BRBO;

import static BRBO.MiniGames.*;

import emulator.Emulator;
import org.junit.Test;

/**
 * Pattern (17): pick the option that completes the pattern.
 * From the menu: the instructions page, the countdown, a right and a wrong answer, the pause, and the
 * results when the clock runs out.
 */
public class PatternTest {
    @Test
    public void plays() {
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
}
