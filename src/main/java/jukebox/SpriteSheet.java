package jukebox;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A bitmap font in the SpriteBank layout (little-endian): 6-byte header, frame sizes, character
 * parts, part groups, entries, sequences, palettes, pixels. Character c is drawn from part c (its
 * frame and x/y offset); byte 1 of part 0 is the letter spacing and byte 2 the baseline offset;
 * frame 0 gives the width of a space and the line height. prepareSprite turns each palette into
 * images, so after finishLoading drawing needs neither the pixel data nor the decode buffer.
 */
final class SpriteSheet {

  // Decode buffer used by prepareSprite; 16384 ints hold a 128x128 frame.
  static int[] buffer;

  // Record 0 of /d_init; the launcher's sheets take nothing from it.
  static byte[] data;

  static Graphics graphics;

  // Palettes in the sheet: GameScreen prepares one set of images for each.
  int spriteCount;

  // The launcher sets 1 on its three sheets; drawing does not read it.
  int layer;

  // Extra pixels between the lines of drawText and drawLines.
  int lineSpacing;

  int palette;

  byte[] frameSizes;

  byte[] charInfo;

  int[][] palettes;

  int pixelFormat;

  byte[][] pixelData;

  Image[][] images;

  // Graphics.drawRegion transforms for flip bits 0 (horizontal) and 1 (vertical).
  static final int[] flipTransforms =
    { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };

  SpriteSheet() {
  }

  static void setGraphics(Graphics g) {
    graphics = g;
  }

  private static int readShort(byte[] d, int pos) {
    return (d[pos] & 0xFF) | ((d[pos + 1] & 0xFF) << 8);
  }

  void load(byte[] d, int pos) {
    pos += 6;
    int frames = readShort(d, pos);
    pos += 2;
    frameSizes = new byte[frames * 2];
    System.arraycopy(d, pos, frameSizes, 0, frameSizes.length);
    pos += frameSizes.length;
    charInfo = new byte[readShort(d, pos) * 4];
    pos += 2;
    System.arraycopy(d, pos, charInfo, 0, charInfo.length);
    pos += charInfo.length;
    // Groups (4 bytes, then 4 bytes of frame info each), entries (5 bytes) and sequences (4
    // bytes) are not used by text and are skipped.
    pos += 2 + 8 * readShort(d, pos);
    pos += 2 + 5 * readShort(d, pos);
    pos += 2 + 4 * readShort(d, pos);
    int paletteFormat = readShort(d, pos);
    pos += 2;
    spriteCount = d[pos++] & 0xFF;
    int colours = d[pos++] & 0xFF;
    palettes = new int[spriteCount][colours];
    for (int p = 0; p < spriteCount; p++)
      for (int k = 0; k < colours; k++) {
        if (paletteFormat == 0x8888) {
          palettes[p][k] = readShort(d, pos) | (readShort(d, pos + 2) << 16);
          pos += 4;
        } else {
          // ARGB4444: each 4-bit channel fills both nibbles of its byte, 0xF84C gives 0xFF8844CC.
          int c = readShort(d, pos);
          pos += 2;
          palettes[p][k] = ((c & 0xF000) << 16) | ((c & 0xF000) << 12) | ((c & 0xF00) << 12)
            | ((c & 0xF00) << 8) | ((c & 0xF0) << 8) | ((c & 0xF0) << 4) | ((c & 0xF) << 4) | (c & 0xF);
        }
      }
    pixelFormat = readShort(d, pos);
    pos += 2;
    pixelData = new byte[frames][];
    for (int f = 0; f < frames; f++) {
      pixelData[f] = new byte[readShort(d, pos)];
      pos += 2;
      System.arraycopy(d, pos, pixelData[f], 0, pixelData[f].length);
      pos += pixelData[f].length;
    }
    images = new Image[spriteCount][frames];
  }

  /**
   * Builds the images of frames first to last (-1: the last frame) in palette pal, or, when
   * sharedPalette is 0 or more, takes that palette's images instead.
   */
  void prepareSprite(int pal, int first, int last, int sharedPalette) {
    if (last < 0)
      last = (frameSizes.length >> 1) - 1;
    for (int f = first; f <= last; f++) {
      if (sharedPalette >= 0) {
        images[pal][f] = images[sharedPalette][f];
        continue;
      }
      int w = frameSizes[f << 1] & 0xFF;
      int h = frameSizes[(f << 1) + 1] & 0xFF;
      if (w == 0 || h == 0)
        continue;
      decode(pixelData[f], palettes[pal], w * h);
      images[pal][f] = Image.createRGBImage(buffer, w, h, true);
    }
  }

  private void decode(byte[] src, int[] colours, int total) {
    if (pixelFormat == 0x27F1) {
      // A byte above 127 is a run of (byte - 128) pixels of the colour in the next byte.
      int i = 0;
      for (int at = 0; at < total;) {
        int b = src[i++] & 0xFF;
        if (b > 127) {
          int c = colours[src[i++] & 0xFF];
          for (b -= 128; b > 0; b--)
            buffer[at++] = c;
        } else {
          buffer[at++] = colours[b];
        }
      }
      return;
    }
    // Packed indices, highest bits first: 0x0200 1 bit, 0x0400 2, 0x1600 4, 0x5602 8 bits.
    int bits = pixelFormat == 0x0200 ? 1 : pixelFormat == 0x0400 ? 2 : pixelFormat == 0x1600 ? 4 : 8;
    int mask = (1 << bits) - 1;
    for (int at = 0; at < total; at++) {
      int bit = at * bits;
      buffer[at] = colours[(src[bit >> 3] >> (8 - bits - (bit & 7))) & mask];
    }
  }

