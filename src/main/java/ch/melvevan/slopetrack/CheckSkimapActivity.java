/*
 * Shows a resort's ski map in a WebView with counts of total and open facilities and runs, for the
 * resort id in the launching intent. onCreate sets up either the map or a notice that there is no
 * map, once. updateWeather looks the resort up again by id and fills the counts, their icons and
 * the refresh-time label. It runs again on every weather update while the listener is registered,
 * from onVisibleAgain until onPause. The "more" button and the options menu send tracking and
 * start a refresh.
 */
package ch.melvevan.slopetrack;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ch.melvevan.slopetrack.activitygroup.CheckActivityGroup;
import ch.melvevan.slopetrack.data.ISkiResortData;
import ch.melvevan.slopetrack.data.IWeatherData;
import ch.melvevan.slopetrack.util.AppSwitching;
import ch.melvevan.slopetrack.util.Formatting;
import ch.melvevan.slopetrack.util.WebViewUtils;

import com.google.inject.Inject;

import java.util.Date;

import roboguice.inject.InjectView;

public class CheckSkimapActivity extends BaseActivity implements IWeatherData.WeatherDataDidUpdateListener {
	
	/**
	 * The id is kept so updateWeather can look the resort up again on every update.
	 */
	private int resortId;
	@InjectView(R.id.titlebar_textview_2) TextView refreshTimeTextView;
	@InjectView(R.id.titlebar_textview) TextView titleBar;

	@InjectView(R.id.check_skimap_row0_value) TextView textViewFacilities;
	@InjectView(R.id.check_skimap_row1_value) TextView textViewRuns;
	@InjectView(R.id.icon_0) ImageView icon0;
	@InjectView(R.id.icon_1) ImageView icon1;
	@InjectView(R.id.check_skimap_webview) WebView webView;
	
	@InjectView(R.id.check_skimap_no_skimap) TextView textViewNoSkimap;
	@InjectView(R.id.check_skimap_more_button) Button moreButton;
	
	@Inject IWeatherData wd;
	@Inject ITransferManager transferManager;
	
	private ISkiResortData.Resort resort;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_skimap);
		StyleManager.customizeStyle(this);
		
		resortId = getIntent().getIntExtra("resort_id", 0);
		resort = wd.getResortWithWeatherData(resortId);
		// onCreate uses the resort without a null check, though updateWeather handles null.
		trackingId = String.format("check-karte-%s", Tracking.normalizedString(resort.getName()));
		
		refreshTimeTextView.setVisibility(View.VISIBLE);
		titleBar.setText(resort.getName());

		textViewNoSkimap.setVisibility(View.INVISIBLE);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				transferManager.sendUserTracking("track://check/map/more_button");
				Tracking.trackButtonTap(CheckSkimapActivity.this, "Mehr");
				AppSwitching.showDialogForSnowReport(CheckActivityGroup.getInstance(), transferManager, CheckSkimapActivity.this);
			}
		});
		
		// The map loads only when the weather data reports one. The URL is the skimap_url string
		// with the id and "_full.jpg" appended; id 42 ends in "42_full.jpg".
		if(resort.weather != null && resort.weather.hasMap) {
			WebViewUtils.setupWebView(webView,  getString(R.string.skimap_url) + resort.getId() + "_full.jpg");
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setSupportZoom(true);
			webView.setBackgroundColor(1);
			// The initial scale is a percentage, so the map starts at 30 percent, and the built-in
			// zoom lets the user enlarge it.
			webView.setInitialScale(30);
		} else {
			textViewNoSkimap.setVisibility(View.VISIBLE);
			webView.setVisibility(View.INVISIBLE);
		}

		updateWeather();
	}
	
	
	private void updateWeather() {
		resort = wd.getResortWithWeatherData(resortId);
		if(resort != null && resort.weather != null) {
			IWeatherData.ResortWeather w = resort.weather;
			
			// The leading space is part of the text, for example " 25 / 18".
			textViewFacilities.setText(String.format(" %s / %s", w.facilitiesTotalString(), w.facilitiesOpenString()));
			textViewRuns.setText(String.format(" %s / %s", w.runsTotalString(), w.runsOpenString()));
			icon0.setImageResource(w.openFacilitiesIcon());
			icon1.setImageResource(w.openRunsIconName());
		} else {
			textViewFacilities.setText(" - / -");
			textViewRuns.setText(" - / -");
			icon0.setImageResource(R.drawable.keine_daten);
			icon1.setImageResource(R.drawable.keine_daten);
		}
		// A refresh time of zero or less clears the label, so no stale interval stays on screen.
		if(wd.getWeatherDataRefreshTime() > 0) {
			Date now = new Date();
			long refreshedInterval = now.getTime() - wd.getWeatherDataRefreshTime();
			refreshTimeTextView.setText(getString(R.string.check_overview_last_refresh) + " " + Formatting.formatTimeIntervalLong(refreshedInterval, this));
		} else {
			refreshTimeTextView.setText("");
		}
	}
	
	
	@Override
	public void onVisibleAgain() {
		super.onVisibleAgain();
		// The listener is added here rather than in onResume and removed in onPause, so updates
		// are only received between these two calls.
		wd.addListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		wd.removeListener(this);
	}
	@Override
	public void weatherDataDidUpdate() {
		updateWeather();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  MenuInflater inflater = getMenuInflater();
	  inflater.inflate(R.menu.check_refresh_menu, menu);
	  return true;
	}
	
	// every menu item triggers a refresh
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Tracking.trackButtonTap(this, "Daten aktualisieren");
        wd.refreshWeatherData(true);
        return true;
    }
	
}
