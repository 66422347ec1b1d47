#!/usr/bin/env python3
"""Writes the font data resources used by Font2.

Each Font2 key's low 32 bits is a type 0x03 data id. Its file /r/<8 hex>.bin holds a system font
face, style and size (one byte each, the javax.microedition.lcdui.Font constants) followed by the
text colour as a big-endian int (read with DataInputStream.readInt).
"""
import os
import struct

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


def main():
    root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    out_dir = os.path.join(root, "src", "main", "resources", "r")
    os.makedirs(out_dir, exist_ok=True)
    for res_id, face, style, size, colour in FONTS:
        data = struct.pack(">BBBi", face, style, size, colour)
        with open(os.path.join(out_dir, "%08x.bin" % res_id), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
