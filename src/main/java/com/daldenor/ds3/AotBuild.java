package com.daldenor.ds3;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Helpers for the AOT build: the command line, progress parsing, the time
 *  estimate and the phone-suitability plan (jobs / RAM / storage). */
final class AotBuild {

    /** The build's stages and their shares, in percent, of the whole build. */
    static final String[] STAGES = {"scan", "discover", "lift", "compile", "variants", "link"};
    /**
     * Parallel to STAGES by index and summing to 100; fractionOf divides by 100, and WEIGHTS[3] is
     * read elsewhere as compile's share.
     */
    static final double[] WEIGHTS = {1.0, 2.0, 2.0, 93.0, 1.0, 1.0};

    /** Calibration of the time estimate: estimate = serial +
     *  cpuSeconds / jobs * (referenceKhz / averageMaxKhz). */
    static final double THOR_CPU_SECONDS = 1400.0;
    /**
     * Frequencies are in kHz, as read from cpuinfo_max_freq. With 4 jobs at an average of
     * 1,400,000 kHz the estimate is 25 + 1400 / 4 * 2 = 725 s.
     */
    static final double THOR_KHZ = 2_800_000.0;
    static final double SERIAL_SECONDS = 25.0;

    /** Marker file of a finished build. */
    static final String BUILT = ".built";
    /** Number of shards the compile is split into. */
    static final int SHARDS = 64;

    /** Free storage a fresh build needs. */
    static final long STORAGE_NEED = 1_300L << 20;
    /** Free storage a resumed build needs. */
    static final long STORAGE_NEED_RESUME = 500L << 20;
    /** Memory of a build: a base plus a share per job. */
    static final double RAM_BASE_GB = 0.5;
    /**
     * One job needs 0.5 + 0.8 = 1.3 GB and four jobs need 3.7 GB.
     */
    static final double RAM_PER_JOB_GB = 0.8;
    /** Upper bound on parallel jobs. */
    static final int MAX_JOBS = 4;

    /** Optimisation level passed to the build. */
    static final String OPT = "-O2";

    /** Game files copied into the bundle directory. */
    static final String[] GAME_FILES = {"eboot.bin", "sce_module/libc.prx",
            "sce_module/libSceFios2.prx", "sce_sys/param.sfo"};

    /** Extra free storage required on top of the build's need to keep work files. */
    static final long KEEP_MARGIN = 1 << 30;

    /** Command line of the build program. */
    static List<String> command(String exe, String boot, String gameDir, String bundleDir,
                                String variants, String outDir, int jobs, boolean keepWork,
                                String manifest) {
        // The executable comes first, then the flags. --resume is always passed and --manifest
        // only when one is given.
        List<String> argv = new ArrayList<String>();
        argv.add(exe);
        argv.addAll(Arrays.asList(
                "--boot", boot,
                "--game-dir", gameDir,
                "--bundle-dir", bundleDir,
                "--variants", variants,
                "--so", outDir + "/libbbaot.so",
                "--stats", outDir + "/compile.txt",
                "--jobs", String.valueOf(jobs),
                "--shards", String.valueOf(SHARDS),
                OPT,
                "--no-nice",
                "--progress",
                "--resume"));
        if (manifest != null) {
            argv.addAll(Arrays.asList("--manifest", manifest));
        }
        // --clean-work is added only when the work files are not kept for a later build.
        if (!keepWork) {
            argv.add("--clean-work");
        }
        return argv;
    }

    /** Extra arguments when the bundle ships a ds3/ directory; empty otherwise. */
    static List<String> ds3Args(File bundleDir) {
        List<String> out = new ArrayList<String>();
        File ds3 = new File(bundleDir, "ds3");
        // Without a ds3/ directory no extra flags are added at all.
        if (!ds3.isDirectory()) {
            return out;
        }
        // The extra-entries flag is added only when the file exists.
        out.add("--host"); out.add("armv8.2");
        out.add("--tso=mono");
        File bundleEntries = new File(ds3, "extra_entries.txt");
        if (bundleEntries.isFile()) {
            out.add("--extra-entries"); out.add(bundleEntries.getPath());
        }
        return out;
    }

