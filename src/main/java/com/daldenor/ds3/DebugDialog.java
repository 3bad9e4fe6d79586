/*
 * Builds a scrollable dialog of debug options from the settings map read once in show(): each
 * table entry becomes a switch with a note, and two radio groups pick the GPU memory cap and the
 * Turnip flag string. On Apply, every switch, the cap and the flags are collected into one map and
 * compared with the effective values read at open. If anything differs, settings.setAll writes
 * them together, and the restart callback runs only when that write reports success. The cap group
 * listens to the FIFO switch, so it must be built after the EXPERIMENTAL switches exist.
 */
package com.daldenor.ds3;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

// Diagnostics and experimental toggles: options for tracking down bugs, not for the
// public menu. Apply saves and restarts.
final class DebugDialog {
  /**
   * Each entry is {key, switch title, note, default}, with the default "1" for on or "0" for off;
   * on(), the reset button and find() all read entries by these indexes, and find() matches keys
   * across every table.
   */
  private static final String[][] FAULT = {
    {"debug_fault_prepare", "Announce copies before writing",
     "The game tells the GPU side before it writes, so fewer writes are caught late.", "1"},
    {"debug_fault_smart_drain", "Wait for the GPU only when needed",
     "Off: wait for the GPU on every caught write.", "1"},
    {"debug_fault_sleep_lock", "Sleeping lock in the fault handler",
     "Off: a spinning lock instead.", "1"},
  };

  // Both default to on; they can be turned off here.
  private static final String[][] EXPERIMENTAL = {
    {"unified_memory", "Unified memory",
     "The game's buffers (vertex and index data) are shared with the GPU in place instead of "
         + "copied: less RAM; textures stay copies. Adreno only; other GPUs and drivers that "
         + "fail the start-up checks keep copies (see the log). Turn off if you see crashes "
         + "or glitches.", "1"},
    {"debug_vram_copy_queue", "Free old GPU memory (FIFO)",
     "Keeps GPU copies of game memory under a cap: once it is reached, throws away the "
         + "oldest copies not used for 20 s, so memory stops growing on long sessions. "
         + "Turn off if you see missing geometry or stutter.", "1"},
  };

  // The cap is a graduated choice, not a toggle; it is only enabled while the FIFO switch is on.
  private static final String CAP_KEY = "debug_vram_copy_cap_mb";
  /**
   * Must equal a key in EXPERIMENTAL: show() fetches this switch from the map filled by add() and
   * hands it to addCap, which attaches a listener to it.
   */
  private static final String CAP_SWITCH = "debug_vram_copy_queue";
  private static final String CAP_DEFAULT = "512";
  private static final String[] CAP_VALUES =
      {"512", "768", "1024", "1536", "2048", "3072"};
  private static final String CAP_TITLE = "GPU memory cap (FIFO)";
  private static final String CAP_NOTE = "Only with Free old GPU memory on. Lower = less RAM"
      + " but more re-copying (stutter).";
  // Turnip debug flags, offered as a fixed set of combinations.
  private static final String TU_KEY = "ds3_tu_debug";
  private static final String TU_NOTE = "Adreno 8xx with Turnip only. Try one at a time if"
      + " the game stops with \"GPU library assertion failed\".";
  /**
   * Parallel to TU_VALUES: the radio button at index i stands for TU_VALUES[i], and the empty
   * value is shown as Auto.
   */
  private static final String[] TU_NAMES = {
      "Auto (sysmem)",
      "sysmem + image compression off (noubwc)",
      "sysmem + no LRZ (nolrz)",
      "sysmem + noubwc + nolrz",
      "sysmem + noubwc + nolrz + syncdraw (slow)",
      "None (GMEM tiling allowed)",
  };
  private static final String[] TU_VALUES = {
      "",
      "sysmem,noubwc",
      "sysmem,nolrz",
      "sysmem,noubwc,nolrz",
      "sysmem,noubwc,nolrz,syncdraw",
      "none",
  };

  private static final String[][] GPU_TESTS = {
    {"ds3_discard_kill", "Discard as kill",
     "Shaders end a discarded pixel with a plain kill instead of demote-to-helper "
         + "(a test for GPU hangs on alpha-tested surfaces).", "0"},
  };

  private static final String[][] DIAGNOSTICS = {
    {"debug_frame_stats", "Frame statistics in the log",
     "Timing and counters per second.", "0"},
    {"debug_gpu_profile", "GPU time per pass in the log (costs FPS)",
     "Each pass is timed: the game runs slower.", "0"},
  };

  private final Activity activity;
  private final SettingsDialog settings;
  private final Runnable restart;

  DebugDialog(Activity activity, SettingsDialog settings, Runnable restart) {
    this.activity = activity;
    this.settings = settings;
    this.restart = restart;
  }

