package net.obveno.api.requests.friends;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

/**
 * Confirm invitation
 * <p>
 * Confirms an invitation of a user
 * <p/>
 * <b>Parameters</b><br />
 * All parameters in the method signature. No optional parameters.
 * <p/>
 * <b>Authentication</b><br />
 * Logged in
 * <p/>
 * <b>Response</b><br />
 * The API returns a CommonApi-response with the following payload:
 *
 * <pre>
 * {
 * }
 * </pre>
 *
 */
public class InvitationConfirmRequest extends VZApiRequest<VZCommonResponse> {

	/**
	 * Builds a POST that confirms the invitation from the given user.
	 */
	public InvitationConfirmRequest(String userID) {
		super("POST", "Api/Mobile/V1/Friends", "Confirm", new VZCommonSerializer());

		// The user id is passed through as given, including null; no check is made here.
		setParameter("userId", userID);
	}

}
