/*
 * Builds the settings-menu sections, each an anonymous GearSettings.Section that keeps its widgets
 * in fields. build adds a heading and controls to a column and reads the current values from the
 * game or pad preferences. save copies the widget state into the first editor, which matches
 * gamePrefs, or the second, which matches padPrefs. after reacts once the choices are known, for
 * example by pushing a live change. env reads the stored values back and sets or unsets process
 * environment variables through Os. save and after read fields that only build assigns, so build
 * must run first on the same instance; the tables at the top map radio rows to stored or exported
 * values.
 */
package com.elvinex.d2r;

import android.content.Context;
import android.content.SharedPreferences;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.IntConsumer;

/**
 * Ready-made sections for the gear menu's pages.  Each one pairs its controls with the
 * preferences it stores and the environment variables it sets before the game starts.
 */
final class GearPages {
    /**
     * Only static factories and tables live here, so the class is never instantiated.
     */
    private GearPages() {}

    // ---- Fixed value lists, indexed by the picked radio ----
    static final String[] SHARPEN_STOPS = {"", "1.0", "0.5", "0.2"};          // "" = off
    /**
     * Row order must match the auto / 16:9 / 4:3 labels in aspectRatio, because aspectPick clamps
     * the stored pick to this array's range and env exports the string at that index.
     */
    static final String[] ASPECT_ENV    = {"auto", "16:9", "4:3"};
    /**
     * Parallel to LOOK_LABELS. Both arrays need the same length and order, because look() shows
     * the label and saves the gain at the same radio index.
     */
    static final float[]  LOOK_GAINS    = {0.6f, 0.8f, 1.0f, 1.3f, 1.7f};
    static final String[] LOOK_LABELS   = {"0.6", "0.8", "1.0", "1.3", "1.7"};
    /**
     * Four values, one for each of the four label keys in deadzone(), in the same order. The float
     * itself is stored, not the row index.
     */
    static final float[]  DEADZONES     = {0f, 0.08f, 0.15f, 0.25f};

    /**
     * The frame-rate cap picker.
     *
     * @param limits rungs to choose from (0 = none); a rung is listed when
     * {@link GearDisplay#fpsLimitAvailable} allows it or it is {@code uneven}
     * @param def default rung
     * @param uneven a rung that sets DM_PRESENT_UNEVEN when picked, 0 if none
     * @param mirrorEnv extra env names that get the same value as DM_PRESENT_MAX_HZ
     */
     static GearSettings.Section fpsLimit(final int[] limits, final int def, final String... mirrorEnv) {
         // Passing uneven as 0 has a side effect: in build, the test f == uneven is true for a 0
         // rung, so the "no limit" rung is listed even when fpsLimitAvailable rejects it. env's
         // uneven > 0 guard still keeps DM_PRESENT_UNEVEN off.
         return fpsLimit(limits, def, 0, mirrorEnv);
     }

