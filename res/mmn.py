"""MMN's resources (package MMN; formats in shared notes/MMN.md section 5 and MMN/SpriteSheet.java).

/lock.png, /vs, /ve   plain PNGs: lock icon, trial start and trial over backgrounds
/MMN/<n>              packed files: u32 BE length, then an LZMA-alone stream (true size in its header) of
                      u32 LE E, E x u32 LE end offsets, then the entries; each entry starts with a type byte
  /MMN/0   splash, title/menu background
  /MMN/1   map sheet, new-game background, progress bytes, character sheets and part maps
  /MMN/2   font sheet, UI sheets for gfxSets 0..3 (gfxSets[2] holds the panel layouts, UI_LAYOUTS below)
  /MMN/3   string tables: entry 3 * language + table (0 game, 1 menus, 2 credits); English in all five
  /MMN/4, /MMN/5   world tables and rooms (mmn_world.py)
  /MMN/10  shop sheet (entry 4, mmn_shop.py)
  /MMN/18  sounds 0..5; /MMN/19 sound 20 (title music)
  /MMN/20  tables: listed locations, colours, prices, preview animations, upgrades
"""
import lzma
import struct

from common import png, write
from jukebox import GLYPHS, midi
import mmn_shop
import mmn_world

LANGUAGES = 5

# Table 1 (title menus). Options rows are 30 + n (runMenu(30)): 32..35 rows, 36/37 on/off, 38..40 hint
# levels, 41..45 languages, 46 back.
MENU_TEXTS = {
    0: "Back", 1: "Press 5", 4: "Get the full game", 5: "Play trial", 6: "Continue",
    9: "Options", 10: "Help", 11: "Credits", 12: "Exit", 13: "Main menu", 14: "Choose",
    15: "Yes", 16: "No", 30: "Options", 31: "Settings", 32: "Sound", 33: "Vibration", 34: "Hints",
    35: "Language", 36: "on", 37: "off", 38: "none", 39: "some", 40: "all",
    41: "English", 42: "Francais", 43: "Deutsch", 44: "Italiano", 45: "Espanol", 46: "Back",
    47: "5: select", 48: "Quit the game?", 49: "Exit",
}
MENU_COUNT = 50

# Table 0 (game). Ids the code makes plain get a label; the others a placeholder "#id".
GAME_TEXTS = {
    0: "Back", 180: "Gender", 181: "Name", 192: "Shade", 226: "-", 275: "No", 276: "Yes", 400: "Map", 401: "Places", 402: "Max",
    417: "Anna", 657: "A present", 781: "Where to?",
    752: "Welcome to the city", 753: "Tutorial", 754: "Walk with the arrow keys. Press 5 to talk or use things.",
    755: "Left soft key: menu. Right soft key: status.", 780: "Hint", 790: "Pause", 791: "Choose", 792: "Save",
    794: "Menu", 795: "Quit", 802: "Contacts", 803: "Right soft key: back", 805: "No contacts yet", 806: "Quiet, likes books",
    808: "Sporty, likes the gym", 810: "Lively, likes to go out",
    812: "Partner", 813: "Who?", 820: "A few questions first",
    821: "What suits you?", 828: "Press 5 to go on", 829: "Loading", 834: "Please wait",
    814: "Your look", 835: "Sure?", 848: "Finish", 849: "OK", 863: "Not enough money", 864: "Buy for", 865: "Finished?", 866: "...",
    889: "Options", 890: "Settings", 891: "Sound", 892: "Vibration", 893: "Hints", 894: "Back",
    895: "on", 896: "off", 897: "none", 898: "some", 899: "all",
    900: "English", 901: "Francais", 902: "Deutsch", 903: "Italiano", 904: "Espanol", 905: "Back", 906: "Next",
    856: "Choose a partner", 857: "5: choose", 858: "Left, right: look", 859: "Status", 862: "City map", 860: "Partner:",
    873: "5: meet", 874: "Menu", 881: "A date is set already. Go on?", 875: " is on the way to ", 876: " at ", 877: "Meet ", 878: "?", 884: "Random look", 886: "Money",
    908: "Not now", 911: "Show hints?", 912: "Show hints?", 913: "Meet", 914: "Delete", 915: "Remove ", 916: "You can't remove ",
    917: "from your contacts", 919: "Contacts", 937: "Buy", 938: "Trial ",
}
GAME_TEXTS.update({822 + i: "Answer %d" % (i + 1) for i in range(6)})   # questionnaire, stats[0] 0
GAME_TEXTS.update({931 + i: "Answer %d" % (i + 1) for i in range(6)})   # and stats[0] 1
GAME_COUNT = 939
GAME_TEXTS.update(mmn_world.TEXTS)                                   # places, people (mmn_world.py)
GAME_TEXTS.update(mmn_shop.TEXTS)                                    # the shop (mmn_shop.py)

