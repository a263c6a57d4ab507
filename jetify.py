#!/usr/bin/env python3
"""Build step (like Android's Jetifier): rewrites the support-library class names that a
prebuilt library's .class files reference to their AndroidX names, in place.
Usage: python3 jetify.py <dir with .class files>"""
import os, struct, sys

MAP = [(b'android/support/v7/widget/', b'androidx/recyclerview/widget/'),
       (b'android/support/v4/app/', b'androidx/fragment/app/')]
SIZES = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}


def rewrite(data):
    out = bytearray(data[:10])
    count = struct.unpack('>H', data[8:10])[0]
    pos, i = 10, 1
    while i < count:
        tag = data[pos]
        if tag == 1:
            length = struct.unpack('>H', data[pos + 1:pos + 3])[0]
            text = data[pos + 3:pos + 3 + length]
            for old, new in MAP:
                text = text.replace(old, new)
            out += bytes([1]) + struct.pack('>H', len(text)) + text
            pos += 3 + length
        else:
            out += data[pos:pos + 1 + SIZES[tag]]
            pos += 1 + SIZES[tag]
            if tag in (5, 6):
                i += 1
        i += 1
    return bytes(out + data[pos:])


for root, _, names in os.walk(sys.argv[1]):
    for name in names:
        if name.endswith('.class'):
            path = os.path.join(root, name)
            with open(path, 'rb') as f:
                data = f.read()
            with open(path, 'wb') as f:
                f.write(rewrite(data))
