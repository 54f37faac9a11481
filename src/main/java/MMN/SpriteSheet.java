package MMN;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A packed sprite sheet: plain-colour modules, frames built from modules and panel elements,
 * animations over frames, map points per frame, colour palettes, and an optional bitmap font.
 * Entry layout (little-endian), as res/mmn.py writes it:
 *   u8 flags (bit 0: font follows)
 *   u16 modules, each: u8 w, u8 h, u8 colour index
 *   u8 palettes, u8 colours per palette, then palettes * colours * u24 RGB
 *   u16 frames, each: u8 parts, each part: u8 kind (0 module, 1 element), u8 id, s16 x, s16 y,
 *       and for an element u8 type, u8 selEnd (handed to PlayerCanvas.drawItemInfo)
 *   u16 animations, each: u8 length, then length * (u16 frame, u8 duration; 0 = hold)
 *   u16 points, each: u16 frame, u8 map id, s16 x, s16 y
 *   font: u8 first char, u8 count, u8 glyph width, u8 glyph height, u8 line height, u8 advance,
 *       then count * width column bytes (bit 0 = top row)
 * Coordinates of the rectangle methods are fixed point (8 fraction bits), as SpriteNode keeps them.
 */
final class SpriteSheet {
    // Scratch pixels for building images; allocated again when null or too small.
    static int[] pixelBuffer;
    // Size of the last text measured by layoutText.
    static int textWidth;
    static int textHeight;
    // Frames per animation.
    byte[] frameCounts;
    // Palette in use: selects the row of colors when drawing.
    int palette;
    // Cached frame images: [palette slot][frame].
    Image[][] images;
    // RGB colours: [palette][colour index].
    int[][] colors;
    // Number of palettes.
    int paletteCount;
    int moduleCount;
    int delay;

    private int[] moduleW;
    private int[] moduleH;
    private int[] moduleColor;
    private short[][] parts;
    private short[][] animFrames;
    private byte[][] durations;
    private short[] points;
    private int fontFirst;
    private int fontCount;
    private int glyphW;
    private int glyphH;
    private int lineHeight;
    private int advance;
    private byte[] glyphs;
    private Image[][] glyphImages;
    private int pos;
    private byte[] data;

    private int u8() {
        return data[pos++] & 0xFF;
    }

    private int u16() {
        return u8() | (u8() << 8);
    }

    private int s16() {
        return (short) u16();
    }

