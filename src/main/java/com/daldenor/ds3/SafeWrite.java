package com.daldenor.ds3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

// Writes files through a temporary file and a rename, so a reset leaves either the old or the new
// content; reading tolerates the NUL bytes a hard reset can leave behind.
final class SafeWrite {

    private SafeWrite() {
    }

    // What ends up readable under the name is all of it or nothing - never a half-written
    // file.
    static void write(File file, byte[] data) throws IOException {
        // The temporary file sits beside the target, so the rename stays on one file system. A
        // .tmp left by an interrupted write is overwritten here.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(data);
            out.flush();
            // Content reaches storage before the rename.
            out.getFD().sync();
        } catch (IOException e) {
            temp.delete();
            throw e;
        }
        try {
            Files.move(temp.toPath(), file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            // falls back to a plain rename where the atomic move fails
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Cannot write " + file + ": " + e);
            }
        }
        // Makes the rename itself durable.
        syncFolder(file.getAbsoluteFile().getParentFile());
    }

    static void write(File file, String text) throws IOException {
        write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    static void writeLines(File file, List<String> lines) throws IOException {
        StringBuilder text = new StringBuilder();
        // Every line, including the last, ends in '\n'. An empty list writes an empty file.
        for (String line : lines) text.append(line).append('\n');
        write(file, text.toString());
    }

    // Syncs the folder so the rename reaches storage; skipped on any failure.
    private static void syncFolder(File directory) {
        if (directory == null) return;
        try (FileChannel dir = FileChannel
                .open(directory.toPath(), StandardOpenOption.READ)) {
            dir.force(true);
        } catch (Throwable skip) {
            // not every platform can sync a directory
        }
    }

    // Null for a missing file and for one of nothing but NUL bytes.
    static String readText(File file) throws IOException {
        if (!file.isFile()) return null;
        byte[] bytes = Files.readAllBytes(file.toPath());
        // NUL bytes come from a hard reset before the data reached storage: they are dropped and
        // the rest is taken as the content. If only NUL is there, the file counts as missing.
        int nulls = 0;
        // Counting first lets the usual NUL-free file be decoded straight away, without a copy.
        for (byte b : bytes) if (b == 0) nulls++;
        if (nulls == 0) return new String(bytes, StandardCharsets.UTF_8);
        byte[] kept = new byte[bytes.length - nulls];
        for (int source = 0, target = 0; source < bytes.length; source++)
            if (bytes[source] != 0) kept[target++] = bytes[source];
        String text = new String(kept, StandardCharsets.UTF_8);
        // Whitespace left over after dropping NULs also counts as missing, e.g. 4096 bytes of
        // which 4090 are NUL and 6 are spaces.
        if (text.trim().isEmpty()) {
            log(file.getName() + " is " + bytes.length
                    + " NUL bytes (a hard reset before it reached storage): taken as missing");
            return null;
        }
        log(file.getName() + ": " + nulls + " NUL bytes of " + bytes.length
                + " ignored (a hard reset before it reached storage)");
        return text;
    }

    static List<String> readLines(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        String text = readText(file);
        if (text == null) return lines;
        // The -1 limit keeps empty lines, and only the one empty string after the final newline is
        // dropped. "a\nb\n" gives [a, b], while "a\n\n" gives [a, ""].
        for (String line : text.split("\r?\n", -1)) lines.add(line);
        if (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty())
            lines.remove(lines.size() - 1);
        return lines;
    }

    // Rewrites a file holding NUL bytes without them; one of nothing but NUL bytes is removed or
    // emptied. Returns whether the file needed it.
    static boolean repair(File file) {
        try {
            if (!file.isFile()) return false;
            byte[] bytes = Files.readAllBytes(file.toPath());
            boolean damaged = false;
            for (byte b : bytes) if (b == 0) {
                damaged = true;
                break;
            }
            if (!damaged) return false;
            String text = readText(file);
            if (text == null) {
                // If the file cannot be deleted, overwriting it with zero bytes still leaves no
                // NUL bytes.
                if (!file.delete()) write(file, new byte[0]);
            } else
                write(file, text);
            return true;
        } catch (IOException e) {
            log("cannot repair " + file.getName() + ": " + e);
            return false;
        }
    }

    // Looked up by reflection so the class also runs outside Android, where it falls back to
    // standard error.
    private static void log(String line) {
        try {
            // Logged as a warning under the tag "Bloodborne".
            Class.forName("android.util.Log").getMethod("w", String.class, String.class)
                    .invoke(null, "Bloodborne", line);
        } catch (Throwable unmocked) {
            System.err.println("Bloodborne: " + line);
        }
    }
}
