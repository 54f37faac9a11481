/*
 * Works through MMN's options screen (23) with sound on. Fire on row 0 turns sound off and stops
 * the music (slot -1), and a second fire brings the title music back in slot 0. Right on row 3
 * switches the language, which also updates the launcher's langIndex. Down to row 4 and fire
 * return to the main menu (10).
 */
package MMN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;

/** Job: options toggle the sound and switch the language (strings reloaded, launcher record saved); locks shown. */
public class OptionsTest {
    @Test
    public void soundLanguageAndLocks() {
        Emulator e = Mmn.toTitle(true);
        Mmn.menu(e, 2, 23);
        // Two lock icons of 8x10 pixels each give exactly 160 pixels of this colour.
        assertTrue(e.waitFor(2000, () -> e.count(0x806040) == 2 * 8 * 10));   // lock icons on rows 1 and 2
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(2000, () -> Boolean.FALSE.equals(e.get("MMN.SoundManager", "soundEnabled"))));
        assertTrue(e.waitFor(2000, () -> e.getInt("MMN.SoundManager", "currentSlot") == -1));  // music stopped
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(2000, () -> Boolean.TRUE.equals(e.get("MMN.SoundManager", "soundEnabled"))));
        assertTrue(e.waitFor(2000, () -> e.getInt("MMN.SoundManager", "currentSlot") == 0));   // title music again
        for (int i = 1; i <= 3; i++) {
            final int row = i;
            e.key(Emulator.DOWN);
            assertTrue(e.waitFor(2000, () -> ((int[]) e.get(Mmn.PC, "menuParams"))[0] == row));
        }
        e.key(Emulator.RIGHT);
        assertTrue(e.waitFor(2000, () -> e.getInt(Mmn.PC, "textLanguage") == 1));
        assertTrue(e.waitFor(2000, () -> e.getInt("jukebox.GameScreen", "langIndex") == 1));  // saved with saveRecord
        // The string table is reloaded for the new language and still holds 50 entries.
        assertEquals(50, e.getInt("MMN.SoundManager", "stringCount"));
        e.key(Emulator.DOWN);
        assertTrue(e.waitFor(2000, () -> ((int[]) e.get(Mmn.PC, "menuParams"))[0] == 4));
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> Mmn.screen(e) == 10));
    }
}