     /**
      * lims is filled in build and read back by save and after, so radio row i always means the
      * rung lims.get(i).
      */
     static GearSettings.Section fpsLimit(final int[] limits, final int def, final int uneven,
                                          final String... mirrorEnv) {
        return new GearSettings.Section() {
            RadioGroup g;
            // The rungs actually listed, in the order of limits. It is empty when no rung passed
            // the filter in build.
            final ArrayList<Integer> lims = new ArrayList<>();

            @Override
            public void build(GearSettings menu, LinearLayout col) {
                // Example: limits {0, 30, 60, 120} with uneven 0 lists 0 unconditionally, and each
                // of 30, 60 and 120 only if the display allows it. A listed rung the display
                // rejects can only be the uneven one.
                for (int f : limits) {
                    if (GearDisplay.fpsLimitAvailable(menu.a, f) || f == uneven) lims.add(f);
                }
                String[] names = new String[lims.size()];
                // cur is the rung now in effect as GearDisplay works it out from the stored pick,
                // limits, default and uneven rung. If cur is not among the listed rungs, sel stays
                // at row 0.
                int cur = GearDisplay.fpsLimit(menu.a, menu.gamePrefs(), limits, def, uneven);
                int sel = 0;
                for (int i = 0; i < names.length; i++) {
                    final int f = lims.get(i);
                    // The label depends on the rung: 0 gets the unlimited text and an available
                    // rung shows its number. Any other rung got in only as the uneven one, so it
                    // gets the uneven label formatted with its rate, e.g. 45.
                    names[i] = f == 0         ? menu.localize("gear_fps_unlimited")
                             : GearDisplay.fpsLimitAvailable(menu.a, f)
                                              ? String.valueOf(f)
                                              : menu.localize("gear_fps_uneven", f);
                    if (f == cur) sel = i;
                }
                menu.heading(col, menu.whenKey("gear_fps_limit", menu.host.fpsLimitLive()));
                g = menu.radios(col, names, sel, true);
                // The note only matters when the highest listed rung is above 60.
                if (!lims.isEmpty() && lims.get(lims.size() - 1) > 60)
                    menu.text(col, menu.localize("gear_fps_note"));
            }
            @Override
            public void save(GearSettings menu, SharedPreferences.Editor d, SharedPreferences.Editor c) {
                // The picked row indexes lims. The isEmpty guard avoids reading an index from an
                // empty list.
                if (!lims.isEmpty()) d.putInt("fps_limit", lims.get(GearSettings.picked(g)));
            }
            @Override
            public void after(GearSettings menu) {
                // A running game that can take the cap live gets the new pick at once.
                if (!lims.isEmpty() && menu.host.fpsLimitLive() && menu.host.libraryLoaded()
                        && menu.host.started()) {
                    // The cap is derived again from gamePrefs instead of from g, so this relies on
                    // save's value being readable there by the time after runs.
                    int f = GearDisplay.fpsLimit(menu.a, menu.gamePrefs(), limits, def, uneven);
                    menu.host.setFpsLimit(f);
                    menu.host.crumb("frame rate limit " + (f == 0 ? "none" : f + " Hz") + " (live)");
                }
            }
            @Override
            public void env(GearSettings menu) throws ErrnoException {
                // Example with uneven 45: if f is 45, UNEVEN is set to "1" and MAX_HZ to "45". If
                // f is 60, UNEVEN is unset and MAX_HZ is "60". If f is 0, MAX_HZ is "0".
                int f = GearDisplay.fpsLimit(menu.a, menu.gamePrefs(), limits, def, uneven);
                // Unsetting in the other branch clears a value left in this process environment by
                // an earlier launch with the uneven rung.
                if (uneven > 0 && f == uneven) Os.setenv("DM_PRESENT_UNEVEN", "1", true);
                else                            Os.unsetenv("DM_PRESENT_UNEVEN");
                Os.setenv("DM_PRESENT_MAX_HZ", String.valueOf(f), true);
                // Each extra name gets the same decimal string as DM_PRESENT_MAX_HZ.
                for (String m : mirrorEnv) Os.setenv(m, String.valueOf(f), true);
                // A display rate to ask for, if the cap implies one.
                float hz = GearDisplay.voteHz(menu.a, f);
                // Math.round turns a fractional display rate into a whole number, e.g. 59.94
                // becomes "60". A result of zero or less removes the variable.
                if (hz > 0) Os.setenv("DM_PRESENT_VOTE_HZ", String.valueOf(Math.round(hz)), true);
                else        Os.unsetenv("DM_PRESENT_VOTE_HZ");
            }
        };
    }
    /** {@link #fpsLimit(int[], int, String...)} over {@link GearDisplay#FPS_LIMITS} with 60 as default. */
    static GearSettings.Section fpsLimit(String... mirrorEnv) {
        // Uses GearDisplay's own rung list and default with no uneven rung, so DM_PRESENT_UNEVEN
        // is always unset by this section.
        return fpsLimit(GearDisplay.FPS_LIMITS, GearDisplay.FPS_LIMIT_DEFAULT, mirrorEnv);
    }

    /** A render-resolution picker; the picked fraction goes to the given env name. */
    static GearSettings.Section renderScale(final float[] fractions, final String[] names,
                                            final String key, final String note) {
        // names labels the radio rows and fractions gives the value for the same row. The pick is
        // stored as the row index under "res" in the game preferences.
        return new GearSettings.Section() {
            RadioGroup g;
            @Override public void build(GearSettings menu, LinearLayout col) {
                menu.heading(col, menu.whenKey("gear_res", false));
                // The stored index selects the row directly, with row 0 when nothing is stored.
                g = menu.radios(col, names, menu.gamePrefs().getInt("res", 0), false);
                if (note != null) menu.text(col, note);
            }
            @Override public void save(GearSettings menu, SharedPreferences.Editor d, SharedPreferences.Editor c) {
                d.putInt("res", GearSettings.picked(g));
            }
            @Override public void env(GearSettings menu) throws ErrnoException {
                // Row 0, and any index outside fractions, unsets the variable instead of exporting
                // fractions[0]. Example: with fractions {1.0, 0.75, 0.5} and r = 2, the key is set
                // to "0.5".
                int r = menu.gamePrefs().getInt("res", 0);
                if (r > 0 && r < fractions.length) Os.setenv(key, String.valueOf(fractions[r]), true);
                else                               Os.unsetenv(key);
            }
        };
    }

    /** Edge sharpening: off / low / medium / high. */
    static GearSettings.Section sharpen() {
        return new GearSettings.Section() {
            RadioGroup g;
            @Override public void build(GearSettings menu, LinearLayout col) {
                menu.heading(col, menu.whenKey("gear_sharpen", false));
                // These four keys follow the order of SHARPEN_STOPS, so the stored row index
                // selects the value env exports.
                g = menu.radios(col, menu.keys("gear_off", "gear_low", "gear_medium", "gear_high"),
                        menu.gamePrefs().getInt("sharpen", 0), true);
            }
            @Override public void save(GearSettings menu, SharedPreferences.Editor d, SharedPreferences.Editor c) {
                d.putInt("sharpen", GearSettings.picked(g));
            }
            @Override public void env(GearSettings menu) throws ErrnoException {
                // Example: a stored 2 (medium) sets DM_GFX_SHARPEN to "0.5". A stored 0, or any
                // index past the table, unsets it.
                int s = menu.gamePrefs().getInt("sharpen", 0);
                if (s > 0 && s < SHARPEN_STOPS.length) Os.setenv("DM_GFX_SHARPEN", SHARPEN_STOPS[s], true);
                else                                    Os.unsetenv("DM_GFX_SHARPEN");
            }
        };
    }

