/*
 * Writes a name and a played level into BRBO's save. It then starts a second emulator on the first
 * one's record store and walks launcher screens 4, 5, 6 and 7 back into BRBO. That loaded save
 * must hold the same name letter and level.
 */
package BRBO;

import static org.junit.Assert.assertEquals;

import emulator.Emulator;
import emulator.Launcher;
import org.junit.Test;

/** Job 7: the save buffer is kept in BRBO's record store: a level reached and the name survive a restart. */
public class SaveTest {
    @Test
    public void survivesRestart() {
        Emulator e = Brbo.toMenu();
        Brbo.choose(e, 3, 43, 3000);
        Brbo.choose(e, 0, 44, 3000);
        // Three taps on 5 give l, checked after the restart as 'l' - 32 in save byte 7.
        e.keys('5', '5', '5');
        Emulator.pause(2000);
        e.key(Emulator.FIRE);
        Brbo.waitHead(e, 43, 3000);
        e.key(Emulator.SOFT_RIGHT);
        Brbo.waitHead(e, 6, 3000);
        Brbo.startGame(e, 2, 26);
        Brbo.endGame(e);
        int level = Brbo.save(e)[633];
        Emulator again = Emulator.start(e.records());
        step(again, 4, Emulator.SOFT_RIGHT);
        step(again, 5, Emulator.FIRE);
        step(again, 6, Emulator.FIRE);
        Launcher.waitScreen(again, 7, 10000);
        Launcher.launch(again, 1);
        Brbo.waitHead(again, 6, 60000);
        byte[] s = Brbo.save(again);
        assertEquals('l' - 32, s[7]);
        assertEquals(level, s[633]);
        assertEquals(1, s[735]);
    }

    /**
     * Waits for the launcher screen, then 1 s more, then presses the key that moves on, so each
     * key reaches a screen already shown.
     */
    static void step(Emulator e, int screen, int key) {
        Launcher.waitScreen(e, screen, 20000);
        Emulator.pause(1000);
        e.key(key);
    }
}
