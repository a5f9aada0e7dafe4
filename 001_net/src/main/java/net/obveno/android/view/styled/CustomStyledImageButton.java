/*
 * Applies an optional background and an optional image to an ImageButton from XML attributes as it
 * is inflated. Both constructors call init, which reads the CustomStyledImageButton styleable.
 */
package net.obveno.android.view.styled;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageButton;

import net.obveno.android.R;

public class CustomStyledImageButton extends ImageButton {

	public CustomStyledImageButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public CustomStyledImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	private void init(AttributeSet attrs) {		
		TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.CustomStyledImageButton);
		
		// Index 0 is the background flag and index 1 is its resource. An unset flag reads as
		// false, so the button keeps the background it got from its normal attributes.
		if(styledAttributes.getBoolean(0, false)){
			setBackgroundResource(styledAttributes.getResourceId(1, 0));
		}
		// The image pair at 2 and 3 is checked separately from the background pair, so both can
		// apply.
		if(styledAttributes.getBoolean(2, false)){
			setImageResource(styledAttributes.getResourceId(3, 0));
		}
	}
}
