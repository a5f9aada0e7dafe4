/*
 * Shows at most two coupons in the fixed slots coupon1 and coupon2, plus a more button. setCoupons
 * fills the slots and shows or hides them. Taps on either slot or on the button share one
 * listener, which tracks the event and switches to the coupons tab.
 */
package net.obveno.android.view.teasers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import de.melterel.framework.beans.Coupon;

import java.util.List;

import net.obveno.android.R;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.Box;

public class MelterelTeaser extends Box implements View.OnClickListener {

	private MelterelTeaserItem coupon1;
	private MelterelTeaserItem coupon2;
	private View btnMore;

	public MelterelTeaser(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		init();
	}

	public MelterelTeaser(Context pContext) {
		super(pContext);
		init();
	}

	private void init() {
		setTitle(R.string.my_coupons);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.melterel_teaser, this, true);
		coupon1 = (MelterelTeaserItem) findViewById(R.id.coupon1);
		coupon2 = (MelterelTeaserItem) findViewById(R.id.coupon2);
		setupDisplayCoupons();
	}

	private void setupDisplayCoupons() {
        btnMore = findViewById(R.id.btn_more);
        btnMore.setOnClickListener(this);
		coupon1.setOnClickListener(this);
		coupon2.setOnClickListener(this);
	}

	public void setCoupons(List<Coupon> coupons) {
		// Get the count of coupons to display
		int count = Math.min(coupons.size(), 2);
		
		// Set the "More ..." button either invisible or visible
		btnMore.setVisibility(coupons.size() > 2 ? VISIBLE : INVISIBLE);

		// For example, 1 coupon fills coupon1 and hides coupon2, while 0 coupons hides both.
		if (count > 0) {
			fillTeaserItem(coupon1, coupons.get(0));
			coupon1.setVisibility(VISIBLE);
			if (count > 1) {
				fillTeaserItem(coupon2, coupons.get(1));
				coupon2.setVisibility(VISIBLE);
			}
			else {
				coupon2.setVisibility(GONE);
			}
		}
		else {
			coupon1.setVisibility(GONE);
			coupon2.setVisibility(GONE);
		}
	}

	private void fillTeaserItem(MelterelTeaserItem teaser, Coupon coupon) {
		teaser.setImage(coupon.getImageUrl());
		teaser.setTitle(coupon.getTitle());
		teaser.setDistance(coupon.getDistanceRepresentation());
	}

	@Override
	public void onClick(View v) {
		// Omniture tracking
		Omniture.track("melterel", "Werbung", null);

		// Switch to coupons tab
		getContext().startActivity(Utils.getTabSwitchIntent("coupons"));
	}
}
