/*
 * Builds a GET to the InboxList method of Api/Mobile/V1/Messages, paged by limit and, in the
 * two-argument constructor, by an offset.
 */
package net.obveno.api.requests.messages;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

public class MessagesInboxListRequest extends VZApiRequest<VZCommonResponse> {
	public MessagesInboxListRequest(int limit) {
		super("GET", "Api/Mobile/V1/Messages", "InboxList", new VZCommonSerializer());
		setParameter("limit", String.valueOf(limit));
	}

	/**
	 * Only this constructor sends offset; for example, limit 20 and offset 40 send limit "20" and
	 * offset "40".
	 */
	public MessagesInboxListRequest(int limit, int offset) {
		super("GET", "Api/Mobile/V1/Messages", "InboxList", new VZCommonSerializer());
		setParameter("limit", String.valueOf(limit));
		setParameter("offset", String.valueOf(offset));
	}
}
