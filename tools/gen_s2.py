#!/usr/bin/env python3
"""Generates the six screen layouts of area S2 (gaps/S2-layout.md sections 2.7 and 2.8).

Each layout is a FrameAnimation resource, written big-endian to
src/main/resources/r/030001xx.bin: short refWidth, short refHeight, int duration, short track
count, then per track a type byte and its body. Only marker tracks (type 6) and one delay track
(type 5, always last) are used. Run from the repository root: python3 tools/gen_s2.py
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "r")

REF_W, REF_H = 240, 320
DURATION = 1700
# Segment ends: 0 OPEN [0,100), 1 REST [100,1100), 2 SLIDE_PREV [1100,1350),
# 3 CLOSE [1350,1450), 4 SLIDE_NEXT [1450,1700).
SEGMENT_ENDS = (100, 1100, 1350, 1450)

TYPE_MARKER = 6
TYPE_DELAY = 5


def key(t, ctype, x, y, w, h, visible=1):
    """One marker key: time, coordinate type byte, x, y, w, h, visible flag."""
    return (t, ctype, x, y, w, h, visible)


def marker(*keys):
    body = struct.pack(">bh", TYPE_MARKER, len(keys))
    for t, ctype, x, y, w, h, visible in keys:
        body += struct.pack(">iBhhhhB", t, ctype, x, y, w, h, visible)
    return body


def static(ctype, x, y, w, h):
    """A marker with one key at t = 0."""
    return marker(key(0, ctype, x, y, w, h))


def filler():
    """A hidden static marker that only keeps its track index."""
    return marker(key(0, 0, 0, 0, 0, 0, 0))


def delay():
    return struct.pack(">bh", TYPE_DELAY, len(SEGMENT_ENDS)) + \
        b"".join(struct.pack(">i", end) for end in SEGMENT_ENDS)


def layout(tracks):
    data = struct.pack(">hhih", REF_W, REF_H, DURATION, len(tracks))
    return data + b"".join(tracks)


TITLE = static(0x10, 0, 18, 0, 20)

# Main menu (08) and dialogs, menus, map text and name entry (09).
DIALOG = layout([TITLE, filler(), filler(), static(0x50, 0, 44, 0, 80), delay()])

# Song list: scrollbar at 1, list rows at 3.
SONG_LIST = layout([TITLE, static(0x8E, 4, 240, 10, 620), filler(),
                    static(0x9C, 4, 200, 22, 720), delay()])

# Result screen: stage header 4, stats rows 6, scrolling lines box 9.
RESULT = layout([TITLE, filler(), filler(), filler(), static(0x10, 0, 40, 0, 16), filler(),
                 static(0x10, 20, 110, 40, 60), filler(), filler(), static(0x10, 0, 60, 0, 40),
                 delay()])

# High-score screen: scrollbar 1, item line 2, entries 3, page arrows 6 and 7, header 8,
# prefix line 10.
HIGH_SCORES = layout([TITLE, static(0x42, 8, 114, 10, 164), static(0x10, 30, 40, 60, 16),
                      static(0x50, 10, 102, 34, 140), filler(), filler(),
                      static(0x00, 10, 40, 16, 16), static(0x02, 10, 40, 16, 16),
                      static(0x10, 0, 62, 0, 16), filler(), static(0x10, 0, 82, 0, 16),
                      delay()])

# Carousel: option points in per mille of the canvas (type 0x0F), on one row.
ROW_Y = 330
SLOT = {"L": -100, "PP": 100, "P": 300, "C": 500, "N": 700, "NN": 900, "R": 1100}
MOVE_TIMES = (0, 1100, 1349, 1350, 1450, 1699)


def moving(*slots):
    return marker(*[key(t, 0x0F, SLOT[s], ROW_Y, 0, 0) for t, s in zip(MOVE_TIMES, slots)])


CAROUSEL = layout([
    TITLE,                                        # 0 title
    static(0x9C, 0, 600, 0, 380),                 # 1 option text
    static(0x0F, SLOT["C"], ROW_Y, 0, 0),         # 2 current option at rest
    filler(),                                     # 3
    moving("P", "P", "C", "P", "P", "PP"),        # 4 previous
    moving("N", "N", "NN", "N", "N", "C"),        # 5 next
    moving("PP", "PP", "P", "PP", "PP", "L"),     # 6 previous-previous
    moving("NN", "NN", "R", "NN", "NN", "N"),     # 7 next-next
    static(0x1C, 0, 500, 0, 16),                  # 8 counter "n/m"
    filler(),                                     # 9
    filler(),                                     # 10
    static(0x0C, 6, ROW_Y, 0, 0),                 # 11 left arrow
    static(0x0E, 6, ROW_Y, 0, 0),                 # 12 right arrow
    filler(),                                     # 13
    moving("L", "L", "PP", "R", "R", "NN"),       # 14 option entering during a slide
    moving("C", "C", "N", "C", "C", "P"),         # 15 current option during a slide
    delay(),                                      # 16 segments
])

LAYOUTS = {
    0x03000104: DIALOG,
    0x03000105: DIALOG,
    0x03000106: SONG_LIST,
    0x03000109: RESULT,
    0x0300010A: CAROUSEL,
    0x0300010B: HIGH_SCORES,
}


def main():
    os.makedirs(OUT, exist_ok=True)
    for rid, data in sorted(LAYOUTS.items()):
        path = os.path.join(OUT, "%08x.bin" % rid)
        with open(path, "wb") as f:
            f.write(data)
        print("%s %d bytes" % (os.path.relpath(path), len(data)))


if __name__ == "__main__":
    main()
