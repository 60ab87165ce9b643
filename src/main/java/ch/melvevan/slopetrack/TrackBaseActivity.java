/*
 * Receives one run's start times, chosen index, end time and resort name.
 */
package ch.melvevan.slopetrack;

public interface TrackBaseActivity {
	void showTrack(long[] trackStartTimes, int trackNum, long trackEndTime, String resortName);
}
