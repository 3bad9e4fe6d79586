package com.daldenor.ds3;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;

/** Java side of the native presenter in libbbpresent.so: hands it the surface of a
 * SurfaceHolder and the display rotation. Most calls are no-ops until start() has been called.
 */
public final class BbPresent {

    static {
        System.loadLibrary("bbpresent");
    }

    private static boolean used;
    private static SurfaceHolder.Callback callback;
    private static SurfaceHolder attached;
    private static WeakReference<Activity> rotationHost;
    private static DisplayManager displays;
    private static DisplayManager.DisplayListener rotationListener;
    private static int lastRotation = -1;

    /** Start the native presenter on {@code staging} and attach it to {@code top}'s surface.
     * Returns a status line for the logs.
     */
    public static synchronized String start(SurfaceHolder top, String staging) {
        String status = nativeStart(staging);
        // Marked used even when the start failed, so later calls still reach the native side.
        used = true;
        // On a failed start no surface callback is attached, and the native status is returned
        // unchanged.
        if (!status.equals("present running")) return status;
        // Detach from the previous holder so only the newest holder feeds surfaces to the
        // presenter.
        if (attached != null && callback != null) attached.removeCallback(callback);
        attached = top;
        callback = new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) { setSurface(holder.getSurface()); }
            @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {}
            @Override public void surfaceDestroyed(SurfaceHolder holder) { setSurface(null); }
        };
        top.addCallback(callback);
        // The callback is added after the surface may already exist, so a valid surface is passed
        // now. Otherwise null is passed until surfaceCreated.
        setSurface(top.getSurface().isValid() ? top.getSurface() : null);
        return "bridge running: bionic present on " + staging;
    }

    /**
     * Synchronized on the class lock, so surface changes from callbacks never interleave with
     * start, stop or rotation calls.
     */
    private static synchronized void setSurface(Surface surface) {
        nativeSetSurface(surface);
    }

    /** Tell the presenter to hold (or stop holding) its last frame. */
    public static synchronized void setHold(boolean hold) {
        if (used) nativeSetHold(hold);
    }

    /** Start following the display rotation of {@code activity} and pass it to the presenter
     * in degrees.
     */
    public static synchronized void watchRotation(Activity activity) {
        if (!used) return;
        // The weak reference keeps this static field from holding the activity alive. A repeat
        // call only swaps the host.
        rotationHost = new WeakReference<>(activity);
        // The listener is registered once per start/stop cycle, however often watchRotation is
        // called.
        if (rotationListener == null) {
            displays = (DisplayManager) activity.getApplicationContext().getSystemService(Context.DISPLAY_SERVICE);
            if (displays != null) {
                rotationListener = new DisplayManager.DisplayListener() {
                    @Override public void onDisplayAdded(int id) { updateRotation(); }
                    @Override public void onDisplayRemoved(int id) { updateRotation(); }
                    @Override public void onDisplayChanged(int id) { updateRotation(); }
                };
                // The main-looper handler delivers display callbacks on the UI thread.
                displays.registerDisplayListener(rotationListener,
                    new Handler(Looper.getMainLooper()));
            }
        }
        updateRotation();
    }

    public static synchronized void updateRotation() {
        Activity activity = rotationHost == null ? null : rotationHost.get();
        if (activity == null || !used) return;
        Display display;
        // A display that cannot be read skips this update; lastRotation stays as it was.
        try {
            if (Build.VERSION.SDK_INT >= 30) display = activity.getDisplay();
            else //noinspection deprecation
                display = activity.getWindowManager().getDefaultDisplay();
        } catch (RuntimeException e) { return; }
        if (display == null) return;
        int degrees;
        switch (display.getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: degrees = 0; break;
        }
        // lastRotation starts at -1, so the first reading is always sent. After that, only changes
        // reach native code.
        if (degrees == lastRotation) return;
        lastRotation = degrees;
        nativeSetRotation(degrees);
    }

    /** Frames presented since start. */
    public static long frames() {
        // Unlike framesIfLoaded, this reaches native code even before start(), and it does not
        // take the class lock.
        return nativeFrames();
    }

    /** Like {@link #frames}, but returns 0 unless {@code start()} has been called. */
    public static long framesIfLoaded() {
        return used ? nativeFrames() : 0;
    }

    /** Stop following rotation and shut the native presenter down. */
    public static synchronized void stop() {
        if (displays != null && rotationListener != null) displays.unregisterDisplayListener(rotationListener);
        rotationListener = null;
        rotationHost = null;
        if (attached != null && callback != null) attached.removeCallback(callback);
        attached = null;
        callback = null;
        // Resetting to -1 makes the next watchRotation resend the rotation after a restart.
        lastRotation = -1;
        nativeShutdown();
    }

    private static native String nativeStart(String staging);

    private static native void nativeSetSurface(Surface top);

    private static native void nativeSetRotation(int degrees);

    private static native void nativeSetHold(boolean hold);

    private static native long nativeFrames();

    private static native void nativeShutdown();
}
