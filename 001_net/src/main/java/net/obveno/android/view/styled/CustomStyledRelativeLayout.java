/*
 * Gives a RelativeLayout a background chosen from XML attributes. The two attribute-taking
 * constructors run init, while the Context-only constructor skips it and leaves the background
 * unchanged.
 */
package net.obveno.android.view.styled;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import net.obveno.android.R;

public class CustomStyledRelativeLayout extends RelativeLayout {

	public CustomStyledRelativeLayout(Context context) {
		super(context);
	}

	public CustomStyledRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public CustomStyledRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	private void init(AttributeSet attrs) {		
		TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.CustomStyledRelativeLayout);
		
		// All three flag/resource pairs write the same background and are applied in the order 0,
		// 2, 4, so the last true flag wins. With flags 0 and 4 both true, the resource at index 5
		// is the one shown.
		if(styledAttributes.getBoolean(0, false)){
			setBackgroundResource(styledAttributes.getResourceId(1, 0));
		}
		if(styledAttributes.getBoolean(2, false)){
			setBackgroundResource(styledAttributes.getResourceId(3, 0));
		}
		if(styledAttributes.getBoolean(4, false)){
			setBackgroundResource(styledAttributes.getResourceId(5, 0));
		}
	}

}
