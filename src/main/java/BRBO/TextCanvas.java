/*
 * Reads a packed binary sprite resource into frame sizes, part tables, animation records, palettes
 * and compressed pixel data, then turns frames into MIDP Images, either all at once in prepare or
 * on demand while drawing. Drawing runs from an animation slot through a 5-byte frameInfo record
 * to a part group in partTable. Each group entry either recurses into another group or draws one
 * frame image with a combined flip and rotate transform. The same data also serves as a bitmap
 * font: glyphIndex maps character bytes to groups, and measureText, drawText, wrapText and
 * drawWrapped share static layout fields. The constructor that loads data must run before prepare,
 * and prepare before any drawing.
 */
package BRBO;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Instance fields describe one sprite set. The pixel buffer and the text layout fields are static,
 * so decoding or laying out text in one instance overwrites the results of any other instance.
 */
final class TextCanvas
{

    // ИЗОБРАЖЕНИЯ
    static int[] pixelBuffer = null;
    /**
     * Frame count and per-frame sizes; sizes are unsigned bytes read with & 0xff, so each side is
     * 0 to 255 pixels.
     */
    int frameCount;
    byte frameWidths[];
    byte frameHeights[];
    /**
     * Per part group: the number of 4-byte partTable entries, and the index of its first entry
     * counted in entries, not bytes.
     */
    byte partCounts[];
    short partOffsets[];
    byte partExtra[];
    byte partExtra2[];
    /**
     * 4 bytes per entry: child index, signed x offset, signed y offset, and flags (low 4 bits are
     * a transform, 0x10 means the child is another group rather than a frame).
     */
    byte partTable[];
    /**
     * Per animation: the number of frames and the index of its first 5-byte record in frameInfo.
     */
    byte animLengths[];
    short animFrameStart[];
    /**
     * 5-byte records: part group, duration in ticks, signed x offset, signed y offset, and
     * transform bits.
     */
    byte frameInfo[];
    /**
     * Up to 16 palettes of ARGB ints; currentPalette selects the one decodePixels and the image
     * cache use.
     */
    int palettes[][];
    int paletteCount;
    int currentPalette;
    /**
     * Set during loading when any palette entry is not fully opaque; lazily built images use it
     * instead of scanning their pixels.
     */
    boolean hasAlpha;
    short compression;
    /**
     * Only used by the run-length format 25840: the low indexShift bits of a byte are the palette
     * index and the high bits are the run count.
     */
    int indexMask;
    int indexShift;
    byte pixelData[];
    /**
     * Start of each frame's bytes in pixelData, stored as short and read with & 0xffff, so offsets
     * reach up to 65535.
     */
    short pixelOffsets[];
    /**
     * Size of the eviction ring used by lazy loading; prepare sets it to 120.
     */
    int cacheSize;
    private int savedPalette;
    /**
     * Images indexed by palette * frameCount + frame; a null slot means the frame has not been
     * built or was evicted.
     */
    Image imageCache[];
    /**
     * A ring of cache indexes plus one, so 0 marks an empty ring slot; cacheHead is the next slot
     * to reuse.
     */
    int cacheQueue[];
    int cacheHead;
    /**
     * Ten independent animation slots, each holding the animation number, current frame, elapsed
     * ticks and loop flag.
     */
    int animIndex[] = new int[10];
    int animFrame[] = new int[10];
    int animTicks[] = new int[10];
    boolean animLoop[] = new boolean[10];
    // ШРИФТЫ
    // общее поле
    static int textWidth;
    /**
     * Results of the last measureText or measureNumber call, read by the anchor code in drawText
     * and drawNumber.
     */
    static int textHeight;
    // настраиваемые поля
    public boolean upperCaseOnly;
    /**
     * Extra pixels added between text lines and after each character.
     */
    public int lineSpacing = 1;
    public int charSpacing = 0;
    /**
     * Limit measureText and drawText to the characters from rangeStart up to rangeEnd; -1 means
     * the whole string. drawWrapped sets them per line and resets them.
     */
    static int rangeStart = -1;
    static int rangeEnd = -1;
    /**
     * Index of the break character that ends each line, as written by wrapText; it must have a
     * slot for every line.
     */
    static int lineBreaks[];
    static int lineCount;
    /**
     * When true, drawWrapped reuses lineBreaks and lineCount from an earlier wrap instead of
     * wrapping again.
     */
    static boolean layoutCached = false;

    /**
     * Creates an instance with no sprite data; frameCount stays 0.
     */
    TextCanvas()
    {
        savedPalette = 0;
    }

    /**
     * Parses the resource in spr starting at byte offset table.
     */
    TextCanvas(byte spr[], int table)
    {
        savedPalette = 0;
        load(spr, table);
    }

