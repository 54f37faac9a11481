package MMN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;

/** Job: the character creator takes a gender and a name typed on the keypad (2 ABC .. 9 WXYZ); "finish?" yes leads through the questionnaire. */
public class CreatorTest {
    @Test
    public void genderNameFinish() {
        Emulator e = World.toCreator();
        // The player starts as stats[0] 1; right on row 0 switches it.
        for (int i = 0; i < 3 && World.stats(e, 0)[0] == 1; i++) {
            e.key(Emulator.RIGHT);
            e.waitFor(1000, () -> World.stats(e, 0)[0] == 0);
        }
        assertEquals(0, World.stats(e, 0)[0]);
        for (int i = 0; i < 3 && World.stats(e, 0)[0] == 0; i++) {
            e.key(Emulator.RIGHT);
            e.waitFor(1000, () -> World.stats(e, 0)[0] == 1);
        }
        assertEquals(1, World.stats(e, 0)[0]);
        e.key(Emulator.DOWN);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(2000, () -> e.getInt(Mmn.PC, "loadStage") == 63));
        e.keys('2', '6', '8', '8');
        e.key(Emulator.SOFT_LEFT);
        assertTrue(e.waitFor(2000, () -> "AMU".equals(e.get(Mmn.PC, "playerName"))));
        assertEquals(1, World.stats(e, 0)[0]);
        World.toTutorial(e);
        assertEquals(0, ((byte[]) e.get(World.MV, "progress"))[29]);
    }
}
