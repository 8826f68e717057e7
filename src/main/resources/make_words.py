#!/usr/bin/env python3
# Makes wordtree.bin and letters.bin, the word data WordList.loadTree reads, from Debian's
# wamerican list: the words of three to six lower case letters a-z.
# Usage: python3 make_words.py [/usr/share/dict/american-english]
import struct, sys

source = sys.argv[1] if len(sys.argv) > 1 else "/usr/share/dict/american-english"
words = sorted({w for w in open(source, encoding="utf-8").read().split()
                if 3 <= len(w) <= 6 and all("a" <= c <= "z" for c in w)})

trie = {}
for w in words:
    node = trie
    for c in w:
        node = node.setdefault(c, {})
    node[""] = {}

flags, children = [], []

def place(group):
    """Lays out one sibling group, then each child group; returns the group's first index."""
    letters = sorted(k for k in group if k)
    first = len(flags)
    for n, c in enumerate(letters):
        flags.append((ord(c) - ord("a")) << 2 | ("" in group[c]) | (n == len(letters) - 1) << 1)
        children.append(0)
    for n, c in enumerate(letters):
        if any(k for k in group[c]):
            children[first + n] = place(group[c])
    return first

place(trie)
assert len(flags) < 32768, "a child index is a short"

header = [sum(1 for w in words if len(w) == i + 1) for i in range(6)]
with open("wordtree.bin", "wb") as out:
    out.write(struct.pack(">7i", len(flags), *header))
    out.write(bytes(flags))
    out.write(struct.pack(">%dH" % len(children), *children))

firsts = sorted(trie)
with open("letters.bin", "wb") as out:
    out.write(struct.pack(">i", len(firsts)))
    for c in firsts:
        out.write(struct.pack(">i", sum(1 for w in words if len(w) == 6 and w[0] < c)))
print(len(flags), "nodes,", header[5], "six-letter words")
