package BRBO;

import static org.junit.Assert.assertEquals;

import emulator.Emulator;
import emulator.Launcher;
import org.junit.Test;

/** Job 9: the main menu's quit ends BRBO's loop and the launcher comes back; BRBO starts again from it. */
public class QuitTest {
    @Test
    public void backToLauncherAndAgain() {
        Emulator e = Brbo.toMenu();
        Brbo.choose(e, 5, 6, 3000);
        Launcher.waitScreen(e, 7, 20000);
        e.waitFor(5000, () -> "jukebox.GameScreen".equals(e.current()));
        assertEquals("jukebox.GameScreen", e.current());
        assertEquals(null, e.get("BRBO.ScreenManager", "game"));
        e.key(Emulator.FIRE);
        e.waitFor(20000, () -> "BRBO.Game".equals(e.current()));
        Brbo.waitHead(e, 6, 60000);
    }
}
