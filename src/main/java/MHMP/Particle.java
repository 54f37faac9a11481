/*
 * Plays up to 15 animation sequences from its owning SpriteSheet. spawn() fills slot 0 and
 * activates it. tick() advances each live slot by the sheet's frame durations, frees a slot after
 * its last frame and clears active once no slot is live. draw() renders the live slots with
 * Engine.offsetX added to x.
 */
package MHMP;

public final class Particle implements Layout {
	int[] rect = new int[4];
	public boolean active;
	public int[] ids = new int[15];
	public int count;
	public int[] frames = new int[15];
	public int[] elapsed = new int[15];
	public int[][] offsets = new int[15][2];
	SpriteSheet owner;

	Particle(SpriteSheet sheet) {
		owner = sheet;
		for (int i = 0; i < 15; ++i) {
			ids[i] = -1;
			frames[i] = 0;
			elapsed[i] = 0;
			offsets[i] = new int[2];
			offsets[i][0] = 0;
			offsets[i][1] = 0;
		}
		active = false;
	}

	final void spawn(int sequence, int[] pos) {
		ids[0] = sequence;
		frames[0] = 0;
		// Each frame takes five ints in frameData. Element 0 picks a rectangle of four values in
		// frameRects, and elements 2 and 3 give the offset from pos.
		int index = (owner.frameOffsets[ids[0]] + frames[0]) * 5;
		offsets[0][0] = pos[0] + owner.frameData[index + 2];
		offsets[0][1] = pos[1] + owner.frameData[index + 3];
		elapsed[0] = 0;
		count = 1;
		updateRects();
		active = true;
	}

	final void tick() {
		if (owner != null) {
			if (active) {
				int finished = 0;

				for (int i = 0; i < count; ++i) {
					elapsed[i] += 1;

					if (ids[i] != -1) {
						// elapsed is raised first, so a duration of 3 moves to the next frame on
						// the third tick.
						if (owner.frameDuration(ids[i], frames[i]) <= elapsed[i]) {
							frames[i] += 1;
							elapsed[i] = 0;
						}

						if (frames[i] >= owner.frameCount(ids[i])) {
							frames[i] = 0;
							ids[i] = -1;
							elapsed[i] = 0;
							offsets[i][0] = 0;
							offsets[i][1] = 0;
							finished += 1;
						}
					} else {
						finished += 1;
					}
				}
				if (finished == count) {
					active = false;
				}
			}
		}
	}

	final void draw(int param, int anchor) {
		if (owner != null) {
			if (active) {
				for (int i = 0; i < count; ++i) {
					if (ids[i] != -1) {
						owner.drawParam = param;
						owner.drawFrame(ids[i], frames[i], offsets[i][0] + Engine.offsetX, offsets[i][1], anchor, 0, 0);
					}
				}
			}
		}
	}

	final void updateRects() {
		// Each pass overwrites rect, so it ends as the box of the last slot, with width and height
		// masked to 0..255.
		for (int i = 0; i < count; ++i) {
			int index = (owner.frameOffsets[ids[i]] + frames[i]) * 5;
			index = owner.frameData[index] << 2;

			rect[0] = owner.frameRects[index] + offsets[i][0];
			rect[1] = owner.frameRects[index + 1] + offsets[i][1];
			rect[2] = owner.frameRects[index + 2] & 0xFF;
			rect[3] = owner.frameRects[index + 3] & 0xFF;
		}
	}
}
