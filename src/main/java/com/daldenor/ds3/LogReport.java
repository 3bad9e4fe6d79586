package com.daldenor.ds3;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds a shareable report from the logs on this device, so people can send something useful
 * in one tap. It pulls a logcat dump, tails the game logs, adds the settings file and failed
 * shader logs, strips lines that look like secrets, writes one zip into the app's private
 * storage, copies it to the Download folder and can hand it to the share sheet.
 */
final class LogReport {
    /** Keep at most this much of each game log: they can run to hundreds of megabytes. */
    static final long LOG_CAP = 8L << 20;
    /**
     * About 4 MB, counted in characters plus one per newline, not encoded bytes. The "4 MB" notes
     * in logcat() are written as text and must change with this value.
     */
    static final long LOGCAT_CAP = 4L << 20;
    /**
     * 5 MB (5,242,880 bytes) for the whole failed-shaders tree together, not per file.
     */
    static final long SHADER_CAP = 5L << 20;

    /** Private copies of report zips, served by ReportProvider; everything here is older than
     *  the zip just built and may be deleted outright. */
    static File reportsDir(Context ctx) {
        return new File(ctx.getFilesDir(), "reports");
    }

    static final String DS3_PREFIX = "DS3-logs-";
    static final String BLOODBORNE_PREFIX = "Bloodborne-logs-";

    static String prefix() {
        return GameCheck.selectedIsDs3() ? DS3_PREFIX : BLOODBORNE_PREFIX;
    }

    private LogReport() {
    }

    /** Result of a build: the zip in private storage; saved is its Download/ copy (null if
     *  storing failed, saveProblem says why). summary is the device part of the report text. */
    static final class Result {
        File zip;
        String summary;
        File saved;
        String saveProblem;
    }

    /** The device state gathered for the report. */
    static final class Facts {
        String gameFolder;  // null = not chosen
        boolean ebootFound;
        String driverLine;
    }

    /** Collects device facts and builds the zip. base is the app's bbport folder (its logs/ and
     *  bbport.ini are read from there); downloadDir is the public Download folder (may be null).
     *  Throws IOException if the zip itself cannot be written. */
    static Result build(Activity act, File base, Facts f, File downloadDir)
            throws IOException {
        Date now = new Date();
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(now);

        // Only the newest report is kept in private storage.
        File dir = reportsDir(act);
        // mkdirs() returns false when the directory already exists, so isDirectory() decides
        // whether that is an error.
        FsUtil.deleteTree(dir);
        if (!dir.mkdirs() && !dir.isDirectory()) {
            throw new IOException("Cannot create " + dir);
        }
        Result r = new Result();
        // Read once so the private zip and any numbered Download copy share one prefix, even if
        // the selected game changes meanwhile.
        String zipPrefix = prefix();
        r.zip = new File(dir, zipPrefix + stamp + ".zip");
        // A one-element array lets the helpers add to a single count of removed lines.
        int[] redacted = {0};
        GpuFamily gpu = GpuFamily.detect(base.getPath());
        StringBuilder summary = new StringBuilder();
        try (ZipOutputStream z = new ZipOutputStream(new BufferedOutputStream(
                Files.newOutputStream(r.zip.toPath())))) {
            z.setLevel(6);
            // report.txt is written last because it uses the summaries returned by these steps.
            String logcat = logcat(z, redacted);
            tail(z, new File(base, "logs/android-game.log"), "android-game.log", LOG_CAP,
                    redacted);
            tail(z, new File(base, "logs/android-game.prev.log"), "android-game.prev.log",
                    LOG_CAP, redacted);
            // The AOT pipeline's logs, when an AOT install or redo happened.
            tail(z, new File(base, "logs/aot-build.log"), "aot-build.log", LOG_CAP, redacted);
            tail(z, new File(base, "logs/aot-compile.txt"), "aot-compile.txt", LOG_CAP,
                    redacted);
            String settings = settings(z, new File(base, "bbport.ini"));
            String shaders = shaders(z, new File(base, "logs/failed-shaders"));

            summary.append(deviceLines(act, f, gpu, base));
            StringBuilder report = new StringBuilder(summary)
                    .append("Settings: ").append(settings).append('\n')
                    .append("Logcat: ").append(logcat).append('\n')
                    .append("Failed shaders: ").append(shaders).append('\n');
            if (redacted[0] > 0) {
                report.append("Log lines left out as possible secrets: ").append(redacted[0])
                        .append('\n');
            }
            report.append("Report time: ")
                    .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT).format(now))
                    .append('\n');
            put(z, "report.txt", report.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            r.zip.delete();
            throw e;
        }
        // Set only after the zip is complete.
        r.summary = summary.toString();
        // The copy where users actually find it: the public Download folder. Best effort: a
        // storage problem must not lose the zip (in private storage, share still works).
        try {
            if (downloadDir == null) {
                throw new IOException("no Download folder");
            }
            if (!downloadDir.isDirectory() && !downloadDir.mkdirs()) {
                throw new IOException("Cannot create " + downloadDir);
            }
            File out = new File(downloadDir, r.zip.getName());
            // A name clash in Download gets a numbered suffix starting at 2, e.g.
            // "<prefix><stamp>-2.zip", then "-3.zip".
            for (int n = 2; out.exists(); n++) {
                out = new File(downloadDir, zipPrefix + stamp + "-" + n + ".zip");
            }
            // Throws if the target appeared after the exists() check; that lands in saveProblem
            // like any other storage failure.
            Files.copy(r.zip.toPath(), out.toPath());
            r.saved = out;
        } catch (IOException | RuntimeException e) {
            Log.w("Bloodborne", "report: Download copy: " + e);
            // Some exceptions have no message, so the class name is used instead.
            r.saveProblem = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        return r;
    }

