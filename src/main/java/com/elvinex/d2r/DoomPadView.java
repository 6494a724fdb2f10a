/*
 * Turns multitouch on an on-screen gamepad into key presses and two analog sticks, all sent to
 * native code under one device id, and draws the pad either in its own onDraw or through an
 * attached PadSurface painter. A touch event takes the lock and goes through touch(): the controls
 * are rebuilt if the layout changed, the finger is hit-tested, and per-control state is updated.
 * Then updateWheel, sendKeys (which diffs against the set of held keys) and axes (which plays out
 * touch look and zoom, then shapes the sticks) push the result. The control list comes from
 * build(), with saved placements read from SharedPreferences. While the editor flag is set, the
 * same touches move, resize, hide and rename controls instead. Painting reads the same state under
 * paintLock and uses hash signatures to limit redraws to damaged areas.
 */
package com.elvinex.d2r;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The touchscreen gamepad drawn over the game: sticks, buttons, d-pad and a gear that opens the
 * menu. Touches become keys and axes on the native side (DmActivity.nativePadKey / nativePadAxes),
 * touch look goes to DmActivity.nativeLookDelta when the host accepts it. Also hosts the layout editor.
 */
public class DoomPadView extends View implements FrontMenu.Pad, PadSurface.Painter {
    /**
     * Anchor of the classic ABXY diamond, as fractions of view width and height; the four face
     * buttons sit GAP dp above, below, left and right of it.
     */
    private static final float ABXY_FX = 0.885f;
    private static final float ABXY_FY = 0.36f;
    /**
     * Anchor shared by the classic single d-pad control and the four split d-pad buttons, so both
     * modes sit in the same place.
     */
    private static final float DPAD_FX = 0.21f;
    private static final float DPAD_FY = 0.74f;
    /**
     * Example: with lookGain 1 the scale is 1/500, so 25 dp of finger travel queues 0.05
     * stick-seconds, roughly 0.05 s at full right-stick tilt.
     */
    private static final float DP_PER_TILT_SECOND = 500f; // touch-look rate divisor (dp per second)
    private static final float DRAG_SLOP = 0.02f;          // gear drag threshold, fraction of height
    /**
     * Indices into the editor's palette row; 0 and 1 are the − and + buttons, and the last index
     * (8) is Save, which the editor's switch reaches through its default branch.
     */
    private static final int ED_SPLIT = 2, ED_HIDE = 3, ED_ADD = 4, ED_RENAME = 5,
        ED_RESET = 6, ED_CANCEL = 7, ED_BUTTONS = 9;
    /**
     * Touches in the top 18% of the height never start the floating stick, which leaves that band
     * for the shoulder buttons and the gear.
     */
    private static final float FLOAT_TOP = 0.18f;
    /**
     * Floating-zone width in percent of screen width; reloadSettingsLocked clamps the stored value
     * to MIN..MAX and divides it by 100.
     */
    static final int FLOAT_ZONE_DEFAULT = 45;
    static final int FLOAT_ZONE_MAX = 60;
    static final int FLOAT_ZONE_MIN = 25;
    private static final float GAP = 50f;            // dpad key offset, dp
    /**
     * Gear opacity in percent, used only when gear_mode selects GEAR_FADED.
     */
    static final int GEAR_ALPHA_DEFAULT = 10;
    static final int GEAR_FADED = 1;
    static final int GEAR_NORMAL = 0;
    static final int K_BUTTON = 0, K_STICK = 1, K_DPAD = 2, K_MENU = 3; // Ctl.kind
    /**
     * Target physical size, in millimetres, that faceScale tries to give the skin's "a" button.
     */
    private static final float MIN_MM = 10f;
    static final int OPACITY_DEFAULT = 100;
    /** Device id all touch input is sent under. */
    static final int PAD_DEVICE = 32000;
    /**
     * Width-to-height ratio at or above which the switch preset uses skin layout 1 instead of
     * layout 0.
     */
    private static final float PHONE_ASPECT = 1.9f;
    /**
     * Pinch constants: each dp of change in finger spread adds 0.006 s of zoom-key hold, and the
     * pending hold is clamped to ±0.2 s.
     */
    private static final float PINCH_MAX_S = 0.2f;
    private static final float PINCH_MIN_S = 0.02f;
    private static final float PINCH_S_PER_DP = 0.006f;
    /**
     * Time over which pending look is played out: updateLook sets the stick deflection to the
     * pending amount divided by this, clipped to 1.
     */
    private static final float PLAYOUT_S = 0.05f;
    static final String PREFS = "doom_controls";
    static final String PRESET_GAME = "game";
    static final String PRESET_SWITCH = "switch";
    /**
     * Minimum hit reach for skin controls, as a fraction of view height, so small faces stay easy
     * to hit.
     */
    private static final float REACH_MIN = 0.045f;
    static final int SETTINGS = -1;
    /**
     * Size slider default in percent; the stored value is clamped to 60..160 and becomes sizeK.
     */
    static final int SIZE_DEFAULT = 100;
    private static final float STICK_R = 64f;        // stick base radius, dp
    private static final float WHEEL_R_DP = 40f;     // finger travel for a full weapon-wheel tilt, dp

    /**
     * Static, so once nativeLookDelta throws UnsatisfiedLinkError every pad instance stops trying
     * the host look channel and routes look to the right stick.
     */
    private static boolean hostLook = true; // DmActivity.nativeLookDelta is available

    /** One on-screen control. Position is a fraction of the screen plus an offset. */
    static final class Ctl {
        /**
         * Identifies the control in the pref keys, in skin face lookups and in the name checks for
         * ABXY grouping, shoulder faces and editor titles.
         */
        final String name;
        final float fx, fy;  // anchor: fraction of screen width/height
        final float ox, oy;  // offset from that anchor
        final float hw, hh;  // half-size
        final boolean win;   // from a skin picture: sizes are fractions of the screen height
        final String label;  // button text
        /**
         * One of K_BUTTON, K_STICK, K_DPAD or K_MENU; it decides hit-testing, touch handling and
         * which keys sendKeys derives.
         */
        final int kind;
        final int key;       // button: the key it presses (KeyEvent code)
        Ctl(String n, String l, int k, int kc, float fx, float fy, float ox, float oy, float hw, float hh, boolean win) {
            name = n; label = l; kind = k; key = kc; this.fx = fx; this.fy = fy; this.ox = ox; this.oy = oy; this.hw = hw; this.hh = hh; this.win = win;
        }
        // live
        int pointer = -1;
        float kx, ky;        // stick knob offset from center, px
        boolean right;       // stick: right stick (else left)
        int dirBits;         // dpad: key bits
        /**
         * NaN while the stick is not floating; grabFloat sets it under the finger, and release and
         * releaseAllLocked reset it to NaN.
         */
        float bx = Float.NaN, by; // floating stick: live base center
        float px = -1, py = -1, ps = 1f; // saved placement (fraction + scale; px<0 = default placement)
        boolean hidden;      // layout editor: hidden control
        boolean defHidden;   // hidden by default (L3/R3)
        int clickKey;        // stick: key pressed by an un-dragged tap
        String custom;       // user label
        long down;           // stick: when touched
        float travel;        // stick: max travel since the press, px
        boolean onKnob;      // stick: touched on the knob
        String group;        // layout editor: ctls sharing a group move and resize together
        /**
         * Multiplier on the base radius for stick hit-testing; classic sticks keep 1.6, skin
         * sticks are set to 1.15, and editor hit-testing ignores it.
         */
        float grab = 1.6f;   // stick: touch radius / base radius
        boolean look;        // button: its touch also looks
    }

    /** Touch-look state for one finger. */
    private static final class Look {
        float x, y;          // last position
        int pointer = -1;    // finger id, -1 when free
    }

    /**
     * Implemented by the host context; padTick runs after a touch sends at least one new key
     * press, and only when the "tick" pref is on.
     */
    interface Ticker { void padTick(); }

    /**
     * Polled by mapPoll on every non-editor touch; while it reports true, touch look drives the
     * right stick and pinch can zoom.
     */
    public interface MapHost { boolean padMapOpen(); }

    /**
     * Display density, px per dp; most sizes in this class are given in dp and multiplied by it.
     */
    private final float dp;
    /**
     * Vertical physical dots per inch, used by faceScale to convert pixels into millimetres.
     */
    private final float dpi;
    private String skinPack = "classic";
    private PadSurface surface;      // HWUI paint surface; null = the window paints the pad
    /**
     * Touch handling, the playout runnable, settings reloads, editor actions and the surface
     * painter (through paintLock) all synchronize on this object.
     */
    private final Object lock = new Object(); // guards the live pad state
    /**
     * The list order matters: edSaved and edLabels are indexed by position in it, and the damage
     * tracker uses positions as item ids.
     */
    private final List<Ctl> ctls = new ArrayList<>();
    private final Look look = new Look();      // free touch-look finger
    private final Look fireLook = new Look();  // touch-look riding a look button
    private final Look wheelLook = new Look(); // touch-look riding the weapon-wheel button
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Output floor for stick shaping: any deflection past the 0.04 cutoff starts at this
     * magnitude. Example: deadzone 0.2 and a half-tilt give 0.2 + 0.8 × 0.5 = 0.6.
     */
    private float deadzone = 0f;
    private float lookGain = 1f;
    private boolean split;           // each ABXY / d-pad button on its own (prefs "split")

    // Floating left stick: the base lands under the thumb anywhere in the move zone.
    private boolean floatOn;
    /**
     * Width of the floating-stick zone as a fraction of the view, measured from the edge on the
     * stick's side.
     */
    private float floatZone = 0.45f;
    private int gearMode = GEAR_NORMAL;
    private int gearAlpha = GEAR_ALPHA_DEFAULT;
    private int wheelKey;            // while held, touch look aims the weapon wheel
    private boolean wheelOn;
    /**
     * Accumulated weapon-wheel tilt, kept inside the unit circle and added to the right stick
     * while the wheel is up.
     */
    private float wheelX, wheelY;

    /**
     * shown=false hides every control except the gear; lookOn=false stops free touch look outside
     * map mode.
     */
    private boolean shown = true, lookOn = true;
    private boolean showFps;
    private final FpsOverlay fpsView;
    private boolean tick = false;
    /**
     * True while frame stats are pushed through legacyFps(); drawFps only draws the pad's FPS line
     * when this is set.
     */
    private boolean legacyFps;
    private final float[] fstats = new float[6];
    private boolean controllerMode; // a hardware pad is driving: draw nothing, no touch input
    private String preset = PRESET_GAME;
    private final String defPreset;
    private final String defSkin;
    private final int wheelDefault;
    private final int mapDefault;
    private final boolean floatOffered;
    private final boolean floatDefault;
    private final PadSkin skin;
    private float opacity = 1f;
    private float sizeK = 1f;
    private int builtFor = -2;       // layout the controls were built for (-2 = none yet)
    /**
     * Part of globalSig, so a rebuild that keeps the same layout index and control count still
     * changes the paint signature.
     */
    private int ctlsGen;             // bumped on every rebuild
    private final Set<Integer> sent = new HashSet<>(); // keycodes currently held down
    /**
     * zoomKey is the zoom key currently requested (zoomInKey, zoomOutKey or 0); sendKeys holds it
     * down like a pressed button.
     */
    private int zoomKey, zoomInKey, zoomOutKey;
    private long zoomNanos;
    /**
     * Pending zoom in seconds of key hold: positive means zoom in, negative means zoom out, and it
     * decays toward zero at one unit per second.
     */
    private float zoomPend;
    private final Look pinch = new Look();      // second finger while looking
    private float pinchD;            // pinch distance at the last move, dp
    private boolean mapHost;         // the game's map screen is open
    /**
     * mapKey 0 disables map mode by key; mapHostLogs caps the map-screen log lines at 60.
     */
    private int mapKey, mapHostLogs;
    private boolean mapOn;           // map mode from the map key

    /**
     * pendX/pendY hold the look still owed to the right stick, in stick-seconds; lookX/lookY hold
     * the deflection currently playing it out.
     */
    private float pendX, pendY, lookX, lookY;
    /**
     * 0 means no previous playout frame, so the next updateLook uses a time step of zero.
     */
    private long lookNanos;
    /**
     * Look movement in dp gathered since the last flushLook.
     */
    private float lookDx, lookDy;
    /**
     * The last logged look route (-1 for none), so a log line appears only when the route changes,
     * at most 60 times.
     */
    private int lookTakenLog = -1;
    private int lookTakenLogs;
    /**
     * Set while the playout runnable is queued, so kickPlayout never posts it twice for one frame.
     */
    private boolean playoutPosted;

    /**
     * Runs on animation frames while a PadSurface paints the pad: under the lock it re-sends the
     * axes and reposts itself until no look or zoom is pending. The flag is cleared first so that
     * kickPlayout can queue the next frame.
     */
    private final Runnable playout = () -> {
        synchronized (lock) {
            playoutPosted = false;
            if (playing()) {
                axes();
                kickPlayout();
            }
        }
    };

