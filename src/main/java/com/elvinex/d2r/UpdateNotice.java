package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The update and game-files notices: the app's own latest GitHub release, and
 * the game files that this APK needs.
 *
 * Notices are queued and shown one at a time, not before SHOW_AFTER_MS after
 * start and only when the host says a notice may be shown. A release is
 * announced once at start; the manual check shows it whenever asked.
 *
 * Talks to the hosting activity through a narrow {@link Host}.
 */
final class UpdateNotice {

    /** Everything the activity lends this class. */
    interface Host {
        Activity activity();
        SharedPreferences prefs();
        String appName();                                // shown in notices
        String currentVersion();                         // the running version
        String repoSlug();                               // owner/repo on GitHub
        String text(String key, Object... args);         // localized UI string
        default String language() { return Locale.getDefault().getLanguage(); } // picks the release-notes language
        void crumb(String line);                         // a log line
        void immersive();                                // called after a dialog closes
        default boolean holdGame(boolean pause) { return false; }

        int requiredGameFiles();                         // this APK's floor; <= 0 skips the check
        int gameFilesBaseline();                         // assumed when a game folder has no readable stamp
        File gameFilesStamp();                           // the stamp file, null when there is no game folder
        String gameFilesFeatures(int have, int needed);  // the feature list of the notice

        /** Whether a notice may be shown now. */
        boolean canShowNotice();

        /** Where the setup guide lives: the button is shown when not null,
         *  and a click opens it. */
        default String setupGuideUrl() { return null; }

        /** User-Agent for the GitHub request. */
        default String userAgent() { return appName().replace(' ', '-') + "-update-check"; }
    }

    // --- the policy ---
    static final long SHOW_AFTER_MS = 4_000;
    /** How long queued notices wait at most for a moment to be shown; after
     *  that they are dropped until the next start. */
    static final long SHOW_DEADLINE_MS = 15 * 60_000;
    static final long RETRY_MS = 2_000;                 // "not now, still no right moment"
    static final long CACHE_MS = 6L * 3600_000;         // a cached release is reused for 6 h
    static final int MAX_NOTES = 12_000;                // longer release notes are cut
    /**
     * 1 << 20 = 1,048,576 bytes; a larger response fails the fetch.
     */
    static final int MAX_BODY = 1 << 20;
    static final int BOLD = 1, CODE = 2;                // span styles of Rich

    static final String P_ANNOUNCED = "upd_announced";  // the last release announced to the user
    static final String P_GF_ANNOUNCED = "gf_announced"; // "have>need" of the last game-files notice
    static final String P_CACHE = "upd_cache", P_CACHE_AT = "upd_cache_at", P_CHECK = "upd_check";

    // Test knobs from the environment:
    //   DM_UPDATE_AS=1.2.3-test-a1 spoofs the running version; a pre-release
    //   suffix (-test, -rc, ...) sorts below the same release: 1.2.3 > 1.2.3-test-a1.
    //   DM_UPDATE_CHECK=0 skips the check, DM_UPDATE_CHECK=always ignores the
    //   announced mark. Game files: DM_GAME_FILES_AS spoofs the files version,
    //   DM_GAME_FILES_CHECK=0 skips the check, =always ignores its mark.
    static String env(String n) { try { String v = android.system.Os.getenv(n); return v == null ? "" : v.trim(); } catch (Throwable t) { return ""; } }

    private final Host h;
    UpdateNotice(Host host) { this.h = host; }

    /** The running version for the notice: the spoof wins. */
    private String cur() {
        String spoof = env("DM_UPDATE_AS");
        return spoof.isEmpty() ? h.currentVersion() : spoof;
    }

    // --- setting: whether the release check runs at start ---

    /** Default on. */
    boolean startCheckOn() { return h.prefs().getBoolean(P_CHECK, true); }
    /** Stores whether the release check runs at start; a change is logged. */
    void setStartCheck(boolean on) {
        // An unchanged value writes nothing and logs nothing.
        if (on == startCheckOn()) return;
        h.prefs().edit().putBoolean(P_CHECK, on).apply();
        h.crumb("update check: at start " + (on ? "on" : "off") + " (gear)");
    }

    // --- scheduler: the checks run once per process, notices wait for their moment ---

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ArrayList<Runnable> queue = new ArrayList<>();
    private AlertDialog showing;
    private boolean retrying;
    private long notBefore, deadline;
    /** Once per process. */
    private static boolean startedThisProcess;

