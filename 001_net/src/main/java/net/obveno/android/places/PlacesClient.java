/*
 * Wraps a remote JSON REST API over HTTP, covering user lookup and creation, place search,
 * check-ins, items, terms texts and categories. Each request method first replaces the shared
 * baseParameters map with its own query parameters and then calls oAuth, which stamps a
 * millisecond timestamp and computes an HMAC-SHA1 signature over the URL, HTTP method and those
 * parameters. The method then builds the query string and Authorization header from the same
 * values and sends them with a new DefaultHttpClient. Responses are JSON objects whose "content"
 * member carries the payload and whose "errors" array carries failures. Most network and parse
 * failures are caught and turned into null, empty or preset-message results rather than
 * exceptions.
 */
package net.obveno.android.places;

import android.content.Context;
import android.location.Location;

import com.google.gdata.client.authn.oauth.OAuthException;
import com.google.gdata.client.authn.oauth.OAuthHmacSha1Signer;
import com.google.gdata.client.authn.oauth.OAuthParameters;
import com.google.gdata.client.authn.oauth.OAuthUtil;
import com.google.gdata.util.common.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.obveno.android.R;
import net.obveno.android.tools.Settings;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * Der PlacesClient ist für die Kommunikation mit der Friendticker-API zuständig.
 */
public class PlacesClient {

	private static final String TAG = PlacesClient.class.getSimpleName();
	/**
	 * Place list that grows across getPlaces calls; null means nothing is loaded yet, so the next
	 * getPlaces replaces it instead of appending to it.
	 */
	private JSONArray locations = null;
	/**
	 * Percent-encoded signature from the most recent oAuth call; each request copies it into its
	 * Authorization header, so oAuth must run right before that request is built.
	 */
	private String mySignature;
	/**
	 * Epoch milliseconds as a decimal string, set by oAuth and reused in both the query string and
	 * the header so that the sent value matches the signed one.
	 */
	private String oauth_timestamp;
	private Context context;
	/**
	 * Request-specific parameters that go into the signature base string; oAuth adds to this map,
	 * so a request method must assign a new map before calling oAuth.
	 */
	private Map<String, String> baseParameters;
	/**
	 * Base64 AES ciphertext of the user ID, placed unencoded into the signed parameter maps.
	 */
	private String encryptedUserID;
	/**
	 * Percent-encoded form of encryptedUserID, used in URL paths and query strings.
	 */
	private String encryptedNormalizedUserID;
	/**
	 * Initialization vector shared by encrypt and decrypt; both must use the same bytes for
	 * decrypt to reverse encrypt.
	 */
	static byte[] iv = new byte[16];
	/**
	 * Values returned by Settings.getNetwork that getNetworkNamePrefix maps to a platform string.
	 */
	public static final int NETWORK_ID_NULL = 0;
	public static final int NETWORK_ID_STUDI = 1;
	public static final int NETWORK_ID_MEIN = 2;
	public static final int NETWORK_ID_SCHUELER = 3;

	/**
	 * Verschlüsselt die übergebene Benutzer-ID mit dem AES-Schlüssel und hält sie für die Anfragen bereit.
	 */
	public PlacesClient(Context context, String UserID) {
		this.context = context;

		// encrypt wraps any cipher failure in a RuntimeException, so construction fails if the
		// resource key cannot serve as an AES key (AES needs 16, 24 or 32 key bytes).
		encryptedUserID = encrypt(context.getString(R.string.ticker_aes_key),
				UserID);
		// Percent-encoding keeps Base64 characters such as '+', '/' and '=' intact when the value
		// is put into a URL.
		encryptedNormalizedUserID = OAuthUtil.encode(encryptedUserID, false);
	}

	/**
	 * Diese Methode berechnet die OAuth-Signatur für eine Anfrage an Friendticker.
	 * 
	 * @param URL der Link (dieser muss bereits normalisiert sein, um oauth_signature berechnen zu können)
	 * @param METHOD die Access-Methode ("POST","GET",...)
	 */
	public void oAuth(String URL, String METHOD) {

		// A fresh timestamp per call ties each signature to the request built right after it.
		this.oauth_timestamp = getTimeStamp();
		// The oauth_* values join the request parameters because the signature base string must
		// cover both the protocol parameters and the request parameters.
		baseParameters.put("oauth_consumer_key", context.getString(R.string.ticker_oauth_consumer_key));
		baseParameters.put("oauth_nonce", context.getString(R.string.ticker_oauth_nonce));
		baseParameters.put("oauth_signature_method", "HMAC-SHA1");
		baseParameters.put("oauth_timestamp", this.oauth_timestamp);
		baseParameters.put("oauth_version", "1.0");

		// These parameters carry the consumer secret that keys the HMAC; no token is set, so only
		// the consumer secret signs.
		OAuthParameters signatureParameters = new OAuthParameters();
		signatureParameters.setOAuthConsumerSecret(context.getString(R.string.ticker_oauth_consumer_secret)); 
		signatureParameters.setOAuthConsumerKey(context.getString(R.string.ticker_oauth_consumer_key));
		signatureParameters.setOAuthSignatureMethod("HMAC-SHA1");
		signatureParameters.setOAuthTimestamp(this.oauth_timestamp);
		signatureParameters.setOAuthNonce(context.getString(R.string.ticker_oauth_nonce));

		OAuthHmacSha1Signer mySigner;
		try {
			// The URL must have no query part; its parameters come only from baseParameters, which
			// OAuth sorts into the base string, so their order in the sent URL does not affect the
			// signature.
			String baseString = OAuthUtil.getSignatureBaseString(
					URL,
					METHOD, baseParameters, false);
			mySigner = new OAuthHmacSha1Signer();
			// Encoded here so callers can paste the signature directly into the Authorization
			// header.
			this.mySignature = OAuthUtil.encode(mySigner.getSignature(baseString,
					signatureParameters), false);

		} catch (OAuthException e) {
		}
	}

