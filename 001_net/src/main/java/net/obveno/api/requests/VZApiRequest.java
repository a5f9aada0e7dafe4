/*
 * Describes one API call and renders it as a URL and, for POST, a form body. Each request starts
 * with a fresh nonce parameter and an http or https protocol. Callers then add parameters, the
 * consumer key, the auth token, method details and request properties, and must call
 * setApiLocation before getUrl. Parameters are kept in a map, sorted by Parameter's ordering and
 * encoded with OAuthUtil. GET requests carry them in the query string, while POST requests return
 * them from getPostParameters instead. reset renews the nonce and removes the signature parameter.
 */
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
 * T is the type the attached serializer produces; the class is abstract, so each concrete call
 * subclasses it.
 */
public abstract class VZApiRequest<T> {

    public final static String HTTP_METHOD_GET = "GET";
    public final static String HTTP_METHOD_POST = "POST";
    public final static String HTTP_METHOD_PUT = "PUT";
    public final static String HTTP_METHOD_DELETE = "DELETE";
    public final static String PROTOCOL_HTTPS = "https";
    public final static String PROTOCOL_HTTP = "http";
    public static final String REQUEST_PROPERTY_SIGNED_OBJECTS = "X-Signed-Objects";
    public static final String REQUEST_PROPERTY_SIGNED_MAPPING = "X-Signed-Mapping";
    public static final String ENCODING = "UTF-8";

    private String httpMethod;
    private String apiService;
    private String apiMethod;
    private String apiLocation = null;
    /**
     * Keyed by name, so setting a name twice keeps the last value; a null value removes the entry
     * instead of storing it.
     */
    private HashMap<String, String> parameters = new HashMap<String, String>();
    private String nonce;
    private String protocol;
    private String[] details;
    private VZSerializerInterface<T> serializer = null;

    /**
     * Kept apart from parameters and never written into the URL or the POST body by this class.
     */
    private Map<String, String> properties = new HashMap<String, String>();


    /**
     * Creates a new Api request using a non-SSL connection.
     *
     * @param httpMethod one of the HTTP_METHOD_ constants
     * @param apiService the request goes to
     * @param apiMethod  on the service
     */
    public VZApiRequest(String httpMethod, String apiService, String apiMethod, VZSerializerInterface<T> serializer) {
        this(httpMethod, apiService, apiMethod, serializer, false);
    }

    /**
     * @param ssl if set, the connection uses https
     */
    public VZApiRequest(String httpMethod, String apiService, String apiMethod, VZSerializerInterface<T> serializer,
                        boolean ssl) {
        super();
        this.httpMethod = httpMethod;
        this.apiService = apiService;
        this.apiMethod = apiMethod;
        this.serializer = serializer;
        // The nonce is generated during construction, so every new request already has a nonce
        // entry in its parameter map.
        setNonce(OAuthUtil.getNonce());
        setSSL(ssl);
    }

    /**
     * the api location must be set
     *
     * @param apiLocation host and path of the API, must be complete
     */
    public void setApiLocation(String apiLocation) {
        this.apiLocation = apiLocation;
    }

    private void setNonce(String nonce) {
        this.nonce = nonce;
        this.setParameter(VZApiRequestConstants.PARAMETER_NONCE, nonce);
    }

    public String getNonce() {
        return nonce;
    }

    /**
     * The result is protocol + "://" + location, then "/" if the location lacks one, then service
     * + "/" + method. Details are appended as "/" + details joined by "/", and for non-POST
     * requests "?" + the formatted parameters follows.
     */
    public String getUrl() {
        if (apiLocation == null) {
            throw new IllegalStateException("Set API location first!");
        }
        StringBuilder url = new StringBuilder(protocol).append("://").append(apiLocation);
        addTrailingSlash(url);
        url.append(apiService).append("/").append(apiMethod);
        if (hasMethodDetails()) {
            url.append("/").append(getMethodDetails());
        }
        if (!isPostRequest() && hasParameters()) {
            url.append("?").append(formatParameters()).toString();
        }
        return url.toString();
    }

