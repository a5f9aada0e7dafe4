/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which is not served: converts
 * between positions and the MapView's pixels (Web Mercator at the view's zoom level).
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * In the add-on, Projection is an interface that also offers metersToEquatorPixels, which this
 * class lacks.
 */
public class Projection {

    private static final double TILE_SIZE = 256;

    private final MapView mapView;

    Projection(MapView mapView) {
        this.mapView = mapView;
    }

    public Point toPixels(GeoPoint in, Point out) {
        if (out == null) {
            out = new Point();
        }
        GeoPoint center = mapView.getMapCenter();
        out.x = (int) Math.round(worldX(in) - worldX(center) + mapView.getWidth() / 2.0);
        out.y = (int) Math.round(worldY(in) - worldY(center) + mapView.getHeight() / 2.0);
        return out;
    }

    public GeoPoint fromPixels(int x, int y) {
        GeoPoint center = mapView.getMapCenter();
        double wx = worldX(center) + x - mapView.getWidth() / 2.0;
        double wy = worldY(center) + y - mapView.getHeight() / 2.0;
        double lon = wx / scale() * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / scale()))));
        return new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6));
    }

    private double scale() {
        return TILE_SIZE * Math.pow(2, mapView.getZoomLevel());
    }

    private double worldX(GeoPoint p) {
        return (p.getLongitudeE6() / 1e6 + 180.0) / 360.0 * scale();
    }

    private double worldY(GeoPoint p) {
        double sin = Math.sin(Math.toRadians(p.getLatitudeE6() / 1e6));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale();
    }
}
