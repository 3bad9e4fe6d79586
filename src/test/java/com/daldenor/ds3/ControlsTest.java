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
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4 touch controls, J5 gamepad, J6 rumble, used from MainActivity as a user would. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h400dp-land", shadows = ControlsTest.HostFileObserver.class)
public class ControlsTest {

    /**
     * The host's part: Robolectric's FileObserver sees only create, modify and delete; a phone
     * also reports CLOSE_WRITE and MOVED_TO, which arrive here as modify and create.
     */
    @Implements(FileObserver.class)
    public static class HostFileObserver extends ShadowFileObserver {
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

    @Before
    public void host() {
        Launch.host();
    }

    @After
    public void end() {
        if (controller != null) a.stopGame(null);
    }

    private void start(boolean game) throws Exception {
        if (game) {
            File dir = Fixture.game(Fixture.TITLE);
            Fixture.nativeCode(app, dir);
            Fixture.choose(app, dir);
        }
        controller = Robolectric.buildActivity(MainActivity.class, Launch.launcher()).setup();
        a = controller.get();
        if (game) await(() -> log().contains("bb-run: running"));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) Launch.run(100);
        assertTrue(done.getAsBoolean());
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()));
        } catch (Exception e) {
            return "";
        }
    }

    private String pad() { return read(new File(a.base(), "run/pad.state")); }
    private String log() { return read(new File(a.base(), "logs/android-game.log")); }

    private void key(int action, int code) {
        a.dispatchKeyEvent(new KeyEvent(action, code));
    }

    private void tap(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        a.dispatchTouchEvent(e);
    }

    private void tap(float x, float y) {
        tap(MotionEvent.ACTION_DOWN, x, y);
        tap(MotionEvent.ACTION_UP, x, y);
    }

    /** The default layout's centre of {@code element} on the 820x400 screen. */
    private static float[] at(int element) {
        Ds3TouchLayout l = Ds3TouchLayout.defaults(820, 400, Math.min(820 * 0.0715f, 400 * 0.1625f));
        return new float[] {l.pixelX(element, 820), l.pixelY(element, 400)};
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** Clicks a Controls-tab row of the menu (opened with Back), or the menu's button {@code label}. */
    private Dialog menu(String... labels) throws InterruptedException {
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        Launch.run(200);
        Dialog menu = ShadowDialog.getLatestDialog();
        find(menu.getWindow().getDecorView(), "Controls").performClick();
        for (String label : labels) {
            View v = find(menu.getWindow().getDecorView(), label);
            while (v.getParent() instanceof CtrlRows.Row) v = (View) v.getParent();
            v.performClick();
            Launch.run(200);
        }
        return menu;
    }

    /** J4: a touch on Cross reaches the pad state and the game's log. */
    @Test
    public void touchReachesTheGame() throws Exception {
        start(true);
        float[] cross = at(Ds3TouchLayout.CROSS);
        tap(MotionEvent.ACTION_DOWN, cross[0], cross[1]);
        await(() -> log().contains("pad: buttons=cross "));
        tap(MotionEvent.ACTION_UP, cross[0], cross[1]);
        await(() -> log().contains("pad: buttons=none "));
    }

    /** J4: hidden controls take no touch; Edit layout shows them and saves, cancels and resets. */
    @Test
    public void editLayoutFromHiddenControls() throws Exception {
        app.getSharedPreferences("bloodborne", Context.MODE_PRIVATE).edit()
                .putBoolean("controller", false).commit();
        start(true);
        float[] cross = at(Ds3TouchLayout.CROSS);
        tap(MotionEvent.ACTION_DOWN, cross[0], cross[1]);
        Launch.run(500);
        assertTrue(pad(), pad().contains("buttons=\n"));
        tap(MotionEvent.ACTION_UP, cross[0], cross[1]);

        menu("Edit layout");                       // drag Cross to the middle, SAVE
        tap(MotionEvent.ACTION_DOWN, cross[0], cross[1]);
        tap(MotionEvent.ACTION_MOVE, 400, 300);
        tap(MotionEvent.ACTION_UP, 400, 300);
        tap(820 * 0.280f, 400 * 0.470f);
        tap(MotionEvent.ACTION_DOWN, 400, 300);
        await(() -> pad().contains("buttons=cross\n"));
        tap(MotionEvent.ACTION_UP, 400, 300);

        menu("Edit layout");                       // drag it away, CANCEL: it stays
        tap(MotionEvent.ACTION_DOWN, 400, 300);
        tap(MotionEvent.ACTION_MOVE, 300, 250);
        tap(MotionEvent.ACTION_UP, 300, 250);
        tap(820 * 0.368f, 400 * 0.470f);
        tap(MotionEvent.ACTION_DOWN, 400, 300);
        await(() -> pad().contains("buttons=cross\n"));
        tap(MotionEvent.ACTION_UP, 400, 300);
        await(() -> pad().contains("buttons=\n"));

        menu("Edit layout");                       // RESET, SAVE: back where it was
        tap(820 * 0.456f, 400 * 0.470f);
        tap(820 * 0.280f, 400 * 0.470f);
        tap(MotionEvent.ACTION_DOWN, cross[0], cross[1]);
        await(() -> pad().contains("buttons=cross\n"));
        tap(MotionEvent.ACTION_UP, cross[0], cross[1]);
        await(() -> pad().contains("buttons=\n"));

        Dialog menu = menu("Show");                // Show off, Apply: hidden again
        find(menu.getWindow().getDecorView(), "Apply").performClick();
        tap(MotionEvent.ACTION_DOWN, cross[0], cross[1]);
        Launch.run(500);
        assertTrue(pad(), pad().contains("buttons=\n"));
    }

    /** J5: a key remapped with Remap buttons arrives at the game as its new button. */
    @Test
    public void remappedKeyArrivesAsItsNewButton() throws Exception {
        start(true);
        menu("Remap buttons");
        AlertDialog remap = ShadowAlertDialog.getLatestAlertDialog();
        find(remap.getWindow().getDecorView(), "Cross  →  Cross").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // Circle
        remap.dismiss();
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        await(() -> log().contains("pad: buttons=circle "));
    }

    /** J5: the face check swaps live; sticks arrive; Select+Start opens the menu and holds nothing. */
    @Test
    public void faceCheckSticksAndSelectStart() throws Exception {
        start(false);
        menu("Face buttons");
        AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        check.getWindow().getDecorView().dispatchKeyEvent(
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B));
        assertFalse(check.isShowing());
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B);
        await(() -> pad().contains("buttons=cross\n"));
        key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_B);

        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.setAxisValue(MotionEvent.AXIS_X, 1f);
        c.setAxisValue(MotionEvent.AXIS_RTRIGGER, 1f);
        long t = SystemClock.uptimeMillis();
        a.dispatchGenericMotionEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1,
                new MotionEvent.PointerProperties[] {p}, new MotionEvent.PointerCoords[] {c},
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
        await(() -> pad().contains("buttons=\nlx=255\n") && pad().contains("r2=255"));

        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT);
        await(() -> pad().contains("buttons=touchpad\n"));
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        await(() -> pad().contains("buttons=\n"));
    }

    /** J6: a spool write vibrates; the open menu silences it; the Vibration switch turns it off. */
    @Test
    public void spoolWriteVibrates() throws Exception {
        start(true);
        File dir = new File(a.base(), "run");
        File tmp = new File(dir, ".rumble.tmp");
        Files.write(tmp.toPath(), "200 120\n".getBytes());
        Files.move(tmp.toPath(), new File(dir, "rumble.spool").toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        await(vibrator::isVibrating);

        Dialog menu = menu();
        assertFalse(vibrator.isVibrating());
        find(menu.getWindow().getDecorView(), "Cancel").performClick();
        await(vibrator::isVibrating);

        menu = menu("Vibration");
        find(menu.getWindow().getDecorView(), "Apply").performClick();
        Launch.run(300);
        assertFalse(vibrator.isVibrating());
    }
}
