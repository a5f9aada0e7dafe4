/*
 * Shows the user's feed in a list that loads more entries as the user scrolls to the end. Each
 * feed page is fetched through FeedController, and then a CommentsListController loads comments
 * for that page, keyed by the page's sig index. Only after both arrive are the items set in
 * FeedAdapter or appended to it. A long press stores the item's guid, sender and permissions in
 * fields. onPrepareDialog, the delete confirmation and the action-dialog callbacks all read those
 * fields. Photo taking and selection run through startActivityForResult, and onActivityResult
 * forwards the result to the photo upload tab.
 */
package net.obveno.android;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;

import net.obveno.android.adapters.FeedAdapter;
import net.obveno.android.controllers.CommentsListController;
import net.obveno.android.controllers.ExceptionController;
import net.obveno.android.controllers.FeedController;
import net.obveno.android.dialogs.ConfirmationDialog;
import net.obveno.android.dialogs.FancyDialog;
import net.obveno.android.dialogs.GrapevineActionDialog;
import net.obveno.android.dialogs.PhotoActionDialog;
import net.obveno.android.dialogs.ProgressDialog;
import net.obveno.android.rpc.GrapevineCallback;
import net.obveno.android.rpc.VZApiClient;
import net.obveno.android.tools.Activatable;
import net.obveno.android.tools.LoadingActivity;
import net.obveno.android.tools.Omniture;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.LoadingEmptyFooter;
import net.obveno.android.view.RefreshButton;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.Comments;
import net.obveno.api.client.response.Feed;

import org.json.JSONArray;
import org.json.JSONObject;

