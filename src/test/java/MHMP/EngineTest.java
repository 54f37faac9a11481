package MHMP;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;
import emulator.Launcher;

/** Job: MHMP opens from the carousel, its particles play at Layout's points; buy opens the URL; back returns. */
public class EngineTest {
    @Test
    public void opensPlaysBuysAndReturns() {
        final Emulator e = Launcher.toCarousel(false);
        Launcher.launch(e, 3);
        assertEquals("MHMP.Engine", e.current());
        // The burst's last square (30x30, 0xA00000) shows at each of the four coordsX/coordsY points.
        assertTrue(e.waitFor(5000, () -> e.count(0xA00000) == 4 * 30 * 30));
        int[] x = { 46, 81, 150, 180 }, y = { 228, 209, 208, 222 };
        for (int i = 0; i < 4; i++) {
            final int px = x[i], py = y[i];
            assertTrue(e.waitFor(2000, () -> (e.screen().getRGB(px, py) & 0xFFFFFF) == 0xA00000));
        }
        e.key(Emulator.SOFT_LEFT);
        assertTrue(e.waitFor(5000, () -> e.requests.contains("http://127.0.0.1:8080/buy/demo/MHMP")));
        e.key(Emulator.SOFT_RIGHT);
        assertTrue(e.waitFor(20000, () -> e.getInt("jukebox.GameScreen", "screenId") == 7));
        assertEquals("jukebox.GameScreen", e.current());
        assertEquals(null, e.get("MHMP.Controller", "engine"));
    }
}
