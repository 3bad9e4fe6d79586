/*
 * Reads a HUD snapshot from a 4096-byte, little-endian memory-mapped file. The file holds a
 * 64-byte header (magic at 0, generation at 8, tick at 12, flags at 16, player object at 24,
 * serial at 32, body length at 36) and then a UTF-8 body of semicolon-separated key=value pairs.
 * read() copies the header and body, and retries when the generation is odd or changes during the
 * copy. parse() then fills the stats and the four slot rows. The mapping is static state shared by
 * all readers under map()'s class lock, and demo() feeds parse() a synthetic body instead.
 */
package com.daldenor.ds3;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

// HUD state read from a memory-mapped file: a header guarded by a generation counter, then a key=value body.
// The mapping is cached; a failed mapping is retried at most once a second.
final class HudState {

    /**
     * The header's first int must equal this, or read() returns an empty state with fileOk false.
     */
    static final int MAGIC = 0x48335344;

    /**
     * The mapped length. Shorter files are never mapped, and the body can use at most SIZE - 64 =
     * 4032 bytes.
     */
    private static final int SIZE = 1 << 12;
    private static final long REMAP_COOLDOWN_MS = 1000;

    /**
     * Static and shared by every read() call, and only written inside the synchronized map().
     */
    private static File mappedFile;
    private static MappedByteBuffer mapped;
    private static long mappedAt;

    long playerObject;
    int serial;
    int tick;
    boolean world;
    boolean player;
    /**
     * True only after a consistent copy was taken, or in demo().
     */
    boolean fileOk;

    int hp, hpMax, fp, fpMax, st, stMax, level, souls, covenant;
    /**
     * Stays -1 when the key is absent or is not valid hex.
     */
    long map = -1;

    static final class Slot {
        final int id;
        final int icon;
        final int count;

        Slot(int id, int icon, int count) {
            this.id = id;
            this.icon = icon;
            this.count = count;
        }

