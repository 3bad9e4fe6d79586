package com.daldenor.ds3;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

// Removes an earlier runtime's leftovers from the app's folder; pending() tells whether there is
// anything left to remove.
final class RuntimeCleanup {

    // The obsolete paths; the driver lists in the drivers folder are determined separately.
    static final String[] LEGACY = {
            "rootfs",
            "bbport/arm64",
            "bbport/rootfs",
            "bbport/scripts",
            "bbport/bin",
            "bbport/lib",
            "bbport/run-thor.sh",
            "bbport/run-common.sh",
            "bbport/mods.sh",
            "bbport/thor-gamecontrollerdb.txt",
            "bbport/lsfg-vk.toml",
            "drivers/.catalog.json",
    };

    // Paths that must never appear in the cleanup list, nor anything under them.
    static final String[] PROTECTED = {
            "bbport/user",
            "bbport/bbport.ini",
            "bbport/bbport.default.ini",
            "bbport/mods.json",
            "bbport/game",
            "bbport/data",
            "bbport/bionic",
            "bbport/patch-parts",
            "bbport/audio.fifo",
            "home",
            "bbport/Lossless.dll",
    };

    private RuntimeCleanup() {
    }

    // Never on the protected list or under one of its paths.
    private static boolean isProtected(String relativePath) {
        // Matching on entry + "/" makes "bbport/user" cover "bbport/user/saves" but not
        // "bbport/users".
        for (String entry : PROTECTED)
            if (relativePath.equals(entry) || relativePath.startsWith(entry + "/"))
                return true;
        return false;
    }

    // Present: a dangling symbolic link does not exist as far as File knows, but it still counts.
    private static boolean exists(File file) {
        return file.exists() || Files.isSymbolicLink(file.toPath());
    }

    static boolean pending(File filesDir) {
        for (String path : LEGACY)
            if (exists(new File(filesDir, path))) return true;
        return !linuxDrivers(filesDir).isEmpty();
    }

    // Driver folders with an icd.json but no driver.lib; symbolic links are left alone.
    static List<String> linuxDrivers(File filesDir) {
        List<String> found = new ArrayList<>();
        String[] children = new File(filesDir, "drivers").list();
        if (children == null) return found;
        // list() gives no fixed order; sorting keeps removals and messages in a stable order.
        Arrays.sort(children);
        for (String id : children) {
            // Hidden entries such as .catalog.json are never taken as drivers. That file is
            // removed through LEGACY.
            if (id.startsWith(".")) continue;
            File folder = new File(new File(filesDir, "drivers"), id);
            // A linked driver folder is neither examined nor listed, so nothing at its target is
            // ever removed.
            if (Files.isSymbolicLink(folder.toPath())) continue;
            if (folder.isDirectory()
                    && new File(folder, "icd.json").isFile()
                    && !new File(folder, "driver.lib").exists())
                found.add("drivers/" + id);
        }
        return found;
    }

    // Tells what it does through say; returns how many entries were left in place.
    static int run(File filesDir, Consumer<String> say) {
        List<String> pending = new ArrayList<>(Arrays.asList(LEGACY));
        pending.addAll(linuxDrivers(filesDir));

        int stayed = 0;
        for (String path : pending) {
            // The check runs per path inside the loop, so entries earlier in the list may already
            // be removed when it throws.
            if (isProtected(path))
                throw new IllegalStateException("protected path in the cleanup list: " + path);
            File target = new File(filesDir, path);
            // Paths that are already absent are not counted as left in place.
            if (!exists(target)) continue;

            // Canonically, not by a "../" check.
            if (!parentInside(filesDir, target)) {
                say.accept("Cleanup: skipped " + path + " (outside the app's folder)");
                stayed++;
                continue;
            }

            if (deleteTree(target))
                say.accept("Cleanup: removed " + path);
            else {
                say.accept("Cleanup: could not remove " + path);
                stayed++;
            }
        }
        return stayed;
    }

    // Whether the entry's parent folder is the app's folder or lies inside it.
    private static boolean parentInside(File filesDir, File path) {
        try {
            File root = filesDir.getCanonicalFile();
            // Only the parent is resolved, not the entry itself. For filesDir/rootfs linking to
            // /elsewhere, the parent is filesDir, so the check passes and deleteTree removes just
            // the link.
            File parent = path.getParentFile().getCanonicalFile();
            return parent.equals(root)
                    || parent.getPath().startsWith(root.getPath() + File.separator);
        } catch (IOException unresolvable) {
            return false;
        }
    }

    // A symbolic link is removed as a link - the folder at the other end is not ours.
    static boolean deleteTree(File path) {
        boolean cleared = true;
        // A directory without owner permissions cannot be listed or emptied: restore them first.
        if (!Files.isSymbolicLink(path.toPath()) && path.isDirectory()) {
            // The second argument true grants the permission to the owner only.
            path.setReadable(true, true);
            path.setWritable(true, true);
            path.setExecutable(true, true);
            File[] children = path.listFiles();
            if (children != null)
                for (File child : children)
                    cleared &= deleteTree(child);
            else
                cleared = false;
        }
        if (path.delete()) return cleared;
        // A path that is already gone counts as removed.
        return !exists(path) && cleared;
    }
}
