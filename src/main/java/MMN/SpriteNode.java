package MMN;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite node in a hierarchical animation chain. Holds a sprite sheet
 * reference and the current animation state, and handles drawing, bounds
 * computation and animation advancement.
 */
final class SpriteNode {

    // === Fields ===

    // Position (fixed-point, 8-bit fractional)
    int x;
    int y;
    /**
     * Sprite transform passed through to the sheet when drawing.
     */
    int transform;
    SpriteSheet sheet;
    /**
     * A negative value means no sequence is set.
     */
    int frameIndex; // current animation sequence
    int cell; // current frame within sequence
    /**
     * A negative tick selects whole-animation or single-frame drawing instead of stepping through
     * frames.
     */
    int tick; // ticks spent on the current frame
    int[] cache; // reusable 4-int rectangle buffer
    // Chain pointers
    SpriteNode parent; // parent node whose position is added when drawing

    SpriteNode() {
    }

    // === Constructor ===
    SpriteNode(SpriteSheet sprite, int posX, int posY, SpriteNode parentSprite) {
        x = posX << 8; // Convert to fixed-point (<< 8 = * 256)
        y = posY << 8;
        sheet = sprite;
        cache = new int[4];
        parent = parentSprite;
    }

    // === Set animation ===

    /**
     * Set animation sequence.
     * @param sequenceIndex animation sequence index
     */
    final void setAnimation(int sequenceIndex) {
        if (sequenceIndex != frameIndex) {
            frameIndex = sequenceIndex;
            cell = 0;
            tick = 0;
        }
    }

    /**
     * Check if the current animation has reached its last frame and tick.
     * @return true if animation complete
     */
    final boolean isFrameDone() {
        if (frameIndex < 0) {
            return true;
        }
        if (cell != (sheet.frameCounts[frameIndex] & 0xFF) - 1) {
            return false;
        }
        int frameTicks;
        if ((frameTicks = sheet.frameDuration(frameIndex, cell)) == 0) {
            return true;
        }
        return tick == frameTicks - 1;
    }

    /**
     * Calculate total duration of an animation sequence
     * @param sequenceIndex animation index
     * @return total duration in ticks
     */
    final int totalDuration(int sequenceIndex) {
        int total = 0;
        int frameCount = sheet.frameCounts[sequenceIndex] & 0xFF;
        for (int i = 0; i < frameCount; i++) {
            total += sheet.frameDuration(sequenceIndex, i);
        }
        return total;
    }

    // === Render ===

    /**
     * Render sprite to graphics context
     * @param g graphics context
     */
    final void paint(Graphics g) {
        if (sheet == null) {
            return;
        }
        int posX = x;
        int posY = y;
        for (SpriteNode spr = parent; spr != null; spr = spr.parent) {
            posX += spr.x;
            posY += spr.y;
        }
        final int renderX = toPixelX(posX) + 0;
        final int renderY = toPixelY(posY) + 0;
        if (tick >= 0) {
            sheet.drawFrame(g, frameIndex, cell, renderX, renderY, transform,
                    0, 0);
        } else if (frameIndex >= 0) {
            sheet.drawAnimation(g, frameIndex, renderX, renderY, transform);
        } else if (cell >= 0) {
            sheet.drawFrame(g, cell, renderX, renderY, transform, 0, 0);
        }
    }

    // === Compute pixel location ===

    /**
     * Pass this node's pixel position through the current frame of the sheet.
     * @param mapId value passed on to the sprite sheet
     * @return the sheet's result
     */
    final int[] computePixels(int mapId) {
        int[] fragment = new int[2];
        fragment[0] = x >> 8;
        fragment[1] = y >> 8;
        return sheet.mapPoint(frameIndex, cell, fragment, transform, mapId);
    }

    // === Advance ===

    /**
     * Advance sprite animation by one tick
     */
    final void advance() {
        if (sheet == null) {
            return;
        }
        if (tick < 0) {
            return;
        }
        int frameTicks;
        if ((frameTicks = sheet.frameDuration(frameIndex, cell)) == 0) {
            return;
        }
        tick++;
        if (frameTicks > tick) {
            return;
        }
        tick = 0;
        cell++;
        if (cell >= (sheet.frameCounts[frameIndex] & 0xFF)) {
            cell = 0;
        }
    }

    // === Bounds ===

    /**
     * Fill the cached rectangle for the current frame and return it.
     * @return the cached rectangle
     */
    final int[] getBounds() {
        if (cache == null) {
            cache = new int[4];
        }
        if (sheet != null) {
            if (tick >= 0) {
                sheet.getAnimationFrameRect(cache, frameIndex, cell, x, y, transform, 0, 0);
            } else if (frameIndex >= 0) {
                sheet.getAnimationRect(cache, frameIndex, x, y);
            } else if (cell >= 0) {
                sheet.getFrameRect(cache, cell, x, y, transform, 0, 0);
            }
        }
        return cache;
    }

    // === Utility methods ===
    private static int toPixelX(int fixedX) {
        return ((fixedX >> 8) * 1) / 1;
    }

    private static int toPixelY(int fixedY) {
        return ((fixedY >> 8) * 1) / 1;
    }
}
