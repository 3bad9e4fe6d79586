/*
 * Starts MainActivity with a game that Fixture.readyGame built and chose, then waits for the
 * runtime's log to fill and checks that the game is running and that the log names the game
 * folder's path.
 */
package com.daldenor.ds3;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h400dp-land")
public class GameStartTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void host() {
        Launch.host();
    }

    @After
    public void end() {
        if (controller != null) controller.get().stopGame(null);
    }

    /** With a game folder and native code, the start runs the runtime and its log fills. */
    @Test
    public void gameStartsWithNativeCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File game = Fixture.readyGame(app);
        controller = Launch.startMainActivity();
        MainActivity a = controller.get();
        File log = new File(a.base(), "logs/android-game.log");
        // Polls up to 60 times at 200 ms, about 12 seconds, until the log exists and is non-empty,
        // then runs 1500 ms more before checking.
        for (int i = 0; i < 60 && !(log.isFile() && log.length() > 0); i++) Launch.run(200);
        Launch.run(1500);
        assertTrue(a.gameRunning());
        String text = Fixture.read(log);
        System.out.println(text);
        // The log is passed as the message, so a failure shows what the runtime wrote.
        assertTrue(text, text.contains(game.getPath()));
    }
}
