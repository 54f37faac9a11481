package MMN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;

/** Job: the right soft key opens the status pages: status, statistics, contacts (meet), the partner choice. */
public class StatusTest {
    static void page(Emulator e, int key, int mode) {
        e.key(key);
        assertTrue(e.waitFor(3000, () -> Mmn.screen(e) == 20 && World.mode(e) == mode));
    }

    @Test
    public void pagesContactsPartner() {
        Emulator e = World.toCreator();
        World.toTutorial(e);
        World.toFlat(e);
        World.noHints(e);
        // Contacts Abe (actor 25, here in the flat) and Bea (26), with their keys: only Bea is listed.
        byte[] contacts = new byte[25];
        contacts[0] = 25;
        contacts[1] = 26;
        e.set("MMN.Actor", "contacts", contacts);
        ((byte[]) World.field(e, 25, "attrs"))[13] = 26;
        ((byte[]) World.field(e, 26, "attrs"))[13] = 27;
        page(e, Emulator.SOFT_RIGHT, 24);
        page(e, Emulator.RIGHT, 26);
        assertEquals(4, ((int[]) e.get(Mmn.PC, "statIndices")).length);
        page(e, Emulator.RIGHT, 27);
        assertTrue(e.waitFor(2000, () -> ((int[]) e.get(Mmn.PC, "stateData"))[1] == 1));
        // Meet Bea at the first meeting place, the gym (location 7).
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 77));
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 27 && ((int[]) e.get(Mmn.PC, "menuParams"))[1] > 0));
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> ((int[]) e.get(Mmn.PC, "menuParams"))[1] == -1));
        e.key(Emulator.LEFT);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> Mmn.screen(e) == 12));
        byte[] progress = (byte[]) e.get(World.MV, "progress");
        assertEquals(26, progress[25]);
        assertEquals(7, progress[24]);
        // The partner choice (flag 0x200) follows the status page once, then not again.
        // The message of the meeting (mode 17) first.
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 17 && e.getInt(Mmn.PC, "frameCounter") > 4));
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 0 && ((java.util.Vector<?>) e.get("MMN.Actor", "messages")).isEmpty()));
        e.set("MMN.Actor", "statusFlags", 0x200);
        page(e, Emulator.SOFT_RIGHT, 24);
        page(e, Emulator.FIRE, 25);
        assertEquals(0, e.getInt("MMN.Actor", "statusFlags"));
        e.keys(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> ((int[]) e.get(Mmn.PC, "menuParams"))[5] == 25));
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> Mmn.screen(e) == 12 && World.mode(e) == 0));
        assertEquals(1, ((byte[]) e.get(World.MV, "progress"))[26]);
        page(e, Emulator.SOFT_RIGHT, 24);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> Mmn.screen(e) == 12 && World.mode(e) == 0));
    }
}
