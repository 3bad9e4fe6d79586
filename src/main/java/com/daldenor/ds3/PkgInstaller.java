package com.daldenor.ds3;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Installs Dark Souls III game ({@code gd}) and update ({@code gp}) PKGs.
 * Only homebrew (fake) PKGs can be read; they are unpacked into a staging
 * folder by the {@code ps4-pkg-tool} executable. A base game PKG replaces the
 * whole game folder, an update PKG is merged into the installed game.
 */
final class PkgInstaller {

    /** Free space required on top of the PKG size. */
    static final long GAME_MARGIN = 1024L * 1024 * 1024;
    static final long GIB = 1024L * 1024 * 1024;
    static final long MIB = 1024L * 1024;

    /** Header bytes read from the start of a PKG. */
    private static final int HEADER = 0x440;

    /** Progress lines printed by the tool: bytes done and bytes total. */
    private static final Pattern PROGRESS = Pattern.compile("Progress-bytes: (\\d+) (\\d+)");

    @SuppressWarnings("serial")
    static class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    /** The PKG failed its own integrity check. It is itself a Failure. */
    @SuppressWarnings("serial")
    static final class Damaged extends Failure {
        Damaged(String message) {
            super(message);
        }
    }

    @FunctionalInterface
    interface Progress {
        /** Called with (0,0,label) to switch phase; otherwise with the bytes
         *  done and the byte total of the current phase. */
        void progress(long bytesDone, long bytesTotal, String label);
    }

    /** Outcome of one install. */
    static final class GameResult {
        /** "gd" base game, "gp" update, null for any other category. */
        String category;
        /** Game folder path, or null when nothing was installed. */
        String gameDir;
        /** Title id from param.sfo, or else taken from the content id. */
        String titleId;
        /** APP_VER from param.sfo. */
        String appVer;
        /** What to do next ("Install the update PKG ..."). */
        String next;
        /** True when the install completed. */
        boolean ok;
        /** True when the game check found no problem after this install. */
        boolean ready;
        /** Why this result is not ok, in plain words. */
        String problem;
        /** The failed PKG-integrity check's summary, or null. */
        String damaged;
    }

    /** Title ids this installer accepts. */
    Set<String> titles;
    /** The ps4-pkg-tool executable, or null when missing. */
    private final File tool;
    /** Free-space query; replaceable. */
    Space space = new Space() {
        public long free(File folder) {
            return FsUtil.freeSpace(folder);
        }
    };
    /** Game check run after an install; replaceable. */
    Checker checker = new Checker() {
        public GameCheck.Found problem(File path) {
            return GameCheck.problem(path, GameCheck.skipped());
        }
        public String explain(GameCheck.Found why) {
            return GameCheck.explain(why);
        }
    };
    private final Consumer<String> log;

    /** Free bytes on the drive holding a folder. */
    interface Space {
        long free(File folder);
    }

    /** Checks an installed game folder: problem out, null when none. */
    interface Checker {
        GameCheck.Found problem(File game) throws Exception;
        String explain(GameCheck.Found found);
    }

    PkgInstaller(File pkgTool, Consumer<String> log) {
        this.tool = pkgTool;
        // A copy, so editing titles leaves GameCheck.DS3_TITLES unchanged.
        this.titles = new HashSet<>(GameCheck.DS3_TITLES);
        // A null log becomes a no-op, so log.accept never needs a null check.
        this.log = log != null ? log : new Consumer<String>() {
            public void accept(String line) {
            }
        };
    }

    /** Bytes as gigabytes with one decimal, e.g. "1.5 GB". */
    static String gigabytes(long bytes) {
        // Example: 1610612736 bytes is exactly 1.5 GiB and gives "1.5 GB". 1342177280 bytes is
        // 1.25 GiB and rounds half-even to "1.2 GB".
        return new BigDecimal(bytes / (double) GIB)
                .setScale(1, RoundingMode.HALF_EVEN)
                .toPlainString() + " GB";
    }

    /** The PKG header fields this installer needs. */
    static final class Header {
        String contentId;
        long contentType;
        long size;
        Map<String, Object> sfo;
    }

    static final String ENCRYPTED =
            "This PKG is encrypted for a retail PS4 and can't be read; "
            + "only homebrew (fake) PKGs are supported";

