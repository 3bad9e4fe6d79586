package com.daldenor.ds3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

// The dialog that turns "this needs a native build" into a build. It offers the two
// ways that build can happen: on this phone, or on a PC. It then follows a build on
// this phone through its progress to the end, taking every value from the build
// service's status and touching the views only on the main thread.
final class RebuildDialog {

    /** Preference key: an update the player chose to postpone. */
    static final String LATER_KEY = "native_update_later";

    private static final int GOLD = 0xFFC6AD76;
    private static final int TEXT = 0xFFE8DFC9;
    private static final int DIM = 0xFF8E9097;
    private static final int WARN = 0xFFE5A04B;
    private static final int GOOD = 0xFF8FBF7F;

    /** What the dialog needs from its owner. */
    interface Host {
        void startGame();

        /** Open the rebuild tool's page in the browser, where the game is built on a PC. */
        void openToolPage(String url);

        /** Check again whether native code is still needed. */
        void recheck();

        /** The dialog is gone, for whatever reason; the owner decides what follows. */
        void closed();

        /** The game folder, if it is known yet. */
        File gameDir();

        void stopGame(Runnable after);

        File base();

        void toast(String text);

        /** Open the problem report. */
        void report();

        /** The game is running and will be closed when the build starts. */
        boolean gameRunning();

        /** Leave the app. */
        void quit();
    }

    /** Where the dialog is. */
    private enum Step { CHECKING, CHOOSE, CONFIRM, BUILDING, DONE, FAILED }

    private final Activity activity;
    private final Host host;
    /**
     * Results from the planning threads are posted here, so views are touched only on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private AlertDialog dialog;
    private LinearLayout box;
    private Step step = Step.CHECKING;

    /** What this phone found out about the game, kept across steps so backing out is free. */
    private NativeCpu.Needed needed;
    private AotBuild.Plan plan;

    /** Whether the player went to a PC, and whether the game was checked again since. */
    private boolean checkedAgain;
    private boolean pcOpened;
    /** The last "check again" that found nothing, said in the words of that check's reason. */
    private String recheckNote;

    /** Whether what is being built is an update over a finished build. */
    private boolean update;
    /** A full rebuild: the kept build files are thrown away before it starts. */
    private boolean full;

    /** How far the unfinished last build was: its shards are kept and reused. */
    private int resumePercent = -1;
    /** The build being offered reuses the files of the last one. */
    private boolean quickKept;

    /** Answers from older work must not reach a newer question. */
    private int generation;
    /** The dialog has been dismissed; old threads may still return, and must not show. */
    private volatile boolean closed = true;

    // Confirm screen.
    private boolean understood;
    private boolean noCharger;
    private TextView chargerLine;
    private CheckBox heatBox;
    private CheckBox noChargerBox;
    private Button startButton;

    // Building screen.
    private TextView stageText, percentText, etaText, elapsedText, tempText;
    private TextView chargerText, reusedText, memText, noteText;
    private ProgressBar bar;
    /** Charger and battery, fed by the charge broadcast. */
    private BroadcastReceiver batteryReceiver;
    private boolean charging;
    private int batteryPercent = -1;

    RebuildDialog(Activity activity, Host host) {
        this.activity = activity;
        this.host = host;
    }

