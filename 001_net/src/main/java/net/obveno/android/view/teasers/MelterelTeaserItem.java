/*
 * Every constructor runs init, which gives the row the clickable drawable, makes it focusable,
 * pads it and inflates its child views. The three setters then only forward values to those
 * children, with the logo loaded from its URL through Utils.setImage.
 */
package net.obveno.android.view.teasers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.obveno.android.R;
import net.obveno.android.tools.StyledResources;
import net.obveno.android.tools.Utils;

/**
 * One clickable coupon row with a logo, a name and a distance, inflated from melterel_teaser_item.
 */
public class MelterelTeaserItem extends RelativeLayout {

	private ImageView image;
	private TextView title;
	private TextView distance;
	
	public MelterelTeaserItem(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		init();
	}
	
	public MelterelTeaserItem(Context pContext) {
		super(pContext);
		init();
	}
	
	public void init() {
		setBackgroundResource(new StyledResources(getContext()).getDrawableId("clickable"));
		setFocusable(true);
		// Padding is 1 pixel on the left, top and right and 3 pixels at the bottom.
		setPadding(1, 1, 1, 3);
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.melterel_teaser_item, this, true);
		image = (ImageView) findViewById(R.id.logo);
		title = (TextView) findViewById(R.id.name);
		distance = (TextView) findViewById(R.id.distance);
	}

	public void setImage(String imageUrl) {
		Utils.setImage(getContext(), image, imageUrl);
	}

	public void setTitle(String title) {
		this.title.setText(title);
	}

	public void setDistance(String distance) {
		this.distance.setText(distance);
	}
}
