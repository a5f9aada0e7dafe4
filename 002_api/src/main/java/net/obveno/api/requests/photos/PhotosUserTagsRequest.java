/*
 * GET request for the UserTags action that sends a user id and limit, plus an offset when the
 * three-argument constructor is used.
 */
package net.obveno.api.requests.photos;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

public class PhotosUserTagsRequest extends VZApiRequest<VZCommonResponse> {

	public PhotosUserTagsRequest(String userID, int limit) {
		super("GET", "Api/Mobile/V1/Photos", "UserTags", new VZCommonSerializer());
		setParameter("userId", userID);
		setParameter("limit", String.valueOf(limit));
	}

	/**
	 * Sends the same parameters as the two-argument form plus offset, each int converted through
	 * String.valueOf.
	 */
	public PhotosUserTagsRequest(String userID, int limit, int offset) {
		super("GET", "Api/Mobile/V1/Photos", "UserTags", new VZCommonSerializer());

		setParameter("userId", userID);
		setParameter("limit", String.valueOf(limit));
		setParameter("offset", String.valueOf(offset));
	}


}
