/*
 * Tests MainActivity's start on a landscape 820x400 dp screen, with the native library folder set
 * to stubs/lib before each test by Launch.host. Each test starts the activity from its launcher
 * intent and lets the main looper run until its checks can hold. The tests cover three things: the
 * children of the game screen, the notification permission request, and bbport.ini's defaults. The
 * defaults check tracks the ini file together with a settings_defaults marker file across two
 * starts.
 */
package com.daldenor.ds3;

import android.Manifest;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h400dp-land")
public class MainActivityTest {

    @Before
    public void host() {
        Launch.host();
    }

    /** The launcher intent shows the game screen; with no game folder the overlay says so. */
    @Test
    public void startShowsGameScreen() throws Exception {
        MainActivity a = Launch.startMainActivity().get();
        // The 1.5 s of looper time lets the start's delayed tasks come due before the screen is
        // inspected.
        Launch.run(1500);
        ViewGroup screen = Launch.gameScreen(a);
        assertTrue(screen.getChildAt(0) instanceof SurfaceView);
        View overlay = null, touch = null, menu = null;
        // The loop keeps the last child of each type. A missing overlay or touch view makes its
        // getVisibility call throw.
        for (int i = 0; i < screen.getChildCount(); i++) {
            View v = screen.getChildAt(i);
            if (v instanceof NativeRequiredView) overlay = v;
            if (v instanceof Ds3TouchControls) touch = v;
            if (v instanceof CtrlButtonView) menu = v;
        }
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, touch.getVisibility());
        assertTrue(menu != null);
        assertTrue(new File(a.base(), "bionic/bin/bb-run").exists());
    }

    /** On Android 13+ the start asks for the notification permission until it is granted. */
    @Test
    public void startAsksForNotifications() {
        ShadowActivity.PermissionsRequest asked =
                shadowOf(Launch.startMainActivity().get()).getLastRequestedPermission();
        assertEquals(26, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                asked.requestedPermissions);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once the permission is granted, a fresh start requests nothing, so the last request is
        // null.
        assertNull(shadowOf(Launch.startMainActivity().get()).getLastRequestedPermission());
    }

    /** The first start makes bbport.ini the shipped defaults, which the CTRL menu shows as it
     *  shows no file; a later pass over an older bbport.ini keeps the GPU driver and pad keys. */
    @Test
    public void startAppliesShippedDefaults() throws Exception {
        MainActivity a = Launch.startMainActivity().get();
        File ini = new File(a.base(), "bbport.ini"), marker = new File(a.base(), "settings_defaults");
        // Waits up to Launch.WAIT_MS (30 s) for the marker to hold exactly "1\n".
        Launch.until(() -> Fixture.read(marker).equals("1\n"), "defaults applied");
        byte[] shipped = a.getAssets().open("bbport.default.ini").readAllBytes();
        assertArrayEquals(shipped, Files.readAllBytes(ini.toPath()));
        // Settings built from an empty map serialise the same as the file just written, so the
        // menu shows the shipped defaults.
        assertEquals(CtrlSettings.from(Map.of()).ini(), CtrlSettings.from(a.ini().read()).ini());

        // Deleting the marker makes the next start apply the defaults again, this time over the
        // older three-key file.
        marker.delete();
        Files.writeString(ini.toPath(), "gpu_driver=system\npad.cross=5\nfps_limit=60\n");
        Launch.startMainActivity();
        Launch.until(marker::isFile, "defaults applied again");
        Map<String, String> kept = a.ini().read();
        assertEquals("system", kept.get("gpu_driver"));
        assertEquals("5", kept.get("pad.cross"));
        // The shipped value replaces fps_limit 60, while gpu_driver and pad.cross keep their
        // values.
        assertEquals("30", kept.get("fps_limit"));
    }
}
