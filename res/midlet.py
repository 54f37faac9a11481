"""The MIDlet's attributes: written into the jar manifest (before packaging) and the JAD beside the jar (after).

usage: midlet.py JAR   (writes JAR with .jad in place of .jar)
"""
import os
import sys

# Loopback addresses: the buy links open on this machine.
BUY = "http://127.0.0.1:8080/buy/"
ATTRIBUTES = [
    ("MIDlet-Name", "Jukebox"),
    ("MIDlet-Vendor", "Jukebox"),
    ("MIDlet-Version", "1.0.0"),
    ("MIDlet-1", "Jukebox, , jukebox.CMIDlet"),
    ("MicroEdition-Profile", "MIDP-2.0"),
    ("MicroEdition-Configuration", "CLDC-1.1"),
] + [("Voda-URL-DEMO-" + code, BUY + "demo/" + code) for code in ("MBRC", "PSOL", "MHMP", "MMN")] + [
    ("Voda-URL-CAT-" + code, BUY + "cat/" + code) for code in ("MNBO", "MD3D", "BBRK", "BUBA", "ASP3", "RLCH", "RKRT")]


def manifest(path):
    with open(path, "w") as f:
        f.write("Manifest-Version: 1.0\n")
        for k, v in ATTRIBUTES:
            f.write("%s: %s\n" % (k, v))


def jad(jar):
    with open(jar[:-4] + ".jad", "w") as f:
        for k, v in ATTRIBUTES + [("MIDlet-Jar-URL", os.path.basename(jar)),
                                  ("MIDlet-Jar-Size", str(os.path.getsize(jar)))]:
            f.write("%s: %s\n" % (k, v))


if __name__ == "__main__":
    jad(sys.argv[1])
