/*
 * Builds a DELETE to buschfunk/v1 feed that names the owner and then the item as method details,
 * with the reply typed as Object.
 */
package net.obveno.api.requests.feed;

import net.obveno.api.client.serializer.VZNullSerializer;
import net.obveno.api.requests.VZApiRequest;

public class FeedDeleteRequest extends VZApiRequest<Object> {
	public FeedDeleteRequest(String ownerId, String itemId) {
		super("DELETE", "buschfunk/v1", "feed", new VZNullSerializer());
		setMethodDetails(new String[]{ownerId, itemId});
	}
}
