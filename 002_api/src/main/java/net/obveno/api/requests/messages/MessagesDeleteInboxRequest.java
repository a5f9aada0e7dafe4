/*
 * Builds a POST to the DeleteInboxMessage method of Api/Mobile/V1/Messages, sending the int
 * message ID as the decimal string messageId, so 42 goes as "42".
 */
package net.obveno.api.requests.messages;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

public class MessagesDeleteInboxRequest extends VZApiRequest<VZCommonResponse> {
	public MessagesDeleteInboxRequest(int messageID) {
		super("POST", "Api/Mobile/V1/Messages", "DeleteInboxMessage", new VZCommonSerializer());
		setParameter("messageId", String.valueOf(messageID));
	}
}
