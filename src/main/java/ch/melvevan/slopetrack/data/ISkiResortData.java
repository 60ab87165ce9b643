package ch.melvevan.slopetrack.data;

import android.location.Location;

import java.util.List;

public interface ISkiResortData {

	/**
	 * describes all data for a ski resort
	 */
	public static class Resort {
		/**
		 * Resort does not override equals or hashCode, so lists and maps compare resorts by
		 * identity.
		 */
		private final String name;
		/**
		 * Public and mutable; null until something assigns it.
		 */
		public IWeatherData.ResortWeather weather;
		private final double lon;
		private final double lat;
		private final int id;
		private final String url;
		private final boolean isInternal;
		private int runCount;

		/**
		 * Stays 0 until setDistanceToLastLocation is called.
		 */
		private float distanceToLastLocation;
		private boolean isFav;

		/**
		 * constructor, sets all given data into the properties
		 * 
		 * @param id
		 *            the skiresort id
		 * @param name
		 *            the name of the ski resort
		 * @param lat
		 *            lattitude of the ski resort
		 * @param lon
		 *            longitude of the ski resort
		 * @param url
		 *            the url of the ski resort
		 * @param isInternal
		 *            whether the resort is internal
		 * @param runCount
		 *            number of ski runs
		 */
		public Resort(int id, String name, double lat, double lon, String url,
				boolean isInternal, int runCount) {
			this.id = id;
			this.lat = lat;
			this.lon = lon;
			this.name = name;
			this.url = url;
			this.isInternal = isInternal;
			this.runCount = runCount;
			// A new resort is never a favourite.
			setFav(false);
		}

		/**
		 * returns id
		 * 
		 * @return id of this skiresort
		 */
		public int getId() {
			return id;
		}

		/**
		 * returns lat
		 * 
		 * @return lat of this skiresort
		 */
		public double getLat() {
			return lat;
		}

		/**
		 * returns lon
		 * 
		 * @return lon of this skiresort
		 */
		public double getLon() {
			return lon;
		}

		/**
		 * returns name
		 * 
		 * @return name of this skiresort
		 */
		public String getName() {
			return name;
		}

		/**
		 * returns URL
		 * 
		 * @return URL of this skiresort
		 */
		public String getUrl() {
			return url;
		}

		/**
		 * 
		 * @return true, if the resort is internal
		 */
		public boolean isInternal() {
			return isInternal;
		}

		/**
		 * returns distanceToLastLocation
		 * 
		 * @return distance to the last location, or 0 if it wasn't set
		 */
		public float getDistanceToLastLocation() {
			return distanceToLastLocation;
		}

		/**
		 * sets distanceToLastLocation
		 * 
		 * @param distance
		 *            distance to the last location
		 */
		public void setDistanceToLastLocation(float distance) {
			distanceToLastLocation = distance;
		}

		/**
		 * 
		 * @return location of the ski resort
		 */
		public Location getLocation() {
			// Each call returns a new Location, so changing it does not affect this resort; only
			// latitude and longitude are set.
			Location skiResortLocation = new Location("SLOPETRACKDATA");
			skiResortLocation.setLatitude(lat);
			skiResortLocation.setLongitude(lon);
			return skiResortLocation;
		}

		/**
		 * 
		 * @return number of ski runs
		 */
		public int getRunCount() {
			return runCount;
		}

		public String toString() {
			// Returns the bare name, so any string conversion of a resort shows only its name.
			return name;
		}

		public void setFav(boolean val) {
			isFav = val;
		}

		public boolean isFav() {
			return isFav;
		}
	}

	/**
	 * Add ski resort
	 * 
	 * @param name
	 *            name of the ski resort
	 * @param lat
	 *            latitude of the ski resort
	 * @param lon
	 *            longitude of the ski resort
	 * @return ID of the new resort
	 */
	public int addResort(String name, double lat, double lon);

	/**
	 * Removes a skiresort from the database
	 * 
	 * @param resort
	 *            resort to delete
	 */
	public void deleteResort(Resort resort);

	/**
	 * Get closest resort
	 * 
	 * @param lat
	 *            latitude of the resort to find
	 * @param lon
	 *            longitude of the resort to find
	 * @return closest resort to the given latitude and longitude
	 */
	public Resort getClosestResort(double lat, double lon);

	/**
	 * Get closest resort, excluding the given resort id
	 * 
	 * @param lat
	 *            latitude of the resort to find
	 * @param lon
	 *            longitude of the resort to find
	 * @param ignoreId
	 *            if a resort has this id, this resort has to be ignored
	 * @return closest resort with ResortId != ignoreId to the given latitude
	 *         and longitude
	 */
	public Resort getClosestResort(double lat, double lon, int ignoreId);

	public boolean resortExists(Resort resort);

	/**
	 * gets the Resort with id
	 * 
	 * @param id
	 *            the id of the resort to get
	 * @return the Resort object with the requested id, or null if this id
	 *         doesn't exist in the database
	 */
	public Resort getResortById(int id);

	/**
	 * gets all resorts
	 * 
	 * @return a list of all resorts
	 */
	public List<Resort> getResorts();

	public Resort getUnknownResort();

}
