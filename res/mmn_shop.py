"""MMN's shop (PlayerCanvas screen 22, modes 36-66): the shop sheet, the prices and upgrades, its texts.
Read by MMN/PlayerCanvas.java; mmn.py packs these entries.

/MMN/10 entry 4   shop sheet (MMN/SpriteSheet.java layout), drawn at 120, 160; its elements are filled in by
                  PlayerCanvas.drawItemInfo (element ids are the cases there). Animations:
                  0 clothes panel, 1 hair panel, 2 wardrobe panel, 3 hero preview, 4 / 6 tabs (tab 0 / 1 on),
                  5 / 7 tab highlight, 8 list cursor, 9 / 10 / 11 list rows (plain, owned, cursor), 12 the chosen
                  row blinking, 14 colour picker, 15 colour cursor, 16 upgrade / decor panel, 17 / 18 / 20 its
                  row highlights (walls, level or floor, colour), 19 its colour row
/MMN/20 entry 1   top styles (PlayerCanvas.colorTables): 3 bytes a style, the creator offers length / 3 - 4
/MMN/20 entries 2, 3   clothes prices (signed bytes) of gender 0 and 1: tab 0 (tops), tab 1 (bottoms); row 0 is
                  "keep what I wear" and costs 0
/MMN/20 entry 5   upgrades: rows of 17 shorts {location, object type, upgrade id 1..64, 14 level prices
                  (-1 = not offered)}
WALLS, FLOORS, DECOR_PALETTES   the decor's frames and palettes, for mmn_world.py's room tile sheet
"""
import struct

RAW = 0

# Strings of table 0 the shop shows.
TEXTS = {
    170: "Hair salon", 184: "Style", 434: "Not enough money",             # 170: location 29's name
    815: "Clothes", 816: "Home upgrades", 817: "Home decor", 818: "Boutique", 819: "What do you need?",
    830: "Which home?", 831: "Choose", 832: "Home", 833: "Flat",
    850: "Price", 851: "Owned", 852: "Tops", 853: "Bottoms", 854: "Keep", 855: "Item",
    863: "Wear it now?", 864: "Buy for",
}

# Palette: 0 panel, 1 light box, 2 cursor, 3 owned row, 4 white line, 5 tab on, 6 tab off, 7 red mark.
COLOURS = [0x203050, 0xE8E8F0, 0x60A8FF, 0xC8F0C8, 0xFFFFFF, 0xF0C040, 0x8088A0, 0xFF4040]

ROW_W, ROW_H = 116, 20


class Sheet:
    """Collects modules (w, h, colour), frames (modules and elements) and animations."""

    def __init__(self):
        self.modules, self.frames, self.anims = [], [], {}

    def box(self, x, y, w, h, c):
        key = (w, h, c)
        if key not in self.modules:
            self.modules.append(key)
        return (0, self.modules.index(key), x, y)

    def outline(self, x, y, w, h, c):
        return [self.box(x, y, w, 1, c), self.box(x, y + h - 1, w, 1, c), self.box(x, y, 1, h, c),
                self.box(x + w - 1, y, 1, h, c)]

    @staticmethod
    def element(ident, x, y, kind=0, end=0):
        """An element: drawItemInfo(g, ident, kind, end, x, y); kind 255 centres the text, end 255 right-aligns."""
        return (1, ident, x, y, kind, end)

    def anim(self, n, *frames):
        """frames: (parts, duration)."""
        seq = []
        for parts, duration in frames:
            self.frames.append(parts)
            seq.append((len(self.frames) - 1, duration))
        self.anims[n] = seq

    def entry(self):
        out = bytes([RAW, 0]) + struct.pack("<H", len(self.modules))
        out += b"".join(struct.pack("<BBB", *m) for m in self.modules)
        out += struct.pack("<BB", 1, len(COLOURS)) + b"".join(struct.pack(">I", c)[1:] for c in COLOURS)
        out += struct.pack("<H", len(self.frames))
        for f in self.frames:
            out += struct.pack("<B", len(f))
            for p in f:
                out += struct.pack("<BBhh", *p[:4]) + (struct.pack("<BB", *p[4:]) if p[0] == 1 else b"")
        count = max(self.anims) + 1
        out += struct.pack("<H", count)
        for a in range(count):
            seq = self.anims.get(a, [])
            out += struct.pack("<B", len(seq)) + b"".join(struct.pack("<HB", f, d) for f, d in seq)
        return out + struct.pack("<H", 0)


# Screen positions are relative to the sheet's origin, the screen centre (120, 160).
def x(px):
    return px - 120


def y(py):
    return py - 160


