/*
 * Covers the pause menu: opening it holds the game, its first rows, switching mode, closing and
 * reopening it, and quitting. It also covers which language the rows use when the phone's locale
 * and a saved choice differ. Rows are read and tapped through Launch, and effects are checked in
 * Engine's log and state.
 */
package com.elvinex.d2r;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;

import com.elvinex.d2r.stub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.security.Permission;
import java.util.Arrays;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class PauseMenuTest {
    @Test
    public void holdsTheGameSwitchesModeAndQuits() throws Exception {
        DmActivity a = Launch.started().get();
        Launch.key(a, KeyEvent.KEYCODE_MENU);
        assertTrue(a.frontMenu().isOpen());
        // The engine state shows hold=1 while the menu is open and hold=0 once it closes.
        assertTrue(Engine.state().contains("hold=1"));
        assertEquals(Arrays.asList("Resume", "Game settings…", "On-screen gamepad…", "Edit the layout",
                "Switch mode: docked (TV)", "Export save", "Import save…"),
            Arrays.asList(Launch.rows(a)).subList(0, 7));
        Launch.pick(a, "Switch mode: docked (TV)");
        // Picking the docked row sends opmode 0 and relabels the row to handheld.
        assertTrue(Engine.log().contains("nativeSetOpmode 0"));
        assertTrue(Arrays.asList(Launch.rows(a)).contains("Switch mode: handheld"));
        Launch.key(a, KeyEvent.KEYCODE_ESCAPE);
        assertFalse(a.frontMenu().isOpen());
        assertTrue(Engine.state().contains("hold=0"));
        // The back key reopens the menu, as the menu key did.
        a.onBackPressed();
        assertTrue(a.frontMenu().isOpen());

        Launch.pick(a, "Quit game");
        // The manager turns System.exit into a SecurityException that carries the status;
        // checkPermission is left empty so that other checks, including removing the manager in
        // finally, are allowed.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
        } catch (SecurityException exit) {
            // When exit is attempted, it must be with status 0.
            assertEquals("exit 0", exit.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        assertTrue(Engine.log().contains("nativeQuit"));
    }

    @Test
    public void aSavedMenuLanguageWinsOverARussianPhone() throws Exception {
        // The default locale is set before the start, so the menu first comes up in Russian.
        Locale.setDefault(new Locale("ru"));
        DmActivity a = Launch.started().get();
        Launch.key(a, KeyEvent.KEYCODE_ESCAPE);
        assertEquals("Продолжить", Launch.rows(a)[0]);
        Launch.key(a, KeyEvent.KEYCODE_ESCAPE);
        RuntimeEnvironment.getApplication().getSharedPreferences("front", Context.MODE_PRIVATE)
            .edit().putString("ui_lang", "zh").commit();
        Launch.key(a, KeyEvent.KEYCODE_ESCAPE);
        // The saved "zh" choice is used over the phone's Russian locale.
        assertEquals("继续", Launch.rows(a)[0]);
    }
}
