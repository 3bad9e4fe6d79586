/*
 * Lays down the runtime's working tree under filesDir and does work only where something is
 * missing or differs. If RuntimeCleanup reports an earlier runtime's files, they are removed
 * first. The method then creates the working folders, rewrites the default ini only when its bytes
 * differ from the asset, and points one symbolic link for each PROGRAMS entry at its library.
 * Calls are synchronized, so two threads never lay down the same files at once, and progress
 * messages go to say.
 */
package com.daldenor.ds3;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Makes the runtime's programs usable: base/bionic/bin/NAME links to libNAME.so in the APK's
 * native library folder; bbport/bbport.default.ini is the APK's copy. Cheap when all is in place.
 */
final class RuntimeInstaller {

    /**
     * Each name gives the link bbport/bionic/bin/NAME with target libNAME.so, so an entry without
     * that library in the APK leaves a link that points at nothing.
     */
    static final String[] PROGRAMS = {"ps4-pkg-tool", "bb-prepare", "kgsl-chip-id", "bb-run"};

    private RuntimeInstaller() {
    }

    static synchronized void ensure(Context context, File filesDir, Consumer<String> say)
            throws IOException {
        // Cleanup runs before anything is created, so the earlier runtime's leftovers never mix
        // with the files laid down below.
        if (RuntimeCleanup.pending(filesDir)) {
            say.accept("Removing an earlier runtime's files…");
            RuntimeCleanup.run(filesDir, say);
        }
        for (String dir : new String[] {"home/bbport", "tmp", "bbport/logs"}) {
            File d = new File(filesDir, dir);
            if (!d.isDirectory() && !d.mkdirs()) throw new IOException("cannot create " + d);
        }
        File dist = new File(filesDir, "bbport/bbport.default.ini");
        byte[] defaults;
        // The asset has the same name as the target file; AssetManager.open throws an IOException
        // when the asset is missing.
        try (InputStream in = context.getAssets().open(dist.getName())) {
            defaults = in.readAllBytes();
        }
        // The short-circuit means a missing file is never read, and the byte comparison stops
        // repeat calls from rewriting an unchanged file.
        if (!dist.isFile() || !Arrays.equals(defaults, Files.readAllBytes(dist.toPath()))) {
            SafeWrite.write(dist, defaults);
        }
        File bin = new File(filesDir, "bbport/bionic/bin");
        if (!bin.isDirectory() && !bin.mkdirs()) throw new IOException("cannot create " + bin);
        String libs = context.getApplicationInfo().nativeLibraryDir;
        for (String name : PROGRAMS) {
            Path target = new File(libs, "lib" + name + ".so").toPath();
            Path link = new File(bin, name).toPath();
            // A correct link is left alone, while a wrong link or a plain file is removed first,
            // because createSymbolicLink fails when the path already exists.
            if (Files.isSymbolicLink(link) && Files.readSymbolicLink(link).equals(target)) continue;
            say.accept("Linking " + name + "…");
            Files.deleteIfExists(link);
            Files.createSymbolicLink(link, target);
        }
    }
}
