package ch.melvevan.slopetrack.data;

import android.content.Context;

import ch.melvevan.slopetrack.R;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public interface IWeatherData {


	void addListener(WeatherDataDidUpdateListener listener);

	void removeListener(WeatherDataDidUpdateListener listener);

	/**
	 * Weather snapshot of one resort. The -1 counts and the "-" runCondition mean no data; the
	 * string and icon methods turn them into "-" or keine_daten.
	 */
	public static class ResortWeather {

		public LinkedHashMap<Date, WeatherCondition> weatherConditions;
		public List<String> webcamURLs;

		public long dataTimestamp = -1;

		public int facilitiesOpen = -1;
		public int facilitiesTotal = -1;
		public String runCondition = "-";
		public int snowCondition = -1;
		public int snowNewHigh = -1;
		public int snowNewLow = -1;
		public int snowTotalHigh = -1;
		public int snowTotalLow = -1;
		public int weatherSortNumber;
		public int runsOpen = -1;
		public int runsTotal = -1;
		public boolean hasMap = false;


		/**
		 * Returns the weather condition for today.
		 * 
		 * @return Today's weather condition entry, or null if there is none.
		 */

		public WeatherCondition getTodaysWeatherCondition() {

			WeatherCondition result = null;

			if (weatherConditions != null) {

				// Builds today's local midnight. setSeconds leaves the milliseconds in place, so
				// the division by 1000 clears them. The map key must hold exactly this value,
				// because Date equality compares the time in milliseconds.
				Date date = new Date();
				date.setHours(0);
				date.setMinutes(0);
				date.setSeconds(0);
				date.setTime(date.getTime() / 1000 * 1000);

				result = weatherConditions.get(date);
			}

			return result;
		}

		/**
		 * Generates the bullet for open ski facilities.
		 * 
		 * @return Drawable ID.
		 */

		public int openFacilitiesIcon() {

			int result;


			// Negative counts mean no data; a total of 0 shows the lowest step.
			if ((facilitiesTotal >= 0) && (facilitiesOpen >= 0)) {

				int step;

				if (facilitiesTotal == 0) {
					step = 1;
				} else {

					// maps the open share to steps 1 (none open) to 5 (all open)

					int maxSteps = 4;
					// Example: 3 of 10 open gives 1 + ceil(1.2) = 3, and a single open facility
					// already lifts it to 2. More open than total gives a step above 5, which
					// falls to the default icon_1.
					step = (int) (1 + Math.ceil( (double)facilitiesOpen / (double)facilitiesTotal * maxSteps));
				}

				switch (step) {

					case 2:
						result = R.drawable.check_open_facilities_icon_2;
						break;
					case 3:
						result = R.drawable.check_open_facilities_icon_3;
						break;
					case 4:
						result = R.drawable.check_open_facilities_icon_4;
						break;
					case 5:
						result = R.drawable.check_open_facilities_icon_5;
						break;
					default:
						result = R.drawable.check_open_facilities_icon_1;
						break;
				}

			} else {
				result = R.drawable.keine_daten;
			}

			return result;
		}

		/**
		 * Generates the bullet for open ski-runs.
		 * 
		 * @return Drawable ID.
		 */

		public int openRunsIconName() {

			int result;

			if ((runsTotal >= 0) && (runsOpen >= 0)) {

				int step;

				if (runsTotal == 0) {
					step = 1;
				} else {
					// maps the open share to steps 1 (none open) to 5 (all open)

					int maxSteps = 4;
					// Same scale as the facilities icon; runsOpen above runsTotal also ends in the
					// default icon_1.
					step = (int) (1 + Math.ceil( (double)runsOpen / (double)runsTotal * maxSteps));
				}

				switch (step) {


					case 2:
						result = R.drawable.check_valley_runs_icon_2;
						break;
					case 3:
						result = R.drawable.check_valley_runs_icon_3;
						break;
					case 4:
						result = R.drawable.check_valley_runs_icon_4;
						break;
					case 5:
						result = R.drawable.check_valley_runs_icon_5;
						break;
					default:
						result = R.drawable.check_valley_runs_icon_1;
						break;
				}

			} else {
				result = R.drawable.keine_daten;
			}

			return result;
		}


		/**
		 * Generates the bullet for the current weather condition.
		 * 
		 * @return Drawable ID.
		 */

		public int weatherConditionTodayIcon(Context ctx) {

			WeatherCondition cond = getTodaysWeatherCondition();

			return (cond == null) ? R.drawable.keine_daten : cond.icon(ctx, false);
		}

		/**
		 * Generates the bullet for the current snow condition.
		 * 
		 * @return Drawable ID.
		 */

		public int snowConditionIcon(Context ctx) {

			int result = R.drawable.keine_daten;

			// snowTotalHigh must be positive to divide by, and snowCondition positive to build a
			// resource name.
			if ((snowCondition > 0) &&
					(snowTotalHigh >= 0) &&
					(snowNewHigh >= 0) &&
					(snowTotalHigh != 0)) {


				// maps the new snow share to steps 1 to 5

				int maxSteps = 4;
				// Example: 10 new of 40 total gives 1 + ceil(1.0) = 2, so the name is
				// check_snow_hight_2_ followed by snowCondition. New snow above the total gives a
				// step above 5.
				int step = (int) (1 + Math.ceil( (double)snowNewHigh / (double)snowTotalHigh * maxSteps));

				String resourceName = "check_snow_hight_" + step + "_" + snowCondition;
				result = ctx.getResources().getIdentifier(resourceName,
						"drawable", "ch.melvevan.slopetrack");

				// getIdentifier returns 0 when no drawable has that name, so unknown steps or
				// conditions fall back to keine_daten.
				if (result == 0) {
					result = R.drawable.keine_daten;
				}
			}

			return result;
		}

		/**
		 * convers a value into a string
		 * 
		 * @param value
		 *            value to convert
		 * @param minDefinedValue
		 *            minimum value for which a normal result is returned
		 * @return the string representation of the value, or "-" if it
		 *         represents a invalid value (less the minDefinedValue)
		 */

		private String valueString(int value, int minDefinedValue)
		{
			String result="-";
			if ( value >= minDefinedValue ){
				// String.format uses the default locale for the digits.
				result = String.format("%d", value);
			}
			return result;
		}

		/**
		 * @return the number of open lifts, or "-" if invalid
		 */		public String facilitiesOpenString()
		{
			return valueString( facilitiesOpen, 0 );
		}

		/**
		 * @return the number of all lifts, or "-" if invalid
		 */		public String facilitiesTotalString()
		{
			return valueString( facilitiesTotal, 0 );
		}

		/**
		 * @return the number of open slopes, or "-" if invalid
		 */		public String runsOpenString()
		{
			return valueString( runsOpen, 0 );
		}

		/**
		 * @return the number of all slopes, or "-" if invalid
		 */		public String runsTotalString()
		{
			return valueString( runsTotal, 0 );
		}	}

	public static class WeatherCondition {

		public long date;
		public double rain;
		public int condition;
		public int minTemperature;
		public int maxTemperature;

		/**
		 * Generates the bullet for the weather condition.
		 * 
		 * @param bigIcon
		 *            Use a bigger icon.
		 * @return Drawable ID.
		 */

		public int icon(Context ctx, boolean bigIcon) {

			int result = R.drawable.keine_daten;

			// Conditions of 0 or less have no icon: the small bullet shows keine_daten and the big
			// one keine_daten_detail.
			if (condition > 0) {

				if (bigIcon) {

					// Drawables are looked up by name in the ch.suva.slopetrack package, so
					// renaming one breaks this without a compile error.
					result = ctx.getResources().getIdentifier(
							"check_weather_condition_detail_" + condition,
							"drawable", "ch.melvevan.slopetrack");

					// getIdentifier returns 0 for a condition number with no matching drawable.
					if (result == 0) {
						result = R.drawable.keine_daten;
					}

				} else {

					result = ctx.getResources().getIdentifier(
							"check_weather_condition_" + condition, "drawable",
							"ch.melvevan.slopetrack");

					if (result == 0) {
						result = R.drawable.keine_daten;
					}
				}
			} else if (bigIcon) {
				result = R.drawable.keine_daten_detail;
			}

			return result;
		}
	}


	/**
	 * Returns all ski-resorts containing weather data.
	 * 
	 * @return A list of ski-resorts with weather data.
	 */
	public List<ISkiResortData.Resort> getResortsWithWeatherData();

	/**
	 * Returns all the ski-resort with the given ID containing weather data.
	 * 
	 * @return The ski-resort with weather data.
	 */
	public ISkiResortData.Resort getResortWithWeatherData(int resortId);

	/**
	 * Returns the weather data refresh time.
	 */

	public long getWeatherDataRefreshTime();

	/**
	 * Reloads the weather data.
	 * 
	 * @param force
	 *            forces the reload
	 */

	public void refreshWeatherData(boolean force);

	public static interface WeatherDataDidUpdateListener {

		public void weatherDataDidUpdate();
	}
}
