package net.obveno.android;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.melterel.framework.beans.Coupon;
import de.melterel.framework.session.Coordinate;

import java.util.List;

import net.obveno.android.adapters.CouponAdapter;
import net.obveno.android.melterel.MelterelCallback;
import net.obveno.android.melterel.MelterelClient;
import net.obveno.android.dialogs.MelterelTargetingDialog;
import net.obveno.android.dialogs.FancyDialog;
import net.obveno.android.dialogs.LocationProviderDialog;
import net.obveno.android.dialogs.ProgressDialog;
import net.obveno.android.tools.Activatable;
import net.obveno.android.tools.LoadingActivity;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledResources;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.RefreshButton;

/**
 * Activity for accessing melterel coupons near the user's location. First
 * initializes the melterel targeting. After that, shows dialogs to turn
 * necessary location providers on. Location listeners wait for location
 * updates; a better location is used to get coupons from the melterel service.
 */
public class MelterelActivity extends LoadingActivity implements Activatable, AdapterView.OnItemClickListener {

	private static final String TAG = MelterelActivity.class.getSimpleName();
	/**
	 * Locations whose reported accuracy radius is below this many metres stop the location
	 * updates, once coupons have been loaded as well.
	 */
	private static final int ACCURACY_THRESHOLD = 150;
	private CouponAdapter adapter;
	private LocationManager locationManager;
	private RefreshButton refreshButton;
	private TextView emptyView;
	private RelativeLayout mapbar;
	private LocationListener networkLocationListener;
	private LocationListener gpsLocationListener;
	private MelterelClient melterel;
	private Settings settings;
	private LocationProviderDialog locationDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout has to be set before any findViewById call below, or those calls return null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.melterel_activity);
		settings = new Settings(this);
		melterel = ((VZApplication) getApplication()).getMelterel();
		adapter = new CouponAdapter(this, R.layout.coupon_item, false);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		refreshButton = (RefreshButton) findViewById(R.id.refresh);
		refreshButton.setOnRefreshClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Refresh re-queries coupons for the location already held by the shared client
				// and skips the better-location check, so a manual refresh always reloads. It does
				// nothing until some location has arrived.
				if (melterel.getCurrentLocation() != null) {
					processLocationUpdate(melterel.getCurrentLocation(), false);
				}
			}

		});

		mapbar = (RelativeLayout) findViewById(R.id.mapbar);
		mapbar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The map takes float coordinates, so the double values lose precision when they
				// are cast.
				Location location = melterel.getCurrentLocation();
				if (location != null) {
					startActivity(Utils.getMainTabSwitchToMelterelMapIntent(
							(float) location.getLatitude(),
							(float) location.getLongitude()));
				}

			}
		});

		emptyView = (TextView) findViewById(R.id.empty);
		ListView listView = (ListView) findViewById(R.id.coupon_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setEmptyView(emptyView);

		locationDialog = new LocationProviderDialog(this,
				new View.OnClickListener() {

					public void onClick(View v) {

						if (v.getId() == R.id.btn_yes) {
							Settings settings = new Settings(
									MelterelActivity.this);

							// check if melterel location in settings is deactivated
							if (settings.getMelterelLocation() == Settings.MELTEREL_LOCATION_DISABLED) {
								startActivity(Utils.getTabSwitchIntent("settings"));
							} else {
								// else try activate location providers
								Intent intent = new Intent(
										"android.settings.LOCATION_SOURCE_SETTINGS");
								startActivity(intent);
							}

						} else {
							// Any button other than yes leaves the melterel tab and goes back to
							// home.
							startActivity(Utils.getTabSwitchIntent("home"));
						}
					}
				});
	}

	public void onActivate(boolean goingBack) {
		sendOmnitureTrackRequest();
		// melterel targeting has not been chosen yet
		if (settings.getMelterelTargeting() == Settings.MELTEREL_TARGETING_UNSET
				&& settings.getNetwork() != StyledResources.NETWORK_ID_SCHUELER) {
			// ask user for targeting melterel partner coupons
			showDialog(4);
		} else if (!melterel.isTargetingSet()) {
			// try to apply targeting setting to melterel backend
			ProgressDialog melterelProgressDialog = new ProgressDialog(this,
					R.string.melterel_targeting_progress);
			melterelProgressDialog.show();
			// On success this calls onActivate again, which moves on to the location checks.
			updateMelterelTargeting(melterelProgressDialog);
		} else if (isProviderAvailable()) {
			// at least one location provider is enabled
			Settings settings = new Settings(this);
			// A melterel location value of 1 starts the listeners and 0 shows the settings dialog.
			// Any other value does neither.
			if (settings.getMelterelLocation() == Settings.MELTEREL_LOCATION_ENABLED) {
				// if the melterel location setting from the appsettings is on,
				// then start using the location providers of the phone
				requestLocationUpdates();
			}
			if (settings.getMelterelLocation() == Settings.MELTEREL_LOCATION_DISABLED) {
				// melterel location is disabled in the app settings
				Log.d(TAG,
						"melterel location disabled in app settings");
				showLocationSettingsDialog(getResources().getString(
						R.string.melterel_no_position_in_app_settings));
			}
			// Going back redraws the list that is already loaded, without fetching it again.
			if (goingBack) {
				adapter.notifyDataSetChanged();
			}
		} else {
			Log.d(TAG,
					"No active location providers");
			showLocationSettingsDialog(getResources().getString(
					R.string.melterel_no_position_settings));
		}
	}
    public void showLocationSettingsDialog(String text) 
    {
    	// The dialog is shown first and its message is set afterwards.
    	locationDialog.show();
        locationDialog.set_message(text);
    }

	public void onDeactivate() {
		// The listeners are detached whenever the tab is left, so GPS does not keep running in the
		// background.
		removeLocationUpdates();
	}

	/*
	 * Main handler for all shown melterel dialogs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		FancyDialog dialog = null;
		switch (id) {
		case 4:
			dialog = new MelterelTargetingDialog(this,
					new View.OnClickListener() {

						public void onClick(View v) {
							// handle accepted targeting
							ProgressDialog melterelProgressDialog = new ProgressDialog(
									MelterelActivity.this,
									R.string.melterel_targeting_progress);
							melterelProgressDialog.show();
							updateMelterelTargeting(melterelProgressDialog);
						}

					});
			break;
		case LocationProviderDialog.DIALOG_ID:
			dialog = new LocationProviderDialog(this,
					new View.OnClickListener() {

						public void onClick(View v) {

							if (v.getId() == R.id.btn_yes) {

								Intent intent = new Intent(
										"android.settings.LOCATION_SOURCE_SETTINGS");
								startActivity(intent);

							} else {
								startActivity(Utils.getTabSwitchIntent("home"));
							}
						}
					});
		}
		return dialog;
	}

	/**
	 * Updates targeting settings of melterel backend.
	 * 
	 * @param melterelProgressDialog
	 *            The progress dialog which is dismissed when the melterel
	 *            service replies
	 */
	private void updateMelterelTargeting(
			final ProgressDialog melterelProgressDialog) {

		final int targeting = settings.getMelterelTargeting();
		melterel.setTargeting(targeting, new MelterelCallback<Object>() {

			@Override
			public void onSuccess(Object result) {
				Log.d(TAG,
						"Successfully applied new targeting settings");
				// The value is stored only after the backend accepts it, so a failed attempt never
				// looks as if it was applied.
				settings.setMelterelTargeting(targeting);
				Utils.safelyDismissProgressDialog(melterelProgressDialog);

				// try again
				onActivate(false);

			}

			@Override
			public void onServiceException(Exception e) {
				Log.e(TAG,
						"Failed to apply new targeting settings");

				Utils.safelyDismissProgressDialog(melterelProgressDialog);
				// Resetting to -1 makes the next activation ask for targeting again.
				settings.setMelterelTargeting(Settings.MELTEREL_TARGETING_UNSET);

				// fall back to home tab
				startActivity(Utils.getTabSwitchIntent("home"));
			}

		});
	}

	/**
	 * Requests location updates from the location manager. Also sets listeners
	 * and calls the processLocationUpdate(...) method on update.
	 */
	private void requestLocationUpdates() {
		emptyView.setText(R.string.melterel_search_location);
		// Any earlier listeners are detached first, so calling this more than once never leaves
		// duplicate registrations.
		removeLocationUpdates();

		gpsLocationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				processLocationUpdate(location, true);
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

		};

		networkLocationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				processLocationUpdate(location, true);
			}

			@Override
			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}

		};

		// The loading indicator is raised only while no location is known yet. The coupon
		// callbacks reset the count to zero.
		if (melterel.getCurrentLocation() == null) {
			incLoading();
		}

		// A minimum time and distance of 0 ask for every update. Whichever provider answers first
		// feeds the same handler.
		locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, 0, 0, gpsLocationListener);
		locationManager.requestLocationUpdates(
				LocationManager.NETWORK_PROVIDER, 0, 0,
				networkLocationListener);
	}

	/**
	 * Receives updated locations and decides if they are better than the
	 * current location or not. If they are, they are set
	 * 
	 * @param location
	 *            A valid location
	 * @param checkBetterLocation
	 *            If set to true, the new location is checked to be more
	 *            accurate in regard to time difference and accuracy. Otherwise,
	 *            the new location is always set. This is helpful, if the method
	 *            is called from functions other than
	 *            android.location.LocationListener.onLocationChanged(Location
	 *            location).
	 */
	private void processLocationUpdate(
			Location location, boolean checkBetterLocation) {
		Log.d(TAG,
				"Received location update from " + location.getProvider()
						+ " with " + location.getAccuracy() + "m accuracy");

		// Listener updates replace the current location only when it counts as better. A manual
		// refresh always replaces it.
		if (!checkBetterLocation
				|| Utils.isBetterLocation(
						melterel.getCurrentLocation(), location)) {
			Log.d(TAG,
					"New location is better or unchecked. Setting new currentLocation at ["
							+ location.getLatitude() + ", "
							+ location.getLongitude() + "]");
			melterel.setCurrentLocation(location);
			fillCouponsList();
		}

		// stop location updates once accurate enough and coupons are loaded
		if (location.getAccuracy() < ACCURACY_THRESHOLD
				&& melterel.getCurrentCoupons() != null) {
			Log.d(TAG, "Accuracy below threshold of " + ACCURACY_THRESHOLD
							+ "m. Stopping location updates.");
			removeLocationUpdates();
		}

	}

	/**
	 * Removes the active location listeners from the location manager.
	 */
	private void removeLocationUpdates() {
		if (gpsLocationListener != null) {
			locationManager.removeUpdates(gpsLocationListener);
		}
		if (networkLocationListener != null) {
			locationManager.removeUpdates(networkLocationListener);
		}
	}

	private boolean isProviderAvailable() {
		List<String> providers = locationManager.getProviders(true);

		// passive location provider is useless for our purpose
		providers.remove(LocationManager.PASSIVE_PROVIDER);
		return providers.size() != 0;
	}

	private void fillCouponsList() {
		Coordinate coordinates = melterel.getCurrentCoodinates();

		// When there are no coordinates, no request is made and the loading count stays unchanged.
		if (coordinates != null) {
			incLoading();
			melterel.getCouponsForCurrentPosition(coordinates,
					new MelterelCallback<List<Coupon>>() {

						@Override
						public void onSuccess(List<Coupon> result) {
							emptyView.setText(R.string.melterel_no_coupons);
							adapter.clear();
							adapter.setItems(result);
							adapter.notifyDataSetChanged();
							melterel.setCurrentCoupons(result);
							mapbar.setEnabled(true);
							// The count is drained to zero rather than decremented once, because
							// several location updates can each raise it while only the latest
							// result matters.
							while (getLoadingCount() > 0) {
								decLoading();
							}
						}

						@Override
						public void onServiceException(Exception e) {
							emptyView.setText(R.string.melterel_failed_request);
							adapter.clear();
							melterel.setCurrentCoupons(null);
							// Clearing the location on failure also disables refresh and the map
							// bar until a new fix arrives.
							melterel.setCurrentLocation(null);
							mapbar.setEnabled(false);
							while (getLoadingCount() > 0) {
								decLoading();
							}
						}

					});

		}
	}

	private void sendOmnitureTrackRequest() {
		Omniture.track("melterel", "tabstart", null);
	}

	/**
	 * Listener for coupon clicking
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		Coupon c = (Coupon) adapter.getItem(position);
		Integer remaining = c.getRemaining();
		// A null remaining count is treated as unlimited, while zero blocks redeeming.
		if (remaining == null || remaining > 0) {
			Integer couponID = c.getId();
			startActivity(Utils.getMainTabSwitchToCouponRedeemIntent(couponID));
		}
	}

	@Override
	public void setLoading(boolean loading) {
		refreshButton.setLoading(loading);
	}
}
