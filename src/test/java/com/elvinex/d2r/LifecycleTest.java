/*
 * Checks that activity lifecycle steps, the surface being created and lost, and display changes
 * each reach the engine as logged native calls in a set order. Each test marks the engine log's
 * length, acts, and then filters what followed with since(). Calls the test does not name
 * therefore don't affect the comparison.
 */
package com.elvinex.d2r;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elvinex.d2r.stub.Device;
import com.elvinex.d2r.stub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSurfaceView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 4: the lifecycle, the surface and the display reach the engine. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class LifecycleTest {
    /** The calls named {@code calls} (a regex) that the engine received since the mark. */
    private static String since(int mark, String calls) {
        // In multiline mode the regex deletes each line that does not start with one of the names
        // and a space; with "nativeFocus|nativeTouch", a "nativeSurface surface 640x360" line is
        // dropped.
        return Engine.log().substring(mark).replaceAll("(?m)^(?!(" + calls + ") ).*\n", "");
    }

    @Test
    public void focusFollowsTheLifecycleAndTouchesAreReleased() throws Exception {
        ActivityController<DmActivity> c = Launch.started();
        int mark = Engine.log().length();
        c.windowFocusChanged(false);
        c.pause().stop();
        c.restart().resume();
        // Two releasing touches come before the four focus calls, numbered 0 to 3, across focus
        // loss, pause, stop, restart and resume.
        assertEquals("nativeTouch 0 0\nnativeTouch 0 0\nnativeFocus 0\nnativeFocus 1\n"
            + "nativeFocus 2\nnativeFocus 3\n", since(mark, "nativeFocus|nativeTouch"));
    }

    @Test
    public void surfaceAndDisplayChangesReachTheEngine() throws Exception {
        DmActivity a = Launch.started().get();
        SurfaceView view = Launch.gameSurface(a);
        int mark = Engine.log().length();
        Device.surface(view, 640, 360);
        assertEquals("nativeSurface surface 640x360\n", since(mark, "nativeSurface"));
        SurfaceHolder holder = view.getHolder();
        // Calling each registered callback's surfaceDestroyed by hand acts as the surface going
        // away; a touch release is expected before the null surface.
        for (SurfaceHolder.Callback cb : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks())
            cb.surfaceDestroyed(holder);
        assertEquals("nativeSurface surface 640x360\nnativeTouch 0 0\nnativeSurface null 0x0\n",
            since(mark, "nativeSurface|nativeTouch"));

        mark = Engine.log().length();
        shadowOf(view.getDisplay()).setRefreshRate(90f);
        // ROTATION_270 has the value 3, which the engine receives unchanged.
        shadowOf(view.getDisplay()).setRotation(Surface.ROTATION_270);
        // The idle lets the display-change callbacks run before the log is read.
        shadowOf(getMainLooper()).idle();
        assertEquals("nativeRefresh 90.0\nnativeRotation 3\n", since(mark, "nativeRefresh|nativeRotation"));
    }
}
