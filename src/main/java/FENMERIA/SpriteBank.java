package FENMERIA;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

final class SpriteBank {

    int[][]      palettes;
    int          paletteCount;
    int          currentPalette;
    boolean      hasTransparency;
    byte[]       frameSizes;
    short[]      groupSizes;
    short[]      groupOffsets;
    byte[]       frameInfo;
    byte[]       charInfo;
    short[]      entryCounts;
    short[]      entryStarts;
    byte[]       entries;
    short        pixelFormat;
    byte[][]     pixelData;
    int[][][]    decodedCache;
    static int   maxLineWidth;
    static int   lineHeight;
    int          lineSpacing = 0;
    int          charSpacing = 0;
    static int   lineStart   = -1;
    static int   lineEnd     = -1;
    static int[] lineWidths  = new int[20];

    SpriteBank() {
    }

    SpriteBank(final String fileName) {
        loadResource(fileName);
    }

    private void loadResource(final String fileName) {
        InputStream stream = null;
        try {
            if (fileBuffer == null) {
                fileBuffer = new byte[101183];
            }
            stream = GameHost.midlet.getClass()
                .getResourceAsStream(new StringBuffer().append("/FENMERIA")
                    .append(fileName).toString());
            // read may stop short of the whole file, so it is called again until the stream ends.
            int total = 0;
            int count;
            while ((count = stream.read(fileBuffer, total, fileBuffer.length - total)) > 0) {
                total += count;
            }
            parseData(fileBuffer, 0);
        } catch (final Exception e) {
        }
        try {
            stream.close();
        } catch (final Exception e) {
        }
        System.gc();
    }

    final void loadWithTransparency(final String fileName,
            final boolean transparent) {
        loadResource(fileName);
        hasTransparency = transparent;
    }

    private void parseData(final byte[] data, final int offsetStart) {
        try {
            System.gc();
            int offset = offsetStart;
            // skip the 6-byte header
            offset++;
            offset++;
            offset++;
            offset++;
            offset++;
            offset++;
            final int frameSizeCount = (short) (data[offset++] & 0xFF
                    | (data[offset++] & 0xFF) << 8);

            if (frameSizeCount > 0) {
                frameSizes = new byte[frameSizeCount << 1];
                System.arraycopy(data, offset, frameSizes, 0,
                    frameSizes.length);
                offset += frameSizes.length;
            }
            final int charInfoCount = (short) (data[offset++] & 0xFF
                    | (data[offset++] & 0xFF) << 8);
            if (charInfoCount > 0) {
                charInfo = new byte[charInfoCount << 2];
                System.arraycopy(data, offset, charInfo, 0, charInfo.length);
                offset += charInfo.length;
            }
            final int groupCount = (short) (data[offset++] & 0xFF
                    | (data[offset++] & 0xFF) << 8);
            if (groupCount > 0) {
                groupSizes = new short[groupCount];
                groupOffsets = new short[groupCount];
                for (int i = 0; i < groupCount; i++) {
                    groupSizes[i] = (short) (data[offset++] & 0xFF
                            | (data[offset++] & 0xFF) << 8);
                    groupOffsets[i] = (short) (data[offset++] & 0xFF
                            | (data[offset++] & 0xFF) << 8);
                }
                final int frameInfoLength = groupCount << 2;
                frameInfo = new byte[frameInfoLength];
                for (int j = 0; j < frameInfoLength; j++) {
                    frameInfo[j] = data[offset++];
                }
            }
            final int entryCount = (short) (data[offset++] & 0xFF
                    | (data[offset++] & 0xFF) << 8);
            if (entryCount > 0) {
                entries = new byte[entryCount * 5];
                System.arraycopy(data, offset, entries, 0, entries.length);
                offset += entries.length;
            }
            final int entryStartCount = (short) (data[offset++] & 0xFF
                    | (data[offset++] & 0xFF) << 8);
            if (entryStartCount > 0) {
                entryCounts = new short[entryStartCount];
                entryStarts = new short[entryStartCount];
                for (int j = 0; j < entryStartCount; j++) {
                    entryCounts[j] = (short) (data[offset++] & 0xFF
                            | (data[offset++] & 0xFF) << 8);
                    entryStarts[j] = (short) (data[offset++] & 0xFF
                            | (data[offset++] & 0xFF) << 8);
                }
            }
            final short format = (short) (data[offset++] & 0xFF
                    | (data[offset++] & 0xFF) << 8);
            paletteCount = data[offset++] & 0xFF;
            final int colorCount = data[offset++] & 0xFF;
            palettes = new int[16][];
            for (int pal = 0; pal < paletteCount; pal++) {
                palettes[pal] = new int[colorCount];
                switch (format) {
                    case -30584:
                        // 32-bit little-endian ARGB entries
                        for (int c = 0; c < colorCount; c++) {
                            final int b0 = data[offset++] & 0xFF;
                            final int b1 = data[offset++] & 0xFF;
                            final int b2 = data[offset++] & 0xFF;
                            final int b3 = data[offset++] & 0xFF;
                            final int argb = b0 | b1 << 8 | b2 << 16 | b3 << 24;
                            if ((argb & 0xFF000000) != -16777216) {
                                hasTransparency = true;
                            }
                            palettes[pal][c] = argb;
                        }
                        break;
                    case 17476:
                        // 16-bit ARGB4444 entries expanded to 8 bits per channel
                        for (int c = 0; c < colorCount; c++) {
                            final int rgb12 = data[offset++] & 0xFF
                                    | (data[offset++] & 0xFF) << 8;
                            if ((rgb12 & 0xF000) != 61440) {
                                hasTransparency = true;
                            }
                            palettes[pal][c] = (rgb12 & 0xF000) << 16
                                    | (rgb12 & 0xF000) << 12
                                    | (rgb12 & 0xF00) << 12
                                    | (rgb12 & 0xF00) << 8
                                    | (rgb12 & 0xF0) << 8 | (rgb12 & 0xF0) << 4
                                    | (rgb12 & 0xF) << 4
                                    | rgb12 & 0xF;
                        }
                        break;
                }
            }
            pixelFormat = (short) (data[offset++] & 0xFF
                    | (data[offset++] & 0xFF) << 8);
            if (frameSizeCount > 0) {
                pixelData = new byte[frameSizeCount][];
                for (int i = 0; i < frameSizeCount; i++) {
                    final short dataSize = (short) (data[offset++] & 0xFF
                            | (data[offset++] & 0xFF) << 8);
                    pixelData[i] = new byte[dataSize];
                    System.arraycopy(data, offset, pixelData[i], 0, dataSize);
                    offset += dataSize;
                }
            }
        } catch (final Exception e) {
            return;
        }
    }

