/*
 * Draws an on-screen gamepad and turns multi-touch input into one combined controller state, which
 * it sends to the pad bridge. It also has an editor for moving, resizing and hiding controls, and
 * stores the layout in SharedPreferences. onSizeChanged builds the live layout from defaults, then
 * applies any saved positions. onTouchEvent binds each pointer ID to the element it first landed
 * on. publish then rebuilds the whole state from every bound pointer and leaves per-element flags
 * and stick offsets for onDraw to read. edit() works on a copy, and active() points hit tests and
 * drawing at that copy until leaveEditor saves or discards it.
 */
package com.daldenor.ds3;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Multi-touch surface that maps independent fingers to independent controls. Every button
 * owns its pointer ID, so holding Options/L1/R1/Cross while another finger moves either stick is
 * represented correctly in the same published state.
 */
final class Ds3TouchControls extends View {
    /**
     * Labels indexed by element number, used for L3/R3, the shoulder buttons and the editor
     * caption. The shown array is sized from this one, so it needs one entry per element.
     */
    private static final String[] NAMES = {
            "LEFT STICK", "RIGHT STICK", "D-PAD", "CROSS", "CIRCLE", "SQUARE", "TRIANGLE",
            "L3", "R3", "L1", "L2", "TOUCHPAD", "OPTIONS", "R2", "R1"
    };
    /**
     * Button names sent to the pad for each element. The slots for the two sticks and the D-pad
     * are null because publish turns those elements into axes or directions.
     */
    private static final String[] PAD = {
            null, null, null, "cross", "circle", "square", "triangle",
            "l3", "r3", "l1", "l2", "touchpad", "options", "r2", "r1"
    };
    /**
     * Base colors whose alpha is scaled again by the layout opacity inside color().
     */
    private static final int FILL_IDLE = Color.argb(90, 0, 0, 0);
    private static final int FILL_ACTIVE = Color.argb(190, 70, 159, 214);
    private static final int OUTLINE = Color.argb(210, 222, 239, 249);
    /**
     * Must match the six labels in drawEditorToolbar and the six actions dispatched in
     * onEditorTouch.
     */
    private static final int TOOLBAR_BUTTONS = 6;
    /**
     * Toolbar button centre and caption baseline, given as fractions of the view height.
     */
    private static final float TOOLBAR_Y = 0.470f;
    private static final float TOOLBAR_LABEL_Y = 0.385f;
    /**
     * The element is fixed when the finger goes down and kept for that finger's lifetime. Only x
     * and y follow later moves.
     */
    private static final class Pointer {
        final int element;
        float x, y;
        Pointer(int element, float x, float y) {
            this.element = element; this.x = x; this.y = y;
        }
    }

    /**
     * Keyed by MotionEvent pointer ID. Each finger that landed on a control has one entry.
     */
    private final SparseArray<Pointer> pointers = new SparseArray<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final SharedPreferences preferences;
    private final PadBridge pad;
    /**
     * Null until the first non-zero size. draft is a separate copy and is only non-null while the
     * editor is open.
     */
    private Ds3TouchLayout layout;
    private Ds3TouchLayout draft;
    /**
     * Mirrors the stored layout_version being 1, which leaveEditor writes on save. When false,
     * onSizeChanged uses defaults only.
     */
    private boolean customLayout;
    private boolean editing;
    private Runnable onEditDone;
    /**
     * Pixel unit derived from the view size. It stays zero before the first onSizeChanged, and
     * both publish and onDraw treat zero as "no layout yet".
     */
    private float baseUnit;
    /**
     * Pointer ID of the finger dragging the selected control in the editor, or -1 when none is.
     */
    private int dragPointer = -1;
    private float dragOffsetX, dragOffsetY;
    private int selected = -1;
    /**
     * Pointer ID holding a toolbar button and that button's index. Both are -1 when no toolbar
     * button is held.
     */
    private int toolbarPointer = -1;
    private int toolbarPressed = -1;

    /**
     * Per-element "pressed" flags written by publish and read by drawElement.
     */
    private final boolean[] shown = new boolean[NAMES.length];

    Ds3TouchControls(Context context, PadBridge pad) {
        super(context);
        this.pad = pad;
        preferences = context.getSharedPreferences("ds3_touch", Context.MODE_PRIVATE);
        customLayout = preferences.getInt("layout_version", 0) == 1;
        setContentDescription("Touch controller");
    }

