/*
 * Shows a place row with an icon, title and address, plus a route button. Tapping the left box
 * notifies a listener: the first tap while expandable reports an expansion, and later taps report
 * a click. The route button opens a maps directions view once setRoute has supplied both
 * endpoints. Background drawables are chosen by the configured network; a network matching none of
 * the cases keeps the layout's default.
 */
package net.obveno.android.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.obveno.android.R;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledResources;
import net.obveno.android.tools.Utils;

public class LocationBox extends RelativeLayout {

	private RelativeLayout leftBox;
	private ImageView icon;
	private TextView title;
	private TextView address;
	private ImageView routeButton;
	/**
	 * Cleared by the first tap, so onExpansion fires at most once per setExpandable(true).
	 */
	boolean isExpandable;
	private OnLocationBoxListener listener;
	/**
	 * Boxed so null can mean that no route has been set; the route button checks this before
	 * building the intent.
	 */
	private Double sourceLat;
	private Double sourceLng;
	private Double destinationLat;
	private Double destinationLng;

	public LocationBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LocationBox(Context context) {
		super(context);
		init();
	}

	private void init() {
		final Context context = getContext();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.location_box, this, true);

		leftBox = (RelativeLayout)findViewById(R.id.left_box);
		leftBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener, taps are ignored and the expandable state is left unchanged.
				if (listener == null) {
					return;
				}

				if (isExpandable) {
					isExpandable = false;
					setLeftBoxBackground(isExpandable);
					listener.onExpansion();
				} else {
					listener.onClicked();
				}

			}
		});

		icon = (ImageView)findViewById(R.id.icon);
		title = (TextView)findViewById(R.id.title);
		address = (TextView)findViewById(R.id.address);
		routeButton = (ImageView)findViewById(R.id.route_btn);
		routeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the two latitudes are checked, because setRoute always assigns all four
				// values together.
				if (sourceLat == null || destinationLat == null) {
					return;
				}
				
				context.startActivity(createGoogleMapIntent(sourceLat, sourceLng, destinationLat, destinationLng));
			}
		});

		setLeftBoxBackground(false);
		setRouteBackground();
	}

	/**
	 * Builds a directions URL, for example saddr=52.5,13.4&daddr=48.1,11.6, and opens it with
	 * ACTION_VIEW.
	 */
	private Intent createGoogleMapIntent(double sourceLat, double sourceLng, double destinationLat, double destinationLng) {
		return new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(
				"http://maps.google.com/maps?saddr=" //$NON-NLS-1$
				+ sourceLat + "," + sourceLng
				+ "&daddr=" //$NON-NLS-1$
				+ destinationLat + "," + destinationLng)); //$NON-NLS-1$
	}

	/**
	 * true selects the plain drawable and false the "_expanded" one, so a box that is no longer
	 * expandable gets the expanded look.
	 */
	private void setLeftBoxBackground(boolean isExpandable) {
		switch (new Settings(getContext()).getNetwork()) {
			case StyledResources.NETWORK_ID_STUDI:
				leftBox.setBackgroundResource(isExpandable? R.drawable.studi_customer_background : R.drawable.studi_customer_background_expanded);
				break;
			case StyledResources.NETWORK_ID_MEIN:
				leftBox.setBackgroundResource(isExpandable? R.drawable.mein_customer_background : R.drawable.mein_customer_background_expanded);
				break;
			case StyledResources.NETWORK_ID_SCHUELER:
				leftBox.setBackgroundResource(isExpandable? R.drawable.schueler_customer_background : R.drawable.schueler_customer_background_expanded);
				break;
		}
	}

	private void setRouteBackground() {
		switch (new Settings(getContext()).getNetwork()) {
			case StyledResources.NETWORK_ID_STUDI:
				routeButton.setBackgroundResource(R.drawable.studi_route);
				break;
			case StyledResources.NETWORK_ID_MEIN:
				routeButton.setBackgroundResource(R.drawable.mein_route);
				break;
			case StyledResources.NETWORK_ID_SCHUELER:
				routeButton.setBackgroundResource(R.drawable.schueler_route);
				break;
		}
	}

	public void setTitle(String title_text) {
		title.setText(title_text);
	}

	public void setAddress(String address_text) {
		address.setText(address_text);
	}

	/**
	 * A null url clears the icon instead of loading, so a reused box does not keep an old image.
	 */
	public void setIcon(String url) {
		if (url != null) {
			Utils.setImage(getContext(), icon, url);
		} else {
			Utils.clearImage(icon);
		}
	}

	public void setExpandable(boolean value) {
		isExpandable = value;
		setLeftBoxBackground(value);
	}

	/**
	 * Values are boxed into the Double fields, which enables the route button's null check.
	 */
	public void setRoute(double sourceLat, double sourceLng, double destinationLat, double destinationLng) {
		this.sourceLat = sourceLat;
		this.sourceLng = sourceLng;
		this.destinationLat = destinationLat;
		this.destinationLng = destinationLng;
	}

	public void setOnExpansionListener(OnLocationBoxListener onLocationBoxListener) {
		this.listener = onLocationBoxListener;
	}

	public interface OnLocationBoxListener {
		void onExpansion();

		void onClicked();
	}

}
