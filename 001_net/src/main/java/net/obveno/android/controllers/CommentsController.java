/*
 * Loads the comments of one parent item page by page on top of the incremental loading base class.
 * For each page it first fetches the signed mapping for the comment-fetch action, then calls
 * getComments with the parent ID, limit, offset and the signed object given at construction. The
 * offset counts the comments received since the last reset, and getCount reads them from the
 * response entry for the parent ID.
 */
package net.obveno.android.controllers;

import android.content.Context;

import net.obveno.android.controllers.SignedObjectController.SignedObjectControllerCallback;
import net.obveno.android.rpc.VZApiClient;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.Comments;

import org.json.JSONObject;

public class CommentsController extends AbstractIncrementalLoadingController<Comments, Integer> {
    private static final String TAG = CommentsController.class.getSimpleName();

	private String parentGuid;
	private String signedObject;
	private Integer offset = new Integer(0);
	
	public CommentsController(Context context, int limit, String parentGuid, String signedObject) {
        super(context, limit);
		this.parentGuid = parentGuid;
		this.signedObject = signedObject;
	}

	@Override
	protected void load(final int limit, final Integer offset, final VZRpcCallback<Comments> callback) {
		
		SignedObjectController instance = SignedObjectController.getInstance();

		String mapping = "feed_comments_fetch";
		// The callback parameter named mapping hides the local string, so getComments receives the
		// signed value returned by the lookup, not the action name.
		SignedObjectControllerCallback callback2 = new SignedObjectControllerCallback() {
			@Override
			public void onSignedObjectUnavailable() {
				callback.onVZServerException(new VZServerException("Signed object unavailable", ""));
			}

			@Override
			public void onSignedObjectAvailable(String mapping) {
				VZApiClient.getInstance(context).getComments(parentGuid, limit, offset, signedObject, mapping, callback);
			}
		};
		
		instance.getMapping(context, mapping, callback2);
	}

	@Override
	protected void setOffset(Comments data) {
		// A null argument comes from a reload and resets the offset. Otherwise the offset grows by
		// the page size: 0, then 10 after a full page of ten, then 13 after a page of three.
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
		JSONObject comment = data.getComment(parentGuid);
		// A response with no entry for the parent counts as zero comments, so for any positive
		// limit the base class marks the list as exhausted.
		if(comment != null) {
			return comment.optJSONArray("comments").length();
		}
		return 0;
	}

	@Override
	protected boolean hasData() {
		// True once at least one comment has been counted since the last reset.
		return offset != 0;
	}
}