    private static void addTrailingSlash(StringBuilder sb) {
        if (sb == null) {
            throw new IllegalArgumentException("sb must not be null");
        }
        // The separator is added only when the text does not already end with "/", so a location
        // with or without a trailing slash gives the same URL.
        if (sb.charAt(sb.length() - 1) != '/') {
            sb.append("/");
        }
    }

    /**
     * Joins name=value pairs with "&" in Parameter order. Names are encoded with the tilde flag
     * fixed to true, and values with the flag OAuthUtil derives for this request. Because
     * "signature" sorts last, a signature is always the final pair.
     */
    protected String formatParameters() {
        ArrayList<Parameter> sortedParameters = getSortedParameters();
        StringBuilder formattedParameters = new StringBuilder();
        for (int i = 0, max = sortedParameters.size(); i < max; i++) {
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
     * Copies the map into new Parameter objects on each call, so the output order does not depend
     * on HashMap iteration and the stored map is never reordered.
     */
    private ArrayList<Parameter> getSortedParameters() {
        ArrayList<Parameter> parametersList = new ArrayList<Parameter>();
        for (Map.Entry<String, String> parameter : this.parameters.entrySet()) {
            parametersList.add(new Parameter(parameter.getKey(), parameter.getValue()));
        }
        Collections.sort(parametersList);
        return parametersList;
    }

    /**
     * @return the HTTP method of the request
     */
    public String getHttpMethod() {
        return this.httpMethod;
    }

    /**
     * Passing null is how an entry such as the signature is cleared.
     */
    public void setParameter(String name, String value) {
        if (value == null) {
            parameters.remove(name);
        } else {
            parameters.put(name, value);
        }
    }

    public void setConsumerKey(String consumer_key) {
        this.setParameter(VZApiRequestConstants.PARAMETER_CONSUMER_KEY, consumer_key);
    }

    /**
     * Returns the live map, so changes made through it alter this request's URL and body.
     */
    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setRequestProperty(String key, String value) {
        if (value == null) {
            this.properties.remove(key);
        } else {
            this.properties.put(key, value);
        }
    }

    public Map<String, String> getRequestProperties() {
        return this.properties;
    }

    public boolean hasRequestProperties() {
        return properties.size() > 0;
    }

    public void setMethodDetails(String[] details) {
        this.details = details;
    }

    /**
     * Requires details to be set; getUrl calls it only after hasMethodDetails confirms a non-empty
     * array.
     */
    public String getMethodDetails() {
        return Tools.join(Arrays.asList(details), "/");
    }

    public boolean hasMethodDetails() {
        return details != null && details.length > 0;
    }

    /**
     * Returns null for non-POST requests, whose parameters travel in the URL instead.
     */
    public String getPostParameters() {
        return isPostRequest() ? formatParameters() : null;
    }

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
     * Only POST moves parameters to the body; PUT and DELETE requests put them in the query string
     * like GET.
     */
    public boolean isPostRequest() {
        return this.httpMethod.equals(HTTP_METHOD_POST);
    }

    public boolean hasParameters() {
        return parameters.size() > 0;
    }

    public boolean isSSL() {
        return this.protocol.equals(PROTOCOL_HTTPS);
    }

    private void setSSL(boolean ssl) {
        this.protocol = ssl ? PROTOCOL_HTTPS : PROTOCOL_HTTP;
    }

    public VZSerializerInterface<T> getSerializer() {
        return serializer;
    }

    public void setAuthToken(String auth_token) {
        this.setParameter(VZApiRequestConstants.PARAMETER_AUTH_TOKEN, auth_token);
    }

    /**
     * This method reset the request to the state it would have after the request is build before.
     * Nonce will be regenerated and signature of the request will be removed.
     */
    public void reset() {
        setNonce(OAuthUtil.getNonce());
        setParameter(VZApiRequestConstants.PARAMETER_SIGNATRUE, null);
    }
}
