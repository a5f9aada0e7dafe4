/*
 * Lets an ImageView take its background and one of many images from XML attributes when inflated.
 * Both constructors call init, which reads the CustomStyledImageView styleable by position. One
 * flag/resource pair sets the background, and a chain of pairs chooses the single image.
 */
package net.obveno.android.view.styled;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.obveno.android.R;

public class CustomStyledImageView extends ImageView {

	public CustomStyledImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public CustomStyledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	private void init(AttributeSet attrs) {		
		// The numbers below are positions in the generated styleable array, so they stay correct
		// only while that array keeps its attribute order.
		TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.CustomStyledImageView);
		
		// Each flag attribute is followed by the index of its resource attribute
		if(styledAttributes.getBoolean(10, false)){
			setBackgroundResource(styledAttributes.getResourceId(11, 0));
		}
		// Image pairs are tried in a fixed order that is not index order: 0, 2, 4, 6, 12, 26, 30,
		// 28, 32, 34, 8, then 14 through 24. Only the first true flag counts. For example, with
		// flags 8 and 12 both set, resource 13 is used because 12 is checked first. The background
		// pair at 10 and 11 sits outside this chain, so it applies alongside any image.
		if(styledAttributes.getBoolean(0, false)){
			setImageResource(styledAttributes.getResourceId(1, 0));
		} else if(styledAttributes.getBoolean(2, false)){
			setImageResource(styledAttributes.getResourceId(3, 0));
		} else if(styledAttributes.getBoolean(4, false)){
			setImageResource(styledAttributes.getResourceId(5, 0));
		} else if(styledAttributes.getBoolean(6, false)){
			setImageResource(styledAttributes.getResourceId(7, 0));
		} else if(styledAttributes.getBoolean(12, false)){
			setImageResource(styledAttributes.getResourceId(13, 0));
		} else if(styledAttributes.getBoolean(26, false)){
			setImageResource(styledAttributes.getResourceId(27, 0));
		} else if(styledAttributes.getBoolean(30, false)){
			setImageResource(styledAttributes.getResourceId(31, 0));
		}  else if(styledAttributes.getBoolean(28, false)){
			setImageResource(styledAttributes.getResourceId(29, 0));
		} else if(styledAttributes.getBoolean(32, false)){
			setImageResource(styledAttributes.getResourceId(33, 0));
		}else if(styledAttributes.getBoolean(34, false)){
			setImageResource(styledAttributes.getResourceId(35, 0));
		}else if(styledAttributes.getBoolean(8, false)){
			setImageResource(styledAttributes.getResourceId(9, 0));
		}else if(styledAttributes.getBoolean(14, false)){
			setImageResource(styledAttributes.getResourceId(15, 0));
		}else if(styledAttributes.getBoolean(16, false)){
			setImageResource(styledAttributes.getResourceId(17, 0));
		}else if(styledAttributes.getBoolean(18, false)){
			setImageResource(styledAttributes.getResourceId(19, 0));
		}else if(styledAttributes.getBoolean(20, false)){
			setImageResource(styledAttributes.getResourceId(21, 0));
		}else if(styledAttributes.getBoolean(22, false)){
			setImageResource(styledAttributes.getResourceId(23, 0));
		}else if(styledAttributes.getBoolean(24, false)){
			setImageResource(styledAttributes.getResourceId(25, 0));
		}
	}
}
