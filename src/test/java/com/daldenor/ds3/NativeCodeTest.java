package com.daldenor.ds3;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Native CPU (status, import, remove, build files) and the build of native code on the phone. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h400dp-land")
public class NativeCodeTest {
    private static final String CATALOG = "5f3a9c1e7b2d4086"; // stubs/assets/recomp/variants
    private ActivityController<MainActivity> controller;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void host() {
        Launch.host();
        // The phone is arm64: the build program runs only there.
        ShadowBuild.setSupported64BitAbis(new String[] {"arm64-v8a"});
        AotBuildService.acknowledge(); // the service's status outlives a test
    }

    @After
    public void end() {
        if (controller != null) controller.get().stopGame(null);
    }

    /** Native CPU shows the status; the overlay's Import takes a pair; Remove takes it away. */
    @Test
    public void importedPairStartsGameAndRemoveBringsOverlayBack() throws Exception {
        File game = Fixture.game(Fixture.TITLE);
        Fixture.choose(app, game);
        File pair = pair(game, CATALOG);
        MainActivity a = start();
        Launch.menu(a, "Game", "Native CPU");
        Launch.until(() -> findInDialogs("Not installed: the game cannot start") != null, 10000);
        clickInDialog("Close");

        click(a.getWindow().getDecorView(), "Import libbbaot.so");
        pick(a, uri(new File(pair, "libbbaot.so")), uri(new File(pair, "libbbaot.json")));
        Launch.until(() -> !overlay(a).shown() && a.gameRunning()
                && findInDialogs("Installed and ready") != null, 20000);
        assertTrue(NativeCpu.so(a.base()).isFile());

        clickInDialog("Remove it");
        clickInDialog("Remove");
        Launch.until(() -> overlay(a).shown() && findInDialogs("Not installed") != null, 10000);
        assertFalse(NativeCpu.so(a.base()).exists());
    }

    /** A pair from another game is refused, also when its two files come in two picks. */
    @Test
    public void pairForAnotherGameIsRefused() throws Exception {
        File game = Fixture.game(Fixture.TITLE);
        Fixture.choose(app, game);
        File base = new File(app.getFilesDir(), "bbport");
        run(Fixture.lib("bb-prepare"), game.getPath(), new File(base, "data").getPath());
        File other = Fixture.game("CUSA03365");
        Files.write(new File(other, "eboot.bin").toPath(), "another eboot".getBytes());
        File pair = pair(other, CATALOG);
        MainActivity a = start();

        click(a.getWindow().getDecorView(), "Import libbbaot.so");
        pick(a, uri(new File(pair, "libbbaot.so")));
        clickInDialog("Choose libbbaot.json");
        pick(a, uri(new File(pair, "libbbaot.json")));
        Launch.until(() -> findInDialogs("It was built from another build") != null, 10000);
        assertTrue(overlay(a).shown());
        assertFalse(NativeCpu.so(base).exists());
    }