# Table 2 (credits): 0 and 1 scroll ('|' breaks a line), 3 is the back label.
CREDIT_TEXTS = {0: "MMN||A placeholder|credits page", 1: "Thanks|for playing", 2: "", 3: "Back"}
CREDIT_COUNT = 4

# Entry types: raw data, typed arrays, strings and sounds share one type byte.
RAW, WAV, MIDI = 0, 1, 2


def packed(entries):
    """The packed file: u32 BE length + LZMA-alone stream of the entry container, real size in the header."""
    ends, pos = [], 0
    for e in entries:
        assert len(e) >= 1
        pos += len(e)
        ends.append(pos)
    data = struct.pack("<I", len(entries)) + b"".join(struct.pack("<I", x) for x in ends) + b"".join(entries)
    stream = lzma.compress(data, format=lzma.FORMAT_ALONE)
    # FORMAT_ALONE writes size -1 (unknown) at bytes 5..12; PlayerCanvas.decompress needs the true size.
    stream = stream[:5] + struct.pack("<Q", len(data)) + stream[13:]
    return struct.pack(">I", len(stream)) + stream


def raw(data):
    return bytes([RAW]) + data


def dummy():
    return bytes([RAW])


def byte_list(values):
    """readBytes: type, ignored byte, u32 count, u8 items."""
    return bytes([RAW, 0]) + struct.pack("<I", len(values)) + bytes(v & 255 for v in values)


def short_list(values):
    """readShorts: type, ignored byte, u32 count, s16 items."""
    return bytes([RAW, 0]) + struct.pack("<I", len(values)) + b"".join(struct.pack("<h", v) for v in values)


def byte_arrays(arrays):
    """readByteArrays: type, ignored byte, u32 count, then u32 length + bytes for each."""
    out = bytes([RAW, 0]) + struct.pack("<I", len(arrays))
    for a in arrays:
        out += struct.pack("<I", len(a)) + bytes(v & 255 for v in a)
    return out


def strings(texts, count):
    """A string table: type, u32 N, N x u32 end offsets, ISO-8859-1 bytes."""
    body = [texts.get(i, "#%d" % i).encode("latin-1") for i in range(count)]
    ends, pos = [], 0
    for b in body:
        pos += len(b)
        ends.append(pos)
    return bytes([RAW]) + struct.pack("<I", count) + b"".join(struct.pack("<I", e) for e in ends) + b"".join(body)


def sound():
    return bytes([MIDI]) + midi()


