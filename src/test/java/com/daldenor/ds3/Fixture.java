package com.daldenor.ds3;

import android.content.Context;
import android.os.Environment;

import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Test data: a game folder, and native code for it made by the stand-ins. */
final class Fixture {

    static final String TITLE = "CUSA03388";

    /** A game folder with the files the app and the build read. */
    static File game(String title) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "Games/" + title);
        write(new File(dir, "sce_sys/param.sfo"), PkgMaker.sfo(title, "gd", "01.00"));
        write(new File(dir, "eboot.bin"), ("eboot of " + title + " ").repeat(3000)
                .getBytes(StandardCharsets.UTF_8));
        write(new File(dir, "sce_module/libc.prx"), new byte[] {1, 2, 3});
        write(new File(dir, "sce_module/libSceFios2.prx"), new byte[] {4, 5, 6});
        return dir;
    }

    /** Prepares the image in base/data and builds aot/libbbaot.so + .json into the game folder. */
    static void nativeCode(Context context, File game) throws Exception {
        File base = new File(context.getFilesDir(), "bbport");
        File data = new File(base, "data");
        data.mkdirs();
        run(List.of(lib("bb-prepare"), game.getPath(), data.getPath()), base);
        File bundle = new File(base, "fixture-bundle");
        write(new File(bundle, "runtime.txt"), "bundle".getBytes(StandardCharsets.UTF_8));
        File out = new File(game, "aot");
        out.mkdirs();
        List<String> argv = new ArrayList<>(AotBuild.command(lib("bbrecomp"),
                new File(data, "boot-linked.bin").getPath(), game.getPath(), bundle.getPath(),
                new File("stubs/assets/recomp/variants").getAbsolutePath(), out.getPath(), 1,
                false, null));
        run(argv, base);
        new File(out, "compile.txt").delete();
    }

    /** Makes {@code game} the chosen game folder, as the folder picker would. */
    static void choose(Context context, File game) {
        context.getSharedPreferences("bloodborne", Context.MODE_PRIVATE).edit()
                .putString("game_dir", game.getPath()).commit();
    }

    /** The game folder {@link #TITLE} with native code for it, chosen: a game ready to start. */
    static File readyGame(Context context) throws Exception {
        File game = game(TITLE);
        nativeCode(context, game);
        choose(context, game);
        return game;
    }

    /** Starts MainActivity with a ready game (see {@link #readyGame}); waiting is the caller's. */
    static ActivityController<MainActivity> startGame(Context context) throws Exception {
        readyGame(context);
        return Launch.startMainActivity();
    }

    /** The file's text, or "" while it cannot be read (missing, say). */
    static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    static String lib(String name) {
        return new File("stubs/lib/lib" + name + ".so").getAbsolutePath();
    }

    static void write(File f, byte[] bytes) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    private static void run(List<String> argv, File dir) throws Exception {
        dir.mkdirs();
        Process p = new ProcessBuilder(argv).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException(argv.get(0) + " failed: " + out);
    }
}
