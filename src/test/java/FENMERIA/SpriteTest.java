package FENMERIA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;
import emulator.Launcher;

/** Job: FENMERIA opens from the carousel, its animation plays and its text shows; a key returns to the launcher. */
public class SpriteTest {
    @Test
    public void opensPlaysAndReturns() {
        final Emulator e = Launcher.toCarousel(false);
        Launcher.launch(e, 2);
        assertEquals("FENMERIA.Sprite", e.current());
        // The sequence's squares take turns (64x64 each) and the font's white text shows.
        assertTrue(e.waitFor(5000, () -> e.count(0xFF0000) == 64 * 64));
        assertTrue(e.waitFor(5000, () -> e.count(0x0000FF) == 64 * 64));
        assertTrue(e.count(0xFFFFFF) > 200);
        e.key('5');
        assertTrue(e.waitFor(20000, () -> e.getInt("jukebox.GameScreen", "screenId") == 7));
        assertEquals("jukebox.GameScreen", e.current());
        assertEquals(null, e.get("FENMERIA.GameHost", "game"));
    }
}
