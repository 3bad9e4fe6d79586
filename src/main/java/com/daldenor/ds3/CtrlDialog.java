/*
 * Builds and runs a tabbed settings dialog over the activity and saves what the user picks. show()
 * reads the stored ini map into a CtrlSettings, then builds the pages of rows through page(),
 * box() and add(). relayout() spreads the current page over two columns and links their focus, and
 * tab() switches pages and forces a relayout. A shared refresh runnable rebuilds the proposed
 * settings from every row, hides rows whose Box is off and relabels Apply. The pad key listener
 * drives move(), tab(), edit() and clicks, and Apply writes the merged map through the host before
 * pushing live state and the controller options.
 */
package com.daldenor.ds3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Settings dialog: tabs of rows laid out in two columns, switched with the
 * shoulder buttons and driven by touch or a game pad.
 */
final class CtrlDialog {

  /** What the dialog needs from the activity. */
  interface Host {
    boolean controllerOn();
    float controlSize();
    float controlOpacity();
    boolean ctrlHidden();
    boolean vibrationOn();
    boolean hudOn();
    boolean hudHideOn();
    boolean losslessDll();
    boolean gameRunning();
    boolean paused();
    boolean secondScreen();
    boolean faceSwap();      // confirm on B instead of A
    String faceButtons();
    String gameFolder();
    String gpuDriverSummary(); // Advanced row value
    File base();
    /**
     * Source of the stored key/value map: read() fills the dialog when it opens and setAll() saves
     * it on Apply.
     */
    SettingsDialog ini();

    void setController(boolean on);
    void setControlLook(float size, float opacity);
    void setCtrlHidden(boolean hidden);
    void setVibration(boolean on);
    boolean setHud(boolean on);   // false: takes effect at the next start
    void setHudHide(boolean on);
    /**
     * Called with true just before the dialog is shown and with false from the dismiss listener,
     * so each open is matched by one close.
     */
    void opened(boolean open);
    void editControllerLayout();
    void remapButtons();
    void checkFaceButtons();
    void chooseGameFolder();
    void nativeCpu();
    void saveBackups();
    void gpuDriver();
    void debugOptions();
    void saveLogs();
    /**
     * The dialog passes its Lossless.dll row refresher, so the host can run it once a file has
     * been chosen and the row's value updates.
     */
    void chooseLosslessDll(Runnable refresh);
    void restartGame();
    void togglePause();
    void quitGame();
    /** Frame generation settings changed. */
    void frameGenChanged();
  }

  // key hints under the help line
  private static final String KEYS =
      "\u2715 choose   \u25EF close   Start apply   L1 R1 tabs";
  /**
   * Shown in place of KEYS while a Choice row is in editing mode; edit() swaps the two.
   */
  private static final String KEYS_EDITING =
      "\u25C0 \u25B6 change   \u2715 \u25EF done   Start apply   L1 R1 tabs";

  /**
   * Text colour of the Pause/Resume bar button.
   */
  private static final int PAUSE_AMBER = 0xffffb300;

  /**
   * Labels for the GSR 2 quality positions; syncAuto looks them up by the index into
   * CtrlSettings.GSR2_RES_VALUES, so both tables must list their entries in the same order.
   */
  private static final String[] GSR2_NAMES = {"Full (1080p)", "Fast (720p)", "Fastest (540p)"};

  /**
   * Tabs in the order page() created them; a tab index is a position in this list.
   */
  private final List<Page> pages = new ArrayList<>();
  /**
   * -1 until tab() runs for the first time; relayout() does nothing while it stays -1.
   */
  private int current = -1;
  private Page currentPage;
  /**
   * Null means rows join no group and are always laid out.
   */
  private Box currentBox;            // dependency group new rows join

  /**
   * The two columns that relayout() refills and that move() walks for D-pad focus.
   */
  private LinearLayout left, right;
  private ScrollView scroll;
  private TextView hintLine, keysLine, apply, cancel, pause, quit;
  /**
   * Created in show(); move(), relayout() and the key listener read its current focus.
   */
  private Dialog dialog;

  /** One tab: its rows and the group each row joined. */
  private static final class Page {
    /**
     * Tab label; the header text view for this page is assigned once the tab bar is built.
     */
    final String name;
    TextView tab;
    final List<View> views = new ArrayList<>();
    /**
     * Same length and order as views: entry i is the Box that views[i] joined, or null.
     */
    final List<Box> boxes = new ArrayList<>();   // the group each view joined
    Page(String name) { this.name = name; }
  }

  /** A group of rows shown only while it and its parent are shown. */
  private static final class Box {
    /**
     * Null for a top-level group; a child is hidden whenever any ancestor is.
     */
    final Box parent;
    boolean shown = true;
    Box(Box parent) { this.parent = parent; }
    /**
     * Recurses up the parent chain, so hiding a Box also hides every Box created under it.
     */
    boolean visible() { return shown && (parent == null || parent.visible()); }
  }

  /**
   * The rows placed in the columns the last time; relayout() skips rebuilding when the visible
   * list equals it, and tab() clears it to force a rebuild.
   */
  private final List<View> laidOut = new ArrayList<>();
  /**
   * The Choice whose value the D-pad left and right keys step, or null when the D-pad moves focus.
   */
  private CtrlRows.Choice editing;

  private final Activity activity;
  private final Host host;
  private final CtrlSettings.Device device;

  /**
   * Only stores its arguments; show() builds every row and view.
   */
  CtrlDialog(Activity activity, Host host, CtrlSettings.Device device) {
    this.activity = activity;
    this.host = host;
    this.device = device;
  }

  // ---- page builder ----

  private int dp(float v) {
    // Converts dp to pixels with the screen density, e.g. dp(12) at density 2.75 gives 33.
    return Math.round(v * activity.getResources().getDisplayMetrics().density);
  }

  private Page page(String name) {
    // Rows added from here on belong to this page; the group is reset so a new page starts
    // ungrouped.
    currentPage = new Page(name);
    currentBox = null;
    pages.add(currentPage);
    return currentPage;
  }

  /** Everything added after joins this box until the next box() or page(). */
  private Box box(Box parent) {
    currentBox = new Box(parent);
    return currentBox;
  }

  /** Files the row under the current page and the current box. */
  private <T extends View> T add(T row) {
    // Keeps views and boxes parallel: each row is recorded with the group that was current when it
    // was added.
    currentPage.views.add(row);
    currentPage.boxes.add(currentBox);
    return row;
  }

  /** Shows the row's help text when the row is activated. */
  private <T extends CtrlRows.Row> T row(T row, String help) {
    // A null help becomes the empty string, so activating the row clears the help line instead of
    // showing stale text.
    row.help = help == null ? "" : help;
    row.activated = r -> hintLine.setText(((CtrlRows.Row) r).help);
    // the focus chain in relayout() links rows by id
    row.setId(View.generateViewId());
    // Returns the row itself so show() can keep a typed reference for reading its value later.
    return add(row);
  }

  private void heading(String text) {
    // Headings go through add() directly, not row(), so they get no help text and no generated id.
    TextView t = CtrlRows.text(activity, text.toUpperCase(java.util.Locale.ROOT),
        11, 0xff9a9a9a);
    t.setLetterSpacing(.08f);
    t.setPadding(dp(10), dp(8), 0, dp(2));
    add(t);
  }

  /** A choice row; a value not in the list shows as an extra "Custom" item. */
  private CtrlRows.Choice choice(String label, int selected, String help, String... values) {
    // The caller's array is cloned so adding the Custom item never touches a shared value table.
    String[] items = values.clone();
    // A negative selection means the stored value matched no item: with four values, items becomes
    // five long, "Custom" sits at 4 and 4 is selected.
    if (selected < 0) {
      items = java.util.Arrays.copyOf(values, values.length + 1);
      items[values.length] = "Custom";
      selected = values.length;
    }
    return row(new CtrlRows.Choice(activity, label, items, selected), help);
  }

  /** The choice's position in its value table, or -1 if it sits on Custom. */
  private static int choice(CtrlRows.Choice row, int values) {
    // Positions past the value table count as Custom: with four values, position 4 gives -1, and
    // callers then keep the stored value.
    int s = row.getSelectedItemPosition();
    return s < 0 || s >= values ? -1 : s;
  }

