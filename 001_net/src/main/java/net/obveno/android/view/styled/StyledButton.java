/*
 * Gives a Button a network-specific background at construction. Every constructor reads the
 * network id through a new Settings instance and sets the matching drawable.
 */
package net.obveno.android.view.styled;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import net.obveno.android.R;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledResources;

public class StyledButton extends Button {

	public StyledButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public StyledButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public StyledButton(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		Settings settings = new Settings(context);
		
		int network = settings.getNetwork();
		
		// Each known network id selects its own platform button drawable; for example,
		// NETWORK_ID_MEIN gives mein_btn_platform_vz. An id matching no case leaves the background
		// from XML or the theme in place.
		switch (network) {
		case StyledResources.NETWORK_ID_STUDI:
			this.setBackgroundResource(R.drawable.studi_btn_platform_vz);
			break;
		case StyledResources.NETWORK_ID_MEIN:
			this.setBackgroundResource(R.drawable.mein_btn_platform_vz);
			break;
		case StyledResources.NETWORK_ID_SCHUELER:
			this.setBackgroundResource(R.drawable.schueler_btn_platform_vz);
			break;
		}
	}
	
}
