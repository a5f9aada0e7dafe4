package net.obveno.api.requests.friendticker;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

/**
 * Authorize consumer
 * <p>
 * Get consumers in need of certain vcard fields for a given vcard id.<br />
 * 401 if user is not logged in
 * <p/>
 * <b>Parameters</b><br />
 * All parameters needed to authorize consumer
 * <p/>
 * <b>Authentication</b><br />
 * Logged in
 * <p/>
 * <b>Response</b><br />
 * The API returns a CommonApi-response.
 *
 */
public class AuthorizeConsumerRequest extends VZApiRequest<VZCommonResponse> {

	/**
	 * Builds a GET that authorizes the given consumer for the given vCard of the user.
	 */
	public AuthorizeConsumerRequest(String userID, String vcardId, String consumerId) {
		super("GET", "Api/Mobile/V1/Vcard", "ConsumerAuthorize", new VZCommonSerializer());

		// All three ids are always sent, even when null.
		setParameter("userId", userID);
		setParameter("vcardId", vcardId);
		setParameter("consumerId", consumerId);
	}
}
