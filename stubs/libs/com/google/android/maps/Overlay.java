/*
 * Stand-in for the Google Maps API v1 add-on (com.google.android.maps): something drawn over the
 * map that may answer taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
    public Overlay() {
    }

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
