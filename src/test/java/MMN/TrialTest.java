package MMN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;

/** Job: "Play trial" shows the trial start screen (/vs); its left soft key starts the 120-second trial. */
public class TrialTest {
    @Test
    public void startScreenStartsTrial() {
        Emulator e = Mmn.toTitle(false);
        Mmn.menu(e, 1, 5);
        assertTrue(e.waitFor(2000, () -> e.count(0xE0E8F0) > 240 * 200));
        e.set(Mmn.PC, "trialTimeLeft", 5);
        e.key(Emulator.SOFT_LEFT);
        assertTrue(e.waitFor(3000, () -> Mmn.screen(e) != 5));
        assertEquals(120000, e.getInt(Mmn.PC, "trialTimeLeft"));
    }
}
