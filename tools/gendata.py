#!/usr/bin/env python3
"""Generates all binary data of the game and of the stand-in server. Python 3 stdlib only.

Run from anywhere: python3 tools/gendata.py

Into src/main/resources/r/ (one file per resource id, named as Resources reads them):
  sheetN.spr, sheetN_P.png      sprite sheets
  030001xx.bin                  screen layouts
  030001f7/182/1bc.bin          font data read by Font2
  03000300..04.bin, 0b000300..04.mid, 0300019e.bin, 03000133.bin
                                charts, MIDI files and progress tables of the bundled songs
  020001xx.png                  placeholder images read by id
Into stubs/server/data/songs/: <code>.chart, .mid and .mp3 for every song of the hand-written
stubs/server/data/catalog.tsv. The bundled songs are copied from r/, so r/ is written first.

Every image is a plain solid rectangle (no drawn art); every title and artist is an invented
placeholder.
"""
import colorsys
import math
import os
import struct
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src", "main", "resources", "r")
SERVER_SONGS = os.path.join(ROOT, "stubs", "server", "data", "songs")


def write(folder, name, data):
    with open(os.path.join(folder, name), "wb") as f:
        f.write(data)


def read(folder, name):
    with open(os.path.join(folder, name), "rb") as f:
        return f.read()


def chunk(kind, data):
    body = kind + data
    return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xffffffff)


def png(width, height, rows, alpha):
    """rows: one bytes object per pixel row, RGBA if alpha else RGB, 8 bits a channel."""
    raw = b"".join(b"\x00" + row for row in rows)  # filter type 0 on every row
    colour_type = 6 if alpha else 2
    header = struct.pack(">IIBBBBB", width, height, 8, colour_type, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header)
            + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))


# ---------------------------------------------------------------------------------------------
# Sprite sheets. For every sheet N: sheetN.spr (the frame table) and one placeholder strip
# sheetN_P.png per palette P. The strips are solid rectangles (one hue per sheet, one shade per
# palette, 1 px darker border).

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

# Sheets 2 palettes 4-10 are copies of palette 0.
SHADE_OF = {(2, p): 0 for p in (4, 5, 6, 7, 8, 9, 10)}