  private int dp(float v) {
    return Math.round(v * activity.getResources().getDisplayMetrics().density);
  }

  /**
   * A missing or empty stored value falls back to the entry's default; any value other than "1"
   * counts as off, so a stored "true" reads as off.
   */
  private static boolean on(Map<String, String> s, String[] e) {
    String v = s.get(e[0]);
    return (v == null || v.isEmpty() ? e[3] : v).equals("1");
  }

  /**
   * Only an exact member of CAP_VALUES is accepted; a stored "600" or null yields CAP_DEFAULT,
   * "512".
   */
  private static String capValue(Map<String, String> s) {
    String v = s.get(CAP_KEY);
    for (String x : CAP_VALUES) if (x.equals(v)) return x;
    return CAP_DEFAULT;
  }

  private static int capIndex(String value) {
    for (int i = 0; i < CAP_VALUES.length; i++) if (CAP_VALUES[i].equals(value)) return i;
    return 2; // 1024
  }

  private static String tuValue(Map<String, String> s) {
    String v = s.get(TU_KEY);
    for (String x : TU_VALUES) if (x.equals(v)) return x;
    // An unknown value falls back to Auto.
    return TU_VALUES[0];
  }

  /**
   * Buttons are added in TU_VALUES order, which tuChosen relies on to map a checked child back to
   * its value. Exactly one button is checked initially, because tuValue always returns a member of
   * TU_VALUES.
   */
  private android.widget.RadioGroup addTu(LinearLayout root, Map<String, String> s) {
    heading(root, "Turnip flags (Adreno 8xx)");
    android.widget.RadioGroup group = new android.widget.RadioGroup(activity);
    String current = tuValue(s);
    for (int i = 0; i < TU_VALUES.length; i++) {
      android.widget.RadioButton rb = new android.widget.RadioButton(activity);
      rb.setId(android.view.View.generateViewId());
      rb.setText(TU_NAMES[i]);
      rb.setTextSize(15);
      group.addView(rb);
      if (TU_VALUES[i].equals(current)) group.check(rb.getId());
    }
    root.addView(group);
    note(root, TU_NOTE);
    return group;
  }

  /**
   * Maps the checked child's index to TU_VALUES; with nothing checked it returns Auto, the empty
   * string.
   */
  private static String tuChosen(android.widget.RadioGroup group) {
    for (int i = 0; i < group.getChildCount(); i++) {
      if (((android.widget.RadioButton) group.getChildAt(i)).isChecked()) return TU_VALUES[i];
    }
    return TU_VALUES[0];
  }

  /**
   * Adds the cap title, one radio button per CAP_VALUES entry with the stored (or default) cap
   * checked, and the note, then ties their enabled state to queueSwitch.
   */
  private android.widget.RadioGroup addCap(
      LinearLayout root, Map<String, String> s, Switch queueSwitch) {
    TextView title = new TextView(activity);
    title.setText(CAP_TITLE);
    title.setTextSize(15);
    title.setPadding(0, dp(6), 0, dp(2));
    root.addView(title);
    android.widget.RadioGroup group = new android.widget.RadioGroup(activity);
    for (int i = 0; i < CAP_VALUES.length; i++) {
      android.widget.RadioButton rb = new android.widget.RadioButton(activity);
      rb.setId(android.view.View.generateViewId());
      rb.setText(CAP_VALUES[i] + " MB");
      rb.setTextSize(15);
      group.addView(rb);
      if (i == capIndex(capValue(s))) group.check(rb.getId());
    }
    root.addView(group);
    TextView note = note(root, CAP_NOTE);
    // Offer nothing when there is nothing to configure.
    Runnable sync = () -> {
      boolean active = queueSwitch.isChecked();
      for (int i = 0; i < group.getChildCount(); i++) group.getChildAt(i).setEnabled(active);
      group.setAlpha(active ? 1.0f : 0.4f);
      note.setAlpha(active ? 0.7f : 0.4f);
    };
    // Replaces any checked-change listener already on the switch; running sync once now applies
    // the state loaded from settings.
    queueSwitch.setOnCheckedChangeListener((b, v) -> sync.run());
    sync.run();
    return group;
  }

  private static String capChosen(android.widget.RadioGroup group) {
    for (int i = 0; i < group.getChildCount(); i++) {
      if (((android.widget.RadioButton) group.getChildAt(i)).isChecked()) return CAP_VALUES[i];
    }
    return CAP_DEFAULT;
  }

  private TextView heading(LinearLayout root, String text) {
    TextView tv = new TextView(activity);
    tv.setText(text);
    tv.setTextSize(15);
    tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    tv.setPadding(0, dp(14), 0, dp(2));
    root.addView(tv);
    return tv;
  }

