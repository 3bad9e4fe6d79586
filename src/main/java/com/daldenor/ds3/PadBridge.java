package com.daldenor.ds3;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Carries the physical gamepad (after face swap and remap) and the touch controls to the game: the
 * merged state is written to the pad state file the game runtime reads. Events arrive on the UI
 * thread; the file is written on one background thread, which always writes the latest state.
 */
final class PadBridge {

    /** Button names, in the order of ButtonRemapDialog's rows; also the order in the file. */
    static final String[] BUTTONS = {
            "cross", "circle", "square", "triangle", "l1", "r1", "l2", "r2", "l3", "r3",
            "options", "touchpad", "up", "down", "left", "right"
    };

    private final File file;
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "pad-state");
        t.setDaemon(true);
        return t;
    });

    private Map<String, String> remap = new HashMap<>();
    private boolean faceSwap;
    /** Physical pad, as reported: key buttons, hat directions, axes 0..255. */
    private final Set<String> keys = new HashSet<>();
    private final Set<String> hat = new HashSet<>();
    private int lx = 128, ly = 128, rx = 128, ry = 128, l2, r2;
    /** Touch controls, the last snapshot from virtual(). */
    private Set<String> touch = Collections.emptySet();
    private int vlx = 128, vly = 128, vrx = 128, vry = 128, vl2, vr2;
    private boolean vLeft, vRight;

    /** The last state handed to the writer, without seq (UI thread only). */
    private String last;
    /** Guarded by this: the state waiting for the writer, null when none. */
    private String pending;
    private boolean closed;
    /** Writer thread only. */
    private long seq;

    PadBridge(File stateFile) {
        file = stateFile;
        publish();  // a neutral state replaces whatever an earlier run left held
    }

    /** Parses the saved remap ("from=to,from=to"); null or "" gives an empty map. */
    static Map<String, String> parse(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null) return map;
        for (String pair : text.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return map;
    }

    static String format(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (sb.length() > 0) sb.append(',');
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /** The button as the device reports it, before face swap and remap; null for other keys. */
    static String reported(KeyEvent e) {
        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_BUTTON_A: return "cross";
            case KeyEvent.KEYCODE_BUTTON_B: return "circle";
            case KeyEvent.KEYCODE_BUTTON_X: return "square";
            case KeyEvent.KEYCODE_BUTTON_Y: return "triangle";
            case KeyEvent.KEYCODE_BUTTON_L1: return "l1";
            case KeyEvent.KEYCODE_BUTTON_R1: return "r1";
            case KeyEvent.KEYCODE_BUTTON_L2: return "l2";
            case KeyEvent.KEYCODE_BUTTON_R2: return "r2";
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return "l3";
            case KeyEvent.KEYCODE_BUTTON_THUMBR: return "r3";
            case KeyEvent.KEYCODE_BUTTON_START: return "options";
            case KeyEvent.KEYCODE_BUTTON_SELECT: return "touchpad";
            case KeyEvent.KEYCODE_DPAD_UP: return "up";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "down";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "left";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "right";
            default: return null;
        }
    }

    static boolean isFace(String b) {
        return "cross".equals(b) || "circle".equals(b) || "square".equals(b)
                || "triangle".equals(b);
    }

    /** Applies a remap (button name to the name it sends, "none" for nothing) at once. */
    void remap(Map<String, String> map) {
        remap = new HashMap<>(map);
        publish();
    }

    /** Swapped: the pad reports its face buttons mirrored (cross/circle, square/triangle). */
    void setFaceSwap(boolean swap) {
        faceSwap = swap;
        publish();
    }

    boolean key(KeyEvent e) {
        String b = reported(e);
        if (b == null) return false;
        if (e.getAction() == KeyEvent.ACTION_DOWN) keys.add(b);
        else if (e.getAction() == KeyEvent.ACTION_UP) keys.remove(b);
        publish();
        return true;
    }

    boolean motion(MotionEvent e) {
        if (!e.isFromSource(InputDevice.SOURCE_JOYSTICK)
                || e.getActionMasked() != MotionEvent.ACTION_MOVE) return false;
        lx = stick(e.getAxisValue(MotionEvent.AXIS_X));
        ly = stick(e.getAxisValue(MotionEvent.AXIS_Y));
        rx = stick(e.getAxisValue(MotionEvent.AXIS_Z));
        ry = stick(e.getAxisValue(MotionEvent.AXIS_RZ));
        // Pads report the triggers either as LTRIGGER/RTRIGGER or as BRAKE/GAS.
        l2 = trigger(Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                e.getAxisValue(MotionEvent.AXIS_BRAKE)));
        r2 = trigger(Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                e.getAxisValue(MotionEvent.AXIS_GAS)));
        float hx = e.getAxisValue(MotionEvent.AXIS_HAT_X);
        float hy = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
        hat.clear();
        if (hx < -0.5f) hat.add("left"); else if (hx > 0.5f) hat.add("right");
        if (hy < -0.5f) hat.add("up"); else if (hy > 0.5f) hat.add("down");
        publish();
        return true;
    }

    /**
     * A full snapshot of the touch controls. A held touch stick overrides the physical one; the
     * buttons are taken as they are, without swap or remap.
     */
    void virtual(Set<String> buttons, int lx, int ly, int rx, int ry,
                 boolean leftHeld, boolean rightHeld, int l2, int r2) {
        touch = buttons;
        vlx = lx; vly = ly; vrx = rx; vry = ry;
        vLeft = leftHeld; vRight = rightHeld;
        vl2 = l2; vr2 = r2;
        publish();
    }

    /** Stops writing; a state already waiting is still written. */
    void close() {
        synchronized (this) { closed = true; }
        writer.shutdown();
    }

    /** Same as the touch sticks: a 0.12 dead zone, then -1..1 to 0..255. */
    private static int stick(float v) {
        if (Math.abs(v) < 0.12f) return 128;
        return Math.max(0, Math.min(255, Math.round((v + 1f) * 127.5f)));
    }

    private static int trigger(float v) {
        return Math.max(0, Math.min(255, Math.round(v * 255f)));
    }

    /** What a reported physical button sends: face swap first, then the remap; null for none. */
    private String sends(String b) {
        if (faceSwap) {
            switch (b) {
                case "cross": b = "circle"; break;
                case "circle": b = "cross"; break;
                case "square": b = "triangle"; break;
                case "triangle": b = "square"; break;
            }
        }
        String to = remap.getOrDefault(b, b);
        return "none".equals(to) ? null : to;
    }

    /** Physical trigger value routed by the remap: to a trigger as a value, else as a button. */
    private void trigger(Set<String> on, int[] out, String b, int value) {
        String to = sends(b);
        if ("l2".equals(to)) out[0] = Math.max(out[0], value);
        else if ("r2".equals(to)) out[1] = Math.max(out[1], value);
        else if (to != null && value >= 128) on.add(to);
    }

    private void publish() {
        Set<String> on = new HashSet<>(touch);
        for (String b : keys) on.add(sends(b));
        for (String b : hat) on.add(sends(b));
        int[] triggers = {vl2, vr2};
        trigger(on, triggers, "l2", l2);
        trigger(on, triggers, "r2", r2);
        StringBuilder sb = new StringBuilder("buttons=");
        String comma = "";
        for (String b : BUTTONS) {
            if (!on.contains(b)) continue;
            sb.append(comma).append(b);
            comma = ",";
        }
        sb.append("\nlx=").append(vLeft ? vlx : lx).append("\nly=").append(vLeft ? vly : ly)
                .append("\nrx=").append(vRight ? vrx : rx).append("\nry=").append(vRight ? vry : ry)
                .append("\nl2=").append(triggers[0]).append("\nr2=").append(triggers[1])
                .append('\n');
        String state = sb.toString();
        if (state.equals(last)) return;
        last = state;
        synchronized (this) {
            if (closed) return;
            boolean queued = pending != null;
            pending = state;
            // A write already queued picks up the newer state, so writes never pile up.
            if (!queued) writer.execute(this::write);
        }
    }

    /** Writes <file>.tmp, then renames it over the file, so a reader never sees half a state. */
    private void write() {
        String state;
        synchronized (this) {
            state = pending;
            pending = null;
        }
        File tmp = new File(file.getPath() + ".tmp");
        File dir = file.getParentFile();
        if (dir != null) dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(("seq=" + ++seq + "\n" + state).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return;  // the next change tries again
        }
        tmp.renameTo(file);
    }
}
