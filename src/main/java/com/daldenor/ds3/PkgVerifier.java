/*
 * Checks a file against SHA-256 digests stored in its own 4096-byte header. verify opens the file
 * read-only; run parses the header, decides which ranges have a usable digest (header prefix,
 * body, digest table, whole image or its start), then hashes them in that order and records each
 * outcome in a Report through note. hash shares one direct buffer and adds to done, which tick
 * reports at most every 100 ms unless forced. The cancel flag is polled before each chunk and
 * surfaces as CancellationException. A file too small, without the 0x7F 'C' 'N' 'T' start, or with
 * no usable digest yields an empty Report, whose ok() is true.
 */
package com.daldenor.ds3;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.function.BooleanSupplier;

/**
 * Verifies a PKG against the SHA-256 checksums the file itself carries,
 * reading it through one reusable direct buffer.
 */
final class PkgVerifier {

    // Size of the reusable read buffer.
    static final int CHUNK = 8 << 20;
    /**
     * A body declared longer than 1 GiB is treated as having no body digest, so it is never
     * hashed.
     */
    private static final long MAX_BODY = 1L << 30;

    // Minimum time between two progress reports.
    private static final long MIN_TICK_NANOS = 100_000_000L;

    static final String LABEL = "Checking the PKG for damage…";

    /**
     * The header digest covers the first 4064 bytes of the header;
     * bytes 4064..4096 hold that digest.
     */
    private static final int HEADER = 4096;
    /**
     * These 4064 bytes are counted in total and done like hashed bytes, but never in
     * Report.bytesRead.
     */
    private static final int HEADER_DIGESTED = 4064;

    /**
     * SHA-256 is a required algorithm on every Java platform, so the checked exception is only
     * rewrapped.
     */
    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private final FileChannel channel;
    private final long fileSize;
    private final PkgInstaller.Progress progress;
    private final BooleanSupplier cancelled;
    /**
     * One 8 MiB buffer serves every hash call, so those calls must run one after another, as run
     * does.
     */
    private final ByteBuffer buffer = ByteBuffer.allocateDirect(CHUNK);
    private final Report report = new Report();

    private long done;
    private long total;
    private long lastReport;

    private PkgVerifier(FileChannel channel, long fileSize,
            PkgInstaller.Progress progress, BooleanSupplier cancelled) {
        this.channel = channel;
        this.fileSize = fileSize;
        this.progress = progress;
        this.cancelled = cancelled;
    }

