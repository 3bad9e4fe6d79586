package com.daldenor.ds3;

import android.content.Context;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.InputDevice;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Relays the guest's force-feedback into the device rumble. The guest writes "<large> <small>"
 * (0..255) to a spool file, so a changed file is the event.
 */
final class RumbleBridge {
    private final Context context;
    private final File file;

    /**
     * Reads, silence() and apply() run on the main thread. FileObserver calls onEvent on its own
     * thread, so it only posts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FileObserver observer;
    private final List<Vibrator> active = new ArrayList<>();
    private int large, small;
    private boolean enabled = true, drawer, paused;

    // Without amplitude control, strengths below this leave the vibrator off.
    private static final int ON_THRESHOLD = 64;

    RumbleBridge(Context context, File file) {
        this.context = context;
        this.file = file;
    }

    void start() {
        File dir = file.getParentFile();
        // A second start() while watching does nothing. A file without a parent folder has nothing
        // to watch.
        if (observer != null || dir == null) return;
        dir.mkdirs();
        // This removes a spool left by an earlier run, so a read before the guest's first write
        // finds no file and yields 0 0.
        file.delete();
        // CLOSE_WRITE: the guest finished writing the spool; MOVED_TO: it was renamed into place
        String name = file.getName();
        observer = new FileObserver(dir.getPath(),
                FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
            @Override public void onEvent(int event, String changed) {
                // only the spool file matters among the folder's events
                if (name.equals(changed)) handler.post(RumbleBridge.this::read);
            }
        };
        observer.startWatching();
    }

    void close() {
        if (observer != null) {
            observer.stopWatching();
            observer = null;
        }
        reset();
    }

    // Settings switch: off, rumble goes quiet; the drawer always wins on top of that
    void setEnabled(boolean value) {
        enabled = value;
        // Enabling re-reads the spool, so the guest's current strength applies at once instead of
        // at its next write.
        if (value) read(); else silence();
    }

    void setDrawer(boolean open) {
        handler.post(() -> {
            drawer = open;
            if (open) silence(); else read();
        });
    }

    void setPaused(boolean value) {
        // same thread as the observer's reads, so the change settles in order with them
        handler.post(() -> {
            // Repeating the same state does nothing, so a second resume does not re-read.
            if (paused == value) return;
            paused = value;
            if (value) silence(); else read();
        });
    }

    // Drops the spool file and stops all rumble.
    void reset() {
        file.delete();
        silence();
    }

    // Stops every vibrator the bridge started.
    private void silence() {
        // Resetting the remembered pair makes the next nonzero read count as a change, so it is
        // applied again.
        large = small = 0;
        for (Vibrator vibrator : active) vibrator.cancel();
        active.clear();
    }

    private void read() {
        if (!enabled || drawer || paused) return;
        int big, tiny;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            // A missing file, empty line, single number or non-number all throw here and end up as
            // 0 0. Out-of-range values are clamped, e.g. "300 -5" becomes 255 0.
            String[] parts = reader.readLine().trim().split("\\s+");
            big = clamp(Integer.parseInt(parts[0]));
            tiny = clamp(Integer.parseInt(parts[1]));
        } catch (Exception notYetWritten) {
            big = tiny = 0;
        }
        // Rewriting the same pair does not restart the vibration.
        if (big == large && tiny == small) return;
        large = big;
        small = tiny;
        apply();
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    private void apply() {
        // pads first, with both actuators; the device's own vibrator after it, merged strength
        List<Vibrator> targets = new ArrayList<>();
        int[] strengths;
        List<Vibrator> pads = padVibrators();
        // With two or more actuators, the first gets large and the second small. Any further ones
        // stay idle.
        if (pads.size() >= 2) {
            targets.add(pads.get(0));
            targets.add(pads.get(1));
            strengths = new int[]{large, small};
        } else {
            if (!pads.isEmpty()) targets.add(pads.get(0));
            else {
                Vibrator device = deviceVibrator();
                if (device != null) targets.add(device);
            }
            // A single target gets the stronger motor, e.g. large 40 and small 200 give 200.
            strengths = new int[]{Math.max(large, small)};
        }
        // Only vibrators dropped as targets are cancelled here. Each remaining target is
        // re-vibrated or cancelled in the loop below.
        for (Vibrator vibrator : active)
            if (!targets.contains(vibrator)) vibrator.cancel();
        active.clear();
        for (int number = 0; number < targets.size(); number++) {
            Vibrator vibrator = targets.get(number);
            // With one strength, every index maps to strengths[0].
            int strength = strengths[Math.min(number, strengths.length - 1)];
            if (strength == 0) {
                vibrator.cancel();
                continue;
            }
            try {
                // Both waveforms repeat from index 0, so the vibration lasts until the next
                // cancel(). With amplitude control, strength 1..255 is the amplitude itself.
                if (vibrator.hasAmplitudeControl())
                    vibrator.vibrate(VibrationEffect.createWaveform(new long[]{1000},
                            new int[]{strength}, 0));
                else if (strength >= ON_THRESHOLD)
                    // Without amplitude the actuator runs at full force once the strength
                    // reaches the threshold
                    vibrator.vibrate(VibrationEffect.createWaveform(
                            new long[]{0, 1000}, 0));
                else {
                    vibrator.cancel();
                    continue;
                }
                active.add(vibrator);
            } catch (RuntimeException refused) {
                // the vibrator refused; it is simply not tracked as active
            }
        }
    }

    // The vibrators of the first game pad or joystick that has any.
    private static List<Vibrator> padVibrators() {
        List<Vibrator> vibrators = new ArrayList<>();
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            // Devices with neither gamepad nor joystick source, such as keyboards and touch
            // screens, are skipped.
            if (device == null || (device.getSources() & (InputDevice.SOURCE_GAMEPAD
                    | InputDevice.SOURCE_JOYSTICK)) == 0)
                continue;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager manager = device.getVibratorManager();
                for (int actuator : manager.getVibratorIds())
                    vibrators.add(manager.getVibrator(actuator));
            } else {
                Vibrator vibrator = device.getVibrator();
                if (vibrator != null && vibrator.hasVibrator()) vibrators.add(vibrator);
            }
            // The search stops at the first device with vibrators, so a second pad never rumbles.
            if (!vibrators.isEmpty()) return vibrators;
        }
        return vibrators;
    }

    private Vibrator deviceVibrator() {
        Vibrator vibrator;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager manager =
                    (VibratorManager) context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            vibrator = manager == null ? null : manager.getDefaultVibrator();
        } else {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        // Null when there is no vibrator hardware; apply() then has no target.
        return vibrator == null || !vibrator.hasVibrator() ? null : vibrator;
    }
}
