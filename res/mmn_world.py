"""MMN's world (package MMN, read by MMN/Actor.java and MMN/MapView.java): people sheets, locations,
people, the room maps. Sheets use the entry layout of MMN/SpriteSheet.java; mmn.py packs these entries.

/MMN/1 entries 7..10   people sheets (male, female) and their part maps; 11..22 part colour sheets
                       (gender * 6 + part): palettes = the colours a part can take
/MMN/4                 world tables (typed byte lists): 0 area of each location, 1 map list order,
                       2 travel minutes (7 x 7 areas), 3 open locations, 4 people (PEOPLE_COLS a person),
                       5 menu tree of talking, 6 dialogues, 7 items, 8 item categories, 9 their effects,
                       10 object types (w, h, levels, 0)
/MMN/5                 0 room tile sheet, 1 object sheet, 2 + n the room of location n
Room: u8 w, u8 h, w*h tile bytes, u8 floor palette, u8 start x, u8 start y, u8 objects, each
      u8 type, u8 x, u8 y, u8 variant, s8 command (a location, or -1 the city map).
Tile byte: low 4 bits floor frame (0 none), 0x10 seat, 0x20 dance floor, 0x40 wall, 0x80 blocked.
"""
import struct

LOCATIONS = 39
AREAS = 7
HOME, FLAT, TUTORIAL = 0, 1, 36
PEOPLE = 27                      # actors 1..27; actor 0 is the player
PEOPLE_COLS = 8                  # gender, location, x, y, hair colour, top colour, bottom colour, top style

# Strings of table 0 the world data names (ids the code leaves free).
LOCATION_NAMES = ["Home", "Flat", "Beach", "Cafe", "Park", "Club", "Bar", "Gym", "Mall", "Pier",
                  "Plaza", "Diner", "Disco", "Pool", "Garden", "Museum", "Cinema", "Harbour", "Market",
                  "Hotel", "Lounge", "Studio", "Gallery", "Arcade", "Library", "Bistro", "Terrace",
                  "Marina", "Boutique", "Spa", "Casino", "Theatre", "Boardwalk", "Station", "Office",
                  "Salon", "School", "Rooftop", "Lighthouse"]
PEOPLE_NAMES = ["Ben", "Cara", "Dan", "Eve", "Finn", "Gina", "Hugo", "Iris", "Jack", "Kim", "Leo",
                "Mia", "Ned", "Olga", "Paul", "Rosa", "Sam", "Tina", "Umar", "Vera", "Walt", "Xena",
                "Yves", "Zoe", "Abe", "Bea", "Cole"]
NAME_BASE = 600                  # person n's name is string 600 + n
OBJECTIVE_BASE = 700             # tutorial objective n is string 700 + n
OBJECTIVES = ["Walk with the arrow keys", "Press 5 near a person to talk",
              "Press 5 at the door to travel", "Let's go home"]
AREA_NAMES = ["Home", "Downtown", "Beach", "Old town", "Harbour", "Hills", "Airport"]   # strings 783..789
# Talking: the radial menu round a person (menu tree), the topics, the replies (dialogues).
MENU_BASE = 480                  # labels of the menu tree
REPLY_BASE = 500                 # replies
ACTIONS = ["Chat", "Joke", "Flirt", "Ask", "A drink", "Topic", "Music", "Films", "Sport"]
REPLIES = ["Nice to meet you.", "Hello again!", "Ha ha, not bad.", "Was that a joke?",
           "Slow down!", "You are sweet.", "Thanks, cheers!", "Cheers, darling!",
           "I love music.", "Me too!", "Films? Boring.", "I saw a good one.", "Sport? Sure.", "Let's play!"]
EVENT_TEXTS = {490: "has had enough and walks away.", 491: "gave you the phone number!",
               492: "Relationship", 493: "Not yet: wait a while.", 494: "A present for you: a new top!",
               180 + 35: "Money", 180 + 36: "Mood", 180 + 37: "Fun", 180 + 38: "Charm"}
