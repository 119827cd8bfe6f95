/*
 * Runs under Robolectric against a local API server restarted for each test. It checks how a
 * session handed over through the page's notification bridge is saved, reported and used. Failed
 * fetches raise IOException carrying the HTTP status, while the saved session keeps serving
 * fallback text. Malformed session JSON never replaces the saved session.
 */
package com.dorvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private HttpServer api;

  @Before
  public void startApi() throws Exception {
    api = TestSupport.startApi();
  }

  @After
  public void stopApi() {
    api.stop(0);
  }

  @Test
  public void syncSessionSavesItAndRefreshesThePlacedWidgets() throws Exception {
    // Placed before any session exists, so the subtitle checked at the end can only come from the
    // refresh that syncSession sets off.
    View widget = TestSupport.place(DorvirixWidgetProvider.class);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    String status = (String) TestSupport.callBridge(activity, "DorvirixAndroidNotifications", "syncSession",
        TestSupport.session(api, TestSupport.TOKEN, TestSupport.HOUSE));
    assertEquals("casa-demo", new JSONObject(status).getString("houseId"));
    // getStatus reports the house name from the session JSON itself, not from the API.
    JSONObject later = new JSONObject((String) TestSupport.callBridge(activity, "DorvirixAndroidNotifications", "getStatus"));
    assertEquals("Minha casa", later.getString("houseName"));
    assertEquals(false, later.getBoolean("enabled"));

    // The house name the stand-in's summary gives, which only a fetch with the token brings.
    TestSupport.finishAppThreads();
    assertEquals("Casa Demo", WidgetsTest.text(widget, R.id.widget_subtitle));
  }

  @Test
  public void failedFetchesAndMalformedSessionsAreReported() throws Exception {
    // The server accepts only the token from its data folder, so it answers this one with 401.
    DorvirixAndroidSession.save(app, TestSupport.session(api, "wrong-token", TestSupport.HOUSE));
    IOException unauthorised = assertThrows(IOException.class,
        () -> DorvirixAndroidSession.getJson(app, "/houses/casa-demo/widget-summary"));
    assertTrue(unauthorised.getMessage().contains("401"));
    // Loading after the failed fetch still reports a session and keeps the saved house name.
    DorvirixWidgetProvider.WidgetSummary fallback = DorvirixWidgetProvider.WidgetSummary.load(app);
    assertTrue(fallback.hasSession);
    assertEquals("Minha casa", fallback.houseName);

    // encode turns casa/outra into a single path segment, so the route matches, but the server
    // refuses house ids containing a slash and answers 404.
    DorvirixAndroidSession.save(app, TestSupport.session(api, TestSupport.TOKEN, "casa/outra"));
    IOException unknown = assertThrows(IOException.class, () -> DorvirixAndroidSession.getJson(
        app, "/houses/" + DorvirixAndroidSession.encode(DorvirixAndroidSession.houseId(app)) + "/widget-summary"));
    assertTrue(unknown.getMessage().contains("404"));

    assertThrows(JSONException.class, () -> DorvirixAndroidSession.save(app, "{token:"));
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Non-JSON input leaves the session saved above in place, so the status still names
    // casa/outra.
    String status = (String) TestSupport.callBridge(activity, "DorvirixAndroidNotifications", "syncSession", "not json");
    assertEquals("casa/outra", new JSONObject(status).getString("houseId"));
  }
}
