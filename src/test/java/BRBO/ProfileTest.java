/*
 * Enters a profile name and a birth date from the profile page (state 43) and reads both back from
 * the save buffer.
 */
package BRBO;

import static org.junit.Assert.assertEquals;

import emulator.Emulator;
import org.junit.Test;

/** Job 5: name by multi-tap keys; the birth date 29 February 1900 is cut to the 28th (validateDate). */
public class ProfileTest {
    @Test
    public void nameAndDate() {
        Emulator e = Brbo.toMenu();
        Brbo.choose(e, 3, 43, 3000);
        Brbo.choose(e, 0, 44, 3000);
        e.keys('2', '2');
        e.keys('4');
        // Taps 2, 2 give b and 4 gives g; the 2 s pause lets the last tap settle before fire
        // accepts.
        Emulator.pause(2000);
        e.key(Emulator.FIRE);
        Brbo.waitHead(e, 43, 3000);
        byte[] s = Brbo.save(e);
        assertEquals('b' - 32, s[7]);
        assertEquals('g' - 32, s[8]);
        Brbo.choose(e, 1, 55, 3000);
        e.keys('0', '2', '2', '9', '2', '0', '0', '0');
        e.key(Emulator.FIRE);
        Brbo.waitHead(e, 43, 3000);
        s = Brbo.save(e);
        assertEquals(2, s[16]);
        assertEquals(28, s[17]);
        // The year is stored low byte first: 2000 is 0xD0 in byte 14 and 0x07 in byte 15.
        assertEquals(2000, (s[14] & 0xff) | (s[15] & 0xff) << 8);
    }
}
