/*
 * Shows one row per gamepad button with what it sends to the game, and opens a single-choice
 * picker when a row is clicked or Cross is pressed on it. The remap is stored as one string under
 * a preferences key and pushed to PadBridge on every change. Rows, picker and reset all reread
 * that saved string through load instead of keeping a map of their own. show() must build the rows
 * before refresh or pick touch them.
 */
package com.daldenor.ds3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * The button-remap dialog: shows what each gamepad button sends to the game, and lets you change
 * any of them. The remap is saved in the preferences and applied through {@link PadBridge}.
 */
final class ButtonRemapDialog {

    /**
     * Preferences entry holding the whole remap in PadBridge's string format; when it is absent,
     * load hands "" to PadBridge.parse.
     */
    private static final String KEY = "pad_remap";

    // Row labels, in the order of PadBridge.BUTTONS.
    private static final String[] LABELS = {
        "Cross", "Circle", "Square", "Triangle",
        "L1", "R1", "L2", "R2", "L3", "R3",
        "Options", "Touchpad",
        "D-pad Up", "D-pad Down", "D-pad Left", "D-pad Right",
    };

    private static final int TEXT = 0xFFE8DFC9;  // cream
    private static final int GOLD = 0xFFC6AD76;  // mapped-row accent

    private final Activity activity;
    private final PadBridge pad;
    private final TextView[] rows = new TextView[PadBridge.BUTTONS.length];

    ButtonRemapDialog(Activity activity, PadBridge pad) {
        this.activity = activity;
        this.pad = pad;
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("bloodborne", Context.MODE_PRIVATE);
    }

