/*
 * Robolectric tests that drive MainActivity's JavaScript bridges and its WebView clients the way
 * the page and Android would, then check what reaches the page, the system services or the screen.
 * Bridge methods are called by interface name through TestSupport.callBridge. Anything handed back
 * to the page is read as the last JavaScript the shadow WebView evaluated, after the main looper
 * has run the work the activity queued. The page acknowledges a delivery by feeding "true" to that
 * script's callback, and a scanner answer left unacknowledged is delivered again after recreation.
 * Results for scans, permission dialogs and file picks are injected with receiveResult on the very
 * intent the activity started for result.
 */
package com.dorvirix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BridgesTest {
  /**
   * The shadowed Application, whose package manager, content resolver, permissions and system
   * services the tests set up and inspect.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * setup() takes the activity through create, start and resume; the controller is kept so a test
   * can recreate it, and the activity field must then be reassigned because recreation yields a
   * new instance.
   */
  private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
  private MainActivity activity = controller.get();

  /**
   * Invokes a method of the "DorvirixAndroidApp" bridge as the page would and returns its raw
   * result, such as a Boolean or a JSON string.
   */
  private Object app(String method, Object... args) throws Exception {
    return TestSupport.callBridge(activity, "DorvirixAndroidApp", method, args);
  }

  private WebView webView() {
    return TestSupport.webView(activity);
  }

  /** The scanner result script the app last handed the page, once the queued delivery ran. */
  private String deliveredScript() {
    // Deliveries to the page are posted to the main looper rather than evaluated at once, so
    // without idling first the last evaluated script would still be the previous one.
    ShadowLooper.idleMainLooper();
    return shadowOf(webView()).getLastEvaluatedJavascript();
  }

  /**
   * Registers an activity that answers the SCAN action in the DEFAULT category, so resolving the
   * scan intent finds a handler; until this runs, canScanFiscalQrCodeAlternative reports false.
   */
  private void installScannerApp() {
    ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
    IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, filter);
  }

  /** Starts a scan from the page and answers it from the scanner app; returns what reached the page. */
  private String scan(String requestId, int resultCode, Intent data) throws Exception {
    app("scanFiscalQrCodeAlternative", requestId);
    // The scan has to have been started for result with the scan action; receiveResult then hands
    // the fake answer to the activity's result handling under the same intent.
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
    shadowOf(activity).receiveResult(started.intent, resultCode, data);
    String script = deliveredScript();
    // Acknowledges the delivery as the page would, so it is not kept for redelivery the way the
    // unacknowledged answer is in the recreation test.
    shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    return script;
  }

  @Test
  public void qrScanUsesTheScannerAppAndHandsItsResultToThePage() throws Exception {
    // With no scanner installed, a scan request is answered at once with SCANNER_UNAVAILABLE
    // carrying the page's own request id, here "req-1".
    assertEquals(false, app("canScanFiscalQrCodeAlternative"));
    app("scanFiscalQrCodeAlternative", "req-1");
    String unavailable = deliveredScript();
    assertTrue(unavailable, unavailable.contains("\"req-1\"") && unavailable.contains("SCANNER_UNAVAILABLE"));
    shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");

    installScannerApp();
    assertEquals(true, app("canScanFiscalQrCodeAlternative"));
    // The scanner app returns the decoded text in the SCAN_RESULT extra; the script handed to the
    // page carries that text, the request id and the source marker "external_app".
    String success = scan("req-2", Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "https://qr.example/p=1"));
    assertTrue(success, success.contains("\"req-2\"") && success.contains("qr.example") && success.contains("external_app"));
  }

  @Test
  public void qrScanCancelEmptyBusyAndRecreation() throws Exception {
    installScannerApp();
    // A cancelled result reaches the page as "cancelled", while an OK result with no SCAN_RESULT
    // extra becomes EMPTY_RESULT rather than an empty success.
    assertTrue(scan("req-c", Activity.RESULT_CANCELED, null).contains("cancelled"));
    assertTrue(scan("req-e", Activity.RESULT_OK, new Intent()).contains("EMPTY_RESULT"));

    // req-a starts the scanner and is never answered, so req-b arrives while a scan is still
    // outstanding and is refused with SCANNER_BUSY.
    app("scanFiscalQrCodeAlternative", "req-a");
    app("scanFiscalQrCodeAlternative", "req-b");
    String busy = deliveredScript();
    assertTrue(busy, busy.contains("\"req-b\"") && busy.contains("SCANNER_BUSY"));

    // The page never acknowledged req-b: after recreation the new activity delivers it again.
    controller.recreate();
    activity = controller.get();
    // Lets 100 ms of queued work run in the recreated activity, after which the busy answer the
    // page never acknowledged is evaluated again.
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    String again = deliveredScript();
    assertTrue(again, again.contains("\"req-b\"") && again.contains("SCANNER_BUSY"));
  }

  @Test
  public void getInfoAndSaveFile() throws Exception {
    // getInfo returns a JSON string with the package name and version fields this test build is
    // expected to report.
    JSONObject info = new JSONObject((String) app("getInfo"));
    assertEquals("com.dorvirix.app", info.getString("packageName"));
    assertEquals(1, info.getInt("versionCode"));
    assertEquals("1.0", info.getString("versionName"));

    // The payload is Base64 and the file name has surrounding spaces; the row read back holds
    // "hello", the trimmed name, the given MIME type and IS_PENDING 0, meaning the write was
    // finished and the file published.
    assertEquals(true, app("saveFile", "aGVsbG8=", " nota.pdf ", "application/pdf"));
    // The test expects the saved file at row id 1 of the Downloads collection.
    Uri saved = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
    try (InputStream input = app.getContentResolver().openInputStream(saved);
        Cursor row = app.getContentResolver().query(saved, null, null, null, null)) {
      assertEquals("hello", new String(input.readAllBytes(), StandardCharsets.UTF_8));
      assertTrue(row.moveToFirst());
      assertEquals("nota.pdf", row.getString(row.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)));
      assertEquals("application/pdf", row.getString(row.getColumnIndexOrThrow(MediaStore.Downloads.MIME_TYPE)));
      assertEquals(0, row.getInt(row.getColumnIndexOrThrow(MediaStore.Downloads.IS_PENDING)));
    }
    assertEquals("Guardado em Transferências: nota.pdf", ShadowToast.getTextOfLatestToast());

    // A one-character payload with an empty MIME type makes saveFile answer false.
    assertEquals(false, app("saveFile", "a", "x.bin", ""));
  }

  @Test
  public void orientationAndTheme() throws Exception {
    // lockLandscape forces landscape, and unlock hands the choice back to the system as
    // SCREEN_ORIENTATION_UNSPECIFIED.
    TestSupport.callBridge(activity, "DorvirixAndroidOrientation", "lockLandscape");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    TestSupport.callBridge(activity, "DorvirixAndroidOrientation", "unlock");
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

    // Both light-bar flags set means dark system icons; the dark theme must clear both and the
    // light theme set both, besides colouring the navigation bar.
    int lightFlags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
    TestSupport.callBridge(activity, "DorvirixAndroidTheme", "setTheme", "dark");
    assertEquals(activity.getColor(R.color.dorvirix_dark), activity.getWindow().getNavigationBarColor());
    assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & lightFlags);
    TestSupport.callBridge(activity, "DorvirixAndroidTheme", "setTheme", "light");
    assertEquals(activity.getColor(R.color.dorvirix_light), activity.getWindow().getNavigationBarColor());
    assertEquals(lightFlags, activity.getWindow().getDecorView().getSystemUiVisibility() & lightFlags);
  }

  /**
   * A main-frame GET with a user gesture, used to exercise the WebResourceRequest overload of
   * shouldOverrideUrlLoading; one call below uses the String overload instead.
   */
  private static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test
  public void trustedLinksStayInsideOthersGoOutAndApksDownload() {
    // false keeps the load inside the WebView; true means the app handled it itself, here by
    // starting an ACTION_VIEW intent or a download.
    var client = shadowOf(webView()).getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(webView(), request("https://webapp.example/app/x")));
    assertFalse(client.shouldOverrideUrlLoading(webView(), "https://api.webapp.example/y"));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // Plain http on the app host, a host that only begins with the app's host name, and an apk on
    // a foreign host all leave the WebView as ACTION_VIEW with the exact URL as data.
    for (String outside : new String[] {"http://webapp.example/app", "https://webapp.example.evil.example/", "https://evil.example/x.apk"}) {
      assertTrue(client.shouldOverrideUrlLoading(webView(), request(outside)));
      Intent view = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals(outside, view.getDataString());
    }

    // An .apk on the app's host is neither shown nor handed out but queued with DownloadManager,
    // titled with the file name, and announced with a toast.
    assertTrue(client.shouldOverrideUrlLoading(webView(), "https://webapp.example/downloads/dorvirix-2.apk"));
    DownloadManager downloads = app.getSystemService(DownloadManager.class);
    assertEquals(1, shadowOf(downloads).getRequestCount());
    assertEquals("dorvirix-2.apk", shadowOf(shadowOf(downloads).getRequest(0)).getTitle().toString());
    assertEquals("Download do APK iniciado", ShadowToast.getTextOfLatestToast());
  }

  /** A page's request for the camera, recording the answer. */
  private static class CameraRequest extends PermissionRequest {
    private final Uri origin;
    /**
     * Left null and false until the chrome client answers; a test then checks which of the two it
     * called.
     */
    String[] granted;
    boolean denied;

    CameraRequest(String origin) { this.origin = Uri.parse(origin); }
    @Override public Uri getOrigin() { return origin; }
    @Override public String[] getResources() { return new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
    @Override public void grant(String[] resources) { granted = resources; }
    @Override public void deny() { denied = true; }
  }

  /** Answers the system's permission dialog that the app opened, as Android hands the answer back. */
  private String[] answerPermissions(int... results) {
    IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
    // The dialog intent lists the requested permission names in order, and results are matched to
    // them by index, so callers must pass one result per name.
    String[] names = dialog.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
    for (int i = 0; i < names.length; i++) {
      // Granting in the shadow app before delivering the result keeps later permission checks
      // consistent with what the dialog answered.
      if (results[i] == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(names[i]);
    }
    shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    return names;
  }

  @Test
  public void cameraAndLocationAreGrantedOnlyToTheTrustedOrigin() {
    WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
    // A foreign origin is denied straight away; no dialog is started, otherwise the next
    // answerPermissions call would pick up that dialog instead.
    CameraRequest foreign = new CameraRequest("https://evil.example");
    chrome.onPermissionRequest(foreign);
    assertTrue(foreign.denied);

    int denied = PackageManager.PERMISSION_DENIED;
    CameraRequest refused = new CameraRequest("https://webapp.example");
    chrome.onPermissionRequest(refused);
    // A trusted origin's camera request opens one dialog for camera, fine location and
    // notifications together, and refusing all three denies the page.
    answerPermissions(denied, denied, denied);
    assertTrue(refused.denied);

    // The camera alone decides a camera request, whatever the answer on location and notifications.
    CameraRequest trusted = new CameraRequest("https://webapp.example");
    chrome.onPermissionRequest(trusted);
    // 0 equals PERMISSION_GRANTED, so only the camera is granted here, and that alone is enough
    // for the page to receive RESOURCE_VIDEO_CAPTURE.
    assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS}, answerPermissions(0, denied, denied));
    assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, trusted.granted);

    // Approximate location (coarse granted, fine refused) still reaches the page.
    boolean[] allowed = new boolean[2];
    // Each lambda records the allow flag given for its origin; the foreign origin is answered
    // false without a dialog, the trusted one opens a dialog for fine and coarse location.
    chrome.onGeolocationPermissionsShowPrompt("https://evil.example", (origin, allow, retain) -> allowed[0] = allow);
    chrome.onGeolocationPermissionsShowPrompt("https://webapp.example", (origin, allow, retain) -> allowed[1] = allow);
    assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
        answerPermissions(denied, 0));
    assertFalse(allowed[0]);
    assertTrue(allowed[1]);
  }

  /**
   * FileChooserParams.parseResult asks the system WebView, which Robolectric lacks; this plays its
   * part: the picked file of an OK result, nothing otherwise.
   */
  private static void installSystemWebViewParser() throws Exception {
    // WebViewFactory keeps its provider in the static sProviderInstance; it is replaced by a proxy
    // whose getStatics returns the parser proxy and whose other methods return null.
    Class<?> provider = Class.forName("android.webkit.WebViewFactoryProvider");
    Class<?> statics = Class.forName("android.webkit.WebViewFactoryProvider$Statics");
    // args[0] is the result code and args[1] the data intent, mirroring parseResult's parameters.
    Object parser = Proxy.newProxyInstance(statics.getClassLoader(), new Class<?>[] {statics}, (proxy, method, args) ->
        (int) args[0] == Activity.RESULT_OK && ((Intent) args[1]).getData() != null ? new Uri[] {((Intent) args[1]).getData()} : null);
    Field instance = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance");
    instance.setAccessible(true);
    instance.set(null, Proxy.newProxyInstance(provider.getClassLoader(), new Class<?>[] {provider},
        (proxy, method, args) -> method.getName().equals("getStatics") ? parser : null));
  }

  @Test
  public void theFileChooserHandsBackThePickedFile() throws Exception {
    // A one-slot array, so the callback lambda can record the Uris the client hands back.
    Uri[][] picked = new Uri[1][];
    Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
    boolean shown = shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), files -> picked[0] = files,
        new WebChromeClient.FileChooserParams() {
          @Override public int getMode() { return MODE_OPEN; }
          @Override public String[] getAcceptTypes() { return new String[] {"image/*"}; }
          @Override public boolean isCaptureEnabled() { return false; }
          @Override public CharSequence getTitle() { return null; }
          @Override public String getFilenameHint() { return null; }
          @Override public Intent createIntent() { return chooser; }
        });
    assertTrue(shown);
    IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    // The test pins request code 43 for the chooser launched by onShowFileChooser.
    assertEquals(43, started.requestCode);
    Uri file = Uri.parse("content://com.example.files/recibo.jpg");
    installSystemWebViewParser();
    try {
      shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(file));
    } finally {
      Field instance = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance");
      instance.setAccessible(true);
      instance.set(null, null);
    }
    // The callback receives exactly the picked Uri, which shows the OK result went through
    // parseResult to the stored callback.
    assertArrayEquals(new Uri[] {file}, picked[0]);
  }
}