	/**
	 * Drops the accumulated places so the next getPlaces call starts a new list.
	 */
	public void reset()
	{
		locations=null;
	}
	/**
	 * Gibt ein JSONArray zurück, in dem sich alle bisher geladenen Orte in einer Umgebung befinden
	 */
	public JSONArray getPlaces(String offset, String limit, double latitude,
			double longitude, String query_text, boolean registerUrl) {

		// String concatenation uses Double.toString, so 52.5 becomes "52.5"; the same strings go
		// into both the signature and the URL, so they match.
		String MyLatitude = "" + latitude;
		String MyLongitude = "" + longitude;

		JSONObject jsonObjectResponse;

		String URL = "http://api.friendticker.com/api/vz/locations";
		String METHOD = "GET";
		
		baseParameters = new HashMap<String, String>();
		baseParameters.put("longitude", MyLongitude);
		baseParameters.put("latitude", MyLatitude);
		// query_text is signed only when present, which matches the URL branch below that sends it
		// only when non-null.
		if (query_text != null)
			baseParameters.put("query_text", query_text);
		baseParameters.put("offset", offset);
		baseParameters.put("limit", limit);
		baseParameters.put("rpc", "around");
		baseParameters.put("user_id", encryptedUserID);	
		
		// Must run before the URL is built, because the URL and header read the oauth_timestamp
		// and mySignature that this call sets.
		oAuth(URL, METHOD);
		
		DefaultHttpClient client = new DefaultHttpClient();

		String methodString;
		// The raw query text is signed, while the percent-encoded form goes into the URL.
		if (query_text!= null) {
			String s = OAuthUtil.encode(query_text, false);
			methodString = URL
					+ "?" + "latitude=" + MyLatitude + "&" + "longitude="
					+ MyLongitude + "&" + "query_text=" + s 		
					+ "&" + "oauth_consumer_key="
					+ context.getString(R.string.ticker_oauth_consumer_key) + "&"
					+ "oauth_nonce=" + context.getString(R.string.ticker_oauth_nonce) + "&"
					+ "oauth_signature_method=HMAC-SHA1" + "&"
					+ "oauth_timestamp=" + oauth_timestamp + "&"
					+ "oauth_version=1.0" + "&"
					+ "offset=" + offset + "&"
					+ "limit=" + limit + "&"
					+ "rpc=around";
		} else {
			methodString = URL
					+ "?" + "latitude=" + MyLatitude + "&" + "longitude="
					+ MyLongitude + "&" 			
					+ "oauth_consumer_key="
					+ context.getString(R.string.ticker_oauth_consumer_key) + "&"
					+ "oauth_nonce=" + context.getString(R.string.ticker_oauth_nonce) + "&"
					+ "oauth_signature_method=HMAC-SHA1" + "&"
					+ "oauth_timestamp=" + oauth_timestamp + "&"
					+ "oauth_version=1.0" + "&"
					+ "offset=" + offset + "&"
					+ "limit=" + limit + "&"
					+ "rpc=around";
		}	
		// user_id is appended last; its position in the query does not change the signature
		// because the base string sorts parameters.
		methodString += "&" + "user_id=" + this.encryptedNormalizedUserID;
		HttpGet method = new HttpGet(methodString);
		method.setHeader("Authorization", "OAuth oauth_version=1.0,oauth_consumer_key="
				+ context.getString(R.string.ticker_oauth_consumer_key) + ",oauth_timestamp=" + oauth_timestamp + ",oauth_nonce=" + context.getString(R.string.ticker_oauth_nonce) + ",oauth_signature_method=HMAC-SHA1,oauth_signature=" + mySignature);

		try {
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = null;
			// BasicResponseHandler throws HttpResponseException, a ClientProtocolException, for
			// any status of 300 or above; that handler below is empty, so locations is left
			// unchanged.
			responseBody = client.execute(method, responseHandler);
			String MyResp = null;

			if (responseBody != null) {
				MyResp = responseBody;
				jsonObjectResponse = new JSONObject(MyResp);
				JSONObject Jresponse = jsonObjectResponse
						.getJSONObject("content");
				
				// The first page replaces the list and later pages append to it, so two calls with
				// limit "20" give up to 40 entries until reset is called.
				if(this.locations==null)
				{
					locations = Jresponse.getJSONArray("locations");					
				}else
				{
					// weitere Seiten an die bereits geladenen Orte anhängen
					JSONArray buffer = Jresponse.getJSONArray("locations");					
					for(int i = 0; i < buffer.length();i++)
					{
						JSONObject location = buffer.getJSONObject(i);
						if(location.has("title"))
						{
							String title = location.getString("title");
							if(title.contains("Trabrennbahn"))
							{
								
							}							
						}
						// Appends every entry, whether or not it has a title.
						locations.put(buffer.get(i));
					}
				}
			} else {
				// A missing body discards any places loaded earlier and leaves an empty list.
				this.locations = new JSONArray();
			}
		} catch (ClientProtocolException e) {
		} catch (NullPointerException e) {
		} catch (IOException e) {
			// Only an I/O failure clears the list, so the caller gets null; parse and protocol
			// failures keep the earlier list.
			locations = null;
		} catch (JSONException e) {
		}

		// Returns the shared field itself, so later calls change the array the caller already
		// holds.
		return locations;
	}

