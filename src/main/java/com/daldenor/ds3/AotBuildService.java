/*
 * Runs a long native build inside an Android foreground service and keeps one process-wide status
 * that screens read with status() and follow through listen(). The static start() resets the
 * status and starts the service. onStartCommand then takes a wake lock and hands the work to a
 * worker thread, which runs the runtime and asset checks, the preparation tool, the build process
 * and installation in that order, publishing each step through update(). Status objects are
 * copied, changed and swapped in under one lock, and listeners always run on the main thread.
 * While the build process runs, a Monitor thread adds temperature, memory, battery and time
 * estimates. When the worker ends, finish() leaves a result notification for DONE or FAILED and
 * stops the service.
 */
package com.daldenor.ds3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Icon;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Runs the native build in a foreground service, with a partial wake lock keeping the CPU awake,
 * so it goes on while the app is in the background.
 *
 * The status lives here; the screen reads it through status() and is told of changes through listen().
 */
public final class AotBuildService extends Service {

    /**
     * createChannel returns early when a channel with this id already exists, so changing the
     * channel's name or importance there does not reach devices that already have it.
     */
    static final String CHANNEL = "aot_build";
    static final String EXTRA_GAME = "game_dir";
    /**
     * Read back in onStartCommand with Math.max(1, ...), so a missing, zero or negative value runs
     * one job.
     */
    static final String EXTRA_JOBS = "jobs";

    /** Where the build is. */
    enum Phase { IDLE, PREPARING, RUNNING, INSTALLING, DONE, FAILED, CANCELLED }

    /** A snapshot: everything the screen and the notification need. */
    static final class Status {
        /**
         * A fresh Status is IDLE, which counts as neither active() nor ended().
         */
        Phase phase = Phase.IDLE;
        String label = "";
        double fraction;
        long startMs;
        long elapsedMs;
        /**
         * -1 means no estimate yet; start and the switch to RUNNING both begin with it.
         */
        double etaSeconds = -1;
        /** Hottest CPU zone, NaN when none could be read. */
        double tempC = Double.NaN;
        boolean veryHot;
        boolean charging;
        /**
         * -1 when the battery broadcast is missing or its level or scale is unusable.
         */
        int batteryPercent = -1;
        /**
         * -1 when the build process id is not known, because /proc cannot then be read.
         */
        long rssKb = -1;
        int jobs;
        String error;
        /** How long the build took; set when it succeeded. */
        long builtMs;
        /** Notifications are turned off for the app. */
        boolean notificationsOff;
        /** The screen has shown the outcome. Set by `acknowledge`, cleared by `start`. */
        boolean acknowledged;
        /** Shards carried over from an earlier attempt; -1 while unknown. */
        int reused = -1;
        int reusedOf;

        /**
         * While this is true, start() does nothing, so only one build runs at a time.
         */
        boolean active() {
            return phase == Phase.PREPARING || phase == Phase.RUNNING || phase == Phase.INSTALLING;
        }
        /**
         * acknowledge() only acts in these phases, so a running build can never be marked as
         * shown.
         */
        boolean ended() {
            return phase == Phase.DONE || phase == Phase.FAILED || phase == Phase.CANCELLED;
        }
        /**
         * Floors rather than rounds, so 0.999 gives 99 and only a full 1.0 gives 100; values above
         * 1 are clamped to 100.
         */
        int percent() { return (int) Math.min(100, Math.floor(fraction * 100)); }

        /**
         * Every field must be listed here: update() works on a copy, so a field left out would
         * fall back to its default on the next status change.
         */
        Status copy() {
            final Status s = new Status();
            s.phase = phase; s.label = label; s.fraction = fraction; s.startMs = startMs;
            s.elapsedMs = elapsedMs; s.etaSeconds = etaSeconds; s.tempC = tempC; s.veryHot = veryHot;
            s.charging = charging; s.batteryPercent = batteryPercent; s.rssKb = rssKb; s.jobs = jobs;
            s.error = error; s.builtMs = builtMs; s.notificationsOff = notificationsOff;
            s.acknowledged = acknowledged; s.reused = reused; s.reusedOf = reusedOf;
            return s;
        }
    }

    /**
     * One id serves the foreground notification, the progress updates and the result that finish()
     * leaves, so each replaces the one before.
     */
    private static final int NOTIFICATION = 20;

    /** The current status; replaced as a whole, never changed in place. */
    private static volatile Status status = new Status();

    /** Run whenever the status changes, on the main thread. */
    private static final CopyOnWriteArrayList<Runnable> listeners =
            new CopyOnWriteArrayList<>();

    /**
     * publish() posts the listener calls here, so listeners may touch views whatever thread
     * changed the status.
     */
    private static final Handler main =
            new Handler(Looper.getMainLooper());

