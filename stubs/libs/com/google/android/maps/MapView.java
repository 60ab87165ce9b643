/*
 * Stand-in for the Google Maps API v1 add-on (com.google.android.maps). No tiles are fetched or
 * rendered: the view keeps a centre and a zoom, paints a plain background, draws each overlay
 * over it and hands taps to the overlays. Points map linearly to pixels (256 pixels span the
 * globe's 360 degrees at zoom 0, doubling at each level).
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    static final int MIN_ZOOM = 1;
    static final int MAX_ZOOM = 21;
    private static final int DEFAULT_SIZE = 320;

    GeoPoint center = new GeoPoint(0, 0);
    int zoom = MIN_ZOOM;
    private boolean satellite;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static double degreesToPixels(double degrees, int zoom) {
        return degrees * 256 * (1 << zoom) / 360.0;
    }

    int widthOrDefault() {
        return getWidth() > 0 ? getWidth() : DEFAULT_SIZE;
    }

    int heightOrDefault() {
        return getHeight() > 0 ? getHeight() : DEFAULT_SIZE;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public void setSatellite(boolean on) {
        satellite = on;
        invalidate();
    }

    public boolean isSatellite() {
        return satellite;
    }

    /**
     * This body is empty here, so nothing is loaded ahead; the real MapView uses this call to
     * preload map tiles.
     */
    public void preLoad() {
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    public Projection getProjection() {
        return new Projection() {
            public Point toPixels(GeoPoint in, Point out) {
                if (out == null) {
                    out = new Point();
                }
                out.x = (int) Math.round(widthOrDefault() / 2.0
                        + degreesToPixels((in.getLongitudeE6() - center.getLongitudeE6()) / 1E6, zoom));
                out.y = (int) Math.round(heightOrDefault() / 2.0
                        - degreesToPixels((in.getLatitudeE6() - center.getLatitudeE6()) / 1E6, zoom));
                return out;
            }

            public GeoPoint fromPixels(int x, int y) {
                double perDegree = degreesToPixels(1, zoom);
                return new GeoPoint(center.getLatitudeE6() + (int) Math.round((heightOrDefault() / 2.0 - y) / perDegree * 1E6),
                        center.getLongitudeE6() + (int) Math.round((x - widthOrDefault() / 2.0) / perDegree * 1E6));
            }
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(satellite ? 0xff3a5a40 : 0xffe8e4d8);
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, true);
            overlay.draw(canvas, this, false);
        }
    }

    /**
     * Only a finger lift is handled, as a tap at that point. Drags never pan the map here, unlike
     * the real MapView, which pans on drags when clickable.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint p = getProjection().fromPixels((int) event.getX(), (int) event.getY());
            for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
                if (overlay.onTap(p, this)) {
                    break;
                }
            }
        }
        return true;
    }
}
