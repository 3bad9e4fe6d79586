/*
 * Runs a foreground service that installs PKG files one after another on a worker thread and
 * reports progress through one shared, static Status snapshot. start() publishes a RUNNING status,
 * records the pending work in preferences and starts the service. onStartCommand then takes a wake
 * lock and runs install() on the worker, and finish() settles the notification and stops the
 * service. Most changes go through update(), which copies the snapshot under the lock, applies the
 * change and republishes it, and listeners then run on the main thread. cancel() only sets a flag,
 * which the loop and the extractor poll.
 */
package com.daldenor.ds3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Installs the game itself: each picked PKG through the extractor, one at a
 * time, in a foreground service so a long install outlives the activity.
 */
public final class PkgInstallService extends Service {
    static final String CHANNEL = "pkg_install";
    /**
     * Notification id shared by the progress, result and foreground notifications, so each one
     * replaces the last.
     */
    private static final int NOTIFICATION = 21;
    static final String EXTRA_PKGS = "pkgs";
    static final String EXTRA_DEST = "dest";
    static final String EXTRA_CHECK = "check";
    /**
     * Key in the "bloodborne" preferences for the destination followed by the PKG paths, one per
     * line.
     */
    static final String PREF_PENDING = "pkg_install_pending";

    /**
     * RUNNING is the only active phase; DONE, DAMAGED, FAILED and CANCELLED count as ended, and
     * IDLE is neither.
     */
    enum Phase { IDLE, RUNNING, DONE, DAMAGED, FAILED, CANCELLED }

    /** Snapshot of the current install; published as a fresh copy on every change. */
    static final class Status {
        Phase phase = Phase.IDLE;
        String label = "";
        String pkgName = "";
        int index;
        int count;
        /**
         * -1 means progress is unknown and the notification shows an indeterminate bar; a finished
         * install sets 1000.
         */
        int permille = -1;
        String detail = "";
        long startMs;
        long elapsedMs;
        String error;
        String gameDir;
        String titleId;
        String appVer;
        boolean ready;
        String damagedPkg;
        String[] pkgs = new String[0];
        String dest = "";
        /**
         * Set only by acknowledge(), and only once the install has ended; start() replaces the
         * whole Status, so it resets to false.
         */
        boolean acknowledged;

        Status copy() {
            Status c = new Status();
            c.phase = phase; c.label = label; c.pkgName = pkgName; c.index = index;
            c.count = count; c.permille = permille; c.detail = detail; c.startMs = startMs;
            c.elapsedMs = elapsedMs; c.error = error; c.gameDir = gameDir; c.titleId = titleId;
            c.appVer = appVer; c.ready = ready; c.damagedPkg = damagedPkg;
            // The copy shares the pkgs array with the original; every other field is a primitive,
            // enum or String, so it cannot be changed through the copy.
            c.pkgs = pkgs; c.dest = dest; c.acknowledged = acknowledged;
            return c;
        }
        boolean active() { return phase == Phase.RUNNING; }
        boolean ended() {
            return phase == Phase.DONE || phase == Phase.DAMAGED
                || phase == Phase.FAILED || phase == Phase.CANCELLED;
        }
    }

    /**
     * Volatile so any thread sees the latest snapshot without locking; writers always replace the
     * object instead of mutating it.
     */
    private static volatile Status status = new Status();
    /**
     * Copy-on-write lets listeners register or unregister while a notification pass is iterating.
     */
    private static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Object lock = new Object();

    private String actionCancel() { return getPackageName() + ".PKG_CANCEL"; }
    /**
     * Written from the main thread or a cancel intent and read by the worker between steps, hence
     * volatile.
     */
    private static volatile boolean cancelRequested;

    private PowerManager.WakeLock wake;
    private Thread worker;
    /**
     * elapsedRealtime of the last notification refresh; used to limit refreshes to one per second.
     */
    private long notifiedAt;