    /** Upscaling toggle (DM_GFX_UPSCALE=fsr). */
    static GearSettings.Section upscale() {
        return new GearSettings.Section() {
            // Assigned only in build. save reads it, so it must not run before build.
            CheckBox c;
            @Override public void build(GearSettings menu, LinearLayout col) {
                c = menu.check(col, menu.whenKey("gear_upscale", false),
                        menu.gamePrefs().getBoolean("upscale", false));
            }
            @Override public void save(GearSettings menu, SharedPreferences.Editor d, SharedPreferences.Editor cp) {
                // The flag goes into the game-preferences editor, the same store that env reads.
                d.putBoolean("upscale", c.isChecked());
            }
            @Override public void env(GearSettings menu) throws ErrnoException {
                // Off unsets the variable rather than leaving an inherited value.
                if (menu.gamePrefs().getBoolean("upscale", false))
                    Os.setenv("DM_GFX_UPSCALE", "fsr", true);
                else
                    Os.unsetenv("DM_GFX_UPSCALE");
            }
        };
    }

    /** The safe-mode picker (off / auto / on), shown only when the host's {@link SafeMode} is eligible. */
    static GearSettings.Section safeMode(final GearHost host) {
        // The row appears only when the host has a SafeMode that reports itself eligible. save and
        // env handle the missing row differently.
        return new GearSettings.Section() {
            RadioGroup g;
            /** The pick shown when built, to notice a change on save. */
            int was = 1;

            @Override public void build(GearSettings menu, LinearLayout col) {
                SafeMode m = host.safeMode();
                // Returning here leaves g null. save checks for that, and was keeps its initial 1.
                if (m == null || !m.eligible()) return;     // not eligible: no row
                // The regex below also accepts full-width brackets and removes the whitespace
                // before them, so the shortened heading has no dangling space.
                String heading = menu.whenKey("gear_safe_mode", false);
                // Drop the GPU names from the heading when safe mode applies to any GPU.
                menu.heading(col, host.safeModeAnyGpu()
                        ? heading.replaceAll("\\s*[(（]Mali / PowerVR[)）]", "")
                        : heading);
                // The default 1 is the middle row, matching the off / auto / on order of the keys
                // below.
                was = menu.gamePrefs().getInt("safe_mode", 1);
                g = menu.radios(col, menu.keys("gear_safe_off", "gear_safe_auto", "gear_safe_on"),
                        was, true);
                String line = m.nowLine();
                if (line != null) menu.text(col, line);
                menu.text(col, menu.localize("gear_safe_note"));
            }
            @Override public void save(GearSettings menu, SharedPreferences.Editor d,
                                       SharedPreferences.Editor c) {
                if (g == null) return;                        // not eligible: no row, nothing to keep
                int pick = GearSettings.picked(g);
                d.putInt("safe_mode", pick);
                SafeMode m = host.safeMode();
                // choiceChanged fires only on a real change and gets both the old and new rows.
                // Updating was afterwards keeps a repeated save with the same pick from firing
                // again.
                if (pick != was && m != null) m.choiceChanged(was, pick);
                was = pick;
            }
            @Override public void env(GearSettings menu) throws ErrnoException {
                // This runs whenever the host has a SafeMode, even if it is not eligible and the
                // row was never shown. SafeMode.env then works from whatever is stored.
                if (host.safeMode() != null) SafeMode.env(menu.gamePrefs());
            }
        };
    }