    /**
     * Clamps a finite value into [minimum, maximum] and replaces NaN or infinity with fallback.
     * For example, clean(3, 0.25, 1, 1) gives 1, clean(0.1, 0.25, 1, 1) gives 0.25, and clean(NaN,
     * 0.25, 1, 1) gives 1.
     */
    private static float clean(float value, float minimum, float maximum, float fallback) {
        return Float.isFinite(value)
                ? Math.max(minimum, Math.min(maximum, value))
                : fallback;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        if (w <= 0 || h <= 0) return;
        // Takes the smaller of two screen-relative units so controls fit either dimension. For
        // 1920x1080, 1920*0.0715 = 137.28 and 1080*0.1625 = 175.5, so baseUnit is 137.28.
        baseUnit = Math.min(w * 0.0715f, h * 0.1625f);
        float size = clean(preferences.getFloat("size", 1f),
                Ds3TouchLayout.MIN_SIZE, Ds3TouchLayout.MAX_SIZE, 1f);
        float opacity = clean(preferences.getFloat("opacity", 1f), 0.25f, 1f, 1f);
        // Defaults are always built first, so any element without stored values keeps its default
        // position.
        layout = Ds3TouchLayout.defaults(w, h, baseUnit * size);
        layout.size = size;
        layout.opacity = opacity;
        if (customLayout) {
            // Reads the x_i, y_i, scale_i and visible_i keys. A stored non-finite coordinate is
            // ignored in favour of the default, and a missing visibility key means visible.
            for (int i = 0; i < Ds3TouchLayout.COUNT; i++) {
                float x = preferences.getFloat("x_" + i, layout.x[i]);
                float y = preferences.getFloat("y_" + i, layout.y[i]);
                if (Float.isFinite(x)) layout.x[i] = x;
                if (Float.isFinite(y)) layout.y[i] = y;
                layout.scale[i] = Ds3TouchLayout.clampScale(
                        preferences.getFloat("scale_" + i, 1f));
                layout.visible[i] = preferences.getBoolean("visible_" + i, true);
            }
        }
        // Clamps against the current size and unit. The same is done to an open draft so the
        // editor follows a rotation or resize.
        layout.clampAll(w, h, baseUnit * layout.size);
        if (draft != null) draft.clampAll(w, h, baseUnit * draft.size);
        // Positions may have moved under held fingers, so all bindings are dropped and a neutral
        // state is published.
        release();
    }

    /**
     * Forgets every finger, drag and toolbar press, then publishes. With no pointers, publish
     * sends released buttons and centred sticks.
     */
    void release() {
        pointers.clear();
        dragPointer = -1;
        toolbarPointer = -1;
        toolbarPressed = -1;
        publish();
    }

    /**
     * Does nothing before the first layout exists. Releasing first ensures the pad sees every
     * control released before input is routed to the editor.
     */
    void edit(Runnable onDone) {
        if (layout == null) return;
        release();
        onEditDone = onDone;
        // Edits go to a copy, so CANCEL only has to drop draft.
        draft = layout.copy();
        draft.clampAll(getWidth(), getHeight(), baseUnit * draft.size);
        editing = true;
        selected = -1;
        invalidate();
    }

    boolean isEditing() { return editing; }
    /**
     * Before any layout exists, these getters fall back to the stored values, cleaned the same way
     * onSizeChanged cleans them.
     */
    float lookSize() { return layout != null ? layout.size : clean(preferences.getFloat("size", 1f),
            Ds3TouchLayout.MIN_SIZE, Ds3TouchLayout.MAX_SIZE, 1f); }
    float lookOpacity() { return layout != null ? layout.opacity : clean(preferences.getFloat("opacity", 1f), 0.25f, 1f, 1f); }

    /**
     * Stores cleaned values, then reruns onSizeChanged at the current size to rebuild the live
     * layout from them. apply() updates the in-memory preferences at once, so the rebuild reads
     * the new values.
     */
    void setLook(float size, float opacity) {
        preferences.edit()
                .putFloat("size", clean(size, Ds3TouchLayout.MIN_SIZE, Ds3TouchLayout.MAX_SIZE, 1f))
                .putFloat("opacity", clean(opacity, 0.25f, 1f, 1f))
                .apply();
        if (getWidth() > 0 && getHeight() > 0) onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        invalidate();
    }

