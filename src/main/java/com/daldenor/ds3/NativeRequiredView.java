/*
 * Builds a full-screen, scrollable panel that tells the user native code is needed and offers
 * three recovery buttons. It starts hidden. show() fills in an optional reason line and reveals
 * the panel, and hide() removes it again. Each button forwards its click to the matching method of
 * the Actions object supplied by the caller. The static helpers create the styled text views and
 * buttons, with sizes converted from dp to pixels.
 */
package com.daldenor.ds3;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class NativeRequiredView extends ScrollView {
    /**
     * Callbacks supplied by the caller, with one method per button. The panel only invokes them
     * and does not hide itself afterwards.
     */
    interface Actions {
        void rebuild();
        void chooseGameFolder();
        void importFiles();
    }

    private static final int TEXT = 0xffe8dfc9, WARN = 0xffe5a04b;

    private final TextView reason;
    private final LinearLayout box;

    NativeRequiredView(Activity activity, Actions actions) {
        super(activity);
        setBackgroundColor(0xf0101116);
        // A clickable view consumes touches, so taps on empty areas of the panel do not reach
        // views behind it.
        setClickable(true);
        setFocusable(false);
        // Stretching the child to the viewport height lets CENTER_VERTICAL center the box when it
        // is short, while taller content still scrolls.
        setFillViewport(true);

        FrameLayout centerer = new FrameLayout(activity);
        box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(activity, 28);
        box.setPadding(pad, dp(activity, 36), pad, dp(activity, 36));

        box.addView(text(activity, NativeCpu.NEEDED_TITLE, 24, TEXT, true));
        TextView blurb = text(activity, NativeCpu.NEEDED_TEXT, 16, TEXT, false);
        blurb.setPadding(0, dp(activity, 12), 0, 0);
        box.addView(blurb);

        // Left empty until show() supplies a message.
        reason = text(activity, "", 14, WARN, false);
        reason.setPadding(0, dp(activity, 10), 0, dp(activity, 6));
        box.addView(reason);

        box.addView(button(activity, "Rebuild native code", actions::rebuild));
        box.addView(button(activity, "Choose game folder", actions::chooseGameFolder));
        box.addView(button(activity, "Import libbbaot.so…", actions::importFiles));

        TextView hint = text(activity,
                "Menu (swipe from the left edge, or the ○ button) has these too, under Native CPU and Game folder.",
                12, 0xff8e9097, false);
        hint.setPadding(0, dp(activity, 14), 0, 0);
        box.addView(hint);

        centerer.addView(box, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL));
        addView(centerer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setVisibility(GONE);
    }

    void show(String why) {
        reason.setText(why == null ? "" : why);
        // A null or empty reason hides the line entirely, so its padding leaves no blank gap above
        // the buttons.
        reason.setVisibility(why != null && !why.isEmpty() ? VISIBLE : GONE);
        setVisibility(VISIBLE);
        // Resets any earlier scroll so the title and reason are visible each time the panel
        // appears.
        scrollTo(0, 0);
    }

    void hide() { setVisibility(GONE); }
    boolean shown() { return getVisibility() == VISIBLE; }

    private static int dp(Activity activity, float dp) {
        // For example, 28 dp at density 2.5 becomes Math.round(70.0) = 70 px.
        return Math.round(dp * activity.getResources().getDisplayMetrics().density);
    }

    private static TextView text(Activity activity, String value, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private static Button button(Activity activity, String value, Runnable action) {
        Button button = new Button(activity);
        button.setText(value);
        button.setAllCaps(false);
        button.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(activity, 8);
        button.setLayoutParams(params);
        return button;
    }
}
