/*
 * Drives MainActivity end to end under Robolectric against a game folder and native code built by
 * Fixture, and watches the real runtime processes this JVM spawns, found by their command line
 * through runtimes(). Each test starts the app through startGame or open, steps through menus and
 * dialogs with Launch, and checks the activity's state, the game log under base()/logs, the
 * dialogs shown and the notification GameService posts. GameService has to be run by hand through
 * service(), because a started service does not run by itself here. The After step stops whatever
 * game the activity holds.
 */
package com.daldenor.ds3;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game as a user meets it: start, the notification, pause, restart, quit, and a crash. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h400dp-land")
public class GamePlayTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @Before
    public void host() {
        Launch.host();
    }

    @After
    public void end() {
        // controller stays null in a test that never opened the activity, so only then is there
        // nothing to stop.
        if (controller != null) controller.get().stopGame(null);
    }

    /** The game runtime processes this JVM started. */
    static List<ProcessHandle> runtimes() {
        // Any descendant whose command line mentions "bb-run" counts; one whose command line the
        // OS does not report reads as "" and is skipped.
        return ProcessHandle.current().descendants()
                .filter(p -> p.info().commandLine().orElse("").contains("bb-run"))
                .collect(Collectors.toList());
    }

    private MainActivity startGame() throws Exception {
        controller = Fixture.startGame(app);
        MainActivity a = controller.get();
        // Waiting for exactly one runtime gives later steps a single, defined process: the pid
        // comparison on restart and the kill in runtimeEndingIsShown both use runtimes().get(0).
        Launch.until(() -> a.gameRunning() && runtimes().size() == 1, "the runtime runs");
        return a;
    }

    private ServiceController<GameService> service() {
        // Each call takes the next queued start intent, so calling this a second time asserts that
        // the app started GameService again since the previous call.
        Intent sent = shadowOf(app).getNextStartedService();
        assertNotNull("GameService was started", sent);
        // Builds the service from the intent the app sent and delivers it with flags 0 and startId
        // 1, as the system would.
        return Robolectric.buildService(GameService.class, sent).create().startCommand(0, 1);
    }

    private Notification shown() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // The first posted notification, or null once none is posted, which the swipe-away part
        // relies on.
        return all.isEmpty() ? null : all.get(0);
    }

    /** The notification shows, pause holds and resumes, restart keeps the old log, quit ends all. */
    @Test
    public void pauseRestartQuit() throws Exception {
        // A pending save snapshot: one userdata file for the title plus restore.txt, whose text
        // ("monday") the toast at start quotes.
        File pending = new File(app.getFilesDir(), "bbport/" + SaveSnapshots.PENDING);
        Fixture.write(new File(pending, "1/" + Fixture.TITLE + "/userdata0000"), new byte[] {7});
        Fixture.write(new File(pending, "restore.txt"), "monday".getBytes());
        MainActivity a = startGame();
        assertTrue(ShadowToast.showedToast("Save restored from the backup of monday."));
        File log = new File(a.base(), "logs/android-game.log");
        Launch.until(() -> BbPresent.frames() > 0, "frames reach the presenter");
        assertTrue(Fixture.read(log).contains("bb-run: ctrl-settings.sh read"));
        service();
        Notification n = shown();
        assertNotNull(n);
        assertEquals("DS3 is running", n.extras.getString(Notification.EXTRA_TITLE));

        Launch.menu(a, "Pause");
        assertTrue(a.paused());
        View paused = Launch.find(a.getWindow().getDecorView(), "Paused");
        assertEquals(View.VISIBLE, paused.getVisibility());
        Launch.menu(a, "Resume");
        assertFalse(a.paused());
        assertEquals(View.GONE, paused.getVisibility());

        // The first runtime's pid is kept so the restarted runtime can be told apart from it.
        long first = runtimes().get(0).pid();
        Launch.menu(a, "Game", "Restart game");
        Launch.until(() -> a.gameRunning() && runtimes().size() == 1
                && runtimes().get(0).pid() != first, "a new runtime runs");
        // Restart keeps the previous run's log as android-game.prev.log, and it must show the old
        // runtime was stopped, not just killed.
        String prev = Fixture.read(new File(a.base(), "logs/android-game.prev.log"));
        assertTrue(prev, prev.contains("bb-run: stopped"));
        Launch.until(() -> log.length() > 0, "the new log fills");

        // Quit ends the runtime, clears GameService.requested and finishes the activity, all
        // checked below.
        Launch.menu(a, "Quit");
        Launch.until(() -> runtimes().isEmpty(), "the runtime ends");
        assertFalse(a.gameRunning());
        assertFalse(GameService.requested);
        assertTrue(a.isFinishing());
    }

    /** The notification's Quit and a swipe-away end the game and the app from the service. */
    @Test
    public void serviceEndsGameAndApp() throws Exception {
        MainActivity a = startGame();
        ServiceController<GameService> sc = service();
        // The saved intent behind the notification's first action is delivered straight to the
        // running service, with startId 2, as a tap on Quit would.
        Intent quit = shadowOf(shown().actions[0].actionIntent).getSavedIntent();
        sc.get().onStartCommand(quit, 0, 2);
        // Checked without waiting: the runtime must already be gone when onStartCommand returns;
        // the activity's side only follows after the 300 ms run.
        assertTrue(runtimes().isEmpty());
        Launch.run(300);
        assertFalse(a.gameRunning());
        assertTrue(a.isFinishing());
        // A further start intent is queued after the quit; destroying that service must remove the
        // notification.
        service().destroy();
        assertNull(shown());

        MainActivity b = startGame();
        // onTaskRemoved stands for the user swiping the app away from recent tasks.
        service().get().onTaskRemoved(new Intent());
        assertTrue(runtimes().isEmpty());
        Launch.run(300);
        assertFalse(b.gameRunning());
        assertTrue(b.isFinishing());
    }

    /** A runtime that ends by itself is noticed and shown, and can be started again. */
    @Test
    public void runtimeEndingIsShown() throws Exception {
        MainActivity a = startGame();
        // Killing the runtime from outside the app is what "ends by itself" means to the activity.
        runtimes().get(0).destroyForcibly();
        Launch.until(() -> !a.gameRunning(), "the end is noticed");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The game closed", shadowOf(d).getTitle().toString());
        assertFalse(GameService.requested);
        // The dialog's positive button starts the game again.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Launch.until(() -> a.gameRunning() && runtimes().size() == 1, "the runtime runs again");
    }

    /**
     * Unlike startGame, no game is expected to run; the 1500 ms only lets the start settle.
     */
    private MainActivity open() throws InterruptedException {
        controller = Launch.startMainActivity();
        Launch.run(1500);
        return controller.get();
    }

    /** The overlay is shown and gives {@code why}. */
    private static void overlaySays(MainActivity a, String why) {
        View v = Launch.find(a.getWindow().getDecorView(), why);
        assertNotNull(why, v);
        while (!(v instanceof NativeRequiredView)) v = (View) v.getParent();
        assertTrue(((NativeRequiredView) v).shown());
    }

    /** With no game folder, or no native code, the overlay says why and nothing starts. */
    @Test
    public void overlayTellsWhy() throws Exception {
        overlaySays(open(), "No game folder is chosen yet.");
        // A game folder is now chosen but has no native code, so the overlay switches to the
        // missing-native-code reason.
        Fixture.choose(app, Fixture.game(Fixture.TITLE));
        MainActivity a = open();
        overlaySays(a, NativeCpu.NEEDED_MISSING);
        assertFalse(a.gameRunning());
        assertTrue(runtimes().isEmpty());
    }

    /** A game folder GameCheck refuses is explained and not started. */
    @Test
    public void refusedFolderIsExplained() throws Exception {
        // A title other than Fixture.TITLE, with native code built and chosen, so only GameCheck
        // can stop the start.
        File game = Fixture.game("CUSA03173");
        Fixture.nativeCode(app, game);
        Fixture.choose(app, game);
        MainActivity a = open();
        Launch.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "a dialog");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The game cannot start", shadowOf(d).getTitle().toString());
        assertEquals(GameCheck.explain(GameCheck.problem(game, false)), shadowOf(d).getMessage().toString());
        assertFalse(a.gameRunning());
        assertTrue(runtimes().isEmpty());
    }

    /** A runtime that exits at once is reported, its output in the log. */
    @Test
    public void runtimeExitingAtOnceIsReported() throws Exception {
        // Copies every stub program into a cache lib folder and points nativeLibraryDir there,
        // then replaces bb-run with a shell script that prints one line and exits with 3.
        File libs = new File(app.getCacheDir(), "lib");
        for (String name : RuntimeInstaller.PROGRAMS) {
            Fixture.write(new File(libs, "lib" + name + ".so"), Files.readAllBytes(new File(Fixture.lib(name)).toPath()));
        }
        Fixture.write(new File(libs, "libbb-run.so"), "#!/bin/sh\necho no GPU here\nexit 3\n".getBytes());
        // ProcessBuilder can only start files with the execute bit, so each copied program gets
        // it.
        for (File f : libs.listFiles()) f.setExecutable(true);
        app.getApplicationInfo().nativeLibraryDir = libs.getPath();
        Fixture.readyGame(app);
        MainActivity a = open();
        Launch.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "a dialog");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The game closed", shadowOf(d).getTitle().toString());
        assertTrue(shadowOf(d).getMessage().toString().contains("exit code 3"));
        assertFalse(a.gameRunning());
        // The log holds exactly the runtime's output, nothing the app adds.
        assertEquals("no GPU here\n", Fixture.read(new File(a.base(), "logs/android-game.log")));
    }

    private static List<String> titles() {
        // Titles of every AlertDialog shown so far, in the order shown, across the recreate below.
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog)
                .map(d -> String.valueOf(shadowOf((AlertDialog) d).getTitle()))
                .collect(Collectors.toList());
    }

    /**
     * An earlier runtime's leftovers go; an interrupted install is offered once; the
     * face-button check asks where askAtStart says.
     */
    @Test
    public void startCleansAndAsksOnce() throws Exception {
        // A file left in bbport by an earlier runtime, which the start must delete.
        File leftover = new File(app.getFilesDir(), "bbport/run-thor.sh");
        Fixture.write(leftover, new byte[] {1});
        File pkg = new File(app.getCacheDir(), "game.pkg");
        Fixture.write(pkg, new byte[] {1});
        // The pending install is stored as the destination, a newline, then the PKG path.
        app.getSharedPreferences("bloodborne", Context.MODE_PRIVATE).edit()
                .putString(PkgInstallService.PREF_PENDING, "/dest\n" + pkg).commit();
        open();
        assertFalse(leftover.exists());
        assertEquals(List.of("Game install interrupted"), titles());
        // With this manufacturer askAtStart asks for the face-button check; after the recreate the
        // list gains only "Controller check", so the interrupted install was not offered a second
        // time.
        ShadowBuild.setManufacturer("AYN");
        controller.recreate();
        Launch.run(500);
        assertEquals(List.of("Game install interrupted", "Controller check"), titles());
    }
}
