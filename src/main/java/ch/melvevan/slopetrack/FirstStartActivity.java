/*
 * Welcome screen that imports data when no run start times exist yet, sets up the inherited
 * statistics view, and lets the user in only after the terms toggle is on. Starting with the
 * toggle on records acceptance, sends preferences, returns RESULT_OK and finishes. Otherwise an
 * alert is shown. The terms button opens TermsActivity.
 */
package ch.melvevan.slopetrack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.melvevan.slopetrack.data.ISlopeTrackData;

import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class FirstStartActivity extends StatsActivity implements View.OnClickListener {

	@InjectView(R.id.titlebar_textview) TextView titleTextView;
	@InjectView(R.id.first_start_start_button) Button startButton;
	@InjectView(R.id.button_terms) Button termsButton;
	@InjectView(R.id.terms_checkbox) ToggleButton termsCheckBox;

	@Inject
	ITransferManager transferManager;
	@Inject private ISlopeTrackData data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		trackingId = "willkommen";

		setContentView(R.layout.first_start);
		StyleManager.customizeStyleForActivity(this, R.string.first_start_activity_title);
		startButton.setOnClickListener(this);
		termsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(FirstStartActivity.this, TermsActivity.class));
			}
		});

		// Import data when no runs exist yet.
		if (data.getRunStartTimes(-1).length == 0) {
			data.importData();
		}

		// Runs after the import, so the statistics setup sees any imported data.
		initializeStatsActivity();
	}

	public void onClick(View v) {
		// allow the user to use the app only when accepting the terms agreement
		if (termsCheckBox.isChecked()) {
			// preferencesManager is inherited; acceptance is stored before preferences are sent.
			preferencesManager.setTermsAccepted();
			transferManager.sendPreferences(true);
			
			// The caller sees RESULT_OK only on this path; leaving by back keeps the default
			// canceled result.
			setResult(RESULT_OK); // return "ok"
			finish();
		} else {
			OkDialog.show(this, R.string.terms_alertdialog_message, R.string.terms_alertdialog_title);
		}
	}
}
