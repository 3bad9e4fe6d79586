package com.daldenor.ds3;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Applies the current default settings over the user's own. The gamepad
 * mapping, GPU driver, menu position, menu language, mods switch and game
 * language are never touched.
 */
final class SettingsDefaults {

    private static final String MARKER = "settings_defaults";
    private static final String FAULT_MARKER = "debug_fault_defaults";
    /** Marker for the one-time switch to the GSR 2 upscaler. */
    private static final String GSR2_MARKER = "upscaler_gsr2_default";
    /** Revision of the default set written to the marker. */
    static final int REVISION = 1;

    /** Marker for the one-time skip_network_choice reset. */
    private static final String SKIP_MARKER = "skip_network_choice_off";

    /** Settings that applying the defaults never overwrites. */
    private static final String[] KEPT = {"gpu_driver", "menu_pos", "menu_language", "mods_enabled", "language"};

    private SettingsDefaults() {}

    private static boolean kept(String key) {
        // Every key starting with "pad." counts as part of the gamepad mapping and is kept.
        if (key.startsWith("pad.")) return true;
        for (String s : KEPT) if (s.equals(key)) return true;
        return false;
    }

    private static String keyOf(String line) {
        int eq = line.indexOf('=');
        // Comment lines, lines without '=' and lines starting with '=' have no key. The key is
        // trimmed, so " a = b" gives "a".
        return (eq <= 0 || line.startsWith("#")) ? null : line.substring(0, eq).trim();
    }

    private static List<String> lines(File f) throws IOException {
        return SafeWrite.readLines(f);
    }

