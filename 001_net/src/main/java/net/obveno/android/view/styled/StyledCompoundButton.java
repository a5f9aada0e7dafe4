/*
 * Styles a CompoundButton at construction by centering its content and setting a network-specific
 * background. The network id comes from a new Settings instance, and all three constructors take
 * this path.
 */
package net.obveno.android.view.styled;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;

import net.obveno.android.R;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledResources;

public class StyledCompoundButton extends CompoundButton {

	public StyledCompoundButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public StyledCompoundButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public StyledCompoundButton(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context) {
		
		// Centering is applied before the network check, so it holds even when the id matches no
		// case.
		this.setGravity(Gravity.CENTER);
		
		Settings settings = new Settings(context);
		
		int network = settings.getNetwork();
		
		// Uses the same per-network platform drawables as StyledButton, so both kinds of button
		// look alike for a given network. An unmatched id keeps the prior background.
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
