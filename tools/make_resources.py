#!/usr/bin/env python3
"""Writes the game's placeholder resources into src/main/resources: blank flat-colour art,
silent sounds, '#'-and-id strings and the least level content that plays every job.

Run from the repository root: python3 tools/make_resources.py
Formats are those GameCanvas, GameObject, TileMap, BitmapFont and TileRenderer read."""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def pack(entries):
    """Pack container: u16 entry count, u16 sub-file count (1), u16 first entry (0), then
    count + 1 absolute u32 offsets; each entry stored with header byte 0 (size 0 stays empty)."""
    bodies = [b"\0" + e if e else b"" for e in entries]
    pos = 6 + 4 * (len(bodies) + 1)
    offsets = []
    for b in bodies:
        offsets.append(pos)
        pos += len(b)
    offsets.append(pos)
    return struct.pack("<HHH", len(bodies), 1, 0) + struct.pack("<%dI" % len(offsets), *offsets) + b"".join(bodies)


def sprite(frames, sequences):
    """TileRenderer layout: frames (x, y, w, h, rgb) and sequences [(frame, duration), ...]."""
    out = bytes([len(frames)])
    for x, y, w, h, rgb in frames:
        out += struct.pack("<bbBB", x, y, w, h) + bytes([rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255])
    out += bytes([len(sequences)])
    for seq in sequences:
        out += bytes([len(seq)]) + b"".join(bytes([f, d]) for f, d in seq)
    return out


def boxes(count, rgb, x=-4, y=-8, w=8, h=8, sequences=0):
    """count frames of one flat box; each sequence shows its own frame (mod count) twice, a tick
    each (attacks strike on a sequence's second frame)."""
    return sprite([(x, y, w, h, rgb)] * count, [[(s % count, 1)] * 2 for s in range(sequences)])


