package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Shared pause menu for the native activities. The rows are built from what
 * the host offers:
 *   Resume                       — close the menu
 *   Game settings
 *   game rows                    — only if the host has any (Host.portRows)
 *   On-screen gamepad...        — skin, opacity, size, show/hide, edit layout
 *   Edit the layout              — only if there is a gamepad
 *   Switch mode: ...             — only if the host has two modes
 *   Export save / Import save... — only if the host has saves
 *   Check for updates            — only if the host offers updates
 *   Quit the game                — with confirmation
 */
final class FrontMenu implements PauseMenu.Listener {

    /** Menu actions (not positions). */
    static final int R_RESUME = 0, R_SETTINGS = 1, R_PAD = 2, R_EDIT = 3, R_MODE = 4,
                     R_EXPORT = 5, R_IMPORT = 6, R_QUIT = 7, R_UPDATES = 8,
                     /** Offset for a game row: R_PORT + index (see Host.portRows). */
                     R_PORT = 100;

    interface Host {
        boolean ready();
        void hold(boolean on);
        void immersive();
        void quit();
        /** Shown in the menu header. */
        String gameName();
        void gameSettings();
        /** 0 = the console has no two modes, otherwise MODE_OPMODE / MODE_LIGHT. */
        int modeKind();
        boolean docked();
        /** Asks for the mode switch: false — the mode did not switch. */
        boolean setDocked(boolean to);
        /** Saves to export/import, or null — then the items are not shown. */
        Saves saves();
        /** Extra game rows shown after "Game settings"; null — the game has none. */
        default String[] portRows() { return null; }
        /** Row tint; 0 = default. */
        default int portRowColor(int i) { return 0; }
        /** Called with the index of the picked game row. */
        default void portRow(int i) {}
        /** Whether the "Check for updates" row is shown. */
        default boolean updates() { return false; }
        default void checkUpdates() {}
    }

    /** The on-screen gamepad the menu configures. */
    interface Pad {
        String[] presets();              // layouts the editor can switch between
        String prefsName();              // SharedPreferences with skin/opacity
        String[] sliderKeys();
        int[] sliderDefaults();
        void startEdit(Runnable onDone); // fires when editing is over
        boolean editing();
        void endEdit(boolean save);
        void reloadSettings();
        void resetLayout();
        View view();
        void releaseAll();
    }

    interface Saves {
        String[] list();
        String export();
        String requestImport(String name);
        String where();
    }

    /** Activities expose their menu through this. */
    interface Owner {
        FrontMenu frontMenu();
    }

    static final int MODE_NONE = 0, MODE_OPMODE = 1, MODE_LIGHT = 2;

    private final Activity act;
    private final PauseMenu menu;
    private final Host host;
    private final Pad pad;
    private int[] ids = new int[0];
    private boolean open, dialog, listing;
    private AlertDialog lastDialog;   // the dialog shown last
    private long lastBack;
    private long lastHat;

