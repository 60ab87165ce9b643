/*
 * Builds the "more" menu, where each button opens another screen or action. Most buttons pass
 * their intent through Tracking.prepareIntent before starting it. The first-aid button starts its
 * screen without that step, and the instructions button opens the instructions address in a web
 * archive screen. The share button records a conversion, a button tap and a user-tracking event,
 * then offers a plain-text chooser.
 */
package ch.melvevan.slopetrack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class MoreActivity extends BaseActivity {

	@InjectView(R.id.button_firstaid)
	Button firstaidButton;
	@InjectView(R.id.button_terms)
	Button termsButton;
	@InjectView(R.id.button_imprint)
	Button imprintButton;
	@InjectView(R.id.button_settings)
	Button settingsButton;
	@InjectView(R.id.more_button_feedback)
	Button feedbackButton;
	@InjectView(R.id.more_button_usage_notice)
	Button intructionsButton;
	@InjectView(R.id.button_share)
	Button shareButton;
	/**
	 * Filled by the dependency injector and used here only by the share action.
	 */
	@Inject
	ITransferManager transferManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trackingId = "mehr";
		setContentView(R.layout.more);
		StyleManager.customizeStyleForActivity(this, R.string.tab_name_more);

		firstaidButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MoreActivity.this, HelpActivity.class));
			}
		});
		termsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MoreActivity.this, TermsActivity.class);
				// The intent is handed to Tracking.prepareIntent together with this screen before
				// it is started; the terms, imprint, settings and feedback buttons all keep this
				// order.
				Tracking.prepareIntent(i, MoreActivity.this);
				startActivity(i);
			}
		});
		imprintButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MoreActivity.this, ImprintActivity.class);
				Tracking.prepareIntent(i, MoreActivity.this);
				startActivity(i);
			}
		});
		settingsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MoreActivity.this, SettingsActivity.class);
				Tracking.prepareIntent(i, MoreActivity.this);
				startActivity(i);
			}
		});
		feedbackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MoreActivity.this, FeedbackActivity.class);
				Tracking.prepareIntent(i, MoreActivity.this);
				startActivity(i);
			}
		});
		intructionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This button does not use InstructionsActivity. It calls WebArchiveActivity.show
				// with the instructions address and the tracking id "hilfe".
				WebArchiveActivity.show(MoreActivity.this, getString(R.string.url_instructions), "hilfe");
			}
		});

        View.OnClickListener sharingOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Tracking.trackConversion(MoreActivity.this, "share-button", "click");
                Tracking.trackButtonTap(MoreActivity.this, "Share");
                transferManager.sendUserTracking(String.format("track://sharing/general/appRecommendation", (Integer) v.getTag()));

                // Builds a plain-text send intent with the recommendation text and subject.
                // Wrapping it in a chooser titled with the share label makes the system show a
                // picker instead of going straight to a default app.
                Intent intent = new Intent(Intent.ACTION_SEND).addCategory(Intent.CATEGORY_DEFAULT);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_recommendation_text));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_recommendation_email_subject));
                startActivity(Intent.createChooser(intent, getString(R.string.button_share)));
            }
        };
        shareButton.setOnClickListener(sharingOnClickListener);
	}

}
