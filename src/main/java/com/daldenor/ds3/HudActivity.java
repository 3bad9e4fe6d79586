package com.daldenor.ds3;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

/**
 * Full-screen activity hosting the surface of the current {@link #owner}.
 *
 * On create it asks the owner for a surface; with no owner or no surface it
 * finishes right away. The surface is stopped and the owner told when the
 * activity is destroyed.
 */
public final class HudActivity extends Activity {

    /** The screen that the next created activity attaches to. */
    static volatile HudScreen owner;

    private HudScreen screen;
    private HudSurface surface;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Window w = getWindow();
        // Not focusable and not touch-modal: the window takes no key focus, and touches outside it
        // go to the windows behind.
        w.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        w.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        WindowManager.LayoutParams lp = w.getAttributes();
        // Lets the surface draw into the short-edge display cutout.
        lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        w.setAttributes(lp);
        immersive();
        // owner is read once here; setting it later does not move this activity to another screen.
        screen = owner;
        surface = screen != null ? screen.attach(this) : null;
        if (surface == null) {
            // No owner or no surface to show: finish instead of drawing black.
            screen = null;
            // Also removes the task, so no empty entry is left in recents.
            finishAndRemoveTask();
            return;
        }
        setContentView(surface);
        w.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        sixtyHz();
        surface.start();
    }

    private void immersive() {
        // The legacy flags cover every version. API 30 and up also hide the bars through the
        // insets controller, and a swipe shows them for a while.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController c =
                    getWindow().getInsetsController();
            if (c != null) {
                c.setSystemBarsBehavior(
                        WindowInsetsController.
                                BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                c.hide(WindowInsets.Type.systemBars());
            }
        }
    }

    /** Picks a 60 Hz mode with the current resolution, when one exists. */
    private void sixtyHz() {
        Display d;
        try {
            d = getWindowManager().getDefaultDisplay();
            if (d == null) return;
        } catch (RuntimeException ignored) {
            return;
        }
        Display.Mode cur = d.getMode();
        // The first mode with the same resolution and within 1 Hz of 60 wins, so 59.94 Hz matches
        // and 90 Hz does not. With no match the preferred mode is left alone.
        for (Display.Mode m : d.getSupportedModes())
            if (m.getPhysicalWidth() == cur.getPhysicalWidth()
                    && m.getPhysicalHeight() == cur.getPhysicalHeight()
                    && Math.abs(m.getRefreshRate() - 60f) < 1f) {
                WindowManager.LayoutParams lp =
                        getWindow().getAttributes();
                lp.preferredDisplayModeId = m.getModeId();
                getWindow().setAttributes(lp);
                return;
            }
    }

    // Whether this activity is currently the top resumed one; cleared in
    // onDestroy of the instance that set it.
    static volatile boolean topResumed;
    private boolean top;

    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        super.onTopResumedActivityChanged(isTopResumedActivity);
        // This flag is static and shared by every instance, so the last callback from any instance
        // sets it.
        topResumed = top = isTopResumedActivity;
        // Tell the attached screen once this activity is top-resumed again.
        HudScreen s = screen;
        if (s != null && isTopResumedActivity) s.hostGotTop();
    }

    @Override
    protected void onDestroy() {
        if (top) topResumed = false;
        HudScreen s = screen;
        // Fields are cleared before teardown, so a later top-resumed callback cannot reach the old
        // screen. The surface stops before the owner hears of the detach.
        screen = null;
        HudSurface surf = surface;
        surface = null;
        if (surf != null) surf.stop();
        if (s != null) s.detached(this);
        super.onDestroy();
    }

    /** Back is ignored. */
    @Override public void onBackPressed() {}
}
