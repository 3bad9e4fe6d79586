package com.daldenor.ds3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/** The on-screen "Menu" button with its autohide behaviour (TouchCtrlHandle). A tap on
 *  the button calls {@link Listener#open()}. All timing is SystemClock.uptimeMillis. */
final class CtrlButtonView extends View {

  /** Position on screen, as fractions of the view size. */
  private static final float CENTER_X_FRAC = 0.5f;
  /**
   * The vertical fraction is a floor only: centerY() pushes the centre down to at least 1.2 radii
   * so the circle is not cut off at the top.
   */
  private static final float CENTER_Y_FRAC = 0.085f;

  /** Called when the button is tapped. */
  interface Listener {
    void open();
  }

  private final TouchCtrlHandle ctrl = new TouchCtrlHandle();

  private final Listener listener;

  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  /** Posts the timed redraws the handle asks for. */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A wake only redraws. onDraw then asks the handle for the next deadline, so wakes chain frame
   * by frame.
   */
  private final Runnable wake = this::invalidate;
  /** Uptime the pending wake fires at (-1 = none); at most one wake is pending. */
  private long wakeAt = -1;

  /** Pointer currently pressing the button, or -1. != -1 also pins the button. */
  private int pointer = -1;

  /** The current press started on the retracted button's tab: it restores the button
   *  and does not open the menu. */
  private boolean pointerRestores = false;

  /** Hidden: nothing is drawn and no touch is taken. */
  private boolean hidden = false;

  /** Host activity resumed; while paused no timed wakes are posted. */
  private boolean hostResumed = true;

  /** Menu dialog up: the button stays pinned while it shows. */
  private boolean dialogOpen = false;

  /** Size unit derived from the view size. */
  private float unit;

  CtrlButtonView(Context context, Listener listener) {
    super(context);
    this.listener = listener;
    ctrl.reset(SystemClock.uptimeMillis());
  }

  /** Shows or hides the button and restarts the autohide timer. */
  void setHidden(boolean hidden) {
    // Repeating the current state neither restarts the autohide timer nor drops a press.
    if (this.hidden == hidden) return;
    this.hidden = hidden;
    clearTouch();
    ctrl.reset(SystemClock.uptimeMillis());
    invalidate();
  }

  /** Pins the button while the menu dialog is open. */
  void setDialogOpen(boolean open) {
    dialogOpen = open;
    syncPin();
  }

  /** Background -> foreground: reveal the button and restart the visible timeout. */
  void onHostResume() {
    hostResumed = true;
    ctrl.reset(SystemClock.uptimeMillis());
    invalidate();
  }

  /** Foreground -> background: cancel the pending wake and drop any in-flight press. */
  void onHostPause() {
    hostResumed = false;
    cancelWake();
    clearTouch();
  }

  /** Drop any in-flight press. */
  private void clearTouch() {
    // syncPin runs only when a press was pinning, so an idle clear causes no redraw.
    final boolean wasPinned = pointer != -1;
    pointer = -1;
    pointerRestores = false;
    if (wasPinned) syncPin();
  }

  /** Recompute the pin from its causes (dialog, active touch) and redraw. */
  private void syncPin() {
    // The pin is the OR of both causes. Closing the dialog while a finger is down keeps the button
    // pinned.
    ctrl.setPinned(dialogOpen || pointer != -1, SystemClock.uptimeMillis());
    invalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // For example, 2400x1080 gives min(171.6, 175.5) = 171.6, so radius is 77.2 and the hit radius
    // is 85.8.
    unit = Math.min(w * 0.0715f, h * 0.1625f);
    // A press's coordinates refer to the old size, so it is dropped.
    clearTouch();
  }

  private float radius() {
    return unit * 0.45f;
  }

  private float centerX() {
    return getWidth() * CENTER_X_FRAC;
  }

  private float centerY() {
    return Math.max(getHeight() * CENTER_Y_FRAC, radius() * 1.2f);
  }

  private boolean onButton(float x, float y) {
    final float dx = x - centerX();
    final float dy = y - centerY();
    // The hit radius of 0.5 unit is slightly larger than the drawn 0.45 unit radius.
    final float hit = unit * 0.5f;
    return dx * dx + dy * dy <= hit * hit;
  }

  /** Run the handle's layout for this frame and return the reveal progress. */
  private float layoutCtrl(long now) {
    final float progress = ctrl.progress(now);
    ctrl.layout(
        centerX(),
        centerY(),
        radius(),
        getWidth(),
        getHeight(),
        getResources().getDisplayMetrics().density * 48f,
        0f,
        progress);
    return progress;
  }

  private void cancelWake() {
    handler.removeCallbacks(wake);
    wakeAt = -1;
  }

