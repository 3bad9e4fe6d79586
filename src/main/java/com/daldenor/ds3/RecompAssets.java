package com.daldenor.ds3;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * The bundled Rebuild Tool sits in the APK's assets under recomp/
 * (bundle/, variants/ and the optional manifest/ and ds3/). It is
 * unpacked to app-private storage, once per version.
 */
final class RecompAssets {

    static final String ASSET = "recomp";
    static final String PROGRAM = "libbbrecomp.so";

    private RecompAssets() {}

    /** The text of the VERSION asset, or null when this APK carries
     *  no such file. */
    static String versionText(Context context) {
        try (InputStream in = context.getAssets().open(ASSET + "/VERSION")) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    static String version(String text) {
        if (text == null) {
            return null;
        }
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.startsWith("bb-recomp ")) {
                String v = line.substring("bb-recomp ".length()).trim();
                // The version must start with a digit and contain only these characters, because
                // it becomes a folder name below.
                if (v.matches("[0-9][0-9A-Za-z._-]*")) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The first line of the CATALOG_HASH asset in lowercase, or null
     *  when the asset is missing or that line is not hexadecimal. */
    static String catalogHash(Context context) {
        try (InputStream in = context.getAssets().open(ASSET + "/variants/CATALOG_HASH")) {
            String h = new String(readAll(in), StandardCharsets.UTF_8).trim();
            int nl = h.indexOf('\n');
            if (nl >= 0) {
                h = h.substring(0, nl).trim();
            }
            // An empty first line does not match and gives null.
            return h.matches("[0-9A-Fa-f]+") ? h.toLowerCase(Locale.ROOT) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** The first .json file in the unpacked manifest folder, or null
     *  when there is none. */
    static File manifest(File root) {
        File dir = new File(root, "manifest");
        File[] all = dir.listFiles(f -> f.getName().endsWith(".json"));
        if (all == null || all.length == 0) {
            return null;
        }
        // Sorting by path makes the chosen manifest the same from run to run.
        Arrays.sort(all);
        return all[0];
    }

    /** The native conversion program, or null on a build without it. */
    static File program(Context context) {
        File f = new File(context.getApplicationInfo().nativeLibraryDir, PROGRAM);
        return f.isFile() ? f : null;
    }

    /**
     * Returns the unpacked tool folder for this version, extracting the
     * assets again unless the marker holds the same VERSION text and
     * every file has its packaged size.
     */
    static synchronized File ensure(Context context, File root)
            throws IOException {
        String text = versionText(context);
        String version = version(text);
        if (version == null) {
            throw new IOException("This APK has no Rebuild Tool files (assets/"
                    + ASSET + ").");
        }
        File target = new File(new File(root, "recomp"), version);
        File marker = new File(target, ".installed");
        AssetManager assets = context.getAssets();
        // The whole VERSION text must match, not just the parsed version, so any change to that
        // file forces a fresh extraction.
        if (marker.isFile()
                && text.equals(SafeWrite.readText(marker))
                && complete(assets, target)) {
            return target;
        }
        // The folder is deleted first so files left by an interrupted or older extraction do not
        // survive.
        FsUtil.deleteTree(target);
        // bundle and variants are required; manifest and ds3 are copied only when present.
        for (String sub : new String[] { "bundle", "variants" }) {
            String[] names = assets.list(ASSET + "/" + sub);
            if (names == null || names.length == 0) {
                throw new IOException("This APK's Rebuild Tool files are incomplete (" + sub + ").");
            }
            File dir = new File(target, sub);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            for (String name : names) {
                copy(assets, ASSET + "/" + sub + "/" + name, new File(dir, name));
            }
        }
        String[] manifest = assets.list(ASSET + "/manifest");
        if (manifest != null && manifest.length > 0) {
            File dir = new File(target, "manifest");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            for (String name : manifest) {
                copy(assets, ASSET + "/manifest/" + name, new File(dir, name));
            }
        }
        // Optional: the ds3 files are copied only when the APK has them.
        String[] ds3Names = assets.list(ASSET + "/ds3");
        if (ds3Names != null && ds3Names.length > 0) {
            File dir = new File(target, "ds3");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            for (String name : ds3Names) {
                copy(assets, ASSET + "/ds3/" + name, new File(dir, name));
            }
        }
        // The marker is written last, so it exists only after every copy has finished.
        SafeWrite.write(marker, text);
        return target;
    }

    /** True when every asset is unpacked with its packaged size. */
    private static boolean complete(AssetManager assets, File target) {
        try {
            for (String sub : new String[] { "bundle", "variants" }) {
                String[] names = assets.list(ASSET + "/" + sub);
                if (names == null || names.length == 0) {
                    return false;
                }
                for (String name : names) {
                    long size;
                    try (AssetFileDescriptor afd =
                            assets.openFd(ASSET + "/" + sub + "/" + name)) {
                        size = afd.getLength();
                    } catch (IOException e) {
                        // openFd fails for compressed assets, so those are accepted without a size
                        // check.
                        continue; // No descriptor for this asset: its size is not checked
                    }
                    if (new File(new File(target, sub), name).length() != size) {
                        return false;
                    }
                }
            }
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    private static void copy(AssetManager assets, String source, File target)
            throws IOException {
        // Data goes to a .part file that is synced before the rename, so the target name never
        // holds a partial copy.
        File part = new File(target.getPath() + ".part");
        try (InputStream in = assets.open(source);
                FileOutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[64 << 10];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.flush();
            out.getFD().sync();
        }
        // When the rename fails, the .part file is removed before reporting the error.
        if (!part.renameTo(target)) {
            part.delete();
            throw new IOException("Cannot write " + target);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