    /**
     * Native CPU's Full rebuild (the overlay's Rebuild asked meanwhile) -> build on this
     * phone, the kept build files deleted; Run in background; the notification opens the
     * outcome; Start game; Native CPU then deletes the kept build files.
     */
    @Test
    public void buildOnPhoneStartsGame() throws Exception {
        File game = Fixture.game(Fixture.TITLE);
        Fixture.choose(app, game);
        MainActivity a = start();
        File kept = new File(AotBuild.workRoot(a.base()), "kept");
        Fixture.write(kept, new byte[1]);
        Launch.menu(a, "Game", "Native CPU");
        clickInDialog("Full rebuild");
        Launch.until(() -> findInDialogs("Start build") != null, 10000);
        // Asked again while open, the dialog keeps the full rebuild.
        click(a.getWindow().getDecorView(), "Rebuild native code");
        clickInDialog("Back");
        startBuild();
        assertFalse(kept.exists());
        clickInDialog("Run in background");
        runService();
        Launch.until(() -> AotBuildService.status().phase == AotBuildService.Phase.DONE, 60000);
        assertNull(findInDialogs("Start game"));

        Notification n = shadowOf((NotificationManager) app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotification(20);
        assertEquals("Native code ready", n.extras.getString(Notification.EXTRA_TITLE));
        controller.newIntent(shadowOf(n.contentIntent).getSavedIntent());
        clickInDialog("Start game");
        Launch.until(() -> a.gameRunning() && !overlay(a).shown(), 15000);
        assertTrue(new File(game, "aot/libbbaot.so").isFile());

        File work = AotBuild.workRoot(a.base());
        assertTrue(work.isDirectory());
        Launch.menu(a, "Game", "Native CPU");
        clickInDialog("Delete build files");
        clickInDialog("Delete");
        Launch.until(() -> !work.exists(), 5000);
    }

    /** A failed build says why, and its Report a problem makes the log report. */
    @Test
    public void failedBuildShowsFailureAndReports() throws Exception {
        File game = Fixture.game(Fixture.TITLE);
        Files.write(new File(game, "eboot.bin").toPath(), new byte[0]);
        Fixture.choose(app, game);
        MainActivity a = start();
        click(a.getWindow().getDecorView(), "Rebuild native code");
        startBuild();
        runService();
        Launch.until(() -> findInDialogs("The build stopped") != null, 30000);
        assertNotNull(findInDialogs("The game image could not be prepared (error: eboot.bin is empty)"));
        clickInDialog("Report a problem");
        Launch.until(() -> findInDialogs("Logs saved") != null, 30000);
        assertTrue(overlay(a).shown());
    }

    /** Build on a PC, then Check again: first still needed, then the copied aot/ starts the game. */
    @Test
    public void checkAgainFindsPcBuild() throws Exception {
        File game = Fixture.game(Fixture.TITLE);
        Fixture.choose(app, game);
        File pair = pair(game, CATALOG);
        MainActivity a = start();
        click(a.getWindow().getDecorView(), "Rebuild native code");
        clickInDialog("Build on a PC");
        clickInDialog("Check again");
        Launch.until(() -> findInDialogs("Checked again: ") != null, 10000);

        copyAot(pair, game);
        clickInDialog("Check again");
        Launch.until(() -> a.gameRunning() && !overlay(a).shown(), 15000);
        assertNull(findInDialogs("Build on a PC"));
    }

    /** Native code older than the bundled catalog is offered an update once; Later holds. */
    @Test
    public void outdatedNativeCodeOffersUpdateOnce() throws Exception {
        File game = Fixture.game(Fixture.TITLE);
        Fixture.choose(app, game);
        copyAot(pair(game, "0123456789abcdef"), game);
        for (int run = 0; run < 2; run++) {
            if (controller != null) {
                controller.get().stopGame(null);
                controller.pause().stop().destroy();
            }
            controller = Launch.startMainActivity();
            MainActivity a = controller.get();
            Launch.until(a::gameRunning, 15000);
            Launch.run(1000);
            if (run == 0) clickInDialog("Later"); // the next start does not ask again
            else assertNull(findInDialogs("Update now"));
        }
        assertEquals(CATALOG, app.getSharedPreferences("bloodborne", Context.MODE_PRIVATE)
                .getString(RebuildDialog.LATER_KEY, null));
    }

    /** The PC tool's link, which no app on the phone opens, is told in a toast; the app goes on. */
    @Test
    public void linkNoAppOpensIsToldInToast() throws Exception {
        GameCheck.select(null); // no game chosen: the links show
        MainActivity a = start();
        shadowOf(app).checkActivities(true); // as on a phone: no app for the link
        Launch.menu(a, "Game", "Native CPU");
        clickInDialog("Rebuild Tool for PC");
        assertEquals("No app on this phone can open /releases/latest",
                ShadowToast.getTextOfLatestToast());
        assertNotNull(findInDialogs("How to use it"));
    }

    // ----- helpers -----

    private MainActivity start() throws Exception {
        controller = Launch.startMainActivity();
        MainActivity a = controller.get();
        Launch.until(() -> overlay(a).shown() && a.base().toPath().resolve("bionic/bin/bb-prepare")
                .toFile().exists(), 10000);
        return a;
    }

    /** From the choice screen to a started build, as the player confirms it. */
    private void startBuild() throws Exception {
        clickInDialog("Build on this phone");
        clickInDialog("I understand");
        clickInDialog("Build without the charger");
        clickInDialog("Start build");
    }

    /** Runs the started AotBuildService as the system would. */
    void runService() {
        Intent it;
        do {
            it = shadowOf(app).getNextStartedService();
            assertNotNull("AotBuildService not started", it);
        } while (!AotBuildService.class.getName().equals(it.getComponent().getClassName()));
        Robolectric.buildService(AotBuildService.class, it).create().startCommand(0, 1);
    }

    /** The document picker returns these documents for the request NativeCpuDialog made. */
    private static void pick(Activity a, Uri... uris) {
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        assertEquals(NativeCpuDialog.REQUEST_FILES, asked.requestCode);
        ClipData clip = ClipData.newRawUri("", uris[0]);
        for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
        Intent data = new Intent();
        data.setClipData(clip);
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, data);
    }

