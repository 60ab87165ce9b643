/*
 * Keeps the latest per-resort weather, snow and lift figures and attaches them to resort objects
 * taken from the injected SlopeTrackData. refreshWeatherData downloads a JSON feed, and a
 * ParseJsonTask builds a map keyed by resort id on a background thread. Its onPostExecute swaps
 * that map in on the main thread and then calls every registered listener. weatherDataFetchTime
 * holds the fetch time of the last feed parsed, so a feed that is not newer is skipped.
 */
package ch.melvevan.slopetrack.data;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;

import ch.melvevan.slopetrack.R;

import com.drewschrauf.robotronic.threads.DataObject;
import com.drewschrauf.robotronic.threads.ThreadHandler;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class WeatherData implements IWeatherData {

	// Constants

	private static final int LAST_WEATHER_SORT_NR = 9999;

	// Members
	
	private final Context context;
	/**
	 * Stays -1 until a feed has been parsed; each download's fetchedDate is compared against it.
	 */
	long weatherDataFetchTime = -1;
	/**
	 * Resort id to weather; onPostExecute replaces the whole map instead of editing it.
	 */
	private HashMap<Integer, ResortWeather> weatherData = new HashMap<Integer, ResortWeather>();
	/**
	 * A set, so adding the same listener twice registers it once.
	 */
	private final Set<WeatherDataDidUpdateListener> listeners = new HashSet<IWeatherData.WeatherDataDidUpdateListener>();
	
	/**
	 * Field injection happens after construction, so this is null inside the constructor.
	 */
	@Inject
	SlopeTrackData data;

	// Constructor
	
	@Inject
	public WeatherData(final Context context) {
		super();
		this.context = context;
	}
	
	// Public methods
	
	@Override
	public ISkiResortData.Resort getResortWithWeatherData(int resortId) {
		
		ISkiResortData.Resort resort = data.getResortById(resortId);
		
		if (resort != null) {
			// This can set weather to null when the feed had no entry for the resort, unlike
			// getResortsWithWeatherData, which fills in a placeholder.
			resort.weather = weatherData.get(resort.getId());
		}
		
		return resort;
	}
	

	@Override
	public List<ISkiResortData.Resort> getResortsWithWeatherData() {

		final List<ISkiResortData.Resort> resorts = data.getResorts();
		
		for (final ISkiResortData.Resort resort : resorts) {
			ResortWeather weather = weatherData.get(resort.getId());
			if (weather != null) {
				resort.weather = weather;
			} else {
				// Resorts missing from the feed get an empty ResortWeather with the same sort
				// number as unknown weather.
				resort.weather = new ResortWeather();
				resort.weather.weatherSortNumber = LAST_WEATHER_SORT_NR;
			}
		}

		return resorts;
	}
	
	@Override
	public long getWeatherDataRefreshTime() {
		return weatherDataFetchTime;
	}

	@Override
	public void refreshWeatherData(boolean forceRefresh) {
		
		final long maxCacheTime;
		if (forceRefresh) {
			maxCacheTime = 0;
		} else {
			maxCacheTime = DateUtils.HOUR_IN_MILLIS;
		}
		final ThreadHandler handler = new ThreadHandler(context);
		// The anonymous Handler binds to the calling thread's Looper, so this method must be
		// called on a thread that has one, such as the main thread.
		handler.makeDataDownloader(context.getString(R.string.weather_data_url), ThreadHandler.CacheMode.CACHE_AND_FRESH, maxCacheTime, new Handler() {
			
	        @Override
	        public void handleMessage(Message msg) {
	            // Only data messages with a non-null DataObject are parsed; other messages are
	            // only logged and no listener is told.
	            if (ThreadHandler.isData(msg.what))
	            {
	            	final DataObject data = (DataObject) msg.obj;
	            	if (data != null) {
	            		new ParseJsonTask().execute(data);
	            	}
	            } else {
	                // Error downloading data
	            	Log.d("WeatherData", "Error while retrieving weather data.");
	            }
	        }
			
		});
	}
	
	@Override
	public void addListener(WeatherDataDidUpdateListener listener) {
		listeners.add(listener);
	}
	
	@Override
	public void removeListener(WeatherDataDidUpdateListener listener) {
		listeners.remove(listener);
	}
	
	// Inner classes

	private class ParseJsonTask extends AsyncTask<DataObject, Integer, HashMap<Integer, ResortWeather>> {

		@Override
		protected HashMap<Integer, ResortWeather> doInBackground(DataObject... datas) {

			final DataObject fetchedData = datas[0];
			HashMap<Integer, ResortWeather> weatherCache = null;
			try {
				
				// Parses only when this download is newer than the last one applied and has
				// content; otherwise null is returned and the current map stays.
				if (fetchedData.fetchedDate > weatherDataFetchTime
						&& fetchedData.data != null) {
					
					weatherCache = new HashMap<Integer, ResortWeather>();

					final JSONObject jsonData = new JSONObject(fetchedData.data);
					
					if (jsonData != null) {
						final JSONArray arr = jsonData.getJSONArray("data");
												
						for (int i=0; i < arr.length(); i++) {
							final JSONObject obj = arr.getJSONObject(i);
							final Integer resortId = Integer.parseInt(obj.getString("id"));

							ResortWeather local = new ResortWeather();
							// A missing count becomes -1 and a missing runCondition becomes "-".
							local.snowCondition = obj.optInt("I7SnowCondition", -1);
							local.snowNewHigh = obj.optInt("WTDailyNewFallenSnowHeightArenaHigh", -1);
							local.snowNewLow = obj.optInt("WTDailyNewFallenSnowHeightResort", -1);
							local.snowTotalHigh = obj.optInt("WTDailyDepthSnowOrtArenaHigh", -1);
							local.snowTotalLow = obj.optInt("WTDailyDepthSnowOrtResort", -1);
							local.runsTotal = obj.optInt("SKBasisSlopesLength", -1);
							local.runsOpen = obj.optInt("SKDailySlopesOpen", -1);
							local.facilitiesTotal = obj.optInt("IWBasisFacilitiesTotal", -1);
							local.facilitiesOpen = obj.optInt("SKDailyNumberOfOpenFacilities", -1);
							local.runCondition = obj.optString("SKDailyRunCondition", "-");
							
							// hasMap is true only for the exact string "1".
							final String hasMap = obj.optString("hasMap", "0");
							if (hasMap.equals("1")) {
								local.hasMap = true;
							} else {
								local.hasMap = false;
							}
							
							// getJSONArray throws when "cams" is absent, which lands in the catch
							// below and drops the whole feed.
							JSONArray cams = obj.getJSONArray("cams");
							local.webcamURLs = new ArrayList<String>();
							for (int j=0; j < cams.length(); j++) {
								local.webcamURLs.add(cams.getString(j));
							}

							JSONObject meteomedia = obj.optJSONObject("meteomedia");
							if (meteomedia != null) {
								JSONArray forecasts = meteomedia.optJSONArray("forecasts");
								if (forecasts != null) {
									
									// LinkedHashMap keeps forecasts in feed order, keyed by the
									// parsed day.
									local.weatherConditions = new LinkedHashMap<Date, IWeatherData.WeatherCondition>();
									for (int j=0; j < forecasts.length(); j++) {
										
										JSONObject forecast = forecasts.getJSONObject(j);
										WeatherCondition condition = new WeatherCondition();
										
										String date = forecast.optString("date");
										if (date != null) {
											// A date that does not parse skips only that forecast
											// through continue; the remaining forecasts are kept.
											final SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
											final Date d;
											try {
												d = f.parse(date);
											} catch (ParseException e) {
												e.printStackTrace();
												Log.d("WeatherData", "Date ParseException: " + e);
												continue;
											}
											condition.date = d.getTime();
											
											// Temperatures default to -99999 instead of -1, since
											// -1 can be a real temperature.
											condition.minTemperature = forecast.optInt("minTemperature", -99999);
											condition.maxTemperature = forecast.optInt("maxTemperature", -99999);
											condition.condition = forecast.optInt("conditions", -1);
											condition.rain = forecast.optDouble("rain", -1.0);
											
											local.weatherConditions.put(d, condition);
										}

									}
								}
							}
							
							// Calculate weather sort number
							
							int todaysWeather;
							// Today's condition code, or 0 when there is no forecast for today or
							// its code is missing.
							final WeatherCondition todayCondition = local.getTodaysWeatherCondition();
							if (todayCondition != null && todayCondition.condition != -1) {
								todaysWeather = todayCondition.condition;
							} else {
								todaysWeather = 0;
							}
							
							// Sort position for each weather condition code
							int[] weatherSort = {
									LAST_WEATHER_SORT_NR,
									1,
									2,
									4,
									8,
									14,
									12,
									9,
									11,
									7,
									5,
									6,
									3,
									10,
									15,
									13,
							};

							// Codes index the table: code 3 gives sort number 4, while code 0 and
							// any code outside 0 to 15 give LAST_WEATHER_SORT_NR.
							if (todaysWeather >=0 && todaysWeather < weatherSort.length) {
								local.weatherSortNumber = weatherSort[todaysWeather];
							} else {
								local.weatherSortNumber = LAST_WEATHER_SORT_NR;
							}
								
							weatherCache.put(resortId, local);
						}
						
						// Set only after every entry parsed, so a feed that throws partway leaves
						// the time unchanged and can be parsed again.
						weatherDataFetchTime = fetchedData.fetchedDate;
					}
					
				}
			} catch (JSONException e) {
				Log.d("WeatherData", "JSONException: " + e);
				// Any JSON error discards the partly built map.
				weatherCache = null;
			}
			
			return weatherCache;
		}
		

		@Override
		protected void onPostExecute(HashMap<Integer, ResortWeather> result) {
			if (result != null) {
				// A null result keeps the previous map.
				weatherData = result;
			}
			
			// Inform listeners
			for (final WeatherDataDidUpdateListener listener : listeners) {
				// Runs on the main thread and notifies even when nothing changed, such as when the
				// feed was not newer or failed to parse.
				listener.weatherDataDidUpdate();
			}
		}
		
	}

}
