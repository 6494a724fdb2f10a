/*
 * Opens the gear dialog of a started DmActivity, taps choices with the choose helper and saves
 * them with the positive button. It checks where each choice lands: in the two preference files,
 * in the live cap the stub Engine logs, and in the environment of the next start. A second test
 * checks Adreno model parsing and the Turnip age limit against fixed strings.
 */
package com.elvinex.d2r;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elvinex.d2r.stub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Job 8: the game settings (gear) dialog, its prefs, the live cap and the next start's environment. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class GearTest {
    @Test
    public void savedChoicesReachTheEngine() throws Exception {
        ActivityController<DmActivity> c = Launch.started();
        DmActivity a = c.get();
        // a driver package the manager installed earlier
        File pkg = new File(a.getFilesDir(), "drivers/mesa");
        // A folder holding a one-byte libvulkan_mesa.so is enough for the dialog to offer "mesa"
        // as a driver.
        pkg.mkdirs();
        Files.write(new File(pkg, "libvulkan_mesa.so").toPath(), new byte[]{1});
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
        Launch.pick(a, "Game settings…");
        String screen = Launch.screen(a);
        // Headings are searched with contains, so "dead zone" matches as part of a longer heading.
        for (String s : new String[]{"Frame rate limit", "Safe graphics mode", "Vulkan driver", "Switch mode",
                "Sharpening", "Upscale", "Vibration", "FPS and frame time", "Look sensitivity", "dead zone",
                "Settings button", "Menu language"})
            assertTrue(s, screen.contains(s));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        choose(d, "Frame rate limit", "30");
        choose(d, "Safe graphics mode", "On");
        choose(d, "Vulkan driver", "mesa");
        choose(d, "Look sensitivity", "1.3");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the positive button posted before the prefs and the engine log are
        // read.
        shadowOf(getMainLooper()).idle();
        assertEquals(30, a.getSharedPreferences("doom_graphics", 0).getInt("fps_limit", 0));
        // "On" is stored as 2.
        assertEquals(2, a.getSharedPreferences("doom_graphics", 0).getInt("safe_mode", 0));
        assertEquals("mesa", a.getSharedPreferences("doom_graphics", 0).getString("driver", ""));
        // Look sensitivity is saved in doom_controls; the other choices are saved in
        // doom_graphics.
        assertEquals(1.3f, a.getSharedPreferences("doom_controls", 0).getFloat("look", 0), 0);
        assertTrue(Engine.log(), Engine.log().contains("nativeSetCap 30"));
        c.pause().stop().destroy();
        Launch.started();
        // The next start passes all three graphics choices in a single env line.
        assertTrue(Engine.log(), Engine.log().contains("env DM_PRESENT_MAX_HZ=30 DM_SAFE_MODE=on DM_VK_DRIVER=mesa"));
    }

    /** Taps the option {@code label} of the group under the heading that starts with {@code heading}. */
    static void choose(Dialog d, String heading, String label) {
        // under turns true at the first TextView whose text starts with heading and never turns
        // back. The first RadioButton labelled label after that point wins, even one in a later
        // group. Views are visited in the order Launch.views gives them.
        boolean under = false;
        for (View v : Launch.views(d.getWindow().getDecorView())) {
            if (!(v instanceof TextView)) continue;
            String t = ((TextView) v).getText().toString();
            if (under && v instanceof RadioButton && t.equals(label)) {
                v.performClick();
                return;
            }
            under |= t.startsWith(heading);
        }
        // Fails, naming heading and label, when no matching button follows the heading.
        fail(heading + ": " + label);
    }

    @Test
    public void adrenoModelAndTurnipAge() {
        // Digits right after "Adreno", or after a gap and "(TM)", both give 740.
        assertEquals(740, VkDrivers.adrenoModel("Adreno740v2"));
        assertEquals(740, VkDrivers.adrenoModel("Adreno (TM) 740"));
        // A GPU name without Adreno, and an Adreno name without digits, both give 0.
        assertEquals(0, VkDrivers.adrenoModel("Mali-G78 MC14"));
        assertEquals(0, VkDrivers.adrenoModel("Adreno (TM)"));
        // The limit is 600: 540 is too old, while 600 itself is not.
        assertTrue(AdrenoModel.tooOldForTurnip(540));
        assertFalse(AdrenoModel.tooOldForTurnip(600));
    }
}
