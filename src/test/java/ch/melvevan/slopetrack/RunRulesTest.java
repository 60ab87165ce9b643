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
    }

    @Test
    public void runValuesLeaveOutTheFirstAndStillSpeedsAndCapTheMaximum() {
        List<Location> points = new ArrayList<Location>();
        points.add(fix(0, 2000.4, 30));
        points.add(fix(10, 1990, 0));
        points.add(fix(20, 1980, 10));
        points.add(fix(30, 1979.6, 30));
        RunData run = new RunData(T0, T0 + 30000);
        run.calculateDerivedData(null, points);

        assertEquals(20, run.getHeightDifference());
        assertEquals(30000, run.getTotalTime());
        assertEquals(20f, run.getAverageSpeedExcludingStops(), 0.001f);
        assertEquals(70f / 3.6f, run.getMaxSpeed(), 0.001f);
        assertEquals(0.0311, run.getRunLength(), 0.0005);
    }
}