    /** The Vulkan driver picker, rebuilt in place when the driver manager closes. */
    static GearSettings.Section driver(final VkDrivers d) {
        // Row 0 is always the system driver. Rows 1..n map to the package names in names, which
        // fill rebuilds whenever the driver manager reports back.
        return new GearSettings.Section() {
            LinearLayout drvBox;
            RadioGroup g;
            // Starts empty, so picked() maps every row to "" (system) until fill has run.
            String[] names = {};

            // Clears and refills drvBox, not the whole column. keep is the package to keep
            // selected, "" for the system driver, or null to fall back to the saved choice.
            void fill(GearSettings menu, String keep) {
                drvBox.removeAllViews();
                ArrayList<String> tab = new ArrayList<>();
                StringBuilder known = new StringBuilder();
                // Drivers with a problem are hidden and listed with their reason, unless forcing:
                // then they stay as rows, marked with the reason.
                boolean forced = d.forcing();
                // A package with a problem code is kept out of the rows and added to the hidden
                // list with its reason, unless forcing is on.
                for (String p : d.packages()) {
                    String never = d.problem(p);
                    if (never != null && !forced)
                        known.append("\n- ").append(d.label(p)).append(": ").append(d.reasonText(never));
                    else tab.add(p);
                }
                // names matches tab, so the rows and the package list stay index-aligned, offset
                // by one for the system row.
                names = tab.toArray(new String[0]);
                if (known.length() > 0)
                    menu.text(drvBox, menu.uiText(
                            "Скрыты (не подходят этому телефону, " + VkDrivers.hardwareSummary() + "):",
                            "Hidden (cannot run on this phone, " + VkDrivers.hardwareSummary() + "):")
                            + known);
                // One extra slot holds the system driver at index 0.
                String[] opts = new String[names.length + 1];
                opts[0] = menu.localize("gear_driver_system");
                for (int i = 0; i < names.length; i++) {
                    // When forcing, hidden packages are rows again, so their problem is looked up
                    // once more to mark them with the reason.
                    String bad = forced ? d.problem(names[i]) : null;
                    opts[i + 1] = bad == null ? d.label(names[i])
                            : d.label(names[i]) + " (" + d.reasonText(bad) + ")";
                }
                // Keep the given pick if it is still listed (or the system driver); else the saved one.
                String want = keep != null && (keep.isEmpty() || tab.contains(keep))
                        ? keep : menu.gamePrefs().getString("driver", d.defaultDriver());
                // Example: want "x.y" at names[1] gives sel 2. want "" or a package not listed
                // leaves sel at 0, the system driver.
                int sel = 0;
                for (int i = 0; i < names.length; i++) if (names[i].equals(want)) sel = i + 1;  // system is 0
                g = menu.radios(drvBox, opts, sel, false);
            }

            String picked() {
                // Row 0, no pick, or a row past names all give "", which stands for the system
                // driver.
                int p = GearSettings.picked(g);
                return p <= 0 || p > names.length ? "" : names[p - 1];
            }

            @Override public void build(GearSettings menu, LinearLayout col) {
                menu.heading(col, menu.whenKey("gear_driver", false));
                drvBox = menu.vbox(col);
                fill(menu, null);
                // As used here: st[0] is the requested package ("" for none), st[1] equals
                // "system" when the system driver runs, st[2] is a reason code for reasonText, and
                // st[3], when present, is extra text.
                String[] st = d.status();
                if (st != null) {
                    // A driver was asked for, but the system one is running.
                    boolean fell = !st[0].isEmpty() && "system".equals(st[1]);
                    menu.text(col, fell ? menu.localize("gear_driver_active_fallback", d.label(st[0]))
                            : menu.localize("gear_driver_active", st[0].isEmpty() || "system".equals(st[1])
                                            ? menu.localize("gear_driver_system_short") : d.label(st[0])));
                    // Parsed as fell || (st.length > 3 && a driver was requested). Example: {"p",
                    // "system", "r"} prints only the reason with no "; ". A four-entry status
                    // whose driver did run prints just st[3].
                    if (fell || st.length > 3 && !st[0].isEmpty())
                        menu.text(col, (fell ? d.reasonText(st[2]) + (st.length > 3 ? "; " : "") : "")
                                + (st.length > 3 ? st[3] : ""));
                }
                // The callback passes the current, possibly unsaved pick, so fill keeps it
                // selected if that package is still listed after the manager closes.
                menu.button(col, menu.uiText("Драйверы…", "Manage drivers…"))
                    .setOnClickListener(v -> new DriverManager(d, () -> fill(menu, picked())).show());
            }
            @Override public void save(GearSettings menu, SharedPreferences.Editor d, SharedPreferences.Editor c) {
                // Inside this method d is the editor parameter, which shadows the driver list
                // captured by the factory. An empty string saves the system driver.
                d.putString("driver", picked());
            }
            @Override public void env(GearSettings menu) throws ErrnoException {
                // env ignores the radio and leaves the choice of driver to the VkDrivers object:
                // prepare is called first, then choose.
                d.prepare();
                d.choose();
            }
        };
    }

    /** The in-game language picker; a null first label reads as the system language. */
    static final GearSettings.Section gameLanguage(final String[] codes, final String[] names,
                                                   final boolean cramped) {
        return new GearSettings.Section() {
            RadioGroup g;
            @Override public void build(GearSettings menu, LinearLayout col) {
                menu.heading(col, menu.whenKey("gear_lang", false));
                // The array is cloned so that filling in the system-language label does not write
                // into the caller's names. codes and names must stay parallel.
                String[] shown = names.clone();
                if (shown[0] == null) shown[0] = menu.localize("gear_lang_system");
                g = menu.radios(col, shown,
                        GearSettings.indexOf(codes, menu.gamePrefs().getString("lang", "")), cramped);
            }
            @Override public void save(GearSettings menu, SharedPreferences.Editor d, SharedPreferences.Editor c) {
                // The row index selects the code that is stored. An empty code later leaves
                // DM_LANG untouched in env.
                d.putString("lang", codes[GearSettings.picked(g)]);
            }
            @Override public void env(GearSettings menu) throws ErrnoException {
                // An empty code leaves DM_LANG alone.
                String code = menu.gamePrefs().getString("lang", "");
                if (!code.isEmpty()) Os.setenv("DM_LANG", code, true);
            }
        };
    }

