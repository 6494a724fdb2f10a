/*
 * Draws a small frame-counter pill in the pad's top-left corner and keeps it current from a
 * background thread. set() and shown() flip switches, and sync() folds every change into one
 * syncNow() pass on the UI thread. That pass starts or stops the "dm-fps" HandlerThread and the
 * thermal listener, and adds or removes a host (Surf or Small) in the pad's FrameLayout parent.
 * Every 500 ms tickNow() reads Stats, builds the line and the throttling level, and publishes
 * under this object's lock what paint() draws. When there is no host, the numbers go to Legacy
 * instead.
 */
package com.elvinex.d2r;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.system.Os;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.RoundedCorner;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/**
 * The pad's frame counter in the top-left corner: frames a second, frame time average/worst,
 * processor and graphics time a frame, and an optional throttling dot. The line is read and
 * drawn on its own thread every half second, either on an own surface ({@link Surf}) or in a
 * plain view ({@link Small}) next to the pad; a long press on the pill explains the dot.
 */
final class FpsOverlay {

    static final String PREF_DOT = "fps_dot";

    /** Throttling levels; the index into {@link #DOT}, -1 when nothing could be read. */
    static final int GREEN = 0, YELLOW = 1, RED = 2, GREY = -1;

    /** Number of values {@link Stats#read} fills. */
    static final int N = 6;

    /**
     * Called on the worker thread each tick. tickNow resets slots 3 to 5 before each call, and any
     * Throwable thrown here is handled as out[0] = 0, which hides the line for that tick.
     */
    interface Stats {
        /** Fills {fps, fps limit, ms avg, ms worst/limit, GPU ms a frame, CPU ms a frame, CPU-is-upper-bound flag};
         *  out[0] <= 0 when there is nothing to show. */
        void read(float[] out);
    }

    /** The fallback path: the pad draws the numbers itself; null turns it off. */
    interface Legacy {
        /**
         * Gets a fresh copy of the values on the UI thread each tick while no own host exists. It
         * gets null once an own host takes over or the counter is switched off.
         */
        void stats(float[] vals);
    }

    /**
     * Period of tickNow. readSlow runs on every fourth tick, so headroom and the clock cap refresh
     * every 2 s.
     */
    private static final long TICK_MS = 500;
    /**
     * Highlight color for the C or G block that limits the frame, applied through tpHl.
     */
    private static final int AMBER = 0xFFFFC107;
    /**
     * Dot color when levelNow has no readable source (GREY).
     */
    private static final int DOT_GREY = 0xFF9E9E9E;
    /** Dot colors by level: green, yellow, red. */
    private static final int[] DOT = {0xFF4CAF50, 0xFFFFC107, 0xFFF44336};
    /** DM_FPS_VIEW=0 leaves the counter to the pad: -1 not read yet, 1 set, 0 not set. */
    private static int envOld = -1;
    /** Highest scaling_max_freq seen per cpufreq policy directory. */
    private static final HashMap<String, Long> PEAK = new HashMap<>();
    /** Names of the PowerManager thermal statuses, Russian and English. */
    private static final String[][] HEAT = {{"\u043d\u0435\u0442", "none"},
            {"\u043b\u0451\u0433\u043a\u0438\u0439", "light"},
            {"\u0443\u043c\u0435\u0440\u0435\u043d\u043d\u044b\u0439", "moderate"},
            {"\u0441\u0438\u043b\u044c\u043d\u044b\u0439", "severe"},
            {"\u043a\u0440\u0438\u0442\u0438\u0447\u0435\u0441\u043a\u0438\u0439", "critical"},
            {"\u0430\u0432\u0430\u0440\u0438\u0439\u043d\u044b\u0439", "emergency"},
            {"\u043e\u0442\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435", "shutdown"}};
    /**
     * Cached result of mainCluster(). It stays null when no policy directory qualifies.
     */
    private static String mainDir;
    /**
     * Set before the search, so a failed lookup is never repeated. Both fields are only touched
     * under the FpsOverlay.class lock.
     */
    private static boolean mainLooked;
    /** Set once PadSurface.nativeWrap turns out to be missing. */
    private static boolean wrapMissing;

    private final Context ctx;
    private final View pad;
    /**
     * Display density, used to turn every dp size below into pixels.
     */
    private final float dp;

    private final Stats stats;
    /**
     * Makes the next tick redraw even when text, level and highlight are unchanged, e.g. after a
     * new surface or a moved left edge. The tick that draws clears it.
     */
    private volatile boolean force;
    /**
     * Written by set() on the caller's thread and read by the worker and syncNow, hence volatile.
     */
    private volatile boolean counterOn;
    private volatile boolean dotOn;

    /**
     * tpTick measures pillRight on the worker and tpUi measures width() on the UI thread, so the
     * two threads never share one Paint.
     */
    private Paint tpTick, tpUi;
    /**
     * Null while no thread runs. kick(), hand() and tickNow copy it into a local once, so a
     * concurrent stopThread cannot null it between the check and the use.
     */
    private volatile Handler workHandler;
    /**
     * Cleared by stopThread, so a queued tick or a pending legacy handoff does nothing.
     */
    private volatile boolean running;
    /**
     * True while the pad draws the numbers through Legacy. It lets syncNow send legacy.stats(null)
     * exactly once when that ends.
     */
    private boolean legacyOn;
    /**
     * Only read as ticks % 4 to pace readSlow. It is reset to 0 on start, so the first tick reads
     * the slow sources.
     */
    private int ticks;

    /**
     * Draws the line in paint(). tpHl is its amber copy for the highlighted block; bgPaint fills
     * the pill and dotPaint is recolored on every draw.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tpHl, bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG), dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Guarded by this: what paint() draws.
    private String text;
    /**
     * Whether the published text was built with the dot. paint() and inPill read it together with
     * text under the same lock.
     */
    private boolean dot;
    /** Right edge of the pill. */
    private float pillRight;

