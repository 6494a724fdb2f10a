package com.elvinex.d2r;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.system.Os;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The pad as a SurfaceView, drawn on its own thread (a HandlerThread at
 * display priority) into a wrapped Surface, or the SurfaceView's own Surface
 * when wrapping is unavailable.
 *
 * When the painter reports damage, a frame repaints only the damaged rect
 * (lockCanvas with a dirty rect); otherwise the whole surface is redrawn.
 */
final class PadSurface extends SurfaceView implements SurfaceHolder.Callback {
    /** Sentinel signature: the painter is not ready yet. */
    static final long NOT_READY = Long.MIN_VALUE;

    /**
     * Per-item damage tracking. begin, item per drawn item and done merge the
     * boxes of changed items into u; start, put per item and end record the
     * boxes that were drawn, and end tells whether everything was covered.
     */
    static final class Damage {
        /** Merged damage rect (left, top, right, bottom). */
        final float[] u = new float[4];
        private long global;
        private boolean globalOk;
        private int n = -1;
        private long[] sig = new long[0];
        private boolean[] ok = new boolean[0];
        /** The recorded box no longer matches what is on screen. */
        private boolean[] stale = new boolean[0];
        private float[] box = new float[0];
        private boolean full, more, skip;
        private float cl, ct, cr, cb;

        /**
         * The next begin reports full.
         */
        void reset() { globalOk = false; }

        void begin(long sig0, int count) {
            // A reset, a new global signature or a new item count forces a full repaint. u starts
            // inverted so the first add sets it outright.
            full = !globalOk || sig0 != global || count != n;
            u[0] = u[1] = Float.MAX_VALUE;
            u[2] = u[3] = -Float.MAX_VALUE;
        }

        /** A changed item adds both its old and its new box. */
        void item(int i, long sig, float l, float t, float r, float b) {
            if (full) return;
            // An item never recorded has no old box to erase.
            if (!ok[i]) { full = true; return; }
            if (stale[i] || sig != this.sig[i]) {
                add(box[i * 4], box[i * 4 + 1], box[i * 4 + 2], box[i * 4 + 3]);
                add(l, t, r, b);
            }
        }

        /** False: a full repaint is needed. An empty merge becomes all zeros. */
        boolean done() {
            if (full) return false;
            // This also catches the untouched inverted start when nothing changed, so callers get
            // (0,0,0,0) rather than ±MAX.
            if (u[2] <= u[0] || u[3] <= u[1]) u[0] = u[1] = u[2] = u[3] = 0f;
            return true;
        }

        private void add(float l, float t, float r, float b) {
            // Empty or inverted boxes add nothing.
            if (l >= r || t >= b) return;
            u[0] = Math.min(u[0], l);
            u[1] = Math.min(u[1], t);
            u[2] = Math.max(u[2], r);
            u[3] = Math.max(u[3], b);
        }

        /** l, t, r, b: the rect that was actually drawn this pass. */
        void start(long sig0, int count, boolean fullPass, float l, float t, float r, float b) {
            more = skip = false;
            full = fullPass;
            cl = l; ct = t; cr = r; cb = b;
            if (full) {
                global = sig0; globalOk = true; n = count;
                // Arrays only grow, so indices below n are always valid. A smaller count reuses
                // the larger arrays.
                if (sig.length < n) {
                    sig = new long[n]; ok = new boolean[n]; stale = new boolean[n];
                    box = new float[n * 4];
                }
                // Every box is unknown until put records it in this full pass.
                for (int i = 0; i < n; i++) ok[i] = false;
            } else if (!globalOk || sig0 != global || count != n) {
                skip = more = true;        // shape changed, rebuild full
                globalOk = false;
            }
        }

