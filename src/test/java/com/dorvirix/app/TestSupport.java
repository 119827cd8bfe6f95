package com.dorvirix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import dorvirixapi.DorvirixApiStub;

import java.lang.reflect.Method;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** What the tests share: the API stand-in with its sample data, the page's bridge calls, waits. */
final class TestSupport {
  static final String HOUSE = "casa-demo";
  static final String TOKEN = "demo-token";

  private static int nextWidgetId = 1;

  private TestSupport() {}

  /**
   * Places a widget as the launcher does: binds an id, then hands APPWIDGET_UPDATE to the receiver
   * that the manifest declares (Robolectric's sendBroadcast would hand it to all six). Returns its
   * view once the summary refresh has run.
   */
  static View place(Class<? extends AppWidgetProvider> provider) throws InterruptedException {
    Application app = RuntimeEnvironment.getApplication();
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    int id = nextWidgetId++;
    ComponentName component = new ComponentName(app, provider);
    widgets.bindAppWidgetId(id, component);
    Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .setComponent(component)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id});
    for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(update)) {
      if (receiver.getClass() == provider) receiver.onReceive(app, update);
    }
    finishAppThreads();
    return widgets.getViewFor(id);
  }

  static HttpServer startApi() throws Exception {
    return DorvirixApiStub.start(0, Paths.get("stubs/dorvirixapi/data"));
  }

  /** The session JSON the page hands over, pointed at the stand-in. */
  static String session(HttpServer api, String token, String houseId) throws Exception {
    return new JSONObject()
        .put("token", token)
        .put("houseId", houseId)
        .put("houseName", "Minha casa")
        .put("apiBase", "http://127.0.0.1:" + api.getAddress().getPort() + "/api")
        .toString();
  }

  static WebView webView(Activity activity) {
    return activity.findViewById(activity instanceof MainActivity ? R.id.dorvirix_webview : R.id.nfce_webview);
  }

  /** Calls a method of the object MainActivity registered under that name, as the page's script does. */
  static Object callBridge(Activity activity, String name, String method, Object... args) throws Exception {
    Object bridge = shadowOf(webView(activity)).getJavascriptInterface(name);
    for (Method candidate : bridge.getClass().getDeclaredMethods()) {
      if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
        candidate.setAccessible(true);
        return candidate.invoke(bridge, args);
      }
    }
    throw new NoSuchMethodException(name + "." + method);
  }

  /**
   * Lets the work the app hands to its own threads (widget refresh, digest fetch) finish: runs the
   * main looper, then waits for every live "dorvirix-" thread.
   */
  static void finishAppThreads() throws InterruptedException {
    shadowOf(Looper.getMainLooper()).idle();
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread.getName().startsWith("dorvirix-")) thread.join(10000);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
