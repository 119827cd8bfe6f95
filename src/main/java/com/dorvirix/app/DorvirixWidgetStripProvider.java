/*
 * A 2x1 strip widget with the same five click targets as the base widget. It has its own root id
 * and its own request codes. Summary text is skipped, so refreshes only rebuild the layout and its
 * actions.
 */
package com.dorvirix.app;

import android.content.Context;
import android.widget.RemoteViews;

public class DorvirixWidgetStripProvider extends DorvirixWidgetProvider {

    @Override
    protected int layoutResId() {
        return R.layout.dorvirix_widget_2x1;
    }

    @Override
    protected void configureCommonActions(Context context, RemoteViews views) {
        // The root and the home button both open the dashboard, so they need separate request
        // codes to keep separate PendingIntents.
        views.setOnClickPendingIntent(R.id.widget_strip_root, openIntent(context, 240, "dashboard", ""));
        views.setOnClickPendingIntent(R.id.widget_btn_expense, openIntent(context, 241, "impulse", "gasto"));
        views.setOnClickPendingIntent(R.id.widget_btn_qr, openIntent(context, 242, "impulse", "qr"));
        views.setOnClickPendingIntent(R.id.widget_btn_home, openIntent(context, 243, "dashboard", ""));
        views.setOnClickPendingIntent(R.id.widget_btn_lists, openIntent(context, 244, "shopping", ""));
    }

    @Override
    protected void applySummary(Context context, RemoteViews views, WidgetSummary summary) {
        // This widget shows no summary data.
    }
}
