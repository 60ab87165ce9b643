/*
 * Stand-in for the Google Maps API v1 add-on (com.google.android.maps): moves and zooms its MapView.
 */
package com.google.android.maps;

public final class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.center = point;
        mapView.invalidate();
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    public int setZoom(int zoomLevel) {
        mapView.zoom = Math.max(MapView.MIN_ZOOM, Math.min(MapView.MAX_ZOOM, zoomLevel));
        mapView.invalidate();
        return mapView.zoom;
    }

    /** Takes the closest zoom at which the span still fits into the view. */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        int zoom = MapView.MAX_ZOOM;
        while (zoom > MapView.MIN_ZOOM && (MapView.degreesToPixels(lonSpanE6 / 1E6, zoom) > mapView.widthOrDefault()
                || MapView.degreesToPixels(latSpanE6 / 1E6, zoom) > mapView.heightOrDefault())) {
            zoom--;
        }
        setZoom(zoom);
    }
}
