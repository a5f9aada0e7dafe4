/*
 * Builds a GET to the commented method of comments/v1/public for the comments under the given
 * parent GUID, and reads the reply into Comments. The signed mapping and objects travel as
 * X-Signed-Mapping and X-Signed-Objects headers, and start and limit go as decimal strings. The
 * three-argument constructor fixes the page to start 0 and COMMENT_LIMIT.
 */
package net.obveno.api.requests.comments;

import net.obveno.api.client.response.Comments;
import net.obveno.api.client.serializer.VZSerializerComments;
import net.obveno.api.requests.VZApiRequest;

public class CommentsGetRequest extends VZApiRequest<Comments> {
	/**
	 * Page size used only by the three-argument constructor, so it always asks for start "0" and
	 * limit "100".
	 */
	private static final int COMMENT_LIMIT = 100;

	public CommentsGetRequest(String parentGuid, int start, int limit, String signedFeedObjects, String signedMapping) {
		super("GET", "comments/v1/public", "commented", new VZSerializerComments());
		setMethodDetails(new String[]{parentGuid});
		setRequestProperty("X-Signed-Mapping", signedMapping);
		setRequestProperty("X-Signed-Objects", signedFeedObjects);
		setParameter("start", String.valueOf(start));
		setParameter("limit", String.valueOf(limit));
	}

	public CommentsGetRequest(String parentGuid, String signedFeedObjects, String signedMapping) {
		super("GET", "comments/v1/public", "commented", new VZSerializerComments());
		setMethodDetails(new String[]{parentGuid});
		setRequestProperty("X-Signed-Mapping", signedMapping);
		setRequestProperty("X-Signed-Objects", signedFeedObjects);
		setParameter("start", String.valueOf(0));
		setParameter("limit", String.valueOf(COMMENT_LIMIT));
	}
}
