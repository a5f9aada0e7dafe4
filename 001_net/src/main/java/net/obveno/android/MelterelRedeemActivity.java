/*
 * Each coupon shown goes through load: it reads the id, puts back the not-yet-redeemed look and
 * starts two independent requests, one for the coupon's details and one for its locations. Both
 * requests and the refresh button share couponID and the client taken from the application. Every
 * request calls incLoading first and decLoading in each of its callbacks, and setLoading passes
 * the resulting state to the refresh button. Redeeming runs only from the confirmation dialog,
 * then shows the returned code and loads the coupon again.
 */
package net.obveno.android;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.melterel.framework.beans.Barcode;
import de.melterel.framework.beans.Coupon;
import de.melterel.framework.beans.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.obveno.android.dialogs.ConfirmationDialog;
import net.obveno.android.dialogs.ProgressDialog;
import net.obveno.android.melterel.MelterelCallback;
import net.obveno.android.melterel.MelterelClient;
import net.obveno.android.tools.Activatable;
import net.obveno.android.tools.LoadingActivity;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.LocationBox;
import net.obveno.android.view.RefreshButton;

/**
 * One melterel coupon with its locations. Redeeming it shows its barcode or its text code, with
 * the time of redemption and a running animation, so that the shop sees a live screen. Needs
 * EXTRA_COUPON_ID; without it the activity only switches to the home tab.
 */
public class MelterelRedeemActivity extends LoadingActivity implements Activatable {

	/**
	 * Read as an int extra; load treats -1 as "not given".
	 */
	public static final String EXTRA_COUPON_ID = "couponID";

	/**
	 * Created once by onCreateDialog on the first showDialog, then reused by Android for later
	 * redemptions.
	 */
	private static final int DIALOG_REDEEM = 1;
	/**
	 * Collapsed descriptions are cut to this many lines; expanded ones use Integer.MAX_VALUE.
	 */
	private static final int COLLAPSED_DESCRIPTION_LINES = 2;

	private MelterelClient melterel;
	/**
	 * Set by load and read by loadCoupon, loadLocations and redeem, so a new intent changes what
	 * each later request asks for.
	 */
	private int couponID;

