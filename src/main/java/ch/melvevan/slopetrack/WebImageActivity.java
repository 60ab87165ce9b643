package ch.melvevan.slopetrack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import ch.melvevan.slopetrack.util.WebViewUtils;

/**
 * Shows one remote image, zoomable, in a web view, as the ski map is shown. Opened inside the
 * calling tab's group.
 */
public class WebImageActivity extends BaseActivity {

	public static void show(Activity activity, String imageUrl) {
		Intent intent = new Intent(activity, WebImageActivity.class);
		intent.putExtra("url", imageUrl);
		Tracking.prepareIntent(intent, activity);
		activity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trackingId = "webcam";

		setContentView(R.layout.web_archive);
		WebView webView = (WebView) findViewById(R.id.web_archive_webview);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		WebViewUtils.setupWebView(webView, getIntent().getStringExtra("url"));
	}
}
