package com.daldenor.ds3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game folder and the install from PKG, through MainActivity as a user takes them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h400dp-land")
public class GameFolderTest {
    private ActivityController<MainActivity> controller;
    private File download;

    @Before
    public void host() {
        Launch.host();
        // The phone's storage volume, whose all-files access hasStorage asks about.
        ShadowEnvironment.addExternalDir("sdcard");
        download = new File(Environment.getExternalStorageDirectory(), "Download");
    }

    @After
    public void end() {
        if (controller != null) {
            controller.get().stopGame(null);
            controller.pause().stop().destroy();
        }
    }

    /** The overlay's "Choose game folder", then a tree pick, makes that folder the game folder. */
    @Test
    public void pickedTreeBecomesGameFolder() throws Exception {
        File game = Fixture.game(Fixture.TITLE);
        MainActivity a = start();
        Intent pick = choose(a, 0);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri(DocPath.EXTERNAL_STORAGE,
                        "primary:Games/" + Fixture.TITLE)));
        assertEquals(game.getPath(), a.gameFolder());
        assertTrue(GameCheck.selectedIsDs3());
        // No native code in it yet: the overlay says so, and the build is offered.
        Launch.until(() -> Launch.findInDialogsContaining("Native code needed") != null);
        assertNotNull(Launch.findContaining(a.getWindow().getDecorView(), "no aot/libbbaot.so"));
    }

    /** A folder that is no game the app runs is kept, with the problem in GameCheck's words. */
    @Test
    public void folderProblemIsShown() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Games/CUSA99999");
        Fixture.write(new File(dir, "sce_sys/param.sfo"), PkgMaker.sfo("CUSA99999", "gd", "01.00"));
        Fixture.write(new File(dir, "eboot.bin"), new byte[] {1, 2, 3});
        MainActivity a = start();
        shadowOf(a).receiveResult(choose(a, 0), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(dir)));
        assertEquals(dir.getPath(), a.gameFolder());
        String problem = GameCheck.explain(GameCheck.problem(dir, false));
        Launch.until(() -> Launch.findInDialogsContaining(problem) != null);
    }

    /** A game PKG installs into DS3/<TITLE_ID>, its PKG is deleted, and it is the game folder. */
    @Test
    public void pkgInstallsAndBecomesGameFolder() throws Exception {
        File pkg = pkg("game.pkg", Fixture.TITLE, "gd", "01.00", "game");
        MainActivity a = start();
        pickPkgs(a, "game.pkg");
        install("Install from PKG");
        Launch.click(Launch.alertDialog("Game installed").getButton(AlertDialog.BUTTON_POSITIVE)); // Delete
        File game = new File(PkgInstallFlow.defaultDest(), Fixture.TITLE);
        assertEquals(game.getPath(), a.gameFolder());
        assertEquals("game", Fixture.read(new File(game, "eboot.bin")));
        assertTrue(new File(game, "sce_module/libSceFios2.prx").isFile());
        assertFalse(pkg.exists());
        Launch.until(() -> Launch.findInDialogsContaining("Native code needed") != null);
        // Once locked, the gamepad's A no longer cancels.
        AtomicBoolean cancel = new AtomicBoolean();
        new PkgProgressDialog(a, "Installing the game", "Starting…", cancel).locked("Finishing…");
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 96));
        assertFalse(cancel.get());
    }

    /** A PKG of another game is refused before anything is installed. */
    @Test
    public void otherTitleRefused() throws Exception {
        pkg("other.pkg", "CUSA00900", "gd", "01.00", "other");
        MainActivity a = start();
        pickPkgs(a, "other.pkg");
        AlertDialog d = Launch.alertDialog("Can't install this PKG");
        assertTrue(shadowOf(d).getMessage().toString().contains("other.pkg is for CUSA00900"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    /** A PKG whose game data does not match its digest is reported as damaged, not installed. */
    @Test
    public void damagedPkgReported() throws Exception {
        File pkg = pkg("game.pkg", Fixture.TITLE, "gd", "01.00", "game");
        byte[] bytes = Files.readAllBytes(pkg.toPath());
        bytes[bytes.length - 1] ^= 1; // the last byte of the last file's data
        Files.write(pkg.toPath(), bytes);
        MainActivity a = start();
        pickPkgs(a, "game.pkg");
        install("Install from PKG");
        AlertDialog d = Launch.alertDialog("This PKG is damaged");
        assertTrue(shadowOf(d).getMessage().toString().contains("doesn't match its checksum"));
        assertFalse(new File(PkgInstallFlow.defaultDest(), Fixture.TITLE).exists());
        assertNull(a.gameFolder());
    }

    /** The game and its update picked together (update first): the update is merged in. */
    @Test
    public void updateMerged() throws Exception {
        pkg("update.pkg", Fixture.TITLE, "gp", "01.15", "update");
        pkg("game.pkg", Fixture.TITLE, "gd", "01.00", "game");
        MainActivity a = start();
        pickPkgs(a, "update.pkg", "game.pkg");
        install("Install the game and its update");
        AlertDialog done = Launch.alertDialog("Game installed");
        assertTrue(shadowOf(done).getMessage().toString().contains("version 1.15"));
        Launch.click(done.getButton(AlertDialog.BUTTON_NEGATIVE)); // Keep
        File game = new File(PkgInstallFlow.defaultDest(), Fixture.TITLE);
        assertEquals(game.getPath(), a.gameFolder());
        assertEquals("update", Fixture.read(new File(game, "eboot.bin")));
        assertEquals("game", Fixture.read(new File(game, "dvdroot_ps4/game.bin")));
        assertEquals("update", Fixture.read(new File(game, "dvdroot_ps4/update.bin")));
        assertEquals("01.15", NativeCpu.identity(game)[1]);
        assertTrue(new File(download, "update.pkg").isFile());
    }

    /** An install that ends while no window is open is reported by the next start. */
    @Test
    public void nextStartReportsTheInstall() throws Exception {
        pkg("game.pkg", Fixture.TITLE, "gd", "01.00", "game");
        MainActivity a = start();
        pickPkgs(a, "game.pkg");
        Launch.click(Launch.alertDialog("Install from PKG").getButton(AlertDialog.BUTTON_POSITIVE));
        controller.pause().stop().destroy();
        controller = null;
        runService();
        start();
        Launch.click(Launch.alertDialog("Game installed").getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals(new File(PkgInstallFlow.defaultDest(), Fixture.TITLE).getPath(),
                controller.get().gameFolder());
    }

    // ---- the user's steps ----

    private MainActivity start() throws InterruptedException {
        controller = Launch.startMainActivity();
        Launch.run(1500);
        return controller.get();
    }

    /** The overlay's "Choose game folder", then the offered item; returns the picker started. */
    private Intent choose(MainActivity a, int item) throws InterruptedException {
        Launch.click(Launch.findContaining(a.getWindow().getDecorView(), "Choose game folder"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Game folder", shadowOf(d).getTitle().toString());
        shadowOf(d).clickOnItem(item);
        Launch.run(200);
        return shadowOf(a).getNextStartedActivityForResult().intent;
    }

    /** "Install the game from a PKG", and the files picked from Download as documents. */
    private void pickPkgs(MainActivity a, String... names) throws InterruptedException {
        Intent pick = choose(a, 1);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        ClipData clip = null;
        for (String name : names) {
            Uri uri = DocumentsContract.buildDocumentUri(DocPath.EXTERNAL_STORAGE,
                    "primary:Download/" + name);
            if (clip == null) clip = ClipData.newRawUri("", uri);
            else clip.addItem(new ClipData.Item(uri));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, result);
    }

    /** The summary's Install, then the service run as the phone would start it. */
    private void install(String title) throws InterruptedException {
        AlertDialog summary = Launch.alertDialog(title);
        assertTrue(shadowOf(summary).getMessage().toString().contains("Install into: "
                + PkgInstallFlow.defaultDest()));
        Launch.click(summary.getButton(AlertDialog.BUTTON_POSITIVE));
        runService();
    }

    /** Under Robolectric a started service does not run by itself: the host's part. */
    private static void runService() throws InterruptedException {
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(service);
        Robolectric.buildService(PkgInstallService.class, service).create().startCommand(0, 1);
        Launch.until(() -> PkgInstallService.status().ended());
    }

    // ---- test data and views ----

    /** A PKG in Download whose files all hold {@code text}, eboot.bin and dvdroot_ps4/<text>.bin. */
    private File pkg(String name, String title, String category, String version, String text)
            throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        Map<String, byte[]> files = new LinkedHashMap<>();
        if ("gd".equals(category)) {
            files.put("sce_module/libc.prx", bytes);
            files.put("sce_module/libSceFios2.prx", bytes);
        }
        files.put("eboot.bin", bytes);
        files.put("dvdroot_ps4/" + text + ".bin", bytes);
        File pkg = new File(download, name);
        pkg.getParentFile().mkdirs();
        PkgMaker.write(pkg, "EP0700-" + title + "_00-DARKSOULS3000000", title, category, version,
                files);
        return pkg;
    }
}
