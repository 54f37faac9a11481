package BRBO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emulator.Emulator;
import org.junit.Test;

/** Job 3: after a game the results show grade, comment and level; the fifth play in a category unlocks its game 1. */
public class ResultsTest {
    @Test
    public void resultsUnlockAndBack() {
        Emulator e = Brbo.toMenu();
        Brbo.startGame(e, 3, 27);
        // Four plays in category 3 already; this one is the fifth.
        Brbo.save(e)[736] = 4;
        Brbo.endGame(e);
        assertEquals(5, Brbo.save(e)[736]);
        assertTrue(((Boolean) e.get(Brbo.ITEMS, "unlocked")).booleanValue());
        int comment = e.getInt(Brbo.ITEMS, "comment");
        assertTrue(comment >= 124 && comment <= 141);
        // Game 1 of category 3 (index 13) is now unlocked in save int 691.
        byte[] s = Brbo.save(e);
        int flags = (s[691] & 0xff) | (s[692] & 0xff) << 8;
        assertTrue((flags & 1 << 13) != 0);
        Emulator.pause(1000);
        e.key(Emulator.FIRE);
        Brbo.waitHead(e, 14, 3000);
        Emulator.pause(500);
        e.key(Emulator.FIRE);
        Brbo.waitHead(e, 12, 3000);
    }
}
