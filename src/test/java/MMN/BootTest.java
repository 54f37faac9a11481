package MMN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;

/** Job: MMN boots through loading (packed LZMA files, strings, sounds) to the title's blinking prompt. */
public class BootTest {
    @Test
    public void loadsToTitle() {
        Emulator e = Mmn.toTitle(true);
        assertEquals(50, e.getInt("MMN.SoundManager", "stringCount"));     // menu table of the language
        assertEquals(0, e.getInt(Mmn.PC, "chosenOption"));                  // English, as in the launcher
        assertNotNull(e.get("MMN.SoundManager", "soundIds"));              // sound arrays ready (stop() at stage 5)
        assertEquals(Boolean.TRUE, e.get("MMN.SoundManager", "soundEnabled"));
        assertTrue(e.waitFor(3000, () -> e.count(0x4060A0) > 240 * 250));  // title background
        assertTrue(e.waitFor(3000, () -> e.count(0xFFFFFF) > 50));         // "Press 5" blinks in
    }
}
