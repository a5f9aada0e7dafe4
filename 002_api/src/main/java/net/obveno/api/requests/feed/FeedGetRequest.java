/*
 * Builds a GET to buschfunk/v1 feed that names the owner and then the item as method details, and
 * reads the reply into a Feed with VZSerializerFeed.
 */
package net.obveno.api.requests.feed;

import net.obveno.api.client.response.Feed;
import net.obveno.api.client.serializer.VZSerializerFeed;
import net.obveno.api.requests.VZApiRequest;

public class FeedGetRequest extends VZApiRequest<Feed> {
	public FeedGetRequest(String ownerId, String itemId) {
		super("GET", "buschfunk/v1", "feed", new VZSerializerFeed());
		setMethodDetails(new String[]{ownerId, itemId});
	}
}
