"""FENMERIA's SpriteBank files (launcher notes 4.4, all little-endian):
/FENMERIA/font  a 5x7 bitmap font drawn at twice the size, white, 1 bit per pixel;
/FENMERIA/anim  one looping sequence of four plain-colour squares, 8 bits per pixel.
"""
import struct

from common import write

SCALE = 2

# 5x7 glyphs, rows top to bottom; lower case letters use the upper case glyphs.
GLYPHS = {
    "A": "01110 10001 10001 11111 10001 10001 10001", "B": "11110 10001 10001 11110 10001 10001 11110",
    "C": "01110 10001 10000 10000 10000 10001 01110", "D": "11110 10001 10001 10001 10001 10001 11110",
    "E": "11111 10000 10000 11110 10000 10000 11111", "F": "11111 10000 10000 11110 10000 10000 10000",
    "G": "01110 10001 10000 10111 10001 10001 01111", "H": "10001 10001 10001 11111 10001 10001 10001",
    "I": "01110 00100 00100 00100 00100 00100 01110", "J": "00111 00010 00010 00010 00010 10010 01100",
    "K": "10001 10010 10100 11000 10100 10010 10001", "L": "10000 10000 10000 10000 10000 10000 11111",
    "M": "10001 11011 10101 10101 10001 10001 10001", "N": "10001 10001 11001 10101 10011 10001 10001",
    "O": "01110 10001 10001 10001 10001 10001 01110", "P": "11110 10001 10001 11110 10000 10000 10000",
    "Q": "01110 10001 10001 10001 10101 10010 01101", "R": "11110 10001 10001 11110 10100 10010 10001",
    "S": "01111 10000 10000 01110 00001 00001 11110", "T": "11111 00100 00100 00100 00100 00100 00100",
    "U": "10001 10001 10001 10001 10001 10001 01110", "V": "10001 10001 10001 10001 10001 01010 00100",
    "W": "10001 10001 10001 10101 10101 10101 01010", "X": "10001 10001 01010 00100 01010 10001 10001",
    "Y": "10001 10001 10001 01010 00100 00100 00100", "Z": "11111 00001 00010 00100 01000 10000 11111",
    "0": "01110 10001 10011 10101 11001 10001 01110", "1": "00100 01100 00100 00100 00100 00100 01110",
    "2": "01110 10001 00001 00010 00100 01000 11111", "3": "11111 00010 00100 00010 00001 10001 01110",
    "4": "00010 00110 01010 10010 11111 00010 00010", "5": "11111 10000 11110 00001 00001 10001 01110",
    "6": "00110 01000 10000 11110 10001 10001 01110", "7": "11111 00001 00010 00100 01000 01000 01000",
    "8": "01110 10001 10001 01110 10001 10001 01110", "9": "01110 10001 10001 01111 00001 00010 01100",
    ".": "00000 00000 00000 00000 00000 01100 01100", ",": "00000 00000 00000 00000 01100 00100 01000",
    "!": "00100 00100 00100 00100 00100 00000 00100", "?": "01110 10001 00001 00010 00100 00000 00100",
    "-": "00000 00000 00000 11111 00000 00000 00000", ":": "00000 01100 01100 00000 01100 01100 00000",
    "'": "00100 00100 01000 00000 00000 00000 00000", "/": "00000 00001 00010 00100 01000 10000 00000",
}


def u16(v):
    return struct.pack("<H", v)


def bank(frames, parts, groups, entries, sequences, palettes, pixel_format, pixels):
    """One SpriteBank file.
    frames [(w, h)]; parts [(frame, dx, dy, flips)]; groups [(part count, first part, (x, y, w, h))];
    entries [(group, duration, dx, dy, flips)]; sequences [(entry count, first entry)];
    palettes [[0xAARRGGBB, ...]] (ARGB8888); pixels [bytes] one per frame, in pixel_format."""
    out = bytes(6)  # header, skipped by the reader
    out += u16(len(frames)) + b"".join(struct.pack("BB", w, h) for w, h in frames)
    out += u16(len(parts)) + b"".join(struct.pack("<BbbB", f & 255, dx, dy, (f >> 8) << 6 | fl)
                                      for f, dx, dy, fl in parts)
    out += u16(len(groups)) + b"".join(struct.pack("<HH", n, first) for n, first, _ in groups)
    out += b"".join(struct.pack("<bbBB", *box) for _, _, box in groups)
    out += u16(len(entries)) + b"".join(struct.pack("<BBbbB", g & 255, d, dx, dy, (g >> 8) << 6 | fl)
                                        for g, d, dx, dy, fl in entries)
    out += u16(len(sequences)) + b"".join(struct.pack("<HH", n, first) for n, first in sequences)
    out += u16(0x8888) + struct.pack("BB", len(palettes), len(palettes[0]))
    out += b"".join(struct.pack("<I", c) for pal in palettes for c in pal)
    out += u16(pixel_format) + b"".join(u16(len(p)) + p for p in pixels)
    return out


def bits(rows):
    """1 bit per pixel, rows back to back, first pixel in the top bit, padded to a whole byte."""
    s = "".join(rows)
    s += "0" * (-len(s) % 8)
    return bytes(int(s[i:i + 8], 2) for i in range(0, len(s), 8))


def font():
    # Frame 0 is blank: its width is the space width, its height the line height.
    frames, pixels = [(3 * SCALE, 9 * SCALE)], [bits(["0" * 3 * SCALE] * 9 * SCALE)]
    frame_of = {}
    for ch, glyph in sorted(GLYPHS.items()):
        rows = []
        for row in glyph.split():
            rows += ["".join(b * SCALE for b in row)] * SCALE
        frame_of[ch] = len(frames)
        frames.append((5 * SCALE, 7 * SCALE))
        pixels.append(bits(rows))
    # One part per character code 0-127; char 0's dx is the letter spacing and its dy the baseline.
    parts = [(0, SCALE, 0, 0)]
    for code in range(1, 128):
        parts.append((frame_of.get(chr(code).upper(), 0), 0, SCALE, 0))
    # Colour 0 transparent, 1 white.
    return bank(frames, parts, [], [], [], [[0x00000000, 0xFFFFFFFF]], 0x0200, pixels)


def anim():
    # Four 64x64 squares (red, green, blue, yellow), one group each, shown 4 draws each, looping;
    # the player's position is the squares' top centre.
    colours = [0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFFFFFF00]
    frames = [(64, 64)] * 4
    parts = [(i, -32, 0, 0) for i in range(4)]
    groups = [(1, i, (-32, 0, 64, 64)) for i in range(4)]
    entries = [(i, 4, 0, 0, 0) for i in range(4)]
    pixels = [bytes([i]) * (64 * 64) for i in range(4)]
    return bank(frames, parts, groups, entries, [(4, 0)], [colours], 0x5602, pixels)


def build(outdir):
    write(outdir, "/FENMERIA/font", font())
    write(outdir, "/FENMERIA/anim", anim())
