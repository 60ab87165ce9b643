/*
 * Prepares a new recording. The user sees the resort the track will be tied to, can pick another
 * in a chooser screen, and starts the recording service with the record button. onCreate sets the
 * unknown resort. While the resort is still unknown, onResume replaces it with the one closest to
 * the last known location. A choice reported through the chooser's static listener replaces it
 * again. onResume also refreshes the run-separation text from preferences and asks once to switch
 * on GPS.
 */
package ch.melvevan.slopetrack;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import ch.melvevan.slopetrack.data.ISkiResortData;
import ch.melvevan.slopetrack.data.ISlopeTrackData;
import ch.melvevan.slopetrack.location.ILocationUtils;
import ch.melvevan.slopetrack.util.WebViewUtils;

import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class NewTrackActivity extends BaseActivity {

    static final int CHOOSE_RESORT_ACTIVITY_REQUEST = 404;

    @InjectView(R.id.new_track_text_run_separation)
    TextView runSeparationTextView;
    @InjectView(R.id.new_track_button_choose_resort)
    Button resortButton;
    @InjectView(R.id.new_track_record_button)
    View recordButton;
    @InjectView(R.id.web_archive_webview)
    WebView webView;

    @Inject
    private ILocationUtils locationUtils;
    @Inject
    private IPreferencesManager preferencesManager;
    @Inject
    private ISlopeTrackData data;

    /**
     * Set once the GPS prompt has been shown, so later resumes of this instance skip it; a new
     * instance asks again.
     */
    private boolean askedToSwitchGpsOn = false;
    private ISkiResortData.Resort resort;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackingId = "neuer-track";
        setContentView(R.layout.new_track);
        StyleManager.customizeStyleForActivity(this, R.string.tracks_button_new_track);
        // Starting with the unknown resort fills the label and keeps resort non-null before any
        // listener can run.
        setResort(null);

        // Static listener that is replaced on every onCreate, so only the most recently created
        // instance receives the choice, and cleared in onDestroy.
        ChooseResortActivity.onResultListener = new ChooseResortActivity.OnResultListener() {
            @Override
            public void onResult(int resort) {
                setResort(data.getResortById(resort));
            }
        };

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If a recording is already running, no second one is started and the tap only
                // closes this screen.
                if (!SlopeTrackService.isRunning()) {
                    Tracking.trackButtonTap(NewTrackActivity.this, "Start", "track-start");
                    // resort is non-null here because setResort and onResume both replace null
                    // with the unknown resort.
                    SlopeTrackService.startRecording(getApplicationContext(), resort.getId(), resort.getName());
                }
                finish();
            }
        });

        resortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(NewTrackActivity.this, ChooseResortActivity.class);
                Tracking.prepareIntent(i, NewTrackActivity.this);
                startActivityForResult(i, CHOOSE_RESORT_ACTIVITY_REQUEST);
            }
        });

        WebViewUtils.setupWebView(webView, getString(R.string.url_new_track));
        webView.setWebViewClient(new BaseWebViewClient(this) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.equals("info://warmup")) {
                    Tracking.trackButtonTap(NewTrackActivity.this, "Alle Übungen");
                    SlopeTrackActivity.getInstance().showInfoTab("warmup", "");
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Calls the page's randomImg function after every finished load.
                webView.loadUrl("javascript:randomImg();");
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

        // A resort that is null or no longer in the data falls back to the unknown resort. Only
        // when the resort is unknown does the last known location choose the closest one. Without
        // a location fix it stays unknown, and a null closest resort also ends as unknown through
        // setResort.
        if (resort == null || !data.resortExists(resort)) {
            resort = data.getUnknownResort();
        }
        if (resort.equals(data.getUnknownResort())) {
            final Location loc = locationUtils.getLastKnownLocation();
            if (loc != null) {
                setResort(data.getClosestResort(loc.getLatitude(), loc.getLongitude()));
            }
        }

        // hint the user to switch on GPS (once)
        if (!askedToSwitchGpsOn && !locationUtils.isGpsEnabled()) {
            askedToSwitchGpsOn = true;
            locationUtils.askToSwitchGpsOn();
        }
    }

    @Override
    protected void onDestroy() {
        // The chooser is closed by now, so nothing is left to receive a choice.
        ChooseResortActivity.onResultListener = null;
        super.onDestroy();
    }

    /**
     * Maps null to the unknown resort and rewrites the label on every call, so the shown name
     * follows the field set here.
     */
    private void setResort(ISkiResortData.Resort newResort) {
        resort = (newResort == null) ? data.getUnknownResort() : newResort;
        TextView resortView = (TextView)findViewById(R.id.new_track_resort_textView);
        resortView.setText(resort.getName());
    }
}
