/*
 * Parses the flat key/value map read from bbport.ini into a CtrlSettings object, falling back to
 * "auto" or a default on missing or unknown values, and turns it back into ini entries,
 * environment-variable lists and shell script text. writeLaunchFiles is the boot path: it reads
 * ctrl-defaults.state through defaults, builds settings with from, rewrites the live state file,
 * then writes a script that exports launchVars and echoes a summary. The live file is shared state
 * guarded by LIVE_LOCK: writeLive replaces its detail lines, while setHudHide rewrites only the
 * HUD line. GPU detection in device() is cached after its first result, and an automatic preset
 * found in the defaults file takes precedence over it. Values stored as "auto" are resolved
 * through presetInEffect and Preset.builtin.
 */
package com.daldenor.ds3;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The values behind the CTRL menu, and their translation into the launcher's variables.
 *
 * <p>The menu writes {@code ctrl-settings.sh} for the next boot and {@code ctrl-live.state} for
 * the detail values and the HUD switch.
 */
final class CtrlSettings {
    /**
     * bbport.ini key read by from into fillScreen.
     */
    static final String FILL_SCREEN_KEY = "ds3_fill_screen";
    static final String HUD_HIDE_KEY = "ctrl_hud_hide";
    static final String UI_SOFTWARE_KEY = "ctrl_ui_software";
    /**
     * Sentinel lodGen value meaning "follow the preset". ini writes it as "auto", which
     * Integer.parseInt rejects, so from reads it back as this sentinel.
     */
    static final int LOD_GEN_AUTO = -1;
    /**
     * Index of "DOF" in Q_ENV; detailVars exports this column even when it sits at its PS4 level.
     */
    static final int Q_DOF = 3;
    /**
     * Used by from when "sharpness" is missing or not a float.
     */
    static final float SHARPNESS_DEFAULT = 0.3F;
    static final String PRESET_HELP = "Low: 640\u00d7360 + GSR 2, 30 FPS. Medium/High: full"
        + " resolution, unlocked. Rows set to Auto follow it.";

    /**
     * Cached result of device(); null until the first detection finishes.
     */
    private static volatile Device device;
    /**
     * Automatic preset last read from ctrl-defaults.state by defaults(); when set, presetAuto()
     * uses it instead of the detected one.
     */
    private static volatile String statePresetAuto;
    /**
     * Guards liveDetails and liveHudHide, which together make up the live file's contents.
     */
    private static final Object LIVE_LOCK = new Object();
    /**
     * Detail lines of the live file, each ending in a newline; null until writeLive runs or
     * setHudHide loads them from disk.
     */
    private static String liveDetails;
    private static boolean liveHudHide;

    // Values and labels travel as two arrays: the labels are shown, the values are stored.
    static final String[] FPS_VALUES = {"30", "40", "60", "0"};
    /**
     * Stored "0" means no cap; summary prints it as "no".
     */
    static final String[] FPS_NAMES = {"30", "40", "60", "Uncapped"};
    static final String[] LSFG_VALUES = {"0", "2", "3", "4"};
    static final String[] LSFG_NAMES = {"Off", "2\u00d7", "3\u00d7", "4\u00d7"};
    /**
     * "native" is shown as 1920×1080. from also keeps "auto", which is not in this array.
     */
    static final String[] SCENE_VALUES = {"640x360", "960x540", "1280x720", "native"};
    static final String[] SCENE_NAMES = {"640\u00d7360", "960\u00d7540", "1280\u00d7720", "1920\u00d71080"};
    /**
     * from also keeps "auto", which defers to the preset through upscalerInEffect.
     */
    static final String[] UPSCALER_VALUES = {"off", "sharpen", "spatial", "temporal"};
    static final String[] UPSCALER_NAMES = {"Off", "Sharpen", "FSR 1", "GSR 2"};
    /** "auto" defers to the active performance preset's unlock. */
    static final String[] UNLOCK_VALUES = {"auto", "1", "0"};
    static final String[] UNLOCK_NAMES = {"Auto", "On", "Off"};
    /**
     * Index 0 is "auto"; presetName maps that and any unknown value to "Safe".
     */
    static final String[] PRESET_VALUES = {"auto", "low", "medium", "high"};
    static final String[] PRESET_NAMES = {"Auto", "Low", "Medium", "High"};
    /**
     * Indexed by lodGen 1 to 3 when from picks a default pixel size.
     */
    static final float[] LOD_GEN_PX = {0f, 0.5f, 1f, 2f}; // Off matches [0], never consulted
    static final String[] LOD_GEN_MENU_NAMES = {"Auto", "Off", "Light", "Balanced", "Strong"};
    /**
     * "auto" leaves DS3_LOD_GEN_MB out of the exported variables.
     */
    static final String[] LOD_GEN_MB_VALUES = {"auto", "16", "32", "64", "128", "256"};
    /**
     * There is no "auto" entry; from stores "auto" when the saved value is missing or unknown.
     */
    static final String[] GSR2_RES_VALUES = {"full", "fast", "fastest"};
    /**
     * defaults() accepts only indexes above 0, so an "auto" in the defaults file is ignored.
     */
    static final String[] MEMORY_VALUES = {"auto", "low", "standard", "high"};
    static final String[] MEMORY_NAMES = {"Auto", "Low", "Standard", "High"};
    static final String[] FOLIAGE_VALUES = {"auto", "full", "reduced", "off"};
    static final String[] FOLIAGE_NAMES = {"Auto", "Full", "Reduced", "Off"};
    /**
     * Indexed by lod, 0 to 3; summary uses it lowercased.
     */
    static final String[] LOD_NAMES = {"High", "Medium", "Low", "Lowest"};
    /** The CTRL Level of detail menu: Medium (1) is left out. */
    static final int[] LOD_MENU_VALUES = {0, 2, 3};
    static final String[] LOD_MENU_NAMES = {"High", "Low", "Lowest"};
    static final String[] AA_VALUES = {"game", "fxaa", "off"};
    static final String[] AA_NAMES = {"Game", "FXAA", "Off"};

