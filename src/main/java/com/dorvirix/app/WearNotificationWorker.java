/*
 * Fetches an hourly notification digest for the signed-in house from a remote API and posts each
 * entry as a system notification. The session token and house id come from shared preferences, and
 * the work ends quietly when either is missing. HTTP results map onto WorkManager outcomes: auth
 * rejections end the work, while other failures or any exception ask for a retry. A second
 * preferences file stores a signature per tag, so a rerun for the same date and hour does not post
 * the same entry again.
 */
package com.dorvirix.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WearNotificationWorker extends Worker {
  public WearNotificationWorker(Context context, WorkerParameters parameters) {
    super(context, parameters);
  }

  @Override
  public Result doWork() {
    // The hour defaults to 8 when absent and feeds the query, the fallback tag and the dedupe
    // signature.
    int hour = getInputData().getInt("hour", 8);
    Context c = getApplicationContext();
    String token = c.getSharedPreferences("dorvirix_wear_session", Context.MODE_PRIVATE).getString("token", "");
    String houseId = c.getSharedPreferences("dorvirix_wear_session", Context.MODE_PRIVATE).getString("house_id", "");
    if (token.isEmpty() || houseId.isEmpty()) return Result.success();
    try {
      String endpoint = "https://casa-control-api.example/api/houses/" + houseId + "/notification-digest?hour=" + hour + "&now=" + System.currentTimeMillis();
      HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
      conn.setRequestProperty("Authorization", "Bearer " + token);
      conn.setConnectTimeout(12000); conn.setReadTimeout(12000);
      int code = conn.getResponseCode();
      // Returning success on 401/403 stops WorkManager from retrying with a rejected token.
      if (code == 401 || code == 403) { conn.disconnect(); return Result.success(); }
      if (code < 200 || code >= 300) { conn.disconnect(); return Result.retry(); }
      StringBuilder sb = new StringBuilder();
      // Lines are joined without separators, which the JSON parser accepts.
      try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) { for (String l; (l = br.readLine()) != null;) sb.append(l); }
      JSONObject json = new JSONObject(sb.toString());
      JSONArray arr = json.optJSONArray("notifications");
      if (arr == null) return Result.success();
      NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
      // The channel is created only on the first run; later runs find it and skip creation.
      if (nm != null && nm.getNotificationChannel("dorvirix_wear_alerts") == null) nm.createNotificationChannel(new NotificationChannel("dorvirix_wear_alerts", "Alertas Dorvirix", NotificationManager.IMPORTANCE_DEFAULT));
      String date = json.optString("date", "");
      for (int i = 0; i < arr.length(); i++) {
        JSONObject item = arr.optJSONObject(i); if (item == null) continue;
        // The fallback tag is built from the hour and the index, so hour 8 and item 2 give
        // "wear-8-2".
        String tag = item.optString("tag", "wear-" + hour + "-" + i);
        String signature = date + ":" + hour + ":" + tag;
        // With date d, hour 8 and tag "x", the signature is "d:8:x". An equal stored value means
        // this entry was already posted, so it is skipped. A new date or hour changes the
        // signature and posts it again.
        if (signature.equals(c.getSharedPreferences("dorvirix_wear_notifications", Context.MODE_PRIVATE).getString(tag, ""))) continue;
        // Without the permission the loop stops before recording anything, so the remaining items
        // stay unrecorded and are tried again on the next run.
        if (c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) break;
        Intent open = new Intent(c, WearMainActivity.class);
        String url = item.optString("url", "");
        // "compras" is checked first, so a URL containing both "compras" and "financeiro" opens
        // "shopping". A URL with none of the three substrings opens "home".
        String dest = url != null && url.contains("compras") ? "shopping" : (url != null && (url.contains("financeiro") || url.contains("impulse")) ? "summary" : "home");
        open.putExtra("wear_destination", dest).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The tag's hash is the request code, so each tag keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras when the same tag returns.
        PendingIntent pi = PendingIntent.getActivity(c, tag.hashCode(), open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = new Notification.Builder(c, "dorvirix_wear_alerts")
          .setSmallIcon(R.mipmap.ic_launcher)
          .setContentTitle(item.optString("title", "Dorvirix"))
          .setContentText(item.optString("body", ""))
          .setStyle(new Notification.BigTextStyle().bigText(item.optString("body", "")))
          .setAutoCancel(true)
          .setContentIntent(pi);
        // Notifications are keyed by tag and hash, so a repost with the same tag replaces the
        // earlier one.
        nm.notify(tag, tag.hashCode(), b.build());
        // The signature is saved only after notify returns, so a failed post is retried on the
        // next run.
        c.getSharedPreferences("dorvirix_wear_notifications", Context.MODE_PRIVATE).edit().putString(tag, signature).apply();
      }
    } catch (Exception e) { return Result.retry(); }
    return Result.success();
  }
}
