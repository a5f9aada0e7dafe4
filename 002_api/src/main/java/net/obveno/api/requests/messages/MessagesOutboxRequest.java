/*
 * Builds a GET to the Outbox method of Api/Mobile/V1/Messages for one message, sending its int ID
 * as the messageId string.
 */
package net.obveno.api.requests.messages;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

public class MessagesOutboxRequest extends VZApiRequest<VZCommonResponse> {
	public MessagesOutboxRequest(int messageID) {
		super("GET", "Api/Mobile/V1/Messages", "Outbox", new VZCommonSerializer());
		setParameter("messageId", String.valueOf(messageID));
	}
}
