/*
 * Checks the screens the game shows instead of playing. They cover the all-files access prompt,
 * the mapping from each engine start status to its message, and an engine failure after start that
 * persists into a later activity. The Engine class is scripted with startWith and failure, and
 * results are read from the screen text and Engine.log.
 */
package com.elvinex.d2r;

import android.app.AppOpsManager;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;
import android.widget.TextView;

import com.elvinex.d2r.stub.Device;
import com.elvinex.d2r.stub.Engine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 1's permission and error screens, job 2's engine failure screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class StartErrorsTest {
    @After
    public void forgetFailure() throws Exception {
        // bootFailure is a static field, so it outlives the activity. Zeroing it after each test
        // keeps one test's failure from showing in the next.
        Field f = DmActivity.class.getDeclaredField("bootFailure");
        f.setAccessible(true);
        f.setInt(null, 0);
    }

    @Test
    public void asksForAllFilesAccessUntilGranted() throws Exception {
        ActivityController<DmActivity> c = Launch.create(null);
        DmActivity a = c.get();
        shadowOf(a.getSystemService(AppOpsManager.class)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), a.getPackageName(),
            AppOpsManager.MODE_ERRORED);
        c.setup();
        assertTrue(Launch.screen(a).contains("access to all files"));
        Launch.find(a.getWindow().getDecorView(), TextView.class).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:" + a.getPackageName(), settings.getDataString());
        assertFalse(Engine.log().contains("nativeStart"));

        Device.grantAllFiles(a);
        c.pause().stop().restart().start().resume();
        Launch.surface(a);
        assertTrue(Engine.log(), Engine.log().contains("-> 0"));
        assertTrue(Engine.state().contains("focus=3"));
    }

    @Test
    public void mapsEachStartStatusToItsScreen() throws Exception {
        // Statuses and messages pair by index. -11 names the damaged file passed to startWith, and
        // -7 gets the generic text with its number.
        int[] statuses = {-2, -3, -4, -5, -9, -10, -11, -7};
        String[] screens = {
            "The game data is missing from the Download folder.", "The game modules are missing.",
            "The game shaders are missing.", "The game configuration is missing.",
            "The overlay files are missing.", "The overlay files are invalid.",
            "Some game files are damaged: base/gamedata.pak", "The game could not start (error -7)."};
        ActivityController<DmActivity> c = null;
        for (int i = 0; i < statuses.length; i++) {
            // A fresh activity each round, since a failed start stays on its error screen; c keeps
            // only the last one, the -7 failure.
            c = Launch.create(null);
            Engine.startWith(statuses[i], "base/gamedata.pak");
            c.setup();
            Launch.surface(c.get());
            assertEquals(screens[i] + "\n", Launch.screen(c.get()));
        }
        // Not started: the next resume tries again.
        Engine.reset();
        // With the engine reset to succeed, pausing and resuming the failed activity starts the
        // engine.
        c.pause().resume();
        assertTrue(Engine.log(), Engine.log().contains("-> 0"));
        assertFalse(Launch.screen(c.get()).contains("error"));
    }

    @Test
    public void showsTheEngineFailureAgainAtEachStart() throws Exception {
        DmActivity a = Launch.started().get();
        Engine.failure(-6);
        assertTrue(Launch.screen(a).contains("The graphics failed to start."));
        assertTrue(Engine.log().contains("nativeTouch 0 0"));
        Engine.failure(-1);
        assertEquals("The game stopped. Restart the app.\n", Launch.screen(a));

        ActivityController<DmActivity> again = Launch.create(null);
        again.setup();
        assertEquals("The game stopped. Restart the app.\n", Launch.screen(again.get()));
        assertFalse(Engine.log().contains("nativeStart"));
    }
}
