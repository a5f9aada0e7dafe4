/*
 * Builds a form-encoded POST to buschfunk/v1 feed for the given owner, carrying the text and its
 * shout and tweet flags plus the signed __m and __o fields, and reads the reply into a Feed.
 */
package net.obveno.api.requests.feed;

import net.obveno.api.client.response.Feed;
import net.obveno.api.client.serializer.VZSerializerFeed;
import net.obveno.api.requests.VZApiRequest;

public class FeedAddStatusUpdateRequest extends VZApiRequest<Feed> {

	public FeedAddStatusUpdateRequest(String ownerId, String text, boolean shout, boolean tweet, String signedObjects,
			String signedMapping) {
		super("POST", "buschfunk/v1", "feed", new VZSerializerFeed());
		setMethodDetails(new String[]{ownerId});
		setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		setParameter("__m", signedMapping);
		setParameter("__o", signedObjects);
		setParameter("text", text);
		// Booleans are sent as "1" or "0", so shout true and tweet false give shout "1" and tweet
		// "0".
		setParameter("shout", shout ? "1" : "0");
		setParameter("tweet", tweet ? "1" : "0");
	}
}
