"""BRBO's resources (package BRBO; formats in shared notes/BRBO.md section 4).

/BRBO/<PACK>          the packed asset files Game.loadAsset reads by id: each asset at its offset, padded with
                      zeros to the size Game's tables give (ASSETS below = those tables)
                      - sprites: TextCanvas blobs (plain colours; fonts are a 5x7 bitmap font)
                      - STRINGS: one string table (all languages share it)
                      - BALANCEDB: tuning values; COMMON_DATA: zeros; sounds: short MIDI files
/BRBO/levels.dat      per-level tables of the five mini-games (GameScreens)
/BRBO/countdown.m3g   the 3D countdown scene in the text form of the JSR-184 stand-in's Loader
"""
import struct

from common import write

# id: (pack, size) as in Game.packOf/assetName/assetSize; offsets are the running sums within a pack.
PACKS = [
    ("SPRITES_GAMELOFT", [29389]),
    ("SPRITES_COMMON", [8668, 33234, 11660, 2042, 9342, 12215, 23158, 6435, 15550, 4530, 235, 5213, 2582, 53850,
                        575, 502, 1002, 2170, 2930, 3228, 57654]),
    ("SPRITES_BG", [55837, 6082, 564]),
    ("SPRITES_MENU", [14418, 6555]),
    ("MUSICS", [6104, 6760]),
    ("SPRITES_COMBINE", [6077]),
    ("SPRITES_BUBBLES", [19617, 6450, 9306, 1602]),
    ("SPRITES_CASINO", [9310, 1492, 21486, 21498, 1949, 1602]),
    ("SPRITES_YESORNO", [9670]),
    ("STRINGS", [14029, 15308, 14804, 14243, 14542, 14208, 14683]),
    ("SPRITES_INTRO", [47273, 28941]),
    ("SPRITES_GRADE", [4529, 5387]),
    ("SPRITES_NUMBERS", [17013]),
    ("BALANCEDB", [778]),
    ("COMMON_DATA", [1710]),
    ("COMMON_GAMESOUNDS", [849, 605, 289, 1284, 4844, 1828, 2420, 4044, 4680, 2532, 294, 339, 409, 4844, 4844, 4844,
                           444, 312, 698, 4044, 1257]),
]

# ---------------------------------------------------------------------------------------------- pixels

# 5x7 glyphs for ' ' .. '_', one 5-bit row each (bit 4 = left column).
FONT = [
    [0, 0, 0, 0, 0, 0, 0], [4, 4, 4, 4, 4, 0, 4], [10, 10, 0, 0, 0, 0, 0], [10, 31, 10, 10, 31, 10, 0],
    [4, 15, 20, 14, 5, 30, 4], [24, 25, 2, 4, 8, 19, 3], [8, 20, 20, 8, 21, 18, 13], [4, 4, 0, 0, 0, 0, 0],
    [2, 4, 8, 8, 8, 4, 2], [8, 4, 2, 2, 2, 4, 8], [0, 4, 21, 14, 21, 4, 0], [0, 4, 4, 31, 4, 4, 0],
    [0, 0, 0, 0, 6, 2, 4], [0, 0, 0, 31, 0, 0, 0], [0, 0, 0, 0, 0, 6, 6], [1, 1, 2, 4, 8, 16, 16],
    [14, 17, 19, 21, 25, 17, 14], [4, 12, 4, 4, 4, 4, 14], [14, 17, 1, 2, 4, 8, 31], [31, 2, 4, 2, 1, 17, 14],
    [2, 6, 10, 18, 31, 2, 2], [31, 16, 30, 1, 1, 17, 14], [6, 8, 16, 30, 17, 17, 14], [31, 1, 2, 4, 8, 8, 8],
    [14, 17, 17, 14, 17, 17, 14], [14, 17, 17, 15, 1, 2, 12], [0, 6, 6, 0, 6, 6, 0], [0, 6, 6, 0, 6, 2, 4],
    [2, 4, 8, 16, 8, 4, 2], [0, 0, 31, 0, 31, 0, 0], [8, 4, 2, 1, 2, 4, 8], [14, 17, 1, 2, 4, 0, 4],
    [14, 17, 1, 13, 21, 21, 14], [14, 17, 17, 31, 17, 17, 17], [30, 17, 17, 30, 17, 17, 30],
    [14, 17, 16, 16, 16, 17, 14], [28, 18, 17, 17, 17, 18, 28], [31, 16, 16, 30, 16, 16, 31],
    [31, 16, 16, 30, 16, 16, 16], [14, 17, 16, 23, 17, 17, 15], [17, 17, 17, 31, 17, 17, 17],
    [14, 4, 4, 4, 4, 4, 14], [7, 2, 2, 2, 2, 18, 12], [17, 18, 20, 24, 20, 18, 17], [16, 16, 16, 16, 16, 16, 31],
    [17, 27, 21, 21, 17, 17, 17], [17, 17, 25, 21, 19, 17, 17], [14, 17, 17, 17, 17, 17, 14],
    [30, 17, 17, 30, 16, 16, 16], [14, 17, 17, 17, 21, 18, 13], [30, 17, 17, 30, 20, 18, 17],
    [15, 16, 16, 14, 1, 1, 30], [31, 4, 4, 4, 4, 4, 4], [17, 17, 17, 17, 17, 17, 14], [17, 17, 17, 17, 17, 10, 4],
    [17, 17, 17, 21, 21, 21, 10], [17, 17, 10, 4, 10, 17, 17], [17, 17, 17, 10, 4, 4, 4], [31, 1, 2, 4, 8, 16, 31],
    [14, 8, 8, 8, 8, 8, 14], [16, 16, 8, 4, 2, 1, 1], [14, 2, 2, 2, 2, 2, 14], [4, 10, 17, 0, 0, 0, 0],
    [0, 0, 0, 0, 0, 0, 31],
]


