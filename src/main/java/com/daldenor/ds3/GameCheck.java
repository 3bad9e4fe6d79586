package com.daldenor.ds3;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Checks a game folder before it is run: title and version from
 * sce_sys/param.sfo, the hash of eboot.bin against the known images, and that
 * the shader DCX files unpack.
 */
final class GameCheck {

    /** The folder whose DCX files must all unpack. */
    static final String CHECKED_FOLDER = "dvdroot_ps4/shader";

    /** SHA-256 of the supported eboot.bin image (see {@link #imageSha256}). */
    static final String SUPPORTED_IMAGE = "071df19c8880086d97182dbc057bc8cb37badaca57d9112683836b24a0444c0a";

    /** The supported APP_VER. */
    static final String SUPPORTED_VERSION = "01.09";

    /** Bloodborne title ids. */
    static final List<String> SUPPORTED_TITLES =
            Collections.unmodifiableList(Arrays.asList(
                    "CUSA00900", "CUSA00207", "CUSA00208",
                    "CUSA00299", "CUSA01363",
                    "CUSA03179", "CUSA03173", "CUSA03014", "CUSA03023"));

    /** Dark Souls III title ids. */
    static final List<String> DS3_TITLES =
            Collections.unmodifiableList(Arrays.asList(
                    "CUSA03388", "CUSA03365", "CUSA07439"));

    /** SHA-256 of the eboot.bin image with the 60 fps patch by Lance McDonald. */
    static final String LANCE_60FPS_IMAGE = "bbc91f4dff6bc3118b039464289e39878a8fdfc802a07fab9d5fe84d935a676f";

    static boolean knownTitle(String titleId) {
        return SUPPORTED_TITLES.contains(titleId) || DS3_TITLES.contains(titleId);
    }

    /** The selected title id, used to name the game in prompts. */
    private static volatile String selectedTitle;

    static void select(String titleId) {
        selectedTitle = titleId;
    }

    static boolean selectedIsDs3() {
        // The volatile field is read once, so the null test and the lookup see the same value.
        String title = selectedTitle;
        return title != null && DS3_TITLES.contains(title);
    }

    /** User-facing name of the game a title id belonged to (prompts). */
    static String nameOf(String titleId) {
        if (titleId != null && DS3_TITLES.contains(titleId)) return "Dark Souls III";
        if (titleId != null && SUPPORTED_TITLES.contains(titleId)) return "Bloodborne";
        return "the game";
    }

    /** The selected game, falling back to Dark Souls III when no Bloodborne
     *  title is selected. */
    static String gameName() {
        String title = selectedTitle;
        // No selection, or any title that is not Bloodborne, gives Dark Souls III.
        return title == null || !SUPPORTED_TITLES.contains(title)
                ? "Dark Souls III" : "Bloodborne";
    }

    /** A problem found in a game folder. */
    static final class Found {
        /** missing_update, wrong_eboot, patched_eboot, other_title, unreadable, damaged_files */
        final String kind;
        final String title;
        final String version;
        /** kind = damaged_files: the DCX names that do not unpack. */
        final List<String> files;

        Found(String kind, String title, String version) {
            // Each Found gets its own empty, mutable list.
            this(kind, title, version, new ArrayList<>());
        }

        Found(String kind, String title, String version, List<String> files) {
            this.kind = kind;
            this.title = title;
            this.version = version;
            this.files = files;
        }
    }

    private static final class Segment {
        long type, flags, offset, vaddr, filesz, memsz;
    }

    private static final class Piece {
        final long at;   /* offset in the ELF image */
        final long file; /* where this range lies in eboot.bin */
        final long length;
        Piece(long at, long file, long length) {
            this.at = at;
            this.file = file;
            this.length = length;
        }
    }

    static final class Unreadable extends Exception {
        Unreadable(String message) {
            super(message);
        }
    }

    private static long readU64(byte[] b, int at) throws Unreadable {
        if (at < 0 || at + 8 > b.length) throw new Unreadable("out of bounds");
        long v = 0;
        // Little-endian: byte 7 is shifted in first, so it ends up as the most significant byte.
        for (int i = 7; i >= 0; i--) v = (v << 8) | (b[at + i] & 0xffL);
        return v;
    }

