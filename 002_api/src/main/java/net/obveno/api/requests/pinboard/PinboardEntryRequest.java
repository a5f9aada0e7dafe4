/*
 * POST request for the Pinboard Entry action that sends a user id and the entry content under the
 * parameter name text.
 */
package net.obveno.api.requests.pinboard;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

public class PinboardEntryRequest extends VZApiRequest<VZCommonResponse> {

	public PinboardEntryRequest(String userID, String content) {
		super("POST", "Api/Mobile/V1/Pinboard", "Entry", new VZCommonSerializer());

		setParameter("userId", userID);
		setParameter("text", content);
	}

}
