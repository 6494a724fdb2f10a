package com.elvinex.d2r;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

final class PaceVote implements Application.ActivityLifecycleCallbacks, Runnable {
    /**
     * Only one instance at a time; install() ignores later calls until the owning activity is
     * destroyed.
     */
    private static PaceVote instance;

    private final Activity activity;
    /**
     * Captured once at construction, before any request of ours, so release can restore the host's
     * own choice.
     */
    private final int base; // window preference restored on release, 0=none
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running, off;
    private int mine = -1; // last mode id we requested
    private String lastNote = ""; // log only actual changes

    private PaceVote(Activity a) {
        activity = a;
        base = a.getWindow().getAttributes().preferredDisplayModeId;
    }

    // Lets the window display mode follow the native frame cap vote while
    // the activity is resumed.
    static void install(Activity a, boolean forcePace) {
        if (instance != null) return;
        PaceVote pv = new PaceVote(a);
        instance = pv;
        a.getApplication().registerActivityLifecycleCallbacks(pv);
        note("display mode follows the frame cap (window request " +
                (pv.base != 0 ? "of the port: mode " + pv.base : "none") + " before)");
        if (forcePace) pv.start();
    }

    // Passes the frame cap to the native side.
    static void setCap(int cap) {
        // A library without this native method leaves the cap to be picked up on the next start.
        try { nativeSetCap(cap); }
        catch (UnsatisfiedLinkError e) { // older library: next start only
            Log.i("dm", "[perf] pace-vote: no nativeSetCap (" + cap + " next start)"); }
    }

    // Logs through the native side, or to logcat when that is missing.
    private static void note(String s) {
        try { nativeNote(s); }
        catch (UnsatisfiedLinkError e) { // older library: logcat only
            Log.i("dm", "[perf] pace-vote: " + s); }
    }

    private Display display() {
        Display d = null;
        try { d = activity.getDisplay(); } catch (RuntimeException e) {} // API 30
        return d != null ? d : activity.getWindowManager().getDefaultDisplay();
    }

    private void start() {
        if (running || off) return;
        running = true;
        handler.post(this);
    }

    private void stop() {
        running = false;
        handler.removeCallbacks(this);
        release();
    }

    public void run() {
        if (!running) return;
        float vote;
        Display d = display();
        Display.Mode[] modes = null;
        float[] rates = null;
        if (d != null) {
            Display.Mode cur = d.getMode();
            // only the modes of the current resolution
            Display.Mode[] ms = d.getSupportedModes();
            // Two passes: the first counts to size the arrays, the second fills them. modes[k] and
            // rates[k] stay aligned, so pick()'s index maps back to a mode.
            int n = 0;
            for (Display.Mode m : ms) if (m.getPhysicalWidth() == cur.getPhysicalWidth()
                    && m.getPhysicalHeight() == cur.getPhysicalHeight()) n++;
            modes = new Display.Mode[n];
            rates = new float[n];
            for (int i = 0, k = 0; i < ms.length; i++)
                if (ms[i].getPhysicalWidth() == cur.getPhysicalWidth()
                        && ms[i].getPhysicalHeight() == cur.getPhysicalHeight()) {
                    modes[k] = ms[i];
                    rates[k++] = ms[i].getRefreshRate();
                }
        }
        try {
            // rates is null when no display was found.
            vote = nativeVote(rates);
        } catch (UnsatisfiedLinkError e) { // old library: never retry
            note("nativeVote missing: off");
            off = true;
            stop();
            return;
        }
        // A negative vote turns polling off for good; off is never reset, so resuming does not
        // restart it.
        if (vote < 0f) {
            note("DM_VOTE_HZ=max: no display mode request");
            off = true;
            stop();
            return;
        }
        int id = pick(vote, rates);
        // No pick falls back to base, which releases our request if we hold one.
        apply(id >= 0 ? modes[id].getModeId() : base, vote,
                id >= 0 ? modes[id] : null, rates);
        // Reposts every time; stop() removes the pending callback and run() checks running first.
        handler.postDelayed(this, 500); // poll every half second
    }

    // The index of the lowest rate within half a Hz of the vote, if it is
    // below the fastest rate; -1 otherwise.
    static int pick(float vote, float[] rates) {
        if (vote <= 0 || rates == null || rates.length == 0) return -1;
        int best = -1;
        float fastest = 0;
        for (int i = 0; i < rates.length; i++) {
            if (rates[i] > fastest) fastest = rates[i];
            if (Math.abs(rates[i] - vote) < 0.5f
                    && (best < 0 || rates[i] < rates[best])) best = i;
        }
        // With rates {60, 90, 120}, a vote of 59.8 picks index 0 (60 Hz). A vote of 120 matches
        // the fastest rate and returns -1, since no request is needed.
        return best >= 0 && rates[best] + 0.5f < fastest ? best : -1;
    }

    private void release() {
        apply(base, 0, null, null);
    }

    private void apply(int id, float vote, Display.Mode picked, float[] rates) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Skips a no-op write to the window attributes.
        if (lp.preferredDisplayModeId == id) return;
        // back to base only reclaims a mode we requested ourselves
        if (id == base && mine >= 0 && lp.preferredDisplayModeId != mine) return;
        // nothing of ours to release
        if (id == base && mine < 0) return;
        lp.preferredDisplayModeId = id;
        activity.getWindow().setAttributes(lp);
        // Tracks our request: -1 after returning to base.
        mine = id == base ? -1 : id;
        StringBuilder tuple = new StringBuilder();
        if (rates != null) for (float x : rates) tuple.append(' ').append(x);
        String why = picked != null ? "window display mode " + id + " "
                + picked.getPhysicalWidth() + "x" + picked.getPhysicalHeight() + " @ "
                + picked.getRefreshRate() + " Hz (vote " + vote + " Hz; rates"
                + tuple + ")"
                : "window display mode request back to "
                + (id != 0 ? "mode " + id : "none")
                + (vote > 0 ? " (vote " + vote + " Hz = the fastest rate)" : running ? "" : " (paused)");
        // Only a changed message is logged, so the half-second poll does not repeat it.
        if (!why.equals(lastNote)) {
            note(why);
            lastNote = why;
        }
    }

    static native void nativeSetCap(int cap);

    static native void nativeNote(String s);

    // the native side's rate vote for the given rates; negative: no request
    static native float nativeVote(float[] rates);

    public void onActivityResumed(Activity a) {
        if (a == activity) start();
    }

    public void onActivityPaused(Activity a) {
        // Pausing releases our mode request; resuming polls again unless off.
        if (a == activity) stop();
    }

    public void onActivityDestroyed(Activity a) {
        if (a == activity) {
            stop();
            if (instance == this) {
                a.getApplication().unregisterActivityLifecycleCallbacks(this);
                instance = null;
            }
        }
    }

    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
}