    /** Verifies a file on device storage. */
    static Report verify(File file, PkgInstaller.Progress progress,
            BooleanSupplier cancelled) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r");
                FileChannel channel = raf.getChannel()) {
            // The size is taken once; a read that later reaches end of file throws instead of
            // hashing short data.
            return new PkgVerifier(channel, channel.size(), progress, cancelled).run();
        }
    }

    private static long be32(byte[] b, int off) {
        // Masking with 0xFFL keeps bytes above 0x7F from sign-extending, e.g. FF 00 00 01 gives
        // 4278190081, not a negative number.
        return ((b[off] & 0xFFL) << 24) | ((b[off + 1] & 0xFFL) << 16)
                | ((b[off + 2] & 0xFFL) << 8) | (b[off + 3] & 0xFFL);
    }

    private static long be64(byte[] b, int off) {
        // The low half is unsigned, so the OR is exact; a value with the top bit set comes out
        // negative, which inside rejects.
        return (be32(b, off) << 32) | be32(b, off + 4);
    }

    private static byte[] slice(byte[] b, int off, int len) {
        return Arrays.copyOfRange(b, off, off + len);
    }

    private static boolean zero(byte[] d) {
        for (byte b : d) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    /** True when offset..offset+length lies inside the file, with no
     *  long overflow. */
    private boolean inside(long offset, long length) {
        // Example: fileSize 100, offset 90, length 10 gives true, length 11 false; comparing
        // against fileSize - offset avoids overflowing offset + length. A zero length is always
        // rejected.
        return offset >= 0 && length > 0 && offset <= fileSize
                && length <= fileSize - offset;
    }

    private void tick(boolean force) {
        long now = System.nanoTime();
        if (!force && now - lastReport < MIN_TICK_NANOS) {
            return;
        }
        lastReport = now;
        // done can be set before hashing catches up, so it is capped to keep the reported amount
        // at or below total.
        progress.progress(Math.min(done, total), total, LABEL);
    }

    private void checkCancelled() {
        if (cancelled.getAsBoolean()) {
            throw new CancellationException();
        }
    }

    /**
     * Hashes length bytes at offset chunk by chunk through the reusable
     * direct buffer (a single FileChannel read may return less than
     * requested). prefixDigest additionally receives the first
     * prefixLength bytes of the range.
     */
    private void hash(long offset, long length, MessageDigest digest,
            MessageDigest prefixDigest, long prefixLength) throws IOException {
        long position = offset;
        long left = length;
        while (left > 0) {
            checkCancelled();
            ((Buffer) buffer).clear();
            ((Buffer) buffer).limit((int) Math.min(CHUNK, left));
            while (buffer.hasRemaining()) {
                // Positional reads leave the channel position alone; adding buffer.position()
                // resumes after a short read.
                int read = channel.read(buffer, position + buffer.position());
                if (read < 0) {
                    throw new IOException(
                            "The PKG ended early (file size changed while it was read)");
                }
            }
            ((Buffer) buffer).flip();
            int chunk = buffer.remaining();
            // Example: prefixLength 20 MiB with 8 MiB chunks feeds the first two chunks whole, 4
            // MiB of the third, and nothing after. The duplicate leaves the main buffer's position
            // untouched for digest.
            if (prefixDigest != null && (position - offset) < prefixLength) {
                ByteBuffer prefix = buffer.duplicate();
                ((Buffer) prefix).limit((int) Math.min(chunk, prefixLength - (position - offset)));
                prefixDigest.update(prefix);
            }
            if (digest != null) {
                // This update consumes the buffer, which is why the prefix is taken from a
                // duplicate beforehand.
                digest.update(buffer);
            }
            left -= chunk;
            position += chunk;
            done += chunk;
            report.bytesRead += chunk;
            tick(false);
        }
    }

    private byte[] read(long offset, int length) throws IOException {
        // A heap buffer sized exactly, used for the 4096-byte header and a digest table of at most
        // 4096 * 32 = 131072 bytes.
        ByteBuffer into = ByteBuffer.allocate(length);
        while (into.hasRemaining()) {
            int read = channel.read(into, offset + into.position());
            if (read < 0) {
                throw new IOException("The PKG ended early (file size changed while it was read)");
            }
        }
        return into.array();
    }

    private Report run() throws IOException {
        // An empty Report counts as ok, so the caller cannot tell "too small" from "verified".
        if (fileSize < HEADER) {
            return report; // Too small for a header
        }
        byte[] header = read(0, HEADER);
        if (header[0] != 0x7F || header[1] != 'C' || header[2] != 'N' || header[3] != 'T') {
            return report; // Unknown format: not ours to judge
        }
        // Each expected digest is a 32-byte field; an all-zero field means that part has no digest
        // and is skipped.
        long bodyOffset = be64(header, 0x20);
        long bodyLength = be64(header, 0x28);
        long imageOffset = be64(header, 0x410);
        long imageLength = be64(header, 0x418);
        long imageStartBytes = be32(header, 0x438);
        byte[] expectedHeader = slice(header, 0xFE0, 32);
        byte[] expectedTable = slice(header, 0x140, 32);
        byte[] expectedBody = slice(header, 0x160, 32);
        byte[] expectedImage = slice(header, 0x440, 32);
        byte[] expectedImageStart = slice(header, 0x460, 32);

        boolean hasBody = !zero(expectedBody)
                && inside(bodyOffset, bodyLength) && bodyLength <= MAX_BODY;
        long tableOffset = 0;
        long tableLength = 0;
        if (!zero(expectedTable)) { // The digest table has a checksum
            long digestCount = be32(header, 0x10);
            long start = be32(header, 0x18);
            // The 1..4096 bound keeps digestCount * 32 within an int before the cast below.
            if (digestCount > 0 && digestCount <= 4096 && inside(start, digestCount * 32)) {
                byte[] table = read(start, (int) (digestCount * 32));
                for (int i = 0; i < digestCount; i++) {
                    if (be32(table, i * 32) == 1) { // The first entry of type 1 locates the digest table
                        long offset = be32(table, i * 32 + 16);
                        long length = be32(table, i * 32 + 20);
                        // If the first type-1 entry is out of range or over 1 MiB, tableLength
                        // stays 0 and the table goes unchecked even though a digest for it exists.
                        if (length <= (1 << 20) && inside(offset, length)) {
                            tableOffset = offset;
                            tableLength = length;
                        }
                        break;
                    }
                }
            }
        }
        boolean hasImage = inside(imageOffset, imageLength)
                && !zero(expectedImage);
        // The start digest needs a byte count from 1 to imageLength, e.g. 65536 of a 4 GiB image.
        boolean hasImageStart = inside(imageOffset, imageLength)
                && !zero(expectedImageStart)
                && imageStartBytes > 0 && imageStartBytes <= imageLength;
        if (!hasImage) {
            // Without a full-image digest only the start of the image,
            // if anything, is read.
            imageLength = hasImageStart ? imageStartBytes : 0;
        }

        // A declared total size beyond the file's size means the copy
        // is incomplete.
        long declaredTotal = be64(header, 0x430);
        // Compared unsigned, so a declared size with the top bit set counts as huge rather than
        // negative.
        if (Long.compareUnsigned(declaredTotal, fileSize) > 0) {
            report.damaged.add("The file is shorter than the PKG says it should be ("
                    + PkgProgress.bytes(fileSize) + " of " + PkgProgress.bytes(declaredTotal)
                    + "): it is incomplete");
        }

        // Example: a 1 MiB body, no table and no image give 1048576 + 4064 = 1052640.
        total = (hasBody ? bodyLength : 0) + HEADER_DIGESTED + tableLength
                + imageLength;
        if (total <= HEADER_DIGESTED && zero(expectedHeader)) {
            return report; // Nothing to verify against
        }
        // Forced, so the dialog shows 0 of the total before any hashing starts.
        tick(true);

        // 1: the header digest
        if (!zero(expectedHeader)) {
            MessageDigest headerDigest = sha256();
            headerDigest.update(header, 0, HEADER_DIGESTED);
            done += HEADER_DIGESTED;
            note(Arrays.equals(headerDigest.digest(), expectedHeader),
                    "header", "the PKG header doesn't match its checksum");
        }
        // 2: the body and the digest table
        if (hasBody) {
            MessageDigest bodyDigest = sha256();
            hash(bodyOffset, bodyLength, bodyDigest, null, 0);
            note(Arrays.equals(bodyDigest.digest(), expectedBody),
                    "body", "the PKG's file table and its small files (the body) don't match their checksum");
        }
        if (tableLength > 0) {
            MessageDigest tableDigest = sha256();
            hash(tableOffset, tableLength, tableDigest, null, 0);
            note(Arrays.equals(tableDigest.digest(), expectedTable),
                    "digest table", "the PKG's list of checksums (digest table) doesn't match its own checksum");
        }
        // 3: the PFS image, whole and/or its start, in one pass
        if (imageLength > 0) {
            // Any earlier entry in damaged, including the incomplete-file notice, skips the image,
            // usually the largest read.
            if (!report.ok()) {
                report.skippedImage = true;
                return report; // The file is already broken; reading on only confirms it
            }
            MessageDigest imageDigest = hasImage ? sha256() : null;
            MessageDigest startDigest = hasImageStart ? sha256() : null;
            // A single pass feeds both digests, so the start bytes are read once even when both
            // are checked.
            hash(imageOffset, imageLength, imageDigest, startDigest,
                    hasImageStart ? imageStartBytes : 0);
            if (hasImage) {
                note(Arrays.equals(imageDigest.digest(), expectedImage),
                        "image", "the game data (PFS image) doesn't match its checksum");
            }
            if (hasImageStart) {
                note(Arrays.equals(startDigest.digest(), expectedImageStart),
                        "image start", "the start of the game data (PFS image) doesn't match its checksum");
            }
        }
        // Set to total so the last report reads complete, even after a stage was skipped.
        done = total;
        tick(true);
        return report;
    }

    /**
     * The damaged text gets its first letter capitalised, e.g. "the PKG header…" becomes "The PKG
     * header…".
     */
    private void note(boolean ok, String token, String damaged) {
        if (ok) {
            report.matched.add(token);
        } else {
            report.damaged.add(
                    damaged.substring(0, 1).toUpperCase(Locale.ROOT)
                            + damaged.substring(1));
        }
    }

    /**
     * damaged holds sentences for the user, matched short tokens such as "body"; a Report with
     * both empty is still ok.
     */
    static final class Report {
        final List<String> damaged = new ArrayList<>();
        final List<String> matched = new ArrayList<>();
        long bytesRead;
        boolean skippedImage;

        boolean ok() {
            return damaged.isEmpty();
        }

        /** One bullet line per damaged part. */
        String describe() {
            // Example: two damaged entries give "- A\n- B"; none give an empty string.
            StringBuilder b = new StringBuilder();
            for (String d : damaged) {
                if (b.length() > 0) b.append('\n');
                b.append("- ").append(d);
            }
            return b.toString();
        }
    }
}