        void put(int i, long sig, float l, float t, float r, float b) {
            // Unchanged items of a partial pass keep their record. Once start has seen a new
            // shape, skip drops every put.
            if (skip || (!full && ok[i] && !stale[i] && sig == this.sig[i])) return;
            if (full) { set(i, sig, l, t, r, b); return; }
            // An item with no recorded box cannot be reconciled in a partial pass. Clearing
            // globalOk makes the next begin ask for a full repaint.
            if (!ok[i]) { more = true; globalOk = false; return; }
            int o = i * 4;
            float na = box[o], nt = box[o + 1], nr = box[o + 2], nb = box[o + 3];
            boolean oldEmpty = na >= nr || nt >= nb;
            boolean newEmpty = l >= r || t >= b;
            // Union of the old and new box. An empty side adds nothing, and two empty boxes stay
            // inverted and are recorded directly.
            if (oldEmpty) { na = l; nt = t; nr = r; nb = b; }
            else if (!newEmpty) {
                na = Math.min(na, l); nt = Math.min(nt, t);
                nr = Math.max(nr, r); nb = Math.max(nb, b);
            }
            boolean inverted = na >= nr || nt >= nb;
            // Example: old box (0,0,10,10), new box (20,0,30,10), drawn rect (0,0,15,10). The
            // union (0,0,30,10) reaches past 15, so pixels outside the drawn rect were left as
            // they were.
            if (!inverted && !(na >= cl && nt >= ct && nr <= cr && nb <= cb)) {
                // Old and new box reach outside what was drawn: not covered yet.
                more = true;
                // Only a union that overlaps the drawn rect is kept as the stale box, so the next
                // item call adds the whole union. A union wholly outside keeps the old box and
                // signature, and item then adds old and new boxes because the signature differs.
                if (na < cr && nr > cl && nt < cb && nb > ct) {
                    stale[i] = true;
                    box[o] = na; box[o + 1] = nt; box[o + 2] = nr; box[o + 3] = nb;
                }
                return;
            }
            set(i, sig, l, t, r, b);
        }

        private void set(int i, long sig, float l, float t, float r, float b) {
            this.sig[i] = sig; ok[i] = true; stale[i] = false;
            box[i * 4] = l; box[i * 4 + 1] = t; box[i * 4 + 2] = r; box[i * 4 + 3] = b;
        }

        boolean end() { return !more; }
    }

    /** The painter side of the binding. */
    interface Painter {
        /** Cheap coalescing signature, or NOT_READY. */
        long paintSignature();
        /** The object held around signature, damage and paint. */
        Object paintLock();
        /** Paint the whole pad onto the canvas. Called with paintLock() held. */
        void paint(Canvas c);
        /** Fills the rect to repaint for a partial frame; false: repaint
         *  everything. Called with paintLock() held. */
        default boolean damage(Rect out) { return false; }
        /** Whether the frame was painted completely; false asks for another frame. */
        default boolean painted(Rect drawn, boolean full) { return true; }
    }

    private final Painter painter;
    private final AtomicBoolean queued = new AtomicBoolean();
    private final Runnable drawTask = this::drawNow;
    private final Rect dirty = new Rect();
    private final Rect whole = new Rect();
    private final Rect prev1 = new Rect();
    private final Rect prev2 = new Rect();
    private final Rect bt = new Rect();
    private final Runnable benchTick = this::benchTick;
    private boolean partOn = true;      // DM_PAD_DIRTY: partial repaints

    private volatile Handler handler;
    private HandlerThread drawThread;
    private Surface outSurface;
    private boolean outOwned;           // wrapped by nativeWrap (false: SurfaceView's own Surface)
    private int wantVis;
    private static boolean wrapMissing;     // nativeWrap absent from the library

    private boolean forced;
    private int frames;

    /** Minimum time between frames; DM_PAD_MAXHZ overrides, 0 = uncapped. */
    private long gapNs = 16_666_666L;
    private volatile long nextNs;
    private long shownSig;
    private boolean again;
    private long envAt;

