/*
 * Exercises Vulkan driver packages without downloads. The first test picks four zips through the
 * manager's file picker, checks which one installs and why the others are refused, then deletes
 * the installed one. The second test drops a zip where the app imports it during setup, then
 * follows the chosen driver across launches that end before their first frames. The zip helper
 * writes every package, and the stub Engine's log shows the driver each launch passes.
 */
package com.elvinex.d2r;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.elvinex.d2r.stub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9 without downloads: the driver manager, picked zips, delete, the import and the choice at start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class DriverTest {
    @Test
    public void managerInstallsPickedZipsAndDeletes() throws Exception {
        DmActivity a = Launch.started().get();
        // Escape brings up the menu from which the next call picks "Game settings…".
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
        Launch.pick(a, "Game settings…");
        Launch.click(a, "Manage drivers…");
        assertTrue(Launch.screen(a).contains("No packages: the system driver is used."));
        Launch.click(a, "Install from file (zip)…");
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        // The picker is recognised by request code 4712 and must allow several files at once.
        assertEquals(4712, pick.requestCode);
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // There is one zip for each outcome: mesa holds a library and a meta, notes holds no .so,
        // panvk holds a Panfrost library, and linux holds a library built against glibc.
        ClipData clip = ClipData.newRawUri("", zip(Launch.sd, "mesa", "lib/libvulkan_mesa.so", "meta.json"));
        clip.addItem(new ClipData.Item(zip(Launch.sd, "notes", "readme.txt")));
        clip.addItem(new ClipData.Item(zip(Launch.sd, "panvk", "libvulkan_panfrost.so")));
        clip.addItem(new ClipData.Item(zip(Launch.sd, "linux", "libglibc_vulkan.so")));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        // The result is not ready at once, so each round sleeps 20 ms and idles the main looper,
        // for at most 200 rounds (about four seconds), until the summary shows "Installed:".
        for (int i = 0; i < 200 && !Launch.screen(a).contains("Installed:"); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        String shown = Launch.screen(a);
        // The installed package is listed by its folder name, while each refused one keeps its
        // .zip name followed by a reason.
        assertTrue(shown, shown.contains("• mesa\n"));
        assertTrue(shown, shown.contains("• notes.zip — this is not an adrenotools driver package"));
        assertTrue(shown, shown.contains("• panvk.zip — it cannot run on this phone: it is for Mali GPUs only"));
        assertTrue(shown, shown.contains("• linux.zip — it cannot run on this phone: this is a Linux glibc build"));
        File mesa = new File(a.getFilesDir(), "drivers/mesa");
        assertTrue(new File(mesa, "libvulkan_mesa.so").isFile());
        Launch.click(a, "OK");
        // Delete asks for confirmation; after it, the folder is gone and its name is kept in the
        // driver_removed set.
        Launch.click(a, "Delete mesa");
        Launch.click(a, "Delete");
        assertFalse(mesa.exists());
        assertTrue(a.getSharedPreferences("doom_graphics", 0).getStringSet("driver_removed", null).contains("mesa"));
    }

    @Test
    public void importedDriverIsChosenAtStartUntilTwoLaunchesEndBeforeTheirFirstFrames() throws Exception {
        // The choice is saved as mesa before the activity exists, so the very first start already
        // asks for that driver.
        RuntimeEnvironment.getApplication().getSharedPreferences("doom_graphics", 0).edit()
                .putString("driver", "mesa").commit();
        ActivityController<DmActivity> c = Launch.create(null);
        File drop = new File(Launch.sd, "Download/" + DmActivity.DATA_DIR + "/drivers");
        drop.mkdirs();
        // The zip lies in Download/DATA_DIR/drivers before setup and is found in
        // files/drivers/mesa right after it, so the import runs during setup.
        zip(drop, "mesa", "libvulkan_mesa.so", "meta.json");
        c.setup();
        Launch.surface(c.get());
        File files = c.get().getFilesDir();
        assertTrue(new File(files, "drivers/mesa/libvulkan_mesa.so").isFile());
        assertTrue(Engine.log(), Engine.log().contains("DM_VK_DRIVER=mesa"));
        File guard = new File(files, "driver-trying");
        // driver-trying exists while a launch with this driver has not yet shown frames; two
        // seconds of idling let the first frames remove it.
        assertTrue(guard.exists());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse("first frames clear the guard", guard.exists());
        // two launches in a row end before their first frames: the third uses the system driver
        for (int i = 0; i < 3; i++) {
            // Launch 1 reached its frames. Launches 2 and 3 are destroyed without any idling, so
            // neither clears driver-trying. Launch 4, created in the last round, is the one
            // checked after the loop.
            c.pause().stop().destroy();
            assertTrue(Engine.log(), Engine.log().contains("DM_VK_DRIVER=mesa"));
            c = Launch.create(null).setup();
            Launch.surface(c.get());
        }
        // The "-" driver and the emptied driver pref show the fall back to the system driver; the
        // notice names the driver by its meta name and its folder.
        assertTrue(Engine.log(), Engine.log().contains("DM_VK_DRIVER=-"));
        assertEquals("", c.get().getSharedPreferences("doom_graphics", 0).getString("driver", null));
        assertTrue(Launch.screen(c.get()).contains("The last launch with Vulkan driver Test driver (mesa) crashed"));
    }

    /**
     * {@code name}.zip in {@code dir} holding the given entries, as a file: URI: a .json is the
     * meta, a libglibc*.so a real library linked against glibc, any other entry one byte.
     */
    static Uri zip(File dir, String name, String... entries) throws Exception {
        File f = new File(dir, name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (String e : entries) {
                out.putNextEntry(new ZipEntry(e));
                // The property is used as a single directory holding libdmenv.so; the meta's name
                // "Test driver" is what the crash notice in the second test shows.
                out.write(e.endsWith(".json") ? "{\"name\":\"Test driver\"}".getBytes()
                        : e.startsWith("libglibc") ? Files.readAllBytes(Paths.get(
                                System.getProperty("java.library.path"), "libdmenv.so"))
                        : new byte[]{1});
            }
        }
        // The first test wraps these URIs in ClipData items; the second ignores the result.
        return Uri.fromFile(f);
    }
}
