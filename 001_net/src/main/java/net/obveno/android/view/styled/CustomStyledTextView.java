/*
 * Sets a TextView's text from a string resource named in its XML attributes during inflation.
 */
package net.obveno.android.view.styled;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import net.obveno.android.R;

public class CustomStyledTextView extends TextView {

	public CustomStyledTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public CustomStyledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}
	
	private void init(AttributeSet attrs){
		TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.CustomStyledTextView);
		
		// Only the first true flag counts: pair 0/1 is checked before pair 2/3. With neither flag
		// set, the text from the normal attributes stays.
		if(styledAttributes.getBoolean(0, false)){
			setText(styledAttributes.getResourceId(1, 0));
		} else if(styledAttributes.getBoolean(2, false)){
			setText(styledAttributes.getResourceId(3, 0));
		}
	}

}
