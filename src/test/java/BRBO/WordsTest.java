package BRBO;

import static BRBO.MiniGames.*;
import static org.junit.Assert.assertTrue;

import emulator.Emulator;
import org.junit.Test;

/**
 * Words (26): remember the words shown, then pick the one that was shown (from level 50: the new one). The
 * pre-game page is switched off in the options first; then the countdown, a right and a wrong answer, the pause,
 * to the results when the clock runs out.
 */
public class WordsTest {
    @Test
    public void plays() {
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
        int choices = ((String[]) e.get(SCREENS, "choiceWords")).length;
        moveTo(e, (e.getInt(SCREENS, "correctChoice") + 1) % choices, Emulator.DOWN);
        e.key(Emulator.FIRE);
        answered(e, 8, 1, 1);
        pause(e, 26, 9);
        end(e);
    }
}
