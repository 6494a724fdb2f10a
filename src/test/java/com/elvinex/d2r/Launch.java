package com.elvinex.d2r;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.elvinex.d2r.stub.Device;
import com.elvinex.d2r.stub.Engine;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** Starts DmActivity as a phone does, with the engine and device stand-ins, and plays the user. */
final class Launch {
    /** The phone's external storage; Download/<DATA_DIR> is made by {@link #create}. */
    static File sd;

    private Launch() {}

    /** Storage with all-files access and the game's data folder; the activity is not created yet. */
    static ActivityController<DmActivity> create(Intent intent) throws Exception {
        Engine.reset();
        sd = Files.createTempDirectory("sd").toFile();
        Device.storage(RuntimeEnvironment.getApplication(), sd);
        // Installed apps have a native library folder: here, where libdm is.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
            System.getProperty("java.library.path");
        new File(sd, "Download/" + DmActivity.DATA_DIR).mkdirs();
        return intent == null ? Robolectric.buildActivity(DmActivity.class)
            : Robolectric.buildActivity(DmActivity.class, intent);
    }

    /** Created, resumed, laid out and handed its 800x400 surface: the engine has started. */
    static ActivityController<DmActivity> started() throws Exception {
        ActivityController<DmActivity> c = create(null);
        c.setup();
        surface(c.get());
        // A phone has been up a while: the menu's 400 ms double-press guard starts from 0.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return c;
    }

    static void surface(DmActivity a) {
        shadowOf(getMainLooper()).idle();
        Device.surface(gameSurface(a), 800, 400);
        shadowOf(getMainLooper()).idle();
    }

    static SurfaceView gameSurface(Activity a) {
        for (View v : views(a.getWindow().getDecorView()))
            if (v instanceof SurfaceView) return (SurfaceView) v;
        return null;
    }

    static List<View> views(View root) {
        List<View> out = new ArrayList<>();
        out.add(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                out.addAll(views(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View root, Class<T> type) {
        for (View v : views(root)) if (type.isInstance(v)) return (T) v;
        return null;
    }

    /** The texts the screen shows: the activity's window, then the newest dialog still up. */
    static String screen(Activity a) {
        StringBuilder out = new StringBuilder();
        texts(a.getWindow().getDecorView(), out);
        List<View> up = dialogs();
        if (!up.isEmpty()) texts(up.get(0), out);
        return out.toString();
    }

    /** The dialogs that are up, newest first. */
    private static List<View> dialogs() {
        List<View> roots = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing()) roots.add(0, d.getWindow().getDecorView());
        return roots;
    }

    private static void texts(View root, StringBuilder out) {
        for (View v : views(root))
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0)
                out.append(((TextView) v).getText()).append('\n');
    }

    /** The pause menu's rows as it draws them. */
    static String[] rows(Activity a) throws Exception {
        PauseMenu menu = find(a.getWindow().getDecorView(), PauseMenu.class);
        Field rows = PauseMenu.class.getDeclaredField("rows");
        rows.setAccessible(true);
        return (String[]) rows.get(menu);
    }

    /** Taps the pause menu's row that shows {@code label}. */
    static void pick(Activity a, String label) throws Exception {
        // The menu just opened is laid out before the user sees and taps it.
        shadowOf(getMainLooper()).idle();
        PauseMenu menu = find(a.getWindow().getDecorView(), PauseMenu.class);
        String[] rows = rows(a);
        int i = 0;
        while (!rows[i].equals(label)) i++;
        Method row = PauseMenu.class.getDeclaredMethod("row", int.class);
        row.setAccessible(true);
        RectF r = (RectF) row.invoke(menu, i);
        tap(menu, r.centerX(), r.centerY());
    }

    /** Taps what shows {@code text}: the shown dialogs first, newest first, then the window. */
    static void click(Activity a, String text) {
        List<View> roots = dialogs();
        roots.add(a.getWindow().getDecorView());
        for (View root : roots)
            for (View v : views(root))
                if (v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) {
                    // A list's item is tapped through its list, as a finger on it is.
                    if (v.getParent() instanceof AdapterView) {
                        AdapterView<?> list = (AdapterView<?>) v.getParent();
                        int at = list.getPositionForView(v);
                        list.performItemClick(v, at, list.getItemIdAtPosition(at));
                    } else v.performClick();
                    shadowOf(getMainLooper()).idle();
                    return;
                }
        throw new AssertionError("nothing shows " + text);
    }

    /** A key pressed and let go, then half a second. */
    static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** A finger down and up at (x, y) of {@code v}. */
    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        shadowOf(getMainLooper()).idle();
    }
}
