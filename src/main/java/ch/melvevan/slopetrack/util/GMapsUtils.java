/*
 * Builds an encoded polyline for a list of locations, simplifying the track until the URL-encoded
 * text fits a length limit. The limited variant runs Douglas-Peucker with a doubling tolerance. It
 * then encodes the kept points as coordinate deltas in 5-bit groups and stops at the first result
 * that is short enough.
 */
package ch.melvevan.slopetrack.util;

import android.location.Location;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class GMapsUtils {
    /**
     * Tolerances run 0.5, 1, 2, up to 1024 in squared 1e-5 degree units, over twelve passes. If no
     * pass gets under maxPolylineLength, the last and coarsest encoding is returned. points must
     * be non-empty.
     */
    public static String encodePolyline(List<Location> points, int maxPolylineLength) {
        String encoded = "";
        for (int maxDistSquare = 1; maxDistSquare<=2048; maxDistSquare*=2) {
            List<Location> out = new ArrayList<Location>();

            out.add(points.get(0));
            simplifyDouglasPeucker(points, 0, points.size()-1, maxDistSquare*0.5, out);
            out.add(points.get(points.size()-1));

            encoded = encodePolyline(out);
            encoded = URLEncoder.encode(encoded);
            if (encoded.length() < maxPolylineLength)
                break;
        }
        return encoded;
    }

    // Encoded polyline format, prefixed with "|enc:"
    public static String encodePolyline(List<Location> points) {
        StringBuilder sb = new StringBuilder();
        sb.append("|enc:");
        int pLat = 0, pLon = 0;
        for (Location ll : points) {
            int lat=floor1e5(ll.getLatitude());
            int lon=floor1e5(ll.getLongitude());
            // Each point is written as its difference from the previous point in 1e-5 degree
            // integers, starting from 0, so the first point is written in full.
            encodeNumber(sb, lat-pLat);
            encodeNumber(sb, lon-pLon);
            pLat=lat; pLon=lon;
        }
        return sb.toString();
    }

    // Douglas-Peucker
    public static void simplifyDouglasPeucker(List<Location> pt, int first, int last, double maxDistanceSquare, List<Location> out) {
        double maxD = 0;
        int index = -1;
        Location firstPt = pt.get(first);
        Location lastPt = pt.get(last);

        // index stays -1 when the range has no interior points, which ends the recursion.
        for (int i = first + 1; i < last; i++) {
            double distance = distanceSquare(pt.get(i), firstPt, lastPt);
            if (distance > maxD) {
                index = i;
                maxD = distance;
            }
        }
        // distances are in degrees squared, the tolerance in (1e-5 degrees)^2, the polyline's unit
        if (index != -1 && maxD * 1e10 > maxDistanceSquare) {
            // Recursing left, then adding the split point, then recursing right emits the kept
            // points in track order. The split point ends one half and starts the other, yet it is
            // added only once, because the recursion adds interior points only.
            simplifyDouglasPeucker(pt, first, index, maxDistanceSquare, out);
            out.add(pt.get(index));
            simplifyDouglasPeucker(pt, index, last, maxDistanceSquare, out);
        }
    }

    /**
     * Squared distance from p to the segment from a to b, treating degrees as plane coordinates. u
     * is the position of p's projection along the segment. Below 0 or above 1 the nearest point is
     * an end; otherwise the squared cross product divided by the squared length gives the
     * perpendicular distance.
     */
    private static double distanceSquare(Location p, Location a, Location b) {
        double x = p.getLatitude() - a.getLatitude();
        double y = p.getLongitude() - a.getLongitude();
        double d;
        if (a.getLatitude() == b.getLatitude() && a.getLongitude() == b.getLongitude()) {
            d = x*x + y*y;
        } else {
            double x1 = b.getLatitude() - a.getLatitude();
            double y1 = b.getLongitude() - a.getLongitude();
            double u = (x*x1 + y*y1)/(x1*x1+y1*y1);
            if (u <= 0) {
                d = x*x+y*y;
            } else if (u >= 1) {
                x = p.getLatitude() - b.getLatitude();
                y = p.getLongitude() - b.getLongitude();
                d = x*x+y*y;
            } else {
                d = x*y1-x1*y;
                d = d*d/(x1*x1+y1*y1);
            }
        }
        return d;
    }

    private static int floor1e5(double coordinate) {
        // The cast truncates toward zero, so 46.123456 becomes 4612345.
        return (int) (coordinate * 1e5);
    }


    public static void encodeNumber(StringBuilder sb, int n) {
        if(n >= 0) {
            // Moves the sign into the lowest bit: 3 maps to 6, and -3 maps to the complement of
            // -6, which is 5.
            encodeUnsignedNumber(sb, n<<1);
        } else {
            encodeUnsignedNumber(sb, ~(n<<1));
        }
    }

    private static void encodeUnsignedNumber(StringBuilder sb, int n) {
        // Emits 5-bit groups starting from the least significant. Every group except the last gets
        // the 0x20 continuation bit, and 63 is added to each to reach printable characters. For
        // example, 6 becomes 6 + 63 = 69, which is 'E'.
        while(n >= 0x20) {
            int nextValue = (0x20 | (n & 0x1f)) + 63;
            sb.append((char)(nextValue));
            n >>= 5;
        }

        n += 63;
        sb.append((char)(n));
    }
}
