package com.elvinex.d2r;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Gamepad control layouts and button skin packs shipped in the APK assets. */
final class PadTheme {

    static final String[] LAYOUT_NAMES = {"tablet", "phone"};
    static final int STICK_L = 0, STICK_R = 1, BUTTON = 2, DPAD = 3, MENU = 4;

    /** Button bits. */
    static final int A = 1, B = 1 << 1, X = 1 << 2, Y = 1 << 3,
            LS = 1 << 4, RS = 1 << 5, L = 1 << 6, R = 1 << 7, ZL = 1 << 8, ZR = 1 << 9,
            PLUS = 1 << 10, MINUS = 1 << 11, LEFT = 1 << 12, UP = 1 << 13,
            RIGHT = 1 << 14, DOWN = 1 << 15;
    /** dpad sprite directions in the TSV: right, left, down, up. */
    static final int[] DPAD_BITS = {RIGHT, LEFT, DOWN, UP};
    static final String[] DPAD_PARTS = {"right", "left", "down", "up"};

    /** Sprite states (TSV values). DECOR = always drawn. */
    static final int IDLE = 0, HELD = 1, KNOB = 2, DECOR = 3;

    /** Control from overlay_default.tsv. kind: see the constants above; btn: bit (0 = n/a). */
    static final class Ctl {
        String name, label;
        int kind, btn;
        float ax, x, y, w, h;
    }

    /**
     * Index 0 = tablet, 1 = phone, matching LAYOUT_NAMES.
     */
    final Ctl[][] layouts = new Ctl[2][];

    PadTheme(AssetManager assets) throws IOException {
        List<Ctl> tablet = new ArrayList<>(), phone = new ArrayList<>();
        for (String line : lines(assets, "overlay_default.tsv")) {
            String[] f = line.split("\t");
            // String.split drops trailing empty fields, so a row with an empty last column falls
            // below 10 fields and is skipped. "~" below stands for an empty label for that reason.
            if (f.length < 10) continue;
            // 0 = tablet, 1 = phone (LAYOUT_NAMES)
            int li = f[0].equals("phone") ? 1 : (f[0].equals("tablet") ? 0 : -1);
            if (li < 0) continue;
            Ctl c = new Ctl();
            c.name = f[1];
            // Any unknown kind becomes BUTTON.
            c.kind = f[2].equals("stick_l") ? STICK_L : f[2].equals("stick_r") ? STICK_R
                   : f[2].equals("dpad") ? DPAD : f[2].equals("menu") ? MENU : BUTTON;
            c.ax = Float.parseFloat(f[3]);
            c.x = Float.parseFloat(f[4]);
            c.y = Float.parseFloat(f[5]);
            c.w = Float.parseFloat(f[6]);
            c.h = Float.parseFloat(f[7]);
            // Unknown symbols give 0. The d-pad bits are never produced here.
            c.btn = button(f[8]);
            c.label = f[9].equals("~") ? "" : f[9];
            (li == 1 ? phone : tablet).add(c);
        }
        // File order is kept, so a control's index is its row position within its layout.
        layouts[0] = tablet.toArray(new Ctl[0]);
        layouts[1] = phone.toArray(new Ctl[0]);
    }

    static int button(String sym) {
        switch (sym) {
            case "DM_BTN_A": return A;   case "DM_BTN_B": return B;
            case "DM_BTN_X": return X;   case "DM_BTN_Y": return Y;
            case "DM_BTN_LS": return LS;   case "DM_BTN_RS": return RS;
            case "DM_BTN_L": return L;     case "DM_BTN_R": return R;
            case "DM_BTN_ZL": return ZL;   case "DM_BTN_ZR": return ZR;
            case "DM_BTN_PLUS": return PLUS;   case "DM_BTN_MINUS": return MINUS;
            default: return 0;
        }
    }

    /** Control index by name within a layout, -1 if absent. */
    int index(int layout, String name) {
        Ctl[] ctls = layouts[layout];
        // Linear scan; with duplicate names the first row wins.
        for (int i = 0; i < ctls.length; i++)
            if (ctls[i].name.equals(name)) return i;
        return -1;
    }