    /** Points the build at the ds3/ profile and dispatch guards when present. */
    static void ds3Env(File bundleDir, Map<String, String> env) {
        File ds3 = new File(bundleDir, "ds3");
        File profile = new File(ds3, "profile.profdata");
        File guards  = new File(ds3, "dispatch_guards.tsv");
        if (profile.isFile()) {
            env.put("BBR_PGO_USE", profile.getPath());
        }
        // The guard base is set only together with the guards file.
        if (guards.isFile()) {
            env.put("BBR_DISPATCH_GUARDS", guards.getPath());
            env.put("BBR_DISPATCH_GUARD_BASE", "reuse");
        }
    }

    static File workRoot(File buildDir) {
        return new File(buildDir, "aot-build");
    }

    static boolean built(File buildDir) {
        return new File(buildDir, BUILT).isFile();
    }

    /** The most shards finished by an earlier build in any built work directory. */
    static int keptShards(File buildDir) {
        int done = 0;
        // listFiles gives null when the work root is missing or unreadable, which counts as 0
        // shards.
        File[] workDirs = workRoot(buildDir).listFiles(File::isDirectory);
        if (workDirs != null) for (File d : workDirs) {
            if (built(d)) {
                // The best single directory is taken, not the sum over directories.
                done = Math.max(done, shardsDone(d));
            }
        }
        return done;
    }

    static void deleteWorkFiles(File buildDir) {
        FsUtil.deleteTree(workRoot(buildDir));
    }

