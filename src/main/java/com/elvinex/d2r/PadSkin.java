package com.elvinex.d2r;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** A gamepad visual skin drawn over the front overlay. It swaps only the pictures; when a skin
 *  lacks a control's sprite, or no skin is selected, the classic drawing is used. */
final class PadSkin {

    static final String CLASSIC = "classic";

    final PadTheme theme;
    private final Context ctx;

    private PadTheme.Skin skin;
    private String pack = "";
    /**
     * The initial "" and -1 match no real selection, so the first select always loads.
     */
    private int layout = -1;

    private final Paint bmp = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Rect src = new Rect();
    private final RectF dst = new RectF();

    PadSkin(Context ctx) {
        this.ctx = ctx;
        PadTheme t;
        try {
            t = new PadTheme(ctx.getAssets());
        } catch (Exception e) {
            t = null;
            Log.i("dm", "[front] no gamepad themes in the APK: " + e);
        }
        // When null, every skin stays off and only classic drawing happens.
        theme = t;
    }

    /** Selects the pack for this overlay's layout; reloads the sprites only on a real change. */
    void select(String pack, int layout) {
        if (pack == null) pack = CLASSIC;
        if (pack.equals(this.pack) && layout == this.layout) return;
        this.pack = pack;
        this.layout = layout;
        // Cleared first, so classic, a missing theme or a failed load all leave on() false.
        skin = null;
        if (theme != null && !CLASSIC.equals(pack)) skin = theme.skin(ctx.getAssets(), pack, layout);
        if (theme != null && !CLASSIC.equals(pack))
            Log.i("dm", "[front] pad skin " + pack + " (" + PadTheme.LAYOUT_NAMES[layout]
                    + "): " + (skin == null ? "missing, classic" : skin.sprites.size() + " sprites"));
    }

    boolean on()         { return skin != null; }
    String pack()        { return pack; }
    float packAlpha()    { return skin == null ? 1f : skin.alpha; }

    /**
     * theme is non-null here, since skin can only come from it.
     */
    boolean has(String ctlName) { return skin != null && theme.index(layout, ctlName) >= 0; }

    /**
     * Draws the control's sprites at its box. box = the hit-box half extents (so the picture
     * fills the touch area). pressed lights the "held" sprites of non-stick controls; (dx, dy)
     * move stick knobs; dpadMask drives the d-pad "held" sprites.
     * alpha is extra transparency. Returns true if drawn.
     */
    boolean draw(Canvas c, String name, float ccx, float ccy, float boxHx, float boxHy,
                 boolean pressed, int dpadMask, float dx, float dy, float alpha, float viewH) {
        if (skin == null) return false;
        int ctl = theme.index(layout, name);
        if (ctl < 0) return false;
        PadTheme.Ctl def = theme.layouts[layout][ctl];
        // Uniform scale: the skin fits the box on the tighter axis.
        float s = viewH / skin.dh * Math.min(boxHx * 2 / (def.w * viewH),
                                             boxHy * 2 / (def.h * viewH));
        boolean stick = def.kind == PadTheme.STICK_L || def.kind == PadTheme.STICK_R;
        // Clamped to [0, 1] before it becomes the 0..255 paint alpha.
        float a = Math.max(0f, Math.min(1f, alpha));
        boolean drew = false;
        // Two passes: decor sprites first, then the interactive states and knobs on top.
        for (PadTheme.Sprite sp : skin.sprites) {
            if (sp.ctl == ctl && sp.state == PadTheme.DECOR) {
                sprite(c, sp, ccx, ccy, s, a); drew = true;
            }
        }
        for (PadTheme.Sprite sp : skin.sprites) {
            if (sp.ctl == ctl && sp.state != PadTheme.DECOR) {
                float px = ccx, py = ccy;
                if (sp.state == PadTheme.KNOB) {
                    // Knobs skip the state test and are always drawn, offset by travel scaled like
                    // the sprites. Example: travel 50, dx 0.5, s 0.8 gives 20 px.
                    px = ccx + skin.travel * dx * s;
                    py = ccy + skin.travel * dy * s;
                } else {
                    boolean on;
                    if (def.kind == PadTheme.DPAD) {
                        // D-pad sprites without a direction (dir -1) are never on, so only their
                        // idle form shows.
                        on = sp.dir >= 0 && (dpadMask & PadTheme.DPAD_BITS[sp.dir]) != 0;
                    } else {
                        on = pressed && !stick;
                    }
                    // A non-knob sprite shows only when its state matches: IDLE (0) when off, HELD
                    // (1) when on. This gives exactly one of each pair.
                    if (sp.state != (on ? PadTheme.HELD : PadTheme.IDLE)) continue;
                }
                sprite(c, sp, px, py, s, a);
                drew = true;
            }
        }
        return drew;
    }

