package MMN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;

/** Job: fire at an object opens its items; using one applies its effects and takes time on the clock. */
public class ItemTest {
    @Test
    public void restOnSofa() {
        Emulator e = World.toCreator();
        World.toTutorial(e);
        World.toFlat(e);
        World.noHints(e);
        // The sofa is object 3 of the flat, two cells up the y axis ('3' walks up-right).
        for (int i = 0; i < 12 && e.getInt(World.MV, "selectedItem") != 3; i++) {
            e.key('3');
        }
        assertEquals(3, e.getInt(World.MV, "selectedItem"));
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(2000, () -> World.mode(e) == 3 && e.getInt(Mmn.PC, "frameCounter") > 3));
        assertEquals(1, e.getInt(Mmn.PC, "optionCount"));
        long time = ((Long) e.get(World.MV, "gameTime")).longValue();
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(5000, () -> World.mode(e) == 7));
        assertEquals(1, World.stats(e, 0)[36]);
        assertTrue(((Long) e.get(World.MV, "gameTime")).longValue() >= time + 30 * 1000L);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 0));
        // Resting again so soon is refused with a message.
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(2000, () -> World.mode(e) == 3 && e.getInt(Mmn.PC, "frameCounter") > 3));
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(5000, () -> World.mode(e) == 17));
        assertEquals(1, World.stats(e, 0)[36]);
    }
}
