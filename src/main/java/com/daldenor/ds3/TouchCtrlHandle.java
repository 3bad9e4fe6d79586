package com.daldenor.ds3;

/**
 * The touch controls' auto-hide tab: pure state (visibility, slide progress,
 * geometry). Every time-dependent call takes {@code now} from the host, so
 * timing transitions can be exercised without a real clock.
 *
 * Slide: progress 0 = tab fully exposed, 1 = fully retracted toward its
 * edge, eased via smoothstep over {@link #SLIDE_MS} ms.
 */
final class TouchCtrlHandle {
    static final int EDGE_TOP = 0, EDGE_BOTTOM = 1, EDGE_LEFT = 2, EDGE_RIGHT = 3;

    static final long SLIDE_MS = 200;
    // After this long without activity the tab retracts (or, with hideAll,
    // stops being visible).
    static final long HIDE_DELAY_MS = 4000;
    static final long HIDE_AFTER_START_MS = 30_000;
    /** Fraction of the tab size used for the retracted peek (peek = 2 * size * fraction). */
    static final float TAB_FRACTION = 1f / 3f;
    /** Tab opacity when fully retracted. */
    static final float TAB_OPACITY = 0.5f;
    /** Label scale when fully retracted. */
    static final float TAB_LABEL_SCALE = 0.7f;

    // ── state ──
    private boolean enabled = true;
    private boolean pinned;
    private boolean hideAll;
    private boolean hideAfterStart;
    private boolean revealed;
    private long lastActivity;
    /** Time after which the tab is gone for good while hideAfterStart is on. */
    private long goneAt = Long.MAX_VALUE;
    private boolean retracted;
    private long slideStart;
    private float slideFrom;
    private float slideTo;

    // ── layout output, recomputed by layout() ──
    /** Edge nearest to the tab centre. */
    int edge;
    float drawX, drawY;
    float labelX, labelY;
    float labelScale = 1f;
    float labelRotation;
    /** Tab alpha: 1 when exposed, TAB_OPACITY when fully retracted. */
    float opacity = 1f;
    float hitLeft, hitTop, hitRight, hitBottom;
    /** Top clip of the tab region: {@code startY} on TOP, {@code 0} otherwise. */
    float clipTop;
    private float topInset;

    void setEnabled(boolean on, long now) {
        if (enabled == on) {
            return;
        }
        enabled = on;
        lastActivity = now;
        if (!on) {
            slideTo(false, now);
        }
    }

    /** Full hide switch; any change resets the slide state to exposed and unrevealed. */
    void setHideAll(boolean on, long now) {
        if (hideAll == on) {
            return;
        }
        hideAll = on;
        reset(now);
    }

    boolean hideAll() {
        return hideAll;
    }

    void reset(long now) {
        revealed = false;
        // The hide timer runs from the reset, not from a stale touch.
        lastActivity = now;
        retracted = false;
        slideTo = 0;
        slideFrom = 0;
        // Backdating the slide start by SLIDE_MS makes value() report the finished target of 0 at
        // once, so timerWakeMs never sees a running slide after a reset.
        slideStart = now - SLIDE_MS;
    }

    /** "Hide after start" setting toggled. Turning it on arms the countdown
     *  after which the tab is gone; turning it off pushes goneAt to never. */
    void setHideAfterStart(boolean on, long now) {
        if (hideAfterStart == on) {
            return;
        }
        hideAfterStart = on;
        // While the setting is off, goneAt is Long.MAX_VALUE and gone() also checks the flag, so
        // the tab is never gone.
        goneAt = on ? now + HIDE_AFTER_START_MS : Long.MAX_VALUE;
    }

    boolean hideAfterStart() {
        return hideAfterStart;
    }

    void setPinned(boolean on, long now) {
        if (pinned == on) {
            return;
        }
        pinned = on;
        // Any pin change restarts the hide timer.
        lastActivity = now;
        if (on) {
            slideTo(false, now);
        }
    }

    /** Any interaction: reveal, restart the hide countdown and slide the tab out. */
    void activity(long now) {
        revealed = true;
        lastActivity = now;
        slideTo(false, now);
    }

    /** True once the hide-after-start countdown has run out. */
    boolean gone(long now) {
        return hideAfterStart && now >= goneAt;
    }

    boolean visible(long now) {
        // Pinning overrides everything, including the hide-after-start countdown. With hideAll on,
        // an unrevealed tab stays hidden until the first activity.
        return pinned || (!gone(now) && !(hideAll && (!revealed || now - lastActivity >= HIDE_DELAY_MS)));
    }

    boolean retracted() {
        return retracted;
    }

    boolean enabled() {
        return enabled;
    }

    /** Current slide progress 0..1; starts the retract once the inactivity
     *  window has lapsed. Always 0 while hideAll is on. */
    float progress(long now) {
        float p;
        if (hideAll) {
            p = 0;
        } else {
            if (enabled && !pinned && !retracted && now - lastActivity >= HIDE_DELAY_MS) {
                slideTo(true, now);
            }
            p = value(now);
        }
        return p;
    }

    /**
     * Milliseconds until the next state transition (0 while a slide is
     * running), or -1 when nothing is pending. Does not change state.
     */
    long nextWakeMs(long now) {
        long p;
        if (gone(now) && !pinned) {
            p = -1;
        } else {
            long wake = timerWakeMs(now);
            // A pinned tab stays visible past goneAt, so it needs no wake for that countdown.
            if (hideAfterStart && !pinned) {
                // Bounded to the remaining time before the tab is gone;
                // gone() is false here, so the delta is positive.
                long grace = Math.max(1, goneAt - now);
                wake = wake >= 0 ? Math.min(wake, grace) : grace;
            }
            p = wake;
        }
        return p;
    }

