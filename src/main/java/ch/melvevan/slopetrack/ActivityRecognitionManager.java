/*
 * Classifies a stream of location fixes as climbing (1) or descending (2) from the altitude rate
 * between two fixes, and trims a stored run to its descent. processNewMeasurement keeps the fixes
 * from the last 40 s. It takes the oldest one with altitude as point A and the newest as point B,
 * turns their difference into metres per minute, and calls every listener when that rate moves the
 * state to a new value. resetRecognition clears the window and the state. trimRun works only on
 * locations read from the data object, injected or set with setDataManager, and never touches the
 * window.
 */
package ch.melvevan.slopetrack;

import android.location.Location;

import ch.melvevan.slopetrack.data.SlopeTrackData;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class ActivityRecognitionManager implements IActivityRecognitionManager
{
    /**
     * A stored fix leaves the window once its time is more than this many milliseconds before the
     * newest fix.
     */
    private final float RECOGNITION_INTERVAL_MS = 40000.0f;
    /**
     * A rate at or above this switches the state to 1.
     */
    private final float ALTITUDE_CHANGE_PER_MINUTE_FOR_SKILIFT_M_PER_MIN = 20.0f;
    /**
     * A rate strictly below this switches the state to 2; rates in between keep the current state.
     */
    private final float ALTITUDE_CHANGE_PER_MINUTE_FOR_RUN_M_PER_MIN = -20.0f;
    
    /**
     * 0 until the first switch, then 1 or 2.
     */
    private int currentActivity = 0;
    /**
     * The state just before the latest switch, so after any switch it differs from
     * currentActivity.
     */
    private int previousActivity = 0;

    /**
     * Oldest fix with altitude still in the window; always compared by identity, not by equality.
     */
    private Location altitudeAMeasurement = null;
    private Location altitudeBMeasurement = null;
    
    /**
     * Fixes in arrival order, so the oldest are scanned first.
     */
    private ArrayList<Location> lastMeasurements = new ArrayList<Location>();
    
    /**
     * Being a set, registering the same listener twice still calls it once; the call order is not
     * defined.
     */
    private Set<ActivityRecognitionManagerListener> listeners = new HashSet<ActivityRecognitionManagerListener>();

    @Inject
    SlopeTrackData data;

    public ActivityRecognitionManager()
    {
    }
    
    @Override
    public void resetRecognition()
    {
        lastMeasurements.clear();
        altitudeAMeasurement = null;
        altitudeBMeasurement = null;
        currentActivity = 0;
        previousActivity = 0;
    }
    
    @Override
    public void removeMeasurement(Location location)
    {
        // A and B are cleared only when they are this very object; the next rate then waits until
        // both ends exist again and differ.
        lastMeasurements.remove(location);
        if (altitudeAMeasurement == location) altitudeAMeasurement = null;
        if (altitudeBMeasurement == location) altitudeBMeasurement = null;
    }
    
    @Override
    public boolean processNewMeasurement(Location newLocation)
    {
        ArrayList<Location> measurementsToDelete = new ArrayList<Location>();

        // Walks oldest first and collects expired fixes. The first fix still inside the window
        // ends the walk if A is already set, or if that fix has altitude, in which case it becomes
        // A. In-window fixes without altitude are skipped while A is null.
        for (Location lastLocation : lastMeasurements) {
            // Example: a new fix at 100000 ms and a stored fix at 55000 ms differ by 45000 >
            // 40000, so the stored fix is dropped.
            if (newLocation.getTime() - lastLocation.getTime() > RECOGNITION_INTERVAL_MS)
            {
                if (lastLocation == altitudeAMeasurement) altitudeAMeasurement=null;
                // Collected rather than removed here, because removing from the list inside the
                // for-each would throw ConcurrentModificationException.
                measurementsToDelete.add(lastLocation);
            }
            else
            {
                if (altitudeAMeasurement != null)
                    break;
                
                if (altitudeAMeasurement == null && useAltitudeMeasurementForActivityRecognition(lastLocation))
                {
                    altitudeAMeasurement = lastLocation;
                    break;
                }
            }
        }
        
        lastMeasurements.removeAll(measurementsToDelete);
        lastMeasurements.add(newLocation);
        
        boolean useAltitudeMeasurementForActivityRecognition = useAltitudeMeasurementForActivityRecognition(newLocation);
        
        // B is always the newest fix with altitude; if no older one remains in the window, A
        // becomes the same fix and the rate below stays 0.
        if (useAltitudeMeasurementForActivityRecognition) altitudeBMeasurement = newLocation;
        if (useAltitudeMeasurementForActivityRecognition && altitudeAMeasurement == null)
        {
            altitudeAMeasurement = newLocation; 
        }
        
        float altitudeChangePerMinute = 0.0f;
        
        if (altitudeAMeasurement != null && altitudeBMeasurement != null && altitudeAMeasurement != altitudeBMeasurement)
        {
            // Metres per second times 60. Example: A at 1500 m and 0 ms, B at 1480 m and 30000 ms
            // gives -20 * 60 / 30 = -40 m/min, which is below -20, so the state becomes 2.
            altitudeChangePerMinute = (float) ((altitudeBMeasurement.getAltitude() - altitudeAMeasurement.getAltitude()) * 60.0 / ((altitudeBMeasurement.getTime() - altitudeAMeasurement.getTime()) / 1000.0));
        }
        
        // Only a change counts: a steady climb returns true on the first fix that crosses the
        // threshold and false after that.
        boolean newActivityRecognized = false;
        
        // 1 = ski lift (climbing), 2 = ski run (descending)
        if (altitudeChangePerMinute >= ALTITUDE_CHANGE_PER_MINUTE_FOR_SKILIFT_M_PER_MIN && currentActivity != 1)
        {
            previousActivity = currentActivity;
            currentActivity = 1;
            newActivityRecognized = true;
        }
        else if (altitudeChangePerMinute < ALTITUDE_CHANGE_PER_MINUTE_FOR_RUN_M_PER_MIN && currentActivity != 2)
        {
            previousActivity = currentActivity;
            currentActivity = 2;
            newActivityRecognized = true;
        }
        
        if (newActivityRecognized)
        {
            // Listeners run synchronously after both state fields are updated, so they can read
            // the new and the previous activity from this manager.
            for (ActivityRecognitionManagerListener listener : listeners)
            {
                listener.activityDidChange(this, newLocation);
            }
        }
        
        return newActivityRecognized;
    }
    
    @Override
    public int getCurrentActivity()
    {
        return currentActivity;
    }

    @Override
    public int getPreviousActivity()
    {
        return previousActivity;
    }

    private boolean useAltitudeMeasurementForActivityRecognition(Location location)
    {
        // Only fixes that report altitude take part in the rate and in the first phase of trimRun.
        return location.hasAltitude();
    }
    
    @Override
    public void addListener(ActivityRecognitionManagerListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeListener(ActivityRecognitionManagerListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public TrimmedRun trimRun(long startTime, long endTime)
    {                
        // Scan through all Locations that occurred on run and find lowest and highest altitude measurement -> trim (cut start and endtimes accordingly)
        Location startOfRunMeasurement=null;
        Location endOfRunMeasurement=null;
        long trimmedStartTime;
        long trimmedEndTime = endTime;

        // Phase one finds the lowest fix (startOfRunMeasurement) and the highest
        // (endOfRunMeasurement); the strict comparisons keep the earliest of equal altitudes.
        List<Location> measurements = data.getLocations(startTime,endTime);
        for(Location l:measurements) {
            if(useAltitudeMeasurementForActivityRecognition(l)) {
                if(startOfRunMeasurement == null || l.getAltitude() < startOfRunMeasurement.getAltitude()) startOfRunMeasurement = l;
                if(endOfRunMeasurement == null || l.getAltitude() > endOfRunMeasurement.getAltitude()) endOfRunMeasurement = l;
            }
        }                
        
        // without any altitude the run keeps its start; if the highest point was reached before
        // the lowest one, the run lies between them
        if(endOfRunMeasurement == null) {
            trimmedStartTime = startTime;
        } else if(endOfRunMeasurement.getTime()<startOfRunMeasurement.getTime()) {
            // Example: the highest fix at 100 s and the lowest at 400 s give a run from 100 s to
            // 400 s. If the highest came later, only the start moves to it and the end stays at
            // endTime.
            trimmedStartTime = endOfRunMeasurement.getTime();
            trimmedEndTime = startOfRunMeasurement.getTime();
        } else {
            // set trimmed start time
            trimmedStartTime = endOfRunMeasurement.getTime();
        }
        
        // find end of trimmed run!
        endOfRunMeasurement=null;
        
        // scan backwards through the locations; the end of the run is either a standstill
        // (speed 0.0 for 10 measurements followed by movement) or a strong average bearing decrease
        
        int zeroSpeedCount=0;
        // Phase two walks the trimmed range from its end backwards and stops at the first fix that
        // meets either end condition.
        int nrOfNeededZeroSpeedMeasurements=10;
        int scanState=0;
        
        List<Location> measurementsBuffer=new ArrayList<Location>();
        double directionChange=0;
        
        measurements = data.getLocations(trimmedStartTime,trimmedEndTime);
        ListIterator<Location> lit = measurements.listIterator(measurements.size());
        
        while(lit.hasPrevious()) {
            Location currentLocation = lit.previous();
            if(currentLocation.hasSpeed()) {
                // State 0 looks for a standstill; state 1 counts the zero-speed fixes met going
                // back. In state 1, a speed above 2 (metres per second for Location) resets the
                // count if there were fewer than 10 zeros. With 10 or more, that moving fix, the
                // last one before the standstill in time order, becomes the end. Speeds above 0 up
                // to 2 change nothing.
                if(currentLocation.getSpeed()==0 && scanState==0) {
                    scanState=1;
                    zeroSpeedCount = 1;
                } else if(currentLocation.getSpeed()==0 && scanState==1) {
                    zeroSpeedCount++;
                } else if(currentLocation.getSpeed()>2 && scanState==1 && zeroSpeedCount<nrOfNeededZeroSpeedMeasurements ) {
                    scanState=0;
                    zeroSpeedCount=0;
                } else if(currentLocation.getSpeed()>2 && scanState==1 && zeroSpeedCount>=nrOfNeededZeroSpeedMeasurements ) {
                    endOfRunMeasurement = currentLocation;
                    break;
                }
            }
            
            if(currentLocation.hasBearing()) {
                if(measurementsBuffer.size() > 0) {
                    Location lastMeasurement = measurementsBuffer.get(measurementsBuffer.size()-1);
                    // Going backwards, each term is the earlier bearing minus the later one, so
                    // the sum is the negative of the turning in time order.
                    directionChange = directionChange + bearingChange(currentLocation, lastMeasurement);
                }
                measurementsBuffer.add(currentLocation);
                if(measurementsBuffer.size() > 0) {
                    Location firstMeasurementInBuffer = measurementsBuffer.get(0);
                    
                    // check time difference between currentlocation and first (latest) location in buffer:
                    while(firstMeasurementInBuffer.getTime()-currentLocation.getTime()>30000) {
                        // recompute directionChange to get last 30 s since last bearing measurement
                        Location removedMeasurement = firstMeasurementInBuffer;
                        // Drops the latest buffered fix while it is more than 30 s after the
                        // current one, and subtracts the exact term that was added when its
                        // successor joined. Example: with the buffer at 60 s and 45 s and the
                        // current fix at 25 s, the gap is 35 s > 30 s, so the 60 s fix goes. The
                        // current fix sits last in the buffer with a gap of 0, so the buffer never
                        // empties here.
                        measurementsBuffer.remove(0);
                        firstMeasurementInBuffer = measurementsBuffer.get(0);
                        directionChange = directionChange - bearingChange(firstMeasurementInBuffer, removedMeasurement);
                    }
                }
            }
            
            double avgDirectionChange = 0.0;
            if(measurementsBuffer.size() > 0) {                    
                // The sum has one term fewer than the buffer has fixes.
                avgDirectionChange = directionChange / (double)measurementsBuffer.size();
            }
            
            // Example: four fixes with terms of -10 each give -30 / 4 = -7.5 < -6, so the walk
            // stops; in time order the bearing rose by more than 6 degrees per fix on average.
            if(avgDirectionChange < -6) {
                endOfRunMeasurement = currentLocation;
                break;
            }
        }
        
        // set trimmedEndTime
        if(endOfRunMeasurement != null && endOfRunMeasurement.getTime()-trimmedStartTime>1000*30) { // only trim if endOfRun is not too close to startOfRun
            // With no end found, or one within 30 s of the start, the end from phase one stays.
            trimmedEndTime = endOfRunMeasurement.getTime();
        }
                
        return new TrimmedRun(trimmedStartTime,trimmedEndTime);
    }
    
    /**
     * a's bearing minus b's, taken the short way round (-180..180), so crossing north is no turn.
     */
    private static double bearingChange(Location a, Location b)
    {
        // Example: a = 10, b = 350 gives (-340 + 540) % 360 - 180 = 20, and a = 350, b = 10 gives
        // -20. Adding 540 keeps the dividend positive for bearings in 0..360, so Java's
        // sign-following % gives the expected result.
        return ((double)(a.getBearing() - b.getBearing()) + 540) % 360 - 180;
    }

    public void setDataManager(SlopeTrackData dm)
    {
        // Lets the data source be given directly instead of injected; trimRun reads from whichever
        // was set last.
        data = dm;
    }

    /**
     * A non-static inner class, so each instance keeps a reference to the manager that made it;
     * its times are milliseconds as in Location.getTime.
     */
    public class TrimmedRun {        
        public long trimmedStartTime;
        public long trimmedEndTime;

        public TrimmedRun(long tst, long tet) {
            trimmedStartTime = tst;
            trimmedEndTime = tet;
        }
    }
}
