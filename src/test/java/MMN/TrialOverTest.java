package MMN;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;

/**
 * Job: in play the trial timer runs down (after the tutorial); at zero the trial-over screen (/ve) shows, its
 * left soft key opens the buy link and its right one reloads to the title. The tutorial's end and most of the
 * 120 seconds are skipped by setting tutorialPhase and trialTimeLeft.
 */
public class TrialOverTest {
    @Test
    public void timerRunsOutToTrialOver() {
        Emulator e = Mmn.toTitle(false);
        Mmn.menu(e, 1, 5);
        e.key(Emulator.SOFT_LEFT);
        assertTrue(e.waitFor(20000, () -> Mmn.screen(e) == 21));           // character creator
        e.key(Emulator.SOFT_LEFT);
        assertTrue(e.waitFor(3000, () -> e.get("MMN.Actor", "pendingPrompt") != null));
        e.key(Emulator.LEFT);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(10000, () -> Mmn.screen(e) == 12 && e.getInt(Mmn.PC, "gameMode") == 67));
        e.key(Emulator.FIRE);
        Emulator.pause(500);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(20000, () -> e.getInt(Mmn.PC, "gameMode") == 17 || e.getInt(Mmn.PC, "gameMode") == 0));
        e.set(Mmn.PC, "tutorialPhase", 2);
        e.set(Mmn.PC, "trialTimeLeft", 3000);
        assertTrue(e.waitFor(3000, () -> e.getInt(Mmn.PC, "trialTimeLeft") < 2900));
        assertTrue(e.waitFor(10000, () -> Mmn.screen(e) == 6));
        assertTrue(e.waitFor(2000, () -> e.count(0xF0E0E0) > 240 * 200));
        e.key(Emulator.SOFT_LEFT);
        assertTrue(e.waitFor(5000, () -> e.requests.contains("http://127.0.0.1:8080/buy/demo/MMN")));
        e.key(Emulator.SOFT_RIGHT);
        assertTrue(e.waitFor(20000, () -> Mmn.screen(e) == 9));
    }
}
