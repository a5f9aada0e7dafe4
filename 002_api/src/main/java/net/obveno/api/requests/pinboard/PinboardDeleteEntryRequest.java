/*
 * POST request for the Pinboard DeleteEntry action that sends a user id together with the entry
 * id, converted from int to decimal text.
 */
package net.obveno.api.requests.pinboard;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

public class PinboardDeleteEntryRequest extends VZApiRequest<VZCommonResponse> {
	public PinboardDeleteEntryRequest(String userID, int entryID) {
		super("POST", "Api/Mobile/V1/Pinboard", "DeleteEntry",
				new VZCommonSerializer());

		setParameter("userId", userID);
		setParameter("entryId", String.valueOf(entryID));
	}
}
