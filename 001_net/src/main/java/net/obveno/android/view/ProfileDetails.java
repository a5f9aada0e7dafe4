/*
 * Lists profile captions and values in a ListView through ProfileDetailsAdapter. setProfileData
 * takes parallel arrays of caption IDs and values and drops pairs whose value is empty. It strips
 * carriage returns from plain values and hands the rest to the adapter, throwing
 * IllegalArgumentException when the array lengths differ.
 */
package net.obveno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.obveno.android.R;
import net.obveno.android.adapters.ProfileDetailsAdapter;
import net.obveno.android.tools.LinkifyText;
import net.obveno.android.tools.Utils;

public class ProfileDetails extends LinearLayout {
	
	private ProfileDetailsAdapter adapter;

	public ProfileDetails(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ProfileDetails(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.profile_details, this, true);

		ListView list = (ListView) findViewById(R.id.list);
		adapter = new ProfileDetailsAdapter(getContext(), R.layout.profile_details_list_item);
		list.setAdapter(adapter);
	}
	
	public void setProfileData(int[] captionIDs, CharSequence[] values) {
		if (values.length == captionIDs.length) {
			List<Integer> lCaptionIDs = new ArrayList<Integer>();
			List<CharSequence> lValues = new ArrayList<CharSequence>();
			// A caption is kept or dropped together with its value, so both lists stay aligned.
			// For example, captions {a, b, c} with values {"x", "", "y\r\nz"} give {a, c} and
			// {"x", "y\nz"} if Utils.isEmpty treats the second value as empty.
			for (int i = 0, max = values.length; i < max; i++) {
				CharSequence value = values[i];
				if(!Utils.isEmpty(value)) {
					lCaptionIDs.add(captionIDs[i]);
					// Linkified values are kept as they are, plain ones lose carriage returns
					if ( value instanceof LinkifyText ) {
						lValues.add(value);
					} else {
						lValues.add(value.toString().replaceAll("\r",""));
					}
				}
			}
			adapter.setProfileData(lCaptionIDs.toArray(new Integer[]{}), lValues.toArray(new CharSequence[]{}));			
		} else {
			throw new IllegalArgumentException("captionIDs and values must have the same length!");
		}
	}

	public void setTitle(int resTitle) {
		((TextView) findViewById(R.id.title)).setText(resTitle);
	}

	/**
	 * Counts what the adapter holds after filtering, which can be fewer than the values passed in.
	 */
	public int getProfileDataCount() {
		return adapter.getCount();
	}
}