    /**
     * Walks the buffer in one pass, with table as the read cursor. Every block must be consumed in
     * order, even when it is skipped, or every later field is read from the wrong position.
     */
    private void load(byte spr[], int table)
    {
        try
        {
            collectGarbage();
            // Skips two header bytes; i is reused later as scratch.
            int i = spr[table++];
            i = spr[table++];
            i = 0;
            // A 32-bit little-endian flag word; every multi-byte value in the resource is
            // little-endian, assembled byte by byte like this.
            int flags = (spr[table++] & 0xff) + ((spr[table++] & 0xff) << 8) +
                        ((spr[table++] & 0xff) << 16) + ((spr[table++] & 0xff) << 24);
            frameCount = (spr[table++] & 0xff) + ((spr[table++] & 0xff) << 8);
            if(frameCount > 0)
            {
                frameWidths = new byte[frameCount];
                frameHeights = new byte[frameCount];
                for(int l = 0; l < frameCount; l++)
                {
                    frameWidths[l] = spr[table++];
                    frameHeights[l] = spr[table++];
                }

            }
            // Number of part entries; the block is copied raw at 4 bytes per entry.
            int j = (spr[table++] & 0xff) + ((spr[table++] & 0xff) << 8);
            if(j > 0)
            {
                partTable = new byte[j << 2];
                System.arraycopy(spr, table, partTable, 0, partTable.length);
                table += partTable.length;
            }
            // Group records are 4 bytes each: count, one skipped byte, and a 16-bit first-entry
            // index.
            j = (spr[table++] & 0xff) + ((spr[table++] & 0xff) << 8);
            if(j > 0)
            {
                partCounts = new byte[j];
                partOffsets = new short[j];
                for(int i1 = 0; i1 < j; i1++)
                {
                    partCounts[i1] = spr[table++];
                    table++;
                    partOffsets[i1] = (short)((spr[table++] & 0xff) + ((spr[table++] & 0xff) << 8));
                }

                // partExtra is read when bit 0x1000 is clear, and partExtra2 when bit 0x2000 is
                // set, at 4 bytes per group each.
                if((flags & 0x1000) != 4096)
                {
                    int j1 = j << 2;
                    partExtra = new byte[j1];
                    for(int l1 = 0; l1 < j1; l1++)
                        partExtra[l1] = spr[table++];

                }
                if((flags & 0x2000) == 8192)
                {
                    int k1 = j << 2;
                    partExtra2 = new byte[k1];
                    for(int i2 = 0; i2 < k1; i2++)
                        partExtra2[i2] = spr[table++];

                }
            }
            // Animation frame records, copied raw at 5 bytes each.
            j = (spr[table++] & 0xff) + ((spr[table++] & 0xff) << 8);
            if(j > 0)
            {
                frameInfo = new byte[j * 5];
                System.arraycopy(spr, table, frameInfo, 0, frameInfo.length);
                table += frameInfo.length;
            }
            // Animation records are 4 bytes each: length, one skipped byte, and a 16-bit start
            // record.
            j = (spr[table++] & 0xff) + ((spr[table++] & 0xff) << 8);
            if(j > 0)
            {
                animLengths = new byte[j];
                animFrameStart = new short[j];
                for(int j2 = 0; j2 < j; j2++)
                {
                    animLengths[j2] = spr[table++];
                    table++;
                    animFrameStart[j2] = (short)((spr[table++] & 0xff) + ((spr[table++] & 0xff) << 8));
                }

            }
            // A resource with no frames ends here: no palettes or pixel data are read.
            if(frameCount <= 0)
            {
                collectGarbage();
                return;
            }
            // paletteType selects how each colour is encoded; a colour count of 0 means 256.
            short paletteType = (short)((spr[table++] & 0xff) + ((spr[table++] & 0xff) << 8));
            paletteCount = spr[table++] & 0xff;
            int k2 = spr[table++] & 0xff;
            if(k2 == 0)
                k2 = 256;
            // Sixteen slots are always allocated, so any palette number 0 to 15 from a prepare
            // mask or a ^ code indexes the array. Slots past paletteCount stay null, and
            // decodePixels returns null for them.
            palettes = new int[16][];
            for(int l2 = 0; l2 < paletteCount; l2++)
            {
                palettes[l2] = new int[k2];
                // Each colour is 4 bytes of little-endian ARGB, stored as is.
                if(paletteType == -30584)
                {
                    for(int i3 = 0; i3 < k2; i3++)
                    {
                        int c0 = spr[table++] & 0xff;
                        int c1 = c0 + ((spr[table++] & 0xff) << 8);
                        int c2 = c1 + ((spr[table++] & 0xff) << 16);
                        int c3 = c2 + ((spr[table++] & 0xff) << 24);
                        if((c3 & 0xff000000) != 0xff000000)
                            hasAlpha = true;
                        palettes[l2][i3] = c3;
                    }

                } else if(paletteType == 17476)
                {
                    // Each colour is 16-bit 4-4-4-4 ARGB, and each nibble is copied into both
                    // halves of its 8-bit channel; 0xF8C4 becomes 0xFF88CC44.
                    for(int i3 = 0; i3 < k2; i3++)
                    {
                        int c0 = spr[table++] & 0xff;
                        int c1 = c0 + ((spr[table++] & 0xff) << 8);
                        if((c1 & 0xf000) != 61440)
                            hasAlpha = true;
                        palettes[l2][i3] = ((c1 & 0xf000) << 16) | ((c1 & 0xf000) << 12) |
                                           ((c1 & 0xf00) << 12) | ((c1 & 0xf00) << 8) |
                                           ((c1 & 0xf0) << 8) | ((c1 & 0xf0) << 4) |
                                           ((c1 & 0xf) << 4) | (c1 & 0xf);
                    }

                } else if(paletteType == 21781)
                {
                    // 1-5-5-5: the top bit decides opaque or fully transparent, and each 5-bit
                    // channel is moved to the top of its byte. For example 0xFC00 becomes
                    // 0xFFF80000.
                    for(int i3 = 0; i3 < k2; i3++)
                    {
                        int c0 = spr[table++] & 0xff;
                        int c1 = c0 + ((spr[table++] & 0xff) << 8);
                        int c2 = 0xff000000;
                        if((c1 & 0x8000) != 32768)
                        {
                            c2 = 0;
                            hasAlpha = true;
                        }
                        palettes[l2][i3] = c2 | ((c1 & 0x7c00) << 9) | ((c1 & 0x3e0) << 6) | ((c1 & 0x1f) << 3);
                    }

                } else if(paletteType == 25861)
                {
                    // 5-6-5 RGB, all opaque except the single value 63519, which gets alpha 0 but
                    // keeps its channel bits.
                    for(int i3 = 0; i3 < k2; i3++)
                    {
                        int c0 = spr[table++] & 0xff;
                        int c1 = c0 + ((spr[table++] & 0xff) << 8);
                        int c2 = 0xff000000;
                        if(c1 == 63519)
                        {
                            c2 = 0;
                            hasAlpha = true;
                        }
                        palettes[l2][i3] = c2 | ((c1 & 0xf800) << 8) | ((c1 & 0x7e0) << 5) | ((c1 & 0x1f) << 3);
                    }

                }
            }

            // One compression code applies to every frame; decodePixels branches on it.
            compression = (short)((spr[table++] & 0xff) + ((spr[table++] & 0xff) << 8));
            if(compression == 25840)
            {
                // Sizes indexMask to cover every palette index. A palette of 16 gives indexMask 15
                // and indexShift 4.
                i = k2 - 1;
                indexMask = 1;
                for(indexShift = 0; i != 0; indexShift++)
                {
                    i >>= 1;
                    indexMask <<= 1;
                }

                // The loop leaves indexMask as the next power of two, so decrementing gives all
                // one bits. For 256 colours this yields indexMask 255 and indexShift 8, leaving no
                // run bits.
                indexMask--;
            }
            // Two passes: the first walks the 16-bit length prefixes with a separate cursor to
            // size one shared array and record each frame's start, and the second copies the bytes
            // after each prefix.
            if(frameCount > 0)
            {
                pixelOffsets = new short[frameCount];
                int i3 = 0;
                int l3 = table;
                for(int i4 = 0; i4 < frameCount; i4++)
                {
                    int k4 = (spr[l3++] & 0xff) + ((spr[l3++] & 0xff) << 8);
                    pixelOffsets[i4] = (short)i3;
                    l3 += k4;
                    i3 += k4;
                }

                pixelData = new byte[i3];
                for(int i4 = 0; i4 < frameCount; i4++)
                {
                    int j4 = (spr[table++] & 0xff) + ((spr[table++] & 0xff) << 8);
                    System.arraycopy(spr, table, pixelData, pixelOffsets[i4] & 0xffff, j4);
                    table += j4;
                }

            }
            collectGarbage();
        }
        catch(Exception ex)
        {
            // Any failure while parsing, such as reading past the end of spr, is swallowed and
            // leaves the fields read so far in place.
            return;
        }
    }

