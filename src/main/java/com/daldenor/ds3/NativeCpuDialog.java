/*
 * Shows whether the native ARM64 library is installed and usable for the selected game folder,
 * offers rebuild, build-file cleanup and removal through the Host, and imports a libbbaot.so and
 * libbbaot.json pair chosen with the system document picker. show() builds the dialog and draws a
 * "Checking…" panel. refresh() then works out the install state on a worker thread and posts
 * render(state) back through the main Handler. onResult sorts the picked URIs into pendingSo and
 * pendingJson, which can be filled over more than one picker round, and startImport copies them on
 * a worker thread that posts progress and the outcome. Two flags are shared across these paths:
 * busy disables the buttons and blocks closing during an import, and closed makes late posted work
 * skip a dismissed dialog.
 */
package com.daldenor.ds3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Dialog for the native CPU library: status, rebuild, and import of libbbaot.so/json.
 */
final class NativeCpuDialog {

    /**
     * Fully opaque ARGB colours used by the text lines that render draws.
     */
    private static final int GOOD = 0xFF8FBF7F;
    private static final int WARN = 0xFFE5A04B;
    private static final int TEXT = 0xFFE8DFC9;
    private static final int DIM = 0xFF8E9097;
    private static final int GOLD = 0xFFC6AD76;
    /**
     * Request code handed to host.pick; onResult does not check it, so the caller only forwards
     * results that carry this code.
     */
    static final int REQUEST_FILES = 11;

    /**
     * Everything outside the dialog goes through the Host: the base() directory is passed to
     * NativeCpu and AotBuild, changed() runs after a successful import or removal, and closed()
     * runs on every dismissal.
     */
    interface Host {
        File base();
        String gameDir();
        boolean gameRunning();
        void toast(String message);
        void changed();
        void closed();
        void pick(Intent intent, int requestCode);
        void openUrl(String url);
        InputStream open(Uri uri) throws IOException;
        void chooseGameFolder();
        void rebuildOnPhone(boolean forceFull);
    }

    private final Activity activity;
    private final Host host;
    /**
     * Worker threads post their results through this handler so views are only touched on the UI
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The content panel inside the ScrollView; render empties and refills it on every call.
     */
    private LinearLayout box;
    private AlertDialog dialog;
    private Button importButton;
    private Button folderButton;
    /** true while an import runs. */
    private boolean busy;
    /**
     * Set on dismissal and by close(); posted callbacks check it before touching views or state of
     * a dialog that is gone.
     */
    private volatile boolean closed;
    /**
     * Set after an import or removal while the game is running; render then adds the restart line.
     */
    private boolean restartNote;
    /**
     * Non-null only while an import runs; the status area shows it in gold instead of "Checking…".
     */
    private String progressText;
    /**
     * The pending URIs survive between picker rounds, so the two files can be picked one at a
     * time; cancel, an error and startImport clear them.
     */
    private Uri pendingJson;
    private Uri pendingSo;
    private String pendingJsonText;
    /** The installed library is older than the current fixes. */
    private boolean updateAvailable;
    /** Kept build files exist, so an update is a quick rebuild. */
    private boolean quickUpdate;
    /**
     * Total size of the AotBuild work root, measured in refresh; it sets the delete button's label
     * and whether that button is enabled.
     */
    private long buildFilesBytes;
    private Button removeButton;

