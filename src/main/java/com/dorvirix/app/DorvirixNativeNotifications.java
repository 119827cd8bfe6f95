/*
 * Schedules three daily wake-up alarms, at 8, 14 and 21 o'clock, and turns each firing into native
 * notifications fetched from the server's digest for the active house. The alarm starts the nested
 * receiver, which runs the due check on a background thread and then re-arms the same hour for the
 * next day. All state lives in the preferences returned by DorvirixAndroidSession.prefs: the
 * "enabled" flag gates scheduling, re-arming and checks, "last_run" and "last_error" feed
 * statusJson, and per-tag "shown_" keys stop repeats. Because every scheduling path returns early
 * while disabled, activate must set the flag before it calls scheduleAll.
 */
package com.dorvirix.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DorvirixNativeNotifications {
  private static final String CHANNEL_ID = "dorvirix_alerts";
  private static final String CHANNEL_NAME = "Alertas Dorvirix";
  private static final String PREFS = "dorvirix_native_notifications";
  /**
   * Offset shared by alarm request codes (7800 plus the hour, so 7808, 7814 and 7821) and
   * notification request codes (7800 plus 0 to 99999 from the tag hash).
   */
  private static final int BASE_REQUEST = 7800;
  /**
   * Each entry gets its own alarm, and cancelAll walks this same array, so an hour removed here is
   * no longer cancelled by it.
   */
  private static final int[] HOURS = new int[] {8, 14, 21};

  private DorvirixNativeNotifications() {}

  /**
   * Skips creation when the channel already exists, so a later change to the name or description
   * does not reach a channel that was created earlier.
   */
  public static void ensureChannel(Context context) {
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;
    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
    channel.setDescription("Resumos e alertas automáticos da tua casa");
    manager.createNotificationChannel(channel);
  }

  /**
   * Below Android 13 there is no runtime notification permission, so posting counts as allowed.
   */
  public static boolean hasPermission(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
    return context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Unset preferences read as false, 0 and "". An exception from put is swallowed, so the caller
   * may receive a partly filled object rather than an error.
   */
  public static String statusJson(Context context) {
    SharedPreferences prefs = prefs(context);
    JSONObject json = new JSONObject();
    try {
      json.put("available", true);
      json.put("enabled", prefs.getBoolean("enabled", false));
      json.put("permission", hasPermission(context) ? "granted" : "denied");
      json.put("houseId", DorvirixAndroidSession.houseId(context));
      json.put("houseName", DorvirixAndroidSession.houseName(context));
      json.put("lastRun", prefs.getLong("last_run", 0));
      json.put("lastError", prefs.getString("last_error", ""));
    } catch (Exception ignored) {}
    return json.toString();
  }

  /**
   * The session is saved before "enabled" is set, so if saving throws, the flag stays off and only
   * last_error changes. scheduleAll runs last because it reads the flag that the edit just set.
   */
  public static void activate(Context context, String sessionJson) {
    try {
      DorvirixAndroidSession.save(context, sessionJson);
      prefs(context).edit().putBoolean("enabled", true).putString("last_error", "").apply();
      ensureChannel(context);
      scheduleAll(context);
    } catch (Exception error) {
      prefs(context).edit().putString("last_error", error.getMessage()).apply();
    }
  }

  /**
   * The flag is cleared before cancelling, so a receiver that is running now sees it in
   * scheduleHour and does not re-arm after the cancel.
   */
  public static void deactivate(Context context) {
    prefs(context).edit().putBoolean("enabled", false).apply();
    cancelAll(context);
  }

  public static void scheduleAll(Context context) {
    if (!prefs(context).getBoolean("enabled", false)) return;
    for (int hour : HOURS) scheduleHour(context, hour);
  }

  public static void cancelAll(Context context) {
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager == null) return;
    // pendingAlarm rebuilds an intent with the same action, component and request code, which
    // matches the registered alarm and lets cancel remove it.
    for (int hour : HOURS) alarmManager.cancel(pendingAlarm(context, hour));
  }

  public static void scheduleHour(Context context, int hour) {
    // The alarm receiver re-arms through here, so a deactivate during its run stops the chain.
    if (!prefs(context).getBoolean("enabled", false)) return;
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager == null) return;
    long trigger = nextTriggerMillis(hour);
    // This is a one-shot alarm that may fire in idle mode. Nothing repeats it, so the receiver's
    // call back into scheduleHour is what keeps each hour going day after day.
    alarmManager.setAndAllowWhileIdle(
        AlarmManager.RTC_WAKEUP,
        trigger,
        pendingAlarm(context, hour));
  }

  /**
   * Runs the check on a new thread with the application context, so the caller does not block on
   * the fetch.
   */
  public static void runDueCheck(Context context, int hour) {
    new Thread(() -> runDueCheckNow(context.getApplicationContext(), hour), "dorvirix-notifications").start();
  }

  private static void runDueCheckNow(Context context, int hour) {
    if (!prefs(context).getBoolean("enabled", false)) return;
    // A denied permission is recorded as the error and the fetch is skipped. last_run only
    // advances after a fetch completes without throwing.
    if (!hasPermission(context)) {
      prefs(context).edit().putString("last_error", "Permissão Android de notificações bloqueada").apply();
      return;
    }
    try {
      fetchAndShow(context.getApplicationContext(), hour);
      prefs(context).edit().putLong("last_run", System.currentTimeMillis()).putString("last_error", "").apply();
    } catch (Exception error) {
      prefs(context).edit()
          .putString("last_error", error.getMessage() == null ? "Erro ao buscar notificações" : error.getMessage())
          .apply();
    }
  }

  public static void showTest(Context context) {
    ensureChannel(context);
    showNotification(context, "Dorvirix: notificação de teste", "Se recebeste isto, o APK pode mostrar notificações nativas.", "native-test", "/configuracoes");
  }

  private static void fetchAndShow(Context context, int hour) throws Exception {
    SharedPreferences prefs = prefs(context);
    if (!DorvirixAndroidSession.hasSession(context)) throw new IllegalStateException("Inscrição nativa incompleta");
    // The house id is passed through DorvirixAndroidSession.encode before it enters the path. The
    // hour and the current time go in as query parameters.
    String endpoint = "/houses/" + DorvirixAndroidSession.encode(DorvirixAndroidSession.houseId(context)) + "/notification-digest?hour=" + hour + "&now=" + System.currentTimeMillis();
    JSONObject payload = new JSONObject(DorvirixAndroidSession.getJson(context, endpoint));
    String digestDate = payload.optString("date", "");
    JSONArray items = payload.optJSONArray("notifications");
    if (items == null) return;
    for (int index = 0; index < items.length(); index += 1) {
      JSONObject item = items.optJSONObject(index);
      if (item == null) continue;
      // An item without a tag gets one built from the hour and its position, for example
      // "dorvirix-14-2" for the third item at 14h.
      String tag = item.optString("tag", "dorvirix-" + hour + "-" + index);
      String key = "shown_" + Integer.toHexString(tag.hashCode());
      // The marker ties a tag to one digest date and hour. For a date "D" at hour 14 the value is
      // "D:14", so the same tag shows again for another hour or date but not twice within one.
      String value = digestDate + ":" + hour;
      // Skip notifications already shown for this digest date and hour.
      if (value.equals(prefs.getString(key, ""))) continue;
      showNotification(context, item.optString("title", "Dorvirix"), item.optString("body", ""), tag, item.optString("url", "/"));
      prefs.edit().putString(key, value).apply();
    }
  }

  private static void showNotification(Context context, String title, String body, String tag, String url) {
    if (!hasPermission(context)) return;
    ensureChannel(context);
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    Intent open = new Intent(context, MainActivity.class);
    // Extras are not compared when PendingIntents are matched, but actions are. A per-tag action
    // keeps each notification's target view from being overwritten under FLAG_UPDATE_CURRENT.
    open.setAction("com.dorvirix.app.notification.OPEN." + tag);
    open.putExtra(MainActivity.EXTRA_VIEW, viewFromUrl(url));
    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The remainder lies in -99999..99999, so the code falls in 7800..107799. Together with the
    // tag it forms the notification id, so a repeated tag replaces its earlier notification.
    int requestCode = BASE_REQUEST + (Math.abs(tag.hashCode() % 100000));
    PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, open, pendingFlags());
    Notification.Builder builder = new Notification.Builder(context, CHANNEL_ID);
    builder
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new Notification.BigTextStyle().bigText(body))
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
        .setShowWhen(true);
    manager.notify(tag, requestCode, builder.build());
  }

  private static PendingIntent pendingAlarm(Context context, int hour) {
    Intent intent = new Intent(context, DorvirixNotificationAlarmReceiver.class);
    // A per-hour action and a request code of 7800 plus the hour keep the three alarms distinct
    // from one another.
    intent.setAction("com.dorvirix.app.notifications.HOUR_" + hour);
    intent.putExtra("hour", hour);
    return PendingIntent.getBroadcast(context, BASE_REQUEST + hour, intent, pendingFlags());
  }

  /**
   * With the time at 15:30, hour 14 gives today's 14:00, which is past, so it moves to tomorrow;
   * hour 21 stays at today's 21:00. The comparison is <=, so re-arming at exactly 14:00:00.000
   * also moves to the next day.
   */
  private static long nextTriggerMillis(int hour) {
    Calendar calendar = Calendar.getInstance();
    calendar.set(Calendar.HOUR_OF_DAY, hour);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    if (calendar.getTimeInMillis() <= System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_YEAR, 1);
    return calendar.getTimeInMillis();
  }

  /**
   * The first match wins, so a url containing both "saidas" and "config" opens "debts". A null or
   * unmatched url opens "dashboard", and showTest's "/configuracoes" maps to "settings".
   */
  private static String viewFromUrl(String rawUrl) {
    String url = rawUrl == null ? "" : rawUrl;
    if (url.contains("saidas")) return "debts";
    if (url.contains("entradas")) return "income";
    if (url.contains("impulse")) return "impulse";
    if (url.contains("stk") || url.contains("dispensa")) return "pantry";
    if (url.contains("compras")) return "shopping";
    if (url.contains("travel")) return "travel";
    if (url.contains("financeiro")) return "financeiro";
    if (url.contains("calendario")) return "calendar";
    if (url.contains("config")) return "settings";
    return "dashboard";
  }

  private static SharedPreferences prefs(Context context) {
    return DorvirixAndroidSession.prefs(context);
  }

  private static int pendingFlags() {
    // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent. FLAG_IMMUTABLE
    // stops the receiving side from altering the intent.
    return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
  }

  public static class DorvirixNotificationAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // A missing intent or extra falls back to the 8h slot.
      final int hour = intent == null ? 8 : intent.getIntExtra("hour", 8);
      // goAsync keeps the broadcast alive after onReceive returns, and the finally block ends it
      // even if re-arming throws. The check runs before re-arming so the next alarm is set once
      // this run is finished.
      final PendingResult result = goAsync();
      new Thread(() -> {
        try {
          runDueCheckNow(context.getApplicationContext(), hour);
          scheduleHour(context.getApplicationContext(), hour);
        } finally {
          result.finish();
        }
      }, "dorvirix-notification-alarm").start();
    }
  }
}
