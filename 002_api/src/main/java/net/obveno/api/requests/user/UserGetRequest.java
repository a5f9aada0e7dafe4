/*
 * GET request for the User Get action, using the user profile serializer.
 */
package net.obveno.api.requests.user;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZSerializerUserProfile;
import net.obveno.api.requests.VZApiRequest;

public class UserGetRequest extends VZApiRequest<VZCommonResponse> {

	public UserGetRequest(String userId) {
		super("GET", "Api/Mobile/V1/User", "Get", new VZSerializerUserProfile());

		// A null id sends no userId parameter at all.
		if (userId != null)
			setParameter("userId", userId);
	}
}
