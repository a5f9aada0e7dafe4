/*
 * A settings screen that shows three stored options as check boxes: melterel targeting, melterel
 * location and places location. onCreate inflates the layout, gives the two Box containers their
 * titles and finds the boxes. onActivate copies the stored integers into the boxes, and
 * onDeactivate writes the box states back, so edits made between the two calls are what gets
 * saved.
 */
package net.obveno.android;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.CheckBox;

import net.obveno.android.tools.Activatable;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledActivity;
import net.obveno.android.view.Box;

public class SettingsActivity extends StyledActivity implements Activatable{

	@SuppressWarnings("unused")
	private static final String TAG = SettingsActivity.class.getSimpleName();
	
	/**
	 * Found in onCreate, so onActivate and onDeactivate must not run before it.
	 */
	private CheckBox targetingCheckbox;
	private CheckBox melterelCheckbox;
	private CheckBox placesCheckbox;
	private Box targetingContainer;
	private Box targetingContainerLocation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_activity);
		targetingContainer = (Box) findViewById(R.id.targeting_container);
		targetingContainer.setTitle(getResources().getString(R.string.settings_targeting));
		
		targetingContainerLocation = (Box) findViewById(R.id.targeting_container_location);
		targetingContainerLocation.setTitle(getResources().getString(R.string.settings_location));

		targetingCheckbox = (CheckBox) findViewById(R.id.targeting_checkbox);
		placesCheckbox = (CheckBox) findViewById(R.id.targeting_checkbox_places);
		melterelCheckbox = (CheckBox) findViewById(R.id.targeting_checkbox_melterel);
		
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // isRootScreenVisible returns true, so this branch is not taken and Back goes to the
        // superclass.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && !isRootScreenVisible()) {
            gotoRootScreen();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

	private boolean isRootScreenVisible() { return true; }

	private void gotoRootScreen() {}
	
	@Override
	public void onActivate(boolean isGoingBack) {
		if (!isGoingBack) {
			gotoRootScreen();
		}
		
		Settings settings = new Settings(this);
		// A box is checked only when the stored value equals its ENABLED constant; any other
		// stored value shows it unchecked.
		targetingCheckbox.setChecked(settings.getMelterelTargeting()==Settings.MELTEREL_TARGETING_ENABLED);
		melterelCheckbox.setChecked(settings.getMelterelLocation()==Settings.MELTEREL_LOCATION_ENABLED);
		placesCheckbox.setChecked(settings.getPlacesLocation()==Settings.PLACES_LOCATION_ENABLED);
	}

	@Override
	public void onDeactivate() {
		// Each box maps to exactly one of its two constants, so every value written below is
		// either ENABLED or DISABLED.
		int coupiestargeting = (targetingCheckbox.isChecked()?Settings.MELTEREL_TARGETING_ENABLED:Settings.MELTEREL_TARGETING_DISABLED);
		int placesloc = (placesCheckbox.isChecked()?Settings.PLACES_LOCATION_ENABLED:Settings.PLACES_LOCATION_DISABLED);
		int coupiesloc = (melterelCheckbox.isChecked()?Settings.MELTEREL_LOCATION_ENABLED:Settings.MELTEREL_LOCATION_DISABLED);
		Settings settings = new Settings(this);
		// Both location values are written on every deactivation, whether or not they changed.
		settings.setPlacesLocation(placesloc);
		settings.setMelterelLocation(coupiesloc);
		// The targeting change is pushed to the application's melterel object only when the stored
		// value actually differs, so an unchanged box causes no extra call.
		int current = settings.getMelterelTargeting();
		if (current != coupiestargeting) {
			settings.setMelterelTargeting(coupiestargeting);
			// The application object must be a VZApplication for this cast to succeed; null is
			// passed as the second argument of setTargeting.
			VZApplication app = (VZApplication) getApplication();
            app.getMelterel().setTargeting(coupiestargeting, null);
		} 
	}
}