    /** Guards the read, change and store of the status. */
    private static final Object lock = new Object();

    /**
     * Set by cancel() and onDestroy(), cleared only by start(); runBuild and runPrepare check it
     * between steps and after their processes exit.
     */
    private static volatile boolean cancelRequested;
    /** The running native process, so a cancel can stop it. */
    private static volatile Process child;

    /**
     * Held only while a worker runs; released in the worker's finally and again in onDestroy if
     * still held.
     */
    private PowerManager.WakeLock wake;
    /**
     * Lets a second start command for the same service instance return without launching another
     * build.
     */
    private Thread worker;

    /**
     * Prefixed with the package name; the same string builds the notification's Cancel intent and
     * matches it in onStartCommand.
     */
    private String actionCancel() { return getPackageName() + ".AOT_CANCEL"; }

    // ---------------------------------------------------------------------------------------------
    // Reading the status from anywhere
    // ---------------------------------------------------------------------------------------------

    /** A copy: the caller may keep it and change it. */
    static Status status() { return status.copy(); }

    /** True while a build is running. */
    static boolean active() { return status.active(); }

    /**
     * addIfAbsent makes a double registration run only once; unlisten must pass the same Runnable
     * instance to remove it.
     */
    static void listen(Runnable r) { listeners.addIfAbsent(r); }
    static void unlisten(Runnable r) { listeners.remove(r); }

    /**
     * The screen has shown the outcome. Atomic update: the worker may be publishing statuses at the
     * same time.
     */
    static void acknowledge() {
        // Stores directly instead of calling publish(), so listeners are not told of the
        // acknowledgement.
        synchronized (lock) {
            if (!status.ended()) return;
            final Status s = status.copy();
            s.acknowledged = true;
            status = s;
        }
    }

    /**
     * Callers hold the lock. Listeners run later on the main thread and read status() themselves,
     * so they may see a newer status than the one that posted them.
     */
    private static void publish(Status s) {
        status = s;
        main.post(() -> {
            for (Runnable r : listeners) r.run();
        });
    }