    boolean showing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Converts dp to pixels at this screen's density. For example, at density 2.75, dp(8) is 22.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView line(String text, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setPadding(0, dp(2), 0, dp(6));
        return view;
    }

    // ===== Entry points =====

    /** Open for what the engine already determined this phone needs. */
    void show(NativeCpu.Needed needed) {
        this.needed = needed;
        if (showing()) {
            // Already open: only the choice screen takes the new answer, so nobody's
            // choice on a later screen is wiped.
            if (step == Step.CHOOSE) {
                // A new answer reaching the open choice screen after the player went to the PC
                // means a "check again" still found native code needed. Its reason becomes the
                // note under the button.
                checkedAgain = pcOpened;
                recheckNote = checkedAgain ? "Checked again: " + needed.reason : null;
                render();
            }
            return;
        }
        this.full = false;
        this.update = false;
        open();
        // A build may already be running or just ended; then the dialog shows it
        // rather than a fresh plan.
        AotBuildService.Status status = AotBuildService.status();
        // && binds tighter than ||, so this reads "running, or ended and not yet acknowledged". An
        // acknowledged end falls through to a fresh plan.
        if (status.active() || status.ended() && !status.acknowledged) {
            onStatus();
        } else {
            loadPlan(false);
        }
    }

    /** Offer a build on this phone, going straight to the charger question. */
    void showRebuild() {
        showRebuild(false, false);
    }

    /**
     * @param full throw the kept build files away and build from zero
     * @param update this build adopts the fixes of a published update, so it is called
     *     an update
     */
    void showRebuild(boolean full, boolean update) {
        if (showing()) return;
        // With no "needed" answer, Back from the confirm screen closes the dialog, and the choice
        // screen offers Close instead of Quit.
        needed = null;
        this.full = full;
        this.update = update;
        open();
        AotBuildService.Status status = AotBuildService.status();
        if (status.active() || status.ended() && !status.acknowledged) {
            onStatus();
        } else {
            loadPlan(true);
        }
    }

    /** A build is running or just ended and not acknowledged: open on the progress. */
    void showProgress() {
        AotBuildService.Status status = AotBuildService.status();
        if (showing()) return;
        if (status.active() || status.ended() && !status.acknowledged) {
            open();
            onStatus();
        }
    }

    /**
     * Resets everything that belongs to one showing. full and update are set by the caller before
     * this, because the title below reads update.
     */
    private void open() {
        closed = false;
        step = Step.CHECKING;
        checkedAgain = false;
        pcOpened = false;
        recheckNote = null;
        noCharger = false;
        understood = false;
        plan = null;
        resumePercent = -1;
        quickKept = false;

        box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(24), dp(4), dp(24), dp(8));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(box);

        dialog = new AlertDialog.Builder(activity)
                .setTitle(update ? "Native code update" : "Native code needed")
                .setView(scroll)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        // Back and B mean one step back, until there is no step left, and then they
        // close the dialog.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            // Both key down and key up are consumed. The action fires only on up, so one press
            // moves exactly one step.
            if (keyCode == KeyEvent.KEYCODE_BUTTON_B
                    || event.getScanCode() == 305 /* BTN_EAST */) {
                if (event.getAction() == KeyEvent.ACTION_UP) back();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_BUTTON_A
                    || event.getScanCode() == 304 /* BTN_SOUTH */) {
                // Activate the focused row with the A button.
                View focused = dialog.getCurrentFocus();
                if (event.getAction() == KeyEvent.ACTION_UP && focused != null) {
                    focused.performClick();
                }
                return true;
            }
            return false;
        });
        // Every way the dialog goes away ends here: the receiver and the status listener are
        // released and the owner is told once.
        dialog.setOnDismissListener(d -> {
            closed = true;
            stopBattery();
            AotBuildService.unlisten(statusListener);
            host.closed();
        });
        AotBuildService.listen(statusListener);
        render();
        dialog.show();
    }

    void dismissWhenReady() {
        // A started or finished build stays open.
        if (showing() && (step == Step.CHOOSE || step == Step.CHECKING)) {
            dialog.dismiss();
        }
    }

    /** Close the dialog and stop listening, for when its owner is going away. */
    void close() {
        closed = true;
        stopBattery();
        AotBuildService.unlisten(statusListener);
        // Dismissing can throw when the window is already gone. The owner is going away, so that
        // is ignored.
        try {
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    // ===== Buttons go where you came from =====

    private void back() {
        // Only DONE and FAILED acknowledge the status. Leaving a running build unacknowledged
        // makes the next show open on its progress again.
        switch (step) {
            case CHOOSE:
                dialog.dismiss();
                break;
            case CONFIRM:
                step = Step.CHOOSE;
                stopBattery();
                if (needed == null) dialog.dismiss(); else render();
                break;
            case BUILDING:
                // Background is not a step back: the build goes on.
                dialog.dismiss();
                break;
            case DONE:
            case FAILED:
                AotBuildService.acknowledge();
                dialog.dismiss();
                break;
            case CHECKING:
                dialog.dismiss();
                break;
        }
    }

    // ===== Planning =====

    private void loadPlan(boolean confirm) {
        // Each plan request takes a new token. A result that comes back after a newer request, or
        // after the dialog closed, is dropped when it is posted, so an older answer never
        // overwrites a newer screen.
        int token = ++generation;
        step = Step.CHECKING;
        render();
        Thread thread = new Thread(() -> {
            File base = host.base();
            boolean arm64 = false;
            for (String abi : Build.SUPPORTED_64_BIT_ABIS) if (abi.equals("arm64-v8a")) arm64 = true;
            boolean havePrograms = RecompAssets.program(activity) != null;
            // Both sides are always evaluated. The plan is told the build cannot run unless the
            // phone has arm64 and the APK carries the build program.
            boolean abi = arm64 & havePrograms;
            String version = RecompAssets.version(RecompAssets.versionText(activity));
            String hash = NativeCpu.deviceImageHash(base, true);

            // The shards of an earlier build count only when this is not a full rebuild.
            int kept;
            boolean warm;
            // A missing image hash or a full rebuild counts no kept shards. The plan then assumes
            // a cold build and the resume and quick labels stay off.
            if (hash != null && !full) {
                File work = new File(AotBuild.workRoot(base), AotBuild.workName(hash));
                kept = AotBuild.shardsDone(work);
                warm = kept > 0 && AotBuild.built(work);
            } else {
                kept = 0;
                warm = false;
            }
            final AotBuild.Plan planned = AotBuild.plan(abi,
                    AotBuild.memAvailableKb(new File("/proc/meminfo")),
                    activity.getFilesDir().getUsableSpace(),
                    AotBuild.maxFreqs(new File("/sys/devices/system/cpu")),
                    kept > 0);
            if (version == null) {
                planned.blocker = "This APK has no build program.";
            }

            // A finished build is not a partial one: only an unfinished build continues.
            int percent = kept > 0 && !warm
                    ? Math.max(1, AotBuild.percentDone(kept))
                    : -1;
            main.post(() -> {
                // Runs on the main thread. It is checked here and not on the worker, because the
                // dialog can close or re-plan while the worker is still reading files.
                if (closed || token != generation) return;
                plan = planned;
                resumePercent = percent;
                quickKept = warm;
                // The confirm screen is reached only when it was asked for and nothing blocks the
                // build. A blocker always lands on the choice screen, where it is shown.
                step = confirm && planned.blocker == null ? Step.CONFIRM : Step.CHOOSE;
                if (step == Step.CONFIRM) startBattery();
                render();
            });
        }, "RebuildDialog-plan");
        thread.setDaemon(true);
        thread.start();
    }

    // ===== Rendering =====

    private void render() {
        // box is null until the first open. Every view handle is cleared, so updateConfirm and
        // updateBuilding do nothing for a screen that is not shown.
        if (box == null) return;
        box.removeAllViews();
        chargerLine = null;
        noChargerBox = null;
        startButton = null;
        heatBox = null;
        noteText = null;
        memText = null;
        chargerText = null;
        tempText = null;
        elapsedText = null;
        etaText = null;
        percentText = null;
        stageText = null;
        reusedText = null;
        bar = null;
        View firstFocus = null;
        switch (step) {
            case CHECKING:
                box.addView(line("Checking this phone…", 15, DIM, false));
                break;
            case CHOOSE:
                firstFocus = renderChoose();
                break;
            case CONFIRM:
                firstFocus = renderConfirm();
                break;
            case BUILDING:
                firstFocus = renderBuilding(AotBuildService.status());
                break;
            case DONE:
                firstFocus = renderDone(AotBuildService.status());
                break;
            case FAILED:
                firstFocus = renderFailed(AotBuildService.status());
                break;
        }
        // Focus is placed explicitly so the dpad and the A button have a row to act on.
        if (firstFocus != null) firstFocus.requestFocus();
    }

    /** A row the player picks with the dpad. */
    private View row(String title, String detail, int detailColor,
                     boolean enabled, Runnable action) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(dp(14), dp(10), dp(14), dp(10));
        StateListDrawable background = new StateListDrawable();
        GradientDrawable selected = new GradientDrawable();
        selected.setCornerRadius(dp(8));
        // The same colour as GOLD, at alpha 0x33, behind the focused or pressed row.
        selected.setColor(0x33C6AD76);
        selected.setStroke(dp(2), GOLD);
        GradientDrawable plain = new GradientDrawable();
        plain.setCornerRadius(dp(8));
        plain.setColor(0x16FFFFFF);
        // A StateListDrawable uses the first state set that matches. The empty set matches
        // everything, so it must come last.
        background.addState(new int[]{android.R.attr.state_focused}, selected);
        background.addState(new int[]{android.R.attr.state_pressed}, selected);
        background.addState(new int[]{}, plain);
        row.setBackground(background);

        TextView header = new TextView(activity);
        header.setText(title);
        header.setTextSize(16);
        header.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        header.setTextColor(enabled ? TEXT : DIM);
        row.addView(header);

        if (detail != null && !detail.isEmpty()) {
            TextView body = new TextView(activity);
            body.setText(detail);
            body.setTextSize(13);
            body.setTextColor(detailColor);
            body.setPadding(0, dp(2), 0, 0);
            row.addView(body);
        }

        row.setEnabled(enabled);
        // A disabled row is not focusable, so the dpad skips it.
        row.setFocusable(enabled);
        row.setClickable(enabled);
        if (enabled) row.setOnClickListener(v -> action.run());

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        box.addView(row, lp);
        return row;
    }

    private Button button(String label, boolean enabled, Runnable action) {
        Button button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setEnabled(enabled);
        button.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        box.addView(button, lp);
        return button;
    }

    private View renderChoose() {
        if (needed != null) {
            box.addView(line(needed.reason, 14, WARN, true));
        }
        box.addView(line("The game's code has to be rebuilt for this phone, once. Your saves are not touched.",
                14, TEXT, false));

        boolean canBuild = plan != null && plan.blocker == null;
        View firstFocus;
        String local = resumePercent >= 0
                ? "Continue the build (" + resumePercent + " % done)"
                : quickKept
                ? "Quick rebuild on this phone"
                : "Build on this phone";
        String localDetail;
        int localColor = DIM;
        if (plan == null) {
            localDetail = "";
        } else if (!canBuild) {
            localDetail = plan.blocker;
            localColor = WARN;
        } else {
            // The time left scales with the part not yet done. For example, etaSeconds 600 at 40 %
            // done gives 360 s. Memory is rounded up to whole GB. Storage is bytes over 2^30, so
            // 3221225472 shows "3.0".
            localDetail = (resumePercent >= 0 ? "The finished parts are kept. "
                    : quickKept ? "Reuses the files of the last build: only what changed is built again. "
                    : "")
                    + (quickKept
                            ? "about a minute"
                            : AotBuild.about(plan.etaSeconds
                                    * (resumePercent >= 0 ? 1 - resumePercent / 100.0 : 1)))
                    + " with the charger · needs about "
                    + String.format(Locale.ROOT, "%.0f", Math.ceil(
                            AotBuild.ramNeededGb(plan.jobs)))
                    + " GB of free memory and "
                    + String.format(Locale.ROOT, "%.1f", plan.storageNeed / 1073741824.0) + " GB of free storage";
        }
        firstFocus = row(local, localDetail, localColor, canBuild,
                () -> {
                    step = Step.CONFIRM;
                    noCharger = false;
                    understood = false;
                    startBattery();
                    render();
                });
        // When this phone cannot build, focus starts on the PC row instead.
        if (!canBuild) firstFocus = null;
        View build = row("Build on a PC",
                "Opens the Rebuild Tool's page in your browser. It makes an aot folder that you copy into the game folder.",
                DIM, true, () -> {
                    // Show the way back in while the player builds on the PC.
                    pcOpened = true;
                    recheckNote = null;
                    render();
                });
        if (firstFocus == null) firstFocus = build;
        if (pcOpened) {
            box.addView(line("When the aot folder from the PC is in the game folder, choose Check again. "
                    + "You can also import libbbaot.so and libbbaot.json from Menu > Native CPU.", 13, TEXT, false));
            if (recheckNote != null) box.addView(line(recheckNote, 13, WARN, false));
            button("Check again", true, () -> host.recheck());
        }
        // Without a game to go back to, leaving means quitting the app.
        if (needed != null) row("Quit", "Closes the app.", DIM, true, host::quit);
        else row("Close", null, DIM, true, () -> dialog.dismiss());
        return firstFocus;
    }

    // ===== The promises before the build =====

    private View renderConfirm() {
        box.addView(line("Before you build", 18, GOLD, true));
        box.addView(line(
                quickKept
                        ? "The update reuses the files of the last build, so it takes only a few minutes at most. "
                        + "The phone runs its fast cores at full speed and gets warm meanwhile."
                        : "For several minutes the phone runs its fast cores at full speed and gets hot: "
                        + "the CPU reaches about 95 °C. Take it out of a case and do not hold it on your lap."
                        + (update
                        // An update without kept files is a full rebuild.
                        ? " There are no kept build files yet, so this is a full rebuild, once: later updates are quick."
                        : ""),
                14, WARN, false));
        // The line changes with the charger, so keep a handle and update it in place.
        chargerLine = line("", 14, TEXT, false);
        box.addView(chargerLine);
        if (host.gameRunning()) {
            box.addView(line("The game is running: it is closed when the build starts.", 13, WARN, false));
        }
        box.addView(line("You can switch to other apps while it builds, but do not close the app from the recent apps. "
                + "If the build stops, it goes on where it left off.", 13, DIM, false));

        CheckBox heat = check("I understand the phone will get hot",
                understood, cb -> { understood = ((CheckBox) cb).isChecked(); updateConfirm(); });
        heatBox = heat;
        noChargerBox = check("Build without the charger anyway",
                noCharger, cb -> { noCharger = ((CheckBox) cb).isChecked(); updateConfirm(); });

        startButton = button("Start build", false, this::startBuild);
        button("Back", true, () -> {
            step = Step.CHOOSE;
            stopBattery();
            if (needed == null) dialog.dismiss(); else render();
        });
        updateConfirm();
        // Focus lands on the heat promise.
        return heat;
    }

    private CheckBox check(String label, boolean initialChecked,
                           View.OnClickListener listener) {
        CheckBox cb = new CheckBox(activity);
        cb.setText(label);
        cb.setTextColor(TEXT);
        cb.setTextSize(15);
        cb.setChecked(initialChecked);
        cb.setOnClickListener(listener);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(8);
        box.addView(cb, lp);
        return cb;
    }

    /** Follow the charger and battery while the confirm screen is open. */
    private void startBattery() {
        stopBattery();
        batteryReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                readBattery(i);
                updateConfirm();
            }
        };
        // The battery broadcast is sticky: registering returns its current state.
        Intent sticky = activity.registerReceiver(batteryReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        readBattery(sticky);
    }

    private void stopBattery() {
        if (batteryReceiver != null) {
            // Unregistering a receiver that is not registered throws, and that is ignored. The
            // field is cleared either way, so calling this twice does nothing.
            try { activity.unregisterReceiver(batteryReceiver); } catch (RuntimeException ignored) { }
            batteryReceiver = null;
        }
    }

    private void readBattery(Intent intent) {
        if (intent == null) return;
        charging = intent.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0) != 0;
        int level = intent.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, 100);
        // -1 when the level or the scale is unusable. Integer division: level 45 on scale 50 gives
        // 90.
        batteryPercent = level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    private static String chargerText(boolean charging, int percent) {
        String level = percent >= 0 ? " · battery " + percent + " %" : "";
        return charging
                ? "Charger connected" + level
                : "Not charging" + level + ". On the battery the build is slower and uses a lot of it.";
    }

    private void updateConfirm() {
        // Battery broadcasts can still arrive after the confirm screen is left. This guard keeps
        // them off views that no longer exist.
        if (chargerLine == null || step != Step.CONFIRM) return;
        chargerLine.setText(chargerText(charging, batteryPercent));
        chargerLine.setTextColor(charging ? GOOD : WARN);
        // The override is only offered while not charging.
        noChargerBox.setVisibility(charging ? View.GONE : View.VISIBLE);
        // Starting needs the heat promise and either the charger or the explicit override. The
        // override keeps its tick if the charger comes and goes.
        startButton.setEnabled(understood && (charging || noCharger));
    }

    private void startBuild() {
        File dir = host.gameDir();
        if (dir == null) {
            host.toast("Choose the game folder first.");
            return;
        }
        stopBattery();
        if (plan == null) return;
        Runnable begin = () -> {
            // Resources may have changed in the meantime, so the plan is cut again
            // before the build starts.
            AotBuild.Plan fresh = AotBuild.plan(true,
                    AotBuild.memAvailableKb(new File("/proc/meminfo")),
                    activity.getFilesDir().getUsableSpace(),
                    AotBuild.maxFreqs(new File("/sys/devices/system/cpu")),
                    resumePercent >= 0 || quickKept);
            if (fresh.blocker != null) {
                // The phone no longer has what the build needs: say so.
                plan = fresh;
                step = Step.CHOOSE;
                // A blocker with no "needed" answer is turned into one, so the choice screen names
                // it and Back does not just close the dialog.
                needed = needed != null ? needed
                        : new NativeCpu.Needed(NativeCpu.Need.OTHER, fresh.blocker);
                render();
                return;
            }
            // The work files are deleted only here, after the game is stopped. The flags are
            // cleared so a retry after this does not delete again or offer reuse.
            if (full) {
                // The game is closed: now the kept work files can go.
                AotBuild.deleteWorkFiles(host.base());
                full = false;
                quickKept = false;
                resumePercent = -1;
            }
            AotBuildService.start(activity, dir.getPath(), fresh.jobs);
            step = Step.BUILDING;
            render();
        };
        // begin is handed to the owner to run once the game is stopped. Otherwise it runs right
        // away.
        if (host.gameRunning()) host.stopGame(begin); else begin.run();
    }

    // ===== Progress =====

    private View renderBuilding(AotBuildService.Status status) {
        stageText = line(status.label, 17, GOLD, true);
        box.addView(stageText);
        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // 1000 steps give 0.1 % resolution. For example, a fraction of 0.4567 sets 457.
        bar.setMax(1000);
        box.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        percentText = line("", 15, TEXT, true);
        box.addView(percentText);
        etaText = line("", 14, TEXT, false);
        box.addView(etaText);
        reusedText = line("", 13, GOOD, false);
        box.addView(reusedText);
        elapsedText = line("", 13, DIM, false);
        box.addView(elapsedText);
        tempText = line("", 13, DIM, false);
        box.addView(tempText);
        chargerText = line("", 13, DIM, false);
        box.addView(chargerText);
        memText = line("", 13, DIM, false);
        box.addView(memText);
        noteText = line("", 13, WARN, false);
        box.addView(noteText);
        updateBuilding(status);

        // Background puts the dialog away while the build goes on; Cancel stops it,
        // keeping the finished parts.
        Button background = button("Run in background", true, () -> dialog.dismiss());
        button("Cancel", true, () -> new AlertDialog.Builder(activity)
                .setTitle("Cancel build?")
                .setMessage("Finished parts are kept; you can continue later.")
                .setNegativeButton("Keep building", null)
                .setPositiveButton("Cancel build", (d, w) -> AotBuildService.cancel())
                .show());
        return background;
    }

    /** Redraw the live numbers of the building screen. */
    private void updateBuilding(AotBuildService.Status status) {
        // Called on every status update. The views exist only while the building screen is shown.
        if (stageText == null) return;
        stageText.setText(status.label);
        if (status.phase == AotBuildService.Phase.PREPARING) {
            bar.setIndeterminate(true);
            percentText.setText("");
            etaText.setText("This takes a moment.");
        } else {
            bar.setIndeterminate(false);
            bar.setProgress((int) Math.round(status.fraction * 1000));
            percentText.setText(status.percent() + " %");
            etaText.setText(AotBuild.left(status.etaSeconds));
        }
        // How much of the last build was reused, when anything was.
        if (status.reused >= 0 && status.reusedOf > 0) {
            reusedText.setVisibility(View.VISIBLE);
            reusedText.setText("Reused " + status.reused + " of " + status.reusedOf
                    + " parts from the last build");
        } else {
            reusedText.setVisibility(View.GONE);
        }
        // No elapsed time while preparing.
        elapsedText.setText(status.phase == AotBuildService.Phase.PREPARING
                ? ""
                : "Elapsed " + AotBuild.clock(status.elapsedMs)
                + (status.jobs > 0 ? " · " + status.jobs
                + (status.jobs == 1 ? " job" : " jobs") : ""));
        if (Double.isNaN(status.tempC)) {
            tempText.setVisibility(View.GONE);
        } else {
            tempText.setVisibility(View.VISIBLE);
            tempText.setText(String.format(Locale.ROOT, "CPU temperature %.0f °C", status.tempC));
            // The same 95 °C mark that the confirm screen warns about.
            tempText.setTextColor(status.tempC >= 95.0 ? WARN : DIM);
        }
        chargerText.setText(chargerText(status.charging, status.batteryPercent));
        chargerText.setTextColor(status.charging ? GOOD : WARN);
        if (status.rssKb < 0) {
            memText.setVisibility(View.GONE);
        } else {
            memText.setVisibility(View.VISIBLE);
            // rssKb over 2^20 gives GB. For example, 2097152 KB shows "2.0".
            memText.setText(String.format(Locale.ROOT, "Memory in use %.1f GB", status.rssKb / 1048576.0));
        }
        StringBuilder note = new StringBuilder();
        if (status.veryHot) {
            note.append("The CPU has stayed at 95 °C or more. The phone slows itself down "
                    + "to cool off, so the build takes longer. If you can, take it out of a "
                    + "case or put it somewhere cool.\n");
        }
        if (status.notificationsOff) {
            note.append("Notifications are off for this app, so the progress shows only here. "
                    + "You can turn them on in the phone's settings.");
        }
        // trim drops the trailing newline when the heat note stands alone.
        noteText.setText(note.toString().trim());
        noteText.setVisibility(note.length() == 0 ? View.GONE : View.VISIBLE);
    }

    // ===== Published native fixes =====

    /**
     * Offer a rebuild for published native fixes. Later, or cancelling the offer,
     * stores the offered ids under {@link #LATER_KEY}.
     */
    void offerUpdate(String modIds, boolean grows) {
        if (showing()) return; // never on top of the open dialog
        String body = "New fixes need a quick rebuild of the native code. "
                + (grows
                ? "It reuses the files of the last build and takes about a minute."
                : "This time it is a full rebuild (several minutes, the phone gets hot), once: later updates are quick.")
                + " Until then the game runs as before, without the new fixes. "
                + "Your saves are not touched.";
        // Both Later and cancelling the offer store the offered ids, so the same set is postponed
        // either way.
        final Runnable later = () -> activity.getSharedPreferences("bloodborne", Activity.MODE_PRIVATE)
                .edit().putString(LATER_KEY, modIds).apply();
        new AlertDialog.Builder(activity)
                .setTitle("Native code update available")
                .setMessage(body)
                .setPositiveButton("Update now", (d, w) -> showRebuild(false, true))
                .setNegativeButton("Later", (d, w) -> later.run())
                .setOnCancelListener(d -> later.run())
                // Unless the rebuild dialog took over, the owner is told the offer is gone.
                .setOnDismissListener(d -> {
                    // After "Update now", showRebuild has opened the rebuild dialog. Its own
                    // dismiss tells the owner, so it is not told twice here.
                    if (!showing()) host.closed();
                })
                .create().show();
    }

    private View renderDone(AotBuildService.Status status) {
        box.addView(line("Native code ready", 18, GOOD, true));
        box.addView(line("Built in " + AotBuild.clock(status.builtMs) + " and checked.", 15, TEXT, false));
        return button("Start game", true, () -> {
            // Acknowledge before dismissing, so the next show starts from a plan and not from this
            // finished build.
            AotBuildService.acknowledge();
            dialog.dismiss();
            host.startGame();
        });
    }

    private View renderFailed(AotBuildService.Status status) {
        box.addView(line("The build stopped", 18, WARN, true));
        box.addView(line(status.error == null ? "It failed." : status.error, 14, TEXT, false));
        box.addView(line("Finished parts are kept: Retry goes on from there.", 13, DIM, false));
        Button retry = button("Retry", true, () -> {
            AotBuildService.acknowledge();
            retry();
        });
        button("Report a problem", true, () -> host.report());
        button("Close", true, () -> {
            AotBuildService.acknowledge();
            dialog.dismiss();
        });
        return retry;
    }

    private void retry() {
        // Re-plan with the current numbers, then build again.
        int token = ++generation;
        step = Step.CHECKING;
        render();
        Thread thread = new Thread(() -> {
            // A failed build keeps its parts, so the plan counts kept files.
            AotBuild.Plan fresh = AotBuild.plan(true,
                    AotBuild.memAvailableKb(new File("/proc/meminfo")),
                    activity.getFilesDir().getUsableSpace(),
                    AotBuild.maxFreqs(new File("/sys/devices/system/cpu")), true);
            main.post(() -> {
                if (closed || token != generation) return;
                plan = fresh;
                if (fresh.blocker != null) {
                    // The player gets the whole choice again rather than a dead button.
                    needed = needed != null ? needed
                            : new NativeCpu.Needed(NativeCpu.Need.OTHER, fresh.blocker);
                    step = Step.CHOOSE;
                    render();
                } else {
                    // startBuild cuts the plan again and closes a running game before the service
                    // starts.
                    startBuild();
                }
            });
        }, "RebuildDialog-retry");
        thread.setDaemon(true);
        thread.start();
    }

    // ===== The service's status =====

    private final Runnable statusListener = this::onStatus;

    /**
     * Called for every status change, and also directly when a dialog opens on a build that
     * already exists. The listener field is one fixed instance, so unlisten removes the same one
     * listen added.
     */
    private void onStatus() {
        // The service can still call after a dismiss. A closed dialog ignores it.
        if (closed) return;
        AotBuildService.Status status = AotBuildService.status();
        switch (status.phase) {
            case PREPARING:
            case RUNNING:
            case INSTALLING:
                if (step != Step.BUILDING) {
                    step = Step.BUILDING;
                    // From here on the charger comes from the service's status, so the dialog's
                    // own receiver is released.
                    stopBattery(); // the service reports the charger from here on
                    render();
                } else {
                    updateBuilding(status);
                }
                break;
            case DONE:
                if (step != Step.DONE) { step = Step.DONE; render(); }
                break;
            case FAILED:
                if (step != Step.FAILED) { step = Step.FAILED; render(); }
                break;
            case CANCELLED:
                // A cancelled build is acknowledged at once; a dialog that was following
                // it goes back to the choice.
                AotBuildService.acknowledge();
                // The choice comes back only when this dialog was following the build. CHECKING
                // covers a cancel that arrives while retry is planning.
                if (step == Step.BUILDING || step == Step.CHECKING) {
                    host.toast("Build cancelled. The finished parts are kept.");
                    loadPlan(false);
                }
                break;
            default:
                break;
        }
    }
}
