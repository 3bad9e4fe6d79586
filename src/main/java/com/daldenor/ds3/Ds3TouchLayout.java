package com.daldenor.ds3;

/** On-screen pad geometry: each element's centre as fractions of the screen
 * size, its own scale and visibility, plus a global size and opacity. */
final class Ds3TouchLayout {
    /**
     * Indices into the per-element arrays. COUNT must stay one past the last index.
     */
    static final int LEFT_STICK = 0;
    static final int RIGHT_STICK = 1;
    static final int DPAD = 2;
    static final int CROSS = 3;
    static final int CIRCLE = 4;
    static final int SQUARE = 5;
    static final int TRIANGLE = 6;
    static final int L3 = 7;
    static final int R3 = 8;
    static final int L1 = 9;
    static final int L2 = 10;
    static final int TOUCHPAD = 11;
    static final int OPTIONS = 12;
    static final int R2 = 13;
    static final int R1 = 14;
    static final int COUNT = 15;

    /**
     * Element centres as fractions of the screen width and height, so they survive a resolution
     * change.
     */
    final float[] x = new float[COUNT];
    final float[] y = new float[COUNT];
    final float[] scale = new float[COUNT];
    final boolean[] visible = new boolean[COUNT];
    float size = 1.0f;     // global scale
    float opacity = 1.0f;

    /**
     * d is the base unit in pixels, and every offset is a multiple of it. W and H are at least 1
     * to avoid dividing by zero. Example: w=2000, h=1000, d=100 gives top=105 and puts L2 at
     * (0.053, 0.105).
     */
    static Ds3TouchLayout defaults(int w, int h, float d) {
        Ds3TouchLayout l = new Ds3TouchLayout();
        float W = Math.max(1, w), H = Math.max(1, h);
        // Top row: a small margin under the screen top.
        float top = d * 0.45f + h * TOP_SAFE;
        // Shoulders: L1/L2 on the left, R1/R2 mirrored on the right.
        float shoulderX = 1.06f * d / W;
        l.set(L2, shoulderX, top / H);
        l.set(L1, shoulderX, (top + 0.95f * d) / H);
        l.set(R2, 1 - shoulderX, top / H);
        l.set(R1, 1 - shoulderX, (top + 0.95f * d) / H);
        // Touchpad and Options either side of the centre, on the shoulder row.
        float tpHalf = 1.15f * d / W;
        l.set(TOUCHPAD, 0.5f - tpHalf, top / H);
        l.set(OPTIONS, 0.5f + tpHalf, top / H);
        // Left stick near the bottom-left corner.
        float bottomBase = 1.85f * d;
        l.set(LEFT_STICK, 1.8f * d / W, 1 - bottomBase / H);
        // L3 and R3 share one row near the bottom corners.
        float thumbBaseX = 3.0f * d / W;
        float thumbY = 1 - 0.55f * d / H;
        l.set(L3, thumbBaseX, thumbY);
        l.set(DPAD, 4.4f * d / W, 1 - 1.25f * d / H);
        // Face buttons in a diamond around (faceX, faceY).
        float faceX = 1 - 1.9f * d / W;
        float faceY = 1 - 1.9f * d / H;
        float faceSpread = FACE_SPREAD * d;
        float faceDx = faceSpread / W;
        float faceDy = faceSpread / H;
        l.set(CROSS, faceX, faceY + faceDy);
        l.set(CIRCLE, faceX + faceDx, faceY);
        l.set(SQUARE, faceX - faceDx, faceY);
        l.set(TRIANGLE, faceX, faceY - faceDy);
        // R3 mirrors L3.
        l.set(R3, 1 - thumbBaseX, thumbY);
        float rightStickX = 1 - 4.6f * d / W;
        l.set(RIGHT_STICK, rightStickX, 1 - 1.3f * d / H);
        // Pushes defaults that fall off a small screen or into the top-centre clearance back into
        // range.
        l.clampAll((int) W, (int) H, d);
        return l;
    }

    private void set(int i, float px, float py) {
        x[i] = px;
        y[i] = py;
        scale[i] = 1.0f;
        visible[i] = true;
    }

    Ds3TouchLayout copy() {
        Ds3TouchLayout o = new Ds3TouchLayout();
        System.arraycopy(x, 0, o.x, 0, COUNT);
        System.arraycopy(y, 0, o.y, 0, COUNT);
        System.arraycopy(scale, 0, o.scale, 0, COUNT);
        System.arraycopy(visible, 0, o.visible, 0, COUNT);
        o.size = size;
        o.opacity = opacity;
        return o;
    }

    float pixelX(int i, int w) { return x[i] * w; }