    /** Stats: draw-thread deltas every 10 s, DM_PAD_STATS to enable. */
    private boolean statsOn;
    private long stT0, stCpu;
    private long stRt0 = -1;
    private int stFrames, stPart, stSkip;
    private long stPx, stAllPx;
    private long stPrepNs, stLockNs, stPaintNs, stPostNs, stLockMax;
    private long stLockCpu, stPostCpu;
    /** Frames whose dirty rect did not cover the previous two rects. */
    private long stMovedCpu;
    private int stMoved;
    private long lastStall;
    private long slowTold, slowPaintTold;
    /** Test knob: while > 0, hold a locked buffer this long (at most once per 15 s). */
    static volatile int stallMs;
    /** Bench damage boxes stay fixed around the circle instead of following the dot. */
    static volatile boolean stableBoxes = true;
    private boolean hwOn, hwBroken, recreateAsked;
    private int surfMode;          // 0 none, 1 lockCanvas, 2 HWUI
    private int surfW, surfH;
    /** Test knob DM_PAD_BENCH: a dot circling at the given rate. */
    private int benchHz;
    private volatile boolean benchTicking;
    private int benchPhase;
    private int benchShown = -1;
    private Paint benchLine, benchFill;
    /** RenderThread tid, found once. */
    private int rtTid;

