/*
 * Publishes a status update for the user given at construction, after fetching two signed objects
 * in turn: the mapping for the feed-creation action, then the signed user. Only when both succeed
 * does it call addFeedStatusUpdate with the text and the shout and tweet flags. If either lookup
 * fails, the caller's callback gets a server exception instead.
 */
package net.obveno.android.controllers;

import android.content.Context;

import net.obveno.android.controllers.SignedObjectController.SignedObjectControllerCallback;
import net.obveno.android.rpc.VZApiClient;
import net.obveno.api.client.VZRpcCallback;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.Feed;

public class AddFeedController {
	private static final String TAG = AddFeedController.class.getSimpleName();
	
	private Context context;
	private final String userID;

	public AddFeedController(Context context, String userID) {
		this.context = context;
		this.userID = userID;
	}

	public void addStatusUpdate(final String text, final boolean isShouted, final boolean isTweeted, final VZRpcCallback<Feed> callback) {
		final SignedObjectController controller = SignedObjectController.getInstance();

		final VZApiClient client = VZApiClient.getInstance(context);
		
		SignedObjectControllerCallback getMappingCallback = new SignedObjectControllerCallback() {
			@Override
			public void onSignedObjectUnavailable() {
				callback.onVZServerException(new VZServerException("Signed object unavailable", ""));
			}

			@Override
			public void onSignedObjectAvailable(final String mapping) {
				// The user lookup is started only from the mapping success path, so a failed
				// mapping never triggers it.
				SignedObjectControllerCallback callback2 = new SignedObjectControllerCallback() {
					
					@Override
					public void onSignedObjectAvailable(String signedUser) {
						client.addFeedStatusUpdate(userID, text, isShouted, isTweeted, signedUser, mapping, callback);
					}
					
					@Override
					public void onSignedObjectUnavailable() {
						callback.onVZServerException(new VZServerException("Signed object unavailable", ""));
					}
				};
				
				controller.getUser(context, callback2);
			}
		};
	
		// Returns before any result arrives, and the caller is told only through the callback.
		controller.getMapping(context, "feed_create", getMappingCallback);
	}
}
