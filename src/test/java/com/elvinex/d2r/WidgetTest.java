/*
 * Tests the home-screen hero widgets under Robolectric. Each test writes synthetic save files into
 * files/save with chosen modification times, then triggers an update: the game stopping,
 * HeroWidgetProvider.requestUpdate or a Refresh tap. It then reads the placed widget's views back
 * as text. d2s builds each save byte by byte, put packs its stat list bit by bit, write places it
 * in the tree, and text flattens one field, reporting a hidden one as "(gone)".
 */
package com.elvinex.d2r;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.elvinex.d2r.widget.HeroWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h400dp-land")
public class WidgetTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
    /**
     * Root of the save tree the widget scans; the first test expects a save in a subfolder
     * (sub/New.d2s) to be listed too.
     */
    private final File save = new File(ctx.getFilesDir(), "save");

    /** A version 0x61 save; {@code stats} are triples of stat id, bit width and value. */
    private static byte[] d2s(String name, int type, int level, long... stats) {
        // The name goes at 0x14, the class byte at 0x28 and the level at 0x2B. The bit-packed stat
        // list starts right after the two marker bytes at 0x2FD, at bit 0x2FF * 8 = 6136.
        byte[] d = new byte[0x340];
        ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN).putInt(0xAA55AA55).putInt(0x61);
        System.arraycopy(name.getBytes(), 0, d, 0x14, name.length());
        d[0x28] = (byte) type;
        d[0x2B] = (byte) level;
        d[0x2FD] = 'g';
        d[0x2FE] = 'f';
        int at = 0x2FF * 8;
        for (int i = 0; i < stats.length; i += 3) {
            // Each stat is a 9-bit id followed by a value of its own width, so the triple 5, 8,
            // 200 writes id 5 in 9 bits and 200 in 8 bits, 17 bits in all.
            at = put(d, at, 9, stats[i]);
            at = put(d, at, (int) stats[i + 1], stats[i + 2]);
        }
        // The 9-bit id 0x1FF ends the list, so even an empty stats argument gives a terminated
        // list.
        put(d, at, 9, 0x1FF);
        return d;
    }

    private static int put(byte[] d, int at, int n, long value) {
        // Bits go least significant first: bit number at lands in byte at >> 3, position at & 7,
        // so at = 6136 writes into byte 767, bit 0. OR keeps bits already set in that byte.
        for (int i = 0; i < n; i++, at++) d[at >> 3] |= (byte) ((value >> i & 1) << (at & 7));
        return at;
    }

    private void write(String path, byte[] data, long modified) throws Exception {
        File f = new File(save, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        // The widget orders heroes newest first by modification time, so the tests set it rather
        // than rely on write order.
        f.setLastModified(modified);
    }

    private static String text(View widget, int id) {
        TextView v = widget.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "(gone)";
    }

    @Test
    public void stoppingTheGameFillsThePlacedWideWidgetNewestFirst() throws Exception {
        int id = widgets.createWidget(HeroWidgetProvider.Wide.class, R.layout.widget_4x2);
        write("Old.d2s", d2s("Kara", 1, 12, 5, 8, 200, 13, 32, 123456, 14, 25, 2500), 1_000_000_000L);
        // 3_520_485_254 exceeds Integer.MAX_VALUE but fits the 32-bit field, so the expected text
        // checks that it is read as unsigned.
        write("sub/New.d2s", d2s("Brok", 4, 99, 12, 7, 99, 13, 32, 3_520_485_254L, 14, 25, 990_000), 2_000_000_000L);
        Launch.started().pause().stop();
        View w = widgets.getViewFor(id);
        assertEquals("Brok|Level 99 Barbarian|Experience: 3520485254|Gold: 990000", text(w, R.id.widget_name_0) + "|"
            + text(w, R.id.widget_stats_0) + "|" + text(w, R.id.widget_exp_0) + "|" + text(w, R.id.widget_gold_0));
        assertEquals("Kara|Level 12 Sorceress|Experience: 123456|Gold: 2500", text(w, R.id.widget_name_1) + "|"
            + text(w, R.id.widget_stats_1) + "|" + text(w, R.id.widget_exp_1) + "|" + text(w, R.id.widget_gold_1));
        assertEquals(View.GONE, w.findViewById(R.id.widget_hero_2).getVisibility());
        assertEquals("(gone)", text(w, R.id.widget_message));
    }

    @Test
    public void cutStatsShowUnknownAndOtherVersionsThePartialNote() throws Exception {
        int id = widgets.createWidget(HeroWidgetProvider.class, R.layout.widget_2x2);
        // Cutting at 0x302 leaves only 3 bytes (24 bits) of stats from 0x2FF, fewer than the 9 +
        // 32 bits stat 13 needs. Experience and gold therefore read as unknown, while name, class
        // and level still show.
        write("Cut.d2s", Arrays.copyOf(d2s("Ina", 6, 30, 13, 32, 5000), 0x302), 3_000_000_000L);
        write("Kara.d2s", d2s("Kara", 1, 12), 2_000_000_000L);
        byte[] other = d2s("Eld", 0, 5);
        // Changes the low byte of the little-endian version from 0x61 to 0x60, a save the test
        // expects to trigger the partial note rather than a hero entry.
        other[4] = 0x60;
        write("Eld.d2s", other, 1_000_000_000L);
        HeroWidgetProvider.requestUpdate(ctx);
        View w = widgets.getViewFor(id);
        assertEquals("Ina|Level 30 Assassin|Experience: unknown|Gold: unknown|Some saves could not be read",
            text(w, R.id.widget_name_0) + "|" + text(w, R.id.widget_stats_0) + "|" + text(w, R.id.widget_exp_0)
            + "|" + text(w, R.id.widget_gold_0) + "|" + text(w, R.id.widget_message));
        // The 2x2 layout has no second hero slot, so only the newest save, Ina, is shown.
        assertNull(w.findViewById(R.id.widget_hero_1));
    }

    @Test
    public void emptyAndUnreadableTreesAndRefreshOfOneWidget() throws Exception {
        int[] ids = widgets.createWidgets(HeroWidgetProvider.class, R.layout.widget_2x2, 2);
        String empty = "No heroes yet\nCreate a character in the game";
        // No save folder exists yet, so both widgets start with the empty message.
        assertEquals(empty, text(widgets.getViewFor(ids[0]), R.id.widget_message));
        // A plain file where the folder should be makes the save tree unreadable.
        Files.write(save.toPath(), new byte[1]);
        widgets.getViewFor(ids[1]).findViewById(R.id.widget_refresh).performClick();
        // The click's update is posted, so the main looper must run before the views are read.
        shadowOf(getMainLooper()).idle();
        assertEquals("The saves can't be read\nStart the game once, then tap Refresh",
            text(widgets.getViewFor(ids[1]), R.id.widget_message));
        // Only the tapped widget is refreshed; the other keeps its earlier message.
        assertEquals(empty, text(widgets.getViewFor(ids[0]), R.id.widget_message));
    }
}