    // Layout editor state
    private boolean menuMoved;
    /**
     * While true, touches go to editTouch, the palette and selection are drawn, and damage
     * tracking falls back to full frames.
     */
    private boolean edit;
    private float cornerR, cornerCx, cornerCy, safeLeft; // rounded corner + cutout inset
    /**
     * Run once by endEdit after the editor closes, then cleared.
     */
    private Runnable editDone;
    /**
     * Current editor selection; when it has a group, every member of the group counts as selected.
     */
    private Ctl edSel;
    /**
     * edPtr is the finger dragging the selection or pressing a palette button, edPtr2 the resize
     * finger, edBtnDown the palette index held, and menuPtr the finger on the gear during play; -1
     * means none.
     */
    private int edPtr = -1, edPtr2 = -1, edBtnDown = -1, menuPtr = -1;
    /**
     * edGX/edGY give the offset from the finger to the selection center, edCX/edCY the group
     * centroid, menuGX/menuGY and menuX0/menuY0 the gear's grab offset and press point, and edD0
     * the starting two-finger spread.
     */
    private float edGX, edGY, edCX, edCY, menuGX, menuGY, menuX0, menuY0, edD0, edS0;
    private final List<Ctl> edGroup = new ArrayList<>(); private float[][] edStart = new float[0][]; // grouped drag: members + their starting position/size
    private float[][] edSaved;       // placements when editing began (Cancel rolls back)
    private String[] edLabels;       // ... and custom labels

    /**
     * Defaults: game preset, classic skin, no wheel or map key, and no floating stick offered.
     */
    public DoomPadView(Context ctx) { this(ctx, PRESET_GAME, "classic"); }

    public DoomPadView(Context ctx, String defPres, String defSkin) {
        this(ctx, defPres, defSkin, 0);
    }

    public DoomPadView(Context ctx, String defPres, String defSkin, int wheelDefault) {
        this(ctx, defPres, defSkin, wheelDefault, 0, false, false);
    }

    /**
     * The only public constructor that offers the floating-stick option; floatStick sets its
     * default.
     */
    public DoomPadView(Context ctx, String defPres, String defSkin, int wheelDefault,
                       int mapDefault, boolean floatStick) {
        this(ctx, defPres, defSkin, wheelDefault, mapDefault, true, floatStick);
    }

    private DoomPadView(Context ctx, String defPres, String defSkin, int wheelDefault,
                       int mapDefault, boolean floatOffered, boolean floatStick) {
        // dp and dpi are read before anything else because box, faceScale and reloadSettings all
        // use them.
        super(ctx);
        dp = ctx.getResources().getDisplayMetrics().density;
        dpi = ctx.getResources().getDisplayMetrics().ydpi;
        this.defPreset = defPres;
        this.defSkin = defSkin;
        this.wheelDefault = wheelDefault;
        this.mapDefault = mapDefault;
        this.floatOffered = floatOffered;
        // The floating stick can default to on only when it is offered at all.
        this.floatDefault = floatOffered && floatStick;
        skin = new PadSkin(ctx);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(2f * dp);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(15f * dp);
        // fpsView must exist before reloadSettings below, because reloadSettingsLocked calls
        // fpsView.set.
        fpsView = new FpsOverlay(this, DmActivity::nativeFrameStats,
                this::legacyFps, this::drawsOnSurface);
        reloadSettings();
    }

    /** Pinch-to-zoom keys for the map; zoomInKey = 0 disables. */
    public void setMapPinch(int zoomInKey, int zoomOutKey) {
        synchronized (lock) {
            this.zoomInKey = zoomInKey;
            // A zero zoom-in key also clears zoom-out, so pinch zoom is either fully on or fully
            // off.
            this.zoomOutKey = zoomInKey == 0 ? 0 : zoomOutKey;
        }
    }

    /** Map mode: from the map key or the game's open map screen. */
    private boolean mapMode() { return mapOn || mapHost; }

    /** Pending look or zoom still needs frames. */
    private boolean playing() {
        // Both the playout runnable and onDraw keep requesting frames only while this is true.
        return pendX != 0 || pendY != 0 || lookX != 0 || lookY != 0 || zoomPend != 0;
    }

    /** Asks the host whether its map screen is open; a change resets look and pinch state. */
    private void mapPoll() {
        // If the context is not a MapHost, or its native call is missing (UnsatisfiedLinkError),
        // the map counts as closed.
        Context c = getContext();
        boolean open = false;
        if (c instanceof MapHost) {
            try {
                open = ((MapHost) c).padMapOpen();
            } catch (UnsatisfiedLinkError ignored) { }
        }
        // On a change the queued look, pending pinch zoom and the pinch finger are dropped, so
        // movement made in one mode never plays out in the other; the look finger itself stays
        // tracked.
        if (open != mapHost) {
            mapHost = open;
            lookDx = lookDy = 0f;
            pendX = pendY = 0f;
            lookTakenLog = -1;
            pinch.pointer = -1;
            zoomPend = 0f;
            if (mapHostLogs++ < 60) {
                Log.i("dm", "[java] map mode " + (open
                    ? "on (the game's map screen is open): touch look turns the right stick"
                        + (zoomInKey != 0 ? ", pinch zooms" : "")
                    : "off (map closed)"));
            }
        }
    }

    /** Distance between the look and pinch fingers, dp. */
    private float pinchDist() {
        // Divides by dp, so the pinch constants work in density-independent units.
        return (float) Math.hypot(look.x - pinch.x, look.y - pinch.y) / dp;
    }

    /**
     * Example: a 20 dp spread queues 0.12 s; frames subtract their elapsed time (capped at 0.1 s),
     * so the zoom-in key stays held until the value falls to 0.02, about 0.1 s. Outside map mode
     * no zoom key is wanted.
     */
    private void updateZoom() {
        long nz = System.nanoTime();
        float dtz = zoomNanos == 0 ? 0f : Math.min(0.1f, (nz - zoomNanos) * 1e-9f);
        if (zoomPend > 0) zoomPend = Math.max(0f, zoomPend - dtz);
        else if (zoomPend < 0) zoomPend = Math.min(0f, zoomPend + dtz);
        // Reset to 0 once the pending zoom is spent, so the next pinch starts with a zero time
        // step instead of counting idle time.
        zoomNanos = zoomPend == 0 ? 0 : nz;
        int want = 0;
        if (mapMode()) {
            if (zoomPend > 0.02f) want = zoomInKey;       // spread = zoom in
            else if (zoomPend < -0.02f) want = zoomOutKey; // pinch = zoom out
        }
        // sendKeys is called only on a change, and it adds or drops zoomKey in the held set.
        if (want != zoomKey) { zoomKey = want; sendKeys(); }
    }

    /** Install the HWUI paint surface; returns it for layout. */
    PadSurface attachSurface() {
        // Created once; setWillNotDraw(true) stops onDraw from painting a second copy under the
        // surface.
        if (surface == null) {
            surface = new PadSurface(getContext(), this);
            surface.setVisibility(getVisibility());
            setWillNotDraw(true);  // the surface draws the pad now
            fpsView.sync();
        }
        return surface;
    }

    /** Drop back to painting on the window. */
    void detachSurface() {
        PadSurface s;
        // The field is swapped under the lock so that a painter running on the surface sees either
        // the surface or null, never half of the change.
        synchronized (lock) { s = surface; surface = null; }
        if (s == null) return;
        if (s.getParent() instanceof ViewGroup) ((ViewGroup) s.getParent()).removeView(s);
        // Turns the window path back on; the invalidate below gives it a first frame.
        setWillNotDraw(false);
        invalidate();
        fpsView.sync();
        Log.i("dm", "[java] pad drawn on the window again (HWUI)");
    }

    boolean drawsOnSurface() { return surface != null; }

    /** Ask for a repaint: the surface's next frame, a View invalidate otherwise. */
    private void redraw() {
        // Reads the field once, so a concurrent detach cannot null it between the check and the
        // call.
        PadSurface s = surface;
        if (s != null) s.request();
        else invalidate();
    }

    @Override
    public void setVisibility(int v) {
        // Keeps the surface's visibility the same as this view's and updates whether the FPS
        // overlay shows.
        super.setVisibility(v);
        PadSurface s = surface;
        if (s != null) s.setVisibility(v);
        fpsShown();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        fpsView.sync();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        fpsView.sync();
    }

    String defaultSkin() { return defSkin; }

    boolean floatingOffered() { return floatOffered; }

    boolean floatingDefault() { return floatDefault; }

    /**
     * Rebuilds the controls for a layout: -1 is the classic one (dp sizes around screen-fraction
     * anchors), 0 or 1 the skin theme's, where sizes and horizontal offsets are fractions of the
     * height. builtFor is set before loadPlaces runs at the end, because the pref keys include the
     * layout name.
     */
    private void build(int layout) {
        ctls.clear();
        builtFor = layout;
        ctlsGen++;
        if (layout < 0) {
            // Classic layout: screen-fraction anchors + dp offsets
            ctls.add(new Ctl("x", "X", K_BUTTON, KeyEvent.KEYCODE_R, ABXY_FX, ABXY_FY, 0, -GAP, 26, 26, false));
            ctls.add(new Ctl("a", "A", K_BUTTON, KeyEvent.KEYCODE_ENTER, ABXY_FX, ABXY_FY, GAP, 0, 28, 28, false));
            ctls.add(new Ctl("b", "B", K_BUTTON, KeyEvent.KEYCODE_ESCAPE, ABXY_FX, ABXY_FY, 0, GAP, 26, 26, false));
            ctls.add(new Ctl("y", "Y", K_BUTTON, KeyEvent.KEYCODE_F, ABXY_FX, ABXY_FY, -GAP, 0, 26, 26, false));
            // FIRE and ZR both send KEYCODE_CTRL_LEFT; since sendKeys collects keys in a set, the
            // key stays down until both are released.
            Ctl fireCtl = new Ctl("fire", "FIRE", K_BUTTON, KeyEvent.KEYCODE_CTRL_LEFT, .86f, .79f, 0, 0, 44, 44, false);
            fireCtl.look = true; // a touch here also looks
            ctls.add(fireCtl);
            // The classic layout creates R3 itself, so addStickButtons only adds L3 for it.
            ctls.add(new Ctl("rs", "R3", K_BUTTON, KeyEvent.KEYCODE_BUTTON_THUMBR, .86f, .79f, -88, 14, 28, 28, false));
            ctls.add(new Ctl("r", "R", K_BUTTON, KeyEvent.KEYCODE_E, .84f, .09f, 0, 0, 26, 26, false));
            ctls.add(new Ctl("zr", "ZR", K_BUTTON, KeyEvent.KEYCODE_CTRL_LEFT, .95f, .09f, 0, 0, 28, 28, false));
            ctls.add(new Ctl("plus", "+", K_BUTTON, KeyEvent.KEYCODE_TAB, .62f, .09f, 0, 0, 22, 22, false));
            if (split) {
                ctls.add(new Ctl("dpad_up", "\u2191", K_BUTTON, KeyEvent.KEYCODE_DPAD_UP, DPAD_FX, DPAD_FY, 0, -GAP, 24, 24, false));
                ctls.add(new Ctl("dpad_right", "\u2192", K_BUTTON, KeyEvent.KEYCODE_DPAD_RIGHT, DPAD_FX, DPAD_FY, GAP, 0, 24, 24, false));
                ctls.add(new Ctl("dpad_down", "\u2193", K_BUTTON, KeyEvent.KEYCODE_DPAD_DOWN, DPAD_FX, DPAD_FY, 0, GAP, 24, 24, false));
                ctls.add(new Ctl("dpad_left", "\u2190", K_BUTTON, KeyEvent.KEYCODE_DPAD_LEFT, DPAD_FX, DPAD_FY, -GAP, 0, 24, 24, false));
            } else {
                ctls.add(new Ctl("dpad", "", K_DPAD, 0, DPAD_FX, DPAD_FY, 0, 0, 74, 74, false));
            }
            ctls.add(new Ctl("l", "L", K_BUTTON, KeyEvent.KEYCODE_Q, .16f, .09f, 0, 0, 26, 26, false));
            ctls.add(new Ctl("zl", "ZL", K_BUTTON, KeyEvent.KEYCODE_SHIFT_LEFT, .05f, .09f, 0, 0, 28, 28, false));
            ctls.add(new Ctl("minus", "-", K_BUTTON, KeyEvent.KEYCODE_M, .38f, .09f, 0, 0, 22, 22, false));
            ctls.add(new Ctl("menu", "\u2699", K_MENU, -1, .50f, .09f, 0, 0, 20, 20, false)); // no key: opens the menu
            // Classic has only a left stick; look comes from touch look rather than a right stick.
            Ctl ls = new Ctl("stick_l", "", K_STICK, 0, .12f, .42f, 0, 0, STICK_R, STICK_R, false);
            ls.clickKey = KeyEvent.KEYCODE_BUTTON_THUMBL; ctls.add(ls);
        } else if (skin.theme != null) {
            // Skin layout: positions and sizes come from the theme
            for (PadTheme.Ctl sc : skin.theme.layouts[layout]) {
                // Skin kinds are folded into the four local kinds; both skin stick kinds become
                // K_STICK, with right set further down.
                int k = sc.kind == PadTheme.STICK_L || sc.kind == PadTheme.STICK_R ? K_STICK
                    : sc.kind == PadTheme.DPAD ? K_DPAD
                    : sc.kind == PadTheme.MENU ? K_MENU : K_BUTTON;
                // Example: a d-pad box of width 0.3 gives bs 0.1, so each key is a circle of
                // half-size 0.05 placed 0.1 (in height units) from the box center.
                if (k == K_DPAD && split) { // four separate keys inside the d-pad's box
                    float bs = sc.w / 3f;
                    String[] ids = {"dpad_up", "dpad_right", "dpad_down", "dpad_left"};
                    String[] lab = {"\u2191", "\u2192", "\u2193", "\u2190"};
                    int[] kc = {KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT,
                        KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT};
                    float[][] off = {{0, -bs}, {bs, 0}, {0, bs}, {-bs, 0}};
                    for (int i = 0; i < 4; i++)
                        ctls.add(new Ctl(ids[i], lab[i], K_BUTTON, kc[i], sc.ax, sc.y + off[i][1],
                            sc.x + off[i][0], 0, bs / 2f, bs / 2f, true));
                    continue;
                }
                // Gear controls get no key (-1), and every other skin control gets the key that
                // keyOf maps from its button bit.
                Ctl c = new Ctl(sc.name, sc.kind == PadTheme.MENU ? "\u2699" : sc.label, k,
                    k == K_MENU ? -1 : keyOf(sc.btn), sc.ax, sc.y,
                    sc.x, 0, sc.w / 2f, sc.h / 2f, true);
                if (k == K_STICK) {
                    c.right = sc.kind == PadTheme.STICK_R;
                    c.clickKey = c.right ? KeyEvent.KEYCODE_BUTTON_THUMBR : KeyEvent.KEYCODE_BUTTON_THUMBL;
                    // Skin sticks use a tighter touch radius than classic sticks (1.15 against 1.6
                    // times the base radius).
                    c.grab = 1.15f;
                }
                ctls.add(c);
            }
        }
        addStickButtons(layout);
        // Grouped mode: the ABXY buttons move and resize together in the editor
        if (!split) {
            for (Ctl c : ctls) {
                if (c.kind == K_BUTTON && ("a".equals(c.name) || "b".equals(c.name)
                    || "x".equals(c.name) || "y".equals(c.name))) {
                    c.group = "abxy";
                }
            }
        }
        loadPlaces();
    }