    PadSurface(Context ctx, Painter painter) {
        super(ctx);
        this.painter = painter;
        setZOrderMediaOverlay(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(this);
        startThread();
    }

    private static int envInt(String name, int dflt) {
        String v = null;
        try {
            // Errors from getenv count as unset. An empty or non-numeric value gives dflt.
            v = Os.getenv(name);
        } catch (Throwable t) {}
        if (v == null || v.isEmpty()) return dflt;
        try { return Integer.parseInt(v.trim()); }
        catch (NumberFormatException e) { return dflt; }
    }

    /** Runtime knobs from the environment, read again every 2 s. */
    private void readEnv(long now) {
        // The first call (envAt 0) always reads.
        if (envAt != 0 && now - envAt < 2_000_000_000L) return;
        boolean first = envAt == 0;
        envAt = now;
        boolean dirty = envInt("DM_PAD_DIRTY", 1) != 0;
        int hz = envInt("DM_PAD_MAXHZ", 60);
        boolean stats = envInt("DM_PAD_STATS", 0) != 0;
        boolean stable = envInt("DM_PAD_STABLE", 1) != 0;
        boolean hw = envInt("DM_PAD_HW", 1) != 0;      // HWUI canvas
        // Clamped to 0..240.
        int bench = Math.max(0, Math.min(240, envInt("DM_PAD_BENCH", 0)));
        // Example: 60 gives 16_666_666 ns. Zero or a negative rate means no cap.
        long gap = hz > 0 ? 1_000_000_000L / hz : 0;
        // Logs only on the first read or when a knob changed.
        if (first || dirty != partOn || gap != gapNs || stats != statsOn
                || stable != stableBoxes || hw != hwOn || bench != benchHz)
            Log.i("dm", "[java] pad draw: partial redraw "
                    + (dirty ? "on" : "off (DM_PAD_DIRTY=0)")
                    + ", " + (hz > 0 ? "at most " + hz + " frames/s" : "no frame cap (DM_PAD_MAXHZ=0)")
                    + (stable ? ", stable damage boxes" : ", moving damage boxes (DM_PAD_STABLE=0)")
                    + (hw ? ", HWUI canvas on the GPU (DM_PAD_HW=1)" : "")
                    + (bench > 0 ? ", test knob " + bench + " frames/s (DM_PAD_BENCH)" : "")
                    + (stats ? ", stats every 10 s (DM_PAD_STATS)" : ""));
        if (dirty != partOn) forced = true;   // a stale partial buffer needs every pixel
        partOn = dirty;
        gapNs = gap;
        statsOn = stats;
        stableBoxes = stable;
        hwOn = hw;
        benchHz = bench;
        if (bench > 0 && !benchTicking && handler != null) {
            benchTicking = true;
            handler.post(benchTick);
        }
    }

    // ---- bench: a dot circling at an exact, configurable rate ----
    private static final double PHASE_ANGLE = 2 * Math.PI / 60;   // full turn in 60 phases

    /** Damage box of one bench phase: the whole circle when stable, else the dot. */
    private void benchRect(int phase, boolean stable, Rect out) {
        if (phase < 0 || surfW <= 0) { out.setEmpty(); return; }
        float kx = surfW * 0.17f, ky = surfH * 0.7f;
        float cr = surfH * 0.12f, dot = 0.3f * cr;
        if (stable) {
            // The stable box covers the stroked circle and the dot's reach, plus 3 px. Example:
            // surfH 1000 gives cr 120, dot 36, rr = max(122, 132) + 3 = 135.
            float rr = Math.max(2f + cr, 0.8f * cr + dot) + 3f;
            out.set((int) Math.floor(kx - rr), (int) Math.floor(ky - rr),
                    (int) Math.ceil(kx + rr), (int) Math.ceil(ky + rr));
        } else {
            float rad = 0.8f * cr;
            float x = kx + rad * (float) Math.cos(phase * PHASE_ANGLE);
            float y = ky + rad * (float) Math.sin(phase * PHASE_ANGLE);
            // The moving box is the dot's square plus 3 px. floor/ceil keep fractional edges
            // inside.
            float m = dot + 3f;
            out.set((int) Math.floor(x - m), (int) Math.floor(y - m),
                    (int) Math.ceil(x + m), (int) Math.ceil(y + m));
        }
    }

    private void benchPaint(Canvas c, int phase) {
        if (phase < 0 || surfW <= 0) return;
        if (benchLine == null) {
            benchLine = new Paint(Paint.ANTI_ALIAS_FLAG);
            benchLine.setStyle(Paint.Style.STROKE);
            benchLine.setStrokeWidth(2f);
            benchLine.setColor(0xa0_ff_d0_40);
            benchFill = new Paint(Paint.ANTI_ALIAS_FLAG);
            benchFill.setColor(0xa0_ff_d0_40);
        }
        float kx = surfW * 0.17f, ky = surfH * 0.7f;
        float cr = surfH * 0.12f, dot = 0.3f * cr;
        float x = kx + 0.8f * cr * (float) Math.cos(phase * PHASE_ANGLE);
        float y = ky + 0.8f * cr * (float) Math.sin(phase * PHASE_ANGLE);
        c.drawCircle(kx, ky, cr, benchLine);
        c.drawRect(x - dot, y - dot, x + dot, y + dot, benchFill);
    }

    private void benchTick() {
        Handler h = handler;
        if (h == null || benchHz <= 0 || outSurface == null) {
            benchTicking = false;
            // The next frame then has phase -1, which differs from benchShown, so the dot is
            // erased.
            if (benchShown >= 0) request();    // erase the last bench frame
            return;
        }
        // Masked to stay non-negative, since -1 means no bench.
        benchPhase = (benchPhase + 1) & 0xFFFF;
        request();
        // Example: 60 frames/s posts every 16 ms. The delay is never below 1 ms.
        h.postDelayed(benchTick, Math.max(1, 1000 / benchHz));
    }

    private void startThread() {
        HandlerThread existing = drawThread;
        // Called from the constructor and on attach. A live thread is reused unless a detach
        // (handler null) has told it to quit.
        if (existing != null && existing.isAlive() && handler != null) return;
        benchTicking = false;   // the old loop died with the old looper
        drawThread = new HandlerThread("dm-pad-draw", Process.THREAD_PRIORITY_DISPLAY);
        drawThread.start();
        handler = new Handler(drawThread.getLooper());
        // A thread still quitting runs its last tasks first, so its release of the old surface
        // comes before this thread adopts a new one.
        if (existing != null) handler.post(() -> {
            try { existing.join(); } catch (InterruptedException ignored) {}
        });
    }

    /** Coalesce: one pending frame is enough (a repaint pulls the latest state). */
    void request() {
        Handler h = handler;
        if (h == null) return;
        // Only the caller that flips queued posts. Others rely on the pending frame reading the
        // latest state.
        if (queued.compareAndSet(false, true)) {
            // Delay to honour the frame cap, at most 100 ms. A nextNs in the past gives a wait of
            // zero or less and posts at once.
            long wait = (nextNs - System.nanoTime()) / 1_000_000L;
            boolean ok = wait > 0
                    ? h.postDelayed(drawTask, Math.min(wait, 100))
                    : h.post(drawTask);
            // post fails once the looper has quit. Clearing queued lets a later handler accept
            // requests.
            if (!ok) queued.set(false);
        }
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {}

    @Override public void surfaceChanged(SurfaceHolder holder, int fmt, int w, int h) {
        Surface real = holder.getSurface();
        Surface out = null;
        if (!wrapMissing) {
            try {
                out = nativeWrap(real);
            } catch (UnsatisfiedLinkError e) {
                // Static, so later surfaces go straight to the real Surface.
                wrapMissing = true;
                Log.i("dm", "[java] pad surface: no nativeWrap in the library, drawing on SurfaceView's own Surface");
            }
        }
        final Surface s = out != null ? out : real;
        final boolean owned = out != null;
        Handler hh = handler;
        // The surface switch runs on the draw thread, so outSurface, the bench and the stats
        // fields are touched only there.
        if (hh != null) hh.post(() -> adopt(s, owned, w, h));
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        Handler hh = handler;
        if (hh != null) hh.post(() -> adopt(null, false, 0, 0));
    }

    @Override public void setVisibility(int v) {
        wantVis = v;
        super.setVisibility(v);
    }

    /** Hide/show without touching wantVis. */
    private void rawVisibility(int v) { super.setVisibility(v); }

    /** Hides and shows the view again so a new surface is made for a canvas switch. */
    private void remakeSurface() {
        // Acts only while the caller wants the view shown. It runs on the UI thread through post.
        if (wantVis == View.VISIBLE && getVisibility() == View.VISIBLE) {
            Log.i("dm", "[java] pad surface: made again for the canvas switch (DM_PAD_HW)");
            rawVisibility(View.INVISIBLE);
            postDelayed(() -> {
                // Shown again only if still wanted and not already shown meanwhile.
                if (wantVis == View.VISIBLE && getVisibility() != View.VISIBLE)
                    rawVisibility(View.VISIBLE);
            }, 100);
        }
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startThread();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Handler hh = handler;
        // Cleared first so request and benchTick stop posting.
        handler = null;
        queued.set(false);
        // Posted before quitSafely, which still runs messages already due, so adopt still releases
        // an owned surface.
        if (hh != null) hh.post(() -> adopt(null, false, 0, 0));
        HandlerThread t = drawThread;
        if (t != null) t.quitSafely();
    }

    private void adopt(Surface s, boolean owned, int w, int h) {
        // Only a surface made by nativeWrap is released here. The SurfaceView's own Surface
        // belongs to the holder.
        if (outSurface != null && outSurface != s && outOwned)
            try { outSurface.release(); } catch (RuntimeException ignored) {}
        outSurface = s;
        outOwned = owned;
        // The new surface's content is unknown, so its first frame is full.
        forced = true;
        frames = 0;
        surfMode = 0;
        recreateAsked = false;   // per surface
        surfW = w;
        surfH = h;
        if (s != null && benchHz > 0 && !benchTicking && handler != null) {
            benchTicking = true;
            handler.post(benchTick);
        }
        if (s != null) {
            Log.i("dm", "[java] pad surface " + w + "x" + h
                    + " (draw thread dm-pad-draw" + (owned ? "" : ", SurfaceView's Surface") + ")");
            drawNow();   // first frame immediately, not after the first event
        }
    }

    private void drawNow() {
        // Cleared before reading state, so a request that arrives while this frame paints queues
        // one more frame instead of being lost.
        queued.set(false);
        Surface s = outSurface;
        if (s == null || !s.isValid()) return;
        long t0 = System.nanoTime();
        readEnv(t0);
        // A tick that fires more than 1 ms before the cap allows goes back through request, which
        // delays it.
        if (gapNs > 0 && t0 < nextNs - 1_000_000) { request(); return; }   // early tick raced a capped request
        long stC0 = statsOn ? Debug.threadCpuTimeNanos() : 0;
        boolean wantHw = hwOn && outOwned && !hwBroken;
        int mode = surfMode;
        int curMode = mode != 0 ? mode : wantHw ? 2 : 1;
        // The canvas kind stays fixed for a surface: a knob flip makes a new surface.
        if (mode != 0 && (mode == 2) != wantHw && !recreateAsked) {
            // recreateAsked limits the switch to one request per surface. adopt clears it.
            recreateAsked = true;
            post(this::remakeSurface);
        }
        int phase = benchHz > 0 && surfW > 0 ? benchPhase : -1;
        boolean benchFlip = phase != benchShown;
        Object lock = painter.paintLock();
        boolean partial;
        synchronized (lock) {
            long sig = painter.paintSignature();
            if (sig == NOT_READY) return;
            if (!forced && !again && !benchFlip && sig == shownSig) return;
            // Partial frames only on the lockCanvas path, and never on a forced frame. Damage is
            // taken under the same lock as the signature, so both describe one state.
            if (curMode == 1 && partOn && !forced && painter.damage(dirty)) {
                // The bench dot needs its old spot erased and its new spot drawn.
                if (benchFlip) {
                    benchRect(benchShown, stableBoxes, bt);
                    dirty.union(bt);
                    benchRect(phase, stableBoxes, bt);
                    dirty.union(bt);
                }
                // Nothing on screen changes: the state is recorded as shown without locking a
                // buffer.
                if (dirty.isEmpty()) {
                    shownSig = sig;
                    again = false;
                    benchShown = phase;
                    if (statsOn) {
                        stSkip++;
                        stat(t0, stC0);
                    }
                    return;
                }
                partial = true;
            } else {
                partial = false;
            }
        }
        long lockNs = System.nanoTime();
        long lockC0 = statsOn ? Debug.threadCpuTimeNanos() : 0;
        long wait0 = SystemClock.uptimeMillis();
        Canvas c;
        try {
            // lockCanvas may grow dirty to the area it actually hands back, so the checks below
            // read dirty again.
            c = curMode == 2 ? s.lockHardwareCanvas()
                    : s.lockCanvas(partial ? dirty : null);
        } catch (RuntimeException e) {
            Log.i("dm", "[java] pad surface: " + (curMode == 2 ? "lockHardwareCanvas" : "lockCanvas") + " failed ("
                    + e + ")");
            // Only a failure on a surface's first lock turns HWUI off for the run. Later failures
            // just drop this frame.
            if (curMode == 2 && surfMode == 0) {
                hwBroken = true;
                Log.i("dm", "[java] pad surface: HWUI canvas off for this run, CPU canvas");
                request();
            }
            return;
        }
        long paintNs = System.nanoTime();
        long lockC1 = statsOn ? Debug.threadCpuTimeNanos() : 0;
        // The first successful lock fixes the canvas kind for this surface.
        if (surfMode == 0) surfMode = curMode;
        long lockMs = SystemClock.uptimeMillis() - wait0;
        if (lockMs >= 500 && wait0 - slowTold >= 5_000) {
            slowTold = wait0;
            Log.i("dm", "[java] pad draw thread waited " + lockMs
                    + " ms for a buffer (the compositor / GPU was stalled; the UI thread did not wait)");
        }
        int stall = stallMs;
        if (stall > 0) {
            if (lastStall == 0 || wait0 - lastStall >= 15_000) {
                lastStall = wait0;
                Log.i("dm", "[java] pad draw thread: test stall " + stall
                        + " ms holding a buffer (dmPadStallMs)");
                SystemClock.sleep(stall);
            }
        }
        whole.set(0, 0, c.getWidth(), c.getHeight());
        // A dirty rect that grew to cover the buffer counts as a full frame.
        boolean full = !partial || dirty.contains(whole);
        if (full) dirty.set(whole);
        // The locked rect did not cover the last two rects: the buffer content had to be copied back.
        boolean moved = partial && (!dirty.contains(prev1) || !dirty.contains(prev2));
        // The previous rects shift on every frame, full ones too.
        prev2.set(prev1);
        prev1.set(dirty);

        long sig;
        boolean painted;
        long t1, t2;
        long postNs, postC0;
        boolean postOk;
        try {
            // CLEAR respects the clip, so a partial frame wipes only dirty before repainting it.
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            synchronized (lock) {
                t1 = SystemClock.uptimeMillis();
                // Signature read again: state may have changed while waiting for the buffer, and
                // shownSig must match what paint drew.
                sig = painter.paintSignature();
                if (sig != NOT_READY) {
                    painter.paint(c);
                    painted = painter.painted(dirty, full);
                } else {
                    painted = true;
                }
                t2 = SystemClock.uptimeMillis();
            }
            benchPaint(c, phase);
        } finally {
            postNs = System.nanoTime();
            postC0 = statsOn ? Debug.threadCpuTimeNanos() : 0;
            postOk = true;
            try {
                // Posted from finally, so the buffer goes back even when paint throws.
                s.unlockCanvasAndPost(c);
            } catch (RuntimeException e) {
                Log.i("dm", "[java] pad surface: post failed (" + e + ")");
                postOk = false;
            }
        }
        // A failed post means nothing was shown, and forced below repaints everything next time.
        if (!postOk) sig = NOT_READY;
        benchShown = phase;
        // Example: 60 frames/s gives gapNs 16_666_666, so the next frame is due 16.7 ms after this
        // one started.
        nextNs = t0 + gapNs;
        long paintMs = t2 - t1;
        if (paintMs >= 8 && t1 - slowPaintTold >= 10_000) {
            slowPaintTold = t1;
            Log.i("dm", "[java] pad paint took " + paintMs + " ms under the pad lock");
        }
        if (statsOn) {
            long st3 = System.nanoTime(), stC3 = Debug.threadCpuTimeNanos();
            stPrepNs += lockNs - t0;
            long lockWall = paintNs - lockNs;
            stLockNs += lockWall;
            long lockCpu = lockC1 - lockC0;
            stLockCpu += lockCpu;
            stLockMax = Math.max(stLockMax, lockWall);
            stPaintNs += postNs - paintNs;
            stPostNs += st3 - postNs;
            stPostCpu += stC3 - postC0;
            if (moved) {
                stMoved++;
                stMovedCpu += lockCpu;
            }
            stFrames++;
            if (!full) stPart++;
            stPx += (long) dirty.width() * dirty.height();
            stAllPx += (long) whole.width() * whole.height();
            stat(t0, stC0);
        }
        // Not shown: repaint everything next time.
        if (sig == NOT_READY) {
            forced = true;
            return;
        }
        shownSig = sig;
        forced = false;
        // An incomplete paint keeps again set, so the next frame runs even with the same
        // signature.
        again = !painted;
        if (!painted) request();
        if (frames++ == 0) Log.i("dm", "[java] pad surface: first frame in "
                + (SystemClock.uptimeMillis() - wait0) + " ms (paint " + paintMs + " ms"
                + (curMode == 2 ? ", HWUI canvas" : "") + ")");
    }

    // ---- stats (DM_PAD_STATS) ----
    private void stat(long now, long cpu0) {
        // A window starts at its first sample, and the RenderThread baseline is taken with it.
        if (stT0 == 0) { stT0 = now; stRt0 = rtCpuNs(); }
        stCpu += Debug.threadCpuTimeNanos() - cpu0;
        long el = System.nanoTime() - stT0;
        if (el < 10_000_000_000L) return;
        // At least 1, so per-frame figures never divide by zero.
        int f = Math.max(1, stFrames);
        double sec = el / 1e9;
        long rt = rtCpuNs();
        // n/a when the RenderThread was not found or its counter went back because the thread was
        // replaced.
        String rtMsg = stRt0 >= 0 && rt >= stRt0
                ? String.format(Locale.ROOT, "%.2f ms/s", (rt - stRt0) / 1e6 / sec) : "n/a";
        int quick = stFrames - stMoved;
        Log.i("dm", String.format(Locale.ROOT,
                "[java] pad draw stats %.1f s: %d frames (%.1f/s, %d partial, %d unchanged skipped), cpu %.2f ms/s = %.3f ms/frame; per frame: prep %.3f, lock %.3f (thread cpu %.3f, max %.2f), paint %.3f, post %.3f (thread cpu %.3f) ms; lock cpu: rect moved (copy-back likely) %d frames %.3f ms, rect held %d frames %.3f ms; area %.1f %% of the surface (%s, %s, %s, %s); RenderThread cpu %s",
                sec, stFrames, stFrames / sec, stPart, stSkip, stCpu / 1e6 / sec, stCpu / 1e6 / f,
                stPrepNs / 1e6 / f, stLockNs / 1e6 / f, stLockCpu / 1e6 / f, stLockMax / 1e6,
                stPaintNs / 1e6 / f, stPostNs / 1e6 / f, stPostCpu / 1e6 / f,
                stMoved, stMoved > 0 ? stMovedCpu / 1e6 / stMoved : 0,
                quick, quick > 0 ? (stLockCpu - stMovedCpu) / 1e6 / quick : 0,
                stAllPx > 0 ? stPx * 100.0 / stAllPx : 0,
                surfMode == 2 ? "HWUI canvas" : partOn ? "partial" : "DM_PAD_DIRTY=0",
                stableBoxes ? "stable boxes" : "moving boxes",
                gapNs > 0 ? "cap " + (1_000_000_000L / gapNs) + "/s" : "no cap",
                benchHz > 0 ? "test knob " + benchHz + "/s" : "no test knob", rtMsg));
        // Reset after each log. A zero stT0 restarts the window.
        stT0 = stCpu = stAllPx = stPx = 0;
        stPostNs = stPaintNs = stLockNs = 0;
        stSkip = stPart = stFrames = 0;
        stMovedCpu = 0;
        stPostCpu = 0;
        stLockMax = stLockCpu = stPrepNs = 0;
        stMoved = 0;
    }

    /** CPU time of this process's RenderThread in ns (schedstat), or -1. */
    private long rtCpuNs() {
        // Found by its comm name and kept. Returns -1 while no such thread exists.
        if (rtTid == 0) {
            File[] tids = new File("/proc/self/task").listFiles();
            if (tids != null) for (File t : tids)
                if ("RenderThread".equals(line(new File(t, "comm"))))
                    try { rtTid = Integer.parseInt(t.getName()); break; }
                    catch (NumberFormatException e) { break; }
            if (rtTid == 0) return -1;
        }
        String stat = line(new File("/proc/self/task/" + rtTid + "/schedstat"));
        if (stat == null) { rtTid = 0; return -1; }      // thread gone: look it up again
        // The first schedstat field is time on the CPU in ns.
        try { return Long.parseLong(stat.split(" ")[0]); }
        catch (NumberFormatException e) { return -1; }
    }

    /**
     * Trimmed first line, or null when the file is empty or cannot be read.
     */
    private static String line(File f) {
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            String s = r.readLine();
            return s == null ? null : s.trim();
        } catch (IOException e) { return null; }
    }

    static native Surface nativeWrap(Surface real);
}
