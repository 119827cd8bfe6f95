/*
 * Binds the large 4x4 widget layout for the shared widget provider, using the same tap targets and
 * request-code scheme as the home widget but numbered 300 to 309. The extra cards are for due
 * items, stock, income and shopping. It writes a title and a detail line for each card from the
 * summary, and it joins the important title and detail into a single "now" line. Without a
 * session, the subtitle shows a fixed tagline in place of the house name.
 */
package com.dorvirix.app;

import android.content.Context;
import android.widget.RemoteViews;

public class DorvirixWidgetLargeProvider extends DorvirixWidgetProvider {
  @Override
  protected int layoutResId() {
    return R.layout.dorvirix_widget_4x4;
  }

  @Override
  protected void configureCommonActions(Context context, RemoteViews views) {
    views.setOnClickPendingIntent(R.id.widget_large_root, openIntent(context, 300, "dashboard", ""));
    views.setOnClickPendingIntent(R.id.widget_btn_dashboard, openIntent(context, 301, "dashboard", ""));
    views.setOnClickPendingIntent(R.id.widget_btn_expense, openIntent(context, 302, "impulse", "gasto"));
    views.setOnClickPendingIntent(R.id.widget_btn_qr, openIntent(context, 303, "impulse", "qr"));
    views.setOnClickPendingIntent(R.id.widget_btn_home, openIntent(context, 304, "dashboard", ""));
    views.setOnClickPendingIntent(R.id.widget_btn_lists, openIntent(context, 305, "shopping", ""));
    views.setOnClickPendingIntent(R.id.widget_large_due_card, openIntent(context, 306, "debts", ""));
    views.setOnClickPendingIntent(R.id.widget_large_stock_card, openIntent(context, 307, "pantry", ""));
    // The income card passes the view name "incomes", with the same request-code pattern as the
    // other cards.
    views.setOnClickPendingIntent(R.id.widget_large_income_card, openIntent(context, 308, "incomes", ""));
    views.setOnClickPendingIntent(R.id.widget_large_shopping_card, openIntent(context, 309, "shopping", ""));
  }

  @Override
  protected void applySummary(Context context, RemoteViews views, WidgetSummary summary) {
    views.setTextViewText(R.id.widget_large_title, "Dorvirix.");
    views.setTextViewText(R.id.widget_large_subtitle, summary.hasSession ? summary.houseName : "Casa, dinheiro e rotina");
    // The middle dot joins the two summary parts into one line, as in "title · detail".
    views.setTextViewText(R.id.widget_large_now, summary.importantTitle() + " · " + summary.importantDetail());
    views.setTextViewText(R.id.widget_large_due_title, summary.dueTitle());
    views.setTextViewText(R.id.widget_large_due_detail, summary.dueDetail());
    views.setTextViewText(R.id.widget_large_stock_title, summary.stockTitle());
    views.setTextViewText(R.id.widget_large_stock_detail, summary.stockDetail());
    views.setTextViewText(R.id.widget_large_income_title, summary.incomeTitle());
    views.setTextViewText(R.id.widget_large_income_detail, summary.incomeDetail());
    views.setTextViewText(R.id.widget_large_shopping_title, summary.shoppingTitle());
    views.setTextViewText(R.id.widget_large_shopping_detail, summary.shoppingDetail());
  }
}
