package com.daldenor.ds3;

/**
 * The GPU drivers that ship inside the APK, one per GPU family. "auto" installs the one matching
 * the detected GPU, so nothing else has to be picked or downloaded first.
 */
final class BundledDrivers {

    // The minApi column: below it the phone's own driver is used instead.
    private static final Spec[] ALL = {
        new Spec(GpuFamily.MAIN, "Turnip_v27.0.0-R3.zip",      "Turnip v27.0.0-R3 (Adreno 6xx/7xx)", 28),
        new Spec(GpuFamily.GEN8, "Turnip_Gen8_V39_Patched.zip", "Turnip Gen8 V39-Patched (Adreno 8xx)", 28),
    };

    private BundledDrivers() {}

    /** The bundled driver for a GPU {@code family}, or null if none covers it. */
    static Spec forFamily(String family) {
        if (family == null) return null;
        // Families match by exact, case-sensitive string, and the first table entry wins. An
        // unknown family gets null, which means the phone's own driver.
        for (Spec s : ALL) if (s.family.equals(family)) return s;
        return null;
    }

    /** One bundled driver: the GPU family it targets, its asset zip, and the label shown to the
     *  user. "drivers/&lt;zip&gt;" in the assets is where it is copied from at install. */
    static final class Spec {
        final String family;
        /**
         * The zip name also identifies an installed copy: AutoDriver matches DriverManager slots
         * on it.
         */
        final String zip;
        final String label;
        /** Lowest Android API the driver is used on. "auto" only resolves to this driver on a
         *  phone that meets it; below that the phone's own driver is used. */
        final int minApi;

        Spec(String family, String zip, String label, int minApi) {
            this.family = family;
            this.zip = zip;
            this.label = label;
            this.minApi = minApi;
        }

        String asset() {
            // For example, "Turnip_v27.0.0-R3.zip" is read from "drivers/Turnip_v27.0.0-R3.zip".
            return "drivers/" + zip;
        }
    }
}
