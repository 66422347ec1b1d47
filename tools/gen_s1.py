#!/usr/bin/env python3
"""Generates the sprite-sheet data of area S1 (gaps/S1-sprite.md sections 2.5 and 2.6).

For every sheet N it writes src/main/resources/r/sheetN.spr (the frame table) and one
placeholder strip src/main/resources/r/sheetN_P.png per palette P. The strips are plain
solid rectangles (one hue per sheet, one shade per palette, 1 px darker border); there is
no drawn art. Run from the repository root: python3 tools/gen_s1.py
"""
import colorsys
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "r")

C = "c"  # centred: dx, dy = -w/2, -h/2


def anim(frames, loop=0):
    """frames: list of (duration_ms, w, h, dx, dy, solid)."""
    return {"loop": loop, "frames": frames}


def same(count, ms, w, h, dx, dy, loop=0, last_blank=False, fill=None):
    """fill: a plain (r, g, b) of its own, drawn without a border, instead of the sheet's colour."""
    frames = []
    for i in range(count):
        solid = not (last_blank and i == count - 1) and (fill or True)
        frames.append((ms, w, h, dx, dy, solid))
    return anim(frames, loop)


def one(w, h, dx, dy, fill=None):
    return same(1, 100, w, h, dx, dy, fill=fill)


# White text is drawn on the title band and on the text band behind a selected row or a line of
# text, so they get a plain darker shade of sheet 3's hue; achievements not earned are grey, as
# the not-earned picture 0x0200010F.
BAND = (121, 111, 42)
NOT_EARNED = (90, 90, 90)


# sheet -> (palettes, {animation id: animation}); ids missing below the highest get a blank frame.
SHEETS = {
    0: ([0, 1, 2, 3], {
        0: anim([(1000, 24, 12, C, C, True), (1000, 18, 9, C, C, True), (1000, 12, 6, C, C, True)]),
        1: same(2, 120, 24, 12, C, C, loop=1),
        2: same(2, 120, 18, 9, C, C, loop=1),
        3: same(2, 120, 12, 6, C, C, loop=1),
    }),
    1: ([0, 1, 2], {
        0: one(28, 14, C, C),
        1: one(28, 14, C, C),
        2: same(4, 60, 32, 24, -16, -20),
        7: same(3, 80, 32, 24, -16, -20, loop=1),
    }),
    2: ([0, 4, 5, 6, 7, 8, 9, 10], {
        0: same(20, 100, 48, 10, -92, -30),
        1: one(55, 20, 0, 0),
        3: same(4, 80, 55, 20, 0, 20),
        4: same(11, 100, 48, 6, 44, -12),
        5: same(10, 100, 24, 24, 56, -38),
        6: same(4, 60, 24, 24, 56, -38, last_blank=True),
        7: same(10, 100, 24, 24, 56, -38),
        11: one(40, 12, 0, 0),
        12: one(34, 6, 3, 3),
        13: one(2, 4, 0, 0),
    }),
    3: ([0], {
        7: same(4, 100, 12, 12, 0, -6, loop=1),
        8: same(2, 250, 12, 8, -6, -4, loop=1),
        9: same(2, 250, 12, 8, -6, -4, loop=1),
        10: same(2, 250, 8, 12, -4, -6, loop=1),
        11: same(2, 250, 8, 12, -4, -6, loop=1),
        12: one(14, 14, 0, 0),
        13: one(14, 14, 0, 0),
        15: one(12, 12, C, C),
        17: one(8, 18, 0, -7, BAND),
        18: one(4, 18, -4, -7, BAND),
        19: one(4, 18, 0, -7, BAND),
        21: one(8, 16, 0, -8, BAND),
        22: one(6, 16, -6, -8, BAND),
        23: one(6, 16, 0, -8, BAND),
        24: one(16, 16, 0, 0),
        25: one(16, 16, 0, 0),
        26: one(16, 16, 0, 0),
        28: same(2, 250, 10, 14, C, C, loop=1),
        29: same(2, 250, 10, 14, C, C, loop=1),
        31: same(6, 50, 32, 32, C, C),
        32: same(6, 50, 32, 32, C, C),
        33: same(6, 50, 32, 32, C, C, fill=NOT_EARNED),
        34: same(6, 50, 32, 32, C, C, fill=NOT_EARNED),
        36: one(128, 96, C, C),
        37: one(128, 96, C, C),
    }),
    4: ([0], {
        0: one(64, 40, -100, -40),
        1: one(64, 40, 36, -40),
        2: one(16, 16, 0, 0),
        3: one(16, 16, 0, 0),
        4: one(16, 16, 0, 0),
    }),
    5: ([0], dict((i, one(16, 16, 0, 0)) for i in range(16))),
    6: ([0], {
        0: same(4, 50, 32, 32, C, C),
        1: same(6, 60, 32, 32, C, C),
    }),
    14: ([0], {0: one(240, 24, -120, -24)}),
}
for _s in (7, 8, 9):
    SHEETS[_s] = ([0], {0: same(2, 200, 240, 120, -120, -120, loop=1)})