    FrontMenu(Activity act, Host host, Pad pad, FrameLayout root) {
        this.act = act;
        this.host = host;
        this.pad = pad;
        menu = new PauseMenu(act, this);
        menu.setVisibility(View.GONE);
        // The menu covers the whole root and starts hidden until open().
        root.addView(menu, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    boolean isOpen() { return open; }

    /** Picks the Russian or the English text for the current menu language. */
    private String localize(String ru, String en) {
        return Ui.t(act, ru, en);
    }

    private void rebuild() {
        // game rows go right after "Game settings"
        String[] port = host.portRows();
        int pn = port == null ? 0 : port.length;
        // Two fixed rows (Resume, Game settings) plus the seven in the loop below make 9; with two
        // game rows the array has 11 slots before filtering.
        int[] raw = new int[9 + pn];
        raw[0] = R_RESUME;
        raw[1] = R_SETTINGS;
        int p = 2;
        for (int i = 0; i < pn; i++) raw[p++] = R_PORT + i;
        for (int r : new int[]{R_PAD, R_EDIT, R_MODE, R_EXPORT, R_IMPORT, R_UPDATES, R_QUIT}) raw[p++] = r;
        int[] kept = new int[raw.length];
        int n = 0;
        for (int id : raw) {
            // rows the host cannot serve are left out
            if (id == R_MODE && host.modeKind() == MODE_NONE) continue;
            if ((id == R_EXPORT || id == R_IMPORT) && host.saves() == null) continue;
            if (id == R_EDIT && pad == null) continue;
            if (id == R_UPDATES && !host.updates()) continue;
            kept[n++] = id;
        }
        // ids maps a visible row position to its action; onPick reads it by position, so it must
        // be rebuilt whenever the set or order of rows changes.
        ids = Arrays.copyOf(kept, n);
        String[] rows = new String[n];
        // the quit row is passed to setRows; game rows may carry their own tint
        int quitRow = -1;
        int[] tints = null;
        for (int i = 0; i < n; i++) {
            rows[i] = label(ids[i]);
            if (ids[i] == R_QUIT) quitRow = i;
            // Any id of R_PORT or more is a game row whose host index is id - R_PORT, e.g. 102 is
            // game row 2.
            if (ids[i] >= R_PORT) {
                int t = host.portRowColor(ids[i] - R_PORT);
                if (t != 0) {
                    // The tint array is created only once a row has a nonzero tint, so setColors
                    // is skipped when every row uses the default.
                    if (tints == null) tints = new int[n];
                    tints[i] = t;
                }
            }
        }
        menu.setRows(localize("Пауза", "Paused"), host.gameName(), rows, quitRow);
        if (tints != null) menu.setColors(tints);
    }

    private String label(int id) {
        if (id >= R_PORT) {
            String[] port = host.portRows();
            // If the host's rows have shrunk since the last rebuild, the label falls back to "?"
            // rather than reading past the array.
            return port != null && id - R_PORT < port.length ? port[id - R_PORT] : "?";
        }
        switch (id) {
            case R_RESUME:   return localize("Продолжить", "Resume");
            case R_SETTINGS: return localize("Настройки игры…", "Game settings…");
            case R_PAD:      return localize("Экранный геймпад…", "On-screen gamepad…");
            case R_EDIT:     return localize("Изменить раскладку", "Edit the layout");
            case R_MODE: {
                boolean dk = host.docked();
                if (host.modeKind() == MODE_LIGHT)
                    return dk ? localize("Режим: док (полное качество)", "Mode: docked (full quality)")
                              : localize("Режим: портативный (лёгкий)", "Mode: handheld (light)");
                return dk ? localize("Режим Switch: док (TV)", "Switch mode: docked (TV)")
                          : localize("Режим Switch: портативный", "Switch mode: handheld");
            }
            case R_EXPORT:   return localize("Экспорт сохранения", "Export save");
            case R_IMPORT:   return localize("Импорт сохранения…", "Import save…");
            case R_UPDATES:  return localize("Проверить обновления", "Check for updates");
            default:         return localize("Выйти из игры", "Quit game");
        }
    }

    void open() {
        // Opening is ignored while the menu is already open or the host is not ready.
        if (open || !host.ready()) return;
        Log.i("dm", "[java] menu open");
        open = true;
        // Buttons are released before the game is held, so nothing stays pressed behind the panel.
        if (pad != null) pad.releaseAll();  // no held buttons under the panel
        host.hold(true);
        rebuild();
        menu.open();
        menu.requestFocus();
    }

    void close() {
        if (!open) return;
        Log.i("dm", "[java] menu close");
        open = false;
        menu.setVisibility(View.GONE);
        // While a dialog is still showing, the hold is kept and the dialog's dismiss listener
        // releases it instead.
        if (!dialog) host.hold(false);
        host.immersive();
    }

    // PauseMenu.Listener
    @Override public void onResume() { close(); }

    // PauseMenu.Listener
    @Override public void onPick(int row) {
        // A position outside ids maps to 0, which is R_RESUME, so a stray pick closes the menu.
        int id = (row >= 0 && row < ids.length) ? ids[row] : 0;
        if (id >= R_PORT) {
            host.portRow(id - R_PORT);
            return;
        }
        switch (id) {
            case R_RESUME:
                close();
                break;
            case R_SETTINGS:
                host.gameSettings();
                break;
            case R_PAD:
                padSettings();
                break;
            case R_EDIT:
                edit();
                break;
            case R_MODE: {
                // the game applies the switch when it goes on
                boolean to = !host.docked();
                // A false return only changes the note; the rebuild refreshes the mode label from
                // host.docked().
                boolean asked = host.setDocked(to);
                menu.setNote(asked
                        ? localize("Игра переключит режим, когда продолжите",
                                    "The game switches when it goes on")
                        : localize("Режим не переключился",
                                    "The mode did not switch"));
                rebuild();
                break;
            }
            case R_EXPORT: {
                // The Saves object is fetched on the UI thread before the worker starts, and the
                // worker uses only that reference.
                final Saves saves = host.saves();
                menu.setNote(localize("Экспорт…", "Exporting…"));
                new Thread(() -> {
                    String r = saves.export();
                    // A result starting with "!" is a failure and the rest is its text; "!no save
                    // yet" gets its own localized wording. Any other result is the exported name
                    // under saves/.
                    act.runOnUiThread(() -> menu.setNote(r.startsWith("!")
                            ? localize("Не вышло: ", "Failed: ") + (r.equals("!no save yet")
                                    ? localize("сохранения ещё нет", "no save yet")
                                    : r.substring(1))
                            : localize("Сохранено: saves/", "Saved: saves/") + r));
                }, "front-export").start();
                break;
            }
            case R_IMPORT:
                importSave();
                break;
            case R_UPDATES:
                host.checkUpdates();
                break;
            case R_QUIT:
                dialog(new AlertDialog.Builder(act)
                    .setMessage(localize("Выйти из игры? Несохранённый прогресс пропадёт.",
                            "Quit the game? Unsaved progress is lost."))
                    .setPositiveButton(localize("Выйти", "Quit"), (d, w) -> host.quit())
                    .setNegativeButton(localize("Отмена", "Cancel"), null).create());
                break;
            default:
                break;
        }
    }

    /** Confirmation dialog: runs ok when the positive button is pressed. */
    void confirm(String text, String okLabel, Runnable ok) {
        dialog(new AlertDialog.Builder(act).setMessage(text)
                .setPositiveButton(okLabel, (d, w) -> ok.run())
                .setNegativeButton(localize("Отмена", "Cancel"), null).create());
    }

    // Shows a dialog over the menu; the game stays held until both are gone.
    private void dialog(AlertDialog d) {
        dialog = true;
        lastDialog = d;
        d.setOnDismissListener(di -> {
            // A dialog opened from another one's button or list outlives it: while the one shown
            // last is still up, the dialog state goes on.
            if (d != lastDialog && lastDialog.isShowing()) return;
            dialog = false;
            // Dismissing a dialog with Back stamps lastBack, so the same press cannot also reach
            // back() and toggle the menu within its 400 ms window.
            lastBack = SystemClock.uptimeMillis();
            // The game stays held while either the menu or a dialog is up; it is released only
            // when the last of the two goes away.
            if (!open) host.hold(false);
            host.immersive();
            menu.invalidate();
        });
        d.show();
    }

    /** Hides the menu and starts the gamepad editor; the menu comes back when
     *  editing ends, if it is still open. */
    void edit() {
        if (pad == null) return;
        menu.setVisibility(View.GONE);
        pad.startEdit(() -> {
            // If the menu was closed during editing, it stays hidden when the editor ends.
            if (open) { menu.setVisibility(View.VISIBLE); rebuild(); menu.requestFocus(); }
        });
    }

    /** Back: cancels the editor, otherwise closes or opens the menu. */
    void back() {
        long now = SystemClock.uptimeMillis();
        // Presses closer than 400 ms to the previous one are dropped, including the one that
        // follows a dialog dismissal.
        if (now - lastBack < 400) return;
        lastBack = now;
        // While a dialog is showing, the dialog handles Back itself.
        if (dialog) return;
        Log.i("dm", "[java] back: " + (pad != null && pad.editing() ? "editor cancelled"
                : open ? "menu closed" : "menu opened"));
        // Back leaves the editor without saving; only the editor's own finish path can save.
        if (pad != null && pad.editing()) pad.endEdit(false);
        else if (open) close();
        else open();
    }

    /** Key routing from the render view. While the menu or the editor is open
     *  keys are kept from the game, except Back and the volume keys. */
    boolean key(KeyEvent e) {
        int code = e.getKeyCode();
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        // Until the host is ready, every key goes to the game, including Escape and Menu.
        if (!host.ready()) return false;
        // Escape, Menu and (before Android 13) Back toggle the menu; down and
        // up are both consumed.
        if (code == KeyEvent.KEYCODE_ESCAPE || code == KeyEvent.KEYCODE_MENU
                || (code == KeyEvent.KEYCODE_BACK && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)) {
            // Repeats from a held key are ignored, but both down and up events are consumed so the
            // game never sees half of the press.
            if (down && e.getRepeatCount() == 0) back();
            return true;
        }
        // keys the visible menu handles itself
        if (open && !dialog && menu.getVisibility() == View.VISIBLE && down && menu.key(code)) return true;
        // Back and the volume keys stay unconsumed so the system still handles them; from Android
        // 13 on, Back arrives here rather than in the toggle above.
        if (open || (pad != null && pad.editing()))
            return code != KeyEvent.KEYCODE_BACK
                    && code != KeyEvent.KEYCODE_VOLUME_MUTE
                    && code != KeyEvent.KEYCODE_VOLUME_UP
                    && code != KeyEvent.KEYCODE_VOLUME_DOWN;
        return false;
    }

    /** Motion routing: consumed while the menu or the editor is open. */
    boolean motion(MotionEvent ev) {
        // Every motion event is swallowed while the menu or the editor is up, not just joystick
        // moves.
        if (!open && (pad == null || !pad.editing())) return false;
        // While the menu is up, the hat or the left stick moves between rows,
        // at most one step per 180 ms.
        if (open && !dialog && menu.getVisibility() == View.VISIBLE
                && (ev.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                && ev.getAction() == MotionEvent.ACTION_MOVE) {
            float y = ev.getAxisValue(MotionEvent.AXIS_HAT_Y);
            float ay = ev.getAxisValue(MotionEvent.AXIS_Y);
            long now = SystemClock.uptimeMillis();
            // The hat wins over the stick; the stick counts only past 0.7, e.g. hat 0 with stick
            // -0.8 moves up one row.
            if (Math.abs(y) > 0.5f || Math.abs(ay) > 0.7f) y = Math.abs(y) > 0.5f ? y : ay;
            else y = 0;
            // A held direction steps at most once per 180 ms, about five rows a second.
            if (y != 0 && now - lastHat > 180) {
                lastHat = now;
                menu.key(y < 0 ? KeyEvent.KEYCODE_DPAD_UP : KeyEvent.KEYCODE_DPAD_DOWN);
            }
        }
        return true;
    }

    /** A real (non-virtual) gamepad, joystick or D-pad device. */
    static boolean isController(InputDevice d, int sources) {
        // Virtual devices never count; one real source among gamepad, joystick or D-pad is enough.
        if (d == null || d.isVirtual()) return false;
        return (sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                || (sources & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD;
    }

    private void importSave() {
        // listing blocks a second listing thread while one is still reading.
        if (listing) return;   // double-tap of the menu row
        final Saves saves = host.saves();
        listing = true;
        menu.setNote(localize("Читаю экспорты…", "Reading the exports…"));
        new Thread(() -> {
            String[] list = saves.list();   // disk I/O off the main thread
            act.runOnUiThread(() -> {
                // The flag is cleared before the early return, so a later import can start even
                // when this result is dropped.
                listing = false;
                // the menu may have closed while the list was read
                if (!open || act.isFinishing()) return;
                menu.setNote(null);
                pickImport(saves, list);
            });
        }, "front-saves-list").start();
    }

    private void pickImport(Saves saves, String[] list) {
        if (list.length == 0) {
            menu.setNote(localize("Нет экспортов в ", "No exports in ") + saves.where());
            return;
        }
        String[] names = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            // Each entry is name, file count and byte count split by tabs, e.g.
            // "slot1\t3\t5242880" shows as "slot1  (3 files, 5.0 MB)" since 5242880 / 1048576 =
            // 5.0. An entry with fewer than three fields shows only its name. Locale.ROOT keeps
            // the decimal point a dot whatever the device locale.
            String[] e = list[i].split("\t");   // name <TAB> files <TAB> bytes
            names[i] = e[0] + (e.length > 2
                    ? String.format(Locale.ROOT, "  (%s %s, %.1f MB)", e[1],
                            localize("файл.", "files"), Long.parseLong(e[2]) / 1048576.0) : "");
        }
        dialog(new AlertDialog.Builder(act)
            .setTitle(localize("Импорт сохранения", "Import a save"))
            .setItems(names, (d, which) -> {
                    // The name is taken from the raw entry, not from the display label with its
                    // size suffix.
                    final String chosen = list[which].split("\t")[0];
                    dialog(new AlertDialog.Builder(act)
                            .setMessage(localize(
                                    "Импортировать " + chosen + "?\nТекущее сохранение "
                                            + "сначала экспортируется (…-before-import), "
                                            + "игра закроется — запустите её снова.",
                                    "Import " + chosen + "?\nThe current save is exported "
                                            + "first (…-before-import), then the game closes: "
                                            + "start it again."))
                            .setPositiveButton(localize("Импорт", "Import"),
                                (d2, w2) -> new Thread(() -> {
                                    // A null result means the import was accepted; anything else
                                    // is error text for the note.
                                    String err = saves.requestImport(chosen);
                                    act.runOnUiThread(() -> {
                                        if (err != null) {
                                            menu.setNote(localize("Не вышло: ", "Failed: ") + err);
                                        } else {
                                            Toast.makeText(act,
                                                localize("Игра закрывается для импорта — запустите её снова",
                                                        "Closing for the import: start the game again"),
                                                Toast.LENGTH_LONG).show();
                                            // quit a little later so the toast is seen
                                            menu.postDelayed(host::quit, 1500);
                                        }
                                    });
                                }, "front-saves-request").start())
                            .setNegativeButton(localize("Отмена", "Cancel"), null).create());
                })
            .setNegativeButton(localize("Отмена", "Cancel"), null).create());
    }

    /** Gamepad settings: skin, opacity, size, layout preset, look and floating
     *  stick options, show/hide, layout editing and reset, menu language. */
    private void padSettings() {
        if (pad == null) return;
        // This local copy is the one the dialog's lambdas capture.
        final FrontMenu.Pad pad = this.pad;
        final SharedPreferences sp = act.getSharedPreferences(pad.prefsName(), Context.MODE_PRIVATE);
        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(56, 16, 56, 16);

        // --- skin: a single-choice list --------------------------------------
        Map<String, String> packs = PadTheme.packs(act.getAssets());
        final List<String> keys = PadSkin.packKeys(act, packs);
        final String[] labels = new String[keys.size()];
        // A saved skin that is no longer among the keys leaves the first entry selected.
        String curSkin = sp.getString("skin", padDefaultSkin());
        int sel = 0;
        for (int i = 0; i < keys.size(); i++) {
            labels[i] = PadSkin.label(act, packs, keys.get(i));
            if (keys.get(i).equals(curSkin)) sel = i;
        }
        final TextView skinRow = new TextView(act);
        skinRow.setTextSize(17);
        skinRow.setPadding(0, 16, 0, 8);
        skinRow.setTextColor(PauseMenu.ACCENT);
        skinRow.setText(localize("Скин: ", "Skin: ") + labels[sel] + "  ▸");
        box.addView(skinRow);
        // A one-slot array lets the click lambda remember the last pick, so the list reopens with
        // it checked.
        final int[] skinPick = {sel};
        skinRow.setOnClickListener(v -> new AlertDialog.Builder(act)
                .setTitle(localize("Скин геймпада", "Gamepad skin"))
                .setSingleChoiceItems(labels, skinPick[0], (d, w) -> {
                    skinPick[0] = w;
                    sp.edit().putString("skin", keys.get(w)).apply();
                    pad.reloadSettings();
                    skinRow.setText(localize("Скин: ", "Skin: ") + labels[w] + "  ▸");
                    d.dismiss();
                })
                .show());
        note(box, localize((keys.size() - 1) + " скинов из nx2android (Themed Virtual Controllers, MIT)",
                (keys.size() - 1) + " skins from nx2android (Themed Virtual Controllers, MIT)"));

        // --- sliders (the keys and defaults come from the pad) ---------------
        String[] sk = pad.sliderKeys();
        int[] sd = pad.sliderDefaults();
        // Both arrays need at least two entries; a null key leaves that slider out.
        if (sk[0] != null)
            slider(box, sp, localize("Прозрачность контролов", "Controls' opacity"), sk[0], 5, 100, sd[0]);
        if (sk[1] != null)
            slider(box, sp, localize("Размер контролов", "Controls' size"), sk[1], 60, 160, sd[1]);

        // --- the pad's layouts (if there are two or more) --------------------
        String[] presets = pad.presets();
        if (presets != null && presets.length > 1) {
            TextView lbl = new TextView(act);
            lbl.setText(localize("Раскладка:", "Layout:"));
            lbl.setPadding(0, 16, 0, 0);
            box.addView(lbl);
            RadioGroup rg = new RadioGroup(act);
            rg.setOrientation(RadioGroup.VERTICAL);
            String cur = sp.getString("preset", presets[0]);
            for (int i = 0; i < presets.length; i++) {
                RadioButton rb = new RadioButton(act);
                // Button ids are 6100 + index; the listener maps an id back and clamps it into the
                // presets array.
                rb.setId(6100 + i);
                rb.setText(presetLabel(presets[i]));
                rg.addView(rb);
                if (presets[i].equals(cur)) rg.check(6100 + i);
            }
            // A saved preset that is not in the list falls back to the first one.
            if (rg.getCheckedRadioButtonId() == -1) rg.check(6100);
            // The listener is attached after the initial check calls, so setting up the group
            // writes nothing to the prefs.
            rg.setOnCheckedChangeListener((g, id) -> {
                sp.edit().putString("preset", presets[Math.max(0, Math.min(presets.length - 1,
                        id - 6100))]).apply();
                pad.reloadSettings();
            });
            box.addView(rg);
        }

        // --- swipe to look: offered where the prefs already have it, or on DoomPadView
        if (sp.contains("look_on") || pad instanceof DoomPadView) {
            CheckBox look = new CheckBox(act);
            look.setText(localize("Камера свайпом по свободному месту экрана",
                                   "Turn the camera by swiping a free spot"));
            // Swipe-to-look is on unless the prefs say otherwise.
            look.setChecked(sp.getBoolean("look_on", true));
            look.setOnCheckedChangeListener((b, on) -> {
                sp.edit().putBoolean("look_on", on).apply();
                pad.reloadSettings();
            });
            box.addView(look);
        }

        // --- floating move stick, where DoomPadView offers it ----------------
        if (pad instanceof DoomPadView && ((DoomPadView) pad).floatingOffered()) {
            CheckBox fs = new CheckBox(act);
            fs.setText(localize("Плавающий стик движения: появляется под пальцем в левой части экрана",
                                      "Floating move stick: appears under the finger on the left part of the screen"));
            fs.setChecked(sp.getBoolean("float_stick", ((DoomPadView) pad).floatingDefault()));
            fs.setOnCheckedChangeListener((b, on) -> {
                sp.edit().putBoolean("float_stick", on).apply();
                pad.reloadSettings();
            });
            box.addView(fs);
            slider(box, sp, localize("Зона плавающего стика (доля ширины экрана)",
                                           "Floating stick zone (share of the screen width)"),
                   "float_zone", 25, 60, 45);
        }

        // --- show/hide (the menu button always shows) ------------------------
        CheckBox show = new CheckBox(act);
        show.setText(localize("Показывать геймпад (кнопка меню видна всегда)",
                               "Show the gamepad (the menu button always shows)"));
        show.setChecked(sp.getBoolean("shown", true));
        show.setOnCheckedChangeListener((b, on) -> {
            sp.edit().putBoolean("shown", on).apply();
            pad.reloadSettings();
        });
        box.addView(show);

        Button edit = new Button(act);
        edit.setText(localize("Изменить раскладку…", "Edit the layout…"));
        box.addView(edit);
        Button reset = new Button(act);
        reset.setText(localize("Сбросить раскладку", "Reset the layout"));
        box.addView(reset);
        reset.setOnClickListener(v -> {
            pad.resetLayout();
            Toast.makeText(act, localize("Раскладка сброшена", "Layout reset"),
                    Toast.LENGTH_SHORT).show();
        });

        // --- menu language; the menu rows are rebuilt at once ----------------
        TextView lang = new TextView(act);
        lang.setPadding(0, 24, 0, 0);
        lang.setText(localize("Язык меню: ", "Menu language: "));
        box.addView(lang);
        RadioGroup langs = new RadioGroup(act);
        langs.setOrientation(RadioGroup.HORIZONTAL);
        // The empty code means the system language; a saved code outside this list leaves no
        // button checked.
        final String[] langCodes = {"", "ru", "en", "zh"};
        final String[] langNames = {localize("Как в системе", "System"), "Русский", "English", "简体中文"};
        String savedLang = act.getSharedPreferences("front", Context.MODE_PRIVATE)
                .getString("ui_lang", "");
        for (int i = 0; i < 4; i++) {
            RadioButton rb = new RadioButton(act);
            rb.setId(6200 + i);
            rb.setText(langNames[i]);
            langs.addView(rb);
            if (langCodes[i].equals(savedLang)) langs.check(6200 + i);
        }
        // The listener is attached after the initial check, so opening the dialog does not write
        // the language.
        langs.setOnCheckedChangeListener((g, id) -> {
            act.getSharedPreferences("front", Context.MODE_PRIVATE).edit()
                    .putString("ui_lang", langCodes[Math.max(0,
                            Math.min(langCodes.length - 1, id - 6200))]).apply();
            // The menu rows are rebuilt at once so they show the new language.
            rebuild();
        });
        box.addView(langs);

        ScrollView sv = new ScrollView(act);
        sv.addView(box);
        final AlertDialog d = new AlertDialog.Builder(act)
                .setTitle(localize("Экранный геймпад", "On-screen gamepad"))
                .setView(sv)
                .setPositiveButton(localize("Готово", "Done"), null).create();
        // The settings dialog is dismissed first, so its dismiss listener runs before the editor
        // hides the menu.
        edit.setOnClickListener(v -> { d.dismiss(); edit(); });
        dialog(d);
    }

    /** Display names for the known layout presets; others show their key. */
    private String presetLabel(String key) {
        switch (key) {
            case "game":   return localize("Раскладка игры (как была)", "The game's own layout (as before)");
            case "switch": return localize("Switch: два стика, раскладка nx2android",
                                            "Switch: two sticks, nx2android's layout");
            default:       return key;
        }
    }

    /** The skin used when none is saved: DoomPadView's own, otherwise "classic". */
    private String padDefaultSkin() {
        return pad instanceof DoomPadView ? ((DoomPadView) pad).defaultSkin() : "classic";
    }

    private void note(LinearLayout box, String text) {
        TextView t = new TextView(act);
        t.setText(text);
        t.setAlpha(0.7f);
        box.addView(t);
    }

    private void slider(LinearLayout box, SharedPreferences sp,
                               final String label, final String key,
                               final int min, final int max, final int def) {
        // The stored value is clamped into range, e.g. a saved opacity of 3 shows as 5%.
        final int cur = Math.max(min, Math.min(max, sp.getInt(key, def)));
        final TextView lbl = new TextView(act);
        lbl.setText(label + ": " + cur + "%");
        lbl.setPadding(0, 12, 0, 0);
        box.addView(lbl);
        SeekBar bar = new SeekBar(act);
        // The bar runs from 0 and is offset by min, e.g. a size range of 60 to 160 gives 0 to 100,
        // and progress 40 means 100%.
        bar.setMax(max - min);
        bar.setProgress(cur - min);
        box.addView(bar);
        // The listener is attached after setProgress, so building the slider does not save or
        // reload anything.
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                lbl.setText(label + ": " + (min + p) + "%");
                // Each step of the drag saves the value and reloads the pad, so the change shows
                // while dragging.
                sp.edit().putInt(key, min + p).apply();
                pad.reloadSettings();
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
    }
}