    /**
     * Reads the fields this installer needs from a PKG: the PS4 magic, the
     * content id, the content type, the declared PKG size and the param.sfo
     * entry. The declared size is checked against the real file size so a
     * cut-short PKG is reported in plain words. The sfo is null when it can't
     * be found or read. Fails with a plain Failure on anything unreadable.
     */
    static Header readPkg(File pkg) throws Failure {
        try {
            long fileSize = pkg.length();
            if (!pkg.isFile()) {
                throw new IOException(pkg + " (No such file or directory)");
            }
            try (RandomAccessFile in = new RandomAccessFile(pkg, "r")) {
                byte[] head = new byte[HEADER];
                int got = 0;
                while (got < head.length) {
                    int read = in.read(head, got, head.length - got);
                    if (read <= 0) {
                        break;
                    }
                    got += read;
                }
                // The magic is checked before the length, so a short file of another kind is
                // called "not a PS4 PKG" rather than "incomplete".
                if (got < 4 || head[0] != 0x7f || head[1] != 'C'
                        || head[2] != 'N' || head[3] != 'T') {
                    throw new Failure("This is not a PS4 PKG file");
                }
                if (got < head.length) {
                    throw new Failure("This PKG file is incomplete");
                }
                Header h = new Header();
                // The content id runs from 0x40 up to the first NUL, at most 0x24 (36) bytes.
                int end = 0x40;
                while (end < 0x64 && head[end] != 0) {
                    end++;
                }
                h.contentId = new String(head, 0x40, end - 0x40,
                        Charset.forName("ISO-8859-1"));
                h.contentType = be32(head, 0x74);
                h.size = be64(head, 0x430);
                // be64 gives a negative long when the top bit is set. The unsigned compare still
                // treats that value as huge, so such a size counts as larger than the file and is
                // reported as incomplete.
                if (Long.compareUnsigned(h.size, fileSize) > 0) {
                    throw new Failure("This PKG file is incomplete (the download"
                            + " or copy was cut short)");
                }
                // Look for the param.sfo entry (id 0x1000) among the first
                // 4096 entries of the table of contents.
                long files = be32(head, 0x10);
                long tableOffset = be32(head, 0x18);
                // Any error in the table scan leaves sfo null instead of failing the read.
                // installGame then reports the PKG as damaged.
                try {
                    in.seek(tableOffset);
                    // At most 4096 entries of 32 bytes are scanned, whatever count the header
                    // claims. A short entry ends the scan.
                    for (long i = 0; i < Math.min(files, 4096L); i++) {
                        byte[] entry = new byte[32];
                        int gotEntry = 0;
                        while (gotEntry < entry.length) {
                            int read = in.read(entry, gotEntry,
                                    entry.length - gotEntry);
                            if (read <= 0) {
                                break;
                            }
                            gotEntry += read;
                        }
                        if (gotEntry < entry.length) {
                            break;
                        }
                        long id = be32(entry, 0x00);
                        long offset = be32(entry, 0x10);
                        long size = be32(entry, 0x14);
                        // The 1 MiB cap bounds the buffer and keeps the int cast below from
                        // overflowing.
                        if (id == 0x1000 && size > 0 && size <= MIB) {
                            long resume = in.getFilePointer();
                            in.seek(offset);
                            byte[] sfo = new byte[(int) size];
                            int filled = 0;
                            while (filled < sfo.length) {
                                int read = in.read(sfo, filled,
                                        sfo.length - filled);
                                if (read <= 0) {
                                    break;
                                }
                                filled += read;
                            }
                            h.sfo = Sfo.parse(filled == sfo.length ? sfo
                                    : Arrays.copyOf(sfo, filled));
                            in.seek(resume);
                            break;
                        }
                    }
                } catch (Sfo.Invalid | IOException ignored) {
                    h.sfo = null;
                }
                return h;
            }
        } catch (IOException e) {
            throw new Failure("Can't read the PKG: " + FsUtil.strerror(e));
        }
    }

    private static long be32(byte[] b, int at) {
        // Masking with 0xFFL stops sign extension of negative bytes, so the result is never
        // negative. Example: bytes 00 00 04 40 give 0x440 = 1088.
        return ((b[at] & 0xFFL) << 24) | ((b[at + 1] & 0xFFL) << 16)
                | ((b[at + 2] & 0xFFL) << 8) | (b[at + 3] & 0xFFL);
    }

