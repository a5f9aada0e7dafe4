/*
 * Shows Melterel locations as map markers and reacts to taps by filling a shared information panel
 * with the tapped location's title, distance and coupon count. The list passed in is held by
 * reference, and size and createItem read it by index.
 */
package net.obveno.android.melterel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;

import de.melterel.framework.beans.Location;

import java.util.List;

import net.obveno.android.R;

/**
 * Map markers for Melterel locations. Tapping one fills the information panel and slides it into
 * view.
 */
public class MelterelOverlay extends ItemizedOverlay<MelterelOverlayItem> {

    private static final String TAG = MelterelOverlay.class.getSimpleName();
    
    private Context context;
    private Location currentLocation;
    private ViewGroup informationPanel;
    private List<Location> items;
    
    public MelterelOverlay(final Context context, final ViewGroup informationPanel, final List<Location> items, final Drawable defaultMarker) {
        super(defaultMarker);
        this.context = context;
        this.informationPanel = informationPanel;
        this.items = items;
        // Runs after items is stored because populate builds the markers by calling size and
        // createItem.
        populate();
    }

    @Override
    protected MelterelOverlayItem createItem(final int i) {
        // Each item starts its own icon load as soon as it is created.
        MelterelOverlayItem item = new MelterelOverlayItem(context, items.get(i));
        item.updateDrawable();
        return item;
    }

    @Override
    public int size() {
        return items.size();
    }
    
    public Location getTappedLocation() {
    	return currentLocation;
    }

    @Override
    protected boolean onTap(final int i) {
    	
        if (i > items.size()) {
            return false;
        }

        MelterelOverlayItem item = getItem(i);
        if (item == null) {
            return false;
        }

        // Stored so getTappedLocation can report the last tapped location after the tap has been
        // handled.
        currentLocation = item.getLocation();
        if (currentLocation != null) {
            TextView title = (TextView) informationPanel.findViewById(R.id.information_title);
            TextView description = (TextView) informationPanel.findViewById(R.id.information_description);
            title.setText(currentLocation.getTitle());
            // The text reads as the distance representation, a comma, the coupon count and the
            // localized coupons label.
            description.setText(currentLocation.getDistanceRepresentation() + ", " + 
            		currentLocation.getCouponCount() + " " + context.getResources().getString(R.string.melterel_coupons));
            // The panel slides in only if it is hidden, so repeated taps just update its text.
            if (!informationPanel.isShown()) {
                PanelAnimation.slideDown(informationPanel);
            }
        }
        // Returning true consumes the tap even when the item has no location.
        return true;
    }
    
    public void clear() {
        // Empties the same list object that was passed to the constructor, which the caller also
        // holds.
        items.clear();
    }

}