def sheet(anims, palettes=4, size=8, font=False):
    """A SpriteSheet entry: one module and one frame per animation, each a size x size square in colour
    (animation % 8); each animation is that one frame, held (duration 0). Map points: none (offset 0)."""
    colours = [0xE04040, 0x40C040, 0x4060E0, 0xE0C040, 0xC040C0, 0x40C0C0, 0xFFFFFF, 0x202020]
    out = bytes([1 if font else 0])
    out += struct.pack("<H", anims) + b"".join(struct.pack("<BBB", size, size, a % 8) for a in range(anims))
    out += struct.pack("<BB", palettes, len(colours))
    for p in range(palettes):
        for c in colours:
            c = (c >> p) & 0x7F7F7F | 0x404040 if p else c                # later palettes: duller shades
            out += struct.pack(">I", c)[1:]
    out += struct.pack("<H", anims) + b"".join(struct.pack("<BBBhh", 1, 0, a, -size // 2, -size // 2) for a in range(anims))
    out += struct.pack("<H", anims) + b"".join(struct.pack("<BHB", 1, a, 0) for a in range(anims))
    out += struct.pack("<H", 0)
    if font:
        out += font_data()
    return raw(out)


# UI layouts of gfxSets[2] (uiSprites[7] and [8]): animation -> parts, each ("box", x, y, w, h, rgb) or
# ("el", id, x, y, align) with align "l", "c" or "r" (an element is drawn by PlayerCanvas.drawItemInfo); plus
# map points {id: (x, y)}. Coordinates are relative to the node, which the code places at 120, 160 unless a
# point of the parent layout gives the spot. Animations not listed are plain squares.
BG, BAR, MARK, SHADE = 0x303858, 0x6878B0, 0xFFD040, 0x505878


def outline(x, y, w, h, rgb):
    return [("box", x, y, w, 1, rgb), ("box", x, y + h - 1, w, 1, rgb), ("box", x, y, 1, h, rgb),
            ("box", x + w - 1, y, 1, h, rgb)]


CREATOR_ROWS = [-120, -99, -78, -50, -29, -8, -50, -29, -8, 20]       # y of rows 0..9 (rows 6-8 share 3-5)
UI_LAYOUTS = {
    # character creator (screen 21): the page, then the highlighted row's panel at a point of the page
    33: ([("box", -120, -160, 240, 320, BG), ("el", 25, 0, -152, "c"),
          ("el", 27, -110, -120, "l"), ("el", 30, 40, -116, "l"), ("el", 29, -110, -99, "l"), ("el", 31, -20, -99, "l"),
          ("el", 33, -110, -78, "l"), ("el", 35, 30, -50, "l"), ("el", 36, 30, -29, "l"), ("el", 37, 30, -8, "l"),
          ("el", 38, 70, -52, "l"), ("el", 39, 70, -31, "l"), ("el", 40, 70, -10, "l"),
          ("el", 42, -110, 20, "l"), ("el", 43, 30, 18, "l")],
         {26: (0, CREATOR_ROWS[0]), 28: (0, CREATOR_ROWS[1]), 32: (0, CREATOR_ROWS[2]), 34: (0, CREATOR_ROWS[3]),
          41: (0, CREATOR_ROWS[9])}),
    35: ([("box", -118, -3, 236, 15, BAR), ("el", 2, -110, 0, "l"), ("el", 3, 40, 4, "l")], {}),
    37: ([("box", -118, -3, 236, 15, BAR), ("el", 2, -110, 0, "l"), ("el", 3, -20, 0, "l")], {}),
    38: ([("box", -118, -3, 236, 15, BAR), ("el", 1, -110, 0, "l")], {}),
    39: (outline(-118, -4, 236, 17, MARK), {}),
    42: (outline(-118, -4, 236, 17, MARK), {}),
    45: ([("box", -118, -3, 236, 15, BAR), ("el", 4, -110, 0, "l"), ("el", 3, 30, -2, "l")], {}),
    34: ([("box", 40, 50, 70, 90, SHADE), ("el", 1, 75, 130, "l")], {}),
    41: ([("box", 40, 50, 70, 90, SHADE), ("el", 2, 75, 130, "l")], {}),
    44: ([("box", 25, -54, 90, 66, BG), ("el", 5, 30, -52, "l"), ("el", 6, 30, -31, "l"), ("el", 7, 30, -10, "l")], {}),
    36: ([("box", -118, -2, 4, 10, MARK)], {}),
    46: ([("box", -118, -2, 4, 10, MARK)], {}),
    40: ([("box", -118, -2, 4, 10, MARK)], {}),
    43: ([("box", -118, -2, 4, 10, MARK)], {}),
    # status pages (screen 20): status 13, partner choice 15, statistics 18, contacts 20 (point 11: the list) with
    # its rows 21 (selected), 22 and 23; element ids as drawItemInfo reads them for each page
    13: ([("box", -120, -122, 240, 240, BG), ("el", 12, 0, -116, "c"), ("el", 13, 0, -96, "c"), ("el", 14, 0, -60, "c")], {}),
    15: ([("box", -120, -122, 240, 240, BG), ("el", 14, 0, -116, "c"), ("el", 15, 0, -96, "c"), ("el", 16, 0, 90, "c"),
          ("el", 18, -100, -60, "l")], {}),
    18: ([("box", -120, -122, 240, 240, BG), ("el", 19, -60, -116, "l"), ("el", 28, -90, -112, "l"),
          ("el", 42, 90, 90, "l")]
         + [("el", 20 + i, -110, -80 + 22 * i, "l") for i in range(4)]
         + [("el", 24 + i, -10, -76 + 22 * i, "l") for i in range(4)]
         + [("el", 33 + i, 110, -80 + 22 * i, "r") for i in range(4)]
         + [("el", 29 + i, -100 + 60 * i, 24, "l") for i in range(4)]
         + [("el", 37, 110, -116, "r"), ("el", 38, -110, 50, "l")]
         + [("el", 39 + i, -90 + 60 * i, 36, "l") for i in range(3)], {}),
    20: ([("box", -120, -122, 240, 240, BG), ("el", 8, 0, -116, "c"), ("el", 9, 0, 90, "c"), ("el", 10, 0, 104, "c")],
         {11: (0, -96)}),
    21: ([("box", -115, 0, 230, 24, BAR), ("el", 3, -104, 12, "l"), ("el", 4, -90, 8, "l"), ("el", 5, 90, 22, "l")], {}),
    22: ([("box", -115, 0, 230, 24, BG), ("el", 3, -104, 12, "l"), ("el", 4, -90, 8, "l"), ("el", 5, 90, 22, "l")], {}),
    23: ([("box", -115, 0, 230, 24, SHADE), ("el", 3, -104, 12, "l"), ("el", 4, -90, 8, "l"), ("el", 5, 90, 22, "l")], {}),
    # city map (screen 19): title, time-of-day icon, areas 0..6 (elements 3..9); point 10 anchors the location menu
    32: ([("box", -120, -122, 240, 240, 0x2A5A3A), ("el", 1, 0, -116, "c"), ("el", 2, 100, -110, "l")]
         + [("el", 3 + i, x, y, "l") for i, (x, y) in enumerate([(-70, -80), (10, -90), (70, -50), (-80, -10),
                                                                  (0, 0), (70, 40), (-40, 60)])],
         {10: (110, -60)}),
    # loading page (screen 11, level loads): the background, the hero, the status message
    47: ([("el", 2, 0, 0, "l"), ("el", 3, 0, 60, "l"), ("el", 4, 0, 100, "c")], {}),
    # intro questionnaire (mode 67): intro text, the list (points 1..6 on its rows), the chosen answer
    48: ([("box", -115, -118, 230, 236, BG), ("el", 5, -108, -110, "l")], {}),
    49: ([("el", 0, 0, 0, "c")] + [("el", i, -100, 1 + 17 * i, "l") for i in range(1, 7)],
         {i: (0, -1 + 17 * i) for i in range(1, 7)}),
    50: ([("el", 1, 0, 100, "l")], {}),
    51: ([("box", -115, 60, 230, 50, BG), ("el", 2, -108, 66, "l")], {}),
}


def ui_sheet(anims, layouts):
    """A SpriteSheet entry like sheet(), with the animations in layouts drawn as their boxes and elements."""
    colours = [0xE04040, 0x40C040, 0x4060E0, 0xE0C040, 0xC040C0, 0x40C0C0, 0xFFFFFF, 0x202020]
    modules, frames, points = [], [], []
    for a in range(anims):
        parts, pts = layouts.get(a, ([("box", -4, -4, 8, 8, colours[a % 8])], {}))
        parts, frame = list(parts), b""
        for p in parts:
            if p[0] == "box" and p[4] > 255:                              # module sizes are bytes: split
                parts.append(("box", p[1], p[2] + 255, p[3], p[4] - 255, p[5]))
                p = p[:4] + (255, p[5])
            if p[0] == "box":
                _, x, y, w, h, rgb = p
                if rgb not in colours:
                    colours.append(rgb)
                module = (w, h, colours.index(rgb))
                if module not in modules:
                    modules.append(module)
                frame += struct.pack("<BBhh", 0, modules.index(module), x, y)
            else:
                _, element, x, y, align = p
                frame += struct.pack("<BBhhBB", 1, element, x, y, 255 if align == "c" else 0, 255 if align == "r" else 0)
        frames.append(struct.pack("<B", len(parts)) + frame)
        points += [struct.pack("<HBhh", a, m, x, y) for m, (x, y) in sorted(pts.items())]
    out = bytes([0]) + struct.pack("<H", len(modules))
    out += b"".join(struct.pack("<BBB", w, h, c) for w, h, c in modules)
    out += struct.pack("<BB", 1, len(colours)) + b"".join(struct.pack(">I", c)[1:] for c in colours)
    out += struct.pack("<H", anims) + b"".join(frames)
    out += struct.pack("<H", anims) + b"".join(struct.pack("<BHB", 1, a, 0) for a in range(anims))
    out += struct.pack("<H", len(points)) + b"".join(points)
    return raw(out)


# Glyphs the launcher's font lacks and MMN's texts use (money is shown with '$').
EXTRA_GLYPHS = {"$": ["..#..", ".####", "#.#..", ".###.", "..#.#", "####.", "..#.."]}


def font_data():
    """Bitmap font for chars 32..126: 5 columns a glyph, bit 0 = top row; a missing glyph draws '?'."""
    def columns(ch):
        rows = EXTRA_GLYPHS.get(ch, GLYPHS.get(ch, GLYPHS["?"])) if ch != " " else []
        return bytes(sum(1 << y for y, r in enumerate(rows) if x < len(r) and r[x] == "#") for x in range(5))
    return struct.pack("<BBBBBB", 32, 95, 5, 8, 11, 6) + b"".join(columns(chr(c)) for c in range(32, 127))


def font_sheet():
    return raw(bytes([1]) + struct.pack("<H", 0) + struct.pack("<BB", 1, 1) + b"\0\0\0"
               + struct.pack("<HHH", 0, 0, 0) + font_data())


def part_map(modules):
    """One byte per module: the part 0..5 it belongs to (parts 2, 4 and 5 each need modules)."""
    return raw(bytes(m % 6 for m in range(modules)))


def build(outdir):
    write(outdir, "/lock.png", png(8, 10, 0x806040))
    write(outdir, "/vs", png(240, 320, 0xE0E8F0))
    write(outdir, "/ve", png(240, 320, 0xF0E0E0))
    write(outdir, "/MMN/0", packed([raw(png(120, 60, 0x304080)), raw(png(240, 320, 0x4060A0))]))
    progress = [0] * 32
    progress[25] = progress[26] = 255
    write(outdir, "/MMN/1", packed([sheet(8), raw(png(240, 320, 0x203040)), dummy(), dummy(), dummy(), dummy(),
                                    raw(bytes(progress))] + mmn_world.people()))
    write(outdir, "/MMN/2", packed([font_sheet(), sheet(100), sheet(100), ui_sheet(100, UI_LAYOUTS), sheet(100)]))
    tables = [strings(GAME_TEXTS, GAME_COUNT), strings(MENU_TEXTS, MENU_COUNT), strings(CREDIT_TEXTS, CREDIT_COUNT)]
    write(outdir, "/MMN/3", packed(tables * LANGUAGES))
    write(outdir, "/MMN/10", packed([dummy()] * 4 + [mmn_shop.shop_sheet()]))
    mmn_world.build(outdir)                                          # /MMN/4, /MMN/5
    write(outdir, "/MMN/18", packed([sound() for _ in range(6)]))
    write(outdir, "/MMN/19", packed([dummy()] * 20 + [sound()]))
    write(outdir, "/MMN/20", packed([
        byte_list([1] * 39),                                         # 0 locations listed on the map
        byte_arrays([mmn_shop.tops(0), mmn_shop.tops(1)]),           # 1 top styles, one array a gender
        byte_arrays(mmn_shop.prices(0)),                             # 2 prices, gender 0: tab 0, tab 1
        byte_arrays(mmn_shop.prices(1)),                             # 3 prices, gender 1
        byte_list([0, 0, 1, 2]),                                     # 4 {0, preview animation ids}
        short_list(mmn_shop.upgrades()),                             # 5 upgrades: location, type, id, prices
    ]))
