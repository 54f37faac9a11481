package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;
import emulator.Launcher;

/** Job 2: the language is chosen on screen 2 (first run, or from the overlay), saved in "GS" and used on the next start. */
public class LanguageTest {
    static final String GS = "jukebox.GameScreen";

    @Test
    public void languageIsChosenSavedAndUsedAgain() {
        Emulator e = Emulator.start();
        assertTrue(Launcher.waitScreen(e, 2, 10000));
        e.key(Emulator.DOWN);
        e.key(Emulator.FIRE);                                   // row 1: French
        assertTrue(Launcher.waitScreen(e, 4, 20000));
        assertEquals(1, e.getInt(GS, "langIndex"));
        assertEquals("Language: FR", text(e, 50));
        e.keys(Emulator.SOFT_RIGHT);
        assertTrue(Launcher.waitScreen(e, 5, 5000));
        e.keys('5');
        assertTrue(Launcher.waitScreen(e, 6, 5000));
        e.keys('5');
        assertTrue(Launcher.waitScreen(e, 7, 5000));
        // From the options overlay: row 1 opens the menu, row 2 (German) goes back to the overlay.
        e.key(Emulator.SOFT_LEFT);
        assertTrue(Launcher.waitScreen(e, 11, 5000));
        e.keys(Emulator.DOWN, Emulator.FIRE);
        assertTrue(Launcher.waitScreen(e, 2, 5000));
        e.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);
        assertTrue(Launcher.waitScreen(e, 11, 5000));
        assertEquals(2, e.getInt(GS, "langIndex"));
        assertEquals("Language: DE", text(e, 50));
        // Next start: the logo goes straight to loading, in German.
        Emulator next = Emulator.start(e.records());
        assertTrue(Launcher.waitScreen(next, 3, 10000));
        assertEquals(1, next.getInt(GS, "previousScreenId"));
        assertEquals(2, next.getInt(GS, "langIndex"));
        assertEquals("Language: DE", text(next, 50));
        assertFalse(next.waitFor(1000, () -> Launcher.screen(next) == 2));
    }

    /** Text n of the language in use, read from the loaded tables as getString does. */
    static String text(Emulator e, int n) {
        int lang = e.getInt(GS, "langIndex");
        byte[] data = ((byte[][]) e.get(GS, "textData"))[lang];
        short[] ends = ((short[][]) e.get(GS, "textOffsets"))[lang];
        int start = n == 0 ? 0 : ends[n - 1] & 0xFFFF;
        return new String(data, start, (ends[n] & 0xFFFF) - start - 1);
    }
}
