package com.daldenor.ds3;

import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h400dp-land")
public class MainActivityTest {

    @Before
    public void host() {
        Launch.host();
    }

    /** J1: the launcher intent shows the game screen; with no game folder the overlay says so. */
    @Test
    public void startShowsGameScreen() throws Exception {
        MainActivity a = Launch.startMainActivity().get();
        Launch.run(1500);
        ViewGroup screen = Launch.gameScreen(a);
        assertTrue(screen.getChildAt(0) instanceof SurfaceView);
        View overlay = null, touch = null, menu = null;
        for (int i = 0; i < screen.getChildCount(); i++) {
            View v = screen.getChildAt(i);
            if (v instanceof NativeRequiredView) overlay = v;
            if (v instanceof Ds3TouchControls) touch = v;
            if (v instanceof CtrlButtonView) menu = v;
        }
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, touch.getVisibility());
        assertTrue(menu != null);
        assertTrue(new java.io.File(a.base(), "bionic/bin/bb-run").exists());
    }
}
