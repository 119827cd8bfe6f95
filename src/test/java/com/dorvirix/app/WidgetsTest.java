/*
 * Robolectric tests of the six widget providers, each placed through TestSupport, which runs its
 * summary refresh. The tests either read the rendered text or tap views and check the dashboard
 * query that MainActivity loads for the launched intent. With a saved session the texts come from
 * the local API server's summary; without one they prompt to open the app. The last two tests
 * build WidgetSummary straight from JSON to pin down which field fills the due and important
 * slots, and how money, names and dates are formatted.
 */
package com.dorvirix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Throws ClassCastException if the id names a view that is not a TextView; SessionTest reuses
   * this helper.
   */
  static String text(View widget, int id) {
    return ((TextView) widget.findViewById(id)).getText().toString();
  }

  /** Taps the view and returns the URL that MainActivity loads for the intent it was sent. */
  private String tap(View widget, int id) {
    // The click fires the widget's pending intent; getNextStartedActivity takes that intent off
    // Robolectric's queue, so each tap sees only its own.
    widget.findViewById(id).performClick();
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, started).setup().get();
    // Stripping the dashboard URL prefix leaves only the query, such as startview=shopping. A URL
    // with another prefix stays whole and fails the assertion showing the full URL.
    return shadowOf(TestSupport.webView(activity)).getLastLoadedUrl().replace("https://webapp.example/app/dashboard?", "");
  }

  /** Places the widget, then taps each view given with the view/action it must open. */
  private void assertTaps(Class<? extends DorvirixWidgetProvider> provider, Object... viewsAndOpened) throws Exception {
    View widget = TestSupport.place(provider);
    // Arguments alternate between view id and expected view. An odd count ends in
    // ArrayIndexOutOfBoundsException, and an id not passed as an int fails the cast.
    for (int i = 0; i < viewsAndOpened.length; i += 2) {
      assertEquals("startview=" + viewsAndOpened[i + 1], tap(widget, (int) viewsAndOpened[i]));
    }
  }

  @Test
  public void eachWidgetOpensTheViewOfTheButtonTapped() throws Exception {
    String gasto = "impulse&widgetAction=gasto";
    String qr = "impulse&widgetAction=qr";
    assertTaps(DorvirixWidgetSmallProvider.class, R.id.widget_small_root, gasto);
    assertTaps(DorvirixWidgetQrProvider.class, R.id.widget_qr_root, qr);
    assertTaps(DorvirixWidgetStripProvider.class, R.id.widget_strip_root, "dashboard", R.id.widget_btn_expense, gasto,
        R.id.widget_btn_qr, qr, R.id.widget_btn_home, "dashboard", R.id.widget_btn_lists, "shopping");
    assertTaps(DorvirixWidgetProvider.class, R.id.widget_root, "dashboard", R.id.widget_btn_expense, gasto,
        R.id.widget_btn_qr, qr, R.id.widget_btn_home, "dashboard", R.id.widget_btn_lists, "shopping");
    // The home widget adds its due card, opening debts, and its important card, opening calendar.
    assertTaps(DorvirixWidgetHomeProvider.class, R.id.widget_home_root, "dashboard", R.id.widget_home_due, "debts",
        R.id.widget_home_important, "calendar", R.id.widget_btn_expense, gasto, R.id.widget_btn_qr, qr,
        R.id.widget_btn_home, "dashboard", R.id.widget_btn_lists, "shopping");
    assertTaps(DorvirixWidgetLargeProvider.class, R.id.widget_large_root, "dashboard", R.id.widget_btn_dashboard, "dashboard",
        R.id.widget_btn_expense, gasto, R.id.widget_btn_qr, qr, R.id.widget_btn_home, "dashboard",
        R.id.widget_btn_lists, "shopping", R.id.widget_large_due_card, "debts", R.id.widget_large_stock_card, "pantry",
        R.id.widget_large_income_card, "incomes", R.id.widget_large_shopping_card, "shopping");
  }

  @Test
  public void withASessionTheWidgetsShowTheApiSummary() throws Exception {
    // The class has no @Before, so the server is started here and stopped in finally, even when an
    // assertion fails.
    HttpServer api = TestSupport.startApi();
    try {
      // Saved before placing, so each placement's refresh fetches the summary with this token.
      DorvirixAndroidSession.save(app, TestSupport.session(api, TestSupport.TOKEN, TestSupport.HOUSE));
      View medium = TestSupport.place(DorvirixWidgetProvider.class);
      View home = TestSupport.place(DorvirixWidgetHomeProvider.class);
      View large = TestSupport.place(DorvirixWidgetLargeProvider.class);

      assertEquals("Dorvirix.", text(medium, R.id.widget_title));
      assertEquals("Casa Demo", text(medium, R.id.widget_subtitle));
      assertEquals("Casa Demo", text(home, R.id.widget_home_subtitle));
      assertEquals("Em atraso", text(home, R.id.widget_home_due_title));
      // Shows the count, then the BRL total rounded to whole reais, as in moneyAndHouseNameFormats
      // where 1234.56 becomes 1235.
      assertEquals("2 · R$ 151", text(home, R.id.widget_home_due_detail));
      assertEquals("Estoque baixo", text(home, R.id.widget_home_important_title));
      assertEquals("3 produtos", text(home, R.id.widget_home_important_detail));
      assertEquals("Estoque baixo · 3 produtos", text(large, R.id.widget_large_now));
      assertEquals("2 · R$ 151", text(large, R.id.widget_large_due_detail));
      assertEquals("1 · R$ 2500", text(large, R.id.widget_large_income_detail));
      // Detail texts cut names to 15 characters plus ..., here giving Supermercado se.
      assertEquals("Supermercado se... · R$ 320", text(large, R.id.widget_large_shopping_detail));
    } finally {
      api.stop(0);
    }
  }

  @Test
  public void withoutASessionTheWidgetsPromptToOpenTheApp() throws Exception {
    View medium = TestSupport.place(DorvirixWidgetProvider.class);
    View home = TestSupport.place(DorvirixWidgetHomeProvider.class);
    View large = TestSupport.place(DorvirixWidgetLargeProvider.class);
    assertEquals("Casa, dinheiro e rotina", text(medium, R.id.widget_subtitle));
    assertEquals("Abre o app para sincronizar", text(home, R.id.widget_home_subtitle));
    assertEquals("Configurar · Entra no app", text(large, R.id.widget_large_now));

    assertEquals("Abrir app", text(home, R.id.widget_home_due_title));
    assertEquals("Sincronizar sessão", text(home, R.id.widget_home_due_detail));
    assertEquals("Sincronizar sessão", text(large, R.id.widget_large_stock_detail));
    assertEquals("Abrir app", text(large, R.id.widget_large_shopping_detail));
  }

  private DorvirixWidgetProvider.WidgetSummary summary(String json) throws Exception {
    // Builds the summary from JSON directly, skipping the HTTP fetch, so each case can set single
    // fields.
    return new DorvirixWidgetProvider.WidgetSummary(app, new JSONObject(json), true);
  }

  @Test
  public void dueAndImportantFollowTheirPriorityOrder() throws Exception {
    String next = "\"next_due\":{\"title\":\"Condominio do predio\",\"date\":\"2026-12-05T10:00\"}";
    DorvirixWidgetProvider.WidgetSummary nextOnly = summary("{" + next + "}");
    assertEquals("Próxima conta", nextOnly.dueTitle());
    // The date 2026-12-05T10:00 is shown as day/month 05/12, and the title is cut to 15 characters
    // plus ...
    assertEquals("05/12 · Condominio do p...", nextOnly.dueDetail());
    // due_today outranks next_due; with no total, only its count is shown.
    DorvirixWidgetProvider.WidgetSummary today = summary("{" + next + ",\"due_today\":{\"count\":1}}");
    assertEquals("Vence hoje", today.dueTitle());
    assertEquals("1", today.dueDetail());
    assertEquals("Hoje 1", today.financeCompact());

    // A next_due with no title and a year-only date gives the nothing-urgent texts, and with no
    // other keys each slot shows its empty state.
    DorvirixWidgetProvider.WidgetSummary quiet = summary("{\"next_due\":{\"date\":\"2026\"}}");
    assertEquals("Contas: Nada urgente", quiet.dueCompact());
    assertEquals("Importante", quiet.importantTitle());
    assertEquals("Tudo em dia", quiet.importantDetail());
    assertEquals("Sem lista", quiet.shoppingCompact());
    assertEquals("STK ok", quiet.stockCompact());

    // With nothing else pending, the active list fills the important slot; the compact text keeps
    // 7 characters plus ...
    DorvirixWidgetProvider.WidgetSummary list = summary("{\"shopping\":{\"name\":\"Supermercado central\"}}");
    assertEquals("Lista ativa", list.importantTitle());
    assertEquals("Superme...", list.shoppingCompact());
    // income_today outranks shopping. A total with no currency shows two decimals and no symbol,
    // so 45.5 becomes 45.50.
    DorvirixWidgetProvider.WidgetSummary income = summary(
        "{\"shopping\":{\"name\":\"Feira\"},\"income_today\":{\"count\":2,\"total\":45.5}}");
    assertEquals("Entradas hoje", income.importantTitle());
    assertEquals("2 · 45.50", income.importantDetail());
    assertEquals("Entr. 45.50", income.incomeCompact());
    // low_stock_count outranks income_today, and a count of 1 takes the singular produto where 3
    // gave produtos.
    DorvirixWidgetProvider.WidgetSummary stock = summary("{\"low_stock_count\":1,\"income_today\":{\"count\":2}}");
    assertEquals("1 produto", stock.importantDetail());
    assertEquals("STK 1", stock.stockCompact());
  }

  @Test
  public void moneyAndHouseNameFormats() throws Exception {
    // BRL puts R$ before a whole-number total, EUR puts € after two decimals, and USD follows two
    // decimals with its code. A zero or null total leaves only the count.
    assertEquals("3 · R$ 1235", summary("{\"overdue\":{\"count\":3,\"total\":1234.56,\"currency\":\"BRL\"}}").dueDetail());
    assertEquals("3 · 45.50€", summary("{\"overdue\":{\"count\":3,\"total\":45.5,\"currency\":\"EUR\"}}").dueDetail());
    assertEquals("3 · 45.50 USD", summary("{\"overdue\":{\"count\":3,\"total\":45.5,\"currency\":\"USD\"}}").dueDetail());
    assertEquals("3", summary("{\"overdue\":{\"count\":3,\"total\":0,\"currency\":\"BRL\"}}").dueDetail());
    assertEquals("3", summary("{\"overdue\":{\"count\":3,\"total\":null}}").dueDetail());
    assertEquals("Atraso 3", summary("{\"overdue\":{\"count\":3}}").financeCompact());

    // Saves a session with no apiBase. An empty house_name falls back to the saved Minha casa,
    // while a non-empty one wins.
    DorvirixAndroidSession.save(app, "{\"token\":\"t\",\"houseId\":\"h\",\"houseName\":\"Minha casa\"}");
    assertEquals("Minha casa", summary("{\"house_name\":\"\"}").houseName);
    assertEquals("Casa Demo", summary("{\"house_name\":\"Casa Demo\"}").houseName);
  }
}
