/*
 * Holds summary figures and chart series for one run between two times. calculateDerivedData
 * builds time series for altitude, speed and cumulative distance, along with the bounding box,
 * extremes, run length and average speed. setFromDatabase fills only the summary figures. Sentinel
 * values mark figures that could not be computed, and the has-methods test against them.
 */
package ch.melvevan.slopetrack.util;

import android.location.Location;

import ch.melvevan.slopetrack.data.ISlopeTrackData;

import java.util.Arrays;
import java.util.List;

public class RunData {
    private final int INVALID_VALUE = -1;
    /**
     * Minimum height starts here and maximum height starts at its negative, so an unchanged value
     * means no altitude was seen.
     */
    private final float INVALID_HEIGHT_VALUE = 100000;

    private long startTime, endTime, totalTime;
    private int heightDifference;
    private float runLength, maxSpeed, averageSpeedExcludingStops, maxHeight, minHeight;
    private float minLat, maxLat, minLon, maxLon;
    float[] Xh = new float[0];
    float[] Yh = new float[0];
    float[] Xv = new float[0];
    float[] Yv = new float[0];
    float[] Yl = new float[0];

    public RunData(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public void calculateDerivedData(ISlopeTrackData slopeTrackData) {
        List<Location> points = slopeTrackData.getLocations(startTime, endTime );
        // An empty list leaves every figure untouched, which keeps the overload below from calling
        // points.get(0).
        if (points.size() != 0)
            calculateDerivedData(slopeTrackData, points);
    }

    public void calculateDerivedData(ISlopeTrackData slopeTrackData, List<Location> points) {
        // With startTime 0, or a startTime not before endTime, the method returns with every
        // figure reset to its sentinel. Series from any earlier call stay in place.
        heightDifference = INVALID_VALUE;
        runLength = INVALID_VALUE;
        totalTime = 0;
        minLat = 90;
        maxLat = -90;
        minLon = 360;
        maxLon = -360;
        maxSpeed = 0;
        averageSpeedExcludingStops = INVALID_VALUE;
        maxHeight = -INVALID_HEIGHT_VALUE;
        minHeight = INVALID_HEIGHT_VALUE;

        if(startTime==0 || startTime >= endTime)
            return;

        // Count samples with altitude and speed, and compute the bounding box
        int nh=0, nv=0;
        // This pass only counts samples with altitude and with speed, to size the arrays.
        for(final Location pl : points) {
            if (pl.hasAltitude())
                nh++;
            if (pl.hasSpeed())
                nv++;
            minLat = Math.min(minLat, (float) pl.getLatitude());
            maxLat = Math.max(maxLat, (float) pl.getLatitude());
            minLon = Math.min(minLon, (float) pl.getLongitude());
            maxLon = Math.max(maxLon, (float) pl.getLongitude());
        }

        Xh = new float[nh];
        Yh = new float[nh];
        Xv = new float[nv];
        Yv = new float[nv];
        Yl = new float[nh];

        int ih = 0, iv = 0;
        Location prevl = null;
        float speedSum=0;
        int speedCount=0;

        final long time0 = points.get(0).getTime(); // Start run data from zero
        for(final Location pl : points) {
            final long time = pl.getTime() - time0; // Time relative to the first location
            // A sample is taken only if it is later than the previous one taken. Distance grows by
            // the 3D distance from the previous altitude sample, so samples without altitude add
            // no length.
            if( pl.hasAltitude() && (ih==0 || time>Xh[ih-1]) ) {
                Xh[ih] = time;
                Yh[ih] = (float) pl.getAltitude();
                Yl[ih] = ( ih==0 ? 0 : Yl[ih-1] + (float)Locations.distanceInKm(pl, prevl) );
                prevl = pl;
                maxHeight = Math.max(maxHeight, Yh[ih]);
                minHeight = Math.min(minHeight, Yh[ih]);
                ih++;
            }
            if(pl.hasSpeed() && ( iv==0 || time>Xv[iv-1]) ) {
                Xv[iv] = time;
                // The series and maxSpeed are capped at 70 km/h, about 19.4 m/s, but the average
                // is not.
                Yv[iv] = Math.min(pl.getSpeed(), 70f / 3.6f);
                // The first speed sample and zero speeds are left out of the average.
                if(iv != 0 && pl.getSpeed()>0){
                    speedSum += pl.getSpeed(); speedCount++; // average speed excluding stops
                }
                maxSpeed = Math.max(maxSpeed, Yv[iv]);
                iv++;
            }
        }
        // Samples that repeat or go back in time are left out, so the series end where they were filled.
        Xh = Arrays.copyOf(Xh, ih); Yh = Arrays.copyOf(Yh, ih); Yl = Arrays.copyOf(Yl, ih);
        Xv = Arrays.copyOf(Xv, iv); Yv = Arrays.copyOf(Yv, iv);

        totalTime = points.get(points.size()-1).getTime() - time0;
        if (Yl.length > 0)
            runLength = Yl[Yl.length-1];

        if(maxHeight!= -INVALID_HEIGHT_VALUE && minHeight != INVALID_HEIGHT_VALUE)
            heightDifference = (int)(maxHeight + 0.5f) - (int)(minHeight + 0.5f);

        if (speedCount > 0)
            averageSpeedExcludingStops = speedSum / speedCount;
        else
            averageSpeedExcludingStops = speedSum;
    }

    public float getAverageSpeedExcludingStops() { return averageSpeedExcludingStops; }
    public long getTotalTime() { return totalTime; }
    public boolean hasTotalLength() { return runLength != INVALID_VALUE; }
    public float getRunLength() {return runLength; }
    public float getMaxSpeed() { return maxSpeed; }
    public boolean hasAverageSpeed() { return averageSpeedExcludingStops != INVALID_VALUE; }
    public float getAverageSpeed() { return averageSpeedExcludingStops; }
    public boolean hasMaxHeight() { return maxHeight != -INVALID_HEIGHT_VALUE; }
    public float getMaxHeight() { return maxHeight; }
    public boolean hasMinHeight() { return minHeight != INVALID_HEIGHT_VALUE; }
    public float getMinHeight() { return minHeight; }
    public boolean hasHeightDifference() { return heightDifference != INVALID_VALUE; }
    public int getHeightDifference() { return heightDifference; }
    public float[] getAltitudeXValues() {return Xh; }
    public float[] getAltitudeYValues() {return Yh; }
    public float[] getSpeedXValues() {return Xv; }
    public float[] getSpeedYValues() {return Yv; }
    public float[] getDistanceYValues() {return Yl; }

    /**
     * Sets only the summary figures; the series and the bounding box keep their previous values.
     */
    public void setFromDatabase(int heightDifference, float maxHeight, float minHeight, float runLength, long totalTime, float maxSpeed, float averageSpeed) {
        this.heightDifference = heightDifference;
        this.maxHeight = maxHeight;
        this.minHeight = minHeight;
        this.runLength = runLength;
        this.totalTime = totalTime;
        this.maxSpeed = maxSpeed;
        this.averageSpeedExcludingStops = averageSpeed;
    }
}
