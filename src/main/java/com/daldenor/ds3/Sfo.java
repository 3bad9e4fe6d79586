package com.daldenor.ds3;

import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the minimum from a PS4 param.sfo.
 */
final class Sfo {
    private Sfo() {}

    @SuppressWarnings("serial")
    static final class Invalid extends Exception {
        Invalid(String m) { super("param.sfo: " + m); }
    }

    private static long u32(byte[] d, int o) throws Invalid {
        // All fields are little-endian, and every read is bounds-checked first.
        if (o < 0 || o + 4 > d.length) throw new Invalid("unpack requires a buffer of 4 bytes");
        return (d[o] & 0xFFL) | (d[o + 1] & 0xFFL) << 8
                | (d[o + 2] & 0xFFL) << 16 | (d[o + 3] & 0xFFL) << 24;
    }

    private static int u16(byte[] d, int o) throws Invalid {
        if (o < 0 || o + 2 > d.length) throw new Invalid("unpack requires a buffer of 2 bytes");
        return (d[o] & 0xFF) | (d[o + 1] & 0xFF) << 8;
    }

    static Map<String, Object> parse(byte[] d) throws Invalid {
        // The file has to start with the four-byte signature.
        if (d.length < 4 || d[0] != 0x00 || d[1] != 0x50 || d[2] != 0x53 || d[3] != 0x46)
            throw new Invalid("not a param.sfo");
        // The key table offset, data table offset and entry count are stored at bytes 8, 12 and
        // 16.
        long keyOffset = u32(d, 8);
        long dataOffset = u32(d, 12);
        long count = u32(d, 16);
        Map<String, Object> out = new LinkedHashMap<>();
        for (long i = 0; i < count; i++) {
            // Index entries are 16 bytes each, starting at byte 20; e.g. entry 2 starts at byte
            // 52.
            int o = (int) (20 + 16 * i);
            if (o + 16 > d.length) throw new Invalid("unpack_from requires a buffer of at least 16 bytes");
            // Each entry holds the key offset (u16, +0), the type (u16, +2), the value length
            // (u32, +4) and the value offset (u32, +12).
            long keyOff = u16(d, o);
            int type = u16(d, o + 2);
            long len = u32(d, o + 4);
            long valOff = u32(d, o + 12);
            // The key runs from its offset in the key table up to the next NUL.
            long end = -1;
            for (long p = keyOffset + keyOff; p < d.length; p++) {
                if (d[(int) p] == 0) { end = p; break; }
            }
            // A key with no NUL before the end of the buffer is rejected.
            if (end < 0) throw new Invalid("subsection not found");
            // ASCII decode: a high byte is an error.
            StringBuilder key = new StringBuilder();
            for (long p = keyOffset + keyOff; p < end; p++) {
                byte b = d[(int) p];
                if (b < 0) throw new Invalid("'ascii' codec can't decode byte");
                key.append((char) b);
            }
            long vo = dataOffset + valOff;
            // The value's start and end are clamped to the buffer.
            vo = Math.min(vo, d.length);
            // For example, vo = 100 and len = 50 in a 120-byte buffer give valueEnd = 120.
            long valueEnd = Math.min(vo + len, d.length);
            if (type == 0x0404) { // u32
                // The value itself is 4 bytes, so it has to be wholly present.
                if (valueEnd - vo < 4) throw new Invalid("unpack requires a buffer of 4 bytes");
                // For a repeated key the later entry replaces the value, while the key keeps its
                // first position.
                out.put(key.toString(), u32(d, (int) vo));
            } else { // utf-8, stored with a trailing NUL
                int p = (int) vo;
                while (p < valueEnd && d[p] != 0) p++;
                out.put(key.toString(), new String(d, (int) vo, p - (int) vo, Charset.forName("UTF-8")));
            }
        }
        return out;
    }

    static String text(Map<String, Object> values, String key) {
        if (values == null) return null;
        Object v = values.get(key);
        if (v == null) return null;
        String s = String.valueOf(v);
        // An empty string counts as absent. u32 values come back as decimal text.
        return s.isEmpty() ? null : s;
    }
}