def shop_sheet():
    s = Sheet()
    e = Sheet.element
    back = [s.box(x(0), y(38), 240, 141, 0), s.box(x(0), y(179), 240, 141, 0)]
    info = [s.box(x(124), y(200), 112, 78, 1)]                       # price box under the preview
    price = [e(16, x(128), y(204)), e(17, x(132), y(222)), e(18, x(232), y(218), 0, 255)]
    # 0 clothes: list, preview reload, colour picker, colour swatch, price, owned
    s.anim(0, (back + info + [e(12, x(4), y(62)), e(13, 0, 0), e(14, x(124), y(240)), e(15, x(128), y(244))]
               + price + [e(19, x(128), y(262))], 0))
    # 1 hair: title, list, preview reload, colour picker, colour swatch, price 10
    s.anim(1, (back + info + [s.box(x(2), y(40), 236, 18, 5), e(20, 0, y(45), 255), e(12, x(4), y(62)), e(13, 0, 0),
                              e(14, x(124), y(240)), e(15, x(128), y(244))] + price, 0))
    # 2 wardrobe: list (reloads the preview)
    s.anim(2, (back + [e(10, x(4), y(62))], 0))
    # 3 the hero in the shop's clothes, on a light box
    s.anim(3, ([s.box(x(124), y(62), 112, 134, 1), e(1, x(180), y(186))], 0))
    # 4 / 6 tabs, 5 / 7 the outline of the one on
    for tab in range(2):
        on, off = (x(2), x(122)) if tab == 0 else (x(122), x(2))
        s.anim(4 + tab * 2, ([s.box(on, y(40), 116, 18, 5), s.box(off, y(40), 116, 18, 6),
                              e(1, x(60), y(45), 255), e(2, x(180), y(45), 255)], 0))
        s.anim(5 + tab * 2, (s.outline(on, y(40), 116, 18, 7), 0))
    s.anim(8, ([], 0))
    # 9 / 10 / 11 rows: plain, owned, cursor; the row's text is an element
    for n, c in ((9, 1), (10, 3), (11, 2)):
        s.anim(n, ([s.box(0, 0, ROW_W, ROW_H, c), e(0, 4, 6)], 0))
    # 12 the chosen row blinks
    s.anim(12, *[([s.box(0, 0, ROW_W, ROW_H, c), e(0, 4, 6)], 2) for c in (7, 2, 7, 2)])
    # 14 colour picker: arrows round the swatch (element 3)
    s.anim(14, ([s.box(0, 0, 112, 20, 4), s.box(4, 6, 6, 8, 7), s.box(102, 6, 6, 8, 7), e(3, 44, 4)], 0))
    s.anim(15, (s.outline(x(122), y(238), 116, 24, 7), 0))
    # 16 upgrade / decor panel: preview (element 6) left; right the price row, then the rows that 17 (walls),
    # 18 (level or floor) and 20 (colour) outline; 19 the colour row's swatch
    rows = [s.box(x(112), y(232 + i * 22), 124, 20, 1) for i in range(4)]
    s.anim(16, ([s.box(x(0), y(228), 240, 92, 0), s.box(x(4), y(232), 100, 84, 1), e(6, x(54), y(296))] + rows
                + [e(8, x(116), y(238)), e(9, x(176), y(236)), e(10, x(232), y(238), 0, 255)], 0))
    for n, row in ((17, 1), (18, 2), (20, 3)):
        s.anim(n, (s.outline(x(110), y(230 + row * 22), 128, 24, 7), 0))
    s.anim(19, ([s.box(x(116), y(236 + 3 * 22), 116, 12, 6), e(3, x(163), y(236 + 3 * 22))], 0))
    return s.entry()


def price(row, gender, tab):
    """Dearer down the list: tops 25..127, bottoms 28..127 (signed bytes)."""
    return 0 if row == 0 else min(127, 20 + 5 * row) if tab == 0 else min(127, 20 + 8 * row)


def prices(gender):
    """/MMN/20 entry 2 + gender: two byte arrays (tops: 44 or 49 rows, bottoms: 13 or 16)."""
    tabs = [(44, 13), (49, 16)][gender]
    return [[price(r, gender, t) for r in range(n)] for t, n in enumerate(tabs)]


# Upgradable things at home (location 0) and in the flat (1): (location, object type, upgrade id,
# prices of levels 0..13). Object types of mmn_world.py: 1 bed, 2 fridge, 4 sofa; MapView numbers them
# 1 + location * 3 + n.
UPGRADES = [(loc, kind, 1 + loc * 3 + i, [20, 40, 60] + [-1] * 11)
            for loc in (0, 1) for i, kind in enumerate((1, 2, 4))]


def upgrades():
    return [v for loc, kind, ident, costs in UPGRADES for v in [loc, kind, ident] + costs]


def tops(gender):
    """/MMN/20 entry 1, a byte array a gender: 3 bytes (a plain RGB) a top style; the creator offers
    length / 3 - 4 of them, the shop's tops (43 or 48)."""
    count = (43, 48)[gender] + 4
    return [c for i in range(count) for c in (0x40 + i * 3, 0x80, 0xC0 - i * 2)]


# Decor (modes 52-55): the walls and floors PlayerCanvas.upperWearTable / lowerWearTable name are frames of the
# room tile sheet (MapView.sheets[0], mmn_world.py) in palettes up to 201: a wall is two faces, frames n and n + 1.
WALLS = [41, 43, 45, 47, 49, 51, 53, 55, 57, 61, 65, 67, 69]
FLOORS = [2, 6, 9, 14, 16, 19, 29, 30, 32, 33]
DECOR_PALETTES = 202

