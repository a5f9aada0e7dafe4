/*
 * GET request for the Pinboard Entries action that sends a user id and limit, and in the
 * three-argument form an offset as well.
 */
package net.obveno.api.requests.pinboard;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

public class PinboardEntriesRequest extends VZApiRequest<VZCommonResponse> {

	public PinboardEntriesRequest(String userID, int limit) {
		super("GET", "Api/Mobile/V1/Pinboard", "Entries", new VZCommonSerializer());

		setParameter("userId", userID);
		setParameter("limit", String.valueOf(limit));
	}

	/**
	 * Adds offset to the same parameters as the two-argument constructor, for paging.
	 */
	public PinboardEntriesRequest(String userID, int limit, int offset) {
		super("GET", "Api/Mobile/V1/Pinboard", "Entries", new VZCommonSerializer());

		setParameter("userId", userID);
		setParameter("limit", String.valueOf(limit));
		setParameter("offset", String.valueOf(offset));
	}

}
