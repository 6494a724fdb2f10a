package com.elvinex.d2r;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Utility holder for display-mode and surface sizing; the private constructor keeps it from being
 * instantiated.
 */
final class GearDisplay {

    // The frame rate limits offered, low to high; FPS_LIMIT_DEFAULT is the
    // default pick.
    static final int[] FPS_LIMITS = {30, 60, 90, 120};
    static final int FPS_LIMIT_DEFAULT = 60;

    private GearDisplay() {}

    // The display the activity's window is on, falling back to the
    // default display when the window has none yet.
    static Display display(Activity activity) {
        Display d = null;
        try {
            d = activity.getDisplay(); // API 30
        } catch (RuntimeException e) {
            // not attached yet
        }
        DisplayManager dm = activity.getSystemService(DisplayManager.class);
        // The default display is used only when the window gave none and the service exists, so
        // this can still return null.
        return d == null && dm != null ? dm.getDisplay(Display.DEFAULT_DISPLAY) : d;
    }

    // The mode whose refresh rate is an integer multiple of targetFps
    // (within 1 Hz), preferring the current resolution, then the lowest
    // rate. null when no mode fits.
    static Display.Mode modeFor(Activity activity, int targetFps) {
        if (targetFps <= 0) return null;
        Display d = display(activity);
        if (d == null) return null;
        android.view.Display.Mode current = d.getMode();
        android.view.Display.Mode best = null;
        boolean bestSameRes = false;
        for (android.view.Display.Mode m : d.getSupportedModes()) {
            float hz = m.getRefreshRate();
            // Round to the nearest multiple first. At 120 Hz and 30 fps, div is 4 and 120 - 4*30 =
            // 0, which fits; at 90 Hz and 60 fps, div is 2 and |90 - 120| = 30, which is skipped.
            int div = Math.round(hz / targetFps);
            if (div < 1 || Math.abs(hz - div * targetFps) > 1f) continue;
            boolean sameRes = current != null
                    && m.getPhysicalWidth() == current.getPhysicalWidth()
                    && m.getPhysicalHeight() == current.getPhysicalHeight();
            // same resolution beats a resolution switch, then the lowest rate
            if (best == null
                    || (sameRes && !bestSameRes)
                    || (sameRes == bestSameRes && hz < best.getRefreshRate())) {
                best = m;
                bestSameRes = sameRes;
            }
        }
        return best;
    }

    // Whether the limit needs a window display mode: above 60, 0 or
    // below, or not dividing 60 cleanly.
    static boolean needsMode(int fps) {
        // 30 and 60 need no mode; 45 does, since 60 % 45 = 15; 90 and 120 do. Non-positive values
        // also report true, so callers must handle 0 before this check.
        return fps > 60 || fps <= 0 || 60 % fps != 0;
    }

    // 0 is always available; any other limit needs either no mode or a
    // fitting one.
    static boolean fpsLimitAvailable(Activity activity, int fps) {
        return fps == 0 || !needsMode(fps) || modeFor(activity, fps) != null;
    }

    // The saved limit, stepped down to the highest available one in caps.
    static int fpsLimit(Activity activity, SharedPreferences play, int[] caps, int defaultCap) {
        return fpsLimit(activity, play, caps, defaultCap, 0);
    }

    // uneven counts as available even without a fitting mode.
    static int fpsLimit(Activity activity, SharedPreferences play, int[] caps,
            int defaultCap, int uneven) {
        int saved = play.getInt("fps_limit", defaultCap);
        // 0 is kept only when caps offer it
        if (saved == 0) for (int c : caps) if (c == 0) return 0;
        // Any limit that needs no mode collapses to 30 or 60. For example, a saved 20 or 15
        // becomes 60.
        if (!needsMode(saved)) return saved == 30 ? 30 : 60;
        // no display yet: keep the saved value
        Display d = display(activity);
        if (d == null) {
            Log.i("dm", "fps limit " + saved + ": no display yet, kept");
            return saved;
        }
        // The floor is 60 for saved values of 60 and up, otherwise 30; a negative saved value
        // gives 30. The loop only raises it to caps no higher than the saved value, so a saved 120
        // with only 90 fitting yields 90.
        int best = saved >= 60 ? 60 : 30;
        for (int cap : caps) if (cap > best && cap <= saved
                && (fpsLimitAvailable(activity, cap) || cap == uneven)) best = cap;
        StringBuilder modes = new StringBuilder();
        for (android.view.Display.Mode m : d.getSupportedModes())
            modes.append(' ').append(m.getModeId()).append('@').append(m.getRefreshRate());
        Log.i("dm", "fps limit " + saved + " -> " + best + " (modes" + modes
                + ", current " + d.getMode().getModeId() + ")");
        return best;
    }

    // Sets the window's preferred display mode for the effective limit,
    // when that limit needs one.
    static void applyDisplayMode(Activity activity, SharedPreferences play,
            int[] caps, int defaultCap) {
        applyDisplayMode(activity, play, caps, defaultCap, 0);
    }

    static void applyDisplayMode(Activity activity, SharedPreferences play,
            int[] caps, int defaultCap, int uneven) {
        int fps = fpsLimit(activity, play, caps, defaultCap, uneven);
        if (!needsMode(fps)) return;
        Display.Mode mode = modeFor(activity, fps);
        if (mode == null) return;
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.preferredDisplayModeId = mode.getModeId();
        activity.getWindow().setAttributes(lp);
        Log.i("dm", "frame rate limit " + fps + ": display mode " + mode.getModeId() + " "
                + mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight()
                + " @ " + mode.getRefreshRate() + " Hz");
    }

    static void applyDisplayMode(Activity activity, SharedPreferences play) {
        applyDisplayMode(activity, play, FPS_LIMITS, FPS_LIMIT_DEFAULT);
    }

    // The refresh rate to vote for a limit up to 60 that needs a mode;
    // 0 otherwise or when no mode fits.
    static float voteHz(Activity activity, int fps) {
        if (!needsMode(fps) || fps > 60) return 0f;
        Display.Mode mode = modeFor(activity, fps);
        return mode == null ? 0f : mode.getRefreshRate();
    }

    // In game, fits the view to 16:9 inside the layout, centered;
    // otherwise it fills the layout.
    static void fitSurface(View sv, FrameLayout fl, boolean inGame) {
        if (sv == null || fl == null) return;
        int fw = fl.getWidth();
        int fh = fl.getHeight();
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        if (inGame && fw > 0 && fh > 0) {
            // Integer arithmetic. On a 2400x1080 layout, 2400*9 = 21600 > 1080*16 = 17280, so the
            // width becomes 1080*16/9 = 1920 and the height stays full. An exact 16:9 layout keeps
            // both as MATCH_PARENT.
            if (fw * 9 > fh * 16) lp.width = fh * 16 / 9;
            else if (fw * 9 < fh * 16) lp.height = fw * 9 / 16;
        }
        FrameLayout.LayoutParams old = (FrameLayout.LayoutParams) sv.getLayoutParams();
        // New params are set only when width, height or gravity differ, so repeated calls with an
        // unchanged layout do not trigger a relayout.
        if (old == null || old.width != lp.width || old.height != lp.height
                || old.gravity != lp.gravity) sv.setLayoutParams(lp);
    }

    // [larger, smaller] side of the app's current window bounds.
    static int[] screenSize(Activity activity) {
        Rect b = activity.getWindowManager()
                .getCurrentWindowMetrics().getBounds();
        int w = b.width(), h = b.height();
        // The order is by size, not orientation, so index 0 is the longer side in both portrait
        // and landscape.
        return new int[] {Math.max(w, h), Math.min(w, h)};
    }
}
