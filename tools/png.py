#!/usr/bin/env python3
"""Writes a placeholder PNG: one solid shape (a filled rectangle or, with 'oval', a disc).
usage: png.py PATH WIDTH HEIGHT RRGGBB [oval]"""
import struct, sys, zlib

path, w, h, colour = sys.argv[1], int(sys.argv[2]), int(sys.argv[3]), sys.argv[4]
oval = len(sys.argv) > 5 and sys.argv[5] == "oval"
rgb = bytes.fromhex(colour)
rows = []
for y in range(h):
    row = b"\x00"
    for x in range(w):
        inside = not oval or ((x + .5 - w / 2) / (w / 2)) ** 2 + ((y + .5 - h / 2) / (h / 2)) ** 2 <= 1
        row += rgb + (b"\xff" if inside else b"\x00")
    rows.append(row)


def chunk(tag, data):
    return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data) & 0xffffffff)


with open(path, "wb") as f:
    f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"".join(rows))) + chunk(b"IEND", b""))