	private RefreshButton refreshButton;
	private ImageView icon;
	private TextView title;
	private TextView customer;
	private TextView count;
	private TextView expiry;
	private TextView description;
	private View descriptionMoreButton;
	private View descriptionLessButton;
	private Button redeemButton;
	private TextView code;
	private ImageView barcode;
	private View securityAnimation;
	private TextView securityTimestamp;
	private LinearLayout locations;
	private View locationsLessButton;
	/**
	 * A new dialog for each redemption attempt, dismissed in both callbacks.
	 */
	private ProgressDialog redeemProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.melterel_redeem_activity);
		// The melterel client lives in the application and is shared, not created per screen.
		melterel = ((VZApplication) getApplication()).getMelterel();

		refreshButton = (RefreshButton) findViewById(R.id.refresh);
		// Refresh reloads only the coupon's details; the locations stay as they were loaded.
		refreshButton.setOnRefreshClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadCoupon();
			}
		});
		icon = (ImageView) findViewById(R.id.coupon_icon);
		title = (TextView) findViewById(R.id.coupon_title);
		customer = (TextView) findViewById(R.id.coupon_customer);
		count = (TextView) findViewById(R.id.coupon_count);
		expiry = (TextView) findViewById(R.id.coupon_expiry);
		description = (TextView) findViewById(R.id.coupon_description);
		descriptionMoreButton = findViewById(R.id.coupon_description_more_btn);
		descriptionMoreButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				expandDescription(true);
			}
		});
		descriptionLessButton = findViewById(R.id.coupon_description_less_btn);
		descriptionLessButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				expandDescription(false);
			}
		});
		redeemButton = (Button) findViewById(R.id.coupon_redeem_button);
		redeemButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_REDEEM);
			}
		});
		code = (TextView) findViewById(R.id.coupon_code);
		barcode = (ImageView) findViewById(R.id.coupon_barcode);
		securityAnimation = findViewById(R.id.coupon_security_anim);
		securityTimestamp = (TextView) findViewById(R.id.coupon_scurity_timestamp);
		locations = (LinearLayout) findViewById(R.id.coupon_locations);
		locationsLessButton = findViewById(R.id.coupon_locations_less_btn);
		locationsLessButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				expandLocations(false);
			}
		});

		load(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent would still return the first intent.
		setIntent(intent);
		load(intent);
	}

	public void load(Intent intent) {
		// An intent without the extra yields -1, so the tab is switched and the views are left
		// untouched.
		couponID = intent.getIntExtra(EXTRA_COUPON_ID, -1);
		if (couponID == -1) {
			startActivity(Utils.getTabSwitchIntent("home"));
			return;
		}
		// The hidden tab is reused for every coupon, so a code shown before is taken away.
		redeemButton.setText(R.string.melterel_redeem_coupon);
		redeemButton.setEnabled(true);
		code.setVisibility(View.GONE);
		Utils.clearImage(barcode);
		barcode.setVisibility(View.GONE);
		securityAnimation.clearAnimation();
		securityAnimation.setVisibility(View.GONE);
		securityTimestamp.setVisibility(View.GONE);
		locations.removeAllViews();
		locationsLessButton.setVisibility(View.GONE);

		// Both requests run at the same time, and the loading indicator stays on until both have
		// answered.
		loadCoupon();
		loadLocations();
	}

	public void onActivate(boolean isGoingBack) {
		// Tracked on each activation, not only on the first one.
		Omniture.track("melterel", "gutschein", null);
	}

	public void onDeactivate() {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_REDEEM) {
			return new ConfirmationDialog(this, R.string.melterel_redeem_coupon, R.string.melterel_redeem_dialog_text,
					new View.OnClickListener() {
						public void onClick(View v) {
							redeem();
						}
					});
		}
		// Ids other than DIALOG_REDEEM are left to the base class.
		return super.onCreateDialog(id);
	}

	private void loadCoupon() {
		// Balanced by decLoading in both callbacks, so a failed request does not leave the
		// indicator spinning.
		incLoading();
		melterel.getCouponById(couponID, new MelterelCallback<Coupon>() {

			@Override
			public void onSuccess(Coupon coupon) {
				decLoading();
				Utils.setImage(MelterelRedeemActivity.this, icon, coupon.getImageUrl());
				title.setText(coupon.getTitle());
				customer.setText(coupon.getCustomer().getTitle());
				// The client turns the remaining count into the shown text, including the case of
				// none left.
				count.setText(MelterelClient.getTextForRemainingCoupons(getResources(), coupon.getRemaining()));
				// The expiry date is formatted as day.month.year, e.g. "31.12.2030"-style with
				// two-digit day and month.
				expiry.setText(getString(R.string.melterel_until_extented,
						new SimpleDateFormat("dd.MM.yyyy").format(coupon.getExpireDate())));
				description.setText(coupon.getDescription());
				// Each reload collapses the description again and shows the More button.
				expandDescription(false);
			}

			@Override
			public void onServiceException(Exception e) {
				decLoading();
				Toast.makeText(MelterelRedeemActivity.this, R.string.melterel_failed_request, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void expandDescription(boolean expanded) {
		// Collapsed gives maxLines 2 with More visible and Less gone; expanded removes the limit
		// and swaps the buttons.
		description.setMaxLines(expanded ? Integer.MAX_VALUE : COLLAPSED_DESCRIPTION_LINES);
		descriptionMoreButton.setVisibility(expanded ? View.GONE : View.VISIBLE);
		descriptionLessButton.setVisibility(expanded ? View.VISIBLE : View.GONE);
	}

	/**
	 * The nearest location shows first; when there are more, tapping it shows the others.
	 */
	private void loadLocations() {
		incLoading();
		melterel.getLocationsForCoupon(melterel.getCurrentCoodinates(), couponID,
				new MelterelCallback<List<Location>>() {

					@Override
					public void onSuccess(List<Location> result) {
						decLoading();
						// Fully qualified because the imported Location is the melterel bean; null
						// when no position is known, and then no route is set.
						android.location.Location position = melterel.getCurrentLocation();
						// Cleared here as well, so boxes from an earlier answer are not kept
						// twice.
						locations.removeAllViews();
						for (Location location : result) {
							LocationBox box = new LocationBox(MelterelRedeemActivity.this);
							box.setTitle(location.getTitle());
							String distance = location.getDistanceRepresentation();
							// With details "Main St 1" and distance "300 m" the address reads
							// "Main St 1, 300 m"; an empty distance leaves the details alone.
							box.setAddress(Utils.isEmpty(distance) ? location.getDetails() : location.getDetails() + ", " + distance);
							box.setIcon(location.getCustomer().getIconUrl());
							if (position != null) {
								box.setRoute(position.getLatitude(), position.getLongitude(), location.getLatitude(),
										location.getLongitude());
							}
							// Only expansion is handled; a plain click on a box does nothing here.
							box.setOnExpansionListener(new LocationBox.OnLocationBoxListener() {
								public void onExpansion() {
									expandLocations(true);
								}

								public void onClicked() {
								}
							});
							locations.addView(box);
						}
						// New boxes start collapsed, leaving the first location alone in view.
						expandLocations(false);
					}

					@Override
					public void onServiceException(Exception e) {
						decLoading();
						Toast.makeText(MelterelRedeemActivity.this, R.string.melterel_failed_request, Toast.LENGTH_SHORT).show();
					}
				});
	}

	private void expandLocations(boolean expanded) {
		// Starts at 1, so the first box is never hidden; with three boxes collapsed, boxes 1 and 2
		// go and box 0 becomes expandable.
		for (int i = 1; i < locations.getChildCount(); i++) {
			locations.getChildAt(i).setVisibility(expanded ? View.VISIBLE : View.GONE);
		}
		// With no boxes there is nothing to mark; with one box it is never expandable.
		if (locations.getChildCount() > 0) {
			((LocationBox) locations.getChildAt(0)).setExpandable(!expanded && locations.getChildCount() > 1);
		}
		// Less is offered only while the list is expanded.
		locationsLessButton.setVisibility(expanded ? View.VISIBLE : View.GONE);
	}

	/**
	 * The coupon is reloaded after each attempt, so that its remaining count shows what the
	 * redemption left, or that it is used up.
	 */
	private void redeem() {
		redeemProgressDialog = new ProgressDialog(this, R.string.progress_redeeming_coupon);
		redeemProgressDialog.show();
		// The current coordinates go to the server with the redemption.
		melterel.redeemCoupon(couponID, melterel.getCurrentCoodinates(), new MelterelCallback<Barcode>() {

			@Override
			public void onSuccess(Barcode result) {
				Utils.safelyDismissProgressDialog(redeemProgressDialog);
				showCode(result);
				Omniture.track("melterel", "einloesen", null);
				loadCoupon();
			}

			@Override
			public void onServiceException(Exception e) {
				Utils.safelyDismissProgressDialog(redeemProgressDialog);
				Toast.makeText(MelterelRedeemActivity.this, R.string.melterel_redeem_failed, Toast.LENGTH_LONG).show();
				loadCoupon();
			}
		});
	}

	private void showCode(Barcode result) {
		// The button stays disabled until load puts it back for the next coupon.
		redeemButton.setText(R.string.melterel_redeemed_coupon);
		redeemButton.setEnabled(false);
		// Calling equals on the constant keeps a null type from throwing; such a result is shown
		// as a text code.
		if (MelterelClient.COUPON_TYPE_BARCODE.equals(result.getType())) {
			// The client turns the returned URL into the one the image is loaded from.
			Utils.setImage(this, barcode, melterel.convertToValidBarcodeUrl(result.getUrl()));
			barcode.setVisibility(View.VISIBLE);
		} else {
			code.setText(result.getCode());
			code.setVisibility(View.VISIBLE);
		}
		// The time of showing, on this device, to the second in 24-hour form.
		securityTimestamp.setText(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()));
		securityTimestamp.setVisibility(View.VISIBLE);
		// Fades from full to 20% opacity in 500 ms and back, endlessly, so one blink lasts a
		// second.
		Animation blink = new AlphaAnimation(1f, 0.2f);
		blink.setDuration(500);
		blink.setRepeatMode(Animation.REVERSE);
		blink.setRepeatCount(Animation.INFINITE);
		securityAnimation.setVisibility(View.VISIBLE);
		securityAnimation.startAnimation(blink);
	}

	@Override
	public void setLoading(boolean isLoading) {
		// The refresh button doubles as the loading indicator.
		refreshButton.setLoading(isLoading);
	}
}
