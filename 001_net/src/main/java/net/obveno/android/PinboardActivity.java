/*
 * Shows one user's pinboard as a paged list and lets the viewer write entries and delete the ones
 * they may remove. load(intent) reads the user ID, builds a PinboardController and starts
 * loadFirstEntries. That request's success callback fills the adapter and attaches the scroll
 * listener once, after which reaching the list end asks the controller for more. Writing and
 * deleting go through VZApiClient behind progress dialogs. The ID of the entry to delete is kept
 * in a field shared by the long-press handler, the confirmation dialog and the delete callback.
 */
package net.obveno.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import net.obveno.android.adapters.JSONAdapter;
import net.obveno.android.controllers.ExceptionController;
import net.obveno.android.controllers.PinboardController;
import net.obveno.android.controllers.ProfileController;
import net.obveno.android.dialogs.ConfirmationDialog;
import net.obveno.android.dialogs.ProgressDialog;
import net.obveno.android.dialogs.TextInputDialog;
import net.obveno.android.model.PinboardEntryEqualsPredicate;
import net.obveno.android.rpc.VZApiClient;
import net.obveno.android.tools.ImageRenderListener;
import net.obveno.android.tools.LoadingActivity;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.LoadingEmptyFooter;
import net.obveno.android.view.RefreshButton;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.VZCommonResponse;

import org.json.JSONObject;

