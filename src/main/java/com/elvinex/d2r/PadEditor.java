package com.elvinex.d2r;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The on-pad control layout editor.  Everything on the pad is one of two things: a
 * button (part of a group) or a touch zone (one rectangle).  Edits are held in relative
 * units over the pad's own layout: a per-group offset and scale, and a per-item shift
 * and scale.
 *
 * One finger drags the selection, a second finger resizes it, a tap selects, and the
 * row of edit buttons rescales, hides, adds, renames, resets, cancels or saves.
 * Scaling is clamped to [0.5..2.5].  Cancel puts the layout back as it was when the
 * editor opened.
 *
 * All strings come through {@link #text} — resources first, then the built-in
 * Russian / English pair.
 */
final class PadEditor {

    /** The notifications the owning view turns into its own repaints, and the finds. */
    interface Host {
        Item editHit(float x, float y);
        void editChanged();
        void editClosed(boolean saved);
    }

    /**
     * The shared-preferences file that save() and the Separate toggle write; load() reads whatever
     * prefs it is handed.
     */
    static final String PREFS = "doom_controls";
    static final float SCALE_MIN = 0.5f;
    static final float SCALE_MAX = 2.5f;

    /** One button (a group of its own sprite boxes) or one touch zone. */
    static class Item {
        final String name;        // the stored key
        final String group;       // grouped items scale and move as one
        String defLabel;          // the built-in name
        RectF zone;               // a touch zone; null for a button
        String title;             // the shown name, before defLabel
        float dx, dy, ps = 1f;    // the edited position / scale, relative to the pad
        float r;                  // current radius
        float r0;                 // unedited radius
        float x, y;               // current centre
        float x0, y0;             // unedited centre
        boolean square;
        boolean fixed;            // never hidden
        boolean noScale;          // its group keeps its scale
        boolean canRename;        // the player may give it a name
        boolean defHidden;        // hidden until the player adds it
        boolean hidden;           // the player removed this control from the game
        String custom;            // the player's own name; null — the default one

        Item(String name, String group) {
            this.name = name;
            this.group = group;
        }
    }

    private final View view;
    private final Host host;
    private final float dp;
    private final String tag;

    // The key prefixes and the Separate flag's key, set by configure.
    private String offPrefix = "";
    private String itemPrefix = "";
    private String splitKey = "split";
    private Context ui;

    // The items the host lets the editor move, resize, hide and rename.
    private List<? extends Item> items = new ArrayList<>();

    boolean split;       // every button moves and scales on its own
    boolean open;

    /** Per-group position/scale overrides. */
    final Map<String, float[]> off = new HashMap<>();
    /** The group centres as they are now. */
    private final Map<String, float[]> centre = new HashMap<>();

    private Item sel;
    /**
     * A pointer id of -1 means no finger is tracked in that role.
     */
    private int edPtr = -1, edPtr2 = -1;         // pointer ids: drag, resize
    private float edX0, edY0, edD0, edPs0;       // where the current drag began
    private float edDy0, edDx0;
    /**
     * The selected group's {x offset, y offset, scale} as it was when grab() last ran.
     */
    private float[] edO0 = {0f, 0f, 1f};
    /**
     * The index of the edit button held down, or -1 when the tracked finger is dragging an item
     * instead.
     */
    private int edBtnDown = -1;
    private static final int ED_BUTTONS = 9;
    private static final int ED_HIDE = 3, ED_ADD = 4, ED_RENAME = 5;
    private final android.graphics.RectF[] edRects = new android.graphics.RectF[ED_BUTTONS];

    // The layout as the editor opened, so Cancel puts it back.
    private final Map<String, float[]> savedOff = new HashMap<>();
    /**
     * Indexed like items, so Cancel restores by position; the item list must keep its order
     * between start() and close().
     */
    private float[][] savedItem = new float[0][];   // dx dy ps hidden
    private String[] savedLabel = new String[0];

    PadEditor(View view, Host host, String tag) {
        this.view = view;
        this.host = host;
        this.tag = tag;
        dp = view.getResources().getDisplayMetrics().density;
        ui = view.getContext();
    }

    /**
     * Sets the context strings are looked up in, the key prefixes, the Separate flag's
     * key and the hint string resources (0 — the built-in hint).
     */
    void configure(Context ui, String off, String item, String split, int hint, int hintSeparated) {
        // A null context falls back to the view's own.
        this.ui = ui == null ? view.getContext() : ui;
        offPrefix = off;
        itemPrefix = item;
        splitKey = split;
        hintGrouped = hint;
        hintSeparate = hintSeparated;
        // The cached strings came from the previous context, so they are looked up again.
        texts.clear();
    }

    void configure(Context ui, String off, String item, String split) {
        configure(ui, off, item, split, 0, 0);
    }

    // The help line's string resources; 0 — the built-in one.
    private int hintGrouped, hintSeparate;

    // Editor strings already looked up, by resource name.
    private final Map<String, String> texts = new HashMap<>();

    /** One editor string: its resource, or the built-in Russian / English one when it has none. */
    String text(String key, String ru, String en) {
        // Fallback strings are cached too, so a missing resource is looked up only once per
        // configure().
        String value = texts.get(key);
        if (value == null) {
            int id = 0;
            try {
                id = ui.getResources().getIdentifier(key, "string", ui.getPackageName());
            } catch (RuntimeException ignored) {
            }
            if (id != 0) {
                try {
                    value = ui.getString(id);
                } catch (RuntimeException ignored) {
                }
            }
            if (value == null) {
                value = Ui.t(view.getContext(), ru, en);
            }
            texts.put(key, value);
        }
        return value;
    }

    // The rename dialog's message, with the length limit and the default name filled in.
    private String renameMsg(String def) {
        String pattern = text("pad_ed_rename_msg",
                "До %1$d символов; пусто — как было (%2$s)",
                "Up to %1$d characters; empty = the default (%2$s)");
        try {
            // The 8 fills %1$d and the default name fills %2$s.
            return String.format(Locale.ROOT, pattern, PadEdit.MAX_LABEL, def);
        } catch (RuntimeException ex) {
            return pattern;     // a broken translation is a worse string, not a crash
        }
    }

    private String hint() {
        int resource = split ? hintSeparate : hintGrouped;
        if (resource != 0) {
            try {
                return ui.getString(resource);
            } catch (RuntimeException ignored) {
                // fall through to the built-in
            }
        }
        Context c = view.getContext();
        return (split ? Ui.t(c, "Тяните кнопку пальцем (каждая отдельно)",
                        "Drag a button (every button on its own)")
                : Ui.t(c, "Тяните кнопку пальцем (группа — целиком)",
                        "Drag a button (its group moves as one)"))
                + Ui.t(c,
                ", второй палец — размер; \u2212/+ без выбора меняют все; «Скрыть» убирает выбранное "
                        + "из игры; «Добавить…» — L3 / R3 и скрытые; «Имя…» — своя подпись",
                "; a second finger resizes it; \u2212 / + with none chosen resize all; "
                        + "Hide takes the chosen out of the game; Add… brings L3 / R3 and "
                        + "hidden ones; Name… sets a label");
    }

    /** What the host lays out now. */
    void setItems(List<? extends Item> pad) {
        items = pad;
        // The old selection belongs to the previous list.
        sel = null;
    }

    private SharedPreferences prefs() {
        return view.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    String offKey(String group) {
        return offPrefix + group;
    }

    String itemKey(String name) {
        return itemPrefix + name;
    }

    /** The player's own item label — the prefixed key plus {@code _lbl}, its own line. */
    String labelKey(String name) {
        return itemPrefix + name + "_lbl";
    }

    /** The group names in item order, once each. */
    List<String> groups() {
        List<String> seen = new ArrayList<>();
        for (Item i : items) {
            if (!seen.contains(i.group))
                seen.add(i.group);
        }
        return seen;
    }

    static float clampS(float s) {
        // Float.parseFloat accepts "NaN", and Math.max / Math.min would pass it straight through.
        if (Float.isNaN(s))
            return 1f;          // a mangled pref must not reach a draw call
        // For example, 3.0 becomes 2.5 and 0.2 becomes 0.5.
        return Math.max(SCALE_MIN, Math.min(SCALE_MAX, s));
    }

    float[] off(String group) {
        return off.get(group);
    }

    float gscale(String group) {
        float[] o = off.get(group);
        return o == null ? 1f : o[2];
    }

    float[] centre(String group) {
        return centre.get(group);
    }

    /** Load the stored layout overrides — group offsets and every item's own shift. */
    void load(SharedPreferences prefs) {
        // groups() reads items, so setItems must run before load.
        off.clear();
        for (String g : groups()) {
            String v = prefs.getString(offKey(g), null);
            if (v != null) {
                // For example, "0.1000,-0.0500,1.2500" is an offset of 10% of the width, -5% of
                // the height, and scale 1.25.
                String[] p = v.split(",");
                try {
                    // "x,y" or "x,y,scale"
                    if (p.length == 2 || p.length == 3)
                        off.put(g, new float[]{Float.parseFloat(p[0]), Float.parseFloat(p[1]),
                                p.length == 3 ? clampS(Float.parseFloat(p[2])) : 1f});
                } catch (NumberFormatException ignored) {
                }
            }
        }
        for (Item i : items) {
            i.dx = 0f;
            i.dy = 0f;
            i.ps = 1f;
            i.hidden = i.defHidden && !i.fixed;
            i.custom = i.canRename ? PadEdit.clean(prefs.getString(labelKey(i.name), null)) : null;
            String v = prefs.getString(itemKey(i.name), null);
            if (v == null)
                continue;
            // For example, "0.01000;0.00000;1.1000;1" is shifted 1% right, scaled 1.1 and hidden.
            String[] p = v.split(";");
            try {
                if (p.length >= 3) {
                    i.dx = Float.parseFloat(p[0]);
                    i.dy = Float.parseFloat(p[1]);
                    i.ps = clampS(Float.parseFloat(p[2]));   // see clampS
                    // "x;y;scale" has no hidden value
                    if (p.length >= 4)
                        i.hidden = "1".equals(p[3]) && !i.fixed;
                }
            } catch (NumberFormatException ignored) {
                // The bad field may come after others were already parsed, so the whole item goes
                // back to its defaults.
                i.dy = 0f;
                i.dx = 0f;
                i.ps = 1f;
                i.hidden = i.defHidden && !i.fixed;
            }
            // a zone is neither moved nor scaled
            if (i.zone != null) {
                i.dy = 0f;
                i.dx = 0f;
                i.ps = 1f;
            }
        }
        split = prefs.getBoolean(splitKey, false); // Grouped is the default
    }

    /** Persist the layout overrides; entries back at the default are dropped entirely. */
    void save() {
        SharedPreferences.Editor ed = prefs().edit();
        // Locale.ROOT keeps the decimal point a dot; a comma decimal would break the split on ","
        // and ";" in load().
        for (String g : groups()) {
            float[] o = off.get(g);
            // This is an exact float compare; values nobody edited keep exactly 0 and 1, so they
            // leave no key behind.
            if (o == null || o[0] == 0f && o[1] == 0f && o[2] == 1f)
                ed.remove(offKey(g));
            else // the unscaled case is stored as two values — see load()
                ed.putString(offKey(g), o[2] == 1f
                        ? String.format(Locale.ROOT, "%.4f,%.4f", o[0], o[1])
                        : String.format(Locale.ROOT, "%.4f,%.4f,%.4f", o[0], o[1], o[2]));
        }
        for (Item i : items) {
            if (i.zone != null) {
                // a zone stores only whether it is hidden
                String k = itemKey(i.name);
                // "0;0;1;1" reads back in load() as hidden with no shift; the shift is then zeroed
                // for zones anyway.
                if (i.hidden)
                    ed.putString(k, "0;0;1;1");
                else
                    ed.remove(k);
                continue;
            }
            // The same defaults load() and clear() set, so an untouched item leaves no stored
            // line.
            if (i.dx == 0f && i.dy == 0f && i.ps == 1f && i.hidden == (i.defHidden && !i.fixed))
                ed.remove(itemKey(i.name));
            else
                ed.putString(itemKey(i.name), String.format(Locale.ROOT, "%.5f;%.5f;%.4f;%d",
                        i.dx, i.dy, i.ps, i.hidden ? 1 : 0));
            // the player's own name, alone on its line; none — the default one
            if (i.custom == null)
                ed.remove(labelKey(i.name));
            else
                ed.putString(labelKey(i.name), i.custom);
        }
        ed.apply();
    }

    void clear() {
        // This changes memory only; the stored layout stays as it is until save().
        off.clear();
        for (Item i : items) {
            i.dx = 0f;
            i.dy = 0f;
            i.ps = 1f;
            i.hidden = i.defHidden && !i.fixed;        // the default visibility
            i.custom = null;
        }
    }

    /**
     * Place every button from its unedited position, its own edit and its group's offset
     * and scale (screen px); zones are left as they are.
     */
    void place(int pw, int ph) {
        // Zones are skipped, so a group made only of zones gets no entry in centre.
        Map<String, float[]> sum = new HashMap<>();     // group -> {x, y, count}
        for (Item i : items) {
            if (i.zone != null)
                continue;
            float[] s = sum.get(i.group);
            if (s == null)
                sum.put(i.group, s = new float[]{0, 0, 0});
            s[0] += i.x0;
            s[1] += i.y0;
            s[2]++;
        }
        centre.clear();
        for (Map.Entry<String, float[]> e : sum.entrySet()) {
            float[] s = e.getValue();
            float[] o = off.get(e.getKey());
            // The group centre is the mean of the unedited centres, moved by the group offset in
            // px.
            centre.put(e.getKey(), new float[]{s[0] / s[2] + (o == null ? 0 : o[0] * pw),
                    s[1] / s[2] + (o == null ? 0 : o[1] * ph)});
        }
        for (Item i : items) {
            if (i.zone != null)
                continue;
            float[] s = sum.get(i.group);
            float[] o = off.get(i.group);
            // For example, buttons at x0 = 100 and 300 give cx = 200; with scale 2 they land at 0
            // and 400, and an offset of 0.1 on a 1000 px pad adds 100 to both.
            float cx = s[0] / s[2];
            float cy = s[1] / s[2];
            float gs = o == null ? 1f : o[2];
            // the group scales around its own centre — an unscaled group is untouched
            i.x = cx + (i.x0 + i.dx * pw - cx) * gs;
            i.y = cy + (i.y0 + i.dy * ph - cy) * gs;
            // The radius takes both the item scale and the group scale, matching the spread of
            // positions.
            i.r = i.r0 * i.ps * gs;
            if (o != null) {
                i.x += o[0] * pw;
                i.y += o[1] * ph;
            }
        }
    }

    /** Open the editor, remembering the layout so Cancel can restore it. */
    void start() {
        open = true;
        sel = null;
        edBtnDown = -1;
        edPtr2 = -1;
        edPtr = -1;
        savedOff.clear();
        // The saved arrays are copies, so later edits to off cannot reach them.
        for (Map.Entry<String, float[]> e : off.entrySet())
            savedOff.put(e.getKey(), e.getValue().clone());
        savedItem = new float[items.size()][];
        savedLabel = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            savedItem[i] = new float[]{it.dx, it.dy, it.ps, it.hidden ? 1 : 0};
            savedLabel[i] = it.custom;
        }
        view.invalidate();
    }

    /** true — keep and store the layout; false — put it back as it opened. */
    void close(boolean save) {
        // A second close does nothing, so Save is never written twice.
        if (!open)
            return;
        if (save) {
            save();
        } else {
            off.clear();
            for (Map.Entry<String, float[]> e : savedOff.entrySet())
                off.put(e.getKey(), e.getValue().clone());
            for (int i = 0; i < items.size() && i < savedItem.length; i++) {
                Item it = items.get(i);
                it.dx = savedItem[i][0];
                it.dy = savedItem[i][1];
                it.ps = savedItem[i][2];
                it.hidden = savedItem[i][3] != 0f;
                it.custom = i < savedLabel.length ? savedLabel[i] : null;
            }
        }
        open = false;
        edBtnDown = -1;
        edPtr2 = -1;
        edPtr = -1;
        sel = null;
        // The host repaints from the restored or saved layout before it is told the editor closed.
        host.editChanged();
        host.editClosed(save);
        view.invalidate();
    }

    /** Is this item in the current selection (its whole group when Separate is off)? */
    boolean inSel(Item i) {
        // With Separate off, touching one button selects its whole group.
        return open && sel != null && (i == sel || !split && i.group.equals(sel.group));
    }

    boolean anySel() {
        return open && sel != null;
    }

    /** Whether only the selected button moves and scales, not its whole group. */
    private boolean selOne() {
        // A zone never moves on its own; it always goes through its group's offset.
        return sel != null && split && sel.zone == null;
    }

    private void grab(float x, float y) {
        // Moves and resizes are measured from this snapshot rather than added up event by event,
        // so rounding does not pile up.
        edX0 = x;
        edY0 = y;
        float[] o = sel == null ? null : off.get(sel.group);
        edO0 = o == null ? new float[]{0, 0, 1f} : o.clone();
        if (sel != null) {
            edDx0 = sel.dx;
            edDy0 = sel.dy;
            edPs0 = sel.ps;
        }
    }

    private void moveTo(float x, float y) {
        // A view with zero size would make the division below meaningless.
        if (view.getWidth() <= 0 || view.getHeight() <= 0 || sel == null)
            return;
        float dx = x - edX0;
        float dy = y - edY0;
        if (selOne()) {
            // divided by the group's scale, so the button follows the finger
            float gs = gscale(sel.group);
            // For example, with group scale 2 on a 1000 px view, a 100 px move adds 0.05, and
            // place() turns that back into 0.05 × 1000 × 2 = 100 px.
            sel.dx = edDx0 + dx / (view.getWidth() * gs);
            sel.dy = edDy0 + dy / (view.getHeight() * gs);
        } else {
            // The group keeps the scale it had when grab() ran.
            off.put(sel.group, new float[]{edO0[0] + dx / view.getWidth(), edO0[1] + dy / view.getHeight(), edO0[2]});
        }
        host.editChanged();
    }

    private void scale(float f) {
        // The factor applies to the snapshot, so a pinch ratio counts from when the second finger
        // went down.
        if (selOne())
            sel.ps = clampS(edPs0 * f);
        else if (sel != null && !sel.noScale) // the whole group, or a zone
            off.put(sel.group, new float[]{edO0[0], edO0[1], clampS(edO0[2] * f)});
        host.editChanged();
    }

    /**
     * Rescale every group that may be scaled, each about its own centre.
     * Clamped to [SCALE_MIN..SCALE_MAX].
     */
    private void scaleAll(float f) {
        for (String g : groups()) {
            // A single noScale item pins the scale of its whole group.
            boolean fixed = false;
            for (Item i : items) {
                if (i.group.equals(g) && i.noScale)
                    fixed = true;
            }
            if (fixed)
                continue;                   // a group with a noScale item keeps its scale
            float[] o = off.get(g);
            // A group with no offset yet starts from scale 1, so it simply gets f.
            off.put(g, o == null ? new float[]{0, 0, clampS(f)} : new float[]{o[0], o[1], clampS(o[2] * f)});
        }
        host.editChanged();
    }

    /** Whether the hide button applies: fixed items are not hideable. */
    private boolean canHide() {
        if (sel != null) {
            for (Item i : items) {
                if (inSel(i) && !i.fixed)
                    return true;
            }
        }
        return false;
    }

    /** Whether the selection is already hidden — the button then shows what it will bring back. */
    private boolean selHidden() {
        if (sel == null)
            return false;
        boolean any = false;
        for (Item i : items) {
            if (!inSel(i) || i.fixed)
                continue;
            // One visible item in the selection makes the button read Hide, and a mixed group then
            // gets fully hidden.
            if (!i.hidden)
                return false;
            any = true;
        }
        return any;
    }

    /** Hide the selection out of the game, or bring it back — a group has one state. */
    private void toggleHide() {
        if (!canHide())
            return;
        boolean hide = !selHidden();
        for (Item i : items) {
            if (inSel(i) && !i.fixed)
                i.hidden = hide;
        }
        host.editChanged();
    }

    /** The shown name of one item: its title, else its default label, else the key name; the player's own first. */
    private String title(Item i) {
        String base = i.title != null ? i.title : i.defLabel != null ? i.defLabel : i.name;
        return i.custom != null ? i.custom + " (" + base + ")" : base;
    }

    /** Add menu and put the chosen control in the selection, visible. */
    private void add() {
        final List<Item> hidden = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // Hidden-by-default controls come first, then the ones the player hid; a group
        // that moves as one gets a single entry
        List<String> seen = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++) {
            for (Item i : items) {
                // Pass 0 lists the controls hidden by default, pass 1 the ones the player hid.
                if (!i.hidden || i.fixed || i.defHidden != (pass == 0))
                    continue;
                // Only in Grouped mode, and only for a group of more than one button, does the
                // whole group share one entry.
                boolean whole = !split && i.zone == null && groupSize(i.group) > 1;
                if (whole) {
                    if (seen.contains(i.group))
                        continue;
                    seen.add(i.group);
                }
                // hidden and labels grow together, so the menu's index picks the matching item.
                hidden.add(i);
                labels.add(whole ? groupTitle(i.group) : title(i));
            }
        }
        PadEdit.addMenu(view.getContext(),
                text("pad_ed_add_title", "Добавить кнопку", "Add a button"),
                labels.toArray(new String[0]),
                text("pad_ed_add_none", "Все кнопки уже на экране", "Every button is on the screen already"),
                which -> {
                    // The menu may answer after the editor has closed, or with an index that is
                    // not in the list.
                    if (!open || which < 0 || which >= hidden.size())
                        return;
                    sel = hidden.get(which);
                    for (Item i : items) {
                        // In Grouped mode this brings back the whole group of the chosen item.
                        if (inSel(i) && !i.fixed)
                            i.hidden = false;
                    }
                    Log.i("dm", "[java] " + tag + " layout editor: added " + sel.name);
                    host.editChanged();
                    view.invalidate();
                });
    }

    private int groupSize(String group) {
        int n = 0;
        for (Item i : items) {
            if (i.group.equals(group))
                n++;
        }
        return n;
    }

    /** A whole group has no entry of its own — its icons, joined. */
    private String groupTitle(String group) {
        StringBuilder sb = new StringBuilder();
        for (Item i : items) {
            if (!i.group.equals(group))
                continue;
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(i.custom != null ? i.custom : i.defLabel != null ? i.defLabel : i.name);
        }
        return sb.toString();
    }

    /** Own name for the one selected item — empty — back to the default. */
    private void rename() {
        // The callback captures this item, so the name goes to the button chosen when the dialog
        // opened, even if the selection changes meanwhile.
        Item i = sel;
        Context c = view.getContext();
        if (i == null || !i.canRename) {
            Toast.makeText(c, text("pad_ed_pick_first", "Сначала выберите кнопку", "Choose a button first"),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        String def = i.defLabel != null ? i.defLabel : i.name;
        PadEdit.rename(c,
                text("pad_ed_rename_title", "Имя кнопки", "Button name"),
                renameMsg(def),
                i.custom, def,
                text("pad_ed_ok", "Готово", "OK"),
                text("pad_ed_default", "По умолчанию", "Default"),
                text("pad_ed_cancel", "Отмена", "Cancel"),
                name -> {
            // The dialog may answer after the editor has closed.
            if (!open)
                return;
            i.custom = PadEdit.clean(name);
            Log.i("dm", "[java] " + tag + " layout editor: " + i.name + " label "
                    + (i.custom == null ? "default" : "set"));
            host.editChanged();
            view.invalidate();
        });
    }

    /** Bounds of one button in the edit row. */
    private RectF button(int i) {
        float w = view.getWidth(), h = view.getHeight();
        float gap = h * 0.02f;
        // For example, w = 2000, h = 1000, dp = 3: gap = 20 and bw = min(170, (2000 − 96 − 160) /
        // 9 ≈ 193.8) = 170, so the row is 1690 px wide and starts at x = 155.
        float bw = Math.min(h * 0.17f, (w - 32f * dp - 8 * gap) / ED_BUTTONS); // 9 fit, safe insets
        float bh = h * 0.085f;
        float rowW = ED_BUTTONS * bw + 8 * gap;
        float x = (w - rowW) / 2f;
        float top = h * 0.30f;
        // The rects are reused, so drawing the row every frame allocates nothing.
        if (edRects[i] == null)
            edRects[i] = new RectF();
        edRects[i].set(x + i * (bw + gap), top, x + i * (bw + gap) + bw, top + bh);
        return edRects[i];
    }

    private int buttonAt(float x, float y) {
        for (int i = 0; i < ED_BUTTONS; i++) {
            if (button(i).contains(x, y))
                return i;
        }
        return -1;
    }

    /** Act on a tapped edit button — true means the editor closed. */
    private boolean action(int btn) {
        switch (btn) {
            case 0:
            case 1:
                // the selected control only — or every group at once with none chosen
                float f = btn == 1 ? 1.1f : 1f / 1.1f;
                if (sel != null && !sel.noScale) {
                    // The snapshot is refreshed to the current scale while the drag origin is
                    // kept, so taps compound: three taps of + give 1.1³ ≈ 1.331.
                    grab(edX0, edY0);
                    scale(f);
                } else if (sel == null) {
                    scaleAll(f);
                }
                return false;
            case 2:
                // Separate / Grouped; stored at once
                split = !split;
                // Stored at once, so Cancel does not undo the toggle and Reset does not touch it.
                prefs().edit().putBoolean(splitKey, split).apply();
                Log.i("dm", "[java] " + tag + " layout editor: "
                        + (split ? "every button on its own" : "groups move as one"));
                return false;
            case ED_HIDE:
                toggleHide();
                return false;
            case ED_ADD:
                // the menu opens once this touch has been handled
                view.post(this::add);
                return false;
            case ED_RENAME:
                view.post(this::rename);      // same as Add
                return false;
            case 6:
                // Reset — back to the defaults; the editor stays open
                clear();
                sel = null;
                host.editChanged();
                return false;
            case 7:
                close(false);
                // True tells touch() to skip its repaint, because close() has already asked for
                // one.
                return true;
            default:
                close(true);
                return true;
        }
    }

    /** The editor touch stream — raw MotionEvents, so a second finger resizes the selection. */
    void touch(MotionEvent mv) {
        int action = mv.getActionMasked();
        int idx = mv.getActionIndex();
        int id = mv.getPointerId(idx);
        float x = mv.getX(idx), y = mv.getY(idx);
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int btn = buttonAt(x, y);
            // A button takes the finger only when no finger is tracked; it acts on release, not
            // here.
            if (btn >= 0 && edPtr < 0) {
                edBtnDown = btn;
                edPtr = id;
            } else if (edPtr >= 0 && edBtnDown < 0 && edPtr2 < 0 && sel != null && !sel.noScale) {
                int a = mv.findPointerIndex(edPtr);
                if (a >= 0) {
                    edD0 = (float) Math.hypot(x - mv.getX(a), y - mv.getY(a));
                    edPtr2 = id;
                    // The snapshot restarts at the first finger's current position, so the pinch
                    // ratio and the drag share one origin.
                    grab(mv.getX(a), mv.getY(a));
                }
            } else if (edPtr < 0) {
                sel = host.editHit(x, y);
                edBtnDown = -1;
                edPtr = sel == null ? -1 : id;
                if (sel != null)
                    grab(x, y);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (edPtr >= 0 && edBtnDown < 0 && sel != null) {
                int a = mv.findPointerIndex(edPtr);
                int b = edPtr2 >= 0 ? mv.findPointerIndex(edPtr2) : -1;
                // Fingers closer than a pixel would give a runaway ratio; for example, 100 px
                // growing to 150 px scales by 1.5.
                if (a >= 0 && b >= 0 && edD0 > 1f) {
                    scale((float) Math.hypot(mv.getX(a) - mv.getX(b), mv.getY(a) - mv.getY(b)) / edD0);
                } else if (a >= 0) {
                    moveTo(mv.getX(a), mv.getY(a));
                }
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_CANCEL) {
            if (action == MotionEvent.ACTION_POINTER_UP && id == edPtr2) {
                // The snapshot still holds the pre-pinch scale; without this grab, moveTo would
                // put that scale back and the item would jump.
                edPtr2 = -1;
                int a = mv.findPointerIndex(edPtr);
                if (a >= 0)
                    grab(mv.getX(a), mv.getY(a));
            } else if (id == edPtr || action != MotionEvent.ACTION_POINTER_UP) {
                int btn = edBtnDown;
                edBtnDown = -1;
                edPtr2 = -1;
                edPtr = -1;
                // A button acts only when released over the same button it went down on, and never
                // on cancel.
                if (btn >= 0 && action != MotionEvent.ACTION_CANCEL && btn == buttonAt(x, y) && action(btn))
                    return;
            }
        }
        view.invalidate();
    }

    /** How opaque to draw an item: the selection fully, hidden ones dimmed. */
    float alpha(Item i, float base) {
        // For example, base 0.3 is drawn at 0.5, and at 0.2 if the item is hidden; the selection
        // is drawn at 1, or 0.4 if hidden.
        float opacity = inSel(i) ? 1f : Math.max(base, 0.5f);
        return opacity * (i.hidden ? 0.4f : 1f);
    }

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);

    {
        line.setStyle(Paint.Style.STROKE);
        text.setTextAlign(Paint.Align.CENTER);
    }

    /** A hidden control is drawn dull, and struck through. */
    void strike(Canvas canvas, float cx, float cy, float r) {
        line.setStrokeWidth(2f * dp);
        line.setColor(0xffff5050);
        line.setAlpha(0xe0);
        // One stroke from lower left to upper right, reaching 0.75 of the radius each way.
        canvas.drawLine(cx - r * 0.75f, cy + r * 0.75f, cx + r * 0.75f, cy - r * 0.75f, line);
    }

    private final RectF tmp = new RectF();
    private final RectF selRect = new RectF();

    private void bounds(Item i, RectF out) {
        if (i.zone != null)
            out.set(i.zone);
        else
            out.set(i.x - i.r, i.y - i.r, i.x + i.r, i.y + i.r);
    }

    /** The edit row, the selection frame and the hint line. */
    void draw(Canvas canvas) {
        boolean hide = selHidden(), hideable = canHide(),
                namable = sel != null && sel.canRename;
        String[] labels = {"\u2212", "+",
                split ? text("pad_ed_separate", "Раздельно", "Separate")
                        : text("pad_ed_grouped", "Группами", "Grouped"),
                hide ? text("pad_ed_show", "Показать", "Show")
                     : text("pad_ed_hide", "Скрыть", "Hide"),
                text("pad_ed_add", "Добавить…", "Add…"),
                text("pad_ed_rename", "Имя…", "Rename…"),
                text("pad_ed_reset", "Сброс", "Reset"),
                text("pad_ed_cancel", "Отмена", "Cancel"),
                text("pad_ed_save", "Сохранить", "Save")};
        float h = view.getHeight(), w = view.getWidth();
        line.setStrokeWidth(1.5f * dp);
        for (int i = 0; i < ED_BUTTONS; i++) {
            RectF r = button(i);
            // Index 8 is Save, and it gets its own colour.
            fill.setColor(i == edBtnDown ? 0xff1fb6c9 : i == 8 ? 0xe0157c8a : 0xd0202833);
            line.setColor(0xff7fe3f0);
            float rad = r.height() / 2f;
            canvas.drawRoundRect(r, rad, rad, fill);
            canvas.drawRoundRect(r, rad, rad, line);
            float ts = h * 0.04f;
            text.setTextSize(ts);
            float tw = text.measureText(labels[i]);
            // Too-wide labels are shrunk to 90% of the button; a label 200 px wide in a 150 px
            // button is drawn at 0.675 of the size.
            if (tw > r.width() * 0.9f) {
                ts *= r.width() * 0.9f / tw;
                text.setTextSize(ts);
            }
            text.setColor(0xffffffff);
            // Hide and Rename are dimmed when they would do nothing for the current selection.
            text.setAlpha(i == ED_HIDE && !hideable || i == ED_RENAME && !namable ? 0x60 : 0xff);
            canvas.drawText(labels[i], r.centerX(), r.centerY() + ts * 0.35f, text);
        }
        line.setStrokeWidth(2f * dp);
        // The frame starts empty; RectF.union into an empty rect takes the other rect whole.
        selRect.setEmpty();
        if (sel != null) {
            for (Item it : items) {
                if (inSel(it)) {
                    bounds(it, tmp);
                    selRect.union(tmp);          // a group gets one frame, as it has one position
                }
            }
        }
        if (!selRect.isEmpty()) {
            line.setColor(0xff7fe3f0);
            selRect.inset(-4f * dp, -4f * dp);
            canvas.drawRoundRect(selRect, 12f * dp, 12f * dp, line);
        }
        String hint = hint();
        float hs = h * 0.032f;
        text.setTextSize(hs);
        float hw = text.measureText(hint);
        if (hw > w * 0.96f) {
            hs *= w * 0.96f / hw;
            text.setTextSize(hs);
        }
        text.setColor(0xffffffff);
        text.setAlpha(220);
        // The hint sits just below the edit row.
        canvas.drawText(hint, w / 2f, button(0).bottom + h * 0.06f, text);
    }
}
