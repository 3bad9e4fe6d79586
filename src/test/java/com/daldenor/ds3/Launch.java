package com.daldenor.ds3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine, the host's part and no more: the APK's native library folder
 * is stubs/lib, MainActivity starts from its launcher intent, the main looper runs a few seconds,
 * and the screen is written to target/screen.png. Run: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w820dp-h400dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /** Sets the native library folder to stubs/lib, as the phone's installer would. */
    static void host() {
        ShadowLog.stream = System.out;
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                new File("stubs/lib").getAbsolutePath();
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.daldenor.ds3", MainActivity.class.getName());
    }

    /** Lets the main looper run for about {@code ms} milliseconds of real time; the app's clock
     *  moves with it, so delayed tasks (on the main and the app's own threads) come due. */
    static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void start() throws Exception {
        host();
        Activity a = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        run(Long.getLong("seconds", 4) * 1000);
        screenshot(a, new File("target/screen.png"));
        System.out.println("screen: target/screen.png");
    }
}
