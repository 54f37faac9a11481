package MMN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;
import emulator.Launcher;

/** Job: main-menu Exit asks, and yes returns to the launcher; MMN starts again; the trial screen's right key quits too. */
public class QuitTest {
    @Test
    public void exitReturnsToLauncher() {
        Emulator e = Mmn.toTitle(false);
        Mmn.menu(e, 5, 10);
        assertTrue(e.waitFor(2000, () -> e.get("MMN.Actor", "pendingPrompt") != null));
        e.key(Emulator.LEFT);
        assertTrue(e.waitFor(2000, () -> e.getInt(Mmn.PC, "loadStage") == 1));
        e.key(Emulator.FIRE);
        assertTrue(Launcher.waitScreen(e, 7, 20000));
        assertEquals("jukebox.GameScreen", e.current());
        // The carousel still stands on MMN: fire starts it again.
        assertEquals(3, ((int[]) e.get("jukebox.GameScreen", "itemIndices"))[0]);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(20000, () -> "MMN.PlayerCanvas".equals(e.current()) && Mmn.screen(e) == 9));
        Mmn.menu(e, 1, 5);
        e.key(Emulator.SOFT_RIGHT);
        assertTrue(Launcher.waitScreen(e, 7, 20000));
        assertNotNull(e.current());
    }
}
