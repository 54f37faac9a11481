package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;
import emulator.Launcher;

/**
 * Job 7: fire on a category-0 card hands control to its game (purchaseUrl from Voda-URL-DEMO-code); the game's
 * destroyApp(true) brings the launcher back through loading to the carousel, on the same item. FENMERIA and MHMP
 * are left through their own keys; BRBO and MMN are only handed over here (they leave through their own menus).
 */
public class LaunchTest {
    static final String GS = "jukebox.GameScreen";
    static final String URL = "http://127.0.0.1:8080/buy/demo/";

    @Test
    public void brboIsLaunched() {
        Emulator e = Launcher.toCarousel(false);
        handOver(e, 1, "BRBO.Game", "MBRC");
    }

    @Test
    public void fenmeriaAndMhmpReturnMmnIsLaunched() {
        Emulator e = Launcher.toCarousel(false);
        next(e, 1);
        handOver(e, 2, "FENMERIA.Sprite", "PSOL");
        e.key('5');                                               // FENMERIA: any key leaves
        back(e, 1);
        next(e, 2);
        handOver(e, 3, "MHMP.Engine", "MHMP");
        e.key(Emulator.SOFT_RIGHT);                               // MHMP: right soft leaves
        back(e, 2);
        next(e, 3);
        handOver(e, 4, "MMN.PlayerCanvas", "MMN");
    }

    static void next(Emulator e, int item) {
        Emulator.pause(500);
        e.key(Emulator.RIGHT);
        assertTrue(e.waitFor(5000, () -> ((int[]) e.get(GS, "itemIndices"))[0] == item && Launcher.screen(e) == 7));
    }

    static void handOver(Emulator e, int game, String canvas, String code) {
        Emulator.pause(500);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(20000, () -> canvas.equals(e.current())));
        assertEquals(game, e.getInt(GS, "selectedGame"));
        assertEquals(2, e.getInt(GS, "launched"));
        assertEquals(URL + code, e.get(GS, "purchaseUrl"));
    }

    static void back(Emulator e, int item) {
        assertTrue(e.waitFor(20000, () -> Launcher.screen(e) == 3 || Launcher.screen(e) == 7));
        assertTrue(Launcher.waitScreen(e, 7, 20000));
        assertEquals("jukebox.GameScreen", e.current());
        assertEquals(0, e.getInt(GS, "launched"));
        assertEquals(item, ((int[]) e.get(GS, "itemIndices"))[0]);
    }
}