    /** A document of the Downloads provider that reads the file. */
    private Uri uri(File f) {
        Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/"
                + Uri.encode("Download/pc/" + f.getName()));
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(f);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        return uri;
    }

    /** Builds a libbbaot pair for {@code game} with the stand-ins, as the PC tool would. */
    private static File pair(File game, String catalog) throws Exception {
        File out = Files.createTempDirectory("pair").toFile();
        File data = new File(out, "data");
        run(Fixture.lib("bb-prepare"), game.getPath(), data.getPath());
        Fixture.write(new File(out, "bundle/runtime.txt"), "bundle".getBytes());
        Fixture.write(new File(out, "variants/CATALOG_HASH"),
                catalog.getBytes(StandardCharsets.UTF_8));
        run(AotBuild.command(Fixture.lib("bbrecomp"), new File(data, "boot-linked.bin").getPath(),
                game.getPath(), new File(out, "bundle").getPath(),
                new File(out, "variants").getPath(), out.getPath(), 1, false, null)
                .toArray(new String[0]));
        return out;
    }

    /** Copies the pair into the game folder's aot/, as from the PC. */
    private static void copyAot(File pair, File game) throws IOException {
        new File(game, "aot").mkdirs();
        for (String f : new String[] {"libbbaot.so", "libbbaot.json"}) {
            Files.copy(new File(pair, f).toPath(), new File(game, "aot/" + f).toPath());
        }
    }

    private static void run(String... argv) throws Exception {
        Process p = new ProcessBuilder(argv).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 0, p.waitFor());
    }

    static NativeRequiredView overlay(MainActivity a) {
        ViewGroup screen = Launch.gameScreen(a);
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i) instanceof NativeRequiredView) {
                return (NativeRequiredView) screen.getChildAt(i);
            }
        }
        throw new AssertionError("no overlay");
    }

    /** A shown view with the text, or (not exact) one whose text starts with it. */
    static View find(View v, String label, boolean exact) {
        return Launch.find(v, t -> t instanceof TextView && t.isShown()
                && (exact ? ((TextView) t).getText().toString().equals(label)
                        : ((TextView) t).getText().toString().startsWith(label)));
    }

    static View find(View v, String label) {
        View f = find(v, label, true);
        return f != null ? f : find(v, label, false);
    }

    /** The label's view in the newest showing dialog that has it. */
    static View findInDialogs(String label) {
        return Launch.findInDialogs(root -> find(root, label));
    }

    static void click(View root, String label) throws Exception {
        View v = find(root, label);
        assertNotNull(label, v);
        Launch.click(v);
    }

    static void clickInDialog(String label) throws Exception {
        Launch.until(() -> findInDialogs(label) != null, 10000, label);
        Launch.click(findInDialogs(label));
    }
}
