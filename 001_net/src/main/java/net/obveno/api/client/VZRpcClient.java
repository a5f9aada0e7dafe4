/*
 * Sends signed HTTP calls for VZApiRequest objects and turns the text replies into typed results
 * through each request's serializer. A call runs from invokeAsync or invokeSyncWithRetry down to
 * invokeSync, which calls sendRequest. prepareRequest stamps the consumer key, token, endpoint and
 * an HMAC-SHA1 signature onto the request. prepareConnection then opens and configures the
 * connection, and the body is written as form data, or as multipart for photo uploads. The token
 * pair stored by setAuthToken or authenticate signs each later request, and invokeSync,
 * invokeSyncWithRetry, authenticate and setAuthToken lock on the client, so calls through them
 * take turns with the one shared signatureParameters object.
 */
package net.obveno.api.client;

import com.google.gdata.client.authn.oauth.OAuthException;
import com.google.gdata.client.authn.oauth.OAuthHmacSha1Signer;
import com.google.gdata.client.authn.oauth.OAuthParameters;
import com.google.gdata.client.authn.oauth.OAuthUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import net.obveno.api.client.exceptions.RpcException;
import net.obveno.api.client.exceptions.VZSerializerException;
import net.obveno.api.client.exceptions.VZServerException;
import net.obveno.api.client.response.VZCommonResponse;
import net.obveno.api.requests.VZApiPhotoUploadRequest;
import net.obveno.api.requests.VZApiRequest;
import net.obveno.api.requests.auth.AccessRequest;
import net.obveno.api.requests.auth.RequestRequest;
import net.obveno.api.requests.friends.InvitationConfirmRequest;
import net.obveno.api.requests.friends.InvitationDeclineRequest;
import net.obveno.api.requests.friends.SendInvitationRequest;
import net.obveno.api.requests.friendticker.AdVcardRequest;
import net.obveno.api.requests.friendticker.AuthorizeConsumerRequest;
import net.obveno.api.requests.friendticker.GenerateAuthcodeRequest;
import net.obveno.api.requests.friendticker.GrantFieldPermissionsRequest;
import net.obveno.api.requests.gruscheln.GruschelnDeleteAllRequest;
import net.obveno.api.requests.gruscheln.GruschelnDeleteRequest;
import net.obveno.api.requests.gruscheln.GruschelnDoRequest;
import net.obveno.api.requests.photos.PhotosMobileAlbumRequest;
import net.obveno.api.requests.pinboard.PinboardDeleteEntryRequest;
import net.obveno.api.requests.pinboard.PinboardEntryRequest;
import net.obveno.api.tools.Tools;
import net.obveno.api.tools.VZApiLog;

public class VZRpcClient {
	public static final String DEFAULT_LOCALE = "de";
	public static final String DEFAULT_USER_AGENT = "java";
	public static final String DEFAULT_CHARACTER_SET = "UTF-8";
	public static final int DEFAULT_TIMEOUT = 30000;
	/**
	 * Base step of the retry back-off in milliseconds: the wait before retry n is n times this
	 * value, so 0, 1000 and then 2000 ms.
	 */
	public static final int INCREMENTAL_DELAY = 1000;
	/**
	 * Repeat attempts after the first; with 3 a request goes through invokeSync at most four times
	 * before the last exception is rethrown.
	 */
	private static final int MAX_RETRIES = 3;
	/**
	 * The protocol used for ssl connections.
	 */
	protected static final String PROTOCOL = "TLS";

	// Request/Response constants
	private static final String UPLOAD_LINE_END = "\r\n";
	/**
	 * Each part starts with "--*****" and the body ends with "--*****--"; the boundary must match
	 * the one named in the Content-Type header set in uploadPhoto.
	 */
	private static final String UPLOAD_TWO_HYPHENS = "--";
	private static final String UPLOAD_BOUNDARY = "*****";

	/**
	 * Token pair of the current session, read by prepareRequest for every send; both are null
	 * before login and after a failed authenticateAsync.
	 */
	private String authToken;
	private String authTokenSecret;
	protected String consumerKey;
	protected String consumerSecret;

	// configurable fields
	protected String userAgent = DEFAULT_USER_AGENT;
	protected String charset = DEFAULT_CHARACTER_SET;
	protected int timeout = DEFAULT_TIMEOUT;
	protected String locale = DEFAULT_LOCALE;
	/**
	 * Captured from the JVM-wide default when the client is built and set on each HTTPS connection
	 * in getConnection.
	 */
	private HostnameVerifier hostnameVerifier = HttpsURLConnection
			.getDefaultHostnameVerifier();

