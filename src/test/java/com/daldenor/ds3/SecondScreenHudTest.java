package com.daldenor.ds3;

import android.app.Dialog;
import android.app.Presentation;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntUnaryOperator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The HUD on a second screen, from the HUD state the game runtime writes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h400dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SecondScreenHudTest {
    private ActivityController<MainActivity> controller;
    private Presentation shown;

    @Before
    public void host() {
        Launch.host();
    }

    @After
    public void end() {
        if (controller != null) controller.get().stopGame(null);
    }

    /** With no menu textures in the game folder: the drawn theme, bars as the runtime's stats. */
    @Test
    public void hudShowsTheRuntimeStats() throws Exception {
        MainActivity a = start(null);
        Bitmap b = hud(secondScreen(), "target/hud-drawn.png", 400, 119, 0xff305ab5, 16);
        // FP 93 of 150 fills 322 of the 520-long bar from x 219; the rest is the empty frame.
        assertTrue(near(b.getPixel(650, 119), 0xff15120f, 8));
        // While the second screen shows the HUD, the game hides its own HUD parts.
        File log = new File(a.base(), "logs/android-game.log");
        for (int i = 0; i < 50 && !Fixture.read(log).contains("main-screen HUD hidden"); i++) {
            Launch.run(200);
        }
        assertTrue(Fixture.read(log), Fixture.read(log).contains("hud: main-screen HUD hidden"));
    }

    /** With menu/01_common.tpf.dcx in the game folder: ground, bars and covenant cut from it. */
    @Test
    public void menuTexturesGiveTheArt() throws Exception {
        start(Ds3TexTest.dcx(Ds3TexTest.tpf(new String[] {"MENU_ItemPanel_02", "MENU_PlayerHUD2",
                        "MENU_PlayerHUD", "MENU_MessageBox", "MENU_Base", "MENU_PledgeIcon"},
                new int[] {256, 256, 256, 912, 1336, 1280}, new int[] {288, 184, 248, 1448, 780, 512},
                new byte[][] {bc1(256, 288, by -> 0x0400),
                        // the bar frame's block rows (1-5), the FP fill's (20-23), the rest
                        bc1(256, 184, by -> by < 8 ? 0x8000 : by >= 20 && by < 24 ? 0x07ff : 0x4208),
                        bc1(256, 248, by -> 0xffe0), bc1(912, 1448, by -> 0x4208),
                        bc1(1336, 780, by -> 0x0010), bc1(1280, 512, by -> 0xf81f)})));
        Bitmap b = hud(secondScreen(), "target/hud-art.png", 400, 119, 0xff00ffff, 8);   // FP fill
        assertTrue(near(b.getPixel(600, 900), 0xff000084, 2));   // the ground
        assertTrue(near(b.getPixel(650, 119), 0xff840000, 8));   // the frame past it
        assertTrue(near(b.getPixel(130, 122), 0xffff00ff, 8));   // covenant symbol
    }

    /** The rows: Hide HUD off writes ctrl-live.state and drops the marker; HUD off closes it. */
    @Test
    public void rowsSwitchHideAndHud() throws Exception {
        controller = Launch.startMainActivity();
        MainActivity a = controller.get();
        Launch.run(1000);
        Presentation p = secondScreenPresentation();
        File live = new File(a.base(), "ctrl-live.state"), alive = new File(a.base(), "hud-hide.alive");
        for (int i = 0; i < 50 && !Fixture.read(live).contains("DS3_HUD_HIDE=1"); i++) Launch.run(100);
        assertTrue(Fixture.read(live), Fixture.read(live).contains("DS3_HUD_HIDE=1"));

        Launch.menu(a, "Second screen", "Hide HUD on main screen", "Apply");
        assertTrue(Fixture.read(live), Fixture.read(live).contains("DS3_HUD_HIDE=0"));
        assertFalse(alive.exists());
        assertTrue(p.isShowing());

        Launch.menu(a, "Second screen", "HUD on second screen", "Apply");
        assertFalse(p.isShowing());
        assertFalse(a.hudOn());
    }

    /** Starts the game from MainActivity; {@code menu} becomes menu/01_common.tpf.dcx. */
    private MainActivity start(byte[] menu) throws Exception {
        File game = Fixture.readyGame(RuntimeEnvironment.getApplication());
        if (menu != null) Fixture.write(new File(game, "menu/01_common.tpf.dcx"), menu);
        controller = Launch.startMainActivity();
        MainActivity a = controller.get();
        Launch.until(a::gameRunning, 12_000);
        return a;
    }

    /** Connects an external display, as a device does on HDMI; the HUD's presentation shows. */
    private Presentation secondScreenPresentation() throws Exception {
        int id = ShadowDisplayManager.addDisplay("w960dp-h540dp", Display.TYPE_EXTERNAL);
        for (int i = 0; i < 50 && shown == null; i++) {
            Launch.run(100);
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof Presentation && d.isShowing()) shown = (Presentation) d;
        }
        assertEquals(id, shown.getDisplay().getDisplayId());
        return shown;
    }

    /** The HUD surface on the second screen, its surface sized as the display's compositor would. */
    private HudSurface secondScreen() throws Exception {
        HudSurface s = (HudSurface) Launch.find(secondScreenPresentation().getWindow().getDecorView(),
                v -> v instanceof HudSurface);
        ((ShadowSurfaceView.FakeSurfaceHolder) s.getHolder()).emitSurfaceChanged(1, 1240, 1080);
        return s;
    }

    /** The HUD view drawn on its thread once (x, y) shows {@code color}; saved to {@code png}. */
    private static Bitmap hud(HudSurface s, String png, int x, int y, int color, int tolerance)
            throws Exception {
        HudView view = ReflectionHelpers.getField(s, "renderer");
        Handler worker = ReflectionHelpers.getField(s, "worker");
        Bitmap b = Bitmap.createBitmap(1240, 1080, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 100 && !near(b.getPixel(x, y), color, tolerance); i++) {
            Launch.run(200);
            CountDownLatch done = new CountDownLatch(1);
            worker.post(() -> {
                view.draw(new Canvas(b));
                done.countDown();
            });
            assertTrue(done.await(10, TimeUnit.SECONDS));
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(Integer.toHexString(b.getPixel(x, y)), near(b.getPixel(x, y), color, tolerance));
        return b;
    }

    /** A BC1 texture in one colour per 4-pixel block row, tiled as the PS4 stores it. */
    private static byte[] bc1(int w, int h, IntUnaryOperator color) {
        int bw = (w + 3) / 4, bh = (h + 3) / 4;
        ByteBuffer linear = ByteBuffer.allocate(bw * bh * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (int by = 0; by < bh; by++)
            for (int bx = 0; bx < bw; bx++) linear.putInt(color.applyAsInt(by)).putInt(0);
        return Ds3TexTest.tile(linear.array(), bw, bh, 8);
    }

    private static boolean near(int c, int want, int tolerance) {
        for (int k = 0; k < 32; k += 8)
            if (Math.abs((c >>> k & 255) - (want >>> k & 255)) > tolerance) return false;
        return true;
    }
}