    /** Runs both start checks once per process, each on its own thread. Both
     *  notices go into one queue, the game-files one in front; the release
     *  check respects the setting, the game-files check does not. */
    void start() {
        // Static, so a new instance in the same process does not run the checks again.
        if (startedThisProcess) return;
        startedThisProcess = true;
        long now = android.os.SystemClock.uptimeMillis();
        notBefore = now + SHOW_AFTER_MS;
        deadline = now + SHOW_DEADLINE_MS;

        // The game files: no network needed, and the notice goes to the front of the queue.
        String gf = env("DM_GAME_FILES_CHECK");
        if ("0".equals(gf)) {
            h.crumb("game files: check off (DM_GAME_FILES_CHECK=0)");
        } else {
        final boolean gfAlways = "always".equals(gf);
        new Thread(() -> {
            Runnable notice = gameFilesAtStart(gfAlways);
            // Added on the main thread, like every queue change. Index 0 puts the game-files
            // notice ahead of a release notice, whichever thread finishes first.
            if (notice != null) ui.post(() -> { queue.add(0, notice); pump(); });
        }, "dm-gamefiles-check").start();
        }

        String mode = env("DM_UPDATE_CHECK");
        // "0" always turns the check off. Any other non-empty value runs it regardless of the
        // setting. Only an empty variable defers to the setting.
        boolean go = "0".equals(mode) ? false : (!mode.isEmpty() || startCheckOn());
        if (!go) {
            h.crumb("update check: off ("
                    + ("0".equals(mode) ? "DM_UPDATE_CHECK=0" : "gear: not at start") + ")");
            return;
        }
        final boolean always = "always".equals(mode);
        new Thread(() -> {
            Runnable notice = updateAtStart(always);
            if (notice != null) ui.post(() -> { queue.add(notice); pump(); });
        }, "dm-update-check").start();
    }

    void dismiss() {
        queue.clear();
        // Clearing first means retries still pending find an empty queue and do nothing.
        if (showing != null) showing.dismiss();
    }

    private void pump() {
        if (showing != null || queue.isEmpty()) return;
        Activity a = h.activity();
        // A finishing or destroyed activity drops all queued notices, because nothing can be shown
        // on it.
        if (a.isFinishing() || a.isDestroyed()) { queue.clear(); return; }
        long now = android.os.SystemClock.uptimeMillis();
        // Past the deadline the whole queue is dropped. The announced marks are untouched, so the
        // notices return at the next start.
        if (now > deadline) {
            h.crumb("notices: no moment to show " + queue.size()
                    + " notice(s) in 15 min, they come at the next start");
            queue.clear();
            return;
        }
        if (now < notBefore || !h.canShowNotice()) {
            if (!retrying) {
                // One pending retry at a time.
                retrying = true;
                // Waits at least RETRY_MS, or until notBefore if that is later. Example: 1 s after
                // start the delay is 3 s, after that it is 2 s.
                ui.postDelayed(() -> { retrying = false; pump(); },
                        Math.max(RETRY_MS, notBefore - now));
            }
            return;
        }
        // Removed before running, so the notice's show() sets showing and blocks further pumps
        // until it is dismissed.
        queue.remove(0).run();
    }

    /** Shows the dialog; when asked, the game is held while it is on screen
     *  (if the host agrees). */
    private void show(AlertDialog.Builder b, boolean holdGame) {
        // The game is held only when asked and when the host reports it was held.
        boolean held = holdGame && h.holdGame(true);
        AlertDialog d = b.create();
        d.setOnDismissListener(x -> {
            // Clears the field only if it still points at this dialog, so a later dialog is not
            // forgotten.
            if (showing == d) showing = null;
            // Releases the hold only when holdGame(true) reported it was taken.
            if (held) h.holdGame(false);
            h.immersive();
            // One second passes before the next queued notice is tried.
            ui.postDelayed(() -> pump(), 1000);  // the next notice after a pause
        });
        showing = d;
        d.show();
    }

    // --- fetching: the cache first, then GitHub ---

    /** A fetch result that keeps the reason of a failure for the log. */
    static final class Fetch { Release r; IOException error; }

    /** One release: its tag, page and notes, when it was fetched, and whether it came from the cache. */
    static final class Release { String tag = "", url = "", body = ""; long at; boolean cached; }

    /** The latest release: the cache unless forced or stale, else GitHub.
     *  When the request fails, the cached release is kept. */
    private Fetch release(boolean force) {
        Fetch out = new Fetch();
        Release cached = cached();
        long now = System.currentTimeMillis();
        // The cache is reused only when its time lies in the past and within CACHE_MS. Example:
        // stored at 10:00, reused until just before 16:00. A missing time reads as 0 and counts as
        // stale.
        if (!force && cached != null && cached.at <= now && now - cached.at < CACHE_MS) {
            out.r = cached;   // a cache time in the future is not trusted
            return out;
        }
        try {
            out.r = fetch();
            store(out.r);
        } catch (IOException e) {
            out.error = e;
            // The stale cached release is still returned together with the error, so the start
            // check can go on and log "after a failed fetch".
            out.r = cached;
        }
        return out;
    }