    private static long readU32(byte[] b, int at) throws Unreadable {
        if (at < 0 || at + 4 > b.length) throw new Unreadable("out of bounds");
        // Little-endian. Masking with 0xffL keeps a negative byte from sign-extending into the
        // higher bits.
        return (b[at] & 0xffL) | (b[at + 1] & 0xffL) << 8
                | (b[at + 2] & 0xffL) << 16 | (b[at + 3] & 0xffL) << 24;
    }

    private static int readU16(byte[] b, int at) throws Unreadable {
        if (at < 0 || at + 2 > b.length) throw new Unreadable("out of bounds");
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    /**
     * Bounds are checked against the file's current length before seeking. A short or corrupt
     * header raises Unreadable rather than EOFException.
     */
    private static byte[] readAt(RandomAccessFile raf, long at, int length) throws IOException, Unreadable {
        if (at < 0 || length < 0 || at + length > raf.length()) {
            throw new Unreadable(String.format(Locale.ROOT,
                    "out of bounds: 0x%x+0x%x / 0x%x", at, length, raf.length()));
        }
        byte[] b = new byte[length];
        raf.seek(at);
        raf.readFully(b);
        return b;
    }

    private static void checkRange(RandomAccessFile raf, long at, long length) throws IOException, Unreadable {
        if (at < 0 || length < 0 || at + length > raf.length()) {
            throw new Unreadable(String.format(Locale.ROOT,
                    "out of bounds: 0x%x+0x%x / 0x%x", at, length, raf.length()));
        }
    }

    private static List<Segment> programHeaders(RandomAccessFile raf, long elfBase, byte[] ehdr, long phoff, int phnum) throws IOException, Unreadable {
        List<Segment> out = new ArrayList<>();
        for (int i = 0; i < phnum; i++) {
            // The entry index is multiplied as a long so a large phoff cannot overflow int. The
            // fixed 56-byte stride relies on elfHeaderOk having checked phentsize.
            byte[] b = readAt(raf, elfBase + phoff + i * 56L, 56);
            Segment s = new Segment();
            s.type = readU32(b, 0x00);
            s.flags = readU32(b, 0x04);
            s.offset = readU64(b, 0x08);
            s.vaddr = readU64(b, 0x10);
            s.filesz = readU64(b, 0x20);
            s.memsz = readU64(b, 0x28);
            out.add(s);
        }
        return out;
    }

    /** Accepts a 64-bit little-endian x86-64 ELF header with 56-byte program
     *  headers and between 1 and 255 of them; throws otherwise. */
    private static boolean elfHeaderOk(byte[] ehdr) throws Unreadable {
        // Identity bytes: class 2 is 64-bit, data 1 is little-endian, version 1. Machine 62 at
        // 0x12 is x86-64.
        if (ehdr[0] != 0x7f || ehdr[1] != 'E' || ehdr[2] != 'L' || ehdr[3] != 'F'
                || ehdr[4] != 2 || ehdr[5] != 1 || ehdr[6] != 1 || readU16(ehdr, 0x12) != 62) {
            throw new Unreadable("expected little-endian x86-64 ELF");
        }
        int phentsize = readU16(ehdr, 0x36);
        int phnum = readU16(ehdr, 0x38);
        // Keeping phnum below 256 bounds how many 56-byte entries programHeaders reads.
        if (phentsize != 56 || phnum <= 0 || phnum >= 256) {
            throw new Unreadable("unsupported program headers");
        }
        return true;
    }

    /**
     * A DFLT DCX file is broken when its deflate stream fails, runs out of
     * input, or does not inflate to exactly the size in its header. Files too
     * short to judge or not DFLT DCX count as fine.
     */
    static boolean dcxBroken(File dcx) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(dcx, "r")) {
            byte[] h = new byte[76];
            int got = 0;
            while (got < h.length) {
                int n = raf.read(h, got, h.length - got);
                if (n <= 0) break;
                got += n;
            }
            // Fewer than 44 bytes cannot hold the DFLT tag at 40..43.
            if (got < 44) return false;            /* nothing to judge: do not make noise */
            if (h[0] != 'D' || h[1] != 'C' || h[2] != 'X' || h[3] != 0
                    || h[24] != 'D' || h[25] != 'C' || h[26] != 'S' || h[27] != 0
                    || h[40] != 'D' || h[41] != 'F' || h[42] != 'L' || h[43] != 'T') {
                return false;                      /* not a DFLT DCX: not judged */
            }
            if (got < 36) return false;            /* cut-off DFLT sizes block: not judged */
            // The DCS sizes are big-endian, unlike the little-endian ELF fields.
            long uncompressed = ((h[28] & 0xffL) << 24) | ((h[29] & 0xffL) << 16)
                    | ((h[30] & 0xffL) << 8) | (h[31] & 0xffL);
            long entrySize = ((h[32] & 0xffL) << 24) | ((h[33] & 0xffL) << 16)
                    | ((h[34] & 0xffL) << 8) | (h[35] & 0xffL);
            // The compressed data starts after the 76-byte header. Reading is capped at the
            // smaller of the advertised entry size and what the file really holds, and never goes
            // below 0. Example: entry size 1000 in a 500-byte file gives 424.
            long available = Math.max(0, Math.min(entrySize, raf.length() - 76));
            raf.seek(76);
            Inflater in = new Inflater();
            try {
                byte[] cin = new byte[64 * 1024];
                byte[] out = new byte[64 * 1024];
                long produced = 0;
                while (!in.finished()) {
                    if (in.needsInput()) {
                        // The inflater wants more input but the capped compressed bytes are spent,
                        // so the stream is cut short.
                        if (available <= 0) return true; /* advertised bytes gone before the end */
                        int n = raf.read(cin, 0,
                                (int) Math.min(cin.length, available));
                        if (n <= 0) return true;
                        available -= n;
                        in.setInput(cin, 0, n);
                    }
                    int written = in.inflate(out);
                    produced += written;
                    // Stops as soon as output passes the header size, so a bad stream cannot run
                    // on without limit.
                    if (produced > uncompressed) return true;
                    // A stream that makes no output while neither wanting input nor finishing
                    // would loop forever. A preset dictionary cannot be supplied, so it counts as
                    // broken too.
                    if (written == 0 && (in.needsDictionary()
                            || (!in.needsInput() && !in.finished()))) return true;
                }
                // A finished stream that is shorter than the header size is broken as well.
                return produced != uncompressed;
            } catch (DataFormatException broken) {
                return true;
            } finally {
                // end() frees the inflater's native memory on every return path, including the
                // early returns.
                in.end();
            }
        }
    }

    /**
     * The .dcx files under the given folder of the game dir that do not unpack,
     * as game-dir-relative paths in code point order.
     */
    static List<String> brokenFiles(File gameDir, String folder) throws IOException {
        List<String> out = new ArrayList<>();
        File root = new File(gameDir, folder);
        List<String> names = new ArrayList<>();
        collect(root, "", names);
        // Sorting makes the report independent of the directory listing order.
        Collections.sort(names, FsUtil.CODEPOINTS); /* stable order for the report */
        for (String name : names) {
            if (dcxBroken(new File(root, name))) out.add(folder + "/" + name);
        }
        return out;
    }

    private static void collect(File dir, String prefix, List<String> out) {
        for (String name : FsUtil.names(dir)) {
            File f = new File(dir, name);
            // Nested paths are joined with "/" on every platform. Only names ending in lowercase
            // ".dcx" are collected.
            if (f.isDirectory()) collect(f, prefix + name + "/", out);
            else if (name.endsWith(".dcx")) out.add(prefix + name);
        }
    }

    /**
     * SHA-256 of the loadable segments of the game dir's eboot.bin, laid out at
     * their virtual addresses with zero fill elsewhere. Reads a plain ELF or a
     * PS4 SELF with plain (unencrypted, uncompressed) segments; the image may
     * not exceed 512 MiB.
     *
     * @throws IOException eboot.bin is not there
     * @throws Unreadable eboot.bin is not a readable PS4 game executable
     */
    static String imageSha256(File gameDir) throws IOException, Unreadable {
        try (RandomAccessFile eboot = new RandomAccessFile(new File(gameDir, "eboot.bin"), "r")) {
            // A file shorter than 4 bytes fails here as Unreadable. A missing eboot.bin fails
            // earlier, in the constructor, as an IOException.
            byte[] head = readAt(eboot, 0, 4);
            /* pieces map ranges of the ELF image to where they lie in eboot.bin */
            long phoff;
            int phnum;
            long required;
            List<Piece> pieces;
            List<Segment> segments;
            if (head[0] == 0x7f && head[1] == 'E' && head[2] == 'L' && head[3] == 'F') {
                /* plain ELF: headers straight from the file */
                byte[] ehdr = readAt(eboot, 0, 0x40);
                elfHeaderOk(ehdr);
                phoff = readU64(ehdr, 0x20);
                phnum = readU16(ehdr, 0x38);
                segments = programHeaders(eboot, 0, ehdr, phoff, phnum);
                // The image must cover the program header table and every segment's file bytes.
                // One piece then maps it 1:1 onto the file.
                required = phoff + phnum * 56L;
                for (Segment s : segments) {
                    required = Math.max(required, s.offset + s.filesz);
                }
                // The limit is 512 MiB, 536870912 bytes. It is checked before the range check so
                // an absurd size is reported as a size problem.
                if (required > 512L << 20) throw new Unreadable("probe image exceeds 512 MiB limit");
                checkRange(eboot, 0, required); /* the image fits in the file */
                pieces = new ArrayList<>();
                pieces.add(new Piece(0, 0, required));
            } else if (head[0] == 'O' && head[1] == 0x15 && head[2] == '=' && head[3] == 0x1d) {
                /* PS4 SELF: the inner ELF header follows the segment table, and
                 * every read is bounds-checked against the real file size. */
                int numSegments = readU16(readAt(eboot, 24, 2), 0);
                // A 32-byte SELF header, then numSegments 32-byte entries. Example: 3 entries put
                // the ELF header at 32 + 96 = 128.
                long ehdrOff = 32L + numSegments * 32L;
                byte[] ehdr = readAt(eboot, ehdrOff, 0x40);
                elfHeaderOk(ehdr);
                phoff = readU64(ehdr, 0x20);
                phnum = readU16(ehdr, 0x38);
                // phoff is relative to the inner ELF header, so ehdrOff is the base.
                segments = programHeaders(eboot, ehdrOff, ehdr, phoff, phnum);
                required = 0;
                for (Segment s : segments) {
                    required = Math.max(required, s.offset + s.filesz);
                }
                if (required > 512L << 20) throw new Unreadable("probe image exceeds 512 MiB limit");
                pieces = new ArrayList<>();
                checkRange(eboot, ehdrOff, phoff + phnum * 56L);
                // The header table must lie inside the image the segments span, or the header
                // piece would reach past it.
                if (phoff + phnum * 56L > required) throw new Unreadable("unsupported program headers");
                // Image offset 0 up to the end of the program headers is read straight from the
                // SELF at ehdrOff.
                pieces.add(new Piece(0, ehdrOff, phoff + phnum * 56L));
                /* ranges of the ELF image the SELF actually provides */
                List<long[]> available = new ArrayList<>();
                available.add(new long[] {0, phoff + phnum * 56L});
                for (int i = 0; i < numSegments; i++) {
                    byte[] s = readAt(eboot, 32L + i * 32L, 32);
                    long props = readU64(s, 0x00);
                    long offset = readU64(s, 0x08);
                    long size = readU64(s, 0x10);
                    long sizeP = readU64(s, 0x18);
                    if ((props & 0x800) == 0) continue; /* only blocked segments are used */
                    if ((props & 0xa) != 0) {       /* compressed/encrypted */
                        throw new Unreadable("encrypted/compressed SELF segment is unsupported");
                    }
                    // Bits 20..31 of the properties give the index of the program header this
                    // block fills.
                    int index = (int) ((props >> 20) & 0xfff);
                    if (index >= segments.size()) throw new Unreadable("invalid segment index");
                    Segment dst = segments.get(index);
                    // Only a straight copy is supported: the block's size, its second size field
                    // and the segment's filesz must all be equal.
                    if (size != dst.filesz || size != sizeP) throw new Unreadable("unsupported blocked segment layout");
                    checkRange(eboot, offset, size); /* and the file holds it at all */
                    pieces.add(new Piece(dst.offset, offset, size));
                    available.add(new long[] {dst.offset, dst.offset + size});
                }
                /* a required segment with content must come from a SELF block */
                for (int i = 0; i < segments.size(); i++) {
                    Segment s = segments.get(i);
                    if (s.filesz == 0) continue;
                    boolean present = false;
                    for (long[] range : available) {
                        // A segment must fit wholly inside one provided range. One spread over two
                        // ranges counts as unavailable.
                        if (range[0] <= s.offset && s.offset + s.filesz <= range[1]) {
                            present = true;
                        }
                    }
                    if (!present && (s.type == 1 || s.type == 2 || s.type == 0x61000000
                            || s.type == 0x61000010)) {
                        throw new Unreadable("required segment " + i + " is unavailable");
                    }
                }
            } else {
                throw new Unreadable("expected PS4 SELF or ELF (eboot.bin is neither: an encrypted or damaged dump?)");
            }

            long imageMax = 0;
            List<Segment> loads = new ArrayList<>();
            for (Segment s : segments) {
                // Type 1 is PT_LOAD. imageMax is the highest vaddr + memsz, so memory-only tails
                // are included in the hash.
                if (s.type == 1 || s.type == 0x61000010) {
                    loads.add(s);
                    imageMax = Math.max(imageMax, s.vaddr + s.memsz);
                }
            }
            if (loads.isEmpty()) throw new Unreadable("no loadable segments");
            for (Segment s : loads) {
                if (s.offset + s.filesz > required) throw new Unreadable("out of bounds");
            }

            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException unreachable) {
                throw new IllegalStateException(unreachable);
            }
            // The image is hashed in 1 MiB windows, so memory stays bounded whatever imageMax is.
            byte[] buf = new byte[1 << 20];
            // The image is laid out from address 0, so the bytes below the lowest vaddr are hashed
            // too, as zeros.
            for (long vaddr = 0; vaddr < imageMax; vaddr += buf.length) {
                int n = (int) Math.min(buf.length, imageMax - vaddr);
                // Each window is zeroed first, so gaps and the bytes between filesz and memsz hash
                // as zero.
                Arrays.fill(buf, 0, n, (byte) 0);
                for (Segment s : loads) {
                    // Where segments overlap, a later one in the program header order overwrites
                    // an earlier one.
                    fill(eboot, buf, vaddr, n, s, pieces);
                }
                digest.update(buf, 0, n);
            }

            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString();
        }
    }

    private static void fill(RandomAccessFile eboot, byte[] buf, long vaddr, int n, Segment s, List<Piece> pieces) throws IOException {
        long start = Math.max(vaddr, s.vaddr);
        // Only filesz bytes come from the file; the rest of memsz stays zero. Example: window
        // 0x100000..0x200000 and a segment at vaddr 0x180000 with filesz 0x100000 copy 0x80000
        // bytes to buf offset 0x80000.
        long end = Math.min(vaddr + n, s.vaddr + s.filesz);
        if (start >= end) return;
        long fileStart = start - s.vaddr + s.offset;   /* range in the ELF image */
        long fileEnd = end - s.vaddr + s.offset;
        int want = (int) (end - start);
        // chunk starts zeroed, so image ranges no piece covers are hashed as zero.
        byte[] chunk = new byte[want];
        for (Piece p : pieces) {
            long a = Math.max(fileStart, p.at);
            long b = Math.min(fileEnd, p.at + p.length);
            if (a < b) {
                eboot.seek(p.file + (a - p.at));
                // The int casts hold because want is at most one 1 MiB window.
                eboot.readFully(chunk, (int) (a - fileStart), (int) (b - a));
            }
        }
        System.arraycopy(chunk, 0, buf, (int) (start - vaddr), want);
    }

    /** The check is turned off with BB_SKIP_GAME_CHECK=1. */
    static boolean skipped() {
        // Only the exact value "1" skips the check.
        return "1".equals(System.getenv("BB_SKIP_GAME_CHECK"));
    }

    /** What would stop the game from loading, or null. */
    static Found problem(File gameDir, boolean dumping) {
        return problem(gameDir, dumping, null,
                SUPPORTED_IMAGE, LANCE_60FPS_IMAGE);
    }

    /** With the known hashes as arguments; sha is the image hash, or null to
     *  compute it. */
    static Found problem(File gameDir, boolean dumping, String sha,
            String supportedSha, String lanceSha) {
        // While dumping, no check is made at all.
        if (dumping) return null;
        /* title and version from param.sfo */
        Map<String, Object> sfo = null;
        try {
            sfo = Sfo.parse(Files.readAllBytes(new File(gameDir, "sce_sys/param.sfo").toPath()));
        } catch (IOException | Sfo.Invalid noSfo) { /* title and version stay unknown */ }
        String title = Sfo.text(sfo, "TITLE_ID");
        String version = Sfo.text(sfo, "APP_VER");
        if (title == null) title = "?";
        if (version == null) version = "?";
        /* Dark Souls III folders are not checked here */
        if (DS3_TITLES.contains(title)) {
            return null;
        }
        try {
            if (sha == null) {
                sha = imageSha256(gameDir);
            }
            // The hash decides first: the supported image passes whatever title or version
            // param.sfo claims. Only then are the patched image, the title and the version
            // consulted, in that order.
            if (sha.equals(supportedSha)) {
                /* the eboot is right: does every shader unpack too? */
                List<String> broken = brokenFiles(gameDir, CHECKED_FOLDER);
                return broken.isEmpty() ? null
                        : new Found("damaged_files", title, version, broken);
            }
            if (sha.equals(lanceSha)) {
                return new Found("patched_eboot", title, version);
            }
            if (!SUPPORTED_TITLES.contains(title)) {
                return new Found("other_title", title, version);
            }
            if (!version.equals(SUPPORTED_VERSION)) {
                return new Found("missing_update", title, version);
            }
            return new Found("wrong_eboot", title, version);
        } catch (IOException | Unreadable unreadable) {
            return new Found("unreadable", title, version);
        }
    }

    /** How many broken files the report names; the rest are counted. */
    private static final int REPORT_LIMIT = 5;

    /** What to do about a problem, in the words the user reads. */
    static String explain(Found found) {
        String ctx = "Found " + found.title + " version " + found.version
                + " (sce_sys/param.sfo).";
        switch (found.kind) {
            case "other_title":
                return ctx + " This is not a game this app runs: it runs"
                        + " Bloodborne (any region, The Old Hunters editions too) with update"
                        + " 1.09, and Dark Souls III (CUSA03388, CUSA03365, CUSA07439).";
            case "missing_update":
                return ctx + " The app needs the 1.09 update merged into the"
                        + " game folder: copy everything from the dumped 1.09 update (e.g."
                        + " CUSA03173-patch) into the game folder, replacing files"
                        + " (eboot.bin and sce_sys too).";
            case "wrong_eboot":
                return ctx + " param.sfo is from 1.09 but eboot.bin is not:"
                        + " copy eboot.bin from the dumped 1.09 update into the game folder,"
                        + " replacing the old one.";
            case "patched_eboot":
                return ctx + " This eboot.bin has the 60 fps patch by Lance McDonald"
                        + " applied to it, which crashes the game when the gestures menu opens"
                        + " (the app has its own 60 fps): copy eboot.bin from a clean dump of"
                        + " the 1.09 update into the game folder, replacing this one.";
            case "damaged_files": {
                StringBuilder list = new StringBuilder();
                // Example: 8 broken files list 5 names and then "and 3 more".
                for (int i = 0; i < found.files.size() && i < REPORT_LIMIT; i++) {
                    list.append("\n- ").append(found.files.get(i));
                }
                if (found.files.size() > REPORT_LIMIT) {
                    list.append("\n- and ").append(found.files.size() - REPORT_LIMIT)
                            .append(" more");
                }
                return ctx
                        + " The installed game has damaged files: " + found.files.size()
                        + " of the shaders in dvdroot_ps4/shader do not unpack, and the"
                        + " game would hang while loading them." + list
                        + "\n\nThe PKG was damaged or incomplete, or the install was cut"
                        + " short. Delete the game folder, copy the base game PKG and the"
                        + " 1.09 update PKG again (a fresh download), and install both"
                        + " again.";
            }
            case "unreadable":
                return ctx + " eboot.bin could not be read as a decrypted PS4"
                        + " executable: dump the game and the 1.09 update again.";
            default:
                return ctx;
        }
    }

    private GameCheck() {
    }
}
