package com.elvinex.d2r;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Safe mode: graphics failures (gfx-safe-mode parsing, the first-frames
 * marker, the polling loop, the notice dialog and the live-event toasts)
 * and the crash guard (the :guard relaunch service).
 */
final class SafeMode {

    /**
     * Stored values of the safe-mode choice; clamp relies on OFF < AUTO < ON being consecutive.
     */
    static final int OFF = 0, AUTO = 1, ON = 2;

    /** Graphics-failure marker: key=value lines (count, pid, time, step, family, why). */
    static final String MARKER = "gfx-safe-mode";
    /** Holds the time of the marker whose notice has already been shown. */
    static final String SEEN = MARKER + ".seen";
    /** Gets this process's pid once the first frames are out. */
    static final String FIRST = "guard-first";
    /** Preference key (and preferences file name) of the safe-mode choice. */
    static final String PREF = "safe_mode";
    static final String RELAUNCH = "guard-relaunch";
    /** Intent extra naming who relaunched this activity. */
    static final String EXTRA = "dmSafeRelaunch";
    /** The guard's log, read and deleted on the next start. */
    static final String GUARD_LOG = "guard.log";
    /** Handed to the guard inside a Bundle. */
    private static final Binder TOKEN = new Binder();
    final GearHost host;

    /** A graphics failure as read from gfx-safe-mode. */
    static final class Marker {
        int step = -1, count, pid;
        String family = "", why = "";
        long time;

        /** Parses the marker file; null when it cannot be read. */
        static Marker read(File file) {
            String text = VkDrivers.readText(file);
            if (text == null) return null;
            Marker marker = new Marker();
            for (String line : text.split("\n")) {
                int eq = line.indexOf('=');
                // Skips lines without '=' and lines whose key would be empty, such as "=5".
                if (eq <= 0) continue;
                String key = line.substring(0, eq);
                String value = line.substring(eq + 1).trim();
                try {
                    switch (key) {
                        case "family": marker.family = value; break;
                        case "pid": marker.pid = Integer.parseInt(value); break;
                        case "why": marker.why = value; break;
                        case "step": marker.step = Integer.parseInt(value); break;
                        case "time": marker.time = Long.parseLong(value); break;
                        case "count": marker.count = Integer.parseInt(value); break;
                        default: break;
                    }
                } catch (NumberFormatException ignored) {}
            }
            return marker;
        }
    }

    /** Graphics-failure marker whose notice has not been shown yet; null = nothing to show. */
    private Marker pending;
    /**
     * Null means the native side has not been asked yet; an empty array means no decision came and
     * the 15 s wait is over.
     */
    private String[] status;
    private String relaunchedBy;
    private boolean noticeDone, eventsOn, guardStarted;
    // uptimeMillis when the game started; bounds the status and focus waits.
    private long startedAt;

    SafeMode(GearHost host) { this.host = host; }

    private Activity activity() { return host.activity(); }

    /** Private-dir file by bare name. */
    private File file(String name) { return new File(activity().getFilesDir(), name); }

    private String text(String key, Object... args) {
        return GearText.s(activity(), key, args);
    }

