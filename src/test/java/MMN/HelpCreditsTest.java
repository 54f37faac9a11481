package MMN;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;

/** Job: the two help pages (left soft key turns them) and the scrolling credits; right soft key goes back. */
public class HelpCreditsTest {
    @Test
    public void helpPagesAndCredits() {
        Emulator e = Mmn.toTitle(false);
        Mmn.menu(e, 3, 25);
        assertTrue(e.waitFor(2000, () -> e.count(0xFFFFFF) > 300));
        e.key(Emulator.SOFT_LEFT);
        assertTrue(e.waitFor(2000, () -> e.getInt(Mmn.PC, "loadStage") == 1));
        e.key(Emulator.SOFT_RIGHT);
        assertTrue(e.waitFor(3000, () -> Mmn.screen(e) == 10));
        Mmn.menu(e, 4, 24);
        final int start = e.getInt(Mmn.PC, "loadStage");
        assertTrue(e.waitFor(5000, () -> e.getInt(Mmn.PC, "loadStage") != start && e.count(0xFFFFFF) > 100));
        e.key(Emulator.SOFT_RIGHT);
        assertTrue(e.waitFor(3000, () -> Mmn.screen(e) == 10));
    }
}
