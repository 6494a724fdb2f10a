package com.elvinex.d2r;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.elvinex.d2r.stub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the touch pad in its built-in classic layout (no layout assets needed) on 800x400. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class PadTest {
    private DmActivity a;
    private int mark;

    /** Fingers 0, 1, ... at x0, y0, x1, y1, ... */
    private void touch(int action, float... xy) {
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[p.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, p.length, p, c, 0, 0, 1, 1, 0, 0,
            InputDevice.SOURCE_TOUCHSCREEN, 0);
        a.dispatchTouchEvent(e);
        shadowOf(getMainLooper()).idle();
    }

    /** What the engine received since the last call. */
    private String log() {
        String log = Engine.log();
        String since = log.substring(mark);
        mark = log.length();
        return since;
    }

    @Test
    public void touchesDriveKeysSticksLookMapAndTheGear() throws Exception {
        a = Launch.started().get();
        log();
        // A (Enter); the left stick pushed right; the stick tapped (L3, held 120 ms).
        touch(ACTION_DOWN, 758, 144);
        touch(ACTION_UP, 758, 144);
        touch(ACTION_DOWN, 96, 168);
        touch(ACTION_MOVE, 200, 168);
        touch(ACTION_UP, 200, 168);
        touch(ACTION_DOWN, 96, 168);
        touch(ACTION_UP, 96, 168);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        String log = log();
        assertTrue(log, log.startsWith("nativePadKey 32000 66 down -> 1\n"));
        assertTrue(log, log.contains("nativePadKey 32000 66 up"));
        assertTrue(log, log.contains("nativePadAxes 32000 1.00 0.00 0.00 0.00"));
        assertTrue(log, log.contains("nativePadKey 32000 106 down") && log.endsWith("106 up -> 1\n"));

        // Touch look on free screen: the engine's look channel, the right stick once it declines.
        touch(ACTION_DOWN, 500, 300);
        touch(ACTION_MOVE, 550, 300);
        Engine.lookTaken(false);
        touch(ACTION_MOVE, 600, 300);
        touch(ACTION_UP, 600, 300);
        log = log();
        assertTrue(log, log.contains("nativeLookDelta 50.0 0.0 0.00 -> 1\nnativePadAxes 32000 0.00 0.00 0.00"));
        assertTrue(log, log.contains("nativeLookDelta 50.0 0.0 0.00 -> 0\nnativePadAxes 32000 0.00 0.00 1.00"));

        // The game's map is open: look turns the right stick unasked; a second finger spreads: zoom in.
        Engine.lookTaken(true);
        Engine.mapOpen(true);
        touch(ACTION_DOWN, 500, 300);
        touch(ACTION_MOVE, 600, 300);
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 600, 300, 500, 300);
        touch(ACTION_MOVE, 600, 300, 400, 300);
        touch(ACTION_UP, 600, 300, 400, 300);
        log = log();
        assertFalse(log, log.contains("nativeLookDelta"));
        assertTrue(log, log.contains("nativePadAxes 32000 0.00 0.00 1.00"));
        assertTrue(log, log.contains("nativePadKey 32000 113 down"));

        // The gear opens the pause menu, which holds the game.
        Engine.mapOpen(false);
        touch(ACTION_DOWN, 400, 36);
        touch(ACTION_UP, 400, 36);
        assertEquals("Resume", Launch.rows(a)[0]);
        assertTrue(log().endsWith("nativeHold 1\n"));
    }
}
