/*
 * Shows the current fix on a map around a position marker, with the same coordinate and accuracy
 * text as HelpActivity. onCreate shows the last known fix, adds a PositionOverlay, zooms in and
 * centres on the fix when there is one. Location updates run between onResume and onPause; an
 * accepted fix updates lastLocation through HelpActivity.setLocation and invalidates the map, and
 * the overlay then redraws from lastLocation. Two toggle buttons behave as a pair that switches
 * between satellite and map view.
 */
package ch.melvevan.slopetrack;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.melvevan.slopetrack.location.ILocationUtils;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.google.inject.Inject;
import com.javadocmd.simplelatlng.util.LengthUnit;
import com.javadocmd.simplelatlng.window.CircularWindow;

import roboguice.inject.InjectView;

public class HelpMapActivity extends BaseMapActivity implements LocationListener
{
	@InjectView(R.id.help_button_format)
	Button formatButton;
	@InjectView(R.id.help_button_map)
	Button mapButton;
	@InjectView(R.id.help_text_format)
	TextView formatTextView;
	@InjectView(R.id.help_text_coordinates)
	TextView coordinatesTextView;
	@InjectView(R.id.help_text_accuracy)
	TextView accuracyTextView;
	@InjectView(R.id.track_map)
	MapView mapView;
	@InjectView(R.id.help_map_button_map)
	ToggleButton toggleMapButton;
	@InjectView(R.id.help_map_button_satellite)
	ToggleButton toggleSatelliteButton;

	@Inject LocationManager locationManager;
	@Inject ILocationUtils locationUtils;

	private boolean isFormatCH1903 = false;

	private Location lastLocation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		trackingId = "erste-hilfe-karte";

		setContentView(R.layout.help_map);
		StyleManager.customizeStyleForActivity(this, R.string.tab_name_help);

		// The map is already shown here, so the button that opens it is hidden.
		mapButton.setVisibility(View.GONE);

		formatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracking.trackButtonTap(HelpMapActivity.this, "Format");
				isFormatCH1903 = !isFormatCH1903;
				setLocation(lastLocation);
			}
		});

		// Sets lastLocation before the map centring below reads it.
		setLocation(locationUtils.getLastKnownLocation());

		mapView.getOverlays().add(new PositionOverlay());
		MapController mc = mapView.getController();
		// Zoom 18 is applied even without a fix; the centre is moved only when a fix exists.
		mc.setZoom(18);
		if (lastLocation != null) {
			// GeoPoint takes microdegrees, so 46.5 degrees becomes 46500000.
			GeoPoint pt = new GeoPoint((int)(lastLocation.getLatitude()*1000000), (int)(lastLocation.getLongitude()*1000000));
			mc.animateTo(pt);
		}

		// Satellite view is the starting state, matching the checked satellite toggle set below.
		mapView.setSatellite(true);
		toggleMapButton.setChecked(false);
		toggleMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracking.trackButtonTap(HelpMapActivity.this, "Kartentyp: Karte");
				// Each toggle forces itself checked and the other unchecked, so tapping the
				// already active button keeps it active instead of clearing it.
				toggleMapButton.setChecked(true);
				toggleSatelliteButton.setChecked(false);
				mapView.setSatellite(false);
			}
		});
		toggleSatelliteButton.setChecked(true);
		toggleSatelliteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Tracking.trackButtonTap(HelpMapActivity.this, "Kartentyp: Satellit");
				toggleSatelliteButton.setChecked(true);
				toggleMapButton.setChecked(false);
				mapView.setSatellite(true);
			}
		});
	}

	@Override
	protected void onResume() {
		for (String providerName : locationManager.getAllProviders()) {
			locationManager.requestLocationUpdates(providerName, HelpActivity.LOCATION_UPDATE_MS, 1, this);
		}

		super.onResume();
	}

	@Override
	protected void onPause() {
		locationManager.removeUpdates(this);
		super.onPause();
	}

	private void setLocation(Location loc) {
		HelpActivity.setLocation(this, loc, isFormatCH1903, formatTextView, coordinatesTextView, accuracyTextView);
		lastLocation = loc;
	}

	@Override
	public void onLocationChanged(Location loc) {
		// Uses the same acceptance rule as HelpActivity: no fix yet, same provider, better
		// accuracy, or over 20 s newer.
		if (lastLocation == null ||
				(lastLocation.getProvider() == null ? loc.getProvider() == null : lastLocation.getProvider().equals(loc.getProvider())) ||
				lastLocation.getAccuracy() > loc.getAccuracy() ||
				(loc.getTime() - lastLocation.getTime() > 20*1000)) {
			setLocation(loc);
			// Redraws the map so the overlay moves to the new fix.
			mapView.invalidate();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// NOP
	}

	@Override
	public void onProviderEnabled(String provider) {
		// NOP
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// NOP
	}

	/**
	 * Draws the current position with its accuracy circle.
	 */
	public class PositionOverlay extends Overlay
	{
		final Paint areaPaint = new Paint();
		final Paint strokePaint = new Paint();
		final Paint centerPaint = new Paint();
		/**
		 * Read from the activity resources when the overlay is built, to scale the marker in dp.
		 */
		final float density = getResources().getDisplayMetrics().density;

		public PositionOverlay() {
			super();
			areaPaint.setColor(Color.argb(64, 0, 128, 255));
			areaPaint.setStyle(Paint.Style.FILL);
			strokePaint.setColor(Color.argb(128, 0, 128, 255));
			strokePaint.setAntiAlias(true);
			strokePaint.setStrokeWidth(2);
			strokePaint.setStyle(Paint.Style.STROKE);
			centerPaint.setColor(Color.WHITE);
			centerPaint.setAntiAlias(true);
			centerPaint.setStyle(Paint.Style.FILL);
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow)
		{
			// Draws once per frame by skipping the shadow pass, and draws nothing until a fix
			// exists.
			if (shadow || lastLocation == null) {
				return;
			}

			Projection proj = mapView.getProjection();
			GeoPoint loc = new GeoPoint((int)(lastLocation.getLatitude()*1E6),(int)(lastLocation.getLongitude()*1E6));
			// Turns the accuracy radius in metres into a longitude span at the fix's latitude, so
			// points that far east and west can be projected to pixels.
			double accuracyDeg = CircularWindow.lengthToLongitudeDelta(lastLocation.getAccuracy(), LengthUnit.METER, lastLocation.getLatitude());
			GeoPoint loc1 = new GeoPoint(loc.getLatitudeE6(), (int)(loc.getLongitudeE6() - accuracyDeg * 1E6));
			GeoPoint loc2 = new GeoPoint(loc.getLatitudeE6(), (int)(loc.getLongitudeE6() + accuracyDeg * 1E6));
			Point locPx = proj.toPixels(loc, null);
			Point loc1Px = proj.toPixels(loc1, null);
			Point loc2Px = proj.toPixels(loc2, null);
			// The larger of the west and east pixel distances becomes the circle radius.
			int accuracyPx = Math.max(Math.abs(locPx.x - loc1Px.x), Math.abs(locPx.x - loc2Px.x));
			// The centre dot is 6 dp wide in radius, for example 12 px at density 2.
			float centerRadius = 6*density;

			// An accuracy circle no larger than the dot would be hidden under it, so it is only
			// drawn when bigger.
			if (accuracyPx > centerRadius) {
				canvas.drawCircle(locPx.x, locPx.y, accuracyPx, areaPaint);
				canvas.drawCircle(locPx.x, locPx.y, accuracyPx, strokePaint);
			}

			// A new gradient is made on each draw because its centre follows the fix; it is offset
			// 2 dp up and left of the dot centre.
			centerPaint.setShader(new RadialGradient(locPx.x-2*density, locPx.y-2*density, centerRadius,
					0xff30d0ff, 0xff0050ff, Shader.TileMode.CLAMP));
			canvas.drawCircle(locPx.x, locPx.y, centerRadius, centerPaint);
		}
	}
}