    /** Editing rects (same scale as draw): unionOut[0..3] is grown to cover all of this
     *  control's sprite rects, knobs offset by (dx, dy). Returns true if it had any. */
    boolean bounds(String name, float ccx, float ccy, float boxHx, float boxHy,
                   float dx, float dy, float viewH, float[] unionOut) {
        if (skin == null) return false;
        int ctl = theme.index(layout, name);
        if (ctl < 0) return false;
        PadTheme.Ctl def = theme.layouts[layout][ctl];
        float s = viewH / skin.dh * Math.min(boxHx * 2 / (def.w * viewH),
                                             boxHy * 2 / (def.h * viewH));
        boolean any = false;
        for (PadTheme.Sprite sp : skin.sprites) {
            if (sp.ctl != ctl) continue;
            float px = ccx, py = ccy;
            if (sp.state == PadTheme.KNOB) {
                px += skin.travel * dx * s;
                py += skin.travel * dy * s;
            }
            float l = px + sp.ox * s, t = py + sp.oy * s;
            float r = l + sp.w / skin.scale * s, b = t + sp.h / skin.scale * s;
            // Takes min and max of both edges so a negative offset or size still grows the rect.
            // The caller must seed unionOut with +inf/-inf or an existing rect. All states are
            // counted, not only the visible ones.
            unionOut[0] = Math.min(unionOut[0], Math.min(l, r));
            unionOut[1] = Math.min(unionOut[1], Math.min(t, b));
            unionOut[2] = Math.max(unionOut[2], Math.max(l, r));
            unionOut[3] = Math.max(unionOut[3], Math.max(t, b));
            any = true;
        }
        return any;
    }

    private void sprite(Canvas c, PadTheme.Sprite sp, float ccx, float ccy, float s, float a) {
        // The atlas rect is truncated to whole pixels. The target size is the atlas size divided
        // by skin.scale, then times s.
        src.set((int) sp.u, (int) sp.v, (int) (sp.u + sp.w), (int) (sp.v + sp.h));
        float l = ccx + sp.ox * s, t = ccy + sp.oy * s;
        dst.set(l, t, l + sp.w / skin.scale * s, t + sp.h / skin.scale * s);
        bmp.setAlpha(Math.round(a * 255));
        c.drawBitmap(skin.atlas, src, dst, bmp);
    }

    // ====================================================================== for the UI

    /** Ordered pack ids for a picker: "classic" first, then the bundled packs by display name. */
    static List<String> packKeys(Context ctx, Map<String, String> packs) {
        List<String> keys = new ArrayList<>(packs.keySet());
        // Sorts case-insensitively by display name. Every key needs a non-null name. Classic is
        // added after sorting, so it is always first.
        Collections.sort(keys, (a, b) -> packs.get(a).compareToIgnoreCase(packs.get(b)));
        keys.add(0, CLASSIC);
        return keys;
    }

    static String label(Context ctx, Map<String, String> packs, String key) {
        if (CLASSIC.equals(key))
            return Ui.t(ctx, "Классический (без скина)", "Classic (no skin)");
        String n = packs.get(key);
        return n != null ? n : key;
    }

    /** The layout a front overlay's size picks: 1 (phone) for wide overlays, else 0 (tablet). */
    static int layoutFor(float w, float h) {
        // Example: 1900x1000 is 1.9:1, which gives 1 (phone); 1800x1000 gives 0.
        return w >= 1.9f * h ? 1 : 0;
    }
}
