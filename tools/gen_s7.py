#!/usr/bin/env python3
"""Writes the placeholder images (type 0x02 resources) that the game code reads by id.

Each image is a plain solid rectangle (no drawn art) of the size its caller needs; the soft-key
strip is three solid blocks side by side, one per label slot. Output: src/main/resources/r/
<8 hex digits>.png (GAPS.md ruling 8). Python 3 standard library only.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources', 'r')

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


def chunk(kind, data):
    body = kind + data
    return struct.pack('>I', len(data)) + body + struct.pack('>I', zlib.crc32(body) & 0xFFFFFFFF)


def png(width, height, blocks):
    row = bytearray([0])  # filter type 0
    for block_width, rgb in blocks:
        row += bytes([(rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF]) * block_width
    assert len(row) == 1 + 3 * width
    raw = bytes(row) * height
    header = struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0)  # 8-bit RGB
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', header)
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def main():
    os.makedirs(OUT, exist_ok=True)
    for res_id in sorted(IMAGES):
        width, height, blocks = IMAGES[res_id]
        path = os.path.join(OUT, '%08x.png' % res_id)
        with open(path, 'wb') as f:
            f.write(png(width, height, blocks))
        print('%s %dx%d' % (os.path.normpath(path), width, height))


if __name__ == '__main__':
    main()
