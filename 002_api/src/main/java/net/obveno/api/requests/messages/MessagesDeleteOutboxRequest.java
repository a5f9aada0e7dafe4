/*
 * Builds a POST to the DeleteOutboxMessage method of Api/Mobile/V1/Messages, sending the int
 * message ID as the decimal string messageId, so 42 goes as "42".
 */
package net.obveno.api.requests.messages;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

public class MessagesDeleteOutboxRequest extends VZApiRequest<VZCommonResponse> {
	public MessagesDeleteOutboxRequest(int messageID) {
		super("POST", "Api/Mobile/V1/Messages", "DeleteOutboxMessage", new VZCommonSerializer());
		setParameter("messageId", String.valueOf(messageID));
	}
}