    /** Add hidden-by-default L3/R3 buttons unless the layout already has them. */
    private void addStickButtons(int layout) {
        // Name checks run against the controls built so far, so a layout that defines its own "ls"
        // or "rs" keeps that one.
        for (int i = 0; i < 2; i++) {
            String n = i == 0 ? "ls" : "rs";
            boolean authored = false;
            for (Ctl c : ctls) if (n.equals(c.name)) authored = true;
            if (authored) continue;
            int key = i == 0 ? KeyEvent.KEYCODE_BUTTON_THUMBL : KeyEvent.KEYCODE_BUTTON_THUMBR;
            String lab = i == 0 ? "L3" : "R3";
            Ctl c;
            if (layout < 0) {
                c = i == 0 ? new Ctl(n, lab, K_BUTTON, key, .12f, .42f, 92, -52, 24, 24, false)
                           : new Ctl(n, lab, K_BUTTON, key, .86f, .79f, -88, 14, 28, 28, false);
            } else {
                // Layout 1 takes its own set of placement numbers; in both cases L3 is anchored at
                // the left edge with a positive offset and R3 at the right edge with the same
                // offset negated.
                boolean wide = layout == 1;
                float sx = (wide ? .6117f : .3974f), sy = (wide ? .4854f : .5079f);
                float sw = (wide ? .1068f : .0684f), sh = sw;
                c = new Ctl(n, lab, K_BUTTON, key, i == 0 ? 0f : 1f, sy, i == 0 ? sx : -sx, 0, sw / 2f, sh / 2f, true);
            }
            // Hidden until the user adds it in the editor; loadPlaces and toDefault return to this
            // state.
            c.defHidden = true;
            ctls.add(c);
        }
    }

    /** The layout the view wants: skin layout 0/1 by aspect for the switch preset, else -1 (classic). */
    private int wantLayout() {
        // Returns -1 until the view has a height, so an early build never picks a skin layout from
        // a zero size.
        if (!PRESET_SWITCH.equals(preset) || skin.theme == null || getHeight() <= 0) return -1;
        // Example: 2400×1080 gives 1080 × 1.9 = 2052, at most 2400, so layout 1; at 1920×1080 it
        // is layout 0.
        return getWidth() >= getHeight() * PHONE_ASPECT ? 1 : 0;
    }

    /** Rebuild when the wanted layout changed, releasing everything held. */
    private void ensureBuilt() {
        int want = wantLayout();
        if (want != builtFor) {
            // Released first, so keys held by the old controls go up before those controls
            // disappear.
            releaseAllLocked(); build(want);
            // In the editor the snapshot is retaken, so Cancel and the selection refer to the new
            // controls.
            if (edit) { edSel = null; edGroup.clear(); edSnapshot(); }
        }
    }

    private String placeKey(Ctl c) {
        // Example: a classic-layout control named "fire" is stored under "pos_game_fire", whatever
        // the current preset is.
        return "pos_" + (builtFor < 0 ? PRESET_GAME : PadTheme.LAYOUT_NAMES[builtFor]) + "_" + c.name;
    }

    private String labelKey(Ctl c) {
        return "lbl_" + (builtFor < 0 ? PRESET_GAME : PadTheme.LAYOUT_NAMES[builtFor]) + "_" + c.name;
    }

