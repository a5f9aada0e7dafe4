/*
 * Builds a GET to the New method of Api/Mobile/V1/Messages with no parameters, and reads the reply
 * with VZCommonSerializer into a VZCommonResponse.
 */
package net.obveno.api.requests.messages;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

public class MessagesNewRequest extends VZApiRequest<VZCommonResponse> {
	public MessagesNewRequest() {
		super("GET", "Api/Mobile/V1/Messages", "New", new VZCommonSerializer());
	}
}
