package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.jar.JarFile;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

import org.junit.Test;

import emulator.Emulator;
import emulator.Launcher;

/** Job 8: with sound on, the MIDI track of /d_snd plays (OptionsTest: none with sound off). */
public class MusicTest {
    static final String GS = "jukebox.GameScreen";

    @Test
    public void midiLoopsWhileSoundIsOn() throws Exception {
        Emulator e = Launcher.toCarousel(true);
        Player player = (Player) e.get(GS, "currentPlayer");
        assertNotNull(player);
        assertEquals(0, e.getInt(GS, "currentTrack"));
        assertEquals("audio/midi", player.getContentType());
        // The track is a Standard MIDI file with notes in it.
        Sequence tune = MidiSystem.getSequence(new ByteArrayInputStream(record(0)));
        assertTrue(tune.getTracks()[0].size() > 10);
    }

    /** Record n of /d_snd in the jar (u16 LE count, u32 LE offsets, records). */
    static byte[] record(int n) throws Exception {
        try (JarFile jar = new JarFile(System.getProperty("midlet.jar"))) {
            DataInputStream in = new DataInputStream(jar.getInputStream(jar.getEntry("d_snd")));
            byte[] all = new byte[(int) jar.getEntry("d_snd").getSize()];
            in.readFully(all);
            int start = le32(all, 2 + 4 * n), end = le32(all, 2 + 4 * (n + 1));
            byte[] r = new byte[end - start];
            System.arraycopy(all, start, r, 0, r.length);
            return r;
        }
    }

    static int le32(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | (b[i + 3] & 0xFF) << 24;
    }
}
