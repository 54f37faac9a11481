package emulator;

/** Walks the launcher, as a player does, from the MIDlet's first start to the carousel and into a game. */
public class Launcher {
    static final String SCREEN = "jukebox.GameScreen";

    public static int screen(Emulator e) {
        return e.getInt(SCREEN, "screenId");
    }

    /** Waits until the launcher shows the screen; false when it did not within the time. */
    public static boolean waitScreen(Emulator e, int id, long ms) {
        return e.waitFor(ms, () -> screen(e) == id);
    }

    /** First run: logo, language (English), loading, sound (on or off), splash, intro, then the carousel (7). */
    public static Emulator toCarousel(boolean sound) {
        Emulator e = Emulator.start();
        step(e, 2, Emulator.FIRE);
        step(e, 4, sound ? Emulator.SOFT_LEFT : Emulator.SOFT_RIGHT);
        step(e, 5, Emulator.FIRE);
        step(e, 6, Emulator.FIRE);
        if (!waitScreen(e, 7, 10000)) throw new AssertionError("no carousel, screen " + screen(e));
        return e;
    }

    /** Presses the key on screen id until the launcher leaves it: a press between two frames may be missed. */
    static void step(Emulator e, int id, int key) {
        if (!waitScreen(e, id, 20000)) throw new AssertionError("screen " + id + " not shown, screen " + screen(e));
        for (int i = 0; i < 5 && screen(e) == id; i++) {
            e.key(key);
            e.waitFor(2000, () -> screen(e) != id);
        }
    }

    /** From the carousel (category 0, first item): moves right to game 1..4 (BRBO, FENMERIA, MHMP, MMN) and fires. */
    public static void launch(Emulator e, int game) {
        for (int i = 1; i < game; i++) {
            final int item = i;
            e.key(Emulator.RIGHT);
            e.waitFor(5000, () -> ((int[]) e.get(SCREEN, "itemIndices"))[0] == item && screen(e) == 7);
        }
        e.key(Emulator.FIRE);
        if (!e.waitFor(20000, () -> e.getInt("jukebox.GameScreen", "selectedGame") == game
                && !"jukebox.GameScreen".equals(e.current())))
            throw new AssertionError("game " + game + " not shown, current " + e.current());
    }
}