    /**
     * Drops the compressed data once frames are cached; afterwards decodePixels returns null, so
     * frames not yet in imageCache can no longer be built.
     */
    private void releasePixelData()
    {
        pixelData = null;
        pixelOffsets = null;
        collectGarbage();
    }

    /**
     * Drops the shared 0x3800-int (14336) decode buffer that decodePixels recreates on demand; a
     * decoded frame must fit within that many pixels, for example 119 by 119.
     */
    static void releasePixelBuffer()
    {
        pixelBuffer = null;
        collectGarbage();
    }

    /**
     * Builds images for frames first to last under one palette; last -1 means up to the final
     * frame. With palRef at 0 or above, it copies that palette's image references instead of
     * decoding.
     */
    private void cacheFrames(int palette, int first, int last, int palRef)
    {
        if(frameCount == 0)
            return;
        if(last == -1)
            last = frameCount - 1;
        // The cache has paletteCount * frameCount slots, so palette must be below paletteCount.
        if(imageCache == null)
            imageCache = new Image[paletteCount * frameCount];
        if(pixelBuffer == null)
            pixelBuffer = new int[0x3800];
        if(palRef >= 0)
        {
            for(int l = first; l <= last; l++)
                imageCache[palette * frameCount + l] = imageCache[palRef * frameCount + l];

        } else
        {
            // decodePixels reads currentPalette, so it is switched to the target palette for the
            // loop and restored afterwards.
            int oldPalette = currentPalette;
            currentPalette = palette;
            collectGarbage();
            for(int j = first; j <= last; j++)
            {
                int k = frameWidths[j] & 0xff;
                int l = frameHeights[j] & 0xff;
                // Frames with a zero side stay null in the cache.
                if(k <= 0 || l <= 0)
                    continue;
                int rgb[] = decodePixels(j);
                if(rgb == null)
                    continue;
                // Unlike lazy caching, each image gets its own alpha flag: true only if some pixel
                // is below full opacity.
                boolean alpha = false;
                int area = k * l;
                for(int i1 = 0; i1 < area; i1++)
                {
                    if((rgb[i1] & 0xff000000) == 0xff000000)
                        continue;
                    alpha = true;
                    break;
                }

                imageCache[palette * frameCount + j] = Image.createRGBImage(rgb, k, l, alpha);
            }

            collectGarbage();
            currentPalette = oldPalette;
        }
        collectGarbage();
    }

    /**
     * Bit i of paletteMask selects palette i; for example 0b101 caches palettes 0 and 2. Without
     * lazyLoad every selected frame is decoded now and the pixel data is freed. With lazyLoad
     * nothing is decoded, and drawPiece builds images on demand through a 120-slot eviction ring.
     */
    final void prepare(int paletteMask, boolean lazyLoad)
    {
        int mask = 1;
        collectGarbage();
        if(!lazyLoad)
        {
            for(int i = 0; i < 16; i++)
            {
                if((paletteMask & mask) != 0)
                {
                    cacheFrames(i, 0, -1, -1);
                    collectGarbage();
                }
                mask <<= 1;
            }

            releasePixelData();
        } else
        {
            cacheSize = 120;
            cacheQueue = new int[cacheSize];
            // A fresh array discards any images cached earlier.
            imageCache = new Image[paletteCount * frameCount];
        }
        collectGarbage();
    }

    /**
     * Frame count of animation anim, read as unsigned.
     */
    final int getAnimLength(int anim)
    {
        return animLengths[anim] & 0xff;
    }

    final void setAnimation(int index, boolean looping)
    {
        resetAnim(0, index, looping);
    }

    /**
     * Restarts a slot at frame 0 with no elapsed ticks.
     */
    final void resetAnim(int slot, int index, boolean looping)
    {
        animIndex[slot] = index;
        animFrame[slot] = 0;
        animTicks[slot] = 0;
        animLoop[slot] = looping;
    }

    /**
     * Draws slot 0 and advances its timing.
     */
    final int drawAnim(Graphics g, int x, int y, int flipping, int offsetX, int offsetY)
    {
        return drawAnim(g, 0, x, y, flipping, offsetX, offsetY);
    }

    final int drawAnim(Graphics g, int slot, int x, int y, int flipping, int offsetX, int offsetY)
    {
        return drawAnimStep(g, slot, x, y, flipping, offsetX, offsetY, true);
    }

