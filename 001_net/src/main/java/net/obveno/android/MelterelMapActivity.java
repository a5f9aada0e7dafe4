/*
 * Shows a map centred on coordinates passed as float extras, with a user-location overlay plus tap
 * and marker overlays built from locations that the melterel client fetches around those
 * coordinates. Every incoming intent, whether through onCreate or onNewIntent, goes through load,
 * which clears and rebuilds the overlays. The marker and tap overlays arrive asynchronously in the
 * fetch callback. Tapping the information panel asks the marker overlay for the tapped location,
 * fetches its coupons, and either opens the redeem screen or shows a selection dialog backed by
 * currentCoupons.
 */
package net.obveno.android;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import de.melterel.framework.beans.Coupon;
import de.melterel.framework.beans.Location;
import de.melterel.framework.session.Coordinate;
import de.melterel.framework.session.CoordinateImpl;

import java.util.List;

import net.obveno.android.melterel.MelterelCallback;
import net.obveno.android.melterel.MelterelClient;
import net.obveno.android.melterel.MelterelLocationOverlay;
import net.obveno.android.melterel.MelterelOverlay;
import net.obveno.android.melterel.TapOverlay;
import net.obveno.android.dialogs.MelterelSelectionDialog;
import net.obveno.android.tools.Activatable;
import net.obveno.android.tools.ImageLoader;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.StyledMapActivity;
import net.obveno.android.tools.Utils;

/**
 * Map activity for melterel location data. Means activity is used when a
 * melterel coupon location should be shown on it, so that users can navigate to
 * a redeemable coupon.
 */
public class MelterelMapActivity extends StyledMapActivity implements Activatable {

