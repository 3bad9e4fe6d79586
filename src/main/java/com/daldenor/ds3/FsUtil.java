package com.daldenor.ds3;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

// File system and string helpers.
final class FsUtil {

    private FsUtil() {}

    // Case-folded codepoint order; names equal after folding fall back to exact
    // codepoint order.
    static final Comparator<String> FOLDED = new Comparator<String>() {
        @Override public int compare(String a, String b) {
            // Upper then lower folds more than lowercasing alone: "straße" and "STRASSE" both fold
            // to "strasse".
            int r = FsUtil.compare(a.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT),
                            b.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT));
            // The exact tie-break keeps the order total, so distinct names never compare as 0.
            return r != 0 ? r : FsUtil.compare(a, b);
        }
    };

    static String casefold(String s) {
        return s.toUpperCase(Locale.ROOT).toLowerCase(Locale.ROOT);
    }

    static int compare(String a, String b) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            int ca = Character.codePointAt(a, i);
            int cb = Character.codePointAt(b, j);
            // Comparing code points, not UTF-16 units, keeps supplementary characters above U+E000
            // to U+FFFF, where surrogate values would sort them lower.
            if (ca != cb) return ca < cb ? -1 : 1;
            i += Character.charCount(ca);
            j += Character.charCount(cb);
        }
        // Once one string runs out, the one with characters left sorts later, so a prefix comes
        // first.
        return Integer.compare(a.length() - i, b.length() - j);
    }

    // Every name in a directory, sorted by codepoint.
    static List<String> names(File dir) {
        String[] v = dir.list();
        List<String> names = new ArrayList<>();
        // list gives null for a non-directory or an I/O error; both yield an empty list.
        if (v != null) Collections.addAll(names, v);
        Collections.sort(names, CODEPOINTS);
        return names;
    }

    static final Comparator<String> CODEPOINTS = new Comparator<String>() {
        @Override public int compare(String a, String b) {
            return FsUtil.compare(a, b);
        }
    };

    static boolean isSymlink(File f) {
        // The final path element itself, never what it points at.
        return Files.isSymbolicLink(f.toPath());
    }

    // The real path if it can be resolved; otherwise the normalized absolute path,
    // following symlinks at its final element by hand for at most 40 hops.
    static File resolve(File p) {
        Path abs = p.toPath().toAbsolutePath();
        try {
            return abs.toRealPath().toFile();
        } catch (IOException ignored) {
            Path out = abs.normalize();
            // The 40-hop cap ends symlink loops; the result may still be a dangling link or a path
            // that does not exist.
            for (int hops = 0; hops < 40 && Files.isSymbolicLink(out); hops++) {
                try {
                    // A relative link target is taken from the link's own directory.
                    out = out.getParent().resolve(Files.readSymbolicLink(out)).normalize();
                } catch (IOException e) {
                    break;
                }
            }
            return out.toFile();
        }
    }

    // Like resolve, but a nonexistent path fails.
    static File resolveStrict(File p) throws IOException {
        // exists follows symlinks, so a dangling link fails here too.
        if (!p.exists()) throw new NoSuchFileException(p.getPath());
        return resolve(p);
    }

    // The entry a name refers to, whatever case was typed for it.
    static File child(File dir, String name) {
        if (dir.isDirectory()) {
            String folded = casefold(name);
            // Among several entries that fold equal, the first in codepoint order wins; no match
            // keeps the typed name.
            for (String entry : names(dir))
                if (casefold(entry).equals(folded)) return new File(dir, entry);
        }
        return new File(dir, name);
    }

    // Post-order, without descending into symlinked directories.
    static void deleteTree(File f) {
        if (f == null) return;
        if (!isSymlink(f) && f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteTree(k);
        }
        f.delete();
    }

    // The reason of an IOException: a message ending in " (reason)" yields just
    // the reason, any other message is returned whole.
    static String strerror(IOException e) {
        String s = e.getMessage();
        if (s == null) return e.toString();
        // For "open failed: ENOENT (No such file or directory)" this yields "No such file or
        // directory".
        int open = s.lastIndexOf(" (");
        int close = s.lastIndexOf(')');
        if (open >= 0 && close == s.length() - 1 && close > open)
            return s.substring(open + 2, close);
        return s;
    }

    static long freeSpace(File f) {
        return f.getUsableSpace();
    }

    // Trims whitespace, Unicode space characters and NEL from both ends.
    static String strip(String s) {
        int b = 0;
        int e = s.length();
        while (b < e && isSpace(s.charAt(b))) b++;
        while (e > b && isSpace(s.charAt(e - 1))) e--;
        return s.substring(b, e);
    }

    private static boolean isSpace(char c) {
        // NEL (0x85) passes neither test, and isSpaceChar adds no-break spaces that isWhitespace
        // leaves out.
        return Character.isWhitespace(c) || Character.isSpaceChar(c)
                || c == 0x85;
    }
}
