/*
 * Gives a check-in Button a network-specific background when constructed. All three constructors
 * call init, which reads the network id from a new Settings instance.
 */
package net.obveno.android.view.styled;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import net.obveno.android.R;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledResources;

public class StyledCheckinButton extends Button {

	public StyledCheckinButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public StyledCheckinButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public StyledCheckinButton(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		Settings settings = new Settings(context);
		
		int network = settings.getNetwork();
		
		// Each of the three network ids maps to its own checkin drawable, such as
		// studi_btn_checkin_platform_vz for NETWORK_ID_STUDI. Other values match no case, so the
		// existing background stays.
		switch (network) {
		case StyledResources.NETWORK_ID_STUDI:
			setBackgroundResource(R.drawable.studi_btn_checkin_platform_vz);
			break;
		case StyledResources.NETWORK_ID_MEIN:
			setBackgroundResource(R.drawable.mein_btn_checkin_platform_vz);
			break;
		case StyledResources.NETWORK_ID_SCHUELER:
			setBackgroundResource(R.drawable.schueler_btn_checkin_platform_vz);
			break;
		}
	}
	
}