    private Release cached() {
        String s = h.prefs().getString(P_CACHE, "");
        if (s.isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(s);
            // A cache written for another repo is ignored.
            if (!h.repoSlug().equals(o.optString("repo"))) return null;  // only its own repo's cache
            Release r = new Release();
            r.tag = o.optString("tag"); r.url = o.optString("url"); r.body = o.optString("body");
            r.cached = true; r.at = h.prefs().getLong(P_CACHE_AT, 0);
            // A cache entry without a tag counts as no cache.
            return r.tag.isEmpty() ? null : r;
        } catch (Exception e) { return null; }
    }

    private void store(Release r) {
        try {
            JSONObject o = new JSONObject().put("repo", h.repoSlug()).put("tag", r.tag)
                    .put("url", r.url).put("body", r.body);
            // The cache time is the fetch time, not the store time.
            h.prefs().edit().putString(P_CACHE, o.toString()).putLong(P_CACHE_AT, r.at).apply();
        } catch (Exception ignored) {}
    }

    /** The latest release, or an IOException that says what went wrong.
     *  Drafts and pre-releases are refused. */
    private Release fetch() throws IOException {
        URL url = new URL("https://api.github.com/repos/" + h.repoSlug() + "/releases/latest");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            c.setConnectTimeout(10_000); c.setReadTimeout(20_000);
            c.setRequestProperty("User-Agent", h.userAgent());
            c.setRequestProperty("Accept", "application/vnd.github+json");
            c.setRequestProperty("X-GitHub-Api-Version", "2022-11-28");
            int code = c.getResponseCode();
            if (code != 200) {
                boolean limited = code == 429
                        || (code == 403 && "0".equals(c.getHeaderField("X-RateLimit-Remaining")));
                // X-RateLimit-Reset is read as epoch seconds, 0 when absent; logWhy multiplies it
                // by 1000.
                throw new HttpError(code, limited, c.getHeaderFieldLong("X-RateLimit-Reset", 0));
            }
            byte[] raw; try (InputStream in = c.getInputStream()) { raw = readAll(in, MAX_BODY); }
            JSONObject o = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            if (o.optBoolean("draft") || o.optBoolean("prerelease"))
                throw new IOException("latest is a draft / pre-release");
            Release r = new Release();
            r.tag = o.optString("tag_name", ""); r.url = o.optString("html_url", "");
            // A JSON null body can come back from optString as the text "null"; it is treated as
            // no notes.
            r.body = o.optString("body", ""); if (r.body.equals("null")) r.body = "";
            r.at = System.currentTimeMillis();
            // A tag with no leading number could not be compared, so it counts as a failed fetch.
            // Example: "latest" gives no parts.
            if (versionParts(r.tag).length == 0)
                throw new IOException("no version in the tag \"" + r.tag + "\"");
            return r;
        } catch (org.json.JSONException je) {
            throw new IOException("bad JSON: " + je.getMessage());
        } finally { c.disconnect(); }
    }

    static byte[] readAll(InputStream in, int max) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        // Reading stops at end of stream (-1).
        for (int n; (n = in.read(buf)) > 0; ) {
            b.write(buf, 0, n);
            // Checked after each write, so up to one buffer over max is held before the failure;
            // exactly max bytes pass.
            if (b.size() > max) throw new IOException("larger than " + max + " bytes");
        }
        return b.toByteArray();
    }

    /** An HTTP error; 429, or 403 with no remaining quota, is a GitHub rate limit. */
    static final class HttpError extends IOException {
        final int code; final boolean limited; final long reset;
        HttpError(int code, boolean limited, long reset) { super("HTTP " + code); this.code = code; this.limited = limited; this.reset = reset; }
    }

    /** The reason of a failure, for the log. */
    static String logWhy(IOException e) {
        if (e instanceof HttpError) {
            HttpError he = (HttpError) e;
            if (he.limited) return "GitHub rate limit"
                    + (he.reset > 0 ? ", resets "
                    + new SimpleDateFormat("HH:mm", Locale.ROOT).format(new Date(he.reset * 1000)) : "");
            return e.getMessage();
        }
        if (offline(e)) return "no connection (" + e.getClass().getSimpleName()
                + (e.getMessage() != null ? ": " + e.getMessage() : "") + ")";
        return e.getClass().getSimpleName() + (e.getMessage() != null ? ": " + e.getMessage() : "");
    }

    /** The reason of a failure, for the user: one readable phrase. */
    private String uiWhy(IOException e) {
        if (e instanceof HttpError && ((HttpError) e).limited) return h.text("upd_err_limit");
        if (offline(e)) return h.text("upd_err_offline");
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private static boolean offline(IOException e) {
        // TLS failures count as no connection, alongside DNS, connect, timeout and routing errors.
        return e instanceof java.net.UnknownHostException
                || e instanceof java.net.ConnectException
                || e instanceof java.net.SocketTimeoutException
                || e instanceof java.net.NoRouteToHostException
                || e instanceof javax.net.ssl.SSLException;
    }

    /** Where the release came from, for the log, with the age of a cached one. */
    private String source(Release r) {
        if (!r.cached) return "GitHub";
        // Ages under 120 min show in minutes, longer ones in whole hours, rounded down: 150 min
        // shows "2 h".
        long min = Math.max(0L, (System.currentTimeMillis() - r.at) / 60000L);
        return "the cache (" + (min < 120 ? min + " min" : min / 60 + " h") + " old)";
    }

    /** The start check: a notice if the latest release is newer and not yet
     *  announced; otherwise just a log line. */
    private Runnable updateAtStart(boolean force) {
        String current = cur();
        Fetch f = release(force);
        if (f.r == null) {
            h.crumb("update check: failed (" + logWhy(f.error) + "), nothing cached");
            return null;
        }
        Release r = f.r;
        String head = "update check: latest " + r.tag + " from " + source(r)
                + (f.error != null ? " after a failed fetch (" + logWhy(f.error) + ")" : "")
                + ", running " + current;
        // Equal and older releases both count as up to date, for example a running test build
        // ahead of the latest release.
        if (compareVersions(r.tag, current) <= 0) { h.crumb(head + ": up to date"); return null; }
        String ignored = h.prefs().getString(P_ANNOUNCED, "");
        // A release at or below the announced tag is not shown again. "always" bypasses this mark.
        if (!force && !ignored.isEmpty() && compareVersions(r.tag, ignored) <= 0) {
            h.crumb(head + ": newer, already announced (" + ignored + ")");
            return null;
        }
        h.crumb(head + ": newer, notice queued");
        return () -> showRelease(r, current, true, "at start");
    }

    /** The manual check: a progress dialog, then the release dialog or a
     *  message, unless the progress dialog was closed meanwhile. */
    void checkNow() {
        Activity a = h.activity();
        LinearLayout pad = new LinearLayout(a);
        pad.setOrientation(LinearLayout.HORIZONTAL);
        pad.setPadding(48, 32, 48, 16);
        pad.addView(new ProgressBar(a));
        TextView msg = new TextView(a);
        msg.setText(h.text("upd_checking"));
        msg.setPadding(32, 0, 0, 0);
        msg.setGravity(android.view.Gravity.CENTER_VERTICAL);
        pad.addView(msg, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        AlertDialog progress = new AlertDialog.Builder(a)
                .setView(pad).setNegativeButton(h.text("upd_close"), null).create();
        progress.setOnDismissListener(x -> h.immersive());
        progress.show();

        String current = cur();
        new Thread(() -> {
            Fetch f = release(true);
            ui.post(() -> {
                // Read before dismiss(), which makes isShowing() false. False here means the user
                // closed the progress dialog, and then nothing more is shown.
                boolean live = progress.isShowing();
                progress.dismiss();
                // The progress dialog is dismissed before this check so it never outlives the
                // activity.
                if (a.isFinishing() || a.isDestroyed()) return;
                // The manual check treats any fetch error as a failure, even when a cached release
                // came back with it.
                if (f.error != null || f.r == null) {
                    h.crumb("update check: gear: failed (" + logWhy(f.error) + ")");
                    if (live) message(h.text("upd_heading"),
                            h.text("upd_failed", uiWhy(f.error)));
                    return;
                }
                boolean newer = compareVersions(f.r.tag, current) > 0;
                h.crumb("update check: gear: latest " + f.r.tag + " from " + source(f.r)
                        + ", running " + current + (newer ? ": newer" : ": up to date")
                        + (live ? "" : " (closed while checking: not shown)"));
                if (!live) return;
                // The manual path shows the release directly, bypassing the queue, and does not
                // hold the game.
                if (newer) showRelease(f.r, current, false, "from the gear");
                else message(h.text("upd_heading"), h.text("upd_latest", vtag(current)));
            });
        }, "dm-update-check").start();
    }

    private void message(String title, String body) {
        AlertDialog d = new AlertDialog.Builder(h.activity()).setTitle(title).setMessage(body)
                .setPositiveButton(h.text("upd_close"), null).create();
        d.setOnDismissListener(x -> h.immersive());
        d.show();
    }

    private void showRelease(Release r, String current, boolean auto, String source) {
        // The mark is written before the dialog appears and on the manual path too, so a release
        // seen from the gear is not announced again at the next start.
        h.prefs().edit().putString(P_ANNOUNCED, r.tag).apply();  // marked as announced on every path
        h.crumb("update check: notice for " + r.tag + " shown " + source);
        String notes = changelog(r.body, h.language());
        // The cut is made before rendering and may split markdown; an ellipsis line marks it.
        if (notes.length() > MAX_NOTES) notes = notes.substring(0, MAX_NOTES) + "\n…";
        String head = h.text("upd_message", h.appName(), r.tag, vtag(current));
        SpannableStringBuilder body = new SpannableStringBuilder(head);
        // The "what's new" heading appears only when the notes have visible text.
        if (!notes.trim().isEmpty()) {
            body.append("\n\n");
            int s = body.length(); body.append(h.text("upd_whats_new")); body.setSpan(new StyleSpan(Typeface.BOLD), s, body.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            body.append("\n").append(spanned(render(notes)));
        }
        String page = releasePage(r.url);
        Activity a = h.activity();
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle(h.text("upd_title", r.tag)).setMessage(body)
                .setPositiveButton(h.text("upd_open"), (d, w) -> open(page))
                .setNegativeButton(h.text("upd_close"), null);
        show(b, auto);
    }

    /** The GitHub page of the release; only a URL of its own repo is trusted
     *  from a response, otherwise the latest-release page. */
    private String releasePage(String url) {
        String prefix = "https://github.com/" + h.repoSlug() + "/";
        // Only a URL under this repo's own GitHub path and without ".." is opened. Anything else
        // falls back to the latest-release page.
        if (url == null || !url.startsWith(prefix) || url.contains("..")) url = prefix + "releases/latest";
        return url;
    }

    private void open(String url) {
        h.crumb("update check: opening " + url);
        // A device with no app for the link throws a RuntimeException, which is logged instead.
        try { h.activity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (RuntimeException e) { h.crumb("update check: no app opens " + url + " (" + e + ")"); }
    }

    // --- game files the APK needs ---

    /** The game files' version, whether a stamp gave it, and a log line. */
    static final class Files { int have = -1; boolean stamped; String log = ""; }

    /** Reads the stamp; in a game folder without a readable stamp the
     *  baseline version is assumed. DM_GAME_FILES_AS overrides the version. */
    Files gameFiles() {
        Files f = new Files();
        File stamp = h.gameFilesStamp();
        if (stamp == null) f.log = "no game folder";
        else if (!stamp.isFile()) f.log = "no stamp at " + stamp + " (an older setup)";
        else {
            try (InputStream in = new java.io.FileInputStream(stamp)) {
                // The stamp is read up to 64 KiB.
                JSONObject o = new JSONObject(new String(readAll(in, 1 << 16), StandardCharsets.UTF_8));
                int have = o.optInt("game_files", -1);
                // A missing or negative version makes the stamp unreadable, which leads to the
                // baseline below.
                if (have < 0) throw new IOException("no \"game_files\"");
                f.have = have; f.stamped = true;
                JSONObject c = o.optJSONObject("components");
                f.log = "stamp " + stamp + ": version " + have + ", setup "
                        + o.optString("setup", "?") + (c != null ? ", components " + c : "");
            } catch (Exception e) { f.log = "stamp " + stamp + " unreadable (" + e + ")"; }
        }
        // The baseline applies only when a game folder exists, so have stays -1 only without a
        // folder and without a spoof.
        if (stamp != null && !f.stamped) {
            f.have = h.gameFilesBaseline();
            f.log += ": baseline version " + f.have;
        }
        String spoof = env("DM_GAME_FILES_AS");
        if (!spoof.isEmpty()) {
            // A spoof that is not an integer is ignored. A valid one applies even without a game
            // folder.
            try { f.have = Integer.parseInt(spoof); f.log += "; DM_GAME_FILES_AS=" + spoof; }
            catch (NumberFormatException ignored) {}
        }
        return f;
    }

    /** The start check of the game files: a notice if this APK needs more
     *  than the local version, unless already announced for this requirement.
     *  A log line always. */
    private Runnable gameFilesAtStart(boolean force) {
        int need = h.requiredGameFiles();
        if (need <= 0) return null;
        Files f = gameFiles();
        String head = "game files: " + f.log + "; this APK needs " + need;
        // -1 means there is no game folder to check.
        if (f.have < 0) { h.crumb(head + ": not checked"); return null; }
        if (f.have >= need) { h.crumb(head + ": ok"); return null; }
        // The announced mark is "have>need"; a notice is shown once per requirement.
        String state = f.have + ">" + need;
        String ignored = h.prefs().getString(P_GF_ANNOUNCED, "");
        int ignoredNeed = -1;
        // The need is read after the '>': "3>5" gives 5. An empty or malformed mark fails to parse
        // and leaves -1, so the notice is shown.
        try { ignoredNeed = Integer.parseInt(ignored.substring(ignored.indexOf('>') + 1)); }
        catch (RuntimeException ignoredParse) {}
        // The mark is suppressed only while its stored need is at least the current need, so a
        // raised requirement is announced again but a change in the local version alone is not.
        // Example: mark "3>5", need 5 gives no notice; need 6 gives one.
        if (!force && ignoredNeed >= need) {
            h.crumb(head + ": older, already announced (" + ignored + ")");
            return null;
        }
        String feats = h.gameFilesFeatures(f.have, need);
        h.crumb(head + ": older, notice queued (" + state + ")");
        return () -> showGameFiles(state, feats);
    }

    private void showGameFiles(String state, String features) {
        h.prefs().edit().putString(P_GF_ANNOUNCED, state).apply();
        h.crumb("game files: notice shown (" + state + ")");
        String body = h.text("gf_message") + (features.isEmpty() ? "" : "\n" + features)
                + "\n\n" + h.text("gf_howto") + "\n\n" + h.text("gf_note");
        Activity a = h.activity();
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle(h.text("gf_title")).setMessage(body)
                .setPositiveButton(h.text("upd_close"), null);
        String guide = h.setupGuideUrl();
        if (guide != null) b.setNeutralButton(h.text("gf_guide"), (d, w) -> open(guide));
        show(b, /*holdGame*/ true);
    }

    // --- the status line: the running version and the game files ---

    String statusLine() {
        StringBuilder s = new StringBuilder(h.text("upd_version_line", vtag(cur())));
        int need = h.requiredGameFiles();
        if (need > 0) {
            Files f = gameFiles();
            // A folder without a stamp is reported only when its baseline already meets the need;
            // an older version shows the "old" line either way.
            s.append('\n').append(f.have < 0 ? h.text("gf_line_none")
                    : f.have < need ? h.text("gf_line_old", f.have, need)
                    : f.stamped ? h.text("gf_line_ok", f.have, need)
                    : h.text("gf_line_nostamp", f.have, need));
        }
        return s.toString();
    }

    /**
     * Adds a leading "v" unless one is already there in either case.
     */
    private static String vtag(String v) { return v.startsWith("v") || v.startsWith("V") ? v : "v" + v; }

    // --- version compare: the running version and the tags both ("1.2.3", "v1.2.4-test-a12") ---

    /** The leading numbers of a version; a leading v and anything from the
     *  first -, + or space on are ignored. */
    static int[] versionParts(String v) {
        // Parts stop at the first empty, non-numeric or over-9-digit part, which keeps parseInt
        // from overflowing. Examples: "1.2.x" gives [1,2], "1..2" gives [1], "v1.2.3-rc1" gives
        // [1,2,3].
        if (v == null) return new int[0];
        v = v.trim();
        if (v.startsWith("v") || v.startsWith("V")) v = v.substring(1);
        int end = v.length();
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '-' || c == '+' || c == ' ') { end = i; break; }
        }
        String[] p = v.substring(0, end).split("\\.");
        java.util.ArrayList<Integer> out = new java.util.ArrayList<>();
        for (String s : p) {
            if (s.isEmpty() || !s.chars().allMatch(Character::isDigit) || s.length() > 9) break;
            out.add(Integer.parseInt(s));
        }
        int[] arr = new int[out.size()];
        for (int i = 0; i < arr.length; i++) arr[i] = out.get(i);
        return arr;
    }

    /** A version with a pre-release suffix: {@code -test...}, {@code -rc...},
     *  {@code -beta...} and the like. */
    static boolean preRelease(String v) {
        if (v == null) return false;
        int dash = v.indexOf('-');
        // Only the text after the first '-' is tested. "1.2.3-test-a1" is a pre-release,
        // "1.2.3+build" and "1.2.3-hotfix" are not.
        return dash >= 0 && java.util.regex.Pattern.compile("^(test|rc|beta|alpha|pre|dev|preview)",
                java.util.regex.Pattern.CASE_INSENSITIVE).matcher(v.substring(dash + 1)).find();
    }

    /** Compares the numbers; with equal numbers a pre-release sorts below the release. */
    static int compareVersions(String a, String b) {
        int[] pa = versionParts(a), pb = versionParts(b);
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            // Missing parts count as 0, so "1.2" equals "1.2.0".
            int x = i < pa.length ? pa[i] : 0, y = i < pb.length ? pb[i] : 0;
            if (x != y) return x < y ? -1 : 1;
        }
        boolean pre = preRelease(a), preB = preRelease(b);
        // Two pre-releases with equal numbers compare equal, whatever their suffixes: "-rc1"
        // equals "-rc2".
        return pre == preB ? 0 : pre ? -1 : 1;
    }

    /** Whether the release notes prefer the Russian section: for ru, uk and be. */
    static boolean russianUi(String lang) {
        String l = lang == null ? "" : lang.toLowerCase(Locale.ROOT);
        // Matched by prefix on the lowercased language code.
        return l.startsWith("ru") || l.startsWith("uk") || l.startsWith("be");
    }

    // ---- the changelog: one language, markdown render, no SHA lines --------
    //
    // Release notes may have English and Russian sections under headings. The
    // notice shows the shared part above them plus one language section, picked
    // by the device language, and drops the SHA-256 lines.

    private static final java.util.regex.Pattern HEAD = java.util.regex.Pattern
            .compile("^#{1,6}\\s*(.*?)\\s*#*\\s*$");
    private static final java.util.regex.Pattern BULLET = java.util.regex.Pattern
            .compile("^[-*+]\\s+(.*)$");
    private static final java.util.regex.Pattern SHA_LINE = java.util.regex.Pattern
            .compile("^(SHA-?256|SHA256SUMS?)\\b.*", java.util.regex.Pattern.CASE_INSENSITIVE);
    // GitHub callout markers: not shown, the content is.
    private static final java.util.regex.Pattern NOTE_MARK = java.util.regex.Pattern
            .compile("^\\[!(NOTE|TIP|IMPORTANT|WARNING|CAUTION)\\]$", java.util.regex.Pattern.CASE_INSENSITIVE);

    /** Which language section the heading line opens: 0 is not a language,
     *  1 is English, 2 is Russian. */
    private static int languageOf(String title) {
        // Asterisks are removed first, so "**English**" is recognised.
        String t = title.replace("*", "").trim().toLowerCase(Locale.ROOT);
        if (t.equals("english") || t.equals("en") || t.startsWith("english ")) return 1;
        if (t.equals("русский") || t.equals("russian") || t.equals("ru")
                || t.startsWith("русский ") || t.startsWith("на русском")) return 2;
        return 0;
    }

    /** The shared part plus the chosen language section, without the hash lines. */
    static String changelog(String body, String lang) {
        if (body == null) return "";
        body = body.replace("\r\n", "\n").replace('\r', '\n');
        List<String> shared = new ArrayList<>(), english = new ArrayList<>(), russian = new ArrayList<>();
        List<String> cur = shared;
        boolean multi = false;
        for (String raw : body.split("\n", -1)) {
            String line = raw.trim();
            // A rule ends the section: what follows up to the next language heading is dropped.
            if (line.equals("---") || line.equals("***") || line.equals("___")) { cur = null; continue; }
            java.util.regex.Matcher h = HEAD.matcher(line);
            if (h.matches() && line.startsWith("#")) {
                int section = languageOf(h.group(1));
                if (section != 0) { cur = section == 1 ? english : russian; multi = true; continue; }
            }
            if (SHA_LINE.matcher(line).matches()) continue;
            (cur == null ? new ArrayList<String>() : cur).add(raw);
        }
        List<String> chosen = new ArrayList<>();
        // Without language headings the whole body, apart from rules and hash lines, is shown.
        if (!multi) chosen.addAll(shared);
        else {
            // When the preferred language section is blank, the other one is used.
            List<String> use = russianUi(lang) ? (blank(russian) ? english : russian)
                    : (blank(english) ? russian : english);
            if (!blank(shared)) { chosen.addAll(shared); chosen.add(""); }
            chosen.addAll(use);
        }
        StringBuilder out = new StringBuilder();
        for (String s : chosen) out.append(rstrip(s)).append('\n');
        // Removes leading blank lines and all trailing whitespace.
        return out.toString().replaceAll("^\\s*\\n", "").replaceAll("\\s+$", "");
    }

    private static boolean blank(List<String> lines) {
        for (String l : lines) if (!l.trim().isEmpty()) return false;
        return true;
    }

    private static String rstrip(String s) {
        int e = s.length();
        while (e > 0 && Character.isWhitespace(s.charAt(e - 1))) e--;
        return s.substring(0, e);
    }

    /** A small markdown subset for the dialog: headings and bold as bold,
     *  lists with bullets, code as monospace, links and images as their label,
     *  quote and callout markers dropped. */
    static Rich render(String body) {
        Rich r = new Rich();
        // Runs of blank lines become one break, and none is emitted before the first block.
        boolean needBreak = true;                        // no blank line before the first block
        for (String raw : (body == null ? "" : body).split("\n", -1)) {
            String line = rstrip(raw);
            int indent = 0;
            while (indent < line.length() && (line.charAt(indent) == ' ' || line.charAt(indent) == '\t')) indent++;
            String L = line.trim();
            while (L.startsWith(">")) L = L.substring(1).trim();   // block quotation: the marker is not on the screen, the content is
            if (NOTE_MARK.matcher(L).matches()) continue;    // callout title ⇒ no mark on the screen
            if (L.isEmpty()) {
                if (!needBreak) { r.text.append('\n'); needBreak = true; }
                continue;
            }
            boolean head = false;
            java.util.regex.Matcher h = HEAD.matcher(L);
            if (L.startsWith("#") && h.matches()) { L = h.group(1); head = true; }
            String mark = "";
            java.util.regex.Matcher b = BULLET.matcher(L);
            if (!head && b.matches()) {
                // Every two columns of indent add one level, capped at 3; a tab counts as one
                // column. Example: four spaces give depth 2, eight spaces then "◦ ".
                int depth = Math.min(indent / 2, 3);
                StringBuilder pad = new StringBuilder();
                for (int i = 0; i < depth; i++) pad.append("    ");
                mark = pad + (depth == 0 ? "• " : "◦ ");
                L = b.group(1);
            }
            r.text.append(mark);
            int start = r.text.length();
            inline(r, L);
            if (head) r.spans.add(new int[]{start, r.text.length(), BOLD});
            r.text.append('\n');
            needBreak = false;
        }
        while (r.text.length() > 0 && r.text.charAt(r.text.length() - 1) == '\n') r.text.setLength(r.text.length() - 1);
        // Trimming the trailing newlines may leave a span ending past the text, so it is clamped.
        for (int[] sp : r.spans) {                       // keep the spans inside the trimmed text
            sp[0] = Math.min(sp[0], r.text.length());
            sp[1] = Math.min(sp[1], r.text.length());
        }
        return r;
    }

    private static void inline(Rich r, String s) {
        int i = 0;
        int boldAt = -1;                                 // one bold run at a time
        while (i < s.length()) {
            char c = s.charAt(i);
            // A backslash escapes markdown punctuation.
            if (c == '\\' && i + 1 < s.length() && "\\`*_[]()#+-.!>|~".indexOf(s.charAt(i + 1)) >= 0) {
                r.text.append(s.charAt(i + 1)); i += 2; continue;
            }
            if (c == '*' && s.startsWith("**", i)) {
                if (boldAt >= 0) {
                    r.spans.add(new int[]{boldAt, r.text.length(), BOLD});
                    boldAt = -1; i += 2; continue;
                }
                // A bold run opens only when a later "**" leaves at least one character between.
                // "**x**" is bold; "****" stays literal.
                if (s.indexOf("**", i + 2) > i + 2) { boldAt = r.text.length(); i += 2; continue; }
            }
            if (c == '`') {
                int e = s.indexOf('`', i + 1);
                // An empty "``" stays literal text.
                if (e > i + 1) {
                    r.spans.add(new int[]{r.text.length(), r.text.length() + (e - i - 1), CODE});
                    r.text.append(s, i + 1, e); i = e + 1; continue;
                }
            }
            if (c == '[' || (c == '!' && i + 1 < s.length() && s.charAt(i + 1) == '[')) {
                int open = c == '[' ? i : i + 1;
                int mid = s.indexOf("](", open), end = mid > open ? s.indexOf(')', mid + 2) : -1;
                if (mid > open && end > mid) {           // link or image ⇒ only its label is shown
                    // The label is rendered recursively, so bold and code inside it still apply.
                    // The target is dropped.
                    inline(r, s.substring(open + 1, mid));
                    i = end + 1; continue;
                }
            }
            r.text.append(c); i++;
        }
        // A run whose closing "**" was consumed elsewhere, such as inside a code span, extends to
        // the end of the line.
        if (boldAt >= 0) r.spans.add(new int[]{boldAt, r.text.length(), BOLD});
    }

    static final class Rich {
        final StringBuilder text = new StringBuilder();
        /** {start, end, style: 1 is bold, 2 is code}. */
        final ArrayList<int[]> spans = new ArrayList<>();
    }

    /** Turns the spans into bold and monospace styles; empty or out-of-range spans are skipped. */
    static CharSequence spanned(Rich r) {
        SpannableStringBuilder b = new SpannableStringBuilder(r.text);
        for (int[] sp : r.spans) {
            // Clamped spans that ended up empty are skipped here.
            if (sp[1] <= sp[0] || sp[1] > b.length()) continue;
            Object what = sp[2] == CODE ? new TypefaceSpan("monospace") : new StyleSpan(Typeface.BOLD);
            b.setSpan(what, sp[0], sp[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return b;
    }
}