    /**
     * Draws the slot's current frame, then, when advance is true, counts one tick. Returns the
     * frame number after the tick.
     */
    private int drawAnimStep(Graphics g, int slot, int x, int y, int flipping, int offsetX, int offsetY, boolean advance)
    {

        // Record index is the animation's start plus the current frame; times 5 gives its byte
        // position.
        int frameIdx = (animFrameStart[animIndex[slot]] + animFrame[slot]) * 5;
        int partGroup = frameInfo[frameIdx] & 0xff;
        int partX;
        // When flipped horizontally, the record's x offset is added instead of subtracted,
        // mirroring the frame around its anchor; y works the same with bit 2.
        if((flipping & 1) != 0)
            partX = offsetX + frameInfo[frameIdx + 2];
        else
            partX = offsetX - frameInfo[frameIdx + 2];
        int partY;
        if((flipping & 2) != 0)
            partY = offsetY + frameInfo[frameIdx + 3];
        else
            partY = offsetY - frameInfo[frameIdx + 3];
        // & binds tighter than ^, so the slot's flipping is XORed with the record's low 4
        // transform bits; for example a mirrored slot drawing a mirrored record draws unmirrored.
        drawParts(g, partGroup, x - partX, y - partY, flipping ^ frameInfo[frameIdx + 4] & 0xf, partX, partY);
        // A frame with duration 3 shows for 3 calls. At the end, a looping slot returns to frame
        // 0; a non-looping slot steps back to its last frame and keeps its tick count at or above
        // the duration, which is what isLastFrameAt tests.
        if(advance && ++animTicks[slot] >= (frameInfo[frameIdx + 1] & 0xff))
            if(++animFrame[slot] >= (animLengths[animIndex[slot]] & 0xff))
            {
                if(animLoop[slot])
                {
                    animTicks[slot] = 0;
                    animFrame[slot] = 0;
                } else
                {
                    animFrame[slot]--;
                }
            } else
            {
                animTicks[slot] = 0;
            }
        return animFrame[slot];
    }

    /**
     * Tests slot 0.
     */
    final boolean isLastFrame()
    {
        return isLastFrameAt(0);
    }

    /**
     * True only for a non-looping slot on its final frame whose ticks have reached that frame's
     * duration; a looping slot never reports true.
     */
    private boolean isLastFrameAt(int slot)
    {
        int frameIdx = (animFrameStart[animIndex[slot]] + animFrame[slot]) * 5;
        if(!animLoop[slot] && animFrame[slot] + 1 == (animLengths[animIndex[slot]] & 0xff) && animTicks[slot] >= (frameInfo[frameIdx + 1] & 0xff))
            return true;
        return false;
    }

    /**
     * Draws one frame of an animation by number, with the same offset and transform rules as
     * drawAnimStep but without reading or changing any slot.
     */
    final void drawFrame(Graphics g, int index, int frame, int x, int y, int flipping, int offsetX, int offsetY)
    {
        int frameIdx = (animFrameStart[index] + frame) * 5;
        int partGroup = frameInfo[frameIdx] & 0xff;
        int partX;
        if((flipping & 1) != 0)
            partX = offsetX + frameInfo[frameIdx + 2];
        else
            partX = offsetX - frameInfo[frameIdx + 2];
        int partY;
        if((flipping & 2) != 0)
            partY = offsetY + frameInfo[frameIdx + 3];
        else
            partY = offsetY - frameInfo[frameIdx + 3];
        drawParts(g, partGroup, x - partX, y - partY, flipping ^ frameInfo[frameIdx + 4] & 0xf, partX, partY);
    }

    /**
     * Entries are drawn in table order, so later entries paint over earlier ones.
     */
    final void drawParts(Graphics g, int partIndex, int x, int y, int flipping, int offsetX, int offsetY)
    {
        int pieceCount = partCounts[partIndex] & 0xff;
        for(int i = 0; i < pieceCount; i++)
            drawPart(g, partIndex, i, x, y, flipping, offsetX, offsetY);

    }

    /**
     * Draws entry index of group partIndex at x, y; offsetX and offsetY are only passed on to
     * nested groups.
     */
    private void drawPart(Graphics g, int partIndex, int index, int x, int y, int flipping, int offsetX, int offsetY)
    {
        // + binds tighter than <<, so this is (first entry + index) * 4, the entry's byte
        // position.
        int partPtr = partOffsets[partIndex] + index << 2;
        int flags = partTable[partPtr + 3] & 0xff;
        int childIndex = partTable[partPtr] & 0xff;
        int childX;
        // A horizontal flip mirrors the entry's offset around x; bit 2 does the same for y.
        if((flipping & 1) != 0)
            childX = x - partTable[partPtr + 1];
        else
            childX = x + partTable[partPtr + 1];
        int childY;
        if((flipping & 2) != 0)
            childY = y - partTable[partPtr + 2];
        else
            childY = y + partTable[partPtr + 2];
        // Flag 0x10 marks a nested group, drawn recursively with its transform bits combined into
        // flipping.
        if((flags & 0x10) != 0)
        {
            drawParts(g, childIndex, childX, childY, flipping ^ flags & 0xf, offsetX, offsetY);
            return;
        }
        // When flipped, the offset marks the frame's far edge, so its width or height is
        // subtracted to get the top-left corner for drawRegion.
        if((flipping & 1) != 0)
            childX -= frameWidths[childIndex] & 0xff;
        if((flipping & 2) != 0)
            childY -= frameHeights[childIndex] & 0xff;
        drawPiece(g, childIndex, childX, childY, flipping ^ flags & 0xf);
    }

