package net.obveno.api.requests.whitelist;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

/**
 * Request the Link-API's whitelist
 * <p>
 * Returns a list of URLs, that the Link API definitely knows and parses with great results. For all other URLs, the link API will run magic. The
 * request only has to be done once, as this list does not change (and the list does not even cover an exhausting range of domains)
 * <p/>
 * <b>Parameters</b><br />
 * no parameters
 * <p/>
 * <b>Response</b><br />
 * The API returns a CommonApi-response with the following payload:<br />
 * <code>[ { domain: &lt;DOMAIN&gt;, regex: &lt;(AND-GET-Parameter-regex)&gt; }</code>
 *
 *
 */
public class OEmbedWhiteListRequest extends VZApiRequest<VZCommonResponse> {

	/**
	 * Builds a parameterless GET for the whitelist of domains and parameter patterns; the list
	 * does not change, so fetching it once is enough.
	 */
	public OEmbedWhiteListRequest() {
		super("GET", "Api/Mobile/V1/Link", "OEmbedWhitelist", new VZCommonSerializer());
	}

}