	/**
	 * Base URLs picked per request in prepareRequest, the SSL one when request.isSSL() is true.
	 */
	private String apiLocation;
	private String apiLocationSSL;

	/**
	 * Reused for every request: signatureParameters keeps the consumer secret for good, and its
	 * token and token secret are rewritten just before each signature.
	 */
	private OAuthHmacSha1Signer signer;
	private OAuthParameters signatureParameters;
	/**
	 * Built once from a TLS context with the platform default trust managers and set on every
	 * HTTPS connection.
	 */
	private SSLSocketFactory sslSocketFactory;

	/**
	 * Rejects a null consumer key or secret, but does not check the API locations. A JVM without
	 * TLS throws NoSuchAlgorithmException, and a failing context init is rethrown as
	 * RuntimeException.
	 */
	public VZRpcClient(String apiLocation, String apiLocationSSL,
			String consumerKey, String consumerSecret)
	        throws NoSuchAlgorithmException {
		if (consumerKey == null) {
			throw new IllegalArgumentException("consumerKey must not be null");
		}
		if (consumerSecret == null) {
			throw new IllegalArgumentException(
					"consumerSecret must not be null");
		}
		this.apiLocation = apiLocation;
		this.apiLocationSSL = apiLocationSSL;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		signer = new OAuthHmacSha1Signer();
		signatureParameters = new OAuthParameters();
		signatureParameters.setOAuthConsumerSecret(consumerSecret);
		SSLContext sSLContext = SSLContext.getInstance(PROTOCOL);
		try {
			sSLContext.init(null, getTrustManagers(), new SecureRandom());
		} catch (KeyManagementException e) {
			throw new RuntimeException(e);
		}
		sslSocketFactory = sSLContext.getSocketFactory();
	}

