"""The launcher's resources (package jukebox; formats in shared notes/launcher.md section 4).

/d_init         logo, menu panels, cursor
/d_jb_texts     the 79 texts, one table per language (EN, FR, DE, ES, IT)
/d_jb_sprite    three bitmap fonts (titles, UI, descriptions), palettes 0 (white) and 1 (yellow)
/d_snd          a short looping MIDI tune
/d_jb           backdrops, plates, icons, title ring
/d_jb_<CODE>    card front and back for each game
"""
import struct

from common import png, container, write

CODES = ["MBRC", "PSOL", "MHMP", "MMN", "MNBO", "MD3D", "BBRK", "BUBA", "ASP3", "RLCH", "RKRT"]
LANGUAGES = ["EN", "FR", "DE", "ES", "IT"]

# Text index -> text (notes 4.3). "\n" breaks a line where the code draws with drawText.
TEXTS = {
    0: "Loading", 1: "Press 5", 2: "Sound on?", 3: "Yes", 4: "No", 5: "on", 6: "off",
    7: "Menu", 8: "Select", 9: "Back", 10: "Exit the\njukebox?",
    11: "Resume", 12: "Language", 13: "Sound: ", 14: "About", 15: "Exit",
    19: "--------------------",
    20: "Games", 21: "Catalog",
    44: "Buy now", 45: "5: details", 47: "5: play", 48: "About",
    # about roll; 50 names the language of the table, 51 gets MIDlet-Version appended
    49: "Jukebox", 50: "Language: %s", 51: "Version ", 52: "",
    53: "Games", 54: "MBRC  PSOL", 55: "MHMP  MMN", 56: "",
    57: "Catalog", 58: "MNBO  MD3D  BBRK", 59: "BUBA  ASP3", 60: "RLCH  RKRT", 61: "",
    62: "Keys: 2 4 6 8 5", 63: "Left soft: menu", 64: "", 65: "End",
    69: "Welcome", 71: "Jukebox", 72: "Press any key",
    74: "English", 75: "Francais", 76: "Deutsch", 77: "Espanol", 78: "Italiano",
}
for i, code in enumerate(CODES[:4]):
    TEXTS[23 + i] = code                                            # playable game names
for i, code in enumerate(CODES[4:]):
    TEXTS[27 + i] = code                                            # catalog game names
    TEXTS[37 + i] = "%s is a catalog game. Press 5 to buy it." % code  # descriptions
TEXT_COUNT = 79  # indices with no entry above are unused: "unused"


def texts(lang):
    """Record 2i: the strings, each ended by a 0 byte; record 2i+1: u16 count, count x u16 end offsets."""
    data, ends = b"", []
    for i in range(TEXT_COUNT):
        s = TEXTS.get(i, "unused")
        if "%s" in s:
            s = s % lang
        data += s.encode("ascii") + b"\0"
        ends.append(len(data))
    return [data, struct.pack("<%dH" % (len(ends) + 1), len(ends), *ends)]


