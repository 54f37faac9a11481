package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import emulator.Emulator;
import emulator.Launcher;

/** Job 5: the options overlay (left soft on 7-10, or hiding there): resume, language, sound, about roll, exit row. */
public class OptionsTest {
    static final String GS = "jukebox.GameScreen";

    @Test
    public void overlayRows() {
        Emulator e = Launcher.toCarousel(true);
        assertNotNull(e.get(GS, "currentPlayer"));
        e.key(Emulator.SOFT_LEFT);
        assertTrue(Launcher.waitScreen(e, 11, 5000));
        assertNull(e.get(GS, "currentPlayer"));                   // music stops under the overlay
        e.key(Emulator.FIRE);                                      // row 0: resume, music again
        assertTrue(Launcher.waitScreen(e, 7, 5000));
        assertTrue(e.waitFor(2000, () -> e.get(GS, "currentPlayer") != null));
        e.key(Emulator.SOFT_LEFT);
        assertTrue(Launcher.waitScreen(e, 11, 5000));
        e.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);       // row 2: sound off
        assertTrue(e.waitFor(2000, () -> !(Boolean) e.get(GS, "soundEnabled")));
        e.key(Emulator.SOFT_RIGHT);                                // resume, silent
        assertTrue(Launcher.waitScreen(e, 7, 5000));
        Emulator.pause(500);
        assertNull(e.get(GS, "currentPlayer"));
        e.key(Emulator.SOFT_LEFT);
        assertTrue(Launcher.waitScreen(e, 11, 5000));
        e.keys(Emulator.DOWN, Emulator.DOWN, Emulator.FIRE);       // sound on again
        assertTrue(e.waitFor(2000, () -> (Boolean) e.get(GS, "soundEnabled")));
        e.keys(Emulator.DOWN, Emulator.FIRE);                      // row 3: about roll
        assertTrue(Launcher.waitScreen(e, 13, 5000));
        assertEquals("1.0.0", e.get(GS, "versionText"));
        assertTrue(e.waitFor(5000, () -> e.count(0xFFD040) > 100)); // roll lines, palette 1
        // Past the seven rows of its ring (about 7 s) the roll runs on and does not leave by itself.
        assertFalse(e.waitFor(20000, () -> Launcher.screen(e) != 13));
        assertTrue(e.count(0xFFD040) > 100);
        e.key(Emulator.SOFT_RIGHT);
        assertTrue(Launcher.waitScreen(e, 11, 5000));
        e.keys(Emulator.DOWN, Emulator.FIRE);                      // row 1: language menu
        assertTrue(Launcher.waitScreen(e, 2, 5000));
        e.key(Emulator.SOFT_RIGHT);
        assertTrue(Launcher.waitScreen(e, 11, 5000));
        e.key(Emulator.SOFT_RIGHT);
        assertTrue(Launcher.waitScreen(e, 7, 5000));
        // Hiding the canvas on the carousel brings the overlay when it shows again.
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        Displayable launcher = display.getCurrent();
        display.setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        Emulator.pause(500);
        display.setCurrent(launcher);
        assertTrue(Launcher.waitScreen(e, 11, 5000));
        assertEquals(7, e.getInt(GS, "savedScreen"));
    }
}
