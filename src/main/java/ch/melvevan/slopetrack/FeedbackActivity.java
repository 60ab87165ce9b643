/*
 * Collects a message, name and email and sends them through the injected ITransferManager when the
 * send button is tapped. An empty message only shows an alert and keeps the screen open. Otherwise
 * the feedback is sent, a confirmation alert is shown and the activity finishes. Both alerts use
 * MoreActivityGroup's instance as their context rather than this activity.
 */
package ch.melvevan.slopetrack;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ch.melvevan.slopetrack.activitygroup.MoreActivityGroup;

import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
	@InjectView(R.id.feedback_send_button) Button sendButton;
	@InjectView(R.id.feedback_message_field) TextView messageField;
	@InjectView(R.id.feedback_name_field) TextView nameField;
	@InjectView(R.id.feedback_email_field) TextView emailField;
	
	@Inject ITransferManager transferManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		trackingId = "feedback";

		setContentView(R.layout.feedback);

		StyleManager.customizeStyleForActivity(this, R.string.feedback);
		sendButton.setOnClickListener(this);
	}
	
	public void onClick(View v) {
		Tracking.trackButtonTap(this, "Senden");
		// Only the message is required; name and email are sent even when empty.
		if(messageField.getText().length() == 0) {
            //show alert
        	OkDialog.show(MoreActivityGroup.getInstance(), R.string.feedback_no_message_alert_message, R.string.feedback_no_message_alert_header, R.string.feedback_no_message_alert_title);
		} else {
			transferManager.sendFeedback(nameField.getText().toString(), emailField.getText().toString(), messageField.getText().toString());

			//show alert
			OkDialog.show(MoreActivityGroup.getInstance(), R.string.feedback_message_sent_alert_message, R.string.feedback_message_sent_alert_header, R.string.feedback_message_sent_alert_title);
			
			finish();
		}
	}
}
