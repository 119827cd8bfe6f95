/*
 * Robolectric tests of the native notifications against a local HTTP API started by TestSupport.
 * Activating through the DorvirixAndroidNotifications bridge stores the session, creates the alert
 * channel, schedules alarms for 8, 14 and 21 and asks for POST_NOTIFICATIONS. Firing an alarm runs
 * the receiver, which fetches that hour's items from the API and posts each as a tagged
 * notification. Every bridge call returns a JSON status string, and the receiver's outcome is read
 * from the session preferences keys last_run and last_error. A fresh server and activity are
 * created before each test and the server is stopped after it.
 */
package com.dorvirix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
  private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
  private final SharedPreferences prefs = DorvirixAndroidSession.prefs(app);
  private HttpServer api;
  private MainActivity activity;

  @Before
  public void start() throws Exception {
    api = TestSupport.startApi();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @After
  public void stopApi() {
    // Stops the server without waiting, so one test's requests cannot reach the next test's
    // server.
    api.stop(0);
  }

  private JSONObject page(String method, Object... args) throws Exception {
    Object status = TestSupport.callBridge(activity, "DorvirixAndroidNotifications", method, args);
    return new JSONObject((String) status);
  }

  private JSONObject activate(String token) throws Exception {
    return page("activate", TestSupport.session(api, token, TestSupport.HOUSE));
  }

  /**
   * Collects each scheduled alarm's hour of day, checking that every trigger lies within the next
   * 24 hours, and sorts them for comparison.
   */
  private List<Integer> alarmHours() {
    List<Integer> hours = new ArrayList<>();
    Calendar calendar = Calendar.getInstance();
    for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      calendar.setTimeInMillis(alarm.getTriggerAtMs());
      assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
      assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY);
      hours.add(calendar.get(Calendar.HOUR_OF_DAY));
    }
    hours.sort(null);
    return hours;
  }

  /** Fires the hour's alarm as AlarmManager does and lets the receiver's work finish. */
  private void fire(int hour) throws Exception {
    // Picks the alarm whose PendingIntent carries the wanted "hour" extra; the last match wins if
    // several do.
    ScheduledAlarm due = null;
    for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
      if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("hour", -1) == hour) due = alarm;
    }
    alarms.fireAlarm(due);
    // The receiver's fetch and posting run off the main thread, so the test waits for those
    // threads before looking at the results.
    TestSupport.finishAppThreads();
  }

  private List<String> postedTags() {
    List<String> tags = new ArrayList<>();
    for (StatusBarNotification posted : notifications.getActiveNotifications()) tags.add(posted.getTag());
    tags.sort(null);
    return tags;
  }

  @Test
  public void activateSchedulesTheThreeAlarmsAndAsksForPermission() throws Exception {
    JSONObject status = activate(TestSupport.TOKEN);
    assertTrue(status.getBoolean("enabled"));
    assertEquals("casa-demo", status.getString("houseId"));
    // Without the permission the status says "denied", yet the alarms are scheduled and the
    // permission is requested anyway.
    assertEquals("denied", status.getString("permission"));
    assertNotNull(notifications.getNotificationChannel("dorvirix_alerts"));
    assertEquals(List.of(8, 14, 21), alarmHours());
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(activity).getLastRequestedPermission().requestedPermissions);
  }

  @Test
  public void deactivateCancelsTheAlarms() throws Exception {
    activate(TestSupport.TOKEN);
    JSONObject status = page("deactivate");
    assertEquals(false, status.getBoolean("enabled"));
    assertTrue(alarms.getScheduledAlarms().isEmpty());
  }

  @Test
  public void testPostsTheTestNotificationOnceAllowed() throws Exception {
    // Before the permission is granted, test posts nothing and requests POST_NOTIFICATIONS; once
    // granted, it posts the "native-test" notification.
    page("test");
    assertTrue(postedTags().isEmpty());
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    page("test");
    assertEquals(List.of("native-test"), postedTags());
  }

  @Test
  public void openSettingsShowsTheAppDetailsScreen() throws Exception {
    TestSupport.callBridge(activity, "DorvirixAndroidNotifications", "openSettings");
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:com.dorvirix.app", settings.getDataString());
  }

  @Test
  public void theAlarmPostsTheHoursDigestAndItsTapOpensTheView() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    activate(TestSupport.TOKEN);
    // The 14:00 run posts the two items the test API returns, records last_run, resets last_error
    // to "" and re-arms the same three hours.
    fire(14);

    assertEquals(List.of("contas-atraso", "lista-compras"), postedTags());
    assertTrue(prefs.getLong("last_run", 0) > 0);
    assertEquals("", prefs.getString("last_error", "?"));
    assertEquals(List.of(8, 14, 21), alarmHours());

    StatusBarNotification debts = notifications.getActiveNotifications()[0];
    for (StatusBarNotification posted : notifications.getActiveNotifications()) {
      if (posted.getTag().equals("contas-atraso")) debts = posted;
    }
    // The tap intent saved in contentIntent opens MainActivity on the debts view.
    Intent tap = shadowOf(debts.getNotification().contentIntent).getSavedIntent();
    MainActivity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
    assertEquals("https://webapp.example/app/dashboard?startview=debts",
        shadowOf(TestSupport.webView(opened)).getLastLoadedUrl());
  }

  @Test
  public void itemsPostOnceAndFailuresOrDisablingAreRecorded() throws Exception {
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    activate(TestSupport.TOKEN);
    fire(14);
    notifications.cancelAll();
    // The same hour's items are not posted twice, even after the earlier ones were cleared; the
    // 8:00 run then posts its own item.
    fire(14);
    assertTrue(postedTags().isEmpty());
    fire(8);
    assertEquals(List.of("bom-dia"), postedTags());

    // Reactivating with a token the API rejects makes the next run record the HTTP status, "HTTP
    // 401", as last_error.
    activate("wrong-token");
    fire(21);
    assertEquals("HTTP 401", prefs.getString("last_error", ""));

    // An alarm that still fires after deactivate fetches nothing and re-arms nothing.
    page("deactivate");
    // Resets both keys so any write by the stray broadcast would show.
    prefs.edit().putString("last_error", "").putLong("last_run", 0).apply();
    app.sendBroadcast(new Intent(app, DorvirixNativeNotifications.DorvirixNotificationAlarmReceiver.class)
        .putExtra("hour", 21));
    TestSupport.finishAppThreads();
    assertEquals(0, alarms.getScheduledAlarms().size());
    assertEquals("", prefs.getString("last_error", "?"));
    assertEquals(0, prefs.getLong("last_run", -1));

    // Malformed session JSON still returns a status, with a non-empty lastError.
    JSONObject status = page("activate", "{not json");
    assertTrue(status.getString("lastError").length() > 0);
  }
}
