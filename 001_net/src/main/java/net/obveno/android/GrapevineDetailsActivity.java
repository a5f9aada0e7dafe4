/*
 * Item display and comment loading run in a chain of callbacks. load parses the item, fills the
 * feed view and calls loadComments. loadComments fetches the item's feed through VZApiClient, and
 * feedCallback keeps its raw text and builds a CommentsController that loads the first page into
 * loadFirstCallback. That callback fills the adapter, marks the footer empty or not, and installs
 * the scroll listener once. From then on, scrolling to the end asks the controller for the next
 * page through loadAdditionalCallback. The refresh button and every new intent start the chain
 * again from loadComments.
 */
package net.obveno.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import net.obveno.android.adapters.CommentAdapter;
import net.obveno.android.controllers.AbstractIncrementalLoadingController;
import net.obveno.android.controllers.CommentsController;
import net.obveno.android.rpc.GrapevineCallback;
import net.obveno.android.rpc.VZApiClient;
import net.obveno.android.tools.LoadingActivity;
import net.obveno.android.tools.Settings;
import net.obveno.android.tools.Utils;
import net.obveno.android.view.FeedView;
import net.obveno.android.view.LoadingEmptyFooter;
import net.obveno.android.view.RefreshButton;
import net.obveno.api.client.response.Comments;
import net.obveno.api.client.response.Feed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One Buschfunk item with all its comments, paged. The comments are fetched with the item's feed
 * as signed object, so the feed is fetched first; the same feed signs a new comment.
 */
public class GrapevineDetailsActivity extends LoadingActivity {

	/** The item's JSON as the feed list gave it. */
	public static final String EXTRA_FEED_ITEM = "feedItem";
	public static final String EXTRA_COMMENTABLE = "commentable";

	private FeedView feedView;
	private ListView commentList;
	private CommentAdapter commentAdapter;
	private LoadingEmptyFooter footerView;
	private RefreshButton refreshButton;
	private View writeCommentButton;

	private String itemGuid;
	private String signedFeed;
	private CommentsController commentsController;
	private boolean scrollingAlreadySetUp;

	/**
	 * Builds a new controller for each fetched feed, so paging always uses the feed of the item
	 * now shown.
	 */
	private GrapevineCallback<Feed> feedCallback = new GrapevineCallback<Feed>(this) {

		@Override
		public void onSuccess(Feed feed) {
			signedFeed = feed.getRawString();
			commentsController = new CommentsController(GrapevineDetailsActivity.this,
					AbstractIncrementalLoadingController.DEFAULT_LIMIT, itemGuid, signedFeed);
			commentsController.load(loadFirstCallback);
		}
	};

	/**
	 * Replaces the adapter's items, so a refresh does not append to the old comments.
	 */
	private GrapevineCallback<Comments> loadFirstCallback = new GrapevineCallback<Comments>(this) {

		@Override
		public void onSuccess(Comments comments) {
			setLoading(false);
			commentAdapter.setItems(comments);
			footerView.setEmpty(commentAdapter.getCount() == 0);
			setupScrolling();
		}
	};

	private GrapevineCallback<Comments> loadAdditionalCallback = new GrapevineCallback<Comments>(this) {

		@Override
		public void onSuccess(Comments comments) {
			setLoading(false);
			// Appends the next page to the comments already listed.
			commentAdapter.addItems(comments);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grapevine_detail_activity);

		refreshButton = (RefreshButton) findViewById(R.id.refresh);
		refreshButton.setOnRefreshClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadComments();
			}
		});

		feedView = (FeedView) findViewById(R.id.feed);
		feedView.set_width(getWindowManager().getDefaultDisplay().getWidth());
		// Before setItem: links, profile and photo clicks and the check-in map are only made for a
		// clickable view.
		feedView.setClickable(true);

		writeCommentButton = findViewById(R.id.write_comment);
		writeCommentButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (signedFeed != null) {
					// Ignored until the feed has arrived, since the comment must be signed with
					// it.
					startActivity(Utils.getMainTabSwitchToWriteCommentIntent(itemGuid, signedFeed));
				}
			}
		});

		commentList = (ListView) findViewById(android.R.id.list);
		footerView = new LoadingEmptyFooter(this);
		footerView.setEmptyText(R.string.grapevine_comments_empty);
		// Not selectable, so taps on the loading or empty footer are ignored.
		commentList.addFooterView(footerView, null, false);
		commentAdapter = new CommentAdapter(this);
		commentList.setAdapter(commentAdapter);

		load(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		load(intent);
	}

	public void load(Intent intent) {
		String raw = intent.getStringExtra(EXTRA_FEED_ITEM);
		JSONObject item = null;
		if (raw != null) {
			try {
				// Unparsable JSON leaves item null and is handled like a missing item.
				item = new JSONObject(raw);
			} catch (JSONException e) {
				// no item to show: as without one
			}
		}
		if (item == null) {
			startActivity(Utils.getTabSwitchIntent("home"));
			return;
		}
		itemGuid = item.optString("itemGuid");
		feedView.setItem(item);
		boolean commentable = intent.getBooleanExtra(EXTRA_COMMENTABLE, false);
		writeCommentButton.setVisibility(commentable ? View.VISIBLE : View.GONE);

		// Set before clear so the adapter is bound to the new item before any comments arrive.
		commentAdapter.setFeedGuid(itemGuid);
		commentAdapter.clear();
		loadComments();
	}

	private void loadComments() {
		setLoading(true);
		signedFeed = null;
		// The list's scrolling must not page the comments of the item shown before.
		commentsController = null;
		VZApiClient.getInstance(this).getFeed(new Settings(this).getOmnitureUserID(), itemGuid, feedCallback);
	}

	private void loadAdditionalComments() {
		if (commentsController != null) {
			// The boolean that loadAdditional returns becomes the loading state shown by the
			// refresh button and the footer.
			setLoading(commentsController.loadAdditional(loadAdditionalCallback));
		}
	}

	void setupScrolling() {
		// The listener stays on the list across later load calls, so installing it once is enough.
		if (!scrollingAlreadySetUp) {
			scrollingAlreadySetUp = true;
			commentList.setOnScrollListener(new AbsListView.OnScrollListener() {

				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// totalItemCount includes the footer. Example: first 10, visible 5, total 15
					// gives 15 > 14, so the next page is requested.
					if (firstVisibleItem + visibleItemCount > totalItemCount - 1) {
						loadAdditionalComments();
					}
				}

				public void onScrollStateChanged(AbsListView view, int scrollState) {
					commentAdapter.onScrollStateChanged(view, scrollState);
				}
			});
		}
	}

	@Override
	public void setLoading(boolean isLoading) {
		refreshButton.setLoading(isLoading);
		footerView.setLoading(isLoading);
	}
}
