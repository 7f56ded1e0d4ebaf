#!/usr/bin/env python3
"""Writes the placeholder classpath resources into src/main/resources/.

Layouts follow /work/shared/design/resources.md (section numbers below).
All art is plain filled boxes, all text short English placeholders.
Run: python3 tools/gendata.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---- sprite sheets (§2): type 0x00280000 = per-frame sizes + s16 frame lengths, RLE pixels ----

def rle(n, colour, k=1):
    """n pixels of one colour: runs of up to (255 >> k) + 1, byte ((run-1) << k) | colour."""
    out, most = bytearray(), (255 >> k) + 1
    while n > 0:
        run = min(n, most)
        out.append(((run - 1) << k) | colour if run > 1 else colour)
        n -= run
    return bytes(out)


def sheet(sizes, palettes, k=1):
    """One sheet; every frame (w, h) is a box of colour 1. palettes: lists of ARGB4444."""
    frames = [rle(w * h, 1, k) for w, h in sizes]
    data = b''.join(frames)
    out = struct.pack('>iBiBB', 0x00280000, k, len(data), len(palettes), len(palettes[0]))
    for p in palettes:
        out += struct.pack('>%dH' % len(p), *p)
    out += data + struct.pack('>H', len(sizes)) + bytes(v for wh in sizes for v in wh)
    return out + b''.join(struct.pack('>h', len(f)) for f in frames)


def box(w, h, *colours):
    """A one-frame sheet with one palette per colour (colour 0 of each palette is transparent)."""
    return sheet([(w, h)], [[0x0000, c] for c in colours])


def font(small, punct, large, mark):
    """115 glyph frames (§4 frame plan); 39, 63..67 and 109 are 0x0."""
    sizes = []
    for i in range(115):
        if i in (39, 63, 64, 65, 66, 67, 109):
            sizes.append((0, 0))
        elif i < 36:
            sizes.append(small)      # letters, digits
        elif i < 63:
            sizes.append(punct)      # punctuation
        elif i < 104:
            sizes.append(large)      # large letters, digits (font flag 1)
        else:
            sizes.append(mark)       # accent marks 104..108, 110..114
    # palettes 0..3: normal white, dim grey, accent yellow, shadow black
    return sheet(sizes, [[0x0000, c] for c in (0xFFFF, 0xF999, 0xFFE0, 0xF000)])


# ---- text (§3, §4): the game's own character codes ----

CHARS = ("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789"   # 0..35
         "?-'|():;\"/+%,.&*#=<>!$@_[]\u00a9")       # 36..62 ('|' = code 39, highlight toggle)


def enc(s):
    """Encode one message: space 63, newline 0xFE, terminator 0xFF."""
    for line in s.split('\n'):
        assert '|' not in line[1:], s        # code 39 only works at the start of a line
        for word in line.split(' '):
            assert len(word) <= 10, s        # centring pre-pass hangs on wide words (§4)
    return bytes(63 if c == ' ' else 0xFE if c == '\n' else CHARS.index(c) for c in s.upper()) + b'\xff'


def fill(msgs, n):
    """Pad a message list with numbered fillers up to n entries."""
    return msgs + ['TEXT %d' % i for i in range(len(msgs), n)]


AREAS = 'ABCDEFGHIJK'

# res 0: 0x400 table during level loading (§3.4): 0..10 loading hints, 11..127 cutscene messages
RES0 = ['AREA %s HINT.\nTEXT GOES\nHERE.' % a for a in AREAS] + ['MESSAGE %d.' % i for i in range(11, 128)]

# res 1: More-games texts (§3.6)
RES1 = ['DOWNLOAD', 'VISIT', 'PROMO ONE\nTEXT.', 'PROMO TWO\nTEXT.', 'PROMO\nTHREE TEXT.',
        'LIST ONE', 'GAME A', 'GAME B', 'GAME C', 'MORE...',
        'LIST TWO', 'GAME D', 'GAME E', 'GAME F', 'MORE...',
        'TEXT 15', 'LINE ONE', 'LINE TWO', 'OPERATOR', 'LINE THREE', 'OPERATOR\nPAGE TEXT.']

# res 2: primary table (§3.2), ids 0..63
RES2 = fill(['YES', 'NO', 'SELECT', 'BACK', 'TEXT 4', 'TEXT 5', 'TEXT 6', 'TEXT 7', 'NOTICE',
             'TEXT 9', 'TEXT 10', 'TEXT 11', 'TEXT 12', 'TEXT 13', 'TEXT 14', 'TEXT 15', 'TEXT 16',
             'NOTICE TEXT', 'HURRY!', 'ENABLE SOUND?', 'PRESS ANY KEY', 'TEXT 21', ':',
             'RESUME', 'RESTART', 'MAIN MENU', 'HELP', 'SOUND', 'EXIT', ' ON', ' OFF',
             'CONTINUE', 'NEXT', 'LOADING...', '5: SKIP', 'FAILED', 'COMPLETE', 'TEXT 37',
             'ARE YOU SURE?', 'HELP TEXT.\nUSE THE KEYS\nTO PLAY.', 'THANKS FOR\nPLAYING.'], 64)

# res 3: 0x400 menu set (§3.3), ids 1024..1088; index 41 holds the X.X.X version placeholder (§3.5)
RES3 = (['. AREA %s' % a for a in AREAS] + ['BRIEFING'] +
        ['BRIEFING\nFOR AREA %s.' % a for a in AREAS] +
        ['START A NEW GAME?\nPROGRESS WILL\nBE LOST.', 'CONTINUE', 'NEW GAME', 'MORE GAMES',
         'OPTIONS', 'HELP', 'RECORDS', 'ABOUT', 'EXIT', 'EASY', 'NORMAL', 'HARD', 'SOUND',
         'TEXT 36', 'RESET RECORDS', 'INTRO TEXT\nGOES HERE.', 'TEXT 39', 'TEXT 40',
         'ABOUT TEXT.\nVERSION X.X.X', 'OPENING TEXT\nGOES HERE.', 'RESULTS', 'TEXT 44',
         'SCORE', 'ITEM BONUS', 'HEALTH BONUS', 'TOTAL', 'RANK', 'NEW RECORD!', 'GRADE:'] +
        ['GRADE %d' % i for i in range(1, 11)] +
        ['ENDING TEXT\nGOES HERE.', 'WELL DONE!', 'FINAL GRADE:'])


def texts(tables):
    """/t (§3.1): s16 count, (s16 byteLength, s16 count) per table, then the blocks."""
    blocks = [b''.join(enc(m) for m in t) for t in tables]
    head = struct.pack('>h', len(tables))
    for t, b in zip(tables, blocks):
        assert len(b) < 32768
        head += struct.pack('>hh', len(b), len(t))
    return head + b''.join(blocks)


# ---- sounds (§5): 13 minimal MIDI files ----

MIDI = bytes.fromhex('4D546864000000060000000100604D54726B0000000C'
                     '00903C40' '60803C00' '00FF2F00')


def sounds(n=13):
    return bytes([n]) + (struct.pack('>h', len(MIDI)) + MIDI) * n


# ---- /c (§6.1): level ids and actor template rows ----

LEVEL_IDS = list(range(12))  # 11 levels + the final/ending level; ids must be 0..127

# Actor template rows: [flags, layer, palette, bounds l, t, r, b, params...]; params[0] = kind.
# Placeholder: the same generic row several times, with 16 params so any override index 0..15
# in an actor record is valid. The real rows are still to be defined.
GENERIC = [0, 0, 0, -8, -16, 8, 0] + [0] * 16
TEMPLATES = [GENERIC] * 8


def levels():
    out = struct.pack('>h%dh' % len(LEVEL_IDS), len(LEVEL_IDS), *LEVEL_IDS) + bytes([len(TEMPLATES)])
    for row in TEMPLATES:
        out += bytes([len(row)]) + struct.pack('>%dh' % len(row), *row)
    return out


# ---- PNG (§7) ----

def png(w, h, rgb):
    """A w x h truecolour PNG of one colour."""
    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data))
    raw = (b'\0' + bytes(rgb) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) +
            chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


# /igp images: header, action-5 image, left arrow, right arrow, 3 promo images,
# 15x15-cell icon strip (3 columns x 2 lists), icon for list entry 3
IGP = [(120, 16, (40, 40, 160)), (80, 50, (160, 40, 40)), (7, 14, (255, 255, 255)),
       (7, 14, (255, 255, 255)), (100, 40, (40, 120, 40)), (100, 40, (40, 120, 120)),
       (100, 40, (120, 120, 40)), (45, 30, (200, 120, 0)), (15, 15, (200, 200, 200))]


def igp():
    out = b''
    for w, h, rgb in IGP:
        p = png(w, h, rgb)
        out += struct.pack('<H', len(p)) + p     # little-endian length (§7)
    return out


FILES = {
    'logo.gli': box(88, 24, 0xF36C),
    'splash.gli': box(220, 176, 0xF246),
    'title.gli': box(128, 12, 0xFFC4),
    'menu.gli': box(220, 22, 0xF125, 0xF48A),    # palette 1 = highlighted row
    'star.gli': box(7, 7, 0xFFE0),
    'f': font((4, 6), (2, 6), (6, 9), (3, 1)) + font((5, 9), (2, 9), (7, 10), (3, 1)),
    't': texts([RES0, RES1, RES2, RES3]),
    's': sounds(),
    'c': levels(),
    'n': png(30, 12, (220, 0, 0)),
    'igp': igp(),
}

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, data in FILES.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-10s %6d bytes' % (name, len(data)))
