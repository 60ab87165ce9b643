package ch.melvevan.slopetrack;

import android.os.Bundle;
import android.webkit.WebView;

import ch.melvevan.slopetrack.util.WebViewUtils;

import roboguice.inject.InjectView;

public class FisActivity extends BaseActivity {

	/**
	 * Static so the target tab and chapter can be set before this activity exists; both the
	 * page-load callback and onResume read them, until onPause clears them.
	 */
	static String tabToMakeActive = null;
	static String chapterToMakeActive = null;

	@InjectView(R.id.web_archive_webview)
	WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trackingId = "fis";
		setContentView(R.layout.info);
		StyleManager.customizeStyleForActivity(this, R.string.tab_name_fis);

		WebViewUtils.setupWebView(webView, getString(R.string.url_fis));
		webView.setWebViewClient(new BaseWebViewClient(this) {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// changeNav is defined by the loaded page, so it is only called once loading has
				// finished.
				if (tabToMakeActive != null) {
					openTabAndChapter();
				}
			}
		});
	}

	private void openTabAndChapter() {
		if (tabToMakeActive != null) {
			// Runs the page's changeNav script with both values formatted into single quotes.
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
