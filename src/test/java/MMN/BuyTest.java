package MMN;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;

/** Job: main-menu entry 0 opens the buy link Voda-URL-DEMO-MMN through the launcher. */
public class BuyTest {
    @Test
    public void menuEntryOpensBuyLink() {
        Emulator e = Mmn.toTitle(false);
        Mmn.menu(e, 0, 10);
        assertTrue(e.waitFor(5000, () -> e.requests.contains("http://127.0.0.1:8080/buy/demo/MMN")));
    }
}