  // The pixel data is dropped once every palette has its images.
  void finishLoading() {
    pixelData = null;
    palettes = null;
  }

  void setPalette(int pal) {
    palette = pal;
  }

  private int frameOf(int part) {
    return (charInfo[part] & 0xFF) | ((charInfo[part + 3] & 0xC0) << 2);
  }

  private int advance(int ch) {
    if (ch == ' ')
      return (frameSizes[0] & 0xFF) + charInfo[1];
    int part = (ch & 0xFF) << 2;
    return (frameSizes[frameOf(part) << 1] & 0xFF) + charInfo[part + 1] + charInfo[1];
  }

  // Width of characters start to end - 1, without the letter spacing after the last one.
  private int width(String s, int start, int end) {
    int w = 0;
    for (int i = start; i < end; i++)
      w += advance(s.charAt(i));
    return w > 0 ? w - charInfo[1] : 0;
  }

  private int lineHeight() {
    return frameSizes[1] & 0xFF;
  }

  // Anchors as in Graphics: HCENTER, RIGHT, otherwise left.
  private static int alignX(int x, int w, int anchor) {
    if ((anchor & Graphics.RIGHT) != 0)
      return x - w;
    if ((anchor & Graphics.HCENTER) != 0)
      return x - (w >> 1);
    return x;
  }

  // VCENTER, BOTTOM, otherwise top.
  private static int alignY(int y, int h, int anchor) {
    if ((anchor & Graphics.BOTTOM) != 0)
      return y - h;
    if ((anchor & Graphics.VCENTER) != 0)
      return y - (h >> 1);
    return y;
  }

  // Draws characters start to end - 1 with the top left of the line at (x, y).
  private void drawLine(String s, int start, int end, int x, int y) {
    y += charInfo[2];
    for (int i = start; i < end; i++) {
      int ch = s.charAt(i) & 0xFF;
      if (ch != ' ') {
        int part = ch << 2;
        Image image = images[palette][frameOf(part)];
        if (image != null)
          graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
            flipTransforms[charInfo[part + 3] & 3], x + charInfo[part + 1], y + charInfo[part + 2],
            Graphics.TOP | Graphics.LEFT);
      }
      x += advance(ch);
    }
  }

  // One line of text, placed by anchor.
  void drawString(String s, int x, int y, int anchor) {
    int w = width(s, 0, s.length());
    drawLine(s, 0, s.length(), alignX(x, w, anchor), alignY(y, lineHeight(), anchor));
  }

  // Text with '\n' line breaks: the block is placed vertically and each line horizontally by anchor.
  void drawText(String s, int x, int y, int anchor) {
    int lines = 1;
    for (int i = 0; i < s.length(); i++)
      if (s.charAt(i) == '\n')
        lines++;
    short[] ends = new short[lines];
    lines = 0;
    for (int i = 0; i < s.length(); i++)
      if (s.charAt(i) == '\n')
        ends[lines++] = (short) i;
    ends[lines] = (short) s.length();
    drawLines(s, ends, x, y, 0, -1, anchor);
  }

  /**
   * Wraps s at width pixels and returns the end of each line. A line breaks at '\n' or at its
   * last space that keeps it within width; a word wider than width stays on a line of its own.
   * At most maxLines lines are kept (-1: all).
   */
  short[] splitLines(String s, int width, int maxLines) {
    int len = s.length();
    short[] ends = new short[len + 1];
    int count = 0;
    int start = 0;
    int lastSpace = -1;
    for (int i = 0; i <= len; i++) {
      boolean end = i == len || s.charAt(i) == '\n';
      if (end || s.charAt(i) == ' ') {
        if (lastSpace >= start && width(s, start, i) > width) {
          ends[count++] = (short) lastSpace;
          start = lastSpace + 1;
        }
        if (end) {
          ends[count++] = (short) i;
          start = i + 1;
        } else {
          lastSpace = i;
        }
      }
    }
    if (maxLines >= 0 && count > maxLines)
      count = maxLines;
    short[] result = new short[count];
    System.arraycopy(ends, 0, result, 0, count);
    return result;
  }

  /**
   * Draws lines first to last (-1: the last) of s, as split by splitLines; each line starts one
   * character after the previous end. The block is placed vertically and each line horizontally
   * by anchor.
   */
  void drawLines(String s, short[] ends, int x, int y, int first, int last, int anchor) {
    if (last < 0)
      last = ends.length - 1;
    int step = lineHeight() + lineSpacing;
    y = alignY(y, (last - first + 1) * step - lineSpacing, anchor);
    for (int n = first; n <= last; n++) {
      int start = n == 0 ? 0 : ends[n - 1] + 1;
      drawLine(s, start, ends[n], alignX(x, width(s, start, ends[n]), anchor), y);
      y += step;
    }
  }
}