def colour(sheet, palette):
    hue = (sheet * 0.381966) % 1.0
    shade = SHADE_OF.get((sheet, palette), palette)
    value = 0.95 - 0.17 * shade
    r, g, b = colorsys.hsv_to_rgb(hue, 0.65, value)
    fill = (int(r * 255), int(g * 255), int(b * 255))
    border = tuple(c // 2 for c in fill)
    return fill, border


def write_sheet(sheet):
    palettes, anims = SHEETS[sheet]
    count = max(anims) + 1
    cells = []          # (w, h, solid) in strip order
    cell_x = {}
    strip_w = 0
    strip_h = 1

    def place(w, h, solid):
        nonlocal strip_w, strip_h
        cell = (w, h, solid)
        if cell not in cell_x:
            cell_x[cell] = strip_w
            cells.append(cell)
            strip_w += w
            strip_h = max(strip_h, h)
        return cell_x[cell]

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
    write(OUT, "sheet%d.spr" % sheet, table)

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
        write(OUT, "sheet%d_%d.png" % (sheet, p), png(strip_w, strip_h, rows, alpha=True))


# ---------------------------------------------------------------------------------------------
# Screen layouts. Each is a FrameAnimation resource, big-endian: short refWidth, short
# refHeight, int duration, short track count, then per track a type byte and its body. Only
# marker tracks (type 6) and one delay track (type 5, always last) are used.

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


# ---------------------------------------------------------------------------------------------
# Font data used by Font2. Each Font2 key's low 32 bits is a type 0x03 data id. Its file holds
# a system font face, style and size (one byte each, the javax.microedition.lcdui.Font constants)
# followed by the text colour as a big-endian int (read with DataInputStream.readInt).

# Font constants of javax.microedition.lcdui.Font.
FACE_SYSTEM, FACE_MONOSPACE, FACE_PROPORTIONAL = 0, 32, 64
STYLE_PLAIN, STYLE_BOLD = 0, 1
SIZE_SMALL, SIZE_MEDIUM, SIZE_LARGE = 8, 0, 16

FONTS = [
    # id, face, style, size, colour
    (0x030001F7, FACE_PROPORTIONAL, STYLE_PLAIN, SIZE_MEDIUM, 0xFFFFFF),  # all UI text
    (0x03000182, FACE_MONOSPACE, STYLE_BOLD, SIZE_MEDIUM, 0xFFFFFF),      # HUD score digits
    (0x030001BC, FACE_MONOSPACE, STYLE_BOLD, SIZE_LARGE, 0xFFFF00),       # HUD streak digits
]


# ---------------------------------------------------------------------------------------------
# Songs: charts, MIDI files, progress tables, and the server's song files.
#
# Chart (LevelPlayer.loadChart; header big-endian, blocks little-endian): s8 A=3, s8 B=1, then
# A*B+1 s32 block sizes; the tempo block (u16 ticks per beat, u16 beats, u16 tempos, u24 tempos,
# u16 tempo index per beat); then one note block per difficulty (easy, medium, hard) of
# {u24 time, s8 lane, u16 length} records ending with u24 0xFFFFFF. Lane 7 marks a star-power
# phrase.
# MIDI: Standard MIDI File format 0, one note per tap or hold of the medium block (pitches
# 60/64/67 for lanes 0/1/2), with the chart's tempo, one beat longer than the chart.
# MP3 (server only): silent MPEG-2 Layer III frames (16 kHz, 8 kbit/s, mono, 36 bytes a frame)
# as long as the MIDI. A placeholder: it carries no sound, only the right length.

TPB = 480          # ticks per beat, also the MIDI division
TEMPO = 500000     # microseconds per beat (120 BPM)
HOLD = 960         # hold length in ticks (two beats)
PITCH = {0: 60, 1: 64, 2: 67}

# Bundled songs: code, beats, title, artist; the order is the SongTable order. Song n's chart is
# resource 0x03000300 + n, its MIDI 0x0B000300 + n.
SONGS = [
    (121, 48, "Practice Track 1", "Placeholder Artist"),
    (131, 48, "Practice Track 2", "Placeholder Artist"),
    (221, 56, "Practice Track 3", "Placeholder Artist"),
    (302, 64, "Practice Track 4", "Placeholder Artist"),
    (503, 112, "Challenge Track", "Placeholder Artist"),
]

# The song only the server has: code, beats, microseconds per beat.
SERVER_ONLY = (122, 56, 428571)


def beat(b):
    return int(b * TPB)


def regular_block(difficulty, beats):
    """Notes of songs 121/131/221/302 as (time, lane, length), phrase sections on lane 7."""
    notes = []
    last = beats - 2
    if difficulty == 0:
        # a tap every two beats, lanes 0, 1, 2
        for i, b in enumerate(range(4, last + 1, 2)):
            notes.append((beat(b), i % 3, 0))
    elif difficulty == 1:
        # a tap every beat, lanes 0, 1, 2, 1
        cycle = [0, 1, 2, 1]
        for i, b in enumerate(range(4, last + 1)):
            notes.append((beat(b), cycle[i % 4], 0))
    else:
        # a tap every half beat, a chord of lanes 0 and 2 on every eighth beat
        cycle = [0, 1, 2, 1]
        t = beat(4)
        i = 0
        while t <= beat(last):
            if t % beat(8) == 0:
                notes.append((t, 0, 0))
                notes.append((t, 2, 0))
            else:
                notes.append((t, cycle[i % 4], 0))
            t += TPB // 2
            i += 1
    # one hold on lane 1 every 16 beats; the notes under it are left out
    h = 18
    while h + 2 <= last:
        start, end = beat(h), beat(h + 2)
        notes = [n for n in notes if not (start <= n[0] <= end)]
        notes.append((start, 1, HOLD))
        h += 16
    notes.append((beat(8), 7, beat(8)))
    notes.append((beat(24), 7, beat(8)))
    return notes


def challenge_block(difficulty, beats):
    """Notes of song 503: a tap every half beat from beat 4 to beat 109."""
    notes = []
    t = beat(4)
    i = 0
    while t <= beat(109):
        if difficulty == 0:
            notes.append((t, i % 2, 0))
        elif difficulty == 1:
            notes.append((t, i % 3, 0))
        else:
            if t % beat(8) == 0:
                notes.append((t, 0, 0))
                notes.append((t, 2, 0))
            else:
                notes.append((t, [0, 1, 2, 1][i % 4], 0))
        t += TPB // 2
        i += 1
    notes.append((beat(8), 7, beat(8)))
    notes.append((beat(20), 7, beat(8)))
    return notes


def server_only_block(difficulty, beats):
    """The server-only song: its own pattern, holds on lane 2, phrases at beats 12-19 and 28-35."""
    holds = [20, 36]
    blocked = set()
    for b in holds:
        for t in range(beat(b), beat(b + 2) + 1, TPB // 2):
            blocked.add(t)
    notes = [(beat(12), 7, beat(8)), (beat(28), 7, beat(8))]
    for b in holds:
        notes.append((beat(b), 2, HOLD))
    if difficulty == 0:
        cycle = (0, 2, 1)
        taps = [(beat(b), (cycle[i % 3],)) for i, b in enumerate(range(4, beats - 1, 2))]
    elif difficulty == 1:
        cycle = (0, 1, 2, 1, 2, 0)
        taps = [(beat(b), (cycle[i % 6],)) for i, b in enumerate(range(4, beats - 1))]
    else:
        cycle = (0, 1, 2, 1)
        taps = []
        for i, t in enumerate(range(beat(4), beat(beats - 1), TPB // 2)):
            taps.append((t, (0, 1) if t % beat(4) == 0 else (cycle[i % 4],)))
    for t, lanes in taps:
        for lane in lanes:
            # a tap on lane 2 while its hold runs would cut the hold
            if lane == 2 and t in blocked:
                continue
            notes.append((t, lane, 0))
    return notes


def check(notes, beats):
    for time, lane, length in notes:
        assert 0 <= time and time + length < beats * TPB, (time, length, beats)
        assert lane in (0, 1, 2, 7), lane
        assert time * 12 % TPB == 0, time
        if lane != 7:
            assert time >= beat(4)
    assert sum(1 for n in notes if n[1] == 7) <= 16


def u24(value):
    return struct.pack("<I", value)[:3]


def chart(blocks, beats, tempo):
    """blocks: the note lists of easy, medium and hard."""
    tempo_block = struct.pack("<HHH", TPB, beats, 1) + u24(tempo) + struct.pack("<H", 0) * beats
    note_blocks = []
    for notes in blocks:
        body = b""
        for time, lane, length in sorted(notes):
            body += u24(time) + struct.pack("<bH", lane, length)
        note_blocks.append(body + u24(0xFFFFFF))
    sizes = [len(tempo_block)] + [len(body) for body in note_blocks]
    head = struct.pack(">bb", 3, 1) + b"".join(struct.pack(">i", size) for size in sizes)
    return head + tempo_block + b"".join(note_blocks)


def varlen(value):
    out = [value & 0x7F]
    value >>= 7
    while value:
        out.insert(0, (value & 0x7F) | 0x80)
        value >>= 7
    return bytes(out)


def midi(notes, beats, tempo, program, velocity):
    """Format 0, one track: tempo, program, one note per tap or hold, ending at beat beats + 1."""
    events = []
    for time, lane, length in sorted(notes):
        if lane == 7:
            continue
        duration = max(length, TPB // 4)
        events.append((time, 1, bytes([0x90, PITCH[lane], velocity])))
        events.append((time + duration, 0, bytes([0x80, PITCH[lane], 0])))
    events.sort(key=lambda e: (e[0], e[1]))
    track = varlen(0) + b"\xff\x51\x03" + struct.pack(">I", tempo)[1:]
    track += varlen(0) + bytes([0xC0, program])
    now = 0
    for time, _, data in events:
        track += varlen(time - now) + data
        now = time
    end = beat(beats + 1)
    track += varlen(max(0, end - now)) + b"\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, TPB)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


def silent_mp3(beats, tempo):
    # MPEG-2 Layer III, no CRC, 8 kbit/s, 16 kHz, mono: 576 samples (36 ms) in 36 bytes. The side
    # information and main data are all zero, which decodes to silence.
    seconds = (beats + 2) * tempo / 1e6
    frame = bytes([0xFF, 0xF3, 0x18, 0xC0]) + bytes(32)
    return frame * int(math.ceil(seconds / 0.036))


def utf(text):
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def progress_table():
    """short count, then per song: int code, byte 3, byte 0, tags 0 (title), 1 (artist), 4 (0)."""
    out = struct.pack(">h", len(SONGS))
    for code, _, title, artist in SONGS:
        out += struct.pack(">ibb", code, 3, 0)
        out += struct.pack(">bb", 0, 0) + utf(title)
        out += struct.pack(">bb", 1, 0) + utf(artist)
        out += struct.pack(">bbh", 4, 0, 0)
    return out


def chart_name(index):
    return "%08x.bin" % (0x03000300 + index)


def midi_name(index):
    return "%08x.mid" % (0x0B000300 + index)


# ---------------------------------------------------------------------------------------------
# Placeholder images (type 0x02 resources) that the game code reads by id, each of the size its
# caller needs; the soft-key strip is three solid blocks side by side, one per label slot.

# id: (width, height, [(block width, rgb), ...]) - blocks are laid out left to right
IMAGES = {
    # Splash frames of states 14/15 (listed in int tables 0x25150123 and 0x25150125)
    0x02000100: (160, 120, [(160, 0x1E3A5F)]),
    0x02000101: (160, 120, [(160, 0x5F1E2A)]),
    # Achievement carousel marks (OptionMenu): not earned, earned
    0x0200010F: (32, 32, [(32, 0x5A5A5A)]),
    0x02000110: (32, 32, [(32, 0xE0B020)]),
    # Soft-key strip (SoftKeyManager): three equal label slots - select, back, alternate
    0x0200013D: (90, 12, [(30, 0x2E7D32), (30, 0xB03030), (30, 0x3050B0)]),
    # Scroll bar (GameRenderer.drawProgress): top cap, track tile (every 10 px), bottom cap, thumb
    0x0200014C: (10, 12, [(10, 0x8090A0)]),
    0x02000163: (6, 10, [(6, 0x405060)]),
    0x02000193: (10, 12, [(10, 0x8090A0)]),
    0x0200019F: (10, 10, [(10, 0xE0E0E0)]),
    # Song-list icon for rows with downloadable high quality audio (LevelSelect)
    0x0200015A: (12, 12, [(12, 0x30A0E0)]),
    # Intro image (states 9-13); states 9/10 cut 70 px and 94 px wide regions from it
    0x020001AD: (160, 64, [(160, 0xC03020)]),
}


# ---------------------------------------------------------------------------------------------

def main():
    os.makedirs(OUT, exist_ok=True)
    os.makedirs(SERVER_SONGS, exist_ok=True)

    for sheet in sorted(SHEETS):
        write_sheet(sheet)

    for res_id, data in LAYOUTS.items():
        write(OUT, "%08x.bin" % res_id, data)

    for res_id, face, style, size, colour_rgb in FONTS:
        write(OUT, "%08x.bin" % res_id, struct.pack(">BBBi", face, style, size, colour_rgb))

    for res_id, (width, height, blocks) in IMAGES.items():
        row = b"".join(bytes([rgb >> 16, (rgb >> 8) & 0xFF, rgb & 0xFF]) * block_width
                       for block_width, rgb in blocks)
        assert len(row) == 3 * width
        write(OUT, "%08x.png" % res_id, png(width, height, [row] * height, alpha=False))

    # Bundled songs, then the server copies of them (the same chart and MIDI) with a silent MP3.
    for index, (code, beats, _, _) in enumerate(SONGS):
        make_block = challenge_block if code == 503 else regular_block
        blocks = [make_block(d, beats) for d in range(3)]
        for notes in blocks:
            check(notes, beats)
        write(OUT, chart_name(index), chart(blocks, beats, TEMPO))
        write(OUT, midi_name(index), midi(blocks[1], beats, TEMPO, program=0, velocity=96))
    table = progress_table()
    write(OUT, "0300019e.bin", table)
    write(OUT, "03000133.bin", table)

    for index, (code, beats, _, _) in enumerate(SONGS):
        write(SERVER_SONGS, "%d.chart" % code, read(OUT, chart_name(index)))
        write(SERVER_SONGS, "%d.mid" % code, read(OUT, midi_name(index)))
        write(SERVER_SONGS, "%d.mp3" % code, silent_mp3(beats, TEMPO))

    # The server-only song has its own tempo, and a different instrument (29) and loudness.
    code, beats, tempo = SERVER_ONLY
    blocks = [server_only_block(d, beats) for d in range(3)]
    for notes in blocks:
        check(notes, beats)
    write(SERVER_SONGS, "%d.chart" % code, chart(blocks, beats, tempo))
    write(SERVER_SONGS, "%d.mid" % code, midi(blocks[1], beats, tempo, program=29, velocity=100))
    write(SERVER_SONGS, "%d.mp3" % code, silent_mp3(beats, tempo))


if __name__ == "__main__":
    main()