    private SharedPreferences prefs() { return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    /** Apply saved placements and labels to the live controls. */
    private void loadPlaces() {
        // Each control is reset to its defaults before parsing, so a removed or corrupt entry
        // falls back cleanly.
        SharedPreferences p = prefs();
        for (Ctl c : ctls) {
            c.px = -1; c.py = -1; c.ps = 1f; c.hidden = c.defHidden;
            // Only buttons can carry a user label; any other kind has its custom label cleared.
            c.custom = c.kind == K_BUTTON ? PadEdit.clean(p.getString(labelKey(c), null)) : null;
            String v = p.getString(placeKey(c), null);
            if (v == null) continue;
            try {
                // The stored format is "x;y;scale" with an optional fourth field, "1" for hidden,
                // as written by savePlaces.
                String[] f = v.split(";");
                c.px = Float.parseFloat(f[0]); c.py = Float.parseFloat(f[1]); c.ps = Float.parseFloat(f[2]);
                if (f.length >= 4) c.hidden = "1".equals(f[3].trim()) && c.kind != K_MENU; // the gear never hides
            } catch (Exception ignored) { c.px = -1; c.py = -1; c.ps = 1f; c.hidden = c.defHidden; }
        }
    }

    /** Persist placements, visibility and labels; controls at their defaults keep no key. */
    private void savePlaces() {
        // Example: FIRE moved to 70%/80% of the screen at scale 1.2 is stored as
        // "0.70000;0.80000;1.2000;0"; Locale.ROOT keeps the decimal point a dot so parseFloat
        // reads it back.
        SharedPreferences.Editor e = prefs().edit();
        for (Ctl c : ctls) {
            String k = placeKey(c);
            boolean hides = c.hidden && c.kind != K_MENU;
            // A control counts as at its defaults only with no saved position, a scale of exactly
            // 1 and its default hidden state; its key is then removed instead of written.
            boolean pristine = c.px < 0 && c.ps == 1f && hides == c.defHidden;
            if (pristine) e.remove(k);
            else e.putString(k, String.format(Locale.ROOT, "%.5f;%.5f;%.4f;%d", c.px, c.py, c.ps, hides ? 1 : 0));
            if (c.custom == null) e.remove(labelKey(c));
            else e.putString(labelKey(c), c.custom);
        }
        // apply() writes asynchronously; the live controls already hold the values.
        e.apply();
    }

    /**
     * Also clears the custom label, so the control returns fully to its built state.
     */
    private static void toDefault(Ctl c) {
        c.px = -1; c.py = -1; c.ps = 1f; c.hidden = c.defHidden; c.custom = null;
    }

    /** Frame stats pushed for the pad-drawn FPS line; null turns it off. */
    private void legacyFps(float[] fs) {
        synchronized (lock) {
            legacyFps = fs != null;
            if (fs != null) System.arraycopy(fs, 0, fstats, 0, Math.min(fs.length, fstats.length));
        }
        redraw();
    }

    /**
     * The FPS overlay shows only while the pad is visible and the editor is closed.
     */
    private void fpsShown() {
        fpsView.shown(getVisibility() == VISIBLE && !edit);
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        cornerR = 0;
        safeLeft = 0;
        RoundedCorner rc = insets.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
        if (rc != null) {
            cornerR = rc.getRadius();
            cornerCx = rc.getCenter().x;
            cornerCy = rc.getCenter().y;
        }
        safeLeft = insets.getInsets(WindowInsets.Type.displayCutout()).left;
        redraw();
        return super.onApplyWindowInsets(insets);
    }

    /** Left edge of the usable area at height {@code y} under the top-left rounded corner. */
    private float cornerLeft(float y) {
        if (cornerR <= 0 || y >= cornerCy) return 0;
        float dy = cornerCy - y;
        if (dy >= cornerR) return cornerCx;
        float s = (float) Math.sqrt(cornerR * cornerR - dy * dy);
        return cornerCx - s;
    }

    /** FPS line at the top left, clear of the cutout and the rounded corner. */
    private void drawFps(Canvas c) {
        // Nothing is drawn until frame stats have arrived (a positive first stat) and
        // FpsOverlay.line has produced text.
        if (!showFps || !legacyFps || fstats[0] <= 0) return;
        String s = FpsOverlay.line(fstats, null);
        if (s == null) return;
        text.setTextSize(15f * dp); text.setColor(0xD0FFFFFF);
        float ty = text.getTextSize();
        // ascent() is negative, so ascent + ty is the top of the text; the left edge is at least
        // 18 dp and 6 dp past both the cutout inset and the corner curve at that height.
        float left = Math.max(18f * dp, Math.max(safeLeft, cornerLeft(text.ascent() + ty)) + 6f * dp);
        float half = text.measureText(s) / 2f;
        float cx = left + half;
        fill.setColor(0x80000000);
        // The dark band runs from the left edge to 6 dp past the text's right end (cx + half).
        c.drawRect(0, 0, half + cx + 6f * dp, ty + 5f * dp, fill);
        c.drawText(s, cx, ty, text);
    }

    /**
     * Entering controller mode releases every held key and zeroes the axes; from then on visible()
     * hides all but the gear and touch() skips everything but the gear.
     */
    void setControllerMode(boolean on) {
        synchronized (lock) {
            if (on == controllerMode) return;
            controllerMode = on;
            if (on) releaseAllLocked();
        }
        redraw();
    }

    boolean controllerMode() { return controllerMode; }

    @Override
    public void reloadSettings() {
        synchronized (lock) { reloadSettingsLocked(); }
        redraw();
    }

    /**
     * Clamps: float zone 25..60 %, gear alpha 1..100, opacity 5..100 % and size 60..160 %.
     * Example: float_zone 80 becomes 60 and then a zone of 0.6.
     */
    private void reloadSettingsLocked() {
        SharedPreferences p = prefs();
        deadzone = p.getFloat("move_dz", 0f);
        showFps = p.getBoolean("fps", true);
        fpsView.set(showFps, p.getBoolean("fps_dot", true));
        lookGain = p.getFloat("look", 1f);
        wheelKey = p.getInt("wheel_key", wheelDefault);
        mapKey = p.getInt("map_key", mapDefault);
        if (mapKey == 0) mapOn = false;
        floatOn = floatOffered && p.getBoolean("float_stick", floatDefault);
        floatZone = Math.max(FLOAT_ZONE_MIN, Math.min(FLOAT_ZONE_MAX, p.getInt("float_zone", FLOAT_ZONE_DEFAULT))) / 100f;
        // Any non-zero stored mode counts as faded.
        gearMode = p.getInt("gear_mode", GEAR_NORMAL) == 0 ? GEAR_NORMAL : GEAR_FADED;
        gearAlpha = Math.max(1, Math.min(100, p.getInt("gear_alpha", GEAR_ALPHA_DEFAULT)));
        opacity = Math.max(5, Math.min(100, p.getInt("opacity", OPACITY_DEFAULT))) / 100f;
        sizeK = Math.max(60, Math.min(160, p.getInt("size", SIZE_DEFAULT))) / 100f;
        shown = p.getBoolean("shown", true);
        lookOn = p.getBoolean("look_on", true);
        tick = p.getBoolean("tick", false);
        boolean sp = p.getBoolean("split", false);
        // A split change releases held input and sets builtFor to -2, which matches no wantLayout
        // result, so the next ensureBuilt rebuilds the controls.
        if (sp != split) {
            split = sp;
            if (builtFor != -2) { releaseAllLocked(); builtFor = -2; }
        }
        String pr = p.getString("preset", defPreset);
        if (!pr.equals(preset)) { preset = pr; builtFor = -2; }
        // When no rebuild is pending, saved placements and labels are reread into the existing
        // controls.
        if (builtFor != -2) loadPlaces();
        skinPack = p.getString("skin", defSkin);
        // With a surface, onDraw does not run, so the rebuild happens here; the window path
        // rebuilds in onDraw.
        if (surface != null && getHeight() > 0) ensureBuilt();
    }

    @Override
    public String prefsName() { return PREFS; }

    /**
     * The order matches sliderDefaults: opacity first, then size.
     */
    @Override
    public String[] sliderKeys() { return new String[]{"opacity", "size"}; }

    @Override
    public int[] sliderDefaults() { return new int[]{OPACITY_DEFAULT, SIZE_DEFAULT}; }

    @Override
    public String[] presets() {
        // Without a skin theme there is no preset to choose from, and null is returned.
        if (skin.theme == null) return null;
        return new String[]{PRESET_GAME, PRESET_SWITCH};
    }

    /**
     * Pixels per layout unit, scaled by the size slider. Example: density 2.75 at size 120 gives
     * 3.3 px per unit.
     */
    private float u() { return dp * sizeK; }

    /** Grows skin faces so the "a" button measures about 10 mm on the physical screen (up to 1.45×). */
    private float faceScale() {
        float fw = 0.10f;
        for (Ctl c : ctls) if (c.win && "a".equals(c.name)) fw = 2 * c.hw;
        float mm = fw * getHeight() / dpi * 25.4f;  // measured physical mm
        return Math.max(1f, Math.min(1.45f, mm > 0 ? MIN_MM / mm : 1f));
    }

    /** On-screen {cx, cy, halfW, halfH} for a control. */
    private float[] box(Ctl c) {
        // Skin controls scale with the height, faceScale and sizeK, and their horizontal offset is
        // in height units; classic controls use dp offsets times u(). In both cases the gear
        // ignores the size slider.
        float w = getWidth(), h = getHeight(), s = u();
        float hw, hh, cx, cy;
        if (c.win) {
            float k0 = faceScale() * (c.kind == K_MENU ? 1f : sizeK); // the gear never resizes
            hw = c.hw * h * k0; hh = c.hh * h * k0;
            cx = c.fx * w + c.ox * h; cy = c.fy * h;
        } else {
            float d = c.kind == K_MENU ? dp : s;
            hw = c.hw * d; hh = d * c.hh;
            cx = c.fx * w + c.ox * s; cy = c.fy * h + c.oy * s;
        }
        // The per-control scale and saved position override the layout, and keep() then clamps the
        // result on screen. Example: FIRE on a 2400×1080 screen at 2.75 density is centered at
        // (2064, 853.2) with half-size 121.
        hw *= c.ps; hh *= c.ps;               // saved per-control size
        if (c.px >= 0) { cx = c.px * w; cy = c.py * h; } // saved position: fraction of the screen
        cx = keep(cx, hw, w); cy = keep(cy, hh, h);
        return new float[]{cx, cy, hw, hh};
    }

    /** Clamp a center so the control stays on screen (centered if it is larger than the screen). */
    private static float keep(float v, float half, float max) {
        // Example: a half-size of 600 on a 1000-px axis limits safe to 500, so the control is
        // centered at 500.
        float safe = Math.min(half, max / 2f);
        return Math.max(safe, Math.min(max - safe, v));
    }

    /** Signed distance to a rounded box centered at the origin (negative inside). */
    private static float boxSdf(float dx, float dy, float hx, float hy, float r) {
        // With hx = hy = r the box is a circle of that radius: the center gives -r and points on
        // the rim give 0.
        float qx = Math.abs(dx) - hx + r, qy = Math.abs(dy) - hy + r;
        float ax = Math.max(qx, 0), ay = Math.max(qy, 0);
        return (float) Math.sqrt(ax * ax + ay * ay) + Math.min(Math.max(qx, qy), 0) - r;
    }

    private boolean visible(Ctl c) {
        // The gear is visible in every mode; other controls need shown, no controller mode and not
        // hidden.
        return c.kind == K_MENU || (shown && !controllerMode && !c.hidden);
    }

    /** Which control is under a point: buttons, d-pad and gear first, sticks only if none hit. */
    private Ctl hit(float tx, float ty, boolean any) {
        float h = getHeight();
        Ctl best = null;
        float bd = Float.MAX_VALUE;
        for (Ctl c : ctls) {
            if (c.kind == K_STICK || (!any && !visible(c))) continue;
            float[] b = box(c);
            float f = Math.min(b[2], b[3]);
            // Square boxes are tested as circles; other boxes get corners of 0.35 times their
            // shorter half-size.
            float hx = b[2], hy = b[3], cr = hx == hy ? f : 0.35f * f;
            float d = boxSdf(tx - b[0], ty - b[1], hx, hy, cr);
            // Example: on a 1080-px-high view a skin button with f = 30 gets a reach of max(7.5,
            // 48.6 − 30) = 18.6 px beyond its edge.
            float reach = c.win ? Math.max(0.25f * f, REACH_MIN * h - f) : 0.25f * f;
            if (d < reach) {
                float s = (d + f) / (f + reach);
                if (s < bd) { bd = s; best = c; }
            }
        }
        if (best != null) return best;
        bd = Float.MAX_VALUE;
        for (Ctl c : ctls) {
            if (c.kind != K_STICK || (!any && !visible(c))) continue;
            float[] b = box(c);
            float dx = tx - b[0], dy = ty - b[1];
            float gr = b[2] * (any ? 1f : c.grab);
            // A stick is chosen by distance as a fraction of its radius; among several sticks in
            // reach, the nearest relative to its size wins.
            if (dx * dx + dy * dy <= gr * gr && (best == null || Math.hypot(dx, dy) / b[2] < bd)) { bd = (float) Math.hypot(dx, dy) / b[2]; best = c; }
        }
        return best;
    }

    /** A floating stick's live base; the placed box otherwise. */
    private float[] stickBox(Ctl c) {
        // b[2] keeps the placed radius even while floating, so knob travel and axis scaling stay
        // the same.
        float[] b = box(c);
        if (!Float.isNaN(c.bx)) { b[0] = c.bx; b[1] = c.by; }
        return b;
    }

    private void moveStick(Ctl c, float tx, float ty) {
        float[] b = stickBox(c);
        // Example: R = 100 with the finger 150 px right of the base puts the knob at (100, 0),
        // while travel records 150.
        float R = b[2], dx = tx - b[0], dy = ty - b[1], dist = (float) Math.sqrt(dx * dx + dy * dy);
        if (dist > R) { dx *= R / dist; dy *= R / dist; }
        c.kx = dx; c.ky = dy; c.travel = Math.max(c.travel, dist);
    }

    private void grab(Ctl c, int ptr, float tx, float ty) {
        float[] b = box(c);
        // onKnob is measured against the placed box and decides whether a quick tap counts as a
        // stick click.
        c.onKnob = Math.hypot(tx - b[0], ty - b[1]) <= b[2];
        c.bx = Float.NaN;
        c.pointer = ptr; c.down = SystemClock.uptimeMillis();
        // travel is reset after moveStick, so the grab offset does not count against the
        // press-to-click check.
        moveStick(c, tx, ty); c.travel = 0f;
    }

    /** Float mode: the base lands under the finger, knob centered. */
    private void grabFloat(Ctl c, int ptr, float tx, float ty) {
        // onKnob still uses the placed box, so only a tap on the drawn stick can click.
        float[] b = box(c);
        c.onKnob = Math.hypot(tx - b[0], ty - b[1]) <= b[2];
        c.bx = tx; c.by = ty; c.pointer = ptr; c.down = SystemClock.uptimeMillis();
        c.kx = c.ky = 0f; c.travel = 0f;
    }

    /**
     * Only the left stick floats; right sticks keep their fixed base.
     */
    private boolean floats(Ctl c) { return floatOn && c.kind == K_STICK && !c.right; }

    /** The move (left) stick. */
    private Ctl moveCtl() {
        for (Ctl c : ctls) if (c.kind == K_STICK && !c.right) return c;
        return null;
    }

    /** Is a new touch at (x, y) inside the move stick's floating zone on its side? */
    private boolean inFloatZone(Ctl c, float x, float y) {
        // The side comes from the stick's placed center. Example: floatZone 0.45 on 2400 px width
        // means a left stick accepts x < 1080.
        float w = getWidth(), h = getHeight();
        if (y < h * FLOAT_TOP) return false;               // top band stays free
        float cx = box(c)[0];
        boolean leftSide = cx <= w / 2f;
        return leftSide ? x < floatZone * w : x > (1f - floatZone) * w;
    }

    private void release(Ctl c) {
        float rr = box(c)[2];
        // Press-to-click: a stick released un-dragged within 300 ms presses its key for 120 ms.
        if (c.onKnob && c.travel < rr * 0.5f &&
            SystemClock.uptimeMillis() - c.down < 300 && c.clickKey != 0) {
            // Sent directly rather than through the sent set, so sendKeys never releases it early;
            // the posted runnable releases it 120 ms later.
            int k = c.clickKey; key(k, true);
            postDelayed(() -> key(k, false), 120);
        }
        // The knob recenters and the floating base is cleared; axes() then reports zero for this
        // stick.
        c.pointer = -1; c.kx = c.ky = 0f; c.bx = Float.NaN;
    }

    /** D-pad from a touch: one of 8 directions past a small center dead zone. */
    private void dpadAt(Ctl c, float x, float y) {
        float[] b = box(c);
        // Offsets are divided by the half-sizes, and touches within a quarter of the box from the
        // center set no direction.
        float rx = (x - b[0]) / b[2], ry = (y - b[1]) / b[3];
        float h = (float) Math.sqrt(rx * rx + ry * ry);
        c.dirBits = 0;
        if (h > 0.25f) {
            // Screen y grows downward, so atan2 runs clockwise from right. Example: 45° down-right
            // gives octant 1, 0xC000 (right + down); straight up is -π/2, which rounds to -2 and
            // masks to 6, 0x2000 (up).
            int oct = Math.round((float) Math.atan2(ry, rx) / (float) (Math.PI / 4)) & 7;
            // bits: 0x1000 left, 0x2000 up, 0x4000 right, 0x8000 down
            c.dirBits = new int[]{0x4000, 0xC000, 0x8000, 0x9000, 0x1000, 0x3000, 0x2000, 0x6000}[oct];
        }
    }

    /** Deadzone circular shaping: magnitude past the dead zone rescaled to [0,1], direction as-is. */
    private float[] shape(float ax, float ay) {
        // Inputs under 0.04 return zero; otherwise the direction is kept and the magnitude is
        // remapped onto [deadzone, 1].
        float m = (float) Math.sqrt(ax * ax + ay * ay);
        if (m < 0.04f) return new float[]{0f, 0f};
        float scaled = Math.min(1f, deadzone + (1f - deadzone) * Math.min(1f, m));
        return new float[]{ax / m * scaled, ay / m * scaled};
    }

    private void lookStart(Look lk, int ptr, float x, float y) { lk.pointer = ptr; lk.x = x; lk.y = y; }

    /** Accumulates the finger's move since the last flush, in dp. */
    private void lookMove(Look lk, float x, float y) {
        // Deltas are stored in dp, so look speed does not depend on screen density.
        lookDx += (x - lk.x) / dp;
        lookDy += (y - lk.y) / dp;
        lk.x = x; lk.y = y;
    }

    /** Flush the accumulated look: onto the weapon wheel while it is held, else to the host's
     *  look channel or, if that declines, to the right stick. */
    private void flushLook() {
        // While the wheel is up, 40 dp of travel is a full tilt, and the tilt is scaled back onto
        // the unit circle when it exceeds it.
        if (lookDx == 0 && lookDy == 0) return;
        if (wheelOn) {
            wheelX += lookDx / WHEEL_R_DP;
            wheelY += lookDy / WHEEL_R_DP;
            float m = (float) Math.sqrt(wheelX * wheelX + wheelY * wheelY);
            if (m > 1f) { wheelX /= m; wheelY /= m; }
            lookDx = lookDy = 0f;
            return;
        }
        // In map mode the host channel is skipped, so look always turns the right stick there.
        float s = lookGain / DP_PER_TILT_SECOND;
        int taken = 0;
        if (hostLook && !mapMode()) {
            try {
                taken = DmActivity.nativeLookDelta(lookDx, lookDy, s) ? 1 : 0;
            } catch (UnsatisfiedLinkError e) {
                hostLook = false;
            }
        }
        // Whatever the host did not take is queued as stick-seconds for updateLook to play out.
        if (taken == 0) { pendX += lookDx * s; pendY += lookDy * s; }
        // Logs only when the route changes, at most 60 times.
        if (hostLook && taken != lookTakenLog) {
            if (lookTakenLogs < 60) {
                lookTakenLog = taken; ++lookTakenLogs;
                Log.i("dm", "[java] touch look -> " +
                    (taken != 0 ? "gyro aim channel (host)"
                        : mapMode() ? "right stick (map mode)"
                        : "right stick (host declined: not in gameplay / no gyro reads / DM_TOUCH_LOOK=stick)"));
            }
        }
        lookDx = lookDy = 0f;
    }

    /** The map key toggles map mode; any other key except Escape leaves it as it is, Escape closes it. */
    private void mapKeyPressed(int code) {
        // Called from sendKeys for each newly pressed key; with no map key set, map mode stays
        // off.
        if (mapKey == 0) return;
        boolean on = (code == mapKey) ? !mapOn : (code == KeyEvent.KEYCODE_ESCAPE ? false : mapOn);
        if (on != mapOn) {
            // Pending and gathered look are dropped when the mode flips, so the turn does not
            // continue into the new mode.
            mapOn = on; pendX = pendY = 0f; lookDx = lookDy = 0f;
            lookTakenLog = -1;
            Log.i("dm", "[java] map mode " + (on ? "on (map key): touch look turns the right stick"
                : "off (" + (code == mapKey ? "map key" : "B") + ")"));
        }
    }

    /** Spends the pending look over time: the right-stick deflection that plays it out in about PLAYOUT_S. */
    private void updateLook() {
        // Example: 0.05 pending gives deflection 1; after a 16 ms frame 0.034 remains and the
        // deflection drops to 0.68, so the turn eases out. The first frame after a pause uses dt
        // 0.
        long now = System.nanoTime();
        float dt = lookNanos == 0 ? 0f : Math.min(0.1f, (now - lookNanos) * 1e-9f);
        lookNanos = now;
        float oldX = pendX, oldY = pendY;
        // The previous frame's deflection times the elapsed time is subtracted, which is what the
        // stick actually sent over that interval.
        pendX = oldX - lookX * dt;
        pendY = oldY - lookY * dt;
        // A sign change means the queued amount has been used up, and the axis is zeroed instead
        // of turning back.
        if (oldX * pendX <= 0) pendX = 0f;   // crossed zero: done
        if (oldY * pendY <= 0) pendY = 0f;
        float vx = pendX / PLAYOUT_S, vy = pendY / PLAYOUT_S;
        float m = (float) Math.sqrt(vx * vx + vy * vy);
        if (m > 1f) { vx /= m; vy /= m; }
        if (Math.abs(pendX) < 1e-5f && Math.abs(pendY) < 1e-5f) {
            pendX = pendY = 0f;
            lookNanos = 0;
            vx = 0f; vy = 0f;
        }
        lookX = vx;
        lookY = vy;
    }

    private static void key(int code, boolean down) {
        DmActivity.nativePadKey(PAD_DEVICE, code, down);
    }

    /** Sync the held keys with the controls' state: release what is no longer held, press what is new. */
    private void sendKeys() {
        // Keys are gathered in a set, so controls that share a key press it once. Releases are
        // sent before new presses, and K_BUTTON key 0 sends nothing.
        Set<Integer> want = new HashSet<>();
        for (Ctl c : ctls) {
            if (c.pointer < 0) continue;
            // Only buttons and the d-pad produce keys here; a stick's click is sent by release().
            if (c.kind == K_BUTTON && c.key != 0) {
                want.add(c.key);
                continue;
            }
            if (c.kind == K_DPAD) {
                if ((c.dirBits & PadTheme.UP) != 0) want.add(KeyEvent.KEYCODE_DPAD_UP);
                if ((c.dirBits & PadTheme.DOWN) != 0) want.add(KeyEvent.KEYCODE_DPAD_DOWN);
                if ((c.dirBits & PadTheme.LEFT) != 0) want.add(KeyEvent.KEYCODE_DPAD_LEFT);
                if ((c.dirBits & PadTheme.RIGHT) != 0) want.add(KeyEvent.KEYCODE_DPAD_RIGHT);
            }
        }
        if (zoomKey != 0) want.add(zoomKey);
        for (Integer k : new ArrayList<>(sent)) {
            if (!want.contains(k)) {
                key(k, false);
                sent.remove(k);
            }
        }
        boolean pressed = false;
        for (Integer k : want) {
            if (sent.add(k)) {
                pressed = true;
                key(k, true);
                // Only new presses reach mapKeyPressed, so holding the map key toggles map mode
                // once.
                mapKeyPressed(k);
            }
        }
        // Fires once per call and only when a new press went out.
        if (pressed && tick && getContext() instanceof Ticker) ((Ticker) getContext()).padTick();
    }

    /** Send both sticks (right stick plus wheel and touch look) to the native side. */
    private void axes() {
        // The look and zoom are advanced first, so lookX/lookY and zoomKey are current before the
        // axes are sent.
        updateLook();
        updateZoom();
        float rx = 0f, ry = 0f, lx = 0f, ly = 0f;
        for (Ctl c : ctls) {
            if (c.kind != K_STICK) continue;
            float r = box(c)[2];
            // The knob offset is divided by the placed radius, so full deflection is 1 whether or
            // not the base floats.
            float[] s = shape(c.kx / r, c.ky / r);
            if (c.right) { rx = s[0]; ry = s[1]; }
            else { lx = s[0]; ly = s[1]; }
        }
        // The wheel tilt and the look deflection are added onto the right stick, and the sums are
        // clamped to [-1, 1].
        if (wheelOn) { rx += wheelX; ry += wheelY; }
        DmActivity.nativePadAxes(PAD_DEVICE, lx, ly, Math.max(-1f, Math.min(1f, rx + lookX)),
            Math.max(-1f, Math.min(1f, ry + lookY)), 0f, 0f, 0f, 0f);
    }

    /** The wheel is up while the wheel key's button is held. */
    private void updateWheel() {
        // The wheel is up only while some held button sends wheelKey; wheelKey 0 disables it.
        boolean on = false;
        if (wheelKey != 0) {
            for (Ctl c : ctls) {
                if (c.pointer >= 0 && c.kind == K_BUTTON && c.key == wheelKey) { on = true; break; }
            }
        }
        // Switching clears the wheel tilt and any queued look, so aiming motion never spills into
        // the wheel or back.
        if (on != wheelOn) {
            wheelOn = on;
            wheelX = wheelY = 0f;
            lookDx = lookDy = 0f;
            pendX = pendY = 0f;
        }
    }

    @Override
    public void releaseAll() {
        synchronized (lock) { releaseAllLocked(); }
        redraw();
    }

    private void releaseAllLocked() {
        // Every finger is freed, every queued look and zoom is dropped, and every held key is
        // released.
        for (Ctl c : ctls) { c.pointer = -1; c.kx = c.ky = 0; c.dirBits = 0; c.bx = Float.NaN; }
        look.pointer = -1; fireLook.pointer = -1; wheelLook.pointer = -1; lookDx = lookDy = lookX = lookY = pendX = pendY = 0f; lookNanos = 0; menuPtr = -1;
        wheelOn = false; wheelX = wheelY = 0f;
        pinch.pointer = -1; zoomPend = 0f; zoomKey = 0; zoomNanos = 0;
        for (int k : sent) key(k, false);
        sent.clear();
        // Zeroed only outside controller mode; a missing native method is ignored.
        if (!controllerMode) try { DmActivity.nativePadAxes(PAD_DEVICE, 0, 0, 0, 0, 0, 0, 0, 0); } catch (UnsatisfiedLinkError ignored) { }
    }

    private void openMenu() {
        // Only works when the context is a FrontMenu.Owner that currently has a menu.
        if (getContext() instanceof FrontMenu.Owner) {
            FrontMenu m = ((FrontMenu.Owner) getContext()).frontMenu();
            if (m != null) m.open();
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // The whole touch is handled under the lock, then pending look playout is kicked; the
        // redraw request happens outside the lock.
        synchronized (lock) { touch(e); kickPlayout(); }
        redraw();
        return true; // consume every touch
    }

    private void touch(MotionEvent e) {
        // Rebuilt first, so hit-testing uses the layout for the current size and preset.
        ensureBuilt();
        if (edit) { editTouch(e); return; }
        mapPoll();
        // For DOWN and UP events idx is the finger that changed; MOVE walks every finger below.
        int act = e.getActionMasked(), idx = e.getActionIndex(), ptr = e.getPointerId(idx);
        float tx = e.getX(idx), ty = e.getY(idx);
        switch (act) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                Ctl h = hit(tx, ty, false);
                // The gear works in controller mode too, so the menu stays reachable.
                if (h != null && h.kind == K_MENU) {
                    // The gear: a tap opens the menu, a drag moves it
                    h.pointer = ptr; menuPtr = ptr; menuMoved = false;
                    menuX0 = tx; menuY0 = ty;
                    float[] mb = box(h);
                    menuGX = mb[0] - tx; menuGY = mb[1] - ty;
                } else if (!controllerMode) {
                    // A control already held by another finger is not taken over; the touch falls
                    // through to the free-area branch.
                    if (h != null && h.kind == K_STICK && h.pointer < 0) {
                        if (floats(h)) grabFloat(h, ptr, tx, ty); else grab(h, ptr, tx, ty);
                    } else if (h != null && h.kind == K_DPAD && h.pointer < 0) {
                        h.pointer = ptr; dpadAt(h, tx, ty);
                    } else if (h != null && h.kind == K_BUTTON && h.pointer < 0) {
                        h.pointer = ptr;
                        // A look button drives touch look with the same finger, and the wheel
                        // button likewise starts the wheel's look finger.
                        if (h.look && fireLook.pointer < 0) lookStart(fireLook, ptr, tx, ty);
                        if (wheelKey != 0 && h.key == wheelKey && wheelLook.pointer < 0) lookStart(wheelLook, ptr, tx, ty);
                    } else {
                        Ctl m;
                        // Order for an uncaptured touch: the floating stick if it is free and the
                        // touch is in its zone, then free look (always allowed in map mode), then
                        // a pinch finger if a look finger already exists.
                        if (h == null && floatOn && (m = moveCtl()) != null && m.pointer < 0 && visible(m) && inFloatZone(m, tx, ty)) {
                            grabFloat(m, ptr, tx, ty);
                        } else if ((lookOn || mapMode()) && look.pointer < 0) {
                            lookStart(look, ptr, tx, ty);
                        } else if (h == null && mapMode() && zoomInKey != 0 && look.pointer >= 0 && pinch.pointer < 0) {
                            lookStart(pinch, ptr, tx, ty); // second finger while looking = pinch-to-zoom
                            // pinchD is the spread baseline; gathered look is dropped so it does
                            // not flush as the pinch starts.
                            pinchD = pinchDist(); lookDx = lookDy = 0f;
                        }
                    }
                }
                // Only touches that hit nothing and were not taken by the floating stick reach the
                // FPS overlay.
                if (h == null && !holds(ptr)) fpsView.pressDown(ptr, tx, ty);
                break;
            }
            case MotionEvent.ACTION_MOVE: { // every finger in the event, not just idx
                for (int j = 0; j < e.getPointerCount(); j++) {
                    int pj = e.getPointerId(j); float xj = e.getX(j), yj = e.getY(j);
                    for (Ctl c : ctls) {
                        if (c.pointer != pj) continue;
                        if (c.kind == K_STICK) moveStick(c, xj, yj);
                        else if (c.kind == K_DPAD) dpadAt(c, xj, yj);
                        else if (c.kind == K_MENU && pj == menuPtr) menuDrag(c, xj, yj);
                    }
                    // During a pinch neither finger produces look; both only update their
                    // positions for pinchDist.
                    if (pj == pinch.pointer) {
                        pinch.x = xj; pinch.y = yj;
                    } else if (pj == look.pointer && pinch.pointer >= 0) {
                        look.x = xj; look.y = yj; // pinching: the look finger only tracks
                    } else {
                        Look lk = pj == look.pointer ? look
                            : pj == fireLook.pointer ? fireLook
                            : pj == wheelLook.pointer ? wheelLook : null;
                        if (lk != null) {
                            int hs = e.getHistorySize();
                            for (int s = 0; s < hs; s++) lookMove(lk, e.getHistoricalX(j, s), e.getHistoricalY(j, s));
                            lookMove(lk, xj, yj);
                        }
                    }
                }
                // Example: the fingers spread 20 dp apart between moves, adding 0.12 s of zoom-in,
                // clamped to ±0.2 s.
                if (pinch.pointer >= 0 && look.pointer >= 0) {
                    float pd = pinchDist();
                    zoomPend = Math.max(-PINCH_MAX_S, Math.min(PINCH_MAX_S,
                        zoomPend + (pd - pinchD) * PINCH_S_PER_DP));
                    pinchD = pd;
                }
                flushLook();
                fpsView.pressMove(e);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // UP and CANCEL end every finger; POINTER_UP ends only the one that lifted.
                boolean all = act != MotionEvent.ACTION_POINTER_UP;
                for (Ctl c : ctls) {
                    if (c.pointer < 0 || (c.pointer != ptr && !all)) continue;
                    if (c.kind == K_STICK) release(c);
                    else if (c.kind == K_MENU) {
                        // a dragged gear keeps its place; a tap opens the menu
                        if (menuMoved) savePlaces();
                        else if (act != MotionEvent.ACTION_CANCEL && c.pointer == ptr) post(this::openMenu);
                        c.pointer = -1; menuPtr = -1;
                    } else { c.pointer = -1; c.dirBits = 0; }
                }
                if (ptr == pinch.pointer || all) {
                    pinch.pointer = -1;
                } else if (ptr == look.pointer && pinch.pointer >= 0) {
                    // the look finger lifted while pinching: the pinch finger keeps looking
                    look.pointer = pinch.pointer; look.x = pinch.x; look.y = pinch.y;
                    pinch.pointer = -1;
                }
                if (ptr == look.pointer || all) look.pointer = -1;
                if (ptr == fireLook.pointer || all) fireLook.pointer = -1;
                if (ptr == wheelLook.pointer || all) wheelLook.pointer = -1;
                fpsView.pressUp(ptr, all);
                break;
            }
        }
        // After every event the wheel, held keys and axes are re-sent from the new state;
        // controller mode leaves the native input alone.
        if (!controllerMode) { updateWheel(); sendKeys(); axes(); }
    }

