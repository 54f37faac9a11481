package MMN;

import static org.junit.Assert.assertTrue;

import emulator.Emulator;

/** Test helper for the game itself: a new game from the trial start screen, the creator, the tutorial. */
class World {
    static final String MV = "MMN.MapView";

    static int mode(Emulator e) {
        return e.getInt(Mmn.PC, "gameMode");
    }

    static int location(Emulator e) {
        return e.getInt(Mmn.PC, "currentLocation");
    }

    /** The player's position (fixed point, a cell is 4096). */
    static int[] position(Emulator e) {
        return (int[]) field(e, 0, "position");
    }

    /** actors[n].stats */
    static int[] stats(Emulator e, int n) {
        return (int[]) field(e, n, "stats");
    }

    static Object field(Emulator e, int actor, String name) {
        Object[] actors = (Object[]) e.get(Mmn.PC, "actors");
        try {
            java.lang.reflect.Field f = actors[actor].getClass().getDeclaredField(name);
            f.setAccessible(true);
            Object v = f.get(actors[actor]);
            return v instanceof int[] ? ((int[]) v).clone() : v;
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
    }

    /** Title, "Play trial", start: the new-game setup (screen 11) runs into the creator (screen 21). */
    static Emulator toCreator() {
        Emulator e = Mmn.toTitle(false);
        Mmn.menu(e, 1, 5);
        e.key(Emulator.SOFT_LEFT);
        assertTrue(e.waitFor(10000, () -> Mmn.screen(e) == 21 && Boolean.TRUE.equals(e.get(Mmn.PC, "creatorReady"))));
        // Its first frames build the look; keys are read once they are drawn.
        Emulator.pause(800);
        return e;
    }

    /** From the creator: finish (yes), the questionnaire (first choice), the tutorial room. */
    static void toTutorial(Emulator e) {
        e.key(Emulator.SOFT_LEFT);
        e.key(Emulator.LEFT);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(5000, () -> Mmn.screen(e) == 12 && mode(e) == 67));
        e.key(Emulator.FIRE);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(10000, () -> location(e) == 36 && mode(e) == 17));
    }

    /** Through the tutorial's messages to the flat (location 1), where the hint question shows (mode 76). */
    static void toFlat(Emulator e) {
        for (int i = 0; i < 12 && !(location(e) == 1 && (mode(e) == 0 || mode(e) == 76)); i++) {
            if (mode(e) == 17) {
                e.key(Emulator.FIRE);
                e.waitFor(3000, () -> mode(e) != 17);
            } else {
                e.waitFor(3000, () -> location(e) == 1 && (mode(e) == 0 || mode(e) == 76) || mode(e) == 17);
            }
        }
        assertTrue(e.waitFor(5000, () -> location(e) == 1 && mode(e) == 76));
    }

    /** The hint question after the tutorial (mode 76): no. Then walking (mode 0). */
    static void noHints(Emulator e) {
        assertTrue(e.waitFor(5000, () -> mode(e) == 76 && e.getInt(Mmn.PC, "frameCounter") > 3));
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> mode(e) == 0));
    }
}
