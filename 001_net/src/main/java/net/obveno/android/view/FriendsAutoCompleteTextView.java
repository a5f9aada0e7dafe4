package net.obveno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import net.obveno.android.tools.Utils;

import org.json.JSONObject;

/**
 * Autocompletion for friends name.
 */
public class FriendsAutoCompleteTextView extends AutoCompleteTextView implements AdapterView.OnItemClickListener {
	private String selectedFriendID;

	/**
	 * Text is valid when it equals the display name of any adapter item; with no adapter
	 * everything passes.
	 */
	private Validator friendValidator = new Validator() {
		@Override
		public boolean isValid(CharSequence text) {
			if (getAdapter() == null) {
				return true;
			}
			if (text == null) {
				return false;
			}
			
			String fullname = text.toString();
			for (int i = 0, max = getAdapter().getCount(); i < max; i++) {
				Object item = getAdapter().getItem(i);
				if (fullname.equals(convertSelectionToString(item).toString())) {
					return true;
				}
			}
			return false;
		}
		
		@Override
		public CharSequence fixText(CharSequence invalidText) {
			// An invalid name drops the chosen ID and returns null text, so the selection cannot
			// outlive its name.
			selectedFriendID = null;
			return null;
		}
	};

	public FriendsAutoCompleteTextView(Context context) {
		super(context);
		init();
	}

	public FriendsAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FriendsAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		selectedFriendID = null;
		setOnItemClickListener(this);
	}
	
	/**
	 * Enable or disable friends full name validation.
	 * 
	 * @param enabled true if validation is enabled.
	 */
	public void setValidationEnabled(boolean enabled) {
		if (enabled) {
			setValidator(friendValidator);
		} else {
			setValidator(null);
		}
	}

	@Override
	protected CharSequence convertSelectionToString(Object selectedItem) {
		// Non-JSON items render as an empty string, which no typed name other than "" can match.
		return selectedItem instanceof JSONObject? Utils.concat((JSONObject)selectedItem, ' ', "firstName", "lastName") : ""; //$NON-NLS-1$
	}

	@Override
	public void onItemClick(AdapterView<?> a, View view, int position, long id) {
		// Only JSON items set an ID; otherwise the earlier selection is kept.
		Object item = getAdapter().getItem(position);
		if (item instanceof JSONObject) {
			selectedFriendID = ((JSONObject)item).optString("userId"); //$NON-NLS-1$
		}
	}

	/**
	 * Returns user ID of selected friend.
	 * 
	 * @return user ID
	 */
	public String getSelectedFriendID() {
		return selectedFriendID;
	}

	/**
	 * Set user ID of selected friend.
	 * 
	 * @param _selectedFriendID user ID
	 */
	public void setSelectedFriendID(String _selectedFriendID) {
		selectedFriendID = _selectedFriendID;
	}

	/**
	 * Set selected friend information.
	 * 
	 * @param id user id
	 * @param fullname full name
	 */
	public void setSelectedFriend(String id, String fullname) {
		selectedFriendID = id;
		setText(fullname);
	}
}
