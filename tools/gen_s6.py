#!/usr/bin/env python3
"""Writes the song files of the stand-in server: stubs/server/data/songs/<code>.chart|.mid|.mp3.

The catalog (stubs/server/data/catalog.tsv) is written by hand; this script makes the binary files
for every code in it.

* .chart: the chart layout LevelPlayer.loadChart reads (header big-endian, blocks little-endian):
  s8 A=3, s8 B=1, then A*B+1 s32 block sizes; the tempo block (u16 ticks per beat, u16 beats,
  u16 tempos, u24 tempos, u16 tempo index per beat); then one note block per difficulty
  (easy, medium, hard) of {u24 time, s8 lane, u16 length} records ending with u24 0xFFFFFF.
  Lane 7 marks a star-power phrase.
* .mid: Standard MIDI File format 0, one note per tap of the medium block (pitches 60/64/67 for
  lanes 0/1/2), with the chart's tempo, at least one beat longer than the chart.
* .mp3: silent MPEG-2 Layer III frames (16 kHz, 8 kbit/s, mono, 36 bytes a frame) as long as the
  MIDI. A placeholder: it carries no sound, only the right length.

For the songs the jar also bundles, the chart and MIDI are copied from src/main/resources/r/ when
the bundled files exist there, so the server serves the same song; otherwise they are generated
here from the same plain pattern.
"""
import glob
import math
import os
import struct

TPB = 480
TEMPO_120 = 500000

# Bundled songs: code -> (chart resource id, MIDI resource id, beats).
BUNDLED = {
    121: (0x03000300, 0x0B000300, 48),
    131: (0x03000301, 0x0B000301, 48),
    221: (0x03000302, 0x0B000302, 56),
    302: (0x03000303, 0x0B000303, 64),
    503: (0x03000304, 0x0B000304, 112),
}

# The song only the server has: code -> (beats, microseconds per beat).
SERVER_ONLY = {122: (56, 428571)}


def u24(v):
    return struct.pack("<I", v)[:3]


def note(time, lane, length=0):
    return (time, lane, length)