	/**
	 * Diese Methode verifiziert einen neuen oder bereits registrierten User
	 */
	public ArrayList<String> checkUser() {
		// The encoded user ID is part of the path, and baseParameters stays empty, so the
		// signature covers only the oauth_* values and this URL.
		String URL = "http://api.friendticker.com/api/vz/users/"
				+ this.encryptedNormalizedUserID;
		String METHOD = "GET";
		String guest_user = "";
		String items = "";

		ArrayList<String> userInfo = new ArrayList<String>();

		baseParameters = new HashMap<String, String>();
		oAuth(URL, METHOD);

		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet method = new HttpGet(URL + "?" + "&oauth_consumer_key="
				+ context.getString(R.string.ticker_oauth_consumer_key) + "&" + "oauth_nonce="
				+ context.getString(R.string.ticker_oauth_nonce) + "&"
				+ "oauth_signature_method=HMAC-SHA1" + "&"
				+ "oauth_timestamp=" + this.oauth_timestamp + "&"
				+ "oauth_version=1.0");
		method.setHeader("Authorization", "OAuth oauth_version=1.0,oauth_consumer_key="
				+ context.getString(R.string.ticker_oauth_consumer_key) + ",oauth_timestamp=" + this.oauth_timestamp + ",oauth_nonce=" + context.getString(R.string.ticker_oauth_nonce) + ",oauth_signature_method=HMAC-SHA1,oauth_signature=" + mySignature);	
		JSONObject jsonObjectResponse = null;
		try {
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = null;
			responseBody = client.execute(method, responseHandler);
			String MyResp = null;

			// A null body (no entity) is taken to mean the user is unknown, and a new user is
			// created; an error status never reaches this branch because it throws.
			if (responseBody != null) {
				MyResp = responseBody;
				try {
					jsonObjectResponse = new JSONObject(MyResp);

					// Without "content", both entries stay empty strings, so the list is ["", ""].
					if (jsonObjectResponse.has("content") == true) {
						JSONObject buffer = jsonObjectResponse
								.getJSONObject("content");
						JSONObject user = buffer.getJSONObject("user");

						JSONObject m = user.getJSONObject("views");
						items = m.getString("items");

						// The flag is encoded as a "key=value" string, giving a list such as
						// ["guest_user=false", items].
						boolean guest = user.getBoolean("guest");
						if (guest == true)
							guest_user = "guest_user=true";
						else
							guest_user = "guest_user=false";
					}


					userInfo.add(guest_user);
					userInfo.add(items);


				} catch (JSONException e) {
					// A missing key throws before the adds, so the list comes back empty.
					e.printStackTrace();
				}
			}
			else
			{
				userInfo = create_new_User();
			}

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}

		return userInfo;
	}

