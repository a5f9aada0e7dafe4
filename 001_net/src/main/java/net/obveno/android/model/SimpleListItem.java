/*
 * Read-only row data for a simple list: required text, two optional icon resources, an enabled
 * flag and an optional tag, with a toString that prints null fields as the word null.
 */
package net.obveno.android.model;

import com.google.gdata.util.common.base.Preconditions;

public class SimpleListItem {
	private String	text;
	private Integer	compoundIconRes;
	private Integer	iconRes;
	private boolean	isEnabled;
	private String	tag;

	public SimpleListItem(String text, Integer compoundIconRes,
			Integer iconRes, boolean isEnabled, String tag) {
		// checkNotNull throws a NullPointerException for null text, so every item has a label; the
		// icon and tag fields may stay null.
		this.text = Preconditions.checkNotNull(text);
		this.compoundIconRes = compoundIconRes;
		this.iconRes = iconRes;
		this.isEnabled = isEnabled;
		this.tag = tag;
	}

	/**
	 * Short form: the given drawable becomes the compound icon, with no image icon and no tag.
	 */
	public SimpleListItem(String text, Integer textViewDrawableRes,
			boolean isEnabled) {
		this(text, textViewDrawableRes, null, isEnabled, null);
	}

	public String getText() {
		return text;
	}

	public Integer getCompoundIconRes() {
		return compoundIconRes;
	}

	public Integer getIconRes() {
		return iconRes;
	}

	public boolean isEnabled() {
		return isEnabled;
	}

	public String getTag() {
		return tag;
	}

	@Override
	public String toString() {
		return "[text: "
				+ text
				+ ", iconRes: "
				+ (compoundIconRes == null ? "null" : compoundIconRes)
				+ ", imageRes: " + (iconRes == null ? "null" : iconRes)
				+ ", isEnabled: " + isEnabled + ", tag: "
				+ (tag == null ? "null" : tag) + "]";
	}
}
