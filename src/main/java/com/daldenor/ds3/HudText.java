/*
 * Loads localized item and magic names from a DCX-compressed BND4 archive of FMG2 text tables and
 * looks them up by group letter and id. load tries candidate paths, inflates the DCX with zlib,
 * and read stores each BND4 entry as its own id-to-string map. name maps a group letter to a table
 * id and searches that table and two offset variants. The tables map is the only state: read fills
 * it, and it is emptied when a location fails. Failures are swallowed and give an empty string.
 */
package com.daldenor.ds3;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Inflater;

/**
 * Resolves item and magic ids to display names for the overlay.
 *
 * <p>Names are read from the FMG tables in
 * {@code msg/<language>/item_dlc2.msgbnd.dcx} under the game root.
 *
 * <p>Everything is done defensively: any failure simply yields "".
 */
final class HudText {

    /**
     * Keys are BND4 entry ids, or the entry index when the archive stores no ids; each value maps
     * a text id to its string.
     */
    private final Map<Integer, Map<Integer, String>> tables = new HashMap<>();

    /** Loads name tables for one game root + language. Never throws. */
    static HudText load(String root, String language) {
        HudText text = new HudText();
        if (root == null) {
            return text;
        }
        // The search order is the requested language under root, then engus, then both again under
        // dvdroot_ps4. The first file that parses without an exception wins.
        for (String base : new String[] { root, root + "/dvdroot_ps4" }) {
            for (String lang : new String[] { language, "engus" }) {
                File file = new File(base + "/msg/" + lang
                        + "/item_dlc2.msgbnd.dcx");
                if (!file.isFile()) {
                    continue;
                }
                try {
                    text.read(inflateDcx(readAll(file)));
                    return text;
                } catch (Exception ignored) {
                    // Clearing drops entries left by a half-read archive, so a later location
                    // starts empty and loaded() does not report a partial read.
                    text.tables.clear();   // try the next location/language
                }
            }
        }
        return text;
    }

    /**
     * Name for an item/magic id of the given group
     * ('w', 'g', 'a', 'r', 'm' or 'p'). Empty string when unknown.
     */
    String name(char group, int itemId) {
        int table;
        switch (group) {
            case 'w': table = 11; break;
            case 'g': table = 10; break;
            case 'a': table = 12; break;
            case 'r': table = 13; break;
            case 'm': table = 14; break;
            case 'p': table = 19; break;
            default:  return "";
        }
        // For 'w' also try the id with its last two and last four digits cleared.
        int[] candidates = (group == 'w')
                ? new int[] { itemId, itemId - itemId % 100, itemId - itemId % 10_000 }
                : new int[] { itemId };
        // Each candidate is checked in all three blocks before the next is tried. Weapon id
        // 1234567 tries 1234567, then 1234500, then 1230000, and blank strings count as missing.
        for (int candidate : candidates) {
            // For example, 'w' checks tables 11, 211 and 261.
            for (int rowBlock : new int[] { table, table + 200, table + 250 }) {
                Map<Integer, String> rows = tables.get(rowBlock);
                String value = rows == null ? null : rows.get(candidate);
                if (value != null && !value.trim().isEmpty()) {
                    return value;
                }
            }
        }
        return "";
    }

    boolean loaded() {
        return !tables.isEmpty();
    }

    // --- DCX + BND4 + FMG2 readers ----------------------------------------