    /** Local multiplayer: the optional controller-sharing mode (DM_MP_PADS) and the LAN toggle (DM_LDN). */
    static final GearSettings.Section localPlay(final boolean pads) {
        return new GearSettings.Section() {
            RadioGroup g;
            CheckBox lan;
            @Override public void build(GearSettings menu, LinearLayout col) {
                if (pads) {
                    menu.heading(col, menu.whenKey("gear_mp_pads", false));
                    // The stored mode is clamped to rows 0..2, e.g. 5 shows row 2 and -1 shows row
                    // 0.
                    g = menu.radios(col, menu.keys(
                            "gear_mp_pads_off", "gear_mp_pads_each", "gear_mp_pads_touch"),
                            Math.max(0, Math.min(2, menu.gamePrefs().getInt("mp_pads", 0))), false);
                    menu.note(col, menu.localize("gear_mp_pads_note"));
                }
                // LAN play defaults to on when nothing is stored, here and again in env.
                lan = menu.check(col, menu.whenKey("gear_mp_lan", false),
                        menu.gamePrefs().getBoolean("mp_lan", true));
                menu.note(col, menu.localize("gear_mp_lan_note"));
            }
            @Override public void save(GearSettings menu, SharedPreferences.Editor d, SharedPreferences.Editor c) {
                // When pads is false, g stays null and any stored mp_pads value is left as it was.
                if (g != null) d.putInt("mp_pads", GearSettings.picked(g));
                d.putBoolean("mp_lan", lan.isChecked());
            }
            @Override public void env(GearSettings menu) throws ErrnoException {
                // DM_MP_PADS is only exported for pad-sharing pages. DM_LDN is always exported as
                // "1" or "0", so it never inherits an older value.
                if (pads) Os.setenv("DM_MP_PADS", String.valueOf(menu.gamePrefs().getInt("mp_pads", 0)), true);
                Os.setenv("DM_LDN", menu.gamePrefs().getBoolean("mp_lan", true) ? "1" : "0", true);
            }
        };
    }

    /** Controller rumble (DM_RUMBLE). */
    static final GearSettings.Section rumble() {
        return new GearSettings.Section() {
            CheckBox c;
            @Override public void build(GearSettings menu, LinearLayout col) {
                c = menu.check(col, menu.whenKey("gear_rumble", false),
                        menu.gamePrefs().getBoolean("rumble", false));
            }
            @Override public void save(GearSettings menu, SharedPreferences.Editor d, SharedPreferences.Editor cp) {
                d.putBoolean("rumble", c.isChecked());
            }
            @Override public void env(GearSettings menu) throws ErrnoException {
                // Always set, "0" by default, so an inherited DM_RUMBLE is always overwritten.
                Os.setenv("DM_RUMBLE", menu.gamePrefs().getBoolean("rumble", false) ? "1" : "0", true);
            }
        };
    }

    // ---- The Switch's mode: docked or handheld ----

    /**
     * The docked/handheld picker.  A change is applied at once through the front host; a null
     * label falls back to the built-in wording.
     */
    static final GearSettings.Section opmode(final FrontMenu.Host frontHost, final String docked,
                                             final String handheld) {
        // This section has no save. It writes nothing to the editors and only asks frontHost to
        // switch in after.
        return new GearSettings.Section() {
            RadioGroup g;
            // The host's docked state when the rows were built. after uses it to skip a switch
            // when nothing changed.
            boolean was;

            @Override public void build(GearSettings menu, LinearLayout col) {
                menu.heading(col, menu.when(menu.uiText("Режим Switch", "Switch mode"), true));
                was = frontHost.docked();
                // Row 0 is docked and row 1 is handheld. 1 - (was ? 1 : 0) selects row 0 when
                // docked and row 1 otherwise.
                g = menu.radios(col, new String[]{
                                docked != null ? docked :
                                menu.uiText("Док (TV)", "Docked (TV)"),
                                handheld != null ? handheld :
                                menu.uiText("Портативный", "Handheld")},
                        1 - (was ? 1 : 0), false);
                menu.note(col, menu.uiText(
                        "Переключается сразу, как Switch при установке в док; выбор сохраняется",
                        "Switches at once, as a Switch put in its dock; the choice is kept"));
            }
            @Override public void after(GearSettings menu) {
                // Leaving the old pick in place returns early, so frontHost is asked only on an
                // actual change.
                boolean want = GearSettings.picked(g) == 0;
                if (want == was) return;
                // A false result only produces a toast. The radio is not reset.
                if (!frontHost.setDocked(want)) {
                    menu.toast(menu.uiText("Режим не переключился", "The mode did not switch"), false);
                }
            }
            @Override public void env(GearSettings menu) throws ErrnoException {
                // "front_opmode" holds 1 for docked and 0 for handheld, as setOpmode writes it.
                // Nothing stored: DM_OPMODE untouched, PICK unset. Stored 0: DM_OPMODE=0, PICK=0.
                // Stored 1: PICK=1 only.
                SharedPreferences cp = menu.gamePrefs();
                // Handheld is passed on explicitly; docked is the default.
                if (cp.getInt("front_opmode", 1) == 0) Os.setenv("DM_OPMODE", "0", true);
                // The pick is only sent once a choice has been saved.
                if (cp.contains("front_opmode")) Os.setenv("DM_OPMODE_PICK",
                        cp.getInt("front_opmode", 1) != 0 ? "1" : "0", true);
                else                              Os.unsetenv("DM_OPMODE_PICK");
            }
        };
    }

