/*
 * Aggregates stored ski runs into a parent total plus one total per child group. A caller adds
 * children with addRunGroup, sets each child's type, then calls calculate. For each child,
 * calculate asks ISlopeTrackData for the runs in that child's time window and resort. It sums
 * their RunData into both the child and this parent and records the largest per-group values. An
 * optional listener receives progress from 0 to 1, and the public fields are filled in place, so
 * read them only once isCalculated is true.
 */
package ch.melvevan.slopetrack.data;

import ch.melvevan.slopetrack.util.RunData;
import ch.melvevan.slopetrack.util.SuvaDateUtils;

import java.util.ArrayList;
import java.util.List;

public class AggregatedRunData {

	/**
	 * Picks the time window calculate uses for a child; IGNORE is what clear assigns and has no
	 * window branch, so it keeps the loop's default bounds.
	 */
	public enum GroupType {
		IGNORE, RESORT, SEASON, MONTH, DAY, RUN
	}

	public int numberOfRuns;
	
	public float altitudeDifference;
	public float distance;
	public float averageSpeed;
	public float averageSpeedExcludingStops;
	public long duration;
	public String label;
	public long time;
	public long id;
	public int resortId;
	public GroupType type;
	public boolean isCalculated = false;
	public long startDate = -1;
	public long endDate = -1;
	/**
	 * These maxSection fields hold the largest per-child value from the last calculate; they start
	 * at 0, so a group whose sum is negative never raises them.
	 */
	public float maxSectionAltitudeDifference;
	public float maxSectionDistance;
	public float maxSectionAverageSpeed;
	public float maxSectionAverageSpeedExcludingStops;
	public long maxSectionDuration;
	public int maxSectionRuns;
	
	/**
	 * Children get their totals from calculate, but calculate is never called on them, so their
	 * own groups are not read.
	 */
	public List<AggregatedRunData> groups = new ArrayList<AggregatedRunData>();
	public RunData runData;
	public ISkiResortData.Resort skiResort;
	public String skiResortName;
	public String labelForSharing;
	String labelForTitle;

	/**
	 * Resets totals, children and type, but leaves label, ids, runData, skiResortName and the
	 * listener as they were.
	 */
	public void clear() {
		isCalculated = false;
		groups.clear();
		type = GroupType.IGNORE;
		numberOfRuns = 0;
		altitudeDifference = 0;
		distance = 0;
		averageSpeed = 0;
		averageSpeedExcludingStops = 0;
		duration = 0;
		maxSectionDistance = 0;
		maxSectionAltitudeDifference = 0;
		maxSectionDuration = 0;
		maxSectionRuns = 0;
		maxSectionAverageSpeed = 0;
		maxSectionAverageSpeedExcludingStops = 0;
	}
	
	/**
	 * The child's type stays null here, so the caller must set it before calculate; otherwise no
	 * window branch matches and the default bounds are used.
	 */
	public AggregatedRunData addRunGroup(String name, long id, int resortId,
			long time) {
		isCalculated = false;
		AggregatedRunData arc = new AggregatedRunData();
		arc.label = name;
		arc.time = time;
		arc.id = id;
		arc.resortId = resortId;
		this.groups.add(arc);
		return arc;
	}

