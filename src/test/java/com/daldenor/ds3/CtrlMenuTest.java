package com.daldenor.ds3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The CTRL menu as a user drives it from MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h400dp-land")
public class CtrlMenuTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity a;

    @Before
    public void host() {
        Launch.host();
    }

    @After
    public void end() {
        if (a != null) a.stopGame(null);
    }

    private MainActivity start(boolean game) throws Exception {
        a = (game ? Fixture.startGame(app) : Launch.startMainActivity()).get();
        if (game) Launch.until(() -> a.gameRunning() && log().contains("bb-run: running"));
        else Launch.run(1500);
        return a;
    }

    private String log() {
        return read("logs/android-game.log");
    }

    /** A file under base, or "" while it is missing. */
    private String read(String name) {
        return Fixture.read(new File(a.base(), name));
    }

    /** A view of the game screen: 1 the touch controls, -1 the Menu button. */
    private View screen(int i) {
        ViewGroup root = Launch.gameScreen(a);
        return root.getChildAt(i < 0 ? root.getChildCount() + i : i);
    }

    private void key(int code, int action) {
        a.dispatchKeyEvent(new KeyEvent(action, code));
    }

    private static void step(Dialog d, String tab, String label) throws InterruptedException {
        ((CtrlRows.Choice) Launch.row(d, tab, label)).step(1);
    }

    /** The test: a change on a tab applied from the Menu button lands in the files. */
    @Test
    public void applyWritesIniAndLiveState() throws Exception {
        start(false);
        View button = screen(-1);
        float x = button.getWidth() / 2f, y = button.getHeight() * 0.085f;
        y = Math.max(y, Math.min(button.getWidth() * 0.0715f, button.getHeight() * 0.1625f) * 0.54f);
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Launch.run(200);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Preset Medium with Resolution on Auto renders at full resolution: no upscaler is offered.
        step(d, "Performance", "Preset");
        step(d, "Performance", "Preset");
        Launch.click(d, "Image");
        assertNull(Launch.find(d, "Upscaler"));
        step(d, "Image", "Motion blur");
        step(d, "Advanced", "Lossless Scaling");
        Launch.click(d, "Apply");
        assertFalse(d.isShowing());
        String ini = read("bbport.ini");
        assertTrue(ini, ini.contains("ctrl_motion_blur=1\n") && ini.contains("lsfg_multiplier=2\n"));
        assertTrue(read("ctrl-live.state").contains("DS3_MOTION_BLUR=1\n"));
        assertTrue(read("lsfg.state").startsWith("multiplier=2\n"));
    }

    /** A live change leaves the running game alone; a boot-only change restarts it. */
    @Test
    public void applyRestartsOnlyForBootOnlyChanges() throws Exception {
        start(true);
        Dialog d = Launch.openMenu(a);
        step(d, "Image", "Motion blur");
        assertEquals("Apply", Launch.find(d, "Apply").getText().toString());
        Launch.click(d, "Apply");
        Launch.run(1000);
        assertEquals("Changed in the game.", ShadowToast.getTextOfLatestToast());
        File prev = new File(a.base(), "logs/android-game.prev.log");
        assertFalse(prev.exists());
        assertTrue(a.gameRunning());

        // Select with Start opens it too, and the game is not left holding Select.
        key(KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.ACTION_DOWN);
        key(KeyEvent.KEYCODE_BUTTON_START, KeyEvent.ACTION_DOWN);
        Launch.run(200);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(d, again);
        Launch.until(() -> read("run/pad.state").contains("buttons=\n"));
        step(again, "Performance", "Frame rate");
        TextView apply = Launch.find(again, "Apply and restart");
        Launch.click(apply);
        Launch.until(() -> prev.exists() && a.gameRunning() && log().contains("cap 40;"));
    }

    /** Pause holds the game and turns the button into Resume; Quit ends game and app. */
    @Test
    public void pauseResumeAndQuit() throws Exception {
        start(true);
        Launch.click(Launch.openMenu(a), "Pause");
        assertTrue(a.paused());
        assertTrue(Launch.find(a.getWindow().getDecorView(), "Paused").isShown());
        Launch.click(Launch.openMenu(a), "Resume");
        assertFalse(a.paused());
        Launch.click(Launch.openMenu(a), "Quit");
        Launch.until(() -> !a.gameRunning() && a.isFinishing());
    }

    /** Controls and second-screen choices act now and are what the next start reads. */
    @Test
    public void choicesKeptForNextStart() throws Exception {
        int id = ShadowDisplayManager.addDisplay("w960dp-h540dp", 2); // an external display
        DisplayManager dm = app.getSystemService(DisplayManager.class);
        shadowOf(dm.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
        start(false);
        Dialog d = Launch.openMenu(a);
        step(d, "Controls", "Show");
        step(d, "Controls", "Menu button");
        step(d, "Controls", "Vibration");
        step(d, "Controls", "Size");
        step(d, "Second screen", "Hide HUD on main screen");
        Launch.click(d, "Apply");
        assertEquals(View.INVISIBLE, screen(1).getVisibility());
        assertTrue(read("ctrl-live.state").contains("DS3_HUD_HIDE=0\n"));
        MainActivity next = Launch.startMainActivity().get();
        assertFalse(next.controllerOn());
        assertTrue(next.ctrlHidden());
        assertFalse(next.vibrationOn());
        assertFalse(next.hudHideOn());
        assertEquals(1.01f, next.controlSize(), 0.001f);
    }

    /** Debug options are saved; the Lossless.dll pick is copied and the row says Found. */
    @Test
    public void debugOptionsAndLosslessDll() throws Exception {
        start(false);
        Launch.click(Launch.row(Launch.openMenu(a), "Advanced", "Debug options"));
        AlertDialog debug = (AlertDialog) ShadowDialog.getLatestDialog();
        Launch.find(debug, "Announce copies before writing").performClick();
        Launch.click(debug.getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("0", a.ini().read().get("debug_fault_prepare"));

        Dialog d = Launch.openMenu(a);
        CtrlRows.Action dll = (CtrlRows.Action) Launch.row(d, "Advanced", "Lossless.dll");
        Launch.click(dll);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // A read that breaks off leaves no Lossless.dll behind.
        Uri broken = Uri.parse("content://downloads/Lossless.dll");
        shadowOf(a.getContentResolver()).registerInputStream(broken, new InputStream() {
            int n;
            @Override public int read() throws IOException {
                if (n++ < 3) return 'M';
                throw new IOException("the drive went away");
            }
        });
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(broken));
        Launch.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("went away"));
        assertEquals("Choose  ›", dll.value.getText().toString());
        assertFalse(new File(a.base(), "Lossless.dll").exists());

        Launch.click(dll);
        pick = shadowOf(a).getNextStartedActivityForResult();
        File picked = new File(app.getCacheDir(), "Lossless.dll");
        Files.write(picked.toPath(), new byte[] {'M', 'Z', 1, 2});
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        Launch.until(() -> "Found  ›".contentEquals(dll.value.getText()));
        assertEquals(4, new File(a.base(), "Lossless.dll").length());
        assertTrue(d.isShowing());
    }

    /** Rows that belong to other jobs open them; Edit layout also with the controller off. */
    @Test
    public void rowsOpenTheirJobs() throws Exception {
        app.getSharedPreferences("bloodborne", 0).edit().putBoolean("controller", false).commit();
        start(false);
        String[][] rows = {{"Controls", "Remap buttons", "Remap buttons"},
                {"Controls", "Face buttons", "Controller check"},
                {"Game", "Game folder", "Game folder"},
                {"Game", "Native CPU", "Native CPU (required)"},
                {"Game", "Save backups", "Save backups"},
                {"Advanced", "GPU driver", "GPU driver"},
                {"Advanced", "Save logs to Download", "Logs saved"}};
        for (String[] r : rows) {
            Dialog d = Launch.openMenu(a);
            Launch.click(Launch.row(d, r[0], r[1]));
            assertFalse(d.isShowing());
            Launch.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog opened = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(r[2], shadowOf(opened).getTitle().toString());
            opened.dismiss();
        }
        Launch.click(Launch.row(Launch.openMenu(a), "Controls", "Edit layout"));
        Ds3TouchControls touch = (Ds3TouchControls) screen(1);
        assertTrue(touch.isShown() && touch.isEditing());
    }
}
