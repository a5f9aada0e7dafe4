/*
 * Sets a ListView's row selector drawable at construction from the network id read through a new
 * Settings instance. All three constructors call init.
 */
package net.obveno.android.view.styled;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import net.obveno.android.R;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.StyledResources;

public class StyledListView extends ListView {

	public StyledListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public StyledListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public StyledListView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		Settings settings = new Settings(context);
		
		int network = settings.getNetwork();
		
		// Each known network id picks its own list_item_selector drawable, such as
		// studi_list_item_selector for NETWORK_ID_STUDI. An id matching no case keeps the
		// ListView's existing selector.
		switch (network) {
		case StyledResources.NETWORK_ID_STUDI:
			this.setSelector(R.drawable.studi_list_item_selector);
			break;
		case StyledResources.NETWORK_ID_MEIN:
			this.setSelector(R.drawable.mein_list_item_selector);
			break;
		case StyledResources.NETWORK_ID_SCHUELER:
			this.setSelector(R.drawable.schueler_list_item_selector);
			break;
		}
	}
	
}
