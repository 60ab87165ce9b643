/*
 * Shows the instructions page in a web view and, when launched with a chapter extra, switches the
 * page to that chapter after each page load. The static show method starts it from the main
 * activity's current instance without a transition animation. onCreate derives the tracking id
 * from the chapter through a fixed lookup table.
 */
package ch.melvevan.slopetrack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import ch.melvevan.slopetrack.util.WebViewUtils;

import java.lang.reflect.Method;
import java.util.HashMap;

public class InstructionsActivity extends BaseActivity {

  /**
   * Maps chapter names to tracking-id suffixes: "descent" gives "hilfe-abfahrtserkennung", while a
   * chapter missing here, or none at all, gives plain "hilfe".
   */
  private static final HashMap<String, String> chapterTrackingIdMap = new HashMap<String, String>();

  static {
    chapterTrackingIdMap.put("tracks", "tracks");
    chapterTrackingIdMap.put("descent", "abfahrtserkennung");
    chapterTrackingIdMap.put("film", "filme");
  }

  public static void show(final String chapter) {
    final Activity activity = SlopeTrackActivity.getInstance();
    if (activity != null) {
      Intent intent = new Intent(activity, InstructionsActivity.class);
      intent.putExtra("chapter", chapter);
      activity.startActivity(intent);
      try {
        // overridePendingTransition is reached by reflection with both animations set to 0. Any
        // failure in the lookup or the call is swallowed, so the default transition stays.
        Method transition = Activity.class.getMethod("overridePendingTransition", int.class, int.class);
        if (transition != null) {
          transition.invoke(activity, 0, 0);
        }
      } catch (Exception e) {
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.instructions);
    StyleManager.customizeStyle(this);
    WebView webView = (WebView) findViewById(R.id.web_archive_webview);
    WebViewUtils.setupWebView(webView, getString(R.string.url_instructions));

    final String chapter = getIntent().getStringExtra("chapter");

    String chapterTrackingId = chapterTrackingIdMap.get(chapter);
    if (chapterTrackingId != null && chapterTrackingId.length() > 0) {
      trackingId = "hilfe-" + chapterTrackingId;
    } else {
      trackingId = "hilfe";
    }

    webView.setWebViewClient(new BaseWebViewClient(this) {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (chapter != null) {
          webView.loadUrl("javascript:changeNav('" + chapter + "');");
        }
      }
    });
  }
}
