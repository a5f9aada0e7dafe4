/*
 * Sets a Button's background at construction from the network id returned by a new Settings
 * instance. All three constructors run init, including the Context-only one used when building the
 * button in code.
 */
package net.obveno.android.view.styled;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import net.obveno.android.R;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledResources;

public class StyledAddPlaceButton extends Button {

	public StyledAddPlaceButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public StyledAddPlaceButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public StyledAddPlaceButton(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		Settings settings = new Settings(context);
		
		int network = settings.getNetwork();
		
		// Each of the three known network ids maps to the same btn_add_place_layout drawable. Any
		// other value matches no case and leaves the background the button already had from its
		// theme or XML.
		switch (network) {
		case StyledResources.NETWORK_ID_STUDI:
			this.setBackgroundResource(R.drawable.btn_add_place_layout);
			break;
		case StyledResources.NETWORK_ID_MEIN:
			this.setBackgroundResource(R.drawable.btn_add_place_layout);
			break;
		case StyledResources.NETWORK_ID_SCHUELER:
			this.setBackgroundResource(R.drawable.btn_add_place_layout);
			break;
		}
	}
	
}
