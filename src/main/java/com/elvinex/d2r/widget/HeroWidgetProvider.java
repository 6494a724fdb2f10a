package com.elvinex.d2r.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.elvinex.d2r.R;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The home-screen hero widget: the newest hero of the game's live save tree (files/save) at 2x2, the
 * three newest at 4x2 ({@link Wide}). Each character save (*.d2s) gives name, class and level from its
 * header, experience and gold from its stats section.
 */
public class HeroWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "HeroWidget";

    private static final int[] HEROES = {R.id.widget_hero_0, R.id.widget_hero_1, R.id.widget_hero_2};
    private static final int[] NAMES = {R.id.widget_name_0, R.id.widget_name_1, R.id.widget_name_2};
    private static final int[] STATS = {R.id.widget_stats_0, R.id.widget_stats_1, R.id.widget_stats_2};
    private static final int[] EXPS = {R.id.widget_exp_0, R.id.widget_exp_1, R.id.widget_exp_2};
    private static final int[] GOLDS = {R.id.widget_gold_0, R.id.widget_gold_1, R.id.widget_gold_2};

    /** The class names by class number. */
    private static final int[] CLASSES = {
        R.string.dmAndroidWidgetClassAmazon, R.string.dmAndroidWidgetClassSorceress,
        R.string.dmAndroidWidgetClassNecromancer, R.string.dmAndroidWidgetClassPaladin,
        R.string.dmAndroidWidgetClassBarbarian, R.string.dmAndroidWidgetClassDruid,
        R.string.dmAndroidWidgetClassAssassin, R.string.dmAndroidWidgetClassWarlock,
    };

    /** The bit widths of the values of stat ids 0..15 in a save's stats section. */
    private static final int[] WIDTHS = {10, 10, 10, 10, 10, 8, 21, 21, 21, 21, 21, 21, 7, 32, 25, 25};
    private static final int EXPERIENCE = 13;
    private static final int GOLD = 14;
    private static final int END = 0x1FF;

    /** The 4x2 widget: three heroes. */
    public static class Wide extends HeroWidgetProvider {
    }

    /** One hero read from a save; experience and gold are -1 when its stats section can't be read. */
    private static final class Hero {
        String name;
        int type;
        int level;
        long exp = -1;
        long gold = -1;
    }

    /** Refreshes every placed widget of both sizes; nothing happens when none is placed. */
    public static void requestUpdate(Context context) {
        // Called on every stop of the activity, which it must never break.
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            if (manager == null) return;
            for (Class<?> size : new Class<?>[]{HeroWidgetProvider.class, Wide.class}) {
                int[] ids = manager.getAppWidgetIds(new ComponentName(context, size));
                if (ids != null && ids.length > 0) update(context, manager, ids, size);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "update failed", e);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        update(context, manager, ids, getClass());
    }

    private static void update(Context context, AppWidgetManager manager, int[] ids, Class<?> size) {
        boolean wide = size == Wide.class;
        List<File> files = new ArrayList<>();
        boolean error = false;
        try {
            saves(new File(context.getFilesDir(), "save"), files);
        } catch (IOException e) {
            error = true;
        }
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        List<Hero> heroes = new ArrayList<>();
        int skipped = 0;
        for (File file : files) {
            Hero hero = hero(file);
            if (hero != null) heroes.add(hero);
            else skipped++;
        }
        String message = error
            ? context.getString(R.string.dmAndroidWidgetError) + "\n" + context.getString(R.string.dmAndroidWidgetErrorHint)
            : heroes.isEmpty() && skipped == 0
            ? context.getString(R.string.dmAndroidWidgetEmpty) + "\n" + context.getString(R.string.dmAndroidWidgetEmptyHint)
            : skipped > 0 ? context.getString(R.string.dmAndroidWidgetPartial) : null;
        String footer = context.getString(R.string.dmAndroidWidgetFooter,
            DateFormat.getTimeFormat(context).format(new Date()));

        for (int id : ids) {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                wide ? R.layout.widget_4x2 : R.layout.widget_2x2);
            for (int i = 0; i < (wide ? 3 : 1); i++) {
                Hero hero = i < heroes.size() ? heroes.get(i) : null;
                views.setViewVisibility(HEROES[i], hero == null ? View.GONE : View.VISIBLE);
                if (hero == null) continue;
                views.setTextViewText(NAMES[i], hero.name);
                views.setTextViewText(STATS[i], context.getString(R.string.dmAndroidWidgetStats,
                    hero.level, context.getString(CLASSES[hero.type])));
                views.setTextViewText(EXPS[i], hero.exp < 0 ? context.getString(R.string.dmAndroidWidgetExpUnknown)
                    : context.getString(R.string.dmAndroidWidgetExp, hero.exp));
                views.setTextViewText(GOLDS[i], hero.gold < 0 ? context.getString(R.string.dmAndroidWidgetGoldUnknown)
                    : context.getString(R.string.dmAndroidWidgetGold, hero.gold));
            }
            views.setViewVisibility(R.id.widget_message, message == null ? View.GONE : View.VISIBLE);
            views.setTextViewText(R.id.widget_message, message);
            views.setTextViewText(R.id.widget_footer, footer);
            // The refresh button updates its own widget only.
            Intent refresh = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(context, size)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
            views.setOnClickPendingIntent(R.id.widget_refresh, PendingIntent.getBroadcast(context, id, refresh,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            manager.updateAppWidget(id, views);
        }
    }

    /** Collects the *.d2s files under {@code dir}; a missing tree has none, an unlistable one throws. */
    private static void saves(File dir, List<File> out) throws IOException {
        if (!dir.exists()) return;
        File[] children = dir.listFiles();
        if (children == null) throw new IOException("cannot list " + dir);
        for (File child : children) {
            if (child.isDirectory()) saves(child, out);
            else if (child.getName().endsWith(".d2s")) out.add(child);
        }
    }

    /** The hero of one save, or null when it can't be read, its header is broken or of another version. */
    private static Hero hero(File file) {
        byte[] d;
        try {
            d = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
        if (d.length < 0x2C || bits(d, 0, 32) != 0xAA55AA55L || bits(d, 32, 32) != 0x61
                || (d[0x28] & 0xFF) >= CLASSES.length) return null;
        Hero hero = new Hero();
        int end = 0x14;
        while (end < 0x24 && d[end] != 0) end++;
        hero.name = new String(d, 0x14, end - 0x14, StandardCharsets.UTF_8);
        hero.type = d[0x28] & 0xFF;
        hero.level = d[0x2B] & 0xFF;
        stats(d, hero);
        return hero;
    }

    /** Experience and gold from the stats section at 0x2FD; left unknown when it is cut or holds an unknown id. */
    private static void stats(byte[] d, Hero hero) {
        if (d.length < 0x2FF || d[0x2FD] != 'g' || d[0x2FE] != 'f') return;
        int at = 0x2FF * 8;
        // A stat that is not stored is 0.
        long exp = 0;
        long gold = 0;
        while (true) {
            if (at + 9 > d.length * 8) return;
            int id = (int) bits(d, at, 9);
            at += 9;
            if (id == END) break;
            if (id >= WIDTHS.length || at + WIDTHS[id] > d.length * 8) return;
            long value = bits(d, at, WIDTHS[id]);
            at += WIDTHS[id];
            if (id == EXPERIENCE) exp = value;
            else if (id == GOLD) gold = value;
        }
        hero.exp = exp;
        hero.gold = gold;
    }

    /** {@code n} bits of {@code d} from bit {@code at}, least significant first. */
    private static long bits(byte[] d, int at, int n) {
        long value = 0;
        for (int i = 0; i < n; i++, at++) value |= (long) (d[at >> 3] >> (at & 7) & 1) << i;
        return value;
    }
}
