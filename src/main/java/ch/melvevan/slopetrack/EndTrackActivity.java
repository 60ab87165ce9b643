package ch.melvevan.slopetrack;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import ch.melvevan.slopetrack.util.WebViewUtils;

import com.google.inject.Inject;

import java.util.Date;

import roboguice.inject.InjectView;

public class EndTrackActivity extends BaseActivity {

    @Inject private IPreferencesManager preferencesManager;

    @InjectView(R.id.end_track_button) View recordButton;
    @InjectView(R.id.end_track_text_run_separation) TextView runSeparationTextView;
    @InjectView(R.id.end_track_info_text) TextView infoTextView;
    @InjectView(R.id.web_archive_webview) WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        trackingId = "neuer-track";

        setContentView(R.layout.end_track);
        StyleManager.customizeStyleForActivity(this, R.string.tracks_button_end_track);
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Tracking.trackButtonTap(EndTrackActivity.this, "Stop", "track-stop");
                SlopeTrackService.stopRecording(getApplicationContext());
                finish();
            }
        });

        WebViewUtils.setupWebView(webView, getString(R.string.url_end_track));
        webView.setWebViewClient(new BaseWebViewClient(this) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // handled starts true, so the tips link counts as consumed and the web view does
                // not load it.
                boolean handled = true;
                if (url.equals("info://tips")) {
                    SlopeTrackActivity.getInstance().showInfoTab("tips", "");
                } else {
                    handled = super.shouldOverrideUrlLoading(view, url);
                }
                return handled;
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (preferencesManager.isAutoRunRecognition()) {
            runSeparationTextView.setText(R.string.new_track_text_auto_run_detection_on);
        } else {
            runSeparationTextView.setText(R.string.new_track_text_auto_run_detection_off);
        }

        // Both date fields use argument 1: a two-digit day and month and a four-digit year joined
        // by dots, followed by a comma and the resort name.
        infoTextView.setText(String.format("%1$td.%1$tm.%1$tY, %2$s", new Date(), SlopeTrackService.getActiveRunResortName()));
    }
}
