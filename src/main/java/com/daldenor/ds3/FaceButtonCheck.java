/*
 * Asks the player to press the bottom face button, and records whether the controller reports it
 * as cross or circle. askAtStart decides whether to prompt. show opens a dialog whose key listener
 * stores "reported" or "swapped" under KEY in the "bloodborne" preferences, passes the choice to
 * PadBridge.setFaceSwap, closes itself and hands a report to Done. swapped and summary read the
 * stored value back.
 */
package com.daldenor.ds3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.Locale;

final class FaceButtonCheck {

    /**
     * Called only when a bottom-button press is accepted; choosing Skip or pressing back never
     * calls it.
     */
    interface Done {
        void done(String message);
    }

    static final String KEY = "pad_face";  // "" | "reported" | "swapped"

    private FaceButtonCheck() {}

    static boolean swapped(SharedPreferences prefs) {
        return "swapped".equals(prefs.getString(KEY, ""));
    }

    static String summary(SharedPreferences prefs) {
        String f = prefs.getString(KEY, "");
        if (f.equals("swapped")) return "A/B and X/Y swapped";
        if (f.equals("reported")) return "as the controller reports them";
        return "not checked yet";
    }

    // Ask at start only if not checked yet and the device's manufacturer or model
    // names AYN or Thor.
    static boolean askAtStart(SharedPreferences prefs) {
        // Any stored value, even an empty string, counts as already checked, so the prompt appears
        // at most until show saves a result.
        if (prefs.contains(KEY)) return false;
        String deviceName = (Build.MANUFACTURER + " " + Build.MODEL).toLowerCase(Locale.ROOT);
        return deviceName.contains("ayn") || deviceName.contains("thor");
    }

    static String describe(KeyEvent e) {
        InputDevice d = e.getDevice();
        // Vendor and product print as four-digit hex, e.g. vendor 1 and product 255 give
        // "0001:00ff". The external or built-in suffix appears only from API 29, since isExternal
        // needs it.
        String desc = d == null ? "an unknown device" : String.format(Locale.ROOT,
                "'%s' %04x:%04x%s", d.getName(), d.getVendorId(), d.getProductId(),
                Build.VERSION.SDK_INT >= 29
                        ? (d.isExternal() ? " (external)" : " (built in)") : "");
        return "scancode " + e.getScanCode() + ", key code "
                + KeyEvent.keyCodeToString(e.getKeyCode()) + ", from " + desc;
    }

    static AlertDialog show(final Activity a, final PadBridge pad, final Done done) {
        float density = a.getResources().getDisplayMetrics().density;
        final TextView prompt = new TextView(a);
        int sidePad = Math.round(20 * density);
        prompt.setPadding(sidePad, Math.round(12 * density), sidePad, 0);
        prompt.setTextSize(16);
        prompt.setText("Press the BOTTOM face button of your controller: the lowest of "
                + "the four buttons on the right, whatever is printed on it.\n\n"
                + "Dark Souls III confirms with that button (cross on a PlayStation "
                + "pad). The app then knows how this controller reports its buttons. "
                + "Menu \u2192 Controls \u2192 Face buttons asks again.");
        final AlertDialog dlg = new AlertDialog.Builder(a)
                .setTitle("Controller check")
                .setView(prompt)
                .setNegativeButton("Skip", null)
                .create();
        // With outside touches ignored, only Skip, back or an accepted press closes the dialog.
        dlg.setCanceledOnTouchOutside(false);
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface d, int code, KeyEvent e) {
                if (code == KeyEvent.KEYCODE_BACK) return false;  // Skip stays available
                String btn = PadBridge.reported(e);
                // Keys that are neither mapped by PadBridge nor from a gamepad fall through to
                // normal dialog handling.
                if (btn == null && !KeyEvent.isGamepadButton(code)
                        && !e.isFromSource(InputDevice.SOURCE_GAMEPAD)) return false;
                // Key-ups and auto-repeats are swallowed, so a held button is judged once, on its
                // first press.
                if (e.getAction() != KeyEvent.ACTION_DOWN || e.getRepeatCount() > 0)
                    return true;
                // Other face buttons get a corrective prompt; any other gamepad key is consumed
                // silently.
                if (!"cross".equals(btn) && !"circle".equals(btn)) {
                    if (PadBridge.isFace(btn))
                        prompt.setText("That was not the bottom button. Press the "
                                + "lowest of the four face buttons on the right.");
                    return true;
                }
                boolean swap = "circle".equals(btn);
                SharedPreferences prefs = a.getSharedPreferences("bloodborne", Activity.MODE_PRIVATE);
                prefs.edit().putString(KEY, swap ? "swapped" : "reported").apply();
                // Saved before the bridge changes and the dialog closes, so the choice persists
                // even if later steps fail.
                pad.setFaceSwap(swap);
                dlg.dismiss();
                done.done("Controller check: the bottom face button reported " + btn
                        + " (" + describe(e) + "): face buttons "
                        + (swap ? "swapped (A/B and X/Y)" : "as reported"));
                return true;
            }
        });
        dlg.show();
        return dlg;
    }
}