    /** Does any control hold this pointer? */
    private boolean holds(int ptr) {
        for (Ctl c : ctls) if (c.pointer == ptr) return true;
        return false;
    }

    private void menuDrag(Ctl c, float tx, float ty) {
        // Example: on a 1080-px-high view the gear must move 21.6 px before it follows the finger;
        // after that it follows with no threshold.
        if (!menuMoved && Math.hypot(tx - menuX0, ty - menuY0) < getHeight() * DRAG_SLOP) return;
        menuMoved = true;
        // Stored as a 0..1 fraction; box() then keeps the gear fully on screen.
        c.px = Math.max(0, Math.min(1, (tx + menuGX) / getWidth()));
        c.py = Math.max(0, Math.min(1, (ty + menuGY) / getHeight()));
    }

    private void edSnapshot() {
        // Arrays are index-aligned with ctls, so Cancel restores them by position.
        edSaved = new float[ctls.size()][];
        edLabels = new String[ctls.size()];
        for (int i = 0; i < ctls.size(); i++) {
            Ctl c = ctls.get(i);
            edSaved[i] = new float[]{c.px, c.py, c.ps, c.hidden ? 1 : 0};
            edLabels[i] = c.custom;
        }
    }

    /** Enter the layout editor and snapshot the placement Cancel rolls back to. */
    @Override
    public void startEdit(Runnable onDone) {
        synchronized (lock) {
            // Held play input is released first, so no key stays down while editing.
            ensureBuilt(); releaseAllLocked();
            edit = true; edSel = null; edPtr = -1; edPtr2 = -1;
            editDone = onDone;
            edSnapshot();
            Log.i("dm", "[java] layout editor open (" + preset + ")");
        }
        fpsShown();
        redraw();
    }

