/*
 * Builds the same paged GET to comments/v1/public commented as CommentsGetRequest, but sets no
 * method detail, so no parent GUID is named; the signed feed index goes in X-Signed-Objects.
 */
package net.obveno.api.requests.comments;

import net.obveno.api.client.response.Comments;
import net.obveno.api.client.serializer.VZSerializerComments;
import net.obveno.api.requests.VZApiRequest;

public class CommentsListRequest extends VZApiRequest<Comments> {
	public CommentsListRequest(int start, int limit, String signedFeedIndex, String signedMapping) {
		super("GET", "comments/v1/public", "commented", new VZSerializerComments());
		setRequestProperty("X-Signed-Mapping", signedMapping);
		setRequestProperty("X-Signed-Objects", signedFeedIndex);
		setParameter("start", String.valueOf(start));
		setParameter("limit", String.valueOf(limit));
	}
}
