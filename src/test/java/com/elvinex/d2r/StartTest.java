/*
 * Smoke test: after a normal start the engine returned 0, Escape opens the pause menu with Resume
 * first, and picking Resume sends nativeHold 0.
 */
package com.elvinex.d2r;

import android.view.KeyEvent;

import com.elvinex.d2r.stub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class StartTest {
    @Test
    public void startsTheEngineAndOpensThePauseMenu() throws Exception {
        DmActivity a = Launch.started().get();
        assertTrue(Engine.log(), Engine.log().contains("-> 0"));
        assertTrue(Engine.state().contains("focus=3"));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE));
        assertEquals("Resume", Launch.rows(a)[0]);
        Launch.pick(a, "Resume");
        assertTrue(Engine.log().contains("nativeHold 0"));
    }
}
