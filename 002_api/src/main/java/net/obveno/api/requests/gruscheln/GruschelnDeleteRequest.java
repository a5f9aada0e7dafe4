/*
 * Builds a POST to the Delete method of Api/Mobile/V1/Gruscheln, sending the given user ID as
 * senderId rather than as recipientId, which is what GruschelnDoRequest uses.
 */
package net.obveno.api.requests.gruscheln;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

public class GruschelnDeleteRequest extends VZApiRequest<VZCommonResponse> {
	public GruschelnDeleteRequest(String userID) {
		super("POST", "Api/Mobile/V1/Gruscheln", "Delete", new VZCommonSerializer());
		setParameter("senderId", userID);
	}
}
