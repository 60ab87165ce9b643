/*
 * Shows the current position for first aid, either as WGS84 latitude/longitude or as CH1903
 * coordinates, with its accuracy in metres, and offers emergency dial buttons plus four step
 * pages. Between onResume and onPause the activity asks every location provider for updates;
 * onLocationChanged decides whether a new fix replaces the shown one, and the private setLocation
 * writes it to the text views and keeps it in lastLocation. The format button flips isFormatCH1903
 * and redraws from lastLocation. The static formatters and the static setLocation are also used by
 * HelpMapActivity.
 */
package ch.melvevan.slopetrack;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ch.melvevan.slopetrack.location.ILocationUtils;
import ch.melvevan.slopetrack.util.CH1903;

import com.google.inject.Inject;

import java.util.Formatter;
import java.util.Locale;

import roboguice.inject.InjectView;

public class HelpActivity extends BaseActivity implements LocationListener, View.OnClickListener
{

	@InjectView(R.id.help_button_format)
	Button formatButton;
	@InjectView(R.id.help_button_map)
	Button mapButton;
	@InjectView(R.id.help_button_144)
	Button button144;
	@InjectView(R.id.help_button_1414)
	Button button1414;
	@InjectView(R.id.help_button_112)
	Button button112;
	/**
	 * Resource ids for the four step buttons; onCreate looks them up by hand into buttonHtml at
	 * matching indexes.
	 */
	int[] buttonHtmlId = new int[] { R.id.help_button_html1, R.id.help_button_html2, R.id.help_button_html3, R.id.help_button_html4 };
	Button[] buttonHtml = new Button[] { null, null, null, null };

	@InjectView(R.id.help_text_format)
	TextView formatTextView;
	@InjectView(R.id.help_text_coordinates)
	TextView coordinatesTextView;
	@InjectView(R.id.help_text_accuracy)
	TextView accuracyTextView;

	@Inject ITransferManager transferManager;
	@Inject LocationManager locationManager;
	@Inject ILocationUtils locationUtils;

	private boolean isFormatCH1903 = false;

	private Location lastLocation;

	/**
	 * Minimum interval between location updates, also used by HelpMapActivity.
	 */
	public static final int LOCATION_UPDATE_MS = 5000;

	/**
	 * Makes the GPS prompt appear at most once per activity instance, even across several resumes.
	 */
	private boolean askedToSwitchGpsOn = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		trackingId = "erste-hilfe";

		setContentView(R.layout.help);
		StyleManager.customizeStyleForActivity(this, R.string.tab_name_help);

		formatButton.setOnClickListener(this);
		mapButton.setOnClickListener(this);
		button144.setOnClickListener(this);
		button1414.setOnClickListener(this);
		button112.setOnClickListener(this);

		for (int i = 0; i < 4; ++i) {
		    buttonHtml[i] = (Button)findViewById(buttonHtmlId[i]);
		}

		for (int i = 0; i < 4; ++i) {
		    buttonHtml[i].setOnClickListener(this);
		}

