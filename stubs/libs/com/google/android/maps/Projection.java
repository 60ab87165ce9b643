/*
 * Stand-in for the Google Maps API v1 add-on (com.google.android.maps): turns map points into
 * screen pixels and back.
 */
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
    Point toPixels(GeoPoint in, Point out);

    GeoPoint fromPixels(int x, int y);
}
