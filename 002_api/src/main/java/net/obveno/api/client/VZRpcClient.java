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
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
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
import net.obveno.api.tools.Tools;
import net.obveno.api.tools.VZApiLog;

/**
 * <b>This is the main class for the VZ API</b>
 * <p>
 * To enable authenticated data retrieval you will first need to log in using <code>authenticate()</code> or <code>authenticateAsync()</code>
 * <p>
 * <code>
 * <pre>
 * VZRpcClient client = new VZRpcClient(API_LOCATION, API_LOCATION_SSL, "MY_CONSUMER_KEY", "MY_CONSUMER_SECRET");
 * client.authenticateAsync(EMAIL, PASSWORD, new VZRpcCallback&lt;VZCommonResponse&gt;() {
 * 		public void onRpcException(RpcException exception) {
 *			System.out.println("RPC Exception with id: " + exception.getId());
 * 		}
 * 
 * 		public void onVZServerException(VZServerException exception) {
 * 			System.out.println("Server Exception with id: " + exception.getErrorCode());
 * 		}
 * 
 * 		public void onSuccess(VZCommonResponse result) {
 *			System.out.println("Login successfull. New auth token: " + result.getArrayItemValue(0, "token"));
 * 		}
 * });
 * 
 * client.invokeAsync(new MeRequest(), new VZRpcCallback&lt;VZCommonResponse&gt;() {
 * 		public void onRpcException(RpcException exception) {
 *			System.out.println("RPC Exception with id: " + exception.getId());
 * 		}
 * 
 * 		public void onVZServerException(VZServerException exception) {
 * 			System.out.println("Server Exception with id: " + exception.getErrorCode());
 * 		}
 * 
 * 		public void onSuccess(VZCommonResponse result) {
 *			System.out.println("Hello " + result.getArrayItemValue(0, "name") + ". My name is James.");
 * 		}
 * });
 * </pre>
 * </code>
 */
public class VZRpcClient {
	/**
	 * default user agent string
	 */
	public static final String DEFAULT_USER_AGENT = "java";
	
	/**
	 * default charset
	 */
	public static final String DEFAULT_CHARACTER_SET = "UTF-8";
	
	/**
	 * default timeout in milliseconds
	 */
	public static final int DEFAULT_TIMEOUT = 30000;
	
	/**
	 * default locale
	 */
	public static final String DEFAULT_LOCALE = "de";
	
	private static final int BUFFER_SIZE = 2048;

	private static final int MAX_RETRIES = 3;

	public static final int INCREMENTAL_DELAY = 1000;

	protected static final String PROTOCOL = "TLS";

	private static final String UPLOAD_BOUNDARY = "*****";
	private static final String UPLOAD_LINE_END = "\r\n";
	private static final String UPLOAD_TWO_HYPHENS = "--";

	protected String userAgent = DEFAULT_USER_AGENT;
	protected String charset = DEFAULT_CHARACTER_SET;
	protected int timeout = DEFAULT_TIMEOUT;
	protected String locale = DEFAULT_LOCALE;
	private String apiLocation;
	private String apiLocationSSL;
	protected String consumerKey;
	protected String consumerSecret;
	private OAuthHmacSha1Signer signer;
	private OAuthParameters signatureParameters;
	private String authToken;
	private String authTokenSecret;
	private SSLSocketFactory sslSocketFactory;
	private HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

	/**
	 * Creates a new instance of the client class.
	 * <p>
	 * You can use non SSL, SSL or both connections.
	 * For SSL-Connection only use the https:// protocol for apiLocationSSL, otherwise SSL will NOT be used!
	 *
	 * @param apiLocation base location of the (non SSL) API
	 * @param apiLocationSSL base location of the SSL API
	 * @param consumerKey API consumerKey
	 * @param consumerSecret API consumerSecret
	 * @throws NoSuchAlgorithmException
	 * @throws RuntimeException if the SSL context can't be initialised
	 */
	public VZRpcClient(String apiLocation, String apiLocationSSL, String consumerKey, String consumerSecret) throws NoSuchAlgorithmException {

		// Both values are needed to sign every request, so null is rejected up front. The API
		// locations are not checked.
		if (consumerKey == null) {
			throw new IllegalArgumentException("consumerKey must not be null");
		}
		if (consumerSecret == null) {
			throw new IllegalArgumentException("consumerSecret must not be null");
		}
		this.apiLocation = apiLocation;
		this.apiLocationSSL = apiLocationSSL;
		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.signer = new OAuthHmacSha1Signer();
		this.signatureParameters = new OAuthParameters();
		this.signatureParameters.setOAuthConsumerSecret(consumerSecret);

		// The TLS context is built once per client, and every https connection from this client
		// shares its socket factory.
		SSLContext sslContext = SSLContext.getInstance(PROTOCOL);

		try {
			sslContext.init(null, getTrustManagers(), new SecureRandom());
		} catch (KeyManagementException e) {
			throw new RuntimeException(e);
		}

		sslSocketFactory = sslContext.getSocketFactory();
	}

