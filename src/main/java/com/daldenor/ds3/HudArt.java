package com.daldenor.ds3;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * HUD art cut from the game's own menu textures (menu/01_common.tpf.dcx) and cached as PNGs
 * under hud_art. Item icons and area backdrops are decoded on demand from menu/knowledge and
 * menu/mapimage and cached the same way.
 */
final class HudArt {

    private static final String TAG = "ds3hud";

    /** Part of the build stamp; changing it forces a rebuild. */
    static final int VERSION = 1;

    /** name, source texture, left, top, right, bottom, last crop() argument, scale factor */
    private static final Object[][] PIECES = {
            { "slot", "MENU_ItemPanel_02", 4, 4, 116, 156, 0, 2 },
            { "slot_orn_top", "MENU_ItemPanel_02", 4, 164, 116, 170, 0, 2 },
            { "slot_orn_bottom", "MENU_ItemPanel_02", 4, 180, 116, 186, 0, 2 },
            { "dish", "MENU_ItemPanel_02", 124, 180, 220, 216, 0, 2 },
            { "slot_small", "MENU_ItemPanel_02", 4, 224, 49, 285, 0, 2 },
            { "bar_frame", "MENU_PlayerHUD2", 4, 6, 252, 22, 0, 2 },
            { "bar_cap_left", "MENU_PlayerHUD2", 4, 160, 64, 183, 0, 2 },
            { "bar_cap_right", "MENU_PlayerHUD2", 72, 160, 132, 183, 0, 2 },
            { "bar_delay", "MENU_PlayerHUD2", 4, 106, 252, 118, 0, 2 },
            { "bar_hp", "MENU_PlayerHUD2", 4, 34, 252, 46, 0, 2 },
            { "bar_fp", "MENU_PlayerHUD2", 4, 82, 252, 94, 0, 2 },
            { "bar_st", "MENU_PlayerHUD2", 4, 58, 252, 70, 0, 2 },
            { "souls_box", "MENU_PlayerHUD", 208, 38, 254, 244, 90, 2 },
            { "souls_icon", "MENU_PlayerHUD", 166, 40, 200, 74, 0, 2 },
            { "ornament", "MENU_MessageBox", 8, 1422, 911, 1448, 0, 1 },
    };

    /** Where the built pieces are cached. */
    private final File dir;
    private final String gameDir;

    private boolean ready;

    /** name -> piece, null when the file could not be decoded */
    private final Map<String, Bitmap> loaded = new HashMap<>();
    /** knowledge id -> icon, null for an id with no picture */
    private final Map<Integer, Bitmap> icons = new HashMap<>();
    /** map area id -> backdrop, null when the game has nothing for it */
    private final Map<Long, Bitmap> areas = new HashMap<>();

    HudArt(File filesDir, String gameDir) {
        this.dir = new File(filesDir, "hud_art");
        this.gameDir = gameDir;
    }

    boolean ready() {
        return ready;
    }

    /** The built piece, or null if it is not loaded. */
    Bitmap piece(String name) {
        return loaded.get(name);
    }

    Bitmap pledge(int row, int col) {
        String key = "pledge_" + row + "_" + col;
        Bitmap b = loaded.get(key);
        // A null stored under the key marks a pledge that failed to decode, so it is not decoded
        // again. Pledge icons are read lazily from the built directory, not by ensure().
        if (b == null && !loaded.containsKey(key)) {
            b = BitmapFactory.decodeFile(new File(dir, key + ".png").getPath());
            loaded.put(key, b);
        }
        return b;
    }

    /** Whether icon(id) would return without decoding anything. */
    boolean hasIcon(int id) {
        // icon() returns null at once for ids of zero or less, so those count as ready.
        return id <= 0 || icons.containsKey(id);
    }

    /** Whether area(areaNo) would return without decoding anything. */
    boolean hasArea(long areaNo) {
        return areaNo < 0 || areas.containsKey(areaNo);
    }

