/*
 * Resamples a piecewise linear series into a fixed number of equally wide x bins, each holding the
 * line's mean over that bin, and keeps the raw y range and the extreme bins. The static filters
 * prepare the input first: they drop samples whose x does not rise past the preceding sample, and
 * single-sample spikes. Results go into caller-supplied arrays, and the return value is the count
 * of valid entries.
 */
package ch.melvevan.slopetrack.util;

public class Graph {
    private float x0, dx, minY, maxY;
    private float[] Y;
    private int viewXforMaxY, viewXforMinY;

    // output arrays outX, outY must be of at least inN size
    public static int filterMonotoneX(float[] inX, float[] inY, int inN, float[] outX, float[] outY) {
        int outN = 0;
        for (int i=0; i<inN; i++) {
            // Compares with the preceding input sample, not the last kept one, so X = 1, 3, 2, 4
            // keeps 1, 3 and 4.
            if (i == 0 || (inX[i-1] < inX[i])) {
                outX[outN] = inX[i];
                outY[outN] = inY[i];
                outN++;
            }
        }
        return outN;
    }

    /**
     * An outlier is a strict local extreme that passes its nearer neighbour by more than 5% of
     * that neighbour's magnitude. With 100, 80, 110 the limit is 95, so 80 is an outlier.
     */
    static boolean isOutlier(float prV, float v, float nxV) {
        final float relEpsilon = 0.05f;
        if (v < prV && v < nxV) { // minimum
            final float m = Math.min(prV, nxV);
            return (v < m - relEpsilon * Math.abs(m));
        } else if (v > prV && v > nxV) { // maximum
            final float m = Math.max(prV, nxV);
            return (v > m + relEpsilon * Math.abs(m));
        } else {
            return false;
        }
    }

    // output arrays outX, outY must be of at least inN size
    public static int filterOutliers(float[] inX, float[] inY, int inN, float[] outX, float[] outY) {
        int outN = 0;
        for (int i=0; i<inN; i++) {
            // The end samples are always kept, and the neighbours come from the unfiltered input.
            if (i == 0 || i == inN-1 || !isOutlier(inY[i-1], inY[i], inY[i+1])) {
                outX[outN] = inX[i];
                outY[outN] = inY[i];
                outN++;
            }
        }
        return outN;
    }

    public Graph(final float[] X, final float[] Y, int sampleCount, int totalSamples) {
        // Data samples: (X[i], Y[i]), i = 0,...,(sampleCount-1)
        // Resampled representation: totalSamples sample positions along the x-axis
        x0 = X[0];
        // The last sample lies at index totalSamples, hence the clamps to totalSamples - 1 below.
        dx = (X[sampleCount-1] - X[0]) / totalSamples;
        minY = Y[0];
        maxY = Y[0];

        float[] Yi = new float[totalSamples];
        float[] dYi = new float[totalSamples];
        for (int i=0; i<sampleCount-1; i++) {
            minY = Math.min(minY, Y[i+1]);
            maxY = Math.max(maxY, Y[i+1]);

            // Resampled representation: X grid positions between input samples
            final int jbeg = Math.min(totalSamples - 1, (int)Math.floor((X[i] - X[0]) / dx));
            final int jend = Math.min(totalSamples - 1, (int)Math.floor((X[i+1] - X[0]) / dx));

            // The line through segment i, with its intercept taken through the segment midpoint.
            // Consecutive X values must differ for k to be finite.
            final float k = (Y[i+1] - Y[i]) / (X[i+1] - X[i]);
            final float b = (Y[i+1] + Y[i]) * 0.5f - (X[i+1] + X[i]) * k * 0.5f;

            for (int j=jbeg; j<=jend; j++) {
                // i-th segment pixel: intersection of [X[i], X[i+1]] and [X[0] + j*dx, X[0] + (j+1)*dx]
                float x0 = Math.max(X[0] + dx * j, X[i]);
                float x1 = Math.min(X[0] + dx * (j+1), X[i+1]);
                float y0 = k * x0 + b;
                float y1 = k * x1 + b;

                if (x0 < x1) {
                    dYi[j] += x1 - x0;
                    // Each bin accumulates the area under the line and the width covered, and
                    // their ratio below is the mean. With X = 0, 10, Y = 0, 10 and two bins, bin 0
                    // gets 12.5 / 5 = 2.5 and bin 1 gets 7.5.
                    Yi[j] += (y1 + y0) / 2 * (x1 - x0); // trapezoidal integral
                }
            }
        }

        // Keeps the normalized value from dividing by zero on a flat series.
        if (maxY == minY)
            maxY = minY + 1;

        this.Y = new float[totalSamples];
        viewXforMaxY = 0;
        viewXforMinY = 0;
        for (int j=0; j<totalSamples; j++) {
            this.Y[j] = Yi[j] / dYi[j]; // Integral mean value (weighted by dYi)
            // Strict comparisons keep the first bin holding each extreme. minY and maxY, by
            // contrast, come from the raw samples.
            if (this.Y[j] > this.Y[viewXforMaxY])
                viewXforMaxY = j;
            if (this.Y[j] < this.Y[viewXforMinY])
                viewXforMinY = j;
        }
    }

    public float viewXtoDataX(int viewX) {
        return x0 + dx * viewX;
    }

    public float getYforViewX(int viewX) { return Y[viewX]; }
    public float getNormalizedYforViewX(int viewX) { return (Y[viewX] - minY) / (maxY - minY); }

    public int getViewXforMaxY() { return viewXforMaxY; }
    public int getViewXforMinY() { return viewXforMinY; }
    public float getMinY() { return minY; }
    public float getMaxY() { return maxY; }
    public float[] getResampledY() { return Y; }
    public int getSampleCount() { return Y.length; }
}