public class GrapevineActivity extends LoadingActivity implements PhotoActionDialog.PhotoActionDialogListener,
	GrapevineActionDialog.GrapevineActionDialogListener, AdapterView.OnItemLongClickListener,
	AdapterView.OnItemClickListener, Activatable {

	static final String TAG = GrapevineActivity.class.getSimpleName();

	/**
	 * Request codes matched in onActivityResult to tell a camera result from a gallery result.
	 */
	static final int ACTIVITY_REQUEST_PHOTO_TAKE = 1;
	static final int ACTIVITY_REQUEST_PHOTO_SELECT = 2;

	/**
	 * Own id for the delete confirmation, handled in onCreateDialog next to the DIALOG ids of the
	 * dialog classes.
	 */
	private static final int CONFIRMATION_DIALOG_ID = 453;

	/**
	 * Passed to every CommentsListController created for a feed page.
	 */
	private static final int MAX_COMMENTS = 2;

	private LoadingEmptyFooter footerView;
	private EditText writeStatusUpdate;
	private ImageView photoButton;
	private ImageView tickerButton;
	private RefreshButton refreshButton;
	private FeedController feedController;
	private FeedAdapter feedListAdapter;
	private ListView feedList;
	/**
	 * Makes setupScrolling install its listener only once, after the first successful load.
	 */
	private boolean scrollingAlreadySetUp;
	/**
	 * The four longClick fields describe only the most recently long-pressed item; they are
	 * overwritten on each long press and read later by the dialogs.
	 */
	private String longClickItemGuid;
	private String longClickSenderId;
	private boolean longClickCommentable;
	private boolean longClickDeleteable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		feedController = new FeedController(this, new Settings(this).getOmnitureUserID());
		setContentView(R.layout.grapevine_activity);

		photoButton = (ImageView) findViewById(R.id.photoButton);
		photoButton.setClickable(true);
		photoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(PhotoActionDialog.DIALOG);
			}
		});

		tickerButton = (ImageView) findViewById(R.id.ticker);
		tickerButton.setClickable(true);
		tickerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent("net.obveno.android.action.main");
				intent.putExtra("setTab", "ticker");
				intent.putExtra("Bfstart", "Bfstart");

				startActivity(intent);
			}
		});

		writeStatusUpdate = (EditText) findViewById(R.id.write_status_update);
		writeStatusUpdate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(Utils.getTabSwitchIntent("write_status_update"));
			}
		});

		refreshButton = (RefreshButton) findViewById(R.id.refresh);
		refreshButton.setOnRefreshClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				load();
				sendOmnitureTrackRequest(null);
			}
		});

		feedList = (ListView) findViewById(android.R.id.list);

		footerView = new LoadingEmptyFooter(this);
		// Added before setAdapter, which older Android versions require for footers; the false
		// flag makes the footer unselectable.
		feedList.addFooterView(footerView, null, false);

		feedList.setEmptyView(findViewById(R.id.empty));

		feedListAdapter = new FeedAdapter(this);
		feedList.setAdapter(feedListAdapter);

		// Populate long tap dialog
		feedList.setLongClickable(true);
		feedList.setOnItemLongClickListener(this);
		feedList.setOnItemClickListener(this);

		int width = this.getWindowManager().getDefaultDisplay().getWidth();
		// Screen width is passed to the adapter before any items are set.
		feedListAdapter.set_width(width);

		load();
	}

	private void load() {
		loadFirstMessages();
	}

	@Override
	public void onActivate(boolean isGoingBack) {
		sendOmnitureTrackRequest(null);
		// The feed is reloaded only when returning to this screen, not on every activation.
		if (isGoingBack) {
			load();
		}
	}

	@Override
	public void onDeactivate() {
	}
	
	private void sendOmnitureTrackRequest(String subSection) {
	}
	
	private void loadFirstMessages() {
		// The loading state is cleared inside the nested comments callback, so it stays visible
		// through both requests.
		setLoading(true);
		feedController.load(loadFirstCallback);
	}

	private void loadAdditionalFeedItems() {
		// The button and footer show loading only if loadAdditional reports that it started a
		// request.
		boolean isLoading = feedController.loadAdditional(loadAdditionalCallback);
		setLoading(isLoading);
	}

	private GrapevineCallback<Feed> loadFirstCallback = new GrapevineCallback<Feed>(this) {

		@Override
		public void onSuccess(final Feed feed) {
			CommentsListController commentsController = new CommentsListController(GrapevineActivity.this, MAX_COMMENTS,
					feed.getSigIndex().toString());
			// Adapter items are replaced only after comments for the same page have arrived, so
			// feed entries and their comments are set together.
			commentsController.load(new GrapevineCallback<Comments>(GrapevineActivity.this) {

				@Override
				public void onSuccess(Comments comments) {
					setLoading(false);
					feedListAdapter.setItems(feed, comments);
					setupScrolling();
				}
			});
		}
	};

	private GrapevineCallback<Feed> loadAdditionalCallback = new GrapevineCallback<Feed>(this) {

		@Override
		public void onSuccess(final Feed feed) {
			// An empty page sends no comments request and skips addItems.
			if (feed.getCount() > 0) {
				CommentsListController commentsController = new CommentsListController(GrapevineActivity.this, MAX_COMMENTS,
						feed.getSigIndex().toString());
				commentsController.load(new GrapevineCallback<Comments>(GrapevineActivity.this) {

					@Override
					public void onSuccess(Comments comments) {
						setLoading(false);
						feedListAdapter.addItems(feed, comments);
					}
				});
			}
			else {
				decLoading();
			}
		}
	};

	void setupScrolling() {
		if (!scrollingAlreadySetUp) {
			scrollingAlreadySetUp = true;
			feedList.setOnScrollListener(new AbsListView.OnScrollListener() {

				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Example: first visible 10, 5 visible, total 15; 15 > 14, so more items are
					// requested. totalItemCount also counts the footer row.
					int lastVisibleItem = firstVisibleItem + visibleItemCount;
					if (lastVisibleItem > totalItemCount - 1) {
						loadAdditionalFeedItems();
					}
				}

				public void onScrollStateChanged(final AbsListView view, int scrollState) {
					// Forwarded so the adapter can react to changes in the scroll state.
					feedListAdapter.onScrollStateChanged(view, scrollState);
				}
			});
		}
	}

	@Override
	public void setLoading(boolean isLoading) {
		refreshButton.setLoading(isLoading);
		footerView.setLoading(isLoading);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// An unknown id leaves dialog null, which is returned unchanged.
		FancyDialog dialog = null;
		switch (id) {
			case PhotoActionDialog.DIALOG:
				dialog = new PhotoActionDialog(this, this);
				break;

			case CONFIRMATION_DIALOG_ID:
				dialog = new ConfirmationDialog(this, R.string.message_delete, R.string.feed_confirm_delete,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Deletes the last long-pressed item using the stored sender id
								// and guid; on success the whole feed is reloaded from the first
								// page.
								VZApiClient.getInstance(GrapevineActivity.this).deleteFeed(longClickSenderId,
										longClickItemGuid, new GrapevineCallback<Object>(GrapevineActivity.this) {

											@Override
											public void onSuccess(Object result) {
												load();
											}
										});
							}
						});
				break;

			case GrapevineActionDialog.DIALOG:
				dialog = new GrapevineActionDialog(this, this);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// Pre-create dialogs will be re-used, called when
		// dialog is about to be shown
		switch (id) {
			case PhotoActionDialog.DIALOG:
				sendOmnitureTrackRequest("Photo", null, null);
				break;

			// The action dialog is created once and reused, so button visibility must be reset
			// from the current long-click flags each time it is shown.
			case GrapevineActionDialog.DIALOG:
				GrapevineActionDialog actionDialog = (GrapevineActionDialog) dialog;
				actionDialog.setDeleteButtonVisibility(longClickDeleteable ? View.VISIBLE : View.GONE);
				actionDialog.setCommentButtonVisibility(longClickCommentable ? View.VISIBLE : View.GONE);
				break;

			default:
				super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results start nothing.
		if (resultCode == RESULT_OK) {
			Intent intent = Utils.getTabSwitchIntent("photo_upload");
			switch (requestCode) {
				case ACTIVITY_REQUEST_PHOTO_TAKE:
					intent.putExtra("photo_data", true);
					// Below Honeycomb the camera result's extras are copied into the upload
					// intent; from Honeycomb on, the camera was given an EXTRA_OUTPUT file in
					// onPhotoActionDialogTake and no extras are copied.
					if (!Utils.isHoneycomb()) {
						if (data != null) {
							intent.putExtras(data.getExtras());
						}
					}
					break;
				case ACTIVITY_REQUEST_PHOTO_SELECT:
					// The picked image's URI is passed to the upload tab as EXTRA_STREAM.
					intent.putExtra(Intent.EXTRA_STREAM, data.getData());
					break;
			}

			startActivity(intent);
		}
	}

	@Override
	public void onPhotoActionDialogSelect() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, "Bild auswählen"), GrapevineActivity.ACTIVITY_REQUEST_PHOTO_SELECT);
		sendOmnitureTrackRequest("Photo", "Gallery", null);
	}

	@Override
	public void onPhotoActionDialogTake() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Only from Honeycomb on does the camera get an output file, matching the Honeycomb check
		// in onActivityResult.
		if (Utils.isHoneycomb()) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File("/sdcard/tmp")));
		}

		try {
			startActivityForResult(intent, GrapevineActivity.ACTIVITY_REQUEST_PHOTO_TAKE);
			sendOmnitureTrackRequest("Photo", "Camera", null);
		}
		catch (ActivityNotFoundException ex) {
			Toast.makeText(this, R.string.photo_camera_notfound, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void sendOmnitureTrackRequest(String site, String subSection, String event) {
		Omniture.track(site, subSection, event);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		JSONObject item = (JSONObject) feedListAdapter.getItem(position);
		// Returning false leaves the long press unhandled, so no action dialog opens for a null
		// item.
		if (item == null) {
			return false;
		}

		longClickItemGuid = item.optString("itemGuid", "");
		longClickSenderId = item.optString("senderId", "");

		JSONObject comments = feedListAdapter.getComments(longClickItemGuid);
		// Both permission flags are computed before showDialog so onPrepareDialog can apply them.
		longClickCommentable = isCommentAllowed(comments);

		longClickDeleteable = isDeleteAllowed(item);

		showDialog(GrapevineActionDialog.DIALOG);

		return true;
	}

	private boolean isCommentAllowed(JSONObject comments) {
		boolean commentable = true;
		// Only the last two entries of "comments" are checked. Example: count 3 with both last two
		// authored by the current user gives false, while one foreign author among them gives
		// true.
		if (comments.optInt("count", 0) >= 2) {
			Settings settings = new Settings(this);
			String userID = settings.getOmnitureUserID();
			JSONArray array = comments.optJSONArray("comments");
			int length = array.length();
			if (array.optJSONObject(length - 1).optString("authorKey").equals(userID)
					&& array.optJSONObject(length - 2).optString("authorKey").equals(userID)) {
				commentable = false;
			}
		}
		return commentable;
	}

	private boolean isDeleteAllowed(JSONObject item) {
		String type = item.optString("type", "");
		boolean isOwn = item.optBoolean("isOwner", false);
		// Only STATUS_UPDATE items whose "isOwner" flag is true can be deleted; a missing field
		// counts as false.
		return isOwn && type.equals("STATUS_UPDATE");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long itemid) {
		JSONObject item = (JSONObject) feedListAdapter.getItem(position);
		if (item != null) {
			String itemGuid = item.optString("itemGuid", "");
			// The same comment rule as the long press decides whether the detail screen allows
			// commenting.
			boolean isCommentable = isCommentAllowed(feedListAdapter.getComments(itemGuid));
			startActivity(Utils.getMainTabSwitchToGrapevineDetailIntent(item, isCommentable));
		}
	}

	@Override
	public void onGrapevineActionDialogProfile() {
		startActivity(Utils.getViewProfileInTabIntent(longClickSenderId));
	}

	@Override
	public void onGrapevineActionDialogDelete() {
		showDialog(CONFIRMATION_DIALOG_ID);
	}

	@Override
	public void onGrapevineActionDialogComment() {

		// The progress dialog is dismissed on success and on both error paths.
		final ProgressDialog progressDialog = new ProgressDialog(this, R.string.progress_loading_comments);
		progressDialog.show();

		VZRpcCallback<Feed> callback = new VZRpcCallback<Feed>() {

			@Override
			public void onRpcException(RpcException rpcException) {
				progressDialog.dismiss();
				ExceptionController.handleRpcException(GrapevineActivity.this, ExceptionController.ERROR_LOAD_FEED_FAILED, rpcException);
			}

			@Override
			public void onVZServerException(VZServerException serverException) {
				progressDialog.dismiss();
				ExceptionController.handleException(GrapevineActivity.this, ExceptionController.ERROR_LOAD_FEED_FAILED);
			}

			@Override
			public void onSuccess(Feed response) {
				progressDialog.dismiss();

				// Only the first item of the response is used; its guid and the raw response
				// string are passed to the write-comment screen.
				JSONObject feedItem = response.getFeedItem(0);

				String itemGuid = feedItem.optString("itemGuid");

				startActivity(Utils.getMainTabSwitchToWriteCommentIntent(itemGuid, response.getRawString()));
			}
		};

		Settings settings = new Settings(this);
		// Requests the feed for the last long-pressed item by its guid.
		VZApiClient.getInstance(this).getFeed(settings.getOmnitureUserID(), longClickItemGuid, callback);
	}
}
