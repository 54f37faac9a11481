package MMN;

import static org.junit.Assert.assertTrue;

import emulator.Emulator;
import emulator.Launcher;

/** Test helper: starts the MIDlet, launches MMN from the carousel and waits for its title (screen 9). */
class Mmn {
    static final String PC = "MMN.PlayerCanvas";

    static Emulator toTitle(boolean sound) {
        Emulator e = Launcher.toCarousel(sound);
        Launcher.launch(e, 4);
        assertTrue(e.waitFor(20000, () -> screen(e) == 9));
        return e;
    }

    static int screen(Emulator e) {
        return e.getInt(PC, "screenId");
    }

    /** From the title: to the main menu, then down to the entry and fire; waits for the screen. */
    static void menu(Emulator e, int entry, int screen) {
        if (screen(e) == 9) {
            e.key(Emulator.FIRE);
            assertTrue(e.waitFor(5000, () -> screen(e) == 10 && ((int[]) e.get(PC, "menuParams"))[1] == 6));
        }
        for (int i = 1; i <= entry; i++) {
            final int row = i;
            e.key(Emulator.DOWN);
            assertTrue(e.waitFor(3000, () -> ((int[]) e.get(PC, "menuParams"))[0] == row));
        }
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(5000, () -> screen(e) == screen));
    }
}
