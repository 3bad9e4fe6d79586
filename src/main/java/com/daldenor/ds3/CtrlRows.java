package com.daldenor.ds3;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

// Rows for settings screens: a label with a value to step through or an action to open.
final class CtrlRows {
  static final int ROW_TEXT = 0xFFDDDDDD;
  static final int AMBER = 0xFFE8B04A;
  static final int ARROW_IDLE = 0xFF8C8C8C;

  private CtrlRows() {}

  /**
   * Rounds to the nearest pixel: 6 dp at density 2.75 is 16.5, which gives 17.
   */
  static int dp(Context c, float v) {
    return Math.round(v * c.getResources().getDisplayMetrics().density);
  }

  static StateListDrawable rowBackground(Context c) {
    StateListDrawable sl = new StateListDrawable();
    GradientDrawable focus = new GradientDrawable();
    focus.setColor(0xFF4A4A4A);
    focus.setStroke(dp(c, 2), AMBER);
    focus.setCornerRadius(dp(c, 6));
    GradientDrawable press = new GradientDrawable();
    press.setColor(0xFF484848);
    press.setCornerRadius(dp(c, 6));
    // A StateListDrawable uses the first state that matches, so a row that is both focused and
    // pressed shows the focus look. The empty state set must stay last because it matches
    // everything.
    sl.addState(new int[] {android.R.attr.state_focused}, focus);
    sl.addState(new int[] {android.R.attr.state_pressed}, press);
    sl.addState(new int[] {}, new ColorDrawable(0x00000000));
    return sl;
  }

  /** Background of a row being edited. */
  static GradientDrawable editingBackground(Context c) {
    GradientDrawable d = new GradientDrawable();
    d.setColor(0xFF5C4A26);
    d.setStroke(dp(c, 2), AMBER);
    d.setCornerRadius(dp(c, 6));
    return d;
  }

  static TextView text(Context c, String s, float sp, int color) {
    TextView t = new TextView(c);
    t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(color);
    t.setSingleLine(true);
    t.setEllipsize(android.text.TextUtils.TruncateAt.END);
    return t;
  }

  /** A row that opens something: shows its current value followed by an arrow. */
  static final class Action extends Row {
    final TextView value;
    final TextView label;

    Action(Context c, String label, String value) {
      super(c);
      this.label = text(c, label, 15, ROW_TEXT);
      addView(this.label, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      this.value = text(c, "", 15, 0xFFFFFFFF);
      this.value.setPadding(0, 0, dp(c, 8), 0);
      this.value.setMaxWidth(dp(c, 190));
      addView(this.value);
      setValue(value);
    }

    void setValue(String value) {
      // Null or empty shows only the arrow; "Low" becomes "Low  ›".
      this.value.setText((value == null || value.isEmpty()) ? "›" : value + "  ›");
    }

    /** Relabel in place. */
    void setText(String s) {
      label.setText(s);
    }

    @Override
    public boolean performClick() {
      // Reports the row as active before the click listeners run.
      used();
      return super.performClick();
    }
  }

  /**
   * A number from 0 to max, stepped like any choice. Changes are also reported to a SeekBar
   * listener through {@link #fire()}.
   */
  static final class Slider extends Choice {
    private SeekBar.OnSeekBarChangeListener onSeek;
    private final Format format;

    Slider(Context c, String title, int max, int value, Format format) {
      // max must be at least 0, because the item array has max + 1 slots. The slots stay null,
      // since format(int) below never reads them. The start value is clamped into 0..max.
      super(c, title, new String[max + 1], Math.max(0, Math.min(max, value)));
      this.format = format;
      wraps = false;
      // The Choice constructor already called show() while format was still null, so the text is
      // redrawn with the formatter.
      show();
    }

    @Override
    String format(int i) {
      return format == null ? String.valueOf(i) : format.of(i);
    }

    int getProgress() {
      return pos;
    }

    void setProgress(int v) {
      setSelection(v);
    }

    void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
      onSeek = l;
    }

    @Override
    void fire() {
      super.fire();
      // The SeekBar argument is always null and fromUser is always true, so the listener must not
      // touch the bar.
      if (onSeek != null) onSeek.onProgressChanged(null, pos, true);
    }
  }

  interface Format {
    String of(int i);
  }

  /** A named switch, shown as an Off/On choice. */
  static final class Toggle extends Choice {
    private OnToggle onToggle;

    Toggle(Context c, String title, boolean on) {
      super(c, title, new String[] {"Off", "On"}, on ? 1 : 0);
    }

    boolean isChecked() {
      // Item 0 is Off and item 1 is On.
      return pos == 1;
    }

    void setChecked(boolean on) {
      setSelection(on ? 1 : 0);
    }

    void setOnCheckedChangeListener(OnToggle l) {
      onToggle = l;
    }

    @Override
    void fire() {
      super.fire();
      if (onToggle != null) onToggle.changed(this, isChecked());
    }
  }

  /** Told the new checked state after each change. */
  interface OnToggle {
    void changed(Toggle t, boolean checked);
  }

  /** A value stepped through with arrows. */
  static class Choice extends Row {
    final TextView label;
    final TextView value;
    final TextView left;
    final TextView right;
    /** Mutable: a value can be relabeled. */
    String[] items;
    int pos;

    // Whether stepping past either end wraps around to the other.
    boolean wraps = true;

    private final Handler repeat = new Handler(Looper.getMainLooper());
    private AdapterView.OnItemSelectedListener listener;

