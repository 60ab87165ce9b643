package ch.melvevan.slopetrack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import ch.melvevan.slopetrack.util.WebViewUtils;

/**
 * Shows one page of the app's web content, given by url, with its links handled as everywhere
 * in the app. Opened inside the calling tab's group.
 */
public class WebArchiveActivity extends BaseActivity {

	public static void show(Activity activity, String url, String trackingId) {
		Intent intent = new Intent(activity, WebArchiveActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("trackingId", trackingId);
		Tracking.prepareIntent(intent, activity);
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trackingId = getIntent().getStringExtra("trackingId");

		setContentView(R.layout.web_archive);
		StyleManager.customizeStyle(this);
		WebView webView = (WebView) findViewById(R.id.web_archive_webview);
		WebViewUtils.setupWebView(webView, getIntent().getStringExtra("url"));
		webView.setWebViewClient(new BaseWebViewClient(this));
	}
}
