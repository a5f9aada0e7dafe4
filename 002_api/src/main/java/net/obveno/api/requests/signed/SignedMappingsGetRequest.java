/*
 * Parameterless GET request for the Mappings action of the SignedObject endpoint, parsed by the
 * common serializer.
 */
package net.obveno.api.requests.signed;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

public class SignedMappingsGetRequest extends
		VZApiRequest<VZCommonResponse> {
	public SignedMappingsGetRequest() {
		super("GET", "Api/Mobile/V1/SignedObject", "Mappings",
				new VZCommonSerializer());
	}
}