  private CtrlRows.Toggle toggle(String label, boolean on, String help) {
    return row(new CtrlRows.Toggle(activity, label, on), help);
  }

  private CtrlRows.Slider slider(String label, int max, int value,
      CtrlRows.Format format, String help) {
    return row(new CtrlRows.Slider(activity, label, max, value, format), help);
  }

  private CtrlRows.Action action(String label, String value, String help) {
    return row(new CtrlRows.Action(activity, label, value), help);
  }

  /** A focusable bar button; focusing it clears the help line. */
  private TextView barButton(String text, int color) {
    // Bar buttons sit outside the columns; move() and relayout() reach them directly by field.
    TextView b = CtrlRows.text(activity, text, 15, color);
    b.setGravity(Gravity.CENTER);
    b.setPadding(dp(14), dp(8), dp(14), dp(8));
    b.setFocusable(true);
    b.setClickable(true);
    b.setBackground(CtrlRows.rowBackground(activity));
    // An id is needed because relayout() points rows' next-focus links at these buttons.
    b.setId(View.generateViewId());
    b.setOnFocusChangeListener((v, f) -> {
      if (f) hintLine.setText("");
    });
    return b;
  }

  private void tab(int index) {
    // Called before any page exists, it leaves everything as it was.
    if (pages.isEmpty()) {
      return;
    }
    int size = pages.size();
    // Wraps in both directions: with six pages, -1 becomes ((-1 % 6) + 6) % 6 = 5, so L1 on the
    // first tab reaches the last.
    index = ((index % size) + size) % size;
    boolean changed = index != current;
    current = index;
    // The tab highlight is redrawn even when the index did not change.
    for (int i = 0; i < pages.size(); i++) {
      TextView t = pages.get(i).tab;
      boolean on = i == index;
      t.setTextColor(on ? 0xffffffff : 0xff9a9a9a);
      t.setTypeface(on ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
      t.setBackground(on ? underline() : null);
    }
    if (!changed) {
      return;
    }
    // Leaving a page ends any value editing so the key hints go back to KEYS.
    edit(null);
    // force relayout() to rebuild the columns for the new page
    laidOut.clear();
    relayout();
    // Both the scroll position and focus restart at the top of the new page.
    scroll.scrollTo(0, 0);
    hintLine.setText("");
    View first = firstRow();
    if (first != null) {
      first.requestFocusFromTouch();
    }
  }

  // ---- 3dp accent underline for the selected tab ----

  private Drawable underline() {
    // A single amber layer drawn along the bottom edge at 3dp height; a new drawable is made for
    // each selected tab.
    GradientDrawable bar = new GradientDrawable();
    bar.setColor(CtrlRows.AMBER);
    LayerDrawable ld = new LayerDrawable(new Drawable[] {bar});
    ld.setLayerGravity(0, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL);
    ld.setLayerHeight(0, dp(3));
    return ld;
  }

  /**
   * Scans the rows in page order, so it finds the top of the left column first; rows hidden by a
   * Box are not in laidOut.
   */
  private View firstRow() {
    for (View v : laidOut) {
      if (v.isFocusable() && v.isEnabled()) {
        return v;
      }
    }
    return null;
  }

  /** Whether focus can be on this row. */
  private static boolean usable(View v) {
    // isShown() also needs every ancestor to be visible and attached, so rows of other pages and
    // removed rows fail.
    return v != null && v.isFocusable() && v.isEnabled() && v.isShown();
  }

  /**
   * Keeps the column's top-to-bottom order, which move() uses as indices.
   */
  private static List<View> usableRows(LinearLayout col) {
    List<View> rows = new ArrayList<>();
    for (int i = 0; i < col.getChildCount(); i++) {
      if (usable(col.getChildAt(i))) {
        rows.add(col.getChildAt(i));
      }
    }
    return rows;
  }

  /**
   * Only one Choice edits at a time: the previous one leaves editing mode before the new one
   * enters it.
   */
  private void edit(CtrlRows.Choice row) {
    if (editing != null) {
      editing.setEditing(false);
    }
    editing = row;
    if (row != null) {
      row.setEditing(true);
    }
    // Guarded because keysLine does not exist until show() builds the footer.
    if (keysLine != null) {
      keysLine.setText(row != null ? KEYS_EDITING : KEYS);
    }
  }

  /**
   * Compares vertical centres on screen: from a row centred at y 300, rows at 280 and 330 are 20
   * and 30 away, so the first wins; on a tie the earlier row is kept.
   */
  private static View nearest(List<View> rows, View from) {
    int[] xy = new int[2];
    from.getLocationOnScreen(xy);
    int cy = xy[1] + from.getHeight() / 2;
    View best = null;
    int bestd = Integer.MAX_VALUE;
    for (View r : rows) {
      r.getLocationOnScreen(xy);
      int d = Math.abs(xy[1] + r.getHeight() / 2 - cy);
      if (d < bestd) {
        bestd = d;
        best = r;
      }
    }
    return best;
  }

  /** Moves focus between the two columns and the bar buttons. */
  private void move(int dx, int dy) {
    // Focus on a row takes the first branch; Pause, Quit, Cancel and Apply take their own; any
    // other focus lands on the top left row or Pause.
    View f = dialog.getCurrentFocus();
    List<View> lc = usableRows(left);
    List<View> rc = usableRows(right);
    int li = lc.indexOf(f);
    int ri = rc.indexOf(f);
    View target;
    if (li >= 0 || ri >= 0) {
      boolean onLeft = li >= 0;
      List<View> col = onLeft ? lc : rc;
      int i = onLeft ? li : ri;
      if (dy != 0) {
        // Stepping past the top leaves the column for the bar button above it (Pause over the
        // left, Quit over the right), past the bottom for Cancel or Apply.
        int j = i + dy;
        if (j < 0) target = onLeft ? pause : quit;
        else if (j >= col.size()) target = onLeft ? cancel : apply;
        else target = col.get(j);
      } else if ((dx > 0) == onLeft) {
        target = nearest(onLeft ? rc : lc, f);   // cross to the other column
      } else {
        target = null;
      }
    } else if (f == pause || f == quit) {
      if (dx > 0 && f == pause) target = quit;
      else if (dx < 0 && f == quit) target = pause;
      else if (dy > 0) target = f == quit && !rc.isEmpty() ? rc.get(0)
          : !lc.isEmpty() ? lc.get(0) : cancel;
      else target = null;
    } else if (f == cancel || f == apply) {
      if (dx > 0 && f == cancel) target = apply;
      else if (dx < 0 && f == apply) target = cancel;
      else if (dy < 0) target = f == apply && !rc.isEmpty() ? rc.get(rc.size() - 1)
          : !lc.isEmpty() ? lc.get(lc.size() - 1) : pause;
      else target = null;
    } else {
      // Reached by move(0, 0) when nothing usable has focus.
      target = !lc.isEmpty() ? lc.get(0) : pause;
    }
    if (target != null) {
      target.requestFocus();
    }
  }

  /** Puts the visible rows of the current page into two columns and chains their
   *  focus. */
  private void relayout() {
    // Nothing to lay out before tab() has chosen a page.
    if (current < 0) {
      return;
    }
    Page p = pages.get(current);
    List<View> visible = new ArrayList<>();
    // A row with a null group is always visible; otherwise its Box and every parent must be shown.
    for (int i = 0; i < p.views.size(); i++) {
      Box b = p.boxes.get(i);
      if (b == null || b.visible()) {
        visible.add(p.views.get(i));
      }
    }
    if (visible.equals(laidOut)) {
      return;
    }
    // Read before the columns are emptied, since removing the focused view drops focus.
    View wanted = dialog.getCurrentFocus();
    left.removeAllViews();
    right.removeAllViews();
    // don't end the left column on a heading
    int half = (visible.size() + 1) / 2;
    if (half > 0 && half < visible.size() && !visible.get(half - 1).isFocusable()) {
      half--;
    }
    List<View> focusable = new ArrayList<>();
    for (int i = 0; i < visible.size(); i++) {
      View row = visible.get(i);
      (i < half ? left : right).addView(row,
          new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      if (row.isFocusable()) {
        focusable.add(row);
      }
    }
    // focus runs down all rows in order, from Pause to Apply
    for (int i = 0; i < focusable.size(); i++) {
      View v = focusable.get(i);
      v.setNextFocusUpId(i > 0 ? focusable.get(i - 1).getId() : pause.getId());
      v.setNextFocusDownId(i + 1 < focusable.size()
          ? focusable.get(i + 1).getId() : apply.getId());
    }
    View first = focusable.isEmpty() ? null : focusable.get(0);
    View last = focusable.isEmpty() ? null : focusable.get(focusable.size() - 1);
    // With no focusable rows on the page, Pause links straight down to Apply.
    pause.setNextFocusDownId(first != null ? first.getId() : apply.getId());
    View rightFirst = null;
    // rightFirst is the first focusable row of the right column. Its up goes to Quit, replacing
    // the link to the row above that the loop set.
    for (int i = 0; i < right.getChildCount(); i++) {
      if (rightFirst == null && right.getChildAt(i).isFocusable()) {
        rightFirst = right.getChildAt(i);
      }
    }
    if (rightFirst != null) rightFirst.setNextFocusUpId(quit.getId());
    // When the right column has no focusable row, down from Quit goes to the first row of the
    // page, or to Apply if there is none.
    quit.setNextFocusDownId(rightFirst != null ? rightFirst.getId()
        : first != null ? first.getId() : apply.getId());
    apply.setNextFocusUpId(last != null ? last.getId() : pause.getId());
    // Recorded only after a full rebuild, so the next call with the same visible rows returns
    // early.
    laidOut.clear();
    laidOut.addAll(visible);
    // keep focus where it was, or move it to the first row if that row went away
    if (stillShown(wanted)) {
      wanted.requestFocus();
    } else if (wanted != null && first != null) {
      first.requestFocus();
    }
  }

  private static boolean stillShown(View v) {
    // Needs a parent as well as visibility, so a row removed from the columns does not count even
    // if its own flag is visible.
    return v != null && v.getParent() != null && v.isShown();
  }

  // ---- values ----

  private static int indexOf(String[] values, String value) {
    // Linear search with equals; returns -1 when the value is not in the table, which callers turn
    // into Custom or clamp to 0.
    for (int i = 0; i < values.length; i++) {
      if (values[i].equals(value)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Maps a toggle back to a stored string: if the row still matches what CtrlSettings.on makes of
   * the stored value, that string is kept as it is.
   */
  private static String storedOnOff(CtrlRows.Toggle row, String current, boolean def) {
    boolean on = row.isChecked();
    if (on == CtrlSettings.on(current, def)) {
      return current;            // untouched: the stored value survives the dialog
    }
    // A changed row equal to the default is stored as "auto", otherwise as "1" or "0": with
    // default false, checking gives "1" and unchecking back gives "auto".
    return on == def ? "auto" : on ? "1" : "0";
  }

  /** "Auto" first, values after it: position 0 means "auto". */
  private static String[] withAuto(String[] names) {
    // Example: {"Native", "High"} becomes {"Auto", "Native", "High"}, shifting every value one
    // position down.
    String[] out = new String[names.length + 1];
    out[0] = "Auto";
    System.arraycopy(names, 0, out, 1, names.length);
    return out;
  }

  /**
   * "auto" maps to position 0 and a listed value to its index plus one; an unknown value gives -1,
   * which choice() turns into a Custom item.
   */
  private static int autoFirst(String[] values, String current) {
    if ("auto".equals(current)) {
      return 0;
    }
    int i = indexOf(values, current);
    return i < 0 ? -1 : i + 1;
  }

  private static String autoChoice(CtrlRows.Choice row, String[] values, String current) {
    // The table has one more item than values because of Auto; with three values, position 0 is
    // "auto", 1 to 3 are values[0] to values[2], and Custom at 4 keeps the stored value.
    int s = choice(row, values.length + 1);
    return s < 0 ? current : s == 0 ? "auto" : values[s - 1];
  }

  /**
   * The fromUser flag is ignored, so progress set from code also runs notify.
   */
  private static SeekBar.OnSeekBarChangeListener onSeek(Runnable notify) {
    return new SeekBar.OnSeekBarChangeListener() {
      public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
        notify.run();
      }
      public void onStartTrackingTouch(SeekBar s) {}
      public void onStopTrackingTouch(SeekBar s) {}
    };
  }

  /**
   * Every selection event runs notify; the position is read from the row itself, not from pos.
   */
  private static AdapterView.OnItemSelectedListener onSelect(Runnable notify) {
    return new AdapterView.OnItemSelectedListener() {
      public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        notify.run();
      }
      public void onNothingSelected(AdapterView<?> parent) {}
    };
  }

  // ---- the dialog ----

  void show() {
    // The raw map is kept because the CPU-drawn menus key is read from it directly rather than
    // through CtrlSettings.
    Map<String, String> raw = host.ini().read();
    CtrlSettings cfg = CtrlSettings.from(raw);
    // Per-install defaults behind the on/off rows and the preset each Auto item stands for.
    CtrlSettings.Defaults def = CtrlSettings.defaults(host.base());

    // Taken at open: Apply restarts only if the game was running both now and when Apply is
    // pressed.
    boolean running = host.gameRunning();

    // Created before any row because row() callbacks write to hintLine and relayout() links focus
    // to Pause and Apply.
    hintLine = CtrlRows.text(activity, "", 13, 0xffbbbbbb);
    hintLine.setSingleLine(false);
    hintLine.setMaxLines(2);
    pause = barButton(host.paused() ? "Resume" : "Pause", PAUSE_AMBER);
    apply = barButton("Apply", CtrlRows.AMBER);

    page("Performance");
    // Auto shows which preset it stands for on this phone
    String[] names = CtrlSettings.PRESET_NAMES.clone();
    // The first preset name gets the preset Auto resolves to on this phone appended in brackets.
    names[0] = names[0] + " (" + CtrlSettings.presetName(CtrlSettings.presetAuto()) + ")";
    // A stored preset not in the table falls back to position 0 (Auto) instead of getting a Custom
    // item.
    CtrlRows.Choice preset = choice("Preset",
        Math.max(0, indexOf(CtrlSettings.PRESET_VALUES, cfg.perfPreset)),
        "Auto: " + CtrlSettings.presetName(CtrlSettings.presetAuto()) + " for "
            + device.gpu + ". " + CtrlSettings.PRESET_HELP, names);
    CtrlRows.Action useRecommended = action("Use recommended settings", "",
        "This phone's preset, frame rate and resolution.");
    // No clamp here: an unknown stored frame rate shows as Custom, and Apply then leaves fps_limit
    // out of the map.
    CtrlRows.Choice fps = choice("Frame rate", indexOf(CtrlSettings.FPS_VALUES, cfg.fps), "",
        "30 FPS", "40 FPS", "60 FPS", "Uncapped");
    CtrlRows.Choice unlock = choice("Frame-rate unlock",
        Math.max(0, indexOf(CtrlSettings.UNLOCK_VALUES, cfg.unlock)),
        "Off keeps the game's own 30 FPS pacing.",
        CtrlSettings.UNLOCK_NAMES.clone());
    // the unlock position at open, checked when the settings are proposed
    int unlockAtOpen = unlock.getSelectedItemPosition();
    CtrlRows.Toggle fpsCounter = toggle("FPS counter",
        cfg.overlay, "");

    page("Image");
    // Fill screen is only offered where the display is not 16:9
    int[] px = SettingsDialog.displaySize(activity);
    // The display size in pixels decides both whether Fill screen is offered and which help text
    // it shows.
    boolean tall = CtrlSettings.tallDisplay(px);
    boolean canFill = CtrlSettings.wideDisplay(px) || tall;
    CtrlRows.Toggle fill = toggle("Fill screen",
        cfg.fillScreen && canFill,
        !canFill ? "This screen is 16:9: nothing to fill."
        : tall ? "More of the scene above and below; HUD and menus stay 16:9."
        : "More of the scene at the sides; HUD and menus stay 16:9.");
    // On a 16:9 screen the row is disabled and starts off, and proposed settings keep the stored
    // fillScreen.
    fill.setEnabled(canFill);
    CtrlRows.Choice scene = choice("Resolution",
        autoFirst(CtrlSettings.SCENE_VALUES, cfg.scene), "Auto follows the preset.",
        withAuto(CtrlSettings.SCENE_NAMES));
    // Upscaler and every row after it up to the next reset join this group, which refresh hides
    // when the scene in effect is native.
    Box sceneLinked = box(null);
    CtrlRows.Choice upscaler = choice("Upscaler",
        autoFirst(CtrlSettings.UPSCALER_VALUES, cfg.upscaler), "",
        withAuto(CtrlSettings.UPSCALER_NAMES));
    // Holds only Sharpness, hidden when the upscaler in effect is off; as a child of sceneLinked
    // it is also hidden at native scene.
    Box upscalerPickable = box(sceneLinked);
    // Stored sharpness is capped at 1 and turned into twentieths, e.g. 0.35 gives 7 and shows
    // "35%".
    int sharpnessAtOpen = Math.round(Math.min(1, cfg.sharpness) * 20);
    CtrlRows.Format percent20 = p -> p * 5 + "%";
    CtrlRows.Slider sharpness = slider("Sharpness", 20,
        sharpnessAtOpen, percent20, "");
    // A sibling of upscalerPickable, not its child, because box() replaces the current group;
    // these rows show when the settings are temporal.
    Box temporalRows = box(sceneLinked);
    CtrlRows.Choice gsr2Res = choice("GSR 2 quality",
        autoFirst(CtrlSettings.GSR2_RES_VALUES, cfg.gsr2Res), "",
        withAuto(GSR2_NAMES));
    CtrlRows.Toggle gsr2Sharp = toggle("GSR 2 sharp motion",
        CtrlSettings.on(cfg.dynmask, def.dynmask), "");
    // Resets the group so Anti-aliasing and the rows after it are always visible.
    currentBox = null;
    CtrlRows.Choice aa = choice("Anti-aliasing",
        indexOf(CtrlSettings.AA_VALUES, cfg.aaMode), "",
        CtrlSettings.AA_NAMES);
    CtrlRows.Choice foliage = choice("Foliage",
        Math.max(0, indexOf(CtrlSettings.FOLIAGE_VALUES, cfg.foliage)),
        "Reduced thins distant bushes, Off removes them.",
        CtrlSettings.FOLIAGE_NAMES.clone());
    CtrlRows.Toggle motionBlur = toggle("Motion blur",
        cfg.motionBlur, "");
    CtrlRows.Toggle objectBlur = toggle("Object motion blur",
        cfg.objectBlur, "");

    page("Quality");
    int rows = CtrlSettings.Q_MENU.length;
    CtrlRows.Choice[] quality = new CtrlRows.Choice[rows];
    // Each quality row finds its stored level in the item's level table; -1 when no level matches
    // gives a Custom item.
    for (int r = 0; r < rows; r++) {
      CtrlSettings.QualityItem q = CtrlSettings.Q_MENU[r];
      int idx = -1;
      for (int j = 0; j < q.levels.length; j++) {
        if (q.levels[j] == cfg.quality[q.index]) {
          idx = j;
        }
      }
      String[] shown = new String[q.names.length];
      for (int j = 0; j < shown.length; j++) {
        // Platform and default tags are stripped from the shown names only; the level table stays
        // as it is.
        shown[j] = q.names[j].replace(" (PS4)", "").replace(" (default)", "");
      }
      quality[r] = choice(q.label, idx, "", shown);
    }
    CtrlRows.Choice lod = choice("Level of detail",
        CtrlSettings.lodMenuIndex(cfg.lod), "", CtrlSettings.LOD_MENU_NAMES);
    // lodGen is shifted by one so Auto (-1) sits at position 0 and level 0 at position 1.
    CtrlRows.Choice simplify = choice("Mesh simplification", cfg.lodGen + 1,
        "Simpler distant meshes; Auto follows the preset.",
        CtrlSettings.LOD_GEN_MENU_NAMES.clone());
    // Steps are quarter pixels: 1.0 px gives progress 3, and the 0 to 15 range covers 0.25 to 4.00
    // px.
    int stepAtOpen = Math.round(cfg.lodGenPx * 4) - 1;
    CtrlRows.Format stepText = v ->
        String.format(java.util.Locale.ROOT, "%.2f px", (v + 1) / 4f);
    CtrlRows.Slider step = slider("Simplification error", 15, stepAtOpen,
        stepText, "Higher: simpler meshes.");
    CtrlRows.Toggle simplifyChars = toggle("Simplify characters",
        cfg.lodGenChars, "");
    // An unknown stored budget falls back to position 0.
    CtrlRows.Choice genBudget = choice("Simplification memory",
        Math.max(0, indexOf(CtrlSettings.LOD_GEN_MB_VALUES, cfg.lodGenMb)),
        "",
        "Auto", "16 MB", "32 MB", "64 MB", "128 MB", "256 MB");
    CtrlRows.Toggle cull = toggle("Cluster culling",
        CtrlSettings.on(cfg.clusterCull, def.clusterCull), "");

    page("Controls");
    heading("On-screen controller");
    // Controls-page rows read the host's live state, not the ini map, and are pushed back through
    // host setters on Apply.
    CtrlRows.Toggle show = toggle("Show", host.controllerOn(), "");
    CtrlRows.Action edit = action("Edit layout", "", "");
    // Size runs 60% to 140%: a stored 1.0 becomes progress 40, shown as "100%".
    int sizeAtOpen = Math.round(host.controlSize() * 100) - 60;
    CtrlRows.Format percent = p -> (p + 60) + "%";
    CtrlRows.Slider size = slider("Size", 80, sizeAtOpen, percent, "");
    // Opacity runs 25% to 100%, offset by 25 in the same way.
    CtrlRows.Slider opacity = slider("Opacity", 75,
        Math.round(host.controlOpacity() * 100) - 25, p -> (p + 25) + "%", "");
    // Position 1 is Hidden; Apply passes choice(menu, 2) == 1 to setCtrlHidden.
    CtrlRows.Choice menu = choice("Menu button", host.ctrlHidden() ? 1 : 0,
        "Back or Select+Start also open the menu.",
        "Slides away", "Hidden");

    heading("Controller");
    CtrlRows.Action buttons = action("Remap buttons", "", "");
    // The row's value shows the host's current face-button order.
    CtrlRows.Action faces = action("Face buttons", host.faceButtons(),
        "Check the order again.");
    CtrlRows.Toggle vibration = toggle("Vibration",
        host.vibrationOn(), "");

    // ---- second screen ----
    CtrlRows.Toggle hud; CtrlRows.Toggle hudHide;
    // The page exists only with a second screen; otherwise both toggles stay null and Apply skips
    // them.
    if (host.secondScreen()) {
      page("Second screen");
      hud = toggle("HUD on second screen", host.hudOn(), "");
      // only meaningful while the HUD goes to the second screen
      hudHide = toggle("Hide HUD on main screen", host.hudHideOn(),
          "Bars, items and souls move; boss bars, prompts and messages stay.");
      // Set once for the initial state; the listener below keeps it in step with the HUD toggle.
      hudHide.setEnabled(hud.isChecked());
      hud.setOnCheckedChangeListener((b, on) -> hudHide.setEnabled(on));
    } else {
      hud = null; hudHide = null;
    }

    // ---- game ----
    page("Game");
    String folder = host.gameFolder();
    // Only the last path segment of the chosen folder is shown.
    CtrlRows.Action game = action("Game folder",
        folder == null ? "Not chosen" : new File(folder).getName(), "");
    CtrlRows.Action nativeCpu = action("Native CPU", "", "");
    CtrlRows.Action backups = action("Save backups", "", "");
    CtrlRows.Action restart = action("Restart game", "", "");
    // ---- advanced ----
    page("Advanced");
    CtrlRows.Action gpuDriver = action("GPU driver", host.gpuDriverSummary(), "");
    CtrlRows.Action logs = action("Save logs to Download", "", "");
    CtrlRows.Action debug = action("Debug options", "", "");
    // A null default profile is searched as the empty string, so its index can only come from a
    // table entry equal to "".
    int memIdx = indexOf(CtrlSettings.MEMORY_VALUES,
        def.memoryProfile == null ? "" : def.memoryProfile);
    String[] memNames = CtrlSettings.MEMORY_NAMES.clone();
    // Position 0 gets the default profile's name in brackets; at index 0 or -1 the label is left
    // alone.
    if (memIdx > 0) {
      memNames[0] = memNames[0] + " (" + CtrlSettings.MEMORY_NAMES[memIdx] + ")";
    }
    CtrlRows.Choice memory = choice("Memory profile",
        Math.max(0, indexOf(CtrlSettings.MEMORY_VALUES, cfg.memoryProfile)),
        "Lower it if the game closes while loading.", memNames);
    CtrlRows.Toggle cpuTune = toggle("CPU tuning",
        CtrlSettings.on(cfg.cpuTuning, def.cpuTuning), "");
    CtrlRows.Toggle lean = toggle("Power saving at 30 FPS",
        CtrlSettings.on(cfg.capLean, def.capLean),
        "Cooler at a 30 FPS cap. Off: slightly steadier 1% lows.");

    // ctrl_ui_software: "1" or "0" as stored, anything else is Auto
    String uiSoft = raw.get(CtrlSettings.UI_SOFTWARE_KEY);
    // Anything but a stored "1" or "0" is treated as "auto", so a missing key also reads as Auto.
    String uiSoftAtOpen = "1".equals(uiSoft) || "0".equals(uiSoft) ? uiSoft : "auto";
    boolean uiSoftDefault = CtrlSettings.uiSoftwareAuto(device);

    // Decides the toggle's start state and also whether the dialog window itself is drawn in
    // software below.
    boolean uiSoftOn = CtrlSettings.uiSoftwareOn(uiSoftAtOpen, device);
    CtrlRows.Toggle uiSoftware = toggle("CPU-drawn menus",
        uiSoftOn,
        host.secondScreen()
            ? "Menus and the second screen drawn by the CPU. Try it if they look scrambled."
            : "Menus drawn by the CPU. Try it if they look scrambled.");

    // ---- Lossless Scaling ----
    heading("Frame generation (experimental)");
    // An unknown stored frame-generation mode shows as Custom.
    CtrlRows.Choice fg = choice("Lossless Scaling",
        indexOf(CtrlSettings.LSFG_VALUES, cfg.lsfg),
        "Experimental. Frame generation with your own Lossless.dll.",
        "Off", "2\u00D7", "3\u00D7", "4\u00D7");
    // Flow scale and both toggles are shown only while frame generation is not "0".
    Box fgShown = box(null);
    // Progress counts 0.05 steps from 0.25: a stored 0.50 gives (0.50 - 0.25) / 0.05 = 5, and 15
    // reaches 1.00.
    CtrlRows.Slider flow = slider("Flow scale", 15,
        Math.round((cfg.lsfgFlow - .25f) / .05f),
        p -> String.format(java.util.Locale.ROOT, "%.2f", .25f + p * .05f),
        "Lower: faster, less exact motion.");
    CtrlRows.Toggle perf = toggle("Performance mode", cfg.lsfgPerf, "");
    CtrlRows.Toggle fp16 = toggle("Half precision (FP16)", cfg.lsfgFp16, "");
    currentBox = null;
    // Outside the frame-generation group, so the file can be chosen while frame generation is Off.
    CtrlRows.Action dll = action("Lossless.dll", "",
        "Lossless Scaling (Steam) is yours to provide: copy its Lossless.dll"
        + " to the phone and choose it here.");
    // Rerun by the host after a file is chosen so the row switches between "Choose" and "Found".
    Runnable dllState = () -> dll.setValue(host.losslessDll() ? "Found" : "Choose");
    dllState.run();

    // ========== layout ==========
    LinearLayout root = new LinearLayout(activity);
    // Layout order top to bottom: tab bar, rule, scrolling columns, rule, footer with help and
    // buttons.
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(12), dp(6), dp(12), dp(8));
    GradientDrawable panel = new GradientDrawable();
    panel.setColor(0xf2202124);
    panel.setCornerRadius(dp(12));
    root.setBackground(panel);

    // top bar: tabs, then Pause and Quit to the right
    LinearLayout head = new LinearLayout(activity);
    head.setOrientation(LinearLayout.HORIZONTAL);
    head.setGravity(Gravity.CENTER_VERTICAL);

    // Tabs are plain labels between L1 and R1 hints; touch selects them and the shoulder keys step
    // through them.
    LinearLayout tabs = new LinearLayout(activity);
    tabs.setOrientation(LinearLayout.HORIZONTAL);
    tabs.setGravity(Gravity.CENTER_VERTICAL);
    // shoulder-button labels around the tabs
    tabs.addView(CtrlRows.text(activity, "L1", 11, 0xff777777));
    for (int i = 0; i < pages.size(); i++) {
      TextView t = CtrlRows.text(activity, pages.get(i).name, 15, 0xff9a9a9a);
      t.setPadding(dp(10), dp(10), dp(10), dp(10));
      // A final copy of the loop index for the click lambda.
      int index = i;
      t.setOnClickListener(x -> tab(index));
      t.setFocusable(false);             // L1 and R1 move between tabs
      pages.get(i).tab = t;
      tabs.addView(t);
    }
    tabs.addView(CtrlRows.text(activity, "R1", 11, 0xff777777));
    // Given the remaining width so Pause and Quit stay at the right edge however many tabs there
    // are.
    HorizontalScrollView tabScroll = new HorizontalScrollView(activity);
    tabScroll.setHorizontalScrollBarEnabled(false);
    tabScroll.addView(tabs);
    head.addView(tabScroll,
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // Created after the rows are built, which is fine because relayout() first runs from tab(0)
    // later in show().
    quit = barButton("Quit", Color.rgb(255, 140, 120));
    head.addView(pause);
    head.addView(quit);
    root.addView(head);

    View rule = new View(activity);
    rule.setBackgroundColor(0x33ffffff);
    root.addView(rule,
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));

    // two columns of rows in a scroll view
    LinearLayout body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.HORIZONTAL);
    body.setPadding(0, dp(4), 0, dp(4));
    left = new LinearLayout(activity);
    left.setOrientation(LinearLayout.VERTICAL);
    right = new LinearLayout(activity);
    right.setOrientation(LinearLayout.VERTICAL);
    body.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // A 16dp spacer between the two equal-width columns.
    body.addView(new View(activity), new LinearLayout.LayoutParams(dp(16), 1));
    body.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    scroll = new ScrollView(activity);
    scroll.addView(body);
    // Weight 1 with zero height lets the columns take all height left by the header and footer,
    // scrolling beyond it.
    root.addView(scroll,
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    View hrule = new View(activity);
    hrule.setBackgroundColor(0x33ffffff);
    root.addView(hrule,
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));

    // help line, then the key hints, then Cancel and Apply
    LinearLayout foot = new LinearLayout(activity);
    foot.setOrientation(LinearLayout.HORIZONTAL);
    foot.setGravity(Gravity.CENTER_VERTICAL);
    foot.setPadding(dp(4), dp(4), 0, 0);
    LinearLayout helpCol = new LinearLayout(activity);
    helpCol.setOrientation(LinearLayout.VERTICAL);
    helpCol.addView(hintLine);
    // Starts with KEYS; edit() swaps in KEYS_EDITING while a Choice is edited.
    keysLine = CtrlRows.text(activity, KEYS, 11, 0xff777777);
    helpCol.addView(keysLine);
    foot.addView(helpCol, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    cancel = barButton("Cancel", 0xffdddddd);
    foot.addView(cancel);
    foot.addView(apply);
    root.addView(foot);

    // ---- window: 96% by 94% of the screen ----

    dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
    dialog.setContentView(root);
    Window w = dialog.getWindow();
    if (w != null) {
      w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      DisplayMetrics dm = activity.getResources().getDisplayMetrics();
      // On a 2400 by 1080 screen the window is 2304 by 1015 pixels.
      w.setLayout(Math.round(dm.widthPixels * .96f),
          Math.round(dm.heightPixels * .94f));
      // Copies the activity's system UI flags so the dialog shows the system bars the same way.
      w.getDecorView().setSystemUiVisibility(
          activity.getWindow().getDecorView().getSystemUiVisibility());
    }
    dialog.setOnDismissListener(d -> host.opened(false));

    // CPU-drawn menus: the dialog is drawn in software too
    if (uiSoftOn && w != null) {
      // Matches the CPU-drawn menus choice as it stood at open; toggling the row does not change
      // the open dialog.
      w.getDecorView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    // ---- wiring ----

    // Shows or hides the dependent rows and relabels Apply; run whenever a
    // value the proposed settings depend on changes.
    Runnable[] refresh = new Runnable[1];

    // The settings as they would be applied.
    Callable<CtrlSettings> proposed = () -> {
      // Starts from a copy of the stored settings, so any row sitting on Custom leaves its stored
      // value in place.
      CtrlSettings c = cfg.copy();
      int p = choice(preset, CtrlSettings.PRESET_VALUES.length);
      if (p >= 0) {
        c.perfPreset = CtrlSettings.PRESET_VALUES[p];
      }
      p = choice(fps, CtrlSettings.FPS_VALUES.length);
      if (p >= 0) {
        c.fps = CtrlSettings.FPS_VALUES[p];
      }
      // The unlock position stays in p for the 30 FPS check below.
      p = choice(unlock, CtrlSettings.UNLOCK_VALUES.length);
      if (p >= 0) {
        c.unlock = CtrlSettings.UNLOCK_VALUES[p];
      }
      // an untouched Auto unlock at a 30 FPS cap, under a preset that unlocks,
      // is stored as off
      if ("30".equals(c.fps) && "auto".equals(c.unlock)
          && p == unlockAtOpen
          && CtrlSettings.Preset.builtin(c.presetInEffect()).unlock) {
        // Example: opened with unlock on Auto, frame rate set to 30 and a preset that unlocks,
        // unlock is saved as "0" instead of following the preset.
        c.unlock = "0";
      }
      c.scene = autoChoice(scene, CtrlSettings.SCENE_VALUES, cfg.scene);
      c.overlay = fpsCounter.isChecked();
      p = choice(lod, CtrlSettings.LOD_MENU_VALUES.length);
      if (p >= 0) {
        c.lod = CtrlSettings.LOD_MENU_VALUES[p];
      }
      c.objectBlur = objectBlur.isChecked();
      c.motionBlur = motionBlur.isChecked();
      c.upscaler = autoChoice(upscaler, CtrlSettings.UPSCALER_VALUES, cfg.upscaler);
      // Written only when the slider moved, so a stored value above 1, shown capped at 20,
      // survives untouched.
      if (sharpness.getProgress() != sharpnessAtOpen) {
        c.sharpness = sharpness.getProgress() / 20f;
      }
      // The menu position minus one gives the level: position 0 is Auto (-1), position 1 is level
      // 0.
      p = choice(simplify, CtrlSettings.LOD_GEN_MENU_NAMES.length);
      if (p >= 0) {
        c.lodGen = p - 1;
      }
      // -1 is Auto: the preset supplies the step and the characters flag
      if (c.lodGen != CtrlSettings.LOD_GEN_AUTO) {
        // Progress 3 gives (3 + 1) / 4 = 1.0 px.
        c.lodGenPx = (step.getProgress() + 1) / 4f;
        c.lodGenChars = simplifyChars.isChecked();
      }
      p = choice(genBudget, CtrlSettings.LOD_GEN_MB_VALUES.length);
      if (p >= 0) {
        c.lodGenMb = CtrlSettings.LOD_GEN_MB_VALUES[p];
      }
      // Untouched toggles keep the exact stored string, including "auto".
      c.clusterCull = storedOnOff(cull, cfg.clusterCull, def.clusterCull);
      c.dynmask = storedOnOff(gsr2Sharp, cfg.dynmask, def.dynmask);
      c.gsr2Res = autoChoice(gsr2Res, CtrlSettings.GSR2_RES_VALUES, cfg.gsr2Res);
      c.cpuTuning = storedOnOff(cpuTune, cfg.cpuTuning, def.cpuTuning);
      c.capLean = storedOnOff(lean, cfg.capLean, def.capLean);
      p = choice(memory, CtrlSettings.MEMORY_VALUES.length);
      if (p >= 0) {
        c.memoryProfile = CtrlSettings.MEMORY_VALUES[p];
      }
      p = choice(foliage, CtrlSettings.FOLIAGE_VALUES.length);
      if (p >= 0) {
        c.foliage = CtrlSettings.FOLIAGE_VALUES[p];
      }
      // Where filling is not offered the stored flag is left as it was.
      if (canFill) {
        c.fillScreen = fill.isChecked();
      }
      // Each quality row writes its level into the slot named by its menu item's index.
      for (int r = 0; r < rows; r++) {
        CtrlSettings.QualityItem q = CtrlSettings.Q_MENU[r];
        p = choice(quality[r], q.levels.length);
        if (p >= 0) {
          c.quality[q.index] = q.levels[p];
        }
      }
      p = choice(aa, CtrlSettings.AA_VALUES.length);
      if (p >= 0) {
        c.setAaMode(CtrlSettings.AA_VALUES[p]);
      }
      p = choice(fg, CtrlSettings.LSFG_VALUES.length);
      if (p >= 0) {
        c.lsfg = CtrlSettings.LSFG_VALUES[p];
      }
      // Flow and both frame-generation flags are always taken from the rows, even while frame
      // generation is off and the rows are hidden.
      c.lsfgFlow = .25f + .05f * flow.getProgress();
      c.lsfgPerf = perf.isChecked();
      c.lsfgFp16 = fp16.isChecked();
      return c;
    };

    // Also assigned into an array so listeners made before this point can call it.
    refresh[0] = () -> {
      CtrlSettings c;
      try {
        c = proposed.call();
      } catch (Exception e) {
        return;
      }
      // rows that don't apply are hidden and leave the focus chain
      boolean runNative = "native".equals(c.sceneInEffect());
      sceneLinked.shown = !runNative;
      boolean runOff = "off".equals(c.upscalerInEffect());
      upscalerPickable.shown = !runOff;
      temporalRows.shown = c.temporal();
      fgShown.shown = !"0".equals(c.lsfg);
      // Relayout comes before the Apply label so the rows reflect the same proposed settings.
      relayout();
      // The restart label appears only when the game was running at open and the change needs a
      // restart.
      apply.setText(running && c.restartDiffers(cfg)
          ? "Apply and restart" : "Apply");
    };

    // The preset the rows' Auto items stand for.
    Callable<String> presetPicked = () -> {
      // Position 0 means Auto; Custom (-1) falls back to the stored preset; Auto is then resolved
      // to the phone's own preset.
      int p = choice(preset, CtrlSettings.PRESET_VALUES.length);
      String value = p > 0 ? CtrlSettings.PRESET_VALUES[p]
          : p == 0 ? "auto" : cfg.perfPreset;
      return "auto".equals(value) ? CtrlSettings.presetAuto() : value;
    };
    // Auto already follows the selection; only what the rows show changes.
    Runnable[] onPreset = new Runnable[1];
    // Recomputes each Auto item's bracketed label from the preset the rows stand for.
    Runnable syncAuto = () -> {
      String shownPreset;
      try {
        shownPreset = presetPicked.call();
      } catch (Exception e) {
        return;
      }
      // def.shown gives the preset values whose names go into the labels below.
      CtrlSettings.Preset autoPreset = def.shown(shownPreset);
      scene.relabel(0, "Auto (" + CtrlSettings.sceneName(autoPreset.scene) + ")");
      upscaler.relabel(0, "Auto ("
          + CtrlSettings.UPSCALER_NAMES[
            Math.max(0, indexOf(CtrlSettings.UPSCALER_VALUES, autoPreset.upscaler))] + ")");
      gsr2Res.relabel(0, "Auto (" + GSR2_NAMES[
        Math.max(0, indexOf(CtrlSettings.GSR2_RES_VALUES, autoPreset.gsr2Res))] + ")");
      unlock.relabel(0, "Auto (" + (autoPreset.unlock ? "On" : "Off") + ")");
      // An index below 1 uses entry 1, so the label is never built from entry 0 or from -1.
      foliage.relabel(0, "Auto (" + CtrlSettings.FOLIAGE_NAMES[
          Math.max(1, indexOf(CtrlSettings.FOLIAGE_VALUES, autoPreset.foliage))] + ")");
      // Mesh simplification shows only whether the preset simplifies, not its step.
      simplify.relabel(0, autoPreset.lodGen ? "Auto (On)" : "Auto (Off)");
      // Null during the first run, because autoLod is assigned to it further down.
      if (onPreset[0] != null) {
        onPreset[0].run();   // the options it describes moved too
      }
    };
    // label the Auto items once before wiring
    syncAuto.run();
    // A new frame rate moves the unlock to match: on above 30 FPS, off at 30,
    // through Auto when the preset already agrees.
    fps.setOnItemSelectedListener(onSelect(() -> {
      // Only a listed frame rate moves the unlock; Custom leaves it alone.
      int p = choice(fps, CtrlSettings.FPS_VALUES.length);
      if (p >= 0) {
        boolean wantOn = !"30".equals(CtrlSettings.FPS_VALUES[p]);
        boolean presetOn;
        try {
          // If the preset cannot be resolved, it is taken to agree with the wanted state, which
          // makes Auto the choice.
          presetOn = def.shown(presetPicked.call()).unlock;
        } catch (Exception ignored) {
          presetOn = wantOn;
        }
        int u = choice(unlock, CtrlSettings.UNLOCK_VALUES.length);
        // Auto is on when the preset unlocks; position 1 is On; Off and Custom count as off.
        boolean isOn = u == 0 ? presetOn : u == 1;
        if (isOn != wantOn || u < 0) {
          // At 60 FPS under an unlocking preset this picks Auto (0); under one that does not, On
          // (1); at 30 FPS under an unlocking preset, Off (2).
          unlock.setSelection(presetOn == wantOn ? 0 : wantOn ? 1 : 2);
        }
      }
      // Also runs when the unlock was already right, so the Apply label and boxes follow the new
      // frame rate.
      refresh[0].run();
    }));

    preset.setOnItemSelectedListener(onSelect(() -> {
      // Labels first, so autoLod, run from syncAuto, reads the new preset before the refresh.
      syncAuto.run();          // new defaults, new Auto labels
      refresh[0].run();
    }));
    // These rows only need the proposed settings recomputed; preset, frame rate and simplification
    // have their own listeners.
    for (CtrlRows.Choice g : new CtrlRows.Choice[] {
        scene, upscaler, gsr2Res, aa, lod, memory, genBudget, fg,
        foliage, unlock}) {
      g.setOnItemSelectedListener(onSelect(refresh[0]));
    }
    for (CtrlRows.Choice r : quality) {
      r.setOnItemSelectedListener(onSelect(refresh[0]));
    }
    // Switching to Auto shows the preset's own step and characters flag;
    // leaving it restores the stored values.
    boolean[] autoWas = {false};
    // Greys out step and characters on Auto and shows the preset's values; autoWas tells whether
    // Auto was just left.
    Runnable autoLod = () -> {
      // Position 0 of the simplification menu is Auto.
      boolean auto = choice(simplify, CtrlSettings.LOD_GEN_MENU_NAMES.length) == 0;
      step.setEnabled(!auto);
      simplifyChars.setEnabled(!auto);
      if (auto) {
        // Start from the stored values; they stand if the preset cannot be read or does not
        // simplify.
        float lodPx = cfg.lodGenPx;
        boolean chars = cfg.lodGenChars;
        CtrlSettings.Preset p = null;
        try {
          p = def.shown(presetPicked.call());
        } catch (Exception ignored) {
          // the stored values stand
        }
        if (p != null && p.lodGen) {
          try {
            // The preset keeps its step as text; text that is not a number leaves the stored step.
            lodPx = Float.parseFloat(p.lodGenPx);
          } catch (NumberFormatException ignored) {
            // the stored step stands
          }
          chars = p.lodGenChars;
        }
        // Converted to quarter-pixel progress and clamped: 1.5 px gives 5, 10 px gives 39, clamped
        // to 15.
        step.setProgress(Math.max(0, Math.min(15, Math.round(lodPx * 4) - 1)));
        simplifyChars.setChecked(chars);
      } else if (autoWas[0]) {
        step.setProgress(Math.max(0, Math.min(15, Math.round(cfg.lodGenPx * 4) - 1)));
        simplifyChars.setChecked(cfg.lodGenChars);
      }
      autoWas[0] = auto;
    };
    // Run once so the enabled states match the position at open.
    autoLod.run();
    // From now on a preset change also refreshes what Auto shows for the step.
    onPreset[0] = autoLod;
    // a newly picked level above the first brings its own default step
    int[] lastSimplify = {simplify.getSelectedItemPosition()};
    simplify.setOnItemSelectedListener(onSelect(() -> {
      int p = simplify.getSelectedItemPosition();
      // A selection event for the position already recorded only refreshes, so it does not reset
      // the step.
      if (p == lastSimplify[0]) {
        refresh[0].run();   // nothing new was picked
        return;
      }
      lastSimplify[0] = p;
      autoLod.run();
      // Position minus one: position 2 is level 1.
      int level = choice(simplify, CtrlSettings.LOD_GEN_MENU_NAMES.length)
          - 1;
      // Level 0 and the level stored at open keep the current step; other levels load their table
      // step, e.g. an entry of 0.5 gives progress 1.
      if (level > 0 && level != cfg.lodGen) {
        step.setProgress(Math.round(CtrlSettings.LOD_GEN_PX[level] * 4) - 1);
      }
      refresh[0].run();
    }));
    // Only the step slider recomputes the settings while dragging.
    step.setOnSeekBarChangeListener(onSeek(refresh[0]));
    // Every toggle that feeds the proposed settings refreshes on change; the controller, HUD and
    // CPU-drawn menu toggles are read only on Apply.
    CtrlRows.Toggle[] checks = {fpsCounter, objectBlur, motionBlur, cull, gsr2Sharp,
        cpuTune, simplifyChars, perf, fp16, fill};
    for (CtrlRows.Toggle t : checks) {
      t.setOnCheckedChangeListener((b, on) -> refresh[0].run());
    }

    // ---- callbacks ----

    useRecommended.setOnClickListener(v -> {
      // Only selects rows: preset Auto, the phone's frame rate and scene, upscaler and unlock on
      // Auto; nothing is saved until Apply.
      preset.setSelection(0);
      int p = indexOf(CtrlSettings.FPS_VALUES, device.fps());
      if (p >= 0) {
        fps.setSelection(p);
      }
      int s = indexOf(CtrlSettings.SCENE_VALUES, device.scene());
      // One added for the Auto item; a phone scene not in the table picks position 1, the first
      // real value.
      scene.setSelection(Math.max(0, s) + 1);
      upscaler.setSelection(0);
      unlock.setSelection(0);
      Toast.makeText(activity, "Selected: Apply to keep.", Toast.LENGTH_SHORT).show();
    });
    edit.setOnClickListener(v -> {
      // layout mode shows the controller at the size and opacity set here
      host.setController(true);
      // Uses the sliders' unapplied values: size progress 40 gives 1.00, opacity progress 50 gives
      // 0.75.
      host.setControlLook(
          (size.getProgress() + 60) / 100f,
          (opacity.getProgress() + 25) / 100f);
      // Dismissed first so the host's next screen is not drawn under the dialog, and the dismiss
      // listener reports the close.
      dialog.dismiss();
      host.editControllerLayout();
    });
    buttons.setOnClickListener(v -> {
      dialog.dismiss();
      host.remapButtons();
    });
    faces.setOnClickListener(v -> {
      dialog.dismiss();
      host.checkFaceButtons();
    });
    game.setOnClickListener(v -> {
      dialog.dismiss();
      host.chooseGameFolder();
    });
    nativeCpu.setOnClickListener(v -> {
      dialog.dismiss();
      host.nativeCpu();
    });
    backups.setOnClickListener(v -> {
      dialog.dismiss();
      host.saveBackups();
    });
    restart.setOnClickListener(v -> {
      dialog.dismiss();
      host.restartGame();
    });
    pause.setOnClickListener(v -> {
      dialog.dismiss();
      host.togglePause();
    });
    gpuDriver.setOnClickListener(v -> {
      dialog.dismiss();
      host.gpuDriver();
    });
    logs.setOnClickListener(v -> {
      dialog.dismiss();
      host.saveLogs();
    });
    debug.setOnClickListener(v -> {
      dialog.dismiss();
      host.debugOptions();
    });
    quit.setOnClickListener(v -> {
      dialog.dismiss();
      host.quitGame();
    });
    // Cancel goes through the dismiss listener too, so the host still hears opened(false); nothing
    // is saved.
    cancel.setOnClickListener(v -> dialog.cancel());
    // Keeps the dialog open and hands the host the row refresher.
    dll.setOnClickListener(v -> host.chooseLosslessDll(dllState));
    // Order matters: the ini map is saved first, and only on success are host settings, live files
    // and restart handled.
    apply.setOnClickListener(v -> {
      CtrlSettings c;
      try {
        c = proposed.call();
      } catch (Exception e) {
        return;
      }
      // The full settings as a key/value map, before the keys below are dropped or added.
      Map<String, String> merged = c.ini();
      // an untouched sharpness is not written back
      if (c.sharpness == cfg.sharpness) {
        // Equality holds only if the slider never moved, because proposed copies sharpness
        // unchanged in that case.
        merged.remove("sharpness");
      }
      // a frame rate outside the list is not written
      if (indexOf(CtrlSettings.FPS_VALUES, c.fps) < 0) {
        // Covers a stored frame rate that showed as Custom and was left there.
        merged.remove("fps_limit");
      }
      // Example: stored "auto", default on and the row unchecked gives "0", which is written; left
      // checked it returns "auto" and nothing is added.
      String uiSoftStored = storedOnOff(uiSoftware, uiSoftAtOpen, uiSoftDefault);
      if (!uiSoftStored.equals(uiSoftAtOpen)) {
        merged.put(CtrlSettings.UI_SOFTWARE_KEY, uiSoftStored);
      }
      if (c.fillScreen != cfg.fillScreen) {
        merged.put(CtrlSettings.FILL_SCREEN_KEY, c.fillScreen ? "1" : "0");
        if (c.fillScreen) {
          // Turning Fill screen on also sets aspect_ratio to auto; turning it off leaves
          // aspect_ratio alone.
          merged.put("aspect_ratio", "auto");
        }
      }
      // On failure an alert is shown and the dialog stays open with nothing else applied.
      if (!host.ini().setAll(merged)) {
        new AlertDialog.Builder(activity).setMessage("The settings could not be saved.")
            .setPositiveButton("OK", null).show();
        return;
      }
      // Controller look and visibility are always pushed; vibration and HUD only when they differ
      // from the host.
      host.setController(show.isChecked());
      host.setControlLook(
          (size.getProgress() + 60) / 100f,
          (opacity.getProgress() + 25) / 100f);
      // Position 1 is Hidden, position 0 Slides away.
      host.setCtrlHidden(choice(menu, 2) == 1);
      if (vibration.isChecked() != host.vibrationOn()) {
        host.setVibration(vibration.isChecked());
      }
      // setHud returns false when the change waits for the next start, which the toast explains.
      if (hud != null && hud.isChecked() != host.hudOn()
          && !host.setHud(hud.isChecked())) {
        Toast.makeText(activity, "Second screen: from the next start of the game.",
            Toast.LENGTH_SHORT).show();
      }
      if (hudHide != null && hudHide.isChecked() != host.hudHideOn()) {
        host.setHudHide(hudHide.isChecked());
      }
      boolean written;
      try {
        // A failure is logged and marks the result as not written, but Apply carries on.
        CtrlSettings.writeLive(host.base(), c);
        written = true;
      } catch (Exception e) {
        Log.e("DS3", "CTRL: " + e);
        written = false;
      }
      // Frame-generation state is written only when it changed, and the host is told even when
      // writing failed.
      if (c.lsfgDiffers(cfg)) {
        try {
          CtrlSettings.writeLsfgState(host.base(), c);
        } catch (Exception e) {
          // logged; the rest of the apply goes on
          Log.e("DS3", "CTRL: lsfg.state: " + e);
          written = false;
        }
        host.frameGenChanged();
      }
      // Requires the game to have been running at open and still be running, plus a change that
      // needs a restart.
      boolean restartNow = running && host.gameRunning() && c.restartDiffers(cfg);
      dialog.dismiss();
      if (restartNow) {
        host.restartGame();
      } else if ((c.detailDiffers(cfg) || c.lsfgDiffers(cfg)) && host.gameRunning()) {
        Toast.makeText(activity, written ? "Changed in the game."
            : "Saved: applies at the next start.", Toast.LENGTH_SHORT).show();
      }
    });

    // ---- pad keys: D-pad moves, shoulders switch tabs, Start applies ----

    int confirm = host.faceSwap() ? KeyEvent.KEYCODE_BUTTON_B : KeyEvent.KEYCODE_BUTTON_A;
    // Handles pad keys itself and returns false for others, so the dialog's own handling still
    // gets them.
    dialog.setOnKeyListener((d, code, e) -> {
      // D-pad keys become a direction of -1, 0 or +1 on each axis; other codes give 0.
      int horizontal = code == KeyEvent.KEYCODE_DPAD_LEFT ? -1
          : code == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : 0;
      int vertical = code == KeyEvent.KEYCODE_DPAD_UP ? -1
          : code == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : 0;
      // Any key outside the D-pad, shoulders, Start, A, B and Mode is passed on.
      if (horizontal == 0 && vertical == 0
          && code != KeyEvent.KEYCODE_BUTTON_L1
          && code != KeyEvent.KEYCODE_BUTTON_R1
          && code != KeyEvent.KEYCODE_BUTTON_START
          && code != KeyEvent.KEYCODE_BUTTON_B
          && code != KeyEvent.KEYCODE_BUTTON_A
          && code != KeyEvent.KEYCODE_BUTTON_MODE) {
        return false;
      }
      // Key ups of handled keys are consumed so they do not reach the default handling.
      if (e.getAction() != KeyEvent.ACTION_DOWN) {
        return true;   // swallow the key ups too
      }
      if (horizontal == 0 && vertical == 0) {
        // Shoulders act on repeats too, so holding L1 or R1 keeps switching tabs; Start and the
        // face buttons act only on the first press.
        boolean first = e.getRepeatCount() == 0;
        if (code == KeyEvent.KEYCODE_BUTTON_L1) {
          edit(null);
          tab(current - 1);
        } else if (code == KeyEvent.KEYCODE_BUTTON_R1) {
          edit(null);
          tab(current + 1);
        } else if (code == KeyEvent.KEYCODE_BUTTON_START) {
          if (first) {
            edit(null);
            apply.performClick();
          }
        } else if (first) {
          // The confirm button is A, or B when faces are swapped; the other face button and Mode
          // end editing or cancel the dialog.
          if (code == confirm) {
            if (editing != null) {
              edit(null);
            } else {
              View f = dialog.getCurrentFocus();
              if (!usable(f)) {
                // move(0, 0) finds no row or bar button focused, so it takes its last branch to
                // the top left row or Pause.
                move(0, 0);   // nothing usable focused: go to the first row
              } else if (f instanceof CtrlRows.Choice) {
                // Choice rows enter editing so left and right step their value; other rows are
                // clicked.
                edit((CtrlRows.Choice) f);
              } else {
                f.performClick();
              }
            }
          } else if (editing != null) {
            edit(null);
          } else {
            dialog.cancel();
          }
        }
        return true;
      }
      // While editing, left and right change the value; up or down ends editing and then moves
      // focus.
      if (editing != null && horizontal != 0) {
        editing.step(horizontal);
        return true;
      }
      if (editing != null) {
        edit(null);
      }
      move(horizontal, vertical);
      return true;
    });

    // Told before showing so the host knows the dialog is open before any window focus changes.
    host.opened(true);
    // Builds the first page's columns; every Box is still shown here, so all rows are placed.
    tab(0);
    dialog.show();
    // Runs after show so the boxes take their real state and hidden rows leave the columns and the
    // focus chain.
    refresh[0].run();

    // Focus may not stick before the window has focus, so the listener below tries again then.
    View start = firstRow();
    if (start != null) {
      start.requestFocus();
    }
    // the first time the window gains focus, put it on a usable row, then stop
    // listening
    if (w != null) {
      // A one-element array lets the listener refer to itself to unregister.
      final ViewTreeObserver.OnWindowFocusChangeListener[] focusListener = {null};
      focusListener[0] = f -> {
        if (!f) {
          return;
        }
        // Removed on the first gain of focus, so later focus changes never move the user's focus.
        w.getDecorView().getViewTreeObserver()
            .removeOnWindowFocusChangeListener(focusListener[0]);
        View keep = dialog.getCurrentFocus();
        // The window may have put focus on something that is not a usable row, in which case the
        // first row takes it.
        if (!usable(keep)) {
          keep = firstRow();
        }
        if (keep != null) {
          keep.requestFocusFromTouch();
        }
      };
      w.getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(focusListener[0]);
    }
  }

}