# 5x7 glyphs ('#' set), rows 7 (and an optional 8th row for descenders); empty columns at the sides are cut off.
GLYPHS = {
    "A": [".###.", "#...#", "#...#", "#####", "#...#", "#...#", "#...#"],
    "B": ["####.", "#...#", "#...#", "####.", "#...#", "#...#", "####."],
    "C": [".###.", "#...#", "#....", "#....", "#....", "#...#", ".###."],
    "D": ["####.", "#...#", "#...#", "#...#", "#...#", "#...#", "####."],
    "E": ["#####", "#....", "#....", "####.", "#....", "#....", "#####"],
    "F": ["#####", "#....", "#....", "####.", "#....", "#....", "#...."],
    "G": [".###.", "#...#", "#....", "#.###", "#...#", "#...#", ".####"],
    "H": ["#...#", "#...#", "#...#", "#####", "#...#", "#...#", "#...#"],
    "I": [".###.", "..#..", "..#..", "..#..", "..#..", "..#..", ".###."],
    "J": ["..###", "...#.", "...#.", "...#.", "...#.", "#..#.", ".##.."],
    "K": ["#...#", "#..#.", "#.#..", "##...", "#.#..", "#..#.", "#...#"],
    "L": ["#....", "#....", "#....", "#....", "#....", "#....", "#####"],
    "M": ["#...#", "##.##", "#.#.#", "#.#.#", "#...#", "#...#", "#...#"],
    "N": ["#...#", "#...#", "##..#", "#.#.#", "#..##", "#...#", "#...#"],
    "O": [".###.", "#...#", "#...#", "#...#", "#...#", "#...#", ".###."],
    "P": ["####.", "#...#", "#...#", "####.", "#....", "#....", "#...."],
    "Q": [".###.", "#...#", "#...#", "#...#", "#.#.#", "#..#.", ".##.#"],
    "R": ["####.", "#...#", "#...#", "####.", "#.#..", "#..#.", "#...#"],
    "S": [".####", "#....", "#....", ".###.", "....#", "....#", "####."],
    "T": ["#####", "..#..", "..#..", "..#..", "..#..", "..#..", "..#.."],
    "U": ["#...#", "#...#", "#...#", "#...#", "#...#", "#...#", ".###."],
    "V": ["#...#", "#...#", "#...#", "#...#", "#...#", ".#.#.", "..#.."],
    "W": ["#...#", "#...#", "#...#", "#.#.#", "#.#.#", "#.#.#", ".#.#."],
    "X": ["#...#", "#...#", ".#.#.", "..#..", ".#.#.", "#...#", "#...#"],
    "Y": ["#...#", "#...#", ".#.#.", "..#..", "..#..", "..#..", "..#.."],
    "Z": ["#####", "....#", "...#.", "..#..", ".#...", "#....", "#####"],
    "a": [".....", ".....", ".###.", "....#", ".####", "#...#", ".####"],
    "b": ["#....", "#....", "#.##.", "##..#", "#...#", "#...#", "####."],
    "c": [".....", ".....", ".###.", "#....", "#....", "#...#", ".###."],
    "d": ["....#", "....#", ".##.#", "#..##", "#...#", "#...#", ".####"],
    "e": [".....", ".....", ".###.", "#...#", "#####", "#....", ".###."],
    "f": ["..##.", ".#..#", ".#...", "###..", ".#...", ".#...", ".#..."],
    "g": [".....", ".....", ".####", "#...#", "#...#", ".####", "....#", ".###."],
    "h": ["#....", "#....", "#.##.", "##..#", "#...#", "#...#", "#...#"],
    "i": ["..#..", ".....", ".##..", "..#..", "..#..", "..#..", ".###."],
    "j": ["...#.", ".....", "..##.", "...#.", "...#.", "...#.", "#..#.", ".##.."],
    "k": ["#....", "#....", "#..#.", "#.#..", "##...", "#.#..", "#..#."],
    "l": [".##..", "..#..", "..#..", "..#..", "..#..", "..#..", ".###."],
    "m": [".....", ".....", "##.#.", "#.#.#", "#.#.#", "#...#", "#...#"],
    "n": [".....", ".....", "#.##.", "##..#", "#...#", "#...#", "#...#"],
    "o": [".....", ".....", ".###.", "#...#", "#...#", "#...#", ".###."],
    "p": [".....", ".....", "####.", "#...#", "#...#", "####.", "#....", "#...."],
    "q": [".....", ".....", ".####", "#...#", "#...#", ".####", "....#", "....#"],
    "r": [".....", ".....", "#.##.", "##..#", "#....", "#....", "#...."],
    "s": [".....", ".....", ".####", "#....", ".###.", "....#", "####."],
    "t": [".#...", ".#...", "###..", ".#...", ".#...", ".#..#", "..##."],
    "u": [".....", ".....", "#...#", "#...#", "#...#", "#..##", ".##.#"],
    "v": [".....", ".....", "#...#", "#...#", "#...#", ".#.#.", "..#.."],
    "w": [".....", ".....", "#...#", "#...#", "#.#.#", "#.#.#", ".#.#."],
    "x": [".....", ".....", "#...#", ".#.#.", "..#..", ".#.#.", "#...#"],
    "y": [".....", ".....", "#...#", "#...#", "#...#", ".####", "....#", ".###."],
    "z": [".....", ".....", "#####", "...#.", "..#..", ".#...", "#####"],
    "0": [".###.", "#...#", "#..##", "#.#.#", "##..#", "#...#", ".###."],
    "1": ["..#..", ".##..", "..#..", "..#..", "..#..", "..#..", ".###."],
    "2": [".###.", "#...#", "....#", "...#.", "..#..", ".#...", "#####"],
    "3": ["#####", "...#.", "..#..", "...#.", "....#", "#...#", ".###."],
    "4": ["...#.", "..##.", ".#.#.", "#..#.", "#####", "...#.", "...#."],
    "5": ["#####", "#....", "####.", "....#", "....#", "#...#", ".###."],
    "6": ["..##.", ".#...", "#....", "####.", "#...#", "#...#", ".###."],
    "7": ["#####", "....#", "...#.", "..#..", ".#...", ".#...", ".#..."],
    "8": [".###.", "#...#", "#...#", ".###.", "#...#", "#...#", ".###."],
    "9": [".###.", "#...#", "#...#", ".####", "....#", "...#.", ".##.."],
    "!": ["..#..", "..#..", "..#..", "..#..", "..#..", ".....", "..#.."],
    "?": [".###.", "#...#", "....#", "...#.", "..#..", ".....", "..#.."],
    ".": [".....", ".....", ".....", ".....", ".....", ".##..", ".##.."],
    ",": [".....", ".....", ".....", ".....", ".##..", "..#..", ".#..."],
    ":": [".....", ".##..", ".##..", ".....", ".##..", ".##..", "....."],
    ";": [".....", ".##..", ".##..", ".....", ".##..", "..#..", ".#..."],
    "-": [".....", ".....", ".....", "####.", ".....", ".....", "....."],
    "+": [".....", "..#..", "..#..", "#####", "..#..", "..#..", "....."],
    "=": [".....", ".....", "#####", ".....", "#####", ".....", "....."],
    "/": [".....", "....#", "...#.", "..#..", ".#...", "#....", "....."],
    "'": ["..#..", "..#..", ".#...", ".....", ".....", ".....", "....."],
    '"': [".#.#.", ".#.#.", ".....", ".....", ".....", ".....", "....."],
    "(": ["...#.", "..#..", ".#...", ".#...", ".#...", "..#..", "...#."],
    ")": [".#...", "..#..", "...#.", "...#.", "...#.", "..#..", ".#..."],
    "*": [".....", "#.#.#", ".###.", "#####", ".###.", "#.#.#", "....."],
    "#": [".#.#.", ".#.#.", "#####", ".#.#.", "#####", ".#.#.", ".#.#."],
    "%": ["##...", "##..#", "...#.", "..#..", ".#...", "#..##", "...##"],
    "&": [".##..", "#..#.", "#.#..", ".#...", "#.#.#", "#..#.", ".##.#"],
    "<": ["...#.", "..#..", ".#...", "#....", ".#...", "..#..", "...#."],
    ">": [".#...", "..#..", "...#.", "....#", "...#.", "..#..", ".#..."],
    "_": [".....", ".....", ".....", ".....", ".....", ".....", ".....", "#####"],
    "@": [".###.", "#...#", "#.###", "#.#.#", "#.###", "#....", ".###."],
    "[": [".###.", ".#...", ".#...", ".#...", ".#...", ".#...", ".###."],
    "]": [".###.", "...#.", "...#.", "...#.", "...#.", "...#.", ".###."],
}
CELL_HEIGHT = 8  # 7 rows and a descender row
LINE_HEIGHT = 9  # frame 0's height
SPACE_WIDTH = 3  # frame 0's width


