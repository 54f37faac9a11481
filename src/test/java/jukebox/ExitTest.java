package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;
import emulator.Launcher;

/** Job 6: the exit confirm: no returns to the overlay; yes saves the settings and ends the MIDlet. */
public class ExitTest {
    @Test
    public void noReturnsYesExits() {
        Emulator e = Launcher.toCarousel(false);
        e.key(Emulator.SOFT_LEFT);
        assertTrue(Launcher.waitScreen(e, 11, 5000));
        e.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertTrue(Launcher.waitScreen(e, 12, 5000));
        e.key(Emulator.SOFT_RIGHT);
        assertTrue(Launcher.waitScreen(e, 11, 5000));
        e.keys(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertTrue(Launcher.waitScreen(e, 12, 5000));
        e.key(Emulator.SOFT_LEFT);
        assertTrue(e.waitFor(10000, () -> !"jukebox.GameScreen".equals(e.current())));
        // The settings were saved: the next start skips the language menu.
        Emulator next = Emulator.start(e.records());
        assertTrue(Launcher.waitScreen(next, 3, 10000));
        assertEquals(1, next.getInt("jukebox.GameScreen", "previousScreenId"));
    }
}