        boolean empty() {
            // Also true for the -1 id that slots() gives an unparsable cell.
            return id <= 0;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Slot)) return false;
            Slot s = (Slot) o;
            return s.id == id && s.icon == icon && s.count == count;
        }

        @Override
        public int hashCode() {
            // Built from the same three fields as equals, so equal slots hash alike.
            return id * 31 + icon * 7 + count;
        }
    }

    int activeRight, activeLeft, activeQuick, activeSpell;
    Slot[] right = new Slot[0];
    Slot[] left = new Slot[0];
    Slot[] quick = new Slot[0];
    Slot[] spells = new Slot[0];

    /**
     * Gives null for an out-of-range index, for example active -1, or active 3 in a row of 3
     * slots.
     */
    Slot current(Slot[] row, int active) {
        return active >= 0 && active < row.length ? row[active] : null;
    }

    String body = "";

    /**
     * With player and world set and serial 7, this gives "PW7|" followed by the raw body, so equal
     * signatures mean equal flags, serial and text.
     */
    String signature() {
        return (player ? "P" : "-") + (world ? "W" : "-") + serial + "|" + body;
    }

    static HudState read(File file) {
        HudState s = new HudState();
        MappedByteBuffer b = map(file);
        if (b == null) return s;
        byte[] blob = null;
        // An odd generation means a write is in progress, so the reader yields and tries again, at
        // most four times.
        for (int attempt = 0; attempt < 4; attempt++) {
            int gen = b.getInt(8);
            if ((gen & 1) != 0) {
                Thread.yield();
                continue;
            }
            // A wrong magic gives the empty state, not null, so callers can tell a bad file from a
            // torn read.
            if (b.getInt(0) != MAGIC) return s;
            s.tick = b.getInt(12);
            int flags = b.getInt(16);
            s.playerObject = b.getLong(24);
            s.serial = b.getInt(32);
            // The length is clamped to 4032, and Math.max turns a negative length into an empty
            // body.
            int length = Math.min(b.getInt(36), SIZE - 64);
            blob = new byte[Math.max(0, length)];
            // A duplicate has its own position, so moving it leaves the shared mapping's position
            // untouched.
            ByteBuffer copy = b.duplicate();
            ((Buffer) copy).position(64);
            copy.get(blob, 0, blob.length);
            // An unchanged generation after the copy means no write overlapped it, and only then
            // are the flags applied.
            if (b.getInt(8) == gen) {
                s.fileOk = true;
                s.world = (flags & 1) != 0;
                s.player = (flags & 2) != 0;
                break;
            }
            blob = null;
        }
        // Four torn attempts return null, which the caller treats as "poll again later".
        if (blob == null) return null;
        // The raw text is kept in body for signature().
        s.parse(s.body = new String(blob, StandardCharsets.UTF_8));
        return s;
    }

    private static synchronized MappedByteBuffer map(File file) {
        long now = System.currentTimeMillis();
        // A cached mapping of the same file is returned even during the cooldown. Only a miss or a
        // different file falls through.
        if (mapped != null && file.equals(mappedFile)) return mapped;
        if (now - mappedAt < REMAP_COOLDOWN_MS) return null;
        // The timestamp is set before the checks, so a missing or short file also waits 1000 ms
        // before the next try.
        mappedAt = now;
        if (!file.isFile() || file.length() < SIZE) return null;
        try (RandomAccessFile raf = new RandomAccessFile(file, "r");
             FileChannel ch = raf.getChannel()) {
            // The mapping stays valid after try-with-resources closes the channel and file.
            mapped = ch.map(FileChannel.MapMode.READ_ONLY, 0, SIZE);
            mapped.order(ByteOrder.LITTLE_ENDIAN);
            mappedFile = file;
            return mapped;
        } catch (Exception ex) {
            return null;
        }
    }

    void parse(String text) {
        Map<String, String> kv = new HashMap<>();
        for (String token : text.split(";")) {
            int eq = token.indexOf('=');
            // Skips tokens without '=' and tokens with an empty key such as "=5". For a duplicate
            // key, the later value wins.
            if (eq <= 0) continue;
            kv.put(token.substring(0, eq), token.substring(eq + 1));
        }
        hp = num(kv, "hp");
        hpMax = num(kv, "hpmax");
        fp = num(kv, "fp");
        fpMax = num(kv, "fpmax");
        st = num(kv, "st");
        stMax = num(kv, "stmax");
        level = num(kv, "lv");
        souls = num(kv, "souls");
        covenant = num(kv, "cov");
        try {
            // The map value is parsed as hex, so "1e000000" becomes 0x1e000000.
            map = Long.parseLong(kv.getOrDefault("map", "-1"), 16);
        } catch (NumberFormatException ignored) {
            map = -1;
        }
        right = slots(kv.get("r"));
        left = slots(kv.get("l"));
        quick = slots(kv.get("q"));
        spells = slots(kv.get("s"));
        activeRight = num(kv, "ar");
        activeLeft = num(kv, "al");
        activeQuick = num(kv, "aq");
        activeSpell = num(kv, "as");
    }

    private static int num(Map<String, String> kv, String key) {
        try {
            // A missing key or a non-numeric value gives 0.
            return Integer.parseInt(kv.getOrDefault(key, "0"));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Each comma-separated cell is "id:icon:count", with optional trailing parts. "151:9:7" gives
     * Slot(151, 9, 7) and "110000:0" has count 0. A bad id leaves -1, but fields parsed before a
     * failure are kept.
     */
    private static Slot[] slots(String raw) {
        if (raw == null || raw.isEmpty()) return new Slot[0];
        String[] cells = raw.split(",");
        Slot[] out = new Slot[cells.length];
        for (int i = 0; i < cells.length; i++) {
            String[] parts = cells[i].split(":");
            int id = -1;
            int icon = 0;
            int count = 0;
            try {
                id = Integer.parseInt(parts[0]);
                if (parts.length > 1) icon = Integer.parseInt(parts[1]);
                if (parts.length > 2) count = Integer.parseInt(parts[2]);
            } catch (NumberFormatException ignored) {
            }
            out[i] = new Slot(id, icon, count);
        }
        return out;
    }

    // A fake player for previewing the HUD without the game.
    static HudState demo(long ms) {
        HudState s = new HudState();
        s.world = true;
        s.player = true;
        s.fileOk = true;
        s.serial = 1;
        // hp cycles through 700 to 999 over 30 s. At ms = 12345, 12345 / 100 % 300 = 123, so hp is
        // 823.
        s.parse(s.body =
                "hp=" + (700 + (int) (ms / 100 % 300)) + ";hpmax=1040;fp=93;fpmax=150;st=118;stmax=130;lv=54;souls=12345;cov=0;map=1e000000;"
                + "r=2010000:0,13060000:1139,110000:0;ar=0;"
                + "l=21040000:0,110000:0,110000:0;al=0;"
                + "q=151:9:7,191:11:3,-1:0:0,-1:0:0,-1:0:0;aq=0;"
                + "s=1300000:4000,1302000:4002;as=0;");
        return s;
    }
}
