/*
 * Drives MainActivity under Robolectric on a landscape 820x400 configuration, sending touch, key
 * and joystick events the way a user would. The tests then poll the files the game writes under
 * base, run/pad.state and logs/android-game.log, until an expected line appears or TIMEOUT_MS runs
 * out. The HostFileObserver shadow is registered for every test, so the activity's file watching
 * reacts to writes as it would on a device. Each test starts with Launch.host in @Before and stops
 * any game in @After.
 */
package com.daldenor.ds3;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.FileObserver;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFileObserver;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Touch controls, gamepad and rumble, used from MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h400dp-land", shadows = ControlsTest.HostFileObserver.class)
public class ControlsTest {

    /**
     * The host's part: Robolectric's FileObserver sees only create, modify and delete; a phone
     * also reports CLOSE_WRITE and MOVED_TO, which arrive here as modify and create.
     */
    @Implements(FileObserver.class)
    public static class HostFileObserver extends ShadowFileObserver {
        /**
         * Each flag is widened separately and the original bits are kept: a mask of
         * CLOSE_WRITE|MOVED_TO also gains MODIFY|CREATE, which is how the atomic rename in
         * spoolWriteVibrates gets noticed.
         */
        @Override
        @Implementation
        protected void __constructor__(String path, int mask) {
            super.__constructor__(path, mask
                    | ((mask & FileObserver.CLOSE_WRITE) != 0 ? FileObserver.MODIFY : 0)
                    | ((mask & FileObserver.MOVED_TO) != 0 ? FileObserver.CREATE : 0));
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity a;
    /** How long these tests wait for what they expect. */
    private static final long TIMEOUT_MS = 15_000;

    @Before
    public void host() {
        Launch.host();
    }

    @After
    public void end() {
        if (controller != null) a.stopGame(null);
    }

    /**
     * With game true, the runtime is launched through Fixture and the method waits for both
     * gameRunning and the "bb-run: running" log line; with false, only the activity is started and
     * nothing is awaited.
     */
    private void start(boolean game) throws Exception {
        controller = game ? Fixture.startGame(app) : Launch.startMainActivity();
        a = controller.get();
        if (game) Launch.until(() -> a.gameRunning() && log().contains("bb-run: running"), TIMEOUT_MS);
    }

    private String pad() { return Fixture.read(new File(a.base(), "run/pad.state")); }
    private String log() { return Fixture.read(new File(a.base(), "logs/android-game.log")); }

    private void key(int action, int code) {
        a.dispatchKeyEvent(new KeyEvent(action, code));
    }

    private void tap(int action, float x, float y) {
        // The down time and the event time are the same instant, so a MOVE or UP made here carries
        // no elapsed time from its DOWN.
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        a.dispatchTouchEvent(e);
    }

    /**
     * A full press and release at one point, used for the layout editor's buttons.
     */
    private void tap(float x, float y) {
        tap(MotionEvent.ACTION_DOWN, x, y);
        tap(MotionEvent.ACTION_UP, x, y);
    }

    /** The default layout's centre of {@code element} on the 820x400 screen. */
    private static float[] at(int element) {
        // The size argument is min(58.63, 65) = 58.63, so the width bounds it here; this must
        // match what the activity computes, or the centres miss the drawn controls.
        Ds3TouchLayout l = Ds3TouchLayout.defaults(820, 400, Math.min(820 * 0.0715f, 400 * 0.1625f));
        return new float[] {l.pixelX(element, 820), l.pixelY(element, 400)};
    }

    /** A touch on Cross reaches the pad state and the game's log. */
    @Test
    public void touchReachesTheGame() throws Exception {
        start(true);
        float[] cross = at(Ds3TouchLayout.CROSS);
        tap(MotionEvent.ACTION_DOWN, cross[0], cross[1]);
        Launch.until(() -> log().contains("pad: buttons=cross "), TIMEOUT_MS);
        tap(MotionEvent.ACTION_UP, cross[0], cross[1]);
        Launch.until(() -> log().contains("pad: buttons=none "), TIMEOUT_MS);
    }

    /** Hidden controls take no touch; Edit layout shows them and saves, cancels and resets. */
    @Test
    public void editLayoutFromHiddenControls() throws Exception {
        // Turns the touch controls off before the activity starts, so the first tap on Cross
        // should reach nothing.
        app.getSharedPreferences("bloodborne", Context.MODE_PRIVATE).edit()
                .putBoolean("controller", false).commit();
        start(true);
        float[] cross = at(Ds3TouchLayout.CROSS);
        tap(MotionEvent.ACTION_DOWN, cross[0], cross[1]);
        // An absence cannot be awaited, so the test waits a fixed 500 ms and then checks that the
        // buttons line is still empty.
        Launch.run(500);
        assertTrue(pad(), pad().contains("buttons=\n"));
        tap(MotionEvent.ACTION_UP, cross[0], cross[1]);

        Launch.menu(a, "Controls", "Edit layout"); // drag Cross to the middle, SAVE
        tap(MotionEvent.ACTION_DOWN, cross[0], cross[1]);
        // The MOVE drags Cross from its default centre to (400, 300) while the editor is open.
        tap(MotionEvent.ACTION_MOVE, 400, 300);
        tap(MotionEvent.ACTION_UP, 400, 300);
        // At (229.6, 188), this is where the editor's SAVE button sits in this layout.
        tap(820 * 0.280f, 400 * 0.470f);
        tap(MotionEvent.ACTION_DOWN, 400, 300);
        Launch.until(() -> pad().contains("buttons=cross\n"), TIMEOUT_MS);
        tap(MotionEvent.ACTION_UP, 400, 300);

        Launch.menu(a, "Controls", "Edit layout"); // drag it away, CANCEL: it stays
        tap(MotionEvent.ACTION_DOWN, 400, 300);
        tap(MotionEvent.ACTION_MOVE, 300, 250);
        tap(MotionEvent.ACTION_UP, 300, 250);
        // At (301.76, 188), this is CANCEL, so the drag to (300, 250) is dropped and Cross stays
        // at (400, 300).
        tap(820 * 0.368f, 400 * 0.470f);
        tap(MotionEvent.ACTION_DOWN, 400, 300);
        Launch.until(() -> pad().contains("buttons=cross\n"), TIMEOUT_MS);
        tap(MotionEvent.ACTION_UP, 400, 300);
        Launch.until(() -> pad().contains("buttons=\n"), TIMEOUT_MS);

        Launch.menu(a, "Controls", "Edit layout"); // RESET, SAVE: back where it was
        // At (373.92, 188), this is RESET, followed by SAVE at (229.6, 188), which puts Cross back
        // at its default centre.
        tap(820 * 0.456f, 400 * 0.470f);
        tap(820 * 0.280f, 400 * 0.470f);
        tap(MotionEvent.ACTION_DOWN, cross[0], cross[1]);
        Launch.until(() -> pad().contains("buttons=cross\n"), TIMEOUT_MS);
        tap(MotionEvent.ACTION_UP, cross[0], cross[1]);
        Launch.until(() -> pad().contains("buttons=\n"), TIMEOUT_MS);
        // Defaults for a view not yet laid out still have positions.
        assertTrue(Float.isFinite(Ds3TouchLayout.defaults(0, 0, 100).x[0]));

        // Toggles the Show row off, so after Apply the held touch at the default centre must again
        // leave the buttons empty.
        Dialog menu = Launch.menu(a, "Controls", "Show"); // Show off, Apply: hidden again
        Launch.find(menu, "Apply").performClick();
        tap(MotionEvent.ACTION_DOWN, cross[0], cross[1]);
        Launch.run(500);
        assertTrue(pad(), pad().contains("buttons=\n"));
    }

    /** A key remapped with Remap buttons arrives at the game as its new button. */
    @Test
    public void remappedKeyArrivesAsItsNewButton() throws Exception {
        start(true);
        Launch.menu(a, "Controls", "Remap buttons");
        AlertDialog remap = ShadowAlertDialog.getLatestAlertDialog();
        // The row label uses two spaces around the arrow; clicking it opens a list, and item 1 is
        // Circle, so KEYCODE_BUTTON_A then reaches the game as circle.
        Launch.find(remap, "Cross  →  Cross").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // Circle
        remap.dismiss();
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        Launch.until(() -> log().contains("pad: buttons=circle "), TIMEOUT_MS);
    }

    /** The face check swaps live; sticks arrive; Select+Start opens the menu and holds nothing. */
    @Test
    public void faceCheckSticksAndSelectStart() throws Exception {
        start(false);
        Launch.menu(a, "Controls", "Face buttons");
        AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        // The key goes to the check dialog's own view, and a single B press closes it; after that,
        // B reaches the game as cross.
        check.getWindow().getDecorView().dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        assertFalse(check.isShowing());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B);
        Launch.until(() -> pad().contains("buttons=cross\n"), TIMEOUT_MS);
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B);

        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.setAxisValue(MotionEvent.AXIS_X, 1f);
        c.setAxisValue(MotionEvent.AXIS_RTRIGGER, 1f);
        long t = SystemClock.uptimeMillis();
        // One joystick pointer with AXIS_X and AXIS_RTRIGGER at full value 1 is expected to show
        // as lx=255 and r2=255, with no buttons held since B was released.
        a.dispatchGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {p}, new MotionEvent.PointerCoords[] {c},
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
        Launch.until(() -> pad().contains("buttons=\nlx=255\n") && pad().contains("r2=255"),
                TIMEOUT_MS);

