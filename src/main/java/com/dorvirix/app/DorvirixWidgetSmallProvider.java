/*
 * A 1x1 widget whose whole surface opens MainActivity's impulse view with the gasto action. It
 * replaces the base buttons with one root target and skips summary text, but refreshes still fetch
 * the summary.
 */
package com.dorvirix.app;

import android.content.Context;
import android.widget.RemoteViews;

public class DorvirixWidgetSmallProvider extends DorvirixWidgetProvider {

    @Override
    protected int layoutResId() {
        return R.layout.dorvirix_widget_1x1;
    }

    @Override
    protected void configureCommonActions(Context context, RemoteViews views) {
        views.setOnClickPendingIntent(R.id.widget_small_root, openIntent(context, 201, "impulse", "gasto"));
    }

    @Override
    protected void applySummary(Context context, RemoteViews views, WidgetSummary summary) {
        // This widget shows no summary data.
    }
}