TEXTS = {}
TEXTS.update({783 + i: n for i, n in enumerate(AREA_NAMES)})
TEXTS.update({MENU_BASE + i: n for i, n in enumerate(ACTIONS)})
TEXTS.update({REPLY_BASE + i: t for i, t in enumerate(REPLIES)})
TEXTS.update(EVENT_TEXTS)
# Items: what the furniture offers (object type 1 bed .. 5 jukebox); category = what using it does.
ITEM_BASE = 540
ITEMS = [  # label, object type, hero animation, category, shop mode it opens (0 none; screen 22)
    ("Sleep", 1, 3, 0, 0), ("Snack", 2, 2, 1, 0), ("Rest", 4, 3, 2, 0), ("Drink", 3, 2, 3, 0),
    ("Play music", 5, 2, 4, 0), ("Juice", 3, 2, 1, 0),
    ("Shop", 6, 0, 5, 37), ("Hairdresser", 7, 0, 5, 61), ("Wardrobe", 8, 0, 5, 58)]
CATEGORIES = [  # minutes it takes, minutes before it can be used again, effects
    (120, 240, [(36, 2)]), (10, 30, [(36, 1), (35, -5)]), (30, 60, [(36, 1)]), (15, 20, [(37, 1), (35, -10)]),
    (5, 10, [(37, 1)]), (0, 0, [])]
TEXTS.update({ITEM_BASE + i: it[0] for i, it in enumerate(ITEMS)})
TEXTS.update({141 + i: n for i, n in enumerate(LOCATION_NAMES)})
TEXTS.update({NAME_BASE + 1 + i: n for i, n in enumerate(PEOPLE_NAMES)})
TEXTS.update({OBJECTIVE_BASE + 1 + i: t for i, t in enumerate(OBJECTIVES)})

RAW = 0


def sheet(modules, palettes, frames, anims, points=()):
    """A SpriteSheet entry. modules: (w, h, colour index); palettes: lists of 0xRRGGBB;
    frames: lists of (module, x, y); anims: lists of (frame, duration); points: (frame, id, x, y)."""
    out = bytes([RAW, 0]) + struct.pack("<H", len(modules))
    out += b"".join(struct.pack("<BBB", *m) for m in modules)
    out += struct.pack("<BB", len(palettes), len(palettes[0]))
    out += b"".join(struct.pack(">I", c)[1:] for p in palettes for c in p)
    out += struct.pack("<H", len(frames))
    for f in frames:
        out += struct.pack("<B", len(f)) + b"".join(struct.pack("<BBhh", 0, m, x, y) for m, x, y in f)
    out += struct.pack("<H", len(anims))
    for a in anims:
        out += struct.pack("<B", len(a)) + b"".join(struct.pack("<HB", f, d) for f, d in a)
    out += struct.pack("<H", len(points)) + b"".join(struct.pack("<HBhh", *p) for p in points)
    return out


