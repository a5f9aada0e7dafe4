/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which is not served: an overlay
 * of markers. A tap within a marker's bounds around its point goes to onTap(int).
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    /** Half the side of the square around a marker's point that counts as a hit without bounds. */
    private static final int HIT_RADIUS = 24;

    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        items.clear();
        int size = size();
        for (int i = 0; i < size; i++) {
            items.add(createItem(i));
        }
    }

    public final Item getItem(int position) {
        return items.get(position);
    }

    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        for (int i = items.size() - 1; i >= 0; i--) {
            Point point = projection.toPixels(items.get(i).getPoint(), null);
            if (hit(markerOf(items.get(i)), tap.x - point.x, tap.y - point.y)) {
                return onTap(i);
            }
        }
        return false;
    }

    /**
     * Skips the shadow pass, so markers get no shadow in this stub, unlike the Maps add-on, which
     * draws a shadow for each marker in that pass.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        for (Item item : items) {
            Drawable marker = markerOf(item);
            if (marker == null) {
                continue;
            }
            Point point = mapView.getProjection().toPixels(item.getPoint(), null);
            Rect bounds = bounds(marker);
            marker.setBounds(point.x + bounds.left, point.y + bounds.top, point.x + bounds.right,
                    point.y + bounds.bottom);
            marker.draw(canvas);
            marker.setBounds(bounds);
        }
    }

    private Drawable markerOf(Item item) {
        return item.getMarker() != null ? item.getMarker() : defaultMarker;
    }

    /**
     * A marker with empty bounds still shows here, sized to its intrinsic width and height and
     * placed centred above its point; in the Maps add-on such a marker shows nothing until its
     * bounds are set, as by boundCenterBottom.
     */
    private static Rect bounds(Drawable marker) {
        Rect bounds = marker.copyBounds();
        if (bounds.isEmpty()) {
            int w = Math.max(marker.getIntrinsicWidth(), 1), h = Math.max(marker.getIntrinsicHeight(), 1);
            bounds = new Rect(-w / 2, -h, w - w / 2, 0);
        }
        return bounds;
    }

    private static boolean hit(Drawable marker, int x, int y) {
        if (marker == null) {
            return Math.abs(x) <= HIT_RADIUS && Math.abs(y) <= HIT_RADIUS;
        }
        return bounds(marker).contains(x, y);
    }
}
