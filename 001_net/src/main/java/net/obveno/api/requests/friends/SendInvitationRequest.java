package net.obveno.api.requests.friends;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

/**
 * Request to become friends
 * <p>
 * Becomes friends with a user. Expects the user's user id<br />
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
public class SendInvitationRequest extends VZApiRequest<VZCommonResponse> {

	/**
	 * Builds a POST that sends a friend request to the given user.
	 */
	public SendInvitationRequest(String userID) {
		super("POST", "Api/Mobile/V1/Friends", "Invite", new VZCommonSerializer());
		// The user id is passed through as given, including null; no check is made here.
		setParameter("userId", userID);
	}

}
