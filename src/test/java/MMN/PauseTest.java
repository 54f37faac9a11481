/*
 * Opens MMN's pause menu (mode 32, seven rows) from the flat with the left soft key. Row 3 opens
 * options (73), whose row 3 leads back to the pause menu. Row 6 resumes play in mode 0. Row 4
 * exits to the title (screen 9) with World.MV's objects cleared.
 */
package MMN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;

/** Job: the left soft key opens the pause menu: options and back, resume, exit to the title. */
public class PauseTest {
    /**
     * Moves down one row at a time and waits for menuParams[0] to reach each row, so every press
     * is confirmed before the next one. Then it fires on the row reached.
     */
    static void row(Emulator e, int row) {
        for (int i = 0; i < row; i++) {
            final int r = i + 1;
            e.key(Emulator.DOWN);
            assertTrue(e.waitFor(2000, () -> ((int[]) e.get(Mmn.PC, "menuParams"))[0] == r));
        }
        e.key(Emulator.FIRE);
    }

    @Test
    public void optionsResumeTitle() {
        Emulator e = World.toCreator();
        World.toTutorial(e);
        World.toFlat(e);
        World.noHints(e);
        e.key(Emulator.SOFT_LEFT);
        assertTrue(e.waitFor(2000, () -> World.mode(e) == 32 && ((int[]) e.get(Mmn.PC, "menuParams"))[1] == 7));
        assertEquals(889, ((int[]) e.get(Mmn.PC, "menuValues"))[3]);
        row(e, 3);
        assertTrue(e.waitFor(2000, () -> World.mode(e) == 73));
        row(e, 3);
        assertTrue(e.waitFor(2000, () -> World.mode(e) == 32));
        assertTrue(e.waitFor(2000, () -> ((int[]) e.get(Mmn.PC, "menuParams"))[1] == 7));
        row(e, 6);
        assertTrue(e.waitFor(2000, () -> World.mode(e) == 0));
        e.key(Emulator.SOFT_LEFT);
        assertTrue(e.waitFor(2000, () -> World.mode(e) == 32 && ((int[]) e.get(Mmn.PC, "menuParams"))[1] == 7));
        row(e, 4);
        assertTrue(e.waitFor(10000, () -> Mmn.screen(e) == 9));
        assertEquals(null, e.get(World.MV, "objects"));
    }
}
