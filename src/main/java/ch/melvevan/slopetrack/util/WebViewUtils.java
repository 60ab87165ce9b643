package ch.melvevan.slopetrack.util;

import android.webkit.WebView;

/**
 * Prepares the app's web views: the pages need JavaScript, since the screens call their functions
 * (changeNav, randomImg) through javascript: urls.
 */
public class WebViewUtils {

	public static void setupWebView(WebView webView, String url) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);
	}
}
