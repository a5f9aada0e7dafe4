/*
 * Builds a GET to the GetList method of Api/Mobile/V1/Birthday with no parameters, using the
 * four-argument constructor without the Auth requests' trailing flag.
 */
package net.obveno.api.requests.birthday;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

public class BirthdayListRequest extends VZApiRequest<VZCommonResponse> {
	public BirthdayListRequest() {
		super("GET", "Api/Mobile/V1/Birthday", "GetList", new VZCommonSerializer());
	}
}
