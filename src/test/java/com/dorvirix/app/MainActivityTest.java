package com.dorvirix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.view.View;
import android.view.WindowInsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Builds a fresh, resumed activity for the intent and returns the URL its WebView loaded first.
   */
  private static String loadedUrl(Intent intent) {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    return shadowOf(TestSupport.webView(activity)).getLastLoadedUrl();
  }

  @Test
  public void launcherIntentLoadsDashboardAndBackFinishes() {
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("com.dorvirix.app");
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    String url = shadowOf(TestSupport.webView(activity)).getLastLoadedUrl();
    // Prints the loaded URL to the test output to help diagnose a mismatch.
    System.out.println("WebView loaded " + url);
    assertEquals("https://webapp.example/app/dashboard?startview=dashboard", url);

    // With no history to go back to in the WebView, the back dispatcher finishes the activity.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void systemBarInsetsPadTheRootAndReachThePage() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    View root = activity.findViewById(R.id.dorvirix_main_root);
    // Insets are left 10, top 60, right 20, bottom 40; the root pads left, right and bottom but
    // keeps top at 0, and the page gets all four values through a script setting the status-top
    // CSS variable.
    root.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(10, 60, 20, 40)).build());

    assertEquals(10, root.getPaddingLeft());
    assertEquals(0, root.getPaddingTop());
    assertEquals(20, root.getPaddingRight());
    assertEquals(40, root.getPaddingBottom());
    String js = shadowOf(TestSupport.webView(activity)).getLastEvaluatedJavascript();
    assertTrue(js, js.contains("--dorvirix-native-status-top") && js.endsWith("({top:60,bottom:40,left:10,right:20});"));
  }

  @Test
  public void extrasOrDataUriOpenAView() {
    Intent extras = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
        .putExtra(MainActivity.EXTRA_VIEW, "shopping")
        .putExtra(MainActivity.EXTRA_ACTION, "nova lista");
    // Extras become startview and widgetAction, with the space in "nova lista" form-encoded as
    // "+".
    assertEquals("https://webapp.example/app/dashboard?startview=shopping&widgetAction=nova+lista", loadedUrl(extras));

    Intent data = new Intent(Intent.ACTION_VIEW, Uri.parse("dorvirix://open?view=calendar&action=hoje"));
    assertEquals("https://webapp.example/app/dashboard?startview=calendar&widgetAction=hoje", loadedUrl(data));
    // An explicit view extra wins over the data Uri's view, while the Uri's action is kept.
    data.putExtra(MainActivity.EXTRA_VIEW, "debts");
    assertEquals("https://webapp.example/app/dashboard?startview=debts&widgetAction=hoje", loadedUrl(data));
  }
}