for _s in (10, 11, 12, 13):
    SHEETS[_s] = ([0], {0: same(4, 150, 64, 80, -32, -80, loop=1)})

# Sheets 2 palettes 4-10 are copies of palette 0 (gaps/S1-sprite.md section 3).
SHADE_OF = {(2, p): 0 for p in (4, 5, 6, 7, 8, 9, 10)}


def colour(sheet, palette):
    hue = (sheet * 0.381966) % 1.0
    shade = SHADE_OF.get((sheet, palette), palette)
    value = 0.95 - 0.17 * shade
    r, g, b = colorsys.hsv_to_rgb(hue, 0.65, value)
    fill = (int(r * 255), int(g * 255), int(b * 255))
    border = tuple(c // 2 for c in fill)
    return fill, border


def png(width, height, pixels):
    """pixels: list of rows, each a bytes object of RGBA."""
    raw = b"".join(b"\x00" + row for row in pixels)

    def chunk(kind, data):
        body = kind + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xffffffff)

    header = struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header)
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


def build(sheet):
    palettes, anims = SHEETS[sheet]
    count = max(anims) + 1
    cells = []          # (w, h, solid) in strip order
    cell_x = {}
    strip_w = 0
    strip_h = 1

    def place(w, h, solid):
        nonlocal strip_w, strip_h
        key = (w, h, solid)
        if key not in cell_x:
            cell_x[key] = strip_w
            cells.append(key)
            strip_w += w
            strip_h = max(strip_h, h)
        return cell_x[key]

    table = struct.pack(">h", count)
    blanks = []
    for a in range(count):
        if a not in anims:
            table += struct.pack(">hh", 0, 1)
            blanks.append(len(table))
            table += struct.pack(">hhhhhh", 100, 0, 1, 1, 0, 0)  # srcX patched below
            continue
        spec = anims[a]
        table += struct.pack(">hh", spec["loop"], len(spec["frames"]))
        for ms, w, h, dx, dy, solid in spec["frames"]:
            if dx == C:
                dx = -(w // 2)
            if dy == C:
                dy = -(h // 2)
            table += struct.pack(">hhhhhh", ms, place(w, h, solid), w, h, dx, dy)
    # The 1x1 transparent cell for unused ids sits at the end of the strip.
    if blanks:
        blank_x = place(1, 1, False)
        table = bytearray(table)
        for pos in blanks:
            table[pos + 2:pos + 4] = struct.pack(">h", blank_x)
        table = bytes(table)
    assert strip_w <= 4095 and strip_h <= 4095
    with open(os.path.join(OUT, "sheet%d.spr" % sheet), "wb") as f:
        f.write(table)

    for p in palettes:
        fill, border = colour(sheet, p)
        rows = []
        for y in range(strip_h):
            row = bytearray()
            for w, h, solid in cells:
                for x in range(w):
                    if not solid or y >= h:
                        row += b"\x00\x00\x00\x00"
                    elif solid is not True:
                        row += bytes(solid) + b"\xff"
                    elif x == 0 or y == 0 or x == w - 1 or y == h - 1:
                        row += bytes(border) + b"\xff"
                    else:
                        row += bytes(fill) + b"\xff"
            rows.append(bytes(row))
        with open(os.path.join(OUT, "sheet%d_%d.png" % (sheet, p)), "wb") as f:
            f.write(png(strip_w, strip_h, rows))


def main():
    os.makedirs(OUT, exist_ok=True)
    for sheet in sorted(SHEETS):
        build(sheet)


if __name__ == "__main__":
    main()