    static long treeSize(File f) {
        // A null file or a symlink adds 0, so nothing outside the tree is counted and link loops
        // cannot recurse.
        if (f == null || Files.isSymbolicLink(f.toPath())) {
            return 0;   // symlinks are not followed
        }
        if (f.isFile()) {
            return f.length();
        }
        long total = 0;
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                total += treeSize(k);
            }
        }
        return total;
    }

    static boolean outdated(String cachedHash, String wantedHash) {
        // Outdated only when a non-blank wanted hash is given. The comparison trims both hashes
        // and ignores case, and a null cached hash counts as outdated.
        return wantedHash != null && !wantedHash.trim().isEmpty()
                && (cachedHash == null || !cachedHash.trim().equalsIgnoreCase(wantedHash.trim()));
    }

    private AotBuild() { }

    /** A parsed "BBR-PROGRESS <stage> <done> <total>" line. */
    static final class Progress {
        final String stage;
        final long done, total;
        Progress(String stage, long done, long total) {
            this.stage = stage; this.done = done; this.total = total;
        }
    }

    private static final Pattern PROGRESS =
            Pattern.compile("^BBR-PROGRESS\\s+(\\S+)\\s+(\\d+)\\s+(\\d+)\\s*$");

    static Progress parseProgress(String line) {
        if (line == null) return null;
        Matcher m = PROGRESS.matcher(line.trim());
        if (!m.matches()) return null;
        // The digit groups can exceed a long; the parse exception then turns the line into null.
        try {
            return new Progress(m.group(1),
                                Long.parseLong(m.group(2)), Long.parseLong(m.group(3)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static final Pattern REUSED =
            Pattern.compile("(?i)reused\\s+(\\d+)\\s+(?:of|/)\\s+(\\d+)\\s+shards?");

    /** Parses "reused N of M shards" as {N, M}; null when absent or inconsistent. */
    static int[] parseReused(String text) {
        if (text == null) return null;
        Matcher m = REUSED.matcher(text);
        if (!m.find()) return null;
        try {
            int reused = Integer.parseInt(m.group(1));
            int of = Integer.parseInt(m.group(2));
            // Rejects a total of 0 or less and a reused count above the total.
            return of > 0 && reused >= 0 && reused <= of
                    ? new int[]{reused, of} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Human label for a build stage. */
    static String stageLabel(String stage) {
        switch (stage == null ? "" : stage) {
            case "scan":     return "Reading the game image";
            case "discover": return "Looking for the game's functions";
            case "lift":     return "Reading the game's code";
            case "compile":  return "Compiling the game's code";
            case "variants": return "Compiling the patched code";
            case "done":
            case "json":
            case "link":     return "Linking the library";
            default:         return "Starting";
        }
    }

    /** The position in the whole build as a 0..1 fraction: the finished
     *  stages' weights plus the current stage's weight scaled by its
     *  done/total. */
    static double fractionOf(Progress p) {
        // "done" and "json" are not in STAGES and are handled before the index check; any other
        // unknown stage gives 0. Compile at 32/64 gives (1+2+2 + 93*0.5) / 100 = 0.515.
        int idx = Arrays.asList(STAGES).indexOf(p.stage);
        if (p.stage.equals("done")) return 1.0;
        if (p.stage.equals("json")) return 0.995;
        if (idx < 0) return 0.0;
        double before = 0;
        for (int i = 0; i < idx; i++) {
            before += WEIGHTS[i];
        }
        final double cur;
        if (p.total > 0) {
            cur = Math.min(1.0, (double) p.done / p.total);
        } else {
            cur = p.done > 0 ? 1.0 : 0.0;   // stages without a total count as 0 or 1
        }
        return (before + WEIGHTS[idx] * cur) / 100.0;
    }

    /** The final "BBR-DONE <exit code>" line. */
    private static final Pattern DONE =
            Pattern.compile("^BBR-DONE\\s+(-?\\d+)\\s*$");

    /** No exit code seen. */
    static final int NO_EXIT = Integer.MIN_VALUE;

    static int parseDone(String line) {
        if (line == null) return NO_EXIT;
        Matcher m = DONE.matcher(line.trim());
        if (!m.matches()) return NO_EXIT;
        try {
            return Integer.parseInt(m.group(1));
        } catch (NumberFormatException e) {
            return NO_EXIT;
        }
    }

    /** Prefix of an error line; its rest is the message. */
    private static final String ERROR_MARK = "BBR-ERROR";

    static String parseError(String line) {
        if (line == null) return null;
        String t = line.trim();
        if (!t.startsWith(ERROR_MARK)) return null;
        t = t.substring(ERROR_MARK.length()).trim();
        return t.isEmpty() ? "the build failed" : t;
    }

    /** Remaining-time estimate: a smoothed rate measured from the start of
     *  compile, and the initial estimate scaled by the position before that. */
    static final class Eta {
        private final double initialSeconds;
        private long refMs = -1, lastMs;
        private double refFraction;
        private double reusedShare;      // share of shards reused from an earlier build
        private double smoothed = -1;    // -1: no rate observation yet

        Eta(double initialSeconds) { this.initialSeconds = initialSeconds; }

        void reused(int reused, int of) {
            if (of > 0 && reused >= 0) {
                reusedShare = Math.min(1.0, (double) reused / of);
            }
        }

        void update(long nowMs, double fraction, boolean compileStarted) {
            // The reference point is taken at the first update after compile starts; earlier calls
            // are ignored.
            if (refMs < 0) {
                if (compileStarted) {
                    refMs = nowMs; refFraction = fraction; lastMs = nowMs;
                }
                return;
            }
            double dFrac = fraction - refFraction;
            long dMs = nowMs - refMs;
            double dt = Math.max(0, (nowMs - lastMs) / 1000.0);
            lastMs = nowMs;
            // No rate until at least 5% of the build has passed since the reference point, so
            // early noise is skipped.
            if (dFrac < 0.05 || dMs <= 0) {
                return;
            }
            // Remaining fraction divided by the rate. With 0.2 done in 100 s (0.002/s) at fraction
            // 0.5, this is 250 s.
            double instRemaining = (1.0 - fraction) / (dFrac / (dMs / 1000.0));
            if (smoothed < 0) {
                smoothed = instRemaining;
                return;
            }
            // new observations weigh 1 - e^(-dt / 15 s)
            double alpha = 1.0 - Math.exp(-dt / 15.0);
            // The previous estimate is first aged by the elapsed dt. At dt = 15 s alpha is about
            // 0.63.
            smoothed = Math.max(0, smoothed - dt) * (1 - alpha) + instRemaining * alpha;
        }

        /** Seconds left, or -1 when unknown; fraction is the current position. */
        double remaining(double fraction) {
            if (smoothed >= 0) {
                return Math.max(0, smoothed);
            }
            // Before any rate is measured, reused shards move the position forward. Half reused
            // gives a floor of 0.05 + 0.93*0.5 = 0.515, so 600 s initially becomes about 291 s.
            // The result is -1 when there is no initial estimate.
            double compileShare = WEIGHTS[3] / 100.0;
            double floor = reusedShare > 0 ? 0.05 + compileShare * reusedShare : 0;
            double effective = Math.max(fraction, floor);
            return initialSeconds > 0 ? initialSeconds * Math.max(0.0, 1.0 - effective) : -1;
        }
    }

    static final class Tracker {
        String stage = "";
        double fraction;
        int exit = NO_EXIT;
        String error;
        int reused = -1, reusedOf;
        boolean compileSeen;

        /** True when the line was one of the build's marker lines. */
        boolean feed(String line) {
            int[] resumed = AotBuild.parseReused(line);
            if (resumed != null) {
                reused = resumed[0];
                reusedOf = resumed[1];
                return true;
            }
            Progress p = AotBuild.parseProgress(line);
            if (p != null) {
                // Corrected only when the totals add up. With 40 of 64 reused, total 24 and done
                // 6, the progress becomes 46/64.
                if (p.stage.equals("compile") && reused > 0 && reusedOf > 0
                        && p.total + reused == reusedOf) {
                    // Resumed build: the compile total leaves out the
                    // reused shards, so count them as done.
                    p = new Progress(p.stage, p.done + reused, reusedOf);
                }
                double fresh = AotBuild.fractionOf(p);
                stage = p.stage;
                if (p.stage.equals("compile")) {
                    compileSeen = true;
                }
                // A later line with a lower fraction, such as the next stage starting at 0 of an
                // unknown total, leaves the bar where it was.
                if (fresh > fraction) {
                    fraction = fresh;   // the fraction never goes backwards
                }
                return true;
            }
            String error = AotBuild.parseError(line);
            if (error != null) {
                this.error = error;
                return true;
            }
            int done = AotBuild.parseDone(line);
            if (done != NO_EXIT) {
                exit = done;
                // Only exit 0 forces completion; a failing exit keeps the last fraction.
                if (done == 0) {
                    fraction = 1.0;
                }
                return true;
            }
            return false;
        }

        boolean succeeded() {
            return exit == 0;
        }
    }

    /** The work name is the game image's hash. */
    static String workName(String imageHash) {
        return imageHash;
    }

    /** MemAvailable from meminfo text; -1 when the field is missing. */
    static long memAvailableKb(String meminfoText) {
        Matcher m = Pattern.compile("(?m)^MemAvailable:\\s+(\\d+)\\s+kB")
                .matcher(meminfoText == null ? "" : meminfoText);
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    static long memAvailableKb(File meminfo) {
        return memAvailableKb(readText(meminfo));
    }

    /** VmRSS from process status text; -1 when the field is missing. */
    static long vmRssKb(String statusText) {
        Matcher m = Pattern.compile("(?m)^VmRSS:\\s+(\\d+)\\s+kB")
                .matcher(statusText == null ? "" : statusText);
        return m.find() ? Long.parseLong(m.group(1)) : -1;
    }

    /** Per-core cpufreq/cpuinfo_max_freq values, counted up to the first
     *  missing cpu<i> directory; an unreadable value stays 0. */
    static long[] maxFreqs(File cpuRoot) {
        List<Long> out = new ArrayList<Long>();
        // At most 64 cores are read.
        for (int core = 0; core < 64; core++) {
            File dir = new File(cpuRoot, "cpu" + core);
            if (!dir.isDirectory()) {
                break;
            }
            long value = 0;
            try {
                value = Long.parseLong(readText(
                        new File(dir, "cpufreq/cpuinfo_max_freq")).trim());
            } catch (RuntimeException unreadable) {
            }
            out.add(value);
        }
        long[] result = new long[out.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = out.get(i);
        }
        return result;
    }

    /** Whether a thermal zone "type" names a CPU zone (prefix match). */
    static boolean isCpuZone(String type) {
        if (type == null) {
            return false;
        }
        String t = type.trim().toLowerCase(Locale.ROOT);
        return t.startsWith("cpu-") || t.startsWith("cpuss-");
    }

    /** Temperature in °C, also from millidegrees; NaN when unparsable or out of range. */
    static double parseTemp(String raw) {
        try {
            double v = Double.parseDouble(raw.trim());
            // Values of 1000 or more are taken as millidegrees, so 45000 becomes 45.0. Only values
            // strictly between -20 and 200 are accepted. A null raw value throws and gives NaN.
            if (Math.abs(v) >= 1000) {
                v /= 1000.0;             // millidegrees
            }
            return v > -20 && v < 200 ? v : Double.NaN;
        } catch (RuntimeException unparsable) {
            return Double.NaN;
        }
    }

    /** Hottest CPU thermal zone; NaN = none readable. */
    static double hottestCpuC(File thermalRoot) {
        double max = Double.NaN;
        // listFiles gives null when the thermal root is missing, which gives NaN.
        File[] zones = thermalRoot.listFiles((d, name) -> name.startsWith("thermal_zone"));
        if (zones == null) {
            return max;
        }
        for (File zone : zones) {
            if (isCpuZone(readText(new File(zone, "type")))) {
                double v = parseTemp(readText(new File(zone, "temp")));
                if (!Double.isNaN(v) && (Double.isNaN(max) || v > max)) {
                    max = v;
                }
            }
        }
        return max;
    }

    static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()),
                    StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException unreadable) {
            return "";
        }
    }

    /** Shards in a work directory that have both their object file and its .stat file. */
    static int shardsDone(File workDir) {
        String[] names = workDir.list();
        if (names == null) {
            return 0;
        }
        int done = 0;
        for (String name : names) {
            // "libbbaot.so.o.7.o.stat" counts only when "libbbaot.so.o.7.o" is also a file.
            if (name.matches("libbbaot\\.so\\.o\\.\\d+\\.o\\.stat")
                    && new File(workDir, name.substring(0,
                    name.length() - ".stat".length())).isFile()) {
                done++;
            }
        }
        return done;
    }

    /** Finished shards as a percentage of the whole build (compile's share). */
    static int percentDone(int shards) {
        // 32 shards gives 93 * 32 / 64 = 46, and more shards than SHARDS never exceed 93.
        return (int) Math.min(WEIGHTS[3], WEIGHTS[3] * shards / SHARDS);
    }

    /** Copies the game files into dstDir where missing or of another size.
     *  Returns the first file missing in srcDir, or null on success. */
    static String copyGameFiles(File srcDir, File dstDir) throws IOException {
        for (String rel : GAME_FILES) {
            File source = new File(srcDir, rel);
            if (!source.isFile()) {
                return rel;
            }
            File dest = new File(dstDir, rel);
            // Files are matched by size only, not by content.
            if (dest.isFile() && dest.length() == source.length()) {
                continue;
            }
            dest.getParentFile().mkdirs();
            // The copy goes to a .part file and is then renamed, so a partial copy never sits
            // under the final name. A failed rename deletes the .part file and throws.
            File tmp = new File(dest.getPath() + ".part");
            Files.copy(source.toPath(), tmp.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            if (!tmp.renameTo(dest)) {
                tmp.delete();
                throw new IOException("cannot write " + dest);
            }
        }
        return null;
    }

    /** Elapsed time as "N min N s" or "N s". */
    static String clock(long elapsedMs) {
        long s = Math.max(0, elapsedMs / 1000);
        // 125000 ms gives "2 min 5 s", and negative input gives "0 s".
        return s >= 60 ? (s / 60) + " min " + (s % 60) + " s" : s + " s";
    }

    /** Remaining-time phrase; empty when unknown. */
    static String left(double remainingSeconds) {
        if (remainingSeconds < 0) return "";
        // Under 45 s rounds to no whole minute. 150 s reads "about 3 min", and 45 to 89 s reads
        // "about 1 min".
        return remainingSeconds < 45 ? "less than a minute left"
                : "about " + Math.max(1L, Math.round(remainingSeconds / 60.0)) + " min left";
    }

    static String about(double seconds) {
        return "about " + Math.max(1L, Math.round(seconds / 60.0)) + " min";
    }

    /** The pid from the Process implementation's "pid" field; 0 when not found. */
    static int pidOf(Process process) {
        // Walks the superclasses until one declares a readable int "pid". The result is 0 when
        // none does or access is refused.
        for (Class<?> c = process.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField("pid");
                field.setAccessible(true);
                return field.getInt(process);
            } catch (ReflectiveOperationException | RuntimeException absent) {
                // keep walking up
            }
        }
        return 0;
    }

    /** Whether enough free storage remains to keep the work files for a later build. */
    static boolean keepWork(long freeAfter, boolean workResumable) {
        // A fresh build must leave 1300 MB + 1024 MB = 2324 MB free; a resumable one needs 500 MB
        // + 1024 MB.
        return freeAfter >= (workResumable ? STORAGE_NEED_RESUME : STORAGE_NEED) + KEEP_MARGIN;
    }

    /** Jobs, estimate and needs of a build on this phone, with the reason
     *  named when it cannot build. */
    static final class Plan {
        int jobs;
        double etaSeconds;
        long ramNeededKb;
        long storageNeed;
        String blocker;     // null when buildable
    }

    static double ramNeededGb(int jobs) {
        return RAM_BASE_GB + RAM_PER_JOB_GB * jobs;
    }

    static int nonLittleCores(long[] maxFreqs) {
        long max = 0;
        for (long f : maxFreqs) {
            max = Math.max(max, f);
        }
        if (max <= 0) {
            // Without frequency data every core counts, with a minimum of 1.
            return Math.max(1, maxFreqs.length);    // no frequency data
        }
        int big = 0;
        for (long f : maxFreqs) {
            // The integer form of f >= 0.75 * max. With a max of 3,000,000 kHz, a core at
            // 2,250,000 counts.
            if (f * 4 >= max * 3) {     // within 25% of the fastest = big
                big++;
            }
        }
        return Math.max(1, big);
    }

    static int chooseJobs(int cores, long memAvailableKb) {
        double usableGb = memAvailableKb / 1048576.0;
        // 1 GB of the free memory is left aside
        int ramJobs = (int) Math.floor((usableGb - 1.0) / RAM_PER_JOB_GB);
        return Math.max(1, Math.min(Math.min(cores, ramJobs), MAX_JOBS));
    }

    static Plan plan(boolean abi64, long memAvailableKb, long workFreeBytes,
                     long[] maxFreqs, boolean workResumable) {
        Plan r = new Plan();
        r.jobs = chooseJobs(nonLittleCores(maxFreqs), memAvailableKb);
        r.etaSeconds = estimateSeconds(r.jobs, maxFreqs);
        // The one-job need is the default and is replaced only when the build can run.
        r.ramNeededKb = (long) (ramNeededGb(1) * 1024 * 1024);
        r.storageNeed = workResumable ? STORAGE_NEED_RESUME : STORAGE_NEED;
        // Checks run in order: ABI, then memory, then storage. The first failure is the only
        // blocker named.
        if (!abi64) {
            r.blocker = "This phone does not run arm64 code: the build program is arm64 only.";
        } else if (memAvailableKb < (long) ((ramNeededGb(1) + 0.2) * 1024 * 1024)) {
            r.blocker = String.format(Locale.ROOT,
                    "Not enough free memory: %.1f GB free, at least %.1f GB are needed. "
                            + "Close other apps.",
                    memAvailableKb / (1024.0 * 1024), ramNeededGb(1) + 0.2);
        } else if (workFreeBytes < r.storageNeed) {
            r.blocker = String.format(Locale.ROOT,
                    "Not enough free storage: %d MB free in the app's data, %d MB are needed.",
                    workFreeBytes >> 20, r.storageNeed >> 20);
        } else {
            // buildable: the memory need at the chosen job count
            r.ramNeededKb = (long) (ramNeededGb(r.jobs) * 1024 * 1024);
        }
        return r;
    }

    /** Initial time estimate from the average max clock of the fastest
     *  `jobs` cores against the reference clock; without frequency data the
     *  reference clock is assumed. */
    static double estimateSeconds(int jobs, long[] maxFreqs) {
        int j = Math.max(1, jobs);
        // Sorting a clone leaves the caller's array in place. Ascending order puts the fastest j
        // cores at the end.
        long[] sorted = maxFreqs == null ? new long[0] : maxFreqs.clone();
        Arrays.sort(sorted);
        long sum = 0;
        int take = Math.min(j, sorted.length);
        for (int i = sorted.length - take; i < sorted.length; i++) {
            sum += sorted[i];
        }
        // Missing or all-zero frequencies fall back to the reference clock, giving a factor of 1.
        double avgKhz = take > 0 && sum > 0 ? (double) sum / take : THOR_KHZ;
        return SERIAL_SECONDS + THOR_CPU_SECONDS / j * (THOR_KHZ / avgKhz);
    }
}
