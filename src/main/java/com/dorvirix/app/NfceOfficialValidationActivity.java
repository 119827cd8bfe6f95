/*
 * Shows an official NFC-e receipt page in a WebView so the user can finish any step the page asks
 * for. It then copies the page's visible text and sends it back to MainActivity as a JSON import
 * payload. The URL and access key come from a JSON string extra. The page loads only when its host
 * matches a fixed list of state finance domains, and links to any other host are handed to an
 * external app. The layout draws edge to edge and pads the header and footer by the system bar
 * insets.
 */
package com.dorvirix.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class NfceOfficialValidationActivity extends ComponentActivity {
    public static final String EXTRA_PAYLOAD = "com.dorvirix.app.NFCE_PAYLOAD";

    private WebView webView;
    /**
     * Stays empty when the payload is missing or bad. An empty URL then fails the host check and
     * closes the activity.
     */
    private String officialUrl = "";
    private String accessKey = "";

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        configureBars();
        setContentView(R.layout.activity_nfce_validation);
        View root = findViewById(R.id.nfce_validation_root);
        View header = findViewById(R.id.nfce_validation_header);
        View footer = findViewById(R.id.nfce_validation_footer);
        // This must come after setContentView, because the views are looked up by id.
        applySystemBarsInsets(root, header, footer);
        webView = findViewById(R.id.nfce_webview);
        // The callback reads the webView field at the moment back is pressed, so registering it
        // before the page loads is fine.
        configureBackNavigation();

        Button extractButton = findViewById(R.id.nfce_extract_button);
        Button browserButton = findViewById(R.id.nfce_browser_button);
        Button backButton = findViewById(R.id.nfce_back_button);

        readPayload(getIntent());
        configureWebView();
        extractButton.setOnClickListener(view -> extractVisibleText());
        browserButton.setOnClickListener(view -> openOutside(Uri.parse(officialUrl)));
        backButton.setOnClickListener(view -> finish());

        // The host check runs before anything is loaded. A rejected URL shows a toast and closes
        // the activity without loading anything.
        Uri uri = Uri.parse(officialUrl);
        if (!isAllowedNfceUri(uri)) {
            Toast.makeText(this, "URL NFC-e oficial inválida.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        webView.loadUrl(officialUrl);
    }

    private void configureBars() {
        Window window = getWindow();
        // Drawing behind the bars relies on setDecorFitsSystemWindows on API 30+ and on the layout
        // flags below. applySystemBarsInsets then pads the content back into view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
        }
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(getColor(R.color.dorvirix_light));
        // With contrast enforcement off, the system adds no scrim behind the transparent bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
        // The LIGHT flags draw dark bar icons over the light backgrounds.
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        );
    }

    private void readPayload(Intent intent) {
        try {
            // A missing extra is parsed as "{}". Malformed JSON lands in the catch, which clears
            // both fields.
            JSONObject payload = new JSONObject(intent.getStringExtra(EXTRA_PAYLOAD) == null
                    ? "{}"
                    : intent.getStringExtra(EXTRA_PAYLOAD));
            // officialUrl takes priority, and receiptUrl is used when officialUrl is missing.
            officialUrl = payload.optString("officialUrl", payload.optString("receiptUrl", ""));
            accessKey = payload.optString("accessKey", "");
        } catch (Exception ignored) {
            officialUrl = "";
            accessKey = "";
        }
    }

    private void applySystemBarsInsets(View root, View header, View footer) {
        if (root == null) return;
        // The layout paddings are captured once, so every inset pass adds to the original values
        // instead of stacking up.
        final int headerLeft = header == null ? 0 : header.getPaddingLeft();
        final int headerTop = header == null ? 0 : header.getPaddingTop();
        final int headerRight = header == null ? 0 : header.getPaddingRight();
        final int headerBottom = header == null ? 0 : header.getPaddingBottom();
        final int footerLeft = footer == null ? 0 : footer.getPaddingLeft();
        final int footerTop = footer == null ? 0 : footer.getPaddingTop();
        final int footerRight = footer == null ? 0 : footer.getPaddingRight();
        final int footerBottom = footer == null ? 0 : footer.getPaddingBottom();

        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int left;
            int top;
            int right;
            int bottom;
            // API 30+ reads the typed system-bar insets, and older versions read the system window
            // insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                left = bars.left;
                top = bars.top;
                right = bars.right;
                bottom = bars.bottom;
            } else {
                left = insets.getSystemWindowInsetLeft();
                top = insets.getSystemWindowInsetTop();
                right = insets.getSystemWindowInsetRight();
                bottom = insets.getSystemWindowInsetBottom();
            }
            if (header != null) {
                // The header takes the top inset and the footer takes the bottom inset. Both take
                // the side insets.
                header.setPadding(headerLeft + left, headerTop + top, headerRight + right, headerBottom);
            }
            if (footer != null) {
                footer.setPadding(footerLeft + left, footerTop, footerRight + right, footerBottom + bottom);
            }
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // Triggers the first inset pass, so padding is applied without waiting for a later layout
        // change.
        root.requestApplyInsets();
    }

    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        // JavaScript must stay enabled, because extractVisibleText runs a script inside the page.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        // The client keeps allowed hosts in the WebView and sends every other host outside.
        webView.setWebViewClient(new NfceWebViewClient());
    }

    /**
     * Only http or https URLs with a host are accepted. Some domains allow subdomains, and the
     * leading dot in those checks stops a look-alike host such as "xfazenda.df.gov.br" from
     * matching. The other entries require an exact host match.
     */
    private boolean isAllowedNfceUri(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host == null || (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme))) return false;
        String normalized = host.toLowerCase(Locale.ROOT);
        return normalized.equals("receita.fazenda.df.gov.br")
                || normalized.endsWith(".receita.fazenda.df.gov.br")
                || normalized.equals("fazenda.df.gov.br")
                || normalized.endsWith(".fazenda.df.gov.br")
                || normalized.equals("nfce.fazenda.sp.gov.br")
                || normalized.endsWith(".nfce.fazenda.sp.gov.br")
                || normalized.equals("www4.fazenda.rj.gov.br")
                || normalized.equals("nfce.fazenda.mg.gov.br")
                || normalized.equals("www.fazenda.pr.gov.br")
                || normalized.equals("www.sefaz.rs.gov.br")
                || normalized.endsWith(".sefaz.rs.gov.br");
    }

    /**
     * Always returns true, so shouldOverrideUrlLoading can return its result directly and cancel
     * the load in the WebView. If no app can open the link, nothing visible happens.
     */
    private boolean openOutside(Uri uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException ignored) {
            // No app can open the link.
        }
        return true;
    }

    private void extractVisibleText() {
        // Collects the body's innerText, turns non-breaking spaces into spaces, removes carriage
        // returns and trims the result. A page with no body gives an empty string.
        webView.evaluateJavascript(
                "(function(){return String(document.body && document.body.innerText || '').replace(/\\u00a0/g,' ').replace(/\\r/g,'').trim();})();",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // evaluateJavascript delivers the result JSON-encoded, as a quoted string,
                        // so it has to be decoded first.
                        String text = decodeJavascriptString(value);
                        if (text == null || text.trim().isEmpty()) {
                            Toast.makeText(
                                    NfceOfficialValidationActivity.this,
                                    "Não encontrei a nota visível ainda. Confirme se a validação foi resolvida e tente novamente.",
                                    Toast.LENGTH_LONG
                            ).show();
                            return;
                        }
                        returnToDorvirix(text);
                    }
                }
        );
    }

    private String decodeJavascriptString(String value) {
        try {
            // Wrapping the value in brackets lets JSONArray parse a bare JSON string literal. A
            // null value or a parse error gives "".
            JSONArray wrapper = new JSONArray("[" + (value == null ? "\"\"" : value) + "]");
            return wrapper.getString(0);
        } catch (Exception ignored) {
            return "";
        }
    }

    private void returnToDorvirix(String text) {
        try {
            JSONObject payload = new JSONObject();
            payload.put("source", "android_webview");
            payload.put("fiscalType", "NFCE_BR");
            payload.put("rawText", text);
            // receiptUrl is the page the WebView ended on after any navigation, or officialUrl
            // when it has none.
            payload.put("receiptUrl", webView.getUrl() == null ? officialUrl : webView.getUrl());
            payload.put("officialUrl", officialUrl);
            payload.put("accessKey", accessKey);
            // An ISO-8601 timestamp with milliseconds and the offset of the device's default time
            // zone.
            payload.put("extractedAt", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date()));

            Intent next = new Intent(this, MainActivity.class);
            // CLEAR_TOP together with SINGLE_TOP hands the payload to an existing MainActivity
            // through onNewIntent and finishes the activities above it.
            next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            next.putExtra(MainActivity.EXTRA_NFCE_IMPORT_PAYLOAD, payload.toString());
            startActivity(next);
            finish();
        } catch (Exception ignored) {
            // On failure the activity stays open, so the user can try the extraction again.
            Toast.makeText(this, "Não consegui enviar os dados para o Dorvirix.", Toast.LENGTH_LONG).show();
        }
    }

    private void configureBackNavigation() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back steps through the WebView's history before it closes the activity.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
                finish();
            }
        });
    }

    /**
     * Both overloads are overridden, because which one WebView calls depends on the API level.
     * Returning false lets an allowed host load in place. Any other host goes to openOutside,
     * whose true result cancels the load.
     */
    private class NfceWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            return isAllowedNfceUri(uri) ? false : openOutside(uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return isAllowedNfceUri(uri) ? false : openOutside(uri);
        }
    }
}