    /** The current install, as a copy the caller may keep. */
    static Status status() { return status.copy(); }
    static boolean active() { return status.active(); }

    /**
     * addIfAbsent keeps a Runnable registered twice from running twice per change.
     */
    static void listen(Runnable r) { listeners.addIfAbsent(r); }
    static void unlisten(Runnable r) { listeners.remove(r); }

    /** Marks an ended install's outcome as seen by the user. */
    static void acknowledge() {
        synchronized (lock) {
            // Idle or running installs are left alone; this replaces the snapshot without
            // publish(), so listeners are not called.
            if (status.ended()) {
                Status s = status.copy();
                s.acknowledged = true;
                status = s;
            }
        }
    }

    private static void publish(Status s) {
        status = s;
        // The snapshot is set before the post, so a listener reading status() sees this change or
        // a later one.
        main.post(() -> {
            for (Runnable r : listeners) r.run();
        });
    }

    /** Read-copy-publish under the lock, so concurrent changes cannot lose
     * each other's fields. */
    private static void update(Consumer<Status> change) {
        // Holding the lock across copy, change and publish makes each update atomic with respect
        // to the others.
        synchronized (lock) {
            Status s = status.copy();
            change.accept(s);
            publish(s);
        }
    }

    static void start(Context ctx, String[] pkgs, String dest, boolean check) {
        // A second start during a running install is ignored.
        if (status.active()) return;
        cancelRequested = false;
        synchronized (lock) {
            // A fresh Status rather than a copy clears the previous run's result, error and
            // acknowledgement.
            Status s = new Status();
            s.phase = Phase.RUNNING;
            s.label = "Starting";
            s.count = pkgs.length;
            s.pkgs = pkgs.clone();
            s.dest = dest;
            s.startMs = System.currentTimeMillis();
            publish(s);
        }
        // Record the work before it starts, so an interrupted install can be
        // noticed later.
        StringBuilder rec = new StringBuilder(dest);
        // For dest "/g" and pkgs "a.pkg", "b.pkg" this stores "/g\na.pkg\nb.pkg", which pending()
        // splits back with dest first.
        for (String p : pkgs) rec.append('\n').append(p);
        ctx.getSharedPreferences("bloodborne", Context.MODE_PRIVATE)
            .edit().putString(PREF_PENDING, rec.toString()).apply();
        createChannel(ctx);
        Intent i = new Intent(ctx, PkgInstallService.class)
            .putExtra(EXTRA_PKGS, pkgs)
            .putExtra(EXTRA_DEST, dest)
            .putExtra(EXTRA_CHECK, check);
        // If the service cannot start, status would otherwise stay RUNNING with no worker, and
        // every later start() would be ignored.
        try {
            ctx.startForegroundService(i);
        } catch (RuntimeException e) {
            Log.w("Bloodborne", "pkg install: service: " + e);
            update(s -> { s.phase = Phase.FAILED; s.error = "The install service could not be started: " + e.getMessage(); });
        }
    }

    static void cancel() { cancelRequested = true; }

    /** What a previous, interrupted session left to redo. */
    static String[] pending(Context ctx) {
        // While an install runs, the stored record belongs to it, not to an interrupted session.
        if (status.active()) return null;
        String rec = ctx.getSharedPreferences("bloodborne", Context.MODE_PRIVATE)
            .getString(PREF_PENDING, null);
        if (rec == null || rec.isEmpty()) return null;
        String[] lines = rec.split("\n");
        // Fewer than two lines means only a destination with no PKG; otherwise element 0 is dest
        // and the rest are paths.
        return lines.length < 2 ? null : lines;
    }

    static void clearPending(Context ctx) {
        ctx.getSharedPreferences("bloodborne", Context.MODE_PRIVATE)
            .edit().remove(PREF_PENDING).apply();
    }