	/**
	 * Returns the platform's default {@link TrustManager}s
	 * 
	 * @return {@link TrustManager}[]
	 */
	public TrustManager[] getTrustManagers() {
		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trusted certificates.
			trustManagerFactory.init((KeyStore) null);
			return trustManagerFactory.getTrustManagers();
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets the authentication tokens which are created by the login process
	 * 
	 * @param authToken token received by the server in an authenticated response
	 * @param authTokenSecret encryption token for the OAuth-signature
	 */
	public synchronized void setAuthToken(String authToken, String authTokenSecret) {
		this.authToken = authToken;
		this.authTokenSecret = authTokenSecret;
	}

	/**
	 * Sets the character set which will be used to upload data to the server
	 * 
	 * @param charset
	 */
	public void setCharset(String charset) {
		this.charset = charset;
	}

	/**
	 * Sets the user agent header
	 * 
	 * @param userAgent
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * Sets the timeout for all API requests in milliseconds
	 * 
	 * @param timeout
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
    
    /**
     * Sets the value of the HTTP Header <code>Accept-Language</code> sent to the server.
     * @param locale the locale of the elements to retrieve
     */
    public void setLocale(String locale) {
    	this.locale = locale;
    }

	/**
	 * Will call {@link #invokeSync(VZApiRequest)}. Try up to <code>MAX_RETRIES</code>
	 * times if any {@link VZServerException} or {@link RpcException} was thrown
	 * <p><b>attention: SYNCRONOUS</b>
	 *
	 * @param <T> type of the return value.
	 * @param request the request to contact the server
	 * @return returns the response of the server
	 * @throws RpcException if no valid response was received
	 * @throws VZServerException if an error was returned by the server
	 */
	public synchronized <T>T invokeSyncWithRetry(VZApiRequest<T> request) throws RpcException, VZServerException {
		// Both this method and invokeSync are synchronized on the client, and the lock is
		// reentrant. Retries therefore run while holding one lock, so other synchronized calls
		// wait for the whole retry sequence.
		return invokeSyncWithRetry(request, 0);
	}

	/**
	 * @see VZRpcClient#invokeSyncWithRetry(VZApiRequest)
	 */

	private <T>T invokeSyncWithRetry(VZApiRequest<T> request, int retry) throws RpcException, VZServerException {
		T response = null;
		try {
			response = invokeSync(request);
		} catch (RpcException e) {
			response = waitAndRetry(request, retry, e);
		} catch (VZServerException e) {
			response = waitAndRetry(request, retry, e);
		}
		return response;
	}

	private <S, T extends Exception>S waitAndRetry(VZApiRequest<S> request, int retry, T e) throws T, RpcException, VZServerException {

		// Counting the first call, up to MAX_RETRIES + 1 (4) attempts are made. After that, the
		// exception from the last attempt is rethrown unchanged, keeping its type.
		if (retry < MAX_RETRIES) {

			try {
				// The wait grows with each attempt: 0 ms before the first retry, 1000 ms before
				// the second and 2000 ms before the third. An interrupt only cuts that wait short;
				// it does not cancel the retry.
				Thread.sleep(retry * INCREMENTAL_DELAY);
			} catch (InterruptedException e1) {
				// ignore
			}

			// recursively try again..
			return invokeSyncWithRetry(request, retry + 1);
		}
		else {
			throw e;
		}
	}

	/**
	 * Will perform the request and attempt to deserialize the result
	 * <p><b>attention: SYNCRONOUS</b>
	 *
	 * @param <T> type of the return value.
	 * @param request the request to contact the server
	 * @return returns the response of the server
	 * @throws RpcException if no valid response was received
	 * @throws VZServerException if an error was returned by the server
	 */
    public synchronized <T> T invokeSync(VZApiRequest<T> request) throws RpcException, VZServerException {
        if(request == null) {
            throw new IllegalArgumentException("request must not be null");
        }
        String result = this.sendRequest(request);

		// sendRequest returns null only when the response code was -1 and there was no error body.
		// The request is sent one more time. If that also yields null, null goes on to the
		// deserializer.
		if (result == null) {
			if(VZApiLog.ENABLED) {
				VZApiLog.d("VZRpcClient", "Request failed, trying again..");
			}

			// no valid response, send the request once more
			result = this.sendRequest(request);
		}
		if (VZApiLog.ENABLED) {
			VZApiLog.d("VZRpcClient", "Raw result:\n" + result + "\n--");
		}

		try {
			return request.getSerializer().deserialize(result);
		} catch (VZSerializerException e) {
			// A parse failure becomes an RpcException with code 1004, so callers see only the two
			// documented exception types. Only the cause is kept, not the serializer exception
			// itself.
			throw new RpcException(RpcException.CODE_BAD_JSON_RESPONSE, e.getCause());
		}
	}

	/**
	 * Invokes the request asynchronously and performs the callback action
	 *
	 * @param <T> type of the return value.
	 * @param request the request to contact the server
	 * @param callback the callback carrying out the corresponding actions on success or failure
	 */
	public <T>void invokeAsync(final VZApiRequest<T> request, final VZRpcCallback<T> callback) {

		if(request == null) {
			throw new IllegalArgumentException("request must not be null");
		}
		if(callback == null) {
			throw new IllegalArgumentException("callback must not be null");
		}

		// Each call starts a new thread, and the callback runs on that thread, not the caller's.
		new Thread(new Runnable() {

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
		}).start();
	}

	/**
	 * Logs the user in and asynchronously performs the callback action
	 *
	 * @param email email (or user name) used for the login
	 * @param password password used for the login
	 * @param callback the callback carrying out the defined actions on success or failure
	 */
	public void authenticateAsync(final String email, final String password, final VZRpcCallback<VZCommonResponse> callback) {

		// Unlike invokeAsync, email and password are not checked here; they are passed to
		// authenticate as given.
		if (callback == null) {
			throw new IllegalArgumentException("callback must not be null");
		}

		new Thread(new Runnable() {

			public void run() {
				try {
					VZCommonResponse accessResult = authenticate(email, password);
					callback.onSuccess(accessResult);
				} catch (RpcException e) {
					// Clears any token left over from a partial login so that later requests are
					// not signed with it.
					setAuthToken(null, null);
					callback.onRpcException(e);
				} catch (VZServerException e) {
					setAuthToken(null, null);
					callback.onVZServerException(e);
				}
			}
		}).start();
	}

	/**
	 * Logs the user in synchronously
	 *
	 * @param email email (or user name) used for the login
	 * @param password password used for the login
	 * @throws RpcException if no valid response was received
	 * @throws VZServerException if an error was returned by the server
	 * @return VZCommonResponse containing the auth token and secret
	 */
	public synchronized VZCommonResponse authenticate(String email, String password) throws RpcException, VZServerException {

		// Old tokens are cleared first, so the request-token call is signed with the consumer
		// secret only.
		setAuthToken(null, null);
		VZCommonResponse requestResult = invokeSync(new RequestRequest());
		String requestSecret = requestResult.getArrayItemValue(0, "secret");
		// The temporary token and secret are stored so the access request that follows is signed
		// with them. The same secret is also used to encrypt the login token.
		setAuthToken(requestResult.getArrayItemValue(0, "token"), requestSecret);

		String loginToken = Tools.getEncryptedLoginToken(email, password, requestSecret);
		VZCommonResponse accessResult = invokeSync(new AccessRequest(loginToken));
		// Only after a successful access call does the client hold the final token pair. If the
		// call fails part way, the temporary pair stays set.
		setAuthToken(accessResult.getArrayItemValue(0, "token"), accessResult.getArrayItemValue(0, "secret"));
		return accessResult;
	}

	/**
	 * SYNCRONOUS
	 *
	 * <p>
	 * Creates a {@link HttpURLConnection} for the given request and attempts to communicate
	 * with the VZ API server.
	 * @see HttpURLConnection
	 * 
	 * @param request the request to contact the server
	 * @return returns the raw response of the server
	 * @throws RpcException if no valid response was received
	 * @throws VZServerException if an error was returned by the server
	 */
	public <T>String sendRequest(VZApiRequest<T> request) throws RpcException, VZServerException {

		HttpURLConnection connection = null;

		try {
			prepareRequest(request);

			if (VZApiLog.ENABLED) {
				VZApiLog.d("VZRpcClient", request.toString());
			}

			connection = prepareConnection(request);

			if(request.isPostRequest()) {
				if(request instanceof VZApiPhotoUploadRequest) {
					uploadPhoto(connection, (VZApiPhotoUploadRequest) request, request.getParameters());
				} else {
					uploadPostData(connection, request);
				}
			}

			int httpResponseCode = connection.getResponseCode();
			
			// Only 200, 201 and 204 read the normal input stream. Any other code falls through to
			// the error stream.
			if(httpResponseCode == HttpURLConnection.HTTP_OK || //
	        	httpResponseCode == HttpURLConnection.HTTP_CREATED || //
	        	httpResponseCode == HttpURLConnection.HTTP_NO_CONTENT) {
				
				InputStream inStream = connection.getInputStream();
				String response = readStream(inStream);
				inStream.close();

				return response;

			} else {
				
				InputStream errorStream = connection.getErrorStream();
                if(errorStream != null) {
                    String err = readStream(errorStream);
                    errorStream.close();
                    // A non-empty error body is returned as if it were a result, so the request's
                    // serializer also has to handle the server's error format.
                    if(err.length() > 0) {
                        return err;
                    }
                }
				/*
				 * No valid HTTP response; null makes invokeSync send the request again.
				 */
				if(httpResponseCode == -1) {
					return null;
				} else {
					// This text goes to the deserializer like any response body; no exception is
					// thrown here.
					return "Bad Server response: " + httpResponseCode;
				}
			}

		} catch(UnknownHostException e) {
			// The three specific IOException subclasses must be caught before IOException.
			// Otherwise codes 1001 to 1003 would never be produced and everything would map to
			// 1000.
			throw new RpcException(RpcException.CODE_UNKNOWN_HOST_EXCEPTION, e);
		} catch(MalformedURLException e) {
			throw new RpcException(RpcException.CODE_MALFORMED_URL_EXCEPTION, e);
		} catch(SocketTimeoutException e) {
			throw new RpcException(RpcException.CODE_TIMEOUT_EXCEPTION, e);
        } catch(IOException e) {
            throw new RpcException(RpcException.CODE_IO_EXCEPTION, e);
		} finally {
			// This runs on every path, including early returns and thrown exceptions, so each
			// connection is released after a single use.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	// Preparation

    private <T>HttpURLConnection prepareConnection(VZApiRequest<T> request) throws IOException {
        HttpURLConnection connection = getConnection(request);
        connection.setConnectTimeout(timeout);
        connection.setRequestProperty("User-agent", userAgent);
        connection.setRequestProperty("Accept-Language", locale);
        connection.setReadTimeout(timeout);
        connection.setRequestMethod(request.getHttpMethod());
        // Request-specific properties are set after the defaults, so a request can override
        // User-agent or Accept-Language.
        if(request.hasRequestProperties()) {
            Map<String, String> properties = request.getRequestProperties();
            Set<String> propertyKeys = properties.keySet();
            for (String key : propertyKeys) {
                connection.setRequestProperty(key, properties.get(key));
            }
            return connection;
        } else {
            return connection;
        }
    }

    /**
     * Opens the connection to the request's URL, using the client's SSL settings for https
     * @param request the request to contact the server
     * @return the opened connection
     * @throws MalformedURLException
     * @throws IOException
     */
    protected <T>HttpURLConnection getConnection(VZApiRequest<T> request) throws IOException {
        URL url = new URL(request.getUrl());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Plain http connections get none of the SSL settings; only an https URL uses the TLS
        // factory and hostname verifier.
        if(connection instanceof HttpsURLConnection) {
            HttpsURLConnection sslConnection = (HttpsURLConnection) connection;
            sslConnection.setSSLSocketFactory(sslSocketFactory);
            sslConnection.setHostnameVerifier(hostnameVerifier);
        }
        return connection;
    }

    private <T> void uploadPostData(HttpURLConnection connection, VZApiRequest<T> request)
            throws UnsupportedEncodingException, IOException {
        // Content-Length must be the byte count in the chosen charset, not the character count,
        // because multi-byte characters change the length.
        byte[] postData = request.getPostParameters().getBytes(charset);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
        BufferedOutputStream outStream = new BufferedOutputStream(connection.getOutputStream(), BUFFER_SIZE);
        outStream.write(postData);
        outStream.flush();
        outStream.close();
    }

    private void uploadPhoto(HttpURLConnection connection, VZApiPhotoUploadRequest photoUploadRequest, Map<String, String> requestParameters) throws IOException {
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setRequestProperty("Connection", "Keep-Alive");
        connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + UPLOAD_BOUNDARY);
        DataOutputStream outStream = new DataOutputStream(connection.getOutputStream());
        
        // Each form field is a part: a boundary line, a disposition header, a blank line, the
        // value, then CRLF.
        for ( Map.Entry<String, String> parameter :  requestParameters.entrySet()) {
        	outStream.writeBytes(UPLOAD_TWO_HYPHENS + UPLOAD_BOUNDARY + UPLOAD_LINE_END);
        	outStream.writeBytes("Content-Disposition: form-data; name=\"" + parameter.getKey() + "\"" + UPLOAD_LINE_END);
        	outStream.writeBytes(UPLOAD_LINE_END);
        	
        	if( parameter.getKey().equals("title") )
        	{
        		// Only the title is written as UTF-8, with "%7E" turned back into "~". The other
        		// values go through writeBytes, which keeps only the low byte of each character.
        		outStream.write(parameter.getValue().replace("%7E", "~").getBytes("UTF-8"));
        	}
        	else
        	{
        		outStream.writeBytes(parameter.getValue());
        	}
        	
        	outStream.writeBytes(UPLOAD_LINE_END);
        }

        // Send photo data
        outStream.writeBytes(UPLOAD_TWO_HYPHENS + UPLOAD_BOUNDARY + UPLOAD_LINE_END);
        
        String fileName = photoUploadRequest.getPhotoTitle();
        // A missing or empty title is sent as the file name "null".
        if ( fileName == null || fileName.equals("") ) fileName = "null";
        outStream.writeBytes("Content-Disposition: form-data; name=\"image\";filename=\"" + fileName + "\"" + UPLOAD_LINE_END);
        outStream.writeBytes("Content-Type: image/png" + "\r\n");
        outStream.writeBytes(UPLOAD_LINE_END);
        // The photo bytes go between the part headers and the closing CRLF, so the request has to
        // write exactly the image data.
        photoUploadRequest.writePhotoToStream(outStream);
        outStream.writeBytes(UPLOAD_LINE_END);
        // The last boundary ends with two extra hyphens, which marks the end of the multipart
        // body.
        outStream.writeBytes(UPLOAD_TWO_HYPHENS + UPLOAD_BOUNDARY + UPLOAD_TWO_HYPHENS + UPLOAD_LINE_END);

        // Flush and close
        outStream.flush();
        outStream.close();
    }

    /*
     * Oauth
     */

    /**
     * Discards old parameters (e.g. signature) and adds a new signature to the url.
     * @param request
     */
    protected <T> void prepareRequest(VZApiRequest<T> request) {
        // Parameters from a previous send, including an old signature, must be discarded.
        // Otherwise a resent request would include its former signature in the new base string.
        request.reset();
        request.setConsumerKey(this.consumerKey);
        request.setAuthToken(this.authToken);
        if(request.isSSL()) {
            request.setApiLocation(this.apiLocationSSL);
        } else {
            request.setApiLocation(this.apiLocation);
        }
        try {
            // These signature parameters are one shared object, overwritten for every request. The
            // token and secret set here must match the token placed on the request above.
            signatureParameters.setOAuthToken(authToken);
            signatureParameters.setOAuthTokenSecret(authTokenSecret);
            // The base string covers the URL, method and parameters as they are before "signature"
            // is added. Any parameter changed after this point would make the signature no longer
            // match.
            String signatureBaseString = OAuthUtil.getSignatureBaseString(request.getUrl(), request.getHttpMethod(), request.getParameters(), OAuthUtil.isTildeEncoded(request));
            String signature = signer.getSignature(signatureBaseString, signatureParameters);
            // The signature travels as an ordinary request parameter named "signature".
            request.setParameter("signature", signature);
        } catch (OAuthException e) {
            new RuntimeException(e);
        }
    }

    /*
     * Helper methods
     */
    
    private String readStream(InputStream inputStream) throws IOException {

        // The response is decoded with the client's charset, not with the platform default.
        BufferedReader inReader = new BufferedReader(new InputStreamReader(inputStream, charset), BUFFER_SIZE);
        CharArrayWriter response = new CharArrayWriter();
        char[] buffer = new char[BUFFER_SIZE];
        int count;
        // Reads in 2048-character chunks until end of stream. An empty stream yields an empty
        // string, not null.
        while((count = inReader.read(buffer, 0, BUFFER_SIZE)) != -1) {
            response.write(buffer, 0, count);
        }
        return response.toString();
    }
}