    /** The cached icon, or null; never decodes. */
    Bitmap iconIfReady(int id) {
        return icons.get(id);
    }

    /** The cached area backdrop, or null; never decodes. */
    Bitmap areaIfReady(long areaNo) {
        return areas.get(areaNo);
    }

    /** The game's menu directory, unpacked or under dvdroot_ps4, or null if neither is there. */
    private File menu() {
        if (gameDir == null) return null;
        // The unpacked layout is checked before dvdroot_ps4.
        for (String root : new String[] { gameDir + "/menu", gameDir + "/dvdroot_ps4/menu" }) {
            if (new File(root, "01_common.tpf.dcx").isFile()) return new File(root);
        }
        return null;
    }

    /** What a build of these pieces was made from. */
    private String stamp(File menu) {
        // Any change of version, game directory or size of 01_common.tpf.dcx forces a rebuild. A
        // same-size replacement does not.
        return "v" + VERSION + "|" + gameDir + "|" + new File(menu, "01_common.tpf.dcx").length();
    }

    /** Builds the pieces for this game if they are missing or stale, without loading them. */
    static void buildIfNeeded(File filesDir, String gameDir) {
        HudArt a = new HudArt(filesDir, gameDir);
        File m = a.menu();
        if (m == null) return;
        synchronized (BUILD_LOCK) {
            a.buildIfStale(m);
        }
    }

    /** Rebuild the pieces when the stored stamp does not match this game's menu files. */
    private void buildIfStale(File menu) {
        File stampFile = new File(dir, "stamp.txt");
        try {
            // A missing stamp reads as "", which never matches since every stamp starts with "v".
            String old = stampFile.isFile()
                    ? new String(Ds3Tex.readAll(stampFile), "UTF-8").trim() : "";
            String now = stamp(menu);
            if (!now.equals(old)) build(menu, now);
        } catch (Exception e) {
            Log.w(TAG, "hud art: setup build: " + e);
        }
    }

    /** Held while the pieces are being built, so only one build runs at a time. */
    private static final Object BUILD_LOCK = new Object();

    /** Builds the pieces if they are missing or stale, then loads them and the ground. */
    boolean ensure() {
        // Once ready, the stamp is not checked again for this instance.
        if (ready) return true;
        File menu = menu();
        if (menu == null) return false;
        File stampFile = new File(dir, "stamp.txt");
        String stamp = stamp(menu);

        try {
            // The check and the build share one lock so two callers never build into the same
            // staging directory.
            synchronized (BUILD_LOCK) {
                String old = stampFile.isFile()
                        ? new String(Ds3Tex.readAll(stampFile), "UTF-8").trim() : "";
                if (!stamp.equals(old)) build(menu, stamp);
            }

            for (Object[] p : PIECES) {
                Bitmap b = BitmapFactory.decodeFile(new File(dir, p[0] + ".png").getPath());
                // Any missing piece aborts the load. ready stays false so the next call retries.
                if (b == null) throw new IOException("piece " + p[0] + " missing");
                loaded.put((String) p[0], b);
            }
            // The ground is optional; the pieces are not.
            Bitmap ground = BitmapFactory.decodeFile(new File(dir, "ground.png").getPath());
            if (ground != null) loaded.put("ground", ground);
            ready = true;
        } catch (Exception e) {
            Log.w(TAG, "hud art: " + e);
            // Also drops any pledge icons cached so far.
            loaded.clear();
        }
        return ready;
    }