def glyph_bits(ch):
    """Rows of the 5x7 glyph of a character; anything outside ' '..'_' (after upper-casing) shows as '?'."""
    c = ord(ch.upper()) if ch.isalpha() else ord(ch)
    if not 32 <= c <= 95:
        c = ord("?")
    return FONT[c - 32]


def glyph_image(ch, scale=1, outline=True):
    """A glyph as rows of palette indices (1 body, 2 outline, 0 clear), cut to its used columns."""
    rows = glyph_bits(ch)
    cols = [x for x in range(5) if any(r >> (4 - x) & 1 for r in rows)]
    left, right = (min(cols), max(cols)) if cols else (0, 1)
    w, h = (right - left + 1) * scale, 7 * scale
    body = [[(rows[y // scale] >> (4 - (left + x // scale))) & 1 for x in range(w)] for y in range(h)]
    if not outline:
        return [[1 if v else 0 for v in row] for row in body]
    out = [[0] * (w + 2) for _ in range(h + 2)]
    for y in range(h):
        for x in range(w):
            if body[y][x]:
                for dy in (-1, 0, 1):
                    for dx in (-1, 0, 1):
                        out[y + 1 + dy][x + 1 + dx] = out[y + 1 + dy][x + 1 + dx] or 2
    for y in range(h):
        for x in range(w):
            if body[y][x]:
                out[y + 1][x + 1] = 1
    return out


def text_image(text, w, h, bg=3, scale=1):
    """Text centred on a w x h box of colour index bg."""
    img = [[bg] * w for _ in range(h)]
    glyphs = [glyph_image(c, scale) for c in text]
    tw = sum(len(g[0]) for g in glyphs)
    x = (w - tw) // 2
    for g in glyphs:
        y0 = (h - len(g)) // 2
        for y, row in enumerate(g):
            for dx, v in enumerate(row):
                if v and 0 <= y0 + y < h and 0 <= x + dx < w:
                    img[y0 + y][x + dx] = v
        x += len(g[0])
    return img


def box(w, h, color=1):
    return [[color] * w for _ in range(h)]


def frame_box(w, h, color=1, border=2):
    """An outline of colour index color, clear inside."""
    return [[color if x < border or y < border or x >= w - border or y >= h - border else 0 for x in range(w)]
            for y in range(h)]


# ---------------------------------------------------------------------------------------------- sprite blob

def argb(rgb, alpha=0xFF):
    return alpha << 24 | rgb


def sprite(modules, frames, anims=None, palettes=None):
    """A TextCanvas blob (notes 4.2): modules = images (rows of palette indices), frames = lists of parts
    (child, dx, dy, flags; flags 0x10 = child is a frame), anims = lists of (frame, duration), palettes = lists of
    ARGB colours (all of one length: 2 -> 1 bpp, 4 -> 2 bpp, else 8 bpp)."""
    anims = anims or []
    palettes = palettes or [[0, argb(0xFFFFFF)]]
    n = len(palettes[0])
    out = bytearray(b"\0\0") + struct.pack("<I", 0x1000)
    out += struct.pack("<H", len(modules))
    for m in modules:
        assert 0 < len(m[0]) <= 255 and 0 < len(m) <= 255 and len(m) * len(m[0]) <= 14336
        out += struct.pack("BB", len(m[0]), len(m))
    parts, heads = [], []
    for f in frames:
        heads.append((len(f), len(parts)))
        parts.extend(f)
    out += struct.pack("<H", len(parts))
    for child, dx, dy, flags in parts:
        out += struct.pack("<BbbB", child, dx, dy, flags)
    out += struct.pack("<H", len(frames))
    for count, first in heads:
        out += struct.pack("<BBH", count, 0, first)
    steps, aheads = [], []
    for a in anims:
        aheads.append((len(a), len(steps)))
        steps.extend(a)
    out += struct.pack("<H", len(steps))
    for frame, duration in steps:
        out += struct.pack("<BBbbB", frame, duration, 0, 0, 0)
    out += struct.pack("<H", len(aheads))
    for length, first in aheads:
        out += struct.pack("<BBH", length, 0, first)
    out += struct.pack("<HBB", 0x8888, len(palettes), n & 0xFF)
    for p in palettes:
        assert len(p) == n
        for c in p:
            out += struct.pack("<I", c & 0xFFFFFFFF)
    bpp, comp = (1, 0x0200) if n == 2 else (2, 0x0400) if n == 4 else (8, 0x5602)
    out += struct.pack("<H", comp)
    for m in modules:
        flat = [v for row in m for v in row]
        data = bytearray()
        per = 8 // bpp
        for i in range(0, len(flat), per):
            chunk = flat[i:i + per] + [0] * (per - len(flat[i:i + per]))
            b = 0
            for v in chunk:
                b = b << bpp | v
            data.append(b)
        out += struct.pack("<H", len(data)) + data
    return bytes(out)


# Colours: theme colours as Game.palettePrimary; text colours for the font palettes.
THEMES = [0x385691, 0x86313E, 0x75551C, 0x2D5E39, 0x8D31E1]
BRIGHT = [0x6B8FD6, 0xC8566A, 0xC99A3C, 0x4FA066, 0xB57AF0]
TEXT_COLORS = [0xFFFFFF, 0xFFE040, 0x40A0FF, 0xFF4040, 0xFFFFFF, 0xFFD070, 0xFFFFFF, 0x202020,
               0xFFE040, 0x40E060, 0xFF9020, 0x909090, 0xC060FF, 0x40E0E0, 0xFF80C0, 0xD0D0D0]


def two(c):
    return [0, argb(c)]


def font_palettes():
    return [[0, argb(c), argb(0xFFFFFF if c == 0x202020 else 0x000000), argb(0x404040)] for c in TEXT_COLORS]


# Glyph frame index -> character (drawText's remapping, notes 4.2).
def font_char(g):
    if g < 64:
        return chr(g + 32)
    if 97 <= g <= 122:
        return chr(g - 32)
    return {125: "_", 152: ")", 153: "B", 154: "?", 156: "_"}.get(g, "?")


def font(scale=1, frames=190, labels=None):
    """A font: frame g draws the glyph of font_char(g) (part g, so drawNumber's part lookup holds too);
    labels = {frame: text} replaces frames with small text labels."""
    modules, index = [], {}
    frame_list = []
    for g in range(frames):
        if labels and g in labels:
            key = "label:" + labels[g]
            img = text_image(labels[g], 6 * len(labels[g]) + 4, 11, bg=0)
        else:
            ch = font_char(g)
            key = ch
            img = [[0] * (3 * scale) for _ in range(7 * scale + 2)] if ch == " " else glyph_image(ch, scale)
        if key not in index:
            index[key] = len(modules)
            modules.append(img)
        # A label is drawn left of the point it is given (drawGameHud's "LV" before the level).
        dx = -len(img[0]) if labels and g in labels else 0
        frame_list.append([(index[key], dx, 0, 0)])
    anims = [[(0, 1), (0, 1)] for _ in range(10)]
    return sprite(modules, frame_list, anims, font_palettes())


def digits_sprite():
    """Bank 6 timer digits: frames 0..9 draw '0'..'9'."""
    modules = [glyph_image(str(d)) for d in range(10)]
    return sprite(modules, [[(d, 0, 0, 0)] for d in range(10)], [[(0, 1)]], font_palettes())


def plain(frames_wh, palettes, anims=1, color=1, centred=True):
    """One plain box per frame (w, h), centred on the draw point unless centred is False."""
    modules, frames = [], []
    for i, (w, h) in enumerate(frames_wh):
        modules.append(box(w, h, color))
        frames.append([(i, -(w // 2) if centred else 0, -(h // 2) if centred else 0, 0)])
    return sprite(modules, frames, [[(0, 4), (0, 4)] for _ in range(anims)], palettes)


def tiny(frames=16, palettes=4):
    """The smallest blob that draws: 1x1 clear module, frames all on it (for slots only read for palettes)."""
    return sprite([[[0]]], [[(0, 0, 0, 0)] for _ in range(frames)], [[(0, 1)]], [two(0xFFFFFF)] * palettes)


def bar_frames(first_module, width, height, fraction, dx, dy):
    """Parts tiling a filled bar of width * fraction from 8-pixel modules."""
    n = int(round(width * fraction / 8))
    return [(first_module, dx + 8 * i, dy, 0) for i in range(n)]


def gauge():
    """Bank 0: frame 0 the gauge frame, 3..13 fill by tenths, 14 full, 16..30 fill by fourteenths."""
    modules = [frame_box(160, 12, 1, 1), box(8, 10, 2)]
    frames = []
    for g in range(31):
        if g == 0 or g == 1 or g == 2 or g == 15:
            frames.append([(0, -80, -16, 0)])
        elif 3 <= g <= 14:
            frames.append(bar_frames(1, 158, 10, min(g - 3, 10) / 10.0, -79, -15) or [(0, -80, -16, 0)])
        else:
            frames.append(bar_frames(1, 158, 10, (g - 16) / 14.0, -79, -15) or [(0, -80, -16, 0)])
    pal = [[0, argb(0xFFFFFF), argb(0x40C040), argb(0)]] * 4
    return sprite(modules, frames, [[(0, 3), (1, 3), (2, 3)]], pal)


def soft_keys():
    """Bank 2: soft-key labels, frames 0 pause, 1 back, 2 ok, 3 no."""
    labels = ["II", "<", "OK", "X"]
    modules = [text_image(t, 17, 13, bg=3) for t in labels]
    return sprite(modules, [[(i, 0, 0, 0)] for i in range(4)], [[(0, 1)]],
                  [[0, argb(0xFFFFFF), argb(0), argb(0x303030)]])


def buttons():
    """Bank 15: frame 0 wide button (x+120), 1 large 220x41, 2 button 220x20, 3 small 160x20, 4 top bar;
    palettes 0..4 themes, 5 grey, 6..10 bright themes (selected), 11 dimmed."""
    modules = [box(240, 41), box(220, 41), box(220, 20), box(160, 20), box(240, 20)]
    frames = [[(0, -120, 0, 0)], [(1, -110, 0, 0)], [(2, -110, 0, 0)], [(3, -80, 0, 0)], [(4, -120, 0, 0)]]
    pals = [two(c) for c in THEMES] + [two(0x707070)] + [two(c) for c in BRIGHT] + [two(0x404040)]
    pals += [two(0x385691)] * 4
    return sprite(modules, frames, [[(0, 1)]], pals)


def background():
    """Screen 0: frame 0 fills the 240x320 screen around (120, 160) in the theme colour (palette = theme)."""
    modules = [box(240, 40)]
    band = [(0, -120, dy, 0) for dy in (-80, -40, 0, 40)]
    frames = [[(1, 0, -80, 0x10), (1, 0, 80, 0x10)], band]
    dark = [0x1C2B48, 0x43181F, 0x3A2A0E, 0x162F1C, 0x461870]
    return sprite(modules, frames, [[(0, 1)]], [two(c) for c in dark] + [two(0x202020)] * 11)


def header():
    """Screen 2: frames 0..6, one plain flag-like tag per language (EN, FR, DE, IT, ES, PT-BR, PT-PT), 14x7 at
    (2, 3), above the timer digits."""
    stripes = [(1, 2, 1), (1, 3, 2), (3, 2, 1), (1, 3, 2), (2, 1, 2), (1, 2, 1), (1, 2, 3)]
    modules = [[[a] * 5 + [b] * 4 + [c] * 5 for _ in range(7)] for a, b, c in stripes]
    return sprite(modules, [[(i, 0, 0, 0)] for i in range(7)], [[(0, 1)]],
                  [[0, argb(0x2040C0), argb(0xFFFFFF), argb(0xD02020)]] * 16)


def logo():
    return sprite([text_image("LOGO", 160, 60, bg=3, scale=2)], [[(0, -80, -30, 0)]], [[(0, 1)]],
                  [[0, argb(0xFFFFFF), argb(0), argb(0x3050A0)]])


def result():
    """Bank 9: frame 0 wrong (red cross), frame 1 right (green tick); animation 0 wrong, 1 right."""
    wrong = [[1 if abs(x - y) < 4 or abs(x - (39 - y)) < 4 else 0 for x in range(40)] for y in range(40)]
    right = [[2 if (x < 16 and abs(y - (20 + x)) < 4) or (x >= 14 and abs(y - (34 - (x - 14))) < 4) else 0
              for x in range(40)] for y in range(40)]
    return sprite([wrong, right], [[(0, -20, -20, 0)], [(1, -20, -20, 0)]], [[(0, 6)] * 3, [(1, 6)] * 3],
                  [[0, argb(0xE03030), argb(0x30C040), argb(0xFFFFFF)]] * 4)


def arrows():
    """Bank 10: frames 0 down, 1 up, 2 right (also the pointer), 3 left; 7x7."""
    def tri(f):
        return [[1 if f(x - 3, y - 3) else 0 for x in range(7)] for y in range(7)]
    mods = [tri(lambda x, y: y >= -1 and abs(x) <= 2 - y + 1 and y <= 2),
            tri(lambda x, y: y <= 1 and abs(x) <= y + 2 and y >= -2),
            tri(lambda x, y: x >= -2 and abs(y) <= 1 - x + 1 and x <= 2),
            tri(lambda x, y: x <= 2 and abs(y) <= x + 2 and x >= -2)]
    return sprite(mods, [[(i, -3, -3, 0)] for i in range(4)], [], [two(0xFFFFFF)])


def host():
    """Bank 11: the host, a plain figure; animations 0..8 blink between two frames."""
    body = box(36, 50, 1)
    for y in range(12, 18):
        for x in (10, 11, 12, 23, 24, 25):
            body[y][x] = 2
    blink = [row[:] for row in body]
    for y in range(12, 18):
        for x in (10, 11, 12, 23, 24, 25):
            blink[y][x] = 1 if y != 15 else 2
    return sprite([body, blink], [[(0, -18, -50, 0)], [(1, -18, -50, 0)]],
                  [[(0, 8), (1, 2)] for _ in range(9)],
                  [[0, argb(0xF0C040), argb(0x202020), argb(0)]] * 4)


def yes_no_button():
    return sprite([box(152, 20)], [[(0, 0, 0, 0)]], [[(0, 1)]],
                  [two(c) for pair in zip(THEMES, BRIGHT) for c in pair] + [two(0x707070)] * 6)


def grades():
    """Sprites 0 of the menus: frames 1..7 grade letters (grade g is frame 1 + g; chart labels 7..1)."""
    letters = ["", "S", "A", "B", "C", "D", "E", "F"]
    modules = [box(1, 1, 0)] + [text_image(t, 24, 24, bg=0, scale=2) for t in letters[1:]]
    return sprite(modules, [[(i, -12, -12, 0)] for i in range(8)], [[(0, 1)]], [font_palettes()[8]])


def pattern_sprite():
    """Pattern game: frames row*4+slot = a quarter of the 40x40 cell (slot 0..3 = top-left, top-right, bottom-left,
    bottom-right) in the row's colour; 12/13/14 operators '+', '-', '='; 15 hidden '?'; 16/17 chosen option
    (blink), 18 option, 19 right option."""
    modules = [box(18, 18, 1), box(18, 18, 2), box(18, 18, 3),
               text_image("+", 16, 16, 0, 2), text_image("-", 16, 16, 0, 2), text_image("=", 16, 16, 0, 2),
               text_image("?", 40, 40, 3, 2), frame_box(50, 50, 1, 3), frame_box(50, 50, 2, 3), frame_box(50, 50, 3, 1)]
    quarter = [(-19, -19), (1, -19), (-19, 1), (1, 1)]
    frames = []
    for row in range(3):
        for slot in range(4):
            frames.append([(row, quarter[slot][0], quarter[slot][1], 0)])
    frames += [[(3, -8, -8, 0)], [(4, -8, -8, 0)], [(5, -8, -8, 0)], [(6, -20, -20, 0)],
               [(7, -25, -25, 0)], [(9, -25, -25, 0)], [(9, -25, -25, 0)], [(8, -25, -25, 0)]]
    return sprite(modules, frames, [[(0, 1)]], [[0, argb(0xE04040), argb(0x40C040), argb(0x4080FF)]])


def coin_sprites():
    """Coins game: [0] coin faces frames 0..5 (palettes 0..7 by coin value), [1] value marks frames 0..7 (on the
    coin centre), [2]/[3] the purses (100x219 from their top-left), [4] coin shadows frames 0..5."""
    coin_colors = [0xB87333, 0xA0A0A0, 0xC0C0C0, 0xD8D8D8, 0xE8C040, 0xFFD700, 0x70C070, 0x6090E0]
    disc = [[1 if (x - 16.5) ** 2 + (y - 16.5) ** 2 <= 16.5 ** 2 else 0 for x in range(34)] for y in range(34)]
    faces = sprite([disc], [[(0, -17, -17, 0)] for _ in range(6)], [[(0, 1)]], [two(c) for c in coin_colors])
    marks = sprite([text_image(t, 20, 11, 0) for t in ["1", "5", "10", "25", "50", "100", "500", "1K"]],
                   [[(i, -10, -6, 0)] for i in range(8)], [[(0, 1)]],
                   [[0, argb(0x202020), argb(0xFFFFFF), argb(0)]] * 8)
    purse = sprite([box(100, 110), box(100, 109)], [[(0, 0, 0, 0), (1, 0, 110, 0)]], [[(0, 1)]], [two(0x6B4423)])
    edges = sprite([disc], [[(0, -17, -17, 0)] for _ in range(6)], [[(0, 1)]], [two(0x303030)] * 8)
    return faces, marks, purse, edges


def jump_sprites():
    """Jump game: [0] jumpers: animations 0..3 the poses (big, big landing, small, small landing) in one grey, 4 the
    vanish; frames 12+k (big) and 21+k (small) the tag of digit key k (digit k+1) in the key's colour, as the colour
    questions name them (key 0 blue, 1 white, 2 orange, 4 red, 5 purple); palette 1 the darker reflection;
    [1] highlight ring (animations 0..3, palettes 0..3); [2] water at (0, 232)."""
    colors = [0x8890A0, 0x8890A0, 0x8890A0, 0x8890A0, 0xD0D0D0]
    keys = [0x40A0FF, 0xFFFFFF, 0xFF9020, 0x40E060, 0xFF4040, 0xC060FF, 0xFFE040, 0x40E0E0, 0xFF80C0]
    modules = [box(24, 24, 1 + k) for k in range(4)] + [frame_box(24, 24, 5, 3)]
    frames = [[(k % 5, -12, -24, 0)] for k in range(12)]
    for k in range(9):
        tag, digit = box(12, 11, 8 + k), glyph_image(str(k + 1), outline=False)
        for y, row in enumerate(digit):
            for x, v in enumerate(row):
                if v:
                    tag[2 + y][(12 - len(row)) // 2 + x] = 7
        modules.append(tag)
    frames += [[(5 + k, -6, -18, 0)] for k in range(9)] * 2
    anims = [[(k, 3), (k, 3)] for k in range(4)] + [[(4, 2), (4, 2), (4, 2)]]
    dark = lambda c: (c >> 1) & 0x7F7F7F
    palettes = [[0] + [argb(c) for c in colors] + [argb(0xFFFFFF), argb(0)] + [argb(c) for c in keys],
                [0] + [argb(dark(c)) for c in colors] + [argb(0x808080), argb(0)] + [argb(dark(c)) for c in keys]]
    jumpers = sprite(modules, frames, anims, palettes)
    ring = sprite([frame_box(30, 30, 1, 2)], [[(0, -15, -27, 0)] for _ in range(5)],
                  [[(k, 3), (k, 3)] for k in range(4)],
                  [two(0xFFFF00), two(0xFFFFFF), two(0xFF0000), two(0xFF8080)])
    water = sprite([box(240, 40)], [[(0, 0, 0, 0)]], [[(0, 1)]], [two(0x2060C0)])
    return jumpers, ring, water


def digit_rows():
    """Digits game: frames 0/1 chosen row (blink), 2 row, 3 right row; 220x44 centred."""
    modules = [box(220, 44, 1), box(220, 44, 2), box(220, 44, 3)]
    frames = [[(1, -110, -22, 0)], [(0, -110, -22, 0)], [(0, -110, -22, 0)], [(2, -110, -22, 0)]]
    return sprite(modules, frames, [[(0, 1)]], [[0, argb(0x304060), argb(0x6080C0), argb(0x30A040)]])


# ---------------------------------------------------------------------------------------------- strings

WORDS = ["CAT", "DOG", "SUN", "TREE", "BOOK", "LAMP", "CHAIR", "TABLE", "RIVER", "STONE", "APPLE", "HOUSE", "CLOUD",
         "GARDEN", "WINDOW", "PENCIL", "BOTTLE", "ORANGE", "BRIDGE", "CASTLE", "PLANET", "MIRROR", "BLANKET",
         "KITCHEN", "PICTURE", "JOURNEY", "MOUNTAIN", "ELEPHANT", "UMBRELLA", "NOTEBOOK"]
MONTHS = ["JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE", "JULY", "AUGUST", "SEPTEMBER", "OCTOBER",
          "NOVEMBER", "DECEMBER"]
GAMES = {2: "COMBINE", 5: "COINS", 11: "WORDS", 12: "JUMP", 16: "DIGITS"}
HELP = {2: "THE ROWS ADD UP: PICK THE PIECE THAT REPLACES THE ? WITH LEFT AND RIGHT, THEN 5.",
        5: "WHICH PURSE HOLDS MORE MONEY? LEFT OR RIGHT, THEN 5.",
        11: "REMEMBER THE WORDS. THEN PICK THE ONE ASKED FOR WITH UP AND DOWN, THEN 5.",
        12: "PRESS THE NUMBER OF THE JUMPER ASKED FOR.",
        16: "WATCH THE DIGITS. PICK THE ROW THAT HAS EXACTLY THEM WITH UP AND DOWN, THEN 5."}


def strings():
    s = {}
    for g in range(20):
        s[g] = GAMES.get(g, "GAME %d" % (g + 1))
        s[163 + g] = HELP.get(g, "NOT IN THIS VERSION.")
    for i, name in enumerate(["LOGIC", "COUNTING", "MEMORY", "ATTENTION", "RECALL"]):
        s[63 + i] = name
    s[95] = "PAUSED"
    for i, m in enumerate(MONTHS):
        s[97 + i] = m
    comments = ["A SMALL STEP BACK.", "KEEP TRYING.", "A STEP BACK.", "DON'T GIVE UP.", "A BIG STEP BACK.",
                "TRY AGAIN.", "SAME LEVEL.", "STEADY.", "A STEP UP!", "WELL DONE!", "A BIG STEP UP!", "GREAT!",
                "A BAD DAY.", "HAVE A REST.", "NEXT TIME.", "NEARLY.", "NOT BAD.", "TOP LEVEL."]
    for i, c in enumerate(comments):
        s[124 + i] = c
    s.update({160: "FAST!", 161: "SLOW", 162: "IN A ROW", 213: "YES", 214: "NO", 215: "TRUE", 216: "FALSE",
              219: "PRESS A KEY", 220: "CATEGORY: ", 221: "CATEGORY: ", 222: "LOADING",
              238: "WHICH PURSE HOLDS MORE?", 239: "THE ONE JUMPING HIGHEST", 240: "THE ONE JUMPING LOWEST",
              241: "THE HIGHEST NUMBER", 242: "THE LOWEST NUMBER", 243: "THE %1 ONE",
              266: "ORANGE", 267: "PURPLE", 269: "RED", 270: "WHITE", 272: "BLUE", 304: "LEFT", 305: "RIGHT",
              335: "NEW GAMES", 336: "NOW OPEN:", 337: "WELL DONE! A NEW GAME IS OPEN.",
              367: "GOOD MORNING ", 368: "GOOD AFTERNOON ", 369: "GOOD EVENING ",
              374: "QUIZ", 375: "THANK YOU!", 376: "THANK YOU!", 377: "THE QUESTION", 378: "WAS:",
              379: "PRESS", 380: "A KEY", 381: "THE ANSWER:", 382: "YES", 383: "NO",
              508: "REMEMBER THESE WORDS", 509: "WHICH WORD WAS SHOWN?", 510: "WHICH WORD IS NEW?",
              541: "%d" % len(WORDS), 548: "CHALLENGE", 553: "WHICH PIECE FITS?", 554: "WHICH ROW HAS THESE DIGITS?",
              564: "DAYS AGO", 566: "NEVER", 608: "CHALLENGE REWARD"})
    for q in range(50):
        s[384 + 2 * q] = "QUESTION %d?" % (q + 1)
        s[385 + 2 * q] = "ANSWER %d." % (q + 1)
    for i, w in enumerate(WORDS):
        s[511 + i] = w
    # Items' labels.
    labels = ["LEVEL MODE", "DIFFICULTY MODE", "STATISTICS", "PROFILE", "OPTIONS", "QUIT", "EASY", "MEDIUM", "HARD",
              "FREE PLAY", "CHALLENGE 1", "CHALLENGE 2", "SOUND", "VIBRATION", "GAME INTRO", "RESET PROGRESS",
              "BACK", "ON", "OFF", "NAME", "BIRTH DATE", "CONTINUE", "QUIT GAME", "YES", "NO", "SURE?", "RESULTS",
              "POINTS", "LEVEL", "PLAY TIME", "ANSWERS", "CORRECT", "FAVOURITE", "LAST PLAYED", "GAMES LOCKED",
              "MAIN MENU", "CATEGORY"]
    for i, t in enumerate(labels):
        s[570 + i] = t
    return s


def string_table():
    """u8 width 2, u16 BE count, count u16 BE offsets into the area after them, ISO-8859-1 strings ending in 0."""
    s = strings()
    count = 609
    area, offsets = bytearray(), []
    for i in range(count):
        offsets.append(len(area))
        area += s.get(i, "TEXT %d" % i).encode("latin-1") + b"\0"
    return bytes([2]) + struct.pack(">H", count) + b"".join(struct.pack(">H", o) for o in offsets) + bytes(area)


def tuning():
    """BE u16: [1] 8 shared values, [2] 12 per game; shared gains/bonuses, then a row per game state 15..34."""
    values = [0, 8, 12, 100, 50, 110, 120, 130, 0, 150, 50]
    for _ in range(20):
        values += [3, 2, 1, 3, 2, 1, 10, 30, 1500, 800, 4000, 2500]
    return b"".join(struct.pack(">H", v) for v in values)


# ---------------------------------------------------------------------------------------------- sounds

def midi(notes):
    """A one-track SMF (format 0, 96 ticks a beat) playing the notes (pitch, ticks) on a piano."""
    track = bytearray([0, 0xC0, 0])
    for pitch, ticks in notes:
        track += bytes([0, 0x90, pitch, 100])
        d = ticks
        var = bytearray([d & 0x7F])
        d >>= 7
        while d:
            var.insert(0, 0x80 | (d & 0x7F))
            d >>= 7
        track += var + bytes([0x80, pitch, 0])
    track += b"\0\xff\x2f\0"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + bytes(track)


def sounds():
    """Music (27, 28) and the in-game set 55..75 (index = id - 55: 0 last seconds, 1 menu move / time warning,
    2 time up, 3/4 menu, 5 wrong, 6 right, 7 fast, 8..10 streaks, 11/12 countdown)."""
    music = midi([(60, 48), (64, 48), (67, 48), (72, 96), (67, 48), (64, 48), (60, 96)])
    short = {0: [(84, 12)], 1: [(76, 8)], 2: [(48, 96)], 3: [(72, 12)], 4: [(67, 12)], 5: [(45, 48)],
             6: [(72, 16), (79, 24)], 7: [(72, 8), (79, 8), (84, 16)], 8: [(72, 8), (76, 8), (79, 16)],
             9: [(74, 8), (78, 8), (81, 16)], 10: [(76, 8), (80, 8), (83, 16)], 11: [(69, 24)], 12: [(81, 48)]}
    game = [midi(short.get(i, [(60, 12)])) for i in range(21)]
    return [music, music], game


# ---------------------------------------------------------------------------------------------- levels.dat

def levels():
    """Per-tier tables (notes 4.8): every breakpoint table is 0, 1, 2, ... so value k applies at tier k."""
    data = bytearray(9689)

    def put(offset, values):
        data[offset:offset + len(values)] = bytes(v & 0xFF for v in values)

    def put16(offset, values):
        for i, v in enumerate(values):
            data[offset + 2 * i:offset + 2 * i + 2] = struct.pack(">H", v)

    ramp = lambda n, lo, hi: [lo + (hi - lo) * k // (n - 1) for k in range(n)]
    # jump: level, item count, wobble, min distance, max distance, mass, random range
    put(0, range(98)); put(98, ramp(98, 3, 6)); put(196, [0] * 98); put(294, [10] * 98); put(392, [60] * 98)
    put16(490, [200] * 98); put16(686, [10] * 98)
    # coins: level, G..J (unused), base amount, spread
    put(882, range(98)); put16(1372, ramp(98, 20, 60)); put(1568, [30] * 98)
    # pattern: level, rows, extra, options, slot rows
    put(1666, range(100)); put(1766, [3] * 100); put(1866, [0] * 100); put(1966, ramp(100, 2, 4))
    put(2066, ramp(100, 1, 3))
    # words: level, shown, choices, mode, time (x100 ms), min length, max length
    put(8689, range(100)); put(8789, ramp(100, 3, 6)); put(8889, [3] * 100); put(8989, [1] * 50 + [0] * 50)
    put(9089, ramp(100, 40, 20)); put(9189, [1] * 100); put(9289, [20] * 100)
    # digits: level, digit count, changes
    put(9389, range(100)); put(9489, ramp(100, 3, 6)); put(9589, ramp(100, 1, 3))
    return bytes(data)


COUNTDOWN = """World 1
Background 1000
Camera 3000
Mesh 4000
Mesh 4001
Appearance 5000 texture
Appearance 5001
"""


# ---------------------------------------------------------------------------------------------- build

def assets():
    """Asset id -> bytes (unlisted ids stay zeros)."""
    a = {0: logo(), 1: tiny(), 2: soft_keys(),
         3: font(1), 4: gauge(), 5: font(1), 6: digits_sprite(), 7: font(2), 8: font(1, 190, {90 + i: "LV" for i in range(7)}),
         9: font(2), 10: result(), 11: arrows(), 12: tiny(), 13: yes_no_button(), 14: host(), 16: tiny(),
         21: buttons(), 22: background(), 23: header(), 29: pattern_sprite(), 50: grades(), 51: tiny(),
         52: digit_rows(), 53: tuning(), 41: string_table()}
    faces, marks, purse, edges = coin_sprites()
    a.update({34: faces, 35: marks, 36: purse, 37: purse, 38: edges})
    jumpers, ring, water = jump_sprites()
    a.update({30: jumpers, 31: ring, 32: water})
    for lang in range(1, 7):
        a[41 + lang] = a[41]
    music, game = sounds()
    a[27], a[28] = music
    for i, snd in enumerate(game):
        a[55 + i] = snd
    return a


def build(outdir):
    a = assets()
    ident = 0
    for name, sizes in PACKS:
        pack = bytearray()
        for size in sizes:
            data = a.get(ident, b"")
            assert len(data) <= size, "asset %d: %d > %d bytes" % (ident, len(data), size)
            pack += data + bytes(size - len(data))
            ident += 1
        write(outdir, "/BRBO/" + name, bytes(pack))
    write(outdir, "/BRBO/levels.dat", levels())
    write(outdir, "/BRBO/countdown.m3g", COUNTDOWN.encode("ascii"))


if __name__ == "__main__":
    import sys
    build(sys.argv[1] if len(sys.argv) > 1 else "out")