    private static void createChannel(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Created only when missing, so calling this before every start costs nothing.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "Game install",
                NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Progress of installing the game from its PKG files");
            nm.createNotificationChannel(ch);
        }
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // The notification's Cancel action arrives here.
        if (i != null && actionCancel().equals(i.getAction())) {
            cancel();
            // Nothing running means nothing to cancel — and nothing to keep alive.
            if (!status.active()) stopSelf();
            return START_NOT_STICKY;
        }
        // A null intent or one without PKG paths carries no work.
        if (i == null || i.getStringArrayExtra(EXTRA_PKGS) == null) {
            // No work to do: do not resume silently.
            stopSelf();
            return START_NOT_STICKY;
        }
        createChannel(this);
        // A service started with startForegroundService must call startForeground promptly, so
        // this runs before any other work.
        startForeground(NOTIFICATION, notification(status));

        // A repeated start command while the worker runs only refreshes the notification.
        if (worker != null && worker.isAlive()) return START_NOT_STICKY;

        String[] pkgs = i.getStringArrayExtra(EXTRA_PKGS);
        String dest = i.getStringExtra(EXTRA_DEST);
        boolean check = i.getBooleanExtra(EXTRA_CHECK, true);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Bloodborne:pkg-install");
        // Capped at four hours so a hung install cannot hold the lock forever.
        wake.acquire(4 * 60 * 60 * 1000L);