    Choice(Context c, String label, String[] items, int pos) {
      super(c);
      this.items = items;
      this.label = text(c, label, 15, ROW_TEXT);
      addView(this.label, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

      left = arrow(c, "◀", -1);
      value = text(c, "", 15, 0xFFFFFFFF);
      value.setGravity(Gravity.CENTER);
      value.setMinWidth(dp(c, 64));
      value.setMaxWidth(dp(c, 170));
      right = arrow(c, "▶", 1);
      addView(left);
      addView(value);
      addView(right);

      // Clamped into range. With no items this gives 0, which show() and step() both handle.
      this.pos = Math.max(0, Math.min(pos, items.length - 1));
      show();

      // A click anywhere on the row moves the value one step forward. The arrows keep their
      // own handling, with auto-repeat.
      setOnClickListener(view -> step(1));
    }

    private TextView arrow(Context c, String glyph, int direction) {
      TextView t = text(c, glyph, 14, ARROW_IDLE);
      int p = dp(c, 8);
      t.setPadding(p, p, p, p);
      // Auto-repeat while the finger rests on it, like a keyboard key.
      Runnable[] tick = new Runnable[1];
      tick[0] =
          () -> {
            step(direction);
            repeat.postDelayed(tick[0], 70);
          };
      t.setOnTouchListener(
          (v, e) -> {
            // Every event is consumed. Returning true on ACTION_DOWN is what delivers the later UP
            // or CANCEL, and it keeps the row's own click listener from seeing arrow touches.
            switch (e.getActionMasked()) {
              case MotionEvent.ACTION_DOWN:
                step(direction);
                // The first repeat comes after 400 ms, then one every 70 ms until the finger
                // lifts.
                repeat.postDelayed(tick[0], 400);
                return true;
              case MotionEvent.ACTION_UP:
              case MotionEvent.ACTION_CANCEL:
                repeat.removeCallbacks(tick[0]);
                return true;
              default:
                return true;
            }
          });
      return t;
    }

    String format(int i) {
      return items[i];
    }

    void show() {
      value.setText(items.length == 0 ? "" : format(pos));
      boolean many = items.length > 1;
      // INVISIBLE rather than GONE keeps the width fixed, so the value does not shift. Without
      // wrapping, the arrow at an end is hidden.
      left.setVisibility(many && (wraps || pos > 0) ? View.VISIBLE : View.INVISIBLE);
      right.setVisibility(many && (wraps || pos < items.length - 1) ? View.VISIBLE : View.INVISIBLE);
    }

    void step(int dir) {
      // Reports the row even when it is disabled or has nothing to step.
      used();
      if (!isEnabled() || items.length < 2) return;
      int n = items.length;
      // With wrapping and 3 items, a step of -1 from 0 gives floorMod(-1, 3) = 2. Without wrapping
      // the ends clamp, and setSelection then ignores the unchanged value.
      int next = wraps ? Math.floorMod(pos + dir, n) : Math.max(0, Math.min(n - 1, pos + dir));
      setSelection(next);
    }

    @Override
    void setEditing(boolean on) {
      super.setEditing(on);
      left.setTextColor(on ? AMBER : ARROW_IDLE);
      right.setTextColor(on ? AMBER : ARROW_IDLE);
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
      // Left and Right step the value, only while this row is being edited.
      if (editing && keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT) {
        step(-1);
        return true;
      }
      if (editing && keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT) {
        step(1);
        return true;
      }
      // Outside editing, D-pad keys fall through so focus can move between rows.
      return super.onKeyDown(keyCode, event);
    }

    int getSelectedItemPosition() {
      return pos;
    }

    void setSelection(int i) {
      int next = Math.max(0, Math.min(i, items.length - 1));
      // Listeners are told only on an actual change, and only after the display is updated.
      if (next == pos) return;
      pos = next;
      show();
      fire();
    }

    void setOnItemSelectedListener(AdapterView.OnItemSelectedListener l) {
      listener = l;
    }

    /** Reports the current selection; subclasses extend it with their own listeners. */
    void fire() {
      // The parent is null and the id equals the position.
      if (listener != null) listener.onItemSelected(null, this, pos, pos);
    }

    /** Renames one item, keeping the selection where it is. */
    void relabel(int i, String text) {
      // Does not fire listeners. The display is refreshed only if the renamed item is the one
      // showing.
      if (i < 0 || i >= items.length || text.equals(items[i])) return;
      items[i] = text;
      if (i == pos) show();
    }
  }

  /** A row that can be marked as the pad's target, whatever the underlying control. */
  static class Row extends LinearLayout {
    Activated activated;
    boolean editing;
    String help = "";

    Row(Context c) {
      super(c);
      setOrientation(HORIZONTAL);
      setGravity(Gravity.CENTER_VERTICAL);
      setFocusable(true);
      setClickable(true);
      setBackground(rowBackground(c));
      setPadding(dp(c, 10), 0, dp(c, 6), 0);
      setMinimumHeight(dp(c, 38));
      // A row that gains focus reports itself as the active one.
      setOnFocusChangeListener(
          (v, f) -> {
            if (f && activated != null) activated.activated(this);
          });
    }

    /** Reports this row as the active one. */
    void used() {
      if (activated != null) activated.activated(this);
    }

    /** Marks the row as being edited, with its own background. */
    void setEditing(boolean on) {
      // Skips rebuilding the background when the state is unchanged.
      if (on == editing) return;
      editing = on;
      setBackground(on ? editingBackground(getContext()) : rowBackground(getContext()));
    }

    @Override
    public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      setAlpha(enabled ? 1f : 0.4f);
    }
  }

  interface Activated {
    void activated(View v);
  }
}
