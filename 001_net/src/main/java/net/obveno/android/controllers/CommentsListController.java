/*
 * Pages through comments in bulk for a signed feed index, using the incremental loading base
 * class. Each request first looks up the signed mapping for the bulk comment-fetch action, then
 * calls getCommentsList with the limit, the running offset and the signed feed index. The page
 * size is taken directly from the count carried in the response.
 */
package net.obveno.android.controllers;

import android.content.Context;

import net.obveno.android.controllers.SignedObjectController.SignedObjectControllerCallback;
import net.obveno.android.rpc.VZApiClient;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.Comments;

public class CommentsListController extends AbstractIncrementalLoadingController<Comments, Integer> {
    private static final String TAG = CommentsListController.class.getSimpleName();

	private String signedFeedIndex;
	private Integer offset = new Integer(0);
	
	public CommentsListController(Context context, int limit, String signedFeedIndex) {
        super(context, limit);
		this.signedFeedIndex = signedFeedIndex;
	}

	@Override
	protected void load(final int limit, final Integer offset, final VZRpcCallback<Comments> callback) {
		
		SignedObjectController instance = SignedObjectController.getInstance();

		String mapping = "feed_comments_fetch_bulk";
		SignedObjectControllerCallback callback2 = new SignedObjectControllerCallback() {
			// If the mapping lookup fails, the caller gets a server exception, and the base class
			// wrapper clears its loading flag on that path.
			@Override
			public void onSignedObjectUnavailable() {
				callback.onVZServerException(new VZServerException("Signed object unavailable", ""));
			}

			@Override
			public void onSignedObjectAvailable(String mapping) {
				VZApiClient.getInstance(context).getCommentsList(limit, offset, signedFeedIndex, mapping, callback);
			}
		};
		
		instance.getMapping(context, mapping, callback2);
	}

	@Override
	protected void setOffset(Comments data) {
		// The offset counts the items seen since the last reset; a null argument is the reset done
		// by a reload.
		if (data == null) {
			offset = 0;
		} else {
			offset += getCount(data);
		}		
	}
	
    @Override
    protected Integer getOffset() {
        return offset;
    }

	@Override
	protected int getCount(Comments data) {
		// This value advances the offset, and the base class compares it with the limit to decide
		// whether more pages exist.
		return data.getCount();
	}

	@Override
	protected boolean hasData() {
		return offset != 0;
	}
}