    static byte[] readAll(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out =
                    new ByteArrayOutputStream((int) file.length());
            byte[] buf = new byte[65536];
            // read returns -1 at end of file, which ends the loop. The buffer is presized to the
            // file length cast to int.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    static byte[] inflateDcx(byte[] data) throws Exception {
        // Data without the DCX magic is returned unchanged, so read can still accept a plain BND4.
        if (data[0] != 'D' || data[1] != 'C' || data[2] != 'X') {
            return data;   // already plain
        }
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        // DCX header fields are big-endian: the uncompressed size, the compressed size, and the
        // data section offset. The zlib stream starts after a block whose length is stored at
        // dataStart+40.
        int rawSize = b.getInt(0x1C);
        int compSize = b.getInt(0x20);
        int dataStart = b.getInt(0x2C);
        int dcsSize = b.getInt(dataStart + 40);
        Inflater inflater = new Inflater();
        inflater.setInput(data, dataStart + 36 + dcsSize, compSize);
        byte[] plain = new byte[rawSize];
        int got = 0;
        while (got < rawSize && !inflater.finished()) {
            int n = inflater.inflate(plain, got, rawSize - got);
            // The loop stops if the inflater stalls, so it cannot spin forever. The shortfall is
            // then reported by the size check below.
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                break;
            }
            got += n;
        }
        inflater.end();
        if (got != rawSize) {
            throw new IOException("DCX: " + got + " of " + rawSize + " bytes");
        }
        return plain;
    }

    private void read(byte[] data) throws Exception {
        if (data[0] != 'B' || data[1] != 'N' || data[2] != 'D' || data[3] != '4') {
            throw new IOException("not BND4");
        }
        // Byte 9 sets the byte order for every later header field.
        boolean big = data[9] == 1;
        ByteBuffer b = ByteBuffer.wrap(data)
                .order(big ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
        int fileCount = b.getInt(0x0C);
        int flags = data[0x31] & 0xFF;
        // The flags byte is bit-reversed when byte 10 is set, or when bit 0 is set and bit 7 is
        // clear. For example, 0x03 becomes 0xC0, so the checks below see the same bit layout
        // either way.
        if (data[10] == 1 || ((flags & 0x01) != 0 && (flags & 0x80) == 0)) {
            flags = Integer.reverse(flags) >>> 24;
        }
        long fileHeaderSize = b.getLong(0x20);
        int pos = 0x40;
        for (int i = 0; i < fileCount; i++) {
            // Entry headers start at 0x40 and are fileHeaderSize apart. Each has the size at +8,
            // then an extra 8 bytes when flag 0x20 is set, then the data offset, then the id when
            // flag 0x02 is set.
            long size = b.getLong(pos + 8);
            int p = pos + 16;
            if ((flags & 0x20) != 0) {
                p += 8;
            }
            int dataOffset = b.getInt(p);
            p += 4;
            int id = (flags & 0x02) != 0 ? b.getInt(p) : i;
            // Entries that are not FMG2 give null and are skipped.
            Map<Integer, String> rows = parseFmg(data, dataOffset, (int) size);
            if (rows != null) {
                tables.put(id, rows);
            }
            pos += (int) fileHeaderSize;
        }
    }

    private static Map<Integer, String> parseFmg(byte[] data, int offset, int size) {
        // Slicing makes offsets relative to the entry start. FMG2 is always read little-endian,
        // whatever the BND4 order.
        ByteBuffer b = ByteBuffer.wrap(data, offset, size).slice()
                .order(ByteOrder.LITTLE_ENDIAN);
        if (size < 0x28 || b.get(2) != 2) {
            return null;   // not FMG2
        }
        int groupCount = b.getInt(0x0C);
        long stringOffsetsOffset = b.getLong(0x18);
        Map<Integer, String> rows = new HashMap<>();
        int grp = 0x28;
        // Groups are 16 bytes each, starting at 0x28: the first string index, the first id, and
        // the last id, which is inclusive.
        for (int g = 0; g < groupCount; g++, grp += 16) {
            int textOffsetIndex = b.getInt(grp);
            int idStart = b.getInt(grp + 4);
            int idEnd = b.getInt(grp + 8);
            for (int i = 0; idStart + i <= idEnd; i++) {
                long strOffset = b.getLong((int) stringOffsetsOffset + (textOffsetIndex + i) * 8);
                // A zero or out-of-range offset means the id has no string.
                if (strOffset <= 0 || strOffset >= size) {
                    continue;
                }
                int end = (int) strOffset;
                // The scan steps two bytes at a time to a UTF-16 00 00 terminator, or stops near
                // the end of the entry if there is none.
                while (end + 1 < size && !(b.get(end) == 0 && b.get(end + 1) == 0)) {
                    end += 2;
                }
                // The string is built from the whole array, so the entry offset is added back.
                rows.put(idStart + i, new String(data, offset + (int) strOffset,
                        end - (int) strOffset, StandardCharsets.UTF_16LE));
            }
        }
        return rows;
    }
}
