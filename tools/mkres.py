#!/usr/bin/env python3
"""Builds the game's data from the readable sources in res/ (layout: /work/notes/CONTRACT.md).

  python3 tools/mkres.py OUTDIR                 resources.dat, texts, PNG placeholders, sound, levels
  python3 tools/mkres.py --jad TEMPLATE JAR OUT  the JAD with MIDlet-Jar-Size and MIDlet-Jar-URL

Sources (one entry a line, '#' starts a comment, numbers may be decimal or 0x hex):
  names.txt       ID PATH [FLAGS]; a range A-B PATH-with-%d [FLAGS] names A..B (flags 1: save slot)
  images.txt,     IMAGEID PNGRESID X Y W H [0xRRGGBB]: an image id is a rectangle of a PNG;
  images_game.txt a range A-B lays the ids left to right from X, W apart. Each PNG is drawn as
                  these rectangles filled with muted colours (transparent elsewhere).
  pictures.txt    PATH X Y W H [0xRRGGBB]: PNGs loaded by name, drawn the same way
  fonts.txt       font FACE STYLE SIZE (lcdui.Font constants), color 0xRRGGBB (text palette)
  scenes.txt      scene CODE PARENT TITLETEXT, then item TEXT ARGUMENT lines
  locales.txt     NAME LABEL (the first is the default)
  texts/LOCALE/*.txt  ID<TAB>TEXT; '\\n' is a line break. Written to the locale files of the
                  resource named /texts.dat; a text missing in a locale falls back to the first.
  anims.txt       file RESID, then anim ID, seq, frame IMAGEID MS DX DY lines
  levels/*        each file goes to the resource whose id is the last number in its file name
                  (e.g. levels/170.txt, levels/m220.map), at the path names.txt gives it:
    tile map      first line "W H", then H lines of W chars: '.' 0, '1'-'9' 1..9, 'a'-'z' 10..35;
                  written as bytes [W, H, tiles...]. Chosen by the .map suffix or a "W H" first line.
    level state   tokens bN (byte), sN (short), iN (int), u"text" (writeUTF); '#' comments.
A PNG or level resource id missing from names.txt is named /img/rID.png or /lvl/rID.dat (a warning).
"""
import colorsys, math, os, re, struct, sys, zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'res')


def fail(msg):
    sys.exit('mkres: ' + msg)


def num(s):
    return int(s, 0) if s.lower().startswith(('0x', '-0x')) else int(s)


def rows(name):
    """Yields (line number, fields) of a source file, comments and blank lines dropped."""
    path = os.path.join(RES, name)
    if not os.path.exists(path):
        return
    with open(path, encoding='utf-8') as f:
        for n, line in enumerate(f, 1):
            fields = line.split('#', 1)[0].split()
            if fields:
                yield '%s:%d' % (name, n), fields


def id_range(s):
    a, _, b = s.partition('-')
    return range(num(a), num(b or a) + 1)


def utf(s):
    """DataOutputStream.writeUTF: modified UTF-8 of the UTF-16 units, after a ushort length."""
    out = bytearray()
    data = s.encode('utf-16-be', 'surrogatepass')
    for i in range(0, len(data), 2):
        c = data[i] << 8 | data[i + 1]
        if 0 < c < 0x80:
            out.append(c)
        elif c < 0x800:
            out += bytes((0xC0 | c >> 6, 0x80 | c & 0x3F))
        else:
            out += bytes((0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F))
    if len(out) > 65535:
        fail('text too long: %r' % s[:40])
    return struct.pack('>H', len(out)) + out


def str8(s):
    b = s.encode('ascii')
    if len(b) > 255:
        fail('name too long: ' + s)
    return bytes((len(b),)) + b


