#!/usr/bin/env python3
"""Generates the gameplay data of the five bundled songs into src/main/resources/r/.

Written files (one per resource id, named as Resources reads them):
  03000300.bin .. 03000304.bin  charts in the format LevelPlayer.loadChart reads
  0b000300.mid .. 0b000304.mid  small MIDI files, one plain note per chart note
  0300019e.bin, 03000133.bin    progress tables (lite and complete list, same five songs)

Every title and artist is an invented placeholder. Run from the repository root or anywhere:
  python3 tools/gen_s5.py
"""
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources", "r")

TPB = 480          # ticks per beat, also the MIDI division
TEMPO = 500000     # microseconds per beat (120 BPM)
HOLD = 960         # hold length in ticks (two beats)
PITCH = {0: 60, 1: 64, 2: 67}

# code, beats, title, artist; the order is the SongTable order
SONGS = [
    (121, 48, "Practice Track 1", "Placeholder Artist"),
    (131, 48, "Practice Track 2", "Placeholder Artist"),
    (221, 56, "Practice Track 3", "Placeholder Artist"),
    (302, 64, "Practice Track 4", "Placeholder Artist"),
    (503, 112, "Challenge Track", "Placeholder Artist"),
]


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


def check(notes, beats):
    for time, lane, length in notes:
        assert 0 <= time < beats * TPB, (time, beats)
        assert lane in (0, 1, 2, 7), lane
        assert time * 12 % TPB == 0, time
        if lane != 7:
            assert time >= beat(4)
    assert sum(1 for n in notes if n[1] == 7) <= 16


def chart(blocks, beats):
    """Header big-endian, blocks little-endian (see LevelPlayer.readChartHeader/loadChart)."""
    tempo = struct.pack("<HHH", TPB, beats, 1) + struct.pack("<I", TEMPO)[:3]
    tempo += struct.pack("<H", 0) * beats
    assert len(tempo) == 6 + 3 + 2 * beats
    bodies = []
    for notes in blocks:
        body = b""
        for time, lane, length in sorted(notes):
            body += struct.pack("<I", time)[:3] + struct.pack("<bH", lane, length)
        body += b"\xff\xff\xff"
        assert len(body) == 6 * len(notes) + 3
        bodies.append(body)
    a, b = 3, 1
    sizes = [len(tempo)] + [len(x) for x in bodies]
    assert len(sizes) == a * b + 1
    head = struct.pack(">bb", a, b) + b"".join(struct.pack(">i", s) for s in sizes)
    return head + tempo + b"".join(bodies)


def varlen(value):
    out = [value & 0x7F]
    value >>= 7
    while value:
        out.insert(0, (value & 0x7F) | 0x80)
        value >>= 7
    return bytes(out)


def midi(notes, beats):
    """Format 0, one track: tempo, then one note per chart note, ending at beat beats + 1."""
    events = []
    for time, lane, length in notes:
        if lane == 7:
            continue
        duration = length if length > 0 else TPB // 4
        events.append((time, 1, bytes([0x90, PITCH[lane], 96])))
        events.append((time + duration, 0, bytes([0x80, PITCH[lane], 0])))
    events.sort(key=lambda e: (e[0], e[1]))
    track = varlen(0) + b"\xff\x51\x03" + struct.pack(">I", TEMPO)[1:]
    track += varlen(0) + b"\xc0\x00"
    now = 0
    for time, _, data in events:
        track += varlen(time - now) + data
        now = time
    end = beat(beats + 1)
    track += varlen(max(0, end - now)) + b"\xff\x2f\x00"
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, TPB)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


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


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


def main():
    os.makedirs(OUT, exist_ok=True)
    for index, (code, beats, _, _) in enumerate(SONGS):
        make = challenge_block if code == 503 else regular_block
        blocks = [make(d, beats) for d in range(3)]
        for notes in blocks:
            check(notes, beats)
        write("%08x.bin" % (0x03000300 + index), chart(blocks, beats))
        write("%08x.mid" % (0x0B000300 + index), midi(blocks[1], beats))
    table = progress_table()
    write("0300019e.bin", table)
    write("03000133.bin", table)


if __name__ == "__main__":
    main()
