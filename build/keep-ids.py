#!/usr/bin/env python3
# Debian's aapt always gives type id 1 to "attr", even when the app has no attrs, while the
# checked-in R.java numbers drawable 0x7f01 and style 0x7f02. This drops the empty attr type from
# the packed resources and moves every later type id of the app down by one, in resources.arsc
# and in the binary manifest, so that the table matches R.java.
import struct, sys, zipfile

def u16(b, o): return struct.unpack_from('<H', b, o)[0]
def u32(b, o): return struct.unpack_from('<I', b, o)[0]

def table(b):
    b = bytearray(b)
    pkg = u16(b, 2)  # table header size
    pkg += u32(b, pkg + 4)  # skip the global string pool
    if u32(b, pkg + 8) != 0x7f: sys.exit('package 0x7f expected')
    types = pkg + u32(b, pkg + 268)
    count = u32(b, types + 8); offsets = types + u16(b, types + 2)
    names = []
    for i in range(count):
        s = types + u32(b, types + 20) + u32(b, offsets + 4 * i)
        names.append(b[s + 2:s + 2 + b[s + 1]].decode())
    if names[0] != 'attr': return bytes(b), 0
    # Type i+1 now names what type i+2 named; the old "attr" name moves to the end, unused.
    old = [u32(b, offsets + 4 * i) for i in range(count)]
    for i in range(count): struct.pack_into('<I', b, offsets + 4 * i, old[(i + 1) % count])
    o = pkg + u16(b, pkg + 2)
    while o < len(b):
        kind, size = u16(b, o), u32(b, o + 4)
        if kind == 0x0202 and b[o + 8] == 1:
            if u32(b, o + 12): sys.exit('the app has attrs; no shift needed')
            del b[o:o + size]
            struct.pack_into('<I', b, pkg + 4, u32(b, pkg + 4) - size)
            struct.pack_into('<I', b, 4, u32(b, 4) - size)
            continue
        if kind in (0x0201, 0x0202): b[o + 8] -= 1
        o += size
    return bytes(b), 1

def manifest(b):
    b = bytearray(b)
    for o in range(0, len(b) - 3, 4):
        v = u32(b, o)
        if v >> 24 == 0x7f and (v >> 16) & 0xff > 1: struct.pack_into('<I', b, o, v - 0x10000)
    return bytes(b)

path = sys.argv[1]
with zipfile.ZipFile(path) as z: entries = {i.filename: (i, z.read(i)) for i in z.infolist()}
info, data = entries['resources.arsc']
data, shifted = table(data)
entries['resources.arsc'] = (info, data)
if shifted:
    info, data = entries['AndroidManifest.xml']
    entries['AndroidManifest.xml'] = (info, manifest(data))
with zipfile.ZipFile(path, 'w') as z:
    for info, data in entries.values(): z.writestr(info, data)
