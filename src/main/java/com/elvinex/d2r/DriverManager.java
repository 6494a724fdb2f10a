/*
 * Lists, installs, deletes and downloads Vulkan driver packages kept in the drivers folder, all
 * through AlertDialogs built in code. show() opens the main dialog and fill() draws the installed
 * packages into it. Picking zip files goes through pickFile(), a static weak reference and the
 * static picked() entry points, which pass the URIs to installUris(). Downloads load a source list
 * and GitHub release JSON through a small file cache on a worker thread, draw foldable release
 * lists, and fetch one asset while hashing it with SHA-256; both paths end in install(), which
 * unpacks, checks and renames the package into place. Worker threads report back with
 * runOnUiThread, and the dirty flag and dlRefresh keep both dialogs and the changed callback in
 * step.
 */
package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manager for Vulkan driver packages: installs zip packages from files
 * and downloads releases of the GitHub sources in the source list.
 */
final class DriverManager {

    /** Request code for picking a driver zip. */
    static final int REQ_ZIP = 4712;

    /** Cache life of the source list and of the release JSON. */
    static final long CACHE_MS = 6 * 3600 * 1000L;
    /** Largest zip package that is accepted. */
    static final int MAX_ZIP = 256 * 1024 * 1024;

    /**
     * The package folder and its checks; the host and the activity below are both taken from this
     * object in the constructor.
     */
    private final VkDrivers drivers;
    private final GearHost host;
    private final Activity activity;
    /**
     * Runs after a setting changes; managers made in picked() pass null here, so every call site
     * tests it first.
     */
    private final Runnable changed;
    /**
     * Holds the installed-package rows; it stays null until show() builds the dialog, so fill()
     * does nothing for a manager that never opened one.
     */
    private LinearLayout list;
    /** Re-renders the download dialog's list; null while that dialog is not open. */
    private Runnable dlRefresh;
    /**
     * Set by each install, delete and override change; the main dialog's dismiss listener runs
     * changed once if it is set.
     */
    private boolean dirty;

    DriverManager(VkDrivers drivers, Runnable changed) {
        this.drivers = drivers;
        this.host = drivers.host;
        this.activity = drivers.host.activity();
        this.changed = changed;
    }

    /**
     * Root for every package, staging folder, temporary zip and cache file used below.
     */
    private File dir() {
        return drivers.dir();
    }

    private String userAgent() {
        // Spaces become dashes, so a data folder named "My Game" gives the agent
        // "My-Game-driver-manager".
        return host.dataDirName().replace(' ', '-') + "-driver-manager";
    }

    /** Cache of the source list and of the releases. */
    private File cacheDir() {
        // mkdirs runs on every call so a cache write works even on a fresh drivers folder; its
        // result is not checked, and a failure shows up later as an IOException in the write.
        File d = new File(dir(), ".cache");
        d.mkdirs();
        return d;
    }

    /** Picks the Russian or the English text. */
    private String tr(String ru, String en) {
        return Ui.t(activity, ru, en);
    }

    private LinearLayout vbox() {
        LinearLayout v = new LinearLayout(activity);
        v.setOrientation(LinearLayout.VERTICAL);
        return v;
    }

    private TextView text(LinearLayout into, String s) {
        TextView t = new TextView(activity);
        t.setText(s);
        into.addView(t);
        return t;
    }

    /** A bold caption above a group of rows. */
    private TextView heading(LinearLayout into, String s) {
        TextView t = text(into, s);
        t.setPadding(0, 24, 0, 4);
        t.setTypeface(null, android.graphics.Typeface.BOLD);
        return t;
    }

    private Button button(LinearLayout into, String s) {
        Button b = new Button(activity);
        b.setText(s);
        b.setAllCaps(false);
        into.addView(b);
        return b;
    }

    /**
     * Binary megabytes with one decimal in the root locale: 1048576 bytes gives "1.0 MB", 1572864
     * gives "1.5 MB".
     */
    private static String mb(long bytes) {
        return String.format(Locale.ROOT, "%.1f MB", bytes / 1048576.0);
    }

    private boolean gone() {
        // Results that arrive from a worker thread test this before opening a dialog, so a
        // finished activity only gets the crumb.
        return activity.isFinishing() || activity.isDestroyed();
    }

    /** A family in human terms; anything unknown is shown as any GPU. */
    String familyName(String f) {
        // Family codes outside the four cases, "any" among them, all fall to the default text.
        switch (f) {
            case "adreno":
                return "Adreno (Qualcomm)";
            case "mali":
                return "Mali (Arm)";
            case "powervr":
                return "PowerVR (Imagination)";
            case "xclipse":
                return "Xclipse (Samsung)";
            default:
                return tr("любой GPU", "any GPU");
        }
    }

    /** Folder names of the drivers bundled in the APK (assets/drivers). */
    private Set<String> bundledNames() {
        HashSet<String> out = new HashSet<>();
        try {
            // An IOException, or a null listing, leaves the set empty, so no package then counts
            // as bundled.
            String[] names = activity.getAssets().list("drivers");
            if (names != null) {
                Collections.addAll(out, names);
            }
        } catch (IOException ignored) {
        }
        return out;
    }

    /**
     * How a package got onto the phone: ["bundled" / "import" /
     * "download" / "file", details].
     */
    private String[] origin(String name, Set<String> bundled) {
        // Checks run from most to least specific: a recorded origin in the package folder, then
        // the APK's bundled list, then the packages array of manifest.json.
        String[] stored = VkDrivers.readOrigin(new File(dir(), name));
        if (stored != null) {
            return stored;
        }
        if (bundled.contains(name)) {
            return new String[]{"bundled", ""};
        }
        // A missing or unreadable manifest throws inside this block and is swallowed, so the
        // package falls through to "import".
        try {
            JSONArray pk = new JSONObject(
                    VkDrivers.readSmall(new File(dir(), "manifest.json")))
                    .getJSONArray("packages");
            for (int i = 0; i < pk.length(); i++) {
                if (name.equals(pk.getJSONObject(i).optString("name"))) {
                    return new String[]{"download", "manifest"};
                }
            }
        } catch (Exception ignored) {
        }
        // The fallback uses an empty detail, so the card and the delete prompt show no source path
        // for it.
        return new String[]{"import", ""};
    }

    /** The origin as a human-readable line for a package card. */
    private String originText(String[] origin) {
        switch (origin[0]) {
            case "bundled":
                return tr("в составе APK", "bundled with the APK");
            case "download":
                // The concatenation binds only to the second branch: detail "manifest" gives just
                // the automatic text, while a detail such as "owner/repo v1" gives "downloaded:
                // owner/repo v1", and an empty detail gives plain "downloaded".
                return "manifest".equals(origin[1])
                        ? tr("скачан автоматически", "downloaded automatically")
                        : tr("скачан", "downloaded")
                        + (origin[1].isEmpty() ? "" : ": " + origin[1]);
            case "file":
                return tr("из файла", "from a file")
                        + (origin[1].isEmpty() ? "" : " " + origin[1]);
            default:
                // Any kind not listed above lands here too, so an unexpected stored kind reads as
                // an import.
                return tr("импорт", "imported")
                        + (origin[1].isEmpty() ? "" : tr(" из ", " from ") + origin[1]);
        }
    }