        // Select alone is sent to the game as touchpad; once Start joins it, the menu opens and
        // the held touchpad is cleared.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT);
        Launch.until(() -> pad().contains("buttons=touchpad\n"), TIMEOUT_MS);
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Launch.until(() -> pad().contains("buttons=\n"), TIMEOUT_MS);
    }

    /** A swipe to the right from the left edge opens the CTRL menu; one from elsewhere not. */
    @Test
    public void leftEdgeSwipeOpensMenu() throws Exception {
        start(false);
        // The mid-screen swipe from 300 to 500 comes first and must leave no dialog behind, so the
        // final check can only be met by the edge swipe from 2 to 202.
        for (float x : new float[] {300, 2}) {
            assertNull(Launch.findInDialogs("Apply"));
            tap(MotionEvent.ACTION_DOWN, x, 200);
            tap(MotionEvent.ACTION_MOVE, x + 200, 200);
            tap(MotionEvent.ACTION_UP, x + 200, 200);
            Launch.run(300);
        }
        assertNotNull(Launch.findInDialogs("Apply"));
    }

    /** A spool write vibrates; the open menu silences it; the Vibration switch turns it off. */
    @Test
    public void spoolWriteVibrates() throws Exception {
        start(true);
        File dir = new File(a.base(), "run");
        File tmp = new File(dir, ".rumble.tmp");
        // Writing to a temporary file and moving it into place with ATOMIC_MOVE means the spool
        // appears whole, in one event.
        Files.write(tmp.toPath(), "200 120\n".getBytes());
        Files.move(tmp.toPath(), new File(dir, "rumble.spool").toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        Launch.until(vibrator::isVibrating, TIMEOUT_MS);

        // Opening the menu is expected to stop the vibration; Cancel brings it back.
        Dialog menu = Launch.menu(a, "Controls");
        assertFalse(vibrator.isVibrating());
        Launch.find(menu, "Cancel").performClick();
        Launch.until(vibrator::isVibrating, TIMEOUT_MS);

        // Toggles the Vibration row and applies it; after 300 ms the vibrator must stay still.
        menu = Launch.menu(a, "Controls", "Vibration");
        Launch.find(menu, "Apply").performClick();
        Launch.run(300);
        assertFalse(vibrator.isVibrating());
    }
}