def font(scale, colours):
    """A sheet in the SpriteBank layout (notes 4.4): frame 0 blank (space width, line height), one frame per glyph;
    part c (for character code c, 0-127) points at its glyph's frame, or at frame 0; palettes of 2 ARGB colours
    (0 transparent); 1 bit per pixel."""
    frames = [(SPACE_WIDTH * scale, LINE_HEIGHT * scale, [[0] * (SPACE_WIDTH * scale)] * (LINE_HEIGHT * scale))]
    frame_of = {}
    for ch in sorted(GLYPHS):
        rows = [r.ljust(5, ".") for r in GLYPHS[ch]] + ["....."] * (CELL_HEIGHT - len(GLYPHS[ch]))
        cols = [x for x in range(5) if any(r[x] == "#" for r in rows)]
        left, right = cols[0], cols[-1]
        bits = [[1 if r[x] == "#" else 0 for x in range(left, right + 1) for _ in range(scale)]
                for r in rows for _ in range(scale)]
        frame_of[ord(ch)] = len(frames)
        frames.append((len(bits[0]), len(bits), bits))
    out = bytes(6)                                                   # header (ignored)
    out += struct.pack("<H", len(frames)) + b"".join(struct.pack("<BB", w, h) for w, h, _ in frames)
    # parts: frame, x offset, y offset, flags; part 0 also holds letter spacing (byte 1) and baseline (byte 2)
    parts = [struct.pack("<BbbB", frame_of.get(c, 0), 0, 0, 0) for c in range(128)]
    parts[0] = struct.pack("<BbbB", 0, scale, 0, 0)
    out += struct.pack("<H", len(parts)) + b"".join(parts)
    out += struct.pack("<HHH", 0, 0, 0)                              # no groups, entries, sequences
    out += struct.pack("<HBB", 0x8888, len(colours), 2)
    for c in colours:
        out += struct.pack("<II", 0, c)                              # index 0 transparent, index 1 the colour
    out += struct.pack("<H", 0x0200)                                 # 1 bit per pixel, highest bit first
    for w, h, bits in frames:
        flat = [b for row in bits for b in row]
        flat += [0] * (-len(flat) % 8)
        data = bytes(int("".join(map(str, flat[i:i + 8])), 2) for i in range(0, len(flat), 8))
        out += struct.pack("<H", len(data)) + data
    return out


