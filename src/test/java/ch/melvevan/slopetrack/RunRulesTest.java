package ch.melvevan.slopetrack;

import static org.junit.Assert.assertEquals;

import android.location.Location;
import android.location.LocationManager;

import ch.melvevan.slopetrack.data.SlopeTrackData;
import ch.melvevan.slopetrack.util.RunData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

/** The rules that split a track into runs and derive a run's values. */
@RunWith(RobolectricTestRunner.class)
public class RunRulesTest {
    private static final long T0 = 1500000000000L;

    private static Location fix(long seconds, double altitude, float speed) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setTime(T0 + seconds * 1000);
        loc.setLatitude(46.5 - altitude * 0.00001);
        loc.setLongitude(7.5);
        loc.setAltitude(altitude);
        loc.setSpeed(speed);
        loc.setBearing(180);
        return loc;
    }

    private static int activityAfter(double secondAltitude) {
        ActivityRecognitionManager arm = new ActivityRecognitionManager();
        arm.processNewMeasurement(fix(0, 1000, 5));
        arm.processNewMeasurement(fix(30, secondAltitude, 5));
        return arm.getCurrentActivity();
    }

    @Test
    public void liftAndRunAreTellApartByTheAltitudeRate() {
        assertEquals(1, activityAfter(1010));      // +20 m/min: lift
        assertEquals(0, activityAfter(1009.9));
        assertEquals(0, activityAfter(990));       // -20 m/min: not yet a run
        assertEquals(2, activityAfter(989.9));
    }

    @Test
    public void aRunIsTrimmedFromItsHighestPointToAStandstill() {
        AppRun.startLauncher();
        SlopeTrackData data = AppRun.get(SlopeTrackData.class);
        long s = 0;
        for (int i = 0; i < 10; i++) data.storeLocation(fix(s += 5, 1500 + 10 * i, 3));   // lift, top at 45 s
        for (int i = 0; i < 20; i++) data.storeLocation(fix(s += 5, 1580 - 10 * i, 12));  // run down to 1390
        long lastMoving = s;
        for (int i = 0; i < 12; i++) data.storeLocation(fix(s += 5, 1390, 0));            // standstill
        ActivityRecognitionManager arm = AppRun.get(ActivityRecognitionManager.class);

        ActivityRecognitionManager.TrimmedRun run = arm.trimRun(T0, T0 + s * 1000);
        assertEquals(T0 + 50 * 1000, run.trimmedStartTime);
        assertEquals(T0 + lastMoving * 1000, run.trimmedEndTime);

        // no fix with an altitude: the run stays as it was
        run = arm.trimRun(T0 - 60000, T0 - 1000);
        assertEquals(T0 - 60000, run.trimmedStartTime);
        assertEquals(T0 - 1000, run.trimmedEndTime);
    }

    /** From the given second, a lift to its top 50 s later, then 40 fixes down with the given bearings, trimmed. */
    private static ActivityRecognitionManager.TrimmedRun trimDescent(long from, IntUnaryOperator bearing) {
        SlopeTrackData data = AppRun.get(SlopeTrackData.class);
        long s = from;
        for (int i = 0; i < 10; i++) data.storeLocation(fix(s += 5, 1500 + 10 * i, 3));
        for (int i = 0; i < 40; i++) {
            Location loc = fix(s += 5, 1580 - 10 * i, 12);
            loc.setBearing(bearing.applyAsInt(i));
            data.storeLocation(loc);
        }
        return AppRun.get(ActivityRecognitionManager.class).trimRun(T0 + from * 1000, T0 + s * 1000);
    }

    @Test
    public void aTurnWithinThirtySecondsEndsTheRunButCrossingNorthDoesNot() {
        AppRun.startLauncher();
        // a turn of 100 degrees in the middle of the descent, then 100 s straight on
        assertEquals(T0 + 125 * 1000, trimDescent(0, i -> i < 10 ? 90 : Math.min(190, 90 + 10 * (i - 9))).trimmedEndTime);
        // heading north all the way, first at 1 degree, then at 359
        assertEquals(T0 + 1250 * 1000, trimDescent(1000, i -> i < 20 ? 1 : 359).trimmedEndTime);
    }

    @Test
    public void runValuesLeaveOutTheFirstAndStillSpeedsAndCapTheMaximum() {
        List<Location> points = new ArrayList<Location>();
        points.add(fix(0, 2000.4, 30));
        points.add(fix(10, 1990, 0));
        points.add(fix(20, 1980, 10));
        points.add(fix(30, 1979.6, 30));
        List<Location> withRepeats = new ArrayList<Location>(points);
        withRepeats.add(2, fix(10, 1500, 50));   // the time of the fix before
        withRepeats.add(4, fix(15, 1995, 25));   // back in time
        for (List<Location> track : List.of(points, withRepeats)) {
            RunData run = new RunData(T0, T0 + 30000);
            run.calculateDerivedData(null, track);

            assertEquals(20, run.getHeightDifference());
            assertEquals(30000, run.getTotalTime());
            assertEquals(20f, run.getAverageSpeedExcludingStops(), 0.001f);
            assertEquals(70f / 3.6f, run.getMaxSpeed(), 0.001f);
            assertEquals(0.0311, run.getRunLength(), 0.0005);
            assertEquals(4, run.getAltitudeXValues().length);
        }
    }
}
