package com.daldenor.ds3;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;

/**
 * The option of running the game as native code: a bb-recomp-aot shared library
 * (aot/libbbaot.so) beside its libbbaot.json. libbbaot.json names the game image by
 * hash and the app measures the prepared image against it before the library is used.
 */
final class NativeCpu {

    static final String JSON = "libbbaot.json";
    static final String SO = "libbbaot.so";
    static final String KIND = "bb-recomp-aot";
    static final int FORMAT = 1; // the libbbaot.json layout this app knows
    /** The ABI version this app takes: a library that declares another one is refused. */
    static final int ABI_VERSION = 2;
    static final String TOOL_VERSION_TEXT = "1.2.0";
    static final String TOOL_URL = "";
    static final String DOWNLOAD_URL = "/releases/latest";
    static final String GUIDE_URL = "#how-to-use-it";

    /** Texts for the Needed screen. */
    static final String NEEDED_TITLE = "Native code needed";
    static final String NEEDED_TEXT = "The game runs as native ARM64 code made from your own game files. "
            + "It has to be built again for this phone: once, and your saves are not touched.";
    static final String NEEDED_MISSING = "This game has no native code yet (no aot/" + SO
            + " in its folder, none installed).";

    private NativeCpu() {}

    // ---------- files ----------

    /** The aot/ folder of a machine. */
    static File dir(File machineDir) {
        return new File(machineDir, "aot");
    }

    static File so(File machineDir) {
        return new File(dir(machineDir), SO);
    }

    static File json(File machineDir) {
        return new File(dir(machineDir), JSON);
    }

    static File bootImage(File machineDir) {
        return new File(new File(machineDir, "data"), "boot-linked.bin");
    }

    // ---------- libbbaot.json ----------

    static final class Info {
        String gameId;
        String gameVersion;
        String gameTitle;
        String imageHash;     // 16 hex
        String tool;
        String created;
        String soSha256;      // 64 hex
        String catalogHash;
        String compilerVersion;
        long unitCount;
        long functionCount;
        long soSize;
        long abiVersion;
        long abiFlags;
    }

    static final class Problem extends Exception {
        final Need need;

        /**
         * Without an explicit Need, a refusal counts as OTHER.
         */
        Problem(String message) {
            this(message, Need.OTHER);
        }

        Problem(String message, Need need) {
            super(message);
            this.need = need;
        }
    }

    /**
     * A value of any other type reads as null, the same as an absent key.
     */
    private static String str(Map<?, ?> m, String key) {
        Object v = m.get(key);
        return v instanceof String ? (String) v : null;
    }

    /**
     * Only a Long counts. A string, a fractional number or any other type yields the fallback.
     */
    private static long num(Map<?, ?> m, String key, long fallback) {
        Object v = m.get(key);
        return v instanceof Long ? (Long) v : fallback;
    }

    /**
     * Parse libbbaot.json: every reason to refuse says why and how to fix it.
     */
    static Info parse(String text) throws Problem {
        Object doc;
        try {
            doc = MiniJson.parse(text);
        } catch (MiniJson.ParseException e) {
            throw new Problem("libbbaot.json is not readable (" + e.getMessage()
                    + "). Copy it again from the PC.");
        }
        if (!(doc instanceof Map)) {
            throw new Problem("libbbaot.json is not a bb-recomp description.");
        }
        Map<?, ?> m = (Map<?, ?>) doc;
        if (!KIND.equals(str(m, "kind"))) {
            throw new Problem("That file is not a bb-recomp libbbaot.json.");
        }
        // The -1 fallback makes a missing or non-integer format fail the check instead of passing.
        long format = num(m, "format", -1);
        if (format != FORMAT) {
            throw new Problem("This libbbaot.json has format " + format + "; this app reads format "
                    + FORMAT + ". Build it again for this app version.");
        }
        Info info = new Info();
        info.abiVersion = num(m, "abi_version", -1);
        if (info.abiVersion != ABI_VERSION) {
            throw new Problem("This library was built for another app version (ABI version "
                    + info.abiVersion + "; this app takes version " + ABI_VERSION + "). It has to be "
                    + "built again: on the phone in the app, or with the native code built for this "
                    + "app version.", Need.ABI);
        }
        info.abiFlags = num(m, "abi_flags", 0);
        info.gameId = str(m, "game_id");
        info.gameVersion = str(m, "game_version");
        info.gameTitle = str(m, "game_title");
        info.imageHash = str(m, "image_hash");
        info.tool = str(m, "tool");
        info.created = str(m, "created");
        info.soSha256 = str(m, "so_sha256");
        info.catalogHash = str(m, "catalog_hash");
        info.compilerVersion = str(m, "compiler_version");
        info.unitCount = num(m, "unit_count", 0);
        info.functionCount = num(m, "function_count", 0);
        info.soSize = num(m, "so_size", 0);
        // Only these fields are required. gameId, version, title, catalogHash and the other
        // strings may stay null, and functionCount may be 0.
        if (info.imageHash == null || info.imageHash.length() != 16 || info.soSha256 == null
                || info.soSha256.length() != 64 || info.soSize <= 0 || info.unitCount <= 0) {
            throw new Problem("libbbaot.json is incomplete (image hash, size or unit count missing). "
                    + "Copy it again from the PC.");
        }
        return info;
    }

