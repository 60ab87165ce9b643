/*
 * Reports the newest location fix from any provider, tests it against Switzerland's area and asks
 * the user to turn on GPS through a dialog that opens the location settings.
 */
package ch.melvevan.slopetrack.location;

import android.app.Activity;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Log;

import ch.melvevan.slopetrack.OkDialog;
import ch.melvevan.slopetrack.R;
import ch.melvevan.slopetrack.SlopeTrackActivity;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Used to check if the user's location is in Switzerland.
 */
@Singleton
public class LocationUtils implements LocationListener, ILocationUtils {

	private final LocationManager locationManager;

	@Inject
	LocationUtils(final LocationManager locationManager) {
		super();

		this.locationManager = locationManager;

		// Asks for the best enabled provider for low-power coarse fixes; when none is enabled
		// getBestProvider returns null and nothing is registered.
		Criteria criteria = new Criteria();
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);
		criteria.setSpeedRequired(false);

		String provider = locationManager.getBestProvider(criteria, true);
		
		// Register listener for coarse location provider
		Log.i(getClass().getName(), "Provider for coarse location: " + provider);
		if (provider != null) {
			// Updates come at most hourly or after 25000 metres of movement, and the empty
			// callbacks below ignore them.
			locationManager.requestLocationUpdates(provider, DateUtils.HOUR_IN_MILLIS, 25000, this);
		}

	}

	@Override
	public Location getLastKnownLocation() {
		Location bestLocation = null;
		// Checks every provider, enabled or not, and keeps the fix with the newest timestamp; the
		// result is null if no provider has one.
		for (String provider : locationManager.getAllProviders()) {
			Location l = locationManager.getLastKnownLocation(provider);
			if (l != null
					&& (bestLocation == null
							|| bestLocation.getTime() < l.getTime())) {
				bestLocation = l;
			}
		}
		return bestLocation;
	}

	@Override
	public void onLocationChanged(Location location) {
		// Nothing to do
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Nothing to do
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Nothing to do
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Nothing to do
	}

	@Override
	public boolean isInSwitzerland() {
		
		Location loc = getLastKnownLocation();
		// With no fix at all the answer is false.
		if (loc != null) {
			return Switzerland.isLatLonInside(loc.getLatitude(), loc.getLongitude());
		}
		return false;
	}
	
	@Override
	public boolean isGpsEnabled() {
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);		
	}
	
	@Override
	public void askToSwitchGpsOn() {
		// The dialog appears only while the GPS provider is off.
		if (!isGpsEnabled()) {
			
			final Activity activity = SlopeTrackActivity.getInstance();
			
			OkDialog.show(activity, R.string.gps_dialog_message, R.string.gps_dialog_title,
					new Runnable() {

						@Override
						public void run() {
							// Looks up the current activity again when the button is pressed and
							// opens the system location settings screen.
							SlopeTrackActivity.getInstance().startActivity(
									new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						}
						
					});
		}
		
	}

}
