#!/usr/bin/env python3
# Writes the game's placeholder art and data into src/main/resources: plain single-colour images,
# sprite sets, tile archives, a short MIDI tune and the eight level files, in the formats that
# GameCanvas reads. Run it again to make them anew: python3 tools/make_resources.py
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def png(w, h, rows):
    """An 8-bit RGBA PNG; rows(y) gives the RGBA tuple of each pixel of line y."""
    def chunk(name, data):
        return struct.pack('>I', len(data)) + name + data + struct.pack('>I', zlib.crc32(name + data))
    raw = b''.join(b'\0' + bytes(c for px in rows(y) for c in px) for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def plain(w, h, rgb, alpha=255):
    return png(w, h, lambda y: [rgb + (alpha,)] * w)


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def images():
    write('l0.png', plain(96, 40, (200, 40, 40)))
    write('l1.png', plain(96, 40, (40, 40, 200)))
    write('s1.png', plain(128, 110, (30, 40, 70)))
    write('menu.png', plain(128, 110, (60, 90, 140)))
    # menu arrows: the left arrow in the left 6 px, the right one in the right 6 px
    write('but.png', png(12, 9, lambda y: [(255, 255, 0, 255)] * 6 + [(255, 160, 0, 255)] * 6))
    # six menu labels, one band each
    write('text.png', png(60, 72, lambda y: [(40 * (y // 12) + 40,) * 3 + (255,)] * 60))
    write('frame.png', plain(128, 50, (20, 30, 120)))
    write('shw0.png', plain(30, 6, (0, 0, 0), 128))
    write('shw1.png', plain(22, 6, (0, 0, 0), 128))
    write('h0.png', plain(30, 28, (230, 190, 150)))
    write('h1.png', plain(30, 28, (150, 190, 230)))
    for b in range(1, 9):
        write('b%d.png' % b, plain(128, 110, (20 * b, 60, 100)))
    write('c3.png', plain(283, 160, (90, 140, 200)))


# sprite types: 0 the player, 2 4 6 8 bosses, the rest other enemies
def sprite_sets():
    for t in range(10):
        w, h = (24, 44) if t in (2, 4, 6, 8) else (20, 36)
        rgb = (40, 80, 220) if t == 0 else ((160, 40, 160) if t in (2, 4, 6, 8) else (200, 60 + 15 * t, 40))
        write('f%d.png' % t, plain(w, h, rgb))
        write('f%d.til' % t, struct.pack('>h4h', 1, 0, 0, w, h))
        # two frames of the one rectangle, the second 2 px higher
        write('f%d.dat' % t, struct.pack('>h', 2) + struct.pack('>b4b', 1, 0, 0, -10, 10 - h)
              + struct.pack('>b4b', 1, 0, 0, -10, 8 - h))
        # eleven sequences, one per state, each of frames 0 and 1
        write('f%d.2ms' % t, struct.pack('>h', 11) + struct.pack('>3b', 2, 0, 1) * 11)


# a tile archive: 17 tiles, tile 0 fully transparent, the others plain shades
def tile_archives():
    for n, base in ((0, (60, 110, 60)), (1, (110, 90, 60)), (2, (70, 70, 110)), (4, (60, 100, 120)), (5, (110, 60, 60))):
        tiles = [plain(16, 16, (0, 0, 0), 0)]
        tiles += [plain(16, 16, tuple(min(255, c + 9 * i) for c in base)) for i in range(1, 17)]
        stored = [t[18:-12] for t in tiles]
        write('ground/g%d/a.bin' % n, bytes([len(stored)]) + b''.join(struct.pack('>h', len(s)) for s in stored)
              + b''.join(stored))


def midi():
    track = bytes([0, 0x90, 60, 80, 96, 0x80, 60, 0, 0, 0x90, 64, 80, 96, 0x80, 64, 0, 0, 0xFF, 0x2F, 0])
    write('bg.mid', b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track)


EVALWAYS, EVARCLOSE, EVDEAD, EVCLEARED = 1, 2, 3, 4
EVSAVE, EVTEXTSCRIPT, EVTEXTCUT, EVRESET, EVBANNER = 1, 2, 3, 4, 5

TEXTS = [u'第%s关：找回国宝的线索就在前方，小心埋伏的敌人。',
         u'你倒下了，任务失败。',
         u'前面就是他们的据点，冲进去！',
         u'国宝终于夺回来了，任务完成！']
NUMBERS = u'一二三四五六七八'


def level(stage):
    w, h = 22, 13
    ground = []
    for y in range(h):
        for x in range(w):
            if stage == 4:
                ground.append(1 + (x + y) % 2)
            elif y < 8:
                ground.append(2)
            else:
                ground.append(3 + (x + y) % 2)
    ground += [0] * (len(ground) % 2)
    nibbles = bytes(ground[i] * 16 + ground[i + 1] for i in range(0, len(ground), 2))
    # the top layer is transparent but for a lamp every six columns (a number the loader shifts)
    lamp_row = 0 if stage == 4 else 6
    top = bytes(16 if y == lamp_row and x % 6 == 3 else 0 for y in range(h) for x in range(w))

    enemy = (1, 1, 3, 3, 5, 5, 7, 9)[stage]
    boss = {1: 2, 3: 4, 5: 6, 7: 8}.get(stage)
    if stage == 0:
        # the seventh actor comes into view first as the player walks right
        actors = [(0, 1, 5), (enemy, 8, 7), (enemy, 9, 7), (enemy, 10, 7), (enemy, 18, 5), (enemy, 19, 7), (enemy, 14, 5)]
    else:
        actors = [(0, 1, 5), (enemy, 13, 5), (enemy, 15, 7)] + ([(boss, 18, 5)] if boss else [])
    data = bytes([w, h]) + nibbles + top + bytes([len(actors)])
    data += b''.join(struct.pack('>bhbb', t + 1, 0, x, y) for t, x, y in actors)

    texts = [TEXTS[0] % NUMBERS[stage]] + TEXTS[1:3] + (TEXTS[3:] if stage == 7 else [])
    events = [([[EVALWAYS]], [[EVBANNER, stage + 1], [EVTEXTCUT, 1], [EVBANNER, 0]]),
              ([[EVDEAD, 1]], [[EVTEXTCUT, 2], [EVSAVE, 1]]),
              ([[EVARCLOSE, 1, 8, 0]], [[EVTEXTSCRIPT, 1, 3], [EVBANNER, 0]])]
    if stage < 7:
        events.append(([[EVCLEARED]], [[EVSAVE, 0], [EVRESET]]))
    else:
        events.append(([[EVCLEARED]], [[EVSAVE, 0], [EVTEXTCUT, 4], [EVSAVE, 1]]))
    data += bytes([len(events)])
    for conds, acts in events:
        data += bytes([len(conds)] + sum(conds, []) + [len(acts)] + sum(acts, []))
    data += (u'%d|' % len(texts) + u'|'.join(texts)).encode('utf-16-be')
    write('c%d.bin' % stage, data)


if __name__ == '__main__':
    images()
    sprite_sets()
    tile_archives()
    midi()
    for s in range(8):
        level(s)
