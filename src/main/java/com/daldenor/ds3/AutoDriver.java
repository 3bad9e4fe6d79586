package com.daldenor.ds3;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.function.Consumer;

/** Resolves {@code gpu_driver = "auto"}: map the detected GPU to one of the bundled Turnip
 *  drivers (which ship inside the APK) and install it into a managed driver slot through
 *  {@link DriverManager}. */
final class AutoDriver {

    static final String SETTING = "auto";

    private AutoDriver() {}

    /** One-line summary of what "auto" resolves to on this phone. */
    static String describe(GpuFamily gpu, int sdk) {
        // A null GPU means detection has not finished yet, so no driver is named.
        if (gpu == null) return "detecting the GPU…";
        BundledDrivers.Spec spec = BundledDrivers.forFamily(gpu.family);
        if (spec == null) return "Phone's own driver (GPU not recognised)";
        if (sdk < spec.minApi) {
            // Only the label's first word is kept. For example, "Turnip v27.0.0-R3 (Adreno
            // 6xx/7xx)" becomes "Turnip".
            return "Phone's own driver (" + spec.label.replaceAll(" .*", "") + " needs Android "
                + androidRelease(spec.minApi) + ")";
        }
        return spec.label;
    }

    /** Result of resolving "auto". {@code id} is null when nothing suitable applies
     *  (use the phone's own driver); {@code line} is a diagnostic line;
     *  {@code notice} is a message for the user, or null. */
    static final class Result {
        final String id;
        final String line;
        final String notice;
        Result(String id, String line, String notice) {
            this.id = id;
            this.line = line;
            this.notice = notice;
        }
    }

    /**
     * Resolve the bundled driver for {@code gpu}/{@code sdk}, installing it into {@code drivers}
     * if it is not already there, and return the {@code Result} describing what happened.
     * {@code onProgress} is called with a line to display while an install is in progress.
     */
    static Result resolve(Context context, DriverManager drivers, GpuFamily gpu, int sdk,
                          Consumer<String> onProgress) {
        // A spec is non-null only when gpu is non-null, so later uses of gpu.label() cannot see
        // null.
        BundledDrivers.Spec spec = gpu == null ? null : BundledDrivers.forFamily(gpu.family);
        if (spec == null) {
            String why = gpu == null ? "GPU not detected" : "GPU not recognised";
            return new Result(null, "GPU driver auto: phone's own driver (" + why + ")", null);
        }
        if (sdk < spec.minApi) {
            String need = spec.label + " needs Android " + androidRelease(spec.minApi)
                + " or newer (this is API " + sdk + ")";
            return new Result(null, "GPU driver auto: phone's own driver (" + need + ")",
                "Using the phone's own GPU driver: " + need + ".");
        }
        try {
            // Find the already-installed bundled driver, or install it fresh. A slot holding
            // the bundled zip that is not intact is deleted, never reused.
            DriverManager.Driver match = null;
            // The scan stops at the first intact copy. Copies before it that are not intact get
            // deleted; copies after it are not visited.
            for (DriverManager.Driver d : drivers.list()) {
                if (spec.zip.equals(d.zip)) {
                    if (drivers.intact(d.id)) { match = d; break; }
                    drivers.delete(d.id);
                }
            }
            if (match == null) {
                // Progress is reported only when an install actually runs. A reused slot returns
                // silently.
                onProgress.accept("Installing the GPU driver (" + spec.label + ")…");
                // The asset stream is closed even if install throws. A missing asset fails in
                // open() and lands in the catch below.
                try (InputStream in = context.getAssets().open(spec.asset())) {
                    match = drivers.install(in, spec.zip);
                }
            }
            return new Result(match.id,
                "GPU driver auto: " + spec.label + " (" + gpu.label() + "), folder " + match.id, null);
        } catch (IOException | RuntimeException e) {
            String why = e.getMessage() != null ? e.getMessage() : e.toString();
            Log.e("Bloodborne", "bundled driver " + spec.zip + ": " + e);
            return new Result(null,
                "GPU driver auto: ERROR installing the bundled " + spec.label + " (" + why
                    + "): using the phone's own driver",
                "The bundled GPU driver could not be installed (" + why + "). Using the phone's own driver.");
        }
    }

    private static String androidRelease(int sdk) {
        // Only API 33 to 35 map to a release number. For example, minApi 28 gives "Android (API
        // 28)".
        return sdk == 35 ? "15" : sdk == 34 ? "14" : sdk == 33 ? "13" : "(API " + sdk + ")";
    }
}
