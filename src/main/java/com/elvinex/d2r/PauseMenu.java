/*
 * A full-screen pause overlay draws a rounded panel with a title, a right-aligned game label,
 * selectable rows and an optional note, and reports choices through Listener. The owner calls
 * setRows first, because it clears per-row colors, so setColors must come after it. open then
 * resets the highlight and note and shows the view, and the owner forwards keys to key. Touch and
 * keys share the hi highlight, and touch also tracks the pressed target in down. rowH, panel and
 * row derive all geometry from the current view size, so drawing and hit-testing agree.
 */
package com.elvinex.d2r;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

final class PauseMenu extends View {
    interface Listener {
        void onPick(int index);

        void onResume();
    }

    static final int ACCENT = 0xFF35C4D6;
    static final int ACCENT_DARK = 0xFF1B8FA1;
    private final Listener cb;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sub = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String title = "";
    private String game = "";
    private String note = "";
    private String[] rows = new String[0];
    private int[] colors;
    private int danger = -1;
    /**
     * Highlighted row; -1 means none, which a confirm key treats as resume.
     */
    private int hi = 0;
    /**
     * Target pressed at ACTION_DOWN as returned by rowAt: a row index, -1 for the panel outside
     * rows, or -2 for outside the panel.
     */
    private int down = -1;

    PauseMenu(Context c, Listener cb) {
        super(c);
        this.cb = cb;
        line.setStyle(Paint.Style.STROKE);
        text.setColor(Color.WHITE);
        sub.setColor(0xFFA9D8E0);
        setFocusable(true);
    }

    void setRows(String title, String game, String[] rows, int danger) {
        this.title = title;
        this.game = game;
        this.rows = rows;
        this.danger = danger;
        colors = null;
        // Keeps the highlight valid when the new list is shorter, e.g. hi 4 with 3 rows resets to
        // 0.
        if (hi >= rows.length) hi = 0;
        invalidate();
    }

    void setColors(int[] colors) {
        this.colors = colors;
        invalidate();
    }

    void open() {
        hi = 0;
        down = -1;
        note = "";
        setVisibility(VISIBLE);
        invalidate();
    }

    void setNote(String text) {
        note = text == null ? "" : text;
        invalidate();
    }

    private float rowH() {
        float h = getHeight();
        // Each row is 9.5% of view height while rows number 7 or fewer; with more, rows shrink so
        // all fit in 68%, e.g. 10 rows are 6.8% each.
        return h * Math.min(0.095f, 0.68f / Math.max(1, rows.length));
    }

    private RectF panel() {
        float w = getWidth(), h = getHeight();
        // Width is 90% of the view but capped at 1.05× height, e.g. 2000×1000 gives min(1800,
        // 1050) = 1050.
        float pw = Math.min(w * 0.9f, h * 1.05f);
        // 20% of height covers the header and the footer strip for the note.
        float ph = h * 0.20f + rowH() * rows.length;
        return new RectF((w - pw) / 2f, (h - ph) / 2f, (w + pw) / 2f, (h + ph) / 2f);
    }

    private RectF row(int i) {
        RectF p = panel();
        float h = getHeight();
        float rh = rowH();
        float top = p.top + h * 0.13f;
        // Rows start 13% of height below the panel top, are inset 4% on each side and give up 1.2%
        // at the bottom as a gap.
        return new RectF(p.left + h * 0.04f, top + i * rh, p.right - h * 0.04f, top + (i + 1) * rh - h * 0.012f);
    }

    private int rowAt(float x, float y) {
        for (int i = 0; i < rows.length; i++) {
            if (row(i).contains(x, y)) return i;
        }
        return panel().contains(x, y) ? -1 : -2; // -2 = outside the menu
    }

