/*
 * Converts between latitude/longitude in degrees and a Swiss grid northing/easting, using a fixed
 * polynomial approximation in each direction, and returns both results in the same Point holder.
 */
package ch.melvevan.slopetrack.util;

public class CH1903 {
    public static class Point {
        public final double x; // Northing
        public final double y; // Easting
        public Point(double x, double y) {
            this.x = x; this.y = y;
        }
    }

    /**
     * Degrees become arc-seconds, are shifted by a fixed reference and are divided by 10000, so
     * the polynomial works on small values near zero.
     */
    public static Point LatLonToCH1903(double lat, double lon) {
        double lat_in_secs = 3600.0 * lat;
        double lat_prime = (lat_in_secs - 169028.66) / 10000;

        double lon_in_secs = 3600.0 * lon;
        double lon_prime = (lon_in_secs - 26782.5) / 10000;

        double northing = 200147.07 + 308807.95 * lat_prime + 3745.25 * lon_prime * lon_prime + 76.63 * lat_prime * lat_prime - 194.56 * lon_prime * lon_prime * lat_prime + 119.79 * lat_prime*lat_prime*lat_prime;
        double easting = 600072.37 + 211455.93 * lon_prime - 10938.51 * lon_prime * lat_prime - 0.36 * lon_prime*lat_prime*lat_prime - 44.54 * lon_prime*lon_prime*lon_prime;

        return new Point(northing, easting);
    }

    /**
     * The grid values are offset from 600000 and 200000 and scaled by 1e-6. The returned Point
     * holds latitude in x and longitude in y, not northing and easting.
     */
    public static Point CH1903ToLatLon(double northing, double easting) {
        double y_prime = (easting - 600000) / 1000000;
        double x_prime = (northing - 200000) / 1000000;

        double lon = 2.6779094 + 4.728982 * y_prime + 0.791484 * y_prime * x_prime + 0.1306 * y_prime * x_prime * x_prime - 0.0436 * y_prime*y_prime*y_prime;
        double lat = 16.9023892 + 3.238272 * x_prime - 0.270978 * y_prime*y_prime - 0.002528 * x_prime*x_prime - 0.0447 * y_prime*y_prime*x_prime - 0.0140 * x_prime*x_prime*x_prime;

        // The polynomials yield units of 10000 arc-seconds, and 100/36 equals 10000/3600, which
        // converts them to degrees.
        lon = lon * 100 / 36;
        lat = lat * 100 / 36;

        return new Point(lat, lon);
    }
}
