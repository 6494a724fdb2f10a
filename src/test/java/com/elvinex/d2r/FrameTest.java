/*
 * Covers the fps pill and display-mode pacing. The first test raises the thermal status to severe,
 * waits for the pill to fill from the stub Engine and long-presses it. The second registers modes
 * of 60, 90 and 120 Hz and checks that the window's preferred mode follows the fps cap and is
 * dropped on pause.
 */
package com.elvinex.d2r;

import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Display;
import android.view.MotionEvent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elvinex.d2r.stub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplayManager;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/** Jobs 13 (the fps pill) and 14 (frame pacing through the window's display mode). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class FrameTest {
    @Test
    public void thePillShowsTheEngineFpsAndLongPressExplainsTheHotDot() throws Exception {
        // The phone reports it is hot: the dot turns red.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class))
            .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        ActivityController<DmActivity> c = Launch.started();
        DmActivity a = c.get();
        // fpsView is a private field of DoomPadView, read by reflection; its text stays null until
        // the first reading.
        Object fps = getField(Launch.find(a.getWindow().getDecorView(), DoomPadView.class), "fpsView");
        // The counter reads the engine on its own thread every half second.
        for (int i = 0; i < 100 && getField(fps, "text") == null; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // 16.7 is 1000 ms divided by 60 frames, rounded to one decimal.
        assertEquals("60  16.7/17", (String) getField(fps, "text"));
        long t = SystemClock.uptimeMillis();
        // This is a down at (10, 5) with no up; one second of idling then passes the long-press
        // time.
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0)); // on the pill
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        PopupWindow info = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        String text = ((TextView) info.getContentView()).getText().toString();
        assertTrue(text, text.startsWith("\u25cf  The phone is hot and has cut its clocks"));
        c.pause().stop().destroy(); // frees the window's frame pacing for the next test
    }

    @Test
    public void theWindowAsksForTheDisplayModeOfTheEngineVote() throws Exception {
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, mode(1, 60), mode(2, 90), mode(3, 120));
        // The game settings' default cap, 60, reaches the engine as DM_PRESENT_MAX_HZ.
        ActivityController<DmActivity> c = Launch.started();
        DmActivity a = c.get();
        // With the default cap of 60, mode 1 (60 Hz) is chosen among the three modes.
        assertEquals(1, a.getWindow().getAttributes().preferredDisplayModeId);
        a.setFpsLimit(90);
        // The new cap is checked only after 600 ms of idling; the 90 then selects mode 2.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(Engine.log().contains("nativeSetCap 90"));
        assertEquals(2, a.getWindow().getAttributes().preferredDisplayModeId);
        c.pause();
        // 0 means no preferred mode, so pausing leaves the choice to the display.
        assertEquals(0, a.getWindow().getAttributes().preferredDisplayModeId);
    }

    private static Display.Mode mode(int id, float hz) {
        return ShadowDisplayManager.ModeBuilder.modeBuilder(id).setWidth(800).setHeight(400)
            .setRefreshRate(hz).build();
    }
}
