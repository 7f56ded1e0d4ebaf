#!/usr/bin/env python3
"""Writes the placeholder classpath resources into src/main/resources/.

Layouts follow ../shared/design/resources.md (section numbers below).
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
FOOT = (2, 5, 9)             # tile size 10, played on foot; the others fly the hero ship (size 8)

# flags (sprite-api.md §6; 16 bits here, Sprite adds 0x200000 to actors with health)
ACTIVE, VISIBLE, TOUCHY, FRONT, BOSSBAR, ON_VIEW = 8, 0x200, 0x10, 0x80, 2, 0x100
HERO, COUNTER, SPECIAL = 0x5000, 0x3000, 0x2000
SHIP = ACTIVE | VISIBLE | FRONT


def row(flags, anims, palette, box, *params):
    """[flags, animation set (layer), palette, bounds l, t, r, b, params...]; 16 params."""
    p = list(params) + [0] * (16 - len(params))
    return [flags, anims, palette] + list(box) + p


# params: [0] kind, [1] score / lifetime / pickup effect, [2] damage, [3] blast radius,
# [4] x speed (8.8 px a frame), [5] y speed or wave height, [6] next anchor, [7] shot template / link,
# [8] health, [9] fire period (Sprite.java)
T = {
    0: row(SHIP, 1, 2, (-3, -1, 3, 1), 6, 0, 1, 0, 2048),                         # hero shot
    1: row(SHIP | HERO, 0, 0, (-8, -10, 8, 0), 1, 0, 0, 0, 0, 0, -1, -1, 40),  # hero ship
    2: row(SHIP, 6, 3, (-4, -4, 4, 4), 7, 2, 0, 0, 0, 0, -1),                    # power pickup
    3: row(SHIP, 6, 0, (-4, -4, 4, 4), 7, 1, 0, 0, 0, 0, -1),                    # missile pickup
    4: row(ACTIVE, 2, 0, (0, 0, 0, 0), 30, 0, 0, 0, 0, 0, -1, -1, -1, 0, 0),      # checkpoint
    5: row(SHIP, 1, 2, (-1, -1, 1, 1), 6, 0, 1),                                 # spread bullet
    6: row(SHIP, 3, 1, (-7, -5, 7, 5), 5, 10, 5, 0, 512, 16, -1, 8, 3, 40),  # flyer
    7: row(ACTIVE | TOUCHY, 2, 0, (-8, -200, 8, 200), 11, 0, 0, 0, 0, 0, -1, -1),  # zone
    8: row(SHIP, 1, 1, (-2, -1, 2, 1), 4, 0, 5, 0, 768),                         # enemy shot
    9: row(SHIP, 2, 2, (0, 0, 0, 0), 9),                                          # explosion
    10: row(SHIP | BOSSBAR, 4, 5, (-15, -15, 15, 15), 10, 100, 10, 0, 0, 40, -1, 8, 30, 25),  # boss
    11: row(SHIP, 1, 2, (-2, -2, 2, 2), 6, 0, 10, 40),                           # bomb
    12: row(ACTIVE | ON_VIEW, 2, 0, (0, 0, 0, 0), 12, 0, 0, 0, 1, 0, -1, -1, 0, 0),  # scroll control, set when in view
    13: row(SHIP | COUNTER, 7, 0, (-5, -16, 5, 0), 16, 0, 14, 0, 512, 1792, -1, -1, 30),  # on foot
    14: row(SHIP, 1, 2, (-3, -1, 3, 1), 6, 0, 1, 0, 1536),                       # its shot
    15: row(SHIP, 5, 1, (-5, -12, 5, 0), 3, 10, 5, 0, 256, 0, -1, 8, 2, 60),  # walker
    16: row(VISIBLE, 8, 4, (0, 0, 0, 0), 24),                                    # HUD panel
    17: row(VISIBLE, 9, 4, (0, 0, 0, 0), 14),                                    # HUD icons
    18: row(SPECIAL, 10, 6, (0, 0, 0, 0), 25),                                   # off-screen arrow
    19: row(SHIP, 6, 3, (-4, -4, 4, 4), 7, 3, 10, 0, 0, 0, -1),                  # health pickup
    20: row(SHIP, 6, 5, (-4, -4, 4, 4), 7, 0, 0, 0, 0, 0, -1),                   # item
    21: row(ACTIVE | TOUCHY, 2, 0, (-8, -200, 8, 200), 21, 0, 0, 0, 0, 0, -1, -1, 0, 2),  # sequence
    22: row(ACTIVE, 2, 0, (0, 0, 0, 0), 22),                                      # track clock
    23: row(SHIP | 0x20, 3, 6, (-7, -5, 7, 5), 0),                               # moved by tracks
    24: row(0, 2, 0, (0, 0, 0, 0), 21, 0, 0, 0, 0, 0, -1, -1, 0, 2),               # dialogue started by another actor
    28: row(SHIP, 2, 2, (0, 0, 0, 0), 9, 8),                                     # muzzle flash
    39: row(SHIP, 1, 2, (-3, -1, 3, 1), 6, 0, 2, 0, 768),                        # missile
}
TEMPLATES = [T.get(i, T[9]) for i in range(40)]


def levels():
    out = struct.pack('>h%dh' % len(LEVEL_IDS), len(LEVEL_IDS), *LEVEL_IDS) + bytes([len(TEMPLATES)])
    for r in TEMPLATES:
        out += bytes([len(r)]) + struct.pack('>%dh' % len(r), *r)
    return out


# ---- level data (§6): /i sprite sheet, /b animation sets, /m maps, layer sheets, /a actors ----

# /i entry 3 (prepared with a ring of 20): frames (w, h); palettes by actor colour
SPRITE_FRAMES = [(16, 10), (6, 2), (6, 3), (4, 4), (3, 3), (14, 10), (30, 30), (10, 12), (10, 16),
                 (8, 8), (12, 12), (16, 16), (8, 8), (210, 1), (54, 4), (8, 8), (4, 6), (6, 6), (2, 8)]
SPRITE_FRAMES += [(4, 1 + d) for d in range(10)]   # 19..28: HUD digits, one height each
SPRITE_COLOURS = [0xF0FF, 0xFF44, 0xFFF4, 0xF4F4, 0xFAAA, 0xFF80, 0xFFFF]  # cyan red yellow green grey orange white
SHEET = 3


def anim_set(frames, anims, duration=1):
    """/b entry: each frame one sheet frame drawn at (dx, dy); anims are lists of frame numbers."""
    modules = b''.join(bytes([SHEET, f, 0, 0]) for f, dx, dy in frames)
    body = bytes([0, len(frames)]) + modules + struct.pack('>H', len(frames)) + bytes([1] * len(frames))
    body += b''.join(struct.pack('>Bbbb', i, dx, dy, 0) for i, (f, dx, dy) in enumerate(frames))
    body += bytes([duration] * len(frames)) + bytes([0]) + bytes([len(anims)]) + bytes(len(a) for a in anims)
    return body + b''.join(struct.pack('>%dH' % len(a), *a) for a in anims)


def centred(f):
    w, h = SPRITE_FRAMES[f]
    return (f, -(w // 2), -(h // 2))


ANIM_SETS = [
    anim_set([(0, -8, -10), (0, -8, -9)], [[0]] * 10 + [[1]] + [[0]] * 5 + [[0, 1]] * 5 + [[0]] * 9, 3),  # 0 hero
    anim_set([centred(1), centred(2), centred(3), centred(4)],
             [[3] if a == 1 else [1] if a == 37 else [2] if a == 53 else [0] for a in range(54)]),     # 1 shots
    anim_set([centred(9), centred(10), centred(11)], [[0, 1, 2]] * 4 + [[2, 1, 2, 1, 0]], 2),         # 2 blasts
    anim_set([centred(5)], [[0]]),                                                                   # 3 flyer
    anim_set([centred(6)], [[0]]),                                                                   # 4 boss
    anim_set([(7, -5, -12)], [[0]]),                                                                 # 5 walker
    anim_set([centred(12)], [[0]]),                                                                  # 6 pickup
    anim_set([(8, -5, -16), (8, -5, -15)], [[0], [0, 1], [1]], 3),                                   # 7 on foot
    anim_set([(13, 0, 0), (14, -44, 1), (18, -48, 0), (18, 2, 4)], [[0], [1], [2], [3]]),            # 8 panel
    # 9 HUD icons: anim 0 the digits; 8, 9, 14 the small count icons; the others the icon at x 6
    anim_set([(19 + d, 0, 9 - d) for d in range(10)] + [(15, -58, 9), (18, 0, 0)],
             [list(range(10))] + [[11] if a in (8, 9, 14) else [10] for a in range(1, 16)]),
    anim_set([centred(17)], [[0]] * 8),                                                              # 10 arrow
]


def record(template, x, y, **over):
    """Actor record (§6.7) with parameter overrides p<index>=value."""
    body = bytes([template, 0]) + struct.pack('>hh', x, y)
    for k, v in sorted(over.items()):
        body += struct.pack('>H', (int(k[1:]) << 11) | abs(v) | (0x8000 if v < 0 else 0))
    return bytes([len(body)]) + body


def actors_b():
    """/b: the animation sets, then the global actors (panel, HUD icons, arrow)."""
    out = struct.pack('>h', len(ANIM_SETS))
    for i, a in enumerate(ANIM_SETS):
        out += bytes([i]) + struct.pack('>H', len(a)) + a
    return out + bytes([255]) + struct.pack('>h', 3) + record(16, 0, 0) + record(17, 0, 0) + record(18, 0, 0)


def images_i():
    """/i: 16 slots, entry 3 = the sprite sheet (type 1)."""
    sprites = sheet(SPRITE_FRAMES, [[0x0000, c] for c in SPRITE_COLOURS])
    return struct.pack('>hBBH', 16, SHEET, 1, len(sprites)) + sprites + bytes([255])


def level_map(level):
    """/m record body: masks, sizes, three layers, flips, collision, layer descriptors."""
    ts = 10 if level in FOOT else 8
    cols, rows, bg = (80, 16, 16) if level in FOOT else (125, 20, 16)
    sky = bytes(255 if (c * 7 + r * 3) % 11 == 0 else 0 for r in range(rows) for c in range(bg))
    ground = bytearray([255] * (cols * rows))
    solid = bytearray(cols * rows)
    if level in FOOT:
        cells = [(r, c) for r in (14, 15) for c in range(cols)] + [(10, c) for c in range(20, 26)]
        cells += [(9, c) for c in range(44, 50)] + [(r, 32) for r in (12, 13)]
        kind = 1
    else:
        cells, kind = [(rows - 1, c) for c in range(cols)], 5      # 5: ground the ship lands on
    for r, c in cells:
        ground[r * cols + c] = 0
        solid[r * cols + c] = kind
    body = struct.pack('>iihhhhh', 1 << SHEET, (1 << len(ANIM_SETS)) - 1, cols, rows, bg, ts, 0)
    body += sky + bytes(ground) + bytes([255] * (cols * rows))
    body += bytes((cols * rows + 1) // 2) + bytes((bg * rows + 3) // 4) + bytes(1) + bytes(solid)
    for palette in (0, 1, 2):
        name = ('t%d' % ts).encode()
        body += struct.pack('>bH', palette, len(name)) + name + struct.pack('>hh', 2, 0)
    return body


SEQUENCES = {1: 2, 3: 4, 11: 5}   # level: sequence kind (2 dialogue, 4 briefing page, 5 ending)


def script(clock, mover, x, sets=1):
    """/a script sets (§6.6): the clock's track (messages 11 and 12, ends at frame 80) and a
    track moving a sprite across the view; keys are frameWord (frame | message << 9), x, y, flags.
    With sets=2, set 1 is the clock alone, done at its first frame."""
    ticks = [clock, 0 | 11 << 9, x, 80, 0x1000, 40 | 12 << 9, x, 80, 0x1000, 80, x, 80, 0]
    flight = [mover, 0, x + 100, 40, 0, 30, x + 60, 60, 0, 60, x + 20, 80, 0x2000]
    out = bytes([sets, 2]) + track(ticks) + track(flight)
    return out + bytes([1]) + track([clock, 0, x, 80, 0]) if sets == 2 else out


def track(keys):
    return struct.pack('>H%dh' % len(keys), 2 * len(keys), *keys)


def level_actors(level):
    """/a record body: the actor table, then the unused data arrays, script sets and res id."""
    width = 800 if level in FOOT else 1000
    if level == 11:   # the ending: one checkpoint held by the ending sequence
        acts = [record(1, 40, 151), record(4, 0, 80, p1=1, p8=2), record(4, 40, 80, p6=3, p7=3),
                record(21, 40, 80, p9=5), record(22, 40, 80), record(23, 250, 40)]
    elif level in FOOT:
        acts = [record(13, 40, 139), record(4, 0, 139, p8=2),
                record(4, 400, 129, p6=4, p8=3, p10=1), record(4, 760, 139, p6=5, p10=2),
                record(7, 400, 130), record(7, 770, 130)]
        acts += [record(15, x, 139) for x in (200, 300, 520, 620)]
        acts += [record(19, 350, 130), record(20, 250, 130), record(20, 460, 80), record(20, 650, 130)]
    else:   # the scroll controls start the scroll in the first view and stop it with the boss in view
        acts = [record(1, 40, 151), record(4, 0, 80, p1=1, p8=2),
                record(4, 500, 80, p6=5, p8=3, p10=1), record(4, width - 60, 70, p6=6, p10=2),
                record(12, 110, 80), record(7, 500, 80), record(10, width - 40, 70), record(12, width - 40, 70, p4=0)]
        acts += [record(6, x, y) for x, y in ((260, 50), (330, 100), (400, 70), (460, 120), (600, 40),
                                               (660, 90), (720, 60), (800, 110), (860, 50))]
        acts += [record(2, 300, 70), record(3, 560, 90), record(2, 760, 80)]
        if level in SEQUENCES:   # a sequence touched by the ship, its clock and what it moves
            link = {}
            if SEQUENCES[level] == 4:   # the page leaves the view black: a dialogue of set 1 fades it in
                link = {'p7': len(acts)}
                acts.append(record(24, 40, 80, p1=1))
            acts += [record(21, 150 if level == 1 else 40, 80, p9=SEQUENCES[level], **link), record(22, 0, 0),
                     record(23, 250, 40)]
    clock = [i for i, a in enumerate(acts) if a[1] == 22]
    sets = script(clock[0], clock[0] + 1, 150, 2 if SEQUENCES.get(level) == 4 else 1) if clock else bytes([0])
    return (struct.pack('>h', len(acts)) + b''.join(acts) + struct.pack('>hhh', 0, 0, 0) +
            sets + bytes([0]))


def by_id(bodies):
    """/m and /a records: s8 id, s16 size, body."""
    return b''.join(struct.pack('>bh', i, len(b)) + b for i, b in zip(LEVEL_IDS, bodies))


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
    'i': images_i(),
    'b': actors_b(),
    'm': by_id([level_map(n) for n in LEVEL_IDS]),
    'a': by_id([level_actors(n) for n in LEVEL_IDS]),
    't8.gli': sheet([(8, 8)] * 2, [[0x0000, c] for c in (0xF126, 0xF852, 0xF0A0)]),
    't10.gli': sheet([(10, 10)] * 2, [[0x0000, c] for c in (0xF126, 0xF852, 0xF0A0)]),
}

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, data in FILES.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-10s %6d bytes' % (name, len(data)))
