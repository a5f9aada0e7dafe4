/*
 * Builds a POST to the Reset method of Api/Mobile/V1/Auth with no parameters, and reads the reply
 * with VZCommonSerializer.
 */
package net.obveno.api.requests.auth;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

public class ResetRequest extends VZApiRequest<VZCommonResponse> {
	public ResetRequest() {
		super("POST", "Api/Mobile/V1/Auth", "Reset", new VZCommonSerializer(), true);
	}
}
