/*
 * Inflates a bar holding an address text view and an ad header. setAddress sets the text, while
 * enableAd and disableAd show or fully remove the ad header.
 */
package net.obveno.android.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.obveno.android.R;
import net.obveno.android.view.styled.CustomStyledRelativeLayout;

public class PlacesHeaderFooter extends LinearLayout {

	private TextView address;
	//Ad header
	public CustomStyledRelativeLayout itemInfo;

	public PlacesHeaderFooter(Context context) {
		super(context);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.places_header_footer, this, true);
		address = (TextView) findViewById(R.id.position);
		// Kept in a public field, so callers can reach the ad header directly as well as through
		// the two toggles.
		itemInfo = (CustomStyledRelativeLayout)findViewById(R.id.adheader);
	}
	public void enableAd(){
		itemInfo.setVisibility(VISIBLE);
	}
	public void disableAd(){
		// GONE, unlike INVISIBLE, also gives up the space the ad header took.
		itemInfo.setVisibility(GONE);
	}

	public void setAddress(String text) {
		address.setText(text);
	}

}
