/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which is not served: a layer of
 * a MapView that is drawn over the map and told of taps.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