    private int dp(float v) {
        // Converts dp to pixels with the display density, e.g. dp(48) on a density-3 screen gives
        // 144.
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    /** The saved remap: button name to the name it sends. */
    static Map<String, String> load(SharedPreferences prefs) {
        return PadBridge.parse(prefs.getString(KEY, ""));
    }

    /** Summary line for the menu entry ("Default" or how many buttons are changed). */
    static String summary(SharedPreferences prefs) {
        // Counts only buttons with an entry in the saved map: 0 gives "Default", 1 gives "1 button
        // changed", 3 gives "3 buttons changed".
        int n = load(prefs).size();
        return n == 0 ? "Default" : n + (n == 1 ? " button changed" : " buttons changed");
    }

    /** Readable name for a button name, or "None". */
    private static String label(String sendsName) {
        // Finds the name's index in PadBridge.BUTTONS and returns LABELS at that same index, so
        // both arrays must stay in the same order; a name not found, such as "none", gives "None".
        for (int i = 0; i < PadBridge.BUTTONS.length; i++) {
            if (PadBridge.BUTTONS[i].equals(sendsName)) return LABELS[i];
        }
        return "None";
    }

    private void save(Map<String, String> map) {
        prefs().edit().putString(KEY, PadBridge.format(map)).apply();
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so the load in refresh already sees this map.
        pad.remap(map);  // takes effect immediately
    }

    private void refresh() {
        // A button with no entry sends itself and is drawn in TEXT; any entry, "none" included, is
        // drawn in GOLD, e.g. "L1  →  R1".
        Map<String, String> map = load(prefs());
        for (int i = 0; i < rows.length; i++) {
            String sends = map.get(PadBridge.BUTTONS[i]);
            boolean mapped = sends != null;
            rows[i].setText(LABELS[i] + "  →  " + (mapped ? label(sends) : LABELS[i]));
            rows[i].setTextColor(mapped ? GOLD : TEXT);
        }
    }

    private void pick(int i) {
        final String button = PadBridge.BUTTONS[i];
        final Map<String, String> current = load(prefs());
        // An unmapped button counts as sending itself, so the picker preselects its own entry.
        final String currentSends = current.containsKey(button) ? current.get(button) : button;

        // Choice list: every gamepad button, then "None".
        final String[] sends = new String[PadBridge.BUTTONS.length + 1];
        // One slot per button plus a final "none"; checked stays 0 if the current value matches no
        // slot.
        final String[] sendsLabels = new String[sends.length];
        int checked = 0;
        for (int s = 0; s < sends.length; s++) {
            sends[s] = s < PadBridge.BUTTONS.length ? PadBridge.BUTTONS[s] : "none";
            sendsLabels[s] = label(sends[s]);
            if (sends[s].equals(currentSends)) checked = s;
        }

        AlertDialog pickDialog = new AlertDialog.Builder(activity)
            .setTitle(LABELS[i] + " sends")
            .setSingleChoiceItems(sendsLabels, checked, (dlg, which) -> {
                Map<String, String> m = load(prefs());
                // Choosing the button's own name removes its entry instead of storing a
                // self-mapping, so summary counts only real changes.
                if (sends[which].equals(button)) m.remove(button);  // back to its own button
                else m.put(button, sends[which]);
                save(m);
                // Redraws the main dialog's rows; the picker closes on the first choice, with no
                // separate confirm.
                refresh();
                dlg.dismiss();
            })
            .setNegativeButton("Cancel", null)
            .create();
        padKeys(pickDialog);  // Cross confirms (via the focused item), Circle backs out
        pickDialog.show();
    }

    /** Circle (BUTTON_B or scan 305) closes; Cross (BUTTON_A or scan 304) presses the focused item. */
    private static void padKeys(AlertDialog dialog) {
        // A match by key code or by scan code counts as the same pad button.
        dialog.setOnKeyListener((d, keyCode, event) -> {
            boolean back = keyCode == KeyEvent.KEYCODE_BUTTON_B
                || event.getScanCode() == 305;
            boolean confirm = keyCode == KeyEvent.KEYCODE_BUTTON_A
                || event.getScanCode() == 304;
            if (back) {
                // Both down and up are consumed and the action runs only on up, so one press acts
                // once even while the key repeats.
                if (event.getAction() == KeyEvent.ACTION_UP) dialog.dismiss();
                return true;
            }
            if (confirm) {
                View focused = dialog.getCurrentFocus();
                if (event.getAction() == KeyEvent.ACTION_UP && focused != null) focused.performClick();
                return true;  // swallow both down and up
            }
            // Other keys, such as the D-pad, fall through to the dialog's own focus movement
            // between rows.
            return false;
        });
    }

    private TextView row(int i) {
        TextView row = new TextView(activity);
        row.setTextSize(16);
        row.setPadding(dp(12), dp(10), dp(12), dp(10));
        row.setMinHeight(dp(48));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setFocusable(true);
        row.setClickable(true);
        // Captures the row index; a touch or Cross (via performClick) opens the picker for that
        // button.
        row.setOnClickListener(v -> pick(i));
        // Focused and pressed share a gold tint at alpha 51 of 255; the empty state set comes last
        // because StateListDrawable uses the first state that matches.
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_focused},
            new ColorDrawable(Color.argb(51, 198, 173, 118)));
        bg.addState(new int[]{android.R.attr.state_pressed},
            new ColorDrawable(Color.argb(51, 198, 173, 118)));
        bg.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        row.setBackground(bg);
        return row;
    }

    void show() {
        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(16), dp(4), dp(16), dp(8));

        TextView hint = new TextView(activity);
        hint.setTextSize(13);
        hint.setAlpha(0.7f);
        hint.setPadding(dp(12), 0, dp(12), dp(8));
        hint.setText("What each button of your gamepad sends to the game. Changes apply at once. "
            + "The on-screen controller and the sticks are not changed.");
        col.addView(hint);

        // Each slot of rows is filled before refresh, which writes the text of every row.
        for (int i = 0; i < rows.length; i++) {
            rows[i] = row(i);
            col.addView(rows[i], new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        refresh();

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(col);

        // No listener is given for "Reset to default" here; one is set after show, because a
        // listener given to the builder would also close the dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("Remap buttons")
            .setView(scroll)
            .setNeutralButton("Reset to default", null)
            .setPositiveButton("Close", null)
            .create();
        padKeys(dialog);  // Cross taps the focused row; Circle/B closes
        dialog.show();

        // getButton returns the button only once the dialog is shown, which is why this comes
        // after show().
        Button reset = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        reset.setAllCaps(false);
        reset.setOnClickListener(v -> {
            // Saves an empty map, which clears every entry, and leaves the dialog open.
            save(new HashMap<>());
            refresh();
        });

        // Puts focus on the first row so pad keys reach the rows straight away.
        rows[0].requestFocus();  // a pad can drive it immediately
    }
}
