/*
 * Builds a POST to the Do method of Api/Mobile/V1/Gruscheln, sending the given user ID as
 * recipientId, and reads the reply with VZCommonSerializer.
 */
package net.obveno.api.requests.gruscheln;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

public class GruschelnDoRequest extends VZApiRequest<VZCommonResponse> {
	public GruschelnDoRequest(String userID) {
		super("POST", "Api/Mobile/V1/Gruscheln", "Do", new VZCommonSerializer());
		setParameter("recipientId", userID);
	}
}