def png(width, height, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\0" + bytes([rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255]) * width
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def strings(texts):
    """String table: u32 count, cumulative u32 end offsets, UTF-8 text."""
    data = [t.encode("utf-8") for t in texts]
    ends, total = [], 0
    for d in data:
        total += len(d)
        ends.append(total)
    return struct.pack("<I", len(data)) + struct.pack("<%dI" % len(ends), *ends) + b"".join(data)


def words(*values):
    return struct.pack("<%dH" % len(values), *[v & 0xFFFF for v in values])


def record(kind, ident, x, y, *extra):
    return words(kind, ident, x, y, len(extra), *extra)


def track(keys):
    """One plain track (type 0, flags 0): keys of (frame, [commands]); a command is the opcode
    followed by its signed 16-bit arguments (opcode 22 takes one byte)."""
    out = bytes([0, 0]) + words(len(keys))
    for frame, commands in keys:
        out += words(frame) + bytes([len(commands)])
        for op, *args in commands:
            out += bytes([op]) + struct.pack("<%dh" % len(args), *args)
    return out


def cinematics(items):
    out = bytes([len(items)])
    for ident, _ in items:
        out += words(ident) + bytes([1])
    return out + b"".join(track(keys) for _, keys in items)


MIDI = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"


def level(number):
    width, height = 48, 20
    tiles = b"".join(words(0 if (x + y) % 2 else 1) for y in range(height) for x in range(width))
    objects = b"".join([
        record(5, 1, 24, 110, 0, 1, 1, 0, 1),                                     # the player
        record(35, 2, 8, 150, 0, 1, 0, 1, 0, 0, 0),                               # effect: object sprite 4
        record(24, 3, 60, 110, 2, 0, 1, 0, 1, 0, 0, 0, 0),                        # pickup: object sprite 2
        *[record(24, 30 + n, 64 + 8 * n, 110, 2, 3, 1, 0, 1, 0, 0, 0, 0) for n in range(6)],  # energy items
        record(4, 14, 0, 0, 1, 60, 160, 3, 0, 0, 100, 0, 9, 0, 0, 0, 0),          # opening cinematic
        record(4, 10, 80, 0, 1, 30, 160, 3, 0, 0, 153, 0, 0, 0, 0, 0, 0),          # checkpoint
        record(4, 11, 110, 0, 1, 30, 160, 3, 0, 0, 100, 1009, 1, 0, 0, 0, 0),      # skippable speech
        record(7, 20, 150, 60, 100, 100, 65535, 0),                               # battle zone
        record(6, 21, 220, 110, 0, 0, 1, 0, 0, 0, 20, 65535, 0, 0, 0, 0, 0),       # its enemy
        record(4, 12, 270, 0, 1, 30, 160, 3, 0, 0, 100, 0, 2, 0, 0, 0, 0),         # quick-time event
        record(4, 13, 340, 0, 1, 30, 160, 3, 0, 0, 100, 0, 5, 0, 0, 0, 0),         # end of level
    ])
    scenes = cinematics([
        (1, [(0, [(60, 0, 1, 0)]), (2, [])]),
        (2, [(0, [(39, 127, 7, 0)]), (45, [(39, 128, 3, 4)])]),
        (3, [(0, [])]),
        (4, [(0, [])]),
        (5, [(0, [(39, 114, number + 1, -1)])]),
        (9, [(0, [])]),
    ])
    return pack([words(width, height), tiles, bytes(width * height), bytes((width * height + 1) // 2),
                 objects, scenes])


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {}
    files["1"] = pack([bytes([0, 0]), bytes([0x1A]) + words(256) + words(*[int(16 * math.sqrt(i)) for i in range(256)])])
    codes = list(range(32, 91))
    glyphs = b"".join(bytes([6, 0, 0]) if c == 32 else bytes([6, 0, 1, 0, 0, 5, 8]) for c in codes)
    files["2"] = pack([b"", struct.pack(">H", len(codes)) + glyphs, b"".join(struct.pack(">H", c) for c in codes)])
    files["3"] = pack([MIDI] * 15)
    files["4"] = pack([sprite([(-40, 0, 80, 40, 0x3050A0)], [[(0, 1)]]),
                       sprite([(0, 0, 128, 160, 0x203040)], [[(0, 1)]])])
    hud = [(0, 0, 6, 6, 0xC0C0C0)] * 15
    hud[3] = (0, 0, 20, 22, 0x806020)
    stats = b"".join(record(15, ident, 0, 0, 0, 20, 15, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0) for ident in (8, 13))
    melee = b"".join(record(17, 0, 0, 0, 0, row, 0, 0, 0, 0, 10, 0, 0, 0) for row in (0, 1))
    files["5"] = pack([boxes(3, 0xE0E040, sequences=11), sprite(hud, []),
                       boxes(3, 0x808080, sequences=11), stats + melee])
    ui = [(0, 0, 128, 18, 0x405080)] * 12
    ui[4] = ui[5] = (0, 0, 128, 160, 0x101820)
    ui[6] = (0, 0, 128, 4, 0x40C040)
    ui[8] = (-40, -8, 80, 16, 0x804040)
    files["6"] = pack([png(128, 168, 0x182838), png(8, 8, 0x000000), sprite(ui, [])])
    files["8"] = pack([sprite([(0, 0, 8, 8, 0x306030), (0, 0, 8, 8, 0x284828)], []),
                       sprite([(0, 0, 8, 8, 0x505050), (0, 0, 8, 8, 0x484040)], [])])
    files["9"] = pack([boxes(1, c, sequences=11) for c in (0xC08040, 0x4080C0, 0x40E040, 0xE040E0, 0xF0F0F0)])
    files["10"] = pack([boxes(1, 0x2060E0, -8, -24, 16, 24, 37), boxes(1, 0xE02020, -8, -24, 16, 24, 31),
                        boxes(1, 0xA02080, -8, -24, 16, 24, 31)])
    files["11"] = pack([b"\0"])
    files["12"] = pack([b"\0", b"\0"])
    for n in range(5):
        files[str(13 + n)] = level(n)
    files["EN"] = pack([strings(["#%d" % i for i in range(130)])]
                       + [strings(["#130", "#131"]) for _ in range(5)])
    for name, data in files.items():
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
