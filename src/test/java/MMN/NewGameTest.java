/*
 * Starts a new game up to the character creator and reads PlayerCanvas, World.MV and Actor fields
 * by reflection. This checks that the player, progress array, part sheets, location table and
 * sprites were built with the expected sizes.
 */
package MMN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;

/** Job: a new game (screen 11) builds the game state and the player, then opens the character creator. */
public class NewGameTest {
    @Test
    public void setupBuildsPlayerAndOpensCreator() {
        Emulator e = World.toCreator();
        Object[] actors = (Object[]) e.get(Mmn.PC, "actors");
        assertNotNull(actors[0]);
        assertEquals(32, ((byte[]) e.get(World.MV, "progress")).length);
        assertEquals(-1, ((byte[]) e.get(World.MV, "progress"))[25]);
        Object[][] parts = (Object[][]) e.get(Mmn.PC, "partSheets");
        assertNotNull(parts[1][5]);
        assertEquals(39, ((byte[]) e.get("MMN.Actor", "locationOpen")).length);
        Object[] sprites = (Object[]) e.get(Mmn.PC, "actorSprites");
        assertNotNull(sprites[0]);
        assertNotNull(sprites[27]);
    }
}