    /** This class's own preferences (notification ask, shown-toast version). */
    private SharedPreferences own() {
        return activity().getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** Writes a small marker file; failures are only logged. */
    static void write(File file, String text) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.w("dm", "safe mode: " + file + ": " + e);
        }
    }

    /** Timestamp in the log's format. */
    static String stamp(long ms) {
        // Locale.ROOT keeps the digits ASCII whatever the device language is.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
            .format(new Date(ms));
    }

    /** Reads the marker and the guard's log at activity start. */
    void atStart(Intent intent) {
        relaunchedBy = intent != null ? intent.getStringExtra(EXTRA) : null;
        Marker marker = Marker.read(file(MARKER));
        String seen = VkDrivers.readText(file(SEEN));
        // A marker without a positive time never becomes pending. SEEN holds the time as text, so
        // a rewritten marker with a new time shows again.
        if (marker != null && marker.time > 0
            && !String.valueOf(marker.time).equals(seen == null ? "" : seen.trim())) {
            pending = marker;
        }
        String guardLog = VkDrivers.readText(file(GUARD_LOG));
        if (guardLog != null) {
            // Deleted after reading so each guard line is crumbed on one start only.
            file(GUARD_LOG).delete();
            for (String line : guardLog.split("\n")) {
                if (!line.trim().isEmpty()) host.crumb("safe mode guard: " + line.trim());
            }
        }
        if (relaunchedBy != null) {
            host.crumb("safe mode: this start came from the crash guard (" + relaunchedBy + ")");
        }
        if (marker != null) {
            host.crumb("safe mode: gfx-safe-mode count " + marker.count + ", last: "
                + (marker.why.isEmpty() ? "-" : marker.why)
                + (marker.time > 0 ? " at " + stamp(marker.time) + " (pid " + marker.pid + ")" : "")
                + (pending != null ? "; not shown yet: the notice comes after the native decision"
                    : "; already shown"));
        }
    }

    void gameStarted(View overlay) {
        startedAt = SystemClock.uptimeMillis();
        // The first poll runs 150 ms after the game starts; later polls reschedule themselves.
        if (overlay != null) overlay.postDelayed(() -> poll(overlay), 150);
    }

    void onResume() {
        // Once started, the guard is sent its start intent again on every resume. Clearing the
        // flag first lets startGuard's once-check pass.
        if (guardStarted && eligible()) {
            guardStarted = false;
            startGuard();
        }
    }

    void firstFrames() {
        // Only eligible runs record their pid as having got frames out.
        if (eligible()) write(file(FIRST), String.valueOf(android.os.Process.myPid()));
    }

    /** The native safe-mode decision as tab-separated fields, or null when there is none. */
    String[] status() {
        String[] known = status;
        // Only a non-empty cached decision is reused. An empty one makes every call ask the native
        // side again.
        if (known != null && known.length > 0) return known;
        String line = null;
        try { line = host.safeModeStatus(); } catch (Throwable ignored) {}
        // Limit -1 keeps trailing empty fields, so an empty field 6 still exists. A non-empty line
        // always gives at least st[0].
        return line != null && !line.isEmpty() ? line.split("\t", -1) : null;
    }

    boolean eligible() {
        if (host.safeModeAnyGpu()) return true;
        String[] st = status();
        if (st != null) return "1".equals(st[0]);
        return VkDrivers.mali() || VkDrivers.powervr();
    }

    String nowLine() {
        String[] st = status();
        if (st != null && "1".equals(st[0])) {
            return text("gear_safe_now", num(st, 1, 0), num(st, 4, 0));
        }
        return null;
    }

    /**
     * Entry poll: waits for the native safe-mode decision (at most 15 s),
     * starts the guard, shows a pending notice and starts the event loop.
     */
    private void poll(View overlay) {
        // Polling stops for good once the activity is gone or the game is no longer started.
        if (activity().isDestroyed() || !host.started()) return;
        if (status == null) {
            String line = null;
            try { line = host.safeModeStatus(); } catch (Throwable ignored) {}
            if (line != null && !line.isEmpty()) {
                status = line.split("\t", -1);
                host.crumb("safe mode: native decision: eligible " + status[0]
                    + ", step " + num(status, 1, 0) + " ("
                    + (status.length > 2 ? status[2] : "?") + "), family "
                    + (status.length > 3 ? status[3] : "?")
                    + ", count " + num(status, 4, 0)
                    + (status.length > 6 && !status[6].isEmpty()
                        ? ", set " + status[6] : ""));
            } else if (line != null && SystemClock.uptimeMillis() - startedAt < 15000) {
                overlay.postDelayed(() -> poll(overlay), 150);
                return;
            } else {
                // no answer: empty decision
                status = new String[0];
            }
        }
        if (eligible()) startGuard();
        // not eligible this run: mark the earlier failure as seen without a notice
        if (pending != null && !noticeDone && status.length > 0
            && !"1".equals(status[0])) {
            noticeDone = true;
            write(file(SEEN), String.valueOf(pending.time));
            host.crumb("safe mode: an earlier graphics failure is not shown: "
                + "this run is not on Mali / PowerVR");
        }
        // False means no window focus yet; retry every 500 ms until showNotice decides.
        if (pending != null && !noticeDone && !showNotice()) {
            overlay.postDelayed(() -> poll(overlay), 500);
            return;
        }
        // The live-event loop starts only on a native "eligible" decision, never from
        // safeModeAnyGpu or the GPU family alone.
        if (status.length > 0 && "1".equals(status[0]) && !eventsOn) {
            eventsOn = true;
            overlay.postDelayed(() -> events(overlay), 2000);
        }
    }

    /**
     * The notice about an earlier graphics failure.
     * Returns true when the attempt is decided (shown or skipped);
     * false = keep polling (no window focus yet).
     */
    private boolean showNotice() {
        Activity a = activity();
        // A finishing activity counts as decided. SEEN is not written, so the notice comes back on
        // the next start.
        if (a.isFinishing() || a.isDestroyed()) { noticeDone = true; return true; }
        // Wait for window focus, but give up after a minute.
        if (!a.hasWindowFocus()) {
            // The minute is measured from startedAt, including the time spent waiting for the
            // decision.
            if (SystemClock.uptimeMillis() - startedAt < 60_000) return false;
            host.crumb("safe mode: notice not shown (no window focus for a minute)");
            noticeDone = true;
            return true;
        }
        // Set before building the dialog so that a failing show is not retried in this run.
        noticeDone = true;
        Marker note = pending;
        // Without a native decision the step comes from the marker's count.
        final String[] st = status != null && status.length > 0 ? status : null;
        // The count is capped at 3, e.g. count 5 gives step 3 and count 0 gives step 0.
        final int step = st != null ? num(st, 1, 0) : Math.min(note.count, 3);
        final String schedule = st != null && st.length > 2
            ? st[2] : "counted";
        StringBuilder b = new StringBuilder(text("safe_crash"));
        boolean relaunched = relaunchedBy != null;
        if (relaunched) b.append(' ').append(text("safe_relaunched"));
        // Steps below 1 use the step-0 text and steps of 3 or more use the step-3 text.
        b.append("\n\n").append(step <= 0 ? text("safe_step_0")
            : step == 1 ? text("safe_step_1")
            : step == 2 ? text("safe_step_2") : text("safe_step_3"));
        // The next/last-step line appears only for the "counted" and "on" schedules.
        if (step > 0 && ("counted".equals(schedule) || "on".equals(schedule))) {
            b.append("\n\n").append(step >= 3
                ? text("safe_last") : text("safe_next"));
        }
        b.append("\n\n").append(text("safe_gear"));

        File logs = host.logsDir();
        if (logs != null) b.append("\n\n").append(text("safe_logs",
            logs.getAbsolutePath()));
        if (!note.why.isEmpty()) b.append("\n\n(").append(note.why).append(')');

        // SEEN is written only after the dialog was shown.
        try {
            AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle(text("safe_title")).setMessage(b.toString())
                .setPositiveButton(text("safe_ok"), null).create();
            dialog.setOnDismissListener(d -> {
                host.immersive();
                askNotifications();
            });
            dialog.show();
        } catch (RuntimeException e) {
            host.crumb("safe mode: notice not shown: " + e);
            // SEEN is not written here, so the notice is tried again on the next start.
            return true;
        }
        write(file(SEEN), String.valueOf(note.time));
        host.crumb("safe mode: notice shown: step " + step + " of 3 (" + schedule
            + ") after the graphics failure " + (note.why.isEmpty()
            ? "?" : '"' + note.why + '"') + " at " + stamp(note.time)
            + " (count " + note.count + ")"
            + (relaunchedBy != null ? "; this start: " + relaunchedBy : ""));
        return true;
    }

    /** The notification permission, asked once on Android 13+. */
    private void askNotifications() {
        // The flag is stored before the permission check, so the request happens at most once even
        // when the permission is already granted.
        if (Build.VERSION.SDK_INT < 33 || own().getBoolean("notif_asked", false)) return;
        own().edit().putBoolean("notif_asked", true).apply();
        if (activity().checkSelfPermission("android.permission.POST_NOTIFICATIONS")
            == PackageManager.PERMISSION_GRANTED) return;
        host.crumb("safe mode: asking for the notification permission once (the crash guard's restart notification)");
        try {
            activity().requestPermissions(
                new String[]{"android.permission.POST_NOTIFICATIONS"}, 4712);
        } catch (RuntimeException ignored) {}
    }

    /**
     * Drains up to four live safe-mode events every two seconds, logs each
     * and shows a toast for known kinds ("zc" once per app version).
     */
    private void events(View overlay) {
        if (activity().isDestroyed() || !host.started()) return;
        // At most four events per tick; the rest wait for the next tick two seconds later.
        for (int drained = 0; drained < 4; drained++) {
            String event = null;
            // A throwing event source ends the loop without rescheduling.
            try { event = host.safeModeEvent(); } catch (Throwable ignored) { return; }
            if (event == null || event.isEmpty()) break;
            String[] parts = event.split("\t", 2);
            String kind = parts[0], at = parts.length > 1 ? parts[1] : "";
            String msg = "zc".equals(kind) ? "toast_safe_zc"
                : "fence".equals(kind) ? "toast_safe_fence"
                : "pipe".equals(kind) ? "toast_safe_pipe" : null;
            boolean showToast = msg != null;
            if (showToast && "zc".equals(kind)) {
                // once per app version; the crumb below records every event
                String ver = version();
                // note_zc holds the version name, so a new app version shows the zc toast once
                // more. Every failed version lookup shares "?".
                boolean heard = ver.equals(own().getString("note_zc", ""));
                showToast = !heard;
                if (!heard) own().edit().putString("note_zc", ver).apply();
            }
            host.crumb("safe mode (live): " + kind + ": " + at
                + (showToast ? " -> message shown"
                : msg == null ? " (unknown kind)"
                : " (message already shown for this app version)"));
            if (showToast) Toast.makeText(activity(), text(msg), Toast.LENGTH_LONG).show();
        }
        overlay.postDelayed(() -> events(overlay), 2000);
    }

    private String version() {
        try {
            return activity().getPackageManager()
                .getPackageInfo(activity().getPackageName(), 0).versionName;
        } catch (Exception x) { return "?"; }
    }

    /**
     * Starts the crash guard service (process :guard) once, handing it our
     * pid, a PendingIntent that relaunches this activity, a Binder token
     * and the activity's class name.
     */
    void startGuard() {
        if (guardStarted) return;
        guardStarted = true;
        Activity a = activity();
        try {
            // The "guard" extra becomes relaunchedBy in atStart of the relaunched activity.
            Intent self = new Intent(a, a.getClass())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .putExtra(EXTRA, "guard");
            // Android 15+: allow the background activity start from the creator side.
            Bundle opts = Build.VERSION.SDK_INT >= 35 ? ActivityOptions.makeBasic()
                .setPendingIntentCreatorBackgroundActivityStartMode(
                    Build.VERSION.SDK_INT >= 36
                        ? 3 /* MODE_BACKGROUND_ACTIVITY_START_ALLOW_ALWAYS, API 36 */
                        : ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED).toBundle() : null;
            // The fixed request code and FLAG_UPDATE_CURRENT keep one PendingIntent per activity
            // class; each start refreshes its extras.
            PendingIntent relaunch = PendingIntent.getActivity(a, 4713, self,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, opts);
            Bundle token = new Bundle();
            // A single Binder per process; every guard start in this process hands over the same
            // object.
            token.putBinder("token", TOKEN);

            Intent guard = new Intent(a, DmGuard.class)
                .putExtra("pid", android.os.Process.myPid())
                .putExtra("relaunch", relaunch)
                .putExtra("token", token)
                .putExtra("activity", a.getClass().getName())
                .putExtra("startedBy", relaunchedBy != null ? relaunchedBy : "");
            a.startService(guard);
            host.crumb("safe mode: crash guard started (process :guard watches pid "
                + android.os.Process.myPid()
                + "; relaunch only after a graphics failure, at most once per crash)");
        } catch (RuntimeException x) {
            host.crumb("safe mode: crash guard not started: " + x);
        }
    }

    /** The stored choice, clamped to OFF..ON. */
    static int pref(SharedPreferences p) {
        // A missing value means AUTO; out-of-range values clamp, e.g. 7 gives ON and -3 gives OFF.
        return clamp(p.getInt(PREF, AUTO));
    }

    /** Sets DM_SAFE_MODE from the choice: "0" for off, "on" for on, unset for auto. */
    static void env(SharedPreferences p) throws ErrnoException {
        int pref = pref(p);
        // The last argument overwrites a value already in the environment.
        if (pref == OFF) Os.setenv("DM_SAFE_MODE", "0", true);
        else if (pref == ON) Os.setenv("DM_SAFE_MODE", "on", true);
        else Os.unsetenv("DM_SAFE_MODE");
    }

    /** A changed choice resets the graphics-failure count. */
    void choiceChanged(int was, int now) {
        // delete returns false when no marker exists, and the crumb then leaves out the reset
        // note.
        boolean cleared = file(MARKER).delete();
        host.crumb("safe mode: gear choice " + was + " -> " + now
            + " (0 off, 1 auto, 2 on)"
            + (cleared ? "; the graphics-failure count starts again" : ""));
    }

    private static int clamp(int v) { return Math.max(OFF, Math.min(ON, v)); }

    private static int num(String[] f, int i, int fallback) {
        try {
            // Any field that is missing or non-numeric yields the fallback.
            if (f != null && f.length > i) return Integer.parseInt(f[i].trim());
        } catch (NumberFormatException ignored) {}
        return fallback;
    }
}
