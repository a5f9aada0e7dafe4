/*
 * An ImageView that switches between an off image and an on image each time toggle is called. init
 * reads the network id and a style name. For the chat on/off style, it fills the two image ids for
 * that network and toggles once. Index 0 of imageResourceIds holds the off image and index 1 the
 * on image, and isToggled chooses between them.
 */
package net.obveno.android.view.styled;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.obveno.android.R;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledResources;

public class StyledToggleView extends ImageView{

	public static final String TOGGLE_CHAT_ON_OFF = "chat_on_off";
	private int[] imageResourceIds;
	private boolean isToggled;
	private int network;

	public StyledToggleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public StyledToggleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		this.network = new Settings(context).getNetwork();
		// Starts true so that the single toggle in init flips it to false and shows the off image
		// at index 0.
		this.isToggled = true;
		this.imageResourceIds = new int[2];
		TypedArray styledAttributes = getContext().obtainStyledAttributes(attrs, R.styleable.StyledToggleView);
		String style = styledAttributes.getString(0);
		// With no style, or any other style name, both ids stay 0 and init sets no image.
		if(style!=null){
			if(style.equals(TOGGLE_CHAT_ON_OFF)){
				setImageResourceIdsForChatOnOff(network);
				this.toggle();
			}
		}
	}

	private void setImageResourceIdsForChatOnOff(int network) {
		switch (network) {
		case StyledResources.NETWORK_ID_STUDI:
			imageResourceIds[0] = R.drawable.studi_chat_off;
			imageResourceIds[1] = R.drawable.studi_chat_on;
			break;
		case StyledResources.NETWORK_ID_MEIN:
			imageResourceIds[0] = R.drawable.mein_chat_off;
			imageResourceIds[1] = R.drawable.mein_chat_on;
			break;
		case StyledResources.NETWORK_ID_SCHUELER:
			imageResourceIds[0] = R.drawable.schueler_chat_off;
			imageResourceIds[1] = R.drawable.schueler_chat_on;
			break;

		}
	}

	/**
	 * Flips the state before choosing the image, so the shown image matches what isToggled returns
	 * afterwards.
	 */
	public void toggle(){
		isToggled = !isToggled;
		setImageResource(isToggled ? imageResourceIds[1] : imageResourceIds[0]);
	}

	public boolean isToggled() {
		return isToggled;
	}
	
}
