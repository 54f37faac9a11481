package MMN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;

/**
 * Job: at the door the city map opens; a location in another area is reached, the travel time added, and it
 * fades in; a door with a place opens the location menu, which travels there.
 */
public class TravelTest {
    @Test
    public void doorMapLocation() {
        Emulator e = World.toCreator();
        World.toTutorial(e);
        World.toFlat(e);
        World.noHints(e);
        for (int i = 0; i < 10 && e.getInt(World.MV, "selectedEvent") < 0; i++) {
            e.key('9');
        }
        assertEquals(0, e.getInt(World.MV, "selectedEvent"));
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(5000, () -> Mmn.screen(e) == 19 && World.mode(e) == 30));
        e.key(Emulator.RIGHT);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(2000, () -> World.mode(e) == 31));
        long time = ((Long) e.get(World.MV, "gameTime")).longValue();
        e.key(Emulator.FIRE);
        // The place fades in from the left (mode 19): half way through, its left part shows.
        assertTrue(e.waitFor(10000, () -> World.mode(e) == 19 && e.getInt(Mmn.PC, "stateTimer") >= 250
                && (e.screen().getRGB(30, 200) & 0xFFFFFF) != 0));
        assertTrue(e.waitFor(10000, () -> Mmn.screen(e) == 12 && World.mode(e) == 0 && World.location(e) == 2));
        assertTrue(((Long) e.get(World.MV, "gameTime")).longValue() >= time + 15000L);
        // The beach's second door (its last object) offers the flat in the location menu (modes 22, 21).
        final int door = ((short[][]) e.get(World.MV, "objects")).length - 1;
        for (int i = 0; i < 12 && e.getInt(World.MV, "selectedEvent") != door; i++) {
            e.key('7');
        }
        assertEquals(door, e.getInt(World.MV, "selectedEvent"));
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 22 && ((int[]) e.get(Mmn.PC, "menuValues"))[0] == 142));
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(10000, () -> World.mode(e) == 0 && World.location(e) == 1));
    }
}
