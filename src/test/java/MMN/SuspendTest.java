package MMN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import emulator.Emulator;

/** Job: hiding the canvas stops the frames and the music; showing it again redraws and restarts the music. */
public class SuspendTest {
    @Test
    public void hideAndShow() throws Exception {
        Emulator e = Mmn.toTitle(true);
        Object canvas = e.get("MMN.SoundManager", "canvas");
        assertTrue(e.waitFor(3000, () -> e.getInt("MMN.SoundManager", "currentSlot") == 0));    // title music
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        assertEquals(Boolean.TRUE, e.get(Mmn.PC, "suspended"));
        assertEquals(3, e.getInt(Mmn.PC, "resumeCountdown"));             // music stopped, restarts 3 frames on
        Emulator.pause(300);
        final long frames = ((Number) e.get(Mmn.PC, "animTimer")).longValue();
        Emulator.pause(1500);
        assertEquals(frames, ((Number) e.get(Mmn.PC, "animTimer")).longValue());
        canvas.getClass().getMethod("showNotify").invoke(canvas);
        assertTrue(e.waitFor(3000, () -> ((Number) e.get(Mmn.PC, "animTimer")).longValue() > frames + 3));
        assertEquals(-1, e.getInt(Mmn.PC, "resumeCountdown"));
        assertTrue(e.count(0x4060A0) > 240 * 250);
    }
}
