/*
 * Builds a POST to the Access method of Api/Mobile/V1/Auth that carries the given login token as
 * login_token and reads the reply into a VZCommonResponse.
 */
package net.obveno.api.requests.auth;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

public class AccessRequest extends VZApiRequest<VZCommonResponse> {
	public AccessRequest(String loginToken) {
		super("POST", "Api/Mobile/V1/Auth", "Access", new VZCommonSerializer(), true);
		setParameter("login_token", loginToken);
	}
}
