#!/usr/bin/env python3
"""Writes the game's data files, resources0..resources10 and 128.160splash.png, into
src/main/resources: placeholder art in flat colours, a placeholder label per text id, and the
tables the game reads. Run from the project's root: python3 tools/make_resources.py

Each resourcesN file is a header of 4-byte big-endian entry sizes followed by the entries, in the
counts GameCanvas.initResourceTable expects. Sprite and font entries are in the layout that
AnimationData parses (see its class comment).
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---- containers -------------------------------------------------------------------------------

def resource_file(entries):
    data = b''.join(struct.pack('>I', len(e)) for e in entries) + b''.join(entries)
    assert len(data) <= 32767, len(data)
    return data


def png(w, h, rgb):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xFFFFFFFF)
    rows = b''.join(b'\x00' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))


def midi(note):
    """One quarter note on the piano, as a format-0 standard MIDI file."""
    track = bytes([0x00, 0xC0, 0x00, 0x00, 0x90, note, 0x60, 0x60, 0x80, note, 0x00, 0x00, 0xFF, 0x2F, 0x00])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def anim_data(modules, frames, anims, palettes, offset=(0, 0)):
    """modules: (w, h, colour) with colour 0 transparent and k colour k-1 of the palette;
    frames: lists of (module, x, y, flags); anims: lists of (frame, duration, flags)."""
    out = struct.pack('>H', len(modules)) + b''.join(struct.pack('BB', w, h) for w, h, _ in modules)
    fmodules = [fm for frame in frames for fm in frame]
    out += struct.pack('>H', len(fmodules)) + b''.join(struct.pack('>BbbB', *fm) for fm in fmodules)
    out += struct.pack('>H', len(frames))
    first = 0
    for frame in frames:
        out += struct.pack('>HB', first, len(frame))
        first += len(frame)
    out += struct.pack('>H', len(anims))
    first = 0
    for anim in anims:
        out += struct.pack('>HB', first, len(anim))
        first += len(anim)
    aframes = [af for anim in anims for af in anim]
    out += struct.pack('>H', len(aframes))
    out += b''.join(struct.pack('>BBbbB', f & 0xFF, d, 0, 0, (f >> 8) << 6 | fl) for f, d, fl in aframes)
    out += struct.pack('>hh', *offset) + struct.pack('BB', len(palettes[0]), len(palettes))
    out += b''.join(bytes(c) for p in palettes for c in p)
    out += b''.join(bytes([colour]) * (w * h) for w, h, colour in modules)
    return out


def single(module, palette):
    """One module drawn as frame 0 and animation 0."""
    return anim_data([module], [[(0, 0, 0, 0)]], [[(0, 0, 0)]], [palette])


# ---- text -------------------------------------------------------------------------------------

def text_blob(ids, lists=(), credits=None):
    """A label "T<id>" at each byte offset id, zero-terminated and cut to end before the next id.
    lists: (title id, item count, {item: fixed id}); the title and items lie back to back, and a
    string before a fixed id is padded with '-' up to it."""
    fixed = set(ids)
    for title, count, at in lists:
        fixed.add(title)
        fixed.update(at.values())
    order = sorted(fixed)
    strings = {}

    def room(pos):
        later = [i for i in order if i > pos]
        return later[0] - pos - 1 if later else 99

    for title, count, at in lists:
        pos = title
        for item in range(count + 1):
            label = 'T%d' % pos
            if item + 1 in at:
                size = at[item + 1] - pos - 1
                label = (label + '-' * size)[:size]
            else:
                label = label[:room(pos)]
            strings[pos] = label
            pos += len(label) + 1
    for i in order:
        if i not in strings:
            strings[i] = ('T%d' % i)[:room(i)]
    if credits is not None:
        # the credits text holds '%' and two characters, which the game replaces by the version
        strings[credits] = ('T%d %%00' % credits)[:room(credits)]
    blob = bytearray(max(p + len(s) + 1 for p, s in strings.items()))
    end = 0
    for pos, label in sorted(strings.items()):
        assert pos >= end and label, pos
        blob[pos:pos + len(label)] = label.encode('ascii')
        end = pos + len(label) + 1
    return bytes(blob)


TEAM_NAMES = [1553, 1559, 1565, 1571, 1579, 1587, 1594, 1605, 1615, 1624, 1631, 1637, 1645, 1654, 1661, 1669,
              1676, 1684, 1689, 1695, 1703, 1712, 1721, 1729, 1734, 1741, 1750, 1757, 1766, 1775, 1782, 1789]
MENU_IDS = ([5, 10, 57, 96, 125, 159, 198, 224, 268, 288, 331, 408, 449, 472, 478, 774, 801, 808, 818, 888, 893,
             897, 914, 921, 928, 1341, 1358, 1368, 1442, 1453, 1461, 1473, 1482, 1489, 1495, 1498, 1502, 1514,
             1527, 2207, 2216, 2222, 2227, 2231, 2422, 2426, 2430, 2436, 2442, 2447, 2462, 2486, 2492, 2520,
             2524, 2529, 2535, 2548, 5690]
            + list(range(1797, 1922, 4))
            + [1953, 1957, 1961, 1965, 1970, 1975, 1980, 1985, 1990, 1995, 2000, 2005, 2011, 2017, 2023, 2029,
               2035, 2041, 2046, 2051, 2056, 2061, 2067, 2073, 2079, 2085, 2091, 2097, 2103, 2109, 2115, 2120,
               2125, 2130, 2135, 2141, 2147, 2153, 2159, 2165, 2171, 2177])
MENU_LISTS = [(488, 7, {}), (675, 6, {}), (1039, 2, {2: 1064}), (1075, 4, {1: 1087, 2: 1101, 3: 1111}),
              (1538, 32, dict((i + 1, t) for i, t in enumerate(TEAM_NAMES)))]
MATCH_IDS = ([61, 156, 200, 205, 210, 217, 227, 234, 240, 250, 261, 270, 277, 283, 286, 399, 1996, 2020, 2024]
             + [381, 387, 394, 1515, 1569, 1623, 1806, 1854, 1924, 1676, 1707, 1753, 1350, 1354, 1358, 1362]
             + [642, 649, 653, 628, 657, 661, 666, 672, 624, 632, 635, 530, 524, 682]
             + [493, 501, 509, 552, 561, 541])
HELP_IDS = [0, 115, 230, 327, 429, 517, 626, 739, 818, 897, 990, 1085]


# ---- art --------------------------------------------------------------------------------------

WHITE, BLACK = (255, 255, 255), (0, 0, 0)


def font():
    """Glyph i draws character i + 32 with module i, 7 pixels high above the baseline, and is
    followed by 1 pixel of space. Glyph 0 also holds the font's measures: its module's height is
    the line height, and its x offset the 3 pixels that drawText adds to a space and takes off
    after the last glyph (a space is 5 pixels)."""
    narrow, wide = set("!'.,:;|`il1I"), set('MWmw@#%&')
    modules = [(3, 9, 0)]
    for i in range(1, 128):
        c = chr(i + 32)
        modules.append((3 if c in narrow else 7 if c in wide else 5, 7, 1))
    frames = [[(0, 3, 0, 0)]] + [[(i, 0, -7, 0)] for i in range(1, 128)]
    return anim_data(modules, frames, [[(0, 0, 0)]], [[WHITE], [BLACK]])


def team_colour(team, dark=False):
    h, s = team * 6 % 32 / 32.0, 1.0 - (team % 3) * 0.2
    v = 0.5 if dark else 0.9
    i, f = int(h * 6), h * 6 % 1
    p, q, t = v * (1 - s), v * (1 - s * f), v * (1 - s * (1 - f))
    r, g, b = [(v, t, p), (q, v, p), (p, v, t), (p, q, v), (t, p, v), (v, p, q)][i % 6]
    return (int(r * 255), int(g * 255), int(b * 255))


def players():
    """Body, helmet and legs; 79 animations of 4 frames. Palette team*2+flag: flag 0 plays in
    the team colour, flag 1 in white."""
    modules = [(6, 8, 1), (4, 4, 2), (6, 4, 3)]
    frames = [[(2, -3, -4, 0), (0, -3, -12, 0), (1, -2, -16, 0)],
              [(2, -3, -4, 0), (0, -3, -11, 0), (1, -2, -15, 0)]]
    anims = [[(0, 1, 0), (1, 1, 0), (0, 1, 0), (1, 1, 0)] for _ in range(79)]
    palettes = []
    for team in range(32):
        palettes.append([team_colour(team), team_colour(team, True), (200, 200, 200)])
        palettes.append([WHITE, team_colour(team, True), team_colour(team)])
    return anim_data(modules, frames, anims, palettes)


def menu_model():
    """Animation 0 is the title-bar icon (module 0 only), animation 2 the VS sign."""
    modules = [(20, 12, 1), (8, 12, 2), (8, 12, 2)] + [(4, 4, 3)] * 6
    frames = [[(0, 0, 2, 0)], [(3 + i, i * 5 - 15, -2, 0) for i in range(6)], [(1, -9, -6, 0), (2, 1, -6, 0)]]
    return anim_data(modules, frames, [[(0, 0, 0)], [(1, 0, 0)], [(2, 0, 0)]],
                     [[(250, 200, 40), (230, 40, 40), (250, 250, 250)]])


def symbols():
    """The yard numbers: frames 0..8 on the left of the field, 9..17 turned round on the right."""
    frames = [[(0, -5, -4, 0)] for _ in range(9)] + [[(0, -5, -4, 3)] for _ in range(9)]
    return anim_data([(10, 7, 1)], frames, [[(0, 0, 0)]], [[WHITE]])


def marks(count, module, palettes):
    """count animations, each holding frame 0: one module centred on the origin."""
    w, h, _ = module
    return anim_data([module], [[(0, -(w // 2), -(h // 2), 0)]], [[(0, 0, 0)]] * count, palettes)


def ball():
    return anim_data([(4, 3, 1), (4, 2, 2)], [[(1, -2, 0, 0), (0, -2, -3, 0)]], [[(0, 0, 0)]] * 15,
                     [[(140, 70, 20), (20, 40, 20)]])


# ---- tables -----------------------------------------------------------------------------------

def ratings():
    """OVE, OFF, DEF and SP of the 32 teams, 50..100."""
    out = bytearray()
    for team in range(32):
        ove = 60 + team * 13 % 36
        out += bytes([ove, min(100, ove + team % 5), max(50, ove - team % 7), 50 + team * 7 % 51])
    return bytes(out)


def schedule():
    """256 matches in 16 weeks (round robin by the circle method): home, away, week, 0."""
    teams = list(range(32))
    out = bytearray()
    for week in range(16):
        for i in range(16):
            a, b = teams[i], teams[31 - i]
            out += bytes([a, b, week, 0] if (week + i) % 2 == 0 else [b, a, week, 0])
        teams = [teams[0]] + [teams[-1]] + teams[1:-1]
    for team in range(32):
        games = [m for m in range(256) if team in out[m * 4:m * 4 + 2]]
        assert len(games) == 16
    return bytes(out)


def ai_table(low, high, count):
    """32 groups of 9 bytes read by pickRandomByte: a percentage, three plays of the first kind,
    two unused bytes, three plays of the second kind. Groups 0..8 are downs 1, 9..20 down 2,
    21..31 downs 3 and 4; within them, band 3 (short yardage) favours the first kind."""
    out = bytearray()
    for group in range(32):
        band = group % 9 // 3 if group < 9 else (group - 9) % 12 // 3 if group < 21 else (group - 21) // 3
        down = 0 if group < 9 else 1 if group < 21 else 2
        threshold = 30 + 15 * min(band, 3) - 10 * down
        first = [low + (group * 3 + k) % count for k in range(3)]
        second = [high + (group * 3 + k) % count for k in range(3)]
        out += bytes([threshold] + first + [0, 0] + second)
    return bytes(out)


def template(combo, clips, flip_y=False):
    """A side's formation: field A, play type (0 pass, 1 run, 2 kickoff, 3 kickoff return,
    4 punt or field goal, 5 their return side), clip count; per player: role, point count,
    points (x, y; the first is the player's spot from the ball, y < 0 behind it for the side with
    the ball), kind, and the event time for kind 7. On kickoffs (flip_y) the game negates y, so
    it is stored negated."""
    assert len(clips) == 8
    out = bytearray([0, combo, 8])
    for role, kind, points in clips:
        out += bytes([role, len(points)])
        for x, y in points:
            out += struct.pack('>hh', x, -y if flip_y else y)
        out += bytes([kind])
        if kind == 7:
            out += struct.pack('>h', 400)
    return bytes(out)


def sign(x):
    return -1 if x < 0 else 1


def route(spot, shape):
    x, y = spot
    s = sign(x)
    routes = [[(x, y + 600)],                                  # go
              [(x, y + 150), (x - s * 250, y + 400)],          # slant
              [(x, y + 300), (x + s * 200, y + 300)],          # out
              [(x, y + 400), (x - s * 60, y + 330)],           # curl
              [(x, y + 250), (x - s * 200, y + 600)]]          # post
    return [spot] + [(max(-1100, min(1100, px)), py) for px, py in routes[shape]]


LINE = [(6, 10, [(0, -25)]), (7, 11, [(-70, -25)]), (7, 11, [(70, -25)])]
# the play's first target in each pass play, as the play-select screen marks it (selectionPath)
PASS_TARGETS = [(550, -45), (-550, -25), (325, -25), (550, -45), (-550, -25),
                (-375, -25), (550, -45), (550, -45), (260, -25), (0, -325),
                (-550, -25), (550, -45), (-550, -25), (260, -25), (-375, -25)]


def pass_play(n):
    """Plays 2..16: formation n // 5, play n % 5. Three receivers (kind 9) run routes, the first
    target the play's own route; a back who runs one stands at role 3, as on a pass only roles 0,
    3, 15 and 17 may catch."""
    formation, shape = divmod(n, 5)
    target = PASS_TARGETS[n]
    qb = (0, 0, [(0, -250 if formation == 2 else -90)])
    backs = {0: [(0, -200)], 1: [(0, -325)], 2: []}[formation]
    wide = {0: [(550, -45), (-550, -25), (325, -25)], 1: [(550, -45), (-375, -25), (260, -25)],
            2: [(-550, -25), (550, -45), (260, -25), (-375, -25)]}[formation]
    catchers = [target] + [s for s in wide if s != target][:2]
    clips = list(LINE) + [qb]
    for spot in backs:
        clips.append((3, 9, route(spot, shape)) if spot == target else (1, 11, [spot]))
    for spot in wide:
        if spot in catchers:
            clips.append((3, 9, route(spot, shape if spot == target else (shape + 2) % 5)))
        else:
            clips.append((3, 11, [spot]))
    return template(0, clips)


def run_play(n):
    """Plays 17..31: formation n // 5; the runner (kind 1) takes the gap of play n % 5."""
    formation, gap = divmod(n, 5)
    x = [-300, -120, 0, 120, 300][gap]
    qb = (0, 0, [(0, -250 if formation == 2 else -90)])
    back = (-120, -250) if formation == 2 else (0, -325)
    runner = (1, 1, [back, (x, 50), (x, 450)])
    others = {0: [(2, 11, [(0, -200)]), (3, 9, route((550, -45), 0)), (3, 9, route((-550, -25), 0))],
              1: [(7, 11, [(140, -25)]), (3, 9, route((550, -45), 3)), (3, 9, route((-375, -25), 3))],
              2: [(3, 9, route((-550, -25), 1)), (3, 9, route((550, -45), 1)), (3, 9, route((260, -25), 2))]}
    return template(1, list(LINE) + [qb, runner] + others[formation])


