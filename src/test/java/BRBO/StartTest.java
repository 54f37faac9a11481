package BRBO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import emulator.Emulator;
import emulator.Launcher;
import org.junit.Test;

/** Job 1: the loader thread loads the first screens (progress state 0), the logo (3), then the main menu (6). */
public class StartTest {
    @Test
    public void loadsThenMainMenu() {
        Emulator e = Launcher.toCarousel(true);
        Launcher.launch(e, 1);
        assertEquals("BRBO.Game", e.current());
        Brbo.waitHead(e, 0, 10000);
        Brbo.waitHead(e, 3, 60000);
        assertFalse(((Boolean) e.get(Brbo.GAME, "loading")).booleanValue());
        assertEquals(16, ((Object[]) e.get(Brbo.GAME, "bankSprites")).length);
        Brbo.waitHead(e, 6, 60000);
        assertTrue(e.waitFor(1000, () -> ((Boolean) e.get(Brbo.GAME, "musicStarted")).booleanValue()));
        Emulator.pause(500);
        // The menu buttons (bank 15 palettes 6 and 0, Game's theme colours).
        assertTrue(e.count(0x6B8FD6) > 1000);
        assertEquals(1, e.getInt(Brbo.GAME, "runFlags") & 1);
    }
}