    /** Change the status, never lose one update to a concurrent one: read, change, store, atomically. */
    private static void update(Consumer<Status> change) {
        // Without the lock, two threads could copy the same status and the second store would
        // erase the first change.
        synchronized (lock) {
            final Status s = status.copy();
            change.accept(s);
            publish(s);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Entry points
    // ---------------------------------------------------------------------------------------------

    /** Start a build. Does nothing when one is already running. */
    static void start(Context ctx, String gameDir, int jobs) {
        // Checked before taking the lock, against whatever status is current at that moment.
        if (status.active()) return;
        // Cleared before the new status is published, so a cancel left from an earlier build does
        // not stop this one.
        cancelRequested = false;
        synchronized (lock) {
            // A new object rather than a copy, so error, builtMs, acknowledged and reused all go
            // back to their defaults.
            final Status s = new Status();
            s.phase = Phase.PREPARING;
            s.label = "Starting";
            s.jobs = jobs;
            s.startMs = System.currentTimeMillis();
            // The one place the status is reset.
            publish(s);
        }
        // The channel must exist before the service posts its foreground notification.
        createChannel(ctx);
        final Intent it = new Intent(ctx, AotBuildService.class)
                .putExtra(EXTRA_GAME, gameDir).putExtra(EXTRA_JOBS, jobs);
        try {
            // The platform may refuse to start a foreground service and throw; the catch turns
            // that into a FAILED status, so the screen does not wait on PREPARING forever.
            ctx.startForegroundService(it);
        } catch (RuntimeException e) {
            Log.w("Bloodborne", "aot build: service: " + e);
            update(s -> {
                s.phase = Phase.FAILED;
                s.error = "The build service could not be started: " + e.getMessage();
            });
        }
    }

    /** Request the build to be interrupted at the next opportunity. */
    static void cancel() {
        // Set before signalling, so the worker sees the request at its next check even when no
        // process is running yet.
        cancelRequested = true;
        // Read once into a local, because the worker may set child to null between the test and
        // the call.
        final Process p = child;
        // Stop the running process, if there is one.
        if (p != null) terminate(p);
    }

    // ---------------------------------------------------------------------------------------------
    // Stopping the process, the notification channel
    // ---------------------------------------------------------------------------------------------

    private static void terminate(Process p) {
        // SIGTERM first; SIGKILL if the process is still alive 15 seconds later.
        final int pid = AotBuild.pidOf(p);
        // 15 is SIGTERM, which lets the process exit on its own; when no pid is known,
        // Process.destroy() is used instead.
        if (pid > 0) android.os.Process.sendSignal(pid, 15);
        else p.destroy();
        // A separate thread does the wait, so the caller, which may be the main thread or
        // onDestroy, returns at once.
        new Thread(() -> {
            try {
                Thread.sleep(15_000);
            } catch (InterruptedException ignored) {
            }
            // Only a process that ignored the first request is killed forcibly.
            if (p.isAlive()) p.destroyForcibly();
        }, "aot-kill").start();
    }

    private static void createChannel(Context ctx) {
        final NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channel creation runs only once per install; later calls return here.
        if (nm.getNotificationChannel(CHANNEL) != null) return;
        // The name is what the user sees filed under, in their settings.
        final NotificationChannel ch = new NotificationChannel(CHANNEL,
                "Native code build", NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Progress of building the game's native code on this phone");
        nm.createNotificationChannel(ch);
    }

    // ---------------------------------------------------------------------------------------------
    // The worker
    // ---------------------------------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This is the notification's Cancel action, which is sent to this service.
        if (intent != null && actionCancel().equals(intent.getAction())) {
            cancel();
            // A cancel with no build running must not leave the service running.
            if (!status.active()) stopSelf();
            return START_NOT_STICKY;
        }
        // A start with no intent, or with no game folder, has nothing to build.
        if (intent == null || intent.getStringExtra(EXTRA_GAME) == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        createChannel(this);
        // Called before the worker check so every start command, including a repeat, puts the
        // service in the foreground promptly.
        startForeground(NOTIFICATION, notification(status));

        // A build already running in this instance keeps going; the repeat command starts nothing.
        if (worker != null && worker.isAlive()) return START_NOT_STICKY;
        final String game = intent.getStringExtra(EXTRA_GAME);
        final int jobs = Math.max(1, intent.getIntExtra(EXTRA_JOBS, 1));

        // A partial wake lock keeps the CPU running while the screen is off; its timeout is 90 minutes.
        final PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Bloodborne:aot-build");
        // 90 × 60 × 1000 = 5,400,000 ms; past that the system lets the lock lapse even if the
        // build is still running.
        wake.acquire(90 * 60 * 1000L);

        // Catching Throwable turns any error, including runtime errors from helpers, into a FAILED
        // status instead of a dead thread with a stale status.
        worker = new Thread(() -> {
            try {
                build(new File(game), jobs);
            } catch (Throwable t) {
                Log.e("Bloodborne", "aot build: " + t, t);
                update(s -> {
                    s.phase = Phase.FAILED;
                    s.error = "The build failed: " + t;
                });
            } finally {
                // The finally runs on every path, so the wake lock is released and the
                // notification settled however the build ended.
                child = null;
                if (wake != null && wake.isHeld()) wake.release();
                finish();
            }
        }, "aot-build");
        worker.start();
        return START_NOT_STICKY;
    }

    /** Stops a build that is still running when the service goes away. */
    @Override
    public void onDestroy() {
        final Process p = child;
        // Only a process that belongs to an active build is stopped; cancelRequested makes the
        // worker report CANCELLED.
        if (p != null && status.active()) {
            cancelRequested = true;
            terminate(p);
        }
        if (wake != null && wake.isHeld()) wake.release();
        super.onDestroy();
    }

    /** Leaves the notification (same id) as the result for DONE and FAILED, removes it otherwise. */
    private void finish() {
        final Status s = status;
        final NotificationManager nm =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // DETACH keeps the current notification on screen instead of removing it, so it can be
        // replaced in place below.
        stopForeground(STOP_FOREGROUND_DETACH);
        if (s.phase == Phase.DONE || s.phase == Phase.FAILED) {
            // Same id, so the progress notification turns into the result instead of a second one
            // appearing.
            nm.notify(NOTIFICATION, notification(s));
        } else {
            // CANCELLED and any other phase leave no notification behind.
            nm.cancel(NOTIFICATION);
        }
        stopSelf();
    }

    // ---------------------------------------------------------------------------------------------
    // The notification
    // ---------------------------------------------------------------------------------------------

    private Notification notification(Status s) {
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with request code
        // 0, so the activity always receives ui_action "aot-build".
        final PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).putExtra("ui_action", "aot-build")
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // setOnlyAlertOnce keeps the frequent progress updates from sounding or vibrating again.
        final Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setContentIntent(open)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);

        // getIdentifier returns 0 when the app has no ic_cpu drawable; the system sync icon stands
        // in then.
        final int icon = getResources().getIdentifier("ic_cpu", "drawable", getPackageName());
        if (icon != 0) b.setSmallIcon(Icon.createWithResource(this, icon));
        else b.setSmallIcon(android.R.drawable.stat_notify_sync);

        if (s.phase == Phase.DONE) {
            b.setContentTitle("Native code ready")
                    .setContentText("Built in " + AotBuild.clock(s.builtMs) + ". Tap to start the game.")
                    .setAutoCancel(true);
        } else if (s.phase == Phase.FAILED) {
            b.setContentTitle("Native code build failed")
                    .setContentText(s.error != null ? s.error : "")
                    .setAutoCancel(true);
        } else {
            // While RUNNING the text is the label, the percentage and, when AotBuild.left gives a
            // non-empty text, the time left; with fraction 0.425 it reads label · 42 % ·
            // remaining. Other phases show only the label.
            final String text = s.label
                    + (s.phase == Phase.RUNNING ? " · " + s.percent() + " %" : "")
                    + (s.phase == Phase.RUNNING && !AotBuild.left(s.etaSeconds).isEmpty()
                            ? " · " + AotBuild.left(s.etaSeconds) : "");
            b.setContentTitle("Building native code")
                    .setContentText(text)
                    .setOngoing(true);
            // A real bar only while RUNNING; preparing and installing show an indeterminate bar.
            if (s.phase == Phase.RUNNING) b.setProgress(100, s.percent(), false);
            else b.setProgress(0, 0, true);

            // Sent to this service, where onStartCommand matches the action and calls cancel().
            final Intent cancel = new Intent(this, AotBuildService.class).setAction(actionCancel());
            b.addAction(new Notification.Action.Builder(null, "Cancel",
                    PendingIntent.getService(this, 1, cancel,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
        }
        return b.build();
    }

    // ---------------------------------------------------------------------------------------------
    // The build itself
    // ---------------------------------------------------------------------------------------------

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private File base() {
        return new File(getFilesDir(), "bbport");
    }

    /**
     * Flushed after every line, so the log keeps everything up to the moment the process is
     * killed.
     */
    private void say(PrintWriter log, String line) {
        Log.i("Bloodborne", "aot build: " + line);
        if (log != null) { log.println(line); log.flush(); }
    }

    private void build(File game, int jobs) throws IOException, InterruptedException {
        final File base = base();
        final File log = new File(base, "logs/aot-build.log");
        new File(base, "logs").mkdirs();
        // 2L << 20 is 2,097,152 bytes; a larger log is deleted, and the writer below starts it
        // fresh.
        if (log.length() > 2L << 20) log.delete();

        // Opened in append mode, so each build adds a header and its lines after the earlier ones.
        try (PrintWriter w = new PrintWriter(
                new OutputStreamWriter(new FileOutputStream(log, true), StandardCharsets.UTF_8))) {
            w.println("---- " + new Date() + " build, " + Build.MANUFACTURER + " " + Build.MODEL
                    + ", Android " + Build.VERSION.RELEASE + ", jobs " + jobs);
            runBuild(base, game, jobs, w);
        }
    }

    private void runBuild(File base, File game, int jobs, PrintWriter log)
            throws IOException, InterruptedException {
        final File files = getFilesDir();

        // --- Preparation ---------------------------------------------------------------------

        update(s -> {
            s.phase = Phase.PREPARING;
            s.label = "Preparing the game image";
        });
        // Posted here because the Monitor, which normally refreshes the notification, does not
        // exist yet.
        notifyNow();

        try {
            // Progress details from the installer are ignored; only its success or exception
            // matters.
            RuntimeInstaller.ensure(this, files, detail -> {});
        } catch (Exception e) { fail("The app's runtime could not be installed: " + e.getMessage()); return; }

        final String version = RecompAssets.version(RecompAssets.versionText(this));
        final File program = RecompAssets.program(this);
        if (version == null) { fail("This APK has no Rebuild Tool files."); return; }
        if (program == null) {
            fail("The build program (libbbrecomp.so) is not in this app: this phone is not arm64, or the APK was built without it.");
            return;
        }
        say(log, "tool " + version + ", program " + program + " (" + program.length() + " bytes)");

        // Returns the folder with the tool files; its bundle and variants subfolders and manifest
        // feed the command line below.
        final File src = RecompAssets.ensure(this, base);
        // The first cancel check; anything before it runs to completion even after a cancel.
        if (cancelRequested) { update(s -> s.phase = Phase.CANCELLED); return; }

        final File tool = new File(base, "bionic/bin/bb-prepare");
        if (!tool.canExecute()) { fail("The app's game preparation tool is missing: " + tool); return; }

        // When the tool was cancelled, runPrepare has already set CANCELLED, so fail() is skipped
        // to keep that phase.
        final String prepErr = runPrepare(tool, base, game, log);
        if (prepErr != null) {
            if (!cancelRequested) fail(prepErr);
            return;
        }

        // The work directory is named after this hash, so a different game image gets a directory
        // of its own.
        final String hash = NativeCpu.deviceImageHash(base, true);
        if (hash == null) { fail("The game image could not be read after it was prepared."); return; }

        // Keep only this image's work directory; the others are deleted.
        final File work = AotBuild.workRoot(base);
        final File keep = new File(work, AotBuild.workName(hash));
        final String[] old = work.list();
        // Deletes every sibling directory, including work left from other images, before the
        // free-space check below.
        if (old != null) for (String name : old) {
            if (name.equals(keep.getName())) continue;
            FsUtil.deleteTree(new File(work, name));
        }
        if (!keep.isDirectory() && !keep.mkdirs()) { fail("Cannot create " + keep); return; }

        // Shards left by an earlier attempt: this build resumes it.
        final boolean resume = AotBuild.shardsDone(keep) > 0;

        final boolean keepLive = AotBuild.keepWork(files.getUsableSpace(), resume);
        if (!keepLive) say(log, "short of free storage (" + (files.getUsableSpace() >> 20)
                + " MB): the build files are not kept, they are cleaned after the build");

        // An old .built mark must not survive into this build.
        new File(keep, AotBuild.BUILT).delete();

        // A resumed build needs less free room than a fresh one.
        final long need = resume ? AotBuild.STORAGE_NEED_RESUME : AotBuild.STORAGE_NEED;
        // Checked after old work directories are gone, so their freed room counts; >> 20 turns
        // bytes into MB, e.g. 3,221,225,472 bytes shows as 3072 MB.
        if (files.getUsableSpace() < need) {
            fail(String.format(Locale.ROOT, "Not enough free storage: %d MB free, "
                            + "about %d MB are needed.",
                    files.getUsableSpace() >> 20, need >> 20));
            return;
        }

        final File gameCopy = new File(keep, "game");
        try {
            // A non-null return names the first missing item and stops the build.
            final String missing = AotBuild.copyGameFiles(game, gameCopy);
            if (missing != null) { fail("The game folder has no " + missing + "."); return; }
        } catch (IOException e) { fail("The game files could not be copied: " + e.getMessage()); return; }
        // The second cancel check, after the copy, which may take a while.
        if (cancelRequested) { update(s -> s.phase = Phase.CANCELLED); return; }

        // The manifest path is passed as null when the tool files have none.
        final List<String> argv = AotBuild.command(program.getPath(),
                NativeCpu.bootImage(base).getPath(), gameCopy.getPath(),
                new File(src, "bundle").getPath(), new File(src, "variants").getPath(),
                keep.getPath(), jobs, keepLive,
                RecompAssets.manifest(src) != null ? RecompAssets.manifest(src).getPath() : null);
        argv.addAll(AotBuild.ds3Args(src));
        say(log, String.join(" ", argv) + (resume
                ? "  (resuming: " + AotBuild.shardsDone(keep) + " shards)" : ""));

        // The work directory is the working directory, and stderr is merged into stdout so the
        // single reader below sees every line in order.
        final ProcessBuilder pb = new ProcessBuilder(argv).directory(keep).redirectErrorStream(true);
        final Map<String, String> env = pb.environment();
        // Cleared first, so the build process sees only the variables set here and those added by
        // ds3Env.
        env.clear();
        env.put("PATH", "/system/bin");
        env.put("HOME", files + "/home/bbport");
        env.put("LANG", "C.UTF-8");
        new File(files, "tmp").mkdirs();
        env.put("TMPDIR", files + "/tmp");
        // glibc's rseq registration is turned off.
        env.put("GLIBC_TUNABLES", "glibc.pthread.rseq=0");
        // DS3-specific settings from the tool files
        AotBuild.ds3Env(src, env);
        // Set after ds3Env, so this value wins over one from the tool files.
        env.put("BB_SKIP_GAME_CHECK", "1");
        if (env.containsKey("BBR_PGO_USE"))
            say(log, "DS3 inputs: " + env.get("BBR_PGO_USE") + " "
                    + env.getOrDefault("BBR_DISPATCH_GUARDS", "(no guards)"));

        final long t0 = System.currentTimeMillis();
        final AotBuild.Tracker tracker = new AotBuild.Tracker();
        // The estimate goes by the CPUs' maximum frequencies.
        final AotBuild.Eta eta = new AotBuild.Eta(
                AotBuild.estimateSeconds(jobs, AotBuild.maxFreqs(new File("/sys/devices/system/cpu"))));
        // Switched to RUNNING before the process starts, because the Monitor's updates only apply
        // in that phase.
        update(s -> {
            s.phase = Phase.RUNNING;
            s.label = AotBuild.stageLabel("");
            s.startMs = t0;
            s.fraction = 0;
            s.etaSeconds = -1;
        });

        final Process p;
        try {
            p = pb.start();
        } catch (IOException e) { fail("The build program could not be started: " + e.getMessage()); return; }
        // Published so cancel() and onDestroy() can signal this process.
        child = p;
        // A cancel that came before the process existed still stops it.
        if (cancelRequested) terminate(p);
        // May be 0 or less when unknown; the Monitor then reports no memory figure.
        final int pid = AotBuild.pidOf(p);

        // The monitor samples the temperature, the memory and the battery, and publishes the progress
        // once a second and on every progress change.
        final Monitor mon = new Monitor(pid, tracker, eta, t0);
        mon.start();

        // Keeps the last 40 ordinary output lines so a failure message can quote the last one.
        final ArrayDeque<String> tail = new ArrayDeque<>(40);
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Lines that parse as progress are neither logged nor kept in the tail; every line
                // still goes to the tracker.
                if (AotBuild.parseProgress(line) == null) {
                    log.println(line);
                    log.flush();
                    tail.addLast(line);
                    while (tail.size() > 40) tail.pollFirst();
                }
                boolean changed;
                // The tracker is locked because the Monitor thread reads it at the same time.
                synchronized (tracker) { changed = tracker.feed(line); }
                if (changed) mon.changed();
            }
        } catch (IOException e) {
            say(log, "reading the output: " + e);
        }
        // This local status is the exit code and hides the static status field for the rest of the
        // method.
        final int status = p.waitFor();
        // Stopped before the outcome is published, so a late sample cannot overwrite the final
        // phase; its updates also apply only in RUNNING.
        mon.stop();
        child = null;

        final long builtMs = System.currentTimeMillis() - t0;
        say(log, "exit " + status + ", BBR-DONE "
                + (tracker.exit == AotBuild.NO_EXIT ? "none" : tracker.exit)
                + ", " + AotBuild.clock(builtMs) + ", "
                + AotBuild.percentDone(AotBuild.shardsDone(keep)) + "% of shards kept");

        // Copied whatever the outcome, so the statistics of a failed build are kept too.
        saveStats(base, keep);

        // Both the tracker's reported success and a zero exit code are needed.
        if (tracker.succeeded() && status == 0) {
            install(base, game, keep, builtMs, log, keepLive);
        } else if (cancelRequested || status == 143 || status == 130
                || tracker.exit == 143 || tracker.exit == 130) {
            update(s -> {
                s.phase = Phase.CANCELLED;
                s.elapsedMs = builtMs;
            });
        } else {
            // An error reported by the tracker is preferred to a message built from exit codes.
            fail(tracker.error != null ? tracker.error
                    : exitText(status, tracker.exit, tail));
        }
    }

    private static String exitText(int status, int bbexit, ArrayDeque<String> tail) {
        // 137 is 128 + 9, a SIGKILL, which the app itself only sends after the 15-second grace
        // period in terminate().
        if (status == 137)
            return "The build program was killed from outside, most likely by the phone's memory "
                    + "manager. Close other apps and try again: the finished parts are kept.";
        // 159 is 128 + 31, a death by signal 31.
        if (status == 159)
            return "The phone's security policy stopped the build program (a blocked system call, "
                    + "signal 31). Please send a report.";
        // The tail holds only non-progress lines, so the quoted line is the last real output.
        final String last = tail.isEmpty() ? "" : " Last line: " + tail.peekLast();
        // The exit value reported through the tracker is shown when there is one, else the process
        // status.
        return "The build program stopped with status "
                + (bbexit != AotBuild.NO_EXIT ? bbexit : status) + "." + last;
    }

    private void fail(String why) {
        Log.w("Bloodborne", "aot build failed: " + why);
        // Every failure goes through here, so phase and error always change together.
        update(s -> { s.phase = Phase.FAILED; s.error = why; });
    }

    private void notifyNow() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(NOTIFICATION, notification(status));
    }

    // ---------------------------------------------------------------------------------------------
    // Preparing, statistics, installing
    // ---------------------------------------------------------------------------------------------

    /** Runs bb-prepare on the game folder; returns an error text, or null when it succeeded. */
    private String runPrepare(File tool, File base, File game, PrintWriter log) throws IOException, InterruptedException {
        // Runs the tool with the game folder and base/data as arguments, from the base directory,
        // with stderr merged into stdout.
        final ProcessBuilder pb = new ProcessBuilder(tool.getPath(),
                game.getPath(), new File(base, "data").getPath())
                .directory(base).redirectErrorStream(true);
        final Map<String, String> env = pb.environment();
        // As in runBuild, only the variables set here reach the tool.
        env.clear();
        env.put("PATH", "/system/bin");
        env.put("HOME", getFilesDir() + "/home/bbport");
        env.put("TMPDIR", getFilesDir() + "/tmp");
        env.put("LANG", "C.UTF-8");
        env.put("BB_SKIP_GAME_CHECK", "1");
        new File(base, "data").mkdirs();
        new File(getFilesDir(), "tmp").mkdirs();

        final Process p;
        try {
            p = pb.start();
        } catch (IOException e) {
            return "The game preparation tool could not be started: " + e.getMessage();
        }
        // Published so cancel() can stop the preparation tool as well.
        child = p;
        String last = "";
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                say(log, "bb-prepare: " + line);
                // Keeps the last non-blank line, trimmed, to explain a failure.
                if (!line.trim().isEmpty()) last = line.trim();
            }
        }
        final int status = p.waitFor();
        child = null;
        // Checked before the exit code, so a tool killed by a cancel reports CANCELLED instead of
        // a failure.
        if (cancelRequested) { update(s -> s.phase = Phase.CANCELLED); return "Cancelled."; }
        // A failure names the last output line when there is one; with no output and exit 2 the
        // text ends in (status 2).
        return status == 0 ? null
                : "The game image could not be prepared ("
                  + (last.isEmpty() ? "status " + status : last) + ").";
    }

    /** Copies the build's compile.txt, when there is one, to logs/aot-compile.txt. */
    private void saveStats(File base, File work) {
        final File stats = new File(work, "compile.txt");
        // A build that left no compile.txt changes nothing, and an older copy in logs stays.
        if (!stats.isFile()) return;
        try {
            // A copy error is ignored; the statistics are optional.
            Files.copy(stats.toPath(), new File(base, "logs/aot-compile.txt").toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) {
        }
    }

    private void install(File base, File game, File out, long builtMs, PrintWriter log, boolean keepLive) {
        // fraction 1 and etaSeconds 0 show the build itself as complete while the result is
        // checked.
        update(s -> {
            s.phase = Phase.INSTALLING;
            s.label = "Checking and installing";
            s.fraction = 1;
            s.elapsedMs = builtMs;
            s.etaSeconds = 0;
        });
        notifyNow();

        final File so = new File(out, "libbbaot.so");
        final File json = new File(out, "libbbaot.json");
        // Only the first two entries are used, as the identity passed to install().
        final String[] id = NativeCpu.identity(game);
        try {
            final String meta = SafeWrite.readText(json);
            // Both the metadata and the library must exist; either one missing fails the build.
            if (meta == null || !so.isFile()) { fail("The build finished but did not leave libbbaot.so and libbbaot.json."); return; }
            try (FileInputStream is = new FileInputStream(so)) {
                // The library is streamed with its length; a rejection comes back as
                // NativeCpu.Problem, caught below.
                NativeCpu.install(base, meta, is, so.length(), id[0], id[1], null);
            }
            // A second copy into the game folder's aot/. The app's own copy is already installed,
            // so a failed copy is only logged.
            final String copyErr = NativeCpu.copyToGame(game, so, json);
            say(log, copyErr == null
                    ? "copied libbbaot.so and libbbaot.json into " + new File(game, "aot")
                    : "could not copy them into the game folder's aot/ (" + copyErr
                      + "); the app's own copy is installed");
        } catch (NativeCpu.Problem e) {
            fail("The built library was refused: " + e.getMessage());
            return;
        } catch (IOException | RuntimeException e) {
            fail("The built library could not be installed: " + e);
            return;
        }

        // The build files are kept only when there is room for them; otherwise they are removed.
        // When kept, the log says how much room they take.
        if (!keepLive) FsUtil.deleteTree(out);
        else {
            // The mark is written only after a successful install; runBuild deletes it at the
            // start of every build.
            try { SafeWrite.write(new File(out, AotBuild.BUILT), "built " + System.currentTimeMillis() + "\n"); }
            catch (IOException e) { say(log, "could not mark the build files: " + e); }
            // Integer division by 1 << 20 rounds down to whole MB, so 1,572,864 bytes shows as 1
            // MB.
            say(log, "build files kept: " + AotBuild.treeSize(out) / (1 << 20) + " MB in " + out);
        }

        update(s -> {
            s.phase = Phase.DONE;
            s.builtMs = builtMs;
            s.fraction = 1;
            s.label = "Native code ready";
        });
    }

    // ---------------------------------------------------------------------------------------------
    // The monitor
    // ---------------------------------------------------------------------------------------------

    /** Samples the build's progress, the CPU temperature, the memory and the battery, and publishes them. */
    private final class Monitor {
        /**
         * 0 or less when unknown; then no /proc file is read and rssKb stays -1.
         */
        private final int pid;
        private final AotBuild.Tracker tracker;
        private final AotBuild.Eta eta;
        private final long t0;
        private final Thread thread;
        /**
         * Volatile so the loop sees stop() from the worker thread.
         */
        private volatile boolean stop;
        private long lastPublish;
        private long lastNotify;
        /**
         * -1 matches no real percentage, so the first RUNNING sample always refreshes the
         * notification.
         */
        private int lastPercent = -1;
        /** Since when the CPU has been at 95 °C or more; -1 when it is not. */
        private long hotSince = -1;

        Monitor(int pid, AotBuild.Tracker tracker, AotBuild.Eta eta, long t0) {
            this.pid = pid;
            this.tracker = tracker;
            this.eta = eta;
            this.t0 = t0;
            // One sample a second even when no output arrives, so elapsed time, temperature and
            // estimate keep moving.
            thread = new Thread(() -> {
                while (!stop) {
                    changed();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // stop() interrupts the sleep, so the loop ends without waiting out the
                        // second.
                        break;
                    }
                }
            }, "aot-monitor");
            // A daemon thread does not keep the JVM alive should stop() never be called.
            thread.setDaemon(true);
        }

        void start() { thread.start(); }

        void stop() {
            stop = true;
            thread.interrupt();
        }

        /**
         * Called from both the output reader and this thread; synchronized keeps the throttle and
         * notification fields consistent.
         */
        synchronized void changed() {
            final long now = System.currentTimeMillis();
            final int reused;
            final int reusedOf;
            final String stage;
            final double fraction;
            final boolean compileSeen;
            // Copies the tracker's fields under its lock, so all five come from the same moment.
            synchronized (tracker) {
                reused = tracker.reused;
                reusedOf = tracker.reusedOf;
                stage = tracker.stage;
                fraction = tracker.fraction;
                compileSeen = tracker.compileSeen;
            }
            // At most one publication every 200 ms.
            if (now - lastPublish < 200) return;
            lastPublish = now;
            // The estimator gets the reuse counts before the new fraction, so this sample already
            // takes them into account.
            eta.reused(reused, reusedOf);
            eta.update(now, fraction, compileSeen);

            final double tempC = AotBuild.hottestCpuC(new File("/sys/class/thermal"));
            // An unreadable temperature (NaN) never counts as hot and resets the hot period.
            if (!Double.isNaN(tempC) && tempC >= 95) {
                if (hotSince < 0) hotSince = now;
            } else {
                hotSince = -1;
            }
            final long rssKb = pid > 0
                    ? AotBuild.vmRssKb(AotBuild.readText(new File("/proc/" + pid + "/status"))) : -1;

            // A null receiver registers nothing and only returns the last battery broadcast.
            final Intent battery = AotBuildService.this.registerReceiver(null,
                    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            final boolean charging;
            final int batteryPercent;
            if (battery != null) {
                charging = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                final int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                final int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                // The level is scaled to a percentage: level 45 on scale 50 gives 90.
                batteryPercent = level >= 0 && scale > 0 ? level * 100 / scale : -1;
            } else {
                charging = false;
                batteryPercent = -1;
            }

            final double remaining = eta.remaining(fraction);
            // Very hot: at 95 °C or more for 30 seconds.
            final boolean veryHot = hotSince >= 0 && now - hotSince >= 30_000;
            final boolean notificationsOff = !((NotificationManager) AotBuildService.this
                    .getSystemService(NOTIFICATION_SERVICE)).areNotificationsEnabled();

            // Applies only in RUNNING, so a late sample cannot overwrite INSTALLING, DONE, FAILED
            // or CANCELLED.
            update(s -> {
                if (s.phase != Phase.RUNNING) return;
                s.reused = reused;
                s.reusedOf = reusedOf;
                s.label = AotBuild.stageLabel(stage);
                s.fraction = fraction;
                s.elapsedMs = now - t0;
                s.etaSeconds = remaining;
                s.tempC = tempC;
                s.veryHot = veryHot;
                s.charging = charging;
                s.batteryPercent = batteryPercent;
                s.rssKb = rssKb;
                s.notificationsOff = notificationsOff;
            });

            // The notification changes with the percentage, and at least every 15 seconds.
            final Status s = status;
            if (s.phase == Phase.RUNNING) {
                // At 42 % the notification is refreshed when the percentage changes, or once
                // 15,000 ms have passed since the last refresh.
                if (s.percent() == lastPercent && now - lastNotify <= 15_000) return;
                lastPercent = s.percent();
                lastNotify = now;
                AotBuildService.this.notifyNow();
            }
        }
    }
}
