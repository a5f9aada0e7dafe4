package net.obveno.android.melterel;

import android.view.ViewGroup;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Overlay for map view. Handles tapped events.
 */
public class TapOverlay extends Overlay {
    /**
     * log tag
     */
    @SuppressWarnings("unused")
    private static final String TAG = TapOverlay.class.getSimpleName();

    /**
     * ViewGroup to get the information panel for the map
     */
    private ViewGroup informationPanel;

    /**
     * Creates {@link TapOverlay} with information panel.
     *
     * @param informationPanel ViewGroup to get the information panel for the map
     */
    public TapOverlay(ViewGroup informationPanel) {
	this.informationPanel = informationPanel;
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
	// Taps only collapse a visible panel; a hidden one is left alone.
	if (informationPanel.isShown()) {
	    PanelAnimation.slideUp(informationPanel);
	}
	// Returning false leaves the tap unconsumed, so other overlays still receive it.
	return false;
    }
}