  private TextView note(LinearLayout root, String text) {
    TextView tv = new TextView(activity);
    tv.setTextSize(13);
    tv.setAlpha(0.7f);
    tv.setText(text);
    tv.setPadding(0, 0, 0, dp(4));
    root.addView(tv);
    return tv;
  }

  /**
   * Builds one switch plus note per entry and records each switch under its key in out, which both
   * the reset button and Apply iterate.
   */
  private void add(LinearLayout root, String[][] entries, Map<String, String> s,
      Map<String, Switch> out) {
    for (String[] e : entries) {
      Switch sw = new Switch(activity);
      sw.setText(e[1]);
      sw.setTextSize(15);
      sw.setChecked(on(s, e));
      sw.setPadding(0, dp(6), 0, dp(2));
      root.addView(sw);
      out.put(e[0], sw);
      note(root, e[2]);
    }
  }

  /**
   * Sections are added top to bottom in the order shown; the cap group comes right after
   * EXPERIMENTAL so that its switch is already in the map.
   */
  void show() {
    Map<String, String> s = settings.read();
    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(24), dp(4), dp(24), dp(8));

    // Insertion order keeps the saved map in display order.
    Map<String, Switch> switches = new LinkedHashMap<>();
    note(root, "For testing. Changes apply after a restart.");
    heading(root, "Write-fault tracking");
    note(root, "How the game's writes to GPU memory are tracked.");
    add(root, FAULT, s, switches);
    heading(root, "Experimental");
    add(root, EXPERIMENTAL, s, switches);
    android.widget.RadioGroup capGroup = addCap(root, s, switches.get(CAP_SWITCH));
    android.widget.RadioGroup tuGroup = addTu(root, s);
    add(root, GPU_TESTS, s, switches);
    heading(root, "Diagnostics");
    add(root, DIAGNOSTICS, s, switches);

    Button reset = new Button(activity);
    reset.setText("Reset to defaults");
    reset.setAllCaps(false);
    // Only moves the widgets back to defaults; nothing is saved until Apply. The cap returns to
    // index 0, since capIndex("512") is 0, and Turnip returns to Auto.
    reset.setOnClickListener(v -> {
      for (String[][] group : new String[][][] {FAULT, EXPERIMENTAL, GPU_TESTS, DIAGNOSTICS}) {
        for (String[] e : group) switches.get(e[0]).setChecked(e[3].equals("1"));
      }
      ((android.widget.RadioButton) capGroup.getChildAt(capIndex(CAP_DEFAULT))).setChecked(true);
      ((android.widget.RadioButton) tuGroup.getChildAt(0)).setChecked(true);
    });
    LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    rlp.topMargin = dp(16);
    root.addView(reset, rlp);

    ScrollView scroll = new ScrollView(activity);
    scroll.addView(root);
    new AlertDialog.Builder(activity)
        .setTitle("Debug options")
        .setView(scroll)
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Apply & restart", (dlg, w) -> {
          // Comparison is against effective values, with defaults applied, so a missing key whose
          // default equals the switch state counts as unchanged.
          Map<String, String> next = new LinkedHashMap<>();
          boolean same = true;
          for (Map.Entry<String, Switch> ent : switches.entrySet()) {
            String v = ent.getValue().isChecked() ? "1" : "0";
            next.put(ent.getKey(), v);
            if (!v.equals(on(s, find(ent.getKey())) ? "1" : "0")) same = false;
          }
          String chosen = capChosen(capGroup);
          next.put(CAP_KEY, chosen);
          // capValue normalizes the stored value first; an unknown stored cap that was displayed
          // as 512 is unchanged if 512 is still chosen.
          if (!capValue(s).equals(chosen)) same = false;
          String tu = tuChosen(tuGroup);
          next.put(TU_KEY, tu);
          if (!tuValue(s).equals(tu)) same = false;
          // Closes the dialog without writing anything or restarting.
          if (same) return; // Nothing changed.
          // When setAll returns false, the app does not restart and a message reports that saving
          // failed.
          if (settings.setAll(next)) {
            restart.run();
          } else {
            new AlertDialog.Builder(activity)
                .setMessage("The settings could not be saved.")
                .setPositiveButton("OK", null)
                .show();
          }
        })
        .show();
  }

  /**
   * Returns the table entry for a key so Apply can recompute its value as read. Keys reach Apply
   * only through add(), which takes them from these same tables, so the exception is not expected
   * there.
   */
  private static String[] find(String key) {
    for (String[][] group : new String[][][] {FAULT, EXPERIMENTAL, GPU_TESTS, DIAGNOSTICS}) {
      for (String[] e : group) if (e[0].equals(key)) return e;
    }
    throw new IllegalArgumentException(key);
  }
}