    /** Decode, crop, scale and store every piece. Writes a sibling directory, then swaps it in. */
    private void build(File menu, String stamp) throws Exception {
        long t = System.nanoTime();
        File staging = new File(dir.getPath() + ".work");
        // Clears what an interrupted build left behind.
        deleteTree(staging);
        staging.mkdirs();

        Map<String, Ds3Tex.Tex> common = new HashMap<>();
        for (Ds3Tex.Tex tex : Ds3Tex.tpf(Ds3Tex.dcx(Ds3Tex.readAll(new File(menu, "01_common.tpf.dcx")))))
            common.put(tex.name, tex);

        Map<String, Ds3Tex.Image> decoded = new HashMap<>();
        // Several pieces share a source texture, so each texture is decoded once.
        for (Object[] p : PIECES) {
            String name = (String) p[1];
            Ds3Tex.Image img = decoded.get(name);
            if (img == null) {
                Ds3Tex.Tex tex = common.get(name);
                if (tex == null) throw new IOException(name + " not in 01_common");
                img = Ds3Tex.decode(tex);
                decoded.put(name, img);
            }

            Ds3Tex.Image c = Ds3Tex.crop(img, (int) p[2], (int) p[3], (int) p[4], (int) p[5], (int) p[6]);
            int f = (int) p[7];
            if (f > 1) c = Ds3Tex.resize(c, c.w * f, c.h * f);
            save(c, new File(staging, p[0] + ".png"));
        }

        // Menu background, cropped to the card's aspect ratio and scaled to 1240x1080.
        Ds3Tex.Image base = Ds3Tex.decode(common.get("MENU_Base"));
        // The crop is 740 high. Its width is round(740*1240/1080) = 850, and cropLeft =
        // (1740-850)/2+40 = 485, so x runs 485 to 1335 and y 40 to 780.
        int cropHeight = 740;
        int cropWidth = Math.round(cropHeight * 1240f / 1080f);
        int cropLeft = (1740 - cropWidth) / 2 + 40;
        Ds3Tex.Image c = Ds3Tex.crop(base, cropLeft, 40, cropLeft + cropWidth, 780, 0);
        save(Ds3Tex.resize(c, 1240, 1080), new File(staging, "ground.png"));

        // Pledge icons: a 10x4 sheet of 128px cells, each scaled to 256px.
        Ds3Tex.Image pledges = Ds3Tex.decode(common.get("MENU_PledgeIcon"));
        for (int row = 0; row < 4; row++)
            for (int col = 0; col < 10; col++) {
                Ds3Tex.Image c2 = Ds3Tex.crop(pledges, col * 128, row * 128,
                        col * 128 + 128, row * 128 + 128, 0);
                save(Ds3Tex.resize(c2, 256, 256),
                        new File(staging, "pledge_" + row + "_" + col + ".png"));
            }

        // The stamp is written last, so a staging directory only holds a stamp when every piece
        // before it was saved.
        try (FileOutputStream out = new FileOutputStream(new File(staging, "stamp.txt"))) {
            out.write(stamp.getBytes("UTF-8"));
        }
        // This also removes the icons and areas caches kept under dir. Bitmaps already held in
        // memory stay.
        deleteTree(dir);
        if (!staging.renameTo(dir)) throw new IOException("cannot move " + staging + " to " + dir);

        Log.i(TAG, String.format(Locale.US, "hud art: built in %.1f s", (System.nanoTime() - t) / 1e9));
    }

