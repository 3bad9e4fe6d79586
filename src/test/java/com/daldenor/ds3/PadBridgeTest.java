/*
 * Checks PadBridge's remap rules: the saved text form survives format then parse, and key-down
 * events reach a state file whose "buttons=" line shows the face swap applied first, then the
 * remap, with virtual touch input passed through unmapped.
 */
package com.daldenor.ds3;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules PadBridge rests on: the saved remap, "none", face swap, and what is left alone. */
@RunWith(RobolectricTestRunner.class)
public class PadBridgeTest {

    /**
     * Rereads the file every 50 ms for up to 100 tries, about five seconds. The newlines around
     * the list keep "circle" from matching inside "cross,circle", and a missing file counts as
     * empty.
     */
    private static void awaitState(File f, String buttons) throws Exception {
        String text = "";
        for (int i = 0; i < 100 && !text.contains("\nbuttons=" + buttons + "\n"); i++) {
            Thread.sleep(50);
            text = f.isFile() ? new String(Files.readAllBytes(f.toPath())) : "";
        }
        assertTrue(text, text.contains("\nbuttons=" + buttons + "\n"));
    }

    private static KeyEvent down(int code) {
        return new KeyEvent(KeyEvent.ACTION_DOWN, code);
    }

    @Test
    public void savedRemapRoundTrips() {
        Map<String, String> none = PadBridge.parse("");
        assertTrue(none.isEmpty());
        // parse("") has to give a map that accepts put, or this line throws.
        none.put("l1", "r1");
        Map<String, String> back = PadBridge.parse(PadBridge.format(Map.of("cross", "circle", "r2", "none")));
        assertEquals(Map.of("cross", "circle", "r2", "none"), back);
        assertEquals("", PadBridge.format(PadBridge.parse("")));
    }

    @Test
    public void swapThenRemapForThePadOnly() throws Exception {
        // The run folder does not exist yet, so the bridge has to make it before the state file
        // can appear.
        File f = Files.createTempDirectory("pad").resolve("run/pad.state").toFile();
        PadBridge pad = new PadBridge(f);
        pad.remap(Map.of("cross", "none"));
        assertTrue(pad.key(down(KeyEvent.KEYCODE_BUTTON_A)));
        assertTrue(pad.key(down(KeyEvent.KEYCODE_BUTTON_B)));
        awaitState(f, "circle");                       // cross sends nothing

        pad.setFaceSwap(true);                         // B reports circle: it is cross
        pad.remap(Map.of("cross", "r1"));              // and the remap follows the swap
        assertTrue(pad.key(down(KeyEvent.KEYCODE_BUTTON_Y)));
        pad.virtual(Set.of("cross"), 128, 128, 128, 128, false, false, 0, 0);
        // No key-up is sent, so A, B and Y stay held. With the swap, A gives circle, Y gives
        // square and B gives cross, which the remap turns into r1. The touch cross is not
        // remapped.
        awaitState(f, "cross,circle,square,r1");       // A -> circle, Y -> square; touch as is

        assertFalse(pad.key(down(KeyEvent.KEYCODE_VOLUME_UP)));
        assertNull(PadBridge.reported(down(KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(PadBridge.isFace(null));
        pad.close();
    }
}
