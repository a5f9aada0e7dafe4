/*
 * Turns a device position into a postal address and checks typed addresses, both through the Bing
 * Maps Locations REST service, parsing its XML by plain string searches. requestLocationUpdates
 * listens to the GPS and network providers; the first fix stops both listeners and starts
 * getAdress, while a parallel timer reports failure if no fix arrives within TIMEOUT_SEC seconds.
 * setAdress stores typed parts that validateAdress then sends for lookup. Each HTTP call runs on
 * its own thread, writes into shared fields and the addr array, and posts a Runnable to mHandler,
 * so the callbacks run on the thread that built this object.
 */
package net.obveno.android.places;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.google.gdata.client.authn.oauth.OAuthUtil;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obveno.android.R;
import net.obveno.android.tools.Utils;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class PlacesLocationManager {
	private static final String TAG = PlacesLocationManager.class
			.getSimpleName();
	/**
	 * The timer checks flagPositionDone once per second, so a fix ends the wait within about a
	 * second.
	 */
	private static final int TIMEOUT_SEC = 60;

	private Context context;
	private LocationManager locationManager;
	private LocationListener networkLocationListener;
	private LocationListener gpsLocationListener;

	private Location Mylocation;
	/**
	 * Address parts parsed from the latest service response; written by both worker threads and
	 * read by mUpdateValidateAdress to decide success.
	 */
	private String verifiedAddress;
	private String addressLine;
	private String postalCode;
	private String locality;
	private String adminDistrict;
	private String countryRegion;

	/**
	 * Typed parts from setAdress; the validateAdress worker overwrites each with its encoded form,
	 * so setAdress has to be called again before each validation.
	 */
	private String INaddressLine;
	private String INpostalCode;
	private String INlocality;
	private String INadminDistrict;
	private String INcountryRegion;

	/**
	 * Built with no Looper argument, so it posts to the thread that constructs this object; that
	 * thread needs a Looper, and every callback runs there.
	 */
	final Handler mHandler = new Handler();
	private LocationCallback<Object> LocationCallback;
	private ValidateAddressCallback<Object> ValidateCallback;
	/**
	 * Set by either listener after a fix and cleared at the start of each request; the timer
	 * thread polls it to stop early.
	 */
	boolean flagPositionDone = false;
	/**
	 * Incremented by each timeout call so an older timer can tell that a newer request has taken
	 * over.
	 */
	private volatile int timeoutGeneration = 0;

	/**
	 * Result slots shared by both lookups. getAdress fills 0 formatted address, 1 country, 2
	 * postal code, 3 admin district, 4 locality, 5 street, 6 house number; validateAdress fills 0
	 * country, 1 postal code, 2 admin district, 3 locality, 4 street, 5 house number.
	 */
	private String[] addr = new String[7];

	public PlacesLocationManager(Context context) {
		this.context = context;
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
	}

	public void requestLocationUpdates(
			final LocationCallback<Object> callback) {
		// Cleared before the timer starts so a fix from an earlier request does not end the new
		// wait at once.
		flagPositionDone = false;
		LocationCallback = callback;
		if (isProviderAvailable()) {
			// Stops the listeners of an earlier request before new ones replace the fields.
			removeLocationUpdates();
			// Define a listener that responds to location updates
			gpsLocationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					processLocationUpdate(location, callback);
					flagPositionDone = true;
				}

				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onProviderDisabled(String provider) {
				}
			};
			networkLocationListener = new LocationListener() {
				public void onLocationChanged(Location location) {
					processLocationUpdate(location, callback);
					flagPositionDone = true;
				}

				public void onStatusChanged(String provider, int status,
						Bundle extras) {
				}

				public void onProviderEnabled(String provider) {
				}

				public void onProviderDisabled(String provider) {
				}
			};

			// Zero minimum time and distance asks for every update; both providers race, and the
			// first fix removes both listeners in processLocationUpdate.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
					0, 0, gpsLocationListener);
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0,0, networkLocationListener);
			timeout(callback);

		} else {
			// No enabled non-passive provider: fail at once, with no listener and no timer
			// started.
			callback.onServiceException(context.getResources().getString(
					R.string.ticker_no_position_settings));
		}
	}

	private void processLocationUpdate(Location location,
			LocationCallback<Object> callback) {
		// Stops both providers on the first fix so they send no further updates that would start
		// more address lookups.
		removeLocationUpdates();
		Mylocation = location;
		getAdress();
	}

	/**
	 * Reverse-geocodes Mylocation on a worker thread into addr, with addr[0] preset to a
	 * no-address text, and posts mUpdateAdress after success or after any of the caught failures.
	 */
	protected void getAdress() {
		Thread t = new Thread() {
			public void run() {
				// this is the worker thread
				addr[0] = context.getResources().getString(
						R.string.ticker_no_address);
				DefaultHttpClient client = new DefaultHttpClient();
				String lat = Mylocation.getLatitude() + "";
				String lon = Mylocation.getLongitude() + "";
				String key = context.getResources().getString(
						R.string.bing_maps_key);
				// The coordinates go into the path of the reverse lookup; o=xml requests the XML
				// body that the tag searches below read.
				String URL = "https://dev.virtualearth.net/REST/v1/Locations/"
						+ lat + "," + lon + "?o=xml&c=de-DE&key=" + key;
				HttpGet method = new HttpGet(URL);
				try {
					// Create a response handler
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					String responseBody = client.execute(method,
							responseHandler);
					// Analyze XML response of Bing Maps API
					if (responseBody != null
							&& responseBody.contains("<FormattedAddress>")
							&& responseBody.contains("</FormattedAddress>")) {
						// Each start offset is the length of its opening tag, so the text begins
						// right after it: for <Locality> at index 100 the text starts at 110. A
						// missing tag gives indexOf -1 and a StringIndexOutOfBoundsException,
						// caught below, which leaves addr[0] at its preset text.
						countryRegion = responseBody.substring(responseBody
								.indexOf("<CountryRegion>") + 15, responseBody
								.indexOf("</CountryRegion>"));
						adminDistrict = responseBody.substring(responseBody
								.indexOf("<AdminDistrict>") + 15, responseBody
								.indexOf("</AdminDistrict>"));
						locality = responseBody.substring(responseBody
								.indexOf("<Locality>") + 10, responseBody
								.indexOf("</Locality>"));
						postalCode = responseBody.substring(responseBody
								.indexOf("<PostalCode>") + 12, responseBody
								.indexOf("</PostalCode>"));
						addressLine = responseBody.substring(responseBody
								.indexOf("<AddressLine>") + 13, responseBody
								.indexOf("</AddressLine>"));
						// Done last because responseBody is reused to hold only the formatted
						// address text.
						responseBody = responseBody.substring(responseBody
								.indexOf("<FormattedAddress>") + 18,
								responseBody.indexOf("</FormattedAddress>"));
						responseBody = Utils.unescapeHTML(responseBody);
						addr[0] = responseBody;
						addr[1] = countryRegion;
						addr[2] = postalCode;
						addr[3] = adminDistrict; //bundesland
						addr[4] = locality;
						if (addressLine != null && addressLine.contains(" ")) {
							
							// #############################
							// #############################
							// ##### small work around to split street name and number
							// #############################
							// #############################
							
							Pattern p = Pattern
									.compile("[0-9]+");
							Matcher m = p
									.matcher(addressLine);
							// Keeps the last run of digits: for Hauptstraße 12, n is 12, the
							// replace leaves Hauptstraße with a trailing space, the trim gives
							// Hauptstraße and the number is 12.
							int n = 0;
							while (m.find()) {
								n = Integer.parseInt(m.group());
							}
							// replace removes every occurrence of the number's text; then one
							// leading and one trailing space are trimmed.
							String myStreet = addressLine.replace(n + "", "");
							if (myStreet.substring(0, 1).equals(" ")) {
								myStreet = myStreet.substring(1);
							}
							if (myStreet.substring(myStreet.length() - 1)
									.equals(" ")) {
								myStreet = myStreet.substring(0,
										myStreet.length() - 1);
							}
							String number = "";
							// n stays 0 when no digits were found, so the number slot is empty
							// rather than 0.
							if (n != 0) {
								number = n + "";
							}
							myStreet = Utils.unescapeHTML(myStreet);
							addr[5] = myStreet;
							addr[6] = number;
						} else {
							//no number
							addr[5] = addressLine;
							addr[6] = "";
						}
					}
				} catch (final ClientProtocolException ex) {
				} catch (final IOException ex) {
				} catch (final StringIndexOutOfBoundsException ex) {
				}
				// Reached after success or a caught failure; the Runnable hands addr to the
				// callback on the handler thread.
				mHandler.post(mUpdateAdress);
			}
		};
		t.start();
	}

	final Runnable mUpdateAdress = new Runnable() {
		public void run() {
			removeLocationUpdates();
			// Uses the callback stored by the latest requestLocationUpdates, not the one passed to
			// the listener.
			LocationCallback.onSuccess(Mylocation, addr);
		}
	};

	/**
	 * Stores the typed parts for the next validateAdress; they are kept as given and encoded only
	 * on the worker thread.
	 */
	public void setAdress(String countryRegion, String postalCode,
			String adminDistrict, String locality, String addressLine) {

		INcountryRegion = countryRegion;
		INadminDistrict = adminDistrict;
		INlocality = locality;
		INpostalCode = postalCode;
		INaddressLine = addressLine;
	}

	/**
	 * Forward-geocodes the parts from setAdress on a worker thread, parses the first match into
	 * the shared fields and addr, and posts mUpdateValidateAdress after success or a caught
	 * network failure.
	 */
	public void validateAdress(
			final ValidateAddressCallback<Object> validateCallback) {
		ValidateCallback = validateCallback;
		Thread t = new Thread() {
			public void run() {
				// this is the worker thread
				DefaultHttpClient client = new DefaultHttpClient();
				String key = context.getResources().getString(
						R.string.bing_maps_key);
				// OAuthUtil.encode percent-encodes each part so spaces and umlauts survive in the
				// query string; the encoded values replace the stored ones.
				INcountryRegion = OAuthUtil.encode(INcountryRegion, false);
				INadminDistrict = OAuthUtil.encode(INadminDistrict, false);
				INlocality = OAuthUtil.encode(INlocality, false);
				INpostalCode = OAuthUtil.encode(INpostalCode, false);
				INaddressLine = OAuthUtil.encode(INaddressLine, false);
				String URL = "https://dev.virtualearth.net/REST/v1/Locations?countryRegion="
						+ INcountryRegion
						+ "&locality="
						+ INlocality
						+ "&postalCode="
						+ INpostalCode
						+ "&addressLine="
						+ INaddressLine
						+ "&o=xml&c=de-DE&key=" + key;
				HttpGet method = new HttpGet(URL);
				// log the request without the API key
				Log.d(TAG, URL.substring(0, URL.lastIndexOf("&key=")));
				try {
					// Create a response handler
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					String responseBody = client.execute(method,
							responseHandler);
					Log.d(TAG, "Validate Address Response: " + responseBody);
					// Analyze XML response of Bing Maps API
					if (responseBody != null
							&& responseBody.contains("<FormattedAddress>")
							&& responseBody.contains("</FormattedAddress>")) {

						// Moves the start to the closing bracket of the first Address element
						// after an EntityType, so the tag searches below read the first result's
						// address.
						int start = responseBody
								.indexOf("</EntityType><Address><AddressLine>")
								+ 21;
						responseBody = responseBody.substring(start);
						// Each tag is read only when its opening tag is present; otherwise the
						// field keeps its previous value, or null if never set.
						if (responseBody.contains("<CountryRegion>"))
							countryRegion = responseBody.substring(
									responseBody.indexOf("<CountryRegion>") + 15,
									responseBody.indexOf("</CountryRegion>"));
						if (responseBody.contains("<AdminDistrict>"))
							adminDistrict = responseBody.substring(responseBody
									.indexOf("<AdminDistrict>") + 15,
									responseBody.indexOf("</AdminDistrict>"));
						if (responseBody.contains("<Locality>"))
							locality = responseBody.substring(responseBody
									.indexOf("<Locality>") + 10,
									responseBody.indexOf("</Locality>"));
						if (responseBody.contains("<PostalCode>"))
							postalCode = responseBody.substring(
									responseBody.indexOf("<PostalCode>") + 12,
									responseBody.indexOf("</PostalCode>"));
						if (responseBody.contains("<AddressLine>"))
							addressLine = responseBody.substring(
									responseBody.indexOf("<AddressLine>") + 13,
									responseBody.indexOf("</AddressLine>"));
						if (responseBody.contains("<FormattedAddress>"))
							verifiedAddress = responseBody.substring(
									responseBody.indexOf("<FormattedAddress>") + 18,
									responseBody.indexOf("</FormattedAddress>"));

						addr[0] = countryRegion;
						addr[1] = postalCode;
						addr[2] = adminDistrict;
						addr[3] = locality;
						// Same street and number split as in getAdress, except that a line without
						// digits gives the number 0.
						if (addressLine != null && addressLine.contains(" ")) {
							
							// #############################
							// #############################
							// ##### small work around to split street name and number
							// #############################
							// #############################
							
							Pattern p = Pattern.compile("[0-9]+");
							Matcher m = p.matcher(addressLine);
							int n = 0;
							while (m.find()) {
								n = Integer.parseInt(m.group());
							}
							String myStreet = addressLine.replace(n + "", "");
							if (myStreet.substring(0, 1).equals(" ")) {
								myStreet = myStreet.substring(1);
							}
							if (myStreet.substring(myStreet.length() - 1)
									.equals(" ")) {
								myStreet = myStreet.substring(0,
										myStreet.length() - 1);
							}
							String number = n + "";
							addr[4] = myStreet;
							addr[5] = number;
						} else {
							//no number
							addr[4] = addressLine;
							addr[5] = "";
						}
					}
				} catch (final ClientProtocolException ex) {
				} catch (final IOException ex) {
				}
				// Posted after success or a caught network failure; mUpdateValidateAdress judges
				// the outcome from the fields.
				mHandler.post(mUpdateValidateAdress);
			}
		};
		t.start();
	}

	final Runnable mUpdateValidateAdress = new Runnable() {
		public void run() {
			// Success needs every parsed field set and a non-empty formatted address; otherwise
			// the callback gets verifiedAddress, possibly null, as its message.
			if (countryRegion == null || adminDistrict == null
					|| locality == null || postalCode == null
					|| addressLine == null || addr == null
					|| verifiedAddress == null || verifiedAddress.length() == 0) {
				ValidateCallback.onServiceException(verifiedAddress);
			} else {
				ValidateCallback.onSuccess(addr);
			}
		}
	};

	/**
	 * The null checks let this run before any request has created listeners.
	 */
	private void removeLocationUpdates() {
		if (gpsLocationListener != null) {
			locationManager.removeUpdates(gpsLocationListener);
		}
		if (networkLocationListener != null) {
			locationManager.removeUpdates(networkLocationListener);
		}
	}

	public boolean isProviderAvailable() {
		List<String> providers = locationManager.getProviders(true);
		// Ignore passive providers.
		providers.remove(LocationManager.PASSIVE_PROVIDER);
		return providers.size() != 0;
	}

	protected void timeout(LocationCallback<Object> locationCallback) {
		// Example: two requests give generations 1 and 2; when the first timer ends, 1 differs
		// from 2 and it posts nothing.
		final int generation = ++timeoutGeneration;
		Thread t = new Thread() {
			public void run() {
				// this is the worker thread
				int i = 0;
				while (i < TIMEOUT_SEC) {
					// wait for x seconds
					try {
						Thread.sleep(1000);
						// Setting i to TIMEOUT_SEC before the increment ends the loop right after
						// the current one-second sleep.
						if (flagPositionDone)
							i = TIMEOUT_SEC;
						i++;
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
				// No timeout callback after a fix or when a newer request has started its own timer;
				// after an interrupt it still fires unless a fix came in.
				if (!flagPositionDone && generation == timeoutGeneration)
					mHandler.post(mUpdateResults);
			}
		};
		t.start();
	}

	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			// Stops both providers so a fix arriving after the failure report does not start an
			// address lookup.
			removeLocationUpdates();
			LocationCallback.onServiceException(context.getResources()
					.getString(R.string.ticker_no_places));
		}
	};
}
