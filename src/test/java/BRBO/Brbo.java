package BRBO;

import static org.junit.Assert.assertTrue;

import emulator.Emulator;
import emulator.Launcher;

/** Walks BRBO's screens for the tests: the launcher to the main menu (state 6), menu entries, a game. */
public class Brbo {
    static final String GAME = "BRBO.Game", ITEMS = "BRBO.Items";

    static int head(Emulator e) {
        return ((int[]) e.get(GAME, "stateQueue"))[e.getInt(GAME, "stateHead")];
    }

    /** Waits for the state at the head of Game's queue, then a little for its entry event (next frame). */
    static void waitHead(Emulator e, int state, long ms) {
        assertTrue("state " + state + " not shown, state " + head(e), e.waitFor(ms, () -> head(e) == state));
        Emulator.pause(300);
    }

    static byte[] save(Emulator e) {
        return (byte[]) e.get(GAME, "saveData");
    }

    /** First run: launcher, BRBO, loading, logo, main menu. */
    static Emulator toMenu() {
        Emulator e = Launcher.toCarousel(false);
        Launcher.launch(e, 1);
        waitHead(e, 6, 60000);
        return e;
    }

    /** Moves the menu selection to entry and confirms; waits for the state it leads to. */
    static void choose(Emulator e, int entry, int state, long ms) {
        for (int i = 0; i < 8 && e.getInt(GAME, "selectIndex") != entry; i++) {
            final int before = e.getInt(GAME, "selectIndex");
            e.key(before < entry ? Emulator.DOWN : Emulator.UP);
            e.waitFor(1000, () -> e.getInt(GAME, "selectIndex") != before);
        }
        e.key(Emulator.FIRE);
        waitHead(e, state, ms);
    }

    /** Main menu -> level mode -> category -> its game state; returns on the game's instructions page. */
    static void startGame(Emulator e, int category, int state) {
        choose(e, 0, 7, 3000);
        choose(e, category, 12, 3000);
        e.key(Emulator.FIRE);
        waitHead(e, state, 30000);
    }

    /** Passes the game's instructions page; returns in the countdown or later (phase 2 and up). */
    static void pastInstructions(Emulator e) {
        Emulator.pause(700);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(5000, () -> e.getInt(GAME, "gamePhase") >= 2));
    }

    /** Runs the game's round clock (60 s in level mode) out: finishGame, then the results (13). */
    static void endGame(Emulator e) {
        e.set(GAME, "elapsedMs", Integer.valueOf(60001));
        waitHead(e, 13, 30000);
    }
}
