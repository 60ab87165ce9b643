/*
 * Stand-in for the Google Maps API v1 add-on (com.google.android.maps), which no registry serves.
 * It renders no map tiles: it only lets the app's map screens run.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
