/*
 * Shows the HUD on a SurfaceView whose polling, animation and drawing all run as messages on one
 * HandlerThread, so the renderer and most flags are only touched there. The UI-thread surface
 * callbacks share only hasSurface, under surfaceLock. tick reads HudState (or the demo) every 100
 * ms with a player and every 250 ms without one, marks dirty on a change, and runs frame. frame
 * redraws every 33 ms while the renderer animates or a 320 ms fade runs. Polling begins only after
 * start(). stop() ends polling, deletes the alive file and quits the thread.
 */
package com.daldenor.ds3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

// The HUD on its own SurfaceView, polled and drawn on a dedicated worker thread.
final class HudSurface extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "ds3hud";

    /**
     * Poll interval with a player present. The next constants are the idle poll, the frame
     * interval of about 30 fps and the fade length.
     */
    private static final long POLL_MS = 100;
    private static final long POLL_IDLE_MS = 250;
    private static final long FRAME_MS = 33;
    private static final long FADE_MS = 320;

    /**
     * The alive file's modification time is touched at most once per interval.
     */
    private static final long ALIVE_RENEW_MS = 1000;

    private final HudView renderer = new HudView();
    private final File stateFile;
    private final File alive;
    private final String demo;
    /**
     * Uptime at construction, so demo() gets the time since the view was made.
     */
    private final long demoStart = SystemClock.uptimeMillis();

    private final HandlerThread thread;
    private final Handler worker;
    /**
     * running, animating and the stat and fade fields are only used on the worker thread and need
     * no locking.
     */
    private boolean running;
    private boolean animating;
    private long aliveTouched;
    private final Object surfaceLock = new Object();
    private boolean hasSurface;
    private boolean software;
    /**
     * Volatile because setPaused writes it on the caller's thread.
     */
    private volatile boolean paused;
    /**
     * Starts true so the first frame draws even if the state never changes.
     */
    private boolean dirty = true;
    /**
     * Stays null until the first state, which prevents a fade at startup.
     */
    private Boolean lastInGame;
    /**
     * 0 means no fade is in progress.
     */
    private long fadeStart;
    private final Paint fadePaint = new Paint();

    // Draw timing, collected on the worker thread.
    private long statNanos, statMax;
    private int statFrames;
    private long statSince;

    // In demo mode there is no alive file, so nothing gets renewed.
    HudSurface(Context context, File stateFile, String gameDir, String demo, File alive) {
        super(context);
        this.alive = demo == null ? alive : null;
        this.stateFile = stateFile;
        this.demo = demo;
        getHolder().setFormat(PixelFormat.OPAQUE);
        getHolder().addCallback(this);
        thread = new HandlerThread("DS3 HUD", android.os.Process.THREAD_PRIORITY_DEFAULT);
        thread.start();
        worker = new Handler(thread.getLooper());
        // Names, fonts and art load on the worker, off the UI thread. The queue runs in order, so
        // this finishes before the tick posted by a later start().
        worker.post(() -> {
            HudText names = HudText.load(gameDir, "engus");
            renderer.setNames(names);
            renderer.setFonts(HudFont.load(gameDir, "tsukuminpro"), HudFont.load(gameDir, "tsukuoldminpro"));
            Log.i(TAG, "hud: item names " + (names.loaded() ? "loaded" : "not found (icons only)"));
            HudArt art = new HudArt(context.getFilesDir(), gameDir);
            Log.i(TAG, "hud: game art " + (art.ensure() ? "ready" : "not available (the fallback theme)"));
            renderer.setArt(art);
            dirty = true;
        });
    }

    HudSurface(Context context, File stateFile, String gameDir, String demo) {
        this(context, stateFile, gameDir, demo, null);
    }

    // Draws the HUD on the CPU or the GPU, as ctrl_ui_software in the config file and the device decide.
    void chooseCanvas(File config) {
        // software is set on the worker, where present() reads it.
        worker.post(() -> {
            String raw = CtrlSettings.iniValue(config, CtrlSettings.UI_SOFTWARE_KEY);
            CtrlSettings.Device device = CtrlSettings.device();
            software = CtrlSettings.uiSoftwareOn(raw, device);
            Log.i(TAG, "hud: drawn with the " + (software ? "CPU (lockCanvas)" : "GPU (lockHardwareCanvas)")
                    + "; ctrl_ui_software=" + (raw == null ? "auto (missing)" : raw)
                    + ", " + device.gpu);
            dirty = true;
        });
    }

    void setPaused(boolean paused) {
        // Without a running frame loop nothing would redraw, so one frame runs here.
        this.paused = paused;
        worker.post(() -> {
            renderer.setPaused(paused);
            dirty = true;
            if (running && !animating) frame.run();
        });
    }

    void start() {
        worker.post(() -> {
            running = true;
            // Removing a pending tick first keeps repeated start() calls from running two poll
            // chains.
            worker.removeCallbacks(tick);
            worker.post(tick);
        });
    }

    void stop() {
        worker.post(() -> {
            running = false;
            if (alive != null) alive.delete();
        });
        // quitSafely still runs messages already due, including the one posted above, but drops
        // delayed ticks and frames.
        thread.quitSafely();
    }

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            HudState state = demo != null ? HudState.demo(SystemClock.uptimeMillis() - demoStart)
                    : HudState.read(stateFile);
            // null means every read attempt was torn. The renderer is left alone and the poll
            // retries after 100 ms.
            if (state == null) {
                worker.postDelayed(this, POLL_MS);
                return;
            }
            // A true result from either call marks the frame for redrawing.
            if (renderer.setState(state)) dirty = true;
            if (renderer.prepare()) dirty = true;
            // A change between game and idle starts a fade, except on the very first state.
            boolean inGame = renderer.inGame();
            if (lastInGame == null || lastInGame != inGame) {
                if (lastInGame != null) fadeStart = SystemClock.uptimeMillis();
                lastInGame = inGame;
                dirty = true;
            }
            // Runs frame only when no frame loop is pending, to avoid a second chain of redraws.
            if (!animating) frame.run();
            if (alive != null && state.player) renew();
            // Poll less often while there is no player.
            worker.postDelayed(this, state.player ? POLL_MS : POLL_IDLE_MS);
        }
    };

    private void renew() {
        long now = SystemClock.uptimeMillis();
        // aliveTouched 0 means never renewed. Otherwise a call 400 ms after the last renewal
        // returns early.
        if (aliveTouched != 0 && now - aliveTouched < ALIVE_RENEW_MS) return;
        aliveTouched = now;
        try {
            // A false result, for example when the file is missing, creates it empty and then sets
            // the time again.
            if (!alive.setLastModified(System.currentTimeMillis())) {
                new FileOutputStream(alive).close();
                alive.setLastModified(System.currentTimeMillis());
            }
        } catch (IOException | RuntimeException ex) {
            Log.w(TAG, "hud: renewal file " + alive + ": " + ex);
        }
    }

    // Keeps redrawing while something animates or fades; stops rescheduling once everything is still.
    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                // Clearing animating lets tick, setPaused or surfaceChanged start the loop again
                // after a restart.
                animating = false;
                return;
            }
            long now = SystemClock.uptimeMillis();
            boolean moving = renderer.animate(now);
            boolean fading = fadeStart != 0 && now - fadeStart < FADE_MS;
            // A fade past its end still has fadeStart set: that frame draws it without the overlay.
            if (moving || fadeStart != 0 || dirty) present(now);
            // The loop reschedules only while the renderer moves or the fade is under 320 ms.
            animating = moving || fading;
            if (animating) worker.postDelayed(this, FRAME_MS);
        }
    };

    private void present(long now) {
        int w = renderer.getWidth();
        int h = renderer.getHeight();
        if (w <= 0 || h <= 0) return;
        // Fade progress runs from 0 to 1. At 160 ms into the 320 ms fade it is 0.5.
        float fade = fadeStart == 0 ? 1f : Math.min(1f, (now - fadeStart) / (float) FADE_MS);
        // The lock is held through the draw, so surfaceDestroyed waits until the canvas has been
        // posted.
        synchronized (surfaceLock) {
            if (!hasSurface) return;
            Canvas canvas = null;
            try {
                canvas = software ? getHolder().getSurface().lockCanvas(null)
                        : getHolder().getSurface().lockHardwareCanvas();
                long start = System.nanoTime();
                renderer.draw(canvas);
                if (fade < 1f) {
                    // A smoothstep of the progress scales an alpha of up to 230. At 0.5, 0.25 × 2
                    // = 0.5 gives 115, at 0 the alpha is 230 and at 1 it is 0.
                    int black = Math.round((1 - fade * fade * (3 - 2 * fade)) * 230);
                    fadePaint.setColor(Color.argb(black, 0, 0, 0));
                    canvas.drawRect(0, 0, w, h, fadePaint);
                } else {
                    // A full fade clears fadeStart, so later frames no longer redraw just for the
                    // fade.
                    fadeStart = 0;
                }
                // dirty is cleared only after a successful draw. A thrown draw leaves it set for
                // the next tick.
                dirty = false;
                stat(System.nanoTime() - start, now);
            } catch (RuntimeException ex) {
                Log.w(TAG, "hud: draw failed", ex);
            } finally {
                if (canvas != null) {
                    try {
                        // Every locked canvas is posted back, even after a failed draw, and unlock
                        // errors are swallowed.
                        getHolder().getSurface().unlockCanvasAndPost(canvas);
                    } catch (RuntimeException ignore) {
                    }
                }
            }
        }
    }

    // Logs the average and worst draw time about every ten seconds.
    private void stat(long nanos, long now) {
        // Over 300 frames totalling 1.5e9 ns, the logged average is 1.5e9 / 1e6 / 300 = 5.00 ms.
        statNanos += nanos;
        statMax = Math.max(statMax, nanos);
        statFrames++;
        if (statSince == 0) statSince = now;
        if (now - statSince >= 10_000) {
            Log.i(TAG, String.format(Locale.US, "hud: %d frames in %.1f s, record avg %.2f ms, max %.2f ms (%s)",
                    statFrames, (now - statSince) / 1000f,
                    statNanos / 1e6 / statFrames, statMax / 1e6,
                    renderer.inGame() ? "game" : "idle"));
            statSince = now;
            // The sums and the worst time restart with each window.
            statNanos = statMax = 0;
            statFrames = 0;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        synchronized (surfaceLock) {
            // This only records that a surface exists. present() also needs a size from
            // renderer.layout, which surfaceChanged sets.
            hasSurface = true;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Layout is posted to the worker so the renderer stays single-threaded.
        worker.post(() -> {
            renderer.layout(w, h);
            dirty = true;
            if (!animating) frame.run();
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (surfaceLock) {
            hasSurface = false;
        }
    }

    // Renders the HUD into a PNG file every five seconds on a low-priority thread, until interrupted.
    static Thread preview(File filesDir, File stateFile, String gameDir, File out) {
        Thread thread = new Thread(() -> {
            // Uses its own HudView, separate from any surface's renderer.
            HudView view = new HudView();
            view.setNames(HudText.load(gameDir, "engus"));
            view.setFonts(HudFont.load(gameDir, "tsukuminpro"), HudFont.load(gameDir, "tsukuoldminpro"));
            HudArt art = new HudArt(filesDir, gameDir);
            Log.i(TAG, "hud preview: game art " + (art.ensure() ? "ready" : "not available"));
            view.setArt(art);
            view.layout(1240, 1080);
            Bitmap bitmap = Bitmap.createBitmap(1240, 1080, Bitmap.Config.ARGB_8888);
            while (!Thread.currentThread().isInterrupted()) {
                HudState state = HudState.read(stateFile);
                // A null (torn) read keeps the previous state.
                if (state != null) view.setState(state);
                view.prepare();
                // Steps animations up to 40 times at the current time, stopping once nothing
                // moves, so the snapshot shows them settled.
                for (int i = 0; i < 40 && view.animate(SystemClock.uptimeMillis()); i++) {
                }
                view.draw(new Canvas(bitmap));
                // Writing to a .tmp file and renaming it means out is only replaced by a fully
                // written PNG.
                File tmp = new File(out.getPath() + ".tmp");
                try (FileOutputStream fos = new FileOutputStream(tmp)) {
                    if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) throw new IOException("PNG not written");
                } catch (IOException ex) {
                    Log.w(TAG, "hud preview: " + ex);
                    // Without a temporary file the rename below fails and the last good PNG stays.
                    tmp.delete();
                }
                tmp.renameTo(out);
                try {
                    // The interrupt during sleep clears the flag, so the loop needs the break.
                    Thread.sleep(5000);
                } catch (InterruptedException ignore) {
                    break;
                }
            }
        }, "DS3 HUD preview");
        // Low priority keeps the periodic render from competing with other threads.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        return thread;
    }
}
