package com.daldenor.ds3;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class SettingsDialog {
    private static final String[] ASPECT_VALUES = {"auto", "4:3", "16:10", "16:9", "21:9", "32:9"};
    /**
     * These match ASPECT_VALUES by index. The 0.0 for "auto" is never returned.
     */
    private static final double[] ASPECT_RATIOS = {0.0, 4.0 / 3.0, 1.6, 16.0 / 9.0, 7.0 / 3.0, 32.0 / 9.0};

    private final File file;

    /** {long side, short side} of the whole display in pixels. */
    static int[] displaySize(Activity activity) {
        WindowManager wm = activity.getWindowManager();
        int w;
        int h;
        if (Build.VERSION.SDK_INT >= 30) {
            // The largest possible window bounds are used, not the current window, so split screen
            // does not shrink the result.
            Rect bounds = wm.getMaximumWindowMetrics().getBounds();
            w = bounds.width();
            h = bounds.height();
        } else {
            Point p = new Point();
            wm.getDefaultDisplay().getRealSize(p);
            w = p.x;
            h = p.y;
        }
        // The result does not depend on orientation: 1080x2400 and 2400x1080 both give {2400,
        // 1080}.
        return new int[]{Math.max(w, h), Math.min(w, h)};
    }

    /**
     * The ratio for an aspect setting. "auto" (or no value) follows the display;
     * an unknown value falls back to 16:9.
     */
    static double aspectOf(String value, int[] display) {
        if (value == null || value.isEmpty()) value = "auto";
        for (int i = 0; i < ASPECT_VALUES.length; i++) {
            if (ASPECT_VALUES[i].equals(value))
                return i == 0 ? (double) display[0] / display[1] : ASPECT_RATIOS[i];
        }
        return 16.0 / 9.0;
    }

    SettingsDialog(Activity activity, File file, Runnable afterSave) {
        this.file = file;
    }

    private final Map<String, String> values = new LinkedHashMap<>();
    private final List<String> lines = new ArrayList<>();

    /** False when the settings file exists but could not be read. */
    private boolean load() {
        values.clear();
        lines.clear();
        if (!file.isFile()) return true;
        try {
            for (String raw : SafeWrite.readLines(file)) {
                lines.add(raw);
                int eq = raw.indexOf('=');
                // Same key rule as in the defaults code. For a duplicate key the last value wins
                // here.
                if (eq > 0 && !raw.startsWith("#"))
                    values.put(raw.substring(0, eq).trim(), raw.substring(eq + 1).trim());
            }
        } catch (Exception e) {
            Log.e("Bloodborne", "settings: " + e);
            return false;
        }
        return true;
    }

    private boolean save(Map<String, String> changes) {
        List<String> out = new ArrayList<>();
        Map<String, String> pending = new LinkedHashMap<>(changes);
        // Only the first occurrence of a changed key is rewritten; later
        // duplicates of that key are dropped.
        Set<String> written = new HashSet<>();
        for (String raw : lines) {
            int eq = raw.indexOf('=');
            String key = (eq > 0 && !raw.startsWith("#")) ? raw.substring(0, eq).trim() : null;
            // Lines for a changed key after its first occurrence are dropped, not kept.
            if (key != null && changes.containsKey(key)) {
                if (written.add(key)) {
                    out.add(key + "=" + changes.get(key));
                    pending.remove(key);
                }
            } else {
                out.add(raw);
            }
        }
        // Changed keys with no existing line are appended in the caller's order.
        for (Map.Entry<String, String> e : pending.entrySet())
            out.add(e.getKey() + "=" + e.getValue());
        try {
            SafeWrite.writeLines(file, out);
            return true;
        } catch (Exception e) {
            Log.e("Bloodborne", "settings: " + e);
            return false;
        }
    }

    /**
     * Saves a single key. Returns whether the settings file was written.
     */
    boolean set(String key, String value) {
        Map<String, String> one = new LinkedHashMap<>();
        one.put(key, value);
        return setAll(one);
    }

    /**
     * Saves many keys at once. The replacement bbport.ini is written whole once,
     * so a page with several settings never publishes a file missing some of them.
     */
    boolean setAll(Map<String, String> changes) {
        // Start from the template when no settings file exists yet.
        File template = new File(file.getParentFile(), "bbport.default.ini");
        // Repair runs first, so a recoverable settings file is not replaced by the template.
        SafeWrite.repair(file);
        if (!file.isFile() && template.isFile())
            try {
                // A failed template copy is only logged. The save then writes a new file holding
                // just the changed keys.
                SafeWrite.write(file, Files.readAllBytes(template.toPath()));
            } catch (Exception e) {
                Log.e("Bloodborne", "settings: " + e);
            }
        // A file that cannot be read is not rewritten, which would lose the settings not changed.
        return load() && save(changes);
    }

    /**
     * The current values of the settings file, re-read now. An empty map means
     * the file is missing or holds no settings.
     */
    Map<String, String> read() {
        load();
        // A copy is returned, so callers can not alter the loaded state.
        return new LinkedHashMap<>(values);
    }

}