    /** Buffer the worker reads the stats into. */
    private final float[] statsBuf = new float[N];
    /**
     * A single instance, so sync() can remove a pending post and never queue two passes.
     */
    private final Runnable syncTask = this::syncNow;

    /**
     * Main-thread handler for syncNow, the legacy handoffs, the long press and the popup timeout.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Visibility the caller asked for. It is applied to each new host and checked by inPill, so a
     * hidden pill takes no presses.
     */
    private boolean shown = true;

    /**
     * Published together with text and guarded by this. level is the dot level, and hlA/hlB are
     * the highlight range from line().
     */
    private int level = -1, hlA = -1, hlB = -1;
    /**
     * May be null; every thermal call checks it first.
     */
    private PowerManager power;
    /**
     * Non-null only while registered with PowerManager.
     */
    private PowerManager.OnThermalStatusChangedListener thermalL;
    private volatile int thermal = -1;          // PowerManager.THERMAL_STATUS_*, -1 unknown
    /**
     * Latest getThermalHeadroom result from readSlow. NaN means unavailable, and then it raises no
     * level.
     */
    private volatile float headroom = Float.NaN;
    /** Current scaling_max_freq of the main cluster as a share of its highest this session. */
    private volatile float cap = Float.NaN;
    /**
     * Raw kHz behind cap, kept for the log line and the popup. capKHz is 0 when the cap is
     * unreadable.
     */
    private volatile long capKHz, peakKHz;
    /**
     * Uptime of the last logged level change.
     */
    private long loggedAt;
    /**
     * -2 means nothing has been logged yet, which is distinct from GREY (-1), so the first level
     * is always logged.
     */
    private int loggedLevel = -2;
    /**
     * Pointer id of the press being timed, -1 when there is none. Only one press is tracked at a
     * time.
     */
    private int pressId = -1;
    /**
     * Start of that press in pad coordinates, used for the slop check in pressMove.
     */
    private float pressX, pressY;
    /**
     * A single instance, so removeCallbacks(tick) in kick and tickNow finds every pending post.
     */
    private final Runnable tick = this::tickNow;

    /**
     * Asked on each syncNow whether the host should be a Surf. A changed answer rebuilds the host.
     */
    private final BooleanSupplier onSurface;
    /**
     * Pixel sizes fixed in the constructor from the text metrics. height is both the host's layout
     * height and the pill's height.
     */
    private final float padT, height, gap, dotR, dotCy, padR, baseline;
    /**
     * Left edge of the pill in host pixels. It is written by geometry on the UI thread and read by
     * the worker, hence volatile; width() depends on it.
     */
    private volatile float left;

    /**
     * pressId is cleared first, so a later pressUp for this pointer does nothing.
     */
    private final Runnable longPress = () -> {
        pressId = -1;
        showInfo();
    };

    private final Legacy legacy;
    /**
     * Only touched on the UI thread, by startThread and stopThread.
     */
    private HandlerThread thread;
    /**
     * Last popup shown; it is dismissed before a new one opens.
     */
    private PopupWindow info;

    /**
     * Current host. It is written on the UI thread and read by the worker to choose how to draw.
     */
    private volatile View host;

    /**
     * Sizes everything from a 14 dp medium sans-serif font with tabular figures, so digits keep
     * one width and the pill keeps its width as the numbers change.
     */
    FpsOverlay(View pad, Stats stats, Legacy legacy, BooleanSupplier onSurface) {
        this.pad = pad;
        ctx = pad.getContext();
        this.stats = stats;
        this.legacy = legacy;
        this.onSurface = onSurface;
        dp = ctx.getResources().getDisplayMetrics().density;
        textPaint.setTextSize(14f * dp);
        textPaint.setColor(0xEBFFFFFF);
        textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        textPaint.setFontFeatureSettings("tnum");
        bgPaint.setColor(0x99000000);
        final Paint.FontMetrics fm = textPaint.getFontMetrics();
        padT = 3f * dp;
        // ascent is negative, so the baseline sits the font's ascent below the top padding.
        baseline = padT - fm.ascent;
        // Rounded up to whole pixels because it also becomes the host's layout height.
        height = (float) Math.ceil(baseline + fm.descent + 4f * dp);
        final Rect b = new Rect();
        textPaint.getTextBounds("8", 0, 1, b);
        dotR = 4f * dp;
        // b.top is the negative height of the digit 8 above the baseline, so the dot centers on
        // the digit height. For example, baseline 40 px and top -30 px give dotCy 25 px.
        dotCy = baseline + b.top / 2f;
        gap = 7f * dp;
        padR = 9f * dp;
        left = 18f * dp;
        // Separate copies for the worker thread, the UI thread and the highlight color.
        tpTick = new Paint(textPaint);
        tpUi = new Paint(textPaint);
        tpHl = new Paint(textPaint); tpHl.setColor(AMBER);
        // May be null; the thermal code checks it before use.
        power = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    }

    /** Switches from the settings: the counter and the throttling dot. */
    void set(boolean counterOn, boolean dotOn) {
        // Neither switch takes effect here; the next syncNow applies both.
        this.counterOn = counterOn;
        this.dotOn = dotOn;
        sync();
    }

    /**
     * INVISIBLE rather than GONE keeps the host's layout slot, and the worker thread keeps ticking
     * meanwhile.
     */
    void shown(boolean shown) {
        if (shown == this.shown) return;
        this.shown = shown;
        final View h = host;
        if (h != null) h.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
    }

    /** Brings thread and host in line with the switches and the pad's state, on the UI thread. */
    void sync() {
        // Removing the pending post first collapses a burst of calls from any thread into one
        // pass.
        ui.removeCallbacks(syncTask);
        ui.post(syncTask);
    }

