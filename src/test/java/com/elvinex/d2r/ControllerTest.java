/*
 * Drives a started DmActivity with synthetic key and joystick events from devices registered on
 * the shadow InputManager. It checks two results: the lines the stub Engine logs for each native
 * pad call, and the controllerMode flag of the DoomPadView in the window. A device must be plugged
 * before its events, because key and stick look it up by id to attach it to each event.
 */
package com.elvinex.d2r;

import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.elvinex.d2r.stub.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: keys and sticks of controllers and keyboards reach the engine; a used pad takes over. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class ControllerTest {
    /**
     * A full controller reports both gamepad buttons and joystick axes; the D-pad device in the
     * second test reports neither.
     */
    private static final int PAD = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;

    /** The system reports a device plugged in. */
    private static void plug(DmActivity a, int id, int sources) {
        // Registers the device with the shadow InputManager, then calls the activity's added
        // callback directly so that the activity learns of the device.
        shadowOf(a.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder()
            .setId(id).setName("pad " + id).setSources(sources).build());
        a.onInputDeviceAdded(id);
    }

    private static boolean key(DmActivity a, int device, int source, int code) {
        long t = SystemClock.uptimeMillis();
        // The ten-argument KeyEvent carries the device id and source, and the shadow attaches the
        // plugged InputDevice; the result is whether the activity consumed the key.
        KeyEvent e = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0, 0, device, 0, 0, source);
        shadowOf(e).setDevice(InputDevice.getDevice(device));
        return a.dispatchKeyEvent(e);
    }

    /** A joystick event from {@code device} with axes X, Y, LTRIGGER, BRAKE, HAT_X. */
    private static boolean stick(DmActivity a, int device, float x, float y, float lt, float brake, float hat) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords xy = new MotionEvent.PointerCoords();
        xy.setAxisValue(MotionEvent.AXIS_X, x);
        xy.setAxisValue(MotionEvent.AXIS_Y, y);
        xy.setAxisValue(MotionEvent.AXIS_LTRIGGER, lt);
        xy.setAxisValue(MotionEvent.AXIS_BRAKE, brake);
        xy.setAxisValue(MotionEvent.AXIS_HAT_X, hat);
        long t = SystemClock.uptimeMillis();
        // One pointer carries all five axes in a single ACTION_MOVE, sent through the
        // generic-motion path.
        MotionEvent e = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1,
            new MotionEvent.PointerProperties[] {p}, new MotionEvent.PointerCoords[] {xy},
            0, 0, 1, 1, device, 0, InputDevice.SOURCE_JOYSTICK, 0);
        shadowOf(e).setDevice(InputDevice.getDevice(device));
        return a.dispatchGenericMotionEvent(e);
    }

    private static boolean controllerMode(DmActivity a) {
        return Launch.find(a.getWindow().getDecorView(), DoomPadView.class).controllerMode();
    }

    @Test
    public void aUsedGamepadDrivesTheGameUntilRemoved() throws Exception {
        DmActivity a = Launch.started().get();
        plug(a, 5, PAD);
        // Plugging a controller in does not switch modes; the first button press does.
        assertFalse(controllerMode(a));
        assertTrue(key(a, 5, PAD, KeyEvent.KEYCODE_BUTTON_A));
        // 96 is KEYCODE_BUTTON_A, logged with device id 5 and its down state.
        assertTrue(Engine.log().contains("nativePadKey 5 96 down -> 1"));
        assertTrue(controllerMode(a));
        assertTrue(stick(a, 5, 0.25f, -0.5f, 0.2f, 0.6f, 1f));
        // The expected line keeps 0.25 and -0.50 for X and Y, the brake's 0.60 and the hat's 1.00;
        // the 0.2 given for LTRIGGER does not appear as 0.20.
        assertTrue(Engine.log().contains("nativePadAxes 5 0.25 -0.50 0.00 0.00 0.60 0.00 1.00 0.00"));
        shadowOf(a.getSystemService(InputManager.class)).removeInputDevice(5);
        a.onInputDeviceRemoved(5);
        assertTrue(Engine.log().contains("nativePadRemoved 5"));
        assertFalse(controllerMode(a));
    }

    @Test
    public void keyRoutingAndWhatCountsAsUse() throws Exception {
        DmActivity a = Launch.started().get();
        // Keyboard keys are pad buttons, except Back, which stays with the system.
        key(a, -1, InputDevice.SOURCE_KEYBOARD, KeyEvent.KEYCODE_W);
        // Device -1 has no registered InputDevice; 51 is KEYCODE_W.
        assertTrue(Engine.log().contains("nativePadKey -1 51 down"));
        key(a, -1, InputDevice.SOURCE_KEYBOARD, KeyEvent.KEYCODE_BACK);
        // 4 is KEYCODE_BACK, so no line may hold " 4 down".
        assertFalse(Engine.log().contains(" 4 down"));
        // A D-pad-only device plays, but doesn't make a controller; neither do triggers alone.
        plug(a, 6, InputDevice.SOURCE_DPAD);
        key(a, 6, InputDevice.SOURCE_DPAD, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(Engine.log().contains("nativePadKey 6 19 down"));
        plug(a, 7, PAD);
        // X at 0.5 is half way but not past it, and the full left trigger does not count, so the
        // axes are logged while controller mode stays off.
        stick(a, 7, 0.5f, 0f, 1f, 0f, 0f);
        assertTrue(Engine.log().contains("nativePadAxes 7 0.50"));
        assertFalse(controllerMode(a));
        // A stick past half way does.
        stick(a, 7, 0f, 0.6f, 0f, 0f, 0f);
        // On the same device, Y at 0.6 is past half way, which turns controller mode on.
        assertTrue(controllerMode(a));
    }
}