    /**
     * Draws one frame image with a transform, building it first if the cache slot is empty.
     */
    private void drawPiece(Graphics g, int index, int x, int y, int flipping)
    {
        int w = frameWidths[index] & 0xff;
        int h = frameHeights[index] & 0xff;
        if(w <= 0 || h <= 0)
            return;
        Image img = null;
        if(imageCache != null)
            img = imageCache[currentPalette * frameCount + index];
        if(img == null)
        {
            int cacheIdx = currentPalette * frameCount + index;
            // The ring slot is reused by clearing the image it last held. For example, with 120
            // slots the 121st image built evicts the first. The slot is claimed before decoding,
            // even when decoding then returns null.
            if(cacheQueue[cacheHead] > 0)
                imageCache[cacheQueue[cacheHead] - 1] = null;
            cacheQueue[cacheHead] = cacheIdx + 1;
            cacheHead = (cacheHead + 1) % cacheSize;
            int rgb[] = decodePixels(index);
            if(rgb == null)
                return;
            // Uses the resource-wide hasAlpha flag rather than scanning this image.
            img = Image.createRGBImage(rgb, w, h, hasAlpha);
            imageCache[cacheIdx] = img;
        }
        boolean flipH = false;
        boolean flipV = false;
        try
        {
            // Bit 1 is a horizontal flip, bit 2 a vertical flip and bit 4 a quarter turn.
            if((flipping & 1) != 0)
            {
                if((flipping & 2) != 0)
                {
                    if((flipping & 4) != 0)
                    {
                        g.drawRegion(img, 0, 0, w, h, Sprite.TRANS_ROT270, x, y, 0);
                        return;
                    }
                    g.drawRegion(img, 0, 0, w, h, Sprite.TRANS_ROT180, x, y, 0);
                    return;
                }
                if((flipping & 4) != 0)
                {
                    g.drawRegion(img, 0, 0, w, h, Sprite.TRANS_MIRROR_ROT90, x, y, 0);
                    return;
                }
                g.drawRegion(img, 0, 0, w, h, Sprite.TRANS_MIRROR, x, y, 0);
                return;
            }
            if((flipping & 2) != 0)
            {
                if((flipping & 4) != 0)
                {
                    g.drawRegion(img, 0, 0, w, h, Sprite.TRANS_MIRROR_ROT270, x, y, 0);
                    return;
                }
                g.drawRegion(img, 0, 0, w, h, Sprite.TRANS_MIRROR_ROT180, x, y, 0);
                return;
            }
            if((flipping & 4) != 0)
            {
                g.drawRegion(img, 0, 0, w, h, Sprite.TRANS_ROT90, x, y, 0);
                return;
            }
            g.drawRegion(img, 0, 0, w, h, Sprite.TRANS_NONE, x, y, 0);
            return;
        }
        catch(Exception ex)
        {
            // Exceptions from drawRegion are swallowed, and the piece is not drawn.
            return;
        }
    }

    // Decodes a frame's indexed pixel data into the shared ARGB buffer using the current palette.
    private int[] decodePixels(int index)
    {
        // Returns null after releasePixelData or for an empty palette slot. Otherwise it returns
        // the shared buffer, whose contents the next decode overwrites.
        if(pixelData == null || pixelOffsets == null)
            return null;
        int w = frameWidths[index] & 0xff;
        int h = frameHeights[index] & 0xff;
        if(pixelBuffer == null)
            pixelBuffer = new int[0x3800];
        int buf[] = pixelBuffer;
        int palette[] = palettes[currentPalette];
        if(palette == null)
            return null;
        byte src[] = pixelData;
        int offset = pixelOffsets[index] & 0xffff;
        int destOffset = 0;
        int total = w * h;
        // Each byte holds a palette index in its low bits and a run count in its high bits, and
        // the pixel is written count plus one times. With 16 colours, byte 0x35 writes colour 5
        // four times.
        if(compression == 25840)
        {
            while(destOffset < total)
            {
                int packed = src[offset++] & 0xff;
                int color = palette[packed & indexMask];
                int repeats = packed >> indexShift;
                while(repeats-- >= 0)
                    buf[destOffset++] = color;
            }
        } else
        if(compression == 10225)
        {
            // A byte above 127 starts a run of (byte - 128) pixels in the colour of the next byte,
            // so 0x83 0x07 gives three pixels of colour 7. A smaller byte is itself the index of
            // one pixel.
            do
            {
                if(destOffset >= total)
                    break;
                int ctrl = src[offset++] & 0xff;
                if(ctrl > 127)
                {
                    int color = palette[src[offset++] & 0xff];
                    for(ctrl -= 128; ctrl-- > 0; buf[destOffset++] = color);
                } else
                {
                    buf[destOffset++] = palette[ctrl];
                }
            } while(true);
        } else
        if(compression == 22258)
        {
            // A byte above 127 is followed by (byte - 128) literal indices, so 0x82 0x01 0x04
            // gives colours 1 then 4. A smaller byte repeats the next index that many times.
            do
            {
                if(destOffset >= total)
                    break;
                int ctrl = src[offset++] & 0xff;
                if(ctrl > 127)
                {
                    for(ctrl -= 128; ctrl-- > 0; buf[destOffset++] = palette[src[offset++] & 0xff]);
                } else
                {
                    int color = palette[src[offset++] & 0xff];
                    for(; ctrl-- > 0; buf[destOffset++] = color);
                }
            } while(true);
        } else
        if(compression == 5632)
        {
            // Two 4-bit indices per byte, high nibble first.
            while(destOffset < total)
            {
                buf[destOffset++] = palette[src[offset] >> 4 & 0xf];
                buf[destOffset++] = palette[src[offset] & 0xf];
                offset++;
            }
        } else
        if(compression == 1024)
        {
            // Four 2-bit indices per byte, most significant pair first.
            while(destOffset < total)
            {
                buf[destOffset++] = palette[src[offset] >> 6 & 3];
                buf[destOffset++] = palette[src[offset] >> 4 & 3];
                buf[destOffset++] = palette[src[offset] >> 2 & 3];
                buf[destOffset++] = palette[src[offset] & 3];
                offset++;
            }
        } else
        if(compression == 512)
        {
            // Eight 1-bit indices per byte, most significant bit first.
            while(destOffset < total)
            {
                buf[destOffset++] = palette[src[offset] >> 7 & 1];
                buf[destOffset++] = palette[src[offset] >> 6 & 1];
                buf[destOffset++] = palette[src[offset] >> 5 & 1];
                buf[destOffset++] = palette[src[offset] >> 4 & 1];
                buf[destOffset++] = palette[src[offset] >> 3 & 1];
                buf[destOffset++] = palette[src[offset] >> 2 & 1];
                buf[destOffset++] = palette[src[offset] >> 1 & 1];
                buf[destOffset++] = palette[src[offset] & 1];
                offset++;
            }
        } else
        if(compression == 22018)
        {
            // One index byte per pixel. An unrecognised compression code leaves the buffer as it
            // was.
            while(destOffset < total)
                buf[destOffset++] = palette[src[offset++] & 0xff];
        }
        return buf;
    }

