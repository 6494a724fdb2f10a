/*
 * Checks touch replay and recording together, both switched on by environment variables set before
 * the launch. The replay script has a header, a 1600 by 800 screen, phases and timed events "e
 * TIME POINTER d|u X Y". Its launch phase presses at 1516,288, which reaches the engine as
 * nativePadKey 32000 66. A real touch while the replay waits is recorded but kept from the game.
 * After Engine.anchor(2) the map phase taps the gear, and the pause menu opens.
 */
package com.elvinex.d2r;

import android.os.SystemClock;
import android.system.Os;
import android.view.MotionEvent;

import com.elvinex.d2r.stub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: DM_TOUCH_RECORD and DM_TOUCH_REPLAY, both set (TouchReplay starts once per process). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class TouchReplayTest {
    private static int count(String text, String part) {
        // part is a regex since split takes one, which count(rec, " 0 [du] ") relies on; -1 keeps
        // trailing pieces so an occurrence at the end still counts.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void replaysAtTheEngineAnchorsDroppingAndRecordingRealTouches() throws Exception {
        File dir = Files.createTempDirectory("touch").toFile();
        File replay = new File(dir, "replay.txt"), record = new File(dir, "record.txt");
        // A (Enter) 100 ms after the engine's launch; the gear at the next "map" anchor.
        Files.write(replay.toPath(), String.join("\n", "dm-touch-replay 1", "screen 1600 800",
            "phase launch 1", "e 100 0 d 1516 288", "e 150 0 u 1516 288",
            "phase map +1  # the gear", "e 0 0 d 800 72", "e 50.7 0 u 800 72").getBytes(StandardCharsets.UTF_8));
        // Both variables are set before the first launch because TouchReplay starts only once per
        // process.
        Os.setenv("DM_TOUCH_RECORD", record.getPath(), true);
        Os.setenv("DM_TOUCH_REPLAY", replay.getPath(), true);
        DmActivity a = Launch.started().get();
        assertEquals(1, count(Engine.log(), "nativePadKey 32000 66 up"));

        // The user's own touch while the replay waits: recorded, kept from the game.
        long t = SystemClock.uptimeMillis();
        MotionEvent real = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 758, 144, 0);
        a.dispatchTouchEvent(real);
        real.setAction(MotionEvent.ACTION_UP);
        a.dispatchTouchEvent(real);
        // Engine.anchor(2) lets the replay move on to its map phase.
        Engine.anchor(2);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        String log = Engine.log();
        assertEquals(log, 1, count(log, "nativePadKey 32000 66 down"));
        assertEquals("Resume", Launch.rows(a)[0]);
        // The log must end with nativeHold 1: the replayed gear tap opened the pause menu, and
        // nothing reached the engine afterwards.
        assertTrue(log, log.contains("nativeReplayDone 1\n") && log.endsWith("nativeHold 1\n"));

        String rec = new String(Files.readAllBytes(record.toPath()), StandardCharsets.UTF_8);
        // The record uses the window's 800 by 400 size and logs the real touch at its event time
        // as floats. There are exactly two event lines, so replayed touches are not recorded.
        // Phase lines start with "a", the map one stamped with t.
        assertTrue(rec, rec.startsWith("dm-touch-rec 1\nscreen 800 400\nstart "));
        assertTrue(rec, rec.contains("\ne " + t + " 0 d 758.0 144.0\ne " + t + " 0 u 758.0 144.0\n"));
        assertEquals(rec, 2, count(rec, " 0 [du] "));
        assertTrue(rec, rec.contains("\na launch 1 ") && rec.contains("\na map 1 " + t + "\n"));
    }
}
