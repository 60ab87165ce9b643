/*
 * Distance in kilometres between two locations: the library's surface distance, combined with the
 * altitude difference when both locations have one.
 */
package ch.melvevan.slopetrack.util;

import android.location.Location;

import com.javadocmd.simplelatlng.LatLng;
import com.javadocmd.simplelatlng.LatLngTool;
import com.javadocmd.simplelatlng.util.LengthUnit;

public class Locations {
    public static double distanceInKm(Location A, Location B) {
        LatLng a = new LatLng(A.getLatitude(), A.getLongitude());
        LatLng b = new LatLng(B.getLatitude(), B.getLongitude());
        double dHorizontal = LatLngTool.distance(a, b, LengthUnit.KILOMETER);
        if(A.hasAltitude() && B.hasAltitude()) {
            // Metres are converted to kilometres before the Pythagorean sum, so 3 km across and
            // 4000 m of climb give 5 km.
            double dVertical = (A.getAltitude() - B.getAltitude()) * 0.001;
            return Math.sqrt(dHorizontal * dHorizontal + dVertical * dVertical);
        } else {
            return dHorizontal;
        }
    }
}
