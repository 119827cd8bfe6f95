package com.dorvirix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session that the web app hands over (token, house and API base), kept for the widgets and
 * the native notifications, and the authorised GET they use to reach the Dorvirix API.
 */
public final class DorvirixAndroidSession {
  private static final String PREFS = "dorvirix_native_notifications";
  private static final String DEFAULT_API_BASE = "https://casa-control-api.example/api";
  private static final int TIMEOUT_MS = 12000;

  private DorvirixAndroidSession() {}

  /** Malformed JSON throws before anything is stored. */
  public static void save(Context context, String sessionJson) throws JSONException {
    JSONObject session = new JSONObject(sessionJson);
    String apiBase = session.optString("apiBase", "");
    prefs(context).edit()
        .putString("token", session.optString("token", ""))
        .putString("house_id", session.optString("houseId", ""))
        .putString("house_name", session.optString("houseName", ""))
        .putString("api_base", apiBase.isEmpty() ? DEFAULT_API_BASE : apiBase)
        .apply();
  }

  public static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  public static boolean hasSession(Context context) {
    return !prefs(context).getString("token", "").isEmpty() && !houseId(context).isEmpty();
  }

  public static String houseId(Context context) {
    return prefs(context).getString("house_id", "");
  }

  public static String houseName(Context context) {
    return prefs(context).getString("house_name", "");
  }

  /** Encodes one URL path segment, so "/" and spaces cannot change the path. */
  public static String encode(String value) {
    return Uri.encode(value == null ? "" : value);
  }

  /**
   * Blocking GET of API base + path with the saved bearer token; must not run on the main thread.
   * A non-2xx answer throws with its HTTP code.
   */
  public static String getJson(Context context, String path) throws IOException {
    SharedPreferences prefs = prefs(context);
    HttpURLConnection connection =
        (HttpURLConnection) new URL(prefs.getString("api_base", DEFAULT_API_BASE) + path).openConnection();
    try {
      connection.setRequestMethod("GET");
      connection.setConnectTimeout(TIMEOUT_MS);
      connection.setReadTimeout(TIMEOUT_MS);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Authorization", "Bearer " + prefs.getString("token", ""));
      int code = connection.getResponseCode();
      if (code < 200 || code >= 300) throw new IOException("HTTP " + code);
      StringBuilder body = new StringBuilder();
      try (InputStream input = connection.getInputStream();
          BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
        for (String line; (line = reader.readLine()) != null; ) body.append(line).append('\n');
      }
      return body.toString();
    } finally {
      connection.disconnect();
    }
  }
}
