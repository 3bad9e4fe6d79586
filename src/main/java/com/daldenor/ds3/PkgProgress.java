package com.daldenor.ds3;

import java.util.Locale;

/**
 * Turns the installer's {@code progress <done> <total> [label]} lines
 * into the text the dialog shows: the amount done, a percentage and a
 * time left derived from the smoothed speed.
 */
final class PkgProgress {

    // The speed is sampled at most once per window and smoothed.
    private static final long WINDOW = 1000;
    private static final double SMOOTHING = 0.25;

    String label = "";
    long done;
    long total;

    private long sampleAt = -1;
    private long sampleDone;
    private double rate;
    private long firstAt = -1;

    /**
     * Parses one installer stdout line: {@code progress <bytes> <total>
     * [label]}. Returns false when the line is not a progress message
     * (log lines also go through here, so malformed input is normal).
     */
    boolean feed(String line, long now) {
        line = line.trim();
        if (!line.startsWith("progress ")) return false;
        // The limit of 4 keeps a label's inner spaces in f[3]; a line with fewer than three fields
        // fails on f[2] and lands in the catch, like an unparsable number.
        String[] f = line.split("\\s+", 4);
        long bytes, total;
        try {
            bytes = Long.parseLong(f[1]);
            total = Long.parseLong(f[2]);
            if (bytes < 0 || total < 0) return false;
        } catch (RuntimeException e) {
            return false;
        }
        // A line without a label passes null, which keeps the current label and its speed history.
        update(bytes, total, f.length > 3 ? f[3].trim() : null, now);
        return true;
    }

    /** Updates the position (and label, when one is given). */
    void update(long bytes, long total, String label, long now) {
        // With a known total, done is clamped to it: bytes 120 of total 100 gives done 100. With
        // total 0 the bytes pass through.
        done = Math.min(bytes, total > 0 ? total : bytes);
        this.total = total;
        if (label != null && !label.equals(this.label)) {
            this.label = label;
            // Resetting firstAt makes the next sample restart the clock for the new label.
            rate = 0; // The speeds of two packages are not comparable.
            firstAt = -1;
            sampleAt = -1;
        }
        // The first sample only starts the clock.
        if (firstAt < 0) {
            firstAt = sampleAt = now;
            sampleDone = done;
            return;
        }
        long elapsed = now - sampleAt;
        if (elapsed >= WINDOW) {
            // Bytes per second over the last window. The first measurement replaces a zero rate,
            // and later ones move a quarter of the way: rate 1000, instant 2000 gives 1250.
            double instant = (done - sampleDone) * 1000.0 / elapsed;
            rate = rate == 0 ? instant : rate + (instant - rate) * SMOOTHING;
            sampleAt = now;
            sampleDone = done;
        }
    }

    /** 0-1000 for the bar, or -1 without a recorded total. */
    int permille() {
        return total > 0 ? (int) Math.min(1000, done * 1000 / total) : -1;
    }

    int percent() {
        return total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
    }

    /** "3403.0 / 8570.0 MB" or, without a total, the bytes done so far. */
    String amount() {
        if (total <= 0) return bytes(done);
        double unit = total >= 1L << 30 ? (1L << 30) : (1L << 20);
        String name = total >= 1L << 30 ? "GB" : "MB";
        return String.format(Locale.ROOT, "%.1f / %.1f %s",
                done / unit, total / unit, name);
    }

    static String bytes(long n) {
        if (n >= 1L << 30) {
            return String.format(Locale.ROOT, "%.1f GB", n / (double) (1L << 30));
        }
        return String.format(Locale.ROOT, "%.1f MB", n / (double) (1L << 20));
    }

    /**
     * Seconds left at the smoothed speed, or -1 when no credible
     * estimate exists (no total, no speed yet, under three seconds in,
     * or done).
     */
    long secondsLeft(long now) {
        // The three seconds count from the first sample of the current label.
        if (total <= 0 || rate <= 0 || firstAt < 0 || now - firstAt < 3000
                || done >= total) {
            return -1;
        }
        return Math.round((total - done) / rate);
    }

    static String left(long seconds) {
        if (seconds < 0) return "";
        if (seconds < 60) return "less than a minute left";
        // Rounds to the nearest minute: 89 s gives (89+30)/60 = 1, 90 s gives 2.
        long minutes = (seconds + 30) / 60;
        if (minutes < 90) return "about " + minutes + " min left";
        // For example, 95 minutes reads "about 1 h 35 min left".
        return "about " + (minutes / 60) + " h " + (minutes % 60) + " min left";
    }

    String detail(long now) {
        StringBuilder d = new StringBuilder(amount());
        if (total > 0) d.append(" · ").append(percent()).append('%');
        String eta = left(secondsLeft(now));
        if (!eta.isEmpty()) d.append(" · ").append(eta);
        return d.toString();
    }
}
