package com.daldenor.ds3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine, the host's part and no more: the APK's native library folder
 * is stubs/lib, MainActivity starts from its launcher intent, the main looper runs a few seconds,
 * and the screen is written to target/screen.png. Run: mvn test -Dtest=Launch
 * Its static helpers are the tests' hands: start MainActivity, wait for a condition, find a view
 * by its text (also in the open dialogs), click it, open the CTRL menu and a row on a tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h400dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /** Sets the native library folder to stubs/lib, as the phone's installer would. */
    static void host() {
        ShadowLog.stream = System.out;
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File("stubs/lib").getAbsolutePath();
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.daldenor.ds3", MainActivity.class.getName());
    }

    /** Lets the main looper run for about {@code ms} milliseconds of real time; the app's clock
     *  moves with it, so delayed tasks (on the main and the app's own threads) come due. */
    static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Starts MainActivity from its launcher intent, as the user does. */
    static ActivityController<MainActivity> startMainActivity() {
        return Robolectric.buildActivity(MainActivity.class, launcher()).setup();
    }

    /** How long {@link #until} waits when no time is given. */
    static final long WAIT_MS = 30_000;

    /** Lets the main looper run until {@code done} holds, {@code ms} at the most; fails naming
     *  {@code what} (may be null) and the latest toast when it does not. */
    static void until(BooleanSupplier done, long ms, String what) throws InterruptedException {
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 100) run(100);
        assertTrue((what == null ? "" : what + ": ") + "timed out; latest toast: "
                + ShadowToast.getTextOfLatestToast(), done.getAsBoolean());
    }

    static void until(BooleanSupplier done, long ms) throws InterruptedException {
        until(done, ms, null);
    }

    static void until(BooleanSupplier done, String what) throws InterruptedException {
        until(done, WAIT_MS, what);
    }

    static void until(BooleanSupplier done) throws InterruptedException {
        until(done, WAIT_MS, null);
    }

    /** The first view in the tree of {@code root} (itself included) that matches, or null. */
    static View find(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** The text view in the tree of {@code root} whose text is exactly {@code text}, or null. */
    static TextView find(View root, String text) {
        return (TextView) find(root,
                v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    static TextView find(Dialog dialog, String text) {
        return find(dialog.getWindow().getDecorView(), text);
    }

    /** The text view in the tree of {@code root} whose text contains {@code text}, or null. */
    static TextView findContaining(View root, String text) {
        return (TextView) find(root,
                v -> v instanceof TextView && ((TextView) v).getText().toString().contains(text));
    }

    /** What {@code finder} finds in the newest showing dialog where it finds a view, or null. */
    static View findInDialogs(Function<View, View> finder) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            View found = d.isShowing() ? finder.apply(d.getWindow().getDecorView()) : null;
            if (found != null) return found;
        }
        return null;
    }

    /** The text view with exactly {@code text} in the newest showing dialog that has one, or null. */
    static View findInDialogs(String text) {
        return findInDialogs(root -> find(root, text));
    }

    /** A text view that contains {@code text} in a showing dialog, or null. */
    static View findInDialogsContaining(String text) {
        return findInDialogs(root -> findContaining(root, text));
    }

    /** Waits for the newest alert dialog to show with the title {@code title}; returns it. */
    static AlertDialog alertDialog(String title) throws InterruptedException {
        until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
        }, title);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks {@code view}, or the row or button it is the label of (its nearest clickable
     *  parent), which must be enabled as for a finger; then lets the looper run 300 ms. */
    static void click(View view) throws InterruptedException {
        View v = view;
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        assertTrue(v + " clickable", v.isClickable() && v.isEnabled());
        v.performClick();
        run(300);
    }

    /** Clicks the view labelled exactly {@code text} in {@code dialog}, as {@link #click(View)}. */
    static void click(Dialog dialog, String text) throws InterruptedException {
        View v = find(dialog, text);
        assertNotNull(text, v);
        click(v);
    }

    /** Opens the CTRL menu with Back, as a user does; returns it, showing. */
    static Dialog openMenu(Activity activity) throws InterruptedException {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        run(300);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        return menu;
    }

    /** Opens the CTRL menu and clicks the views labelled {@code labels} in turn (a tab, a row, a
     *  button); returns the menu. */
    static Dialog menu(Activity activity, String... labels) throws InterruptedException {
        Dialog menu = openMenu(activity);
        for (String label : labels) click(menu, label);
        return menu;
    }

    /** Shows the menu's tab {@code tab} and returns its row labelled {@code label}. */
    static CtrlRows.Row row(Dialog menu, String tab, String label) throws InterruptedException {
        click(menu, tab);
        return (CtrlRows.Row) find(menu, label).getParent();
    }

    /** MainActivity's game screen: the group of the surface, overlay, controls and Menu button. */
    static ViewGroup gameScreen(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        host();
        Activity a = startMainActivity().get();
        run(Long.getLong("seconds", 4) * 1000);
        screenshot(a, new File("target/screen.png"));
        System.out.println("screen: target/screen.png");
    }
}