    private static long be64(byte[] b, int at) {
        // The high word is shifted into bits 32 to 63, so a first byte of 0x80 or more gives a
        // negative long.
        return (be32(b, at) << 32) | be32(b, at + 4);
    }

    /**
     * Verifies the PKG's own integrity before it is unpacked. A damaged PKG
     * is a {@link Damaged} failure; a read error is a plain Failure. An
     * internal failure of the checker is logged and the install proceeds.
     */
    private void verifyPkg(File pkg, Progress progress, BooleanSupplier signalled)
            throws Failure {
        PkgVerifier.Report report;
        try {
            progress.progress(0, 0, PkgVerifier.LABEL);
            report = PkgVerifier.verify(pkg, progress, signalled);
        } catch (CancellationException cancelled) {
            // CancellationException is a RuntimeException, so it is rethrown here first. Otherwise
            // the catch below would log it as a skipped check and let the install go on.
            throw cancelled;
        } catch (IOException e) {
            throw new Failure("Can't read the PKG: " + FsUtil.strerror(e));
        } catch (RuntimeException e) {
            log.accept("PKG check skipped: " + describe(e));
            return;
        }
        log.accept("PKG check: " + report.bytesRead + " bytes read, matched "
                + report.matched + ", damaged " + report.damaged.size());
        if (!report.ok()) {
            throw new Damaged(report.describe());
        }
    }

    /** Removes staging folders left behind by an earlier install. */
    static void removeStaging(File parentDir) {
        String[] names = parentDir.list();
        if (names != null) {
            for (String name : names) {
                // This also matches the parked ".staging-old-" folders that a base-game install
                // leaves if it stops before its cleanup.
                if (name.startsWith(".staging-")) {
                    FsUtil.deleteTree(new File(parentDir, name));
                }
            }
        }
    }

    private static String randomHex() {
        byte[] rand = new byte[4];
        new SecureRandom().nextBytes(rand);
        StringBuilder hex = new StringBuilder();
        for (byte b : rand) {
            // Masking with 0xFF keeps negative bytes at two digits, e.g. -1 gives "ff". Four bytes
            // give eight hex digits.
            hex.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        }
        return hex.toString();
    }

    private static File newStaging(File parentDir) throws IOException {
        while (true) {
            File staging = new File(parentDir, ".staging-" + randomHex());
            try {
                // createDirectory fails on an existing name, so the folder returned was made by
                // this call and no other run shares it.
                Files.createDirectory(staging.toPath());
                return staging;
            } catch (FileAlreadyExistsException nameTaken) {
                // Astronomically unlikely; pick another name.
            }
        }
    }

    /** The single real folder inside a staging folder, or null when there
     *  is none or more than one. Symlinked entries never count. */
    static File extractedRoot(File staging) {
        List<File> dirs = new ArrayList<>();
        for (String name : FsUtil.names(staging)) {
            File entry = new File(staging, name);
            // Plain files beside the folder are ignored. Two folders, or none, give null.
            if (entry.isDirectory() && !FsUtil.isSymlink(entry)) {
                dirs.add(entry);
            }
        }
        return dirs.size() == 1 ? dirs.get(0) : null;
    }