    /** One sprite of a pack: atlas rect and placement offset for a control. */
    static final class Sprite {
        int ctl, state, dir;          // dir: index into DPAD_PARTS for dpad sprites, else -1
        float u, v, w, h;             // atlas rect
        float ox, oy;                 // placement offset
    }
    static final class Skin {
        Bitmap atlas;
        float dw, dh, scale = 1f, travel, alpha = 1f;
        final List<Sprite> sprites = new ArrayList<>();
    }

    /**
     * Loads one pack's sprites for one layout. Null on I/O failure, a missing layout line,
     * a non-positive height or an undecodable atlas (= classic drawing).
     */
    Skin skin(AssetManager assets, String pack, int layout) {
        String dir = "themes/" + pack + "/";
        List<String> lines;
        try {
            lines = lines(assets, dir + "theme.tsv");
        } catch (IOException ignore) { return null; }
        Skin skin = new Skin();
        String atlas = null;
        for (String line : lines) {
            String[] f = line.split("\t");
            // alpha is shared by both layouts; a later line overwrites an earlier one, as do
            // repeated layout lines.
            if (f[0].equals("alpha") && f.length > 1) skin.alpha = Float.parseFloat(f[1]);
            else if (f[0].equals("layout") && f.length >= 7 && f[1].equals(LAYOUT_NAMES[layout])) {
                skin.dw = Float.parseFloat(f[2]);
                skin.dh = Float.parseFloat(f[3]);
                atlas = f[4];
                skin.scale = Float.parseFloat(f[5]);
                skin.travel = Float.parseFloat(f[6]);
            } else if (f[0].equals("sprite") && f.length >= 11
                    && f[1].equals(LAYOUT_NAMES[layout])) {
                Sprite s = new Sprite();
                s.ctl = index(layout, f[2]);
                // Sprites naming a control absent from this layout are dropped.
                if (s.ctl < 0) continue;
                s.dir = -1;
                // dir stays -1 unless the part is one of the four d-pad directions.
                for (int i = 0; i < 4; i++) if (DPAD_PARTS[i].equals(f[3])) s.dir = i;
                // Any unrecognised state counts as IDLE.
                s.state = f[4].equals("held") ? HELD : f[4].equals("knob") ? KNOB
                        : f[4].equals("decor") ? DECOR : IDLE;
                s.u = Float.parseFloat(f[5]);
                s.v = Float.parseFloat(f[6]);
                s.w = Float.parseFloat(f[7]);
                s.h = Float.parseFloat(f[8]);
                s.ox = Float.parseFloat(f[9]);
                s.oy = Float.parseFloat(f[10]);
                skin.sprites.add(s);
            }
        }
        // dh must be positive because PadSkin divides by it when scaling.
        if (atlas == null || skin.dh <= 0) return null;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inScaled = false;     // native pixels, whatever the device density
        o.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream in = assets.open(dir + atlas)) {
            skin.atlas = BitmapFactory.decodeStream(in, null, o);
        } catch (IOException e) { return null; }
        return skin.atlas == null ? null : skin;
    }

    /** Bundled pack ids (directory names) -> display names; empty if none are present.
     *  themes.tsv only supplies friendly names and may be missing. */
    static Map<String, String> packs(AssetManager assets) {
        Map<String, String> packs = new LinkedHashMap<>();
        try {
            String[] dirs = assets.list("themes");
            if (dirs != null)
                for (String d : dirs) if (!d.endsWith(".tsv")) packs.put(d, d);
        } catch (IOException ignore) {}
        try {                                                   // friendly names
            for (String line : lines(assets, "themes/themes.tsv")) {
                String[] f = line.split("\t");
                // Renames only packs that still carry their id as the name, so the first row for a
                // pack wins. Rows for packs absent from the assets are ignored.
                if (f.length >= 3 && packs.containsKey(f[1]) && packs.get(f[1]).equals(f[1]))
                    packs.put(f[1], f[2]);
            }
        } catch (IOException ignore) {}
        // The "ergo" pack, when present, is always shown as "Ergo".
        if (packs.containsKey("ergo")) packs.put("ergo", "Ergo");
        return packs;
    }

    private static List<String> lines(AssetManager assets, String path) throws IOException {
        List<String> out = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(assets.open(path), StandardCharsets.UTF_8))) {
            // Blank lines and lines starting with "#" are skipped. There is no trimming, so an
            // indented "#" line is kept.
            for (String l; (l = r.readLine()) != null; )
                if (!l.isEmpty() && !l.startsWith("#")) out.add(l);
        }
        return out;
    }
}