def plain_blocks(beats):
    """The plain pattern of the four ordinary bundled songs, one record list per difficulty."""
    holds = [b for b in range(16, beats - 2, 16)]
    hold_rows = set()
    for b in holds:
        for t in range(b * TPB, b * TPB + 2 * TPB + 1, TPB // 2):
            hold_rows.add(t)
    phrases = [note(8 * TPB, 7, 8 * TPB), note(24 * TPB, 7, 8 * TPB)]
    blocks = []
    for d in range(3):
        recs = list(phrases)
        for b in holds:
            recs.append(note(b * TPB, 1, 2 * TPB))
        if d == 0:
            taps = [(b * TPB, (i % 3,)) for i, b in enumerate(range(4, beats - 1, 2))]
        elif d == 1:
            cycle = (0, 1, 2, 1)
            taps = [(b * TPB, (cycle[i % 4],)) for i, b in enumerate(range(4, beats - 1))]
        else:
            taps = []
            for i, t in enumerate(range(4 * TPB, (beats - 1) * TPB, TPB // 2)):
                if t % (8 * TPB) == 0:
                    taps.append((t, (0, 2)))
                else:
                    taps.append((t, (i % 3,)))
        for t, lanes in taps:
            for lane in lanes:
                # A tap on lane 1 while its hold runs would cut the hold.
                if lane == 1 and t in hold_rows:
                    continue
                recs.append(note(t, lane))
        blocks.append(recs)
    return blocks


def challenge_blocks(beats):
    """Song 503: a note every half beat from beat 4 to beat 109, early phrases."""
    phrases = [note(8 * TPB, 7, 8 * TPB), note(20 * TPB, 7, 8 * TPB)]
    blocks = []
    for d in range(3):
        recs = list(phrases)
        for i, t in enumerate(range(4 * TPB, 109 * TPB + 1, TPB // 2)):
            if d == 0:
                recs.append(note(t, i % 2))
            elif d == 1:
                recs.append(note(t, i % 3))
            elif t % (8 * TPB) == 0:
                recs.append(note(t, 0))
                recs.append(note(t, 2))
            else:
                recs.append(note(t, i % 3))
        blocks.append(recs)
    return blocks


def server_only_blocks(beats):
    """The server-only song: its own pattern, holds on lane 2, phrases at beats 12-19 and 28-35."""
    holds = [20, 36]
    phrases = [note(12 * TPB, 7, 8 * TPB), note(28 * TPB, 7, 8 * TPB)]
    blocked = set()
    for b in holds:
        for t in range(b * TPB, b * TPB + 2 * TPB + 1, TPB // 2):
            blocked.add(t)
    blocks = []
    for d in range(3):
        recs = list(phrases)
        for b in holds:
            recs.append(note(b * TPB, 2, 2 * TPB))
        if d == 0:
            cycle = (0, 2, 1)
            taps = [(b * TPB, (cycle[i % 3],)) for i, b in enumerate(range(4, beats - 1, 2))]
        elif d == 1:
            cycle = (0, 1, 2, 1, 2, 0)
            taps = [(b * TPB, (cycle[i % 6],)) for i, b in enumerate(range(4, beats - 1))]
        else:
            cycle = (0, 1, 2, 1)
            taps = []
            for i, t in enumerate(range(4 * TPB, (beats - 1) * TPB, TPB // 2)):
                taps.append((t, (0, 1) if t % (4 * TPB) == 0 else (cycle[i % 4],)))
        for t, lanes in taps:
            for lane in lanes:
                if lane == 2 and t in blocked:
                    continue
                recs.append(note(t, lane))
        blocks.append(recs)
    return blocks


def chart_bytes(beats, tempo, blocks):
    tempo_block = struct.pack("<HHH", TPB, beats, 1) + u24(tempo) + struct.pack("<H", 0) * beats
    note_blocks = []
    for recs in blocks:
        recs = sorted(recs)
        for t, lane, length in recs:
            assert t + length < beats * TPB, (t, length, beats)
        body = b"".join(u24(t) + struct.pack("<bH", lane, length) for t, lane, length in recs)
        note_blocks.append(body + u24(0xFFFFFF))
    sizes = [len(tempo_block)] + [len(b) for b in note_blocks]
    return struct.pack(">bb", 3, 1) + struct.pack(">4i", *sizes) + tempo_block + b"".join(note_blocks)


def read_chart(data):
    """Returns (beats, tempo, medium block records) of a chart in the layout above."""
    a, b = struct.unpack(">bb", data[:2])
    count = a * b + 1
    sizes = struct.unpack(">%di" % count, data[2:2 + 4 * count])
    pos = 2 + 4 * count
    tpb, beats, tempos = struct.unpack("<HHH", data[pos:pos + 6])
    tempo = int.from_bytes(data[pos + 6:pos + 9], "little")
    start = pos + sizes[0] + sizes[1]
    recs = []
    while True:
        t = int.from_bytes(data[start:start + 3], "little")
        if t == 0xFFFFFF:
            break
        lane, length = struct.unpack("<bH", data[start + 3:start + 6])
        recs.append((t, lane, length))
        start += 6
    return tpb, beats, tempo, recs


def vlq(v):
    out = [v & 0x7F]
    v >>= 7
    while v:
        out.append(0x80 | (v & 0x7F))
        v >>= 7
    return bytes(reversed(out))


def midi_bytes(tpb, beats, tempo, recs):
    pitches = {0: 60, 1: 64, 2: 67}
    events = []
    for t, lane, length in recs:
        if lane not in pitches:
            continue
        off = t + max(length, tpb // 4)
        events.append((t, 1, bytes([0x90, pitches[lane], 100])))
        events.append((off, 0, bytes([0x80, pitches[lane], 0])))
    events.sort(key=lambda e: (e[0], e[1]))
    track = vlq(0) + b"\xff\x51\x03" + tempo.to_bytes(3, "big")
    track += vlq(0) + bytes([0xC0, 29])
    now = 0
    for t, _, ev in events:
        track += vlq(t - now) + ev
        now = t
    end = (beats + 1) * tpb
    track += vlq(max(0, end - now)) + b"\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, tpb) + b"MTrk" + struct.pack(">I", len(track)) + track


def silent_mp3(seconds):
    # MPEG-2 Layer III, no CRC, 8 kbit/s, 16 kHz, mono: 576 samples (36 ms) in 36 bytes. The side
    # information and main data are all zero, which decodes to silence.
    frame = bytes([0xFF, 0xF3, 0x18, 0xC0]) + bytes(32)
    return frame * int(math.ceil(seconds / 0.036))


def find_bundled(res_id):
    root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    hits = glob.glob(os.path.join(root, "src", "main", "resources", "r", "%08x.*" % res_id))
    if hits:
        with open(hits[0], "rb") as f:
            return f.read()
    return None


def main():
    root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    out_dir = os.path.join(root, "stubs", "server", "data", "songs")
    os.makedirs(out_dir, exist_ok=True)
    songs = {}
    for code, (chart_id, midi_id, beats) in BUNDLED.items():
        chart = find_bundled(chart_id)
        midi = find_bundled(midi_id)
        if chart is None:
            blocks = challenge_blocks(beats) if code == 503 else plain_blocks(beats)
            chart = chart_bytes(beats, TEMPO_120, blocks)
            midi = None
        songs[code] = (chart, midi)
    for code, (beats, tempo) in SERVER_ONLY.items():
        songs[code] = (chart_bytes(beats, tempo, server_only_blocks(beats)), None)

    for code, (chart, midi) in sorted(songs.items()):
        tpb, beats, tempo, medium = read_chart(chart)
        if midi is None:
            midi = midi_bytes(tpb, beats, tempo, medium)
        seconds = (beats + 2) * tempo / 1e6
        for ext, data in ((".chart", chart), (".mid", midi), (".mp3", silent_mp3(seconds))):
            with open(os.path.join(out_dir, "%d%s" % (code, ext)), "wb") as f:
                f.write(data)


if __name__ == "__main__":
    main()