def midi():
    """Format 0, one track, 96 ticks a beat: a short tune (C E G E C), looped by the player."""
    track = b"\x00\xff\x51\x03\x07\xa1\x20"                          # tempo 500000 us a beat
    track += b"\x00\xc0\x00"                                         # program 0 (piano)
    for note in (60, 64, 67, 64, 60):
        track += b"\x00\x90" + bytes([note, 96]) + b"\x60\x80" + bytes([note, 0])
    track += b"\x00\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track


# A different plain colour per card (front; the back is the same colour, darker).
CARD_COLOURS = [0xD04040, 0x40A040, 0x4060D0, 0xD0A030, 0xA040C0, 0x40B0B0,
                0xE07020, 0x808020, 0x2080E0, 0xC04080, 0x60C060]


def build(outdir):
    write(outdir, "/d_init", container([
        b"",                                     # 0 SpriteSheet.data: nothing
        png(160, 28, 0xC03030),                  # 1 publisher logo
        png(180, 50, 0x283C78),                  # 2 panel top
        png(180, 20, 0x30488C),                  # 3 panel middle
        png(180, 50, 0x283C78),                  # 4 panel bottom
        png(8, 20, 0xFFD040),                    # 5 cursor
    ]))
    write(outdir, "/d_jb_texts", container([r for lang in LANGUAGES for r in texts(lang)]))
    white, yellow = 0xFFFFFFFF, 0xFFFFD040
    write(outdir, "/d_jb_sprite", container([
        font(2, [white, yellow]),                # 0 titles
        font(1, [white, yellow]),                # 1 UI
        font(1, [white, yellow]),                # 2 descriptions and hints
    ]))
    write(outdir, "/d_snd", container([midi()]))
    write(outdir, "/d_jb", container([
        png(240, 320, 0x1E2A78),                 # 0 splash
        png(240, 65, 0x303048),                  # 1 top backdrop
        png(240, 190, 0x0A4060),                 # 2 3D background
        png(240, 65, 0x303048),                  # 3 bottom backdrop
        png(240, 320, 0xA0000000, alpha=True),   # 4 options overlay background (translucent)
        png(240, 190, 0x60FFFFFF, alpha=True),   # 5 category-switch overlay (translucent)
        png(128, 128, 0x808080),                 # 6 fallback card texture
        png(140, 12, 0x5060A0),                  # 7 top plate
        png(140, 12, 0x5060A0),                  # 8 bottom plate
        png(24, 24, 0xE04040),                   # 9 left icon
        png(24, 24, 0x40C040),                   # 10 right icon
        png(240, 50, 0x202030),                  # 11 footer
        png(100, 110, 0xC08020),                 # 12 title ring quarter
    ]))
    for code, colour in zip(CODES, CARD_COLOURS):
        back = ((colour >> 17 & 0x7F) << 16) | ((colour >> 9 & 0x7F) << 8) | (colour >> 1 & 0x7F)
        write(outdir, "/d_jb_" + code, container([png(128, 128, colour), png(128, 128, back)]))


if __name__ == "__main__":
    import sys
    build(sys.argv[1])
