/*
 * Searches for people by a typed term and shows the matches in a paged list, fetching ten at a
 * time from VZApiClient.SearchFriends. A new search starts from the keyboard action or the refresh
 * button; both reset offset to zero and call searchFor. Scrolling to the bottom during a touch
 * scroll or fling raises offset by ten and calls searchFor again. The loading flag stops further
 * paging while a request is pending or after the last page, and searchGeneration makes replies to
 * superseded requests return without touching the list. Tapping a row hides the keyboard and opens
 * that person's profile.
 */
package net.obveno.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import net.obveno.android.adapters.AlphabeticMapAdapter;
import net.obveno.android.adapters.JSONAdapter;
import net.obveno.android.controllers.ExceptionController;
import net.obveno.android.rpc.VZApiClient;
import net.obveno.android.tools.Activatable;
import net.obveno.android.tools.ImageRenderListener;
import net.obveno.android.tools.LoadingActivity;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.LoadingEmptyFooter;
import net.obveno.android.view.RefreshButton;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.VZCommonResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends LoadingActivity implements Activatable, AbsListView.OnScrollListener {
	private JSONAdapter listFriendsAdapater;
	private EditText search;
	private RefreshButton refreshButton;

	// result pagination
	int offset = 0;
	/**
	 * While true, onScroll will not request another page. searchFor sets it; it is cleared again
	 * by a success that does not end paging or by any error.
	 */
	private boolean loading = false;
	private LoadingEmptyFooter footerView;
	/**
	 * Holds the last state reported to onScrollStateChanged, so paging starts only while the user
	 * is touch-scrolling or flinging and not when onScroll fires in the idle state.
	 */
	private int scrollstate = SCROLL_STATE_IDLE;
	/**
	 * Incremented for each request. Every callback compares it with the value captured when its
	 * request was sent, so a reply to an older search is dropped once a newer one has started.
	 */
	private int searchGeneration = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);

		refreshButton = (RefreshButton) findViewById(R.id.refresh);
		refreshButton.setOnRefreshClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String searchTerm = search.getText().toString();
				if (searchTerm.length() > 0) {
					offset = 0;
					setLoading(true);
					loading = false;
					searchFor(searchTerm);
				}
			}
		});

		ListView listFriends = (ListView) findViewById(android.R.id.list);
		// adding footerview
		footerView = new LoadingEmptyFooter(this);
		footerView.setEmptyText(R.string.no_more_friends);
		footerView.setLoadingText(R.string.searching_friends);
		footerView.setVisibility(View.GONE);
		// The footer is added as not selectable and shows either the loading text or the
		// no-more-results text beneath the rows.
		listFriends.addFooterView(footerView, null, false);
		listFriends.setOnScrollListener(this);

		// keys, flags and viewIds are parallel arrays: the JSON key at index i is rendered into
		// the view at index i with the flag at index i. The one custom key, images, is drawn by
		// the ImageRenderListener using the small size.
		String[] keys = { "firstName", "lastName", "uniName", "images", "online" };
		int[] flags = { JSONAdapter.KEY_TYPE_DEFAULT, JSONAdapter.KEY_TYPE_DEFAULT, JSONAdapter.KEY_TYPE_DEFAULT, JSONAdapter.KEY_TYPE_CUSTOM, JSONAdapter.KEY_TYPE_BOOLEAN };
		int[] viewIds = { R.id.firstname, R.id.lastname, R.id.uni, R.id.avatar, R.id.online };
		listFriendsAdapater = new AlphabeticMapAdapter(this, R.layout.person_list_item, keys, flags,
				viewIds, "lastName");
		listFriendsAdapater.setCustomRenderListener(new ImageRenderListener(this,
				"small"));
		listFriends.setAdapter(listFriendsAdapater);
		listFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long itemid) {
				hideSoftKeyboard();
				JSONObject item = listFriendsAdapater.getItem(position);
				String userID = item.optString("userId");
				Intent intent = Utils.getViewProfileInTabIntent(userID);
				startActivity(intent);
			}

			private void hideSoftKeyboard() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
			}
		});

		search = (EditText) findViewById(R.id.search);
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				boolean enter = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					enter = true;
				}
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					enter = true;
				}
				// With a key event present, any ACTION_DOWN event counts as a submit, and so does
				// an enter key event of any action.
				if (event != null
						&& (event.getAction() == KeyEvent.ACTION_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					enter = true;
				}
				if (enter) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
					String searchTerm = search.getText().toString();
					if (searchTerm.length() > 0) {
						offset = 0;
						setLoading(true);
						loading = false;
						searchFor(searchTerm);
					}
					handled = true;
				}
				return handled;
			}
		});
	}

	private void searchFor(String searchTerm) {
		// disable loading more
		loading = true;
		// The captured generation lets the callbacks below detect that they belong to a superseded
		// search.
		final int generation = ++searchGeneration;
		footerView.setVisibility(View.VISIBLE);
		footerView.setLoading(true);
		VZApiClient.getInstance(this).SearchFriends(searchTerm, 10, offset,
				new VZRpcCallback<VZCommonResponse>() {
					@Override
					public void onSuccess(VZCommonResponse result) {
						if (generation != searchGeneration) {
							return;
						}
						footerView.setLoading(false);
						JSONArray users = result.getValues();
						// offset zero marks a fresh search, so the results replace the list; any
						// later page is appended.
						if (offset == 0) {
							listFriendsAdapater.setItems(users);
						} else {
							listFriendsAdapater.addItems(users);
						}
						setLoading(false);
						// A short page ends paging only beyond the first page. For example, at
						// offset 20 with 7 users the footer switches to its empty text and loading
						// stays true until a new search clears it. A first page of 7 users instead
						// hides the footer and clears loading.
						if (users.length() < 10 && offset > 0) {
							footerView.setEmpty(true);
							Toast
									.makeText(
											SearchActivity.this,
											"Leider konnten keine weiteren Freunde gefunden werden. ",
											Toast.LENGTH_SHORT).show();
						} else {
							footerView.setVisibility(View.GONE);
							loading = false;
						}
					}

					@Override
					public void onVZServerException(VZServerException exception) {
						if (generation != searchGeneration) {
							return;
						}
						setLoading(false);
						footerView.setLoading(false);
						footerView.setVisibility(View.GONE);
						ExceptionController.handleException(SearchActivity.this,
								ExceptionController.ERROR_SEARCH_FRIEND);
						// Undoes the step added by onScroll so the next bottom scroll asks for the
						// same page again. For example, a failure at offset 20 returns offset to
						// 10, and the retry requests 20. At offset zero nothing is subtracted.
						if (offset > 0) {
							offset -= 10;
						}
						loading = false;
					}

					@Override
					public void onRpcException(RpcException exception) {
						if (generation != searchGeneration) {
							return;
						}
						setLoading(false);
						footerView.setLoading(false);
						footerView.setVisibility(View.GONE);
						ExceptionController.handleRpcException(SearchActivity.this,
								ExceptionController.ERROR_SEARCH_FRIEND, exception);
						if (offset > 0) {
							offset -= 10;
						}
						loading = false;
					}
				});
	}

	@Override
	public void setLoading(boolean isLoading) {
		refreshButton.setLoading(isLoading);
	}

	@Override
	public void onActivate(boolean isGoingBack) {
		this.sendOmnitureTrackRequest(null);
	}

	@Override
	public void onDeactivate() {
	}

	private void sendOmnitureTrackRequest(String subSection) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// lastVisibleItem is one past the last visible index, and totalItemCount includes the
		// footer. For example, with first 0, 8 visible and a total of 8, 8 > 7, so the list is at
		// the bottom.
		int lastVisibleItem = firstVisibleItem + visibleItemCount;
		if (lastVisibleItem > (totalItemCount - 1)) {
			// is at bottom
			if ((scrollstate == SCROLL_STATE_FLING || scrollstate == SCROLL_STATE_TOUCH_SCROLL) && !loading) {
				// offset moves ahead before the request is made, and the error callbacks step it
				// back if that request fails.
				offset += 10;
				refreshButton.setLoading(true);
				String searchTerm = search.getText().toString();
				if (searchTerm.length() > 0) {
					setLoading(true);
					searchFor(searchTerm);
				}
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollstate = scrollState;
	}
}