    /**
     * Computes the width drawNumber will use. Digit glyphs are entries 16 to 25 (character code
     * minus 32) and the minus sign is entry 13, byte 52. Each advance adds charSpacing, the glyph
     * frame width, minus the entry's x offset, plus partTable[1]. For n 0 the loop runs once, so
     * one digit is measured.
     */
    private void measureNumber(int n)
    {
        textWidth = 0;
        textHeight = frameHeights[0] & 0xff;
        int width = 0;
        if(n < 0)
        {
            n *= -1;
            int charIdx = partTable[52] & 0xff;
            width += charSpacing + (frameWidths[charIdx] & 0xff) - partTable[53] + partTable[1];
        }
        while(n >= 0)
        {
            int digit = n % 10 + 48 - 32;
            n /= 10;
            int charIdx = partTable[digit << 2] & 0xff;
            width += charSpacing + (frameWidths[charIdx] & 0xff) - partTable[(digit << 2) + 1] + partTable[1];
            if(n == 0)
                break;
        }
        if(width > textWidth)
            textWidth = width;
        // Removes the partTable[1] added by the last advance; unlike measureText, charSpacing
        // stays in.
        if(textWidth > 0)
            textWidth -= partTable[1];
    }

    /**
     * Measures the current range of s, treating space, '|' and '^' as drawText does. textHeight
     * starts at one line and grows by lineSpacing plus frame 0's height for each '|'. With height
     * 10 and spacing 1, two lines give 21.
     */
    final void measureText(String s)
    {
        textWidth = 0;
        textHeight = frameHeights[0] & 0xff;
        int width = 0;
        int oldPal = currentPalette;
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : s.length();
        for(int i = start; i < end; i++)
        {
            // Only the low byte of each character is used, so strings carry single-byte glyph
            // codes.
            int ch = s.charAt(i) & 0xff;
            if(ch == 32)
            {
                // A space advances by frame 0's width and has no glyph entry.
                width += charSpacing + (frameWidths[0] & 0xff) + partTable[1];
                continue;
            }
            if(ch == 124)
            {
                if(width > textWidth)
                    textWidth = width;
                width = 0;
                currentPalette = oldPal;
                textHeight += lineSpacing + (frameHeights[0] & 0xff);
                continue;
            }
            // '^' plus the next character selects a palette: a digit gives 0 to 9, and a letter
            // counts from a = 10, so "^b" gives 11. The pair has no width.
            if(ch == 94)
            {
                i++;
                currentPalette = Character.isDigit(s.charAt(i)) ? s.charAt(i) - 48 : (s.charAt(i) - 97) + 10;
                continue;
            }
            ch = glyphIndex(ch);
            int charIdx = partTable[partOffsets[ch] << 2] & 0xff;
            width += charSpacing + (frameWidths[charIdx] & 0xff) - partTable[(partOffsets[ch] << 2) + 1] + partTable[1];
        }

        // Closes the last line, then removes the trailing partTable[1] and charSpacing.
        if(width > textWidth)
            textWidth = width;
        if(textWidth > 0)
        {
            textWidth -= partTable[1];
            textWidth -= charSpacing;
        }
        currentPalette = oldPal;
    }

    /**
     * Draws right to left: x is moved to the right edge, and each digit's advance is subtracted
     * before drawing it, so the lowest digit ends rightmost and the minus sign ends leftmost.
     */
    final void drawNumber(Graphics g, int n, int x, int y, int anchor)
    {
        boolean neg = false;
        if(n < 0)
        {
            n *= -1;
            neg = true;
        }
        // Subtracts the first entry's y offset byte, the same baseline shift drawText applies.
        y -= partTable[2];
        measureNumber(neg ? -n : n);
        // 0x2b combines the Graphics anchors HCENTER 1, VCENTER 2, RIGHT 8 and BOTTOM 32. With
        // width 30 and RIGHT at x 100, the digits span 70 to 100.
        if((anchor & 0x2b) != 0)
        {
            if((anchor & 8) != 0)
                x -= textWidth;
            else
            if((anchor & 1) != 0)
                x -= textWidth >> 1;
            if((anchor & 0x20) != 0)
                y -= textHeight;
            else
            if((anchor & 2) != 0)
                y -= textHeight >> 1;
        }
        x += textWidth;
        while(n >= 0)
        {
            int digit = n % 10 + 48 - 32;
            n /= 10;
            int charIdx = partTable[digit << 2] & 0xff;
            x -= charSpacing + (frameWidths[charIdx] & 0xff) - partTable[(digit << 2) + 1] + partTable[1];
            drawPart(g, 0, digit, x, y, 0, 0, 0);
            if(n == 0)
                break;
        }
        if(neg)
        {
            int charIdx = partTable[52] & 0xff;
            x -= charSpacing + (frameWidths[charIdx] & 0xff) - partTable[53] + partTable[1];
            drawPart(g, 0, 13, x, y, 0, 0, 0);
        }
    }

