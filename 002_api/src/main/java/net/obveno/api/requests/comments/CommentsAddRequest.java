/*
 * Builds a form-encoded POST to the commented method of comments/v1/public that adds comment text
 * to the item named by commentedKey, with the reply typed as Object and read with
 * VZNullSerializer.
 */
package net.obveno.api.requests.comments;

import net.obveno.api.client.serializer.VZNullSerializer;
import net.obveno.api.requests.VZApiRequest;

public class CommentsAddRequest extends VZApiRequest<Object> {
	public CommentsAddRequest(String commentedKey, String comment, String signedObjects, String signedMapping) {
		super("POST", "comments/v1/public", "commented", new VZNullSerializer());
		setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// The signed mapping and objects go as the __m and __o form fields here, whereas the GET
		// comment requests send them as X-Signed headers.
		setParameter("__m", signedMapping);
		setParameter("__o", signedObjects);
		setParameter("commentText", comment);
		setMethodDetails(new String[]{commentedKey});
	}
}