    float pixelY(int i, int h) { return y[i] * h; }

    static float clampScale(float v) {
        // NaN or infinity gives 1.0. The range matches MIN_SCALE..MAX_SCALE.
        return Float.isFinite(v) ? Math.max(MIN_SCALE, Math.min(MAX_SCALE, v)) : 1.0f;
    }

    /**
     * Moves element i's centre to (tx, ty) in pixels, keeping its footprint on
     * screen, below a small top margin, and out of the clearance ellipse around
     * the top-centre controls.
     */
    void move(int i, float tx, float ty, int w, int h, float d) {
        float s = scale[i] * d;
        // Half extents are capped at 45% of the screen so the clamp ranges below stay non-empty.
        float hw = Math.min(hitHalfWidth(i) * s, w * 0.45f);
        float hh = Math.min(hitHalfHeight(i) * s, h * 0.45f);
        float maxY = Math.max(hh, h - hh);
        float maxX = w - hw;
        float lowY = Math.min(maxY, h * TOP_SAFE + hh);
        float nx = Math.max(hw, Math.min(maxX, tx));
        float ny = Math.max(lowY, Math.min(maxY, ty));
        // cy never goes below 0.54·d, keeping the ellipse clear of the screen top on short
        // screens.
        final float cx = CTRL_X * w, cy = Math.max(CTRL_Y * h, 0.45f * d * 1.2f);
        // The radii grow by the element's half size, so the whole footprint stays out, not just
        // the centre.
        final float rOut = CTRL_CLEAR * d + hw;
        final float rIn  = CTRL_CLEAR * d + hh;
        float ex = nx - cx, ey = ny - cy;
        if (ex * ex / (rOut * rOut) + ey * ey / (rIn * rIn) < 1f) {
            // Candidates: below the ellipse, beside it on the near side, or above
            // it; the closest usable one wins.
            float below = cy + rIn, above = cy - rIn;
            float sideX = cx + (ex < 0f ? -rOut : rOut);
            float best;
            // If "below" would leave the screen, it is pinned to maxY with infinite cost, so any
            // other usable candidate beats it.
            if (below <= maxY) {
                best = Math.abs(below - ny);
            } else {
                below = maxY;
                best = Float.POSITIVE_INFINITY;
            }
            float candX = nx, candY = below;
            if (sideX >= hw && sideX <= maxX && Math.abs(sideX - nx) < best) {
                best = Math.abs(sideX - nx);
                candX = sideX;
                candY = ny;
            }
            // "Above" is used only if it stays below the top margin.
            if (above >= lowY && Math.abs(above - ny) < best) {
                ny = above;
            } else {
                nx = candX;
                ny = candY;
            }
            nx = Math.max(hw, Math.min(maxX, nx));
        }
        x[i] = nx / w;
        y[i] = ny / h;
    }

    /** Re-applies {@link #move} to every element at its current position. */
    void clampAll(int w, int h, float d) {
        for (int i = 0; i < COUNT; i++) move(i, pixelX(i, w), pixelY(i, h), w, h, d);
    }

    // Top-centre controls: centre as screen fractions, clearance as a multiple of d.
    static final float CTRL_X = 0.5f;
    static final float CTRL_Y = 0.085f;
    static final float CTRL_CLEAR = 0.52f;

    /**
     * Shoulder buttons are rectangles of 0.82 by 0.40 half-extents, times scale and d.
     */
    static float hitHalfWidth(int i) {
        return isRect(i) ? 0.82f : hitRadius(i);
    }

    static float hitHalfHeight(int i) {
        return isRect(i) ? 0.40f : hitRadius(i);
    }

    static float hitRadius(int i) {
        if (i == LEFT_STICK || i == RIGHT_STICK) return 1.04f;
        if (i == DPAD) return 1.02f;
        if (i == TOUCHPAD || i == OPTIONS) return 0.49f;
        if (i == L3 || i == R3) return 0.44f;
        return 0.50f; // face buttons
    }

    static boolean isRect(int i) {
        return i == L1 || i == L2 || i == R1 || i == R2;
    }

    static final float MIN_SIZE = 0.6f;
    static final float MAX_SIZE = 1.4f;
    static final float MIN_SCALE = 0.6f;
    static final float MAX_SCALE = 1.6f;
    static final float SCALE_STEP = 0.1f;

    static final float DPAD_HALF = 0.28f;
    static final float DPAD_SPREAD = 0.62f;
    static final float FACE_SPREAD = 0.91f;

    /** Top margin as a fraction of the screen height. */
    static final float TOP_SAFE = 0.06f;
}
