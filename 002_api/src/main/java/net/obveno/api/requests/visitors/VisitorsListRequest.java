/*
 * Parameterless GET request for the List action of the Visitors endpoint, parsed by the common
 * serializer.
 */
package net.obveno.api.requests.visitors;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

public class VisitorsListRequest extends VZApiRequest<VZCommonResponse> {

	public VisitorsListRequest() {
		super("GET", "Api/Mobile/V1/Visitors", "List", new VZCommonSerializer());
	}

}
