package BRBO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emulator.Emulator;
import org.junit.Test;

/** Job 2: level mode (category, game) and difficulty mode (hard, challenge 1) hand over to the mini-game states. */
public class MenuTest {
    @Test
    public void levelAndDifficultyMode() {
        Emulator e = Brbo.toMenu();
        // Back from a game menu, the main menu opens on its first entry.
        Brbo.choose(e, 0, 7, 3000);
        Brbo.choose(e, 4, 12, 3000);
        e.key(Emulator.SOFT_RIGHT);
        Brbo.waitHead(e, 7, 3000);
        e.key(Emulator.SOFT_RIGHT);
        Brbo.waitHead(e, 6, 3000);
        assertEquals(0, e.getInt(Brbo.GAME, "selectIndex"));
        Brbo.startGame(e, 3, 27);
        assertEquals(0, e.getInt(Brbo.GAME, "gameMode"));
        assertEquals(3, e.getInt(Brbo.GAME, "stageIndex"));
        assertEquals(0, e.getInt(Brbo.GAME, "gameInCategory"));
        // Pause menu, quit the game, yes: back to the main menu.
        Brbo.pastInstructions(e);
        e.key(Emulator.SOFT_LEFT);
        Brbo.waitHead(e, 40, 3000);
        Brbo.choose(e, 1, 41, 3000);
        Brbo.choose(e, 0, 6, 30000);
        Brbo.choose(e, 1, 9, 3000);
        Brbo.choose(e, 2, 10, 3000);
        Brbo.choose(e, 1, 42, 30000);
        e.waitFor(30000, () -> Brbo.head(e) >= 15 && Brbo.head(e) <= 34);
        int state = Brbo.head(e);
        assertTrue("a first-challenge game, state " + state, state == 27 || state == 20);
        assertEquals(1, e.getInt(Brbo.GAME, "gameMode"));
        assertEquals(2, e.getInt(Brbo.GAME, "difficulty"));
        assertEquals(1, e.getInt(Brbo.GAME, "challenge"));
        assertEquals((state - 15) % 4, e.getInt(Brbo.GAME, "gameInCategory"));
    }
}
