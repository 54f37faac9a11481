package MMN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;
import emulator.Launcher;

/** Job: MMN boots through loading (packed LZMA files, strings, sounds) to the title's blinking prompt. */
public class BootTest {
    @Test
    public void loadsToTitle() {
        Emulator e = Launcher.toCarousel(true);
        e.set("jukebox.GameScreen", "langIndex", 3);                       // the launcher in Spanish
        Launcher.launch(e, 4);
        assertTrue(e.waitFor(20000, () -> Mmn.screen(e) == 9));
        assertEquals(4, e.getInt(Mmn.PC, "textLanguage"));                  // MMN's order: 3 Italian, 4 Spanish
        assertEquals(50, e.getInt("MMN.SoundManager", "stringCount"));     // menu table of that language
        assertNotNull(e.get("MMN.SoundManager", "soundIds"));              // sound arrays ready (stop() at stage 5)
        assertEquals(Boolean.TRUE, e.get("MMN.SoundManager", "soundEnabled"));
        assertTrue(e.waitFor(3000, () -> e.count(0x4060A0) > 240 * 250));  // title background
        assertTrue(e.waitFor(3000, () -> e.count(0xFFFFFF) > 50));         // "Press 5" blinks in
    }
}
