/*
 * Draws one burst of coloured sparks falling along parabolas. start() sets a random colour, a base
 * point in one of four areas and a random spread for 15 segments. advance() moves progress ever
 * faster while random-walking the colour into history. draw() calls advance() and plots the recent
 * rows, drawing the newest as a sprite frame. done stays false from start() until progress passes
 * length plus fadeLength.
 */
package BRBO;

import javax.microedition.lcdui.Graphics;

public final class Trail {

	int width;
	int segments;
	int length;
	int type;
	int frameIndex;
	boolean done = true;

	private int baseX;
	private int baseY;
	private int[] offsetsX;
	private int[] offsetsY;
	private int colorR;
	private int colorG;
	private int colorB;
	private int progress;

	byte[][] history;

	static int palette[] = { 0x5C0A0A, 0x002D23, 0x001837, 0x0F0F45, 0x420C42 };

	boolean small;

	// Linear interpolation between two RGB colours, ratio clamped to [0, maxRatio]
	private static int blend(int color, int color2, int ratio, int maxRatio) {
		if (ratio < 0) {
			ratio = 0;
		}
		if (ratio > maxRatio) {
			ratio = maxRatio;
		}
		int sr = (color >> 16) & 0xFF;
		int sg = (color >> 8) & 0xFF;
		int sb = color & 0xFF;
		int dr = (color2 >> 16) & 0xFF;
		int dg = (color2 >> 8) & 0xFF;
		int db = color2 & 0xFF;
		// With red going from 0 to 255, ratio 5 of 10 gives 0 + 255 * 5 / 10 = 127.
		int r = sr + (dr - sr) * ratio / maxRatio;
		int g = sg + (dg - sg) * ratio / maxRatio;
		int b = sb + (db - sb) * ratio / maxRatio;
		return 0xFF000000 + (r << 16) + (g << 8) + b;
	}

	int fadeLength = 6;

	public Trail(int type, int frame) {
		this.type = type;
		frameIndex = frame;
	}

	public final void start(int width, int length, boolean small) {
		this.width = width;
		segments = 15;
		this.length = length;
		this.small = small;

		offsetsX = new int[segments];
		offsetsY = new int[segments];
		// Holds one RGB row per step, and length must be at least 1 because row 0 is written
		// below.
		history = new byte[this.length][3];
		// Each channel starts in 128..255, the colour of history row 0.
		colorR = (Game.random.nextInt() & 0x7FFFFFFF) % 128 + 128;
		colorG = (Game.random.nextInt() & 0x7FFFFFFF) % 128 + 128;
		colorB = (Game.random.nextInt() & 0x7FFFFFFF) % 128 + 128;
		history[0][0] = (byte) colorR;
		history[0][1] = (byte) colorG;
		history[0][2] = (byte) colorB;

		switch (type) {
			case 0:
				// Case 0 gives x 71..128 and y 38..75. Types 1 and 3 move x to 128..185, and types
				// 2 and 3 move y to 75..112.
				baseX = 41 + (Game.random.nextInt() & 0x7FFFFFFF) % 58 + 30;
				baseY = 28 + (Game.random.nextInt() & 0x7FFFFFFF) % 38 + 10;
				break;
			case 1:
				baseX = 41 + (Game.random.nextInt() & 0x7FFFFFFF) % 58 + 87;
				baseY = 28 + (Game.random.nextInt() & 0x7FFFFFFF) % 38 + 10;
				break;
			case 2:
				baseX = 41 + (Game.random.nextInt() & 0x7FFFFFFF) % 58 + 30;
				baseY = 28 + (Game.random.nextInt() & 0x7FFFFFFF) % 38 + 47;
				break;
			case 3:
				baseX = 41 + (Game.random.nextInt() & 0x7FFFFFFF) % 58 + 87;
				baseY = 28 + (Game.random.nextInt() & 0x7FFFFFFF) % 38 + 47;
				break;
		}
		for (int i = 0; i < segments; i++) {
			// Width 20 gives x offsets -10..10. Since + binds before >>, the y offsets are (0..140
			// >> 3) - 2, so -2..15.
			offsetsX[i] = (0 + (Game.random.nextInt() & 0x7FFFFFFF) % (this.width - 0 + 1)) - (this.width >> 1);
			offsetsY[i] = (0 + (Game.random.nextInt() & 0x7FFFFFFF) % (this.width * 7 - 0 + 1) >> 3) - (this.width >> 3);
		}
		progress = 0;
		done = false;
	}

	final void advance() {
		if (!done) {
			// The bound is re-read as progress grows, so a call steps once while progress starts
			// below 15 and steps more often later.
			for (int i = 0; i <= progress >> 4; i++) {
				progress += 1;

				// history has only length rows. Past that, each call still adds 1, so done is set
				// fadeLength calls later.
				if (progress >= length) {
					break;
				}
				int x = colorR + (((Game.random.nextInt() & 0x7FFFFFFF) % (64 - 0 + 1)) - 32);
				if (x >= 0 && x < 256) {
					colorR = x;
				}
				x = colorG + (((Game.random.nextInt() & 0x7FFFFFFF) % (64 - 0 + 1)) - 32);
				if (x >= 0 && x < 256) {
					colorG = x;
				}
				x = colorB + (((Game.random.nextInt() & 0x7FFFFFFF) % (64 - 0 + 1)) - 32);
				if (x >= 0 && x < 256) {
					colorB = x;
				}
				history[progress][0] = (byte) colorR;
				history[progress][1] = (byte) colorG;
				history[progress][2] = (byte) colorB;
			}

			if (progress >= length + fadeLength) {
				done = true;
			}
		}
	}

	final void draw(Graphics g) {
		if (length == 0) {
			return;
		}
		// The window is taken before advance() runs, so it covers the rows of the previous step,
		// with end clamped to the last history row.
		int start = progress - fadeLength;
		int end = progress;

		if (start < 0) {
			start = 0;
		}
		if (end >= length) {
			end = length - 1;
		}
		advance();
		if (!done) {
			for (int i = start; i <= end; i++) {
				// The downward drop grows with the square of the row, so row 16 gives 600 * 256 >>
				// 12 = 37 pixels.
				int j = (600 * i * i) >> 12;
				for (int k = 0; k < segments; k++) {
					int x1 = baseX + ((offsetsX[k] * i) >> 6);
					int y1 = baseY - (((offsetsY[k] * i) >> 6) - j);
					if (i != end) {
						int col = ((history[i][0] & 0xFF) << 16) + ((history[i][1] & 0xFF) << 8)
								+ (history[i][2] & 0xFF);
						if (i > length >> 1) {
							g.setColor(blend(col, palette[0], i, length));
						} else {
							g.setColor(col);
						}
						if (i <= 10 && !small) {
							g.fillRect(x1, y1, 1, 1);
						} else {
							g.fillRect(x1, y1, 2, 2);
						}
					} else {
						Game.sprites[1].drawParts(g, frameIndex, x1, y1, 0, 0, 0);
					}
				}
			}
		}
	}
}
