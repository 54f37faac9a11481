/*
 * Drives BRBO's options screen (state 60) entry by entry and polls Game's flags or the save buffer
 * for each effect, since the toggles land after the key is handled; a planted save value then
 * shows that reset, confirmed from state 61, clears it while sound stays off.
 */
package BRBO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emulator.Emulator;
import org.junit.Test;

/** Job 6: sound, vibration and the pre-game page switch; reset progress clears the levels. */
public class OptionsTest {
    static boolean flag(Emulator e, String field) {
        return ((Boolean) e.get(Brbo.GAME, field)).booleanValue();
    }

    @Test
    public void switchesAndReset() {
        Emulator e = Brbo.toMenu();
        Brbo.choose(e, 4, 60, 3000);
        assertTrue(flag(e, "soundOn"));
        Brbo.choose(e, 0, 60, 3000);
        assertTrue(e.waitFor(2000, () -> !flag(e, "soundOn")));
        Brbo.choose(e, 1, 60, 3000);
        assertTrue(e.waitFor(2000, () -> flag(e, "vibrationOn")));
        Brbo.choose(e, 2, 60, 3000);
        assertTrue(e.waitFor(2000, () -> Brbo.save(e)[732] == 1));
        // Planted non-zero so that the later zero proves reset wrote this byte.
        Brbo.save(e)[631] = 40;
        Brbo.choose(e, 3, 61, 3000);
        Brbo.choose(e, 0, 60, 3000);
        assertEquals(0, Brbo.save(e)[631]);
        assertEquals(1, Brbo.save(e)[695]);
        assertFalse(flag(e, "soundOn"));
    }
}
