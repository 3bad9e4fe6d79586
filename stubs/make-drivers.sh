#!/bin/sh
# Stand-in maker for the bundled GPU driver zips (BundledDrivers): each zip holds meta.json and a
# tiny AArch64 Android library that passes DriverManager's checks but does no drawing.
# Usage: sh stubs/make-drivers.sh <out-folder>
set -e
mkdir -p "$1"
python3 - "$1" <<'PY'
import json, os, struct, sys, zipfile

LIB = "libvulkan_freedreno.so"
SYM = "vk_icdGetInstanceProcAddr"

def elf():
    """A minimal ELF64 AArch64 shared library: needs libc.so, exports SYM (returns NULL)."""
    dynstr = b"\0" + b"\0".join(s.encode() for s in ("libc.so", LIB, SYM)) + b"\0"
    s_libc, s_soname, s_sym = 1, 1 + len("libc.so") + 1, 1 + len("libc.so") + 1 + len(LIB) + 1
    shstr = b"\0.hash\0.dynsym\0.dynstr\0.text\0.dynamic\0.shstrtab\0"
    name = lambda n: shstr.index(n.encode() + b"\0")
    pad = lambda b, a: b + b"\0" * (-len(b) % a)

    off_hash = 64 + 2 * 56
    hash_ = struct.pack("<4I", 1, 2, 1, 0) + struct.pack("<I", 0)   # nbucket, nchain, bucket, chain
    off_sym = off_hash + 24
    off_str = off_sym + 48
    off_text = off_str + len(pad(dynstr, 8))
    text = struct.pack("<2I", 0xD2800000, 0xD65F03C0)                # mov x0, #0 ; ret
    off_dyn = off_text + len(text)
    dyn = b"".join(struct.pack("<2Q", t, v) for t, v in (
        (1, s_libc), (14, s_soname), (4, off_hash), (6, off_sym), (11, 24),
        (5, off_str), (10, len(dynstr)), (0, 0)))
    off_shstr = off_dyn + len(dyn)
    off_sh = off_shstr + len(pad(shstr, 8))
    end_load = off_shstr                                             # vaddr == file offset

    dynsym = bytes(24) + struct.pack("<IBBHQQ", s_sym, 0x12, 0, 4, off_text, len(text))
    ehdr = struct.pack("<4sBBBB8sHHIQQQIHHHHHH", b"\x7fELF", 2, 1, 1, 0, bytes(8),
                       3, 0xB7, 1, 0, 64, off_sh, 0, 64, 56, 2, 64, 7, 6)
    phdr = (struct.pack("<IIQQQQQQ", 1, 5, 0, 0, 0, end_load, end_load, 0x1000)      # PT_LOAD R+X
            + struct.pack("<IIQQQQQQ", 2, 4, off_dyn, off_dyn, off_dyn, len(dyn), len(dyn), 8))
    sh = lambda n, t, f, o, size, link=0, info=0, al=8, ent=0: struct.pack(
        "<IIQQQQIIQQ", n, t, f, o if f else 0, o, size, link, info, al, ent)
    shdrs = (bytes(64)
             + sh(name(".hash"), 5, 2, off_hash, len(hash_), 2, 0, 8, 4)
             + sh(name(".dynsym"), 11, 2, off_sym, 48, 3, 1, 8, 24)
             + sh(name(".dynstr"), 3, 2, off_str, len(dynstr), 0, 0, 1)
             + sh(name(".text"), 1, 6, off_text, len(text), 0, 0, 4)
             + sh(name(".dynamic"), 6, 2, off_dyn, len(dyn), 3, 0, 8, 16)
             + sh(name(".shstrtab"), 3, 0, off_shstr, len(shstr), 0, 0, 1))
    out = ehdr + phdr + pad(hash_, 8) + dynsym + pad(dynstr, 8) + text + dyn + pad(shstr, 8) + shdrs
    assert len(out) == off_sh + 7 * 64
    return out

# The zip names BundledDrivers.java lists, with the name and version meta.json gives them.
DRIVERS = [
    ("Turnip_v27.0.0-R3.zip", "Turnip", "v27.0.0-R3"),
    ("Turnip_Gen8_V39_Patched.zip", "Turnip Gen8", "V39-Patched"),
]
lib = elf()
for zname, name, version in DRIVERS:
    meta = {"name": name, "description": "Stand-in driver (does no drawing)",
            "driverVersion": version, "minApi": 28, "libraryName": LIB}
    with zipfile.ZipFile(os.path.join(sys.argv[1], zname), "w", zipfile.ZIP_DEFLATED) as z:
        z.writestr("meta.json", json.dumps(meta, indent=2) + "\n")
        z.writestr(LIB, lib)
PY
