/*
 * Hosts the web app in a full-screen WebView and links it to native features through several
 * JavaScript bridges. The incoming intent picks the start URL. Shared text becomes either an NFC-e
 * validation screen or a fiscal QR payload, and that payload waits in a field until the page's
 * JavaScript accepts it. Each finished page load reinstalls theme sync and pushes insets and
 * notification status. It also retries every pending delivery every 250 ms until the page returns
 * true or 21 attempts pass. QR scans requested by the page run through the Play services code
 * scanner or an external SCAN intent, and their results are queued in a single slot that survives
 * activity recreation. Only https pages on the app's host or its subdomains stay in the WebView,
 * get downloads through DownloadManager, or receive camera and location grants.
 */
package com.dorvirix.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MainActivity extends ComponentActivity {
    /**
     * Intent extras read by buildUrl; when non-empty, EXTRA_VIEW and EXTRA_ACTION override the
     * view and action query parameters of the intent's data URI.
     */
    public static final String EXTRA_VIEW = "com.dorvirix.app.EXTRA_VIEW";
    public static final String EXTRA_ACTION = "com.dorvirix.app.EXTRA_ACTION";
    /**
     * A non-null value here takes priority over any shared text: the page opens at the NFC-e
     * review URL and this string is handed to the page after it loads.
     */
    public static final String EXTRA_NFCE_IMPORT_PAYLOAD = "com.dorvirix.app.EXTRA_NFCE_IMPORT_PAYLOAD";

    private static final String DORVIRIX_BASE = "https://webapp.example/app/dashboard";
    private static final String DORVIRIX_NFCE_REVIEW = "https://webapp.example/importar/nfce/revisar";
    /**
     * These request codes keep the three permission flows and two activity results apart;
     * onRequestPermissionsResult and onActivityResult branch on them.
     */
    private static final int REQ_WEB_PERMISSIONS = 42;
    private static final int REQ_FILE_CHOOSER = 43;
    private static final int REQ_NATIVE_NOTIFICATIONS = 44;
    private static final int REQ_ALT_QR_SCAN = 45;
    private static final String TAG = "DorvirixQrBridge";
    /**
     * With a 250 ms gap and attempts numbered 0 through 20, a queued scanner result is offered to
     * the page 21 times, roughly five seconds, before it is dropped.
     */
    private static final long ALT_QR_DELIVERY_RETRY_MS = 250L;
    private static final int ALT_QR_DELIVERY_MAX_ATTEMPTS = 20;
    /**
     * Keys for the saved-instance Bundle; only the queued scanner result is persisted, not the id
     * of a scan still in progress.
     */
    private static final String STATE_ALT_QR_DISPATCH_REQUEST_ID = "dorvirix_alt_qr_dispatch_request_id";
    private static final String STATE_ALT_QR_DISPATCH_PAYLOAD = "dorvirix_alt_qr_dispatch_payload";

    private WebView webView;
    /**
     * Held between onPermissionRequest and the permission dialog result so the WebView request can
     * be granted or denied afterwards.
     */
    private PermissionRequest pendingPermissionRequest;
    /**
     * The geolocation callback and its origin are stored together while the location dialog is
     * open, and both are cleared once the callback is invoked.
     */
    private GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;
    /**
     * At most one file chooser callback is kept; a new chooser request first answers the old one
     * with null.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Pending payloads are cleared when the page acknowledges them or when retries run out.
     */
    private String pendingNfceImportPayload;
    private String pendingSharedFiscalQrPayload;
    /**
     * Null until the page reports a theme through the bridge; after that, system night-mode
     * changes no longer recolour the bars.
     */
    private Boolean webThemeIsDark;
    /**
     * Id of the scan in progress; non-null means the scanner is busy and new requests are refused.
     */
    private String pendingAlternativeQrRequestId;
    /**
     * The single dispatch slot: a finished scan result and the id it answers, kept until the page
     * acknowledges it or retries run out.
     */
    private String pendingAlternativeQrDispatchRequestId;
    private String pendingAlternativeQrDispatchPayload;
    /**
     * Latest system-bar insets in physical pixels, written by the insets listener and read by
     * syncWebInsets.
     */
    private int systemInsetLeft;
    private int systemInsetTop;
    private int systemInsetRight;
    private int systemInsetBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bars are set up before the layout is inflated; webThemeIsDark is still null here, so
        // the system night mode decides the colours.
        configureBars();
        setContentView(R.layout.activity_main);

        View root = findViewById(R.id.dorvirix_main_root);
        applySystemBarsInsets(root);

        webView = findViewById(R.id.dorvirix_webview);
        configureBackNavigation();
        DorvirixNativeNotifications.ensureChannel(this);
        // configureWebView must run before loadIntent, because loadIntent starts a page load and
        // relies on the clients and bridges already being attached.
        configureWebView();
        // Restoring the dispatch slot before the first load lets onPageFinished or onResume
        // redeliver a result that was queued before recreation.
        restoreAlternativeQrDeliveryState(savedInstanceState);
        loadIntent(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The slot is saved only when both halves are present.
        if (
            pendingAlternativeQrDispatchRequestId != null &&
            pendingAlternativeQrDispatchPayload != null
        ) {
            outState.putString(
                STATE_ALT_QR_DISPATCH_REQUEST_ID,
                pendingAlternativeQrDispatchRequestId
            );
            outState.putString(
                STATE_ALT_QR_DISPATCH_PAYLOAD,
                pendingAlternativeQrDispatchPayload
            );
        }
    }

    /**
     * Refills the dispatch slot from the saved Bundle; a null bundle, as on first launch, leaves
     * it empty.
     */
    private void restoreAlternativeQrDeliveryState(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;
        pendingAlternativeQrDispatchRequestId = savedInstanceState.getString(
            STATE_ALT_QR_DISPATCH_REQUEST_ID
        );
        pendingAlternativeQrDispatchPayload = savedInstanceState.getString(
            STATE_ALT_QR_DISPATCH_PAYLOAD
        );
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent, and loadIntent then
        // reloads the WebView from it.
        setIntent(intent);
        loadIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers coming back from the scanner, or recreation, with a result already queued;
        // delivery is posted 100 ms later and itself retries if the page is not ready.
        if (pendingAlternativeQrDispatchPayload != null) {
            logAlternativeQr("activity resumed with pending scanner result");
            new Handler(Looper.getMainLooper()).postDelayed(
                () -> deliverPendingAlternativeQrResult(0),
                100L
            );
        }
    }

    private void configureBackNavigation() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back walks the WebView history first and closes the activity only when there is
                // no earlier page.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return;
                }

                finish();
            }
        });
    }

    private void configureBars() {
        // The theme reported by the page wins; the system night-mode flag is used only while the
        // page has reported nothing.
        boolean dark = webThemeIsDark != null
            ? webThemeIsDark.booleanValue()
            : isSystemInNightMode();
        configureBars(dark);
    }

    private void configureBars(boolean isDark) {
        Window window = getWindow();

        // On API 30+ content draws behind the system bars; the insets listener then adds padding
        // so the bars do not cover the WebView.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        }

        int color = getColor(isDark ? R.color.dorvirix_dark : R.color.dorvirix_light);
        // The status bar is transparent over the content, while the navigation bar gets a solid
        // colour resource chosen by theme.
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(color);

        // Turning contrast enforcement off on API 29+ stops the system from drawing its own scrim
        // over the chosen colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }

        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // The light-bar flags make the bar icons dark for the light theme; in dark mode they stay
        // off, so the icons stay light.
        if (!isDark) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }

        window.getDecorView().setSystemUiVisibility(flags);
    }

    private boolean isSystemInNightMode() {
        // Masks uiMode down to the night bits; UI_MODE_NIGHT_UNDEFINED counts as not dark.
        int mode =
            getResources().getConfiguration().uiMode &
            Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        // Media may start without a user gesture, and geolocation is on but still goes through
        // onGeolocationPermissionsShowPrompt.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setGeolocationEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSafeBrowsingEnabled(true);
        enableWebAuthentication(settings);
        // Remote debugging of web contents is enabled only in builds flagged debuggable.
        WebView.setWebContentsDebuggingEnabled(
            (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) !=
            0
        );

        // Each bridge object is exposed under a global name the page calls, for example
        // DorvirixAndroidTheme.setTheme. Bridge methods run off the UI thread, so those that touch
        // views post their work with runOnUiThread.
        webView.addJavascriptInterface(new DorvirixThemeBridge(), "DorvirixAndroidTheme");
        webView.addJavascriptInterface(new DorvirixNotificationBridge(), "DorvirixAndroidNotifications");
        webView.addJavascriptInterface(new DorvirixAppBridge(), "DorvirixAndroidApp");
        webView.addJavascriptInterface(new DorvirixOrientationBridge(), "DorvirixAndroidOrientation");
        webView.addJavascriptInterface(new DorvirixNfceBridge(), "DorvirixAndroidNfce");
        webView.setWebViewClient(new DorvirixWebViewClient());
        webView.setWebChromeClient(new DorvirixChromeClient());
        // Every WebView download goes through startTrustedDownload; its boolean result is ignored
        // here.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
            startTrustedDownload(url, userAgent, contentDisposition, mimeType)
        );
    }

    private void enableWebAuthentication(WebSettings settings) {
        // Any Throwable while probing or setting the feature is swallowed, which leaves the
        // WebView's default WebAuthn behaviour.
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
                WebSettingsCompat.setWebAuthenticationSupport(
                    settings,
                    WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP
                );
            }
        } catch (Throwable ignored) {
        }
    }

    private void loadIntent(Intent intent) {
        // Precedence is an explicit import payload first, then shared text holding an NFC-e link
        // or key, and only then any other shared text as a fiscal QR payload.
        pendingNfceImportPayload = intent == null
            ? null
            : intent.getStringExtra(EXTRA_NFCE_IMPORT_PAYLOAD);
        // Cleared on every intent so an earlier share does not carry over into the next
        // navigation.
        pendingSharedFiscalQrPayload = null;
        String payload = pendingNfceImportPayload != null
            ? null
            : buildSharedNfcePayload(intent);
        // This runs only when neither NFC-e path applies, so one intent never fills two pending
        // fields.
        if (pendingNfceImportPayload == null && payload == null) {
            pendingSharedFiscalQrPayload = buildSharedFiscalQrPayload(intent);
        }
        // buildUrl reads pendingSharedFiscalQrPayload, so that field must be set before this call.
        webView.loadUrl(buildUrl(intent));
        // A shared NFC-e link is not passed to the page; the validation screen is opened 250 ms
        // after the dashboard load starts.
        if (payload != null) {
            new Handler(Looper.getMainLooper()).postDelayed(
                () -> openSharedNfceValidation(payload),
                250L
            );
        }
    }

    private String buildUrl(Intent intent) {
        // The raw extra, not the pending field, selects the review URL; the payload itself is
        // delivered later by deliverPendingNfcePayload.
        if (
            intent != null &&
            intent.getStringExtra(EXTRA_NFCE_IMPORT_PAYLOAD) != null
        ) {
            return DORVIRIX_NFCE_REVIEW;
        }

        // The query flag tells the page that a shared QR is coming; the payload arrives separately
        // through __dorvirixReceiveSharedFiscalQr.
        if (pendingSharedFiscalQrPayload != null) {
            return DORVIRIX_BASE + "?startview=impulse&sharedFiscalQr=1";
        }

        String view = "dashboard";
        String action = "";
        // Query parameters of the data URI are read first, and non-empty extras overwrite them.
        // For example, data "...?view=goals&action=add" plus EXTRA_VIEW "impulse" gives
        // "?startview=impulse&widgetAction=add".
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                String customView = data.getQueryParameter("view");
                String customAction = data.getQueryParameter("action");
                if (customView != null && !customView.isEmpty()) view = customView;
                if (customAction != null && !customAction.isEmpty()) action = customAction;
            }

            String extraView = intent.getStringExtra(EXTRA_VIEW);
            String extraAction = intent.getStringExtra(EXTRA_ACTION);
            if (extraView != null && !extraView.isEmpty()) view = extraView;
            if (extraAction != null && !extraAction.isEmpty()) action = extraAction;
        }

        StringBuilder url = new StringBuilder(DORVIRIX_BASE)
            .append("?startview=")
            .append(encode(view));
        // widgetAction is left out when no action was given, so the plain default is DORVIRIX_BASE
        // plus "?startview=dashboard".
        if (!action.isEmpty()) {
            url.append("&widgetAction=").append(encode(action));
        }
        return url.toString();
    }

    private String encode(String value) {
        try {
            // Form-encodes the value for a query string, so "a b&c" becomes "a+b%26c"; if encoding
            // throws, the raw value is used.
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception ignored) {
            return value;
        }
    }

    private void applySystemBarsInsets(View root) {
        if (root == null) return;

        // The original padding is captured once, so each inset dispatch adds to these base values
        // instead of piling up.
        int startPadding = root.getPaddingLeft();
        int topPadding = root.getPaddingTop();
        int endPadding = root.getPaddingRight();
        int bottomPadding = root.getPaddingBottom();

        root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
            int left;
            int top;
            int right;
            int bottom;

            // API 30+ reads system-bar insets by type; older versions use the system window inset
            // getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets barsInsets = windowInsets.getInsets(WindowInsets.Type.systemBars());
                left = barsInsets.left;
                top = barsInsets.top;
                right = barsInsets.right;
                bottom = barsInsets.bottom;
            } else {
                left = windowInsets.getSystemWindowInsetLeft();
                top = windowInsets.getSystemWindowInsetTop();
                right = windowInsets.getSystemWindowInsetRight();
                bottom = windowInsets.getSystemWindowInsetBottom();
            }

            systemInsetLeft = left;
            systemInsetTop = top;
            systemInsetRight = right;
            systemInsetBottom = bottom;

            // The top inset is not added as padding, so content runs under the transparent status
            // bar; the page gets that height through the CSS variable set in syncWebInsets.
            view.setPadding(
                startPadding + left,
                topPadding,
                endPadding + right,
                bottomPadding + bottom
            );
            syncWebInsets();
            // Insets are returned unconsumed, so they stay available to child views.
            return windowInsets;
        });

        // Forces an initial dispatch, so padding and CSS variables are set without waiting for a
        // system change.
        root.requestApplyInsets();
    }

    private void syncWebInsets() {
        if (webView == null) return;

        // Converts physical pixels to CSS pixels by dividing by devicePixelRatio and clamping at
        // 0; a 96 px top inset at ratio 3 becomes 32px. Errors inside the page script are
        // swallowed.
        String js =
            "(function(i){try{var d=window.devicePixelRatio||1;" +
            "var r=document.documentElement;" +
            "r.style.setProperty('--dorvirix-native-status-top',Math.max(0,i.top/d)+'px');" +
            "r.style.setProperty('--dorvirix-native-safe-bottom',Math.max(0,i.bottom/d)+'px');" +
            "r.style.setProperty('--dorvirix-native-safe-left',Math.max(0,i.left/d)+'px');" +
            "r.style.setProperty('--dorvirix-native-safe-right',Math.max(0,i.right/d)+'px');" +
            "}catch(e){}})({top:" +
            systemInsetTop +
            ",bottom:" +
            systemInsetBottom +
            ",left:" +
            systemInsetLeft +
            ",right:" +
            systemInsetRight +
            "});";
        // Called from both the insets listener and onPageFinished, because each new page starts
        // without the variables.
        webView.evaluateJavascript(js, null);
    }

    private String buildSharedNfcePayload(Intent intent) {
        if (
            intent == null ||
            !Intent.ACTION_SEND.equals(intent.getAction())
        ) {
            return null;
        }

        String type = intent.getType();
        if (
            type != null &&
            !type.toLowerCase(Locale.ROOT).startsWith("text/")
        ) {
            return null;
        }

        CharSequence textChars = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        CharSequence subjectChars = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
        // Text and subject are joined by a newline and trimmed, so either one alone is enough; the
        // result is capped at 4000 characters before parsing.
        String text = (
            (textChars == null ? "" : textChars.toString()) +
            "\n" +
            (subjectChars == null ? "" : subjectChars.toString())
        ).trim();
        if (text.isEmpty()) return null;
        if (text.length() > 4000) text = text.substring(0, 4000);

        String accessKey = extractNfceAccessKey(text);
        String officialUrl = firstHttpUrl(text);
        // A found URL that is off the allowed host list is replaced by the key-derived URL, or by
        // "" when there is no key. With no URL at all, the key-derived URL is used. A link-free
        // text whose valid key has an unlisted two-digit prefix therefore ends with "" and returns
        // null.
        if (officialUrl != null && !isAllowedNfceUri(Uri.parse(officialUrl))) {
            officialUrl = accessKey != null ? officialUrlForAccessKey(accessKey) : "";
        } else if ((officialUrl == null || officialUrl.isEmpty()) && accessKey != null) {
            officialUrl = officialUrlForAccessKey(accessKey);
        }
        if (officialUrl == null || officialUrl.isEmpty()) return null;

        try {
            // officialUrl and receiptUrl carry the same value, and the full trimmed text goes out
            // as both rawQr and sharedText.
            JSONObject payload = new JSONObject();
            payload.put("officialUrl", officialUrl);
            payload.put("receiptUrl", officialUrl);
            payload.put("accessKey", accessKey == null ? "" : accessKey);
            payload.put("rawQr", text);
            payload.put("sharedText", text);
            return payload.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Uses the same intent checks and text assembly as buildSharedNfcePayload, but needs no URL or
     * key: any non-empty text becomes a payload stamped with its receive time in epoch
     * milliseconds.
     */
    private String buildSharedFiscalQrPayload(Intent intent) {
        if (
            intent == null ||
            !Intent.ACTION_SEND.equals(intent.getAction())
        ) {
            return null;
        }

        String type = intent.getType();
        if (
            type != null &&
            !type.toLowerCase(Locale.ROOT).startsWith("text/")
        ) {
            return null;
        }

        CharSequence textChars = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        CharSequence subjectChars = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
        String text = (
            (textChars == null ? "" : textChars.toString()) +
            "\n" +
            (subjectChars == null ? "" : subjectChars.toString())
        ).trim();
        if (text.isEmpty()) return null;
        if (text.length() > 4000) text = text.substring(0, 4000);

        try {
            JSONObject payload = new JSONObject();
            payload.put("rawQr", text);
            payload.put("sharedText", text);
            payload.put("source", "android_share");
            payload.put("receivedAt", System.currentTimeMillis());
            return payload.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    private String firstHttpUrl(String text) {
        // HTML-escaped ampersands are unescaped first so copied query strings survive. Then the
        // first http or https run of non-whitespace is taken, case-insensitively.
        String normalized = text == null ? "" : text.replace("&amp;", "&");
        Matcher matcher = Pattern.compile("https?://\\S+", Pattern.CASE_INSENSITIVE)
            .matcher(normalized);
        if (!matcher.find()) return null;

        String url = matcher.group();
        while (
            url.endsWith(".") ||
            url.endsWith(",") ||
            url.endsWith(";") ||
            url.endsWith(")") ||
            url.endsWith("]")
        ) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    private String extractNfceAccessKey(String value) {
        String text = value == null ? "" : value;
        // All non-digits are removed from the whole text, so digits from separate numbers or from
        // inside a URL join into one run before the 44-digit windows are scanned.
        String digits = text.replaceAll("\\D+", "");
        if (digits.length() < 44) return null;

        String fallback = null;
        // Slides a 44-digit window one position at a time, and a window counts only if it has "65"
        // at offsets 20 and 21. The first such window that also passes the check digit is
        // returned. Failing that, the first window with "65" is returned, and null if no window
        // has it.
        for (int index = 0; index <= digits.length() - 44; index += 1) {
            String candidate = digits.substring(index, index + 44);
            if (!"65".equals(candidate.substring(20, 22))) continue;
            if (isValidNfceAccessKey(candidate)) return candidate;
            if (fallback == null) fallback = candidate;
        }
        return fallback;
    }

    private boolean isValidNfceAccessKey(String accessKey) {
        if (accessKey == null || accessKey.length() != 44) return false;
        // Mod-11 check over the first 43 digits, weighted from the right with 2, 3, up to 9 and
        // then back to 2. Digit 42 gets weight 2, digit 35 gets 9, and digit 34 gets 2 again.
        int weight = 2;
        int sum = 0;
        for (int index = 42; index >= 0; index -= 1) {
            sum += Character.digit(accessKey.charAt(index), 10) * weight;
            weight = weight == 9 ? 2 : weight + 1;
        }
        int remainder = sum % 11;
        // Remainders 0 and 1 give check digit 0; any other remainder gives 11 minus it. A sum of
        // 150 leaves remainder 7, so the check digit is 4.
        int checker = remainder == 0 || remainder == 1 ? 0 : 11 - remainder;
        return checker == Character.digit(accessKey.charAt(43), 10);
    }

    private String officialUrlForAccessKey(String accessKey) {
        // The first two digits of the key select one of six fixed consultation URLs, with the key
        // as the p parameter; any other prefix gives "", which callers treat as no URL.
        if (accessKey == null || accessKey.length() != 44) return "";
        String encoded = Uri.encode(accessKey);
        String uf = accessKey.substring(0, 2);
        if ("53".equals(uf)) return "http://www.fazenda.df.gov.br/nfce/qrcode?p=" + encoded;
        if ("35".equals(uf)) return "https://www.nfce.fazenda.sp.gov.br/qrcode?p=" + encoded;
        if ("33".equals(uf)) return "http://www4.fazenda.rj.gov.br/consultaNFCe/QRCode?p=" + encoded;
        if ("31".equals(uf)) return "http://nfce.fazenda.mg.gov.br/portalnfce/sistema/qrcode.xhtml?p=" + encoded;
        if ("41".equals(uf)) return "http://www.fazenda.pr.gov.br/nfce/qrcode?p=" + encoded;
        if ("43".equals(uf)) return "https://www.sefaz.rs.gov.br/NFCE/NFCE-COM.aspx?p=" + encoded;
        return "";
    }

    private boolean isAllowedNfceUri(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host == null) return false;
        // Both http and https are accepted here, unlike isTrustedDorvirixUri. Hosts match exactly
        // or by a dot-prefixed suffix after lower-casing.
        if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) return false;

        host = host.toLowerCase(Locale.ROOT);
        return host.equals("receita.fazenda.df.gov.br") ||
            host.endsWith(".receita.fazenda.df.gov.br") ||
            host.equals("fazenda.df.gov.br") ||
            host.endsWith(".fazenda.df.gov.br") ||
            host.equals("nfce.fazenda.sp.gov.br") ||
            host.endsWith(".nfce.fazenda.sp.gov.br") ||
            host.equals("www4.fazenda.rj.gov.br") ||
            host.equals("nfce.fazenda.mg.gov.br") ||
            host.equals("www.fazenda.pr.gov.br") ||
            host.equals("www.sefaz.rs.gov.br") ||
            host.endsWith(".sefaz.rs.gov.br");
    }

    private void openSharedNfceValidation(String payload) {
        // If the activity cannot start, a toast is shown instead of letting the share flow crash.
        try {
            Intent intent = new Intent(this, NfceOfficialValidationActivity.class);
            intent.putExtra(NfceOfficialValidationActivity.EXTRA_PAYLOAD, payload);
            startActivity(intent);
        } catch (Exception ignored) {
            Toast.makeText(this, "Não consegui abrir a validação NFC-e.", Toast.LENGTH_LONG).show();
        }
    }

    private boolean isTrustedDorvirixUri(Uri uri) {
        if (uri == null) return false;

        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Only https with a non-null host qualifies. Matching is exact or by a dot-prefixed
        // suffix, so "api.webapp.example" passes while "evilwebapp.example" does not.
        if (!"https".equalsIgnoreCase(scheme) || host == null) return false;

        host = host.toLowerCase(Locale.ROOT);
        return "webapp.example".equals(host) || host.endsWith(".webapp.example");
    }

    private boolean isTrustedDorvirixOrigin(String origin) {
        try {
            // Origin strings come from the geolocation prompt; a parse failure counts as no match.
            return isTrustedDorvirixUri(Uri.parse(origin));
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean isTrustedApkDownload(Uri uri) {
        // A null path becomes the text "null" through String.valueOf, so it never ends with
        // ".apk".
        String path = uri == null ? "" : String.valueOf(uri.getPath()).toLowerCase(Locale.ROOT);
        return isTrustedDorvirixUri(uri) && path.endsWith(".apk");
    }

    private boolean startTrustedDownload(
        String url,
        String userAgent,
        String contentDisposition,
        String mimeType
    ) {
        Uri uri = Uri.parse(url);
        // Downloads from other hosts go to an external app instead of the DownloadManager.
        if (!isTrustedDorvirixUri(uri)) {
            return openOutsideWebView(uri);
        }

        try {
            // guessFileName works from the URL, Content-Disposition and MIME type; any name that
            // does not end in ".apk" is replaced with the fixed APK name.
            String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
            if (fileName == null || fileName.trim().isEmpty() || !fileName.toLowerCase(Locale.ROOT).endsWith(".apk")) {
                fileName = "dorvirix-android.apk";
            }

            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setTitle(fileName);
            request.setDescription("Download do APK Dorvirix.");
            request.setMimeType(mimeType == null || mimeType.isEmpty() ? "application/vnd.android.package-archive" : mimeType);
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            if (userAgent != null && !userAgent.isEmpty()) {
                request.addRequestHeader("User-Agent", userAgent);
            }
            // The WebView's cookies for this URL are copied into the request, so the
            // DownloadManager fetch carries the same session as the page.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null && !cookie.isEmpty()) {
                request.addRequestHeader("Cookie", cookie);
            }

            // If the public Downloads destination cannot be set, the request keeps the
            // DownloadManager's default destination.
            try {
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
            } catch (Exception ignored) {
            }

            DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) return openOutsideWebView(uri);
            dm.enqueue(request);
            // This can run from the download listener, so the toast is posted to the UI thread.
            runOnUiThread(() -> Toast.makeText(this, "Download do APK iniciado", Toast.LENGTH_SHORT).show());
            return true;
        } catch (Exception ignored) {
            // Any failure while building or enqueueing the request falls back to opening the URL
            // externally.
            return openOutsideWebView(uri);
        }
    }

    private boolean openOutsideWebView(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
            // The WebView should not navigate to untrusted pages, even if no
            // external handler is available.
        }
        // Always true, so a WebView caller treats the URL as handled and does not load it itself.
        return true;
    }

    /**
     * Called from onPageFinished with attempt 0, it reschedules itself every 250 ms until the page
     * function returns true. Attempts 0 to 20 give 21 tries before the payload is dropped with a
     * toast.
     */
    private void deliverPendingNfcePayload(int attempt) {
        if (webView == null || pendingNfceImportPayload == null) return;
        if (attempt > 20) {
            pendingNfceImportPayload = null;
            runOnUiThread(() -> Toast.makeText(
                this,
                "Não consegui enviar a NFC-e para o Dorvirix.",
                Toast.LENGTH_LONG
            ).show());
            return;
        }

        // JSONObject.quote turns the payload into a JavaScript string literal with quotes and
        // control characters escaped, so the page receives the JSON as text.
        String payload = JSONObject.quote(pendingNfceImportPayload);
        String js =
            "(function(payload){try{if(window.__dorvirixReceiveNativeNfce){window.__dorvirixReceiveNativeNfce(payload);return true;}return false;}catch(e){return false;}})(" +
            payload +
            ");";

        webView.evaluateJavascript(js, result -> {
            // evaluateJavascript reports the script result as JSON text, so a true return arrives
            // as the string "true". Anything else, including a missing page function, schedules
            // another try.
            boolean handled = "true".equals(result);
            if (handled) {
                pendingNfceImportPayload = null;
                return;
            }

            new Handler(Looper.getMainLooper()).postDelayed(
                () -> deliverPendingNfcePayload(attempt + 1),
                250L
            );
        });
    }

    /**
     * Same retry scheme as deliverPendingNfcePayload, aimed at the page's shared fiscal QR
     * receiver.
     */
    private void deliverPendingSharedFiscalQrPayload(int attempt) {
        if (webView == null || pendingSharedFiscalQrPayload == null) return;
        if (attempt > 20) {
            pendingSharedFiscalQrPayload = null;
            runOnUiThread(() -> Toast.makeText(
                this,
                "Não consegui enviar o QR para o Dorvirix.",
                Toast.LENGTH_LONG
            ).show());
            return;
        }

        String payload = JSONObject.quote(pendingSharedFiscalQrPayload);
        String js =
            "(function(payload){try{if(window.__dorvirixReceiveSharedFiscalQr){window.__dorvirixReceiveSharedFiscalQr(payload);return true;}return false;}catch(e){return false;}})(" +
            payload +
            ");";

        webView.evaluateJavascript(js, result -> {
            boolean handled = "true".equals(result);
            if (handled) {
                pendingSharedFiscalQrPayload = null;
                return;
            }

            new Handler(Looper.getMainLooper()).postDelayed(
                () -> deliverPendingSharedFiscalQrPayload(attempt + 1),
                250L
            );
        });
    }

    private void installThemeSync(WebView view) {
        // The window flag keeps the observer from being installed twice in one document; a new
        // page gets a fresh window and installs it again. The theme comes from
        // data-resolved-theme, then data-theme or data-theme-mode, then prefers-color-scheme. It
        // is re-sent whenever one of those attributes changes.
        String js =
            "(function(){" +
            "if(window.__dorvirixAndroidThemeSync)return;" +
            "window.__dorvirixAndroidThemeSync=true;" +
            "function resolvedTheme(){var root=document.documentElement;" +
            "var resolved=root.dataset.resolvedTheme;if(resolved==='dark'||resolved==='light')return resolved;" +
            "var theme=root.dataset.theme||root.dataset.themeMode||'';if(theme==='dark'||theme==='light')return theme;" +
            "try{return matchMedia('(prefers-color-scheme: dark)').matches?'dark':'light';}catch(e){return 'light';}}" +
            "function send(){try{DorvirixAndroidTheme.setTheme(resolvedTheme());}catch(e){}}" +
            "send();" +
            "try{new MutationObserver(send).observe(document.documentElement,{attributes:true,attributeFilter:['data-theme','data-theme-mode','data-resolved-theme']});}catch(e){}" +
            "})();";
        view.evaluateJavascript(js, null);
    }

    private boolean canScanFiscalQrCodeAlternative() {
        // True when either scanner path is available; the page reads this through the app bridge
        // before offering the scan.
        return canUseGoogleCodeScanner() || buildAlternativeQrScanIntent() != null;
    }

    private boolean canUseGoogleCodeScanner() {
        try {
            // Any Throwable from the availability check counts as unavailable.
            return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private Intent buildAlternativeQrScanIntent() {
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        intent.putExtra("SCAN_FORMATS", "QR_CODE");
        // The SCAN intent is returned only when some installed activity resolves it; otherwise the
        // result is null.
        return intent.resolveActivity(getPackageManager()) == null ? null : intent;
    }

    private void startAlternativeQrScan(String requestId) {
        // Ids are trimmed, and a request with an empty id cannot be answered, so it is dropped
        // with only a log line.
        String normalizedRequestId = requestId == null ? "" : requestId.trim();
        if (normalizedRequestId.isEmpty()) {
            logAlternativeQr("ignored scanner request with empty id");
            return;
        }
        // The scanner is busy while a scan runs or a result is still queued. With only a scan
        // running, the new id gets a SCANNER_BUSY answer through the empty dispatch slot, and the
        // running scan is left alone.
        if (pendingAlternativeQrRequestId != null || pendingAlternativeQrDispatchPayload != null) {
            logAlternativeQr(
                "scanner busy for requestId=" +
                    summarizeRequestId(normalizedRequestId)
            );
            // A result still awaiting delivery keeps the single dispatch slot.
            if (pendingAlternativeQrDispatchPayload != null) return;
            dispatchAlternativeQrResult(
                normalizedRequestId,
                alternativeQrError(
                    "SCANNER_BUSY",
                    "Já existe uma leitura alternativa em andamento."
                )
            );
            return;
        }

        boolean hasGoogle = canUseGoogleCodeScanner();
        boolean hasExternal = buildAlternativeQrScanIntent() != null;
        logAlternativeQr(
            "starting scanner requestId=" +
                summarizeRequestId(normalizedRequestId) +
                " google=" +
                hasGoogle +
                " external=" +
                hasExternal
        );

        if (!hasGoogle && !hasExternal) {
            dispatchAlternativeQrResult(
                normalizedRequestId,
                alternativeQrError(
                    "SCANNER_UNAVAILABLE",
                    "Não foi possível abrir o leitor alternativo."
                )
            );
            return;
        }

        // The id is set before any scanner starts, so the success, cancel and failure listeners
        // and onActivityResult can tell that a scan is still owed an answer.
        pendingAlternativeQrRequestId = normalizedRequestId;
        // The Play services scanner is tried first; the external intent is used when it is
        // unavailable, and later from the failure paths.
        if (hasGoogle) {
            startGoogleAlternativeQrScan();
        } else if (!startExternalAlternativeQrScan()) {
            finishPendingAlternativeQrScan(
                alternativeQrError(
                    "SCANNER_UNAVAILABLE",
                    "Não foi possível abrir o leitor alternativo."
                )
            );
        }
    }

    private void startGoogleAlternativeQrScan() {
        try {
            logAlternativeQr("opening Google Code Scanner");
            GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .enableAutoZoom()
                .build();

            GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(this, options);
            scanner.startScan()
                .addOnSuccessListener(barcode -> {
                    // A null id means the scan was already answered, so late callbacks are
                    // ignored.
                    if (pendingAlternativeQrRequestId == null) return;
                    String raw = barcode == null ? "" : barcode.getRawValue();
                    String display = barcode == null ? "" : barcode.getDisplayValue();
                    int format = barcode == null ? 0 : barcode.getFormat();
                    logAlternativeQr(
                        "google scanner success format=" +
                            format +
                            " raw=" +
                            summarizeQrValue(raw) +
                            " displayLen=" +
                            (display == null ? 0 : display.length())
                    );
                    // A blank raw value is reported as EMPTY_RESULT rather than as a success.
                    if (raw == null || raw.trim().isEmpty()) {
                        logAlternativeQr("google scanner returned empty rawValue");
                        finishPendingAlternativeQrScan(
                            alternativeQrError(
                                "EMPTY_RESULT",
                                "Não foi possível obter o conteúdo do código."
                            )
                        );
                        return;
                    }
                    finishPendingAlternativeQrScan(alternativeQrSuccess(raw, "google_code_scanner"));
                })
                .addOnCanceledListener(() -> {
                    // This listener has no id check; if nothing is pending,
                    // finishPendingAlternativeQrScan passes a null id and dispatch returns without
                    // queuing anything.
                    logAlternativeQr("google scanner cancelled");
                    finishPendingAlternativeQrScan(alternativeQrCancelled());
                })
                .addOnFailureListener(error -> {
                    if (pendingAlternativeQrRequestId == null) return;
                    logAlternativeQr(
                        "google scanner failure: " +
                            (error == null ? "unknown" : error.getClass().getSimpleName())
                    );
                    // On failure the external scanner is tried next, and an error carrying the
                    // exception message is sent only if that cannot start.
                    if (!startExternalAlternativeQrScan()) {
                        finishPendingAlternativeQrScan(
                            alternativeQrError(
                                "SCANNER_ERROR",
                                error == null || error.getMessage() == null
                                    ? "Não foi possível abrir o leitor alternativo."
                                    : error.getMessage()
                            )
                        );
                    }
                });
        } catch (Throwable error) {
            // A synchronous throw while building or starting the client takes the same fallback
            // path as an asynchronous failure.
            if (pendingAlternativeQrRequestId == null) return;
            logAlternativeQr("google scanner threw: " + error.getClass().getSimpleName());
            if (!startExternalAlternativeQrScan()) {
                finishPendingAlternativeQrScan(
                    alternativeQrError(
                        "SCANNER_ERROR",
                        error.getMessage() == null
                            ? "Não foi possível abrir o leitor alternativo."
                            : error.getMessage()
                    )
                );
            }
        }
    }

    private boolean startExternalAlternativeQrScan() {
        Intent intent = buildAlternativeQrScanIntent();
        if (intent == null) return false;
        try {
            logAlternativeQr("opening external scanner intent");
            // The scan result comes back through onActivityResult under REQ_ALT_QR_SCAN.
            startActivityForResult(intent, REQ_ALT_QR_SCAN);
            return true;
        } catch (ActivityNotFoundException ignored) {
            logAlternativeQr("external scanner intent unavailable");
            return false;
        }
    }

    private void handleAlternativeQrActivityResult(int resultCode, Intent data) {
        // Results that arrive when no scan is owed an answer are ignored.
        if (pendingAlternativeQrRequestId == null) return;
        if (resultCode == Activity.RESULT_CANCELED) {
            logAlternativeQr("external scanner cancelled");
            finishPendingAlternativeQrScan(alternativeQrCancelled());
            return;
        }
        // Any result code other than OK or CANCELED is treated as an error.
        if (resultCode != Activity.RESULT_OK) {
            logAlternativeQr("external scanner failed resultCode=" + resultCode);
            finishPendingAlternativeQrScan(
                alternativeQrError(
                    "SCANNER_ERROR",
                    "Não foi possível abrir o leitor alternativo."
                )
            );
            return;
        }

        // The external app returns the scanned text in the SCAN_RESULT extra.
        String raw = data == null ? "" : data.getStringExtra("SCAN_RESULT");
        logAlternativeQr("external scanner result raw=" + summarizeQrValue(raw));
        if (raw == null || raw.trim().isEmpty()) {
            finishPendingAlternativeQrScan(
                alternativeQrError(
                    "EMPTY_RESULT",
                    "Não foi possível obter o conteúdo do código."
                )
            );
            return;
        }
        finishPendingAlternativeQrScan(alternativeQrSuccess(raw, "external_app"));
    }

    private JSONObject alternativeQrSuccess(String rawValue, String source) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", "success");
            // value and rawValue hold the same text, and source names the path that produced it.
            result.put("value", rawValue);
            result.put("rawValue", rawValue);
            result.put("source", source);
        } catch (Exception ignored) {
        }
        return result;
    }

    private JSONObject alternativeQrCancelled() {
        JSONObject result = new JSONObject();
        try {
            result.put("status", "cancelled");
        } catch (Exception ignored) {}
        return result;
    }

    private JSONObject alternativeQrError(String code, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("status", "error");
            result.put("code", code);
            // A null or empty message falls back to the generic unavailable text, so the page does
            // not get an empty message.
            result.put(
                "message",
                message == null || message.isEmpty()
                    ? "Não foi possível abrir o leitor alternativo."
                    : message
            );
        } catch (Exception ignored) {}
        return result;
    }

    private void finishPendingAlternativeQrScan(JSONObject result) {
        String requestId = pendingAlternativeQrRequestId;
        // The running-scan id is cleared before dispatch, which frees the scanner for the next
        // request even if delivery later fails.
        pendingAlternativeQrRequestId = null;
        dispatchAlternativeQrResult(requestId, result);
    }

    private void dispatchAlternativeQrResult(String requestId, JSONObject result) {
        // Without a WebView or an id, the result is dropped and the slot is left as it was.
        if (webView == null || requestId == null || requestId.isEmpty()) return;

        // This overwrites the single dispatch slot, which then stays in saved state until the
        // result is acknowledged or given up.
        pendingAlternativeQrDispatchRequestId = requestId;
        pendingAlternativeQrDispatchPayload = (
            result == null ? alternativeQrError("SCANNER_ERROR", "Não foi possível abrir o leitor alternativo.") : result
        ).toString();
        logAlternativeQr(
            "queued result delivery requestId=" +
                summarizeRequestId(requestId) +
                " payloadLen=" +
                pendingAlternativeQrDispatchPayload.length()
        );
        deliverPendingAlternativeQrResult(0);
    }

    private void deliverPendingAlternativeQrResult(int attempt) {
        // Returns quietly when the slot is empty, so onResume, onPageFinished and retries can all
        // call it without checking first.
        if (
            webView == null ||
            pendingAlternativeQrDispatchRequestId == null ||
            pendingAlternativeQrDispatchPayload == null
        ) {
            return;
        }
        // Attempts run from 0 through ALT_QR_DELIVERY_MAX_ATTEMPTS. Past that, the slot is cleared
        // and the user is told the code was read but not delivered.
        if (attempt > ALT_QR_DELIVERY_MAX_ATTEMPTS) {
            logAlternativeQr(
                "delivery failed after retries requestId=" +
                    summarizeRequestId(pendingAlternativeQrDispatchRequestId)
            );
            pendingAlternativeQrDispatchRequestId = null;
            pendingAlternativeQrDispatchPayload = null;
            runOnUiThread(() -> Toast.makeText(
                this,
                "O código foi lido, mas não foi possível enviá-lo ao Dorvirix. Tente novamente.",
                Toast.LENGTH_LONG
            ).show());
            return;
        }

        String requestId = pendingAlternativeQrDispatchRequestId;
        String resultJson = pendingAlternativeQrDispatchPayload;
        String requestIdLiteral = JSONObject.quote(requestId);
        String resultLiteral = JSONObject.quote(resultJson);
        // The page script first fires a dorvirix:external-scanner-result event whose detail.ack
        // marks the result as delivered. If no listener acks, it calls
        // __dorvirixFiscalQrAlternativeResult and counts only a literal true. The payload is
        // passed as a quoted string and parsed in the page.
        String js =
            "(function(id,payloadText){try{var payload=JSON.parse(payloadText);var delivered=false;" +
            "var raw=String((payload&&(payload.rawValue||payload.value))||'');" +
            "var detail={requestId:id,rawValue:raw,source:(payload&&payload.source)||'google_code_scanner',payload:payload,ack:function(){delivered=true;}};" +
            "if(typeof window.dispatchEvent==='function'&&typeof window.CustomEvent==='function'){window.dispatchEvent(new CustomEvent('dorvirix:external-scanner-result',{detail:detail}));}" +
            "if(!delivered&&typeof window.__dorvirixFiscalQrAlternativeResult==='function'){delivered=window.__dorvirixFiscalQrAlternativeResult(id,payload)===true;}" +
            "return delivered===true;" +
            "}catch(e){return false;}})(" +
            requestIdLiteral +
            "," +
            resultLiteral +
            ");";

        logAlternativeQr(
            "delivery attempt=" +
                attempt +
                " requestId=" +
                summarizeRequestId(requestId)
        );
        // The WebView is captured so the posted work and its callback act on the same view.
        WebView targetView = webView;
        targetView.post(() -> {
            // The slot is checked again after the post, in case it was cleared in the meantime.
            if (webView == null || pendingAlternativeQrDispatchRequestId == null) return;
            targetView.evaluateJavascript(js, result -> {
                // A callback for a slot that was replaced or cleared is ignored, so it cannot
                // clear or retry a different result.
                if (!requestId.equals(pendingAlternativeQrDispatchRequestId)) return;
                if ("true".equals(result)) {
                    logAlternativeQr(
                        "delivery acknowledged requestId=" +
                            summarizeRequestId(requestId)
                    );
                    pendingAlternativeQrDispatchRequestId = null;
                    pendingAlternativeQrDispatchPayload = null;
                    return;
                }
                new Handler(Looper.getMainLooper()).postDelayed(
                    () -> deliverPendingAlternativeQrResult(attempt + 1),
                    ALT_QR_DELIVERY_RETRY_MS
                );
            });
        });
    }

    private void logAlternativeQr(String message) {
        // Logs only in builds flagged debuggable.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Log.d(TAG, message);
        }
    }

    private String summarizeRequestId(String value) {
        if (value == null) return "";
        String normalized = value.trim();
        // Ids over 24 characters are cut to 24 plus an ellipsis, so a 30-character id logs as its
        // first 24 characters followed by "…".
        if (normalized.length() <= 24) return normalized;
        return normalized.substring(0, 24) + "…";
    }

    private String summarizeQrValue(String value) {
        // Produces "len=N head=..." with at most 40 characters of the trimmed value, or "len=0"
        // for null or blank input.
        String normalized = value == null ? "" : value.trim();
        if (normalized.isEmpty()) return "len=0";
        String preview = normalized.length() <= 40
            ? normalized
            : normalized.substring(0, 40) + "…";
        return "len=" + normalized.length() + " head=" + preview;
    }

    private boolean requestNativeNotificationPermissionIfNeeded() {
        // On API 33+ without POST_NOTIFICATIONS, it asks for the permission and returns false;
        // scheduling then happens in onRequestPermissionsResult if the user grants it. In every
        // other case it schedules at once and returns true.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                new String[] { Manifest.permission.POST_NOTIFICATIONS },
                REQ_NATIVE_NOTIFICATIONS
            );
            return false;
        }
        DorvirixNativeNotifications.scheduleAll(this);
        return true;
    }

    private void syncNativeNotificationStatus() {
        if (webView == null) return;
        // statusJson is embedded directly as a JavaScript expression, so it has to be a JSON
        // object literal; the page callback is optional.
        String js =
            "(function(s){if(window.__dorvirixNativeNotificationsStatusChanged){window.__dorvirixNativeNotificationsStatusChanged(s);}})(" +
            DorvirixNativeNotifications.statusJson(this) +
            ");";
        webView.evaluateJavascript(js, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // System night-mode changes recolour the bars only while the page has not reported a
        // theme.
        if (webThemeIsDark == null) {
            configureBars();
        }
    }

    private String[] missingRuntimePermissions() {
        // Lists camera, fine location and, on API 33+, notifications when not yet granted,
        // whatever resources the web request actually asked for.
        List<String> permissions = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        return permissions.toArray(new String[0]);
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After the notification dialog, scheduling happens only if everything was granted, and
        // the status is reported to the page either way.
        if (requestCode == REQ_NATIVE_NOTIFICATIONS) {
            if (allGranted(grantResults)) {
                DorvirixNativeNotifications.scheduleAll(this);
            }
            syncNativeNotificationStatus();
            return;
        }
        if (requestCode != REQ_WEB_PERMISSIONS) return;

        // Camera is the only permission checked before every requested resource is granted, and
        // the origin is checked again here.
        if (pendingPermissionRequest != null) {
            if (
                checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                isTrustedDorvirixUri(pendingPermissionRequest.getOrigin())
            ) {
                pendingPermissionRequest.grant(pendingPermissionRequest.getResources());
            } else {
                pendingPermissionRequest.deny();
            }
            pendingPermissionRequest = null;
        }

        // Location counts as granted if either fine or coarse was allowed; retain=false means the
        // WebView does not remember the answer.
        if (pendingGeoCallback != null) {
            pendingGeoCallback.invoke(
                pendingGeoOrigin,
                (
                    checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ) && isTrustedDorvirixOrigin(pendingGeoOrigin),
                false
            );
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
    }

    private boolean allGranted(int[] grantResults) {
        // An empty result array is treated as all granted.
        if (grantResults == null || grantResults.length == 0) return true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scanner results are routed before the file chooser check.
        if (requestCode == REQ_ALT_QR_SCAN) {
            handleAlternativeQrActivityResult(resultCode, data);
            return;
        }
        if (requestCode != REQ_FILE_CHOOSER || filePathCallback == null) return;
        // parseResult gives null on cancel; the callback is answered and then cleared, so the next
        // chooser request can be accepted.
        Uri[] result = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
        filePathCallback.onReceiveValue(result);
        filePathCallback = null;
    }

    public void openAppSettings() {
        // Opens the system app-details screen for this package; the notification bridge calls it
        // through a method reference.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    /**
     * Both shouldOverrideUrlLoading overloads apply the same rule. APK links on the app host go to
     * the DownloadManager, other app-host URLs load in place by returning false, and everything
     * else opens externally.
     */
    private class DorvirixWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (isTrustedApkDownload(uri)) {
                return startTrustedDownload(
                    url,
                    view.getSettings().getUserAgentString(),
                    null,
                    "application/vnd.android.package-archive"
                );
            }
            if (isTrustedDorvirixUri(uri)) return false;
            return openOutsideWebView(uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            if (isTrustedApkDownload(uri)) {
                return startTrustedDownload(
                    uri.toString(),
                    view.getSettings().getUserAgentString(),
                    null,
                    "application/vnd.android.package-archive"
                );
            }
            if (isTrustedDorvirixUri(uri)) return false;
            return openOutsideWebView(uri);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Each finished page gets theme sync, insets and notification status again, and every
            // pending payload starts a fresh delivery from attempt 0.
            installThemeSync(view);
            syncWebInsets();
            syncNativeNotificationStatus();
            deliverPendingNfcePayload(0);
            deliverPendingSharedFiscalQrPayload(0);
            deliverPendingAlternativeQrResult(0);
        }
    }

    private class DorvirixThemeBridge {
        @JavascriptInterface
        public void setTheme(String theme) {
            // Anything other than exactly "dark" is treated as light.
            boolean isDark = "dark".equals(theme);
            // Written on the bridge thread and read on the UI thread by onConfigurationChanged and
            // configureBars.
            webThemeIsDark = isDark;
            runOnUiThread(() -> configureBars(isDark));
        }
    }

    private class DorvirixNotificationBridge {
        @JavascriptInterface
        public String getStatus() {
            return DorvirixNativeNotifications.statusJson(MainActivity.this);
        }

        @JavascriptInterface
        public String activate(String configJson) {
            // Stores the configuration and refreshes widgets, then on the UI thread asks for
            // notification permission if needed and pushes the status. The status returned here is
            // read before that UI work runs.
            DorvirixNativeNotifications.activate(MainActivity.this, configJson);
            DorvirixWidgetProvider.refreshAllWidgets(MainActivity.this);
            runOnUiThread(() -> {
                requestNativeNotificationPermissionIfNeeded();
                syncNativeNotificationStatus();
            });
            return DorvirixNativeNotifications.statusJson(MainActivity.this);
        }

        @JavascriptInterface
        public String syncSession(String configJson) {
            // Errors from the session save or widget refresh are swallowed, and the caller still
            // gets the current status.
            try {
                DorvirixAndroidSession.save(MainActivity.this, configJson);
                DorvirixWidgetProvider.refreshAllWidgets(MainActivity.this);
            } catch (Exception ignored) {
            }
            return DorvirixNativeNotifications.statusJson(MainActivity.this);
        }

        @JavascriptInterface
        public String deactivate() {
            DorvirixNativeNotifications.deactivate(MainActivity.this);
            runOnUiThread(MainActivity.this::syncNativeNotificationStatus);
            return DorvirixNativeNotifications.statusJson(MainActivity.this);
        }

        @JavascriptInterface
        public String test() {
            runOnUiThread(() -> {
                // The test notification is shown only if permission is already held; otherwise
                // this call just starts the permission request.
                if (requestNativeNotificationPermissionIfNeeded()) {
                    DorvirixNativeNotifications.showTest(MainActivity.this);
                }
                syncNativeNotificationStatus();
            });
            return DorvirixNativeNotifications.statusJson(MainActivity.this);
        }

        @JavascriptInterface
        public void openSettings() {
            runOnUiThread(MainActivity.this::openAppSettings);
        }
    }

    private class DorvirixNfceBridge {
        @JavascriptInterface
        public void openOfficialValidation(String payloadJson) {
            // The payload string is passed unchanged to the validation activity, and a start
            // failure shows a toast.
            runOnUiThread(() -> {
                try {
                    Intent intent = new Intent(MainActivity.this, NfceOfficialValidationActivity.class);
                    intent.putExtra(NfceOfficialValidationActivity.EXTRA_PAYLOAD, payloadJson);
                    startActivity(intent);
                } catch (Exception ignored) {
                    Toast.makeText(MainActivity.this, "Não consegui abrir a validação NFC-e.", Toast.LENGTH_LONG)
                        .show();
                }
            });
        }
    }

    private class DorvirixAppBridge {
        @JavascriptInterface
        public boolean canScanFiscalQrCodeAlternative() {
            return MainActivity.this.canScanFiscalQrCodeAlternative();
        }

        @JavascriptInterface
        public void scanFiscalQrCodeAlternative(String requestId) {
            logAlternativeQr("bridge click received requestId=" +
                MainActivity.this.summarizeRequestId(requestId));
            // The scan must start on the UI thread. The bridge returns before the scan begins, and
            // the outcome reaches the page later through deliverPendingAlternativeQrResult.
            runOnUiThread(() -> MainActivity.this.startAlternativeQrScan(requestId));
        }

        @JavascriptInterface
        public String getInfo() {
            try {
                JSONObject info = new JSONObject();
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                info.put("packageName", getPackageName());
                // versionCode uses the long form on API 28+ and the int field before that.
                info.put("versionCode", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode);
                info.put("versionName", packageInfo.versionName == null ? "" : packageInfo.versionName);
                return info.toString();
            } catch (Exception ignored) {
                // If package info cannot be read, a fixed JSON string with version code 0 is
                // returned.
                return "{\"packageName\":\"com.kqtus.app\",\"versionCode\":0,\"versionName\":\"\"}";
            }
        }

        @JavascriptInterface
        public boolean saveFile(String base64Data, String fileName, String mimeType) {
            try {
                // Decodes with Base64.DEFAULT; malformed input throws, which makes the method
                // return false.
                byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
                String safeName = fileName == null || fileName.trim().isEmpty()
                    ? "dorvirix-ficheiro"
                    : fileName.trim();
                String safeMime = mimeType == null || mimeType.isEmpty()
                    ? "application/octet-stream"
                    : mimeType;

                // On API 29+ the file is inserted into MediaStore Downloads and marked pending
                // while the bytes are written. It is then marked done so other apps can see it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.DISPLAY_NAME, safeName);
                    values.put(MediaStore.Downloads.MIME_TYPE, safeMime);
                    values.put(MediaStore.Downloads.IS_PENDING, 1);

                    Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) return false;

                    try (OutputStream output = resolver.openOutputStream(uri)) {
                        if (output == null) return false;
                        output.write(data);
                    }

                    values.clear();
                    values.put(MediaStore.Downloads.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                } else {
                    // Below API 29 the file is written straight into the public Downloads folder.
                    File downloads = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS
                    );
                    if (!downloads.exists()) downloads.mkdirs();
                    File output = new File(downloads, safeName);
                    String downloadsPath = downloads.getCanonicalPath() + File.separator;
                    // Comparing canonical paths rejects names that leave the folder; "../x.txt"
                    // resolves outside Downloads, so the save returns false.
                    if (!output.getCanonicalPath().startsWith(downloadsPath)) return false;
                    try (FileOutputStream stream = new FileOutputStream(output)) {
                        stream.write(data);
                    }
                    // Asks the media scanner to index the new file.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(output)));
                }

                // The success toast is posted to the UI thread because bridge calls run off it.
                runOnUiThread(() -> Toast.makeText(
                    MainActivity.this,
                    "Guardado em Transferências: " + safeName,
                    Toast.LENGTH_LONG
                ).show());
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    private class DorvirixOrientationBridge {
        @JavascriptInterface
        public boolean lockLandscape() {
            // Returns true as soon as the change is posted, before the orientation actually
            // changes.
            runOnUiThread(() -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
            return true;
        }

        @JavascriptInterface
        public boolean unlock() {
            // SCREEN_ORIENTATION_UNSPECIFIED hands orientation back to the system.
            runOnUiThread(() -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
            return true;
        }
    }

    private class DorvirixChromeClient extends WebChromeClient {
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            // Origins outside the app host are denied without any prompt.
            if (!isTrustedDorvirixUri(request.getOrigin())) {
                request.deny();
                return;
            }

            // Stored first, so onRequestPermissionsResult can answer the request if a dialog is
            // needed.
            pendingPermissionRequest = request;
            String[] missing = missingRuntimePermissions();
            if (missing.length == 0) {
                request.grant(request.getResources());
                pendingPermissionRequest = null;
                return;
            }

            // The dialog result arrives in onRequestPermissionsResult under REQ_WEB_PERMISSIONS,
            // which grants or denies the stored request.
            requestPermissions(missing, REQ_WEB_PERMISSIONS);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(
            String origin,
            GeolocationPermissions.Callback callback
        ) {
            if (!isTrustedDorvirixOrigin(origin)) {
                callback.invoke(origin, false, false);
                return;
            }

            // Only fine location is checked here; if it is missing, both fine and coarse are
            // requested and the callback is answered after the dialog.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
                return;
            }

            pendingGeoOrigin = origin;
            pendingGeoCallback = callback;
            requestPermissions(
                new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                },
                REQ_WEB_PERMISSIONS
            );
        }

        @Override
        public boolean onShowFileChooser(
            WebView webView,
            ValueCallback<Uri[]> callback,
            FileChooserParams fileChooserParams
        ) {
            // Answering the previous callback with null completes the older chooser request before
            // it is replaced.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = callback;

            Intent intent = fileChooserParams.createIntent();
            try {
                startActivityForResult(intent, REQ_FILE_CHOOSER);
                return true;
            } catch (ActivityNotFoundException ignored) {
                // If no activity handles the chooser intent, the callback is dropped and false
                // tells the WebView that no chooser was shown.
                filePathCallback = null;
                return false;
            }
        }
    }
}