    /**
     * The knowledge icon for an id from menu/knowledge, scaled to 192x192 and cached;
     * null if the game has none.
     */
    Bitmap icon(int id) {
        if (id <= 0) return null;
        Bitmap b = icons.get(id);
        // A stored null means the id was already tried and has no picture.
        if (b != null || icons.containsKey(id)) return b;

        File cached = new File(dir, "icons/" + id + ".png");
        if (cached.isFile()) b = BitmapFactory.decodeFile(cached.getPath());

        if (b == null) {
            File dcx = null;
            File menu = menu();
            // Zero-pads to five digits, e.g. id 42 reads menu_knowledge_00042.tpf.dcx.
            String num = String.format(Locale.US, "%05d", id);
            if (menu != null)
                dcx = new File(menu, "knowledge/menu_knowledge_" + num + ".tpf.dcx");
            if (dcx != null && dcx.isFile()) try {
                Ds3Tex.Image img = Ds3Tex.decode(
                        Ds3Tex.tpf(Ds3Tex.dcx(Ds3Tex.readAll(dcx))).get(0));
                Bitmap big = Bitmap.createBitmap(img.argb, img.w, img.h, Bitmap.Config.ARGB_8888);
                b = Bitmap.createScaledBitmap(big, 192, 192, true);
                big.recycle();

                // The icons subdirectory may not exist yet, after a rebuild for example.
                cached.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(cached)) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            } catch (Exception e) {
                Log.w(TAG, "hud art: icon " + id + ": " + e);
            }
        }
        icons.put(id, b);
        return b;
    }

    /**
     * A dimmed, blurred backdrop for a map area, made from the first texture of the
     * matching menu/mapimage file and cached per map block.
     */
    Bitmap area(long areaNo) {
        if (areaNo < 0) return null;
        Bitmap b = areas.get(areaNo);
        if (b != null || areas.containsKey(areaNo)) return b;

        // Map number and block pick the mapimage index.
        int map = (int) (areaNo >> 24 & 0xff);
        long block = areaNo >> 16;
        int sub = (int) (block & 0xff);
        int index;
        switch (map) {
            case 30: index = sub == 1 ? 8 : 1; break;
            case 31: index = 2; break;
            case 32: index = 9; break;
            case 33:
            case 34: index = 3; break;
            case 35: index = 4; break;
            case 37: index = 6; break;
            case 38: index = 5; break;
            case 39: index = 7; break;
            case 40: index = 0; break;
            case 45: index = 10; break;
            case 50: index = 11; break;
            case 51: index = 12; break;
            default: index = -1; break;
        }

        // The file is named per block but the in-memory map is keyed per area number, so areas in
        // the same block share one file. Block 0x1E01 is stored as areas/1e01.png.
        File cached = new File(dir, "areas/" + Long.toHexString(block) + ".png");
        if (cached.isFile()) b = BitmapFactory.decodeFile(cached.getPath());

        File menu = menu();
        // An unmapped map (index -1), a missing menu or any decode failure leaves b null. That
        // null is then cached, so the area is never tried again.
        if (b == null && index >= 0 && menu != null) {
            File tpf = new File(menu, String.format(Locale.US, "mapimage/%02d.tpf.dcx", index));
            try {
                Ds3Tex.Image img = Ds3Tex.decode(
                        Ds3Tex.tpf(Ds3Tex.dcx(Ds3Tex.readAll(tpf))).get(0));

                // Cropped to the card's aspect ratio before scaling.
                int crop = Math.round(img.h * 1240f / 1080f);
                int left = (img.w - crop) / 2;
                Ds3Tex.Image c = Ds3Tex.crop(img, left, 0, left + crop, img.h, 0);
                Bitmap wide = Bitmap.createBitmap(c.argb, c.w, c.h, Bitmap.Config.ARGB_8888);
                // 310x270 is a quarter of the 1240x1080 card on each side, so the blur and mixing
                // touch a sixteenth of the pixels.
                Bitmap small = Bitmap.createScaledBitmap(wide, 310, 270, true);
                wide.recycle();

                // Blurred at a quarter of the final size.
                Ds3Tex.Image work = new Ds3Tex.Image(310, 270);
                small.getPixels(work.argb, 0, 310, 0, 0, 310, 270);
                small.recycle();
                blur(work, 4);

                // The ground at the same size, to mix into the backdrop.
                Bitmap floor = loaded.get("ground");
                int[] stone = null;
                if (floor != null) {
                    Bitmap fs = Bitmap.createScaledBitmap(floor, 310, 270, true);
                    stone = new int[310 * 270];
                    fs.getPixels(stone, 0, 310, 0, 0, 310, 270);
                    fs.recycle();
                }

                for (int i = 0, n = work.argb.length; i < n; i++) {
                    int p = work.argb[i];
                    float r = p >> 16 & 255, g = p >> 8 & 255, bl = p & 255;
                    float lum = 0.299f * r + 0.587f * g + 0.114f * bl;

                    // Desaturate and darken.
                    r = (lum + (r - lum) * 0.45f) * 0.36f;
                    g = (lum + (g - lum) * 0.45f) * 0.36f;
                    bl = (lum + (bl - lum) * 0.45f) * 0.36f;

                    // Mix in 35% of the ground.
                    if (stone != null) {
                        int s = stone[i];
                        r = r * 0.65f + (s >> 16 & 255) * 0.35f;
                        g = g * 0.65f + (s >> 8 & 255) * 0.35f;
                        bl = bl * 0.65f + (s & 255) * 0.35f;
                    }

                    // Channels stay in range, at most 0.65*91.8 + 0.35*255 ≈ 149, so no channel
                    // spills into the next. Alpha is forced opaque.
                    work.argb[i] = 255 << 24 | (int) r << 16 | (int) g << 8 | (int) bl;
                }

                // Scaled back up to the full card size.
                Bitmap out = Bitmap.createBitmap(work.argb, 310, 270, Bitmap.Config.ARGB_8888);
                b = Bitmap.createScaledBitmap(out, 1240, 1080, true);
                out.recycle();

                cached.getParentFile().mkdirs();
                try (FileOutputStream o = new FileOutputStream(cached)) {
                    b.compress(Bitmap.CompressFormat.PNG, 100, o);
                }
            } catch (Exception e) {
                Log.w(TAG, "hud art: area " + Long.toHexString(areaNo) + ": " + e);
            }
        }
        areas.put(areaNo, b);
        return b;
    }

    /** Approximates a Gaussian blur with three box passes per axis. */
    private static void blur(Ds3Tex.Image img, int radius) {
        // Radius 4 gives box radius 2, a 5-pixel window. Radius 0 or 1 still blurs with radius 1.
        int r = Math.max(1, radius / 2);
        int[] t = new int[img.argb.length];
        for (int pass = 0; pass < 3; pass++) {
            box(img.argb, t, img.w, img.h, r, true);
            // Each pass reads img and writes t, then reads t and writes back, so the result ends
            // in img.argb.
            box(t, img.argb, img.w, img.h, r, false);
        }
    }

    private static void box(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        int n = horizontal ? w : h, lines = horizontal ? h : w;
        for (int y = 0; y < lines; y++) {
            long rs = 0, gs = 0, bs = 0;
            for (int k = -r; k <= r; k++) {
                // The window around position 0 is primed with edge clamping, so pixels past either
                // end repeat the edge pixel.
                int p = src[idx(y, Math.max(0, Math.min(n - 1, k)), w, horizontal)];
                rs += p >> 16 & 255;
                gs += p >> 8 & 255;
                bs += p & 255;
            }
            int div = 2 * r + 1;
            for (int x = 0; x < n; x++) {
                int o = idx(y, x, w, horizontal);
                dst[o] = 255 << 24 | (int) (rs / div) << 16 | (int) (gs / div) << 8 | (int) (bs / div);
                // Slides the window one step: drops position x-r and adds x+r+1, both clamped to
                // the line.
                int gone = src[idx(y, Math.max(0, x - r), w, horizontal)];
                int come = src[idx(y, Math.min(n - 1, x + r + 1), w, horizontal)];
                rs += (come >> 16 & 255) - (gone >> 16 & 255);
                gs += (come >> 8 & 255) - (gone >> 8 & 255);
                bs += (come & 255) - (gone & 255);
            }
        }
    }

    private static int idx(int line, int pos, int w, boolean horizontal) {
        // For vertical passes the line is a column and pos is the row.
        return horizontal ? line * w + pos : pos * w + line;
    }

    private static void save(Ds3Tex.Image img, File to) throws IOException {
        Bitmap b = Bitmap.createBitmap(img.argb, img.w, img.h, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(to)) {
            // compress returning false becomes an IOException. The bitmap is recycled either way.
            if (!b.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("PNG " + to);
        } finally {
            b.recycle();
        }
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        // listFiles gives null for a plain file or missing path, so recursion stops there.
        // Children go first so directories are empty when deleted.
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
