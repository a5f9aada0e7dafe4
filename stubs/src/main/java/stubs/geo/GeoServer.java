/*
 * Answers geocoding requests from a fixed list of addresses read once from geo.json: handle checks
 * the key and o=xml, then either picks the nearest listed address within REACH_METERS of a
 * position or matches a typed street line against the list, and writes a single XML response
 * holding at most one Location.
 */
package stubs.geo;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import stubs.Http;
import stubs.Tls;

/**
 * Stand-in for the geocoder of the app's {@code net.obveno.android.places.PlacesLocationManager}
 * (dev.virtualearth.net, https on port 443, key from {@link Tls}): {@code GET /REST/v1/Locations/{lat},{lon}}
 * gives the address nearest a position, {@code GET /REST/v1/Locations?countryRegion&locality&postalCode&addressLine}
 * the position of an address, both as XML ({@code o=xml}) with the elements the app reads. It knows the
 * addresses of {@code stubs/data/geo.json} and the app's key (its bing_maps_key).
 */
public final class GeoServer {
	static final String KEY = "stand-in-bing-key";
	/** A position farther than this from every known address has none. */
	static final double REACH_METERS = 2000;

	record Address(String street, String number, String postcode, String city, String district, double latitude, double longitude) {
	}

	private final HttpsServer https;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final List<Address> addresses = new ArrayList<>();
	private final String country;

	/** Starts the stand-in on 127.0.0.1 and the given port (0: a free one). */
	public static GeoServer start(int port) throws Exception {
		return new GeoServer(port);
	}

	private GeoServer(int port) throws Exception {
		JSONObject data = Http.data("geo.json");
		country = data.getString("country");
		for (Object o : data.getJSONArray("addresses")) {
			JSONObject a = (JSONObject) o;
			addresses.add(new Address(a.getString("street"), a.getString("number"), a.getString("postcode"), a.getString("city"),
					a.getString("district"), a.getDouble("latitude"), a.getDouble("longitude")));
		}
		https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(Tls.context()));
		https.createContext("/REST/v1/Locations", this::handle);
		https.setExecutor(pool);
		https.start();
	}

	public void stop() {
		https.stop(0);
		pool.shutdownNow();
	}

	public int port() {
		return https.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			Map<String, String> q = new HashMap<>();
			Http.form(exchange.getRequestURI().getRawQuery(), q);
			String path = exchange.getRequestURI().getPath();
			int status = 200;
			String description = "OK";
			Address found = null;
			String line = null;
			if (!KEY.equals(q.get("key"))) {
				status = 401;
				description = "Access was denied. You may have entered your credentials incorrectly.";
			} else if (!"xml".equals(q.get("o"))) {
				status = 400;
				description = "Only o=xml is served.";
			} else if (path.startsWith("/REST/v1/Locations/")) {
				Matcher position = Pattern.compile("(-?[0-9.]+),(-?[0-9.]+)").matcher(path.substring(19));
				if (!position.matches()) {
					status = 400;
					description = "The position is not latitude,longitude.";
				} else {
					double latitude = Double.parseDouble(position.group(1)), longitude = Double.parseDouble(position.group(2));
					found = addresses.stream().filter(a -> Http.meters(latitude, longitude, a.latitude(), a.longitude()) <= REACH_METERS)
							.min(Comparator.comparingDouble(a -> Http.meters(latitude, longitude, a.latitude(), a.longitude()))).orElse(null);
				}
			} else {
				// "Kantstr. 20" -> street "kantstraße", number "20"; a known street and, where given, its postcode or city.
				Matcher typed = Pattern.compile("(.*?)\\s*([0-9]+)?\\s*$").matcher(q.getOrDefault("addressLine", ""));
				typed.matches();
				String street = normal(typed.group(1)), number = typed.group(2);
				String postcode = q.getOrDefault("postalCode", "").trim(), city = q.getOrDefault("locality", "").trim();
				found = addresses.stream().filter(a -> !street.isEmpty() && normal(a.street()).equals(street))
						.filter(a -> postcode.isEmpty() && city.isEmpty() || a.postcode().equals(postcode) || a.city().equalsIgnoreCase(city))
						.min(Comparator.comparingInt(a -> number == null ? 0 : Math.abs(Integer.parseInt(a.number()) - Integer.parseInt(number))))
						.orElse(null);
				line = found == null ? null : number == null ? found.street() : found.street() + " " + number;
			}
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><Response><StatusCode>").append(status)
					.append("</StatusCode><StatusDescription>").append(Http.escape(description)).append("</StatusDescription>");
			if (status == 200) {
				// EstimatedTotal is only ever 0 or 1 here, where the public service can list
				// several candidate locations.
				xml.append("<ResourceSets><ResourceSet><EstimatedTotal>").append(found == null ? 0 : 1).append("</EstimatedTotal><Resources>");
				if (found != null) {
					line = line == null ? found.street() + " " + found.number() : line;
					String formatted = line + ", " + found.postcode() + " " + found.city();
					xml.append("<Location><Name>").append(Http.escape(formatted)).append("</Name><Point><Latitude>").append(found.latitude())
							.append("</Latitude><Longitude>").append(found.longitude()).append("</Longitude></Point>")
							.append("<EntityType>Address</EntityType><Address><AddressLine>").append(Http.escape(line))
							.append("</AddressLine><AdminDistrict>").append(Http.escape(found.district())).append("</AdminDistrict><CountryRegion>")
							.append(Http.escape(country)).append("</CountryRegion><FormattedAddress>").append(Http.escape(formatted))
							.append("</FormattedAddress><Locality>").append(Http.escape(found.city())).append("</Locality><PostalCode>")
							.append(found.postcode()).append("</PostalCode></Address></Location>");
				}
				xml.append("</Resources></ResourceSet></ResourceSets>");
			}
			Http.send(exchange, status, "application/xml; charset=utf-8", xml.append("</Response>").toString().getBytes(UTF_8));
		}
	}

	/** A street name to compare: lower case, "str." and "strasse" as "straße". */
	private static String normal(String street) {
		return street.trim().toLowerCase(Locale.GERMAN).replaceAll("str(\\.|asse)$", "straße").replaceAll("\\s+", " ");
	}

	/** Runs the stand-in: argument the port (default 443, the app's). */
	public static void main(String[] args) throws Exception {
		GeoServer geo = start(args.length > 0 ? Integer.parseInt(args[0]) : 443);
		System.out.println("Geocoder stand-in: https://dev.virtualearth.net on 127.0.0.1:" + geo.port());
		System.out.println("Trust store: " + Tls.trustStore());
	}
}
