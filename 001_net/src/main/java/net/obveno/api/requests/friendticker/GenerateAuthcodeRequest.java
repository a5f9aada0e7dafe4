package net.obveno.api.requests.friendticker;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

/**
 * Generate auth code
 * <p/>
 * <b>Parameters</b><br />
 * All parameters needed for generating auth code
 * <p/>
 * <b>Authentication</b><br />
 * Logged in
 * <p/>
 * <b>Response</b><br />
 * The API returns a CommonApi-response.
 *
 */
public class GenerateAuthcodeRequest extends VZApiRequest<VZCommonResponse> {

	/**
	 * Builds a POST that asks for an auth code for the client, user and redirect address given.
	 */
	public GenerateAuthcodeRequest(String clientId, String userID, String redirectUri) {
		super("POST", "Api/Mobile/V1/Vcard", "generateAuthCode", new VZCommonSerializer());


		// All three values are always sent, even when null.
		setParameter("clientId", clientId);
		setParameter("userId", userID);
		setParameter("redirectUri", redirectUri);
	}

}
