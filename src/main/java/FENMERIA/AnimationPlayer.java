/*
 * Draws one SpriteBank item at a stored position and steps a sequence animation once per draw. A
 * nonnegative spriteId draws that frame, otherwise a nonnegative groupId draws that group,
 * otherwise the current entry of sequenceId is drawn; spriteId starts at 0, so sequences play only
 * after a caller makes it negative.
 */
package FENMERIA;

import javax.microedition.lcdui.Graphics;

final class AnimationPlayer {

    int        posX;
    int        posY;
    SpriteBank bank;
    int        spriteId;
    int        groupId;
    int        sequenceId;
    int        frameIndex;
    int        subFrame;
    int        drawFlags;

    AnimationPlayer(final SpriteBank newBank) {
        bank = newBank;
        groupId = -1;
    }

    final void setPosition(final int x, final int y) {
        posX = x;
        posY = y;
    }

    /**
     * Resetting only on a change lets callers set the same sequence every tick without restarting
     * it.
     */
    final void setSequence(final int sequence) {
        if (sequence != sequenceId) {
            sequenceId = sequence;
            frameIndex = 0;
            subFrame = 0;
        }
    }

    /**
     * An entry whose attr is 0 never advances, so reaching the last entry is enough.
     */
    final boolean isLastFrame() {
        if (frameIndex != bank.getEntryCount(sequenceId) - 1) {
            return false;
        }
        final int attr = bank.getEntryAttr(sequenceId, frameIndex);
        if (attr == 0) {
            return true;
        }
        if (subFrame != attr - 1) {
            return false;
        }
        return true;
    }

    final void draw(final Graphics g) {
        if (bank == null) {
            return;
        }
        final int x = posX;
        final int y = posY;
        if (spriteId >= 0) {
            bank.drawFrame(g, spriteId, x, y, drawFlags);
        } else if (groupId >= 0) {
            bank.drawGroup(g, groupId, x, y, drawFlags, 0, 0);
        } else {
            bank.drawEntry(g, sequenceId, frameIndex, x, y, drawFlags, 0, 0);
        }
        advance();
    }

    private void advance() {
        if (bank == null) {
            return;
        }
        if (spriteId < 0 && groupId < 0) {
            final int attr = bank.getEntryAttr(sequenceId, frameIndex);
            if (attr == 0) {
                return;
            }
            subFrame++;
            // attr is how many draws an entry lasts: with attr 3, subFrame goes 1, 2, then 3,
            // which moves to the next entry.
            if (attr > subFrame) {
                return;
            }
            subFrame = 0;
            frameIndex++;
            if (bank.getEntryCount(sequenceId) > frameIndex) {
                return;
            }
            // Sequences loop.
            frameIndex = 0;
        }
    }
}
