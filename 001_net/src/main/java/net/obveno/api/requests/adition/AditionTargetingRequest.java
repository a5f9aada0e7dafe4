package net.obveno.api.requests.adition;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

/**
 * Get Targeting
 * <p>
 * Returns targeting string, to use to request targeted adition ads on client side.
 * <p/>
 * <b>Parameters</b><br />
 * Since this API function requires partner access to the VZ-Network these parameters are not supported in the mobile API at this time
 * <p/>
 * <b>Authentication</b><br />
 * Logged out users (if user is logged in our smartphones will send hashed user identification, which is non un- forgeable. It is valid token,
 * so you can let this request being executed)
 * <p/>
 * <b>Response</b><br />
 * The API returns a CommonApi-response with the following payload:
 * <p/>
 * <code>{ s.targeting = "<b>TargetingString</b>"; }</code>
 *
 */
public class AditionTargetingRequest extends VZApiRequest<VZCommonResponse> {

	/**
	 * Builds the targeting lookup as a parameterless GET.
	 */
	public AditionTargetingRequest() {
		// No parameters are set; the request carries only the method, path and action shown here,
		// so the server decides targeting from the session or token it sees.
		super("GET", "Api/Mobile/V1/Advertising", "GetTargetingString", new VZCommonSerializer());
	}

}
