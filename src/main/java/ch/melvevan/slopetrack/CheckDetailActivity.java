/*
 * Shows one resort's snow figures, slope condition, webcam images and a forecast sorted by date,
 * using the injected weather data for the resort id in the launching intent. onCreate wires the
 * two galleries and the ski-map toggle, then calls updateWeather to fill every view. While resumed
 * the activity listens for weather updates; each one looks the resort up again and calls
 * updateWeather. Webcam images load in the background through the transfer manager and arrive in
 * setImage, which scales them to the laid-out gallery. The refresh menu item asks the weather data
 * to refresh, and the result comes back through the same listener.
 */
package ch.melvevan.slopetrack;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.melvevan.slopetrack.data.ISkiResortData;
import ch.melvevan.slopetrack.data.IWeatherData;
import ch.melvevan.slopetrack.util.Formatting;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import roboguice.inject.InjectView;

public class CheckDetailActivity extends BaseActivity implements IWeatherData.WeatherDataDidUpdateListener {

	@InjectView(R.id.titlebar_textview) TextView titleBar;
	@InjectView(R.id.titlebar_textview_2) TextView refreshTimeTextView;
		
	@InjectView(R.id.check_detail_slope_condition) TextView textViewSlopeCondition;
	@InjectView(R.id.check_detail_snow_top) TextView textViewSnowTop;
	@InjectView(R.id.check_detail_snow_bottom) TextView textViewSnowBottom;
	@InjectView(R.id.check_detail_skimap) ToggleButton skimapButton;
	@InjectView(R.id.check_detail_snow_icon) ImageView imageViewSnowIcon;

	@InjectView(R.id.check_detail_weather_gallery) Gallery weatherGallery;
	@InjectView(R.id.check_detail_webcam_gallery) Gallery webcamGallery;
	@InjectView(R.id.check_detail_webcam_section) View webcamSection;
	
	/**
	 * weatherAdapter is cleared and refilled with one inflated view per forecast day on each
	 * update, while webcamAdapter keeps its ImageViews across updates and only grows.
	 */
	MyArrayAdapter weatherAdapter;
	MyArrayAdapter webcamAdapter;
	
	@Inject ITransferManager transferManager;
	@Inject IWeatherData wd;
	