	/**
	 * Intent extra keys read by load as floats; a missing extra falls back to 0.0.
	 */
	public static final String EXTRA_LATITUDE = "latitude";
	public static final String EXTRA_LONGITUDE = "longitude";
	private static final String TAG = MelterelMapActivity.class.getSimpleName();
	/**
	 * Applied only once in onCreate; load just animates to the new point, so later intents keep
	 * the user's current zoom.
	 */
	private static final int INITIAL_ZOOM_LEVEL = 14;
	private MelterelClient melterelService;
	private RelativeLayout informationPanel;
	private MapView map;
	private MelterelLocationOverlay locationOverlay;
	private TapOverlay tapOverlay;
	private MelterelOverlay markerOverlay;
	private Drawable defaultMarker;
	/**
	 * Backing list for dialog id 6: written by displayCouponSelectionDialog right before
	 * showDialog, then read by onPrepareDialog and by the dialog's click listener via the clicked
	 * position.
	 */
	private List<Coupon> currentCoupons;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.melterel_map_activity);
		ImageLoader.getInstance(this);

		melterelService = ((VZApplication) getApplication()).getMelterel();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		defaultMarker = getResources().getDrawable(R.drawable.melterel_marker);
		informationPanel = (RelativeLayout) findViewById(R.id.information);
		informationPanel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				processPanelClick();
			}
		});
		map = (MapView) findViewById(R.id.map);
		map.setBuiltInZoomControls(true);
		map.getController().setZoom(INITIAL_ZOOM_LEVEL);
		sendOmnitureTrackRequest();
		// Must run after informationPanel and map are assigned, because load hides the panel and
		// moves the map.
		load(getIntent());
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// Replaces the stored intent so that later getIntent calls return the newest coordinates
		// rather than the launch intent.
		setIntent(newIntent);
		sendOmnitureTrackRequest();
		load(newIntent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// locationOverlay is replaced on every load, so this re-enables whichever overlay is
		// current after a pause.
		if (locationOverlay != null) {
			locationOverlay.enableMyLocation();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (locationOverlay != null) {
			locationOverlay.disableMyLocation();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		MelterelSelectionDialog dialog = null;
		switch (id) {
		// The activity creates a managed dialog once per id and reuses it afterwards, so the
		// coupon list is supplied in onPrepareDialog rather than here.
		case 6:
			dialog = new MelterelSelectionDialog(this,
					new AdapterView.OnItemClickListener() {

						public void onItemClick(AdapterView<?> parent, View v, int position,
								long id) {
							Coupon coupon = currentCoupons.get(position);
							if (coupon != null) {
								startCouponRedeemActivity(coupon);
							}
						}
					});
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);

		switch (id) {
		// Runs before every display of the reused dialog, so it always shows the list stored by
		// the latest displayCouponSelectionDialog.
		case 6:
			((MelterelSelectionDialog) d).setItems(currentCoupons);
			break;
		}
	}

	public void load(Intent intent) {
		float latitude = intent.getFloatExtra(EXTRA_LATITUDE, 0.0f);
		float longitude = intent.getFloatExtra(EXTRA_LONGITUDE, 0.0f);

		informationPanel.setVisibility(View.INVISIBLE);

		Coordinate coordinates = new CoordinateImpl(latitude, longitude);

		createOverlays(coordinates);
		// GeoPoint takes integer microdegrees; for example, latitude 52.5f becomes 52500000.
		GeoPoint point = new GeoPoint((int) (latitude * 1E6),
				(int) (longitude * 1E6));
		map.getController().animateTo(point);
	}

	protected void createOverlays(Coordinate coordinates) {
		final List<Overlay> overlays = map.getOverlays();
		// Clearing first stops overlays from a previous load stacking under the new ones.
		overlays.clear();
		locationOverlay = new MelterelLocationOverlay(this, map);
		locationOverlay.enableMyLocation();
		overlays.add(locationOverlay);
		map.postInvalidate();
		// Asynchronous: markerOverlay and tapOverlay keep their previous values until onSuccess
		// replaces them, and stay unchanged on failure.
		melterelService.getLocationsForCurrentPosition(coordinates,
				new MelterelCallback<List<Location>>() {

					@Override
					public void onSuccess(List<Location> result) {
						tapOverlay = new TapOverlay(informationPanel);
						overlays.add(tapOverlay);
						markerOverlay = new MelterelOverlay(MelterelMapActivity.this,
								informationPanel, result, defaultMarker);
						overlays.add(markerOverlay);
						map.postInvalidate();
					}

					@Override
					public void onServiceException(Exception e) {
						Toast.makeText(MelterelMapActivity.this, "Das Laden der Gutscheine ist fehlgeschlagen",
								Toast.LENGTH_SHORT).show();
						Log.e(TAG,"MelterelServiceException: "+ e.getMessage());
					}
				});
	}

	public void onActivate(boolean goingBack) {
	}

	public void onDeactivate() {

	}

	/**
	 * Provides panel click handling for all shown locations. This is done by
	 * loading all coupons of the location that has been clicked and starting
	 * the coupon redeem screen, if there is one. If there are multiple coupons,
	 * the user is asked which one he would like to select.
	 */
	private void processPanelClick() {

		// Only a tapped location with at least one coupon triggers a fetch; otherwise the click
		// does nothing.
		Location tappedLocation = markerOverlay.getTappedLocation();

		if (tappedLocation != null && tappedLocation.getCouponCount() != 0) {

			Coordinate coordinates = new CoordinateImpl(
					tappedLocation.getLatitude().floatValue(),
					tappedLocation.getLongitude().floatValue());
			VZApplication application = (VZApplication) getApplication();
			application.getMelterel().getCouponsForLocation(coordinates,
					tappedLocation.getId(), new MelterelCallback<List<Coupon>>() {

						@Override
						public void onSuccess(List<Coupon> coupons) {
							// One coupon opens the redeem screen directly, several open the
							// selection dialog, and an empty list does nothing.
							int size = coupons.size();

							if (size == 1) {
								Coupon coupon = coupons.get(0);
								startCouponRedeemActivity(coupon);

							} else if (size > 1) {
								// display dialog to select a coupon
								displayCouponSelectionDialog(coupons);
							}
						}

						@Override
						public void onServiceException(Exception e) {

						}

					});
		}

	}

	/**
	 * Shows a coupon selection dialog. Needs a coupon list to select from.
	 * 
	 * @param coupons
	 *            A coupon list.
	 */
	private void displayCouponSelectionDialog(List<Coupon> coupons) {
		// Stored before showDialog so that onPrepareDialog and the item listener index into this
		// same list.
		currentCoupons = coupons;
		showDialog(6);
	}

	/**
	 * Shows the redeem screen for the given coupon.
	 * 
	 * @param coupon
	 *            coupon to redeem
	 */
	private void startCouponRedeemActivity(Coupon coupon) {
		Integer redeemCode = coupon.getId();
		startActivity(Utils.getMainTabSwitchToCouponRedeemIntent(redeemCode));
	}

	private void sendOmnitureTrackRequest() {
		Omniture.track("melterel", "karte", null);
	}
}
