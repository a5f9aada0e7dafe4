/*
 * Builds a GET for the given owner's buschfunk/v1 feed and reads the reply into a Feed.
 */
package net.obveno.api.requests.feed;

import net.obveno.api.client.response.Feed;
import net.obveno.api.client.serializer.VZSerializerFeed;
import net.obveno.api.requests.VZApiRequest;

public class FeedListRequest extends VZApiRequest<Feed> {

	public FeedListRequest(String ownerId) {
		super("GET", "buschfunk/v1", "feed", new VZSerializerFeed());
		setMethodDetails(new String[]{ownerId});
	}

	public FeedListRequest(String ownerId, int limit, long newerThan, long olderThan) {
		super("GET", "buschfunk/v1", "feed", new VZSerializerFeed());
		setMethodDetails(new String[]{ownerId});
		// Each of limit, newerThan and olderThan is sent only when it is above 0, so
		// FeedListRequest(id, 0, 0, 0) sends the same parameters as FeedListRequest(id).
		if (limit > 0) {
			setParameter("limit", String.valueOf(limit));
		}
		if (newerThan > 0) {
			setParameter("olderThan", String.valueOf(newerThan));
		}
		if (olderThan > 0) {
			setParameter("newerThan", String.valueOf(olderThan));
		}
	}
}
