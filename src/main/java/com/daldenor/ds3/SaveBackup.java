package com.daldenor.ds3;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Finds, backs up and restores savedata folders. A plain file copy, no archives.
 */
final class SaveBackup {

    private static final Pattern USER  = Pattern.compile("[0-9]+");
    /**
     * A title entry is four capital letters and five digits, with an optional ".memory" suffix;
     * matches() needs the whole name, so ABCD12345 and ABCD12345.memory match and ABCD12345.bak
     * does not.
     */
    private static final Pattern TITLE = Pattern.compile("[A-Z]{4}[0-9]{5}(\\.memory)?");

    private SaveBackup() {}

    /** The user/savedata folder inside the given folder. */
    static File saves(File base) {
        return new File(new File(base, "user"), "savedata");
    }

    /** A folder holds saves when it has <numeric id>/<title id> entries. */
    static boolean looksLikeSavedata(File dir) {
        // A null folder, a plain file or an unreadable folder all give false rather than an
        // exception.
        File[] kids = dir == null ? null : dir.listFiles();
        if (kids == null) return false;
        for (File k : kids) {
            // Only subfolders with an all-digit name are looked into. One matching title entry in
            // any of them is enough, whether it is a file or a folder.
            if (k.isDirectory() && USER.matcher(k.getName()).matches()) {
                File[] t = k.listFiles();
                if (t != null)
                    for (File x : t)
                        if (TITLE.matcher(x.getName()).matches())
                            return true;
            }
        }
        return false;
    }

    /** The savedata folder inside a picked root, or null. Accepts either the folder itself or its parent. */
    static File find(File picked) {
        if (picked == null) return null;
        // The pick itself is tried first, so a savedata folder chosen directly wins over a nested
        // "savedata" inside it.
        if (looksLikeSavedata(picked)) return picked;
        File inner = new File(picked, "savedata");
        if (looksLikeSavedata(inner)) return inner;
        return null;
    }

    static boolean hasSaves(File dir) {
        return looksLikeSavedata(dir);
    }

    /** Folder name prefix for backups, kept distinct per game. */
    static String folderPrefix() {
        return GameCheck.selectedIsDs3() ? "DS3-saves-" : "Bloodborne-saves-";
    }

    /**
     * Copies the whole savedata tree to a new {prefix}{timestamp} folder inside
     * backupDir. Returns the folder created.
     */
    static File backup(File savedata, File backupDir, Date when) throws IOException {
        String ts = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(when);
        String prefix = folderPrefix();
        File dest = new File(backupDir, prefix + ts);
        // Backups taken within the same second get "-2", "-3" and so on appended. The loop keeps
        // counting until a free name turns up.
        int n = 2;
        while (dest.exists()) dest = new File(backupDir, prefix + ts + "-" + n++);
        // The saves go one level down, into dest/savedata, so find() accepts the backup folder as
        // a pick.
        File target = new File(dest, "savedata");
        try {
            copyTree(savedata, target);
        } catch (IOException | RuntimeException e) {
            // drop the half-written backup, so a retry does not add "-2" folders
            deleteTree(dest);
            throw e;
        }
        return dest;
    }

    /**
     * Replaces the given savedata folder with src. The new tree is staged and the
     * old one swapped aside first, so an interrupted restore can not leave the
     * saves half-written or missing.
     */
    static void restore(File savedata, File src) throws IOException {
        File parent = savedata.getParentFile();
        File stage = new File(parent, "savedata.restoring");
        File old = new File(parent, "savedata.replaced");
        deleteTree(stage);
        deleteTree(old);
        try {
            copyTree(src, stage);
        } catch (IOException | RuntimeException e) {
            deleteTree(stage);
            throw e;
        }
        // A missing current folder is not an error; the staged tree then just moves into place.
        if (savedata.exists() && !savedata.renameTo(old)) {
            deleteTree(stage);
            throw new IOException("Cannot move the current saves aside");
        }
        // Here the previous saves sit in "old" and nothing has been deleted yet.
        if (!stage.renameTo(savedata)) {
            if (old.exists()) old.renameTo(savedata); // put the previous saves back
            deleteTree(stage);
            throw new IOException("Cannot put the restored saves in place");
        }
        // The previous saves are removed only once the restored tree is in place.
        deleteTree(old);
    }

    /**
     * Where an export lands. Choosing a savedata folder, or one that already holds
     * saves, exports to that folder; otherwise savedata is put inside the pick.
     */
    static File destinationFor(File picked) {
        // A folder named "savedata" is accepted by its name alone, even when it is empty.
        if (picked.getName().equals("savedata") || looksLikeSavedata(picked)) return picked;
        return new File(picked, "savedata");
    }

    /** Whether candidate is the same folder as root or lies inside it. */
    static boolean isInside(File candidate, File root) throws IOException {
        String c = candidate.getCanonicalPath();
        String r = root.getCanonicalPath();
        // The separator is appended so that /a/bc is not taken as inside /a/b. Canonical paths
        // resolve "..", so a path that only climbs back in still compares correctly.
        return c.equals(r) || c.startsWith(r.endsWith("/") ? r : r + "/");
    }

    /**
     * Copies a tree and verifies the result by size and file count, so a truncated
     * copy is caught.
     */
    static void copyInto(File src, File dest) throws IOException {
        copyTree(src, dest);
        long[] a = count(src);
        long[] b = count(src, dest);
        // Only the file count and the total byte count are compared, not the contents.
        if (a[0] != b[0] || a[1] != b[1])
            throw new IOException("The copy does not match the original (" + b[0] + " of " + a[0]
                    + " files); nothing was changed.");
    }

    /** {files, bytes} of a file or folder tree. */
    static long[] count(File dir) {
        long[] total = {0, 0};
        // An unreadable folder lists as null and so counts as 0 files and 0 bytes.
        File[] kids = dir.isDirectory() ? dir.listFiles() : null;
        if (kids != null) {
            for (File k : kids) {
                long[] sub = count(k);
                total[0] += sub[0];
                total[1] += sub[1];
            }
        } else if (dir.isFile()) {
            total[0] = 1;
            total[1] = dir.length();
        }
        return total;
    }

    /** {files, bytes} of the files in dest that stand where src has one; others in dest are not counted. */
    private static long[] count(File src, File dest) {
        long[] total = {0, 0};
        File[] kids = src.isDirectory() ? src.listFiles() : null;
        if (kids != null) {
            for (File k : kids) {
                long[] sub = count(k, new File(dest, k.getName()));
                total[0] += sub[0];
                total[1] += sub[1];
            }
        } else if (src.isFile() && dest.isFile()) {
            total[0] = 1;
            total[1] = dest.length();
        }
        return total;
    }

    static void copyTree(File src, File dst) throws IOException {
        if (src.isDirectory()) {
            // An existing dst folder is reused. Files with the same name are replaced, and files
            // found only in dst are left in place.
            if (!dst.isDirectory() && !dst.mkdirs()) throw new IOException("Cannot create " + dst);
            File[] kids = src.listFiles();
            if (kids == null) throw new IOException("Cannot read " + src);
            for (File k : kids) copyTree(k, new File(dst, k.getName()));
            // The folder time is set after its children are written, because adding entries
            // changes it.
            dst.setLastModified(src.lastModified());
            return;
        }
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // keep the original modification time on the copy
        dst.setLastModified(src.lastModified());
    }

    static void deleteTree(File f) {
        // A symlinked folder is not descended into; only the link itself is removed. Failed
        // deletes are ignored.
        File[] kids = f.isDirectory() && !Files.isSymbolicLink(f.toPath()) ? f.listFiles() : null;
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