    @Override
    public boolean editing() { return edit; }

    /** Leave the editor: save persists the placement, cancel restores the snapshot. Runs the done callback once. */
    @Override
    public void endEdit(boolean save) {
        synchronized (lock) {
            if (!edit) return;
            if (save) {
                savePlaces();
            } else {
                // Restores by index; the bound on edSaved covers a list that changed size since
                // the snapshot.
                for (int i = 0; i < ctls.size() && i < edSaved.length; i++) {
                    Ctl c = ctls.get(i);
                    c.px = edSaved[i][0]; c.py = edSaved[i][1]; c.ps = edSaved[i][2]; c.hidden = edSaved[i][3] != 0;
                    c.custom = edLabels[i];
                }
            }
            edit = false; edSel = null;
        }
        fpsShown();
        redraw();
        Log.i("dm", "[java] layout editor " + (save ? "saved" : "cancelled"));
        // The callback is cleared before running and runs outside the lock, so it fires once even
        // if it calls back into the pad.
        Runnable cb = editDone; editDone = null;
        if (cb != null) cb.run();
    }

    @Override
    public void resetLayout() {
        synchronized (lock) {
            ensureBuilt();
            // Defaults are written straight to prefs, which removes every saved key for this
            // layout.
            for (Ctl c : ctls) toDefault(c);
            savePlaces();
        }
        redraw();
    }

    // Editor buttons, one row across the top.
    private RectF edButton(int i) {
        // Example: 2400×1080 at density 2.75 gives a 21.6-px gap and buttons min(183.6, 237.7) =
        // 183.6 px wide; the row is 1825.2 px, so it starts at x = 287.4.
        float h = getHeight(), pw = getWidth();
        float gap = h * 0.02f, avail = pw - 32 * dp;
        float bh = Math.min(h * 0.17f, (avail - gap * (ED_BUTTONS - 1)) / ED_BUTTONS), top = h * 0.035f;
        float l = (pw - (ED_BUTTONS * bh + gap * (ED_BUTTONS - 1))) / 2f;
        return new RectF(l + i * (bh + gap), top, l + i * (bh + gap) + bh, top + h * 0.085f);
    }

    private int edButtonAt(float x, float y) {
        for (int i = 0; i < ED_BUTTONS; i++) if (edButton(i).contains(x, y)) return i;
        return -1;
    }

    private void edToggleSplit() {
        // Current placements are saved before the rebuild so they survive it; the split pref is
        // written at once, so Cancel does not undo the toggle.
        savePlaces();
        split ^= true;
        prefs().edit().putBoolean("split", split).apply();
        Log.i("dm", "[java] layout editor: " + (split ? "every button on its own" : "ABXY and d-pad grouped"));
        build(builtFor);
        // The snapshot is retaken on the new controls, so Cancel rolls back only to this point.
        edSel = null; edGroup.clear(); edSnapshot();
    }

    private boolean edCanHide() {
        // True when the selection includes anything but the gear.
        if (edSel == null) return false;
        for (Ctl c : ctls) if (inSel(c) && c.kind != K_MENU) return true; // the gear never hides
        return false;
    }

    /** Every selected hideable control is already hidden. */
    private boolean edSelHidden() {
        if (edSel == null) return false;
        boolean any = false;
        for (Ctl c : ctls) if (inSel(c) && c.kind != K_MENU) {
            if (!c.hidden) return false;
            any = true;
        }
        return any;
    }

    private void edToggleHide() {
        if (!edCanHide()) return;
        // If every selected control is hidden they are all shown, otherwise they are all hidden.
        boolean hide = !edSelHidden();
        for (Ctl c : ctls) if (inSel(c) && c.kind != K_MENU) c.hidden = hide;
        Log.i("dm", "[java] layout editor: " + edSel.name + (hide ? " hidden" : " shown"));
    }

    private String edTitle(Ctl c) {
        // Known controls get fixed titles in the two languages; other buttons show their custom
        // label followed by the built-in one.
        boolean ru = Ui.ru(getContext());
        switch (c.name) {
            case "dpad": return ru ? "Крестовина" : "D-pad";
            case "ls": return ru ? "L3 (нажатие левого стика)" : "L3 (left stick click)";
            case "rs": return ru ? "R3 (нажатие правого стика)" : "R3 (right stick click)";
            case "stick_l": return ru ? "Левый стик" : "Left stick";
            case "stick_r": return ru ? "Правый стик" : "Right stick";
            default: return c.custom != null ? c.custom + " (" + c.label + ")" : c.label;
        }
    }

