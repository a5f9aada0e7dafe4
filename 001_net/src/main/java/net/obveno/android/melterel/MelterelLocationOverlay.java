/*
 * Replaces the map's default current-position marker with a network-specific indicator bitmap.
 * When the fix reports an accuracy, it also draws a translucent filled circle with a solid
 * outline. The constructor builds both paints and decodes the bitmap once, choosing the colour and
 * image from the network stored in Settings. drawMyLocation then runs on each redraw, projecting
 * the position to screen pixels and drawing the circle beneath the indicator.
 */
package net.obveno.android.melterel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import net.obveno.android.R;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledResources;

public class MelterelLocationOverlay extends MyLocationOverlay {

    private Context context;
    private Resources resources;
    private Paint circleFillPaint;
    private Paint circleStrokePaint;
    private Bitmap indicatorBitmap;

    public MelterelLocationOverlay(Context context, MapView mapView) {
        super(context, mapView);
        // Must be assigned before getPaintColor and getLocationIndicatorResource run below, since
        // both build Settings from this context.
        this.context = context;
        resources = context.getResources();

        circleStrokePaint = new Paint();
        circleStrokePaint.setStrokeWidth(3f);
        circleStrokePaint.setAntiAlias(true);
        circleStrokePaint.setColor(resources
                .getColor(getPaintColor()));
        circleStrokePaint.setStyle(Paint.Style.STROKE);

        // Copying the stroke paint keeps its colour and anti-aliasing. Alpha 40 of 255 is set only
        // on the copy, so just the fill becomes mostly transparent.
        circleFillPaint = new Paint(circleStrokePaint);
        circleFillPaint.setStyle(Paint.Style.FILL);
        circleFillPaint.setAlpha(40);

        indicatorBitmap = BitmapFactory.decodeResource(resources, getLocationIndicatorResource());
    }

    @Override
    protected void drawMyLocation(Canvas canvas, MapView mapView,
            Location lastFix, GeoPoint myLocation, long when) {
        Point screenPoint = mapView.getProjection()
                .toPixels(myLocation, null);

        // The circle is drawn first so the indicator bitmap lands on top of it.
        if (lastFix.hasAccuracy()) {
            int accuracy = (int) lastFix.getAccuracy();
            drawAccuracyCircle(canvas, mapView, myLocation, accuracy);
        }

        // Offsetting by half the bitmap size centres the indicator on the projected point.
        canvas.drawBitmap(indicatorBitmap,
                screenPoint.x - indicatorBitmap.getWidth() / 2,
                screenPoint.y - indicatorBitmap.getHeight() / 2, null);
    }

    private void drawAccuracyCircle(final Canvas canvas, final MapView mapView,
            GeoPoint myLocation, final int accuracy) {
        Point screenPoint = mapView.getProjection()
                .toPixels(myLocation, null);

        // roughly converts the accuracy in meters to microdegrees of latitude
        GeoPoint radiusLocation = new GeoPoint(myLocation.getLatitudeE6() + (accuracy * 11),
                myLocation.getLongitudeE6());
        Point radiusPoint = mapView.getProjection()
                .toPixels(radiusLocation, null);

        // The radius is the pixel distance between the position and a point north of it. North has
        // a smaller y on the map, so the difference is positive. For example, an accuracy of 100
        // adds 1100 microdegrees of latitude before projecting.
        canvas.drawCircle(screenPoint.x, screenPoint.y, screenPoint.y - radiusPoint.y,
                circleFillPaint);
        canvas.drawCircle(screenPoint.x, screenPoint.y, screenPoint.y - radiusPoint.y,
                circleStrokePaint);

    }

    private int getLocationIndicatorResource() {
        // Networks other than the two listed fall through to the generic indicator and colour.
        switch (new Settings(context).getNetwork()) {
        case StyledResources.NETWORK_ID_SCHUELER:
            return R.drawable.maps_indicator_current_position_schuelervz;
        case StyledResources.NETWORK_ID_MEIN:
            return R.drawable.maps_indicator_current_position_meinvz;
        }
        return R.drawable.maps_indicator_current_position_obveno;
    }

    private int getPaintColor() {
        switch (new Settings(context).getNetwork()) {
        case StyledResources.NETWORK_ID_SCHUELER:
            return R.color.schueler_header_color;
        case StyledResources.NETWORK_ID_MEIN:
            return R.color.mein_header_color;
        }
        return R.color.studi_header_color;
    }
}