    /**
     * Measures only when an anchor needs it; LEFT and TOP draw from x, y directly. Each glyph
     * group is drawn through its first entry, so the group number equals the glyph index.
     */
    final void drawText(Graphics g, String s, int x, int y, int anchor)
    {
        y -= partTable[2];
        if((anchor & 0x2b) != 0)
        {
            measureText(s);
            if((anchor & 8) != 0)
                x -= textWidth;
            else
            if((anchor & 1) != 0)
                x -= textWidth >> 1;
            if((anchor & 0x20) != 0)
                y -= textHeight;
            else
            if((anchor & 2) != 0)
                y -= textHeight >> 1;
        }
        int curX = x;
        int curY = y;
        int oldPal = currentPalette;
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : s.length();
        for(int i = start; i < end; i++)
        {
            int ch = s.charAt(i) & 0xff;
            if(ch == 32)
            {
                curX += charSpacing + (frameWidths[0] & 0xff) + partTable[1];
                continue;
            }
            if(ch == 124)
            {
                // '|' returns to the left edge and moves down one line; savedPalette records the
                // palette in effect where the line ended.
                curX = x;
                curY += lineSpacing + (frameHeights[0] & 0xff);
                savedPalette = currentPalette;
                continue;
            }
            if(ch == 94)
            {
                i++;
                currentPalette = Character.isDigit(s.charAt(i)) ? s.charAt(i) - 48 : (s.charAt(i) - 97) + 10;
                continue;
            }
            ch = glyphIndex(ch);
            int charIdx = partTable[partOffsets[ch] << 2] & 0xff;
            drawPart(g, ch, 0, curX, curY, 0, 0, 0);
            curX += charSpacing + (frameWidths[charIdx] & 0xff) - partTable[(partOffsets[ch] << 2) + 1] + partTable[1];
        }

        // If the drawn range stops right before a '|', a colour set inside it is reset to the
        // palette at entry; otherwise it stays in effect after return.
        if(end >= 0 && end < s.length() && (s.charAt(end) & 0xff) == 124)
            currentPalette = oldPal;
    }

    // The glyph drawn for a character byte. measureText and wrapText measure with the same glyphs.
    private int glyphIndex(int ch)
    {
        // Folds ASCII 33 to 96 down by 32, so '!' is 1 and 'A' is 33. Lower case from 97 is mapped
        // onto the same numbers, so 'a' is also 33, unless upperCaseOnly is set. A few punctuation
        // and accented bytes get fixed glyphs.
        if(ch == 123)
            ch = 95;
        else
        if(ch == 128)
            ch = 179;
        else
        if(128 < ch && ch < 176 && ch != 161)
        {
            // Bytes 129 to 175 are first turned into Unicode Cyrillic codes from 1025 (Ё), then
            // mapped to glyph groups; byte 144 becomes 1040 (А) and then 177. Codes with no rule
            // below keep their 1025-based value.
            ch = 1025 + (ch - 128 - 1);
            if(ch == 1041) //Б
                ch = 157;
            if(ch == 1043) //Г
                ch = 158;
            if(ch == 1044) //Д
                ch = 159;
            if(ch == 1046) //Ж
                ch = 160;
            if(ch == 1047) //З
                ch = 161;
            if(ch == 1051) //Л
                ch = 162;
            if(ch == 1055) //П
                ch = 163;
            if(ch == 1060) //Ф
                ch = 164;
            if(ch == 1062) //Ц
                ch = 165;
            if(ch == 1063) //Ч
                ch = 166;
            if(ch == 1064) //Ш
                ch = 167;
            if(ch == 1065) //Щ
                ch = 168;
            if(ch == 1066) //Ъ
                ch = 169;
            if(ch == 1070) //Ю
                ch = 170;
            if(ch == 1067) //Ы
                ch = 171;
            if(ch == 1069) //Э
                ch = 172;
            if(ch == 1049) //Й
                ch = 173;
            if(ch == 1048) //И
                ch = 174;
            if(ch == 1071) //Я
                ch = 175;
            if(ch == 1068) //Ь
                ch = 176;
            if(ch == 1040)  //А
                ch = 177;
            if(ch == 1042)  //В
                ch = 178;
            if(ch == 1053)  //Н
                ch = 180;
            if(ch == 1052)  //М
                ch = 181;
            if(ch == 1054)  //О
                ch = 182;
            if(ch == 1056)  //Р
                ch = 183;
            if(ch == 1058)  //Т
                ch = 184;
            if(ch == 1061)  //Х
                ch = 185;
            if(ch == 1059)  //У
                ch = 186;
            if(ch == 1025)  //Ё
                ch = 187;
            if(ch == 1045)  //Е
                ch = 188;
            if(ch == 1050)  //К
                ch = 189;
        } else
        if(ch == 161)
            ch = 63;
        else
        if(ch == 220 || ch == 252)
            ch = 94;
        else
        if(ch == 95)
            ch = 156;
        else
        if(ch == 191)
            ch = 154;
        else
        if(ch == 41) //)
            ch = 152;
        else
        if(ch == 223)
            ch = 153;
        else
        if(ch >= 191)
        {
            // Bytes 224 and up fold onto 192 to 223 so both cases share glyphs; 233 becomes 201
            // and then 74.
            if(ch >= 224)
                ch -= 32;
            ch = (ch - 191) + 64;
        } else
        if(ch == 186)
            ch = 96;
        else
        if(ch == 161)
            ch = 63;
        else
        if(ch >= 97)
        {
            if(!upperCaseOnly)
                ch = (ch - 97) + 33;
        } else
        if(ch > 32)
            ch -= 32;
        return ch;
    }

