package com.google.gdata.client.authn.oauth;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The project's OAuth helpers. This class takes the place of gdata's class of the same name (it
 * comes first on the classpath), so it keeps the members gdata's own classes call, such as
 * {@link #encode(String)} in OAuthHmacSha1Signer, and adds the tilde mode the VZ API client uses:
 * a tilde-encoded string writes "~" as "%7E", otherwise "~" stays literal.
 */
public class OAuthUtil {

	private OAuthUtil() {
	}

	public static String getNonce() {
		return Long.toString(System.nanoTime());
	}

	public static String getTimestamp() {
		// Whole seconds since the epoch: 1700000000999 ms gives "1700000000".
		return Long.toString(System.currentTimeMillis() / 1000);
	}

	/**
	 * Whether the values of a VZ API request are tilde-encoded, both in its query or body and in
	 * its signature base string. The VZ API encodes every request alike.
	 */
	public static boolean isTildeEncoded(Object request) {
		// The argument is ignored; every request counts as tilde-encoded.
		return true;
	}

	public static String getSignatureBaseString(String requestUrl, String httpMethod,
			Map<String, String> baseParameters) throws OAuthException {
		// This is the form gdata's classes call, and it leaves "~" literal.
		return getSignatureBaseString(requestUrl, httpMethod, baseParameters, false);
	}

	/**
	 * The OAuth signature base string: the upper-case method, the normalized URL and the
	 * normalized parameters, each percent-encoded and joined by "&".
	 */
	public static String getSignatureBaseString(String requestUrl, String httpMethod,
			Map<String, String> baseParameters, boolean tildeEncoded) throws OAuthException {
		return encode(httpMethod.toUpperCase(), tildeEncoded) + '&'
				+ encode(normalizeUrl(requestUrl), tildeEncoded) + '&'
				+ encode(normalizeParameters(requestUrl, baseParameters, tildeEncoded), tildeEncoded);
	}

	/**
	 * Lower-cases scheme and host, drops a default port and the query.
	 */
	public static String normalizeUrl(String requestUrl) throws OAuthException {
		if (requestUrl == null || requestUrl.length() == 0) {
			throw new OAuthException("Request Url cannot be empty");
		}
		URI uri;
		try {
			uri = new URI(requestUrl);
		} catch (URISyntaxException e) {
			throw new OAuthException(e);
		}
		String authority = uri.getAuthority();
		String scheme = uri.getScheme();
		if (authority == null || scheme == null) {
			throw new OAuthException("Invalid Request Url");
		}
		authority = authority.toLowerCase();
		scheme = scheme.toLowerCase();
		if ((scheme.equals("http") && uri.getPort() == 80)
				|| (scheme.equals("https") && uri.getPort() == 443)) {
			// This cuts at the last colon, so an IPv6 host such as "[::1]:80" keeps its own
			// colons.
			authority = authority.substring(0, authority.lastIndexOf(':'));
		}
		// The raw path keeps its percent-escapes. Query and fragment are left out here, and the
		// query is signed as parameters instead.
		return scheme + "://" + authority + uri.getRawPath();
	}

	/**
	 * The parameters of the map and of the URL's query, sorted by name, without empty values,
	 * encoded and joined as "name=value&...".
	 */
	private static String normalizeParameters(String requestUrl, Map<String, String> parameters,
			boolean tildeEncoded) {
		TreeMap<String, String> sorted = new TreeMap<String, String>(parameters);
		int query = requestUrl.indexOf('?');
		if (query >= 0) {
			// A name in both the query and the map takes the query's value, and every name is
			// signed once.
			sorted.putAll(parseQuerystring(requestUrl.substring(query + 1)));
		}
		StringBuilder normalized = new StringBuilder();
		for (Map.Entry<String, String> parameter : sorted.entrySet()) {
			// A null or empty value drops the whole pair, name included.
			if (parameter.getValue() == null || parameter.getValue().length() == 0) {
				continue;
			}
			if (normalized.length() > 0) {
				normalized.append('&');
			}
			normalized.append(encode(parameter.getKey(), tildeEncoded)).append('=')
					.append(encode(parameter.getValue(), tildeEncoded));
		}
		return normalized.toString();
	}

	public static Map<String, String> parseQuerystring(String queryString) {
		Map<String, String> map = new HashMap<String, String>();
		if (queryString == null || queryString.length() == 0) {
			return map;
		}
		// A pair without "=" gets the value "", which normalizeParameters then leaves out.
		for (String pair : queryString.split("&")) {
			int equals = pair.indexOf('=');
			String name = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			try {
				// URLDecoder reads "+" as a space and throws IllegalArgumentException on a broken
				// "%" escape. A repeated name keeps its last value.
				map.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		return map;
	}

	public static String encode(String s) {
		return encode(s, false);
	}

	/**
	 * RFC 3986 percent-encoding in UTF-8: unreserved characters stay, a space is "%20" and "*" is
	 * "%2A". With tildeEncoded, "~" is written as "%7E".
	 */
	public static String encode(String s, boolean tildeEncoded) {
		if (s == null) {
			// A null string encodes to the empty string instead of throwing.
			return "";
		}
		try {
			// URLEncoder writes form encoding, with a space as "+", "*" kept and "~" as "%7E". A
			// literal "+" is already "%2B" here, so the replace only touches spaces. For example,
			// "a b*~" gives "a%20b%2A~", or "a%20b%2A%7E" when tilde-encoded.
			String encoded = URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A");
			return tildeEncoded ? encoded : encoded.replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
