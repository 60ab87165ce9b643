package ch.melvevan.slopetrack;

import android.os.Bundle;
import android.webkit.WebView;

import ch.melvevan.slopetrack.util.WebViewUtils;

import roboguice.inject.InjectView;

/**
 * Show the info screen
 */
public class InfoActivity extends BaseActivity {

  /**
   * Static and shared by all instances, and cleared when the screen is left. While non-null, the
   * page switches to this tab and chapter after every page load and on every resume.
   */
  static String tabToMakeActive = null;
  static String chapterToMakeActive = null;

  @InjectView(R.id.web_archive_webview)
  WebView webView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    trackingId = "info";
    setContentView(R.layout.info);
    StyleManager.customizeStyleForActivity(this, R.string.tab_name_info);
    WebViewUtils.setupWebView(webView, getString(R.string.url_info));

    webView.setWebViewClient(new BaseWebViewClient(this) {

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // changeNav exists only once the page has loaded, so the switch waits for the load to
        // finish.
        if (tabToMakeActive != null) {
          openTabAndChapter();
        }
      }
    });
  }

  private void openTabAndChapter() {
    if (tabToMakeActive != null) {
      // Both values go in verbatim between single quotes, so they must not contain a quote
      // character.
      webView.loadUrl(String.format("javascript:changeNav('%s', '%s');", tabToMakeActive, chapterToMakeActive));
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The requested tab and chapter have been shown; a later return keeps the user's own.
    tabToMakeActive = null;
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (tabToMakeActive != null) {
      if (tabToMakeActive != null) {
        openTabAndChapter();
      }
    }
  }
}
