package BRBO;

import static org.junit.Assert.assertEquals;

import emulator.Emulator;
import org.junit.Test;

/** Job 4: statistics read the save through loadStats: plays, locked games, days since the last play. */
public class StatisticsTest {
    @Test
    public void totals() {
        Emulator e = Brbo.toMenu();
        Brbo.choose(e, 2, 11, 3000);
        assertEquals("15", e.get(Brbo.GAME, "remainingText"));
        assertEquals("NEVER", e.get(Brbo.GAME, "daysText"));
        e.key(Emulator.SOFT_RIGHT);
        Brbo.waitHead(e, 6, 3000);
        // After one game: a day was recorded, so "0 DAYS AGO", and 60 s of play time.
        Brbo.startGame(e, 4, 31);
        Brbo.endGame(e);
        Emulator.pause(500);
        e.key(Emulator.FIRE);
        Brbo.waitHead(e, 12, 3000);
        e.key(Emulator.SOFT_RIGHT);
        Brbo.waitHead(e, 7, 3000);
        e.key(Emulator.SOFT_RIGHT);
        Brbo.waitHead(e, 6, 3000);
        Brbo.choose(e, 2, 11, 3000);
        assertEquals("0 DAYS AGO", e.get(Brbo.GAME, "daysText"));
        assertEquals(60, e.getInt(Brbo.GAME, "playTime"));
    }
}
