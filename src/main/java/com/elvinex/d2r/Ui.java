package com.elvinex.d2r;

import android.content.Context;

import java.util.Locale;

final class Ui {
    static final String PREFS = "front";

    /** Returns true if the UI should render in Russian. */
    static boolean ru(final Context c) {
        // A saved value overrides the locale ("ru" alone is Russian). Only an empty saved value falls back to it.
        final String saved = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("ui_lang", "");
        if (saved.equals("ru")) return true;
        if (!saved.isEmpty()) return false;
        final String lang = Locale.getDefault().getLanguage();
        // Ukrainian and Belarusian locales also get Russian.
        return lang.equals("ru") || lang.equals("uk") || lang.equals("be");
    }

    /** Returns true if the UI should render in Chinese. */
    static boolean zh(final Context c) {
        final String saved = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("ui_lang", "");
        // Any non-empty saved value other than "zh" turns Chinese off.
        if (saved.isEmpty()) return Locale.getDefault().getLanguage().equals("zh");
        return saved.equals("zh");
    }

    /** The Russian text for a Russian UI; otherwise the Chinese translation of the English text
     *  when the UI is Chinese and one exists; otherwise the English text. */
    static String t(final Context c, final String ru, final String en) {
        if (ru(c)) return ru;
        if (zh(c)) {
            // A missing translation falls back to the English text.
            final String zh = UiZh.get(en);
            if (zh != null) return zh;
        }
        return en;
    }
}
