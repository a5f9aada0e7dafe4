/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which is not served: moves and
 * zooms its MapView.
 */
package com.google.android.maps;

public class MapController {

    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public int setZoom(int zoomLevel) {
        return mapView.setZoom(zoomLevel);
    }

    /**
     * This jumps at once in this stub; the add-on animates the move.
     */
    public void animateTo(GeoPoint point) {
        mapView.setMapCenter(point);
    }
}