    /**
     * Saves the mode and, once the native library is loaded, passes it on at once.
     *
     * @return {@code false} only when the native call is missing
     */
    static boolean setOpmode(GearHost host, boolean docked, IntConsumer nativeSetOpmode) {
        // commit writes synchronously, so the pick is persisted before the native call and before
        // the result is returned.
        host.gamePrefs().edit().putInt("front_opmode", docked ? 1 : 0).commit();
        Log.i("dm", "[java] Switch mode -> " + (docked ? "docked" : "handheld")
                + (host.libraryLoaded() ? "" : " (at the start)"));
        // Before the library loads there is nothing to call. env exports the stored value at start
        // instead.
        if (!host.libraryLoaded()) return true;     // the saved pick is used at start
        try {
            // The consumer receives 1 for docked and 0 for handheld, the same encoding as the
            // stored preference.
            nativeSetOpmode.accept(docked ? 1 : 0);
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.e("dm", "nativeSetOpmode missing: " + e.getMessage());
            return false;
        }
    }

    // ---- Aspect ratio ----

    /** The stored aspect pick, clamped to the indices of {@link #ASPECT_ENV}. */
    static int aspectPick(android.content.SharedPreferences cp) { return aspectPick(cp, 0); }
    static int aspectPick(android.content.SharedPreferences cp, int def) {
        // The def value applies when "aspect" is missing. Example: a stored 7 clamps to 2 (4:3)
        // and -3 clamps to 0 (auto).
        return Math.min(Math.max(0, cp.getInt("aspect", def)), ASPECT_ENV.length - 1);
    }

    /** The auto / 16:9 / 4:3 picker, defaulting to auto. */
    static GearSettings.Section aspectRatio(final String envName) {
        return aspectRatio(envName, 0);
    }

    /** {@link #aspectRatio(String)} with a given default pick. */
    static GearSettings.Section aspectRatio(final String envName, final int def) {
        // was records the pick shown when built, so after can tell a change. env exports the
        // clamped stored pick on every launch.
        return new GearSettings.Section() {
            RadioGroup g;
            int was;    // the pick shown when built
            @Override public void build(GearSettings menu, LinearLayout col) {
                menu.heading(col, menu.whenKey("gear_aspect", false));
                was = aspectPick(menu.gamePrefs(), def);
                g = menu.radios(col, new String[]{
                        menu.localize("gear_aspect_auto"), "16:9", "4:3"}, was, true);
                menu.text(col, menu.localize("gear_aspect_note"));
            }
            @Override public void save(GearSettings menu, SharedPreferences.Editor d, SharedPreferences.Editor c) {
                // The raw row index is stored; aspectPick clamps it again whenever it is read.
                d.putInt("aspect", GearSettings.picked(g));
            }
            /** A changed pick while the game runs gets a toast. */
            @Override public void after(GearSettings menu) {
                if (GearSettings.picked(g) != was && menu.host.started())
                    menu.toast(menu.localize("toast_wide_next"), false);
            }
            @Override public void env(GearSettings menu) throws ErrnoException {
                // Always set, e.g. a stored 1 exports "16:9". An out-of-range value is clamped
                // first, so the array index is always valid.
                Os.setenv(envName, ASPECT_ENV[aspectPick(menu.gamePrefs(), def)], true);
            }
        };
    }

    /**
     * The picture-shape picker.  {@code relayout} runs after the menu closes, {@code env} turns the
     * stored pick into environment variables (may be null), and {@code changed} hears each new pick
     * while the menu is open (may be null).
     */
    static GearSettings.Section pictureShape(final String[] names, final int def,
            final String note, final Runnable redraw, final Env env) {
        // Same as the full overload with no change listener.
        return pictureShape(names, def, note, redraw, env, null);
    }

    /**
     * This uses the same "aspect" key as aspectRatio, but the value is the index into this
     * caller's names. It is not clamped here, and env receives it as stored.
     */
    static GearSettings.Section pictureShape(final String[] names, final int def,
            final String note, final Runnable redraw, final Env env,
            final IntConsumer changed) {
        return new GearSettings.Section() {
            RadioGroup g;
            @Override public void build(GearSettings menu, LinearLayout col) {
                menu.heading(col, menu.uiText("Формат картинки:", "Picture shape:"));
                g = menu.radios(col, names, menu.gamePrefs().getInt("aspect", def), false);
                // Each change of the checked row reports its index to changed while the menu is
                // open, before anything is saved.
                if (changed != null) g.setOnCheckedChangeListener(
                        (b, id) -> changed.accept(GearSettings.picked(b)));
                if (note != null) menu.note(col, note);
            }
            @Override public void save(GearSettings menu, SharedPreferences.Editor d, SharedPreferences.Editor c) {
                d.putInt("aspect", GearSettings.picked(g));
            }
            @Override public void after(GearSettings menu) {
                // redraw runs whether or not the pick changed.
                if (redraw != null) redraw.run();
            }
            @Override public void env(GearSettings menu) throws ErrnoException {
                // The raw stored index, or def when none is stored, is handed to the caller's Env.
                // With no Env, nothing is exported.
                if (env != null) env.set(menu, menu.gamePrefs().getInt("aspect", def));
            }
        };
    }