  /** Re-arm the redraw if the handle wants another frame: the next animation frame for a
   *  zero delay, otherwise one timed wake (replacing a pending one with another deadline). */
  private void scheduleWake(long now) {
    final long delay = ctrl.nextWakeMs(now);
    // A zero delay redraws on the next frame even while paused. A negative delay arms nothing.
    if (delay == 0) {
      postInvalidateOnAnimation();
    } else if (delay > 0 && hostResumed) {
      final long when = now + delay;
      // The same deadline is already pending, so reposting is skipped.
      if (when == wakeAt) return;
      handler.removeCallbacks(wake);
      // postAtTime uses the uptimeMillis clock, the same clock as now.
      handler.postAtTime(wake, when);
      wakeAt = when;
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    if (hidden || unit <= 0) return false;
    final int actionMasked = e.getActionMasked();
    final int index = e.getActionIndex();
    final int id = e.getPointerId(index);
    final long now = SystemClock.uptimeMillis();

    // No owner yet: only a finger landing on the drawn button, or on the retracted
    // button's tab, may claim the stream.
    if (actionMasked == MotionEvent.ACTION_DOWN || actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
      // A second finger is refused while one owns the button, and a faded button takes no touch.
      if (pointer != -1 || !ctrl.visible(now)) return false;
      final float ex = e.getX(index);
      final float ey = e.getY(index);
      // Layout runs first so hitTab and retracted() reflect this frame's geometry.
      layoutCtrl(now);
      final boolean restores = ctrl.retracted() && ctrl.hitTab(ex, ey);
      if (restores || (!ctrl.retracted() && onButton(ex, ey))) {
        pointer = id;
        pointerRestores = restores;
        ctrl.activity(now);
        syncPin();
        return true;
      }
      return false;  // not ours
    }

    // Not our stream.
    if (pointer == -1) return false;
    final boolean isOurs = id == pointer;

    switch (actionMasked) {
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP:
        // Other fingers lifting stay consumed, so they never reach views underneath.
        if (!isOurs) return true;  // an extra finger lifting
        final boolean restored = pointerRestores;
        pointer = -1;
        pointerRestores = false;
        ctrl.activity(now);
        syncPin();
        // The menu opens only if the finger lifts over the button and the press did not start on
        // the tab. Sliding off cancels.
        if (!restored && onButton(e.getX(index), e.getY(index))) {
          performClick();
          listener.open();
        }
        return true;

      case MotionEvent.ACTION_CANCEL:
        // clearTouch also unpins, letting autohide resume.
        clearTouch();
        return true;
    }

    // Moves of any finger, ours or not, are consumed while a press is owned.
    return true;  // every other event of our stream is swallowed
  }

  @Override
  public boolean performClick() {
    super.performClick();
    return true;
  }

  @Override
  protected void onDetachedFromWindow() {
    // This removes the pending wake so the handler does not redraw a detached view.
    cancelWake();
    clearTouch();
    super.onDetachedFromWindow();
  }

  /** Fill at rest, fill while pressed, and the outline. */
  private static final int FILL_IDLE = Color.argb(90, 0, 0, 0);
  private static final int FILL_ACTIVE = Color.argb(190, 198, 173, 118);
  private static final int OUTLINE = Color.argb(210, 232, 223, 201);

  /** Sets the paint to {@code c} with its alpha scaled by {@code alphaMul}. */
  private void color(int c, float alphaMul) {
    paint.setColor(
        Color.argb(
            Math.round(Color.alpha(c) * alphaMul),
            Color.red(c),
            Color.green(c),
            Color.blue(c)));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (hidden || unit <= 0) return;

    final long now = SystemClock.uptimeMillis();
    if (!ctrl.visible(now)) return;  // fully faded: no draw
    final float progress = layoutCtrl(now);
    final float r = radius();
    final float alpha = ctrl.opacity;
    // A press that restores from the tab does not show the active fill.
    final boolean active = pointer != -1 && !pointerRestores;

    canvas.save();
    canvas.clipRect(0, ctrl.clipTop, getWidth(), getHeight());

    paint.setStyle(Paint.Style.FILL);
    color(active ? FILL_ACTIVE : FILL_IDLE, ctrl.opacity);
    canvas.drawCircle(ctrl.drawX, ctrl.drawY, r, paint);

    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Math.max(2f, unit * 0.015f));
    color(OUTLINE, alpha);
    canvas.drawCircle(ctrl.drawX, ctrl.drawY, r, paint);

    // The "Menu" label, bold past half of the reveal, rotated with the handle if needed.
    paint.setStyle(Paint.Style.FILL);
    paint.setTextAlign(Paint.Align.CENTER);
    paint.setTextSize(unit * 0.26f * ctrl.labelScale);
    paint.setFakeBoldText(progress > 0.5f);
    // The label fades slower than the circle, capped at 1. For example, opacity 0.4 gives 0.6, and
    // 0.8 gives 1.
    color(0xFFFFFFFF, Math.min(1f, alpha * 1.5f));
    // ascent is negative, so this centres the text vertically on labelY.
    final float baseline = ctrl.labelY - 0.5f * (paint.ascent() + paint.descent());
    if (ctrl.labelRotation != 0f) {
      canvas.save();
      canvas.rotate(ctrl.labelRotation, ctrl.labelX, ctrl.labelY);
      canvas.drawText("Menu", ctrl.labelX, baseline, paint);
      canvas.restore();
    } else {
      canvas.drawText("Menu", ctrl.labelX, baseline, paint);
    }
    canvas.restore();
    // The paint is shared across draws, so fake bold is turned off again.
    paint.setFakeBoldText(false);

    // The next wake is scheduled after drawing; a fully faded button returns earlier and stops the
    // chain.
    scheduleWake(now);
  }
}
