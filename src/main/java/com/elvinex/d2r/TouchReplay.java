package com.elvinex.d2r;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.system.Os;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Development-only: record real touches to a file, and/or replay a touch file into our own window
 * at times anchored to named points ("anchors") rather than to our own start. Inert unless
 * DM_TOUCH_RECORD or DM_TOUCH_REPLAY is set.
 *
 * A replay file is read line by line; '#' starts a comment:
 *
 *   dm-touch-replay 1
 *   natural 1440 3168          # source size; "natural" = natural-orientation panel units,
 *                              # "screen" = window units
 *   phase video 1              # wait for occurrence #1 of anchor "video" ("+1": the next one)
 *   e 0.0    0 d 100.0 200.0   # TIME(ms after the phase's anchor)  ID  d|m|u  X  Y
 *   e 5.2    0 m 120.0 180.0
 *   e 10.4   0 u 120.0 180.0
 *
 * Events before any phase line belong to an implicit "start" phase. Unless DM_TOUCH_REPLAY_REAL
 * is 1, real touches are consumed while the replay runs. The outcome leaves by {@link #onEnd}.
 */
final class TouchReplay {

    private static final String TAG = "dm";

    /** Called once when a replay ends. */
    interface End {
        /**
         * @param completed true if the replay ran to its end, false if it stopped short.
         */
        void on(boolean completed);
    }

    /**
     * Invoked from finish after play is cleared, so the hook runs with real touches already
     * passing again. Anything it throws is logged and swallowed.
     */
    static End onEnd;

    /** Supplies anchor times. */
    interface Anchors {
        /**
         * With occurrence 0, how many times the anchor has occurred; otherwise the time of that
         * occurrence in nanoseconds. Negative when unknown.
         */
        long time(String anchor, int occurrence);
    }

    private static Handler ui;

    /**
     * The running replay, or null. A step still queued for an older instance sees play != this and
     * returns, so clearing this ends the loop.
     */
    private static TouchReplay play;
    private static boolean allowReal;

    private static Activity act;
    private static Anchors anchors;
    // Set while the replay dispatches its own events, so filter lets them through.
    private static boolean injecting;

    // Recorded-touches file, or null when not recording.
    private static BufferedWriter rec;
    // Set on every write and cleared by recPoll's flush, so the poll flushes only when something
    // was written.
    private static boolean recDirty;
    private static long startMs;
    static final String[] ANCHOR_NAMES = {"launch", "load", "map", "video"};
    // Per anchor, how many occurrences have already been written to the record.
    private static final int[] recSeen = new int[ANCHOR_NAMES.length];

    /** Installs recording and/or replay if the environment asks for them; only the first call counts. */
    static void begin(final Activity a, final Anchors anchorTimes) {
        // act doubles as the "already begun" flag, so later calls keep the first activity and
        // anchors.
        if (act != null) return;
        act = a;
        anchors = anchorTimes;
        ui = new Handler(Looper.getMainLooper());
        startMs = SystemClock.uptimeMillis();
        final String dir = env("DM_RUNTIME_DIR");
        Log.i(TAG, String.format(java.util.Locale.ROOT, "[replay] anchor start mono %.3f s (app start, TouchReplay.begin)",
                startMs / 1e3));

        // Record: every real touch as it arrives, plus a line for each new anchor occurrence.
        final String record = env("DM_TOUCH_RECORD");
        if (!record.isEmpty()) {
            final File out = resolve(dir, record);
            try {
                // Overwrites any earlier file rather than appending.
                rec = new BufferedWriter(new FileWriter(out, false));
                final View root = a.getWindow().getDecorView();
                rec.write("dm-touch-rec 1\nscreen " + root.getWidth() + " " + root.getHeight()
                        + "\nstart " + startMs + "\n");
                recDirty = true;
                Log.i(TAG, "[record] touches -> " + out);
                // The first poll runs 250 ms later, and each poll reschedules itself until a write
                // fails.
                ui.postDelayed(TouchReplay::recPoll, 250);
            } catch (final java.io.IOException e) {
                Log.e(TAG, "[record] cannot write " + out + ": " + e);
                rec = null;
            }
        }

        // Replay: load the file, then step it on the main thread.
        final String replay = env("DM_TOUCH_REPLAY");
        if (!replay.isEmpty()) {
            final File f = resolve(dir, replay);
            try {
                TouchReplay t = new TouchReplay();
                t.load(f);
                // Only the exact text "1" lets real touches through.
                allowReal = env("DM_TOUCH_REPLAY_REAL").equals("1");
                final String wait = env("DM_TOUCH_REPLAY_WAIT");
                // The default wait per phase is 300 000 ms. DM_TOUCH_REPLAY_WAIT is in seconds and
                // may be fractional, so "2.5" gives 2500 ms. Unparsable text keeps the default.
                t.waitMs = 300000L;
                try {
                    if (!wait.isEmpty()) t.waitMs = (long) (Double.parseDouble(wait) * 1000);
                } catch (final NumberFormatException e) {
                    // keep the default wait
                }
                // Set only after the whole file loaded, so a bad file starts no replay and real
                // touches keep passing.
                play = t;
                Log.i(TAG, "[replay] " + f + ": " + t.events.size() + " events, " + t.phases.size()
                        + " phases, " + (t.natural ? "panel" : "window") + " units " + t.srcW
                        + "x" + t.srcH + (allowReal ? ", real touches pass" : ", real touches dropped until it ends"));
                ui.post(t::step);
            } catch (final Exception e) {
                Log.e(TAG, "[replay] cannot read " + f + ": " + e);
            }
        }
    }

    /**
     * Called for each incoming touch; returns true when it should be consumed. While replaying,
     * real touches are dropped unless DM_TOUCH_REPLAY_REAL is 1.
     */
    static boolean filter(Activity a, MotionEvent ev) {
        // Checked first, so injected events are also never recorded.
        if (injecting) return false;          // the replay's own injections always pass
        if (rec != null) record(ev);
        // Consumption lasts until finish clears play, including while a phase waits for its
        // anchor.
        return play != null && !allowReal;
    }

    private static String env(final String name) {
        try {
            // Any failure reads as unset, so a missing variable and an empty one behave alike.
            final String v = android.system.Os.getenv(name);
            return v == null ? "" : v.trim();
        } catch (final Throwable t) {
            return "";
        }
    }

    /** Relative paths resolve against the runtime directory, if one is set. */
    private static File resolve(final String dir, final String name) {
        final File f = new File(name);
        // An absolute name, or an unset runtime directory, uses the name as given.
        return f.isAbsolute() || dir.isEmpty() ? f : new File(dir, name);
    }

    /** Occurrence 0: the anchor's count; otherwise that occurrence's time in ms; -1 when unknown. */
    private static long anchorMs(final String a, final int occurrence) {
        // The implicit "start" anchor has exactly one occurrence, at begin's uptime in ms.
        if (a.equals("start")) return occurrence == 0 ? 1 : occurrence == 1 ? startMs : -1;
        try {
            final long ns = anchors == null ? -1 : anchors.time(a, occurrence);   // nanoseconds
            // Counts pass through unchanged, and times go from ns to ms: 5 250 000 000 ns gives
            // 5250 ms.
            return ns < 0 ? -1 : (occurrence == 0 ? ns : ns / 1_000_000L);
        } catch (final Throwable t) {
            return -1;
        }
    }

    // --- recording ---

    private static void record(final MotionEvent ev) {
        try {
            final int action = ev.getActionMasked(), index = ev.getActionIndex(), n = ev.getPointerCount();
            final StringBuilder s = new StringBuilder();
            // Historical samples go first, all tagged 'm' with their own times, so lines within
            // one event stay in time order.
            for (int h = 0, hn = ev.getHistorySize(); h < hn; h++)           // historical moves
                for (int i = 0; i < n; i++)
                    line(s, ev.getHistoricalEventTime(h), ev.getPointerId(i), 'm',
                            ev.getHistoricalX(i, h), ev.getHistoricalY(i, h));
            for (int i = 0; i < n; i++) {
                // On ACTION_CANCEL every pointer is written as 'u', so a replay lifts all of them.
                char phase = 'm';                                            // move by default
                if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) && i == index) phase = 'd';
                else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) && i == index) phase = 'u';
                else if (action == MotionEvent.ACTION_CANCEL) phase = 'u';
                line(s, ev.getEventTime(), ev.getPointerId(i), phase, ev.getX(i), ev.getY(i));
            }
            rec.write(s.toString());
            recDirty = true;
        } catch (final java.io.IOException e) {
            Log.e(TAG, "[record] write: " + e);
            rec = null;
        }
    }

    /**
     * Times are raw event uptimes in ms, not offsets from start. Coordinates are window units with
     * one decimal.
     */
    private static void line(final StringBuilder s, final long t, final int id, final char phase,
            final float x, final float y) {
        s.append("e ").append(t).append(' ').append(id).append(' ').append(phase).append(' ')
                .append(String.format(java.util.Locale.ROOT, "%.1f %.1f", x, y)).append('\n');
    }

    private static void recPoll() {
        if (rec == null) return;
        try {
            for (int i = 0; i < ANCHOR_NAMES.length; i++) {
                final long m = anchorMs(ANCHOR_NAMES[i], 0);
                // Catches up on several new occurrences in one poll, one "a" line each, numbered
                // from 1.
                while (m > recSeen[i]) {                                    // one line per new occurrence
                    final long occ = ++recSeen[i], t = anchorMs(ANCHOR_NAMES[i], (int) occ);
                    rec.write("a " + ANCHOR_NAMES[i] + " " + occ + " " + t + "\n");
                    recDirty = true;
                    Log.i(TAG, "[record] anchor " + ANCHOR_NAMES[i] + " #" + occ + " at " + t);
                }
            }
            // Flushing only when dirty keeps idle polls from touching the file.
            if (recDirty) { rec.flush(); recDirty = false; }
        } catch (final java.io.IOException e) {
            Log.e(TAG, "[record] write: " + e);
            // After any write error recording stops for good: rec is null and the poll is not
            // rescheduled.
            rec = null;
            return;
        }
        ui.postDelayed(TouchReplay::recPoll, 250);
    }

    // --- loading ---

    private static final class Event { long timeMs; int id; char action; float x, y; int phase; }

    private static final class Phase {
        /**
         * base is the anchor time in ms that event times are added to. waitFrom stays 0 until the
         * phase first has to wait.
         */
        String name; int count; boolean rel; int first; long base = -1, waitFrom;
    }

    private final java.util.ArrayList<Event> events = new java.util.ArrayList<>();
    private final java.util.ArrayList<Phase> phases = new java.util.ArrayList<>();
    private boolean natural;
    private float srcW = 1, srcH = 1;
    private long waitMs;

    private void load(final File f) throws java.io.IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(f))) {
            String l;
            int line = 0, ph = 0;
            while ((l = in.readLine()) != null) {
                line++;
                final int hash = l.indexOf('#');
                if (hash >= 0) l = l.substring(0, hash);
                if ((l = l.trim()).isEmpty()) continue;
                final String[] t = l.split("\\s+");
                switch (t[0]) {
                    case "dm-touch-replay": break;
                    case "screen":
                    // "screen" and "natural" share one parse, and the last such line wins. With
                    // neither, srcW and srcH stay 1.
                    case "natural": natural = t[0].equals("natural"); srcW = Float.parseFloat(t[1]); srcH = Float.parseFloat(t[2]); break;
                    case "phase": {
                        final Phase p = new Phase();
                        p.name = t[1]; p.count = 1; p.first = events.size();
                        // "+N" makes the phase relative, and a bare "N" means absolute occurrence
                        // N. With no count the phase uses 1.
                        if (t.length > 2) { p.rel = t[2].startsWith("+"); p.count = Integer.parseInt(p.rel ? t[2].substring(1) : t[2]); }
                        phases.add(p);
                        ph = phases.size() - 1;
                        break;
                    }
                    case "e": {
                        // Added only when no phase exists yet, so later event lines attach to the
                        // latest phase line.
                        if (phases.isEmpty()) {          // events before any phase line form a "start" phase
                            final Phase p = new Phase(); p.name = "start"; p.count = 1; phases.add(p); ph = 0;
                        }
                        final Event e = new Event();
                        // Fractional ms are truncated, so "5.2" becomes 5.
                        e.timeMs = (long) Double.parseDouble(t[1]); e.id = Integer.parseInt(t[2]);
                        e.action = t[3].charAt(0); e.x = Float.parseFloat(t[4]); e.y = Float.parseFloat(t[5]);
                        e.phase = ph;
                        events.add(e);
                        break;
                    }
                    // Any unknown keyword aborts the whole load, and begin then logs it and starts
                    // no replay.
                    default: throw new java.io.IOException("line " + line + ": " + l);
                }
            }
        }
    }

    // --- replaying ---

    private int ev, ph = -1;
    /**
     * ph starts at -1, so the first event always resolves its phase. With lastDispatch at -1, any
     * occurrence counts for a relative first phase.
     */
    private long lastDispatch = -1;
    private long downTime;
    /**
     * ids stays sorted ascending by pointer id, and pos runs parallel to it. A position in ids is
     * the MotionEvent pointer index.
     */
    private final java.util.ArrayList<Integer> ids = new java.util.ArrayList<>();
    private final java.util.ArrayList<float[]> pos = new java.util.ArrayList<>();

    private int frames, sends;
    private long lagMax, lagSum;

    private float[] map(float x, float y) {
        final View root = act.getWindow().getDecorView();
        final int[] win = new int[2];
        root.getLocationOnScreen(win);
        // Window units: scale by the window's size.
        if (!natural) return new float[] { x * root.getWidth() / srcW, y * root.getHeight() / srcH };
        // Natural-orientation units: scale by the real display size, rotated to the current
        // rotation, then make relative to our window's origin.
        final android.util.DisplayMetrics dm = new android.util.DisplayMetrics();
        // Real metrics give the whole display in its current rotation, so width and height already
        // swap with it.
        act.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        final float nx = x / srcW, ny = y / srcH;
        final int rot = act.getWindowManager().getDefaultDisplay().getRotation();
        float ax, ay;
        // With a 1440x3168 natural source at ROTATION_90 on a 3168x1440 display, (360, 316.8)
        // becomes nx 0.25, ny 0.1. That gives ax = 3168*0.1 = 316.8 and ay = 1440*0.75 = 1080.
        switch (rot) {
            case android.view.Surface.ROTATION_90:  ax = dm.widthPixels * ny; ay = dm.heightPixels * (1 - nx); break;
            case android.view.Surface.ROTATION_180: ax = dm.widthPixels * (1 - nx); ay = dm.heightPixels * (1 - ny); break;
            case android.view.Surface.ROTATION_270: ax = dm.widthPixels * (1 - ny); ay = dm.heightPixels * nx; break;
            default:                                ax = dm.widthPixels * nx; ay = dm.heightPixels * ny; break;
        }
        // Subtracting the window origin makes the point relative to the decor view.
        return new float[] { ax - win[0], ay - win[1] };
    }

    /** One tick: advance to what the current phase's anchor allows, dispatching coalesced frames. */
    private void step() {
        // A step left queued by an ended replay stops here.
        if (play != this) return;
        final long now = SystemClock.uptimeMillis();
        if (ev >= events.size()) { finish(null); return; }
        final Event head = events.get(ev);
        if (head.phase != ph) {
            final Phase p = phases.get(head.phase);
            // waitFrom 0 marks the first visit, so the timeout counts from when the phase first
            // blocked, not from each retry.
            if (p.waitFrom == 0) { p.waitFrom = now;
                Log.i(TAG, "[replay] phase " + (head.phase + 1) + "/" + phases.size() + ": waiting for "
                        + p.name + (p.rel ? " +" : " #") + p.count); }
            long base = -1;
            if (!p.rel) base = anchorMs(p.name, p.count);
            else {
                // Relative: the Nth occurrence after the last dispatched frame.
                int seen = 0;
                final long last = anchorMs(p.name, 0);
                // Only occurrences strictly after the last dispatched frame count. Say occurrences
                // fall at 1000, 4000 and 9000 ms and the last dispatch was at 5000. Then "+1"
                // picks 9000 and "+2" keeps waiting.
                for (long o = 1; o <= last && base < 0; o++) {
                    final long t = anchorMs(p.name, (int) o);
                    if (t > lastDispatch && ++seen == p.count) base = t;
                }
            }
            // Retries every 50 ms until waitMs has passed since waitFrom, then stops the replay as
            // not completed.
            if (base < 0) {
                if (now - p.waitFrom > waitMs) { finish("no " + p.name + (p.rel ? " +" : " #") + p.count + " within " + (waitMs / 1000) + " s"); return; }
                ui.postDelayed(this::step, 50); return;
            }
            p.base = base; ph = head.phase;
            Log.i(TAG, String.format(java.util.Locale.ROOT,
                    "[replay] phase %d/%d: %s%s%d at mono %.3f s (waited %.1f s); its first event %.1f s later",
                    ph + 1, phases.size(), p.name, p.rel ? " +" : " #", p.count, base / 1e3, (now - p.waitFrom) / 1e3, head.timeMs / 1e3));
        }
        final Phase p = phases.get(ph);
        MotionEvent motion = null;
        long motionWhen = 0;
        // Every frame already due is sent in this tick, so a late tick catches up instead of
        // drifting.
        while (ev < events.size() && events.get(ev).phase == ph
                && p.base + events.get(ev).timeMs <= now) {
            // Events sharing a timestamp form one source frame.
            final long t = events.get(ev).timeMs;
            int end = ev;
            boolean allMove = true;
            while (end < events.size() && events.get(end).phase == ph && events.get(end).timeMs == t) {
                if (events.get(end).action != 'm') allMove = false;
                end++;
            }
            final long when = p.base + t;
            // A move-only frame with no finger down falls to the other branch, where it changes
            // nothing.
            if (allMove && !ids.isEmpty()) {
                // Consecutive move-only frames are batched into one ACTION_MOVE.
                for (int i = ev; i < end; i++) {
                    final Event e = events.get(i);
                    final int k = ids.indexOf(e.id);
                    if (k >= 0) pos.set(k, map(e.x, e.y));
                }
                // The batch keeps the first frame's time as its event time and appends later
                // frames as history. Each frame carries the positions after its own moves.
                if (motion == null) { motion = motion(MotionEvent.ACTION_MOVE, when); motionWhen = when; }
                else motion.addBatch(when, coords(), 0);
            } else {
                // A frame with downs or ups: flush the pending move batch, apply the frame's
                // moves, then send each down and up on its own.
                if (motion != null) { send(motion, motionWhen, now); motion = null; }
                for (int i = ev; i < end; i++) {
                    final Event e = events.get(i);
                    if (e.action == 'm') { final int k = ids.indexOf(e.id); if (k >= 0) pos.set(k, map(e.x, e.y)); }
                }
                for (int i = ev; i < end; i++) {
                    final Event e = events.get(i);
                    final int k = ids.indexOf(e.id);
                    // A 'd' for an id already down, or a 'u' for an id not down, is skipped.
                    if (e.action == 'd' && k < 0) {
                        // Inserting at the sorted slot keeps pointer indices ordered by id. That
                        // index is shifted into the action.
                        int at = 0; while (at < ids.size() && ids.get(at) < e.id) at++;
                        ids.add(at, e.id); pos.add(at, map(e.x, e.y));
                        // downTime is the first finger's down time and holds for the whole
                        // gesture.
                        if (ids.size() == 1) downTime = when;
                        send(motion(ids.size() == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN
                                | (at << MotionEvent.ACTION_POINTER_INDEX_SHIFT), when), when, now);
                    } else if (e.action == 'u' && k >= 0) {
                        pos.set(k, map(e.x, e.y));
                        send(motion(ids.size() == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP
                                | (k << MotionEvent.ACTION_POINTER_INDEX_SHIFT), when), when, now);
                        // Removed only after the UP is built, because that event must still carry
                        // the lifted pointer.
                        ids.remove(k); pos.remove(k);
                    }
                }
            }
            frames++;
            ev = end;
            // Relative phases look for anchor occurrences after this time.
            lastDispatch = when;
        }
        if (motion != null) send(motion, motionWhen, now);
        if (ev >= events.size()) { finish(null); return; }
        // Same phase: wait for the next frame's time; a new phase starts its wait now.
        final Event next = events.get(ev);
        // A new phase is posted at once so its wait starts now. Otherwise sleep until the next
        // frame's time, on the same uptime clock as now.
        if (next.phase != ph) ui.post(this::step);
        else ui.postAtTime(this::step, p.base + next.timeMs);
    }

    private MotionEvent.PointerCoords[] coords() {
        final MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[ids.size()];
        for (int i = 0; i < c.length; i++) {
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = pos.get(i)[0];
            c[i].y = pos.get(i)[1];
            // Pressure and size are fixed, since the file holds only positions.
            c[i].pressure = 1;
            c[i].size = 0.05f;
        }
        return c;
    }

    private MotionEvent motion(final int action, final long when) {
        final MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.size()];
        for (int i = 0; i < props.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = ids.get(i);
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        // Built from ids and pos as they stand, so callers update those first.
        return MotionEvent.obtain(downTime, when, action, ids.size(), props, coords(),
                0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private void send(final MotionEvent e, final long when, final long now) {
        // Lag is how late the event went out, never negative. A batch counts once, at its first
        // frame's time.
        final long d = Math.max(0, now - when);
        lagMax = Math.max(lagMax, d);
        lagSum += d;
        sends++;
        // The flag lets filter pass this event. finally clears it and recycles the event even when
        // dispatch throws.
        injecting = true;
        try { act.dispatchTouchEvent(e); }
        catch (final Throwable t) { Log.e(TAG, "[replay] dispatch: " + t); }
        finally { injecting = false; e.recycle(); }
    }

    private void finish(final String why) {
        // A stop mid-gesture must not leave the game holding fingers down.
        if (!ids.isEmpty()) {
            final long now = SystemClock.uptimeMillis();
            while (!ids.isEmpty()) {
                // Lifting from the last index means each POINTER_UP removes the top pointer, and
                // the final lift is ACTION_UP.
                final int k = ids.size() - 1;
                send(motion(ids.size() == 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP
                        | (k << MotionEvent.ACTION_POINTER_INDEX_SHIFT), now), now, now);
                ids.remove(k); pos.remove(k);
            }
        }
        Log.i(TAG, String.format(java.util.Locale.ROOT,
                "[replay] %s: %d of %d events in %d frames (%d MotionEvents), %d phases, lag max %d ms mean %.1f ms",
                why == null ? "done" : "stopped (" + why + ")", ev, events.size(), frames, sends,
                Math.max(0, ph + 1), lagMax, sends > 0 ? lagSum / (double) sends : 0));
        final boolean completed = why == null;
        // Cleared before the hook runs, so filter stops consuming and queued steps exit.
        play = null;
        if (onEnd != null) try { onEnd.on(completed); } catch (final Throwable t) { Log.e(TAG, "[replay] end hook: " + t); }
    }
}
