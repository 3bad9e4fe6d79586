package com.daldenor.ds3;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** Owns the second-screen HUD: finds an external presentation display that is
 * not the game's and draws the HUD there. Two hosting paths: a Presentation
 * window over the game, and a HudActivity launched onto the external display.
 * Start and stop follow DisplayManager events as displays arrive and leave.
 */
final class HudScreen implements DisplayManager.DisplayListener {

   private static final String TAG = "ds3hud";

   private final Activity activity;
   private final Supplier<String> gameDir;
   private final Supplier<Boolean> enabled;
   private final DisplayManager displays;
   private final Handler handler = new Handler(Looper.getMainLooper());
   private final Consumer<String> note;          // one line per transition to the diagnostic log
   private final File stateFile;
   private final File base;
   private final Supplier<Boolean> hideEnabled;
   private final Supplier<String> host;
   private final String demo;                    // debug-only HUD demo value, null unless debuggable
   private final Boolean forced;                 // debug-only HUD on/off override: non-null replaces the toggle
   private Presentation presentation;
   private HudActivity hostActivity;             // the external-display activity, null unless that host is active
   private HudSurface surface;                   // the drawn view, wherever it lives (Presentation or hostActivity)
   private int hostDisplay = -1;                 // display id the host activity is launching onto
   private boolean resumed, paused, topNoted;
   /**
    * A single thread keeps the hide-marker writes in request order.
    */
   private final ExecutorService io = Executors.newSingleThreadExecutor();
   private Boolean hideAsked;                    // last hide state requested (null = none yet)

   HudScreen(Activity a, File stateFile, Supplier<String> gameDir, Supplier<Boolean> enabled,
             Supplier<String> host, Consumer<String> note, File base, Supplier<Boolean> hideEnabled) {
      activity = a;
      this.base = base;
      this.hideEnabled = hideEnabled;
      this.host = host;
      displays = (DisplayManager) a.getSystemService(Context.DISPLAY_SERVICE);
      this.stateFile = stateFile;
      this.gameDir = gameDir;
      this.enabled = enabled;
      this.note = note;
      boolean debug = (a.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
      // debug-only demo value from the launch intent's DS3_HUD_DEMO extra
      demo = debug ? a.getIntent().getStringExtra("DS3_HUD_DEMO") : null;
      // debug-only force from the DS3_HUD extra: "0" hides the HUD, anything else shows it, regardless of the toggle
      String f = debug ? a.getIntent().getStringExtra("DS3_HUD") : null;
      forced = f != null ? !"0".equals(f) : null;
   }

   // Ends the hide-marker thread once writes already asked for are done; the owner is going away.
   void shutdown() {
      io.shutdown();
   }

   // Whether an external display suitable for the HUD is connected right now.
   static boolean available(Activity a) {
      DisplayManager dm = (DisplayManager) a.getSystemService(Context.DISPLAY_SERVICE);
      return dm != null && target(a, dm) != null;
   }

   void onResume() {
      resumed = true;
      // The main-looper handler delivers display callbacks on the main thread, alongside the other
      // state changes.
      if (displays != null) displays.registerDisplayListener(this, handler);
      update();
   }

   void onPause() {
      resumed = false;
      // After dismiss, syncHide publishes "shown", since no second screen remains.
      if (displays != null) displays.unregisterDisplayListener(this);
      dismiss();
      syncHide();
   }

   // Passes the pause state on to the drawn surface.
   void setPaused(boolean p) {
      paused = p;
      if (surface != null) surface.setPaused(p);
   }

   // Reconcile the screen with the current settings and displays.
   void update() {
      updateScreen();
      syncHide();
   }

   // Publish the main-screen hide marker whenever the desired state changes
   // (display presence x hide setting). The write runs on a worker thread;
   // requests after shutdown are dropped.
   private void syncHide() {
      // Hiding is requested only while a surface is actually hosted.
      boolean want = surface != null && (presentation != null || hostActivity != null)
            && hideEnabled.get();
      // A request is sent only when the wanted state changes, so repeated updates do not rewrite
      // the marker.
      if (hideAsked != null && hideAsked == want) return;
      hideAsked = want;
      note.accept("HUD: main screen HUD parts "
            + (want ? "hidden while the second screen shows them" : "shown"));
      try {
         io.execute(() -> {
            try {
               CtrlSettings.setHudHide(base, want);
            } catch (IOException | RuntimeException e) {
               Log.w(TAG, "hud: hide request: " + e);
            }
            // This runs even when setHudHide failed.
            if (!want) CtrlSettings.hudHideAliveFile(base).delete();
         });
      } catch (RejectedExecutionException e) { /* shutting down */ }
   }

   private void updateScreen() {
      Display d = resumed && (forced != null ? forced : enabled.get())
            && displays != null ? target(activity, displays) : null;
      if (d == null) {
         dismiss();
         return;
      }
      // host=activity launches the external-display activity; any other host
      // draws an in-process Presentation on it. Tearing down first means
      // changing the host swaps the drawing location.
      boolean viaActivity = "activity".equals(host.get());
      // A presentation already on this display is kept as it is.
      if (!viaActivity && presentation != null
            && presentation.getDisplay().getDisplayId() == d.getDisplayId())
      {
         return;
      }
      // activity host launches asynchronously (hostActivity attaches once it
      // comes up on the display): don't re-launch on every resume/display event
      if (viaActivity && hostDisplay == d.getDisplayId()) return;
      // Tearing down before relaunching or reshowing leaves at most one host at a time.
      dismiss();
      if (viaActivity) launch(d);
      else show(d);
   }

   // Launch HudActivity onto the target display in a task of its own.
   private void launch(Display d) {
      HudActivity.owner = this;
      // attach accepts only an activity on this id. A failed launch resets it to -1 so the next
      // update tries again.
      hostDisplay = d.getDisplayId();
      // The "took the top" note is logged once per launch.
      topNoted = false;
      try {
         // NEW_TASK with MULTIPLE_TASK gives the HUD a task separate from the game's.
         Intent intent = new Intent(activity, HudActivity.class)
               .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                     | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                     | Intent.FLAG_ACTIVITY_NO_ANIMATION);
         ActivityOptions opts = ActivityOptions.makeBasic();
         opts.setLaunchDisplayId(hostDisplay);
         activity.startActivity(intent, opts.toBundle());
         note.accept("HUD: second screen activity launched on display " + hostDisplay
               + " (" + d.getName() + ")");
      }
      catch (RuntimeException e) {
         note.accept("HUD: cannot launch the second screen's activity on display "
               + hostDisplay + ": " + e);
         hostDisplay = -1;
      }
   }

