/*
 * Static helpers shared by the overlays' customization dialogs. Each dialog first resolves the
 * hosting Activity through activity(), does nothing when there is none or it is closing, and opens
 * through show(), which re-hides the system bars once the dialog closes. Labels are capped at
 * MAX_LABEL twice: by the rename field's input filter and again by clean().
 */
package com.elvinex.d2r;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.InputType;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.EditText;
import android.widget.Toast;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** Shared helpers of the overlays' customization dialogs: immersive system bars and the
 *  8-char label limit. */
final class PadEdit {

    /**
     * Shared by the rename field's LengthFilter and clean(), so typed and stored labels obey the
     * same cap.
     */
    static final int MAX_LABEL = 8;

    private PadEdit() {}

    /** A list dialog with a cancel button; shows a toast instead when there is nothing to pick. */
    static void addMenu(Context ctx, String title, String[] items, String emptyMsg,
                        IntConsumer onPick) {
        // A dialog needs a live Activity window; without one the request is silently dropped.
        Activity act = activity(ctx);
        if (act == null) return;
        if (items.length == 0) {
            Toast.makeText(act, emptyMsg, Toast.LENGTH_SHORT).show();
            return;
        }
        AlertDialog dlg = new AlertDialog.Builder(act)
                .setTitle(title)
                .setItems(items, (d, which) -> onPick.accept(which))
                .setNegativeButton(cancelText(ctx), null)
                .create();
        show(act, dlg);
    }

    /** One-field rename dialog (positive/neutral/negative buttons).
     *  Neutral clears the label (passes null). */
    static void rename(Context ctx, String title, String message, String current, String hint,
                       String positive, String neutral, String negative,
                       Consumer<String> onResult) {
        Activity act = activity(ctx);
        if (act == null) return;
        EditText edit = new EditText(act);
        edit.setSingleLine(true);
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_LABEL)});
        edit.setHint(hint);
        edit.setText(current == null ? "" : current);
        // Puts the caret after the existing text so the user can append or delete straight away.
        edit.setSelection(edit.length());
        AlertDialog dlg = new AlertDialog.Builder(act)
                .setTitle(title)
                .setMessage(message)
                .setView(edit)
                .setPositiveButton(positive, (d, w) -> {
                    // Trimmed before the checks below, so whitespace alone or a padded copy of the
                    // hint also clears the label.
                    String t = edit.getText().toString().trim();
                    // Empty text or the hint itself counts as clearing the label.
                    onResult.accept(t.isEmpty() || t.equals(hint) ? null : t);
                })
                .setNeutralButton(neutral, (d, w) -> onResult.accept(null))
                .setNegativeButton(negative, null)
                .create();
        show(act, dlg);
    }

    /** Shrink text to fit width. */
    static float fit(Paint p, String s, float max) {
        float size = p.getTextSize();
        float w = p.measureText(s);
        // The w > 0 test guards the division. For example, size 40, width 200 and max 150 give 40
        // × 150 / 200 = 30.
        if (w > max && w > 0) {
            size *= max / w;
            // The Paint itself is changed, so later drawing with it uses the reduced size too.
            p.setTextSize(size);
        }
        return size;
    }

    /** One line, capped at MAX_LABEL. */
    static String clean(String s) {
        if (s == null) return null;
        // Line breaks and tabs become spaces before trimming, so "ab\ncd" becomes "ab cd".
        s = s.replace('\n', ' ').replace('\r', ' ').replace('\t', ' ').trim();
        if (s.isEmpty()) return null;
        // The cut happens after trimming, so "  abcdefghij " yields "abcdefgh".
        return s.length() > MAX_LABEL ? s.substring(0, MAX_LABEL) : s;
    }

    // ====================================================================== plumbing

    private static String cancelText(Context ctx) {
        return Ui.t(ctx, "Отмена", "Cancel");
    }

    private static Activity activity(Context ctx) {
        // Walks down the wrapper chain until it reaches an Activity or a context that wraps
        // nothing.
        while (ctx instanceof ContextWrapper && !(ctx instanceof Activity))
            ctx = ((ContextWrapper) ctx).getBaseContext();
        Activity a = ctx instanceof Activity ? (Activity) ctx : null;
        // A finishing or destroyed Activity counts as absent, because showing a dialog on it would
        // fail.
        return a == null || a.isFinishing() || a.isDestroyed() ? null : a;
    }

    /** Shows the dialog; on dismiss the system bars are hidden again. */
    private static void show(Activity act, AlertDialog dlg) {
        // Set before show() so that any way of closing restores the bars: a button, an item pick
        // or Back.
        dlg.setOnDismissListener(d -> immersive(act));
        dlg.show();
    }

    static void immersive(Activity act) {
        WindowInsetsController c = act.getWindow().getInsetsController();
        // When the window has no insets controller, the bars are left unchanged.
        if (c != null) {
            c.hide(WindowInsets.Type.systemBars());
            c.setSystemBarsBehavior(
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
    }
}
