package MHMP;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The MHMP sprite sheet: frame sequences for Particle. The tables file (u16
 * counts, big-endian) holds S x {entry count, first entry}, E x 5-byte entries {rect, duration,
 * dx, dy, flags} and R x 4-byte rects {x, y, w, h}; rect r's image is the PNG named name + r.
 */
final class SpriteSheet {
	// Set by Engine before particles draw; drawFrame has no Graphics parameter.
	static Graphics graphics;
	short[] frameOffsets;
	short[] frameCounts;
	byte[] frameData;
	byte[] frameRects;
	Image[] images;
	// Set by Particle.draw from its param; the plain sheet has one look, so nothing reads it.
	int drawParam;

	SpriteSheet(String name) {
		try {
			DataInputStream in = new DataInputStream(Controller.midlet.getClass().getResourceAsStream(name));
			int count = in.readUnsignedShort();
			frameCounts = new short[count];
			frameOffsets = new short[count];
			for (int i = 0; i < count; ++i) {
				frameCounts[i] = in.readShort();
				frameOffsets[i] = in.readShort();
			}
			frameData = new byte[in.readUnsignedShort() * 5];
			in.readFully(frameData);
			frameRects = new byte[in.readUnsignedShort() * 4];
			in.readFully(frameRects);
			in.close();
			images = new Image[frameRects.length >> 2];
			for (int r = 0; r < images.length; ++r) {
				images[r] = Image.createImage(Controller.midlet.getClass().getResourceAsStream(name + r));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Draws entry frame of sequence seq with its rect's top-left at (x, y) plus the rect offset. The
	 * entry offset (frameData 2, 3) is not added: Particle.spawn already put it in the position.
	 * The plain sheet has no flips, so flags, anchorX and anchorY are not applied.
	 */
	final void drawFrame(int seq, int frame, int x, int y, int flags, int anchorX, int anchorY) {
		int rect = frameData[(frameOffsets[seq] + frame) * 5];
		graphics.drawImage(images[rect], x + frameRects[rect << 2], y + frameRects[(rect << 2) + 1],
				Graphics.TOP | Graphics.LEFT);
	}

	final int frameDuration(int seq, int frame) {
		return frameData[(frameOffsets[seq] + frame) * 5 + 1] & 0xFF;
	}

	final int frameCount(int seq) {
		return frameCounts[seq];
	}
}
