package net.obveno.api.requests.whitelist;

import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.client.serializer.VZCommonSerializer;
import net.obveno.api.requests.VZApiRequest;

/**
 * Get information about a given Link's content
 * <p>
 * Returns a predefined specific JSON / XML, that represents the content behind the given URL. Can also extract photos, from webpages and return
 * them, if they are bigger than 320x460 in size.
 * <p/>
 * <b>Parameters</b><br />
 * url: The url whichs content you want to obtain information about (url or urlencoded(url)) maxwidth: maximum width of the image(s) maxheight:
 * maximum height of the image(s) format: the API is fixed on <i>json</i> for our needs
 * <p/>
 * <b>Response</b><br />
 * The API returns a CommonApi-response with the following payload:
 * <p/>
 * <code>{ oembed.type = width; width = 123; height = 456; //...an url to the according image(s): imageUrl = &lt;URL&gt;; ...and additional
 * information: url = &lt;URL&gt; }
 * </code>
 *
 *
 */
public class OEmbedRequest extends VZApiRequest<VZCommonResponse> {

	/**
	 * Builds a GET that asks for embed details of the given address; the address is sent as given.
	 */
	public OEmbedRequest(String url) {
		super("GET", "Api/Mobile/V1/Link", "OEmbed", new VZCommonSerializer());
		// The content type is set explicitly to form encoding for this request.
		setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		setParameter("url", url);
		// The 320 by 460 limits match the image size described above for extracted photos.
		setParameter("maxwidth", "320");
		setParameter("maxheight", "460");
	}

}