    /** Camera look sensitivity, stored in the pad preferences. */
    static GearSettings.Section look(final String title) {
        return new GearSettings.Section() {
            RadioGroup g;
            @Override public void build(GearSettings menu, LinearLayout col) {
                menu.heading(col, menu.when(
                        title != null ? title : menu.localize("gear_look"), true));
                // The heading's title falls back to the localized text when null.
                // GearSettings.nearest chooses the row from the stored float gain rather than from
                // a stored index.
                g = menu.radios(col, LOOK_LABELS, GearSettings.nearest(LOOK_GAINS, menu.padPrefs().getFloat("look", 1f)), true);
            }
            @Override public void save(GearSettings menu, SharedPreferences.Editor d, SharedPreferences.Editor c) {
                // The exact gain for the row goes into the pad-preferences editor, so after a save
                // the stored value is always one of LOOK_GAINS.
                c.putFloat("look", LOOK_GAINS[GearSettings.picked(g)]);
            }
        };
    }

    /** Movement dead zone, stored in the pad preferences. */
    static GearSettings.Section deadzone() {
        return new GearSettings.Section() {
            RadioGroup g;
            @Override public void build(GearSettings menu, LinearLayout col) {
                menu.heading(col, menu.whenKey("gear_deadzone", true));
                g = menu.radios(col, menu.keys(
                        "gear_none", "gear_small", "gear_medium_dz", "gear_large"),
                        GearSettings.nearest(DEADZONES, menu.padPrefs().getFloat("move_dz", 0f)), true);
            }
            @Override public void save(GearSettings menu, SharedPreferences.Editor d, SharedPreferences.Editor c) {
                // Like look(), the value goes to the pad editor, not the game one.
                c.putFloat("move_dz", DEADZONES[GearSettings.picked(g)]);
            }
        };
    }

    /** The on-screen FPS counter and its dot option, which is only enabled while the counter is on. */
    static GearSettings.Section fpsCounter() {
        return new GearSettings.Section() {
            CheckBox c, d;
            @Override public void build(GearSettings menu, LinearLayout col) {
                c = menu.check(col, menu.whenKey("gear_fps_counter", true),
                        menu.padPrefs().getBoolean("fps", true));
                // The dot row and its note are indented under the counter.
                float den = menu.a.getResources().getDisplayMetrics().density;
                // The 28 dp indent is converted to pixels, e.g. density 2.75 gives 77 px, and
                // applied to both the dot checkbox and its note.
                int margin = Math.round(28 * den);
                d = menu.check(col, menu.whenKey("gear_fps_dot", true), menu.padPrefs().getBoolean("fps_dot", true));
                ((LinearLayout.LayoutParams) d.getLayoutParams()).leftMargin = margin;
                TextView hint = menu.text(col, menu.localize("gear_fps_dot_note"));
                ((LinearLayout.LayoutParams) hint.getLayoutParams()).leftMargin = margin;
                // The starting enabled state mirrors the counter, and the listener below keeps
                // both in step as the counter is toggled.
                d.setEnabled(c.isChecked());
                hint.setEnabled(c.isChecked());
                c.setOnCheckedChangeListener((b, on) -> { d.setEnabled(on); hint.setEnabled(on); });
            }
            @Override public void save(GearSettings menu, SharedPreferences.Editor gp, SharedPreferences.Editor cp) {
                // The dot choice is saved even when its row is disabled, so it comes back when the
                // counter is switched on again.
                cp.putBoolean("fps", c.isChecked()).putBoolean("fps_dot", d.isChecked());
            }
        };
    }

