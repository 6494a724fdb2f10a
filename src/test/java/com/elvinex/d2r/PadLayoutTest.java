/*
 * Exercises the on-screen gamepad: picking a skin and layout preset from its dialog, the layout
 * editor's save, cancel, hide and add actions, a tap that reaches the engine, and a redraw after
 * the pad surface is re-attached. Editor buttons and menu rows are private, so palette() and
 * Launch.pick reach their rectangles by reflection and tap their centres. touch() sends a down, a
 * move and an up. Drawing happens on a draw thread, so logged() reads results from the "dm" log
 * tag, polled with sleeps rather than looper idles.
 */
package com.elvinex.d2r;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvinex.d2r.stub.Device;
import com.elvinex.d2r.stub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/** The on-screen pad: skin and layout from the APK's assets, the layout editor, a touch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class PadLayoutTest {
    @Test
    public void skinAndSwitchLayoutArePickedAndTheEditorSavesCancelsHidesAndAdds() throws Exception {
        DmActivity a = Launch.started().get();
        View decor = a.getWindow().getDecorView();
        DoomPadView pad = Launch.find(decor, DoomPadView.class);
        // The dialog and editor store their choices here, and the test reads this store to see
        // what was saved.
        SharedPreferences p = a.getSharedPreferences(DoomPadView.PREFS, 0);
        menu(a, "On-screen gamepad…");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        byText(d.getWindow().getDecorView(), "Skin: ").performClick();
        AlertDialog skins = ShadowAlertDialog.getLatestAlertDialog();
        // Index 1 picks "plain"; index 0 is the classic look without a skin.
        assertEquals("[Classic (no skin), plain]", Arrays.toString(shadowOf(skins).getItems()));
        shadowOf(skins).clickOnItem(1);
        byText(d.getWindow().getDecorView(), "Switch:").performClick();
        // Both choices are stored before the dialog is even confirmed.
        assertEquals("plain switch", p.getString("skin", "") + " " + p.getString("preset", ""));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The pad's own surface needs a size before anything is drawn.
        Device.surface(Launch.find(decor, PadSurface.class), 800, 400);
        String drawn = "[front] pad skin plain (phone): 35 sprites";
        // Up to 200 rounds of 50 ms, 10 s in all, for the draw thread to log the skin it loaded.
        for (int i = 0; i < 200 && !logged(drawn); i++) Thread.sleep(50);
        assertTrue(drawn, logged(drawn));

        Launch.pick(a, "Edit the layout");                // the phone layout: 800x400
        // Drags from (88, 180) to (300, 250) and lifts there.
        touch(pad, 88, 180, 300, 250);                    // the left stick
        palette(pad, 8);                                  // Save
        String moved = "0.37500;0.62500;1.0000;0";
        // 0.375 and 0.625 equal 300/800 and 250/400, the drag's end point over the 800x400 size.
        assertEquals(moved, p.getString("pos_phone_stick_l", ""));
        Launch.pick(a, "Edit the layout");
        touch(pad, 300, 250, 100, 120);
        // This drag is cancelled, so the saved stick position must stay as it was.
        palette(pad, 7);                                  // Cancel
        Launch.pick(a, "Edit the layout");
        Launch.tap(pad, 168, 300);                        // the d-pad
        palette(pad, 3);                                  // Hide
        // After the hide, Add… offers the d-pad back, alongside L3 and R3.
        palette(pad, 4);                                  // Add…
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[D-pad, L3 (left stick click), R3 (right stick click)]",
            Arrays.toString(shadowOf(add).getItems()));
        shadowOf(add).clickOnItem(0);
        palette(pad, 8);
        // The cancelled drag left the saved stick position unchanged.
        assertEquals(moved, p.getString("pos_phone_stick_l", ""));
        // Hiding and then re-adding the d-pad leaves it without a saved position key.
        assertFalse(p.contains("pos_phone_dpad"));
    }

    @Test
    public void aTouchOnFireReachesTheEngine() throws Exception {
        DmActivity a = Launch.started().get();
        // A single tap at this point must log a key-down from the pad to the engine.
        Launch.tap(Launch.find(a.getWindow().getDecorView(), DoomPadView.class), 688, 316);
        assertTrue(Engine.log(), Engine.log().contains("nativePadKey 32000 113 down"));
    }

    @Test
    public void thePadSurfaceIsDrawnAgainWhenMovedAtOnce() throws Exception {
        DmActivity a = Launch.started().get();
        PadSurface s = Launch.find(a.getWindow().getDecorView(), PadSurface.class);
        ViewGroup parent = (ViewGroup) s.getParent();
        int at = parent.indexOfChild(s);
        // A long frame keeps the draw thread alive while the view is detached and attached again.
        ((Handler) getField(s, "handler")).post(() -> SystemClock.sleep(500));
        parent.removeView(s);
        parent.addView(s, at);
        // The re-attached view gets a fresh 800x400 surface; the test passes only if a draw of it
        // is logged within 100 rounds of 50 ms.
        Device.surface(s, 800, 400);
        String drawn = "[java] pad surface 800x400 (draw thread dm-pad-draw, SurfaceView's Surface)";
        for (int i = 0; i < 100 && !logged(drawn); i++) Thread.sleep(50);
        assertTrue(drawn, logged(drawn));
    }

    private static void menu(DmActivity a, String row) throws Exception {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
        shadowOf(getMainLooper()).idle();
        Launch.pick(a, row);
    }

    private static View byText(View root, String start) {
        for (View v : Launch.views(root))
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(start)) return v;
        throw new AssertionError(start);
    }

    private static boolean logged(String line) {
        // Only an exact match of the whole message counts.
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("dm")) if (l.msg.equals(line)) return true;
        return false;
    }

    /** A finger down at (x0, y0), moved to (x1, y1) and lifted. */
    private static void touch(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        int[] acts = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // The first event is at the start point, and the move and up at the end point, 50 ms
            // apart.
            MotionEvent e = MotionEvent.obtain(t, t + i * 50, acts[i], i == 0 ? x0 : x1, i == 0 ? y0 : y1, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
        // Runs whatever the view posted to the main thread during the gesture.
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the editor's palette button {@code i} (Hide 3, Add… 4, Cancel 7, Save 8). */
    private static void palette(DoomPadView pad, int i) throws Exception {
        // edButton is private and returns the button's rectangle; a tap at its centre hits the
        // button.
        Method m = DoomPadView.class.getDeclaredMethod("edButton", int.class);
        m.setAccessible(true);
        RectF r = (RectF) m.invoke(pad, i);
        Launch.tap(pad, r.centerX(), r.centerY());
    }
}
