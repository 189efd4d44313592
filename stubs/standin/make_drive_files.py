#!/usr/bin/env python3
# Stand-in for the Google Drive files the app downloads (DriveDownloader): writes stubs/standin/drive/<id>.<ext>,
# served by StandInServer. Level icons: one small solid PNG per id that AppUtils.loadLevelIcon asks for.
# Voice data (MainActivity's temp_voice.zip): voice/<letter>.mp3 for each Hangul letter, each a short
# placeholder WAV tone (html_activity plays <voice dir>/<file name of the page's .mp3 link>).
# Run from the project root: python3 stubs/standin/make_drive_files.py
import io, math, os, re, struct, zipfile, zlib

SRC = 'src/main/java/com/'
OUT = 'stubs/standin/drive'
LETTERS = ('g kk n d tt r m b pp s ss ng j jj ch k t p h '
           'a ae ya yae eo e yeo ye o wa wae oe yo u wo we wi yu eu ui i').split()

def png(rgb, size=16):
    raw = b''.join(b'\0' + bytes(rgb) * size for _ in range(size))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))

def wav(freq, n=1200, rate=8000):
    data = bytes(int(128 + 60 * math.sin(2 * math.pi * freq * i / rate)) for i in range(n))
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate, 1, 8)
            + b'data' + struct.pack('<I', n) + data)

os.makedirs(OUT, exist_ok=True)
utils = open(SRC + 'valrivel/AppUtils.java', encoding='utf-8').read()
for fid, level in re.findall(r'fileId = "([^"]+)";\s*(?:String )?level = "(\d+)"', utils):
    l = int(level)
    open(f'{OUT}/{fid}.png', 'wb').write(png((40 + l * 7 % 200, 200 - l * 6, 90 + l * 5)))
main = open(SRC + 'jaldaren/MainActivity.java', encoding='utf-8').read()
vid = re.search(r'new DriveDownloader\("([^"]+)", 0, "temp_voice.zip"', main).group(1)
buf = io.BytesIO()
with zipfile.ZipFile(buf, 'w', zipfile.ZIP_DEFLATED) as z:
    for i, name in enumerate(LETTERS):
        z.writestr(f'voice/{name}.mp3', wav(220 + 20 * i))
open(f'{OUT}/{vid}.zip', 'wb').write(buf.getvalue())
