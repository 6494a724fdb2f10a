/*
 * Hosts a native game engine through JNI and routes the Android lifecycle, surface, display and
 * input events into it. onCreate builds a full-screen window around a SurfaceView. startHost is a
 * re-entrant gate that onResume, surfaceChanged and the import workers all call; each call moves
 * as far as it can, through file access, pack or save import, library load, overlay views, a sized
 * surface and finally nativeStart, and otherwise waits for the next trigger. Once started, the
 * lifecycle callbacks forward focus levels, and key and motion events go first to the front menu
 * and then to the native pad. Native code calls back into the static showNativeFailure and
 * showNativeInput, which reach the live activity through a weak reference.
 */
package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.GameManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.system.ErrnoException;
import android.system.Os;
import android.text.Editable;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import com.elvinex.d2r.widget.HeroWidgetProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Implements the menu, gear-settings and pad host interfaces itself, so FrontMenu, GearSettings
 * and DoomPadView all call back into this one object. Most of those overrides wrap a native call
 * behind a libraryLoaded check, because calling a native method before System.loadLibrary throws
 * UnsatisfiedLinkError.
 */
public class DmActivity extends Activity
        implements SurfaceHolder.Callback, DisplayManager.DisplayListener,
                   InputManager.InputDeviceListener, FrontMenu.Host, FrontMenu.Owner,
                   GearHost, DoomPadView.MapHost, UpdateNotice.Host {
    /**
     * Both values come from comparing string literals. As written ETERNAL evaluates to true, and
     * DOOM is true whenever ETERNAL is, so the DOOM and ETERNAL branches below are the ones that
     * run.
     */
    static final boolean ETERNAL = "eternal".equals("eternal");
    static final boolean DOOM = "doom".equals("eternal") || ETERNAL;
    /**
     * Folder name under the public Downloads directory that startHost passes to nativeStart as the
     * game data directory, and that saves() gives to SaveTransfer.
     */
    static final String DATA_DIR = ETERNAL ? "DOOM Eternal Mobile" : "DOOM Mobile";
    static final String FRONT_DATA_DIR = "DOOM Eternal Mobile";

    private SurfaceView view;
    private FrameLayout gameFrame;
    private DisplayManager displays;
    private InputManager inputs;
    private DoomPadView doomPad; // DOOM only
    private FrontMenu front;     // DOOM only
    private SafeMode safe;       // DOOM Eternal only
    private VkDrivers drivers;
    private SaveTransfer saves;
    private TouchOverlay touchOverlay;
    final UpdateNotice notice = new UpdateNotice(this);
    /**
     * Becomes true only after nativeStart returns a non-negative status, and nothing here resets
     * it. It gates nativeFocus, nativeTouch, key and motion forwarding, and stops startHost from
     * starting the engine twice.
     */
    private boolean started;
    /**
     * True from onResume until onPause. startHost refuses to run while it is false, and openInput
     * rejects text requests that arrive while the activity is paused.
     */
    private boolean resumed;
    /**
     * Set once, right after System.loadLibrary succeeds. After that, nativeContext has been sent
     * and native calls may be made.
     */
    private boolean libraryLoaded;
    /**
     * Once true, pendingImportBusy returns immediately, so the pending-save check runs at most
     * once per activity instance.
     */
    private boolean savesChecked;
    // Set from native code through showNativeFailure.
    private static volatile int bootFailure;
    /**
     * True while SaveTransfer applies a pending import on its worker thread; startHost refuses to
     * run until the completion callback clears it.
     */
    private boolean savesBusy;
    /**
     * The single open text-input dialog, if any. openInput rejects new requests while it is set,
     * and key and motion forwarding fall back to the system while it is set.
     */
    private AlertDialog inputDialog;
    /**
     * Static weak reference so that the static native callbacks can find the live activity without
     * keeping a destroyed one alive. onDestroy clears it only if it still points at that instance,
     * so a newer instance that registered itself first keeps its reference.
     */
    private static WeakReference<DmActivity> current = new WeakReference<>(null);

    @Override
    public boolean padMapOpen() {
        // Returns false before the library is loaded, so the pad never calls an unbound native
        // method.
        return libraryLoaded && nativeMapOpen();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Published before anything else, so a native callback that arrives during startup can
        // already reach this instance.
        current = new WeakReference<>(this);
        drivers = new VkDrivers(this);
        if (ETERNAL) {
            safe = new SafeMode(this);
            // SafeMode sees the launch intent before any listener is registered or the library is
            // loaded.
            safe.atStart(getIntent());
        }
        displays = getSystemService(DisplayManager.class);
        if (displays != null) {
            displays.registerDisplayListener(this, null);
        }
        inputs = getSystemService(InputManager.class);
        if (inputs != null) {
            inputs.registerInputDeviceListener(this, null);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Log the system game mode for performance reports.
        try {
            GameManager gm = getSystemService(GameManager.class);
            // Passes -1 when the service is missing. The catch covers platforms where getGameMode
            // or the service itself is unavailable.
            Log.i("dm", "[perf] GameManager game mode "
                    + (gm != null ? gm.getGameMode() : -1)
                    + " (0 unsupported, 1 standard, 2 performance, 3 battery, 4 custom)");
        } catch (Throwable t) {
            Log.i("dm", "[perf] GameManager unavailable: " + t);
        }
        // Together with setDecorFitsSystemWindows(false), this lets the game surface extend under
        // display cutouts and the system bars, which immersiveBars then hides.
        getWindow().getAttributes().layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
        getWindow().setDecorFitsSystemWindows(false);
        // Opaque black window background.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        view = new SurfaceView(this);
        // Registering this activity as the callback makes surfaceChanged the event that delivers
        // the first real size and triggers startHost.
        view.getHolder().addCallback(this);
        gameFrame = new FrameLayout(this);
        gameFrame.addView(view, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(gameFrame);
        immersiveBars();
        // On API 33 and later the dispatcher callback handles back; on older releases the
        // onBackPressed override does the same routing.
        if (DOOM && Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::backPressed);
        }
    }

    private void backPressed() {
        // The front menu handles back only after the engine has started; before that, back simply
        // finishes the activity.
        if (front != null && started) {
            front.back();
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (DOOM) {
            backPressed();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public FrontMenu frontMenu() {
        return front;
    }

    @Override
    public boolean ready() {
        return started;
    }

    @Override
    public void hold(boolean held) {
        if (!libraryLoaded) return;
        // A library built without the nativeHold export throws UnsatisfiedLinkError here; it is
        // logged, and the game keeps running unpaused.
        try {
            nativeHold(held);
        } catch (UnsatisfiedLinkError old) {
            // Library without the hold export: the game stays live.
            Log.e("dm", "nativeHold missing: the game is not paused (" + old.getMessage() + ")");
        }
    }
    @Override
    public void gameSettings() {
        new GearSettings(this).show();
    }
    @Override
    public FrontMenu.Saves saves() {
        // Created lazily on first use and then reused, so pendingImportBusy and the front menu
        // share the same SaveTransfer.
        if (saves == null) saves = SaveTransfer.forGame(this, DATA_DIR);
        return saves;
    }
    @Override
    public void quit() {
        Log.i("dm", "[java] quit from the pause menu");
        // Asks the engine to quit, then removes the task. System.exit ends the whole process, so
        // the next launch loads the native library from scratch.
        try {
            if (libraryLoaded) nativeQuit();
        } catch (UnsatisfiedLinkError ignored) {
        }
        finishAndRemoveTask();
        System.exit(0);
    }
    @Override
    public void immersive() {
        immersiveBars();
    }
    @Override
    public boolean updates() {
        return true;
    }
    @Override
    public void checkUpdates() {
        notice.checkNow();
    }

    // true when a pending save import runs on the worker thread; the host starts
    // once it is done.
    private boolean pendingImportBusy() {
        if (savesChecked) return false;
        // The cast relies on saves() having produced a SaveTransfer instance.
        SaveTransfer st = (SaveTransfer) saves();
        if (!st.needsWork()) {
            savesChecked = true;
            return false;
        }
        savesBusy = true;
        Log.i("dm", "[saves] a pending save import: done on the worker thread before the game starts");
        st.applyPendingAsync(this, message -> {
            savesBusy = false;
            savesChecked = true;
            if (isFinishing() || isDestroyed()) return;
            if (message != null) {
                // A leading '!' is stripped before the toast.
                if (message.startsWith("!")) message = message.substring(1);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
            startHost();
        });
        return true;
    }

    @Override
    public String gameName() {
        return "DOOM Eternal";
    }
    @Override
    public boolean docked() {
        try {
            // Once running, the engine's live opmode is the answer. Before that, or when the
            // export is missing, the stored front_opmode preference is used, which defaults to 1,
            // read as docked.
            if (libraryLoaded && started) return nativeOpmode() != 0;
        } catch (UnsatisfiedLinkError ignored) {
        }
        return doomPrefs().getInt("front_opmode", 1) != 0;
    }
    @Override
    public boolean setDocked(boolean on) {
        // GearPages does the work, with nativeSetOpmode passed as the callback that applies the
        // mode.
        return GearPages.setOpmode(this, on, DmActivity::nativeSetOpmode);
    }
    @Override
    public String dataDirName() {
        return "DOOM Eternal Mobile";
    }
    @Override
    public boolean libraryLoaded() {
        return libraryLoaded;
    }
    @Override
    public boolean started() {
        return started;
    }
    @Override
    public SafeMode safeMode() {
        return safe;
    }
    @Override
    public String safeModeStatus() {
        // Returns null both before the library is loaded and when the loaded library lacks the
        // export, so callers must handle null in either case.
        if (!libraryLoaded) return null;
        try {
            return nativeSafeModeStatus();
        } catch (UnsatisfiedLinkError old) {
            return null;
        }
    }
    @Override
    public String safeModeEvent() {
        if (!libraryLoaded) return null;
        try {
            return nativeSafeModeEvent();
        } catch (UnsatisfiedLinkError old) {
            return null;
        }
    }
    @Override
    public void crumb(String reason) {
        Log.i("dm", "[java] " + reason);
    }
    @Override
    public VkDrivers drivers() {
        return drivers;
    }
    @Override
    public List<GearSettings.Section> gearSections(GearSettings g) {
        return EternalGear.sections(this, g);
    }
    /**
     * One array is reused on every frameStats call, so callers receive the same array and its
     * contents are overwritten on the next call.
     */
    private final float[] gearStats = new float[4];
    @Override
    public float[] frameStats() {
        // On any failure only slot 0 is zeroed; the other three slots keep their previous values.
        try { nativeFrameStats(gearStats); } catch (Throwable t) { gearStats[0] = 0; }
        return gearStats;
    }
    @Override
    public void setFpsLimit(int fps) {
        // Ignored until the library is loaded.
        if (libraryLoaded) PaceVote.setCap(fps);
    }
    @Override
    public String defaultDriver(VkDrivers drivers) {
        return EternalGear.defaultDriver(drivers);
    }
    @Override
    public Activity activity() {
        return this;
    }
    @Override
    public String driverManifestUrl() {
        return null;
    }
    @Override
    public boolean driverMultiPick() {
        return true;
    }
    @Override
    public boolean fpsLimitLive() {
        return true;
    }
    @Override
    public int modeKind() {
        return 1;
    }
    @Override
    public boolean safeModeAnyGpu() {
        return true;
    }
    @Override
    public SharedPreferences prefs() {
        return doomPrefs();
    }
    @Override
    public String appName() {
        return DATA_DIR;
    }
    @Override
    public String currentVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
    @Override
    public String repoSlug() {
        return "elvinex/d2r";
    }
    @Override
    public String text(String key, Object... args) {
        return GearText.s(this, key, args);
    }
    @Override
    public boolean holdGame(boolean pause) {
        hold(pause);
        return libraryLoaded;
    }
    @Override
    public int requiredGameFiles() {
        return 0;
    }
    @Override
    public int gameFilesBaseline() {
        return 0;
    }
    @Override
    public File gameFilesStamp() {
        return null;
    }
    @Override
    public String gameFilesFeatures(int have, int needed) {
        return "";
    }
    @Override
    public boolean canShowNotice() {
        return started && resumed && inputDialog == null && (front == null || !front.isOpen());
    }

    // Records a native start failure and shows it on the live activity.
    private static void showNativeFailure(int code) {
        // The code is stored before the activity is looked up, so a later startHost still shows
        // the failure even if no activity is alive now. This may run on a native thread, so the
        // dialog work is posted to the UI thread and dropped if the activity has been destroyed by
        // then.
        bootFailure = code;
        DmActivity a = current.get();
        if (a != null) a.runOnUiThread(() -> {
            if (!a.isDestroyed()) a.showBootFailure();
        });
    }

    private void showBootFailure() {
        // Touches are released first so the engine does not keep a finger held down behind the
        // error screen. Code -6 selects the graphics message; any other non-zero code selects the
        // generic host-stopped message.
        releaseTouches();
        showStartError(getString(bootFailure == -6
            ? R.string.dmAndroidGraphicsFailed : R.string.dmAndroidHostStopped));
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        // 4712 is the request code for the driver picker. A cancelled or failed pick is passed on
        // as null data.
        if (req == DriverManager.REQ_ZIP) {
            DriverManager.picked(this, result == RESULT_OK ? data : null);
        }
    }

    private void startHost() {
        // A recorded native failure wins over everything else, so every later trigger shows the
        // same error screen again.
        if (bootFailure != 0) { showBootFailure(); return; }
        // Any unmet condition returns silently; onResume, surfaceChanged or an import completion
        // will call startHost again. ensureFileAccess comes last because it replaces the content
        // view when access is missing.
        if (started || importing || savesBusy || !resumed || !ensureFileAccess()) return;
        File downloads = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS);
        if (!DOOM && !libraryLoaded && !ensureImported(new File(downloads, "S2X/D2R Mobile/android"))) return;
        // showStartError and ensureFileAccess replace the content view, detaching gameFrame, so it
        // is reattached before continuing.
        if (gameFrame.getParent() == null) setContentView(gameFrame);
        if (!libraryLoaded) {
            File externalFiles = getExternalFilesDir(null);
            File internalTree = new File(getFilesDir(), "dm");
            // Prefers the internal tree when its patched binary is readable or when there is no
            // external files directory; otherwise it uses files/dm under external storage.
            // Example: with no readable internal binary and external storage present, DM_DERIVED
            // points at the external dm/derived.tsv.
            File tree = new File(internalTree, "out/main.patched.bin").canRead()
                    || externalFiles == null ? internalTree : new File(externalFiles, "dm");
            // The native side reads the derived map path from the environment.
            try {
                // Set before System.loadLibrary and nativeStart, so the variable already exists in
                // the process environment when the native side looks for it.
                Os.setenv("DM_DERIVED", new File(tree, "derived.tsv").getAbsolutePath(), true);
            } catch (ErrnoException failed) {
                showStartError(getString(R.string.dmAndroidStorage));
                return;
            }
            if (DOOM) {
                // The pending save import runs before the library is loaded. GearSettings.applyEnv
                // also runs before loading, which is the same ordering used for DM_DERIVED.
                if (pendingImportBusy()) return;
                GearSettings.applyEnv(this);
            }
            try {
                System.loadLibrary("dm");
                libraryLoaded = true;
            } catch (UnsatisfiedLinkError failed) {
                showStartError(getString(R.string.dmAndroidLibrary));
                return;
            }
            // Called once, right after a successful load, before any other native call from this
            // method.
            nativeContext(getApplicationContext());
        }
        // Built once. The two intent extras are debug switches: dmPadHwui draws the pad on the
        // window instead of its own surface, and dmPadStallMs sets a draw stall, with negative
        // values clamped to 0. The pad view is always added above the game surface, and FrontMenu
        // is created last because it takes the pad and the frame.
        if (DOOM && doomPad == null) {
            doomPad = new DoomPadView(this);
            doomPad.setMapPinch(113, 59);
            boolean hwuiPad = getIntent().getBooleanExtra("dmPadHwui", false);
            PadSurface.stallMs = Math.max(0,
                getIntent().getIntExtra("dmPadStallMs", 0));
            if (!hwuiPad) gameFrame.addView(doomPad.attachSurface(),
                new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            Log.i("dm", "[java] pad drawn "
                + (hwuiPad ? "on the window (HWUI, dmPadHwui)"
                           : "on its own surface (draw thread dm-pad-draw)")
                + (PadSurface.stallMs > 0 ? ", test stall " + PadSurface.stallMs + " ms" : ""));
            gameFrame.addView(doomPad, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            updatePadVisibility();
            front = new FrontMenu(this, this, doomPad, gameFrame);
        }
        // The touch overlay is used only when DOOM is false. Its labels are resolved from string
        // resources in the same order as the arrays.
        if (touchOverlay == null && !DOOM) {
            int[] actions = {
                R.string.dmAndroidAttack, R.string.dmAndroidSkill1, R.string.dmAndroidSkill2,
                R.string.dmAndroidSkill3, R.string.dmAndroidSkill4, R.string.dmAndroidPortal,
                R.string.dmAndroidPotion1, R.string.dmAndroidPotion2, R.string.dmAndroidPotion3,
                R.string.dmAndroidPotion4, R.string.dmAndroidMenu, R.string.dmAndroidMap,
                R.string.dmAndroidMove, R.string.dmAndroidSwap, R.string.dmAndroidDifficulty
            };
            int[] prompts = {
                R.string.dmConfirm, R.string.dmAndroidBack, R.string.dmAndroidAction,
                R.string.dmAndroidBind, R.string.dmAndroidNext
            };
            String[] actionNames = new String[actions.length];
            String[] promptNames = new String[prompts.length];
            for (int i = 0; i < actionNames.length; i++) actionNames[i] = getString(actions[i]);
            for (int i = 0; i < promptNames.length; i++) promptNames[i] = getString(prompts[i]);
            touchOverlay = new TouchOverlay(this, actionNames, promptNames);
            // Only the cutout's left, right and bottom insets are passed to the overlay; the
            // insets are returned unchanged so other views still receive them.
            touchOverlay.setOnApplyWindowInsetsListener((target, insets) -> {
                Insets cutout = insets.getInsets(WindowInsets.Type.displayCutout());
                touchOverlay.setSafeInsets(cutout.left, cutout.right, cutout.bottom);
                return insets;
            });
            gameFrame.addView(touchOverlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            touchOverlay.requestApplyInsets();
        }
        // Everything up to here can run without a surface. The engine itself needs a valid surface
        // with a non-zero size, and surfaceChanged calls startHost again once it has one.
        if (!view.getHolder().getSurface().isValid()
                || view.getWidth() <= 0 || view.getHeight() <= 0) return;
        File external = getExternalFilesDir(null);
        if (external == null) {
            showStartError(getString(R.string.dmAndroidStorage));
            return;
        }
        // The surface and refresh rate are handed over before nativeStart, so the engine starts
        // with a drawable target.
        nativeSurface(view.getHolder().getSurface(), view.getWidth(), view.getHeight());
        updateRefresh();
        // Exported tree under Downloads/S2X, falling back to Downloads/data.
        File s2xData = new File(downloads, "S2X/D2R Mobile/data");
        File compatibilityData = new File(downloads, "data");
        // Example: if the S2X folder is missing but Downloads/data exists, the fallback is used.
        // If both exist, or neither exists, the S2X path is kept.
        s2xData = s2xData.isDirectory() || !compatibilityData.isDirectory()
            ? s2xData : compatibilityData;
        File gameData = DOOM ? new File(downloads, DATA_DIR) : s2xData;
        int status = nativeStart(getFilesDir().getAbsolutePath(),
            external.getAbsolutePath(), gameData.getAbsolutePath(),
            Locale.getDefault().toLanguageTag());
        // A negative status aborts the start and leaves started false, so later triggers retry
        // nativeStart.
        if (status < 0) {
            // DOOM Eternal reports damaged files with a detail string.
            if (ETERNAL && status == -11) {
                String detail = "";
                // Any failure while reading the detail leaves it empty, so the damaged-files
                // message is still shown.
                try { detail = nativeStartDetail(); } catch (Throwable ignored) { }
                showStartError(getString(R.string.etr_start_damaged_files, detail));
                return;
            }
            // Maps known codes to messages, choosing the ETERNAL wording where one exists.
            // Example: -3 with ETERNAL selects etr_start_missing_modules, while an unmapped code
            // such as -7 falls through to 0, and dmAndroidStartFailed is shown with the number.
            int text = status == -2 ? (ETERNAL ? R.string.etr_start_missing_data : R.string.dmAndroidMissingData)
                : status == -3 ? (ETERNAL ? R.string.etr_start_missing_modules : R.string.dmAndroidMissingModules)
                : status == -4 ? (ETERNAL ? R.string.etr_start_missing_shaders : R.string.dmAndroidMissingShaders)
                : status == -5 ? R.string.dmAndroidMissingConfig : status == -9 ? R.string.dmAndroidMissingOverlay
                    : status == -10 ? R.string.dmAndroidInvalidOverlay : 0;
            showStartError(text == 0 ? getString(R.string.dmAndroidStartFailed, status)
                : getString(text));
            return;
        }
        started = true;
        // The replay hooks are installed only after a successful start. An anchor name resolves to
        // its index in ANCHOR_NAMES; an unknown name, or a library without nativeAnchor, yields
        // -1.
        TouchReplay.onEnd = ended -> {
            try { nativeReplayDone(ended); } catch (Throwable ignored) { }
        };
        TouchReplay.begin(this, (name, byteOffset) -> {
            for (int i = 0; i < TouchReplay.ANCHOR_NAMES.length; i++)
                if (TouchReplay.ANCHOR_NAMES[i].equals(name))
                    try { return nativeAnchor(i, byteOffset); }
                    catch (UnsatisfiedLinkError e) { return -1L; }
            return -1L;
        });
        // Receives the current resumed flag so pacing starts in the right state, whichever
        // callback triggered the start.
        PaceVote.install(this, resumed);
        if (DOOM) {
            drivers.gameStarted(view, () -> {
                if (safe != null) safe.firstFrames();
            });
        }
        if (safe != null) safe.gameStarted(view);
        notice.start();
        if (touchOverlay != null) touchOverlay.setInputEnabled(true);
        // Sends the same focus level that onResume sends, since the start itself usually happens
        // from onResume or surfaceChanged while resumed.
        nativeFocus(3);
    }

    /**
     * Replaces the whole content view, detaching gameFrame; startHost reattaches gameFrame the
     * next time it runs.
     */
    private void showStartError(String message) {
        TextView text = new TextView(this);
        text.setText(message);
        text.setTextSize(20);
        text.setPadding(64, 64, 64, 64);
        setContentView(text);
    }

    /**
     * Called from native code, possibly off the UI thread. A non-zero quantity marks a name
     * request. With no live activity the request is refused at once, so every request always gets
     * an answer.
     */
    private static void showNativeInput(long request, String title, String summary,
            String hint, String initial, int maximum, int quantity, int moneyCap) {
        DmActivity activity = current.get();
        if (activity == null) {
            nativeTextResult(request, false, "");
            return;
        }
        activity.runOnUiThread(() -> activity.openInput(request, title, summary,
            hint, initial, maximum, quantity != 0, moneyCap));
    }

    private void openInput(long request, String title, String summary, String hint,
            String initial, int maximum, boolean nameInput, int moneyCap) {
        // A request that cannot be shown is answered with a refusal immediately, so the native
        // side never waits on a dialog that will not appear.
        if (!resumed || isFinishing() || isDestroyed() || inputDialog != null) {
            nativeTextResult(request, false, "");
            return;
        }
        releaseTouches();
        EditText edit = new EditText(this);
        edit.setSingleLine(true);
        // A non-negative moneyCap marks a numeric quantity entry; a negative value selects plain
        // text without suggestions.
        edit.setInputType(moneyCap >= 0
            ? android.text.InputType.TYPE_CLASS_NUMBER
            : android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        edit.setHint(nameInput ? getString(R.string.dmNameBlankRandom) : hint);
        edit.setText(TextInputRules.normalize(initial, maximum, nameInput, moneyCap));
        edit.setSelection(edit.length());
        // Example: summary "A" and hint "B" give "A\nB"; if either is empty, no newline is
        // inserted. For a quantity, the range message below replaces all of this.
        String headline = summary
            + ((!summary.isEmpty() && !hint.isEmpty()) ? "\n" : "") + hint;
        String message = nameInput
            ? headline + (headline.isEmpty() ? "" : "\n") + getString(R.string.dmNameRule)
            : headline;
        if (moneyCap >= 0) message = getString(R.string.dmAndroidQuantityRange, moneyCap);
        String safeTitle = title.isEmpty()
            ? getString(nameInput ? R.string.dmNameTitle
                : (moneyCap >= 0 ? R.string.dmQtyTitle : R.string.dmInputTitle)) : title;
        // One-element arrays let the listeners read the dialog and flip answered[0] from inside
        // lambdas.
        AlertDialog[] dialogHolder = new AlertDialog[1];
        final boolean[] answered = {false};
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(safeTitle).setMessage(message).setView(edit)
            .setPositiveButton(R.string.dmConfirm, null)
            .setNegativeButton(R.string.dmCancel, (d, w) -> { })
            .create();
        inputDialog = dialog;
        dialogHolder[0] = dialog;
        // Every dismissal, whether cancel, back, onPause or onDestroy, reports a refusal unless OK
        // already answered, so native code gets exactly one result per request.
        dialog.setOnDismissListener(d -> {
            if (inputDialog == dialog) inputDialog = null;
            if (!answered[0]) {
                answered[0] = true;
                nativeTextResult(request, false, "");
            }
            if (resumed) immersiveBars();
        });
        dialog.setOnShowListener(d -> {
            Runnable update = () -> {
                // nameError returns 1 for too short and 2 for an edge problem. Any non-zero value
                // disables OK; other input types always pass.
                int error = nameInput ? TextInputRules.nameError(edit.getText().toString()) : 0;
                String text = error == 1 ? getString(R.string.dmNameTooShort)
                    : error == 2 ? getString(R.string.dmNameEdge) : null;
                edit.setError(text);
                Button accept = dialogHolder[0].getButton(AlertDialog.BUTTON_POSITIVE);
                accept.setEnabled(error == 0);
            };
            // Normalizes only when no IME composition is active, so half-typed input is not
            // rewritten. The setText call triggers afterTextChanged, which runs settle again; that
            // time the text already matches, so update runs exactly once.
            Runnable settle = () -> {
                Editable text = edit.getText();
                if (BaseInputConnection.getComposingSpanStart(text) < 0) {
                    String settled = TextInputRules.normalize(text.toString(), maximum, nameInput, moneyCap);
                    if (!settled.contentEquals(text)) {
                        edit.setText(settled);
                        edit.setSelection(edit.length());
                        return;
                    }
                }
                update.run();
            };
            // Settle the text again whenever composition starts or ends.
            SpanWatcher composingWatch = new SpanWatcher() {
                // Tracks the composing state and posts settle only on a transition, such as
                // composition starting or ending, not on every span event.
                boolean composing = BaseInputConnection.getComposingSpanStart(edit.getText()) >= 0;
                private void changed(Spannable text) {
                    boolean now = BaseInputConnection.getComposingSpanStart(text) >= 0;
                    if (now == composing) return;
                    composing = now;
                    edit.post(settle);
                }
                @Override public void onSpanAdded(Spannable text, Object what, int start, int end) {
                    changed(text);
                }
                @Override public void onSpanRemoved(Spannable text, Object what, int start, int end) {
                    changed(text);
                }
                @Override public void onSpanChanged(Spannable text, Object what,
                                                    int oldStart, int oldEnd, int newStart, int newEnd) {
                    changed(text);
                }
            };
            // setText creates a fresh Editable. The factory attaches the watcher to each new one,
            // and the next line covers the Editable that already exists.
            edit.setEditableFactory(new Editable.Factory() {
                @Override public Editable newEditable(CharSequence source) {
                    Editable text = super.newEditable(source);
                    text.setSpan(composingWatch, 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    return text;
                }
            });
            edit.getText().setSpan(composingWatch, 0, edit.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            edit.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override public void afterTextChanged(Editable editable) {
                    settle.run();
                }
            });
            Button ok = dialogHolder[0].getButton(AlertDialog.BUTTON_POSITIVE);
            ok.setOnClickListener(v -> {
                // If the IME is still composing, the composition is committed, the IME restarted
                // and the text normalized. A name that is then invalid shows its error, and the
                // dialog stays open.
                Editable text = edit.getText();
                if (BaseInputConnection.getComposingSpanStart(text) >= 0) {
                    BaseInputConnection.removeComposingSpans(text);
                    InputMethodManager imm = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) imm.restartInput(edit);
                    String settled = TextInputRules.normalize(text.toString(), maximum, nameInput, moneyCap);
                    if (!settled.contentEquals(text)) {
                        edit.setText(settled);
                        edit.setSelection(edit.length());
                    }
                    if (nameInput && TextInputRules.nameError(edit.getText().toString()) != 0) {
                        update.run();
                        return;
                    }
                }
                // answered is set before dismiss, so the dismiss listener does not send a second,
                // negative result.
                answered[0] = true;
                nativeTextResult(request, true, edit.getText().toString());
                dialog.dismiss();
            });
            update.run();
            edit.requestFocus();
            if (dialog.getWindow() != null) {
                // Keeps the keyboard visible as soon as the dialog appears.
                dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        dialog.show();
    }

    private void releaseTouches() {
        // Cancels overlay touches, then, once started, sends phase 0 with empty arrays so the
        // engine also clears any touches it still holds.
        if (touchOverlay != null) touchOverlay.cancelTouches();
        if (started) nativeTouch(0, new int[0], new float[0], new float[0]);
    }

    private void updateRefresh() {
        if (!libraryLoaded) return;
        Display display = view.getDisplay();
        // Sends 0 when the view is not attached to a display; rotation is sent only when a display
        // is known.
        nativeRefresh(display == null ? 0f : display.getRefreshRate());
        if (display != null) nativeRotation(display.getRotation());
    }

    private static boolean controller(InputDevice device, int source) {
        // Virtual devices never count. Each source bit group must be fully present: a gamepad,
        // joystick or D-pad source.
        return device != null && !device.isVirtual() && (
            (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
            || (source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
            || (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // TouchReplay sees every touch first and can swallow it before normal dispatch.
        if (TouchReplay.filter(this, event)) return true;
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // An open front menu gets the key first.
        if (front != null && front.key(event)) return true;
        if (DOOM && event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i("dm", "[input] java key " + event.getKeyCode()
                + " source 0x" + Integer.toHexString(event.getSource())
                + " device " + event.getDeviceId()
                + " started " + started + " dialog " + (inputDialog != null));
        }
        // Because && binds tighter, the last part reads "action is neither DOWN nor UP". Keys
        // before start, while a dialog is open, or with other actions go to the system.
        if (!started || inputDialog != null || event.getAction() != KeyEvent.ACTION_DOWN
                && event.getAction() != KeyEvent.ACTION_UP) {
            return super.dispatchKeyEvent(event);
        }
        // DOOM: keyboard keys (or keys without a source) also go to the game as pad
        // buttons; BACK and SCROLL_LOCK stay with the system.
        boolean keyboard = DOOM && ((event.getSource() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD
                || event.getSource() == 0)
                && event.getKeyCode() != KeyEvent.KEYCODE_BACK
                && event.getKeyCode() != KeyEvent.KEYCODE_SCROLL_LOCK;
        boolean padSource = controller(event.getDevice(), event.getSource()) || keyboard;
        // nativePadKey reports whether the engine consumed the key. Only a consumed key from a
        // gamepad or joystick marks the device as used; D-pad-only devices and keyboards never do.
        if (padSource && nativePadKey(event.getDeviceId(), event.getKeyCode(),
            event.getAction() == KeyEvent.ACTION_DOWN)) {
            if (DOOM && controller(event.getDevice(), event.getSource())
                    && (event.getSource() & (InputDevice.SOURCE_GAMEPAD
                    | InputDevice.SOURCE_JOYSTICK)) != 0) padUsed(event.getDeviceId());
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (front != null && front.motion(event)) return true;
        int source = event.getSource();
        // Only MOVE events from non-virtual joystick sources reach the engine, and only after
        // start with no dialog open. Each trigger is the larger of its trigger axis and the
        // matching brake or gas axis.
        if (!started || inputDialog != null || event.getAction() != MotionEvent.ACTION_MOVE
                || event.getDevice() == null || event.getDevice().isVirtual()
                || (source & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) {
            return super.dispatchGenericMotionEvent(event);
        }
        nativePadAxes(event.getDeviceId(), event.getAxisValue(MotionEvent.AXIS_X),
            event.getAxisValue(MotionEvent.AXIS_Y), event.getAxisValue(MotionEvent.AXIS_Z),
            event.getAxisValue(MotionEvent.AXIS_RZ),
            Math.max(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                event.getAxisValue(MotionEvent.AXIS_BRAKE)),
            Math.max(event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
                event.getAxisValue(MotionEvent.AXIS_GAS)),
            event.getAxisValue(MotionEvent.AXIS_HAT_X),
            event.getAxisValue(MotionEvent.AXIS_HAT_Y));
        // A stick moved past 0.5 or a non-zero hat marks the device as used. Example: a pressed
        // trigger with the sticks centred does not.
        if (DOOM && (Math.abs(event.getAxisValue(MotionEvent.AXIS_X)) > 0.5f
                || Math.abs(event.getAxisValue(MotionEvent.AXIS_Y)) > 0.5f
                || Math.abs(event.getAxisValue(MotionEvent.AXIS_Z)) > 0.5f
                || Math.abs(event.getAxisValue(MotionEvent.AXIS_RZ)) > 0.5f
                || event.getAxisValue(MotionEvent.AXIS_HAT_X) != 0
                || event.getAxisValue(MotionEvent.AXIS_HAT_Y) != 0)) padUsed(event.getDeviceId());
        return true;
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        updatePadVisibility();
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        updatePadVisibility();
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        // The engine is told first, then the device leaves usedPads, so reconnecting it needs
        // fresh input before it counts again.
        if (libraryLoaded) nativePadRemoved(deviceId);
        usedPads.remove(deviceId);
        updatePadVisibility();
    }

    // A device counts as a controller only after it has been used in game.
    private final Set<Integer> usedPads = new HashSet<>();
    private void padUsed(int deviceId) {
        if (usedPads.add(deviceId)) updatePadVisibility();
    }
    private boolean physicalController(InputDevice device) {
        // Requiring membership in usedPads keeps a connected but idle device from switching the
        // pad into controller mode.
        if (device == null || device.isVirtual() || !usedPads.contains(device.getId())) return false;
        // A real controller reports SOURCE_GAMEPAD or SOURCE_JOYSTICK.
        int s = device.getSources();
        return (s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
    }
    void updatePadVisibility() {
        // Does nothing until the pad exists. Controller mode turns on if any currently connected
        // device passes physicalController.
        if (doomPad == null) return;
        boolean controller = false;
        for (int id : InputDevice.getDeviceIds()) {
            if (physicalController(InputDevice.getDevice(id))) {
                controller = true;
                break;
            }
        }
        doomPad.setControllerMode(controller);
    }

    @Override
    public void onDisplayAdded(int displayId) {
        // Any display change resends the refresh rate and rotation to the engine.
        updateRefresh();
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        updateRefresh();
    }

    @Override
    public void onDisplayChanged(int displayId) {
        updateRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        immersiveBars();
        // Calling startHost on every resume lets it pick up the start after the user returns from
        // the permission screen, or after an earlier attempt stopped for lack of a surface.
        startHost();
        updateRefresh();
        if (safe != null) safe.onResume();
        if (started) {
            nativeFocus(3);
            // Overlay input is re-enabled only when no boot failure has been recorded.
            if (touchOverlay != null && bootFailure == 0) touchOverlay.setInputEnabled(true);
        }
    }

    @Override
    protected void onPause() {
        // resumed is cleared first, so the dialog's dismiss listener skips immersiveBars and
        // startHost cannot run while paused. Dismissing the dialog sends the native side a
        // refusal.
        resumed = false;
        if (inputDialog != null) inputDialog.dismiss();
        releaseTouches();
        if (touchOverlay != null) touchOverlay.setInputEnabled(false);
        if (started) nativeFocus(0);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Focus levels follow the lifecycle: 3 on resume, 2 on start, 1 on stop, 0 on pause.
        if (started) nativeFocus(2);
    }

    @Override
    protected void onStop() {
        if (started) nativeFocus(1);
        // The widget is asked to refresh each time the activity stops.
        HeroWidgetProvider.requestUpdate(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (displays != null) displays.unregisterDisplayListener(this);
        if (inputs != null) inputs.unregisterInputDeviceListener(this);
        if (inputDialog != null) inputDialog.dismiss();
        notice.dismiss();
        // Clears the static reference only if it still names this instance.
        if (current.get() == this) current.clear();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Bars are hidden again on focus gain; on focus loss any held touches are released.
        if (hasFocus) {
            immersiveBars();
        } else {
            // Focus lost: drop injected touches.
            releaseTouches();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // A changed surface is passed on only after the library is loaded. The new size may also
        // be what lets startHost finally call nativeStart.
        if (libraryLoaded) nativeSurface(holder.getSurface(), width, height);
        updateRefresh();
        startHost();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseTouches();
        // Touches are released, then the engine gets a null surface before this callback returns
        // and the surface goes away.
        if (libraryLoaded) nativeSurface(null, 0, 0);
    }

    private void immersiveBars() {
        WindowInsetsController controller = getWindow().getInsetsController();
        if (controller == null) return;
        controller.hide(WindowInsets.Type.systemBars());
        // Bars stay hidden and reappear only briefly after a swipe from the edge.
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    private boolean ensureFileAccess() {
        // Requires all-files access. Otherwise the screen shows a tappable message that opens the
        // system setting for this package, and returns false so startHost stops.
        if (Environment.isExternalStorageManager()) return true;
        TextView permission = new TextView(this);
        permission.setText(R.string.dmAndroidPermission);
        permission.setTextSize(20);
        permission.setPadding(64, 64, 64, 64);
        permission.setOnClickListener(v -> startActivity(new Intent(
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:" + getPackageName()))));
        setContentView(permission);
        return false;
    }

    // Pack import: copies the pack items into app-private storage.
    private boolean importing;
    /**
     * Every item must exist in the source before copying starts. They are copied and then swapped
     * into place in this order.
     */
    private static final String[] IMPORT_ITEMS =
        { "out", "shaders", "overlay", "derived.tsv", "pack_info.txt" };

    private static String readText(File file) {
        // Any read failure, including a missing file, returns null.
        try { return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8); }
        catch (IOException e) { return null; }
    }

    /**
     * Returns the trimmed text after the first "PRODUCT=" line, or null. Example: "PRODUCT= 1.0
     * \n" gives "1.0"; trim also drops a trailing carriage return.
     */
    private static String packProduct(String info) {
        if (info != null)
            for (String line : info.split("\n"))
                if (line.startsWith("PRODUCT=")) return line.substring(8).trim();
        return null;
    }

    private boolean ensureImported(File source) {
        if (importing) return false;
        File target = new File(getFilesDir(), "dm");
        String upstream = readText(new File(source, "pack_info.txt"));
        // The pack_info.txt text is the import marker. A readable source whose text differs from
        // the installed copy, or with nothing installed yet, triggers an import.
        String current = readText(new File(target, "pack_info.txt"));
        // Source present and different → (re)import; otherwise proceed with what is
        // on disk.
        if (upstream != null && !upstream.equals(current)) {
            String product = packProduct(upstream);
            // Only this exact product string is accepted; any other value, including null, shows
            // the version error.
            if (!"3.3.94012-r44".equals(product)) {
                showStartError(getString(R.string.dmAndroidImportVersion, product));
                return false;
            }
            importing = true;
            TextView progress = new TextView(this);
            progress.setTextSize(20);
            progress.setPadding(64, 64, 64, 64);
            progress.setText(getString(R.string.dmAndroidImporting, 0));
            setContentView(progress);
            // The copy runs off the UI thread. Progress updates and the final result are posted
            // back, and on success startHost runs again to continue the start.
            new Thread(() -> {
                String failure = null;
                try {
                    importPack(source, target, shown ->
                        runOnUiThread(() ->
                            progress.setText(getString(R.string.dmAndroidImporting, shown))));
                } catch (IOException e) {
                    failure = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                String error = failure;
                runOnUiThread(() -> {
                    importing = false;
                    if (error != null)
                        showStartError(getString(R.string.dmAndroidImportFailed, error));
                    else
                        startHost();
                });
            }, "dm-import").start();
            // Returns false even though the import has begun; the worker's startHost call
            // continues later.
            return false;
        }
        String installed = packProduct(current);
        // With no new source, an existing install must carry the expected product. With nothing
        // installed (current null), the start proceeds.
        if (current != null && !"3.3.94012-r44".equals(installed)) {
            showStartError(getString(R.string.dmAndroidImportVersion, installed));
            return false;
        }
        return true;
    }

    private interface Progress { void percent(int value); }

    private static void importPack(File source, File target, Progress progress)
            throws IOException {
        for (String item : IMPORT_ITEMS)
            if (!new File(source, item).exists()) throw new IOException("missing " + item);
        // The staging folder sits inside the target, so each renameTo stays within the same
        // directory tree. Any leftover staging from an earlier attempt is removed first.
        File staged = new File(target, "import.part");
        deleteTree(staged);
        long total = 0;
        for (String item : IMPORT_ITEMS) total += treeSize(new File(source, item));
        long[] copied = {0};
        int[] lastShown = {-1};
        // A single 1 MiB buffer is shared by all copies.
        byte[] buffer = new byte[1024 * 1024];
        for (String item : IMPORT_ITEMS) {
            long all = total;
            copyTree(new File(source, item), new File(staged, item), buffer, n -> {
                copied[0] += n;
                // Example: with 200 MB in total and 50 MB copied, the value is 25. Math.max avoids
                // dividing by zero for an empty pack, and only changed percentages are reported.
                int shown = (int) (copied[0] * 100 / Math.max(1, all));
                if (shown != lastShown[0]) { lastShown[0] = shown; progress.percent(shown); }
            });
        }
        // Each old item is deleted and the staged copy renamed into its place; a failed rename
        // aborts with an IOException.
        for (String item : IMPORT_ITEMS) {
            File from = new File(staged, item), to = new File(target, item);
            deleteTree(to);
            if (!from.renameTo(to)) throw new IOException("rename " + item);
        }
        deleteTree(staged);
    }

    private static long treeSize(File f) {
        // Plain files report their length; an unlistable directory counts as 0 bytes.
        if (!f.isDirectory()) return f.length();
        long total = 0;
        File[] children = f.listFiles();
        if (children != null)
            for (File child : children) total += treeSize(child);
        return total;
    }

    private interface Copied { void bytes(long n); }

    private static void copyTree(File from, File to, byte[] buffer, Copied progress)
            throws IOException {
        // Directories are created and then recursed into; an unlistable source directory fails the
        // copy instead of being skipped.
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs()) throw new IOException("mkdir " + to.getName());
            File[] children = from.listFiles();
            if (children == null) throw new IOException("list " + from.getName());
            for (File child : children)
                copyTree(child, new File(to, child.getName()), buffer, progress);
            return;
        }
        File parent = to.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("mkdir " + parent.getName());
        try (InputStream in = new FileInputStream(from);
             OutputStream out = new FileOutputStream(to)) {
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                // Progress is reported per chunk read, so the percentage advances during large
                // files.
                progress.bytes(read);
            }
        }
    }

    private static void deleteTree(File f) throws IOException {
        // Deletes children before the directory itself; a path that does not exist is a no-op, and
        // any failed delete throws.
        File[] children = f.isDirectory() ? f.listFiles() : null;
        if (children != null)
            for (File child : children) deleteTree(child);
        if (f.exists() && !f.delete()) throw new IOException("delete " + f.getName());
    }

    private SharedPreferences doomPrefs() {
        // The doom_graphics preferences file backs both gamePrefs and the stored opmode read in
        // docked.
        return getSharedPreferences("doom_graphics", MODE_PRIVATE);
    }

    @Override
    public SharedPreferences gamePrefs() {
        return doomPrefs();
    }

    @Override
    public FrontMenu.Pad pad() {
        return doomPad;
    }

    @Override
    public FrontMenu front() {
        return front;
    }

    /**
     * These are bound by System.loadLibrary("dm"). Calling one before that, or one the loaded
     * library does not export, throws UnsatisfiedLinkError, which is why calls above check
     * libraryLoaded or catch the error.
     */
    static native long nativeAnchor(int which, int byteOffset);
    static native void nativeContext(Object context);
    static native void nativeFocus(int state);
    static native void nativeFrameStats(float[] out);
    static native int nativeGetDrs();
    static native void nativeHold(boolean held);
    static native boolean nativeLookDelta(float dx, float dy, float gain);
    static native boolean nativeMapOpen();
    static native int nativeOpmode();
    static native void nativePadAxes(int deviceId, float lx, float ly,
        float rx, float ry, float lt, float rt, float hatX, float hatY);
    static native boolean nativePadKey(int deviceId, int keyCode, boolean down);
    static native void nativePadRemoved(int deviceId);
    static native void nativeQuit();
    static native void nativeRefresh(float refreshRate);
    static native void nativeReplayDone(boolean gateEnded);
    // Display rotation for the native side.
    static native void nativeRotation(int rotation);
    static native String nativeSafeModeEvent();
    static native String nativeSafeModeStatus();
    static native boolean nativeSetDrs(boolean on);
    static native void nativeSetDrsFps(int fps);
    static native void nativeSetOpmode(int mode);
    static native int nativeStart(String apkDir, String externalDir, String dataDir, String deviceLanguage);
    static native String nativeStartDetail();
    static native void nativeSurface(Object surface, int width, int height);
    static native void nativeTextResult(long request, boolean accepted, String text);
    static native void nativeTouch(int phase, int[] identifiers, float[] x, float[] y);
}
