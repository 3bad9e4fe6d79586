package com.daldenor.ds3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The GPU driver, chosen by "auto" at the game start and through the Advanced tab's row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h400dp-land")
public class GpuDriverTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void host() {
        Launch.host();
    }

    @After
    public void end() {
        if (controller != null) controller.get().stopGame(null);
    }

    /** Starts MainActivity with the stand-in probe giving {@code chip}; with a game when asked. */
    MainActivity start(String chip, boolean game) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Fixture.write(new File(app.getFilesDir(), "bbport/kgsl-chip-id"),
                (chip + "\n").getBytes(StandardCharsets.UTF_8));
        controller = game ? Fixture.startGame(app) : Launch.startMainActivity();
        return controller.get();
    }

    /** The game log once the runtime has named its GPU driver and the app holds the game, so
     *  that the test's end stops it. */
    static String gameLog(MainActivity a) throws Exception {
        File log = new File(a.base(), "logs/android-game.log");
        Launch.until(() -> a.gameRunning() && Fixture.read(log).contains("GPU driver"),
                "the runtime names its driver");
        return Fixture.read(log);
    }

    /** The value a row of the open menu shows (the text beside {@code label}). */
    static String rowValue(Dialog menu, String label) {
        TextView t = Launch.find(menu, label);
        return ((TextView) ((ViewGroup) t.getParent()).getChildAt(1)).getText().toString();
    }

    /** Clicks the Advanced tab's GPU driver row; returns the choice it opens. */
    static AlertDialog driverChoice(MainActivity a) throws Exception {
        Launch.menu(a, "Advanced", "GPU driver");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Installs {@code zip} through the row's "Install a driver zip…"; returns the toast. */
    static String installThroughRow(MainActivity a, File zip) throws Exception {
        AlertDialog list = driverChoice(a);
        shadowOf(list).clickOnItem(list.getListView().getCount() - 1);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        ShadowToast.reset();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(zip)));
        Launch.until(() -> ShadowToast.getTextOfLatestToast() != null, 10_000, "a toast");
        return ShadowToast.getTextOfLatestToast();
    }

    /** At the game start: "auto" installs the bundled driver of the probed family (Adreno
     *  8xx here) and the runtime is pointed at it; the row names the detected GPU's driver. */
    @Test
    public void autoInstallsBundledDriverAtGameStart() throws Exception {
        MainActivity a = start("0x44050001", true);
        String log = gameLog(a);
        File folder = new File(a.getFilesDir(), "drivers/turnip-gen8");
        assertTrue(log, log.contains("bb-run: GPU driver " + folder.getPath() + "\n"));
        assertTrue(new DriverManager(a.getFilesDir()).intact("turnip-gen8"));
        assertEquals("Turnip_Gen8_V39_Patched.zip",
                new DriverManager(a.getFilesDir()).find("turnip-gen8").zip);
        assertEquals("Auto: Turnip Gen8 V39-Patched (Adreno 8xx)  ›", rowValue(Launch.menu(a, "Advanced"), "GPU driver"));
    }

    /** The row installs a driver zip, which is then offered and can be chosen; a zip without a
     *  library and a glibc build are refused with their messages and change nothing. */
    @Test
    public void rowInstallsDriverZipAndRefusesWrongOnes() throws Exception {
        MainActivity a = start("0x43050a01", false);
        Launch.run(1000);
        File dir = new File(a.getCacheDir(), "picked");
        dir.mkdirs();
        byte[] lib;
        try (ZipFile z = new ZipFile("target/assets/drivers/Turnip_v27.0.0-R3.zip")) {
            lib = z.getInputStream(z.getEntry("libvulkan_freedreno.so")).readAllBytes();
        }

        File none = zip(new File(dir, "NoLib.zip"), "readme.txt", "no driver here".getBytes());
        assertEquals("The zip has no driver library (a .so file).", installThroughRow(a, none));
        assertEquals(AutoDriver.SETTING, a.ini().read().get("gpu_driver")); // the shipped default

        File glibc = zip(new File(dir, "Winlator.zip"), "libvulkan_freedreno.so", glibc(lib));
        String refused = installThroughRow(a, glibc);
        assertTrue(refused, refused.startsWith("libvulkan_freedreno.so is a Linux (glibc) build"));
        assertTrue(new DriverManager(a.getFilesDir()).list().isEmpty());

        File good = zip(new File(dir, "MyTurnip.zip"), "libvulkan_freedreno.so", lib);
        assertEquals("Installed MyTurnip: used from the next start.", installThroughRow(a, good));
        assertEquals("myturnip", a.ini().read().get("gpu_driver"));

        AlertDialog list = driverChoice(a);
        assertEquals("MyTurnip", list.getListView().getAdapter().getItem(2).toString());
        shadowOf(list).clickOnItem(1);
        assertEquals("system", a.ini().read().get("gpu_driver"));
        list = driverChoice(a);
        shadowOf(list).clickOnItem(2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        Launch.run(300);
        assertEquals("myturnip", a.ini().read().get("gpu_driver"));
        assertEquals("MyTurnip", a.gpuDriverSummary());
    }

    /** A GPU with no chip id has no bundled driver: the runtime keeps the phone's own driver. */
    @Test
    public void unknownGpuLeavesPhonesOwnDriver() throws Exception {
        MainActivity a = start("no chip id", true);
        String log = gameLog(a);
        assertTrue(log, log.contains("bb-run: GPU driver (the phone's own)"));
        assertFalse(new File(a.getFilesDir(), "drivers").exists());
        assertEquals("Auto: Phone's own driver (GPU not recognised)", a.gpuDriverSummary());
    }

    static File zip(File out, String entry, byte[] bytes) throws Exception {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(out))) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(bytes);
        }
        return out;
    }

    /** The bundled library as a glibc build: its DT_NEEDED names libc.so.6 (written over the
     *  soname string, which nothing checks). */
    static byte[] glibc(byte[] lib) {
        byte[] b = lib.clone();
        String s = new String(b, StandardCharsets.ISO_8859_1);
        int soname = s.indexOf("\0libvulkan_freedreno.so\0") + 1;
        int strtab = s.indexOf("\0libc.so\0");
        byte[] name = "libc.so.6\0".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(name, 0, b, soname, name.length);
        int needed = s.indexOf("\1\0\0\0\0\0\0\0\1\0\0\0\0\0\0\0");
        b[needed + 8] = (byte) (soname - strtab);
        return b;
    }
}