    final void decode() {
        decodeAllFrames();
    }

    public final void decodeAllFrames() {
        final int frameCount = frameSizes.length >> 1;
        decodedCache = new int[frameCount][paletteCount][];
        for (int frame = 0; frame < frameCount; frame++) {
            for (int pal = 0; pal < paletteCount; pal++) {
                decodeFrame(frame, pal);
                final int width = frameSizes[frame << 1] & 0xFF;
                final int height = frameSizes[(frame << 1) + 1] & 0xFF;
                decodedCache[frame][pal] = new int[width * height];
                System.arraycopy(pixelBuffer, 0, decodedCache[frame][pal], 0,
                    width * height);
            }
        }
        pixelData = null;
        System.gc();
    }

    final void decodeRange(final int palette, final int start,
            final int end) {
        int rangeEnd = end;
        if (rangeEnd == -1) {
            rangeEnd = (frameSizes.length >> 1) - 1;
        }
        for (int frame = start; frame <= rangeEnd; frame++) {
            decodeFrame(frame, palette);
        }
    }

    final int getEntryAttr(final int sequence, final int index) {
        final int entryOffset = (entryStarts[sequence] + index) * 5;
        return entries[entryOffset + 1] & 0xFF;
    }

    final int getEntryCount(final int sequence) {
        return entryCounts[sequence];
    }

    final int getFrameWidth(final int frame) {
        return frameSizes[frame << 1] & 0xFF;
    }

    final int getFrameHeight(final int frame) {
        return frameSizes[(frame << 1) + 1] & 0xFF;
    }

    final int getEntryX(final int sequence, final int index) {
        final int entryOffset = (entryStarts[sequence] + index) * 5;
        return entries[entryOffset + 2];
    }

    final int getFrameInfo(final int frame) {
        return frameInfo[(frame << 2) + 3] & 0xFF;
    }

