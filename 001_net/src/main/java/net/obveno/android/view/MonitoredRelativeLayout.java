/*
 * Tracks whether the layout's height has shrunk below a remembered baseline height. onSizeChanged
 * updates the baseline and the flag, isLayoutReduced reads the flag, and resetMonitoredLayoutSize
 * makes the next size change the new baseline.
 */
package net.obveno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MonitoredRelativeLayout extends RelativeLayout {

	private int originalHeight = 0;
	private boolean isReduced = false;
	private boolean isReset = true;

	public MonitoredRelativeLayout(Context context) {
		super(context);
	}

	public MonitoredRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (isReset) {
			originalHeight = h;
			isReset = false;
		}
		// For example, with a baseline of 800 a height of 500 marks the layout reduced, and a
		// later height of 800 or more becomes the new baseline and clears the flag.
		if (h < originalHeight) {
			isReduced = true;
		} else {
			originalHeight = h;
			isReduced = false;
		}
	}

	public boolean isLayoutReduced() {
		return isReduced;
	}

	public void resetMonitoredLayoutSize() {
		isReduced = false;
		isReset = true;
	}
}
