package com.daldenor.ds3;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The progress dialog for package work: a message line, a 0-1000 bar
 * and a detail line, with a Cancel button that sets the given flag
 * and keeps the dialog open until the work ends.
 */
final class PkgProgressDialog {

    private final AlertDialog dialog;
    private final TextView message;
    private final ProgressBar bar;
    private final TextView detail;
    private final Button stop;

    PkgProgressDialog(Activity activity, String title, String first, AtomicBoolean cancel) {
        // Padding is given in dp and scaled to pixels: 24 dp at density 2 is 48 px.
        float s = activity.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Math.round(24 * s), Math.round(12 * s),
                Math.round(24 * s), Math.round(8 * s));

        message = new TextView(activity);
        message.setTextSize(15);
        message.setText(first);

        // Determinate 0-1000 once a total is known; indeterminate until then.
        bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        bar.setIndeterminate(true);

        detail = new TextView(activity);
        detail.setTextSize(13);
        detail.setAlpha(0.75f);

        box.addView(message);
        box.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        box.addView(detail);

        // With cancelable off, the back key and outside touches cannot close the dialog, so it
        // closes only through dismiss().
        dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(box)
                .setCancelable(false)
                .setNegativeButton("Cancel", null) // Replaced below so the dialog stays open while the work stops
                .create();
        // The screen must not turn off while the dialog is shown.
        dialog.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The dialog must be shown before getButton, which returns null until then.
        dialog.show();

        stop = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // This listener replaces the default one, so the click does not dismiss the dialog.
        // Disabling the button also makes fraction() and pkg() ignore later updates, so
        // "Cancelling…" stays visible.
        stop.setOnClickListener(v -> {
            cancel.set(true);
            stop.setEnabled(false);
            message.setText("Cancelling…");
        });
        // The gamepad's A button (key code 96 or scan code 304) presses
        // Cancel on release; its other events are consumed.
        dialog.setOnKeyListener((d, keyCode, ev) -> {
            // Other keys return false and keep their normal handling. The key-down event is
            // consumed too, so the click fires once, on release.
            if (keyCode != KeyEvent.KEYCODE_BUTTON_A && ev.getScanCode() != 304) return false;
            if (ev.getAction() == KeyEvent.ACTION_UP && stop.isEnabled()) stop.performClick();
            return true;
        });
    }

    /** Shows a message with an indeterminate bar and no detail. */
    void indeterminate(String text) {
        bar.setIndeterminate(true);
        message.setText(text);
        detail.setText("");
    }

    /** Turns cancelling off and shows an indeterminate message. */
    void locked(String text) {
        stop.setEnabled(false);
        indeterminate(text);
    }

    /**
     * A progress update with a percentage when the total is known, or
     * the amount done so far when it is not.
     */
    void fraction(String verb, long done, long total) {
        // The stop button's enabled state doubles as the flag that freezes the display.
        if (!stop.isEnabled()) return; // Cancelling, or locked
        if (total > 0) {
            bar.setIndeterminate(false);
            // Scaled to the bar's 0-1000 range: 512 of 1024 gives 500.
            bar.setProgress((int) Math.min(1000, done * 1000 / total));
            message.setText(verb + " " + Math.min(100, done * 100 / total) + "%");
            detail.setText("");
        } else {
            // Without a total, the bar keeps its previous mode and the detail line keeps its text.
            message.setText(verb + " " + PkgProgress.bytes(done));
        }
    }

    /** A package progress update; ignored once the stop button is off.
     *  {@code permille} is 0-1000 or negative when unknown. */
    void pkg(String label, String fallback, int permille, String detailText) {
        if (!stop.isEnabled()) return; // Cancelling, or locked
        message.setText(label.isEmpty() ? fallback : label);
        if (permille < 0) {
            bar.setIndeterminate(true);
        } else {
            bar.setIndeterminate(false);
            bar.setProgress(permille);
        }
        detail.setText(detailText);
    }

    void dismiss() {
        // Any exception from dismiss is swallowed, so teardown can call this unconditionally.
        try { dialog.dismiss(); } catch (Exception ignored) {}
    }
}