   // Adopt the host activity's view if its display is the one we launched onto
   HudSurface attach(HudActivity a) {
      int did = -1;
      try { did = a.getDisplay().getDisplayId(); } catch (RuntimeException e) { /* no display: decline */ }
      // It declines when paused, when on another display, or when already attached. The caller
      // gets null.
      if (!resumed || did != hostDisplay || hostActivity != null) return null;
      hostActivity = a;
      surface = new HudSurface(a, stateFile, gameDir.get(), demo,
            CtrlSettings.hudHideAliveFile(base));
      surface.chooseCanvas(base);
      surface.setPaused(paused);
      Log.i(TAG, "hud: second screen activity up on display " + did);
      // This is now the point where hiding may become wanted.
      syncHide();
      return surface;
   }

   // The HUD activity took the top: make the game the top app again
   void hostGotTop() {
      // A failed reorder, such as a SecurityException, is only logged.
      try {
         ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
               .moveTaskToFront(activity.getTaskId(), 0);
      }
      catch (RuntimeException e) { Log.w(TAG, "hud: moveTaskToFront: " + e); }
      if (!topNoted) {
         topNoted = true;
         note.accept("HUD: the second screen's activity took the top; given back to the game");
      }
   }

   // The host activity went away: clear our references to it
   void detached(HudActivity a) {
      // Callbacks from an activity that was already replaced or dismissed are ignored.
      if (a != hostActivity) return;
      hostActivity = null;
      surface = null;
      hostDisplay = -1;
      syncHide();
   }