def shade(rgb, s):
    """Shade s 0..7 of a colour: 0 darkest, 7 lightest."""
    f = 40 + s * 25
    return sum(min(255, ((rgb >> k) & 255) * f // 140) << k for k in (16, 8, 0))


HUES = [0xD03030, 0x30A040, 0x3050D0, 0xD0B030, 0xA040B0, 0x30B0B0]
HAIR = [0x302010, 0x804020, 0xE0C060, 0x101010, 0xA03010, 0x808080, 0xF0F0F0, 0x603080]
SKIN = [0xF0C8A0, 0xE0B090, 0xC89070, 0xA07050, 0x805030, 0x604020, 0xF8D8C0, 0xD8A880]

# People sheets: colour index = part: 0 skin, 1 shoes, 2 top, 3 eyes, 4 bottom, 5 hair.
# Modules (w, h, part); a person stands on the origin (feet at y 0), 12 wide, 34 tall.
PERSON_MODULES = [(8, 8, 0), (4, 4, 1), (12, 11, 2), (2, 2, 3), (5, 11, 4), (10, 3, 5), (2, 6, 5),
                  (12, 4, 5), (4, 11, 4)]
PARTS_OF_MODULE = [m[2] for m in PERSON_MODULES]


def person_frame(step, long_hair):
    legs = [(4, -6 + step, -15), (4, 1 - step, -15)]
    hair = [(7, -6, -36), (6, -6, -32), (6, 4, -32)] if long_hair else [(5, -5, -36)]
    return [(1, -6 + step, -4), (1, 2 - step, -4)] + legs + [(2, -6, -26), (0, -4, -33), (3, -2, -30)] + hair


def people_sheet(gender):
    # 28 palettes: one for each actor slot, rewritten by Actor.loadLook.
    palettes = [[SKIN[0], 0x202020, HUES[0], 0x101010, HUES[2], HAIR[0], 0xFFFFFF, 0]] * 28
    frames = [person_frame(0, gender == 1), person_frame(1, gender == 1), person_frame(-1, gender == 1)]
    # Animations 0..95: the walks (Actor.isWalkAnim) step through frames 1 and 2, the others stand.
    walk = [(1, 3), (0, 3), (2, 3), (0, 3)]
    anims = [walk if a in (4, 5, 6, 7, 12, 13, 14, 15, 88, 94) else [(0, 0)] for a in range(96)]
    return sheet(PERSON_MODULES, palettes, frames, anims)


def part_map():
    return bytes([RAW]) + bytes(PARTS_OF_MODULE)


def part_sheet(part):
    """The colours a part can take, one palette each: hair (part 5) 16 colours at index 2;
    top and bottom (parts 2, 4) 6 hues x 8 shades at index 5; other parts one palette."""
    if part == 5:
        palettes = [[shade(c, s)] * 6 for s in (3, 6) for c in HAIR]
        styles = 8
    elif part in (2, 4):
        palettes = [[shade(HUES[i // 8], i % 8)] * 6 for i in range(48)]
        styles = 6
    else:
        palettes = [[c] * 6 for c in SKIN]
        styles = 2
    # Styles: moduleCount / (modules of the part in the part map) + 1 choices.
    count = PARTS_OF_MODULE.count(part) or 1
    modules = [(4, 4, 0)] * (styles * count)
    return sheet(modules, palettes, [[(0, 0, 0)]], [[(0, 0)]])


def people():
    """/MMN/1 entries 7..22."""
    out = [people_sheet(0), part_map(), people_sheet(1), part_map()]
    for gender in range(2):
        out += [part_sheet(p) for p in range(6)]
    return out


def tile_sheet():
    """Room tiles: frame 1..2 floor diamonds (44 x 22, centre on the origin), 3 wall block; four
    palettes (floor colours) of 4 colours: floor, floor alt, wall, wall top."""
    sizes = [4 * (k + 1) for k in range(11)]                             # rows 1 pixel high
    modules = [(w, 1, c) for c in range(2) for w in sizes]
    modules += [(22, 40, 2), (22, 4, 3)]

    def diamond(c):
        rows = sizes + sizes[::-1]
        return [(c * 11 + sizes.index(w), -w // 2, -11 + i) for i, w in enumerate(rows)]
    frames = [[], diamond(0), diamond(1), [(22, -11, -40), (23, -11, -44)]]
    palettes = [[0xC0A070, 0xB09060, 0x806050, 0xA08070], [0x70A0C0, 0x6090B0, 0x506080, 0x8090A0],
                [0x90C070, 0x80B060, 0x608050, 0x90A070], [0xC080A0, 0xB07090, 0x805070, 0xA07090]]
    # The decor's walls (two faces, frames n and n + 1) and floors, in palettes up to 201 (mmn_shop.py).
    import mmn_shop
    modules += [(22, 40, 3)]
    frames += [[] for _ in range(71 - len(frames))]
    for n in mmn_shop.WALLS:
        frames[n], frames[n + 1] = [(22, -22, -40), (23, -22, -44)], [(24, 0, -40), (23, 0, -44)]
    for i, n in enumerate(mmn_shop.FLOORS):
        frames[n] = diamond(i % 2)
    palettes += [[shade(c, 2 + p % 6) for c in palettes[p % 4]] for p in range(4, mmn_shop.DECOR_PALETTES)]
    return sheet(modules, palettes, frames, [[(f, 0)] for f in range(len(frames))])


# Object types: 0 door (its command: a location, or -1 the city map), 1 bed, 2 fridge, 3 bar,
# 4 sofa, 5 jukebox, 6 shop counter, 7 salon chair, 8 wardrobe: (w, h, colour index). The object
# stands on its cell. Animation type * 16 + level: an upgraded object (level 1, 2, ...) is bigger.
OBJECTS = [(16, 24, 0), (30, 12, 1), (14, 26, 2), (30, 14, 3), (26, 10, 4), (14, 22, 5), (30, 14, 6),
           (12, 18, 7), (16, 28, 0)]
LEVELS = 3                       # levels an object can be upgraded to (MapView.objectAttr(type, 3, -1))


def object_sheet():
    modules, frames = [], []
    for w, h, c in OBJECTS:
        for level in range(16):
            grow = 3 * min(level, LEVELS - 1)
            modules.append((w + grow, h + grow, c))
            frames.append([(len(modules) - 1, -(w + grow) // 2, -(h + grow))])
    # Twelve palettes of 8 colours: an upgrade's colour choice (mode 49 offers 12 / 3 of them).
    base = [0x604020, 0x4060C0, 0xE0E0E0, 0x804020, 0xC04040, 0xE0C040, 0x806080, 0x40A080]
    palettes = [[shade(c, 3 + p % 4) for c in base] for p in range(12)]
    return sheet(modules, palettes, frames, [[(f, 0)] for f in range(len(frames))])


def object_types():
    """4 bytes an object type: width, height (cells), levels, 0."""
    return [v for o in OBJECTS for v in (1, 1, LEVELS, 0)]


def room(location):
    """A plain room: w x h floor cells with walls on the two back edges, two doors, some furniture."""
    w, h = (8, 8) if location in (HOME, FLAT) else (10 + location % 3 * 2, 9 + location % 2 * 2)
    tiles = bytearray()
    for y in range(h):
        for x in range(w):
            t = 1 + (x + y) % 2
            if x == 0 or y == 0:
                t = 0x40 | 0x80 | 1
            tiles.append(t)
    objects = [(0, w - 1, h // 2, 0, -1)]                              # door to the city map
    if location in (HOME, FLAT):
        objects += [(1, 2, h - 2, 0, 0), (2, 1, 2, 0, 0), (4, 4, 1, 0, 0), (8, 6, 1, 0, 0)]
    else:
        objects += [(3, 2, 2, 0, 0), (5, w - 3, 1, 0, 0)]
        if location == 28:
            objects.append((6, 4, 2, 0, 0))                            # the boutique's counter
        if location == 29:
            objects.append((7, 4, 2, 0, 0))                            # the hair salon's chair
        for x in range(2, 4):                                          # a dance floor and a seat
            for y in range(h - 3, h - 1):
                tiles[y * w + x] |= 0x20
        tiles[(h - 2) * w + w - 2] |= 0x10
    # A second door leads straight to one place (the location menu): to the flat, from the flat home.
    objects.append((0, w // 2 + 1, h - 1, 0, HOME if location == FLAT else FLAT))
    for t, x, y, v, c in objects:
        if t != 0:
            tiles[y * w + x] |= 0x80
    out = bytes([RAW, w, h]) + bytes(tiles) + bytes([location % 4, w // 2, h // 2, len(objects)])
    return out + b"".join(struct.pack("<BBBBb", *o) for o in objects)


# Menu tree: a node a record of 8 bytes, node (a, b) at ((a * 5) + b + 1) * 8, b = -1 for the top row:
# u16 label, u8 kind (0 none, 1 talk, 2 radial sub menu, 3 list), u8 topic, u8 0, u8 count (entries
# of a sub menu or list), u8 0, u8 0. List entry n has label + 1 + n and topic + n.
TALK, SUB, LIST = 1, 2, 3
NODES = {(0, -1): (0, TALK, 0, 0), (1, -1): (1, TALK, 1, 0), (2, -1): (2, TALK, 2, 0),
         (3, -1): (3, SUB, 0, 2), (3, 0): (4, TALK, 3, 0), (3, 1): (5, LIST, 4, 3)}


def menu_tree():
    out = []
    for a in range(4):
        for b in range(-1, 4):
            label, kind, topic, count = NODES.get((a, b), (0, 0, 0, 0))
            out += [(MENU_BASE + label) & 255, (MENU_BASE + label) >> 8, kind, topic, 0, count, 0, 0]
    return out


# Dialogues: 16 bytes a record: u8 topic, s8 lowest relationship, u16 reply, u8 0, u8 hero animation,
# u8 row, u8 column (cell offsets from the partner, 8 = the partner's), s8 outcome, u8 0, then
# effects: u8 count, count x (u8 stat, s8 change), padded. The last record whose lowest
# relationship the partner has reached is played.
DIALOGUES = [  # topic, lowest, reply, outcome, effects
    (0, -128, 0, 1, [(36, 1)]), (0, 3, 1, 1, [(36, 1)]),
    (1, -128, 3, -1, []), (1, 1, 2, 1, [(37, 1)]),
    (2, -128, 4, -1, []), (2, 2, 5, 2, [(38, 1)]),
    (3, -128, 6, 1, [(35, -10)]), (3, 3, 7, 2, [(35, -10)]),
    (4, -128, 8, 1, []), (4, 2, 9, 1, [(36, 1)]),
    (5, -128, 10, -1, []), (5, 1, 11, 1, []),
    (6, -128, 12, 1, [(37, 1)]), (6, 2, 13, 1, [(37, 1)]),
]


def dialogues():
    out = []
    for topic, lowest, reply, outcome, effects in DIALOGUES:
        r = [topic, lowest, (REPLY_BASE + reply) & 255, (REPLY_BASE + reply) >> 8, 0, 9, 8, 9, outcome, 0,
             len(effects)]
        for stat, change in effects:
            r += [stat, change]
        out += r + [0] * (16 - len(r))
    return out


def items():
    """6 bytes an item: u16 label, u8 object type, u8 hero animation, u8 shop mode, u8 category."""
    return [b for i, (label, obj, anim, cat, shop) in enumerate(ITEMS)
            for b in ((ITEM_BASE + i) & 255, (ITEM_BASE + i) >> 8, obj, anim, shop, cat)]


def categories():
    """6 bytes a category: u8 0, u8 0, u8 minutes it takes, u8 0, u8 minutes of rest after a use, u8 0."""
    return [b for minutes, rest, effects in CATEGORIES for b in (0, 0, minutes, 0, rest, 0)]


def item_effects():
    """A block a category: 6 header bytes (u8 minutes it takes, 5 x 0), then u8 count, count x (stat, change)."""
    out = []
    for minutes, rest, effects in CATEGORIES:
        out += [minutes, 0, 0, 0, 0, 0, len(effects)] + [v for e in effects for v in e]
    return out


def byte_list(values):
    return bytes([RAW, 0]) + struct.pack("<I", len(values)) + bytes(v & 255 for v in values)


def person(n):
    """Person n (1..27): two in most locations, one waiting in the tutorial room."""
    location = TUTORIAL if n == 4 else (n * 3) % 36 + 2 if n < 24 else n - 24
    return [n % 2, location, 3 + n % 4, 4 + n % 3, n % 8, (n % 6) * 8 + 4, ((n + 3) % 6) * 8 + 2, n % 8]


def tables():
    area = [0, 0] + [(i % 6) + 1 for i in range(34)] + [0, 3, 5]
    order = list(range(LOCATIONS))
    travel = [0 if a == b else 10 + 5 * abs(a - b) for a in range(AREAS) for b in range(AREAS)]
    open_now = [0 if i in (37, 38) else 1 for i in range(LOCATIONS)]
    people_rows = [v for n in range(1, PEOPLE + 1) for v in person(n)]
    return [byte_list(area), byte_list(order), byte_list(travel), byte_list(open_now), byte_list(people_rows),
            byte_list(menu_tree()), byte_list(dialogues()), byte_list(items()), byte_list(categories()),
            byte_list(item_effects()), byte_list(object_types())]


def rooms():
    return [tile_sheet(), object_sheet()] + [room(n) for n in range(LOCATIONS)]


def build(outdir):
    """Writes /MMN/4 and /MMN/5 (mmn.py calls this and packs /MMN/1 with people())."""
    from common import write
    from mmn import packed
    write(outdir, "/MMN/4", packed(tables()))
    write(outdir, "/MMN/5", packed(rooms()))