public class PinboardActivity extends LoadingActivity implements AbsListView.OnScrollListener,
		TextInputDialog.TextInputDialogListener {

	/**
	 * Intent extra keys read by load; when the writable flag is absent it defaults to true, so the
	 * write button is shown.
	 */
	public static final String EXTRA_USERID = "userID";
	public static final String EXTRA_PINBOARD_WRITABLE = "writable";
	public static final String EXTRA_HEADER_TEXT = "headerText";

	/**
	 * Dialog ID shared by showDialog, onCreateDialog and dismissDialog for the entry-writing
	 * dialog.
	 */
	private static final int DIALOG_WRITE_ENTRY = 1;

	private String userID;
	/**
	 * When true, any entry may be long-pressed for deletion; otherwise only entries whose userId
	 * is the viewer's own.
	 */
	private boolean isMyPinboard;

	private PinboardController pinboardController;

	JSONAdapter pinboardAdapter;

	private RefreshButton refreshButton;
	private LoadingEmptyFooter footerView;
	private View writeEntryButton;

	/**
	 * A new dialog is built for each submission in onTextInputDialogOk, and the callback dismisses
	 * whichever one is current.
	 */
	private ProgressDialog addPinboardEntryProgressDialog;

	/**
	 * Every outcome dismisses the progress dialog first; a positive result reloads from the first
	 * page so the new entry appears.
	 */
	VZRpcCallback<VZCommonResponse> addPinboardEntryCallback = new VZRpcCallback<VZCommonResponse>() {

		@Override
		public void onVZServerException(VZServerException e) {
			addPinboardEntryProgressDialog.dismiss();
			ExceptionController.handleException(PinboardActivity.this, ExceptionController.ERROR_ADD_TO_PINBOARD);
		}

		@Override
		public void onSuccess(VZCommonResponse result) {
			addPinboardEntryProgressDialog.dismiss();
			if (result.getSimpleResultAsBoolean()) {
				Toast.makeText(PinboardActivity.this, R.string.pinboard_added, Toast.LENGTH_SHORT).show();
				loadFirstEntries();
			} else {
				Toast.makeText(PinboardActivity.this, R.string.pinboard_not_added, Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onRpcException(RpcException e) {
			addPinboardEntryProgressDialog.dismiss();
			ExceptionController.handleRpcException(PinboardActivity.this, ExceptionController.ERROR_ADD_TO_PINBOARD, e);
		}
	};

	private ProgressDialog deletePinboardEntryProgressDialog;
	private ConfirmationDialog confirmDeleteDialog;
	private boolean scrollingAlreadySetUp;
	/**
	 * Holds the long-pressed entry's commentId until the confirm listener and the delete success
	 * callback use it; -1 there means no delete is pending.
	 */
	private int deletingEntryID;

	VZRpcCallback<VZCommonResponse> deletePinboardEntryCallback = new VZRpcCallback<VZCommonResponse>() {

		@Override
		public void onVZServerException(VZServerException e) {
			deletePinboardEntryProgressDialog.dismiss();
			ExceptionController.handleException(PinboardActivity.this, ExceptionController.ERROR_DELETE_FROM_PINBOARD);
		}

		@Override
		public void onSuccess(VZCommonResponse result) {
			deletePinboardEntryProgressDialog.dismiss();
			if (result.getSimpleResultAsBoolean()) {
				Toast.makeText(PinboardActivity.this, R.string.pinboard_deleted, Toast.LENGTH_SHORT).show();
				// Removes the entry with the matching ID from the adapter, then sets the footer's
				// empty state from the remaining count and tells the controller an item is gone.
				pinboardAdapter.remove(new PinboardEntryEqualsPredicate(deletingEntryID));
				footerView.setEmpty(pinboardAdapter.getCount() == 0);
				pinboardController.itemHasBeenRemoved();
			} else {
				Toast.makeText(PinboardActivity.this, R.string.pinboard_not_deleted, Toast.LENGTH_LONG)
						.show();
			}
			// Reset whether or not the server accepted the delete.
			deletingEntryID = -1;
		}

		@Override
		public void onRpcException(RpcException e) {
			deletePinboardEntryProgressDialog.dismiss();
			ExceptionController.handleException(PinboardActivity.this, ExceptionController.ERROR_DELETE_FROM_PINBOARD);
		}
	};

	/**
	 * Replaces the adapter contents instead of appending, and only then enables scroll-driven
	 * paging, so no extra page is requested before the first page arrives.
	 */
	PinboardLoadCallback loadFirstCallback = new PinboardLoadCallback() {

		@Override
		public void onSuccess(VZCommonResponse result) {
			setLoading(false);
			footerView.setEmpty(result.getCount() == 0);
			pinboardAdapter.setItems(result.getValues());
			setupScrolling();
		}
	};
	/**
	 * Appends only when the page holds entries; an empty page leaves the list unchanged.
	 */
	private PinboardLoadCallback loadAdditionalCallback = new PinboardLoadCallback() {

		@Override
		public void onSuccess(VZCommonResponse result) {
			setLoading(false);
			if (result.getCount() > 0)
				pinboardAdapter.addItems(result.getValues());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pinboard_activity);

		// Refresh re-runs load with the current intent, which builds a fresh controller and
		// reloads the first page.
		refreshButton = (RefreshButton) findViewById(R.id.refresh);
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				load(getIntent());
			}
		});

		writeEntryButton = findViewById(R.id.write_pinboard_entry);
		writeEntryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(DIALOG_WRITE_ENTRY);
			}
		});

		final ListView list = (ListView) findViewById(android.R.id.list);

		footerView = new LoadingEmptyFooter(this);
		footerView.setEmptyText(R.string.pinboard_empty);
		// The footer is added as non-selectable and carries the loading and empty states.
		list.addFooterView(footerView, null, false);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// The clicked entry's userId opens that user's profile; positions without an entry
				// are skipped.
				final JSONObject entry = pinboardAdapter.getItem(position);
				if (entry != null) {
					final String userID = entry.optString("userId");
					if (userID != null)
						startActivity(Utils.getViewProfileInTabIntent(userID));
				}
			}
		});

		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				boolean handled = false;

				final JSONObject entry = pinboardAdapter.getItem(position);
				if (entry != null) {
					final String commentUserID = entry.optString("userId");
					// Returning false when deletion isn't allowed leaves the long press unhandled.
					if (isMyPinboard
							|| ProfileController.getInstance().isMyUserID(PinboardActivity.this, commentUserID)) {
						deletingEntryID = entry.optInt("commentId");
						confirmDeleteDialog.show();
						handled = true;
					}
				}
				return handled;
			}
		});

		// from and to are paired by index: the first four keys use default binding, while "images"
		// uses the custom renderer set below and is drawn into the avatar view.
		final String[] from = new String[] { "android_fullname", "content",
				"createTime", "uniName", "images" };
		final int[] to = new int[] { R.id.fullname, R.id.content, R.id.created, R.id.uni, R.id.avatar };

		pinboardAdapter = new JSONAdapter(this, R.layout.pinboard_list_item, from,
				new int[] { JSONAdapter.KEY_TYPE_DEFAULT, JSONAdapter.KEY_TYPE_DEFAULT, JSONAdapter.KEY_TYPE_DEFAULT, JSONAdapter.KEY_TYPE_DEFAULT, JSONAdapter.KEY_TYPE_CUSTOM }, to);
		Context applicationContext = getBaseContext();
		Settings settings = new Settings(applicationContext);
		int width = settings.getDisplayWidth();
		// The display width comes from Settings and is passed to the adapter together with this
		// class name when ads are enabled.
		pinboardAdapter.enableAd(getBaseContext(), width, 3, getClass().getName());

		pinboardAdapter.setCustomRenderListener(new ImageRenderListener(this, "small"));
		list.setAdapter(pinboardAdapter);

		// Deletes the entry stored in deletingEntryID, records the tracking event and reloads the
		// first page.
		final View.OnClickListener confirmListener = new View.OnClickListener() {
			
			public void onClick(View v) {
				deleteEntry(deletingEntryID);
				sendOmnitureTrackRequest("DeleteBoardMessage", "event18");
				loadFirstEntries();
			}
		};

		confirmDeleteDialog = new ConfirmationDialog(this, R.string.pinboard_delete_title,
				R.string.confirm_pinboard_delete, confirmListener);

		load(getIntent());

		sendOmnitureTrackRequest("Board", null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent is needed because the refresh button calls load(getIntent()), which must see
		// the new user.
		setIntent(intent);
		load(intent);

		sendOmnitureTrackRequest("Board", null);
	}

	public void load(Intent intent) {

		// Without a user ID the screen switches to the home tab and leaves the controller and the
		// list as they were.
		userID = intent.getStringExtra(EXTRA_USERID);
		if (userID == null) {
			// no user given: switch to the home tab instead
			startActivity(Utils.getTabSwitchIntent("home"));
		} else {
			isMyPinboard = ProfileController.getInstance().isMyUserID(this, userID);
			final boolean pinboardWritable = intent.getBooleanExtra(EXTRA_PINBOARD_WRITABLE, true);
			if (pinboardWritable)
				writeEntryButton.setVisibility(View.VISIBLE);
			else
				writeEntryButton.setVisibility(View.GONE);

			final String headerText = intent.getStringExtra(EXTRA_HEADER_TEXT);
			final TextView headerView = (TextView) findViewById(R.id.header_text);
			headerView.setText(headerText);

			// Each load gets a new controller bound to this user ID, so its paging starts over.
			pinboardController = new PinboardController(this, userID);
			loadFirstEntries();
		}
	}

	private void loadFirstEntries() {
		// The list is cleared before the request so the old user's entries don't stay visible
		// while loading.
		setLoading(true);
		pinboardAdapter.clear();
		pinboardController.load(loadFirstCallback);
	}

	private void loadAdditionalEntries() {
		// The controller's return value decides whether the indicator shows, because it may start
		// no request.
		final boolean isLoading = pinboardController.loadAdditional(loadAdditionalCallback);
		setLoading(isLoading);
	}

	void setupScrolling() {
		// attach the scroll listener only once, after the first load
		if (!scrollingAlreadySetUp) {
			scrollingAlreadySetUp = true;
			ListView list = (ListView) findViewById(android.R.id.list);
			list.setOnScrollListener(this);
		}
	}

	/**
	 * Fires once the last row, the footer, is visible: with first 1, visible 10 and total 11 (ten
	 * entries plus the footer), 11 > 10, so more entries are requested. It may run on every scroll
	 * event in that state, so the controller must ignore repeated requests.
	 */
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		int lastVisibleItem = firstVisibleItem + visibleItemCount;
		if (lastVisibleItem > totalItemCount - 1) {
			loadAdditionalEntries();
		}
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Passes the scroll state to the adapter.
		pinboardAdapter.onScrollStateChanged(view, scrollState);
	}

	/**
	 * The footer and the refresh button always show the same loading state.
	 */
	public void setLoading(boolean isLoading) {
		footerView.setLoading(isLoading);
		refreshButton.setLoading(isLoading);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_WRITE_ENTRY:
			// Built once by the activity's managed-dialog mechanism, with this activity as the
			// listener for OK and Cancel.
			return new TextInputDialog(this, R.string.pinboard, R.string.add_to_pinboard, 1000, this);
		}
		return super.onCreateDialog(id);
	}

	public void onTextInputDialogCancel() {
		dismissDialog(DIALOG_WRITE_ENTRY);
	}

	/**
	 * Posts the comment to the pinboard of the current userID; addPinboardEntryCallback handles
	 * the reply.
	 */
	public void onTextInputDialogOk(String comment) {
		addPinboardEntryProgressDialog = new ProgressDialog(this, R.string.progress_adding_pinboard);
		addPinboardEntryProgressDialog.show();
		VZApiClient.getInstance(this).addPinboardEntry(userID, comment, addPinboardEntryCallback);
		sendOmnitureTrackRequest("WriteBoardMessage", "event17");
	}

	protected void deleteEntry(int commentID) {
		// A new progress dialog per delete, dismissed by deletePinboardEntryCallback on every
		// outcome.
		deletePinboardEntryProgressDialog = new ProgressDialog(this, R.string.progress_deleting_pinboard);
		deletePinboardEntryProgressDialog.show();
		VZApiClient.getInstance(this).deletePinboardEntry(userID, commentID, deletePinboardEntryCallback);
	}

	private void sendOmnitureTrackRequest(String subSection, String event) {
		// The section is worked out on each call from the current userID, so it follows changes
		// made by onNewIntent.
		String section = ProfileController.getInstance().isMyUserID(this, userID) ? "MyProfile"
				: "Profile";
		Omniture.track(section, subSection, event);
	}

	/**
	 * Error handling shared by the first-page and next-page loads: both errors clear the loading
	 * state before reporting, and subclasses supply only onSuccess.
	 */
	private abstract class PinboardLoadCallback implements VZRpcCallback<VZCommonResponse> {

		public void onRpcException(RpcException e) {
			setLoading(false);
			ExceptionController.handleRpcException(PinboardActivity.this, ExceptionController.ERROR_LOAD_PINBOARD, e);
		}

		public void onVZServerException(VZServerException e) {
			setLoading(false);
			ExceptionController.handleException(PinboardActivity.this, ExceptionController.ERROR_LOAD_PINBOARD);
		}
	}

}
