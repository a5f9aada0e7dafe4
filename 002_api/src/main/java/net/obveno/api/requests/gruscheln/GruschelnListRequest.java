/*
 * Builds a GET to the List method of Api/Mobile/V1/Gruscheln with no parameters, and reads the
 * reply with VZCommonSerializer into a VZCommonResponse.
 */
package net.obveno.api.requests.gruscheln;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

public class GruschelnListRequest extends VZApiRequest<VZCommonResponse> {
	public GruschelnListRequest() {
		super("GET", "Api/Mobile/V1/Gruscheln", "List", new VZCommonSerializer());
	}
}
