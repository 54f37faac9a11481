"""Helpers shared by the resource generators: plain PNGs, the launcher's record container, file output."""
import os
import struct
import zlib


def png(w, h, color, alpha=False):
    """A w x h PNG of one colour (0xRRGGBB, or 0xAARRGGBB with alpha=True)."""
    if alpha:
        px = bytes([(color >> 16) & 255, (color >> 8) & 255, color & 255, (color >> 24) & 255])
    else:
        px = bytes([(color >> 16) & 255, (color >> 8) & 255, color & 255])
    raw = (b"\0" + px * w) * h

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    head = struct.pack(">IIBBBBB", w, h, 8, 6 if alpha else 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", head) + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


def container(records):
    """u16 LE N (records + 1), N x u32 LE offsets, then the records back to back (launcher notes 4.1)."""
    n = len(records) + 1
    offsets, pos = [], 2 + 4 * n
    for r in records:
        offsets.append(pos)
        pos += len(r)
    offsets.append(pos)
    return struct.pack("<H", n) + b"".join(struct.pack("<I", o) for o in offsets) + b"".join(records)


def write(outdir, name, data):
    """Writes data to outdir/name (name as the jar path, e.g. "/d_init")."""
    path = os.path.join(outdir, name.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)