    void load(byte[] source, int offset, int frameDelay, boolean keep) {
        data = source;
        pos = offset;
        delay = frameDelay;
        int flags = u8();
        moduleCount = u16();
        moduleW = new int[moduleCount];
        moduleH = new int[moduleCount];
        moduleColor = new int[moduleCount];
        for (int i = 0; i < moduleCount; i++) {
            moduleW[i] = u8();
            moduleH[i] = u8();
            moduleColor[i] = u8();
        }
        paletteCount = u8();
        int count = u8();
        colors = new int[paletteCount][count];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < count; c++) {
                colors[p][c] = u8() << 16 | u8() << 8 | u8();
            }
        }
        int frames = u16();
        parts = new short[frames][];
        for (int f = 0; f < frames; f++) {
            int n = u8();
            parts[f] = new short[n * 6];
            for (int i = 0; i < n; i++) {
                int kind = u8();
                parts[f][i * 6] = (short) kind;
                parts[f][i * 6 + 1] = (short) u8();
                parts[f][i * 6 + 2] = (short) s16();
                parts[f][i * 6 + 3] = (short) s16();
                if (kind == 1) {
                    parts[f][i * 6 + 4] = (short) u8();
                    parts[f][i * 6 + 5] = (short) u8();
                }
            }
        }
        int anims = u16();
        frameCounts = new byte[anims];
        animFrames = new short[anims][];
        durations = new byte[anims][];
        for (int a = 0; a < anims; a++) {
            int n = u8();
            frameCounts[a] = (byte) n;
            animFrames[a] = new short[n];
            durations[a] = new byte[n];
            for (int i = 0; i < n; i++) {
                animFrames[a][i] = (short) u16();
                durations[a][i] = (byte) u8();
            }
        }
        int n = u16();
        points = new short[n * 4];
        for (int i = 0; i < n; i++) {
            points[i * 4] = (short) u16();
            points[i * 4 + 1] = (short) u8();
            points[i * 4 + 2] = (short) s16();
            points[i * 4 + 3] = (short) s16();
        }
        if ((flags & 1) != 0) {
            fontFirst = u8();
            fontCount = u8();
            glyphW = u8();
            glyphH = u8();
            lineHeight = u8();
            advance = u8();
            glyphs = new byte[fontCount * glyphW];
            System.arraycopy(data, pos, glyphs, 0, glyphs.length);
        }
        data = null;
    }

    /** Caches the frame images of palette 0 (the same job as loadImages(0, 0, -1, -1, 0)). */
    void cacheImages(int palette, int first, int last, int ref, int slot) {
        loadImages(palette, first, last, ref, slot);
    }

    /** Caches the frame images of every palette. */
    void build() {
        for (int p = 0; p < paletteCount; p++) {
            if (images == null || images[p] == null) {
                loadImages(p, 0, -1, -1, p);
            }
        }
    }

    int frameDuration(int anim, int cell) {
        return durations[anim][cell] & 0xFF;
    }

    /** Draws frame cell of animation anim at x, y (pixels). */
    void drawFrame(Graphics g, int anim, int cell, int x, int y, int transform, int a, int b) {
        if (anim < 0 || anim >= animFrames.length || animFrames[anim].length == 0) {
            return;
        }
        drawFrame(g, animFrames[anim][cell % animFrames[anim].length], x, y, transform, a, b);
    }

    /** Draws frame f at x, y (pixels). Transform 1 mirrors it left to right. */
    void drawFrame(Graphics g, int f, int x, int y, int transform, int a, int b) {
        if (f < 0 || f >= parts.length) {
            return;
        }
        short[] p = parts[f];
        Image[] cached = images != null && palette >= 0 && palette < images.length ? images[palette] : null;
        if (cached != null && f < cached.length && cached[f] != null && transform == 0) {
            int[] r = new int[4];
            frameBox(f, 0, r);
            g.drawImage(cached[f], x + r[0], y + r[1], Graphics.TOP | Graphics.LEFT);
        } else {
            int[] pal = colors[palette >= 0 && palette < colors.length ? palette : 0];
            for (int i = 0; i < p.length; i += 6) {
                if (p[i] == 0) {
                    int m = p[i + 1];
                    int px = transform == 1 ? x - p[i + 2] - moduleW[m] : x + p[i + 2];
                    g.setColor(pal[moduleColor[m] % pal.length]);
                    g.fillRect(px, y + p[i + 3], moduleW[m], moduleH[m]);
                }
            }
        }
        for (int i = 0; i < p.length; i += 6) {
            if (p[i] == 1) {
                int px = transform == 1 ? x - p[i + 2] : x + p[i + 2];
                PlayerCanvas.drawItemInfo(g, p[i + 1], p[i + 4], p[i + 5], px, y + p[i + 3]);
            }
        }
    }

    /** Draws every frame of the animation at once. */
    void drawAnimation(Graphics g, int anim, int x, int y, int transform) {
        for (int i = 0; i < animFrames[anim].length; i++) {
            drawFrame(g, animFrames[anim][i], x, y, transform, 0, 0);
        }
    }

    /** Adds the offset of map point mapId of the current frame to xy; xy is returned unchanged without one. */
    int[] mapPoint(int anim, int cell, int[] xy, int transform, int mapId) {
        if (anim < 0 || anim >= animFrames.length || animFrames[anim].length == 0) {
            return xy;
        }
        int f = animFrames[anim][cell % animFrames[anim].length];
        for (int i = 0; i < points.length; i += 4) {
            if (points[i] == f && points[i + 1] == mapId) {
                xy[0] += transform == 1 ? -points[i + 2] : points[i + 2];
                xy[1] += points[i + 3];
                break;
            }
        }
        return xy;
    }

    void getAnimationFrameRect(int[] r, int anim, int cell, int x, int y, int transform, int a, int b) {
        getFrameRect(r, animFrames[anim][cell % animFrames[anim].length], x, y, transform, a, b);
    }

    void getAnimationRect(int[] r, int anim, int x, int y) {
        int[] one = new int[4];
        for (int i = 0; i < animFrames[anim].length; i++) {
            getFrameRect(one, animFrames[anim][i], x, y, 0, 0, 0);
            if (i == 0 || one[0] < r[0]) r[0] = one[0];
            if (i == 0 || one[1] < r[1]) r[1] = one[1];
            if (i == 0 || one[2] > r[2]) r[2] = one[2];
            if (i == 0 || one[3] > r[3]) r[3] = one[3];
        }
    }

    /** r = {x1, y1, x2, y2} of frame f placed at fixed-point x, y. */
    void getFrameRect(int[] r, int f, int x, int y, int transform, int a, int b) {
        frameBox(f, transform, r);
        r[0] = x + (r[0] << 8);
        r[1] = y + (r[1] << 8);
        r[2] = x + (r[2] << 8);
        r[3] = y + (r[3] << 8);
    }

    // Pixel box of the modules of frame f, relative to its origin.
    private void frameBox(int f, int transform, int[] r) {
        r[0] = r[1] = r[2] = r[3] = 0;
        short[] p = parts[f];
        boolean first = true;
        for (int i = 0; i < p.length; i += 6) {
            if (p[i] != 0) {
                continue;
            }
            int m = p[i + 1];
            int x1 = transform == 1 ? -p[i + 2] - moduleW[m] : p[i + 2];
            int y1 = p[i + 3];
            if (first || x1 < r[0]) r[0] = x1;
            if (first || y1 < r[1]) r[1] = y1;
            if (first || x1 + moduleW[m] > r[2]) r[2] = x1 + moduleW[m];
            if (first || y1 + moduleH[m] > r[3]) r[3] = y1 + moduleH[m];
            first = false;
        }
    }

    /** Sets textWidth to the widest line and textHeight to the height of all lines. */
    void layoutText(String text) {
        textWidth = 0;
        textHeight = 0;
        if (text == null) {
            return;
        }
        text = plain(text);
        int start = 0;
        while (true) {
            int end = text.indexOf('\n', start);
            int len = (end < 0 ? text.length() : end) - start;
            if (len * advance > textWidth) {
                textWidth = len * advance;
            }
            textHeight += lineHeight;
            if (end < 0) {
                return;
            }
            start = end + 1;
        }
    }

    /** The text without the braces that mark a name ("{name}"): they are not drawn. */
    private static String plain(String text) {
        StringBuffer b = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '{' && text.charAt(i) != '}') {
                b.append(text.charAt(i));
            }
        }
        return b.toString();
    }

    /**
     * Draws text with the bitmap font; '\n' starts a new line. The anchor is a MIDP anchor for the
     * whole block; style 0 is white and style 1 black.
     */
    void drawString(Graphics g, String text, int x, int y, int anchor, int style) {
        if (text == null || glyphs == null) {
            return;
        }
        text = plain(text);
        layoutText(text);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= textHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= textHeight;
        }
        if (glyphImages == null) {
            glyphImages = new Image[2][fontCount];
        }
        int start = 0;
        while (true) {
            int end = text.indexOf('\n', start);
            String line = text.substring(start, end < 0 ? text.length() : end);
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lx -= line.length() * advance / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx -= line.length() * advance;
            }
            for (int i = 0; i < line.length(); i++) {
                int c = line.charAt(i) - fontFirst;
                if (c < 0 || c >= fontCount) {
                    c = '?' - fontFirst;
                }
                if (glyphImages[style][c] == null) {
                    glyphImages[style][c] = glyph(c, style == 0 ? 0xFFFFFFFF : 0xFF000000);
                }
                g.drawImage(glyphImages[style][c], lx + i * advance, y, Graphics.TOP | Graphics.LEFT);
            }
            if (end < 0) {
                break;
            }
            start = end + 1;
            y += lineHeight;
        }
        layoutText(text);
    }

    private Image glyph(int c, int argb) {
        int[] px = new int[glyphW * glyphH];
        for (int col = 0; col < glyphW; col++) {
            int bits = glyphs[c * glyphW + col];
            for (int row = 0; row < glyphH; row++) {
                if ((bits >> row & 1) != 0) {
                    px[row * glyphW + col] = argb;
                }
            }
        }
        return Image.createRGBImage(px, glyphW, glyphH, true);
    }

    /**
     * Builds the images of frames first..last (-1 = to the end) in the given palette and stores
     * them in images[slot].
     */
    void loadImages(int palette, int first, int last, int ref, int slot) {
        if (last < 0) {
            last = parts.length - 1;
        }
        if (images == null) {
            images = new Image[paletteCount > slot ? paletteCount : slot + 1][];
        }
        if (images[slot] == null) {
            images[slot] = new Image[parts.length];
        }
        int[] pal = colors[palette < colors.length ? palette : 0];
        int[] r = new int[4];
        for (int f = first; f <= last; f++) {
            frameBox(f, 0, r);
            int w = r[2] - r[0];
            int h = r[3] - r[1];
            if (w <= 0 || h <= 0) {
                continue;
            }
            if (pixelBuffer == null || pixelBuffer.length < w * h) {
                pixelBuffer = new int[w * h];
            }
            for (int i = 0; i < w * h; i++) {
                pixelBuffer[i] = 0;
            }
            short[] p = parts[f];
            for (int i = 0; i < p.length; i += 6) {
                if (p[i] != 0) {
                    continue;
                }
                int m = p[i + 1];
                int argb = 0xFF000000 | pal[moduleColor[m] % pal.length];
                for (int yy = 0; yy < moduleH[m]; yy++) {
                    for (int xx = 0; xx < moduleW[m]; xx++) {
                        pixelBuffer[(p[i + 3] - r[1] + yy) * w + p[i + 2] - r[0] + xx] = argb;
                    }
                }
            }
            images[slot][f] = Image.createRGBImage(pixelBuffer, w, h, true);
        }
    }

    void releaseImages() {
        images = null;
    }

    void dispose() {
        images = null;
        parts = null;
        animFrames = null;
        durations = null;
        points = null;
        glyphs = null;
        glyphImages = null;
    }
}
