/*
 * Shows the user's friends in a list and filters them as the user types in a search field. load
 * clears the search, raises the loading count and asks FriendsController for the friends. Its
 * callback stores the array in allFriends and reapplies whatever term is in the field. searchFor
 * does a lowercase substring match on "android_fullname". When the new term contains the last one,
 * it filters the last results (searchFriends) instead of the full list. displayAllFriends and
 * lastSearchTerm record which of the two sets the next search starts from.
 */
package net.obveno.android;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import net.obveno.android.adapters.AlphabeticMapAdapter;
import net.obveno.android.adapters.JSONAdapter;
import net.obveno.android.controllers.FriendsController;
import net.obveno.android.tools.Activatable;
import net.obveno.android.tools.ImageRenderListener;
import net.obveno.android.tools.LoadingActivity;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.RefreshButton;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsActivity extends LoadingActivity implements Activatable {

	/**
	 * Checked against the trimmed text, so with 1 any non-blank input filters and whitespace-only
	 * input shows the full list.
	 */
	private static final int SEARCH_TERM_MIN_LENGTH = 1;

	private EditText search;
	private JSONAdapter listFriendsAdapater;
	private RefreshButton refreshButton;
	private JSONArray allFriends = new JSONArray();
	/**
	 * True while the adapter shows allFriends; while true, the next search always starts from
	 * allFriends rather than searchFriends.
	 */
	private boolean displayAllFriends = true;
	/**
	 * Result of the last filtering step, kept as the base for narrowing when the user keeps
	 * typing.
	 */
	private JSONArray searchFriends = new JSONArray();
	/**
	 * Lowercased term that produced searchFriends; it is compared against the next term in
	 * searchFor.
	 */
	private String lastSearchTerm = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.friends_activity);

		refreshButton = (RefreshButton) findViewById(R.id.refresh);
		refreshButton.setOnRefreshClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes reload=true to the controller, unlike the initial load(false) at the end
				// of onCreate.
				load(true);
				sendOmnitureTrackRequest(null);
			}
		});

		ListView listFriends = (ListView) findViewById(android.R.id.list);

		String[] from = new String[] { "android_fullname", "uniName", "images" };
		// Entries 0 and 1 keep Java's default 0; only the "images" column is marked custom and
		// drawn by the ImageRenderListener set below.
		int[] columnTypes = new int[3];
		columnTypes[2] = JSONAdapter.KEY_TYPE_CUSTOM;
		int[] to = new int[] { R.id.fullname, R.id.uni, R.id.avatar };
		listFriendsAdapater = new AlphabeticMapAdapter(this, R.layout.user_list_item, from, columnTypes, to,
				"lastName");
		listFriendsAdapater.setCustomRenderListener(new ImageRenderListener(this, "small"));

		listFriends.setAdapter(listFriendsAdapater);
		listFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long itemid) {
				// The keyboard may still be open from the search field when an entry is tapped, so
				// it is closed before the profile is opened.
				hideSoftKeyboard();
				JSONObject adapterItem = listFriendsAdapater.getItem(position);
				String userID = adapterItem.optString("userId");
				startActivity(Utils.getViewProfileInTabIntent(userID));
			}

			private void hideSoftKeyboard() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
			}
		});

		search = (EditText) findViewById(R.id.search);
		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// Reads the field itself, trimmed, instead of the callback arguments, so leading
				// and trailing spaces never affect matching.
				final String searchTerm = search.getText().toString().trim();
				if (searchTerm.length() >= SEARCH_TERM_MIN_LENGTH) {
					searchFor(searchTerm);
				}
				else {
					searchFor(null);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// True when text is inserted at position 0 without replacing anything, e.g. the
				// first character typed into an empty field.
				if (start == 0 && count == 0 && after > 0) {
					sendOmnitureTrackRequest("Search");
				}
			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});

		sendOmnitureTrackRequest(null);
		
		load(false);
	}

	private void load(boolean reload) {

		// Resets the field and search state first, so the list shown after loading is not filtered
		// by a stale term.
		clearSearch();

		// Each incLoading here is balanced by exactly one decLoading in either callback branch.
		incLoading();

		FriendsController.FriendsControllerCallback callback = new FriendsController.FriendsControllerCallback() {

			@Override
			public void onFriendsAvailable(JSONArray friends) {
				decLoading();
				allFriends = friends;
				// Forces the following searchFor to filter the freshly loaded allFriends instead
				// of results from the old list.
				displayAllFriends = true;
				String searchTerm = search.getText().toString().trim();
				searchFor(searchTerm.length() >= SEARCH_TERM_MIN_LENGTH ? searchTerm : null);
			}

			@Override
			public void onFriendsUnavailable() {
				decLoading();
			}
		};
		FriendsController.getInstance().getFriends(this, reload, callback);
	}

	private void clearSearch() {
		search.setText("");
		displayAllFriends = true;
		lastSearchTerm = "";
	}

	private void searchFor(String searchTerm) {

		if (searchTerm != null) {

			// The previous results can only be narrowed down when the new term contains the old one
			JSONArray searchItems;
			// Example: last term "an", new "ann" contains it, so only searchFriends is filtered;
			// new "ab" does not, so filtering restarts from allFriends.
			if (displayAllFriends || !searchTerm.toLowerCase().contains(lastSearchTerm)) {
				searchItems = allFriends;
			}
			else {
				searchItems = searchFriends;
			}
			displayAllFriends = false;

			String s = searchTerm.toLowerCase();

			JSONArray results = new JSONArray();
			int max = searchItems.length();
			for (int i = 0; i < max; i++) {
				JSONObject friend = searchItems.optJSONObject(i);
				if (friend != null) {
					String fullname = friend.optString("android_fullname").toLowerCase();
					if (fullname.indexOf(s) != -1) {
						Object opt = searchItems.opt(i);
						if (opt != null) {
							results.put(opt);
						}
					}
				}
			}

			listFriendsAdapater.setItems(results);
			// Stored together with lastSearchTerm so the next, longer term can narrow this set.
			searchFriends = Utils.copy(results);
			lastSearchTerm = s;
		}
		else {
			// Dropping searchFriends here means a later search must start again from allFriends.
			if (!displayAllFriends) {
				displayAllFriends = true;
				searchFriends = new JSONArray();
			}
			listFriendsAdapater.setItems(allFriends);
		}
	}

	@Override
	public void setLoading(boolean isLoading) {
		refreshButton.setLoading(isLoading);
	}

	@Override
	public void onActivate(boolean isGoingBack) {
		sendOmnitureTrackRequest(null);
	}

	@Override
	public void onDeactivate() {
	}
	
	private void sendOmnitureTrackRequest(String subSection) {
		Omniture.track("Friends", subSection, null);
	}
}
