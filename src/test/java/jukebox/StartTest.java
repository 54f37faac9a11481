package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emulator.Emulator;
import org.junit.Test;

public class StartTest {
    /** The MIDlet starts in the emulator and the launcher paints its first screen, the publisher logo. */
    @Test
    public void launcherPaintsTheLogo() {
        Emulator e = Emulator.start();
        assertTrue(e.waitFor(10000, () -> e.getInt("jukebox.GameScreen", "screenId") == 1 && e.screen() != null
                && e.count(0) < 240 * 320));
        assertEquals("jukebox.GameScreen", e.current());
        assertEquals(240, e.screen().getWidth());
        assertEquals(320, e.screen().getHeight());
    }
}