    final void drawEntry(final Graphics graphics, final int sequence,
            final int index, final int x, final int y, final int flags,
            final int anchorX, final int anchorY) {
        final int entryOffset = (entryStarts[sequence] + index) * 5;
        int group = entries[entryOffset] & 0xFF;
        group |= (entries[entryOffset + 4] & 0xC0) << 2;
        final int offsetX = (flags & 0x1) != 0 ? anchorX
                + entries[entryOffset + 2] : anchorX
                        - entries[entryOffset + 2];
        final int offsetY = (flags & 0x2) != 0 ? anchorY
                + entries[entryOffset + 3] : anchorY
                        - entries[entryOffset + 3];
        drawGroup(graphics, group, x - offsetX, y - offsetY, flags
                ^ entries[entryOffset + 4] & 0xF, offsetX, offsetY);
    }

    final void drawGroup(final Graphics graphics, final int groupIndex,
            final int x, final int y, final int flags, final int offsetX,
            final int offsetY) {
        final short count = groupSizes[groupIndex];
        for (int i = 0; i < count; i++) {
            drawSprite(graphics, groupIndex, i, x, y, flags);
        }
    }

    private void drawSprite(final Graphics graphics, final int groupIndex,
            final int spriteIndex, final int x, final int y, final int flags) {
        final int infoOffset = (groupOffsets[groupIndex] + spriteIndex) << 2;
        int spriteFrame = charInfo[infoOffset] & 0xFF;
        spriteFrame |= (charInfo[infoOffset + 3] & 0xC0) << 2;
        int drawX;
        if ((flags & 0x1) != 0) {
            drawX = x - charInfo[infoOffset + 1];
        } else {
            drawX = x + charInfo[infoOffset + 1];
        }
        int drawY;
        if ((flags & 0x2) != 0) {
            drawY = y - charInfo[infoOffset + 2];
        } else {
            drawY = y + charInfo[infoOffset + 2];
        }
        if ((flags & 0x1) != 0) {
            drawX -= frameSizes[spriteFrame << 1] & 0xFF;
        }
        if ((flags & 0x2) != 0) {
            drawY -= frameSizes[(spriteFrame << 1) + 1] & 0xFF;
        }
        drawFrame(graphics, spriteFrame, drawX, drawY, flags
                ^ charInfo[infoOffset + 3] & 0xF);
    }