    NativeCpuDialog(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    /**
     * Converts dp to pixels with rounding, e.g. at density 2.75, dp(24) = round(66.0) = 66.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds one padded text line; every label in the panel comes from here.
     */
    private TextView line(String text, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        view.setPadding(0, dp(2), 0, dp(2));
        return view;
    }

    /** The identity of the selected game folder, as NativeCpu reads it. */
    private String[] gameIdentity() {
        // A missing folder is passed on as a null File; callers read entries 0 and 1 of the
        // result.
        String dir = host.gameDir();
        return NativeCpu.identity(dir == null ? null : new File(dir));
    }

    /**
     * Same check as startState except the false flag to deviceImageHash and no checksum test.
     */
    NativeCpu.State quickState() {
        String[] identity = gameIdentity();
        return NativeCpu.state(host.base(),
                NativeCpu.deviceImageHash(host.base(), false, host.gameDir()),
                identity[0], identity[1]);
    }

    NativeCpu.State startState() {
        String[] identity = gameIdentity();
        NativeCpu.State state = NativeCpu.state(host.base(),
                NativeCpu.deviceImageHash(host.base(), true, host.gameDir()),
                identity[0], identity[1]);
        /* A usable install is also checked against its checksum before starting. */
        if (state.installed && state.info != null && state.problem == null
                && !state.manualOverride) {
            String damage = NativeCpu.checksumProblem(host.base(), state.info);
            if (damage != null) {
                state.problem = damage;
            }
        }
        return state;
    }

    /**
     * The same instance can be shown again, so every per-session field is reset first.
     */
    void show() {
        closed = false;
        pendingJson = null;
        pendingSo = null;
        pendingJsonText = null;
        busy = false;
        restartNote = false;
        progressText = null;

        box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(24), dp(4), dp(24), dp(8));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(box);

        // The buttons get null listeners here and real ones after show(), because AlertDialog's
        // default click handling dismisses the dialog.
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Native CPU (required)")
                .setView(scroll)
                .setPositiveButton("Choose game folder", null)
                .setNeutralButton("Import libbbaot.so…", null)
                .setNegativeButton("Close", null)
                .create();

        /* Gamepad B closes the dialog, A clicks the focused view. */
        dialog.setOnKeyListener((dlg, keyCode, event) -> {
            // The key is consumed on both down and up but acted on only at ACTION_UP, so one press
            // acts once; while busy, B is swallowed and the dialog stays open.
            if (keyCode == KeyEvent.KEYCODE_BUTTON_B || event.getScanCode() == 305) {
                if (event.getAction() == KeyEvent.ACTION_UP && !busy) {
                    dialog.dismiss();
                }
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_BUTTON_A || event.getScanCode() == 304) {
                View focused = dialog.getCurrentFocus();
                if (event.getAction() == KeyEvent.ACTION_UP && focused != null) {
                    focused.performClick();
                }
                return true;
            }
            return false;
        });
        // Runs for every dismissal path, including the folder and rebuild buttons, so
        // host.closed() follows each one.
        dialog.setOnDismissListener(dlg -> {
            closed = true;
            host.closed();
        });
        dialog.show();

        // getButton only returns the buttons once the dialog has been shown.
        importButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        folderButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        /* Our own click handling on every button: the defaults only dismiss. */
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
            // Close is ignored while an import runs.
            if (!busy) dialog.dismiss();
        });
        importButton.setOnClickListener(v -> pickFiles());
        // The dialog is dismissed before the host takes over folder selection.
        folderButton.setOnClickListener(v -> {
            if (!busy) {
                dialog.dismiss();
                host.chooseGameFolder();
            }
        });

        // Draws the "Checking…" panel at once; refresh replaces it when the worker finishes.
        render(null);
        refresh();
    }

    /**
     * Sets closed before dismissing so already-posted updates skip the dialog; errors from
     * dismissing are swallowed.
     */
    void close() {
        closed = true;
        AlertDialog current = dialog;
        try {
            if (current != null && current.isShowing()) {
                current.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    /** Re-checks the install off the main thread and rebuilds the panel. */
    private void refresh() {
        // The identity is read on the calling thread; the slower image hash and disk scans run on
        // the worker.
        String[] identity = gameIdentity();
        Thread worker = new Thread(() -> {
            String imageHash = NativeCpu.deviceImageHash(host.base(), true, host.gameDir());
            NativeCpu.State state = NativeCpu.state(host.base(), imageHash, identity[0], identity[1]);
            // An update is only offered for a usable, non-overridden install that is not a
            // mismatch and that NativeCpu.outdated flags against the catalog hash.
            boolean update = state.installed && state.info != null && state.problem == null
                    && !state.manualOverride
                    && state.match != NativeCpu.Match.MISMATCH
                    && NativeCpu.outdated(state.info, RecompAssets.catalogHash(activity));
            boolean kept = AotBuild.keptShards(host.base()) > 0;
            long filesBytes = AotBuild.treeSize(AotBuild.workRoot(host.base()));
            // Results are applied on the UI thread and dropped if the dialog closed while the
            // worker ran.
            main.post(() -> {
                if (!closed) {
                    updateAvailable = update;
                    quickUpdate = kept;
                    buildFilesBytes = filesBytes;
                    render(state);
                }
            });
        }, "NativeCpu-state");
        // Daemon thread, so a slow check does not keep the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    /** State null = still checking. */
    private void render(NativeCpu.State state) {
        // Local copy of the panel; it is null before the first show, and then nothing is drawn.
        LinearLayout box = this.box;
        if (box == null) {
            return;
        }
        box.removeAllViews();

        box.addView(line("The game runs as native ARM64 code that is built from your own game "
                + "files. It cannot be downloaded. Build it on this phone (a few minutes, the "
                + "phone gets hot), or on a PC with the Rebuild Tool and copy its aot folder "
                + "into the game folder.", 13, TEXT, false));

        Button build = new Button(activity);
        build.setText("Rebuild on this phone");
        build.setAllCaps(false);
        build.setEnabled(!busy);
        // Both rebuild buttons dismiss the dialog and pass the host a forceFull flag: false here,
        // true for Full rebuild.
        build.setOnClickListener(v -> {
            if (!busy) {
                dialog.dismiss();
                host.rebuildOnPhone(false);
            }
        });
        LinearLayout.LayoutParams buildLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buildLp.topMargin = dp(8);
        box.addView(build, buildLp);
        // The update notice waits for a finished check and uses the quickUpdate flag to choose its
        // wording.
        if (state != null && updateAvailable) {
            box.addView(line("Native code update available: new fixes need a "
                    + (quickUpdate ? "quick rebuild (about a minute, it reuses the last build's files)."
                    : "rebuild. There are no kept build files yet, so this one is a full rebuild; later updates are quick."),
                    13, WARN, false));
        }
        Button full = new Button(activity);
        full.setText("Full rebuild");
        full.setAllCaps(false);
        full.setEnabled(!busy);
        full.setOnClickListener(v -> {
            if (!busy) {
                dialog.dismiss();
                host.rebuildOnPhone(true);
            }
        });
        LinearLayout.LayoutParams fullLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        fullLp.topMargin = dp(4);
        box.addView(full, fullLp);

        /* The kept build files can take space; offer to delete them. The next
         * rebuild then has to run in full. */
        Button clean = new Button(activity);
        clean.setText("Delete build files (" + NativeCpu.megabytes(buildFilesBytes) + ")");
        clean.setAllCaps(false);
        // Disabled while importing, when nothing is kept, or while AotBuildService reports a
        // running build.
        clean.setEnabled(!busy && buildFilesBytes > 0 && !AotBuildService.active());
        clean.setOnClickListener(v -> new AlertDialog.Builder(activity)
                .setTitle("Delete the build files?")
                .setMessage("Frees " + NativeCpu.megabytes(buildFilesBytes) + ". The game "
                        + "keeps working; the next rebuild has to be a full one (several "
                        + "minutes) instead of a quick update.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Delete", (d, which) -> {
                    // Checked again on confirm, since a build can start while the confirmation is
                    // open.
                    if (AotBuildService.active()) return; // a build is running
                    AotBuild.deleteWorkFiles(host.base());
                    host.toast("Build files deleted");
                    // refresh re-measures the work root so the label and enabled state match the
                    // disk.
                    refresh();
                })
                .show());
        LinearLayout.LayoutParams cleanLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cleanLp.topMargin = dp(4);
        box.addView(clean, cleanLp);

        /* Links to the PC Rebuild Tool, not shown when DS3 is selected. */
        if (!GameCheck.selectedIsDs3()) {
            box.addView(linkButton("Rebuild Tool for PC", NativeCpu.DOWNLOAD_URL, 4));
            box.addView(linkButton("How to use it", NativeCpu.GUIDE_URL, 4));
        }

        TextView status = line("STATUS", 11, GOLD, true);
        status.setLetterSpacing(0.15f);
        status.setPadding(0, dp(14), 0, dp(2));
        box.addView(status);

        // While state is null the panel ends after the status line, with import and folder
        // disabled.
        if (state == null) {
            /* Still checking, or an import is in progress. */
            String text = progressText != null ? progressText : "Checking…";
            box.addView(line(text, 15,
                    progressText != null ? GOLD : DIM, false));
            setButtons(false);
            return;
        }

        // The order matters: not installed, then a problem or missing info (which leaves nothing
        // to describe), then the full details.
        if (!state.installed) {
            box.addView(line("Not installed: the game cannot start", 16, WARN, true));
            box.addView(line("Rebuild it on this phone, choose a game folder that has an "
                    + "aot folder, or import libbbaot.so and libbbaot.json from a PC.",
                    13, DIM, false));
        } else if (state.problem != null || state.info == null) {
            box.addView(line("Installed, but it cannot be used", 16, WARN, true));
            box.addView(line(state.problem, 13, WARN, false));
        } else {
            NativeCpu.Info info = state.info;
            String headline = "Installed and ready";
            int headlineColor = GOOD;
            // A mismatch wins over a manual override in the headline; the override line below is
            // still added.
            if (state.match == NativeCpu.Match.MISMATCH) {
                headline = "Installed: not for this game";
                headlineColor = WARN;
            } else if (state.manualOverride) {
                headline = "Set by hand in bionic-local.sh";
                headlineColor = WARN;
            }
            box.addView(line(headline, 16, headlineColor, true));
            if (state.match == NativeCpu.Match.MISMATCH) {
                box.addView(line(state.matchNote, 13, WARN, false));
            } else if (state.match == NativeCpu.Match.MATCH) {
                box.addView(line("Matches this game (image " + info.imageHash + ").",
                        13, GOOD, false));
            } else {
                box.addView(line(state.matchNote, 13, DIM, false));
            }
            if (state.manualOverride) {
                box.addView(line("bionic-local.sh sets BB_AOT: that library runs, not this one.",
                        13, WARN, false));
            }
            // Missing parts fall back to "?", e.g. no title, id or version gives "? version ?".
            String gameLine = (info.gameTitle != null ? info.gameTitle + " · " : "")
                    + (info.gameId != null ? info.gameId : "?")
                    + " version " + (info.gameVersion != null ? info.gameVersion : "?");
            box.addView(line("Built from: " + gameLine, 13, DIM, false));
            box.addView(line(String.format(Locale.ROOT,
                            "%,d units in %,d functions · %s",
                            info.unitCount, info.functionCount,
                            NativeCpu.megabytes(info.soSize)),
                    13, DIM, false));
            // The created timestamp is shown with its T replaced by a space and Z by " UTC".
            box.addView(line("Made by " + (info.tool != null ? info.tool : "bb-recomp")
                    + (info.created != null ? " on " + info.created.replace('T', ' ')
                    .replace("Z", " UTC") : ""), 13, DIM, false));
        }

        if (restartNote) {
            box.addView(line("Restart the game to apply.", 14, WARN, true));
        }

        // The dialog buttons come back on only when no import is running.
        setButtons(!busy);

        if (state.installed) {
            // A fresh Remove button is made on each render and only shown for an install.
            removeButton = new Button(activity);
            removeButton.setText("Remove it");
            removeButton.setAllCaps(false);
            removeButton.setOnClickListener(v -> new AlertDialog.Builder(activity)
                    .setTitle("Remove the native CPU?")
                    .setMessage("Deletes libbbaot.so and libbbaot.json from the app. The game "
                            + "cannot start without them: you can import them again, or "
                            + "choose the tool's game folder.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Remove", (d, which) -> {
                        // restartNote is set before refresh so the redrawn panel shows it;
                        // host.changed() follows.
                        NativeCpu.remove(host.base());
                        restartNote = host.gameRunning();
                        host.toast("Native CPU removed");
                        refresh();
                        host.changed();
                    })
                    .show());
            LinearLayout.LayoutParams removeLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            removeLp.topMargin = dp(12);
            box.addView(removeButton, removeLp);
        }
    }

    /**
     * The layout params are attached to the button, so addView without params keeps the top
     * margin.
     */
    private Button linkButton(String label, String url, int topDp) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setOnClickListener(v -> host.openUrl(url));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(topDp);
        button.setLayoutParams(lp);
        return button;
    }

    /**
     * Guards against nulls before show() has fetched the buttons.
     */
    private void setButtons(boolean enabled) {
        if (importButton != null) importButton.setEnabled(enabled);
        if (folderButton != null) folderButton.setEnabled(enabled);
    }

    /* ---- import ------------------------------------------------------------ */

    void importNow() {
        pickFiles();
    }

    private void pickFiles() {
        if (busy) {
            return;
        }
        // The first round allows multiple selection so both files can be chosen together.
        pickFiles(true, "Choose libbbaot.so and libbbaot.json (select both)");
    }

    private void pickFiles(boolean multiple, String title) {
        // Any MIME type is accepted; kindOf decides what each file is afterwards.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
        host.toast(title);
        host.pick(intent, REQUEST_FILES);
    }

    void onResult(int resultCode, Intent data) {
        // Cancelled picks, empty results and picks arriving after close are ignored.
        if (closed || data == null || resultCode != Activity.RESULT_OK) {
            return;
        }
        List<Uri> uris = new ArrayList<>();
        // A multi-file pick arrives as ClipData, a single file as getData().
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // Any unrecognised file aborts the whole batch, and show() clears both pending slots;
        // picking the same URI again is accepted, but a different second .so or .json is rejected.
        // Example: an earlier round left pendingSo set, and this round picks only a .json, so both
        // are set and the import starts.
        for (Uri uri : uris) {
            String kind = kindOf(uri);
            if (kind == null) {
                show("That is neither libbbaot.so nor libbbaot.json.",
                        "Choose the two files bb-recomp wrote: libbbaot.so and libbbaot.json.");
                return;
            }
            if (kind.equals("so")) {
                if (pendingSo != null && !pendingSo.equals(uri)) {
                    show("Two libraries were chosen.", "Choose one libbbaot.so and its libbbaot.json.");
                    return;
                }
                pendingSo = uri;
            } else {
                if (pendingJson != null && !pendingJson.equals(uri)) {
                    show("Two description files were chosen.",
                            "Choose one libbbaot.so and its libbbaot.json.");
                    return;
                }
                pendingJson = uri;
            }
        }
        // If one file is still missing, a single-selection picker is offered for it; the earlier
        // pick stays pending.
        if (pendingSo == null) {
            askFor("libbbaot.so", "libbbaot.json is chosen; now choose libbbaot.so from the same folder.");
            return;
        }
        if (pendingJson == null) {
            askFor("libbbaot.json", "libbbaot.so is chosen; now choose libbbaot.json from the same folder.");
            return;
        }
        startImport();
    }

    /** "json" or "so" by file name, else by the file's first bytes (ELF magic or '{'); null when neither. */
    private String kindOf(Uri uri) {
        String name = nameOf(uri);
        if (name != null) {
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.endsWith(".json")) return "json";
            if (lower.endsWith(".so")) return "so";
        }
        try (InputStream in = host.open(uri)) {
            byte[] head = new byte[4];
            int read = in.read(head);
            if (read == 4 && head[0] == 0x7f && head[1] == 'E' && head[2] == 'L' && head[3] == 'F') {
                return "so";
            }
            if (read >= 1 && head[0] == '{') {
                return "json";
            }
        } catch (IOException ignored) {
        }
        return null;
    }

    /**
     * Takes the provider's display name; if the query fails or has no row, it falls back to the
     * last path segment after its final '/', e.g. "dir/libbbaot.so" gives "libbbaot.so".
     */
    private String nameOf(Uri uri) {
        try {
            Cursor cursor = activity.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception ignored) {
        }
        String segment = uri.getLastPathSegment();
        return segment == null ? null : segment.substring(segment.lastIndexOf('/') + 1);
    }

    /**
     * Cancel drops both pending files; Choose opens a single-file picker whose result comes back
     * through onResult.
     */
    private void askFor(String name, String message) {
        new AlertDialog.Builder(activity)
                .setTitle("Now choose " + name)
                .setMessage(message)
                .setNegativeButton("Cancel", (d, which) -> {
                    pendingJson = null;
                    pendingSo = null;
                })
                .setPositiveButton("Choose " + name, (d, which) ->
                        pickFiles(false, "Choose " + name))
                .show();
    }

    /**
     * Clears both pending files so the next pick starts a new pair.
     */
    private void show(String title, String message) {
        pendingJson = null;
        pendingSo = null;
        new AlertDialog.Builder(activity)
                .setTitle(title).setMessage(message)
                .setPositiveButton("OK", null).show();
    }

    private void startImport() {
        // The URIs are copied and the slots cleared before the worker starts, so a later pick
        // cannot change this import.
        final Uri json = pendingJson;
        final Uri so = pendingSo;
        pendingJson = null;
        pendingSo = null;
        busy = true;
        progressText = "Checking…";
        // With busy set, this draws the progress panel with every button disabled.
        render(null);
        final String[] identity = gameIdentity();

        Thread worker = new Thread(() -> {
            NativeCpu.Info info = null;
            String error = null;
            try {
                String jsonText;
                try (InputStream in = host.open(json)) {
                    // The description file is capped at 1 << 20 = 1,048,576 bytes.
                    jsonText = new String(readAll(in, 1 << 20), StandardCharsets.UTF_8);
                }
                try (InputStream in = host.open(so)) {
                    // Progress arrives in bytes and is shown in whole megabytes, e.g. 5,242,880 >>
                    // 20 = 5.
                    info = NativeCpu.install(host.base(), jsonText, in, 0L,
                            identity[0], identity[1],
                            (done, total) -> main.post(() -> {
                                // Progress posted after the import has finished or the dialog
                                // closed is dropped.
                                if (!closed && busy) {
                                    progressText = String.format(Locale.ROOT,
                                            "Copying libbbaot.so… %d of %d MB",
                                            done >> 20, total >> 20);
                                    updateProgress();
                                }
                            }));
                }
            } catch (NativeCpu.Problem problem) {
                // NativeCpu's own problem text is shown as it is; read and runtime errors get a
                // prefix and are logged.
                error = problem.getMessage();
            } catch (IOException | RuntimeException e) {
                error = "The files could not be read: "
                        + (e.getMessage() != null ? e.getMessage() : e.toString());
                Log.w("Bloodborne", "native cpu import: " + e);
            }
            final String problem = error;
            final NativeCpu.Info imported = info;
            main.post(() -> {
                // busy and progressText are cleared even when the dialog is closed, so no stale
                // state remains.
                busy = false;
                progressText = null;
                if (closed) {
                    return;
                }
                if (problem != null) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Not imported")
                            .setMessage(problem)
                            .setPositiveButton("OK", null)
                            .show();
                } else {
                    restartNote = host.gameRunning();
                    host.toast("Native CPU imported: " + imported.unitCount + " units");
                }
                // The panel is refreshed after success or failure; the host is told of a change
                // only on success.
                refresh();
                if (problem == null) {
                    host.changed();
                }
            });
        }, "NativeCpu-import");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * A progress update redraws the panel as in-progress, showing progressText.
     */
    private void updateProgress() {
        render(null);
    }

    /**
     * Throws once the collected size goes over limit, so a file of exactly limit bytes passes and
     * limit + 1 fails; reading stops at end of stream.
     */
    private static byte[] readAll(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
            if (out.size() > limit) {
                throw new IOException("the file is too large");
            }
        }
        return out.toByteArray();
    }
}
