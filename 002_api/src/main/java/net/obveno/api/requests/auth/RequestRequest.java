/*
 * Builds a GET to the Request method of Api/Mobile/V1/Auth with no parameters, and reads the reply
 * with VZCommonSerializer.
 */
package net.obveno.api.requests.auth;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

public class RequestRequest extends VZApiRequest<VZCommonResponse> {
	public RequestRequest() {
		super("GET", "Api/Mobile/V1/Auth", "Request", new VZCommonSerializer(), true);
	}
}
