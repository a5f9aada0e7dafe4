/*
 * Pages through a user's feed by time, not by count. After each page the offset becomes the
 * dateCreated of the last item, and the next request passes that value to getFeedList. The two
 * helper requests below call the same endpoint without touching the paging state.
 */
package net.obveno.android.controllers;

import android.content.Context;

import net.obveno.android.rpc.VZApiClient;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.response.Feed;

import org.json.JSONArray;

public class FeedController extends AbstractIncrementalLoadingController<Feed, Long> {
	private static final String TAG = FeedController.class.getSimpleName();
	
	private final String userID;
	private Long offset = new Long(0);

	public FeedController(Context context, String userID) {
		super(context);
		this.userID = userID;
	}

	@Override
	protected void load(int limit, Long offset, VZRpcCallback<Feed> callback) {
		VZApiClient.getInstance(context).getFeedList(userID, limit, offset, callback);
	}

	public void getFeedSettings(VZRpcCallback<Feed> callback) {
		// Requests one item at offset zero and leaves the paging offset unchanged.
		VZApiClient.getInstance(context).getFeedList(userID, 1, 0L, callback);
	}

	public void getLimitedFeed(long newerThan, VZRpcCallback<Feed> callback) {
		// Fetches up to five items, passing the given timestamp where the offset goes.
		VZApiClient.getInstance(context).getFeedList(userID, 5, newerThan, callback);
	}


	@Override
	protected void setOffset(Feed data) {
		if (data == null) {
			offset = 0L;
		} else {
			JSONArray itemArray = data.getItemArray();
			// An empty page resets the offset to zero, so hasData then reports no data and the
			// next request starts from zero.
			if(itemArray.length() >= 1) {
				// optLong gives 0 when the field is missing, which also resets the offset.
				offset = itemArray.optJSONObject(itemArray.length() - 1).optLong("dateCreated");
			} else {
				offset = 0L;
			}
		}		
	}
	
    @Override
    protected Long getOffset() {
        return offset;
    }

	@Override
	protected int getCount(Feed data) {
		return data.getItemArray().length();
	}

	@Override
	protected boolean hasData() {
		return offset != 0;
	}
}
