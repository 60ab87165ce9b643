package ch.melvevan.slopetrack.data;

import android.location.Location;

import ch.melvevan.slopetrack.util.RunData;

import java.util.Date;
import java.util.List;

/**
 * Run and location storage in one interface; because it extends ISkiResortData, every
 * implementation also answers resort queries such as getResortById.
 */
public interface ISlopeTrackData extends ISkiResortData {

	/***
	 * Get last recorded runs
	 * 
	 * @param limit
	 *            Limit of runs to return
	 * @return List of last run starttimes
	 */
	public long[] getRunStartTimes(int limit);

	/***
	 * Get runs between two times.
	 * 
	 * @param startTime
	 *            Starttime to include
	 * @param endTime
	 *            Endtime to include
	 * @param resortId
	 *            Resort id of the runs
	 * @return List of runs in timespan.
	 */
	public List<Run> getRuns(long startTime, long endTime, int resortId);

	/***
	 * Deletes run
	 * 
	 * @param startTime
	 *            Starttime of the run to be deleted
	 * @param endTime
	 *            Endtime of the run to be deleted
	 * @param resortId
	 *            Resort id of run
	 */
	public void deleteRuns(long startTime, long endTime, int resortId);

	/***
	 * Stores a new run
	 * 
	 * @param startTime
	 *            Starttime of the run
	 * @param endTime
	 *            Endtime of the run
	 * @param skiResortId
	 *            Resort id of run
	 */
	public void storeRun(long startTime, long endTime, int skiResortId);

	/***
	 * Stores a new Location.
	 * 
	 * @param location
	 *            A Location, which will be stored into the database
	 */
	public void storeLocation(Location location);

	/***
	 * Get all locations between two times.
	 * 
	 * @param startTime
	 *            starttime to include
	 * @param endTime
	 *            endtime to include
	 * @return List with all locations between the 2 times
	 */
	public List<Location> getLocations(long startTime, long endTime);

	/***
	 * Get last recorded locations
	 * 
	 * @param limit
	 *            Limit of locations to return
	 * @return List of last run locations
	 */
	public List<Location> getLastLocations(int limit);

	/***
	 * Delete all locations between two times.
	 * 
	 * @param startTime
	 *            starttime
	 * @param endTime
	 *            endtime
	 */
	public void deleteLocations(long startTime, long endTime);

	/***
	 * Get all visited ski resorts between two times.
	 * 
	 * @param startTime
	 *            starttime
	 * @param endTime
	 *            endtime
	 * @return List of visited resorts.
	 */
	public List<Resort> getVisitedResorts(long startTime, long endTime);

	public void importData();

	/**
	 * Represents an actual run, with a start and end time, and the related
	 * ResortId.
	 */
	public static class Run {

		/**
		 * The deprecated Date constructor counts years from 1900 and months from 0 and uses the
		 * device's time zone, so this boundary shifts with the zone. Neither field is final, so
		 * both can be reassigned.
		 */
		public static long LAST_SAMPLE_TIME = new Date(110, 10, 29).getTime();
		/**
		 * Same constructor, two hundred years later than LAST_SAMPLE_TIME.
		 */
		public static long LATEST_POSSIBLE_TIME = new Date(310, 10, 29)
				.getTime();

		private long startTime;
		private long endTime;
		private int resortId;
		private RunData runData;

		/**
		 * 
		 * @param pStartTime
		 *            start time of the run
		 * @param pEndTime
		 *            ending time of the run
		 * @param pResortId
		 *            id of the ski resort of the run
		 */
		Run(long pStartTime, long pEndTime, int pResortId) {
			// The constructor is package-private, so runs are created only in this package;
			// runData stays null until setRunData is called.
			startTime = pStartTime;
			endTime = pEndTime;
			resortId = pResortId;
		}

		/**
		 * 
		 * @return start time of the run
		 */
		public long getStartTime() {
			return startTime;
		}

		/**
		 * 
		 * @return end time of the run
		 */
		public long getEndTime() {
			return endTime;
		}

		/**
		 * 
		 * @return the ski resort id of the run
		 */
		public int getResortId() {
			return resortId;
		}

		/**
		 * sets the run data for the objects
		 * 
		 * @param rd
		 *            run data
		 */
		public void setRunData(RunData rd) {
			runData = rd;
		}

		/**
		 * gets the run data for the objects
		 * 
		 * @return run data, or null if it hasn't been set
		 */
		public RunData getRunData() {
			return runData;
		}

		/**
		 * determines if a run is a sample run, which is not a real run.
		 * 
		 * @return true if it's a sample run, false if it's a real run
		 */
		public boolean isSample() {
			return isSampleTime(startTime);
		}

		/**
		 * determines if a certain start time is from a sample run, which is not
		 * a real run.
		 * 
		 * @param startTime
		 *            the starttime of a run
		 * @return true if it's a sample run, false if it's a real run
		 */
		public static boolean isSampleTime(long startTime) {
			// Strictly earlier: a run starting exactly at LAST_SAMPLE_TIME counts as real.
			return startTime < Run.LAST_SAMPLE_TIME;
		}
	}

}