		// Shows the last known fix at once, so the screen has a value before the first update
		// arrives.
		setLocation(locationUtils.getLastKnownLocation());
	}

	public static String formatLatLon(double lat, double lon) {
		// A null locale applies no localization, so the decimal separator is always a dot; 46.5
		// and 7.25 give "46.500000  /  7.250000".
		return new Formatter((Locale) null).format("%.6f  /  %.6f", lat, lon).toString();
	}

	public static String formatCH1903(int x, int y) {
		// Prints y before x, each split into thousands and a zero-padded rest: x 200123 and y
		// 600456 give "600 456  /  200 123", and y 600005 gives "600 005".
		return new Formatter((Locale) null).format("%03d %03d  /  %03d %03d", y/1000, y%1000, x/1000, x%1000).toString();
	}

	/**
	 * Shared by both help screens: fills the three text views from a fix, or shows unknown texts
	 * when loc is null.
	 */
	public static void setLocation(Context context, Location loc, boolean isFormatCH1903, TextView formatTextView, TextView coordinatesTextView, TextView accuracyTextView) {
		formatTextView.setText(isFormatCH1903 ? R.string.format_CH1903 : R.string.format_WGS84);
		if (loc == null) {
			coordinatesTextView.setText(R.string.position_unknown);
			accuracyTextView.setText(R.string.accuracy_unknown);
		} else {
			if (isFormatCH1903) {
				CH1903.Point pt = CH1903.LatLonToCH1903(loc.getLatitude(), loc.getLongitude());
				// Adding 0.5 before the cast rounds positive coordinates to the nearest metre.
				int x = (int)(pt.x+0.5);
				int y = (int)(pt.y+0.5);
				coordinatesTextView.setText(HelpActivity.formatCH1903(x, y));
			} else {
				coordinatesTextView.setText(HelpActivity.formatLatLon(loc.getLatitude(), loc.getLongitude()));
			}
			// Rounds the accuracy the same way, so 12.6 m is shown as 13.
			int acc = (int)(loc.getAccuracy() + 0.5);
			String accFormat = context.getString(R.string.help_accuracy_format);
			// The format string comes from resources and receives the rounded accuracy as an int.
			accuracyTextView.setText(new Formatter((Locale) null).format(accFormat, acc).toString());
		}
	}

	private void setLocation(Location loc) {
		setLocation(this, loc, isFormatCH1903, formatTextView, coordinatesTextView, accuracyTextView);
		// Stored after display so the format toggle and the map can reuse the same fix.
		lastLocation = loc;
	}

	@Override
	public void onLocationChanged(Location loc)
	{
		// Replaces the shown fix when none exists yet, when the provider matches the last one, when
		// it is more accurate, or when the new fix is over 20 s newer. The null test avoids calling equals on a null
		// provider.
		if (lastLocation == null ||
				(lastLocation.getProvider() == null ? loc.getProvider() == null : lastLocation.getProvider().equals(loc.getProvider())) ||
				lastLocation.getAccuracy() > loc.getAccuracy() ||
				(loc.getTime() - lastLocation.getTime() > 20*1000)) {
			setLocation(loc);
		}
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		// NOP
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		// NOP
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		// NOP
	}

	@Override
	public void onClick(View v)
	{
		if (v == formatButton) {
			Tracking.trackButtonTap(this, "Format");
			isFormatCH1903 = !isFormatCH1903;
			// Redraws the stored fix in the new format without waiting for a location update.
			setLocation(lastLocation);
		} else if (v == mapButton) {
			// The map screen is opened only once a fix is known.
			if (lastLocation != null) {
				Intent i = new Intent(this, HelpMapActivity.class);
				Tracking.prepareIntent(i, this);
				startActivity(i);
			}
		} else if (v == button144) {
			Tracking.trackButtonTap(this, "Sanität 144", "notruf");
			// Each emergency button first reports the call through transferManager, then opens the
			// dialer with the number filled in; ACTION_DIAL does not place the call itself.
			transferManager.sendEmergencyCall("tel://144");
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:144")));
		} else if (v == button1414) {
            Tracking.trackButtonTap(this, "Rega 1414", "notruf");
            transferManager.sendEmergencyCall("tel://1414");
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:1414")));
		} else if (v == button112) {
			Tracking.trackButtonTap(this, "Notruf 112", "notruf");
			transferManager.sendEmergencyCall("tel://112");
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:112")));
		} else {
		    for (int i = 0; i < buttonHtml.length; ++i) {
		        if (buttonHtml[i] == v) {
		            // Button index i opens page i + 1: the url_help resource string is used as a
		            // format pattern and the step number also becomes the tracking id.
		            WebArchiveActivity.show(this,
		                    String.format(getString(R.string.url_help), i + 1),
		                    String.format("erste-hilfe-schritt-%d", i + 1));
		            // Stops the search after the first matching button.
		            return;
		        }
		    }
		}
	}

	@Override
	protected void onResume()
	{
		for (String providerName : locationManager.getAllProviders()) {
			// Every provider is requested, with updates no more than every 5 s and only after at
			// least 1 m of movement.
			locationManager.requestLocationUpdates(providerName, LOCATION_UPDATE_MS, 1, this);
		}

		super.onResume();

		// Asks only when GPS is off and no prompt was shown yet by this instance.
		if (!askedToSwitchGpsOn && !locationUtils.isGpsEnabled()) {
			askedToSwitchGpsOn = true;
			locationUtils.askToSwitchGpsOn();
		}
	}

	@Override
	protected void onPause()
	{
		// Removes the listener from every provider registered in onResume.
		locationManager.removeUpdates(this);
		super.onPause();
	}
}
