package com.daldenor.ds3;

import android.os.Build;

import java.io.File;
import java.util.Locale;

/**
 * GPU family classification.
 *
 * {@link #classify} takes only plain values and reads no files. The
 * device-facing inputs are gathered in {@link #detect}:
 *   - the chip id (from {@link LogReport#chipId}),
 *   - whether the Adreno KGSL node or a Mali node exists,
 *   - and whether Android reports a Qualcomm SoC.
 *
 * Family selection:
 *   - Gen8 (Adreno 8xx): chip ids starting with "0x44".
 *   - Main (Adreno 6xx/7xx): any other "0x" chip id.
 *   - Mali: a /dev/mali0 node, no KGSL node, and not Qualcomm.
 *   - Anything else: family unknown.
 */
final class GpuFamily {
    static final String MAIN = "main";
    static final String GEN8 = "gen8";
    static final String MALI = "mali";

    /** MAIN, GEN8, MALI, or null for unknown. */
    final String family;
    /** Raw chip id, or null when the family did not come from one. */
    final String chip;

    private GpuFamily(String family, String chip) {
        this.family = family;
        this.chip = chip;
    }

    /** Pure classification. {@code chipIdOrNull} is the raw chip id or null
        when unreadable. */
    static GpuFamily classify(String chipIdOrNull, boolean haveKgsl,
                              boolean haveMali, boolean qualcommAndroid) {
        // Any "0x" chip id decides the family, whatever the node and SoC flags say. For example
        // "0x44..." gives GEN8 and "0x43..." gives MAIN.
        if (chipIdOrNull != null && chipIdOrNull.startsWith("0x")) {
            String f = chipIdOrNull.startsWith("0x44") ? GEN8 : MAIN;
            return new GpuFamily(f, chipIdOrNull);
        }
        // No chip id: a Mali node only counts when there is no KGSL node and
        // Android does not report a Qualcomm SoC.
        if (haveMali && !haveKgsl && !qualcommAndroid) {
            return new GpuFamily(MALI, null);
        }
        // An unknown family still keeps a chip id that lacks "0x", so describe() can show it.
        return new GpuFamily(null, chipIdOrNull);
    }

    /** Live detection: reads the chip id, device nodes, and Android SoC
        attributes. */
    static GpuFamily detect(String basePath) {
        String chip = LogReport.chipId(basePath);
        boolean haveKgsl = new File("/dev/kgsl-3d0").exists();
        boolean haveMali = new File("/dev/mali0").exists();
        // Build.HARDWARE must equal "qcom" in full, ignoring case.
        boolean qualcomm = Build.HARDWARE != null
                && Build.HARDWARE.toLowerCase(Locale.ROOT)
                        .equals("qcom");
        // SOC_MANUFACTURER exists only from API 31. Either source is enough to count as Qualcomm.
        if (Build.VERSION.SDK_INT >= 31
                && Build.SOC_MANUFACTURER != null) {
            String maker =
                    Build.SOC_MANUFACTURER.toLowerCase(Locale.ROOT);
            qualcomm = qualcomm || maker.contains("qualcomm") || maker.equals("qti");
        }
        return classify(chip, haveKgsl, haveMali, qualcomm);
    }

    boolean adreno() {
        return MAIN.equals(family) || GEN8.equals(family);
    }

    String label() {
        if (GEN8.equals(family)) return "Adreno 8xx";
        if (MAIN.equals(family)) return "Adreno 6xx/7xx";
        if (MALI.equals(family)) return "Mali";
        return "unknown";
    }

    /** Label plus the raw chip id when known, for log lines. */
    String describe() {
        // For example "Adreno 8xx (0x44...)", or just "Mali" when there is no chip id.
        return chip == null ? label() : label() + " (" + chip + ")";
    }
}
