/*
 * Builds a GET to the List method of Api/Mobile/V1/Friends, paged by limit and, in the longer
 * constructor, by an offset.
 */
package net.obveno.api.requests.friends;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

public class FriendsListRequest extends VZApiRequest<VZCommonResponse> {
	public FriendsListRequest(String userID, int limit) {
		super("GET", "Api/Mobile/V1/Friends", "List", new VZCommonSerializer());
		// A null userID leaves the userId parameter out entirely, while limit is sent whatever its
		// value.
		if (userID != null) {
			setParameter("userId", userID);
		}
		setParameter("limit", String.valueOf(limit));
	}

	public FriendsListRequest(String userID, int limit, int offset) {
		super("GET", "Api/Mobile/V1/Friends", "List", new VZCommonSerializer());
		if (userID != null) {
			setParameter("userId", userID);
		}
		setParameter("limit", String.valueOf(limit));
		setParameter("offset", String.valueOf(offset));
	}
}
