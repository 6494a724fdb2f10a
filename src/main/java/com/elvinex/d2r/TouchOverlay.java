package com.elvinex.d2r;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * The touch layer used when DOOM is false: while input is enabled it hands every finger to the
 * engine through DmActivity.nativeTouch (phase 1 with the fingers still down, phase 0 with none
 * once the last one lifts or the touches are cancelled).
 */
final class TouchOverlay extends View {
    private boolean inputEnabled;
    private boolean touching;

    TouchOverlay(Context context, String[] actionNames, String[] promptNames) {
        super(context);
    }

    /** Keeps clear of the display cutout. */
    void setSafeInsets(int left, int right, int bottom) {
        setPadding(left, 0, right, bottom);
    }

    void setInputEnabled(boolean enabled) {
        if (!enabled) cancelTouches();
        inputEnabled = enabled;
    }

    void cancelTouches() {
        if (!touching) return;
        touching = false;
        DmActivity.nativeTouch(0, new int[0], new float[0], new float[0]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inputEnabled) return false;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            cancelTouches();
            return true;
        }
        // The finger that lifts with ACTION_POINTER_UP is left out.
        int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        int n = event.getPointerCount() - (lifted >= 0 ? 1 : 0);
        int[] ids = new int[n];
        float[] x = new float[n], y = new float[n];
        for (int i = 0, k = 0; i < event.getPointerCount(); i++) {
            if (i == lifted) continue;
            ids[k] = event.getPointerId(i);
            x[k] = event.getX(i);
            y[k++] = event.getY(i);
        }
        touching = true;
        DmActivity.nativeTouch(1, ids, x, y);
        return true;
    }
}
