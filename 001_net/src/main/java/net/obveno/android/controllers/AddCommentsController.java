/*
 * Posts a comment to a parent item through two asynchronous lookups in a fixed order. It first
 * gets the signed mapping for the comment-creation action, then the signed user, and calls
 * addComment on the API client only when both have arrived. If either lookup fails, the caller's
 * callback gets a server exception with the message "Signed object unavailable", so the caller
 * handles one error path for both steps.
 */
package net.obveno.android.controllers;

import android.content.Context;

import net.obveno.android.controllers.SignedObjectController.SignedObjectControllerCallback;
import net.obveno.android.rpc.VZApiClient;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.VZServerException;

public class AddCommentsController {
	private static final String TAG = AddCommentsController.class.getSimpleName();
	
	private Context context;
	private String parentFeed;
	private String parentGuid;

	public AddCommentsController(Context context, String parentGuid, String parentFeed) {
		this.context = context;
		this.parentGuid = parentGuid;
		this.parentFeed = parentFeed;
	}

	public void addComment(final String text, final VZRpcCallback<Object> callback) {
		final SignedObjectController controller = SignedObjectController.getInstance();

		final VZApiClient client = VZApiClient.getInstance(context);
		
		// The callbacks are nested so the user lookup starts only after the mapping arrives. The
		// mapping is final so the inner callback can pass it to addComment.
		SignedObjectControllerCallback getMappingCallback = new SignedObjectControllerCallback() {
			@Override
			public void onSignedObjectUnavailable() {
				callback.onVZServerException(new VZServerException("Signed object unavailable", ""));
			}

			@Override
			public void onSignedObjectAvailable(final String mapping) {
				SignedObjectControllerCallback callback2 = new SignedObjectControllerCallback() {
					
					@Override
					public void onSignedObjectAvailable(String signedUser) {
						client.addComment(parentGuid, text, signedUser, parentFeed, mapping, callback);
					}
					
					@Override
					public void onSignedObjectUnavailable() {
						callback.onVZServerException(new VZServerException("Signed object unavailable", ""));
					}
				};
				
				controller.getUser(context, callback2);
			}
		};
	
		// The chain starts here and addComment returns at once. The result comes later through the
		// callback.
		controller.getMapping(context, "feed_comments_create", getMappingCallback);
	}
}