    /** Bring a hidden control back: user-hidden ones first, then the hidden-by-default ones. */
    private void edAdd() {
        // The first pass collects controls the user hid, the second controls hidden by default
        // (L3/R3), so the list shows user-hidden ones first.
        List<Ctl> pick = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++)
            for (Ctl c : ctls)
                if (c.hidden && c.kind != K_MENU && c.defHidden == (pass == 1)) pick.add(c);
        // a group is offered once
        List<String> labels = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        List<Ctl> uniq = new ArrayList<>();
        for (Ctl c : pick) {
            if (c.group != null) {
                // Only the first member of a group is offered, under the label "A B X Y", and
                // choosing it shows the whole group.
                if (ids.contains(c.group)) continue;
                ids.add(c.group);
            }
            uniq.add(c);
            labels.add(c.group != null ? "A B X Y" : edTitle(c));
        }
        Context ui = getContext();
        PadEdit.addMenu(ui, Ui.t(ui, "Добавить кнопку", "Add a button"),
            labels.toArray(new String[0]),
            Ui.t(ui, "Все кнопки уже на экране", "Every button is already shown"), i -> {
                synchronized (lock) {
                    // The dialog can outlive editing or a rebuild, so the choice is checked
                    // against the live list before use.
                    if (!edit || i < 0 || i >= uniq.size() || !ctls.contains(uniq.get(i))) return;
                    edSel = uniq.get(i);
                    for (Ctl c : ctls) if (inSel(c) && c.kind != K_MENU) c.hidden = false;
                    Log.i("dm", "[java] layout editor: added " + edSel.name);
                }
                redraw();
            });
    }

    /** Give the selected button its own label; empty restores the default. */
    private void edRename() {
        Ctl c = edSel;
        Context ui = getContext();
        // Only buttons can be renamed; for any other selection a toast asks for a button.
        if (c == null || c.kind != K_BUTTON) {
            Toast.makeText(ui, Ui.t(ui, "Сначала выберите кнопку", "Choose a button first"),
                Toast.LENGTH_SHORT).show();
            return;
        }
        PadEdit.rename(ui, Ui.t(ui, "Имя кнопки", "Button name"),
            Ui.t(ui, "До 8 символов; пусто — как было (" + c.label + ")",
                "Up to 8 characters; empty = the default (" + c.label + ")"),
            c.custom, c.label, Ui.t(ui, "Готово", "OK"),
            Ui.t(ui, "По умолчанию", "Default"), Ui.t(ui, "Отмена", "Cancel"), t -> {
                synchronized (lock) {
                    // Runs later from the dialog, so the control must still be in the live list
                    // while the editor is open.
                    if (!edit || !ctls.contains(c)) return;      // editing ended while the dialog was open
                    c.custom = PadEdit.clean(t);
                }
                Log.i("dm", "[java] layout editor: " + c.name + " label "
                    + (c.custom == null ? "default" : "set"));
                redraw();
                });
    }

    /**
     * Scale is kept within 0.5..2.5 times the built size.
     */
    private void edResize(Ctl c, float nps) { c.ps = Math.max(0.5f, Math.min(2.5f, nps)); }

    private void edPlace(Ctl c, float cx, float cy) {
        // Stored as fractions of the view, clamped to 0..1; box() then clamps the control fully on
        // screen.
        c.px = Math.max(0, Math.min(1, cx / getWidth()));
        c.py = Math.max(0, Math.min(1, cy / getHeight()));
    }

    /** Collect the control and its group with their start positions and sizes. */
    private void edGrab(Ctl s) {
        // Each member's on-screen center and starting scale are recorded, with their centroid used
        // for group scaling.
        edGroup.clear();
        if (s != null) for (Ctl c : ctls)
            if (c == s || (s.group != null && s.group.equals(c.group))) edGroup.add(c);
        edStart = new float[edGroup.size()][];
        edCY = edCX = 0;
        for (int i = 0; i < edGroup.size(); i++) {
            Ctl c = edGroup.get(i);
            float[] b = box(c);
            edStart[i] = new float[]{b[0], b[1], c.ps};
            edCX += b[0]; edCY += b[1];
        }
        if (!edGroup.isEmpty()) { edCX /= edGroup.size(); edCY /= edGroup.size(); }
    }

    /** Move every group member by the same delta from its start. */
    private void edMoveGroup(float dx, float dy) {
        for (int i = 0; i < edGroup.size(); i++) {
            Ctl c = edGroup.get(i);
            float[] s = edStart[i];
            // Every member moves by the same delta from its start, so a group keeps its shape.
            edPlace(c, s[0] + dx, s[1] + dy);
        }
    }

    /** Scale every member from its start size; a group also spreads about its center. */
    private void edScaleGroup(float k) {
        for (int i = 0; i < edGroup.size(); i++) {
            Ctl c = edGroup.get(i);
            edResize(c, edStart[i][2] * k);
            // r is the ratio after clamping, so spacing follows the size actually applied.
            // Example: start 2.0 × 1.5 gives 3.0, clamped to 2.5, so r = 1.25.
            float r = c.ps / edStart[i][2];
            if (edGroup.size() > 1) {
                edPlace(c, edCX + (edStart[i][0] - edCX) * r,
                    edCY + (edStart[i][1] - edCY) * r);
            }
        }
    }

    /** Editor touch: palette buttons, drag to move, a second finger to resize. */
    private void editTouch(MotionEvent e) {
        int act = e.getActionMasked(), idx = e.getActionIndex();
        switch (act) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int ptr = e.getPointerId(idx);
                float tx = e.getX(idx), ty = e.getY(idx);
                int b = edButtonAt(tx, ty);
                // A palette press is only recorded here and acts on release; it is ignored while a
                // drag finger is down.
                if (b >= 0 && edPtr < 0) { edBtnDown = b; edPtr = ptr; redraw(); break; }
                // A second finger during a drag starts a resize: edD0 is the spread and edGrab
                // records fresh start sizes.
                if (edPtr >= 0 && edSel != null && edPtr2 < 0 && edBtnDown < 0) {
                    int fi = e.findPointerIndex(edPtr); // second finger: resize
                    if (fi >= 0) {
                        edD0 = (float) Math.hypot(tx - e.getX(fi), ty - e.getY(fi));
                        edPtr2 = ptr; edS0 = edSel.ps; edGrab(edSel);
                        break;
                    }
                }
                if (edPtr < 0) {                                          // select + drag
                    Ctl c = hit(tx, ty, true);
                    // A touch on empty space clears the selection and starts no drag.
                    edSel = c; edPtr = c != null ? ptr : -1; edBtnDown = -1;
                    if (c != null) { float[] r = box(c); edGX = r[0] - tx; edGY = r[1] - ty; edGrab(c); }
                    redraw();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                if (edPtr >= 0 && edBtnDown < 0 && edSel != null) {
                    int fi = e.findPointerIndex(edPtr), fi2 = edPtr2 >= 0 ? e.findPointerIndex(edPtr2) : -1;
                    // Resizing needs a spread over one pixel, so the ratio never divides by a
                    // near-zero start.
                    if (fi >= 0 && fi2 >= 0 && edD0 > 1f) { // both fingers: their spread decides the size
                        edScaleGroup((float) Math.hypot(e.getX(fi) - e.getX(fi2), e.getY(fi) - e.getY(fi2)) / edD0);
                    } else if (fi >= 0) {
                        // The delta is the finger plus the grab offset minus the selected member's
                        // start center, and the whole group moves by it.
                        int gi = edGroup.indexOf(edSel);
                        if (gi >= 0)
                            edMoveGroup(e.getX(fi) + edGX - edStart[gi][0],
                                e.getY(fi) + edGY - edStart[gi][1]);
                    }
                    redraw();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                int ptr = e.getPointerId(idx);
                if (ptr == edPtr2) { // second finger lifted: keep dragging with the first
                    edPtr2 = -1;
                    if (edSel != null) {
                        // The group is regrabbed at its current sizes and the offset is
                        // recomputed, so dragging resumes without a jump.
                        edGrab(edSel);
                        int fi = e.findPointerIndex(edPtr), gi = edGroup.indexOf(edSel);
                        if (fi >= 0 && gi >= 0) { edGX = edStart[gi][0] - e.getX(fi); edGY = edStart[gi][1] - e.getY(fi); }
                    }
                } else if (ptr == edPtr || act == MotionEvent.ACTION_CANCEL) {
                    int b = edBtnDown;
                    edPtr2 = -1; edPtr = -1; edBtnDown = -1;
                    // A palette action fires only if the finger lifts over the same button it
                    // pressed, and never on CANCEL.
                    if (b >= 0 && act != MotionEvent.ACTION_CANCEL && b == edButtonAt(e.getX(idx), e.getY(idx))) {
                        switch (b) {
                            case 0: case 1: // − / +: the selection, or every control if none
                                float s = b == 1 ? 1.1f : 1f / 1.1f;
                                if (edSel != null) {
                                    edGrab(edSel); edScaleGroup(s);
                                } else for (Ctl c : ctls) edResize(c, c.ps * s);
                                break;
                            case ED_SPLIT: edToggleSplit(); break;
                            case ED_HIDE: edToggleHide(); break;
                            case ED_CANCEL: endEdit(false); return;
                            // Reset changes only the live controls; it is persisted by Save or
                            // rolled back by Cancel.
                            case ED_RESET: for (Ctl c : ctls) toDefault(c); edSel = null; break;
                            case ED_ADD: post(this::edAdd); break; // dialogs open after this event
                            case ED_RENAME: post(this::edRename); break;
                            default: endEdit(true); return; // Save
                        }
                    }
                    redraw();
                }
                break;
            }
        }
    }

    /**
     * The window path: it returns at once while a surface paints, and otherwise keeps requesting
     * animation frames and re-sending axes while look or zoom is pending.
     */
    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (surface != null) return; // the surface draws the pad
        ensureBuilt();
        if (playing()) { axes(); postInvalidateOnAnimation(); }
        drawPad(c);
    }

    /** With a surface, keep pending look/zoom playing out on animation frames. */
    private void kickPlayout() {
        if (surface == null || playoutPosted || !playing()) return;
        playoutPosted = true;
        postOnAnimation(playout);
    }

    /**
     * With a surface the rebuild happens here, since onDraw will not run; the window path rebuilds
     * in onDraw.
     */
    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (surface != null) {
            synchronized (lock) { ensureBuilt(); }
            redraw();
        }
    }

    /**
     * PadSurface synchronizes on this, so painting never sees a half-updated touch or editor
     * state.
     */
    @Override public Object paintLock() { return lock; }

    /**
     * Long.MIN_VALUE stands for "no frame": it is returned for a zero size or a stale layout and
     * is never used as a real hash. A stale layout posts a rebuild on the UI thread instead of
     * rebuilding here.
     */
    @Override public long paintSignature() {
        int gw = getWidth(), gh = getHeight();
        if (gw <= 0 || gh <= 0) return Long.MIN_VALUE;
        if (builtFor != wantLayout()) {
            // layout out of date: rebuild on the UI thread and skip this frame
            post(() -> { synchronized (lock) { ensureBuilt(); } redraw(); });
            return Long.MIN_VALUE;
        }
        long h = globalSig();
        h = h * 31 + fpsSig();
        for (Ctl c : ctls) h = h * 31 + ctlSig(c);
        return h == Long.MIN_VALUE ? Long.MIN_VALUE + 1 : h;
    }

    /** Everything outside a single control's own state that affects the picture. */
    private long globalSig() {
        // Flags are packed as bits (edit 1, controller 2, shown 4, fps 8, split 16) with gearMode
        // shifted above them.
        long h = 17;
        h = h * 31 + getWidth();
        h = h * 31 + getHeight();
        h = h * 31 + builtFor;
        h = h * 31 + ctls.size(); h = h * 31 + ctlsGen;
        h = h * 31 + ((edit ? 1 : 0) | (controllerMode ? 2 : 0) | (shown ? 4 : 0) | (showFps ? 8 : 0)
            | (split ? 16 : 0) | (gearMode << 5));
        h = h * 31 + Float.floatToIntBits(opacity);
        h = h * 31 + Float.floatToIntBits(sizeK);
        h = h * 31 + gearAlpha;
        h = h * 31 + skinPack.hashCode();
        h = h * 31 + preset.hashCode();
        h = h * 31 + (edSel == null ? -1 : ctls.indexOf(edSel));
        h = h * 31 + edBtnDown;
        h = h * 31 + (legacyFps ? 1 : 0);
        return h;
    }

    /** The pad-drawn FPS line's inputs. */
    private long fpsSig() {
        // A constant while the FPS line is not drawn, so stat updates then cause no repaint.
        long h = 3;
        if (showFps && legacyFps && !edit) {
            for (float v : fstats) h = h * 31 + Float.floatToIntBits(v);
            h = h * 31 + Float.floatToIntBits(safeLeft + cornerR * 7f + cornerCx * 13f + cornerCy * 17f);
        }
        return h;
    }

    private static long ctlSig(Ctl c) {
        // Covers only live per-control state; layout-wide inputs such as size and opacity are in
        // globalSig.
        long h = 7;
        h = h * 31 + (c.pointer >= 0 ? 1 : 0);
        h = h * 31 + c.dirBits;
        h = h * 31 + Float.floatToIntBits(c.kx);
        h = h * 31 + Float.floatToIntBits(c.ky);
        h = h * 31 + Float.floatToIntBits(c.bx);
        h = h * 31 + Float.floatToIntBits(c.by);
        h = h * 31 + Float.floatToIntBits(c.px);
        h = h * 31 + Float.floatToIntBits(c.py);
        h = h * 31 + Float.floatToIntBits(c.ps);
        h = h * 31 + (c.hidden ? 1 : 0);
        h = h * 31 + (c.custom != null ? c.custom.hashCode() : 0);
        return h;
    }

    /**
     * Scratch bounds reused for each control during damage and painted passes.
     */
    private final float[] cb = new float[4];
    private final PadSurface.Damage damage = new PadSurface.Damage();

    /** Screen bounds {l, t, r, b} of everything drawn for a control, with a small margin. */
    private void ctlBounds(Ctl c, float[] out) {
        // Starts as an inverted box so the min/max updates below grow it from nothing.
        out[0] = out[1] = Float.MAX_VALUE;
        out[2] = out[3] = -Float.MAX_VALUE;
        // A control that is not drawn gets an empty box at the origin.
        if (!edit && !visible(c)) {
            out[0] = out[1] = out[2] = out[3] = 0f;
            return;
        }
        float[] b = c.kind == K_STICK && !edit ? stickBox(c) : box(c);
        float cx = b[0], cy = b[1], hw = b[2], hh = b[3];
        // Classic shoulder buttons and the gear get skin faces 1.6 times wider than their box.
        float faceW = !c.win && (c.name.equals("l") || c.name.equals("r") || c.name.equals("zl")
            || c.name.equals("zr") || c.kind == K_MENU) ? b[2] * 1.6f : hw;
        // With stable boxes a stick reports its bounds at both knob extremes, so knob motion never
        // changes its damage area.
        boolean stable = c.kind == K_STICK && PadSurface.stableBoxes;
        if (c.kind == K_STICK) {
            float r = b[2], knob = 0.42f * r;
            if (stable) {
                out[0] = cx - r - knob;
                out[1] = cy - r - knob;
                out[2] = cx + r + knob;
                out[3] = cy + r + knob;
            } else {
                out[0] = Math.min(cx - r, c.kx + cx - knob);
                out[1] = Math.min(cy - r, c.ky + cy - knob);
                out[2] = Math.max(cx + r, cx + c.kx + knob);
                out[3] = Math.max(r + cy, cy + c.ky + knob);
            }
        } else {
            out[0] = cx - hw;
            out[1] = cy - hh;
            out[2] = cx + hw;
            out[3] = cy + hh;
        }
        // Skin faces can draw beyond the box, so skin.bounds widens the area; a custom label uses
        // the classic drawing and skips this.
        if (c.custom == null) {
            float r = b[2];
            if (stable) { // both knob extremes
                skin.bounds(c.name, b[0], b[1], faceW, b[3], -1f, -1f, getHeight(), out);
                skin.bounds(c.name, b[0], b[1], faceW, b[3], 1f, 1f, getHeight(), out);
            } else {
                skin.bounds(c.name, b[0], b[1], faceW, b[3], c.kind == K_STICK ? c.kx / r : 0f,
                    c.kind == K_STICK ? c.ky / r : 0f, getHeight(), out);
            }
        }
        // A margin of 3 dp plus 2 px covers antialiasing and stroke width.
        float pad = dp * 3f + 2f;
        out[0] -= pad;
        out[1] -= pad;
        out[2] += pad;
        out[3] += pad;
    }

    private float fpsBottom() { return dp * 22f + 2f; }

    /**
     * Returns false to request a full frame, which happens in the editor or when the tracker
     * cannot give a union; otherwise out is the changed area clipped to the view.
     */
    @Override public boolean damage(Rect out) {
        if (edit) return false; // full frame
        skin.select(skinPack, PadSkin.layoutFor(getWidth(), getHeight()));
        PadSurface.Damage dmg = damage;
        dmg.begin(globalSig(), ctls.size() + 1);
        for (int i = 0; i < ctls.size(); i++) {
            Ctl c = ctls.get(i);
            ctlBounds(c, cb);
            dmg.item(i, ctlSig(c), cb[0], cb[1], cb[2], cb[3]);
        }
        // The FPS line is tracked as one extra item covering a fixed band at the top.
        dmg.item(ctls.size(), fpsSig(), 0, 0, getWidth(), fpsBottom()); // the FPS line's band
        if (!dmg.done()) return false;
        float[] b = dmg.u;
        out.set((int) Math.floor(b[0]), (int) Math.floor(b[1]), (int) Math.ceil(b[2]), (int) Math.ceil(b[3]));
        if (!out.isEmpty() && !out.intersect(0, 0, getWidth(), getHeight())) out.setEmpty();
        return true;
    }

    @Override public boolean painted(Rect clip, boolean full) {
        PadSurface.Damage dmg = damage;
        if (edit) { dmg.reset(); return true; }
        // Records what was drawn in this frame's clip so the next damage() pass compares against
        // it; the editor clears the tracker.
        dmg.start(globalSig(), ctls.size() + 1, full, clip.left, clip.top, clip.right, clip.bottom);
        for (int i = 0; i < ctls.size(); i++) {
            Ctl c = ctls.get(i);
            ctlBounds(c, cb);
            dmg.put(i, ctlSig(c), cb[0], cb[1], cb[2], cb[3]);
        }
        dmg.put(ctls.size(), fpsSig(), 0, 0, getWidth(), fpsBottom());
        return dmg.end();
    }

    @Override public void paint(Canvas c) { drawPad(c); }

    private void drawPad(Canvas c) {
        // The FPS line is drawn first so controls paint over it; the editor dims the whole view
        // before drawing controls.
        if (!edit) drawFps(c);
        skin.select(skinPack, PadSkin.layoutFor(getWidth(), getHeight()));
        if (edit) c.drawColor(0x55000000);
        for (Ctl ctl : ctls) {
            if (ctl.kind != K_MENU && (edit || visible(ctl))) drawCtl(c, ctl);
        }
        for (Ctl ctl : ctls) {
            // A second pass draws the gear last so it stays on top of overlapping controls.
            if (ctl.kind == K_MENU) drawCtl(c, ctl); // the gear on top
        }
        if (edit) drawEditor(c);
    }

    private float alphaOf(Ctl c) {
        if (c.kind == K_MENU) {
            // A held gear is fully opaque; in faded mode it otherwise uses gearAlpha.
            if (c.pointer >= 0) return 1f;
            if (gearMode == GEAR_FADED) return gearAlpha / 100f;
            return 1f;
        }
        // In the editor controls show at least 70% opacity, the selection is fully opaque and
        // hidden controls drop to 40%. Example: opacity 0.3 on a hidden, unselected control gives
        // 0.7 × 0.4 = 0.28.
        float base = edit ? Math.max(opacity, 0.7f) : opacity;
        return (edit && inSel(c) ? 1f : base) * (edit && c.hidden ? 0.4f : 1f);
    }

    /** The control is the editor's selection or in its group. */
    private boolean inSel(Ctl c) {
        return edSel != null && (c == edSel || edSel.group != null && edSel.group.equals(c.group));
    }

    private void drawCtl(Canvas canvas, Ctl c) {
        // Outside the editor a floating stick is drawn at its live base; in the editor at its
        // placed spot.
        float[] b = c.kind == K_STICK && !edit ? stickBox(c) : box(c);
        float a = alphaOf(c);
        boolean pressed = c.pointer >= 0;
        float r = b[2];
        float nx = c.kind == K_STICK ? c.kx / r : 0f;
        float ny = c.kind == K_STICK ? c.ky / r : 0f;
        float skinAlpha = a * (c.kind == K_MENU ? 1f : skin.packAlpha());
        float faceW = !c.win && (c.name.equals("l") || c.name.equals("r") || c.name.equals("zl")
            || c.name.equals("zr") || c.kind == K_MENU) ? 1.6f * b[2] : b[2];
        // A custom label forces the classic drawing, which shows text; the skin face is tried
        // first otherwise.
        if (c.custom == null
            && skin.draw(canvas, c.name, b[0], b[1], faceW, b[3], pressed, c.dirBits, nx, ny, skinAlpha, getHeight())) {
            strike(canvas, c, b);
            return;
        }
        drawClassic(canvas, c, b, a, pressed);
        strike(canvas, c, b);
    }

    /** Editor: a hidden control is struck through. */
    private void strike(Canvas canvas, Ctl c, float[] b) {
        if (edit && c.hidden) {
            // The line runs from lower left to upper right over three quarters of the smaller
            // half-size.
            float d = Math.min(b[2], b[3]) * 0.75f;
            line.setColor(0xFFFF5050);
            line.setAlpha(224);
            line.setStrokeWidth(dp * 2f);
            canvas.drawLine(b[0] - d, b[1] + d, b[0] + d, b[1] - d, line);
        }
    }

    /** Plain drawing for controls without a skin face. */
    private void drawClassic(Canvas canvas, Ctl c, float[] b, float a, boolean pressed) {
        float cx = b[0], cy = b[1];
        line.setColor(0x90FFFFFF);
        line.setAlpha(Math.round(144f * a));
        text.setColor(0xD0FFFFFF);
        text.setAlpha(Math.round(208f * a));
        if (c.kind == K_STICK) {
            float r = b[2];
            fill.setColor(0x20FFFFFF);
            fill.setAlpha(Math.round(32f * a));
            canvas.drawCircle(cx, cy, r, fill);
            canvas.drawCircle(cx, cy, r, line);
            fill.setColor(pressed ? 0x80FFFFFF : 0x40FFFFFF);
            fill.setAlpha(Math.round((pressed ? 128 : 64) * a));
            canvas.drawCircle(cx + c.kx, cy + c.ky, r * 0.42f, fill);
            return;
        }
        if (c.kind == K_DPAD) {
            float r = b[2];
            // The arrow circles scale with the box: a classic half-size of 74 units gives offsets
            // of 50 and circles of radius 24, matching the split d-pad buttons.
            float off = GAP * r / 74f;
            float kr = r - off;
            text.setTextSize(Math.max(dp * 10f, 0.62f * kr));
            float[][] offs = {{0, -off}, {off, 0}, {0, off}, {-off, 0}};
            String[] arrows = {"\u2191", "\u2192", "\u2193", "\u2190"};
            int[] bits = {PadTheme.UP, PadTheme.RIGHT, PadTheme.DOWN, PadTheme.LEFT};
            for (int i = 0; i < 4; i++) {
                boolean on = pressed && (c.dirBits & bits[i]) != 0;
                fill.setColor(on ? 0x80FFFFFF : 0x30FFFFFF);
                fill.setAlpha(Math.round((on ? 128 : 48) * a));
                canvas.drawCircle(offs[i][0] + cx, offs[i][1] + cy, kr, fill);
                canvas.drawCircle(offs[i][0] + cx, offs[i][1] + cy, kr, line);
                canvas.drawText(arrows[i], offs[i][0] + cx, offs[i][1] + cy + text.getTextSize() * 0.35f, text);
            }
            return;
        }
        // Look buttons get a reddish tint while idle; pressed controls of every kind share the
        // bright fill.
        int color = pressed ? 0x80FFFFFF : c.look ? 0x40FF6040 : 0x30FFFFFF;
        fill.setColor(color);
        // The color's own alpha is scaled by the control's alpha, since setColor resets the
        // paint's alpha.
        fill.setAlpha(Math.round((color >>> 24 & 0xff) * a));
        // Text stays between 10 dp and 15 dp times the size slider, and below three quarters of
        // the smaller half-size.
        text.setTextSize(Math.max(10f * dp, Math.min(dp * 15f * sizeK, Math.min(b[2], b[3]) * 0.75f)));
        if (b[2] == b[3]) {
            canvas.drawCircle(cx, cy, b[2], fill);
            canvas.drawCircle(cx, cy, b[2], line);
        } else {
            RectF rr = new RectF(cx - b[2], cy - b[3], b[2] + cx, b[3] + cy);
            float cr = Math.min(b[2], b[3]);
            canvas.drawRoundRect(rr, cr, cr, fill);
            canvas.drawRoundRect(rr, cr, cr, line);
        }
        String s = c.custom != null ? c.custom : c.label;
        float w2 = b[2], h2 = b[3];
        // Circles allow 1.7 times the radius for the label; elongated boxes allow their width
        // minus a rounded-end margin.
        PadEdit.fit(text, s, w2 == h2 ? w2 * 1.7f : 2f * w2 - Math.min(w2, h2) * 0.6f);
        canvas.drawText(s, cx, cy + text.getTextSize() * 0.35f, text);
    }

    /** Editor palette, selection outline and hint line. */
    private void drawEditor(Canvas canvas) {
        // Both label sets are index-aligned with the ED_* constants, so the text matches the
        // action handled in editTouch.
        boolean ru = Ui.ru(getContext());
        boolean selHidden = edSelHidden();
        boolean canHide = edCanHide();
        boolean canRename = edSel != null && edSel.kind == K_BUTTON;
        String[] labels;
        if (ru) {
            labels = new String[]{"\u2212", "+", split ? "Раздельно" : "Группами",
                selHidden ? "Показать" : "Скрыть", "Добавить\u2026", "Имя\u2026",
                "Сброс", "Отмена", "Сохранить"};
        } else {
            labels = new String[]{"\u2212", "+", split ? "Separate" : "Grouped",
                selHidden ? "Show" : "Hide", "Add\u2026", "Rename\u2026",
                "Reset", "Cancel", "Save"};
        }
        for (int i = 0; i < ED_BUTTONS; i++) {
            RectF r = edButton(i);
            // The pressed button is highlighted, and Save (index 8) has its own color.
            fill.setColor(i == edBtnDown ? 0xFF1FB6C9 : i == 8 ? 0xE0157C8A : 0xD0202833);
            line.setColor(0xFF7FE3F0);
            line.setStrokeWidth(dp * 1.5f);
            float rad = r.height() / 2f;
            canvas.drawRoundRect(r, rad, rad, fill);
            canvas.drawRoundRect(r, rad, rad, line);
            text.setTextSize(getHeight() * 0.04f);
            PadEdit.fit(text, labels[i], r.width() * 0.9f);
            text.setColor(0xFFFFFFFF);
            // Hide and Rename are dimmed when they would do nothing for the current selection.
            text.setAlpha(i == ED_HIDE && !canHide || i == ED_RENAME && !canRename ? 96 : 255);
            canvas.drawText(labels[i], r.centerX(), r.centerY() + text.getTextSize() * 0.35f, text);
        }
        if (edSel != null) {
            // The outline surrounds the union of every selected box, so a group is framed as one.
            float right = -Float.MAX_VALUE, left = Float.MAX_VALUE, top = Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
            for (Ctl c : ctls) {
                if (inSel(c)) {
                    float[] b = box(c);
                    left = Math.min(left, b[0] - b[2]);
                    top = Math.min(top, b[1] - b[3]);
                    right = Math.max(right, b[0] + b[2]);
                    bottom = Math.max(bottom, b[1] + b[3]);
                }
            }
            line.setColor(0xFF7FE3F0);
            line.setStrokeWidth(dp * 2f);
            RectF sel = new RectF(left - dp * 4f, top - dp * 4f, right + dp * 4f, bottom + dp * 4f);
            canvas.drawRoundRect(sel, dp * 12f, dp * 12f, line);
        }
        line.setStrokeWidth(dp * 2f);
        String hint;
        if (ru) {
            hint = (split
                ? "Тяните контрол пальцем (каждая кнопка отдельно)"
                : "Тяните контрол пальцем (ромб ABXY и крестовина — целиком)")
                .concat(", второй палец — размер; \u2212/+ без выбора меняют все; «Добавить\u2026» — L3/R3 и скрытые");
        } else {
            hint = (split ? "Drag a control (every button on its own)"
                : "Drag a control (the ABXY diamond and the d-pad move as one)")
                .concat("; a second finger resizes it; \u2212 / + with none chosen resize all; Add\u2026 = L3 / R3 and hidden ones");
        }
        text.setTextSize(getHeight() * 0.032f);
        PadEdit.fit(text, hint, getWidth() * 0.96f);
        text.setColor(0xFFFFFFFF);
        text.setAlpha(220);
        // The hint sits at 18% of the height, under the palette row.
        canvas.drawText(hint, getWidth() / 2f, getHeight() * 0.18f, text);
    }

    /** Key for a skin button bit. */
    static int keyOf(int btn) {
        switch (btn) {
            case PadTheme.A: return KeyEvent.KEYCODE_ENTER;
            case PadTheme.B: return KeyEvent.KEYCODE_ESCAPE;
            case PadTheme.X: return KeyEvent.KEYCODE_R;
            case PadTheme.Y: return KeyEvent.KEYCODE_F;
            case PadTheme.LS: return KeyEvent.KEYCODE_BUTTON_THUMBL;
            case PadTheme.RS: return KeyEvent.KEYCODE_BUTTON_THUMBR;
            case PadTheme.L: return KeyEvent.KEYCODE_Q;
            case PadTheme.R: return KeyEvent.KEYCODE_E;
            case PadTheme.ZL: return KeyEvent.KEYCODE_SHIFT_LEFT;
            case PadTheme.ZR: return KeyEvent.KEYCODE_CTRL_LEFT;
            case PadTheme.PLUS: return KeyEvent.KEYCODE_TAB;
            case PadTheme.MINUS: return KeyEvent.KEYCODE_M;
            default: return 0;
        }
    }

    @Override public View view() { return this; }
}