    private void syncNow() {
        final ViewGroup parent = pad.getParent() instanceof ViewGroup ? (ViewGroup) pad.getParent() : null;
        // The thread runs only while the counter is on and the pad is attached inside a parent.
        if (counterOn && pad.isAttachedToWindow() && parent != null) {
            startThread();
            // The thermal listener lives only while the dot is on; stopThread also removes it.
            if (dotOn) thermalStart(); else thermalStop();
            if (envOld == 1 || !(parent instanceof FrameLayout)) {
                // Own host only inside a FrameLayout; otherwise the pad draws the numbers.
                removeHost();
                return;
            }
            final boolean sur = onSurface.getAsBoolean();
            // Another parent or another host kind wanted: rebuild the host.
            if (host != null && (host.getParent() != parent || (host instanceof Surf) != sur))
                removeHost();
            if (host == null) {
                final View h = sur ? new Surf(ctx) : new Small(ctx);
                host = h;
                h.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
                // Inserted at the pad's own index, so it comes just before the pad in child order.
                // Math.max guards against the -1 that indexOfChild returns for a missing child.
                parent.addView(h, Math.max(0, parent.indexOfChild(pad)),
                        new FrameLayout.LayoutParams(width(), (int) height, Gravity.TOP | Gravity.LEFT));
                Log.i("dm", "[java] fps counter: own " + (sur
                        ? "surface (drawn on dm-fps, beside the pad's PadSurface)" : "view (window)")
                        + ", throttle dot " + (dotOn ? "on" : "off"));
            }
            // An own host now draws, so the pad is told to stop drawing the numbers.
            if (legacyOn) { legacyOn = false; legacy.stats(null); }
        } else {
            // While the pad still has a parent but is detached, the host stays; only the thread
            // stops. The host goes first, so the worker still releases the host's own surface.
            if (host != null && (!counterOn || pad.getParent() == null)) removeHost();
            stopThread();
            // The pad gets null only when the counter is switched off. A plain detach leaves
            // legacyOn as it is.
            if (legacyOn && !counterOn) { legacyOn = false; legacy.stats(null); }
        }
    }

    /**
     * host is cleared before the view is removed, so the worker sees no host from then on.
     * Clearing text makes paint() and inPill treat the pill as empty until the next tick.
     */
    private void removeHost() {
        final View h = host;
        host = null;
        if (h != null && h.getParent() instanceof ViewGroup)
            ((ViewGroup) h.getParent()).removeView(h);
        synchronized (this) { text = null; }
    }

    /** Host width: the widest line the counter may show, with the dot. */
    private int width() {
        // The sample values give the line "888  888.8/8888  C≤888 G888", including the upper-bound
        // mark.
        final float textW = tpUi.measureText(line(new float[]{888f, 888.8f, 8888f, 888f, 888f, 1f}, null));
        // The width always reserves room for the dot, even when it is off. For example, left 54,
        // dotR 12, gap 21, text 300 and padR 27 give ceil(54 + 24 + 21 + 300 + 27) = 426 px.
        return (int) Math.ceil(left + dotR * 2f + gap + textW + padR);
    }

    /** The counter line, e.g. "115  9.2/13  C12 G9"; null when there is nothing to show.
     *  hl, if given, gets the start and end of the C or G block that limits the frame, or -1. */
    static String line(float[] s, int[] hl) {
        // Reset first, so every early return leaves no highlight.
        if (hl != null) hl[0] = hl[1] = -1;
        // !(s[0] > 0) also rejects NaN.
        if (s == null || s.length < 3 || !(s[0] > 0)) return null;
        // Slot 4 is printed as C and slot 3 as G. A missing slot counts as -1, so it is not shown.
        final float cpuMs = s.length > 4 ? s[4] : -1f;
        final float gpuMs = s.length > 3 ? s[3] : -1f;
        final boolean cpuUpperBound = s.length > 5 && s[5] == 1;
        // Values outside 0 to 100000 ms count as unreadable and are left out.
        final boolean cpuValid = cpuMs >= 0 && cpuMs < 100000;
        final boolean gpuValid = gpuMs >= 0 && gpuMs < 100000;
        // 0 nothing limits, 1 the processor, 2 the graphics chip: whichever takes 90% of the frame.
        final int bound = s[1] > 0 && Math.max(cpuValid ? cpuMs : -1,
                gpuValid ? gpuMs : -1) >= s[1] * 0.9f
                ? (gpuValid && gpuMs >= (cpuValid ? cpuMs : -1) ? 2 : 1) : 0;
        // For example, {115, 9.2, 13, 8.5, 3.0, 0}: the larger time, 8.5, reaches 0.9 × 9.2 =
        // 8.28, and G (8.5) is not below C (3.0). So bound is 2 and the line reads "115  9.2/13
        // C3.0 G8.5" with G8.5 highlighted. On a tie G wins.
        final StringBuilder sb = new StringBuilder(32);
        // Locale.ROOT keeps a dot as the decimal mark in every locale. s[1] and s[2] are the
        // average and the worst frame time.
        sb.append(String.format(Locale.ROOT, "%.0f  %.1f/%.0f",
                s[0], s[1], s[2]));
        // Together with the space before each block, this puts two spaces between the groups.
        if (cpuValid || gpuValid) sb.append(' ');
        if (cpuValid) {
            // The +1 skips the separating space, so the highlight covers only the letter and
            // digits.
            final int start = sb.length() + 1;
            // ≤ marks a processor time that is only an upper bound, i.e. slot 5 equals 1.
            sb.append(' ').append(cpuUpperBound ? "C\u2264" : "C").append(formatMs(cpuMs));
            if (bound == 1 && hl != null) { hl[0] = start; hl[1] = sb.length(); }
        }
        if (gpuValid) {
            final int start = sb.length() + 1;
            sb.append(' ').append('G').append(formatMs(gpuMs));
            if (bound == 2 && hl != null) { hl[0] = start; hl[1] = sb.length(); }
        }
        return sb.toString();
    }

    /** One decimal below 10 ms, whole milliseconds above. */
    private static String formatMs(float ms) {
        // The 9.95 cut keeps values that %.1f would round up to 10.0 in whole form. For example,
        // 9.94 gives "9.9" and 9.97 gives "10".
        return ms < 9.95f ? String.format(Locale.ROOT, "%.1f", ms)
                : String.format(Locale.ROOT, "%.0f", ms);
    }