def defence_play(n):
    """Plays 32..59: group n // 14 (0 against the run, blitzing; 1 against the pass, dropping into
    zones), front (n % 14) // 5, variant n % 14 % 5. Kinds, as the game plans them: 6 rushes (the
    linemen), 5 blitzes, 4 covers a man and 7 covers a zone of radius its event time."""
    group, rest = divmod(n, 14)
    front, variant = divmod(rest, 5)
    line = {0: [(12, (-50, 25)), (13, (50, 25))], 1: [(12, (-80, 25)), (13, (0, 25)), (13, (80, 25))],
            2: [(12, (-50, 25)), (13, (50, 25))]}[front]
    backers = {0: [(-180, 150), (180, 150)], 1: [(0, 170)], 2: [(0, 170)]}[front]
    corners = [(-550, 120), (550, 120)] + ([(325, 120)] if front == 2 else [])
    safeties = [(-250, 450), (250, 450)]
    clips = [(role, 6, [spot]) for role, spot in line]
    movers = [(9, s) for s in backers] + [(10, s) for s in safeties]
    for i, (role, spot) in enumerate(movers):
        if group == 0 and (variant == i + 1 or variant == 4 and i == len(movers) - 1):
            clips.append((role, 5, [spot, (spot[0] // 2, 0), (0, -150)]))
        elif group == 1 and (variant + i) % 2 == 0:
            clips.append((role, 7, [spot, (spot[0], spot[1] + 250)]))
        else:
            clips.append((role, 4 if role == 10 and i % 2 == 0 else 7, [spot]))
    for i, spot in enumerate(corners):
        zone = group == 1 and variant == 4 - i
        clips.append((8, 7 if zone else 4, [spot, (spot[0], spot[1] + 300)] if zone else [spot]))
    return template(0, clips)


def kickoff(onside):
    """Plays 0 and 1: the kicker (role 15) behind the ball, seven covering players."""
    spots = [(-90, -40), (-60, -40), (-30, -40), (30, -40), (60, -40), (90, -40), (120, -40)] if onside else \
        [(-550, -40), (-350, -40), (-150, -40), (150, -40), (350, -40), (550, -40), (0, -200)]
    return template(2, [(15, 0, [(0, -100)])] + [(2, 0, [s]) for s in spots], flip_y=True)


def kick_return(onside):
    """Plays 64 and 65: returners (roles 18, 19) deep, six blockers (roles 1, 7)."""
    if onside:
        spots, deep = [(-300, 250), (-150, 250), (0, 250), (150, 250), (300, 250), (0, 400)], [(0, 900), (0, 600)]
    else:
        spots, deep = [(-450, 500), (-150, 500), (150, 500), (450, 500), (-250, 900), (250, 900)], [(0, 1500), (0, 1300)]
    clips = [(18, 0, [deep[0]]), (19, 0, [deep[1]])] + [(1 if i < 2 else 7, 0, [s]) for i, s in enumerate(spots)]
    return template(3, clips, flip_y=True)


def punt():
    """Play 60: the centre snaps to the punter (role 17), gunners and up-backs cover."""
    return template(4, list(LINE) + [(17, 0, [(0, -250)]), (2, 0, [(-550, -25)]), (2, 0, [(550, -25)]),
                                     (7, 11, [(-150, -120)]), (7, 11, [(150, -120)])])


def field_goal():
    """Play 61: the centre snaps to the holder (role 16), the kicker (role 15) behind him."""
    return template(4, list(LINE) + [(7, 11, [(-140, -25)]), (7, 11, [(140, -25)]), (7, 11, [(-200, -60)]),
                                     (16, 0, [(0, -160)]), (15, 0, [(-40, -230)])])


def punt_return(block):
    """Plays 62 and 63: rushers (roles 12, 13, kind 6), blockers and the returner (role 8) deep."""
    rush = [(12, 6, [(-60, 25)]), (13, 6, [(60, 25)]), (13, 6, [(0, 25)])]
    if block:
        rest = [(13, 6, [(-120, 25)]), (13, 6, [(120, 25)]), (9, 0, [(-300, 100)]), (9, 0, [(300, 100)]),
                (8, 0, [(0, 900)])]
    else:
        rest = [(9, 0, [(-550, 25)]), (9, 0, [(550, 25)]), (10, 0, [(-200, 400)]), (10, 0, [(200, 400)]),
                (8, 0, [(0, 1000)])]
    return template(5, rush + rest)


def plays():
    out = [kickoff(False), kickoff(True)]
    out += [pass_play(n) for n in range(15)] + [run_play(n) for n in range(15)]
    out += [defence_play(n) for n in range(28)]
    out += [punt(), field_goal(), punt_return(False), punt_return(True), kick_return(False), kick_return(True)]
    out += [defence_play(5)]
    assert len(out) == 67
    return out + [ai_table(2, 17, 15), ai_table(32, 46, 14)]


# ---- files ------------------------------------------------------------------------------------

def main():
    dot = png(1, 1, (0, 0, 0))
    files = {
        0: [menu_model(), font(), symbols(), dot,
            text_blob(HELP_IDS)],
        1: [png(100, 100, (40, 90, 160)), ratings(), schedule(),
            text_blob(MENU_IDS, MENU_LISTS, credits=2548)],
        2: [single((1, 1, 1), [WHITE])],
        3: [dot, marks(32, (5, 5, 1), [[(250, 230, 60)]]), single((1, 1, 1), [WHITE])],
        4: [ball(), marks(25, (6, 6, 1), [[(250, 230, 60)], [(60, 230, 250)]]), marks(2, (8, 8, 1), [[WHITE]])],
        5: [text_blob(MATCH_IDS)],
        6: [players()],
        7: plays(),
        8: [midi(60 + 2 * i) for i in range(8)],
        9: [],
        10: [dot, single((1, 1, 1), [WHITE]), png(128, 160, (20, 60, 120)), png(128, 36, (200, 150, 30)),
             png(128, 160, (30, 90, 60))],
    }
    counts = [5, 4, 1, 3, 3, 1, 1, 69, 8, 0, 5]
    os.makedirs(OUT, exist_ok=True)
    for n, entries in files.items():
        assert len(entries) == counts[n]
        with open(os.path.join(OUT, 'resources%d' % n), 'wb') as f:
            f.write(resource_file(entries))
    with open(os.path.join(OUT, '128.160splash.png'), 'wb') as f:
        f.write(png(128, 160, (10, 30, 70)))


if __name__ == '__main__':
    main()
