/*
 * Builds a POST to the Write method of Api/Mobile/V1/Messages that carries recipients, subject and
 * content and reads the reply into a VZCommonResponse; the four-argument constructor also sends a
 * messageId.
 */
package net.obveno.api.requests.messages;

import java.util.List;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;
import net.obveno.api.tools.Tools;

public class MessagesWriteRequest extends VZApiRequest<VZCommonResponse> {
	public MessagesWriteRequest(List<String> recipients, String subject, String content) {
		super("POST", "Api/Mobile/V1/Messages", "Write", new VZCommonSerializer());
		// All recipients travel in the single recipients parameter, built by Tools.join with ";"
		// as the separator.
		setParameter("recipients", Tools.join(recipients, ";"));
		setParameter("subject", subject);
		setParameter("content", content);
	}

	public MessagesWriteRequest(List<String> recipients, String subject, String content, int messageID) {
		super("POST", "Api/Mobile/V1/Messages", "Write", new VZCommonSerializer());
		setParameter("recipients", Tools.join(recipients, ";"));
		setParameter("subject", subject);
		setParameter("content", content);
		// Only this constructor sends messageId; the three-argument form leaves it out.
		setParameter("messageId", String.valueOf(messageID));
	}
}