def write(outdir, path, data):
    full = os.path.join(outdir, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


def muted(key):
    r, g, b = colorsys.hsv_to_rgb(key * 0.618034 % 1, 0.35, 0.7)
    return int(r * 255) << 16 | int(g * 255) << 8 | int(b * 255)


def png(rects):
    """A PNG as big as its rectangles (x, y, w, h, rgb): each filled, with a darker edge."""
    w = max(r[0] + r[2] for r in rects)
    h = max(r[1] + r[3] for r in rects)
    px = bytearray(w * h * 4)
    for x0, y0, rw, rh, rgb in rects:
        fill = bytes((rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, 255))
        edge = bytes(c * 3 // 5 for c in fill[:3]) + b'\xff'
        for y in range(y0, y0 + rh):
            for x in range(x0, x0 + rw):
                border = rw > 5 and rh > 5 and (x in (x0, x0 + rw - 1) or y in (y0, y0 + rh - 1))
                px[(y * w + x) * 4:(y * w + x) * 4 + 4] = edge if border else fill
    raw = b''.join(b'\0' + px[y * w * 4:(y + 1) * w * 4] for y in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def midi():
    """Format 0, one track: four quarter notes at 120 bpm (2 s)."""
    track = b'\x00\xff\x51\x03\x07\xa1\x20\x00\xc0\x00'
    for note in (60, 64, 67, 72):
        track += bytes((0x00, 0x90, note, 100, 0x60, 0x80, note, 0))
    track += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(track)) + track


def wav():
    """0.4 s of a 440 Hz tone, 8 kHz 8-bit mono, fading out."""
    n = 3200
    data = bytes(int(128 + 60 * (1 - i / n) * math.sin(2 * math.pi * 440 * i / 8000)) for i in range(n))
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<I', 16) + fmt
            + b'data' + struct.pack('<I', n) + data)


def tile_map(where, lines):
    w, h = (int(v) for v in lines[0].split())
    body = [l.rstrip() for l in lines[1:] if l.strip() and not l.startswith('#')]
    if not (0 < w < 128 and 0 < h < 128) or len(body) != h or any(len(l) != w for l in body):
        fail('%s: expected %d lines of %d tiles' % (where, h, w))
    out = bytearray((w, h))
    for l in body:
        for c in l:
            if c == '.':
                out.append(0)
            elif c.isdigit() and c != '0':
                out.append(int(c))
            elif 'a' <= c <= 'z':
                out.append(ord(c) - ord('a') + 10)
            else:
                fail('%s: bad tile %r' % (where, c))
    return bytes(out)


def level_state(where, text):
    out = bytearray()
    for m in re.finditer(r'#[^\n]*|u"([^"]*)"|([bsi])(-?(?:0x[0-9a-fA-F]+|\d+))(?![^\s#])|(\S+)', text):
        if m.group(0).startswith('#'):
            continue
        if m.group(4) is not None:
            fail('%s: bad token %r' % (where, m.group(4)))
        if m.group(1) is not None:
            out += utf(m.group(1))
            continue
        kind, v = m.group(2), num(m.group(3))
        bits = {'b': 8, 's': 16, 'i': 32}[kind]
        if not -(1 << bits - 1) <= v < 1 << bits:
            fail('%s: %s out of range' % (where, m.group(0)))
        out += (v & (1 << bits) - 1).to_bytes(bits // 8, 'big')
    return bytes(out)


def build(outdir):
    names, flags = {}, {}
    for where, f in rows('names.txt'):
        for i in id_range(f[0]):
            names[i] = f[1] % i if '%' in f[1] else f[1]
            if len(f) > 2 and num(f[2]):
                flags[i] = num(f[2])

    def path_of(res_id, default):
        if res_id not in names:
            print('mkres: warning: resource %d not in names.txt, named %s' % (res_id, default % res_id))
            names[res_id] = default % res_id
        return names[res_id]

    # images and the PNGs they are cut from
    images, pictures = {}, {}
    for src in ('images.txt', 'images_game.txt'):
        for where, f in rows(src):
            ids, res_id, x, y, w, h = f[0], num(f[1]), num(f[2]), num(f[3]), num(f[4]), num(f[5])
            for k, i in enumerate(id_range(ids)):
                if i in images:
                    fail('%s: image %d defined twice' % (where, i))
                images[i] = (res_id, x + k * w, y, w, h)
                path = path_of(res_id, '/img/r%d.png')
                pictures.setdefault(path, []).append((x + k * w, y, w, h, num(f[6]) if len(f) > 6 else muted(i)))
    for where, f in rows('pictures.txt'):
        rects = pictures.setdefault(f[0], [])
        rects.append(tuple(num(v) for v in f[1:5]) + (num(f[5]) if len(f) > 5 else muted(zlib.crc32(f[0].encode()) + len(rects)),))
    for path, rects in pictures.items():
        write(outdir, path, png(rects))

    fonts, colors = [], []
    for where, f in rows('fonts.txt'):
        if f[0] == 'font':
            fonts.append(bytes(num(v) for v in f[1:4]))
        else:
            colors.append(struct.pack('>i', num(f[1]) - (1 << 32 if num(f[1]) >> 31 else 0)))

    scenes = []
    for where, f in rows('scenes.txt'):
        if f[0] == 'scene':
            scenes.append((bytes((num(f[1]), num(f[2]))) + struct.pack('>H', num(f[3])), []))
        else:
            scenes[-1][1].append(struct.pack('>Hh', num(f[1]), num(f[2])))

    # texts: one file per locale
    locales = [(f[0], ' '.join(f[1:])) for where, f in rows('locales.txt')]
    tables = []
    for loc, _ in locales:
        table = {}
        folder = os.path.join(RES, 'texts', loc)
        for fn in sorted(os.listdir(folder)) if os.path.isdir(folder) else ():
            with open(os.path.join(folder, fn), encoding='utf-8') as f:
                for n, line in enumerate(f, 1):
                    line = line.rstrip('\r\n')
                    if not line.strip() or line.startswith('#'):
                        continue
                    key, _, text = line.partition('\t') if '\t' in line else line.partition(' ')
                    if num(key) in table:
                        fail('texts/%s/%s:%d: text %s defined twice' % (loc, fn, n, key))
                    table[num(key)] = re.sub(r'\\(.)', lambda m: '\n' if m.group(1) == 'n' else m.group(1), text)
        tables.append(table)
    texts_id = [i for i, p in names.items() if p == '/texts.dat']
    if not texts_id or not locales:
        fail('names.txt needs /texts.dat and locales.txt a locale')
    count = max(max(t) if t else 0 for t in tables) + 1
    for (loc, _), table in zip(locales, tables):
        data = b''.join(utf(table.get(i, tables[0].get(i, ''))) for i in range(count))
        write(outdir, '/texts_%s.dat' % loc, struct.pack('>H', count) + data)

    # animations
    anims, anim_file = [], None
    for where, f in rows('anims.txt'):
        if f[0] == 'file':
            anim_file = num(f[1])
        elif f[0] == 'anim':
            anims.append((num(f[1]), []))
        elif f[0] == 'seq':
            anims[-1][1].append([])
        else:
            anims[-1][1][-1].append(struct.pack('>HHhh', *(num(v) for v in f[1:5])))
    if anim_file is not None:
        data = bytes((len(anims),)) + b''.join(
            struct.pack('>HB', a, len(seqs)) + b''.join(bytes((len(s),)) + b''.join(s) for s in seqs)
            for a, seqs in anims)
        write(outdir, path_of(anim_file, '/anim/r%d.dat'), data)

    # levels
    folder = os.path.join(RES, 'levels')
    for fn in sorted(os.listdir(folder)) if os.path.isdir(folder) else ():
        ids = re.findall(r'\d+', os.path.splitext(fn)[0])
        if fn.startswith('.') or not ids:
            continue
        where = 'levels/' + fn
        with open(os.path.join(folder, fn), encoding='utf-8') as f:
            text = f.read()
        lines = text.splitlines()
        first = next((l for l in lines if l.strip() and not l.startswith('#')), '')
        if fn.endswith('.map') or re.fullmatch(r'\s*\d+\s+\d+\s*', first):
            data = tile_map(where, lines[lines.index(first):])
        else:
            data = level_state(where, text)
        write(outdir, path_of(int(ids[-1]), '/lvl/r%d.dat'), data)

    # resources.dat
    out = bytearray(b'RD\x01')
    count = max(names) + 1
    out += struct.pack('>H', count) + b''.join(str8(names.get(i, '')) for i in range(count))
    out += struct.pack('>H', len(images)) + b''.join(
        struct.pack('>HHhhhh', i, *images[i]) for i in sorted(images))
    out += bytes((len(fonts),)) + b''.join(fonts) + bytes((len(colors),)) + b''.join(colors)
    out += bytes((len(scenes),)) + b''.join(head + bytes((len(items),)) + b''.join(items) for head, items in scenes)
    out += struct.pack('>H', texts_id[0])
    out += struct.pack('>HB', 0, len(locales)) + b''.join(str8(n) + utf(label) for n, label in locales)
    out += struct.pack('>h', len(flags)) + b''.join(struct.pack('>hh', i, flags[i]) for i in sorted(flags))
    write(outdir, '/resources.dat', bytes(out))

    write(outdir, '/sound1.mid', midi())
    write(outdir, '/sound1.wav', wav())


def jad(template, jar, out):
    with open(template, encoding='utf-8') as f:
        lines = [l for l in f.read().splitlines() if not l.startswith(('MIDlet-Jar-Size:', 'MIDlet-Jar-URL:'))]
    lines += ['MIDlet-Jar-Size: %d' % os.path.getsize(jar), 'MIDlet-Jar-URL: ' + os.path.basename(jar)]
    with open(out, 'w', encoding='utf-8') as f:
        f.write('\n'.join(lines) + '\n')


if __name__ == '__main__':
    if len(sys.argv) == 5 and sys.argv[1] == '--jad':
        jad(*sys.argv[2:])
    elif len(sys.argv) == 2:
        build(sys.argv[1])
    else:
        fail(__doc__)