    /**
     * While editing, hit tests, positions and drawing all use draft instead of layout.
     */
    private Ds3TouchLayout active() { return editing ? draft : layout; }
    private float unit() { return baseUnit * active().size; }
    private float px(int element) { return active().pixelX(element, getWidth()); }
    private float py(int element) { return active().pixelY(element, getHeight()); }
    private float elementUnit(int element) { return unit() * active().scale[element]; }

    /**
     * Returns a squared distance normalised to the element's hit half-extents, where a value of 1
     * or less is inside. Rect elements use the larger axis, giving a rectangle, and others use an
     * ellipse. For dx = 0.9 and dy = 0.6, a rect scores 0.81 (inside) while an ellipse scores 1.17
     * (outside).
     */
    private float hitDistance(int element, float x, float y) {
        float scale = elementUnit(element);
        float dx = (x - px(element)) / (Ds3TouchLayout.hitHalfWidth(element) * scale);
        float dy = (y - py(element)) / (Ds3TouchLayout.hitHalfHeight(element) * scale);
        if (Ds3TouchLayout.isRect(element)) {
            float d = Math.max(Math.abs(dx), Math.abs(dy));
            return d * d;
        }
        return dx * dx + dy * dy;
    }

    private boolean hit(int element, float x, float y) {
        return hitDistance(element, x, y) <= 1f;
    }

    /**
     * Among elements containing the point, picks the one with the smallest normalised distance.
     * Strict < lets the lower index win ties. Returns -1 when no element contains the point, and
     * the editor passes includeHidden so hidden controls can still be grabbed.
     */
    private int elementAt(float x, float y, boolean includeHidden) {
        int deepest = -1;
        float best = Float.POSITIVE_INFINITY;
        for (int element = 0; element < Ds3TouchLayout.COUNT; element++) {
            if (!includeHidden && !active().visible[element]) continue;
            float d = hitDistance(element, x, y);
            if (d <= 1f && d < best) {
                deepest = element;
                best = d;
            }
        }
        return deepest;
    }

    /**
     * Maps -1..1 to 0..255, with a dead zone that reports centre 128. For example, 0.1 gives 128,
     * 0.5 gives round(1.5*127.5) = 191, -1 gives 0 and 1 gives 255.
     */
    private static int axis(float v) {
        if (Math.abs(v) < 0.12f) return 128;
        v = Math.max(-1f, Math.min(1f, v));
        return Math.max(0, Math.min(255, Math.round((v + 1f) * 127.5f)));
    }

    /**
     * Written by publish and read by onDraw, so the drawn D-pad and stick knobs show exactly what
     * was last sent.
     */
    private boolean dpadUp, dpadDown, dpadLeft, dpadRight;
    private float shownLx, shownLy, shownRx, shownRy;