    /** Moves the pill's left edge clear of the rounded top-left corner and the display cutout. */
    private void geometry(View view) {
        // Null before the view is attached; the left edge then only gets the 18 dp minimum.
        final WindowInsets insets = view.getRootWindowInsets();
        float cornerR = 0f, cornerX = 0f, cornerY = 0f, cutLeft = 0f;
        if (insets != null) {
            RoundedCorner c;
            if ((c = insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT)) != null) {
                // The corner's center and radius are in window pixels; the arc's x at the pill's
                // top padding follows from the circle equation.
                cornerR = c.getRadius(); cornerX = c.getCenter().x; cornerY = c.getCenter().y;
            }
            cutLeft = insets.getInsets(WindowInsets.Type.displayCutout()).left;
        }
        float left = 0f;
        if (cornerR > 0 && padT < cornerY) {
            // Where the corner's arc crosses the pill's top padding.
            final float ddy = cornerY - padT;
            // For example, radius 100, center (100, 100) and padT 9 give ddy 91 and sqrt(10000 −
            // 8281) ≈ 41.5, so left ≈ 58.5 px. Once ddy reaches the radius, the center x is used.
            left = ddy >= cornerR ? cornerX : cornerX - (float) Math.sqrt(cornerR * cornerR - ddy * ddy);
        }
        // At least 18 dp, and 6 dp clear of whichever reaches further right, the cutout or the
        // corner. With dp 3 the example above gives max(54, 76.5) = 76.5 px.
        final float newLeft = Math.max(dp * 18f, Math.max(cutLeft, left) + dp * 6f);
        // An unchanged edge needs no relayout or redraw.
        if (newLeft == this.left) return;
        this.left = newLeft;
        final ViewGroup.LayoutParams lp = view.getLayoutParams();
        // width() reads the new left, so the host grows or shrinks with it.
        if (lp != null && lp.width != width()) { lp.width = width(); view.setLayoutParams(lp); }
        // Redraws at once, because the text moved even if the numbers did not.
        force = true; kick();
    }

    private void startThread() {
        // Does nothing if a thread already runs; only the UI thread calls this.
        if (thread != null) return;
        // The worker runs at background thread priority.
        thread = new HandlerThread("dm-fps", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        workHandler = new Handler(thread.getLooper());
        running = true;
        ticks = 0;
        // Makes the first tick draw even though the published state looks unchanged.
        force = true;
        workHandler.post(tick);
    }

    private void stopThread() {
        if (thread == null) return;
        // running goes false first, so a tick already queued returns at once.
        running = false;
        final Handler h = workHandler;
        workHandler = null;
        if (h != null) h.removeCallbacks(tick);
        thermalStop();
        // quitSafely still runs messages already due, such as the Surf release posted when
        // removeHost detached the view.
        thread.quitSafely();
        thread = null;
    }

    /** Runs the next tick right away. */
    private void kick() {
        // Callable from any thread; it does nothing while no thread runs.
        final Handler h = workHandler;
        if (h != null) { h.removeCallbacks(tick); h.post(tick); }
    }

    private void tickNow() {
        final Handler h = workHandler;
        if (!running || h == null) return;
        // Clears duplicates queued by kick, so ticks do not pile up.
        h.removeCallbacks(tick);
        // A reader may leave slots 3 to 5 unfilled, so they are reset; -1 then hides C and G.
        statsBuf[3] = statsBuf[4] = -1f;
        statsBuf[5] = 0f;
        // A failing reader only hides the line for this one tick.
        try { stats.read(statsBuf); } catch (Throwable ignored) { statsBuf[0] = 0f; }
        // The environment is checked once, on the first tick with a positive frame rate, and the
        // result holds for the whole process.
        if (envOld < 0 && statsBuf[0] > 0f) {
            try { envOld = "0".equals(Os.getenv("DM_FPS_VIEW")) ? 1 : 0; }
            catch (Throwable ignored) { envOld = 0; }
            if (envOld == 1) {
                Log.i("dm", "[java] fps counter: DM_FPS_VIEW=0, drawn by the pad as before");
                // syncNow then removes the own host, so later ticks take the legacy branch.
                sync();
            }
        }
        if (envOld == 1 || hostKind() == 0) {
            // No own host: hand the numbers to the pad on the UI thread.
            final float[] snap = statsBuf.clone();
            // Checked again on the UI thread, because the thread may have stopped or a host may
            // have appeared in the meantime.
            ui.post(() -> { if (running && counterOn && host == null) { legacyOn = true; legacy.stats(snap); } });
        } else {
            final boolean dotOn = this.dotOn;
            // The slow sources only every fourth tick.
            if (dotOn && ticks % 4 == 0) readSlow();
            // With the dot off, the level is GREY and no thermal data is consulted.
            final int lvl = dotOn ? levelNow() : GREY;
            final int[] hl = new int[2];
            final String txt = line(statsBuf, hl);
            boolean dirty;
            synchronized (this) {
                // Only the highlight start is compared; its end cannot change unless the text
                // changes too.
                dirty = !Objects.equals(txt, text) || lvl != level || dotOn != dot || hl[0] != hlA;
                text = txt; level = lvl; dot = dotOn; hlA = hl[0]; hlB = hl[1];
                // Measured with tpTick, the worker's own Paint. It is 0 when there is no text,
                // which inPill treats as no pill.
                pillRight = txt == null ? 0 : left + (dotOn ? dotR * 2 + gap : 0) + tpTick.measureText(txt) + padR;
            }
            if (dotOn) note(lvl);
            // Surf is drawn right here on the worker; Small only gets an invalidate.
            if (dirty || force) { force = false; draw(); }
        }
        ticks++;
        // The next tick is scheduled even when nothing was drawn.
        h.postDelayed(tick, TICK_MS);
    }

    /** 0 no host / 1 view / 2 surface. */
    private int hostKind() {
        final View h = host;
        return h instanceof Surf ? 2 : h instanceof Small ? 1 : 0;
    }

    private void draw() {
        final View h = host;
        // postInvalidate makes the UI thread call onDraw later, while drawNow paints synchronously
        // on this thread.
        if (h instanceof Small) h.postInvalidate();
        else if (h instanceof Surf) ((Surf) h).drawNow();
    }

    /** Drawing shared by both hosts. */
    private void paint(Canvas canvas) {
        final String txt;
        final int lvl, hlFrom, hlTo;
        final float rightX;
        final boolean dot;
        // One snapshot under the lock, so text, level and highlight always come from the same
        // tick.
        synchronized (this) { txt = text; lvl = level; dot = this.dot; rightX = pillRight; hlFrom = hlA; hlTo = hlB; }
        if (txt == null) return;
        final float r = 8f * dp, x0 = left;
        // Starts above and left of the host so only the bottom-right corners show rounded.
        canvas.drawRoundRect(-r, -r, rightX, height, r, r, bgPaint);
        float tx = x0;
        if (dot) {
            // lvl is -1 for GREY, so it never indexes DOT.
            dotPaint.setColor(lvl < 0 ? DOT_GREY : DOT[lvl]);
            canvas.drawCircle(x0 + dotR, dotCy, dotR, dotPaint);
            tx += dotR * 2 + gap;
        }
        // The range is checked against the string, and a bad range falls back to one plain draw.
        if (hlFrom >= 0 && hlTo <= txt.length() && hlFrom < hlTo) {
            canvas.drawText(txt, 0, hlFrom, tx, baseline, textPaint);
            // Each segment starts where the measured width of the previous one ends, so the three
            // pieces line up as one run.
            float wx = tx + textPaint.measureText(txt, 0, hlFrom);
            canvas.drawText(txt, hlFrom, hlTo, wx, baseline, tpHl);
            wx += tpHl.measureText(txt, hlFrom, hlTo);
            if (hlTo < txt.length()) canvas.drawText(txt, hlTo, txt.length(), wx, baseline, textPaint);
        } else canvas.drawText(txt, tx, baseline, textPaint);
    }

    // ---- the thermal level ---------------------------------------------------

    private void thermalStart() {
        // A second call while already registered does nothing.
        if (power == null || thermalL != null) return;
        try {
            // Seeds the status, so the dot is right before the first change event.
            thermal = power.getCurrentThermalStatus();
            // A status change redraws at once instead of waiting for the next tick.
            thermalL = st -> { thermal = st; kick(); };
            // Runnable::run delivers callbacks on PowerManager's calling thread; the lambda only
            // writes a volatile and posts to the worker.
            power.addThermalStatusListener(Runnable::run, thermalL);
        } catch (RuntimeException ignored) { thermalL = null; }
    }

    private void thermalStop() {
        if (power != null && thermalL != null) try { power.removeThermalStatusListener(thermalL); }
            catch (RuntimeException ignored) {}
        // Always cleared, so thermalStart can register again later.
        thermalL = null;
    }

    /** Reads the thermal headroom and the main cluster's frequency cap. */
    private void readSlow() {
        // A 10 s forecast. Headroom 1.0 is where the platform expects severe throttling.
        if (power != null) try { headroom = power.getThermalHeadroom(10); }
            catch (RuntimeException ignored) { headroom = Float.NaN; }
        final String cl = mainCluster();
        final long kHz = cl == null ? -1 : readLong(new File(cl, "scaling_max_freq"));
        // A non-positive read means unreadable; cap then becomes NaN, which levelNow ignores.
        if (kHz > 0) {
            // PEAK is shared by all instances, so its read-modify-write is synchronized on the
            // map.
            synchronized (PEAK) {
                final Long old = PEAK.get(cl);
                if (old == null || kHz > old) PEAK.put(cl, kHz);
                peakKHz = PEAK.get(cl);
            }
            // For example, a peak of 2 000 000 kHz with 1 200 000 kHz now gives cap 0.6, which
            // levelNow rates RED.
            capKHz = kHz; cap = kHz / (float) peakKHz;
        } else { capKHz = 0; cap = Float.NaN; }
    }

    private int levelNow() {
        final int st = thermal;
        final float hr = headroom, cp = cap;
        // GREY only when all three sources are unknown.
        if (st < 0 && Float.isNaN(hr) && Float.isNaN(cp)) return GREY;
        // Any one source past its threshold decides. NaN comparisons are false, so an unknown
        // headroom or cap never raises the level. For example, status -1, headroom 0.9 and cap 0.9
        // give YELLOW through the headroom alone.
        return st >= 2 || hr >= 1f || cp < 0.65f
                ? RED
                : st >= 1 || hr >= 0.85f || cp < 0.85f
                ? YELLOW : GREEN;
    }

    /** Logs level changes, the first at once and later ones at most every 10 s. */
    private void note(int lvl) {
        // Called only on the worker, so loggedLevel and loggedAt need no lock.
        final long now = SystemClock.uptimeMillis();
        // A change inside the 10 s is not lost: if the level still differs, a later tick logs it.
        if (lvl == loggedLevel
                || (loggedLevel != -2 && now - loggedAt < 10_000)) return;
        loggedLevel = lvl; loggedAt = now;
        Log.i("dm", String.format(Locale.ROOT,
                "[java] throttle dot %s: thermal status %d, headroom %.2f, main CPU cluster cap %s",
                lvl < 0 ? "grey (nothing read)" : new String[]{"green", "yellow", "red"}[lvl],
                thermal, headroom, capKHz > 0
                        ? String.format(Locale.ROOT, "%.2f GHz = %.0f %% of %.2f GHz (its highest this session)",
                        capKHz / 1e6, cap * 100, peakKHz / 1e6)
                        : "unreadable"));
    }

    /** The cpufreq policy directory of the main cluster: the one with the most CPUs, on a tie the
     *  lower top frequency. Looked up once. */
    private static String mainCluster() {
        // Class lock, because mainDir and mainLooked are static.
        synchronized (FpsOverlay.class) {
            if (mainLooked) return mainDir;
            mainLooked = true;
            final File[] dirs = new File("/sys/devices/system/cpu/cpufreq")
                    .listFiles((d, n) -> n.startsWith("policy"));
            // Without a cpufreq tree the result stays null for the whole process.
            if (dirs == null) return null;
            int bestCpus = 0;
            long bestFreq = 0;
            for (File d : dirs) {
                final long kHz = readLong(new File(d, "cpuinfo_max_freq"));
                // Directories without a readable top frequency are skipped.
                if (kHz <= 0) continue;
                int cpus;
                try {
                    // Counts the whitespace-separated CPU numbers; an unreadable file counts as 1.
                    cpus = new String(Files.readAllBytes(new File(d, "related_cpus").toPath()),
                            StandardCharsets.US_ASCII).trim().split("\\s+").length;
                } catch (Exception ignored) { cpus = 1; }
                // For example, policies with 4 CPUs at 1.8 GHz, 3 at 2.4 GHz and 1 at 3.0 GHz: the
                // 4-CPU one wins. Between two 4-CPU policies, the slower one wins.
                if (cpus > bestCpus || (cpus == bestCpus && kHz < bestFreq)) {
                    mainDir = d.getPath();
                    bestCpus = cpus;
                    bestFreq = kHz;
                }
            }
            return mainDir;
        }
    }

    /**
     * Returns -1 on any failure, including a missing file or non-numeric text.
     */
    private static long readLong(File f) {
        try {
            return Long.parseLong(new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim());
        } catch (Exception ignored) { return -1; }
    }

    // ---- long press on the pill ----------------------------------------------

    void pressDown(int id, float x, float y) {
        // Only the first pointer landing on the pill starts a timer; other pointers are ignored
        // while it runs.
        if (pressId < 0 && inPill(x, y)) {
            pressId = id; pressX = x; pressY = y;
            // Fires longPress on the UI thread after the system long-press timeout, unless
            // pressMove or pressUp cancel it first.
            ui.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
        }
    }

    /** Moving past the touch slop, or losing the pointer, cancels the long press. */
    void pressMove(MotionEvent e) {
        if (pressId < 0) return;
        // -1 when the tracked pointer is not in this event.
        final int i = e.findPointerIndex(pressId);
        if (i < 0 || Math.hypot(e.getX(i) - pressX, e.getY(i) - pressY)
                > ViewConfiguration.get(ctx).getScaledTouchSlop()) pressCancel();
    }

    void pressUp(int id, boolean cancel) {
        // With cancel set, the press is dropped whatever pointer went up.
        if (pressId >= 0 && (cancel || id == pressId)) pressCancel();
    }

    /**
     * Uses the same test as the long press, for the caller's own hit-testing.
     */
    boolean hits(float x, float y) { return inPill(x, y); }

    private void pressCancel() { pressId = -1; ui.removeCallbacks(longPress); }

    /** Whether pad coordinates fall on the shown pill with its dot, with some slack. */
    private boolean inPill(float x, float y) {
        final View h = host;
        if (h == null || !shown) return false;
        final float rightX;
        final boolean dot;
        synchronized (this) { rightX = text == null ? 0 : pillRight; dot = this.dot; }
        // Without the dot, the pill takes no presses at all.
        if (rightX <= 0 || !dot) return false;
        // Pad and host share one parent, so adding the pad's offset and subtracting the host's
        // turns pad coordinates into host coordinates.
        final float hx = x + pad.getLeft() - h.getLeft();
        final float hy = y + pad.getTop() - h.getTop();
        final float slack = 12f * dp;
        // The slack only extends right and down, since the pill sits at the host's top-left edge.
        return hx >= 0 && hx <= rightX + slack && hy >= 0 && hy <= height + slack;
    }

    private void showInfo() {
        final View anchor = host;
        // The host may have been removed or detached during the long-press delay.
        if (anchor == null || !anchor.isAttachedToWindow()) return;
        if (info != null) info.dismiss();
        final int lvl;
        // The level as published by the last tick, read under the lock.
        synchronized (this) { lvl = level; }
        final String verdict = lvl == RED ? Ui.t(ctx,
                "\u0422\u0435\u043b\u0435\u0444\u043e\u043d \u0433\u043e\u0440\u044f\u0447\u0438\u0439 \u0438 \u0441\u0438\u043b\u044c\u043d\u043e \u0441\u043d\u0438\u0437\u0438\u043b \u0447\u0430\u0441\u0442\u043e\u0442\u044b: \u043a\u0430\u0434\u0440\u043e\u0432 \u043c\u043e\u0436\u0435\u0442 \u0441\u0442\u0430\u0442\u044c \u043c\u0435\u043d\u044c\u0448\u0435",
                "The phone is hot and has cut its clocks: the frame rate may drop")
                : lvl == YELLOW ? Ui.t(ctx,
                "\u0422\u0435\u043b\u0435\u0444\u043e\u043d \u043d\u0430\u0433\u0440\u0435\u043b\u0441\u044f \u0438 \u043d\u0435\u043c\u043d\u043e\u0433\u043e \u0441\u043d\u0438\u0437\u0438\u043b \u0447\u0430\u0441\u0442\u043e\u0442\u044b",
                "The phone is warm and has lowered its clocks a little")
                : lvl == GREEN ? Ui.t(ctx,
                "\u041d\u0430\u0433\u0440\u0435\u0432\u0430 \u043d\u0435\u0442: \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u0440\u0430\u0431\u043e\u0442\u0430\u0435\u0442 \u043d\u0430 \u043f\u043e\u043b\u043d\u043e\u0439 \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u0438",
                "No throttling: the phone runs at full speed")
                : Ui.t(ctx,
                "\u0422\u0435\u043b\u0435\u0444\u043e\u043d \u043d\u0435 \u0441\u043e\u043e\u0431\u0449\u0430\u0435\u0442 \u043e \u043d\u0430\u0433\u0440\u0435\u0432\u0435",
                "The phone does not report its heat");
        final SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append("\u25cf  ");
        // Colors only the bullet, from the same table the pill uses.
        sb.setSpan(new ForegroundColorSpan(lvl < 0 ? DOT_GREY : DOT[lvl]), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        final int mid = sb.length();
        sb.append(verdict);
        sb.setSpan(new StyleSpan(Typeface.BOLD), mid, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Read once, so the numbers shown agree with each other.
        final int st = thermal; final float hr = headroom; final long kHz = capKHz, peak = peakKHz;
        // The bounds check keeps an unexpected status from indexing past HEAT.
        if (st >= 0 && st < HEAT.length)
            sb.append("\n").append(String.format(Locale.ROOT,
                    Ui.t(ctx, "\u041d\u0430\u0433\u0440\u0435\u0432 \u043f\u043e \u0434\u0430\u043d\u043d\u044b\u043c \u0441\u0438\u0441\u0442\u0435\u043c\u044b: %s",
                            "Heat level the system reports: %s"),
                    Ui.t(ctx, HEAT[st][0], HEAT[st][1])));
        if (!Float.isNaN(hr))
            sb.append("\n").append(String.format(Locale.ROOT,
                    Ui.t(ctx,
                            "\u0422\u0435\u043f\u043b\u043e\u0432\u043e\u0439 \u0437\u0430\u043f\u0430\u0441: %.2f (\u0441 1.00 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u0441\u0438\u043b\u044c\u043d\u043e \u0440\u0435\u0436\u0435\u0442 \u0447\u0430\u0441\u0442\u043e\u0442\u044b)",
                            "Thermal headroom: %.2f (from 1.00 the phone throttles hard)"), hr));
        // kHz turn into GHz by dividing by 1e6. For example, 1 200 000 and 2 000 000 show as 1.2
        // of 2.0.
        if (kHz > 0 && peak > 0)
            sb.append("\n").append(String.format(Locale.ROOT,
                    Ui.t(ctx,
                            "\u041f\u0440\u0435\u0434\u0435\u043b \u0447\u0430\u0441\u0442\u043e\u0442\u044b \u043f\u0440\u043e\u0446\u0435\u0441\u0441\u043e\u0440\u0430: %.1f \u0438\u0437 %.1f \u0413\u0413\u0446 (\u0441\u0430\u043c\u043e\u0433\u043e \u0432\u044b\u0441\u043e\u043a\u043e\u0433\u043e \u0437\u0430 \u044d\u0442\u0443 \u0438\u0433\u0440\u0443)",
                            "CPU clock limit: %.1f of %.1f GHz (the highest this session)"),
                    kHz / 1e6, peak / 1e6));
        sb.append("\n\n").append(Ui.t(ctx,
                "\u0427\u0438\u0441\u043b\u0430: \u043a\u0430\u0434\u0440\u043e\u0432 \u0432 \u0441\u0435\u043a\u0443\u043d\u0434\u0443, \u0432\u0440\u0435\u043c\u044f \u043a\u0430\u0434\u0440\u0430 \u0441\u0440\u0435\u0434\u043d\u0435\u0435/\u0445\u0443\u0434\u0448\u0435\u0435 (\u043c\u0441), " +
                        "C \u2014 \u0440\u0430\u0431\u043e\u0442\u0430 \u043f\u0440\u043e\u0446\u0435\u0441\u0441\u043e\u0440\u0430 \u043d\u0430 \u043a\u0430\u0434\u0440, " +
                        "G \u2014 \u0440\u0430\u0431\u043e\u0442\u0430 \u0432\u0438\u0434\u0435\u043e\u043a\u0430\u0440\u0442\u044b \u043d\u0430 \u043a\u0430\u0434\u0440 (\u043c\u0441). " +
                        "\u0416\u0451\u043b\u0442\u044b\u043c \u2014 \u0442\u043e, \u0432\u043e \u0447\u0442\u043e \u0443\u043f\u0438\u0440\u0430\u0435\u0442\u0441\u044f \u043a\u0430\u0434\u0440.",
                "Numbers: frames a second, frame time average/worst (ms), C = the processor's work a frame, " +
                "G = the graphics chip's work a frame (ms). In yellow: what limits the frame."));
        sb.append("\n\n").append(Ui.t(ctx,
                "\u0417\u0435\u043b\u0451\u043d\u0430\u044f \u2014 \u043f\u043e\u043b\u043d\u0430\u044f \u0441\u043a\u043e\u0440\u043e\u0441\u0442\u044c, " +
                        "\u0436\u0451\u043b\u0442\u0430\u044f \u2014 \u0442\u0435\u043b\u0435\u0444\u043e\u043d \u0433\u0440\u0435\u0435\u0442\u0441\u044f, " +
                        "\u043a\u0440\u0430\u0441\u043d\u0430\u044f \u2014 \u0433\u043e\u0440\u044f\u0447\u0438\u0439. \u041e\u0441\u0442\u044b\u0442\u044c \u043f\u043e\u043c\u043e\u0433\u0430\u044e\u0442: " +
                        "\u0441\u043d\u044f\u0442\u044c \u0447\u0435\u0445\u043e\u043b, \u0438\u0433\u0440\u0430\u0442\u044c \u0431\u0435\u0437 \u0437\u0430\u0440\u044f\u0434\u043a\u0438, " +
                        "\u0441\u043d\u0438\u0437\u0438\u0442\u044c \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u0432 \u2699.",
                "Green: full speed. Yellow: the phone is warming up. Red: it is hot. " +
                        "To cool it down: take off the case, play unplugged, lower the settings in \u2699."));
        sb.append("\n").append(Ui.t(ctx,
                "\u0422\u043e\u0447\u043a\u0443 \u043c\u043e\u0436\u043d\u043e \u0443\u0431\u0440\u0430\u0442\u044c \u0432 \u2699.",
                "The dot can be turned off in \u2699."));
        final TextView text = new TextView(ctx);
        text.setText(sb);
        text.setTextColor(0xFFFFFFFF);
        text.setTextSize(13);
        text.setLineSpacing(3f * dp, 1);
        final int pW = Math.round(14f * dp), pH = Math.round(11f * dp);
        text.setPadding(pW, pH, pW, pH);
        final GradientDrawable panel = new GradientDrawable();
        panel.setColor(0xF01B1F24);
        panel.setCornerRadius(12f * dp);
        panel.setStroke(Math.max(1, Math.round(dp)), 0x40FFFFFF);
        text.setBackground(panel);
        // Capped at 380 dp and at the root view's width minus 32 dp of margins.
        text.setMaxWidth(Math.round(Math.min(380f * dp, pad.getRootView().getWidth() - 32f * dp)));
        // Not focusable, so input focus stays where it was. An outside touch may dismiss it, and a
        // tap on the text closes it.
        final PopupWindow popup = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setOutsideTouchable(true);
        popup.setTouchable(true);
        text.setOnClickListener(v -> popup.dismiss());
        final int[] at = new int[2];
        anchor.getLocationInWindow(at);
        // The window may already be gone; then there is nothing to show.
        try {
            // Placed in window coordinates at the pill's left edge, 6 dp below its bottom.
            popup.showAtLocation(anchor, Gravity.TOP | Gravity.LEFT,
                    at[0] + Math.round(left), at[1] + Math.round(height + 6f * dp));
        } catch (RuntimeException ignored) { return; }
        info = popup;
        // Closes itself after 10 s if it is still open.
        ui.postDelayed(() -> { if (popup.isShowing()) try { popup.dismiss(); } catch (RuntimeException ignored) {} }, 10_000);
    }

    /** Host on its own translucent surface above the pad; the worker thread draws it. */
    private final class Surf extends SurfaceView implements SurfaceHolder.Callback {
        /**
         * The surface the worker locks; it is read and swapped only on the worker, in drawNow.
         */
        private Surface out;
        /** Whether {@link #out} is a wrapper this class must release. */
        private boolean ownOut;
        // Handed over by the UI thread, taken by the worker in drawNow().
        private boolean pendSet;
        /**
         * Handoff slot written by hand() on the UI thread. pendSet tells drawNow that a new value
         * is waiting, even if that value is null.
         */
        private Surface pend;
        private boolean pendOwn;

        Surf(Context ctx) {
            super(ctx);
            // Puts this surface above other surface views in the window, still below the window
            // itself. The translucent format lets what is behind show around the pill.
            setZOrderMediaOverlay(true);
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
            getHolder().addCallback(this);
            setClickable(false);
            setFocusable(false);
        }

        /**
         * Insets are available on attach, so the left edge is settled before the first draw.
         */
        @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); geometry(this); }

        @Override
        public WindowInsets onApplyWindowInsets(WindowInsets insets) {
            // Posted, so geometry runs after the insets have been applied.
            post(() -> geometry(this));
            return super.onApplyWindowInsets(insets);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) { }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int fmt, int w, int h) {
            final Surface sf = holder.getSurface();
            Surface wrapped = null;
            // After an UnsatisfiedLinkError, nativeWrap is never tried again in the process, and
            // the raw holder surface is used without being released here.
            if (!wrapMissing) try { wrapped = PadSurface.nativeWrap(sf); }
                catch (UnsatisfiedLinkError e) { wrapMissing = true; }
            hand(wrapped != null ? wrapped : sf, wrapped != null);
        }

        /**
         * null makes drawNow drop the current surface and release it if owned.
         */
        @Override public void surfaceDestroyed(SurfaceHolder holder) { hand(null, false); }

        @Override protected void onDetachedFromWindow() { super.onDetachedFromWindow(); hand(null, false); }

        private void hand(Surface newOut, boolean newOwn) {
            synchronized (this) { pend = newOut; pendOwn = newOwn; pendSet = true; }
            // Set so the new surface gets painted even if the numbers have not changed.
            force = true;
            final Handler h = workHandler;
            // Without a thread, the handoff waits in pend until the next drawNow.
            if (h != null) h.post(this::drawNow);
        }

        @Override public boolean onTouchEvent(MotionEvent e) { return false; }

        void drawNow() {
            synchronized (this) {
                if (pendSet) {
                    pendSet = false;
                    // Only an owned wrapper is released, and never the surface that is being kept.
                    if (out != null && out != pend && ownOut) try { out.release(); } catch (RuntimeException ignored) {}
                    out = pend;
                    ownOut = pendOwn;
                }
            }
            final Surface surface = out;
            if (surface == null || !surface.isValid()) return;
            final Canvas c;
            // The surface may die under us; the next tick tries again.
            try {
                // A null dirty rect means the whole surface is redrawn.
                c = surface.lockCanvas(null);
            } catch (RuntimeException e) { return; }
            try {
                // The translucent surface keeps its old pixels, so it is cleared before each
                // paint.
                c.drawColor(0, PorterDuff.Mode.CLEAR);
                FpsOverlay.this.paint(c);
            } finally {
                // Runs even if paint throws, so the canvas is never left locked.
                try { surface.unlockCanvasAndPost(c); } catch (RuntimeException ignored) {}
            }
        }
    }

    /** Host as a plain view in the window. */
    private final class Small extends View {

        Small(Context ctx) {
            super(ctx);
            setWillNotDraw(false);
            setClickable(false);
            setFocusable(false);
        }

        @Override
        protected void onAttachedToWindow() { super.onAttachedToWindow(); geometry(this); }

        @Override
        public WindowInsets onApplyWindowInsets(WindowInsets insets) {
            post(() -> geometry(this));
            return super.onApplyWindowInsets(insets);
        }

        /**
         * Runs on the UI thread while the worker may be publishing; paint() takes the lock itself.
         */
        @Override protected void onDraw(Canvas canvas) { paint(canvas); }

        /**
         * Never consumes touches; presses reach the overlay through pressDown, pressMove and
         * pressUp instead.
         */
        @Override public boolean onTouchEvent(MotionEvent e) { return false; }
    }
}
