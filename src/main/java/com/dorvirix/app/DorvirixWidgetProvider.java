/*
 * Drives the app's home-screen widgets in two passes: each update first pushes a layout that only
 * has click actions, then a background thread fetches a house summary and rebuilds every placed
 * instance of the provider with summary text. Subclasses change a widget by overriding
 * layoutResId, configureCommonActions and applySummary. buildViews combines the first two, and
 * refreshProvider adds the third. WidgetSummary loads the summary JSON through
 * DorvirixAndroidSession and turns it into short Portuguese labels, with placeholder text when
 * there is no session or the fetch fails.
 */
package com.dorvirix.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.Locale;

import org.json.JSONObject;

public class DorvirixWidgetProvider extends AppWidgetProvider {
    /**
     * FLAG_UPDATE_CURRENT makes a PendingIntent that already exists with the same request code and
     * action take the new extras. FLAG_IMMUTABLE stops the host app from changing the intent.
     */
    private static final int FLAG_IMMUTABLE_UPDATE = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id gets views with actions only, so the widget responds to taps before the summary
        // arrives.
        for (int appWidgetId : appWidgetIds) {
            appWidgetManager.updateAppWidget(appWidgetId, buildViews(context));
        }
        // getClass() is the runtime subclass, so the async refresh finds this provider's widgets
        // and uses its overrides.
        refreshProviderAsync(context, getClass());
    }

    @Override
    public void onEnabled(Context context) {
        // Runs when the first instance of this provider is placed, so the summary gets filled in
        // right away.
        refreshProviderAsync(context, getClass());
    }

    protected int layoutResId() {
        return R.layout.dorvirix_widget_2x2;
    }

    /**
     * Both onUpdate and refreshProvider start from this. Summary text is applied separately, so
     * views built here show only layout text.
     */
    protected RemoteViews buildViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layoutResId());
        configureCommonActions(context, views);
        return views;
    }

    /**
     * Without a session the subtitle is a fixed tagline instead of the house name.
     */
    protected void applySummary(Context context, RemoteViews views, WidgetSummary summary) {
        views.setTextViewText(R.id.widget_title, "Dorvirix.");
        views.setTextViewText(R.id.widget_subtitle, summary.hasSession ? summary.houseName : "Casa, dinheiro e rotina");
    }

    protected void configureCommonActions(Context context, RemoteViews views) {
        // Request codes must stay unique across every provider, since all of them target
        // MainActivity. In use: 100–104 here, 201, 220, 240–244, 300–309 and 400–406 in subclasses.
        views.setOnClickPendingIntent(R.id.widget_root, openIntent(context, 100, "dashboard", ""));
        // "gasto" and "qr" are action extras that go with the "impulse" view in MainActivity.
        views.setOnClickPendingIntent(R.id.widget_btn_expense, openIntent(context, 101, "impulse", "gasto"));
        views.setOnClickPendingIntent(R.id.widget_btn_qr, openIntent(context, 102, "impulse", "qr"));
        // This button and the root both open the dashboard, but they keep separate request codes
        // so their PendingIntents stay distinct.
        views.setOnClickPendingIntent(R.id.widget_btn_home, openIntent(context, 103, "dashboard", ""));
        views.setOnClickPendingIntent(R.id.widget_btn_lists, openIntent(context, 104, "shopping", ""));
    }

    protected PendingIntent openIntent(Context context, int requestCode, String view, String action) {
        Intent intent = new Intent(context, MainActivity.class);
        // Intent.filterEquals ignores extras, so putting the request code in the action keeps the
        // PendingIntent for each button separate from the others.
        intent.setAction("com.dorvirix.app.widget.OPEN." + requestCode);
        intent.putExtra(MainActivity.EXTRA_VIEW, view);
        intent.putExtra(MainActivity.EXTRA_ACTION, action);
        // CLEAR_TOP finishes any activities that sit above an existing MainActivity in its task,
        // so a tap always lands on MainActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context, requestCode, intent, FLAG_IMMUTABLE_UPDATE);
    }

    /**
     * Starts one refresh thread for each of the six provider classes. Providers with no placed
     * widgets return before any network call is made.
     */
    public static void refreshAllWidgets(Context context) {
        refreshProviderAsync(context, DorvirixWidgetSmallProvider.class);
        refreshProviderAsync(context, DorvirixWidgetQrProvider.class);
        refreshProviderAsync(context, DorvirixWidgetStripProvider.class);
        refreshProviderAsync(context, DorvirixWidgetProvider.class);
        refreshProviderAsync(context, DorvirixWidgetHomeProvider.class);
        refreshProviderAsync(context, DorvirixWidgetLargeProvider.class);
    }

    protected static void refreshProviderAsync(Context context, Class<? extends DorvirixWidgetProvider> providerClass) {
        // The thread keeps the application context rather than the caller's context, which may be
        // a short-lived receiver context.
        Context appContext = context.getApplicationContext();
        // A new thread is started on every call with no pooling. Overlapping refreshes of one
        // provider can run at the same time, and the last updateAppWidget call wins.
        new Thread(() -> refreshProvider(appContext, providerClass), "dorvirix-widget-refresh").start();
    }

    private static void refreshProvider(Context context, Class<? extends DorvirixWidgetProvider> providerClass) {
        // Any exception from reflection, the network or RemoteViews is swallowed, and the widgets
        // keep whatever views they already had.
        try {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, providerClass));
            if (ids == null || ids.length == 0) {
                return;
            }
            // Reflection needs a no-arg constructor in each subclass. The instance is used only
            // for its overridable methods.
            DorvirixWidgetProvider provider = providerClass.getDeclaredConstructor().newInstance();
            // One summary fetch is shared by every instance of this provider.
            WidgetSummary summary = WidgetSummary.load(context);
            for (int id : ids) {
                // Each id gets fresh views with the click actions rebuilt, because updateAppWidget
                // replaces the widget's whole view state.
                RemoteViews views = provider.buildViews(context);
                provider.applySummary(context, views, summary);
                manager.updateAppWidget(id, views);
            }
        } catch (Exception ignored) {
            // Refresh failures are ignored.
        }
    }

    /**
     * An immutable snapshot of the summary JSON. Counts default to 0, and money fields are
     * preformatted strings that are empty when there is no positive amount. The accessors below
     * turn these fields into the widget labels.
     */
    protected static class WidgetSummary {
        final boolean hasSession;
        final String houseName;
        final int overdueCount;
        final String overdueMoney;
        final int dueTodayCount;
        final String dueTodayMoney;
        final String nextDueTitle;
        final String nextDueDate;
        final String nextDueMoney;
        final int incomeTodayCount;
        final String incomeTodayMoney;
        final String shoppingName;
        final String shoppingMoney;
        final int lowStockCount;

        /**
         * Missing sub-objects or keys become 0 or "", so any JSON object, even an empty one, gives
         * a complete summary.
         */
        WidgetSummary(Context context, JSONObject root, boolean hasSession) {
            this.hasSession = hasSession;
            // A non-empty house_name in the payload wins. Otherwise the name stored in the session
            // is used.
            houseName = opt(root, "house_name", DorvirixAndroidSession.houseName(context));

            JSONObject overdue = root.optJSONObject("overdue");
            JSONObject dueToday = root.optJSONObject("due_today");
            JSONObject incomeToday = root.optJSONObject("income_today");
            JSONObject nextDue = root.optJSONObject("next_due");
            JSONObject shopping = root.optJSONObject("shopping");

            overdueCount = overdue == null ? 0 : overdue.optInt("count", 0);
            overdueMoney = money(overdue);
            dueTodayCount = dueToday == null ? 0 : dueToday.optInt("count", 0);
            dueTodayMoney = money(dueToday);
            nextDueTitle = nextDue == null ? "" : opt(nextDue, "title", "");
            // shortDate turns a yyyy-MM-dd prefix into dd/MM.
            nextDueDate = nextDue == null ? "" : shortDate(nextDue.optString("date", ""));
            // next_due and shopping carry amount or total directly with a currency. The
            // overdue-style blocks go through money(JSONObject), which also checks for a null
            // total.
            nextDueMoney = nextDue == null ? "" : money(nextDue.optDouble("amount", 0), nextDue.optString("currency", ""));
            incomeTodayCount = incomeToday == null ? 0 : incomeToday.optInt("count", 0);
            incomeTodayMoney = money(incomeToday);
            shoppingName = shopping == null ? "" : opt(shopping, "name", "");
            shoppingMoney = shopping == null ? "" : money(shopping.optDouble("total", 0), shopping.optString("currency", ""));
            lowStockCount = root.optInt("low_stock_count", 0);
        }

        /**
         * Makes a blocking network call on the caller's thread. After a failed fetch, hasSession
         * is checked again. A signed-in user with a failed fetch then sees defaults such as
         * "Contas" / "Nada urgente" instead of "Abrir app".
         */
        static WidgetSummary load(Context context) {
            try {
                if (!DorvirixAndroidSession.hasSession(context)) {
                    return empty(context, false);
                }
                // The house id is URL-encoded before it goes into the path.
                String path = "/houses/" + DorvirixAndroidSession.encode(DorvirixAndroidSession.houseId(context)) + "/widget-summary";
                String payload = DorvirixAndroidSession.getJson(context, path);
                return new WidgetSummary(context, new JSONObject(payload), true);
            } catch (Exception error) {
                return empty(context, DorvirixAndroidSession.hasSession(context));
            }
        }

        /**
         * The root gets only house_name, so the constructor's defaults fill in everything else. If
         * the put fails, the constructor still falls back to the session house name.
         */
        static WidgetSummary empty(Context context, boolean hasSession) {
            JSONObject root = new JSONObject();
            try { root.put("house_name", DorvirixAndroidSession.houseName(context)); } catch (Exception ignored) {}
            return new WidgetSummary(context, root, hasSession);
        }

        /**
         * Priority is no session, then overdue, then due today, then the next due item, then the
         * default. dueDetail follows the same order so the title and the detail describe the same
         * item.
         */
        String dueTitle() {
            if (!hasSession) return "Abrir app";
            if (overdueCount > 0) return "Em atraso";
            if (dueTodayCount > 0) return "Vence hoje";
            if (!nextDueTitle.isEmpty()) return "Próxima conta";
            return "Contas";
        }

        String dueDetail() {
            if (!hasSession) return "Sincronizar sessão";
            // For example, overdueCount 2 with overdueMoney "R$ 150" gives "2 · R$ 150".
            if (overdueCount > 0) return countMoney(overdueCount, overdueMoney);
            if (dueTodayCount > 0) return countMoney(dueTodayCount, dueTodayMoney);
            // An empty nextDueDate leaves the text starting with " · ".
            if (!nextDueTitle.isEmpty()) return nextDueDate + " · " + compact(nextDueTitle, 18);
            return "Nada urgente";
        }

        String dueCompact() {
            return dueTitle() + ": " + dueDetail();
        }

        /**
         * Priority is low stock, then income today, then the active shopping list. importantDetail
         * checks in the same order.
         */
        String importantTitle() {
            if (!hasSession) return "Configurar";
            if (lowStockCount > 0) return "Estoque baixo";
            if (incomeTodayCount > 0) return "Entradas hoje";
            if (!shoppingName.isEmpty()) return "Lista ativa";
            return "Importante";
        }

        String importantDetail() {
            if (!hasSession) return "Entra no app";
            // 1 gives "1 produto" and 3 gives "3 produtos".
            if (lowStockCount > 0) return lowStockCount + " produto" + (lowStockCount == 1 ? "" : "s");
            if (incomeTodayCount > 0) return countMoney(incomeTodayCount, incomeTodayMoney);
            if (!shoppingName.isEmpty()) return compact(shoppingName, 20);
            return "Tudo em dia";
        }

        String shoppingCompact() {
            if (!hasSession) return "Listas";
            // A 12-character list name becomes its first 7 characters plus "...".
            return shoppingName.isEmpty() ? "Sem lista" : compact(shoppingName, 10);
        }

        String stockCompact() {
            if (!hasSession) return "STK";
            return lowStockCount > 0 ? "STK " + lowStockCount : "STK ok";
        }

        /**
         * There is no session check here. An empty summary has count 0, so it shows "Entradas",
         * and financeCompact likewise falls to "Saidas".
         */
        String incomeCompact() {
            return incomeTodayCount > 0 ? "Entr. " + incomeTodayMoney : "Entradas";
        }

        String financeCompact() {
            if (overdueCount > 0) return "Atraso " + overdueCount;
            if (dueTodayCount > 0) return "Hoje " + dueTodayCount;
            return "Saidas";
        }

        String stockTitle() {
            return lowStockCount > 0 ? "Estoque baixo" : "Estoque";
        }

        String stockDetail() {
            if (!hasSession) return "Sincronizar sessão";
            return lowStockCount > 0 ? lowStockCount + " produto" + (lowStockCount == 1 ? "" : "s") : "Sem alerta";
        }

        String incomeTitle() {
            return "Entradas";
        }

        String incomeDetail() {
            if (!hasSession) return "Abrir app";
            return incomeTodayCount > 0 ? countMoney(incomeTodayCount, incomeTodayMoney) : "Nada hoje";
        }

        String shoppingTitle() {
            return "Lista pendente";
        }

        String shoppingDetail() {
            if (!hasSession) return "Abrir app";
            if (shoppingName.isEmpty()) return "Nenhuma ativa";
            String base = compact(shoppingName, 18);
            // The money part and its separator are added only when shoppingMoney is non-empty.
            return shoppingMoney.isEmpty() ? base : base + " · " + shoppingMoney;
        }

        private static String countMoney(int count, String money) {
            // With empty money only the count is shown, for example "3".
            return money.isEmpty() ? String.valueOf(count) : count + " · " + money;
        }

        private static String money(JSONObject info) {
            // isNull is true for both a missing key and a JSON null, so either one gives "".
            if (info == null || info.isNull("total")) return "";
            return money(info.optDouble("total", 0), info.optString("currency", ""));
        }

        /**
         * Amounts of zero or less give "". Amounts of 100 or more are rounded to whole units, and
         * smaller ones keep two decimals with a dot. For example, 1234.4 BRL gives "R$ 1234", 12.5
         * EUR gives "12.50€", 12.5 USD gives "12.50 USD", and 12.5 with no currency gives "12.50".
         */
        private static String money(double amount, String currency) {
            if (amount <= 0) return "";
            String formatted = amount >= 100
                    ? String.format(Locale.US, "%.0f", amount)
                    : String.format(Locale.US, "%.2f", amount);
            if ("BRL".equals(currency)) return "R$ " + formatted;
            if ("EUR".equals(currency)) return formatted + "€";
            return formatted + (currency.isEmpty() ? "" : " " + currency);
        }

        private static String shortDate(String value) {
            // Strings shorter than 10 characters give "". Longer strings are sliced at fixed
            // positions without any validation.
            if (value == null || value.length() < 10) return "";
            return value.substring(8, 10) + "/" + value.substring(5, 7);
        }

        private static String opt(JSONObject root, String key, String fallback) {
            // Missing keys and empty values both fall back.
            String value = root == null ? "" : root.optString(key, "");
            return value == null || value.isEmpty() ? fallback : value;
        }

        /**
         * Longer values are cut to exactly max characters, ending in "...". For example, with max
         * 18 a 25-character name keeps 15 characters plus "...". Math.max keeps at least one
         * character when max is below 4.
         */
        private static String compact(String value, int max) {
            if (value == null) return "";
            if (value.length() <= max) return value;
            return value.substring(0, Math.max(1, max - 3)) + "...";
        }
    }
}