    final void drawFrame(final Graphics graphics, final int frame, final int x,
            final int y, final int flags) {
        final int sizeOffset = frame << 1;
        final int width = frameSizes[sizeOffset] & 0xFF;
        final int height = frameSizes[sizeOffset + 1] & 0xFF;
        if (width <= 0 || height <= 0) {
            return;
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipW = graphics.getClipWidth();
        final int clipH = graphics.getClipHeight();
        if (x + width < clipX || y + height < clipY || x >= clipX + clipW
                || y >= clipY + clipH) {
            return;
        }
        if (decodedCache != null && decodedCache[frame] != null &&
                decodedCache[frame][currentPalette] != null) {
            final int[] cached = decodedCache[frame][currentPalette];
            System.arraycopy(cached, 0, pixelBuffer, 0, cached.length);
        } else {
            decodeFrame(frame, currentPalette);
        }
        drawPixels(graphics, x, y, width, height, flags);
    }

    private void decodeFrame(final int frame, final int palette) {
        if (pixelData == null || pixelData[frame] == null) {
            return;
        }
        final int[] colors = palettes[palette];
        if (colors == null) {
            return;
        }
        final int sizeOffset = frame << 1;
        final int width = frameSizes[sizeOffset] & 0xFF;
        final int height = frameSizes[sizeOffset + 1] & 0xFF;
        if (pixelFormat == 512) {
            final byte[] data = pixelData[frame];
            int srcIdx = 0;
            int dstIdx = 0;
            final int total = width * height;
            while (dstIdx < total) {
                pixelBuffer[dstIdx++] = colors[data[srcIdx] >> 7 & 0x1];
                pixelBuffer[dstIdx++] = colors[data[srcIdx] >> 6 & 0x1];
                pixelBuffer[dstIdx++] = colors[data[srcIdx] >> 5 & 0x1];
                pixelBuffer[dstIdx++] = colors[data[srcIdx] >> 4 & 0x1];
                pixelBuffer[dstIdx++] = colors[data[srcIdx] >> 3 & 0x1];
                pixelBuffer[dstIdx++] = colors[data[srcIdx] >> 2 & 0x1];
                pixelBuffer[dstIdx++] = colors[data[srcIdx] >> 1 & 0x1];
                pixelBuffer[dstIdx++] = colors[data[srcIdx] & 0x1];
                srcIdx++;
            }
            return;
        }
        if (pixelFormat == 1024) {
            final byte[] data = pixelData[frame];
            int srcIdx = 0;
            int dstIdx = 0;
            final int total = width * height;
            while (dstIdx < total) {
                pixelBuffer[dstIdx++] = colors[data[srcIdx] >> 6 & 0x3];
                pixelBuffer[dstIdx++] = colors[data[srcIdx] >> 4 & 0x3];
                pixelBuffer[dstIdx++] = colors[data[srcIdx] >> 2 & 0x3];
                pixelBuffer[dstIdx++] = colors[data[srcIdx] & 0x3];
                srcIdx++;
            }
            return;
        }
        if (pixelFormat == 5632) {
            final byte[] data = pixelData[frame];
            int srcIdx = 0;
            int dstIdx = 0;
            final int total = width * height;
            while (dstIdx < total) {
                pixelBuffer[dstIdx++] = colors[data[srcIdx] >> 4 & 0xF];
                pixelBuffer[dstIdx++] = colors[data[srcIdx] & 0xF];
                srcIdx++;
            }
            return;
        }
        if (pixelFormat == 22018) {
            final byte[] data = pixelData[frame];
            int srcIdx = 0;
            int dstIdx = 0;
            final int total = width * height;
            while (dstIdx < total) {
                pixelBuffer[dstIdx++] = colors[data[srcIdx++] & 0xFF];
            }
            return;
        }
        if (pixelFormat == 10225) {
            // run-length encoded: values above 127 give a repeat count
            final byte[] data = pixelData[frame];
            int srcIdx = 0;
            int dstIdx = 0;
            final int total = width * height;
            while (dstIdx < total) {
                int value = data[srcIdx++] & 0xFF;
                if (value > 127) {
                    final int color = colors[data[srcIdx++] & 0xFF];
                    value -= 128;
                    while (value-- > 0) {
                        pixelBuffer[dstIdx++] = color;
                    }
                } else {
                    pixelBuffer[dstIdx++] = colors[value];
                }
            }
        }
    }

    final void setPalette(final int palette) {
        if (palette != currentPalette) {
            currentPalette = palette;
        }
    }

    final void measureText(final String text) {
        maxLineWidth = 0;
        lineHeight = frameSizes[1] & 0xFF;
        int lineWidth = 0;
        int lineCount = 0;
        final int start = lineStart >= 0 ? lineStart : 0;
        final int end = lineEnd >= 0 ? lineEnd : text.length();
        for (int i = start; i < end; i++) {
            final int ch = text.charAt(i) & 0xFF;
            if (ch == 10) {
                if (lineWidth > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
                lineWidths[lineCount++] = lineWidth;
                lineWidth = 0;
                lineHeight += lineSpacing + (frameSizes[1] & 0xFF);
            } else if (ch < 32) {
                switch (ch) {
                    case 1:
                        i++;
                        text.charAt(i);
                        break;
                }
            } else {
                final int charOffset = ch << 2;
                final int charFrame = charInfo[charOffset] & 0xFF;
                lineWidth += (frameSizes[charFrame << 1]
                        + charInfo[charOffset + 1] + charInfo[1]);
                if (ch != 32) {
                    lineWidth += charSpacing;
                }
            }
        }
        if (lineWidth > maxLineWidth) {
            maxLineWidth = lineWidth;
        }
        lineWidths[lineCount] = lineWidth;
        if (maxLineWidth > 0) {
            maxLineWidth -= charInfo[1];
        }
    }

    final void drawText(final Graphics graphics, final String text,
            final int x, final int y, final int flags) {
        int drawX = x;
        int drawY = y + charInfo[2];
        if ((flags & 43) != 0) {
            measureText(text);
            if ((flags & 32) != 0) {
                drawY -= lineHeight;
            } else if ((flags & 2) != 0) {
                drawY -= lineHeight >> 1;
            }
            if ((flags & 8) != 0) {
                drawX -= maxLineWidth;
            } else if ((flags & 1) != 0) {
                drawX -= maxLineWidth >> 1;
            }
        }
        final int startX = drawX;
        final int startY = drawY;
        final int savedPalette = currentPalette;
        final int start = lineStart >= 0 ? lineStart : 0;
        final int end = lineEnd >= 0 ? lineEnd : text.length();
        for (int i = start; i < end; i++) {
            final int ch = text.charAt(i) & 0xFF;
            if (ch == 32) {
                drawX += (frameSizes[0] & 0xFF) + charInfo[1];
            } else if (ch == 10) {
                drawX = startX;
                drawY += lineSpacing + (frameSizes[1] & 0xFF);
            } else if (ch < 32) {
                switch (ch) {
                    case 1:
                        // control code 1 selects the palette given by the next digit
                        i++;
                        final char codeChar = text.charAt(i);
                        switch (codeChar) {
                            case 48:
                                currentPalette = 0;
                                break;
                            case 49:
                                currentPalette = 1;
                                break;
                            case 50:
                                currentPalette = 2;
                                break;
                            case 51:
                                currentPalette = 3;
                                break;
                        }
                        break;
                    case 2:
                        drawY += lineSpacing + (frameSizes[1] & 0xFF) >> 1;
                        break;
                }
            } else {
                final int charOffset = ch << 2;
                final int charFrame = charInfo[charOffset] & 0xFF;
                drawFrame(graphics, charFrame,
                        drawX + charInfo[charOffset + 1],
                        drawY + charInfo[charOffset + 2], 0);
                drawX += (frameSizes[charFrame << 1]
                        + charInfo[charOffset + 1] + charInfo[1]);
                if (ch != 32) {
                    drawX += charSpacing;
                }
            }
        }
        currentPalette = savedPalette;
    }

    final void drawMultilineText(final Graphics graphics, final String text,
            final int x, final int y, final int flags) {
        int lineCount = 0;
        final int textLen = text.length();
        final int[] newlinePositions = new int[100];
        for (int i = 0; i < textLen; i++) {
            if (text.charAt(i) == '\n' || text.charAt(i) == '\u0002') {
                newlinePositions[lineCount++] = i;
            }
        }
        newlinePositions[lineCount++] = textLen;
        final int lineHeight = lineSpacing + (frameSizes[1] & 0xFF);
        int totalHeight = lineHeight * (lineCount - 1)
                + (frameSizes[1] & 0xFF);
        int drawFlags = flags;
        int drawY = y;
        if ((drawFlags & 32) != 0) {
            drawY -= totalHeight;
        } else if ((drawFlags & 2) != 0) {
            drawY -= totalHeight >> 1;
        }
        drawFlags &= -3;
        drawFlags &= -33;
        int yOffset = 0;
        for (int i = 0; i < lineCount; i++) {
            lineStart = i > 0 ? newlinePositions[i - 1] + 1 : 0;
            lineEnd = newlinePositions[i];
            drawText(graphics, text, x, drawY + yOffset, drawFlags);
            if (lineStart < text.length()) {
                yOffset += text.charAt(lineStart) == '\u0002' ? lineHeight >> 1
                        : lineHeight;
            }
        }
        lineStart = -1;
        lineEnd = -1;
    }

    final void drawFormattedText(final Graphics graphics, final String text,
            final int x, final int y, final int flags, final int maxWidth,
            final boolean multiline) {
        String formatted = wrapText(text, maxWidth);
        if (multiline) {
            drawMultilineText(graphics, formatted, x, y, flags);
        } else {
            drawText(graphics, formatted, x, y, flags);
        }
    }

    final String wrapText(final String text, final int maxWidth) {
        String result = "";
        if (text == null || text.length() == 0) {
            return result;
        }
        String segment = null;
        int lineStart = 0;
        int newlineIdx = text.indexOf('\n', lineStart);
        while (newlineIdx != -1) {
            segment = wrapLine(text.substring(lineStart, newlineIdx), maxWidth);
            result = new StringBuffer().append(result).append(segment)
                .toString();
            lineStart = newlineIdx;
            newlineIdx = text.indexOf('\n', lineStart + 1);
        }
        segment = wrapLine(text.substring(lineStart, text.length()),
            maxWidth);
        result = new StringBuffer().append(result).append(segment).toString();
        return result;
    }

    private String wrapLine(final String line, final int maxWidth) {
        String result = "";
        String word = "";
        if (line == null || line.trim().length() == 0) {
            return "\n";
        }
        int wordStart = 0;
        int spaceIdx = line.indexOf(' ', wordStart);
        while (spaceIdx != -1) {
            final String currentWord = line.substring(wordStart, spaceIdx);
            int nextSpace = line.indexOf(' ', spaceIdx + 1);
            if (nextSpace == -1) {
                nextSpace = line.length();
            }
            final String nextToken = line.substring(spaceIdx, nextSpace);
            String combined = currentWord;
            // keep punctuation on the same line as the preceding word
            if (nextToken.trim().length() > 0) {
                final int nextChar = nextToken.trim().charAt(0) & 0xFF;
                if (nextChar == 44 || nextChar == 46 || nextChar == 59
                        || nextChar == 58 || nextChar == 33
                        || nextChar == 63) {
                    combined = new StringBuffer().append(currentWord)
                        .append(nextToken).toString();
                    spaceIdx = nextSpace;
                }
            }
            final int testWidth = measureWidth(
                new StringBuffer().append(word).append(combined).toString());
            if (testWidth > maxWidth && word.length() > 0) {
                result = new StringBuffer().append(result).append(word)
                    .append("\n").toString();
                if (combined.length() > 0 && combined.charAt(0) == ' ') {
                    combined = combined.substring(1, combined.length());
                }
                word = combined;
            } else {
                word = new StringBuffer().append(word).append(combined)
                    .toString();
            }
            wordStart = spaceIdx;
            spaceIdx = line.indexOf(' ', wordStart + 1);
        }
        String lastWord = line.substring(wordStart, line.length());
        final int lastWidth = measureWidth(
            new StringBuffer().append(word).append(lastWord).toString());
        if (lastWidth > maxWidth && word.length() > 0) {
            result = new StringBuffer().append(result).append(word)
                .append("\n").toString();
            if (lastWord.length() > 0 && lastWord.charAt(0) == ' ') {
                lastWord = lastWord.substring(1, lastWord.length());
            }
            word = lastWord.trim();
        } else {
            word = new StringBuffer().append(word).append(lastWord)
                .toString();
        }
        return new StringBuffer().append(result).append(word)
            .toString();
    }

    private int measureWidth(final String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            final int ch = text.charAt(i) & 0xFF;
            if (ch == 1) {
                i++;
            } else {
                final int charOffset = ch << 2;
                final int charFrame = charInfo[charOffset] & 0xFF;
                width += (frameSizes[charFrame << 1]
                        + charInfo[charOffset + 1] + charInfo[1]);
                if (ch != 32) {
                    width += charSpacing;
                }
            }
        }
        return width;
    }

    private void drawPixels(final Graphics graphics, final int x,
            final int y, final int width, final int height,
            final int flags) {
        if (flags != 0) {
            if ((flags & 0x1) != 0) {
                int rowStart = 0;
                final int halfWidth = width >> 1;
                for (int row = 0; row < height; row++) {
                    int left = rowStart;
                    int right = rowStart + width - 1;
                    for (int col = 0; col < halfWidth; col++) {
                        final int temp = pixelBuffer[left];
                        pixelBuffer[left++] = pixelBuffer[right];
                        pixelBuffer[right--] = temp;
                    }
                    rowStart += width;
                }
            }
            if ((flags & 0x2) != 0) {
                final int[] temp = new int[width];
                int top = 0;
                int bottom = width * (height - 1);
                final int halfHeight = height >> 1;
                for (int row = 0; row < halfHeight; row++) {
                    System.arraycopy(pixelBuffer, top, temp, 0, width);
                    System.arraycopy(pixelBuffer, bottom, pixelBuffer, top,
                        width);
                    System.arraycopy(temp, 0, pixelBuffer, bottom, width);
                    top += width;
                    bottom -= width;
                }
            }
        }
        graphics.drawRGB(pixelBuffer, 0, width, x, y, width, height,
            hasTransparency);
    }

    static int[]  pixelBuffer;
    static byte[] fileBuffer;
}
