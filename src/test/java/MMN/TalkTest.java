package MMN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;

/**
 * Job: fire on a person opens the action menu; a topic plays its dialogue; the outcome changes the
 * relationship; at relationship 3 the person becomes a contact and gives a present.
 */
public class TalkTest {
    @Test
    public void chatRaisesRelationship() {
        Emulator e = World.toCreator();
        World.toTutorial(e);
        World.toFlat(e);
        World.noHints(e);
        assertTrue(e.waitFor(2000, () -> e.getInt(World.MV, "selectedActor") == 25));
        e.key(Emulator.FIRE);
        // The radial menu takes keys from its fourth frame on.
        assertTrue(e.waitFor(2000, () -> World.mode(e) == 4 && e.getInt(Mmn.PC, "frameCounter") > 3));
        assertEquals(4, e.getInt(Mmn.PC, "optionCount"));
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(5000, () -> World.mode(e) == 13));
        assertTrue(e.waitFor(3000, () -> "Nice to meet you.".equals(e.get("MMN.Actor", "replyText"))));
        e.key(Emulator.FIRE);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 7));
        assertEquals(1, e.getInt(Mmn.PC, "eventResult"));
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 4 && e.getInt(Mmn.PC, "frameCounter") > 3));
        // "Ask" (down) opens a radial sub menu; its "Topic" (left) a list (mode 16); "Films" plays.
        e.key(Emulator.DOWN);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 4 && e.getInt(Mmn.PC, "menuDepth") == 1
                && e.getInt(Mmn.PC, "frameCounter") > 3));
        assertEquals(2, e.getInt(Mmn.PC, "optionCount"));
        e.key(Emulator.LEFT);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 16));
        e.key(Emulator.DOWN);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(5000, () -> "I saw a good one.".equals(e.get("MMN.Actor", "replyText"))));
        e.key(Emulator.FIRE);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 7));
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 4 && e.getInt(Mmn.PC, "frameCounter") > 3));
        assertEquals(2, World.stats(e, 25)[39]);
        // A third good talk (relationship 3): Abe gives the phone number (a contact) and a present
        // (mode 8: a top in Abe's top colour), then walking again.
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(5000, () -> World.mode(e) == 13));
        e.key(Emulator.FIRE);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 7));
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 17 && e.getInt(Mmn.PC, "frameCounter") > 4));
        assertEquals(25, ((byte[]) e.get("MMN.Actor", "contacts"))[0]);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 8 && e.getInt(Mmn.PC, "frameCounter") > 5));
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(8000, () -> World.mode(e) == 0));
        assertEquals(1, World.stats(e, 0)[6]);
        assertEquals(World.stats(e, 25)[7], World.stats(e, 0)[7]);
    }
}
