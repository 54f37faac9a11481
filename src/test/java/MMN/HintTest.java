/*
 * Follows MMN's play modes (World.mode) after the tutorial. The hint question 76 and its follow-up
 * 35 are each answered with left then fire, back to mode 0. A message pushed straight onto Actor's
 * messages vector then opens mode 17, and setting pendingPrompt opens prompt 33, which fire closes
 * and clears.
 */
package MMN;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import emulator.Emulator;

/** Job: the hint question after the tutorial (76, 35), a queued message (17) and a prompt (33) with the yes/no box. */
public class HintTest {
    @Test
    @SuppressWarnings("unchecked")
    public void hintMessagePrompt() {
        Emulator e = World.toCreator();
        World.toTutorial(e);
        World.toFlat(e);
        // frameCounter above 3 holds the keys back until the box has drawn for a few frames.
        assertTrue(e.waitFor(5000, () -> World.mode(e) == 76 && e.getInt(Mmn.PC, "frameCounter") > 3));
        e.key(Emulator.LEFT);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 35 && e.getInt(Mmn.PC, "frameCounter") > 0));
        e.key(Emulator.LEFT);
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 0));
        ((Vector<Object>) e.get("MMN.Actor", "messages")).addElement("Hello");
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 17));
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 0));
        e.set("MMN.Actor", "pendingPrompt", "Go?");
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 33));
        e.key(Emulator.FIRE);
        assertTrue(e.waitFor(3000, () -> World.mode(e) == 0 && e.get("MMN.Actor", "pendingPrompt") == null));
    }
}
