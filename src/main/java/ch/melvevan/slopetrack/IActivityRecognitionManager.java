/*
 * Declares a component that classifies location measurements into activity states, tracks the
 * current and previous state, trims a run to a time window, and notifies registered listeners when
 * the state changes.
 */
package ch.melvevan.slopetrack;

import android.location.Location;

public interface IActivityRecognitionManager {

	/**
	 * Activity states returned by getCurrentActivity and getPreviousActivity.
	 */
	public static final int ActivityNone = 0;
	public static final int ActivitySkiLift = 1;
	public static final int ActivityRun = 2;
	public static final int ActivityPause = 3;

	public static interface ActivityRecognitionManagerListener {
		void activityDidChange(ActivityRecognitionManager activityRecognitionManager, Location location);
	}

	void addListener(ActivityRecognitionManagerListener listener);
	void removeListener(ActivityRecognitionManagerListener listener);

	/**
	 * true if activity was changed
	 */
	boolean processNewMeasurement(Location loc);

	void removeMeasurement(Location loc);

	void resetRecognition();

	ActivityRecognitionManager.TrimmedRun trimRun(long startTimeMs, long stopTimeMs);

	int getCurrentActivity();

	int getPreviousActivity();
}
