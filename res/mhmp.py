"""MHMP's particle sheet, read by MHMP.SpriteSheet (u16 counts, big-endian):
/MHMP/sheet     S x {entry count, first entry}; E x {rect, duration, dx, dy, flags}; R x {x, y, w, h};
/MHMP/sheet<r>  rect r's image, a plain-colour PNG.
One sequence: a burst of five growing squares centred on the particle's point, 3 ticks each.
"""
import struct

from common import png, write

COLOURS = [0xFFFFFF, 0xFFFF00, 0xFFA000, 0xFF4000, 0xA00000]
SIZES = [6, 12, 18, 24, 30]


def build(outdir):
    sequences = [(len(SIZES), 0)]
    entries = [(r, 3, 0, 0, 0) for r in range(len(SIZES))]
    rects = [(-s // 2, -s // 2, s, s) for s in SIZES]
    data = struct.pack(">H", len(sequences)) + b"".join(struct.pack(">HH", n, first) for n, first in sequences)
    data += struct.pack(">H", len(entries)) + b"".join(struct.pack(">BBbbB", *e) for e in entries)
    data += struct.pack(">H", len(rects)) + b"".join(struct.pack(">bbBB", *r) for r in rects)
    write(outdir, "/MHMP/sheet", data)
    for r, (s, colour) in enumerate(zip(SIZES, COLOURS)):
        write(outdir, "/MHMP/sheet%d" % r, png(s, s, colour))
