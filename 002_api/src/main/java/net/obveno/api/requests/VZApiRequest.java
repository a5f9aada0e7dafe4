package net.obveno.api.requests;

import com.google.gdata.client.authn.oauth.OAuthUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.obveno.api.client.serializer.VZSerializerInterface;
import net.obveno.api.tools.Tools;

/**
 * All requests classes that are used for communication with the API have to
 * derive from this class.
 * 
 * @param <T>
 */
public abstract class VZApiRequest<T> {
	/** Standard encoding used for URL generation. */
	public static final String ENCODING = "UTF-8";
	public static final String PROTOCOL_HTTP = "http";
	public static final String PROTOCOL_HTTPS = "https";

	public static final String HTTP_METHOD_POST = "POST";
	public static final String HTTP_METHOD_GET = "GET";
	public static final String HTTP_METHOD_DELETE = "DELETE";
	public static final String HTTP_METHOD_PUT = "PUT";
	
	/**
	 * Header names that callers can set with setRequestProperty.
	 */
	public static final String REQUEST_PROPERTY_SIGNED_MAPPING = "X-Signed-Mapping";
	public static final String REQUEST_PROPERTY_SIGNED_OBJECTS = "X-Signed-Objects";

	/** HTTP or HTTPS */
	private String protocol;
	/** The HTTP method, static strings are provided. */
	private String httpMethod;
	/** Location of the API. */
	private String apiLocation = null;
	/** Service to request (e.g. User, Auth ...) */
	private String apiService;
	/** Method within of a service (e.g. Get, Request ...) */
	private String apiMethod;
	/** Parameters to be sent with the API call. */
	private HashMap<String, String> parameters = new HashMap<String, String>();
	/**
	 * Serializer used to parse response to Java objects.
	 */
	private VZSerializerInterface<T> serializer = null;
	/** The same random nonce must be used for OAuth signing and API calls. */
	private String nonce;
	/**
	 * The method details to be appended to the URL. There will be one slash in
	 * between.
	 */
	private String[] details;
	/** Holds all request properties to be added to the connections. */
	private  Map<String, String> properties = new HashMap<String, String>();

	/**
	 * Constructs an API request object without SSL.
	 * 
	 * @param httpMethod
	 * @param apiService
	 * @param apiMethod
	 * @param serializer
	 */
	public VZApiRequest(String httpMethod, String apiService, String apiMethod, VZSerializerInterface<T> serializer) {
		this(httpMethod, apiService, apiMethod, serializer, false);
	}

	/**
	 * Constructs an API request object with a {@code secure} boolean parameter.
	 * If this is {@code true}, a SSL connections will be build, if it is
	 * {@code false} then plain HTTP will be used.
	 * 
	 * @param httpMethod
	 * @param apiService
	 * @param apiMethod
	 * @param serializer
	 * @param secure
	 */
	public VZApiRequest(String httpMethod, String apiService, String apiMethod, VZSerializerInterface<T> serializer,
			boolean secure) {
		this.httpMethod = httpMethod;
		this.apiService = apiService;
		this.apiMethod = apiMethod;
		this.serializer = serializer;

		// Each new request gets its own nonce, which is also stored as the "nonce" parameter.
		setNonce(OAuthUtil.getNonce());
		setSSL(secure);
	}

	/**
	 * Sets the location for the API request, that means the domain where the
	 * API can be reached.
	 * 
	 * @param apiLocation
	 */
	public void setApiLocation(String apiLocation) {
		this.apiLocation = apiLocation;
	}

	/**
	 * Sets the nonce field of the request.
	 * 
	 * @param nonce
	 */
	private void setNonce(String nonce) {
		this.nonce = nonce;
		setParameter(VZApiRequestConstants.PARAMETER_NONCE, nonce);
	}

	/**
	 * Returns the nonce value of this request.
	 * 
	 * @return Value of nonce field.
	 */
	public String getNonce() {
		return nonce;
	}

	/**
	 * Returns the complete URL necessary to call the API for this request if
	 * method type is HTTP_METHOD_GET. If request is of type HTTP_METHOD_POST
	 * the parameters are not appended to the URL.
	 * 
	 * @return Complete URL including a GET request.
	 */
	public String getUrl() {
		// The location has no default, so it must be set before building a URL; toString also
		// fails until then.
		if (apiLocation == null) {
			throw new IllegalStateException("Set API location first!");
		}

		/* Construct the URL */
		StringBuilder url = new StringBuilder(protocol).append("://").append(apiLocation);
		addTrailingSlash(url);
		url.append(apiService).append("/").append(apiMethod);

		if (this.hasMethodDetails()) {
			url.append("/").append(this.getMethodDetails());
		}

		if (!isPostRequest() && hasParameters()) {
			url.append("?").append(this.formatParameters()).toString();
		}
		return url.toString();
	}

	/**
	 * Adds a trailing slash ('/') to an url/uri endpoint in a stringbuilder if
	 * it isn't there already.
	 * 
	 * @param sb
	 */
	private static void addTrailingSlash(StringBuilder sb) {
		if (sb == null) {
			throw new IllegalArgumentException("sb must not be null");
		}
		// An empty builder would throw here, but the caller always passes one already holding the
		// protocol and location.
		if (sb.charAt(sb.length() - 1) != '/') {
			sb.append("/");
		}
	}