	/**
	 * Diese Methode legt einen neuen Benutzer bei Friendticker an
	 */
	public ArrayList<String> create_new_User() {
		String URL = "http://api.friendticker.com/api/vz/users";
		String METHOD = "POST";
		String guest_user = "";
		String items = "";

		ArrayList<String> userInfo = new ArrayList<String>();

		baseParameters = new HashMap<String, String>();
		// The raw encrypted ID is signed as "id", and its encoded form is sent in the URL.
		baseParameters.put("id", encryptedUserID);
		oAuth(URL, METHOD);

		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost method = new HttpPost(URL + "?" + "id=" + this.encryptedNormalizedUserID + "&"
				+ "oauth_consumer_key="
				+ context.getString(R.string.ticker_oauth_consumer_key) + "&" + "oauth_nonce="
				+ context.getString(R.string.ticker_oauth_nonce) + "&"
				+ "oauth_signature_method=HMAC-SHA1" + "&"
				+ "oauth_timestamp=" + this.oauth_timestamp + "&"
				+ "oauth_version=1.0");
		method.setHeader("Authorization", "OAuth oauth_version=1.0,oauth_consumer_key="
				+ context.getString(R.string.ticker_oauth_consumer_key) + ",oauth_timestamp=" + this.oauth_timestamp + ",oauth_nonce=" + context.getString(R.string.ticker_oauth_nonce) + ",oauth_signature_method=HMAC-SHA1,oauth_signature=" + mySignature);
		JSONObject jsonObjectResponse = null;
		try {
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = null;
			responseBody = client.execute(method, responseHandler);
			String MyResp = null;

			try {
				// A null body returns an empty list, since nothing is added.
				if (responseBody != null) {
					MyResp = responseBody;
					jsonObjectResponse = new JSONObject(MyResp);
					if (jsonObjectResponse.has("content") == true) {


						JSONObject buffer = jsonObjectResponse
								.getJSONObject("content");
						JSONObject user = buffer.getJSONObject("user");

						JSONObject m = user.getJSONObject("views");
						items = m.getString("items");

						boolean guest = user.getBoolean("guest");
						if (guest == true)
							guest_user = "guest_user=true";
						else
							guest_user = "guest_user=false";
					}


					// Same two-entry shape as checkUser: guest flag string, then the items value.
					userInfo.add(guest_user);
					userInfo.add(items);


				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}

		return userInfo;
	}

	/**
	 * Returns a list whose first entry is a message for the user and whose optional second entry
	 * is the check-in's "views.result" value.
	 */
	public ArrayList<String> check_in(String LocationID, String msg) {
		String response = "";
		String buffer_num_items = "";
		ArrayList<String> buffer = new ArrayList<String>();

		String URL = "http://api.friendticker.com/api/vz/checkins";
		String METHOD = "POST";

		baseParameters = new HashMap<String, String>();
		baseParameters.put("user_id", encryptedUserID);
		baseParameters.put("location_id", LocationID);
		// The message is signed only when present, which matches the two URL variants below.
		if (msg != null)
			baseParameters.put("message", msg);
		oAuth(URL, METHOD);

		if (msg != null) {
			// Encoded after oAuth, so the signature covers the raw text and the URL carries the
			// encoded form.
			msg = OAuthUtil.encode(msg, false);
		}

		DefaultHttpClient client = new DefaultHttpClient();

		HttpPost method;
		if (msg != null)
			method = new HttpPost(URL + "?" + "location_id=" + LocationID + "&"
					+ "oauth_consumer_key="
					+ context.getString(R.string.ticker_oauth_consumer_key) + "&"
					+ "message=" + msg + "&" + "oauth_nonce="
					+ context.getString(R.string.ticker_oauth_nonce) + "&"
					+ "oauth_signature_method=HMAC-SHA1" + "&"
					+ "oauth_timestamp=" + this.oauth_timestamp + "&"
					+ "oauth_version=1.0" + "&" + "user_id=" + this.encryptedNormalizedUserID);
		else
			method = new HttpPost(URL + "?" + "location_id=" + LocationID + "&"								  
					+ "oauth_consumer_key="
					+ context.getString(R.string.ticker_oauth_consumer_key) + "&" + "oauth_nonce="
					+ context.getString(R.string.ticker_oauth_nonce) + "&"
					+ "oauth_signature_method=HMAC-SHA1" + "&"
					+ "oauth_timestamp=" + this.oauth_timestamp + "&"
					+ "oauth_version=1.0" + "&" + "user_id=" + this.encryptedNormalizedUserID);
		method.setHeader("Authorization", "OAuth oauth_version=1.0,oauth_consumer_key="
				+ context.getString(R.string.ticker_oauth_consumer_key) + ",oauth_timestamp=" + this.oauth_timestamp + ",oauth_nonce=" + context.getString(R.string.ticker_oauth_nonce) + ",oauth_signature_method=HMAC-SHA1,oauth_signature=" + mySignature);
		JSONObject jsonObjectResponse = null;
		try {
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = null;
			responseBody = client.execute(method, responseHandler);
			// If the body is not valid JSON, the constructor below throws before response is
			// overwritten, so the raw body text is returned as the message.
			response = responseBody;
			String MyResp = null;

			if (responseBody != null) {
				MyResp = responseBody;
				try {
					jsonObjectResponse = new JSONObject(MyResp);
					// Preset so that a JSON reply with neither errors nor a checkin still yields
					// the retry message.
					response = context.getResources().getString(
							R.string.ticker_checkin_error_try_later);
					if (jsonObjectResponse.has("errors") == true)
					{
						JSONArray errors = jsonObjectResponse.getJSONArray("errors");
						// Cleared so that only the server's error text is shown.
						response = "";
						// nur der erste Fehler wird ausgegeben
						for(int i=0;i<1;i++)
						{
							// With an empty errors array this throws JSONException; response stays
							// "" and is replaced by the retry message below.
							JSONObject curObj = errors.getJSONObject(i);
							if(curObj.has("title"))
							{
								response+=curObj.getString("title");
							}

							if(curObj.has("message"))
							{
								// Title and message are separated by a blank line, e.g.
								// "Title\n\nDetails".
								response+="\n\n"+curObj.getString("message");
							}
						}

					}else 
						if (jsonObjectResponse.has("content") == true) {
							JSONObject temp = jsonObjectResponse
									.getJSONObject("content");
							if (temp.has("checkin") == true) {
								response = context.getResources().getString(
										R.string.ticker_checkin_success);
								JSONObject checkin = temp.getJSONObject("checkin");
								JSONObject buffer_giver = checkin.getJSONObject("views");
								// Captured only on success, so the second list entry exists only
								// after a check-in.
								buffer_num_items = buffer_giver.getString("result");
							}
						}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		} catch (ClientProtocolException e) {
		} catch (IOException e) {

		}
		// A failed request or an empty error text falls back to the localized retry message, so
		// the first entry is never empty.
		if (response == null || response.length() == 0) {
			response = context.getResources().getString(
					R.string.ticker_checkin_error_try_later);
		}
		buffer.add(response);
		// Added only when the success branch set a value.
		if(buffer_num_items.length()>0)
		{
			buffer.add(buffer_num_items);
		}
		return buffer;
	}

	/**
	 * latitude and longitude are passed through as given and must be the same strings in the
	 * signature and the URL.
	 */
	public JSONArray items_for_location(String location_id, String latitude,
			String longitude, String offset, String limit) {
		JSONArray buffer = null;
		String MyLatitude = latitude;
		String MyLongitude = longitude;

		String URL = "http://api.friendticker.com/api/vz/locations/"
				+ location_id + "/items";
		String METHOD = "GET";

		baseParameters = new HashMap<String, String>();
		baseParameters
				.put("user_id", encryptedUserID);
		baseParameters.put("latitude", MyLatitude);
		baseParameters.put("longitude", MyLongitude);
		baseParameters.put("offset", offset);
		baseParameters.put("limit", limit);
		oAuth(URL, METHOD);

		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet method = new HttpGet(URL + "?" + "latitude=" + MyLatitude + "&"
				+ "longitude=" + MyLongitude + "&" + "user_id=" + this.encryptedNormalizedUserID
				+ "&" + "oauth_consumer_key="
				+ context.getString(R.string.ticker_oauth_consumer_key) + "&" + "oauth_nonce="
				+ context.getString(R.string.ticker_oauth_nonce) + "&"
				+ "oauth_signature_method=HMAC-SHA1" + "&"
				+ "oauth_timestamp=" + this.oauth_timestamp + "&"
				+ "oauth_version=1.0" + "&" + "offset=" + offset + "&"
				+ "limit=" + limit);
		method.setHeader("Authorization", "OAuth oauth_version=1.0,oauth_consumer_key="
				+ context.getString(R.string.ticker_oauth_consumer_key) + ",oauth_timestamp=" + this.oauth_timestamp + ",oauth_nonce=" + context.getString(R.string.ticker_oauth_nonce) + ",oauth_signature_method=HMAC-SHA1,oauth_signature=" + mySignature);
		JSONObject jsonObjectResponse = null;
		JSONObject Jresponse = null;
		HttpEntity resEntity = null;

		try {
			// Runs without a response handler, so error statuses do not throw; their body is
			// parsed anyway, and without "content" a JSONException yields null.
			HttpResponse myResponse = client.execute(method);
			resEntity = myResponse.getEntity();

			String MyResp = null;

			// A response without an entity leaves MyResp null, so null is returned.
			if (resEntity != null) {
				MyResp = EntityUtils.toString(resEntity);
			}

			if (MyResp != null) {
				jsonObjectResponse = new JSONObject(MyResp);
				Jresponse = jsonObjectResponse.getJSONObject("content");
				buffer = Jresponse.getJSONArray("items");

			}

		} catch (ClientProtocolException e) {
		} catch (NullPointerException e) {
		} catch (IOException e) {
		} catch (JSONException e) {
		}

		return buffer;
	}

	/**
	 * Lädt das hervorgehobene Item in der Nähe des übergebenen Ortes
	 * @param lo der aktuelle Ort, darf null sein
	 */
	public JSONArray item_of_the_day(Location lo) {
		JSONArray buffer = null;
		// Without a location, empty latitude and longitude strings are still signed and sent.
		String MyLatitude = "";
		String MyLongitude = "";

		if (lo != null) {
			MyLatitude = "" + lo.getLatitude();
			MyLongitude = "" + lo.getLongitude();
		}

		String URL = "http://api.friendticker.com/api/vz/items";
		String METHOD = "GET";

		baseParameters = new HashMap<String, String>();
		// Asks for the single newest featured item, so the array has at most one entry.
		baseParameters.put("featured", "1");
		baseParameters.put("order", "created_at");
		baseParameters.put("limit", "1");
		baseParameters.put("latitude", MyLatitude);
		baseParameters.put("longitude", MyLongitude);
		baseParameters.put("user_id", encryptedUserID);
		oAuth(URL, METHOD);

		DefaultHttpClient client = new DefaultHttpClient();
		HttpGet method = new HttpGet(URL + "?" + "featured=1" + "&"
				+ "order=created_at" + "&" + "limit=1" + "&" + "latitude="
				+ MyLatitude + "&" + "longitude=" + MyLongitude + "&"
				+ "user_id=" + this.encryptedNormalizedUserID + "&"
				+ "oauth_consumer_key="
				+ context.getString(R.string.ticker_oauth_consumer_key) + "&" + "oauth_nonce="
				+ context.getString(R.string.ticker_oauth_nonce) + "&"
				+ "oauth_signature_method=HMAC-SHA1" + "&"
				+ "oauth_timestamp=" + this.oauth_timestamp + "&"
				+ "oauth_version=1.0");
		method.setHeader("Authorization", "OAuth oauth_version=1.0,oauth_consumer_key="
				+ context.getString(R.string.ticker_oauth_consumer_key) + ",oauth_timestamp=" + this.oauth_timestamp + ",oauth_nonce=" + context.getString(R.string.ticker_oauth_nonce) + ",oauth_signature_method=HMAC-SHA1,oauth_signature=" + mySignature);
		JSONObject jsonObjectResponse = null;
		JSONObject Jresponse = null;
		try {
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = null;
			responseBody = client.execute(method, responseHandler);
			String MyResp = null;

			if (responseBody != null) {
				MyResp = responseBody;

				jsonObjectResponse = new JSONObject(MyResp);
				Jresponse = jsonObjectResponse.getJSONObject("content");
				buffer = Jresponse.getJSONArray("items");

			}

		} catch (ClientProtocolException e) {
		} catch (NullPointerException e) {
		} catch (IOException e) {
			// This method does not use locations, but an I/O failure here still clears the place
			// list kept by getPlaces.
			locations = null;
		} catch (JSONException e) {
		}

		return buffer;
	}

	/**
	 * Aktualisiert einen Benutzer bei Friendticker
	 */
	public String update_user(String access_token, String username,
			String date_of_birth, String sex, String mail) {
		// Starts as the localized error text; server error messages are appended to it, and
		// success replaces it.
		String buffer = context.getResources().getString(R.string.register_error);

		String METHOD = "PUT";

		String URL = "http://api.friendticker.com/api/vz/users/"
				+ this.encryptedNormalizedUserID;

		baseParameters = new HashMap<String, String>();
		// The signed parameters stay empty, so the JSON body below is not covered by the
		// signature.
		oAuth(URL, METHOD);

		DefaultHttpClient client = new DefaultHttpClient();
		HttpPut method = new HttpPut(URL+"?" + "&" + "oauth_consumer_key="
				+ context.getString(R.string.ticker_oauth_consumer_key) + "&"
				+ "oauth_nonce="+context.getString(R.string.ticker_oauth_nonce)+"&" 
				+ "oauth_signature_method=HMAC-SHA1" + "&"
				+ "oauth_timestamp=" + this.oauth_timestamp + "&"
				+ "oauth_version=1.0");
		method.setHeader("Authorization", "OAuth oauth_version=1.0,oauth_consumer_key="
				+ context.getString(R.string.ticker_oauth_consumer_key) + ",oauth_timestamp=" + this.oauth_timestamp + ",oauth_nonce=" + context.getString(R.string.ticker_oauth_nonce) + ",oauth_signature_method=HMAC-SHA1,oauth_signature=" + mySignature);

		method.addHeader("Content-Type", "application/json");

		JSONObject json = new JSONObject();
		JSONObject new_location = new JSONObject();

		try {
			// The platform string comes from the saved network setting; see getNetworkNamePrefix.
			new_location.put("platform", getNetworkNamePrefix());
			new_location.put("code", access_token);
			new_location.put("username", username);
			new_location.put("date_of_birth", date_of_birth);
			new_location.put("sex", sex);
			new_location.put("email", mail);

			json.put("user", new_location);
		} catch (JSONException e) {

			e.printStackTrace();
		}

		try {
			// The body is sent as UTF-8 JSON of the form {"user":{...}}.
			method.setEntity(new ByteArrayEntity(json.toString().getBytes("UTF8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		HttpResponse resp = null;
		HttpEntity resEntity = null;
		try {
			resp = client.execute(method);
			resEntity = resp.getEntity();
			String MyResp = EntityUtils.toString(resEntity);
			try {
				// A body of two characters or fewer, such as "" or "{}", counts as success.
				if (MyResp.length() > 2) {
					JSONObject respMessage = new JSONObject(MyResp);
					if (respMessage.has("errors")) {
						JSONArray ef = respMessage.getJSONArray("errors");
						for (int i = 0; i < ef.length(); i++) {
							JSONObject o = ef.getJSONObject(i);
							// Each error message is appended after a blank line, e.g. error text,
							// "\n\n", first message, "\n\n", second message.
							buffer += "\n\n" + o.getString("message");

						}

					} else {
						buffer = context.getResources().getString(R.string.register_success);
					}
				} else {
					buffer = context.getResources().getString(R.string.register_success);
				}
			} catch (JSONException e) {
			}
		} catch (ClientProtocolException e) {
		} catch (NullPointerException e) {
		} catch (IOException e) {
		}
		return buffer;
	}

	/**
	 * Erstellt einen neuen Ort bei Friendticker
	 * @param place Titel, Breitengrad, Längengrad, Straße, Hausnummer, Postleitzahl und Kategorie-Id
	 */
	public String create_location(String[] place) {
		// Default failure text; it is returned when nothing useful comes back.
		String buffer = "Beim Anlegen des Platzes ist ein Fehler aufgetreten";
		String METHOD = "POST";

		String URL = "http://api.friendticker.com/api/vz/locations";

		baseParameters = new HashMap<String, String>();

		
		oAuth(URL, METHOD);
		// Re-encodes the user ID with the other flag and stores it in the field, so every later
		// request from this instance uses this form as well.
		encryptedNormalizedUserID = OAuthUtil.encode(encryptedUserID, true);
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost method = new HttpPost(URL + "?" + "user_id="
				+ encryptedNormalizedUserID + "&" + "oauth_consumer_key="
				+ context.getString(R.string.ticker_oauth_consumer_key) + "&"
				+ "oauth_nonce=" + context.getString(R.string.ticker_oauth_nonce) + "&"
				+ "oauth_signature_method=HMAC-SHA1" + "&"
				+ "oauth_timestamp=" + this.oauth_timestamp + "&"
				+ "oauth_version=1.0");
		method.setHeader("Authorization", "OAuth oauth_version=1.0,oauth_consumer_key="
				+ context.getString(R.string.ticker_oauth_consumer_key) + ",oauth_timestamp=" + this.oauth_timestamp + ",oauth_nonce=" + context.getString(R.string.ticker_oauth_nonce) + ",oauth_signature_method=HMAC-SHA1,oauth_signature=" + mySignature);

		method.addHeader("Content-Type", "application/json");

		JSONObject postdata = new JSONObject();
		JSONObject new_location = new JSONObject();

		try {
			// place must hold at least seven entries in the order title, latitude, longitude,
			// street, house number, postcode, category id; a shorter array throws
			// ArrayIndexOutOfBoundsException, which is not caught.
			new_location.put("title", place[0]);
			new_location.put("lat_deg", place[1]);
			new_location.put("lng_deg", place[2]);
			new_location.put("street", place[3]);
			new_location.put("housenumber", place[4]);
			new_location.put("postcode", place[5]);
			new_location.put("category_id", place[6]);

			postdata.put("location", new_location);
		} catch (JSONException e) {

			e.printStackTrace();
		}

		try {
			method.setEntity(new ByteArrayEntity(postdata.toString().getBytes(
					"UTF8")));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		HttpResponse resp = null;
		HttpEntity resEntity = null;
		try {
			resp = client.execute(method);
			resEntity = resp.getEntity();
			String MyResp = EntityUtils.toString(resEntity);
			try {
				JSONObject respMessage = new JSONObject(MyResp);
				if (respMessage.has("errors")) {
					JSONArray ef = respMessage.getJSONArray("errors");
					// Each error message is appended after a blank line to the failure text.
					for(int i = 0; i<ef.length();i++)
					{
						JSONObject o = ef.getJSONObject(i);
						buffer += "\n\n"+o.getString("message");
					}
				}
				
				// When present, "content" overrides any error text, and the caller receives the
				// content object serialized as a JSON string.
				if(respMessage.has("content"))
				{
					JSONObject c = respMessage.getJSONObject("content");
					buffer = c.toString();
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (ClientProtocolException e) {
		} catch (NullPointerException e) {		
		} catch (IOException e) {
		}
		return buffer;
	}

	/**
	 * Eine Hilfsfunktion
	 * @return Gibt den Prefix für Friendticker zurück der das Netzwerk bestimmt in dem sich der Benutzer bei Friendticker befindet
	 */
	private String getNetworkNamePrefix() {
		Settings mySettings = new Settings(context);
		int network = mySettings.getNetwork();

		String prefix;

		// 0 and any value not listed both map to "no_network".
		switch(network)
		{
		case NETWORK_ID_NULL:						
			prefix = "no_network";
			break;
		case NETWORK_ID_STUDI:			
			prefix = "obveno";
			break;
		case NETWORK_ID_MEIN:			
			prefix = "meinvz";
			break;
		case NETWORK_ID_SCHUELER:				
			prefix = "schuelervz";
			break;
		default:
			prefix = "no_network";

		}

		return prefix;
	}

	/**
	 * Es wird ein Feld von String Objekten zurückgegeben. Es stehen dann Informationen über die Nutzungsbedingungen bereit
	 * 
	 * @return eula - EULA (Nutzungsbedingungen)
	 */
	public String[] getEULA() {
		// The result stays null unless the reply contains "content".
		String[] eula = null;

		baseParameters = new HashMap<String, String>();
		String URL = "http://api.friendticker.com/api/de/eulas/vz";
		String METHOD = "GET";


		oAuth(URL,METHOD);

		DefaultHttpClient client = new DefaultHttpClient();

		HttpPost method = new HttpPost(URL
				+ "?" + "oauth_consumer_key="
				+ context.getString(R.string.ticker_oauth_consumer_key) + "&" + "oauth_nonce="
				+ context.getString(R.string.ticker_oauth_nonce) + "&"
				+ "oauth_signature_method=HMAC-SHA1" + "&"
				+ "oauth_timestamp=" + this.oauth_timestamp + "&"
				+ "oauth_version=1.0");

		method.setHeader("Authorization", "OAuth oauth_version=1.0,oauth_consumer_key="
				+ context.getString(R.string.ticker_oauth_consumer_key) + ",oauth_timestamp=" + this.oauth_timestamp + ",oauth_nonce=" + context.getString(R.string.ticker_oauth_nonce) + ",oauth_signature_method=HMAC-SHA1,oauth_signature=" + mySignature);

		JSONObject jsonObjectResponse = null;

		try {
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = null;
			responseBody = client.execute(method, responseHandler);


			String MyResp = responseBody;
			jsonObjectResponse = new JSONObject(MyResp);

			if (jsonObjectResponse.has("content") == true) {
				JSONObject buffer = jsonObjectResponse
						.getJSONObject("content");

				// Slots are fixed: 0 holds imp_text, 1 holds tac_text, 2 holds pp_text; a missing
				// key leaves its slot null.
				eula = new String[3];

				if(buffer.has("imp_text")){
					eula[0] = buffer.getString("imp_text");
				}

				if(buffer.has("tac_text")){
					eula[1] = buffer.getString("tac_text");
				}

				if(buffer.has("pp_text")){
					eula[2] = buffer.getString("pp_text");
				}


			}

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return eula;
	}

	/**
	 * Es wird ein Feld von Feldern von Strings zurückgegeben. Es stehen dann Categorie Namen und Ids bereit
	 * @return kategorien - Kategorie Namen und Ids als String[num][2]
	 */
	public String[][] getCategories() {
		String[][] categories = null;

		String URL = "http://api.friendticker.com/api/vz/categories";
		String METHOD = "GET";

		// Only the first page of 20 is requested, so at most 20 categories are returned if the
		// server honours the limit.
		String offset = "0";
		String limit = "20";

		baseParameters = new HashMap<String, String>();
		baseParameters.put("offset", offset);
		baseParameters.put("limit", limit);
		// rpc is signed here and sent in the URL below, which keeps the signature consistent.
		baseParameters.put("rpc", "around");

		oAuth(URL,METHOD);
		DefaultHttpClient client = new DefaultHttpClient();

		String method_string = URL + "?" + "oauth_consumer_key="
				+ context.getString(R.string.ticker_oauth_consumer_key)  + "&" + "oauth_nonce="
				+ context.getString(R.string.ticker_oauth_nonce)  + "&"
				+ "oauth_signature_method=HMAC-SHA1" + "&"
				+ "oauth_timestamp=" + this.oauth_timestamp + "&"
				+ "oauth_version=1.0" + "&" 
				+ "offset=" + offset + "&"
				+ "limit=" + limit + "&"
				+ "rpc=around";


		HttpGet method = new HttpGet(method_string);

		method.setHeader("Authorization", "OAuth oauth_version=1.0,oauth_consumer_key=" + context.getString(R.string.ticker_oauth_consumer_key) + ",oauth_timestamp=" + this.oauth_timestamp + ",oauth_nonce="+context.getString(R.string.ticker_oauth_nonce) + ",oauth_signature_method=HMAC-SHA1,oauth_signature=" + mySignature);

		JSONObject jsonObjectResponse = null;

		try {
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = null;
			responseBody = client.execute(method, responseHandler);


			String MyResp = responseBody;
			jsonObjectResponse = new JSONObject(MyResp);

			if (jsonObjectResponse.has("content") == true) {
				JSONObject buffer = jsonObjectResponse
						.getJSONObject("content");

				JSONArray cat = buffer.getJSONArray("categories");

				// One row per category, laid out as [title, id]; for example, three categories
				// give a 3x2 array.
				categories = new String[cat.length()][2];

				for(int i = 0; i<cat.length(); i++){						
					categories[i][0] = cat.getJSONObject(i).getString("title");
					categories[i][1] = cat.getJSONObject(i).getString("id");
				}				
			}				
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return categories;
	}

	/**
	 * Epoch milliseconds from Date.getTime, e.g. a 13-digit string.
	 */
	public String getTimeStamp() {
		Date myDate = new Date();
		return "" + myDate.getTime();
	}

	/**
	 * Encrypts text with AES in CBC mode with PKCS7 padding and returns it as Base64; with a fixed
	 * key and this iv, the same input always gives the same output.
	 */
	public String encrypt(String key, String text) {
		try {

			IvParameterSpec ivspec = new IvParameterSpec(iv);

			// The key comes from the bytes of the string in the platform charset, and their length
			// picks AES-128, -192 or -256.
			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES/CBC/PKCS7Padding");

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

			byte[] encodeBuffer = text.getBytes();

			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivspec);
			// Padding rounds the length up to the next multiple of 16, so a 10-byte ID becomes 16
			// bytes and then 24 Base64 characters.
			byte[] encrypted = cipher.doFinal(encodeBuffer);

			// trim removes any trailing whitespace or line break the Base64 encoder adds.
			return Base64.encode(encrypted).trim();

		} catch (Exception e) {
			// Every checked or runtime failure surfaces as an unchecked RuntimeException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reverses encrypt with the same key handling and iv, then decodes the plaintext as UTF-8.
	 */
	public String decrypt(String key, String text) {
		try {
			byte[] encodeBuffer = Base64.decode(text);

			IvParameterSpec ivspec = new IvParameterSpec(iv);

			SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes(), "AES/CBC/PKCS7Padding");

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivspec);

			byte[] encrypted = cipher.doFinal(encodeBuffer);

			return new String(encrypted, "UTF-8");

		} catch (Exception e) {
			// Bad Base64, a wrong key or bad padding all surface as a RuntimeException.
			throw new RuntimeException(e);
		}
	}
}
