#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml and ids.xml: every resource under src/main/res that the
committed R.java names is pinned to R.java's id, so that aapt gives it the same value.
Run from the project's root after adding or removing resources."""
import glob, os, re

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
RES = os.path.join(ROOT, "src/main/res")
JAVA = os.path.join(ROOT, "src/main/java")

ids, cur = {}, None
for line in open(os.path.join(JAVA, "com/welmelor/v3/R.java"), encoding="utf-8"):
    m = re.search(r"class (\w+)", line)
    if m:
        cur = m.group(1)
    m = re.search(r"int (\w+) = (\d+);", line)
    if m:
        ids[(cur, m.group(1))] = int(m.group(2))

found = set()
for path in glob.glob(os.path.join(RES, "*", "*")):
    folder = os.path.basename(os.path.dirname(path)).split("-")[0]
    name = os.path.basename(path).split(".")[0]
    if folder != "values":
        found.add((folder, name))
    if path.endswith(".xml") and not path.endswith(("public.xml", "ids.xml")):
        text = open(path, encoding="utf-8").read()
        found.update(("id", n) for n in re.findall(r"@\+id/(\w+)", text))
        if folder == "values":
            for tag, n in re.findall(r"<(string|color|dimen|style|drawable)\s+name=\"([\w.]+)\"", text):
                found.add((tag, n.replace(".", "_")))
            found.update(("id", n) for n in re.findall(r"<item\s+type=\"id\"\s+name=\"(\w+)\"", text))
# ids the code looks up are declared too, so that every R.id the code uses resolves
for path in glob.glob(os.path.join(JAVA, "**", "*.java"), recursive=True):
    if not path.endswith("R.java"):
        found.update(("id", n) for n in re.findall(r"R\.id\.(\w+)", open(path, encoding="utf-8").read()))

pinned = sorted((k for k in found if k in ids), key=lambda k: ids[k])
with open(os.path.join(RES, "values/public.xml"), "w", encoding="utf-8") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/pin_ids.py: ids of the committed R.java. -->\n<resources>\n')
    for t, n in pinned:
        out.write('    <public type="%s" name="%s" id="0x%08x" />\n' % (t, n, ids[(t, n)]))
    out.write("</resources>\n")
with open(os.path.join(RES, "values/ids.xml"), "w", encoding="utf-8") as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/pin_ids.py. -->\n<resources>\n')
    for t, n in pinned:
        if t == "id":
            out.write('    <item type="id" name="%s" />\n' % n)
    out.write("</resources>\n")