	/**
	 * Formats the parameters of this request to a string containing
	 * the complete GET/POST query string. All fields are URLencoded and
	 * separated by '&' signs.
	 * 
	 * @return Formatted GET/POST query string.
	 */
	protected String formatParameters() {
		ArrayList<Parameter> sortedParameters = getSortedParameters();
		StringBuilder formattedParameters = new StringBuilder();
		int max = sortedParameters.size();

		for (int i = 0; i < max; i++) {
			if (formattedParameters.length() > 0) {
				formattedParameters.append("&");
			}
			Parameter parameter = sortedParameters.get(i);
			formattedParameters.append(OAuthUtil.encode(parameter.getName(), true));
			formattedParameters.append("=");
			formattedParameters.append(OAuthUtil.encode(parameter.getValue(), OAuthUtil.isTildeEncoded(this)));
		}
		return formattedParameters.toString();
	}

	/**
	 * Returns a sorted copy of the parameter collection to ensure correct URIs
	 * and to have the signature on the last positions within an URI.
	 * 
	 * @return
	 */
	private ArrayList<Parameter> getSortedParameters() {
		// A fresh list is built on every call, so sorting never changes the stored map.
		ArrayList<Parameter> parameters = new ArrayList<Parameter>();
		for (Map.Entry<String, String> parameter : this.parameters.entrySet()) {
			parameters.add(new Parameter(parameter.getKey(), parameter.getValue()));
		}
		Collections.sort(parameters);
		return parameters;
	}

	/**
	 * @return the httpMethod
	 */
	public String getHttpMethod() {
		return httpMethod;
	}

	/**
	 * Sets a parameter to be added to the API call. In case the name is already known to the object, the old value will be overwritten.
	 * A {@code null} value removes the parameter.
	 * 
	 * @param name Name of the parameter.
	 * @param value Value of the parameter.
	 */
	public void setParameter(String name, String value) {
		if (value == null) {
			this.parameters.remove(name);
		}
		else {
			this.parameters.put(name, value);
		}
	}

	/**
	 * Sets the consumer key of the request.
	 * 
	 * @param consumerKey
	 */
	public void setConsumerKey(String consumerKey) {
		setParameter(VZApiRequestConstants.PARAMETER_CONSUMER_KEY, consumerKey);
	}

	/**
	 * Returns all parameters set for this request.
	 * 
	 * @return Parameter of request.
	 */
	public Map<String, String> getParameters() {
		return parameters;
	}
	
	/**
	 * Adds a RequestProperty to the Map if there was no other Property with the same key in there yet.
	 * If a Property with the same key is already in the Map, the old value will be overwritten.
	 * To remove a RequestProperty just set it to null (value must be <b>null</b>):
	 * <i>object.setRequestProperty(key, null);</i>
	 * 
	 * @param key The keyname/identifier for the property.
	 * @param value The value of the Property.
	 */
	public void setRequestProperty(String key, String value) {
		if (value == null) {
			properties.remove(key);
		}
		else {
			properties.put(key, value);
		}
	}
	
	/**
	 * Returns the Map containing all RequestProperties for the connection.
	 * 
	 * @return Map of Strings containing the properties.
	 */
	public Map<String, String> getRequestProperties() {
		return properties;
	}
	
	/**
	 * Returns if RequestProperties are available.
	 * 
	 * @return true if Properties are set, otherwise false.
	 */
	public boolean hasRequestProperties() {
		if (properties.size() > 0) {
			return true;
		}
		else {
			return false;
		}
	}

	public void setMethodDetails(String[] details) {
		this.details = details;
	}

	/**
	 * Must only be called after hasMethodDetails is true; otherwise details is null.
	 */
	public String getMethodDetails() {
		return Tools.join(Arrays.asList(details), "/");
	}

	public boolean hasMethodDetails() {
		if (details != null && details.length > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the post parameters as string.
	 * 
	 * @return post params as string. If it is not a POST request, it
	 *         returns null.
	 */
	public String getPostParameters() {
		// Gives the same sorted, encoded string that getUrl would add for GET.
		return isPostRequest() ? formatParameters() : null;
	}

	/**
	 * Prints a string representation of the request. That means the URL and
	 * additionally POST data if set.
	 * 
	 * @return String containing information about request.
	 */
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("Request URL: ").append(getUrl());
		if (isPostRequest()) {
			result.append("\nPOST data  : ").append(getPostParameters());
		} else {
			result.append("\nGET request, no POST data.");
		}
		return result.toString();
	}

	/**
	 * Returns whether the request object is in 'POST request mode' or not. That
	 * means if it has to send parameters as POST or as GET.
	 */
	public boolean isPostRequest() {
		// The comparison is case-sensitive, so only the exact "POST" is treated as a POST request;
		// all other methods send parameters in the URL.
		return this.httpMethod.equals(HTTP_METHOD_POST);
	}

	public boolean hasParameters() {
		if (parameters.size() > 0) {
			return true;
		} 
		else {
			return false;
		}
	}

	/**
	 * Returns if HTTPS or HTTP will be used to connect to the API.
	 * 
	 * @return true if connection will be encrypted.
	 */
	public boolean isSSL() {
		// This works only because the constructor always sets the protocol.
		return protocol.equals(PROTOCOL_HTTPS);
	}

	/**
	 * Sets {@code protocol} to HTTPS if b is true. Otherwise it will be set to HTTP.
	 * 
	 * @param b
	 */
	private void setSSL(boolean b) {
		protocol = (b) ? PROTOCOL_HTTPS : PROTOCOL_HTTP;
	}

	public VZSerializerInterface<T> getSerializer() {
		return serializer;
	}

	/**
	 * Sets the authentication token of the request.
	 * 
	 * @param auth_token
	 */
	public void setAuthToken(String auth_token) {
		setParameter(VZApiRequestConstants.PARAMETER_AUTH_TOKEN, auth_token);
	}

	/** 
	 * Sets a new nonce and removes the signature parameter.
	 */
	public void reset() {
		setNonce(OAuthUtil.getNonce());
		setParameter(VZApiRequestConstants.PARAMETER_SIGNATRUE, null);
	}
}