    @Override
    protected void onDraw(Canvas c) {
        float h = getHeight();
        float d = getResources().getDisplayMetrics().density;
        c.drawColor(0x99000000); // translucent scrim
        RectF p = panel();
        float r = h * 0.035f;
        // The gradient is rebuilt each frame because its span follows the panel size.
        fill.setShader(new LinearGradient(0, p.top, 0, p.bottom, 0xF20D1A2B, 0xF2081120, Shader.TileMode.CLAMP));
        c.drawRoundRect(p, r, r, fill);
        fill.setShader(null);
        line.setColor(ACCENT);
        line.setStrokeWidth(1.5f * d);
        c.drawRoundRect(p, r, r, line);

        text.setTextSize(h * 0.05f);
        text.setFakeBoldText(true);
        text.setTextAlign(Paint.Align.LEFT);
        c.drawText(title, p.left + h * 0.05f, p.top + h * 0.085f, text);
        text.setFakeBoldText(false);
        // Accent underline beneath the title.
        fill.setColor(ACCENT);
        c.drawRect(p.left + h * 0.05f, p.top + h * 0.1f, p.left + h * 0.05f + h * 0.12f,
                p.top + h * 0.1f + 2.5f * d, fill);
        sub.setTextSize(h * 0.03f);
        sub.setTextAlign(Paint.Align.RIGHT);
        c.drawText(game, p.right - h * 0.05f, p.top + h * 0.085f, sub);

        // Capped at 48% of row height so labels still fit when many rows shrink rowH.
        text.setTextSize(Math.min(h * 0.042f, rowH() * 0.48f));
        for (int i = 0; i < rows.length; i++) {
            RectF rowRect = row(i);
            if (i == hi || i == down) {
                fill.setShader(new LinearGradient(rowRect.left, 0, rowRect.right, 0,
                        ACCENT_DARK, 0x331B8FA1, Shader.TileMode.CLAMP));
                c.drawRoundRect(rowRect, rowRect.height() / 2f, rowRect.height() / 2f, fill);
                fill.setShader(null);
            }
            int color = Color.WHITE;
            // A nonzero entry in colors overrides the danger tint; a zero entry falls through to
            // it or to white.
            if (colors != null && i < colors.length && colors[i] != 0) color = colors[i];
            else if (i == danger) color = 0xFFFFB4A8;
            text.setColor(color);
            c.drawText(rows[i], rowRect.left + h * 0.03f,
                    rowRect.centerY() + text.getTextSize() * 0.35f, text);
        }
        text.setColor(Color.WHITE);
        if (!note.isEmpty()) {
            sub.setTextAlign(Paint.Align.CENTER);
            sub.setTextSize(h * 0.03f);
            c.drawText(note, p.centerX(), p.bottom - h * 0.03f, sub);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int a = e.getActionMasked();
        float x = e.getX(), y = e.getY();
        if (a == MotionEvent.ACTION_DOWN) {
            down = rowAt(x, y);
            if (down >= 0) hi = down;
            invalidate();
        } else if (a == MotionEvent.ACTION_MOVE && down >= 0) {
            // Dragging off the pressed row clears the highlight until the finger returns.
            hi = rowAt(x, y) == down ? down : -1;
            invalidate();
        } else if (a == MotionEvent.ACTION_UP) {
            int up = rowAt(x, y);
            int d = down;
            down = -1;
            // Picks only when released on the same row that was pressed; resumes only when both
            // press and release land outside the panel; any other pair just redraws.
            if (d >= 0 && up == d) cb.onPick(up);
            else if (d == -2 && up == -2) cb.onResume(); // tapped outside the panel
            else invalidate();
        } else if (a == MotionEvent.ACTION_CANCEL) {
            down = -1;
            invalidate();
        }
        // Every touch is consumed, so nothing beneath the overlay receives input.
        return true;
    }

    boolean key(int keycode) {
        // At least 1, so an empty list never divides by zero in the modulo.
        int n = Math.max(1, rows.length);
        if (keycode == KeyEvent.KEYCODE_DPAD_UP) {
            // Math.max makes UP from hi -1 wrap to the last row; with 3 rows, 0 becomes (0+2)%3 =
            // 2.
            hi = (Math.max(hi, 0) + n - 1) % n;
            invalidate();
            return true;
        }
        if (keycode == KeyEvent.KEYCODE_DPAD_DOWN) {
            hi = (hi + 1) % n;
            invalidate();
            return true;
        }
        if (keycode == KeyEvent.KEYCODE_DPAD_CENTER || keycode == KeyEvent.KEYCODE_ENTER
                || keycode == KeyEvent.KEYCODE_BUTTON_B) {
            // BUTTON_B confirms here while BUTTON_A resumes below.
            if (hi < 0) cb.onResume(); else cb.onPick(hi);
            return true;
        }
        if (keycode == KeyEvent.KEYCODE_ESCAPE || keycode == KeyEvent.KEYCODE_BUTTON_START
                || keycode == KeyEvent.KEYCODE_BUTTON_A) {
            cb.onResume();
            return true;
        }
        // Unhandled keys return false so the caller can process them.
        return false;
    }
}
