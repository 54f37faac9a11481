/*
 * Loads a slice of a classpath resource into a byte array or an array of big-endian shorts. Each
 * method opens the resource, skips to the offset, reads the exact size and closes the stream in a
 * finally block.
 */
package BRBO;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader {

	/**
	 * Reads sizeBytes in full from offset; the stream is closed either way.
	 */
	static byte[] readBytes(String resourceName, int offset, int sizeBytes) throws IOException {
		InputStream stream = "".getClass().getResourceAsStream(resourceName);

		byte[] result = new byte[sizeBytes];

		try {
			stream.skip(offset);
			// readFully throws EOFException if the resource ends before sizeBytes are read.
			new DataInputStream(stream).readFully(result, 0, sizeBytes);
		} finally {
			stream.close();
		}

		return result;
	}

	// Reads big-endian 16-bit values
	static short[] readShorts(String resourceName, int offset, int size) throws IOException {
		InputStream s = "".getClass().getResourceAsStream(resourceName);
		byte buf[] = new byte[size * 2];

		try {
			s.skip(offset);
			new DataInputStream(s).readFully(buf, 0, size * 2);
		} finally {
			s.close();
		}

		short array[] = new short[size];

		for (int i = 0; i < size; i++) {
			// Bytes 0x12, 0x34 give 0x1234, and bytes 0xFF, 0xFE give (short) 0xFFFE, which is -2.
			array[i] = (short) ((buf[i * 2] & 0xFF) << 8);
			array[i] = (short) (array[i] + (buf[i * 2 + 1] & 0xFF));
		}

		return array;
	}
}