    /** The quality columns, exported as DS3_Q_&lt;name&gt;. */
    static final String[] Q_ENV = {"TEXFILTER", "AA", "SSAO", "DOF", "MOTIONBLUR", "SHADOW",
            "LIGHTING", "EFFECT", "DECAL", "REFLECTION", "WATER", "SHADER"};
    /** The PS4 level of each column; columns at this level are not exported (except DOF). */
    static final int[] Q_PS4 = {2, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
    /**
     * Same as Q_PS4 except depth of field, which starts at 0 (off).
     */
    static final int[] Q_DEFAULT = {2, 3, 3, 0, 3, 3, 3, 3, 3, 3, 3, 3};
    /**
     * Each item's first argument indexes Q_ENV and quality: 3 is DOF, 5 SHADOW, 2 SSAO, 7 EFFECT,
     * 6 LIGHTING, 9 REFLECTION, 10 WATER and 11 SHADER. Each row's levels and names are parallel
     * arrays of equal length.
     */
    static final QualityItem[] Q_MENU = {
            new QualityItem(3, "Depth of field", new int[]{0, 1, 2, 3},
                    new String[]{"Off (default)", "Low", "Middle", "High (PS4)"}),
            new QualityItem(5, "Shadows", new int[]{1, 2, 3}, new String[]{"Low", "Middle", "High (PS4)"}),
            new QualityItem(2, "Ambient occlusion", new int[]{0, 1, 2, 3},
                    new String[]{"Off", "Low", "Middle", "High (PS4)"}),
            new QualityItem(7, "Effects", new int[]{1, 2, 3}, new String[]{"Low", "Middle", "High (PS4)"}),
            new QualityItem(6, "Lighting", new int[]{1, 2, 3}, new String[]{"Low", "Middle", "High (PS4)"}),
            new QualityItem(9, "Reflections", new int[]{0, 1, 3}, new String[]{"Off", "Low", "High (PS4)"}),
            new QualityItem(10, "Water", new int[]{1, 3}, new String[]{"Simple", "High (PS4)"}),
            new QualityItem(11, "Shader quality", new int[]{1, 2, 3}, new String[]{"Low", "Middle", "High (PS4)"})};

    /**
     * A stored FPS_VALUES string; from falls back to "30" but does not check it against the array.
     */
    String fps;
    String scene;
    String unlock;
    boolean overlay;
    /**
     * 0 to 3 as an index into LOD_NAMES; after from it is never 1.
     */
    int lod;
    /**
     * Set by from when a saved Medium level was turned into High; writeLaunchFiles then echoes a
     * notice.
     */
    boolean lodRemoved;
    boolean objectBlur;
    boolean motionBlur;
    String perfPreset = "auto";
    String upscaler;
    float sharpness;
    /**
     * Cloned so instances never share the static default array.
     */
    int[] quality = Q_DEFAULT.clone();
    /**
     * LOD_GEN_AUTO, or 0 to 3.
     */
    int lodGen;
    float lodGenPx = 1.0F;
    boolean lodGenChars;
    String lodGenMb = "auto";
    String clusterCull = "auto";
    String dynmask = "auto";
    String gsr2Res = "auto";
    String cpuTuning = "auto";
    String capLean = "auto";
    String foliage = "auto";
    boolean fillScreen;
    String memoryProfile = "auto";
    String aaMode = "game";
    String lsfg = "0";
    float lsfgFlow = 0.75F;
    boolean lsfgPerf = true;
    boolean lsfgFp16 = true;

    /**
     * Instances come only from from() and copy().
     */
    private CtrlSettings() {}

    /**
     * A preset read from ctrl-defaults.state wins. Otherwise the GPU is detected, which happens
     * only when no state value has been read.
     */
    static String presetAuto() {
        String fromState = statePresetAuto;
        return fromState == null ? device().presetAuto : fromState;
    }

    static String presetName(String preset) {
        int index = indexOfValue(PRESET_VALUES, preset);
        // The check is index > 0 rather than >= 0, so "auto" also yields "Safe".
        return index > 0 ? PRESET_NAMES[index] : "Safe";
    }

    /**
     * Maps a lod level to its row in the CTRL menu, e.g. lod 2 gives row 1. A level missing from
     * the menu, such as 1, gives row 0 (High).
     */
    static int lodMenuIndex(int lod) {
        for (int mi = 0; mi < LOD_MENU_VALUES.length; mi++) if (LOD_MENU_VALUES[mi] == lod) return mi;
        return 0;
    }

    /**
     * Builds settings from bbport entries already split into key and value. Each field is checked
     * on its own, and a missing, blank or invalid entry leaves that field at its fallback rather
     * than failing.
     */
    static CtrlSettings from(Map<String, String> bbport) {
        CtrlSettings settings = new CtrlSettings();
        settings.fps = value(bbport, "fps_limit");
        if (settings.fps == null) settings.fps = "30";
        String renderScene = value(bbport, "ds3_scene_res");
        String upscaler = value(bbport, "ds3_upscaler");
        // Known sizes are kept and a missing or "auto" value becomes "auto"; anything else,
        // "native" or an unknown string alike, becomes "native".
        settings.scene = "1280x720".equals(renderScene)? "1280x720"
                : "960x540".equals(renderScene)? "960x540" : "640x360".equals(renderScene)? "640x360"
                : renderScene == null || "auto".equals(renderScene)? "auto" : "native";
        String preset = value(bbport, "ctrl_perf_preset");
        settings.perfPreset = preset == null || indexOfValue(PRESET_VALUES, preset) < 0? "auto" : preset;
        String unlock = value(bbport, "ctrl_fps_unlock");
        // Only an explicit "1" or "0" is kept, so a missing value becomes "auto".
        settings.unlock = "1".equals(unlock) || "0".equals(unlock)? unlock : "auto";
        settings.overlay = "1".equals(value(bbport, "show_fps"));
        int parsedLod = 0;
        // value() returns null for a missing key, and String.valueOf turns it into "null", which
        // parseInt rejects; the catch then keeps 0.
        try { parsedLod = Integer.parseInt(String.valueOf(value(bbport, "ctrl_lod"))); }
        catch (NumberFormatException ignored) {}
        // Clamps into 0..3, e.g. 7 gives 3 and -2 gives 0.
        settings.lod = Math.max(0, Math.min(3, parsedLod));
        if (settings.lod == 1) { settings.lod = 0; settings.lodRemoved = true; } // Medium is no longer offered
        // Object blur stays on unless explicitly "0"; motion blur is on only for "1".
        settings.objectBlur = !"0".equals(value(bbport, "ctrl_object_blur"));
        settings.motionBlur = "1".equals(value(bbport, "ctrl_motion_blur"));
        // Known modes and "auto" are kept, a missing key becomes "auto", and any other text
        // becomes "off".
        settings.upscaler = "spatial".equals(upscaler) || "temporal".equals(upscaler)
                || "sharpen".equals(upscaler) || upscaler == null || "auto".equals(upscaler)
                ? (upscaler == null? "auto" : upscaler) : "off";
        settings.sharpness = SHARPNESS_DEFAULT;
        try {
            // Clamped to 0..2, so a saved 3.5 is read as 2.00; unparsable text keeps the default.
            settings.sharpness = Math.max(0f, Math.min(2f, Float.parseFloat(String.valueOf(value(bbport, "sharpness")))));
        } catch (NumberFormatException ignored) {}
        int parsedLodGen = LOD_GEN_AUTO;
        try { parsedLodGen = Integer.parseInt(String.valueOf(value(bbport, "ctrl_lod_gen"))); }
        catch (NumberFormatException ignored) {}
        // The text "auto" fails to parse and so maps to LOD_GEN_AUTO, as does any value outside
        // 0..3.
        settings.lodGen = parsedLodGen >= 0 && parsedLodGen <= 3 ? parsedLodGen : LOD_GEN_AUTO;
        // The pixel size starts from the table for lodGen 1..3 (e.g. 2 gives 1.0), otherwise 1.0.
        // A valid saved ctrl_lod_gen_px then replaces it, clamped to 0.25..4.
        settings.lodGenPx = settings.lodGen > 0 ? LOD_GEN_PX[settings.lodGen] : 1f;
        try {
            settings.lodGenPx = Math.max(0.25f, Math.min(4f,
                    Float.parseFloat(String.valueOf(value(bbport, "ctrl_lod_gen_px")))));
        } catch (NumberFormatException ignored) {}
        settings.lodGenChars = "1".equals(value(bbport, "ctrl_lod_gen_chars"));
        String lodGenMb = value(bbport, "ctrl_lod_gen_mb");
        settings.lodGenMb = lodGenMb != null && indexOfValue(LOD_GEN_MB_VALUES, lodGenMb) >= 0
                ? lodGenMb : "auto";
        // These four become "1", "0" or "auto" through onOff.
        settings.clusterCull = onOff(value(bbport, "ctrl_cluster_cull"));
        settings.dynmask = onOff(value(bbport, "ctrl_temporal_dynmask"));
        String gsr2Res = value(bbport, "ctrl_gsr2_res");
        settings.gsr2Res = gsr2Res == null || indexOfValue(GSR2_RES_VALUES, gsr2Res) < 0
                ? "auto" : gsr2Res;
        settings.cpuTuning = onOff(value(bbport, "ctrl_cpu_tuning"));
        settings.capLean = onOff(value(bbport, "ctrl_cap_lean"));
        String foliage = value(bbport, "ctrl_foliage");
        settings.foliage = foliage == null || indexOfValue(FOLIAGE_VALUES, foliage) < 0
                ? "auto" : foliage;
        settings.fillScreen = "1".equals(value(bbport, FILL_SCREEN_KEY));
        String memoryProfile = value(bbport, "ctrl_memory_profile");
        settings.memoryProfile = memoryProfile == null || indexOfValue(MEMORY_VALUES, memoryProfile) < 0
                ? "auto" : memoryProfile;
        // Each quality column accepts a saved level from 0 to 4; anything else keeps the Q_DEFAULT
        // value for that column.
        int qi = 0;
        for (; qi < Q_ENV.length; qi++) {
            try {
                int level = Integer.parseInt(String.valueOf(value(bbport, qKey(qi))));
                if (level >= 0 && level <= 4) settings.quality[qi] = level;
            } catch (NumberFormatException ignored) {
            }
        }
        // Without a saved AA mode, quality[1] == 0 means off and any other level means game AA.
        String aaMode = value(bbport, "ctrl_aa_mode");
        aaMode = aaMode != null && indexOfValue(AA_VALUES, aaMode) >= 0 ? aaMode : settings.quality[1] == 0 ? "off" : "game";
        // Runs after the quality loop so the AA mode can override the loaded AA level.
        settings.setAaMode(aaMode);
        String lsfg = value(bbport, "lsfg_multiplier");
        // Anything other than the four LSFG_VALUES resets the multiplier to "0".
        settings.lsfg = lsfg == null || indexOfValue(LSFG_VALUES, lsfg) < 0? "0" : lsfg;
        try {
            // Flow scale is clamped to 0.25..1; a missing value keeps the field default 0.75.
            settings.lsfgFlow = Math.max(0.25f, Math.min(1f,
                    Float.parseFloat(String.valueOf(value(bbport, "lsfg_flow_scale")))));
        } catch (NumberFormatException ignored) {}
        // Both LSFG switches are on unless explicitly "0".
        settings.lsfgPerf = !"0".equals(value(bbport, "lsfg_performance"));
        settings.lsfgFp16 = !"0".equals(value(bbport, "lsfg_fp16"));
        return settings;
    }

    /**
     * Keeps quality[1] (the AA column) in step with the mode. "off" forces it to 0. Any other mode
     * lifts a 0 to the PS4 level 3 and leaves other levels alone, e.g. "fxaa" with quality[1] = 0
     * sets it to 3.
     */
    void setAaMode(String aaMode) {
        this.aaMode = aaMode;
        if ("off".equals(aaMode)) { quality[1] = 0; return; }
        if (quality[1] == 0) quality[1] = Q_PS4[1];
    }

    /**
     * Uses values[vi].equals(target), so a null target returns -1 without throwing.
     */
    private static int indexOfValue(String[] values, String target) {
        for (int vi = 0; vi < values.length; vi++) if (values[vi].equals(target)) return vi;
        return -1;
    }

    /**
     * Normalizes a tri-state value: only "1" and "0" survive, and anything else, null included,
     * becomes "auto".
     */
    private static String onOff(String value) {
        return "1".equals(value) || "0".equals(value) ? value : "auto";
    }

    /**
     * Resolves a tri-state value: "auto" yields the caller's default, and any other value is on
     * only when it is "1".
     */
    static boolean on(String value, boolean auto) {
        return "auto".equals(value) ? auto : "1".equals(value);
    }

    /**
     * E.g. index 3 gives "ctrl_q_dof". Locale.ROOT keeps the lowercasing independent of the device
     * language.
     */
    static String qKey(int index) {
        return "ctrl_q_" + Q_ENV[index].toLowerCase(Locale.ROOT);
    }

    /** The trimmed value, or null when it is missing or blank. */
    private static String value(Map<String, String> bbport, String key) {
        String raw = bbport.get(key);
        return raw != null && !raw.trim().isEmpty() ? raw.trim() : null;
    }

    /**
     * quality is cloned so edits to the copy leave this object's array alone. lodRemoved is not
     * carried over and is false on the copy.
     */
    CtrlSettings copy() {
        CtrlSettings copy = new CtrlSettings();
        copy.fps = fps;
        copy.scene = scene;
        copy.unlock = unlock;
        copy.overlay = overlay;
        copy.lod = lod;
        copy.objectBlur = objectBlur;
        copy.perfPreset = perfPreset;
        copy.motionBlur = motionBlur;
        copy.upscaler = upscaler;
        copy.sharpness = sharpness;
        copy.quality = quality.clone();
        copy.lodGen = lodGen;
        copy.lodGenPx = lodGenPx;
        copy.lodGenChars = lodGenChars;
        copy.lodGenMb = lodGenMb;
        copy.clusterCull = clusterCull;
        copy.dynmask = dynmask;
        copy.gsr2Res = gsr2Res;
        copy.cpuTuning = cpuTuning;
        copy.capLean = capLean;
        copy.foliage = foliage;
        copy.fillScreen = fillScreen;
        copy.memoryProfile = memoryProfile;
        copy.aaMode = aaMode;
        copy.lsfg = lsfg;
        copy.lsfgFlow = lsfgFlow;
        copy.lsfgPerf = lsfgPerf;
        copy.lsfgFp16 = lsfgFp16;
        return copy;
    }

    /** The bbport.ini entries for these settings. */
    Map<String, String> ini() {
        Map<String, String> map = new LinkedHashMap<>();
        map.put("fps_limit", fps);
        map.put("ds3_scene_res", scene);
        map.put("show_fps", overlay ? "1" : "0");
        map.put("ctrl_fps_unlock", unlock);
        map.put("ctrl_perf_preset", perfPreset);
        map.put("ctrl_lod", String.valueOf(lod));
        map.put("ctrl_object_blur", objectBlur ? "1" : "0");
        map.put("ctrl_motion_blur", motionBlur ? "1" : "0");
        map.put("ds3_upscaler", upscaler);
        map.put("sharpness", sharpnessText());
        for (int qi = 0; qi < Q_ENV.length; qi++) {
            map.put(qKey(qi), String.valueOf(quality[qi]));
        }
        // Written as "auto" so that from maps it back to LOD_GEN_AUTO.
        map.put("ctrl_lod_gen", lodGen == LOD_GEN_AUTO ? "auto" : String.valueOf(lodGen));
        map.put("ctrl_lod_gen_px", lodGenPxText());
        map.put("ctrl_lod_gen_chars", lodGenChars ? "1" : "0");
        map.put("ctrl_lod_gen_mb", lodGenMb);
        map.put("ctrl_cluster_cull", clusterCull);
        map.put("ctrl_temporal_dynmask", dynmask);
        map.put("ctrl_gsr2_res", gsr2Res);
        map.put("ctrl_cpu_tuning", cpuTuning);
        map.put("ctrl_cap_lean", capLean);
        map.put("ctrl_foliage", foliage);
        map.put("ctrl_memory_profile", memoryProfile);
        map.put("ctrl_aa_mode", aaMode);
        map.put("lsfg_multiplier", lsfg);
        map.put("lsfg_flow_scale", lsfgFlowText());
        map.put("lsfg_performance", lsfgPerf ? "1" : "0");
        map.put("lsfg_fp16", lsfgFp16 ? "1" : "0");
        map.put("lsfg_model", "lsfg");
        return map;
    }

    /** The flow scale rounded to steps of 0.05. */
    String lsfgFlowText() {
        return String.format(Locale.ROOT, "%.2f", Math.round(lsfgFlow * 20f) / 20f);
    }

    /**
     * The flow scale is compared through its rounded text, so 0.76 and 0.74 count as equal: both
     * round to 15/20 = 0.75.
     */
    boolean lsfgDiffers(CtrlSettings other) {
        return !lsfg.equals(other.lsfg) || !lsfgFlowText().equals(other.lsfgFlowText())
                || lsfgPerf != other.lsfgPerf || lsfgFp16 != other.lsfgFp16;
    }

    /**
     * Writes the LSFG values as key=value lines, one per line, with the same rounded flow text
     * that ini() stores.
     */
    static void writeLsfgState(File dir, CtrlSettings settings) throws IOException {
        SafeWrite.write(new File(dir, "lsfg.state"),
                "multiplier=" + settings.lsfg + "\nflow=" + settings.lsfgFlowText() + "\nperformance="
                + (settings.lsfgPerf ? 1 : 0) + "\nfp16=" + (settings.lsfgFp16 ? 1 : 0) + "\nmodel=lsfg\n");
    }

    String lodGenPxText() {
        // Two decimals with Locale.ROOT, e.g. 0.5 gives "0.50".
        return String.format(Locale.ROOT, "%.2f", lodGenPx);
    }

    String sharpnessText() {
        return String.format(Locale.ROOT, "%.2f", sharpness);
    }

    /**
     * These three tests go through upscalerInEffect, so an "auto" upscaler is judged by the active
     * preset.
     */
    boolean spatial() {
        return "spatial".equals(upscalerInEffect());
    }

    boolean temporal() {
        return "temporal".equals(upscalerInEffect());
    }

    boolean sharpen() {
        return "sharpen".equals(upscalerInEffect());
    }

    /**
     * Resolves "auto" to the stored or detected automatic preset.
     */
    String presetInEffect() {
        return "auto".equals(perfPreset) ? presetAuto() : perfPreset;
    }

    String sceneInEffect() {
        // E.g. scene "auto" under the low preset gives "640x360"; under medium or high it gives
        // "native".
        return "auto".equals(scene) ? Preset.builtin(presetInEffect()).scene : scene;
    }

    String upscalerInEffect() {
        return "auto".equals(upscaler) ? Preset.builtin(presetInEffect()).upscaler : upscaler;
    }

    boolean unlockInEffect() {
        return "auto".equals(unlock) ? Preset.builtin(presetInEffect()).unlock : "1".equals(unlock);
    }

    /** Whether switching to {@code other} needs the game restarted. */
    boolean restartDiffers(CtrlSettings other) {
        if (fps.equals(other.fps) && scene.equals(other.scene) && unlock.equals(other.unlock)
                && overlay == other.overlay && perfPreset.equals(other.perfPreset)) {
            // Going from an enabled generation level (above 0) to 0 needs a restart.
            if (lodGen <= 0 || other.lodGen != 0) {
                // For lodGen, no restart is needed when the levels are equal or both are explicit.
                // For example, 0 to 2 or 1 to 3 pass this test, while a switch to or from
                // LOD_GEN_AUTO needs a restart.
                if ((lodGen == other.lodGen || lodGen != LOD_GEN_AUTO && other.lodGen != LOD_GEN_AUTO)
                        && clusterCull.equals(other.clusterCull)
                        && dynmask.equals(other.dynmask) && gsr2Res.equals(other.gsr2Res)
                        && cpuTuning.equals(other.cpuTuning) && capLean.equals(other.capLean)
                        && foliage.equals(other.foliage) && fillScreen == other.fillScreen
                        && memoryProfile.equals(other.memoryProfile)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Compares the raw fields, not their in-effect values, so changing upscaler from "auto" to the
     * preset's own mode still counts as a change. Floats are compared exactly.
     */
    boolean detailDiffers(CtrlSettings other) {
        return lod != other.lod || objectBlur != other.objectBlur || motionBlur != other.motionBlur
                || !upscaler.equals(other.upscaler) || sharpness != other.sharpness
                || !Arrays.equals(quality, other.quality) || lodGen != other.lodGen
                || lodGenPx != other.lodGenPx || lodGenChars != other.lodGenChars
                || !lodGenMb.equals(other.lodGenMb) || !aaMode.equals(other.aaMode);
    }

    /**
     * Lists the detail variables shared by the live file and the launch script. lod 0 adds no LOD
     * variable, 2 adds a bias and 3 an override. Upscaler and sharpness are added only when the
     * upscaler in effect is one of the three known modes. LOD generation is added only for an
     * explicit level above 0; writeLive handles the "auto" case.
     */
    List<String[]> detailVars() {
        List<String[]> vars = new ArrayList<>();
        if (lod == 2) {
            vars.add(new String[]{"DS3_LOD_BIAS", "1"});
        }
        if (lod == 3) {
            vars.add(new String[]{"DS3_LOD_OVERRIDE", "2"});
        }
        if (!objectBlur) {
            vars.add(new String[]{"DS3_MOTION_BLUR_DIST_BIAS", "-10000"});
        }
        vars.add(new String[]{"DS3_MOTION_BLUR", motionBlur ? "1" : "0"});
        if (spatial() || temporal() || sharpen()) {
            vars.add(new String[]{"DS3_UPSCALER", upscalerInEffect()});
            vars.add(new String[]{"DS3_SHARPNESS", sharpnessText()});
        }
        if (lodGen > 0) {
            vars.add(new String[]{"DS3_LOD_GEN", "1"});
            vars.add(new String[]{"DS3_LOD_GEN_PX", lodGenPxText()});
            vars.add(new String[]{"DS3_LOD_GEN_CHARACTERS", lodGenChars ? "1" : "0"});
            if (!"auto".equals(lodGenMb)) {
                vars.add(new String[]{"DS3_LOD_GEN_MB", lodGenMb});
            }
        }
        // With the defaults, only DS3_Q_DOF=0 comes out of this loop, since every other column
        // matches Q_PS4.
        for (int qi = 0; qi < Q_ENV.length; qi++) {
            // Depth of field is always exported; the other columns only when off the PS4 level.
            if (quality[qi] != Q_PS4[qi] || qi == Q_DOF) {
                vars.add(new String[]{"DS3_Q_" + Q_ENV[qi], String.valueOf(quality[qi])});
            }
        }
        vars.add(new String[]{"DS3_AA_MODE", aaMode});
        return vars;
    }

    /**
     * The launch script additionally exports an explicit unlock; the live file, built from
     * detailVars alone, never carries it.
     */
    List<String[]> launchVars() {
        List<String[]> vars = new ArrayList<>();
        if (!"auto".equals(unlock)) {
            vars.add(new String[]{"DS3_FPS_UNLOCK", unlock});
        }
        vars.addAll(detailVars());
        return vars;
    }

    /**
     * The files below are resolved against the same directory that holds bbport.ini.
     */
    static File launchFile(File dir) {
        return new File(dir, "ctrl-settings.sh");
    }
    static File defaultsFile(File dir) {
        return new File(dir, "ctrl-defaults.state");
    }
    static File liveFile(File dir) {
        return new File(dir, "ctrl-live.state");
    }

    /**
     * Writes both the live file and the launch script for the next start from the current bbport
     * entries.
     */
    static void writeLaunchFiles(File dir, Map<String, String> bbport) throws IOException {
        // Called first for its side effect: reading the defaults file sets statePresetAuto, so
        // presetInEffect in the echo below uses the stored automatic preset.
        defaults(dir);
        CtrlSettings settings = from(bbport);
        writeLive(dir, settings);
        StringBuilder script = new StringBuilder("# Dark Souls III CTRL menu: written by the app before each start from bbport.ini's ctrl_* keys\n# (CtrlSettings.java); edits here are replaced. bionic-local.sh, sourced after it, wins.\nexport DS3_CTRL_LIVE=");
        // The live file's absolute path is exported, single-quoted for the shell.
        script.append(quote(liveFile(dir).getAbsolutePath())).append('\n');
        StringBuilder set = new StringBuilder();
        // Each variable is exported on its own line and also collected into one space-separated
        // string, e.g. "DS3_MOTION_BLUR=0 DS3_Q_DOF=0 DS3_AA_MODE=game".
        for (String[] var : settings.launchVars()) {
            script.append("export ").append(var[0]).append('=').append(var[1]).append('\n');
            set.append(set.length() > 0 ? " " : "");
            set.append(var[0]).append('=').append(var[1]);
        }
        // Assigned without export, so it is visible only to the shell that sources the script.
        script.append("DS3_CTRL_SET=").append(quote(set.toString())).append('\n');
        if (settings.lodRemoved) {
            script.append("echo ");
            script.append(quote("CTRL: Level of detail Medium (ctrl_lod=1, DS3_LOD_DIST_BIAS=-25) was removed (issue #19): High, the game's own, is used instead"));
            script.append('\n');
        }
        // The echoed line reports the raw unlock, cap, scene and preset values, with the resolved
        // preset in parentheses, e.g. "performance preset auto (medium)".
        script.append("echo ")
                .append(quote("CTRL: " + (set.length() > 0 ? set.toString() : "the game's own detail")
                        + "; frame rate unlock "
                        + ("auto".equals(settings.unlock) ? "automatic" : "1".equals(settings.unlock) ? "on" : "off")
                        + "; cap " + settings.fps + "; scene " + settings.scene
                        + "; performance preset " + settings.perfPreset + " ("
                        + settings.presetInEffect() + ")"))
                .append('\n');
        SafeWrite.write(launchFile(dir), script.toString());
    }

    /**
     * On for any value except "0", null included.
     */
    static boolean hudHideOn(String value) {
        return !"0".equals(value);
    }

    static File hudHideAliveFile(File dir) {
        return new File(dir, "hud-hide.alive");
    }

    /** size = {width, height}. */
    static boolean wideDisplay(int[] size) {
        // The long multiplication avoids int overflow. E.g. {2400, 1080}: 2400 × 900 = 2,160,000 >
        // 1080 × 1616 = 1,745,280, so the result is true.
        return size[0] * 900L > size[1] * 1616L;
    }

    static boolean tallDisplay(int[] size) {
        // E.g. {1600, 1200}: 1600 × 909 = 1,454,400 < 1200 × 1600 = 1,920,000, so the result is
        // true; {2400, 1080} gives false.
        return size[0] * 909L < size[1] * 1600L;
    }

    /**
     * Software UI is on by default only when the detected adreno field is 7.
     */
    static boolean uiSoftwareAuto(Device device) {
        return device.adreno == 7;
    }

    static boolean uiSoftwareOn(String value, Device device) {
        // "1" and "0" force the setting; any other value falls back to the device default.
        return "1".equals(value) ? true : "0".equals(value) ? false : uiSoftwareAuto(device);
    }

    /** The last value of {@code key} in bbport.ini, or null. */
    static String iniValue(File dir, String key) {
        String found = null;
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(dir, "bbport.ini")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(key + "=")) {
                    found = line.substring(key.length() + 1).trim();
                }
            }
        } catch (Exception ignored) {}
        return found;
    }

    /**
     * Rewrites the live file with a new HUD switch and the current detail lines.
     */
    static void setHudHide(File dir, boolean hide) throws IOException {
        synchronized (LIVE_LOCK) {
            // Skips the write only when details are already loaded and the switch is unchanged;
            // the first call always writes.
            if (liveDetails != null && liveHudHide == hide) {
                return;
            }
            liveHudHide = hide;
            if (liveDetails == null) {
                // Loads the detail lines from the existing file so that toggling the HUD keeps
                // what the last boot wrote.
                liveDetails = detailsOnDisk(dir);
            }
            writeLiveLocked(dir);
        }
    }

    /** The live file's lines other than the HUD switch. */
    private static String detailsOnDisk(File dir) {
        String text = null;
        try {
            text = SafeWrite.readText(liveFile(dir));
        } catch (IOException ignored) {}
        StringBuilder details = new StringBuilder();
        if (text != null) {
            for (String line : text.split("\n")) {
                if (!line.isEmpty() && !line.startsWith("DS3_HUD_HIDE=")) {
                    details.append(line).append('\n');
                }
            }
        }
        return details.toString();
    }

    /**
     * The caller must hold LIVE_LOCK. The HUD line always comes last.
     */
    private static void writeLiveLocked(File dir) throws IOException {
        SafeWrite.write(liveFile(dir), liveDetails + "DS3_HUD_HIDE=" + (liveHudHide ? "1" : "0") + "\n");
    }

    /**
     * Replaces the live file's detail lines and keeps the current HUD switch, which is false if it
     * was never set in this process.
     */
    static void writeLive(File dir, CtrlSettings settings) throws IOException {
        StringBuilder details = new StringBuilder();
        for (String[] var : settings.detailVars()) {
            details.append(var[0]).append('=').append(var[1]).append('\n');
        }
        // With lodGen on "auto", the generation values come from the preset recorded in the
        // defaults file. written() returns null when nothing was stored and no overlay applies,
        // and then no generation lines are added.
        if (settings.lodGen == LOD_GEN_AUTO) {
            Preset preset = defaults(dir).written(settings.presetInEffect());
            if (preset != null && preset.lodGen) {
                details.append("DS3_LOD_GEN=1\nDS3_LOD_GEN_PX=").append(preset.lodGenPx);
                details.append("\nDS3_LOD_GEN_CHARACTERS=").append(preset.lodGenChars ? "1" : "0").append('\n');
                if (!"auto".equals(settings.lodGenMb)) {
                    details.append("DS3_LOD_GEN_MB=").append(settings.lodGenMb).append('\n');
                }
            }
        }
        synchronized (LIVE_LOCK) {
            liveDetails = details.toString();
            writeLiveLocked(dir);
        }
    }

    /** Single-quotes {@code text} for a POSIX shell. */
    private static String quote(String text) {
        return "'" + text.replace("'", "'\\''") + "'";
    }

    /** Reads ctrl-defaults.state; missing or unreadable entries keep their defaults. */
    static Defaults defaults(File dir) {
        Defaults defaults = new Defaults();
        try (BufferedReader reader = new BufferedReader(new FileReader(defaultsFile(dir)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int at = line.indexOf('=');
                if (at <= 0) continue;
                String key = line.substring(0, at).trim();
                String value = line.substring(at + 1).trim();
                if (key.equals("ctrl_cluster_cull")) {
                    defaults.clusterCull = "1".equals(value);
                } else if (key.equals("ctrl_temporal_dynmask")) {
                    defaults.dynmask = "1".equals(value);
                } else if (key.equals("ctrl_gsr2_res") && indexOfValue(GSR2_RES_VALUES, value) >= 0) {
                    defaults.gsr2Res = value;
                } else if (key.equals("ctrl_cpu_tuning")) {
                    defaults.cpuTuning = "1".equals(value);
                } else if (key.equals("ctrl_cap_lean")) {
                    defaults.capLean = "1".equals(value);
                } else if (key.equals("ctrl_foliage") && indexOfValue(FOLIAGE_VALUES, value) > 0) {
                    defaults.foliage = value;
                } else if (key.equals("ctrl_memory_profile") && indexOfValue(MEMORY_VALUES, value) > 0) {
                    defaults.memoryProfile = value;
                } else if (key.equals("ctrl_lod_gen_auto")) {
                    defaults.lodGenAutoKnown = true;
                    defaults.lodGenAuto = "on".equals(value);
                } else if (key.equals("ctrl_lod_gen_auto_px") && value.matches("[0-9]+(\\.[0-9]+)?")) {
                    defaults.lodGenAutoPx = value;
                } else if (key.equals("ctrl_lod_gen_auto_chars")) {
                    defaults.lodGenAutoChars = "1".equals(value);
                } else if (key.equals("ctrl_perf_preset_auto") && value.matches("low|medium|high|other")) {
                    defaults.presetAuto = value;
                    statePresetAuto = value;
                } else if (key.equals("ctrl_perf_preset_active")) {
                    defaults.presetActive = value;
                } else if (key.startsWith("ctrl_preset_")) {
                    defaults.presets.put(key.substring("ctrl_preset_".length()), Preset.parse(value));
                }
            }
        } catch (Exception ignored) {}
        return defaults;
    }

    /** Detects the GPU once per process, from the kgsl model, the SoC name and device nodes. */
    static Device device() {
        Device cached = device;
        if (cached != null) {
            return cached;
        }
        String model = null;
        try (BufferedReader reader = new BufferedReader(new FileReader("/sys/class/kgsl/kgsl-3d0/gpu_model"))) {
            model = reader.readLine();
        } catch (Exception ignored) {}
        String gpuModel = model == null ? "" : model.trim();
        // Build.SOC_MODEL exists only from API 31 on; earlier releases get an empty SoC name.
        String soc = Build.VERSION.SDK_INT >= 31 && Build.SOC_MODEL != null ? Build.SOC_MODEL : "";
        // lookingAt anchors at the start of the model string. For a model whose digits after the
        // prefix are 740, group 1 is "7" (adreno 7) and group 2 is "40".
        Matcher matcher = Pattern.compile("Adreno(\\d)(\\d*)").matcher(gpuModel);
        int adreno;
        String gpu;
        if (matcher.lookingAt()) {
            adreno = matcher.group(1).charAt(0) - '0';
            gpu = "Adreno " + matcher.group(1) + matcher.group(2);
        } else if (soc.matches("SM(8450|8475|8550|8650|7475|7550|7675).*")) {
            gpu = "SoC " + soc;
            adreno = 7;
        } else if (soc.matches("SM8750.*|SM8850.*")) {
            gpu = "SoC " + soc;
            adreno = 8;
        } else {
            gpu = soc.isEmpty() ? "this GPU" : "SoC " + soc;
            adreno = 0;
        }
        // A model number found here overrides the adreno value by its hundreds: 700–799 gives 7,
        // 800–899 gives 8 and 600–699 gives 6.
        int number = adrenoNumber(gpuModel, soc);
        boolean class6 = number >= 600 && number < 700;
        boolean noKgsl = !new File("/dev/kgsl-3d0").exists();
        // These two checks run only without a model number and without the kgsl device node. The
        // second needs its device node or a SoC name starting with "MT".
        boolean mali = number == 0 && noKgsl && new File("/dev/mali0").exists();
        boolean powerVr = number == 0 && noKgsl && !mali
                && (new File("/dev/pvrsrvkm").exists() || soc.startsWith("MT"));
        if (number >= 700 && number < 800) {
            adreno = 7;
        } else if (number >= 800 && number < 900) {
            adreno = 8;
        } else if (class6) {
            adreno = 6;
        }
        // A label is replaced only when it is still generic or SoC-based.
        if (gpu.equals("this GPU") || gpu.startsWith("SoC ")) {
            if (number > 0) {
                gpu = "Adreno " + number + (!soc.isEmpty() ? " (" + soc + ")" : "");
            } else if (mali) {
                gpu = "Mali";
            } else if (powerVr) {
                gpu = "PowerVR";
            }
        }
        // Class 6, adreno 7 with a number up to 722, and the two non-kgsl cases give "low"; the
        // remaining adreno 7 gives "medium" and 8 gives "high". E.g. 720 gives low and 730 medium.
        // An adreno 7 found only through the SoC pattern has number 0 and gets "medium".
        String presetAuto = class6 || adreno == 7 && number > 0 && number <= 722 || mali || powerVr
                ? "low" : adreno == 7 ? "medium" : adreno == 8 ? "high" : "other";
        return device = new Device(gpu, adreno, class6, presetAuto);
    }

    /** The Adreno model number from the kgsl model, else from the SoC name, else 0. */
    static int adrenoNumber(String gpuModel, String soc) {
        Matcher matcher = Pattern.compile("Adreno(\\d{3})").matcher(gpuModel);
        if (matcher.lookingAt()) {
            return Integer.parseInt(matcher.group(1));
        }
        String[][] table = {{"SM8850", "840"}, {"SM8750", "830"}, {"SM8735", "825"}, {"SM8650", "750"},
                {"SM8635", "735"}, {"SG6275P", "735"}, {"SM8550", "740"}, {"SM8475", "730"}, {"SM8450", "730"},
                {"SM7675", "732"}, {"SM7475", "725"}, {"SM7550", "720"}, {"SM7435", "710"}, {"SM6450", "710"},
                {"SM8350", "660"}, {"SM8250", "650"}, {"SM7450", "644"}, {"SM7325", "642"}, {"SM7350", "642"},
                {"SM8150", "640"}, {"SM7250", "620"}, {"SM7225", "619"}, {"SM6375", "619"}, {"SM7150", "618"},
                {"SM6225", "610"}, {"SM6115", "610"}};
        for (String[] entry : table) {
            if (soc.startsWith(entry[0])) {
                return Integer.parseInt(entry[1]);
            }
        }
        return 0;
    }

    static String sceneName(String scene) {
        for (int si = 0; si < SCENE_VALUES.length; si++) if (SCENE_VALUES[si].equals(scene)) return SCENE_NAMES[si];
        // Values not in SCENE_VALUES, such as "auto", are returned unchanged.
        return scene;
    }

    /**
     * Builds a one-line summary from the in-effect scene and upscaler. The upscaler label is
     * omitted at native resolution. E.g. native scene, fps "0" and lod 3 give "1920×1080 · no FPS
     * cap · lowest detail".
     */
    String summary() {
        String scene = sceneInEffect();
        String resolution = "native".equals(scene) ? "1920\u00d71080" : scene.replace('x', '\u00d7');
        String upscalerName = "";
        if (!"native".equals(scene)) {
            if (spatial()) {
                upscalerName = " FSR 1";
            } else if (temporal()) {
                upscalerName = " GSR 2";
            } else if (sharpen()) {
                upscalerName = " RCAS";
            }
        }
        return String.format(Locale.ROOT, "%s%s \u00b7 %s FPS cap \u00b7 %s detail", resolution, upscalerName,
                "0".equals(fps) ? "no" : fps, LOD_NAMES[lod].toLowerCase(Locale.ROOT));
    }

    /**
     * Fixed result of GPU detection; the automatic unlock is derived from the built-in preset of
     * the same name.
     */
    static final class Device {
        final String gpu;
        final int adreno;
        final boolean class6;
        /** PRESET_VALUES entry this GPU boots by default. */
        final String presetAuto;
        /** Whether this GPU's automatic preset unlocks the frame rate. */
        final boolean unlockAuto;

        Device(String gpu, int adreno, boolean class6, String presetAuto) {
            this.gpu = gpu;
            this.adreno = adreno;
            this.class6 = class6;
            this.presetAuto = presetAuto;
            unlockAuto = Preset.builtin(presetAuto).unlock;
        }

        String scene() {
            // Class 6 gives 640x360, adreno 7 or above gives 1280x720 and anything else 960x540.
            return class6 ? "640x360": adreno >= 7 ? "1280x720" : "960x540";
        }

        String fps() {
            // 60 when the automatic preset unlocks the frame rate, else 30.
            return unlockAuto ? "60" : "30";
        }
    }

    /** The restart-only values of a performance preset. */
    static final class Preset {
        String scene = "native";
        String upscaler = "off";
        String gsr2Res = "full";
        String foliage = "full";
        boolean unlock;
        boolean lodGen;
        String lodGenPx = "3.00";
        boolean lodGenChars;

        /**
         * Medium and high are the same here. Any other name, "other" included, gets the field
         * defaults: native scene, no upscaler, no unlock.
         */
        static Preset builtin(String name) {
            Preset preset = new Preset();
            // Low lowers the scene, turns on the temporal upscaler and LOD generation, and leaves
            // the frame rate locked.
            if ("low".equals(name)) {
                preset.scene = "640x360";
                preset.upscaler = "temporal";
                preset.gsr2Res = "fast";
                preset.lodGen = true;
                preset.lodGenPx = "3.00";
                preset.lodGenChars = true;
            } else if ("medium".equals(name) || "high".equals(name)) {
                preset.unlock = true;
                preset.scene = "native";
            }
            return preset;
        }

        /** Parses "key:value" pairs separated by commas; invalid values are ignored. */
        static Preset parse(String text) {
            Preset preset = new Preset();
            for (String part : text.split(",")) {
                int at = part.indexOf(':');
                if (at <= 0) continue;
                String key = part.substring(0, at), value = part.substring(at + 1);
                if (key.equals("scene") && (value.equals("native") || indexOfValue(SCENE_VALUES, value) >= 0)) {
                    preset.scene = value;
                } else if (key.equals("upscaler") && indexOfValue(UPSCALER_VALUES, value) >= 0) {
                    preset.upscaler = value;
                } else if (key.equals("gsr2_res") && indexOfValue(GSR2_RES_VALUES, value) >= 0) {
                    preset.gsr2Res = value;
                } else if (key.equals("foliage") && indexOfValue(FOLIAGE_VALUES, value) > 0) {
                    preset.foliage = value;
                } else if (key.equals("unlock")) {
                    preset.unlock = "1".equals(value);
                } else if (key.equals("lod_gen")) {
                    preset.lodGen = "on".equals(value);
                } else if (key.equals("lod_gen_px") && value.matches("[0-9]+(\\.[0-9]+)?")) {
                    preset.lodGenPx = value;
                } else if (key.equals("lod_gen_chars")) {
                    preset.lodGenChars = "1".equals(value);
                }
            }
            return preset;
        }

        /**
         * All fields are strings or booleans, so assigning them field by field gives an
         * independent copy.
         */
        Preset copy() {
            Preset copy = new Preset();
            copy.scene = scene;
            copy.upscaler = upscaler;
            copy.gsr2Res = gsr2Res;
            copy.foliage = foliage;
            copy.unlock = unlock;
            copy.lodGen = lodGen;
            copy.lodGenPx = lodGenPx;
            copy.lodGenChars = lodGenChars;
            return copy;
        }
    }

    /** The contents of ctrl-defaults.state. */
    static final class Defaults {
        boolean clusterCull = true;
        boolean dynmask = true;
        String gsr2Res = "full";
        boolean cpuTuning = false;
        boolean capLean = true;
        String foliage;
        String memoryProfile;
        boolean lodGenAutoKnown;
        boolean lodGenAuto;
        String lodGenAutoPx = "3.00";
        boolean lodGenAutoChars;
        String presetAuto;
        String presetActive;
        final Map<String, Preset> presets = new LinkedHashMap<>();

        /**
         * Returns the stored preset for this name, with the automatic LOD generation, GSR2
         * resolution and foliage values laid over it. The overlay applies only when the file
         * recorded a ctrl_lod_gen_auto line and the name is the active preset, or, with no active
         * preset recorded, the automatic one.
         */
        Preset written(String name) {
            Preset preset = presets.get(name);
            if ((name.equals(presetActive) || presetActive == null && name.equals(CtrlSettings.presetAuto()))
                    && lodGenAutoKnown) {
                // The stored preset is copied before the overlay so the presets map keeps what the
                // file said. With nothing stored, the built-in preset of that name is used.
                preset = preset == null ? Preset.builtin(name) : preset.copy();
                preset.lodGen = lodGenAuto;
                preset.lodGenPx = lodGenAutoPx;
                preset.lodGenChars = lodGenAutoChars;
                preset.gsr2Res = gsr2Res;
                if (foliage != null) preset.foliage = foliage;
            }
            // Null when nothing was stored for this preset and no overlay applies.
            return preset;
        }

        /** The written preset, or the built-in one when none was written. */
        Preset shown(String name) {
            Preset preset = written(name);
            return preset == null ? Preset.builtin(name) : preset;
        }
    }

    /** A quality menu row: the Q_ENV column, its label and its selectable levels. */
    static final class QualityItem {
        final int index;
        final String label;
        final int[] levels;
        final String[] names;

        QualityItem(int index, String label, int[] levels, String[] names) {
            this.index = index;
            this.label = label;
            this.levels = levels;
            this.names = names;
        }
    }
}
