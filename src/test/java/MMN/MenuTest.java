package MMN;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import emulator.Emulator;

/** Job: fire on the title opens the main menu with its six entries (the full-game entry is absent). */
public class MenuTest {
    @Test
    public void titleOpensMenu() {
        Emulator e = Mmn.toTitle(false);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(5000, () -> Mmn.screen(e) == 10 && ((int[]) e.get(Mmn.PC, "menuParams"))[1] == 6));
        int[] entries = Arrays.copyOf((int[]) e.get(Mmn.PC, "menuValues"), 6);
        assertArrayEquals(new int[] {4, 5, 9, 10, 11, 12}, entries);
        assertTrue(e.waitFor(2000, () -> e.count(0xFFB796) > 5000));    // the menu box
        e.key(Emulator.DOWN);
        assertTrue(e.waitFor(2000, () -> ((int[]) e.get(Mmn.PC, "menuParams"))[0] == 1));
    }
}