    private static String deviceLines(Activity act, Facts f, GpuFamily gpu, File base) {
        StringBuilder s = new StringBuilder();
        try {
            PackageInfo pi = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            line(s, "App", pi.versionName + " (" + pi.getLongVersionCode() + ")");
        } catch (Exception e) {
            line(s, "App", "unknown (" + e + ")");
        }
        // SOC_MODEL exists only from API 31, and empty or "unknown" values are left out.
        line(s, "Device", Build.MANUFACTURER + " " + Build.MODEL
                + (Build.VERSION.SDK_INT >= 31 && !Build.SOC_MODEL.isEmpty()
                        && !"unknown".equals(Build.SOC_MODEL)
                        ? ", SoC " + Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL : ""));
        line(s, "Android", "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT
                + "), build " + Build.DISPLAY);
        line(s, "ABI", String.join(", ", Build.SUPPORTED_ABIS));
        try {
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ((ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
            // Divides by 1024^3, e.g. 8,589,934,592 bytes gives "8.0 GB total".
            line(s, "RAM", String.format(Locale.ROOT, "%.1f GB total",
                    mi.totalMem / (double) PkgInstaller.GIB));
        } catch (Exception e) {
            line(s, "RAM", "unknown");
        }
        try {
            Display d = act.getWindowManager().getDefaultDisplay();
            DisplayMetrics real = new DisplayMetrics();
            d.getRealMetrics(real);
            // The set merges modes that round to the same rate, e.g. 59.94 and 60 both give "60".
            TreeSet<String> rates = new TreeSet<>();
            for (Display.Mode m : d.getSupportedModes()) {
                rates.add(String.format(Locale.ROOT, "%.0f", m.getRefreshRate()));
            }
            ArrayList<String> sorted = new ArrayList<>(rates);
            // String order would put "120" before "60", so the rates are sorted as numbers.
            Collections.sort(sorted, (a, b) -> Integer.compare(Integer.parseInt(a),
                    Integer.parseInt(b)));
            line(s, "Display", real.widthPixels + "x" + real.heightPixels + " at "
                    + String.format(Locale.ROOT, "%.1f", d.getRefreshRate())
                    + " Hz, supported " + String.join("/", sorted) + " Hz");
        } catch (Exception e) {
            line(s, "Display", "unknown");
        }
        line(s, "GPU", gpu.describe());
        line(s, "GPU driver", f.driverLine);
        line(s, "Game folder", f.gameFolder == null ? "not chosen"
                : f.gameFolder + (f.ebootFound ? " (eboot.bin found)" : " (no eboot.bin)"));
        // Any failure here becomes "unknown" rather than stopping the report.
        try {
            NativeCpu.State st = NativeCpu.state(base,
                    NativeCpu.deviceImageHash(base, false), null, null);
            line(s, "Native code", "app ABI " + NativeCpu.ABI_VERSION + "; "
                    + (st.info != null
                            ? st.info.tool + ", ABI " + st.info.abiVersion + ", made "
                                    + st.info.created
                            : st.installed ? "installed but unusable (" + st.problem + ")"
                                    : "not installed"));
        } catch (Exception e) {
            line(s, "Native code", "unknown");
        }
        return s.toString();
    }

    private static void line(StringBuilder s, String key, String value) {
        s.append(key).append(": ").append(value).append('\n');
    }

    /** Identifies the GPU by running the kgsl-chip-id helper under basePath, with the native
     *  library path variables cleared. returns the "0x..." chip id, or null when it could not run. */
    static String chipId(String basePath) {
        try {
            ProcessBuilder pb = new ProcessBuilder(basePath + "/bionic/bin/kgsl-chip-id")
                    .redirectErrorStream(true);
            // The helper must not inherit this process's library search path or preloads.
            pb.environment().remove("LD_LIBRARY_PATH");
            pb.environment().remove("LD_PRELOAD");
            Process p = pb.start();
            try {
                // Output is read only after exit, so it must fit in the pipe buffer. One line
                // does.
                if (!p.waitFor(5, TimeUnit.SECONDS)) {
                    return null;
                }
                BufferedReader r = new BufferedReader(
                        new InputStreamReader(p.getInputStream()));
                String l = r.readLine();
                // stderr is merged, so a first line that does not start with "0x" (such as an
                // error) counts as no result.
                return l != null && l.trim().startsWith("0x") ? l.trim() : null;
            } finally {
                // Kills a helper that hung past the timeout; has no effect after a normal exit.
                p.destroyForcibly();
            }
        } catch (Exception e) {
            Log.w("Bloodborne", "GPU detection: " + e);
            return null;
        }
    }

    /** Log lines and setting keys that look like secrets (tokens, passwords, cookies); they are
     *  left out so the report can be posted publicly. */
    private static final Pattern SECRET_LINE = Pattern.compile(
            "(?i)(token|passw(or)?d|cookie|secret|steam_?guard|refresh_?key)\\s*[=:]");
    /**
     * Matched anywhere inside a setting key, so "key" also drops keys like "hotkey".
     */
    private static final Pattern SECRET_KEY = Pattern.compile(
            "(?i)token|password|key|cookie|steam");

    private static String settings(ZipOutputStream z, File ini) throws IOException {
        if (!ini.isFile()) {
            return "no bbport.ini";
        }
        StringBuilder out = new StringBuilder();
        int dropped = 0;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(ini), StandardCharsets.UTF_8))) {
            String l;
            while ((l = r.readLine()) != null) {
                int eq = l.indexOf('=');
                // Only the part before the first '=' is tested; lines without '=' are always kept.
                if (eq >= 0 && SECRET_KEY.matcher(l.substring(0, eq)).find()) {
                    dropped++;
                } else {
                    out.append(l).append('\n');
                }
            }
        }
        put(z, "bbport.ini", out.toString().getBytes(StandardCharsets.UTF_8));
        return "bbport.ini"
                + (dropped > 0 ? " (" + dropped + " lines with secret-looking keys left out)" : "");
    }

    /** Copies the last cap bytes of src to entryName (seeking there when the file is larger),
     *  dropping secret-looking lines. A missing file is silently skipped. */
    private static void tail(ZipOutputStream z, File src, String entryName, long cap,
            int[] redacted) throws IOException {
        if (!src.isFile()) {
            return;
        }
        long len = src.length();
        z.putNextEntry(new ZipEntry(entryName));
        // Not closed: closing it would close the zip stream. It is flushed before closeEntry()
        // instead, or buffered text would land in the next entry.
        Writer w = new OutputStreamWriter(z, StandardCharsets.UTF_8);
        try (FileInputStream in = new FileInputStream(src)) {
            if (len > cap) {
                long skip = len - cap;
                while (skip > 0) {
                    // skip() may skip fewer bytes than asked, so it loops until done or no
                    // progress.
                    long n = in.skip(skip);
                    if (n <= 0) {
                        break;
                    }
                    skip -= n;
                }
                // After a seek the stream usually starts mid-line, and mid UTF-8 sequence, so
                // everything up to the next newline is discarded.
                int c;  // drop the partial line the cut landed in
                while ((c = in.read()) >= 0 && c != '\n') {
                }
                // Both sizes are rounded down to whole MB, e.g. a 12.9 MB log shows as "12 MB".
                w.write("[Cut: only the last " + (cap >> 20)
                        + " MB of this " + (len >> 20) + " MB log is kept]\n");
            }
            copyLines(new BufferedReader(new InputStreamReader(
                    in, StandardCharsets.UTF_8)), w, redacted);
        }
        w.flush();
        z.closeEntry();
    }

    /** Streams text lines to w, replacing secret-looking lines with a note and counting them. */
    private static void copyLines(BufferedReader r, Writer w, int[] redacted) throws IOException {
        String l;
        while ((l = r.readLine()) != null) {
            // Needs '=' or ':' after the word, e.g. "token=abc" or "Password: x" match but "token
            // expired" does not.
            if (SECRET_LINE.matcher(l).find()) {
                redacted[0]++;
                w.write("[line left out: looks like a secret]\n");
            } else {
                w.write(l);
                w.write('\n');
            }
        }
    }

    /** Dumps the logcat buffer into logcat.txt and returns a one-line summary. Capped at
     *  LOGCAT_CAP, keeping the newest lines; secret-looking lines are dropped and counted.
     *  A logcat that cannot run is reported, not fatal. */
    private static String logcat(ZipOutputStream z, int[] redacted) throws IOException {
        ArrayDeque<String> keep = new ArrayDeque<>();
        boolean cut = false;
        String summary;
        Process p = null;
        try {
            p = new ProcessBuilder("logcat", "-d", "-v", "threadtime").redirectErrorStream(true)
                    .start();
            long bytes = 0;
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    p.getInputStream(), StandardCharsets.UTF_8))) {
                String l;
                while ((l = r.readLine()) != null) {
                    // Dropped lines are counted but not marked in logcat.txt, unlike in tail().
                    if (SECRET_LINE.matcher(l).find()) {
                        redacted[0]++;
                        continue;
                    }
                    keep.addLast(l);
                    // The extra 1 is for the newline written back later.
                    bytes += l.length() + 1;
                    // Oldest lines go first to keep the newest, but the last line always stays,
                    // even if it alone is over the cap.
                    while (bytes > LOGCAT_CAP && keep.size() > 1) {
                        bytes -= keep.pollFirst().length() + 1;
                        cut = true;
                    }
                }
            }
            // Called only after the output is read to the end, so the 5 s limit covers exit, not
            // the dump itself.
            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                throw new IOException("logcat did not finish");
            }
            // A non-zero exit is tolerated when some lines came out.
            if (p.exitValue() != 0 && keep.isEmpty()) {
                throw new IOException("logcat exited with " + p.exitValue());
            }
            summary = "logcat.txt, " + keep.size() + " lines"
                    + (cut ? " (cut to the last 4 MB)" : "");
        } catch (Exception e) {
            Log.w("Bloodborne", "report: logcat: " + e);
            summary = "could not be read (" + e + ")";
            // On failure the entry holds only the error line, so logcat.txt is still always
            // present.
            cut = false;
            keep.clear();
            keep.add("logcat could not be read: " + e);
        } finally {
            if (p != null) {
                p.destroyForcibly();
            }
        }
        z.putNextEntry(new ZipEntry("logcat.txt"));
        Writer w = new OutputStreamWriter(z, StandardCharsets.UTF_8);
        if (cut) {
            w.write("[Cut: only the last 4 MB of logcat is kept]\n");
        }
        for (String l : keep) {
            w.write(l);
            w.write('\n');
        }
        w.flush();
        z.closeEntry();
        return summary;
    }

    /** Adds failed-shaders/; when the whole dump exceeds SHADER_CAP, adds its listing instead.
     *  returns a one-line summary. */
    private static String shaders(ZipOutputStream z, File dir) throws IOException {
        if (!dir.isDirectory()) {
            return "none";
        }
        List<File> files = new ArrayList<>();
        long[] total = {0};
        walk(dir, files, total);
        if (files.isEmpty()) {
            return "none";
        }
        if (total[0] <= SHADER_CAP) {
            for (File f : files) {
                z.putNextEntry(new ZipEntry("failed-shaders/" + rel(dir, f)));
                try (InputStream in = new FileInputStream(f)) {
                    copy(in, z);
                } catch (IOException skip) {
                }
                z.closeEntry();
            }
            return files.size() + " files, " + (total[0] / 1024) + " KB (included)";
        }
        StringBuilder listing = new StringBuilder(
                "Too large to include (" + (total[0] >> 20) + " MB); names and sizes:\n");
        int n = 0;
        for (File f : files) {
            // At most 2000 names are listed, then "..."; the summary still counts every file.
            if (++n > 2000) {
                listing.append("...\n");
                break;
            }
            listing.append(rel(dir, f)).append(' ').append(f.length()).append('\n');
        }
        put(z, "failed-shaders/listing.txt", listing.toString().getBytes(StandardCharsets.UTF_8));
        return files.size() + " files, " + (total[0] >> 20) + " MB (listing only)";
    }

    private static void walk(File dir, List<File> out, long[] total) {
        File[] kids = dir.listFiles();
        if (kids == null) {
            return;
        }
        // Sorting gives a stable entry order between reports.
        Arrays.sort(kids);
        for (File f : kids) {
            // Links are not followed, so the walk stays inside the directory and cannot loop.
            if (Files.isSymbolicLink(f.toPath())) {
                continue;
            }
            if (f.isDirectory()) {
                walk(f, out, total);
            } else if (f.isFile()) {
                out.add(f);
                total[0] += f.length();
            }
        }
    }

    private static String rel(File base, File f) {
        // f must lie under base. The +1 drops the separator, e.g. ".../failed-shaders/a/b.spv"
        // gives "a/b.spv".
        return f.getPath().substring(base.getPath().length() + 1);
    }

    private static void put(ZipOutputStream z, String name, byte[] content) throws IOException {
        z.putNextEntry(new ZipEntry(name));
        z.write(content);
        z.closeEntry();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) >= 0; ) {
            out.write(buf, 0, n);
        }
    }

    /** Hands the zip to the system share sheet; the user decides where it goes from there. */
    static void shareZip(Activity act, File zip) {
        try {
            Uri uri = ReportProvider.uriOf(act, zip);
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("application/zip")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_SUBJECT, GameCheck.gameName()
                            + " for Android logs")
                    .putExtra(Intent.EXTRA_TEXT,
                            "Logs for " + GameCheck.gameName()
                            + " for Android: " + zip.getName())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The read grant covers the Intent's data and ClipData URIs, so the stream URI is also
            // set as ClipData for the receiving app.
            send.setClipData(ClipData.newRawUri(zip.getName(), uri));
            act.startActivity(Intent.createChooser(send, "Share the logs"));
        } catch (Exception e) {
            Toast.makeText(act, "Cannot share: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