    /**
     * The manager's list of packages. On close, runs changed if anything
     * was changed.
     */
    void show() {
        // The padding matches the download and progress dialogs, which build their content the
        // same way.
        LinearLayout c = vbox();
        c.setPadding(48, 24, 48, 0);

        // Header with the phone's family, Android release and API level, the hardware summary and
        // a short note on how a choice takes effect.
        text(c, tr("Этот телефон: ", "This phone: ")
                + familyName(VkDrivers.phoneFamily())
                + ", Android " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")\n"
                + VkDrivers.hardwareSummary() + "\n"
                + tr("Выбор драйвера — в списке «Драйвер Vulkan» в настройках,"
                        + " действует со следующего запуска. Драйверы не для"
                        + " Adreno — экспериментальные; если игра с драйвером"
                        + " дважды не дойдёт до первого кадра, включится"
                        + " системный.",
                "Pick the driver in the settings' \"Vulkan driver\" list;"
                        + " it applies on the next launch. Drivers for"
                        + " GPUs other than Adreno are experimental; if"
                        + " the game fails to reach its first frame twice"
                        + " with one, the system driver is used again."));

        // Override: allow packages that do not fit this phone, at the
        // user's own risk.
        CheckBox force = new CheckBox(activity);
        force.setText(tr("Разрешить драйверы, не подходящие этому телефону",
                "Allow drivers this phone does not support"));
        // The box starts from the current override state, so it matches the "driver_force"
        // preference it writes.
        force.setChecked(drivers.forcing());
        c.addView(force);
        // Toggling saves the preference, redraws the list, and runs changed at once; dirty is set
        // as well, so changed runs again when the dialog closes.
        force.setOnCheckedChangeListener((buttonView, isChecked) -> {
            host.gamePrefs().edit().putBoolean("driver_force", isChecked).apply();
            dirty = true;
            fill();
            if (changed != null) {
                changed.run();
            }
        });

        // Both buttons are created before the list so they sit above the installed packages in the
        // scroll view.
        Button install = button(c,
                tr("Установить из файла (zip)…", "Install from file (zip)…"));
        Button download = button(c,
                tr("Скачать…", "Download…"));
        // Without a source list URL there is nothing to download from, so the button is hidden
        // rather than disabled.
        if (host.driverSourcesUrl() == null) {
            download.setVisibility(View.GONE);
        }

        heading(c, tr("Установленные пакеты", "Installed packages"));
        // list must be assigned before fill(), which returns early while it is null.
        list = vbox();
        c.addView(list);
        fill();

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(c);
        AlertDialog d = new AlertDialog.Builder(activity)
                .setTitle(tr("Драйверы Vulkan", "Vulkan drivers"))
                .setView(scroll)
                .setNegativeButton(tr("Закрыть", "Close"), null)
                .create();
        // The dialog restores immersive mode and only then reports changes, once, when dirty was
        // set during its life.
        d.setOnDismissListener(dialog -> {
            host.immersive();
            if (dirty && changed != null) {
                changed.run();
            }
        });

        // The click handlers are attached after the dialog is created, but before it is shown.
        install.setOnClickListener(v -> pickFile());
        download.setOnClickListener(v -> showDownloads());
        d.show();
    }

    /** The package list from the drivers folder, with the origin and the delete. */
    private void fill() {
        // Managers built in picked() never call show(), so this return keeps their installs from
        // touching a view that does not exist.
        if (list == null) {
            return;
        }
        list.removeAllViews();
        Set<String> bundled = bundledNames();
        // The selected package is read from the "driver" preference so its card can be marked.
        String selected = host.gamePrefs()
                .getString("driver", null);
        // With no packages the hint is added and the loop below runs zero times.
        String[] pkgs = drivers.packages();
        if (pkgs.length == 0) {
            text(list, tr("Пакетов нет: работает системный драйвер.",
                    "No packages: the system driver is used."));
        }
        for (String name : pkgs) {
            File dir = new File(dir(), name);
            // meta() may return null; each metadata read below checks for that and uses an empty
            // string.
            JSONObject m = drivers.meta(name);
            String[] origin = origin(name, bundled);
            // Why the package would not run here, or null.
            String reason = drivers.problem(name);

            // First line: the label, with a marker when this package is the selected one.
            StringBuilder sb = new StringBuilder(drivers.label(name));
            if (name.equals(selected)) {
                sb.append(tr(" — выбран", " — selected"));
            }
            ArrayList<String> parts = new ArrayList<>();
            // The driver version and the packager's version from the
            // metadata.
            String driverVersion = m != null ? m.optString("driverVersion", "") : "";
            String packageVersion = m != null ? m.optString("packageVersion", "") : "";
            if (!driverVersion.isEmpty()) {
                parts.add(driverVersion);
            }
            if (!packageVersion.isEmpty()) {
                parts.add(tr("пакет ", "package ") + packageVersion);
            }
            parts.add(familyName(drivers.family(name)));
            parts.add(mb(VkDrivers.treeSize(dir)));
            parts.add(originText(origin));
            // The parts are joined with " · ", e.g. "v1 · package 2 · Adreno (Qualcomm) · 12.3 MB
            // · from a file x.zip".
            sb.append('\n').append(TextUtils.join(" · ", parts));
            // The packager's description from the metadata under the
            // version line; long texts are cut so as not to stretch the card.
            String description = m != null
                    ? m.optString("description", "").trim() : "";
            if (!description.isEmpty()) {
                // A 300-character description keeps its first 217 characters and gains "...",
                // which makes exactly 220; one of 220 or fewer is kept whole.
                sb.append('\n').append(description.length() > 220
                        ? description.substring(0, 217) + "..."
                        : description);
            }
            // The reason line is shown even for installed packages, such as ones added while the
            // override was on.
            if (reason != null) {
                sb.append('\n').append(tr("Не запустится здесь: ",
                        "Cannot run here: ")).append(drivers.reasonText(reason));
            }
            text(list, sb.toString()).setPadding(0, 16, 0, 0);

            // Bundled packages cannot be deleted.
            if (!"bundled".equals(origin[0])) {
                // The lambda captures this package's name and origin, so the prompt can tell an
                // import apart from the rest.
                button(list, tr("Удалить ", "Delete ") + name)
                        .setOnClickListener(v -> confirmDelete(name, origin));
            }
        }
    }

    /** Asks before deleting a package. */
    private void confirmDelete(String name, String[] origin) {
        String msg = tr("Удалить пакет ", "Delete the package ")
                + drivers.label(name) + "?";
        // An imported package comes back while its source is still there.
        if ("import".equals(origin[0])) {
            // The path is the recorded detail when there is one, else the host's import folder.
            msg += "\n\n" + tr("Он снова появится при следующем запуске,"
                            + " пока лежит в ",
                    "It comes back at the next start while it is in ")
                    + (origin[1].isEmpty()
                    ? String.valueOf(host.driverImportDir()) : origin[1]) + ".";
        }
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setPositiveButton(tr("Удалить", "Delete"),
                        (dialog, which) -> delete(name))
                .setNegativeButton(tr("Отмена", "Cancel"), null)
                .show();
    }

