/*
 * Parameterless GET request for the User action of the SignedObject endpoint, parsed by the common
 * serializer.
 */
package net.obveno.api.requests.signed;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

public class SignedUserGetRequest extends VZApiRequest<VZCommonResponse> {
	public SignedUserGetRequest() {
		super("GET", "Api/Mobile/V1/SignedObject", "User",
				new VZCommonSerializer());
	}
}