   // The first presentation-capable display that is switched on and is not the game's.
   private static Display target(Activity a, DisplayManager dm) {
      int game = gameDisplayId(a);
      // If the game itself is on an external display, no HUD screen is chosen.
      if (game != Display.DEFAULT_DISPLAY) return null;   // only while the game runs on the default display
      Display best = null;
      for (Display d : dm.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
         if (d.getDisplayId() == Display.DEFAULT_DISPLAY) continue;
         if (d.getDisplayId() == game) continue;
         // Only STATE_OFF is rejected; any other state counts as usable.
         if (d.getState() == Display.STATE_OFF) continue;
         best = d;
         break;
      }
      return best;
   }

   // Display id of the game itself.
   private static int gameDisplayId(Activity a) {
      Display d = null;
      try {
         // Activity.getDisplay exists from API 30.
         if (Build.VERSION.SDK_INT >= 30) d = a.getDisplay();
         else
            //noinspection deprecation
            d = a.getWindowManager().getDefaultDisplay();
      }
      catch (RuntimeException e) { /* no display: fall back to the default */ }
      return d != null ? d.getDisplayId() : Display.DEFAULT_DISPLAY;
   }

   private void show(Display d) {
      try {
         surface = new HudSurface(activity, stateFile, gameDir.get(), demo,
               CtrlSettings.hudHideAliveFile(base));
         surface.chooseCanvas(base);
         surface.setPaused(paused);
         // The surface is configured before the presentation shows it, and started only once
         // showing succeeded.
         presentation = new Screen(activity, d, surface);
         presentation.show();
         surface.start();
         String m = "HUD: second screen shown on display " + d.getDisplayId()
               + " (" + d.getName() + ")";
         Log.i(TAG, m);
         note.accept(m);
      }
      catch (WindowManager.InvalidDisplayException | IllegalStateException e) {
         // leave no half-built surface behind
         Log.w(TAG, "hud: cannot show on display " + d.getDisplayId(), e);
         note.accept("HUD: cannot show on display " + d.getDisplayId() + ": " + e);
         if (surface != null) surface.stop();
         surface = null;
         presentation = null;
      }
   }

   private void dismiss() {
      HudActivity a = hostActivity;
      if (a != null) {
         // The fields are cleared before finishing, so the activity's detached call sees a
         // mismatch and does nothing.
         hostActivity = null;
         surface = null;
         try { a.finishAndRemoveTask(); } catch (RuntimeException e) { /* already going */ }
         note.accept("HUD: second screen activity closed");
      }
      // This clears a pending launch, so the next update may launch again.
      hostDisplay = -1;
      // A non-null surface here belongs to the presentation path; the activity path cleared its
      // own above.
      if (surface != null) surface.stop();
      if (presentation != null) {
         try { presentation.dismiss(); } catch (RuntimeException e) { /* already gone */ }
         note.accept("HUD: second screen dismissed");
      }
      presentation = null;
      surface = null;
   }

   /**
    * Every display event just reconciles against the current state.
    */
   @Override public void onDisplayAdded(int displayId) { update(); }

   @Override public void onDisplayRemoved(int displayId) { update(); }

   @Override public void onDisplayChanged(int displayId) { update(); }

   // Full-bleed presentation on the external display: no system bars, fullscreen.
   private static final class Screen extends Presentation {

      private final View content;

      Screen(Activity host, Display display, View content) {
         super(host, display);
         this.content = content;
      }

      @Override protected void onCreate(Bundle state) {
         super.onCreate(state);
         Window w = getWindow();
         if (w != null) {
            // NOT_FOCUSABLE keeps key focus with the game window.
            w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                  | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                  | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                  | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            w.getDecorView().setSystemUiVisibility(
                  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                  | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
         }
         setContentView(content);
         // pin the first 60 Hz mode at the current resolution
         Display disp = getDisplay();
         if (w != null && disp != null) {
            Display.Mode cur = disp.getMode();
            // The first supported mode within 1 Hz of 60 at the current size is used, so 59.94 Hz
            // matches. With no match, the window keeps the default mode.
            for (Display.Mode m : disp.getSupportedModes()) {
               if (m.getPhysicalWidth() == cur.getPhysicalWidth()
                     && m.getPhysicalHeight() == cur.getPhysicalHeight()
                     && Math.abs(m.getRefreshRate() - 60f) < 1f) {
                  WindowManager.LayoutParams lp = w.getAttributes();
                  lp.preferredDisplayModeId = m.getModeId();
                  w.setAttributes(lp);
                  return;
               }
            }
         }
      }
   }
}