        worker = new Thread(() -> {
            try {
                install(pkgs, new File(dest), check);
            } catch (CancellationException e) {
                update(s -> { s.phase = Phase.CANCELLED; s.label = "Cancelled"; });
            } catch (Throwable t) {
                Log.e("Bloodborne", "pkg install: " + t, t);
                update(s -> { s.phase = Phase.FAILED; s.error = "The install failed: " + t; });
            } finally {
                // The finally block runs on success, failure and cancel alike, so the pending
                // record survives only if the process dies mid-install.
                if (wake != null && wake.isHeld()) wake.release();
                clearPending(this);
                finish();
            }
        }, "pkg-install");
        worker.start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // The worker stops at its next cancel check once the service is destroyed mid-install.
        if (status.active()) cancelRequested = true;
        if (wake != null && wake.isHeld()) wake.release();
        super.onDestroy();
    }

    /**
     * Prepares the tools, then installs each PKG in order and stops at the first damaged or failed
     * one, leaving that phase for finish().
     */
    private void install(String[] pkgs, File dest, boolean check) throws Exception {
        update(s -> s.label = "Preparing the app's tools…");
        RuntimeInstaller.ensure(this, getFilesDir(), l -> update(s -> s.label = l));
        File tool = new File(getFilesDir(), "bbport/bionic/bin/ps4-pkg-tool");

        PkgInstaller inst = new PkgInstaller(tool, l -> Log.i("Bloodborne-pkg", l));
        PkgInstaller.GameResult last = null;
        for (int n = 0; n < pkgs.length; n++) {
            // Checked before each PKG, so a cancel between PKGs starts nothing new.
            if (cancelRequested) throw new CancellationException();
            File pkg = new File(pkgs[n]);
            PkgProgress meter = new PkgProgress();
            final int idx = n + 1;
            // Clears the previous PKG's per-file fields so its progress is not shown under the new
            // name.
            update(s -> { s.index = idx; s.pkgName = pkg.getName(); s.label = "Starting"; s.permille = -1; s.detail = ""; });

            PkgInstaller.GameResult r = inst.installGame(pkg, dest, false,
                (written, total, note) -> {
                    // One timestamp feeds both the meter and the throttle, so label, detail and
                    // permille match the same moment.
                    long now = SystemClock.elapsedRealtime();
                    meter.update(written, total, note, now);
                    final String lbl = meter.label, det = meter.detail(now);
                    final int pm = meter.permille();
                    update(s -> { s.label = lbl; s.detail = det; s.permille = pm; s.elapsedMs = System.currentTimeMillis() - s.startMs; });
                    // Status updates on every callback, but the notification refreshes at most
                    // once per second.
                    if (now - notifiedAt >= 1000) { notifiedAt = now; notifyProgress(); }
                },
                () -> cancelRequested, check);
            // Checked again after the call, since a cancelled extraction can still return a result
            // that must not count as success.
            if (cancelRequested) throw new CancellationException();

            if (r.damaged != null) {
                update(s -> { s.phase = Phase.DAMAGED; s.error = r.damaged; s.damagedPkg = pkg.getPath(); });
                return;
            }
            if (!r.ok) {
                String problem = r.problem != null ? r.problem : "The PKG could not be installed.";
                update(s -> { s.phase = Phase.FAILED; s.error = pkg.getName() + ": " + problem; });
                return;
            }
            // Later PKGs install beside the game directory the previous one produced.
            if (r.gameDir != null) dest = new File(r.gameDir).getParentFile();
            last = r;
        }

        // The last PKG's result supplies the final fields; with an empty pkgs array it is null,
        // the access below throws, and the worker reports FAILED.
        final PkgInstaller.GameResult fin = last;
        update(s -> {
            s.phase = Phase.DONE;
            s.label = "Installed";
            s.permille = 1000;
            s.detail = "";
            s.gameDir = fin.gameDir;
            s.titleId = fin.titleId;
            s.appVer = fin.appVer;
            s.ready = fin.ready;
            s.elapsedMs = System.currentTimeMillis() - s.startMs;
        });
    }

    private void notifyProgress() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION, notification(status));
    }

    private void finish() {
        // Read once so the notification and the branch use the same snapshot.
        Status s = status;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // DETACH takes the service out of the foreground without removing the current
        // notification.
        stopForeground(STOP_FOREGROUND_DETACH);
        // Results stay visible as a tappable notification; a cancelled run removes it.
        if (s.phase == Phase.DONE || s.phase == Phase.FAILED || s.phase == Phase.DAMAGED) {
            nm.notify(NOTIFICATION, notification(s));
        } else {
            nm.cancel(NOTIFICATION);
        }
        stopSelf();
    }

    private Notification notification(Status s) {
        Intent open = new Intent(this, MainActivity.class)
            .putExtra("ui_action", "pkg-install")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request codes 2 and 3 keep the open and cancel PendingIntents distinct.
        PendingIntent tap = PendingIntent.getActivity(this, 2, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = new Notification.Builder(this, CHANNEL)
            .setContentIntent(tap)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setSmallIcon(android.R.drawable.stat_sys_download);

        if (s.phase == Phase.DONE) {
            b.setContentTitle("Game installed")
             .setContentText("Tap to continue the setup.")
             .setAutoCancel(true);
        } else if (s.phase == Phase.FAILED || s.phase == Phase.DAMAGED) {
            b.setContentTitle(s.phase == Phase.DAMAGED
                    ? "The PKG is damaged" : "Game install failed")
             .setContentText(s.error != null ? s.error : "")
             .setAutoCancel(true);
        } else {
            // With count 3 and index 2 this gives " (2 of 3)"; a single PKG gets no suffix.
            String more = s.count > 1 ? " (" + s.index + " of " + s.count + ")" : "";
            b.setContentTitle("Installing the game" + more)
             .setContentText(s.label + (s.detail.isEmpty() ? "" : " · " + s.detail))
             .setOngoing(true);
            // A permille of -1 gives an indeterminate bar; anything else is drawn on a 0–1000
            // scale.
            if (s.permille >= 0) b.setProgress(1000, s.permille, false);
            else b.setProgress(0, 0, true);
            // The package-prefixed action is the one onStartCommand checks to route to cancel().
            Intent cancel = new Intent(this, PkgInstallService.class).setAction(actionCancel());
            b.addAction(new Notification.Action.Builder(null, "Cancel",
                PendingIntent.getService(this, 3, cancel,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build());
        }
        return b.build();
    }
}
