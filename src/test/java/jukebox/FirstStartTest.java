/*
 * Starts the MIDlet fresh and walks the first run one screen at a time, waiting on screenId for
 * logo (1), language (2), loading (3), sound (4), splash (5), intro (6) and carousel (7), and
 * checking drawn colours on three of them.
 */
package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;
import emulator.Launcher;

/** Job 1: logo, language menu (first run), loading, sound question, splash, intro, then the carousel. */
public class FirstStartTest {
    @Test
    public void firstStartWalksToTheCarousel() {
        Emulator e = Emulator.start();
        assertTrue(Launcher.waitScreen(e, 1, 10000));
        assertTrue(e.waitFor(5000, () -> e.count(0xC03030) > 0));          // the logo (res/jukebox.py)
        assertTrue(Launcher.waitScreen(e, 2, 10000));
        e.key(Emulator.FIRE);
        assertTrue(Launcher.waitScreen(e, 3, 5000));
        // Loading gets a longer wait than the other screens before the sound question shows.
        assertTrue(Launcher.waitScreen(e, 4, 20000));
        // Right soft answers sound off, as Launcher.toCarousel(false) does.
        e.key(Emulator.SOFT_RIGHT);
        assertTrue(Launcher.waitScreen(e, 5, 5000));
        assertTrue(e.waitFor(5000, () -> e.count(0x1E2A78) > 200 * 200)); // the splash
        e.key('5');
        assertTrue(Launcher.waitScreen(e, 6, 5000));
        e.key('1');
        assertTrue(Launcher.waitScreen(e, 7, 5000));
        assertTrue(e.waitFor(5000, () -> e.count(0x202030) > 0));          // the carousel's footer
        assertEquals("jukebox.GameScreen", e.current());
    }
}
