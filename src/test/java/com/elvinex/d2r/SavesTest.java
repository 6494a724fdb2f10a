/*
 * Exercises save export, listing and import, both through the pause menu and directly on
 * SaveTransfer. An export copies the save folder into a time-named folder under
 * Download/DATA_DIR/saves. An import is only requested while the game runs, and the swap happens
 * at the next start on a worker that the engine waits for. The results come back as text: "Save
 * imported: NAME\nThe previous one: saves/BACKUP", or a line starting with '!' when the import
 * fails.
 */
package com.elvinex.d2r;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.elvinex.d2r.stub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;
import static org.robolectric.util.ReflectionHelpers.getStaticField;

/** Job 10: save export, list and import, and the import's swap when a start was cut short. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class SavesTest {
    /**
     * Creates any missing parent folders first, so nested save paths can be written in one call.
     */
    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the UI thread (never its clock: the menu quits the process 1.5 s after an import). */
    private static void await(BooleanSupplier done) throws Exception {
        // Polls at most 1000 times with a 10 ms real sleep, so about ten seconds in all, letting
        // worker threads progress. idle() runs only tasks already due, so the delayed quit never
        // fires. The final assert fails the test if the condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String note(DmActivity a) {
        // The pause menu's status text is a private field, read by reflection.
        return getField(Launch.find(a.getWindow().getDecorView(), PauseMenu.class), "note");
    }

    private static String toast() {
        // String.valueOf turns a missing toast into "null", so equals and split never meet a null.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportListImportAndTheNextStartSwapsBeforeTheEngine() throws Exception {
        ActivityController<DmActivity> c = Launch.started();
        DmActivity a = c.get();
        File save = new File(a.getFilesDir(), "save/slot1/hero.d2s");
        File saves = new File(Launch.sd, "Download/" + DmActivity.DATA_DIR + "/saves");
        write(save, "old");
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
        Launch.pick(a, "Export save");
        await(() -> note(a).startsWith("Saved: saves/"));
        // "Saved: " plus "saves/" is 13 characters, so the rest of the note is the export's folder
        // name.
        assertEquals("old", read(new File(saves, note(a).substring(13) + "/slot1/hero.d2s")));

        // An older export is listed after the new one; the user imports it and the game closes.
        write(new File(saves, "20000101-000000/slot1/hero.d2s"), "new");
        Launch.pick(a, "Import save\u2026");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Item 1 is the second row, the older export listed after the new one.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> toast().equals("Closing for the import: start the game again"));
        c.pause().stop().destroy();

        // The next start: the engine waits while the import runs on its worker.
        Engine.reset();
        ActivityController<DmActivity> next;
        // While the test holds SaveTransfer's LOCK the import cannot complete, and the empty
        // engine log proves the engine has not been started by setup.
        synchronized (getStaticField(SaveTransfer.class, "LOCK")) {
            next = Robolectric.buildActivity(DmActivity.class).setup();
            Launch.surface(next.get());
            assertEquals("", Engine.log());
        }
        // Once the lock is released, the import finishes and the engine starts.
        await(() -> Engine.state().startsWith("started=1"));
        // shown[0] is the import line and shown[1] names the backup folder made from the save that
        // was replaced.
        String[] shown = toast().split("\nThe previous one: saves/");
        assertEquals("Save imported: 20000101-000000", shown[0]);
        assertEquals("new", read(save));
        assertEquals("old", read(new File(saves, shown[1] + "/slot1/hero.d2s")));
    }

    @Test
    public void anImportCutShortIsFinishedAtTheNextStartAndAFailedOneKeepsTheSave() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File exports = Files.createTempDirectory("saves").toFile();
        File save = new File(ctx.getFilesDir(), "save");
        SaveTransfer st = new SaveTransfer(ctx, save, exports);
        for (String point : new String[] {"backup", "copy", "phase", "aside", "swapped", "cleaned"}) {
            SaveTransfer.deleteTree(save);
            write(new File(save, "hero.d2s"), "old");
            write(new File(exports, point + "/hero.d2s"), "new");
            assertNull(st.requestImport(point));
            SaveTransfer.testKillAt = point;
            try {
                st.applyPending();
                fail(point);
            } catch (SaveTransfer.Killed killed) {
                assertTrue(point, st.needsWork());
            }
            String[] shown = st.applyPending().split("\nThe previous one: saves/");
            assertEquals("Save imported: " + point, shown[0]);
            assertEquals(point, "new", read(new File(save, "hero.d2s")));
            assertEquals(point, "old", read(new File(exports, shown[1] + "/hero.d2s")));
            assertFalse(point, st.needsWork() || new File(ctx.getFilesDir(), "save.before-import").exists());
        }
        // The chosen export vanished before the next start: the save stays, the request goes.
        assertNull(st.requestImport("cleaned"));
        SaveTransfer.deleteTree(new File(exports, "cleaned"));
        assertTrue(st.applyPending().startsWith("!The import failed, the current save is kept: the export is gone"));
        assertEquals("new", read(new File(save, "hero.d2s")));
        assertFalse(st.needsWork());
    }
}
