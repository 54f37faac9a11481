package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

import emulator.Emulator;
import emulator.Launcher;

/** Job 3: left/right move through a category's items, with the item's name shown; up/down switch category. */
public class CarouselTest {
    static final String GS = "jukebox.GameScreen";

    @Test
    public void leftRightMoveUpDownSwitch() {
        Emulator e = Launcher.toCarousel(false);
        int[] name0 = nameBand(e);
        move(e, Emulator.RIGHT, 0, 1);
        assertFalse(Arrays.equals(name0, nameBand(e)));          // another name under the cards
        move(e, Emulator.RIGHT, 0, 2);
        move(e, Emulator.LEFT, 0, 1);
        move(e, Emulator.LEFT, 0, 0);
        move(e, Emulator.LEFT, 0, 3);                              // wraps over the four games
        e.key(Emulator.DOWN);
        assertTrue(e.waitFor(5000, () -> e.getInt(GS, "category") == 1 && Launcher.screen(e) == 7));
        move(e, Emulator.RIGHT, 1, 1);
        e.key(Emulator.UP);
        assertTrue(e.waitFor(5000, () -> e.getInt(GS, "category") == 0 && Launcher.screen(e) == 7));
        assertEquals(3, ((int[]) e.get(GS, "itemIndices"))[0]);
    }

    static void move(Emulator e, int key, int category, int item) {
        e.key(key);
        assertTrue(e.waitFor(5000, () -> ((int[]) e.get(GS, "itemIndices"))[category] == item && Launcher.screen(e) == 7));
    }

    /** The pixels of the item name's band (y 284-296, above the footer icons' gap). */
    static int[] nameBand(Emulator e) {
        Emulator.pause(300);
        BufferedImage s = e.screen();
        return s.getRGB(40, 284, 160, 13, null, 0, 160);
    }
}