    /**
     * Greedy word wrap. lines[idx] is updated at each space, so when a word pushes the line past
     * maxW the last space becomes the break and idx moves on. A line with no earlier space is
     * never broken, and '|' always breaks.
     */
    private void wrapText(String s, int maxW)
    {
        int idx = 0;
        int len = s.length();
        int lines[] = lineBreaks;
        int lineW = 0;
        int lastSpaceW = 0;
        for(int i = 0; i < len; i++)
        {
            int ch = s.charAt(i) & 0xff;
            if(ch == 32)
            {
                lastSpaceW = lineW;
                lines[idx] = i;
                lineW += charSpacing + (frameWidths[0] & 0xff) + partTable[1];
                continue;
            }
            if(ch == 124)
            {
                lineW = 0;
                lastSpaceW = 0;
                lines[idx++] = i;
                continue;
            }
            if(ch == 94)
            {
                i++;
                continue;
            }
            ch = glyphIndex(ch);
            int charIdx = partTable[partOffsets[ch] << 2] & 0xff;
            lineW += charSpacing + (frameWidths[charIdx] & 0xff) - partTable[(partOffsets[ch] << 2) + 1] + partTable[1];
            if(lineW > maxW && lastSpaceW != 0)
            {
                // The new line keeps what came after the last space. With charSpacing and
                // partTable[1] both 0, a line reaching 56 whose last space began at 40 carries 16:
                // the space width plus the partial word.
                lineW = lineW - lastSpaceW - charSpacing - partTable[1];
                lastSpaceW = 0;
                idx++;
            }
        }

        // The final line ends at the string length, so lineCount counts every line, including an
        // empty last one.
        lines[idx++] = len;
        lineCount = idx;
    }

    final int drawWrapped(Graphics g, String s, int x, int y, int width, int height, int startOffset, boolean verticalCenter)
    {
        // 16 + 1 is Graphics TOP | HCENTER.
        return drawWrapped(g, s, x, y, width, height, startOffset, verticalCenter, 16 + 1);
    }

    /**
     * Draws s wrapped to width inside a clipped box, scrolling it when it is taller than height.
     * Without verticalCenter it returns totalHeight minus startOffset; with it, it returns
     * totalHeight minus height before scrolling starts and 1 after.
     */
    final int drawWrapped(Graphics g, String s, int x, int y, int width, int height, int startOffset, boolean verticalCenter, int anchor)
    {
        // Without layoutCached the string is rewrapped on every call.
        if(!layoutCached)
            wrapText(s, width);
        // With verticalCenter, scrolling waits until startOffset reaches 50.
        int scrollDelay = verticalCenter ? 50 : 0;
        int clipMargin = 4;
        int areaX = x;
        int areaY = y;
        // HCENTER centres the box on x, y, and RIGHT puts the box to the left of x. x itself is
        // passed unchanged to drawText, which aligns each line with the same anchor.
        if((anchor & 1) > 0)
        {
            areaX = x - (width >> 1);
            areaY = y - (height >> 1);
        } else
        if((anchor & 8) > 0)
        {
            areaX = x - width;
            areaY = y;
        }
        int lineTotal = lineCount;
        int lines[] = lineBreaks;
        int lineIndex = 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The clip extends 4 pixels above and 1 below the box so glyph edges near the borders are
        // not cut.
        g.setClip(areaX, areaY - clipMargin, width, height + clipMargin + 1);
        int step = lineSpacing + (frameHeights[0] & 0xff);
        // Lines are stacked with spacing only between them; 3 lines of step 11 with spacing 1 give
        // 32.
        int totalHeight = step * lineTotal - lineSpacing;
        // With HCENTER, text shorter than the box is centred vertically; taller text starts at the
        // box top.
        if((anchor & 1) > 0)
            if(totalHeight >= height)
                y -= height >> 1;
            else
                y -= totalHeight >> 1;
        if(totalHeight >= height && startOffset >= scrollDelay)
        {
            int shift;
            // Scrolls up by startOffset - scrollDelay and wraps with period totalHeight + height.
            // With totalHeight 100, height 40 and offset 200, the shift is -200 + 140 = -60.
            for(shift = -(startOffset - scrollDelay) * 1; shift < -totalHeight; shift += totalHeight + height);
            y += shift;
        }
        if((lineIndex = (areaY - step - y) / step) < 0)
            lineIndex = 0;
        int curY = y + lineIndex * step;
        // Keeps the palette in effect before drawing, which is restored when the loop ends.
        savedPalette = currentPalette;
        for(; lineIndex < lineTotal; lineIndex++)
        {
            // Each line runs from just after the previous break character up to its own break,
            // excluding both.
            rangeStart = lineIndex > 0 ? lines[lineIndex - 1] + 1 : 0;
            rangeEnd = lines[lineIndex];
            if(curY >= areaY - step && curY < areaY + height)
            {
                // After a '|' the palette returns to the saved one. The backward scan then applies
                // the nearest earlier '^' in the same source line, so a colour started before a
                // wrap carries onto the continuation line.
                if(lineIndex > 0 && s.charAt(lines[lineIndex - 1]) == 124)
                    currentPalette = savedPalette;
                for(int j = rangeStart; j >= 0 && j < s.length(); j--)
                {
                    int ch = s.charAt(j) & 0xff;
                    if(ch == 124)
                        break;
                    if(ch == 94)
                    {
                        currentPalette = Character.isDigit(s.charAt(j + 1)) ? s.charAt(j + 1) - 48 :
                                         (s.charAt(j + 1) - 97) + 10;
                        break;
                    }
                }

                // With the range set, drawText draws only this line, measuring just that range for
                // its anchor.
                drawText(g, s, x, curY, anchor);
            }
            curY += step;
            // Stops once the next line would begin below the box.
            if(curY < areaY + height)
                continue;
            break;
        }

        // The ranges go back to -1 so later measureText and drawText calls use whole strings, and
        // the caller's clip is restored.
        currentPalette = savedPalette;
        rangeStart = -1;
        rangeEnd = -1;
        g.setClip(clipX, clipY, clipW, clipH);
        if(!verticalCenter)
            return totalHeight - startOffset;
        if(totalHeight < height || startOffset < scrollDelay)
            return totalHeight - height;
        else
            return 1;
    }

    /**
     * Requests garbage collection, then yields up to ten times, stopping early once free memory
     * reads below the value taken at the start.
     */
    static void collectGarbage()
    {
        long freeBefore = Runtime.getRuntime().freeMemory();
        System.gc();
        for(int i = 1; i <= 10; i++)
        {
            Thread.yield();
            if(Runtime.getRuntime().freeMemory() < freeBefore)
                break;
        }

    }
}