    // ---------- the image hash (BBPROBE5) ----------

    /**
     * FNV-1a style 64-bit hash over the payload of a prepared BBPROBE5 image, read out
     * of the container with a one MiB buffer. Refuses anything that is not a well-formed
     * BBPROBE5 file rather than guessing offsets. The result is cached (see
     * {@link #deviceImageHash}).
     */
    static String imageHash(File image) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(image, "r")) {
            byte[] head = new byte[104];
            f.readFully(head);
            if (!"BBPROBE5".equals(new String(head, 0, 8, "US-ASCII"))) {
                throw new IOException("not a BBPROBE5 game image");
            }
            ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
            long total = h.getLong(8);
            long bssCount = h.getLong(24);
            long patchCount = h.getLong(32);
            long segCount = h.getLong(40);
            long span = h.getLong(96);
            // span is limited to 1..16, which bounds the seek past the span table. bssCount is
            // capped at 64.
            if (total <= 0 || total > 512L * 1024 * 1024 || span < 1 || span > 16
                    || bssCount > 64) {
                // A claimed size above 512 MiB is taken as a damaged image.
                throw new IOException("bad game image header");
            }
            // Payload start: header + span table + the record tables that follow it.
            f.seek(104 + span * 56);
            // An 8-byte little-endian record count follows the span table.
            byte[] c = new byte[8];
            f.readFully(c);
            long spanCount = ByteBuffer.wrap(c).order(ByteOrder.LITTLE_ENDIAN).getLong();
            // Worked example: span 1 puts the count at 160, so the pointer is 168 after reading
            // it; with spanCount 2, bssCount 1, segCount 3 and patchCount 0 the payload starts at
            // 168 + 48 + 24 + 384 = 624.
            long offset = f.getFilePointer() + spanCount * 24 + bssCount * 24 + segCount * 128
                    + patchCount * 32;
            // The payload must end exactly at the end of the file, so trailing bytes are refused
            // just like a short file.
            if (offset + total != f.length()) {
                throw new IOException("the game image size does not match its header");
            }
            f.seek(offset);
            long hash = 1469598103934665603L;
            byte[] buf = new byte[1 << 20];
            long left = total;
            while (left > 0) {
                // The cast is safe because the length never exceeds the 1 MiB buffer.
                int n = f.read(buf, 0, (int) Math.min(left, buf.length));
                if (n <= 0) {
                    throw new IOException("short game image");
                }
                left -= n;
                for (int i = 0; i < n; i++) {
                    // The & 0xff keeps negative bytes from sign-extending. The xor comes before
                    // the multiply, and the product wraps modulo 2^64 in long arithmetic.
                    hash = (hash ^ (buf[i] & 0xff)) * 0x100000001b3L;
                }
            }
            // %x prints a negative long as its unsigned two's complement, so the result is always
            // exactly 16 lowercase digits. The 16-character checks in parse() and in the cache
            // rely on this.
            return String.format(Locale.ROOT, "%016x", hash);
        }
    }

    /** The cache: boot-linked.fnv next to the prepared image, keyed by its size and mtime. */
    private static File hashCache(File machineDir) {
        return new File(new File(machineDir, "data"), "boot-linked.fnv");
    }

    /**
     * Like {@link #deviceImageHash(File, boolean)}, but null when data/game-source.json
     * records that the machine's image was prepared from another game folder than
     * phonePath. Without a readable record the hash decides.
     */
    static String deviceImageHash(File machineDir, boolean computeIfMissing, String phonePath) {
        if (phonePath != null) {
            try {
                String src = SafeWrite.readText(new File(new File(machineDir, "data"),
                        "game-source.json"));
                Object d = src == null ? null : MiniJson.parse(src);
                Object path = d instanceof Map ? ((Map<?, ?>) d).get("path") : null;
                // The stored path is compared as an exact string against the canonical form, so it
                // only matches when it was recorded canonically. An IOException from
                // getCanonicalPath lands in the catch, and the hash decides.
                if (path instanceof String
                        && !path.equals(new File(phonePath).getCanonicalPath())) {
                    return null; // another game: not our image whatever matching says
                }
            } catch (IOException | MiniJson.ParseException | RuntimeException ignored) {
                // no readable origin record: the hash decides
            }
        }
        return deviceImageHash(machineDir, computeIfMissing);
    }

    /**
     * The phone image's hash from the cache, or computed and cached when the caller
     * allows it. null when there is no prepared image or nothing cached.
     */
    static String deviceImageHash(File machineDir, boolean computeIfMissing) {
        File image = bootImage(machineDir);
        if (!image.isFile()) {
            return null;
        }
        // Size and mtime, e.g. "1048576:42". A rewritten image changes one of them and so bypasses
        // the cache. The stamp holds no space, so the cache line splits into exactly two parts.
        String stamp = image.length() + ":" + image.lastModified();
        try {
            String cached = SafeWrite.readText(hashCache(machineDir));
            if (cached != null) {
                String[] p = cached.trim().split(" ");
                if (p.length == 2 && p[0].equals(stamp) && p[1].length() == 16) {
                    return p[1];
                }
            }
        } catch (IOException ignored) {
        }
        // Without permission to compute, a stale or missing cache gives null rather than a read of
        // the whole image.
        if (!computeIfMissing) {
            return null;
        }
        String hash;
        try {
            hash = imageHash(image);
        } catch (IOException e) {
            // A malformed image is reported like an unprepared one: null, and no cache is written.
            return null;
        }
        try {
            // A failed cache write only costs a rehash on the next call.
            SafeWrite.write(hashCache(machineDir), stamp + " " + hash + "\n");
        } catch (IOException ignored) {
        }
        return hash;
    }

    // ---------- compatibility ----------

    /**
     * Match the library against the phone's game: the measured image hash when there is
     * one, the identity as fallback when the image is not prepared yet. null on match,
     * a human reason on mismatch.
     */
    static String mismatch(Info info, String phoneImageHash, String phoneId, String phoneVersion) {
        if (phoneImageHash != null) {
            // Case is ignored because the json may carry uppercase hex while imageHash() yields
            // lowercase.
            if (phoneImageHash.equalsIgnoreCase(info.imageHash)) {
                return null;
            }
            return "It was built from another build of the game's code (image " + info.imageHash
                    + ", " + describe(info.gameId, info.gameVersion) + "; this phone has image "
                    + phoneImageHash + (phoneId != null
                    ? ", " + describe(phoneId, phoneVersion) : "") + "). Build it from the same "
                    + "game folder the app uses, with the 1.09 update merged in.";
        }
        // Without the image: the identity decides alone.
        if (info.gameId != null && !GameCheck.knownTitle(info.gameId)) {
            return "It was built from " + info.gameId + ", which is not a game folder the app supports.";
        }
        if (info.gameVersion != null && GameCheck.SUPPORTED_TITLES.contains(info.gameId)
                && !GameCheck.SUPPORTED_VERSION.equals(info.gameVersion)) {
            return "It was built from game version " + info.gameVersion + "; the app runs version "
                    + "01.09.";
        }
        // Only compared when both versions are known.
        if (phoneVersion != null && info.gameVersion != null
                && !phoneVersion.equals(info.gameVersion)) {
            return "It was built from game version " + info.gameVersion + ", but the game on this "
                    + "phone is version " + phoneVersion + ".";
        }
        return null;
    }

    private static String describe(String id, String version) {
        return (id == null ? "?" : id) + " version " + (version == null ? "?" : version);
    }

    // ---------- operator override ----------

    /**
     * Whether bionic-local.sh sets BB_AOT (an uncommented "BB_AOT=" or "export BB_AOT="
     * line); while it does, the app does not judge the library.
     */
    static boolean manualOverride(File machineDir) {
        try {
            String script = SafeWrite.readText(new File(machineDir, "bionic-local.sh"));
            if (script == null) {
                return false;
            }
            for (String line : script.split("\n")) {
                // Trimming admits indented lines and drops the \r of CRLF endings. A commented
                // line or "export  BB_AOT=" with two spaces does not count.
                String t = line.trim();
                if (!t.startsWith("#") && (t.startsWith("export BB_AOT=")
                        || t.startsWith("BB_AOT="))) {
                    return true;
                }
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    // ---------- one machine's state ----------

    enum Match {
        /** The phone's image hash equals the library's. */
        MATCH,
        /** The library does not match the phone's game. */
        MISMATCH,
        /** The phone's image is not prepared yet: not yet comparable. */
        UNKNOWN
    }

    enum Need {
        /** Ready (or the operator override decides). */
        NONE,
        /** No libbbaot.so installed. */
        MISSING,
        /** The library was built for another ABI version. */
        ABI,
        /** A build from another game or version. */
        GAME,
        /** Installed but unusable (broken, incomplete, junk). */
        OTHER
    }

    /** Whether the machine's library can be used. */
    static final class State {
        Info info;               // null when absent or illegible
        String problem;          // why an installed library cannot be used, or null
        /** The category when {@link #problem} is set. */
        Need problemNeed = Need.OTHER;
        Match match = Match.UNKNOWN;
        /** The mismatch's reason, or why the match is not known yet. */
        String matchNote;
        boolean installed;       // the .so is present
        boolean manualOverride;

        boolean ready() {
            // && binds tighter than ||, so the override alone makes the library ready. A
            // Match.UNKNOWN (image not prepared yet) does not block.
            return manualOverride
                    || installed && info != null && problem == null && match != Match.MISMATCH;
        }

        /** The category to show in the checklist for this state. */
        Need need() {
            if (ready()) {
                return Need.NONE;
            }
            if (!installed) {
                return Need.MISSING;
            }
            if (problem != null) {
                return problemNeed;
            }
            // Fallback for a non-ready state with no problem and no mismatch.
            return match == Match.MISMATCH ? Need.GAME : Need.OTHER;
        }

        /** Why the library cannot be used, or null when it is ready. */
        String blocker() {
            if (ready()) {
                return null;
            }
            if (!installed) {
                return "libbbaot.so is missing.";
            }
            if (problem != null) {
                return problem;
            }
            if (match == Match.MISMATCH) {
                return "libbbaot.so does not match this game. " + matchNote;
            }
            return "libbbaot.so is unusable.";
        }
    }

    /** Read the machine's state from its aot/ folder (JSON) and the prepared image. */
    static State state(File machineDir, String phoneImageHash, String phoneId, String phoneVersion) {
        State s = new State();
        s.manualOverride = manualOverride(machineDir);
        File so = so(machineDir);
        s.installed = so.isFile();
        if (!s.installed) {
            return s;
        }
        try {
            String text = SafeWrite.readText(json(machineDir));
            if (text == null) {
                s.problem = "libbbaot.json is missing next to libbbaot.so: import both files again.";
                return s;
            }
            s.info = parse(text);
        } catch (IOException e) {
            s.problem = "libbbaot.json cannot be read: " + e.getMessage();
            return s;
        } catch (Problem p) {
            s.problem = p.getMessage();
            s.problemNeed = p.need;
            return s;
        }
        // Only the size is compared here. The SHA-256 is left to checksumProblem().
        if (so.length() != s.info.soSize) {
            // The two files on the phone are not a pair.
            s.problem = "libbbaot.so (" + so.length() + " bytes) is not the one libbbaot.json "
                    + "describes (" + s.info.soSize + " bytes): import both files again.";
            // info is dropped so summary() shows the library as unusable.
            s.info = null;
            return s;
        }
        // The match is judged even under the manual override. ready() simply ignores it.
        String mismatch = mismatch(s.info, phoneImageHash, phoneId, phoneVersion);
        if (mismatch != null) {
            s.match = Match.MISMATCH;
            s.matchNote = mismatch;
        } else if (phoneImageHash != null) {
            s.match = Match.MATCH;
        } else {
            s.match = Match.UNKNOWN;
            s.matchNote = "The game image is not prepared yet: it is checked against this library "
                    + "when it is.";
        }
        return s;
    }

    // ---------- checksums, header, import ----------

    /**
     * Cache of the checksum verification: libbbaot.verified in aot/ with the .so's size,
     * mtime and hash.
     */
    private static File verifiedMarker(File machineDir) {
        return new File(dir(machineDir), "libbbaot.verified");
    }

    /**
     * The .so's hash against libbbaot.json, from cache or computed. null = ok
     * (a failure also leaves no marker, so the error persists until the files are fixed).
     */
    static String checksumProblem(File machineDir, Info info) {
        File so = so(machineDir);
        // The expected hash is part of the stamp, so a new libbbaot.json with another so_sha256
        // invalidates the marker even when size and mtime agree. Example: "1048576:42:ab12…".
        String stamp = so.length() + ":" + so.lastModified() + ":"
                + info.soSha256.toLowerCase(Locale.ROOT);
        try {
            String cached = SafeWrite.readText(verifiedMarker(machineDir));
            if (cached != null && cached.trim().equals(stamp)) {
                return null;
            }
        } catch (IOException ignored) {
        }
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
            try (InputStream in = new FileInputStream(so)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) {
                    md.update(buf, 0, n);
                }
            }
            // On mismatch no marker is written, so every later call hashes again and reports the
            // same.
            if (!hex(md.digest()).equalsIgnoreCase(info.soSha256)) {
                return "libbbaot.so does not match its libbbaot.json (checksum): the file is "
                        + "damaged. Copy or import it again from the PC.";
            }
        } catch (Exception e) {
            // This also covers a missing SHA-256 provider.
            return "libbbaot.so cannot be read: " + e.getMessage();
        }
        try {
            SafeWrite.write(verifiedMarker(machineDir), stamp + "\n");
        } catch (IOException ignored) {
            // An unwritable cache only costs the re-hash next time.
        }
        return null;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            // Two lowercase digits per byte: a 32-byte digest gives the 64 characters parse()
            // requires.
            s.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        }
        return s.toString();
    }

    /**
     * Checks the ELF header's first bytes: a 64-bit little-endian ARM64 shared library.
     * An x86_64 build is named as such. null when the header is acceptable.
     */
    static String checkElfHeader(byte[] head, int read) {
        // Bytes 16..19 hold e_type and e_machine, so at least 20 bytes are needed. Both fields are
        // read little-endian, which head[5] has just confirmed.
        if (read < 20 || head[0] != 0x7f || head[1] != 'E' || head[2] != 'L' || head[3] != 'F') {
            return "libbbaot.so is not an ELF library.";
        }
        if (head[4] != 2 || head[5] != 1) {
            return "libbbaot.so is not a 64-bit little-endian library.";
        }
        int type = (head[16] & 0xff) | ((head[17] & 0xff) << 8);
        int machine = (head[18] & 0xff) | ((head[19] & 0xff) << 8);
        // The machine is checked before the type, so an x86_64 build gets the message naming the
        // machine rather than "not a shared library".
        if (machine != 183) { // EM_AARCH64
            return "libbbaot.so is not for ARM64 phones (machine " + machine
                    + "): was it built with --target x86_64?";
        }
        if (type != 3) { // ET_DYN
            return "libbbaot.so is not a shared library.";
        }
        return null;
    }

    /** Progress of the import's copy: bytes done of total. */
    interface Progress {
        void bytes(long done, long total);
    }

    /**
     * Import a pair: verify the description, provenance, size, SHA-256 and header of the
     * library; write it as .so.part and rename it into aot/, then store the json byte for
     * byte. Returns the json's Info on success.
     */
    static Info install(File machineDir, String jsonText, InputStream soFrom, long soLen,
                        String phoneId, String phoneVersion, Progress progress)
            throws Problem, IOException {
        Info info = parse(jsonText);
        // Checked against the phone's image before copying, so a wrong library stops here.
        String mismatch = mismatch(info, deviceImageHash(machineDir, true), phoneId, phoneVersion);
        if (mismatch != null) {
            throw new Problem(mismatch, Need.GAME);
        }
        File dir = dir(machineDir);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new Problem("Cannot create " + dir + ".");
        }
        // A 64 MiB margin is kept on top of the library, e.g. so_size 100 MiB needs 164 MiB free.
        if (dir.getUsableSpace() < info.soSize + 64 * 1024 * 1024) {
            throw new Problem("Not enough free space on the phone: libbbaot.so needs "
                    + (info.soSize >> 20) + " MB.");
        }
        File part = new File(dir, SO + ".part");
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IOException(e);
        }
        long total = 0;
        byte[] head = new byte[64];
        int headLen = 0;
        try {
            try (FileOutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[65536];
                for (int n; (n = soFrom.read(buf)) > 0; ) {
                    // The header bytes are gathered across reads, so the check still sees 64 bytes
                    // when the first read returns fewer.
                    if (headLen < head.length) { // keep the first bytes for the header check
                        int c = Math.min(n, head.length - headLen);
                        System.arraycopy(buf, 0, head, headLen, c);
                        headLen += c;
                    }
                    total += n;
                    // An oversized library is refused before the extra bytes are hashed or
                    // written. A short one is caught only after the loop.
                    if (total > info.soSize) {
                        throw new Problem("libbbaot.so is larger than libbbaot.json says ("
                                + info.soSize + " bytes): they are not from the same build.");
                    }
                    md.update(buf, 0, n);
                    out.write(buf, 0, n);
                    if (progress != null) {
                        // When the caller does not know the stream length (soLen <= 0), the
                        // declared size is used as the total.
                        progress.bytes(total, soLen > 0 ? soLen : info.soSize);
                    }
                }
                out.flush();
                // The data is synced before the rename, so the file under the final name is
                // complete on disk.
                out.getFD().sync();
                // The check runs inside the try-with-resources, so the stream is closed before the
                // catch deletes the .part file.
                String headProblem = checkElfHeader(head, headLen);
                if (headProblem != null) {
                    throw new Problem(headProblem);
                }
            }
        } catch (Problem | IOException | RuntimeException e) {
            part.delete();
            throw e;
        }
        try {
            if (total != info.soSize) {
                throw new Problem("libbbaot.so is " + total + " bytes, libbbaot.json says "
                        + info.soSize + ": it was damaged in the transfer, or the two files are "
                        + "from different builds. Copy both again.");
            }
            if (!hex(md.digest()).equalsIgnoreCase(info.soSha256)) {
                throw new Problem("libbbaot.so does not match its libbbaot.json (checksum): it "
                        + "was damaged in the transfer, or the files are from different builds. "
                        + "Copy both again.");
            }
        } catch (Problem p) {
            part.delete();
            throw p;
        }
        File so = so(machineDir), json = json(machineDir);
        // Both old files go before the rename, so a failure here leaves no stale pair. A stop
        // after the rename but before the json write leaves a .so without json, which state()
        // reports as a missing libbbaot.json.
        so.delete();
        json.delete();
        if (!part.renameTo(so)) {
            part.delete();
            throw new IOException("Could not save " + so);
        }
        SafeWrite.write(json, jsonText);
        return info;
    }

    // ---------- self-netting: the game folder as source of truth ----------

    /** What syncFromGame did. */
    enum SyncKind { NONE, UNCHANGED, IMPORTED, FAILED }

    /** syncFromGame's result: kind plus a reason when something was found wrong. */
    static final class Sync {
        SyncKind kind = SyncKind.NONE;
        Info info; // for IMPORTED and UNCHANGED
        String problem; // FAILED
        /** The category when FAILED (see {@link #needed}). */
        Need need = Need.OTHER;
    }

    /**
     * When the game folder carries aot/libbbaot.so and aot/libbbaot.json, that pair is
     * installed over what is in the app. An unchanged pair (same json byte for byte and
     * equal size) costs one readText and size comparisons, without hashing. A broken
     * library in the game folder is not installed: FAILED.
     */
    static Sync syncFromGame(File machineDir, File gameDir, String phoneId, String phoneVersion,
                             Progress progress) {
        Sync out = new Sync();
        if (gameDir == null) {
            return out;
        }
        File soFrom = new File(new File(gameDir, "aot"), SO);
        File jsonFrom = new File(new File(gameDir, "aot"), JSON);
        if (!soFrom.isFile() || !jsonFrom.isFile()) {
            // Only a whole pair in the game folder is considered.
            return out;
        }
        try {
            String text = SafeWrite.readText(jsonFrom);
            // A null text is reported as an empty file.
            if (text == null) {
                out.kind = SyncKind.FAILED;
                out.problem = "aot/" + JSON + " in the game folder is empty.";
                return out;
            }
            Info info = parse(text); // validates everything but the file size, no hashing
            String installedJson = SafeWrite.readText(json(machineDir));
            File installedSo = so(machineDir);
            // install() stores the json byte for byte, so comparing the bytes compares the builds.
            if (installedJson != null && installedJson.equals(text) && installedSo.isFile()
                    && installedSo.length() == soFrom.length() && installedSo.length() == info.soSize) {
                out.kind = SyncKind.UNCHANGED;
                out.info = info;
                return out;
            }
            try (InputStream in = new FileInputStream(soFrom)) {
                out.info = install(machineDir, text, in, soFrom.length(), phoneId, phoneVersion,
                        progress);
            }
            out.kind = SyncKind.IMPORTED;
        } catch (Problem p) {
            out.kind = SyncKind.FAILED;
            out.problem = "The native CPU files in the game folder were not used: " + p.getMessage();
            out.need = p.need;
        } catch (IOException | RuntimeException e) {
            out.kind = SyncKind.FAILED;
            // toString() keeps the exception's class name in the message.
            out.problem = "The native CPU files in the game folder could not be read: " + e;
        }
        return out;
    }

    // ---------- the Main activity's reason ----------

    /** The message and category for a machine without usable native code. */
    static final class Needed {
        final Need need;     // the category: what caused the block
        final String reason; // one line naming the cause

        Needed(Need need, String reason) {
            this.need = need;
            this.reason = reason;
        }
    }

    /**
     * Why the machine has no usable native code, or null when there is no machine or
     * its library is ready.
     */
    static Needed needed(File machineDir, Sync lastSync, State s) {
        if (machineDir == null || s.ready()) {
            return null;
        }
        // A failed sync from the game folder takes precedence over the installed state.
        if (lastSync != null && lastSync.kind == SyncKind.FAILED && lastSync.problem != null) {
            return new Needed(lastSync.need, lastSync.problem);
        }
        // A manifest or a library without its partner.
        File aot = new File(machineDir, "aot");
        boolean hasSo = new File(aot, SO).isFile(), hasJson = new File(aot, JSON).isFile();
        // A half pair is reported before state(), which would otherwise only say the json is
        // missing.
        if (hasSo != hasJson) {
            return new Needed(Need.OTHER, "The aot/ folder in this game folder has "
                    + (hasSo ? "libbbaot.so but no libbbaot.json" : "libbbaot.json but no libbbaot.so")
                    + ": both are needed.");
        }
        String blocker = s.blocker();
        if (s.installed && blocker != null) {
            return new Needed(s.need(), blocker);
        }
        // Reached when nothing is installed.
        return new Needed(Need.MISSING, NEEDED_MISSING);
    }

    // ---------- game identity and copies to the game folder ----------

    /**
     * TITLE_ID and APP_VER of the folder's sce_sys/param.sfo; null/null if it cannot
     * be read.
     */
    static String[] identity(File machineDir) {
        if (machineDir == null) {
            // Always a two-element array, TITLE_ID first, never null itself.
            return new String[]{null, null};
        }
        try {
            Map<String, Object> kv = Sfo.parse(Files.readAllBytes(new File(machineDir,
                    "sce_sys/param.sfo").toPath()));
            return new String[]{Sfo.text(kv, "TITLE_ID"), Sfo.text(kv, "APP_VER")};
        } catch (IOException | Sfo.Invalid | RuntimeException e) {
            return new String[]{null, null};
        }
    }

    /**
     * Copies a library pair into the folder's aot/: each file is written as .part and
     * then renamed over the old one. null on success, a human reason on failure.
     */
    static String copyToGame(File machineDir, File soFrom, File jsonFrom) {
        if (machineDir == null) {
            return "no game folder";
        }
        File dir = dir(machineDir);
        try {
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return "cannot create " + dir;
            }
            File soPart = new File(dir, SO + ".part");
            File jsonPart = new File(dir, JSON + ".part");
            try (InputStream in = new FileInputStream(soFrom);
                 FileOutputStream out = new FileOutputStream(soPart)) {
                byte[] buf = new byte[65536];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                out.flush();
                out.getFD().sync();
            }
            // REPLACE_EXISTING overwrites a .part left over from an earlier attempt.
            Files.copy(jsonFrom.toPath(), jsonPart.toPath(), StandardCopyOption.REPLACE_EXISTING);
            File so = so(machineDir), json = json(machineDir);
            // Both old files are removed first. The .so is renamed before the json, and a failed
            // json rename removes the new .so too, so a half pair is not left behind.
            json.delete();
            so.delete();
            if (!soPart.renameTo(so)) {
                soPart.delete();
                jsonPart.delete();
                return "cannot write " + so;
            }
            if (!jsonPart.renameTo(json)) {
                jsonPart.delete();
                so.delete();
                return "cannot write " + json;
            }
            return null;
        } catch (IOException | RuntimeException e) {
            // Both .part files are cleaned up, whichever step threw.
            new File(dir, SO + ".part").delete();
            new File(dir, JSON + ".part").delete();
            return e.toString();
        }
    }

    // ---------- removal ----------

    /**
     * Removes the library, its json, a leftover libbbaot.so.part and the checksum marker.
     */
    static void remove(File machineDir) {
        so(machineDir).delete();
        json(machineDir).delete();
        new File(dir(machineDir), SO + ".part").delete();
        verifiedMarker(machineDir).delete();
    }

    // ---------- display ----------

    static String megabytes(long bytes) {
        // %.0f rounds half up, so 1.5 MiB shows as "2 MB".
        return String.format(Locale.ROOT, "%.0f MB", bytes / (1024.0 * 1024.0));
    }

    /** Whether the library's catalog_hash is outdated against the phone's (AotBuild.outdated). */
    static boolean outdated(Info info, String phoneCatalogHash) {
        // A null Info is never outdated.
        return info != null && AotBuild.outdated(info.catalogHash, phoneCatalogHash);
    }

    /** Same rule without a parsed Info. */
    static boolean outdated(String libraryHash, String phoneCatalogHash) {
        return AotBuild.outdated(libraryHash, phoneCatalogHash);
    }

    /** The short status line for a state. */
    static String summary(State s) {
        // The override is checked first, so it wins even when no library is installed.
        if (s.manualOverride) {
            return "Set by bionic-local.sh";
        }
        if (!s.installed) {
            return "Required: not installed";
        }
        if (s.problem != null || s.info == null) {
            return "Installed, but unusable: rebuild it";
        }
        if (s.match == Match.MISMATCH) {
            return "Another game version: rebuild it";
        }
        return "Ready";
    }
}
