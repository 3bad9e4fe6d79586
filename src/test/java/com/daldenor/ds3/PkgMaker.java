package com.daldenor.ds3;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

/**
 * Writes small homebrew PKGs for tests: the header and entry table that
 * PkgInstaller and PkgVerifier read, param.sfo as entry 0x1000, the game
 * files in the image region in the layout of the ps4-pkg-tool stand-in
 * (stubs/lib/libps4-pkg-tool.so), and every SHA-256 digest PkgVerifier checks.
 */
final class PkgMaker {

    private static final int HEADER = 0x1000;
    /** Bytes at the start of the image that get their own digest (0x438, 0x460). */
    private static final int IMAGE_START = 0x10000;

    private PkgMaker() {
    }

    /**
     * Writes a PKG. files maps game-folder-relative paths ("eboot.bin",
     * "dvdroot_ps4/a.bin") to their bytes; a null sfo value leaves its key out.
     */
    static void write(File pkg, String contentId, String titleId, String category,
            String appVer, Map<String, byte[]> files) throws IOException {
        byte[] sfo = sfo(titleId, category, appVer);
        // The entry table: the digest table (id 1) and param.sfo (id 0x1000), then their data.
        int table = HEADER;
        int digests = table + 2 * 32;
        int sfoAt = digests + 2 * 32;
        int bodyEnd = sfoAt + sfo.length;
        long imageAt = (bodyEnd + 15) & ~15L;

        ByteArrayOutputStream image = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            byte[] path = file.getKey().getBytes(StandardCharsets.UTF_8);
            image.write(ByteBuffer.allocate(4).putInt(path.length).array());
            image.write(path);
            image.write(ByteBuffer.allocate(8).putLong(file.getValue().length).array());
            image.write(file.getValue());
        }
        byte[] img = image.toByteArray();

        ByteBuffer out = ByteBuffer.allocate((int) imageAt + img.length); // big-endian
        out.put(0, new byte[] {0x7f, 'C', 'N', 'T'});
        out.putInt(0x10, 2);
        out.putInt(0x18, table);
        out.putLong(0x20, table);
        out.putLong(0x28, bodyEnd - table);
        byte[] id = contentId.getBytes(StandardCharsets.ISO_8859_1);
        out.put(0x40, id, 0, Math.min(id.length, 0x24));
        out.putInt(0x74, 0x1A); // game data
        out.putLong(0x410, imageAt);
        out.putLong(0x418, img.length);
        out.putLong(0x430, imageAt + img.length);
        out.putInt(0x438, Math.min(img.length, IMAGE_START));

        entry(out, table, 1, digests, 64);
        entry(out, table + 32, 0x1000, sfoAt, sfo.length);
        // The digest table holds one digest per entry; its own slot stays zero.
        out.put(digests + 32, sha256(sfo));
        out.put(sfoAt, sfo);
        out.put((int) imageAt, img);

        byte[] all = out.array();
        out.put(0x140, sha256(Arrays.copyOfRange(all, digests, digests + 64)));
        out.put(0x160, sha256(Arrays.copyOfRange(all, table, bodyEnd)));
        out.put(0x440, sha256(img));
        out.put(0x460, sha256(Arrays.copyOf(img, Math.min(img.length, IMAGE_START))));
        // The header digest comes last: it covers the other digests.
        out.put(0xFE0, sha256(Arrays.copyOf(all, 0xFE0)));
        Files.write(pkg.toPath(), all);
    }

    private static void entry(ByteBuffer out, int at, int id, int offset, int size) {
        out.putInt(at, id);
        out.putInt(at + 0x10, offset);
        out.putInt(at + 0x14, size);
    }

    /**
     * A param.sfo as Sfo.parse reads it, with TITLE_ID, CATEGORY and APP_VER
     * as UTF-8 values; null values are left out.
     */
    static byte[] sfo(String titleId, String category, String appVer) throws IOException {
        String[][] pairs = {{"APP_VER", appVer}, {"CATEGORY", category}, {"TITLE_ID", titleId}};
        ByteArrayOutputStream keys = new ByteArrayOutputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteBuffer index = ByteBuffer.allocate(16 * pairs.length).order(ByteOrder.LITTLE_ENDIAN);
        int count = 0;
        for (String[] pair : pairs) {
            if (pair[1] == null) {
                continue;
            }
            byte[] value = (pair[1] + "\0").getBytes(StandardCharsets.UTF_8);
            int max = (value.length + 3) & ~3;
            index.putShort((short) keys.size()).putShort((short) 0x0204)
                    .putInt(value.length).putInt(max).putInt(data.size());
            keys.write((pair[0] + "\0").getBytes(StandardCharsets.US_ASCII));
            data.write(Arrays.copyOf(value, max));
            count++;
        }
        int keyAt = 20 + 16 * count;
        int dataAt = (keyAt + keys.size() + 3) & ~3;
        ByteBuffer sfo = ByteBuffer.allocate(dataAt + data.size()).order(ByteOrder.LITTLE_ENDIAN);
        sfo.put(new byte[] {0, 'P', 'S', 'F'}).putInt(0x0101).putInt(keyAt).putInt(dataAt)
                .putInt(count).put(index.array(), 0, 16 * count).put(keys.toByteArray());
        sfo.position(dataAt);
        sfo.put(data.toByteArray());
        return sfo.array();
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
