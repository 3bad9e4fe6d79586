/*
 * Tests the "Save logs to Download" row. It builds a zip in LogReport.reportsDir holding
 * report.txt, the current and previous game logs and a filtered bbport.ini, and shows a "Logs
 * saved" dialog with a summary. That dialog's positive button shares the zip through a chooser.
 * Another test checks the summary before any game start. A third calls LogReport.build directly to
 * see an older report removed and a missing Download folder reported.
 */
package com.daldenor.ds3;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** "Save logs to Download" on the Advanced tab makes the log report and shares it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h400dp-land")
public class SaveLogsTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void host() {
        Launch.host();
    }

    @After
    public void end() {
        // Stops any game the test started so it does not run on into the next test.
        if (controller != null) controller.get().stopGame(null);
    }

    /** The row makes a zip in reports/ with report.txt, the game logs and bbport.ini, secret-
     *  looking keys and lines left out; Share hands on a content Uri that ReportProvider opens. */
    @Test
    public void rowSavesReportAndSharesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File game = Fixture.readyGame(app);
        // The last run's log, kept as android-game.prev.log at this start.
        Fixture.write(new File(app.getFilesDir(), "bbport/logs/android-game.log"),
                "token expired\npassword: hunter2\n".getBytes(StandardCharsets.UTF_8));
        // The log was written before this start, so the start is expected to keep it as
        // android-game.prev.log, where the filtering is checked below.
        controller = Launch.startMainActivity();
        MainActivity a = controller.get();
        GpuDriverTest.gameLog(a);
        a.ini().set("gpu_driver", "auto");
        // Appends two lines after the set value. The report's copy must keep gpu_driver and drop
        // both of them.
        Files.write(new File(a.base(), "bbport.ini").toPath(),
                "steam_token=abc\nhotkey_menu=1\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);

        Launch.menu(a, "Advanced", "Save logs to Download");
        AlertDialog shown = Launch.alertDialog("Logs saved");
        String message = shadowOf(shown).getMessage().toString();
        assertTrue(message, message.contains("GPU driver: GPU driver auto: Turnip v27.0.0-R3"));
        assertTrue(message, message.contains(game.getPath() + " (eboot.bin found)"));

        File[] reports = LogReport.reportsDir(a).listFiles();
        assertEquals(1, reports.length);
        File zip = reports[0];
        assertTrue(message, message.contains("Saved to ") && message.contains(zip.getName()));
        try (ZipFile z = new ZipFile(zip)) {
            assertNotNull(z.getEntry("report.txt"));
            String log = text(z, "android-game.log");
            assertTrue(log, log.contains("bb-run: running"));
            // The plain line stays while the password line is replaced by a marker line, so
            // filtering works line by line.
            assertEquals("token expired\n[line left out: looks like a secret]\n",
                    text(z, "android-game.prev.log"));
            String ini = text(z, "bbport.ini");
            assertTrue(ini, ini.contains("gpu_driver"));
            assertFalse(ini, ini.contains("steam_token") || ini.contains("hotkey"));
            assertTrue(text(z, "report.txt").contains("(2 lines with secret-looking keys left out)"));
        }

        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the click time to start the chooser.
        Launch.run(300);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The read grant lets the receiving app open the Uri. Reading it back through the resolver
        // must give the zip's exact bytes.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(zip.toPath()), in.readAllBytes());
        }
    }

    /** Before any game start, the report names the app's version and the driver a start would use. */
    @Test
    public void reportBeforeStartNamesAppAndDriver() throws Exception {
        controller = Launch.startMainActivity();
        MainActivity a = controller.get();
        // Waits for GPU detection, so the driver line names Turnip even though no game has
        // started.
        Launch.until(() -> a.gpuDriverSummary().contains("Turnip"), "GPU detected");
        Launch.menu(a, "Advanced", "Save logs to Download");
        String message = shadowOf(Launch.alertDialog("Logs saved")).getMessage().toString();
        assertTrue(message, message.contains("App: 1.0 (1)"));
        assertTrue(message, message.contains("GPU driver: GPU driver auto: Turnip v27.0.0-R3"));
    }

    /** Only the newest report stays in reports/; with no Download folder the zip is still made and
     *  the reason is told. */
    @Test
    public void newestReportKeptAlone() throws Exception {
        controller = Launch.startMainActivity();
        MainActivity a = controller.get();
        Launch.run(1000);
        // An older report with the same name pattern. build must delete it so only its new zip
        // stays.
        File old = new File(LogReport.reportsDir(a), "Bloodborne-logs-20200101-000000.zip");
        Fixture.write(old, new byte[] {1});
        LogReport.Result r = LogReport.build(a, a.base(), new LogReport.Facts(), null);
        assertEquals(Arrays.asList(r.zip), Arrays.asList(LogReport.reportsDir(a).listFiles()));
        // Under Robolectric there is no Download folder, so the zip is made but not saved, and
        // saveProblem says why. No game folder was readied, so the summary says so.
        assertNull(r.saved);
        assertEquals("no Download folder", r.saveProblem);
        assertTrue(r.summary.contains("Game folder: not chosen"));
    }

    /**
     * Reads one zip entry as UTF-8 text for the checks above.
     */
    static String text(ZipFile z, String entry) throws Exception {
        try (InputStream in = z.getInputStream(z.getEntry(entry))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