    private static Map<String, String> values(List<String> lines) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String l : lines) {
            String k = keyOf(l);
            // The value is whatever follows the first '='. For a repeated key the last value wins,
            // but the key keeps its first position.
            if (k != null) out.put(k, l.substring(l.indexOf('=') + 1).trim());
        }
        return out;
    }

    private static void write(File f, List<String> lines) throws IOException {
        SafeWrite.writeLines(f, lines);
    }

    private static int revision(File marker) {
        try {
            List<String> l = lines(marker);
            // The first line holds an integer. A missing, empty or unparsable marker reads as 0,
            // so its step runs again.
            return l.isEmpty() ? 0 : Integer.parseInt(l.get(0).trim());
        } catch (Exception ignore) {
            return 0;
        }
    }

    /**
     * Removes every debug_fault_* switch from bbport.ini once. Afterwards it is
     * marked done, so a player who sets a switch again keeps it.
     */
    static void resetFaultSwitches(File filesDir) throws IOException {
        File marker = new File(filesDir, FAULT_MARKER);
        File iniFile = new File(filesDir, "bbport.ini");
        // The marker is written even when bbport.ini does not exist. A fresh install therefore
        // never runs this later.
        if (revision(marker) >= 1) return; // already done once
        if (iniFile.isFile()) {
            List<String> kept = new ArrayList<>();
            int turnedOff = 0;
            for (String ln : lines(iniFile)) {
                String k = keyOf(ln);
                if (k != null && k.startsWith("debug_fault_")) {
                    turnedOff++;
                    continue; // drop the switch
                }
                kept.add(ln);
            }
            if (turnedOff > 0) {
                write(iniFile, kept);
                Log.i("Bloodborne", "write-fault fixes back on by default (" + turnedOff
                        + " debug_fault_* settings removed)");
            }
        }
        List<String> stamp = new ArrayList<>();
        stamp.add("1");
        write(marker, stamp);
    }

    /**
     * Switches an existing install to the gsr2 upscaler and turns frame
     * generation off, once. The marker keeps a later choice by the player.
     */
    static void switchToGsr2(File filesDir) throws IOException {
        File marker = new File(filesDir, GSR2_MARKER);
        File iniFile = new File(filesDir, "bbport.ini");
        if (revision(marker) >= 1) return;
        if (iniFile.isFile()) {
            List<String> kept = new ArrayList<>();
            boolean had = false;
            for (String ln : lines(iniFile)) {
                String k = keyOf(ln);
                if ("upscaler".equals(k)) {
                    // Only one upscaler line survives, at the position of the first one; any
                    // duplicates are dropped.
                    if (!had) kept.add("upscaler=gsr2");
                    had = true;
                    continue;
                }
                if ("frame_generation".equals(k)) {
                    // Every frame_generation line becomes 0. If there is no such line, none is
                    // added.
                    kept.add("frame_generation=0");
                    continue;
                }
                kept.add(ln);
            }
            // If no upscaler line existed, one is appended at the end.
            if (!had) kept.add("upscaler=gsr2");
            // Unlike the other migrations, this rewrites the file even when nothing changed.
            write(iniFile, kept);
            Log.i("Bloodborne", "upscaler set to Snapdragon GSR 2 (0.11.0 default)");
        }
        List<String> stamp = new ArrayList<>();
        stamp.add("1");
        write(marker, stamp);
    }

    /**
     * Sets skip_network_choice=0 once for an existing install. Runs once, a later
     * change by the player is kept.
     */
    static void switchOffSkipNetworkChoice(File filesDir) throws IOException {
        File marker = new File(filesDir, SKIP_MARKER);
        File iniFile = new File(filesDir, "bbport.ini");
        if (revision(marker) >= 1) return; // already done once
        if (iniFile.isFile()) {
            List<String> kept = new ArrayList<>();
            boolean changed = false;
            for (String ln : lines(iniFile)) {
                if ("skip_network_choice".equals(keyOf(ln))) {
                    // The trimmed line is compared, so "skip_network_choice = 0" also counts as a
                    // change and is normalised.
                    if (!"skip_network_choice=0".equals(ln.trim())) changed = true;
                    kept.add("skip_network_choice=0");
                    continue;
                }
                kept.add(ln);
            }
            if (changed) {
                write(iniFile, kept);
                Log.i("Bloodborne", "online/offline screen shown by default (skip_network_choice set to 0, 1.2.0)");
            }
        }
        List<String> stamp = new ArrayList<>();
        stamp.add("1");
        write(marker, stamp);
    }

    /**
     * Runs the one-time migrations, then applies bbport.default.ini over
     * bbport.ini once per revision, keeping the settings in KEPT.
     */
    static void apply(File filesDir) throws IOException {
        // Let SafeWrite repair each state file before anything below reads it.
        String[] state = {
            "bbport.ini", MARKER, FAULT_MARKER,
            GSR2_MARKER, SKIP_MARKER,
        };
        for (String s : state) {
            SafeWrite.repair(new File(filesDir, s));
        }
        // Each migration keeps its own marker. When the defaults pass below runs, it overwrites
        // any key these set that bbport.default.ini also lists.
        resetFaultSwitches(filesDir);
        switchToGsr2(filesDir);
        switchOffSkipNetworkChoice(filesDir);
        File marker = new File(filesDir, MARKER);
        File iniFile = new File(filesDir, "bbport.ini");
        File dist = new File(filesDir, "bbport.default.ini");
        // Raising REVISION makes the defaults apply once more on every install whose marker is
        // lower.
        if (revision(marker) >= REVISION || !dist.isFile()) return;

        List<String> defaults = lines(dist);
        Map<String, String> defs = values(defaults);
        // An empty default file leaves both bbport.ini and the marker untouched, so the pass is
        // tried again on the next start.
        if (defs.isEmpty()) return;

        boolean firstInstall = !iniFile.isFile();
        int changed = 0;
        List<String> result;
        if (firstInstall) {
            // On a first install the default file is copied line for line, comments included.
            result = defaults;
        } else {
            List<String> current = lines(iniFile);
            Map<String, String> currentValues = values(current);
            result = new ArrayList<>();
            Set<String> seen = new HashSet<>();
            for (String ln : current) {
                String k = keyOf(ln);
                // Every occurrence of a listed, non-kept key is rewritten to the default value.
                // Kept keys keep the user's line as it is.
                if (k != null && defs.containsKey(k)) {
                    seen.add(k);
                    if (!kept(k)) {
                        result.add(k + "=" + defs.get(k));
                        // The comparison uses the last value of the key in the user's file.
                        if (!defs.get(k).equals(currentValues.get(k))) changed++;
                        continue;
                    }
                }
                result.add(ln);
            }
            // Default keys missing from the user's file are appended in the default file's order.
            // This includes kept keys, which then take the default value.
            for (Map.Entry<String, String> e : defs.entrySet())
                if (!seen.contains(e.getKey())) {
                    result.add(e.getKey() + "=" + e.getValue());
                    changed++;
                }
        }
        write(iniFile, result);

        // Keep cheats.state in step with the cheat settings just written.
        Map<String, String> cur = values(result);
        List<String> cheatsState = new ArrayList<>();
        // Two characters, health then items, each "1" only for an exact "1" value. For example,
        // cheat_health=1 and cheat_items=0 give "10".
        cheatsState.add(("1".equals(cur.get("cheat_health")) ? "1" : "0")
                + ("1".equals(cur.get("cheat_items")) ? "1" : "0"));
        write(new File(filesDir, "cheats.state"), cheatsState);

        // The marker is written last, so a failure earlier leaves it unset and the whole pass runs
        // again.
        List<String> stamp = new ArrayList<>();
        stamp.add(String.valueOf(REVISION));
        write(marker, stamp);
        Log.i("Bloodborne", "default settings applied ("
                + (firstInstall ? "first install"
                        : "update from before 0.8.0, " + changed
                                + " settings changed, controller mapping and GPU driver kept")
                + ")");
    }
}
