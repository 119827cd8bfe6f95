/*
 * Robolectric tests of NFC-e receipt handling. Text shared to MainActivity is searched for an
 * allowed official receipt URL or a valid access key; a match starts
 * NfceOfficialValidationActivity with a JSON payload, and other text goes to the page's impulse
 * view. The validation activity loads only allowed official URLs, and its extract button sends the
 * visible page text back to MainActivity, which loads the review page and hands the payload to the
 * page script once that load finishes. share() resolves and launches the shared text,
 * officialUrl() reads the payload it produced, and pageScriptAfterLoad() plays the end of a page
 * load.
 */
package com.dorvirix.app;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NfceShareTest {
  /**
   * A 44-digit access key that the key check accepts; tests use it bare, spaced out and inside
   * receipt URLs.
   */
  private static final String SP_KEY = "35261212345678000199650010000123451234567892";
  private static final String SP_URL = "https://www.nfce.fazenda.sp.gov.br/qrcode?p=";
  private final Application app = RuntimeEnvironment.getApplication();
  private MainActivity main;

  /** Shares the text to the activity the SEND filter names; returns the validation intent it starts. */
  private Intent share(String text) {
    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    // Resolving first checks that the manifest's SEND filter names MainActivity, not only that an
    // explicit launch works.
    ResolveInfo target = app.getPackageManager().resolveActivity(send, 0);
    assertEquals(MainActivity.class.getName(), target.activityInfo.name);
    main = Robolectric.buildActivity(MainActivity.class, send).setup().get();
    // Lets 250 ms of posted work run so the activity has acted on the shared text before its
    // started activities are read.
    ShadowLooper.idleMainLooper(250, MILLISECONDS);
    return shadowOf(main).getNextStartedActivity();
  }

  private String officialUrl(String text) throws Exception {
    Intent validation = share(text);
    // null means the shared text started no validation activity.
    return validation == null ? null
        : new JSONObject(validation.getStringExtra(NfceOfficialValidationActivity.EXTRA_PAYLOAD)).getString("officialUrl");
  }

  private static NfceOfficialValidationActivity validation(String payload) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), NfceOfficialValidationActivity.class)
        .putExtra(NfceOfficialValidationActivity.EXTRA_PAYLOAD, payload);
    return Robolectric.buildActivity(NfceOfficialValidationActivity.class, intent).setup().get();
  }

  private static String pageScriptAfterLoad(MainActivity activity) {
    WebView webView = TestSupport.webView(activity);
    // Plays the end of the last load, the point at which the activity evaluates scripts it is
    // holding for the page.
    shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
    return shadowOf(webView).getLastEvaluatedJavascript();
  }

  @Test
  public void sharedNfceUrlOrKeyOpensTheOfficialPage() throws Exception {
    // The receipt URL is embedded in prose; the trailing ")." is cut off while the pipe-separated
    // parameters stay in the loaded URL.
    Intent started = share("Minha nota " + SP_URL + SP_KEY + "|2|1|1|ABCDEF).");
    assertEquals(NfceOfficialValidationActivity.class.getName(), started.getComponent().getClassName());
    NfceOfficialValidationActivity page = Robolectric.buildActivity(NfceOfficialValidationActivity.class, started).setup().get();
    assertEquals(SP_URL + SP_KEY + "|2|1|1|ABCDEF", shadowOf(TestSupport.webView(page)).getLastLoadedUrl());

    // A key written in groups of four is found, its digits joined, and the official URL built with
    // the key appended.
    assertEquals(SP_URL + SP_KEY, officialUrl("Chave de acesso: 3526 1212 3456 7800 0199 6500 1000 0123 4512 3456 7892"));
  }

  @Test
  public void otherSharedTextGoesToTheImpulseView() throws Exception {
    // Text with neither a URL nor a key starts no other activity and loads the impulse view
    // flagged with sharedFiscalQr=1.
    assertNull(share("Mercado Central total 45,90"));
    assertEquals("https://webapp.example/app/dashboard?startview=impulse&sharedFiscalQr=1",
        shadowOf(TestSupport.webView(main)).getLastLoadedUrl());
    String script = pageScriptAfterLoad(main);
    assertTrue(script, script.contains("__dorvirixReceiveSharedFiscalQr") && script.contains("Mercado Central total 45,90"));

    // Once the page acknowledges with "true", a later load no longer re-sends the shared text.
    shadowOf(TestSupport.webView(main)).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(pageScriptAfterLoad(main).contains("__dorvirixReceiveSharedFiscalQr"));
  }

  @Test
  public void thePageOpensTheValidationThroughItsBridge() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    String payload = "{\"officialUrl\":\"" + SP_URL + SP_KEY + "\",\"accessKey\":\"" + SP_KEY + "\"}";
    // The page's bridge call forwards its payload unchanged as the validation activity's extra.
    TestSupport.callBridge(activity, "DorvirixAndroidNfce", "openOfficialValidation", payload);
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(NfceOfficialValidationActivity.class.getName(), started.getComponent().getClassName());
    assertEquals(payload, started.getStringExtra(NfceOfficialValidationActivity.EXTRA_PAYLOAD));
  }

  @Test
  public void extractHandsThePageTextToTheReviewPage() throws Exception {
    ActivityController<MainActivity> mainController = Robolectric.buildActivity(MainActivity.class).setup();
    // MainActivity is already running, so the result of the extraction reaches it through
    // newIntent rather than a new launch.
    NfceOfficialValidationActivity page = validation("{\"officialUrl\":\"" + SP_URL + SP_KEY + "\",\"accessKey\":\"" + SP_KEY + "\"}");
    page.findViewById(R.id.nfce_extract_button).performClick();
    // evaluateJavascript answers with a JSON-encoded string, so the quoted and escaped page text
    // is decoded before it becomes rawText.
    shadowOf(TestSupport.webView(page)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Nota fiscal\\nTotal R$ 10,00\"");
    assertTrue(page.isFinishing());

    Intent back = shadowOf(page).getNextStartedActivity();
    JSONObject payload = new JSONObject(back.getStringExtra(MainActivity.EXTRA_NFCE_IMPORT_PAYLOAD));
    assertEquals("Nota fiscal\nTotal R$ 10,00", payload.getString("rawText"));
    assertEquals(SP_URL + SP_KEY, payload.getString("receiptUrl"));
    assertEquals(SP_KEY, payload.getString("accessKey"));
    // extractedAt is an ISO-8601 timestamp with milliseconds.
    assertTrue(payload.getString("extractedAt").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}.*"));

    mainController.newIntent(back);
    MainActivity activity = mainController.get();
    assertEquals("https://webapp.example/importar/nfce/revisar", shadowOf(TestSupport.webView(activity)).getLastLoadedUrl());
    String script = pageScriptAfterLoad(activity);
    assertTrue(script.contains("__dorvirixReceiveNativeNfce") && script.contains("Nota fiscal"));
  }

  @Test
  public void validationButtonsAndRefusals() {
    // A payload with only receiptUrl is accepted, and that URL is what the browser button opens.
    NfceOfficialValidationActivity page = validation("{\"receiptUrl\":\"" + SP_URL + SP_KEY + "\"}");
    page.findViewById(R.id.nfce_extract_button).performClick();
    // Text that is blank after trimming shows a toast and leaves the page open for another try.
    shadowOf(TestSupport.webView(page)).getLastEvaluatedJavascriptCallback().onReceiveValue("\"  \"");
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Não encontrei a nota visível"));
    assertFalse(page.isFinishing());

    page.findViewById(R.id.nfce_browser_button).performClick();
    Intent browser = shadowOf(page).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals(Uri.parse(SP_URL + SP_KEY), browser.getData());
    page.findViewById(R.id.nfce_back_button).performClick();
    assertTrue(page.isFinishing());

    NfceOfficialValidationActivity pressed = validation("{\"officialUrl\":\"" + SP_URL + SP_KEY + "\"}");
    pressed.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(pressed.isFinishing());

    // An empty object, text that is not JSON, a host that only begins with an official name and an
    // ftp URL are each refused with the toast, finish the activity and load nothing.
    for (String refused : new String[] {"{}", "not json", "{\"officialUrl\":\"https://nfce.fazenda.sp.gov.br.evil.example/q\"}",
        "{\"officialUrl\":\"ftp://www.sefaz.rs.gov.br/q\"}"}) {
      NfceOfficialValidationActivity refusedPage = validation(refused);
      assertEquals("URL NFC-e oficial inválida.", ShadowToast.getTextOfLatestToast());
      assertTrue(refusedPage.isFinishing());
      assertNull(shadowOf(TestSupport.webView(refusedPage)).getLastLoadedUrl());
    }
  }

  @Test
  public void accessKeyCheckDigitHostAllowListAndUrlTrimming() throws Exception {
    // A model-65 key whose check digit fails loses to a valid one later in the text.
    String badSpKey = "35261212345678000199650010000999991234567891";
    String prKey = "41261212345678000199650010000123451234567890";
    assertEquals("http://www.fazenda.pr.gov.br/nfce/qrcode?p=" + prKey, officialUrl(badSpKey + " " + prKey));
    assertEquals(SP_URL + badSpKey, officialUrl(badSpKey));
    assertNull(officialUrl("41261212345678000199550010000123451234567897"));

    // Hosts outside the allow list give no validation, yet a foreign URL carrying a valid key
    // still succeeds because the key alone rebuilds the official URL.
    assertNull(officialUrl("https://nfce.fazenda.sp.gov.br.evil.example/qrcode?p=1"));
    assertNull(officialUrl("https://evilsefaz.rs.gov.br/qrcode?p=1"));
    assertEquals(SP_URL + SP_KEY, officialUrl("https://evil.example/qrcode?p=" + SP_KEY));
    // Wrapping brackets and trailing punctuation are trimmed and "&amp;" is turned back into "&".
    assertEquals("http://www4.fazenda.rj.gov.br/consultaNFCe/QRCode?p=1&b=2",
        officialUrl("(http://www4.fazenda.rj.gov.br/consultaNFCe/QRCode?p=1&amp;b=2]);,"));
    assertEquals("https://nfce.sefaz.rs.gov.br/q", officialUrl("https://nfce.sefaz.rs.gov.br/q"));
  }
}
