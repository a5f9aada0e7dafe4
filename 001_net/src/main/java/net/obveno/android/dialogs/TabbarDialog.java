/*
 * Edits the tab bar of a VZTabActivity in two steps inside one list. prepareDialog must run after
 * onCreate has built the adapter. It fills the list with add, remove and replace, each enabled
 * according to the selected tab and the tabs still available. The first click picks an operation:
 * add and replace then swap the list for the available tabs and wait for a second click, while
 * remove reports at once. The result goes to OnTabConfigurationChangedListener, and the dialog is
 * then dismissed.
 */
package net.obveno.android.dialogs;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.gdata.util.common.base.Preconditions;

import java.util.List;

import net.obveno.android.R;
import net.obveno.android.adapters.SimpleListAdapter;
import net.obveno.android.model.SimpleListItem;
import net.obveno.android.tools.StyledResources;
import net.obveno.android.view.tabs.VZTabActivity;
import net.obveno.android.view.tabs.VZTabInfo;

public class TabbarDialog extends FancyDialog implements AdapterView.OnItemClickListener {

	public static final int DIALOG_ID = 3;
	
	/**
	 * Operation not chosen yet, so the next click picks one.
	 */
	public static final int NONE = -1;
	/**
	 * These values equal the list positions of the three items built in initAdapterItems, so a
	 * clicked position is stored directly as the operation.
	 */
	public static final int TABBAR_ITEM_ADD = 0;
	public static final int TABBAR_ITEM_REMOVE = 1;
	public static final int TABBAR_ITEM_REPLACE = 2;

	public interface OnTabConfigurationChangedListener {
		void onConfigurationChanged(int operation, String whichTab,
				int position);
	}

	private OnTabConfigurationChangedListener listener;

	private VZTabActivity parent;
	private VZTabInfo tabInfo;
	/**
	 * Location of the selected tab in the tab host; added or replacing tabs are placed one
	 * location after it.
	 */
	private int selectedTabPosition;
	private String selectedTab;
	private int operation;
	private SimpleListAdapter adapter;

	public TabbarDialog(VZTabActivity parent, VZTabInfo tabInfo,
			OnTabConfigurationChangedListener listener) {
		super(parent, StyledResources.getDialogTheme(parent));
		this.parent = parent;
		this.tabInfo = tabInfo;
		this.listener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tabbar_dialog);

		adapter = new SimpleListAdapter(getContext(),
				R.layout.tabbar_dialog_item);

		ListView lv = (ListView) findViewById(android.R.id.list);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);
	}

	public void prepareDialog(String selectedTab) {
		// Throws IllegalArgumentException for a null or empty tag.
		Preconditions.checkArgument(!TextUtils.isEmpty(selectedTab));
		initDialog(selectedTab);
		initAdapterItems();
		setDialogTitle();
	}

	private void initDialog(String selectedTab) {
		// Reset on each preparation, so a reused dialog starts again at the first step with the
		// default title.
		operation = NONE;
		this.selectedTab = selectedTab;
		selectedTabPosition = parent.getTabHost().getTabLocation(selectedTab);
	}

	private void initAdapterItems() {
		// "more" accepts no additions, and an add needs at least one unused tab; "home" and "more"
		// cannot be removed. Replace needs both, so for "home" with free tabs only add is enabled.
		boolean isAddable = !selectedTab.equals("more")
				&& tabInfo.getAvailableTabs().size() > 0;
		boolean isRemovable = !selectedTab.equals("home")
				&& !selectedTab.equals("more");
		boolean isReplaceable = isAddable && isRemovable;

		Resources resources = parent.getResources();
		
		adapter.clear();
		adapter.add(new SimpleListItem(resources.getString(R.string.tabbar_dialog_add),
				Integer.valueOf(isAddable ? R.drawable.tabbar_add : R.drawable.tabbar_add_disabled), isAddable));
		adapter.add(new SimpleListItem(resources.getString(R.string.tabbar_dialog_remove),
				Integer.valueOf(isRemovable ? R.drawable.tabbar_remove : R.drawable.tabbar_remove_disabled), isRemovable));
		adapter.add(new SimpleListItem(resources.getString(R.string.tabbar_dialog_replace),
				Integer.valueOf(isReplaceable ? R.drawable.tabbar_replace : R.drawable.tabbar_replace_disabled), isReplaceable));
		adapter.notifyDataSetChanged();
	}

	private void setDialogTitle() {
		switch (operation) {
		case TABBAR_ITEM_ADD:
			setTitle(R.string.tabbar_dialog_add);
			break;
		case TABBAR_ITEM_REPLACE:
			setTitle(R.string.tabbar_dialog_replace);
			break;
		default:
			setTitle(R.string.tabbar_dialog_title);
		}
	}

	/**
	 * The parent parameter hides the activity field, and the body uses neither of them.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {

		// The first click selects the operation, a second one the tab for add/replace
		if (operation == NONE) {
			// Reached only while no operation is chosen, so the position is the item index 0 to 2
			// of the operation list.
			operation = position;
			// For add or replace the list now shows tabs, and this click ends here.
			if (fillAdapterForOperation(operation)) {
				return;
			}
		}

		switch (operation) {
		case TABBAR_ITEM_ADD:
		case TABBAR_ITEM_REPLACE:
			// On the second click the position indexes the tab list, and the item's tag names the
			// chosen tab.
			SimpleListItem item = (SimpleListItem) adapter.getItem(position);
			// Example: with the selected tab at location 2, the added tab is reported for location
			// 3.
			fireOnConfigurationChanged(operation, item.getTag(),
					selectedTabPosition + 1);
			break;
		case TABBAR_ITEM_REMOVE:
			// Remove needs no second step and reports the selected tab at its own location.
			fireOnConfigurationChanged(operation, selectedTab,
					selectedTabPosition);
			break;
		}

		dismiss();
	}

	private boolean fillAdapterForOperation(int operation) {
		if ((operation != TABBAR_ITEM_ADD) && (operation != TABBAR_ITEM_REPLACE)) {
			return false;
		}

		List<String> availableTabs = tabInfo.getAvailableTabs();
		int size = availableTabs.size();
		// Throws IllegalStateException if no tab is free, which is the case where add and replace
		// are shown disabled.
		Preconditions.checkState(size > 0);

		adapter.clear();
		for (int i = 0; i < size; ++i) {
			String tag = availableTabs.get(i);
			adapter.add(new SimpleListItem(tabInfo.getTabName(tag), Integer.valueOf(tabInfo
					.getTabDrawable(tag)), null, true, tag));
		}
		adapter.notifyDataSetChanged();

		// The title switches to the chosen operation's name now that the list shows tabs.
		setDialogTitle();

		return true;
	}

	private void fireOnConfigurationChanged(int operation, String tag,
			int position) {

		// A null listener or a missing tag drops the event silently; onItemClick still dismisses
		// the dialog afterwards.
		if (listener == null || tag == null || tag.length() == 0) {
			return;
		}

		listener.onConfigurationChanged(operation, tag, position);
	}
}
