/*
 * Builds and shows the game settings dialog from the host's list of Sections, and gives sections
 * the widget helpers they call from build(). show() posts to the UI thread, and showPage() builds
 * every section onto one scrolling page. On Save, each section writes into one shared game-prefs
 * editor and one shared pad-prefs editor; both are applied, the pad is reloaded, and then every
 * section's after() runs. str() reads resources through a context set to the front's saved
 * "ui_lang" locale. applyEnv() runs each section's env() hook with no dialog.
 */
package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.system.ErrnoException;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class GearSettings {
    // The game-settings dialog: a list of Sections built into one page,
    // saved at once.
    final Activity a;
    final Context ui; // language-resolved
    final GearHost host;
    /**
     * Each radios() call reserves options.length + 1 ids from here. For example, two three-option
     * groups get 10000–10002 and then 10004–10006. A fresh instance, such as a subpage, starts
     * again at 10000.
     */
    private int nextId = 10000;
    /**
     * Only the last dialog this instance showed. It stays null until showPage() runs.
     */
    private AlertDialog dlg;

    GearSettings(GearHost host) {
        this.host = host;
        this.a = host.activity();
        // the front's UI language, unless the port's own resources are used
        String tag = host.gearUsesPortResources() ? "" : a.getSharedPreferences("front", Context.MODE_PRIVATE)
                .getString("ui_lang", "");
        Context c = a;
        if (!tag.isEmpty()) {
            // Works on a copy so the activity's own configuration is left unchanged.
            Configuration conf = new Configuration(a.getResources().getConfiguration());
            conf.setLocale(Locale.forLanguageTag(tag));
            c = a.createConfigurationContext(conf);
        }
        this.ui = c;
    }

    // a resource string in the resolved UI language
    String str(int resId, Object... args) {
        // With no arguments the plain getString() is used, so the string is not passed through
        // formatting.
        return args.length == 0 ? ui.getString(resId) : ui.getString(resId, args);
    }

    // a string keyed by name
    String localize(String key, Object... args) {
        return GearText.s(a, key, args);
    }

    String uiText(String key, String fallback) {
        return Ui.t(a, key, fallback);
    }

    // a label marked as taking effect now or on the next start
    String when(String label, boolean now) {
        return localize("gear_label_fmt", label, localize(now ? "gear_when_now" : "gear_when_next"));
    }

    String whenKey(String key, boolean now) {
        return when(localize(key), now);
    }

    SharedPreferences gamePrefs() {
        return host.gamePrefs();
    }

    SharedPreferences padPrefs() {
        FrontMenu.Pad p = host.pad();
        // Falls back to the "doom_controls" file when the host has no pad, so save() always has a
        // pad editor.
        return a.getSharedPreferences(p != null ? p.prefsName() : "doom_controls", Context.MODE_PRIVATE);
    }

    void reloadPad() {
        FrontMenu.Pad p = host.pad();
        if (p != null) p.reloadSettings();
    }

    TextView heading(LinearLayout page, String text) {
        TextView t = new TextView(a);
        t.setText(text);
        t.setPadding(0, 24, 0, 0);
        page.addView(t);
        return t;
    }

    TextView text(LinearLayout page, String s) {
        TextView t = new TextView(a);
        t.setText(s);
        page.addView(t);
        return t;
    }

    TextView note(LinearLayout page, String s) {
        TextView t = text(page, s);
        t.setAlpha(0.7f);
        return t;
    }

    CheckBox check(LinearLayout page, String label, boolean on) {
        CheckBox c = new CheckBox(a);
        c.setText(label);
        c.setChecked(on);
        page.addView(c);
        return c;
    }

    Button button(LinearLayout page, String label) {
        Button b = new Button(a);
        b.setText(label);
        page.addView(b);
        return b;
    }

    LinearLayout vbox(LinearLayout page) {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        // A null page returns a detached box for the caller to place.
        if (page != null) {
            page.addView(l);
        }
        return l;
    }

    // Radio buttons get consecutive ids from nextId; the group's tag holds
    // the first, so picked() maps the checked id back to an index.
    RadioGroup radios(LinearLayout page, String[] options, int nowPick, boolean horizontal) {
        int base = nextId;
        nextId += options.length + 1;
        RadioGroup g = new RadioGroup(a);
        g.setOrientation(horizontal ? RadioGroup.HORIZONTAL : RadioGroup.VERTICAL);
        g.setTag(base);
        for (int i = 0; i < options.length; i++) {
            RadioButton r = new RadioButton(a);
            r.setText(options[i]);
            r.setId(base + i);
            g.addView(r);
        }
        // nowPick is clamped: -1 checks the first button, and 7 with three options checks the
        // third. With no options, nothing is checked.
        if (options.length > 0) g.check(base + Math.min(Math.max(0, nowPick), options.length - 1));
        page.addView(g);
        return g;
    }

    static int picked(RadioGroup g) {
        // A group that radios() did not make has no Integer tag, so its base is taken as 0.
        int base = g.getTag() instanceof Integer ? (Integer) g.getTag() : 0;
        int n = g.getChildCount();
        // With nothing checked the id is -1, so the result clamps to 0. With base 10000 and button
        // 10002 checked, the result is 2.
        return Math.min(Math.max(0, g.getCheckedRadioButtonId() - base), Math.max(0, n - 1));
    }

    String[] keys(String... names) {
        String[] out = new String[names.length];
        for (int i = 0; i < names.length; i++) out[i] = localize(names[i]);
        return out;
    }

    /**
     * The strict < keeps the earlier index on a tie. An empty array returns 0.
     */
    static int nearest(float[] scale, float value) {
        int best = 0;
        for (int i = 1; i < scale.length; i++)
            if (Math.abs(scale[i] - value) < Math.abs(scale[best] - value)) best = i;
        return best;
    }

    /**
     * A missing value gives 0, the same as the first entry.
     */
    static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++)
            if (values[i].equals(value)) return i;
        return 0;
    }

    /**
     * Unlike the string variant, the caller chooses what a miss returns.
     */
    static int indexOf(int[] values, int value, int fallback) {
        for (int i = 0; i < values.length; i++)
            if (values[i] == value) return i;
        return fallback;
    }

    SeekBar slider(LinearLayout page, SharedPreferences prefs, String fmt, String key, int min, int max, int def, Runnable onChange) {
        // The stored value is clamped into [min, max], and the bar runs from 0 to max - min. For
        // example, min 30, max 120 and stored 200 show 120 at progress 90.
        int val = Math.max(min, Math.min(max, prefs.getInt(key, def)));
        TextView label = text(page, String.format(Locale.ROOT, fmt, val));
        SeekBar sb = new SeekBar(a);
        sb.setMax(max - min);
        sb.setProgress(val - min);
        page.addView(sb);
        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar b, int p, boolean user) {
                label.setText(String.format(Locale.ROOT, fmt, min + p));
                // Each change is written at once, so neither the dialog's Save nor its Cancel
                // affects it. The user flag is not checked.
                prefs.edit().putInt(key, min + p).apply();
                if (onChange != null) onChange.run();
            }

            public void onStartTrackingTouch(SeekBar b) {
            }

            public void onStopTrackingTouch(SeekBar b) {
            }
        });
        return sb;
    }

    void toast(String text, boolean lengthLong) {
        Toast.makeText(a, text, lengthLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    void show() {
        // Sections are fetched only when the page is built, so show() may be called from any
        // thread.
        a.runOnUiThread(() -> showPage(host.gearTitle(this), host.gearSections(this)));
    }

    void dismiss() {
        // An exception from dismiss() is ignored, so reopen() still opens the fresh dialog.
        if (dlg != null) try {
            dlg.dismiss();
        } catch (RuntimeException e) {
        }
    }


    void reopen() {
        // dismiss this dialog and open a fresh one on the host
        dismiss();
        // The new instance reads the language and the section list again.
        GearSettings fresh = new GearSettings(host);
        fresh.show();
    }

    // Builds every section into one scrolling page; Save writes them all.
    private void showPage(String title, List<Section> secs) {
        LinearLayout page = new LinearLayout(a);
        page.setOrientation(LinearLayout.VERTICAL);
        int pad = 48;
        page.setPadding(pad, pad / 2, pad, 0);
        for (Section s : secs) s.build(this, page);
        ScrollView scroll = new ScrollView(a);
        scroll.addView(page);
        dlg = new AlertDialog.Builder(a)
                .setTitle(title)
                .setView(scroll)
                .setPositiveButton(localize("gear_save"), (d, w) -> save(secs))
                .setNegativeButton(localize("gear_cancel"), null)
                .create();
        dlg.show();
    }

    private void save(List<Section> secs) {
        // All sections share these two editors, so each file is applied once, after every section
        // has written.
        SharedPreferences.Editor game = gamePrefs().edit();
        SharedPreferences.Editor pad = padPrefs().edit();
        for (Section s : secs) s.save(this, game, pad);
        game.apply();
        pad.apply();
        // The pad is reloaded only after both applies, so it reads the new values. after() hooks
        // then see the saved state.
        reloadPad();
        for (Section s : secs) s.after(this);
    }

    // A section that is a button opening the given sections as their own page.
    static Section page(String title, Section... kids) {
        List<Section> list = Arrays.asList(kids);
        return new Section() {
            @Override
            public void build(GearSettings p, LinearLayout into) {
                // The subpage opens in a new instance, so its own Save writes only its children.
                // This section has no save(), so the parent's Save writes nothing for them.
                p.button(into, title + "\u2026").setOnClickListener(v -> new GearSettings(p.host).showPage(title, list));
            }

            @Override
            public void env(GearSettings p) throws ErrnoException {
                // There is no catch here, so the first child that throws stops the rest of this
                // page's env hooks.
                for (Section k : list) k.env(p);
            }
        };
    }

    // One settings block: build() adds its widgets, save() writes prefs
    // into the two editors committed together, after() runs once both are
    // applied, env() applies the block's environment without the dialog.
    interface Section {
        void build(GearSettings p, LinearLayout into);
        default void save(GearSettings p, SharedPreferences.Editor game, SharedPreferences.Editor pad) {}
        default void env(GearSettings p) throws ErrnoException {}
        default void after(GearSettings p) {}
    }

    // Runs every section's env() hook; one failing section does not stop the rest.
    static void applyEnv(GearHost host) {
        GearSettings p = new GearSettings(host);
        for (Section s : new ArrayList<>(host.gearSections(p))) try {
            s.env(p);
        } catch (ErrnoException | RuntimeException ex) {
            // The failing section's class is logged, and the loop goes on with the next section.
            Log.e("dm", "gear settings env (" + s.getClass().getSimpleName() + "): " + ex);
        }
    }
}