	/**
	 * A null KeyStore makes the factory use the platform's default trust store; checked failures
	 * are rethrown as RuntimeException.
	 */
	public TrustManager[] getTrustManagers() {
		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init((KeyStore) null);
			return trustManagerFactory.getTrustManagers();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (KeyStoreException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Synchronized, so the token and secret change together with respect to the other locked
	 * calls; passing two nulls clears the session.
	 */
	public synchronized void setAuthToken(String authToken, String authTokenSecret) {
		this.authToken = authToken;
		this.authTokenSecret = authTokenSecret;
	}

	/**
	 * Used both to encode POST form bodies and to decode response bodies.
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * Milliseconds, applied as both the connect and the read timeout of each new connection.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public synchronized <T> T invokeSyncWithRetry(VZApiRequest<T> request)
	        throws RpcException, VZServerException {
		// Starts the retry count at zero.
		return invokeSyncWithRetry(request, 0);
	}

	/**
	 * Either exception type goes to waitAndRetry with the current count, so a server error is
	 * retried in the same way as a network failure.
	 */
	private <T> T invokeSyncWithRetry(VZApiRequest<T> request, int retry)
	        throws RpcException, VZServerException {
		T response;
		try {
			response = invokeSync(request);
		} catch (RpcException rpcException) {
			response = waitAndRetry(request, retry, rpcException);
		} catch (VZServerException serverException) {
			response = waitAndRetry(request, retry, serverException);
		}
		return response;
	}

	/**
	 * Generic in the exception type so that, once retry reaches MAX_RETRIES, the original
	 * exception is rethrown unchanged. Otherwise it sleeps retry * INCREMENTAL_DELAY ms and
	 * recurses with retry + 1; for example, retry 2 waits 2000 ms and makes the fourth and last
	 * attempt. An interrupt during the sleep is swallowed and the retry goes ahead.
	 */
	private <S, T extends Exception> S waitAndRetry(VZApiRequest<S> request,
	        int retry, T exception) throws T, RpcException, VZServerException {
		if (retry >= MAX_RETRIES) {
			throw exception;
		}
		try {
			Thread.sleep(retry * INCREMENTAL_DELAY);
		} catch (InterruptedException e) {
			// ignore
		}
		return invokeSyncWithRetry(request, retry + 1);
	}

	public synchronized <T> T invokeSync(VZApiRequest<T> request)
	        throws RpcException, VZServerException {
		if (VZApiLog.ENABLED) {
			VZApiLog.d("VZRpcClient", "Raw request: "
					+ request.getParameters().toString());
		}
		if (request == null) {
			throw new IllegalArgumentException("request must not be null");
		}
		String result = sendRequest(request);

		// sendRequest gives null only for HTTP status -1 with no error body; the request is then
		// resent once at once, without delay.
		if (result == null) {
			if (VZApiLog.ENABLED) {
				VZApiLog.d("VZRpcClient", "Request failed, trying again..");
			}
			result = sendRequest(request);
		}

		if (VZApiLog.ENABLED) {
			VZApiLog.d("VZRpcClient", "Raw result:\n" + result + "\n--");
		}

		try {
			return request.getSerializer().deserialize(result);
		} catch (VZSerializerException e) {
			// The serializer exception's cause, not the exception itself, is wrapped with the
			// bad-JSON code.
			throw new RpcException(RpcException.CODE_BAD_JSON_RESPONSE, e.getCause());
		}
	}

	/**
	 * Starts a new thread per call, runs the full retry logic there and reports to a callback
	 * method on that worker thread, not on the caller's.
	 */
	public <T> void invokeAsync(final VZApiRequest<T> request,
	        final VZRpcCallback<T> callback) {
		if (request == null) {
			throw new IllegalArgumentException("request must not be null");
		}
		if (callback == null) {
			throw new IllegalArgumentException("callback must not be null");
		}
		Runnable run = new Runnable() {
			public void run() {
				try {
					T result = invokeSyncWithRetry(request);
					callback.onSuccess(result);
				} catch (RpcException e) {
					callback.onRpcException(e);
				} catch (VZServerException e) {
					callback.onVZServerException(e);
				}
			}
		};
		new Thread(run).start();
	}

	public void authenticateAsync(final String email, final String password,
	        final VZRpcCallback<VZCommonResponse> callback) {
		if (callback == null) {
			throw new IllegalArgumentException("callback must not be null");
		}
		Runnable run = new Runnable() {
			public void run() {
				try {
					VZCommonResponse accessResult = authenticate(email,
							password);
					callback.onSuccess(accessResult);
				} catch (RpcException e) {
					// On failure the half-set token from the login is cleared so later calls are
					// not signed with it.
					setAuthToken(null, null);
					callback.onRpcException(e);
				} catch (VZServerException e) {
					setAuthToken(null, null);
					callback.onVZServerException(e);
				}
			}

		};
		new Thread(run).start();
	}

	/**
	 * Three-step login, with each step sent once through invokeSync and no retry. It clears the
	 * token, fetches a request token and secret with RequestRequest, then sends AccessRequest with
	 * a login token built from the email, the password and the request secret. Finally it keeps
	 * the returned access token and secret.
	 */
	public synchronized VZCommonResponse authenticate(String email, String password)
	        throws RpcException, VZServerException {
		setAuthToken(null, null);
		VZCommonResponse requestResult = invokeSync(new RequestRequest());
		String requestSecret = requestResult.getArrayItemValue(0, "secret");
		// Must be stored before AccessRequest is sent, because prepareRequest signs that request
		// with this token pair.
		setAuthToken(requestResult.getArrayItemValue(0, "token"), requestSecret);
		String loginToken = Tools.getEncryptedLoginToken(email, password,
				requestSecret);
		VZCommonResponse accessResult = invokeSync(new AccessRequest(loginToken));
		setAuthToken(accessResult.getArrayItemValue(0, "token"),
				accessResult.getArrayItemValue(0, "secret"));
		return accessResult;
	}

	/**
	 * Returns the body for status 200, 201 or 204. For any other status it returns the error body
	 * if it is non-empty, null for status -1, and otherwise the text "Bad Server response:
	 * <code>", e.g. "Bad Server response: 500". Those texts go on to the deserializer like normal
	 * replies. The connection is disconnected in finally on every path.
	 */
	public <T> String sendRequest(VZApiRequest<T> request) throws RpcException,
	        VZServerException {
		String response = null;
		HttpURLConnection connection = null;
		InputStream inStream;
		try {
			// Prepare connection/request
			prepareRequest(request);
			if (VZApiLog.ENABLED) {
				VZApiLog.d("VZRpcClient", request.toString());
			}
			connection = prepareConnection(request);

			if (request.isPostRequest()) {

				// Photo uploads go as multipart; every other POST sends the URL-encoded parameter
				// string.
				if (request instanceof VZApiPhotoUploadRequest) {
					uploadPhoto(connection, (VZApiPhotoUploadRequest) request,
							request.getParameters());
				} else {
					uploadPostData(connection, request);
				}
			}

			// Connect and read response
			int httpResponseCode = connection.getResponseCode();
			// getResponseCode blocks until the status line arrives and returns -1 when the reply
			// is not valid HTTP.
			if ((httpResponseCode == HttpURLConnection.HTTP_OK)
			        || (httpResponseCode == HttpURLConnection.HTTP_CREATED)
			        || httpResponseCode == HttpURLConnection.HTTP_NO_CONTENT) {
				inStream = connection.getInputStream();
				response = readStream(inStream);
				inStream.close();
			} else {
				/**
				 * For an error response, attempt to read the detail body. Some
				 * connections do not have error bodies.
				 */
				inStream = connection.getErrorStream();
				if (inStream != null) {
					response = readStream(inStream);
					inStream.close();
					if (response.length() > 0) {
						return response;
					}
				}

				if (httpResponseCode == -1) {
					return null;
				}
				response = "Bad Server response: " + httpResponseCode;
			}
		} catch (UnknownHostException e) {
			// These three exception types extend IOException, so their clauses must stay above the
			// general IOException clause to keep their own codes.
			throw new RpcException(RpcException.CODE_UNKNOWN_HOST_EXCEPTION, e);
		} catch (MalformedURLException e) {
			throw new RpcException(RpcException.CODE_MALFORMED_URL_EXCEPTION, e);
		} catch (SocketTimeoutException e) {
			throw new RpcException(RpcException.CODE_TIMEOUT_EXCEPTION, e);
		} catch (IOException e) {
			throw new RpcException(RpcException.CODE_IO_EXCEPTION, e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return response;
	}

	/**
	 * Sets the timeouts, the agent, language and app headers, the HTTP method and any
	 * request-specific headers.
	 */
	private <T> HttpURLConnection prepareConnection(VZApiRequest<T> request)
	        throws IOException {
		HttpURLConnection connection = getConnection(request);
		connection.setConnectTimeout(timeout);
		connection.setRequestProperty("User-agent", "VZ-APP " + userAgent);
		connection.setRequestProperty("Accept-Language", locale);
		connection.setRequestProperty("VZ-APP", "true");
		connection.setReadTimeout(timeout);

		// Only these request classes and their subclasses get the form-encoded Content-Type here;
		// other requests get no Content-Type from this method.
		if (request instanceof AdVcardRequest
		|| request instanceof AuthorizeConsumerRequest
		|| request instanceof GenerateAuthcodeRequest
		|| request instanceof GrantFieldPermissionsRequest
		|| request instanceof AccessRequest
		|| request instanceof GruschelnDeleteAllRequest
		|| request instanceof GruschelnDeleteRequest
		|| request instanceof GruschelnDoRequest
		|| request instanceof PinboardDeleteEntryRequest
		|| request instanceof PinboardEntryRequest
		|| request instanceof PhotosMobileAlbumRequest
		|| request instanceof InvitationConfirmRequest
		|| request instanceof InvitationDeclineRequest
		|| request instanceof SendInvitationRequest)
		{
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
		}

		connection.setRequestMethod(request.getHttpMethod());
		if (request.hasRequestProperties()) {
			Map<String, String> properties = request.getRequestProperties();
			Set<String> propertyKeys = properties.keySet();
			// Applied after the defaults above, so a request property with the same key replaces
			// them, Content-Type included.
			for (String key : propertyKeys) {
				connection.setRequestProperty(key, properties.get(key));
			}
			return connection;
		} else {
			return connection;
		}
	}

	/**
	 * Protected so subclasses can supply the connection. HTTPS connections get this client's
	 * socket factory and hostname verifier; plain HTTP is opened as is.
	 */
	protected <T> HttpURLConnection getConnection(VZApiRequest<T> request)
	        throws IOException {
		URL url = new URL(request.getUrl());
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if (connection instanceof HttpsURLConnection) {
			HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
			sslConnection.setSSLSocketFactory(sslSocketFactory);
			sslConnection.setHostnameVerifier(hostnameVerifier);
		}
		return connection;
	}

	private <T> void uploadPostData(HttpURLConnection connection,
	        VZApiRequest<T> request) throws UnsupportedEncodingException,
	        IOException {
		// Content-Length counts encoded bytes, not chars; for example, "a=ü" is 3 chars but 4
		// bytes in UTF-8.
		byte[] postData = request.getPostParameters().getBytes(charset);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Length",
				String.valueOf(postData.length));
		BufferedOutputStream outStream = new BufferedOutputStream(
				connection.getOutputStream(), BUFFER_SIZE);
		outStream.write(postData);
		outStream.flush();
		outStream.close();
	}

	/**
	 * Writes a multipart/form-data body by hand: one part per request parameter, then the image
	 * part, then the closing delimiter.
	 */
	private void uploadPhoto(HttpURLConnection connection,
	        VZApiPhotoUploadRequest photoUploadRequest,
	        Map<String, String> requestParameters) throws IOException {
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(false);
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Content-Type",
				"multipart/form-data;boundary=" + UPLOAD_BOUNDARY);
		DataOutputStream outStream = new DataOutputStream(
				connection.getOutputStream());

		for (Map.Entry<String, String> parameter : requestParameters.entrySet()) {
			outStream.writeBytes(UPLOAD_TWO_HYPHENS + UPLOAD_BOUNDARY
					+ UPLOAD_LINE_END);
			outStream.writeBytes("Content-Disposition: form-data; name=\""
					+ parameter.getKey() + "\"" + UPLOAD_LINE_END);
			outStream.writeBytes(UPLOAD_LINE_END);
			// writeBytes keeps only the low eight bits of each char; the title field is written as
			// UTF-8 bytes instead, after "%7E" is turned back into "~".
			if (parameter.getKey().equals("title")) {
				outStream.write(parameter.getValue().replace("%7E", "~")
						.getBytes("UTF-8"));
			} else {
				outStream.writeBytes(parameter.getValue());
			}
			outStream.writeBytes(UPLOAD_LINE_END);
		}

		outStream.writeBytes(UPLOAD_TWO_HYPHENS + UPLOAD_BOUNDARY
				+ UPLOAD_LINE_END);
		String fileName = photoUploadRequest.getPhotoTitle();
		// A null or empty photo title is sent as the literal filename "null".
		if (fileName == null || fileName.equals("")) {
			fileName = "null";
		}
		outStream.writeBytes("Content-Disposition: form-data; name=\"image\";"
				+ "filename=\"" + fileName + "\"" + UPLOAD_LINE_END);
		// The image part is always labelled image/png.
		outStream.writeBytes("Content-Type: image/png" + UPLOAD_LINE_END);
		outStream.writeBytes(UPLOAD_LINE_END);
		photoUploadRequest.writePhotoToStream(outStream);
		outStream.writeBytes(UPLOAD_LINE_END);
		// The trailing "--" after the boundary marks the end of the multipart body.
		outStream.writeBytes(UPLOAD_TWO_HYPHENS + UPLOAD_BOUNDARY
				+ UPLOAD_TWO_HYPHENS + UPLOAD_LINE_END);
		outStream.flush();
		outStream.close();
	}

	protected <T> void prepareRequest(VZApiRequest<T> request) {
		// Retries send the same request object through here again, and reset runs first on each
		// pass.
		request.reset();
		request.setConsumerKey(consumerKey);
		request.setAuthToken(authToken);
		if (request.isSSL()) {
			request.setApiLocation(apiLocationSSL);
		} else {
			request.setApiLocation(apiLocation);
		}
		try {
			// The shared parameters get the current token pair just before signing.
			signatureParameters.setOAuthToken(authToken);
			signatureParameters.setOAuthTokenSecret(authTokenSecret);
			// The base string is built from the URL, method and parameters before "signature" is
			// added, so the signature does not cover itself.
			String signatureBaseString = OAuthUtil.getSignatureBaseString(
					request.getUrl(), request.getHttpMethod(),
					request.getParameters(), OAuthUtil.isTildeEncoded(request));
			String signature = signer.getSignature(signatureBaseString,
					signatureParameters);
			request.setParameter("signature", signature);
		} catch (OAuthException e) {
			new RuntimeException(e);
		}
	}

	/**
	 * Shared size for the POST output buffer, the reader buffer and the read chunk in readStream.
	 */
	private static final int BUFFER_SIZE = 2048;

	/**
	 * Reads the stream fully until -1 using the configurable charset field, not the platform
	 * default charset.
	 */
	private String readStream(InputStream inpStream) throws IOException {
		// Appends chunks of up to BUFFER_SIZE chars until end of stream. An empty body yields an
		// empty string, which sendRequest treats as no error body.
		BufferedReader inReader = new BufferedReader(new InputStreamReader(
				inpStream, charset), BUFFER_SIZE);
		CharArrayWriter response = new CharArrayWriter();

		char[] buffer = new char[BUFFER_SIZE];
		int count;
		for (;;) {
			count = inReader.read(buffer, 0, BUFFER_SIZE);
			if (count == -1)
				break;
			response.write(buffer, 0, count);
		}
		return response.toString();
	}
}
