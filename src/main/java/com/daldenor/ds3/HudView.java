package com.daldenor.ds3;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.Locale;

/** Draws the HUD in a 1240x1080 design space, scaled and centred to fit the view.
 *  Every art piece has a drawn fallback, so a missing piece degrades instead of failing. */
final class HudView {

    // the design space the HUD is authored in
    static final float W = 1240f, H = 1080f;

    // the palette, as ARGB ints
    private static final int GROUND      = 0xFF0E0D0B, EMBER      = 0xFFE07A2A, RULE      = 0xFF8C7A5B,
            RULE_DARK   = 0xFF3A332A, PANEL      = 0xD91A1814, TEXT      = 0xFFD9D0BF, MUTED     = 0xFF9A8F7E,
            TEXT_EMPTY  = 0xFF8C8C8C, SOULS      = 0xFFF2EEE4, TRAIL     = 0xFFC8A030,
            UNARMED     = 110000;                                  // treated as an empty hand
    // bar gradient colour pairs
    private static final int[] HP = {0xFFA0201C, 0xFFD2382E}, FP = {0xFF24489A, 0xFF3C6CD0}, ST = {0xFF2F6B2A, 0xFF4C9A3E};

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), stroke = new Paint(Paint.ANTI_ALIAS_FLAG),
            text = new Paint(Paint.ANTI_ALIAS_FLAG), shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float scale = 1f, offX, offY;
    private int width, height;
    private HudState state = new HudState();
    private HudText names = new HudText();
    private HudArt art;                  // the extracted art; null/not-ready falls back to vector strokes
    private HudFont fontText, fontTitle; // the game's fonts (null until set)
    private final Rect src = new Rect();              // scratch source window for the bar tiling
    private final RectF dst = new RectF();            // scratch destination
    private final Paint bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private boolean paused;              // the pause flag -> the "Paused" badge
    private String signature = "";                    // changes only when WHAT'S SHOWN does -- the repaint gate
    private long lastAnim;
    private final float[] shown = new float[3];       // HP / FP / ST -- the animated fill
    private final float[] trail = new float[3];       // the decaying "was" fill behind each of them
    private final Paint glyph = new Paint(Paint.ANTI_ALIAS_FLAG); // scratch for the font path
    private final Paint greyBmp = greyPaint();        // for a quick item with none left

    HudView() {
        Typeface serif = Typeface.create(Typeface.SERIF, Typeface.NORMAL);
        text.setTypeface(serif);
        shadow.setTypeface(serif);
        shadow.setColor(0xC0000000);
        stroke.setStyle(Paint.Style.STROKE);
    }

    /** Fits the design space into the view, letterboxed and centred. */
    void layout(int widthPx, int heightPx) {
        width = widthPx; height = heightPx;
        // The smaller axis ratio wins, so the design space fits whole. Example: 1920x1080 gives
        // scale 1, offX 340, offY 0.
        float scaleX = widthPx / W, scaleY = heightPx / H;
        scale = Math.min(scaleX, scaleY);
        offX = (widthPx - W * scale) / 2f;
        offY = (heightPx - H * scale) / 2f;
    }

    int getWidth() { return width; }
    int getHeight() { return height; }
    /** True while a player is loaded. */
    boolean inGame() { return state.player; }

    /**
     * Clearing the signature makes the next setState return true, so new names get painted.
     */
    void setNames(HudText names) { this.names = names; signature = ""; }
    void setArt(HudArt art) { this.art = art; signature = ""; }           // repaint on arrival

    void setFonts(HudFont text, HudFont title) { fontText = text; fontTitle = title; signature = ""; } // ditto

    /** The piece only if the art is ready -- callers fall back on their own when null. */
    private Bitmap piece(String name) { return art != null && art.ready() ? art.piece(name) : null; }

    /** Fit one piece into a rect in design space. */
    private void blit(Canvas canvas, Bitmap piece, float left, float top, float drawWidth, float drawHeight) {
        dst.set(left, top, left + drawWidth, top + drawHeight);
        canvas.drawBitmap(piece, null, dst, bmp);
    }

    /** Fully desaturates and darkens to 60%. */
    private static Paint greyPaint() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0f);
        ColorMatrix darken = new ColorMatrix();
        darken.setScale(0.6f, 0.6f, 0.6f, 1f);
        // Desaturating first and then scaling each channel to 60% gives a dark grey.
        matrix.postConcat(darken);                 // desaturate, THEN darken
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        return paint;
    }

    /** Toggles the "Paused" badge; forces a repaint on change. */
    void setPaused(boolean paused) {
        if (paused != this.paused) { this.paused = paused; signature = ""; }
    }

    /** Requests the area texture and slot icons not loaded yet; returns whether any were requested. */
    boolean prepare() {
        // Nothing is requested before the art is ready or while no player is loaded.
        if (art == null || !art.ready() || !state.player) return false;
        boolean changed = false;
        if (!art.hasArea(state.map)) { art.area(state.map); changed = true; }
        for (HudState.Slot[] deck : new HudState.Slot[][] { state.right, state.left, state.quick, state.spells }) {
            for (HudState.Slot slot : deck) {
                if (!slot.empty() && !art.hasIcon(slot.icon)) { art.icon(slot.icon); changed = true; }
            }
        }
        return changed;
    }

    /** True when something would actually change on screen -- the host skips the repaint otherwise. */
    boolean setState(HudState next) {
        state = next;
        // Pause is folded into the signature, so a pause toggle alone still counts as a change.
        String sig = next.signature() + (paused ? "|paused" : "");
        // An identical signature means nothing visible moved, and the host skips the repaint.
        if (sig.equals(signature)) return false;
        signature = sig;
        return true;
    }

    /** Advances the bar animation; true while still moving. */
    boolean animate(long now) {
        // The first call has no previous frame, so dt is 1 and the fills jump straight to their
        // targets. Later gaps are capped at one second, so a long stall also snaps rather than
        // overshooting.
        float dt = lastAnim == 0 ? 1f : Math.min(1f, (now - lastAnim) / 1000f);
        lastAnim = now;
        int[] target = {state.hp, state.fp, state.st};
        boolean moving = false;
        for (int i = 0; i < 3; i++) {
            float goal = target[i];                                   // the lead runs ~100ms behind
            float rate = 10f;
            // Each step closes rate*dt of the gap; at 60 ms that is 0.6 of it. Within half a point
            // it snaps to the goal, so the easing ends exactly and animate() can report false.
            shown[i] = Math.abs(goal - shown[i]) < 0.5f ? goal : shown[i] + (goal - shown[i]) * Math.min(1f, rate * dt);
            if (goal > trail[i]) trail[i] = goal;                     // a gain closes at once
            else if (trail[i] > goal) trail[i] = Math.max(goal, trail[i] - Math.max(1f, (trail[i] - goal) * dt * 2.5f)); // the trail lingers, shrinks proportionally
            // This stays true until both fills equal the goal exactly, which the snaps above
            // guarantee.
            moving |= shown[i] != goal || trail[i] != goal;
        }
        return moving;
    }

    void draw(Canvas canvas) {
        // Black fills the letterbox bands outside the scaled design space.
        canvas.drawColor(Color.BLACK);
        canvas.save();
        canvas.translate(offX, offY);
        canvas.scale(scale, scale);
        ground(canvas);
        if (!state.player) cover(canvas);        // no player: only the cover
        else hud(canvas);
        // The badge is drawn after both the cover and the HUD, so it shows in either state.
        if (paused) label(canvas, "Paused", 1196, 40, 30f, EMBER, Paint.Align.RIGHT);
        canvas.restore();
    }

    // Ground: the area texture when extracted, the plain ground piece next,
    // a flat gradient when neither is there
    private void ground(Canvas canvas) {
        // The area texture is used only with a loaded player, since state.map means nothing on the
        // cover.
        Bitmap ground = art != null && art.ready() && state.player ? art.areaIfReady(state.map) : null;
        if (ground == null) ground = piece("ground");
        if (ground != null) {
            blit(canvas, ground, 0, 0, W, H);
            return;
        }
        fill.setShader(new LinearGradient(0, 0, 0, H, 0xFF1A1714, GROUND, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, W, H, fill);
        fill.setShader(null);
    }

    private void cover(Canvas canvas) {
        label(canvas, "DARK SOULS III", W / 2, H / 2 - 10, 72f, TEXT, Paint.Align.CENTER);
        if (!state.fileOk) label(canvas, "waiting for the game", W / 2, H / 2 + 90, 28f, MUTED, Paint.Align.CENTER);
    }

    private void hud(Canvas canvas) {
        // The covenant index is clamped to 0..9 before asking for its symbol.
        Bitmap symbol = art != null && art.ready() ? art.pledge(0, Math.max(0, Math.min(9, state.covenant))) : null;
        // the covenant symbol; the octagon drawing is only the fallback
        if (symbol != null) blit(canvas, symbol, 48, 40, 163, 163);
        else octagon(canvas, 130, 122, 78);
        label(canvas, "Lv " + state.level, 130, 250, 30f, MUTED, Paint.Align.CENTER);
        bar(canvas, 0, 52, len(state.hpMax, 0.7f, 120, 820), state.hpMax, HP);
        bar(canvas, 1, 104, len(state.fpMax, 3.2f, 40, 820), state.fpMax, FP);
        bar(canvas, 2, 156, len(state.stMax, 4.6f, 40, 820), state.stMax, ST);
        number(canvas, state.hp, state.hpMax, 52);
        number(canvas, state.fp, state.fpMax, 104);
        number(canvas, state.st, state.stMax, 156);
        cross(canvas);
        // last-hit / target -- still placeholders
        label(canvas, "Last hit —   Chain —", 60, 972, 30f, MUTED, Paint.Align.LEFT);
        label(canvas, "Target —", 60, 1020, 30f, MUTED, Paint.Align.LEFT);
        souls(canvas);
    }

    private static float len(int max, float perPoint, float base, float maximum) {
        // Bar length grows with the stat's max and is clamped to 160..maximum. Example: hpMax 1000
        // gives 120 + 700 = 820; fpMax 100 gives 40 + 320 = 360.
        return Math.max(160, Math.min(maximum, base + max * perPoint));
    }

    private void bar(Canvas canvas, int kind, float y, float length, int max, int[] grad) {
        // art pieces: the frame, the delay fill, the value fill and one end cap -- the
        // vector rects below stay only as the fallback
        Bitmap frame = piece("bar_frame"), delay = piece("bar_delay");
        Bitmap valueFill = piece(kind == 0 ? "bar_hp" : kind == 1 ? "bar_fp" : "bar_st");
        Bitmap cap = piece("bar_cap_left");
        if (frame != null && valueFill != null && delay != null) {
            float margin = 4;                                         // the inner margin of the frame
            float left = 219, inset = y + margin;
            tile(canvas, frame, left, y, length, 30);
            // A max of zero would divide by zero, so only the frame is drawn then.
            if (max > 0) {
                tile(canvas, delay, left, inset, length * Math.max(0, Math.min(1, trail[kind] / max)), 22);
                tile(canvas, valueFill, left, inset, length * Math.max(0, Math.min(1, shown[kind] / max)), 22);
            }
            // y + 15 is the middle of the 30-high frame, and the 44-high cap is centred on it.
            if (cap != null) blit(canvas, cap, 162, y + 15 - 22, 114, 44); // the left end cap
            return;
        }
        RectF frameRect = new RectF(219, y, 219 + length, y + 30);
        fill.setColor(0xFF15120F);
        canvas.drawRect(frameRect, fill);
        if (max > 0) {
            // the decaying "was" fill up to :trail, the leading fill up to :shown --
            // equal while steady
            float trailW = length * Math.max(0, Math.min(1f, trail[kind] / max));
            fill.setColor(TRAIL);
            canvas.drawRect(219, y + 3, 219 + trailW, y + 27, fill);
            float filled = length * Math.max(0, Math.min(1f, shown[kind] / max));
            // The lighter colour of the pair sits at the top of the bar and the darker one at the
            // bottom.
            fill.setShader(new LinearGradient(0, y, 0, y + 30, grad[1], grad[0], Shader.TileMode.CLAMP));
            canvas.drawRect(219, y + 3, 219 + filled, y + 27, fill);
            // fill is shared by every draw, so the shader must be cleared or later rects would
            // take the gradient.
            fill.setShader(null);
        }
        stroke.setColor(RULE);
        stroke.setStrokeWidth(2);
        canvas.drawRect(frameRect, stroke);
    }

    /** Draw :source repeated along :length at :height -- never stretched; the last copy is cropped. */
    private void tile(Canvas canvas, Bitmap source, float x, float y, float length, float height) {
        if (length <= 0) return;
        // One copy is scaled to :height while keeping its aspect. Example: a 60x30 source at
        // height 22 repeats every 44 units.
        float spacing = source.getWidth() * height / source.getHeight();   // one copy, scaled to :height
        for (float from = 0; from < length; from += spacing) {
            float part = Math.min(spacing, length - from);
            // The last copy takes only the matching share of the source width, at least 1 pixel,
            // so it is cropped rather than squeezed.
            src.set(0, 0, Math.max(1, Math.round(source.getWidth() * part / spacing)), source.getHeight());
            dst.set(x + from, y, x + from + part, y + height);
            canvas.drawBitmap(source, src, dst, bmp);
        }
    }

    private void number(Canvas canvas, int value, int max, float rowY) {
        label(canvas, value + " / " + max, 1196, rowY + 26, 34f, TEXT, Paint.Align.RIGHT);
    }

    private void cross(Canvas canvas) {
        HudState.Slot spell = state.current(state.spells, state.activeSpell);
        HudState.Slot weaponL = bare(state.current(state.left, state.activeLeft));
        HudState.Slot weaponR = bare(state.current(state.right, state.activeRight));
        HudState.Slot quick = state.current(state.quick, state.activeQuick);
        slot(canvas, 543.86f, 300, 181.44f, 246.24f, spell, 'm');         // top
        slot(canvas, 330.02f, 423.12f, 181.44f, 246.24f, weaponL, 'w');   // left
        slot(canvas, 728.54f, 423.12f, 181.44f, 246.24f, weaponR, 'w');   // right
        // the next two non-empty spells and quick items
        HudState.Slot[] spellReach = next(state.spells, state.activeSpell);
        HudState.Slot[] quickReach = next(state.quick, state.activeQuick);
        // The farther preview is drawn first, so the nearer one overlaps it.
        small(canvas, 809.54f, 321.06f, 1.62f, spellReach[1]);
        small(canvas, 757.69995f, 306.48f, 1.62f, spellReach[0]);
        small(canvas, 794.95996f, 708.24f, 1.62f, quickReach[1]);
        small(canvas, 743.12f, 693.66003f, 1.62f, quickReach[0]);
        slot(canvas, 530.9f, 565.68f, 181.44f, 246.24f, quick, 'g');     // bottom
        if (quick != null && !quick.empty()) {
            String name = names.name('g', quick.id);
            if (!name.isEmpty()) label(canvas, name, 621.62f, 851.92f, 32, TEXT, Paint.Align.CENTER);
            // The count is shown even at zero, then in the muted grey.
            label(canvas, String.valueOf(quick.count), 702.34f, 797.92f, 34f, quick.count == 0 ? TEXT_EMPTY : TEXT, Paint.Align.RIGHT);
        }
    }

    /** Unarmed counts as nothing there. */
    private static HudState.Slot bare(HudState.Slot slot) {
        // The unarmed id is treated as an empty hand, so it draws like an empty slot.
        return slot == null || slot.id == UNARMED ? null : slot;
    }

    /** Up to two non-empty slots following the active one, wrapping around. */
    private static HudState.Slot[] next(HudState.Slot[] deck, int active) {
        HudState.Slot[] found = new HudState.Slot[2];
        int count = 0;
        // Counting starts at step 1, so the active slot itself is skipped, and it stops before
        // wrapping back onto it. Unfilled entries stay null, and small() skips those.
        for (int step = 1; step < deck.length && count < 2; step++) {
            HudState.Slot slot = deck[Math.floorMod(active + step, deck.length)];
            if (slot.empty()) continue;
            found[count++] = slot;
        }
        return found;
    }

    /** A small upcoming slot: the plate, the dish and the icon, drawn at :scale. */
    private void small(Canvas canvas, float x, float y, float scale, HudState.Slot slot) {
        Bitmap frame = piece("slot_small");
        if (frame == null || slot == null || slot.empty()) return;
        float drawWidth = 45 * scale, drawHeight = 61 * scale;
        blit(canvas, frame, x, y, drawWidth, drawHeight);
        Bitmap dish = piece("dish");
        if (dish != null) blit(canvas, dish, x + 3 * scale, y + 43 * scale, 38.4f * scale, 14.4f * scale);
        // art is non-null here, because piece() only returns a frame when art is set and ready.
        Bitmap icon = art.iconIfReady(slot.icon);
        if (icon != null) {
            float size = drawWidth * 0.90f;
            blit(canvas, icon, x + (drawWidth - size) / 2, y + drawHeight * 0.42f - size / 2, size, size);
        }
    }

    /** A full slot: the plate with its ornaments and dish, then the icon, or the name as text
     *  while the icon is not loaded. Without art, a drawn panel stands in. */
    private void slot(Canvas canvas, float x, float y, float w, float h, HudState.Slot slot, char kind) {
        Bitmap plate = piece("slot"), dish = piece("dish");
        if (plate != null) {
            blit(canvas, plate, x, y, w, h);
            // ornament bands just above and below the plate
            Bitmap above = piece("slot_orn_top"), below = piece("slot_orn_bottom");
            // The ornament and dish proportions are measured against a 112x152 plate. At h 246.24
            // each band is 9.72 high.
            if (above != null) blit(canvas, above, x, y - h * 6 / 152, w, h * 6 / 152);
            if (below != null) blit(canvas, below, x, y + h, w, h * 6 / 152);
            if (dish != null) blit(canvas, dish, x + 8f * w / 112, y + 108f * h / 152, 96f * w / 112, 36f * h / 152);
            if (slot != null && !slot.empty()) {
                Bitmap icon = art.iconIfReady(slot.icon);
                if (icon != null) {
                    float size = w * 0.92f;
                    dst.set(x + (w - size) / 2, y + h * 0.42f - size / 2, x + (w + size) / 2, y + h * 0.42f + size / 2);
                    // A quick item with a count of zero is drawn greyed.
                    canvas.drawBitmap(icon, null, dst, kind == 'g' && slot.count == 0 ? greyBmp : bmp);
                } else {
                    String name = names.name(kind, slot.id);              // icon not loaded yet: show the name
                    // With no name known, the id is shown as "#id", so the slot is never blank.
                    wrapped(canvas, name.isEmpty() ? "#" + slot.id : name, x + w / 2, y + h * 0.30f, w - 24, 24);
                }
            }
            return;
        }
        fill.setColor(PANEL);
        canvas.drawRect(x, y, x + w, y + h, fill);
        stroke.setColor(RULE_DARK);
        stroke.setStrokeWidth(3);
        canvas.drawRect(x, y, x + w, y + h, stroke);
        stroke.setColor(RULE);                    // inner frame, inset by 4
        stroke.setStrokeWidth(1.5f);
        canvas.drawRect(x + 4, y + 4, x + w - 4, y + h - 4, stroke);
        fill.setColor(0xFF5A4A34);                                                  // the dish
        canvas.drawOval(x + w * 0.12f, y + h * 0.78f, x + w * 0.88f, y + h * 0.92f, fill);
        if (slot != null && !slot.empty()) {
            String name = names.name(kind, slot.id);
            wrapped(canvas, name.isEmpty() ? "#" + slot.id : name, x + w / 2, y + h * 0.30f, w - 24, 24);
        }
    }

    private void souls(Canvas canvas) {
        Bitmap frame = piece("souls_box"), glyph = piece("souls_icon");
        if (frame != null) {
            blit(canvas, frame, 840, 945, 360, 80);
            if (glyph != null) blit(canvas, glyph, 850, 955, 60, 60);
            // Locale.US fixes the grouping to commas, so 1234567 shows as "1,234,567" on any
            // device.
            label(canvas, String.format(Locale.US, "%,d", state.souls), 1178, 1005, 58f, SOULS, Paint.Align.RIGHT);
            return;
        }
        fill.setColor(PANEL);
        canvas.drawRect(840, 945, 1200, 1025, fill);
        stroke.setColor(RULE);
        stroke.setStrokeWidth(2);
        canvas.drawLine(840, 945, 1200, 945, stroke);
        canvas.drawLine(840, 1025, 1200, 1025, stroke);
        label(canvas, String.format(Locale.US, "%,d", state.souls), 1178, 1005, 58f, SOULS, Paint.Align.RIGHT);
    }

    /** Fallback covenant badge: a filled octagon rotated by pi/8, outlined. */
    private void octagon(Canvas canvas, float cx, float cy, float radius) {
        Path polygon = new Path();
        for (int i = 0; i < 8; i++) {
            double angle = Math.PI * i / 4 + Math.PI / 8;
            float px = cx + (float) (radius * Math.cos(angle));
            float py = cy + (float) (radius * Math.sin(angle));
            if (i == 0) polygon.moveTo(px, py);
            else polygon.lineTo(px, py);
        }
        polygon.close();
        fill.setColor(0xFF4A4236);
        canvas.drawPath(polygon, fill);
        stroke.setColor(RULE);
        stroke.setStrokeWidth(4);
        canvas.drawPath(polygon, stroke);
    }

    /** Text with a drop shadow: the title font for sizes of 60 and up, else the text font,
     *  each only if it covers the text; the stock serif when neither does. */
    private void label(
            Canvas canvas,
            String content,
            float x,
            float y,
            float size,
            int color,
            Paint.Align align) {
        // Only sizes of 60 and up try the title font, so the 72 cover title can use it but the 58
        // souls count cannot. A font that lacks a glyph of the text is skipped.
        HudFont font = size >= 60f && fontTitle != null && fontTitle.covers(content) ? fontTitle
                : fontText != null && fontText.covers(content) ? fontText : null;
        if (font != null) {
            glyph.setColor(0xC0000000);
            // The shadow is drawn first, offset by 2, so the coloured text lands on top.
            font.draw(canvas, content, x + 2, y + 2, size, glyph, align);    // the same drop shadow, both paths
            glyph.setColor(color);
            font.draw(canvas, content, x, y, size, glyph, align);
            return;
        }
        text.setTextSize(size);
        text.setTextAlign(align);
        text.setColor(color);
        shadow.setTextSize(size);
        shadow.setTextAlign(align);
        canvas.drawText(content, x + 2, y + 2, shadow);                            // drop shadow, low offset
        canvas.drawText(content, x, y, text);
    }

    private void wrapped(Canvas canvas, String content, float cx, float y, float maxWidth, float size) {
        text.setTextSize(size);
        // Splitting is on single spaces, so a double space yields an empty word.
        String[] words = content.split(" ");
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            String probe = line.length() == 0 ? word : line + " " + word;
            // A word wider than maxWidth on its own still goes on a line of its own, because it is
            // never broken. The length check keeps an empty line from being emitted.
            if (text.measureText(probe) > maxWidth && line.length() > 0) {
                label(canvas, line.toString(), cx, y, size, TEXT, Paint.Align.CENTER);
                // Lines step down by 1.2 times the text size.
                y += size * 1.2f;
                line = new StringBuilder(word);
            } else line = new StringBuilder(probe);
        }
        if (line.length() > 0) label(canvas, line.toString(), cx, y, size, TEXT, Paint.Align.CENTER);
    }
}
