package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;
import emulator.Launcher;

/** Job 4: fire on a catalog card opens its details; left/right change item; the badge shows; fire opens the buy URL. */
public class CatalogTest {
    static final String GS = "jukebox.GameScreen";
    static final String URL = "http://127.0.0.1:8080/buy/cat/";

    @Test
    public void detailsAndBuy() {
        Emulator e = Launcher.toCarousel(false);
        e.key(Emulator.DOWN);
        assertTrue(e.waitFor(5000, () -> e.getInt(GS, "category") == 1 && Launcher.screen(e) == 7));
        e.key(Emulator.FIRE);
        assertTrue(Launcher.waitScreen(e, 10, 5000));
        assertTrue(e.waitFor(2000, () -> (URL + "MNBO").equals(e.get(GS, "purchaseUrl"))));
        assertTrue(e.waitFor(3000, () -> e.count(0x1A9EEB) > 80 * 30));   // the blinking buy badge
        e.key(Emulator.LEFT);
        assertTrue(e.waitFor(2000, () -> ((int[]) e.get(GS, "itemIndices"))[1] == 1
                && (URL + "MD3D").equals(e.get(GS, "purchaseUrl"))));
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(5000, () -> e.requests.contains(URL + "MD3D")));
        assertEquals(10, Launcher.screen(e));
    }
}