    /**
     * Rebuilds the full state from scratch on every call instead of applying deltas, so removing a
     * pointer is enough to release its control.
     */
    private void publish() {
        if (pad == null) return;
        Set<String> buttons = new LinkedHashSet<>();
        Arrays.fill(shown, false);
        dpadUp = dpadDown = dpadLeft = dpadRight = false;
        boolean left = false, right = false;
        // In neutral cases (editor open, no layout, no unit, or view not visible), the loop is
        // skipped and a released, centred state is sent.
        boolean neutral = editing || layout == null || baseUnit <= 0
                || getVisibility() != VISIBLE;
        float lx = 0, ly = 0, rx = 0, ry = 0;
        int l2 = 0, r2 = 0;
        for (int i = 0; !neutral && i < pointers.size(); i++) {
            Pointer p = pointers.valueAt(i);
            int e = p.element;
            // A pointer whose element is hidden in the live layout contributes nothing.
            if (!layout.visible[e]) continue;
            float scale = elementUnit(e);
            // Only the first pointer found for each stick sets that stick's axes.
            if (e == Ds3TouchLayout.LEFT_STICK && !left
                    || e == Ds3TouchLayout.RIGHT_STICK && !right) {
                // Offset from the stick centre in element units, pulled back onto the unit circle.
                // For example, (2, 0) becomes (1, 0), while (0.6, 0.8) already has magnitude 1 and
                // is kept.
                float x = (p.x - px(e)) / scale;
                float y = (p.y - py(e)) / scale;
                float magnitude = (float) Math.hypot(x, y);
                if (magnitude > 1f) { x /= magnitude; y /= magnitude; }
                if (e == Ds3TouchLayout.LEFT_STICK) { left = true; lx = x; ly = y; }
                else { right = true; rx = x; ry = y; }
            } else if (e == Ds3TouchLayout.DPAD) {
                // D-pad pointers are not hit-tested here, so a finger that started on the pad
                // keeps steering even after sliding outside it.
                float x = (p.x - px(e)) / scale;
                float y = (p.y - py(e)) / scale;
                // Inside 0.25 on both axes no direction is pressed. Otherwise the dominant axis
                // selects exactly one direction, and equal magnitudes go to the vertical branch.
                // For example, (0.5, -0.3) gives right and (0.3, -0.3) gives up.
                if (Math.max(Math.abs(x), Math.abs(y)) >= 0.25f) {
                    if (Math.abs(x) > Math.abs(y)) {
                        if (x < 0) dpadLeft = true;
                        else dpadRight = true;
                    } else if (y < 0) {
                        dpadUp = true;
                    } else {
                        dpadDown = true;
                    }
                }
            } else if (hit(e, p.x, p.y)) {
                shown[e] = true;
                // Triggers are sent as fully pressed analog values rather than as named buttons.
                if (e == Ds3TouchLayout.L2) {
                    l2 = 255;
                } else if (e == Ds3TouchLayout.R2) {
                    r2 = 255;
                } else {
                    buttons.add(PAD[e]);
                }
            }
        }
        // The set keeps insertion order, so directions follow the face and shoulder buttons.
        if (dpadUp) buttons.add("up");
        if (dpadDown) buttons.add("down");
        if (dpadLeft) buttons.add("left");
        if (dpadRight) buttons.add("right");
        shownLx = lx; shownLy = ly; shownRx = rx; shownRy = ry;
        // The left and right flags report whether each stick has a finger on it, separately from
        // its 0..255 axes.
        pad.virtual(buttons, axis(lx), axis(ly), axis(rx), axis(ry),
                left, right, l2, r2);
        invalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Hiding the view while fingers are down releases everything, so no control is left
        // pressed.
        if (visibility != VISIBLE && pointers.size() > 0) release();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events from sources other than a touchscreen or stylus are declined by returning false.
        boolean touch = event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)
                || event.isFromSource(InputDevice.SOURCE_STYLUS);
        if (!touch || layout == null) return false;
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        int id = event.getPointerId(index);
        // All actions are routed to the editor while it is open, and the game-state path below is
        // skipped.
        if (editing) return onEditorTouch(event, action, index, id);
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            float x = event.getX(index), y = event.getY(index);
            int e = elementAt(x, y, false);
            // A first finger that misses every control returns false, so Android stops delivering
            // that gesture here. Later fingers that miss return true so the ongoing gesture keeps
            // arriving.
            if (e < 0) return action == MotionEvent.ACTION_POINTER_DOWN;
            pointers.put(id, new Pointer(e, x, y));
            publish();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE) {
            for (int i = 0; i < event.getPointerCount(); i++) {
                // Fingers that never bound to a control are skipped, but publish still runs for
                // the others.
                Pointer p = pointers.get(event.getPointerId(i));
                if (p == null) continue;
                p.x = event.getX(i);
                p.y = event.getY(i);
            }
            publish();
            return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            pointers.remove(id);
            publish();
            return true;
        }
        if (action == MotionEvent.ACTION_CANCEL) {
            release();
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Fractions of the width: button 0 sits at 0.280 and button 5 at 0.280 + 5*0.088 = 0.720.
     */
    private static float toolbarCenter(int index) {
        return 0.280f + index * 0.088f;
    }

    /**
     * Accepts a band of plus or minus 5.2% of the height around TOOLBAR_Y, and a half-width of
     * 4.1% of the width per button. Centres are 8.8% apart, leaving 0.6% gaps that return -1. At a
     * width of 2000, button 0 spans 478..642 and button 1 spans 654..818.
     */
    private int toolbarAt(float x, float y) {
        if (Math.abs(y - getHeight() * TOOLBAR_Y) > getHeight() * 0.052f) return -1;
        for (int i = 0; i < TOOLBAR_BUTTONS; i++) {
            float half = getWidth() * 0.041f;
            if (Math.abs(x - getWidth() * toolbarCenter(i)) <= half) return i;
        }
        return -1;
    }

    /**
     * Saving copies the draft, writes every element's x, y, scale and visibility plus
     * layout_version 1 so later rebuilds load them, and sets customLayout. Size and opacity are
     * stored only through setLook.
     */
    private void leaveEditor(boolean save) {
        if (save) {
            layout = draft.copy();
            layout.clampAll(getWidth(), getHeight(), baseUnit * layout.size);
            SharedPreferences.Editor edit = preferences.edit().putInt("layout_version", 1);
            for (int i = 0; i < Ds3TouchLayout.COUNT; i++) {
                edit.putFloat("x_" + i, layout.x[i])
                        .putFloat("y_" + i, layout.y[i])
                        .putFloat("scale_" + i, layout.scale[i])
                        .putBoolean("visible_" + i, layout.visible[i]);
            }
            edit.apply();
            customLayout = true;
        }
        editing = false;
        draft = null;
        selected = -1;
        release();
        // The callback is cleared before it runs, so a callback that reopens the editor installs
        // its own.
        Runnable done = onEditDone;
        onEditDone = null;
        if (done != null) done.run();
    }

    /**
     * Replaces the draft with default positions at the current size and opacity. Nothing is stored
     * until SAVE.
     */
    private void resetDraft() {
        dragPointer = -1;
        float size = draft.size;
        float opacity = draft.opacity;
        draft = Ds3TouchLayout.defaults(getWidth(), getHeight(), baseUnit * size);
        draft.size = size;
        draft.opacity = opacity;
        selected = -1;
        invalidate();
    }

    private void scaleSelected(int direction) {
        if (selected < 0) return;
        // Steps the scale and rounds to tenths. For example, a sum of 1.15 becomes round(11.5)/10
        // = 1.2.
        float s = Math.round((draft.scale[selected] + direction * Ds3TouchLayout.SCALE_STEP) * 10f)
                / 10f;
        draft.scale[selected] = Ds3TouchLayout.clampScale(s);
        // Moving to the control's own position re-applies the layout's placement rules at the new
        // scale.
        draft.move(selected, px(selected), py(selected), getWidth(), getHeight(), unit());
        invalidate();
    }

    /**
     * At most one finger holds a toolbar button and one drags a control at a time. A toolbar
     * action fires on lift, and only if the finger is still over the button it pressed.
     */
    private boolean onEditorTouch(MotionEvent event, int action, int index, int id) {
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            float x = event.getX(index), y = event.getY(index);
            int bar = toolbarAt(x, y);
            if (bar >= 0) {
                if (toolbarPointer == -1) {
                    toolbarPointer = id;
                    toolbarPressed = bar;
                }
            } else if (dragPointer == -1) {
                // Each non-toolbar press made while no drag is active replaces the selection,
                // including with -1 on empty space.
                selected = elementAt(x, y, true);
                if (selected >= 0) {
                    dragPointer = id;
                    // Keeps the grab offset so the control moves with the finger instead of
                    // jumping its centre to it.
                    dragOffsetX = px(selected) - x;
                    dragOffsetY = py(selected) - y;
                }
            }
            invalidate();
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (dragPointer != -1) {
                for (int i = 0; i < event.getPointerCount(); i++) {
                    if (event.getPointerId(i) != dragPointer) continue;
                    draft.move(selected, event.getX(i) + dragOffsetX,
                            event.getY(i) + dragOffsetY, getWidth(), getHeight(), unit());
                    invalidate();
                    break;
                }
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            if (id == dragPointer) dragPointer = -1;
            if (id == toolbarPointer) {
                int pressed = toolbarPressed;
                toolbarPointer = -1;
                toolbarPressed = -1;
                if (pressed == toolbarAt(event.getX(index), event.getY(index))) {
                    if (pressed == 0) leaveEditor(true);
                    else if (pressed == 1) leaveEditor(false);
                    else if (pressed == 2) resetDraft();
                    else if (pressed == 3 && selected >= 0) {
                        dragPointer = -1;
                        draft.visible[selected] = !draft.visible[selected];
                    } else if (pressed == 4) scaleSelected(-1);
                    else if (pressed == 5) scaleSelected(1);
                }
                invalidate();
            }
        } else if (action == MotionEvent.ACTION_CANCEL) {
            dragPointer = -1;
            toolbarPointer = -1;
            toolbarPressed = -1;
        }
        // Always consumes the event so the editor receives the whole gesture.
        return true;
    }

    private static int symbolColor(int element) {
        switch (element) {
            case Ds3TouchLayout.CROSS: return Color.rgb(125, 175, 240);
            case Ds3TouchLayout.CIRCLE: return Color.rgb(240, 100, 95);
            case Ds3TouchLayout.SQUARE: return Color.rgb(230, 135, 210);
            case Ds3TouchLayout.TRIANGLE: return Color.rgb(85, 205, 175);
            default: return Color.WHITE;
        }
    }

    /**
     * Multiplies the base alpha by opacity while keeping the RGB. For example, alpha 90 at opacity
     * 0.5 becomes 45.
     */
    private void color(int base, float opacity) {
        paint.setColor(Color.argb(Math.round(Color.alpha(base) * opacity), Color.red(base),
                Color.green(base), Color.blue(base)));
    }

    /**
     * Shifts the baseline by half of ascent plus descent, which centres the glyphs vertically on
     * cy. The ascent is negative.
     */
    private void drawLabel(Canvas canvas, float cx, float cy, String text, float size, float opacity) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size);
        paint.setFakeBoldText(true);
        color(Color.WHITE, opacity);
        canvas.drawText(text, cx, cy - (paint.ascent() + paint.descent()) * 0.5f, paint);
        paint.setFakeBoldText(false);
    }

    private void disc(Canvas canvas, float cx, float cy, float radius, boolean active, float opacity) {
        paint.setStyle(Paint.Style.FILL);
        color(active ? FILL_ACTIVE : FILL_IDLE, opacity);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2f, unit() * 0.015f));
        color(OUTLINE, opacity);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    /**
     * A pressed face button draws its symbol in white. The shared paint's stroke cap is reset at
     * the end because other drawing reuses it.
     */
    private void drawFace(Canvas canvas, int element, float cx, float cy, float radius,
                          boolean active, float opacity) {
        disc(canvas, cx, cy, radius, active, opacity);
        float symbol = radius * 0.42f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(3f, radius * 0.11f));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        color(active ? Color.WHITE : symbolColor(element), opacity);
        switch (element) {
            case Ds3TouchLayout.CROSS: {
                canvas.drawLine(cx - symbol, cy - symbol, cx + symbol, cy + symbol, paint);
                canvas.drawLine(cx - symbol, cy + symbol, cx + symbol, cy - symbol, paint);
                break;
            }
            case Ds3TouchLayout.CIRCLE: {
                canvas.drawCircle(cx, cy, symbol * 1.05f, paint);
                break;
            }
            case Ds3TouchLayout.SQUARE: {
                float side = symbol * 0.90f;
                canvas.drawRect(cx - side, cy - side, cx + side, cy + side, paint);
                break;
            }
            case Ds3TouchLayout.TRIANGLE: {
                path.reset();
                path.moveTo(cx, cy - symbol * 1.05f);
                path.lineTo(cx + symbol * 1.05f, cy + symbol * 0.75f);
                path.lineTo(cx - symbol * 1.05f, cy + symbol * 0.75f);
                path.close();
                canvas.drawPath(path, paint);
                break;
            }
        }
        paint.setStrokeCap(Paint.Cap.BUTT);
    }

    private void drawRoundRect(Canvas canvas, float cx, float cy, float halfWidth, float halfHeight,
                               float radius, String text, float labelSize, boolean active, float opacity) {
        paint.setStyle(Paint.Style.FILL);
        color(active ? FILL_ACTIVE : FILL_IDLE, opacity);
        canvas.drawRoundRect(cx - halfWidth, cy - halfHeight, cx + halfWidth, cy + halfHeight,
                radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2f, unit() * 0.015f));
        color(OUTLINE, opacity);
        canvas.drawRoundRect(cx - halfWidth, cy - halfHeight, cx + halfWidth, cy + halfHeight,
                radius, radius, paint);
        if (!text.isEmpty()) drawLabel(canvas, cx, cy, text, labelSize, opacity);
    }

    /**
     * Draws a chevron whose tip points along (dirX, dirY). For up (0, -1), the tip is at (cx, cy -
     * c) and the base corners are at (cx - c, cy + 0.6c) and (cx + c, cy + 0.6c).
     */
    private void drawDpadSquare(Canvas canvas, float cx, float cy, float half, int dirX, int dirY,
                                boolean active, float opacity) {
        drawRoundRect(canvas, cx, cy, half, half, half * 0.30f, "", 1f, active, opacity);
        float chevron = half * 0.48f;
        path.reset();
        path.moveTo(cx + dirX * chevron, cy + dirY * chevron);
        path.lineTo(cx - dirX * chevron * 0.6f + dirY * chevron,
                cy - dirY * chevron * 0.6f + dirX * chevron);
        path.lineTo(cx - dirX * chevron * 0.6f - dirY * chevron,
                cy - dirY * chevron * 0.6f - dirX * chevron);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        color(Color.WHITE, opacity);
        canvas.drawPath(path, paint);
    }

    /**
     * The knob moves up to 0.55 of the radius and turns the active color at the same 0.12
     * threshold that axis() uses as its dead zone.
     */
    private void drawStick(Canvas canvas, float cx, float cy, float radius, float nx, float ny,
                           float opacity) {
        paint.setStyle(Paint.Style.FILL);
        color(Color.argb(72, 0, 0, 0), opacity);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2f, radius * 0.015f));
        color(OUTLINE, opacity);
        canvas.drawCircle(cx, cy, radius, paint);
        color(Color.argb(92, 222, 239, 249), opacity);
        canvas.drawCircle(cx, cy, radius * 0.68f, paint);
        paint.setStyle(Paint.Style.FILL);
        boolean active = Math.abs(nx) >= 0.12f || Math.abs(ny) >= 0.12f;
        color(active ? Color.argb(220, 70, 159, 214) : Color.argb(180, 175, 185, 191), opacity);
        canvas.drawCircle(cx + nx * radius * 0.55f, cy + ny * radius * 0.55f, radius * 0.4f, paint);
    }

    private void drawElement(Canvas canvas, int element) {
        Ds3TouchLayout state = active();
        if (!editing && !state.visible[element]) return;
        // In the editor, hidden controls are drawn at 0.40 opacity and visible ones at no less
        // than 0.7, so every control stays findable.
        float opacity = editing ? (state.visible[element] ? Math.max(0.7f, state.opacity) : 0.40f)
                : state.opacity;
        float cx = px(element), cy = py(element);
        float scale = elementUnit(element);
        switch (element) {
            case Ds3TouchLayout.LEFT_STICK:
                drawStick(canvas, cx, cy, scale, shownLx, shownLy, opacity); break;
            case Ds3TouchLayout.RIGHT_STICK:
                drawStick(canvas, cx, cy, scale, shownRx, shownRy, opacity); break;
            case Ds3TouchLayout.DPAD: {
                float o = scale * Ds3TouchLayout.DPAD_SPREAD;
                float arm = scale * Ds3TouchLayout.DPAD_HALF;
                drawDpadSquare(canvas, cx, cy - o, arm, 0, -1, dpadUp, opacity);
                drawDpadSquare(canvas, cx, cy + o, arm, 0, 1, dpadDown, opacity);
                drawDpadSquare(canvas, cx - o, cy, arm, -1, 0, dpadLeft, opacity);
                drawDpadSquare(canvas, cx + o, cy, arm, 1, 0, dpadRight, opacity);
                break;
            }
            case Ds3TouchLayout.CROSS: case Ds3TouchLayout.CIRCLE:
            case Ds3TouchLayout.SQUARE: case Ds3TouchLayout.TRIANGLE:
                drawFace(canvas, element, cx, cy, scale * 0.45f, shown[element], opacity);
                break;
            case Ds3TouchLayout.L3: case Ds3TouchLayout.R3:
                disc(canvas, cx, cy, scale * 0.38f, shown[element], opacity);
                drawLabel(canvas, cx, cy, NAMES[element], scale * 0.22f, opacity);
                break;
            case Ds3TouchLayout.L1: case Ds3TouchLayout.L2:
            case Ds3TouchLayout.R2: case Ds3TouchLayout.R1:
                drawRoundRect(canvas, cx, cy, scale * 0.76f, scale * 0.34f,
                        scale * 0.16f, NAMES[element], scale * 0.30f, shown[element], opacity);
                break;
            // TOUCHPAD is labelled SELECT and OPTIONS is labelled START.
            case Ds3TouchLayout.TOUCHPAD: case Ds3TouchLayout.OPTIONS:
                drawRoundRect(canvas, cx, cy, scale * 0.42f, scale * 0.22f,
                        scale * 0.22f, element == Ds3TouchLayout.TOUCHPAD ? "SELECT" : "START",
                        scale * 0.15f, shown[element], opacity);
                break;
        }
        // The selection outline is drawn 8% larger than the hit area, and rect elements are 15%
        // taller, so it sits just outside the control.
        if (editing && element == selected) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(3f, scale * 0.025f));
            color(Color.argb(230, 255, 195, 67), 1f);
            if (Ds3TouchLayout.isRect(element)) {
                float halfWidth = Ds3TouchLayout.hitHalfWidth(element) * scale * 1.08f;
                float halfHeight = Ds3TouchLayout.hitHalfHeight(element) * scale * 1.15f;
                float radius = scale * 0.20f;
                canvas.drawRoundRect(cx - halfWidth, cy - halfHeight, cx + halfWidth,
                        cy + halfHeight, radius, radius, paint);
            } else {
                canvas.drawCircle(cx, cy, Ds3TouchLayout.hitRadius(element) * scale * 1.08f, paint);
            }
        }
    }

    /**
     * The caption shows the selected control's name, visibility and scale as a percentage. Buttons
     * 3 to 5 are dimmed while nothing is selected, and the held toolbar button is drawn with a
     * more opaque fill.
     */
    private void drawEditorToolbar(Canvas canvas) {
        String caption = selected < 0 ? "Drag a control · tap to select"
                : NAMES[selected] + (draft.visible[selected] ? " · visible" : " · hidden")
                + " · size " + Math.round(draft.scale[selected] * 100f) + "%";
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.max(18f, unit() * 0.16f));
        paint.setFakeBoldText(true);
        color(Color.argb(240, 255, 255, 255), 1f);
        canvas.drawText(caption, getWidth() * 0.5f, getHeight() * TOOLBAR_LABEL_Y, paint);
        String[] labels = {"SAVE", "CANCEL", "RESET",
                selected >= 0 && !draft.visible[selected] ? "SHOW" : "HIDE", "SIZE −", "SIZE +"};
        for (int i = 0; i < TOOLBAR_BUTTONS; i++) {
            float cx = getWidth() * toolbarCenter(i);
            float cy = getHeight() * TOOLBAR_Y;
            float halfWidth = getWidth() * 0.041f;
            float halfHeight = getHeight() * 0.045f;
            paint.setStyle(Paint.Style.FILL);
            color(Color.argb(i == toolbarPressed ? 220 : 185, 22, 33, 43), 1f);
            canvas.drawRoundRect(cx - halfWidth, cy - halfHeight, cx + halfWidth,
                    cy + halfHeight, halfHeight * 0.45f, halfHeight * 0.45f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2f, unit() * 0.012f));
            color(Color.argb(220, 222, 239, 249), 1f);
            canvas.drawRoundRect(cx - halfWidth, cy - halfHeight, cx + halfWidth,
                    cy + halfHeight, halfHeight * 0.45f, halfHeight * 0.45f, paint);
            paint.setStyle(Paint.Style.FILL);
            // Text size is kept at least 11 dp through the display density, and otherwise follows
            // the smaller of the unit-based and width-based sizes.
            paint.setTextSize(Math.max(11f * getResources().getDisplayMetrics().density,
                    Math.min(unit() * 0.18f, getWidth() * 0.019f)));
            boolean disabled = i >= 3 && selected < 0;
            color(Color.WHITE, disabled ? 0.45f : 1f);
            canvas.drawText(labels[i], cx, cy - (paint.ascent() + paint.descent()) * 0.5f, paint);
        }
        paint.setFakeBoldText(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until a size has produced a unit and a layout.
        if (baseUnit <= 0 || active() == null) return;
        for (int i = 0; i < Ds3TouchLayout.COUNT; i++) drawElement(canvas, i);
        if (editing) drawEditorToolbar(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching releases every control, so the pad is not left holding buttons.
        release();
        super.onDetachedFromWindow();
    }
}