    private long timerWakeMs(long now) {
        long p;
        if (hideAll) {
            // The floor of 1 means an overdue deadline still gives a positive wake. A wake of 0 is
            // reserved for a running slide.
            p = pinned || !visible(now) ? -1 : Math.max(1, lastActivity + HIDE_DELAY_MS - now);
        } else if (now - slideStart < SLIDE_MS && slideFrom != slideTo) {
            p = 0;
        } else if (enabled && !pinned && !retracted) {
            p = Math.max(1, lastActivity + HIDE_DELAY_MS - now);
        } else {
            p = -1;
        }
        return p;
    }

    private void slideTo(boolean retract, long now) {
        // Returns early if the tab is already at this target, so repeated activity does not
        // restart the animation.
        if (retracted == retract && slideTo == (retract ? 1 : 0)) {
            return;
        }
        // Starting from the current eased value lets a slide reverse mid-way without a jump.
        slideFrom = value(now);
        slideTo = retract ? 1 : 0;
        slideStart = now;
        retracted = retract;
    }

    private float value(long now) {
        float t = (now - slideStart) / (float) SLIDE_MS;
        float p;
        // Outside 0..1, t is clamped to the endpoints, so a now earlier than slideStart yields
        // slideFrom.
        if (t >= 1) {
            p = slideTo;
        } else if (t <= 0) {
            p = slideFrom;
        } else {
            // Smoothstep easing.
            p = slideFrom + (slideTo - slideFrom) * (t * t * (3 - 2 * t));
        }
        return p;
    }

    /**
     * Geometry for the tab at slide {@code progress}, anchored to the
     * {@link #nearestEdge nearest edge} of its centre.
     *
     * @param x tab centre x
     * @param y tab centre y
     * @param size tab size, px
     * @param w screen width
     * @param h screen height
     * @param minTarget minimum touch target size
     * @param startY top of the usable region
     * @param progress slide progress 0..1
     */
    void layout(float x, float y, float size, int w, int h,
            float minTarget, float startY, float progress) {
        int e = nearestEdge(x, y, w, h, startY);
        edge = e;
        // On TOP, distances are measured from startY; on other edges from the screen edge.
        topInset = e == EDGE_TOP ? startY : 0;
        clipTop = topInset;
        boolean horizontal = e == EDGE_TOP || e == EDGE_BOTTOM;
        float peek = 2f * size * TAB_FRACTION;
        // Distance of the centre from its edge.
        float centreDist;
        if (e == EDGE_TOP) {
            centreDist = y - startY;
        } else if (e == EDGE_BOTTOM) {
            centreDist = h - y;
        } else if (e == EDGE_LEFT) {
            centreDist = x;
        } else {
            centreDist = w - x;
        }
        // Tab moves from its centre position to leave only the peek exposed.
        float tabDist = centreDist + (peek - size - centreDist) * progress;
        // Label moves to the middle of the peek.
        float labelDist = centreDist + (peek * 0.5f - centreDist) * progress;
        if (horizontal) {
            drawX = x;
            drawY = fromEdge(tabDist, h);
            labelX = x;
            labelY = fromEdge(labelDist, h);
        } else {
            drawX = fromEdge(tabDist, w);
            drawY = y;
            labelX = fromEdge(labelDist, w);
            labelY = y;
        }
        labelScale = 1f + (TAB_LABEL_SCALE - 1f) * progress;
        // On side edges the label rotates by up to ±90° as the tab retracts.
        labelRotation = horizontal ? 0 : (edge == EDGE_LEFT ? 90f : -90f) * progress;
        // At progress 0.5 the opacity is 0.75.
        opacity = 1f - (1 - TAB_OPACITY) * progress;
        // Hitbox: along the edge, the larger of the tab size and half the minimum
        // target around the centre; across, from the edge to the larger of peek and minimum target.
        float half = Math.max(size, minTarget * 0.5f);
        float depth = Math.max(peek, minTarget);
        if (horizontal) {
            hitLeft = x - half;
            hitRight = x + half;
            hitTop = e == EDGE_TOP ? startY : h - depth;
            hitBottom = e == EDGE_TOP ? startY + depth : h;
        } else {
            hitTop = y - half;
            hitBottom = y + half;
            hitLeft = e == EDGE_LEFT ? 0 : w - depth;
            hitRight = e == EDGE_LEFT ? depth : w;
        }
    }

    private float fromEdge(float dist, int extent) {
        // Only TOP is offset by startY. BOTTOM and RIGHT are measured back from the far extent.
        return edge == EDGE_TOP ? topInset + dist : (edge == EDGE_LEFT ? dist : extent - dist);
    }

    boolean hitTab(float tx, float ty) {
        return tx >= hitLeft && tx <= hitRight && ty >= hitTop && ty <= hitBottom;
    }

    /**
     * Edge closest to the point, with TOP measured from {@code startY}.
     * Ties keep the earlier edge in TOP, BOTTOM, LEFT, RIGHT order.
     */
    static int nearestEdge(float x, float y, int w, int h, float startY) {
        float top = y - startY, bottom = h - y, left = x, right = w - x;
        int e = EDGE_TOP; float min = top;
        if (bottom < min) { e = EDGE_BOTTOM; min = bottom; }
        if (left < min) { e = EDGE_LEFT; min = left; }
        // min is not updated here because RIGHT is the last candidate.
        if (right < min) { e = EDGE_RIGHT; }
        return e;
    }
}
