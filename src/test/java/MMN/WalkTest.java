package MMN;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;

/** Job: in the flat the player walks with the arrows and 1/3/7/9, the camera follows, the clock runs. */
public class WalkTest {
    @Test
    public void walksAndClockRuns() {
        Emulator e = World.toCreator();
        World.toTutorial(e);
        World.toFlat(e);
        World.noHints(e);
        long time = ((Long) e.get(World.MV, "gameTime")).longValue();
        int[] start = World.position(e);
        e.keys(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT);
        int[] right = World.position(e);
        assertTrue(right[0] > start[0] && right[1] < start[1]);
        e.keys('1', '1', '1', '1', '1', '1');
        int[] upLeft = World.position(e);
        assertTrue(upLeft[0] < right[0] && upLeft[1] == right[1]);
        assertTrue(((Long) e.get(World.MV, "gameTime")).longValue() > time);
        // The top colour of the player (palette slot 0 of its people sheet, colour 2) is on screen.
        Object[] sheets = (Object[]) e.get(Mmn.PC, "actorSheets");
        try {
            java.lang.reflect.Field f = sheets[0].getClass().getDeclaredField("colors");
            f.setAccessible(true);
            int top0 = ((int[][]) f.get(sheets[0]))[0][2];
            int top1 = ((int[][]) f.get(sheets[1]))[0][2];
            assertTrue(e.waitFor(2000, () -> e.count(top0) + e.count(top1) > 50));
        } catch (ReflectiveOperationException ex) {
            throw new AssertionError(ex);
        }
    }
}
