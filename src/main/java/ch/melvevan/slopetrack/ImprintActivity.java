/*
 * Shows the imprint screen and makes each of its three link buttons open a browser. A tap first
 * logs the button through Tracking, then starts a view intent for the button's own label with an
 * http scheme put in front. The listeners are attached after setContentView because the injected
 * buttons belong to that layout.
 */
package ch.melvevan.slopetrack;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import roboguice.inject.InjectView;

public class ImprintActivity extends BaseActivity {

	@InjectView(R.id.link_atfront)
	Button linkAtfront;
	@InjectView(R.id.link_include7)
	Button linkInclude7;
	@InjectView(R.id.link_suva)
	Button linkSuva;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		trackingId = "impressum";

		setContentView(R.layout.imprint);
		StyleManager.customizeStyleForActivity(this, R.string.button_imprint);

		linkSuva.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracking.trackButtonTap(ImprintActivity.this, "Link Suva");
				// The label doubles as the address, so it must hold a host and path without a
				// scheme, and editing the label changes where the link goes.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + linkSuva.getText().toString())));
			}
		});

		linkAtfront.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracking.trackButtonTap(ImprintActivity.this, "Link atfront");
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + linkAtfront.getText().toString())));
			}
		});

		linkInclude7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracking.trackButtonTap(ImprintActivity.this, "Link include7");
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + linkInclude7.getText().toString())));
			}
		});
	}
}