	public void calculate(ISlopeTrackData trackData) {
		if (groups != null) {
			numberOfRuns = 0;
			altitudeDifference = 0;
			distance = 0;
			averageSpeed = 0;
			averageSpeedExcludingStops = 0;
			duration = 0;
			maxSectionDistance = 0;
			maxSectionAltitudeDifference = 0;
			maxSectionDuration = 0;
			maxSectionRuns = 0;
			maxSectionAverageSpeed = 0;
			maxSectionAverageSpeedExcludingStops = 0;
			int nrOfRunsForAverageSpeedCalculation = 0;
			int nrOfRunsForAverageSpeedExcludingStopsCalculation = 0;

			int currentGroup = 0;
			int numberOfGroups = groups.size();

			boolean allRunsFromOneSkiResort = true;
			int currentSkiResort = -1;
			for (AggregatedRunData arc : groups) {
				int sNumberOfRuns = 0;
				float sAltitudeDifference = 0;
				float sDistance = 0;
				float sAverageSpeedSum = 0;
				float sAverageSpeedExcludingStopsSum = 0;
				float sAverageSpeed = 0;
				float sAverageSpeedExcludingStops = 0;
				long sDuration = 0;
				int sNrOfRunsForAverageSpeedCalculation = 0;
				int sNrOfRunsForAverageSpeedExcludingStopsCalculation = 0;
				long startTime = 0;
				long endTime = 999999L;
				// The parent copies each child's type in turn, so after the loop it holds the last
				// child's type.
				this.type = arc.type;
				if (arc.type == GroupType.DAY) {
					startTime = SuvaDateUtils.startTimeOfDay(arc.time);
					endTime = SuvaDateUtils.endTimeOfDay(arc.time);
				} else if (arc.type == GroupType.MONTH) {
					startTime = SuvaDateUtils.startTimeOfMonth(arc.time);
					endTime = SuvaDateUtils.endTimeOfMonth(arc.time);
				} else if (arc.type == GroupType.SEASON) {
					startTime = SuvaDateUtils.startTimeOfSeason(arc.time);
					endTime = SuvaDateUtils.endTimeOfSeason(arc.time);
				} else if (arc.type == GroupType.RUN) {
					// A run group covers arc.time up to arc.time + 1000.
					startTime = arc.time;
					endTime = arc.time + 1000;
				} else if (arc.type == GroupType.RESORT) {
					// A resort group spans all time and is narrowed only by arc.resortId.
					startTime = 0;
					endTime = Long.MAX_VALUE;
				}
				List<ISlopeTrackData.Run> runs = trackData.getRuns(startTime, endTime,
						arc.resortId);
				for (ISlopeTrackData.Run r : runs) {
					if( onProgressUpdateListener != null )
					{
						// finished groups plus the share of runs already handled in the current group
						onProgressUpdateListener.onProgressUpdate( (float)currentGroup / (float)numberOfGroups + (float)sNumberOfRuns / (float)runs.size()*1*1/((float)numberOfGroups) );
					}

					RunData rd;
					// Cached RunData is reused except in run groups, where it is always rebuilt
					// from the run's times.
					if (r.getRunData() != null && arc.type != GroupType.RUN) {
						rd = r.getRunData();
					} else {
						rd = new RunData(r.getStartTime(), r.getEndTime());
						rd.calculateDerivedData(trackData);
					}

					if (arc.type == GroupType.RUN) {
						// If several runs fall in the window, the last one's data is kept.
						arc.runData = rd;
					}

					// The first run sets currentSkiResort from -1; any later run with another id
					// clears the flag for the rest of the loop.
					if (allRunsFromOneSkiResort) {
						if (r.getResortId() != currentSkiResort) {
							if( currentSkiResort != -1 )
							{
								allRunsFromOneSkiResort = false;
							}
							else
							{
								currentSkiResort = r.getResortId();
							}

						}
					}

					sAltitudeDifference += rd.getHeightDifference();
					sDistance += rd.getRunLength();
					if (rd.hasAverageSpeed()) {
						sNrOfRunsForAverageSpeedCalculation += 1;
						sAverageSpeedSum += rd.getAverageSpeed();
					}
					// A negative value means no speed excluding stops, so that run is left out of
					// the average.
					if (rd.getAverageSpeedExcludingStops() >= 0) {
						sNrOfRunsForAverageSpeedExcludingStopsCalculation += 1;
						sAverageSpeedExcludingStopsSum += rd.getAverageSpeedExcludingStops();
					}
					sDuration += rd.getTotalTime();
					sNumberOfRuns += 1;
				}

				if (sNrOfRunsForAverageSpeedCalculation != 0) {
					sAverageSpeed = sAverageSpeedSum
							/ sNrOfRunsForAverageSpeedCalculation;
				}
				if (sNrOfRunsForAverageSpeedExcludingStopsCalculation != 0) {
					sAverageSpeedExcludingStops = sAverageSpeedExcludingStopsSum
							/ sNrOfRunsForAverageSpeedExcludingStopsCalculation;
				}
				
				altitudeDifference += sAltitudeDifference;
				distance += sDistance;
				// The parent adds sums, not group averages, so its average weights every run
				// equally: speeds 10 and 20 in one group and 30 in another give 60 / 3 = 20, not
				// 22.5.
				averageSpeed += sAverageSpeedSum;
				averageSpeedExcludingStops += sAverageSpeedExcludingStopsSum;
				duration += sDuration;
				nrOfRunsForAverageSpeedCalculation += sNrOfRunsForAverageSpeedCalculation;
				nrOfRunsForAverageSpeedExcludingStopsCalculation += sNrOfRunsForAverageSpeedExcludingStopsCalculation;
				numberOfRuns += sNumberOfRuns;
				arc.numberOfRuns = sNumberOfRuns;
				arc.altitudeDifference = sAltitudeDifference;
				arc.distance = sDistance;
				arc.averageSpeed = sAverageSpeed;
				arc.averageSpeedExcludingStops = sAverageSpeedExcludingStops;
				arc.duration = sDuration;
				
				if(sAltitudeDifference > maxSectionAltitudeDifference ) {
					maxSectionAltitudeDifference = sAltitudeDifference;
				}
				if(sDistance > maxSectionDistance ) {
					maxSectionDistance = sDistance;
				}
				if(sDuration > maxSectionDuration ) {
					maxSectionDuration = sDuration;
				}
				if(sNumberOfRuns > maxSectionRuns ) {
					maxSectionRuns = sNumberOfRuns;
				}
				if(sAverageSpeed > maxSectionAverageSpeed ) {
					maxSectionAverageSpeed = sAverageSpeed;
				}
				if(sAverageSpeedExcludingStops > maxSectionAverageSpeedExcludingStops ) {
					maxSectionAverageSpeedExcludingStops = sAverageSpeedExcludingStops;
				}

				currentGroup++;
			}

			if (nrOfRunsForAverageSpeedCalculation != 0) {
				averageSpeed /= nrOfRunsForAverageSpeedCalculation;
			}
			if (nrOfRunsForAverageSpeedExcludingStopsCalculation != 0) {
				averageSpeedExcludingStops /= nrOfRunsForAverageSpeedExcludingStopsCalculation;
			}

			// With no runs at all the flag stays true and getResortById(-1) is called; a null
			// resort yields an empty name.
			if (allRunsFromOneSkiResort) {
				ISkiResortData.Resort resort = trackData.getResortById(currentSkiResort);
				if (resort != null) {
					skiResortName = resort.getName();
				} else {
					skiResortName = "";
				}
			} else {
				skiResortName = "";
			}

			isCalculated = true;
		}
	}

	/**
	 * Optional; when set, it is called once for each run before that run is added, on the thread
	 * running calculate.
	 */
	public AggregatedRunDataCalculationListener onProgressUpdateListener;
	public interface AggregatedRunDataCalculationListener {
		public void onProgressUpdate(float progress);
	}

}
