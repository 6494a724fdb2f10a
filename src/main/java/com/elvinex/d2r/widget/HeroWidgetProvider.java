package com.elvinex.d2r.widget;

import android.appwidget.AppWidgetProvider;
import android.content.Context;

/** Placeholder until the hero widget lands. */
public class HeroWidgetProvider extends AppWidgetProvider {
    public static void requestUpdate(Context context) {
    }
}
