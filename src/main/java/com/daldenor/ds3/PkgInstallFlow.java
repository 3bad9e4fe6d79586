package com.daldenor.ds3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The whole "Install the game from a PKG" experience, start to finish: pick
 * the PKGs, refuse what is not Dark Souls III, explain how much space and
 * time the install needs, show its progress, and explain what is left when it
 * ends.
 *
 * <p>The work runs in {@link PkgInstallService}; this class is only its face,
 * connected through {@link PkgInstallService#listen} to the window that owns
 * it.
 *
 * <p>It talks to its window through {@link Host} and nothing else.
 */
final class PkgInstallFlow {

    /** Request codes local to this class (the file picker, the destination). */
    static final int REQUEST_PKG = 14;
    static final int REQUEST_DEST = 15;

    /** Storage speeds used for the time estimate. */
    static final double READ_SLOW = 150, READ_FAST = 600;           // MiB/s from storage
    /**
     * Used only for the time estimate in summary().
     */
    static final double UNPACK_SLOW = 60, UNPACK_FAST = 250;        // MiB/s into the game folder

    /**
     * What the window has to do. Kept this small so the flow needs nothing
     * else from it.
     */
    interface Host {
        boolean hasStorage();
        void requestStorage();
        /** Starts {@code intent} and answers with {@link #onResult}. */
        void pick(Intent intent, int requestCode);
        /** The folder a tree returned by {@code OPEN_DOCUMENT_TREE} stands for, or null if it cannot be used. */
        File folderOf(Uri tree);
        /** The file behind {@code uri}, or null when the provider does not expose one. */
        File pathOf(Uri uri);
        /** Stops the game, then runs {@code then}. */
        void stopGame(Runnable then);
        void useGame(File dir);
        boolean gameRunning();
        void toast(String text);
        /** Called when the flow ends. */
        void closed();
    }

    /** A PKG the user picked and the flow has accepted. */
    static final class Picked {
        File file;
        String contentId, titleId, category, appVer;
        long size;

        String kind() {
            if ("gp".equals(category)) return "Update";
            if ("gd".equals(category)) return "Game";
            return "Other content (" + category + ")";
        }
    }

    private final Activity activity;
    private final Host host;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Retained so it can be unsubscribed whole ({@code this::X} makes a new one each time). */
    private final Runnable listener = this::onStatus;

    private List<Picked> picked = new ArrayList<>();
    private File dest;
    /**
     * Starts closed. end() calls host.closed at most once per opening.
     */
    private boolean closed = true;

    /** The one visible progress, null between runs. */
    private PkgProgressDialog progress;
    /** The cancel flag of the run being shown. */
    private AtomicBoolean cancel;

    /** The default destination. */
    static File defaultDest() {
        return new File(Environment.getExternalStorageDirectory(), "DS3");
    }

    PkgInstallFlow(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
        dest = defaultDest();
        // The same listener instance is passed to unlisten in close().
        PkgInstallService.listen(listener);
    }

    void close() {
        closed = true;
        PkgInstallService.unlisten(listener);
        if (progress != null) {
            progress.dismiss();
        }
    }

    private boolean live() {
        return !activity.isFinishing() && !activity.isDestroyed();
    }

    // ---- picking -----------------------------------------------------------

    /** A user-initiated install: everything from the menu item funnels here. */
    void start() {
        // With a run active, no new pick is started and closed is left as it is. showProgress
        // opens the flow only if there is something to show.
        if (PkgInstallService.active()) {
            // A run already under way: show it again rather than picking
            // more files.
            showProgress();
            return;
        }
        closed = false;
        // closed is already false here, so a later end() still reports.
        if (!host.hasStorage()) {
            // The picker needs it: ask first.
            host.requestStorage();
            return;
        }
        pickPkgs();
    }

    private void pickPkgs() {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            host.pick(pick, REQUEST_PKG);
        } catch (Exception e) {
            // A phone with no file picker: nothing to do but say so.
            host.toast("No file picker: " + e);
            end();
        }
    }

    private void end() {
        if (!closed) {
            closed = true;
            host.closed();
        }
    }

    /**
     * The results of the two pickers this flow starts.
     */
    void onResult(int request, int result, Intent data) {
        boolean ok = result == Activity.RESULT_OK && data != null;
        if (request == REQUEST_DEST) {
            File chosen = null;
            // A cancelled or unusable folder choice keeps the previous destination. The summary is
            // shown again either way.
            if (ok && data.getData() != null) chosen = host.folderOf(data.getData());
            if (ok && chosen == null) {
                host.toast("That folder cannot be used: choose one in the phone's storage or on the SD card.");
            }
            if (chosen != null) dest = chosen;
            summary();
            return;
        }
        if (!ok) {
            end();
            return;
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri u = clip.getItemAt(i).getUri();
                if (u != null) uris.add(u);
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        if (uris.isEmpty()) {
            end();
            return;
        }
        List<File> files = new ArrayList<>();
        for (Uri u : uris) {
            File f = host.pathOf(u);
            // PKGs are read in place by path, so a URI without a readable file is refused.
            if (f == null || !f.isFile() || !f.canRead()) {
                alert("Move the PKG first",
                        "The app can't read this file where it is (it reads PKGs by their path, "
                                + "because they are too large to copy). Move the PKG into the "
                                + "phone's storage (for example the Download folder) or onto the "
                                + "SD card, then pick it again from there with the phone's Files app.",
                        /*pick=*/true);
                return;
            }
            files.add(f);
        }
        // Header reading goes to a worker thread, and a fresh pick always starts from the default
        // destination. Only offerPending passes a recorded one.
        new Thread(() -> read(files, defaultDest()), "Pkg-headers").start();
    }

    // ---- reading (a worker thread) -----------------------------------------

    private void read(List<File> files, File dest) {
        List<Picked> ok = new ArrayList<>();
        String problem = null;
        for (File f : files) {
            try {
                PkgInstaller.Header h = PkgInstaller.readPkg(f);
                Picked p = new Picked();
                p.file = f;
                p.size = h.size;
                p.contentId = h.contentId;
                p.titleId = Sfo.text(h.sfo, "TITLE_ID");
                // Falls back to the 9 characters at positions 7 to 15 of the content ID, only when
                // it has at least 16.
                if (p.titleId == null && h.contentId.length() >= 16) {
                    p.titleId = h.contentId.substring(7, 16);
                }
                p.category = Sfo.text(h.sfo, "CATEGORY");
                p.appVer = Sfo.text(h.sfo, "APP_VER");
                if (!GameCheck.DS3_TITLES.contains(p.titleId)) {
                    problem = f.getName() + " is for "
                            + (p.titleId == null ? "another game" : p.titleId) + ", not Dark Souls III ("
                            + String.join(", ", GameCheck.DS3_TITLES) + ").";
                    // The first bad file stops the loop, and the whole pick is refused. Files
                    // accepted before it are dropped with it.
                    break;
                }
                if (!"gd".equals(p.category) && !"gp".equals(p.category)) {
                    problem = f.getName() + " is " + (p.category == null ? "unknown" : p.category)
                            + " content: only the game and its update can be installed.";
                    break;
                }
                ok.add(p);
            } catch (PkgInstaller.Failure e) {
                problem = f.getName() + ": " + e.getMessage();
                break;
            }
        }
        // The game first, then the updates by version.
        Collections.sort(ok, (a, b) -> !a.category.equals(b.category)
                ? ("gd".equals(a.category) ? -1 : 1)
                : String.valueOf(a.appVer).compareTo(String.valueOf(b.appVer)));
        // An effectively final copy, so the main-thread lambda can capture it.
        String refusal = problem;
        main.post(() -> {
            // The window may have gone while the headers were read. Then the result is dropped.
            if (!live()) return;
            if (refusal != null) {
                alert("Can't install this PKG", refusal, /*pick=*/true);
                return;
            }
            picked = ok;
            PkgInstallFlow.this.dest = dest;
            summary();
        });
    }

    // ---- the summary, before anything is written ---------------------------

    private static String gb(long bytes) {
        // Divides by 2^30, so "GB" here means GiB. Example: 5368709120 bytes gives "5.0 GB".
        return String.format(Locale.ROOT, "%.1f GB", bytes / (double) PkgInstaller.GIB);
    }

    private static String minutes(double s) {
        // Never below 1 minute. Under 90 minutes it prints minutes only: 3000 s gives "50 min".
        // From 90 up it splits into hours: 5400 s gives "1 h 30 min".
        long m = Math.max(1, Math.round(s / 60));
        return (m < 90 ? "" : (m / 60) + " h ") + (m < 90 ? m : m % 60) + " min";
    }

    /**
     * The closest existing ancestor: free space is about a volume, not a folder
     * that has to exist yet.
     */
    private static File existing(File f) {
        File d = f;
        while (d != null && !d.exists()) d = d.getParentFile();
        return d;
    }

    private boolean sameVolumeAsApp(File dest) {
        String vol = Environment.getExternalStorageDirectory().getAbsolutePath();
        String path = dest.getAbsolutePath();
        // The trailing "/" keeps a sibling such as "/sdcard2" from matching "/sdcard".
        return path.equals(vol) || path.startsWith(vol + "/");
    }

    private void summary() {
        if (picked.isEmpty()) {
            end();
            return;
        }
        StringBuilder items = new StringBuilder();
        long pkgTotal = 0;
        for (Picked p : picked) {
            pkgTotal += p.size;
            // Drops one leading zero before a digit: "01.04" is shown as "1.04", while "0.5" stays
            // as it is.
            items.append(p.kind()).append(": Dark Souls III ").append(p.titleId)
                    .append(", version ").append(p.appVer == null ? "?" : p.appVer.replaceFirst("^0(?=\\d)", ""))
                    .append(" (").append(gb(p.size)).append(")\n");
        }
        // The game files: the PKGs' size plus 1 GiB.
        long gameFiles = PkgInstaller.GAME_MARGIN + pkgTotal;
        // AotBuild.STORAGE_NEED is 1300 MiB, shown as "1.3 GB". It counts toward the need only
        // when the destination is on the app's volume.
        boolean sameVolume = sameVolumeAsApp(dest);
        File probe = existing(dest);
        // With no existing ancestor, free is 0, so the Install button stays disabled.
        long free = probe == null ? 0 : FsUtil.freeSpace(probe);
        // The native code build needs its space on the app's volume too.
        long need = (sameVolume ? AotBuild.STORAGE_NEED : 0) + gameFiles;
        // Time estimate: reading the PKGs plus unpacking them, at fast and slow storage rates.
        double mib = pkgTotal / (1024.0 * 1024);
        // Example: 10240 MiB of PKGs gives slow = 10240/150 + 10240/60 ≈ 239 s ("4 min") and fast
        // = 10240/600 + 10240/250 ≈ 58 s ("1 min").
        double slow = mib / READ_SLOW + mib / UNPACK_SLOW;
        double fast = mib / READ_FAST + mib / UNPACK_FAST;

        items.append("\nInstall into: ").append(dest.getPath())
                .append(" (a folder named after the title ID is made inside)")
                .append("\n\nFree space needed: ").append(gb(need))
                .append(sameVolume
                        ? " (" + gb(gameFiles) + " for the game files, " + gb(AotBuild.STORAGE_NEED)
                          + " for building the native code next)"
                        : " for the game files (the native code build needs " + gb(AotBuild.STORAGE_NEED)
                          + " in the phone's storage)")
                .append(". Free now: ").append(gb(free)).append(".\n")
                .append("The PKG files stay until the end: you can delete them afterwards.\n\n")
                .append("Time: about ").append(minutes(fast)).append(" to ").append(minutes(slow))
                .append(" to check and unpack, depending on the phone's storage; then the native "
                        + "code is built on the phone (its own screen shows how long). The install "
                        + "goes on with the screen off; keep the phone charging.\n\n")
                .append("Only PKGs you made from your own console's dump (fake-signed) can be "
                        + "installed. PKGs bought on the PlayStation Store are encrypted for one "
                        + "console and can't be read on a phone.");
        boolean enough = free >= need;
        if (!enough) {
            items.append("\n\nNot enough free space here: free ").append(gb(need - free))
                    .append(" more, or choose another folder.");
        }
        AlertDialog d = new AlertDialog.Builder(activity)
                .setTitle(picked.size() > 1 ? "Install the game and its update" : "Install from PKG")
                .setMessage(items.toString())
                .setCancelable(false)
                .setPositiveButton("Install", (dl, w) -> confirmStop(true))
                .setNeutralButton("Other folder…", (dl, w) -> {
                    try {
                        host.pick(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_DEST);
                    } catch (Exception e) {
                        host.toast("No folder picker: " + e);
                        // The button click has already dismissed the summary, so it is built
                        // again.
                        summary();   // show the summary again
                    }
                })
                .setNegativeButton("Cancel", (dl, w) -> end())
                .create();
        d.show();
        // getButton only returns the button once the dialog is shown, so disabling it must come
        // after show().
        d.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enough);
    }

    // ---- running -----------------------------------------------------------

    private void confirmStop(boolean verify) {
        // A running game is closed before the install starts.
        if (!host.gameRunning()) {
            run(verify);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Stop the game?")
                .setMessage("The game will close while installing.")
                .setCancelable(false)
                .setNegativeButton("Cancel", (dl, w) -> end())
                .setPositiveButton("Continue", (dl, w) -> host.stopGame(() -> run(verify)))
                .show();
    }

    private void run(boolean verify) {
        // The destination is created only now, not when the summary was shown.
        if (!dest.isDirectory() && !dest.mkdirs()) {
            alert("Can't create the folder", dest.getPath(), /*pick=*/false);
            return;
        }
        String[] pkgs = new String[picked.size()];
        for (int i = 0; i < pkgs.length; i++) pkgs[i] = picked.get(i).file.getPath();
        PkgInstallService.start(activity, pkgs, dest.getPath(), verify);
        showProgress();
    }

    /**
     * Attaches the progress dialog to the run in the service, whoever started
     * it, or reports an outcome not yet acknowledged.
     */
    void showProgress() {
        PkgInstallService.Status s = PkgInstallService.status();
        // Nothing to show when no run is active and any ended run was already acknowledged.
        if (!s.active() && !(s.ended() && !s.acknowledged)) return;
        closed = false;
        // A dialog is made only for a run still going. An ended run goes straight to its outcome.
        if (progress == null && s.active()) {
            cancel = new AtomicBoolean();
            progress = new PkgProgressDialog(activity, "Installing the game", "Starting…", cancel);
        }
        onStatus();
    }

    // ---- the progress, then the outcome -------------------------------------

    private void onStatus() {
        // The service can report after close() or after the window is finishing. Such calls are
        // ignored.
        if (!live() || closed) return;
        PkgInstallService.Status s = PkgInstallService.status();
        if (s.active()) {
            if (progress == null) {
                // No progress dialog in this window.
                return;
            }
            // The dialog only sets the flag. It is passed on to the service at the next status
            // report.
            if (cancel != null && cancel.get()) {
                PkgInstallService.cancel();
                return;
            }
            // With several PKGs the line reads, for example, "(2 of 3) " followed by the label.
            String text = (s.count > 1 ? "(" + s.index + " of " + s.count + ") " : "")
                    + (s.label.isEmpty() ? "Installing…" : s.label);
            progress.pkg(text, "Installing…", s.permille, s.detail);
            return;
        }
        if (!s.ended() || s.acknowledged) return;
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
        // Acknowledged before the outcome is shown, so a later status report or another window
        // does not report it a second time.
        PkgInstallService.acknowledge();
        switch (s.phase) {
            case CANCELLED:
                host.toast("Install cancelled.");
                end();
                break;
            case FAILED:
                alert("Not installed", s.error == null ? "The PKG could not be installed." : s.error, false);
                break;
            case DAMAGED:
                damaged(s);
                break;
            default:
                finished(s);
        }
    }

    private void damaged(PkgInstallService.Status s) {
        new AlertDialog.Builder(activity)
                .setTitle("This PKG is damaged")
                .setMessage(new File(s.damagedPkg).getName()
                        + " doesn't match the checksums stored in it:\n\n" + s.error
                        + "\n\nThe file is damaged or incomplete (a download or copy that went wrong)."
                        + " Copy it again, then pick it. Installing it as it is may fail or leave a"
                        + " game that crashes.")
                .setCancelable(false)
                .setPositiveButton("Pick again", (dl, w) -> pickPkgs())
                .setNegativeButton("Cancel", (dl, w) -> end())
                .setNeutralButton("Install anyway", (dl, w) -> {
                    dest = new File(s.dest);
                    // After the window was recreated, picked is empty. The run only needs each
                    // PKG's path, so the other fields stay unset.
                    if (picked.isEmpty()) {   // the list is gone: rebuild it from the run
                        picked = new ArrayList<>();
                        for (String p : s.pkgs) {
                            Picked x = new Picked();
                            x.file = new File(p);
                            picked.add(x);
                        }
                    }
                    // verify false starts the run again without the checksum check that found the
                    // damage.
                    confirmStop(/*verify=*/false);
                })
                .show();
    }

    private void finished(PkgInstallService.Status s) {
        // Set directly rather than through end(): only the no-folder path calls host.closed, and
        // the others hand over through useGame.
        closed = true;
        if (s.gameDir == null) {
            // No game folder: nothing to show.
            host.closed();
            return;
        }
        List<File> kept = new ArrayList<>();
        long bytes = 0;
        // Only PKGs still on disk are offered for deletion and counted in the size.
        for (String p : s.pkgs) {
            File f = new File(p);
            if (f.isFile()) {
                kept.add(f);
                bytes += f.length();
            }
        }
        String took = minutes(s.elapsedMs / 1000.0);
        String title = "Dark Souls III " + (s.titleId == null ? "" : s.titleId)
                + (s.appVer == null ? "" : ", version " + s.appVer.replaceFirst("^0(?=\\d)", ""))
                + "\nis in " + s.gameDir + " (" + took + ").";
        File gameDir = new File(s.gameDir);
        if (kept.isEmpty()) {
            // The PKGs are already gone: nothing to offer deleting.
            host.useGame(gameDir);
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Game installed")
                .setMessage(title + "\n\nDelete the PKG file" + (kept.size() > 1 ? "s" : "")
                        + " now to free " + gb(bytes) + "? The game doesn't need "
                        + (kept.size() > 1 ? "them" : "it") + " any more.")
                .setCancelable(false)
                .setPositiveButton("Delete", (dl, w) -> {
                    int failed = 0;
                    // Failed deletions are counted and reported, but the game is used either way.
                    for (File f : kept) if (!f.delete()) failed++;
                    if (failed > 0) {
                        host.toast("Could not delete " + failed + " PKG file"
                                + (failed > 1 ? "s" : "") + ": delete it with the Files app.");
                    }
                    host.useGame(gameDir);
                })
                .setNegativeButton("Keep", (dl, w) -> host.useGame(gameDir))
                .show();
    }

    // ---- after the app was left -------------------------------------------

    /**
     * Offers to restart an install that was interrupted when the app was
     * closed, and clears the record whichever way it goes.
     */
    void offerPending() {
        String[] pending = PkgInstallService.pending(activity);
        if (pending == null) return;
        List<String> leftover = new ArrayList<>();
        // pending[0] is the destination. The remaining entries are the PKG paths.
        for (int i = 1; i < pending.length; i++) {
            // A PKG deleted since reads as done: there is nothing left to retry.
            if (new File(pending[i]).isFile()) leftover.add(pending[i]);
        }
        if (leftover.isEmpty()) {
            PkgInstallService.clearPending(activity);
            return;
        }
        // start() was not called on this path, so the flow is opened here to let end() report
        // closing.
        closed = false;   // this time there is something for the flow to report
        new AlertDialog.Builder(activity)
                .setTitle("Game install interrupted")
                .setMessage("The install from " + new File(leftover.get(0)).getName()
                        + " stopped before it ended (the app was closed). Nothing half-installed was"
                        + " kept. Start it again?")
                .setCancelable(false)
                .setPositiveButton("Start again", (dl, w) -> {
                    // Cleared before the headers are read, so a refused or failed read is not
                    // offered again.
                    PkgInstallService.clearPending(activity);
                    new Thread(() -> {
                        List<File> files = new ArrayList<>();
                        for (String p : leftover) files.add(new File(p));
                        // The headers are read again, into the recorded destination.
                        read(files, new File(pending[0]));
                    }, "Pkg-headers").start();
                })
                .setNegativeButton("Discard", (dl, w) -> {
                    PkgInstallService.clearPending(activity);
                    end();
                })
                .show();
    }

    /**
     * One acknowledged message and an exit. With {@code pick} it offers to do
     * the pick again.
     */
    private void alert(String title, String text, boolean pick) {
        AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
                .setCancelable(false);
        if (pick) {
            b.setPositiveButton("Pick again", (dl, w) -> pickPkgs())
                    .setNegativeButton("Cancel", (dl, w) -> end());
        } else {
            b.setPositiveButton("OK", (dl, w) -> end());
        }
        b.show();
    }
}