    private void delete(String name) {
        // The folder goes first; the preference edits below then clear the selection and record
        // the removal.
        VkDrivers.deleteDriverTree(new File(dir(), name));
        SharedPreferences p = host.gamePrefs();
        SharedPreferences.Editor e = p.edit();
        // A deleted package that was selected is unselected, so the settings do not keep a missing
        // package.
        if (name.equals(p.getString("driver", null))) {
            e.remove("driver");
        }
        // Remember the package as removed.
        Set<String> removed = new HashSet<>(
                p.getStringSet("driver_removed", Collections.emptySet()));
        removed.add(name);
        e.putStringSet("driver_removed", removed).apply();
        host.crumb("driver manager: " + name + " deleted");
        // dirty makes the main dialog report this change on close; fill() redraws the list at
        // once.
        dirty = true;
        fill();
        // An open download dialog is redrawn too, so the "installed" marks follow the delete.
        if (dlRefresh != null) {
            dlRefresh.run();
        }
    }

    // ---------------------------------------------------------------
    // Installing a zip package from a file
    // ---------------------------------------------------------------

    /** SAF picking of *.zip; the result comes to picked(). */
    private void pickFile() {
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE returns URIs that openInputStream can read.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "application/zip", "application/x-zip-compressed",
                "application/octet-stream"});
        // Several files are offered only when the host allows it; otherwise the picker returns one
        // URI.
        if (host.driverMultiPick()) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        // Stored before the picker starts so picked() can find this manager; a weak reference does
        // not keep it alive if the activity goes away.
        waiting = new WeakReference<>(this);
        try {
            activity.startActivityForResult(intent, host.driverZipRequest());
        } catch (ActivityNotFoundException e) {
            host.crumb("driver manager: no file picker");
            Toast.makeText(activity, GearText.s(activity,
                    "folder_no_picker"), Toast.LENGTH_LONG).show();
        }
    }

    /** The manager waiting for the picker's result. */
    private static WeakReference<DriverManager> waiting =
            new WeakReference<>(null);

    /**
     * Installs one picked package; a new manager is made when the waiting
     * one is gone or belongs to another host.
     */
    static void picked(GearHost host, Uri uri) {
        // The reference is read and cleared at once, so a later result never reaches a stale
        // manager.
        DriverManager m = waiting.get();
        waiting = new WeakReference<>(null);
        if (uri == null) {
            host.crumb("driver manager: file pick cancelled");
            return;
        }
        // A cleared reference, or one left by a different host, leads to a new manager with no
        // changed callback.
        if (m == null || m.host != host) {
            VkDrivers dr = host.drivers();
            if (dr == null) {
                return;
            }
            m = new DriverManager(dr, null);
        }
        // The single URI goes through the same batch path as a multiple pick.
        m.installUris(Collections.singletonList(uri));
    }

    /**
     * Install the packages picked by one SAF dialog: one or several
     * (ACTION_OPEN_DOCUMENT with EXTRA_ALLOW_MULTIPLE delivers several;
     * a single pick still comes via getData()).
     */
    static void picked(GearHost host, Intent data) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (data != null) {
            // With EXTRA_ALLOW_MULTIPLE the picks come as ClipData; a URI that appears twice is
            // added once.
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri u = clip.getItemAt(i).getUri();
                    if (u != null && !uris.contains(u)) {
                        uris.add(u);
                    }
                }
            }
            // A single pick can carry no ClipData, so getData() is used when the clip gave
            // nothing.
            if (uris.isEmpty() && data.getData() != null) {
                uris.add(data.getData());
            }
        }
        if (uris.isEmpty()) {
            // An empty pick goes to the Uri overload, which clears the waiting reference and logs
            // the cancel.
            picked(host, (Uri) null);
            return;
        }
        // Same lookup as the single-URI overload: take, clear, and replace a missing manager or
        // one from another host.
        DriverManager m = waiting.get();
        waiting = new WeakReference<>(null);
        if (m == null || m.host != host) {
            VkDrivers dr = host.drivers();
            if (dr == null) {
                return;
            }
            m = new DriverManager(dr, null);
        }
        host.crumb("driver manager: " + uris.size() + " file(s) picked");
        m.installUris(uris);
    }

    /**
     * The real file name of an SAF URI (DISPLAY_NAME). Falls back on the
     * last path segment if the provider does not give the name.
     */
    private String displayName(Uri uri) {
        // try-with-resources closes the cursor; a null cursor, an empty one or a null column all
        // lead to the fallback below.
        try (Cursor c = activity.getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (c != null && c.moveToFirst() && !c.isNull(0)) {
                return c.getString(0);
            }
        } catch (RuntimeException ignored) {
        }
        // Only the text after the last '/' is kept: a segment "docs/turnip.zip" gives
        // "turnip.zip", and a null segment gives "driver.zip".
        String seg = uri.getLastPathSegment();
        return seg == null ? "driver.zip" : seg.substring(seg.lastIndexOf('/') + 1);
    }

    /**
     * Installing one or several packages picked in the SAF dialog. Each
     * is copied into a temporary zip, unzipped and checked, then moved
     * to its folder; a failed one does not stop the rest, and all the
     * results are shown.
     */
    private void installUris(List<Uri> uris) {
        // Names are resolved here, before the worker starts, and reused for progress text, results
        // and crumbs.
        final int n = uris.size();
        final String[] names = new String[n];
        for (int i = 0; i < n; i++) {
            names[i] = displayName(uris.get(i));
        }
        host.crumb("driver manager: installing " + TextUtils.join(", ", names));
        // The progress dialog has no cancel button, since installing from a file cannot be
        // stopped.
        final Progress p = progress(
                tr("Установка ", "Installing ")
                        + (n == 1 ? names[0]
                        : n + tr(" пакетов", " packages")),
                false);
        new Thread(() -> {
            Result[] results = new Result[n];
            for (int i = 0; i < n; i++) {
                final String name = names[i];
                final int done = i + 1;
                // Per-item status lines appear only in batches, e.g. "2 / 3: b.zip" while the
                // second of three installs.
                if (n > 1) {
                    activity.runOnUiThread(() -> {
                        if (p.text != null) {
                            p.text.setText(done + " / " + n + ": " + name);
                        }
                    });
                }
                // The files are handled one at a time, so one temporary path serves them all;
                // finally deletes it after each.
                File tmp = new File(dir(), ".install.zip");
                try {
                    dir().mkdirs();
                    long copied = 0;
                    try (InputStream in = activity.getContentResolver()
                                 .openInputStream(uris.get(i));
                         OutputStream out = new FileOutputStream(tmp)) {
                        if (in == null) {
                            throw new IOException("cannot open " + uris.get(i));
                        }
                        byte[] buf = new byte[65536];
                        int r;
                        // The copy stops with an IOException once more than MAX_ZIP bytes arrive,
                        // which also limits what is then unzipped.
                        while ((r = in.read(buf)) > 0) {
                            out.write(buf, 0, r);
                            copied += r;
                            if (copied > MAX_ZIP) {
                                throw new IOException("larger than " + mb(MAX_ZIP));
                            }
                        }
                    }
                    // Kind "file" with the display name as detail is what the card later shows as
                    // "from a file <name>".
                    results[i] = install(tmp, name, "file", name);
                } catch (IOException e) {
                    // A failure fills only this slot; the loop goes on with the next file.
                    results[i] = Result.fail(e.getMessage() == null
                            ? e.toString() : e.getMessage());
                } finally {
                    tmp.delete();
                }
            }
            // Results are shown on the UI thread after the progress dialog closes: a single result
            // gets the detailed dialog, a batch gets a summary.
            activity.runOnUiThread(() -> {
                p.dismiss();
                if (n == 1) {
                    done(results[0], names[0]);
                } else {
                    doneAll(results, names);
                }
            });
        }, "dm-driver-install").start();
    }

    /** The result of installing a batch of packages: what went in, what did not and why. */
    private void doneAll(Result[] results, String[] names) {
        // Two bullet lists are built: successes under their installed folder names, failures under
        // the picked file names.
        StringBuilder ok = new StringBuilder();
        StringBuilder fail = new StringBuilder();
        boolean any = false;
        for (int i = 0; i < results.length; i++) {
            Result r = results[i];
            // Each file gets a crumb, whether it went in, was cancelled or failed.
            host.crumb("driver manager: " + names[i]
                    + (r.name != null ? " installed as " + r.name
                    : r.cancelled ? " cancelled" : " not installed: " + r.error));
            if (r.name != null) {
                any = true;
                ok.append("• ").append(r.name).append('\n');
            } else {
                fail.append("• ").append(names[i]).append(" — ")
                        .append(r.cancelled
                                ? tr("отменено", "cancelled") : r.error)
                        .append('\n');
            }
        }
        // The lists are redrawn only when at least one package went in.
        if (any) {
            dirty = true;
            fill();
            if (dlRefresh != null) {
                dlRefresh.run();
            }
        }
        // Checked after the state updates, so a closed activity still gets its list refreshed and
        // its crumbs written.
        if (gone()) {
            return;
        }
        StringBuilder msg = new StringBuilder();
        if (ok.length() > 0) {
            msg.append(tr("Установлены:\n", "Installed:\n"))
                    .append(ok).append('\n');
        }
        if (fail.length() > 0) {
            msg.append(tr("Не установлены:\n", "Not installed:\n"))
                    .append(fail).append('\n');
        }
        // The hint about the settings list is added only when something was installed.
        if (any) {
            msg.append(tr("Выберите драйвер в списке «Драйвер Vulkan» в"
                    + " настройках (действует со следующего запуска).",
                    "Pick one in the settings' \"Vulkan driver\" list"
                            + " (applies on the next launch)."));
        }
        new AlertDialog.Builder(activity)
                .setTitle(tr("Установка драйверов", "Installing drivers"))
                .setMessage(msg.toString().trim())
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Safe package folder name from the file name: only letters, digits,
     * dots, underscores and dashes, no dots or underscores at the start.
     */
    static String folderName(String filename) {
        // Steps in order: drop a trailing ".zip" in any case, change every other character to '_',
        // then strip leading dots and underscores; "Turnip v1.ZIP" gives "Turnip_v1", "..x.zip"
        // gives "x".
        String n = filename.replaceAll("(?i)\\.zip$", "")
                .replaceAll("[^A-Za-z0-9._-]", "_")
                .replaceAll("^[._]+", "");
        // Names longer than 64 characters are cut to 64; a name left empty becomes "driver".
        if (n.length() > 64) {
            n = n.substring(0, 64);
        }
        return n.isEmpty() ? "driver" : n;
    }

    /**
     * Shared by installing from a file and downloading: unpacks the zip
     * into a staging folder, checks whether it can run here and moves it
     * to its final folder.
     */
    private Result install(File src, String filename,
                           String kind, String detail) {
        // Both file installs and downloads derive the folder from the file name, so the same asset
        // installs over the same folder.
        String name = folderName(filename);
        // A package with the same name as a bundled one must not replace
        // the APK's folder.
        if (bundledNames().contains(name)) {
            // For example, a zip named like the bundled "turnip" is stored as "turnip-user",
            // leaving the APK's folder in place.
            name = name + "-user";
        }
        // The package is unpacked into a ".stage-" folder first, so a failed unzip or check never
        // touches an installed package.
        File tmp = new File(dir(), ".stage-" + name);
        File target = new File(dir(), name);
        // Any IOException from unpacking is reported as "not an adrenotools driver package", with
        // its message in parentheses.
        try (InputStream in = new FileInputStream(src)) {
            VkDrivers.unzipDriver(in, tmp);
        } catch (IOException e) {
            VkDrivers.deleteDriverTree(tmp);
            return Result.fail(tr("это не пакет драйвера adrenotools (",
                    "this is not an adrenotools driver package (")
                    + e.getMessage() + ")");
        }
        // The check is given the staging folder's name, so it happens before the old package at
        // the target is deleted.
        String reason = drivers.problem(tmp.getName());
        // A package that cannot run here is not installed unless the
        // override is on.
        if (reason != null && !drivers.forcing()) {
            // Without the override a failing check removes the stage and installs nothing; with it
            // the install goes on and the reason becomes a warning.
            VkDrivers.deleteDriverTree(tmp);
            return Result.fail(tr("не подходит этому телефону: ",
                    "it cannot run on this phone: ")
                    + drivers.reasonText(reason));
        }
        // The origin is written into the staged folder before the rename, and origin() asks
        // VkDrivers.readOrigin for it first.
        VkDrivers.writeOrigin(tmp, kind, detail);
        VkDrivers.deleteDriverTree(target); // переустановка на то же имя
        // If the rename fails, the old target is already gone and the stage is removed too, so
        // neither package is left.
        if (!tmp.renameTo(target)) {
            VkDrivers.deleteDriverTree(tmp);
            return Result.fail("rename failed: " + target);
        }
        // A package the user installed again is no longer marked as removed.
        SharedPreferences p = host.gamePrefs();
        // Copied for the same reason as in delete(); the edit is written only when the name was
        // actually in the set.
        Set<String> removed = new HashSet<>(
                p.getStringSet("driver_removed", Collections.emptySet()));
        if (removed.remove(name)) {
            p.edit().putStringSet("driver_removed", removed).apply();
        }
        Result r = new Result();
        r.name = name;
        // A warning appears only when the override let a failing package through.
        if (reason != null) {
            r.warning = tr("не подходит этому телефону: ",
                    "it cannot run on this phone: ")
                    + drivers.reasonText(reason);
        }
        return r;
    }

    private void done(Result r, String what) {
        // A cancelled download gets only a crumb and no dialog.
        if (r.cancelled) {
            host.crumb("driver manager: " + what + " cancelled");
            return;
        }
        // The crumb records the outcome and, for downloads, the hash and whether GitHub's digest
        // matched.
        host.crumb("driver manager: " + what
                + (r.name != null ? " installed as " + r.name
                : " not installed: " + r.error)
                + (r.sha != null ? " sha256 " + r.sha
                + (r.verified ? " (matches GitHub)" : " (not confirmed by GitHub)") : ""));
        // A success redraws both lists and marks the manager dirty, as doneAll() does.
        if (r.name != null) {
            dirty = true;
            fill();
            if (dlRefresh != null) {
                dlRefresh.run();
            }
        }
        if (gone()) {
            // No result dialog on a finishing activity; the crumb is written.
            return;
        }
        String msg;
        // Success names the package by its label; failure shows the error text from install(),
        // fetch or describe().
        if (r.name != null) {
            msg = tr("Установлен: ", "Installed: ") + drivers.label(r.name)
                    + "\n\n" + tr("Выберите его в списке «Драйвер Vulkan»"
                    + " в настройках (действует со следующего запуска).",
                    "Pick it in the settings' \"Vulkan driver\" list"
                            + " (applies on the next launch).");
        } else {
            msg = tr("Не установлено: ", "Not installed: ")
                    + r.error;
        }
        if (r.warning != null) {
            msg += "\n\n" + tr("Предупреждение: ", "Warning: ")
                    + r.warning;
        }
        // sha is set only by download(), so dialogs from file installs never show a hash.
        if (r.sha != null) {
            msg += "\n\nSHA-256 " + r.sha + "\n"
                    + (r.verified
                    ? tr("совпадает с GitHub", "matches GitHub")
                    : tr("не подтверждена GitHub", "not confirmed by GitHub"));
        }
        new AlertDialog.Builder(activity)
                .setTitle(what)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // ---------------------------------------------------------------
    // Downloading from sources
    // ---------------------------------------------------------------

    private static final class Result {
        String name;        // the name of the installed folder; null — nothing was installed
        String error;       // why it was not installed
        String warning;     // installed, but the driver does not run here
        String sha;         // the SHA-256 of the downloaded file
        boolean verified;   // GitHub gave a SHA-256 digest and it matched
        /**
         * Set only by download() when fetch() returns null because the user cancelled.
         */
        boolean cancelled;

        /**
         * A failed result: name stays null, which every caller takes to mean nothing was
         * installed.
         */
        static Result fail(String why) {
            Result r = new Result();
            r.error = why;
            return r;
        }
    }

    /** A source: a GitHub repository and which of its packages are listed. */
    private static final class Src {
        /**
         * Accepted only in owner/name form; load() skips entries that do not match.
         */
        String repo;
        /**
         * Defaults to the repo text when the source gives no title.
         */
        String title;
        String family; // "any" or the family the source is for
        String note;
        String gpu;    // regex over the phone's GPU model (or "")
        /**
         * Defaults to names ending in ".zip", in any case, when the source gives no pattern or a
         * broken one.
         */
        Pattern inc;   // which package names are listed
        /**
         * Null when the source gives no "exclude", so nothing is filtered out.
         */
        Pattern excludePattern;
        /**
         * Objects with "match" and "text"; tagsFor() turns them into labels.
         */
        JSONArray tags;
        String err;        // a load error to show next to the list
        /**
         * Null when neither fresh nor saved JSON could be read; empty when no release had a
         * matching asset.
         */
        List<Release> releases;

        /** Extra labels for a package name from the source's tags. */
        String tagsFor(String fileName) {
            // Every tag whose pattern finds the name adds " · text": with a tag matching "a64" and
            // text "ARM", "drv-a64.zip" gives " · ARM".
            StringBuilder out = new StringBuilder();
            if (tags == null) {
                return out.toString();
            }
            for (int i = 0; i < tags.length(); i++) {
                JSONObject t = tags.optJSONObject(i);
                if (t == null) {
                    continue;
                }
                try {
                    // A tag without "match" uses "$^" as its pattern; a pattern that fails to
                    // compile is skipped without stopping the loop.
                    if (Pattern.compile(t.optString("match", "$^"))
                            .matcher(fileName).find()) {
                        out.append(" · ").append(t.optString("text", ""));
                    }
                } catch (RuntimeException ignored) {
                }
            }
            return out.toString();
        }
    }

    /**
     * One non-draft GitHub release; it is kept only when at least one asset passes the filters.
     */
    private static final class Release {
        String tag;
        String date; // ГГГГ-ММ-ДД
        /**
         * From the release's "prerelease" flag; shown as a pre-release mark in the list.
         */
        boolean pre;
        final List<Asset> assets = new ArrayList<>();
    }

    /**
     * One downloadable file from a release, already checked against the repo's download URL
     * prefix.
     */
    private static final class Asset {
        String name;
        String url;
        /**
         * The size from the release JSON, shown in the list and used as the total when the server
         * sends no Content-Length.
         */
        long size;
        String digest; // "sha256:..." or ""
    }

    /**
     * An HTTPS request; redirects (up to 6) are followed by hand with
     * every URL re-checked, so a redirect to http is refused.
     */
    static HttpURLConnection connect(String url, boolean api, String agent)
            throws IOException {
        // Each pass makes one request; a redirect replaces u and goes round again, up to six hops.
        String u = url;
        for (int hop = 0; hop < 6; hop++) {
            // Every hop, the first one included, must be https, so a redirect to http fails here.
            if (!u.startsWith("https://")) {
                throw new IOException("not https: " + u);
            }
            HttpURLConnection c = (HttpURLConnection)
                    new URL(u).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            // Automatic redirects are off so that each Location passes the https check above.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent", agent);
            if (api) {
                // The API headers are sent only for release JSON; asset downloads use plain
                // requests.
                c.setRequestProperty("Accept", "application/vnd.github+json");
                c.setRequestProperty("X-GitHub-Api-Version", "2022-11-28");
            }
            int code = c.getResponseCode();
            // Any 3xx counts as a redirect; the connection is closed before the next hop.
            if (code / 100 == 3) {
                String to = c.getHeaderField("Location");
                c.disconnect();
                // A redirect without Location breaks the loop and ends in the "too many redirects"
                // exception below.
                if (to == null) {
                    break;
                }
                u = new URL(new URL(u), to).toString(); // a relative one — from here
                continue;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                // 429, or 403 with no requests remaining, counts as a rate limit; any other code
                // is an ordinary HTTP error.
                boolean limited = code == 429
                        || (code == HttpURLConnection.HTTP_FORBIDDEN && "0".equals(
                        c.getHeaderField("X-RateLimit-Remaining")));
                // The reset time is read as epoch seconds; 0 when the header is missing.
                long reset = c.getHeaderFieldLong("X-RateLimit-Reset", 0);
                c.disconnect();
                throw new HttpError(code, limited, reset, u);
            }
            // Only a 200 returns; the caller owns the connection and must disconnect it.
            return c;
        }
        throw new IOException("too many redirects");
    }

    /** Reads a small response whole, up to cap bytes. */
    static byte[] get(String url, int cap, boolean api, String agent)
            throws IOException {
        // The connection comes from connect(), so the https and redirect rules apply here too.
        HttpURLConnection c = connect(url, api, agent);
        try (InputStream in = c.getInputStream();
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buf = new byte[65536];
            int r;
            while ((r = in.read(buf)) > 0) {
                out.write(buf, 0, r);
                // The size is checked after each write, so reading stops once the body grows past
                // cap.
                if (out.size() > cap) {
                    throw new IOException("too large: " + url);
                }
            }
            return out.toByteArray();
        } finally {
            // The connection is closed on success and on failure.
            c.disconnect();
        }
    }

    /** HTTP error with the code, the rate-limit flag and the reset time. */
    private static final class HttpError extends IOException {
        /**
         * The HTTP status, used to pick a 404 text or to show the bare code.
         */
        final int code;
        /**
         * True for a rate limit, which describe() turns into its own message.
         */
        final boolean limited;
        /**
         * Epoch seconds from X-RateLimit-Reset, 0 when the header was absent.
         */
        final long reset;

        HttpError(int code, boolean limited, long reset, String url) {
            super("HTTP " + code + " " + url);
            this.code = code;
            this.limited = limited;
            this.reset = reset;
        }
    }

    /**
     * Turns an exception into one short text for the user: rate limit, 404, other HTTP code, no
     * connection, or the message itself.
     */
    private String describe(Exception e) {
        if (e instanceof HttpError) {
            HttpError he = (HttpError) e;
            // A reset value of 1700000000 seconds is multiplied by 1000 into milliseconds and
            // shown as HH:mm in the device's time zone.
            if (he.limited) {
                return tr("GitHub временно ограничил запросы без входа",
                        "GitHub's limit for anonymous requests is used up")
                        + (he.reset > 0
                        ? tr(" (до ", " (until ")
                        + new SimpleDateFormat("HH:mm", Locale.ROOT)
                        .format(new Date(he.reset * 1000)) + ")" : "");
            }
            if (he.code == HttpURLConnection.HTTP_NOT_FOUND) {
                return tr("не найдено (404)", "not found (404)");
            }
            return "HTTP " + he.code;
        }
        // Unknown host, refused connection and timeout are all shown as "no connection".
        if (e instanceof UnknownHostException
                || e instanceof ConnectException
                || e instanceof SocketTimeoutException) {
            return tr("нет связи", "no connection");
        }
        // Exceptions with no message fall back on toString(), so the text is not "null".
        return e.getMessage() == null ? e.toString() : e.getMessage();
    }

    /**
     * A small cache: the saved version is used while fresh, otherwise a
     * request is sent; on a failure the older saved one is used.
     */
    private String cached(String url, String cacheName, boolean force,
                          boolean api, StringBuilder err) {
        // One file per URL under the cache folder; the caller chooses its name.
        File f = new File(cacheDir(), cacheName);
        // A saved copy younger than CACHE_MS (21,600,000 ms, six hours) is used without a request,
        // unless force is set.
        if (!force && f.isFile()
                && System.currentTimeMillis() - f.lastModified() < CACHE_MS) {
            try {
                return VkDrivers.readSmall(f);
            } catch (IOException ignored) {
            }
        }
        try {
            // Responses above 8 << 20 bytes, which is 8,388,608, are refused.
            byte[] data = get(url, 8 << 20, api, userAgent());
            // The response goes to a ".part" file first and is renamed, so a failed write does not
            // replace a good cache file.
            File tmp = new File(f.getPath() + ".part");
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(data);
            }
            // If the rename fails the part is deleted, but the fresh data is still returned to the
            // caller.
            if (!tmp.renameTo(f)) {
                tmp.delete();
            }
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The error is recorded even when a saved copy is returned, so the caller can say the
            // saved one is shown.
            err.append(describe(e));
            try {
                // On failure any saved copy is used, however old it is.
                if (f.isFile()) {
                    return VkDrivers.readSmall(f);
                }
            } catch (IOException ignored) {
            }
            return null;
        }
    }

    /**
     * Empty or null text uses the fallback; text that does not compile also uses it.
     */
    private static Pattern regex(String s, String fallback) {
        try {
            return Pattern.compile(s == null || s.isEmpty() ? fallback : s);
        } catch (RuntimeException e) {
            return Pattern.compile(fallback);
        }
    }

    /**
     * Loads the source list and the releases of the sources for this
     * phone's GPU (or of all sources); errors are appended to err.
     */
    private List<Src> load(boolean showAll, boolean force, StringBuilder err) {
        // sources stays null when there is no URL or the request and cache both failed; the
        // bundled asset then fills it.
        String sources = null;
        StringBuilder listErr = new StringBuilder();
        // listErr collects only the network error, apart from err, so the message can add whether
        // a list was still found.
        if (host.driverSourcesUrl() != null) {
            sources = cached(host.driverSourcesUrl(), "sources.json",
                    force, false, listErr);
        }
        if (sources == null) {
            // Fall back on the list bundled in the APK.
            try (InputStream in = activity.getAssets()
                    .open("driver-sources.json")) {
                // A failure to read the bundled list is ignored; with no list at all an empty
                // result is returned.
                sources = VkDrivers.readStream(in);
            } catch (IOException ignored) {
            }
        }
        // listErr is filled only by the network attempt, so even when the bundled list is used, the
        // reason the download failed is still reported.
        if (listErr.length() > 0) {
            err.append(tr("Список источников: ", "Source list: "))
                    .append(listErr)
                    .append(sources != null
                            ? tr(" (показан сохранённый)", " (the saved one is shown)")
                            : "")
                    .append('\n');
        }
        List<Src> out = new ArrayList<>();
        if (sources == null) {
            return out;
        }
        // Used by the family and GPU filters below.
        String family = VkDrivers.phoneFamily();
        String gpu = VkDrivers.gpuModel();
        try {
            JSONArray arr = new JSONObject(sources).getJSONArray("sources");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Src s = new Src();
                s.repo = o.optString("repo", "");
                // Only owner/name is accepted — no foreign URLs.
                if (!s.repo.matches("[A-Za-z0-9_.-]+/[A-Za-z0-9_.-]+")) {
                    continue;
                }
                // Each field has a default, so a source object with only "repo" is still usable.
                s.title = o.optString("title", s.repo);
                s.family = o.optString("family", "any");
                s.note = o.optString("note", "");
                s.gpu = o.optString("gpu", "");
                // With no include pattern, or a broken one, every ".zip" name is listed.
                s.inc = regex(o.optString("include", ""),
                        "(?i)\\.zip$");
                // An absent exclude leaves the field null; a broken one uses the "$^" fallback
                // instead.
                s.excludePattern = o.optString("exclude", "").isEmpty()
                        ? null : regex(o.optString("exclude"), "$^");
                s.tags = o.optJSONArray("tags");
                // A source matches when it is for any family or for this phone's family, and then,
                // if it gives a GPU pattern, when that pattern finds the GPU model.
                boolean match = (s.family.equals("any")
                        || s.family.equals(family));
                if (match && !s.gpu.isEmpty()) {
                    // A GPU pattern that fails to compile is ignored, so the family test alone
                    // decides.
                    try {
                        match = Pattern.compile(s.gpu)
                                .matcher(gpu).find();
                    } catch (RuntimeException ignored) {
                    }
                }
                // Sources that do not match are skipped unless "show all" is ticked; shown ones
                // are fetched just like matching ones.
                if (!match && !showAll) {
                    continue;
                }
                StringBuilder releaseErr = new StringBuilder();
                // Up to ten releases per repo, cached as "gh-owner_name.json", with the "/"
                // replaced so the name is a plain file.
                String json = cached("https://api.github.com/repos/"
                                + s.repo + "/releases?per_page=10",
                        "gh-" + s.repo.replace('/', '_') + ".json",
                        force, true, releaseErr);
                // A per-source error is kept on the source and shown under its heading, with a
                // note when a saved list is still used.
                if (releaseErr.length() > 0) {
                    s.err = releaseErr + (json != null
                            ? tr(" (показан сохранённый список)",
                            " (the saved list is shown)") : "");
                }
                // Without JSON releases stays null, and render() shows only the error for that
                // source.
                if (json != null) {
                    s.releases = releases(s, json);
                }
                out.add(s);
            }
        } catch (Exception e) {
            // A parse failure stops the loop; sources added before it are still returned, and the
            // message goes to err.
            err.append("sources.json: ").append(e.getMessage()).append('\n');
        }
        return out;
    }

    /**
     * Only releases (not drafts), only assets under the repo's release
     * download URL, matching include/exclude.
     */
    private static List<Release> releases(Src s, String json) {
        List<Release> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(json);
            // Only assets whose download URL starts with this repo's own release prefix are kept.
            String prefix = "https://github.com/" + s.repo + "/releases/download/";
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // Drafts are skipped; pre-releases are kept and marked.
                if (o.optBoolean("draft")) {
                    continue;
                }
                Release r = new Release();
                r.tag = o.optString("tag_name", "?");
                r.pre = o.optBoolean("prerelease");
                String date = o.optString("published_at", "");
                // Only the first ten characters of the timestamp are kept, the date part; a
                // shorter value is kept as it is.
                r.date = date.length() >= 10 ? date.substring(0, 10) : date;
                JSONArray as = o.optJSONArray("assets");
                if (as != null) {
                    for (int j = 0; j < as.length(); j++) {
                        JSONObject a = as.getJSONObject(j);
                        Asset x = new Asset();
                        x.name = a.optString("name", "");
                        x.url = a.optString("browser_download_url", "");
                        x.size = a.optLong("size", 0);
                        x.digest = a.optString("digest", "");
                        // Assets with no name or a URL outside the prefix are dropped before the
                        // name filters run.
                        if (x.name.isEmpty() || !x.url.startsWith(prefix)) {
                            continue;
                        }
                        // The include pattern uses find(), so it can match anywhere in the name
                        // unless it is anchored.
                        if (!s.inc.matcher(x.name).find()) {
                            continue;
                        }
                        if (s.excludePattern != null
                                && s.excludePattern.matcher(x.name).find()) {
                            continue;
                        }
                        r.assets.add(x);
                    }
                }
                // Releases left with no assets are dropped, so render() shows only releases that
                // have something to download.
                if (!r.assets.isEmpty()) {
                    out.add(r);
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    /** The download dialog: the releases of the driver sources. */
    private void showDownloads() {
        LinearLayout c = vbox();
        c.setPadding(48, 24, 48, 0);
        CheckBox all = new CheckBox(activity);
        all.setText(tr("Показать для всех GPU", "Show all GPUs"));
        c.addView(all);
        // The status line shows loading, errors and the "no sources" hint; it is rewritten by each
        // load.
        TextView status = text(c, tr("Загрузка списка…", "Loading the list…"));
        LinearLayout sources = vbox();
        c.addView(sources);
        Button refresh = button(c, tr("Обновить список", "Refresh the list"));

        // A ScrollView around the whole content lets long lists scroll.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(c);
        AlertDialog d = new AlertDialog.Builder(activity)
                .setTitle(tr("Скачать драйвер", "Download a driver"))
                .setView(scroll)
                .setNegativeButton(tr("Закрыть", "Close"), null)
                .create();

        // The last list loaded, kept so dlRefresh can redraw without going to the network.
        final List[] loaded = {null};
        // A generation counter: each load takes a new number, and only the newest may paint.
        final int[] loadGen = {0};
        BiConsumer<Boolean, Boolean> reload =
                (showAll, force) -> {
                    // Incremented on the UI thread before the worker starts, so a load begun later
                    // makes any earlier one stale.
                    final int gen = ++loadGen[0];
                    status.setText(tr("Загрузка списка…", "Loading the list…"));
                    sources.removeAllViews();
                    // Refresh stays disabled until this load paints; a stale load never turns it
                    // back on.
                    refresh.setEnabled(false);
                    new Thread(() -> {
                        StringBuilder err = new StringBuilder();
                        List<Src> loadedList =
                                load(showAll, force, err);
                        activity.runOnUiThread(() -> {
                            // A result from an older load, or one arriving after the activity
                            // ends, is dropped.
                            if (gen != loadGen[0] || gone()) {
                                return;
                            }
                            refresh.setEnabled(true);
                            loaded[0] = loadedList;
                            // Errors go first; when nothing is listed the hint is added, on a new
                            // line only if an error text came before it.
                            status.setText((err.toString().trim())
                                    + (loadedList.isEmpty() ? (err.length() > 0
                                    ? "\n" : "") + tr("Для GPU этого"
                                    + " телефона источников нет; отметьте"
                                    + " «Показать для всех GPU».",
                                    "No sources for this phone's GPU;"
                                            + " tick \"Show all GPUs\".") : ""));
                            render(sources, loadedList);
                        });
                    }, "dm-driver-list").start();
                };
        // Toggling the box reloads with the cache allowed.
        all.setOnCheckedChangeListener((b, on) -> reload.accept(on, false));
        // Refresh skips the cache and goes to the network, keeping the current "show all" choice.
        refresh.setOnClickListener(
                v -> reload.accept(all.isChecked(), true));
        // Installs and deletes call this so the "installed" marks follow them while the dialog is
        // open.
        dlRefresh = () -> {
            if (loaded[0] != null) {
                render(sources, loaded[0]);
            }
        };
        // Closing clears dlRefresh and bumps the generation, so a load still running cannot paint
        // into the closed window.
        d.setOnDismissListener(dialog -> {
            dlRefresh = null;
            loadGen[0]++; // a stale load does not paint a closed window
            host.immersive();
        });
        d.show();
        // The first load shows only matching sources and uses the cache.
        reload.accept(false, false);
    }

    private void render(LinearLayout out, List<Src> sources) {
        // The whole list is rebuilt on each call, from the sources and the current packages.
        out.removeAllViews();
        Set<String> installed = new HashSet<>();
        // Installed names are read again on each render, so marks match the folder at that moment.
        Collections.addAll(installed, drivers.packages());
        for (Src s : sources) {
            heading(out, s.title + " — " + familyName(s.family));
            if (!s.note.isEmpty()) {
                text(out, s.note);
            }
            if (s.err != null) {
                text(out, s.err);
            }
            // A source with no releases shows only its heading, note and error.
            if (s.releases == null) {
                continue; // nothing loaded; the error is shown above
            }
            if (s.releases.isEmpty()) {
                text(out, tr("Подходящих zip-пакетов в релизах нет.",
                        "No matching zip packages in the releases."));
                continue;
            }
            // One foldable line per release with the count of packages;
            // the latest is open, the rest are folded.
            for (int ri = 0; ri < s.releases.size(); ri++) {
                Release r = s.releases.get(ri);
                LinearLayout body = vbox();
                TextView head = text(out, "");
                head.setPadding(0, 12, 0, 0);
                final String label = r.tag + " · " + r.date
                        + (r.pre ? tr(" · пре-релиз", " · pre-release") : "")
                        + " (" + r.assets.size() + ")";
                // The prefix follows the body: "− " while open, "+ " while folded, e.g. "− v2 ·
                // <date> (3)".
                Runnable headText = () -> head.setText(
                        (body.getVisibility() == View.VISIBLE ? "\u2212 " : "+ ")
                                + label);
                // Only the newest release, first in GitHub's order, starts open.
                body.setVisibility(ri == 0 ? View.VISIBLE : View.GONE);
                headText.run();
                head.setOnClickListener(v -> {
                    body.setVisibility(body.getVisibility() == View.VISIBLE
                            ? View.GONE : View.VISIBLE);
                    headText.run();
                });
                out.addView(body);
                for (Asset a : r.assets) {
                    // A match compares the asset's folder name with the installed folders, the
                    // same name install() would give it.
                    boolean has = installed.contains(folderName(a.name));
                    button(body, a.name + " · " + mb(a.size)
                            + s.tagsFor(a.name)
                            + (has ? tr(" · установлен", " · installed") : ""))
                            .setOnClickListener(
                                    v -> confirmDownload(s, r, a, has));
                }
            }
        }
    }

    private void confirmDownload(Src s, Release r, Asset a, boolean replaces) {
        // The prompt says whether a GitHub SHA-256 will be checked and whether an installed
        // package of that name is replaced.
        String msg = s.repo + " " + r.tag + "\n" + a.name
                + " (" + mb(a.size) + ")\n\n"
                + (a.digest.startsWith("sha256:")
                ? tr("SHA-256 будет сверена с GitHub.",
                "The SHA-256 is checked against GitHub's.")
                : tr("GitHub не даёт контрольной суммы для этого файла.",
                "GitHub gives no checksum for this file."))
                + (replaces ? "\n" + tr("Установленный пакет с этим именем"
                        + " будет заменён.",
                "The installed package of this name is replaced.") : "");
        new AlertDialog.Builder(activity)
                .setTitle(tr("Скачать?", "Download?"))
                .setMessage(msg)
                .setPositiveButton(tr("Скачать", "Download"),
                        (dialog, which) -> download(s, r, a))
                .setNegativeButton(tr("Отмена", "Cancel"), null)
                .show();
    }

    private void download(Src s, Release r, Asset a) {
        host.crumb("driver manager: downloading " + a.url);
        // The progress dialog for a download has a cancel button, which fetch() checks.
        Progress p = progress(a.name, true);
        new Thread(() -> {
            // One fixed temporary path, deleted in finally whatever the outcome.
            File tmp = new File(dir(), ".download.zip");
            Result result;
            try {
                dir().mkdirs();
                // fetch() returns the hex hash, or null when the user cancelled.
                String sha = fetch(a.url, tmp, a.size, p);
                // A cancelled result has no name and no error; done() then writes only a crumb.
                if (sha == null) {
                    result = new Result();
                    result.cancelled = true;
                } else if (a.digest.startsWith("sha256:")
                        && !a.digest.substring(7).equalsIgnoreCase(sha)) {
                    // A file whose digest does not match GitHub's is not
                    // unpacked.
                    result = Result.fail(tr("контрольная сумма не совпала"
                                    + " с GitHub",
                            "the checksum does not match GitHub's"));
                } else {
                    // Reached only when GitHub gave no digest or it matched, so a mismatched file
                    // is never unpacked.
                    result = install(tmp, a.name, "download",
                            s.repo + " " + r.tag);
                    // A digest that GitHub gave has matched by now; cancel and mismatch leave
                    // verified false.
                    result.verified = a.digest.startsWith("sha256:");
                }
                // sha is recorded even on a mismatch, so the dialog shows the computed value.
                result.sha = sha;
            } catch (IOException e) {
                // Network and file errors become short user texts through describe().
                result = Result.fail(describe(e));
            } finally {
                tmp.delete();
            }
            Result done = result;
            activity.runOnUiThread(() -> {
                p.dismiss();
                // The result is passed under the asset name, which done() uses as the dialog
                // title.
                done(done, a.name);
            });
        }, "dm-driver-download").start();
    }

    /**
     * Downloads url into the file; returns the SHA-256 hex or null if
     * cancelled.
     */
    private String fetch(String url, File part, long expected, Progress p)
            throws IOException {
        // A missing SHA-256 provider is reported as an IOException, like other download failures.
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        // The asset URL passes through connect(), so the https and redirect checks apply here too.
        HttpURLConnection c = connect(url, false, userAgent());
        // The total prefers Content-Length and falls back on the size from the release JSON; 0
        // leaves the bar indeterminate.
        long total = c.getContentLengthLong() > 0
                ? c.getContentLengthLong() : expected;
        try (InputStream in = c.getInputStream();
             OutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[65536];
            long done = 0, lastUi = 0;
            int r;
            while ((r = in.read(buf)) > 0) {
                // Cancel is checked after each read and before the write, so at most one more
                // buffer arrives after the tap.
                if (p.cancelled) {
                    return null;
                }
                out.write(buf, 0, r);
                md.update(buf, 0, r);
                done += r;
                // The download stops with an IOException once more than MAX_ZIP bytes
                // (268,435,456) have arrived.
                if (done > MAX_ZIP) {
                    throw new IOException("larger than " + mb(MAX_ZIP));
                }
                long now = SystemClock.uptimeMillis();
                // UI updates go out at most about once every 150 ms, so fast links do not flood
                // the UI thread.
                if (now - lastUi > 150) {
                    p.set(done, total);
                    lastUi = now;
                }
            }
        } finally {
            c.disconnect();
        }
        // A cancel during the last read is caught here, after the loop ends.
        if (p.cancelled) {
            return null;
        }
        // Each byte becomes two lowercase hex digits, 64 characters in all, and download()
        // compares them case-insensitively with GitHub's value.
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * A progress dialog shared between the UI thread and a worker: the worker reports through
     * set() and reads cancelled.
     */
    private final class Progress {
        AlertDialog dialog;
        ProgressBar bar;
        TextView text;
        /**
         * Volatile because the cancel button sets it on the UI thread while the download loop
         * reads it on the worker.
         */
        volatile boolean cancelled;

        /**
         * Runtime errors are swallowed, so closing a dialog whose window has already gone does not
         * crash the result handler.
         */
        void dismiss() {
            try {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (RuntimeException ignored) {
            }
        }

        /**
         * Posts to the UI thread: 5 MB done of 20 MB gives 5*1000/20 = 250 of 1000, and Math.min
         * keeps the bar at 1000 if more arrives than expected.
         */
        void set(long done, long total) {
            activity.runOnUiThread(() -> {
                if (total > 0) {
                    bar.setIndeterminate(false);
                    bar.setProgress(
                            (int) Math.min(1000, done * 1000 / total));
                    text.setText(mb(done) + " / " + mb(total));
                } else {
                    text.setText(mb(done));
                }
            });
        }
    }

    /**
     * Builds and shows the dialog at once; the caller then passes p to its worker.
     */
    private Progress progress(String title, boolean cancelable) {
        Progress p = new Progress();
        LinearLayout c = vbox();
        c.setPadding(48, 24, 48, 0);
        p.bar = new ProgressBar(activity,
                null, android.R.attr.progressBarStyleHorizontal);
        p.bar.setMax(1000);
        // Indeterminate until set() receives a positive total.
        p.bar.setIndeterminate(true);
        c.addView(p.bar);
        p.text = text(c, "");
        // setCancelable(false) means back and outside taps do not close it; only dismiss() or the
        // cancel button do.
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(c)
                .setCancelable(false);
        // Only downloads get a cancel button; the button only sets the flag, and the worker ends
        // the download.
        if (cancelable) {
            b.setNegativeButton(tr("Отмена", "Cancel"),
                    (dialog, which) -> p.cancelled = true);
        }
        p.dialog = b.show();
        return p;
    }
}