    /**
     * Runs the PKG tool, watching its output for progress
     * ("Progress-bytes: done total") and checking the free space once the
     * total is known. A cancel flag destroys the tool; its partial staging
     * folder is deleted by the caller. The last output lines decide the
     * message when the tool fails.
     */
    private void runTool(File pkg, File staging, long margin, File parentDir,
            Progress progress, BooleanSupplier cancelled) throws Failure {
        if (tool == null || !tool.isFile() || !tool.canExecute()) {
            throw new Failure("The PKG tool is missing from this installation"
                    + " (ps4-pkg-tool)");
        }
        final Deque<String> tail = new ArrayDeque<>();
        // Error output is merged into standard output, so one reader drains both and error text
        // lands in the tail.
        ProcessBuilder cmd = new ProcessBuilder(tool.getPath(), pkg.getPath(),
                staging.getPath())
                .redirectErrorStream(true);
        // Keep the host's library path settings away from the tool.
        cmd.environment().remove("LD_LIBRARY_PATH");
        cmd.environment().remove("LD_PRELOAD");
        final Process process;
        try {
            process = cmd.start();
        } catch (IOException e) {
            throw new Failure("Can't run the PKG tool: " + FsUtil.strerror(e));
        }
        try {
            // With its input closed, any read by the tool hits end of input instead of waiting.
            process.getOutputStream().close();
        } catch (IOException ignored) {
            // Nothing is ever written to the tool.
        }
        // Polls the cancel flag every 100 ms. After destroy, the tool gets 5 seconds before it is
        // killed forcibly.
        Thread killer = new Thread(new Runnable() {
            public void run() {
                while (process.isAlive()) {
                    if (cancelled.getAsBoolean()) {
                        process.destroy();
                        try {
                            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                                process.destroyForcibly();
                            }
                        } catch (InterruptedException e) {
                            process.destroyForcibly();
                        }
                        return;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException stop) {
                        break;
                    }
                }
            }
        }, "PkgTool-cancel");
        // As a daemon, the watcher never keeps the JVM alive. It is also interrupted once the tool
        // has exited.
        killer.setDaemon(true);
        killer.start();
        boolean finished;
        try {
            try (BufferedReader out = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), "UTF-8"))) {
                boolean checkedSpace = false;
                String line;
                while ((line = out.readLine()) != null) {
                    Matcher progressMatch = PROGRESS.matcher(line);
                    long total = 0;
                    long done;
                    boolean sawProgress = false;
                    if (progressMatch.matches()) {
                        try {
                            done = Long.parseLong(progressMatch.group(1));
                            total = Long.parseLong(progressMatch.group(2));
                            sawProgress = true;
                        } catch (NumberFormatException ignored) {
                            done = 0;
                        }
                    } else {
                        done = 0;
                    }
                    if (!sawProgress) {
                        if (!line.trim().isEmpty()) {
                            // Only the last 12 non-blank, non-progress lines are kept for the
                            // failure message; every such line is still logged.
                            if (tail.size() >= 12) {
                                tail.removeFirst();
                            }
                            tail.addLast(line);
                            log.accept(line);
                        }
                        continue;
                    }
                    // Only the first progress line with a nonzero total triggers the check, with
                    // needed = total + margin. Example: 20 GiB + 1 GiB gives "21.0 GB needed".
                    if (!checkedSpace && total != 0) {
                        checkedSpace = true;
                        long free = space.free(parentDir);
                        long needed = total + margin;
                        if (free < needed) {
                            process.destroyForcibly();
                            throw new Failure("Not enough free space: "
                                    + gigabytes(needed) + " needed (the files "
                                    + "take " + gigabytes(total) + "), "
                                    + gigabytes(free) + " available");
                        }
                    }
                    progress.progress(done, total, "Extracting");
                }
            } catch (IOException e) {
                // Destroying the tool on cancel can break the pipe. That read error is swallowed
                // here and reported as a cancellation after the wait.
                if (!cancelled.getAsBoolean()) {
                    throw new Failure("Can't run the PKG tool: "
                            + FsUtil.strerror(e));
                }
            }
            try {
                finished = process.waitFor() == 0;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new CancellationException();
            }
        } finally {
            // Reached on every way out, including the not-enough-space throw. The tool is killed
            // and waited for, so it no longer writes into the staging folder the caller deletes.
            if (process.isAlive()) {
                process.destroyForcibly();
                try {
                    process.waitFor();
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
            killer.interrupt();
        }
        // This is checked before the exit status, so a tool killed on cancel is reported as a
        // cancellation rather than as a damaged or encrypted PKG.
        if (cancelled.getAsBoolean()) {
            throw new CancellationException();
        }
        if (!finished) {
            StringBuilder text = new StringBuilder();
            for (String kept : tail) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(kept);
            }
            // Low space is tested before the output text, so a tool that ran out of room is never
            // reported as damaged or encrypted.
            if (space.free(parentDir) < 16 * MIB) {
                throw new Failure("Not enough free space to unpack the PKG");
            }
            String message = text.toString();
            if (message.contains("file size is different")
                    || message.contains("bigger than pkg size")) {
                throw new Failure("This PKG file is damaged or incomplete");
            }
            // Any other nonzero exit is reported as an encrypted PKG.
            throw new Failure(ENCRYPTED);
        }
    }

    private static Map<String, Object> extractedSfo(File root) {
        File sfo = new File(new File(root, "sce_sys"), "param.sfo");
        try {
            return Sfo.parse(Files.readAllBytes(sfo.toPath()));
        } catch (IOException | Sfo.Invalid gone) {
            return null;
        }
    }

    private static String describe(Exception e) {
        return e.getClass().getSimpleName() + ": " + e.getMessage();
    }

    /** Bytes of regular files (and symlinks) under a folder. */
    private static long treeBytes(File folder) {
        long bytes = 0;
        File[] children = folder.listFiles();
        if (children == null) {
            return bytes;
        }
        for (File child : children) {
            try {
                // Symlinks are sized by the link itself and never followed, so a link to a folder
                // adds no folder contents. Entries that can't be read count as zero.
                bytes += FsUtil.isSymlink(child) || !child.isDirectory()
                        ? Files.readAttributes(child.toPath(),
                                BasicFileAttributes.class,
                                LinkOption.NOFOLLOW_LINKS).size()
                        : treeBytes(child);
            } catch (IOException ignored) {
            }
        }
        return bytes;
    }

    /** Reports merge progress, at most once per STEP bytes and at the end. */
    private static final class MoveProgress implements Moved {
        /** How much must move before another progress line is sent. */
        static final long STEP = 32 * MIB;

        long done;
        /**
         * Starting at -1 sends the first report once done reaches STEP - 1 bytes. done >= total
         * also fires on the last file, and on every file when total is 0.
         */
        long shown = -1;
        final long total;
        final String label;
        final Progress progress;

        MoveProgress(long total, String label, Progress progress) {
            this.total = total;
            this.label = label;
            this.progress = progress;
            progress.progress(0, total, label);
        }

        public void moved(long bytes) {
            done += bytes;
            if (done - shown >= STEP || done >= total) {
                shown = done;
                // Capped at total, because treeBytes counts unreadable entries as zero and can
                // come out below what is moved.
                progress.progress(Math.min(done, total), total, label);
            }
        }
    }

    /** Notified with the size of each file moved into the game folder. */
    private interface Moved {
        void moved(long bytes);
    }

    /** Names (case-folded) that a merge moves after all other entries of
     *  their folder. */
    private static final Set<String> LAST_NAMES =
            new HashSet<>(Arrays.asList("eboot.bin", "sce_sys", "param.sfo"));

    /**
     * Moves a staged folder's files into the target folder, replacing files
     * of the same name (matched case-insensitively) and adding new ones.
     * Entries in {@link #LAST_NAMES} are moved after the rest of their
     * folder.
     */
    private static void mergeTree(File staging, File target, Moved moved,
            BooleanSupplier signalled) throws IOException {
        // A symlink or plain file where a folder is staged is deleted and replaced by a real
        // folder, so nothing is merged through a link.
        if (FsUtil.isSymlink(target) || target.exists() && !target.isDirectory()) {
            Files.delete(target.toPath());
        }
        if (!target.isDirectory() && !target.mkdir()) {
            throw new IOException("Cannot create " + target);
        }
        // One representative entry per name casing already in the target.
        Map<String, String> targetNames = new HashMap<>();
        for (String name : FsUtil.names(target)) {
            // When several target names fold to the same key, the first one listed wins, and a
            // staged entry replaces that one.
            if (!targetNames.containsKey(FsUtil.casefold(name))) {
                targetNames.put(FsUtil.casefold(name), name);
            }
        }
        List<String> names = FsUtil.names(staging);
        // Names in LAST_NAMES sort after all others, and the rest follow FsUtil.compare. A merge
        // that stops partway, by cancel or error, has then not yet replaced eboot.bin, sce_sys or
        // param.sfo in that folder.
        Collections.sort(names, new Comparator<String>() {
            public int compare(String a, String b) {
                boolean lastA = LAST_NAMES.contains(FsUtil.casefold(a));
                boolean lastB = LAST_NAMES.contains(FsUtil.casefold(b));
                if (lastA != lastB) {
                    return lastA ? 1 : -1;
                }
                return FsUtil.compare(a, b);
            }
        });
        for (String name : names) {
            File from = new File(staging, name);
            String existing = targetNames.get(FsUtil.casefold(name));
            File to = new File(target, existing != null ? existing : name);
            if (from.isDirectory() && !FsUtil.isSymlink(from)) {
                mergeTree(from, to, moved, signalled);
                continue;
            }
            // Cancellation is polled once per file, never in the middle of a move, so the target
            // only ever gains whole files.
            if (signalled.getAsBoolean()) {
                throw new CancellationException();
            }
            // The size is read before the move, since the source path is gone afterwards.
            long size = Files.readAttributes(from.toPath(), BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS).size();
            // A real folder under the same name is removed so the file can take its place.
            if (to.isDirectory() && !FsUtil.isSymlink(to)) {
                FsUtil.deleteTree(to);
            }
            // ATOMIC_MOVE makes each file appear whole under its final name. It needs a same-drive
            // rename, which the staging folder's place next to the game folder is meant to give.
            Files.move(from.toPath(), to.toPath(),
                    StandardCopyOption.ATOMIC_MOVE);
            if (moved != null) {
                moved.moved(size);
            }
        }
    }

    /**
     * Returns the folder that holds the game folder and the game folder
     * itself. When the selected folder is neither a game (no eboot.bin) nor
     * named after a known title, the game goes into a subfolder named after
     * the title id; otherwise the selected folder is the game folder. Fails
     * when the selected folder is named after another known title.
     */
    private File[] gameLayout(File selected, String titleId)
            throws Failure {
        if (!new File(selected, "eboot.bin").isFile()
                && !titles.contains(selected.getName())) {
            return new File[] {selected, new File(selected, titleId)};
        }
        if (titles.contains(selected.getName()) && !selected.getName().equals(titleId)) {
            throw new Failure("This PKG is for " + titleId + ", but the folder "
                    + selected.getName() + " is for another release");
        }
        // getAbsoluteFile gives a relative path a parent to stage in.
        return new File[] {selected.getAbsoluteFile().getParentFile(), selected};
    }

    /**
     * Installs one PKG: check it, unpack it to a staging folder, move the
     * game into place and check the result.
     */
    GameResult installGame(File pkg, File target, boolean overwrite, Progress progress, BooleanSupplier signalled) {
        return installGame(pkg, target, overwrite, progress, signalled, true);
    }

    GameResult installGame(File pkg, File target, boolean overwrite, Progress progress, BooleanSupplier signalled, boolean verify) {
        GameResult result = new GameResult();
        // Folders to delete afterwards: [0] the staging folder, [1] the
        // replaced game folder.
        File[] cleanup = {null, null};
        try {
            installGame(result, cleanup, pkg, target, overwrite, progress, signalled, verify);
            result.ok = true;
        } catch (Damaged damaged) {
            result.problem = damaged.getMessage();
            result.damaged = result.problem;
        } catch (Failure failed) {
            result.problem = failed.getMessage();
        } catch (CancellationException cancelled) {
            // Cancellation passes through to the caller, but the finally below still deletes the
            // staging and parked folders first.
            throw cancelled;
        } catch (Exception e) {
            result.problem = "Install failed: " + describe(e);
        } finally {
            for (File leftover : cleanup) {
                if (leftover != null) {
                    FsUtil.deleteTree(leftover);
                }
            }
        }
        return result;
    }

    /**
     * Reads the title id and category from a param.sfo into the result and
     * returns them; fails for an unsupported title or a category other than
     * gd or gp.
     */
    private String[] identify(GameResult result, Map<String, Object> sfo, String contentId)
            throws Failure {
        String titleId = Sfo.text(sfo, "TITLE_ID");
        if (titleId == null) {
            // The content id carries the title id from its 8th character on.
            titleId = contentId.length() > 7
                    ? contentId.substring(7, Math.min(16, contentId.length())) : "";
        }
        String category = Sfo.text(sfo, "CATEGORY");
        // The result is filled before the checks, so a refused PKG still reports its title,
        // category and version.
        result.titleId = titleId;
        result.category = "gd".equals(category) || "gp".equals(category) ? category : null;
        result.appVer = Sfo.text(sfo, "APP_VER");
        if (!titles.contains(titleId)) {
            throw new Failure("This PKG is for " + titleId
                    + ", which isn't a Dark Souls III release this app supports");
        }
        if (!"gd".equals(category) && !"gp".equals(category)) {
            throw new Failure("This PKG is " + (category == null ? "unknown" : category)
                    + " content; only the game (gd) and its update (gp) can be installed");
        }
        return new String[] {titleId, category};
    }

    private void installGame(GameResult result, File[] cleanup, File pkg, File target,
            boolean overwrite, Progress progress, BooleanSupplier signalled, boolean verify)
            throws Exception {
        Header header = readPkg(pkg);
        if (header.sfo == null) {
            throw new Failure("This PKG is damaged: its param.sfo can't be read");
        }
        String[] kind = identify(result, header.sfo, header.contentId);
        String titleId = kind[0];
        String category = kind[1];
        File[] layout = gameLayout(target, titleId);
        File parentDir = layout[0];
        File gameDir = layout[1];
        boolean installed = new File(gameDir, "eboot.bin").isFile();
        File old = null;
        if (installed) {
            String installedId = null;
            try {
                installedId = Sfo.text(Sfo.parse(Files.readAllBytes(
                        new File(new File(gameDir, "sce_sys"), "param.sfo").toPath())),
                        "TITLE_ID");
            } catch (IOException | Sfo.Invalid unreadable) {
                // An unreadable param.sfo doesn't stop the install.
            }
            // An unreadable installed param.sfo leaves installedId null and lets the install go
            // on.
            if (installedId != null && !installedId.equals(titleId)) {
                throw new Failure("The game in " + gameDir.getName() + " is " + installedId
                        + ", but this PKG is for " + titleId);
            }
        }
        if (category.equals("gd") && installed && !overwrite) {
            throw new Failure("A game is already installed there");
        }
        if (category.equals("gp") && !installed) {
            throw new Failure("There is no game to update in " + gameDir.getPath()
                    + ": install the base game PKG for " + titleId + " first");
        }
        if (!parentDir.isDirectory() && !parentDir.mkdirs()) {
            throw new Failure("Can't create the folder: "
                    + (parentDir.exists() ? "File exists" : "Permission denied"));
        }
        // Leftovers are deleted before free space is measured, so their bytes count as free.
        removeStaging(parentDir);
        // This is an early check from the declared PKG size; e.g. a 30 GiB PKG needs "31.0 GB".
        // runTool checks again once the tool reports the unpacked total.
        long needed = header.size + GAME_MARGIN;
        if (space.free(parentDir) < needed) {
            throw new Failure("Not enough free space: " + gigabytes(needed) + " needed, "
                    + gigabytes(space.free(parentDir)) + " available");
        }
        if (verify) {
            verifyPkg(pkg, progress, signalled);
        }
        File staging = newStaging(parentDir);
        cleanup[0] = staging;
        runTool(pkg, staging, GAME_MARGIN, parentDir, progress, signalled);
        // Switches phase; the next calls report merge bytes or nothing until the check starts.
        progress.progress(0, 0, "Installing");
        File root = extractedRoot(staging);
        Map<String, Object> sfo = root != null ? extractedSfo(root) : null;
        if (root == null || sfo == null) {
            throw new Failure(header.sfo != null ? ENCRYPTED : "This PKG has no param.sfo");
        }
        // The unpacked param.sfo is checked again against the header's. A mismatch stops the
        // install before any game files are touched.
        String[] unpacked = identify(result, sfo, header.contentId);
        if (!unpacked[0].equals(titleId) || !unpacked[1].equals(category)) {
            throw new Failure("The PKG changed while it was unpacked");
        }
        if (category.equals("gd")) {
            // Park the previous game folder, and put it back if the move fails.
            if (gameDir.exists() || FsUtil.isSymlink(gameDir)) {
                old = new File(parentDir, ".staging-old-" + randomHex());
                // On success the parked previous game is deleted by the caller's finally.
                cleanup[1] = old;
                Files.move(gameDir.toPath(), old.toPath());
            }
            try {
                Files.move(root.toPath(), gameDir.toPath());
            } catch (IOException e) {
                if (old != null) {
                    Files.move(old.toPath(), gameDir.toPath());
                }
                throw e;
            }
            result.gameDir = gameDir.getPath();
        } else {
            mergeTree(root, gameDir, new MoveProgress(treeBytes(root), "Installing", progress),
                    signalled);
            result.gameDir = gameDir.getPath();
        }
        progress.progress(0, 0, "Checking");
        GameCheck.Found found;
        try {
            found = checker.problem(gameDir);
        } catch (Exception e) {
            throw new Failure("Couldn't check the game files: " + describe(e));
        }
        if (found == null) {
            result.ready = true;
        } else {
            // A missing update is the only problem that still counts as a finished install: ok
            // stays true, ready stays false, and next says what to install.
            if (!found.kind.equals("missing_update")) {
                throw new Failure(checker.explain(found));
            }
            result.next = "Install the update PKG for " + titleId;
        }
    }
}