	private ISkiResortData.Resort resort;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_detail);
		StyleManager.customizeStyle(this);

		// A missing extra gives id 0, and the result is used below without a null check, so the
		// lookup must find a resort for the id passed in.
		int resortId = getIntent().getIntExtra("resort_id", 0);
		resort = wd.getResortWithWeatherData(resortId);
		// The tracking id is "check-details-" followed by the normalized resort name.
		trackingId = String.format("check-details-%s", Tracking.normalizedString(resort.getName()));

		titleBar.setText(resort.getName());

		webcamAdapter = new MyArrayAdapter(this);
		webcamGallery.setAdapter(webcamAdapter);
		webcamGallery.setHorizontalFadingEdgeEnabled(false);
		webcamGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// updateWeather stores each webcam URL on its ImageView under this id as the tag
				// key; a tap on a view with no String tag or an empty one does nothing.
				Object url =  v.getTag(R.id.check_detail_weather_gallery);
				if(url != null && url instanceof String) {
					String urlS = (String) url;
					if(urlS.length() > 0)
						WebImageActivity.show(CheckDetailActivity.this, urlS);
				}
			}
		});
		
		skimapButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only a change to checked opens the map screen and sends the tracking URL with
				// the resort id; unchecking does nothing.
				if(isChecked) {
					Intent i = new Intent(CheckDetailActivity.this, CheckSkimapActivity.class);
					i.putExtra("resort_id", Integer.valueOf(resort.getId()));
					transferManager.sendUserTracking(String.format("track://check/map/%d", resort.getId()));
					startActivity(i);
				}
			}
		});
		
		this.weatherAdapter = new MyArrayAdapter(this);
		weatherGallery.setAdapter(weatherAdapter);
		
		updateWeather();
	}

	
	/**
	 * Displays a loaded bitmap in a webcam view, scaled down to fit the gallery height and the
	 * gallery width minus 60 dp, keeping the aspect ratio. A bitmap with zero width or height is
	 * ignored.
	 */
	private void setImage(final ImageView imageView, final Bitmap bmp) {
		int bmpW = bmp.getWidth();
		int bmpH = bmp.getHeight();
		if(bmpW == 0 || bmpH == 0)
			return;
		
		int w = webcamGallery.getWidth();
		int h = webcamGallery.getHeight();
		if(w == 0 || h == 0) {
			// ensure to be called again from within the main thread after the layout phase
			// in order to get the actual sizes of the webcam gallery.
			webcamGallery.post(new Runnable() {
				@Override
				public void run() {
					setImage(imageView, bmp);
				}
			});
			return;
		} 
		
		// The compound assignment narrows the float result to int; at density 2.0 a 600 px gallery
		// leaves w = 480.
		w -= 60.f * getResources().getDisplayMetrics().density; // subtract margins around image
		if(bmpW <= w && bmpH <= h) {
			imageView.setImageBitmap(bmp);
		} else {
			float rW = w*1.f / bmpW;
			float rH = h*1.f/ bmpH;
			// The smaller ratio decides which side is bound. Example: w = 480, h = 300 and a 960 x
			// 400 bitmap give rW = 0.5 and rH = 0.75, so the image becomes 480 x (int)(200 + 0.5)
			// = 200.
			if(rW < rH) {
				imageView.setImageBitmap(Bitmap.createScaledBitmap(bmp, w, (int) (bmpH*rW+0.5f), true));
			} else {
				imageView.setImageBitmap(Bitmap.createScaledBitmap(bmp, (int) (bmpW*rH+0.5f), h, true));
			}
			// The original is recycled only here, where the view shows the scaled copy; in the
			// first branch the original itself is displayed.
			bmp.recycle();
		}
	}
	
	private void updateWeather() {
		// The label is blanked first, so it shows text only if a refresh time exists further down.
		weatherAdapter.clear();
		refreshTimeTextView.setText("");
		
		IWeatherData.ResortWeather w = resort.weather;
		if(w != null) {
			// Shows total snow, then new snow, for example "120 / 15".
			textViewSnowTop.setText(String.format("%d / %d", w.snowTotalHigh, w.snowNewHigh));
			textViewSnowBottom.setText(String.format("%d / %d", w.snowTotalLow, w.snowNewLow));
			textViewSlopeCondition.setText(w.runCondition);
			imageViewSnowIcon.setImageResource(w.snowConditionIcon(this));
			
			if(w.webcamURLs != null && w.webcamURLs.size() > 0) {
				ArrayList<ITransferManager.ImageLoadRequest> requests = new ArrayList<ITransferManager.ImageLoadRequest>();
				for(int i = 0; i < w.webcamURLs.size(); i++) {
					String url = w.webcamURLs.get(i);
					
					// A count equal to i means this index has no view yet. The URL tag follows
					// each update.
					if(webcamAdapter.getCount() == i) {
						ImageView imageView = new ImageView(this);
						imageView.setScaleType(ImageView.ScaleType.CENTER);
						webcamAdapter.add(imageView);
					}
					
					// Every item in webcamAdapter is an ImageView; this final local is what the
					// load callback captures.
					final ImageView imageView = (ImageView) webcamAdapter.getItem(i);
					imageView.setTag(R.id.check_detail_weather_gallery, url);
					requests.add(new ITransferManager.ImageLoadRequest(url) {	
						@Override
						public void onLoaded(final Bitmap bmp) {
							setImage(imageView, bmp);
						}
					});
				}
				ITransferManager.ImageLoadRequest[] r = requests.toArray(new ITransferManager.ImageLoadRequest[requests.size()]);
				// All requests go out in one call; each callback hands its bitmap to setImage for
				// the view it was built for.
				transferManager.loadImagesInBackground(r);
				webcamSection.setVisibility(View.VISIBLE);
			} else {
				webcamSection.setVisibility(View.GONE);
			}
			
			// Forecast entries come from a map with no set order, so they are sorted by date,
			// oldest first.
			IWeatherData.WeatherCondition[] weatherConditions = w.weatherConditions.values().toArray(new IWeatherData.WeatherCondition[0]);
			Arrays.sort(weatherConditions, new Comparator<IWeatherData.WeatherCondition>() {
				@Override
				public int compare(IWeatherData.WeatherCondition wc1, IWeatherData.WeatherCondition wc2) {
					// Long.signum of the difference gives -1, 0 or 1 without casting a long to
					// int; dates 1000 and 3000 give -1.
					return Long.signum(wc1.date - wc2.date);
				}
			});
			for(IWeatherData.WeatherCondition wc : weatherConditions) {
				// Inflated with no parent, so the view stands alone and the adapter later returns
				// it as is.
				View view = getLayoutInflater().inflate(R.layout.check_detail_weather, null);
				StyleManager.customizeStyleForViewAndSubviews(view);
				TextView viewDate = (TextView) view.findViewById(R.id.check_detail_date);
				TextView viewMaxT = (TextView) view.findViewById(R.id.check_detail_max_t);
				TextView viewMinT = (TextView) view.findViewById(R.id.check_detail_min_t);
				TextView viewRain = (TextView) view.findViewById(R.id.check_detail_rainfall);
				ImageView viewIcon = (ImageView) view.findViewById(R.id.check_detail_weather_icon);
				
				// %tA turns the date into the full weekday name in the default locale, such as
				// "Monday".
				viewDate.setText(String.format("%tA", wc.date));
				viewMaxT.setText(Integer.toString(wc.maxTemperature));
				viewMinT.setText(Integer.toString(wc.minTemperature));
				viewRain.setText(Double.toString(wc.rain));
				viewIcon.setImageResource(wc.icon(this, true));
				
				weatherAdapter.add(view);
			}
			
			// A refresh time of zero or less leaves the label blank.
			if(wd.getWeatherDataRefreshTime() > 0) {
				long refreshedInterval = System.currentTimeMillis() - wd.getWeatherDataRefreshTime();
				refreshTimeTextView.setText(getString(R.string.check_overview_last_refresh) + " " + Formatting.formatTimeIntervalLong(refreshedInterval, this));
			}
		} else {
			// With no weather data, four blank forecast views fill the gallery as placeholders.
			for(int i = 0; i < 4; i++) {
				View view = getLayoutInflater().inflate(R.layout.check_detail_weather, null);
				StyleManager.customizeStyleForViewAndSubviews(view);
				weatherAdapter.add(view);
			}
			textViewSnowTop.setText("- / -");
			textViewSnowBottom.setText("- / -");
			textViewSlopeCondition.setText("-");
			imageViewSnowIcon.setImageResource(R.drawable.keine_daten);
			
			webcamSection.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is registered only between resume and pause; onResume does not redraw, so
		// data that changed while paused shows at the next update.
		wd.addListener(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		wd.removeListener(this);
	}
	@Override
	public void weatherDataDidUpdate() {
		// Each update replaces the weather objects, so the resort is fetched again.
		resort = wd.getResortWithWeatherData(resort.getId());
		updateWeather();
	}
	
	
	/**
	 * Holds ready-made views; getView ignores convertView and returns the stored view, so a view
	 * is never reused for another position.
	 */
	private static class MyArrayAdapter extends ArrayAdapter<View> {

		MyArrayAdapter(Context context) {
			// Resource 0 is given because the default view creation is replaced by getView below.
			super(context, 0);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getItem(position);
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	  MenuInflater inflater = getMenuInflater();
	  inflater.inflate(R.menu.check_refresh_menu, menu);
	  return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = true;
        switch(item.getItemId()) {
           case R.id.check_refresh:
        	   Tracking.trackButtonTap(this, "Daten aktualisieren");
               // The result reaches this screen through weatherDataDidUpdate, not here.
               wd.refreshWeatherData(true);
               break;
           default:
           	// Other items return false so they get the default handling.
           	res = false;
               break;
        }
        return res;
    }
	
}
