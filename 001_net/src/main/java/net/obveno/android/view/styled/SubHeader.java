/*
 * A RelativeLayout used as a sub-header whose clickable background depends on the network id read
 * through a new Settings instance. Both constructors call init.
 */
package net.obveno.android.view.styled;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import net.obveno.android.R;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledResources;

public class SubHeader extends RelativeLayout{
	public SubHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SubHeader(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		Settings settings = new Settings(context);
		int network = settings.getNetwork();
		// Each of the three network ids gets its own sub_header_clickable drawable. Other values
		// leave the layout's existing background.
		switch (network) {
		case StyledResources.NETWORK_ID_STUDI:
			this.setBackgroundResource(R.drawable.studi_sub_header_clickable);
			break;
		case StyledResources.NETWORK_ID_MEIN:
			this.setBackgroundResource(R.drawable.mein_sub_header_clickable);
			break;
		case StyledResources.NETWORK_ID_SCHUELER:
			this.setBackgroundResource(R.drawable.schueler_sub_header_clickable);
			break;
		}
	}
}
