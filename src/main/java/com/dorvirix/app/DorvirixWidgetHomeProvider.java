/*
 * Binds the home-screen widget layout for the shared widget provider: it names the layout, wires
 * seven tap targets through openIntent with their own request codes (400 to 406), and fills the
 * title, subtitle and the due and important sections from the summary. Without a session, the
 * subtitle asks the user to open the app instead of showing the house name.
 */
package com.dorvirix.app;

import android.content.Context;
import android.widget.RemoteViews;

public class DorvirixWidgetHomeProvider extends DorvirixWidgetProvider {
  @Override
  protected int layoutResId() {
    return R.layout.dorvirix_widget_home;
  }

  @Override
  protected void configureCommonActions(Context context, RemoteViews views) {
    // Each target has its own request code, so the root and the home button, which both open
    // "dashboard", still pass different codes to openIntent.
    views.setOnClickPendingIntent(R.id.widget_home_root, openIntent(context, 400, "dashboard", ""));
    views.setOnClickPendingIntent(R.id.widget_home_due, openIntent(context, 401, "debts", ""));
    views.setOnClickPendingIntent(R.id.widget_home_important, openIntent(context, 402, "calendar", ""));
    views.setOnClickPendingIntent(R.id.widget_btn_expense, openIntent(context, 403, "impulse", "gasto"));
    views.setOnClickPendingIntent(R.id.widget_btn_qr, openIntent(context, 404, "impulse", "qr"));
    views.setOnClickPendingIntent(R.id.widget_btn_home, openIntent(context, 405, "dashboard", ""));
    views.setOnClickPendingIntent(R.id.widget_btn_lists, openIntent(context, 406, "shopping", ""));
  }

  @Override
  protected void applySummary(Context context, RemoteViews views, WidgetSummary summary) {
    views.setTextViewText(R.id.widget_home_title, "Dorvirix.");
    views.setTextViewText(R.id.widget_home_subtitle, summary.hasSession ? summary.houseName : "Abre o app para sincronizar");
    views.setTextViewText(R.id.widget_home_due_title, summary.dueTitle());
    views.setTextViewText(R.id.widget_home_due_detail, summary.dueDetail());
    views.setTextViewText(R.id.widget_home_important_title, summary.importantTitle());
    views.setTextViewText(R.id.widget_home_important_detail, summary.importantDetail());
  }
}
