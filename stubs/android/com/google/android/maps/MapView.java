/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which is not served. It draws no
 * map (a renderer is not rebuilt); it keeps its center, zoom level and overlays, draws the
 * overlays, and hands a tap to them as a position.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {

    private static final int MAX_ZOOM = 21;

    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Projection projection = new Projection(this);
    private GeoPoint center = new GeoPoint(0, 0);
    private int zoomLevel = 1;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    /**
     * Ignores its argument in this stub and shows no controls, unlike the Maps add-on, which shows
     * zoom buttons when it is true.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public Projection getProjection() {
        return projection;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoomLevel;
    }

    void setMapCenter(GeoPoint point) {
        center = point;
        postInvalidate();
    }

    int setZoom(int level) {
        zoomLevel = Math.max(1, Math.min(MAX_ZOOM, level));
        postInvalidate();
        return zoomLevel;
    }

    /**
     * Draws only the overlays, with no map beneath and no shadow pass, unlike the Maps add-on,
     * which draws the map and calls each overlay with shadow true before false.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
            overlay.draw(canvas, this, false);
        }
    }

    /**
     * Only a finger lift counts, as a tap at that point; the view never pans on a drag, unlike the
     * Maps add-on.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            GeoPoint point = projection.fromPixels((int) event.getX(), (int) event.getY());
            List<Overlay> current = new ArrayList<Overlay>(overlays);
            for (int i = current.size() - 1; i >= 0; i--) {
                if (current.get(i).onTap(point, this)) {
                    break;
                }
            }
        }
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
