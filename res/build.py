"""Writes the resources the MIDlet reads into the jar root, and the manifest.

usage: build.py CLASSES_DIR TARGET_DIR
Each res/<part>.py has build(outdir), writing that part's files in their plainest working form.
"""
import importlib
import os
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import midlet

PARTS = ["jukebox", "brbo", "fenmeria", "mhmp", "mmn"]

if __name__ == "__main__":
    out, target = sys.argv[1], sys.argv[2]
    os.makedirs(out, exist_ok=True)
    for part in PARTS:
        if os.path.exists(os.path.join(os.path.dirname(os.path.abspath(__file__)), part + ".py")):
            importlib.import_module(part).build(out)
    midlet.manifest(os.path.join(target, "MANIFEST.MF"))