    /** The gear button's mode and opacity; opacity changes apply while dragging. */
    static GearSettings.Section gearButton() {
        return new GearSettings.Section() {
            RadioGroup g;
            @Override public void build(GearSettings menu, LinearLayout col) {
                SharedPreferences cp = menu.padPrefs();
                menu.heading(col, menu.whenKey("gear_button", true));
                // The mode is clamped to the two rows, 0 or 1.
                g = menu.radios(col, menu.keys("gear_button_normal", "gear_button_faded"),
                        Math.min(Math.max(0, cp.getInt("gear_mode", 0)), 1), true);
                menu.text(col, menu.localize("gear_button_note"));
                // Opacity is kept in 1..100, with 10 when nothing is stored.
                int alpha = Math.max(1, Math.min(100, cp.getInt("gear_alpha", 10)));
                final TextView lbl = menu.text(col, menu.localize("gear_button_alpha", alpha));
                SeekBar bar = new SeekBar(menu.a);
                // The SeekBar runs from 0 to 99 and is offset by one, so progress 0 means 1% and
                // progress 99 means 100%. The value can never reach 0.
                bar.setMax(99);
                bar.setProgress(alpha - 1);
                col.addView(bar);
                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                        lbl.setText(menu.localize("gear_button_alpha", p + 1));
                        // Each move writes straight to the pad preferences with apply and reloads
                        // the pad. The opacity is therefore kept whether or not the menu's save
                        // runs.
                        cp.edit().putInt("gear_alpha", p + 1).apply();
                        menu.reloadPad();
                    }
                    @Override public void onStartTrackingTouch(SeekBar s) {}
                    @Override public void onStopTrackingTouch(SeekBar s) {}
                });
            }
            @Override public void save(GearSettings menu, SharedPreferences.Editor d, SharedPreferences.Editor c) {
                c.putInt("gear_mode", GearSettings.picked(g));
            }
        };
    }

    /** On-screen controls: opacity, size, edit, reset.  {@code pad} may be null; every use checks it. */
    static GearSettings.Section padControls() {
        return new GearSettings.Section() {
            @Override public void build(GearSettings menu, LinearLayout col) {
                FrontMenu.Pad pad = menu.host.pad();
                SharedPreferences cp = menu.padPrefs();
                menu.heading(col, menu.uiText("Экранные контролы", "On-screen controls"));
                // Without a pad the default keys and defaults are used. A pad can return a null
                // key to drop that slider.
                String[] keys = pad != null ? pad.sliderKeys() : new String[]{"opacity", "size"};
                int[] dflt = pad != null ? pad.sliderDefaults() : new int[]{100, 100};
                // Opacity runs from 5 to 100 and size from 60 to 160. Each slider change reloads
                // the pad through menu::reloadPad.
                if (keys[0] != null) menu.slider(col, cp,
                        menu.uiText("Прозрачность контролов: %d%%", "Controls' opacity: %d%%"),
                        keys[0], 5, 100, dflt[0], menu::reloadPad);
                if (keys[1] != null) menu.slider(col, cp,
                        menu.uiText("Размер контролов: %d%%", "Controls' size: %d%%"),
                        keys[1], 60, 160, dflt[1], menu::reloadPad);
                Button edit = menu.button(col, menu.uiText("Изменить раскладку…", "Edit the layout…"));
                Button reset = menu.button(col, menu.uiText("Сбросить раскладку", "Reset the layout"));
                // The pad is fetched again at click time, because the one seen during build may
                // have gone. With no pad, the click does nothing.
                reset.setOnClickListener(v -> {
                    FrontMenu.Pad p = menu.host.pad();
                    if (p != null) {
                        p.resetLayout();
                        menu.toast(menu.uiText("Раскладка сброшена", "Layout reset"), false);
                    }
                });
                // The menu is dismissed first. The front menu's editor is preferred; otherwise a
                // live pad starts editing on its own, and with neither nothing opens.
                edit.setOnClickListener(v -> {
                    menu.dismiss();
                    FrontMenu dash = menu.host.front();
                    FrontMenu.Pad live = menu.host.pad();
                    if (dash != null) dash.edit(); else if (live != null) live.startEdit(null);
                });
            }
        };
    }

    /** The front menu's own language ({@code ui_lang} in the "front" preferences), applied by reopening the menu. */
    static GearSettings.Section menuLanguage() {
        return new GearSettings.Section() {
            RadioGroup g;
            String was;
            // "" stands for the system language and is the default when ui_lang is missing. The
            // order matches the three labels below.
            final String[] codes = {"", "ru", "en"};
            @Override public void build(GearSettings menu, LinearLayout col) {
                // This reads the "front" preferences directly, not the game or pad stores that the
                // editors in save write to.
                was = menu.a.getSharedPreferences("front", Context.MODE_PRIVATE)
                        .getString("ui_lang", "");
                menu.heading(col, menu.when(menu.uiText("Язык меню", "Menu language"), true));
                g = menu.radios(col, new String[]{
                        menu.localize("gear_lang_system"), "Русский", "English"},
                        GearSettings.indexOf(codes, was), true);
            }
            @Override public void after(GearSettings menu) {
                String code = codes[GearSettings.picked(g)];
                // An unchanged pick writes nothing and does not reopen the menu.
                if (code.equals(was)) return;
                menu.a.getSharedPreferences("front", Context.MODE_PRIVATE)
                        .edit().putString("ui_lang", code).apply();
                menu.reopen();
            }
        };
    }

    /** The update block: status line and the check-on-start toggle; empty without an {@link UpdateNotice}. */
    static GearSettings.Section updates(final UpdateNotice u) {
        return new GearSettings.Section() {
            CheckBox c;
            @Override public void build(GearSettings menu, LinearLayout col) {
                // With no UpdateNotice the section adds nothing, and c stays null, which after
                // checks for.
                if (u == null) return;
                menu.heading(col, menu.localize("upd_heading"));
                menu.text(col, u.statusLine());
                c = menu.check(col, menu.whenKey("upd_check_start", false), u.startCheckOn());
            }
            @Override public void after(GearSettings menu) {
                // The toggle is passed to the UpdateNotice, not to the menu's editors.
                if (c != null) u.setStartCheck(c.isChecked());
            }
        };
    }

    /** Turns a stored picture-shape pick into environment variables. */
    interface Env {
        /**
         * pick is the raw stored "aspect" index, or the section's default, exactly as
         * pictureShape's env reads it.
         */
        void set(GearSettings menu, int pick) throws ErrnoException;
    }
}
