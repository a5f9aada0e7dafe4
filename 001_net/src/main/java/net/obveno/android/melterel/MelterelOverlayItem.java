/*
 * Map marker for one Melterel location, placed at its latitude and longitude converted to
 * microdegrees. updateDrawable asks ImageLoader for the customer's icon and, on success, swaps in
 * a two-state marker. That marker is the icon scaled to fit inside the padded area of the marker
 * background and drawn near its centre, with the selected background for the focused state. Until
 * then, or if loading fails, the overlay's default marker is kept. Paddings are converted from
 * density-independent values once in the constructor.
 */
package net.obveno.android.melterel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import de.melterel.framework.beans.Location;

import net.obveno.android.R;
import net.obveno.android.tools.ImageLoader;

/**
 * Marker whose icon is built asynchronously from the customer's icon drawn on the melterel marker
 * background.
 */
public class MelterelOverlayItem extends OverlayItem {
    
    private Location location;
    private Context context;

    private int paddingLeftRight;
    private int paddingTop;
    private int paddingBottom;
    
    private static final int PADDING_LEFT_RIGHT = 8;
    private static final int PADDING_TOP = 5;
    private static final int PADDING_BOTTOM = 11;
    
    public MelterelOverlayItem(final Context context, final Location location) {
        super(
                new GeoPoint((int) (location.getLatitude() * 1E6),
                        (int) (location.getLongitude() * 1E6)),
                location.getTitle(), location.getDetails());
        this.location = location;
        this.context = context;
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        // At density 1.5 the paddings become 12, 8 and 17 pixels, since Math.round rounds 7.5 and
        // 16.5 up.
        paddingLeftRight = Math.round(PADDING_LEFT_RIGHT * dm.density);
        paddingTop = Math.round(PADDING_TOP * dm.density);
        paddingBottom = Math.round(PADDING_BOTTOM * dm.density);
    }

    public void updateDrawable() {
        if (location != null) {

            ImageLoader.getInstance(context).getImage(
                    location.getCustomer().getIconUrl(),
                    new ImageLoader.ImageLoaderCallback() {

                        @Override
                        public void onFailed() {
                        }

                        @Override
                        public void onSuccess(final Drawable d) {
                            setMarker(composeMarkerIcon(context, ((BitmapDrawable)d).getBitmap()));
                        }
                    });
        }
    }
    
    public Location getLocation() {
        return location;
    }
    
    private Drawable composeMarkerIcon(final Context context, final Bitmap customerIcon) {
        Resources resources = context.getResources();
        
        StateListDrawable defaultMarkerDraable = new StateListDrawable();
        // The focused state uses the selected background. A null icon falls back to the plain
        // marker resources.
        defaultMarkerDraable.addState(new int[] { android.R.attr.state_focused },
                customerIcon == null ? resources.getDrawable(R.drawable.melterel_marker_selected)
                        : createComposedBitmap(customerIcon, true));
        
        defaultMarkerDraable.addState(new int[] {},
                customerIcon == null ? resources.getDrawable(R.drawable.melterel_marker)
                        : createComposedBitmap(customerIcon, false));

        // The bounds span half the width on each side of zero and the full height above it, so the
        // marker's bottom centre sits on the geo point.
        defaultMarkerDraable.setBounds(-defaultMarkerDraable.getIntrinsicWidth()/2, -defaultMarkerDraable.getIntrinsicHeight(), defaultMarkerDraable.getIntrinsicWidth()/2, 0);
        return defaultMarkerDraable;
    }

    private Drawable createComposedBitmap(final Bitmap customerIcon, final boolean selected) {
        
        Resources resources = context.getResources();
        
        // Get the background marker
        BitmapDrawable backgroundMarkerDrawable = selected ? 
                (BitmapDrawable) resources.getDrawable(R.drawable.melterel_marker_selected) : 
                    (BitmapDrawable) resources.getDrawable(R.drawable.melterel_marker);
                
        int width = backgroundMarkerDrawable.getIntrinsicWidth();
        int height = backgroundMarkerDrawable.getIntrinsicHeight();
                
        // Create a new Bitmap 
        Bitmap composedBimap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(composedBimap);
        
        // Draw the background 
        backgroundMarkerDrawable.setBounds(0, 0, width, height);
        backgroundMarkerDrawable.draw(canvas);
        
        // Resize the icon if necessary to fit in the available space
        int maxIconMarkerWidthAndHeight = Math.min(width - (paddingLeftRight * 2), height - (paddingTop + paddingBottom));
        Bitmap customerIconBitmap =  getResizedBitmap(customerIcon, maxIconMarkerWidthAndHeight) ;
        int iconWidth = customerIconBitmap.getWidth();
        int iconHeight = customerIconBitmap.getHeight();
        
        // Draw the icon in the center
        int left = (width - iconWidth) / 2;
        // Subtracting half the top padding moves the icon slightly above the vertical centre.
        int top = (height - iconHeight) / 2 - (paddingTop / 2);
        canvas.drawBitmap(customerIconBitmap, null, 
                new Rect(left, top, left + iconWidth, top + iconHeight), null);
        
        // Only the scaled copy is recycled, leaving the caller's bitmap usable.
        if (customerIconBitmap != customerIcon) {
            customerIconBitmap.recycle();
        }
        
        return new BitmapDrawable(composedBimap);
    }
    
    private Bitmap getResizedBitmap(final Bitmap bm, final int newSize) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        // The longer side is scaled to newSize and the aspect ratio is kept, so small icons are
        // enlarged too. A 72 by 48 icon with newSize 36 gets scale 0.5 and becomes 36 by 24.
        float scale = (float) newSize / (float) Math.max(width, height);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }
}
